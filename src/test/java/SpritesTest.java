import static org.junit.Assert.*;

import org.junit.Test;

public class SpritesTest
{
    @Test
    public void blendsSpriteWhereWavePointProjects()
    {
        PixelBuffer sprites = new PixelBuffer(16, 16);
        sprites.configure(512, 384, 16, 16, 1, 4);
        for (int i = 0; i < 256; i++)
        {
            sprites.coverage[i] = 20;
            sprites.pixels[i] = 0xffff0000;
        }
        for (int k = 0; k < 4; k++)   // a line at depth 512; t = 0.25 is (456, 292)
            sprites.waves[0].points[k].set(416 + 40 * k, 292, 512);
        sprites.scales[0] = 0.25;
        sprites.computeExtents();

        PixelBuffer target = new PixelBuffer(512, 384);
        target.clear();
        sprites.clearAccumulator();
        sprites.renderSprites(target, 0, 0.004);
        // depthScale 256/512 halves the offset from the centre (256, 192): (356, 242).
        int p = target.pixels[244 * 512 + 358];
        assertTrue((p >> 16 & 0xff) > 0);
        assertEquals(0xff000000, p & 0xff00ffff);
        assertEquals(0xff000000, target.pixels[294 * 512 + 458]);   // where no perspective would put it
        assertEquals(0xff000000, target.pixels[10 * 512 + 10]);

        target.fill(0xff808080);   // grey shows any leftover accumulation too
        sprites.scales[0] = 100.0;   // skips the layer
        sprites.clearAccumulator();
        sprites.renderSprites(target, 0, 0.004);
        assertEquals(0xff808080, target.pixels[244 * 512 + 358]);
    }

    @Test
    public void samplesEveryRowOfASpriteTallerThanItsExtent()
    {
        PixelBuffer sprites = new PixelBuffer(16, 16);
        sprites.configure(512, 384, 16, 16, 1, 4);
        for (int i = 0; i < 256; i++)
        {
            if (i % 16 < 4)   // extent 4, height 16: top half red, bottom half green
            {
                sprites.coverage[i] = 40;
                sprites.pixels[i] = i < 128 ? 0xffff0000 : 0xff00ff00;
            }
        }
        sprites.computeExtents();
        PixelBuffer target = new PixelBuffer(512, 384);
        for (int k = 0; k < 4; k++)   // depth 256: drawn 1:1 at (100, 100)
            sprites.waves[0].points[k].set(100, 100, 256);
        target.clear();
        sprites.clearAccumulator();
        sprites.renderSprites(target, 0, 0.004);
        assertEquals(0xffff0000, target.pixels[102 * 512 + 100]);
        assertEquals(0xff00ff00, target.pixels[112 * 512 + 100]);

        for (int k = 0; k < 4; k++)   // depth 1: 4096 rows high, its top 3008 rows above the screen
            sprites.waves[0].points[k].set(256, 179.5, 1);
        target.clear();
        sprites.clearAccumulator();
        sprites.renderSprites(target, 0, 0.004);
        assertEquals(0xff00ff00, target.pixels[200 * 512 + 300]);   // sprite row (3008 + 200) / 256
    }

    @Test
    public void computeExtentsFindsRightmostCoveredColumn()
    {
        PixelBuffer sheet = new PixelBuffer(4, 12);
        sheet.configure(512, 384, 4, 4, 3, 2);
        sheet.coverage[2 * 4 + 1] = 1;       // layer 0: column 1 (row 2) and column 0 (row 3)
        sheet.coverage[3 * 4 + 0] = 1;
        sheet.coverage[16 + 3] = 1;          // layer 1: column 3 in two rows
        sheet.coverage[16 + 4 + 3] = 1;
        sheet.extent[2] = 7;                 // layer 2 has no coverage
        sheet.computeExtents();
        assertArrayEquals(new int[] {2, 4, 7}, sheet.extent);
    }
}
