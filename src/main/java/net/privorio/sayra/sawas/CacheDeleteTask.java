package net.privorio.sayra.sawas;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file off the main thread and hands the outcome to its DeleteAction.
 */
public class CacheDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteAction action;

    public CacheDeleteTask(DeleteAction action) {
        this.action = action;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        action.done(deleted);
    }
}
