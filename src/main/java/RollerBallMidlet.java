/*
 * Starts the game for the host: the first startApp gets the display and builds the single canvas,
 * and every later startApp shows that same canvas again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the host starts. It builds the one RollerBallCanvas, which runs the game, and
 * shows the same canvas again when the host resumes it.
 */
public class RollerBallMidlet extends MIDlet {

    Display display;
    RollerBallCanvas canvas;

    @Override
    protected void startApp() {
        // Built only once, so a resume keeps the running game instead of starting a new one.
        if (canvas == null) {
            display = Display.getDisplay(this);
            canvas = new RollerBallCanvas(this);
        }
        display.setCurrent(canvas);
    }

    @Override
    protected void pauseApp() {
    }

    @Override
    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Ends the MIDlet through the host.
     */
    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
