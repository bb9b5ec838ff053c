/*
 * Checks NoiseField against fixed numbers: sampleNoise repeats with period 8192 on each axis, the
 * cosine table's first, middle and last entries, and how turbulence adds octaves. Both tests build
 * the field with the same constructor arguments, so every expected value rests on them.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NoiseFieldTest
{
    @Test
    public void sampleNoiseWrapsEvery32Cells()
    {
        NoiseField n = new NoiseField(32, 32, 32, 0, 7);
        int edge = 31 * 256 + 100;   // in the last cell, blending with cell 0
        int s = n.sampleNoise(edge, edge, edge);
        // 8192 is 32 cells of 256, so shifting the point by it along any axis must give the same
        // sample; edge is 8036.
        assertEquals(s, n.sampleNoise(edge - 8192, edge, edge));
        assertEquals(s, n.sampleNoise(edge, edge + 8192, edge));
        assertEquals(s, n.sampleNoise(edge, edge, edge - 8192));
        assertNotEquals(s, n.sampleNoise(edge - 256, edge, edge));
    }

    @Test
    public void tablesAndOctaves()
    {
        NoiseField n = new NoiseField(32, 32, 32, 0, 7);
        assertEquals(0, n.cosTable[0]);
        assertEquals(128, n.cosTable[128]);
        assertEquals(255, n.cosTable[255]);

        int x = 1234, y = 567, z = 89;
        // octave 0 is shifted by 1; octave 3 reads at 8 times the coordinates, shifted by 2
        assertEquals(n.sampleNoise(x, y, z) - 128 >> 1, n.turbulence(x, y, z, 1));
        int third = n.sampleNoise(x << 3, y << 3, z << 3) - 128 >> 2;
        assertEquals(third, n.turbulence(x, y, z, 4) - n.turbulence(x, y, z, 3));
    }
}
