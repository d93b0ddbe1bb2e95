/*
 * Canvas-based screen code whose static fields hold menu, progress and save state shared by
 * drawing, input and persistence. drawMenuList paints four rows chosen through menuIds and hands
 * rows 0 to 2 to drawMenuItem for their values and arrows. drawPhase spreads resource loading over
 * successive frames by stepping actionTimer, then picks the next screen. handleInput2 runs a
 * per-frame state machine keyed by nextMenuState and subState, and advanceSubState moves its
 * message sequence forward. syncSaveRecord and syncScoreRecord copy fields to and from a single
 * record in their record stores, using the little-endian helpers writeInt, writeLong, readInt and
 * readLong.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class DisplayState extends Canvas implements Runnable {
    private static long startTime = 0;
    private static String[] messages;
    private static int stateTimer = 0;

    private static int[] levelSizes;

    private static boolean gameStarted = false;
    private static int screenState = 0;
    /**
     * Read once when the class initializes, so GloftAPOAL.instance must already be set before any
     * DisplayState member is first touched.
     */
    private static String appVersion = ((MIDlet)GloftAPOAL.instance)
        .getAppProperty("MIDlet-Version");
    private static byte[] binaryData;
    private static boolean soundEnabled = false;
    private static long totalScore;

    private static SpriteSheet mmSprite = null;
    /**
     * Row 0 to 3 of the highlighted menu entry; drawMenuList and drawMenuItem compare each row
     * against it, and the soft-key labels depend on it.
     */
    private static int cursor = 0;
    private static int screenIndex = 0;

    private static SpriteSheet[] bodySprites;
    private static int blinkTimer;
    /**
     * Fade level for the subState sequence in handleInput2: it starts at 8 and moves in steps of
     * 30, turning once it passes 240 and once it drops below 0.
     */
    private static int fadeAlpha;
    private static int reserved;
    private static int cursorRow;
    private static int menuDepth;
    private static int frameCounter;
    private static int animFrames;
    private static SpriteSheet textRenderer = null;

    private SpriteAnimator audienceAnim = null;

    private SpriteAnimator audienceSecondAnim = null;

    private SpriteAnimator[] views = new SpriteAnimator[7];
    private static SpriteSheet cardSprite = null;
    private static SpriteSheet mmgSprite = null;
    /**
     * Number of message entries skipped per page in the subState dialog.
     */
    private static int pageStep = 2;
    private static int scrollOffset2 = 0;
    private static SpriteAnimator carouselWidget;
    /**
     * Step counter for drawPhase, which advances it once per call; handleInput2 zeroes it on a
     * selection and waits in state 4 until it reaches 9.
     */
    private static int actionTimer;
    private static SpriteSheet digitSprite;
    private static SpriteSheet titleBar = null;
    private int lastMenuIndex = -1;
    private static long bestCoins;
    private static int bestCoinsExtra;
    private int choice = 0;
    private static SpriteSheet bannerPanel = null;
    private static boolean helpOpen;
    private static boolean cursorHidden;
    /**
     * Single character drawn after the player name as the pending entry in row 0.
     */
    private static char cursorChar;
    private static String playerName;
    private static int soundMode;
    private static int[] baseCells;
    private static int charSetIndex;
    private static int[] menuIds;
    /**
     * Cached frame sizes of card animations 13 and 2; itemWidth equal to -1 marks the cache as
     * empty and makes drawMenuList measure them.
     */
    private static int itemWidth;
    private static int itemHeight;
    private static int smallWidth;
    private static int smallHeight;
    private static SpriteSheet bodyListB = null;
    /**
     * X position of the scrolling hint in row 0, moved left 2 pixels per paint and reset to 240.
     */
    private static int marqueeX;
    private static SpriteSheet bgSprite2;
    private static RecordStore recordStore;
    private static boolean flagF;
    private static boolean flagG;
    private static int[] activeValues;
    private static long coins;
    private static int coinsExtra;
    private static int bestSeconds;
    private static int minRecentA;
    private static int bestHits;
    private static int comboBest;
    private static int bestRecord2;
    private static int minRecentC;
    private static int bestRecord3;
    private static int bossBest;
    private static String fullName;
    private static int nameLength;
    /**
     * Byte length of the save buffer; it must cover every field syncSaveRecord writes, otherwise
     * the write throws, the catch swallows it and nothing is stored.
     */
    private static int saveSize;
    private static String scoreStoreName;
    /**
     * Data persisted by syncScoreRecord as exactly 3600 ints; loading replaces the array with a
     * new 3600-element one.
     */
    private static int[] backBuffer;
    private static SpriteSheet barSprite = null;
    private static SpriteSheet femaleSecondSprite = null;
    private static int[] thresholds;
    /**
     * Selects the handleInput2 branch: 1 moves a cursor over a 5 by 4 grid, 2 runs the message and
     * fade sequence, 4 waits on actionTimer; drawPhase can also set 8.
     */
    private static int nextMenuState;

    /**
     * Stage within nextMenuState 2, running 0 to 7; advanceSubState raises it by one and never
     * past 7.
     */
    private static int subState;

    /**
     * Cursor moves and selections are allowed only while slotIndex stays within (completedRows +
     * 1) * 5.
     */
    private static int completedRows;

    private static int cursorRow2;

    private static int cursorCol;

    private static int cursorIndex;

    private static boolean flagI;

    private static boolean isTutorial;

    private int pendingSlot = 0;

    private static SpriteSheet titleBarAlt = null;

    private static SpriteSheet mmMini = null;

    private static int bestLevel;

    private static int currentLevel2;

    private static int[] activeFlags;

    private static SpriteAnimator bgAnimator = null;

    private static SpriteSheet boardImageAlt = null;

    private static String[] strings;

    private static SpriteSheet boardImage = null;

    private static SpriteAnimator boardTiles = null;
    private static SpriteAnimator boardTilesAlt = null;
    private static SpriteAnimator activeSprite = null;
    private static SpriteAnimator liAnimation = null;
    private static SpriteSheet mmBigSprite = null;
    private static SpriteSheet backgroundSprite3 = null;
    private static SpriteSheet extraSprite1 = null;
    private static byte[] configBytes;
    private static int[] hiScoresA;
    private static int[] hiScoresB;

    private static void drawMenuList(Graphics graphics) {
        drawBackground(graphics);
        drawHeader(graphics);

        // Frame sizes are measured once and cached
        if (itemWidth == -1) {
            itemWidth = cardSprite.getFrameWidth(cardSprite.getAnimFrame(13, 0)) << 0;
            itemHeight = cardSprite.getFrameHeight(cardSprite.getAnimFrame(13, 0)) << 0;
            smallWidth = cardSprite.getFrameWidth(cardSprite.getAnimFrame(2, 0)) << 0;
            smallHeight = cardSprite.getFrameHeight(cardSprite.getAnimFrame(2, 0)) << 0;
        }

        int width = itemWidth;
        int height = itemHeight;
        int smallW = smallWidth;
        int smallH = smallHeight;
        // Left edge for row text, 4 pixels right of a centered item on the 240-wide screen; a
        // width of 200 gives (40 >> 1) + 4 = 24.
        int cx = ((240 - width) >> 1) + 4;

        for (int i = 0; i < 4; i++) {
            // Rows stack 10 pixels apart; with height 40 they start at y 85, 135, 185 and 235.
            int y = 85 + i * (height + 10);

            // Entry 47 is drawn from digitSprite animation 2 instead of a card, with its palette
            // chosen by whether the name has more than two characters; the palette goes back to 0
            // right after so later draws are unaffected.
            if (menuIds[i] == 47) {
                if (playerName.length() > 2) {
                    digitSprite.setPalette(0);
                } else {
                    digitSprite.setPalette(1);
                }

                digitSprite.paintAnimFrame(graphics, 2, 0, 0, 240, 0, 0, 0);

                digitSprite.setPalette(0);

                if (i == cursor) {
                    graphics.setColor(16777215);
                    graphics.drawLine(0, 240, 240, 240);
                    graphics.drawLine(0, 292, 240, 292);
                }
            }
            else if (menuIds[i] == 56) {
                // Entry 56 uses the smaller frame 2 card and its measured size, with text placed
                // 13 pixels below the row top rather than at mid-height.
                if (i == cursor) {
                    drawTitleBar(graphics, y, smallW, smallH);
                }

                cardSprite.paintAnimFrame(graphics, 2, 0, 120, y, 0, 0, 0);
                textRenderer.drawString(graphics, strings[menuIds[i]], cx, y + 13, 2);
                drawMenuItem(graphics, i, y, smallW, smallH);
            }
            else {
                // The highlight is painted before the card so the card and its text sit on top of
                // it.
                if (i == cursor) {
                    drawTitleBar(graphics, y, width, height);
                }

                cardSprite.paintAnimFrame(graphics, 13, 0, 120, y, 0, 0, 0);
                textRenderer.drawString(graphics, strings[menuIds[i]], cx, y + (height >> 1), 2);
                drawMenuItem(graphics, i, y, width, height);
            }
        }

        // Soft-key labels switch with row and name length: row 3 with a name over two characters,
        // row 0 with any name, otherwise the default pair; palette 3 is set only for these labels
        // and reset to 0 afterwards.
        textRenderer.setPalette(3);

        if (cursor == 3 && playerName.length() > 2) {
            drawSoftKeys(graphics, 40, 41);
        } else if (cursor == 0 && playerName.length() > 0) {
            drawSoftKeys(graphics, 528, 41);
        } else {
            drawSoftKeys(graphics, 46, 41);
        }

        textRenderer.setPalette(0);
    }

    /**
     * Draws the value part of rows 0, 1 and 2 at textX, a quarter of the item width right of
     * center less 20; a width of 200 gives 120 + 50 - 20 = 150. Any other row number draws
     * nothing.
     */
    private static void drawMenuItem(Graphics graphics, int item, int top, int width, int height) {
        int textX = 120 + (width >> 2) - 20;
        int textY = top + (height >> 1);

        switch (item) {
            case 0:
                if (playerName.length() > 0) {
                    textRenderer.drawString(graphics, playerName, textX, textY, 3);
                }

                // The entry character is placed at textX plus half the name's width, and
                // underlined only while the name is under 7 characters, the same length a loaded
                // name is cut to.
                if (!cursorHidden && item == cursor) {
                    graphics.setColor(0);
                    int textWidth = textRenderer.getStringWidth(playerName);
                    int centerX = textX + (textWidth >> 1);
                    textRenderer.drawString(graphics, new StringBuffer().append("").append(cursorChar).toString(), centerX, textY, 2);

                    if (playerName.length() < 7) {
                        int underlineY = textY + (textRenderer.getModuleHeight(0) >> 1) + 2;
                        graphics.drawLine(centerX, underlineY, centerX
                                + textRenderer.getStringWidth(new StringBuffer().append("").append(cursorChar).toString()), underlineY);
                    }
                }

                textRenderer.setPalette(3);

                // The hint is drawn one line height above y 240 only while the name has fewer than
                // 3 characters.
                if (playerName.length() < 3) {
                    textRenderer.drawString(graphics, strings[529], marqueeX, 240 - textRenderer.getLineHeight(), 2);
                }

                textRenderer.setPalette(0);
                // Scrolling hint text wraps back to the right edge
                marqueeX -= 2;
                // The position keeps moving even while the hint is hidden; it wraps once the whole
                // string has passed the left edge, so a 100-pixel string wraps when marqueeX drops
                // below -100.
                if (marqueeX < -textRenderer.getStringWidth(strings[529])) {
                    marqueeX = 240;
                }
                break;
            case 1:
                // soundMode 0 picks strings[58], any other value strings[57]; the value is only
                // displayed here, never changed.
                String soundText = soundMode == 0 ? strings[58] : strings[57];
                int textWidth = textRenderer.getStringWidth(soundText);
                textRenderer.drawString(graphics, soundText, textX, textY, 3);

                if (item == cursor) {
                    int arrowWidth = cardSprite.getFrameWidth(cardSprite.getAnimFrame(9, 0));
                    // Arrows sit one module width outside the text's half width on each side; the
                    // left one is shifted further by its own frame width so its right edge meets
                    // the gap.
                    int leftArrowX = textX - (textWidth >> 1) - textRenderer.getModuleWidth(0) - arrowWidth;
                    int rightArrowX = textX + (textWidth >> 1) + textRenderer.getModuleWidth(0);
                    cardSprite.paintAnimFrame(graphics, 9, 0, leftArrowX, textY, 0, 0, 0);
                    cardSprite.paintAnimFrame(graphics, 10, 0, rightArrowX, textY, 0, 0, 0);
                }
                break;
            case 2:
                // charSetIndex selects, through baseCells, which string is shown in this row.
                String langText = strings[baseCells[charSetIndex]];
                int langWidth = textRenderer.getStringWidth(langText);
                int langY = top + 30;
                textRenderer.drawString(graphics, langText, 120, langY, 3);

                if (item == cursor) {
                    int arrowSize = cardSprite.getFrameWidth(cardSprite.getAnimFrame(9, 0));
                    // This row is centered at 120 and 30 pixels below the row top, and its arrows
                    // are pulled 5 pixels inward compared with the row above.
                    int leftX = 120 - (langWidth >> 1) - textRenderer.getModuleWidth(0) - arrowSize + 5;
                    int rightX = 120 + (langWidth >> 1) + textRenderer.getModuleWidth(0) - 5;
                    cardSprite.paintAnimFrame(graphics, 9, 0, leftX, langY, 0, 0, 0);
                    cardSprite.paintAnimFrame(graphics, 10, 0, rightX, langY, 0, 0, 0);
                }
                break;
        }
    }

    /**
     * Paints the waiting screen, then does one setup step keyed on actionTimer; steps 1, 3 and 8
     * do nothing, so those frames only repaint, and each load is skipped when its field is already
     * non-null.
     */
    private void drawPhase(Graphics graphics) {
        drawBackground(graphics);
        textRenderer.drawString(graphics, strings[60], 120, 117, 3);
        drawSoftKeys(graphics, 46, 46);
        if (bannerPanel != null && liAnimation != null) {
            liAnimation.setSequence(0, 0);
            liAnimation.setPosition(120, 160);
            liAnimation.paint(graphics);
        }

        // Resources are loaded one step per frame
        switch(actionTimer++) {
            case 0:
                // Step 0 stops audio and calls releaseResources before the garbage collector, so
                // memory is freed ahead of the loads in later steps.
                stopAllAudio();
                releaseResources();
                System.gc();
                return;
            case 2:
                if (bgSprite2 == null) {
                    openResource("/EP");
                    bgSprite2 = loadLayer(0, 0);
                    // The whole sheet is cached and then its module data freed, leaving only the
                    // cached form in memory; carouselWidget is then built on that sheet.
                    bgSprite2.buildCache(0, 0, -1, -1);
                    bgSprite2.freeModuleData();
                    carouselWidget = new SpriteAnimator(bgSprite2);
                    closeStream();
                    return;
                }
                break;
            case 3:
                return;
            case 4:
                if (bodySprites == null) {
                    bodySprites = new SpriteSheet[3];
                    openResource("/BN");

                    // Three layers come from the one opened resource, read in order 0 to 2 before
                    // the stream is closed.
                    for (int i = 0; i < 3; i++) {
                        bodySprites[i] = loadLayer(i + 0, 0);
                    }

                    closeStream();
                    return;
                }
                break;
            case 5:
                if (mmSprite == null) {
                    openResource("/MM");
                    mmSprite = loadLayer(0, 0);
                    mmSprite.buildCacheImages(2);
                    closeStream();
                    return;
                }
                break;
            case 6:
                if (mmgSprite == null) {
                    openResource("/MMG");
                    mmgSprite = loadLayer(0, 0);
                    mmgSprite.buildCacheImages(2);
                    closeStream();
                }

                // The palette is set on every pass through step 6, whether or not the sheet was
                // just loaded.
                mmgSprite.setPalette(1);
                return;
            case 7:
                // Step 7 loads two resources of three layers each; the first load does not return,
                // so both can happen in the same frame, and the step returns only if the second
                // one loaded.
                if (backgroundSprite3 == null) {
                    openResource("/PRS_M");
                    backgroundSprite3 = loadLayer(0, 0);
                    barSprite = loadLayer(1, 0);
                    boardImage = loadLayer(2, 0);
                    boardTiles = new SpriteAnimator(backgroundSprite3);
                    boardTiles.setSequence(0, 1);
                    boardTiles.setPosition(0, 0);
                    closeStream();
                }

                if (boardImageAlt == null) {
                    openResource("/PRS_F");
                    boardImageAlt = loadLayer(0, 0);
                    femaleSecondSprite = loadLayer(1, 0);
                    bodyListB = loadLayer(2, 0);
                    boardTilesAlt = new SpriteAnimator(boardImageAlt);
                    boardTilesAlt.setPosition(0, 0);
                    boardTilesAlt.setSequence(0, 1);
                    closeStream();
                    return;
                }
                break;
            case 8:
                return;
            case 9:
                // Counts the non-zero entries among the 20 activeValues; all 20 filled leads to
                // state 8 with pendingSlot 20, otherwise state 1 after findEmptySlot.
                if (flagI) {
                    int trophyCount = 0;

                    for (int i = 0; i < 20; i++) {
                        if ((activeValues[i]) != 0) {
                            trophyCount++;
                        }
                    }

                    if (trophyCount == 20) {
                        pendingSlot = trophyCount;
                        nextMenuState = 8;
                        choice = 0;
                    } else {
                        nextMenuState = 1;
                        findEmptySlot();
                    }

                    setScreen(8);
                    refresh();
                } else if (isTutorial &&
                        !gameStarted &&
                        (bestLevel != 11 ||
                        (currentLevel2 != 11))) {
                    // Reached only when isTutorial is set, no game has started, and bestLevel and
                    // currentLevel2 are not both 11.
                    setScreen(45);
                } else {
                    setScreen(7);
                }

                // gameStarted is cleared in all three outcomes, and step 9 runs once because
                // actionTimer moves past it.
                gameStarted = false;
                break;
            default:
        }
    }

    /**
     * Stores the int low byte first at offset and returns the offset just past it; 0x12345678
     * becomes bytes 78 56 34 12. No bounds check is made, so the caller sizes the array.
     */
    private static int writeInt(byte[] data, int offset, int value) {
        data[offset++] = (byte) value;
        data[offset++] = (byte) (value >>> 8);
        data[offset++] = (byte) (value >>> 16);
        data[offset++] = (byte) (value >>> 24);
        return offset;
    }

    /**
     * Same layout over eight bytes, lowest first, returning offset + 8.
     */
    private static int writeLong(byte[] data, int offset, long value) {
        data[offset++] = (byte) (value & 0xFF);
        data[offset++] = (byte) ((value >>> 8) & 0xFF);
        data[offset++] = (byte) ((value >>> 16) & 0xFF);
        data[offset++] = (byte) ((value >>> 24) & 0xFF);
        data[offset++] = (byte) ((value >>> 32) & 0xFF);
        data[offset++] = (byte) ((value >>> 40) & 0xFF);
        data[offset++] = (byte) ((value >>> 48) & 0xFF);
        data[offset++] = (byte) ((value >>> 56) & 0xFF);
        return offset;
    }

    /**
     * Reverses writeInt without moving the caller's offset, which is why callers add 4 themselves;
     * masking with 0xFF stops a byte such as 0x80 from sign-extending into the higher bits.
     */
    private static int readInt(byte[] data, int offset) {
        return (data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8)
                | ((data[offset++] & 0xFF) << 16)
                | ((data[offset] & 0xFF) << 24);
    }

    /**
     * Reverses writeLong; each byte is widened to long before shifting, since an int shift by 32
     * or more would wrap the shift distance and land in the wrong bits.
     */
    private static long readLong(byte[] data, int offset) {
        return (long) (data[offset++] & 0xFF)
                | ((long) (data[offset++] & 0xFF) << 8)
                | ((long) (data[offset++] & 0xFF) << 16)
                | ((long) (data[offset++] & 0xFF) << 24)
                | ((long) (data[offset++] & 0xFF) << 32)
                | ((long) (data[offset++] & 0xFF) << 40)
                | ((long) (data[offset++] & 0xFF) << 48)
                | ((long) (data[offset] & 0xFF) << 56);
    }

    // Saves or loads the main save record; the layout is the same in both directions
    private static void syncSaveRecord(boolean isSaving) {
        byte[] recordData;

        // Order: four flag bytes, 20 ints, coins and twelve more counters, binaryData, soundMode,
        // five config bytes, 20 + 20 + 60 ints, bestLevel, a two-byte name length and the name.
        // The fixed part is 560 bytes plus binaryData.length plus the name, and saveSize must be
        // at least that. Only the store's first record is used.
        try {
            recordStore = RecordStore.openRecordStore("APOAL", true);
            RecordEnumeration records = recordStore.enumerateRecords(null, null, false);

            if (isSaving) {
                int offset = 0;
                // nameLength is refreshed from fullName before writing, so the stored length
                // matches the name copied below.
                nameLength = fullName.length();
                byte[] buffer = new byte[saveSize];
                // Each flag is stored as one byte, 1 or 0; loading treats any non-zero byte as
                // true.
                offset++;
                buffer[offset - 1] = (byte) (flagF ? 1 : 0);
                offset++;
                buffer[offset - 1] = (byte) (soundEnabled ? 1 : 0);
                offset++;
                buffer[offset - 1] = (byte) (helpOpen ? 1 : 0);
                offset++;
                buffer[offset - 1] = (byte) (flagG ? 1 : 0);

                for (int i = 0; i < 20; i++) {
                    offset = writeInt(buffer, offset, activeValues[i]);
                }

                offset = writeLong(buffer, offset, coins);
                offset = writeInt(buffer, offset, coinsExtra);
                offset = writeInt(buffer, offset, bestSeconds);
                offset = writeInt(buffer, offset, minRecentA);
                offset = writeInt(buffer, offset, bestHits);
                offset = writeInt(buffer, offset, comboBest);
                offset = writeLong(buffer, offset, bestCoins);
                offset = writeInt(buffer, offset, bestCoinsExtra);
                offset = writeInt(buffer, offset, bestRecord2);
                offset = writeInt(buffer, offset, minRecentC);
                offset = writeInt(buffer, offset, bestRecord3);
                offset = writeInt(buffer, offset, bossBest);
                offset = writeLong(buffer, offset, totalScore);

                for (int i = 0; i < binaryData.length; i++) {
                    buffer[offset++] = binaryData[i];
                }

                buffer[offset++] = (byte) soundMode;

                for (int i = 0; i < 5; i++) {
                    buffer[offset++] = configBytes[i];
                }

                for (int i = 0; i < 20; i++) {
                    offset = writeInt(buffer, offset, hiScoresA[i]);
                }

                for (int i = 0; i < 20; i++) {
                    offset = writeInt(buffer, offset, hiScoresB[i]);
                }

                for (int i = 0; i < 60; i++) {
                    offset = writeInt(buffer, offset, activeFlags[i]);
                }

                offset = writeInt(buffer, offset, bestLevel);
                // Name length as two little-endian bytes, then the name bytes
                buffer[offset++] = (byte) nameLength;
                buffer[offset++] = (byte) (nameLength >>> 8);
                byte[] nameBytes = fullName.getBytes();

                for (int i = 0; i < fullName.length(); i++) {
                    buffer[offset++] = nameBytes[i];
                }

                // The first existing record is overwritten in place; a new one is added only when
                // the store is empty.
                if (records.hasNextElement()) {
                    int id = records.nextRecordId();
                    recordStore.setRecord(id, buffer, 0, buffer.length);
                } else {
                    recordStore.addRecord(buffer, 0, buffer.length);
                }
            } else {
                // With no record nothing is read, so every field keeps its current value.
                if (records.hasNextElement()) {
                    int offset = 0;
                    recordData = recordStore.getRecord(records.nextRecordId());
                    offset++;
                    flagF = recordData[offset - 1] != 0;
                    offset++;
                    soundEnabled = recordData[offset - 1] != 0;
                    offset++;
                    helpOpen = recordData[offset - 1] != 0;
                    offset++;
                    flagG = recordData[offset - 1] != 0;

                    for (int i = 0; i < 20; i++) {
                        activeValues[i] = readInt(recordData, offset);
                        offset += 4;
                    }

                    coins = readLong(recordData, offset);
                    offset += 8;
                    coinsExtra = readInt(recordData, offset);
                    offset += 4;
                    bestSeconds = readInt(recordData, offset);
                    offset += 4;
                    minRecentA = readInt(recordData, offset);
                    offset += 4;
                    bestHits = readInt(recordData, offset);
                    offset += 4;
                    comboBest = readInt(recordData, offset);
                    offset += 4;
                    bestCoins = readLong(recordData, offset);
                    offset += 8;
                    bestCoinsExtra = readInt(recordData, offset);
                    offset += 4;
                    bestRecord2 = readInt(recordData, offset);
                    offset += 4;
                    minRecentC = readInt(recordData, offset);
                    offset += 4;
                    bestRecord3 = readInt(recordData, offset);
                    offset += 4;
                    bossBest = readInt(recordData, offset);
                    offset += 4;
                    totalScore = readLong(recordData, offset);
                    offset += 8;

                    for (int i = 0; i < binaryData.length; i++) {
                        binaryData[i] = recordData[offset++];
                    }

                    // soundMode is read back as a signed byte, so stored values above 127 return
                    // negative.
                    soundMode = recordData[offset++];

                    for (int i = 0; i < 5; i++) {
                        configBytes[i] = recordData[offset++];
                    }

                    for (int i = 0; i < 20; i++) {
                        hiScoresA[i] = readInt(recordData, offset);
                        offset += 4;
                    }

                    for (int i = 0; i < 20; i++) {
                        hiScoresB[i] = readInt(recordData, offset);
                        offset += 4;
                    }

                    for (int i = 0; i < 60; i++) {
                        activeFlags[i] = readInt(recordData, offset);
                        offset += 4;
                    }

                    bestLevel = readInt(recordData, offset);
                    offset += 4;
                    // The two length bytes are combined low byte first, so stored bytes 0x2C and
                    // 0x01 give 300.
                    offset++;
                    nameLength = recordData[offset - 1] & 255;
                    offset++;
                    nameLength |= (recordData[offset - 1] & 255) << 8;
                    fullName = new String(recordData, offset, nameLength);
                    // playerName is the loaded name cut to its first 7 characters; fullName keeps
                    // the whole text.
                    playerName = fullName;

                    if (fullName.length() > 7) {
                        playerName = playerName.substring(0, 7);
                    }
                }
            }

            records.destroy();
        } catch (Exception ex) {
            // Any failure is caught and ignored; fields read before it keep their new values and
            // the rest stay as they were.
            ex.toString();
        }

        // The close runs in its own try so it is still reached after a read or write failure, and
        // the field is then cleared.
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
                recordStore = null;
            }
        } catch (Exception ex) {
            ex.toString();
        }
    }

    /**
     * Persists backBuffer as one record of 3600 little-endian ints, 14400 bytes, in the store
     * named by scoreStoreName; only the first record is used.
     */
    private static void syncScoreRecord(boolean isSaving) {
        RecordStore store = null;

        try {
            RecordEnumeration records = (store = RecordStore.openRecordStore(scoreStoreName, true)).enumerateRecords(null, null, false);
            if (isSaving) {
                // Saving is skipped when there is no buffer or it holds fewer than 3600 entries.
                if (backBuffer == null || backBuffer.length < 3600) {
                    records.destroy();
                    store.closeRecordStore();
                    return;
                }

                byte[] buffer = new byte[14400];
                int offset = 0;

                for (int i = 0; i < 3600; ++i) {
                    offset = writeInt(buffer, offset, backBuffer[i]);
                }

                if (records.hasNextElement()) {
                    store.setRecord(records.nextRecordId(), buffer, 0, buffer.length);
                } else {
                    store.addRecord(buffer, 0, buffer.length);
                }
            } else if (records.hasNextElement()) {
                byte[] recordData = store.getRecord(records.nextRecordId());
                int offset = 0;
                // Loading always replaces backBuffer with a fresh 3600-element array, filled in
                // order from the record.
                backBuffer = null;
                backBuffer = new int[3600];

                for (int i = 0; i < 3600; ++i) {
                    backBuffer[i] = readInt(recordData, offset);
                    offset += 4;
                }
            }

            records.destroy();
        } catch (Exception ex) {
            ex.toString();
        }

        try {
            if (store != null) {
                store.closeRecordStore();
                return;
            }
        } catch (Exception ex) {
            ex.toString();
        }

    }

    /**
     * Handles one frame of input for the state in nextMenuState, then always calls advanceCursor.
     */
    private void handleInput2() {
        switch(nextMenuState) {
            case 1:
                // In state 1 the cursor moves over 5 columns and 4 rows, wrapping at both ends;
                // navigation needs helpOpen, and only the first matching key in the chain acts
                // each frame.
                if (isKeyHeld(8256, false) && helpOpen) {
                    ++cursorCol;
                    if (cursorCol > 4) {
                        cursorCol = 0;
                    }

                    playSound(19);
                } else if (isKeyHeld(4112, false) && helpOpen) {
                    --cursorCol;
                    if (cursorCol < 0) {
                        cursorCol = 4;
                    }

                    playSound(19);
                } else if (isKeyHeld(1028, false) && helpOpen) {
                    // Vertical moves test the target slot first and are refused, without sound,
                    // when slotIndex exceeds (completedRows + 1) * 5; with completedRows 1 the
                    // limit is 10.
                    cursorIndex = slotIndex(cursorRow2 - 1, cursorCol);
                    if (cursorIndex > (completedRows + 1) * 5) {
                        break;
                    }
                    --cursorRow2;
                    if (cursorRow2 < 0) {
                        cursorRow2 = 3;
                    }

                    playSound(19);
                } else if (isKeyHeld(2304, false) && helpOpen) {
                    cursorIndex = slotIndex(cursorRow2 + 1, cursorCol);
                    if (cursorIndex > (completedRows + 1) * 5) {
                        break;
                    }
                    ++cursorRow2;
                    if (cursorRow2 > 3) {
                        cursorRow2 = 0;
                    }

                    playSound(19);
                } else if (isKeyHeld(49184, false) && helpOpen) {
                    // Selecting an allowed slot resets the timers and messages and enters state 4;
                    // the confirm sound plays even when the slot is refused.
                    cursorIndex = slotIndex(cursorRow2, cursorCol);
                    if (cursorIndex <= (completedRows + 1) * 5) {
                        stateTimer = 0;
                        actionTimer = 0;
                        messages = null;
                        nextMenuState = 4;
                    }

                    playSound(20);
                } else if (isKeyHeld(65536, false) && helpOpen) {
                    // Backing out resets the grid cursor before leaving for screen 29.
                    cursorRow2 = 0;
                    cursorCol = 0;
                    setScreen(29);
                    playSound(21);
                }

                // The first press of this key sets helpOpen and saves at once, so the change is
                // written to the record straight away.
                if (isKeyHeld(16416, false) && !helpOpen) {
                    helpOpen = true;
                    syncSaveRecord(true);
                }
                break;
            case 2:
                // Stage 0 waits for a key; stage 1 fades up by 30 from 8 and passes 240 after
                // eight frames; stage 2 fades down and drops below 0 after nine more; stage 3
                // waits seven frames before advanceSubState.
                if (subState == 0) {
                    if (isKeyHeld(-1, false)) {
                        ++subState;
                        fadeAlpha = 8;
                    }

                    stateTimer = 0;
                } else if (subState == 1) {
                    fadeAlpha += 30;
                    if (fadeAlpha > 240) {
                        subState = 2;
                        animFrames = 6;
                        activeSprite.reset();
                        activeSprite.setSequence(animFrames, 1);
                    }

                    stateTimer = 0;
                } else if (subState == 2) {
                    fadeAlpha -= 30;
                    if (fadeAlpha < 0) {
                        subState = 3;
                        animFrames = 6;
                        activeSprite.reset();
                        activeSprite.setSequence(animFrames, 1);
                    }

                    stateTimer = 0;
                } else if (subState == 3) {
                    if (stateTimer++ > 5) {
                        advanceSubState();
                        stateTimer = 0;
                    }
                } else if (subState == 6) {
                    // Stage 6 waits for the audience animation to end, then enters stage 7,
                    // restarts the fade at 8 and switches to screen 16.
                    if (audienceAnim.isAtLastFrame()) {
                        subState = 7;
                        fadeAlpha = 8;
                        stateTimer = 0;
                        setScreen(16);
                        actionTimer = 0;
                    }
                } else if (subState == 7) {
                    fadeAlpha += 30;
                    if (fadeAlpha > 240) {
                    }
                } else if (isKeyHeld(32768, false)) {
                    // Stages 4 and 5 reach these key checks: this key stops music and sets
                    // screenState 19, the next one pages the message.
                    cursor = 0;
                    screenState = 19;
                    stopMusic();
                    playSound(20);
                } else if (isKeyHeld(16416, false)) {
                    playSound(8);
                    // Each press moves scrollOffset2 by pageStep while another page remains; with
                    // 5 messages and pageStep 2 the offsets are 0, 2 and 4, and the press at 4
                    // calls advanceSubState instead.
                    if (scrollOffset2 + pageStep < messages.length) {
                        activeSprite.reset();
                        if (animFrames == 4) {
                            animFrames = 3;
                        }

                        activeSprite.setSequence(animFrames, 1);
                        scrollOffset2 += pageStep;
                    } else {
                        advanceSubState();
                    }

                    stateTimer = 0;
                }
                break;
            case 4:
                // State 4 waits until actionTimer, zeroed at selection, reaches 9; drawPhase
                // advances it once per call.
                if (actionTimer >= 9) {
                    subState = 0;
                    nextMenuState = 2;
                    playSound(13);
                }
                break;
            default:
                break;
        }

        advanceCursor();
    }

    /**
     * Moves the message sequence to its next stage and restarts activeSprite on animFrames; calls
     * at stage 7 do nothing. Stages 3 and 4 set new message text, stage 5 starts both audience
     * animations.
     */
    private void advanceSubState() {
        if (subState < 7) {
            // The old message list is dropped at every stage change.
            messages = null;
            if (subState == 3) {
                playMusic(1, 1);
                animFrames = 8;
                showMessage(-1, strings[454], 206, 2);
            } else if (subState == 4) {
                animFrames = 8;
                String template = strings[156];
                // The price comes from thresholds at cursorIndex - 1, so cursorIndex must be at
                // least 1 here; it replaces the "***" marker in the template.
                String price = new StringBuffer().append("").append(thresholds[cursorIndex - 1]).toString();
                showMessage(-1, replaceAll(template, "***", formatPrice(price)), 206, 2);
            } else if (subState == 5) {
                playSound(13);
                audienceSecondAnim.setSequence(1, 1);
                audienceAnim.setSequence(1, 1);
            }

            ++subState;
            activeSprite.reset();
            activeSprite.setSequence(animFrames, 1);
        }
    }

}
