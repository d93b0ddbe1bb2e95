/*
 * Runs a fixed 320x240 menu front end on a Canvas. Static fields hold the shared state: the
 * current state set through setState, menuIndex, cursor and scroll positions, and progress arrays.
 * Per-frame input handlers read keys through isKeyHeld, change that state and play sound cues, and
 * matching draw methods render it. Button menus stack images 35 pixels apart from y 85 and mark
 * the selected row with drawScoreBar. Screens reuse menuIndex and stateTimer with their own
 * ranges, so each state change must leave them at the values the next screen expects.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class Screen extends Canvas implements Runnable {

    public static Screen instance;

    public static boolean dirty = false;

    public static String[] entries;

    public static int stateTimer = 0;

    public static int menuIndex = 0;

    public static int mode = 2;

    public static int gameState = 0;

    public static Sprite font = null;

    /**
     * Read once during class initialisation from the MIDP MIDlet-Version property, so
     * GloftAPOAL.midlet must already be assigned before Screen is first used; drawAboutScreen puts
     * it in place of '^' in the credits text.
     */
    public static final String appVersion = ((MIDlet) GloftAPOAL.midlet).getAppProperty("MIDlet-Version");

    public static int frameCounter = 0;

    private static boolean actionHeld = false;

    public static Sprite backdrop = null;

    public static Sprite iconSprite = null;

    public static Sprite bigFont = null;

    private static int tickCount = 0;

    public static int nextScreen = 0;

    public static int pendingLevel = -1;

    /**
     * One byte per entry of Screen.tileCodes; drawGameOverScreen zeroes every entry.
     */
    public static byte[] collected = new byte[Screen.tileCodes.length];

    public static long bestTimeMs = 0L;

    public static int currentStep = 0;

    private boolean opening = false;

    private static boolean firstRun = true;

    private boolean active = false;

    private boolean downHeld = false;

    public static long elapsedTime;

    public static int cashLow;

    public static long bankHigh;

    public static int bankLow;

    private static boolean initialized;

    public static Animator introSprite;

    public static int chartHeight;

    public static boolean wobbleDirUp;

    public int lastMenuIndex = 0;

    public int[] activeMenu;           // menu item codes for current screen

    /**
     * Index of the first entry in the two-row window that navigateMenu scrolls over activeMenu.
     */
    public static int firstVisibleRow;

    /**
     * Row of the selection inside that window, kept at 0 or 1 by navigateMenu.
     */
    public static int cursorRow;

    /**
     * drawAboutScreen draws the text at y = 120 - scrollOffset, so the start value -120 places it
     * at y 240, just below the visible area.
     */
    private int scrollOffset = -120;

    public static final int[] menuLabelIdsA;

    public static final int[] menuLabelIdsB;

    public String[] labels;

    /**
     * First wrapped line shown by drawWrappedText; handleListInput keeps cursorY + 6 within
     * labels.length when scrolling down.
     */
    public int cursorY = 0;

    public static final int[] mainMenuLabelIds;

    public static boolean hardMode;

    public static boolean fastMode;

    public static int[] levelTimes;

    public static int[] levelScores;

    public static boolean nameEdited;

    public static String playerName;

    public static int bonusLevel;

    public static int answerSlot;

    public static int charCount;

    public static int charPos;

    public static int cursorY2;

    public static int animFrame;

    public static int gridY;

    public static int gridCols;

    private static boolean hasSavedData;

    private static boolean allCleared;

    /**
     * Twenty slots addressed as col + row * 5 over 4 rows of 5; a nonzero value means that level
     * is filled.
     */
    private static int[] filledRows;

    private static int hitCount;

    private static int missCount;

    private static int comboCount;

    private static int bestCombo;

    private static int coinCount;

    private static int gemCount;

    private static int keyCount;

    private static int shieldCount;

    private static String savedName;

    private static int menuAnimState;

    /**
     * Number of complete leading rows in filledRows, or 3 while cheatActive is set; see
     * updateFilledRows.
     */
    public static int cheatLevel;

    public static int cheatX;

    public static int cheatY;

    public static int currentLevel;

    public static boolean canContinue;

    public static boolean cleared;

    public static boolean bonusAwarded;

    public int bonusSlots = 0;

    public static boolean cheatActive;

    private static int menuDefault;

    private static int[] scoreTable;

    public static SaveData recordStore;

    public static int layoutX;

    public static int layoutY;

    public static int layoutW;

    public static int layoutH;

    public static int marginX;

    public static int marginY;

    public static int spacingX;

    public static int spacingY;

    public static int boundsW;

    public static int boundsH;

    public static String[] strings;

    public static int selectedItem;

    private static byte[] appearanceState;

    // Per-frame menu navigation: OK confirms, up/down move the selection.
    private void navigateMenu() {
        // Confirm runs the action of the highlighted entry and then plays cue 20.
        if (isKeyHeld(6442451008L, false)) {
            handleMenuAction();
            playSfx(20);
            return;
        }
        // Up plays a cue only when not already on entry 0. Moving from 1 to 0 leaves the window
        // untouched. Below that, cursor and index move together, e.g. menuIndex 3, cursorRow 0,
        // firstVisibleRow 3 becomes menuIndex 2, cursorRow -1, which is clamped to 0 while
        // firstVisibleRow drops to 2.
        if (isKeyHeld(134217736L, false)) {
            if (menuIndex != 0) {
                playSfx(19);
            }
            if (menuIndex == 1) {
                menuIndex = 0;
                return;
            }
            if (menuIndex > 1) {
                cursorRow--;
                menuIndex--;
                // Entries whose code is 4 (startNewGame in handleMenuAction) are stepped over when
                // DeviceInfo.hasFeature() is false, both for the selection and for the window top.
                if (activeMenu[menuIndex] == 4 && !DeviceInfo.hasFeature()) {
                    menuIndex--;
                }
                if (cursorRow < 0) {
                    cursorRow = 0;
                    firstVisibleRow--;
                    if (activeMenu[firstVisibleRow] == 4 && !DeviceInfo.hasFeature()) {
                        firstVisibleRow--;
                    }
                }
            }
        } else if (isKeyHeld(268435968L, false)) {
            // Down mirrors up. From 0 it only moves to 1. Otherwise, e.g. menuIndex 2, cursorRow
            // 1, firstVisibleRow 1 becomes menuIndex 3 and cursorRow 2, which scrolls the window
            // to firstVisibleRow 2 and sets cursorRow back to 1.
            if (menuIndex < activeMenu.length - 1) {
                playSfx(19);
            }
            if (menuIndex == 0) {
                menuIndex = 1;
                return;
            }
            if (menuIndex < activeMenu.length - 1) {
                cursorRow++;
                menuIndex++;
                if (activeMenu[menuIndex] == 4 && !DeviceInfo.hasFeature()) {
                    menuIndex++;
                }
                if (cursorRow > 1) {
                    firstVisibleRow++;
                    cursorRow = 1;
                }
                // Unlike the up branch, this skip test on the window top runs whether or not the
                // window scrolled.
                if (activeMenu[firstVisibleRow] == 4 && !DeviceInfo.hasFeature()) {
                    firstVisibleRow++;
                }
            }
        }
    }

    // Resets the text-entry state before entering the name screen
    private void resetNameInput() {
        // Enters state 17 with stateTimer at -1. An existing name puts cursorY2 at its end; a null
        // or empty name becomes "", and only then is gridCols set to 320.
        setState(17);
        stateTimer = -1;
        charCount = 0;
        charPos = 0;
        cursorY2 = 0;
        if (playerName != null && playerName.length() > 0) {
            cursorY2 = playerName.length();
        } else {
            playerName = "";
            gridCols = 320;
        }
        animFrame = -1;
        nameEdited = false;
    }

    // Commits the currently highlighted menu option.
    private void handleMenuAction() {
        // Stores the confirmed index in lastMenuIndex, then dispatches on the entry's code rather
        // than on its position.
        lastMenuIndex = menuIndex;
        switch (activeMenu[menuIndex]) {
            case 1:
                // Find the lowest-numbered unfilled level.
                cleared = true;
                bonusAwarded = false;
                currentLevel = 1;
                cheatX = 0;
                cheatY = 0;
                // Row-major scan that stops both loops at the first zero slot. For example, slots
                // 0–6 filled puts the first gap at index 7, giving row 1, col 2 and currentLevel
                // 8. If all 20 are filled, the defaults of level 1 at 0,0 stay.
                for (int row = 0; row < 4; row++) {
                    boolean rowDone = true;
                    for (int col = 0; col < 5; col++) {
                        if (filledRows[col + row * 5] == 0) {
                            currentLevel = col + row * 5 + 1;
                            cheatX = row;
                            cheatY = col;
                            rowDone = false;
                            break;
                        }
                    }
                    if (rowDone) {
                        continue;
                    }
                    break;
                }
                // bonusSlots counts every nonzero slot of the 20, not just leading rows, and is
                // recomputed only when the feature is present.
                if (DeviceInfo.hasFeature()) {
                    bonusSlots = 0;
                    for (int i = 0; i < 20; i++) {
                        if (filledRows[i] != 0) {
                            bonusSlots++;
                        }
                    }
                }
                // Refreshes cheatLevel before the next screen is chosen.
                updateFilledRows();
                // With saved data, entries is cleared, menuAnimState set to 1 and
                // findFirstOpenCell run before state 29. Without it, the player goes to name entry
                // first.
                if (hasSavedData) {
                    entries = null;
                    menuAnimState = 1;
                    findFirstOpenCell();
                    setState(29);
                } else {
                    resetNameInput();
                }
                playSfx(20);
                break;
            case 2:
                cleared = false;
                setState(45);
                break;
            case 3:
                // Saved data leads to state 16; otherwise the player goes to name entry. Both
                // paths clear cleared and bonusAwarded.
                if (hasSavedData) {
                    setState(16);
                } else {
                    resetNameInput();
                }
                cleared = false;
                bonusAwarded = false;
                playSfx(20);
                break;
            // No cue is played on this path, unlike its neighbours.
            case 4:
                startNewGame();
                break;
            case 8:
                setState(11);
                playSfx(20);
                break;
            case 9:
                // menuIndex 13 is the first of the two rows (13 and 14) that drawLevelMenu and
                // handleOptionInput work with.
                setState(24);
                menuIndex = 13;
                playSfx(20);
                break;
            case 10:
                menuIndex = 0;
                currentStep = -1;
                setState(21);
                playSfx(20);
                break;
            case 11:
                // Starting at 0 rather than -120 makes the scrolling text begin at y 120,
                // mid-screen, instead of below the bottom edge.
                scrollOffset = 0;
                setState(15);
                playSfx(20);
                break;
            case 12:
                openScreen(7, 25);
                playSfx(20);
                break;
            // Any other code is ignored, so the selection stays where it is.
            default:
                break;
        }
    }

    // Counts the fully filled rows of levels; plays an effect when the count changes.
    private static void updateFilledRows() {
        // While cheatActive is set the count is forced to 3 and no animation plays.
        if (cheatActive) {
            cheatLevel = 3;
        } else {
            // Counts complete rows from row 0 and stops at the first incomplete one. For example,
            // rows 0 and 1 full, row 2 missing a slot and row 3 full gives 2.
            int filled = 0;
            for (int row = 0; row < 4; row++) {
                boolean rowDone = true;
                for (int col = 0; col < 5; col++) {
                    if (filledRows[col + row * 5] == 0) {
                        rowDone = false;
                        break;
                    }
                }
                if (rowDone) {
                    filled++;
                } else {
                    break;
                }
            }
            // Animation 42 plays once when the count changes from a nonzero value, so the first
            // completed row never plays it; introSprite must be set by then.
            if (filled != cheatLevel && cheatLevel != 0) {
                introSprite.reset();
                introSprite.play(42, 1);
            }
            cheatLevel = filled;
        }
    }

    private void drawAboutScreen(Graphics g) {
        drawBackground(g);
        font.setAlign(1);
        font.drawText(g, strings[11], 160, 10, 3);
        font.setAlign(0);
        // The clip keeps the scrolling credits inside y 50–240 so they never cover the title.
        g.setClip(0, 50, 320, 190);
        String creditsText = replaceAll(strings[115], "^", " " + appVersion);
        font.setAlign(3);
        // Raising scrollOffset moves the text upward; alignment 3 is used only for this call and
        // reset right after.
        font.drawTextRange(g, creditsText, 320 >> 1, 120 - scrollOffset, 1, 0, creditsText.length());
        font.setAlign(0);
        // Restores the full-screen clip before drawing the frame.
        g.setClip(0, 0, 320, 240);
        drawFrame(g, 46, 41);
    }

    private void updateScrollText() {
        int[] scanPositions = new int[100];
        // Both '\n' and '|' count as line breaks; the 100-entry array only receives positions and
        // is discarded.
        int newlines = Sprite.scanChar(strings[115], 0, strings[115].length(), '\n', scanPositions);
        int pipes = Sprite.scanChar(strings[115], 0, strings[115].length(), '|', scanPositions);
        int totalLines = newlines + pipes;
        // Normal speed is 2 pixels per frame; the down key gives 4 and the up key gives -2
        // (reverse). These checks pass true to isKeyHeld, unlike the edge checks below.
        int speed = 2;
        if (isKeyHeld(268435968L, true)) {
            speed = 4;
        } else if (isKeyHeld(134217736L, true)) {
            speed = -2;
        }
        scrollOffset += speed;
        // Reversing cannot push the text below its start position.
        if ((speed < 0) && (scrollOffset <= -120)) {
            scrollOffset = -120;
        }
        // Wraps back to the start once the text has passed its height plus 30. For example, 20
        // lines of 16 pixels including the gap give a limit of 350.
        if (scrollOffset > totalLines * (font.lineGap + font.textHeight()) + 30) {
            scrollOffset = -120;
        }
        if (isKeyHeld(8589934592L, false)) {
            setState(7);
            playSfx(21);
        }
    }

    /**
     * Despite the name, this draws the two rows indexed 13 and 14. Row 13 appends strings[15] or
     * strings[16] depending on dirty; row 14 shows a plain label.
     */
    private static void drawLevelMenu(Graphics g) {
        drawBackground(g);
        font.setAlign(1);
        font.drawText(g, strings[9], 160, 10, 3);
        font.setAlign(0);
        // Size of the highlighted button image. The label's y is the row's y plus half of this
        // width.
        int bigFontCenterPosX = bigFont.getWidth(bigFont.getImage(4, 0));
        int bigFontCenterPosY = bigFont.getHeight(bigFont.getImage(4, 0));
        int bigFontStartPosY = 85;
        for (int i = 13; i < 15; i++) {
            if (menuIndex == i) {
                drawScoreBar(g, bigFontStartPosY, bigFontCenterPosY, bigFontCenterPosX);
                bigFont.drawImage(g, 4, 0, 160, bigFontStartPosY, 0, 0, 0);
            } else {
                bigFont.drawImage(g, 3, 0, 160, bigFontStartPosY, 0, 0, 0);
            }
            String sel_str;
            if (i != 13) {
                sel_str = strings[menuLabelIdsA[1]];
            } else {
                sel_str = strings[menuLabelIdsA[0]] + " :  " + (dirty ? strings[15] : strings[16]);
            }
            font.drawText(g, sel_str, 160, bigFontStartPosY + (bigFontCenterPosX >> 1), 3);
            // Rows sit 35 apart, at y 85 and 120.
            bigFontStartPosY += 35;
        }
        drawFrame(g, 40, 41);
    }

    // Per-frame option input: fire confirms a row, back exits, directions move the cursor.
    private static void handleOptionInput() {
        if (isKeyHeld(6442451008L, false)) {
            // Row 13 flips dirty. Turning it on plays cue 20 and then sleeps 100 ms on the calling
            // thread; turning it off stops the current sound.
            if (menuIndex == 13) {
                dirty = !dirty;
                if (dirty) {
                    try {
                        playSfx(20);
                        Thread.sleep(100L);
                    } catch (Exception e) {
                    }
                } else {
                    stopCurrentSound();
                }
            } else if (menuIndex == 14) {
                playSfx(20);
                // stateTimer must be 0 here because drawGameOverScreen counts frames with it.
                stateTimer = 0;
                openScreen(24, 334);
            }
        } else if (isKeyHeld(8589934592L, false)) {
            setState(7);
            playSfx(21);
        } else if (isKeyHeld(134217736L, false) || isKeyHeld(268435968L, false)) {
            playSfx(19);
            if (menuIndex == 13) {
                menuIndex = 14;
            } else if (menuIndex == 14) {
                menuIndex = 13;
            }
        }
    }

    private static void drawGameOverScreen(Graphics g) {
        fillBlack(g);
        font.setAlign(3);
        drawFrame(g, 46, 46);
        font.drawText(g, strings[60], 160, 199, 3);
        font.setAlign(0);
        // Counts draw calls. Calls 1–2 only draw, calls 3 and 4 both run the reset block, and the
        // fifth leaves for state 24 with row 14 selected.
        stateTimer++;
        if (stateTimer <= 2) {
            return;
        }
        if (stateTimer > 4) {
            setState(24);
            menuIndex = 14;
            return;
        }
        if (stateTimer > 2) {
            // The record store is flushed only when actionHeld is set.
            if (actionHeld) {
                recordStore.flush();
            }
            savedName = "";
            playerName = "";
            answerSlot = 0;
            hasSavedData = false;
            allCleared = false;
            bonusLevel = 1;
            cursorY2 = 0;
            // Only the first 5 entries of appearanceState are cleared.
            for (int i = 0; i < 5; i++) {
                appearanceState[i] = 0;
            }
            elapsedTime = 0L;
            cashLow = 0;
            hitCount = 0;
            missCount = 0;
            comboCount = 0;
            bestCombo = 0;
            bankHigh = 0L;
            bankLow = 0;
            coinCount = 0;
            gemCount = 0;
            keyCount = 0;
            shieldCount = 0;
            bestTimeMs = 0L;
            for (int i = 0; i < collected.length; i++) {
                collected[i] = 0;
            }
            for (int i = 0; i < 20; i++) {
                levelTimes[i] = 0;
            }
            for (int i = 0; i < 20; i++) {
                levelScores[i] = 0;
            }
            for (int i = 0; i < 20; i++) {
                filledRows[i] = 0;
            }
            menuDefault = 0;
            for (int i = 0; i < 60; i++) {
                scoreTable[i] = 0;
            }
            // Writes the zeroed progress back through persistState.
            persistState(true);
        }
    }

    private static void drawOptionsMenu(Graphics g) {
        drawBackground(g);
        font.setAlign(1);
        font.drawText(g, strings[10], 160, 10, 3);
        font.setAlign(0);
        int bigFontCenterPosX = bigFont.getWidth(bigFont.getImage(4, 0));
        int bigFontCenterPosY = bigFont.getHeight(bigFont.getImage(4, 0));
        int bigFontStartPosY = 85;
        // Same button layout as drawLevelMenu, for rows 0 and 1 labelled from menuLabelIdsB.
        for (int i = 0; i < 2; i++) {
            if (menuIndex == i) {
                drawScoreBar(g, bigFontStartPosY, bigFontCenterPosY, bigFontCenterPosX);
                bigFont.drawImage(g, 4, 0, 160, bigFontStartPosY, 0, 0, 0);
            } else {
                bigFont.drawImage(g, 3, 0, 160, bigFontStartPosY, 0, 0, 0);
            }
            font.setAlign(0);
            font.drawText(g, strings[menuLabelIdsB[i]], 160, bigFontStartPosY + (bigFontCenterPosX >> 1), 3);
            bigFontStartPosY += 35;
        }
        drawFrame(g, 40, 41);
    }

    private static void drawArrows(Graphics g, int leftX, int screenCenterY, int rightX) {
        // Each arrow is pushed outward by chartHeight, so as updateWobble moves it between 0 and 4
        // the arrows pulse apart and together.
        bigFont.drawImage(g, 9, 0, leftX - chartHeight, screenCenterY, 0, 0, 0);
        bigFont.drawImage(g, 10, 0, rightX + chartHeight, screenCenterY, 0, 0, 0);
    }

    // Ticks the drawArrows wobble; steps it once every (interval + 2) calls.
    private static void updateWobble(int interval) {
        // Compares before incrementing. With interval 5, calls seeing stateTimer 0–5 only count,
        // and the seventh, seeing 6, resets it and moves chartHeight by 2 through 0, 2, 4, 2, 0.
        // This shares stateTimer with the other screens.
        if (stateTimer++ > interval) {
            stateTimer = 0;
            if (wobbleDirUp) {
                chartHeight -= 2;
                if (chartHeight <= 0) {
                    wobbleDirUp = false;
                    return;
                }
            } else {
                chartHeight += 2;
                if (chartHeight >= 4) {
                    wobbleDirUp = true;
                }
            }
        }
    }

    // Per-frame input for the two-option screen: up/down toggles, fire confirms, back exits.
    private void handleSelectInput() {
        // Up or down swaps between options 0 and 1.
        if (isKeyHeld(134217736L, false) || isKeyHeld(268435968L, false)) {
            if (menuIndex == 0) {
                menuIndex = 1;
            } else if (menuIndex == 1) {
                menuIndex = 0;
            }
            playSfx(19);
            return;
        }
        // Confirm only records nextScreen (22 or 23) and does not change state itself. Choosing 22
        // also drops the cached wrapped text.
        if (isKeyHeld(6442451008L, false)) {
            if (menuIndex == 0) {
                nextScreen = 22;
                labels = null;
            } else {
                nextScreen = 23;
            }
            playSfx(20);
            return;
        }
        if (isKeyHeld(8589934592L, false)) {
            playSfx(21);
            // Back from step 5 goes to state 9 with menuIndex 2. Otherwise canContinue chooses
            // state 19 with menuIndex 2, or state 7.
            if (currentStep == 5) {
                setState(9);
                menuIndex = 2;
                currentStep = 5;
                return;
            }
            if (canContinue) {
                menuIndex = 2;
                setState(19);
            } else {
                setState(7);
            }
        }
    }

    private void drawHelpScreen(Graphics g) {
        drawBackground(g);
        font.setAlign(3);
        drawCenteredText(g, strings[18], 2);
        // menuIndex is the page, 0–4, shown as 1/5 to 5/5; page text comes from strings[145 +
        // menuIndex].
        String pageTxt = menuIndex + 1 + "/" + 5;
        font.drawText(g, pageTxt, 160, 20, 3);

        drawArrows(g, 109, 18, 211);
        updateWobble(5);

        // Wraps the page once and caches it in labels until changePage or leaving the screen
        // clears it.
        if (labels == null) {
            labels =
                    font.wrapText(strings[145 + menuIndex], 320);
        }

        // Box at x 160, top 35, height 184, with 14-pixel lines, a gap of 2 and at most 6 lines
        // visible.
        drawWrappedText(g, labels, new int[]{160, 35, 320, 184}, 14, 2, 6, font, true);

        drawFrame(g, 42, 41);
        font.setAlign(0);
    }

    private void handleListInput() {
        // Confirm or one other key goes to the next page and a third key to the previous one. Back
        // returns to state 21 with menuIndex 0 and the scroll cleared.
        if (isKeyHeld(6442451008L, false) || isKeyHeld(1073741952L, false)) {
            changePage(1);
            playSfx(19);
        } else if (isKeyHeld(536870944L, false)) {
            changePage(-1);
            playSfx(19);
        } else if (isKeyHeld(8589934592L, false)) {
            setState(21);
            labels = null;
            menuIndex = 0;
            cursorY = 0;
            playSfx(21);
        } else if (isKeyHeld(268435968L, false)) {
            if (cursorY + 6 < labels.length) {
                cursorY++;
                playSfx(19);
            }
        } else if (isKeyHeld(134217736L, false) && cursorY > 0) {
            cursorY--;
            playSfx(19);
        }
    }

    private void changePage(int s) {
        labels = null;
        // Wraps in both directions, so 4 + 1 gives 0 and 0 - 1 gives 4. The text is rewrapped and
        // scrolled back to the top.
        menuIndex += s;
        if (menuIndex > 4) {
            menuIndex = 0;
        } else if (menuIndex < 0) {
            menuIndex = 4;
        }
        cursorY = 0;
    }

    private void drawWrappedText(Graphics g, String[] elements, int[] info, int desHeight, int lineGap, int maxElems, Sprite f, boolean setAlignC) {
        int x = info[0], y = info[1];
        int totalElems = elements.length;
        // Shows at most maxElems lines starting at cursorY, so cursorY + totalElems must not
        // exceed elements.length.
        if (totalElems > maxElems) {
            totalElems = maxElems;
        }
        int startPos = 0;
        //odd
        if (totalElems % 2 == 1) {
            startPos = y + ((info[3] >> 1) - ((totalElems - 1) * (desHeight + lineGap) >> 1) - (desHeight >> 1));
        } else { //even
            startPos = y + ((info[3] >> 1) - ((totalElems * (desHeight + lineGap) >> 1)) + (lineGap >> 1));
        }

        for (int i = cursorY; i < cursorY + totalElems; i++) {
            if (setAlignC) {
                f.drawText(g, elements[i].trim(), x, startPos, Graphics.HCENTER | Graphics.TOP);
            } else {
                f.drawText(g, elements[i].trim(), x, startPos, Graphics.LEFT | Graphics.TOP);
            }
            if (i + 1 > elements.length) {
                break;
            }
            startPos += desHeight + lineGap;
        }
        // Image 6 at y 192 shows that lines remain below; image 5 at y 40 shows that the view has
        // scrolled down.
        if (cursorY + maxElems < elements.length) {
            bigFont.drawImage(g, 6, 0, 160, 192, 0, 0, 0);
        }
        if (cursorY > 0) {
            bigFont.drawImage(g, 5, 0, 160, 40, 0, 0, 0);
        }
    }

    private void drawStats(Graphics g) {
        int STATS_TITLE_LINE_W;
        int STATS_TITLE_LINE_X;
        drawBackground(g);
        g.setColor(204, 204, 204);

        font.setAlign(3);
        drawCenteredText(g, strings[19], 2);

        final String labelStats = strings[74];
        STATS_TITLE_LINE_W = font.textWidth(labelStats);
        // Shift binds looser than minus, so this is (320 - width) / 2, which centres the heading.
        STATS_TITLE_LINE_X = 320 - STATS_TITLE_LINE_W >> 1;
        font.drawText(g, labelStats, STATS_TITLE_LINE_X, 25, 0);

        g.drawLine(STATS_TITLE_LINE_X, 40, STATS_TITLE_LINE_X + STATS_TITLE_LINE_W, 40);

        // Draws four buttons in a diamond: "2" on top, "4" and "6" sharing the next row, and "8"
        // below. Each call returns the y under its caption, so rows chain, e.g. 48 returns 68 and
        // the next row starts at 87.
        int lastY = drawLabelButton(g, "2", 141, 48, strings[65]);
        lastY += 19;
        drawLabelButton(g, "4", 65, lastY, strings[66]);
        lastY = drawLabelButton(g, "6", 217, lastY, strings[67]);
        lastY += 19;

        int starsLabelsH = drawLabelButton(g, "8", 141, lastY, strings[68]);
        starsLabelsH += 25;
        final String labelStats2 = strings[75];
        STATS_TITLE_LINE_W = font.textWidth(labelStats2);
        STATS_TITLE_LINE_X = 320 - STATS_TITLE_LINE_W >> 1;
        font.drawText(g, labelStats2, STATS_TITLE_LINE_X, starsLabelsH, 0);
        starsLabelsH += 14;
        g.drawLine(STATS_TITLE_LINE_X, starsLabelsH + 1, STATS_TITLE_LINE_X + STATS_TITLE_LINE_W, starsLabelsH + 1);

        starsLabelsH += 11;

        int TITLE_LABEL_W = font.textWidth(strings[76]);
        int TITLE_LABEL_X = font.textWidth(strings[77]);
        // Centres the "5" button in 282 pixels using the wider of the two caption strings, e.g. a
        // width of 100 gives 91 - 2 = 89. The two lines start 40 to the right and 6 above the
        // button top, 16 apart.
        int TITLE_LABEL_STARS_AUX = (282 - (TITLE_LABEL_W > TITLE_LABEL_X ? TITLE_LABEL_W : TITLE_LABEL_X) >> 1) - 2;
        drawLabelButton(g, "5", TITLE_LABEL_STARS_AUX, starsLabelsH, null);
        int sk = TITLE_LABEL_STARS_AUX + 40;
        int sy = starsLabelsH + 9 - 14 - 1;
        font.drawText(g, strings[76], sk, sy, 0);
        sy += 16;
        font.drawText(g, strings[77], sk, sy, 0);

        drawFrame(g, 46, 41);
        font.setAlign(0);
    }

    private static int drawLabelButton(Graphics g, String label, int x, int y, String label2) {
        // Draws a grey outer rectangle one pixel outside a lighter inner one, with the label at
        // the inner centre.
        g.setColor(136, 136, 136);
        g.drawRect(x - 1, y - 1, 40, 20);
        g.setColor(204, 204, 204);
        g.drawRect(x, y, 38, 18);
        font.drawText(g, label, x + 19, y + 9, 3);

        // Only a caption moves y down; without one, the button's own top is returned.
        if (label2 != null) {
            y += 20;
            // VALUE LABEL
            font.drawText(g, label2, x + 19, y, 1);
        }
        return y;
    }

    private static void handleBackInput() {
        // Back is the only key handled and returns to state 21 with menuIndex 1.
        if (isKeyHeld(8589934592L, false)) {
            setState(21);
            menuIndex = 1;
            playSfx(21);
        }
    }

    private static void drawCenteredLines(Graphics g, String[] elements, int desHeight, int lineGap, Sprite f, boolean setAlignC) {
        int bigFontStartPos = 0;

        //odd
        if (elements.length % 2 == 1) {
            // Centres the lines around the screen middle, y 120. Here setAlignC true means
            // left-aligned at x 4, the opposite of drawWrappedText.
            bigFontStartPos = 120 - ((elements.length - 1) * (desHeight + lineGap) >> 1) - (desHeight >> 1);
        } else { //even
            bigFontStartPos = 120 - ((elements.length * (desHeight + lineGap)) >> 1);
        }

        if (nextScreen == 14) {
            bigFontStartPos += 0;
        }
        for (int i = 0; i < elements.length; i++) {
            f.drawText(g, elements[i], setAlignC ? 4 : 160, bigFontStartPos, setAlignC ? Graphics.LEFT | Graphics.TOP : Graphics.HCENTER | Graphics.TOP);
            // Each line advances by a fixed 14 plus lineGap.
            bigFontStartPos += 14 + lineGap;
        }
    }

    private static void drawSettingsMenu(Graphics g) {
        drawBackground(g);
        font.setAlign(1);
        font.drawText(g, strings[8], 160, 10, 3);
        font.setAlign(0);
        int bigFontCenterPosX = bigFont.getWidth(bigFont.getImage(4, 0));
        int bigFontCenterPosY = bigFont.getHeight(bigFont.getImage(4, 0));
        int bigFontStartPosY = 85;

        // Same button layout, with one row per entry of mainMenuLabelIds.
        for (int i = 0; i < mainMenuLabelIds.length; i++) {
            if (menuIndex == i) {
                drawScoreBar(g, bigFontStartPosY, bigFontCenterPosY, bigFontCenterPosX);
                bigFont.drawImage(g, 4, 0, 160, bigFontStartPosY, 0, 0, 0);
            } else {
                bigFont.drawImage(g, 3, 0, 160, bigFontStartPosY, 0, 0, 0);
            }
            font.drawText(g, strings[mainMenuLabelIds[i]], 160, bigFontStartPosY + (bigFontCenterPosX >> 1), 3);
            bigFontStartPosY += 35;
        }
        drawFrame(g, 40, 41);
    }

    private static void handleMainMenuInput() {
        if (isKeyHeld(6442451008L, false)) {
            playSfx(20);
            // Confirm compares the stored label id, not the position. Ids 1 and 3 both enter state
            // 12 with fastMode on and differ only in hardMode; other ids just play the cue.
            if (mainMenuLabelIds[menuIndex] == 1) {
                setState(12);
                hardMode = true;
                fastMode = true;
            } else if (mainMenuLabelIds[menuIndex] == 3) {
                setState(12);
                hardMode = false;
                fastMode = true;
            }
        } else if (isKeyHeld(8589934592L, false)) {
            // With actionHeld the player always returns to state 7. Otherwise pendingLevel is a
            // one-shot return target that is used and then reset to -1, falling back to 7.
            if (actionHeld) {
                setState(7);
            } else {
                if (pendingLevel == -1) {
                    setState(7);
                } else {
                    setState(pendingLevel);
                    pendingLevel = -1;
                }
            }
            playSfx(21);
        } else if (isKeyHeld(134217736L, false)) {
            // Up and down clamp at both ends instead of wrapping.
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = 0;
            }
            playSfx(19);
        } else if (isKeyHeld(268435968L, false)) {
            menuIndex++;
            if (menuIndex > mainMenuLabelIds.length - 1) {
                menuIndex = mainMenuLabelIds.length - 1;
            }
            playSfx(19);
        }
    }

}
