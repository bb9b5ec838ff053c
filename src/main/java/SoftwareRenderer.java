/**
 * Renders textured, depth-tested triangles into a pixel buffer from curve-built geometry.
 * flushBuffers snapshots the working vertex pools. update restores them from that snapshot,
 * rebuilds the curves and rebuilds the camera axes and the four view corners. rasterize walks
 * every face, projects its two sides and hands each visible side to drawTriangle through the
 * shared spans, normals and texture fields. drawTriangle fills per-row left and right edge tables,
 * then spans each row, interpolating texture coordinates and depth in 16.16 fixed point against
 * the static depthBuffer. resetDepth is the only method here that refills that buffer, so it must
 * run before the triangles of each frame.
 */
public class SoftwareRenderer {

    SpanBuffer rasterState;

    // vertex pools and their snapshots
    Pool points;
    Pool savedPoints;
    Pool tangents;
    Pool savedTangents;

    SplineCurve polygons;
    SurfaceBuilder builder;
    Environment pipeline;
    Material camera;
    Camera projection;

    Cylinder spiral;

    // allocated cylinder pairs
    Cylinder[] particles;
    Cylinder[] particleTrail;
    /**
     * Next free slot in particles and particleTrail; both arrays hold 1000 entries, so allocating
     * past that total throws ArrayIndexOutOfBoundsException.
     */
    int particleCount = 0;

    // camera vectors
    Vec3 origin;
    Vec3 lookOffset;
    Vec3 eyeOffset;
    Vec3 upVector;
    Vec3 rightVector;
    Vec3 target;
    Vec3 axisX;
    Vec3 axisY;
    Vec3 axisZ;

    int spanIndex;
    int spanTotal;
    int passIndex;
    int childIndex;
    /**
     * Incremented once per rasterize call; its low bit picks which of two vertex and face sets is
     * built, deformed and projected.
     */
    int tickCount;

    // viewport dimensions
    static int tileWidth = PixelDemoApplet.width;
    static int tileHeight = PixelDemoApplet.height;
    static int clipLeft = 0;
    static int clipRight = tileWidth;
    static int clipTop = 0;
    static int clipBottom = tileHeight;

    // triangle vertices, normals and scanline edge tables
    Slice[] spans = new Slice[3];
    Vec3[] normals = new Vec3[3];
    /**
     * Rows touched by the last triangle; maxY starts at clipBottom so the first drawTriangle
     * clears every row.
     */
    int minY = 0;
    int maxY = clipBottom;
    Fragment[] leftEdges = new Fragment[clipBottom];
    Fragment[] rightEdges = new Fragment[clipBottom];
    /**
     * Scratch reference used only to swap a row's left and right fragments.
     */
    Fragment tmpEdge = new Fragment();

    // z-buffer
    static int[] depthBuffer = new int[clipBottom * clipRight];

    SceneRenderer scene;
    Vec3 zeroVec = new Vec3(0.0, 0.0, 0.0);
    PixelBuffer targetBitmap;

    double time;
    BezierCurve sceneRoot;
    BezierCurve collider;
    PixelBuffer texture;
    PixelBuffer fallbackTexture;

    public SoftwareRenderer(PixelBuffer target, PixelBuffer fallback, double fieldOfView) {
        targetBitmap = target;
        fallbackTexture = fallback;
        for (int i = 0; i < 3; i++) {
            spans[i] = new Slice();
            normals[i] = new Vec3();
        }

        // initialize projection and geometry buffers
        projection = new Camera(tileWidth, tileHeight, fieldOfView);

        // savedPoints and savedTangents hold the snapshot taken by flushBuffers.
        points = new Pool(10000, projection);
        tangents = new Pool(10000, projection);
        savedPoints = new Pool(10000, projection);
        savedTangents = new Pool(10000, projection);

        polygons = new SplineCurve(14000, points, tangents);
        rasterState = new SpanBuffer(14000, points, tangents, polygons);
        pipeline = new Environment(points, tangents, polygons, rasterState, projection);
        builder = new SurfaceBuilder(pipeline, 10, 200);
        camera = new Material();

        // derive view direction from camera position
        origin = new Vec3(0, 0, -500);
        this.target = new Vec3();
        lookOffset = new Vec3();
        // lookOffset is the negated origin, (0, 0, 500) here, pointing from the camera back to the
        // world origin.
        lookOffset.set(origin);
        lookOffset.scale(-1.0);
        eyeOffset = new Vec3(0, 0, 100.0);
        upVector = new Vec3(0, -100.0, 0.0);
        rightVector = new Vec3();
        axisX = new Vec3();
        axisY = new Vec3();
        axisZ = new Vec3();

        scene = new SceneRenderer(this);
        scene.eye = origin;
        sceneRoot = builder.getCurve(builder.addCurve(origin, lookOffset));

        collider = new BezierCurve(pipeline, 10, new Vec3(), new Vec3());

        spiral = new Cylinder(10, Math.PI * 2.0, 6.0 * Math.PI);

        particles = new Cylinder[1000];
        particleTrail = new Cylinder[1000];
        tickCount = 0;

        // Bound only after the pipeline is fully constructed.
        pipeline.faces.bind(pipeline);

        // The fragments must exist before clearRange below, which writes into every row.
        for (int i = 0; i < clipBottom; i++) {
            rightEdges[i] = new Fragment();
            leftEdges[i] = new Fragment();
        }

        clearRange(clipTop, clipBottom);
    }

