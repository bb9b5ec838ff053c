/**
 * The camera's orientation: takes world points into view space (x right, y down the screen,
 * z forward).
 */
public class Material
{
  Vec3 position = new Vec3();
  Vec3 right = new Vec3();
  Vec3 up = new Vec3();
  Vec3 forward = new Vec3();

  public void setPosition(Vec3 p)
  {
    position.set(p);
  }

  public void setOrientation(Vec3 r, Vec3 u)
  {
    right.set(r);
    right.setLength(1.0);
    up.set(u);
    up.setLength(1.0);
    forward.set(right);
    forward.cross(up);
  }

  public void rotate(Vec3 v)
  {
    v.subtract(position);
    v.set(v.dot(right), v.dot(up), v.dot(forward));
  }
}
