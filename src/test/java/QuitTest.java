import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** J16: quit asks to confirm; "no" keeps the menu, "yes" ends the MIDlet through destroyApp. */
public class QuitTest {
    @Test(timeout = 60000)
    public void confirmedQuitDestroysTheMidlet() throws Exception {
        Phone.start();
        askToQuit();
        Phone.key(Phone.OK); // "no" is preselected
        assertEquals(7, Game.screenState);
        askToQuit();
        Phone.keys(Phone.UP, Phone.OK);
        Thread.sleep(500);
        assertNull(GloftAPOAL.instance);
    }

    private static void askToQuit() throws Exception {
        while (Game.instance.activeEntries[Game.selectedIndex] != 12) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.OK);
        assertEquals(27, Game.screenState);
    }
}