    // save working vertex pools
    public void flushBuffers() {
        // update restores the pools from this snapshot each frame, so per-frame edits never
        // accumulate.
        savedPoints.copyFrom(points);
        savedTangents.copyFrom(tangents);
    }

    // allocate cylinder pairs with given segment count, returns first index
    public int allocate(int count, int segments) {
        // A count of 0 leaves particleCount unchanged and returns it; from empty, allocate(3, 8)
        // returns 0 and a following allocate(2, 8) returns 3.
        for (int j = 0; j < count; j++) {
            particles[particleCount + j] = new Cylinder(segments, 0.0, 0.0);
            particleTrail[particleCount + j] = new Cylinder(segments, 0.0, 0.0);
        }
        particleCount += count;
        return particleCount - count;
    }

    // update camera orientation and scene curves
    public void update(int tick, double time) {
        this.time = time;

        lookOffset.set(origin);
        lookOffset.scale(-1.0);
        // eyeOffset is target minus origin; with target at zero and origin (0, 0, -500) it is (0,
        // 0, 500).
        eyeOffset.set(target.x - origin.x, target.y - origin.y, target.z - origin.z);

        upVector.orthogonalize(eyeOffset);
        rightVector.set(eyeOffset);
        // The right vector is built only after up is orthogonalized, so right, up and eye form a
        // consistent frame.
        rightVector.cross(upVector);

        // The axes are reset to unit vectors every call so the rotations below do not compound
        // across frames.
        axisX.set(1, 0, 0);
        axisY.set(0, 1, 0);

        // build camera orientation and rotate axes
        camera.setPosition(new Vec3(0, 0, 0));
        // Up is flipped only for setOrientation and flipped back, so the stored upVector keeps its
        // sign for the next frame and for upDir below.
        upVector.scale(-1.0);
        camera.setOrientation(rightVector, upVector);
        upVector.scale(-1.0);
        camera.rotate(axisX);
        camera.rotate(axisY);

        builder.getCurve(0).setAxes(axisX, axisY);

        // restore saved vertex pools and rebuild curves
        points.copyFrom(savedPoints);
        tangents.copyFrom(savedTangents);
        builder.getCurve(0).reset();
        builder.finishAll();

        Vec3 rightDir = new Vec3();
        Vec3 upDir = new Vec3();
        Vec3 eyeDir = new Vec3();

        rightDir.set(rightVector);
        upDir.set(upVector);
        upDir.scale(-1.0);
        eyeDir.set(eyeOffset);
        // Normalizing makes each cornerPos component a distance along one axis, so cornerPos (2,
        // 3, 4) becomes 2 right plus 3 down-flipped up plus 4 eye.
        rightDir.setLength(1.0);
        upDir.setLength(1.0);
        eyeDir.setLength(1.0);

        // transform view corners into world space
        for (int i = 0; i < 4; i++) {
            scene.cornerWorld[i].set(0, 0, 0);
            scene.cornerWorld[i].addScaled(rightDir, scene.cornerPos[i].x);
            scene.cornerWorld[i].addScaled(upDir, scene.cornerPos[i].y);
            scene.cornerWorld[i].addScaled(eyeDir, scene.cornerPos[i].z);
        }
    }

    // update collider curve and render scene tiles
    public void draw(int frame, int maxAlpha) {
        collider.setAxes(new Vec3(1, 0, 0), new Vec3(0, 1, 0));
        collider.reset();

        // A collider with no children is only reset, never updated, projected or sorted.
        if (collider.childCount() != 0) {
            collider.update();
            collider.project();
            collider.sort();
        }

        scene.renderTiles(targetBitmap, frame, maxAlpha);
    }

