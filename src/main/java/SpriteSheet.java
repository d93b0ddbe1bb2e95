/*
 * Loads a little-endian binary sprite resource into parallel arrays of modules (rectangular pixel
 * blocks), frame entries, frames, animation entries and animations, palettes and encoded pixels,
 * then draws them through the MIDP Graphics API. load must run first. prepareFrame can turn one
 * palette's modules into cached Images; drawModule otherwise decodes pixels into the shared static
 * pixelBuffer through decodeModulePixels. Drawing descends from drawModuleAnchored to drawFrame to
 * drawFrameElement to drawModule, XOR-ing each level's flip bits into the transform. The text
 * routines treat frame 0 as a bitmap font, and static fields such as rangeStart, rangeEnd,
 * textWidth, textHeight, lineBreaks and forcedFrame carry state between calls, so every instance
 * and every caller shares them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet for J2ME devices.
 * Loads palettized module data, composes frames and animations from modules
 * and renders bitmap-font text.
 */
public final class SpriteSheet {

    // =========================================================================
    // Constants
    // =========================================================================

    // Transform flags (XOR with byte transformation bits for drawing)
    private static final int FLIP_X = 1;
    /**
     * Bit 1 mirrors horizontally and bit 2 vertically; values 4 to 7 map through transformMap to
     * the rotated Graphics transforms. Nested levels combine their bits by XOR, so two horizontal
     * flips cancel.
     */
    private static final int FLIP_Y = 2;

    // Transform lookup: maps 3-bit transform value to Graphics.TRANS_* constant
    public static final int[] transformMap = {0, 2, 1, 3, 5, 7, 4, 6};

    // Sprite flags bitmap
    private static final int FLAG_FRAME_EXT_BYTE      = 0x00008000;

    /**
     * With this flag, load keeps one encoded image file in pixelData plus per-palette patch bytes
     * in packedImages; prepareFrame rebuilds the image with Image.createImage and drawModule cuts
     * modules out of it with drawRegion at srcX, srcY.
     */
    private static final int FLAG_PACKED_IMAGE         = 0x20000000;
    /**
     * With this flag, load reads palettes, a pixel encoding id and one length-prefixed block of
     * encoded pixels per module, which decodeModulePixels later expands.
     */
    private static final int FLAG_RLE_MODULES         = 0x1000000;

    // Pixel encoding identifiers
    private static final int RLE_5632  = 0x1600;
    /**
     * Encoding ids are compared with the value read after the palettes; with any other id
     * decodeModulePixels writes no pixels and returns pixelBuffer as it was.
     */
    private static final int RLE_10225 = 0x27F1;
    private static final int RLE_22018 = 0x5602;
    private static final int RLE_22258 = 0x56F2;
    /**
     * Only this encoding uses indexMask and indexShift, which load derives from paletteSize right
     * after reading the id.
     */
    private static final int RLE_25840 = 0x64F0;
    private static final int RLE_1024  = 0x0400;
    private static final int RLE_512   = 0x0200;

    // Palette format identifiers
    private static final int PALETTE_32BIT = -30584; // 0x8888 read as a signed short
    private static final int PALETTE_12BIT = 0x4444;
    /**
     * Format ids are compared with the value load casts to short, which is why the first one is
     * stored as a negative number; a format matching none of the three leaves every palette entry
     * 0, fully transparent black.
     */
    private static final int PALETTE_16BIT = 0x6505;

    // =========================================================================
    // Static text rendering state
    // =========================================================================
    
    public static int textWidth;
    /**
     * Results of measureText: the widest line's width and the total height in pixels, overwritten
     * by every measurement and read by drawString and measureWidth.
     */
    public static int textHeight;
    /**
     * Maps a character code 0 to 255 to an entry index of frame 0, the font frame; it must be
     * assigned before text is drawn, since measureText and drawString stop at the first printable
     * character when it is null.
     */
    public static byte[] charMap;
    /**
     * When false, drawString still skips the byte after a color code but keeps the current
     * palette.
     */
    public static boolean colorCodesEnabled = true;
    /**
     * Any value other than -1 makes drawString use that palette for the whole string; currentFrame
     * is restored when the string is done.
     */
    public static int forcedFrame = -1;

    /**
     * Extra pixels between text lines; each new line advances by lineGap plus module 0's height,
     * e.g. 2 + 10 = 12 for a 10-pixel font.
     */
    public int lineGap = 2;

    /**
     * Shared result buffer of computeLineBreaks: slot 0 holds the line count and each line takes
     * the next two slots; it starts with 60 slots and doubles when a record might not fit.
     */
    public static short[] lineBreaks = new short[60];
    /**
     * Optional substring bounds for measureText and drawString, with -1 meaning the string's start
     * or end; drawMultilineString sets them per line and resets both to -1 afterwards.
     */
    public static int rangeStart = -1;
    public static int rangeEnd = -1;

    /**
     * Shared decode target of decodeModulePixels with room for 51200 pixels; larger modules are
     * refused. Each decode overwrites it, so a returned array must be used before the next decode.
     */
    public static int[] pixelBuffer = new int[320 * 160];

    // =========================================================================
    // Instance fields - Module data
    // =========================================================================

    // Data buffers
    public short[] srcX, srcY;
    /**
     * Per-module width and height; every reader masks them to 0..255, so only the low byte counts
     * even when load reads two bytes.
     */
    public short[] moduleWidths, moduleHeights;
    /**
     * For each frame, the running total of the extra per-frame bytes of all frames before it.
     */
    public byte[] segmentOffsets;
    /**
     * Four raw bytes per entry, loaded when flag bit 0x8000 is set.
     */
    public byte[] extraData;
    /**
     * Number of frame entries in each frame; drawFrame draws that many, starting at
     * frameStarts[frame].
     */
    public byte[] frameSizes;
    /**
     * Index of each frame's first entry in charModules, subOffsetX, subOffsetY and subFlags.
     */
    public short[] frameStarts;
    /**
     * Four bytes per frame; getAnchorX and getAnchorY read bytes 2 and 3 of a frame's group.
     */
    public byte[] anchorData;
    /**
     * Same layout as anchorData, loaded only when flag bit 0x2000 is set.
     */
    public byte[] extraAnchorData;
    /**
     * Per frame entry, the low 8 bits of the module or nested frame index; bits 6 and 7 of
     * subFlags add bits 8 and 9. Frame 0's entries double as font glyphs.
     */
    public byte[] charModules;
    /**
     * Per frame entry position relative to the frame origin; the text code also uses the X offset
     * in each glyph's advance.
     */
    public short[] subOffsetX, subOffsetY;
    /**
     * Per frame entry: bits 0 to 3 are XOR-ed into the caller's transform, bit 4 (16) marks a
     * nested frame instead of a module, and bits 6 and 7 extend the index.
     */
    public byte[] subFlags;
    /**
     * Number of entries in each animation; dataOffsets holds where each animation's entries start
     * in the animation-entry arrays.
     */
    public byte[] frameLengths;
    public short[] dataOffsets;
    /**
     * Per animation entry, the low 8 bits of the frame it shows; drawModuleAnchored adds bits 8
     * and 9 from moduleFlags.
     */
    public byte[] moduleIndexLow;
    /**
     * Per animation entry byte, read through getModuleCode.
     */
    public byte[] moduleCode;
    /**
     * Per animation entry offset, two bytes each when flag bit 0x40000 is set and one signed byte
     * otherwise.
     */
    public short[] moduleOffsetX, moduleOffsetY;
    /**
     * Per animation entry: bits 0 to 3 are a transform and bits 6 and 7 extend the frame index.
     */
    public byte[] moduleFlags;
    /**
     * Zero makes load stop after the animation data and prepareFrame return at once.
     */
    public int moduleCount;
    
    /**
     * Header bit set that tells load which optional blocks exist and whether coordinates take one
     * or two bytes; drawModule later uses the same flags to pick its drawing path.
     */
    public int spritesheetFlags;
    // Palette data
    public int[][] palettes;
    /**
     * Number of palettes read, at most 255; prepareFrame sizes imageCache by it, and setFrame and
     * drawString's color codes accept only indices below it.
     */
    public int frameCount;
    /**
     * Colors per palette; a stored 0 means 256.
     */
    public int paletteSize;
    /**
     * Index of the palette used by decodeModulePixels and drawModule.
     */
    public int currentFrame;
    /**
     * Set when any palette color is not fully opaque or when tinting is enabled; drawModule then
     * draws untransformed decoded pixels with alpha processing.
     */
    public boolean translucent;
    
