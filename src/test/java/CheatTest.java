import static org.junit.Assert.*;

import org.junit.Test;

/** Five digits then '*' on any screen switch the cheats of checkCheatCode. */
public class CheatTest {
    static void code(String digits) throws Exception {
        for (char c : (digits + "*").toCharArray()) {
            Phone.key(c);
        }
    }

    static boolean on(String flag) throws Exception {
        return (Boolean) Phone.get(flag);
    }

    @Test
    public void cheatCodes() throws Exception {
        Phone.start();
        Phone.keys(Phone.DOWN, Phone.OK);
        Phone.waitFor(45, 3000); // any screen
        code("12345");
        assertEquals(12345, Phone.get("cheatBuffer")); // no code: kept, later digits roll on
        code("33777");
        assertEquals(true, Phone.call("rollSuccess", 0)); // bets always win
        code("79797");
        Phone.call("countCompletedRows");
        assertEquals(3, Phone.get("completedCount")); // all career rows open with no slot cleared
        code("79799");
        int[] cleared = (int[]) Phone.get("clearedLevels");
        int[] prizes = (int[]) Phone.get("defaultSequence");
        for (int i = 0; i < 19; i++) {
            assertEquals(prizes[i], cleared[i]);
        }
        assertEquals(0, cleared[19]); // all slots but the last cleared, the cursor on it, saved
        assertEquals(20, Phone.call("slotIndex", Phone.get("careerRow"), Phone.get("careerCol")));
        cleared[0] = 0;
        Phone.call("transferRecords", false);
        assertEquals(prizes[0], cleared[0]);
        code("77997");
        assertTrue(on("autoSolve"));
        code("77999");
        assertTrue(on("autoSolveAll"));
        code("99779");
        assertTrue(on("autoFinish") && !on("autoSolve") && !on("autoSolveAll"));
        code("77997");
        assertTrue(on("autoSolve") && !on("autoFinish"));
        code("99999");
        assertTrue(on("skipLevelEnabled"));
        code("33777");
        assertEquals(false, Phone.call("rollSuccess", 0));
    }
}