    // rasterize all visible faces, returns number of triangles drawn
    public int rasterize() {
        // Near sections get their detail raised before sort and finish, and only sections with
        // visibility 1 are rebuilt, using the tickCount parity.
        sceneRoot.update();
        sceneRoot.project();

        childIndex = 0;

        // raise detail of near child curves
        while (childIndex < sceneRoot.childCount()) {
            BezierCurve section = sceneRoot.child(childIndex);
            if (section.center().z < 110.0)
                section.setDetail(2);
            childIndex++;
        }

        sceneRoot.sort();
        sceneRoot.finish();

        childIndex = 0;

        // rebuild visible child curves for this pass
        while (childIndex < sceneRoot.childCount()) {
            BezierCurve section = sceneRoot.child(childIndex);
            if (section.visibility() == 1) {
                section.buildVertices(tickCount & 1);
                section.buildFaces(tickCount & 1);
            }
            childIndex++;
        }

        passIndex = tickCount & 1;

        int count = 0;
        // The face count is read once, so faces added during the loop are not drawn this pass.
        spanTotal = pipeline.faces.count;
        spanIndex = 0;

        while (spanIndex < spanTotal) {
            if (pipeline.faces.flags[spanIndex][0] == 0) {
                BezierCurve section = pipeline.faces.owners[spanIndex];

                if (section.visibility() == 1) {
                    // drawTriangle reads this field, so it must be chosen before any side of the
                    // face is drawn.
                    if (section.texture == null)
                        texture = fallbackTexture;
                    else
                        texture = section.texture;

                    if (section.deformer != null)
                        pipeline.faces.deform(spanIndex, passIndex, section);
                    pipeline.faces.project(spanIndex, passIndex);

                    // Each face has two sides of three vertices; only sides flagged visible are
                    // drawn and counted.
                    for (int side = 0; side < 2; side++) {
                        Vec3[] projected = pipeline.faces.screenVertices[spanIndex][side];
                        Vec3[] source = pipeline.faces.vertexNormals[spanIndex][side];
                        Vec3[] scaled = pipeline.faces.texCoords[spanIndex][side];

                        // For env-mapped sections the texture coordinates are the normals doubled;
                        // for others the stored coordinates are used unchanged.
                        for (int vtx = 0; vtx < 3; vtx++)
                            if (section.envMapped)
                                scaled[vtx].set(source[vtx].x * 2.0, source[vtx].y * 2.0, 0.0);

                        if (pipeline.faces.visible[spanIndex][side]) {
                            for (int vtx = 0; vtx < 3; vtx++) {
                                // Depth is truncated to an int for the fixed-point edge walk.
                                spans[vtx].set(projected[vtx].screenX,
                                        projected[vtx].screenY, (int) (projected[vtx].z));
                                normals[vtx].set(scaled[vtx]);
                            }

                            drawTriangle(targetBitmap);
                            count++;
                        }
                    }
                }
            }
            spanIndex++;
        }

        // Incremented after the pass so the next call uses the other parity.
        tickCount++;
        return count;
    }

