/*
 * Runs one Canvas screen of a board game whose state lives almost entirely in static fields, with
 * separate tick and draw methods keyed on phase counters. On the board screen (lineStep) the
 * cursor moves over grid, a table of 1-based tile ids, and skips ids already marked in flags.
 * Confirming swaps the held tile for the one under the cursor, and updateSlide then animates the
 * item panel before opening a dialog. In a second phase (cursorStep), drawButtons and drawIcons
 * render 24 value labels in two columns, revealed one by one, and updateIdle times that reveal.
 * The end-of-round sequence (dialogStep) pages through dialog text, then shows filled-in
 * best-score messages and a congratulation animation.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class Game extends Canvas implements Runnable {

    public static Game instance;

    public static long startTime = 0L;

    public static String[] textLines;

    public static int idleTicks = 0;

    public static Random random = new Random();

    public static int pageStep = 2;

    public static int pageIndex = 0;

    public static SpriteSheet font = null;

    /**
     * Evaluated once, when the class is initialised, so GloftAPOAL.instance must already be set
     * before Game is first touched, or the cast and call fail.
     */
    public static final String hasScoreSending = ((MIDlet) GloftAPOAL.instance).getAppProperty("HAS-SCORE-SENDING");

    public static boolean scoreSent = false;

    public static int scoreSendMode = 0;

    private static boolean initialized = false;

    private static SpriteSheet menuSprite = null;

    private static SpriteSheet labelFont = null;
    public static AnimationPlayer waitingAnim = null;
    public static SpriteSheet boardSprite = null;
    public static SpriteSheet boardSprites = null;
    public static SpriteSheet backPanel = null;
    public static SpriteSheet frameSprite = null;
    public static SpriteSheet bannerPainter = null;
    private static SpriteSheet digitSprite = null;
    private static SpriteSheet bottomSprite = null;
    private SpriteSheet overlaySprite = null;
    private SpriteSheet labelSprite = null;
    /**
     * Seven animation slots: drawIcons uses slots 0 up to pendingIndices.length - 1, and
     * drawButtons draws every static label with slot 6, so pendingIndices must never hold more
     * than seven entries.
     */
    private AnimationPlayer[] cells = new AnimationPlayer[7];
    private static SpriteSheet hudSprite = null;
    private static SpriteSheet bgSprite = null;
    private static AnimationPlayer congratsAnim = null;
    private static AnimationPlayer cheerAnim = null;
    private static int mode = 1;
    private static boolean finished = false;
    private static boolean flagN = false;
    /**
     * Slot index into levelScores2 of the tile currently held, or -1 before the first pick.
     */
    private static int selectedSlot = -1;
    /**
     * Zero-based tile index of the held tile; a swap reads flags[cursorOffset] through
     * lastInputId, so this must already be a valid index before the first confirm on the board.
     */
    private static int cursorOffset = -1;
    /**
     * Always set to cursorOffset + 1, the tile's id in the 1-based form stored in grid.
     */
    private static int cursorEnd = -1;
    private static int levelIndex = 1;
    private static int lastDelay = 0;
    /**
     * Despite its name, it carries the y coordinate of the label row that drawAt should redraw;
     * drawButtons and drawIcons set it just before drawAt reads it.
     */
    private static int fadeTimer = 0;
    private static int focusIndex = 0;
    /**
     * Label-screen phase: 1 draws the static columns, 2 also draws the highlighted or revealed
     * entries and lets updateIdle run.
     */
    private static int cursorStep = 1;
    public static int frameCounter;
    public static int keyMaskReleased;
    public static int eventCounter = 0;
    private static boolean firstFrame = true;
    public static int fadeAlpha = 0;
    private static int subState = 1;
    public static int hintIndex = -1;
    public static int moves = 0;
    private static int itemTier;
    public static boolean attractPlayerSide;
    /**
     * Indexed by tile id minus one; true means that tile is taken, and the cursor skips it.
     */
    public static final boolean[] flags;
    /**
     * Indexed by slot (0-23); true marks a slot whose tile is taken, and drawButtons greys it out
     * unless it is the held slot or still pending reveal.
     */
    public static final boolean[] flagTable;
    /**
     * Maps a zero-based tile index to its slot in levelScores2 and flagTable.
     */
    public static final int[] answerOrder;
    /**
     * 24 values shown in two columns: slots 0-11 on the left, slots 12-23 on the right.
     */
    public static final int[] levelScores2;
    /**
     * Row of the board cursor in grid; blinkTimer holds its column.
     */
    private static int gridRow;
    private static int blinkTimer;
    /**
     * Rows of 1-based tile ids; rows may differ in length, which is why every row change re-clamps
     * the column.
     */
    private static final int[][] grid;
    public static int dropCounter;
    private int cellX = 0;
    public static boolean dirty;
    private static int bannerX;
    public static boolean bonusEnabled;
    /**
     * Board-screen phase: 1 moves the cursor, 2 runs the panel slide, 3 waits for cheerAnim and
     * then picks a tile.
     */
    private int lineStep = 1;
    private int lastInputId = -1;
    private static int menuCount;
    private static int menuIndex;
    private boolean wasPressed = false;
    private boolean wasAltPressed = false;
    private int lastHintPick = 0;
    private int blinkPhase = 0;
    private int blinkIndex = 0;
    /**
     * End-of-round phase from 0 to 4, advanced by updateSubMode and drawn by drawHints.
     */
    private static int dialogStep;
    public boolean pendingAction = false;
    public int bonusIndex = 0;
    public static long bestScore3;
    public static long bestScoreLow;
    /**
     * Index into strings of the last best-score message shown.
     */
    private static int dialogText;
    /**
     * Number of best-score messages still to show; the value 1 ends the sequence.
     */
    private static int counterValue;

    public static SpriteSheet backdrop;

    public int animOffset = 0;

    public static int bonusW;

    public static int bonusX;

    public static int bonusTotal;

    public static int bonusZ;

    public int hitCount = 0;

    public int lastY = 0;

    public static String playerName;

    public static int caseMode;

    public static int answerSlot;

    public static int charCount;

    public static int charPos;

    public static int buyMode;

    private static boolean hasBonus;

    public static boolean inBonusMode;

    public static boolean hardMode;

    private static String currentTheme;
    /**
     * Slots revealed in turn in hardMode; null outside a reveal, and cleared by updateIdle once
     * the reveal is confirmed.
     */
    private int[] pendingIndices;
    private int menuCursor = 1;
    private int betTotal = 0;
    private boolean keyLocked = false;
    private int entryPhase = 0;
    public static String[] strings;

    /**
     * Advances the board screen by one tick. Only one direction or confirm key is handled per tick
     * because of the else-if chain, and after it the slide or state refresh runs depending on
     * lineStep.
     */
    private void handleInput() {
        if (lineStep == 1) {
            // Horizontal step with wrap-around: if the column falls below 0 it jumps to the row's
            // last index, and then it keeps stepping while the tile under it is already flagged.
            if (isKeyHeld(4112, false)) {
                blinkTimer--;
                if (blinkTimer < 0) {
                    blinkTimer = grid[gridRow].length - 1;
                }
                while (flags[grid[gridRow][blinkTimer] - 1]) {
                    blinkTimer--;
                    if (blinkTimer < 0) {
                        blinkTimer = grid[gridRow].length - 1;
                    }
                }
                playSfx(13);
            } else if (isKeyHeld(8256, false)) {
                blinkTimer++;
                if (blinkTimer > grid[gridRow].length - 1) {
                    blinkTimer = 0;
                }
                while (flags[grid[gridRow][blinkTimer] - 1]) {
                    blinkTimer++;
                    if (blinkTimer > grid[gridRow].length - 1) {
                        blinkTimer = 0;
                    }
                }
                playSfx(13);
            } else if (isKeyHeld(1028, false)) {
                // Vertical step: the row wraps, and the column is clamped to the new row's length.
                // If that tile is taken, the row is searched from the nearer end for a free tile;
                // with no free tile, it moves on to the next row in the same direction.
                gridRow--;
                if (gridRow < 0) {
                    gridRow = grid.length - 1;
                }
                if (blinkTimer >= grid[gridRow].length) {
                    blinkTimer = grid[gridRow].length - 1;
                }
                while (flags[grid[gridRow][blinkTimer] - 1]) {
                    if (blinkTimer >= grid[gridRow].length) {
                        blinkTimer = grid[gridRow].length - 1;
                    }
                    int stillSearching = 1;
                    // Picks the scan direction: in a 5-wide row a column of 3 is above 5 >> 1 = 2,
                    // so the scan runs from index 4 down; a column of 2 scans from index 0 up.
                    if (blinkTimer > grid[gridRow].length >> 1) {
                        for (int scan = grid[gridRow].length - 1; scan >= 0; scan--) {
                            if (!flags[grid[gridRow][scan] - 1]) {
                                blinkTimer = scan;
                                stillSearching = 0;
                                break;
                            }
                        }
                    } else {
                        for (int scan = 0; scan < grid[gridRow].length; scan++) {
                            if (!flags[grid[gridRow][scan] - 1]) {
                                blinkTimer = scan;
                                stillSearching = 0;
                                break;
                            }
                        }
                    }
                    if (stillSearching != 0) {
                        gridRow--;
                    }
                    if (gridRow < 0) {
                        gridRow = grid.length - 1;
                    }
                    if (blinkTimer > grid[gridRow].length - 1) {
                        blinkTimer = grid[gridRow].length - 1;
                    }
                }
                playSfx(13);
            } else if (isKeyHeld(2304, false)) {
                gridRow++;
                if (gridRow > grid.length - 1) {
                    gridRow = 0;
                }
                if (blinkTimer >= grid[gridRow].length) {
                    blinkTimer = grid[gridRow].length - 1;
                }
                // Going in this direction also refuses to land on the tile whose slot is the one
                // already held.
                while (flags[grid[gridRow][blinkTimer] - 1] || selectedSlot == answerOrder[grid[gridRow][blinkTimer] - 1]) {
                    if (blinkTimer >= grid[gridRow].length) {
                        blinkTimer = grid[gridRow].length - 1;
                    }
                    int stillSearching = 1;
                    if (blinkTimer > grid[gridRow].length >> 1) {
                        for (int scan = grid[gridRow].length - 1; scan >= 0; scan--) {
                            if (!flags[grid[gridRow][scan] - 1]) {
                                blinkTimer = scan;
                                stillSearching = 0;
                                break;
                            }
                        }
                    } else {
                        for (int scan = 0; scan < grid[gridRow].length; scan++) {
                            if (!flags[grid[gridRow][scan] - 1]) {
                                blinkTimer = scan;
                                stillSearching = 0;
                                break;
                            }
                        }
                    }
                    if (stillSearching != 0) {
                        gridRow++;
                    }
                    if (gridRow > grid.length - 1) {
                        gridRow = 0;
                    }
                    if (blinkTimer > grid[gridRow].length - 1) {
                        blinkTimer = grid[gridRow].length - 1;
                    }
                }
                playSfx(13);
            } else if (isKeyHeld(16416, false) && cellX == 0 && lineStep == 1) {
                flags[grid[gridRow][blinkTimer] - 1] = true;
                flagTable[answerOrder[grid[gridRow][blinkTimer] - 1]] = true;
                // The previous tile index is kept so the slide can still draw the outgoing item
                // and so its flags can be cleared below.
                lastInputId = cursorOffset;
                selectedSlot = answerOrder[grid[gridRow][blinkTimer] - 1];
                cursorOffset = grid[gridRow][blinkTimer] - 1;
                cursorEnd = grid[gridRow][blinkTimer];
                buildGrid();
                flags[lastInputId] = false;
                flagTable[answerOrder[lastInputId]] = false;
                lineStep = 2;
            }
        } else if (lineStep == 3 && cheerAnim.isFinished()) {
            if (!attractPlayerSide) {
                refreshState();
                // Automatic pick: it performs the same swap as a manual confirm, but with a tile
                // index chosen by randomPoolEntry.
                int emptyIndex = randomPoolEntry();

                flags[emptyIndex] = true;
                flagTable[answerOrder[emptyIndex]] = true;
                lastInputId = cursorOffset;
                selectedSlot = answerOrder[emptyIndex];
                cursorOffset = emptyIndex;
                cursorEnd = emptyIndex + 1;
                buildGrid();
                flags[lastInputId] = false;
                flagTable[answerOrder[lastInputId]] = false;
                lineStep = 2;
            } else {
                setPlayer(4);
                keyLocked = false;
                idleTicks = 0;
                itemTier = 14;
                waitingAnim.reset();
                waitingAnim.setSequence(itemTier, 1);
                subState = 8;
                idleTicks = 0;
                dirty = true;
                // The number of remaining tiles is countFreeTiles() + 1; when that is exactly 2,
                // an extra sentence from strings[134] is appended to the dialog.
                int remaining = countFreeTiles() + 1;
                String message = strings[84];
                if (remaining == 2) {
                    showDialog(-1, new StringBuffer().append(message).append(" ").append(strings[134]).toString(), 220, 2);
                } else {
                    showDialog(-1, message, 220, 2);
                }
            }
        }
        // This key is checked in every phase, after the phase-specific handling above.
        if (isKeyHeld(32768, false)) {
            handleInput2();
        }

        // During the slide, the state refresh is skipped; it runs only while the cursor is being
        // moved.
        if (lineStep == 2) {
            updateSlide();
            return;
        }
        if (lineStep == 1) {
            refreshState();
        }
    }

    /**
     * Draws the board screen for the current lineStep; any other value draws nothing.
     */
    private void drawLabels(Graphics graphics) {
        switch (lineStep) {
            default:
                return;
            case 1:
                drawGameScreen(graphics);
                drawBoardOverlay(graphics);
                backdrop.drawFrame(graphics, 0, 120, 0, 0, 0, 0);
                // Draws a frame over the lower area from y 120 to 300, then fills it with black
                // inset by one pixel to leave a border.
                fillRecord(Integer.MAX_VALUE);
                drawTiledImage(graphics, 0, 120, 240, 180);
                graphics.setColor(0);
                graphics.fillRect(0, 121, 240, 178);
                drawMessage2(graphics);
                font.setFrame(0);
                drawSoftKeys(graphics, 44, 46);
                break;
            case 2:
                firstFrame = false;
                if (hardMode) {
                    drawGameScreenAlt(graphics);
                } else {
                    drawGameScreen(graphics);
                }
                // While the outgoing item is still sliding, lastInputId is set, so the previous
                // tile's image is drawn instead of the new one.
                int shownCursor = cursorOffset;
                if (lastInputId != -1) {
                    shownCursor = lastInputId;
                }
                if (caseMode == 1) {
                    hudSprite.drawModuleAnchored(graphics, 48, 0, menuCount, menuIndex, 0, 0, 0);
                } else {
                    hudSprite.drawModuleAnchored(graphics, 49, 0, menuCount, menuIndex, 0, 0, 0);
                }
                // Item images are sprite modules starting at 24, one per tile index, drawn at the
                // sliding x in menuCount.
                hudSprite.drawModuleAnchored(graphics, 24 + shownCursor, 0, menuCount, menuIndex, 0, 0, 0);
                // The prompt banner appears only once the panel has settled at x 129.
                if (menuCount <= 129) {
                    fillRecord(Integer.MAX_VALUE);
                    drawTiledImage(graphics, 0, 270, 240, 28);
                    // 0xB2000000: translucent black
                    fillRecord(-1308622848);
                    drawTiledImage(graphics, 0, 271, 240, 26);
                    font.setFrame(3);
                    // Blinks the prompt: it is drawn on frames 6-9 of every 10.
                    if (frameCounter % 10 > 5) {
                        font.drawString(graphics, strings[140], 120, 284, 3);
                    }
                }
                drawSoftKeys(graphics, 44, 46);
                break;
            case 3:
                drawGameScreenAlt(graphics);
                drawBoardOverlay(graphics);
                cheerAnim.setPosition(0, 160);
                cheerAnim.draw(graphics);
                font.setFrame(0);
                drawSoftKeys(graphics, 44, 46);
                break;
        }
    }

    /**
     * Animates the item panel: first it moves the old item right by 10 px per tick until it is off
     * the 240-px screen, then it moves the new one left by 10 px per tick to x 129 and waits for
     * confirm.
     */
    private void updateSlide() {
        int slotWidth = hudSprite.getAnchorX(hudSprite.getModuleIndex(24, 0));
        // Half the module width is subtracted so that the slide-out continues until the item's
        // left half has cleared x 240.
        if (menuCount - (slotWidth >> 1) < 240 && lastInputId != -1) {
            menuCount += 10;
            return;
        }
        lastInputId = -1;
        // Overshooting past 129 is clamped, so the panel always rests at exactly 129.
        if (menuCount <= 129) {
            menuCount = 129;
            if (!isKeyHeld(16416, false)) {
                return;
            }
            setPlayer(4);
            keyLocked = false;
            idleTicks = 0;
            itemTier = 14;
            waitingAnim.reset();
            waitingAnim.setSequence(itemTier, 1);
            subState = 8;
            idleTicks = 0;
            dirty = true;
            // The remainder lies between -5 and 5, so after Math.abs the value is 0-5, selecting
            // one of strings[85] to strings[90].
            hintIndex = Math.abs(random.nextInt() % 6);
            // The tile number in the message is 1-based: cursorOffset + 1.
            String message = new StringBuffer().append(strings[83]).append(cursorOffset + 1).append(". ").append(strings[84]).append(" ").append(strings[85 + hintIndex]).toString();
            int remaining;
            if ((remaining = countFreeTiles() + 1) == 2) {
                showDialog(-1, new StringBuffer().append(message).append(" ").append(strings[134]).toString(), 220, 2);
                return;
            }
            showDialog(-1, message, 220, 2);
            return;
        }
        menuCount -= 10;
    }

    /**
     * Picks a random remark. The first two branches follow the wasPressed and wasAltPressed flags
     * (cleared by showResultMessage); the rest depend on which of the top slots 19-23 are taken or
     * held.
     */
    private String randomHintText() {
        if (wasPressed && !wasAltPressed) {
            if (levelIndex != 1) {
                return strings[93 + Math.abs(random.nextInt() % 4)];
            }
            // With levelIndex 1, the remark is always strings[97]; other levels draw from 93-96.
            return strings[97];
        }
        if (wasAltPressed && !wasPressed) {
            return strings[98 + Math.abs(random.nextInt() % 4)];
        }
        if (!flagTable[23] && selectedSlot != 23 || selectedSlot == 23 && flagTable[23]) {
            return strings[102 + Math.abs(random.nextInt() % 4)];
        }
        if (flagTable[23] && selectedSlot != 23 || flagTable[22] || flagTable[21] || flagTable[20] || flagTable[19]) {
            if (!flagTable[23] && selectedSlot != 23 || !flagTable[22] || !flagTable[21] || !flagTable[20] || !flagTable[19]) {
                int pick;
                // pick a line different from the previous one
                while ((pick = Math.abs(random.nextInt()) % 3) == lastHintPick) ;
                // Stored so that the next call cannot repeat the same line.
                lastHintPick = pick;
                return strings[112 + lastHintPick];
            }
            return strings[109 + Math.abs(random.nextInt() % 3)];
        }
        return strings[106 + Math.abs(random.nextInt() % 3)];
    }

    /**
     * Returns one of three random strings: 212-214 without a bonus, or 215-217 with one.
     */
    private static String randomTitle() {
        int unused = 0;
        int base;
        if (!hasBonus) {
            base = 212;
        } else {
            base = 215;
        }
        return strings[base + Math.abs(random.nextInt() % 3)];
    }

    /**
     * Draws the label screen. When drawButtons switches cursorStep from 1 to 2 (mode 2, not
     * hardMode), the second block also runs in the same call, so the highlight appears without a
     * one-frame gap.
     */
    private void drawPlayers(Graphics graphics) {
        if (cursorStep == 1) {
            drawBackground(graphics);
            drawTopBar(graphics);
            drawButtons(graphics);
        }
        if (cursorStep != 2) {
            return;
        }
        drawBackground(graphics);
        if (!hardMode) {
            drawTopBar(graphics);
        }
        drawButtons(graphics);
        if (!hardMode) {
            firstFrame = false;
        }
        if (hardMode) {
            drawIcons(graphics);
        } else {
            drawAt(graphics, focusIndex, 0);
        }
        int slot = 0;
        if (hardMode && pendingIndices != null) {
            slot = pendingIndices.length - 1;
        }
        // Soft keys appear only after the last used cell animation has finished and dropCounter
        // has reached 105.
        if (cells[slot].isFinished() && dropCounter >= 105) {
            drawSoftKeys(graphics, 40, 46);
        }
    }

    /**
     * True only in hardMode while a reveal is pending and value is one of its slots; such slots
     * are not drawn greyed.
     */
    private boolean isInLayout(int value) {
        if (hardMode && pendingIndices != null) {
            for (int j = 0; j < pendingIndices.length; j++) {
                if (value == pendingIndices[j]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Draws 12 rows, starting at y 45 and spaced 21 px apart (the last row is at y 276), with slot
     * i on the left and i + 12 on the right. It skips the focused slot and leaves its row y in
     * fadeTimer for drawAt.
     */
    private void drawButtons(Graphics graphics) {
        int y = 45;
        int anchor = labelSprite.getAnchorX(labelSprite.getModuleIndex(2, 0));
        for (int index = 0; index < 12; index++) {
            int state = 0;
            if (index != focusIndex) {
                if (flagTable[index] && index != selectedSlot && !isInLayout(index)) {
                    state = 2;
                }
                String label;
                if (index < 1) {
                    // Slot 0 has its own text format; slots 1, 3 and 5 take their text from string
                    // tables offset by bonusIndex, and every other slot shows its value through
                    // formatScore.
                    label = new StringBuffer().append("0,0").append(levelScores2[index]).append("}").toString();
                } else if (index == 1) {
                    label = strings[455 + bonusIndex];
                } else if (index == 3) {
                    label = strings[477 + bonusIndex];
                } else if (index == 5) {
                    label = strings[499 + bonusIndex];
                } else {
                    label = formatScore(new StringBuffer().append("").append(levelScores2[index]).toString());
                }
                // Every static label reuses cell slot 6.
                drawItemLabel(graphics, state, 0, y, 0 + (anchor >> 1), label, 6);
            } else {
                fadeTimer = y;
            }
            int stateRight = 3;
            if (index + 12 != focusIndex) {
                if (flagTable[index + 12] && index + 12 != selectedSlot && !isInLayout(index + 12)) {
                    stateRight = 5;
                }
                drawItemLabel(graphics, stateRight, 240 - anchor, y, 240 - (anchor >> 1), formatScore(new StringBuffer().append("").append(levelScores2[index + 12]).toString()), 6);
            } else {
                fadeTimer = y;
            }
            y += 21;
        }
        if (!hardMode) {
            // In mode 2 the call only moves the screen to the reveal phase and draws no soft keys.
            if (mode == 1) {
                drawSoftKeys(graphics, 46, 41);
                return;
            }
            if (mode == 2) {
                blinkIndex = 0;
                cursorStep = 2;
                return;
            }
            return;
        }
        if (cursorStep == 1) {
            drawSoftKeys(graphics, 46, 41);
        }
    }

    /**
     * Restarts the reveal from its first entry; pendingIndices must be non-null here.
     */
    private void resetPending() {
        blinkPhase = 0;
        blinkIndex = 0;
        for (int i = 0; i < pendingIndices.length; i++) {
            cells[i].setSequence(0, 1);
        }
    }

    /**
     * Reveals the pending slots one by one: each call draws entries 0 through blinkIndex, and
     * blinkIndex grows every third call. With three entries, calls 1-3 show one, calls 4-6 show
     * two, and later calls show all three.
     */
    private void drawIcons(Graphics graphics) {
        for (int i = 0; i < pendingIndices.length && i <= blinkIndex; i++) {
            int y = 45;
            // Finds the row y of the slot by walking the 12 rows, matching either column.
            for (int j = 0; j < 12; j++) {
                if (j == pendingIndices[i]) {
                    fadeTimer = y;
                    break;
                }
                if (j + 12 == pendingIndices[i]) {
                    fadeTimer = y;
                    break;
                }
                y += 21;
            }
            drawAt(graphics, pendingIndices[i], i);
        }
        if (blinkPhase < 2) {
            blinkPhase++;
        } else {
            blinkPhase = 0;
            blinkIndex++;
        }
        // Clamps so the last entry stays shown and the index never runs past the array.
        if (blinkIndex >= pendingIndices.length) {
            blinkIndex = pendingIndices.length - 1;
        }
    }

    /**
     * Redraws one slot in highlight style at row fadeTimer. It first restores the background under
     * that half-row (120 x 18) through a clip, then resets the clip to the full 240 x 320 screen.
     */
    private void drawAt(Graphics graphics, int slot, int index) {
        Object placeholder = null;
        int anchor = labelSprite.getAnchorX(labelSprite.getModuleIndex(2, 0));
        if (slot < 12) {
            String label;
            if (slot < 1) {
                label = new StringBuffer().append("0,0").append(levelScores2[slot]).append("}").toString();
            } else if (slot == 1) {
                label = strings[455 + bonusIndex];
            } else if (slot == 3) {
                label = strings[477 + bonusIndex];
            } else if (slot == 5) {
                label = strings[499 + bonusIndex];
            } else {
                label = formatScore(new StringBuffer().append("").append(levelScores2[slot]).toString());
            }
            graphics.setClip(0, fadeTimer, 120, 18);
            drawBackground(graphics);
            graphics.setClip(0, 0, 240, 320);
            // The text is added only once the cell's animation has finished, so the value appears
            // after the highlight settles.
            if (cells[index].isFinished()) {
                drawItemLabel(graphics, 1, 0, fadeTimer, 0 + (anchor >> 1), label, index);
                return;
            }
            drawItemLabel(graphics, 1, 0, fadeTimer, 0 + (anchor >> 1), null, index);
            return;
        }
        String label = formatScore(new StringBuffer().append("").append(levelScores2[slot]).toString());
        graphics.setClip(120, fadeTimer, 120, 18);
        drawBackground(graphics);
        graphics.setClip(0, 0, 240, 320);
        if (cells[index].isFinished()) {
            drawItemLabel(graphics, 4, 240 - anchor, fadeTimer, 240 - (anchor >> 1), label, index);
            return;
        }
        drawItemLabel(graphics, 4, 240 - anchor, fadeTimer, 240 - (anchor >> 1), null, index);
    }

    /**
     * Sets the cell's sequence to state and draws it. Label text is centred at rightX, 9 px below
     * y. The font frame follows the state: 0 uses frame 2, 3 uses frame 1, and 1, 2, 4 and 5 use
     * frame 4; any other state keeps the current frame.
     */
    private void drawItemLabel(Graphics graphics, int state, int x, int y, int rightX, String label, int slot) {
        cells[slot].setSequence(state, 1);
        cells[slot].setPosition(x, y);
        cells[slot].draw(graphics);
        if (label != null) {
            if (state == 0) {
                font.setFrame(2);
            } else if (state == 3) {
                font.setFrame(1);
            } else if (state == 2 || state == 5 || state == 1 || state == 4) {
                font.setFrame(4);
            }
            font.drawString(graphics, label, rightX, y + 9, 3);
            // Restores the default frame so that later text is not drawn in this style.
            font.setFrame(0);
        }
    }

    private void showResultMessage() {
        int attempts = countFreeTiles() + 1;
        // The count shown is 24 minus the remaining tiles, and the random remark follows the "^"
        // separator.
        String message = new StringBuffer().append(24 - attempts).append(strings[92]).append("^").append(randomHintText()).toString();
        if (hardMode) {
            int roll = Math.abs(random.nextInt() % 4);
            int textIndex;
            // hardMode uses one of four lines: 356-359 when the outcome is good, 360-363
            // otherwise, with "$$$" replaced by currentTheme.
            if (isGoodOutcome()) {
                textIndex = 356 + roll;
            } else {
                textIndex = 360 + roll;
            }
            showDialog(-1, replaceAll(strings[textIndex], "$$$", currentTheme), 220, 2);
        } else {
            showDialog(91, message, 220, 2);
        }
        wasPressed = false;
        wasAltPressed = false;
    }

    /**
     * Times the reveal phase. lastDelay rises every fourth tick until it exceeds 5, which takes
     * about 24 ticks; dropCounter then climbs by 5 per tick to 105, which takes 21 ticks; after
     * that the code waits for the last cell animation and the confirm mask.
     */
    private void updateIdle() {
        int last = 0;
        if (hardMode && pendingIndices != null) {
            last = pendingIndices.length - 1;
        }
        if (cursorStep != 2) {
            return;
        }
        if (lastDelay <= 5) {
            // Post-increment: idleTicks values 0-2 fail the test and 3 passes, so lastDelay steps
            // once every four calls.
            if (idleTicks++ > 2) {
                lastDelay++;
                idleTicks = 0;
            }
            return;
        }
        if (dropCounter < 105) {
            dropCounter += 5;
            idleTicks = 0;
            return;
        }
        if (!cells[last].isFinished() || !isKeyHeld(49184, false)) {
            return;
        }
        dropCounter = 0;
        idleTicks = 0;
        fadeTimer = 0;
        lastDelay = 0;
        // Without flagN, the code returns to the banner in mode 3; with it, the result dialog
        // opens and the reward is stored in moves.
        if (!flagN) {
            setPlayer(2);
            bonusEnabled = false;
            bannerX = 321;
            mode = 3;
        } else {
            showResultMessage();
            idleTicks = 0;
            focusIndex = -1;
            setPlayer(4);
            subState = 2;
            itemTier = 23;
            waitingAnim.setSequence(itemTier, 1);
            moves = computeReward();
        }
        pendingIndices = null;
    }

    /**
     * Runs the reveal timer first; in phase 2, a held confirm mask has already been handled there,
     * so nothing more happens this tick.
     */
    private void processTick() {
        updateIdle();
        if (cursorStep == 2) {
            if (isKeyHeld(49184, false)) {
                return;
            }
        } else if (cursorStep == 1 && isKeyHeld(65536, false)) {
            idleTicks = 0;
            fadeTimer = 0;
            if (hardMode) {
                setPlayer(10);
                menuCursor = 1;
                return;
            }
            if (subState == 7 || subState == 9) {
                setPlayer(4);
                return;
            }
            if (mode == 1 && !hardMode) {
                setPlayer(2);
                bonusEnabled = false;
                bannerX = 321;
                mode = 3;
            }
        }
    }

    /**
     * Draws the end-of-round screen for dialogStep: step 1 shows strings[160] wrapped to 220 px
     * and centred at x 120, steps 2 and 3 show the panel with waitingAnim, and step 4 shows
     * congratsAnim. The overlay is drawn in every step except 2.
     */
    private void drawHints(Graphics graphics) {
        if (dialogStep != 2) {
            drawOverlay(graphics);
        }
        int moveCount = moves;
        if (hardMode) {
            moveCount = betTotal;
        }
        int counter = 0;
        int tierValue;
        // Slots above 2 hold values that are scaled by 100 here. With selectedSlot at its initial
        // -1, Math.abs makes this read levelScores2[1].
        if (selectedSlot > 2) {
            tierValue = levelScores2[Math.abs(selectedSlot)] * 100;
        } else {
            tierValue = levelScores2[Math.abs(selectedSlot)];
        }
        int[] stats = {tierValue, moveCount};
        if (dialogStep != 0) {
            if (dialogStep != 1) {
                if (dialogStep == 2 || dialogStep == 3) {
                    drawPanel(graphics);
                    waitingAnim.setPosition(0, 0);
                    waitingAnim.draw(graphics);
                } else if (dialogStep == 4) {
                    congratsAnim.draw(graphics);
                }
            } else {
                font.setFrame(3);
                String text = font.wrapText(strings[160], 220);
                font.drawMultilineString(graphics, text, 120, 40, 3, 0, text.length());
                drawFrameBg(graphics);
            }
        }
        drawSoftKeys(graphics, 44, 46);
        font.setFrame(0);
    }

    /**
     * Steps the end-of-round sequence; each step waits for its own key or animation before setting
     * the next dialogStep.
     */
    private void updateSubMode() {
        if (dialogStep == 0) {
            dialogStep = 1;
            resetSlide();
            firstFrame = false;
        } else if (dialogStep == 1) {
            // Step 1 does nothing once finished is set; otherwise it opens the hardMode entry
            // screen (state 12) or the score screen, then saves the result.
            if (!finished) {
                if (hardMode) {
                    entryPhase = 0;
                    setPlayer(12);
                    fadeAlpha = 0;
                } else {
                    showScoreScreen();
                }
                saveResult();
            }
        } else if (dialogStep == 2) {
            // pendingAction is consumed here, so the score history is pushed only once per set.
            if (pendingAction) {
                pendingAction = false;
                pushScoreHistory();
            }
            if (isKeyHeld(16416, false)) {
                playSfx(11);
                // Pages through textLines pageStep lines at a time; only after the last page do
                // the best-score messages start.
                if (pageIndex + pageStep < textLines.length) {
                    pageIndex += pageStep;
                    waitingAnim.reset();
                    waitingAnim.setSequence(itemTier, 1);
                } else if (counterValue > 1) {
                    dialogText++;
                    String key = strings[dialogText];
                    long unusedLong = 0L;
                    long bestScore;
                    if (inBonusMode) {
                        bestScore = bestScore3;
                    } else {
                        bestScore = bestScoreLow;
                    }
                    String template = replaceAll(key, "***", formatScore(new StringBuffer().append("").append(bestScore).toString()));
                    String filled = replaceAll(template, "$$$", playerName);
                    // showDialog changes dialogText, so keep the current index
                    int savedDialogIndex = dialogText;
                    showDialog(-1, filled, 220, 2);
                    dialogText = savedDialogIndex;
                    waitingAnim.reset();
                    waitingAnim.setSequence(itemTier, 1);
                    counterValue--;
                } else if (counterValue == 1) {
                    // At 1, the messages end: waitingAnim switches to sequence 11 and the next
                    // press is handled by step 3.
                    dialogStep = 3;
                    waitingAnim.reset();
                    itemTier = 11;
                    waitingAnim.setSequence(itemTier, 1);
                    playSfx(16);
                }
            }
        } else if (dialogStep == 3) {
            // Either the animation ending or a confirm press skips ahead to the congratulation
            // animation, which is centred at 120, 160.
            if (waitingAnim.isFinished() || isKeyHeld(16416, false)) {
                dialogStep = 4;
                firstFrame = false;
                idleTicks = 0;
                congratsAnim.reset();
                congratsAnim.setSequence(0, 1);
                congratsAnim.setPosition(120, 160);
            }
        } else if (dialogStep == 4 && congratsAnim.isFinished()) {
            showStartDialog();
        }
        if (isKeyHeld(32768, false)) {
            handleInput2();
        }
    }
}
