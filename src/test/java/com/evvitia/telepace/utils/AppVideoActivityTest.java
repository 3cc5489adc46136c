/*
 * Robolectric tests of the video layer under the page. Each test starts MainActivity, takes the
 * PageBridge that the activity registered and calls it the way the page would. Helpers load media
 * from the test classpath, wait on player states through Playback.until, send key down/up pairs
 * and check which view is frontmost. The tests cover plain and live video, ads with a countdown,
 * key handling, page globals and teardown on pause, stop and destroy.
 */
package com.evvitia.telepace.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evvitia.telepace.MainActivity;
import com.evvitia.telepace.PageBridge;
import com.evvitia.telepace.Playback;
import com.evvitia.telepace.R;
import com.google.android.exoplayer2.Player;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppVideoActivityTest {

    private static final String SHORT_CLIP = "android.resource://com.evvitia.telepace/raw/splash_video";

    private ActivityController<MainActivity> controller;
    private AppVideoActivity activity;
    private PageBridge page;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The bridge is taken from the WebView, not built here, so calls reach the same activity
        // the page uses.
        page = (PageBridge) shadowOf(activity.webView).getJavascriptInterface(PageBridge.NAME);
    }

    private String media(String name) {
        // Media files are test resources, turned into URLs the player can open.
        return getClass().getResource("/media/" + name).toString();
    }

    private String lastUrl() {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    private void untilState(int state) {
        // 70 s of clock leaves room for a whole clip to play through before Playback.until fails.
        Playback.until(() -> activity.player.getPlaybackState() == state, 70000);
    }

    private void key(int code) {
        // A down then an up makes one press. Holds with repeats are built by hand further down.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private boolean inFront(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        // The last child is drawn on top, so it stands for the visible layer.
        return parent.getChildAt(parent.getChildCount() - 1) == view;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void videoPlaysThenAsksPageForNextVideo() {
        // Id 7 should come back in the playVideo script once the clip ends.
        page.showVideo(SHORT_CLIP, 7);
        untilState(Player.STATE_READY);

        // The splash clip lasts about 2 s. The seek bar max is in seconds, and the remaining time
        // starts at -00:00:02.
        assertEquals(2, ((SeekBar) activity.findViewById(R.id.progress)).getMax());
        assertEquals("00:00:00", text(R.id.txt_current_time));
        assertEquals("-00:00:02", text(R.id.txt_remaining_time));
        assertEquals("javascript: hideLoading();", lastUrl());
        assertTrue(inFront(activity.rel_video));
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.media_controller).getVisibility());

        untilState(Player.STATE_ENDED);
        assertTrue(inFront(activity.webView));
        assertEquals("javascript: playVideo(7, null)", lastUrl());

        // With id 0, the end only hides loading and asks for no next video.
        page.showVideo(SHORT_CLIP, 0);
        untilState(Player.STATE_ENDED);
        assertEquals("javascript: hideLoading();", lastUrl());
    }

    @Test
    public void backStopsLiveStreamAndTellsPage() {
        page.showVideo(media("live.m3u8"), 0);
        untilState(Player.STATE_READY);
        assertTrue(inFront(activity.rel_video));

        // Back on a live stream drops the player to idle, sends key code 999999999 to the page and
        // brings the page to the front.
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(Player.STATE_IDLE, activity.player.getPlaybackState());
        assertEquals("javascript: manageKeyEvent(999999999);", lastUrl());
        assertTrue(inFront(activity.webView));
    }

    @Test
    public void keysDuringVideo() {
        page.showVideo(media("clip.mp4"), 0);
        untilState(Player.STATE_READY);
        View controls = activity.findViewById(R.id.media_controller);

        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(activity.player.getPlayWhenReady());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(activity.player.getPlayWhenReady());

        // Right and left seek by 10 s. The left check allows up to 1 s of play between the two
        // keys.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        long position = activity.player.getCurrentPosition();
        assertTrue(position >= 10000);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(activity.player.getCurrentPosition() < position - 9000);
        key(KeyEvent.KEYCODE_MEDIA_PAUSE);
        // Left from under 10 s stops at 0, and it resumes playback even after a pause.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0, activity.player.getCurrentPosition());
        assertTrue(activity.player.getPlayWhenReady());

        // From 235 s, one 10 s step must leave the position below 240 s.
        activity.player.seekTo(235000);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(activity.player.getCurrentPosition() < 240000);
        activity.player.seekTo(0);

        // Down hides the controls. Up shows them, and they hide again between 3 and 5 s of clock
        // later.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(View.GONE, controls.getVisibility());
        key(KeyEvent.KEYCODE_DPAD_UP);
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, controls.getVisibility());
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, controls.getVisibility());

        // Held from 0, with a repeat: 18 steps of 10 s by 6.3 s into the hold, then a step of 30 s
        activity.player.seekTo(0);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // The second down has repeat count 1, which marks the key as held.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 1));
        ShadowLooper.idleMainLooper(6400, TimeUnit.MILLISECONDS);
        position = activity.player.getCurrentPosition();
        // The position goes into the message, so a failure shows the value that missed the range.
        assertTrue(position + "", position >= 180000 && position < 200000);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(activity.player.getCurrentPosition() >= position + 30000);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));

        key(KeyEvent.KEYCODE_BACK);
        assertEquals(Player.STATE_IDLE, activity.player.getPlaybackState());
        assertTrue(inFront(activity.webView));
    }

    @Test
    public void adCountsDownThenVideoPlays() {
        // The ad and the main video use the same short clip. Id 7 is asked for after the main
        // video.
        page.showAds(SHORT_CLIP, SHORT_CLIP, 7);
        untilState(Player.STATE_READY);
        Player ad = activity.player;
        // The countdown label can appear a little late, by which time a second may have passed, so
        // both 2" and 1" are accepted.
        Playback.until(() -> activity.findViewById(R.id.txt_ads).getVisibility() == View.VISIBLE, 1000);
        String shown = text(R.id.txt_ads);
        assertTrue(shown, shown.equals(activity.getString(R.string.advertisement, "2\""))
                || shown.equals(activity.getString(R.string.advertisement, "1\"")));

        // The main video plays in a new player instance, so the wait is for a player other than
        // the ad's to reach READY.
        Playback.until(() -> activity.player != ad && activity.player.getPlaybackState() == Player.STATE_READY, 5000);
        assertEquals(View.GONE, activity.findViewById(R.id.txt_ads).getVisibility());
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.media_controller).getVisibility());
        untilState(Player.STATE_ENDED);
        assertEquals("javascript: playVideo(7, null)", lastUrl());
    }

    @Test
    public void backDuringAdReturnsToPage() {
        // A long ad makes sure Back arrives while it is still playing.
        page.showAds(media("clip.mp4"), SHORT_CLIP, 7);
        untilState(Player.STATE_READY);

        key(KeyEvent.KEYCODE_BACK);
        assertEquals(Player.STATE_IDLE, activity.player.getPlaybackState());
        assertEquals(View.GONE, activity.findViewById(R.id.txt_ads).getVisibility());
        assertTrue(inFront(activity.webView));
    }

    @Test
    public void keysOnPageGoToPage() {
        // With no video showing, keys go to the page: Back as code 999999999, and center as the
        // enter handler.
        key(KeyEvent.KEYCODE_BACK);
        assertEquals("javascript: manageKeyEvent(999999999);", lastUrl());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("javascript: manageAndroidEnterKey();", lastUrl());
    }

    @Test
    public void pageKeepsGlobals() {
        page.setGlobal("user", "42");
        assertEquals("42", page.getGlobal("user"));
        // An unknown key reads as an empty string, not null.
        assertEquals("", page.getGlobal("missing"));
    }

    /** Pause stops playback and the loop that writes the label; resume restarts both. */
    private void pauseThenResume(int label_id) {
        TextView label = activity.findViewById(label_id);
        controller.pause();
        assertFalse(activity.player.getPlayWhenReady());
        // A marker text shows whether any update loop rewrote the label during the 2 s.
        label.setText("paused");
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals("paused", label.getText().toString());

        controller.resume();
        assertTrue(activity.player.getPlayWhenReady());
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertNotEquals("paused", label.getText().toString());
    }

    @Test
    public void lifecycleStopsAndRestartsPlayback() throws InterruptedException {
        page.showVideo(media("clip.mp4"), 0);
        untilState(Player.STATE_READY);
        pauseThenResume(R.id.txt_current_time);
        // An ad started over a running video is then checked the same way through its countdown
        // label.
        page.showAds(media("clip.mp4"), SHORT_CLIP, 0);
        untilState(Player.STATE_READY);
        pauseThenResume(R.id.txt_ads);

        // The playback thread is taken before teardown, because destroy may release the player.
        Thread playback = activity.player.getPlaybackLooper().getThread();
        controller.pause().stop().destroy();
        // Waits up to 2 s of real time for the thread to end.
        playback.join(2000);
        assertFalse(playback.isAlive());
        // Every receiver registered during the run must be gone after destroy.
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
    }
}
