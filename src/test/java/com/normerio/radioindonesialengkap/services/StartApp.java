/*
 * Runs as a single JUnit test: it builds a harness, plays the station given by system properties
 * from MainActivity with source type 1, waits until the player is ready, then prints the
 * notification's station name, its state text and the broadcast actions.
 */
package com.normerio.radioindonesialengkap.services;

import com.normerio.radioindonesialengkap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command, not a test: it starts the app under Robolectric as Android would,
 * and plays the station given as -Dstation.name, -Dstation.url and -Dstation.image the way a
 * station screen does. The station list screens are not part of this code; this stands in for them.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        RadioHarness app = new RadioHarness();
        // An unset property arrives as null; a null station.url takes the no-stream path that
        // PlayStationTest covers.
        app.play(app.activity, 1, System.getProperty("station.name"), System.getProperty("station.url"), System.getProperty("station.image"));
        RadioHarness.waitFor(() -> app.ready);
        System.out.println("Station: " + app.text(R.id.tv_station_name));
        System.out.println("State: " + app.text(R.id.tv_station_category));
        System.out.println("Broadcasts: " + app.broadcasts());
        // Releases only the player; no StationServer is started, so station.url must point to a
        // stream that can be reached.
        app.close();
    }
}
