package com.calravik.retail.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.calravik.retail.android.internal.SdkComponents;
import com.google.android.gms.common.StandIns;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Shared test steps: send the SDK an intent, wait for its dispatcher, forget its state.
 */
public final class SdkTestSupport {
    private SdkTestSupport() {
    }

    /**
     * Sends an intent to PlotBroadcastHandler, as the platform or the app would, and waits until
     * the SDK has handled it.
     */
    public static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                intent.setClass(RuntimeEnvironment.getApplication(), PlotBroadcastHandler.class));
        awaitDispatcher();
    }

    /**
     * Idles the main looper, then waits until every task already posted to the SDK's dispatcher
     * ("PlotDispatcher") has run, then idles the main looper again for what those tasks posted.
     * Delayed tasks stay pending until the fake clock reaches them.
     */
    public static void awaitDispatcher() {
        shadowOf(Looper.getMainLooper()).idle();
        for (int round = 0; round < 2; round++) {
            CountDownLatch done = new CountDownLatch(1);
            SdkComponents.get(RuntimeEnvironment.getApplication()).dispatcher.post(done::countDown);
            try {
                if (!done.await(10, TimeUnit.SECONDS)) {
                    throw new AssertionError("PlotDispatcher did not become idle");
                }
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Forgets the SDK's object graph and everything the Play Services stand-ins recorded.
     */
    public static void reset() {
        SdkComponents.reset();
        StandIns.resetAll();
    }
}
