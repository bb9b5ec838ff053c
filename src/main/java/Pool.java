/**
 * A numbered store of points; flushBuffers keeps a snapshot of one in another, and update restores
 * it.
 */
public class Pool
{
  Vec3[] points;
  int count;

  public Pool(int capacity, Camera camera)
  {
    points = new Vec3[capacity];
  }

  // keeps v itself and returns its index
  public int add(Vec3 v)
  {
    points[count] = v;
    return count++;
  }

  public Vec3 get(int i)
  {
    return points[i];
  }

  // copies count and coordinates
  public void copyFrom(Pool src)
  {
    count = src.count;
    for (int i = 0; i < count; i++)
    {
      if (points[i] == null)
      {
        points[i] = new Vec3();
      }
      points[i].set(src.points[i]);
    }
  }
}
