import static org.junit.Assert.*;

import org.junit.Test;

public class RotozoomTest
{
    // Each texel holds its own index, so a block's value names the texel it shows.
    static PixelBuffer texture()
    {
        PixelBuffer tex = new PixelBuffer(256, 256);
        for (int i = 0; i < tex.pixelCount; i++)
            tex.pixels[i] = i;
        return tex;
    }

    static void assertBlock(PixelBuffer b, int x, int y, int texel)
    {
        int i = y * b.width + x;
        assertEquals(texel, b.pixels[i]);
        assertEquals(texel, b.pixels[i + 1]);
        assertEquals(texel, b.pixels[i + b.width]);
        assertEquals(texel, b.pixels[i + b.width + 1]);
    }

    @Test
    public void rotatesTextureByAngle()
    {
        PixelBuffer tex = texture();
        PixelBuffer screen = new PixelBuffer(32, 160);
        screen.angle = Math.PI / 2;
        screen.centerX = 40.25;
        screen.centerY = 5.25;
        // The block 64 pixels above the centre, (0, -64), turns by pi/2 into (64, 0), radius 64.
        // Mode 0 shrinks it by f = 1 + 64/512 and adds twice the centre (80.5, 10.5).
        screen.rotateTexture(tex, 0, 20000.0);
        assertBlock(screen, 16, 16, 10 * 256 + (int) (80.5 + 64 / (1 + 64 / 512.0)));
        // The block below the centre turns to (-64, 0).
        assertBlock(screen, 16, 144, 10 * 256 + (int) (80.5 - 64 / (1 + 64 / 512.0)));

        // Mode 1: f = r * r / divisor = 2, so x = 80.5 + 64 / 2.
        screen.rotateTexture(tex, 1, 2048.0);
        assertBlock(screen, 16, 16, 10 * 256 + 112);
        // Mode 2: f = 1 multiplies, and the centre is not doubled: x = 40.25 + 64.
        screen.rotateTexture(tex, 2, 4096.0);
        assertBlock(screen, 16, 16, 5 * 256 + 104);
    }
}
