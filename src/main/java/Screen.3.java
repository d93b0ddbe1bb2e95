/*
 * Runs a game canvas that draws into a 320 by 240 area, with one screen active at a time as chosen
 * by currentStep. setScreen records the step being left and switches to the new one. drawScreen
 * and updateScreen2 then send painting and per-frame logic to the handler for that step. Almost
 * all state is static and shared by the handlers: the paged message lines in entries (read through
 * offset and mode), the counters animationState and curtainFrame, and the seven-slot carousel
 * arrays. The intro advances animationState on key presses until pickSecret sets up a puzzle and
 * loadLevel changes screen. The result screen steps curtainFrame from 0 to 5 and then calls
 * beginGame.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// The game's main canvas: score screen, screen switching, intro and result screens.
public final class Screen extends Canvas implements Runnable {
    public static Screen instance;

    public static long pressedKeys = 0L;
    /**
     * When set, every switch into step 5 through setScreen also calls stopAllSounds.
     */
    public static boolean dirty = false;

    /**
     * Wrapped message lines shown a page at a time. A page starts at offset and holds mode lines,
     * and the test offset + mode < entries.length decides whether another page remains. Null means
     * no message, and drawScreen then skips the banner.
     */
    public static String[] entries;

    public static int stateTimer = 0;
    public static int menuIndex = 0;
    public static Random random = new Random();
    /**
     * Number of entries lines per page and the amount added to offset on each page turn; loadLevel
     * puts it back to 2 and offset back to 0.
     */
    public static int mode = 2;
    public static int offset = 0;
    public static Sprite font = null;
    /**
     * Read once when the class initialises; MIDlet.getAppProperty gives null if the descriptor has
     * no such property.
     */
    public static final String appVersion =
            ((MIDlet) GloftAPOAL.midlet).getAppProperty("MIDlet-Version");
    public static int frameCounter = 0;
    private static boolean paused = false;
    private static Sprite fontBody = null;
    private Sprite fontTitle = null;
    private Sprite activeScreen = null;
    private static Sprite baseFont = null;
    public static Sprite backdrop = null;
    public static Sprite doorSprite = null;
    public static Sprite2 mainMenu = null;
    public static Sprite2 femaleCharacter = null;
    public static Sprite2 femaleSprite = null;
    public static Sprite bezelB = null;
    public static Sprite bgSpriteD = null;
    public static Sprite arrowImage = null;
    public static Sprite bigFont = null;
    public static Sprite backdrop3 = null;
    public static Sprite backdropB = null;
    public static Sprite audienceLayer = null;
    private Sprite2 audienceActor = null;
    private static Sprite dialogSprite = null;
    private static Sprite dialogFrameSprite = null;
    private static Sprite barSprite = null;
    private static Sprite2 cardView = null;
    private static Sprite2 optionMenu = null;
    private static Sprite2 backSprite = null;
    private static int stage = 1;
    /**
     * Set by pickSecret to the value of the randomly chosen cell, and reset to -1 by resetPuzzle.
     */
    private static int currentLevel = -1;
    /**
     * Index 0 to 23 of the cell chosen by pickSecret; shuffleSolution keeps this cell out of its
     * random swaps.
     */
    private static int cursorOffset = -1;
    /**
     * One more than cursorOffset, so it can be shown to the player as the number that replaces ###
     * in messages; cell 5 is shown as 6.
     */
    private static int lastCol = -1;
    private static int difficultyLevel = 1;
    private static final int[] difficultyCounts = {6, 5, 4, 3, 1, 1, 1, 1, 1};
    /**
     * A static field reached through a null-cast reference is resolved at compile time with no
     * dereference. difficultyCounts is initialised above, so this reads 6, the same value
     * resetPuzzle restores.
     */
    private static int defaultDelay = ((Screen) null).difficultyCounts[0];
    private static int attempts = 0;
    private static int hintCount = 0;
    private static int difficulty = 1;
    public static int animTick;
    /**
     * Only its length of 10 is used here, as the modulus in (rotation + 3) % 10, which picks the
     * centre slot's text key and collected count.
     */
    public static final int[] digitIndices = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    /**
     * Pairs of buttons index and frame: slot index k uses entries 2k and 2k+1. The last pair,
     * entries 20 and 21, is drawn for any slot that is still locked. For example, slot index 1
     * reads entries 2 and 3 and draws buttons[0] frame 3.
     */
    public static final int[] spriteTable = {
            0, 2, 0, 3, 2, 1, 0, 4, 1, 0, 2, 0, 0, 1, 1, 2, 0, 5, 1, 1, 0, 0
    };
    /**
     * A slot index counts as unlocked once elapsedTime2 reaches its threshold here, or once its
     * collected count is above zero.
     */
    public static final int[] thresholds = {10000, 15000, 20000, 20000, 50000, 100000, 500000, 2000000, 5000000, 6000000};
    /**
     * Indexes into strings for the scrolling marquee: entries 0 to 9 are picked through rotation,
     * and entry 10 is used while the centre slot is locked.
     */
    public static final int[] textKeys = {441, 440, 449, 448, 446, 442, 444, 443, 447, 445, 439};
    /**
     * One count per tile code, sized from tileCodes; a positive count unlocks the matching slot
     * whatever elapsedTime2 is.
     */
    public static byte[] collected = new byte[((Screen) null).tileCodes.length];
    public static long bestTimeMs = 0L;
    public static int animMode = 0;
    public static int rotation = 0;
    /**
     * The seven carousel slots share their index across all these arrays. slotX and slotY hold
     * targets, curX and curY the drawn positions, and stepX and stepY the per-call movement. Index
     * 3 is the centre.
     */
    public static int[] slotIndices = new int[7];
    public static int[] slotScores = new int[7];
    public static int[] slotCodes = new int[7];
    public static int[] slotX = new int[7];
    public static int[] slotY = new int[7];
    public static int[] curX = new int[7];
    public static int[] curY = new int[7];
    public static int[] stepX = new int[7];
    public static int[] stepY = new int[7];
    public static Sprite[] buttons = null;
    /**
     * The slot painted last, and so on top of the rest; its score and caption are shown under the
     * carousel.
     */
    public static int activeSlot = 3;
    /**
     * X position of the marquee text. drawScoreScreen moves it left by scrollSpeed on each draw
     * and wraps it back to 320.
     */
    public static int scrollX2 = 0;
    public static int scrollSpeed = 2;
    public static int currentStep = 0;
    /**
     * The step that was current before the latest setScreen call.
     */
    public static int prevScreen = 0;
    private boolean confirmPending = false;
    public static int animationState = 0;
    /**
     * True until startGame or loadLevel first runs. While it is true, drawScreen overlays the
     * message banner on most screens.
     */
    private static boolean firstRun = true;
    /**
     * Shifted left by 24 before being passed to fillArray, so only its low byte reaches the top
     * byte of that value.
     */
    public static int curtainY = 0;
    public static int levelIndex = 0;
    public static int curtainFrame = 0;
    private static int loadingStep = 1;
    /**
     * -1 until a random message variant is picked; pickSecret picks from 0 to 5, and the result
     * screen from 0 to 3.
     */
    public static int secretIndex = -1;
    public static int maxScore = 0;
    /**
     * Height of the band drawn around y 168 on the result screen. It grows by 8 per update up to
     * 78, then shrinks by 8 until it goes below 0.
     */
    public static int panelHeight;
    private static int animTimer;
    public static final boolean[] cellRevealed;
    public static final boolean[] enabledFlags;
    public static final int[] cellValues2;
    public static int[] cellLabelIds;
    private static int levelIndex3;
    private static int hintDelay;
    public static boolean needsRedraw;
    private static int bonusTimer;
    public static boolean dialogPending;
    private boolean actionPending = false;
    private boolean downHeld = false;
    public static long elapsedTime2;
    private static int bonusTimer2;
    private static int bonusCount;
    private static int bannerX;
    private static int bannerY;
    private static int bannerW;
    private static int bannerH;
    public static int pageSize;
    public static String playerName;
    public static int bonusLevel;
    public static int answerSlot;
    public static int[] menuTexts;
    public static int charCount;
    public static int gridY;
    private static boolean guessed;
    public static final int levelCount;
    public static int buttonSpacing;
    public static int cheatY;
    public static boolean bonusAwarded;
    private static String playerNameFull;
    private static int variant;

    public static String[] strings;

    // Moves the slots toward their targets: animMode 4 computes the step, 0 snaps them into place.
    private static void interpolateSlots() {
        // Only slot 3's x position is checked. Once the centre reaches its target x, no slot is
        // moved further.
        if (curX[3] == slotX[3])
            return;
        if (animMode == 4) {
            for (int i = 0; i < 7; i++) {
                // Integer division truncates toward zero, so a gap of 10 gives a step of 2 and a
                // gap of -10 gives -2. Whatever is left over is closed only by the snap in mode 0.
                stepX[i] = (slotX[i] - curX[i]) / 4;
                stepY[i] = (slotY[i] - curY[i]) / 4;
            }
        } else if (animMode == 0) {
            for (int i = 0; i < 7; i++) {
                curX[i] = slotX[i];
                curY[i] = slotY[i];
            }
            activeSlot = 3;
            return;
        } else {
            // In every other animMode the stored step is added once per call, with no clamping at
            // the target.
            for (int i = 0; i < 7; i++) {
                curX[i] += stepX[i];
                curY[i] += stepY[i];
            }
        }
    }

    /**
     * Copies drawn positions one slot along without touching the targets. Forward runs upward, so
     * each slot reads its right neighbour before that neighbour is overwritten, and slot 6 keeps
     * its own position. Backward runs downward for the same reason, and slot 0 keeps its own.
     */
    private static void shiftSlots(boolean forward) {
        if (forward) {
            for (int i = 0; i < 7; i++) {
                if (i != 6) {
                    curX[i] = curX[i + 1];
                    curY[i] = curY[i + 1];
                }
            }
        } else {
            for (int i = 6; i >= 0; i--) {
                if (i != 0) {
                    curX[i] = curX[i - 1];
                    curY[i] = curY[i - 1];
                }
            }
        }
    }

    /**
     * Draws the title and two labelled values aligned to x 300, then the carousel, then the centre
     * slot's score and count, the caption panel, the marquee and a closing frame. Slots are
     * painted from both ends toward activeSlot, so slots nearer the centre cover farther ones and
     * the centre covers all of them.
     */
    private static void drawScoreScreen(Graphics graphics) {
        drawBackground(graphics);
        font.setPalette(1);
        font.drawString(graphics, strings[535], 160, 10, 3);
        font.setPalette(0);
        font.setPalette(3);
        String scoreLabel = new StringBuffer().append(strings[312]).append(" : ").toString();
        font.drawString(graphics, scoreLabel, 20, 20, 20);
        font.setPalette(0);
        String scoreText = formatScore2(new StringBuffer().append("").append(elapsedTime2).toString());
        font.setPalette(3);
        font.drawString(graphics, scoreText, 300, 20, 24);
        font.setPalette(0);
        font.setPalette(3);
        String timeLabel = new StringBuffer().append(strings[313]).append(" : ").toString();
        font.drawString(graphics, timeLabel, 20, 35, 20);
        font.setPalette(0);
        String timeText = formatScore2(new StringBuffer().append("").append(bestTimeMs).toString());
        font.setPalette(3);
        font.drawString(graphics, timeText, 300, 35, 24);
        font.setPalette(0);
        Object unusedSprite = null;
        int unusedX = 0;
        int unusedY = 0;

        for (int slot = 0; slot < activeSlot; slot++) {
            int spriteIndex, frame;
            // A slot is drawn locked when elapsedTime2 is below its threshold and nothing of it is
            // collected. For example, index 0 with elapsedTime2 9000 and no collected count uses
            // pair 20/21 instead of pair 0/1.
            if (elapsedTime2 < thresholds[slotIndices[slot]]
                    && collected[slotIndices[slot]] <= 0) {
                spriteIndex = spriteTable[20];
                frame = spriteTable[21];
            } else {
                // Shifting the slot index left by one doubles it, which gives the first entry of
                // its pair in spriteTable.
                spriteIndex = spriteTable[(slotIndices[slot] << 1) + 0];
                frame = spriteTable[(slotIndices[slot] << 1) + 1];
            }
            Sprite button;
            (button = buttons[spriteIndex]).paintFrame(graphics, frame, 0, curX[slot], curY[slot], 0, 0, 0);
            button.update();
        }

        // Right-hand slots are painted from slot 6 inward, and activeSlot itself is left for the
        // end.
        for (int slot = 6; slot > activeSlot; slot--) {
            int spriteIndex, frame;
            if (elapsedTime2 < thresholds[slotIndices[slot]]
                    && collected[slotIndices[slot]] <= 0) {
                spriteIndex = spriteTable[20];
                frame = spriteTable[21];
            } else {
                spriteIndex = spriteTable[(slotIndices[slot] << 1) + 0];
                frame = spriteTable[(slotIndices[slot] << 1) + 1];
            }
            Sprite button;
            (button = buttons[spriteIndex]).paintFrame(graphics, frame, 0, curX[slot], curY[slot], 0, 0, 0);
        }

        int spriteIndex, frame;
        if (elapsedTime2 < thresholds[slotIndices[activeSlot]]
                && collected[slotIndices[activeSlot]] <= 0) {
            spriteIndex = spriteTable[20];
            frame = spriteTable[21];
        } else {
            spriteIndex = spriteTable[(slotIndices[activeSlot] << 1) + 0];
            frame = spriteTable[(slotIndices[activeSlot] << 1) + 1];
        }
        Sprite button;
        (button = buttons[spriteIndex]).paintFrame(graphics, frame, 0, curX[activeSlot], curY[activeSlot], 0, 0, 0);

        font.setPalette(3);
        font.drawString(graphics, formatScore2(new StringBuffer().append("").append(slotScores[activeSlot]).toString()), 160, 55, 3);
        // The count is looked up through (rotation + 3) % 10, not through slotIndices; with
        // rotation 8 it reads collected[1].
        if (collected[(rotation + 3) % digitIndices.length] > 0) {
            font.drawString(graphics,
                    new StringBuffer().append("X").append(collected[(rotation + 3) % digitIndices.length])
                            .toString(),
                    250, 55, 3);
        }
        font.setPalette(0);

        // The caption panel is sized from frame 13 of bigFont, and the caption text is centred
        // vertically at 181 plus half the frame height.
        int barWidth = bigFont.getFrameWidth(bigFont.getFrameId(13, 0));
        int barHeight = bigFont.getFrameHeight(bigFont.getFrameId(13, 0));
        drawPanel(graphics, 181, barWidth, barHeight);
        bigFont.paintFrame(graphics, 13, 0, 160, 181, 0, 0, 0);
        font.drawString(graphics, strings[slotCodes[activeSlot]], 160, 181 + (barHeight >> 1), 3);

        int rightWidth = bigFont.getFrameWidth(bigFont.getFrameId(10, 0));
        bigFont.paintFrame(graphics, 9, 0, 20, 196, 0, 0, 0);
        // Frame 10 is placed its own width to the left of x 300, matching frame 9, which starts at
        // x 20.
        bigFont.paintFrame(graphics, 10, 0, 300 - rightWidth, 196, 0, 0, 0);
        baseFont.setPalette(1);

        String marquee;
        // Uses the same lock test as the carousel: a locked centre slot shows text key 10, and an
        // unlocked one shows the key picked by rotation.
        if (elapsedTime2 < thresholds[slotIndices[activeSlot]]
                && collected[slotIndices[activeSlot]] <= 0) {
            marquee = strings[textKeys[10]];
        } else {
            marquee = strings[textKeys[(rotation + 3) % digitIndices.length]];
        }
        int marqueeWidth = baseFont.stringWidth(marquee);
        scrollX2 -= scrollSpeed;
        // The text restarts at the right edge only once it is fully past the left edge. With a
        // width of 100 and speed 2, it is reset at -102.
        if (scrollX2 < -marqueeWidth) {
            scrollX2 = 320;
        }
        baseFont.drawString(graphics, marquee, scrollX2, 217, 6);
        baseFont.setPalette(0);

        font.setPalette(3);
        // Frame 171 is used only when the slots are snapped in place and elapsedTime2 has reached
        // the centre slot's score; otherwise frame 46 is drawn.
        if (animMode == 0 && elapsedTime2 >= slotScores[3]) {
            drawFrame(graphics, 171, 41);
        } else {
            drawFrame(graphics, 46, 41);
        }
        font.setPalette(0);
    }

    /**
     * Steps with no case here, such as 9, paint nothing in this method even though updateScreen2
     * handles step 9.
     */
    private void drawScreen(Graphics graphics) {
        switch (currentStep) {
            case 0:
                drawMainMenu(graphics);
                break;
            case 2:
                paintState2(graphics);
                break;
            case 3:
                paintRound(graphics);
                break;
            case 4:
                paintScreen2(graphics);
                break;
            case 5:
                paintMenu(graphics);
                break;
            case 7:
                paintOverlay(graphics);
                break;
            case 8:
                paintPhase(graphics);
                break;
            case 10:
                paintSubScreen(graphics);
                break;
            case 11:
                drawResultScreen(graphics);
                break;
            case 12:
                paintQuiz(graphics);
                break;
            case 13:
                paintOptions(graphics);
                break;
        }
        // The banner is kept off steps 5 and 3 and needs a non-null entries array, which loadLevel
        // supplies.
        if (firstRun && currentStep != 5 && currentStep != 3 && entries != null) {
            paintMessage(graphics, bannerX, bannerY, bannerW, bannerH);
        }
    }

    /**
     * All screen changes go through here, so prevScreen, needsRedraw and the side effects below
     * stay consistent.
     */
    private static void setScreen(int screen) {
        // A free cell is found on entering step 2 or 8, except when coming from step 5, or from
        // step 3 while difficulty is 1.
        if ((screen == 2 || screen == 8) && currentStep != 5
                && (currentStep != 3 || difficulty != 1)) {
            findNextFreeCell();
        }
        if (screen == 13) {
            stateTimer = 0;
        }
        needsRedraw = true;
        prevScreen = currentStep;
        currentStep = screen;
        if (dirty && currentStep == 5) {
            stopAllSounds();
        }
    }

    /**
     * confirmPending is set only on the first call, because firstRun is cleared in the same
     * branch.
     */
    private void startGame() {
        menuIndex = 0;
        if (firstRun) {
            confirmPending = true;
            firstRun = false;
        }
        setScreen(5);
    }

    private void updateScreen2() {
        switch (currentStep) {
            case 0:
                updateMainMenu();
                break;
            case 2:
                updateCursorInput();
                break;
            case 3:
                updateMenuSelection();
                break;
            case 4:
                updateState2();
                break;
            case 5:
                handleMenuInput();
                break;
            case 7:
                updateStep();
                break;
            case 8:
                handleInput();
                break;
            case 9:
                updateRound();
                break;
            case 10:
                updateSubScreen();
                break;
            case 11:
                updateResultScreen();
                break;
            case 12:
                updateQuiz();
                break;
            case 13:
                updateFade();
                break;
        }
    }

    /**
     * Paints by animationState: 0 is the audience over black, 1 adds a translucent curtain over
     * the title, 7 shows the puzzle or score chart with a footer, and every other state shows the
     * title scene.
     */
    private void drawMainMenu(Graphics graphics) {
        if (animationState == 0) {
            fillBlack(graphics);
            audienceActor.paint(graphics);
            return;
        }
        if (animationState == 1) {
            paintTitleSprite(graphics);
            // The door is drawn only after the menu animation passes frame 11, and before the
            // menu, so the menu paints over it.
            if (mainMenu.currentFrame > 11) {
                doorSprite.paintImage(graphics, 0, 0, 0, 0, 0, 0);
            }
            mainMenu.setPosition(0, 0);
            mainMenu.paint(graphics);
            fillArray(curtainY << 24);
            drawTiled(graphics, 0, 0, 320, 240);
            return;
        }
        if (animationState == 7) {
            if (bonusAwarded) {
                drawScoreChart(graphics);
            } else {
                paintPlayfield(graphics);
            }
            paintFooter(graphics);
            drawFrame(graphics, 44, 46);
            return;
        }
        paintTitleSprite(graphics);
        if (mainMenu.currentFrame > 11) {
            doorSprite.paintImage(graphics, 0, 0, 0, 0, 0, 0);
        }
        mainMenu.setPosition(0, 0);
        mainMenu.paint(graphics);
        drawFrame(graphics, 44, 46);
    }

    private void updateMainMenu() {
        if (animationState == 0) {
            // The sound is skipped when bonusCount is 1.
            if (bonusCount != 1) {
                playSound(1);
            }
            audienceActor.setAnimation(1, 1);
            // Once the audience animation ends, the intro moves to state 2. It restarts the menu
            // animation at 14 and shows the greeting, with $$$ replaced by the short or full
            // player name.
            if (audienceActor.isAnimationDone()) {
                animationState = 2;
                animTimer = 14;
                mainMenu.reset();
                mainMenu.setAnimation(animTimer, 1);
                String label;
                if (bonusAwarded) {
                    label = strings[337];
                } else {
                    label = strings[187 + levelIndex];
                }
                String text;
                if (bonusAwarded) {
                    text = replaceAll(label, "$$$", playerNameFull);
                } else {
                    text = replaceAll(label, "$$$", playerName);
                }
                showMessage(-1, text, 220, 2);
            }
        } else if (animationState == 1) {
            curtainY -= 30;
            if (curtainY < 0) {
                animationState = 2;
                animTimer = 14;
                mainMenu.reset();
                mainMenu.setAnimation(animTimer, 1);
                String label = strings[187 + levelIndex];
                String text;
                if (bonusAwarded) {
                    text = replaceAll(label, "$$$", playerNameFull);
                } else {
                    text = replaceAll(label, "$$$", playerName);
                }
                showMessage(-1, text, 220, 2);
            }
        } else if (isKeyHeld(4294967296L, false)) {
            startGame();
        } else if (isKeyHeld(2147483712L, false)) {
            playSfx(8);
            if (offset + mode < entries.length) {
                mainMenu.reset();
                mainMenu.setAnimation(animTimer, 1);
                offset += mode;
            } else {
                advanceIntro();
            }
            stateTimer = 0;
        }
        // Runs on every update, whichever branch above was taken.
        advanceAnimator();
    }

    /**
     * Moves the intro script on by one key press. In bonus mode the states run 2, 3, 7, 8, 9, and
     * the next press loads the level; state 3 picks the puzzle. The menu animation is restarted
     * for every state except 7, which shows the puzzle instead.
     */
    private void advanceIntro() {
        stateTimer = 0;
        if (bonusAwarded) {
            if (animationState == 2) {
                showMessage(338, "", 206, 2);
                animationState = 3;
            } else if (animationState == 3) {
                pickSecret();
                animationState = 7;
            } else if (animationState == 7) {
                showMessage(339, "", 206, 2);
                animationState = 8;
            } else if (animationState == 8) {
                showMessage(340, "", 206, 2);
                animationState = 9;
            } else {
                loadLevel();
            }
            if (animationState != 7 && animationState <= 9) {
                animTimer = 14;
                mainMenu.reset();
                mainMenu.setAnimation(animTimer, 1);
                return;
            }
        } else if (animationState < 9) {
            if (animationState == 2) {
                String label;
                showMessage(-1, replaceAll(label = strings[188 + levelIndex], "$$$", playerName), 220, 2);
            } else if (animationState == 3) {
                showMessage(189 + levelIndex, "", 206, 2);
            } else if (animationState == 4) {
                showMessage(190 + levelIndex, "", 206, 2);
            } else if (animationState == 5) {
                showMessage(191 + levelIndex, "", 206, 2);
            } else if (animationState == 6) {
                pickSecret();
            } else if (animationState == 7) {
                showMessage(192 + levelIndex, "", 206, 2);
            } else if (animationState == 8) {
                if (bonusAwarded) {
                    showMessage(340, "", 206, 2);
                } else {
                    showMessage(193 + levelIndex, "", 206, 2);
                }
            }
            animationState++;
            if (animationState != 7) {
                animTimer = 14;
                mainMenu.reset();
                mainMenu.setAnimation(animTimer, 1);
                return;
            }
        } else {
            loadLevel();
        }
    }

    /**
     * resetPuzzle must run first because it sets currentLevel to -1, which this method then
     * replaces. Math.abs of a remainder by 24 gives a cell from 0 to 23.
     */
    private static void pickSecret() {
        resetPuzzle();
        int abs = Math.abs(random.nextInt() % 24);
        cellRevealed[abs] = true;
        enabledFlags[cellValues2[abs]] = true;
        currentLevel = cellValues2[abs];
        cursorOffset = abs;
        lastCol = abs + 1;
        // cursorOffset has to be set before shuffleSolution, which reads it to protect the chosen
        // cell.
        fillGridIndexes();
        shuffleSolution();
        // Old message lines are dropped before showMessage builds the new text, with ### replaced
        // by lastCol.
        entries = null;
        secretIndex = Math.abs(random.nextInt() % 6);
        String label;
        showMessage(-1, replaceAll(label = strings[201], "###", new StringBuffer().append("").append(lastCol).toString()),
                220, 2);
        stateTimer = 0;
        int unusedIndex = 0;
        int chosenVariant;
        // The bonus path takes variant and the normal path takes bonusLevel; a value of 1 restarts
        // femaleCharacter, and anything else restarts femaleSprite.
        if (bonusAwarded) {
            chosenVariant = variant;
        } else {
            chosenVariant = bonusLevel;
        }
        if (chosenVariant == 1) {
            femaleCharacter.reset();
            femaleCharacter.setAnimation(0, 1);
        } else {
            femaleSprite.reset();
            femaleSprite.setAnimation(0, 1);
        }
    }

    /**
     * Puts the puzzle counters back to their starting values, including defaultDelay at
     * difficultyCounts[0], which is 6.
     */
    private static void resetPuzzle() {
        maxScore = 0;
        guessed = false;
        difficultyLevel = 1;
        defaultDelay = difficultyCounts[0];
        levelIndex3 = 0;
        hintDelay = 0;
        stateTimer = 0;
        bonusTimer2 = 5;
        currentLevel = -1;
    }

    /**
     * Starts from menuTexts, then swaps the chosen cell's label with the one at answerSlot. Random
     * swaps follow that never touch cursorOffset as source or target, so the chosen cell keeps
     * answerSlot's label. System.arraycopy throws if menuTexts is shorter than cellLabelIds.
     */
    private static void shuffleSolution() {
        System.arraycopy(menuTexts, 0, cellLabelIds, 0, cellLabelIds.length);
        int first = cellLabelIds[cursorOffset];
        cellLabelIds[cursorOffset] = cellLabelIds[answerSlot];
        cellLabelIds[answerSlot] = first;
        int unusedCount = 0;
        for (int i = 0; i < cellLabelIds.length; i++) {
            int abs;
            if (i != cursorOffset && (abs = Math.abs(random.nextInt() % 24)) != cursorOffset) {
                int swap = cellLabelIds[i];
                cellLabelIds[i] = cellLabelIds[abs];
                cellLabelIds[abs] = swap;
            }
        }
    }

    /**
     * Bonus mode goes to step 9 and the normal game to step 2. firstRun is cleared before
     * setScreen, then paging is reset and the level message is wrapped to width 214.
     */
    private static void loadLevel() {
        firstRun = false;
        loadingStep = 1;
        if (bonusAwarded) {
            setScreen(9);
        } else {
            setScreen(2);
        }
        mode = 2;
        offset = 0;
        entries = null;
        entries = baseFont.wrapText(strings[78], 214);
        dialogPending = false;
        bonusTimer = 241;
        stage = 3;
    }

    /**
     * Curtain frame 4 shows the puzzle or chart, and the others show the title scene. Frame 0 adds
     * the fading curtain, frames 1 and 2 a band at y 168 clipped to panelHeight, and frame 4 the
     * footer.
     */
    private static void drawResultScreen(Graphics graphics) {
        if (curtainFrame == 4) {
            if (bonusAwarded) {
                drawScoreChart(graphics);
            } else {
                paintPlayfield(graphics);
            }
        } else {
            paintTitleSprite(graphics);
            if (mainMenu.currentFrame > 11) {
                doorSprite.paintImage(graphics, 0, 0, 0, 0, 0, 0);
            }
            mainMenu.setPosition(0, 0);
            mainMenu.paint(graphics);
        }
        if (curtainFrame == 0) {
            fillArray(curtainY << 24);
            drawTiled(graphics, 0, 0, 320, 240);
        } else if (curtainFrame != 1 && curtainFrame != 2) {
            if (curtainFrame == 4) {
                paintFooter(graphics);
            }
        } else {
            fillArray(-1879048192);
            drawTiled(graphics, 0, 168 - (panelHeight >> 1), 320, panelHeight);
            // The clip keeps the difficulty text inside the band as it opens and closes, and it is
            // reset to the full area right after.
            graphics.setClip(0, 168 - (panelHeight >> 1), 320, panelHeight);
            font.drawString(graphics, strings[173 + (difficultyLevel - 1)], 160, 168, 3);
            graphics.setClip(0, 0, 320, 240);
        }
        if (curtainFrame >= 3) {
            drawFrame(graphics, 44, 46);
        } else if (animTick % 10 > 5) {
            font.drawString(graphics, strings[59], 160, 213, 3);
        }
        advanceAnimator();
    }

    /**
     * Steps curtainFrame through the result sequence. At 0 the curtain lowers by 30 per update, at
     * 1 the band opens, at 2 it closes and a message is shown, and at 3 to 5 key presses page
     * through messages until beginGame.
     */
    private static void updateResultScreen() {
        if (curtainFrame == 0) {
            curtainY -= 30;
            if (curtainY < 0) {
                panelHeight = 0;
                curtainFrame = 1;
                playSound(5);
            }
        } else if (curtainFrame == 1) {
            panelHeight += 8;
            // The band grows by 8 per update and is clamped at 78, so the tenth update, which
            // would give 80, leaves it at 78.
            if (panelHeight >= 78) {
                panelHeight = 78;
            }
            // The mask -1L has every bit set, so it matches any bit tracked in the key mask.
            if (isKeyHeld(-1L, false)) {
                curtainFrame = 2;
            }
        } else if (curtainFrame == 2) {
            panelHeight -= 8;
            if (panelHeight < 0) {
                curtainFrame = 3;
                stateTimer = 0;
                animTimer = 14;
                mainMenu.reset();
                mainMenu.setAnimation(animTimer, 1);
                String label;
                // The ### in the message is replaced by a string picked by difficultyLevel.
                showMessage(-1, replaceAll(label = strings[218], "###", strings[231 + (difficultyLevel - 2)]), 206, 2);
            }
        } else if (curtainFrame == 3) {
            if (isKeyHeld(2147483712L, false)) {
                playSfx(8);
                stateTimer = 0;
                if (offset + mode < entries.length) {
                    mainMenu.reset();
                    mainMenu.setAnimation(animTimer, 1);
                    offset += mode;
                } else if (difficultyLevel > 1) {
                    curtainFrame = 5;
                    animTimer = 14;
                    mainMenu.reset();
                    mainMenu.setAnimation(animTimer, 1);
                    if (bonusAwarded) {
                        showMessage(340 + (difficultyLevel - 1), "", 206, 2);
                    } else {
                        showMessage(220, "", 206, 2);
                    }
                } else {
                    curtainFrame = 4;
                    if (bonusLevel == 1) {
                        femaleCharacter.reset();
                        femaleCharacter.setAnimation(0, 1);
                    } else {
                        femaleSprite.reset();
                        femaleSprite.setAnimation(0, 1);
                    }
                    int unusedIndex = 0;
                    secretIndex = Math.abs(random.nextInt() % 4);
                    showMessage(-1,
                            replaceAll(strings[201 + secretIndex],
                                    "###", new StringBuffer().append("").append(lastCol).toString()),
                            206, 2);
                }
            }
        } else if (curtainFrame == 4) {
            if (isKeyHeld(2147483712L, false)) {
                playSfx(8);
                stateTimer = 0;
                if (offset + mode < entries.length) {
                    // Each page turn at frame 4 restarts the character animation instead of the
                    // menu animation.
                    if (bonusLevel == 1) {
                        femaleCharacter.reset();
                        femaleCharacter.setAnimation(0, 1);
                    } else {
                        femaleSprite.reset();
                        femaleSprite.setAnimation(0, 1);
                    }
                    offset += mode;
                } else {
                    curtainFrame = 5;
                    animTimer = 14;
                    mainMenu.reset();
                    mainMenu.setAnimation(animTimer, 1);
                    if (bonusAwarded) {
                        showMessage(340 + (difficultyLevel - 1), "", 206, 2);
                    } else {
                        showMessage(220, "", 206, 2);
                    }
                }
            }
        } else if (curtainFrame == 5) {
            if (isKeyHeld(2147483712L, false)) {
                playSfx(8);
                stateTimer = 0;
                if (offset + mode < entries.length) {
                    mainMenu.reset();
                    mainMenu.setAnimation(animTimer, 1);
                    offset += mode;
                } else {
                    // Message lines are cleared before beginGame takes over.
                    entries = null;
                    beginGame();
                }
            }
        }
        // From frame 3 on, this key returns to step 5 at any time, with the menu index reset to 0.
        if (curtainFrame >= 3 && isKeyHeld(4294967296L, false)) {
            menuIndex = 0;
            setScreen(5);
        }
    }
}
