/*
 * Checks that saved progress survives a restart. The test starts a second JVM on `main` with a
 * fresh temporary user.home, and that run plays a career using file record stores. The test then
 * starts the game in its own JVM with the same home and checks the restored fields. It then writes
 * distinct values into the saved fields by reflection, saves, zeroes them, loads, and checks that
 * each value comes back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/** Progress comes back when the MIDlet starts again (second JVM, same file record stores). */
public class SavedTest {
    /** The first run: name, character, cheats 79799 (19 slots) and 77997 (short round), slot 20 played. */
    public static void main(String[] args) throws Exception {
        // System.exit(0) never returns, so the finally block's exit 1 runs only when playFirstRun
        // throws.
        try { // a failure ends the first run with 1
            playFirstRun();
            System.exit(0);
        } finally {
            System.exit(1);
        }
    }

    private static void playFirstRun() throws Exception {
        Phone.rms = "file";
        Phone.start();
        Phone.keys(Phone.OK, '2', '3', '4');
        Thread.sleep(1100);
        Phone.keys(Phone.UP, Phone.OK);
        Phone.waitFor(44, 2000);
        Thread.sleep(500);
        Phone.keys(Phone.RIGHT, Phone.UP, Phone.OK, Phone.OK);
        Phone.keys('7', '9', '7', '9', '9', '*', '7', '7', '9', '9', '7', '*', Phone.OK, Phone.OK, Phone.OK);
        // Keys are pressed until screenState reaches 12. In the offer state, LEFT is pressed when
        // attractPlayerSide is set. If state 12 never comes, the parent's timeout ends the child.
        while (Game.screenState != 12) { // take the first offer
            boolean offer = (Integer) Phone.get("subState") == 7 && Game.screenMode == 4;
            Phone.key(offer && Game.attractPlayerSide ? Phone.LEFT : Phone.OK);
        }
    }

    @Test(timeout = 240000)
    public void progressComesBackAfterRestart() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        // The child shares this classpath and inherits its output, so the first run's log shows in
        // the test output.
        Process first = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
            "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "SavedTest").inheritIO().start();
        // waitFor returns false on timeout. Short-circuiting skips exitValue then, which would
        // otherwise throw IllegalThreadStateException for a live process.
        boolean ended = first.waitFor(150, TimeUnit.SECONDS);
        first.destroyForcibly();
        assertTrue(ended && first.exitValue() == 0);
        // Pointing this JVM at the child's home lets it read the record files the first run wrote.
        System.setProperty("user.home", home.getPath());
        Phone.rms = "file";
        Phone.start();
        assertEquals("ADG", Game.playerName);
        assertEquals(1, ((byte[]) Phone.get("flagBytes"))[1]);
        int[] cleared = (int[]) Phone.get("clearedLevels");
        assertEquals(195000, cleared[18]);
        assertTrue(Game.bestScore3 > 0);
        assertEquals(Game.bestScore3, Game.recordsA[19]);
        Phone.key(Phone.OK); // career goes straight to the hub: the name is known
        assertEquals(29, Game.screenState);

        // Rule: every saved field reads back as written (the save store and the photo store).
        String[] ints = {"bestScore", "comboCount", "comboMax", "highB", "lowB", "bestScoreRemainder", "bonusA",
            "bonusB", "highD", "lowD", "slotCountX", "caseMode"};
        String[] longs = {"bestScore3", "bestScoreLow", "totalScore"};
        // The fresh 3600-entry array is installed as slotLevels, so its last slot can be marked
        // like the others.
        int[][] arrays = {cleared, Game.recordsA, Game.recordsB, (int[]) Phone.get("levelScores"), new int[3600]};
        Phone.field("slotLevels").set(null, arrays[4]);
        // The v=1 pass writes ints 1 to 12, longs (i+1)<<33 (8589934592 for i=0, beyond int range,
        // so truncation would read back 0), and array tails 7 to 11, then saves. The v=0 pass
        // zeroes them all and loads.
        for (int v = 1; v >= 0; v--) { // write the values and save, then clear them and load
            for (int i = 0; i < ints.length; i++) {
                Phone.field(ints[i]).setInt(null, v * (i + 1));
            }
            for (int i = 0; i < longs.length; i++) {
                Phone.field(longs[i]).setLong(null, v * ((i + 1L) << 33));
            }
            for (int i = 0; i < arrays.length; i++) {
                arrays[i][arrays[i].length - 1] = v * (i + 7);
            }
            Game.bitFlags[9] = (byte) (v * 9);
            store(v == 1);
        }
        // The load can put a new array into slotLevels, so it is read back from the field.
        arrays[4] = (int[]) Phone.field("slotLevels").get(null);
        for (int i = 0; i < ints.length; i++) {
            assertEquals(ints[i], i + 1, Phone.field(ints[i]).getInt(null));
        }
        for (int i = 0; i < longs.length; i++) {
            assertEquals(longs[i], (i + 1L) << 33, Phone.field(longs[i]).getLong(null));
        }
        for (int i = 0; i < arrays.length; i++) {
            assertEquals(i + 7, arrays[i][arrays[i].length - 1]);
        }
        assertEquals(9, Game.bitFlags[9]);
    }

    /**
     * True saves and false loads, with the same flag passed to setPaused after transferRecords.
     */
    private static void store(boolean save) throws Exception {
        Phone.call("transferRecords", save);
        Phone.call("setPaused", save);
    }
}
