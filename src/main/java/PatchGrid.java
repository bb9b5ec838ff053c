/**
 * Grid of 3D points linearly interpolated between four corner points,
 * {@code cols x rows} points in all.
 */
public class PatchGrid
{
    int rows;
    int cols;
    /** Total point count. */
    int total;
    /** Scratch: interpolated left edge of the grid. */
    Vec3[] leftPoints;
    /** Scratch: interpolated right edge of the grid. */
    Vec3[] rightPoints;
    /** Scratch: interpolated row points before copying into gridPoints. */
    Vec3[] rowPoints;
    /** The finished grid, row-major. */
    Vec3[] gridPoints;


    /**
     * Allocate a grid with no point values.
     *
     * @param cols    number of columns
     * @param rows    number of rows
     */
    public PatchGrid(int cols, int rows)
    {
        this.rows = rows;
        this.cols = cols;
        total = cols * rows;

        // Scratch and output vectors are allocated once here, so fillGrid can overwrite them in
        // place on every call without allocating.
        leftPoints = new Vec3[rows];
        rightPoints = new Vec3[rows];
        rowPoints = new Vec3[cols];
        gridPoints = new Vec3[rows * cols];

        for (int i = 0; i < rows; i++) {
            leftPoints[i] = new Vec3();
            rightPoints[i] = new Vec3();
        }
        for (int i = 0; i < cols; i++) {
            rowPoints[i] = new Vec3();
        }
        for (int i = 0; i < rows * cols; i++) {
            gridPoints[i] = new Vec3();
        }
    }


    /**
     * Fill in all the grid points by interpolating down the left and right
     * edges and then along each row.
     *
     * @param ul    upper left point
     * @param ur    upper right point
     * @param ll    lower left point
     * @param lr    lower right point
     */
    public void fillGrid(Vec3 ul, Vec3 ur, Vec3 ll, Vec3 lr)
    {
        int count = 0;

        // Both edges get rows points and each row gets cols points, so gridPoints fills row by row
        // from index 0 to total - 1.
        lerpPoints(ul, ll, rows, leftPoints);
        lerpPoints(ur, lr, rows, rightPoints);

        for (int r = 0; r < rows; r++)
        {
            // rowPoints is reused for every row, so its values are copied out before the next row
            // overwrites them.
            lerpPoints(leftPoints[r], rightPoints[r], cols, rowPoints);

            for (int c = 0; c < cols; c++) {
                gridPoints[count++].set(rowPoints[c]);
            }
        }
    }


    /**
     * Interpolate between two points, writing the points between them
     * into {@code out}.
     *
     * @param begin  the beginning point
     * @param end    the end point
     * @param count  number of interpolated points (not counting end points)
     * @param out    array of points at least {@code count} long to fill in
     */
    public static void lerpPoints(Vec3 begin,  Vec3 end,
                                  int count,   Vec3[] out)
    {
        double dx, dy, dz;
        double x, y, z;

        // Dividing by count + 1 puts the points strictly between begin and end, and neither
        // endpoint is written. For begin 0, end 10 and count 4, the step is 2 and the outputs are
        // 2, 4, 6, 8.
        dx = (end.x - begin.x) / (count + 1);
        dy = (end.y - begin.y) / (count + 1);
        dz = (end.z - begin.z) / (count + 1);

        x = begin.x;
        y = begin.y;
        z = begin.z;

        for (int i = 0; i < count; i++)
        {
            x += dx;
            y += dy;
            z += dz;

            out[i].x = x;
            out[i].y = y;
            out[i].z = z;
        }
    }


    /**
     * Variant on lerpPoints for ScreenPoints (pixel space).
     *
     * @param begin  the beginning point
     * @param end    the end point
     * @param count  number of interpolated points (not counting end points)
     * @param out    array of points at least {@code count} long to fill in
     */
    public static void lerpScreenPoints(ScreenPoint begin,  ScreenPoint end,
                                        int count,          ScreenPoint[] out)
    {
        int dx, dy;
        int x, y;

        // Integer division truncates the step toward zero, so later points can fall short of the
        // exact position. For 0 to 10 with count 2, the step is 3 and the outputs are 3 and 6.
        dx = (end.x - begin.x) / (count + 1);
        dy = (end.y - begin.y) / (count + 1);

        x = begin.x;
        y = begin.y;

        for (int i = 0; i < count; i++)
        {
            x += dx;
            y += dy;

            out[i].x = x;
            out[i].y = y;
        }
    }
}
