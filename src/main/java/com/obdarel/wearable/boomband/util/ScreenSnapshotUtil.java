/*
 * Draws a share image: a background drawable stretched to the view's size, the view on top, and an
 * icon in the bottom-right corner. The image is written as one fixed PNG in the public pictures
 * folder. Every failure path returns null instead of throwing.
 */
package com.obdarel.wearable.boomband.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Renders a view over a background with the app icon in a corner into a PNG that other apps can
 * read (the pictures folder of the shared storage), for sharing.
 */
public class ScreenSnapshotUtil {
    /**
     * The name is fixed, so each snapshot overwrites the previous one.
     */
    private static final String FILE_NAME = "boomband_share.png";

    private Context mContext;

    public ScreenSnapshotUtil(Context aContext) {
        mContext = aContext;
    }

    /**
     * @return the absolute path of the PNG, or null when the view is missing or not laid out, or
     *         the file could not be written
     */
    public String createBitmap(View aView, int aIconResId, int aBackgroundResId) {
        // A view that has not been laid out has zero size, and Bitmap.createBitmap would throw on
        // it.
        if (aView == null || aView.getWidth() <= 0 || aView.getHeight() <= 0) {
            return null;
        }
        OutputStream out = null;
        try {
            Bitmap bitmap = Bitmap.createBitmap(aView.getWidth(), aView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The drawing order matters: background first, then the view, then the icon, each over
            // the last.
            Drawable background = mContext.getResources().getDrawable(aBackgroundResId);
            background.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            background.draw(canvas);
            aView.draw(canvas);
            Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(), aIconResId);
            if (icon != null) {
                // The icon's top-left corner is placed so the icon touches the right and bottom
                // edges. For example, a 1080×1920 view with a 144 px icon puts it at (936, 1776).
                canvas.drawBitmap(icon, bitmap.getWidth() - icon.getWidth(), bitmap.getHeight() - icon.getHeight(), null);
            }
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // A missing folder is created; if that fails, the method returns null.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return null;
            }
            File file = new File(dir, FILE_NAME);
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 100 has no effect.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return null;
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            LogUtil.d("ScreenSnapshotUtil", "snapshot failed: " + e);
            return null;
        } finally {
            // The stream is closed on every path, including the early returns inside the try.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    // nothing to do
                }
            }
        }
    }
}
