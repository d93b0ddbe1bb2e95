/*
 * Draws several menu screens of the game (a stats page, a bar chart of up to twenty results, a
 * name-entry form and a loading screen) and handles key input for the save menu and for name
 * entry. Name entry is multi-tap: handleNameEntry first lets commitPendingChar append a letter
 * that has waited too long, then sends row 0 through handleNameKey, pressedKeyIndex and typeChar.
 * These methods share playerName, currentChar, animFrame, charPos, charCount, lastKeyTime and
 * cursorY2 as static state. drawNameScreen and drawNameRow read that state each frame to show the
 * pending letter and the highlighted row. drawLoader does one loading step per call, so it must be
 * called repeatedly to finish.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Screen
        extends Canvas implements Runnable {

    public static Screen instance;
    /**
     * Time in milliseconds of the last multi-tap press; set to -1 after a letter is committed, and
     * commitPendingChar compares it with the clock to time out a pending letter after 1000 ms.
     */
    public static long lastKeyTime = 0L;
    public static boolean isAnimating = false;
    /**
     * Reset to 0 when the save menu confirms and when typeChar starts a new multi-tap cycle.
     */
    public static int stateTimer = 0;
    /**
     * Highlighted row on the name screen, 0 to 3; the up/down handling in handleNameEntry skips
     * row 3 while playerName has fewer than three characters.
     */
    public static int menuIndex = 0;
    public static int mode = 2;
    public static int offset = 0;
    public static Sprite font = null;
    public static int frames = 0;
    /**
     * Combined with hardMode to decide whether the bottom button bar is drawn in fastMode and
     * whether the save menu can open popup 31.
     */
    private static boolean actionHeld = false;
    private static Sprite nearMenuSprite = null;
    public static Sprite statsFrame = null;
    public static Sprite doorSprite = null;
    public static Sprite faceSheetA = null;
    public static Sprite faceSheetB = null;
    public static Sprite2 faceA = null;
    public static Sprite2 faceB = null;
    public static Sprite faceSheetA2 = null;
    public static Sprite faceSheetB2 = null;
    public static Sprite faceSheetA3 = null;
    public static Sprite faceSheetB3 = null;
    public static Sprite background = null;
    public static Sprite2 backdropLayer = null;
    public static Sprite imageBank = null;
    public static Sprite backdrop = null;
    private static boolean confirmed = false;
    public static int animTick;
    public static boolean gameStarted2 = false;
    public static long bestTimeMs = 0L;
    public static Sprite[] globals = null;
    public static int currentStep = 0;
    public static final boolean[] cellRevealed;
    private int freeCount = 24;
    private int countC = 0;
    public static long elapsedTime2;
    public static int cashLow;
    public static long bankHigh;
    public static int bankLow;
    public static int lastLevel;
    private int gameStage = 0;
    public static Sprite cellSprite;
    public static Sprite2 introSprite;
    /**
     * Step counter for drawLoader, incremented once per call; values past 8 match no case, so the
     * loader then just redraws.
     */
    private static int loadStage;
    public static Sprite banner;
    public static int tickOffset;
    public static int cursorX;
    public static int cursorY;
    public static int pageSize;
    public int pageCount = 0;
    /**
     * Choice highlighted in the save menu, flipped between 0 and 1 and reset to 0 after a confirm
     * or a back press.
     */
    public int cursorMode = 0;
    public static boolean hardMode;
    public static boolean fastMode;
    /**
     * Read by drawScoreChart, together with levelScores below, as entries 0 to 19, with entry 19
     * as the rightmost bar drawn in its own colours.
     */
    public static int[] levelTimes;
    public static int[] levelScores;
    /**
     * Set once the name is full; typeChar ignores letters while it is true, and deleting a
     * character clears it.
     */
    public static boolean nameEdited;
    /**
     * Letter being cycled by multi-tap that is not yet part of playerName; a space is stored when
     * nothing is pending.
     */
    public static char currentChar;
    /**
     * Committed name text, held to seven characters by typeChar, commitPendingChar and the restore
     * in handleNameEntry.
     */
    public static String playerName;
    /**
     * Per-key rows of letters; typeChar indexes it with key 0 to 25 and steps through a row on
     * repeated presses of the same key.
     */
    public static final char[][] letterTable;
    public static int bonusLevel;
    /**
     * Index into menuTexts shown on row 2, wrapping at both ends.
     */
    public static int answerSlot;
    public static int[] menuTexts;
    /**
     * Length of the letterTable row being cycled; 0 means the next press loads it afresh.
     */
    public static int charCount;
    /**
     * Position of the next letter to take from the current letterTable row; wraps to 0 at
     * charCount.
     */
    public static int charPos;
    /**
     * Count of letters committed by typing, decremented on delete; above 6 it sets nameEdited, and
     * dropping to 2 restarts the scrolling hint.
     */
    public static int cursorY2;
    /**
     * Key index 0 to 25 of the pending multi-tap letter, or -1 when none is pending.
     */
    public static int animFrame;
    public static final int[] menuLabels;
    /**
     * Width of imageBank frame 13, cached by drawNameScreen while it is -1, along with gridY (its
     * height) and gridCols and colCount (width and height of frame 2).
     */
    public static int gridX;
    public static int gridY;
    public static int gridCols;
    public static int colCount;
    /**
     * X position of the scrolling hint on the name row; moves 2 pixels left per draw and wraps
     * back to 320.
     */
    public static int inputPos;
    private static boolean hasSavedData;
    /**
     * Per-slot flags where non-zero means filled; drawLoader counts entries 0 to 19 and the save
     * menu reads entry lastLevel - 1.
     */
    private static int[] filledRows;
    private static int hitCount;
    private static int comboCount;
    private static int coinCount;
    private static int keyCount;
    /**
     * Name last confirmed on row 3, restored into playerName when name entry is backed out of.
     */
    private static String savedName;
    public static final int levelCount;
    private static int stateTransition;
    public static boolean cleared;
    public static boolean bonusAwarded;
    public int bonusSlots = 0;
    private static int menuDefault;
    private static int currentLevel3;
    public static int transitionState;
    public static int bodyY;
    public static int gapY;
    public static int fadeStep;
    public static int armY;
    public static int handY;
    public static int cursorRow;
    public static int faceY;
    public static String hintText;
    public static String[] strings;
    public static int frameCounter;

    /**
     * Draws the stats page: a title, then three label and value pairs whose values come from one
     * of two stat sets picked by hardMode, plus an optional blinking bottom bar.
     */
    private void drawStats(Graphics g) {
        drawBackground(g);

        long total = 0;
        int totalLow = 0;
        int l = 0;
        int lastLength = 0;
        // hardMode shows elapsedTime2, cashLow, hitCount and comboCount; otherwise bankHigh,
        // bankLow, coinCount and keyCount are shown.
        if (hardMode) {
            total = elapsedTime2;
            totalLow = cashLow;
            l = hitCount;
            lastLength = comboCount;
        } else {
            total = bankHigh;
            totalLow = bankLow;
            l = coinCount;
            lastLength = keyCount;
        }

        font.setPalette(3);
        String title = strings[8];
        drawArrows(g, 104, 20, 216);
        updateWobble(5);
        drawCenteredText(g, title, 12);

        int h;
        // Half the height of frame 15 is subtracted so each label plate is centred on its text
        // line at y 44, 92 and 140; each value sits 24 pixels below its label.
        h = imageBank.getFrameHeight(imageBank.getFrame(15, 0));
        imageBank.drawImage(g, 15, 0, 160, 44 - (h >> 1), 0, 0, 0);
        String label = new StringBuffer().append(strings[31]).append(" ").append(strings[30]).append(" ").append(strings[38]).toString();
        font.setPalette(1);
        font.drawString(g, label, 160, 44, 3);
        font.setPalette(3);
        String valueText;
        // In this method totalLow is used just for this zero check; when both halves are zero the
        // value is written without calling formatTime.
        if (total == 0 && totalLow == 0) {
            valueText = "0}";
        } else {
            valueText = new StringBuffer().append("").append(total).toString();
            valueText = formatTime(valueText);
            valueText = new StringBuffer().append(valueText).append("}").toString();
        }
        font.drawString(g, valueText, 160, 68, 3);
        imageBank.drawImage(g, 15, 0, 160, 92 - (h >> 1), 0, 0, 0);
        label = new StringBuffer().append(strings[31]).append(" ").append(strings[32]).append(" ").append(strings[35]).toString();
        font.setPalette(1);
        font.drawString(g, label, 160, 92, 3);
        font.setPalette(3);
        // Counts are shown in hundreds by integer division, so 99 gives 0 directly and 250 gives
        // formatTime of "2"; formatTime is skipped below 100.
        valueText = l < 100 ? new StringBuffer().append("").append(l / 100).append("}").toString()
                : new StringBuffer().append(formatTime(new StringBuffer().append("").append(l / 100).toString())).append("}").toString();
        font.drawString(g, valueText, 160, 116, 3);
        imageBank.drawImage(g, 15, 0, 160, 140 - (h >> 1), 0, 0, 0);
        label = new StringBuffer().append(strings[31]).append(" ").append(strings[32]).append(" ").append(strings[34]).toString();
        font.setPalette(1);
        font.drawString(g, label, 160, 140, 3);
        font.setPalette(3);

        valueText = lastLength < 100 ? new StringBuffer().append("").append(lastLength / 100).append("}").toString()
                : new StringBuffer().append(formatTime(new StringBuffer().append("").append(lastLength / 100).toString())).append("}").toString();
        font.drawString(g, valueText, 160, 164, 3);
        // In fastMode the bar is hidden unless hardMode and actionHeld are both true; outside
        // fastMode it is always drawn.
        if (fastMode && (!hardMode || !actionHeld)) {
            // leave bottom bar hidden
        } else {
            // Two tiled strips are drawn, the second set one pixel inside the first (y 194 height
            // 15, then y 195 height 13), with fillArray given a value before each.
            fillArray(2147483647);
            drawTiled(g, 0, 194, 320, 15);
            fillArray(-1308622848);
            drawTiled(g, 0, 195, 320, 13);

            // animTick % 10 is above 5 for 6 to 9, so the label shows for 4 of every 10 ticks and
            // blinks.
            if (animTick % 10 > 5) {
                String btnLabel = fastMode ? strings[319] : strings[140];
                font.drawString(g, btnLabel, 160, 201, 3);
            }
        }
        font.setPalette(0);

        if (fastMode) {
            drawFrame(g, 46, 41);
        }
    }

    /**
     * Reads keys for the two-choice save menu; fastMode and normal mode use different masks and
     * outcomes.
     */
    private void handleSaveMenuInput() {
        if (fastMode) {
            // In fastMode one mask returns the cursor to 0 and plays sound 21, while either side
            // mask flips cursorMode.
            if (isKeyHeld(8589934592L, false)) {
                setFontColor(11);
                playSfx(21);
                cursorMode = 0;
            } else if (isKeyHeld(536870944L, false) || isKeyHeld(1073741952L, false)) {
                // toggle the cursor between the two choices
                if (cursorMode == 0) {
                    cursorMode = 1;
                } else {
                    cursorMode = 0;
                }
            }

            // Tested after the branch above rather than as an else, so it runs whichever of those
            // masks matched; it also needs both actionHeld and hardMode.
            if (actionHeld && hardMode && isKeyHeld(2147483712L, false)) {
                openPopup(31);
                hintText = strings[296];
                // With neither elapsedTime2 nor bestTimeMs above zero just armY is set, to 34;
                // otherwise armY becomes 32 and faceY 34.
                if (elapsedTime2 <= 0L && bestTimeMs <= 0L) {
                    armY = 34;
                } else {
                    armY = 32;
                    faceY = 34;
                }
                bodyY = 12;
                fadeStep = 12;
                gapY = 12;
                return;
            }
        } else {
            // Outside fastMode either side mask moves the cursor to the other choice: 1 becomes 0
            // with an early return, and 0 becomes 1.
            if (isKeyHeld(536870944L, false) || isKeyHeld(1073741952L, false)) {
                if (cursorMode != 0) {
                    cursorMode = 0;
                    return;
                }
                cursorMode = 1;
            } else if (isKeyHeld(2147483712L, false)) {
                stateTimer = 0;
                currentStep = 0;
                // lastLevel must be at least 1 whenever cleared is true here, because filledRows
                // is read at lastLevel - 1.
                if (cleared && filledRows[lastLevel - 1] == 0) {
                    openScreen(12, 230);
                } else {
                    setFontColor(18);
                }
                cursorMode = 0;
                playSfx(20);
            }
        }
    }
    private void drawScoreChart(Graphics g) {
        font.setPalette(3);
        int[] data;
        // In fastMode hardMode picks the array; otherwise cleared does, levelTimes when true and
        // levelScores when false.
        if (fastMode) {
            data = hardMode ? levelTimes : levelScores;
        } else {
            data = cleared ? levelTimes : levelScores;
        }

        drawBackground(g);
        g.setColor(15589055);
        g.drawRect(78, 39, 169, 111);
        g.setColor(9402185);
        g.drawRect(79, 40, 167, 109);

        int first = 20;

        // Walks back from entry 19 while entries are non-zero, so first ends at the start of the
        // trailing run: with data[16] == 0 and 17 to 19 filled, first is 17; with data[19] == 0 it
        // stays 20 and no bar is drawn.
        int idx = 20 - 1; // 19
        while (idx >= 0 && data[idx] != 0) {
            first--;
            idx--;
        }

        int barIdx = 0;
        // Bars run left to right from x 85 at 8-pixel spacing, each three pixel columns wide;
        // height is value / 5000, so 250000 rises 50 pixels above the baseline at y 148.
        for (idx = first; idx < 20; idx++) {
            if (data[idx] != 0) {
                g.setColor(idx != 19 ? 13400576 : 13374464);
                g.drawLine(85 + (barIdx * 8 + 1), 148 - data[idx] / 5000, 85 + (barIdx * 8 + 1), 148);
                g.drawLine(85 + (barIdx * 8 + 2), 148 - data[idx] / 5000, 85 + (barIdx * 8 + 2), 148);
                g.setColor(idx != 19 ? 16759895 : 16738135);
                g.drawLine(85 + (barIdx * 8 + 3), 148 - data[idx] / 5000, 85 + (barIdx * 8 + 3), 148);
            }
            barIdx++;
        }

        // The marker's base is the top of bar 19 shifted down by half of tickOffset, so changing
        // tickOffset moves the marker vertically.
        if (data[19] != 0) {
            drawTick(g, 148 - data[19] / 5000 + tickOffset / 2, first);
        }

        // Axis labels 0k to 500k sit every 20 pixels, matching the bar scale of 100000 per 20
        // pixels; i == 6 draws a blank at y 20.
        for (int i = 0; i <= 6; i++) {
            if (i != 6) {
                font.drawString(g, new StringBuffer().append(100 * i).append("k").toString(), 75, 148 - i * 20 - 7, 24);
            } else {
                font.drawString(g, " ", 75, 20, 24);
            }
        }

        String title = strings[142];
        drawArrows(g, 61, 12, 259);
        updateWobble(5);
        font.drawString(g, title, 160, 2, 1);
        String level_str = strings[141];
        font.drawString(g, level_str, 160, 2 + font.getLineHeight() + 2, 1);
        String year_str = new StringBuffer().append("20 ").append(strings[143]).append(" ").append(strings[144]).toString();
        font.drawString(g, year_str, 162, 152, 1);

        if (fastMode && (!hardMode || !actionHeld)) {
            // leave bottom bar hidden
        } else {
            fillArray(2147483647);
            drawTiled(g, 0, 194, 320, 15);
            fillArray(-1308622848);
            drawTiled(g, 0, 195, 320, 13);

            if (animTick % 10 > 5) {
                String btnLabel = fastMode ? strings[319] : strings[140];
                font.drawString(g, btnLabel, 160, 201, 3);
            }
        }
        font.setPalette(0);

        if (fastMode) {
            drawFrame(g, 46, 41);
        }
    }

    /**
     * Draws a small downward triangle, rows 5, 3 and 1 pixels wide, ending 4 pixels above bottom;
     * passing first as idx gives col = 19 - first, the same slot as entry 19's bar in
     * drawScoreChart.
     */
    private static void drawTick(Graphics g, int bottom, int idx) {
        int col = 20 - 1 - idx;
        int tickY = bottom - 6;
        g.drawLine(85 + col * 8,     tickY,     85 + col * 8 + 4, tickY);
        g.drawLine(85 + col * 8 + 1, tickY + 1, 85 + col * 8 + 3, tickY + 1);
        g.drawLine(85 + col * 8 + 2, tickY + 2, 85 + col * 8 + 2, tickY + 2);
    }

    private void handleNameEntry() {
        // Back: restores playerName from savedName cut to seven characters and clears all pending
        // multi-tap state, dropping any unconfirmed edit; savedName must be non-null here.
        if (isKeyHeld(8589934592L, false)) {
            playerName = savedName;
            if (playerName.length() > 7) {
                playerName = playerName.substring(0, 7);
            }
            charPos = 0;
            charCount = 0;
            currentChar = ' ';
            cursorY2 = 0;
            animFrame = -1;
            nameEdited = false;
            hasSavedData = false;

            setFontColor(7);
            playSfx(21);
        } else if (isKeyHeld(134217728L, false)) {
            // Moving up from row 0 wraps to row 3 when the name has at least three characters,
            // else to row 2.
            menuIndex--;
            if (menuIndex < 0) {
                if (playerName.length() > 2) {
                    menuIndex = 3;
                } else {
                    menuIndex = 2;
                }
            }

            playSfx(19);
        } else if (isKeyHeld(268435456L, false)) {
            menuIndex++;
            // Moving down wraps to 0 after row 3, and also skips row 3 while the name has fewer
            // than three characters.
            if (menuIndex >= 4 || (menuIndex == 3 && playerName.length() < 3)) {
                menuIndex = 0;
            }

            playSfx(19);
        }

        // Runs every call before the row handlers, so a letter left idle past its timeout, or left
        // behind by moving off row 0, is appended first.
        commitPendingChar();
        switch (menuIndex) {
            case 0:
                handleNameKey();
                break;

            case 1:
                if (isKeyHeld(536870944L, false) || isKeyHeld(1073741952L, false)) {
                    // Any non-zero bonusLevel becomes 0 and 0 becomes 1.
                    bonusLevel = bonusLevel != 0 ? 0 : 1;
                }
                break;

            case 2:
                if (isKeyHeld(536870944L, false)) {
                    answerSlot--;
                    if (answerSlot < 0) {
                        answerSlot = menuTexts.length - 1;
                    }
                } else if (isKeyHeld(1073741952L, false)) {
                    answerSlot++;
                    if (answerSlot >= menuTexts.length) {
                        answerSlot = 0;
                    }
                }
                break;

            case 3:
                // This mask is the union of the masks 4294967296L and 2147483712L tested
                // elsewhere; a pending letter is appended first so it is not lost on confirm.
                if (isKeyHeld(6442451008L, false)) {
                    if (animFrame != -1) {
                        charPos = 0;
                        charCount = 0;
                        playerName = new StringBuffer().append(playerName).append(currentChar).toString();
                    }
                    // savedName is left unchanged when it is longer than seven characters and its
                    // first seven already equal playerName; in every other case it takes
                    // playerName.
                    if (savedName != null) {
                        if (savedName.length() <= 7) {
                            savedName = playerName;
                        } else {
                            String s = savedName.substring(0, 7);
                            if (!s.equals(playerName)) {
                                savedName = playerName;
                            }
                        }
                    } else {
                        savedName = playerName;
                    }
                    hasSavedData = true;
                    currentChar = ' ';
                    persistState(true);
                    if (cleared) {
                        resetMenu();
                        setFontColor(44);
                    } else {
                        setFontColor(16);
                    }
                    playSfx(20);
                }
                break;
        }
    }

    private static void commitPendingChar() {
        // Nothing is committed when no letter is pending, when on row 0 with 1000 ms or less since
        // the last tap, or when the name already has seven characters; off row 0 a pending letter
        // is committed at once.
        if (animFrame <= -1 || (System.currentTimeMillis() - lastKeyTime <= 1000L && menuIndex == 0) || playerName.length() == 7) {
            return;
        }
        charPos = 0;
        charCount = 0;
        playerName = new StringBuffer().append(playerName).append(currentChar).toString();
        currentChar = ' ';
        cursorY2++;

        animFrame = -1;
        // A seventh committed letter locks further typing through nameEdited.
        if (cursorY2 > 6) {
            nameEdited = true;
        }
        lastKeyTime = -1L;
    }

    private static void handleNameKey() {
        // If a letter is pending, just that letter is dropped; otherwise the last committed
        // character is removed. Either way nothing is left pending.
        if (isKeyHeld(4294967296L, false)) {
            if (playerName.length() > 0) {
                nameEdited = false;
                if (animFrame == -1) {
                    playerName = playerName.substring(0, playerName.length() - 1);
                    cursorY2--;
                    // The hint is drawn again below three characters, so it restarts from the
                    // right edge when the count falls to 2.
                    if (cursorY2 == 2) {
                        inputPos = 320;
                    }
                }
                animFrame = -1;
                currentChar = ' ';
                charPos = 0;
                charCount = 0;
            }
        } else {
            int key = pressedKeyIndex();
            typeChar(key);
        }
    }

    /**
     * Maps single-bit masks 2^1 to 2^26 to key indices 0 to 25 (2L gives 0, 67108864L gives 25),
     * testing lower bits first so the lowest held key wins; returns -1 when none matches.
     */
    private static int pressedKeyIndex() {
        if (isKeyHeld(2L, false)) {
            return 0;
        } else if (isKeyHeld(4L, false)) {
            return 1;
        } else if (isKeyHeld(8L, false)) {
            return 2;
        } else if (isKeyHeld(16L, false)) {
            return 3;
        } else if (isKeyHeld(32L, false)) {
            return 4;
        } else if (isKeyHeld(64L, false)) {
            return 5;
        } else if (isKeyHeld(128L, false)) {
            return 6;
        } else if (isKeyHeld(256L, false)) {
            return 7;
        } else if (isKeyHeld(512L, false)) {
            return 8;
        } else if (isKeyHeld(1024L, false)) {
            return 9;
        } else if (isKeyHeld(2048L, false)) {
            return 10;
        } else if (isKeyHeld(4096L, false)) {
            return 11;
        } else if (isKeyHeld(8192L, false)) {
            return 12;
        } else if (isKeyHeld(16384L, false)) {
            return 13;
        } else if (isKeyHeld(32768L, false)) {
            return 14;
        } else if (isKeyHeld(65536L, false)) {
            return 15;
        } else if (isKeyHeld(131072L, false)) {
            return 16;
        } else if (isKeyHeld(262144L, false)) {
            return 17;
        } else if (isKeyHeld(524288L, false)) {
            return 18;
        } else if (isKeyHeld(1048576L, false)) {
            return 19;
        } else if (isKeyHeld(2097152L, false)) {
            return 20;
        } else if (isKeyHeld(4194304L, false)) {
            return 21;
        } else if (isKeyHeld(8388608L, false)) {
            return 22;
        } else if (isKeyHeld(16777216L, false)) {
            return 23;
        } else if (isKeyHeld(33554432L, false)) {
            return 24;
        } else if (isKeyHeld(67108864L, false)) {
            return 25;
        } else {
            return -1;
        }
    }

    /**
     * Multi-tap step: a different key commits the pending letter and starts a new cycle, while the
     * same key moves to the next letter of that key's row. A negative index (no key) does nothing.
     */
    private static void typeChar(int char_type) {
        if (!nameEdited && char_type >= 0) {
            // Switching keys appends the pending letter and zeroes charCount and charPos, so the
            // new key starts from its first letter.
            if (animFrame != char_type && animFrame > -1 && char_type >= 0 && char_type <= 25) {
                charCount = 0;
                playerName = new StringBuffer().append(playerName).append(currentChar).toString();

                cursorY2++;
                charPos = 0;
                lastKeyTime = -1L;
            }
            // At seven characters input locks instead of starting another pending letter.
            if (playerName.length() >= 7) {
                animFrame = -1;
                nameEdited = true;
                return;
            }
            if (char_type >= 0 && char_type <= 25) {
                animFrame = char_type;
                lastKeyTime = System.currentTimeMillis();
                // charCount is loaded just at the start of a cycle; a three-letter row then shows
                // positions 0, 1, 2, 0 on successive presses.
                if (charCount == 0) {
                    charCount = letterTable[char_type].length;

                    stateTimer = 0;
                }
                // Falls back to the row's first letter if charPos lies outside the row.
                try {
                    currentChar = letterTable[char_type][charPos];
                } catch (Exception _ex) {
                    currentChar = letterTable[char_type][0];
                }
                charPos++;
                if (charPos >= charCount) {
                    charPos = 0;
                }
            }
        }
    }

    private static void drawNameScreen(Graphics g) {


        drawBackground(g);
        drawTitleLogo(g);

        // Frame sizes are measured once and cached, on the first draw while gridX is still -1.
        if (gridX == -1) {
            gridX = imageBank.getFrameWidth(imageBank.getFrame(13, 0));
            gridY = imageBank.getFrameHeight(imageBank.getFrame(13, 0));
            gridCols = imageBank.getFrameWidth(imageBank.getFrame(2, 0));
            colCount = imageBank.getFrameHeight(imageBank.getFrame(2, 0));
        }

        int btnW = gridX;
        int btnH = gridY;
        int stepW = gridCols;
        int stepH = colCount;

        // Shift binds looser than minus, so this is (320 - btnW) / 2 + 4, the left edge of a
        // centred button plus 4; a 200-pixel button gives 64.
        int textX = (320 - btnW >> 1) + 4;

        for (int i = 0; i < 4; i++) {
            // Rows stack from y 40 with a 4-pixel gap; with btnH 30 they start at 40, 74, 108 and
            // 142.
            int btnY = 40 + i * (4 + btnH);

            // A row labelled 47 is drawn as the banner at y 178, in palette 1 while the name has
            // fewer than three characters and palette 0 otherwise.
            if (menuLabels[i] == 47) {
                if (playerName.length() > 2) {
                    banner.setPalette(0);
                } else {
                    banner.setPalette(1);
                }
                banner.drawImage(g, 2, 0, 0, 178, 0, 0, 0);
                banner.setPalette(0);
                if (i == menuIndex) {
                    g.setColor(16777215);
                    g.drawLine(0, 179, 320, 179);
                    g.drawLine(0, 217, 320, 217);
                }

            } else if (menuLabels[i] == 56) {
                // A row labelled 56 uses frame 2's size and puts its text at a fixed 13 pixels
                // below the row top.
                if (i == menuIndex) drawScoreBar(g, btnY, stepW, stepH);
                imageBank.drawImage(g, 2, 0, 160, btnY, 0, 0, 0);
                font.drawString(g, strings[menuLabels[i]], textX, btnY + 13, 2);
                drawNameRow(g, i, btnY, stepW, stepH);

            } else {
                if (i == menuIndex) drawScoreBar(g, btnY, btnW, btnH);
                imageBank.drawImage(g, 13, 0, 160, btnY, 0, 0, 0);

                font.drawString(g, strings[menuLabels[i]], textX, btnY + (btnH >> 1), 2);
                drawNameRow(g, i, btnY, btnW, btnH);
            }
        }

        font.setPalette(3);
        // The frame arguments depend on the row and name length: row 3 with a usable name, row 0
        // with any text, or the default.
        if (menuIndex == 3 && playerName.length() > 2) {
            drawFrame(g, 40, 41);
        } else if (menuIndex == 0 && playerName.length() > 0) {
            drawFrame(g, 528, 41);
        } else {
            drawFrame(g, 46, 41);
        }
        font.setPalette(0);
    }

    private static void drawNameRow(Graphics g, int i, int btnY, int btnW, int btnH) {
        // valueX lies right of centre by a quarter of the button width minus 20; btnW 200 gives
        // 190.
        int valueX = 160 + (btnW >> 2) - 20;
        int valueY = btnY + (btnH >> 1);

        switch (i) {
            case 0: // Name button: inline cursor editing
                if (playerName.length() > 0) {
                    font.drawString(g, playerName, valueX, valueY, 3);
                }

                // The pending letter is drawn half the name's width right of valueX and underlined
                // while the name still has room.
                if (!nameEdited && i == menuIndex) {
                    g.setColor(0);
                    int nameW = font.stringWidth(playerName);
                    font.drawString(g, new StringBuffer().append("").append(currentChar).toString(),
                            valueX + (nameW >> 1), valueY, 2);
                    if (playerName.length() < 7) {
                        g.drawLine(valueX + (nameW >> 1), valueY + (font.charHeight(0) >> 1) + 2,
                                valueX + (nameW >> 1) + font.stringWidth(new StringBuffer().append("").append(currentChar).toString()),
                                valueY + (font.charHeight(0) >> 1) + 2);
                    }
                }

                font.setPalette(3);
                if (playerName.length() < 3) {
                    font.drawString(g, strings[529], inputPos, 178 - font.getLineHeight(), 2);
                }
                font.setPalette(0);
                // inputPos moves on every draw of row 0, even while the hint is hidden, and wraps
                // to 320 once the text has fully left the left edge.
                inputPos -= 2;
                if (inputPos < -font.stringWidth(strings[529])) {
                    inputPos = 320;
                }
                break;

            case 1: // Bonus pager
                String bv = bonusLevel == 0 ? strings[58] : strings[57];
                int bvW = font.stringWidth(bv);
                font.drawString(g, bv, valueX, valueY, 3);
                if (i == menuIndex) {
                    int arrowW = imageBank.getFrameWidth(imageBank.getFrame(9, 0));
                    // Arrows sit one character spacing outside the value text, and the left arrow
                    // is also moved left by its own width.
                    int ax = valueX - (bvW >> 1) - font.charSpacing(0) - arrowW;
                    int bx = valueX + (bvW >> 1) + font.charSpacing(0);
                    imageBank.drawImage(g, 9, 0, ax, valueY, 0, 0, 0);
                    imageBank.drawImage(g, 10, 0, bx, valueY, 0, 0, 0);
                }
                break;

            case 2: // Answer pager
                String av = strings[menuTexts[answerSlot]];
                int avW = font.stringWidth(av);
                // The answer is drawn 30 pixels below the row top at x 160, with its arrows 4
                // pixels closer to the text than on the bonus row.
                int answerY = btnY + 30;
                font.drawString(g, av, 160, answerY, 3);
                if (i == menuIndex) {
                    int arrowW = imageBank.getFrameWidth(imageBank.getFrame(9, 0));
                    int ax = 160 - (avW >> 1) - font.charSpacing(0) - arrowW + 4;
                    int bx = 160 + (avW >> 1) + font.charSpacing(0) - 4;
                    imageBank.drawImage(g, 9, 0, ax, answerY, 0, 0, 0);
                    imageBank.drawImage(g, 10, 0, bx, answerY, 0, 0, 0);
                }
                break;
        }
    }

    private void drawLoader(Graphics g) {
        drawBackground(g);
        font.drawString(g, strings[60], 160, 199, 3);
        drawFrame(g, 46, 46);

        // The backdrop layer is drawn at 160, 120 once both its sprites exist.
        if (background != null && backdropLayer != null) {
            backdropLayer.setAnimation(0, 0);
            backdropLayer.setPosition(160, 120);
            backdropLayer.paint(g);
        }

        // one loading step per call
        switch (loadStage++) {
            // loadStage is post-incremented, so each call runs the step for its old value; step 1
            // has no case and passes through, step 7 just returns, and later values do nothing.
            case 0:
                stopAllSounds();
                System.gc();
                break;

            case 2:
                // Each load is guarded by a null check so a revisited step skips the file read;
                // each branch opens a sprite file, reads sprites, then closes the stream.
                if (cellSprite == null) {
                    loadSpriteFile("/EP");
                    cellSprite = loadSprite(0, 0);

                    cellSprite.setRegion(0, 0, -1, -1);
                    cellSprite.prepare();
                    introSprite = new Sprite2(cellSprite);
                    closeStream();

                }
                break;

            case 3:
                if (globals == null) {
                    globals = new Sprite[3];

                    loadSpriteFile("/BN");
                    for (int i = 0; i < 3; i++) {
                        globals[i] = loadSprite(i, 0);
                        globals[i].setRegion(0, 0, -1, -1);
                        globals[i].prepare();
                    }
                    closeStream();

                }
                break;

            case 4:
                if (backdrop == null) {
                    loadSpriteFile("/MM");
                    backdrop = loadSprite(0, 0);
                    backdrop.setMode(2);
                    closeStream();

                }
                break;

            case 5:
                if (nearMenuSprite == null) {
                    loadSpriteFile("/MMG");
                    nearMenuSprite = loadSprite(0, 0);
                    nearMenuSprite.setMode(2);
                    closeStream();

                }
                // The palette is set on every pass through step 5, even when the sprite was
                // already loaded.
                nearMenuSprite.setPalette(1);

                break;
            case 6:
                if (faceSheetA == null) {


                    loadSpriteFile("/PRS_M");
                    // The first three sprites of the file fill faceSheetA, faceSheetA2 and
                    // faceSheetA3, and faceA wraps the first one at the origin.
                    faceSheetA = loadSprite(0, 0);
                    faceSheetA2 = loadSprite(1, 0);
                    faceSheetA3 = loadSprite(2, 0);

                    faceA = new Sprite2(faceSheetA);
                    faceA.setAnimation(0, 1);
                    faceA.setPosition(0, 0);
                    closeStream();

                }

                if (faceSheetB == null) {

                    loadSpriteFile("/PRS_F");
                    faceSheetB = loadSprite(0, 0);
                    faceSheetB2 = loadSprite(1, 0);
                    faceSheetB3 = loadSprite(2, 0);
                    faceB = new Sprite2(faceSheetB);

                    faceB.setPosition(0, 0);
                    faceB.setAnimation(0, 1);
                    closeStream();
                    return;
                }
                break;
            case 7:
                return;
            case 8:
                // Counts non-zero entries among filledRows 0 to 19: all 20 filled sets bonusSlots
                // to 20, stateTransition to 8 and gameStage to 0; otherwise stateTransition
                // becomes 1 and findFirstOpenCell runs.
                if (cleared) {
                    int filledCount = 0;
                    for (int i = 0; i < 20; i++) {
                        if (filledRows[i] != 0) filledCount++;
                    }
                    if (filledCount == 20) {
                        bonusSlots = filledCount;
                        stateTransition = 8;
                        gameStage = 0;
                    } else {
                        stateTransition = 1;
                        findFirstOpenCell();
                    }
                    setFontColor(8);
                    updateFilledRows();

                } else {
                    // Code 45 is chosen when a bonus was awarded, no game has started, and
                    // menuDefault and currentLevel3 are not both 11; otherwise code 7.
                    if (bonusAwarded && !gameStarted2 && (menuDefault != 11 || currentLevel3 != 11)) {
                        setFontColor(45);
                    } else {
                        setFontColor(7);
                    }
                }
                // Reset after step 8 whichever branch ran.
                gameStarted2 = false;

                System.gc();
                // Pauses 500 ms after collection; an interrupted sleep is caught and the method
                // returns the same way.
                try {
                    Thread.sleep(500L);
                    return;
                } catch (Exception _ex) {
                    return;
                }
        }
        return;
    }
}
