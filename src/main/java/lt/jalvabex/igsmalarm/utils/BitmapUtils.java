/*
 * Loads, shapes, stores and looks up images. getBitmapAndResize decodes a file in two passes: the
 * first reads only its size to pick a sample factor, and the second decodes the reduced image.
 * cropBitmap then cuts that image to a centred square of the requested side, and
 * getRoundedCornerBitmap masks its corners. saveBitmap writes PNG files when external storage is
 * writable and returns the path. getDrawable and getBitmap treat a path containing "drawable" as a
 * resource name and any other path as a file.
 */
package lt.jalvabex.igsmalarm.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class BitmapUtils {
	private static final String TAG = BitmapUtils.class.getSimpleName();

	private BitmapUtils() {
		L.e(TAG, "No instances allowed to create outside this class");
	}

	/**
	 * sizePx is the side in pixels of the square result, and roundPx is the corner radius.
	 * Returns null if the file cannot be read or is no image.
	 */
	public static Bitmap getBitmapAndResize(String pathOfInputImage, int sizePx, int roundPx) {
		L.d(TAG, "getBitmapAndResize()");
		int dstWidth = sizePx;
		int dstHeight = dstWidth;
		Bitmap resizedBitmap = null;

		try {

			InputStream in = new FileInputStream(pathOfInputImage);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// This pass fills outWidth and outHeight without allocating pixels, so the file is
			// opened again for the real decode.
			options.inJustDecodeBounds = true;

			BitmapFactory.decodeStream(in, null, options);

			in.close();
			in = null;

			// save width and height
			int inWidth = options.outWidth;
			int inHeight = options.outHeight;

			// decode full image pre-resized
			in = new FileInputStream(pathOfInputImage);
			// The sample factor is the larger integer ratio: 4000x3000 to 200 gives max(20, 15) =
			// 20, which the decoder rounds down to a power of two, 16, yielding about 250x187.
			// sizePx must be positive, since 0 makes the division throw ArithmeticException. An
			// image smaller than sizePx gives 0, which decodes at full size.
			options = new BitmapFactory.Options();
			// calc rought re-size (this is no exact resize)
			options.inSampleSize = Math.max(inWidth / dstWidth, inHeight / dstHeight);
			// decode full image

			Bitmap roughBitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			// A file that is no decodable image gives no bitmap.
			if (roughBitmap == null) {
				return null;
			}

			// calc exact destination size
			Matrix m = new Matrix();
			RectF inRect = new RectF(0, 0, roughBitmap.getWidth(), roughBitmap.getHeight());
			RectF outRect = new RectF(0, 0, dstWidth, dstHeight);
			m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);
			float[] values = new float[9];
			m.getValues(values);
			roughBitmap = cropBitmap(roughBitmap, dstWidth);
			resizedBitmap = getRoundedCornerBitmap(roughBitmap, roundPx);

		} catch (IOException e) {
			Log.e("Image", e.getMessage(), e);
		}

		return resizedBitmap;
	}

	// Crops the centered square of the bitmap and scales it to IMAGE_SIZE
	private static Bitmap cropBitmap(Bitmap bitmap, int IMAGE_SIZE) {
		L.d(TAG, "cropBitmap()");

		Bitmap cropCenterBitmap = null;
		float width_orig = bitmap.getWidth();
		float height_orig = bitmap.getHeight();

		// Takes the square of the shorter side from the middle of the longer one. For example,
		// 250x187 is landscape, so startX = (250 - 187) / 2 = 31, and the 187x187 square is scaled
		// by 200 / 187 to about 200x200. A square input takes the portrait branch with offset 0.
		boolean isLandscape = width_orig > height_orig;
		float scale_factor;

		if (isLandscape) {
			scale_factor = IMAGE_SIZE / height_orig;
		} else {
			scale_factor = IMAGE_SIZE / width_orig;
		}

		Matrix matrix = new Matrix();

		matrix.postScale(scale_factor, scale_factor);

		if (isLandscape) {
			int startX = (int) ((width_orig - height_orig) / 2);
			cropCenterBitmap = Bitmap.createBitmap(bitmap, startX, 0, (int) height_orig, (int) height_orig, matrix,
					true);
		} else {
			int startY = (int) ((height_orig - width_orig) / 2);
			cropCenterBitmap = Bitmap.createBitmap(bitmap, 0, startY, (int) width_orig, (int) (width_orig), matrix, true);
		}
		return cropCenterBitmap;
	}

	/**
	 * Draws a rounded rectangle on a transparent ARGB_8888 canvas as a mask. The bitmap is then
	 * drawn with SRC_IN, so its pixels survive only inside the mask and the corners stay
	 * transparent.
	 */
	private static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int roundPx) {
		L.d(TAG, "getRoundedCornerBitmap()");

		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		int color = 0xff424242;
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	public static final String IMAGES_DIR = Environment.getExternalStorageDirectory() + "/Android/data/"
			+ "lt.jalvabex.igsmalarm" + "/images/";

	public static String saveBitmap(Bitmap bmp) {
		// Names are unique only to the millisecond; a second save within the same millisecond
		// overwrites the first file.
		String fileName = System.currentTimeMillis() + ".iga_img";
		return BitmapUtils.saveBitmap(bmp, IMAGES_DIR, fileName, Bitmap.CompressFormat.PNG);
	}

	/**
	 * Returns the absolute path, or null when storage is not writable or any write step throws;
	 * the error log below runs on both failure paths. Missing folders are created first, and
	 * quality 100 has no effect on PNG.
	 */
	public static String saveBitmap(Bitmap bmp, String filePath, String fileName, Bitmap.CompressFormat type) {
		L.d(TAG, "saveBitmap()");
		boolean externalStorageWriteable = false;
		if (FileUtils.isSDCardWritable()) {
			externalStorageWriteable = true;
		}
		if (externalStorageWriteable) {
			File folder = new File(filePath);
			File imageFile = new File(filePath + File.separator + fileName);
			if (!folder.exists()) {
				folder.mkdirs();
			}

			FileOutputStream out = null;
			try {
				out = new FileOutputStream(imageFile);
				bmp.compress(type, 100, out);
				out.close();
				return imageFile.getAbsolutePath();
			} catch (Exception e) {
				e.printStackTrace();
				if (out != null) {
					try {
						out.close();
					} catch (IOException closeError) {
						closeError.printStackTrace();
					}
				}
			}
		}

		L.e(TAG, "saveBitmap() > isSDCardWritable: " + externalStorageWriteable);
		return null;
	}

	public static Drawable getDrawable(Context context, String imagePath) {
		Drawable image = null;
		try {
			// A path containing "drawable" is resolved by name against this package. An unknown
			// name gives id 0, whose lookup throws Resources.NotFoundException and ends in null.
			if (imagePath.contains("drawable")) {
				int imageResource = context.getResources().getIdentifier(imagePath, null, context.getPackageName());
				image = context.getResources().getDrawable(imageResource);
			} else {
				image = Drawable.createFromPath(imagePath);
			}

			if (image == null) {
				L.e(TAG, "Can't find image: " + imagePath);
			}
		} catch (Resources.NotFoundException e) {
			L.e(TAG, "Can't find image: " + imagePath);
		}

		return image;
	}

	public static Bitmap getBitmap(Context context, String imagePath) {
		Bitmap image;

		// Same resource-or-file rule as getDrawable, but lookup exceptions are not caught here; a
		// null decode result is logged and returned.
		if (imagePath.contains("drawable")) {
			int imageResource = context.getResources().getIdentifier(imagePath, null, context.getPackageName());
			image = BitmapFactory.decodeResource(context.getResources(), imageResource);
		} else {
			image = BitmapFactory.decodeFile(imagePath);
		}

		if (image == null) {
			L.e(TAG, "Can't find image: " + imagePath);
		}

		return image;
	}

}