    // Decompression data
    public short compression;
    /**
     * Used only by the packed run encoding: the low indexShift bits of a byte pick the color, the
     * bits above them give the run length minus one.
     */
    public int indexMask;
    public int indexShift;
    /**
     * For RLE sheets, all module blocks back to back with moduleDataOffsets giving each start; for
     * packed-image sheets, the whole image file.
     */
    public byte[] pixelData;
    public int[] moduleDataOffsets;
    
    // Packed image data
    public byte[] packedImages;
    // Rendering state
        
    public boolean tinted = false;
    /**
     * Stored already shifted into the alpha byte by setTintAlpha, so 128 is held as 0x80000000.
     */
    public int tintAlpha = 0;
    /**
     * When set and tinting is off, decodeModulePixels takes each color's alpha from the red byte
     * of palette paletteIndex; either flag also makes drawModule skip cached images.
     */
    public boolean usePalette = false;
    public int paletteIndex = -1;
    
    // Image cache for RLE modules
    public Image[][] imageCache;

    // =========================================================================
    // Resource loading
    // =========================================================================

    /**
     * Loads a sprite sheet from binary resource data.
     * Parses the sprite header, module definitions, frame definitions,
     * animation definitions, palette data and pixel data.
     *
     * @param data   the binary sprite resource
     * @param offset starting read position
     */
    public final void load(byte[] data, int offset) {
        // Reads blocks in a fixed order: header, modules, frame entries, optional extra data,
        // frames with anchors, animation entries, animations, then palettes with encoded pixels
        // and/or a packed image. Every block advances offset, so a flag that disagrees with the
        // data shifts every later read. Any exception, such as reading past the array end, is
        // caught and leaves the fields filled so far.
        try {
            int i = 0;
            
            System.gc();

            short version;
            // Version is a little-endian 16-bit value; a mismatch only prints a message and
            // loading goes on.
            version = (short)(((data[offset] & 255) + ((data[offset + 1] & 255) << 8))); offset += 2;
            if (version != 991)
                System.out.println("ERROR: Invalid BSprite version !");
                
            // Four little-endian bytes; e.g. bytes 00 80 00 01 give 0x01008000, which sets
            // FLAG_FRAME_EXT_BYTE and FLAG_RLE_MODULES.
            spritesheetFlags = ((data[offset] & 255) + ((data[offset + 1] & 255) << 8) + ((data[offset + 2] & 255) << 16) + ((data[offset + 3] & 255) << 24)); offset += 4;
            moduleCount = ((data[offset] & 255) + ((data[offset + 1] & 255) << 8)); offset += 2;
            
            // Parse modules (optional large-format coordinates)
            if (moduleCount > 0) {
                // Bit 2 selects one signed byte per source coordinate and bit 32 two bytes; srcX
                // and srcY exist only when one of them is set.
                if (((spritesheetFlags & 0x22) != 0)) {
                    srcX = new short[moduleCount];
                    srcY = new short[moduleCount];
                }
                
                moduleWidths = new short[moduleCount];
                moduleHeights = new short[moduleCount];
                
                for(i = 0; i < moduleCount; i++) {
                    if (((spritesheetFlags & 2) != 0)) {
                        srcX[i] =  (short) (data[offset++]);
                        srcY[i] = (short) (data[offset++]);
                    }
                    if (((spritesheetFlags & 32) != 0)) {
                        srcX[i] = (short)(((data[offset] & 255) + ((data[offset + 1] & 255) << 8))); offset += 2;
                        srcY[i] = (short)(((data[offset] & 255) + ((data[offset + 1] & 255) << 8))); offset += 2;
                    }
                    // Bit 32 also widens module sizes to two bytes; otherwise each size is a
                    // signed byte that readers mask back, e.g. byte 0xC8 is stored as -56 and read
                    // as 200.
                    if (((spritesheetFlags & 32) != 0)) {
                        moduleWidths[i] = (short)(((data[offset] & 255) + ((data[offset + 1] & 255) << 8))); offset += 2;
                        moduleHeights[i] = (short)(((data[offset] & 255) + ((data[offset + 1] & 255) << 8))); offset += 2;
                    }
                    else {
                        moduleWidths[i] =  (short) (data[offset++]);
                        moduleHeights[i] = (short) (data[offset++]);
                    }
                }
            }
            
            // Parse frame module entries
            i = (data[offset] & 255) + ((data[offset + 1] & 255) << 8); offset += 2;
            // i is the entry count here and is then reused as the loop index, so the loop bound
            // comes from charModules.length.
            if (i > 0) {
                charModules = new byte[i];
                subOffsetX = new short[i];
                subOffsetY = new short[i];
                subFlags = new byte[i];
                for(i = 0; i < charModules.length; i++) {
                    charModules[i] = data[offset++];
                    
                    // Bit 0x400 widens entry offsets to two bytes; the one-byte form is signed, so
                    // 0xFF means -1.
                    if (((spritesheetFlags & 0x00000400) != 0)) {
                        subOffsetX[i] = (short)(((data[offset] & 255) + ((data[offset + 1] & 255) << 8))); offset += 2;
                        subOffsetY[i] = (short)(((data[offset] & 255) + ((data[offset + 1] & 255) << 8))); offset += 2;
                    } else {
                        subOffsetX[i] = (short) (data[offset++]);
                        subOffsetY[i] = (short) (data[offset++]);
                    }
                    subFlags[i] = data[offset++];
                }
            }
            
            // Parse optional extra data (4 bytes per entry)
            if (((spritesheetFlags & 0x00008000) != 0)) {
                // The count is read as a signed short, and each entry copies four raw bytes in
                // order.
                short varS = (short)(((data[offset] & 255) + ((data[offset + 1] & 255) << 8))); offset += 2;
                extraData = new byte[varS << 2];
                for(i = 0; i < varS; i++) {
                    extraData[(i << 2) + 0] = data[offset++];
                    extraData[(i << 2) + 1] = data[offset++];
                    extraData[(i << 2) + 2] = data[offset++];
                    extraData[(i << 2) + 3] = data[offset++];
                }
            }
            
            // Parse frames
            i = (data[offset] & 255) + ((data[offset + 1] & 255) << 8); offset += 2;
            if (i > 0) {
                frameSizes = new byte[i];
                frameStarts = new short[i];
                segmentOffsets = new byte[i];
                byte varB = 0;
                for(int s = 0; s < i; s++) {
                    frameSizes[s] = data[offset++];
                    offset++; // skip frame_sizes2
                    frameStarts[s] = (short)(((data[offset] & 255) + ((data[offset + 1] & 255) << 8))); offset += 2;
                    // With this flag each frame has one more byte, and segmentOffsets gets the sum
                    // of those bytes before it: bytes 3, 5, 2 give 0, 3, 8. The sum is a byte, so
                    // it wraps past 127.
                    if (((spritesheetFlags & FLAG_FRAME_EXT_BYTE) != 0)) {
                        segmentOffsets[s] = varB;
                        varB += (byte)(data[offset++] & 255);
                    }
                }
                
                // Frame anchors: 4 bytes per frame
                int anchorLength = i << 2;
                // Anchor bytes follow all frame headers, four per frame.
                anchorData = new byte[anchorLength];
                for(int j = 0; j < anchorLength; j++)
                    anchorData[j] = data[offset++];
                
                // Optional extended anchor data
                if (((spritesheetFlags & 0x00002000) != 0)) {
                    extraAnchorData = new byte[anchorLength];
                    for(int j = 0; j < anchorLength; j++)
                        extraAnchorData[j] = data[offset++];
                }
            }
            
            // Parse animation frame entries
            i = (data[offset] & 255) + ((data[offset + 1] & 255) << 8); offset += 2;
            if (i > 0) {
                moduleIndexLow = new byte[i];
                moduleCode = new byte[i];
                moduleOffsetX = new short[i];
                moduleOffsetY = new short[i];
                moduleFlags = new byte[i];
                
                for(i = 0; i < moduleIndexLow.length; i++) {
                    moduleIndexLow[i] = (data[offset++]);
                    moduleCode[i] = (data[offset++]);
                    // Bit 0x40000 widens animation entry offsets to two bytes; otherwise they are
                    // signed single bytes.
                    if (((spritesheetFlags & 262144) != 0)) {
                        moduleOffsetX[i] = (short)(((data[offset] & 255) + ((data[offset + 1] & 255) << 8))); offset += 2;
                        moduleOffsetY[i] = (short)(((data[offset] & 255) + ((data[offset + 1] & 255) << 8))); offset += 2;
                    } else {
                        moduleOffsetX[i] = (short) (data[offset++]);
                        moduleOffsetY[i] = (short) (data[offset++]);
                    }
                    moduleFlags[i] = data[offset++];
                }
            }
            
            // Parse animation lengths
            i = (data[offset] & 255) + ((data[offset + 1] & 255) << 8); offset += 2;
            if (i > 0) {
                frameLengths = new byte[i];
                dataOffsets = new short[i];
                for(i = 0; i < frameLengths.length; i++) {
                    frameLengths[i] = (byte) (data[offset++]);
                    offset++; // skip frame_length2
                    dataOffsets[i] = (short)(((data[offset] & 255) + ((data[offset + 1] & 255) << 8))); offset += 2;
                }
            }
            
            // Without modules there is nothing to decode, so palettes and pixel data are not read
            // at all.
            if (moduleCount <= 0) {
                System.out.println("WARNING: sprite with num modules = "+moduleCount);
                System.gc();
                return;
            }
            
            // Parse palettes and per-module pixel data
            if (((spritesheetFlags & FLAG_RLE_MODULES) != 0)) {
                // Read palette
                int colorFormat = (short)(((data[offset] & 255) + ((data[offset + 1] & 255) << 8))); offset += 2;
                // The palette count follows the format id; each palette is then paletteSize
                // consecutive colors in that format.
                frameCount = (data[offset++]) & 255;
                paletteSize = (data[offset++]) & 255;
                if (paletteSize == 0) paletteSize = 256;
                
                // Room for 32 palettes; a frameCount above 32 makes the loop throw, which ends
                // loading through the catch.
                palettes = new int[32][];
                
                for(int p = 0; p < frameCount; p++) {
                    palettes[p] = new int[paletteSize];
                    
                    for(i = 0; i < paletteSize; i++) {
                        int color = 0;
                        int r, g, a;
                        
                        if (colorFormat == PALETTE_32BIT) {
                            // 32-bit ARGB, little endian
                            r = (data[offset] & 255) + ((data[offset + 1] & 255) << 8); offset += 2;
                            // Bytes are little-endian, so 10 20 30 FF give 0xFF302010.
                            g = r + ((data[offset++] & 255) << 16);
                            a = g + ((data[offset++] & 255) << 24);
                            
                            // -16777216 is 0xFF000000, so any alpha byte below 255 marks the sheet
                            // translucent.
                            if ((a & -16777216) != -16777216)
                                translucent = true;
                            color = a;
                        } else if (colorFormat == PALETTE_12BIT) {
                            // ARGB4444, each 4-bit channel widened to 8 bits
                            r = (data[offset] & 255) + ((data[offset + 1] & 255) << 8); offset += 2;
                            if (((r & 0xF000) != 61440))
                                translucent = true;
                            // Each 4-bit channel is copied into both nibbles of its byte; e.g.
                            // 0x8F0A gives 0x88FF00AA.
                            color = ((r & 0xF000) << 16) | ((r & 0xF000) << 12) | ((r & 0xF00) << 12) | ((r & 0xF00) << 8) | ((r & 0xF0) << 8) | ((r & 0xF0) << 4) | ((r & 0xF) << 4) | (r & 0xF);
                        } else if (colorFormat == PALETTE_16BIT) {
                            // RGB565, 0xF81F marks a transparent color
                            r = (data[offset] & 255) + ((data[offset + 1] & 255) << 8); offset += 2;
                            a = -16777216;
                            // 63519 is 0xF81F; only this value becomes fully transparent, every
                            // other color gets alpha 255.
                            if (r == 63519) {
                                a = 0;
                                translucent = true;
                            }
                            // Channels are shifted into place with their low bits left zero, so
                            // 0xFFFF becomes 0xFFF8FCF8.
                            color = ((((r) & 0xF800) << 8) | ((r) & 0x07E0) << 5) | (((r) & 0x001F) << 3) | a;
                        }
                        palettes[p][i] = color;
                    }
                }
                
                // Read compression type
                compression = (short)(((data[offset] & 255) + ((data[offset + 1] & 255) << 8))); offset += 2;
                // Index mask and run-count shift for bytes holding index and run length
                if (compression == RLE_25840) {
                    // Counts how many bits index a palette; with paletteSize 16, i = 15 halves
                    // four times, giving indexMask 15 and indexShift 4, so byte 0x2A later means
                    // color 10 repeated 3 times. A one-color palette gives mask 0 and shift 0.
                    i = paletteSize - 1;
                    indexMask = 1;
                    indexShift = 0;
                    while (i != 0) {
                        i >>= 1;
                        indexMask <<= 1;
                        indexShift++;
                    }
                    indexMask--;
                }
                
                // Seek to pixel data and copy into local buffer
                if (moduleCount > 0) {
                    // The first pass walks the length-prefixed blocks without copying, to total
                    // their sizes and record each module's start; the second copies them back to
                    // back without the two-byte prefixes. Sizes 5 and 3 give offsets 0 and 5 and
                    // an 8-byte buffer.
                    moduleDataOffsets = new int[moduleCount];
                    int len = 0;
                    int j = offset;
                    for(i = 0; i < moduleDataOffsets.length; i++) {
                        // Java evaluates operands left to right, so the first j++ reads the low
                        // byte and the second the high byte.
                        int size = (data[j++] & 255) + ((data[j++] & 255) << 8);
                        moduleDataOffsets[i] = len;
                        j += size;
                        len += size;
                    }
                    
                    pixelData = new byte[len];
                    for(i = 0; i < moduleDataOffsets.length; i++) {
                        int size = (data[offset++] & 255) + ((data[offset++] & 255) << 8);
                        System.arraycopy(data, offset, pixelData, moduleDataOffsets[i] & ~ 0, size);
                        offset += size;
                    }
                }
            }
            
            // Parse packed image data
            if (((spritesheetFlags & FLAG_PACKED_IMAGE) != 0)) {
                // The length-prefixed image bytes are copied into pixelData, which prepareFrame
                // patches per palette.
                int len = (data[offset] & 255) + ((data[offset + 1] & 255) << 8); offset += 2;
                pixelData = new byte[len];
                System.arraycopy(data, offset, pixelData, 0, len);
                offset += len;
                
                // Palette count and size follow the image bytes, with 0 again meaning 256 colors.
                frameCount = (data[offset++]) & 255;
                paletteSize = (data[offset++]) & 255;
                if (paletteSize == 0) paletteSize = 256;
                
                // Each palette's record is paletteSize * 3 + 4 bytes followed by paletteSize + 4
                // bytes; with 16 colors that is 52 + 20 = 72 bytes per palette.
                len = paletteSize * 3 + 4 + paletteSize + 4;
                packedImages = new byte[len * frameCount];
                System.arraycopy(data, offset, packedImages, 0, packedImages.length);
            }
            
            System.gc();
        } catch (Exception ex) {
            ex.toString();
        }
    }

