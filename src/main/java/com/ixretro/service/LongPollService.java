/*
 * Runs a background thread that reads a line-per-message JSON stream from a long-poll URL and
 * turns each message into a broadcast for new yapps or play-by-play. Server heartbeats are tracked
 * through a Handler. When the stream fails, the thread reconnects or sends a polling-fallback
 * broadcast. onStartCommand either reports whether a reader exists, or replaces the reader with
 * one for a new URL or the stored URL. The main thread and the reader thread both touch url,
 * blockedReaderThread, serviceDestroyed and the heartbeat and timing fields.
 */
package com.ixretro.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.ixretro.api.models.EventPlayByPlay;
import com.ixretro.api.models.LongPollAction;
import com.ixretro.api.models.Yapp;
import com.ixretro.core.SYState;
import com.ixretro.helpers.ConnectionBackoff;
import com.ixretro.rest.RESTConstants;
import com.ixretro.utils.LogUtils;
import com.ixretro.utils.VisualLogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;

public class LongPollService extends Service {

	private final static String TAG = LongPollService.class.getSimpleName();
	
    /**
     * 3,600,000 ms. It is applied only as the connect timeout; reads have no timeout set here.
     */
    private static final int CONNECTION_TIMEOUT = 1000 * 60 * 60; //1 hour
    /**
     * 15,000 ms. It serves both as the delay before a pulse check and as the silence limit that
     * check tests.
     */
    private static final int HEARTBEAT_WAIT = 1000 * 15; //15 seconds

    /**
     * Arrays.asList gives a fixed-size list, so callers can test membership but cannot add or
     * remove entries.
     */
    public static final List<String> LONG_POLL_BLACKLIST = Arrays.asList(
            RESTConstants.USER_STREAM_TYPE,
            RESTConstants.SEARCH_STREAM_TYPE,
            RESTConstants.FAVORITE_STREAM_TYPE,
            RESTConstants.FAVORITE_FRIEND_STREAM_TYPE);
    /**
     * Lets clients bound in the same process get this service instance directly.
     */
    public class LongPollBinder extends Binder {
        public LongPollService getService() {
            return LongPollService.this;
        }
    }

    private IBinder mBinder = new LongPollBinder();
    private String url;

    /**
     * Starts true and is cleared by initThread. onDestroy sets it again, and the read loop checks
     * it before each line.
     */
    private volatile boolean serviceDestroyed = true;
    /**
     * The current reader. Each initThread replaces it, and interruptReading sets it back to null.
     */
    private Thread blockedReaderThread;
    /**
     * The connection the current reader reads. An interrupt does not end a blocked socket read, so
     * interruptReading also disconnects it.
     */
    private volatile HttpURLConnection readerConnection;
    private long lastHeartbeat;
    /**
     * Time the previous connection attempt ended. The IOException path uses it to spot failures
     * that repeat within one second.
     */
    private long lastLongPollEnd;
    /**
     * Created without a Looper argument, so it posts to the thread that constructs the service.
     */
    private Handler heartHandler = new Handler();
    private Runnable cardio = new Runnable() {

        @Override
        public void run() {
            checkPulse();
        }
        
    };

