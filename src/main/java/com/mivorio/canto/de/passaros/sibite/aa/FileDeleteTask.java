package com.mivorio.canto.de.passaros.sibite.aa;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells its listener, on the main thread, whether all of
 * them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteListener {
        void onComplete(boolean successful);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean successful = true;
        for (String path : paths) {
            File file = new File(path);
            if (!file.delete() && file.exists()) successful = false;
        }
        return successful;
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        if (listener != null) listener.onComplete(successful);
    }
}
