/*
 * Downloads PDF files over HTTP into the app's external files directory, then opens them or copies
 * bundled assets for viewing. DownloadPDF runs one download on a worker thread with an optional
 * progress dialog and passes the saved file to a listener on the UI thread. downloadPDF does the
 * same for an array of URLs, in turn, on the calling thread, and returns one entry per input. Both
 * follow 301, 302 and 303 redirects by hand and take the local name from the final URL's path
 * through getPDFLocation, so a repeat download of the same URL overwrites the same file.
 * loadFileThroughIntent opens a saved file through a FileProvider content URI, and
 * copyAssetToCache copies an asset to the Downloads folder once and reports through a callback.
 */
package uk.co.ixravio.helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PDFHelper {

	/**
	 * onPreExecute, onProgressUpdate and onPostExecute run on the UI thread and doInBackground
	 * runs on a worker. setSuppressDialogs must be called before execute(), because onPreExecute
	 * reads the flag to decide whether the dialog is created at all.
	 */
	public static class DownloadPDF extends AsyncTask<String, Long, File> {
		private Context context;
		private ProgressDialog pd;

		private OnDownloadCompleteListener listener;
		/**
		 * Content-Length of the final response, which is -1 when the server sends none; written on
		 * the worker and read by onProgressUpdate.
		 */
		private long fileSize = 0;
		private boolean suppressDialogs = false;

		public DownloadPDF(Context context, OnDownloadCompleteListener onDownloadCompleteListener) {
			this.context = context;
			listener = onDownloadCompleteListener;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (!suppressDialogs) {
				pd = new ProgressDialog(context);
				pd.setTitle("Downloading...");
				pd.setMessage("Initialising...");
				pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				pd.setProgress(-1);
				pd.setMax(100);
				pd.setIndeterminate(true);
				pd.setCancelable(false);
				pd.show();
			}
		}

		@Override
		protected File doInBackground(String... str) {
			File f = null;
			String filename = "";
			InputStream in = null;
			FileOutputStream fos = null;
			BufferedOutputStream bos = null;
			HttpURLConnection connection = null;

			try {
				boolean redirect;
				String url = str[0];
				// Each 301, 302 or 303 response swaps url for its Location header and opens a new
				// connection. The "../" rewrite is also applied to each Location value, and the
				// loop stops at the first other status.
				do {
					redirect = false;
					if (url.startsWith("../")) {
						//Convert relative links to absolute urls using the live base
						url = url.replace("../", "https://live.assets.example/");
					}
					Uri uri = Uri.parse(url);
					URL getUrl = new URL(uri.toString());
					connection = (HttpURLConnection) getUrl.openConnection();

					if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP || connection.getResponseCode() == HttpURLConnection.HTTP_SEE_OTHER) {
						redirect = true;
					}

					if (redirect) {
						url = connection.getHeaderField("Location");
						connection.disconnect();
					}
				} while (redirect);

				// Any other final status skips writing and returns null.
				if( connection.getResponseCode() == HttpURLConnection.HTTP_OK ) {
					fileSize = connection.getContentLength();
					Uri uri = Uri.parse(url);
					filename = uri.getPath().replace("/", "-");

					if( filename == null ) {
						filename = System.currentTimeMillis() + ".PDF";
					}

					// The local name is the URL path with slashes turned into dashes, so
					// "/docs/a.pdf" is stored as "-docs-a.pdf" in the external files directory.
					f = getPDFLocation(url, context);

					if (!f.exists()) {
						f.createNewFile();
					}

					in = new BufferedInputStream( connection.getInputStream() );
					fos = new FileOutputStream(f);
					bos = new BufferedOutputStream( fos );

					byte[] data = new byte[16384];
					int count = 0;
					Long total = 0l;
					// After each chunk of up to 16384 bytes the running total is published, which
					// drives onProgressUpdate.
					while ((count = in.read(data)) != -1) {
						bos.write(data, 0, count);
						total += count;
						publishProgress(total);
					}

					bos.flush();
				}
			} catch( Exception e ) {
				e.printStackTrace();
				// A download broken off part way is no file: the partial copy is removed, so it is
				// neither handed to the listener nor taken later for a saved copy.
				if (fos != null) f.delete();
				f = null;
			} finally {
				try {
					in.close();
					connection.getInputStream().close();
					bos.close();
					fos.close();
					connection.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return f;
		}

		@Override
		protected void onProgressUpdate(Long... progress) {
			super.onProgressUpdate(progress);

			if (!suppressDialogs) {
				if (fileSize > 0) {
					pd.setIndeterminate(false);
					// Percentage of bytes read, so 512000 of 1024000 bytes gives 0.5 * 100 = 50.
					int per = (int)((float)(progress[0] / (float) fileSize) * 100f);

					// Both divisions are long divisions done before rounding, so 512000 and
					// 1024000 bytes show as "500kb / 1000kb".
					pd.setMessage( Math.round( progress[0] / 1024 ) + "kb / " + Math.round( fileSize / 1024 ) + "kb" );
					pd.setProgress( per );
				} else {
					// Without a usable Content-Length the bar stays indeterminate and only the
					// text changes.
					pd.setMessage("Downloading...");
				}
			}
		}

		@Override
		protected void onPostExecute(File file) {
			super.onPostExecute(file);

			if (!suppressDialogs) {
				pd.dismiss();
			}

			// A null file, from an exception or a status other than 200, ends the task silently,
			// since the listener has no error method.
			if( file != null ) {
				// execute a callback here to open the file
				if( listener != null ) {
					listener.onDownloadComplete( file );
				}
			}
		}

		public void setSuppressDialogs(boolean suppressDialogs) {
			this.suppressDialogs = suppressDialogs;
		}

		public static abstract class OnDownloadCompleteListener {

			public abstract void onDownloadComplete( File file );
		}
	}

	/**
	 * Get the application's external files directory
	 */
	public static File getPDFPath(Context context) {
		// getExternalFilesDir can return null when shared storage is not available; getPDFLocation
		// then catches the exception and returns null.
		return context.getExternalFilesDir(null);
	}

	public static File getPDFLocation(String path, Context context) {
		File f = null;
		String filename = "";

		try {
			Uri uri = Uri.parse(path);
			// Uri.getPath() is null for URIs without a path, and the exception this causes makes
			// the method return null.
			filename = uri.getPath().replace("/", "-");

			f = new File(PDFHelper.getPDFPath(context).getAbsoluteFile() + "/" + filename);
		} catch( Exception e ) {
			e.printStackTrace();
		}

		return f;
	}

	/**
	 * The network work runs on the calling thread, so this must be called off the main thread;
	 * each URL is fetched in turn.
	 */
	public static File[] downloadPDF(Context context, String[] path, boolean showProgress)  {
		File[] fList = null;

		if( path == null ) { return null; }
		// The result has one slot per input URL, in the same order; a failed or non-200 URL leaves
		// its slot null.
		fList = new File[ path.length ];

		for( int i = 0; i < path.length; i++ ) {
			File f = null;
			String filename = "";
			InputStream in = null;
			FileOutputStream fos = null;
			BufferedOutputStream bos = null;
			HttpURLConnection connection = null;
			String url = null;

			try {
				boolean redirect;
				url = path[i];
				do {
					redirect = false;
					if (url.startsWith("../")) {
						//Convert relative links to absolute urls using the live base
						url = url.replace("../", "https://live.assets.example/");
					}
					Uri uri = Uri.parse(url);
					URL getUrl = new URL(uri.toString());
					connection = (HttpURLConnection) getUrl.openConnection();

					if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP || connection.getResponseCode() == HttpURLConnection.HTTP_SEE_OTHER) {
						redirect = true;
					}

					if (redirect) {
						url = connection.getHeaderField("Location");
						connection.disconnect();
					}
				} while (redirect);

				// Same redirect and naming rules as DownloadPDF, so both ways of downloading write
				// to the same local file for a given URL.
				if( connection.getResponseCode() == HttpURLConnection.HTTP_OK ) {
					Uri uri = Uri.parse(url);
					filename = uri.getPath().replace("/", "-");

					if( filename == null ) {
						filename = System.currentTimeMillis() + ".PDF";
					}

					f = getPDFLocation(url, context);

					if (!f.exists()) {
						f.createNewFile();
					}

					in = new BufferedInputStream( connection.getInputStream() );
					fos = new FileOutputStream(f);
					bos = new BufferedOutputStream( fos );

					byte[] data = new byte[16384];
					int count = 0;
					while ((count = in.read(data)) != -1) {
						bos.write(data, 0, count);
					}

					bos.flush();
				}
			} catch( Exception e ) {
				e.printStackTrace();
				if (url != null) {
					Log.e("PDF Download", "Failed to download URL: " + url);
				}
				// As in DownloadPDF, a partial copy is removed and the entry stays null.
				if (fos != null) f.delete();
				f = null;
			} finally {
				try {
					if (in != null) {
						in.close();
					}
					if (bos != null) {
						bos.close();
					}
					if (fos != null) {
						fos.close();
					}
					if (connection != null) {
						connection.disconnect();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			fList[i] = f;
		}

		return fList;
	}

	public static void loadFileThroughIntent(final Context context, File f) throws Exception {
		if (f != null) {
			// The authority is the package name plus ".provider" and must match the FileProvider
			// declared for the app, and the file must lie under one of its configured paths;
			// otherwise getUriForFile throws, and the exception reaches the caller.
			Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", f);

			String type = null;
			// The extension comes from the end of the content URI string, so a stored
			// "-docs-a.pdf" yields "pdf" and then the type "application/pdf".
			String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
			if (extension != null) {
				type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			}

			// The content URI gets a read grant either way. Older versions go through a chooser
			// started as a new task, so a non-activity context works.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				Intent newIntent = new Intent(Intent.ACTION_VIEW);
				newIntent.setData(uri);
				newIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				context.startActivity(newIntent);
			} else {
				Intent newIntent = new Intent(Intent.ACTION_VIEW);
				newIntent.setDataAndType(uri, type);
				newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				Intent chooser = Intent.createChooser(newIntent, "Open File");
				chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(chooser);
			}
		}
	};

	/**
	 * When a PDF file is opened from an asset file (I.e. a File URL with android_asset as the host)
	 * We can't load the PDF directly. We have to copy the file from assets to the downloads
	 * directory and then open it.
	 */
	public static void copyAssetToCache(final Context _context, String path, final OnAssetCopiedCallback callback) {
		// The Handler binds to the calling thread's Looper, so this must be called on a thread
		// with a Looper, and the copy results are posted back to that thread.
		final Handler handler = new Handler();
		Uri uri = Uri.parse(path);
		// "docs/manual.pdf" becomes Downloads/ixravio_manual.pdf.
		final String newPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/ixravio_" + uri.getLastPathSegment();
		final File file = new File(newPath);
		final String assetPath = path;

		// An existing file is reused without copying again, and the callback then runs at once on
		// the calling thread instead of being posted.
		if( !file.exists() ) {
			Thread backgroundTask = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// read file from assets
						InputStream is = _context.getAssets().open(assetPath);
						FileOutputStream fos = new FileOutputStream(file);
						byte[] buffer = new byte[1024];
						int length;
						// read returns -1 at the end of the asset, which ends the loop.
						while ((length = is.read(buffer)) >= 0) {
							fos.write(buffer, 0, length);
						}
						fos.flush();
						fos.close();
						is.close();
					}
					catch (final Exception ex) {
						ex.printStackTrace();
						// A partial copy would be reused by later calls, so it is removed.
						file.delete();
						if( callback != null ) {
							handler.post( new Runnable() {
								@Override
								public void run() {
									callback.onAssetError( ex.getMessage() );
								}
							});
						}
						// Only the error is reported; there is no file to open.
						return;
					}

					if( callback != null ) {
						handler.post( new Runnable() {
							@Override
							public void run() {
								callback.onAssetCopied( file );
							}
						});
					}
				}
			});
			backgroundTask.start();
		} else {
			if( callback != null ) {
				callback.onAssetCopied( file );
			}
		}
	}

	/**
	 * Exactly one of the two methods is called per copy: onAssetCopied with the file on success,
	 * onAssetError with the exception message on failure.
	 */
	public static abstract class OnAssetCopiedCallback {

		public abstract void onAssetCopied( File file );
		public abstract void onAssetError( String error );
	}
}
