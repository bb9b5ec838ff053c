/*
 * Renders VoxelTerrain into a 512x384 screen and checks the resulting pixels. The first test uses
 * a turbulence height map and a ground texture whose texels differ only in blue; it checks that
 * the top-left pixel keeps the sky and that the bottom row shows ground, then renders a later
 * frame and expects a different image. The second test checks shading on ground that is flat at
 * the lowest height.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LandscapeTest
{
    @Test
    public void drawsTerrainUnderSkyAndMovesWithCamera()
    {
        NoiseField noise = new NoiseField(32, 32, 32, 0, 7);
        byte[] heights = new byte[512 * 512];
        for (int i = 0; i < heights.length; i++)
            heights[i] = (byte) Math.max(-127, Math.min(127, noise.turbulence((i & 511) << 4, (i >> 9) << 4, 0, 7)));
        PixelBuffer ground = new PixelBuffer(16, 16);
        for (int i = 0; i < 256; i++)
            ground.pixels[i] = 0xff800000 | i;   // every texel: red 0x80, its index in blue
        ground.widthShift = 4;
        PixelBuffer sky = new PixelBuffer(512, 384);
        sky.fill(0xff0000ff);
        VoxelTerrain terrain = new VoxelTerrain(heights, ground, sky);
        terrain.turnRate = 0;   // so only the camera's position changes between frames

        PixelBuffer screen = new PixelBuffer(512, 384);
        screen.copyFrom(sky);
        terrain.render(screen, 1, 0);
        // The top-left pixel is left as the plain sky colour.
        assertEquals(0xff0000ff, screen.pixels[0]);
        for (int x = 0; x < 512; x++)   // the nearest rows are plain texels
            assertEquals(0xff800000, screen.pixels[383 * 512 + x] & 0xffffff00);
        int[] first = screen.pixels.clone();

        screen.copyFrom(sky);
        terrain.render(screen, 40, 1);
        assertFalse(java.util.Arrays.equals(first, screen.pixels));
    }

    @Test
    public void shadesGroundAtTheLowestHeight()
    {
        byte[] heights = new byte[512 * 512];
        // -128 is the lowest byte value.
        java.util.Arrays.fill(heights, (byte) -128);
        PixelBuffer ground = new PixelBuffer(16, 16);
        ground.fill(0xff00ff00);
        ground.widthShift = 4;
        VoxelTerrain terrain = new VoxelTerrain(heights, ground, new PixelBuffer(512, 384));
        terrain.useShade = true;
        PixelBuffer screen = new PixelBuffer(512, 384);
        terrain.render(screen, 1, 0);
        // With shading on, the expected pixel equals the unshaded texel.
        assertEquals(0xff00ff00, screen.pixels[383 * 512 + 256]);   // flat ground, amplitude 0: height 128
    }
}
