package com.ixretro.helpers;

import com.ixretro.api.models.Yapp;

/**
 * Receives yapps released from a queue. The queue owner signals the start and end of a manual dump
 * around the accepted yapps.
 */
public interface IYappQueueListener {
	
	/**
	 * Set whether or not a manual queue dump is in progress.
	 * 
	 * @param inProgress True if dumping queue, false If finished dump queue.
	 */
	public void setManuallyDumpingQueue(boolean inProgress);
	
	/**
	 * Accept a single yapp from the queue.
	 * 
	 * @param yapp Yapp to accept.
	 */
	public void acceptYappFromQueue(Yapp yapp);
	
}
