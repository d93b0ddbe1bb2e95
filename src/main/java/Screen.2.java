/*
 * Runs a 320x240 canvas as a state machine keyed by nextScreen: paintScreen picks the draw routine
 * for the current screen and updateScreen picks its per-frame input or timer logic. setFontColor
 * is the usual way to change screens, because it also resets menuIndex, loadStage and the scroll
 * rows. Key events only set or clear bits in keysHeld, and commitKeyState snapshots them once per
 * frame so isKeyHeld can test keys down or keys newly pressed. A shared yes/no dialog (screen 27)
 * is opened through openScreen, which saves where to return, and is resolved in updateInput by
 * switching on the string index in pendingState. The seven-slot carousel built by initSlots,
 * refreshSlots and updateSlots reads three parallel ten-entry tables, and like most state here it
 * lives in static fields shared by every routine.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static, so every screen routine reads and writes the same values; only a few
 * counters, cursor fields and roundOrderArr belong to the instance.
 */
public final class Screen extends Canvas implements Runnable {
    public static Screen instance;
    /**
     * Despite its name, this is used as a millisecond timestamp: checkIdleTimeout compares it with
     * System.currentTimeMillis().
     */
    public static long pressedKeys = 0L;
    public static boolean dirty = false;
    public static String[] entries;
    public static int menuIndex = 0;
    public static int savedMenuSelection = 0;
    public static Random random = new Random();
    public static int mode = 2;
    public static int offset = 0;
    public static Sprite font = null;
    public static int frameCounter = 0;
    private static boolean paused = false;
    private static boolean allReady = false;
    private static boolean actionHeld = false;
    private static Sprite fontBody = null;
    private Sprite activeScreen = null;
    public static Sprite backdrop = null;
    public static Sprite2 femaleSprite = null;
    public static Sprite bezelA = null;
    public static Sprite bezelB = null;
    public static Sprite backdrop2 = null;
    public static Sprite bgSpriteD = null;
    public static Sprite arrowImage = null;
    public static Sprite bigFont = null;
    public static Sprite2 leftMenu = null;
    public static Sprite2 bottomMenu = null;
    public static Sprite backdrop3 = null;
    public static Sprite backdropB = null;
    public static Sprite audienceLayer = null;
    private static boolean confirmed = false;
    private static boolean finishedFlag = false;
    private static int lastInput = 0;
    private static int difficulty = 1;
    public static boolean inRecordEntry = false;
    /**
     * Screen the dialog moves to on most answers; set by openScreen and reset to -1 once an answer
     * is confirmed.
     */
    public static int pendingAction = -1;
    /**
     * Copy of currentStep taken when the dialog opens; only the pendingState 25 branch puts it
     * back, and only when returning to screen 9.
     */
    public static int pendingReturn = -1;
    /**
     * savedX and savedY hold cursorRow and firstVisibleRow saved by openScreen; -1 means nothing
     * is saved.
     */
    public static int savedX = -1;
    public static int savedY = -1;
    /**
     * Index into strings for the dialog message, and also the selector for which branch of
     * updateInput handles the answer.
     */
    public static int pendingState = -1;
    public static boolean gameStarted2 = false;
    /**
     * Frame counter for the timed screens 2, 3 and 4; reset to 0 whenever one of them advances.
     */
    public static long elapsedTime = 0L;
    /**
     * Current screen id read by both dispatchers; normally changed through setFontColor so
     * per-screen state is reset with it.
     */
    public static int nextScreen = 0;
    /**
     * Screen handled in the previous updateScreen call; written only after the dispatch, so a
     * handler can detect its first frame.
     */
    public static int previousState = -1;
    public static boolean refreshFlag = false;
    /**
     * Key bit masks built from keyToFlag. keysHeld follows the key events, keysDown is the copy
     * taken at the last commitKeyState, keysPressedNow holds the bits that went down at that
     * commit, and keysReleasedNow collects releases that arrived before their press was committed.
     */
    public static long keysDown;
    public static long keysPressedNow;
    public static long keysHeld;
    public static long keysReleasedNow;
    /**
     * Maps each row of the four-row menu in updateMenuMove to the action its switch runs; rows
     * share indices with labelIds.
     */
    private static int[] menuOrder = {0, 1, 2, 3};
    /**
     * String indices of the labels for those four rows, drawn by drawLevelMenu.
     */
    public static final int[] labelIds = {453, 450, 451, 452};
    public static int pendingLevel = -1;
    /**
     * digitIndices, thresholds and tileCodes are parallel ten-entry tables that refreshSlots reads
     * from a rotating start; collected keeps one counter per entry.
     */
    public static final int[] digitIndices = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    public static final int[] thresholds = {10000, 15000, 20000, 20000, 50000, 100000, 500000, 2000000, 5000000, 6000000};
    public static final int[] tileCodes = {163, 165, 170, 169, 162, 164, 161, 166, 168, 167};
    public static byte[] collected = new byte[tileCodes.length];
    /**
     * Credited in the pendingState 172 branch and capped at 2,000,000,000, which is below
     * Integer.MAX_VALUE.
     */
    public static long bestTimeMs = 0L;
    /**
     * Frames left in a carousel shift; updateSlots ignores new left or right presses until it is
     * back to 0.
     */
    public static int animMode = 0;
    /**
     * Table index shown in slot 0; refreshSlots keeps it in 0..9.
     */
    public static int rotation = 0;
    /**
     * Seven carousel slots, with slot 3 as the centre: its score must be covered by elapsedTime2
     * before a confirm opens, and is then subtracted. slotX/slotY are target positions and
     * curX/curY current ones; initSlots sets both pairs equal.
     */
    public static int[] slotIndices = new int[7];
    public static int[] slotScores = new int[7];
    public static int[] slotCodes = new int[7];
    public static int[] slotX = new int[7];
    public static int[] slotY = new int[7];
    public static int[] curX = new int[7];
    public static int[] curY = new int[7];
    public static Sprite[] buttons = null;
    /**
     * Starts at 3 and moves by one with each shift; wraps back to 3 whenever it leaves 0..6.
     */
    public static int activeSlot = 3;
    public static int scrollX2 = 0;
    public static int currentStep = 0;
    private boolean confirmPending = false;
    private static boolean firstRun = true;
    private static int loadingStep = 1;
    private static int animTimer;
    private static int levelIndex3;
    private static int hintDelay;
    private static int cursorRow2;
    public static boolean needsRedraw;
    private int animFrame2 = 1;
    private boolean flagO = false;
    private boolean downHeld = false;
    private int countA = 0;
    private int countB = 0;
    private int countC = 0;
    private static int cheatBufferB;
    public static long elapsedTime2;
    public static int cashLow;
    public static int countdown;
    public static int returnRow;
    private static boolean drawingSprites;
    public static Sprite overlayScene;
    public static boolean markPending;
    private static int loadStage;
    public int roundOrder = 0;
    public static int firstVisibleRow;
    public static int cursorRow;
    public static int pageSize;
    public static int pageCount;
    public int cursorY = 0;
    public int cursorMode = 0;
    public static String playerName;
    public static int bonusLevel;
    public static int answerSlot;
    public static int charCount;
    public static int charPos;
    public static int animFrame;
    public static int gridX;
    public static int gridY;
    public static int gridCols;
    private static String savedName;
    private static int menuAnimState;
    public static int cheatLevel;
    public static int cheatX;
    public static int cheatY;
    public static int currentLevel2;
    public static boolean canContinue;
    public static boolean cleared;
    public static boolean bonusAwarded;
    public int bonusSlots = 0;
    private static int menuDefault;
    public static Clock recordStore2;
    public static int cellWidth;
    public static int lastLevel2;
    public static int lastMenuState;
    public static int bodyY;
    public static int gapY;
    public static int optionC;
    public static int optionD;
    public static String enteredName;
    public static int fadeStep;
    public static int armY;
    public static boolean isNewRecord;
    public static int faceY;
    public static String hintText;
    public static String[] strings;
    public static int inputPos;
    public static Image maskImage;
    public static int gameState;
    private static int roundCount2;
    public int[] roundOrderArr = {0, 1, 2, 3};
    public static int inputBuffer;

