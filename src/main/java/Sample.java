/**
 * What a ray found: its depth, hit point, primitive, texture and shade, and the primitives that
 * shadow it.
 */
public class Sample
{
  double depth;
  Vec3 point = new Vec3();
  int primIndex, shade, texU, texV;
  PixelBuffer texture;
  int[] shadowers;
  int shadowerCount;

  // room for n shadowers
  public void allocate(int n)
  {
    shadowers = new int[n];
  }
}
