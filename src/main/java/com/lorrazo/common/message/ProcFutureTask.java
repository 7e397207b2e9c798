/*
 * Wraps the callable for a NtPushService.Proc and, once it ends, reports the outcome to
 * NtPushService.procHandler as a ProcResult pairing the Proc with its value.
 */
package com.lorrazo.common.message;

import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

class ProcFutureTask extends FutureTask {
    private NtPushService.Proc proc;
    ProcFutureTask(NtPushService.Proc proc, Callable callable) {
        super(callable);
        this.proc = proc;
    }

    @Override
    protected void done() {
        Object value = null;
        try {
            // get() does not block here because done() runs only after the task has completed,
            // been cancelled or failed.
            value = get();
        } catch (InterruptedException e) {
            // After an interrupt the value stays null, and the completion message below is still
            // posted.
            Log.w("cn.netted.NtProcThr", e);
        } catch (ExecutionException e) {
            throw new RuntimeException("An error occured while executing execProc()", e.getCause());
        } catch (CancellationException cance){
            // Cancellation posts message 3 with a null value instead of message 1, then returns.
            NtPushService.procHandler.obtainMessage(3, new NtPushService.ProcResult(this.proc, null)).sendToTarget();
            return;
        } catch(Throwable t){
            throw new RuntimeException("An error occured while executing execProc()", t);
        }
        //发送完成消息
        NtPushService.procHandler.obtainMessage(1, new NtPushService.ProcResult(this.proc, value)).sendToTarget();
    }
}
