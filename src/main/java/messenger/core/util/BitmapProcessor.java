/*
 * Decodes image files or byte arrays at reduced resolution, turns file-based decodes upright from
 * their EXIF orientation, and scales or center-crops bitmaps to fixed sizes. Both
 * decodeResizedImage overloads first read only the image bounds, then decode again with a
 * whole-number sample size, so full-resolution pixels are not loaded. getCenteredCropImage scales
 * by the shorter side, then cuts out the middle.
 */
package messenger.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

public class BitmapProcessor {

    private static final String TAG = BitmapProcessor.class.getName();

    /**
     * Scales to exactly the given size with filtering, so the aspect ratio changes whenever it
     * differs from the requested one.
     */
    public static Bitmap resizeBitmap(Bitmap input, int dstWidth, int dstHeight) {
        return Bitmap.createScaledBitmap(input, dstWidth, dstHeight, true);
    }

    public static Bitmap decodeResizedImage(String path, int targetWidth, int targetHeight) {
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        // Bounds-only pass: fills outWidth and outHeight without allocating pixel memory.
        decodeOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, decodeOptions);
        int width = decodeOptions.outWidth;
        int height = decodeOptions.outHeight;

        // The smaller ratio keeps both sides at least the target size: 4000x3000 toward 1000x1000
        // gives min(4, 3) = 3. Integer division gives 0 when the image is smaller than the target,
        // and the platform treats any value below 1 as 1. A zero target dimension throws
        // ArithmeticException.
        int sampleSize = Math.min(width / targetWidth, height / targetHeight);

        decodeOptions.inSampleSize = sampleSize;
        decodeOptions.inJustDecodeBounds = false;
        Bitmap decodedImage = BitmapFactory.decodeFile(path, decodeOptions);

        /** Get orientation */
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        // A failed EXIF read leaves the orientation at normal, so the bitmap is returned
        // unrotated.
        try {
            ExifInterface exif = new ExifInterface(path);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
        }

        /** Rotate bitmap. relative with orientation. */
        if (orientation != ExifInterface.ORIENTATION_NORMAL && decodedImage != null) {
            Matrix matrix = new Matrix();
            // Only the three rotation values add a transform; the mirror and transpose values
            // leave the matrix as identity.
            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;
            }
            // The rotated copy replaces the decoded bitmap; for 90 and 270 degrees its width and
            // height swap.
            decodedImage = Bitmap.createBitmap(decodedImage, 0, 0, decodedImage.getWidth(), decodedImage.getHeight(), matrix, true);
        }
        return decodedImage;
    }

    public static Bitmap decodeResizedImage(byte[] buffer, int targetWidth, int targetHeight) {
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(buffer, 0, buffer.length, decodeOptions);
        int width = decodeOptions.outWidth;
        int height = decodeOptions.outHeight;

        int sampleSize = Math.min(width / targetWidth, height / targetHeight);

        decodeOptions.inSampleSize = sampleSize;
        decodeOptions.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(buffer, 0, buffer.length, decodeOptions);
    }

    public static Bitmap getCenteredCropImage(Bitmap sourceImage, int maxXSize, int maxYSize) {
        // Null or empty input yields null instead of a crop.
        if (sourceImage == null || sourceImage.getWidth() <= 0 || sourceImage.getHeight() <= 0) {
            return null;
        }

        int width = sourceImage.getWidth();
        int height = sourceImage.getHeight();

        float scaleWidth = 0;
        float scaleHeight = 0;

        // Scales the shorter side to its matching maximum: 400x200 with max 100x100 gives factor
        // 100/200 = 0.5, a 200x100 image.
        if (width > height) {
            scaleWidth = scaleHeight = ((float) maxYSize) / height;
        } else {
            scaleWidth = scaleHeight = ((float) maxXSize) / width;
        }

        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // RECREATE THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(sourceImage, 0, 0, sourceImage.getWidth(), sourceImage.getHeight(), matrix,
                true);

        if (resizedBitmap == null || resizedBitmap.getWidth() <= 0 || resizedBitmap.getHeight() <= 0) {
            return null;
        }

        // These offsets centre the crop; for the 200x100 example they are x = 50, y = 0, cutting a
        // 100x100 square.
        int currentCopyX = (resizedBitmap.getWidth() - maxXSize) / 2;
        int currentCopyY = (resizedBitmap.getHeight() - maxYSize) / 2;

        // keeps the crop area inside the resized bitmap
        if (currentCopyX < 0) {
            // If the scaled image is narrower than the requested width, the crop takes the full
            // width from 0, so the result can be smaller than requested.
            currentCopyX = 0;
            maxXSize = resizedBitmap.getWidth();
        }
        if (currentCopyY < 0) {
            currentCopyY = 0;
            maxYSize = resizedBitmap.getHeight();
        }

        return Bitmap.createBitmap(resizedBitmap, currentCopyX, currentCopyY, maxXSize, maxYSize);
    }

}
