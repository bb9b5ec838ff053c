/**
 * A textured sphere, bounded on screen by its centre and radius.
 */
public class Sphere extends Primitive
{
  Vec3 center;
  double radius;
  Vec3 offset = new Vec3();

  public Sphere(int index, Vec3 center, double radius, PixelBuffer texture)
  {
    super(index, texture);
    this.center = center;
    this.radius = radius;
  }

  public boolean isVisible()
  {
    return true;
  }

  public Vec3 getCenter()
  {
    return center;
  }

  public double getRadius()
  {
    return radius;
  }

  double hit(Vec3 eye, Vec3 dir)
  {
    offset.set(eye);
    offset.subtract(center);
    double a = dir.lengthSquared();
    double b = offset.dot(dir);
    double disc = b * b - a * (offset.lengthSquared() - radius * radius);
    if (disc < 0.0)
    {
      return 0.0;
    }
    double t = (-b - Math.sqrt(disc)) / a;
    if (t <= 0.0)
    {
      t = (-b + Math.sqrt(disc)) / a;
    }
    return t;
  }

  // latitude once down the 256 x 256 texture; longitude across it and mirrored back, so texU has
  // no seam for fillQuad to interpolate across
  void mapTexture(Sample sample)
  {
    offset.set(sample.point);
    offset.subtract(center);
    sample.texU = (int)(Math.abs(Math.atan2(offset.z, offset.x)) / Math.PI * 65535.0);
    sample.texV = (int)(Math.acos(Math.max(-1.0, Math.min(1.0, offset.y / radius))) / Math.PI * 65536.0);
  }
}
