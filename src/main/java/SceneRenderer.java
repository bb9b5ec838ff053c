/**
 * Renders a scene using an adaptive tiling algorithm.
 */
public class SceneRenderer
{
    /**
     * Pixel indices everywhere are (y << rowShift) + x, so rows lie 1 << rowShift pixels apart.
     */
    int width = PixelDemoApplet.width;
    int height = PixelDemoApplet.height;
    static int rowShift = PixelDemoApplet.rowShift;

    /**
     * Tiles are 8x8; xShift and yShift must stay log2 of blockW and blockH because fillQuad and
     * computeShadows divide edge differences by shifting rather than by the block size.
     */
    int blockW = 8;
    int blockH = 8;
    static int xShift = 3;
    static int yShift = 3;

    /** Eye position. */
    Vec3 eye;

    /** Position of the light source. */
    Vec3 sourcePos = new Vec3(0, 100, 480);

    /** Number of primitives in the scene. */
    int primitiveCount = 0;
    /**
     * Filled by addPrimitive after allocate; only the first primitiveCount entries are set, and a
     * primitive's index here is what primIndex, visible, hitList and shadowers refer to.
     */
    Primitive[] primitives;

    /** distance at which something is assumed to be background or sky. */
    static double farDistance = 3280;
    /**
     * alphaFromDepth keeps full brightness closer than this and fades linearly to zero at
     * farDistance.
     */
    double nearDistance = 2000;

    /** Sample array used to store our four corners. */
    Sample[] corners = new Sample[4];
    Sample[] prevCorners = new Sample[4];

    /** List of primitives in context at each corner of the current tile. */
    int[] visible = new int[4];
    /**
     * Distinct shadower indices gathered from one tile's four corners, so traceList tests each
     * pixel only against those instead of every primitive.
     */
    int hitCount; int[] hitList;

    /** Sample used as a probe in the renderTiles method. */
    Sample probe = new Sample();

    /** Scratchpad sample. */
    Sample scratch = new Sample();

    /**
     * cornerPos holds the view rectangle's corners at the view distance; fillCoarseGrid reads
     * cornerWorld as upper left, upper right, lower left and lower right.
     */
    Vec3[] cornerPos = new Vec3[4];
    Vec3[] cornerWorld = new Vec3[4];
    Vec3 scratchVec = new Vec3();

    /**
     * coarseGrid has one point per tile corner and fineGrid one point per pixel of a tile;
     * PatchGrid interpolation leaves out end points, so points fall strictly between the corners
     * they are built from.
     */
    PatchGrid coarseGrid, fineGrid;

    /** Array used to keep trace of visits. */
    int[] visitMark; int[][] cornerIdx; int cell;
    /**
     * visitMark holds the frame in which each coarse point was last traced, cornerIdx[c][tile]
     * gives corner c's coarse index, and energy holds per-point light values for computeShadows.
     */
    int[] cellMask;
    int[] energy;
    Sample[] cellSamples;

    /** Running sum of alpha values of the primitives shadowing a sample. */
    double alphaSum;

    /** Pointer back to the software renderer. */
    SoftwareRenderer renderer;


