package com.melvinia.CivicMobileDemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.melvinia.filedownload.FileDownload;

import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheLaunchPageWithThePlugins() {
        Page page = new Page();
        WebView webView = page.activity.findViewById(100);

        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        PluginManager pluginManager = page.pluginManager;
        assertTrue(pluginManager.getPlugin("FileDownload") instanceof FileDownload);
    }
}