    // =========================================================================
    // Frame preparation
    // =========================================================================

    /**
     * Prepares the image cache for a palette. For RLE-module sprites, decodes
     * pixel data into Image objects. For packed-image sprites, copies the
     * palette's data into the packed image bytes and creates one image.
     *
     * @param frame       the palette index to prepare
     * @param moduleStart first module index
     * @param moduleEnd   last module index (-1 = last)
     * @param keyFrame    palette index whose cached images are copied, or negative to decode
     */
    public final void prepareFrame(int frame, int moduleStart, int moduleEnd, int keyFrame) {
        // Fills imageCache[frame], the per-palette image table drawModule reads. For RLE sheets
        // each module from moduleStart to moduleEnd inclusive is either shared from palette
        // keyFrame's cache or decoded with this palette into a new RGB image; for packed-image
        // sheets the palette's bytes are patched into the image file and one Image is built. The
        // first call sizes imageCache by frameCount, so frame must be below it.
        if (this.moduleCount == 0) return;
        if (moduleEnd == -1)
            moduleEnd = this.moduleCount - 1;
        
        if (imageCache == null)
            imageCache = new Image[frameCount][];
        
        // RLE module decompression
        if (((spritesheetFlags & FLAG_RLE_MODULES) != 0)) {
            // Each palette's array covers all modules even when only a range is prepared.
            if (imageCache[frame] == null)
                imageCache[frame] = new Image[moduleCount];
            
            // Image references are shared, so keyFrame must already be prepared for this range,
            // otherwise null entries are copied.
            if (keyFrame >= 0) {
                // Copy from another frame's cache
                for(int m = moduleStart; m <= moduleEnd; m++)
                    imageCache[frame][m] = imageCache[keyFrame][m];
            }
            else {
                // Decompress each module to an Image
                int savedFrame = currentFrame;
                // decodeModulePixels reads the palette from currentFrame, so it is switched to the
                // target palette for the loop and restored afterwards.
                currentFrame = frame;
                
                for(int m = moduleStart; m <= moduleEnd; m++) {
                    int sizeX = moduleWidths[m] & 255;
                    int sizeY = moduleHeights[m] & 255;
                    // Zero-sized modules, and modules whose decode fails, stay null in the cache.
                    if (sizeX > 0 && sizeY > 0) {
                        int[] rgb = decodeModulePixels(m);
                        if (rgb == null) continue;
                        
                        boolean hasAlpha = false;
                        int count = sizeX * sizeY;
                        for(int j = 0; j < count; j++) {
                            // Scans for any pixel whose alpha byte is not 0xFF; only then is the
                            // image created with alpha processing.
                            if ((rgb[j] & ~0xFFFFFF) != -16777216) { hasAlpha = true; break; }
                        }
                        imageCache[frame][m] = Image.createRGBImage(rgb, sizeX, sizeY, hasAlpha);
                    }
                }
                
                currentFrame = savedFrame;
            }
        }
        
        // Packed image sprites: patch palette data into the image bytes
        if (((spritesheetFlags & FLAG_PACKED_IMAGE) != 0)) {
            try {
                if (imageCache[frame] == null) imageCache[frame] = new Image[1];
                // A palette's record is copied in two parts: palSize bytes to image offset 41,
                // then margin bytes 8 bytes after that part ends. With 16 colors: 52 bytes at 41
                // and 20 bytes at 101.
                int palSize = 4 + paletteSize * 3;
                int margin = paletteSize + 4;
                System.arraycopy(packedImages, frame * (palSize + margin), pixelData, 41, palSize);
                System.arraycopy(packedImages, frame * (palSize + margin) + palSize, pixelData, 41 + palSize + 8, margin);
                
                // A new Image is decoded from the patched bytes on each call; if anything throws,
                // the entry keeps its previous value.
                imageCache[frame][0] = Image.createImage(pixelData, 0, pixelData.length);
            } catch (Exception ex) {
                ex.toString();
            }
        }
    }

