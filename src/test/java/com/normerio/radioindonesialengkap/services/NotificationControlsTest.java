/*
 * Drives a playing station through the views of its posted notification and through the app's
 * broadcasts, then checks the player, the notification's texts and icons, the toasts and the wifi
 * lock. Each click inflates a fresh copy of the last posted notification, and the main looper is
 * then idled so that what the click set off is handled before the asserts run. The server and
 * harness come from ServiceTestBase.
 */
package com.normerio.radioindonesialengkap.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import com.google.android.exoplayer2.Player;
import com.normerio.radioindonesialengkap.R;
import com.normerio.radioindonesialengkap.activities.ActivityCategoryDetails;
import com.normerio.radioindonesialengkap.models.Radio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The notification's buttons and the app's broadcasts drive a playing station. */
@RunWith(RobolectricTestRunner.class)
public class NotificationControlsTest extends ServiceTestBase {
    /**
     * Throws NullPointerException if no notification is posted, because notificationView returns
     * null.
     */
    private void click(int id) {
        app.notificationView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Drawable image(int id) {
        return ((ImageView) app.notificationView().findViewById(id)).getDrawable();
    }

    /**
     * Gives the resource id that Robolectric recorded for the drawable, so it can be compared with
     * R.drawable and R.mipmap ids.
     */
    private int icon(int id) {
        return shadowOf(image(id)).getCreatedFromResId();
    }

    /**
     * The action of the latest broadcast, because broadcasts keeps the order they were sent in;
     * throws if nothing was sent.
     */
    private String lastBroadcast() {
        List<String> sent = app.broadcasts();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void pauseAndResumeFromTheNotification() throws Exception {
        playUntilReady();

        // The first click pauses, and the second click restores the flag, the text, the icon and
        // the broadcast.
        click(R.id.iv_player_station_play_pause);
        assertFalse(RadioPlayerService.player.getPlayWhenReady());
        assertEquals("Paused", app.text(R.id.tv_station_category));
        assertEquals(R.drawable.ic_start, icon(R.id.iv_player_station_play_pause));
        assertEquals("PAUSED_RADIO", lastBroadcast());

        click(R.id.iv_player_station_play_pause);
        assertTrue(RadioPlayerService.player.getPlayWhenReady());
        assertEquals("Playing", app.text(R.id.tv_station_category));
        assertEquals(R.drawable.ic_pause, icon(R.id.iv_player_station_play_pause));
        assertEquals("PLAYING_RADIO", lastBroadcast());
    }

    @Test
    public void stopFromThePausedNotification() throws Exception {
        // A category screen is the playback context here, so the "Stopped" toast comes from its
        // onRadioStopped.
        ActivityCategoryDetails screen = Robolectric.buildActivity(ActivityCategoryDetails.class).setup().get();
        app.play(screen, 2, "Rock", station.url("/station.wav"), null);
        RadioHarness.waitFor(() -> app.ready);
        click(R.id.iv_player_station_play_pause);
        // Kept so the idle state is checked on the instance that was playing, since watchPlayer
        // below moves to the service's current player.
        Player paused = RadioPlayerService.player;

        click(R.id.iv_player_station_stop);
        assertEquals("Stopped", ShadowToast.getTextOfLatestToast());
        assertEquals(Player.STATE_IDLE, paused.getPlaybackState());
        assertFalse(app.service.wifiLock.isHeld());
        assertTrue(shadowOf(app.service).isForegroundStopped());
        assertNull(app.notificationView());

        // ready was set by the old player's listener, so it is reset and the current player is
        // watched before playing again.
        app.watchPlayer();
        // After a stop, this broadcast streams again: the harness waits for the new StreamTask and
        // then for readiness, and the lock is held again.
        send(new Intent("com.normerio.radioindonesialengkap.audioplayer.PlayRadio"));
        RadioHarness.awaitPrepare();
        RadioHarness.waitFor(() -> app.ready);
        assertTrue(app.service.wifiLock.isHeld());
    }

    @Test
    public void aStationPausedWhileItBuffersStaysPausedWhenReady() throws Exception {
        app.play(app.activity, 1, "Rock", station.url("/station.wav"), null);
        shadowOf(Looper.getMainLooper()).idle();
        // The pause comes while the stream is still being prepared, so reaching the ready state
        // must not start playback.
        app.service.pause();

        RadioHarness.waitFor(() -> app.ready);
        assertEquals("Paused", app.text(R.id.tv_station_category));
        assertEquals("PAUSED_RADIO", lastBroadcast());
    }

    @Test
    public void theStationImageOrTheLauncherIconIsPosted() throws Exception {
        Radio radio = RadioHarness.station(app.activity, 1, "Rock", null, station.url("/image.png"));
        app.service.play();
        Notification withoutImage = app.notification();
        System.gc(); // Picasso holds a target only weakly: the service must keep it until the image comes.
        // The service posts the notification again once the image arrives, so a new Notification
        // instance signals that the load finished.
        RadioHarness.waitFor(() -> app.notification() != withoutImage);
        assertEquals(48, ((BitmapDrawable) image(R.id.iv_notification_station_image)).getBitmap().getWidth());

        // StationServer answers this path with 404, so the load fails and the launcher icon takes
        // the image's place.
        radio.radio_image = station.url("/missing.png");
        app.service.play();
        Notification withStationImage = app.notification();
        RadioHarness.waitFor(() -> app.notification() != withStationImage);
        assertEquals(R.mipmap.ic_launcher, icon(R.id.iv_notification_station_image));
    }

    @Test
    public void cancelRemovesTheNotificationOnly() throws Exception {
        playUntilReady();

        // Cancelling removes only the notification; the player keeps playing.
        send(new Intent("com.normerio.radioindonesialengkap.notification.cancel"));
        assertNull(app.notificationView());
        assertTrue(RadioPlayerService.player.getPlayWhenReady());
    }
}
