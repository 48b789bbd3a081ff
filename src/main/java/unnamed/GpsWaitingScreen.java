/*
 * Shows a waiting-for-GPS screen with an eight-frame icon animation and leaves it by itself once a
 * fix arrives. The first showNotify starts one background thread that, while running is set,
 * checks the GPS manager, sleeps 160 ms, advances the frame and asks for a repaint. On a fix the
 * thread hands control to the midlet through a resume call chosen by the current mode, and the
 * cancel command instead restores the previous displayable. The static accessors let the thread's
 * anonymous Runnable read and set this screen's private fields through its owner reference.
 */
package unnamed;

import com.webraska.nav.midlet.MainMidlet;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GpsWaitingScreen extends Screen implements CommandListener {

    private final MainMidlet midlet;
    private final GpsWaitingScreen self = this;
    private Command cancelCommand = new Command((String) MainMidlet.labels.get("LBL_CANCEL"), Command.CANCEL, 1);
    /**
     * Set once the thread has started; showNotify runs each time the screen is shown, and this
     * keeps it to one thread.
     */
    private boolean started = false;
    private Thread animThread = null;
    /**
     * Loop condition of the animation thread, cleared by cancel or by the thread itself on a fix;
     * the current pass still finishes before the loop exits.
     */
    private boolean running = false;
    private Image[] gpsIcons = new Image[8];
    private int frameIndex = 0;
    private Displayable previous;

    public GpsWaitingScreen(MainMidlet midlet, Displayable previous) {
        super(midlet.getDisplay());
        this.midlet = midlet;
        this.previous = previous;
        setTitle((String) MainMidlet.labels.get("MSG_WAITING_FOR_GPS"));
        // An IOException stops at the failing image and prints its trace, leaving that slot and
        // every later one null.
        try {
            gpsIcons[0] = Image.createImage("/ico_gps_lost1.png");
            gpsIcons[1] = Image.createImage("/ico_gps_lost2.png");
            gpsIcons[2] = Image.createImage("/ico_gps_lost3.png");
            gpsIcons[3] = Image.createImage("/ico_gps_lost4.png");
            gpsIcons[4] = Image.createImage("/ico_gps_lost5.png");
            gpsIcons[5] = Image.createImage("/ico_gps_lost6.png");
            gpsIcons[6] = Image.createImage("/ico_gps_lost7.png");
            gpsIcons[7] = Image.createImage("/ico_gps_lost8.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Commands from other displayables, and any command but cancel, are ignored.
        if (displayable == this) {
            if (command == cancelCommand) {
                running = false;
                midlet.getDisplay().setCurrent(previous);
                System.gc();
            }
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);
        drawIcon(g);
    }

    public final void showNotify() {
        if (!started) {
            startAnimation();
        }
    }

    private void startAnimation() {
        running = true;

        animThread = new Thread(new Runnable() {
            private final GpsWaitingScreen owner;

            {
                owner = GpsWaitingScreen.this;
            }

            public final void run() {
                // Each pass sleeps 160 ms, so the eight frames cycle in about 1.28 s.
                while (GpsWaitingScreen.isRunning(owner)) {
                    try {
                        // State 0 with a position marks a fix as available (a route's end drops
                        // the last one); running is cleared first so this resume happens once.
                        if (MainMidlet.instance.gpsManager.state == 0
                                && MainMidlet.instance.gpsManager.getPosition() != null) {
                            GpsWaitingScreen.setRunning(owner, false);
                            // Modes 8 and 4 each have their own resume call; any other mode
                            // resumes with the manager's current position and false.
                            if (MainMidlet.getMode() == 8)
                                GpsWaitingScreen.getMidlet(owner).resumeMode8();
                            else if (MainMidlet.getMode() == 4)
                                GpsWaitingScreen.getMidlet(owner).resumeMode4();
                            else {
                                System.out.println(GpsWaitingScreen.getPrevious(owner).getTitle());
                                GpsWaitingScreen.getMidlet(owner).resumeWithPosition(MainMidlet.instance.gpsManager.getPosition(), false);
                            }
                            System.gc();
                        }
                        // After a resume the pass still sleeps, advances a frame and repaints once
                        // more; only the next loop test sees running false.
                        Thread.sleep(160);
                        GpsWaitingScreen.nextFrame(owner);

                        if (GpsWaitingScreen.getFrameIndex(owner) > 7)
                            GpsWaitingScreen.setFrameIndex(owner, 0);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    GpsWaitingScreen.repaintFrom(GpsWaitingScreen.getSelf(owner));
                }
            }
        });

        animThread.start();
        started = true;
    }

    private void repaintNow() {
        repaint();
    }

    /**
     * Centred across the width, with the top edge at two sevenths of the height plus 5: a 40-pixel
     * icon on a 240×320 screen lands at x 100, y 640 / 7 + 5 = 96.
     */
    private void drawIcon(Graphics g) {
        g.drawImage(gpsIcons[frameIndex], (getWidth() - gpsIcons[frameIndex].getWidth()) / 2, getHeight() * 2 / 7 + 5, Graphics.TOP | Graphics.LEFT);
    }

    public static boolean isRunning(GpsWaitingScreen screen) {
        return screen.running;
    }

    public static boolean setRunning(GpsWaitingScreen screen, boolean running) {
        screen.running = running;
        return running;
    }

    public static MainMidlet getMidlet(GpsWaitingScreen screen) {
        return screen.midlet;
    }

    public static Displayable getPrevious(GpsWaitingScreen screen) {
        return screen.previous;
    }

    /**
     * Wraps after frame 7 itself, so a paint never sees an index past the eight icons.
     */
    public static int nextFrame(GpsWaitingScreen screen) {
        return screen.frameIndex = (screen.frameIndex + 1) % 8;
    }

    public static int getFrameIndex(GpsWaitingScreen screen) {
        return screen.frameIndex;
    }

    public static int setFrameIndex(GpsWaitingScreen screen, int frameIndex) {
        screen.frameIndex = frameIndex;
        return frameIndex;
    }

    /**
     * Returns the self field, which holds this same instance.
     */
    public static GpsWaitingScreen getSelf(GpsWaitingScreen screen) {
        return screen.self;
    }

    public static void repaintFrom(GpsWaitingScreen screen) {
        screen.repaintNow();
    }
}
