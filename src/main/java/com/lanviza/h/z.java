package com.lanviza.h;

public class z {

    /**
     * Convert the YUV color data to RGB color data for Android bitmaps
     *
     * @param dst destination array
     * @param src Source YUV input array (12 bits per pixel)
     * @param w   Width of output
     * @param h   Height of output
     */
    public static void a(int[] dst, byte[] src, int w, int h) {

        // src holds w*h luma bytes, then one row of interleaved V,U bytes per two pixel rows, so
        // it needs at least w*h*3/2 bytes.
        final int frameSize = w * h;

        for (int j = 0, uvp = frameSize, yp = 0; j < h; j++) {
            int u = 0;
            int v = 0;
            int uvo = uvp + ((j >> 1) * w);
            for (int i = 0; i < w; i++, yp++) {
                int y = (0xff & ((int) src[yp])) - 16;
                if (y < 0) y = 0;
                if ((i & 1) == 0) {
                    v = (0xff & src[uvo++]) - 128;
                    u = (0xff & src[uvo++]) - 128;
                }

                int y1192 = 1192 * y;
                int r = (y1192 + 1634 * v);
                int g = (y1192 - 833 * v - 400 * u);
                int b = (y1192 + 2066 * u);

                // Coefficients are scaled by 1024, so 262143 (2^18-1) is the 255 ceiling; the
                // shifts below keep bits 10-17 of each channel.
                r = (r < 0) ? 0 : ((r > 262143) ? 262143 : r);
                g = (g < 0) ? 0 : ((g > 262143) ? 262143 : g);
                b = (b < 0) ? 0 : ((b > 262143) ? 262143 : b);

                dst[yp] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
    }
}
