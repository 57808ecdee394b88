/*
 * Plays internet radio stations in a foreground Service built around one static ExoPlayer that the
 * app's screens share with it. setPlaybackContext stores the station, the calling screen and a
 * source type, and startStreaming then builds the notification if needed, attaches a player
 * listener and runs StreamTask, which posts the prepare call and starts playback once it finishes.
 * play, pause and stopPlayback drive the player and redraw the custom notification through
 * updateNotification, and the notification buttons send broadcasts to NotificationRadioReceiver,
 * which calls back into the service held in currentService. onStartCommand must run before those
 * buttons work, because it sets currentService and registers the call listener and the play, stop,
 * cancel, connectivity and noisy-audio receivers. onDestroy undoes that registration and releases
 * the player.
 */
package com.normerio.radioindonesialengkap.services;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.normerio.radioindonesialengkap.R;
import com.normerio.radioindonesialengkap.activities.ActivityCategoryDetails;
import com.normerio.radioindonesialengkap.activities.ActivitySearch;
import com.normerio.radioindonesialengkap.activities.MainActivity;
import com.normerio.radioindonesialengkap.models.Radio;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import androidx.core.app.NotificationCompat;

import v2.ServiceState;

/**
 * Implements Player.EventListener only to be attached to the player in onCreate. Its own callbacks
 * are empty, and the listener built in startStreaming does the state and error handling.
 */
public class RadioPlayerService extends Service implements Player.EventListener {
    /**
     * Read once in onCreate: if it was set before the service existed, the new player gets
     * playWhenReady true and the flag is cleared.
     */
    static public boolean playPending;
    /**
     * Shared with other classes through this static field. stopPlayback replaces it with a fresh
     * instance, and onDestroy releases it.
     */
    public static SimpleExoPlayer player;
    /**
     * The screen that started the current station. stopPlayback and onPlayerError cast it to one
     * of three activity types, and it also sends the state broadcasts and builds the
     * ProgressDialog.
     */
    private static Context appContext;
    /**
     * Picks the screen in onPlayerError: 2 is the category details screen, 3 is the search screen,
     * and any other value is the main screen.
     */
    private static int sourceType;
    /**
     * Starts as an empty Radio, so the getters return an object rather than null before
     * setPlaybackContext is called.
     */
    private static Radio currentRadio = new Radio();
    /**
     * Holds the most recent StreamTask so the next startStreaming can cancel it before starting
     * its own.
     */
    public static StreamTask streamTask;
    /**
     * Replaced by each StreamTask constructor and dismissed in that task's onPostExecute.
     */
    public static ProgressDialog progressDialog;
    public static boolean isActive = false;
    @SuppressLint("StaticFieldLeak")
    public static RadioPlayerService currentService;
    /**
     * Returned from onBind, so bound clients get this service through LocalBinder.getService.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Set only when a call interrupts audio that is playing. A station the user had paused
     * therefore stays paused when the call ends.
     */
    boolean pausedForCall = false;
    /**
     * Acquired in StreamTask.onPostExecute while a stream plays, and released on stop, on destroy
     * or before the next station takes its own lock.
     */
    WifiManager.WifiLock wifiLock;
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    private MediaSessionCompat mediaSession;
    private MediaSessionCompat.Callback mediaSessionCallback;

    /**
     * Both views are created in createNotification and then rewritten in place by
     * updateNotification before each notify.
     */
    private RemoteViews smallNotificationViews;
    private RemoteViews bigNotificationViews;
    /**
     * Stays null until createNotification runs. updateNotification and startStreaming use that
     * null to decide whether to build the notification first.
     */
    private NotificationManager notificationManager;

    /**
     * Broadcasts to NotificationRadioReceiver with the actions "Playing", "Pause" and "Stop", in
     * that field order.
     */
    private PendingIntent playPendingIntent, pausePendingIntent, stopPendingIntent;
    private BroadcastReceiver playReceiver;
    private BroadcastReceiver stopReceiver;
    private BroadcastReceiver notificationCancelReceiver;
    private BroadcastReceiver becomingNoisyReceiver;

    NotificationCompat.Builder notificationBuilder;
    /**
     * Keeps a strong reference to the current Picasso target until its image arrives.
     */
    private Target imageTarget;
    /**
     * The listener attached for the current stream. startStreaming swaps it so that only one is
     * attached at a time.
     */
    private Player.EventListener playerListener;