    // draw single triangle via scanline fill with depth test
    public void drawTriangle(PixelBuffer target) {
        // Only the rows the previous triangle touched are cleared, then minY and maxY start at
        // extremes so this triangle's range can be found.
        clearRange(minY, maxY);
        minY = 65536;
        maxY = -65536;

        int vertexCount = 3;
        int cur = 0;
        int nxt = 1;

        // cur and nxt walk the edges (0,1), (1,2), (2,0); nxt wraps at the top of the loop.
        for (int edge = 0; edge < vertexCount; edge++) {
            if (nxt == vertexCount) nxt = 0;

            // vertex pair
            int xa = spans[cur].x;
            int ya = spans[cur].y;
            int xb = spans[nxt].x;
            int yb = spans[nxt].y;
            int za = spans[cur].z;
            int zb = spans[nxt].z;

            // uv0 maps normal to texture coords for env-lookup
            int ua = (int) (128.0 + 127.0 * normals[cur].x);
            int va = (int) (128.0 + 127.0 * normals[cur].y);
            int ub = (int) (128.0 + 127.0 * normals[nxt].x);
            int vb = (int) (128.0 + 127.0 * normals[nxt].y);

            cur++;
            nxt++;

            // reject outside viewport vertically
            if ((ya < clipTop && yb < clipTop) || (ya > clipBottom && yb > clipBottom))
                continue;

            // sort top-to-bottom
            if (ya > yb) {
                int tmp;
                tmp = xa;  xa = xb; xb = tmp;
                tmp = ya;  ya = yb; yb = tmp;
                tmp = ua;  ua = ub; ub = tmp;
                tmp = va;  va = vb; vb = tmp;
                tmp = za;  za = zb; zb = tmp;
            }

            int dy = yb - ya;
            // Horizontal edges cover no rows.
            if (dy == 0) continue;

            // 16.16 fixed-point slopes
            int slopeX = ((xb - xa) << 16) / (dy + 1);
            int slopeU = ((ub - ua) << 16) / (dy + 1);
            int slopeV = ((vb - va) << 16) / (dy + 1);
            int slopeZ = ((zb - za) << 16) / (dy + 1);

            int xPos = xa << 16;
            int uPos = ua << 16;
            int vPos = va << 16;
            int zPos = za << 16;

            if (ya < minY) minY = ya;
            // Accumulators skip the rows above the clip, so ya -3 with clipTop 0 adds three slopes
            // and drops dy by three.
            if (ya < clipTop) {
                int skip = clipTop - ya;
                xPos += skip * slopeX;
                uPos += skip * slopeU;
                vPos += skip * slopeV;
                zPos += skip * slopeZ;
                dy -= skip;
                ya = clipTop;
            }
            if (yb > clipBottom) {
                dy -= yb - clipBottom;
                yb -= yb - clipBottom;
            }
            // maxY is an exclusive bound for the fill loop.
            if (yb > maxY) maxY = yb;

            // walk edge rows to fill edge tables
            while (dy-- != 0) {
                xPos += slopeX;
                uPos += slopeU;
                vPos += slopeV;
                zPos += slopeZ;

                // sort left vs right for scanline fill
                if (leftEdges[ya].x >= (xPos >> 16)) {
                    tmpEdge = rightEdges[ya];
                    rightEdges[ya] = leftEdges[ya];
                    leftEdges[ya] = tmpEdge;
                    leftEdges[ya].set(xPos >> 16, uPos >> 16, vPos >> 16, zPos >> 16);
                } else {
                    rightEdges[ya].set(xPos >> 16, uPos >> 16, vPos >> 16, zPos >> 16);
                }
                ya++;
            }
        }

        // Top-clipped edges start writing at clipTop, so the fill starts there too.
        if (minY < clipTop) minY = clipTop;

        // One row before minY because the loop adds tileWidth before use; minY 2 with width 320
        // starts at 320 and fills from 640.
        int rowOffset = minY * tileWidth - tileWidth;

        for (int row = minY; row < maxY; row++) {
            rowOffset += tileWidth;
            int left = leftEdges[row].x;
            int right = rightEdges[row].x;

            if ((left < clipLeft && right < clipLeft) || (left > clipRight && right > clipRight))
                continue;

            int span = right - left;
            // Zero-width rows are skipped, which also keeps the divisions below from dividing by
            // zero.
            if (span == 0) continue;

            // interpolate attributes across scanline in 16.16
            int dU = ((rightEdges[row].u - leftEdges[row].u) << 16) / span;
            int dV = ((rightEdges[row].v - leftEdges[row].v) << 16) / span;
            int dZ = ((rightEdges[row].depth - leftEdges[row].depth) << 16) / span;

            int pU = leftEdges[row].u << 16;
            int pV = leftEdges[row].v << 16;
            int pZ = leftEdges[row].depth << 16;

            if (left < clipLeft) {
                int skip = clipLeft - left;
                pU += skip * dU;
                pV += skip * dV;
                pZ += skip * dZ;
                span -= skip;
                left = clipLeft;
            }

            // Only span shrinks, so writes stop at clipRight - 1.
            if (right > clipRight) {
                span -= right - clipRight;
            }

            int pixel = left + rowOffset;

            // rasterize with depth test
            while (span-- != 0) {
                pU += dU;
                pV += dV;
                pZ += dZ;

                if (depthBuffer[pixel] > (pZ >> 16)) {
                    depthBuffer[pixel] = (pZ >> 16);
                    target.pixels[pixel]
                            = texture.pixels[((pV >> 16) & 255) * 256 + ((pU >> 16) & 255)];
                }
                pixel++;
            }
        }
    }

    // reset edge tables for row range
    public void clearRange(int from, int to) {
        for (int i = from; i < to; i++) {
            // These sentinels make any real x compare below the left and above the right.
            leftEdges[i].x = 65535;
            rightEdges[i].x = -65535;
        }
    }

    // reset depth buffer to sentinel value
    public void resetDepth() {
        // 1000000 lies beyond any expected depth, so the first fragment on each pixel passes.
        for (int i = 0; i < PixelDemoApplet.pixelCount; i++)
            depthBuffer[i] = 1000000;
    }

}
