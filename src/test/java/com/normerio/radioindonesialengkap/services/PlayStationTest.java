/*
 * Plays stations through RadioHarness against the local StationServer: a WAV stream with its
 * notification and wifi lock, an HLS playlist followed to its segment, and a station with no
 * stream URL.
 */
package com.normerio.radioindonesialengkap.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.normerio.radioindonesialengkap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A screen hands the service a station and it plays. */
@RunWith(RobolectricTestRunner.class)
public class PlayStationTest extends ServiceTestBase {
    @Test
    public void playsAStationWithItsNotification() throws Exception {
        // The name is given with &amp;, and the notification shows it unescaped and in lower case.
        app.play(app.activity, 1, "Rock &amp; Pop", station.url("/station.wav"), null);
        RadioHarness.waitFor(() -> app.ready);

        assertTrue(RadioPlayerService.player.getPlayWhenReady());
        assertTrue(app.service.wifiLock.isHeld());
        // 1 is the foreground notification id, which is why RadioHarness reads notification 1.
        assertEquals(1, shadowOf(app.service).getLastForegroundNotificationId());
        assertEquals("Playing", app.notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("rock & pop", app.text(R.id.tv_station_name));
        assertEquals("Playing", app.text(R.id.tv_station_category));
        assertTrue(app.broadcasts().contains("PLAYING_RADIO"));

        // The first lock is kept so the test can check that playing a second station releases it
        // and takes a new one.
        WifiManager.WifiLock first = app.service.wifiLock;
        app.play(app.activity, 1, "Jazz", station.url("/station.wav"), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.isHeld());
        assertTrue(app.service.wifiLock.isHeld());
    }

    @Test
    public void playsAnHlsPlaylistThroughItsSegments() throws Exception {
        app.play(app.activity, 1, "Live", station.url("/live.m3u8"), null);
        // The playlist names segment.ts, which the server answers with 404; a request for it is
        // enough to show that the playlist was followed.
        RadioHarness.waitFor(() -> station.requests.contains("/segment.ts"));

        assertEquals("/live.m3u8", station.requests.get(0));
    }

    @Test
    public void aStationWithNoStreamToastsAndTakesNoLock() throws Exception {
        // With a null stream URL the service shows the internet_disabled toast and never creates a
        // wifi lock.
        app.play(app.activity, 1, "Nothing", null, null);
        RadioHarness.waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals(app.activity.getString(R.string.internet_disabled), ShadowToast.getTextOfLatestToast());
        assertNull(app.service.wifiLock);
    }
}
