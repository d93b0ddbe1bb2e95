/*
 * Runs several screens of a 240-wide canvas game: a grid and a scrolling list for picking a level,
 * a six-digit bet entry, a random win-or-lose roll on that bet, and a five-round score table per
 * level. Each screen has an update method that polls keys through isKeyHeld and changes static
 * fields, and a paint method that draws from those same fields. The bet total from handleBetInput
 * feeds rollSuccess inside syncBoard. A win becomes currentScore, which updateScoreEntry stores in
 * levelScores and which can unlock the next level by raising slotCountX. handleLevelSelect and
 * paintLevelSelect then read slotCountX.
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
    public static int selectedIndex = 0;
    public static Random random = new Random();
    public static int pageStep = 2;
    public static int pageIndex = 0;
    public static SpriteSheet font = null;
    /**
     * Read once, when the class is initialised, from the MIDlet's application properties, so
     * GloftAPOAL.instance must already hold the running MIDlet by then. MIDP returns null when the
     * attribute is absent.
     */
    public static final String hasScoreSending = ((MIDlet) GloftAPOAL.instance).getAppProperty("HAS-SCORE-SENDING");
    public static boolean scoreSent = false;
    public static int menuCursor3 = 0;
    private static boolean initialized = false;
    private static SpriteSheet bannerSprite2 = null;
    public static SpriteSheet hudSprite2 = null;
    public static SpriteSheet backgroundSprite = null;
    public static AnimationPlayer waitingAnim = null;
    public static AnimationPlayer leftButtonAnim = null;
    public static SpriteSheet backgroundSprites = null;
    public static SpriteSheet boardSprite = null;
    public static SpriteSheet borderSprites = null;
    public static SpriteSheet boardSprites = null;
    public static SpriteSheet bannerSprite = null;
    public static SpriteSheet frameSprite = null;
    public static AnimationPlayer animator = null;
    public static AnimationPlayer mainMenuList = null;
    public static AnimationPlayer downArrow = null;
    public static SpriteSheet bannerPainter = null;
    private AnimationPlayer[] cells = new AnimationPlayer[7];
    private static AnimationPlayer cheerAnim = null;
    private static int mode = 1;
    private static boolean finished = false;
    private static boolean nextLevel = false;
    private static int selectedSlot = -1;
    private static int cursorOffset = -1;
    private static int cursorEnd = -1;
    private static int levelIndex = 1;
    /**
     * Number of pieces dealt in each round of dealPieces, indexed by levelIndex; piecesLeft starts
     * with the first entry.
     */
    private static final int[] stepTable = {6, 5, 4, 3, 1, 1, 1, 1, 1};
    private static int piecesLeft = stepTable[0];
    private static int chainCount = 0;
    private static int hintTimer2 = 0;
    private static int lastDelay = 0;
    private static int focusIndex = 0;
    private static int cursorStep = 1;
    public static int frameCounter;
    public static final int[] menuOptionIds = {453, 450, 451, 452};
    private static boolean firstFrame = true;
    public static int fadeAlpha = 0;
    private static int subState = 1;
    public static int difficulty;
    private static int itemTier;
    public static final boolean[] flags;
    public static final boolean[] flagTable;
    public static final int[] answerOrder;
    public static final int[] levelScores2;
    private int cellWidth2 = 24;
    private int[] freeTiles = new int[24];
    public static boolean dirty;
    private boolean hintShown = false;
    public static SpriteSheet backgroundImage;
    public static boolean keyReady;
    private static int bestRun;
    public static int bonusW;
    public static int bonusX;
    public static int buyMode;
    public static int bestScore2;
    public static int bigWidth;
    public static int bigHeight;
    private static int currentScore;
    private static boolean hasBonus;
    private static boolean allCleared;
    private static int[] clearedLevels;
    public static final int[] defaultSequence;
    private static int introStep;
    public static int cheatLevel;
    public static int slotRow;
    public static int slotColumn;
    public static int cursorIndex;
    public static boolean hardMode;
    public int filledCount = 0;
    private static int slotCountX;
    private static int currentLevel;
    private static String currentTheme;
    private static int activePlayer;
    private static int leftScoreValue;
    private static int leftSpriteId;
    private static int leftImageId;
    private static int themeColorD;
    private static final int[] themeColors;
    private int[] pendingIndices;
    private static int penalty;
    private int menuCursor = 1;
    private int menuCursor2 = 1;
    private int[] betSlots = new int[6];
    private int betTotal = 0;
    private boolean betLocked = false;
    private boolean won = false;
    private boolean finished2 = false;
    public static int loopCount;
    private boolean keyLocked = false;
    private int entryIndex = 0;
    /**
     * Five stored scores per level, found at levelScores[level * 5 + entry].
     */
    private static int[] levelScores;
    private boolean entryQualifies = false;
    private int entryPhase = 0;
    /**
     * Highest five-round total, in hundredths of currentScore units, that still qualifies for each
     * of the 12 levels; a lower total is better.
     */
    private int[] levelTargets = {
        320000, 280000, 250000, 220000, 210000, 200000, 190000, 180000, 175000, 170000, 165000, 160000
    };
    private boolean entryPending = false;
    public static String[] strings;
    public static int boardX;
    public static int boardY;
    public static int cellWidth;
    public static int cellHeight;
    public static boolean debugOverlayEnabled;

    // Maps a row (wrapping within 0..3) and a column to a 1-based slot number.
    private static int slotIndex(int row, int col) {
        int slot;
        if (row > 3) {
            row = 0;
        } else if (row < 0) {
            row = 3;
        }

        // Works out to row * 5 + col + 1, so a 4x5 grid maps to slots 1..20. Example: row 2, col 3
        // gives 20 - 10 + 3 + 1 = 14; row 4 wraps to row 0 and row -1 wraps to row 3.
        slot = 20 - (4 - row) * 5;
        slot += col;
        return slot + 1;
    }

    /**
     * Percentage, rounded down, of entries whose clearedLevels value has reached the matching
     * defaultSequence value. Example: 3 of 8 entries met gives 300 / 8 = 37.
     */
    private static int computeProgress() {
        int done = 0;

        for (int i = 0; i < defaultSequence.length; ++i) {
            if (clearedLevels[i] >= defaultSequence[i]) {
                ++done;
            }
        }

        return done * 100 / defaultSequence.length;
    }

    /**
     * Scans the grid row by row, left to right, for the first slot whose clearedLevels entry is 0
     * and puts the cursor there. If every slot is nonzero, slotRow and slotColumn keep their old
     * values.
     */
    private void findEmptySlot() {
        int unused = 0;

        for (int row = 0; row < 4; ++row) {
            for (int col = 0; col < 5; ++col) {
                int slot = slotIndex(row, col) - 1;
                if (clearedLevels[slot] == 0) {
                    slotColumn = col;
                    slotRow = row;
                    return;
                }
            }
        }
    }

    private void handleMenuInput2() {
        // Every move and action needs keyReady, so all keys except the arming key at the bottom
        // are ignored until that key has set it.
        if (isKeyHeld(8256, false) && keyReady) {
            // Left and right wrap freely across the five columns, with no unlock check.
            ++slotColumn;
            if (slotColumn > 4) {
                slotColumn = 0;
            }
            playSfx(23);
        } else if (isKeyHeld(4112, false) && keyReady) {
            --slotColumn;
            if (slotColumn < 0) {
                slotColumn = 4;
            }
            playSfx(23);
        } else if (isKeyHeld(1028, false) && keyReady) {
            cursorIndex = slotIndex(slotRow - 1, slotColumn);
            // Vertical moves are allowed only onto slots numbered up to (cheatLevel + 1) * 5.
            // Example: cheatLevel 1 allows slots 1..10, which are rows 0 and 1, so the cursor
            // cannot wrap into a locked row.
            if (cursorIndex > (cheatLevel + 1) * 5) {
                return;
            }

            --slotRow;
            if (slotRow < 0) {
                slotRow = 3;
            }
            playSfx(23);
        } else if (isKeyHeld(2304, false) && keyReady) {
            cursorIndex = slotIndex(slotRow + 1, slotColumn);
            if (cursorIndex > (cheatLevel + 1) * 5) {
                return;
            }

            ++slotRow;
            if (slotRow > 3) {
                slotRow = 0;
            }
            playSfx(23);
        } else if (isKeyHeld(49184, false) && keyReady) {
            cursorIndex = slotIndex(slotRow, slotColumn);
            // A locked slot is not started, but the confirm sound still plays.
            if (cursorIndex <= (cheatLevel + 1) * 5) {
                idleTicks = 0;
                bestRun = 0;
                textLines = null;
                introStep = 4;
            }
            playSfx(24);
        } else if (isKeyHeld(256 * 256, false) && keyReady) {
            slotRow = 0;
            slotColumn = 0;
            setScreen(29);
            playSoundWithLoop(8, -1);
            playSfx(25);
        }

        // On the first press of this key, arms input and calls transferRecords(true); later
        // presses do nothing here.
        if (isKeyHeld(16416, false) && !keyReady) {
            keyReady = true;
            transferRecords(true);
        }

    }

    /**
     * Sets introStep before moving the grid cursor to the first empty slot and switching screens.
     */
    private void startRound() {
        introStep = 1;
        findEmptySlot();
        setScreen(8);
    }

    /**
     * selectedIndex is the absolute level, bonusW is the first level in the seven-row window, and
     * bonusX is the row within that window (0..6).
     */
    private static void handleLevelSelect() {
        if (isKeyHeld(1028, false)) {
            playSfx(23);
            bonusX--;
            selectedIndex--;
            // Moving up past the top row scrolls the window instead. If selectedIndex is clamped
            // at 0, the window is pinned back to the start.
            if (bonusX < 0) {
                bonusX = 0;
                if (bonusW > 0) {
                    bonusW--;
                }
            }
            if (selectedIndex < 0) {
                selectedIndex = 0;
                bonusW = 0;
            }
        } else if (isKeyHeld(2304, false)) {
            playSfx(23);
            // The cursor cannot go past slotCountX, the highest unlocked level. Example: bonusW 0,
            // bonusX 6, selectedIndex 6, then down gives bonusX 7, clamped to 6, and bonusW 1.
            if (selectedIndex < slotCountX) {
                bonusX++;
                selectedIndex++;
                if (bonusX > 6) {
                    bonusW++;
                    bonusX = 6;
                }
            }
        }

        if (isKeyHeld(49184, false)) {
            hardMode = true;
            currentLevel = selectedIndex;
            // Replaying an already unlocked level clears its stored scores.
            if (currentLevel < slotCountX) {
                for (int i = 0; i < 5; i++) {
                    levelScores[currentLevel * 5 + i] = 0;
                }
            }
            setScreen(16);
        }

        if (isKeyHeld(65536, false)) {
            setScreen(7);
            playSfx(25);
        }
    }

    private static void paintLevelSelect(Graphics g) {
        firstFrame = false;
        drawBackground(g);
        drawHeader(g);
        int unusedRow = 0;
        int rowWidth = backgroundImage.getFrameWidth(backgroundImage.getFrameIndex(43, 0));
        int rowHeight = backgroundImage.getFrameHeight(backgroundImage.getFrameIndex(43, 0));
        int unusedColumn = 0;
        // Subtraction binds tighter than the shift, so this is (240 - rowWidth) / 2, which centres
        // the locked row image.
        int lockedX = 240 - rowWidth >> 1;
        int level = bonusW;

        // Draws at most seven rows, starting at bonusW and stopping after level 11. Each row is
        // rowHeight plus 9 pixels below the previous one, starting at y 55.
        for (int row = 0; level < 12 && row < 7; row++, level++) {
            int rowY = 55 + row * (9 + rowHeight);
            font.setFrame(0);
            if (level == selectedIndex) {
                drawButtons(g, rowY, rowWidth, rowHeight);
                frameSprite.drawModuleAnchored(g, 4, 0, 120, rowY, 0, 0, 0);
                font.drawString(g, strings[389 + level], 120, rowY + (rowHeight >> 1), 3);
            } else if (level <= slotCountX) {
                frameSprite.drawModuleAnchored(g, 3, 0, 120, rowY, 0, 0, 0);
                font.drawString(g, strings[389 + level], 120, rowY + (rowHeight >> 1), 3);
            } else {
                backgroundImage.drawModuleAnchored(g, 43, 0, lockedX, rowY, 0, 0, 0);
            }
        }

        // The up arrow is hidden on the first level. The down arrow is hidden on the last level
        // (11) and on the highest unlocked level, matching where handleLevelSelect stops moving.
        if (selectedIndex != 0) {
            mainMenuList.setSequence(11, 0);
            mainMenuList.setPosition(120, 40);
            mainMenuList.draw(g);
        }

        if (selectedIndex != 11 && selectedIndex != slotCountX) {
            downArrow.setSequence(12, 0);
            downArrow.setPosition(120, 55 + 7 * (9 + rowHeight) - 5);
            downArrow.draw(g);
        }

        drawSoftKeys(g, 40, 41);
    }

    private static void pickTheme() {

        // Math.abs of a remainder gives 0 or 1 here and 0..15 below. The player value picks which
        // of two 16-string ranges the theme comes from.
        activePlayer = Math.abs(random.nextInt() % 2);
        int abs = Math.abs(random.nextInt() % 16);
        currentTheme = activePlayer == 1 ? strings[278 + abs] : strings[262 + abs];
        int base;

        // base is player * 16 plus one of four groups of 4. Example: player 1 and group 2 give
        // base 24, which reads entries 24..27. If the group would run past themeColors, the
        // previous four values are kept.
        if ((base = activePlayer * 16 + Math.abs(random.nextInt() % 4) * 4) + 4 <= themeColors.length) {
            leftScoreValue = themeColors[base + 0];
            leftSpriteId = themeColors[base + 1];
            leftImageId = themeColors[base + 2];
            themeColorD = themeColors[base + 3];
        }
    }

    private int randomPoolEntry() {
        // Picks a uniform index below cellWidth2 (24, the length of freeTiles) and returns the
        // tile stored there.
        int idx = Math.abs(random.nextInt() % cellWidth2);
        return freeTiles[idx];
    }

    private void dealPieces() {
        idleTicks = 0;
        pendingIndices = null;
        // Sized to the current round's piece count. It is filled from its last index down to 0 as
        // piecesLeft counts down.
        pendingIndices = new int[piecesLeft];

        // The body runs before the test, so at least one piece is dealt. When the loop ends
        // piecesLeft is 0, and focusIndex holds the last piece dealt, which sits at
        // pendingIndices[0].
        do {
            updateSlide2();
            int poolIndex = randomPoolEntry();
            flags[poolIndex] = true;
            flagTable[answerOrder[poolIndex]] = true;
            pageStep = 2;
            pageIndex = 0;
            focusIndex = pendingIndices[piecesLeft - 1] = answerOrder[poolIndex];
            --piecesLeft;
        } while (piecesLeft >= 1);

        // Once levelIndex reaches stepTable.length (9), no new count is loaded and piecesLeft
        // stays 0. Example: the first call deals 6, then loads stepTable[1] = 5 and moves
        // levelIndex to 2.
        if (levelIndex < stepTable.length) {
            pushScreen(348 + (levelIndex - 1), "", 206, 2);
            // The loop above always leaves piecesLeft at 0, so the refill runs whenever this
            // branch is taken.
            if (piecesLeft < 1) {
                piecesLeft = stepTable[levelIndex];
                ++levelIndex;
                nextLevel = true;
            }

            resetPending();
            setPlayer(3);
            cursorStep = 2;
        }
    }

    private void runPhase() {
        switch (penalty) {
            case 1:
                dealPieces();
                break;
            default:
        }
    }

    /**
     * The debug overlay forces success. A bet of zero or less always fails.
     */
    private boolean rollSuccess(int score) {
        if (debugOverlayEnabled) {
            return true;
        } else if (score <= 0) {
            return false;
        } else {
            int minScore = computeReward();
            int maxScore = findNextLimit();
            if (score < minScore) {
                return false;
            } else if (score >= maxScore) {
                return true;
            } else {
                // Success chance grows in 10% steps between the two limits.
                int step = (maxScore - minScore) / 10;
                int k = 0;

                int count;
                for (count = 1; k < 10 && score > minScore + k * step; count++) {
                    ++k;
                }

                int abs;
                return (abs = Math.abs(random.nextInt() % 100)) < count * 10;
            }
        }
    }

    /**
     * Returns the limit for the highest-numbered flagTable entry, 23 down to 1, that is still
     * unset; entry 0 is never checked. When all are set it returns -1, so any score that reached
     * the minimum in rollSuccess also counts as reaching this limit.
     */
    private static int findNextLimit() {
        for (int i = 23; i > 0; i--) {
            if (!flagTable[i]) {
                return levelScores2[i];
            }
        }
        return -1;
    }

    private void updateMenu() {
        switch (menuCursor) {
            case 1:
                handleBetInput();
            default:
        }
    }

    private void paintMenu(Graphics g) {
        switch (menuCursor) {
            case 1:
                paintBets(g);
            default:
        }
    }

    /**
     * -1 marks a digit as not yet entered; paintBets shows it as "-".
     */
    private void resetBets() {
        for (int i = 0; i < 6; ++i) {
            betSlots[i] = -1;
        }

        betTotal = 0;
        betLocked = false;
    }

    /**
     * selectedIndex toggles between 0 (digit entry row) and 1 (the second button). menuCursor2
     * runs from 0 to 6: 0 is the OK cell, and 1..6 address betSlots[menuCursor2 - 1].
     */
    private void handleBetInput() {
        if (selectedIndex > 1) {
            selectedIndex = 1;
        }

        if (isKeyHeld(1024, false) || isKeyHeld(2048, false)) {
            selectedIndex = selectedIndex == 0 ? 1 : 0;
        }

        if (selectedIndex == 0) {
            if (isKeyHeld(4096, false)) {
                // Leaving an empty digit turns it into 0, so digits the cursor has passed over
                // count as zero.
                if (menuCursor2 - 1 >= 0 && menuCursor2 - 1 < betSlots.length && betSlots[menuCursor2 - 1] < 0) {
                    betSlots[menuCursor2 - 1] = 0;
                }

                ++menuCursor2;
                if (menuCursor2 > 6) {
                    menuCursor2 = 6;
                }
            } else if (isKeyHeld(8192, false)) {
                if (menuCursor2 - 1 >= 0 && menuCursor2 - 1 < betSlots.length && betSlots[menuCursor2 - 1] < 0) {
                    betSlots[menuCursor2 - 1] = 0;
                }

                --menuCursor2;
                if (menuCursor2 < 0) {
                    menuCursor2 = 0;
                }
            } else if (isKeyHeld(16416, false) && menuCursor2 == 0) {
                // betSlots[0] is the units digit. The digits are added onto betTotal's current
                // value, so resetBets must have zeroed it first. Example: digits 5 and 2 in slots
                // 0 and 1 give 25, then 2500 after the *100.
                for (int i = 0; i < 6; ++i) {
                    if (betSlots[i] > 0) {
                        betTotal += betSlots[i] * powerOfTen(i);
                    }
                }

                betTotal *= 100;
                idleTicks = 0;
                setPlayer(4);
                subState = 4;
                itemTier = 29;
                waitingAnim.setSequence(itemTier, 1);
            } else if (readKeyIndex() >= 0) {
                int pickedSlot = readKeyIndex();
                if (menuCursor2 != 0) {
                    betSlots[menuCursor2 - 1] = pickedSlot;
                }

                --menuCursor2;
                if (menuCursor2 < 0) {
                    menuCursor2 = 0;
                }
            }
        } else if (selectedIndex == 1 && isKeyHeld(16416, false)) {
            idleTicks = 0;
            setPlayer(4);
            subState = 4;
            betLocked = true;
            itemTier = 29;
            waitingAnim.setSequence(itemTier, 1);
        }

        if (isKeyHeld(256 * 128, false)) {
            popScreen();
        } else if (isKeyHeld(256 * 256, false)) {
            idleTicks = 0;
            setPlayer(3);
            mode = 1;
            cursorStep = 1;
            firstFrame = false;
        }
    }

    /**
     * Returns 10 to the power exp by repeated multiplication; exp 0 gives 1. The bet uses
     * exponents up to 5, so the largest total is 999999 * 100, which fits in an int.
     */
    private static int powerOfTen(int exp) {
        int result = 1;

        for (int i = 0; i < exp; ++i) {
            result *= 10;
        }

        return result;
    }

    private void paintBets(Graphics g) {
        drawOverlay(g);
        if (waitingAnim.frame > 11) {
            backgroundSprite.drawFrame(g, 0, 0, 0, 0, 0, 0);
        }

        waitingAnim.setPosition(0, 0);
        waitingAnim.draw(g);
        font.drawString(g, strings[381], 120, 150, 3);
        int btnW = frameSprite.getFrameWidth(frameSprite.getFrameIndex(13, 0));
        int btnH = frameSprite.getFrameHeight(frameSprite.getFrameIndex(13, 0));
        if (selectedIndex == 0) {
            drawButtons(g, 160, btnW, btnH);
        } else {
            drawButtons(g, 200, btnW, btnH);
        }
        frameSprite.drawModuleAnchored(g, 13, 0, 120, 160, 0, 0, 0);
        frameSprite.drawModuleAnchored(g, 13, 0, 120, 200, 0, 0, 0);
        // The shift binds after the addition, so this is (320 + btnH) / 2 + 40. Example: btnH 30
        // gives 215.
        font.drawString(g, strings[530], 120, (320 + btnH >> 1) + 40, 3);
        int rowNum = 0;

        // Positions are drawn from 6 down to 0, 20 pixels apart, starting at x 40. The most
        // significant digit is leftmost and the OK cell is at the right.
        for (int cur = 6; cur >= 0; --cur) {
            int lineX = 40 + rowNum * 20 + 0;
            // The highlight is visible on 4 of every 10 frames (remainders 6..9), and only while
            // the digit row is selected.
            if (cur == menuCursor2 && frameCounter % 10 > 5 && selectedIndex == 0) {
                if (menuCursor2 != 0) {
                    fillRecord(-1308622593);
                    drawTiledImage(g, lineX - 7, 165, 15, 20);
                } else {
                    fillRecord(-1308622593);
                    drawTiledImage(g, lineX - 12 + 20 + 5, 165, 25, 20);
                }
            }

            if (cur != 0) {
                if (betSlots[cur - 1] >= 0) {
                    font.drawString(g, "" + betSlots[cur - 1], lineX, 175, 3);
                } else if (menuCursor2 == 0) {
                    font.drawString(g, "0", lineX, 175, 3);
                } else {
                    font.drawString(g, "-", lineX, 175, 3);
                }

                // Extra glyphs follow the fourth digit (betSlots[3]) and the units digit.
                if (cur - 1 == 3) {
                    font.drawString(g, " ", lineX + 10, 175, 3);
                } else if (cur - 1 == 0) {
                    font.drawString(g, "}", lineX + 15, 175, 3);
                }
            } else {
                font.drawString(g, "OK", lineX + 20 + 5, 175, 3);
            }

            ++rowNum;
        }

        drawSoftKeys(g, 44, 45);
    }

    private void syncBoard() {
        if (isKeyHeld(256 * 128, false)) {
            popScreen();
        }

        // loopCount works through three stages: 0 rolls the outcome and queues one of four
        // messages for a win or a loss; 1 pages through the message text; 2 waits for the result
        // animation.
        if (loopCount == 0) {
            won = rollSuccess(betTotal);
            firstFrame = true;
            int abs = Math.abs(random.nextInt() % 4);
            if (won) {
                difficulty = 1;
                pushScreen(372 + abs, "", 206, 2);
            } else {
                difficulty = 2;
                pushScreen(376 + abs, "", 206, 2);
            }

            ++loopCount;
        } else if (loopCount == 1) {
            if (isKeyHeld(16416, false)) {
                // Advances pageStep lines per press. When no page is left, the result animation
                // starts and the stage moves to 2.
                if (pageIndex + pageStep < textLines.length) {
                    pageIndex += pageStep;
                } else {
                    finished2 = true;
                    cheerAnim.reset();
                    cheerAnim.setSequence(won ? 0 : 1, 1);
                    playSfx(12);
                    loopCount = 2;
                    firstFrame = false;
                }
            }
        } else if (loopCount == 2 && isKeyHeld(16416, false) && cheerAnim.isFinished()) {
            difficulty = 0;
            if (won) {
                keyLocked = true;
                // Only a win carries the bet into currentScore and sets hasBonus.
                currentScore = betTotal;
                hasBonus = true;
                idleTicks = 0;
                subState = 1;
                finished = true;
                itemTier = 14;
                waitingAnim.reset();
                waitingAnim.setSequence(itemTier, 1);
                subState = 8;
                idleTicks = 0;
                dirty = true;
                pushScreen(-1, randomTitle() + " " + strings[134], 220, 2);
            } else {
                keyLocked = false;
                idleTicks = 0;
                itemTier = 14;
                waitingAnim.reset();
                waitingAnim.setSequence(itemTier, 1);
                subState = 8;
                idleTicks = 0;
                dirty = true;
                int choice;
                // The extra text is added only when countFreeTiles() returns 1.
                if ((choice = countFreeTiles() + 1) == 2) {
                    pushScreen(-1, randomTitle() + " " + strings[134], 220, 2);
                } else {
                    pushScreen(-1, randomTitle(), 220, 2);
                }
            }
        }

        ++idleTicks;
    }

    /**
     * Any pending index of 22 or more gives false. Otherwise it is true only when indices below 12
     * outnumber those from 12 to 21; a tie, or an empty array, gives false.
     */
    private boolean hasMoreLowCards() {
        int low = 0;
        int high = 0;

        for (int i = 0; i < pendingIndices.length; ++i) {
            if (pendingIndices[i] >= 22) {
                return false;
            }

            if (pendingIndices[i] < 12) {
                ++low;
            } else {
                ++high;
            }
        }

        if (low > high) {
            return true;
        } else {
            return false;
        }
    }

    private void updateScoreEntry() {
        firstFrame = false;
        if (entryPending) {
            // fadeAlpha rises by 10 on each call, so starting from 0 the next round starts on the
            // eleventh call. That round gets a new entryIndex and theme, after records are saved.
            if (fadeAlpha >= 100) {
                resetState();
                hardMode = true;
                ++entryIndex;
                transferRecords(true);
                playSound(1);
                setPlayer(13);
                pickTheme();
                entryPending = false;
            } else {
                fadeAlpha += 10;
            }
        } else if (isKeyHeld(16416, false)) {
            switch (entryPhase) {
                case 0:
                    // Equal to the target still qualifies; only a total above levelTargets fails.
                    int points = sumScores_local() / 100;
                    if (points > levelTargets[currentLevel]) {
                        entryQualifies = false;
                    } else {
                        entryQualifies = true;
                    }

                    // After the fifth round (entryIndex 4), or once the running total is over
                    // target, this shows the summary instead of starting another round.
                    if (entryIndex == 4 || !entryQualifies) {
                        entryPhase = 1;
                        break;
                    }

                    levelScores[currentLevel * 5 + entryIndex] = currentScore;
                    entryPending = true;
                    fadeAlpha = 0;
                    break;
                case 1:
                    if (entryQualifies) {
                        levelScores[currentLevel * 5 + entryIndex] = currentScore;
                        entryIndex = 0;
                        // Only clearing the newest unlocked level unlocks the next one. slotCountX
                        // never goes above 11.
                        if (currentLevel == slotCountX) {
                            ++slotCountX;
                            if (slotCountX >= 12) {
                                slotCountX = 11;
                            }

                            entryPhase = 2;
                        } else {
                            setScreen(18);
                        }
                    } else {
                        // A failed run wipes all five of this level's stored scores.
                        entryIndex = 0;

                        for (int j = 0; j < 5; ++j) {
                            levelScores[currentLevel * 5 + j] = 0;
                        }

                        showPopup(9, 438);
                    }

                    transferRecords(true);
                    break;
                case 2:
                    setScreen(18);
            }
        }

        // The back key is ignored while a fade is in progress.
        if (isKeyHeld(256 * 128, false) && fadeAlpha <= 0) {
            popScreen();
        }
    }

    /**
     * Adds the five stored scores for currentLevel, putting the unsaved currentScore in place of
     * the entryIndex slot, so the live round counts before it is stored.
     */
    private int sumScores_local() {
        int total = 0;
        for (int i = 0; i < 5; i++) {
            if (i == entryIndex) {
                total += currentScore;
            } else {
                total += levelScores[currentLevel * 5 + i];
            }
        }
        return total;
    }

    private void paintScoreEntry(Graphics g) {
        firstFrame = false;
        int i;
        switch (entryPhase) {
            case 0:
                drawScoreBackground(g);
                font.setFrame(3);
                bannerSprite2.setFrame(1);
                font.drawString(g, strings[389 + currentLevel], 120, 10, 1);
                bannerSprite2.drawString(g, strings[382 + entryIndex], 120, 35, 1);
                fillRecord(-1291845633);
                drawTiledImage(g, 0, 90, 240, 2);
                drawTiledImage(g, 0, 230, 240, 2);
                fillRecord(-1308622848);
                drawTiledImage(g, 0, 92, 240, 138);
                int unusedLine = 0;
                String text;
                if (keyLocked) {
                    text = bannerSprite2.wrapString(strings[424], 240);
                } else {
                    text = bannerSprite2.wrapString(strings[425], 240);
                }

                bannerSprite2.drawString(g, text, 120, 120, 1);
                font.setFrame(3);
                int hundredsVal = currentScore / 100;
                font.drawString(g, formatScore("" + hundredsVal), 120, 160, 1);
                if (frameCounter % 10 > 5) {
                    bannerSprite2.drawString(g, strings[423], 120, 290, 1);
                }

                if (fadeAlpha > 0) {
                    // The shift binds tighter than the OR, so the scaled fade goes into the top 8
                    // bits. Example: fadeAlpha 50 gives 127 << 24.
                    fillRecord(0 | fadeAlpha * 255 / 100 << 24);
                    drawTiledImage(g, 0, 0, 240, 320);
                }
                break;
            case 1:
                drawBackground(g);
                font.setFrame(3);
                bannerSprite2.setFrame(1);
                // Runs 10, 40, 80; then each score row adds lineH + 5 before it is drawn, so the
                // first row sits at 85 + lineH.
                int y = 10;
                if (entryQualifies) {
                    font.drawString(g, strings[408 + currentLevel], 120, 10, 1);
                } else {
                    font.drawString(g, strings[426 + currentLevel], 120, 10, 1);
                }

                String title;
                if (entryQualifies) {
                    title = bannerSprite2.wrapString(strings[406], 220);
                } else {
                    title = bannerSprite2.wrapString(strings[405], 220);
                }

                y = y + 30;
                bannerSprite2.drawString(g, title, 120, 40, 1);
                y = y + 40;
                int lineH = bannerSprite2.getModuleHeight(0);

                for (i = 0; i < 5; ++i) {
                    y = y + (lineH + 5);
                    bannerSprite2.drawString(g, strings[382 + i], 40, y, 4);
                    // Stored scores are shown divided by 100, the same units as levelTargets and
                    // the sum line.
                    String scoreText = "" + levelScores[currentLevel * 5 + i] / 100;
                    if (i == entryIndex) {
                        scoreText = "" + currentScore / 100;
                    }

                    bannerSprite2.drawString(g, formatScore(scoreText), 140, y, 4);
                }

                y = y + 40;
                String targetLine = strings[404] + " " + formatScore("" + levelTargets[currentLevel]);
                bannerSprite2.drawString(g, targetLine, 20, y, 4);
                y = y + (lineH + 5);
                String sumLine = strings[403] + " " + formatScore("" + sumScores_local() / 100);
                bannerSprite2.drawString(g, sumLine, 20, y, 4);
                y = y + 40;
                fillRecord(-1291845633);
                drawTiledImage(g, 0, y, 240, 1);
                drawTiledImage(g, 0, y + 40, 240, 1);
                fillRecord(-1308622848);
                drawTiledImage(g, 0, y + 1, 240, 39);
                if (frameCounter % 10 > 5) {
                    font.drawString(g, strings[140], 120, y + 20, 3);
                }
                break;
            case 2:
                drawBackground(g);
                font.setFrame(3);
                Object placeholder = null;

                String msg;
                // This branch sets allCleared and calls transferRecords(true) on every repaint
                // while the final level's message is on screen.
                if (slotCountX == 11 && currentLevel == 11) {
                    msg = font.wrapString(strings[526], 220);
                    allCleared = true;
                    transferRecords(true);
                } else {
                    msg = font.wrapString(strings[407], 220);
                }

                font.drawText(g, msg, 120, 160, 3);
                int blink = 0;
                fillRecord(-1291845633);
                drawTiledImage(g, 0, 240, 240, 1);
                drawTiledImage(g, 0, 280, 240, 1);
                fillRecord(-1308622848);
                drawTiledImage(g, 0, 241, 240, 39);
                if (frameCounter % 10 > 5) {
                    font.drawString(g, strings[140], 120, 260, 3);
                }
        }

        font.setFrame(3);
        // Soft keys are hidden during a fade, matching the input lock in updateScoreEntry.
        if (fadeAlpha <= 0) {
            drawSoftKeys(g, 44, 46);
        }

        // Leaves the font on frame 0 for later drawing.
        font.setFrame(0);
    }

    private void updateCountdown() {
        // Counts fadeAlpha down by 10 on each call. Keys are read only once it reaches 0 or below.
        if (fadeAlpha > 0) {
            fadeAlpha -= 10;
        } else {
            if (isKeyHeld(16416, false)) {
                setPlayer(0);
            }

            if (isKeyHeld(256 * 128, false) && fadeAlpha <= 0) {
                popScreen();
            }
        }
    }
}
