/*
 * Builds a wrapping 3D value-noise field. The constructor fills a 32x32x32 table with seeded
 * random values and precomputes an eased blend curve. sampleNoise splits each coordinate into a
 * cell and an 8-bit fraction and blends the eight surrounding entries. turbulence sums samples
 * taken at doubling frequency. Intermediate values live in shared instance fields, so one instance
 * computes one sample at a time.
 */
import java.util.Random;

/**
 * Three-dimensional noise field built from a 32x32x32 table of random
 * values, with cosine-eased trilinear interpolation.
 */
public class NoiseField
{
    /**
     * The loops and the sampling use these fields, not the constructor arguments; masking with
     * size minus one and the 5 and 10 bit index shifts rely on them being 32.
     */
    private int sizeX = 32, sizeY = 32, sizeZ = 32;
    private int[] noiseData;

    private Random random;

    int cellX, cellY, cellZ;
    int nextX, nextY, nextZ;
    int weightX, weightY, weightZ;
    int sample, total;
    int tableIndex, octave;

    /** Cosine half-period eased blend weights over [0 ... 255]. */
    int[] cosTable;
    int[] octaveShift;
    int[] mulTable;


    /**
     * Build a noise field.
     *
     * @param sizeX     X dimension used to size the data table
     * @param sizeY     Y dimension used to size the data table
     * @param sizeZ     Z dimension used to size the data table
     * @param table     data table to use, 0 = uniform, 1 = gaussian
     * @param seed      random number seed
     */
    public NoiseField(int sizeX, int sizeY, int sizeZ,
                      int table, long seed)
    {
        noiseData = new int[sizeX * sizeY * sizeZ];
        random = new Random(seed);

        for (int z = 0; z < this.sizeZ; z++) {
            for (int y = 0; y < this.sizeY; y++) {
                for (int x = 0; x < this.sizeX; x++)
                {
                    if (table == 0) {
                        // The uniform table holds 0 to 254, because the product is truncated below
                        // 255; the Gaussian table can hold negative values.
                        noiseData[x + (y << 5) + (z << 10)] = (int)(random.nextDouble() * 255);
                    }
                    if (table == 1) {
                        noiseData[x + (y << 5) + (z << 10)] = (int)(random.nextGaussian() * 255);
                    }
                }
            }
        }

        this.cosTable = new int[256];

        for (tableIndex = 0; tableIndex < cosTable.length; tableIndex++) {
            // Rises from 0 at index 0 to 255 at index 255 along half a cosine period; index 191
            // gives about 217.
            cosTable[tableIndex] = (int)((255 - 255 * Math.cos(((double)tableIndex / 255) * Math.PI)) * 0.5);
        }

        octaveShift = new int[10];

        // Shifts run 1, 1, 1, 2, 3 and so on up to 8; turbulence with more than 10 levels throws
        // ArrayIndexOutOfBoundsException.
        for (tableIndex = 0; tableIndex < 10; tableIndex++)
        {
            if (tableIndex <= 1) {
                octaveShift[tableIndex] = 1;
            }
            if (tableIndex > 1) {
                octaveShift[tableIndex] = tableIndex - 1;
            }
        }

        mulTable = new int[256 * 256];

        for (tableIndex = 0; tableIndex < 256; tableIndex++) {
            for (octave = 0; octave < 256; octave++) {
                mulTable[(tableIndex << 8) + octave] = tableIndex * octave;
            }
        }
    }


    public int sampleNoise(int x, int y, int z)
    {
        cellX = x >> 8;
        cellY = y >> 8;
        cellZ = z >> 8;

        // 255 minus the fraction weights the lower cell: x = 832 is cell 3 with fraction 64, so
        // the index is 191 and the weights are 217 for cell 3 and 38 for cell 4.
        weightX = 255 - x + (cellX << 8);
        weightY = 255 - y + (cellY << 8);
        weightZ = 255 - z + (cellZ << 8);

        weightX = cosTable[weightX];
        weightY = cosTable[weightY];
        weightZ = cosTable[weightZ];

        cellX &= sizeX - 1;
        cellY &= sizeY - 1;
        cellZ &= sizeZ - 1;

        nextX = (cellX + 1) & (sizeX - 1);
        nextY = (cellY + 1) & (sizeY - 1);
        nextZ = (cellZ + 1) & (sizeZ - 1);

        cellY <<= 5;
        nextY <<= 5;
        cellZ <<= 10;
        nextZ <<= 10;

        // Blends along x, then y, then z; each pass shifts by 8 while the weights sum to 255, so
        // eight corners of 200 yield 199, then 198, then 197.
        sample = ((((((noiseData[cellX + cellY + cellZ] * weightX
                       + noiseData[nextX + cellY + cellZ] * (255 - weightX)) >> 8) * weightY
                      + (((noiseData[cellX + nextY + cellZ] * weightX
                           + noiseData[nextX + nextY + cellZ] * (255 - weightX)) >> 8)
                          * (255 - weightY))) >> 8) * weightZ
                    + ((((noiseData[cellX + cellY + nextZ] * weightX
                          + noiseData[nextX + cellY + nextZ] * (255 - weightX)) >> 8) * weightY
                         + (((noiseData[cellX + nextY + nextZ] * weightX
                              + noiseData[nextX + nextY + nextZ] * (255 - weightX)) >> 8)
                             * (255 - weightY))) >> 8)
                       * (255 - weightZ)) >> 8);

        return sample;
    }


    public int turbulence(int x, int y, int z, int levels)
    {
        total = 0;

        for (octave = 0; octave < levels; octave++) {
            // Subtracting 128 centres a uniform sample on zero, and each octave doubles the
            // coordinates for finer detail.
            total += ((sampleNoise(x, y, z) - 128) >> octaveShift[octave]);
            x <<= 1; y <<= 1; z <<= 1;
        }

        return total;
    }

}
