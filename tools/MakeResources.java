import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the placeholder resources the game opens into the directory given as the only argument
 * (the build runs it before the tests; see README). Archives: u16 entry count, u16 chunk count (1),
 * u16 first entry (0), u32 offsets, then each non-empty entry as flag byte 0 plus raw payload.
 * Sprites: version 991, flags RLE modules + 16-bit frame-module offsets, solid modules encoded as
 * runs (0x27F1), ARGB8888 palettes. No art and no text: boxes, colours and numbers only.
 */
public class MakeResources {
    // One spec per entry: "anims palettes WxH[+X+Y] [c|t]full-screen-frame..." (every sheet maps
    // anim i -> frame i -> module i, drawn X,Y right/down of the drawing point; c = 240x320 centred
    // on the drawing point, t = from it to the lower right), "font P" = box-glyph font with P
    // palettes, "panel" = frame 0 of modules 0,1,2 (drawPanel). The character sheets (/PRS, drawn
    // at -35,-30 unprepared) sit at +120+110 so that they stay on the screen.
    static final String[][] SHEETS = {
        {"/GL", "1 1 32x32"},
        {"/ENDEMOL", "1 1 96x48"},
        {"/SP", "1 1 8x8 t0"},
        {"/MMG", "16 2 40x20 c0"},
        {"/F", "font 6", "font 3"},
        {"/MT", "3 2 40x12", "8 1 100x16"},
        {"/EP", "44 1 40x20"},
        {"/BN", "6 1 32x32", "3 1 32x32", "2 1 32x32"},
        {"/PHE", "1 1 40x20"},
        {"/MM", "27 1 24x16", "1 1 8x8 c0", "1 1 8x8", "4 1 8x8"},
        {"/LI", "1 1 16x16"},
        {"/D", "panel", "1 1 8x8"},
        {"/PRS", "4 3 30x40+120+110", "4 3 30x40+120+110", "12 4 30x40+120+110", "4 4 30x40+120+110",
            "2 1 30x40+120+110", "1 4 30x40+120+110", "1 4 30x40+120+110"},
        {"/W", "30 1 24x24"},
        {"/HB", "1 1 8x8 c0"},
        {"/B", "99 1 16x16"},
        {"/CB", "1 1 24x24", "90 2 16x16"},
        {"/PT", "6 1 24x24"},
        {"/DL", "2 1 24x24"},
        {"/DK", "1 1 24x24"},
        {"/AUDIENCE", "5 1 8x8 t3 t4"},
        {"/DSG", "1 1 8x8 c0"},
        {"/BO", "9 1 40x20"},
        {"/CONG", "1 1 64x32"},
    };
    static final int STRINGS = 538;
    // Tokens the code splices into an entry: "first[-last] token..."
    static final String[] TOKENS = {"115 ^", "131 ***", "224-229 *** $$$", "309-310 $$$", "356-363 $$$"};
    static final int[] COLOURS = {0xFF3050A0, 0xFFA03050, 0xFF30A050, 0xFFA0A030, 0xFF30A0A0, 0xFFA030A0, 0xFF808080};
    static final int[] FONT_COLOURS = {0xFFFFFFFF, 0xFFFF9000, 0xFFFFFF00, 0xFF00FF00, 0xFFFF4040, 0xFF40C0FF};

    static File out;

    public static void main(String[] args) throws Exception {
        out = new File(args[0]);
        out.mkdirs();
        for (int s = 0; s < SHEETS.length; s++) {
            List<byte[]> entries = new ArrayList<>();
            for (int e = 1; e < SHEETS[s].length; e++) entries.add(sheet(SHEETS[s][e], s));
            archive(SHEETS[s][0], entries);
        }
        byte[] map = new byte[256];
        for (int c = 0; c < 256; c++) map[c] = (byte) (c > 32 && c < 127 ? c - 32 : c == 32 ? 0 : '?' - 32);
        archive("/BIN", List.of(map));
        archive("/TEXT", List.of(strings()));
        archive("/SOUND", new ArrayList<>(java.util.Collections.nCopies(26, new byte[0])));
        image("mask", 60, 60, 0xFFFFFF);
        image("new.png", 24, 24, 0xC08020);
    }

