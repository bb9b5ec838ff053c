/**
 * A triangle vertex on screen: x, y and depth z.
 */
public class Slice
{
  int x, y, z;

  public void set(int x, int y, int z)
  {
    this.x = x;
    this.y = y;
    this.z = z;
  }
}
