/*
 * Checks that starting MainActivity loads the bundled index.html into its web view and registers a
 * FileDownload instance under the service name the page calls it by.
 */
package com.melvinia.CivicMobileDemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.melvinia.filedownload.FileDownload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheLaunchPageWithThePlugins() {
        Page page = new Page();

        assertEquals("file:///android_asset/www/index.html", shadowOf(page.webView).getLastLoadedUrl());
        assertTrue(page.pluginManager.getPlugin("FileDownload") instanceof FileDownload);
    }
}
