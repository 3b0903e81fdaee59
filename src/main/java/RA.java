import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows the game canvas and starts its thread on the first start. */
public class RA extends MIDlet {

    static RA context;
    private GameCanvas canvas;
    private boolean destroyed;

    protected void startApp() {
        // startApp runs again after every pause; only the first start creates the game.
        if (canvas != null) {
            return;
        }
        // context is set before the canvas is made, so code run while building it can already
        // reach the MIDlet.
        context = this;
        canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        canvas.initialize();
    }

    /**
     * Nothing is done on pause, and the guard in startApp keeps the game when it resumes.
     */
    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // The game thread calls this again when its loop ends, so it notifies only once.
        GameCanvas.exiting = true;
        if (!destroyed) {
            destroyed = true;
            notifyDestroyed();
        }
    }
}
