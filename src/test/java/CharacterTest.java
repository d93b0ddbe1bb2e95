/*
 * Sets each look row, leaves with back and finds the four saved look bytes still zero, then
 * changes only the style row twice and saves through the confirm screen (27).
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** The character rows change the look; save asks and persists, back leaves unsaved. */
public class CharacterTest {
    static final int LOOK = 159; // flagBytes in the save record

    static byte[] savedLook() throws Exception {
        // The four look bytes only; the fifth flagBytes entry is not compared.
        return Arrays.copyOfRange(Phone.record("APOAL"), LOOK, LOOK + 4);
    }

    @Test
    public void characterRowsSaveOnlyOnConfirm() throws Exception {
        Phone.start();
        Phone.keys(Phone.OK, '2', '3', '4', Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.OK); // name "ADG"
        Phone.waitFor(44, 2000);
        Phone.keys(Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.RIGHT);
        assertArrayEquals(new byte[] {1, 1, 1, 1, 0}, (byte[]) Phone.get("flagBytes")); // body, style, colour, head
        Phone.key(Phone.RSK);
        Phone.waitFor(29, 2000);
        assertArrayEquals(new byte[4], savedLook());
        Phone.keys(Phone.DOWN, Phone.OK);
        Phone.waitFor(44, 2000);
        // A fresh visit starts from zeros, so the unsaved change was dropped.
        assertArrayEquals(new byte[5], (byte[]) Phone.get("flagBytes"));
        Phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.UP, Phone.OK);
        Phone.waitFor(27, 2000);
        Phone.key(Phone.OK);
        Phone.waitFor(29, 2000);
        // Two RIGHT presses on the style row store 2.
        assertArrayEquals(new byte[] {0, 2, 0, 0}, savedLook());
    }
}
