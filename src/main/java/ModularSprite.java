import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ModularSprite {
    
    private static int[] transformTable = {0, 2, 1, 3, 5, 7, 4, 6};
    
    // Texture cache
    private static Image[][] pageImages = new Image[3][];
    private static short[][] cacheSlots = new short[3][];
    private static int[][] slotOwners = new int[3][];
    private static int[] slotSizes = new int[3];
    private static int[][] slotAges = new int[3][];
    private static int[] slotMaxAge = new int[3];
    
    private int cacheBase;
    private int cachePage = -1;
    private static ModularSprite[][] cacheOwners = new ModularSprite[3][20];
    private static int[] cacheCounts = new int[3];
    private static Graphics[] slotGraphics = new Graphics[16];
    private int cacheIndex = 0;
    private boolean tinted = false;
    private int tintColor = 0;
    private boolean debugFlag = false;
    private int frameIndex = -1;
    
    // Text
    private static int textWidth;
    private static int textHeight;
    static byte[] charMap;
    private static boolean colorCodesEnabled = true;
    private static int colorPageOverride = -1;
    private int lineGap = 2;
    private static short[] textLayout = new short[60];
    private static int textStart = -1;
    private static int textEnd = -1;
    
    private static int[] pixelBuffer = new int[15360];
    
    // Sprite data
    private int moduleCount;
    private short[] moduleOffsetX;
    private short[] moduleOffsetY;
    private short[] moduleWidths;
    private short[] moduleHeights;
    private byte[] elementOffsets;
    private byte[] rgbaTable;
    private byte[] frameElementCounts;
    private short[] frameElementStarts;
    private byte[] frameAnchors;
    private byte[] frameAlphas;
    private byte[] elementModules;
    private short[] elementOffsetX;
    private short[] elementOffsetY;
    private byte[] elementFlags;
    private byte[] frameFlags;
    private short[] frameElementBase;
    private byte[] elementSpriteIds;
    private byte[] elementSpriteAlts;
    private short[] elementPivotX;
    private short[] elementPivotY;
    private byte[] elementFlipFlags;
    private int formatFlags;
    private int[][] palettes;
    private byte[] compactPixels;
    private int paletteCount;
    private int paletteSize;
    private int currentPalette;
    private boolean hasTransparency;
    private short pixelEncoding;
    private int indexMask;
    private int indexShift;
    private byte[] pixelData;
    private int[] moduleDataOffsets;
    private Image[][] renderedImages;
    
    final void load(byte[] data, int pos) {
        try {
            System.gc();
            short version;
            if ((version = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8))) != 0x3DF) {
                System.out.println("ERROR: Invalid BSprite version !");
            }
            formatFlags = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);
            moduleCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
            if (moduleCount > 0) {
                if ((formatFlags & 0x22) != 0) {
                    moduleOffsetX = new short[moduleCount];
                    moduleOffsetY = new short[moduleCount];
                }
                moduleWidths = new short[moduleCount];
                moduleHeights = new short[moduleCount];
                for (int mod = 0; mod < moduleCount; mod++) {
                    if ((formatFlags & 2) != 0) {
                        moduleOffsetX[mod] = data[pos++];
                        moduleOffsetY[mod] = data[pos++];
                    }
                    if ((formatFlags & 32) != 0) {
                        moduleOffsetX[mod] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        moduleOffsetY[mod] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    }
                    if ((formatFlags & 32) != 0) {
                        moduleWidths[mod] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        moduleHeights[mod] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    } else {
                        moduleWidths[mod] = data[pos++];
                        moduleHeights[mod] = data[pos++];
                    }
                }
            }
            int elemCount;
            if ((elemCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)) > 0) {
                elementModules = new byte[elemCount];
                elementOffsetX = new short[elemCount];
                elementOffsetY = new short[elemCount];
                elementFlags = new byte[elemCount];
                for (int el = 0; el < elemCount; el++) {
                    elementModules[el] = data[pos++];
                    if ((formatFlags & 1024) != 0) {
                        elementOffsetX[el] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        elementOffsetY[el] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    } else {
                        elementOffsetX[el] = data[pos++];
                        elementOffsetY[el] = data[pos++];
                    }
                    elementFlags[el] = data[pos++];
                }
            }
            if ((formatFlags & 32768) != 0) {
                short rgbaCount = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                rgbaTable = new byte[rgbaCount << 2];
                for (int rc = 0; rc < rgbaCount; rc++) {
                    rgbaTable[rc << 2] = data[pos++];
                    rgbaTable[(rc << 2) + 1] = data[pos++];
                    rgbaTable[(rc << 2) + 2] = data[pos++];
                    rgbaTable[(rc << 2) + 3] = data[pos++];
                }
            }
            int frameCount;
            if ((frameCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)) > 0) {
                frameElementCounts = new byte[frameCount];
                frameElementStarts = new short[frameCount];
                elementOffsets = new byte[frameCount];
                int spare = 0;
                byte runningOffset = 0;
                for (int fc = 0; fc < frameCount; fc++) {
                    frameElementCounts[fc] = data[pos++];
                    pos++;
                    frameElementStarts[fc] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    if ((formatFlags & 32768) != 0) {
                        elementOffsets[fc] = (byte) runningOffset;
                        runningOffset += (data[pos++] & 0xFF);
                    }
                }
                int anchorCount = frameCount << 2;
                frameAnchors = new byte[anchorCount];
                for (int an = 0; an < anchorCount; an++) {
                    frameAnchors[an] = data[pos++];
                }
                if ((formatFlags & 8192) != 0) {
                    int alphaCount = frameCount << 2;
                    frameAlphas = new byte[alphaCount];
                    for (int al = 0; al < alphaCount; al++) {
                        frameAlphas[al] = data[pos++];
                    }
                }
            }
            int spriteCount;
            if ((spriteCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)) > 0) {
                elementSpriteIds = new byte[spriteCount];
                elementSpriteAlts = new byte[spriteCount];
                elementPivotX = new short[spriteCount];
                elementPivotY = new short[spriteCount];
                elementFlipFlags = new byte[spriteCount];
                for (int sc = 0; sc < spriteCount; sc++) {
                    elementSpriteIds[sc] = data[pos++];
                    elementSpriteAlts[sc] = data[pos++];
                    if ((formatFlags & 262144) != 0) {
                        elementPivotX[sc] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        elementPivotY[sc] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    } else {
                        elementPivotX[sc] = data[pos++];
                        elementPivotY[sc] = data[pos++];
                    }
                    elementFlipFlags[sc] = data[pos++];
                }
            }
            int flagCount;
            if ((flagCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)) > 0) {
                frameFlags = new byte[flagCount];
                frameElementBase = new short[flagCount];
                int spare = 0;
                for (int fl = 0; fl < flagCount; fl++) {
                    frameFlags[fl] = data[pos++];
                    pos++;
                    frameElementBase[fl] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                }
            }
            if (moduleCount <= 0) {
                System.out.println("WARNING: sprite with num modules = " + moduleCount);
                System.gc();
                return;
            }
            if ((formatFlags & 16777216) != 0) {
                short format = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                paletteCount = data[pos++] & 0xFF;
                paletteSize = data[pos++] & 0xFF;
                if (paletteSize == 0) {
                    paletteSize = 256;
                }
                palettes = new int[32][];
                for (int pi = 0; pi < paletteCount; pi++) {
                    palettes[pi] = new int[paletteSize];
                    if (format == -30584) {
                        for (int pix = 0; pix < paletteSize; pix++) {
                            int argb;
                            if (((argb = ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24))) & 0xFF000000) != 0xFF000000) {
                                hasTransparency = true;
                            }
                            palettes[pi][pix] = argb;
                        }
                    } else if (format == 17476) {
                        for (int pix = 0; pix < paletteSize; pix++) {
                            int value;
                            if (((value = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)) & 0xF000) != 0xF000) {
                                hasTransparency = true;
                            }
                            palettes[pi][pix] = (value & 0xF000) << 16 | (value & 0xF000) << 12 | (value & 0xF00) << 12 | (value & 0xF00) << 8 | (value & 0xF0) << 8 | (value & 0xF0) << 4 | (value & 0xF) << 4 | (value & 0xF);
                        }
                    } else if (format == 25861) {
                        for (int pix = 0; pix < paletteSize; pix++) {
                            int rgb565 = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
                            int alpha = 0xFF000000;
                            if (rgb565 == 63519) {
                                alpha = 0;
                                hasTransparency = true;
                            }
                            palettes[pi][pix] = alpha | ((rgb565 & 0xF800) << 8) | ((rgb565 & 0x7E0) << 5) | ((rgb565 & 0x1F) << 3);
                        }
                    }
                }
                pixelEncoding = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                if (pixelEncoding == 0x64f0) {
                    int bits = paletteSize - 1;
                    indexMask = 1;
                    indexShift = 0;
                    while (bits != 0) {
                        bits >>= 1;
                        indexMask <<= 1;
                        indexShift++;
                    }
                    indexMask--;
                }
                if (moduleCount > 0) {
                    moduleDataOffsets = new int[moduleCount];
                    int total = 0;
                    int scan = pos;
                    for (int mi = 0; mi < moduleCount; mi++) {
                        int len = (data[scan++] & 0xFF) + ((data[scan++] & 0xFF) << 8);
                        moduleDataOffsets[mi] = total;
                        scan += len;
                        total += len;
                    }
                    pixelData = new byte[total];
                    for (int mi = 0; mi < moduleCount; mi++) {
                        int len = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
                        System.arraycopy(data, pos, pixelData, moduleDataOffsets[mi], len);
                        pos += len;
                    }
                }
            }
            if ((formatFlags & 536870912) != 0) {
                int len = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
                pixelData = new byte[len];
                System.arraycopy(data, pos, pixelData, 0, len);
                int next = pos + len;
                paletteCount = data[next++] & 0xFF;
                paletteSize = data[next++] & 0xFF;
                if (paletteSize == 0) {
                    paletteSize = 256;
                }
                int entrySize = (paletteSize * 3 + 4) + (paletteSize + 4);
                compactPixels = new byte[paletteCount * entrySize];
                System.arraycopy(data, next, compactPixels, 0, paletteCount * entrySize);
            }
            System.gc();
        } catch (Exception ex) {
            ex.toString();
        }
    }
    
    final void renderPalette(int palette, int start, int lastModule, int sourcePalette) {
        if (moduleCount == 0) {
            return;
        }
        if (lastModule == -1) {
            lastModule = moduleCount - 1;
        }
        if (renderedImages == null) {
            renderedImages = new Image[paletteCount][];
        }
        if ((formatFlags & 16777216) != 0) {
            if (renderedImages[palette] == null) {
                renderedImages[palette] = new Image[moduleCount];
            }
            if (sourcePalette >= 0) {
                for (int mi = 0; mi <= lastModule; mi++) {
                    renderedImages[palette][mi] = renderedImages[sourcePalette][mi];
                }
            } else {
                int savedPalette = currentPalette;
                currentPalette = palette;
                for (int mi = 0; mi <= lastModule; mi++) {
                    int w, h;
                    if (((w = (moduleWidths[mi] & 0xFF)) <= 0) || ((h = (moduleHeights[mi] & 0xFF)) <= 0)) {
                        continue;
                    }
                    int[] argb = getElementPixels(mi);
                    if (argb != null) {
                        boolean hasAlpha = false;
                        int count = w * h;
                        for (int px = 0; px < count; px++) {
                            if ((argb[px] & 0xFF000000) != 0xFF000000) {
                                hasAlpha = true;
                                break;
                            }
                        }
                        renderedImages[palette][mi] = Image.createRGBImage(argb, w, h, hasAlpha);
                    }
                }
                currentPalette = savedPalette;
            }
        }
        if ((formatFlags & 536870912) != 0) {
            try {
                if (renderedImages[palette] == null) {
                    renderedImages[palette] = new Image[1];
                }
                int rgbSize = paletteSize * 3 + 4;
                int alphaSize = paletteSize + 4;
                System.arraycopy(compactPixels, palette * (rgbSize + alphaSize), pixelData, 41, rgbSize);
                System.arraycopy(compactPixels, palette * (rgbSize + alphaSize) + rgbSize, pixelData, 41 + rgbSize + 8, alphaSize);
                renderedImages[palette][0] = Image.createImage(pixelData, 0, pixelData.length);
            } catch (Exception ex) {
                ex.toString();
            }
        }
    }
    
    final void releaseSourceData() {
        pixelData = null;
        moduleDataOffsets = null;
        palettes = null;
        if ((formatFlags & 536870912) != 0) {
            compactPixels = null;
        }
    }
    
    final int getElementPixel(int frame, int element) {
        return (elementSpriteAlts[frameElementBase[frame] + element]) & 0xFF;
    }
    
    final int getFrameFlags(int frame) {
        if (frame >= frameFlags.length) {
            return 0;
        }
        return frameFlags[frame] & 0xFF;
    }
    
    private int getFirstFrameCount(int index) {
        if (0 >= frameElementCounts.length) {
            return 0;
        }
        return frameElementCounts[0] & 0xFF;
    }
    
    final int getModuleWidth(int module) {
        return moduleWidths[module] & 0xFF;
    }
    
    final int getModuleHeight(int module) {
        return moduleHeights[module] & 0xFF;
    }
    
    final int getAnchorX(int frame) {
        return frameAnchors[(frame << 2) + 2] & 0xFF;
    }
    
    final int getAnchorY(int frame) {
        return frameAnchors[(frame << 2) + 3] & 0xFF;
    }
    
    final int getElementSpriteId(int frame, int element) {
        return (elementSpriteIds[frameElementBase[frame] + element]) & 0xFF;
    }
    
    final void paintElement(Graphics graphics, int frame, int element, int x, int y, int flags, int unused1, int unused2) {
        int dx, dy;
        int idx = frameElementBase[frame] + element;
        int spriteId;
        int spriteCode = (spriteId = (elementSpriteIds[idx] & 0xFF)) | (((elementFlipFlags[idx] & 0xC0) << 2));
        if ((flags & 1) != 0) {
            dx = 0 + elementPivotX[idx];
        } else {
            dx = 0 - elementPivotX[idx];
        }
        if ((flags & 2) != 0) {
            dy = 0 + elementPivotY[idx];
        } else {
            dy = 0 - elementPivotY[idx];
        }
        paintFrame(graphics, spriteCode, x - dx, y - dy, flags ^ (elementFlipFlags[idx] & 0xF), dx, dy);
    }
    
    final void paintFrame(Graphics graphics, int frame, int x, int y, int flags, int dx, int dy) {
        int count = frameElementCounts[frame] & 0xFF;
        for (int el = 0; el < count; el++) {
            paintFrameElement(graphics, frame, el, x, y, flags, dx, dy);
        }
    }
    
    final void paintFrameElement(Graphics graphics, int frame, int element, int x, int y, int flags, int dx, int dy) {
        int px, py;
        int idx = frameElementStarts[frame] + element;
        int elemFlags = elementFlags[idx] & 0xFF;
        int moduleId;
        int spriteCode = (moduleId = (elementModules[idx] & 0xFF)) | ((elemFlags & 0xC0) << 2);
        if ((elemFlags & 16) != 0) {
            if ((flags & 1) != 0) {
                px = x - elementOffsetX[idx];
            } else {
                px = x + elementOffsetX[idx];
            }
            if ((flags & 2) != 0) {
                py = y - elementOffsetY[idx];
            } else {
                py = y + elementOffsetY[idx];
            }
        } else {
            if ((flags & 1) != 0) {
                px = x - (elementOffsetX[idx] + (moduleWidths[spriteCode] & 0xFF));
            } else {
                px = x + elementOffsetX[idx];
            }
            if ((flags & 2) != 0) {
                py = y - (elementOffsetY[idx] + (moduleHeights[spriteCode] & 0xFF));
            } else {
                py = y + elementOffsetY[idx];
            }
        }
        if ((elemFlags & 16) != 0) {
            paintFrame(graphics, spriteCode, px, py, flags ^ (elemFlags & 0xF), dx, dy);
            return;
        }
        paintModule(graphics, spriteCode, px, py, flags ^ (elemFlags & 0xF));
    }
    
    static void ensureLargeBuffer() {
        if (pixelBuffer == null || pixelBuffer.length != 15360) {
            pixelBuffer = null;
            pixelBuffer = new int[15360];
        }
    }
    
    static void ensureSmallBuffer() {
        if (pixelBuffer == null || pixelBuffer.length != 10240) {
            pixelBuffer = null;
            pixelBuffer = new int[10240];
        }
    }
    
    public static void allocatePages(int cache, int count) {
        if (count < 0) {
            return;
        }
        slotMaxAge[cache] = count;
        slotOwners[cache] = new int[count];
        slotAges[cache] = new int[count];
        for (int slot = 0; slot < slotOwners[cache].length; slot++) {
            slotOwners[cache][slot] = -1;
        }
        pageImages[cache] = new Image[count];
    }
    
    final void attachToPage(int page) {
        cacheIndex = cacheCounts[page];
        cacheOwners[page][cacheIndex] = this;
        cacheCounts[page]++;
        cacheBase = slotSizes[page];
        slotSizes[page] += paletteCount * moduleCount;
        cachePage = page;
        short[] oldSlots = cacheSlots[page];
        cacheSlots[page] = new short[slotSizes[page]];
        int idx = 0;
        if (oldSlots != null) {
            System.arraycopy(oldSlots, 0, cacheSlots[page], 0, oldSlots.length);
            idx = oldSlots.length;
        }
        for (; idx < cacheSlots[page].length; idx++) {
            cacheSlots[page][idx] = -1;
        }
    }
    
    final void detachFromPage() {
        int page;
        int size;
        if ((size = slotSizes[page = cachePage]) <= 0) {
            return;
        }
        for (int k = 0; k < paletteCount * moduleCount; k++) {
            int slotIdx = cacheBase + k;
            if (cacheSlots[cachePage][slotIdx] >= 0) {
                short slot = cacheSlots[cachePage][slotIdx];
                cacheSlots[cachePage][slotIdx] = -1;
                slotOwners[cachePage][slot] = -1;
                slotAges[cachePage][slot] = 0;
                if (page != 2) {
                    pageImages[cachePage][slot] = null;
                }
            }
        }
        slotSizes[page] -= paletteCount * moduleCount;
        for (int s = 0; s < slotOwners[page].length; s++) {
            if (slotOwners[page][s] > cacheBase) {
                slotOwners[page][s] -= paletteCount * moduleCount;
            }
        }
        if (slotSizes[page] == 0) {
            cacheOwners[page][cacheIndex] = null;
            cacheSlots[page] = null;
            cacheCounts[page]--;
            return;
        }
        short[] oldSlots = cacheSlots[page];
        cacheSlots[page] = new short[slotSizes[page]];
        if (cacheBase > 0) {
            System.arraycopy(oldSlots, 0, cacheSlots[page], 0, cacheBase);
        }
        if (cacheBase + paletteCount * moduleCount < size) {
            System.arraycopy(oldSlots, cacheBase + paletteCount * moduleCount, cacheSlots[page], cacheBase, size - (cacheBase + paletteCount * moduleCount));
        }
        cacheOwners[page][cacheIndex] = null;
        int spare = 0;
        int next;
        for (next = cacheIndex + 1; next < cacheCounts[page]; next++) {
            cacheOwners[page][next].cacheBase -= paletteCount * moduleCount;
            cacheOwners[page][next].cacheIndex--;
            cacheOwners[page][next - 1] = cacheOwners[page][next];
        }
        if (next > cacheIndex + 1) {
            cacheOwners[page][next - 1] = null;
        }
        cacheCounts[page]--;
    }
    
    final void paintModule(Graphics graphics, int module, int x, int y, int transform) {
        int w, h;
        if ((w = moduleWidths[module] & 0xFF) <= 0 || (h = moduleHeights[module] & 0xFF) <= 0) {
            return;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        if (x + w < clipX || y + h < clipY || x >= clipX + clipWidth || y >= clipY + clipHeight) {
            return;
        }
        Image image = null;
        if ((formatFlags & 536870912) != 0) {
            if (renderedImages == null || renderedImages[currentPalette] == null) {
                renderPalette(currentPalette, 0, 0, 0);
            }
            graphics.drawRegion(renderedImages[currentPalette][0], moduleOffsetX[module] & 0xFF, moduleOffsetY[module] & 0xFF, w, h, transformTable[transform & 7], x, y, 0);
            return;
        }
        if ((formatFlags & 16777216) != 0) {
            if (renderedImages != null && renderedImages[currentPalette] != null && !tinted) {
                image = renderedImages[currentPalette][module];
            } else if (cachePage >= 0) {
                int mod = module;
                int localIdx;
                int slotIdx = (localIdx = module + cacheBase) + currentPalette * moduleCount;
                if (cacheSlots[cachePage][slotIdx] < 0) {
                    // Evict the least recently used slot
                    int best = 0;
                    int bestAge = slotMaxAge[cachePage] << 1;
                    for (int s = 0; s < slotAges[cachePage].length; s++) {
                        if (slotAges[cachePage][s]-- < bestAge) {
                            best = s;
                            bestAge = slotAges[cachePage][s];
                        }
                    }
                    int oldSlot;
                    if ((oldSlot = slotOwners[cachePage][best]) >= 0) {
                        cacheSlots[cachePage][oldSlot] = -1;
                        slotOwners[cachePage][best] = -1;
                        slotAges[cachePage][best] = slotMaxAge[cachePage] << 1;
                        if (cachePage != 2) {
                            pageImages[cachePage][best] = null;
                        }
                    }
                    int[] pixels;
                    if ((pixels = getElementPixels(module)) == null) {
                        return;
                    }
                    if (cachePage == 2) {
                        try {
                            if (pageImages[cachePage][best] == null) {
                                pageImages[cachePage][best] = Image.createImage(60, 80);
                                slotGraphics[best] = pageImages[cachePage][best].getGraphics();
                            }
                        } catch (Exception ex) {
                        }
                        GameScreen.drawPixels(slotGraphics[best], pixels, 0, 0, w, h, false);
                    } else {
                        pageImages[cachePage][best] = Image.createRGBImage(pixels, w, h, hasTransparency);
                    }
                    cacheSlots[cachePage][slotIdx] = (short) best;
                    slotOwners[cachePage][best] = slotIdx;
                }
                short slot = cacheSlots[cachePage][slotIdx];
                image = pageImages[cachePage][slot];
                slotAges[cachePage][slot]++;
                if (slotAges[cachePage][slot] > slotMaxAge[cachePage] << 1) {
                    slotAges[cachePage][slot] = slotMaxAge[cachePage] << 1;
                }
            }
            if (image == null) {
                int[] pixels = getElementPixels(module);
                if (pixels == null) {
                    return;
                }
                if ((transform & 4) != 0) {
                    graphics.drawRegion(Image.createRGBImage(pixels, w, h, true), 0, 0, w, h, transformTable[transform & 7], x, y, 0);
                    return;
                }
                if (transform != 0) {
                    int[] transformed = new int[w * h];
                    int mode = transform;
                    int rowCount = h;
                    int colCount = w;
                    int[] dst = transformed;
                    int[] src = pixels;
                    int di = 0;
                    int srcPos, col;
                    switch (mode & 7) {
                        case 0:
                            break;
                        case 1:
                            for (int row = 0; row < rowCount; row++) {
                                srcPos = (row + 1) * colCount;
                                for (col = 0; col < colCount; col++) {
                                    dst[di++] = src[--srcPos];
                                }
                            }
                            break;
                        case 2:
                            for (int row = 0; row < rowCount; row++) {
                                System.arraycopy(src, (rowCount - row - 1) * colCount, dst, di, colCount);
                                di += colCount;
                            }
                            break;
                        case 3:
                            for (int row = 0; row < rowCount; row++) {
                                srcPos = (rowCount - row) * colCount;
                                for (col = 0; col < colCount; col++) {
                                    dst[di++] = src[--srcPos];
                                }
                            }
                            break;
                    }
                    GameScreen.drawPixels(graphics, transformed, x, y, w, h, true);
                    return;
                }
                GameScreen.drawPixels(graphics, pixels, x, y, w, h, hasTransparency);
                return;
            }
            graphics.drawRegion(image, 0, 0, w, h, transformTable[transform & 7], x, y, 0);
        }
    }
    
    private int[] getElementPixels(int module) {
        if (pixelData != null && moduleDataOffsets != null) {
            int w = moduleWidths[module] & 0xFF;
            int h = moduleHeights[module] & 0xFF;
            if (w * h > pixelBuffer.length) {
                System.out.println("ERROR: sizeX x sizeY > temp.length (" + w + " x " + h + " = " + (w * h) + " > " + pixelBuffer.length + ") !!!");
                return null;
            }
            byte[] data = pixelData;
            int srcIndex = moduleDataOffsets[module];
            int written = 0;
            int total = w * h;
            int[] buffer = pixelBuffer;
            int[] colors;
            if ((colors = palettes[currentPalette]) == null) {
                return null;
            }
            if (tinted) {
                int[] copy = new int[colors.length];
                System.arraycopy(colors, 0, copy, 0, colors.length);
                for (int k = 0; k < colors.length; k++) {
                    if (copy[k] >>> 24 != 0) {
                        copy[k] = tintColor | (copy[k] & 0xFFFFFF);
                    }
                }
                colors = copy;
            }
            if (pixelEncoding == 0x64f0) {
                while (written < total) {
                    int code = data[srcIndex++] & 255;
                    int color = colors[code & indexMask];
                    int count = code >> indexShift;
                    while (true) {
                        int current = count;
                        count = current - 1;
                        if (current < 0) {
                            break;
                        }
                        buffer[written++] = color;
                    }
                }
            } else if (pixelEncoding == 0x27f1) {
                int code;
                loop4: while (written < total) {
                    if ((code = data[srcIndex++] & 255) > 127) {
                        int color = colors[data[srcIndex++] & 255];
                        code -= 128;
                        while (true) {
                            int count = code;
                            code = count - 1;
                            if (count <= 0) {
                                continue loop4;
                            }
                            buffer[written++] = color;
                        }
                    } else {
                        buffer[written++] = colors[code];
                    }
                }
            } else if (pixelEncoding == 0x56f2) {
                int code;
                loop6: while (written < total) {
                    if ((code = data[srcIndex++] & 255) > 127) {
                        code -= 128;
                        while (true) {
                            int left = code;
                            code = left - 1;
                            if (left <= 0) {
                                continue loop6;
                            }
                            buffer[written++] = colors[data[srcIndex++] & 255];
                        }
                    } else {
                        int color = colors[data[srcIndex++] & 255];
                        while (true) {
                            int count = code;
                            code = count - 1;
                            if (count <= 0) {
                                break;
                            }
                            buffer[written++] = color;
                        }
                    }
                }
            } else if (pixelEncoding == 0x1600) {
                while (written < total) {
                    buffer[written++] = colors[(data[srcIndex] >> 4) & 15];
                    buffer[written++] = colors[data[srcIndex] & 15];
                    srcIndex++;
                }
            } else if (pixelEncoding == 0x400) {
                while (written < total) {
                    buffer[written++] = colors[(data[srcIndex] >> 6) & 3];
                    buffer[written++] = colors[(data[srcIndex] >> 4) & 3];
                    buffer[written++] = colors[(data[srcIndex] >> 2) & 3];
                    buffer[written++] = colors[data[srcIndex] & 3];
                    srcIndex++;
                }
            } else if (pixelEncoding == 0x200) {
                while (written < total) {
                    buffer[written++] = colors[(data[srcIndex] >> 7) & 1];
                    buffer[written++] = colors[(data[srcIndex] >> 6) & 1];
                    buffer[written++] = colors[(data[srcIndex] >> 5) & 1];
                    buffer[written++] = colors[(data[srcIndex] >> 4) & 1];
                    buffer[written++] = colors[(data[srcIndex] >> 3) & 1];
                    buffer[written++] = colors[(data[srcIndex] >> 2) & 1];
                    buffer[written++] = colors[(data[srcIndex] >> 1) & 1];
                    buffer[written++] = colors[data[srcIndex] & 1];
                    srcIndex++;
                }
            } else if (pixelEncoding == 0x5602) {
                while (written < total) {
                    buffer[written++] = colors[data[srcIndex++] & 255];
                }
            }
            return buffer;
        }
        return null;
    }
    
    final int getLineGap() {
        return lineGap;
    }
    
    final int getBaseWidth() {
        return getModuleHeight(0);
    }
    
    final String wrapText(String text, int maxWidth) {
        String result = "";
        short prev = 0;
        int limit = maxWidth;
        String src = text;
        ModularSprite self = this;
        int length = src.length();
        short lineW = 0;
        short layoutLen = 1;
        short lastSpace = 0;
        short wordW = 0;
        int canBreak = 0;
        for (int idx = 0; idx < length; idx++) {
            src.charAt(idx);
            int k = 0;
        }
        char styleBits = '\0';
        char spaceStyle = '\0';
        for (int idx = 0; idx < length; idx++) {
            if (layoutLen + 4 > textLayout.length) {
                short[] grown = new short[textLayout.length * 2];
                System.arraycopy(textLayout, 0, grown, 0, textLayout.length);
                textLayout = grown;
            }
            char charAt;
            if ((charAt = src.charAt(idx)) == ' ') {
                lineW += (self.moduleWidths[0] & 0xFF) + self.elementOffsetX[0];
                lastSpace = (short) idx;
                wordW = 0;
                spaceStyle = styleBits;
                canBreak = 1;
                if (lineW > limit) {
                    canBreak = 0;
                    int k = lastSpace;
                    while (k >= 0 && src.charAt(k) == ' ') {
                        k--;
                        lineW -= (self.moduleWidths[0] & 0xFF) + self.elementOffsetX[0];
                    }
                    for (; lastSpace < length && src.charAt(lastSpace) == ' '; lastSpace++) {
                    }
                    idx = --lastSpace;
                    short[] layout = textLayout;
                    short next = (short) (layoutLen + 1);
                    layout[layoutLen] = (short) ((lastSpace + 1) | (styleBits << 12));
                    short[] layoutAlias = textLayout;
                    layoutLen = (short) (next + 1);
                    layoutAlias[next] = (short) lineW;
                    lineW = 0;
                    continue;
                }
                continue;
            }
            if (charAt != '\n' && charAt != '|') {
                int ch;
                if (charAt < ' ') {
                    if (charAt != '\u0001') {
                        if (charAt != '\u0002') {
                            continue;
                        }
                        idx++;
                        ch = src.charAt(idx);
                    } else {
                        idx++;
                        styleBits = src.charAt(idx);
                        continue;
                    }
                } else {
                    ch = charMap[charAt > 255 ? 0 : charAt] & 0xFF;
                }
                if (ch >= self.getFirstFrameCount(0)) {
                    System.out.println("Character not available: c = " + ch);
                    ch = 0;
                }
                int mod;
                if ((mod = self.elementModules[ch] & 0xFF) >= self.moduleCount) {
                    System.out.println("Character module not available: c = " + ch + "  m = " + (mod >> 1));
                    mod = 0;
                    ch = 0;
                }
                int adv = ((self.moduleWidths[mod] & 0xFF) - self.elementOffsetX[ch]) + self.elementOffsetX[0];
                wordW += adv;
                if ((lineW += adv) > limit && canBreak != 0) {
                    canBreak = 0;
                    int k = lastSpace;
                    while (k >= 0 && src.charAt(k) == ' ') {
                        k--;
                        lineW -= (self.moduleWidths[0] & 0xFF) + self.elementOffsetX[0];
                    }
                    short[] layout = textLayout;
                    short next = (short) (layoutLen + 1);
                    layout[layoutLen] = (short) ((lastSpace + 1) | (spaceStyle << 12));
                    short[] layoutAlias = textLayout;
                    layoutLen = (short) (next + 1);
                    layoutAlias[next] = (short) (lineW - wordW);
                    lineW = 0;
                    idx = lastSpace;
                }
            } else {
                short[] layout = textLayout;
                short next = (short) (layoutLen + 1);
                layout[layoutLen] = (short) idx;
                short[] layoutAlias = textLayout;
                layoutLen = (short) (next + 1);
                layoutAlias[next] = lineW;
                lineW = 0;
                wordW = 0;
                styleBits = '\0';
            }
        }
        if (lineW != 0) {
            short[] layout = textLayout;
            short next = (short) (layoutLen + 1);
            layout[layoutLen] = (short) (length | (styleBits << 12));
            short[] layoutAlias = textLayout;
            layoutLen = (short) (next + 1);
            layoutAlias[next] = lineW;
        }
        textLayout[0] = (short) (layoutLen / 2);
        short[] layout = textLayout;
        for (int idx = 0; idx < layout[0]; idx++) {
            if (prev != 0 && text.charAt(prev) != '\n' && text.charAt(prev) != '|') {
                result = result + "|";
            }
            result = result + text.substring(prev, layout[(idx << 1) + 1] & 0xFFF);
            prev = (short) (layout[(idx << 1) + 1] & 0xFFF);
        }
        return result;
    }
    
    final int measureText(String text) {
        computeTextSize(text);
        return textWidth;
    }
    
    private void computeTextSize(String text) {
        textWidth = 0;
        textHeight = moduleHeights[0] & 0xFF;
        int width = 0;
        int start = textStart >= 0 ? textStart : 0;
        int end = textEnd >= 0 ? textEnd : text.length();
        for (int idx = start; idx < end; idx++) {
            char charAt;
            if ((charAt = text.charAt(idx)) == ' ') {
                width += (moduleWidths[0] & 0xFF) + elementOffsetX[0];
            } else if (charAt != '\n' && charAt != '|') {
                int code;
                if (charAt > ' ') {
                    if (charAt > '\u00ff') {
                        System.out.println("Unknown char: " + (int) charAt);
                        charAt = '\0';
                    }
                    if (charMap == null) {
                        System.out.println("ERROR: _map_char is null !!!");
                        break;
                    }
                    code = charMap[charAt] & 0xFF;
                } else {
                    switch (charAt) {
                        case '\u0001':
                            idx++;
                            continue;
                        case '\u0002':
                            idx++;
                            code = text.charAt(idx);
                            break;
                        default:
                            continue;
                    }
                }
                if (code >= getFirstFrameCount(0)) {
                    System.out.println("Character not available: c = " + code);
                    code = 0;
                }
                int mod;
                if ((mod = elementModules[code] & 0xFF) >= moduleCount) {
                    System.out.println("Character module not available: c = " + code + "  m = " + mod);
                    mod = 0;
                    code = 0;
                }
                width += (moduleWidths[mod] & 0xFF) - elementOffsetX[code] + elementOffsetX[0];
            } else {
                if (width > textWidth) {
                    textWidth = width;
                }
                width = 0;
                textHeight += lineGap + (moduleHeights[0] & 0xFF);
            }
        }
        if (width > textWidth) {
            textWidth = width;
        }
        if (textWidth > 0) {
            textWidth -= elementOffsetX[0];
        }
    }
    
    final void paintText(Graphics graphics, String text, int x, int y, int flags) {
        int baseY = y - elementOffsetY[0];
        if ((flags & 43) != 0) {
            computeTextSize(text);
            if ((flags & 8) != 0) {
                x -= textWidth;
            } else if ((flags & 1) != 0) {
                x -= textWidth >> 1;
            }
            if ((flags & 32) != 0) {
                baseY -= textHeight;
            } else if ((flags & 2) != 0) {
                baseY -= textHeight >> 1;
            }
        }
        int penX = x;
        int penY = baseY;
        int savedPalette = currentPalette;
        if (colorPageOverride != -1) {
            currentPalette = colorPageOverride;
        }
        int start = textStart >= 0 ? textStart : 0;
        int end = textEnd >= 0 ? textEnd : text.length();
        for (int ci = start; ci < end; ci++) {
            char charAt;
            if ((charAt = text.charAt(ci)) == ' ') {
                penX += (moduleWidths[0] & 0xFF) + elementOffsetX[0];
            } else if (charAt != '\n' && charAt != '|') {
                int code;
                if (charAt == '\ufffd') {
                    code = 42;
                } else if (charAt > ' ') {
                    if (charAt > '\u00ff') {
                        System.out.println("Unknown char: " + (int) charAt);
                        charAt = '\0';
                    }
                    if (charMap == null) {
                        System.out.println("ERROR: _map_char is null !!!");
                        break;
                    }
                    code = charMap[charAt] & 0xFF;
                } else {
                    switch (charAt) {
                        case '\u0001':
                            ci++;
                            if (colorCodesEnabled) {
                                if (text.charAt(ci) < paletteCount) {
                                    currentPalette = text.charAt(ci);
                                }
                                if (text.charAt(ci) == ' ') {
                                    currentPalette = savedPalette;
                                }
                            }
                            continue;
                        case '\u0002':
                            ci++;
                            code = text.charAt(ci);
                            break;
                        default:
                            continue;
                    }
                }
                if (code >= getFirstFrameCount(0)) {
                    System.out.println("Character not available: c = " + code);
                    code = 0;
                }
                int moduleIdx;
                if ((moduleIdx = elementModules[code] & 0xFF) >= moduleCount) {
                    System.out.println("Character module not available: c = " + code + "  m = " + moduleIdx);
                    moduleIdx = 0;
                    code = 0;
                }
                paintFrameElement(graphics, 0, code, penX, penY, 0, 0, 0);
                penX += (moduleWidths[moduleIdx] & 0xFF) - elementOffsetX[code] + elementOffsetX[0];
            } else {
                penX = x;
                penY += lineGap + (moduleHeights[0] & 0xFF);
            }
        }
        currentPalette = savedPalette;
    }
    
    static int splitIndices(String text, int from, int to, char sep, int[] indices) {
        int count = 0;
        indices[0] = from - 1;
        for (int idx = from; idx < to; idx++) {
            if (text.charAt(idx) == sep) {
                count++;
                indices[count] = idx;
            }
        }
        count++;
        indices[count] = to;
        if (to != text.length()) {
            indices[count] = text.length();
        }
        return count;
    }
    
    final void paintCenteredText(Graphics graphics, String text, int unused1, int y, int unused2) {
        paintWrappedText(graphics, text, 120, y, 3, 0, text.length());
    }
    
    final void paintWrappedText(Graphics graphics, String text, int x, int y, int flags, int unused, int end) {
        int[] indices = new int[100];
        int lines = splitIndices(text.replace('|', '\n'), 0, end, '\n', indices);
        int lineHeight = lineGap + (moduleHeights[0] & 0xFF);
        if ((flags & 32) != 0) {
            y -= lineHeight * (lines - 1);
        } else if ((flags & 2) != 0) {
            y -= (lineHeight * (lines - 1)) >> 1;
        }
        for (int line = 0; line < lines; line++) {
            textStart = indices[line] + 1;
            textEnd = indices[line + 1];
            paintText(graphics, text, x, y + line * lineHeight, flags);
        }
        textStart = -1;
        textEnd = -1;
    }
    
    public final String[] wrapWords(String text, int maxWidth) {
        String upper;
        String rest = upper = text.toUpperCase().trim();
        Object placeholder = null;
        int pos = 0;
        int spare = 0;
        upper.length();
        Vector words = new Vector();
        for (int space = rest.indexOf(32); space != -1; space = (rest = upper.substring(pos)).indexOf(32)) {
            pos += space + 1;
            words.addElement(rest.substring(0, space + 1));
        }
        words.addElement(upper.substring(pos));
        String[] parts = new String[words.size()];
        words.copyInto(parts);
        int lineLen = 0;
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        for (int p = 0; p < parts.length; p++) {
            if ((lineLen += measureText(parts[p])) > maxWidth) {
                int bar;
                if ((bar = parts[p].indexOf(124)) != -1) {
                    if (lineLen - measureText(parts[p].substring(bar + 1)) <= maxWidth || line.length() == 0) {
                        line.append(parts[p].substring(0, bar));
                        parts[p] = parts[p].substring(bar + 1);
                    }
                    lines.addElement(line.toString());
                } else {
                    if (line.length() == 0) {
                        line.append(parts[p]);
                        p++;
                    }
                    lines.addElement(line.toString());
                }
                lineLen = 0;
                p--;
                line = new StringBuffer();
                continue;
            }
            int bar;
            if ((bar = parts[p].indexOf(124)) != -1) {
                line.append(parts[p].substring(0, bar));
                lines.addElement(line.toString());
                parts[p] = parts[p].substring(bar + 1);
                p--;
                lineLen = 0;
                line = new StringBuffer();
                continue;
            }
            line.append(parts[p]);
        }
        lines.addElement(line.toString());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
    
    final void setPalette(int palette) {
        if (palette < paletteCount) {
            currentPalette = palette;
        }
    }
    
    final int getPalette() {
        return currentPalette;
    }
    
    final int getPaletteCount() {
        return paletteCount;
    }
    
}
