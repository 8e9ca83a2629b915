package com.ixretro.helpers;

import android.os.Handler;

import com.ixretro.api.models.Yapp;
import com.ixretro.interfaces.OnFinishedCallback;
import com.ixretro.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Buffers incoming yapps and releases them in timed batches: every sleep interval plus delivery
 * window, everything waiting is moved on deck, sorted by time and spread evenly across the
 * delivery window.
 */
public class YappQueue {

	public final static String TAG = YappQueue.class.getSimpleName();

	public static final long DEFAULT_QUEUE_SLEEP_INTERVAL = 2500;
	public static final long DEFAULT_YAPP_QUEUE_DELIVERY_WINDOW = 1000;
	public static final long DEFAULT_INITIAL_SLEEP_ADJ = 0;
	public static final int QUEUE_SIZE_MAX = 100;

	// helpers
	private Handler handler = new Handler();
	private IYappQueueListener listener;

	// class variables
	private boolean isDeliveringYapps = false;
	private boolean holdQueueForManualDelivery = false;
	private int queueSizeMax = QUEUE_SIZE_MAX;
	private long queueSleepInterval = DEFAULT_QUEUE_SLEEP_INTERVAL;
	private long queueDeliveryWindow = DEFAULT_YAPP_QUEUE_DELIVERY_WINDOW;

	private List<Yapp> reserveYappQueue = new ArrayList<>();
	private List<Yapp> onDeckQueue = new ArrayList<>();

	private Runnable cycleRunner;
	private Runnable queueRunner;

	private long yappDeliveryInterval;
	private OnFinishedCallback onYappsDeliveredCallback = null;

	/**
	 * The initial delay is the sleep interval plus the modifier, so several queues built together
	 * can be staggered; the cycle then reschedules itself on this handler until stop is called.
	 */
	public YappQueue(IYappQueueListener listener, long initialSleepModifier) {
		this.listener = listener;

		// kick off cycle
		handler.removeCallbacks(cycleRunner);
		cycleRunner = new Runnable() {
			public void run() {
				nextCycle();
			}
		};
		handler.postDelayed(cycleRunner, queueSleepInterval + DEFAULT_INITIAL_SLEEP_ADJ + initialSleepModifier);
	}

	// ---------------------------------------------------------------------------------------------------
	// add to primary yapp queue
	// ---------------------------------------------------------------------------------------------------

	public void addYapp(final Yapp newActivity) {
		// adding
		if (reserveYappQueue.size() < queueSizeMax) {
			reserveYappQueue.add(newActivity);
		}
		// replace oldest cached item
		else {
			// When full, the newest yapp is appended before the oldest is removed, so the size
			// stays at the maximum, e.g. 100 in, 100 out.
			reserveYappQueue.add(newActivity);
			final Yapp removedActivity = reserveYappQueue.remove(0);
			if (removedActivity != null) {
				LogUtils.i(TAG, "Queue is full dropping yapp....:" + removedActivity.getId() + " BODY:" + removedActivity.getObject().getBody());
			}
		}
	}

	// ---------------------------------------------------------------------------------------------------
	// Public Queue Functions
	// ---------------------------------------------------------------------------------------------------

	public void resetQueue() {
		onDeckQueue.clear();
		reserveYappQueue.clear();
	}

	/**
	 * Ends the cycle and any delivery under way, for a queue that is dropped.
	 */
	public void stop() {
		handler.removeCallbacks(cycleRunner);
		handler.removeCallbacks(queueRunner);
	}

	/**
	 * Runs a cycle at once rather than waiting for the timer; the callback also forces a zero
	 * delivery gap, so every on-deck yapp is posted back to back.
	 */
	public void deliverQueue(OnFinishedCallback onFinishedCallback) {
		onYappsDeliveredCallback = onFinishedCallback;
		holdQueueForManualDelivery = false;
		listener.setManuallyDumpingQueue(true);
		nextCycle();
	}

	// ---------------------------------------------------------------------------------------------------
	// Queue logic
	// ---------------------------------------------------------------------------------------------------

