/*
 * Combines a game Canvas with its resource loader. Archive entries are found through per-file
 * offset tables, read from a forward-only stream and, when flagged, decompressed with an LZMA
 * range decoder into outputBuffer. String tables from the archive are decoded once into
 * stringCache, and pixel-block helpers draw int arrays cut to a 320x240 area. updateState and
 * paintState dispatch on gameState, moving from the title loader (0) through the menu (1), play
 * (2) and preview (3) states. All archive and decoder state is static and shared, so archive reads
 * and decompressions must not interleave, and streamPos must match the bytes consumed from
 * archiveStream.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class Screen extends Canvas implements Runnable {

    public static Screen instance;
    public static int mode = 2;
    public static BitmapFont font = null;
    public static int frameCounter = 0;
    public static AnimSprite menuSprite = null;
    public static BitmapFont femaleTopSprite = null;
    public static BitmapFont femaleImage = null;
    public static BitmapFont backdrop2 = null;
    public static AnimSprite backdropLayer = null;
    public static BitmapFont arrowImage = null;
    public static BitmapFont bigFont = null;
    public static AnimSprite cursorSprite = null;
    public static AnimSprite bonusSprite = null;
    public static AnimSprite iconSprite = null;
    public static BitmapFont backdrop3 = null;
    private static AnimSprite backSprite = null;
    public boolean running = true;
    public boolean paused2 = false;
    public static int screenWidth;
    public static int screenHeight;
    public static final int[] cellVertices = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    public static final boolean[] cellRevealed;
    public static final boolean[] enabledFlags;
    private static int chunkCount;
    private static final int[][] levelMap;
    private int freeCount = 24;
    private int inputLock = 0;
    private static int bonusTimer;
    private int animFrame2 = 1;
    private int selectedIndex = -1;
    private static int slideOffset;
    private static int keyState;
    private static Player[] players;
    public static final long[] frequencies;
    public static Image adImage;
    /**
     * Title loading step. paintTitle advances it by one on every call, so each frame performs at
     * most one load action.
     */
    private static int loadStage;
    public String[] labels;
    public static char currentChar;
    public static int pixelTotal;
    public static int[] colors;
    public static int colCount;
    public static int cellWidth;
    public static int cellHeight;
    public static int originX;
    public static int lastLevel2;
    public static String[] strings;
    /**
     * Base name of the archive. Chunk files other than 0 are opened as this name plus "." and the
     * chunk number, so chunk 2 is archiveName + ".2".
     */
    private static String archiveName;
    private static InputStream archiveStream;
    /**
     * Absolute byte position in the open chunk file. Every read and skip adds to it, and seekTo
     * uses it to choose between skipping forward and reopening.
     */
    private static int streamPos;
    /**
     * Total number of entries across all chunk files. It sizes the offset table of the last chunk.
     */
    private static int archiveEntryCount;
    /**
     * Entry offsets within the current chunk file, one more than the entry count, so entry j spans
     * chunkOffsets[j] to chunkOffsets[j+1].
     */
    private static int[] chunkOffsets;
    private static int chunkTotal;
    /**
     * Global index of the first entry in each chunk file, in ascending order. selectChunk searches
     * it from the top.
     */
    private static short[] chunkStarts;
    private static int currentChunk;
    public static int lastByte;
    /**
     * Set by selectChunk when the flag byte of the current entry marks it as LZMA data.
     */
    private static boolean isCompressed;
    /**
     * Counts bytes consumed through readCountedByte and readStreamFully. It is kept separately
     * from streamPos.
     */
    private static int bytesRead;
    public static byte[] inputBuffer2;
    public static int inputLength;
    /**
     * Width of the range coder interval. It is a long so unsigned 32-bit values fit, and it is
     * renormalised to stay at or above 2^24.
     */
    public static long range;
    public static long code;
    /**
     * Decompressed output of decompressResource. readChunk takes the array and clears the field.
     */
    public static byte[] outputBuffer;
    public static int inputPos;
    /**
     * Adaptive bit probabilities for the LZMA decoder, out of 2048. Each starts at 1024, which is
     * one half.
     */
    private static short[] probs;
    /**
     * Number of strings in the loaded string table.
     */
    public static int prevKeyB;
    public static String encoding;
    private static byte[] stringBytes;
    /**
     * Offsets into stringBytes. Entry 0 is always 0, and string i spans stringOffsets[i] to
     * stringOffsets[i+1].
     */
    private static int[] stringOffsets;
    private static String[] stringCache;
    /**
     * One 16x16 tile of a single colour (256 ints). fillArray refills it and drawTiled draws it.
     */
    private static int[] fillBuffer;
    public static VideoCapture mediaScreen;
    public static boolean transitioning;
    public static Image maskImage;
    /**
     * Screen state: 0 paints the title loader, 1 runs updateMenu and paintMenu3, 2 runs updatePlay
     * and paintPlay, and 3 runs scrollPreview and paintPreview.
     */
    public static int gameState;
    /**
     * While this is above zero, updateMenu ignores input and paintMenu3 keeps setting
     * transitioning. paintTitle resets it to 10 before entering state 1.
     */
    private int introTimer = 10;
    private static int scrollX;
    private static int scrollY;
    private static int cursorX;
    private static int cursorY3;
    private static int[] backupData;
    private static byte[] appearanceState;

    /**
     * Reads the offset table at the start of a newly opened non-zero chunk file. The entry count
     * comes from the next chunk's start, or from archiveEntryCount for the last chunk, and count+1
     * little-endian ints follow. Example: starts {0, 40, 90} with currentChunk 1 give 50 entries
     * and 51 offsets. It reads from the current stream position, so it must run right after the
     * file is opened.
     */
    private static void chunkIndexTable() {
        int chunkCount;

        if (Screen.currentChunk == Screen.chunkTotal - 1) {
            chunkCount = Screen.archiveEntryCount - (int) Screen.chunkStarts[Screen.currentChunk];
        } else {
            chunkCount = (int) Screen.chunkStarts[Screen.currentChunk + 1] - (int) Screen.chunkStarts[Screen.currentChunk];
        }

        Screen.chunkOffsets = new int[chunkCount + 1];

        for (int i = 0; i < chunkCount + 1; i++) {
            Screen.chunkOffsets[i] = readInt();
        }
    }

    /**
     * Closes the archive stream and resets streamPos to 0, so counting restarts at the file start
     * on the next open. A close failure is ignored, and the field is cleared anyway.
     */
    private static void closeStream() {
        if (Screen.archiveStream != null) {
            try {
                Screen.archiveStream.close();
            } catch (Exception exception) {
                exception.toString();
            }

            Screen.archiveStream = null;
        }

        Screen.streamPos = 0;
        System.gc();
    }

    /**
     * Positions archiveStream at a global entry and returns its payload length without the flag
     * byte. The chunk chosen is the last one whose start is not above index. Switching chunks
     * reopens the stream and rereads the offset table; a same-chunk call with a closed stream
     * reopens it but keeps the table. Example: entry offsets 100 and 150 seek to 100, read the
     * flag there and return 49.
     */
    private static int selectChunk(int index) {
        int i;

        // The loop has an empty body; it only walks down until chunkStarts[i] is no greater than
        // index.
        for (i = Screen.chunkTotal - 1; i >= 0 && (int) Screen.chunkStarts[i] > index; --i) {
        }

        if (Screen.currentChunk != i) {
            Screen.currentChunk = i;
            closeStream();

            if (Screen.currentChunk == 0) {
                // Chunk 0 is reopened through loadSpriteFile with the saved name, and archiveName
                // is cleared before the call.
                String s = Screen.archiveName;

                Screen.archiveName = null;
                loadSpriteFile(s);
            } else {
                Screen.archiveStream = getArchiveStream(new StringBuffer(String.valueOf(Screen.archiveName)).append(".").append(Screen.currentChunk).toString());
                chunkIndexTable();
            }
        } else if (Screen.archiveStream == null) {
            if (Screen.currentChunk == 0) {
                String s1 = Screen.archiveName;

                Screen.archiveName = null;
                loadSpriteFile(s1);
            } else {
                Screen.archiveStream = getArchiveStream(new StringBuffer(String.valueOf(Screen.archiveName)).append(".").append(Screen.currentChunk).toString());
            }
        }

        // Converts the global index into an index within this chunk's offset table.
        int j = index - (int) Screen.chunkStarts[Screen.currentChunk];
        int k = Screen.chunkOffsets[j];
        int l = Screen.chunkOffsets[j + 1] - Screen.chunkOffsets[j];

        seekTo(k);
        // Cleared first, so an empty entry (length 0) is always treated as uncompressed.
        Screen.isCompressed = false;
        if (l > 0) {
            // the first byte of an entry flags compression when it is 127 or more
            Screen.lastByte = readByte() & 255;
            if (Screen.lastByte >= 127) {
                // The rest of the flag value stays in lastByte, so a flag of 130 leaves 3.
                Screen.lastByte -= 127;
                Screen.isCompressed = true;
            }

            // The flag byte is part of the stored span, so it is dropped from the returned length.
            l--;
        }

        return l;
    }

    /**
     * Returns the bytes of one entry. Raw entries are read straight from the stream; compressed
     * ones are passed whole to decompressResource and the decoded array is returned. If decoding
     * throws, the result is null.
     */
    private static byte[] readChunk(int index) {
        int i = selectChunk(index);
        byte[] abyte0 = null;

        if (Screen.isCompressed) {
            try {
                decompressResource(Screen.archiveStream, i);
                // decompressResource reads through readStreamFully, which counts into bytesRead,
                // so streamPos is advanced here to stay in step with the stream.
                Screen.streamPos += i;
                abyte0 = Screen.outputBuffer;
                Screen.outputBuffer = null;
            } catch (Exception exception) {
                exception.toString();
                exception.printStackTrace();
            }
        } else {
            abyte0 = new byte[i];
            readFully(abyte0, 0, abyte0.length);
        }

        return abyte0;
    }

    /**
     * Moves to an absolute position in a forward-only stream. Going back reopens the current chunk
     * file (closeStream resets streamPos to 0) and skips from the start; going forward skips only
     * the difference. Example: at 120, a seek to 200 skips 80, while a seek to 50 reopens and
     * skips 50.
     */
    private static void seekTo(int pos) {
        if (Screen.streamPos == pos) {
            return;
        }

        if (Screen.streamPos > pos) {
            closeStream();
            if (Screen.currentChunk == 0) {
                Screen.archiveStream = getArchiveStream(Screen.archiveName);
            } else {
                Screen.archiveStream = getArchiveStream(new StringBuffer(String.valueOf(Screen.archiveName)).append(".").append(Screen.currentChunk).toString());
            }
        } else {
            pos -= Screen.streamPos;
        }

        skipBytes(pos);
    }

    /**
     * streamPos is advanced by the full count before skipping. skip is called repeatedly because
     * one call may skip fewer bytes than asked.
     */
    private static void skipBytes(int count) {
        if (count == 0) {
            return;
        }

        Screen.streamPos += count;

        try {
            while (count > 0) {
                count = (int) ((long) count - Screen.archiveStream.skip((long) count));
            }
        } catch (Exception exception) {
            exception.toString();
            exception.printStackTrace();
        }
    }

    /**
     * Advances streamPos even at end of stream or on failure. In those cases the result is -1 or 0
     * respectively.
     */
    private static int readByte() {
        int curByte = 0;

        try {
            curByte = Screen.archiveStream.read();
        } catch (Exception exception) {
            exception.toString();
            exception.printStackTrace();
        }

        ++Screen.streamPos;
        return curByte;
    }

    private static int readShort() {
        // Little-endian, with the first byte as the low byte: 0x34 then 0x12 gives 0x1234.
        return readByte() & 255 | (readByte() & 255) << 8;
    }

    private static int readInt() {
        // Little-endian 32-bit value: bytes 0x10, 0, 0, 0 give 16.
        return readByte() & 255 | (readByte() & 255) << 8 | (readByte() & 255) << 16 | (readByte() & 255) << 24;
    }

    /**
     * Loops because read may return fewer bytes than asked. streamPos is advanced by the requested
     * length whatever was actually read.
     */
    private static int readFully(byte[] buffer, int offset, int length) {
        int pos = offset;
        int remaining = length;
        int i = 0;

        try {
            while (remaining > 0) {
                i = Screen.archiveStream.read(buffer, pos, remaining);
                remaining -= i;
                pos += i;
            }
        } catch (Exception exception3) {
            exception3.toString();
            exception3.printStackTrace();
        }

        Screen.streamPos += length;
        return length;
    }

    private static int nextInputByte() {
        // Past the end of the input, 255 is supplied instead of failing.
        return Screen.inputPos == Screen.inputLength ? 255 : Screen.inputBuffer2[Screen.inputPos++] & 255;
    }

    /**
     * Starts range decoding with range at the full 32-bit width and code primed with five bytes.
     * In an LZMA stream the first of these is 0, so code stays within 32 bits.
     */
    private static void initDecoder(byte[] buffer, int length) {
        Screen.inputBuffer2 = buffer;
        Screen.inputLength = length;
        Screen.inputPos = 0;
        Screen.code = 0L;
        Screen.range = 4294967295L;

        for (int i = 0; i < 5; i++) {
            Screen.code = Screen.code << 8 | (long) nextInputByte();
        }
    }

    /**
     * Decodes one bit with the adaptive probability probs[index]. The bound splits range in
     * proportion to that probability. A 0 raises the probability by 1/32 of its distance to 2048,
     * and a 1 lowers it by 1/32. Example: range 0xFFFFFFFF with probability 1024 gives a bound of
     * 0x7FFFFC00, half the range. Whenever range falls below 2^24, one input byte is shifted in.
     */
    private static int decodeBit(int index) {
        long j = (Screen.range >> 11) * (long) Screen.probs[index];

        if (Screen.code < j) {
            Screen.range = j;
            Screen.probs[index] += 2048 - Screen.probs[index] >> 5;
            if (Screen.range < 16777216L) {
                Screen.code = Screen.code << 8 | (long) nextInputByte();
                Screen.range <<= 8;
            }

            return 0;
        } else {
            Screen.range -= j;
            Screen.code -= j;
            Screen.probs[index] -= Screen.probs[index] >> 5;
            if (Screen.range < 16777216L) {
                Screen.code = Screen.code << 8 | (long) nextInputByte();
                Screen.range <<= 8;
            }

            return 1;
        }
    }

    /**
     * Decodes a literal after a match, guided by prevByte, the byte found rep0 back. While the
     * decoded bits agree with that byte's bits, probabilities come from the 0x100 or 0x200
     * subtable chosen by the match bit. After the first mismatch, the remaining bits use the plain
     * tree at base. The result keeps a leading 1 bit (256 to 511), which the caller masks off.
     */
    private static int decodeLiteral(int base, byte prevByte) {
        int bitCount = 1;
        int matchByte;
        int bit;

        do {
            matchByte = prevByte >> 7 & 1;
            prevByte <<= 1;
            bit = decodeBit(base + ((1 + matchByte << 8) + bitCount));
            bitCount = bitCount << 1 | bit;
            if (matchByte != bit) {
                while (bitCount < 256) {
                    bitCount = bitCount << 1 | decodeBit(base + bitCount);
                }

                return bitCount;
            }
        } while (bitCount < 256);

        return bitCount;
    }

    /**
     * Plain 8-bit literal tree, read most significant bit first from node 1. The result is 256 to
     * 511, with the symbol in its low byte.
     */
    private static int decodeBitTree8(int prob) {
        int i;

        for (i = 1; (i = i << 1 | decodeBit(prob + i)) < 256; ) {
        }

        return i;
    }

    /**
     * Bit tree of numBits bits, read most significant first, with the leading 1 removed at the
     * end. Example with 3 bits 1, 0, 1: sym goes 1, 3, 6, 13, and the result is 13 - 8 = 5.
     */
    private static int decodeBitTree(int base, int numBits) {
        int sym = 1;

        for (int i = numBits; i > 0; i--) {
            sym = (sym << 1) + decodeBit(base + sym);
        }

        return sym - (1 << numBits);
    }

    /**
     * Decodes a match length minus 2. A first choice bit selects 0-7 from a 3-bit tree per
     * posState, a second selects 8-15 from the middle trees, and otherwise 16-271 comes from an
     * 8-bit tree. The caller adds 2 afterwards.
     */
    private static int decodeLength(int base, int posState) {
        if (decodeBit(base + 0) == 0) {
            return decodeBitTree(base + 2 + (posState << 3), 3);
        }
        if (decodeBit(base + 1) == 0) {
            return 8 + decodeBitTree(base + 130 + (posState << 3), 3);
        }
        return 16 + decodeBitTree(base + 258, 8);
    }

    /**
     * Bit tree read least significant bit first, used for the low bits of distances. Bits 1, 1, 0
     * give 3.
     */
    private static int decodeReverseBits(int base, int numBits) {
        int value = 0;
        int m = 1;

        for (int i = 0; i < numBits; i++) {
            int bit = decodeBit(base + m);
            m = m << 1 | bit;
            value |= bit << i;
        }

        return value;
    }

    /**
     * Reads bits of fixed probability one half by halving range each step. It works on local
     * copies of range and code and writes them back at the end.
     */
    private static int decodeDirectBits(int numBits) {
        long localRange = Screen.range;
        long localCode = Screen.code;
        int result = 0;

        for (int i = numBits; i > 0; i--) {
            localRange >>= 1;
            result <<= 1;
            if (localCode >= localRange) {
                localCode -= localRange;
                result |= 1;
            }
            if (localRange < 16777216L) {
                localRange <<= 8;
                localCode = localCode << 8 | (long) nextInputByte();
            }
        }

        Screen.range = localRange;
        Screen.code = localCode;
        return result;
    }

    // LZMA decoding of buffer into outputBuffer
    private static void decodeLzmaBlock(int size, int lc, int lp, int pb, byte[] buffer, int decodedSize) {
        int lenOfInput = buffer.length;
        // Layout of probs: 0 is-match (state*16+posState), 192 is-rep, 204/216/228 rep selectors,
        // 240 rep0-long, 432 distance slots (4 trees of 64), 688 distance low bits, 802 align
        // bits, 818 match lengths, 1332 rep lengths, 1846 literals with 768 per context. Example:
        // lc 3 and lp 0 give 1846 + 6144 = 7990 entries.
        int probCount = 1846 + (768 << (lc + lp));
        short[] probTable = Screen.probs;
        // state records the recent run of literals and matches as 0-11. Values 7 and up follow a
        // match or rep, and a literal always leaves it below 7.
        int state = 0;
        // Set after any match or rep, so the next literal is decoded against the byte rep0 back.
        int afterMatch = 0;
        int prevByte = 0;
        // The four most recent copy distances; copies always read from outPos - rep0.
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;
        int outPos = 0;
        int posMask = (1 << pb) - 1;
        int literalPosMask = (1 << lp) - 1;
        // Returns without decoding when size is under twice probCount. decompressResource passes
        // exactly twice the count.
        if (size < probCount << 1) {
            return;
        }

        for (int i = 0; i < probCount; i++) {
            probTable[i] = 1024;
        }

        initDecoder(buffer, lenOfInput);

        while (outPos < decodedSize) {
            // posState is the low pb bits of the output position, so with pb 2 it cycles 0-3.
            int posState = outPos & posMask;

            if (decodeBit(0 + (state << 4) + posState) == 0) {
                // The literal context combines lp low position bits with the top lc bits of the
                // previous byte to pick one 768-entry table. Example: lc 3, lp 0 and previous byte
                // 0xA0 give 1846 + 768 * 5 = 5686.
                int literalBase = 1846 + 768 * (((outPos & literalPosMask) << lc) + ((prevByte & 255) >> 8 - lc));

                // After a literal the state steps back toward the literal states: 0-3 go to 0, 4-9
                // drop by 3, and 10-11 drop by 6.
                if (state < 4) {
                    state = 0;
                } else if (state < 10) {
                    state -= 3;
                } else {
                    state -= 6;
                }

                if (afterMatch != 0) {
                    prevByte = decodeLiteral(literalBase, Screen.outputBuffer[outPos - rep0]) & 255;
                    afterMatch = 0;
                } else {
                    prevByte = decodeBitTree8(literalBase) & 255;
                }

                Screen.outputBuffer[outPos++] = (byte) prevByte;
                continue;
            }

            afterMatch = 1;
            int length;

            // A 1 here means a rep: the distance is reused from rep0..rep3 instead of being read.
            if (decodeBit(192 + state) == 1) {
                if (decodeBit(204 + state) == 0) {
                    // Short rep copies one byte from rep0 back, with no length.
                    if (decodeBit(240 + (state << 4) + posState) == 0) {
                        state = state < 7 ? 9 : 11;
                        prevByte = Screen.outputBuffer[outPos - rep0] & 255;
                        Screen.outputBuffer[outPos++] = (byte) prevByte;
                        continue;
                    }
                } else {
                    int distance;

                    // The chosen rep moves to rep0 and the ones in front shift down, so the four
                    // distances stay in order of most recent use.
                    if (decodeBit(216 + state) == 0) {
                        distance = rep1;
                    } else {
                        if (decodeBit(228 + state) == 0) {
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

                length = decodeLength(1332, posState);
                state = state < 7 ? 8 : 11;
            } else {
                // A new match: older distances shift down before rep0 is replaced.
                rep3 = rep2;
                rep2 = rep1;
                rep1 = rep0;
                state = state < 7 ? 7 : 10;
                length = decodeLength(818, posState);
                // The distance slot tree is chosen by the length before adding 2, capped at 3.
                int posSlot = decodeBitTree(432 + ((length < 4 ? length : 3) << 6), 6);
                if (posSlot >= 4) {
                    // For slots 4 and up, the top two distance bits are binary 10 or 11, taken
                    // from the slot's low bit, followed by numDirectBits more bits. Example: slot
                    // 6 gives 2 bits and base 8, so distances 8-11. Slot 14 gives base 128 and 6
                    // bits: 2 are direct and the low 4 come from the align tree at 802.
                    int numDirectBits = (posSlot >> 1) - 1;
                    int distanceBase = (2 | posSlot & 1) << numDirectBits;
                    if (posSlot < 14) {
                        rep0 = distanceBase + decodeReverseBits(688 + distanceBase - posSlot - 1, numDirectBits);
                    } else {
                        rep0 = distanceBase + (decodeDirectBits(numDirectBits - 4) << 4) + decodeReverseBits(802, 4);
                    }
                } else {
                    rep0 = posSlot;
                }

                // Distances are coded minus one, so the copy distance is one more.
                ++rep0;
            }

            // Lengths are coded minus 2, so the shortest copy is 2 bytes.
            length += 2;

            // Copies byte by byte, so a distance smaller than the length repeats recent output.
            // The copy stops at decodedSize even if some length remains.
            do {
                prevByte = Screen.outputBuffer[outPos - rep0] & 255;
                Screen.outputBuffer[outPos++] = (byte) prevByte;
            } while (--length > 0 && outPos < decodedSize);
        }

    }

    /**
     * Reads the whole entry: a 13-byte header, then inputLength1 - 13 bytes of compressed data.
     * Header byte 0 packs lc, lp and pb, and bytes 5-8 hold the decoded size in little-endian
     * order. The decoded bytes are left in outputBuffer, and probs and the input reference are
     * dropped afterwards.
     */
    private static void decompressResource(InputStream inputStream, int inputLength1) throws Exception {
        byte[] probData = new byte[13];
        byte[] inputData = new byte[inputLength1 - 13];

        readStreamFully(inputStream, probData, 0, 13);
        readStreamFully(inputStream, inputData, 0, inputLength1 - 13);
        int[] props = new int[5];

        int i;
        for (i = 0; i < 5; i++) {
            props[i] = probData[i] & 255;
        }

        int levelSize = 0;

        for (i = 0; i < 4; i++) {
            levelSize += (probData[i + 5] & 255) << (i << 3);
        }

        // props = (pb * 5 + lp) * 9 + lc. For example, 93 gives pb 2; then 93 % 45 = 3 gives lp 0
        // and lc 3.
        i = props[0] / 45;
        int j = (props[0] %= 45) / 9;
        int k = props[0] % 9;
        int l = 1846 + (768 << (k + j));

        Screen.outputBuffer = new byte[levelSize];
        Screen.probs = new short[l];
        decodeLzmaBlock(l * 2, k, j, i, inputData, levelSize);
        Screen.probs = null;
        Screen.inputBuffer2 = null;
        System.gc();
    }

    /**
     * bytesRead counts only bytes actually returned. The -1 at end of stream is passed on to the
     * caller.
     */
    private static int readCountedByte(InputStream inputStream) throws Exception {
        int i;
        if ((i = inputStream.read()) >= 0) {
            ++Screen.bytesRead;
        }

        return i;
    }

    private static int readStreamInt(InputStream inputStream) throws Exception {
        return readCountedByte(inputStream) & 255 | (readCountedByte(inputStream) & 255) << 8 | (readCountedByte(inputStream) & 255) << 16 | (readCountedByte(inputStream) & 255) << 24;
    }

    /**
     * Same loop as readFully, but it counts into bytesRead and leaves streamPos alone.
     */
    private static int readStreamFully(InputStream inputStream, byte[] buffer, int offset, int length) {
        int i = offset;
        int j = length;
        int k = 0;

        try {
            while (j > 0) {
                k = inputStream.read(buffer, i, j);
                j -= k;
                i += k;
            }
        } catch (Exception exception) {
            exception.toString();
            exception.printStackTrace();
        }

        Screen.bytesRead += length;
        return length;
    }

    /**
     * Reads a string table: a count n, then n end offsets (the start offset 0 is implicit), then
     * the bytes up to the last offset. Returns the bytes consumed; n 3 with 40 string bytes gives
     * 40 + 16, the 16 covering the count plus three offsets.
     */
    private static int loadStringTable(InputStream inputStream) {
        try {
            Screen.prevKeyB = readStreamInt(inputStream);
            Screen.stringOffsets = new int[Screen.prevKeyB + 1];

            for (int i = 1; i < Screen.prevKeyB + 1; ++i) {
                Screen.stringOffsets[i] = readStreamInt(inputStream);
            }

            Screen.stringBytes = new byte[Screen.stringOffsets[Screen.prevKeyB]];
            readStreamFully(inputStream, Screen.stringBytes, 0, Screen.stringBytes.length);
        } catch (Exception exception) {
            exception.toString();
        }

        return Screen.stringBytes.length + (Screen.prevKeyB + 1 << 2);
    }

    /**
     * Loads the string table stored as entry stringId of the named archive and caches all its
     * strings. A compressed entry is decoded first and parsed from memory; an uncompressed table
     * is parsed straight from archiveStream, just after its flag byte.
     */
    private static void loadStringResource(String resourceName, int stringId) {
        // Cleared first so the getString calls in cacheStrings decode the new table instead of
        // returning old cached strings.
        clearStrings();
        loadSpriteFile(resourceName);
        selectChunk(stringId);
        if (Screen.isCompressed) {
            // readChunk calls selectChunk again. The flag byte has already been read, so that call
            // rewinds by reopening the file.
            byte[] rawData = readChunk(stringId);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(rawData);

            loadStringTable(inputStream);
        } else {
            loadStringTable(Screen.archiveStream);
        }

        closeStream();
        cacheStrings();
    }

    /**
     * Returns string i from stringCache when present. Otherwise it decodes the string's byte span
     * with encoding, giving null for an empty span or a decoding error.
     */
    private static String getString(int i) {
        if (Screen.stringCache != null) {
            return Screen.stringCache[i];
        }

        try {
            int j = Screen.stringOffsets[i + 1] - Screen.stringOffsets[i];

            if (j == 0) {
                return null;
            }

            String s = new String(Screen.stringBytes, Screen.stringOffsets[i], j, Screen.encoding);
            return s;
        } catch (Exception exception) {
            exception.toString();
        }

        return null;
    }

    private static void cacheStrings() {
        // stringCache must still be null here so getString decodes from the raw table. The cache
        // is set only after the loop, and then the raw bytes and offsets are freed.
        String[] pStrings = new String[Screen.prevKeyB];

        for (int i = 0; i < Screen.prevKeyB; i++) {
            pStrings[i] = getString(i);
        }

        Screen.stringCache = pStrings;
        Screen.stringOffsets = null;
        Screen.stringBytes = null;
    }

    /**
     * Builds a new array of all strings, taken from the cache when it exists and otherwise from
     * the raw table.
     */
    private static String[] getStringArray() {
        String[] pStrings = new String[Screen.prevKeyB];
        for (int i = 0; i < Screen.prevKeyB; i++) {
            pStrings[i] = getString(i);
        }

        return pStrings;
    }

    /**
     * Drops the cache and the raw table and sets the count to 0, so every entry reference is
     * released before a new table loads.
     */
    private static void clearStrings() {
        if (Screen.stringCache != null) {
            for (int i = 0; i < Screen.prevKeyB; i++) {
                Screen.stringCache[i] = null;
            }

            Screen.stringCache = null;
        }

        Screen.stringOffsets = null;
        Screen.stringBytes = null;
        Screen.prevKeyB = 0;
    }

    /**
     * Fills the 16x16 tile with one colour. The refill is skipped when element 0 already holds
     * that colour, so a second call with the same colour costs nothing.
     */
    private static void fillArray(int i) {
        if (Screen.fillBuffer == null) {
            Screen.fillBuffer = new int[256];
        }

        if (Screen.fillBuffer[0] != i) {
            for (int j = 0; j < Screen.fillBuffer.length; j++) {
                Screen.fillBuffer[j] = i;
            }
        }
    }

    /**
     * Fills a rectangle with the fillArray tile; fillArray must have run first. The clip is
     * narrowed to the overlap of the rectangle and the current clip so edge tiles are cut, then
     * restored. Example: clip 0,0,320,240 with x -8 and width 32 gives a clip starting at x 0, 24
     * wide.
     */
    private static void drawTiled(Graphics g, int x, int y, int width, int height) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(x > clipX ? x : clipX, y > clipY ? y : clipY, (x + width < clipX + clipW ? x + width : clipX + clipW) - (x > clipX ? x : clipX), (y + height < clipY + clipH ? y + height : clipY + clipH) - (y > clipY ? y : clipY));

        for (int i = x; i < width + x; i += 16) {
            for (int j = y; j < height + y; j += 16) {
                drawIntArray(g, Screen.fillBuffer, i, j, 16, 16, true);
            }
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }

    // draws the part of the pixel block that lies on the 320x240 screen
    public static void drawIntArray(Graphics g, int[] rgbData, int x, int y, int width, int height, boolean processAlpha) {
        // Copies only the visible rows and columns into a new packed array before calling drawRGB.
        // A negative x shrinks the row width and moves the start offset: x -4 with width 16 gives
        // 12 columns from offset 4, drawn at x 0. x 310 with width 16 is cut to 10 columns.
        int regionOffset = 0;
        int regionScanLength = width;
        int regionX = x;
        int regionY = y;
        int regionWidth = width;
        int regionHeight = height;

        if (regionX < 0) {
            regionScanLength += regionX;
            regionOffset -= regionX;
            regionX = 0;
        }

        if (regionY < 0) {
            regionHeight += regionY;
            regionOffset -= regionY * width;
            regionY = 0;
        }

        if (regionX + regionScanLength >= 320) {
            regionScanLength -= regionX + regionScanLength - 320;
        }

        if (regionY + regionHeight >= 240) {
            regionHeight -= regionY + regionHeight - 240;
        }

        if (regionScanLength > 0 && regionHeight > 0) {
            int index = 0;
            int index2 = regionOffset;
            int[] rgb = new int[regionScanLength * regionHeight];

            for (int i = 0; i < regionHeight; ++i) {
                System.arraycopy(rgbData, index2, rgb, index, regionScanLength);
                index += regionScanLength;
                // Source rows keep the original width as their stride, while the copy is packed at
                // regionScanLength.
                index2 += regionWidth;
            }

            g.drawRGB(rgb, 0, regionScanLength, regionX, regionY, regionScanLength, regionHeight, processAlpha);
        }
    }

    /**
     * Advances the current state once per tick. State 0 has no update here; its loading runs from
     * paintTitle.
     */
    private void updateState() {
        switch (gameState) {
            case 1:
                updateMenu();
                break;

            case 2:
                updatePlay();
                break;

            case 3:
                scrollPreview();
                break;
        }
    }

    private void paintState(Graphics graphics) {
        switch (gameState) {
            case 0:
                paintTitle(graphics);
                break;

            case 1:
                paintMenu3(graphics);
                break;

            case 2:
                paintPlay(graphics);
                break;

            case 3:
                paintPreview(graphics);
                break;
        }
    }

    /**
     * Paints the loading screen and performs one loading step per call, chosen by loadStage. Step
     * 0 stops sound, 1 loads the /mask image, and 2 creates the VideoCapture. Step 3 moves to
     * state 1 when both exist, or else calls setFontColor(7), drops the mask and releases the
     * capture. Any exception takes the same path as a failed step 3, and later calls match no step.
     */
    private void paintTitle(Graphics graphics) {
        fillBlack(graphics);

        if (Screen.backdrop2 != null && Screen.backdropLayer != null) {
            // The font palette is saved and restored so the title colour does not carry over into
            // later drawing.
            int k = Screen.font.palette;

            Screen.font.setPalette(3);
            Screen.font.drawString(graphics, Screen.strings[17], 160, 67, 3);
            Screen.font.setPalette(k);
            Screen.backdropLayer.setAnimation(0, 0);
            Screen.backdropLayer.setPosition(160, 120);
            Screen.backdropLayer.paint(graphics);
        } else {
            drawMessage(graphics, 14);
        }

        try {
            switch (Screen.loadStage++) {
                case 0:
                    stopCurrentSound();
                    break;

                case 1:
                    if (Screen.maskImage == null) {
                        try {
                            Screen.maskImage = Image.createImage("/mask");
                        } catch (Exception exception) {
                        }
                    }
                    break;

                case 2:
                    if (Screen.mediaScreen == null) {
                        Screen.mediaScreen = new VideoCapture(create());
                    }
                    break;

                case 3:
                    if (Screen.maskImage != null && Screen.mediaScreen != null) {
                        introTimer = 10;
                        if (VideoCapture.videoControl != null) {
                            VideoCapture.videoControl.setVisible(true);
                        }

                        Screen.transitioning = true;
                        Screen.gameState = 1;
                    } else {
                        setFontColor(7);
                        Screen.maskImage = null;
                        stopPlayer();
                    }
                    break;
            }
        } catch (Exception e) {
            e.toString();
            setFontColor(7);
            Screen.maskImage = null;
            stopPlayer();
        }
    }

    /**
     * Ignores input while introTimer is above zero. One key group captures a snapshot; on success
     * it hides the video, resets scrolling and places the cursor, then enters state 3 and releases
     * the player. The other key group hides the video, stops the player and plays sound 21.
     */
    private void updateMenu() {
        System.gc();
        if (introTimer > 0) {
            return;
        }

        if (isKeyHeld(6442451008L, false)) {
            if (VideoCapture.captureSnapshot()) {
                if (VideoCapture.videoControl != null) {
                    VideoCapture.videoControl.setVisible(false);
                }

                Screen.scrollX = 0;
                Screen.scrollY = 0;
                // The cursor starts at 137, 75 on screens of at least 320x240. Any smaller
                // dimension is centred instead, so a 176x208 screen gives 88, 104.
                if (Screen.screenWidth >= 320 && Screen.screenHeight >= 240) {
                    Screen.cursorX = 137;
                    Screen.cursorY3 = 75;
                } else {
                    if (Screen.screenWidth < 320) {
                        Screen.cursorX = Screen.screenWidth >> 1;
                    } else {
                        Screen.cursorX = 137;
                    }

                    if (Screen.screenHeight < 240) {
                        Screen.cursorY3 = Screen.screenHeight >> 1;
                    } else {
                        Screen.cursorY3 = 75;
                    }
                }

                Screen.gameState = 3;
                stopPlayer();
            }
        } else if (isKeyHeld(8589934592L, false)) {
            if (VideoCapture.videoControl != null) {
                VideoCapture.videoControl.setVisible(false);
            }

            setFontColor(44);
            stopPlayer();
            playSfx(21);
        }
    }

    /**
     * Once the capture has started, draws frame 40/41 over the full area, then sets an empty clip
     * so the rest of this paint draws nothing. While introTimer runs it sets transitioning. The
     * next paint with transitioning set requests a repaint of the Canvas returned by create() and
     * clears the flag.
     */
    private void paintMenu3(Graphics graphics) {
        if (Screen.mediaScreen != null) {
            if (Screen.mediaScreen.started && !Screen.transitioning) {
                graphics.setClip(0, 0, 320, 240);
                Screen.font.setPalette(3);
                drawFrame(graphics, 40, 41);
                Screen.font.setPalette(0);
                graphics.setClip(0, 0, 0, 0);

                if (introTimer > 0) {
                    Screen.transitioning = true;
                    return;
                }
            } else if (Screen.transitioning) {
                ((Canvas) create()).repaint();
                Screen.transitioning = false;
            }
        }
    }

    /**
     * One key group stops the player and calls setFontColor(44). When backupData exists, it also
     * restores colors from it: old arrays are dropped and collected before the 2025-int copy is
     * allocated, then appearanceState[4] is set and persistScores(true) runs. The other key group
     * resets the view as updateMenu does and enters state 3.
     */
    private static void updatePlay() {
        System.gc();
        if (isKeyHeld(4294967296L, false)) {
            stopPlayer();
            Screen.transitioning = true;
            setFontColor(44);
            if (Screen.backupData != null) {
                Screen.colors = null;
                VideoCapture.pixels = null;
                Screen.maskImage = null;
                System.gc();

                if (Screen.colors == null) {
                    Screen.colors = new int[2025];
                }

                System.arraycopy(Screen.backupData, 0, Screen.colors, 0, 2025);
                Screen.appearanceState[4] = 1;
                persistScores(true);
            }

            playSfx(20);
        } else if (isKeyHeld(8589934592L, false)) {
            Screen.scrollX = 0;
            Screen.scrollY = 0;
            if (Screen.screenWidth >= 320 && Screen.screenHeight >= 240) {
                Screen.cursorX = 137;
                Screen.cursorY3 = 75;
            } else {
                if (Screen.screenWidth < 320) {
                    Screen.cursorX = Screen.screenWidth >> 1;
                } else {
                    Screen.cursorX = 137;
                }

                if (Screen.screenHeight < 240) {
                    Screen.cursorY3 = Screen.screenHeight >> 1;
                } else {
                    Screen.cursorY3 = 75;
                }
            }

            Screen.gameState = 3;
            playSfx(21);
        }
    }

    /**
     * Draws the playfield, then frame 40/333 over it.
     */
    private static void paintPlay(Graphics graphics) {
        paintPlayfield(graphics);
        drawFrame(graphics, 40, 333);
    }

    /**
     * Releases the media player: videoControl is cleared, the player is stopped and closed, and
     * both references are dropped. If stopping throws, the player is closed again and the
     * references are still cleared.
     */
    public static void stopPlayer() {
        try {
            if (Screen.mediaScreen == null) {
                return;
            }

            VideoCapture.videoControl = null;
            Screen.mediaScreen.player.stop();
            Screen.mediaScreen.player.close();
            Screen.mediaScreen.player = null;
            Screen.mediaScreen = null;
        } catch (Exception exception) {
            if (Screen.mediaScreen.player != null) {
                Screen.mediaScreen.player.close();
            }
            Screen.mediaScreen.player = null;
            Screen.mediaScreen = null;
        }

        System.gc();
    }
}