    /**
     * Create a SceneRenderer from a SoftwareRenderer
     *
     * @param renderer   pointer back to the renderer passed in
     */
    public SceneRenderer(SoftwareRenderer renderer)
    {
        this.renderer = renderer;
        eye = new Vec3();

        cornerPos[0] = new Vec3(-Camera.halfWidth, -Camera.halfHeight, Camera.viewDistance);
        cornerPos[1] = new Vec3(Camera.halfWidth, -Camera.halfHeight, Camera.viewDistance);
        cornerPos[2] = new Vec3(-Camera.halfWidth, Camera.halfHeight, Camera.viewDistance);
        cornerPos[3] = new Vec3(Camera.halfWidth, Camera.halfHeight, Camera.viewDistance);

        // cornerTmp is already non-null here because field initializers run before the constructor
        // body, even though its declaration comes later.
        for (int i = 0; i < 4; i++) {
            cornerWorld[i] = new Vec3();
            corners[i] = new Sample();
            cornerTmp[i] = new Vec3();
        }

        // One more point than tiles on each axis, so a width of 320 gives 41 columns.
        coarseGrid = new PatchGrid((width / blockW) + 1, (height / blockH) + 1);
        fineGrid = new PatchGrid(blockW, blockH);

        cellSamples = new Sample[coarseGrid.total];

        for (int i = 0; i < coarseGrid.total; i++) {
            cellSamples[i] = new Sample();
        }

        visitMark = new int[coarseGrid.total];
        cornerIdx = new int[4][coarseGrid.total];
        cellMask = new int[coarseGrid.total];
        energy = new int[coarseGrid.total];

        // k advances once per tile and once more per tile row, skipping the last coarse column, so
        // k equals the tile's upper left coarse index; with 41 columns the first tile of the
        // second row gets 41.
        int k = 0;

        for (int j = 0; j < height; j += blockH) {
            for (int i = 0; i < width; i += blockW) {
                cornerIdx[0][k] = k;
                cornerIdx[1][k] = k + 1;
                cornerIdx[2][k] = k + coarseGrid.cols;
                cornerIdx[3][k] = k + coarseGrid.cols + 1;
                k++;
            }
            k++;
        }
    }

    /** Per primitive: projected center and projected radius-offset corner of its bounds. */
    Vec3[] boundCorner;
    /**
     * The primitive's own radius, added to the camera-space center in x and y to get boundCorner
     * before projection.
     */
    double[] radius;
    Vec3[] screenCenter;
    /**
     * Counts occlusion tests in traceAll and traceList; renderTiles resets it.
     */
    int testCount;

    Vec3[] cornerTmp = new Vec3[4];

    /** Per primitive block ranges; each countdown toggles its phase bit at the range edges. */
    int[] minBlockX, minBlockY, maxBlockX, maxBlockY;
    int[] countX, countY;
    int[] phaseX, phaseY;
    int[] savedMinX, savedMaxX;
    int[] savedCountX, savedPhaseX;
    int[] cornerSlots;

    int tileFlag;

    /**
     * Sizes every per-primitive array to n and resets primitiveCount, so it must run before
     * addPrimitive; more than n additions throw ArrayIndexOutOfBoundsException. Each coarse sample
     * is sized for n as well.
     */
    public void allocate(int n)
    {
        primitiveCount = 0;
        primitives = new Primitive[n];
        boundCorner = new Vec3[n];
        radius = new double[n];
        screenCenter = new Vec3[n];
        minBlockX = new int[n];
        minBlockY = new int[n];
        maxBlockX = new int[n];
        maxBlockY = new int[n];
        countX = new int[n];
        countY = new int[n];
        phaseX = new int[n];
        phaseY = new int[n];
        savedMinX = new int[n];
        savedMaxX = new int[n];
        savedCountX = new int[n];
        savedPhaseX = new int[n];
        hitList = new int[n];
        cornerSlots = new int[n * 4];

        for (int i = 0; i < coarseGrid.total; i++) {
            cellSamples[i].allocate(n);
        }
    }


    public void addPrimitive(Primitive primitive)
    {
        primitives[primitiveCount++] = primitive;
    }


    /**
     * Called once after each tile, including skipped ones, so countdowns stay in step with the
     * tile column. With minBlockX 3 and maxBlockX 7 the count starts at 3 with phase 0; after tile
     * 2 it reaches 0, reloads to 4 and phase becomes 1, so tiles 3 to 6 are tested. After tile 6
     * it reloads to 4 + 1024 with phase 0.
     */
    public void stepPrimitives(PixelBuffer canvas, int i, int j)
    {
        for (int p = 0; p < primitiveCount; p++)
        {
            if (primitives[p].isVisible())
            {
                countX[p]--;
                if (countX[p] == 0) {
                    countX[p] = (maxBlockX[p] - minBlockX[p]) + (phaseX[p] << 10);
                    phaseX[p]++;
                    phaseX[p] &= 1;
                }
            }
        }
    }


    /**
     * renderTiles and computeShadows read the grid points written here as per-corner directions.
     */
    public void fillCoarseGrid()
    {
        coarseGrid.fillGrid(cornerWorld[0], cornerWorld[1],
                            cornerWorld[2], cornerWorld[3]);
    }


