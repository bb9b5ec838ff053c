/**
 * One end of a scanline: x, texture u, v and depth.
 */
public class Fragment
{
  int x, u, v, depth;

  public void set(int x, int u, int v, int depth)
  {
    this.x = x;
    this.u = u;
    this.v = v;
    this.depth = depth;
  }
}
