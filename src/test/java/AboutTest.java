import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The version text (descriptor's MIDlet-Version) rises by itself, U moves it back, D speeds it up; back. */
public class AboutTest {
    @Test
    public void versionTextScrolls() throws Exception {
        Phone.start();
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.OK);
        assertEquals(15, Game.screenState);
        assertEquals("1.0.0", Game.appVersion);
        assertEquals(-2, step(Phone.UP, 150));
        assertEquals(0, step(Phone.UP, 6000)); // it stops at -160
        assertEquals(-160, Phone.get("textScroll"));
        assertEquals(4, step(Phone.DOWN, 150));
        assertEquals(2, step(0, 150));
        Phone.key(Phone.RSK);
        assertEquals(7, Game.screenState);
    }

    /** Holds the key (0: none) for ms and returns the scroll per frame over the last frames. */
    static int step(int key, long ms) throws Exception {
        if (key != 0) {
            Game.instance.keyPressed(key);
        }
        Thread.sleep(ms);
        int frames, scroll;
        synchronized (Game.instance) {
            frames = Game.frameCounter;
            scroll = (Integer) Phone.get("textScroll");
        }
        Thread.sleep(250);
        synchronized (Game.instance) {
            scroll = ((Integer) Phone.get("textScroll") - scroll) / (Game.frameCounter - frames);
        }
        if (key != 0) {
            Game.instance.keyReleased(key);
        }
        return scroll;
    }
}
