/*
 * Runs a NtPushService.Proc on a worker thread at background priority, passing it the params
 * inherited from ProcWorker and returning its result.
 */
package com.lorrazo.common.message;

class ProcCallable extends NtPushService.ProcWorker {
    private NtPushService.Proc proc;

    ProcCallable(NtPushService.Proc proc) {
        this.proc = proc;
    }
    @Override
    public Object call() throws Exception {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);//设置线程的优先级
        return this.proc.execProc(this.params);
    }
}