    /**
     * Draws whatever screen nextScreen names, then always calls updateScreen2; ids with no case,
     * such as 5, 10 or 13, draw nothing here.
     */
    private void paintScreen(final Graphics g) {
        switch (nextScreen) {
            case 0: {
                drawStartupScreen(g);
                break;
            }
            case 1: {
                paintLoading(g);
                break;
            }
            case 2: {
                this.drawHelpText(g);
                break;
            }
            case 3: {
                this.drawSplashScreen(g);
                break;
            }
            case 4: {
                this.drawCreditsText(g);
                break;
            }
            case 6: {
                drawLoadingOverlay(g);
                break;
            }
            case 7: {
                this.drawTitleLogo(g);
                break;
            }
            case 8: {
                drawCurrentState(g);
                break;
            }
            case 9: {
                drawGameView(g);
                break;
            }
            case 11: {
                drawSettingsMenu(g);
                break;
            }
            case 12: {
                // Screen 12 has two views chosen by the instance field cursorMode: 0 shows the
                // stats, any other value the score chart.
                if (this.cursorMode == 0) {
                    drawStats(g);
                    break;
                }
                this.drawScoreChart(g);
                break;
            }
            case 14: {
                // The info page is brought up to date right before it is drawn, so it refreshes
                // once per paint.
                updateInfoPage();
                InfoPage.drawInfo(g);
                break;
            }
            case 15: {
                this.drawAboutScreen(g);
                break;
            }
            case 16: {
                paintGame(g);
                break;
            }
            case 17: {
                drawNameScreen(g);
                break;
            }
            case 18: {
                this.drawLoader(g);
                break;
            }
            case 19: {
                paintMainMenu(g);
                break;
            }
            case 21: {
                this.drawOptionsMenu(g);
                break;
            }
            case 22: {
                this.drawHelpScreen(g);
                break;
            }
            case 23: {
                this.drawResultScreen(g);
                break;
            }
            case 24: {
                this.drawLevelList(g);
                break;
            }
            case 25: {
                this.drawGameOverScreen(g);
                break;
            }
            case 27: {
                paintMenu(g);
                break;
            }
            // Screens 28 and 36 also share one input handler, handleMenuKeys, in updateScreen.
            case 28:
            case 36: {
                paintLevelSelect2(g);
                break;
            }
            case 29: {
                paintScore(g);
                break;
            }
            case 30: {
                drawScoreScreen(g);
                break;
            }
            case 31: {
                paintWait(g);
                break;
            }
            case 32: {
                paintBusy(g);
                break;
            }
            case 34: {
                paintError(g);
                break;
            }
            case 37: {
                paintNameEntry(g);
                break;
            }
            // Screen 39 uses the same painter as screen 31.
            case 39: {
                paintWait(g);
                break;
            }
            case 43: {
                paintState(g);
                break;
            }
            case 44: {
                paintSelectionMenu(g);
                break;
            }
            case 45: {
                paintLevelSelect(g);
                break;
            }
            default: {
                break;
            }
        }
        this.updateScreen2();
    }

