/*
 * Stand-in for the outside promo ("more games") library. It reports the promo as available, draws
 * a plain panel with the promo's title and hands control back to the game on any key pressed once
 * the panel is shown.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BannerHost {
    private static int width;
    private static int height;
    private static String title = "";
    private static boolean shown;

    public static void attach(MIDlet midlet, Canvas canvas, int w, int h) {
        width = w;
        height = h;
    }

    /** The promo state: 0 is a plain entry. */
    public static int getState() {
        return 0;
    }

    public static boolean isReady() {
        return true;
    }

    public static boolean isEnabled() {
        return true;
    }

    public static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        if (image != null) {
            g.drawImage(image, x, y, anchor);
        }
    }

    public static void showBanner(String text, int mode) {
        title = text;
        shown = false;
    }

    public static void draw(Graphics g) {
        g.setColor(0x203040);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.drawString(title, width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
        shown = true;
    }

    /** Any game action closes the promo screen; the key that opened it comes before the panel is drawn. */
    public static boolean handleInput(int action) {
        return shown && action != 0;
    }

    /** Nothing of the promo runs in the background, so there is nothing to pause. */
    public static void setPaused(boolean pause) {
    }
}
