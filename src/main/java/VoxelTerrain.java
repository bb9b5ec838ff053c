import java.util.Random;

/**
 * Renders a heightmap by marching one ray per screen column and filling each column from the
 * bottom up. The map is read as 512 x 512 and wraps at every edge.
 */
public class VoxelTerrain {

    // buffer dimensions
    int stride = PixelDemoApplet.width;
    int bufferHeight = PixelDemoApplet.height;
    int rowShift = PixelDemoApplet.rowShift;

    Random rng;

    // height and color map
    byte[] heightMap;
    PixelBuffer texture;
    PixelBuffer skyTexture;

    // camera state
    Vec3 position = new Vec3();
    Vec3 velocity = new Vec3();
    double turnRate;
    double fieldOfView = Math.PI / 4.0;
    int heightOffset = -20;
    int distance = 300;
    int maxSteps = 512;
    double heading = 0.0;

    // optional texture offset
    int offsetX = 0;
    int offsetY = 0;

    // brightness modulation
    boolean useShade = false;
    int shade;
    /**
     * Indexed as (amplitude << 8) + phase. Each entry is 128 plus half the amplitude times
     * sin(phase), so amplitude 255 ranges from about 0 to 255.
     */
    int[] shadeTable = new int[256 * 256];

    // construct renderer from heightmap and textures
    public VoxelTerrain(byte[] heightMap, PixelBuffer texture, PixelBuffer skyTexture) {
        this.heightMap = heightMap;
        this.texture = texture;
        this.skyTexture = skyTexture;

        // build light modulation lookup table
        for (int i = 0; i < 256; i++)
            for (int j = 0; j < 256; j++)
                shadeTable[(i << 8) + j] = (int) ((Math.sin(j / 256.0 * 2.0 * Math.PI) * i) * 0.5 + 128);

        // A fixed seed makes every run start from the same camera placement.
        rng = new Random(6);

        // initialize camera
        prepare();
    }

    // randomize camera starting conditions
    public void prepare() {
        heading = 2 * Math.PI * rng.nextDouble();
        position.x = 511 * rng.nextDouble();
        position.y = 511 * rng.nextDouble();
        double dir = 2 * Math.PI * rng.nextDouble();
        velocity.set(Math.cos(dir), Math.sin(dir), 0);
        velocity.setLength(1.0);
        turnRate = 0.002 * (1.0 - 2.0 * rng.nextDouble());
    }

    // render heightfield into pixel buffer
    public void render(PixelBuffer buffer, double time, double lastTime) {
        // advance camera position
        position.x += velocity.x * (time - lastTime) * 0.5;
        position.y += velocity.y * (time - lastTime) * 0.5;

        // update view direction
        heading += (time - lastTime) * turnRate;

        int width = buffer.width;
        double angle = heading - fieldOfView / 2.0;
        double angleStep = fieldOfView / width;
        int col = 0;

        // raymarch through each screen column
        for (int x = 0; x < width; x++) {
            // step vector in 16.16 fixed point
            int dx = (int) (Math.cos(angle) * distance * 65536) >> 9;
            // cos * distance / 512 in 16.16 fixed point. With distance 300 and angle 0, dx is
            // 38400, about 0.59 cells per step.
            int dy = (int) (Math.sin(angle) * distance * 65536) >> 9;
            int rayX = (int) (position.x * 65536);
            int rayY = (int) (position.y * 65536);
            angle += angleStep;

            int bottom = bufferHeight - 1;
            int step;

            // advance ray until it exits vertical range or max distance
            for (step = 0; step < maxSteps; step++) {
                // walk ray forward
                rayX += dx;
                rayY += dy;
                int mapX = rayX >> 16;
                int mapY = rayY >> 16;

                // average of the four diagonal neighbours of (mapX, mapY)
                int height = (heightMap[((mapY - 1) & 511) * 512 + ((mapX - 1) & 511)] + 128
                        + heightMap[((mapY - 1) & 511) * 512 + ((mapX + 1) & 511)] + 128
                        + heightMap[((mapY + 1) & 511) * 512 + ((mapX - 1) & 511)] + 128
                        + heightMap[((mapY + 1) & 511) * 512 + ((mapX + 1) & 511)] + 128) >> 2;

                if (useShade) {
                    // apply sinusoidal brightness modulation
                    height = shadeTable[(height << 8) + (shade)];
                }

                // texel coordinates at twice the map resolution
                int texX = ((rayX >> 15) + offsetX) & texture.width - 1;
                int texY = ((rayY >> 15) + offsetY) & texture.height - 1;

                // project to screen Y
                int lineHeight = ((height << 8) / (step + 1)) + heightOffset;
                if (lineHeight <= 0) lineHeight = 0;
                int span = bottom - lineHeight;

                // A sample is drawn only where it rises past the column's highest drawn row, so
                // nearer terrain hides farther terrain and each pixel is written once.
                if (span > 0) {
                    // The column is full once bottom reaches 0.
                    if (bottom <= 0) break;
                    bottom = lineHeight;
                    // The row offset is a shift, so it assumes stride equals 1 << rowShift.
                    int pixel = col + (lineHeight << rowShift);
                    int colour;

                    // Beyond step 256 the weight 511 - step falls from 255 to 0 at the last step.
                    if (step < 256) {
                        // nearby: read terrain texel
                        colour = texture.pixels[(texY << texture.widthShift) + texX];
                    } else {
                        // distant: blend terrain with sky texture by step
                        colour = texture.blendPixel(skyTexture, (texY << texture.widthShift) + texX, pixel, (511 - step));
                    }

                    // write vertical column
                    for (int fill = 0; fill < span; fill++)
                        buffer.pixels[pixel += stride] = colour;
                }
            }

            // next screen column
            col++;
        }
    }

}
