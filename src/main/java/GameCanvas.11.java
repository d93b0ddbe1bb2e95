/*
 * Holds the game's screen state in mostly static fields shared by every method, and draws to a
 * 240x320 screen through MIDP's Canvas and Graphics. A set of readers pulls little-endian data
 * from an InputStream and keeps running byte counts. An adaptive range decoder takes its input
 * from a byte buffer. A string table of offsets is read, decoded into Strings on demand, and can
 * be cached whole. The character-customisation menu runs in two parts: handleMenuKeys2 edits five
 * entries and writes the current choices back into the four-byte record, and paintMenu draws the
 * character and the entries from that record. A five-digit code entered on the keys toggles flags
 * or fills the board scores.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    private static int gameMode = 2;
    private static int gameSubMode = 0;
    private static Sprite font = null;
    private static boolean paused = false;
    private static Sprite titleSprite = null;
    private Sprite logoSprite = null;
    private static Sprite iconSprite = null;
    private static Sprite hudSprite = null;
    private static SpriteAnim hudAnim = null;
    private static Sprite weaponSprite = null;
    private static Sprite weaponSpriteAlt = null;
    private static SpriteAnim bodyAnim = null;
    private static SpriteAnim bodyAnimAlt = null;
    private static Sprite headSprite = null;
    private static Sprite headSpriteAlt = null;
    private static Sprite clothesSprite = null;
    private static Sprite clothesSpriteAlt = null;
    private static SpriteAnim effectAnim = null;
    private static Sprite menuSprite = null;
    private static SpriteAnim arrowLeftAnim = null;
    private static SpriteAnim arrowRightAnim = null;
    private static SpriteAnim cursorAnimM = null;
    private static SpriteAnim bottomMenu = null;
    private static final int[] STATE_TABLE;
    private static int cursorMode = 0;
    private static Sprite backSprite = null;
    private static SpriteAnim confirmButton = null;
    private static int frameCount;
    private static final int[][] LAYOUT_TABLE;
    private int screenState = 1;
    private int pendingScreenState = -1;
    private static int lastKey;
    private static int heldKeys;
    private int stateTimer = 0;
    private int animFrame = 0;
    private int animTimer = 0;
    private static Player musicPlayer;
    private static int caseMode;
    private static int[] boardScores;
    private static int[] thresholds;
    private static int completedCount;
    private static int cursorRow;
    private static int cursorCol;
    private static boolean finished;
    private static String[] texts;
    /**
     * Stream read by skipBytes, readUnsignedByte and readBytes; dataStreamPos counts the bytes
     * those calls were asked for, not the bytes the stream actually gave.
     */
    private static InputStream dataStream;
    private static int dataStreamPos;
    /**
     * Byte count for the readCountedByte, readLittleInt and readBlock family, kept apart from
     * dataStreamPos.
     */
    private static int sizeWas;
    /**
     * buffer is the range decoder's input: textHeight is its read cursor and offset marks the end
     * of valid data.
     */
    private static byte[] buffer;
    private static int offset;
    /**
     * rsize is the decoder's current range and rcode the code value inside it; both are longs so
     * the unsigned 32-bit arithmetic does not overflow.
     */
    private static long rsize;
    private static long rcode;
    private static int textHeight;
    /**
     * Adaptive bit probabilities on an 11-bit scale (0..2048), indexed by the base plus node
     * offsets that the tree decoders pass in.
     */
    private static short[] rprobs;
    /**
     * String table: strings_positions holds strings_len+1 byte offsets into strings_data, and
     * strings_cache replaces both once cacheAllStrings has run.
     */
    private static int strings_len;
    private static String strings_charsetName;
    private static byte[] strings_data;
    private static int[] strings_positions;
    private static String[] strings_cache;
    private static int[] test_array;
    private static int menuSelection;
    private static int clothesChoice;
    private static int hairsChoice;
    private static int armsChoice;
    private static int weaponsChoice;
    /**
     * Current x of each of the five menu entries; paintMenu moves these a little every time it
     * paints.
     */
    private int[] slideX = new int[5];
    private static final int[] MENU_ICON_SPR_IDS;
    private static final int[] MENU_LABEL_INDICES;
    /**
     * Character choices by index: 0 clothes, 1 hairs, 2 arms, 3 weapons, matching loadChoices and
     * the write-backs in handleMenuKeys2.
     */
    private static byte[] record;
    private static final int[] CHAR_SLOT_INDICES;
    private static final int[] bodyColors;
    private static final int[] bodyColorsAlt;
    private static final int[] shirtColors;
    private static final int[] weaponColors;
    private static final int[] weaponColorsAlt;
    /**
     * cheatCode holds the digits typed so far; levelCode is the modulus that caps it at five
     * digits, and a zero value turns digit entry off.
     */
    private static int cheatCode;
    private static int levelCode;
    private static boolean cheat77997Active;
    private static boolean cheat77999Active;
    private static boolean cheat99779Active;
    private static boolean cheat99999Active;
    private static boolean cheat33777Active;

    /**
     * The whole count is added to dataStreamPos before skipping. The loop repeats because
     * InputStream.skip may skip fewer bytes than asked. A count of zero returns without touching
     * the stream or the position.
     */
    private static void skipBytes(int paramInt) {
        if (paramInt == 0) {
            return;
        }
        dataStreamPos += paramInt;
        try {
            // An exception is printed and swallowed, so dataStreamPos has already moved forward by
            // the full request.
            while (paramInt > 0) {
                paramInt = (int) (paramInt - dataStream.skip(paramInt));
            }
        } catch (Exception localException) {
            localException.toString();
            localException.printStackTrace();
        }
    }

    /**
     * Returns -1 at end of stream and 0 if read throws. The position still advances by one in both
     * cases.
     */
    private static int readUnsignedByte() {
        int i = 0;
        try {
            i = dataStream.read();
        } catch (Exception localException) {
            localException.toString();
            localException.printStackTrace();
        }
        dataStreamPos += 1;
        return i;
    }

    // Little-endian 16-bit value
    private static int readUnsignedShort() {
        int i = readUnsignedByte();
        int j = readUnsignedByte();
        // Low byte first: reading 0x34 then 0x12 gives 0x1234. The masks turn an end-of-stream -1
        // into 0xFF.
        return i & 0xFF | (j & 0xFF) << 8;
    }

    /**
     * Fills the array from index 0 for paramInt2 bytes, looping because one read may return fewer
     * bytes. It returns the requested count, not the number of bytes actually read.
     */
    private static int readBytes(byte[] paramArrayOfByte, int paramInt1, int paramInt2) {
        int i = 0;
        int j = paramInt2;
        try {
            while (j > 0) {
                int k = dataStream.read(paramArrayOfByte, i, j);
                j -= k;
                i += k;
            }
        } catch (Exception localException) {
            localException.toString();
            localException.printStackTrace();
        }
        dataStreamPos = (paramInt2 + dataStreamPos);
        return paramInt2;
    }

    /**
     * Once the cursor reaches offset, 255 is returned as filler so decodeBit can keep normalising
     * past the end of the data.
     */
    private static int nextInputByte() {
        if (textHeight == offset) {
            return 255;
        }
        return buffer[textHeight++] & 0xFF;
    }

    // Range decoder: decodes one bit with the adaptive probability at the given index
    private static int decodeBit(int paramInt) {
        // The bound splits the range in proportion to the probability of a 0. With p=1024 the
        // bound is about half of rsize.
        long l = (rsize >> 11) * rprobs[paramInt];
        if (rcode < l) {
            rsize = l;

            // After a 0 the probability moves 1/32 of the way toward 2048: 1024 becomes
            // 1024+32=1056.
            rprobs[paramInt] += (2048 - rprobs[paramInt] >> 5);
            // Normalisation: whenever the range falls below 2^24, one more input byte is shifted
            // into the code and the range is scaled up by 256, which keeps about 24 bits of
            // precision.
            if (rsize < 16777216L) {
                rcode = (rcode << 8 | nextInputByte());
                rsize <<= 8;
            }
            return 0;
        }
        // A 1 takes the upper part of the range, so the bound is removed from both the range and
        // the code.
        rsize -= l;
        rcode -= l;

        // After a 1 the probability drops by 1/32 of itself: 1024 becomes 1024-32=992.
        rprobs[paramInt] -= (rprobs[paramInt] >> 5);
        if (rsize < 16777216L) {
            rcode = (rcode << 8 | nextInputByte());
            rsize <<= 8;
        }
        return 1;
    }

    /**
     * Decodes paramInt2 bits, most significant first, down a binary tree. Node i starts at 1 and
     * its children are 2i and 2i+1, so the tree uses the probabilities at paramInt1+1 through
     * paramInt1+2^n-1. For 3 bits, i ends in 8..15 and the result is i-8, in 0..7.
     */
    private static int decodeBitTree(int paramInt1, int paramInt2) {
        int i = 1;
        int j = paramInt2;
        while (j > 0) {
            i = (i << 1) + decodeBit(paramInt1 + i);
            j--;
        }
        return i - (1 << paramInt2);
    }

    /**
     * Two choice bits pick one of three ranges. The low range gives 0..7 from a 3-bit tree chosen
     * by paramInt2. The mid range gives 8..15 from another per-paramInt2 tree. The high range
     * gives 16..271 from a single 8-bit tree.
     */
    private static int decodeMatchLength(int paramInt1, int paramInt2) {
        if (decodeBit(paramInt1) == 0) {
            // The low trees start at base+2 with 8 slots each; the mid trees start at base+130,
            // which leaves 128 slots, room for 16 low trees.
            return decodeBitTree(paramInt1 + 2 + (paramInt2 << 3), 3);
        }
        if (decodeBit(paramInt1 + 1) == 0) {
            return 8 + decodeBitTree(paramInt1 + 130 + (paramInt2 << 3), 3);
        }
        // The 8-bit high tree takes 256 probabilities starting at base+258.
        return 16 + decodeBitTree(paramInt1 + 258, 8);
    }

    /**
     * Walks the tree the same way as decodeBitTree, but puts the k-th decoded bit at position k,
     * so the first bit is the least significant. Two bits decoded as 1 then 0 give 1.
     */
    private static int decodeReverseBits(int paramInt1, int paramInt2) {
        int i = 1;
        int j = 0;
        for (int k = 0; k < paramInt2; k++) {
            int m = decodeBit(paramInt1 + i);
            i = (i << 1) + m;
            j |= m << k;
        }
        return j;
    }

    /**
     * Counts a byte only when one was actually read. A -1 from end of stream is returned but
     * leaves sizeWas unchanged.
     */
    private static int readCountedByte(InputStream is) throws IOException {
        int i;
        if ((i = is.read()) >= 0) {
            sizeWas += 1;
        }
        return i;
    }

    // Little-endian 32-bit value
    private static int readLittleInt(InputStream is) throws IOException {
        int i = readCountedByte(is);
        int j = readCountedByte(is);
        int k = readCountedByte(is);
        int m = readCountedByte(is);
        // Little-endian: the bytes 0x78,0x56,0x34,0x12 give 0x12345678. An end-of-stream -1
        // becomes 0xFF in its byte position.
        return i & 0xFF | (j & 0xFF) << 8 | ((k & 0xFF) << 16 | (m & 0xFF) << 24);
    }

    /**
     * Works like readBytes on the given stream, filling from index 0, but adds the requested
     * length to sizeWas instead of dataStreamPos.
     */
    private static int readBlock(InputStream is, byte[] paramArrayOfByte, int paramInt1, int paramInt2) {
        int i = 0;
        int j = paramInt2;
        try {
            while (j > 0) {
                int k = is.read(paramArrayOfByte, i, j);
                j -= k;
                i += k;
            }
        } catch (Exception localException) {
            localException.toString();
            localException.printStackTrace();
        }
        sizeWas = (paramInt2 + sizeWas);
        return paramInt2;
    }

    /**
     * Layout: a 32-bit count N, then N end offsets, then the string bytes. strings_positions[0]
     * stays at Java's default 0, so string i spans positions[i] to positions[i+1], and the last
     * offset is the data length. The return value is the bytes consumed: for N=2 with offsets 5
     * and 9 it is 9 + 4*3 = 21.
     */
    private static int loadStringTable(InputStream is) {
        try {
            strings_len = readLittleInt(is);
            strings_positions = new int[strings_len + 1];
            for (int i = 1; i < strings_len + 1; i++) {
                strings_positions[i] = readLittleInt(is);
            }
            strings_data = new byte[strings_positions[strings_len]];
            readBlock(is, strings_data, 0, strings_data.length);
        } catch (Exception localException) {
            localException.toString();
        }
        return strings_data.length + ((strings_len + 1) << 2);
    }

    /**
     * Once cacheAllStrings has run, only the cache is used. Before that, an entry of length zero
     * gives null, and a decode failure such as an unsupported charset also gives null.
     */
    private static String getString(int paramInt) {
        if (strings_cache != null) {
            return strings_cache[paramInt];
        }
        try {
            int i = strings_positions[(paramInt + 1)] - strings_positions[paramInt];
            if (i == 0) {
                return null;
            }
            return new String(strings_data, strings_positions[paramInt], i, strings_charsetName);
        } catch (Exception localException) {
            localException.toString();
        }
        return null;
    }

    /**
     * The cache is built in a local array and only published after the loop. getString checks
     * strings_cache first, so publishing it early would make every lookup return an unfilled null.
     * Afterwards the offsets and raw bytes are dropped, and only the cache path still works.
     */
    private static void cacheAllStrings() {
        String[] arrayOfString = new String[strings_len];
        for (int i = 0; i < strings_len; i++) {
            arrayOfString[i] = getString(i);
        }
        strings_cache = arrayOfString;
        strings_positions = null;
        strings_data = null;
    }

    /**
     * Decodes every entry into a new array each call and leaves the raw table and the cache state
     * as they were.
     */
    private static String[] getStringArray() {
        String[] arrayOfString = new String[strings_len];
        for (int i = 0; i < strings_len; i++) {
            arrayOfString[i] = getString(i);
        }
        return arrayOfString;
    }

    /**
     * Entries are nulled one by one before the cache is dropped, and the count is reset, so loops
     * over strings_len do nothing until a new table is loaded.
     */
    private static void clearStringTable() {
        if (strings_cache != null) {
            for (int i = 0; i < strings_len; i++) {
                strings_cache[i] = null;
            }
            strings_cache = null;
        }
        strings_positions = null;
        strings_data = null;
        strings_len = 0;
    }

    /**
     * The 256-entry array is created on first use. The refill is skipped when element 0 already
     * holds the value, which relies on every earlier call having filled the whole array. A fresh
     * array is all zeros, so fillArray(0) leaves it as it is.
     */
    private static void fillArray(int paramInt) {
        if (test_array == null) {
            test_array = new int[256];
        }
        if (test_array[0] != paramInt) {
            for (int i = 0; i < test_array.length; i++) {
                test_array[i] = paramInt;
            }
        }
    }

    /**
     * Does nothing for a box the size of the full screen. Otherwise it fills a white rectangle one
     * pixel larger on each side and then a black one inside it, leaving a 1-pixel white border.
     */
    private static void drawFrame(Graphics gp, int x, int y, int width, int height) {
        if (width == 240 && height == 320) {
            return;
        }
        gp.setColor(16777215);
        gp.fillRect(x - 1, y - 1, width + 2, height + 2);
        gp.setColor(0);
        gp.fillRect(x, y, width, height);
    }

    // Draws an RGB image clipped to the 240x320 screen
    public static void drawClippedRgb(Graphics g, int[] data, int x, int y, int width, int height, boolean processAlpha) {
        // Clips the rectangle to the screen, copies only the visible rows into a compact buffer,
        // and draws that. Nothing is drawn when no part is visible.
        int dx = x;
        int dy = y;
        int dh = height;
        int dw = width;
        int scan = width;
        // Example: x=-10 and width 50 give dx=0 and dw=40, and each row's copy starts 10 pixels
        // into the source.
        if (dx < 0) {
            dw += dx;
            dx = 0;
        }
        if (dy < 0) {
            dh += dy;
            dy = 0;
        }
        // Example: x=220 and width 40 give 260, so dw becomes 20. A right edge exactly at 240
        // subtracts zero.
        if ((dx + dw) >= 240) {
            dw -= ((dx + dw) - 240);
        }
        if ((dy + dh) >= 320) {
            dh -= ((dy + dh) - 320);
        }
        if (dw > 0 && dh > 0) {
            // Start of the source data: the columns skipped on the left plus the rows skipped at
            // the top, times the full source width.
            int offset = (dx - x) + ((dy - y) * scan);
            int scanlength = dw;
            int length = dw * dh;
            int[] rgbdata = new int[length];
            int offset2 = 0;
            for (int i = 0; i < dh; i++) {
                System.arraycopy(data, offset, rgbdata, offset2, scanlength);
                offset2 += scanlength;
                offset += scan;
            }
            g.drawRGB(rgbdata, 0, scanlength, dx, dy, dw, dh, processAlpha);
        }
    }

    /**
     * Copies the saved record bytes into the working choice fields. handleMenuKeys2 writes each
     * edited choice back to record on every call, so the two stay in step.
     */
    private static void loadChoices() {
        clothesChoice = record[0];
        hairsChoice = record[1];
        armsChoice = record[2];
        weaponsChoice = record[3];
    }

    /**
     * Each call first handles moving between the five entries and confirming or leaving, then lets
     * the current entry's value be changed. Every branch that changes anything sets cursorMode to
     * 3 and plays a sound.
     */
    private void handleMenuKeys2() {
        if (testKey(4 | 1024, false)) {
            // Moving up past entry 0 wraps to entry 4, and moving down past 4 wraps to 0. The
            // choices are reloaded from record after each move.
            menuSelection--;
            if (menuSelection < 0) {
                menuSelection = 4;
            }
            loadChoices();
            cursorMode = 3;
            playEffect(19);
        } else if (testKey(256 | 2048, false)) {
            menuSelection++;
            if (menuSelection >= 5) {
                menuSelection = 0;
            }
            loadChoices();
            cursorMode = 3;
            playEffect(19);
        } else if (testKey(49184, false)) {
            cursorMode = 3;
            // On entries 0 to 3, confirming simply moves to the next entry and returns at once, so
            // that call edits no value. On entry 4 it pushes screen 44 and the value switch below
            // finds no matching case.
            switch (menuSelection) {
                case 0:
                case 1:
                case 2:
                case 3:
                    menuSelection++;
                    if (menuSelection >= 5) {
                        menuSelection = 0;
                    }
                    loadChoices();
                    playEffect(20);
                    return;
                case 4:
                    pushScreen(44, 331);
                    playEffect(20);
                    break;
            }
        } else if (testKey(65536, false)) {
            changeScreen(29);
        }
        // The current value is written back into its record byte every call, even when no key
        // changed it.
        switch (menuSelection) {
            case 0:
                if (testKey(16 | 4096, false)) {
                    // Hair choices wrap within 0..2 whatever caseMode is.
                    hairsChoice -= 1;
                    if (hairsChoice < 0) {
                        hairsChoice = 2;
                    }
                    cursorMode = 3;
                    playEffect(19);
                } else if (testKey(64 | 8192, false)) {
                    hairsChoice += 1;
                    if (caseMode == 1) {
                        if (hairsChoice >= 3) {
                            hairsChoice = 0;
                        }
                    } else if (hairsChoice >= 3) {
                        hairsChoice = 0;
                    }
                    cursorMode = 3;
                    playEffect(19);
                }
                record[1] = (byte) hairsChoice;
                break;
            case 1:
                if (testKey(16 | 4096, false)) {
                    armsChoice -= 1;
                    if (armsChoice < 0) {
                        // Arms choices wrap over the palette count of headSprite, in both
                        // directions.
                        armsChoice = headSprite.getPaletteCount() - 1;
                    }
                    cursorMode = 3;
                    playEffect(19);
                } else if (testKey(64 | 8192, false)) {
                    armsChoice += 1;
                    if (armsChoice >= headSprite.getPaletteCount()) {
                        armsChoice = 0;
                    }
                    cursorMode = 3;
                    playEffect(19);
                }
                record[2] = (byte) armsChoice;
                break;
            case 2:
                // Weapons and clothes wrap over the palette count of the primary or Alt sprite,
                // chosen by caseMode, matching the sprite set that paintMenu draws.
                if (testKey(16 | 4096, false)) {
                    weaponsChoice -= 1;
                    if (caseMode == 1) {
                        if (weaponsChoice < 0) {
                            weaponsChoice = weaponSprite.getPaletteCount() - 1;
                        }
                    } else if (weaponsChoice < 0) {
                        weaponsChoice = weaponSpriteAlt.getPaletteCount() - 1;
                    }
                    cursorMode = 3;
                    playEffect(19);
                } else if (testKey(64 | 8192, false)) {
                    weaponsChoice += 1;
                    if (caseMode == 1) {
                        if (weaponsChoice >= weaponSprite.getPaletteCount()) {
                            weaponsChoice = 0;
                        }
                    } else if (weaponsChoice >= weaponSpriteAlt.getPaletteCount()) {
                        weaponsChoice = 0;
                    }
                    cursorMode = 3;
                    playEffect(19);
                }
                record[3] = (byte) weaponsChoice;
                break;
            case 3:
                if (testKey(16 | 4096, false)) {
                    clothesChoice -= 1;
                    if (caseMode == 1) {
                        if (clothesChoice < 0) {
                            clothesChoice = clothesSprite.getPaletteCount() - 1;
                        }
                    } else if (clothesChoice < 0) {
                        clothesChoice = clothesSpriteAlt.getPaletteCount() - 1;
                    }
                    cursorMode = 3;
                    playEffect(19);
                } else if (testKey(64 | 8192, false)) {
                    clothesChoice += 1;
                    if (caseMode == 1) {
                        if (clothesChoice >= clothesSprite.getPaletteCount()) {
                            clothesChoice = 0;
                        }
                    } else if (clothesChoice >= clothesSpriteAlt.getPaletteCount()) {
                        clothesChoice = 0;
                    }
                    cursorMode = 3;
                    playEffect(19);
                }
                record[0] = (byte) clothesChoice;
                break;
        }
    }

    private void paintMenu(Graphics gp) {
        // With a negative cursorMode, the backdrop and character are drawn only inside the 100x215
        // area at x=140. The full clip is restored before the entries and the panel are drawn.
        if (cursorMode < 0) {
            gp.setClip(140, 0, 100, 215);
        } else {
            gp.setClip(0, 0, 240, 320);
        }
        drawBackdrop(gp);

        // Height of the frame in animation 9, used to place the left arrow to the left of its
        // anchor.
        int i2 = menuSprite.getFrameHeight(menuSprite.getAnimFrame(9, 0));
        // The layers are painted body, weapon, clothes, then head, all at (-35,-30), so each later
        // layer covers the earlier ones. The primary head uses animation record[1]*3, while the
        // Alt head uses record[1] directly.
        if (caseMode == 1) {
            weaponSprite.setPalette(record[3]);
            bodyAnim.setPosition(-35, -30);
            bodyAnim.paint(gp);
            weaponSprite.paintAnimFrame(gp, 1, 0, -35, -30, 0, 0, 0);
            clothesSprite.setPalette(record[0]);
            clothesSprite.paintAnimFrame(gp, 0, 0, -35, -30, 0, 0, 0);
            headSprite.setPalette(record[2]);
            headSprite.paintAnimFrame(gp, record[1] * 3, 0, -35, -30, 0, 0, 0);
        } else {
            weaponSpriteAlt.setPalette(record[3]);
            bodyAnimAlt.setPosition(-35, -30);
            bodyAnimAlt.paint(gp);
            weaponSpriteAlt.paintAnimFrame(gp, 1, 0, -35, -30, 0, 0, 0);
            clothesSpriteAlt.setPalette(record[0]);
            clothesSpriteAlt.paintAnimFrame(gp, 0, 0, -35, -30, 0, 0, 0);
            headSpriteAlt.setPalette(record[2]);
            headSpriteAlt.paintAnimFrame(gp, record[1], 0, -35, -30, 0, 0, 0);
        }
        gp.setClip(0, 0, 240, 320);
        int rr = menuSprite.getFrameHeight(menuSprite.getAnimFrame(11, 0));
        int l2 = menuSprite.getFrameHeight(menuSprite.getAnimFrame(4, 0));
        int ll2 = menuSprite.getFrameWidth(menuSprite.getAnimFrame(4, 0));
        // Menu entries slide in from the right; the selected one is framed
        for (int l1 = 0; l1 < 5; l1++) {
            // Entries are stacked at the frame height plus 3. With a height of 30 they sit at
            // y=25, 58, 91, 124 and 157.
            int ty = 25 + (l2 + 3) * l1;
            menuSprite.paintAnimFrame(gp, MENU_ICON_SPR_IDS[l1], 0, slideX[l1], ty, 0, 0, 0);
            font.drawString(gp, texts[MENU_LABEL_INDICES[l1]], slideX[l1] - (ll2 >> 1) + 40 - 10, ty + (l2 >> 1), 6);
            if (l1 == menuSelection) {
                gp.setColor(16777215);
                gp.drawRect(slideX[l1] - (ll2 >> 1), ty, ll2, l2);
                // The selected entry slides left 10 pixels per paint until it reaches 220. The
                // others slide right to 210 plus half the frame width, which is 240 for a width of
                // 60. The speed therefore depends on how often the menu is painted.
                slideX[l1] -= 10;
                if (slideX[l1] < 220) {
                    slideX[l1] = 220;
                }
            } else {
                slideX[l1] += 10;
                if (slideX[l1] > 240 + (ll2 >> 1) - 40 + 10) {
                    slideX[l1] = 240 + (ll2 >> 1) - 40 + 10;
                }
            }
        }
        cursorAnimM.setAnim(11, 0);
        cursorAnimM.setPosition(200, 25 - rr - 5);
        cursorAnimM.paint(gp);

        bottomMenu.setAnim(12, 0);
        // Placed below the fifth entry: 25 + 25 + 4*(height+3) + 5, which is 187 for a height of
        // 30.
        bottomMenu.setPosition(200, 25 + (25 + (l2 + 3 << 2)) + 5);
        bottomMenu.paint(gp);

        gp.setColor(16777215);
        // A white band at y=240 with a black band drawn one pixel inside it forms the bordered
        // panel where the value editor is drawn.
        gp.fillRect(0, 240, 240, 50);
        gp.setColor(0);
        gp.fillRect(0, 241, 240, 48);
        font.setPalette(3);
        switch (menuSelection) {
            case 0:
                font.drawString(gp, texts[321], 60, 265, 3);
                // The hair choice is shown counting from 1.
                font.drawString(gp, "" + (hairsChoice + 1), 180, 265, 3);
                arrowLeftAnim.setAnim(9, 0);
                arrowLeftAnim.setPosition(170 - i2, 265);
                arrowLeftAnim.paint(gp);

                arrowRightAnim.setAnim(10, 0);
                arrowRightAnim.setPosition(195, 265);
                arrowRightAnim.paint(gp);

                // The slot's description line at y=298 appears only when cursorMode is not
                // negative.
                if (cursorMode >= 0) {
                    font.drawString(gp, texts[CHAR_SLOT_INDICES[menuSelection]], 120, 298, 3);
                }
                break;
            case 1: {
                int count = headSprite.getPaletteCount();
                int[] iArr = shirtColors;
                // Centres count swatches 40 wide with 16-pixel gaps; the subtraction is done
                // before the shift. For count=3: 240-(120+32)=88, half of that is 44, so the boxes
                // sit at 44, 100 and 156, and the right arrow at 44+168-16+5=201.
                int startX = 240 - (count * 40 + (count - 1 << 4)) >> 1;
                for (int i4 = 0; i4 < count; i4++) {
                    int boxX = startX + i4 * 56;
                    gp.setColor(iArr[i4]);
                    gp.fillRect(boxX, 245, 40, 40);
                    gp.setColor(16777215);
                    gp.drawRect(boxX, 245, 40, 40);
                    if (i4 == armsChoice) {
                        // Marks the current choice; only the box x is used to place the marker.
                        drawSelectionFrame(gp, boxX, 245, 40, 40);
                    }
                }
                arrowLeftAnim.setAnim(9, 0);
                arrowLeftAnim.setPosition(startX - i2, 265);
                arrowLeftAnim.paint(gp);

                arrowRightAnim.setAnim(10, 0);
                arrowRightAnim.setPosition(startX + count * 56 - 16 + 5, 265);
                arrowRightAnim.paint(gp);

                if (cursorMode >= 0) {
                    font.drawString(gp, texts[CHAR_SLOT_INDICES[menuSelection]], 120, 298, 3);
                }
            }
            break;
            case 2: {
                int count;
                int[] iArr;
                if (caseMode == 1) {
                    count = weaponSprite.getPaletteCount();
                    iArr = weaponColors;
                } else {
                    count = weaponSpriteAlt.getPaletteCount();
                    iArr = weaponColorsAlt;
                }
                int startX = 240 - (count * 40 + (count - 1 << 4)) >> 1;
                for (int i5 = 0; i5 < count; i5++) {
                    int boxX = startX + i5 * 56;
                    gp.setColor(iArr[i5]);
                    gp.fillRect(boxX, 245, 40, 40);
                    gp.setColor(16777215);
                    gp.drawRect(boxX, 245, 40, 40);
                    if (i5 == weaponsChoice) {
                        drawSelectionFrame(gp, boxX, 245, 40, 40);
                    }
                }
                arrowLeftAnim.setAnim(9, 0);
                arrowLeftAnim.setPosition(startX - i2, 265);
                arrowLeftAnim.paint(gp);

                arrowRightAnim.setAnim(10, 0);
                arrowRightAnim.setPosition(startX + count * 56 - 16 + 5, 265);
                arrowRightAnim.paint(gp);

                if (cursorMode >= 0) {
                    font.drawString(gp, texts[CHAR_SLOT_INDICES[menuSelection]], 120, 298, 3);
                }
            }
            break;
            case 3: {
                int count;
                int[] iArr;
                if (caseMode == 1) {
                    count = clothesSprite.getPaletteCount();
                    iArr = bodyColors;
                } else {
                    count = clothesSpriteAlt.getPaletteCount();
                    iArr = bodyColorsAlt;
                }
                int startX = 240 - (count * 40 + (count - 1 << 4)) >> 1;
                for (int i5 = 0; i5 < count; i5++) {
                    int boxX = startX + i5 * 56;
                    gp.setColor(iArr[i5]);
                    gp.fillRect(boxX, 245, 40, 40);
                    gp.setColor(16777215);
                    gp.drawRect(boxX, 245, 40, 40);
                    if (i5 == clothesChoice) {
                        drawSelectionFrame(gp, boxX, 245, 40, 40);
                    }
                }
                arrowLeftAnim.setAnim(9, 0);
                arrowLeftAnim.setPosition(startX - i2, 265);
                arrowLeftAnim.paint(gp);

                arrowRightAnim.setAnim(10, 0);
                arrowRightAnim.setPosition(startX + count * 56 - 16 + 5, 265);
                arrowRightAnim.paint(gp);

                // On the clothes entry the description is drawn whatever the cursorMode.
                font.drawString(gp, texts[CHAR_SLOT_INDICES[menuSelection]], 120, 298, 3);
            }
            break;
            case 4: {
                // The last entry has no value editor, so its description is drawn higher, at
                // y=265, inside the panel.
                font.drawString(gp, texts[CHAR_SLOT_INDICES[menuSelection]], 120, 265, 3);
            }
            break;
        }
        font.setPalette(3);
        drawSoftKeys(gp, 40, 41);
        // The font palette is set back to 0 after the soft keys, so later text draws with the
        // default palette.
        font.setPalette(0);
    }

    /**
     * Starts on entry 0 with every slide position already at its resting value, so nothing slides
     * in on the first paint. loadChoices reads record, so it must come after syncRecord(false).
     */
    private void resetMenuState() {
        menuSelection = 0;
        int l1 = menuSprite.getFrameWidth(menuSprite.getAnimFrame(4, 0));
        for (int i2 = 0; i2 < 5; i2++) {
            if (i2 == menuSelection) {
                slideX[i2] = 220;
            } else {
                slideX[i2] = 240 + (l1 >> 1) - 40 + 10;
            }
        }
        syncRecord(false);
        loadChoices();
    }

    /**
     * Centres the confirmButton animation on the swatch's middle (x+20), using the size of
     * backSprite's frame 0. The vertical position is always near 265, whatever the y argument is.
     */
    private static void drawSelectionFrame(Graphics gp, int x, int y, int w, int h) {
        confirmButton.setPosition(x + 20 - (backSprite.getFrameWidth(backSprite.getAnimFrame(0, 0)) >> 1), 265 - (backSprite.getFrameHeight(backSprite.getAnimFrame(0, 0)) >> 1) + 4);
        confirmButton.paint(gp);
    }

    // Cheat codes are five digits long
    private static void initCheatState() {
        // levelCode ends as 10^4 = 10000, the modulus pushCheatDigit uses. Any value other than
        // zero enables digit entry.
        cheatCode = 0;
        levelCode = 1;
        for (int i = 1; i < 5; i++) {
            levelCode *= 10;
        }
    }

    /**
     * Key bits 1 through 512 add digits 0 through 9 in order. Several bits set at once add their
     * digits in ascending order. Bit 262144 then checks the collected number. A matching number is
     * acted on and cleared; any other number is kept, so later digits keep shifting into it.
     */
    private static void handleCheatKeys() {
        if (levelCode == 0) {
            return;
        }
        if (testKey(1, false)) {
            pushCheatDigit(0);
        }
        if (testKey(2, false)) {
            pushCheatDigit(1);
        }
        if (testKey(4, false)) {
            pushCheatDigit(2);
        }
        if (testKey(8, false)) {
            pushCheatDigit(3);
        }
        if (testKey(16, false)) {
            pushCheatDigit(4);
        }
        if (testKey(32, false)) {
            pushCheatDigit(5);
        }
        if (testKey(64, false)) {
            pushCheatDigit(6);
        }
        if (testKey(128, false)) {
            pushCheatDigit(7);
        }
        if (testKey(256, false)) {
            pushCheatDigit(8);
        }
        if (testKey(512, false)) {
            pushCheatDigit(9);
        }
        if (testKey(262144, false)) {
            switch (cheatCode) {
                case 33777:
                    cheat33777Active = !cheat33777Active;
                    cheatCode = 0;
                    break;
                case 77997:
                    // 77997 and 77999 each clear the 99779 flag when they switch on, and 99779
                    // clears both of them when it switches on, so those two groups never stay on
                    // together.
                    cheat77997Active = !cheat77997Active;
                    if (cheat77997Active) {
                        cheat99779Active = false;
                    }
                    cheatCode = 0;
                    break;
                case 77999:
                    cheat77999Active = !cheat77999Active;
                    if (cheat77999Active) {
                        cheat99779Active = false;
                    }
                    cheatCode = 0;
                    break;
                case 79797:
                    completedCount = 3;
                    finished = true;
                    cheatCode = 0;
                    break;
                case 79799:
                    completedCount = 3;
                    finished = true;
                    // Copies every threshold except the last into boardScores, then saves with
                    // syncRecord(true) and moves the cursor to row 3, column 4.
                    for (int i = 0; i < thresholds.length - 1; i++) {
                        boardScores[i] = thresholds[i];
                    }
                    syncRecord(true);
                    cursorRow = 3;
                    cursorCol = 4;
                    cheatCode = 0;
                    break;
                case 99779:
                    cheat99779Active = !cheat99779Active;
                    if (cheat99779Active) {
                        cheat77999Active = false;
                        cheat77997Active = false;
                    }
                    cheatCode = 0;
                    break;
                case 99999:
                    cheat99999Active = !cheat99999Active;
                    cheatCode = 0;
                    break;
            }
        }
    }

    // Appends a digit, keeping only the last five entered
    private static void pushCheatDigit(int paramInt) {
        // The modulus keeps the last four digits before the new one is added: 12345 followed by 6
        // gives 2345, then 23450, then 23456.
        cheatCode %= levelCode;
        cheatCode *= 10;
        cheatCode += paramInt;
    }

}
