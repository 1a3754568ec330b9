package com.jalbelor.footmarkssdk.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

/**
 * Runs each task on the wrapped executor; a task that returns true is run again after
 * RETRY_DELAY milliseconds, until it returns false or throws.
 */
public class RetryingExecutorService {

	private static final long RETRY_DELAY = 2000;

	private ExecutorService executor;

	public RetryingExecutorService(ExecutorService executor) {
		this.executor = executor;
	}

	public void submit(final Callable<Boolean> task) {
		executor.submit(new Runnable() {
			@Override
			public void run() {
				try {
					while (task.call()) {
						Thread.sleep(RETRY_DELAY);
					}
				} catch (Exception e) {
					Log.e("RetryingExecutorService", e.toString());
				}
			}
		});
	}
}
