/*
 * Runs the cell picker, the two sliding boards and message paging for the game canvas, with all
 * state kept in shared static fields. shuffleCellValues deals the values 0..23 across 24 slots,
 * and fillGridIndexes lays those slots into the rows of levelMap. It must run after the shuffle,
 * because it reads cellValues2 to skip the slot holding currentLevel. updateCursorInput moves the
 * cursor (cursorRow2, chunkCount) over cells that are not revealed. A pick goes through
 * revealSelectedCell, which updates cellRevealed, enabledFlags and the countdown for the current
 * level, then chooses the next screen or message. paintCells2 draws the same grid from the same
 * fields, and advanceMessagePage pages messageLines through offset and mode.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Cell picker grid, the sliding boards and message paging of the game canvas.
public final class Screen extends Canvas implements Runnable {

    public static Screen instance;
    public static String[] messageLines;   // lines of the message being paged
    /**
     * Only reset to 0 and tested against 20 here. Paging and the end-of-message step wait until it
     * passes 20, so each page stays up for at least that many ticks.
     */
    public static int stateTimer = 0;
    public static int frameCounter = 0;
    public static Random random = new Random();
    /**
     * Starts at 2 and drops to 1 after the first advance. With 5 lines, offset goes 0 to 2, then
     * 3, then 4, and at 4 + 1 = 5 the message counts as done.
     */
    public static int mode = 2;             // lines advanced per message page
    public static int offset = 0;           // first visible message line
    public static Sprite font = null;       // text sheet
    public static int auxValue = 0;
    private static boolean stateFlag = false;
    private static boolean optionFlag = false;
    private static boolean toggleFlag = false;
    private static Sprite backdrop = null;
    private static Sprite panelSprite = null;
    private static Sprite iconSprite = null;
    public static Sprite arrowImage = null;
    public static Sprite2 mainMenu = null;
    public static Sprite2 overlayAnim = null;
    public static Sprite2 boardLeftView = null;
    public static Sprite2 boardRightView = null;
    public static Sprite2 effectAnim = null;
    public static Sprite menuSprite = null;
    private Sprite boardSprite = null;
    private static Sprite barSprite = null;
    private static Sprite frameSprite = null;
    private static int stage = 1;
    private static boolean confirmed = false;
    private static boolean finishedFlag = false;
    /**
     * When set, fillGridIndexes leaves the slot holding this value out of levelMap, and
     * rebuildFreeList leaves it out of the free count.
     */
    private static int currentLevel = -1;   // cell value that cannot be picked, -1 for none
    private static int lastCol = -1;
    private static int difficultyLevel = 1;
    /**
     * How many picks each step of difficultyLevel needs, read through countdown. The entries add
     * up to 23, one fewer than the 24 slots, so a full run leaves one cell unpicked.
     */
    private static final int[] difficultyCounts =
            {6, 5, 4, 3, 1, 1, 1, 1, 1};
    /**
     * Picks left in the current level. It starts at the first entry (6) and is reloaded from the
     * next entry when it falls below 1.
     */
    private static int countdown = difficultyCounts[0];
    private static String pageText = null;
    private static int hintCount = 0;
    private static int chosenValue = 0;
    private static int difficulty = 1;
    private static Sprite bannerTiles = null;
    private static Sprite2 cursor = null;   // posable sprite for the picker highlight
    private boolean confirmPending = false;
    private static boolean firstRun = true;
    private static int loadingStep = 1;
    public static int roundCount = 0;
    public static int medal;
    public static boolean reelsAligned;
    public static boolean lockedControls;
    public static int slideDistance;
    private static int animTimer;
    public static int rankValue;
    public static boolean randomTurn;
    /**
     * Indexed by slot, meaning the position in cellValues2.
     */
    public static final boolean[] cellRevealed;
    /**
     * Indexed by cell value rather than by slot, except in shuffleCellValues, which clears all 24
     * entries in slot order.
     */
    public static final boolean[] enabledFlags;
    /**
     * Maps slot to value. After shuffleCellValues it holds a permutation of 0..23, so every value
     * has exactly one slot.
     */
    public static final int[] cellValues2;
    public static int[] cellLabelIds;
    /**
     * Indexed by cell value. It gives the rankValue a pick reports.
     */
    public static final int[] levelValues;
    private static int cursorRow2;          // picker grid row
    private static int chunkCount;          // picker grid column
    /**
     * Holds 1-based slot numbers in row order, so every lookup subtracts 1 before indexing
     * cellRevealed, cellValues2 or cellLabelIds.
     */
    private static final int[][] levelMap;
    /**
     * Number of slots that are not revealed and do not hold currentLevel. rebuildFreeList
     * recomputes it, and paintCells2 shows it as "n / 24".
     */
    private int freeCount = 24;
    /**
     * The first freeCount entries are the slot indexes counted in freeCount, in ascending order.
     */
    private int[] freeIndexes = new int[24];
    private int inputLock = 0;
    public static boolean needsRedraw;
    private static int bonusTimer;
    public static boolean dialogPending;
    private int animFrame2 = 1;
    private boolean paintPending = false;
    private boolean inputPending = false;
    public int levelIndex2 = 0;
    private static int messagePage;
    private static int messagePagesLeft;
    private static boolean paused;
    public int resultValue = 0;
    public static int scrollX;
    public static int scrollY;
    public int selectionIndex = 0;
    public static int markerX;
    public static int markerY;
    private static int savedRoundCount;
    private static boolean guessed;
    public static boolean bonusAwarded;
    private static int pendingPrompt;
    private int menuCursor = 1;
    private int menuMode = 1;
    public static String[] strings;
    public static boolean cheatUnlockAll;
    public static boolean cheatMaxStats;
    public static boolean cheatFreeze;

    /**
     * Horizontal gap between picker tiles. Row width is tiles times (tile width + gap), minus one
     * trailing gap.
     */
    private static final int TILE_GAP = 12;
    private static final int PICKER_TOP = 98;
    private static final int SLOT_COUNT = 24;

    // key masks passed to the key check
    private static final long KEY_LEFT = 536870944L;
    private static final long KEY_RIGHT = 1073741952L;
    private static final long KEY_UP = 134217736L;
    private static final long KEY_DOWN = 268435968L;
    private static final long KEY_SOFTKEY_LEFT = 2147483712L;
    private static final long KEY_SOFTKEY_RIGHT = 4294967296L;
    private static final long KEY_SOFTKEY_MIDDLE = 8589934592L;

    /**
     * Called while a message is shown. If the next page still starts inside messageLines, it waits
     * for stateTimer to pass 20, then advances offset and restarts the mainMenu animation.
     * Otherwise it moves on to the next message index while messagePagesLeft stays positive, or
     * after the wait it either jumps to screen 10 when bonusAwarded or sets loadingStep 4.
     */
    private void advanceMessagePage() {
        if (offset + mode < messageLines.length) {
            if (stateTimer > 20) {
                offset += mode;
                stateTimer = 0;
                animTimer = 28;
                mainMenu.reset();
                mainMenu.setAnimation(animTimer, 1);
                // After the first advance pages move one line at a time, so the second line of
                // each page becomes the first line of the next.
                mode = 1;
                firstRun = true;
            }
        } else {
            // The decrement runs on every call that reaches this branch, including the calls that
            // fall through to wait on stateTimer.
            if (--messagePagesLeft > 0 && !bonusAwarded) {
                messagePage++;
                showMessage(messagePage, "", 220, 2);
                animTimer = 28;
                mainMenu.reset();
                mainMenu.setAnimation(animTimer, 1);
                return;
            }
            if (stateTimer > 20) {
                if (bonusAwarded) {
                    setScreen(10);
                    frameCounter = 0;
                    menuMode = 6;
                    menuCursor = 1;
                    firstRun = false;
                    beginNextPhase();
                    return;
                }
                stateTimer = 0;
                loadingStep = 4;
                animTimer = 29;
                mainMenu.setAnimation(animTimer, 1);
            }
        }
    }

    /**
     * Latches reelsAligned once both board views finish their animations, so the cursor animation
     * is reset only once per direction change. The slide handlers clear the flag when the
     * direction flips.
     */
    private static void checkReelsAligned() {
        if (boardLeftView.isAnimationDone() && boardRightView.isAnimationDone() && !reelsAligned) {
            reelsAligned = true;
            cursor.setAnimation(0, 0);
        }
    }

    /**
     * LEFT or RIGHT, when controls are not locked, flips randomTurn and swaps the board
     * animations. Otherwise the softkeys act, or a slide in progress advances. The left softkey
     * locks controls and starts a slide. Each later call moves the chosen board 4 px until it has
     * travelled past its frame width.
     */
    private void handleSlideLeft() {
        if ((!isKeyHeld2(KEY_LEFT, false) && !isKeyHeld2(KEY_RIGHT, false)
                || lockedControls)) {
            if ((isKeyHeld2(KEY_SOFTKEY_MIDDLE, false) && !lockedControls)) {
                stateTimer = 0;
                setScreen(3);
                stage = 1;
                difficulty = 1;
            } else if (isKeyHeld2(KEY_SOFTKEY_RIGHT, false)) {
                startGame();
            } else if (isKeyHeld2(KEY_SOFTKEY_LEFT, false) && !lockedControls) {
                playSfx(9);
                slideDistance = 0;
                lockedControls = true;
            } else if (lockedControls) {
                boolean goForward = false;

                if (randomTurn) {
                    slideDistance += 4;
                    // With a frame width of 100, the 26th call gives slideDistance 104 > 100 and
                    // ends the slide.
                    goForward = (slideDistance > boardSprite
                            .frameWidth(boardSprite.frameIndex(4, 0)));
                    boardLeftView.setPosition(0 - slideDistance, 132);
                } else {
                    slideDistance += 4;
                    // Starts at the board's resting right edge (320 minus its width) and moves
                    // right. targetX passes 320 exactly when slideDistance passes the frame width,
                    // so both directions take the same number of steps.
                    int targetX = 320 - boardSprite.frameWidth(boardSprite.frameIndex(6, 0))
                            + slideDistance;
                    goForward = ((targetX) > 320);
                    boardRightView.setPosition(targetX, 132);
                }

                if (goForward) {
                    lockedControls = false;
                    // Both boards return to their resting places, 30 on the left and 290 minus the
                    // frame width on the right, before the follow-up message is shown.
                    boardLeftView.setPosition(30, 132);
                    boardRightView.setPosition(
                            290 - boardSprite.frameWidth(boardSprite.frameIndex(6, 0)), 132);

                    medal = 0;
                    if (randomTurn) {
                        stateTimer = 0;
                        loadingStep = 8;

                        animTimer = 14;
                        mainMenu.reset();
                        mainMenu.setAnimation(animTimer, 1);
                        stateTimer = 0;
                        needsRedraw = true;
                        String message = defaultLabel();
                        showMessage(-1, message, 220, 2);
                    } else {
                        // The current roundCount is stored before the message is built.
                        // loadingStep is assigned twice in this block, and the later value 8 is
                        // the one that stays.
                        savedRoundCount = roundCount;
                        guessed = true;
                        stateTimer = 0;
                        loadingStep = 1;
                        confirmed = true;

                        animTimer = 14;
                        mainMenu.reset();
                        mainMenu.setAnimation(animTimer, 1);
                        loadingStep = 8;
                        stateTimer = 0;
                        needsRedraw = true;
                        String message = defaultLabel();
                        // Appends strings[134] after the default label, which only this non-random
                        // branch does.
                        message += " " + strings[134];
                        showMessage(-1, message, 220, 2);
                    }
                }
            }
        } else {
            // Each LEFT or RIGHT press flips the direction. The cursor moves to the opposite side:
            // to 274 minus the banner width when randomTurn, to 46 otherwise.
            randomTurn = !randomTurn;
            if (randomTurn) {
                boardLeftView.setAnimation(0, 1);
                boardRightView.setAnimation(2, 1);
                cursor.setPosition(274 - bannerTiles.frameWidth(bannerTiles.frameIndex(0, 0)),
                        137);
            } else {
                boardLeftView.setAnimation(3, 1);
                boardRightView.setAnimation(1, 1);
                cursor.setPosition(46, 137);
            }
            reelsAligned = false;
            playSfx(19);
        }
    }

    /**
     * Same input and slide handling as handleSlideLeft. Here the middle softkey also requests a
     * redraw and clears firstRun, and a finished slide goes to onSlideComplete instead of building
     * a message inline.
     */
    private void handleSlideRight() {
        if ((!isKeyHeld2(KEY_LEFT, false) && !isKeyHeld2(KEY_RIGHT, false)
                || lockedControls)) {
            if ((isKeyHeld2(KEY_SOFTKEY_MIDDLE, false) && !lockedControls)) {
                stateTimer = 0;
                stage = 1;
                setScreen(3);
                difficulty = 1;
                needsRedraw = true;
                firstRun = false;
            } else if (isKeyHeld2(KEY_SOFTKEY_RIGHT, false)) {
                startGame();
            } else if (isKeyHeld2(KEY_SOFTKEY_LEFT, false) && !lockedControls) {
                lockedControls = true;
                slideDistance = 0;
                playSfx(9);
            } else if (lockedControls) {

                boolean goForward = false;

                if (randomTurn) {
                    // slide the left view off to the left
                    slideDistance += 4;
                    goForward = (slideDistance > boardSprite
                            .frameWidth(boardSprite.frameIndex(4, 0)));
                    boardLeftView.setPosition(0 - slideDistance, 132);
                } else {
                    // slide the right view off to the right
                    slideDistance += 4;
                    int targetX = 320 - boardSprite.frameWidth(boardSprite.frameIndex(6, 0))
                            + slideDistance;
                    goForward = ((targetX) > 320);
                    boardRightView.setPosition(targetX, 132);
                }

                if (goForward) {
                    lockedControls = false;

                    // Reset to default positions
                    boardLeftView.setPosition(30, 132);
                    boardRightView.setPosition(
                            290 - boardSprite.frameWidth(boardSprite.frameIndex(6, 0)), 132);

                    onSlideComplete();
                }
            }
        } else {
            randomTurn = !randomTurn;
            if (randomTurn) {
                boardLeftView.setAnimation(0, 1);
                boardRightView.setAnimation(2, 1);
                cursor.setPosition(274 - bannerTiles.frameWidth(bannerTiles.frameIndex(0, 0)),
                        137);
            } else {
                boardLeftView.setAnimation(3, 1);
                boardRightView.setAnimation(1, 1);
                cursor.setPosition(46, 137);
            }
            reelsAligned = false;
            playSfx(19);
        }
    }

    /**
     * Acts only when difficultyLevel is 4. Without randomTurn it goes to screen 8 with bonusTimer
     * at 65 and picks animFrame2 from bonusAwarded. With randomTurn it shows strings[84] on screen
     * 4. Every other level does nothing.
     */
    private void onSlideComplete()
    {
        switch (difficultyLevel) {
            case 4:

                if (!randomTurn) {
                    bonusTimer = 65;

                    if (bonusAwarded) {
                        animFrame2 = 3;
                    } else {
                        animFrame2 = 1;
                    }
                    setScreen(8);
                } else {
                    setScreen(4);

                    loadingStep = 11;
                    mainMenu.reset();
                    animTimer = 14;
                    mainMenu.setAnimation(animTimer, 1);

                    String message = strings[84];
                    showMessage(-1, message, 220, 2);
                }
                break;
            default:
                break;
        }
    }

    private void startNewRound() {
        if (!finishedFlag) {
            firstRun = false;
            if (bonusAwarded) {
                pendingPrompt = 1;
                setScreen(9);
            } else {
                setScreen(2);
                dialogPending = false;
                bonusTimer = 241;
                stage = 3;
            }
        } else {
            showResultMessage();
            stateTimer = 0;
            chosenValue = -1;
            setScreen(4);

            roundCount = calculateReward();
            finishedFlag = true;

            loadingStep = 2;
            animTimer = 23;
            mainMenu.setAnimation(animTimer, 1);
            mode = 2;
            offset = 0;
        }
    }

    // reveals up to count cells, walking values upward or downward
    private static void markCells(int count, boolean forward) {
        // Works on values, not slots. It skips currentLevel and values already enabled, then
        // searches linearly for the slot holding each value. Since cellValues2 is a permutation of
        // 0..23, the search always finds one. Example: forward with count 2, value 0 enabled and
        // currentLevel 1 reveals values 2 and 3.
        int i = 0;
        int slot = 0;

        if (forward) {
            for (i = 0; i < SLOT_COUNT && count > 0; i++) {
                if (i != currentLevel && !enabledFlags[i]) {
                    slot = 0;
                    while (slot < SLOT_COUNT && cellValues2[slot] != i) {
                        slot++;
                    }
                    cellRevealed[slot] = true;
                    enabledFlags[i] = true;
                    count--;
                }
            }
        } else {
            for (i = SLOT_COUNT - 1; i >= 0 && count > 0; i--) {
                if (i != currentLevel && !enabledFlags[i]) {
                    slot = 0;
                    while (slot < SLOT_COUNT && cellValues2[slot] != i) {
                        slot++;
                    }
                    cellRevealed[slot] = true;
                    enabledFlags[i] = true;
                    count--;
                }
            }
        }
    }

    /**
     * Scans levelMap from row 0, column 0, wrapping to row 0 after the last row, and parks the
     * cursor on the first cell that is neither revealed nor holding currentLevel. The loop ends
     * only on a find, so at least one such cell must exist.
     */
    private static void findNextFreeCell() {
        int row = 0;
        int col = 0;

        boolean found = false;

        while (!found) {
            // Search the current row for a cell that is neither revealed nor blocked
            for (; col < levelMap[row].length; col++) {
                if (!cellRevealed[levelMap[row][col] - 1] && currentLevel != cellValues2[levelMap[row][col] - 1]) {
                    cursorRow2 = row;
                    chunkCount = col;
                    found = true;
                    break;
                }
            }
            // Move on to the next row, starting at its first column
            col = 0;
            row++;
            // Wrap around rows if needed
            if (row >= levelMap.length) {
                row = 0;
            }
        }
    }

    /**
     * Numbers the grid with 1-based slots in row order and steps past the slot whose value is
     * currentLevel. Example: with currentLevel 7 and cellValues2[2] = 7, the first cells get 1 and
     * 2, and the third gets 4 because slot 3 is skipped. With currentLevel -1 no slot is skipped.
     */
    private static void fillGridIndexes() {
        int currentIndex = 1;
        for (int row = 0; row < levelMap.length; row++) {
            for (int col = 0; col < levelMap[row].length; col++) {
                if (currentLevel == cellValues2[currentIndex - 1]) {
                    currentIndex++;
                }
                levelMap[row][col] = currentIndex;
                if (currentLevel != cellValues2[currentIndex - 1]) {
                    currentIndex++;
                }
            }
        }
    }

    /**
     * In stage 1 the arrows move the cursor with wrap-around, skipping revealed cells, and the
     * softkeys pick a cell, start the game or leave to screen 3. Stage 3 moves on to stage 2 if a
     * dialog is pending, or back to stage 1 otherwise. The free list is rebuilt at the end of
     * every call.
     */
    private void updateCursorInput() {

        switch (stage) {
            case 1:

                if (isKeyHeld2(KEY_LEFT, false)) {
                    chunkCount--;
                    if (chunkCount < 0) {
                        chunkCount = levelMap[cursorRow2].length - 1;
                    }
                    // Skip revealed cells
                    while (cellRevealed[levelMap[cursorRow2][chunkCount] - 1]) {
                        chunkCount--;
                        if (chunkCount < 0) {
                            chunkCount = levelMap[cursorRow2].length - 1;
                        }
                    }

                    playSfx(10);
                } else if (isKeyHeld2(KEY_RIGHT, false)) {
                    chunkCount++;
                    if (chunkCount > levelMap[cursorRow2].length - 1) {
                        chunkCount = 0;
                    }
                    // Skip revealed cells
                    while (cellRevealed[levelMap[cursorRow2][chunkCount] - 1]) {
                        chunkCount++;
                        if (chunkCount > levelMap[cursorRow2].length - 1) {
                            chunkCount = 0;
                        }
                    }

                    playSfx(10);
                } else if (isKeyHeld2(KEY_UP, false)) {
                    cursorRow2--;
                    if (cursorRow2 < 0) {
                        cursorRow2 = levelMap.length - 1;
                    }

                    if (chunkCount >= levelMap[cursorRow2].length) {
                        chunkCount = levelMap[cursorRow2].length - 1;
                    }
                    // Skip revealed cells
                    while (cellRevealed[levelMap[cursorRow2][chunkCount] - 1]) {
                        // Ensure chunkCount is within bounds
                        if (chunkCount >= levelMap[cursorRow2].length) {
                            chunkCount = levelMap[cursorRow2].length - 1;
                        }

                        boolean found = false;

                        // Searches from the end nearer the cursor. With a row length of 5 the
                        // midpoint is 2, so column 3 searches backwards from column 4.
                        if (chunkCount > (int) (levelMap[cursorRow2].length >> 1)) {
                            for (int i = levelMap[cursorRow2].length - 1; i >= 0; i--) {
                                if (!cellRevealed[levelMap[cursorRow2][i] - 1]) {
                                    chunkCount = i;
                                    found = true;
                                    break;
                                }
                            }
                        } else {
                            for (int i = 0; i < levelMap[cursorRow2].length; i++) {
                                if (!cellRevealed[levelMap[cursorRow2][i] - 1]) {
                                    chunkCount = i;
                                    found = true;
                                    break;
                                }
                            }
                        }
                        // If the whole row is revealed, the cursor keeps climbing. The wrap and
                        // clamp below keep the row and column valid for the next test.
                        if (!found) {
                            cursorRow2--;
                        }

                        if (cursorRow2 < 0) {
                            cursorRow2 = levelMap.length - 1;
                        }
                        if (chunkCount > levelMap[cursorRow2].length - 1) {
                            chunkCount = levelMap[cursorRow2].length - 1;
                        }
                    }
                    playSfx(10);
                } else if (isKeyHeld2(KEY_DOWN, false)) {
                    cursorRow2++;
                    if (cursorRow2 > levelMap.length - 1) {
                        cursorRow2 = 0;
                    }

                    if (chunkCount >= levelMap[cursorRow2].length) {
                        chunkCount = levelMap[cursorRow2].length - 1;
                    }
                    // Skip revealed cells and the blocked cell
                    while (cellRevealed[levelMap[cursorRow2][chunkCount] - 1] ||
                            currentLevel == cellValues2[levelMap[cursorRow2][chunkCount] - 1]) {
                        // Ensure chunkCount is within bounds
                        if (chunkCount >= levelMap[cursorRow2].length) {
                            chunkCount = levelMap[cursorRow2].length - 1;
                        }
                        boolean found = false;
                        // If near the end, search backwards; otherwise forwards
                        if (chunkCount > (int) (levelMap[cursorRow2].length >> 1)) {
                            for (int i = levelMap[cursorRow2].length - 1; i >= 0; i--) {
                                if (!cellRevealed[levelMap[cursorRow2][i] - 1]) {
                                    chunkCount = i;
                                    found = true;
                                    break;
                                }
                            }
                        } else {
                            for (int i = 0; i < levelMap[cursorRow2].length; i++) {
                                if (!cellRevealed[levelMap[cursorRow2][i] - 1]) {
                                    chunkCount = i;
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if (!found) {
                            cursorRow2++;
                        }
                        // Wrap around rows
                        if (cursorRow2 > levelMap.length - 1) {
                            cursorRow2 = 0;
                        }
                        // Clamp chunkCount if result row is different length
                        if (chunkCount > levelMap[cursorRow2].length - 1) {
                            chunkCount = levelMap[cursorRow2].length - 1;
                        }
                    }
                    playSfx(10);
                } else if (isKeyHeld2(KEY_SOFTKEY_LEFT, false)) {
                    // A pick happens only while inputLock is 0. When currentLevel is set, the
                    // picked value goes to chosenValue and the flow moves to stage 3 with a dialog
                    // pending. Otherwise the cell is revealed at once.
                    if (inputLock == 0) {
                        if (currentLevel != -1) {
                            confirmed = true;
                            stateTimer = 0;
                            dialogPending = true;
                            stage = 3;
                            difficulty = 1;
                            chosenValue = cellValues2[levelMap[cursorRow2][chunkCount] - 1];
                        } else {
                            revealSelectedCell();
                            needsRedraw = true;
                            firstRun = true;
                            stopCurrentSound();
                        }
                    }
                } else if (isKeyHeld2(KEY_SOFTKEY_RIGHT, false)) {
                    startGame();
                } else if (isKeyHeld2(KEY_SOFTKEY_MIDDLE, false)) {
                    chosenValue = -1;
                    stateTimer = 0;
                    setScreen(3);
                    difficulty = 1;
                    chosenValue = -1;
                }
                break;

            case 3:
                if (dialogPending) {
                    resetSprite();
                    stage = 2;
                } else {
                    bonusTimer = 65;
                    stage = 1;
                }
                break;
            default:
                break;
        }

        // Runs after every call, so freeCount matches any reveal made above before the next paint.
        rebuildFreeList();
    }

    private void rebuildFreeList() {
        int count = 0;
        for (int i = 0; i < SLOT_COUNT; i++) {
            // Counts by slot and leaves out the slot holding currentLevel, so with it set a fresh
            // board shows 23 rather than 24.
            if (!cellRevealed[i] && cellValues2[i] != currentLevel) {
                freeIndexes[count] = i;
                count++;
            }
        }
        freeCount = count;
    }

    private void prepareCells() {
        shuffleCellValues();
    }

    // fills the cells with a random permutation of 0..23
    private void shuffleCellValues() {
        lastCol = -1;
        int slotCount = 0;
        // nextInt % 24 ranges from -23 to 23, so its absolute value always falls in 0..23.
        int value = Math.abs(random.nextInt() % SLOT_COUNT);
        cellValues2[0] = value;
        cellRevealed[0] = false;
        enabledFlags[0] = false;
        slotCount++;
        int pos = slotCount;
        boolean stop = false;
        // Rejection sampling: a drawn value is kept only if no earlier slot holds it. Filling
        // stops once slot 23 is filled, giving all 24 values exactly once.
        while (!stop) {
            // Draw values until one is not yet used
            boolean valid = true;
            value = Math.abs(random.nextInt() % SLOT_COUNT);
            int i = 0;
            while (i < slotCount) {
                if (cellValues2[i] == value) {
                    valid = false;
                    break;
                }
                i++;
            }
            if (valid) {
                cellValues2[slotCount] = value;
                cellRevealed[slotCount] = false;
                enabledFlags[slotCount] = false;
                slotCount++;
                pos = slotCount;
                if (pos > SLOT_COUNT - 1) {
                    stop = true;
                }
            }
        }
        // Brings freeCount back to the full board once the new permutation is in place.
        rebuildFreeList();
    }

    private void paintState2(Graphics canvas) {
        switch (stage) {
            case 1:
                paintOverlayAlt(canvas);
                // Picks the prompt by how many picks have been used in this level. At
                // difficultyLevel 1 with countdown 4, diff is 6 - 4 = 2, which selects
                // strings[183].
                int diff = difficultyCounts[difficultyLevel - 1] - countdown;
                String text = strings[181 + diff];
                int wrapWidth = 300;
                String wrapped = font.wrapText(text,
                        wrapWidth);
                font.setStyle(0);
                int lineSpacing2 = 10;
                // The prompt's vertical position follows bonusTimer, so changing that timer moves
                // the text.
                int textY = bonusTimer - 20 + lineSpacing2;
                font.drawSubstring(canvas, wrapped,
                        160, textY, 3, 0, wrapped.length());
                paintOverlay(canvas);
                font.setStyle(3);
                drawFrame(canvas,
                        44,
                        45);
                font.setStyle(0);
                break;

            case 2:
                paintOverlay2(canvas);
                paintRoundBanner(canvas);
                break;
            default:
                break;
        }
    }

    private void paintOverlay(Graphics canvas) {
        font.setStyle(1);
        font.drawString(canvas, strings[533], 160, 10,
                3);
        font.setStyle(0);
        canvas.setColor(0xffffff);
        // The white rectangle is 2 px taller than the black one drawn over it, which leaves 1 px
        // white lines at y 65 and y 219.
        canvas.fillRect(0, 65, 320, 155);
        canvas.setColor(0);
        canvas.fillRect(0, 66, 320, 153);

        paintCells2(canvas);
    }

    /**
     * Each row is centred on its own. The tile and cursor sizes come from barSprite frames 0 and
     * 50, and each row's y is PICKER_TOP plus the row index times (tile height + 8).
     */
    private void paintCells2(Graphics canvas) {
        String text;
        int textY;
        int textX;
        int boxWidth = barSprite.frameWidth(barSprite.frameIndex(0, 0));
        int rowSpacing = 8;
        int boxHeight = barSprite.frameHeight(barSprite.frameIndex(0, 0));
        int cursorSize = barSprite.frameWidth(barSprite.frameIndex(50, 0));
        int cursorRowSpacing = barSprite.frameHeight(barSprite.frameIndex(50, 0));
        int row = 0;
        int col = 0;
        for (row = 0; row < levelMap.length; row++) {
            int rowY = PICKER_TOP + row * (boxHeight + rowSpacing  );
            int rowCount = levelMap[row].length;
            // With a tile width of 30 and 6 tiles: 6 * 42 - 12 = 240, so startX = (320 - 240) / 2
            // = 40.
            int rowWidth = rowCount * (boxWidth + TILE_GAP)
                    - TILE_GAP;
            int startX = (320 - rowWidth) >> 1;
            for (col = 0; col < levelMap[row].length; col++) {
                int colX = startX + col * (boxWidth + TILE_GAP);
                // A free cell draws tile 98 and then frame slot-1. A revealed or blocked cell
                // draws tile 98 and then frame 74 + slot-1.
                if (!cellRevealed[levelMap[row][col] - 1]
                        && currentLevel != cellValues2[levelMap[row][col] - 1]) {
                    // the selected cell is drawn after the loop
                    if (row != cursorRow2 || col != chunkCount) {
                        barSprite.drawTile(canvas, 98, 0, colX,
                                rowY, 0, 0, 0);
                        int mapIndex = 0;
                        mapIndex += levelMap[row][col] - 1;
                        barSprite.drawTile(canvas, mapIndex, 0, colX,
                                rowY, 0, 0, 0);
                    }
                } else {
                    barSprite.drawTile(canvas, 98, 0, colX,
                            rowY, 0, 0, 0);
                    int searchFrame = 74 + (levelMap[row][col] - 1);
                    barSprite.drawTile(canvas, searchFrame, 0, colX,
                            rowY, 0, 0, 0);
                }
            }
        }
        // The cursor cell is drawn last with frame 50 + slot-1, 4 px left and 6 px up, so it sits
        // on top of its neighbours.
        int rowWidth = levelMap[cursorRow2].length * (boxWidth + TILE_GAP) - TILE_GAP;
        int startX = (320 - rowWidth) >> 1;
        int cursorX = startX + chunkCount * (boxWidth + TILE_GAP)
                - 4;
        int cursorY = PICKER_TOP + cursorRow2 * (boxHeight + rowSpacing  ) - 6;
        int cursorIndex = 50 + (levelMap[cursorRow2][chunkCount] - 1);
        barSprite.drawTile(canvas, cursorIndex, 0, cursorX,
                cursorY, 0, 0, 0);
        // Centres the posable cursor sprite on the frame-50 tile using half its width and height.
        cursor.setPosition(cursorX + (cursorSize  >> 1), cursorY + (cursorRowSpacing  >> 1));
        cursor.draw(canvas);
        font.setStyle(3);
        if (stage == 1) {
            textX = 160;
            textY = 74;
            font.drawString(canvas, strings[cellLabelIds[levelMap[cursorRow2][chunkCount] - 1]],
                    textX, textY, 3);
        }
        text = freeCount + " / " + SLOT_COUNT;

        // Like the prompt, the counter's y follows bonusTimer.
        textY = bonusTimer + 155 + 5;
        font.drawString(canvas, text, 160, textY,
                1);
        font.setStyle(0);
    }

    /**
     * Marks the cursor's slot revealed and its value enabled, then takes one pick off countdown.
     * When countdown falls below 1, it loads the next level's count and sets finishedFlag. Values
     * 0, 1, 22 and 23 get a reward message on screen 4; every other value goes to screen 3 with
     * difficulty 2.
     */
    private void revealSelectedCell() {
        stateTimer = 0;
        cellRevealed[levelMap[cursorRow2][chunkCount] - 1] = true;
        enabledFlags[cellValues2[levelMap[cursorRow2][chunkCount] - 1]] = true;
        if (cheatUnlockAll) {
            // Reveals countdown - 1 more values, then sets countdown to 1 so the decrement below
            // ends the level.
            markCells(countdown - 1, true);
            countdown = 1;
        } else if (cheatMaxStats || cheatFreeze) {
            int totalItems = 0;
            for (int lv = difficultyLevel; lv < difficultyCounts.length; lv++) {
                totalItems += difficultyCounts[lv];
            }
            // Example at difficultyLevel 1 with countdown 6: totalItems is 5+4+3+1+1+1+1+1 = 17,
            // so remaining is 17 + 6 - 2 = 21.
            int remaining = totalItems + countdown - 1 - 1;
            if (cheatMaxStats) {
                markCells(remaining, true);
            } else {
                markCells(remaining, false);
            }
            countdown = 1;
            // Jumps to the last level (8). The decrement below then reloads countdown from
            // difficultyCounts[8] = 1 and moves difficultyLevel to 9.
            difficultyLevel = difficultyCounts.length - 1;
        }
        mode = 2;
        offset = 0;
        // Once difficultyLevel reaches 9 this whole block is skipped, so no countdown, message or
        // screen change follows a pick.
        if (difficultyLevel < difficultyCounts.length) {
            countdown--;

            if (countdown < 1) {
                // difficultyLevel is one ahead of its array index, so this reads the next level's
                // count before the increment. From level 1, countdown becomes 5.
                countdown = difficultyCounts[difficultyLevel];
                difficultyLevel++;
                finishedFlag = true;
            } else {
                finishedFlag = false;
                pageText = strings[80];
                pageText += " " + countdown;
                // strings[81] is used when more than one pick remains and strings[82] for exactly
                // one. hintCount keeps the text's pixel width.
                pageText += strings[countdown > 1 ? 81 : 82];
                hintCount = font.stringWidth(pageText);
            }

            // levelIndex is the picked cell's value, not its slot. It indexes levelValues and
            // decides which branch follows.
            int levelIndex = cellValues2[levelMap[cursorRow2][chunkCount] - 1];
            rankValue = levelValues[levelIndex];
            if (levelIndex == 0 || levelIndex == 1 || levelIndex == 22 || levelIndex == 23) {
                int messageIndex = 0;
                setScreen(4);
                loadingStep = 10;
                if (levelIndex >= 22) {
                    animTimer = 20;
                    messageIndex = 206;
                    // Adds 0 or 1, choosing between two neighbouring templates: 206 or 207 for
                    // values 22 and 23, 209 or 210 for values 0 and 1.
                    messageIndex += Math.abs(random.nextInt() % 2);
                } else if (levelIndex == 0 || levelIndex == 1) {
                    animTimer = 18;
                    messageIndex = 209;
                    messageIndex += Math.abs(random.nextInt() % 2);
                }
                String key = "";

                key += rankValue;
                String valueText = "";
                // Value 0 builds its text directly instead of calling formatScore. Value 1
                // replaces the "***" placeholder with the name at strings[455 + levelIndex2], not
                // with a number.
                if (levelIndex == 0) {
                    valueText = "0,0";
                    valueText += key + "}";
                } else {
                    valueText = formatScore(key);
                }
                String template = strings[messageIndex];

                String rewardText;
                if (levelIndex == 1) {
                    String levelName = strings[455 + levelIndex2];
                    rewardText = replaceAll(template, "***", levelName);
                } else {
                    rewardText = replaceAll(template, "***", valueText);
                }
                showMessage(-1, rewardText, 216, 2);
                firstRun = false;
                mainMenu.reset();
                mainMenu.setAnimation(animTimer, 1);

            } else {
                difficulty = 2;
                setScreen(3);
            }
        }
    }

    /**
     * Counts every slot that is not revealed, including the one holding currentLevel, unlike
     * rebuildFreeList.
     */
    private static int countFreeCells() {
        int freeCount = 0;
        for (int i = SLOT_COUNT - 1; i >= 0; i--) {
            if (!cellRevealed[i]) {
                freeCount++;
            }
        }
        return freeCount;
    }

}
