/*
 * Loads an image file as a bitmap scaled to a requested height, with the width following the
 * file's aspect ratio, and turned upright using its EXIF orientation. loadScaled runs three steps
 * in a fixed order: it reads the rotation, then the file bounds, then decodes. Each step leaves
 * its result in a field (rotation, targetWidth, targetHeight) that the later steps read. So the
 * private helpers only work when called through loadScaled, and one instance should not load two
 * images at once.
 */
package com.music.video.player.hdxo.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;

public class BitmapLoader {

    private Context context;

    float rotation;

    private int
            targetWidth,
            targetHeight;

    public BitmapLoader(Context context) {
        this.context = context;
    }

    /**
     * Returns null if the file can't be decoded or read; an unreadable file also shows a toast.
     */
    public Bitmap loadScaled(String photoPath, int targetDimension) {
        rotation = readExifRotation(photoPath);

        readBounds(photoPath, targetDimension);

        return decodeSampled(photoPath, targetWidth, targetHeight);
    }

    /**
     * For example, a 4000x3000 file with targetDimension 600 gives targetWidth 800 (600 * 1.333)
     * and targetHeight 600.
     */
    private void readBounds(String photoPath, int targetDimension) {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(photoPath, bmOptions);

        targetWidth = (int) (targetDimension * ((float) bmOptions.outWidth / bmOptions
                .outHeight));
        targetHeight = targetDimension;
    }

    /**
     * Decoding happens in two stages: power-of-two subsampling first, which saves memory, then a
     * matrix for the exact size. For example, width 4000 and reqWidth 800 halve to 2000, then
     * 1000, and stop because 500 is not above 800. That gives inSampleSize 4, and scaleX =
     * 800/1000 = 0.8.
     */
    private Bitmap decodeSampled(String path, int reqWidth, int reqHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // A bounds-only decode reads the stream, so the full decode below opens a fresh
            // stream.
            try (FileInputStream in = new FileInputStream(path)) {
                BitmapFactory.decodeStream(in, null, options);
            }

            int height = options.outHeight;
            int width = options.outWidth;
            int inSampleSize = 1;

            while (width / 2 > reqWidth) {
                width = width / 2;
                height = height / 2;
                inSampleSize *= 2;
            }

            float scaleX = (float) reqWidth / width;
            float scaleY = (float) reqHeight / height;

            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inSampleSize = inSampleSize;
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap sampledSrcBitmap;
            try (FileInputStream in = new FileInputStream(path)) {
                sampledSrcBitmap = BitmapFactory.decodeStream(in, null, options);
            }

            if (sampledSrcBitmap == null) {
                return null;
            }

            Matrix matrix = new Matrix();
            // The scale is applied before the rotation, so reqWidth and reqHeight refer to the
            // unrotated image. A 90 or 270 degree turn then swaps the output's width and height.
            matrix.postScale(scaleX, scaleY);
            matrix.postRotate(rotation);

            return Bitmap.createBitmap(sampledSrcBitmap, 0, 0, sampledSrcBitmap
                    .getWidth(), sampledSrcBitmap.getHeight(), matrix, true);
        } catch (IOException e) {
            ToastUtil.showToast(context, "Image format not supported...please choose other image...", Toast.LENGTH_SHORT);
        }
        return null;
    }

    /**
     * Only the three pure rotation tags give a non-zero angle. Flipped or transposed orientations,
     * a missing tag and a read error all give 0.
     */
    private float readExifRotation(String photoPath) {
        try {
            ExifInterface exifInterface = new ExifInterface(photoPath);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                return 90;
            }

            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                return 180;
            }

            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                return 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return 0;
    }
}
