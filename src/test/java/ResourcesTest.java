/*
 * Checks that the generated resource files hold what the game's loaders and painters need.
 * `entries` splits an archive into its payloads, using the little-endian reader `u`. The first
 * test parses every sprite entry listed in NEEDS and draws all of its frames and modules onto one
 * off-screen `Graphics`, then checks the character map and both fonts. The second test walks the
 * string table and its spliced tokens, then counts the sounds and decodes the images.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import java.util.Arrays;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.device.*;
import org.microemu.device.j2se.*;

/** The generated resources (tools/MakeResources.java) hold what the game's loaders and painters use. */
public class ResourcesTest {
    // archive: per entry "anims[/palettes]" the code needs (palettes exact, 1 if not given)
    static final String NEEDS = "GL:1 ENDEMOL:1 SP:1 MMG:16/2 MT:3/2,8 EP:44 BN:6,3,2 PHE:1 MM:27,1,1,4 LI:1 D:3,1"
            + " PRS:4/3,4/3,12/4,4/4,2,1/4,1/4 W:30 HB:1 B:99 CB:1,90/2 PT:6 DL:2 DK:1 AUDIENCE:5 DSG:1 BO:9 CONG:1";

    /**
     * The archive starts with a u16 entry count, a u16 that must be 1, and u32 offsets from byte
     * 6. Entry i runs from offset i to offset i+1. For example, two 10-byte entries give offsets
     * 18, 29 and 40, so entry 0 is bytes 19 to 28 after its 0 flag byte. A missing resource fails
     * with a NullPointerException at readAllBytes.
     */
    static byte[][] entries(String name) throws Exception {
        byte[] a;
        try (InputStream in = ResourcesTest.class.getResourceAsStream(name)) { a = in.readAllBytes(); }
        assertEquals(1, u(a, 2, 2));
        byte[][] e = new byte[u(a, 0, 2)][];
        for (int i = 0; i < e.length; i++) {
            int o = u(a, 6 + 4 * i, 4), len = u(a, 10 + 4 * i, 4) - o;
            assertTrue(len == 0 || a[o] == 0);
            e[i] = len == 0 ? new byte[0] : Arrays.copyOfRange(a, o + 1, o + len);
        }
        return e;
    }

