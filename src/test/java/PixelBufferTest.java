/*
 * Pins PixelBuffer's per-pixel colour arithmetic, its four-neighbour blur and its overlap copy to
 * exact packed ARGB values. The helper of copies the given pixels into a new buffer's array, so
 * each expectation can be worked from known channels.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PixelBufferTest
{
    static PixelBuffer of(int w, int h, int... pixels)
    {
        PixelBuffer b = new PixelBuffer(w, h);
        System.arraycopy(pixels, 0, b.pixels, 0, pixels.length);
        return b;
    }

    @Test
    public void pixelArithmetic()
    {
        PixelBuffer out = new PixelBuffer(1, 1);
        out.blend(of(1, 1, 0x00ff10fe), of(1, 1, 0x00020203));
        // Each channel is the sum halved: red (255 + 2) >> 1 = 128, green (16 + 2) >> 1 = 9, blue
        // (254 + 3) >> 1 = 128; alpha comes out 0xff.
        assertEquals(0xff800980, out.pixels[0]);

        PixelBuffer a = of(2, 1, 0xffc80a28, 0xffffffff);   // (200, 10, 40), white
        PixelBuffer b = of(2, 1, 0xff64fa3c, 0xff000000);   // (100, 250, 60), black
        // Weights w and 255 - w, then >> 8: red (200 * 128 + 100 * 127) >> 8 = 149, so weight 255
        // turns white into 254.
        assertEquals(0xff958131, a.blendPixel(b, 0, 0, 128));
        assertEquals(0xfffefefe, a.blendPixel(b, 1, 1, 255));

        assertEquals(0xfffefefe, a.multiplyPixel(a, 1, 1));
        assertEquals(0xff3e6300, of(1, 1, 0xffc8643c).multiplyPixel(of(1, 1, 0xff50ff00), 0, 0));

        PixelBuffer c = of(1, 1, 0x00ff8140);
        assertEquals(0xffff8140, c.scaleColor(0, 256));
        assertEquals(0xff7f4020, c.scaleColor(0, 128));
        assertEquals(0xff7f4020, c.shadePixel(0, 128));

        PixelBuffer d = of(1, 1, 0xffc80aff);
        d.addPixel(0, 0x00381401);   // 200 + 56 and 255 + 1 stop at 255
        assertEquals(0xffff1eff, d.pixels[0]);
    }

    @Test
    public void blurIntoSumsFourNeighbours()
    {
        PixelBuffer src = new PixelBuffer(4, 4);
        for (int i = 0; i < 16; i++)
            src.pixels[i] = (i * i << 16) | (i * i / 2 << 8) | i;
        PixelBuffer dst = new PixelBuffer(4, 4);
        dst.fill(0x12345678);
        PixelBuffer.blurInto(src, dst, 2);
        // neighbours of pixel 5 are 1, 4, 6 and 9
        assertEquals(0xff000000 | (134 >> 2 << 16) | (66 >> 2 << 8) | (20 >> 2), dst.pixels[5]);
        // The top and bottom rows keep the fill value, so blurInto leaves them unwritten.
        for (int x = 0; x < 4; x++)
        {
            assertEquals(0x12345678, dst.pixels[x]);
            assertEquals(0x12345678, dst.pixels[12 + x]);
        }
    }

    @Test
    public void copyFromCopiesOverlap()
    {
        PixelBuffer big = of(3, 3, 0, 1, 2, 3, 4, 5, 6, 7, 8);
        PixelBuffer small = new PixelBuffer(2, 2);
        small.copyFrom(big);
        assertArrayEquals(new int[] {0, 1, 3, 4}, small.pixels);

        big.fill(-1);
        big.copyFrom(small);
        assertArrayEquals(new int[] {0, 1, -1, 3, 4, -1, -1, -1, -1}, big.pixels);
    }
}
