import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Quit asks to confirm; "no" keeps the menu, "yes" ends the MIDlet through destroyApp. */
public class QuitTest {
    @Test(timeout = 60000)
    public void confirmedQuitDestroysTheMidlet() throws Exception {
        Phone.start();
        askToQuit();
        String question = Game.strings[Game.pendingOption]; // drawn centred on y 130
        Game.strings[Game.pendingOption] = "1|2"; // two lines: 119-129 and 131-141
        assertEquals(0x00FF00, RecordsTest.pixel(124, 140));
        assertTrue(RecordsTest.pixel(124, 116) != 0x00FF00);
        Game.strings[Game.pendingOption] = "1 \u20ac"; // a sign the font lacks
        assertEquals(0x00FF00, RecordsTest.pixel(115, 130));
        Game.strings[Game.pendingOption] = question;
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