    public void renderTiles(PixelBuffer canvas, int frame, int maxalpha)
    {
        int missed, backgroundCorners, shadowedCorners;
        boolean tested;

        int n              = 0;
        int nPrims         = 0;
        int nPix           = 0;
        int quadIndex      = 0;

        int pixel        = 0;

        // The first pass projects each visible primitive's bounds to a block range and sets its
        // countdowns; the second pass walks the tiles.
        testCount = 0;

        for (int p = 0; p < primitiveCount; p++)
        {
            if (primitives[p].isVisible())
            {
                // The center is moved into camera space, and the bound corner is offset by the
                // radius in x and y before both are projected.
                screenCenter[p] = new Vec3(primitives[p].getCenter());
                screenCenter[p].subtract(eye);
                renderer.camera.rotate(screenCenter[p]);
                radius[p] = primitives[p].getRadius();
                boundCorner[p] = new Vec3(screenCenter[p]);
                boundCorner[p].x += radius[p];
                boundCorner[p].y += radius[p];
                screenCenter[p].project(frame, renderer.projection);
                boundCorner[p].project(frame, renderer.projection);

                // The far edge is the corner and the near edge is the corner mirrored through the
                // center, each widened by one block: center 100 and corner 130 give blocks 7 to
                // 17.
                minBlockX[p] = (2 * screenCenter[p].screenX - boundCorner[p].screenX) / blockW - 1;
                maxBlockX[p] = boundCorner[p].screenX / blockW + 1;
                minBlockY[p] = (2 * screenCenter[p].screenY - boundCorner[p].screenY) / blockH - 1;
                maxBlockY[p] = boundCorner[p].screenY / blockH + 1;

                // A range starting at or before column 0 begins inside, with phase 1, counting
                // down to maxBlockX; otherwise it begins outside, with phase 0, counting down to
                // minBlockX.
                if (minBlockX[p] <= 0) {
                    minBlockX[p] = 0;
                    phaseX[p] = 1;
                    countX[p] = maxBlockX[p];
                }
                else {
                    countX[p] = minBlockX[p];
                    phaseX[p] = 0;
                }
                // A range wholly left of the screen gets a count of 100000 and phase 0, so it
                // stays untested across the row.
                if (maxBlockX[p] < 0) {
                    maxBlockX[p] = 0;
                    countX[p] = 100000;
                    phaseX[p] = 0;
                }

                // The Y range follows the same rules but is counted down once per tile row.
                if (minBlockY[p] <= 0) {
                    minBlockY[p] = 0;
                    phaseY[p] = 1;
                    countY[p] = maxBlockY[p];
                }
                else {
                    countY[p] = minBlockY[p];
                    phaseY[p] = 0;
                }
                if (maxBlockY[p] < 0) {
                    maxBlockY[p] = 0;
                    countY[p] = 100000;
                    phaseY[p] = 0;
                }

                // The X state is saved once here and restored after each tile row, because the X
                // countdown is consumed across a row.
                savedMinX[p] = minBlockX[p];
                savedMaxX[p] = maxBlockX[p];
                savedPhaseX[p] = phaseX[p];
                savedCountX[p] = countX[p];
            }
            else {
                // Primitives that are not visible get phase 1 on both axes and are never stepped,
                // so the corner test on every tile includes them.
                phaseX[p] = 1;
                savedPhaseX[p] = 1;
                phaseY[p] = 1;
            }
        }


        // quadIndex is the tile's upper left coarse index; it advances per tile and once more per
        // tile row.
        for (int tileY = 0; tileY < height; tileY += blockH)
        {
            for (int tileX = 0; tileX < width; tileX += blockW)
            {
                backgroundCorners = 0;
                shadowedCorners = 0;
                tileFlag = 0;

                for (int i = 0; i < 4; i++)
                {
                    cell = cornerIdx[i][quadIndex];

                    // Corners shared by neighbouring tiles are traced once per frame and reused
                    // after that; frame must differ from the previous call's value, and since
                    // visitMark starts at zero, a first frame of 0 would reuse untraced samples.
                    if (visitMark[cell] != frame)
                    {
                        visitMark[cell] = frame;
                        // Depth starts at farDistance so that a corner no primitive changes reads
                        // as background when it is reused.
                        cellSamples[cell].depth = farDistance;
                        cellSamples[cell].shadowerCount = 0;

                        // missed counts primitives that missed or lay outside their block range. If
                        // all did, the corner counts as background.
                        missed = 0;

                        for (int p = 0; p < primitiveCount; p++)
                        {
                            // Only primitives whose tile lies inside both their X and Y block
                            // ranges are intersected; the rest count as missed.
                            if ((phaseX[p] & phaseY[p]) == 1)
                            {
                                if (!primitives[p].intersect(eye, coarseGrid.gridPoints[cell], cellSamples[cell])) {
                                    missed += 1;
                                }
                            }
                            else {
                                missed++;
                            }
                        }

                        // With no primitives, missed and primitiveCount are both 0, so every
                        // corner is background.
                        if (missed == primitiveCount) {
                            backgroundCorners++;
                        }

                        // shade is 255 minus the clamped alpha sum of the shadowing primitives,
                        // faded by depth. Unshadowed corners keep 255 and get their depth fade
                        // only when filled.
                        if (traceAll(cellSamples[cell]))
                        {
                            int shadow = (int)alphaSum;
                            if (shadow > maxalpha) {
                                shadow = maxalpha;
                            }

                            int g = 255 - shadow;
                            // With alphaSum 100 and maxalpha 200, g is 155; at depth 2640 the fade
                            // is 127, so shade is 155*127 >> 8 = 76. A shadowed shade is at most
                            // 255*255 >> 8 = 254.
                            g = (g * alphaFromDepth(cellSamples[cell].depth)) >> 8;

                            cellSamples[cell].shade = g;
                            shadowedCorners++;
                        }
                        else {
                            cellSamples[cell].shade = 255;
                        }
                    }

                    else
                    {
                        if (cellSamples[cell].depth >= farDistance) {
                            backgroundCorners++;
                        }
                        // Traced shadowed shades never reach 255, so a shade other than 255
                        // identifies a shadowed corner on reuse.
                        if (cellSamples[cell].shade != 255) {
                            shadowedCorners++;
                        }
                    }


                    // Stores a reference to the shared cell sample, replacing the Sample the
                    // constructor put in corners.
                    corners[i] = cellSamples[cell];
                }


                if (backgroundCorners != 4)
                {
                    // When all four corners lie on one primitive and none is background, the tile
                    // may be filled by interpolating the corners instead of tracing each pixel.
                    if ((corners[0].primIndex == corners[1].primIndex)
                        && (corners[1].primIndex == corners[2].primIndex)
                        && (corners[2].primIndex == corners[3].primIndex)
                        && (backgroundCorners == 0))
                    {
                        if (shadowedCorners == 4)
                        {
                            int g0 = corners[0].shade, g1 = corners[1].shade;
                            int g2 = corners[2].shade, g3 = corners[3].shade;
                            int avg = (g0 + g1 + g2 + g3) >> 2;
                            int d0 = g0 - avg, d1 = g1 - avg;
                            int d2 = g2 - avg, d3 = g3 - avg;

                            // Shades must lie close to their mean: 100, 110, 90, 100 sum to 200
                            // and are filled, while 100, 160, 100, 100 sum to 2700 and fall
                            // through to per-pixel tracing.
                            if ((d0*d0) + (d1*d1) + (d2*d2) + (d3*d3) < 2500) {
                                // The whole tile takes corners[0]'s texture and depth.
                                fillQuad(tileX, tileY, blockW, blockH, xShift, yShift,
                                         corners[0].texU, corners[0].texV, corners[0].shade, corners[1].texU, corners[1].texV, corners[1].shade,
                                         corners[2].texU, corners[2].texV, corners[2].shade, corners[3].texU, corners[3].texV, corners[3].shade,
                                         canvas, corners[0].texture, renderer.depthBuffer, (int)corners[0].depth);

                                // Stepping and advancing quadIndex before continue keeps the
                                // countdowns and the coarse index aligned with the next tile.
                                stepPrimitives(canvas, tileX, tileY);
                                quadIndex++; continue;
                            }
                        }

                        if (shadowedCorners > 4)
                        {
                            fillQuad(tileX, tileY, blockW, blockH, xShift, yShift,
                                     corners[0].texU, corners[0].texV, corners[0].shade, corners[1].texU, corners[1].texV, corners[1].shade,
                                     corners[2].texU, corners[2].texV, corners[2].shade, corners[3].texU, corners[3].texV, corners[3].shade,
                                     canvas, corners[0].texture, renderer.depthBuffer, (int)corners[0].depth);
                            stepPrimitives(canvas, tileX, tileY);
                            quadIndex++; continue;
                        }

                        // With no corner shadowed, each corner's brightness is its depth fade
                        // alone.
                        if (shadowedCorners == 0)
                        {
                            fillQuad(tileX, tileY, blockW, blockH, xShift, yShift,
                                     corners[0].texU, corners[0].texV, alphaFromDepth(corners[0].depth),
                                     corners[1].texU, corners[1].texV, alphaFromDepth(corners[1].depth),
                                     corners[2].texU, corners[2].texV, alphaFromDepth(corners[2].depth),
                                     corners[3].texU, corners[3].texV, alphaFromDepth(corners[3].depth),
                                     canvas, corners[0].texture, renderer.depthBuffer, (int)corners[0].depth);

                            stepPrimitives(canvas, tileX, tileY);
                            quadIndex++; continue;
                        }
                    }

                    // Per-pixel path: fineGrid gets one point per pixel of this tile, row-major,
                    // matching the order in which nPix walks them.
                    fineGrid.fillGrid(coarseGrid.gridPoints[quadIndex],
                                      coarseGrid.gridPoints[quadIndex + 1],
                                      coarseGrid.gridPoints[quadIndex + coarseGrid.cols],
                                      coarseGrid.gridPoints[quadIndex + coarseGrid.cols + 1]);

                    nPrims = 0;

                    // visible collects the distinct primitives hit at the tile's non-background
                    // corners, at most four, which matches its length.
                    for (int v = 0; v < 4; v++)
                    {
                        if (corners[v].depth < farDistance)
                        {
                            if (nPrims > 0)
                            {
                                tested = true;

                                for (int s = 0; s < nPrims; s++)
                                {
                                    if (corners[v].primIndex == visible[s]) {
                                        tested = false;
                                    }
                                }

                                if (tested)
                                {
                                    visible[nPrims] = corners[v].primIndex;
                                    nPrims++;
                                }
                            }
                            else
                            {
                                visible[0] = corners[v].primIndex;
                                nPrims += 1;
                            }
                        }
                    }

                    // hitList gets the union of the corners' shadower lists without duplicates;
                    // while hitCount is 0 the current shadower is the first of its corner, so
                    // index 0 is the same entry.
                    hitCount = 0;

                    for (int v = 0; v < 4; v++)
                    {
                        if (corners[v].shadowerCount > 0)
                        {
                            for (int s = 0; s < corners[v].shadowerCount; s++)
                            {
                                if (hitCount > 0)
                                {
                                    tested = true;

                                    for (int t = 0; t < hitCount; t++)
                                    {
                                        if (corners[v].shadowers[s] == hitList[t]) {
                                            tested = false;
                                        }
                                    }

                                    if (tested)
                                    {
                                        hitList[hitCount] = corners[v].shadowers[s];
                                        hitCount++;
                                    }
                                }
                                else
                                {
                                    hitList[0] = corners[v].shadowers[0];
                                    hitCount += 1;
                                }
                            }
                        }
                    }

                    nPix = 0;

                    for (int py = tileY; py < tileY + blockH; py++)
                    {
                        // pixel is the index of this tile's first pixel in the row.
                        pixel = (py << rowShift) + tileX;

                        for (int px = tileX; px < tileX + blockW; px++)
                        {
                            // Only primitives hit at one of the tile's corners are tested for each
                            // pixel.
                            probe.depth = farDistance;
                            n = 0;

                            for (int p = 0; p < nPrims; p++) {
                                if (primitives[visible[p]].intersect(eye, fineGrid.gridPoints[nPix], probe)) {
                                    n = 1;
                                }
                            }

                            nPix++;

                            // Pixels that no tested primitive hits keep their canvas and depth
                            // buffer values.
                            if (n == 1)
                            {
                                int s;
                                if (traceList(probe))
                                {
                                    s = (int)alphaSum;
                                    if (s > maxalpha) {
                                        s = maxalpha;
                                    }
                                    s = 255 - s;
                                }
                                else {
                                    s = 255;
                                }

                                // Brightness is 255 minus the clamped alpha sum, or 255 when
                                // unshadowed, then scaled by the depth fade.
                                s = (s * alphaFromDepth(probe.depth)) >> 8;

                                if (s != 255) {
                                    // texU and texV are 8.8 fixed point; their integer parts,
                                    // masked to 0 through 255, index a 256x256 texture that wraps.
                                    canvas.pixels[pixel] = probe.texture.shadePixel(((probe.texV >> 8) & 255) * 256 + ((probe.texU >> 8) & 255), s);
                                }
                                else {
                                    canvas.pixels[pixel] = probe.texture.pixels[((probe.texV >> 8) & 255) * 256 + ((probe.texU >> 8) & 255)];
                                }

                                renderer.depthBuffer[pixel] = (int)probe.depth;
                            }

                            pixel++;
                        }
                    }

                    stepPrimitives(canvas, tileX, tileY);
                    quadIndex++;
                }
                else {
                    stepPrimitives(canvas, tileX, tileY);
                    quadIndex++;
                }
            }

            // After each tile row, the Y countdowns step and each primitive's X state is restored
            // for the next row.
            for (int i = 0; i < primitiveCount; i++)
            {
                if (primitives[i].isVisible())
                {
                    countY[i]--;
                    if (countY[i] == 0)
                    {
                        countY[i] = (maxBlockY[i] - minBlockY[i]) + (phaseY[i] << 10);
                        phaseY[i]++;
                        phaseY[i] &= 1;
                    }

                    minBlockX[i] = savedMinX[i];
                    maxBlockX[i] = savedMaxX[i];
                    phaseX[i] = savedPhaseX[i];
                    countX[i] = savedCountX[i];
                }
            }

            // Skips the coarse grid's extra column so that quadIndex lands on the next row's first
            // point.
            quadIndex++;
        }
    }


