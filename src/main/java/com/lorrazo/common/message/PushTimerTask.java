/*
 * Each run of this timer task calls NtPushService.runTimerTick with the service given at
 * construction.
 */
package com.lorrazo.common.message;

import java.util.TimerTask;

class PushTimerTask extends TimerTask {

    private NtPushService service;

    PushTimerTask(NtPushService service) {
        this.service = service;
    }

    @Override
    public void run() {
        NtPushService.runTimerTick(service);
    }


}
