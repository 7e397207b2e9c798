/*
 * Creates plain threads named "NtProcThr #" followed by a counter that starts at 0 and rises
 * atomically with each thread.
 */
package com.lorrazo.common.message;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

class NtThreadFactory implements ThreadFactory {
	private final AtomicInteger atomicInteger = new AtomicInteger(0);
	@Override
	public Thread newThread(Runnable r) {
		return new Thread(r, "NtProcThr #" + atomicInteger.getAndIncrement());
	}
}