    /**
     * Releases heap-allocated raw pixel data to reduce memory usage.
     */
    public final void releaseRawData() {
        // Afterwards RLE modules draw only from imageCache: every path that needs
        // decodeModulePixels gets null and draws nothing, including tinted or palette-alpha
        // drawing since those bypass the cache.
        pixelData = null;
        moduleDataOffsets = null;
        palettes = null;
        if (((spritesheetFlags & FLAG_PACKED_IMAGE) != 0))
            packedImages = null;
    }

    // =========================================================================
    // Data accessors
    // =========================================================================

    public final int getModuleCode(int moduleIndex, int entryIndex) {
        // Indexes the animation-entry arrays at the animation's start plus entryIndex, as
        // drawModuleAnchored does.
        return (int)(moduleCode[dataOffsets[moduleIndex] + entryIndex] & 255);
    }
    
    public final int getFrameLength(int frame) {
        // Indices past the end return 0 instead of throwing; negative ones still throw.
        if (frame >= frameLengths.length) return 0;
        return frameLengths[frame] & 255;
    }
    
    private int getFrameSize(int frame) {
        // The text code uses this for frame 0 as the number of available glyphs.
        if (frame >= frameSizes.length) return 0;
        return frameSizes[frame] & 255;
    }
    
    public final int getModuleWidth(int index) {
        return moduleWidths[index] & 255;
    }
    
    public final int getModuleHeight(int index) {
        return moduleHeights[index] & 255;
    }
    
    public final int getAnchorX(int frame) {
        // Bytes 0 and 1 of each frame's anchor group are not read by these accessors.
        return anchorData[(frame << 2) + 2] & 255;
    }
    
    public final int getAnchorY(int frame) {
        return anchorData[(frame << 2) + 3] & 255;
    }
    
    public final int getModuleIndex(int moduleIndex, int entryIndex) {
        // Low 8 bits only; drawModuleAnchored adds the high bits from moduleFlags.
        return (int)(moduleIndexLow[dataOffsets[moduleIndex] + entryIndex] & 255);
    }
    
    // =========================================================================
    // Drawing
    // =========================================================================

    /**
     * Draws the frame of an animation entry, shifted by the entry's offset.
     */
    public final void drawModuleAnchored(Graphics g, int moduleIdx, int entryIndex, int posX, int posY, int transform, int anchorAdjustX, int anchorAdjustY) {
        // Draws the frame named by entry entryIndex of an animation. The entry offset is
        // subtracted from the anchor adjustment, or added when the caller's transform flips that
        // axis, and the frame is drawn at the position minus that result: with no flip, adjustment
        // 0 and offset 5 give offsetX -5, so the frame lands 5 pixels right of posX.
        int i = dataOffsets[moduleIdx] + entryIndex;
        int mcode = moduleIndexLow[i] & 255;
        // (flags & 192) << 2 moves bits 6 and 7 to bits 8 and 9, so flags 0x40 with low index 3
        // name frame 259.
        mcode |= (moduleFlags[i] & 192) << 2;
        
        int offsetX, offsetY;
        if ((transform & FLIP_X) != 0) offsetX = anchorAdjustX + moduleOffsetX[i];
        else offsetX = anchorAdjustX - moduleOffsetX[i];
        if ((transform & FLIP_Y) != 0) offsetY = anchorAdjustY + moduleOffsetY[i];
        else offsetY = anchorAdjustY - moduleOffsetY[i];
        
        // Entry transform bits are XOR-ed with the caller's, so a horizontally flipped entry
        // inside a flipped caller is drawn unflipped.
        drawFrame(g, mcode, posX - offsetX, posY - offsetY, transform ^ (moduleFlags[i] & 15), offsetX, offsetY);
    }

    /**
     * Draws every module entry of a frame.
     */
    public final void drawFrame(Graphics g, int frame, int posX, int posY, int transform, int anchorAdjustX, int anchorAdjustY) {
        // Entries are drawn in stored order, so later entries paint over earlier ones.
        int elementCount = frameSizes[frame] & 255;
        for(int i = 0; i < elementCount; i++)
            drawFrameElement(g, frame, i, posX, posY, transform, anchorAdjustX, anchorAdjustY);
    }

    /**
     * Draws a frame element (single element of a frame).
     */
    public final void drawFrameElement(Graphics g, int frame, int elementIndex, int posX, int posY, int transform, int anchorAdjustX, int anchorAdjustY) {
        int si = frameStarts[frame] + elementIndex; // index into the frame module entries
        int subFlag = subFlags[si] & 255;
        int mcode = (int)charModules[si] & 255;
        mcode |= (subFlag & 0xC0) << 2;
        
        int transX, transY;
        // Nested frames are placed by their offset alone, mirrored about the origin when flipped;
        // modules also subtract their own width or height when flipped so the mirrored block
        // covers the mirrored span. Offset 4, width 10 and flip X put the module at posX - 14,
        // covering posX-14 to posX-4 instead of posX+4 to posX+14.
        if (((subFlag & 16) != 0)) {
            // Entry refers to a nested frame
            if (((transform & FLIP_X) != 0)) {
                transX = posX - subOffsetX[si];
            } else
                transX = posX + subOffsetX[si];

            if ((transform & FLIP_Y) != 0) {
                transY = posY - subOffsetY[si];
            } else
                transY = posY + subOffsetY[si];
        } else {
            // Entry refers to a module (flips account for module dimensions)
            if ((transform & FLIP_X) != 0) {
                transX = posX - (subOffsetX[si] + (moduleWidths[mcode] & 0xFF));
            } else
                transX = posX + subOffsetX[si];

            if ((transform & FLIP_Y) != 0) {
                transY = posY - (subOffsetY[si] + (moduleHeights[mcode] & 0xFF));
            } else
                transY = posY + subOffsetY[si];
        }
        
        // Nested frames pass the anchor adjustments on unchanged; modules take only the computed
        // position and transform.
        if (((subFlag & 16) != 0))
            drawFrame(g, mcode, transX, transY, (int)(transform ^ (subFlag & 15)), anchorAdjustX, anchorAdjustY);
        else
            drawModule(g, mcode, transX, transY, (int)(transform ^ (subFlag & 15)));
    }

