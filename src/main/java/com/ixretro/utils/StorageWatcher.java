/*
 * Keeps two flags, available and writable, in step with the external storage state. Starting
 * registers a media broadcast receiver once and always refreshes the flags. Each refresh, whether
 * from a start or a broadcast, recomputes both flags and then calls the callback, which reads them
 * through the getters. Stopping unregisters the receiver, and a later start registers it again.
 */
package com.ixretro.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

/**
 * Watches the external storage state. The callback gets this watcher, right after watching starts
 * and again whenever the storage is mounted or removed, until watching stops.
 */
public class StorageWatcher {

    private static final String TAG = StorageWatcher.class.getSimpleName();

    private final Context mContext;
    private final OnTaskCompleted mCallback;
    private BroadcastReceiver mReceiver;
    private boolean mExternalStorageAvailable;
    private boolean mExternalStorageWriteable;

    public StorageWatcher(Context context, OnTaskCompleted callback) {
        // The application context keeps the receiver from holding on to an activity, but stop must
        // still be called to unregister it.
        mContext = context.getApplicationContext();
        mCallback = callback;
    }

    public void startWatchingExternalStorage() {
        // Repeated starts register only one receiver.
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    LogUtils.i(TAG, "Storage: " + intent.getData());
                    updateExternalStorageState();
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            filter.addAction(Intent.ACTION_MEDIA_SHARED);
            // Media broadcasts carry a file URI, and a filter without a data scheme would not
            // match them.
            filter.addDataScheme("file");
            mContext.registerReceiver(mReceiver, filter);
        }
        // Runs on every start, so the callback fires at once, even when already watching.
        updateExternalStorageState();
    }

    public void stopWatchingExternalStorage() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            // Clearing the field makes a second stop a no-op and lets start register again.
            mReceiver = null;
        }
    }

    public boolean isExternalStorageAvailable() {
        return mExternalStorageAvailable;
    }

    public boolean isExternalStorageWriteable() {
        return mExternalStorageWriteable;
    }

    private void updateExternalStorageState() {
        String state = Environment.getExternalStorageState();
        // A read-only mount counts as available but not writable.
        mExternalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
        mExternalStorageWriteable = Environment.MEDIA_MOUNTED.equals(state);
        // Runs on the caller's thread after start, and on the main thread for broadcasts.
        mCallback.onTaskCompleted(this);
    }
}
