package com.ixretro;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.Session;
import com.ixretro.core.SYState;
import com.ixretro.requestmanager.BaseSpringAndroidRequestService;
import com.ixretro.server.ReplacementServer;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;

/**
 * Robolectric uses this in place of IxreTroApplication (its "Test" + name rule). The JVM lets
 * URL.setURLStreamHandlerFactory run once, and Robolectric makes a new application for every test
 * in one JVM, so the factory the previous test set is cleared before the app's own onCreate runs.
 * It also starts the replacement server in this process and points the app at it, and, as the
 * platform would, lets the app's RoboSpice service be bound.
 */
public class TestIxreTroApplication extends IxreTroApplication {

    @Override
    public void onCreate() {
        try {
            Field factory = URL.class.getDeclaredField("factory");
            factory.setAccessible(true);
            factory.set(null, null);
            // The in-app broadcasts' registry is process-wide too: a fresh one for each test, so
            // the previous test's screens do not hear this one's broadcasts.
            Field localBroadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            localBroadcasts.setAccessible(true);
            localBroadcasts.set(null, null);
            ReplacementServer.forApp();
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException(e);
        }
        // Frames follow the clock: a view animation the app sets without starting it would
        // otherwise be redrawn for ever within one idle of the looper.
        ShadowChoreographer.setPaused(true);
        // Each test is a fresh install: the app's static state of the previous test is dropped.
        SYState.resetState(this);
        Session.setActiveSession(null);
        super.onCreate();
        // The platform's part: a bindService to the RoboSpice service reaches a running instance.
        BaseSpringAndroidRequestService service = Robolectric.setupService(BaseSpringAndroidRequestService.class);
        Intent intent = new Intent(this, BaseSpringAndroidRequestService.class);
        Shadows.shadowOf(this).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
        // As on a device, unbinding does not report a disconnection.
        Shadows.shadowOf(this).setUnbindServiceCallsOnServiceDisconnected(false);
    }
}
