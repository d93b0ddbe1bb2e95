/*
 * Drives the game one frame per paint call: it turns the held-key bitmask into the set of newly
 * pressed keys, runs the handler for the current screenState, then draws with paintScreen. Nearly
 * all state lives in static fields shared across screens, so a screen prepares fields such as
 * cursor, blinkTimer, pendingAction or backScreen before moving on through setScreen, pushState or
 * changeState, and the next frame's handler reads them. Screen 9 nests two more machines,
 * blinkTimer and then modeLevel, which page through messages by stepCounter and turnPhase and step
 * activeSprite through numbered sequences. Screens 31, 32 and 39 talk to networkClient in three
 * netPhase steps (send, poll, dispatch) and hand off through delayC, delayD, delayE,
 * previousScreen and saveNextScreen, while screens 17 and 37 edit the player name and screen 27
 * runs the action picked by menuChoice.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main game screen: a Canvas that owns the game loop, all state machines and the renderer.
 */
public final class DisplayState extends Canvas implements Runnable {
    private static Display display;
    private static long startTime = 0L;
    private static boolean paused = false;
    private static String[] messages;
    /**
     * Frame counter shared by several dialogue modes: a page turn resets it to 0, and modes
     * compare it with 20 or 30 to let an animation or pause finish, so its meaning depends on the
     * current modeLevel.
     */
    private static int stateTimer = 0;
    /**
     * Selected item of whichever screen is active; screens set it on entry (screen 7 to 0, screen
     * 24 to 13), so its value carries no meaning from one screen to the next.
     */
    private static int cursor = 0;
    private static int hintCount = 0;
    private static Random random = new Random();
    /**
     * Number of message lines per page, the step by which stepCounter advances; it starts at 2 and
     * drops to 1 for the last page in lineMode 1 and in modeLevel 5.
     */
    private static int turnPhase = 2;
    /**
     * Index into messages of the first line of the current page; every paging branch tests
     * stepCounter + turnPhase < messages.length before advancing, so it never moves to a page
     * starting past the end.
     */
    private static int stepCounter = 0;
    private static SpriteSheet textRenderer = null;
    private static boolean soundEnabled = false;
    private static boolean flagD = false;
    private static SpriteSheet mmgSprite = null;
    private SpriteSheet backgroundSprite2 = null;
    private SpriteSheet activePanel = null;
    private static SpriteSheet bigFont = null;
    private static SpriteAnimator activeSprite = null;
    private static SpriteAnimator bannerImage = null;
    private static SpriteAnimator boardLeftAnimation = null;
    private static SpriteAnimator boardRightAnimation = null;
    private static SpriteSheet boardImageAlt = null;
    private static SpriteSheet extraSprite1 = null;
    private static SpriteSheet barSprite = null;
    private static SpriteSheet femaleSecondSprite = null;
    private static SpriteSheet boardImage = null;
    private static SpriteSheet bodyListB = null;
    private static SpriteSheet titleBar = null;
    private static SpriteSheet cursorSprite = null;
    private static SpriteSheet cardSprite = null;
    private static SpriteSheet boSprite = null;
    private static SpriteSheet arrowSprites = null;
    private SpriteSheet cursorSprites = null;
    private static SpriteSheet bannerPanel = null;
    private static SpriteAnimator confirmButton = null;
    /**
     * Compared with 4 in modeLevel 4: at 4, outside the tutorial, the result sequence goes through
     * the bonus path first.
     */
    private static int difficulty = 1;
    private static boolean titleShown = false;
    /**
     * Incremented once per paint call after the try block, so frames that throw still count; only
     * the early return for screen 43 skips it.
     */
    private static int frameCounter;
    /**
     * Screen to return to after screen 27, read by several menuChoice branches there and set back
     * to -1 once any choice is confirmed.
     */
    private static int pendingAction = -1;
    /**
     * When pendingAction is 9, screen 27 copies this into blinkTimer so screen 9 resumes the same
     * sub-state.
     */
    private static int pendingSubAction = -1;
    private static int menuX = -1;
    private static int menuY = -1;
    /**
     * Selects which action screen 27 runs on confirm; the values 25, 230 and 309 passed as
     * pushState's second argument in this method are also its case labels.
     */
    private static int menuChoice = -1;
    private static boolean gameStarted = false;
    /**
     * Frames spent on the current splash screen (2, 3 or 4); each moves on once the count,
     * compared before its increment, passes 30, and then resets it to 0 for the next one.
     */
    private static long idleTicks = 0L;
    /**
     * Top-level screen number that paint switches on every frame; most handlers change it through
     * setScreen or changeState, while screens 21 and 27 also assign it directly.
     */
    private static int screenState = 0;
    /**
     * screenState as it stood at the end of the previous frame; screen 7 compares the two to
     * detect its first frame.
     */
    private static int prevScreenState = -1;
    private static boolean resetScroll = false;
    /**
     * Key bitmask from the previous frame, kept only to work out keysPressed.
     */
    private static int confirmed;
    /**
     * Bits set in keysState now that were clear in the previous frame, recomputed at the start of
     * every paint call.
     */
    private static int keysPressed;
    private static int keysState;
    private static SpriteSheet borderSprite = null;
    private static SpriteAnimator barAnim = null;
    /**
     * Screen that the back key on screen 11 returns to; -1 means screen 7, and it goes back to -1
     * once used.
     */
    private static int pendingTarget = -1;
    /**
     * Price per level index; action 172 on screen 27 moves costTable[currentLevel] from coins into
     * totalScore.
     */
    private static int[] costTable;
    /**
     * Per-level counters, each raised by one on every purchase through action 172 before
     * saveRecord runs.
     */
    private static byte[] binaryData;
    /**
     * Running total raised by action 172 and clamped there to 2,000,000,000, which keeps the (int)
     * cast in screen 32 below Integer.MAX_VALUE of 2,147,483,647.
     */
    private static long totalScore;
    private static int currentLevel;
    /**
     * Sub-state of screen 9 that picks its handler; value 4 runs the modeLevel machine, and value
     * 5 also turns off checkIdleTimeout and selects the screen-9 path of screen 21's back key.
     */
    private static int blinkTimer;
    /**
     * Set true whenever a dialogue page or animation stage changes, and false when a mode stops
     * paging.
     */
    private static boolean needsRedraw;
    /**
     * Fade level for modeLevel 11: set to 8 when the last message closes, then raised by 30 per
     * frame until it passes 240.
     */
    private static int fadeAlpha;
    private static int animTarget;
    /**
     * Step of the dialogue machine run while blinkTimer is 4; modes 1 to 12 page messages, play
     * result animations and hand off to other states.
     */
    private static int modeLevel;
    /**
     * When 1, modeLevel 1 shows its final page as a single line with a smaller clip area.
     */
    private static int lineMode;
    /**
     * Score that is divided by 100 both for display once it reaches 100 and for the threshold
     * tests of modeLevel 6.
     */
    private static int currentScore;
    private static int maxScore;
    /**
     * Set when modeLevel 4 takes the bonus path; modeLevel 2 uses it up by switching to modeLevel
     * 9 and clearing it.
     */
    private static boolean bonusRound;
    /**
     * Gate for modeLevel 5: modes 1 and 2 clear it, and mode 5 ignores every key while it is
     * false.
     */
    private boolean fireHeld = false;
    private static int bonusCount;
    /**
     * Outcome of the threshold test in modeLevel 6: 1 when the score reached the threshold,
     * otherwise 2.
     */
    private static int menuDepth;
    /**
     * Set once both board animations reach their last frame in modeLevel 7, so barAnim's sequence
     * is started only once.
     */
    private static boolean animsDone;
    /**
     * Sequence index last given to activeSprite; modes test it to tell which stage they are in,
     * for example 15, 16 and 17 in modeLevel 6.
     */
    private static int animFrames;
    private static int menuPos;
    private static boolean onLeftSide;
    /**
     * Outside flagI and the tutorial, modeLevel 6 compares currentScore / 100 with element 11 of
     * this array.
     */
    private static int[] cardThresholds;
    private static int moveCounter;
    private static int deckSize;
    private static int gridRow;
    private static int digitIndex;
    private static int collisionCount;
    private int anchorY = 24;
    private int dragOffset = 0;
    private static boolean isFinal;
    private static int idleTimer;
    private int advanceStep = 1;
    private int menuIndex = 0;
    private int pendingRow = 0;
    private int pendingCol = 0;
    private static int dialogType;
    private boolean activated = false;
    private static int cheatMask;
    /**
     * Balance that action 172 spends and that screen 32 submits, cast to int, when it is above
     * zero.
     */
    private static long coins;
    /**
     * One-based index into activeValues checked by screen 12: an empty slot while flagI is set
     * leads to menu choice 230 rather than screen 18.
     */
    private static int inventorySlot;
    /**
     * Vertical start of the single-line clip in lineMode 1, worked out from clipH as 47 - 24 - 1 -
     * 3 = 19.
     */
    private static int clipY;
    /**
     * Height of that clip, 1 * 15 + 9 = 24.
     */
    private static int clipH;
    private static int alertCount;
    /**
     * Extra messages modeLevel 5 may still show after its pages end; modeLevel 3 sets it to 3.
     */
    private static int alertsLeft;
    private static SpriteSheet logoSprite;
    private static boolean confirmPending;
    private static SpriteAnimator counterWidget;
    private int savedMenuIndex = 0;
    /**
     * Type of each entry of screen 7's menu, which its confirm switch dispatches on; entries of
     * type 4 are stepped over while ButtonHelper.isSelected() is false.
     */
    private int[] levelTypes;
    /**
     * Offset that screen 7 moves by one whenever cursorX would leave the range 0 to 3.
     */
    private static int cursorMode;
    /**
     * Column of the highlight on screen 7, kept within 0 to 3; stepping past either edge moves
     * cursorMode instead.
     */
    private static int cursorX;
    /**
     * Vertical position of the scrolling text on screen 15; it starts at -160 and wraps back there
     * once the text has scrolled past its limit.
     */
    private int scrollOffset = -160;
    /**
     * Text for screen 22, cleared when that screen is entered from screen 21 and when it is left.
     */
    private String[] lines;
    /**
     * First of 12 visible lines on screen 22, kept within 0 to lines.length - 12.
     */
    private int lineOffset = 0;
    /**
     * Two-way choice on screen 12, toggled between 0 and 1 and reset to 0 whenever the screen is
     * left.
     */
    private int optionIndex = 0;
    /**
     * Type of each entry on screen 11; only types 1 and 3 lead to screen 12, setting confirmed_
     * true for 1 and false for 3.
     */
    private static int[] choiceTypes;
    private static boolean confirmed_;
    private static boolean flagC;
    private static boolean cursorHidden;
    /**
     * Character being entered by the name editors; confirming appends it to playerName only when
     * insertPos is not -1.
     */
    private static char cursorChar;
    /**
     * Editable name, cut to 7 characters whenever it is loaded from fullName or pendingName.
     */
    private static String playerName;
    /**
     * Toggled between 0 and 1 on row 1 of screen 17.
     */
    private static int soundMode;
    /**
     * Index into baseCells chosen on row 2 of screen 17, wrapping at both ends.
     */
    private static int charSetIndex;
    private static int[] baseCells;
    private static int caretTick;
    private static int caretSlot;
    private static int animTick;
    private static int insertPos;
    private static boolean isHard;
    private static boolean flagF;
    /**
     * Twenty cells read as a 4 by 5 grid at index col + row * 5, where 0 marks an empty cell.
     */
    private static int[] activeValues;
    /**
     * Stored name, which may be longer than the 7 characters of playerName; screens 31 and 37 send
     * it with setText.
     */
    private static String fullName;
    /**
     * Per-cell targets used when flagI is set: modeLevel 6 compares currentScore / 100 with
     * thresholds[cursorIndex - 1].
     */
    private static int[] thresholds;
    private static int nextMenuState;
    private static int cursorRow2;
    private static int cursorCol;
    /**
     * One-based cell picked on screen 7: the first empty cell of activeValues, or 1 when every
     * cell is filled.
     */
    private static int cursorIndex;
    private static boolean isMultiplayer;
    private static boolean flagI;
    private static boolean isTutorial;
    /**
     * Number of filled cells in activeValues, counted on screen 7 only while
     * ButtonHelper.isSelected() is true.
     */
    private int pendingSlot = 0;
    private static int menuTarget;
    private int levelPhase = 1;
    private int activeDigit = 1;
    /**
     * Score shown instead of currentScore by modeLevel 4 in the tutorial.
     */
    private int altScore = 0;
    /**
     * In the tutorial, makes modeLevel 4 take the bonus path, and is cleared when that path
     * starts.
     */
    private boolean confirmed2 = false;
    private boolean dirty = false;
    private static int resultPhase;
    /**
     * Client shared by screens 31, 32, 37 and 39; every request sets resultCode to -100 and stamps
     * lastRequestTime before it is sent.
     */
    private static PlayerProfile networkClient;
    /**
     * Value returned by networkClient.poll() in phase 1, kept for the dispatch in phase 2.
     */
    private static int networkResult;
    /**
     * Step of screens 31, 32 and 39: 0 sends a request, 1 polls until poll() returns something
     * other than -1, 2 dispatches on networkResult.
     */
    private static int netPhase;
    /**
     * Upper limit for paging on screens 28 and 36, which advance only while listOffset + 5 <
     * listLength - 1.
     */
    private static int listLength;
    private static int listOffset;
    /**
     * Tab of screens 28 and 36, cycling between 0 and 1; prevRow keeps the value before a change
     * so screen 27 can restore it.
     */
    private static int messageIndex;
    private static int prevRow;
    /**
     * Screen the back key leads to from screens 28, 32, 36 and 37.
     */
    private static int backScreen;
    /**
     * Target of the second option of menu choice 316: 36 goes through changeState with
     * messageIndex restored, any other value through setScreen.
     */
    private static int confirmScreen;
    private static String pendingName;
    /**
     * Screen that screen 31 returns to when its request is cancelled.
     */
    private static int delayC;
    /**
     * Screen that screen 31 moves to when the name reported by networkClient equals fullName.
     */
    private static int delayD;
    /**
     * Back target of screen 39, set by screen 31 before it hands over.
     */
    private static int previousScreen;
    /**
     * Screen that screen 39 moves to on success, set by screen 31 along with previousScreen.
     */
    private static int saveNextScreen;
    /**
     * When true, confirming a name moves on to screen 39 rather than screen 31.
     */
    private static boolean fromFirstLaunch;
    /**
     * Screen that screen 32 moves to after a successful submission.
     */
    private static int delayE;
    /**
     * Status line chosen from strings[296] or strings[297] by the network and name screens.
     */
    private static String statusText;
    private static String[] strings;
    private static Image maskImage;
    private static int dialogMode;
    /**
     * Frames screen 43 still counts in dialog mode 1; nothing in paint restores it once it reaches
     * 0.
     */
    private int dialogTimeout = 10;
    /**
     * Cycles through 0 to 5 on the second option of menu choice 533 before applyHighlightColor
     * runs.
     */
    private static int colorIndex;

