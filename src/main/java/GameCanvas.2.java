/*
 * Runs one frame of a MIDP game per call of run(). Each frame it works out which keys were newly
 * pressed, then dispatches on currentScreen, and for screen 9 on gameMode and stagePhase. That
 * drives menus, dialogue paging, round results, name entry, option screens and a three-step online
 * request flow. It then repaints and queues itself again with Display.callSerially. Nearly all
 * state is in static fields, so screens pass data by setting menuIndex, promptId, netStep and the
 * return-screen fields before changing screen. Each frame is padded to at least about 50 ms, and
 * once exitRequested is set the next call destroys the application instead.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Target of the callSerially call that ends every frame; run() never assigns it, so it must
     * already be set before the first frame.
     */
    private static Display display;
    private static long timerStart = 0L;
    /**
     * Written only by the answer to prompt 27: the first choice sets it true, the second sets it
     * false, and both continue to screen 6.
     */
    private static boolean soundEnabled = false;
    /**
     * Lines of the message on display, paged through firstLine and linesPerPage; stage phase 11
     * treats null as "no message left" and switches from paging to fading.
     */
    private static String[] textLines;
    /**
     * Frame counter reused as a timeout by several stage phases. Phase 3 changes animation after
     * more than 20 frames; the minigame branch of phase 9 flips the coin after more than 30.
     */
    private static int waitCounter = 0;
    private static int menuIndex = 0;
    private static int menuOffset = 0;
    private static Random random = new Random();
    /**
     * Lines per page. Paging adds this to firstLine while firstLine + linesPerPage <
     * textLines.length, so 5 lines at 2 per page give pages starting at 0, 2 and 4, and the page
     * at 4 is the last.
     */
    private static int linesPerPage = 2;
    private static int firstLine = 0;
    private static ModularSprite font = null;
    private static int screenTimer = 0;
    private static boolean pauseFlag = false;
    private static boolean onlineEnabled = false;
    private static ModularSprite menuSprite = null;
    private ModularSprite logoSprite = null;
    private ModularSprite splashSprite = null;
    private static ModularSprite iconSprite = null;
    private static ModularSprite frameSprite = null;
    private static ModularSprite cursorSprite = null;
    private static AnimationPlayer characterAnim = null;
    private static AnimationPlayer leftCardAnim = null;
    private static AnimationPlayer rightCardAnim = null;
    private static ModularSprite tileSprite = null;
    private static ModularSprite boardSprite = null;
    private static ModularSprite panelSprite = null;
    private static ModularSprite arrowSprite = null;
    private static ModularSprite numberSprite = null;
    private static ModularSprite titleSprite = null;
    private static ModularSprite buttonSprite = null;
    private static ModularSprite itemSprite = null;
    private static ModularSprite effectSprite = null;
    private static ModularSprite portraitSprite = null;
    private static ModularSprite boxSprite = null;
    private ModularSprite overlaySprite = null;
    private static ModularSprite popupSprite = null;
    private static AnimationPlayer coinAnim = null;
    /**
     * Compared with 4 to choose the bonus path after a score message, and with stageValues.length
     * to decide whether phase 8 ends the game through completeGame.
     */
    private static int brand = 1;
    private static final int[] stageValues;
    private static int roundCounter = 0;
    private static int stepTimer = 0;
    /**
     * Checked at the top of run(). Once true, the next call skips the frame, does not queue
     * another one and destroys the application.
     */
    private static boolean exitRequested = false;
    private long frameStart = 0L;
    private static int tickCount;
    /**
     * Screen and gameMode that prompt answers return to; every answered prompt resets both to -1,
     * so a case must read them before the dialog finishes.
     */
    private static int promptReturnScreen = -1;
    private static int promptReturnMode = -1;
    private static int menuRowTop = -1;
    private static int menuRow = -1;
    /**
     * Selects which branch the confirmation dialog on screen 27 runs for each of its two choices.
     */
    private static int promptId = -1;
    private static boolean restartPending = false;
    /**
     * Frames counted on timed screens 2, 3 and 4. The post-increment test > 30 first passes on the
     * 32nd frame (old values 0 to 31), about 1.6 s at 50 ms a frame, then the counter is reset for
     * the next screen.
     */
    private static long splashTimer = 0L;
    private static int currentScreen = 0;
    /**
     * Set to currentScreen at the end of every frame, so a mismatch at the start of a frame means
     * the screen was entered since the previous frame.
     */
    private static int previousScreen = -1;
    private static boolean screenChanged = false;
    /**
     * prevKeys, pressedKeys and heldKeys form edge detection. heldKeys is never written in run();
     * pressedKeys keeps only bits that were not held on the previous frame.
     */
    private static int prevKeys;
    private static int pressedKeys;
    private static int heldKeys;
    private static ModularSprite resultSprite = null;
    private static AnimationPlayer resultAnim = null;
    private static int optionsReturnScreen = -1;
    private static int[] itemPrices;
    private static byte[] itemCounts;
    /**
     * Capped at 2,000,000,000 on each purchase. That is below Integer.MAX_VALUE (2,147,483,647),
     * so the int cast before upload on screen 32 keeps the value.
     */
    private static long moneySpent;
    private static int selectedItem;
    private static int gameMode;
    private static int bonusValue;
    private static boolean textRefresh;
    private static int fadeAlpha;
    private static int modeStep;
    /**
     * Step of the gameMode 4 sequence handled in run(), from 1 to 12; updateStage runs after every
     * step.
     */
    private static int stagePhase;
    private static int introMode;
    private static int score;
    private static int scoreBonus;
    private static boolean bonusPending;
    private boolean textComplete = false;
    private static int turnCount;
    private static int roundResult;
    private static boolean resultShown;
    private static int panelX;
    private static int characterSequence;
    private static int panelY;
    private static boolean coinSide;
    /**
     * Entry 23 decides in phase 8 whether a follow-up message is shown or textLines is cleared.
     */
    private static boolean[] eventFlags;
    /**
     * Only entry 11 is read here: it is the score target (in units of score / 100) for rounds that
     * are neither story nor minigame.
     */
    private static int[] targetScores;
    private static int boardX;
    private static int boardY;
    private static int cursorX;
    private static int cursorY;
    private static int scrollX;
    private static int scrollY;
    private int cellCount = 24;
    private static boolean redrawText;
    private static int flipTimer;
    private int flipCount = 1;
    private static int bonusCount;
    private int scrollOffset = 0;
    private int scrollTarget = 0;
    private boolean levelCleared = false;
    private static long money;
    private static int currentLevel;
    private static int textBoxY;
    private static int textBoxHeight;
    private static int messageId;
    private static int messagesLeft;
    private static ModularSprite loadingSprite;
    private static boolean specialMode;
    private static AnimationPlayer bannerAnim;
    private int selectedMenuItem = 0;
    private int[] menuItems;
    /**
     * Index of the first visible entry of menuItems on screen 7; menuCursorRow is the cursor's row
     * within the visible window, kept between 0 and 3.
     */
    private static int menuTopItem;
    private static int menuCursorRow;
    /**
     * Starts at -160, and the credits screen resets it to -160 both when scrolling back past that
     * point and when it runs past the last line.
     */
    private int creditsScroll = -160;
    private String[] recordLines;
    private int recordScroll = 0;
    private int toggleChoice = 0;
    private static int[] optionItems;
    private static boolean onlineOption;
    private static boolean inOptionDetail;
    private static boolean textInputActive;
    /**
     * Character being composed by multi-tap input; it is appended to editName only when activeKey
     * is not -1 at the moment the name is confirmed.
     */
    private static char pendingChar;
    /**
     * Name under edit; it is truncated to 7 characters whenever it is loaded from playerName or
     * suggestedName.
     */
    private static String editName;
    private static int nameOption;
    private static int iconIndex;
    private static int[] iconIds;
    private static int lastKey;
    private static int keyTapCount;
    private static int charIndex;
    private static int activeKey;
    private static boolean endingReached;
    private static boolean nameEntered;
    /**
     * Twenty level states in 4 rows of 5, indexed column + row * 5. A zero entry is what the
     * first-unplayed search stops on, and any non-zero entry counts toward clearedCount.
     */
    private static int[] levelStates;
    private static String playerName;
    /**
     * Indexed by levelNumber - 1 and compared with score / 100 to decide a story round.
     */
    private static int[] levelTargets;
    private static int mapMode;
    private static int levelRow;
    private static int levelColumn;
    /**
     * One-based level number, equal to column + row * 5 + 1 when chosen by the search on screen 7.
     */
    private static int levelNumber;
    private static boolean inGame;
    private static boolean storyMode;
    private static boolean minigameMode;
    private int clearedCount = 0;
    private static int specialState;
    private int bonusStep = 1;
    private int bonusStage = 1;
    private int minigameScore = 0;
    private boolean minigameWon = false;
    private boolean minigameActive = false;
    private static int minigameResult;
    private static SessionState session;
    private static int netResult;
    /**
     * Step of each online screen (31, 32, 39): 0 sends the request, 1 waits or cancels, 2 acts on
     * netResult. It is advanced only through setNetStep.
     */
    private static int netStep;
    private static int listSize;
    /**
     * Offset into a list of listSize entries on screens 28 and 36; it moves in steps of 5.
     */
    private static int listScroll;
    private static int tabIndex;
    /**
     * Tab shown before the last tab change; screen 31 sets it to -1, and a cancelled prompt 316
     * restores tabIndex from it when returning to screen 36.
     */
    private static int previousTab;
    private static int netBackScreen;
    private static int netCancelScreen;
    private static String suggestedName;
    /**
     * Screens the online flow returns to on cancel (netReturnScreen) and moves to on success
     * (netSuccessScreen); screen 12 sets both before starting screen 31.
     */
    private static int netReturnScreen;
    private static int netSuccessScreen;
    private static int renameReturnScreen;
    private static int renameSuccessScreen;
    private static boolean renameRequired;
    private static int uploadSuccessScreen;
    private static String statusText;
    private static String[] stringTable;

    /**
     * Runs exactly one frame and queues the next through callSerially, also when the frame throws. The game loop is therefore a chain of serial calls on the MIDP event thread,
     * not a thread of its own.
     */
    public final void run() {
        if (!exitRequested) {
            frameStart = System.currentTimeMillis();
            boolean queued = false;
            try {
                // keys that went down since the previous frame
                pressedKeys = ~prevKeys & heldKeys;
                // Saving held keys only after computing pressedKeys makes a press count on a
                // single frame. With prevKeys 0b0100 and heldKeys 0b0110, pressedKeys is 0b0010;
                // if nothing changes, it is 0 on the next frame.
                prevKeys = heldKeys;
                // Screens 3, 2, 4 and 5 form a timed chain on entry; from then on every transition
                // goes through changeScreen, switchScreen or pushScreen, or a direct assignment of
                // currentScreen.
                switch (currentScreen) {
                    case 2:
                        if (splashTimer++ > 30L) {
                            splashTimer = 0L;
                            textLines = null;
                            changeScreen(4);
                        }
                        break;
                    case 3:
                        if (splashTimer++ > 30L) {
                            splashTimer = 0L;
                            loadingSprite = null;
                            textLines = null;
                            // The font palette is set to 3 when leaving screen 3 and back to 0
                            // when leaving screen 4, so screen 2 between them is drawn with
                            // palette 3.
                            font.setPalette(3);
                            changeScreen(2);
                        }
                        break;
                    case 4:
                        if (splashTimer++ > 30L) {
                            splashTimer = 0L;
                            font.setPalette(0);
                            changeScreen(5);
                        }
                        break;
                    case 5:
                        // Screen 5 only opens prompt 27, whose two answers are handled on screen
                        // 27 and both lead to screen 6.
                        pushScreen(5, 27);
                        break;
                    case 6:
                        // The mask -1 has every bit set. The splash sprite's source data is
                        // released and the reference dropped before the menu is entered, and
                        // menuIndex starts at 0.
                        if (testKey(-1, false)) {
                            splashSprite.releaseSourceData();
                            splashSprite = null;
                            changeScreen(7);
                            menuIndex = 0;
                        }
                        break;
                    case 7:
                        {
                            // previousScreen is only updated at the end of the frame, so this is
                            // true on the first frame after entering screen 7.
                            if (previousScreen != currentScreen) {
                                screenChanged = true;
                            }
                            if (testKey(49184, false)) {
                                // selectedMenuItem records the list index, while the switch acts
                                // on the item id stored at that index in menuItems.
                                selectedMenuItem = menuIndex;
                                switch (menuItems[menuIndex]) {
                                    case 1:
                                        storyMode = true;
                                        minigameMode = false;
                                        levelNumber = 1;
                                        levelRow = 0;
                                        levelColumn = 0;
                                        // find the first level that has not been played yet
                                        for (int row = 0; row < 4; row++) {
                                            int searching = 1;
                                            int column = 0;
                                            while (column < 5) {
                                                if (levelStates[column + row * 5] != 0) {
                                                    column++;
                                                    continue;
                                                }
                                                levelNumber = column + row * 5 + 1;
                                                levelRow = row;
                                                levelColumn = column;
                                                searching = 0;
                                                break;
                                            }
                                            // searching acts as a flag; the inner break only
                                            // leaves the while loop, so this check is what stops
                                            // the outer row loop.
                                            if (searching == 0) {
                                                break;
                                            }
                                        }
                                        // clearedCount is recomputed from all 20 entries only
                                        // while MenuScreen.isEnabled() is true; otherwise it keeps
                                        // its previous value.
                                        if (MenuScreen.isEnabled()) {
                                            clearedCount = 0;
                                            for (int i = 0; i < 20; i++) {
                                                if (levelStates[i] != 0) {
                                                    clearedCount++;
                                                }
                                            }
                                        }
                                        countCompletedRows();
                                        // With a name already entered, textLines is cleared and
                                        // map screen 29 opens in mapMode 1 at the first empty
                                        // slot; without one, resetInput is called and the screen
                                        // is left to it.
                                        if (nameEntered) {
                                            textLines = null;
                                            mapMode = 1;
                                            selectFirstEmpty();
                                            changeScreen(29);
                                        } else {
                                            resetInput();
                                        }
                                        playEffect(20);
                                        break;
                                    case 2:
                                        storyMode = false;
                                        changeScreen(45);
                                        break;
                                    case 3:
                                        if (nameEntered) {
                                            changeScreen(16);
                                        } else {
                                            resetInput();
                                        }
                                        storyMode = false;
                                        minigameMode = false;
                                        playEffect(20);
                                        break;
                                    case 4:
                                        // Item id 4 is skipped by the cursor movement below
                                        // whenever MenuScreen.isEnabled() is false, so startGame
                                        // is reachable only when it is true.
                                        startGame();
                                        break;
                                    case 8:
                                        changeScreen(11);
                                        playEffect(20);
                                        break;
                                    case 9:
                                        changeScreen(24);
                                        menuIndex = 13;
                                        playEffect(20);
                                        break;
                                    case 10:
                                        menuIndex = 0;
                                        gameMode = -1;
                                        changeScreen(21);
                                        playEffect(20);
                                        break;
                                    case 11:
                                        creditsScroll = 0;
                                        changeScreen(15);
                                        playEffect(20);
                                        break;
                                    case 12:
                                        pushScreen(7, 25);
                                        playEffect(20);
                                        break;
                                    default:
                                        break;
                                }
                                playEffect(20);
                                break;
                            }
                            // Moving between indices 0 and 1 changes only menuIndex and leaves
                            // menuCursorRow and menuTopItem alone. Above index 1, cursor row and
                            // index step together, and the window scrolls up when the row would go
                            // below 0.
                            if (testKey(1028, false)) {
                                if (menuIndex != 0) {
                                    playEffect(19);
                                }
                                if (menuIndex == 1) {
                                    menuIndex = 0;
                                    break;
                                }
                                if (menuIndex > 1) {
                                    menuCursorRow--;
                                    menuIndex--;
                                    // A disabled item with id 4 is stepped over by one more
                                    // decrement, so the cursor never lands on it.
                                    if (menuItems[menuIndex] == 4 && !MenuScreen.isEnabled()) {
                                        menuIndex--;
                                    }
                                    if (menuCursorRow < 0) {
                                        menuCursorRow = 0;
                                        menuTopItem--;
                                        if (menuItems[menuTopItem] == 4 && !MenuScreen.isEnabled()) {
                                            menuTopItem--;
                                        }
                                    }
                                }
                                break;
                            }
                            // Moving down from index 1 upward advances row and index together; at
                            // most four rows (0 to 3) are visible. With six items at index 4, row
                            // 3, top 1, a step gives index 5, row 3, top 2.
                            if (testKey(2304, false)) {
                                if (menuIndex < menuItems.length - 1) {
                                    playEffect(19);
                                }
                                if (menuIndex == 0) {
                                    menuIndex = 1;
                                    break;
                                }
                                if (menuIndex < menuItems.length - 1) {
                                    menuCursorRow++;
                                    menuIndex++;
                                    if (menuItems[menuIndex] == 4 && !MenuScreen.isEnabled()) {
                                        menuIndex++;
                                    }
                                    if (menuCursorRow > 3) {
                                        menuTopItem++;
                                        menuCursorRow = 3;
                                    }
                                    // This top-item check runs on every downward step, not only
                                    // when the window scrolls, so the first visible entry is never
                                    // a disabled id-4 item.
                                    if (menuItems[menuTopItem] == 4 && !MenuScreen.isEnabled()) {
                                        menuTopItem++;
                                    }
                                }
                            }
                            break;
                        }
                    case 8:
                        handleInput2();
                        break;
                    case 9:
                        // gameMode picks the sub-state of screen 9; modes 0, 2, 3 and 5 to 13 are
                        // delegated, and mode 4 is stepped here through stagePhase.
                        switch (gameMode) {
                            case 0:
                                updateDialog();
                                break;
                            case 2:
                                handleInput3();
                                break;
                            case 3:
                                checkTimeout2();
                                break;
                            case 4:
                                // In nearly every phase the key mask 32768 hands control to
                                // resumeFromPause before the phase's own input is read.
                                switch (stagePhase) {
                                    case 1:
                                        textComplete = false;
                                        if (testKey(32768, false)) {
                                            resumeFromPause();
                                            break;
                                        }
                                        if (testKey(16416, false)) {
                                            playEffect(8);
                                            waitCounter = 0;
                                            // Advancing a page restarts the character's current
                                            // sequence and sets textRefresh; past the last page
                                            // the intro is skipped, as it is with mask 65536 at
                                            // any time.
                                            if (firstLine + linesPerPage < textLines.length) {
                                                characterAnim.reset();
                                                characterAnim.setSequence(characterSequence, 1);
                                                firstLine += linesPerPage;
                                                // On the last page of intro mode 1 the box shrinks
                                                // to one line: textBoxHeight = 1 * 15 + 9 = 24 and
                                                // textBoxY = 47 - 24 - 1 - 3 = 19.
                                                if (introMode == 1 && firstLine + linesPerPage >= textLines.length) {
                                                    linesPerPage = 1;
                                                    textBoxHeight = 1 * 15 + 9;
                                                    textBoxY = 47 - textBoxHeight - 1 - 3;
                                                }
                                                textRefresh = true;
                                                break;
                                            }
                                            skipIntro();
                                            break;
                                        }
                                        if (testKey(65536, false)) {
                                            skipIntro();
                                        }
                                        break;
                                    case 2:
                                        textComplete = false;
                                        if (testKey(32768, false)) {
                                            resumeFromPause();
                                            break;
                                        }
                                        if (testKey(16416, false)) {
                                            playEffect(8);
                                            waitCounter = 0;
                                            // Phase 2 pages its text and then picks the next step.
                                            // A pending bonus goes to phase 9 with stepTimer 3,
                                            // the minigame goes to phase 12, and anything else
                                            // calls startIntro.
                                            if (firstLine + linesPerPage < textLines.length) {
                                                firstLine += linesPerPage;
                                                textRefresh = true;
                                                break;
                                            }
                                            redrawText = true;
                                            if (bonusPending) {
                                                stagePhase = 9;
                                                stepTimer = 3;
                                                waitCounter = 0;
                                                bonusPending = false;
                                                textRefresh = false;
                                                break;
                                            }
                                            if (minigameMode) {
                                                stagePhase = 12;
                                                waitCounter = 0;
                                                textRefresh = false;
                                                break;
                                            }
                                            startIntro();
                                            break;
                                        }
                                        // Mask 65536 takes the same three-way exit as the end of
                                        // the text, but without paging, so the remaining pages are
                                        // skipped.
                                        if (testKey(65536, false)) {
                                            redrawText = true;
                                            if (bonusPending) {
                                                stagePhase = 9;
                                                stepTimer = 3;
                                                waitCounter = 0;
                                                bonusPending = false;
                                                textRefresh = false;
                                                break;
                                            }
                                            if (minigameMode) {
                                                stagePhase = 12;
                                                waitCounter = 0;
                                                textRefresh = false;
                                                break;
                                            }
                                            startIntro();
                                        }
                                        break;
                                    case 3:
                                        textRefresh = false;
                                        // Phase 3 first plays sequence 24, started by mask 32 or
                                        // after more than 20 frames, which is 22 frames counting
                                        // from 0. When it finishes or mask 32 is seen again, the
                                        // first score message opens and phase 5 begins with
                                        // sequence 28.
                                        if (characterSequence != 24) {
                                            if (testKey(32, false) || waitCounter++ > 20) {
                                                characterSequence = 24;
                                                characterAnim.reset();
                                                characterAnim.setSequence(characterSequence, 1);
                                                playEffect(15);
                                            }
                                        } else if (characterSequence == 24
                                                && (testKey(32, false) || characterAnim.isFinished())) {
                                            waitCounter = 1;
                                            if (minigameMode) {
                                                showMessage(366, "", 220, 2);
                                            } else {
                                                // Math.abs of nextInt() % 5 lies in 0 to 4, so the
                                                // message id is one of 116, 119, 122, 125 or 128.
                                                // These ids are three apart, and messagesLeft = 3
                                                // leaves room for two more via ++messageId in phase
                                                // 5.
                                                showMessage(116 + Math.abs(random.nextInt() % 5) * 3, "", 220, 2);
                                            }
                                            messagesLeft = 3;
                                            stagePhase = 5;
                                            characterSequence = 28;
                                            characterAnim.reset();
                                            characterAnim.setSequence(characterSequence, 1);
                                            redrawText = true;
                                        }
                                        if (testKey(32768, false)) {
                                            resumeFromPause();
                                        }
                                        break;
                                    case 4:
                                        // Phase 4 fires on mask 32 or when sequence 29 finishes.
                                        // It shows the score message built from stringTable[131]
                                        // with its "***" placeholder replaced.
                                        if (testKey(32, false) || characterSequence == 29 && characterAnim.isFinished()) {
                                            playEffect(16);
                                            String template = stringTable[131];
                                            String value;
                                            if (minigameMode) {
                                                // Scores below 100 are shown raw; larger ones are
                                                // divided by 100 before formatNumber. For example,
                                                // 42 shows "42" and 12345 passes "123" to
                                                // formatNumber.
                                                value = minigameScore < 100
                                                        ? new StringBuffer().append("").append(minigameScore)
                                                        .toString()
                                                        : formatNumber(new StringBuffer().append("")
                                                        .append(minigameScore / 100).toString());
                                            } else {
                                                value = score < 100
                                                        ? new StringBuffer().append("").append(score).toString()
                                                        : formatNumber(new StringBuffer().append("")
                                                        .append(score / 100).toString());
                                            }
                                            showMessage(-1, replaceAll(template, "***", value), 220, 2);
                                            // && binds tighter than ||: the bonus path runs for
                                            // brand 4 outside the minigame, or inside the minigame
                                            // after a win.
                                            if (brand == 4 && !minigameMode || minigameMode && minigameWon) {
                                                redrawText = true;
                                                bonusPending = true;
                                                waitCounter = 0;
                                                stagePhase = 2;
                                                // The bonus path rewinds to phase 2 with
                                                // bonusPending set, so when that text ends phase 2
                                                // moves on to phase 9.
                                                leftCardAnim.setSequence(0, 1);
                                                rightCardAnim.setSequence(2, 1);
                                                // The x origin is 194 minus the anchor x of element
                                                // 0, 0 of resultSprite, which places that element's
                                                // anchor at x 194 and y 200.
                                                resultAnim.setOrigin(
                                                        194 - resultSprite.getAnchorX(resultSprite.getElementSpriteId(0, 0)),
                                                        200);
                                                characterAnim.reset();
                                                characterSequence = 14;
                                                characterAnim.setSequence(characterSequence, 1);
                                                resultShown = false;
                                                redrawText = true;
                                                if (minigameMode) {
                                                    showMessage(371, "", 220, 2);
                                                } else {
                                                    showMessage(138, "", 220, 2);
                                                }
                                                textRefresh = true;
                                                minigameWon = false;
                                            } else {
                                                stagePhase = 6;
                                                // Without the bonus path the character goes on to
                                                // sequence 15; phase 6 then waits for 15 to finish.
                                                waitCounter = 0;
                                                characterSequence = 15;
                                                characterAnim.setSequence(characterSequence, 1);
                                                redrawText = true;
                                            }
                                        }
                                        if (testKey(32768, false)) {
                                            resumeFromPause();
                                        }
                                        break;
                                    case 5:
                                        // Phase 5 accepts input only once textComplete is true;
                                        // phases 1 and 2 clear it on every frame they run.
                                        if (textComplete) {
                                            if (testKey(32768, false)) {
                                                resumeFromPause();
                                                break;
                                            }
                                            if (testKey(16416, false)) {
                                                playEffect(8);
                                                waitCounter = 21;
                                                if (firstLine + linesPerPage < textLines.length) {
                                                    if (waitCounter > 20) {
                                                        firstLine += linesPerPage;
                                                        waitCounter = 0;
                                                        characterSequence = 28;
                                                        characterAnim.reset();
                                                        characterAnim.setSequence(characterSequence, 1);
                                                        linesPerPage = 1;
                                                        textRefresh = true;
                                                    }
                                                    break;
                                                }
                                                // While messagesLeft stays above 0 outside the
                                                // minigame, the next consecutive message id is
                                                // shown. After the third message the minigame starts
                                                // its bonus round, and other rounds return to phase
                                                // 4 with sequence 29.
                                                if (--messagesLeft > 0 && !minigameMode) {
                                                    showMessage(++messageId, "", 220, 2);
                                                    characterSequence = 28;
                                                    characterAnim.reset();
                                                    characterAnim.setSequence(characterSequence, 1);
                                                    break;
                                                }
                                                if (waitCounter > 20) {
                                                    if (minigameMode) {
                                                        // The minigame leaves the stage sequence here
                                                        // through setState(10), with bonusStage 6 and
                                                        // bonusStep 1 prepared for startBonusRound.
                                                        setState(10);
                                                        menuIndex = 0;
                                                        bonusStage = 6;
                                                        bonusStep = 1;
                                                        textRefresh = false;
                                                        startBonusRound();
                                                        break;
                                                    }
                                                    waitCounter = 0;
                                                    stagePhase = 4;
                                                    characterSequence = 29;
                                                    characterAnim.setSequence(characterSequence, 1);
                                                }
                                            }
                                        }
                                        break;
                                    case 6:
                                        if (testKey(32768, false)) {
                                            resumeFromPause();
                                        }
                                        // Phase 6 chains the character from sequence 15 to 16 when
                                        // 15 ends, pages the text while on 16, moves to 17 after
                                        // the last page, and leaves for phase 7 when 17 ends or is
                                        // skipped.
                                        if (characterSequence == 15 && characterAnim.isFinished()) {
                                            characterSequence = 16;
                                            characterAnim.setSequence(characterSequence, 1);
                                            textRefresh = true;
                                            break;
                                        }
                                        if (characterSequence == 17
                                                && (testKey(16416, false) || characterAnim.isFinished())) {
                                            waitCounter = 0;
                                            if (minigameMode) {
                                                minigameActive = false;
                                            }
                                            textRefresh = false;
                                            stagePhase = 7;
                                            stepTimer = 3;
                                            // Story rounds compare score / 100 with the current
                                            // level's target. For example, 5230 gives 52, and
                                            // against a target of 50 roundResult is 1; below the
                                            // target it is 2. The minigame records only
                                            // minigameResult = 0.
                                            if (storyMode) {
                                                if (score / 100 >= levelTargets[levelNumber - 1]) {
                                                    roundResult = 1;
                                                } else {
                                                    roundResult = 2;
                                                }
                                            } else if (minigameMode) {
                                                minigameResult = 0;
                                            } else if (score / 100 >= targetScores[11]) {
                                                roundResult = 1;
                                            } else {
                                                roundResult = 2;
                                            }
                                            playEffect(17);
                                            // Banner, both cards and the result sprite are
                                            // restarted together so phase 7 can wait for both card
                                            // animations before revealing the result.
                                            bannerAnim.setOrigin(120, 10);
                                            bannerAnim.reset();
                                            bannerAnim.setSequence(1, 1);
                                            leftCardAnim.reset();
                                            leftCardAnim.setSequence(0, 1);
                                            rightCardAnim.reset();
                                            rightCardAnim.setSequence(2, 1);
                                            resultAnim.setOrigin(
                                                    194 - resultSprite.getAnchorX(resultSprite.getElementSpriteId(0, 0)),
                                                    200);
                                            resultShown = false;
                                            coinSide = true;
                                            redrawText = true;
                                            break;
                                        }
                                        if (characterSequence != 15 && testKey(16416, false)) {
                                            if (characterSequence != 16) {
                                                playEffect(8);
                                            }
                                            if (firstLine + linesPerPage < textLines.length) {
                                                firstLine += linesPerPage;
                                                characterAnim.reset();
                                                characterAnim.setSequence(characterSequence, 1);
                                                textRefresh = true;
                                                waitCounter = 0;
                                                break;
                                            }
                                            if (characterSequence == 16) {
                                                characterSequence = 17;
                                                characterAnim.setSequence(characterSequence, 1);
                                                textRefresh = false;
                                            }
                                        }
                                        break;
                                    case 7:
                                        // Phase 7 reveals the result once both cards have
                                        // finished, and resultShown makes that happen only once;
                                        // the side choice itself is in handleSideToggle.
                                        if (minigameMode) {
                                            updateGuessStage();
                                            break;
                                        }
                                        textRefresh = false;
                                        if (leftCardAnim.isFinished() && rightCardAnim.isFinished() && !resultShown) {
                                            resultShown = true;
                                            resultAnim.setSequence(0, 0);
                                        }
                                        handleSideToggle();
                                        break;
                                    case 8:
                                        if (testKey(32768, false)) {
                                            resumeFromPause();
                                            break;
                                        }
                                        // Phase 8 pages the closing text. After the last page it
                                        // ends the game at the ending, goes to phase 11 for
                                        // another round, or calls completeGame.
                                        if (testKey(16416, false)) {
                                            if (firstLine + linesPerPage < textLines.length) {
                                                firstLine += linesPerPage;
                                                waitCounter = 0;
                                                characterSequence = 14;
                                                characterAnim.reset();
                                                characterAnim.setSequence(characterSequence, 1);
                                                textRefresh = true;
                                            } else {
                                                waitCounter = 0;
                                                if (endingReached) {
                                                    waitCounter = 0;
                                                    setState(7);
                                                    levelCleared = true;
                                                } else {
                                                    roundCounter = 0;
                                                    // countFreeTiles() + 1 != 2 is the same as
                                                    // countFreeTiles() != 1. Phase 11 is chosen only
                                                    // when that holds and brand has not reached
                                                    // stageValues.length; otherwise the game is
                                                    // completed.
                                                    if (countFreeTiles() + 1 != 2 && brand != stageValues.length) {
                                                        stagePhase = 11;
                                                        characterAnim.reset();
                                                        characterSequence = 14;
                                                        characterAnim.setSequence(characterSequence, 1);
                                                        waitCounter = 0;
                                                        redrawText = true;
                                                        // The message id is 135, 136 or 137. When
                                                        // eventFlags[23] is set, no message is shown and
                                                        // textLines becomes null, which makes phase 11 go
                                                        // straight to its fade.
                                                        int variant = Math.abs(random.nextInt() % 3);
                                                        if (!eventFlags[23]) {
                                                            showMessage(variant + 135, "", 220, 2);
                                                        } else {
                                                            textLines = null;
                                                        }
                                                    } else {
                                                        completeGame();
                                                    }
                                                }
                                            }
                                            playEffect(8);
                                        }
                                        break;
                                    case 9:
                                        if (minigameMode) {
                                            if (waitCounter++ > 30) {
                                                // Math.abs(nextInt() % 100) is 0 to 99, and the 49
                                                // values from 51 to 99 make coinSide false, so true
                                                // comes up on 51 of 100 values.
                                                if (Math.abs(random.nextInt() % 100) > 50) {
                                                    coinSide = false;
                                                } else {
                                                    coinSide = true;
                                                }
                                                coinAnim.reset();
                                                // Coin sequence 0 is shown for false and 1 for true.
                                                // flipTimer 120 and flipCount 3 are set before the
                                                // switch to state 8.
                                                coinAnim.setSequence(!coinSide ? 0 : 1, 1);
                                                playEffect(9);
                                                flipTimer = 120;
                                                flipCount = 3;
                                                setState(8);
                                            }
                                            if (testKey(32768, false)) {
                                                resumeFromPause();
                                            }
                                            break;
                                        }
                                        handleRoundEnd();
                                        break;
                                    case 10:
                                        // Phase 10 follows sequence 18 with 19 and sequence 20
                                        // with 21. Paging is refused while 18 or 20 is still
                                        // playing, and after the last page startNewSession runs.
                                        if (characterAnim.isFinished()
                                                && (characterSequence == 18 || characterSequence == 20)) {
                                            if (characterSequence == 18) {
                                                characterSequence = 19;
                                                characterAnim.setSequence(characterSequence, 1);
                                                textRefresh = true;
                                            } else if (characterSequence == 20) {
                                                characterSequence = 21;
                                                characterAnim.setSequence(characterSequence, 1);
                                                textRefresh = true;
                                            }
                                        }
                                        if (testKey(16416, false) && characterSequence != 18 && characterSequence != 20) {
                                            if (firstLine + linesPerPage < textLines.length) {
                                                characterAnim.reset();
                                                characterAnim.setSequence(characterSequence, 1);
                                                firstLine += linesPerPage;
                                                waitCounter = 0;
                                            } else {
                                                startNewSession();
                                            }
                                        }
                                        if (testKey(32768, false)) {
                                            resumeFromPause();
                                        }
                                        break;
                                    case 11:
                                        // Phase 11 pages its text while textLines is non-null.
                                        // After the last page it clears textLines and starts
                                        // fadeAlpha at 8, and later frames fade instead of paging.
                                        if (textLines != null) {
                                            if (testKey(16416, false)) {
                                                if (firstLine + linesPerPage < textLines.length) {
                                                    characterAnim.reset();
                                                    characterSequence = 14;
                                                    characterAnim.setSequence(characterSequence, 1);
                                                    firstLine += linesPerPage;
                                                    waitCounter = 0;
                                                } else {
                                                    characterSequence = 12;
                                                    characterAnim.reset();
                                                    characterAnim.setSequence(characterSequence, 1);
                                                    fadeAlpha = 8;
                                                    textLines = null;
                                                }
                                            }
                                        } else if ((fadeAlpha += 30) > 240) {
                                            gameMode = 11;
                                            modeStep = 0;
                                            characterSequence = 12;
                                            characterAnim.reset();
                                            characterAnim.setSequence(characterSequence, 1);
                                        }
                                        if (testKey(32768, false)) {
                                            resumeFromPause();
                                        }
                                        break;
                                    case 12:
                                        if (testKey(16416, false)) {
                                            startIntro();
                                        }
                                        if (testKey(32768, false)) {
                                            resumeFromPause();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // Runs after every phase of gameMode 4, including frames where the
                                // phase changed, so per-frame stage updates never depend on input.
                                updateStage();
                                break;
                            case 5:
                                handleInput();
                                break;
                            case 7:
                                updateBoardMode();
                                break;
                            case 8:
                                updateResultMode();
                                break;
                            case 9:
                                // Mode 9 does work only while specialState is 1.
                                switch (specialState) {
                                    case 1:
                                        updateSpecial();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 10:
                                handleMenuInput();
                                break;
                            case 11:
                                updateEndSequence();
                                break;
                            case 12:
                                updateScoreEntry();
                                break;
                            case 13:
                                updateScoreFade();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 11:
                        // Only option ids 1 and 3 open screen 12, differing in onlineOption; other
                        // ids produce the sound and nothing else.
                        if (testKey(49184, false)) {
                            playEffect(20);
                            if (optionItems[menuIndex] == 1) {
                                changeScreen(12);
                                onlineOption = true;
                                inOptionDetail = true;
                                break;
                            }
                            if (optionItems[menuIndex] == 3) {
                                changeScreen(12);
                                onlineOption = false;
                                inOptionDetail = true;
                            }
                            break;
                        }
                        if (testKey(65536, false)) {
                            // Back returns to screen 7 when online is enabled or no return screen
                            // was recorded; otherwise it goes to optionsReturnScreen and clears
                            // it, so it is used once.
                            if (onlineEnabled) {
                                changeScreen(7);
                            } else if (optionsReturnScreen == -1) {
                                changeScreen(7);
                            } else {
                                changeScreen(optionsReturnScreen);
                                optionsReturnScreen = -1;
                            }
                            playEffect(21);
                            break;
                        }
                        if (testKey(1028, false)) {
                            if (--menuIndex < 0) {
                                menuIndex = 0;
                            }
                            playEffect(19);
                            break;
                        }
                        if (testKey(2304, false)) {
                            if (++menuIndex > optionItems.length - 1) {
                                menuIndex = optionItems.length - 1;
                            }
                            playEffect(19);
                        }
                        break;
                    case 12:
                        // In option detail mode, left and right flip toggleChoice between 0 and 1.
                        // When online is enabled on the online entry, confirming starts screen 31
                        // and fills in the return screens for that flow.
                        if (inOptionDetail) {
                            if (testKey(65536, false)) {
                                changeScreen(11);
                                playEffect(21);
                                toggleChoice = 0;
                            } else if (testKey(4112, false) || testKey(8256, false)) {
                                if (toggleChoice == 0) {
                                    toggleChoice = 1;
                                } else {
                                    toggleChoice = 0;
                                }
                            }
                            if (onlineEnabled && onlineOption && testKey(16416, false)) {
                                switchScreen(31);
                                statusText = stringTable[296];
                                // With no money and nothing spent, the flow goes straight from the
                                // name check to screen 34; otherwise it uploads on screen 32 first
                                // and reaches 34 from there.
                                if (money <= 0L && moneySpent <= 0L) {
                                    netSuccessScreen = 34;
                                } else {
                                    netSuccessScreen = 32;
                                    uploadSuccessScreen = 34;
                                }
                                netBackScreen = 12;
                                netReturnScreen = 12;
                                netCancelScreen = 12;
                            }
                            break;
                        }
                        // Outside detail mode, confirming starts round setup with gameMode 0. A
                        // story level whose state is still 0 first opens prompt 230, and every
                        // other case goes to screen 18.
                        if (!testKey(4112, false) && !testKey(8256, false)) {
                            if (testKey(16416, false)) {
                                waitCounter = 0;
                                gameMode = 0;
                                if (storyMode && levelStates[currentLevel - 1] == 0) {
                                    pushScreen(12, 230);
                                } else {
                                    changeScreen(18);
                                }
                                toggleChoice = 0;
                                playEffect(20);
                            }
                            break;
                        }
                        if (toggleChoice == 0) {
                            toggleChoice = 1;
                            break;
                        }
                        toggleChoice = 0;
                        break;
                    case 15:
                        {
                            // The credits text is split on both newlines and '|' into a 100-entry
                            // index array, and the two counts added give the line count.
                            int[] positions = new int[100];
                            int lineCount = ModularSprite.splitIndices(stringTable[115], 0, stringTable[115].length(), '\n', positions)
                                    + ModularSprite.splitIndices(stringTable[115], 0, stringTable[115].length(), '|', positions);
                            int speed = 2;
                            // Speed is recomputed every frame: 2 by default, 4 or -2 only on
                            // frames where the matching testKey call with true passes.
                            if (testKey(2304, true)) {
                                speed = 4;
                            } else if (testKey(1028, true)) {
                                speed = -2;
                            }
                            creditsScroll += speed;
                            if (speed < 0 && creditsScroll <= -160) {
                                creditsScroll = -160;
                            }
                            // Past the last line plus 30 pixels the credits wrap to -160. With 20
                            // lines, a line gap of 2 and a base width of 12, that limit is 20 * 14
                            // + 30 = 310.
                            if (creditsScroll > lineCount * (font.getLineGap() + font.getBaseWidth()) + 30) {
                                creditsScroll = -160;
                            }
                            if (testKey(65536, false)) {
                                changeScreen(7);
                                playEffect(21);
                            }
                            break;
                        }
                    case 17:
                        // Leaving name entry restores editName from playerName, cut to 7
                        // characters, clears all multi-tap state and sets nameEntered false before
                        // returning to screen 7.
                        if (testKey(65536, false)) {
                            editName = playerName;
                            if (editName.length() > 7) {
                                editName = editName.substring(0, 7);
                            }
                            keyTapCount = 0;
                            lastKey = 0;
                            pendingChar = ' ';
                            charIndex = 0;
                            activeKey = -1;
                            textInputActive = false;
                            nameEntered = false;
                            changeScreen(7);
                            playEffect(21);
                        } else if (testKey(1024, false)) {
                            if (--menuIndex < 0) {
                                if (editName.length() > 2) {
                                    menuIndex = 3;
                                } else {
                                    menuIndex = 2;
                                }
                            }
                            playEffect(19);
                        } else if (testKey(2048, false)) {
                            if (++menuIndex >= 4 || menuIndex == 3 && editName.length() < 3) {
                                menuIndex = 0;
                            }
                            playEffect(19);
                        }
                        // Text input is updated on every frame before the field dispatch,
                        // whichever field has focus.
                        updateInputText();
                        switch (menuIndex) {
                            case 0:
                                handleKeyInput();
                                break;
                            case 1:
                                if (!testKey(4112, false) && !testKey(8256, false)) {
                                    break;
                                }
                                nameOption = nameOption == 0 ? 1 : 0;
                                break;
                            case 2:
                                // iconIndex wraps in both directions over iconIds, so from 0 a
                                // left move selects the last icon.
                                if (testKey(4112, false)) {
                                    if (--iconIndex < 0) {
                                        iconIndex = iconIds.length - 1;
                                    }
                                    break;
                                }
                                if (testKey(8256, false) && ++iconIndex >= iconIds.length) {
                                    iconIndex = 0;
                                }
                                break;
                            case 3:
                                if (testKey(49184, false)) {
                                    // A character still being composed is committed to editName
                                    // before the name is taken.
                                    if (activeKey != -1) {
                                        keyTapCount = 0;
                                        lastKey = 0;
                                        editName = new StringBuffer().append(editName).append(pendingChar).toString();
                                    }
                                    // A stored name longer than 7 characters is kept when its
                                    // first 7 characters equal editName, so confirming an
                                    // unchanged truncated name does not shorten it. ABCDEFGHI
                                    // stays when editName is ABCDEFG.
                                    if (playerName != null) {
                                        if (playerName.length() <= 7) {
                                            playerName = editName;
                                        } else if (!playerName.substring(0, 7).equals(editName)) {
                                            playerName = editName;
                                        }
                                    } else {
                                        playerName = editName;
                                    }
                                    nameEntered = true;
                                    pendingChar = ' ';
                                    // Data is saved before leaving. Story mode then prepares the
                                    // challenge on screen 44, and other modes go to screen 16.
                                    saveData(true);
                                    if (storyMode) {
                                        initChallenge();
                                        changeScreen(44);
                                    } else {
                                        changeScreen(16);
                                    }
                                    playEffect(20);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 19:
                        handleInput();
                        break;
                    case 21:
                        // Screen 21 toggles menuIndex between 0 and 1. Confirm enters record
                        // screen 22, with recordLines cleared, or screen 23 by assigning
                        // currentScreen directly. Back returns to mode 5, the in-game screen 19 or
                        // screen 7.
                        if (!testKey(1028, false) && !testKey(2304, false)) {
                            if (testKey(49184, false)) {
                                if (menuIndex == 0) {
                                    currentScreen = 22;
                                    recordLines = null;
                                } else {
                                    currentScreen = 23;
                                }
                                playEffect(20);
                                break;
                            }
                            if (testKey(65536, false)) {
                                playEffect(21);
                                if (gameMode == 5) {
                                    changeScreen(9);
                                    menuIndex = 2;
                                    gameMode = 5;
                                    break;
                                }
                                if (inGame) {
                                    menuIndex = 2;
                                    changeScreen(19);
                                    break;
                                }
                                changeScreen(7);
                            }
                            break;
                        }
                        if (menuIndex == 0) {
                            menuIndex = 1;
                        } else if (menuIndex == 1) {
                            menuIndex = 0;
                        }
                        playEffect(19);
                        break;
                    case 22:
                        // Confirm and mask 8256 step the selection forward and mask 4112 steps it
                        // back; up and down scroll the record lines.
                        if (!testKey(49184, false) && !testKey(8256, false)) {
                            if (testKey(4112, false)) {
                                moveSelection(-1);
                                playEffect(19);
                                break;
                            }
                            if (testKey(65536, false)) {
                                changeScreen(21);
                                recordLines = null;
                                menuIndex = 0;
                                recordScroll = 0;
                                playEffect(21);
                                break;
                            }
                            if (testKey(2304, false)) {
                                // Scrolling stops once 12 lines from recordScroll reach the end:
                                // with 20 record lines recordScroll goes no higher than 8.
                                if (recordScroll + 12 < recordLines.length) {
                                    recordScroll++;
                                    playEffect(19);
                                }
                                break;
                            }
                            if (testKey(1028, false) && recordScroll > 0) {
                                recordScroll--;
                                playEffect(19);
                            }
                            break;
                        }
                        moveSelection(1);
                        playEffect(19);
                        break;
                    case 23:
                        if (testKey(65536, false)) {
                            changeScreen(21);
                            menuIndex = 1;
                            playEffect(21);
                        }
                        break;
                    case 24:
                        updateHelp();
                        break;
                    case 27:
                        // yes/no confirmation dialog
                        if (testKey(1028, false) || testKey(2304, false)) {
                            menuIndex = menuIndex == 0 ? 1 : 0;
                            playEffect(19);
                        }
                        if (testKey(49184, false)) {
                            playEffect(20);
                            if (menuIndex == 0) {
                                switch (promptId) {
                                    case 25:
                                        // exitRequested is set before quitGame, so the next run()
                                        // call destroys the application.
                                        exitRequested = true;
                                        quitGame();
                                        break;
                                    case 27:
                                        soundEnabled = true;
                                        changeScreen(6);
                                        break;
                                    case 28:
                                        changeScreen(18);
                                        inGame = false;
                                        storyMode = false;
                                        mapMode = 1;
                                        selectFirstEmpty();
                                        restartPending = true;
                                        playEffect(20);
                                        break;
                                    case 172:
                                        // A confirmed purchase lowers money by the price, adds it
                                        // to moneySpent capped at 2,000,000,000, increments the
                                        // item count, saves, and returns to promptReturnScreen
                                        // before it is reset below.
                                        money -= (long) itemPrices[selectedItem];
                                        if ((moneySpent += (long) itemPrices[selectedItem]) > 2000000000L) {
                                            moneySpent = 2000000000L;
                                        }
                                        itemCounts[selectedItem]++;
                                        saveData(true);
                                        changeScreen(promptReturnScreen);
                                        refreshShop();
                                        playEffect(18);
                                        break;
                                    case 230:
                                        specialMode = false;
                                        changeScreen(16);
                                        break;
                                    case 309:
                                        // Accepting the suggested name makes it the player name
                                        // and the 7-character edit name. The online flow then
                                        // resumes at screen 39 when a rename was required, or
                                        // otherwise repeats the check on screen 31.
                                        playerName = suggestedName;
                                        saveData(true);
                                        editName = suggestedName;
                                        if (editName.length() > 7) {
                                            editName = editName.substring(0, 7);
                                        }
                                        if (onlineEnabled) {
                                            session.setPlayerName(suggestedName);
                                        }
                                        if (renameRequired) {
                                            switchScreen(39);
                                        } else {
                                            switchScreen(31);
                                            statusText = stringTable[297];
                                        }
                                        playEffect(20);
                                        break;
                                    case 316:
                                        switchScreen(promptReturnScreen);
                                        playEffect(20);
                                        break;
                                    case 331:
                                        saveData(true);
                                        changeScreen(29);
                                        break;
                                    case 334:
                                        changeScreen(25);
                                        playEffect(20);
                                        break;
                                    case 438:
                                        if (minigameMode) {
                                            specialMode = false;
                                            changeScreen(16);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else if (menuIndex == 1) {
                                switch (promptId) {
                                    case 25:
                                        changeScreen(promptReturnScreen);
                                        // Returning to screen 9 restores the gameMode saved with
                                        // the prompt, and returning to screen 7 resets the menu
                                        // rows before closePrompt.
                                        if (promptReturnScreen == 9) {
                                            gameMode = promptReturnMode;
                                        }
                                        if (promptReturnScreen == 7) {
                                            menuOffset = 0;
                                            menuRowTop = 0;
                                            menuRow = 1;
                                        }
                                        playEffect(20);
                                        closePrompt();
                                        break;
                                    case 27:
                                        soundEnabled = false;
                                        changeScreen(6);
                                        break;
                                    case 28:
                                        // Choice 1 of prompt 28 returns by assigning currentScreen
                                        // directly and, outside a game, sets gameMode 5.
                                        currentScreen = promptReturnScreen;
                                        if (!inGame) {
                                            gameMode = 5;
                                        }
                                        closePrompt();
                                        playEffect(20);
                                        break;
                                    case 172:
                                        changeScreen(promptReturnScreen);
                                        playEffect(20);
                                        break;
                                    case 230:
                                        changeScreen(18);
                                        playEffect(20);
                                        break;
                                    case 309:
                                        switchScreen(37);
                                        playEffect(20);
                                        break;
                                    case 316:
                                        // A cancelled prompt 316 going back to list screen 36
                                        // first restores the tab shown before the change.
                                        if (netCancelScreen == 36) {
                                            tabIndex = previousTab;
                                            switchScreen(netCancelScreen);
                                        } else {
                                            changeScreen(netCancelScreen);
                                        }
                                        playEffect(20);
                                        break;
                                    case 331:
                                        changeScreen(44);
                                        playEffect(20);
                                        break;
                                    case 334:
                                        changeScreen(promptReturnScreen);
                                        closePrompt();
                                        playEffect(20);
                                        break;
                                    case 438:
                                        changeScreen(18);
                                        playEffect(20);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Both return fields are cleared after any confirmed answer, so every
                            // branch above has already used them.
                            promptReturnMode = -1;
                            promptReturnScreen = -1;
                        }
                        break;
                    case 28:
                    case 36:
                        // Confirm and any tab change all end in switchScreen(34). Back uses
                        // netBackScreen, and up or down move listScroll by 5.
                        if (testKey(49184, false)) {
                            previousTab = tabIndex;
                        } else {
                            if (testKey(65536, false)) {
                                changeScreen(netBackScreen);
                                break;
                            }
                            if (testKey(1028, false)) {
                                if (listScroll > 0) {
                                    listScroll -= 5;
                                }
                                break;
                            }
                            if (testKey(2304, false)) {
                                // Scrolling down needs listScroll + 5 < listSize. With
                                // listSize 11, offset 5 moves to 10, and 10 stops because 15 is
                                // not below 11.
                                if (listScroll + 5 < listSize) {
                                    listScroll += 5;
                                }
                                break;
                            }
                            if (testKey(4112, false)) {
                                previousTab = tabIndex;
                                // tabIndex wraps between 0 and 1 in both directions, and
                                // previousTab keeps the old value for a later cancel.
                                if (--tabIndex < 0) {
                                    tabIndex = 1;
                                }
                                switchScreen(34);
                                break;
                            }
                            if (!testKey(8256, false)) {
                                break;
                            }
                            previousTab = tabIndex;
                            if (++tabIndex > 1) {
                                tabIndex = 0;
                            }
                        }
                        switchScreen(34);
                        break;
                    case 29:
                        updateStageSelect();
                        break;
                    case 30:
                        updateTransition();
                        break;
                    case 31:
                        // Step 0 sends request type 11 with the client id, user name and user id
                        // separated by '|'. It marks session.status -100, stamps requestTime and
                        // chooses the status text by whether a player name is already stored.
                        if (netStep == 0) {
                            String request = session.encodeRequest(new StringBuffer().append("f|11|i|")
                                    .append(SessionState.clientId).append("|n|").append(session.userName)
                                    .append("|u|").append(session.userId).append("|").toString());
                            session.status = -100;
                            SessionState.requestTime = System.currentTimeMillis();
                            session.connection.send(session.serverUrl, request);
                            String name;
                            if ((name = session.getPlayerName()) != null && name.length() != 0) {
                                statusText = stringTable[297];
                            } else {
                                statusText = stringTable[296];
                            }
                            setNetStep(1);
                            previousTab = -1;
                            break;
                        }
                        if (netStep == 1) {
                            // While waiting, back cancels the request, clears the session's player
                            // name and returns to netReturnScreen; otherwise pollResponse(11) runs
                            // until getResult gives something other than -1.
                            if (testKey(65536, false)) {
                                switchScreen(netReturnScreen);
                                session.cancel();
                                session.setPlayerName("");
                                break;
                            }
                            session.pollResponse(11);
                            if ((netResult = session.getResult()) != -1) {
                                session.closeRequest();
                                setNetStep(2);
                            }
                            break;
                        }
                        if (netStep == 2) {
                            // Result -2 leads to screen 41 and unlisted results to 42. Result 0
                            // first re-registers a changed local name through screen 39. Result 2
                            // retries with the local name or asks for one, 3 asks for a new name,
                            // and 5 offers the server's suggested name through prompt 309.
                            switch (netResult) {
                                case -2:
                                    switchScreen(41);
                                    break;
                                case 0:
                                    if (!session.getPlayerName().equals(playerName)) {
                                        session.setPlayerName(playerName);
                                        switchScreen(39);
                                        // The rename flow remembers where this check would have
                                        // gone, so screen 39 can continue to the same success or
                                        // return screen.
                                        renameReturnScreen = netReturnScreen;
                                        renameSuccessScreen = netSuccessScreen;
                                        break;
                                    }
                                    switchScreen(netSuccessScreen);
                                    break;
                                case 2:
                                    if (playerName != null && playerName.length() != 0) {
                                        session.setPlayerName(playerName);
                                        switchScreen(31);
                                        statusText = stringTable[297];
                                        break;
                                    }
                                    switchScreen(37);
                                    break;
                                case 3:
                                    session.setPlayerName("");
                                    switchScreen(37);
                                    break;
                                case 5:
                                    suggestedName = session.getPlayerName();
                                    session.setPlayerName("");
                                    pushScreen(31, 309);
                                    break;
                                default:
                                    switchScreen(42);
                                    break;
                            }
                        }
                        break;
                    case 32:
                        if (netStep == 0) {
                            // Money and spending are sent as int values, and each is added to the
                            // request only when above 0, in slots 0 and 1.
                            int moneyValue = (int) money;
                            int spentValue = (int) moneySpent;
                            session.pendingRequest = new StringBuffer().append("f|0|i|").append(SessionState.clientId)
                                    .append("|u|").append(session.userId).toString();
                            if (moneyValue > 0) {
                                session.addScore(moneyValue, 0, 1);
                            }
                            if (spentValue > 0) {
                                session.addScore(spentValue, 1, 1);
                            }
                            // The request is sent only if pendingRequest is still non-null after
                            // the addScore calls, and a trailing '|' is appended first.
                            if (session.pendingRequest != null) {
                                session.connection.reset();
                                session.pendingRequest = new StringBuffer().append(session.pendingRequest).append("|")
                                        .toString();
                                String request = session.encodeRequest(session.pendingRequest);
                                session.status = -100;
                                SessionState.requestTime = System.currentTimeMillis();
                                session.connection.send(session.serverUrl, request);
                            }
                            setNetStep(1);
                            break;
                        }
                        if (netStep == 1) {
                            if (testKey(65536, false)) {
                                session.cancel();
                                switchScreen(netBackScreen);
                                break;
                            }
                            // While the connection is busy, a request older than 30000 ms is
                            // cancelled and given status -2, which leads to screen 41.
                            if (session.connection.isBusy()) {
                                // give up on a request that takes longer than 30 seconds
                                if (System.currentTimeMillis() - SessionState.requestTime > 30000L) {
                                    session.cancel();
                                    session.status = -2;
                                }
                            } else if (!session.connection.failed && session.connection.response != null
                                    && SessionState.getField(session.connection.response, 0).compareTo("f") == 0
                                    && Integer.parseInt(SessionState.getField(session.connection.response, 1)) == 0) {
                                String kind;
                                if ((kind = SessionState.getField(session.connection.response, 3)).compareTo("e") == 0) {
                                    session.status = Integer.parseInt(SessionState.getField(session.connection.response, 4));
                                } else if (kind.compareTo("s") == 0) {
                                    session.status = 0;
                                    int fieldIndex = 4;
                                    fieldIndex++;
                                    String tag;
                                    if ((tag = SessionState.getField(session.connection.response, 4)).compareTo("l") == 0) {
                                        fieldIndex++;
                                        fieldIndex++;
                                        tag = SessionState.getField(session.connection.response, 6);
                                    }
                                    if (tag.compareTo("r") == 0) {
                                        Integer.parseInt(SessionState.getField(session.connection.response, fieldIndex));
                                    }
                                }
                            }
                            if ((netResult = session.getResult()) != -1) {
                                session.closeRequest();
                                setNetStep(2);
                            }
                            break;
                        }
                        if (netStep == 2) {
                            switch (netResult) {
                                case -2:
                                    switchScreen(41);
                                    break;
                                case 0:
                                    // A successful upload continues to uploadSuccessScreen, which
                                    // screen 12 set to 34.
                                    switchScreen(uploadSuccessScreen);
                                    break;
                                default:
                                    switchScreen(42);
                                    break;
                            }
                        }
                        break;
                    case 34:
                        updateRanking();
                        break;
                    case 37:
                        // Rename screen with two fields: 0 edits the text, 1 confirms and is
                        // reachable only with at least 3 characters. Back restores editName from
                        // playerName and clears the multi-tap state.
                        if (testKey(65536, false)) {
                            editName = playerName;
                            if (editName.length() > 7) {
                                editName = editName.substring(0, 7);
                            }
                            keyTapCount = 0;
                            lastKey = 0;
                            pendingChar = ' ';
                            charIndex = 0;
                            activeKey = -1;
                            textInputActive = false;
                            changeScreen(netBackScreen);
                        } else if (testKey(1024, false)) {
                            if (--menuIndex < 0) {
                                if (editName.length() > 2) {
                                    menuIndex = 1;
                                } else {
                                    menuIndex = 0;
                                }
                            }
                        } else if (testKey(2048, false) && (++menuIndex >= 2 || menuIndex == 1 && editName.length() < 3)) {
                            menuIndex = 0;
                        }
                        updateInputText();
                        switch (menuIndex) {
                            case 0:
                                handleKeyInput();
                                break;
                            case 1:
                                // Confirming stores the name locally and in the session and saves.
                                // It continues to screen 39 when a rename is required, or else
                                // back through the check on screen 31; both return to 37 on
                                // cancel.
                                if (testKey(49184, false)) {
                                    if (activeKey != -1) {
                                        keyTapCount = 0;
                                        lastKey = 0;
                                        editName = new StringBuffer().append(editName).append(pendingChar).toString();
                                    }
                                    pendingChar = ' ';
                                    playerName = editName;
                                    session.setPlayerName(playerName);
                                    saveData(true);
                                    menuIndex = 0;
                                    if (renameRequired) {
                                        switchScreen(39);
                                    } else {
                                        switchScreen(31);
                                        statusText = stringTable[297];
                                    }
                                    renameReturnScreen = 37;
                                    netReturnScreen = 37;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 39:
                        // Step 0 sends request type 14 in the same field layout as the check on
                        // screen 31, and step 1 polls it with pollResponse(14) or cancels back to
                        // renameReturnScreen.
                        if (netStep == 0) {
                            String request = session.encodeRequest(new StringBuffer().append("f|14|i|")
                                    .append(SessionState.clientId).append("|n|").append(session.userName)
                                    .append("|u|").append(session.userId).append("|").toString());
                            session.status = -100;
                            SessionState.requestTime = System.currentTimeMillis();
                            session.connection.send(session.serverUrl, request);
                            setNetStep(1);
                            break;
                        }
                        if (netStep == 1) {
                            if (testKey(65536, false)) {
                                session.cancel();
                                session.setPlayerName("");
                                switchScreen(renameReturnScreen);
                                break;
                            }
                            session.pollResponse(14);
                            if ((netResult = session.getResult()) != -1) {
                                session.closeRequest();
                                setNetStep(2);
                            }
                            break;
                        }
                        if (netStep == 2) {
                            switch (netResult) {
                                case -2:
                                    switchScreen(41);
                                    break;
                                case 0:
                                    switchScreen(renameSuccessScreen);
                                    break;
                                // Results 2 and 3 mark a rename as required and go to name entry
                                // on screen 37, and result 5 offers a suggested name through
                                // prompt 309.
                                case 2:
                                case 3:
                                    session.setPlayerName("");
                                    renameRequired = true;
                                    switchScreen(37);
                                    break;
                                case 5:
                                    suggestedName = session.getPlayerName();
                                    session.setPlayerName("");
                                    renameRequired = true;
                                    pushScreen(31, 309);
                                    break;
                                default:
                                    switchScreen(42);
                                    break;
                            }
                        }
                        break;
                    case 44:
                        updateChallenge();
                        break;
                    case 45:
                        updateExtras();
                        break;
                    default:
                        break;
                }
                // Updated after the dispatch so that next frame's comparison on screen 7 sees
                // whether the screen changed during this one.
                previousScreen = currentScreen;
                cleanupInput();
                // Animations advance on every frame except in gameMode 5.
                if (gameMode != 5) {
                    updateAnimations();
                }
                repaint();
                // Queued before the pacing wait, so the next frame is already scheduled while this
                // call sleeps.
                display.callSerially(this);
                queued = true;
                // Every time tickCount is a multiple of 50, a garbage collection is requested with
                // a short pause after it.
                if (tickCount % 50 == 0) {
                    System.gc();
                    Thread.sleep(5L);
                }
                // keep each frame at about 50 ms
                long elapsed;
                // Sleeps in 5 ms steps until 50 ms have passed since frameStart. If logic took 12
                // ms, about 38 ms more are slept; if it took 60 ms, the do-while still sleeps
                // once. A negative elapsed time also ends the wait.
                do {
                    elapsed = System.currentTimeMillis() - frameStart;
                    Thread.sleep(5L);
                } while (elapsed >= 0L && elapsed < 50);
                return;
            } catch (Exception ex) {
                ex.toString();
                if (!queued) {
                    display.callSerially(this);
                }
                return;
            }
        }
        // Reached only when exitRequested was already set on entry, and the application is
        // destroyed through its instance's destroyApp(true).
        GloftAPOAL.instance.destroyApp(true);
    }
}