    /**
     * Put into the media session metadata in onCreate.
     */
    private String albumName;
    private String titleName;

    private BroadcastReceiver connectivityReceiver;
    /**
     * Records that a lost-connection broadcast arrived, so that the next available-connection
     * broadcast restarts streaming exactly once.
     */
    private boolean connectionLost;

    /**
     * Shared by the data source factories that StreamTask builds. Each player is built with its
     * own meter instead.
     */
    private final DefaultBandwidthMeter bandwidthMeter;

    {
        // This instance initializer builds all listeners and receivers when the service object is
        // constructed, so they exist before onCreate and onStartCommand use them.
        this.bandwidthMeter = new DefaultBandwidthMeter();
        // Pauses when the audio becomes noisy, such as when headphones are unplugged
        this.becomingNoisyReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
        RadioPlayerService.this.pause();
            }
        };
        // Pauses during calls and resumes once the call ends
        this.phoneStateListener = new PhoneStateListener() {
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    // Off-hook and ringing share one branch. When nothing is playing it returns
                    // early, so pausedForCall stays false and the idle state will not start
                    // playback.
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING: {
                        if (!RadioPlayerService.this.isPlaying()) {
                            return;
                        }
                        RadioPlayerService.this.pausedForCall = true;
                        RadioPlayerService.this.pause();
                        return;
                    }
                    // Resumes through play(), which restreams the station if the player went idle
                    // during the call.
                    case TelephonyManager.CALL_STATE_IDLE: {
                        if(RadioPlayerService.this.pausedForCall){
                            RadioPlayerService.this.pausedForCall = false;
                            RadioPlayerService.this.play();
                        }
                    }
                }
            }
        };
        // Each callback only calls the base implementation, so transport commands arriving through
        // the media session start no player action in this class.
        this.mediaSessionCallback = new MediaSessionCompat.Callback() {
            @Override
            public void onStop() {
                super.onStop();
            }

            public void onPause() {
            super.onPause();
            }

            public void onPlay() {
            super.onPlay();
            }
        };
        // Listens for the app-level "CONNECTIVITY_CHANGE" action and passes the result on as
        // "CONNECTIVITY_LOST" or "CONNECTIVITY_DISPO". For example, a status of 0 followed by 1
        // sends LOST and sets connectionLost, then sends DISPO and calls startStreaming once. A
        // further 1 sends only DISPO.
        this.connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                if (action.equals("CONNECTIVITY_CHANGE")) {
                    // Because the default is 0, an intent without the "connectivity_status" extra
                    // is treated as a lost connection.
                    if (intent.getIntExtra("connectivity_status", 0) == 0) {
                        Intent networkStateIntent = new Intent();
                        networkStateIntent.setAction("CONNECTIVITY_LOST");
                        RadioPlayerService.this.sendBroadcast(networkStateIntent);
                        RadioPlayerService.this.connectionLost = true;
                    } else {
                        Intent networkStateIntent = new Intent();
                        networkStateIntent.setAction("CONNECTIVITY_DISPO");
                        RadioPlayerService.this.sendBroadcast(networkStateIntent);
                        if (RadioPlayerService.this.connectionLost) {
                            RadioPlayerService.this.connectionLost = false;
                            RadioPlayerService.this.startStreaming();
                        }
                    }
                }
            }
        };
        // Lets a broadcast remove the notification without stopping the player.
        this.notificationCancelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                RadioPlayerService.this.cancelNotification();
            }
        };


        this.playReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                RadioPlayerService.this.play();
            }
        };

        this.stopReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                RadioPlayerService.this.stopPlayback();
            }
        };
    }



    /**
     * Returns null until onStartCommand has run on some instance.
     */
    public static RadioPlayerService getInstance() {
        return RadioPlayerService.currentService;
    }

    /**
     * Returns the same field as getCurrentRadio.
     */
    public static Radio getStationRadio() {
        return currentRadio;
    }

    /**
     * Must be called before startStreaming, because StreamTask reads the URL, context and type
     * stored here. The context must be one of the three activities that stopPlayback and
     * onPlayerError cast it to.
     */
    public static void setPlaybackContext(Context context, Radio radio, int type) {
        appContext = context;
        currentRadio = radio;
        sourceType = type;
    }


    /**
     * Each register method binds one receiver to a fixed action string, and onStartCommand calls
     * all five.
     */
    private void registerNotificationCancelReceiver() {
        registerReceiver(this.notificationCancelReceiver, new IntentFilter("com.normerio.radioindonesialengkap.notification.cancel"));
    }

    private void registerConnectivityReceiver() {
        registerReceiver(this.connectivityReceiver, new IntentFilter("CONNECTIVITY_CHANGE"));
    }

    private void registerPlayReceiver() {
        registerReceiver(this.playReceiver, new IntentFilter("com.normerio.radioindonesialengkap.audioplayer.PlayRadio"));
    }

    private void registerStopReceiver() {
        registerReceiver(this.stopReceiver, new IntentFilter("com.normerio.radioindonesialengkap.audioplayer.StopRadio"));
    }

    private void registerBecomingNoisyReceiver() {
        registerReceiver(this.becomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    public static int getSourceType() {
        return sourceType;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Radio getCurrentRadio() {
        return currentRadio;
    }

    /**
     * Tells the current screen first. A context that is neither of the first two activities is
     * cast to MainActivity, so a null or other context throws into the catch, and the player is
     * then not stopped.
     */
    public void stopPlayback() {
        try {
            if (RadioPlayerService.appContext instanceof ActivityCategoryDetails) {
                ((ActivityCategoryDetails) RadioPlayerService.appContext).onRadioStopped();
            } else if (RadioPlayerService.appContext instanceof ActivitySearch) {
                ((ActivitySearch) RadioPlayerService.appContext).onRadioStopped();
            } else {
                ((MainActivity) RadioPlayerService.appContext).onRadioStopped();
            }
            // Only a missing player returns here. A paused player (playWhenReady false) is
            // stopped and released too, and the service leaves the foreground.
            if (RadioPlayerService.player == null) {
                return;
            }
            RadioPlayerService.player.stop();
            RadioPlayerService.player.release();
            // A released player can't prepare again: a new one takes its place for the next play
            // or station.
            RadioPlayerService.player = new SimpleExoPlayer.Builder(getApplicationContext())
                    .setTrackSelector(new DefaultTrackSelector(getApplicationContext(), new AdaptiveTrackSelection.Factory()))
                    .setBandwidthMeter(new DefaultBandwidthMeter.Builder(getApplicationContext()).build()).build();
            if (this.wifiLock != null) {
                this.wifiLock.release();
            }
            // Passing true also removes the foreground notification that was posted with id 1.
            stopForeground(true);
        } catch (Exception exc) {
            exc.printStackTrace();
        }

    }

    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    /**
     * Sets up the media session with a placeholder artist and the app's album and title strings,
     * then builds the shared player.
     */
    public void onCreate() {
        super.onCreate();
        this.albumName = getResources().getString(R.string.app_name);
        this.titleName = getResources().getString(R.string.brodcast_new);
        this.mediaSession = new MediaSessionCompat(this, getClass().getSimpleName());
        this.mediaSession.getController().getTransportControls();
        this.mediaSession.setActive(true);
        // Asks the session to receive media button and transport control events, which are
        // delivered to mediaSessionCallback.
        this.mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "...");
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, this.albumName);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, this.titleName);
        this.mediaSession.setMetadata(metadataBuilder.build());
        this.mediaSession.setCallback(this.mediaSessionCallback);
        // The track selector adapts the stream quality, and the builder gets a bandwidth meter
        // built from the application context.
        RadioPlayerService.player = new SimpleExoPlayer.Builder(getApplicationContext())
                .setTrackSelector(new DefaultTrackSelector(getApplicationContext(), new AdaptiveTrackSelection.Factory()))
                .setBandwidthMeter(new DefaultBandwidthMeter.Builder(getApplicationContext()).build()).build();
        RadioPlayerService.player.addListener(this);
        if (RadioPlayerService.playPending) {
            RadioPlayerService.playPending = false;
            RadioPlayerService.player.setPlayWhenReady(true);
        }
    }

    public void onExperimentalOffloadSchedulingEnabledChanged(boolean offloadSchedulingEnabled) {

    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {

    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onPlaybackStateChanged(int state) {

    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {

    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    public void onDestroy() {
        try {
            if (this.telephonyManager != null) {
                // Unregisters the call listener and the five receivers registered in
                // onStartCommand, then releases the media session, the WiFi lock and the shared
                // player.
                this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
            if (this.notificationManager != null) {
                // Id 1 is the single notification id used by startForeground and by every notify
                // in this class.
                this.notificationManager.cancel(1);
            }
            if (this.playReceiver != null) {
                unregisterReceiver(this.playReceiver);
            }
            if (this.stopReceiver != null) {
                unregisterReceiver(this.stopReceiver);
            }
            if (this.notificationCancelReceiver != null) {
                unregisterReceiver(this.notificationCancelReceiver);
            }
            if (this.connectivityReceiver != null) {
                unregisterReceiver(this.connectivityReceiver);
            }
            if (this.becomingNoisyReceiver != null) {
                unregisterReceiver(this.becomingNoisyReceiver);
            }
            this.mediaSession.release();
            if (this.wifiLock != null && this.wifiLock.isHeld()) {
                this.wifiLock.release();
            }
            // Clears the running flag kept in ServiceState.
            ServiceState.running = false;

            // Releases the shared player but leaves the field set, so the static reference still
            // points to the released instance.
            if (RadioPlayerService.player != null) {
                RadioPlayerService.player.release();
                RadioPlayerService.player.removeListener(this);
            }
        } catch (Exception exc) {
            // An exception from any step skips the steps after it, and the remaining cleanup is
            // lost.
            exc.printStackTrace();
        }
    }

    /**
     * Each call stores this instance in currentService, subscribes to call-state changes if
     * telephony is present, and registers the receivers. START_NOT_STICKY keeps the system from
     * recreating the service by itself after it is killed.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        currentService = this;
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        this.telephonyManager = telephonyManager;
        if (telephonyManager != null) {
            telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        this.registerPlayReceiver();
        this.registerStopReceiver();
        this.registerNotificationCancelReceiver();
        this.registerConnectivityReceiver();
        this.registerBecomingNoisyReceiver();
        return Service.START_NOT_STICKY;
    }

    /**
     * Does nothing before createNotification has set the manager.
     */
    private void cancelNotification() {
        if (this.notificationManager != null) {
            this.notificationManager.cancel(1);
        }
    }

    /**
     * Redraws the notification for one of "Stop", "Pause" or "Playing". It builds the notification
     * first if needed, writes the station name into both layouts, sends the matching broadcast,
     * sets the status text, ongoing flag and button icons and targets, and then posts with id 1.
     */
    private void updateNotification(String state) {
        if (this.notificationManager == null){
            createNotification();
        }
        RemoteViews bigViews = this.bigNotificationViews;
        // The station name is lowercased and "&amp;" is unescaped. For example, "Rock &amp; Pop"
        // becomes "rock & pop".
        bigViews.setTextViewText(R.id.tv_station_name, RadioPlayerService.currentRadio.getRadio_name().toLowerCase().replace("&amp;", "&"));
        RemoteViews smallViews = this.smallNotificationViews;
        smallViews.setTextViewText(R.id.tv_small_notification_station_name, RadioPlayerService.currentRadio.getRadio_name().toLowerCase().replace("&amp;", "&"));
        // Any other state (e.g. "Buffering") leaves the notification unchanged
        int index = -1;
        // The string's hash picks a case, and the equals check inside it confirms the match, so
        // any other string ends with index -1.
        switch (state.hashCode()) {
            case 2587682:
                if (state.equals("Stop")) {
                    index = 0;
                    break;
                }
                break;
            case 76887510:
                if (state.equals("Pause")) {
                    index = 1;
                    break;
                }
                break;
            case 1171089422:
                if (state.equals("Playing")) {
                    index = 2;
                    break;
                }
                break;
        }
        switch (index) {
            case 0:
                // Stop sends "STOPPED_RADIO" and marks the notification as not ongoing and
                // auto-cancelling, so the user can swipe it away.
                Intent broadcast = new Intent();
                broadcast.setAction("STOPPED_RADIO");
                RadioPlayerService.appContext.sendBroadcast(broadcast);
                this.notificationBuilder.setContentText(RadioPlayerService.appContext.getString(R.string.message_stopped));
                this.notificationBuilder.setAutoCancel(true);
                this.notificationBuilder.setOngoing(false);
                RemoteViews bigNotificationViews = this.bigNotificationViews;
                bigNotificationViews.setTextViewText(R.id.tv_station_category, RadioPlayerService.appContext.getString(R.string.message_stopped));
                this.bigNotificationViews.setImageViewResource(R.id.iv_player_station_play_pause, R.drawable.ic_start);
                // After a stop the play button sends "Playing". play() then finds the player idle
                // and streams the station again.
                bigNotificationViews.setOnClickPendingIntent(R.id.iv_player_station_play_pause, this.playPendingIntent);
                bigNotificationViews.setImageViewResource(R.id.iv_player_station_stop, R.drawable.ic_stop);
                bigNotificationViews.setOnClickPendingIntent(R.id.iv_player_station_stop, this.stopPendingIntent);
                RemoteViews smallNotificationViews = this.smallNotificationViews;
                smallNotificationViews.setTextViewText(R.id.tv_small_notification_station_category, RadioPlayerService.appContext.getString(R.string.message_stopped));
                smallNotificationViews.setImageViewResource(R.id.iv_small_notification_player_station_play_pause, R.drawable.ic_start);
                smallNotificationViews.setOnClickPendingIntent(R.id.iv_small_notification_player_station_play_pause, this.playPendingIntent);
                smallNotificationViews.setImageViewResource(R.id.iv_small_notification_player_station_stop, R.drawable.ic_stop);
                smallNotificationViews.setOnClickPendingIntent(R.id.iv_small_notification_player_station_stop, this.stopPendingIntent);
                break;
            case 1:
                // Pause sends "PAUSED_RADIO" and keeps the notification ongoing, with the play
                // button pointing at playPendingIntent.
                Intent pause = new Intent();
                pause.setAction("PAUSED_RADIO");
                RadioPlayerService.appContext.sendBroadcast(pause);
                this.notificationBuilder.setContentText(RadioPlayerService.appContext.getString(R.string.message_paused));
                this.notificationBuilder.setAutoCancel(false);
                this.notificationBuilder.setOngoing(true);
                RemoteViews pausedBigViews = this.bigNotificationViews;
                pausedBigViews.setTextViewText(R.id.tv_station_category, RadioPlayerService.appContext.getString(R.string.message_paused));
                this.bigNotificationViews.setImageViewResource(R.id.iv_player_station_play_pause, R.drawable.ic_start);
                pausedBigViews.setOnClickPendingIntent(R.id.iv_player_station_play_pause, this.playPendingIntent);
                RemoteViews pausedSmallViews = this.smallNotificationViews;
                pausedSmallViews.setTextViewText(R.id.tv_small_notification_station_category, RadioPlayerService.appContext.getString(R.string.message_paused));
                this.smallNotificationViews.setImageViewResource(R.id.iv_small_notification_player_station_play_pause, R.drawable.ic_start);
                pausedSmallViews.setOnClickPendingIntent(R.id.iv_small_notification_player_station_play_pause, this.playPendingIntent);
                this.bigNotificationViews.setImageViewResource(R.id.iv_player_station_stop, R.drawable.ic_stop);
                pausedBigViews.setOnClickPendingIntent(R.id.iv_player_station_stop, this.stopPendingIntent);
                this.smallNotificationViews.setImageViewResource(R.id.iv_small_notification_player_station_stop, R.drawable.ic_stop);
                pausedSmallViews.setOnClickPendingIntent(R.id.iv_small_notification_player_station_stop, this.stopPendingIntent);
                break;
            case 2:
                // Playing sends "PLAYING_RADIO", turns the play button into a pause button bound
                // to pausePendingIntent, and loads the station image.
                Intent play = new Intent();
                play.setAction("PLAYING_RADIO");
                RadioPlayerService.appContext.sendBroadcast(play);
                this.notificationBuilder.setContentText(RadioPlayerService.appContext.getString(R.string.message_playing));
                this.notificationBuilder.setAutoCancel(false);
                this.notificationBuilder.setOngoing(true);
                RemoteViews playingBigViews = this.bigNotificationViews;
                playingBigViews.setTextViewText(R.id.tv_station_category, RadioPlayerService.appContext.getString(R.string.message_playing));
                this.bigNotificationViews.setImageViewResource(R.id.iv_player_station_play_pause, R.drawable.ic_pause);
                playingBigViews.setOnClickPendingIntent(R.id.iv_player_station_play_pause, this.pausePendingIntent);
                this.bigNotificationViews.setImageViewResource(R.id.iv_player_station_stop, R.drawable.ic_stop);
                playingBigViews.setOnClickPendingIntent(R.id.iv_player_station_stop, this.stopPendingIntent);
                RemoteViews playingSmallViews = this.smallNotificationViews;
                playingSmallViews.setTextViewText(R.id.tv_small_notification_station_category, RadioPlayerService.appContext.getString(R.string.message_playing));
                this.smallNotificationViews.setImageViewResource(R.id.iv_small_notification_player_station_play_pause, R.drawable.ic_pause);
                playingSmallViews.setOnClickPendingIntent(R.id.iv_small_notification_player_station_play_pause, this.pausePendingIntent);
                this.smallNotificationViews.setImageViewResource(R.id.iv_small_notification_player_station_stop, R.drawable.ic_stop);
                playingSmallViews.setOnClickPendingIntent(R.id.iv_small_notification_player_station_stop, this.stopPendingIntent);
                // Both callbacks post id 1 again with the updated views: the loaded bitmap on
                // success, or the launcher icon on failure.
                Target target = new Target() {
                    public void onPrepareLoad(Drawable drawable) {
                    }

                    public void onBitmapFailed(Exception exc, Drawable drawable) {
                        RadioPlayerService.this.bigNotificationViews.setImageViewResource(R.id.iv_notification_station_image, R.mipmap.ic_launcher);
                        RadioPlayerService.this.smallNotificationViews.setImageViewResource(R.id.iv_small_notification_station_image, R.mipmap.ic_launcher);
                        RadioPlayerService.this.notificationManager.notify(1, RadioPlayerService.this.notificationBuilder.build());
                    }

                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                        RadioPlayerService.this.bigNotificationViews.setImageViewBitmap(R.id.iv_notification_station_image, bitmap);
                        RadioPlayerService.this.smallNotificationViews.setImageViewBitmap(R.id.iv_small_notification_station_image, bitmap);
                        RadioPlayerService.this.notificationManager.notify(1, RadioPlayerService.this.notificationBuilder.build());
                    }
                };
                // Picasso holds the target only weakly; the field keeps it until the image comes.
                this.imageTarget = target;
                // Picasso may call the target before notify below runs, for example on a
                // memory-cache hit. A bitmap or fallback that arrives later posts the notification
                // again, so it shows at once.
                Picasso.get().load(RadioPlayerService.currentRadio.getRadio_image()).into(target);
                break;
            // An unknown state returns here, so the broadcast and the notify below are both
            // skipped.
            default:
                return;
        }
        // Building again picks up the RemoteViews changed above, because the builder holds those
        // same view objects.
        this.notificationManager.notify(1, this.notificationBuilder.build());
    }

    /**
     * ExoPlayer's Util builds this string from the class's simple name, and StreamTask's data
     * source factory sends it as the HTTP user agent.
     */
    private String getUserAgent() {
        return Util.getUserAgent(this, getClass().getSimpleName());
    }

    /**
     * Builds the notification once: a tap opens MainActivity, the buttons broadcast to
     * NotificationRadioReceiver, and the result is posted with startForeground under id 1.
     */
    private void createNotification() {
        try {
            PendingIntent activity = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            this.bigNotificationViews = new RemoteViews(getPackageName(), R.layout.layout_custom_big_notification);
            this.smallNotificationViews = new RemoteViews(getPackageName(), R.layout.layout_custom_notification);
            Intent intent = new Intent(this, NotificationRadioReceiver.class);
            // The Intent is changed again after each getBroadcast call. Each PendingIntent gets a
            // copy, so it keeps the action that was set when it was created even where the host
            // keeps the Intent it is given, and the order set, create, set, create matters.
            intent.setAction("Playing");
            // All three use request code 12345 and the same receiver class. PendingIntent matching
            // compares actions, so the different actions still give three distinct PendingIntents,
            // and FLAG_UPDATE_CURRENT does not merge them.
            this.playPendingIntent = PendingIntent.getBroadcast(this, 12345, new Intent(intent), PendingIntent.FLAG_UPDATE_CURRENT);
            intent.setAction("Pause");
            this.pausePendingIntent = PendingIntent.getBroadcast(this, 12345, new Intent(intent), PendingIntent.FLAG_UPDATE_CURRENT);
            intent.setAction("Stop");
            this.stopPendingIntent = PendingIntent.getBroadcast(this, 12345, new Intent(intent), PendingIntent.FLAG_UPDATE_CURRENT);
            this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Notification channels exist only from API 26. Low importance keeps the channel
            // silent, and vibration is switched off as well.
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel notificationChannel = new NotificationChannel("radio_channel", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                notificationChannel.enableVibration(false);
                this.notificationManager.createNotificationChannel(notificationChannel);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "radio_channel");
            // The title uses the raw name with only "&amp;" unescaped, unlike the lowercased name
            // in the custom views. For example, "Rock &amp; Pop" becomes "Rock & Pop".
            builder.setContentTitle(RadioPlayerService.currentRadio.radio_name.replace("&amp;", "&"));
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setCustomContentView(this.smallNotificationViews);
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setCustomBigContentView(this.bigNotificationViews);
            builder.setContentIntent(activity);
            this.notificationBuilder = builder;
            startForeground(1, builder.build());
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Reports the intent to play rather than audible output, so it is true while the stream is
     * still buffering and false with no player.
     */
    public boolean isPlaying() {
        return RadioPlayerService.player != null && RadioPlayerService.player.getPlayWhenReady();
    }

    /**
     * Requires the player built in onCreate. The notification is updated even before the stream is
     * ready. A player with no stream, such as after a stop, streams the station again.
     */
    public void play() {
        if (RadioPlayerService.player.getPlaybackState() == Player.STATE_IDLE) {
            startStreaming();
        }
        RadioPlayerService.player.setPlayWhenReady(true);
        updateNotification("Playing");
    }

    /**
     * Requires a player. Clearing playWhenReady keeps the prepared stream, so a later play()
     * resumes it without streaming again.
     */
    public void pause() {
        RadioPlayerService.player.setPlayWhenReady(false);
        updateNotification("Pause");
    }

    /**
     * Static, so it can be created without a service instance. It reaches the service through
     * currentService, and a null there throws into the catch below, so the button does nothing.
     */
    public static class NotificationRadioReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                int index = -1;
                try {
                    int hashCode = action.hashCode();
                    // The indexes used here are local to this method and differ from those in
                    // updateNotification: "Playing" is 0, "Stop" is 1 and "Pause" is 2.
                    if (hashCode != 2587682) {
                        if (hashCode != 76887510) {
                            if (hashCode == 1171089422 && action.equals("Playing")) {
                                index = 0;
                            }
                        } else if (action.equals("Pause")) {
                            index = 2;
                        }
                    } else if (action.equals("Stop")) {
                        index = 1;
                    }
                    switch (index) {
                        case 0:
                            RadioPlayerService.currentService.play();
                            return;
                        case 1:
                            RadioPlayerService.currentService.stopPlayback();
                            return;
                        case 2:
                            RadioPlayerService.currentService.pause();
                            return;
                        default:
                            return;
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        }
    }

    /**
     * Must follow setPlaybackContext. The order is: build the notification if missing, cancel the
     * previous task, replace the player listener, then run a new StreamTask.
     */
    public void startStreaming() {
        if (this.notificationManager == null){
            createNotification();
        }
        if (RadioPlayerService.streamTask != null) {
            // Cancelling interrupts the old task, but a prepare that task has already posted to
            // the player thread may still run.
            RadioPlayerService.streamTask.cancel(true);
        }
        // This listener reports player states to the notification and errors to the active screen.
        // The service's own listener methods do nothing. The previous station's listener is removed
        // first, so each event is reported once.
        if (this.playerListener != null) {
            RadioPlayerService.player.removeListener(this.playerListener);
        }
        this.playerListener = new Player.EventListener() {
            public void onExperimentalOffloadSchedulingEnabledChanged(boolean offloadSchedulingEnabled) {

            }

            @Override
            public void onIsLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int reason) {

            }

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onPlaybackStateChanged(int state) {

            }

            @Override
            public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {

            }

            // Pauses if playback was requested, then reports the error to the screen chosen by
            // sourceType. For example, type 3 needs the stored context to be an ActivitySearch, or
            // the cast throws.
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                if (RadioPlayerService.getSourceType() == 2) {
                    if (RadioPlayerService.this.isPlaying()) {
                        RadioPlayerService.this.pause();
                    }
                    ((ActivityCategoryDetails) RadioPlayerService.getAppContext()).onRadioError();

                } else if (RadioPlayerService.getSourceType() == 3) {
                    if (RadioPlayerService.this.isPlaying()) {
                        RadioPlayerService.this.pause();
                    }
                    ((ActivitySearch) RadioPlayerService.getAppContext()).onRadioError();

                } else {
                    if (RadioPlayerService.this.isPlaying()) {
                        RadioPlayerService.this.pause();
                    }
                    ((MainActivity) RadioPlayerService.getAppContext()).onRadioError();

                }
            }



            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                String str;
                // Maps player states onto the words updateNotification understands. "Buffering" is
                // not one of them, so buffering leaves the notification as it was. Ready shows the
                // playing layout, or the paused one while paused. Ended shows the paused layout,
                // and idle posts nothing.
                switch (playbackState) {
                    case Player.STATE_IDLE:
                        return;
                    case Player.STATE_BUFFERING:
                        str = "Buffering";
                        break;
                    case Player.STATE_READY:
                        str = playWhenReady ? "Playing" : "Pause";
                        break;
                    case Player.STATE_ENDED:
                        str = "Pause";
                        break;
                    default:
                        return;
                }
                RadioPlayerService.this.updateNotification(str);
            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onSeekProcessed() {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {

            }

            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }
        };
        // Attached before the task runs, so the buffering and ready states of the new prepare
        // reach the notification.
        RadioPlayerService.player.addListener(this.playerListener);
        StreamTask streamTask = new StreamTask();
        RadioPlayerService.streamTask = streamTask;
        // The task takes no arguments and reads the station from the static fields instead.
        streamTask.execute(new String[0]);
    }

    /**
     * Builds the current station's stream off the main thread, then prepares it and starts playback
     * on the main thread.
     */
    public class StreamTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Runs on the thread that creates the task, replacing the static dialog that this task's
         * onPostExecute dismisses.
         */
        public StreamTask() {
            RadioPlayerService.progressDialog = new ProgressDialog(RadioPlayerService.getAppContext());
        }

        public Boolean doInBackground(String... params) {
            try {
                // Reads the shared station in the background, so a setPlaybackContext call made
                // meanwhile changes which URL is used.
                String radio_url = RadioPlayerService.getCurrentRadio().radio_url;
                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(RadioPlayerService.getAppContext(), RadioPlayerService.this.getUserAgent(), RadioPlayerService.this.bandwidthMeter);
                // Both sources are built from the same URL and factory, and the check below picks
                // one. For example, a path like live/index.m3u8 goes to HLS, and stream.mp3 goes
                // to the progressive source.
                ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(radio_url));
                HlsMediaSource hlsMediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(radio_url));
                // The player is reached only on its own thread: prepare runs there, before
                // onPostExecute.
                Handler playerThread = new Handler(RadioPlayerService.player.getApplicationLooper());
                // HLS playlists need the HLS source, everything else goes through the progressive source
                if (radio_url.contains(".m3u8")) {
                    playerThread.post(() -> RadioPlayerService.player.prepare(hlsMediaSource));
                } else {
                    playerThread.post(() -> RadioPlayerService.player.prepare(mediaSource));
                }
                // TRUE means the prepare was posted, not that the stream loaded. Network and
                // format failures arrive later through onPlayerError.
                return Boolean.TRUE;
            } catch (IllegalArgumentException | SecurityException | IllegalStateException ignored) {

            } catch (Exception exc) {
                exc.printStackTrace();
            }
            return Boolean.FALSE;
        }

        /**
         * Runs on the main thread after doInBackground, and dismisses the dialog whatever the
         * result.
         */
        public void onPostExecute(Boolean success) {
            RadioPlayerService.progressDialog.dismiss();
            if (success) {
                // The WiFi lock is taken only after a successful prepare, so the radio stays awake
                // while streaming with the screen off. stopPlayback and onDestroy release it, and so
                // does the next station before it takes its own.
                if (RadioPlayerService.this.wifiLock != null && RadioPlayerService.this.wifiLock.isHeld()) {
                    RadioPlayerService.this.wifiLock.release();
                }
                // A full-mode lock keeps the WiFi radio active. It is taken from the application
                // context so it does not depend on the activity.
                RadioPlayerService.this.wifiLock = ((WifiManager) RadioPlayerService.getAppContext().getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "RadiophonyLock");
                RadioPlayerService.this.wifiLock.acquire();
                // Playback starts only after the prepare that doInBackground posted has run.
                RadioPlayerService.player.setPlayWhenReady(true);
                return;
            }
            // Shows the internet_disabled message, and the player is left prepared but not
            // playing.
            Toast.makeText(RadioPlayerService.getAppContext().getApplicationContext(), RadioPlayerService.getAppContext().getString(R.string.internet_disabled), Toast.LENGTH_SHORT).show();
        }
    }

   /**
    * Gives clients bound through onBind direct access to this service instance.
    */
   public class LocalBinder extends Binder {
       public RadioPlayerService getService() {
           return RadioPlayerService.this;
       }
   }
}
