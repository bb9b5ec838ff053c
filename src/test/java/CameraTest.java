import static org.junit.Assert.*;

import org.junit.Test;

public class CameraTest {
    // A world point on the ray through a screen pixel, as SceneRenderer builds its rays, comes back
    // to that pixel through the view transform and the projection.
    @Test
    public void rayPointsProjectBackToTheirPixel() {
        SoftwareRenderer renderer = new SoftwareRenderer(new PixelBuffer(512, 384), new PixelBuffer(256, 256), Math.PI / 3);
        renderer.origin.set(120, -80, -300);
        renderer.target.set(-40, 30, 50);
        renderer.update(1, 0);
        renderer.scene.fillCoarseGrid();

        PatchGrid grid = renderer.scene.coarseGrid;
        Vec3[] rays = {renderer.scene.cornerWorld[0], renderer.scene.cornerWorld[3], grid.gridPoints[grid.cols * 10 + 20]};
        int[][] pixels = {{0, 0}, {512, 384}, {21 * 512 / (grid.cols + 1), 11 * 384 / (grid.rows + 1)}};
        for (int i = 0; i < rays.length; i++) {
            Vec3 p = new Vec3(renderer.origin);
            p.addScaled(rays[i], 2.5);
            p.subtract(renderer.origin);
            renderer.camera.rotate(p);
            p.project(1, renderer.projection);
            assertEquals(pixels[i][0], p.screenX, 1);
            assertEquals(pixels[i][1], p.screenY, 1);
        }
    }
}
