/*
 * Stand-in for the device's download service: Robolectric's ShadowDownloadManager, with a query
 * that answers the columns FileDownload reads (status, local filename, MIME type) from the
 * requests it holds. Registered in src/test/resources/robolectric.properties.
 */
package com.melvinia.stubs;

import static org.robolectric.shadow.api.Shadow.extract;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.webkit.MimeTypeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class DownloadServiceShadow extends ShadowDownloadManager {

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID,
                DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_LOCAL_FILENAME,
                DownloadManager.COLUMN_MEDIA_TYPE});
        ShadowQuery shadowQuery = extract(query);
        // Only downloads named by id become rows, and a status filter set on the query is ignored,
        // unlike Android's DownloadManager, which applies it.
        for (long id : shadowQuery.getIds()) {
            DownloadManager.Request request = getRequest(id);
            if (request != null) {
                ShadowRequest shadowRequest = extract(request);
                String path = shadowRequest.getDestination().getPath();
                String mimeType = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
                cursor.addRow(new Object[] {id, shadowRequest.getStatus(), path, mimeType});
            }
        }
        return cursor;
    }
}
