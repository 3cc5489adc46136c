/*
 * Abstract base activity that stacks a full-screen ExoPlayer view over a WebView. It plays an
 * optional splash clip, then an ad followed by a video, and routes remote-control keys either to
 * the player or to the page's JavaScript. A subclass calls initActivity after onCreate, which
 * inflates the layout, binds the views, creates the logger, registers a connectivity receiver and,
 * for the video splash type, starts the splash. The page starts playback through showAds and
 * showVideo, and each of them discards the current player and builds a new one. Player listeners
 * then set currently_playing, which dispatchKeyEvent, onKeyDown and onKeyUp read to choose how
 * each key is handled. Five Handler and Runnable pairs poll the player for the ad countdown, the
 * seek bar, the controller's auto-hide, the buffering spinner and held-key seeking, and
 * removeHandlers cancels all of them.
 */
package com.evvitia.telepace.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.JsonObject;
import com.evvitia.telepace.App;
import com.evvitia.telepace.R;

import java.util.concurrent.TimeUnit;

/**
 * Activity base con player video e webview
 */
public abstract class AppVideoActivity extends AppCompatActivity {

    /**
     * When true, onKeyUp's non-video branch handles back during a live stream on its own: it
     * notifies the page before tearing playback down. soloDiretta sets it.
     */
    private boolean solo_diretta = true;
    /**
     * Holds one of the SPLASH values. initActivity reads it, so setSplashType must be called
     * before initActivity for the splash choice to take effect.
     */
    private int splash_type = 0;
    /**
     * Only stored and returned through the accessors below; no code in this class reads it.
     */
    private boolean splash_shown = false;
    /**
     * Created and registered in initActivity and unregistered in onDestroy. It is set to null
     * there so the null check guards a later pass.
     */
    private NetworkReceiver networkReceiver = null;
    private Uri uri;

    // Player
    SimpleExoPlayer player = null;
    /**
     * Shows whichever player is current. showVideoSplash, showAds and showVideo each rebind it to
     * a freshly built player.
     */
    public PlayerView videoView;
    public WebView webView;
    public RelativeLayout rel_video;
    /**
     * Ad countdown label. It is visible only while runnable_ads_time finds time left in an ad.
     */
    private TextView txt_ads;
    /**
     * Overlay holding the seek bar and time labels. showMediaController shows it, and the
     * auto-hide poll hides it once key activity stops.
     */
    private LinearLayout media_controller;
    /**
     * Works in whole seconds: the maximum is duration/1000, the progress is position/1000 and the
     * secondary progress is buffered position/1000.
     */
    private SeekBar seek_bar;
    private TextView txt_current_time;
    private TextView txt_remaining_time;
    private ImageView img_logo;
    /**
     * Buffering spinner. It appears only if the player is still buffering 1500 ms after entering
     * that state.
     */
    private RelativeLayout rel_loading;

    // Handlers
    Handler handler_ads_time = new Handler();
    Handler handler_video_time = new Handler();
    Handler handler_media_controller = new Handler();
    Handler handler_show_video_loading = new Handler();
    private Handler handler_long_key_pressed = new Handler();

    // Valori delay
    long last_dpad_click = 0;
    /**
     * last_dpad_click is stamped by onKeyUp in video mode, and the auto-hide poll measures idle
     * time from it. The two delays are the polling periods, in milliseconds, of the ad countdown
     * and the seek-bar refresh.
     */
    int delay_ads_time = 1000;
    int delay_video_time = 1000;

    // Tiempo a ripetere il long press
    private int key_code_long_press = 0;
    /**
     * Counts runs of the held-key loop. It is reset to 0 on each initial key down and whenever a
     * run sees the key released, and its value picks the seek step.
     */
    private int n_times_runnable_long_key_press_executed = 0;

