/**
 * The projection: the screen centre and the distance of the image plane from the eye.
 */
public class Camera
{
  static double halfWidth, halfHeight, viewDistance;

  public Camera(int width, int height, double fieldOfView)
  {
    halfWidth = width / 2.0;
    halfHeight = height / 2.0;
    viewDistance = halfWidth / Math.tan(fieldOfView / 2.0);
  }
}