    /**
     * Reads n bytes little-endian: {0x34, 0x12} gives 0x1234. With n=4 and the top bit set, the
     * result is negative.
     */
    static int u(byte[] a, int o, int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--) v = v << 8 | a[o + i] & 255;
        return v;
    }

    /**
     * The `J2SEDevice` is set in `DeviceFactory` and initialised before `Image.createImage` is
     * called, so the image is made on a fully set-up device.
     */
    static Graphics graphics() {
        J2SEDevice d = new J2SEDevice();
        DeviceFactory.setDevice(d);
        d.init(new EmulatorContext() {
            DeviceDisplay display = new J2SEDeviceDisplay(this);
            public org.microemu.DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return null; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return new J2SEFontManager(); }
            public InputStream getResourceAsStream(String n) { return getClass().getResourceAsStream(n); }
            public boolean platformRequest(String u) { return false; }
        });
        return Image.createImage(600, 700).getGraphics(); // room for the modules drawn at 240, 320
    }

    @Test
    public void sheetsLoadAndDraw() throws Exception {
        Graphics g = graphics();
        for (String arch : NEEDS.split(" ")) {
            String[] need = arch.split(":")[1].split(",");
            byte[][] e = entries("/" + arch.split(":")[0]);
            // An archive must have exactly as many entries as its NEEDS token lists specs.
            assertEquals(arch, need.length, e.length);
            for (int i = 0; i < e.length; i++) {
                SpriteSheet s = new SpriteSheet();
                s.load(e[i], 0);
                // Appending "/1" supplies the default palette count. "3/2" becomes "3/2/1", so
                // anims ≥ 3 and frameCount == 2. "8" becomes "8/1", so anims ≥ 8 and frameCount ==
                // 1.
                String[] n = (need[i] + "/1").split("/");
                assertTrue(arch, s.frameLengths.length >= Integer.parseInt(n[0]));
                assertEquals(arch, Integer.parseInt(n[1]), s.frameCount);
                // Pass 0 draws without preparing. Pass 1 calls `prepareFrame` for each index
                // first, so both drawing paths run for every index below frameCount.
                for (int pass = 0; pass < 2; pass++) {
                    for (int p = 0; p < s.frameCount; p++) {
                        if (pass == 1) s.prepareFrame(p, 0, -1, -1);
                        s.setFrame(p);
                        for (int f = 0; f < s.frameSizes.length; f++) s.drawFrame(g, f, 240, 320, 0, 0, 0);
                        for (int a = 0; a < s.frameLengths.length; a++) s.drawModuleAnchored(g, a, 0, 240, 320, 0, 0, 0);
                    }
                }
            }
        }
        // `charMap` is static and shared, so it is set before the fonts draw strings.
        SpriteSheet.charMap = entries("/BIN")[0];
        assertEquals(256, SpriteSheet.charMap.length);
        StringBuilder all = new StringBuilder();
        // This builds every char from 32 to 255, with '|' after 63, 95, and so on up to 255.
        for (char c = 32; c < 256; c++) all.append(c).append(c % 32 == 31 ? "|" : ""); // a line each 32
        byte[][] fonts = entries("/F");
        for (int i = 0; i < 2; i++) {
            SpriteSheet f = new SpriteSheet();
            f.load(fonts[i], 0);
            assertEquals(i == 0 ? 6 : 3, f.frameCount);
            // Each mapped value, read unsigned, must be below frameSizes[0], and frameSizes[0]
            // must be at least 43.
            for (byte c : SpriteSheet.charMap) assertTrue((c & 255) < (f.frameSizes[0] & 255) && 43 <= (f.frameSizes[0] & 255));
            for (int p = 0; p < f.frameCount; p++) { f.setFrame(p); f.drawString(g, all.toString(), 0, 0, 0); }
        }
    }

    @Test
    public void stringsSoundsImages() throws Exception {
        // Same layout as Game.readStringTable: count, end offsets, UTF-8 bytes.
        byte[] t = entries("/TEXT")[0];
        // base is where the UTF-8 text begins, after the count and the n end offsets.
        int n = u(t, 0, 4), base = 4 + 4 * n;
        assertTrue(n > 533);
        // start carries the previous end offset, so entry i spans [start, end). For example, texts
        // "0" and "1" give ends 1 and 2.
        for (int i = 0, start = 0; i < n; i++) {
            int end = u(t, 4 + 4 * i, 4);
            String s = new String(t, base + start, end - start, "UTF-8");
            start = end;
            assertTrue(s, s.startsWith(i + ""));
            // indexOf equals lastIndexOf only when a token occurs at most once; both are -1 when
            // it is absent.
            for (String tok : new String[] {"^", "***", "$$$"}) assertEquals(s, s.indexOf(tok), s.lastIndexOf(tok));
            assertEquals(s, i == 115, s.contains("^"));
            assertEquals(s, i == 131 || i >= 224 && i <= 229, s.contains("***"));
            assertEquals(s, i >= 224 && i <= 229 || i == 309 || i == 310 || i >= 356 && i <= 363, s.contains("$$$"));
        }
        assertEquals(26, entries("/SOUND").length);
        // The mask is decoded twice, once for each dimension.
        assertTrue(ImageIO.read(ResourcesTest.class.getResourceAsStream("/mask")).getWidth() >= 60);
        assertTrue(ImageIO.read(ResourcesTest.class.getResourceAsStream("/mask")).getHeight() >= 60);
        assertNotNull(ImageIO.read(ResourcesTest.class.getResourceAsStream("/new.png")));
    }
}
