package com.cynevo.tilawahmuammarza;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether they are all gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            File file = new File(path);
            if (!file.delete() && file.exists()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
