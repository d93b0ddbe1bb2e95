import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Name entry, character, hub, board; a deal that meets the slot's target clears it, banks it and unlocks a row. */
public class CareerTest {
    @Test(timeout = 240000)
    public void metTargetClearsSlotAndUnlocksNextRow() throws Exception {
        Phone.start();
        Phone.keys(Phone.OK, '2', '3', '4'); // career opens the name entry: multi-tap A, D, G
        Thread.sleep(1100); // the last tap commits after a second
        Phone.keys('0', Phone.LSK, '7', '7'); // a pending 0 deleted: the 7 key still cycles P, Q
        assertEquals('Q', Phone.get("currentChar"));
        Phone.key(Phone.LSK);
        Phone.keys(Phone.UP, Phone.OK); // up to the answer row, confirm
        Phone.waitFor(44, 2000); // character
        Thread.sleep(500); // its first frames load sprites: keys pressed meanwhile may be lost
        Phone.keys(Phone.RIGHT, Phone.UP, Phone.OK, Phone.OK); // style, save row, confirm
        Phone.waitFor(29, 2000);
        assertEquals("ADG", Game.playerName);
        assertEquals(1, ((byte[]) Phone.get("flagBytes"))[1]);
        int[] cleared = (int[]) Phone.get("clearedLevels");
        for (int i = 1; i < 5; i++) {
            cleared[i] = 1; // slots 2-5 cleared already: clearing slot 1 completes row 1
        }
        Phone.keys(Phone.OK, Phone.OK, Phone.DOWN); // board, first key arms it, row 2 is locked
        Phone.waitFor(8, 2000);
        assertEquals(0, Game.careerRow);
        Phone.key(Phone.OK); // play slot 1 (target 15 000)
        while (Game.screenState != 12) { // take the first offer that meets the target
            boolean offer = (Integer) Phone.get("subState") == 7 && Game.screenMode == 4;
            Phone.key(offer && Game.moves / 100 >= 15000 && Game.attractPlayerSide ? Phone.LEFT : Phone.OK);
        }
        int score = (Integer) Phone.get("currentScore") / 100;
        assertTrue(score >= 15000);
        assertEquals(score, cleared[0]);
        assertEquals(score, Game.bestScore3);
        Phone.key(Phone.OK); // back to the board
        Phone.waitFor(8, 5000);
        assertEquals(1, Game.completedCount);
        Phone.keys(Phone.UP, Phone.DOWN, Phone.DOWN); // row 2 is open now, row 3 still locked
        assertEquals(1, Game.careerRow);
        cleared[5] = 1; // slot 6 cleared: the cursor moves on to slot 7 of the same row
        Phone.call("advanceCursor", 1, 0);
        assertEquals(7, Game.cursorIndex);
    }
}
