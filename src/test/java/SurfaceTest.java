/*
 * Exercises SoftwareRenderer's surface path on a 512 by 384 screen: patches lofted into a textured
 * tube, the faces and caps a loft gets, drawTriangle's depth test and clipping, and update rolling
 * the pools back. Every test texel has red 0x80, so a drawn pixel shows whether it came from that
 * texture. The frame helper sets origin and target, calls update and resetDepth and clears the
 * screen before rasterize, whose result the tests compare with zero.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

public class SurfaceTest {

    static final int BLACK = 0xff000000;

    PixelBuffer screen = new PixelBuffer(512, 384);
    PixelBuffer texture = new PixelBuffer(256, 256);
    SoftwareRenderer renderer;

    public SurfaceTest() {
        // every texel has 0x80 red and its own v, u in green and blue
        for (int i = 0; i < 256 * 256; i++) {
            texture.pixels[i] = 0xff800000 | i;
        }
        // the fallback texture is all zero, unlike any texel
        renderer = new SoftwareRenderer(screen, new PixelBuffer(256, 256), Math.PI / 3);
    }

    // square sections 100 apart along z from z = -100, lofted as Main does
    int loft(int sections) {
        SurfaceBuilder builder = renderer.builder;
        int first = 0;
        for (int i = 0; i <= sections; i++) {
            // addPatch makes a square of side s from axes of length s (length 2 gives corners at
            // ±1 below), so sides grow 60, 80, 100 and on.
            double s = 60 + 20 * i;
            int p = builder.addPatch(new Vec3(s, 0, 0), new Vec3(0, s, 0), new Vec3(0, 0, i * 100 - 100),
                    new Vec3(0, 0, 1), new Vec3(0, 0, 0));
            // addLoftedSurface receives only this first patch index and the section count.
            if (i == 0) first = p;
        }
        return builder.addLoftedSurface(first, sections, new Vec3(), 1, 0);
    }

    int frame(double eyeZ, double targetZ) {
        renderer.origin.set(0, 0, eyeZ);
        renderer.target.set(0, 0, targetZ);
        renderer.update(0, 0);
        renderer.resetDepth();
        screen.clear();
        return renderer.rasterize();
    }

    @Test
    public void tubeIsDrawnTexturedAndCappedOnlyInFrontOfTheEye() {
        BezierCurve tube = renderer.builder.getCurve(loft(2));
        tube.texture = texture;
        tube.deformer = renderer.spiral;
        // update restores the point and tangent pools to their state at the last flushBuffers, as
        // the last test shows, so the tube is flushed before any frame calls update.
        renderer.flushBuffers();

        // Index of the centre pixel (256, 192).
        int centre = 192 * 512 + 256;
        // down the axis from either end the nearer cap (view z 400) covers the centre, not the far one (600)
        for (double eyeZ = -500; eyeZ <= 500; eyeZ += 1000) {
            // The loop runs twice, eye at z -500 then z 500, each looking at the origin down the
            // tube's axis.
            assertTrue(frame(eyeZ, 0) > 0);
            assertTrue(SoftwareRenderer.depthBuffer[centre] < 500);
            Set<Integer> colours = new HashSet<Integer>();
            for (int p : screen.pixels) {
                if (p != BLACK) {
                    // Alpha 0xff and red 0x80 mean the pixel came from the test texture, not the
                    // all-zero fallback.
                    assertEquals(0xff800000, p & 0xffff0000);
                    colours.add(p);
                }
            }
            // Over 500 distinct colours show the texture coordinates vary across the surface
            // rather than one texel being spread.
            assertTrue(colours.size() > 500);
        }

        // turned away from the tube
        assertEquals(0, frame(300, 1000));
        // With the eye at z 300 facing +z the whole tube, z -100 to 100, lies behind it: zero
        // result and an all-black screen.
        for (int p : screen.pixels) {
            assertEquals(BLACK, p);
        }
    }

    @Test
    public void addPatchCornersAndTangentsFollowItsComment() {
        SurfaceBuilder builder = renderer.builder;
        BezierCurve patch = builder.getCurve(builder.addPatch(new Vec3(2, 0, 0), new Vec3(0, 2, 0),
                new Vec3(0, 0, 0), new Vec3(0, 0, 1), new Vec3()));
        double[][] corners = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
        for (int i = 0; i < 4; i++) {
            // cornerX gives the corner's index in the point pool, cornerY its index in the tangent
            // pool.
            Vec3 p = renderer.pipeline.points.get(patch.cornerX(i));
            Vec3 t = renderer.pipeline.tangents.get(patch.cornerY(i));
            assertEquals(corners[i][0], p.x, 1e-12);
            assertEquals(corners[i][1], p.y, 1e-12);
            assertEquals(0, p.z, 1e-12);
            // corner x (0, 0, 1) = (y, -x, 0)
            assertEquals(corners[i][1], t.x, 1e-12);
            assertEquals(-corners[i][0], t.y, 1e-12);
            assertEquals(0, t.z, 1e-12);
        }
    }

    @Test
    public void loftIsCappedAtItsTwoEndsOnly() {
        for (int sections = 1; sections <= 3; sections += 2) {
            BezierCurve loft = renderer.builder.getCurve(loft(sections));
            // each section gives 4 sides and its outer caps: 6 for one section, 5 + 4 + 5 for three
            assertEquals(sections == 1 ? 6 : 14, loft.faceCount);
            Set<Double> caps = new HashSet<Double>();
            for (int f = 0; f < loft.faceCount; f++) {
                Set<Double> zs = new HashSet<Double>();
                for (int i = 0; i < 4; i++) {
                    // endpointAt maps a face's segment and end entries to a point-pool index.
                    int point = renderer.polygons.endpointAt(loft.faceSegs[f][i], loft.faceEnds[f][i]);
                    zs.add(renderer.points.get(point).z);
                }
                // a cap has its four corners on one section
                if (zs.size() == 1) {
                    // add fails on a second cap at the same z, so the two caps lie on different
                    // sections.
                    assertTrue(caps.add(zs.iterator().next()));
                }
            }
            assertEquals(2, caps.size());
            assertTrue(caps.contains(-100.0));
            assertTrue(caps.contains(sections * 100 - 100.0));
        }
    }

    void triangle(int colour, int... xyz) {
        renderer.texture = new PixelBuffer(256, 256);
        renderer.texture.fill(colour);
        for (int k = 0; k < 3; k++) {
            renderer.spans[k].set(xyz[3 * k], xyz[3 * k + 1], xyz[3 * k + 2]);
        }
        renderer.drawTriangle(screen);
    }

    @Test
    public void drawTriangleKeepsTheNearerPixelAndClipsToTheScreen() {
        renderer.resetDepth();
        screen.clear();
        // Pixel (200, 150) lies inside all three triangles below; (50, 150) lies left of them.
        int inside = 150 * 512 + 200;
        triangle(0xff0000ff, 100, 100, 100, 300, 100, 100, 200, 300, 100);
        assertEquals(0xff0000ff, screen.pixels[inside]);
        assertEquals(BLACK, screen.pixels[150 * 512 + 50]);
        // Depth 50 is nearer than the first triangle's 100, so it replaces the pixel; the next
        // one, at depth 200, is farther and leaves it green.
        triangle(0xff00ff00, 100, 100, 50, 300, 100, 50, 200, 300, 50);
        assertEquals(0xff00ff00, screen.pixels[inside]);
        triangle(0xffff0000, 100, 100, 200, 300, 100, 200, 200, 300, 200);
        assertEquals(0xff00ff00, screen.pixels[inside]);

        // over the top, right and bottom edges (left side x = 300), then over the left (right side x = 211):
        // nothing spills past the triangle's straight side into neighbouring rows
        for (int side = 0; side < 2; side++) {
            renderer.resetDepth();
            screen.clear();
            if (side == 0) {
                triangle(0xff0000ff, 300, -100, 100, 900, -100, 100, 300, 500, 100);
            } else {
                triangle(0xff0000ff, 211, -100, 100, -389, -100, 100, 211, 500, 100);
            }
            assertEquals(0xff0000ff, screen.pixels[383 * 512 + (side == 0 ? 350 : 150)]);
            // Index 511 is the top-right corner and 0 the top-left, each inside its clipped
            // triangle.
            assertEquals(0xff0000ff, screen.pixels[(side == 0 ? 511 : 0)]);
            for (int y = 0; y < 384; y++) {
                for (int x = (side == 0 ? 0 : 211); x < (side == 0 ? 300 : 512); x++) {
                    assertEquals(BLACK, screen.pixels[y * 512 + x]);
                }
            }
        }
    }

    @Test
    public void updateUndoesEditsMadeSinceTheSnapshot() {
        loft(2);
        renderer.flushBuffers();
        int count = renderer.points.count;
        Vec3 point = new Vec3(renderer.points.get(5));
        Vec3 tangent = new Vec3(renderer.tangents.get(5));
        renderer.points.get(5).x += 7;
        renderer.tangents.get(5).y -= 3;
        renderer.points.add(new Vec3());

        // update drops the point added after flushBuffers and restores both edited values exactly,
        // with zero tolerance.
        renderer.update(0, 0);
        assertEquals(count, renderer.points.count);
        assertEquals(point.x, renderer.points.get(5).x, 0);
        assertEquals(tangent.y, renderer.tangents.get(5).y, 0);
    }
}
