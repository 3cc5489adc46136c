/*
 * Launcher screen that plays the video splash, then turns on JavaScript, exposes a PageBridge to
 * the page under its fixed name and loads the page address from resources.
 */
package com.evvitia.telepace;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.evvitia.telepace.utils.AppVideoActivity;

/**
 * Launcher activity: the page in the WebView, with the video splash first.
 */
public class MainActivity extends AppVideoActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setSplashType(SPLASH.VIDEO);
        initActivity(SPLASH.VIDEO);

        webView.getSettings().setJavaScriptEnabled(true);
        // A WebView only injects interfaces on its next page load, so the bridge is added before
        // loadUrl.
        webView.addJavascriptInterface(new PageBridge(this), PageBridge.NAME);
        webView.loadUrl(getString(R.string.page_url));
    }
}
