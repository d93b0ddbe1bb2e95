/*
 * Loads data from a resource archive split into numbered blocks, and drives a short sequence of
 * screens built around CameraCapture. openArchive reads the archive header and the offset table of
 * block 0. locateIndex maps a global entry index to its block, opens that block's stream and moves
 * to the entry, then reads a flag byte that marks LZMA-compressed data. readEntry either copies
 * the raw bytes or runs loadCompressedBlock, whose range decoder and decompressBlock fill
 * outputBuffer. openEntry uses this path to load a string table into stringCache. The screen
 * methods dispatch on boardY and share CameraCapture state through splash, loading and
 * closeCountdown.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class Game extends Canvas implements Runnable {
  public static Game instance;
  public static int gameMode = 2;
  public static SpriteSheet font = null;
  public static AnimationPlayer titleAnimation = null;
  public static AnimationPlayer menuAnimation = null;
  public static AnimationPlayer selectAnimation = null;
  public static SpriteSheet leftArrow = null;
  public static SpriteSheet frameSprite = null;
  public static AnimationPlayer cursorSprite = null;
  public static SpriteSheet arrowSprites = null;
  public static SpriteSheet bannerPainter = null;
  public static AnimationPlayer rightButtonAnim = null;
  public static AnimationPlayer medalAnimation = null;
  public static AnimationPlayer effectAnimation = null;
  public static AnimationPlayer highlightAnimation = null;
  public static SpriteSheet medalSprites = null;
  public static boolean soundOn = false;
  public boolean running2 = true;
  public long frameStart = 0L;
  public static int screenWidth;
  public static int screenHeight;
  public static int frameCounter;
  public static final int[] digits = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
  public static SpriteSheet[] spriteSheets = null;
  public static final boolean[] flags;
  private static final int[][] grid;
  private int rowHeight = 24;
  private int scrollOffset = 0;
  private static int selectedIndex;
  private int direction = 1;
  private int lastKey = -1;
  private static int keyStates;
  private static int keysPressed;
  private int menuIndex = 0;
  private int menuTop = 0;
  private static Player musicPlayer;
  private static Player[] soundPlayers;
  public static Image backgroundImage;
  private static int bestRun;
  public static int currentScreen;
  public static int[] backBuffer;
  public static int offsetX;
  public static int offsetY;
  public int animationFrame = 0;
  public static int timerValue;
  public static int timerLimit;
  public static String[] strings;
  private static String archiveName;
  private static InputStream archiveStream;
  /**
   * Bytes consumed from archiveStream since it was opened; seekTo compares it with the target
   * offset, so it must be reset whenever the stream is dropped.
   */
  private static int streamPos;
  private static int archiveLength;
  /**
   * Offset table of the current block, with one more value than the block has entries.
   */
  private static int[] entryOffsets;
  private static int blockCount;
  /**
   * Global index of the first entry stored in each block.
   */
  private static short[] blockStarts;
  private static int blockIndex;
  public static int entryFlag;
  private static boolean entryCompressed;
  private static int bytesRead;
  public static byte[] inputBuffer;
  public static int inputLength;
  public static long rangeRange;
  public static long rangeCode;
  public static byte[] outputBuffer;
  public static int inputPos;
  /**
   * Adaptive 11-bit bit probabilities for the LZMA decoder; they exist only while a block is being
   * decoded.
   */
  private static short[] probabilities;
  public static int stringCount;
  public static String stringCharset;
  private static byte[] stringData;
  private static int[] stringOffsets;
  private static String[] stringCache;
  private static int[] fillBuffer;
  public static CameraCapture splash;
  public static boolean loading;
  public static Image maskImage;
  /**
   * Sub-screen selector used by updateMenu2 and paintState.
   */
  public static int boardY;
  private int closeCountdown = 10;
  private static int mapOffsetX;
  private static int mapOffsetY;
  private static int cursorMapX;
  private static int cursorMapY;
  private static int[] cropBuffer;
  private static byte[] flagBytes;

  // Opens a resource archive split into numbered blocks ("name", "name.1", ...).
  private static void openArchive(String name) {
    // Nothing is reread when the same name is already open, so repeated calls keep the current
    // stream position and tables.
    if (archiveName == null || name.compareTo(archiveName) != 0) {
      closeStream();
      archiveName = name;
      archiveStream = openResource(archiveName);
      // Header as read, little-endian: a 16-bit total entry count, a 16-bit block count, then one
      // 16-bit first-entry index per block.
      archiveLength = readUnsignedShort();
      blockCount = readUnsignedShort();
      blockStarts = new short[blockCount];
      for (int i = 0; i < blockCount; i++) {
        blockStarts[i] = (short)readUnsignedShort();
      }
      blockIndex = 0;
      // Block 0's offset table follows the header in the same stream, so it must be read straight
      // after the header.
      loadBank();
    }
  }

  private static InputStream openResource(String path) {
    return path.getClass().getResourceAsStream(path);
  }

  // Reads the entry offset table of the current block.
  private static void loadBank() {
    int dataSize;
    // dataSize counts the entries in the block. For example, starts {0, 40} with 70 entries give
    // 40 entries to block 0 and 30 to block 1.
    if (blockIndex == blockCount - 1) {
      dataSize = archiveLength - blockStarts[blockIndex];
    } else {
      dataSize = blockStarts[blockIndex + 1] - blockStarts[blockIndex];
    }
    // One extra offset is read so that the length of entry i is entryOffsets[i+1] -
    // entryOffsets[i]; 40 entries need 41 four-byte ints.
    entryOffsets = new int[dataSize + 1];
    for (int i = 0; i < dataSize + 1; i++) {
      entryOffsets[i] = readInt();
    }
  }

  private static void closeStream() {
    if (archiveStream != null) {
      try {
        archiveStream.close();
      } catch (Exception ex) {
        ex.toString();
      }
      archiveStream = null;
    }
    streamPos = 0;
    System.gc();
  }

  // Positions the stream at the given entry and returns its data length.
  private static int locateIndex(int index) {
    int block;
    // The search takes the highest block whose first index is at or below index. With starts {0,
    // 40}, index 45 lands in block 1 as entry 5, and index 12 lands in block 0.
    for (block = blockCount - 1; block >= 0; block--) {
      if (blockStarts[block] <= index) {
        break;
      }
    }
    if (blockIndex != block) {
      blockIndex = block;
      closeStream();
      // Block 0 is reopened through openArchive with archiveName cleared, which forces the header
      // and table to be reread. Other blocks are separate resources named with a ".n" suffix that
      // start directly with their offset table.
      if (blockIndex == 0) {
        String name = archiveName;
        archiveName = null;
        openArchive(name);
      } else {
        archiveStream = openResource(archiveName + "." + blockIndex);
        loadBank();
      }
    } else if (archiveStream == null) {
      if (blockIndex == 0) {
        String name = archiveName;
        archiveName = null;
        openArchive(name);
      } else {
        archiveStream = openResource(archiveName + "." + blockIndex);
      }
    }
    // Offsets are absolute positions in the block's stream, header bytes included.
    int entry = index - blockStarts[blockIndex];
    int entryOffset = entryOffsets[entry];
    int entryLength = entryOffsets[entry + 1] - entryOffsets[entry];
    seekTo(entryOffset);
    entryCompressed = false;
    if (entryLength > 0) {
      // A value of 127 or more marks compressed data, and 127 is removed so that entryFlag keeps
      // the remainder: 130 becomes 3, compressed. The flag byte is excluded from the returned
      // length.
      entryFlag = readUnsignedByte() & 0xff;
      if (entryFlag >= 127) {
        entryFlag -= 127;
        entryCompressed = true;
      }
      entryLength--;
    }
    // An empty entry returns 0, and entryFlag keeps its earlier value.
    return entryLength;
  }

  private static byte[] readEntry(int index) {
    int dataSize = locateIndex(index);
    byte[] dataBuffer = null;
    if (entryCompressed) {
      try {
        loadCompressedBlock(archiveStream, dataSize);
        // loadCompressedBlock reads straight from archiveStream and counts into bytesRead, so
        // streamPos is advanced here by hand. On failure the method returns null.
        streamPos += dataSize;
        dataBuffer = outputBuffer;
        // The static reference is cleared so that only the caller holds the decoded bytes.
        outputBuffer = null;
      } catch (Exception ex) {
        ex.toString();
        ex.printStackTrace();
      }
    } else {
      dataBuffer = new byte[dataSize];
      readChunk(dataBuffer, 0, dataBuffer.length);
    }
    return dataBuffer;
  }

  private static void seekTo(int chunkSize) {
    // A forward seek skips only the difference. A backward seek reopens the block's resource and
    // skips from 0, because the stream cannot rewind. From 100, a seek to 60 reopens and skips 60;
    // a seek to 160 skips 60.
    if (streamPos != chunkSize) {
      if (streamPos > chunkSize) {
        closeStream();
        if (blockIndex == 0) {
          archiveStream = openResource(archiveName);
        } else {
          archiveStream = openResource(archiveName + "." + blockIndex);
        }
      } else {
        chunkSize -= streamPos;
      }
      skipBytes(chunkSize);
    }
  }

  private static void skipBytes(int count) {
    if (count != 0) {
      streamPos += count;
      try {
        // skip may move fewer bytes than asked, so the loop repeats until the full count is done;
        // streamPos was already advanced by the whole amount.
        for (; count > 0; count = (int)(count - archiveStream.skip(count)));
      } catch (Exception ex) {
        ex.toString();
        ex.printStackTrace();
      }
    }
  }

  private static int readUnsignedByte() {
    int value = 0;
    try {
      value = archiveStream.read();
    } catch (Exception ex) {
      ex.toString();
      ex.printStackTrace();
    }
    streamPos++;
    return value;
  }

  private static int readUnsignedShort() {
    // Little-endian: the first byte read is the low byte, so bytes 0x34, 0x12 give 0x1234. This
    // relies on Java evaluating operands left to right.
    return readUnsignedByte() & 0xFF | (readUnsignedByte() & 0xFF) << 8;
  }

  private static int readInt() {
    return readUnsignedByte() & 0xFF | (readUnsignedByte() & 0xFF) << 8 | ((readUnsignedByte() & 0xFF) << 16 | (readUnsignedByte() & 0xFF) << 24);
  }

  private static int readChunk(byte[] data, int offset, int length) {
    int valueOff = offset;
    int valueLen = length;
    try {
      // read may return fewer bytes than requested, so the loop continues until the full length
      // has arrived.
      while (valueLen > 0) {
        int i = archiveStream.read(data, valueOff, valueLen);
        valueLen -= i;
        valueOff += i;
      }
    } catch (Exception ex) {
      ex.toString();
      ex.printStackTrace();
    }
    streamPos += length;
    return length;
  }

  private static int nextInputByte() {
    // Past the end of the input the decoder is fed 0xFF bytes instead of failing.
    if (inputPos == inputLength) {
      return 255;
    }
    return inputBuffer[inputPos++] & 0xff;
  }

  // LZMA range decoder.
  private static void initRangeDecoder(byte[] data, int length) {
    inputBuffer = data;
    inputLength = length;
    inputPos = 0;
    rangeCode = 0L;
    // The range starts at 2^32-1, and the first five input bytes form the code.
    rangeRange = 4294967295L;
    for (int i = 0; i < 5; i++) {
      rangeCode = rangeCode << 8 | nextInputByte();
    }
  }

  private static int decodeBit(int index) {
    // Probabilities are out of 2048 and start at 1024, an even chance. bound splits the range in
    // proportion to the probability, so range 2^32-1 with probability 1024 gives a bound near
    // 2^31.
    long bound = (rangeRange >> 11) * probabilities[index];
    if (rangeCode < bound) {
      rangeRange = bound;
      // A 0 moves the probability 1/32 of the way toward 2048, and a 1 lowers it by 1/32: from
      // 1024 they give 1056 and 992.
      probabilities[index] = (short)(probabilities[index] + (2048 - probabilities[index] >> 5));
      // When the range falls below 2^24, another input byte is shifted in to keep the precision.
      if (rangeRange < 16777216L) {
        rangeCode = rangeCode << 8 | nextInputByte();
        rangeRange <<= 8;
      }
      return 0;
    } else {
      rangeRange -= bound;
      rangeCode -= bound;
      probabilities[index] = (short)(probabilities[index] - (probabilities[index] >> 5));
      if (rangeRange < 16777216L) {
        rangeCode = rangeCode << 8 | nextInputByte();
        rangeRange <<= 8;
      }
      return 1;
    }
  }

  private static int decodeLiteral(int state, byte match) {
    int symbol = 1;
    do {
      // Bits of the byte at distance rep0 pick separate probability sets, 256 or 512 slots on. The
      // first decoded bit that differs switches the rest of the byte to the plain tree.
      int matchBit = match >> 7 & 1;
      match <<= 1;
      int bit = decodeBit(state + ((1 + matchBit) << 8) + symbol);
      symbol = symbol << 1 | bit;
      if (matchBit != bit) {
        while (symbol < 256) {
          symbol = symbol << 1 | decodeBit(state + symbol);
        }
        break;
      }
    } while (symbol < 256);
    // Returns 256 to 511, because the leading 1 is kept; callers mask to 8 bits.
    return symbol;
  }

  private static int decodeTree(int state) {
    int symbol = 1;
    do
      symbol = symbol << 1 | decodeBit(state + symbol);
    while (symbol < 256);
    return symbol;
  }

  private static int decodeBitTree(int state, int numBits) {
    int m = 1;
    for (int bit = numBits; bit > 0; bit--) {
      m = (m << 1) + decodeBit(state + m);
    }
    // m gains one bit per step, so subtracting 2^numBits leaves the value: 3 bits decoded as 1, 0,
    // 1 give m = 13 and a result of 5.
    return m - (1 << numBits);
  }

  private static int decodeLength(int base, int posState) {
    // Returns 0-7 from a low tree per posState, 8-15 from a mid tree, or 16-271 from an 8-bit high
    // tree. Callers add 2 to this value.
    if (decodeBit(base + 0) == 0) {
      return decodeBitTree(base + 2 + (posState << 3), 3);
    }
    if (decodeBit(base + 1) == 0) {
      return 8 + decodeBitTree(base + 130 + (posState << 3), 3);
    }
    return 16 + decodeBitTree(base + 258, 8);
  }

  private static int decodeReverseBits(int state, int numBits) {
    int m = 1;
    int symbol = 0;
    // Bits arrive least significant first, so decoding 1, 1, 0 gives 3.
    for (int i = 0; i < numBits; i++) {
      int bit = decodeBit(state + m);
      m <<= 1;
      m += bit;
      symbol |= bit << i;
    }
    return symbol;
  }

  private static int decodeDirectBits(int numBits) {
    // Direct bits use a fixed even chance. The range, held in the local rangeCode_, is halved on
    // each step and no probability adapts.
    long rangeCode_ = rangeRange;
    long code = rangeCode;
    int result = 0;
    for (int i = numBits; i > 0; i--) {
      rangeCode_ >>= 1;
      result <<= 1;
      if (code >= rangeCode_) {
        code -= rangeCode_;
        result |= 1;
      }
      if (rangeCode_ < 16777216L) {
        rangeCode_ <<= 8;
        code = code << 8 | nextInputByte();
      }
    }
    rangeRange = rangeCode_;
    rangeCode = code;
    return result;
  }

  // Decodes an LZMA stream into outputBuffer.
  private static void decompressBlock(int probsSize, int lc, int lp, int pb, byte[] data, int size) {
    int streamLen = data.length;
    // offset is the number of probability slots: 1846 fixed ones plus 768 per literal context.
    // With lc=3 and lp=0 that is 7990.
    int offset = 1846 + (768 << lc + lp);
    short[] probs = probabilities;
    int state = 0;
    boolean afterMatch = false;
    int prevByte = 0;
    int rep0 = 1;
    int rep1 = 1;
    int rep2 = 1;
    int rep3 = 1;
    int dstIdx = 0;
    int posMask = (1 << pb) - 1;
    int lpMask = (1 << lp) - 1;
    // probsSize is in bytes, twice the slot count; decoding is skipped if the table is too small.
    if (probsSize < offset << 1) {
      return;
    }
    for (int i = 0; i < offset; i++) {
      probs[i] = 1024;
    }
    initRangeDecoder(data, streamLen);
    while (dstIdx < size) {
      int posState = dstIdx & posMask;
      if (decodeBit(0 + (state << 4) + posState) == 0) {
        // lc high bits of the previous byte and lp low position bits choose a 768-slot table. With
        // lc=3, lp=0 and prevByte 0xE5 the index is 7, giving base 1846+5376=7222.
        int literalBase = 1846 + 768 * (((dstIdx & lpMask) << lc) + ((prevByte & 0xFF) >> 8 - lc));
        // State after a literal: 0-3 becomes 0, 4-9 drops by 3, and 10-11 drops by 6.
        if (state < 4) {
          state = 0;
        } else if (state < 10) {
          state -= 3;
        } else {
          state -= 6;
        }
        if (afterMatch) {
          prevByte = decodeLiteral(literalBase, outputBuffer[dstIdx - rep0]) & 0xFF;
          afterMatch = false;
        } else {
          prevByte = decodeTree(literalBase) & 0xFF;
        }
        outputBuffer[dstIdx++] = (byte) prevByte;
        continue;
      }
      afterMatch = true;
      int length;
      // Probability offsets used here: 0 isMatch, 192 isRep, 204 and 216 and 228 rep choices, 240
      // rep0-long, 432 distance slots, 688 distance bits, 802 align, 818 match lengths and 1332
      // rep lengths.
      if (decodeBit(192 + state) == 1) {
        if (decodeBit(204 + state) == 0) {
          if (decodeBit(240 + (state << 4) + posState) == 0) {
            state = state < 7 ? 9 : 11;
            // A short rep copies one byte from distance rep0 and skips any length decoding.
            prevByte = outputBuffer[dstIdx - rep0] & 0xFF;
            outputBuffer[dstIdx++] = (byte) prevByte;
            continue;
          }
        } else {
          int distance;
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
          // The chosen rep distance moves to the front, and the ones before it shift down one
          // place.
          rep1 = rep0;
          rep0 = distance;
        }
        length = decodeLength(1332, posState);
        state = state < 7 ? 8 : 11;
      } else {
        rep3 = rep2;
        rep2 = rep1;
        rep1 = rep0;
        state = state < 7 ? 7 : 10;
        length = decodeLength(818, posState);
        // The decoded length, still without its +2, picks one of four 64-slot trees, with 3 or
        // more sharing the last one.
        int posSlot = decodeBitTree(432 + ((length < 4 ? length : 3) << 6), 6);
        if (posSlot >= 4) {
          // posSlot 9 gives 3 extra bits and base (2|1)<<3 = 24, so the distance falls in 24-31
          // before the increment.
          int numDirectBits = (posSlot >> 1) - 1;
          int base = (2 | posSlot & 1) << numDirectBits;
          // Slots below 14 read reverse-coded bits from per-slot trees. Higher slots read
          // numDirectBits-4 direct bits plus 4 reverse-coded align bits.
          if (posSlot < 14) {
            rep0 = base + decodeReverseBits(688 + base - posSlot - 1, numDirectBits);
          } else {
            int high = base + (decodeDirectBits(numDirectBits - 4) << 4);
            rep0 = high + decodeReverseBits(802, 4);
          }
        } else {
          rep0 = posSlot;
        }
        // Distances are stored one less than their real value, so a stored 0 means the previous
        // byte.
        rep0++;
      }
      length += 2;
      // The copy goes byte by byte so that overlapping matches repeat data: distance 1 with length
      // 5 repeats the last byte five times. It stops at size, so writes stay within outSize.
      do {
        prevByte = outputBuffer[dstIdx - rep0] & 0xFF;
        outputBuffer[dstIdx++] = (byte) prevByte;
      } while (--length > 0 && dstIdx < size);
    }
  }

  // Reads a 13-byte LZMA header plus packed data and decodes it into outputBuffer.
  private static void loadCompressedBlock(InputStream in, int inLen) throws Exception {
    // inLen includes a 13-byte header: 1 properties byte, 4 bytes that are skipped here, then an
    // 8-byte size of which only the low 4 bytes are used.
    byte[] inBuffer = new byte[13];
    byte[] inBuffer_ = new byte[inLen - 13];
    readStreamFully(in, inBuffer, 0, 13);
    readStreamFully(in, inBuffer_, 0, inLen - 13);
    int[] properties = new int[5];
    for (int i = 0; i < 5; i++) {
      properties[i] = inBuffer[i] & 0xff;
    }
    int outSize = 0;
    for (int j = 0; j < 4; j++) {
      outSize += (inBuffer[j + 5] & 0xff) << (j << 3);
    }
    int property0 = properties[0];
    // The properties byte equals (pb*5+lp)*9+lc, so 93 decodes as pb=2, lp=0, lc=3.
    int pb = property0 / 45;
    property0 %= 45;
    int lp = property0 / 9;
    int lc = property0 % 9;
    int propsCount = 1846 + (768 << lc + lp);
    outputBuffer = new byte[outSize];
    probabilities = new short[propsCount];
    decompressBlock(propsCount * 2, lc, lp, pb, inBuffer_, outSize);
    // The tables and input are released, which leaves only outputBuffer holding data.
    probabilities = null;
    inputBuffer = null;
    System.gc();
  }

  private static int readStreamByte(InputStream stream) throws Exception {
    int v = stream.read();
    if (v >= 0) {
      // Only successful reads are counted. bytesRead is a running total kept apart from streamPos.
      bytesRead++;
    }
    return v;
  }

  private static int readStreamInt(InputStream stream) throws Exception {
    return readStreamByte(stream) & 0xFF | (readStreamByte(stream) & 0xFF) << 8 | ((readStreamByte(stream) & 0xFF) << 16 | (readStreamByte(stream) & 0xFF) << 24);
  }

  private static int readStreamFully(InputStream in, byte[] data, int offset, int length) {
    int valueOff = offset;
    int valueLen = length;
    try {
      while (valueLen > 0) {
        int i = in.read(data, valueOff, valueLen);
        valueLen -= i;
        valueOff += i;
      }
    } catch (Exception ex) {
      ex.toString();
      ex.printStackTrace();
    }
    bytesRead += length;
    return length;
  }

  private static int readStringTable(InputStream inputStream) {
    try {
      // Table layout: a count, then that many end offsets (stringOffsets[0] stays 0), then the
      // joined bytes. A count of 2 with offsets 3 and 7 gives strings at bytes 0-3 and 3-7.
      stringCount = readStreamInt(inputStream);
      stringOffsets = new int[stringCount + 1];
      for (int i = 1; i < stringCount + 1; i++) {
        stringOffsets[i] = readStreamInt(inputStream);
      }
      stringData = new byte[stringOffsets[stringCount]];
      readStreamFully(inputStream, stringData, 0, stringData.length);
    } catch (Exception ex) {
      ex.toString();
    }
    // Returns the bytes consumed: the count int, count offsets, and the data.
    return stringData.length + (stringCount + 1 << 2);
  }

  private static void openEntry(String path, int offset) {
    resetStringTable();
    openArchive(path);
    // This first call only reveals whether the entry is compressed. A raw entry is then read from
    // where this call leaves the stream, while readEntry locates a compressed entry again.
    locateIndex(offset);
    if (entryCompressed) {
      byte[] buf = readEntry(offset);
      ByteArrayInputStream is = new ByteArrayInputStream(buf);
      readStringTable(is);
    } else {
      readStringTable(archiveStream);
    }
    closeStream();
    // Each string is decoded once with stringCharset, which must already be set, and the raw bytes
    // are then dropped.
    buildStringCache();
  }

  private static String getString(int index) {
    if (stringCache != null) {
      return stringCache[index];
    }
    try {
      int strLen = stringOffsets[index + 1] - stringOffsets[index];
      // An empty string, or a decoding error such as an unsupported charset, yields null.
      if (strLen == 0) {
        return null;
      }
      return new String(stringData, stringOffsets[index], strLen, stringCharset);
    } catch (Exception ex) {
      ex.toString();
      return null;
    }
  }

  private static void buildStringCache() {
    String[] cache = new String[stringCount];
    for (int i = 0; i < stringCount; i++) {
      cache[i] = getString(i);
    }
    stringCache = cache;
    stringOffsets = null;
    stringData = null;
  }

  private static String[] getAllStrings() {
    String[] strings = new String[stringCount];
    for (int i = 0; i < stringCount; i++) {
      strings[i] = getString(i);
    }
    return strings;
  }

  private static void resetStringTable() {
    if (stringCache != null) {
      for (int i = 0; i < stringCount; i++) {
        stringCache[i] = null;
      }
      stringCache = null;
    }
    stringOffsets = null;
    stringData = null;
    stringCount = 0;
  }

  private static void fillRecord(int value) {
    if (fillBuffer == null) {
      fillBuffer = new int[256];
    }
    // fillBuffer holds one 16x16 tile of a single ARGB value, so a matching first element means
    // the whole tile already matches.
    if (fillBuffer[0] == value) {
      return;
    }
    for (int i = 0; i < fillBuffer.length; i++) {
      fillBuffer[i] = value;
    }
  }

  // Fills the rectangle with 16x16 tiles of fillBuffer, clipped to the current clip.
  private static void drawTiledImage(Graphics g, int x, int y, int width, int height) {
    int i = g.getClipX();
    int j = g.getClipY();
    int k = g.getClipWidth();
    int m = g.getClipHeight();
    // The clip becomes the intersection of the rectangle and the current clip, so edge tiles are
    // cut. Clip 0,0,240,320 with rect 230,10,20,20 gives 230,10,10,20, and the old clip is
    // restored afterwards.
    g.setClip((x > i) ? x : i, (y > j) ? y : j,
        ((x + width < i + k) ? (x + width) : (i + k)) - ((x > i) ? x : i),
        ((y + height < j + m) ? (y + height) : (j + m)) - ((y > j) ? y : j));
    for (int bx = x; bx < width + x; bx += 16) {
      for (int by = y; by < height + y; by += 16) {
        g.drawRGB(fillBuffer, 0, 16, bx, by, 16, 16, true);
      }
    }
    g.setClip(i, j, k, m);
  }

  private void updateMenu2() {
    // Only values 1-3 have an update step, while paintState also draws 0.
    switch (boardY) {
      case 1:
        updateSplashInput();
        break;
      case 2:
        updateEnding();
        break;
      case 3:
        updateMapScroll();
        break;
    }
  }

  private void paintState(Graphics g) {
    switch (boardY) {
      case 0:
        paintSplash(g);
        break;
      case 1:
        paintLoading(g);
        break;
      case 2:
        paintCredits(g);
        break;
      case 3:
        paintMapScreen(g);
        break;
    }
  }

  // Draws the loading screen and performs one camera setup step per call.
  private void paintSplash(Graphics g) {
    drawMenu(g);
    if (frameSprite != null && cursorSprite != null) {
      // The font frame is saved and restored so that the style change does not reach later text.
      int oldFrame = font.frame;
      font.setFrame(3);
      font.drawString(g, strings[17], 120, 117, 3);
      font.setFrame(oldFrame);
      cursorSprite.setSequence(0, 0);
      cursorSprite.setPosition(120, 160);
      cursorSprite.draw(g);
    } else {
      drawProgressBar(g, 12);
    }
    try {
      // bestRun advances on every paint, so each frame does one setup step: stop audio, then load
      // the mask and buffers, then create the capture, then check the result. It is not reset
      // here, so later calls do nothing.
      switch (bestRun++) {
        case 0:
          stopAllAudio();
          break;
        case 1:
          if (maskImage == null) {
            try {
              maskImage = Image.createImage("/mask");
            } catch (Exception ex) {}
          }
          CameraCapture.allocateBuffers();
          break;
        case 2:
          if (splash == null) {
            splash = new CameraCapture(getInstance());
          }
          break;
        case 3:
          // If the mask or the capture is missing, control leaves to screen 7 and both are
          // cleared. Otherwise the preview is shown and boardY moves to 1.
          if (maskImage == null || splash == null) {
            setScreen(7);
            maskImage = null;
            splash = null;
          } else {
            closeCountdown = 10;
            if (CameraCapture.canvasView != null) {
              CameraCapture.canvasView.setVisible(true);
            }
            loading = true;
            boardY = 1;
          }
          break;
      }
    } catch (Exception ex) {
      // Any failure during setup takes the same exit to screen 7.
      ex.toString();
      setScreen(7);
      maskImage = null;
      splash = null;
    }
  }

  private void updateSplashInput() {
    System.gc();
    // Keys are ignored while closeCountdown is positive; it is set to 10 when the preview starts.
    if (closeCountdown > 0) {
      return;
    }
    if (isKeyHeld(49184, false)) {
      // Only a successful capture leaves the preview. The map state is reset, boardY moves to 3,
      // and stopMusic releases the capture player.
      if (CameraCapture.captureFrame()) {
        if (CameraCapture.canvasView != null) {
          CameraCapture.canvasView.setVisible(false);
        }
        mapOffsetX = 0;
        mapOffsetY = 0;
        // Screens smaller than 240x320 place the cursor at the centre, so 176x208 gives 88,104.
        if (screenWidth < 240 || screenHeight < 320) {
          cursorMapX = screenWidth >> 1;
          cursorMapY = screenHeight >> 1;
        } else {
          cursorMapX = 90;
          cursorMapY = 100;
        }
        boardY = 3;
        stopMusic();
      }
    } else if (isKeyHeld(65536, false)) {
      if (CameraCapture.canvasView != null) {
        CameraCapture.canvasView.setVisible(false);
      }
      setScreen(44);
      stopMusic();
      playSfx(25);
    }
  }

  private void paintLoading(Graphics g) {
    if (splash != null) {
      if (splash.ready && !loading) {
        g.setClip(0, 0, 240, 320);
        font.setFrame(3);
        drawSoftKeys(g, 40, 41);
        font.setFrame(0);
        g.setClip(0, 0, 0, 0);
        // While the countdown runs, loading is set so that the next paint takes the other branch,
        // which requests a repaint and clears the flag.
        if (closeCountdown > 0) {
          loading = true;
        }
      } else if (loading) {
        ((Canvas) getInstance()).repaint();
        loading = false;
      }
    }
  }

  private static void updateEnding() {
    System.gc();
    if (isKeyHeld(32768, false)) {
      loading = true;
      setScreen(44);
      // The 3600 ints of cropBuffer are copied into a fresh backBuffer after the old buffer and
      // mask are released.
      if (cropBuffer != null) {
        backBuffer = null;
        maskImage = null;
        System.gc();
        if (backBuffer == null) {
          backBuffer = new int[3600];
        }
        System.arraycopy(cropBuffer, 0, backBuffer, 0, 3600);
        flagBytes[4] = 1;
        setPaused(true);
      }
      playSfx(24);
    } else if (isKeyHeld(65536, false)) {
      // Going back returns to the map screen with the same cursor reset that a capture uses.
      mapOffsetX = 0;
      mapOffsetY = 0;
      if (screenWidth < 240 || screenHeight < 320) {
        cursorMapX = screenWidth >> 1;
        cursorMapY = screenHeight >> 1;
      } else {
        cursorMapX = 90;
        cursorMapY = 100;
      }
      boardY = 3;
      playSfx(25);
    }
  }

  private static void paintCredits(Graphics g) {
    drawGameScreen(g);
    drawSoftKeys(g, 40, 333);
  }

  public static void stopMusic() {
    try {
      // Releases the CameraCapture player rather than any music. If stop throws, the player is
      // still closed and splash is dropped.
      if (splash == null) {
        return;
      }
      CameraCapture.canvasView = null;
      splash.player.stop();
      splash.player.close();
      splash.player = null;
      splash = null;
    } catch (Exception ex) {
      splash.player.close();
      splash.player = null;
      splash = null;
    }
    System.gc();
  }
}
