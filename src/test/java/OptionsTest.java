import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Sound on/off; the wipe, after its confirm, clears every saved value and the online identity. */
public class OptionsTest {
    @Test
    public void soundToggleAndWipe() throws Exception {
        Phone.start();
        // every saved value set: a save record of 1-bytes, read by the game's own load
        byte[] full = new byte[1000];
        Arrays.fill(full, (byte) 1);
        RecordStore store = RecordStore.openRecordStore("APOAL", true);
        store.addRecord(full, 0, full.length);
        store.closeRecordStore();
        Phone.call("transferRecords", false);
        assertEquals(0x01010101, Game.recordsB[19]);
        String uuid = new String(Phone.record("UUID"));
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.OK);
        assertEquals(24, Game.screenState);
        boolean sound = Game.soundOn;
        Phone.key(Phone.OK);
        assertEquals(!sound, Game.soundOn);
        Phone.keys(Phone.DOWN, Phone.OK);
        assertEquals(27, Game.screenState);
        Phone.keys(Phone.UP, Phone.OK);
        Phone.waitFor(24, 3000);
        byte[] saved = Phone.record("APOAL");
        // kept: the promo-seen and board-intro flags (bytes 1, 2); the name case mode (byte 148 +
        // bitFlags.length) is left at 1; every other byte, the name length included, is 0
        for (int i = 0; i < saved.length; i++) {
            assertEquals("byte " + i, i == 1 || i == 2 || i == 148 + Game.bitFlags.length ? 1 : 0, saved[i]);
        }
        assertFalse(uuid.equals(new String(Phone.record("UUID"))));
        Phone.key(Phone.RSK);
        assertEquals(7, Game.screenState);
    }
}
