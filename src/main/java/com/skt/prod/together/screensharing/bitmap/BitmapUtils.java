/*
 * Static helpers that encode a Bitmap as PNG bytes, duplicate it into a new ARGB_8888 bitmap, or
 * draw it into a fixed-size ARGB_8888 bitmap. Each helper returns null when given a null bitmap.
 * The two bitmap helpers draw through a Canvas instead of copying pixels directly.
 */
package com.skt.prod.together.screensharing.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BitmapUtils {
    public static byte[] toPngBytes(Bitmap bitmap) {
        // Stays null when the input is null or writing the PNG throws, so callers must handle a
        // null result.
        byte[] src = null;
        if (bitmap != null) {
            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                src = stream.toByteArray();
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return src;
    }

    public static Bitmap copy(Bitmap src) {
        if (src == null) {
            return null;
        }

        int width = src.getWidth();
        int height = src.getHeight();

        // The copy is always ARGB_8888 whatever the source's config; drawing the full source rect
        // onto an equal destination rect gives a 1:1 pixel copy.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (result != null) {
            Canvas canvas = new Canvas(result);
            Rect src_rect = new Rect(0, 0, width, height);
            Rect dst_rect = new Rect(0, 0, width, height);
            canvas.drawBitmap(src, src_rect, dst_rect, null);
        }
        return result;
    }

    // Draws src at the top-left of a maxWidth x maxHeight bitmap, shrinking any side that exceeds it.
    public static Bitmap scaleBitmap(Bitmap src, int maxWidth, int maxHeight) {
        if (src == null) {
            return null;
        }

        int width = src.getWidth();
        int height = src.getHeight();

        Bitmap result = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
        if (result != null) {
            Canvas canvas = new Canvas(result);
            Rect dst_rect = new Rect();
            Rect src_rect = new Rect(0, 0, width, height);

            // Each branch shrinks only the side that overflows, so the aspect ratio can change: a
            // 2000x500 source drawn into 1080x720 takes the width-only branch and is squeezed into
            // 1080x500, and the rest of the result stays transparent.
            if (width <= maxWidth && height <= maxHeight) {
                dst_rect.set(src_rect);
            } else if (height > maxHeight && width <= maxWidth) {
                dst_rect.set(0, 0, width, maxHeight);
            } else if (height <= maxHeight && width > maxWidth) {
                dst_rect.set(0, 0, maxWidth, height);
            } else if (height > maxHeight && width > maxWidth) {
                dst_rect.set(0, 0, maxWidth, maxHeight);
            }

            canvas.drawBitmap(src, src_rect, dst_rect, null);
        }
        return result;
    }
}
