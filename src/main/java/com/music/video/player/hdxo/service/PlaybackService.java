/*
 * Plays the song list kept in the shared static PlayerState through one MediaPlayer, running as a
 * started, bindable Android service. Requests arrive as intents through onStartCommand, as
 * MediaSession transport callbacks and headset-hook presses, and as numbered messages on the
 * static messageHandler. All of them lead to play, pause, stop, playNext, playPrevious or
 * playShuffled. Results go back out as messages on MainActivity.mainHandler, widget refreshes, the
 * foreground notification and SharedPreferences writes for history, queue position, repeat and
 * shuffle flags, and timer state. While a track plays, a self-reposting runnable reports position
 * and duration every 300 ms.
 */
package com.music.video.player.hdxo.service;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.music.video.player.hdxo.R;
import com.music.video.player.hdxo.activity.MainActivity;
import com.music.video.player.hdxo.media.AppLog;
import com.music.video.player.hdxo.media.AppUtils;
import com.music.video.player.hdxo.media.MediaQueries;
import com.music.video.player.hdxo.media.NotificationHelper;
import com.music.video.player.hdxo.media.PlayerState;
import com.music.video.player.hdxo.media.ToastUtil;
import com.music.video.player.hdxo.model.SongItem;
import com.music.video.player.hdxo.receiver.MediaButtonIntentReceiver;
import com.music.video.player.hdxo.receiver.MusicWidgetProvider;
import com.music.video.player.hdxo.receiver.NoisyAudioStreamReceiver;
import com.music.video.player.hdxo.visualizer.VisualizerManager;

import java.util.Collections;

/**
 * Music playback service handling all media operations and system integration.
 *
 * <p>This service runs in the foreground while playing and manages the MediaPlayer,
 * notifications, MediaSession callbacks, and communication with the UI layer via
 * Handlers. It provides play/pause, skip, shuffle, repeat, and visualizer functionality.</p>
 *
 * <p>Key responsibilities:</p>
 * <ul>
 *   <li>MediaPlayer lifecycle management</li>
 *   <li>Notification management with MediaSession integration</li>
 *   <li>Widget updates</li>
 *   <li>Play history recording</li>
 *   <li>Sleep timer functionality</li>
 * </ul>
 *
 * @see MainActivity
 * @see NotificationHelper
 */
public class PlaybackService extends Service implements AudioManager.OnAudioFocusChangeListener {

    /** Message type: Playback started */
    public static final int MSG_PLAY_STARTED = 11;

    /** Message type: Playback paused */
    public static final int MSG_PAUSED = 12;

    /** Message type: Playback state updated */
    public static final int MSG_PLAY_UPDATED = 13;

    /** Message type: Playback progress update */
    public static final int MSG_PROGRESS = 14;

    /** Message type: History list updated */
    public static final int MSG_HISTORY_UPDATED = 15;

    /**
     * Id of the low-importance channel that createNotificationChannel registers on API 26 and
     * later.
     */
    public static final String CHANNEL_ID = "music_channel";

    /** Handler receiving control messages for the player */
    public static Handler messageHandler;

    /** Flag indicating service running state */
    public static boolean isServiceRunning;

    /** Flag indicating playback error occurred */
    public static boolean playbackError;

    /**
     * Every startForeground call passes this one id, so each call replaces the single playback
     * notification instead of adding another one.
     */
    private static final int NOTIFICATION_ID = 111;

    /** Registered media button receiver for pre-Lollipop devices */
    private MediaButtonIntentReceiver mediaButtonReceiver;

    /**
     * Created in onCreate by initMediaSession and passed to every notification build. It is
     * released in onDestroy.
     */
    private MediaSessionCompat mediaSession;
    /**
     * Counts headset-hook presses inside one 500 ms window. When this count is 1, the press is the
     * first one and schedules handling. keyPressTotal decides which action runs.
     * handleHeadsetClicks sets both back to zero.
     */
    private static int pendingKeyPresses;
    private static int keyPressTotal;

    /** Current sleep timer countdown */
    private CountDownTimer sleepTimer;

    /** Receiver for audio noise (headphone unplug) events */
    private NoisyAudioStreamReceiver noisyReceiver;