    /**
     * Draws a single sprite module at the given position with transform.
     * Handles both packed-image and RLE modules.
     */
    public final void drawModule(Graphics g, int mcode, int posX, int posY, int transform) {
        // Draws module mcode with the current palette: packed sheets cut it out of the palette's
        // image, RLE sheets use the cached Image when allowed and otherwise decode the pixels and
        // draw them directly, flipping or rotating as the transform requires.
        int sizeX = moduleWidths[mcode] & 255;
        int sizeY = moduleHeights[mcode] & 255;
        
        if (sizeX <= 0 || sizeY <= 0) return;
        
        // Skip modules outside the clip rectangle
        int startX = g.getClipX();
        int startY = g.getClipY();
        int stopX = startX + g.getClipWidth();
        int stopY = startY + g.getClipHeight();
        
        // Blocks wholly outside the clip are skipped; because of >=, a block that ends exactly at
        // the clip's left or top edge still goes on to be drawn.
        if (!(posX + sizeX >= startX && posY + sizeY >= startY && posX < stopX && posY < stopY)) return;
        
        Image img = null;
        
        // Packed image: draw a region of the cached image
        if (((spritesheetFlags & FLAG_PACKED_IMAGE) != 0)) {
            // Packed sheets build the current palette's image on first use; the range arguments
            // have no effect in that branch.
            if (imageCache == null || imageCache[currentFrame] == null)
                prepareFrame(currentFrame, 0, 0, 0);
            
            img = imageCache[currentFrame][0];
            // The module is cut from the sheet image at srcX, srcY, masked to 0..255, with
            // transformMap giving the Graphics transform for the low three bits.
            g.drawRegion(img, srcX[mcode] & 255, srcY[mcode] & 255, sizeX, sizeY, transformMap[transform & 7], posX, posY, 0);
            return;
        }
            
        // RLE modules: check cache first, fall back to software decompression
        if (((spritesheetFlags & FLAG_RLE_MODULES) != 0)) {
            // The cache holds plain palette colors, so it is bypassed while tinting or
            // palette-alpha is active.
            if (!(imageCache == null || imageCache[currentFrame] == null || tinted || usePalette))
                img = imageCache[currentFrame][mcode];
            
            if (img == null) {
                int[] pixels = decodeModulePixels(mcode);
                if (pixels == null) return;
                // transformPixels only mirrors, so transforms with bit 4 go through a temporary
                // image and drawRegion instead.
                if ((transform & 4) != 0) {
                    g.drawRegion(Image.createRGBImage(pixels, sizeX, sizeY, true), 0, 0, sizeX, sizeY, transformMap[transform & 7], posX, posY, 0);
                    return;
                }
                // Mirrored pixels go into a fresh array, leaving pixelBuffer unchanged, and are
                // drawn with alpha processing on.
                if (transform != 0) {
                    int[] transformed = new int[sizeX * sizeY];
                    transformPixels(pixels, transformed, sizeX, sizeY, transform);
                    drawRGB(g, transformed, posX, posY, sizeX, sizeY, true);
                    return;
                }
                else
                    drawRGB(g, pixels, posX, posY, sizeX, sizeY, translucent || usePalette);
                return;
            }
            
            // Cached images are drawn whole, with drawRegion applying the transform.
            g.drawRegion(img, 0, 0, sizeX, sizeY, transformMap[transform & 7], posX, posY, 0);
        }
    }

    // The emulator's drawRGB ignores the clip and throws past the screen edge. Cuts the block to
    // the clip, copies the visible rows into a new array and draws that.
    public static void drawRGB(Graphics g, int[] rgbData, int x, int y, int width, int height, boolean processAlpha) {
        // x2, y2 is the top-left corner of the block's intersection with the clip and w2, h2 its
        // size. A block at x -3 with width 10 and a clip from 0 to 176 gives x2 0, w2 7 and a
        // source offset of 3.
        int x2 = (x > g.getClipX()) ? x : g.getClipX();
        int y2 = (y > g.getClipY()) ? y : g.getClipY();
        int w2 = ((x + width < g.getClipX() + g.getClipWidth()) ? (x + width) : (g.getClipX() + g.getClipWidth())) - x2;
        int h2 = ((y + height < g.getClipY() + g.getClipHeight()) ? (y + height) : (g.getClipY() + g.getClipHeight())) - y2;
        if ((w2 > 0) && (h2 > 0)) {
            // offset starts at the first visible pixel; each row advances by the full source width
            // while only w2 pixels are copied.
            int offset = (x2 - x) + ((y2 - y) * width);
            int index = 0;
            int[] buf = new int[w2 * h2];
            for (int y1 = 0; y1 < h2; y1++) {
                System.arraycopy(rgbData, offset, buf, index, w2);
                index += w2;
                offset += width;
            }
            // Scan length is w2 because buf rows are packed tightly.
            g.drawRGB(buf, 0, w2, x2, y2, w2, h2, processAlpha);
        }
    }

    // =========================================================================
    // Tinting
    // =========================================================================

    /**
     * Sets the alpha applied to visible colors while tinting.
     */
    public final void setTintAlpha(int alpha) {
        // Only the low 8 bits count, so 300 becomes alpha 44 (0x2C).
        tintAlpha = (alpha & 255) << 24;
    }
    
    /**
     * Enables tinting mode.
     */
    public final void enableTint() {
        tinted = true;
        // disableTint leaves translucent set, so later untransformed decodes still draw with alpha
        // processing.
        translucent = true;
    }
    
    /**
     * Disables tinting mode.
     */
    public final void disableTint() {
        tinted = false;
    }

    // =========================================================================
    // Internal helpers
    // =========================================================================