    static byte[] strings() {
        String[] s = new String[STRINGS];
        for (int i = 0; i < STRINGS; i++) s[i] = String.valueOf(i);
        for (String t : TOKENS) {
            String[] p = t.split(" ", 2), r = p[0].split("-");
            for (int i = Integer.parseInt(r[0]); i <= Integer.parseInt(r[r.length - 1]); i++) s[i] += " " + p[1];
        }
        Buf b = new Buf(), text = new Buf();
        b.i32(STRINGS);
        for (String x : s) {
            text.bytes(x.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            b.i32(text.size());
        }
        b.bytes(text.toByteArray());
        return b.toByteArray();
    }

    static byte[] sheet(String spec, int s) {
        String[] p = spec.split(" ");
        List<int[]> mods = new ArrayList<>();   // w, h, colour index
        List<int[][]> frames = new ArrayList<>(); // fmodules: module, x, y
        int[][] pals;
        if (p[0].equals("font")) {
            // module 0: blank space/line height, module 1: the box every glyph 1..94 uses
            mods.add(new int[] {4, 10, 0});
            mods.add(new int[] {6, 10, 1});
            int[][] glyphs = new int[95][];
            glyphs[0] = new int[] {0, 1, 0}; // x of glyph 0 = letter spacing
            for (int g = 1; g < 95; g++) glyphs[g] = new int[] {1, 0, 0};
            frames.add(glyphs);
            pals = new int[Integer.parseInt(p[1])][];
            for (int k = 0; k < pals.length; k++) pals[k] = new int[] {0, FONT_COLOURS[k]};
        } else {
            boolean panel = p[0].equals("panel");
            int n = panel ? 3 : Integer.parseInt(p[0]);
            String[] wh = (panel ? "6x6+0+0" : p[2] + "+0+0").split("[x+]");
            for (int i = 0; i < n; i++) {
                mods.add(new int[] {Integer.parseInt(wh[0]), Integer.parseInt(wh[1]), 1});
                frames.add(new int[][] {{i, Integer.parseInt(wh[2]), Integer.parseInt(wh[3])}});
            }
            if (panel) frames.set(0, new int[][] {{0, 0, 0}, {1, 0, 0}, {2, 0, 0}});
            for (int k = 3; k < p.length; k++) {
                // full screen: two 240x160 halves of one extra module
                if (k == 3) mods.add(new int[] {240, 160, 0});
                int x = p[k].charAt(0) == 'c' ? -120 : 0, y = x == 0 ? 0 : -160;
                frames.set(Integer.parseInt(p[k].substring(1)), new int[][] {{n, x, y}, {n, x, y + 160}});
            }
            pals = new int[panel ? 1 : Integer.parseInt(p[1])][];
            for (int k = 0; k < pals.length; k++) {
                int c = COLOURS[(s + k) % COLOURS.length];
                pals[k] = new int[] {0xFF000000 | (c >> 2 & 0x3F3F3F), c};
            }
        }
        Buf b = new Buf();
        b.i16(991);
        b.i32(0x01000400);
        b.i16(mods.size());
        for (int[] m : mods) { b.write(m[0]); b.write(m[1]); }
        int nf = 0;
        for (int[][] f : frames) nf += f.length;
        b.i16(nf);
        for (int[][] f : frames) for (int[] fm : f) { b.write(fm[0]); b.i16(fm[1]); b.i16(fm[2]); b.write(0); }
        b.i16(frames.size());
        int first = 0;
        for (int[][] f : frames) { b.write(f.length); b.write(0); b.i16(first); first += f.length; }
        for (int[][] f : frames) {
            int[] m = mods.get(f[0][0]);
            boolean full = f.length == 2 && m[0] == 240;
            b.write(full ? 0 : f[0][1]); b.write(full ? 0 : f[0][2]); b.write(m[0]); b.write(full ? 255 : m[1]);
        }
        b.i16(frames.size()); // anim i: one aframe showing frame i for one tick
        for (int i = 0; i < frames.size(); i++) { b.write(i); b.write(1); b.write(0); b.write(0); b.write(0); }
        b.i16(frames.size());
        for (int i = 0; i < frames.size(); i++) { b.write(1); b.write(0); b.i16(i); }
        b.i16(0x8888);
        b.write(pals.length);
        b.write(pals[0].length);
        for (int[] pal : pals) for (int c : pal) b.i32(c);
        b.i16(0x27F1);
        for (int[] m : mods) {
            Buf px = new Buf();
            for (int left = m[0] * m[1]; left > 0; left -= 127) { px.write(128 + Math.min(127, left)); px.write(m[2]); }
            b.i16(px.size());
            b.bytes(px.toByteArray());
        }
        return b.toByteArray();
    }

    static void archive(String name, List<byte[]> entries) throws Exception {
        Buf b = new Buf();
        b.i16(entries.size());
        b.i16(1);
        b.i16(0);
        int pos = 6 + 4 * (entries.size() + 1);
        for (byte[] e : entries) { b.i32(pos); pos += e.length == 0 ? 0 : e.length + 1; }
        b.i32(pos);
        for (byte[] e : entries) if (e.length > 0) { b.write(0); b.bytes(e); }
        Files.write(new File(out, name.substring(1)).toPath(), b.toByteArray());
    }

    static void image(String name, int w, int h, int rgb) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ImageIO.write(img, "png", new File(out, name));
    }

    static class Buf extends ByteArrayOutputStream {
        void i16(int v) { write(v); write(v >> 8); }
        void i32(int v) { i16(v); i16(v >> 16); }
        void bytes(byte[] a) { write(a, 0, a.length); }
    }
}
