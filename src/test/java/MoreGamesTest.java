import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The promo entry of the main menu opens the promo screen; its keys return to the main menu. */
public class MoreGamesTest {
    @Test
    public void promoOpensAndReturns() throws Exception {
        Phone.start();
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.OK);
        Thread.sleep(300);
        assertEquals(14, Game.screenState);
        Phone.key(Phone.DOWN);
        assertEquals(7, Game.screenState);
    }
}
