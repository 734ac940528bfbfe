/*
 * Turns one planar I420 frame into packed ARGB ints using integer fixed-point math. The output
 * array is made once in the constructor; convert overwrites and returns that same array on each
 * call. release replaces it with an empty one.
 */
package com.skt.trtc.render;

/**
 * Converts I420 camera frames (Y plane, then U and V at half size) of a fixed size into ARGB
 * pixels (BT.601, video range), one int a pixel, row by row.
 */
public class ImageConverter {
    private final int width;
    private final int height;
    private int[] pixels;

    public ImageConverter(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int[] convert(byte[] i420) {
        final int frameSize = width * height;
        final int chromaWidth = (width + 1) / 2;
        final int uOffset = frameSize;
        // Chroma planes round up for odd sizes: width 5 gives chromaWidth 3, and V starts after
        // U's chromaWidth * ceil(height/2) bytes.
        final int vOffset = frameSize + chromaWidth * ((height + 1) / 2);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int y = (i420[row * width + col] & 0xff) - 16;
                int chroma = (row / 2) * chromaWidth + col / 2;
                int u = (i420[uOffset + chroma] & 0xff) - 128;
                int v = (i420[vOffset + chroma] & 0xff) - 128;
                // Coefficients are the BT.601 factors scaled by 1024 and undone by >>10. For y =
                // 235 and u = v = 128: c = 1192*219 = 261048, and >>10 gives 254 for every
                // channel.
                int c = 1192 * Math.max(y, 0);
                int r = clamp((c + 1634 * v) >> 10);
                int g = clamp((c - 833 * v - 400 * u) >> 10);
                int b = clamp((c + 2066 * u) >> 10);
                pixels[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return pixels;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void release() {
        pixels = new int[0];
    }
}
