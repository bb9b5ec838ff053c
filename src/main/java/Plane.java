/**
 * A textured horizontal plane at y = level. It has no bounds on screen, so every corner tests it.
 */
public class Plane extends Primitive
{
  double level;

  public Plane(int index, double level, PixelBuffer texture)
  {
    super(index, texture);
    this.level = level;
  }

  public boolean isVisible()
  {
    return false;
  }

  public Vec3 getCenter()
  {
    return new Vec3(0.0, level, 0.0);
  }

  public double getRadius()
  {
    return 0.0;
  }

  double hit(Vec3 eye, Vec3 dir)
  {
    if (dir.y == 0.0)
    {
      return 0.0;
    }
    return (level - eye.y) / dir.y;
  }

  // one texel per unit of x and z
  void mapTexture(Sample sample)
  {
    sample.texU = (int)(sample.point.x * 256.0);
    sample.texV = (int)(sample.point.z * 256.0);
  }
}
