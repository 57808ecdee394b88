package com.normerio.radioindonesialengkap.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import com.normerio.radioindonesialengkap.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** J3, J4, J5: the notification's buttons and the app's broadcasts drive a playing station. */
@RunWith(RobolectricTestRunner.class)
public class NotificationControlsTest {
    private StationServer station;
    private RadioHarness app;

    @Before
    public void setUp() throws Exception {
        station = new StationServer();
        app = new RadioHarness();
    }

    @After
    public void tearDown() {
        app.close();
        station.close();
    }

    private void playUntilReady(String imagePath) throws Exception {
        app.play(app.activity, 1, "Rock", station.url("/station.wav"), imagePath == null ? null : station.url(imagePath));
        RadioHarness.waitFor(() -> app.ready);
    }

    private void click(int id) {
        app.notificationView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int playPauseIcon() {
        return shadowOf(((ImageView) app.notificationView().findViewById(R.id.iv_player_station_play_pause)).getDrawable()).getCreatedFromResId();
    }

    private String lastBroadcast() {
        List<String> sent = app.broadcasts();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void pauseAndResumeFromTheNotification() throws Exception {
        playUntilReady(null);

        click(R.id.iv_player_station_play_pause);
        assertFalse(RadioPlayerService.player.getPlayWhenReady());
        assertEquals("Paused", app.text(R.id.tv_station_category));
        assertEquals(R.drawable.ic_start, playPauseIcon());
        assertEquals("PAUSED_RADIO", lastBroadcast());

        click(R.id.iv_player_station_play_pause);
        assertTrue(RadioPlayerService.player.getPlayWhenReady());
        assertEquals("Playing", app.text(R.id.tv_station_category));
        assertEquals(R.drawable.ic_pause, playPauseIcon());
        assertEquals("PLAYING_RADIO", lastBroadcast());
    }
}
