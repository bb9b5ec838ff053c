/**
 * Something a ray can hit. index is the primitive's place in the scene; alpha is how much light it
 * takes from what it shadows.
 */
public abstract class Primitive
{
  int index;
  PixelBuffer texture;
  int alpha = 255;
  boolean casts = true;
  boolean receives = true;

  Primitive(int index, PixelBuffer texture)
  {
    this.index = index;
    this.texture = texture;
  }

  public abstract boolean isVisible();

  public abstract Vec3 getCenter();

  public abstract double getRadius();

  /**
   * The ray parameter of the nearest hit of eye + t * dir with t above zero, or 0 for none.
   */
  abstract double hit(Vec3 eye, Vec3 dir);

  // sets the texture coordinates of the hit point
  abstract void mapTexture(Sample sample);

  /**
   * Fills the sample when this primitive is hit nearer than sample.depth; depth is the distance
   * along the ray.
   */
  public boolean intersect(Vec3 eye, Vec3 dir, Sample sample)
  {
    double t = hit(eye, dir);
    if (t <= 0.0 || t * dir.length() >= sample.depth)
    {
      return false;
    }
    sample.depth = t * dir.length();
    sample.point.set(eye);
    sample.point.addScaled(dir, t);
    sample.primIndex = index;
    sample.texture = texture;
    mapTexture(sample);
    return true;
  }

  // a hit strictly between from and from + dir
  public boolean occludes(Vec3 from, Vec3 dir)
  {
    double t = hit(from, dir);
    return t > 1e-6 && t < 1.0 - 1e-6;
  }

  public int getAlpha()
  {
    return alpha;
  }

  public boolean receivesShadows()
  {
    return receives;
  }

  public boolean castsShadows()
  {
    return casts;
  }
}
