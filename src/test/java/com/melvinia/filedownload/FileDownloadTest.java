/*
 * Exercises the FileDownload plugin through the bridge against Robolectric's download manager.
 * enqueue answers with an id, getStatus and getUriForDownloadedFile answer for that id, and a
 * completion broadcast opens the finished file in a viewer. The helpers set each download's status
 * on its shadow request and deliver broadcasts on the main looper, because nothing in the test
 * runs a real download.
 */
package com.melvinia.filedownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.melvinia.CivicMobileDemo.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadTest {
    private static final String URL = "http://localhost/report.pdf";

    private final Page page = new Page();
    private final DownloadManager dm =
            (DownloadManager) page.activity.getSystemService(Context.DOWNLOAD_SERVICE);
    private final ShadowApplication app = shadowOf(page.activity.getApplication());

    private long enqueue() {
        String reply = page.exec("FileDownload", "enqueue", "cb", "[\"" + URL + "\"]");
        // The id is parsed from the success reply S01 cb {"id":N}; any other reply fails here,
        // with the whole reply as the message.
        Matcher matcher = Pattern.compile("S01 cb \\{\"id\":(\\d+)\\}").matcher(reply);
        assertTrue(reply, matcher.find());
        return Long.parseLong(matcher.group(1));
    }

    private void setStatus(long id, int status) {
        // The status set here is the one DownloadServiceShadow's query reports to the plugin.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(id));
        request.setStatus(status);
    }

    private void complete(long id) {
        page.activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idling the main looper delivers the broadcast to the plugin's receiver before the test
        // checks what it did.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void enqueueRequestsTheUrlAndRepliesWithItsId() {
        long id = enqueue();

        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        assertEquals(Uri.parse(URL), shadowOf(request).getUri());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("Download/MyFile.pdf"));
        assertEquals("Downloading...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getStatusAndUriAnswerForTheDownload() {
        long id = enqueue();
        setStatus(id, DownloadManager.STATUS_RUNNING);
        // getStatus replies with the numeric status code, here STATUS_RUNNING.
        assertTrue(page.exec("FileDownload", "getStatus", "st", "[" + id + "]")
                .contains("S01 st {\"status\":" + DownloadManager.STATUS_RUNNING + "}"));

        setStatus(id, DownloadManager.STATUS_SUCCESSFUL);
        String reply = page.exec("FileDownload", "getUriForDownloadedFile", "uri", "[" + id + "]");
        // The JSON reply escapes slashes as \/, so they are unescaped before comparing with the
        // download manager's own URI.
        assertTrue(reply, reply.replace("\\/", "/")
                .contains("S01 uri {\"path\":\"" + dm.getUriForDownloadedFile(id) + "\"}"));
    }

    @Test
    public void statusOfAnUnknownAndUriOfAnUnfinishedDownloadAreErrors() {
        // -1 was never handed out as an id, so the query finds no row and the reply fails with
        // status 9, an error.
        assertTrue(page.exec("FileDownload", "getStatus", "st", "[-1]")
                .contains("F09 st sDownload not found"));

        long id = enqueue();
        setStatus(id, DownloadManager.STATUS_RUNNING);
        assertTrue(page.exec("FileDownload", "getUriForDownloadedFile", "uri", "[" + id + "]")
                .contains("F09 uri sNo downloaded file"));
    }

    @Test
    public void eachCompletedDownloadOpensOnceAtItsOwnBroadcast() {
        long first = enqueue();
        long second = enqueue();
        setStatus(first, DownloadManager.STATUS_SUCCESSFUL);
        // The destination path is what the stub query reports as the local filename, so the opened
        // intent must point at it.
        String path = shadowOf(shadowOf(dm).getRequest(first)).getDestination().getPath();

        complete(first);
        Intent opened = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("file://" + path), opened.getData());
        assertEquals("application/pdf", opened.getType());
        // The second download is not yet successful, so the first one's broadcast starts exactly
        // one activity.
        assertNull(app.getNextStartedActivity());

        setStatus(second, DownloadManager.STATUS_SUCCESSFUL);
        complete(second);
        assertEquals(Intent.ACTION_VIEW, app.getNextStartedActivity().getAction());
        // Repeated broadcasts for downloads already opened start nothing, so each file opens only
        // once.
        complete(first);
        complete(second);
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void completionOfARemovedDownloadSaysNotFound() {
        long id = enqueue();
        // Removing the request leaves the stub query with no row for this id when the completion
        // broadcast arrives.
        dm.remove(id);

        complete(id);
        assertEquals("Error downloading file - download not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void completionWithNoAppForTheFileSaysSo() {
        long id = enqueue();
        setStatus(id, DownloadManager.STATUS_SUCCESSFUL);
        // With activity checking on, the shadow application throws ActivityNotFoundException when
        // nothing resolves the view intent, and the plugin reports that by toast.
        app.checkActivities(true);

        complete(id);
        assertEquals("No application installed for this file.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownActionIsInvalid() {
        // cancel is not one of the plugin's actions, so Cordova answers with the invalid-action
        // failure, status 7.
        assertTrue(page.exec("FileDownload", "cancel", "x", "[]").contains("F07 x sInvalid action"));
    }
}
