import static org.junit.Assert.*;

import org.junit.Test;

public class SceneRendererTest
{
    static final int RED = 0xffff0000, GREEN = 0xff00ff00, BACK = 0xff101830;
    static int frame = 1;

    static PixelBuffer solid(int colour)
    {
        PixelBuffer t = new PixelBuffer(256, 256);
        t.fill(colour);
        return t;
    }

    // The eye at (0, 0, -500) looks along +z; y runs down the screen.
    static SoftwareRenderer renderer(int n)
    {
        SoftwareRenderer r = new SoftwareRenderer(new PixelBuffer(512, 384), solid(0), Math.PI / 3);
        r.scene.allocate(n);
        return r;
    }

    // The calls Main makes each frame of the part.
    static void render(SoftwareRenderer r)
    {
        r.update(frame, 0);
        r.resetDepth();
        r.scene.fillCoarseGrid();
        r.targetBitmap.fill(BACK);
        r.draw(frame++, 160);
    }

    static int at(PixelBuffer b, int x, int y)
    {
        return b.pixels[(y << 9) + x];
    }

    static boolean uniformDepth(int tileX, int tileY)
    {
        int first = SoftwareRenderer.depthBuffer[(tileY * 8 << 9) + tileX * 8];
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                if (SoftwareRenderer.depthBuffer[((tileY * 8 + y) << 9) + tileX * 8 + x] != first) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    public void sphereOverPlaneWithShadow()
    {
        SoftwareRenderer r = renderer(2);
        r.scene.addPrimitive(new Plane(0, 120, solid(GREEN)));
        r.scene.addPrimitive(new Sphere(1, new Vec3(0, 0, 0), 60, solid(RED)));
        // Looking along +x from the side, so the view transform is not the identity.
        r.origin.set(-500, 0, 0);
        r.scene.sourcePos.set(-300, -400, 0);
        render(r);
        PixelBuffer b = r.targetBitmap;
        assertEquals(RED, at(b, 256, 192));
        assertEquals(BACK, at(b, 0, 0));
        assertEquals(GREEN, at(b, 0, 383));
        // Below the sphere on screen lies its shadow on the plane; far to the side the plane is lit.
        int shadowed = at(b, 256, 285) >> 8 & 255, lit = at(b, 56, 285) >> 8 & 255;
        assertTrue(shadowed + " vs " + lit, shadowed < lit / 2);
    }

    @Test
    public void intersectTakesNearerHitsOnly()
    {
        PixelBuffer tex = solid(RED);
        Sphere sphere = new Sphere(2, new Vec3(0, 0, 100), 50, tex);
        Plane plane = new Plane(3, 120, tex);
        Vec3 eye = new Vec3();
        Sample s = new Sample();
        s.depth = SceneRenderer.farDistance;
        // dir has length 2: depth is the distance 50, not the ray parameter 25.
        assertTrue(sphere.intersect(eye, new Vec3(0, 0, 2), s));
        assertEquals(50, s.depth, 1e-9);
        assertEquals(50, s.point.z, 1e-9);
        assertEquals(2, s.primIndex);
        assertSame(tex, s.texture);
        assertEquals(128, s.texV >> 8);   // the equator is the texture's middle row
        // The plane lies farther along this ray: the sample keeps the sphere.
        assertFalse(plane.intersect(eye, new Vec3(0, 12, 2), s));
        assertEquals(2, s.primIndex);
        assertEquals(50, s.depth, 1e-9);
        s.depth = SceneRenderer.farDistance;
        assertTrue(plane.intersect(eye, new Vec3(0.35, 12, 0.4), s));
        assertEquals(3, s.primIndex);
        assertEquals(10 * Math.sqrt(0.35 * 0.35 + 144 + 0.16), s.depth, 1e-9);
        assertEquals(896, s.texU);   // x 3.5 is 3.5 texels in 8.8
        assertEquals(1024, s.texV);
        assertFalse(plane.intersect(eye, new Vec3(0, -1, 1), s));   // away from the plane
        assertFalse(sphere.intersect(eye, new Vec3(0, 1, 0), s));
        // fillQuad interpolates texU linearly, so it must not jump across the sphere.
        Sphere ball = new Sphere(0, new Vec3(), 50, tex);
        Sample a = new Sample(), c = new Sample();
        a.depth = c.depth = SceneRenderer.farDistance;
        for (int x = -60; x <= 60; x += 120) {
            assertTrue(ball.intersect(new Vec3(x, 0, 1), new Vec3(-x, 0, 0), a));
            assertTrue(ball.intersect(new Vec3(x, 0, -1), new Vec3(-x, 0, 0), c));
            assertTrue(a.texU + " " + c.texU, Math.abs(a.texU - c.texU) < 256);
            a.depth = c.depth = SceneRenderer.farDistance;
        }
    }

    @Test
    public void occludesOnlyStrictlyBetween()
    {
        Vec3 light = new Vec3(0, -400, 0);
        Plane plane = new Plane(0, 120, null);
        Sphere sphere = new Sphere(1, new Vec3(), 60, null);
        assertFalse(plane.occludes(light, toSample(light, 50, 120, 30)));   // the sample's own plane
        assertTrue(plane.occludes(light, toSample(light, 50, 200, 30)));
        double h = 30 * Math.sqrt(3);
        assertFalse(sphere.occludes(light, toSample(light, 30, -h, 0)));   // lit side
        assertTrue(sphere.occludes(light, toSample(light, 30, h, 0)));      // far side
        assertTrue(sphere.occludes(light, toSample(light, 10, 120, 0)));
        assertFalse(sphere.occludes(light, toSample(light, 0, -200, 0)));   // sample before the sphere
    }

    static Vec3 toSample(Vec3 light, double x, double y, double z)
    {
        Vec3 v = new Vec3(x, y, z);
        v.subtract(light);
        return v;
    }

    @Test
    public void shadeFadesBeyondNearDistance()
    {
        assertEquals(255, wallBrightness(1000));
        assertEquals(126, wallBrightness(2640), 1);   // alpha 127: (255 * 127) >> 8
        assertEquals(54, wallBrightness(3000), 1);
    }

    // Brightness at the screen centre of a white wall (a huge sphere) facing the eye, lit from it.
    static int wallBrightness(double distance)
    {
        SoftwareRenderer r = renderer(1);
        r.scene.addPrimitive(new Sphere(0, new Vec3(0, 0, distance - 500 + 1e5), 1e5, solid(0xffffffff)));
        r.scene.sourcePos.set(0, 0, -500);
        render(r);
        return at(r.targetBitmap, 256, 192) & 255;
    }

    @Test
    public void fillQuadInterpolates()
    {
        PixelBuffer canvas = new PixelBuffer(512, 384), tex = new PixelBuffer(256, 256);
        for (int i = 0; i < 65536; i++) {
            tex.pixels[i] = 0xff000000 | i * 37;
        }
        int[] depth = new int[512 * 384];
        // One texel a pixel; at full brightness texels are copied unchanged.
        SceneRenderer.fillQuad(16, 8, 8, 8, 3, 3, 0, 0, 255, 2048, 0, 255, 0, 2048, 255, 2048, 2048, 255,
                               canvas, tex, depth, 77);
        assertEquals(tex.pixels[5 * 256 + 3], at(canvas, 16 + 3, 8 + 5));
        assertEquals(77, depth[(15 << 9) + 23]);
        // Brightness 200 at the top and 100 at the bottom falls 12.5 a row.
        SceneRenderer.fillQuad(16, 8, 8, 8, 3, 3, 0, 0, 200, 2048, 0, 200, 0, 2048, 100, 2048, 2048, 100,
                               canvas, tex, depth, 77);
        assertEquals(tex.shadePixel(2 * 256 + 3, 175), at(canvas, 16 + 3, 8 + 2));
        assertEquals(tex.shadePixel(7 * 256 + 6, 112), at(canvas, 16 + 6, 8 + 7));
    }

    @Test
    public void tileFilledOrTracedByCornerShades()
    {
        // The floor 52 below the eye: tile row 25's corners lie about 3000 and 1500 away, row 26's
        // nearer than 2000. A filled tile has one depth in all its pixels.
        SoftwareRenderer r = renderer(2);
        r.scene.addPrimitive(new Plane(0, 52, solid(GREEN)));
        r.scene.sourcePos.set(0, -2000, 0);
        render(r);
        assertTrue(uniformDepth(32, 25));   // unshadowed: filled whatever the fade
        assertTrue(uniformDepth(32, 26));
        // A faint ceiling shadows every floor corner; row 25's shades then differ by the fade.
        r.scene.allocate(2);
        r.scene.addPrimitive(new Plane(0, 52, solid(GREEN)));
        Plane ceiling = new Plane(1, -1000, solid(RED));
        ceiling.alpha = 10;
        r.scene.addPrimitive(ceiling);
        render(r);
        assertFalse(uniformDepth(32, 25));
        assertTrue(uniformDepth(32, 26));
    }

    @Test
    public void glowStrongestNearTheLight()
    {
        SoftwareRenderer r = renderer(1);
        r.scene.sourcePos.set(0, 0, 500);   // straight ahead: the screen centre
        r.update(frame, 0);
        r.resetDepth();
        r.scene.fillCoarseGrid();
        PixelBuffer canvas = new PixelBuffer(512, 384);
        canvas.fill(0xff000000);
        r.scene.computeShadows(canvas, frame++, 1e-4, 4, 4, 4);
        int near = at(canvas, 256, 192) & 255, mid = at(canvas, 288, 192) & 255;
        assertTrue(near + " " + mid, near > mid && mid > 0);
        assertEquals(0xff000000, at(canvas, 0, 0));
        // A sphere in front of the light hides it: no glow.
        r.scene.addPrimitive(new Sphere(0, new Vec3(), 100, solid(RED)));
        render(r);
        canvas.fill(0xff000000);
        r.scene.computeShadows(canvas, frame++, 1e-4, 4, 4, 4);
        assertEquals(0xff000000, at(canvas, 256, 192));
    }
}