    public void computeShadows(PixelBuffer canvas, int frame, double area,
                               int rShift, int gShift, int bShift)
    {
        int gridPos = 0;
        double d, dist;
        double blockSize, shadowAlpha = 0;
        int h1, h2, f1, f2, val, dh;
        int cellIndex, offset, pix;


        // Projects the light and a point 20 units off it in x and y; mirroring the offset through
        // the light gives a screen rectangle around it, whose upper left replaces scratchVec's
        // screen position.
        scratchVec.set(sourcePos);

        scratchVec.subtract(eye);

        renderer.camera.rotate(scratchVec);

        Vec3 lightCorner = new Vec3();
        lightCorner.set(scratchVec);

        lightCorner.x += 20;
        lightCorner.y += 20;

        scratchVec.project(frame, renderer.projection);
        lightCorner.project(frame, renderer.projection);

        scratchVec.screenX *= 2; scratchVec.screenY *= 2;
        scratchVec.screenX -= lightCorner.screenX;
        scratchVec.screenY -= lightCorner.screenY;

        // The rectangle is clamped to the screen, and a far corner left of or above the screen
        // becomes 1, not 0.
        if (scratchVec.screenX < 0) {
            scratchVec.screenX = 0;
        }
        if (scratchVec.screenX >= width) {
            scratchVec.screenX = (width - 1);
        }
        if (lightCorner.screenX > width) {
            lightCorner.screenX = width;
        }
        if (lightCorner.screenX < 0) {
            lightCorner.screenX = 1;
        }

        if (scratchVec.screenY < 0) {
            scratchVec.screenY = 0;
        }
        if (scratchVec.screenY >= height) {
            scratchVec.screenY = (height - 1);
        }
        if (lightCorner.screenY > height) {
            lightCorner.screenY = height;
        }
        if (lightCorner.screenY < 0) {
            lightCorner.screenY = 1;
        }


        shadowAlpha = 0;

        // shadowAlpha becomes the fraction of the rectangle whose depth lies beyond the light's
        // camera-space z: 100 such pixels in a 20 by 20 rectangle give 0.25.
        for (int i = scratchVec.screenY; i < lightCorner.screenY; i++)
        {
            for (int j = scratchVec.screenX; j < lightCorner.screenX; j++)
            {
                if (renderer.depthBuffer[j + (i << rowShift)] > scratchVec.z) {
                    shadowAlpha += 1;
                }
            }
        }

        blockSize = (lightCorner.screenX - scratchVec.screenX) * (lightCorner.screenY - scratchVec.screenY);
        shadowAlpha = (shadowAlpha / blockSize);

        // Inclusive bounds visit every coarse point in the order gridPos counts, so a width of 320
        // gives 41 points per row.
        for (int y = 0; y <= height; y += blockH)
        {
            for (int x = 0; x <= width; x += blockW, gridPos++)
            {
                scratchVec.set(sourcePos);
                scratchVec.subtract(eye);

                // Removing the projection of the eye-to-light vector onto the point's direction
                // leaves its perpendicular part, so dist is how far the light lies from that
                // corner's line of sight; it is held at 1 or more to bound the division.
                d  = -scratchVec.dot(coarseGrid.gridPoints[gridPos]);
                d /= coarseGrid.gridPoints[gridPos].lengthSquared();
                scratchVec.addScaled(coarseGrid.gridPoints[gridPos], d);

                dist = scratchVec.length();
                if (dist < 1) {
                    dist = 1;
                }

                // Energy falls off as one over that distance.
                energy[gridPos] = (int)(shadowAlpha * area * 5e8 / dist);
            }
        }

        cellIndex = 0;
        /* Pixel index of the current tile's upper left corner. */
        offset = 0;

        for (int tileY = 0; tileY < height; tileY += blockH)
        {
            for (int tileX = 0; tileX < width; tileX += blockW)
            {
                h1 = energy[cellIndex];
                h2 = energy[cellIndex + 1];

                // f1 and f2 step the left and right edges per pixel row, dividing by blockH
                // through yShift.
                f1 = (energy[cellIndex + coarseGrid.cols]     - h1) >> yShift;
                f2 = (energy[cellIndex + coarseGrid.cols + 1] - h2) >> yShift;

                // A tile is lit only when its upper left energy exceeds 300; the other corners are
                // not checked.
                if (energy[cellIndex] > 300)
                {
                    for (int py = tileY; py < tileY + blockH; py++)
                    {
                        val = h1;
                        dh  = (h2 - h1) >> xShift;
                        pix = offset + ((py - tileY) << rowShift);

                        for (int px = tileX; px < tileX + blockW; px++)
                        {
                            // Each channel adds the energy shifted down by its own amount.
                            canvas.addRgb(pix, val >> rShift, val >> gShift, val >> bShift);
                            val += dh;
                            pix++;
                        }

                        h1 += f1;
                        h2 += f2;
                    }
                }

                cellIndex++;
                offset += blockW;
            }

            // Tiles add blockW per column, one pixel row in total, so adding blockH - 1 rows lands
            // on the next tile row only when width equals 1 << rowShift: width 256 with rowShift 8
            // gives 256 + 7*256 = 2048 = 8 << 8.
            offset += ((blockH - 1) << rowShift);
            // Skips the extra coarse column, as renderTiles does.
            cellIndex++;
        }
    }


