import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Help menu, paged text with next/previous page and scrolling, the controls page; back. */
public class HelpTest {
    @Test(timeout = 120000)
    public void helpPagesScrollAndControls() throws Exception {
        Phone.start();
        // a first page of 14 lines, two more than the 12 shown (the placeholder pages have one)
        Game.strings[145] = "1|2|3|4|5|6|7|8|9|10|11|12|13|14";
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.OK);
        assertEquals(21, Game.screenState);
        Phone.key(Phone.OK);
        assertEquals(22, Game.screenState);
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(2, Phone.get("hitCount"));
        Phone.key(Phone.UP);
        assertEquals(1, Phone.get("hitCount"));
        Phone.key(Phone.LEFT);
        assertEquals(4, Game.selectedIndex);
        assertEquals(0, Phone.get("hitCount"));
        Phone.key(Phone.RIGHT);
        assertEquals(0, Game.selectedIndex);
        Phone.keys(Phone.RSK, Phone.DOWN, Phone.OK);
        assertEquals(23, Game.screenState);
        Phone.key(Phone.RSK);
        assertEquals(21, Game.screenState);
        Phone.key(Phone.RSK);
        assertEquals(7, Game.screenState);
        String word = "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW"; // wider than a line, before a break
        Game.strings[145] = word + "|A";
        while (Game.instance.activeEntries[Game.selectedIndex] != 10) {
            Phone.key(Phone.DOWN);
        }
        Phone.keys(Phone.OK, Phone.OK);
        assertEquals(22, Game.screenState);
        assertArrayEquals(new String[] {word, "A"}, (String[]) Phone.get("wrappedLines"));
    }
}
