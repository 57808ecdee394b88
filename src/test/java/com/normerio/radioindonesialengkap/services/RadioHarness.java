/*
 * Boots the app in Robolectric as Android would: it builds MainActivity, takes the service intent
 * that activity started, and creates and starts the service from it. It then exposes what tests
 * inspect: the service, the static player, notification 1 and the app's broadcasts. Playing takes
 * two steps: setPlaybackContext hands over the screen and station, then startStreaming starts, and
 * awaitPrepare blocks on the StreamTask. The player's threads and the main looper meet in waitFor,
 * which alternates idling the looper with real sleeps so both can progress. ready is written by a
 * player listener and read by the test thread.
 */
package com.normerio.radioindonesialengkap.services;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.normerio.radioindonesialengkap.activities.MainActivity;
import com.normerio.radioindonesialengkap.models.Radio;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Starts the app as Android does under Robolectric: MainActivity, then the service it started.
 */
public class RadioHarness {
    public final MainActivity activity;
    public final ServiceController<RadioPlayerService> controller;
    public final RadioPlayerService service;
    /** Whether the player has been ready: a live stream is played out at once here, so it soon buffers again. */
    public volatile boolean ready;

    public RadioHarness() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        // startCommand(0, 1) means no flags and start id 1, delivering the intent MainActivity
        // started after onCreate, in the order Android uses.
        controller = Robolectric.buildService(RadioPlayerService.class, started).create().startCommand(0, 1);
        service = controller.get();
        // Runs after the service is created and started, and attaches to RadioPlayerService.player
        // as it stands then.
        watchPlayer();
        // The host creates the manifest's providers; Robolectric leaves that to the caller.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.normerio.radioindonesialengkap.com.squareup.picasso");
    }

    /** Watches the service's current player until it has been ready. */
    public void watchPlayer() {
        // Reset first, so readiness from an earlier player or station does not count.
        ready = false;
        RadioPlayerService.player.addListener(new Player.EventListener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // OR-ed in, so ready stays true when the live stream falls back to buffering.
                ready |= state == Player.STATE_READY;
            }
        });
    }

    /** Hands the service a station the way a station screen does, and returns it. */
    public static Radio station(Context screen, int sourceType, String name, String streamUrl, String imageUrl) {
        Radio radio = new Radio();
        radio.radio_name = name;
        radio.radio_url = streamUrl;
        radio.radio_image = imageUrl;
        // The screen given here is the one the service reports stops and errors to, as the error
        // test checks for each source type.
        RadioPlayerService.setPlaybackContext(screen, radio, sourceType);
        return radio;
    }

    /** Hands the service a station, then streams it as a station screen does. */
    public void play(Context screen, int sourceType, String name, String streamUrl, String imageUrl) throws Exception {
        station(screen, sourceType, name, streamUrl, imageUrl);
        // awaitPrepare then waits for the StreamTask this call starts.
        service.startStreaming();
        awaitPrepare();
    }

    /** Waits until StreamTask has built the stream off the main thread; the main looper prepares it. */
    public static void awaitPrepare() throws Exception {
        // Blocks the test thread until the task finishes, and rethrows its failure wrapped in an
        // ExecutionException.
        RadioPlayerService.streamTask.get();
    }

    /** Runs the main looper, and the clock the player's threads wait on, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds, each of 10 ms of looper time and 5 ms of real sleep, so about 5 s
        // of wall time pass before the assert fails.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Notification 1 as it was last posted, or null. */
    public Notification notification() {
        return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /** The big view of notification 1, inflated; null when none is posted. */
    public View notificationView() {
        Notification notification = notification();
        // Inflates into a throwaway FrameLayout with the activity as context; each call returns a
        // new view built from the latest posting.
        return notification == null ? null : notification.bigContentView.apply(activity, new FrameLayout(activity));
    }

    /**
     * Throws NullPointerException when no notification is posted.
     */
    public String text(int id) {
        return ((TextView) notificationView().findViewById(id)).getText().toString();
    }

    /**
     * Every action sent by the application so far, in sending order, including actions from
     * earlier steps of the same test.
     */
    public List<String> broadcasts() {
        return shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .map(Intent::getAction).collect(Collectors.toList());
    }

    public void close() {
        // Releases only the shared static player; the service and the activity are not destroyed
        // here.
        RadioPlayerService.player.release();
    }
}
