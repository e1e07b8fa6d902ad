/*
 * Shrinks an image file in place. It reads the image's size, then decodes it at a power-of-two
 * downsample so the longer side is at most 1024 pixels. It then overwrites the same file as a JPEG
 * at quality 80. Empty or undecodable files are left untouched.
 */
package com.calridex.agrisong.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BmpUtils {
    private static final int MAX_SIDE = 1024;

    public static void cropImageNoPath(File file) {
        if (file.length() == 0) {
            return;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // This first pass decodes only the bounds, filling outWidth and outHeight without
        // allocating pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return;
        }
        int sample = 1;
        // Doubles the sample until the longer side fits. For a 3000 px side, 3000/2 is 1500, still
        // too large, and 3000/4 is 750, so the sample is 4.
        while (Math.max(opts.outWidth, opts.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        // Fresh options, so inJustDecodeBounds is no longer set and real pixels are decoded.
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bmp = BitmapFactory.decodeFile(file.getPath(), opts);
        if (bmp == null) {
            return;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            bmp.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
