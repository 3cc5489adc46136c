/*
 * Robolectric tests of the launcher. They check that its views exist, that the page loads with the
 * bridge in place, and that the splash plays in front and then gives way to the page. They also
 * check that connectivity broadcasts become JavaScript calls loaded into the WebView.
 */
package com.evvitia.telepace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;

import com.google.android.exoplayer2.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsPageAndPlaysSplashThenShowsPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The parent is taken once. The frontmost view is read as its last child, both during and
        // after the splash.
        ViewGroup parent = (ViewGroup) activity.webView.getParent();

        for (int id : new int[]{R.id.videoView, R.id.txt_ads, R.id.media_controller, R.id.progress,
                R.id.txt_current_time, R.id.txt_remaining_time, R.id.img_logo, R.id.rel_loading}) {
            assertNotNull(activity.findViewById(id));
        }
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(activity.webView).getJavascriptInterface(PageBridge.NAME));
        assertEquals(activity.getString(R.string.page_url), shadowOf(activity.webView).getLastLoadedUrl());

        Player player = activity.videoView.getPlayer();
        // The first media item must be the bundled splash raw resource.
        assertEquals("android.resource://com.evvitia.telepace/raw/splash_video",
                player.getCurrentMediaItem().playbackProperties.uri.toString());
        // While the splash plays, the video container is the last child, drawn on top.
        assertSame(activity.rel_video, parent.getChildAt(parent.getChildCount() - 1));

        // Drives the clock until the splash ends, and fails after 10 s of clock.
        Playback.until(() -> player.getPlaybackState() == Player.STATE_ENDED, 10000);
        assertSame(activity.webView, parent.getChildAt(parent.getChildCount() - 1));
    }

    @Test
    public void connectivityChangesReachPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        // With no active network, a connectivity broadcast should lead to the onConnectionLost
        // script.
        shadowOf(manager).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The receiver runs on the main looper, so the looper is idled before the last loaded URL
        // is read.
        ShadowLooper.idleMainLooper();
        assertEquals("javascript: if(network != null) network.onConnectionLost();",
                shadowOf(activity.webView).getLastLoadedUrl());

        // A connected Wi-Fi network should then lead to the onConnectionOk script.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals("javascript: if(network != null) network.onConnectionOk();",
                shadowOf(activity.webView).getLastLoadedUrl());
    }
}
