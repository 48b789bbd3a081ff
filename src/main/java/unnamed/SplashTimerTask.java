/*
 * TimerTask that, when run, passes its SplashCanvas to SplashCanvas.onTimeout.
 */
package unnamed;

import java.util.TimerTask;

public final class SplashTimerTask extends TimerTask {
    private final SplashCanvas owner;

    SplashTimerTask(SplashCanvas canvas) {
        owner = canvas;
    }

    public final void run() {
        SplashCanvas.onTimeout(owner);
    }
}
