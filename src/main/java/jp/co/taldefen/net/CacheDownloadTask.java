/*
 * Fetches a file by URL on a background thread and keeps a copy in a cache subdirectory, returning
 * the cached copy when one already exists. doInBackground takes the subdirectory and URL string
 * and asks findCachedFile for a file at the URI's path. Only on a miss does it download and hand
 * the stream to saveToCache, which may first evict the oldest files. clearCache, findCachedFile
 * and saveToCache pick the cache root the same way, so they address the same files. Lifecycle
 * events and the result reach the Callback through the AsyncTask hooks.
 */
package jp.co.taldefen.net;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;

import jp.co.taldefen.util.NetworkUtil;

public class CacheDownloadTask extends AsyncTask<String, Integer, File> {

	public interface Callback {
		/** onStart */
		public void onStart();

		/**
		 * Progress
		 * @param percent
		 */
		public void onProgress(int percent);

		/**
		 * Complete.
		 * @param file
		 */
		public void onComplete(File file);

		/**
		 * Cancel.
		 */
		public void cancel();
	}

	/**
	 * Serves both as the lock that serializes disk access in doInBackground and as the source of
	 * the application context.
	 */
	private Activity activity = null;
	private Callback callback = null;
	/**
	 * Maximum number of files kept per cache subdirectory; zero or less turns eviction off.
	 */
	private int cacheLimit = 0;

	/** constructor */
	public CacheDownloadTask(Activity activity, int cacheLimit, Callback callback) {
		this.activity = activity;
		this.callback = callback;
		this.cacheLimit  = cacheLimit;
	}

	protected void onPreExecute() {
		super.onPreExecute();
		callback.onStart();
	}

	@Override
	protected void onCancelled() {
		callback.cancel();
	}

	/**
	 * Deletes the whole subdirectory under the chosen cache root and returns true when it did not
	 * exist.
	 */
	public static  boolean clearCache(Context context, String proDir) {
		File base;
		File cacheDir;
		cacheDir = context.getExternalCacheDir();
		if (!NetworkUtil.isExternalStorageAvailable()) {
			base = context.getCacheDir();
		} else {
			base = cacheDir;
		}
		File cachedFile = new File(base, proDir);
		return deleteRecursive(cachedFile);
	}

	/**
	 * Works depth-first, deleting children before the directory itself; the first failure stops
	 * the walk and returns false, leaving the rest in place.
	 */
	private static boolean deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.exists()) {
			if (fileOrDirectory.isDirectory() && fileOrDirectory.listFiles() != null) {
				File[] files = fileOrDirectory.listFiles();
				for (File child : files) {
					if (!deleteRecursive(child)) {
						return false;
					}
				}
			}
			return fileOrDirectory.delete();
		}
		return true;
	}

	/**
	 * Returns the file at uri.getPath() under the subdirectory, or null when it is absent or a
	 * directory cannot be made. Only the path is used, so URLs that differ only in host or query
	 * map to the same file.
	 */
	public static  File findCachedFile(Context context, String subDir, URI uri) {
		String path = uri.getPath();
		// BASE
		File base;
		File cacheDir = context.getExternalCacheDir();
		if (!NetworkUtil.isExternalStorageAvailable()) {
			base = context.getCacheDir();
		} else {
			base = cacheDir;
		}
		if(!base.exists()) {
			if(!base.mkdir()) {
				return null;
			}
		}
		// PRO_DIR
		File proDir = new File(base, subDir);
		if(!proDir.exists()) {
			if(!proDir.mkdir()) {
				return null;
			}
		}

		File cachedFile = new File(proDir, path);
		if (cachedFile.exists()) {
			return cachedFile;
		}
		return null;
	}

	/**
	 * Streams input into the cache file, creating parent directories as needed, and returns null
	 * on any failure; input is left open for the caller.
	 */
	public static File saveToCache(Context context, String subDir, URI uri, InputStream input, int length) {
		try {
			String path = uri.getPath();
			// BASE
			File base;
			File cacheDir = context.getExternalCacheDir();
			if (!NetworkUtil.isExternalStorageAvailable()) {
				base = context.getCacheDir();
			} else {
				base = cacheDir;
			}
			// PRO_DIR
			File proDir = new File(base, subDir);
			// FILE
			File outFile = new File(proDir, path);
			if (!outFile.getParentFile().exists()) {
				if(!outFile.getParentFile().mkdirs())
					return null;
			}else{
				if(length > 0){
					File[] outFiles = outFile.getParentFile().listFiles();
					if(outFiles != null && outFiles.length >= length) {
						if (outFiles.length > 1) {
							// oldest first
							Arrays.sort(outFiles, new Comparator<File>() {
								@Override
								public int compare(File lhs, File rhs) {
									return Long.compare(lhs.lastModified(), rhs.lastModified());
								}
							});
						}
						// Eviction runs only when the parent already existed. With length 5 and 7
						// entries, 7 - 5 + 1 = 3 oldest entries are deleted, leaving 4 so the new
						// file brings the count back to 5.
						for(int i =0; i < outFiles.length - length + 1; i++){
							if (outFiles[i].delete()) {
								Log.d("cachefile", outFiles[i].getPath() + " delete");
							}
						}
					}
				}
			}

			// Overwrites any existing file at the same path. A failed read or write deletes it.
			try (FileOutputStream output = new FileOutputStream(outFile)) {
				byte[] buffer = new byte[4096];
				int len;
				while (-1 != (len = input.read(buffer))) {
					output.write(buffer, 0, len);
				}
			} catch (IOException e) {
				outFile.delete();
				return null;
			}
			return outFile;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected File doInBackground(String... params) {
		// synchronized (lock) => access disk.
		synchronized (this.activity) {
			try {
				final String proDir = params[0];
				final String spec = params[1];
				final URI locationUri = new URI(spec);
				File cachedFile = findCachedFile(this.activity.getApplicationContext(), proDir, locationUri);
				if (null == cachedFile) {
					URL url = new URL(spec);
					InputStream input = (InputStream) url.getContent();
					File saved = saveToCache(this.activity.getApplicationContext(), proDir, locationUri, input, this.cacheLimit);
					input.close();
					return saved;
				}
				return cachedFile;
			} catch (Exception e) {
				return null;
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		// Only the first value is forwarded.
		callback.onProgress(values[0].intValue());
	}

	@Override
	protected void onPostExecute(File result) {
		super.onPostExecute(result);
		// result is null on any failure, so onComplete receives null then.
		callback.onComplete(result);
	}

}
