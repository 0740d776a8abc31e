package com.galtevik.dering.keren.terlengkap;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its callback whether all were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			// A failed delete does not stop the rest. With no paths the result is true.
			success &= new File(path).delete();
		}
		return (success);
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onResult(success);
	}
}