    /**
     * Bilinear fill of a w x h tile. Texture coordinates are 8.8 fixed point and brightness is
     * shifted up 8 bits. Edges step by >> ys per row and across by >> xs per pixel, so w and h
     * must be 1 << xs and 1 << ys. With ul_b 200, ll_b 100 and ys 3, the left brightness falls
     * 12.5 per row. Every pixel's depth entry gets the single value passed as depth.
     */
    static void fillQuad(int tx, int ty, int w, int h, int xs, int ys,
                         int ul_x, int ul_y, int ul_b,
                         int ur_x, int ur_y, int ur_b,
                         int ll_x, int ll_y, int ll_b,
                         int lr_x, int lr_y, int lr_b,
                         PixelBuffer canvas, PixelBuffer texture,
                         int[] depthBuffer, int depth)
    {
        int indexLower;

        // Per-row steps of the left and right edges; brightness carries 8 extra fraction bits so
        // that small steps are not lost to the shift.
        int dlx  = (ll_x - ul_x) >> ys;
        int dly  = (ll_y - ul_y) >> ys;
        int dlb  = ((ll_b - ul_b) << 8) >> ys;
        int drx  = (lr_x - ur_x) >> ys;
        int dry  = (lr_y - ur_y) >> ys;
        int drb  = ((lr_b - ur_b) << 8) >> ys;

        int left  = ul_b << 8;
        int right = ur_b << 8;

        for (int i = ty; i < ty + h; i++)
        {
            // Horizontal steps are recomputed from the current edge values on each row; ul_x 0 and
            // ur_x 2048 with xs 3 step 256, one texel per pixel.
            int dx = (ur_x - ul_x) >> xs;
            int dy = (ur_y - ul_y) >> xs;
            int db = (right - left) >> xs;

            int rx  = ul_x;
            int ry  = ul_y;
            int rl = left;

            indexLower = (i << rowShift) + tx;

            for (int j = tx; j < tx + w; j++)
            {
                // Full brightness copies the texel as is; anything lower goes through shadePixel
                // with the integer brightness.
                if ((rl >> 8) >= 255) {
                    canvas.pixels[indexLower] = texture.pixels[((ry >> 8) & 255) * 256 + ((rx >> 8) & 255)];
                }
                else {
                    canvas.pixels[indexLower] = texture.shadePixel( ((ry >> 8) & 255) * 256 + ((rx >> 8) & 255), (rl >> 8) );
                }

                depthBuffer[indexLower++] = depth;

                rx += dx;
                ry += dy;
                rl += db;
            }

            ul_y += dly;
            ul_x += dlx;
            left += dlb;
            ur_y += dry;
            ur_x += drx;
            right += drb;
        }
    }


