import static org.junit.Assert.*;

import org.junit.Test;

public class SplineCurveTest {

    Pool points = new Pool(100, null);
    Pool tangents = new Pool(100, null);
    SplineCurve grid = new SplineCurve(100, points, tangents);

    int segment(double[] p0, double[] t0, double[] p1, double[] t1) {
        return grid.addSegment(points.add(new Vec3(p0[0], p0[1], p0[2])), tangents.add(new Vec3(t0[0], t0[1], t0[2])),
                points.add(new Vec3(p1[0], p1[1], p1[2])), tangents.add(new Vec3(t1[0], t1[1], t1[2])));
    }

    @Test
    public void subdivideMakesThreeChainedChildrenPerLevel() {
        int s = segment(new double[] {0, 0, 0}, new double[] {0, 1, 0}, new double[] {9, 0, 0}, new double[] {0, 1, 0});
        grid.subdivide(s, 2);

        assertEquals(2, grid.children[s][0]);
        int c = grid.children[s][1];
        // the children run start -> mid -> end -> the segment's end, tangents alike
        assertEquals(grid.startPos[s], grid.startPos[c]);
        assertEquals(grid.startTan[s], grid.startTan[c]);
        for (int k = 0; k < 2; k++) {
            assertEquals(grid.endPos[c + k], grid.startPos[c + k + 1]);
            assertEquals(grid.endTan[c + k], grid.startTan[c + k + 1]);
        }
        assertEquals(grid.endPos[s], grid.endPos[c + 2]);
        assertEquals(grid.endTan[s], grid.endTan[c + 2]);
        // one level further down each child is split again, and its children are leaves
        for (int k = 0; k < 3; k++) {
            assertEquals(1, grid.children[c + k][0]);
            assertEquals(0, grid.children[grid.children[c + k][1]][0]);
        }
        assertEquals(1 + 3 + 9, grid.count);
        assertEquals(2 + 2 + 3 * 2, points.count);
    }

    // h00 p0 + h01 p1 + h10 T0 + h11 T1, T = chord less its part along the stored tangent, as long as the chord
    static double[] hermite(double[] p0, double[] t0, double[] p1, double[] t1, double s) {
        double[] chord = new double[3], a = t0.clone(), b = t1.clone();
        for (int k = 0; k < 3; k++) chord[k] = p1[k] - p0[k];
        double[][] tans = {a, b};
        double len = Math.sqrt(dot(chord, chord));
        for (double[] t : tans) {
            double f = dot(chord, t) / dot(t, t);
            for (int k = 0; k < 3; k++) t[k] = chord[k] - f * t[k];
            double l = Math.sqrt(dot(t, t));
            for (int k = 0; k < 3; k++) t[k] *= len / l;
        }
        double h00 = 2 * s * s * s - 3 * s * s + 1, h01 = -2 * s * s * s + 3 * s * s;
        double h10 = s * s * s - 2 * s * s + s, h11 = s * s * s - s * s;
        double[] r = new double[3];
        for (int k = 0; k < 3; k++) r[k] = h00 * p0[k] + h01 * p1[k] + h10 * a[k] + h11 * b[k];
        return r;
    }

    static double dot(double[] u, double[] v) {
        return u[0] * v[0] + u[1] * v[1] + u[2] * v[2];
    }

    @Test
    public void updateSegmentPutsSplitPointsOnTheHermiteCurveOncePerPass() {
        double[] p0 = {0, 0, 0}, t0 = {1, 2, 0}, p1 = {6, 3, 0}, t1 = {0, 1, 1};
        int s = segment(p0, t0, p1, t1);
        grid.subdivide(s, 1);
        // a new segment's stamp is 0, so pass 1 computes it
        grid.updateSegment(s, 1, 1, s, 1);

        int c = grid.children[s][1];
        for (int k = 0; k < 2; k++) {
            double[] want = hermite(p0, t0, p1, t1, (k + 1) / 3.0);
            Vec3 got = points.get(grid.endPos[c + k]);
            assertEquals(want[0], got.x, 1e-9);
            assertEquals(want[1], got.y, 1e-9);
            assertEquals(want[2], got.z, 1e-9);
        }

        // a segment already done in this pass is left alone; the next pass redoes it
        Vec3 mid = points.get(grid.endPos[c]);
        double x = mid.x;
        mid.x = 100;
        grid.updateSegment(s, 1, 1, s, 1);
        assertEquals(100, mid.x, 0);
        grid.updateSegment(s, 1, 0, s, 1);
        assertEquals(x, mid.x, 1e-9);
    }
}