    /**
     * Switches to screen nextState and resets per-screen state: loadStage and menuIndex go to 0
     * and needsRedraw is set.
     */
    private static void setFontColor(final int nextState) {
        // This reads nextScreen before it is overwritten, so countdown is reloaded from returnRow
        // on entering 6, or on entering 7 from any screen but 6.
        if ((nextState == 7 && nextScreen != 6) || nextState == 6) {
            countdown = returnRow;
        }
        loadStage = 0;
        menuIndex = 0;
        nextScreen = nextState;
        needsRedraw = true;
        if (nextState == 7) {
            cursorRow = 0;
            firstVisibleRow = 1;
        }
        else {
            // Screen 45 opens on the menuDefault row, either as the cursor on the first page or as
            // the top visible row: menuDefault 2 gives cursorRow 2 and firstVisibleRow 0, while 6
            // gives cursorRow 0 and firstVisibleRow 6.
            if (nextState == 45) {
                menuIndex = menuDefault;
                if (menuIndex < 4) {
                    cursorRow = menuIndex;
                    firstVisibleRow = 0;
                }
                else {
                    cursorRow = 0;
                    firstVisibleRow = menuIndex;
                }
            }
        }
    }

    /**
     * Clears the whole 320x240 canvas to white (0xFFFFFF).
     */
    private static void drawBase(final Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 320, 240);
    }

    /**
     * Clears the whole canvas to black.
     */
    private static void fillBlack(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
    }

    /**
     * Draws backdrop3 at the canvas centre (160, 120), or a plain black fill when that sprite is
     * not loaded; the other backdrop helpers below use the same fallback.
     */
    private static void drawBackground(final Graphics graphics) {
        if (backdrop3 != null) {
            backdrop3.draw(graphics, 0, 0, 160, 120, 0, 0, 0);
            return;
        }
        fillBlack(graphics);
    }

    private static void paintBackgroundAlt(final Graphics graphics) {
        drawBackground(graphics);
    }

    /**
     * x 160 is the horizontal centre of the canvas; n is the y coordinate.
     */
    private static void drawCenteredText(final Graphics graphics, final String s, final int n) {
        font.drawText(graphics, s, 160, n, 1);
    }

    private static void paintOverlay2(final Graphics graphics) {
        if (audienceLayer != null) {
            audienceLayer.draw(graphics, 3, 0, 0, 0, 0, 0, 0);
            return;
        }
        fillBlack(graphics);
    }

    private static void paintOverlayAlt(final Graphics graphics) {
        if (audienceLayer != null) {
            audienceLayer.draw(graphics, 4, 0, 0, 0, 0, 0, 0);
            return;
        }
        fillBlack(graphics);
    }

    private static void paintOverlayAltB(final Graphics graphics) {
        paintOverlay2(graphics);
    }

    private static void paintBackgroundImage(final Graphics graphics) {
        if (fontBody != null) {
            fontBody.draw(graphics, 0, 0, 160, 120, 0, 0, 0);
            return;
        }
        fillBlack(graphics);
    }

    /**
     * Unlike the helpers around it, this has no black fallback, so backdrop must be loaded before
     * it runs.
     */
    private static void paintTitleSprite(final Graphics graphics) {
        backdrop.drawAt(graphics, 0, 160, 120, 0, 0, 0);
    }

    private static void paintBackdrop(final Graphics graphics) {
        if (backdropB != null) {
            backdropB.draw(graphics, 0, 0, 160, 120, 0, 0, 0);
            return;
        }
        fillBlack(graphics);
    }

    private static void paintOverlayImage(final Graphics graphics) {
        if (fontBody != null) {
            fontBody.draw(graphics, 0, 0, 160, 120, 0, 0, 0);
            return;
        }
        fillBlack(graphics);
    }

    /**
     * Opens the yes/no dialog: state picks the message and the answer handler, n becomes
     * pendingAction, and the selection and scroll rows are saved for restoreReturnState. A
     * negative n or state changes nothing. For the six states tested below the second answer
     * (menuIndex 1) is preselected; any other state starts on the first.
     */
    private static void openScreen(final int n, final int state) {
        if (n < 0 || state < 0) {
            return;
        }
        // Set directly rather than through setFontColor, so menuIndex is not zeroed before it is
        // saved on the following lines.
        nextScreen = 27;
        pendingAction = n;
        pendingReturn = currentStep;
        pendingState = state;
        savedMenuSelection = menuIndex;
        savedX = cursorRow;
        savedY = firstVisibleRow;
        if (pendingState != 27 && pendingState != 25 && pendingState != 28 && pendingState != 334 && pendingState != 172 && pendingState != 537) {
            menuIndex = 0;
            return;
        }
        menuIndex = 1;
    }

    /**
     * Puts back the selection saved by openScreen and marks the saves empty again (0 for the
     * selection, -1 for the rows). Callers that switch with setFontColor must call this
     * afterwards, because setFontColor zeroes menuIndex and may set the rows itself.
     */
    private static void restoreReturnState() {
        menuIndex = savedMenuSelection;
        cursorRow = savedX;
        firstVisibleRow = savedY;
        savedMenuSelection = 0;
        savedX = -1;
        savedY = -1;
    }

    /**
     * Input for dialog screen 27. A move key flips between the two answers; the confirm key runs
     * the branch for pendingState under the chosen answer, then clears pendingAction and
     * pendingReturn. Keys are tested as newly pressed, so each press acts once.
     */
    private void updateInput() {
        // 134217736 joins the flags for codes ±1 and 116, and 268435968 joins ±2 and 98; with only
        // two answers, both directions just flip menuIndex.
        if (isKeyHeld(134217736L, false) || isKeyHeld(268435968L, false)) {
            menuIndex = ((menuIndex == 0) ? 1 : 0);
            playSfx(19);
        }
        // 6442451008 joins the flags for codes ±5, ±6 and 103.
        if (isKeyHeld(6442451008L, false)) {
            playSfx(20);
            if (menuIndex == 0) {
                switch (pendingState) {
                    case 331: {
                        // maskImage is dropped and System.gc() requested after saving and before
                        // screen 29 is shown.
                        persistState(true);
                        maskImage = null;
                        System.gc();
                        setFontColor(29);
                        break;
                    }
                    case 537: {
                        gameState = 0;
                        setFontColor(43);
                        playSfx(20);
                        break;
                    }
                    case 172: {
                        // Pays for the centre slot: its score comes off elapsedTime2, which
                        // updateSlots checked was at least that large before opening the dialog,
                        // and slotScores[activeSlot] is added to bestTimeMs.
                        elapsedTime2 -= slotScores[3];
                        bestTimeMs += slotScores[activeSlot];
                        if (bestTimeMs > 2000000000L) {
                            bestTimeMs = 2000000000L;
                        }
                        // (rotation + 3) % 10 is the table entry refreshSlots placed in slot 3;
                        // rotation 8 gives entry 1, so the centre item's counter is the one
                        // raised.
                        collected[(rotation + 3) % digitIndices.length]++;
                        persistState(true);
                        setFontColor(pendingAction);
                        stopCurrentSound();
                        playSfx(18);
                        break;
                    }
                    case 230: {
                        markPending = false;
                        setFontColor(16);
                        break;
                    }
                    case 438: {
                        if (bonusAwarded) {
                            markPending = false;
                            setFontColor(16);
                            break;
                        }
                        break;
                    }
                    case 25: {
                        // Does not switch screens; only inRecordEntry is set and the current sound
                        // stopped.
                        inRecordEntry = true;
                        stopCurrentSoundUnsafe();
                        break;
                    }
                    case 27: {
                        // Both answers lead to screen 6; they differ only in dirty, true for the
                        // first answer and false for the second.
                        dirty = true;
                        setFontColor(6);
                        break;
                    }
                    case 316: {
                        setScreen2(pendingAction);
                        playSfx(20);
                        break;
                    }
                    case 309: {
                        savedName = enteredName;
                        persistState(true);
                        playerName = enteredName;
                        // playerName is cut to at most 7 characters, while savedName and the
                        // record store receive the full enteredName.
                        if (playerName.length() > 7) {
                            playerName = playerName.substring(0, 7);
                        }
                        if (actionHeld) {
                            recordStore2.saveName(enteredName);
                        }
                        // A new record goes to screen 39; otherwise screen 31 shows message
                        // strings[297].
                        if (isNewRecord) {
                            setScreen2(39);
                        }
                        else {
                            setScreen2(31);
                            hintText = strings[297];
                        }
                        playSfx(20);
                        break;
                    }
                    case 28: {
                        // The first answer starts fresh: canContinue and cleared are reset,
                        // menuAnimState becomes 1 and the first open cell is located before screen
                        // 18 shows.
                        setFontColor(18);
                        canContinue = false;
                        cleared = false;
                        menuAnimState = 1;
                        findFirstOpenCell();
                        gameStarted2 = true;
                        playSfx(20);
                        break;
                    }
                    case 334: {
                        setFontColor(25);
                        playSfx(20);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            else if (menuIndex == 1) {
                switch (pendingState) {
                    case 331: {
                        setFontColor(44);
                        playSfx(20);
                        break;
                    }
                    case 537: {
                        setFontColor(44);
                        // roundCount2 counts up and wraps to roundOrderArr[3] once it reaches 6;
                        // with the initial array that is 3, so 5 steps to 3 instead of 6.
                        ++roundCount2;
                        if (roundCount2 >= 6) {
                            roundCount2 = this.roundOrderArr[3];
                        }
                        loadSelectionFromState();
                        playSfx(20);
                        break;
                    }
                    case 334: {
                        setFontColor(pendingAction);
                        restoreReturnState();
                        playSfx(20);
                        break;
                    }
                    case 230: {
                        setFontColor(18);
                        playSfx(20);
                        break;
                    }
                    case 438: {
                        setFontColor(18);
                        playSfx(20);
                        break;
                    }
                    case 316: {
                        // gapY holds the screen to return to; 36 is entered through setScreen2
                        // after lastLevel2 is restored from lastMenuState, any other value through
                        // setFontColor.
                        if (gapY == 36) {
                            lastLevel2 = lastMenuState;
                            setScreen2(gapY);
                        }
                        else {
                            setFontColor(gapY);
                        }
                        playSfx(20);
                        break;
                    }
                    case 25: {
                        // setFontColor runs before restoreReturnState, so the saved selection and
                        // rows override the ones it set.
                        setFontColor(pendingAction);
                        // Only a return to screen 9 takes back the currentStep saved when the
                        // dialog opened.
                        if (pendingAction == 9) {
                            currentStep = pendingReturn;
                        }
                        // For screen 7 the saves are replaced by 0, 0 and 1, the same selection
                        // and rows setFontColor(7) gives, so restoreReturnState leaves that menu
                        // at its top.
                        if (pendingAction == 7) {
                            savedMenuSelection = 0;
                            savedX = 0;
                            savedY = 1;
                        }
                        playSfx(20);
                        restoreReturnState();
                        break;
                    }
                    case 28: {
                        // Sets nextScreen directly, skipping setFontColor's resets;
                        // restoreReturnState then brings back the selection. When canContinue is
                        // false, currentStep is set to 5.
                        nextScreen = pendingAction;
                        if (!canContinue) {
                            currentStep = 5;
                        }
                        restoreReturnState();
                        playSfx(20);
                        break;
                    }
                    case 27: {
                        dirty = false;
                        setFontColor(6);
                        break;
                    }
                    case 172: {
                        setFontColor(pendingAction);
                        playSfx(20);
                        break;
                    }
                    case 309: {
                        setScreen2(37);
                        playSfx(20);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            // Cleared after every confirm, including branches that did not switch screens.
            pendingReturn = -1;
            pendingAction = -1;
        }
    }

    // Confirmation dialog: the pending message and two choices.
    private static void paintMenu(final Graphics graphics) {
        drawBackground(graphics);
        drawHeader(graphics);
        // Four one-pixel fills in 0x7FFFFFFF outline the box from x 10 to 316 and y 40 to 99; the
        // inner 305x58 area is then filled with 0x7F000000.
        setFillColor(Integer.MAX_VALUE);
        fillArea(graphics, 11, 40, 305, 1);
        setFillColor(Integer.MAX_VALUE);
        fillArea(graphics, 11, 99, 305, 1);
        setFillColor(Integer.MAX_VALUE);
        fillArea(graphics, 10, 40, 1, 60);
        setFillColor(Integer.MAX_VALUE);
        fillArea(graphics, 316, 40, 1, 60);
        setFillColor(2130706432);
        fillArea(graphics, 11, 41, 305, 58);
        // A negative pendingState shows the box with no message.
        if (pendingState >= 0) {
            String message = strings[pendingState];
            if (pendingState == 309) {
                // "$$$" placeholders take the old and the new name
                String withName = replaceToken(message, "$$$", playerName);
                message = replaceToken(new StringBuffer().append(withName).append(strings[310]).toString(), "$$$", enteredName);
            }
            // Wrapped at 307 pixels and drawn around (162, 70) with alignment 3; alignment goes
            // back to 0 so later text is unaffected.
            String wrapped = font.wrapText(message, 307);
            font.setAlign(3);
            font.drawTextRange(graphics, wrapped, 162, 70, 3, 0, wrapped.length());
            font.setAlign(0);
        }
        // Both answer buttons use the size of bigFont index 3.
        final int width = bigFont.width(bigFont.select(3, 0));
        final int height = bigFont.height(bigFont.select(3, 0));
        for (int i = 0; i < 2; i++) {
            // Rows are one button height plus 8 pixels apart, so a height of 20 puts them at y 118
            // and 146; each label is drawn half a height below its row's y.
            final int y = 118 + i * (8 + height);
            // The chosen row gets drawScoreBar and index 4 of bigFont, the other row index 3.
            if (i == menuIndex) {
                drawScoreBar(graphics, y, width, height);
                bigFont.draw(graphics, 4, 0, 160, y, 0, 0, 0);
            }
            else {
                bigFont.draw(graphics, 3, 0, 160, y, 0, 0, 0);
            }
            if (i == 0) {
                font.drawText(graphics, strings[47], 160, y + (height >> 1), 3);
            }
            else {
                font.drawText(graphics, strings[48], 160, y + (height >> 1), 3);
            }
        }
        drawFrame(graphics, 40, 46);
    }

    /**
     * Per-frame logic for nextScreen; afterwards previousState is updated and cheat keys are
     * checked. Screens 3, 2 and 4 each advance after 32 calls, since elapsedTime is compared
     * before it is incremented (values 0 to 31), giving the chain 3, 2, 4, 5.
     */
    private void updateScreen() {
        switch (nextScreen) {
            case 2: {
                if (elapsedTime++ > 30L) {
                    elapsedTime = 0L;
                    entries = null;
                    setFontColor(4);
                }
                break;
            }
            case 3: {
                if (elapsedTime++ > 30L) {
                    elapsedTime = 0L;
                    overlayScene = null;
                    entries = null;
                    // Leaving screen 3 also drops overlayScene and sets font alignment 3 for
                    // screen 2; screen 4 sets it back to 0 when it ends.
                    font.setAlign(3);
                    setFontColor(2);
                }
                break;
            }
            case 4: {
                if (elapsedTime++ > 30L) {
                    elapsedTime = 0L;
                    font.setAlign(0);
                    setFontColor(5);
                }
                break;
            }
            case 5: {
                // Screen 5 only opens dialog 27 with 5 as pendingAction; openScreen moves
                // nextScreen to 27 at once, so this runs a single time per visit.
                openScreen(5, 27);
                break;
            }
            case 6: {
                // -1 matches every key bit, so any newly pressed key releases activeScreen and
                // moves on to screen 7.
                if (isKeyHeld(-1L, false)) {
                    this.activeScreen.release();
                    this.activeScreen = null;
                    setFontColor(7);
                    menuIndex = 0;
                }
                break;
            }
            case 7: {
                // previousState still holds last frame's screen here, so refreshFlag is raised on
                // the first frame after entering screen 7.
                if (previousState != nextScreen) {
                    refreshFlag = true;
                }
                this.navigateMenu();
                break;
            }
            case 8: {
                this.updateCurrentState();
                break;
            }
            case 9: {
                this.updatePlay();
                break;
            }
            case 11: {
                this.handleMainMenuInput();
                break;
            }
            case 12: {
                this.handleSaveMenuInput();
                break;
            }
            case 15: {
                this.updateScrollText();
                break;
            }
            case 17: {
                this.handleNameEntry();
                break;
            }
            case 19: {
                this.updateMenuInput();
                break;
            }
            case 21: {
                this.handleOptionInput();
                break;
            }
            case 22: {
                this.handleSelectInput();
                break;
            }
            case 23: {
                this.handleListInput();
                break;
            }
            case 24: {
                this.handleBackInput();
                break;
            }
            case 27: {
                this.updateInput();
                break;
            }
            case 28:
            case 36: {
                this.handleMenuKeys();
                break;
            }
            case 29: {
                this.updateMenuMove();
                break;
            }
            case 30: {
                this.updateSlots();
                break;
            }
            case 31: {
                this.updateRecordSave();
                break;
            }
            case 32: {
                this.updateRecordSync();
                break;
            }
            case 34: {
                this.updateLevelList();
                break;
            }
            case 37: {
                this.handleNameEntry2();
                break;
            }
            case 39: {
                this.updateRecordLoad();
                break;
            }
            case 43: {
                this.updateState();
                break;
            }
            case 44: {
                this.updateSelectionMenu();
                break;
            }
            case 45: {
                this.handleLevelInput();
                break;
            }
            default: {
                break;
            }
        }
        previousState = nextScreen;
        processCheatKeys();
    }

    /**
     * Only records the bit in keysHeld; nothing reacts until commitKeyState copies it into
     * keysDown and keysPressedNow.
     */
    public final void keyPressed(final int n) {
        keysHeld |= keyToFlag(n);
    }

    /**
     * Auto-repeat is ignored, so a held key counts as newly pressed only at the first commit after
     * it went down.
     */
    public final void keyRepeated(final int n) {
    }

    /**
     * If the last commit already saw the key down, its held bit is dropped. Otherwise the press is
     * not yet committed, so keysHeld keeps the bit and the release goes to keysReleasedNow,
     * letting the next commit still report the press.
     */
    public final void keyReleased(final int n) {
        final long flag = keyToFlag(n);
        if ((keysDown & flag) != 0x0L) {
            keysHeld &= ~flag;
            return;
        }
        keysReleasedNow |= flag;
    }

    // Maps a key code to its bit in the key state masks.
    private static long keyToFlag(int n) {
        // The sign is dropped first, so -3 and 3 give the same flag; Integer.MIN_VALUE stays
        // negative after negation and falls to the default 0.
        if (n < 0) {
            n = -n;
        }
        switch (n) {
            case 1:
            case -1: {
                return 134217728L;
            }
            case 2:
            case -2: {
                return 268435456L;
            }
            case 3:
            case -3: {
                return 536870912L;
            }
            case 4:
            case -4: {
                return 1073741824L;
            }
            case 5:
            case -5: {
                return 2147483648L;
            }
            case 6:
            case -6: {
                return 4294967296L;
            }
            case 7:
            case -7: {
                return 8589934592L;
            }
            // Codes 97 to 122, the ASCII letters a to z, each get one low bit from 2 up to 2^26
            // (109 takes 2); the seven game codes take 2^27 to 2^33, and bit 1 is never returned.
            case 114: {
                return 4L;
            }
            case 116: {
                return 8L;
            }
            case 122: {
                return 16L;
            }
            case 102: {
                return 32L;
            }
            case 103: {
                return 64L;
            }
            case 104: {
                return 128L;
            }
            case 118: {
                return 256L;
            }
            case 98: {
                return 512L;
            }
            case 110: {
                return 1024L;
            }
            case 97: {
                return 2048L;
            }
            case 99: {
                return 4096L;
            }
            case 100: {
                return 8192L;
            }
            case 101: {
                return 16384L;
            }
            case 105: {
                return 32768L;
            }
            case 106: {
                return 65536L;
            }
            case 107: {
                return 131072L;
            }
            case 108: {
                return 262144L;
            }
            case 111: {
                return 524288L;
            }
            case 112: {
                return 1048576L;
            }
            case 113: {
                return 2097152L;
            }
            case 115: {
                return 4194304L;
            }
            case 117: {
                return 8388608L;
            }
            case 119: {
                return 16777216L;
            }
            case 120: {
                return 33554432L;
            }
            case 121: {
                return 67108864L;
            }
            case 109: {
                return 2L;
            }
            // Unknown codes give 0, so they set and clear nothing.
            default: {
                return 0L;
            }
        }
    }

    /**
     * With b true this tests keysDown, the keys down at the last commit; with b false it tests
     * keysPressedNow, the keys that went down at that commit. Any bit of the mask matching is
     * enough.
     */
    private static boolean isKeyHeld(final long n, final boolean b) {
        return (b ? ((keysDown & n) != 0x0L) : ((keysPressedNow & n) != 0x0L));
    }

    /**
     * Removes the bits from all three live masks so those keys count neither as down nor as newly
     * pressed until pressed again; keysReleasedNow is not touched.
     */
    private static void clearKeys(final long n) {
        keysDown &= ~n;
        keysPressedNow &= ~n;
        keysHeld &= ~n;
    }

    private static void clearAllKeys() {
        clearKeys(-1L);
    }

    private static void commitKeyState() {
        // keysPressedNow must be computed from the previous keysDown before that is overwritten:
        // keysDown 0b0100 with keysHeld 0b0110 gives keysPressedNow 0b0010 and keysDown 0b0110.
        keysPressedNow = (~keysDown & keysHeld);
        keysDown = keysHeld;
        keysHeld &= ~keysReleasedNow;
        keysReleasedNow = 0L;
    }

    /**
     * Moves from screen 0 to screen 1 once more than 3000 ms have passed since the pressedKeys
     * timestamp.
     */
    private static void checkIdleTimeout() {
        if (nextScreen == 9) {
            return;
        }
        if (nextScreen == 0 && System.currentTimeMillis() - pressedKeys > 3000L) {
            setFontColor(1);
        }
    }

    /**
     * Draws the four labelIds rows from y 54, height + 3 pixels apart, with leftMenu placed above
     * the first row by the height of bigFont index 11 plus 5 and bottomMenu 5 pixels past the
     * last. With a height of 20 the rows sit at 54, 77, 100 and 123 and bottomMenu at 151.
     */
    private static void drawLevelMenu(final Graphics graphics) {
        final int arrowHeight = bigFont.height(bigFont.select(11, 0));
        final int height = bigFont.height(bigFont.select(4, 0));
        final int width = bigFont.width(bigFont.select(4, 0));
        for (int i = 0; i < labelIds.length; ++i) {
            final int y = 54 + (height + 3) * i;
            if (i == menuIndex) {
                drawScoreBar(graphics, y, width, height);
                bigFont.draw(graphics, 4, 0, 160, y, 0, 0, 0);
            }
            else {
                bigFont.draw(graphics, 3, 0, 160, y, 0, 0, 0);
            }
            font.drawText(graphics, strings[labelIds[i]], 160, y + (height >> 1), 3);
        }
        leftMenu.setFrame(11, 0);
        leftMenu.setPosition(160, 54 - arrowHeight - 5);
        leftMenu.draw(graphics);
        bottomMenu.setFrame(12, 0);
        bottomMenu.setPosition(160, 54 + (height + 3) * labelIds.length + 5);
        bottomMenu.draw(graphics);
    }

    /**
     * Screen 29 shows the four-row menu plus the amount in elapsedTime2 at y 217, passed through
     * formatTime with a '}' suffix, and the strings[336] caption one font line plus 2 pixels above
     * it.
     */
    private void paintScore(final Graphics graphics) {
        paintBackgroundAlt(graphics);
        drawHeader(graphics);
        drawLevelMenu(graphics);
        String s;
        // When elapsedTime2 and cashLow are both 0, the text is just "0}" and formatTime is
        // skipped.
        if (elapsedTime2 == 0L && cashLow == 0) {
            s = "0}";
        }
        else {
            String amount = new StringBuffer().append("").append(elapsedTime2).toString();
            s = new StringBuffer().append(formatTime(amount)).append("}").toString();
        }
        font.setAlign(3);
        font.drawText(graphics, strings[336], 160, 217 - font.getHeight(0) - 2, 3);
        font.drawText(graphics, s, 160, 217, 3);
        font.setAlign(0);
        drawFrame(graphics, 40, 41);
    }

    /**
     * Screen 29 input: up and down move menuIndex through the four rows with wrap-around, confirm
     * runs the action menuOrder gives the row, and the ±7 key returns to screen 7. A confirm
     * returns early, so back is not checked in the same frame.
     */
    private void updateMenuMove() {
        // Up joins codes ±1, 116, ±3 and 102; down joins ±2, 98, ±4 and 104. Going up from row 0
        // lands on row 3, and down from row 3 on row 0.
        if (isKeyHeld(134217736L, false) || isKeyHeld(536870944L, false)) {
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = menuOrder.length - 1;
            }
            playSfx(19);
        }
        else if (isKeyHeld(268435968L, false) || isKeyHeld(1073741952L, false)) {
            menuIndex++;
            if (menuIndex >= menuOrder.length) {
                menuIndex = 0;
            }
            playSfx(19);
        }
        if (isKeyHeld(6442451008L, false)) {
            playSfx(20);
            switch (menuOrder[menuIndex]) {
                case 0: {
                    this.resetToMenu();
                    break;
                }
                case 1: {
                    resetMenu();
                    setFontColor(44);
                    break;
                }
                case 2: {
                    // With actionHeld, goes to screen 31 and stores follow-up values: armY is 34
                    // when elapsedTime2 and bestTimeMs are both at most 0, otherwise armY is 32
                    // and faceY 34; bodyY, fadeStep and gapY become 29. Without it, screen 11
                    // opens with pendingLevel 29.
                    if (actionHeld) {
                        setScreen2(31);
                        if (elapsedTime2 <= 0L && bestTimeMs <= 0L) {
                            armY = 34;
                        }
                        else {
                            armY = 32;
                            faceY = 34;
                        }
                        bodyY = 29;
                        fadeStep = 29;
                        gapY = 29;
                    }
                    else {
                        pendingLevel = 29;
                        setFontColor(11);
                    }
                    break;
                }
                case 3: {
                    // scrollX2 starts at 320, the canvas width, before the carousel screen 30
                    // opens.
                    scrollX2 = 320;
                    this.initSlots();
                    setFontColor(30);
                    break;
                }
                default: {
                    break;
                }
            }
            return;
        }
        // 8589934592 is the flag for codes ±7.
        if (isKeyHeld(8589934592L, false)) {
            setFontColor(7);
            playSound(0);
        }
    }

    /**
     * Resets the carousel to rotation 0, slot 3 active and no shift running, fills the slots from
     * the tables and lays them out at y 61: slots 0 to 2 at x 1, 21 and 41, slot 3 centred, slots
     * 4 to 6 20 pixels apart ending at the right edge. With a button width of 40, slot 3 is at 140
     * and slots 4 to 6 at 239, 259 and 279.
     */
    private void initSlots() {
        int buttonWidth = 0;
        rotation = 0;
        activeSlot = 3;
        animMode = 0;
        if (buttons != null) {
            // Without a buttons array the width is taken as 0, which puts slot 3 at x 160.
            buttonWidth = buttons[0].imageWidth(0);
        }
        refreshSlots();
        int x = 0;
        for (int i = 0; i < 7; ++i) {
            if (i < 3) {
                x = 1 + i * 20;
            }
            else if (i == 3) {
                // Subtraction binds tighter than >>, so this is (320 - buttonWidth) / 2.
                x = (320 - buttonWidth >> 1);
            }
            else if (i > 3) {
                x = 319 - 20 * (6 - i) - buttonWidth;
            }
            slotX[i] = x;
            curX[i] = x;
            slotY[i] = 61;
            curY[i] = 61;
        }
    }

    /**
     * Wraps rotation by one step at either end (-1 becomes 9, 10 becomes 0), then fills the seven
     * slots from consecutive table entries starting at rotation, wrapping past the end. Rotation 8
     * gives entries 8, 9, 0, 1, 2, 3, 4, so slot 3 holds entry 1.
     */
    private static void refreshSlots() {
        if (rotation < 0) {
            rotation = digitIndices.length - 1;
        }
        if (rotation >= digitIndices.length) {
            rotation = 0;
        }
        int n = rotation;
        for (int i = 0; i < 7; ++i) {
            if (n >= digitIndices.length) {
                n = 0;
            }
            slotIndices[i] = digitIndices[n];
            slotScores[i] = thresholds[n];
            slotCodes[i] = tileCodes[n];
            ++n;
        }
    }

    /**
     * Screen 30 input: the left mask (±3, 102) and right mask (±4, 104) shift the strip opposite
     * ways, changing rotation and activeSlot together and starting a four-frame shift. Confirm
     * opens dialog 172, returning to this screen, only when no shift is running and elapsedTime2
     * covers the centre slot's score; back (±7) goes to screen 29.
     */
    private void updateSlots() {
        if (isKeyHeld(536870944L, false)) {
            // animMode is set to 4 and decremented at the end of this same frame, so the next
            // three frames ignore shifts and the fourth accepts one; presses during a shift still
            // play the sound.
            if (animMode == 0) {
                animMode = 4;
                // activeSlot wraps to 3 on either side, not to the opposite end.
                ++activeSlot;
                if (activeSlot >= 7) {
                    activeSlot = 3;
                }
                --rotation;
                refreshSlots();
                shiftSlots(false);
            }
            playSfx(19);
        }
        else if (isKeyHeld(1073741952L, false)) {
            if (animMode == 0) {
                animMode = 4;
                --activeSlot;
                if (activeSlot < 0) {
                    activeSlot = 3;
                }
                ++rotation;
                refreshSlots();
                shiftSlots(true);
            }
            playSfx(19);
        }
        else if (isKeyHeld(6442451008L, false)) {
            if (animMode == 0 && elapsedTime2 >= slotScores[3]) {
                openScreen(nextScreen, 172);
                playSfx(20);
            }
        }
        else if (isKeyHeld(8589934592L, false)) {
            setFontColor(29);
            playSfx(21);
        }
        // interpolateSlots runs every frame, including frames with no input.
        this.interpolateSlots();
        // Counts the shift down and keeps it from going below 0.
        --animMode;
        if (animMode <= 0) {
            animMode = 0;
        }
    }
}