    /**
     * Per-frame entry point: detects newly pressed keys, runs the handler of the current
     * screen, then draws the frame.
     *
     * @param graphics the {@code Graphics} object
     */
    public final synchronized void paint(Graphics graphics) {
        // Every handler runs inside this try: an exception ends the frame's work, skipping
        // paintScreen if it had not run yet, and is printed, while frameCounter++ after the block
        // still runs.
        try {
            // Keys that went down since the previous frame.
            keysPressed = ~confirmed & keysState;
            // Saving the mask only after keysPressed is worked out keeps each press live for
            // exactly one frame; held bits 0110 followed by 0101 give keysPressed 0001, and
            // holding 0101 a second frame gives 0000.
            confirmed = keysState;

            // Route input to the proper state handler.
            switch (screenState) {
                // Splash screens 3, 2 and 4 each last until idleTicks, compared before it is
                // incremented, exceeds 30, which is on the 32nd frame; they then chain 3 to 2 to 4
                // to 5 and reset the counter.
                case 2:
                    if (idleTicks++ > 30L) {
                        idleTicks = 0L;
                        messages = null;
                        setScreen(4);
                    }
                    break;

                case 3:
                    if (idleTicks++ > 30L) {
                        idleTicks = 0L;
                        logoSprite = null;
                        messages = null;
                        textRenderer.setMode(3);
                        setScreen(2);
                    }
                    break;

                case 4:
                    if (idleTicks++ > 30L) {
                        idleTicks = 0L;
                        // Screen 3 switches textRenderer to mode 3 when it hands over, and screen
                        // 4 switches it back to mode 0.
                        textRenderer.setMode(0);
                        setScreen(5);
                    }
                    break;

                case 5:
                    // Screen 5 calls pushState(5, 27) on every frame it is current; 27 is also the
                    // case label of the two-option confirm screen below.
                    pushState(5, 27);
                    break;

                case 6:
                    // Passes -1, a mask with every bit set; activePanel is closed before the
                    // reference is dropped.
                    if (isKeyHeld(-1, false)) {
                        activePanel.close();
                        activePanel = null;
                        setScreen(7);
                        cursor = 0;
                    }
                    break;

                case 7:
                    // True only on the first frame after entering screen 7, since prevScreenState
                    // is updated after the handlers run.
                    if (prevScreenState != screenState) {
                        resetScroll = true;
                    }
                    // 49184 is 16416 plus 32768, so this mask contains every bit of the 16416 mask
                    // used by the dialogue modes and one more; savedMenuIndex records the entry
                    // being opened.
                    if (isKeyHeld(49184, false)) {
                        savedMenuIndex = cursor;
                        switch (levelTypes[cursor]) {
                            case 1:
                                flagI = true;
                                isTutorial = false;
                                // These defaults stay in place when no cell is empty, leaving
                                // cursorIndex 1 at row 0, col 0.
                                cursorIndex = 1;
                                cursorRow2 = 0;
                                cursorCol = 0;
                                // Find the first empty cell of the 4x5 grid.
                                for (int row = 0; row < 4; row++) {
                                    // searching lets the outer loop stop as well, so the first
                                    // empty cell in row order wins; if cells 0 to 6 are filled and
                                    // 7 is empty, row 1 and col 2 give cursorIndex 8.
                                    boolean searching = true;
                                    for (int col = 0; col < 5; col++) {
                                        if (activeValues[col + row * 5] == 0) {
                                            cursorIndex = col + row * 5 + 1;
                                            cursorRow2 = row;
                                            cursorCol = col;
                                            searching = false;
                                            break;
                                        }
                                    }
                                    if (!searching) {
                                        break;
                                    }
                                }

                                // Counts filled cells out of the 20; with cells 0 to 6 filled this
                                // gives pendingSlot 7.
                                if (ButtonHelper.isSelected()) {
                                    pendingSlot = 0;
                                    for (int i = 0; i < 20; i++) {
                                        if (activeValues[i] != 0) {
                                            pendingSlot++;
                                        }
                                    }
                                }
                                updateProgress();
                                // With flagF set, the entry goes to screen 29 after findEmptySlot
                                // with nextMenuState 1; otherwise resetInputState runs and the
                                // screen stays.
                                if (flagF) {
                                    messages = null;
                                    nextMenuState = 1;
                                    findEmptySlot();
                                    setScreen(29);
                                } else {
                                    resetInputState();
                                }
                                playSound(20);
                                break;

                            case 2:
                                flagI = false;
                                setScreen(45);
                                break;

                            case 3:
                                if (flagF) {
                                    setScreen(16);
                                } else {
                                    resetInputState();
                                }
                                flagI = false;
                                isTutorial = false;
                                playSound(20);
                                break;

                            case 4:
                                startOrResumeMenu();
                                break;

                            case 8:
                                setScreen(11);
                                playSound(20);
                                break;

                            case 9:
                                setScreen(24);
                                cursor = 13;
                                playSound(20);
                                break;

                            case 10:
                                cursor = 0;
                                // blinkTimer -1 keeps screen 21's back key off the screen-9 path,
                                // which needs 5.
                                blinkTimer = -1;
                                setScreen(21);
                                playSound(20);
                                break;

                            case 11:
                                scrollOffset = 0;
                                setScreen(15);
                                playSound(20);
                                break;

                            case 12:
                                pushState(7, 25);
                                playSound(20);
                                break;

                            default:
                                break;
                        }
                        playSound(20);
                    } else if (isKeyHeld(1028, false)) {
                        if (cursor != 0) {
                            playSound(19);
                        }
                        if (cursor == 1) {
                            cursor = 0;
                        } else if (cursor > 1) {
                            cursorX--;
                            cursor--;
                            if (levelTypes[cursor] == 4 && !ButtonHelper.isSelected()) {
                                cursor--;
                            }
                            // When cursorX would drop below 0 it is pinned at 0 and cursorMode
                            // steps back instead, again stepping over a type-4 entry.
                            if (cursorX < 0) {
                                cursorX = 0;
                                cursorMode--;
                                if (levelTypes[cursorMode] == 4 && !ButtonHelper.isSelected()) {
                                    cursorMode--;
                                }
                            }
                        }
                    } else if (isKeyHeld(2304, false)) {
                        // The step sound plays only when a next entry exists; at the last entry
                        // nothing moves.
                        if (cursor < levelTypes.length - 1) {
                            playSound(19);
                        }
                        if (cursor == 0) {
                            cursor = 1;
                        } else if (cursor < levelTypes.length - 1) {
                            cursorX++;
                            cursor++;
                            if (levelTypes[cursor] == 4 && !ButtonHelper.isSelected()) {
                                cursor++;
                            }
                            // With cursorX at 3, one more step gives 4, which is pinned back to 3
                            // while cursorMode advances by one.
                            if (cursorX > 3) {
                                cursorMode++;
                                cursorX = 3;
                            }
                            // This type-4 check on cursorMode runs on every step to the right, not
                            // only when cursorX reaches its edge.
                            if (levelTypes[cursorMode] == 4 && !ButtonHelper.isSelected()) {
                                cursorMode++;
                            }
                        }
                    }
                    break;

                case 8:
                    updateStage();
                    break;

                case 9:
                    // Inside screen 9, blinkTimer picks the sub-handler: value 4 runs the
                    // modeLevel machine below, and the other listed values each hand the frame to
                    // one method.
                    switch (blinkTimer) {
                        case 0:
                            updateMessagePhase();
                            break;

                        case 2:
                            updateInput();
                            break;

                        case 3:
                            updateBonusPhase();
                            break;

                        case 4:
                            switch (modeLevel) {
                                case 1:
                                    fireHeld = false;
                                    // 32768 calls resumeGame; in modes 1, 2, 5 and 8 it is tested
                                    // before the paging key, so no page turns in a frame that
                                    // resumes.
                                    if (isKeyHeld(32768, false)) {
                                        resumeGame();
                                    } else if (isKeyHeld(16416, false)) {
                                        playSound(8);
                                        stateTimer = 0;
                                        // With 5 messages and turnPhase 2, presses show pages
                                        // starting at 0, 2 and 4; at 4 the test 4 + 2 < 5 fails
                                        // and the next press calls skipDialogue.
                                        if (stepCounter + turnPhase < messages.length) {
                                            activeSprite.reset();
                                            activeSprite.setSequence(animFrames, 1);
                                            stepCounter += turnPhase;
                                            // When the page after this one would be the last,
                                            // lineMode 1 switches to one line per page and sets
                                            // the clip to clipH 24 and clipY 19.
                                            if (lineMode == 1 && stepCounter + turnPhase >= messages.length) {
                                                turnPhase = 1;
                                                clipH = 1 * 15 + 9;
                                                clipY = 47 - clipH - 1 - 3;
                                            }
                                            needsRedraw = true;
                                        } else {
                                            skipDialogue();
                                        }
                                    } else if (isKeyHeld(65536, false)) {
                                        skipDialogue();
                                    }
                                    break;

                                case 2:
                                    fireHeld = false;
                                    if (isKeyHeld(32768, false)) {
                                        resumeGame();
                                    } else if (isKeyHeld(16416, false)) {
                                        playSound(8);
                                        stateTimer = 0;
                                        if (stepCounter + turnPhase < messages.length) {
                                            stepCounter += turnPhase;
                                            needsRedraw = true;
                                        } else {
                                            // Running out of pages and the 65536 key share one
                                            // exit: a pending bonus round goes to modeLevel 9, the
                                            // tutorial to modeLevel 12, and anything else to
                                            // endDialogue.
                                            isFinal = true;
                                            if (bonusRound) {
                                                modeLevel = 9;
                                                stateTimer = 0;
                                                bonusRound = false;
                                                needsRedraw = false;
                                            } else if (isTutorial) {
                                                modeLevel = 12;
                                                stateTimer = 0;
                                                needsRedraw = false;
                                            } else {
                                                endDialogue();
                                            }
                                        }
                                    } else if (isKeyHeld(65536, false)) {
                                        isFinal = true;
                                        if (bonusRound) {
                                            modeLevel = 9;
                                            stateTimer = 0;
                                            bonusRound = false;
                                            needsRedraw = false;
                                        } else if (isTutorial) {
                                            modeLevel = 12;
                                            stateTimer = 0;
                                            needsRedraw = false;
                                        } else {
                                            endDialogue();
                                        }
                                    }
                                    break;

                                case 3:
                                    needsRedraw = false;
                                    // Mode 3 waits on sequence 24: the key or more than 20 frames
                                    // starts it with sound 15, then the key or its last frame
                                    // moves on to mode 5 with sequence 28.
                                    if (animFrames != 24) {
                                        if (isKeyHeld(32, false) || stateTimer++ > 20) {
                                            animFrames = 24;
                                            activeSprite.reset();
                                            activeSprite.setSequence(animFrames, 1);
                                            playSound(15);
                                        }
                                    } else if (animFrames == 24 && (isKeyHeld(32, false) || activeSprite.isAtLastFrame())) {
                                        stateTimer = 1;
                                        if (isTutorial) {
                                            showMessage(366, "", 220, 2);
                                        } else {
                                            // Math.abs(random.nextInt() % 5) is 0 to 4, so the
                                            // message index is 116, 119, 122, 125 or 128; the
                                            // tutorial always uses 366.
                                            showMessage(116 + Math.abs(random.nextInt() % 5) * 3, "", 220, 2);
                                        }
                                        alertsLeft = 3;
                                        modeLevel = 5;
                                        animFrames = 28;
                                        activeSprite.reset();
                                        activeSprite.setSequence(animFrames, 1);
                                        isFinal = true;
                                    }
                                    if (isKeyHeld(32768, false)) {
                                        resumeGame();
                                    }
                                    break;

                                case 4:
                                    // Moves on when the key is pressed or when sequence 29 has
                                    // played to its last frame.
                                    if (isKeyHeld(32, false) || animFrames == 29 && activeSprite.isAtLastFrame()) {
                                        playSound(16);
                                        String template = strings[131];
                                        String amount;
                                        if (isTutorial) {
                                            // Scores under 100 print as they are; larger ones are
                                            // divided by 100 first, so 123456 becomes the string
                                            // 1234 before groupThousands formats it.
                                            amount = altScore < 100 ? "" + altScore : groupThousands("" + (altScore / 100));
                                        } else {
                                            amount = currentScore < 100 ? "" + currentScore : groupThousands("" + (currentScore / 100));
                                        }
                                        // The amount replaces every "***" in template strings[131]
                                        // before the message is shown.
                                        String msg = replaceAll(template, "***", amount);

                                        showMessage(-1, msg, 220, 2);

                                        // && binds tighter than ||, so this reads as difficulty 4
                                        // outside the tutorial, or the tutorial with confirmed2
                                        // set.
                                        if (difficulty == 4 && !isTutorial || isTutorial && confirmed2) {
                                            isFinal = true;
                                            bonusRound = true;
                                            stateTimer = 0;
                                            modeLevel = 2;
                                            boardLeftAnimation.setSequence(0, 1);
                                            boardRightAnimation.setSequence(2, 1);
                                            // x is 194 minus the width of frame 0 of borderSprite,
                                            // so a bar of that width ends at x 194.
                                            barAnim.setPosition(194 - borderSprite.getFrameWidth(borderSprite.getFrame(0, 0)), 200);
                                            activeSprite.reset();
                                            animFrames = 14;
                                            activeSprite.setSequence(animFrames, 1);
                                            animsDone = false;
                                            isFinal = true;
                                            if (isTutorial) {
                                                showMessage(371, "", 220, 2);
                                            } else {
                                                showMessage(138, "", 220, 2);
                                            }
                                            needsRedraw = true;
                                            confirmed2 = false;
                                        } else {
                                            // Without the bonus path the dialogue goes to mode 6,
                                            // which plays sequences 15 to 17 and the score
                                            // display.
                                            modeLevel = 6;
                                            stateTimer = 0;
                                            animFrames = 15;
                                            activeSprite.setSequence(animFrames, 1);
                                            isFinal = true;
                                        }
                                    }

                                    if (isKeyHeld(32768, false)) {
                                        resumeGame();
                                    }
                                    break;

                                case 5:
                                    if (fireHeld) {
                                        if (isKeyHeld(32768, false)) {
                                            resumeGame();
                                        } else if (isKeyHeld(16416, false)) {
                                            playSound(8);

                                            stateTimer = 21;
                                            if (stepCounter + turnPhase < messages.length) {
                                                if (stateTimer > 20) {
                                                    stepCounter += turnPhase;
                                                    stateTimer = 0;
                                                    animFrames = 28;
                                                    activeSprite.reset();
                                                    activeSprite.setSequence(animFrames, 1);
                                                    turnPhase = 1;
                                                    needsRedraw = true;
                                                }
                                            } else if (--alertsLeft > 0 && !isTutorial) {
                                                showMessage(++alertCount, "", 220, 2);
                                                animFrames = 28;
                                                activeSprite.reset();
                                                activeSprite.setSequence(animFrames, 1);
                                            } else if (stateTimer > 20) {
                                                // The tutorial ends here in state 10 with a new game
                                                // started; otherwise the dialogue moves to mode 4
                                                // with sequence 29.
                                                if (isTutorial) {
                                                    setState(10);
                                                    cursor = 0;
                                                    activeDigit = 6;
                                                    levelPhase = 1;
                                                    needsRedraw = false;
                                                    startNewGame();
                                                } else {
                                                    stateTimer = 0;
                                                    modeLevel = 4;
                                                    animFrames = 29;
                                                    activeSprite.setSequence(animFrames, 1);
                                                }
                                            }
                                        }
                                    }
                                    break;

                                case 6:
                                    if (isKeyHeld(32768, false)) {
                                        resumeGame();
                                    }

                                    // Sequence 15 moves to 16 by itself at its last frame; 16
                                    // moves to 17 only by key once the pages are used up, and 17
                                    // ends the mode.
                                    if (animFrames == 15 && activeSprite.isAtLastFrame()) {
                                        animFrames = 16;
                                        activeSprite.setSequence(animFrames, 1);
                                        needsRedraw = true;
                                        updateScoreDisplay();
                                        playSound(23);
                                    } else if (animFrames == 17 && (isKeyHeld(16416, false) || activeSprite.isAtLastFrame())) {
                                        stateTimer = 0;
                                        if (isTutorial) {
                                            dirty = false;
                                        }
                                        needsRedraw = false;
                                        modeLevel = 7;
                                        if (flagI) {
                                            // With currentScore 4500 the test uses 45: a threshold
                                            // of 40 gives menuDepth 1, one of 50 gives menuDepth
                                            // 2.
                                            if (currentScore / 100 >= thresholds[cursorIndex - 1]) {
                                                menuDepth = 1;
                                            } else {
                                                menuDepth = 2;
                                            }
                                        } else if (isTutorial) {
                                            resultPhase = 0;
                                        } else if (currentScore / 100 >= cardThresholds[11]) {
                                            menuDepth = 1;
                                        } else {
                                            menuDepth = 2;
                                        }
                                        playSound(17);
                                        // Restarts the counter widget and both board animations
                                        // from their first frames so mode 7 can wait for them to
                                        // finish.
                                        counterWidget.setPosition(120, 10);
                                        counterWidget.reset();
                                        counterWidget.setSequence(1, 1);
                                        boardLeftAnimation.reset();
                                        boardLeftAnimation.setSequence(0, 1);
                                        boardRightAnimation.reset();
                                        boardRightAnimation.setSequence(2, 1);
                                        barAnim.setPosition(194 - borderSprite.getFrameWidth(borderSprite.getFrame(0, 0)), 200);
                                        animsDone = false;
                                        onLeftSide = true;
                                        isFinal = true;
                                    } else if (animFrames != 15 && isKeyHeld(16416, false)) {
                                        playSound(8);
                                        if (stepCounter + turnPhase < messages.length) {
                                            stepCounter += turnPhase;
                                            activeSprite.reset();
                                            activeSprite.setSequence(animFrames, 1);
                                            needsRedraw = true;
                                            stateTimer = 0;
                                        } else if (animFrames == 16) {
                                            animFrames = 17;
                                            activeSprite.setSequence(animFrames, 1);
                                            updateScoreDisplay();
                                            playSound(22);
                                            needsRedraw = false;
                                        }
                                    }
                                    break;

                                case 7:
                                    if (isTutorial) {
                                        updateResult();
                                    } else {
                                        needsRedraw = false;
                                        // animsDone makes barAnim start only on the first frame at
                                        // which both board animations are at their last frame.
                                        if (boardLeftAnimation.isAtLastFrame() && boardRightAnimation.isAtLastFrame() && !animsDone) {
                                            animsDone = true;
                                            barAnim.setSequence(0, 0);
                                        }
                                        updateResultAnimation();
                                    }
                                    break;

                                case 8:
                                    if (isKeyHeld(32768, false)) {
                                        resumeGame();
                                    } else if (isKeyHeld(16416, false)) {
                                        if (stepCounter + turnPhase < messages.length) {
                                            stepCounter += turnPhase;
                                            stateTimer = 0;
                                            animFrames = 14;
                                            activeSprite.reset();
                                            activeSprite.setSequence(animFrames, 1);
                                            needsRedraw = true;
                                        } else {
                                            stateTimer = 0;
                                            // When pages run out, isHard goes to state 7 with
                                            // activated set; otherwise startLevel runs.
                                            if (isHard) {
                                                stateTimer = 0;
                                                setState(7);
                                                activated = true;
                                            } else {
                                                startLevel();
                                            }
                                        }
                                        playSound(8);
                                    }
                                    break;

                                case 9:
                                    if (isTutorial) {
                                        if (stateTimer++ > 30) {
                                            int magnitude;
                                            // The remainder's absolute value is 0 to 99, so 51 to
                                            // 99, 49 values out of 100, clear onLeftSide and 0 to
                                            // 50 set it.
                                            if ((magnitude = Math.abs(random.nextInt() % 100)) > 50) {
                                                onLeftSide = false;
                                            } else {
                                                onLeftSide = true;
                                            }
                                            confirmButton.reset();
                                            // confirmButton plays sequence 0 when onLeftSide is
                                            // false and 1 when it is true.
                                            confirmButton.setSequence(!onLeftSide ? 0 : 1, 1);
                                            playSound(9);
                                            idleTimer = 120;
                                            advanceStep = 3;
                                            setState(8);
                                        }
                                        if (isKeyHeld(32768, false)) {
                                            resumeGame();
                                        }
                                    } else {
                                        handleSlideInput();
                                    }
                                    break;

                                case 10:
                                    // Sequences 18 and 20 chain into 19 and 21 by themselves at
                                    // their last frame, and paging waits until that has happened.
                                    if (activeSprite.isAtLastFrame() && (animFrames == 18 || animFrames == 20)) {
                                        if (animFrames == 18) {
                                            animFrames = 19;
                                            activeSprite.setSequence(animFrames, 1);
                                            needsRedraw = true;
                                        } else if (animFrames == 20) {
                                            animFrames = 21;
                                            activeSprite.setSequence(animFrames, 1);
                                            needsRedraw = true;
                                        }
                                    }
                                    if (isKeyHeld(16416, false) && animFrames != 18 && animFrames != 20) {
                                        if (stepCounter + turnPhase < messages.length) {
                                            activeSprite.reset();
                                            activeSprite.setSequence(animFrames, 1);
                                            stepCounter += turnPhase;
                                            stateTimer = 0;
                                        } else {
                                            startOrResume();
                                        }
                                    }
                                    if (isKeyHeld(32768, false)) {
                                        resumeGame();
                                    }
                                    break;

                                case 11:
                                    if (messages != null) {
                                        if (isKeyHeld(16416, false)) {
                                            if (stepCounter + turnPhase < messages.length) {
                                                activeSprite.reset();
                                                animFrames = 14;
                                                activeSprite.setSequence(animFrames, 1);
                                                stepCounter += turnPhase;
                                                stateTimer = 0;
                                            } else {
                                                animFrames = 12;
                                                activeSprite.reset();
                                                activeSprite.setSequence(animFrames, 1);
                                                fadeAlpha = 8;
                                                messages = null;
                                            }
                                        }
                                    } else if ((fadeAlpha += 30) > 240) {
                                        blinkTimer = 11;
                                        animTarget = 0;
                                        animFrames = 12;
                                        activeSprite.reset();
                                        activeSprite.setSequence(animFrames, 1);
                                    }
                                    if (isKeyHeld(32768, false)) {
                                        resumeGame();
                                    }
                                    break;

                                case 12:
                                    if (isKeyHeld(16416, false)) {
                                        endDialogue();
                                    }
                                    if (isKeyHeld(32768, false)) {
                                        resumeGame();
                                    }
                                    break;

                                default:
                                    break;
                            }

                            // Runs after every modeLevel, whichever branch handled the frame.
                            updateTextScroll();
                            break;

                        case 5:
                            handleInput();
                            break;

                        case 7:
                            updateStoryPhase();
                            break;

                        case 8:
                            updateMinigame();
                            break;

                        case 9:
                            switch (menuTarget) {
                                case 1:
                                    updateBonusGame();
                                    break;

                                default:
                                    break;
                            }
                            break;

                        case 10:
                            // Only levelPhase 1 handles input while blinkTimer is 10.
                            switch (levelPhase) {
                                case 1:
                                    handleEditInput();
                                    break;

                                default:
                                    break;
                            }
                            break;

                        case 11:
                            updateCashIn();
                            break;

                        case 12:
                            updateTutorial();
                            break;

                        case 13:
                            updateEnding();
                            break;

                        default:
                            break;
                    }
                    break;

                case 11:
                    if (isKeyHeld(49184, false)) {
                        playSound(20);
                        // Entries of any type other than 1 or 3 ignore the confirm key.
                        if (choiceTypes[cursor] == 1) {
                            setScreen(12);
                            confirmed_ = true;
                            flagC = true;
                        } else if (choiceTypes[cursor] == 3) {
                            setScreen(12);
                            confirmed_ = false;
                            flagC = true;
                        }
                    } else if (isKeyHeld(65536, false)) {
                        // With flagD set or no pendingTarget the back key returns to screen 7;
                        // otherwise pendingTarget is used once and cleared.
                        if (flagD) {
                            setScreen(7);
                        } else if (pendingTarget == -1) {
                            setScreen(7);
                        } else {
                            setScreen(pendingTarget);
                            pendingTarget = -1;
                        }
                        playSound(21);
                    } else if (isKeyHeld(1028, false)) {
                        // The cursor is clamped to the first and last entries of choiceTypes
                        // rather than wrapping.
                        cursor--;
                        if (cursor < 0) {
                            cursor = 0;
                        }
                        playSound(19);
                    } else if (isKeyHeld(2304, false)) {
                        cursor++;
                        if (cursor > choiceTypes.length - 1) {
                            cursor = choiceTypes.length - 1;
                        }
                        playSound(19);
                    }
                    break;

                case 12:
                    if (flagC) {
                        if (isKeyHeld(65536, false)) {
                            setScreen(11);
                            playSound(21);
                            optionIndex = 0;
                        } else if (isKeyHeld(4112, false) || isKeyHeld(8256, false)) {
                            if (optionIndex == 0) {
                                optionIndex = 1;
                            } else {
                                optionIndex = 0;
                            }
                        }

                        // With flagD and confirmed_ set, the confirm key starts the network chain
                        // at screen 31, whose success leads to delayD.
                        if (flagD && confirmed_ && isKeyHeld(16416, false)) {
                            changeState(31);
                            statusText = strings[296];
                            // With coins and totalScore both at or below 0 there is nothing to
                            // submit, so screen 31 goes straight to 34; otherwise it goes to 32,
                            // which moves on to 34 through delayE.
                            if (coins <= 0L && totalScore <= 0L) {
                                delayD = 34;
                            } else {
                                delayD = 32;
                                delayE = 34;
                            }
                            // Cancelling or backing out of screens 31, 28 or 36 and choice 316 all
                            // lead back to screen 12.
                            backScreen = 12;
                            delayC = 12;
                            confirmScreen = 12;
                        }
                    } else {
                        if (isKeyHeld(4112, false) || isKeyHeld(8256, false)) {
                            if (optionIndex == 0) {
                                optionIndex = 1;
                            } else {
                                optionIndex = 0;
                            }
                        } else if (isKeyHeld(16416, false)) {
                            stateTimer = 0;
                            blinkTimer = 0;
                            // inventorySlot is one-based, hence the - 1 when indexing
                            // activeValues.
                            if (flagI && activeValues[inventorySlot - 1] == 0) {
                                pushState(12, 230);
                            } else {
                                setScreen(18);
                            }
                            optionIndex = 0;
                            playSound(20);
                        }
                    }
                    break;

                case 15: {
                    // Both splitLines calls write into the same 100-entry lineStarts; only their
                    // returned values are used, summed into the line count for the wrap limit.
                    int[] lineStarts = new int[100];
                    int lineCount = SpriteSheet.splitLines(strings[115], 0,
                            strings[115].length(), '\n', lineStarts)
                            + SpriteSheet.splitLines(strings[115], 0, strings[115].length(), '|', lineStarts);

                    // The text moves 2 per frame by default, 4 with mask 2304 held, and back by 2
                    // with mask 1028 held.
                    int scrollStep = 2;
                    if (isKeyHeld(2304, true)) {
                        scrollStep = 4;
                    } else if (isKeyHeld(1028, true)) {
                        scrollStep = -2;
                    }
                    scrollOffset += scrollStep;
                    // The -160 floor applies only while stepping backward; forward movement is
                    // bounded by the wrap below.
                    if (scrollStep < 0 && scrollOffset <= -160) {
                        scrollOffset = -160;
                    }
                    // Loop scrolling: restart after the text fully exits the top of screen.
                    if (scrollOffset > lineCount * (textRenderer.getCellWidth() + textRenderer.getCellHeight()) + 30) {
                        scrollOffset = -160;
                    }
                    if (isKeyHeld(65536, false)) {
                        setScreen(7);
                        playSound(21);
                    }
                    break;
                }

                case 17:
                    if (isKeyHeld(65536, false)) {
                        // Back restores playerName from fullName cut to 7 characters and clears
                        // the editor state and flagF before returning to screen 7.
                        if ((playerName = fullName).length() > 7) {
                            playerName = playerName.substring(0, 7);
                        }
                        caretSlot = 0;
                        caretTick = 0;
                        cursorChar = ' ';
                        animTick = 0;
                        insertPos = -1;
                        cursorHidden = false;
                        flagF = false;
                        setScreen(7);
                        playSound(21);
                    } else if (isKeyHeld(1024, false)) {
                        cursor--;
                        if (cursor < 0) {
                            if (playerName.length() > 2) {
                                cursor = 3;
                            } else {
                                cursor = 2;
                            }
                        }
                        playSound(19);
                    } else if (isKeyHeld(2048, false)) {
                        cursor++;
                        if (cursor >= 4 || cursor == 3
                                && playerName.length() < 3) {
                            cursor = 0;
                        }
                        playSound(19);
                    }
                    // commitDigit runs every frame before the row handler, whichever row is
                    // selected.
                    commitDigit();
                    switch (cursor) {
                        case 0:
                            handleDigitInput();
                            break;

                        case 1:
                            if (isKeyHeld(4112, false)
                                    || isKeyHeld(8256, false)) {
                                soundMode = soundMode == 0 ? 1 : 0;
                            }
                            break;

                        case 2:
                            if (isKeyHeld(4112, false)) {
                                // Stepping down from 0 wraps to the last index of baseCells, and
                                // stepping past the end wraps to 0.
                                charSetIndex--;
                                if (charSetIndex < 0) {
                                    charSetIndex = baseCells.length - 1;
                                }
                            } else if (isKeyHeld(8256, false) && ++charSetIndex >= baseCells.length) {
                                charSetIndex = 0;
                            }
                            break;

                        case 3:
                            if (isKeyHeld(49184, false)) {
                                if (insertPos != -1) {
                                    caretSlot = 0;
                                    caretTick = 0;
                                    playerName = new StringBuffer().append(
                                            playerName).append(cursorChar).toString();
                                }

                                // Keep a longer stored name if its first 7 characters are unchanged.
                                if (fullName != null) {
                                    if (fullName.length() <= 7) {
                                        fullName = playerName;
                                    } else {
                                        // A stored name ABCDEFGHI shows as ABCDEFG; if the edit
                                        // leaves that unchanged, fullName keeps all nine
                                        // characters, otherwise it becomes the edited name.
                                        String prefix = fullName.substring(0, 7);
                                        if (!prefix.equals(playerName)) {
                                            fullName = playerName;
                                        }
                                    }
                                } else {
                                    fullName = playerName;
                                }
                                // flagF marks that a name has been saved; with flagI set the
                                // results are prepared and screen 44 opens, otherwise screen 16.
                                flagF = true;
                                cursorChar = ' ';
                                saveRecord(true);
                                if (flagI) {
                                    prepareResults();
                                    setScreen(44);
                                } else {
                                    setScreen(16);
                                }
                                playSound(20);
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
                    if (isKeyHeld(1028, false)
                            || isKeyHeld(2304, false)) {
                        if (cursor == 0) {
                            cursor = 1;
                        } else if (cursor == 1) {
                            cursor = 0;
                        }
                        playSound(19);
                    } else if (isKeyHeld(49184, false)) {
                        if (cursor == 0) {
                            // screenState is assigned directly here rather than through setScreen;
                            // the list view starts with lines cleared.
                            screenState = 22;
                            lines = null;
                        } else {
                            screenState = 23;
                        }
                        playSound(20);
                    } else if (isKeyHeld(65536, false)) {
                        playSound(21);
                        // With blinkTimer 5 the back key returns to screen 9 with cursor 2 and
                        // keeps blinkTimer at 5; otherwise multiplayer returns to screen 19 and
                        // everything else to screen 7.
                        if (blinkTimer == 5) {
                            setScreen(9);
                            cursor = 2;
                            blinkTimer = 5;
                        } else if (isMultiplayer) {
                            cursor = 2;
                            setScreen(19);
                        } else {
                            setScreen(7);
                        }
                    }
                    break;

                case 22:
                    if (isKeyHeld(49184, false)
                            || isKeyHeld(8256, false)) {
                        // The 49184 and 8256 masks both call moveSelection(1), and 4112 calls
                        // moveSelection(-1).
                        moveSelection(1);
                        playSound(19);
                    } else if (isKeyHeld(4112, false)) {
                        moveSelection(-1);
                        playSound(19);
                    } else if (isKeyHeld(65536, false)) {
                        setScreen(21);
                        lines = null;
                        cursor = 0;
                        lineOffset = 0;
                        playSound(21);
                    } else if (isKeyHeld(2304, false)) {
                        // With 15 lines, lineOffset can rise only to 3, since 3 + 12 = 15 is no
                        // longer below the length.
                        if (lineOffset + 12 < lines.length) {
                            lineOffset++;
                            playSound(19);
                        }
                    } else if (isKeyHeld(1028, false)) {
                        if (lineOffset > 0) {
                            lineOffset--;
                            playSound(19);
                        }
                    }
                    break;

                case 23:
                    if (isKeyHeld(65536, false)) {
                        setScreen(21);
                        cursor = 1;
                        playSound(21);
                    }
                    break;

                case 24:
                    handleSoftKeys();
                    break;

                case 27:
                    if (isKeyHeld(1028, false)
                            || isKeyHeld(2304, false)) {
                        // cursor alternates between 0 and 1; the first table below runs for 0 and
                        // the second for 1.
                        cursor = cursor == 0 ? 1 : 0;
                        playSound(19);
                    }
                    if (isKeyHeld(49184, false)) {
                        playSound(20);

                        // Execute the confirmed action.
                        if (cursor == 0) {
                            switch (menuChoice) {
                                case 25:
                                    titleShown = true;
                                    exitGame();
                                    break;

                                case 27:
                                    paused = true;
                                    setScreen(6);
                                    break;

                                case 28:
                                    setScreen(18);
                                    isMultiplayer = false;
                                    flagI = false;
                                    nextMenuState = 1;
                                    findEmptySlot();
                                    gameStarted = true;
                                    playSound(20);
                                    break;

                                case 172:
                                    // Moves the level's price from coins to totalScore; with a
                                    // price of 500, coins 2000 and totalScore 300 become 1500 and
                                    // 800.
                                    coins -= (long) costTable[currentLevel];
                                    totalScore += (long) costTable[currentLevel];
                                    if (totalScore > 2000000000L) {
                                        totalScore = 2000000000L;
                                    }
                                    // The counter for the level is raised before the record is
                                    // saved, so the saved data includes this purchase.
                                    binaryData[currentLevel]++;
                                    saveRecord(true);
                                    // pendingAction must be read here, before it is reset to -1 at
                                    // the end of the confirm handling.
                                    setScreen(pendingAction);
                                    updateScoreDisplay();
                                    playSound(18);
                                    break;

                                case 230:
                                    confirmPending = false;
                                    setScreen(16);
                                    break;

                                case 309:
                                    // The server-supplied name is stored in full, then cut to 7
                                    // characters for playerName, and sent back to networkClient
                                    // when flagD is set.
                                    fullName = pendingName;
                                    saveRecord(true);
                                    playerName = pendingName;
                                    if (playerName.length() > 7) {
                                        playerName = playerName.substring(0, 7);
                                    }
                                    if (flagD) {
                                        networkClient.setText(pendingName);
                                    }
                                    if (fromFirstLaunch) {
                                        changeState(39);
                                    } else {
                                        changeState(31);
                                        statusText = strings[297];
                                    }
                                    playSound(20);
                                    break;

                                case 316:
                                    changeState(pendingAction);
                                    playSound(20);
                                    break;

                                case 331:
                                    saveRecord(true);
                                    // Drops maskImage and asks for a collection after saving,
                                    // before screen 29 opens.
                                    maskImage = null;
                                    System.gc();
                                    setScreen(29);
                                    break;

                                case 334:
                                    setScreen(25);
                                    playSound(20);
                                    break;

                                case 438:
                                    if (isTutorial) {
                                        confirmPending = false;
                                        setScreen(16);
                                    }
                                    break;

                                case 533:
                                    dialogMode = 0;
                                    setScreen(43);
                                    playSound(20);
                                    break;

                                default:
                                    break;
                            }
                        } else if (cursor == 1) {
                            switch (menuChoice) {
                                case 25:
                                    setScreen(pendingAction);
                                    // Restores the screen-9 sub-state that was active before the
                                    // confirm screen opened.
                                    if (pendingAction == 9) {
                                        blinkTimer = pendingSubAction;
                                    }
                                    if (pendingAction == 7) {
                                        // Returning to screen 7 through this option also clears
                                        // hintCount and sets menuX 0 and menuY 1.
                                        hintCount = 0;
                                        menuX = 0;
                                        menuY = 1;
                                    }
                                    playSound(20);
                                    resumeAfterDialog();
                                    break;

                                case 27:
                                    paused = false;
                                    setScreen(6);
                                    break;

                                case 28:
                                    // Assigns screenState directly; outside multiplayer blinkTimer
                                    // becomes 5, which turns off checkIdleTimeout.
                                    screenState = pendingAction;
                                    if (!isMultiplayer) {
                                        blinkTimer = 5;
                                    }
                                    resumeAfterDialog();
                                    playSound(20);
                                    break;

                                case 172:
                                    setScreen(pendingAction);
                                    playSound(20);
                                    break;

                                case 230:
                                    setScreen(18);
                                    playSound(20);
                                    break;

                                case 309:
                                    changeState(37);
                                    playSound(20);
                                    break;

                                case 316:
                                    // For screen 36 the tab saved in prevRow is put back before
                                    // changeState runs.
                                    if (confirmScreen == 36) {
                                        messageIndex = prevRow;
                                        changeState(confirmScreen);
                                    } else {
                                        setScreen(confirmScreen);
                                    }
                                    playSound(20);
                                    break;

                                case 331:
                                    setScreen(44);
                                    playSound(20);
                                    break;

                                case 334:
                                    setScreen(pendingAction);
                                    resumeAfterDialog();
                                    playSound(20);
                                    break;

                                case 438:
                                    setScreen(18);
                                    playSound(20);
                                    break;

                                case 533:
                                    setScreen(44);
                                    // colorIndex runs 0 to 5 and wraps to 0 after 5 before
                                    // applyHighlightColor uses it.
                                    colorIndex++;
                                    if (colorIndex >= 6) {
                                        colorIndex = 0;
                                    }
                                    applyHighlightColor();
                                    playSound(20);
                                    break;

                                default:
                                    break;
                            }
                        }
                        // Both values are cleared only after a confirm; toggling the cursor leaves
                        // them in place.
                        pendingSubAction = -1;
                        pendingAction = -1;
                    }
                    break;

                case 28:
                case 36:
                    if (isKeyHeld(49184, false)) {
                        prevRow = messageIndex;
                        changeState(34);
                    } else if (isKeyHeld(65536, false)) {
                        setScreen(backScreen);
                    } else if (isKeyHeld(1028, false)) {
                        // listOffset pages by 5: with listLength 12 it can go 0, 5, 10, and stops
                        // there since 10 + 5 < 12 fails.
                        if (listOffset > 0) {
                            listOffset -= 5;
                        }
                    } else if (isKeyHeld(2304, false)) {
                        if (listOffset + 5 < listLength) {
                            listOffset += 5;
                        }
                    } else if (isKeyHeld(4112, false)) {
                        // messageIndex cycles between 0 and 1 in both directions, and prevRow
                        // records the value before the change.
                        prevRow = messageIndex;
                        messageIndex--;
                        if (messageIndex < 0) {
                            messageIndex = 1;
                        }
                        changeState(34);
                    } else if (isKeyHeld(8256, false)) {
                        prevRow = messageIndex;
                        messageIndex++;
                        if (messageIndex > 1) {
                            messageIndex = 0;
                        }
                        changeState(34);
                    }
                    break;

                case 29:
                    updateSaveScreen();
                    break;

                case 30:
                    handleLevelInput();
                    break;

                case 31:
                    if (netPhase == 0) {
                        PlayerProfile client = networkClient;
                        String request = client
                                .encodeRequest(new StringBuffer().append("f|11|i|").append(
                                        PlayerProfile.playerId).append("|n|").append(client.nickname).append(
                                        "|u|").append(client.userKey).append("|").toString());
                        // resultCode -100 and a fresh lastRequestTime are set before send, and
                        // screen 32 measures its 30 000 ms timeout from this stamp.
                        client.resultCode = -100;
                        PlayerProfile.lastRequestTime = System.currentTimeMillis();
                        client.connection.send(client.serverUrl, request);
                        String reply;
                        // statusText becomes strings[297] when networkClient already holds
                        // non-empty text, otherwise strings[296].
                        if ((reply = networkClient.getText()) != null
                                && reply.length() != 0) {
                            statusText = strings[297];
                        } else {
                            statusText = strings[296];
                        }
                        setNetPhase(1);
                        prevRow = -1;
                    } else if (netPhase == 1) {
                        // The back key cancels the request and clears the text before returning to
                        // delayC.
                        if (isKeyHeld(65536, false)) {
                            changeState(delayC);
                            networkClient.cancel();
                            networkClient.setText("");
                        } else {
                            // setMode(11) is applied on every polling frame until poll() returns
                            // something other than -1.
                            networkClient.setMode(11);
                            if ((networkResult = networkClient.poll()) != -1) {
                                networkClient.acknowledge();
                                setNetPhase(2);
                            }
                        }
                    } else if (netPhase == 2) {
                        switch (networkResult) {
                            case -2:
                                changeState(41);
                                break;

                            case 0:
                                // A matching name goes straight to delayD; otherwise fullName is
                                // sent and screen 39 runs next, with delayC and delayD passed on
                                // as its back and success targets.
                                if (networkClient.getText()
                                        .equals(fullName)) {
                                    changeState(delayD);
                                } else {
                                    networkClient.setText(fullName);
                                    changeState(39);
                                    previousScreen = delayC;
                                    saveNextScreen = delayD;
                                }
                                break;

                            case 2:
                                // Without a stored name the player is sent to the editor on screen
                                // 37; otherwise the stored name is resent and screen 31 starts
                                // over.
                                if (fullName == null
                                        || fullName.length() == 0) {
                                    changeState(37);
                                } else {
                                    networkClient.setText(fullName);
                                    changeState(31);
                                    statusText = strings[297];
                                }
                                break;

                            case 3:
                                networkClient.setText("");
                                changeState(37);
                                break;

                            case 5:
                                // The name offered by the server is kept in pendingName for choice
                                // 309 on screen 27.
                                pendingName = networkClient.getText();
                                networkClient.setText("");
                                pushState(31, 309);
                                break;

                            default:
                                // Any result not listed, including -2's neighbours, leads to
                                // screen 42; -2 alone leads to 41.
                                changeState(42);
                                break;
                        }
                    }
                    break;

                case 32:
                    if (netPhase == 0) {
                        // totalScore is clamped to 2,000,000,000 in choice 172, so its cast here
                        // keeps the value.
                        int coinsInt = (int) coins;
                        int totalInt = (int) totalScore;
                        PlayerProfile profile = networkClient;

                        // Start a score submission request and add each non-zero total.
                        profile.pendingRequest = new StringBuffer().append(
                                "f|0|i|").append(PlayerProfile.playerId).append("|u|").append(
                                profile.userKey).toString();

                        if (coinsInt > 0) {
                            networkClient.addRecord(coinsInt, 0, 1);
                        }

                        if (totalInt > 0) {
                            networkClient.addRecord(totalInt, 1, 1);
                        }

                        PlayerProfile profile2;
                        // The request is sent only when pendingRequest is set, closed with a
                        // trailing "|" before encoding.
                        if ((profile2 = networkClient).pendingRequest != null) {
                            profile2.connection.reset();
                            profile2.pendingRequest = new StringBuffer().append(
                                    profile2.pendingRequest).append("|").toString();
                            String request = profile2.encodeRequest(profile2.pendingRequest);
                            profile2.resultCode = -100;
                            PlayerProfile.lastRequestTime = System.currentTimeMillis();
                            profile2.connection.send(profile2.serverUrl, request);
                        }
                        setNetPhase(1);
                    } else if (netPhase == 1) {
                        if (isKeyHeld(65536, false)) {
                            networkClient.cancel();
                            changeState(backScreen);
                        } else {
                            PlayerProfile profile = networkClient;
                            // While the connection stays busy for more than 30 000 ms after
                            // lastRequestTime, the request is cancelled and resultCode is set to
                            // -2.
                            if (profile.connection.isBusy()) {
                                if (System.currentTimeMillis()
                                        - PlayerProfile.lastRequestTime > 30000L) {
                                    profile.cancel();
                                    profile.resultCode = -2;
                                }
                            } else {
                                String code;
                                String cmd;
                                // A reply is read only when the connection has not finished, has a
                                // response, field 0 is "f" and field 1 parses to 0; a field that
                                // fails to parse throws and ends this frame in the catch below.
                                if (!profile.connection.finished
                                        && profile.connection.response != null
                                        && (code = PlayerProfile.splitField(
                                        profile.connection.response, 0)).compareTo("f") == 0
                                        && Integer.parseInt(cmd = PlayerProfile.splitField(
                                        profile.connection.response, 1)) == 0) {
                                    String kind;
                                    if ((kind = PlayerProfile.splitField(
                                            profile.connection.response, 3)).compareTo("e") == 0) {
                                        // Field 3 "e" stores field 4 as the result code, while "s"
                                        // stores 0.
                                        profile.resultCode = Integer.parseInt(PlayerProfile.splitField(
                                                profile.connection.response, 4));
                                    } else if (kind.compareTo("s") == 0) {
                                        profile.resultCode = 0;
                                        int pos = 4;
                                        String mode;
                                        // If field 4 is "l", the field after it is skipped and
                                        // field 6 is read as the mode, so a rank tag "r" sits at
                                        // field 6 and its value at field 7; otherwise the tag is
                                        // at 4 and the value at 5.
                                        if ((mode = PlayerProfile.splitField(
                                                profile.connection.response, pos++)).compareTo("l") == 0) {
                                            pos++;
                                            mode = PlayerProfile.splitField(
                                                    profile.connection.response, pos++);
                                        }
                                        if (mode.compareTo("r") == 0) {
                                            // The rank field is only parsed, its value is not kept.
                                            Integer.parseInt(PlayerProfile.splitField(
                                                    profile.connection.response, pos));
                                        }
                                    }
                                }
                            }
                            // Polling goes on whatever the reply held; phase 2 starts on the first
                            // value other than -1.
                            if ((networkResult = networkClient.poll()) != -1) {
                                networkClient.acknowledge();
                                setNetPhase(2);
                            }
                        }
                    } else if (netPhase == 2) {
                        switch (networkResult) {
                            case -2:
                                changeState(41);
                                break;

                            case 0:
                                changeState(delayE);
                                break;

                            default:
                                changeState(42);
                                break;
                        }
                    }
                    break;

                case 34:
                    stepConnection();
                    break;

                case 37:
                    if (isKeyHeld(65536, false)) {
                        playerName = fullName == null ? "" : fullName;
                        if (playerName.length() > 7) {
                            playerName = playerName.substring(0, 7);
                        }
                        caretSlot = 0;
                        caretTick = 0;
                        cursorChar = ' ';
                        animTick = 0;
                        insertPos = -1;
                        cursorHidden = false;
                        setScreen(backScreen);
                    } else if (isKeyHeld(1024, false)) {
                        cursor--;
                        if (cursor < 0) {
                            if (playerName.length() > 2) {
                                cursor = 1;
                            } else {
                                cursor = 0;
                            }
                        }
                    } else if (isKeyHeld(2048, false)) {
                        cursor++;
                        // Screen 37 has two rows, and row 1 is reachable only for names of 3 or
                        // more characters.
                        if (cursor >= 2 || cursor == 1
                                && playerName.length() < 3) {
                            cursor = 0;
                        }
                    }
                    commitDigit();
                    switch (cursor) {
                        case 0:
                            handleDigitInput();
                            break;

                        case 1:
                            if (isKeyHeld(49184, false)) {
                                if (insertPos != -1) {
                                    caretSlot = 0;
                                    caretTick = 0;
                                    playerName = new StringBuffer().append(
                                            playerName).append(cursorChar).toString();
                                }

                                cursorChar = ' ';
                                // Unlike screen 17, the edited name replaces fullName entirely,
                                // and networkClient gets the same text.
                                fullName = playerName;
                                networkClient.setText(fullName);
                                saveRecord(true);
                                cursor = 0;
                                if (fromFirstLaunch) {
                                    changeState(39);
                                } else {
                                    changeState(31);
                                    statusText = strings[297];
                                }
                                // Setting both to 37 makes cancelling screen 31 or 39 return to
                                // this editor.
                                previousScreen = 37;
                                delayC = 37;
                            }
                            break;

                        default:
                            break;
                    }
                    break;

                case 39:
                    if (netPhase == 0) {
                        PlayerProfile profile = networkClient;
                        String request = profile
                                .encodeRequest(new StringBuffer().append("f|14|i|").append(
                                        PlayerProfile.playerId).append("|n|").append(profile.nickname).append(
                                        "|u|").append(profile.userKey).append("|").toString());
                        profile.resultCode = -100;
                        PlayerProfile.lastRequestTime = System.currentTimeMillis();
                        profile.connection.send(profile.serverUrl, request);
                        setNetPhase(1);
                    } else if (netPhase == 1) {
                        if (isKeyHeld(65536, false)) {
                            networkClient.cancel();
                            networkClient.setText("");
                            changeState(previousScreen);
                        } else {
                            // setMode(14) is applied on every polling frame, as screen 31 does
                            // with 11.
                            networkClient.setMode(14);
                            if ((networkResult = networkClient.poll()) != -1) {
                                networkClient.acknowledge();
                                setNetPhase(2);
                            }
                        }
                    } else if (netPhase == 2) {
                        switch (networkResult) {
                            case -2:
                                changeState(41);
                                break;

                            case 0:
                                changeState(saveNextScreen);
                                break;

                            // Results 2 and 3 clear the text and send the player to the editor
                            // with fromFirstLaunch set, so confirming there continues to screen
                            // 39.
                            case 2:
                            case 3:
                                networkClient.setText("");
                                fromFirstLaunch = true;
                                changeState(37);
                                break;

                            case 5:
                                pendingName = networkClient.getText();
                                networkClient.setText("");
                                fromFirstLaunch = true;
                                // As in screen 31, the offered name waits in pendingName for
                                // choice 309, now with fromFirstLaunch set.
                                pushState(31, 309);
                                break;

                            default:
                                changeState(42);
                                break;
                        }
                    }
                    break;

                case 43:
                    updateMenuState();
                    break;

                case 44:
                    handleSelectInput();
                    break;

                case 45:
                    handleMenuInput();
                    break;

                default:
                    break;
            }
            // Updated after the handlers, so on the next frame a screen can tell whether it was
            // just entered.
            prevScreenState = screenState;

            checkCheatCodes();

            // Idle checking is off while blinkTimer is 5.
            if (blinkTimer != 5) {
                checkIdleTimeout();
            }

            // Drawing happens after all state for this frame is updated, so the frame shows the
            // results of this frame's input.
            paintScreen(graphics);

            // Screen 43 in dialog mode 1 stops counting frames once its timeout runs out.
            if (screenState == 43 && dialogMode == 1) {
                // With dialogTimeout at 10, ten frames count it down to 0; from then on every
                // frame returns here, skipping frameCounter++.
                if (dialogTimeout == 0) {
                    return;
                }
                dialogTimeout--;
            }
        } catch (Exception ex) {
            // The exception is printed and the frame ends; the try does not rethrow it.
            Throwable trace = ex;
            ex.toString();
            trace.printStackTrace();
        }

        // Runs after the try, so frames that threw are still counted.
        frameCounter++;
    }

}
