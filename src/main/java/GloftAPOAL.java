import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The one Midlet of this example.
 * It handles the instanciation, initialisation and then starts the canvas.
 */
public class GloftAPOAL extends MIDlet {
    public static GloftAPOAL instance = null; // reference to the one Midlet instance used
    private static Game canvas = null; // reference to the one Game instance used

    /**
     * Called when this Midlet is started.
     */
    public void startApp() {
        if (canvas == null) { // first time test: an instance of Game is not yet created
            instance = this;
            canvas = new Game(); // create the new instance of Game
            Display.getDisplay(this).setCurrent(canvas);
        } else { // else make the display use the one Game instance created earlier
            Display.getDisplay(this).setCurrent(canvas);
            canvas.showNotify(); // re-starting after it was stopped when its pauseApp has been called
        }
    }

    /**
     * Called when this Midlet is paused, either by the user or by the system.
     * The canvas' hideNotify() is to be called.
     */
    public void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    /**
     * Called when this Midlet is closed (by the user or by the system).
     */
    public void destroyApp(boolean unconditional) {
        // first notify the system that the Midlet is destroyed
        this.notifyDestroyed();
        instance = null;
        canvas = null; // ensure destruction
    } // end of MIDlet.destroyApp()
} // end of Midlet class definition
