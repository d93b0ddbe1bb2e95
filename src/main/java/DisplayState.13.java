/*
 * Reads numbered data blocks out of packed resource files, decompressing the ones that are flagged
 * as compressed, and draws translucent overlays on a 240 by 320 screen. openResource reads a
 * header that says how many blocks exist and which block each chunk file starts at. seekChunk
 * moves the single shared stream to a block and reads that block's one-byte flag. readBlock then
 * either copies the raw bytes or runs the LZMA decoder built from canContinue, MaxValue, decoder
 * and decodeReverse. A separate string-table format is loaded by readStringFromBuffer and turned
 * into Java strings by readTempString. The drawing helpers fill rectangles by tiling a 16 by 16
 * ARGB pattern through drawRGB, clipped to the screen.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every helper shown is static and shares the static fields below, so there is one open resource
 * stream, one decoder state and one fill pattern for the whole program.
 */
public final class DisplayState extends Canvas implements Runnable {
    private static int BlahBlahVariable = 0;
    private static int HZXCtarget = 0;
    private static SpriteSheet font = null;
    private static boolean BlahBlahConKan = false;
    private SpriteSheet hzxcRenderer = null;
    private static SpriteSheet splashImage = null;
    private static SpriteSheet theBoBoard = null;
    private static SpriteSheet JiangBack = null;
    private static SpriteSheet barRenderer = null;
    private static SpriteAnimator daiJiang = null;
    private static SpriteSheet theBoxes = null;
    private static SpriteSheet theImage = null;
    private static SpriteAnimator jiangLiLabel = null;
    private SpriteAnimator[] menuList = new SpriteAnimator[7];
    private static final int[] kanLD;
    private static String zZQY = null;
    private long showMilis = 0L;
    public static int score;
    private static byte[] bx;
    private static SpriteSheet[] kuanZi;
    private static int LeJia;
    private static boolean[] kuanXR;
    private int selectPos = 1;
    private int zzInt = -1;
    private static int XinBiGe;
    private static int CrazyGril;
    private static int textMode;
    private static boolean useAltTextMode;
    private static int altTextMode;
    private static String message;
    private static String zaZ;
    /**
     * The one stream that every read helper uses; seekChunk replaces it when a block lives in
     * another chunk file.
     */
    private static InputStream isEv;
    /**
     * Bytes consumed from isEv since it was opened; closeStream resets it to 0, and seekChunk
     * compares it with the offset table to choose between skipping forward and reopening.
     */
    private static int isSubValue;
    /**
     * Total number of blocks, read first from the resource header; it marks where the last chunk
     * ends.
     */
    private static int isValue;
    /**
     * Offset table of the current chunk: entry k is where its k-th block starts and entry k+1 is
     * where it ends, so it has one more entry than the chunk has blocks.
     */
    private static int[] indexArray;
    private static int indexNum;
    /**
     * First block index of each chunk, in ascending order, as read by openResource.
     */
    private static short[] xNumArray;
    private static int indexSubNum;
    private static int chuTimeTemp;
    /**
     * Set by seekChunk when the flag byte of the block marks it as compressed.
     */
    private static boolean tempBoolean;
    private static int readNum;
    /**
     * Packed input for the range decoder; readInBuffer reads it with inBufferTempNum as the cursor
     * and bufferNumLime as the end.
     */
    private static byte[] inBuffer;
    private static int bufferNumLime;
    /**
     * Range decoder state: cntb is the current range and chuTime is the code value, and
     * normalisation keeps both within 32 bits.
     */
    private static long cntb;
    private static long chuTime;
    private static byte[] outBuffer;
    private static int inBufferTempNum;
    /**
     * Adaptive 11-bit probabilities, each starting at 1024 (even odds), with a fixed offset for
     * each kind of decision.
     */
    private static short[] nblime;
    private static int GondarTT;
    private static String encoding;
    /**
     * Raw bytes of all strings laid end to end; xxIntArray[i] and xxIntArray[i+1] bound string i.
     */
    private static byte[] TypicalCautiousDictionary;
    private static int[] xxIntArray;
    /**
     * Decoded strings once readTempString has run; convertString reads from this array when it is
     * present.
     */
    private static String[] stringTable;
    private static int[] fillPattern;

