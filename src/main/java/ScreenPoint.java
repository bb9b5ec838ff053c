/**
 * A point in pixel space.
 */
public class ScreenPoint
{
  int x, y;
}