    // Da non toccare
    private int currently_playing = PLAYING.NONE;
    /**
     * key_up_done is cleared on every key down and set on every key up, so the held-key loop can
     * tell whether the key is still held. currently_playing holds a PLAYING value and is the mode
     * switch for all key handling.
     */
    boolean key_up_done = false;
    /**
     * showAds and showVideo set this when they build a player, so their READY handlers run the
     * one-time setup. setupPlayer's listener clears it after the first READY, so a READY that
     * follows rebuffering skips the setup.
     */
    private boolean first_time_ready = false;
    /**
     * While true, onKeyUp ignores key ups and returns false. Both playback listeners reset it to
     * false on the READY that runs their setup.
     */
    public boolean is_loading_shown = false;
    public DisplayMetrics metrics;
    /**
     * String key/value store kept in a Gson object. It is created in onCreate, so setGlobal and
     * getGlobal need onCreate to have run.
     */
    public JsonObject globals;

    // Ads bar
    private Runnable runnable_ads_time = new Runnable() {
        @Override
        public void run() {
            // The repost happens only inside the try, so any exception here, for example from a
            // null player, ends the countdown without rescheduling it.
            try {
                int remaining_time = (int) (player.getDuration() - player.getCurrentPosition());

                log.i("handler pubblicita " + remaining_time);

                // The countdown continues only while the ad has time left and the mode is still
                // ADS. Otherwise it hides the label and stops.
                if (remaining_time > 0 && currently_playing == PLAYING.ADS) {
                    txt_ads.setVisibility(View.VISIBLE);
                    // Example: a duration of 30000 ms and a position of 12400 ms leave 17600 ms,
                    // which integer division shows as 17".
                    txt_ads.setText(getString(R.string.advertisement, remaining_time / 1000 + "\""));
                    handler_ads_time.postDelayed(runnable_ads_time, delay_ads_time);
                } else {
                    txt_ads.setVisibility(View.GONE);
                    handler_ads_time.removeCallbacks(runnable_ads_time);
                }
            } catch (Exception ignored) {
            }
        }
    };

    // Long press runnable
    private Runnable runnable_long_key_press = new Runnable() {
        @Override
        public void run() {
            // Incremented before anything else, so the first run counts as 1.
            n_times_runnable_long_key_press_executed += 1;

            // The key was released after this run was scheduled, so the loop stops and the counter
            // is reset for the next hold.
            if (key_up_done) {
                handler_long_key_pressed.removeCallbacks(runnable_long_key_press);
                n_times_runnable_long_key_press_executed = 0;
            } else {
                // Runs 1 to 18 seek by 10000 ms, and every run from 19 on seeks by 30000 ms. The
                // first run comes 1200 ms after the press and then one every 300 ms, so run 19
                // falls about 6600 ms into the hold.
                int time_to_add = 10000;

                if (n_times_runnable_long_key_press_executed > 18) {
                    time_to_add = 30000;
                }

                if (n_times_runnable_long_key_press_executed > 40) {
                    time_to_add = 30000;
                }

                // Forward moves only when the whole step fits before the end. Example: at 95000 ms
                // of a 100000 ms video a 10000 ms step does not fit, so the loop ends without
                // seeking.
                if (key_code_long_press == KeyEvent.KEYCODE_DPAD_RIGHT || key_code_long_press == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                    // Forward
                    if (player.getCurrentPosition() + time_to_add <= player.getDuration()) {
                        player.seekTo(player.getCurrentPosition() + time_to_add);
                        updateSeekBar();
                    } else {
                        handler_long_key_pressed.removeCallbacks(runnable_long_key_press);
                        return;
                    }
                }

                if (key_code_long_press == KeyEvent.KEYCODE_DPAD_LEFT || key_code_long_press == KeyEvent.KEYCODE_MEDIA_REWIND) {
                    // Backward
                    long time = player.getCurrentPosition() - time_to_add;

                    // Rewind clamps to the start. Example: at 4000 ms with a 10000 ms step, time
                    // becomes -6000 and then 0; the player seeks to the start and the loop ends.
                    if (time < 0) {
                        time = 0;
                    }

                    player.seekTo(time);
                    updateSeekBar();

                    if (time <= 0) {
                        handler_long_key_pressed.removeCallbacks(runnable_long_key_press);
                        return;
                    }
                }

                log.i("long key runnable");

                // Reposts itself every 300 ms until a run sees key_up_done, a forward step no longer
                // fits or a rewind reaches 0; removeHandlers also cancels it.
                handler_long_key_pressed.postDelayed(runnable_long_key_press, 300);
            }
        }
    };

