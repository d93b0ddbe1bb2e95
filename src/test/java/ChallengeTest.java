import static org.junit.Assert.*;

import org.junit.Test;

/** Challenge levels, the six-digit bet and its outcome, five rounds against the target, retry, unlock, save. */
public class ChallengeTest {
    static int get(String field) throws Exception {
        return (Integer) Phone.get(field);
    }

    /** Plays on to the bet entry, enters the six digits (most significant first), confirms it and returns whether it won. */
    static boolean bet(int... digits) throws Exception {
        QuickGameTest.until(() -> Game.screenMode == 10 && get("menuCursor2") == 6);
        for (int d : digits) {
            int left = get("menuCursor2");
            for (int t = 0; t < 20 && get("menuCursor2") == left; t++) {
                if (t % 5 == 0) Phone.key('0' + d); else Thread.sleep(50);
            }
        }
        QuickGameTest.until(() -> get("loopCount") == 1);
        return (Boolean) Phone.get("won");
    }

    @Test
    public void challengeLevels() throws Exception {
        Phone.start();
        Phone.keys(Phone.DOWN, Phone.OK);
        Phone.waitFor(45, 3000);
        Phone.key(Phone.DOWN);
        assertEquals(0, Game.selectedIndex); // level 2 is locked
        Phone.key(Phone.OK);
        Phone.waitFor(9, 10000);
        assertFalse(bet(0, 0, 0, 0, 0, 1)); // under the banker's offer: lost, the round goes on
        assertTrue(bet(9, 9, 9, 9, 9, 9)); // over every box left: won, the bet is the round's score
        QuickGameTest.until(() -> get("currentScore") == 99999900);
        QuickGameTest.until(() -> Game.screenState == 27); // 999999 is over the target of level 1: retry?
        assertEquals(438, get("pendingOption"));
        assertEquals(0, get("slotCountX"));
        Phone.key(Phone.OK);
        Phone.waitFor(9, 3000);
        Phone.keys('3', '3', '7', '7', '7', '*'); // bets always win
        for (int round = 0; round < 5; round++) {
            assertTrue(bet(0, 0, 0, 0, 0, 1));
        }
        QuickGameTest.until(() -> Game.screenState == 45);
        assertEquals(1, get("slotCountX"));
        assertEquals(1, Game.selectedIndex);
        assertEquals(500, sum((int[]) Phone.get("levelScores"))); // five rounds of 100 on level 1
        Phone.key(Phone.UP);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        assertEquals(1, Game.selectedIndex); // level 3 is locked
        Phone.set("slotCountX", 0);
        Phone.call("transferRecords", false); // the save record holds the unlock
        assertEquals(1, get("slotCountX"));
    }

    static int sum(int[] a) {
        int s = 0;
        for (int v : a) s += v;
        return s;
    }
}
