/*
 * Runs a grid-based prize game on a 320-pixel-wide Canvas. It covers a level list showing four
 * rows at a time, a five-by-four cell grid, rounds that reveal random cells and mark their prizes
 * as taken, entry of a six-digit amount whose win chance depends on the prizes still open, and a
 * summary that adds five attempts per level against a per-level limit. Every update method reads
 * held keys through isKeyHeld, changes screens through setScreen, setFontColor or openScreen, and
 * leaves its result in static fields. The matching paint method draws from those same fields, so
 * values such as menuIndex, cursorCol, attemptIndex and curtainY must stay in the ranges the
 * painters index with. Progress is saved through persistState when a level is passed, failed,
 * unlocked or completed.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Screen extends Canvas implements Runnable {
    public static Screen instance;
    public static long pressedKeys = 0L;
    public static String[] titles;
    public static int screenTimer = 0;
    public static int menuIndex = 0;
    public static Random random = new Random();
    /**
     * Message paging: messageLine is the first line shown and moves forward by linesPerPage while
     * titles still has lines past the current page.
     */
    public static int linesPerPage = 2;
    public static int messageLine = 0;
    public static Sprite font = null;
    public static int tick = 0;
    private static Sprite smallFont = null;
    public static Sprite iconSprite = null;
    public static Sprite overlaySprite = null;
    public static Animation hostAnim = null;
    public static Animation effectAnim = null;
    public static Animation titleAnim = null;
    public static Animation cursorAnim = null;
    public static Sprite panelSprite = null;
    public static Sprite buttonSprite = null;
    public static Sprite labelSprite = null;
    public static Sprite uiSprite = null;
    public static Animation upArrow = null;
    public static Animation downArrow = null;
    public static Sprite backgroundSprite = null;
    private static Animation resultAnim = null;
    private static int subMode = 1;
    private static boolean roundWon = false;
    private static boolean levelAdvanced = false;
    private static int savedColumn = -1;
    private static int savedRow = -1;
    private static int savedCell = -1;
    private static int roundIndex = 1;
    /**
     * Number of cells revealed in each round, read through roundIndex. The nine counts sum to 23,
     * one fewer than the 24 cells, and once roundIndex reaches 9 dealRound stops loading new
     * counts.
     */
    private static final int[] picksPerRound = {6, 5, 4, 3, 1, 1, 1, 1, 1};
    /**
     * Cells still to reveal in the current round; dealRound needs it to be at least 1, because its
     * loop writes pickedValues[picksLeft - 1] before it checks.
     */
    private static int picksLeft = picksPerRound[0];
    private static int roundTotal = 0;
    private static int roundBonus = 0;
    private static int lastPick = 0;
    private static int phase = 1;
    public static boolean optionEnabled = false;
    public long lastInput2 = 0L;
    public static int cursorTi;
    public static final int[] menuStringIds = {453, 450, 451, 452};
    public static byte[] collected = new byte[Screen.itemTable.length];
    private static boolean messageVisible = true;
    /**
     * Curtain cover from 0 (open) to 100 (fully closed), stepped by 10 in updateQuiz and
     * updateFade; paintQuiz turns it into the alpha of a black overlay.
     */
    public static int curtainY = 0;
    private static int animMode = 1;
    public static int resultMark;
    private static int hostAnimId;
    public static final boolean[] cellRevealed;
    public static final boolean[] enabledFlags;
    /**
     * Maps each grid cell to a prize slot; enabledFlags marks the slots whose cells dealRound has
     * revealed, and prizeValues holds the amount of each slot.
     */
    public static final int[] cellPrizeIndex;
    public static final int[] prizeValues;
    /**
     * Pool for drawFromPool: only the first freeCount entries of freeIndexes are candidates.
     */
    private int freeCount = 24;
    private int[] freeIndexes = new int[24];
    public static boolean needsRedraw;
    private static boolean initialized;
    public static Sprite cellSprite;
    public static boolean menuActive;
    public static boolean levelRestarted;
    private static int stateCounter;
    public static int firstVisibleLevel;
    public static int levelCursor;
    public int displayOffset = 0;
    public static int gridX;
    public static int gridY;
    public static int gridCols;
    private static int roundWinnings;
    private static boolean prizeWon;
    private static boolean allLevelsCompleted;
    public static final int gridSize;
    private static int menuAnimState;
    /**
     * Grid cursor: gridRow wraps over 0..3 and gridColumn over 0..4; a move is refused when the
     * target cell index is above (unlockedGridRow + 1) * 5.
     */
    public static int unlockedGridRow;
    public static int gridRow;
    public static int gridColumn;
    public static int gridCell;
    public static boolean levelStarted;
    public int bonusSlots = 0;
    private static int highestUnlockedLevel;
    private static int currentLevel;
    private static String paletteCaption;
    private static int paletteGroup;
    private static int paletteBackground;
    private static int paletteForeground;
    private static int paletteHighlight;
    private static int paletteShadow;
    private static final int[] paletteColors;
    /**
     * Prize slot indexes revealed by the current deal, filled from the last entry backward.
     */
    private int[] pickedValues;
    private static int roundType;
    private int bonusType = 1;
    /**
     * 1..6 selects digit cell cursorCol - 1 and 0 selects OK; higher values are drawn further
     * left, so incrementing moves the cursor left.
     */
    private int cursorCol = 1;
    /**
     * The six entered digits, lowest first; -1 marks a digit that has not been entered yet.
     */
    private int[] cellValues = new int[6];
    private int bonusScore = 0;
    private boolean bonusDone = false;
    private boolean isCorrect = false;
    private boolean choiceMade = false;
    public static int resultPhase;
    private boolean isHighest = false;
    private int attemptIndex = 0;
    /**
     * Five attempt results per level, stored at level * 5 + attempt, in the same units as
     * roundWinnings, which is a hundred times the displayed figure.
     */
    private static int[] scoreTable;
    private boolean lastPassed = false;
    private int uiState = 0;
    /**
     * One limit for each of the twelve levels. A level passes when its five-attempt total divided
     * by 100 does not exceed the limit, so exceeding it fails.
     */
    private int[] levelLimits = {320000, 280000, 250000, 220000, 210000, 200000, 190000, 180000, 175000, 170000, 165000, 160000};
    private boolean waitingFade = false;
    public static String[] strings;
    public static int inputPos;
    public static int stateTimer;
    public static int prevKeyB;
    public static int gameState;
    public static int inputBuffer;
    public static boolean autoWin;

    /**
     * Moves the grid cursor and opens the selected cell, all only while menuActive. When the menu
     * is inactive, the final check turns it on with the 0x80000040L mask and saves.
     */
    private void handleNavigation() {
        if (isKeyHeld(0x40000080L, false) && menuActive) {
            gridColumn++;
            if (gridColumn > 4) {
                gridColumn = 0;
            }
            PlaySnd(19);
        } else

        if (isKeyHeld(0x20000020L, false) && menuActive) {
            gridColumn--;
            if (gridColumn < 0) {
                gridColumn = 4;
            }
            PlaySnd(19);
        } else

        if (isKeyHeld(0x8000008L, false) && menuActive) {
            // The cell above is tested before gridRow changes, so a locked target leaves the
            // cursor where it is; gridCell still holds the rejected index after the early return.
            gridCell = cellIndex(gridRow - 1, gridColumn);
            if (gridCell > (unlockedGridRow + 1) * 5) {
                return;
            }
            gridRow--;
            if (gridRow < 0) {
                gridRow = 3;
            }
            PlaySnd(19);
        } else

        if (isKeyHeld(0x10000200L, false) && menuActive) {
            gridCell = cellIndex(gridRow + 1, gridColumn);
            if (gridCell > (unlockedGridRow + 1) * 5) {
                return;
            }
            gridRow++;
            if (gridRow > 3) {
                gridRow = 0;
            }
            PlaySnd(19);
        } else

        if (isKeyHeld(0x180000040L, false) && menuActive) {
            // Opening a cell clears the timers and titles and sets menuAnimState to 4; the sound
            // plays even when the cell is locked and nothing opens.
            gridCell = cellIndex(gridRow, gridColumn);
            if (gridCell <= (unlockedGridRow + 1) * 5) {
                screenTimer = 0;
                stateCounter = 0;
                titles = null;
                menuAnimState = 4;
            }
            PlaySnd(20);
        } else

        if (isKeyHeld(0x200000000L, false) && menuActive) {
            gridRow = 0;
            gridColumn = 0;
            setFontColor(29);
            PlaySnd(21);
        }
        // Not part of the else chain above; this only has an effect when every branch above was
        // skipped because menuActive was false.
        if (isKeyHeld(0x80000040L, false) && !menuActive) {
            menuActive = true;
            persistState(true);
        }
    }

    private void resetToMenu() {
        menuAnimState = 1;
        refreshMenu();
        setFontColor(8);
    }
    /**
     * Moves through the level list. levelCursor is the row inside the four-row window (0..3),
     * firstVisibleLevel is the scroll offset, and menuIndex is the absolute level.
     */
    private static void handleLevelInput() {
        if (isKeyHeld(0x8000008L, false)) {
            PlaySnd(19);
            levelCursor--;
            menuIndex--;
            // Moving up past the top row scrolls the window instead. Example: firstVisibleLevel 2,
            // levelCursor 0, menuIndex 2; pressing up gives levelCursor 0, firstVisibleLevel 1,
            // menuIndex 1.
            if (levelCursor < 0) {
                levelCursor = 0;
                if (firstVisibleLevel > 0) {
                    firstVisibleLevel--;
                }
            }
            if (menuIndex < 0) {
                menuIndex = 0;
                firstVisibleLevel = 0;
            }
        } else
        if (isKeyHeld(0x10000200L, false)) {
            PlaySnd(19);
            // Down stops at highestUnlockedLevel, so locked levels can be shown but not selected;
            // passing row 3 scrolls the window by one.
            if (menuIndex < highestUnlockedLevel) {
                levelCursor++;
                menuIndex++;
                if (levelCursor > 3) {
                    firstVisibleLevel++;
                    levelCursor = 3;
                }
            }
        }
        if (isKeyHeld(0x180000040L, false)) {
            levelStarted = true;
            currentLevel = menuIndex;
            // Replaying a level below the highest unlocked one clears its five attempt scores, so
            // the new run starts from a zero total.
            if (currentLevel < highestUnlockedLevel) {
                for (int i = 0; i < 5; i++) {
                    scoreTable[currentLevel * 5 + i] = 0;
                }

            }
            levelRestarted = true;
            setFontColor(16);
        }
        if (isKeyHeld(0x200000000L, false)) {
            setFontColor(7);
            PlaySnd(21);
        }
    }

    /**
     * Draws up to four levels starting at firstVisibleLevel, never past index 11. The selected
     * level gets the score bar and frame 4, other unlocked levels get frame 3, and locked levels
     * show only the lock frame.
     */
    private static void paintLevelSelect(Graphics g) {
        messageVisible = false;
        drawBackground(g);
        drawTitleLogo(g);
        int firstRow = 0;
        int lockWidth = cellSprite.frameWidth(cellSprite.frameIndex(43, 0));
        int lockHeight = cellSprite.frameHeight(cellSprite.frameIndex(43, 0));
        firstRow = firstVisibleLevel;
        int lastRow = (firstVisibleLevel + 3);
        int offsetY = 0;
        // Up to four levels are listed from the first visible one
        for (int viewIndex = firstRow; viewIndex < 12 && viewIndex <= lastRow; viewIndex++) {
            String baseLabel = strings[389 + viewIndex];
            // Rows are spaced 9 pixels more than the lock frame height, starting at y 30.
            offsetY = 30 + (viewIndex - firstRow) * (9 + lockHeight);
            // Shift binds looser than subtraction, so this is (320 - lockWidth) / 2, which centres
            // the lock; with a width of 100 it gives 110.
            int left = 320 - lockWidth >> 1;
            font.setStyle(0);
            if (viewIndex == menuIndex) {
                drawScoreBar(g, offsetY, lockWidth, lockHeight);
                uiSprite.drawFrame(g, 4, 0, 160, offsetY, 0, 0, 0);
                font.drawString(g, baseLabel, 160, offsetY + (lockHeight >> 1), 3);
            } else if (viewIndex <= highestUnlockedLevel) {
                uiSprite.drawFrame(g, 3, 0, 160, offsetY, 0, 0, 0);
                font.drawString(g, baseLabel, 160, offsetY + (lockHeight >> 1), 3);
            } else {
                cellSprite.drawFrame(g, 43, 0, left, offsetY, 0, 0, 0);
            }
        }
        if (menuIndex != 0) {
            upArrow.setAnimation(11, 0);
            upArrow.setPosition(160, 15);
            upArrow.draw(g);
        }
        // The down arrow is hidden at the last level and at the highest unlocked level, matching
        // where handleLevelInput stops moving down.
        if (menuIndex != 11 && menuIndex != highestUnlockedLevel) {
            downArrow.setAnimation(12, 0);
            downArrow.setPosition(160, 30 + 4 * (9 + lockHeight) - 5);
            downArrow.draw(g);
        }
        drawFrame(g, 40, 41);
    }
    /**
     * Picks one of two caption groups, a phrase from that group's block of 16 strings, and one of
     * four four-colour sets in the chosen group's 16-entry block of paletteColors.
     */
    private static void pickPalette() {
        paletteGroup = Math.abs(random.nextInt() % 2);
        int phraseIndex = Math.abs(random.nextInt() % 16);

        paletteCaption = paletteGroup == 1 ? strings[278 + phraseIndex] : strings[262 + phraseIndex];
        // Example: group 1 with set 2 gives index 16 + 8 = 24, which reads colours 24..27; if the
        // table is shorter than index + 4, the previous colours stay in place.
        int index = 16 * paletteGroup + Math.abs(random.nextInt() % 4) * 4;
        if (index + 4 <= paletteColors.length) {
            paletteBackground = paletteColors[index + 0];
            paletteForeground = paletteColors[index + 1];
            paletteHighlight = paletteColors[index + 2];
            paletteShadow = paletteColors[index + 3];
        }
    }

    /**
     * Uniform pick among the first freeCount pool entries; freeCount must be positive, because %
     * by zero throws ArithmeticException.
     */
    private int drawFromPool() {
        int idx = Math.abs(random.nextInt() % freeCount);
        return freeIndexes[idx];
    }

    /**
     * Reveals every remaining pick of the current round in one call, marking each cell revealed
     * and its prize slot taken, then shows the round message and loads the next round's count.
     */
    private void dealRound() {
        screenTimer = 0;
        pickedValues = null;
        pickedValues = new int[picksLeft];
        do {
            // rebuildFreeList runs before every draw, not once per round.
            rebuildFreeList();
            int idx = drawFromPool();
            cellRevealed[idx] = true;
            enabledFlags[cellPrizeIndex[idx]] = true;
            linesPerPage = 2;
            messageLine = 0;
            // Stores the prize slot index, not its amount; because picksLeft counts down, lastPick
            // ends as the value in pickedValues[0].
            lastPick = pickedValues[picksLeft - 1] = cellPrizeIndex[idx];
            picksLeft--;
        } while (picksLeft >= 1);
        if (roundIndex < picksPerRound.length) {
            showMessage(348 + (roundIndex - 1), "", 206, 2);
            // The loop exits only at zero, so this always holds. Example: roundIndex 1 deals 6,
            // shows message 348, then sets picksLeft to 5 and roundIndex to 2.
            if (picksLeft < 1) {
                picksLeft = picksPerRound[roundIndex];
                roundIndex++;
                levelAdvanced = true;
            }
            resetScroll();
            setScreen(3);
            phase = 2;
        }
    }
    private void updateRound() {
        // Only round type 1 is handled; any other value does nothing.
        switch (roundType) {
        case 1:
            dealRound();
            break;
        }
    }

    /**
     * Decides whether the entered amount wins: below the reward threshold it never does,
     * at or above the largest remaining prize it always does, and in between the chance
     * grows by ten percent for each tenth of that range the amount passes.
     */
    private boolean rollChance(int playerScore) {
        if (autoWin) return true;
        if (playerScore <= 0) return false;

        // Example: threshold 10000, top prize 20000, step 1000. An amount of 13500 passes the
        // first four marks, so multiplier is 5 and the win chance is 50 percent.
        int minWinScore = calculateReward();
        int maxScore = findLastFreeValue();

        if (playerScore < minWinScore) return false;
        // When findLastFreeValue returns -1 because every slot is taken, any positive amount at or
        // above the threshold wins here.
        if (playerScore >= maxScore) return true;

        int range = maxScore - minWinScore;
        // A range below 10 makes step 0, so any amount above the threshold counts every mark,
        // reaches multiplier 11 and always wins; an amount equal to the threshold keeps multiplier
        // 1, which is a 10 percent chance.
        int step = range / 10;
        int multiplier = 1;
        for (int i = 0; i < 10; i++) {
            if (playerScore > minWinScore + i * step) {
                multiplier++;
            } else break;
        }

        int roll = Math.abs(random.nextInt() % 100);
        if (roll < multiplier * 10) {
            return true;
        }
        return false;
    }

    /**
     * Returns the amount of the highest-indexed prize slot not yet revealed. Slot 0 is never
     * examined, and -1 means slots 1..23 are all taken.
     */
    private static int findLastFreeValue() {
        for (int i = 23; i > 0; i--) {
            if (!enabledFlags[i]) return prizeValues[i];
        }
        return -1;
    }
    private void updateSubScreen() {
        switch (bonusType) {
        case 1:
            updateCells();
            break;
        }
    }
    private void paintSubScreen(Graphics g) {
        switch (bonusType) {
        case 1:
            paintCells(g);
            break;
        }
    }

    /**
     * Clears the digit entry; bonusScore must be zeroed here because the OK branch of updateCells
     * adds onto its current value.
     */
    private void resetCells() {
        for (int k = 0; k < 6; k++) {
            cellValues[k] = -1;
        }
        bonusScore = 0;
        bonusDone = false;
    }
    /**
     * Handles the amount-entry screen. Row 0 (menuIndex 0) edits the digits and their OK button,
     * row 1 confirms without an amount; either path switches to screen 4 and starts host animation
     * 29.
     */
    private void updateCells() {
        if (menuIndex > 1) {
            menuIndex = 1;
        }
        if (isKeyHeld(0x8000000L, false) || isKeyHeld(0x10000000L, false)) {
            menuIndex = menuIndex == 0 ? 1 : 0;
        }
        if (menuIndex == 0) {
            if (isKeyHeld(0x20000000L, false)) {
                // Leaving an unset cell fills it with 0, so skipped digits count as zero instead
                // of being treated as missing.
                if (cursorCol - 1 >= 0 && cursorCol - 1 < cellValues.length) {
                    if (cellValues[cursorCol - 1] < 0) {
                        cellValues[cursorCol - 1] = 0;
                    }
                }
                cursorCol++;
                if (cursorCol > 6) {
                    cursorCol = 6;
                }
            }
            else
            if (isKeyHeld(0x40000000L, false)) {
                if (cursorCol - 1 >= 0 && cursorCol - 1 < cellValues.length) {
                    if (cellValues[cursorCol - 1] < 0) {
                        cellValues[cursorCol - 1] = 0;
                    }
                }
                cursorCol--;
                if (cursorCol < 0) {
                    cursorCol = 0;
                }
            }
            else
            if (isKeyHeld(0x80000040L, false) && cursorCol == 0) {
                // Digits are stored lowest first; the entered amount is in hundreds
                for (int z = 0; z < 6; z++) {
                    // Example: digits {5, 2, 0, -1, -1, -1} give 5 + 2 * 10 = 25, and the
                    // multiplication below turns that into 2500; negative cells add nothing.
                    if (cellValues[z] > 0) {
                        bonusScore += cellValues[z] * powerOfTen(z);
                    }
                }
                bonusScore *= 100;
                screenTimer = 0;
                setScreen(4);
                animMode = 4;
                hostAnimId = 29;
                hostAnim.setAnimation(hostAnimId, 1);
            }
            else
            if (pressedKeyIndex() >= 0 && pressedKeyIndex() < 10) {
                int num = pressedKeyIndex();
                if (cursorCol != 0) {
                    cellValues[cursorCol - 1] = num;
                }
                cursorCol--;
                if (cursorCol < 0) {
                    cursorCol = 0;
                }
            }
        } else

        if (menuIndex == 1 && isKeyHeld(0x80000040L, false)) {
            screenTimer = 0;
            setScreen(4);
            animMode = 4;
            // Row 1 sets bonusDone and leaves bonusScore as it is.
            bonusDone = true;
            hostAnimId = 29;
            hostAnim.setAnimation(hostAnimId, 1);
        }
        if (isKeyHeld(0x100000000L, false))
        {
            menuWasActive();
            return;
        }
        if (isKeyHeld(0x200000000L, false)) {
            screenTimer = 0;
            setScreen(3);
            subMode = 1;
            phase = 1;
            messageVisible = false;
        }
    }

    /**
     * Repeated multiplication; exp 0 gives 1, and the largest exponent used here, 5, gives 100000,
     * well inside int range.
     */
    private static int powerOfTen(int exp) {
        int result = 1;
        for (int i = 0; i < exp; i++) {
            result *= 10;
        }
        return result;
    }
    /**
     * Draws the amount entry: digit cells from cursorCol 6 at x 85 moving right 20 pixels each,
     * ending with OK, plus a blinking box on the cursor while cursorTi % 10 is 6..9.
     */
    private void paintCells(Graphics g) {
        drawTitleSprite(g);
        // The overlay joins the scene only after the host animation passes frame 11.
        if (hostAnim.frame > 11) {
            overlaySprite.draw(g, 0, 0, 0, 0, 0, 0);
        }
        hostAnim.setPosition(0, 0);
        hostAnim.draw(g);
        font.drawString(g, strings[381], 160, 110, 3);
        int cellW = uiSprite.frameWidth(uiSprite.frameIndex(13, 0));
        int cellH = uiSprite.frameHeight(uiSprite.frameIndex(13, 0));
        if (menuIndex == 0) {
            drawScoreBar(g, 120, cellW, cellH);
        } else {
            drawScoreBar(g, 160, cellW, cellH);
        }
        uiSprite.drawFrame(g, 13, 0, 160, 120, 0, 0, 0);
        uiSprite.drawFrame(g, 13, 0, 160, 160, 0, 0, 0);
        font.drawString(g, strings[530], 160, ((240 + cellH) >> 1) + 40, 3);
        int column = 0;
        for (int i = 6; i >= 0; i--) {
            int x = 85 + column * 20 + 0;
            if (i == cursorCol && cursorTi % 10 > 5 && menuIndex == 0) {
                if (cursorCol != 0) {
                    fillArray(0xB20000FF);
                    drawTiled(g, x - 7, 125, 15, 20);
                } else {
                    fillArray(0xB20000FF);
                    drawTiled(g, x - 12 + 20 + 5, 125, 25, 20);
                }
            }
            if (i != 0) {
                if (cellValues[i - 1] >= 0) {
                    font.drawString(g, "" + cellValues[i - 1], x, 135, 3);
                } else
                if (cursorCol == 0) {
                    font.drawString(g, "0", x, 135, 3);
                } else {
                    font.drawString(g, "-", x, 135, 3);
                }
                // Extra glyphs follow digit index 3 and digit index 0, offset to the right of the
                // digit.
                if (i - 1 == 3) {
                    font.drawString(g, " ", x + 10, 135, 3);
                } else
                if (i - 1 == 0) {
                    font.drawString(g, "}", x + 15, 135, 3);
                }
            } else {
                font.drawString(g, "OK", x + 20 + 5, 135, 3);
            }
            column++;
        }
        drawFrame(g, 44, 45);
    }

    /**
     * Runs in three phases: 0 rolls the result once and queues one of four messages, 1 pages that
     * message, and 2 waits for the result animation before settling the round. screenTimer counts
     * every call in every phase.
     */
    private void updateResult() {
        if (isKeyHeld(0x100000000L, false)) menuWasActive();
        if (resultPhase == 0) {
            isCorrect = rollChance(bonusScore);
            messageVisible = true;
            int endOption = Math.abs(random.nextInt() % 4);
            if (isCorrect) {
                resultMark = 1;
                showMessage(372 + endOption, "", 206, 2);
            } else {
                resultMark = 2;
                showMessage(376 + endOption, "", 206, 2);
            }
            resultPhase = 1;
        } else if (resultPhase == 1) {
            if (isKeyHeld(0x80000040L, false)) {
                if (messageLine + linesPerPage < titles.length) {
                    messageLine += linesPerPage;
                } else {
                    choiceMade = true;
                    resultAnim.reset();
                    // Animation 0 plays for a win and 1 for a loss; phase 2 ignores input until it
                    // reports finished.
                    resultAnim.setAnimation(isCorrect ? 0 : 1, 1);
                    PlaySnd(9);
                    resultPhase = 2;
                    messageVisible = false;
                }
            }
        } else if (resultPhase == 2) {
            if (isKeyHeld(0x80000040L, false)) {
                if (resultAnim.isFinished()) {
                    resultMark = 0;
                    if (isCorrect) {
                        isHighest = true;
                        // Only a win records bonusScore as roundWinnings, and that is the value
                        // the summary screens store and add up.
                        roundWinnings = bonusScore;
                        prizeWon = true;
                        screenTimer = 0;
                        animMode = 1;
                        roundWon = true;
                        hostAnimId = 14;
                        hostAnim.reset();
                        hostAnim.setAnimation(hostAnimId, 1);
                        animMode = 8;
                        screenTimer = 0;
                        needsRedraw = true;
                        showMessage(-1, defaultLabel() + " " + strings[134], 220, 2);
                    } else {
                        isHighest = false;
                        screenTimer = 0;
                        hostAnimId = 14;
                        hostAnim.reset();
                        hostAnim.setAnimation(hostAnimId, 1);
                        animMode = 8;
                        screenTimer = 0;
                        needsRedraw = true;
                        int defaultOption = 0;
                        // The strings[134] suffix is added on a loss only when countFreeCells
                        // returns 1.
                        defaultOption = countFreeCells() + 1;
                        if (defaultOption == 2) {
                            showMessage(-1, defaultLabel() + " " + strings[134], 220, 2);
                        } else
                        showMessage(-1, defaultLabel(), 220, 2);
                    }
                }
            }
        }
        screenTimer++;
    }
    /**
     * Looks at prize slot indexes in pickedValues: any index of 22 or above returns false at once,
     * and otherwise true needs strictly more below 12 than from 12 to 21. Example: {3, 5, 14}
     * gives 2 against 1, so true.
     */
    private boolean hasMoreLowPicks() {
        int low = 0;
        int high = 0;
        for (int i = 0; i < pickedValues.length; i++) {
            if (pickedValues[i] >= 22) {
                return false;
            }
            if (pickedValues[i] < 12) low++;
            else high++;
        }

        if (low > high) {
            return true;
        }
        return false;
    }

    /**
     * Post-round summary. uiState 0 judges the attempt, 1 shows the level table and settles pass
     * or fail, and 2 shows the unlock message. While waitingFade is set, input is ignored until
     * the curtain closes.
     */
    private void updateQuiz() {
        messageVisible = false;

        if (waitingFade) {
            // The curtain closes in ten updates from 0, then the game resets for the next attempt
            // of the same level and the count advances.
            if (curtainY >= 100) {
                resetGame();
                levelStarted = true;
                attemptIndex++;
                persistState(true);
                levelRestarted = false;
                setFontColor(16);
                waitingFade = false;
            } else {
                curtainY += 10;
            }
            return;
        }

        if (isKeyHeld(0x80000040L, false)) {
            switch (uiState) {
                case 0:
                    int levelScore = computeTotal();
                    // Example: level 0 allows 320000, so a total of 30000000 (300000 after
                    // dividing by 100) passes and one of 33000000 fails.
                    if (levelScore / 100 > levelLimits[currentLevel]) {
                        lastPassed = false;
                    } else {
                        lastPassed = true;
                    }
                    // The fifth attempt or any failure goes to the table; otherwise this attempt's
                    // winnings are stored and the next attempt starts after the fade.
                    if (attemptIndex == 4 || lastPassed == false) {
                        uiState = 1;
                    } else {
                        scoreTable[currentLevel * 5 + attemptIndex] = roundWinnings;
                        waitingFade = true;
                        curtainY = 0;
                    }
                    break;
                case 1:
                    if (lastPassed) {
                        scoreTable[currentLevel * 5 + attemptIndex] = roundWinnings;
                        attemptIndex = 0;
                        // Passing the highest unlocked level unlocks the next one, capped at 11,
                        // so passing level 11 leaves it at 11, which is the case paintQuiz detects
                        // as completing every level.
                        if (currentLevel == highestUnlockedLevel) {
                            highestUnlockedLevel++;
                            if (highestUnlockedLevel >= 12) highestUnlockedLevel = 11;
                            uiState = 2;
                        } else {
                            setFontColor(18);
                        }
                    } else {
                        attemptIndex = 0;
                        // A failed level loses all five stored attempts and the attempt count
                        // restarts.
                        for (int i = 0; i < 5; i++) {
                            scoreTable[currentLevel * 5 + i] = 0x00;
                        }
                        openScreen(9, 438);
                    }
                    persistState(true);
                    break;
                case 2:
                    setFontColor(18);
                    break;
            }
        }

        if (isKeyHeld(0x100000000L, false) && curtainY <= 0) {
            menuWasActive();
        }
    }
    /**
     * Adds the five attempt slots of the current level, using roundWinnings in place of the
     * current attempt's slot so the unsaved result counts before it is stored.
     */
    private int computeTotal() {
        int total = 0;
        for (int i = 0; i < 5; i++) {
            if (i == attemptIndex) {
                total += roundWinnings;
            } else {
                total += scoreTable[currentLevel * 5 + i];
            }
        }
        return total;
    }

    /**
     * Paints the screen for uiState. The panel and table show scores divided by 100, while the
     * limit is shown as stored, because the limit is already compared against total / 100.
     */
    private void paintQuiz(Graphics g) {
        messageVisible = false;
        switch (uiState) {
        case 0: {
            drawPanel(g);

            font.setStyle(3);
            smallFont.setStyle(1);
            font.drawString(g, strings[389 + currentLevel], 160, 2, 1);
            smallFont.drawString(g, strings[382 + attemptIndex], 160, 22, 1);

            int top = 90;
            int midTop = 92;

            fillArray(0xB2FFFFFF);
            drawTiled(g, 0, top, 320, 2);
            drawTiled(g, 0, top + 100, 320, 2);

            fillArray(0xB2000000);
            drawTiled(g, 0, midTop, 320, 98);

            int yy = 0;
            String resultText;
            if (isHighest) {
                resultText = smallFont.wrapText(strings[424], 320);
            } else {
                resultText = smallFont.wrapText(strings[425], 320);
            }
            smallFont.drawString(g, resultText, 160, midTop + 18, 1);

            font.setStyle(3);
            int levelScore = roundWinnings / 100;
            font.drawString(g, formatScore(levelScore + ""), 160, midTop + 38, 1);

            if (cursorTi % 10 > 5) {
                smallFont.drawString(g, strings[423], 160, midTop + 128, 1);
            }
            if (curtainY > 0) {
                // Black overlay whose alpha scales with the curtain; curtainY 50 gives 127 in the
                // top byte and 100 gives full cover.
                fillArray(((curtainY * 255 / 100) << 24) | 0);
                drawTiled(g, 0, 0, 320, 240);
            }
            break;
        }
        case 1: {
            drawBackground(g);
            font.setStyle(3);
            smallFont.setStyle(1);

            int baseY = 0;
            baseY += 2;

            if (lastPassed) {
                font.drawString(g, strings[408 + currentLevel], 160, baseY, 1);
            } else {
                font.drawString(g, strings[426 + currentLevel], 160, baseY, 1);
            }

            String resultMsg;
            if (lastPassed) {
                resultMsg = smallFont.wrapText(strings[406], 300);
            } else {
                resultMsg = smallFont.wrapText(strings[405], 300);
            }

            baseY += 20;
            smallFont.drawString(g, resultMsg, 160, baseY, 1);
            baseY += 20;

            int lineH = smallFont.lineHeight(0);
            for (int i = 0; i < 5; i++) {
                baseY += lineH + 5;
                int y = baseY;
                smallFont.drawString(g, strings[382 + i], 60, y, 4);
                // The current attempt's row shows roundWinnings, matching what computeTotal adds.
                String valStr = scoreTable[currentLevel * 5 + i] / 100 + "";
                if (i == attemptIndex) {
                    valStr = roundWinnings / 100 + "";
                }
                smallFont.drawString(g, formatScore(valStr), 180, y, 4);
            }

            baseY += 20;
            String limitText = strings[404] + " " + formatScore(levelLimits[currentLevel] + "");
            smallFont.drawString(g, limitText, 60, baseY, 4);

            baseY += lineH + 5;
            String totalText = strings[403] + " " + formatScore((computeTotal() / 100) + "");
            smallFont.drawString(g, totalText, 60, baseY, 4);

            baseY += 20;
            fillArray(0xB2FFFFFF);
            drawTiled(g, 0, baseY, 320, 1);
            drawTiled(g, 0, baseY + 18, 320, 1);
            fillArray(0xB2000000);
            drawTiled(g, 0, baseY + 1, 320, 17);
            if (cursorTi % 10 > 5) {
                font.drawString(g, strings[140], 160, baseY + 9, 3);
            }
            break;
        }
        case 2: {
            drawBackground(g);
            font.setStyle(3);
            String id = null;
            // Passing level 11 while it is the highest unlocked level marks every level completed
            // and saves; this check runs each time this case is painted.
            if (highestUnlockedLevel == 11 && currentLevel == 11) {
                id = font.wrapText(strings[526], 300);
                allLevelsCompleted = true;
                persistState(true);
            } else {
                id = font.wrapText(strings[407], 300);
            }
            font.drawWrappedText(g, id, 160, 120, 3);
            int defaultOption = 0;
            fillArray(0xB2FFFFFF);
            drawTiled(g, 0, 202, 320, 1);
            drawTiled(g, 0, 220, 320, 1);
            fillArray(0xB2000000);
            drawTiled(g, 0, 203, 320, 17);

            if (cursorTi % 10 > 5) {
                font.drawString(g, strings[140], 160, 211, 3);
            }
            break;
        }
        }
        font.setStyle(3);
        // The footer frame is drawn only once the curtain is fully open.
        if (curtainY <= 0) {
            drawFrame(g, 44, 46);
        }
        font.setStyle(0);
    }

    /**
     * Opens the curtain by 10 per update and ignores input until it reaches 0; after that, the
     * 0x80000040L mask returns to screen 0.
     */
    private void updateFade() {
        if (curtainY > 0) {
            curtainY -= 10;
            return;
        }
        if (isKeyHeld(0x80000040L, false)) {
            setScreen(0);
        }
        if (isKeyHeld(0x100000000L, false) && curtainY <= 0) {
            menuWasActive();
        }
    }
}