    /**
     * Decodes a module's pixel data into the shared pixel buffer.
     */
    private int[] decodeModulePixels(int moduleIndex) {
        // Validate that pixel data exists
        if (pixelData == null || moduleDataOffsets == null) return null;
        
        // Decodes module moduleIndex with palette currentFrame into pixelBuffer in row-major order
        // and returns that shared array, or null when the pixel data, the palette or room in the
        // buffer is missing. The palette may first be replaced by a tinted or alpha-borrowing
        // copy; the stored palettes stay untouched.
        int sizeX = moduleWidths[moduleIndex] & 255;
        int sizeY = moduleHeights[moduleIndex] & 255;
        
        // A 255 x 255 module needs 65025 pixels, more than the 51200 available, so it is refused.
        if (sizeX * sizeY > pixelBuffer.length) {
            System.out.println("ERROR: sizeX x sizeY > temp.length ("+sizeX+" x "+sizeY+" = "+(sizeX*sizeY)+" > "+pixelBuffer.length+") !!!");
            return null;
        }
        
        // Set up local variables for decompression
        byte[] src = pixelData;
        int string = moduleDataOffsets[moduleIndex] & ~ 0;
        int i = 0;
        int total = sizeX * sizeY;
        int[] rgb = pixelBuffer;
        
        // Get palette
        int[] palette;
        // Palette slots from frameCount up to 31 are null and make the method return null; indices
        // of 32 or more throw.
        if ((palette = palettes[currentFrame]) == null)
            return null;
        
        // Apply tinting
        if (tinted) {
            // Tinting replaces the alpha of every non-transparent color with tintAlpha and keeps
            // fully transparent ones; 0xFF102030 with tintAlpha 0x80000000 becomes 0x80102030.
            int[] copy = new int[palette.length];
            System.arraycopy(palette, 0, copy, 0, palette.length);
            for(i = 0; i < palette.length; i++) {
                int a =  (palette[i] >> 24) & 255;
                if (a != 0)
                    copy[i] = tintAlpha | (palette[i] & 0xFFFFFF);
            }
            palette = copy;
        }
        // Take alpha from another palette's red channel
        else if (usePalette && paletteIndex < palettes.length) {
            // The current colors keep their RGB and take the red byte of palette paletteIndex as
            // alpha: 0xFF112233 with mask color 0xFF7F0000 gives 0x7F112233. Nothing changes when
            // paletteIndex is the current palette, negative, or has a different size.
            if (currentFrame != paletteIndex && paletteIndex >= 0) {
                int[] copy = palettes[paletteIndex];
                if (copy.length == palette.length) {
                    int[] copyColors = new int[palette.length];
                    System.arraycopy(palette, 0, copyColors, 0, palette.length);
                    for(i = 0; i < palette.length; i++) {
                        copyColors[i] = (palette[i] & 0xFFFFFF);
                        copyColors[i] |= (copy[i] & 0xFF0000) << 8;
                    }
                    palette = copyColors;
                }
            }
        }
        
        // Decode using the sprite's pixel encoding
        i = 0;
        
        // Bytes 0x83 0x05 0x02 give three pixels of color 5, then one of color 2.
        if (compression == RLE_10225) {
            // Bytes above 127 start a run of one color, others are single indices
            while(i < total) {
                int length = src[string++] & 255;
                
                if (length > 127) {
                    int color = palette[src[string++] & 255];
                    length -= 128;
                    while(length-- > 0)
                        rgb[i++] = color;
                }
                else
                    rgb[i++] = palette[length];
            }
        } else if (compression == RLE_22258) {
            // Bytes above 127 start a run of literal indices, others repeat the next index
            while(i < total) {
                // Bytes 0x82 0x04 0x07 0x03 0x01 give colors 4 and 7, then color 1 three times.
                int length = src[string++] & 255;
                
                if (length > 127) {
                    length -= 128;
                    while(length-- > 0)
                        rgb[i++] = palette[src[string++] & 255];
                }
                else {
                    int color = palette[src[string++] & 255];
                    while(length-- > 0)
                        rgb[i++] = color;
                }
            }
        } else if (compression == RLE_25840) {
            // Color index and run count packed into a single byte
            while(i < total) {
                int val = src[string++] & 255;
                int color = palette[val & indexMask];
                int varB4 = val >> indexShift;
                
                // The loop runs count + 1 times, so a byte whose upper bits are 0 still writes one
                // pixel.
                while(varB4-- >= 0)
                    rgb[i++] = color;
            }
        } else if (compression == RLE_5632) {
            // 4-bit indices, 2 per byte
            while(i < total) {
                // The high nibble is the left pixel: byte 0x3A gives color 3, then color 10.
                rgb[i++] = palette[src[string] >> 4 & 15];
                rgb[i++] = palette[src[string] & 15];
                string++;
            }
        } else if (compression == RLE_1024) {
            // 2-bit indices, 4 per byte
            while(i < total) {
                // Two bits per pixel from the top: byte 0xE4 (11 10 01 00) gives colors 3, 2, 1,
                // 0.
                rgb[i++] = palette[src[string] >> 6 & 3];
                rgb[i++] = palette[src[string] >> 4 & 3];
                rgb[i++] = palette[src[string] >> 2 & 3];
                rgb[i++] = palette[src[string] & 3];
                string++;
            }
        } else if (compression == RLE_512) {
            // 1-bit indices, 8 per byte
            while(i < total) {
                // Most significant bit first: byte 0x81 gives colors 1, 0, 0, 0, 0, 0, 0, 1.
                rgb[i++] = palette[src[string] >> 7 & 1];
                rgb[i++] = palette[src[string] >> 6 & 1];
                rgb[i++] = palette[src[string] >> 5 & 1];
                rgb[i++] = palette[src[string] >> 4 & 1];
                rgb[i++] = palette[src[string] >> 3 & 1];
                rgb[i++] = palette[src[string] >> 2 & 1];
                rgb[i++] = palette[src[string] >> 1 & 1];
                rgb[i++] = palette[src[string] & 1];
                string++;
            }
        } else if (compression == RLE_22018) {
            // Simple indirect 8-bit: 1 byte per pixel via palette lookup
            while(i < total)
                rgb[i++] = palette[src[string++] & 255];
        }
        
        return rgb;
    }

    /**
     * Copies pixel data into dest, flipped according to the transform.
     */
    private static void transformPixels(int[] src, int[] dest, int width, int height, int transform) {
        // dest must hold width * height entries. Only values 1 to 3 of the low three bits write
        // it; 0 returns at once and 4 to 7 leave dest as it is.
        int i = 0;
        
        switch (transform & 7) {
            case 0:
                return;
                
            case 1:
                // Flip X
                for(int y = 0; y < height; y++) {
                    // Each row is read backwards from its last pixel: for width 4, row 0 takes
                    // src[3], src[2], src[1], src[0].
                    int o = (y + 1) * width;
                    for(int x = 0; x < width; x++) {
                        o--;
                        dest[i++] = src[o];
                    }
                }
                break;
                
            case 3:
                // Rotate 180 degrees (both flips)
                for(int y = 0; y < height; y++) {
                    // Starts at the last pixel and walks the whole array backwards, which mirrors
                    // both axes at once.
                    int o = (height - y) * width;
                    for(int x = 0; x < width; x++) {
                        o--;
                        dest[i++] = src[o];
                    }
                }
                break;
                
            case 2:
                // Flip Y
                for(int y = 0; y < height; y++) {
                    // Rows are copied whole, in reverse row order.
                    System.arraycopy(src, (height - y - 1) * width, dest, i, width);
                    i += width;
                }
                break;
        }
    }

    // =========================================================================
    // Text rendering
    // =========================================================================

    /**
     * Returns the height of a single module (base module).
     */
    public final int getBaseHeight() {
        // Module 0's height is the line height of the bitmap font.
        return (int)getModuleHeight(0);
    }

