import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The in-game menu (resume, sound, help, quit to the menus) and hiding/showing the app in a round. */
public class PauseMenuTest {
    static int mode() throws Exception {
        return (Integer) Phone.get("screenMode");
    }

    @Test
    public void menuAndInterruption() throws Exception {
        Phone.start();
        QuickGameTest.toRound();
        Phone.key(Phone.LSK);
        assertEquals(5, mode());
        Phone.keys(Phone.DOWN, Phone.OK); // sound on
        assertTrue(Game.soundOn);
        Phone.keys(Phone.DOWN, Phone.OK); // help
        assertEquals(21, Game.screenState);
        Phone.key(Phone.RSK);
        assertEquals(9, Game.screenState);
        assertEquals(5, mode());
        Phone.keys(Phone.UP, Phone.UP, Phone.OK); // resume
        assertEquals(2, mode());
        GloftAPOAL.instance.pauseApp();
        assertEquals(5, mode());
        assertTrue((Boolean) Phone.get("paused"));
        GloftAPOAL.instance.startApp(); // as the emulator restores the window
        Phone.frames(5);
        assertFalse((Boolean) Phone.get("paused"));
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.OK, Phone.UP, Phone.OK); // quit, yes
        Phone.waitFor(7, 5000);
    }
}
