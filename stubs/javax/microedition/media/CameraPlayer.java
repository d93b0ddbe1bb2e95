/*
 * Stand-in for the phone's camera, the device behind "capture://image". It realizes and starts
 * like a player, tells its listeners when it has started, and offers a VideoControl whose
 * snapshot is a plain generated 240x320 PNG picture.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

/**
 * Fakes a camera player whose state changes notify its listeners and whose VideoControl is itself,
 * with a generated PNG as the snapshot.
 */
final class CameraPlayer implements Player, VideoControl {
    private int state = UNREALIZED;
    private final Vector listeners = new Vector();

    private void setState(int newState, String event) {
        state = newState;
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, null);
        }
    }

    public void realize() {
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() {
        realize();
        state = PREFETCHED;
    }

    /**
     * Every call fires STARTED, and nothing here checks for CLOSED. In JSR-135, start on a started
     * player returns at once, and calls after close throw IllegalStateException.
     */
    public void start() {
        prefetch();
        setState(STARTED, PlayerListener.STARTED);
    }

    public void stop() {
        if (state == STARTED) {
            setState(PREFETCHED, PlayerListener.STOPPED);
        }
    }

    public void deallocate() {
        state = REALIZED;
    }

    public void close() {
        setState(CLOSED, PlayerListener.CLOSED);
    }

    public long setMediaTime(long now) {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "image/png";
    }

    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String type) {
        return type.endsWith("VideoControl") ? this : null;
    }

    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void setDisplayFullScreen(boolean fullScreenMode) {
    }

    public void setVisible(boolean visible) {
    }

    /** A plain picture: a diagonal colour ramp, so that a crop shows where it was taken. */
    public byte[] getSnapshot(String imageType) throws MediaException {
        BufferedImage picture = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setPaint(new GradientPaint(0, 0, Color.ORANGE, 240, 320, Color.BLUE));
        g.fillRect(0, 0, 240, 320);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(picture, "png", out);
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
        return out.toByteArray();
    }
}
