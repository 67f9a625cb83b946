package com.lanviza.h;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class YuvConverterTest {

    @Test
    public void knownYuvValuesGiveTheirColours() {
        // Two rows of two pixels: luma per pixel, then one V,U pair for all four.
        byte y = (byte) 255;
        int[] white = new int[4];
        z.a(white, new byte[]{y, y, y, y, (byte) 128, (byte) 128}, 2, 2);
        assertArrayEquals(new int[]{0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff}, white);

        int[] black = new int[4];
        z.a(black, new byte[]{16, 0, 16, 16, (byte) 128, (byte) 128}, 2, 2);
        assertArrayEquals(new int[]{0xff000000, 0xff000000, 0xff000000, 0xff000000}, black);

        // Pure red in BT.601 video range: Y 81, U 90, V 240.
        int[] red = new int[2];
        z.a(red, new byte[]{81, 81, (byte) 240, 90}, 2, 1);
        assertArrayEquals(new int[]{0xfffe0000, 0xfffe0000}, red);
    }
}