    /**
     * Resets alphaSum, then, if the sample's primitive receives shadows, tests every shadow caster
     * against the light-to-point vector, recording each occluder in shadowers and adding its
     * alpha. An occluder with alpha above 230 returns at once, so later occluders are neither
     * recorded nor summed. renderTiles reads alphaSum afterwards.
     */
    private boolean traceAll(Sample sample)
    {
        boolean shadow = false;

        alphaSum = 0;

        if (primitives[sample.primIndex].receivesShadows())
        {
            scratchVec.set(sample.point);
            scratchVec.subtract(sourcePos);

            for (int i = 0; i < primitiveCount; i++)
            {
                if (primitives[i].castsShadows())
                {
                    testCount++;

                    if (primitives[i].occludes(sourcePos, scratchVec))
                    {
                        sample.shadowers[sample.shadowerCount] = i;
                        sample.shadowerCount++;

                        alphaSum += primitives[i].getAlpha();

                        if (primitives[i].getAlpha() > 230) {
                            return true;
                        }

                        shadow = true;
                    }
                }
            }
        }

        return shadow;
    }


    /**
     * Same test as traceAll, but only over the tile's hitList and without recording shadowers.
     */
    private boolean traceList(Sample sample)
    {
        boolean shadow = false;
        alphaSum = 0;

        if (primitives[sample.primIndex].receivesShadows())
        {
            scratchVec.set(sample.point);
            scratchVec.subtract(sourcePos);

            for (int i = 0; i < hitCount; i++)
            {
                int p = hitList[i];
                testCount++;

                if (primitives[p].occludes(sourcePos, scratchVec))
                {
                    alphaSum += primitives[p].getAlpha();

                    if (primitives[p].getAlpha() > 230) {
                        return true;
                    }

                    shadow = true;
                }
            }
        }

        return shadow;
    }


    /**
     * Linear fade: depth 2640 gives 255 - 0.2*640 = 127, and at farDistance the formula gives -1,
     * which the clamp turns into 0.
     */
    private int alphaFromDepth(double depth)
    {
        double alpha;

        if (depth < nearDistance) {
            alpha = 255.0;
        }
        else {
            alpha = 255.0 - (256.0 / (farDistance - nearDistance)) * (depth - nearDistance);
        }

        if (alpha < 0.0) {
            alpha = 0.0;
        }

        return (int)alpha;
    }

}
