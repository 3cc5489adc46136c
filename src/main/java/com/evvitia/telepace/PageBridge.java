/*
 * Gives the page's JavaScript a fixed set of calls under the name in NAME, and passes each one to
 * the AppVideoActivity it was built with.
 */
package com.evvitia.telepace;

import android.webkit.JavascriptInterface;

import com.evvitia.telepace.utils.AppVideoActivity;

/**
 * What the page calls: it hands each call to the activity, player calls on the UI thread.
 */
public class PageBridge {

    public static final String NAME = "Android";

    private final AppVideoActivity activity;

    public PageBridge(AppVideoActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void showVideo(final String url, final int next_video_id) {
        // JavaScript interface methods run off the UI thread, so player work is posted to it. The
        // call returns to the page before playback starts.
        activity.runOnUiThread(() -> activity.showVideo(url, next_video_id));
    }

    @JavascriptInterface
    public void showAds(final String url, final String url_video, final int next_video_id) {
        activity.runOnUiThread(() -> activity.showAds(url, url_video, next_video_id));
    }

    @JavascriptInterface
    public void setGlobal(String key, String value) {
        // Globals are passed through on the calling thread, without posting.
        activity.setGlobal(key, value);
    }

    @JavascriptInterface
    public String getGlobal(String key) {
        return activity.getGlobal(key);
    }
}
