/**
 * A point or direction in 3D, with the screen position that project gives it.
 */
public class Vec3
{
  double x, y, z;
  int screenX, screenY;

  public Vec3()
  {
  }

  public Vec3(double x, double y, double z)
  {
    set(x, y, z);
  }

  public Vec3(Vec3 v)
  {
    set(v);
  }

  public void set(Vec3 v)
  {
    set(v.x, v.y, v.z);
  }

  public void set(double x, double y, double z)
  {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public void add(Vec3 v)
  {
    addScaled(v, 1.0);
  }

  public void subtract(Vec3 v)
  {
    addScaled(v, -1.0);
  }

  public void addScaled(Vec3 v, double d)
  {
    x += v.x * d;
    y += v.y * d;
    z += v.z * d;
  }

  public void scale(double d)
  {
    x *= d;
    y *= d;
    z *= d;
  }

  public double dot(Vec3 v)
  {
    return x * v.x + y * v.y + z * v.z;
  }

  // this = this x v
  public void cross(Vec3 v)
  {
    set(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
  }

  public double lengthSquared()
  {
    return dot(this);
  }

  public double length()
  {
    return Math.sqrt(lengthSquared());
  }

  public void setLength(double d)
  {
    scale(d / length());
  }

  // drops the part along v
  public void orthogonalize(Vec3 v)
  {
    addScaled(v, -dot(v) / v.lengthSquared());
  }

  /**
   * Perspective divide of a view-space point (x right, y down, z forward) into screenX, screenY.
   */
  public void project(int frame, Camera camera)
  {
    screenX = (int)(Camera.halfWidth + x * Camera.viewDistance / z);
    screenY = (int)(Camera.halfHeight + y * Camera.viewDistance / z);
  }
}
