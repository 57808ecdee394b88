/*
 * Gives each test a new StationServer and RadioHarness in setUp and releases both in tearDown,
 * with helpers that deliver a broadcast and play the served WAV until the player is ready.
 */
package com.normerio.radioindonesialengkap.services;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;

/** Each test starts the app, beside a station served on 127.0.0.1. */
public abstract class ServiceTestBase {
    protected StationServer station;
    protected RadioHarness app;

    @Before
    public void setUp() throws Exception {
        // The server starts first, so its port exists before any test builds station URLs.
        station = new StationServer();
        app = new RadioHarness();
    }

    @After
    public void tearDown() {
        app.close();
        station.close();
    }

    /** Sends a broadcast from the app and delivers it. */
    protected void send(Intent intent) {
        // sendBroadcast only queues the intent; idling the main looper delivers it to the
        // service's receivers before the caller asserts.
        app.activity.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the served stream from MainActivity, until the player has been ready. */
    protected void playUntilReady() throws Exception {
        // Source type 1 with MainActivity, so stop and error toasts come from the launcher screen.
        app.play(app.activity, 1, "Rock", station.url("/station.wav"), null);
        RadioHarness.waitFor(() -> app.ready);
    }
}
