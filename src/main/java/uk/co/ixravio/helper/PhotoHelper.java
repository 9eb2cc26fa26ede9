/*
 * Builds camera and gallery intents and reduces chosen photos to smaller JPEG files.
 * getPhotoIntent returns a bundle: for a camera shot, an intent writing into an empty file made by
 * createImageFile, plus that file's path, which the caller keeps to find the photo when the
 * activity returns. For a gallery pick, getPhotoFilePathFromChooseIntent turns the returned
 * content URI into a file path. generateResizedImage then decodes either path at a reduced sample
 * size, scales its longer side down to the target, writes a quality-80 JPEG under the cache
 * directory and returns its path, or "" on failure.
 */
package uk.co.ixravio.helper;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PhotoHelper {

	//What are we getting from the PhotoHelper
	public static final int PHOTO_TYPE_TAKE = 0;
	/**
	 * Any photoType other than these two returns a bundle whose intent and path are both null.
	 */
	public static final int PHOTO_TYPE_CHOOSE = 1;

	public static PhotoHelperBundle getPhotoIntent(Context context, int photoType) {
		PhotoHelperBundle bundle = new PhotoHelperBundle();
		Intent intent;
		File photoFile = null;

		if (photoType == PHOTO_TYPE_TAKE) {
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			try {
				// On IOException the bundle keeps a null path and a null intent, so callers must
				// check getIntent() before starting it.
				photoFile = createImageFile(context);
				bundle.setFilePath(photoFile.getAbsolutePath());
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Continue if the file was successfully created
			if (photoFile != null) {
				// The camera app writes through this content URI, which is why the intent has no
				// data of its own; the authority must match the app's FileProvider.
				Uri photoURI = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", photoFile);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
				bundle.setIntent( intent );
			}
		}

		if (photoType == PHOTO_TYPE_CHOOSE) {
			// Choose from gallery
			intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

			bundle.setIntent( Intent.createChooser(intent, "Choose Image From") );
		}

		return bundle;
	}

	/**
	 * data must be the result of the choose intent; the path is read from the first row's
	 * MediaStore DATA column.
	 */
	public static String getPhotoFilePathFromChooseIntent(Context context, Intent data) {
		String picturePath;
		Uri imageUri = data.getData();

		String[] filePath = {MediaStore.Images.Media.DATA};
		Cursor cursor = context.getContentResolver().query(imageUri, filePath, null, null, null);
		cursor.moveToFirst();

		picturePath = cursor.getString(cursor.getColumnIndex(filePath[0]));
		cursor.close();

		return picturePath;
	}

	public static File createImageFile(Context context) throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.UK).format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";

		String outDir = context.getExternalFilesDir( Environment.DIRECTORY_PICTURES ).getAbsolutePath();
		outDir += "/cassvi/Photos";

		File directory = new File( outDir );
		if( !directory.exists() ) {
			directory.mkdirs();
		}

		File image = File.createTempFile(imageFileName, ".jpg", directory);

		return image;
	}

	public static String generateResizedImage( String path, String imageKey, String jobResourcePath, int targetHeight, int targetWidth, Context context, String photoType ) {
		String relativeStorePath = "";

		// First decode with inJustDecodeBounds=true to check dimensions
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile( path, options);

		int height = options.outHeight;
		int width = options.outWidth;
		options.inPreferredConfig= Bitmap.Config.RGB_565;
		int inSampleSize = 1;

		if (height > width) {
			if( height > targetHeight ) {
				// Height 3000 with targetHeight 1024 gives ceil(2.93) = 3. The decoder may round
				// this down to a power of two, here 2, giving 1500 high, which is why an exact
				// scale follows after decoding.
				inSampleSize = (int)Math.ceil( ((double) height / targetHeight ) );
			}
		} else {
			if( width > targetWidth ) {
				inSampleSize = (int)Math.ceil( ((double) width / targetWidth ) );
			}
		}

		Log.i("IMAGE ORIG", "Width: " + options.outWidth + ", Height: " + options.outHeight);
		Log.i("RESIZE", "Scale: " + inSampleSize);

		// Apply inSampleSize
		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;

		String f[] = path.split("/");
		// The new name prefixes the original file name, so key "k1" with ".../a.jpg" gives
		// "k1_a.jpg".
		String newFileName = imageKey + "_" + f[(f.length -1)];
		File storeDir = new File(context.getFilesDir(), jobResourcePath);

		// External cache is used when available, with internal files as the fallback.
		if( context.getExternalCacheDir() != null ) {
			storeDir = new File(context.getExternalCacheDir(), jobResourcePath);
		}

		File typeDir = new File( storeDir.getAbsolutePath(), photoType );
		File newFile = new File( typeDir.getAbsolutePath(), newFileName );

		try {

			// mkdir creates only one level, so storeDir has to exist before typeDir is made inside
			// it.
			if (!storeDir.exists()) {
				storeDir.mkdir();
			}

			if (!typeDir.exists()) {
				typeDir.mkdir();
			}

			newFile.createNewFile();

			// Decode bitmap with inSampleSize set
			Bitmap scaled = BitmapFactory.decodeFile(path, options);

			if (scaled != null) {
				Log.i("IMAGE DEETZ", "Width: " + scaled.getWidth() + ", Height: " + scaled.getHeight());
				if (scaled.getHeight() > scaled.getWidth()) {
					int w = scaled.getWidth();
					int h = scaled.getHeight();

					if (scaled.getHeight() > targetHeight) {
						// A portrait 1500x2000 bitmap with targetHeight 1024 gives ratio 0.512, so
						// it becomes 768x1024; one already within the target keeps its size.
						float ratio = (float) targetHeight / h;
						h = targetHeight;
						w = (int) (w * ratio);
					}

					Bitmap resized = Bitmap.createScaledBitmap(scaled, w, h, true);
					// createScaledBitmap can return the same instance when the size is unchanged,
					// so only a distinct source is recycled.
					if (resized != scaled) {
						scaled.recycle();
					}
					scaled = resized;
				} else {
					int w = scaled.getWidth();
					int h = scaled.getHeight();

					if (scaled.getWidth() > targetWidth) {
						float ratio = (float) targetWidth / w;
						h = (int) (h * ratio);
						w = targetWidth;
					}

					Bitmap resized = Bitmap.createScaledBitmap(scaled, w, h, true);
					if (resized != scaled) {
						scaled.recycle();
					}
					scaled = resized;
				}

				FileOutputStream out = new FileOutputStream(newFile);
				scaled.compress(Bitmap.CompressFormat.JPEG, 80, out);
				Log.i("IMAGE COMP", "Compressed image width: " + scaled.getWidth() + ", height: " + scaled.getHeight());
				relativeStorePath = newFile.getPath();
				out.flush();
				out.close();
				scaled.recycle();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Empty when the file cannot be decoded or an IO step fails.
		return relativeStorePath;
	}

	/**
	 * Result of getPhotoIntent: the intent to start and, for a camera shot, the absolute path the
	 * photo will be written to.
	 */
	public static class PhotoHelperBundle {
		private Intent intent;
		private String filePath;

		public Intent getIntent() {
			return intent;
		}

		public void setIntent(Intent intent) {
			this.intent = intent;
		}

		public String getFilePath() {
			return filePath;
		}

		public void setFilePath(String filePath) {
			this.filePath = filePath;
		}
	}
}
