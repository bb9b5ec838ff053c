/*
 * Runs a fixed-rate animation loop over a 512 x 384 PixelBuffer whose pixel array backs an
 * animated MemoryImageSource. The constructor ties the array to the image source; start acquires
 * the screen graphics, calls prepare and launches the thread. run then sleeps frameDelay, calls
 * tick and counts frames per second until stop clears animThread. present pushes the whole array
 * through newPixels and draws the image, and with paint and update empty, that is the only drawing
 * path shown.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;

public class PixelDemoApplet extends Applet implements Runnable
{
  private volatile Thread animThread;

  boolean running = true;
  boolean active = true;

  long frameCount = 0;
  long lastFrames = 0;
  long lastTime;

  Image sourceImage;
  Image backBuffer;

  Graphics screenGraphics, backGraphics;

  MemoryImageSource imageSource;
  MediaTracker tracker;
  Applet self = this;

  DirectColorModel colorModel;
  PixelBuffer pixelBuffer;

  long frameDelay = 25; //40Hz

  static int width = 512;
  static int height = 384;

  /**
   * 2^9 = 512 = width, so y << rowShift equals y * width.
   */
  static int rowShift = 9;
  static int pixelCount = width * height;
  int halfWidth = width>>1;
  int halfHeight = height>>1;

  static int opaqueAlpha = 0xff000000;

  PixelDemoApplet()
  {
    tracker = new MediaTracker(this);

    pixelBuffer = new PixelBuffer(width, height);

    // Three channel masks and no alpha mask, so the top byte of each pixel is ignored on display.
    colorModel = new DirectColorModel(32, 0xff0000, 0xff00, 0xff);

    imageSource = new MemoryImageSource(width, height, colorModel, pixelBuffer.pixels, 0, width);
    // Animation must be switched on before createImage attaches a consumer, which is why it comes
    // first.
    imageSource.setAnimated(true);
    imageSource.setFullBufferUpdates(true);

    sourceImage = createImage(imageSource);
  }

  public void start()
  {
    lastTime = now();
    setSize(width, height);
    setLayout(new FlowLayout());
    doLayout();
    requestFocus();

    screenGraphics = getGraphics();

    backBuffer = createImage(width, height);
    backGraphics = backBuffer.getGraphics();
    backGraphics.setColor(Color.white);
    screenGraphics.setColor(Color.white);

    prepare();

    System.gc();
    animThread = new Thread(this);
    animThread.setPriority(Thread.NORM_PRIORITY);
    animThread.start();
  }

  public void prepare()
  {
  }

  public void init()
  {
  }

  public void run()
  {
    if (!running)
    {
      return;
    }

    Thread thread = Thread.currentThread();

    // stop sets animThread to null, so the loop ends after the frame in progress.
    while (animThread == thread)
    {
      try
      {
        Thread.sleep(frameDelay);
      }
      catch (InterruptedException e){}

      tick();
      ++frameCount;

      // lastFrames holds the count from the last window of just over one second.
      if (now() - lastTime > 1000)
      {
        lastFrames = frameCount;
        frameCount = 0;
        lastTime = now();
      }
    }
  }

  public void tick()
  {
  }

  public void present()
  {
    imageSource.newPixels(0, 0, width, height);
    screenGraphics.drawImage(sourceImage, 0, 0, this);
  }

  public void paint(Graphics g)
  {
  }

  public void update(Graphics g)
  {
  }

  static long now()
  {
    return System.currentTimeMillis();
  }

  public void stop()
  {
    animThread = null;
  }

}
