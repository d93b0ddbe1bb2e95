import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import org.junit.Test;

/** A quick game round from the main menu to the deal, the end sequence and the recorded result. */
public class QuickGameTest {
    /** Main menu -> quick game -> name "AAA" (multi-tap) -> loader -> host dialogue; ends on the box grid. */
    static void toRound() throws Exception {
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.OK);
        Phone.waitFor(17, 3000);
        for (int i = 0; i < 3; i++) {
            Phone.key('2');
            Thread.sleep(1200);
        }
        Phone.keys(Phone.UP, Phone.OK);
        Phone.waitFor(9, 10000);
        phases.clear();
        until(() -> {
            phases.add(Phone.get("phaseFlag"));
            return (Integer) Phone.get("screenMode") == 2;
        });
    }

    /** The host's intro phases that toRound went through, one message each. */
    static final Set<Object> phases = new HashSet<>();

    /** Presses OK until done holds (at most 90 s). */
    static void until(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 90000; !done.call(); Phone.key(Phone.OK)) {
            assertTrue("stuck on screen " + Game.screenState + " mode " + Phone.get("screenMode"),
                System.currentTimeMillis() < end);
        }
    }

    @Test
    public void roundEndsWithTheDealRecorded() throws Exception {
        Phone.start();
        toRound();
        assertTrue(phases.toString(), phases.containsAll(Arrays.asList(4, 8)));
        until(() -> (Integer) Phone.get("subState") == 7); // the first offer and its two buttons
        int offer = (Integer) Phone.get("moves");
        int[] amounts = (int[]) Phone.get("levelScores2");
        boolean[] opened = (boolean[]) Phone.get("flagTable");
        int own = (Integer) Phone.get("selectedSlot");
        assertEquals(6 + 1, count(opened)); // six boxes opened in the first stage, and the own box
        // The offer comes from the boxes still closed: raising the amount of an opened box leaves it,
        // raising the one of a closed box or of the own box changes it.
        assertEquals(offer, reward());
        for (int v = 0; v < 24; v++) {
            int more = v <= 2 ? 20000000 : 1000000; // large enough whether it counts raw or times 100
            amounts[v] += more;
            assertEquals("box " + v, opened[v] && v != own, offer == reward());
            amounts[v] -= more;
        }
        Phone.keys(Phone.RIGHT, Phone.OK); // deal
        until(() -> Game.screenState == 12);
        assertEquals(offer, Phone.get("currentScore"));
        assertEquals(offer / 100, ((int[]) Phone.get("recordsB"))[19]); // the last-20 chart
        assertEquals((long) offer / 100, Phone.get("bestScoreLow")); // quick game total
        assertEquals(offer, Phone.get("highD")); // best and worst deal
        assertEquals(offer, Phone.get("lowD"));
        // Only box 0 (1 cent) left closed: owning box 2 (5 euros) or box 1 (1 euro) counts in cents
        Arrays.fill(opened, true);
        Arrays.fill((boolean[]) Phone.get("flags"), true);
        opened[0] = ((boolean[]) Phone.get("flags"))[0] = false;
        Phone.set("levelIndex", 1);
        Phone.set("selectedSlot", 2);
        assertEquals(100, reward());
        Phone.set("selectedSlot", 1);
        assertEquals(28, reward());
    }

    static int count(boolean[] b) {
        int n = 0;
        for (boolean x : b) n += x ? 1 : 0;
        return n;
    }

    /** Game's offer for the present boxes, as at the first offer (the decay counter put back). */
    static int reward() throws Exception {
        Phone.set("offerCount", 5);
        return (Integer) Phone.call("computeReward");
    }
}
