package com.cynevo.tilawahmuammarza;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH off the main thread and reports DOWNLOADING, DOWNLOADED, CANCELLED
 * or ERROR as a broadcast.
 */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.cynevo.tilawahmuammarza.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.cynevo.tilawahmuammarza.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.cynevo.tilawahmuammarza.extra.ACCEPT_HEADER");
        boolean autoplay = intent.getBooleanExtra("com.cynevo.tilawahmuammarza.extra.AUTOPLAY", false);
        boolean overwrite = intent.getBooleanExtra("com.cynevo.tilawahmuammarza.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.cynevo.tilawahmuammarza.extra.UNACCEPTABLE_MIME_TYPES");

        File file = new File(toPath);
        if (!overwrite && file.exists()) {
            sendBroadcast(broadcast("com.cynevo.tilawahmuammarza.FileDownloader.broadcast.CANCELLED", fromUri));
            return;
        }
        // The body goes to a part file first, so TO_PATH only ever holds a whole file.
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            if (responseCode / 100 != 2) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + contentType + " for " + fromUri);
            }

            Intent downloading = broadcast("com.cynevo.tilawahmuammarza.FileDownloader.broadcast.DOWNLOADING", fromUri);
            downloading.putExtra("com.cynevo.tilawahmuammarza.extra.TO_PATH", toPath);
            sendBroadcast(downloading);

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            if (!partFile.renameTo(file)) {
                throw new IOException("Unable to move " + partFile + " to " + file);
            }

            Intent downloaded = broadcast("com.cynevo.tilawahmuammarza.FileDownloader.broadcast.DOWNLOADED", fromUri);
            downloaded.putExtra("com.cynevo.tilawahmuammarza.extra.TO_PATH", toPath);
            downloaded.putExtra("com.cynevo.tilawahmuammarza.extra.AUTOPLAY", autoplay);
            sendBroadcast(downloaded);
        } catch (IOException | RuntimeException e) {
            partFile.delete();
            Intent error = broadcast("com.cynevo.tilawahmuammarza.FileDownloader.broadcast.ERROR", fromUri);
            error.putExtra("com.cynevo.tilawahmuammarza.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            sendBroadcast(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Intent broadcast(String action, String fromUri) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cynevo.tilawahmuammarza.extra.FROM_URI", fromUri);
        return broadcast;
    }
}