    private Handler main;
  
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
      LogUtils.i(TAG, "onStartCommand!!!");
      // Recreated on every start command and used only for VisualLogUtils messages.
      main = new Handler();
      boolean returnRunningStatus = false;
      if (intent != null) {
          returnRunningStatus = intent.getBooleanExtra("longPollGetRunningStatus", false);
          if (returnRunningStatus) {
            Intent i = new Intent();
            i.setAction("com.ixretro.v2.LongPollStatusIntent");
            i.putExtra("longPollStatus", blockedReaderThread != null && blockedReaderThread.isAlive() && !blockedReaderThread.isInterrupted());
            LogUtils.i(TAG, "Broadcasting: running? " + (blockedReaderThread != null && blockedReaderThread.isAlive() && !blockedReaderThread.isInterrupted()));
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
          } else {
              // The old reader is interrupted and its pending pulse check removed before a
              // replacement starts.
              if (blockedReaderThread != null) {
                  LogUtils.i(TAG, "interrupting current thread...");
                  interruptReading();
              }
              // A reconnect reuses the stored url. Otherwise url is taken from the intent extra;
              // if that is null, the new thread logs an error and stops at once.
              boolean doReconnect = intent.getBooleanExtra("doLongPollReconnect", false);
              if (!doReconnect) {
            	url = intent.getStringExtra("longPollUrl");
            	LogUtils.i(TAG, "url: " + String.valueOf(url).replaceAll("access_token=[^&]*", "access_token=***"));
                initThread();
              } else {
            	LogUtils.i(TAG, "url is still: " + String.valueOf(url).replaceAll("access_token=[^&]*", "access_token=***"));
                LogUtils.i(TAG, "orders to reconnect! ...");
                VisualLogUtils.i(getApplicationContext(), main, "Received reconnect...");
                initThread();
              }
          }
      }
      return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
      super.onCreate();
      LogUtils.i(TAG, "yo dawg, onCreate");
    }

    @Override
    public void onDestroy() {
      super.onDestroy();
      LogUtils.i(TAG, "for sure, onDestroy");
      // The read loop sees the flag, or its read fails on the closed connection.
      serviceDestroyed = true;
      interruptReading();
    }

    @Override
    public IBinder onBind(Intent intent) {
      return mBinder;
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
      return super.onUnbind(intent);
    }

    /**
     * Every call creates a new thread. That thread keeps calling startLongPolling, opening a fresh
     * connection each time, until a call returns false.
     */
    private void initThread() {
        LogUtils.i(TAG, "initializing thread...");
        serviceDestroyed = false;
        blockedReaderThread = new Thread(new Runnable() {
            @Override
            public void run() {
              // Taken as the first end time, so the under-one-second check in the IOException path
              // has a baseline.
              lastLongPollEnd = System.currentTimeMillis();
              while(startLongPolling());
            }
        });
        blockedReaderThread.start();
    }
    
    /**
     * If no reader exists, the exception from the interrupt call is caught and printed, so
     * onDestroy and reconnect still complete.
     */
    private void interruptReading() {
      heartHandler.removeCallbacks(cardio);
      try {
          blockedReaderThread.interrupt();
          blockedReaderThread = null;
          readerConnection.disconnect();
          VisualLogUtils.d(getApplicationContext(), main, "Old long polling connection killed.");
      } catch (Exception e) {
          e.printStackTrace();
      }
    }

    /**
     * Runs on the reader thread. It records the time and posts a fresh check 15 s ahead, replacing
     * any pending one. A beat at t=0 schedules a check at 15,000; a second beat at 10,000 moves it
     * to 25,000. No check is ever scheduled before the first heartbeat.
     */
    private void markHeartbeat() {
        if (serviceDestroyed || Thread.currentThread().isInterrupted()) return;
        lastHeartbeat = System.currentTimeMillis();
        LogUtils.i(TAG, "Beat.");
        heartHandler.removeCallbacks(cardio);
        cardio = new Runnable() {
            @Override
            public void run() {
                checkPulse();
            }
        };
        heartHandler.postDelayed(cardio, HEARTBEAT_WAIT);
    }

    /**
     * Runs on heartHandler's thread and reconnects only when more than HEARTBEAT_WAIT has passed
     * since the last beat.
     */
    private void checkPulse() {
        if (!serviceDestroyed && System.currentTimeMillis() - lastHeartbeat > HEARTBEAT_WAIT) {
            VisualLogUtils.d(getApplicationContext(), main, "No heartbeat! Reconnecting...");
            reconnect();
        }
    }
    
    /**
     * Called from the pulse check or from the reader thread on a reset message. It stops the
     * current reader and starts a new one.
     */
    private void reconnect() {
        interruptReading();
        initThread();
    }

    /**
     * Returns true to make the initThread loop open another connection. A null URL, a malformed
     * URL or a null connection returns false and ends the thread.
     */
    private boolean startLongPolling() {
		boolean toReconnect = false;
		if (url == null) {
    		LogUtils.e(TAG, "No URL given! Halting longpoll start.");
    		return toReconnect;
    	}
		
        URL endpoint = null;
        URLConnection connection = null;
        
        try {
            endpoint = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return toReconnect;
        }
        try {
            connection = endpoint.openConnection();
            if (connection == null) {
                LogUtils.e(TAG, "Connection be null, goodnight.");
                return toReconnect; 
            }
            HttpURLConnection httpConn = (HttpURLConnection) connection;
            readerConnection = httpConn;
            httpConn.setChunkedStreamingMode(0);
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            
        } catch (IOException e) {
            e.printStackTrace();
        }
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            String inputLine;
            // Stops on interrupt, on destroy, or at end of stream. A normal end of stream leaves
            // toReconnect false, so the thread finishes.
            while (!Thread.interrupted() && !serviceDestroyed && (inputLine = in.readLine()) != null) {
            	// Only lines starting with '{' are parsed; blank lines and any other text are
            	// skipped.
            	if (inputLine.isEmpty() || inputLine.charAt(0) != '{') continue;
    
                try {
                    // A message that fails to parse or dispatch is printed and skipped, so one bad
                    // line does not end the stream.
                    LongPollAction action = SYState.mapper.readValue(inputLine, LongPollAction.class);
                    if (action.getAction_type() != null) {
                    	if (action.getAction_type().equals("yapp-posted")) {
                    		LogUtils.i(TAG, "New yapp!");
                    		
                    		
                            Yapp activity = action.getActivity();
                            
                            Intent i = new Intent();
                            i.setAction("com.ixretro.v2.NewYappIntent");
                            i.putExtra("sy_activity", activity);
                            LogUtils.i(TAG, "Broadcasting: " + activity.getObject().getBody());
                            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
                    	} else if (action.getAction_type().equals("event-pbp")) {
                            LogUtils.i(TAG, "New event play by play!");

                            EventPlayByPlay play = action.getEventpbp();
                            Intent i = new Intent();
                            i.setAction("com.ixretro.v2.NewPlayIntent");
                            i.putExtra("event_play_by_play", play);
                            LogUtils.i(TAG, "Broadcasting event: " + play.getDetail());
                            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
                        } else if (action.getAction_type().equals("heartbeat")) {
                            markHeartbeat();
                        } else if (action.getAction_type().equals("reset")) {
                    		VisualLogUtils.d(getApplicationContext(), main, "Resetting conn. on server request");
                            // This interrupts the current reader thread, so the loop condition
                            // ends it while a new reader starts.
                            reconnect();
                        } else {
                            LogUtils.e(TAG, action.getAction_type());
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (IOException ioexception) {
        	// An interrupt means the connection was closed on purpose, so there is no reconnect.
        	// Otherwise the response code decides. On 401 the user is logged out and there is no
        	// retry. On any other non-200 code the backoff grows and a fallback is broadcast. On
        	// 200 the backoff is cleared.
        	boolean killedConnShouldReconnect = true;
            LogUtils.e(TAG, "IO Exception");
            //first check if the connection was destroyed on purpose
            if (Thread.interrupted()) {
                LogUtils.i(TAG, "Thread interrupted on da exception, killllinggggg"); 
                toReconnect = false;
            } else {
                long now = System.currentTimeMillis();
                //otherwise it was a network error

                //it'd be nice if we could get a response code
                try {
                    //if there's a 401, we're logged out
                    int status = ((HttpURLConnection)connection).getResponseCode();
                    LogUtils.i(TAG, "status: " + status);
                    if (status == 401) {
                        LogUtils.i(TAG, "User is unauthorized, Forcing log out.");
                        SYState.forceLogoutAsync(getApplicationContext());
                        killedConnShouldReconnect = false;
                    } else if (status != 200) {
                    	LogUtils.i(TAG, "Not gonna reconnect. Falling back...");
                        ConnectionBackoff.doBackOff();
                        killedConnShouldReconnect = false;
                        Intent i = new Intent();
                        i.setAction("com.ixretro.v2.PollingFallbackIntent");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
                    } else {
                        //something really weird happened
                        ConnectionBackoff.clearBackOff();
                    }
                } catch (IOException impossiblyIgnorable) {
                    // With no response code, a failure less than one second after the previous end
                    // counts as rapid failure. For example, an end at 10,000 and a failure at
                    // 10,400 gives 400 < 1000, so the backoff grows; anything slower clears it.
                    LogUtils.e(TAG, "IO Exception inception trying to get response code.");
                    if (now - lastLongPollEnd < 1000) { //if in less than a second
                        ConnectionBackoff.doBackOff();
                    } else {
                        ConnectionBackoff.clearBackOff();
                    }
                }
                // Stored so the next failure is measured from this one.
                lastLongPollEnd = now;
                // A reconnect needs both this path's permission and ConnectionBackoff.shouldRetry.
                toReconnect = (killedConnShouldReconnect && ConnectionBackoff.shouldRetry());
                if (toReconnect) {
                	LogUtils.i(TAG, "Assuming EOF: Restarting long poll...");
                	VisualLogUtils.i(this, main, "Restarting long poll after no yapps.");
                } else if (killedConnShouldReconnect) {
                	LogUtils.i(TAG, "Not ready to longpoll again. Falling back...");
                	Intent i = new Intent();
                    i.setAction("com.ixretro.v2.PollingFallbackIntent");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(i);
                }
            }
        } finally {
            // Exceptions while closing are ignored, since the stream may already be closed.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e1) {
                	//don't care if its already closed
                } catch (ArrayIndexOutOfBoundsException e2) {
                	//ignored as well
                }
            }
        }
        
        toReconnect = (toReconnect && !blockedReaderThread.interrupted()); //dont reconnect if i'm dead
        LogUtils.i(TAG, "we're done; restarting? " + toReconnect);
        // true makes the initThread loop open a new connection on this same thread.
        return toReconnect;
    }

}
