import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Records of career and quick game (totals, best, worst), the chart of the last 20 results; back. */
public class RecordsTest {
    @Test
    public void recordsShowEachModeAndItsChart() throws Exception {
        Phone.start();
        // a quick game ends with 30,000,000: the end of the round records it
        Phone.set("currentScore", 30000000);
        Phone.call("saveResult");
        Phone.call("pushScoreHistory");
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.OK);
        assertEquals(11, Game.screenState);
        Phone.keys(Phone.DOWN, Phone.OK);
        assertEquals(12, Game.screenState);
        assertEquals(false, Game.isSaveMode);
        assertEquals(300000L, Phone.get("bestScoreLow"));
        assertTrue(pixel(66, 200) != 0xCC1400);
        Phone.key(Phone.RIGHT);
        // the newest bar: 300000 / 2857 = 105 pixels up from the baseline at y 235
        assertEquals(0xCC1400, pixel(66, 234));
        assertEquals(0xCC1400, pixel(66, 131));
        Phone.keys(Phone.RSK, Phone.UP, Phone.OK, Phone.RIGHT);
        assertEquals(true, Game.isSaveMode);
        assertTrue(pixel(66, 200) != 0xCC1400);
        Phone.keys(Phone.RSK, Phone.RSK);
        assertEquals(7, Game.screenState);
    }

    /** Paints one frame into an image and returns the colour at x, y. */
    static int pixel(int x, int y) {
        Image image = Image.createImage(240, 320);
        Game.instance.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
