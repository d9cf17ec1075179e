/*
 * Downloads one URL per request on the worker thread. It checks the target, the HTTP status and
 * the content type before writing anything. It then streams the body into a sibling part file
 * while broadcasting progress, and renames that file into place only when it is complete. Every
 * outcome is a local broadcast made by broadcast, which the cache services also use for their
 * replies.
 */
package com.pelterex.roro;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP to TO_PATH through a part file, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED or ERROR, each with the request's extras.
 */
public class FileDownloader extends IntentService
{
    public FileDownloader() { super("FileDownloader"); }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        File toFile = new File(intent.getStringExtra("com.pelterex.roro.extra.TO_PATH"));
        // The bytes go to TO_PATH.part first, so TO_PATH appears only once the body is fully
        // written.
        File partFile = new File(toFile.getPath() + ".part");
        // This is sent before any check, so receivers always see DOWNLOADING before ERROR or
        // DOWNLOADED.
        broadcast(this, "com.pelterex.roro.FileDownloader.broadcast.DOWNLOADING", intent);
        try {
            // Unless OVERWRITE is true, an existing target file is an error.
            if (toFile.exists() && !intent.getBooleanExtra("com.pelterex.roro.extra.OVERWRITE", false))
                throw new IOException("File exists: " + toFile);
            HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra("com.pelterex.roro.extra.FROM_URI")).openConnection();
            try {
                String accept = intent.getStringExtra("com.pelterex.roro.extra.ACCEPT_HEADER");
                if (accept!=null) connection.setRequestProperty("Accept", accept);
                if (connection.getResponseCode() >= 400)
                    throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                ArrayList<String> unacceptables = intent.getStringArrayListExtra("com.pelterex.roro.extra.UNACCEPTABLE_MIME_TYPES");
                // Parameters are dropped, so audio/mpeg; charset=x compares as audio/mpeg. A
                // missing type becomes the string null through String.valueOf.
                String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
                if (unacceptables!=null && unacceptables.contains(type))
                    throw new IOException("Unacceptable type: " + type);
                // One copy of the request serves every progress broadcast, with PROGRESS_BYTES
                // replaced each time. TOTAL_BYTES is -1 when the server sends no length.
                Intent progress = new Intent(intent).putExtra("com.pelterex.roro.extra.TOTAL_BYTES", connection.getContentLengthLong());
                long bytes = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        bytes += n;
                        // A progress broadcast follows every read, so there is up to one per 8192
                        // bytes.
                        broadcast(this, "com.pelterex.roro.FileDownloader.broadcast.PROGRESS", progress.putExtra("com.pelterex.roro.extra.PROGRESS_BYTES", bytes));
                    }
                }
                if (!partFile.renameTo(toFile)) throw new IOException("Unable to write " + toFile);
            } finally {
                connection.disconnect();
            }
            broadcast(this, "com.pelterex.roro.FileDownloader.broadcast.DOWNLOADED", intent);
        } catch (IOException e) {
            // Removes whatever part of the body was written; the target file is left as it was.
            partFile.delete();
            broadcast(this, "com.pelterex.roro.FileDownloader.broadcast.ERROR", new Intent(intent).putExtra("com.pelterex.roro.extra.ERROR_MESSAGE", e.getMessage()));
        }
    }

    /** Broadcasts the action locally with the request's extras, as the app's services answer. */
    static void broadcast(Context context, String action, Intent request)
    {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // CATEGORY_DEFAULT lets the broadcast match filters that list the default category. All
        // request extras are copied, so receivers get back FILENAME, KEY and the like.
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }
}
