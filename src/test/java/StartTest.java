import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Logo, loader, splash pages, sound prompt and "press any key" lead to the main menu. */
public class StartTest {
    @Test
    public void startReachesTheMainMenu() throws Exception {
        Phone.start();
        assertEquals(7, Game.screenState);
        Phone.keys(Phone.DOWN, Phone.DOWN);
        assertEquals(2, Game.selectedIndex);
        synchronized (Game.instance) { // pressed and released between two frames: one step, then let go
            Game.instance.keyPressed(Phone.DOWN);
            Game.instance.keyReleased(Phone.DOWN);
        }
        Phone.frames(3);
        Phone.key(Phone.DOWN);
        assertEquals(4, Game.selectedIndex);
        assertArrayEquals(new int[] {1, 2, 3, 4, 8, 9, 10, 11, 12}, Game.instance.activeEntries);
    }
}
