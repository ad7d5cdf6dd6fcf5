/*
 * Static helpers for loading, orienting and cropping bitmaps under memory limits. decodeFile runs
 * a bounds-only decode, reads the EXIF orientation, sizes inSampleSize with computeSampleSize
 * against the upright dimensions, decodes, then straightens the result with rotateBitmap.
 * decodeStream skips the bounds pass and relies on sizes already held in the options it is given.
 * cropBitmap fits a bitmap to an exact size, either by centering it on a blank canvas or by
 * scaling it to cover the target and cropping the center. Out-of-memory errors in the decoders and
 * in rotation are logged, and the method then returns null or the unrotated input.
 */
package com.example.launcherskin.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    /**
     * Compute the sample size as a function of minSideLength
     * and maxNumOfPixels.
     * minSideLength is used to specify that minimal width or height of a
     * bitmap.
     * maxNumOfPixels is used to specify the maximal size in pixels that is
     * tolerable in terms of memory usage.
     *
     * The function returns a sample size based on the constraints.
     * When the bitmaps comes is large, we may use inSampleSize > 1
     * to read a subset of the origin source. It reduces the resulting image
     * to correct size and saves memory.
     */
    private static int computeSampleSize(BitmapFactory.Options options,
                                         int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;

        // For a 4000x3000 image with maxNumOfPixels 1,000,000: lowerBound = ceil(sqrt(12)) = 4;
        // with minSideLength 500, upperBound = min(8, 6) = 6.
        int lowerBound = (maxNumOfPixels == -1) ? 1 :
                (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));

        int upperBound = (minSideLength == -1) ? 128 :
                (int) Math.min(
                        Math.floor(w / minSideLength), Math.floor(h / minSideLength));

        // When the pixel cap demands more shrinking than the side limit allows, the cap wins; for
        // example upperBound 2 and lowerBound 4 give 4.
        if (upperBound < lowerBound) {
            // Return the larger one when there is no overlapping zone.
            return lowerBound;
        }

        // Otherwise the side limit decides when it is given (6 in the example above), and the
        // pixel cap decides only when it is the sole constraint.
        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }

    public static Bitmap decodeStream(int targetWidth, int maxPixels,
                                      InputStream is, BitmapFactory.Options options) {
        try {
            if (options == null) {
                options = new BitmapFactory.Options();
            }
            // The size comes from options.outWidth and outHeight as they stand, so those should
            // already hold the image size from a bounds-only decode; a fresh Options carries no
            // such size.
            options.inSampleSize = computeSampleSize(options, targetWidth, maxPixels);
            options.inJustDecodeBounds = false;
            Bitmap b = BitmapFactory.decodeStream(is, null, options);
            return b;
        } catch (OutOfMemoryError e) {
            Log.e("BitmapUtil", "Got oom exception ", e);
            return null;
        }
    }

    public static Bitmap decodeFile(int targetWidth, int maxPixels,
                                    String path, BitmapFactory.Options options) {
        try {
            if (options == null) {
                options = new BitmapFactory.Options();
            }

            int exifOrientation;
            try {
                // A file without readable EXIF falls back to normal orientation and is decoded
                // unrotated.
                ExifInterface exif = new ExifInterface(path);
                exifOrientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (IOException ioe) {
                exifOrientation = ExifInterface.ORIENTATION_NORMAL;
            }

            // This first pass reads only the dimensions and allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            // A size of -1 means the header could not be read; mCancel is set when
            // requestCancelDecode was called on these options.
            if (options.mCancel || options.outWidth == -1
                    || options.outHeight == -1) {
                return null;
            }
            // For 90 and 270 degree images the stored size is swapped, so the sample size is
            // judged on the upright shape; a stored 4000x3000 image tagged ROTATE_90 is sized as
            // 3000x4000.
            if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90
                    || exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                int flippedWidth = options.outWidth;
                options.outWidth = options.outHeight;
                options.outHeight = flippedWidth;
            }
            options.inSampleSize = BitmapUtils.computeSampleSize(
                    options, targetWidth, maxPixels);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            // rotateBitmap recycles the decoded bitmap when it makes a rotated copy, and a null
            // decode passes through unchanged.
            if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                bitmap = BitmapUtils.rotateBitmap(bitmap, 90, null);
            } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                bitmap = BitmapUtils.rotateBitmap(bitmap, 180, null);
            } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                bitmap = BitmapUtils.rotateBitmap(bitmap, 270, null);
            }
            return bitmap;
        } catch (OutOfMemoryError e) {
            Log.e("BitmapUtil", "Got oom exception ", e);
            return null;
        }
    }

    public static Bitmap rotateBitmap(Bitmap source, int degrees,
                                      Matrix rotateMatrix) {
        // A caller-supplied matrix is overwritten with the rotation.
        if (degrees == 0 || source == null) return source;
        if (rotateMatrix == null) rotateMatrix = new Matrix();
        float cx = source.getWidth() / 2.0F;  // use float to reduce the error
        float cy = source.getHeight() / 2.0F;
        rotateMatrix.setRotate(degrees, cx, cy);

        try {
            Bitmap b2 = Bitmap.createBitmap(
                    source, 0, 0, source.getWidth(), source.getHeight(),
                    rotateMatrix, true);
            // createBitmap may return the source itself when nothing changes, so the source is
            // recycled only when a new bitmap was made; after a rotation the caller must use the
            // returned bitmap, not the old reference.
            if (source != b2) {
                source.recycle();
                source = b2;
            }
            return source;
        } catch (OutOfMemoryError ex) {
            // We have no memory to rotate. Return the original bitmap.
            Log.e("BitmapUtil", "Got oom exception ", ex);
            return source;
        }
    }

    /**
     * Produces a bitmap of exactly mPhotoWidth by mPhotoHeight; mOwnBitmap says whether the input
     * may be recycled here, and mMatrix receives the scale in the cover path.
     */
    public static Bitmap cropBitmap(Matrix mMatrix, Bitmap bitmap, int mPhotoWidth, int mPhotoHeight, boolean mFixAspectRatio, boolean mOwnBitmap) {
        Bitmap b = bitmap;
        int w = b.getWidth() - mPhotoWidth;
        int h = b.getHeight() - mPhotoHeight;

        // When the aspect ratio need not be kept and the input is too small in some dimension, it
        // is drawn unscaled and centered on a transparent canvas of the target size. Example:
        // 300x100 into 200x200 gives w 100 and h -100, source rect (50,0,250,100) and destination
        // (0,50,200,150), leaving 50 px bands above and below.
        if (!mFixAspectRatio && (w < 0 || h < 0)) {
            Bitmap copy = Bitmap.createBitmap(mPhotoWidth, mPhotoHeight, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(copy);

            int dx1 = Math.max(0, w / 2);
            int dy1 = Math.max(0, h / 2);
            int dx2 = Math.min(mPhotoWidth, b.getWidth());
            int dy2 = Math.min(mPhotoHeight, b.getHeight());

            Rect from = new Rect(dx1, dy1, dx1 + dx2, dy1 + dy2);
            int x = (mPhotoWidth - from.width()) / 2;
            int y = (mPhotoHeight - from.height()) / 2;

            Rect to = new Rect(x, y, mPhotoWidth - x, mPhotoHeight - y);
            cv.drawBitmap(b, from, to, null);

            if (mOwnBitmap) {
                b.recycle();
            }

            b = copy;
        } else {
            final float bitmapWidthF;
            final float bitmapHeightF;
            float scale;
            bitmapWidthF = b.getWidth();
            bitmapHeightF = b.getHeight();

            // Cover path: the scale makes the relatively shorter side match the target, so the
            // other side overflows and is cropped; 400x200 into 100x100 has ratio 2 > 1, so scale
            // = 100/200 = 0.5, giving 200x100 with x 50 to 150 kept.
            if (bitmapWidthF / bitmapHeightF > (float) mPhotoWidth / mPhotoHeight) {
                scale = (float) mPhotoHeight / bitmapHeightF;
                // Scales from 0.9 to 1 are skipped, and the input is cropped directly without a
                // scaled copy.
                if (scale < .9F || scale > 1F) {
                    mMatrix.setScale(scale, scale);
                } else {
                    mMatrix = null;
                }
            } else {
                scale = (float) mPhotoWidth / bitmapWidthF;
                if (scale < .9F || scale > 1F) {
                    mMatrix.setScale(scale, scale);
                } else {
                    mMatrix = null;
                }
            }

            if (mMatrix != null) {
                b = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), mMatrix, true);
            } else {
                b = bitmap;
            }

            // Once a scaled copy replaces the input, the input is recycled, but only if this
            // method owns it.
            if (mOwnBitmap && b != bitmap) {
                bitmap.recycle();
            }

            // The excess is split evenly between both sides, so the crop is centered.
            int dx = Math.max(0, b.getWidth() - mPhotoWidth);
            int dy = Math.max(0, b.getHeight() - mPhotoHeight);

            Bitmap c = Bitmap.createBitmap(b, dx / 2, dy / 2, mPhotoWidth, mPhotoHeight);

            // The intermediate is recycled when this method owns it or made it as a scaled copy,
            // never when it is an input the caller keeps.
            if (c != b) {
                if (mOwnBitmap || b != bitmap) {
                    b.recycle();
                }
                b = c;
            }
        }

        return b;
    }
}