    /**
     * Computes word-wrap line break positions for text rendering.
     * Handles control codes (1,c = color, 2,c = direct frame index) and word boundaries.
     * Returns [line count, then (end position | color << 12, width) per line].
     */
    private short[] computeLineBreaks(String text, int maxWidth) {
        // The result is the static lineBreaks array, so the next call overwrites it. The array is
        // enlarged when more lines are needed.
        int length = text.length();
        // Walks the text once, measuring glyphs like measureText, and records a break when the
        // width passes maxWidth: at the last space if the line has one, otherwise not at all. Each
        // record is the end index in the low 12 bits with the color code in the top 4, then the
        // line width. With glyphs 6 wide, spaces 4 and maxWidth 20, "AB CD" overflows at C, giving
        // a record ending at 3 with width 12.
        short lineWidth = 0;
        short breakCount = 1; // next write position in lineBreaks
        short lastSpacePos = 0;
        short wordPos = 0;
        int line = 0; // set once the line has a space to break at
        
        // Reads each character without using it
        for(int dbg = 0; dbg < length; dbg++)
            text.charAt(dbg);
        
        char colorCode = 0; // color of the current line
        char wordColor = 0; // color at the last space
        
        int start = 0;
        int end = length;
        
        int charW = 0;
        
        for(int i = start; i < end; i++) {
            // The check leaves room for the two slots a record adds, so the buffer doubles, e.g.
            // from 60 to 120, before it can overflow.
            if (breakCount + 4 > lineBreaks.length) {
                short[] grown = new short[lineBreaks.length * 2];
                System.arraycopy(lineBreaks, 0, grown, 0, lineBreaks.length);
                lineBreaks = grown;
            }
            char c = text.charAt(i);
            // A space adds module 0's width plus entry 0's X offset and marks a place where the
            // line may break.
            if (c == ' ') {
                charW = (moduleWidths[0] & 255) + subOffsetX[0];
                
                lineWidth += charW;
                lastSpacePos = (short)i;
                wordPos = 0;
                wordColor = colorCode;
                line = 1; // true
                
                // When the space itself overflows, trailing spaces are taken off the width and the
                // record ends at the next word's start, where i resumes.
                if ((int)lineWidth > maxWidth) {
                    line = 0; // false
                    
                    int j = lastSpacePos;
                    
                    while(j >= 0 && text.charAt(j) == ' ') {
                        j--;
                        
                        lineWidth -= (moduleWidths[0] & 255) + subOffsetX[0];
                    }
                    
                    // Seek next word start
                    while(lastSpacePos < text.length() && text.charAt(lastSpacePos) == ' ')
                        lastSpacePos++;
                    
                    i = --lastSpacePos;
                    
                    j = breakCount++;
                    lineBreaks[j++] = (short) (lastSpacePos + 1 | (int)(wordColor << 12));
                    lineBreaks[j++] = (short)(lineWidth - 0);
                    breakCount = (short)j;
                    lineWidth = 0;
                }
            } else if (c != '\n' && c != '|') {
                int c2;
                // Character 1 sets the color for the text that follows and adds no width;
                // character 2 takes the next character's code directly as a frame 0 entry; other
                // control characters are skipped.
                if (c < ' ') {
                    if (c == 1) {
                        c2 = ++i;
                        colorCode = (char)text.charAt(c2);
                        continue;
                    }
                    if (c != 2) continue;
                    c2 = ++i;
                    c = (char)text.charAt(c2);
                    c2 = (int)c;
                } else {
                    // Characters above 255 are measured as character 0's mapping.
                    c2 = charMap[c > 255 ? 0 : c] & 255;
                }
                
                // Invalid entry or module indices fall back to entry 0 after a message, so unknown
                // glyphs take entry 0's width.
                if (c2 >= getFrameSize(0)) {
                    System.out.println("Character not available: c = "+c2);
                    c2 = 0;
                }
                
                int c3 = charModules[c2] & 255;
                
                if (c3 >= moduleCount) {
                    System.out.println("Character module not available: c = "+c2+"  m = "+(int)(c3 >> 1));
                    c3 = 0;
                    c2 = 0;
                }
                // Advance is module width minus the glyph's own X offset plus entry 0's X offset:
                // width 6, glyph offset 1 and entry 0 offset 1 give 6.
                charW = (moduleWidths[c3] & 255) - subOffsetX[c2] + subOffsetX[0];
                
                wordPos += charW;
                lineWidth += charW;
                
                // A word that overflows a line without an earlier space is not split and the line
                // keeps growing; otherwise the line ends before the current word, its width minus
                // the word's share is recorded, and i jumps back to the space so the word is
                // measured again.
                if ((int)lineWidth > maxWidth) {
                    if (line != 0) {
                        line = 0; // false
                        
                        int j = lastSpacePos;
                        
                        while(j >= 0 && text.charAt(j) == ' ') {
                            j--;
                            
                            lineWidth -= (moduleWidths[0] & 255) + subOffsetX[0];
                        }
                        
                        j = breakCount++;
                        lineBreaks[j++] = (short) (lastSpacePos + 1 | (int)(wordColor << 12));
                        lineBreaks[j++] = (short)(lineWidth - wordPos);
                        breakCount = (short)j;
                        lineWidth = 0;
                        i = lastSpacePos;
                    }
                }
            } else {
                // Explicit breaks record their own index as the end, with color 0, and reset
                // width, word and color.
                int j = breakCount++;
                lineBreaks[j++] = (short)i;
                lineBreaks[j++] = (short)lineWidth;
                breakCount = (short)j;
                lineWidth = 0;
                wordPos = 0;
                colorCode = 0;
            }
        }
        
        // Text left after the last break forms a final line ending at the text's length.
        if (lineWidth != 0) {
            int j = breakCount++;
            lineBreaks[j++] = (short)(length | (int)(colorCode << 12));
            lineBreaks[j++] = (short)lineWidth;
            breakCount = (short)j;
        }
        
        // Store the number of lines in the first slot
        lineBreaks[0] = (short)(int)(breakCount / 2);
        return lineBreaks;
    }

    /**
     * Wraps text to fit max_width, inserting | as line break markers.
     * Used to pre-wrap strings for line-based drawing.
     */
    public final String wrapString(String text, int maxWidth) {
        // Cuts the text at each record's end (slot 2i + 1, low 12 bits) and joins the pieces with
        // '|', except where a piece already starts with the '\n' or '|' of an explicit break. With
        // the widths from computeLineBreaks, "AB CD" becomes "AB |CD".
        String result = "";
        int varS4 = 0; // start pos
        short[] lines = computeLineBreaks(text, maxWidth);

        for(int i = 0; i < lines[0]; i++) {
            if (varS4 != 0)
                if (text.charAt(varS4) != '\n' && text.charAt(varS4) != '|')
                    result += "|";
            result += text.substring(varS4, lines[(i << 1) + 1] & 0xFFF);
            varS4 = lines[(i << 1) + 1] & 0xFFF;
        }
        return result;
    }
    
    /**
     * Measures the width of a text range in pixels.
     */
    public final int measureWidth(String text) {
        // Returns the widest line of the text, or of the range set by rangeStart and rangeEnd;
        // textHeight is updated as well.
        measureText(text);
        return textWidth;
    }
    
    /**
     * Calculates text dimensions (width + height) for a string.
     */
    private void measureText(String text) {
        // Uses the same per-glyph advance as drawString, so measuring and drawing agree; each '\n'
        // or '|' adds lineGap plus module 0's height. Entry 0's X offset is removed once at the
        // end, so two glyphs of advance 6 with subOffsetX[0] 1 measure 11.
        textWidth = 0;
        
        textHeight = moduleHeights[0] & 255;
        
        int lineW = 0;
        int startPos = (rangeStart >= 0) ? rangeStart : 0;
        int stopPos = (rangeEnd >= 0) ? rangeEnd : text.length();
        
        for(int i = startPos; i < stopPos; i++) {
            char c = text.charAt(i);
            if (c == ' ') {
                lineW += (moduleWidths[0] & 255) + subOffsetX[0];
            } else if (c == '\n' || c == '|') {
                if (lineW > textWidth)
                    textWidth = lineW;
                lineW = 0;
                textHeight += lineGap + (moduleHeights[0] & 255);
            } else {
                int c2;
                if (c > ' ') {
                    // Characters above 255 are measured as charMap[0].
                    if (c > 255) {
                        System.out.println("Unknown char: "+(int)c);
                        c = 0;
                    }
                    
                    if (charMap == null) {
                        System.out.println("ERROR: _map_char is null !!!");
                        break;
                    }
                    
                    c2 = charMap[c] & 255;
                } else {
                    // A color code and its argument add no width.
                    if (c == ((char)0x01)) {
                        i++;
                        continue;
                    }
                    
                    if (c != ((char)0x02)) continue;
                    
                    i++;
                    c2 = (int)text.charAt(i);
                }
                
                if (c2 >= getFrameSize(0)) {
                    System.out.println("Character not available: c = "+c2);
                    c2 = 0;
                }
                
                int cModule = charModules[c2] & 255;
                if (cModule >= moduleCount) {
                    System.out.println("Character module not available: c = "+c2+"  m = "+(int)(cModule));
                    cModule = 0;
                    c2 = 0;
                }
                
                lineW += (moduleWidths[cModule] & 255) - subOffsetX[c2] + subOffsetX[0];
            }
        }
        
        if (lineW > textWidth)
            textWidth = lineW;
        
        if (textWidth > 0)
            textWidth -= subOffsetX[0];
    }

