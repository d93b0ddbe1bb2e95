import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The prize shop sells the centre slot for its price when the bank covers it; saved. */
public class ShopTest {
    static long bank() throws Exception {
        byte[] r = Phone.record("APOAL");
        long value = 0;
        for (int i = 7; i >= 0; i--) {
            value = value << 8 | r[84 + i] & 255;
        }
        return value;
    }

    @Test
    public void buyingLowersTheBankAndCountsTheItem() throws Exception {
        Phone.start();
        Phone.keys(Phone.OK, '2', '3', '4', Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.OK);
        Phone.waitFor(44, 2000);
        Phone.keys(Phone.RSK, Phone.UP, Phone.OK);
        Phone.waitFor(30, 2000);
        int price = ((int[]) Phone.get("itemLevels"))[3];
        Game.bestScore3 = price - 1; // the bank short of the price: no sale
        Phone.key(Phone.OK);
        assertEquals(30, Game.screenState);
        Game.bestScore3 = price + 5;
        Phone.keys(Phone.OK, Phone.UP, Phone.OK);
        Phone.waitFor(30, 2000);
        assertEquals(5, Game.bestScore3);
        assertEquals(5, bank());
        assertEquals(1, Game.bitFlags[3]);
        assertEquals(1, Phone.record("APOAL")[148 + 3]); // item counts follow the bank's counters
        Phone.key(Phone.RSK);
        Phone.waitFor(29, 2000);
    }
}
