/*
 * Downloads an image from a URL and decodes it into a bitmap, blocking the caller until the
 * download ends.
 */
package com.cocos.push.service.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;

public final class ImageLoader {
    private ImageLoader() {
    }

    // Loads the image at the url on a worker thread (the receiver runs on the main thread) and waits for it; null when it can't be had
    public static Bitmap loadBitmap(Context context, final String url) {
        // A one-element array lets the worker pass its bitmap back, and join makes the worker's
        // write visible to the caller.
        final Bitmap[] result = new Bitmap[1];
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream in = null;
                try {
                    in = new URL(url).openStream();
                    // decodeStream returns null for data that isn't an image, and that null
                    // becomes the result.
                    result[0] = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    LogUtil.error("ImageLoader. load " + url + " failed: " + e);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        });
        thread.start();
        try {
            // Blocks without a timeout until the worker finishes.
            thread.join();
        } catch (InterruptedException e) {
            // An interrupt while waiting returns null at once; the worker keeps running.
            return null;
        }
        return result[0];
    }
}