    /**
     * Draws a text string using module-based font rendering.
     * Supports control codes for palette switching and direct character selection.
     */
    public final void drawString(Graphics g, String st, int startX, int startY, int anchor) {
        // Subtracting entry 0's Y offset makes entry 0 land exactly at startY. Anchor bits follow
        // Graphics: 8 (RIGHT) and 1 (HCENTER) shift X by the measured width or half of it, 32
        // (BOTTOM) and 2 (VCENTER) shift Y by the measured height or half; text is measured only
        // when one of these bits, mask 43, is set.
        int startY0 = startY - (int)subOffsetY[0]; // base_char_y
        
        if ((anchor & 43) != 0) {
            measureText(st);
            
            if ((anchor & 8) != 0)
                startX -= textWidth;
            else if ((anchor & 1) != 0)
                startX -= textWidth >> 1;
            
            if ((anchor & 32) != 0)
                startY0 -= textHeight;
            else if ((anchor & 2) != 0)
                startY0 -= textHeight >> 1;
        }
        
        int currentX = startX;
        int currentY = startY0;
        
        int prevFrame = currentFrame;
        // prevFrame is restored at the end and is also the palette a color code of ' ' returns to.
        if (forcedFrame != -1) currentFrame = forcedFrame;
        
        int startPos = (rangeStart >= 0) ? rangeStart : 0;
        int stopPos = (rangeEnd >= 0) ? rangeEnd : st.length();
                
        int c2 = 0;
        
        for(int i = startPos; i < stopPos; i++) {
            char c = (char)st.charAt(i);
            if (c == ' ') {
                currentX += (moduleWidths[0] & 255) + subOffsetX[0];
            }
            else if (c == '\n' || c == '|') {
                currentX = startX;
                currentY += lineGap + (moduleHeights[0] & 255);
            } else {
                
                if ((int)c == 65533) {
                    // U+FFFD is drawn as character 42
                    c2 = 42;
                }
                else
                if (c > ' ') {
                    if (c > 255) {
                        System.out.println("Unknown char: "+(int)c);
                        c = 0;
                    }
                    
                    if (charMap == null) {
                        System.out.println("ERROR: _map_char is null !!!");
                        break;
                    }
                    
                    c2 = charMap[c] & 255;
                } else {
                    if (c == ((char)0x01)) {
                        i++;
                        
                        if (colorCodesEnabled) {
                            // select palette; a space restores the previous one
                            if ((int)st.charAt(i) < frameCount) 
                                currentFrame = (int)st.charAt(i);
                            if ((int)st.charAt(i) == ' ') 
                                currentFrame = prevFrame;
                        }
                        continue;
                    }
                    
                    if (c != ((char)0x02)) continue;
                    
                    i++;
                    
                    c2 = (int)st.charAt(i);
                }
                
                
                if (c2 >= getFrameSize(0)) {
                    System.out.println("Character not available: c = "+c2);
                    c2 = 0;
                }
                
                int cModule = charModules[c2] & 255;
                
                if (cModule >= moduleCount) {
                    System.out.println("Character module not available: c = "+c2+"  m = "+(int)(cModule));
                    cModule = 0;
                    c2 = 0;
                }
               
                // Each glyph is entry c2 of frame 0, drawn untransformed apart from the entry's
                // own subFlags transform.
                drawFrameElement(g, 0, c2, currentX, currentY, 0, 0, 0);
                currentX += (moduleWidths[cModule] & 255) - subOffsetX[c2] + subOffsetX[0];
            }
        }
        
        // Restoring prevFrame undoes color codes and forcedFrame for later drawing.
        currentFrame = prevFrame;
    }
    
    /**
     * Stores start - 1, the positions of sep in [start, stop) and the end position
     * into i_p; returns the number of stored positions after the first.
     */
    public static int splitIndices(String st, int start, int stop, char sep, int[] i_p) {
        // For "AB|CD" from 0 to 5 with '|', i_p becomes -1, 2, 5 and 2 is returned, so line k
        // spans i_p[k] + 1 to i_p[k + 1]. i_p needs room for count + 1 entries; when stop is
        // before the text end, the last position is replaced by the text length.
        int count = 0;
        i_p[0] = start - 1;
        for(int i = start; i < stop; i++)
            if (st.charAt(i) == sep)
                i_p[++count] = i;
        
        i_p[++count] = stop;
        
        if (stop != st.length()) {
            i_p[count] = st.length();
        }
        
        return count;
    }
    
    /**
     * Draws multi-line text (split on \n and |).
     */
    public final void drawText(Graphics g, String st, int x, int y, int anchor) {
        drawMultilineString(g, st, x, y, anchor, 0, st.length());
    }

    /**
     * Draws a multi-line string between start and end positions.
     */
    public final void drawMultilineString(Graphics g, String st, int x, int y, int anchor, int start, int stop) {
        // '\n' becomes '|' only in the copy used for splitting, and drawString treats both alike
        // on the original string. i_p holds 100 positions, so at most 98 separators fit.
        int i = 0;
        int[] i_p = new int[100];
        
        int lines = splitIndices(st.replace('\n', '|'), start, stop, '|', i_p);
        
        int lineHgt = lineGap + (moduleHeights[0] & 255);
        
        // BOTTOM moves the first line up by the height of the other lines and VCENTER by half of
        // it: 3 lines of height 12 with BOTTOM start 24 pixels higher.
        if ((anchor & 32) != 0)
            y -= lineHgt * (lines - 1);
        else if ((anchor & 2) != 0)
            y -= lineHgt * (lines - 1) >> 1;
        
        for(i = 0; i < lines; i++) {
            rangeStart = (int)(i_p[i] + 1);
            rangeEnd = (int)i_p[i + 1];
            
            drawString(g, st, x, y + (i * lineHgt), anchor);
        }
        
        // Clearing the range lets later drawString and measureText calls use the whole string
        // again.
        rangeStart = (rangeEnd = -1);
    }

    /**
     * Wraps upper-cased text into lines (split on |, wordwrap to max_width).
     */
    public final String[] wrapLines(String st, int maxWidth) {
        // Upper-cases and trims the text, splits it into words that keep their trailing space,
        // then fills lines greedily by measured width; a '|' inside a word forces a break there.
        // "AB CD EF" splits into "AB ", "CD " and "EF".
        st = st.toUpperCase().trim();
        
        String previous_word = st;
        String word = null;
        int wordStart = 0;
        
        Vector v = new Vector();
        
        // Split string into words
        int spacePos = previous_word.indexOf(' ');
        while(spacePos != -1) {
            wordStart += spacePos + 1;
            word = previous_word.substring(0, spacePos + 1);
            v.addElement(word);
            
            // Next word
            previous_word = st.substring(wordStart);
            spacePos = previous_word.indexOf(' ');
        }
        // Last word
        word = st.substring(wordStart);
        v.addElement(word);
        
        String[] words = new String[v.size()];
        v.copyInto(words);
        
        int lineWidth = 0;
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        
        // Word wrap
        for(int i = 0; i < words.length; i++) {
            // measureWidth honors rangeStart and rangeEnd, so both must be -1 here for whole words
            // to be measured.
            lineWidth += measureWidth(words[i]);
            
            if (lineWidth > maxWidth) {
                int breakIndex;
                // Only the part after the '|' is measured. If the line still fits without it, or the
                // line is empty, the part before the '|' ends this line and the rest starts the next
                // one.
                if ((breakIndex = words[i].indexOf('|')) != -1) {
                    int wordWidth = measureWidth(words[i].substring(breakIndex + 1));
                    
                    if (lineWidth - wordWidth <= maxWidth || line.length() == 0) {
                        line.append(words[i].substring(0, breakIndex));
                        words[i] = words[i].substring(breakIndex + 1);
                    }
                    
                    lines.addElement(line.toString());
                } else {
                    // A single word wider than maxWidth on an empty line gets its own line; i++
                    // followed by the i-- below moves on to the next word.
                    if (line.length() == 0) {
                        line.append(words[i]);
                        i++;
                    }
                    
                    lines.addElement(line.toString());
                }
                
                // i-- makes the loop retry the current word, or its remainder after '|', on a
                // fresh line.
                lineWidth = 0;
                i--;
                line = new StringBuffer();
            } else {
                int breakIndex;
                // A word with '|' that fits ends the line at the '|', and its remainder is retried
                // on the next line.
                if ((breakIndex = words[i].indexOf('|')) != -1) {
                    line.append(words[i].substring(0, breakIndex));
                    lines.addElement(line.toString());
                    words[i] = words[i].substring(breakIndex + 1);
                    
                    lineWidth = 0;
                    i--;
                    line = new StringBuffer();
                    continue;
                }
                
                line.append(words[i]);
            }
        }
        
        lines.addElement(line.toString());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        
        return result;
    }
    
    /**
     * Selects the active palette index.
     */
    public final void setFrame(int frame_index) {
        // Indices at or above frameCount are ignored; negative ones are accepted.
        if (frame_index < frameCount)
            currentFrame = frame_index;
    }

}
