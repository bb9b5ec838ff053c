/*
 * Starts the demo through Main.main, finds the Main component among the open windows, waits, and
 * then checks the result on the real screen. It checks that the window fills the screen, that the
 * demo is 512x384 and centred, that the frame count is high enough, and that more than half of the
 * demo's pixels are lit while the window corner stays black. The demo is stopped and its window
 * disposed even when a check fails.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class MainTest {
    @Test
    public void startShowsTheDemoCentredInABlackFullScreenWindow() throws Exception {
        Main.main(new String[0]);
        Window window = null;
        Main main = null;
        // Only each window's direct components are searched.
        for (Window w : Window.getWindows()) {
            for (Component c : w.getComponents()) {
                if (c instanceof Main) {
                    window = w;
                    main = (Main) c;
                }
            }
        }
        // This check sits before the try, so the finally block never runs with a null main.
        assertNotNull("Loader's window holds the demo", main);
        try {
            // Gives the demo time to draw frames and set lastFrames.
            Thread.sleep(2500);
            Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
            assertEquals(screen, window.getBounds());
            Rectangle centred = new Rectangle(screen.width / 2 - 256, screen.height / 2 - 192, 512, 384);
            assertEquals(centred, main.getBounds());
            assertTrue("about 40 frames a second, got " + main.lastFrames, main.lastFrames >= 20);

            BufferedImage shot = new Robot().createScreenCapture(screen);
            int lit = 0;
            for (int y = 0; y < 384; y++) {
                for (int x = 0; x < 512; x++) {
                    // Alpha is masked off; any nonzero RGB value counts as lit.
                    if ((shot.getRGB(centred.x + x, centred.y + y) & 0xffffff) != 0) {
                        lit++;
                    }
                }
            }
            // Half of 196608 pixels is 98304.
            assertTrue("the demo draws on screen", lit > 512 * 384 / 2);
            assertEquals("the rest of the window is black", 0, shot.getRGB(5, 5) & 0xffffff);
        } finally {
            main.stop();
            window.dispose();
        }
    }
}
