/*
 * Shows an image until a key is pressed or a one-shot Timer fires after the given milliseconds,
 * then switches the Display to nextScreen. The timer runs a SplashTimerTask, which reaches the
 * private showNext through the public static onTimeout. showNext cancels the timer, so a key press
 * stops any pending timeout.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {
    private Image image;
    private Displayable nextScreen;
    private Display display;
    private Timer timer;

    public SplashCanvas(Image splashImage, int millis, Displayable displayable, Display targetDisplay) {
        image = splashImage;
        nextScreen = displayable;
        display = targetDisplay;
        timer = new Timer();
        timer.schedule(new SplashTimerTask(this), millis);
    }

    public final void paint(Graphics g) {
        g.drawImage(image, 0, 0, 20);
    }

    public final void keyPressed(int i) {
        showNext();
    }

    private void showNext() {
        display.setCurrent(nextScreen);
        timer.cancel();
    }

    public static void onTimeout(SplashCanvas canvas) {
        canvas.showNext();
    }
}