	private void nextCycle() {
		// dont begin the next cycle while we are manually dumping the queue
		if (!holdQueueForManualDelivery) {
			// cycle next queue
			if (reserveYappQueue.size() > 0) {
				// manually clear the queues
				if (!isDeliveringYapps) {
					onDeckQueue.clear();
				}
				// Anything still on deck from an unfinished earlier batch is kept and merged with
				// the reserve as it is moved over.
				onDeckQueue.addAll(reserveYappQueue);
				reserveYappQueue.clear();

				// add the new yapps to the queue
				deliverOnDeckQueue();
			}
			// end cycle
			else {
				// An idle cycle with nothing queued still ends delivery, which is what fires a
				// pending manual-dump callback when the reserve was empty.
				if (!isDeliveringYapps) {
					endYappsDelivery();
				}
			}
		}

		// spin queue
		handler.removeCallbacks(cycleRunner);
		// create new runner
		cycleRunner = new Runnable() {
			public void run() {
				nextCycle();
			}
		};
		// The cycle is rescheduled even while held, so polling continues and resumes as soon as
		// the hold is lifted.
		handler.postDelayed(cycleRunner, queueSleepInterval + queueDeliveryWindow);
	}

	private void deliverOnDeckQueue() {
		isDeliveringYapps = true;

		// empty queue finish up
		if (onDeckQueue.size() == 0) {
			endYappsDelivery();
		}
		// add yapps from queue to stream
		else {
			// sort Yapps by their time since (so that when we add them they appear in order)
			Collections.sort(onDeckQueue, new Comparator<Yapp>() {
				@Override
				public int compare(Yapp yapp1, Yapp yapp2) {
					// Ascending by time since, so yapps with smaller values are handed to the
					// listener first.
					return ((yapp1.getTimeSinceLong() > yapp2.getTimeSinceLong() ? 1
							: (yapp1.getTimeSinceLong() < yapp2.getTimeSinceLong() ? -1 : 0)));
				}
			});

			LogUtils.i(TAG, "Processing queue...");

			// if we have a callback we are dumping immediately
			if (onYappsDeliveredCallback != null) {
				// For the timed path the gap is the window split evenly, e.g. a 1000 ms window and
				// 4 yapps gives 250 ms; integer division rounds down.
				yappDeliveryInterval = 0;
			} else {
				// determine how often to deliver yapps from queue to the stream
				yappDeliveryInterval = queueDeliveryWindow / onDeckQueue.size();
			}

			// start delivering yapps
			deliverYappsFromQueue();
		}
	}

	private void deliverYappsFromQueue() {
		LogUtils.i(TAG, "Adding yapp from queue...");

		// pop the top most yapp from the queue onto the stream
		try {
			// A failure in the listener is caught so the remaining yapps still get delivered.
			final Yapp yapp = onDeckQueue.get(0);
			onDeckQueue.remove(0);
			listener.acceptYappFromQueue(yapp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// empty queue finish up
		if (onDeckQueue.size() == 0) {
			endYappsDelivery();
		}
		// spin again
		else {
			handler.removeCallbacks(queueRunner);
			// create new runner
			queueRunner = new Runnable() {
				public void run() {
					deliverYappsFromQueue();
				}
			};
			handler.postDelayed(queueRunner, yappDeliveryInterval);
		}
	}

	/**
	 * The callback is cleared after it fires, so it runs only once and later timed batches return
	 * to spaced delivery.
	 */
	private void endYappsDelivery() {
		isDeliveringYapps = false;
		listener.setManuallyDumpingQueue(false);
		if (onYappsDeliveredCallback != null) {
			onYappsDeliveredCallback.onFinished();
			onYappsDeliveredCallback = null;
		}
	}

	// ---------------------------------------------------------------------------------------------------
	// Public Setters & Getters
	// ---------------------------------------------------------------------------------------------------

	public int getQueueSizeMax() {
		return queueSizeMax;
	}

	public void setQueueSizeMax(int queueSizeMax) {
		this.queueSizeMax = queueSizeMax;
	}

	public long getQueueSleepInterval() {
		return queueSleepInterval;
	}

	public void setQueueSleepInterval(long queueSleepInterval) {
		this.queueSleepInterval = queueSleepInterval;
	}

	public long getQueueDeliveryWindow() {
		return queueDeliveryWindow;
	}

	public void setQueueDeliveryWindow(long queueDeliveryWindow) {
		this.queueDeliveryWindow = queueDeliveryWindow;
	}

	/**
	 * While true, timed cycles move nothing; deliverQueue clears it.
	 */
	public void setHoldQueueForManualDelivery(boolean holdQueueForManualDelivery) {
		this.holdQueueForManualDelivery = holdQueueForManualDelivery;
	}

}
