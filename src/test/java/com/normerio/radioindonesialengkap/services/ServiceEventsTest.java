/*
 * Checks how the running service reacts to outside events: call states set on the shadow
 * TelephonyManager, the app's connectivity broadcasts, the becoming-noisy intent, stream errors,
 * the media session, binding and destruction. Events go in through Robolectric shadows or
 * sendBroadcast, and the main looper is idled after each one so the service's listener has run
 * before the asserts. For one test, RecordingMediaSession replaces the platform session so the
 * values the service set can be read back.
 */
package com.normerio.radioindonesialengkap.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.TelephonyManager;

import com.google.android.exoplayer2.Player;
import com.normerio.radioindonesialengkap.R;
import com.normerio.radioindonesialengkap.activities.ActivityCategoryDetails;
import com.normerio.radioindonesialengkap.activities.ActivitySearch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import v2.ServiceState;

/** Calls, connectivity, headphones, player errors, and the service's lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class ServiceEventsTest extends ServiceTestBase {
    private void callState(int state) {
        shadowOf((TelephonyManager) app.service.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
        // Idling lets the service's call-state listener run on the main thread before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCallPausesAndItsEndResumesOnlyWhatItPaused() throws Exception {
        playUntilReady();

        callState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(RadioPlayerService.player.getPlayWhenReady());
        callState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(RadioPlayerService.player.getPlayWhenReady());

        // A pause the user made before the call must last past the call's end, because only a
        // pause caused by the call is undone.
        app.service.pause();
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        callState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(RadioPlayerService.player.getPlayWhenReady());
    }

    @Test
    public void aConnectionThatComesBackStreamsTheStationAgainOnce() throws Exception {
        // Only the playback context is set and nothing is streamed, so the connectivity broadcasts
        // decide when streaming starts.
        RadioHarness.station(app.activity, 1, "Rock", station.url("/station.wav"), null);
        RadioPlayerService.StreamTask before = RadioPlayerService.streamTask;

        // With status 0 the service broadcasts CONNECTIVITY_LOST and keeps the same StreamTask.
        send(new Intent("CONNECTIVITY_CHANGE").putExtra("connectivity_status", 0));
        assertTrue(app.broadcasts().contains("CONNECTIVITY_LOST"));
        assertSame(before, RadioPlayerService.streamTask);

        // With status 1 the service broadcasts CONNECTIVITY_DISPO and starts a new StreamTask,
        // which the harness then waits on.
        send(new Intent("CONNECTIVITY_CHANGE").putExtra("connectivity_status", 1));
        assertTrue(app.broadcasts().contains("CONNECTIVITY_DISPO"));
        RadioPlayerService.StreamTask restarted = RadioPlayerService.streamTask;
        assertNotSame(before, restarted);
        RadioHarness.awaitPrepare();
        RadioHarness.waitFor(() -> app.ready);

        // A second status 1 while playing must not restart anything; a single server request shows
        // the stream was fetched once.
        send(new Intent("CONNECTIVITY_CHANGE").putExtra("connectivity_status", 1));
        assertSame(restarted, RadioPlayerService.streamTask);
        assertEquals(1, station.requests.size());
    }

    @Test
    public void unpluggedHeadphonesPause() throws Exception {
        playUntilReady();

        // The platform sends this intent when audio is about to move to the speaker, such as when
        // headphones are unplugged; it pauses playback the same way the notification button does.
        send(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertFalse(RadioPlayerService.player.getPlayWhenReady());
        assertEquals("Paused", app.text(R.id.tv_station_category));
    }

    @Test
    public void aPlayerErrorPausesAndTellsTheScreenOfTheSourceType() throws Exception {
        Activity[] screens = {
                Robolectric.buildActivity(ActivityCategoryDetails.class).setup().get(),
                Robolectric.buildActivity(ActivitySearch.class).setup().get(),
                app.activity};
        // Pairs each screen with its source type, so every round checks the error toast reached
        // through that screen.
        int[] sourceTypes = {2, 3, 1};
        for (int i = 0; i < screens.length; i++) {
            // Counted before playing, so the wait ends on this round's toast and the next assert
            // checks that exactly one was shown.
            int toasts = ShadowToast.shownToastCount();
            // StationServer answers /gone.wav with 404, which the player reports as an error that
            // pauses playback.
            app.play(screens[i], sourceTypes[i], "Gone", station.url("/gone.wav"), null);
            RadioHarness.waitFor(() -> ShadowToast.shownToastCount() > toasts);

            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals(app.activity.getString(R.string.message_radio_error), ShadowToast.getTextOfLatestToast());
            assertFalse(RadioPlayerService.player.getPlayWhenReady());
        }
    }

    /** The platform session keeps nothing under Robolectric: this one keeps what it is given. */
    @Implements(MediaSession.class)
    public static class RecordingMediaSession extends ShadowMediaSession {
        boolean active;
        int flags;
        MediaMetadata metadata;

        @Implementation
        protected void setActive(boolean active) {
            this.active = active;
        }

        @Implementation
        protected void setFlags(int flags) {
            this.flags = flags;
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
        }
    }

    @Test
    @Config(shadows = RecordingMediaSession.class)
    public void theMediaSessionIsActiveWithTheAppsMetadata() {
        // mediaSession is a private field of the service, read by reflection; the session it wraps
        // is extracted as the recording shadow.
        MediaSessionCompat compat = ReflectionHelpers.getField(app.service, "mediaSession");
        RecordingMediaSession session = Shadow.extract(compat.getMediaSession());

        assertTrue(session.active);
        // 3 is the value the service passes to setFlags.
        assertEquals(3, session.flags);
        assertEquals("...", session.metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals(app.activity.getString(R.string.app_name), session.metadata.getString(MediaMetadata.METADATA_KEY_ALBUM));
        assertEquals(app.activity.getString(R.string.brodcast_new), session.metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
    }

    @Test
    public void aPlayRequestedBeforeTheServiceExistsIsAppliedOnce() {
        // Releases the first harness's player before a second harness starts the service again
        // with playPending already set.
        app.close();
        RadioPlayerService.playPending = true;

        // Starting a second service applies the pending play and clears the flag, so it happens
        // only once.
        new RadioHarness();
        assertTrue(RadioPlayerService.player.getPlayWhenReady());
        assertFalse(RadioPlayerService.playPending);
    }

    @Test
    public void aBoundScreenGetsTheService() {
        // A bound screen calls the service directly through the instance that getService returns.
        RadioPlayerService.LocalBinder binder = (RadioPlayerService.LocalBinder) app.service.onBind(new Intent());
        assertSame(app.service, binder.getService());
    }

    @Test
    public void destroyingTheServiceLetsGoOfEverything() throws Exception {
        playUntilReady();
        // Set beforehand so the assert below shows that destroying the service clears it.
        ServiceState.running = true;

        app.controller.destroy();
        assertNull(app.notification());
        assertFalse(ServiceState.running);
        assertEquals(Player.STATE_IDLE, RadioPlayerService.player.getPlaybackState());
        assertFalse(app.service.wifiLock.isHeld());
        // No broadcast receiver registered with the service as its context remains.
        assertTrue(shadowOf(app.activity.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(wrapper -> wrapper.getContext() == app.service));
        // A ringing call after destruction must not post the notification again.
        callState(TelephonyManager.CALL_STATE_RINGING);
        assertNull(app.notification());
    }
}
