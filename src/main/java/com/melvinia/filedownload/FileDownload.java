/*
 * Exposes Android's DownloadManager to Cordova JavaScript through three actions: start a download
 * from a URL, read a download's status code, and get the content URI of a finished file. Each
 * execute call refreshes the activity and manager fields before it dispatches on the action name.
 * Enqueueing stores the new id in a shared field that the reply reads. It then registers a
 * broadcast receiver bound to that id, which looks the download up when it completes and, if it
 * succeeded, opens the local file in a viewer activity.
 */
package com.melvinia.filedownload;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.json.JSONException;
import org.json.JSONObject;

public class FileDownload extends CordovaPlugin {

    private DownloadManager dm;
    private Activity activity;
    /**
     * Overwritten by each enqueue call, so it holds only the most recent download's id.
     */
    private long downloadId;
    private static String LOG_NAME = "FileDownload";

    @Override
    public boolean execute(String action, CordovaArgs args, final CallbackContext callbackContext) throws JSONException {

        // Refreshed on every call because enqueue and its receiver read these fields rather than
        // taking them as arguments.
        activity = this.cordova.getActivity();
        dm = (DownloadManager) cordova.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

        // Action names must match exactly; any other name reaches the final return false, which
        // Cordova treats as an unrecognised action.
        if(action.equals("enqueue")){
            String url = args.getString(0);
            this.enqueue(url);

            JSONObject resObject = new JSONObject();
            // The reply carries the manager's long id, e.g. {"id": 42}, which the other two
            // actions take back as their first argument.
            resObject.put("id", downloadId);

            callbackContext.success(resObject);
            return true;

        } else if (action.equals("getStatus")){
            // This local shadows the field, so a status query never changes the id held from
            // enqueue.
            long downloadId = args.getLong(0);

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = dm.query(query);
            // An empty cursor means no download has this id; the cursor is closed before the error
            // reply.
            if (!cursor.moveToFirst()) {
                cursor.close();
                callbackContext.error("Download not found");
                return true;
            }
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = cursor.getInt(columnIndex);
            cursor.close();

            JSONObject resObject = new JSONObject();
            // The reply holds the raw DownloadManager status constant, such as STATUS_RUNNING or
            // STATUS_SUCCESSFUL, not a text label.
            resObject.put("status", status);

            callbackContext.success(resObject);

            return true;
        } else if(action.equals("getUriForDownloadedFile")) {

            long downloadId = args.getLong(0);

            Uri uri = dm.getUriForDownloadedFile(downloadId);
            // The manager has no file for a download that is unfinished, failed or unknown.
            if (uri == null) {
                callbackContext.error("No downloaded file");
                return true;
            }

            JSONObject resObject = new JSONObject();
            // Sent as a URI string, not as a filesystem path.
            resObject.put("path", uri.toString());

            callbackContext.success(resObject);

            return true;
        }

        return false;
    }

    private boolean enqueue(String url){
        LOG.d("Starting the file download...", url);
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // Every download is written to the same name in the public Downloads directory, whatever
        // the URL.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "MyFile.pdf");
        // Kept in a field for the reply; the completion receiver keeps its own copy.
        downloadId = dm.enqueue(request);
        // An anonymous class can capture only final or effectively final locals, hence this copy.
        final long enqueuedId = downloadId;
        ContextWrapper cw = new ContextWrapper(activity.getBaseContext());
        cw.getFilesDir().getPath();
        Toast toast = Toast.makeText(activity, "Downloading...", 4000);
        toast.show();

        // Opens the downloaded file once the download manager reports completion
        BroadcastReceiver onComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctxt, Intent intent) {
                // Each receiver follows the download that its own enqueue started.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != enqueuedId) {
                    return;
                }
                // The manager sends this broadcast once a download has ended, whatever its status.
                ctxt.unregisterReceiver(this);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(enqueuedId);
                // Looks the download up again to read its final status and local file name.
                Cursor cursor = dm.query(query);

                if(cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = cursor.getInt(columnIndex);
                    columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                    String location = cursor.getString(columnIndex);

                    LOG.d(LOG_NAME, "Local File Name: " + location);

                    // Downloads with any other status are not opened and show no message.
                    if(status == DownloadManager.STATUS_SUCCESSFUL) {
                        Intent i = new Intent(Intent.ACTION_VIEW);

                        String mimeType = dm.getMimeTypeForDownloadedFile(enqueuedId);
                        dm.getUriForDownloadedFile(enqueuedId);

                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.setDataAndType(Uri.parse("file://" + location), mimeType);

                        try {
                            ctxt.startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            Toast t = Toast.makeText(ctxt, "No application installed for this file.", 4000);
                            t.show();
                        }
                    }
                } else {
                    // Reached when the id no longer matches any download in the manager.
                    Toast t = Toast.makeText(ctxt, "Error downloading file - download not found", 4000);
                    t.show();
                }
                // Runs on both branches, so the cursor is closed whether or not the download was
                // found.
                cursor.close();
            }
        };

        // A receiver is registered on each call; it unregisters when its download ends.
        activity.registerReceiver(onComplete,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        return true;
    }
}