    /**
     * Read once in onCreate, after the timer keys are cleared. It holds the shuffle, repeat and
     * history settings used below.
     */
    private SharedPreferences preferences;
    /**
     * Created in onCreate, then released and set to null in onDestroy. action_init_player creates
     * a new one if it is null.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Used in onCreate to register the media button component on devices older than Lollipop.
     */
    public AudioManager audioManager;

    /**
     * Returned by onBind, so a bound client can call getService and reach this instance directly.
     */
    private IBinder binder = new PlaybackBinder();

    /**
     * Created with the thread that builds the service, so progressRunnable and its reposts run on
     * that thread.
     */
    private Handler progressHandler = new Handler();
    /**
     * On each run while the player is playing, sends a two-element array {position ms, duration
     * ms} as MSG_PROGRESS and posts itself again after 300 ms. Once the player is no longer
     * playing, it stops reposting, so the loop ends by itself after a pause, a stop or a
     * completion. For example, 3 seconds of playback gives about 10 updates.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer.isPlaying()) {
                long[] progress = new long[2];
                progress[0] = mediaPlayer.getCurrentPosition();
                progress[1] = mediaPlayer.getDuration();

                if (MainActivity.mainHandler != null) {
                    MainActivity.mainHandler.sendMessage(
                            MainActivity.mainHandler.obtainMessage(MSG_PROGRESS, progress));
                }

                // Reposting depends on the isPlaying check above. A run that finds the player idle
                // schedules nothing further.
                progressHandler.postDelayed(this, 300);
            }
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Clients bound by this path reach the service through PlaybackBinder.
        return binder;
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // On devices older than Lollipop, media buttons are routed through AudioManager. Later
        // versions depend on the MediaSession flags set in initMediaSession.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            audioManager.registerMediaButtonEventReceiver(
                    new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName()));
        }
        // With completed true, the first play() takes the load-from-path branch instead of trying
        // to resume a player that has no data source.
        PlayerState.completed = true;
        // The sleep timer lives only in memory, so its stored state is cleared each time the
        // service is created. The settings can then never describe a timer that is no longer
        // running.
        SharedPreferences.Editor prefsEditor = AppUtils.getPreferences(PlaybackService.this).edit();
        prefsEditor.putBoolean("pref_enable_timer", false);
        prefsEditor.putLong("pref_start_time", 0);
        prefsEditor.putInt("pref_time_countdown", 0);
        prefsEditor.apply();
        preferences = AppUtils.getPreferences(PlaybackService.this);
        initMediaSession();
        initMediaPlayer();

        // Control codes: 7 seeks to the position derived from arg1, 8 stops the progress loop, 9
        // reports the current progress once, and 10 sets looping from a Boolean in obj.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 7: {
                        // The duration is passed along, so AppUtils.getTimeFromProgress can turn
                        // arg1 into a position for seekTo.
                        int seekPos = AppUtils.getTimeFromProgress(msg.arg1, mediaPlayer.getDuration());
                        mediaPlayer.seekTo(seekPos);
                        // Clearing completed means a later play() resumes from the new position
                        // instead of reloading the track from the start.
                        PlayerState.completed = false;

                        // The loop is restarted only during playback. A seek while paused relies
                        // on the single report sent just below.
                        if (!PlayerState.isPaused)
                            postProgressUpdates();

                        // Sent right away, so the UI shows the new position even when the player
                        // is paused and no loop is running.
                        long[] progress = new long[2];
                        progress[0] = mediaPlayer.getCurrentPosition();
                        progress[1] = mediaPlayer.getDuration();

                        if (MainActivity.mainHandler != null) {
                            MainActivity.mainHandler.sendMessage(
                                    MainActivity.mainHandler.obtainMessage(MSG_PROGRESS, progress));
                        }
                        break;
                    }
                    case 8:
                        progressHandler.removeCallbacks(progressRunnable);
                        break;
                    case 9:
                        if (mediaPlayer != null) {
                            long[] progress = new long[2];

                            // After a failed load the array stays {0, 0}, so the UI receives zero
                            // progress without reading from a player that never prepared.
                            if (!playbackError) {
                                progress[0] = mediaPlayer.getCurrentPosition();
                                progress[1] = mediaPlayer.getDuration();
                            }

                            if (MainActivity.mainHandler != null) {
                                MainActivity.mainHandler.sendMessage(
                                        MainActivity.mainHandler.obtainMessage(MSG_PROGRESS, progress));
                            }
                        }
                        break;
                    case 10:
                        // obj must be a Boolean. Any other type fails the cast, and null fails
                        // when it is unboxed.
                        mediaPlayer.setLooping((Boolean) msg.obj);
                        break;
                    default:
                        break;
                }
            }
        };

        isServiceRunning = true;

        // The same receiver also listens for the app's own ACTION_STOP_PLAY broadcast.
        noisyReceiver = new NoisyAudioStreamReceiver();
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        filter.addAction(NoisyAudioStreamReceiver.ACTION_STOP_PLAY);
        registerReceiver(noisyReceiver, filter);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (mediaButtonReceiver == null) {
                IntentFilter mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
                mediaButtonReceiver = new MediaButtonIntentReceiver();
                // High priority lets this receiver get ACTION_MEDIA_BUTTON before receivers with
                // lower priority.
                mediaFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
                registerReceiver(mediaButtonReceiver, mediaFilter);
            }
        }

        // On API 26 and later, the channel must exist before the first startForeground call can
        // post its notification.
        createNotificationChannel();
    }

    private void createNotificationChannel() {

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            // Low importance posts the notification without a sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.enableVibration(false);
            // Register the channel with the system; you can't change the importance or other notification behaviors after this
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        if (noisyReceiver != null)
            unregisterReceiver(noisyReceiver);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && mediaButtonReceiver != null)
            unregisterReceiver(mediaButtonReceiver);

        if (mediaPlayer != null) {
            // This must happen before release and before the field is set to null. After that,
            // getAudioSessionId would return 0, and the broadcast would not name the session that
            // is closing.
            Intent audioEffectsIntent = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
            audioEffectsIntent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, getAudioSessionId());
            audioEffectsIntent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
            sendBroadcast(audioEffectsIntent);

            mediaPlayer.release();
            mediaPlayer = null;
        }

        // progressRunnable reads mediaPlayer directly, so a pending run after the field is set to
        // null would throw. That is why its callbacks are removed here.
        progressHandler.removeCallbacks(progressRunnable);
        if (sleepTimer != null)
            sleepTimer.cancel();
        VisualizerManager.getInstance().release();
        // Callers of the static handler see null after destruction and must check for it before
        // sending.
        messageHandler = null;
        isServiceRunning = false;

        AppLog.errorLog("service onDestroy");
        updateWidget();

        if (mediaSession != null)
            mediaSession.release();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.errorLog("service onStartCommand");

        handleIntent(intent);

        // The service is not restarted after being killed. handleIntent still guards against a
        // null intent.
        return START_NOT_STICKY;
    }

    /**
     * Handles incoming intents to control playback.
     * Processes various actions like play, pause, next, previous, stop, etc.
     *
     * @param intent The intent containing the action to perform
     */
    private void handleIntent(Intent intent) {
        // Intents that have no action are ignored.
        if (intent == null || intent.getAction() == null)
            return;

        String action = intent.getAction();
        switch (action) {
            case "action_play":
                PlayerState.reset();
                play();
                break;
            case "action_pause":
                pause();
                break;
            case "action_previous":
                playPrevious();
                break;
            case "action_next":
                playNext();
                break;
            case "action_stop":
                stop();
                break;
            case "action_play_shuffle":
                // If the extras are absent, the list id defaults to 0 and the folder path is null.
                PlayerState.songListId = intent.getLongExtra("song_list_id", 0L);
                PlayerState.folderPath = intent.getStringExtra("path_folder");

                playShuffled();
                break;

            case "action_play_shuffle_widget":
                // Flips the stored value, not the in-memory one. The new value is then written
                // back and copied into PlayerState.
                PlayerState.shuffleEnabled = !preferences.getBoolean("pref_shuffle", false);
                preferences.edit().putBoolean("pref_shuffle", PlayerState.shuffleEnabled).apply();

                PlayerState.reset();
                updateWidget();
                break;

            // As (repeatAll, repeatOne) pairs, the cycle is (false,false) to (true,false) to
            // (true,true) to (false,false). A start state of (false,true) goes to (true,true).
            case "action_play_repeat_widget":
                // Cycle through repeat modes: none -> all -> one -> none
                if (PlayerState.repeatAll) {
                    if (PlayerState.repeatOne) {
                        PlayerState.repeatAll = false;
                        PlayerState.repeatOne = false;
                    } else {
                        PlayerState.repeatOne = true;
                    }
                } else {
                    PlayerState.repeatAll = true;
                }

                SharedPreferences.Editor prefsEditor = preferences.edit();
                prefsEditor.putBoolean("pref_repeat_one", PlayerState.repeatOne);
                prefsEditor.putBoolean("pref_repeat_all", PlayerState.repeatAll);
                prefsEditor.apply();
                updateWidget();
                break;

            case "action_time_countdown":
                // The stored value is in minutes and is changed to seconds here. For example, 15
                // gives 900 seconds, and 0 cancels the timer.
                int timeCountdown = AppUtils.getPreferences(PlaybackService.this).getInt("pref_time_countdown", 0) * 60;
                startSleepTimer(timeCountdown);
                break;

            case "action_init_player":
                // If the player was released or never created, a new one is created here before it
                // is prepared.
                if (mediaPlayer == null)
                    mediaPlayer = new MediaPlayer();

                // The index is checked against the list. A failure to load is only printed, which
                // leaves the player in whatever state setDataSource or prepare left it.
                if (!PlayerState.songs.isEmpty() && PlayerState.currentIndex >= 0 && PlayerState.currentIndex < PlayerState.songs.size()) {
                    try {
                        mediaPlayer.setDataSource(PlayerState.songs.get(PlayerState.currentIndex).getPath());
                        mediaPlayer.prepare();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

            case "action_enable_visualizer":
                attachVisualizer();
                break;
            default:
                break;
        }
    }

    /**
     * Creates the MediaSession and routes its transport controls and media buttons to the player.
     */
    private void initMediaSession() {
        // Transport callbacks go to the same methods that intents use, so the notification, lock
        // screen and intents behave the same way.
        mediaSession = new MediaSessionCompat(this, "MediaNotification");
        mediaSession.setActive(true);
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                PlaybackService.this.play();
            }

            @Override
            public void onPause() {
                PlaybackService.this.pause();
            }

            @Override
            public void onSkipToNext() {
                PlaybackService.this.playNext();
            }

            @Override
            public void onSkipToPrevious() {
                PlaybackService.this.playPrevious();
            }

            @Override
            public void onStop() {
                PlaybackService.this.stop();
            }

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                final KeyEvent event = (KeyEvent) mediaButtonEvent.getExtras().get(Intent.EXTRA_KEY_EVENT);

                if (event == null)
                    return false;

                final int action = event.getAction();

                // A new Handler on the calling thread holds the delayed click handling for this
                // window.
                Handler handler = new Handler();
                // Only ACTION_DOWN of the headset hook is counted, so one physical press counts
                // once, and a counted press returns true so that the default session handling does
                // not act on it too. Other keys fall through and return false, which leaves them to
                // the default session handling.
                if (event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK && action == KeyEvent.ACTION_DOWN) {
                    pendingKeyPresses++;
                    keyPressTotal++;

                    // the first press schedules handling of all presses counted until the delay ends
                    Runnable r = () -> handleHeadsetClicks();

                    // Only the first press in a window schedules handling. Later presses within
                    // the 500 ms only raise the counts.
                    if (pendingKeyPresses == 1) {
                        AppLog.debugLogTagged("MediaSessionCompat", "getKeyCode: " + event.getKeyCode());
                        handler.postDelayed(r, 500L);
                    }
                    return true;
                }

                return false;
            }

            // Reads the count after the window ends. One press toggles play or pause based on
            // PlayerState.isPaused, and two or more presses skip to the next song once. For
            // example, three quick presses give keyPressTotal 3, so playNext runs once.
            private void handleHeadsetClicks() {
                if (keyPressTotal == 1) {
                    if (PlayerState.isPaused)
                        PlaybackService.this.play();
                    else PlaybackService.this.pause();
                }

                if (keyPressTotal >= 2)
                    PlaybackService.this.playNext();

                pendingKeyPresses = 0;
                keyPressTotal = 0;
            }
        });
        // These flags let the session receive media buttons and transport controls, which its
        // callback then handles.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
    }

    /**
     * Initializes the MediaPlayer and sets up its listeners.
     */
    private void initMediaPlayer() {
        // The completion listener is the only path that moves playback on when a track ends
        // without a user action.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this::onTrackCompleted);
    }

    /**
     * Called when track playback completes.
     * Triggers automatic playback of next track based on playback mode settings.
     */
    private void onTrackCompleted(MediaPlayer mediaPlayer) {
        // Runs on each natural end of a track. It does not run while setLooping(true) keeps the
        // track repeating.
        handleCompletion();
    }

    /**
     * Handles completion of track playback.
     * Determines whether to play next track based on repeat/shuffle settings.
     */
    private void handleCompletion() {
        // The checks run in order: a load error, then the last song with no repeat or shuffle,
        // then a paused state, then repeat-one, then shuffle, then plain next. For example, with 5
        // songs, index 4, repeatAll off and shuffle off, playback stops.
        AppLog.errorLog("playCompletedSong");
        PlayerState.completed = true;

        // After a failed load, completion does not move to another song.
        if (playbackError)
            return;

        if (!PlayerState.repeatAll && !PlayerState.shuffleEnabled && PlayerState.currentIndex == (PlayerState.songs.size() - 1)) {
            stop();
            return;
        }

        if (PlayerState.isPaused)
            return;

        // completed was set to true above, so play() takes the load branch and restarts the same
        // index.
        if (PlayerState.repeatOne)
            play();
        else if (PlayerState.shuffleEnabled) {
            // Without repeatAll, shuffle uses up the remaining order and stops when it is empty.
            // With repeatAll, playShuffled refills the order.
            if (!PlayerState.repeatAll) {
                if (PlayerState.shuffleOrder.isEmpty())
                    stop();
                else {
                    PlayerState.currentIndex = PlayerState.shuffleOrder.remove(0);
                    play();
                }
            } else playShuffled();
        } else playNext();
    }

    /**
     * Notifies the UI that the current song has changed.
     * Sends message to the main activity and updates the widget.
     */
    private void notifySongChanged() {
        // MSG_PLAY_STARTED tells the UI that a different track is now loaded.
        if (MainActivity.mainHandler != null)
            MainActivity.mainHandler.sendEmptyMessage(MSG_PLAY_STARTED);

        updateWidget();
    }

    /**
     * Updates home screen widgets with current playback info.
     */
    private void updateWidget() {
        // Builds RemoteViews once and applies them to every widget instance of
        // MusicWidgetProvider.
        ComponentName componentName = new ComponentName(this, MusicWidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);

        Intent updateIntent = new Intent(this, MusicWidgetProvider.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        appWidgetManager.updateAppWidget(componentName, MusicWidgetProvider.buildRemoteViews(this));
    }

    /**
     * Plays the next song in shuffled order.
     * Refills and reshuffles the order when it is empty.
     */
    private void playShuffled() {
        // A list of one song always plays index 0 without touching shuffleOrder. An empty order is
        // refilled and shuffled. For example, with 3 songs the order [0,1,2] might become [2,0,1].
        // Index 2 is taken and [0,1] is left for the next calls. An empty list plays nothing.
        int count = PlayerState.songs.size();

        if (count > 0) {
            if (count > 1) {
                if (PlayerState.shuffleOrder.isEmpty()) {
                    for (int i = 0; i < count; i++) {
                        PlayerState.shuffleOrder.add(i);
                    }

                    Collections.shuffle(PlayerState.shuffleOrder);
                }

                PlayerState.currentIndex = PlayerState.shuffleOrder.remove(0);
            } else PlayerState.currentIndex = 0;

            // Clearing isPaused forces play() into the load branch, so the chosen index is loaded
            // instead of the old track resuming.
            PlayerState.isPaused = false;

            play();
        }
    }

    /**
     * Plays the next song in the queue based on playback mode.
     */
    private void playNext() {
        // Set before anything else, so the play() below loads the new index instead of resuming
        // the old track.
        PlayerState.isPaused = false;
        int count = PlayerState.songs.size();
        if (count > 0) {
            if (PlayerState.shuffleEnabled) {
                playShuffled();
            } else {
                // At the last index, the queue wraps to 0 only with repeatAll. Otherwise the
                // method returns and nothing new plays.
                if (PlayerState.currentIndex < (count - 1))
                    PlayerState.currentIndex++;
                else {
                    if (PlayerState.repeatAll) {
                        PlayerState.currentIndex = 0;
                    } else return;
                }

                play();
            }
        } else {
            // check last played song
            if (MediaQueries.restorePlaybackState(PlaybackService.this))
                playNext();
            else {
                // There was nothing to restore, so only the widget is refreshed to show that
                // nothing is playing.
                updateWidget();
            }
        }
    }

    /**
     * Plays the previous song in the queue based on playback mode.
     */
    private void playPrevious() {
        PlayerState.isPaused = false;
        int count = PlayerState.songs.size();
        if (count > 0) {
            if (PlayerState.shuffleEnabled) {
                playShuffled();
            } else {
                // At index 0, the queue wraps to the last song only with repeatAll. Otherwise it
                // stays where it is.
                if (PlayerState.currentIndex > 0)
                    PlayerState.currentIndex--;
                else {
                    if (PlayerState.repeatAll) {
                        PlayerState.currentIndex = count - 1;
                    } else return;
                }

                play();
            }
        } else {
            // If restoring fills the list, the call is repeated so that the step runs on the
            // restored queue.
            if (MediaQueries.restorePlaybackState(PlaybackService.this)) {
                playPrevious();
            } else updateWidget();
        }
    }

    /**
     * Starts or resumes playback of the current song.
     * Handles MediaPlayer initialization and error handling.
     */
    public void play() {
        // There are two branches. A paused, unfinished track resumes from its current position. In
        // every other case, the song at currentIndex is loaded from its path and started from the
        // beginning.
        if (PlayerState.songs.isEmpty()) {
            if (MediaQueries.restorePlaybackState(PlaybackService.this))
                play();
            else updateWidget();
        } else {
            // Resuming needs both flags. A finished track, or a forced isPaused false, goes to the
            // load branch.
            if (PlayerState.isPaused && !PlayerState.completed) {
                // A player that failed to prepare cannot resume, so the user is told and nothing
                // starts.
                if (playbackError) {
                    ToastUtil.showToast(this, R.string.cannot_play_song, Toast.LENGTH_LONG);
                    return;
                }

                mediaPlayer.start();
                PlayerState.isPaused = false;
                notifyPlaying();
                postProgressUpdates();
            } else {
                // The load branch assumes currentIndex lies inside songs.
                SongItem song = PlayerState.songs.get(PlayerState.currentIndex);

                try {
                    String songPath = song.getPath();

                    // Stops and ends the progress loop for the outgoing track before the player is
                    // reset for the new one.
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                        PlayerState.isPaused = true;
                        progressHandler.removeCallbacks(progressRunnable);
                    }

                    // Reset returns the player to its idle state. setDataSource is only allowed in
                    // that state, and it throws on a player that is already initialized.
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(songPath);
                    // prepare is synchronous and blocks the calling thread until the file is
                    // ready.
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    playbackError = false;

                    // A new track can come with a new audio session id, so the visualizer is
                    // attached again each time a track loads.
                    attachVisualizer();

                    // set repeat one song only
                    if (PlayerState.repeatOne)
                        mediaPlayer.setLooping(true);

                    // Clearing both flags makes a later play() after a pause take the resume
                    // branch.
                    PlayerState.isPaused = false;
                    PlayerState.completed = false;
                    PlayerState.lastSongId = song.getId();
                    // saveHistory reads currentIndex, so it must run after the index for this
                    // track is final.
                    saveHistory();
                    notifySongChanged();
                    postProgressUpdates();
                } catch (Exception e) {
                    // On any load or start failure, the service shows a toast, stops the progress
                    // loop, marks the player paused, keeps a notification, and sends zero
                    // progress. It also sets playbackError, which blocks the resume branch and
                    // message 9 reads until a load succeeds.
                    if (mediaPlayer.isPlaying())
                        notifySongChanged();

                    ToastUtil.showToast(this, R.string.cannot_play_song, Toast.LENGTH_SHORT);

                    progressHandler.removeCallbacks(progressRunnable);
                    PlayerState.isPaused = true;

                    notifySongChanged();

                    // Foreground is still entered here, so the notification stays visible for the
                    // failed track.
                    startForeground(NOTIFICATION_ID, NotificationHelper.buildNotification(PlaybackService.this, mediaSession));
                    long[] progress = new long[2];
                    if (MainActivity.mainHandler != null) {
                        MainActivity.mainHandler.sendMessage(
                                MainActivity.mainHandler.obtainMessage(MSG_PROGRESS, progress));
                    }
                    playbackError = true;
                    return;
                }
            }

            // Reached only after a successful resume or load.
            startForeground(NOTIFICATION_ID, NotificationHelper.buildNotification(PlaybackService.this, mediaSession));
        }

        // save playback type
        SharedPreferences preferences = AppUtils.getPreferences(PlaybackService.this);
        // Written after a successful start and after an empty list that could not be restored. It
        // is skipped by the two early returns on error.
        SharedPreferences.Editor prefsEditor = preferences.edit();
        prefsEditor.putInt("pref_playing_type", 1);
        prefsEditor.apply();
    }

    /**
     * Attaches the visualizer to the current audio session.
     */
    private void attachVisualizer() {
        // Both calls use the current player's session id, so the visualizer follows the track that
        // was just loaded.
        VisualizerManager.getInstance().init((AudioManager) getSystemService(AUDIO_SERVICE), mediaPlayer.getAudioSessionId());
        VisualizerManager.getInstance().setAudioSessionId(mediaPlayer.getAudioSessionId());
    }

    /**
     * Notifies the UI that playback has started.
     */
    private void notifyPlaying() {
        // MSG_PLAY_UPDATED signals a resume, which is different from MSG_PLAY_STARTED for a new
        // track.
        if (MainActivity.mainHandler != null)
            MainActivity.mainHandler.sendEmptyMessage(MSG_PLAY_UPDATED);

        updateWidget();
    }

    /**
     * Saves the current song to play history.
     */
    private void saveHistory() {
        // History is a string of song ids, newest first, each followed by a comma. An id already
        // in it moves to the front. For example, "7,5,15," with id 5 becomes ",7,15," after the
        // replace, then "7,15,", and finally "5,7,15,".
        String newHistory = PlayerState.songs.get(PlayerState.currentIndex).getId() + ",";
        String songHistory = preferences.getString("pref_list_history", "");

        if (!"".equals(songHistory)) {
            // The match is on ",id," so that an id such as "5," does not match inside "15,", whose
            // removal would leave a wrong id ("1") behind.
            if (("," + songHistory).contains("," + newHistory)) {
                newHistory += ("," + songHistory).replace("," + newHistory, ",").substring(1);
            } else {
                newHistory += songHistory;
            }
        }

        // split drops the empty entry after the last comma, so "5,7,15," gives 3 ids.
        String[] historyIds = newHistory.split(",");
        int historyLimit = preferences.getInt("pref_num_of_song_history", 50);
        String trimmedHistory = "";

        // With the default limit of 50, a 51st id is dropped. For example, a limit of 2 turns
        // "5,7,15," into "5,7,".
        if (historyIds.length > historyLimit) {
            for (int i = 0; i < historyLimit; i++) {
                trimmedHistory += historyIds[i] + ",";
            }
        } else trimmedHistory = newHistory;

        SharedPreferences.Editor prefsEditor = preferences.edit();
        prefsEditor.putString("pref_list_history", trimmedHistory);
        // The current list, folder, song id, index and type are saved alongside the history, so
        // the queue position can be read back later.
        prefsEditor.putLong("song_list_id", PlayerState.songListId);
        prefsEditor.putString("path_folder", PlayerState.folderPath);
        prefsEditor.putLong("song_id", PlayerState.lastSongId);
        prefsEditor.putInt("song_pos", PlayerState.currentIndex);
        prefsEditor.putInt("song_type", PlayerState.songType);
        prefsEditor.apply();

        if (MainActivity.mainHandler != null)
            MainActivity.mainHandler.sendEmptyMessage(MSG_HISTORY_UPDATED);
    }

    /**
     * Pauses playback and updates notification.
     */
    public void pause() {
        // With no songs, only the widget is refreshed.
        if (PlayerState.songs.isEmpty())
            updateWidget();
        else {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                PlayerState.isPaused = true;
                progressHandler.removeCallbacks(progressRunnable);
            }

            // Set even when nothing was playing, so the next play() takes the resume branch unless
            // the track has completed.
            PlayerState.isPaused = true;
            notifyPaused();
            // The notification is posted and then taken out of foreground while keeping it
            // visible. On Lollipop and later, the notification stays while the service is no
            // longer foreground.
            startForeground(NOTIFICATION_ID, NotificationHelper.buildNotification(PlaybackService.this, mediaSession));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                stopForeground(false);
        }
    }

    /**
     * Notifies the UI that playback has paused.
     */
    private void notifyPaused() {
        if (MainActivity.mainHandler != null)
            MainActivity.mainHandler.sendEmptyMessage(MSG_PAUSED);

        updateWidget();
    }

    /**
     * Stops playback and removes the foreground notification.
     */
    public void stop() {
        // Pauses instead of resetting, so the position is kept. stopForeground(true) then removes
        // the notification. With an empty list, the call does nothing.
        if (!PlayerState.songs.isEmpty()) {
            if (mediaPlayer != null && mediaPlayer.isPlaying())
                mediaPlayer.pause();

            VisualizerManager.getInstance().disable();

            PlayerState.isPaused = true;
            progressHandler.removeCallbacks(progressRunnable);

            notifyPaused();
            stopForeground(true);
        }
    }

    /**
     * Starts or cancels the sleep timer.
     *
     * @param seconds Duration in seconds, 0 to cancel timer
     */
    private void startSleepTimer(int seconds) {
        // Cancel timer if time is 0; with no timer running there is nothing to cancel
        if (seconds == 0) {
            if (sleepTimer != null)
                sleepTimer.cancel();
            sleepTimer = null;
            return;
        }

        // Starting a new timer replaces any timer already running.
        if (sleepTimer != null)
            sleepTimer.cancel();

        // Create new timer
        sleepTimer = new CountDownTimer(seconds * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            // Clears the same timer keys that onCreate clears, then stops playback as an explicit
            // stop would.
            public void onFinish() {
                // Stop playback and reset timer state
                SharedPreferences.Editor prefsEditor = AppUtils.getPreferences(getApplicationContext()).edit();
                prefsEditor.putInt("pref_time_countdown", 0);
                prefsEditor.putLong("pref_start_time", 0);
                prefsEditor.putBoolean("pref_enable_timer", false);
                prefsEditor.apply();

                stop();
            }
        }.start();
    }

    /**
     * Starts posting playback progress updates at regular intervals.
     */
    private void postProgressUpdates() {
        // Posts the first run right away. The runnable keeps itself going while the player is
        // playing.
        progressHandler.post(progressRunnable);
    }

    /**
     * Gets the current audio session ID.
     *
     * @return The audio session ID, or 0 if no MediaPlayer exists
     */
    public int getAudioSessionId() {
        // Returns 0 once onDestroy has released the player and set it to null.
        return mediaPlayer != null ? mediaPlayer.getAudioSessionId() : 0;
    }

    /**
     * Gives a bound client direct access to this service instance.
     */
    public class PlaybackBinder extends Binder {
        public PlaybackService getService() {
            return PlaybackService.this;
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
    }

    /**
     * Shows the foreground notification for current playback.
     */
    public void showNotification() {
        // Rebuilds the notification from the current session and puts the service in the
        // foreground with it.
        startForeground(NOTIFICATION_ID, NotificationHelper.buildNotification(PlaybackService.this, mediaSession));
    }
}
