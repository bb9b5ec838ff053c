/**
 * A closed path through control points, placed on a unit helix between two angles.
 */
public class Cylinder
{
  Vec3[] points;

  public Cylinder(int segments, double fromAngle, double toAngle)
  {
    points = new Vec3[segments];
    for (int i = 0; i < segments; i++)
    {
      double t = (double)i / segments;
      double a = fromAngle + (toAngle - fromAngle) * t;
      points[i] = new Vec3(Math.cos(a), Math.sin(a), t);
    }
  }

  // linear between neighbouring control points; t wraps at 1, and the last point leads back to the first
  public Vec3 pointAt(double t)
  {
    double u = (t - Math.floor(t)) * points.length;
    int i = Math.min((int)u, points.length - 1);
    Vec3 p = new Vec3(points[i]);
    Vec3 d = new Vec3(points[(i + 1) % points.length]);
    d.subtract(p);
    p.addScaled(d, u - i);
    return p;
  }
}
