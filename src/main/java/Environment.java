/**
 * What the curves of one scene share: the point and normal pools, the segments, the frame's faces,
 * the projection, and the root curve.
 */
public class Environment
{
  Pool points, tangents;
  SplineCurve grid;
  SpanBuffer faces;
  Camera camera;
  BezierCurve root;

  public Environment(Pool points, Pool tangents, SplineCurve grid, SpanBuffer faces, Camera camera)
  {
    this.points = points;
    this.tangents = tangents;
    this.grid = grid;
    this.faces = faces;
    this.camera = camera;
  }
}