    /**
     * Draws the background, then a 40 pixel translucent black band covering y 140 to 179 over two
     * rows first lit with translucent white, the message wrapped to 220 pixels, the soft keys, and
     * finally the label animation centred in the band when both its image and its animator exist.
     */
    private static void drawMenu(Graphics g) {
        drawBackground(g);
        setFillColor(0x50FFFFFF);
        fillRect(g, 0, 140, 240, 1);
        setFillColor(0x50FFFFFF);
        fillRect(g, 0, 179, 240, 1);
        setFillColor(0x80000000);
        fillRect(g, 0, 140, 240, 40);
        // Style 3 applies only to the message and the soft keys; it is set back to 0 afterwards so
        // later text is unaffected.
        font.setStyle(3);
        String text = font.wrapText(message, 220);
        font.drawString(g, text, 120, 117, 3);
        drawSoftKeys(g, 46, 317);
        font.setStyle(0);
        if (theImage != null && jiangLiLabel != null) {
            jiangLiLabel.setAnimation(0, 0);
            jiangLiLabel.setPosition(120, 160);
            jiangLiLabel.paint(g);
        }
    }

    /**
     * Builds a SpriteSheet from block blockId, which readBlock decompresses if needed; layer is
     * not read. Any exception is printed and null is returned, so callers must check for null.
     */
    private static SpriteSheet loadLayer(int blockId, int layer) {
        try {
            SpriteSheet sheet = new SpriteSheet();
            sheet.load(readBlock(blockId), 0);
            return sheet;
        } catch (Exception ex) {
            ex.toString();
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Each pass keeps the text before the match, adds replacement and then the text after the
     * match, and searches the rebuilt string again from the start; ("a-b-c", "-", "+") gives
     * "a+b-c" and then "a+b+c". A match that ends the string stops the loop, since no tail
     * remains. With no match the original is returned.
     */
    private static String replaceAll(String original, String find, String replacement) {
        int tmp = original.indexOf(find);
        String result = original;
        String source = original;
        for (; tmp != -1; tmp = (result = new StringBuffer().append(result)
                .append(source.substring(tmp + find.length(), source.length())).toString()).indexOf(find)) {
            source = result;
            result = new StringBuffer().append(source.substring(0, tmp)).append(replacement).toString();
            if (tmp + find.length() > source.length() - 1) {
                break;
            }
        }
        return result;
    }

    // "[first|second]" keeps the part that matches the current text mode
    private static String resolveTags(String helpText) {
        // Repeatedly takes the first [ and the first ] and replaces the bracket with the text
        // before its | when the mode is 1, or with the text after it otherwise; content without |
        // is kept whole. useAltTextMode lets altTextMode decide in place of textMode. In mode 1,
        // "Press [5|OK] to [go|start]" becomes "Press 5 to go". Processing stops when a bracket is
        // missing or a bracket pair is empty.
        int beginIndex = helpText.indexOf("[");
        int endIndex = helpText.indexOf("]");
        String buffer = helpText;
        String head;
        for (; beginIndex != -1 && endIndex != -1 && beginIndex + 1 != endIndex;
             beginIndex = (buffer = new StringBuffer().append(head)
                     .append(buffer.substring(endIndex + 1, buffer.length())).toString()).indexOf("["),
                     endIndex = buffer.indexOf("]")) {
            String bar = buffer.substring(beginIndex + 1, endIndex);
            String shownText = bar;
            String hiddenText = bar;
            int barIndex = bar.indexOf("|");
            if (barIndex != -1 && barIndex < bar.length()) {
                shownText = bar.substring(0, barIndex);
                hiddenText = bar.substring(barIndex + 1, bar.length());
            }
            int mode = textMode;
            if (useAltTextMode) {
                mode = altTextMode;
            }
            if (mode == 1) {
                head = new StringBuffer().append(buffer.substring(0, beginIndex)).append(shownText).toString();
            } else {
                head = new StringBuffer().append(buffer.substring(0, beginIndex)).append(hiddenText).toString();
            }
        }
        return buffer;
    }

    /**
     * Header layout: a 16-bit block count, a 16-bit chunk count, the first block index of each
     * chunk, then the offset table of chunk 0. Asking for the name that is already open returns at
     * once and keeps the current stream position.
     */
    private static void openResource(String resName) {
        if (zaZ != null && resName.compareTo(zaZ) == 0) return;
        closeStream();
        zaZ = resName;
        // closeStream has reset isSubValue to 0, so the header bytes are counted and the offsets
        // in indexArray are positions measured from the start of the file.
        isEv = openStream(resName);
        isValue = readShort();
        xNumArray = new short[indexNum = readShort()];
        for (int i = 0; i < indexNum; i++) {
            xNumArray[i] = (short) readShort();
        }
        indexSubNum = 0;
        readChunkOffsets();
    }

    /**
     * Returns the result of getResourceAsStream, which is null when no resource has that name.
     */
    private static InputStream openStream(String name) {
        InputStream is = name.getClass().getResourceAsStream(name);
        return is;
    }

    /**
     * Reads one 32-bit little-endian offset per block of chunk indexSubNum, plus a closing one. A
     * chunk runs to the next chunk's first index, or to the total count for the last chunk; with
     * chunks starting at 0 and 40 and 100 blocks in all, chunk 1 has 60 blocks and 61 offsets.
     */
    private static void readChunkOffsets() {
        int fileLen;
        if (indexSubNum != indexNum - 1)
            fileLen = xNumArray[indexSubNum + 1] - xNumArray[indexSubNum];
        else
            fileLen = isValue - xNumArray[indexSubNum];
        indexArray = new int[fileLen + 1];
        // Java evaluates the operands left to right, so the first byte read becomes the lowest
        // byte.
        for (int i = 0; i < fileLen + 1; i++)
            indexArray[i] = (readByte() & 0xFF) | ((readByte() & 0xFF) << 8) | ((readByte() & 0xFF) << 16) | ((readByte() & 0xFF) << 24);
    }

    /**
     * Closes the shared stream and ignores any close error. The position counter is reset even
     * when no stream was open, so it is 0 before any new stream is read.
     */
    private static void closeStream() {
        if (isEv != null) {
            try {
                isEv.close();
            } catch (Exception ignore) {
                ignore.toString();
            }
            isEv = null;
        }
        isSubValue = 0;
        System.gc();
    }

    /**
     * Positions isEv at block index and returns the payload length, after consuming the flag byte
     * that precedes the payload. An empty block returns 0 and reads no flag.
     */
    private static int seekChunk(int index) {
        // Scans the chunk starts from the last one downward; with starts {0, 40}, index 55 selects
        // chunk 1.
        int newIndexSubNum = indexNum - 1;
        while (newIndexSubNum >= 0 && xNumArray[newIndexSubNum] > index) newIndexSubNum--;
        // Switching chunks closes the stream. Chunk 0 is the resource itself, so it is reread
        // through openResource, and zaZ must be cleared first or openResource would return early.
        // Other chunks are the files name.1, name.2 and so on, and each begins with its own offset
        // table.
        if (indexSubNum != newIndexSubNum) {
            indexSubNum = newIndexSubNum;
            closeStream();
            if (indexSubNum == 0) {
                String zaZ2 = zaZ;
                zaZ = null;
                openResource(zaZ2);
            } else {
                isEv = openStream(new StringBuffer().append(zaZ).append(".").append(indexSubNum).toString());
                readChunkOffsets();
            }
        } else if (isEv == null) {
            if (indexSubNum == 0) {
                String zaZ2 = zaZ;
                zaZ = null;
                openResource(zaZ2);
            } else {
                isEv = openStream(new StringBuffer().append(zaZ).append(".").append(indexSubNum).toString());
            }
        }
        // seek is the position of the block inside its chunk, and its length is the gap to the
        // next offset; offsets 120 and 170 give 50 bytes, including the flag.
        int seek = index - xNumArray[indexSubNum];
        int len = indexArray[seek + 1] - indexArray[seek];
        // Streams only move forward, so a target behind the current position means reopening the
        // file and skipping from byte 0 to the offset itself; otherwise only the gap is skipped.
        int sk = indexArray[seek] - isSubValue;
        if (sk != 0) {
            if (isSubValue > indexArray[seek]) {
                closeStream();
                if (indexSubNum == 0)
                    isEv = openStream(zaZ);
                else
                    isEv = openStream(new StringBuffer().append(zaZ).append(".").append(indexSubNum).toString());
                sk = indexArray[seek];
            }
            skipBytes(sk);
        }
        tempBoolean = false;
        if (len > 0) {
            chuTimeTemp = readByte() & 0xFF;
            if (chuTimeTemp >= 127) {
                chuTimeTemp -= 127;
                tempBoolean = true;
            }
            // The flag byte is not part of the payload.
            len--;
        }
        return len;
    }

    /**
     * Returns a fresh array read straight from the stream, or the decompressed bytes when
     * seekChunk marked the block as compressed. A decode error is printed and gives null.
     */
    private static byte[] readBlock(int index) {
        int len = seekChunk(index);
        byte[] tile = null;
        if (tempBoolean) {
            // range-coded (LZMA) block: 13 byte header followed by the packed data
            try {
                InputStream stream = isEv;
                byte[] header = new byte[13];
                byte[] packed = new byte[len - 13];
                readBytesFromInputStream(stream, header, 0, 13);
                readBytesFromInputStream(stream, packed, 0, len - 13);
                int[] props = new int[5];
                for (int i = 0; i < 5; i++) {
                    props[i] = header[i] & 0xFF;
                }
                // Header bytes 5 to 8 hold the unpacked size, low byte first; bytes 9 to 12 are
                // not used.
                int outSize = 0;
                for (int i = 0; i < 4; i++) {
                    outSize += (header[i + 5] & 0xFF) << (i << 3);
                }
                // The first byte packs pb*45 + lp*9 + lc; a value of 93 gives pb 2, lp 0 and lc 3.
                int properties = props[0];
                int pb = properties / 45;
                int rest = properties % 45;
                int lp = rest / 9;
                int lc = rest % 9;
                // The table has 1846 fixed entries plus 768 for each of the 2^(lc+lp) literal
                // contexts; + binds tighter than <<, so with lc 3 and lp 0 this is 1846 + 6144 =
                // 7990.
                int probCount = 1846 + (768 << lc + lp);
                outBuffer = new byte[outSize];
                nblime = new short[probCount];
                int probBytes = probCount << 1;
                // state records the kinds of recent packets. rep0 to rep3 are the last four match
                // distances, counted so that 1 means the byte just written.
                int state = 0;
                int prevMatch = 0;
                int prevByte = 0;
                int rep0 = 1;
                int rep1 = 1;
                int rep2 = 1;
                int rep3 = 1;
                int outPos = 0;
                int posMask = (1 << pb) - 1;
                int literalPosMask = (1 << lp) - 1;
                if (probBytes >= probCount << 1) {
                    for (int i = 0; i < probCount; i++) {
                        nblime[i] = 1024;
                    }
                    inBuffer = packed;
                    bufferNumLime = packed.length;
                    inBufferTempNum = 0;
                    chuTime = 0L;
                    cntb = 4294967295L;
                    // The decoder starts with a full 32-bit range and loads the first five packed
                    // bytes into the code value.
                    for (int i = 0; i < 5; i++) {
                        chuTime = chuTime << 8 | readInBuffer();
                    }
                    while (outPos < outSize) {
                        int posState = outPos & posMask;
                        // A 0 here means a literal byte; its probability depends on state and on
                        // the low pb bits of the output position.
                        if (canContinue(0 + (state << 4) + posState) == 0) {
                            // The literal context combines the low lp bits of the position with
                            // the top lc bits of the previous byte; with lc 3 and lp 0, a previous
                            // byte of 0xC8 gives context 6 and a base of 1846 + 4608.
                            int probBase = 1846 + 768 * (((outPos & literalPosMask) << lc) + ((prevByte & 0xFF) >> 8 - lc));
                            if (state < 4) {
                                state = 0;
                            } else if (state < 10) {
                                state -= 3;
                            } else {
                                state -= 6;
                            }
                            // Right after a match, the byte at distance rep0 picks the probability
                            // used for each bit. After the first bit that differs from it, the
                            // remaining bits are decoded as a plain literal.
                            if (prevMatch != 0) {
                                byte matchByte = outBuffer[outPos - rep0];
                                int symbol = 1;
                                do {
                                    int matchBit = matchByte >> 7 & 1;
                                    matchByte <<= 1;
                                    int bit = canContinue(probBase + (matchBit + 1 << 8) + symbol);
                                    symbol = symbol << 1 | bit;
                                    if (matchBit != bit) {
                                        for (; symbol < 256; symbol = symbol << 1 | canContinue(probBase + symbol)) {}
                                        break;
                                    }
                                } while (symbol < 256);
                                prevByte = symbol & 0xFF;
                                prevMatch = 0;
                            } else {
                                int symbol = 1;
                                // Eight bits walk a binary tree, so symbol grows from 1 into the
                                // range 256 to 511, and its low 8 bits are the byte.
                                while ((symbol = symbol << 1 | canContinue(probBase + symbol)) < 256) {}
                                prevByte = symbol & 0xFF;
                            }
                            outBuffer[outPos++] = (byte) prevByte;
                            continue;
                        }
                        // Any non-literal packet sets prevMatch, so the next literal uses the
                        // matched form.
                        prevMatch = 1;
                        int matchLen;
                        // A 1 here repeats a recent distance. The next bits choose rep0 as a
                        // one-byte copy, rep0 with a decoded length, or rep1, rep2 or rep3; a
                        // chosen older distance moves to the front and the ones ahead of it shift
                        // back.
                        if (canContinue(state + 192) == 1) {
                            if (canContinue(state + 204) == 0) {
                                if (canContinue(240 + (state << 4) + posState) == 0) {
                                    state = state < 7 ? 9 : 11;
                                    prevByte = outBuffer[outPos - rep0] & 0xFF;
                                    outBuffer[outPos++] = (byte) prevByte;
                                    continue;
                                }
                            } else {
                                int distance;
                                if (canContinue(state + 216) == 0) {
                                    distance = rep1;
                                } else {
                                    if (canContinue(state + 228) == 0) {
                                        distance = rep2;
                                    } else {
                                        distance = rep3;
                                        rep3 = rep2;
                                    }
                                    rep2 = rep1;
                                }
                                rep1 = rep0;
                                rep0 = distance;
                            }
                            // Repeated matches and new matches use separate length decoders at
                            // different table offsets.
                            matchLen = decoder(1332, posState);
                            state = state < 7 ? 8 : 11;
                        } else {
                            // For a new match the distances shift back to make room for the one
                            // decoded below.
                            rep3 = rep2;
                            rep2 = rep1;
                            rep1 = rep0;
                            state = state < 7 ? 7 : 10;
                            matchLen = decoder(818, posState);
                            int posSlot;
                            // The distance slot comes from a 6-bit tree chosen by the length,
                            // capped at 3. Slots 0 to 3 are the distance itself. A higher slot
                            // gives a base of 2 or 3 shifted left by slot/2 - 1, plus that many
                            // extra bits; slot 9 has base 24 and covers 24 to 31.
                            if ((posSlot = MaxValue(432 + ((matchLen < 4 ? matchLen : 3) << 6), 6)) >= 4) {
                                int numDirectBits = (posSlot >> 1) - 1;
                                int base = (2 | posSlot & 1) << numDirectBits;
                                // Below slot 14 the extra bits are decoded in reverse order, each
                                // with its own probability.
                                if (posSlot < 14) {
                                    rep0 = base + decodeReverse(base + 688 - posSlot - 1, numDirectBits);
                                } else {
                                    // From slot 14 up, the middle bits are decoded at fixed even
                                    // odds directly on the range and code, and only the last four
                                    // bits use adaptive probabilities in reverse order.
                                    int count = numDirectBits - 4;
                                    long range = cntb;
                                    long code = chuTime;
                                    int direct = 0;
                                    for (int i = count; i > 0; i--) {
                                        range >>= 1;
                                        direct <<= 1;
                                        if (code >= range) {
                                            code -= range;
                                            direct |= 1;
                                        }
                                        if (range < 16777216L) {
                                            range <<= 8;
                                            code = code << 8 | readInBuffer();
                                        }
                                    }
                                    cntb = range;
                                    chuTime = code;
                                    rep0 = base + (direct << 4) + decodeReverse(802, 4);
                                }
                            } else {
                                rep0 = posSlot;
                            }
                            // Adding one makes a decoded 0 refer to the byte just written.
                            rep0++;
                        }
                        // Decoded lengths start at 0, so 2 is added. Bytes are copied one at a
                        // time from rep0 back, so a copy may overlap the bytes it is writing and
                        // repeat a short pattern. The copy stops early at outSize.
                        matchLen += 2;
                        do {
                            prevByte = outBuffer[outPos - rep0] & 0xFF;
                            outBuffer[outPos++] = (byte) prevByte;
                        } while (--matchLen > 0 && outPos < outSize);
                    }
                }
                // isSubValue is advanced by hand because readBytesFromInputStream adds to readNum
                // and not to isSubValue.
                nblime = null;
                inBuffer = null;
                System.gc();
                isSubValue += len;
                tile = outBuffer;
                outBuffer = null;
            } catch (Exception ex) {
                ex.toString();
                ex.printStackTrace();
            }
        } else {
            tile = new byte[len];
            readBuffer(tile, 0, tile.length);
        }
        return tile;
    }

    /**
     * skip may move fewer bytes than asked, so the loop repeats until all are passed; the position
     * counter takes the full amount up front.
     */
    private static void skipBytes(int len) {
        if (len == 0) return;
        isSubValue += len;
        try {
            for (; len > 0; len -= isEv.skip(len)) ;
        } catch (Exception ex) {
            ex.toString();
            ex.printStackTrace();
        }
    }

    /**
     * The byte is counted even at end of stream, where read returns -1; callers mask with 0xFF,
     * which turns -1 into 255.
     */
    private static int readByte() {
        int rd = 0;
        try {
            rd = isEv.read();
        } catch (Exception ex) {
            ex.toString();
            ex.printStackTrace();
        }
        isSubValue++;
        return rd;
    }

    /**
     * Two bytes, low byte first, giving 0 to 65535.
     */
    private static int readShort() {
        int rd = readByte() & 0xFF;
        rd |= (readByte() & 0xFF) << 8;
        return rd;
    }

    /**
     * Fills buffer from index 0, looping over partial reads, and counts size bytes; offset is not
     * read.
     */
    private static int readBuffer(byte[] buffer, int offset, int size) {
        int temp = 0;
        int index = 0;
        int count = size;
        try {
            while (count > 0) {
                temp = isEv.read(buffer, index, count);
                count -= temp;
                index += temp;
            }
        } catch (Exception ex) {
            ex.toString();
            ex.printStackTrace();
        }
        isSubValue += size;
        return size;
    }

    /**
     * Returns 0xFF once all packed bytes are used, so normalisation past the end does not throw.
     */
    private static int readInBuffer() {
        if (inBufferTempNum == bufferNumLime)
            return 0xFF;
        return inBuffer[inBufferTempNum++] & 0xFF;
    }

    /**
     * Decodes one bit using the probability at index string, an 11-bit chance of 0 out of 2048. A
     * code below bound gives 0 and moves the probability 1/32 of the way toward 2048. Otherwise
     * range and code drop by bound, the result is 1, and the probability falls by 1/32 of itself.
     * With range 0xFFFFFFFF and probability 1024, bound is 0x7FFFFC00, and the probability becomes
     * 1056 after a 0 or 992 after a 1. A range below 2^24 shifts in one more byte.
     */
    private static int canContinue(int string) {
        long bound = (cntb >> 11) * nblime[string];
        if (chuTime < bound) {
            cntb = bound;
            nblime[string] += ((1 << 11) - nblime[string]) >> 5;
            if (cntb < (1 << 24)) {
                chuTime = (chuTime << 8) | readInBuffer();
                cntb <<= 8;
            }
            return 0;
        } else {
            cntb -= bound;
            chuTime -= bound;
            nblime[string] -= nblime[string] >> 5;
            if (cntb < (1 << 24)) {
                chuTime = (chuTime << 8) | readInBuffer();
                cntb <<= 8;
            }
            return 1;
        }
    }

    /**
     * Walks a binary tree of offset bits, most significant bit first, with the root at value + 1.
     * SubNum ends between 2^offset and 2^(offset+1) - 1, so the result is 0 to 2^offset - 1, for
     * example 0 to 63 for 6 bits.
     */
    private static int MaxValue(int value, int offset) {
        int SubNum = 1;
        for (int i1 = offset; i1 > 0; i1--)
            SubNum = (SubNum << 1) + canContinue(value + SubNum);
        return (SubNum - (1 << offset));
    }

    /**
     * A first choice of 0 gives 0 to 7 from a 3-bit tree picked by num. A second choice of 0 gives
     * 8 to 15 from another such tree. Otherwise an 8-bit tree gives 16 to 271, and readBlock adds
     * 2 to make 2 to 273.
     */
    private static int decoder(int flag, int num) {
        if (canContinue(flag) == 0)
            return MaxValue(flag + 2 + (num << 3), 3);
        if (canContinue(flag + 1) == 0)
            return 8 + MaxValue(flag + 2 + 128 + (num << 3), 3);
        return 16 + MaxValue(flag + 2 + 256, 8);
    }

    /**
     * Like MaxValue, but the bits are stored least significant first, so bits 1, 0, 1 give 5.
     */
    private static int decodeReverse(int arg, int s) {
        int m = 1;
        int symbol = 0;
        for (int i1 = 0; i1 < s; i1++) {
            int bit = canContinue(arg + m);
            m = (m << 1) + bit;
            symbol |= (bit << i1);
        }
        return symbol;
    }

    /**
     * Counts the byte in readNum unless the stream has ended, in which case -1 is returned as from
     * read.
     */
    private static int init(InputStream inputstream) throws IOException {
        int j = inputstream.read();
        if (j >= 0) {
            readNum++;
        }
        return j;
    }

    /**
     * Little-endian 32 bits; operands are evaluated left to right, so the first byte read becomes
     * the lowest.
     */
    private static int readIntFromInputStream(InputStream inputstream)
            throws IOException {
        return init(inputstream) & 255 | (init(inputstream) & 255) << 8
                | (init(inputstream) & 255) << 16
                | (init(inputstream) & 255) << 24;
    }

    /**
     * Reads j bytes into buffer from index 0, looping over partial reads, then adds j to readNum.
     * The parameter hides the isEv field, and i is not read.
     */
    private static int readBytesFromInputStream(InputStream isEv, byte buffer[], int i, int j) {
        int k = 0;
        int l = 0;
        int i1 = j;
        try {
            do {
                if (i1 <= 0) break;
                k = isEv.read(buffer, l, i1);
                i1 -= k;
                l += k;
            } while (true);
        } catch (Exception exception) {
            exception.toString();
            exception.printStackTrace();
        }
        readNum += j;
        return j;
    }

    /**
     * Layout: a count N, then N 32-bit end offsets stored in xxIntArray[1..N] with xxIntArray[0]
     * left at 0, then a byte pool whose length is the last offset. The return value is the pool
     * length plus 4 * (N + 1); three strings over 20 pool bytes give 36.
     */
    private static int readStringFromBuffer(InputStream inputstream) {
        try {
            xxIntArray = new int[(GondarTT = readIntFromInputStream(inputstream)) + 1];
            for (int i = 1; i < GondarTT + 1; i++)
                xxIntArray[i] = readIntFromInputStream(inputstream);
            TypicalCautiousDictionary = new byte[xxIntArray[GondarTT]];
            readBytesFromInputStream(inputstream, TypicalCautiousDictionary, 0,
                    TypicalCautiousDictionary.length);
        } catch (Exception exception) {
            exception.toString();
        }

        return TypicalCautiousDictionary.length + (GondarTT + 1 << 2);
    }

    /**
     * String i spans xxIntArray[i] to xxIntArray[i + 1] and is decoded with encoding; an empty
     * span or a decoding error gives null.
     */
    private static String convertString(int i) {
        if (stringTable != null)
            return stringTable[i];
        try {
            int j = xxIntArray[i + 1] - xxIntArray[i];
            if (j == 0)
                return null;
            return new String(TypicalCautiousDictionary, xxIntArray[i], j, encoding);
        } catch (Exception exception) {
            exception.toString();
        }
        return null;
    }

    /**
     * stringTable is assigned only after the loop, because while it is set convertString reads
     * from it and not from the pool.
     */
    private static void readTempString() {
        String as[] = new String[GondarTT];
        for (int i = 0; i < GondarTT; i++)
            as[i] = convertString(i);

        stringTable = as;
        xxIntArray = null;
        TypicalCautiousDictionary = null;
    }

    /**
     * Builds a new array each call and keeps the raw data, so it can be called again.
     */
    private static String[] getAllTempString() {
        String as[] = new String[GondarTT];
        for (int i = 0; i < GondarTT; i++)
            as[i] = convertString(i);

        return as;
    }

    /**
     * Setting the count to 0 makes later loops over the table do nothing.
     */
    private static void clearTempString() {
        if (stringTable != null) {
            for (int i = 0; i < GondarTT; i++)
                stringTable[i] = null;

            stringTable = null;
        }
        xxIntArray = null;
        TypicalCautiousDictionary = null;
        GondarTT = 0;
    }

    // fills the 16x16 tile used by fillRect with one ARGB colour
    private static void setFillColor(int color) {
        // The array is created once and reused. It is refilled only when the colour differs from
        // entry 0, because every entry always holds the same colour.
        if (fillPattern == null) {
            fillPattern = new int[256];
        }
        if (fillPattern[0] != color) {
            for (int i = 0; i < fillPattern.length; i++) {
                fillPattern[i] = color;
            }
        }
    }

    /**
     * The clip is narrowed to the rectangle so that partial tiles at the right and bottom edges do
     * not spill past it, and is restored afterwards. A height of 40 from y 140 stamps tile rows at
     * 140, 156 and 172, and the last row is cut at 180.
     */
    private static void fillRect(Graphics g, int x, int y, int width, int height) {
        int cX = g.getClipX();
        int cY = g.getClipY();
        int cW = g.getClipWidth();
        int cH = g.getClipHeight();
        g.setClip(((x > cX) ? x : cX),
                ((y > cY) ? y : cY),
                (((x + width) < (cX + cW)) ? (x + width) : (cX + cW)) - ((x > cX) ? x : cX),
                (((y + height) < (cY + cH)) ? (y + height) : (cY + cH)) - ((y > cY) ? y : cY));

        for (int x1 = x; x1 < (width + x); x1 += 16) {
            for (int y1 = y; y1 < (height + y); y1 += 16) {
                drawRGB(g, fillPattern, x1, y1, 16, 16, true);
            }
        }

        g.setClip(cX, cY, cW, cH);
    }

    /**
     * Cuts the block to the 240 by 320 screen, copies the visible rows into a new array and draws
     * that.
     */
    public static void drawRGB(Graphics g, int[] rgbData, int x, int y, int width, int height, boolean processAlpha) {
        int x2 = x;
        int y2 = y;
        int h2 = height;
        int w2 = width;

        // A negative x trims from the left: x -5 with width 16 leaves 11 columns at x 0, starting
        // at column 5 of the source.
        if (x2 < 0) {
            w2 += x2;
            x2 = 0;
        }
        if (y2 < 0) {
            h2 += y2;
            y2 = 0;
        }
        // Overrun on the right sets w2 to 240 - x2; x 232 with width 16 leaves 8 columns.
        if ((x2 + w2) >= 240) {
            w2 -= (((x2 - 240) + w2));
        }
        if ((y2 + h2) >= 320) {
            h2 -= (((y2 - 320) + h2));
        }
        if ((w2 > 0) && (h2 > 0)) {
            // offset is where the visible part starts in rgbData; rows are width apart in the
            // source but w2 apart in buf.
            int offset = (x2 - x) + ((y2 - y) * width);
            int index = 0;
            int[] buf = new int[w2 * h2];
            for (int y1 = 0; y1 < h2; y1++) {
                System.arraycopy(rgbData, offset, buf, index, w2);
                index += w2;
                offset += width;
            }
            g.drawRGB(buf, 0, w2, x2, y2, w2, h2, processAlpha);
        }
    }
}
