/*
 * Calls an Action until it reports success or the attempt budget runs out, sleeping the given
 * interval between failed attempts.
 */
package com.priberix.admiral.client.utils;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryAction {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(RetryAction.class);

	private int            retryNum;
	private Action         action;
	private long		   interval;
	private TimeUnit 	   timeUnit;

	public RetryAction(int retryNum, Action action, long interval, TimeUnit timeUnit) {
		this.retryNum = retryNum;
		this.action = action;
		this.interval = interval;
		this.timeUnit = timeUnit;
	}
	
	/**
	 * retryNum counts all attempts, including the first. With 3, the action runs at most three
	 * times with two sleeps, and 0 or 1 gives a single attempt.
	 */
	public boolean doRetry() {
		int retryCount = 1;
		do {
			boolean isSuccess = action.action();
			if (isSuccess) {
				return isSuccess;
			}
			++retryCount;

			// wait only when another attempt follows
			if (retryCount <= retryNum && interval > 0) {
				try {
					timeUnit.sleep(interval);
				} catch (InterruptedException e) {
					LOGGER.warn("Interrupt error : {}", e.getMessage());
					// Restores the interrupt flag for the caller and stops retrying with false.
					Thread.currentThread().interrupt();
					return false;
				}
			}
		} while (retryCount <= retryNum);

		return false;
	}
	
	

}