    // Video time
    private Runnable runnable_video_time = new Runnable() {
        @Override
        public void run() {
            log.i("runnable_video_time");

            // Refreshes the seek bar every delay_video_time ms until the callback is removed. If
            // updateSeekBar throws, the exception is printed and the loop is not reposted.
            try {
                updateSeekBar();
                handler_video_time.postDelayed(this, delay_video_time);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // Media controller
    private Runnable runnable_media_controller = new Runnable() {
        @Override
        public void run() {
            log.i("runnable_media_controller");

            // Time since the last key up in video mode. The first check runs 1000 ms after
            // showMediaController and then every 1000 ms, so the bar hides between 4 and 5 seconds
            // after the last click.
            long millis = System.currentTimeMillis() - last_dpad_click;

            if (millis >= 4000) {
                hideMediaController(true);
                handler_media_controller.removeCallbacks(runnable_media_controller);
            } else {
                handler_media_controller.postDelayed(runnable_media_controller, 1000);
            }
        }
    };

    private Runnable runnable_show_video_loading = new Runnable() {
        @Override
        public void run() {
            log.i("runnable_show_video_loading");

            // Posted 1500 ms after BUFFERING is reported, so a stall that ends sooner never shows
            // the spinner. It also hides the spinner if the state has moved on.
            if (player.getPlaybackState() == Player.STATE_BUFFERING) {
                rel_loading.setVisibility(View.VISIBLE);
            } else {
                rel_loading.setVisibility(View.GONE);
            }

            // The listener can post this several times during repeated buffering. Removing here
            // drops any copies still pending.
            handler_show_video_loading.removeCallbacks(runnable_show_video_loading);
        }
    };

    /**
     * Created in initActivity. Lifecycle and key methods log through it, so initActivity must run
     * before them.
     */
    protected Logger log;

    /**
     * On create
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Inizializzo variabili
        metrics = this.getResources().getDisplayMetrics();
        // Created here rather than in initActivity, so globals can be used as soon as onCreate
        // returns.
        globals = new JsonObject();
    }

    /**
     * Affects only the next initActivity call; calling it later changes nothing on screen.
     */
    public void setSplashType(int splash) {
        splash_type = splash;
    }

    public int getSplashType() {
        return splash_type;
    }

    public boolean isSplashShown() {
        return splash_shown;
    }

    public void setSplashShown(boolean shown) {
        splash_shown = shown;
    }

    /**
     * Lets a subclass choose whether back during a live stream also notifies the page.
     */
    protected void soloDiretta(boolean solo_diretta) {
        this.solo_diretta = solo_diretta;
    }

    /**
     * Called by a subclass to inflate the layout, bind the views and create the logger. Every
     * other method here depends on the fields set up in this method.
     */
    protected void initActivity(int type) {
        // Imposto il layout
        setContentView(R.layout.activity_main);

        // Instanzio la classe logger
        log = new Logger(this);

        // Player
        player = null;
        currently_playing = PLAYING.NONE;
        networkReceiver = new NetworkReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered against the activity; onDestroy unregisters the same instance.
        this.registerReceiver(networkReceiver, filter);
        videoView = findViewById(R.id.videoView);
        webView = findViewById(R.id.webview);
        rel_video = findViewById(R.id.rel_video);
        txt_ads = findViewById(R.id.txt_ads);
        media_controller = findViewById(R.id.media_controller);
        seek_bar = findViewById(R.id.progress);
        txt_current_time = findViewById(R.id.txt_current_time);
        txt_remaining_time = findViewById(R.id.txt_remaining_time);
        img_logo = findViewById(R.id.img_logo);
        rel_loading = findViewById(R.id.rel_loading);

        // Only VIDEO starts a splash here. SIMPLE and any other value show nothing.
        switch (splash_type) {
            case SPLASH.VIDEO:
                showVideoSplash();
                break;
        }
    }

    /**
     * addProperty replaces any value already stored under the same key.
     */
    public void setGlobal(String key, String value) {
        globals.addProperty(key, value);
    }

    /**
     * An absent key yields an empty string instead of null, so callers cannot tell an absent key
     * from one stored with an empty value.
     */
    public String getGlobal(String key) {
        if (globals.has(key)) {
            return globals.get(key).getAsString();
        }

        return "";
    }

    /**
     * Mostra il video di splash e al termine riporta in primo piano il webView
     */
    private void showVideoSplash() {
        // Controllo se ho un player già instanziato e faccio lo stop, in caso lo distruggo
        if (player != null) {
            // The old player is stopped and released before a new one is built, so only one player
            // holds decoder resources at a time.
            player.stop();
            player.release();
            player = null;
        }

        // Inizializzo il player
        player = new SimpleExoPlayer.Builder(this).build();
        videoView.setPlayer(player);

        // Avvio splash video
        rel_video.setVisibility(View.VISIBLE);
        rel_video.bringToFront();

        // Video
        MediaItem mediaItem = MediaItem.fromUri("android.resource://" + getPackageName() + "/raw/splash_video");

        // The clip is read from the app's raw resource named splash_video through an
        // android.resource URI.
        player.setMediaItem(mediaItem);
        player.prepare();
        player.play();

        // currently_playing stays NONE during the splash, so keys keep going to the page. When the
        // clip ends, the WebView is raised over the video and given focus.
        Player.EventListener playerListener = new Player.EventListener() {
            @Override
            public void onPlaybackStateChanged(@Player.State int state) {
                // Player states
                // Player.STATE_BUFFERING -> 2
                // Player.STATE_ENDED -> 4
                // Player.STATE_IDLE -> 1
                // Player.STATE_READY -> 3

                switch (state) {
                    case Player.STATE_ENDED:
                        // Porto in primo piano il webView e lo metto a fuoco
                        webView.bringToFront();
                        webView.requestFocus();
                }
            }
        };

        player.addListener(playerListener);
    }

    @Override
    protected void onPause() {
        // Pauses through playWhenReady and cancels every poll. onResume resumes playback and
        // restarts one poll.
        super.onPause();

        if (player != null) {
            player.setPlayWhenReady(false);
        }

        log.i("onPause");
        removeHandlers();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (player != null) {
            player.setPlayWhenReady(false);
        }

        removeHandlers();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only one poll restarts, chosen by mode: the ad countdown while an ad plays, the seek-bar
        // refresh otherwise. Nothing restarts unless the player is READY.
        if (player != null) {
            player.setPlayWhenReady(true);

            if (player.getPlaybackState() == Player.STATE_READY) {
                if (currently_playing == PLAYING.ADS) {
                    handler_ads_time.postDelayed(runnable_ads_time, delay_ads_time);
                } else {
                    handler_video_time.postDelayed(runnable_video_time, delay_video_time);
                }
            }
        }
    }

    /**
     * On destroy
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Se il player è stato avviato lo rilascio
        if (player != null) {
            // Releasing frees the player's codecs and surfaces; the field is not set to null
            // afterwards.
            player.release();
        }

        // Rimuovo handlers
        removeHandlers();

        // Disregistero il broadcast receiver
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    /**
     * Remove handlers
     */
    private void removeHandlers() {
        // Each runnable reposts itself only from inside run, so cancelling the pending posts ends
        // every loop.
        handler_ads_time.removeCallbacks(runnable_ads_time);
        handler_video_time.removeCallbacks(runnable_video_time);
        handler_media_controller.removeCallbacks(runnable_media_controller);
        handler_show_video_loading.removeCallbacks(runnable_show_video_loading);
        handler_long_key_pressed.removeCallbacks(runnable_long_key_press);
    }

    /**
     * Always returns true, claiming the key down.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        log.i("onKeyDown " + keyCode + " 4");

        // Disabilito il key up
        key_up_done = false;

        // Only VIDEO mode starts seeking on a held arrow; in DIRETTA and ADS, key downs do nothing
        // here.
        if (currently_playing == PLAYING.VIDEO) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    key_code_long_press = keyCode;
                    showMediaController();
                    // If the key is released within 1200 ms, the first run finds key_up_done set
                    // and stops, so a short press is handled by onKeyUp alone. Only the first
                    // key down of a hold starts a loop; its repeats do not.
                    if (event.getRepeatCount() == 0) {
                        n_times_runnable_long_key_press_executed = 0;
                        handler_long_key_pressed.removeCallbacks(runnable_long_key_press);
                        handler_long_key_pressed.postDelayed(runnable_long_key_press, 1200);
                    }
                    break;
                // Same start-up rule as rewind, for fast-forward and the right arrow.
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    key_code_long_press = keyCode;
                    showMediaController();
                    if (event.getRepeatCount() == 0) {
                        n_times_runnable_long_key_press_executed = 0;
                        handler_long_key_pressed.removeCallbacks(runnable_long_key_press);
                        handler_long_key_pressed.postDelayed(runnable_long_key_press, 1200);
                    }
                    break;
            }
        }

        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        log.i("onKeyUp " + keyCode + " 4 type vudei;" + currently_playing);

        // Key up eseguito
        key_up_done = true;

        // key_up_done is set before this check, so a held-key loop still stops while the loading
        // screen blocks key ups.
        if (is_loading_shown) {
            return false;
        }

        // Stamping last_dpad_click restarts the controller's idle countdown on every key up in
        // video mode.
        if (currently_playing == PLAYING.VIDEO) {
            // Siamo nel player video
            last_dpad_click = System.currentTimeMillis();

            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    // Mostro il media controller
                    if (player.isPlaying()) {
                        player.pause();
                    } else {
                        player.play();
                    }

                    showMediaController();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    // Mostro il media controller
                    if (!player.isPlaying()) {
                        player.play();
                    }

                    showMediaController();

                    return true;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    // Mostro il media controller
                    if (player.isPlaying()) {
                        player.pause();
                    }

                    showMediaController();

                    return true;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Vado indietro di 10 secondi alla pressione della freccia direzionale sinistra
                    long time = player.getCurrentPosition() - 10000;

                    // Example: at 7000 ms, time becomes -3000 and is clamped to 0. Playback also
                    // resumes if it was paused.
                    if (time < 0) {
                        time = 0;
                    }

                    player.seekTo(time);
                    player.play();

                    updateSeekBar();
                    showMediaController();
                    break;
                // A single 10 s step, applied only if it fits before the end. A key up after a
                // hold also applies this step on top of the loop's seeks.
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Vado avanti di 10 secondi alla pressione della freccia direzionale destra
                    if (player.getCurrentPosition() + 10000 <= player.getDuration()) {
                        player.seekTo(player.getCurrentPosition() + 10000);
                        updateSeekBar();

                        log.i("here");
                    }

                    log.i("here 2");
                    showMediaController();
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    // Mostro il media controller
                    log.i("KEYCODE_DPAD_UP");
                    showMediaController();
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // Nascondo il media controller
                    hideMediaController(true);
                    break;
                // The player is stopped but not released; the next showAds, showVideo or onDestroy
                // releases it. Focus, layering and overlays return to the page state.
                case KeyEvent.KEYCODE_BACK:
                    player.stop();
                    currently_playing = PLAYING.NONE;
                    removeHandlers();
                    webView.setFocusable(true);
                    webView.bringToFront();
                    webView.requestFocus();
                    hideMediaController(false);
                    rel_loading.setVisibility(View.GONE);
                    txt_ads.setVisibility(View.GONE);
                    break;
            }
        } else {
            // During a live stream with solo_diretta set, back first calls the page's
            // manageKeyEvent with 999999999 and then runs the same teardown as back in video mode.
            if (solo_diretta) {
                // Check if back button pressed

                if (currently_playing == PLAYING.DIRETTA && keyCode == KeyEvent.KEYCODE_BACK) {
                    webView.loadUrl("javascript: manageKeyEvent(999999999);");

                    player.stop();
                    currently_playing = PLAYING.NONE;

                    removeHandlers();

                    webView.setFocusable(true);
                    webView.bringToFront();
                    webView.requestFocus();

                    hideMediaController(false);
                    rel_loading.setVisibility(View.GONE);
                    txt_ads.setVisibility(View.GONE);

                    return true;
                }
            }

            // With nothing playing, back and center are forwarded to the page's JavaScript; other
            // keys do nothing here.
            if (currently_playing == PLAYING.NONE) {
                // Tutti gli altri casi passo la chimata del javascript
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        // Back button
                        webView.loadUrl("javascript: manageKeyEvent(999999999);");
                        break;
                }

                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    webView.loadUrl("javascript: manageAndroidEnterKey();");
                }
            } else if (currently_playing == PLAYING.ADS || currently_playing == PLAYING.DIRETTA) {
                // Reached for ads, and for live streams only when solo_diretta is false. Back
                // stops playback without notifying the page.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        player.stop();
                        currently_playing = PLAYING.NONE;
                        removeHandlers();
                        webView.setFocusable(true);
                        webView.bringToFront();
                        webView.requestFocus();
                        hideMediaController(false);
                        rel_loading.setVisibility(View.GONE);
                        txt_ads.setVisibility(View.GONE);
                        break;
                }
            }
        }

        // Every path that reaches here reports the key up as handled.
        return true;
    }

    /**
     * Nasconde il media controller
     */
    private void hideMediaController(boolean animate) {
        // Hiding also cancels the auto-hide poll, so the poll never runs against a hidden bar.
        log.i("media controller hideMediaController");

        media_controller.setVisibility(View.GONE);
        handler_media_controller.removeCallbacks(runnable_media_controller);
    }

    /**
     * Mostra il media controller
     */
    private void showMediaController() {
        // Each call pushes the first idle check 1000 ms into the future.
        log.i("media controller showMediaController");

        // Rendo visibile il media controller se è nascosto
        media_controller.setVisibility(View.VISIBLE);

        //Resetto l'handler e lo faccio ripartire dopo 1 secondo
        handler_media_controller.removeCallbacks(runnable_media_controller);
        handler_media_controller.postDelayed(runnable_media_controller, 1000);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keycode = event.getKeyCode();

        // Any action other than ACTION_DOWN, such as ACTION_MULTIPLE, is treated as a key up.
        boolean key_down = event.getAction() == KeyEvent.ACTION_DOWN;

        log.i(currently_playing + " == 2");

        // Durante il video tutti i tasti vanno ai gestori del player
        if (currently_playing == PLAYING.VIDEO) {
            // In VIDEO mode keys skip view dispatch entirely, so the WebView never sees them.
            return key_down ? onKeyDown(keycode, event) : onKeyUp(keycode, event);
        } else {
            log.i("dispatchKeyEvent " + keycode + " 66");

            // Forward center key
            if (keycode == KeyEvent.KEYCODE_DPAD_CENTER) {
                // Center goes straight to the handlers in every mode; with nothing playing, its
                // key up calls the page's manageAndroidEnterKey.
                return key_down ? onKeyDown(keycode, event) : onKeyUp(keycode, event);
            }

            // Focus is moved to the WebView before default dispatch, so the page receives the
            // remaining keys.
            webView.requestFocus();

            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Plays the ad at url first. url_video and next_video_id are held by the listener and passed
     * to showVideo when the ad ends.
     */
    public void showAds(String url, final String url_video, final int next_video_id) {
        // Controllo se ho un player già instanziato e faccio lo stop, in caso lo distruggo
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }

        // Inizializzo il player
        player = new SimpleExoPlayer.Builder(this).build();
        videoView.setPlayer(player);
        first_time_ready = true;
        // Made non-focusable while video is up. Back or the end of the video makes it focusable
        // again.
        webView.setFocusable(false);
        txt_ads.setVisibility(View.GONE);

        // Video
        MediaItem mediaItem = MediaItem.fromUri(url);

        player.setMediaItem(mediaItem);
        player.prepare();
        player.play();

        Player.EventListener playerListener = new Player.EventListener() {
            @Override
            public void onPlaybackStateChanged(@Player.State int state) {
                // Player states
                // Player.STATE_BUFFERING -> 2
                // Player.STATE_ENDED -> 4
                // Player.STATE_IDLE -> 1
                // Player.STATE_READY -> 3

                switch (state) {
                    case Player.STATE_BUFFERING:
                        log.i("buffering");
                        // Schedules the delayed spinner check.
                        handler_show_video_loading.postDelayed(runnable_show_video_loading, 1500);
                        break;
                    case Player.STATE_READY:
                        log.i("state: " + player.getPlaybackState());

                        rel_loading.setVisibility(View.GONE);

                        if (first_time_ready) {
                            currently_playing = PLAYING.ADS;

                            hideMediaController(false);

                            // Porto in primo piano il videoview
                            rel_video.bringToFront();

                            webView.loadUrl("javascript: hideLoading();");
                            is_loading_shown = false;

                            // The countdown starts immediately and then repeats every
                            // delay_ads_time ms.
                            handler_ads_time.postDelayed(runnable_ads_time, 0);
                        }
                        break;
                    case Player.STATE_ENDED:
                        log.i("pubblicita ended");
                        txt_ads.setVisibility(View.GONE);
                        // showVideo releases the ad player and builds a new one for the main
                        // video.
                        showVideo(url_video, next_video_id);
                        break;
                }
            }
        };

        player.addListener(playerListener);
    }

    /**
     * Show video
     *
     * @param url
     * @param next_video_id
     */
    public void showVideo(final String url, final int next_video_id) {
        // Controllo se ho un player già instanziato e faccio lo stop, in caso lo distruggo
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }

        // Inizializzo il player
        player = new SimpleExoPlayer.Builder(this).build();
        videoView.setPlayer(player);
        // Set before setupPlayer calls prepare, so the first READY from the new player runs the
        // setup.
        first_time_ready = true;
        webView.setFocusable(false);

        setupPlayer(url, next_video_id);
    }

    /**
     * Setup player
     *
     * @param url
     * @param next_video_id
     */
    private void setupPlayer(String url, final int next_video_id) {
        // Expects showVideo to have just built the player; it attaches the media and a listener to
        // it.
        MediaItem mediaItem = MediaItem.fromUri(url);

        player.setMediaItem(mediaItem);
        player.prepare();
        player.play();

        Player.EventListener playerListener = new Player.EventListener() {
            @Override
            public void onPlaybackStateChanged(@Player.State int state) {
                // Player states
                // Player.STATE_BUFFERING -> 2
                // Player.STATE_ENDED -> 4
                // Player.STATE_IDLE -> 1
                // Player.STATE_READY -> 3

                switch (state) {
                    case Player.STATE_BUFFERING:
                        log.i("buffering");
                        handler_show_video_loading.postDelayed(runnable_show_video_loading, 1500);
                        break;
                    case Player.STATE_READY:
                        log.i("state: " + player.getPlaybackState());

                        rel_loading.setVisibility(View.GONE);

                        if (first_time_ready) {
                            // URLs containing ".m3u8" (HLS playlists) are treated as live, where
                            // the arrows do not seek. Any other URL is treated as seekable video.
                            if (url.contains(".m3u8")) {
                                currently_playing = PLAYING.DIRETTA;
                            } else {
                                currently_playing = PLAYING.VIDEO;
                            }

                            log.i("test " + first_time_ready);
                            first_time_ready = false;

                            // The duration is cast to int and then divided to seconds. Example:
                            // 5400000 ms gives a maximum of 5400.
                            seek_bar.setMax(((int) player.getDuration()) / 1000);
                            updateSeekBar();

                            // Porto in primo piano il videoview
                            rel_video.bringToFront();

                            webView.loadUrl("javascript: hideLoading();");
                            is_loading_shown = false;

                            // Starts the seek-bar poll; onResume restarts this same poll.
                            handler_video_time.postDelayed(runnable_video_time, delay_video_time);
                        }
                        break;
                    case Player.STATE_ENDED:
                        log.i("ended");

                        // At the end, the mode returns to NONE and the page gets layering and
                        // focus back. The player stays in place until it is released elsewhere.
                        currently_playing = PLAYING.NONE;

                        handler_video_time.removeCallbacks(runnable_video_time);
                        handler_media_controller.removeCallbacks(runnable_media_controller);
                        handler_long_key_pressed.removeCallbacks(runnable_long_key_press);

                        webView.setFocusable(true);
                        hideMediaController(false);

                        // Porto in primo piano il webView e lo metto a fuoco
                        webView.bringToFront();
                        webView.requestFocus();

                        // Controllo se il next video id è definito
                        if (next_video_id != 0) {
                            webView.loadUrl("javascript: playVideo(" + next_video_id + ", null)");
                        }
                        break;
                }
            }
        };

        player.addListener(playerListener);
    }

    /**
     * Aggiorno la seek bar
     */
    private void updateSeekBar() {
        // Positions are read as long milliseconds and cast to int before dividing into seconds.
        int buffered_position = (int) player.getBufferedPosition();
        int current_position = (int) player.getCurrentPosition();

        seek_bar.setProgress(current_position / 1000);
        seek_bar.setSecondaryProgress(buffered_position / 1000);
        txt_current_time.setText(intToTime(current_position));
        // Example: position 3725000 ms of 5400000 ms gives progress 3725, "01:02:05" and
        // "-00:27:55".
        txt_remaining_time.setText("-" + intToTime((int) (player.getDuration() - current_position)));
    }

    /**
     * Convert int to time hours:min:secs
     *
     * @param time
     * @return
     */
    private String intToTime(int time) {
        // Hours are not capped, while minutes and seconds are remainders, and milliseconds are
        // dropped. Example: 90061000 ms gives "25:01:01".
        return String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(time),
                TimeUnit.MILLISECONDS.toMinutes(time) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(time)),
                TimeUnit.MILLISECONDS.toSeconds(time) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time)));
    }

    /**
     * Splash type values
     */
    public static class SPLASH {
        /**
         * splash_type starts at 0, which is SIMPLE.
         */
        public static final int SIMPLE = 0;
        public static final int VIDEO = 1;
    }

    /**
     * Playing type values
     */
    public static class PLAYING {
        /**
         * NONE: the page handles keys. ADS: an ad with its countdown. VIDEO: seekable on-demand
         * video. DIRETTA: a stream whose URL contains ".m3u8".
         */
        public static final int NONE = 0;
        public static final int ADS = 1;
        public static final int VIDEO = 2;
        public static final int DIRETTA = 3;
    }

    /**
     * Check if the connection changed
     */
    private class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On each connectivity broadcast it asks App.inNetwork for the state and calls the
            // page's network.onConnectionLost or network.onConnectionOk, guarded by a null check
            // in the script.
            log.i(App.inNetwork(AppVideoActivity.this) + "");

            if (!App.inNetwork(AppVideoActivity.this)) {
                webView.loadUrl("javascript: if(network != null) network.onConnectionLost();");
            } else {
                webView.loadUrl("javascript: if(network != null) network.onConnectionOk();");
            }
        }
    }
}
