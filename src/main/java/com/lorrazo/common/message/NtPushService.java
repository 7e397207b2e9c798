package com.lorrazo.common.message;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Background service for push messages: a timer ticks the registered procs, which run on a small
 * thread pool; their results come back to the main thread through procHandler.
 */
public class NtPushService extends Service {
	/** A unit of background work; execProc runs on a pool thread. */
	public interface Proc {
		Object execProc(Object params);
	}

	/** Optional callback of a proc, run on the main thread with the result (null when cancelled). */
	public interface ProcListener {
		void onProcDone(Proc proc, Object result, boolean cancelled);
	}

	public static abstract class ProcWorker implements Callable<Object> {
		public Object params;
	}

	public static class ProcResult {
		public final Proc proc;
		public final Object result;

		public ProcResult(Proc proc, Object result) {
			this.proc = proc;
			this.result = result;
		}
	}

	/**
	 * Static, so two threads serve all procs and service instances; further work waits in the
	 * queue.
	 */
	static final ExecutorService executor = Executors.newFixedThreadPool(2, new NtThreadFactory());

	/** what 1: a proc finished; what 3: it was cancelled. */
	public static final Handler procHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			ProcResult r = (ProcResult) msg.obj;
			// Only a proc that also implements ProcListener is told; other results are dropped.
			if (r.proc instanceof ProcListener)
				((ProcListener) r.proc).onProcDone(r.proc, r.result, msg.what == 3);
		}
	};

	/** Procs run on each timer tick. */
	public static final java.util.List<Proc> timerProcs = new java.util.concurrent.CopyOnWriteArrayList<Proc>();
	/**
	 * One minute. It is read in onCreate, so a change applies only to the next created service.
	 */
	public static long tickPeriod = 60 * 1000L;
	private Timer timer;

	/** Runs proc with params on the pool; the result is posted to procHandler. */
	public static Future<?> execProc(Proc proc, Object params) {
		ProcCallable worker = new ProcCallable(proc);
		worker.params = params;
		ProcFutureTask task = new ProcFutureTask(proc, worker);
		executor.execute(task);
		return task;
	}

	static void runTimerTick(NtPushService service) {
		// Each proc gets the service as its params.
		for (Proc p : timerProcs)
			execProc(p, service);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs on a daemon thread; the first tick comes right away, then one every tickPeriod.
		timer = new Timer("NtPushTimer", true);
		timer.schedule(new PushTimerTask(this), 0, tickPeriod);
	}

	@Override
	public void onDestroy() {
		// Stops further ticks; procs already on the pool keep running.
		timer.cancel();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service can only be started.
		return null;
	}
}
