/*
 * Draws every screen of a MIDlet canvas using a large set of static and instance fields.
 * paintScreen switches on screen, then on nested sub-state fields (nextMenuState, subState,
 * gameState, nextScreen, playStep, rewardStep, resultStep, startStep, dialogMode) to choose what
 * to draw each frame. Sprites and fonts live in fields and are mostly loaded lazily, either in the
 * paint branch that needs them or one resource per frame in the loading sequence driven by
 * loadCounter. Wrapped text is cached in messages and lines, so code that changes the text to show
 * must set them back to null first. Some branches also read held keys or change screen while
 * painting, and every call ends with updateFrame.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class DisplayState extends Canvas implements Runnable {

    private static Display display;
    private static long lastTime = 0L;
    /**
     * Wrapped lines cached by screens 2 and 4 and drawn by drawMessage as an overlay. Both screens
     * fill it only when it is null, so the text wrapped first is reused until something sets it
     * back to null, as loading steps 0 and 4 do.
     */
    private static String[] messages;
    /**
     * Zero-based help page. Screen 22 shows it as helpPage + 1 out of 5 and wraps strings[145 +
     * helpPage], so values 0 to 4 reach strings[145] to strings[149].
     */
    private static int helpPage = 0;
    private static int selectedItem = 0;
    private static Random random = new Random();
    private static int volume = 2;
    private static int stage = 0;
    /**
     * Main font. Branches switch its style (0, 1 or 3) before drawing and most set it back to 0
     * afterwards, so a branch that leaves another style in place changes the look of text drawn
     * later.
     */
    private static Sprite textRenderer = null;
    /**
     * Read once when the class is initialized, through the MIDlet held in GloftAPOAL.midlet, so
     * that field must already be set before DisplayState is first used. Screen 15 splices this
     * value into the about text.
     */
    private static String appVersion = ((MIDlet) GloftAPOAL.midlet).getAppProperty("MIDlet-Version");
    private static boolean initialized = false;
    private static boolean newRecordSet = false;
    private static Sprite menuBackground = null;
    /**
     * Loaded from /GL the first time screen 0 is painted, then kept for later paints.
     */
    private Sprite backgroundSprite = null;
    /**
     * Optional panel drawn on screen 6; when it is null, nothing is drawn in its place.
     */
    private Sprite activePanel = null;
    private static Sprite smallFont = null;
    private static Sprite stageSprite = null;
    private static Sprite hudSprite = null;
    private static Sprite flashSprite = null;
    /**
     * Animation drawn by the stage and splash views. Loading step 6 points it at stageAnim. Those
     * views call it without a null check, so it must be assigned before they run.
     */
    private static SpriteAnim activeSprite = null;
    private static SpriteAnim stageAnim = null;
    private static SpriteAnim leftMeterAnim = null;
    private static SpriteAnim rightMeterAnim = null;
    private static Sprite buttonSprite = null;
    private static Sprite iconSprite = null;
    private static Sprite arrowSprite = null;
    private static Sprite frameSprite = null;
    private static Sprite numberSprite = null;
    private static Sprite panelSprite = null;
    private static Sprite tileSprite = null;
    private static Sprite loadingSprite = null;
    private static SpriteAnim loadingAnim = null;
    private static Sprite effectSprite = null;
    private static Sprite starSprite = null;
    private static Sprite uiSprite = null;
    private static SpriteAnim leftArrowAnim = null;
    private static SpriteAnim rightArrowAnim = null;
    private static SpriteAnim upArrowAnim = null;
    private static SpriteAnim downArrowAnim = null;
    private static Sprite titleSprite = null;
    private static Sprite logoSprite = null;
    private static Sprite audienceSprite = null;
    /**
     * Built in loading step 5 together with audienceBackAnim and reset on every pass through that
     * step.
     */
    private SpriteAnim audienceAnim = null;
    private static Sprite audienceBackSprite = null;
    private SpriteAnim audienceBackAnim = null;
    private static Sprite curtainSprite = null;
    private static Sprite lightSprite = null;
    private Sprite meterSprite = null;
    private Sprite barSprite = null;
    /**
     * One reveal animation per slot. In challenge mode the prompt check reads
     * slotAnims[chosenCards.length - 1], so chosenCards may hold at most seven entries; otherwise
     * slot 0 is read.
     */
    private SpriteAnim[] slotAnims = new SpriteAnim[7];
    private static Sprite cardSprite = null;
    private static Sprite boardSprite = null;
    private static Sprite backSprite = null;
    private static Sprite shadowSprite = null;
    private static SpriteAnim resultAnim = null;
    private static Sprite bonusSprite = null;
    private static SpriteAnim rewardAnim = null;
    /**
     * Sub-state of gameState 2: 1 draws the card board with its text, 2 draws the shadowed panel,
     * and any other value draws nothing.
     */
    private static int nextScreen = 1;
    /**
     * Index into cardThresholds for the reward view. It starts at -1 and is passed through
     * Math.abs, so -1 reads entry 1. Values above 2 have their threshold multiplied by 100.
     */
    private static int prizeIndex = -1;
    /**
     * Card drawn in result step 2 as frame chosenIndex + 24, unless overrideIndex is set.
     */
    private static int chosenIndex = -1;
    /**
     * One-based. Both levelSizes[difficulty - 1] and strings[173 + difficulty - 1] depend on it,
     * so it must stay between 1 and the nine entries of levelSizes.
     */
    private static int difficulty = 1;
    /**
     * Card count per difficulty. Combined with cardsLeft, gameState 2 derives how many cards are
     * already used: difficulty 2 (size 5) with cardsLeft 3 gives index 2, which shows
     * strings[183].
     */
    private static final int[] levelSizes = {6, 5, 4, 3, 1, 1, 1, 1, 1};
    /**
     * Starts at the size for difficulty 1, which is 6.
     */
    private static int cardsLeft = levelSizes[0];
    private static int lastCard = 0;
    private static int gameMode = 1;
    /**
     * Counter for the blinking prompts. Text drawn when cursor % 10 > 5 appears for 4 of every 10
     * values (6 to 9) and is hidden for the other 6.
     */
    private static int cursor;
    /**
     * Device size, used in dialogMode 3 to choose how Dialog.pixels is drawn.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Top-level selector for paintScreen. A value with no case draws nothing but still reaches
     * updateFrame.
     */
    private static int screen = 0;
    private static Sprite markerSprite = null;
    private static SpriteAnim markerAnim = null;
    /**
     * Pairs of (index into bodySprites, animation frame) per level: level n uses entries 2n and 2n
     * + 1, and entries 20 and 21 hold the picture shown for locked items.
     */
    private static int[] levelSpriteIds;
    /**
     * Price per level. Screen 30 compares it with coins to decide whether an item is locked and
     * which right soft key appears.
     */
    private static int[] costTable;
    /**
     * Per-level string indices for the label drawn in the title bar of screen 30.
     */
    private static int[] bonusSlots;
    /**
     * Per-level string indices for the scrolling hint on screen 30; entry 10 is the hint used for
     * locked items.
     */
    private static int[] hintIds;
    /**
     * Per-level counts on screen 30. A positive value unlocks the item whatever the coins, and it
     * is shown as X followed by the count.
     */
    private static byte[] binaryData;
    private static long totalScore;
    private static Sprite[] bodySprites;
    private static int currentLevel;
    /**
     * Left edge of the scrolling hint on screen 30. Every paint moves it left by tickerSpeed, and
     * it returns to 240 once the text is fully past the left edge.
     */
    private static int tickerX;
    private static int tickerSpeed;
    /**
     * Sub-state of screen 9 that selects the phase to draw.
     */
    private static int gameState;
    private static int stateTimer;
    private static int introStep;
    private static boolean needsRedraw;
    /**
     * Shifted into bits 24 to 31 for full-screen overlays. Values 0 to 255 fit the top byte: for
     * example, 128 gives 0x80000000 with the lower 24 bits zero.
     */
    private static int fadeAlpha;
    private static int fadeTarget;
    private static int startStep;
    private static int playStep;
    /**
     * Shown whole below 100 and divided by 100 otherwise. Its hundreds are compared with
     * targetScores[level - 1].
     */
    private static int currentScore;
    private boolean fireHeld = false;
    /**
     * Height of the band centred on y = 168 that reveals the difficulty title while startStep is 1
     * or 2.
     */
    private static int bandHeight;
    /**
     * Once set, the meter marker is drawn standing still and the right soft key changes from 45 to
     * 46.
     */
    private static boolean stopped;
    /**
     * Chooses where the still marker sits: its right edge at x = 194, or its left edge at x = 46.
     * The two positions mirror each other about x = 120.
     */
    private static boolean alignRight;
    private static int[] cardThresholds;
    private static int revealProgress;
    private int selectedOption = 0;
    /**
     * One-shot flag for gameState 3 in gameMode 2. Background, header and slide are drawn only on
     * a frame where it is set, and it is cleared right after.
     */
    private static boolean redrawBackground;
    private static int textY;
    private int resultStep = 1;
    /**
     * The value -1 means no override. Any other value replaces chosenIndex for the card drawn in
     * result step 2.
     */
    private int overrideIndex = -1;
    private static int cardX;
    private static int cardY;
    private static int rewardStep;
    /**
     * Balance shown on screens 12, 29 and 30. The zero string is chosen only when coinsExtra is
     * also 0.
     */
    private static long coins;
    private static int coinsExtra;
    private static long bestCoins;
    private static int bestCoinsExtra;
    /**
     * Step of the confirmation on nextMenuState 8: 0 shows strings[525] and 1 shows strings[527].
     */
    private int choice = 0;
    /**
     * Rectangle passed to drawMessage when the cached overlay text is drawn.
     */
    private static int messageX;
    private static int messageY;
    private static int messageWidth;
    private static int messageHeight;
    private static Sprite bgSprite2;
    private static SpriteAnim previewAnim;
    private static Sprite splashSprite;
    /**
     * Step of the loading sequence on nextMenuState 4. It advances once per paint, and the loading
     * view is drawn only while it is below 9.
     */
    private static int loadCounter;
    private static Sprite scoreSprite;
    private static Sprite headerSprite;
    private static SpriteAnim scoreAnim;
    /**
     * Vertical scroll of the about text, which is drawn at y = 160 - scrollOffset. The start value
     * of -160 therefore puts it at y = 320, the bottom of the 320-pixel screen.
     */
    private int scrollOffset = -160;
    /**
     * Wrapped help page. It is built only when null, so it must be cleared whenever helpPage
     * changes.
     */
    private String[] lines;
    /**
     * On screen 12, 0 draws the records table and any other value draws the score graph.
     */
    private int optionIndex = 0;
    /**
     * Chooses between current values (coins, coinsExtra, bestSeconds, bestHits) and best values
     * for the records table. Together with newRecordSet it can also show the prompt band in
     * view-only mode.
     */
    private static boolean confirmed;
    private static boolean recordsViewOnly;
    /**
     * The value 1 selects frame 48 as the card's base in result step 2; any other value selects
     * frame 49.
     */
    private static int cardFace;
    private static int bestSeconds;
    private static int bestHits;
    private static int bestRecord2;
    private static int bestRecord3;
    /**
     * Indexed by level - 1, so level must be at least 1 whenever showTarget is set.
     */
    private static int[] targetScores;
    /**
     * Sub-state of screen 8.
     */
    private static int nextMenuState;
    /**
     * Sub-state of nextMenuState 2.
     */
    private static int subState;
    private static int level;
    /**
     * Set by loading step 8, the last numbered step of the sequence.
     */
    private static boolean loadingDone;
    private static boolean showTarget;
    /**
     * Switches many branches between variant B and variant A, between the slider and the card
     * column, and between altScore and currentScore.
     */
    private static boolean challengeMode;
    private int[] chosenCards;
    private int pageMode = 1;
    /**
     * Score used by the reward view instead of currentScore in challenge mode.
     */
    private int altScore = 0;
    /**
     * In challenge mode, play step 7 draws the reward animation only while this is set.
     */
    private boolean dirty = false;
    /**
     * Text table indexed by number throughout paintScreen; every index used here must exist in it.
     */
    private static String[] strings;
    private static Dialog dialog;
    /**
     * Toggles on successive dialogMode 1 frames. A frame that draws the soft keys sets it while
     * dialogTimeout is positive, and the next frame requests a repaint and clears it.
     */
    private static boolean dialogClosing;
    private static int dialogMode;
    private int dialogTimeout = 10;
    /**
     * Destination position of Dialog.pixels when it is drawn in dialogMode 3.
     */
    private static int scrollOffsetX;
    private static int scrollOffsetY;
    /**
     * Top-left corner of the 60 by 60 selection box in dialogMode 3.
     */
    private static int cursorX;
    private static int cursorY;

    /**
     * Paints one frame for the current screen and its sub-state. Besides drawing, it reads and
     * sometimes advances state (loading steps, ticker position, confirmation choice, overlay
     * keys), so each call counts as one frame. Every path ends with updateFrame.
     */
    private void paintScreen(Graphics gOut) {
        switch (screen) {
            case 0:
                fillWhite(gOut);
                // Loaded once and reused. openResource and closeStream bracket loadLayer, so the
                // stream is open only while the layer is read.
                if (backgroundSprite == null) {
                    openResource("/GL");
                    backgroundSprite = loadLayer(0, 0);
                    closeStream();
                }
                backgroundSprite.drawFrame(gOut, 0, 120, 160, 0, 0, 0);
                break;
            case 1:
                loadStep(gOut);
                break;
            case 2:
                fillWhite(gOut);
                textRenderer.setStyle(0);
                // Wrapped to 240 pixels only on the first paint. Screen 4 caches in the same
                // field, so messages must be null on entry for this text to appear.
                if (messages == null) {
                    messages = textRenderer.wrapLines(strings[62], 240);
                }
                drawScrollableList(gOut, messages, 14, 3, textRenderer, false);
                break;
            case 3:
                fillWhite(gOut);
                splashSprite.drawFrame(gOut, 0, 120, 160, 0, 0, 0);
                break;
            case 4:
                fillWhite(gOut);
                textRenderer.setStyle(0);
                if (messages == null) {
                    messages = textRenderer.wrapLines(strings[61], 240);
                }
                drawScrollableList(gOut, messages, 14, 3, textRenderer, false);
                break;
            case 6:
                // Soft keys are drawn first, so the optional panel and the blinking strings[59]
                // prompt at y = 284 land on top of them.
                drawSoftKeys(gOut, 46, 46);
                if (activePanel != null) {
                    activePanel.drawFrame(gOut, 0, 0, 0, 0, 0, 0);
                }
                textRenderer.setStyle(3);
                // blinking prompt
                if (cursor % 10 > 5) {
                    textRenderer.drawString(gOut, strings[59], 120, 284, 3);
                }
                textRenderer.setStyle(0);
                break;
            case 7:
                drawMenu(gOut);
                break;
            case 8:
                // nextMenuState picks the view: 1 the grid, 2 the level intro, 4 the loading
                // sequence, 8 the confirmation.
                switch (nextMenuState) {
                    case 1:
                        drawGrid(gOut);
                        break;
                    case 2:
                        // subState 0 and 1 fall through to the level panel below, 6 shows only the
                        // audience, and every other value shows the menu background with the stage
                        // animation.
                        if (subState != 0 && subState != 1) {
                            if (subState == 6) {
                                fillBlack(gOut);
                                audienceBackAnim.draw(gOut);
                                audienceAnim.draw(gOut);
                                break;
                            }
                            // Falls back to a black fill when the menu background is not loaded
                            // yet.
                            if (menuBackground != null) {
                                menuBackground.drawAnimFrame(gOut, 0, 0, 120, 160, 0, 0, 0);
                            } else {
                                fillBlack(gOut);
                            }
                            // subState 7 skips the stage animation and only fades over the
                            // background.
                            if (subState != 7) {
                                activeSprite.setPosition(0, 0);
                                activeSprite.draw(gOut);
                            }
                            // States 2 and 7 dim the screen by fadeAlpha. States above 3 (other
                            // than 6 and 7, which are handled earlier) show soft keys 44 and 46
                            // instead.
                            if (subState == 2 || subState == 7) {
                                fillPattern(fadeAlpha << 24);
                                fillClipped(gOut, 0, 0, 240, 320);
                            } else if (subState > 3) {
                                drawSoftKeys(gOut, 44, 46);
                            }
                            break;
                        }
                        drawShadowPanel(gOut);
                        drawBorderlessPanel(gOut, 6, 110, 226, 50, true, 90);
                        textRenderer.setStyle(0);
                        // The panel reads strings[155], then " :  ", then the level number,
                        // centred at (120, 135).
                        textRenderer.drawString(gOut, new StringBuffer().append(
                                strings[155]).append(" :  ")
                                .append(level).toString(), 120, 135, 3);
                        // subState 0 waits with the blinking prompt, while subState 1 fades the
                        // panel by fadeAlpha.
                        if (subState == 0) {
                            if (cursor % 10 > 5) {
                                textRenderer.drawString(gOut, strings[59], 120, 286, 17);
                            }
                        } else {
                            fillPattern(fadeAlpha << 24);
                            fillClipped(gOut, 0, 0, 240, 320);
                        }
                        break;
                    case 4:
                        fillBlack(gOut);
                        // The test uses loadCounter before this frame's increment. The loading
                        // animation is used once loaded, and a progress bar otherwise.
                        if (loadCounter < 9) {
                            if (loadingSprite != null && loadingAnim != null) {
                                // The style is saved and restored so the loading text leaves the
                                // font as the caller had it.
                                int style = textRenderer.getStyle();
                                textRenderer.setStyle(3);
                                textRenderer.drawString(gOut, strings[17], 120, 117, 3);
                                textRenderer.setStyle(style);
                                loadingAnim.setAnimation(0, 0);
                                loadingAnim.setPosition(120, 160);
                                loadingAnim.draw(gOut);
                            } else {
                                drawProgressBar(gOut, 34);
                            }
                        }
                        // one loading step per frame
                        switch (loadCounter++) {
                            // Step 0 frees the previous screen's data and cached text. Steps 1 to
                            // 3 have no work but still take one frame each.
                            case 0:
                                releaseScreenData();
                                messages = null;
                                bodySprites = null;
                                bgSprite2 = null;
                                if (previewAnim != null) {
                                    previewAnim = null;
                                }
                                break;
                            case 4:
                                // Cleared again so nothing cached since step 0 is carried into the
                                // next screen.
                                messages = null;
                                break;
                            case 5:
                                // Each resource is loaded only when its sprite is null, so a later
                                // pass through the sequence reuses it, while the animations are
                                // reset on every pass.
                                if (audienceSprite == null) {
                                    openResource("/AUDIENCE");
                                    audienceSprite = loadLayer(0, 0);
                                    audienceAnim = new SpriteAnim(audienceSprite);
                                    // Layer 1 of the same open resource becomes the back layer, so
                                    // both layers are read before closeStream.
                                    audienceBackSprite = loadLayer(1, 0);
                                    audienceBackAnim = new SpriteAnim(audienceBackSprite);
                                    audienceBackSprite.setMode(2);
                                    closeStream();
                                }
                                audienceAnim.reset();
                                audienceBackAnim.reset();
                                break;
                            case 6:
                                if (stageSprite == null) {
                                    openResource("/W");
                                    stageSprite = loadLayer(0, 0);
                                    stageAnim = new SpriteAnim(stageSprite);
                                    stageAnim.setPosition(0, 0);
                                    closeStream();
                                }
                                // activeSprite is pointed at the stage animation on every pass,
                                // even when the stage was already loaded.
                                activeSprite = stageAnim;
                                if (hudSprite == null) {
                                    openResource("/HB");
                                    hudSprite = loadLayer(0, 0);
                                    hudSprite.setMode(2);
                                    closeStream();
                                }
                                break;
                            case 7:
                                if (menuBackground == null) {
                                    openResource("/MMG");
                                    menuBackground = loadLayer(0, 0);
                                    menuBackground.setMode(2);
                                    closeStream();
                                }
                                menuBackground.setStyle(0);
                                break;
                            case 8:
                                // Last step. Later counter values hit default and do nothing while
                                // the counter keeps rising.
                                loadingDone = true;
                                break;
                            default:
                                break;
                        }
                        drawSoftKeys(gOut, 46, 46);
                        break;
                    case 8: {
                        drawBackground(gOut);
                        textRenderer.setStyle(3);
                        String msg = null;
                        // choice selects the message; any other value leaves msg null.
                        if (choice == 0) {
                            msg = textRenderer.formatText(strings[525], 220);
                        } else if (choice == 1) {
                            msg = textRenderer.formatText(strings[527], 220);
                        }
                        textRenderer.drawTextBlock(gOut, msg, 120, 160, 3);
                        // Keys are read during paint. Confirming on choice 0 advances to choice 1
                        // when Overlay.wasPressed() is true and otherwise returns to screen 7;
                        // confirming on choice 1 starts a new game.
                        if (isKeyHeld(32768, false)) {
                            if (choice == 0) {
                                if (Overlay.wasPressed()) {
                                    choice++;
                                } else {
                                    setScreen(7);
                                }
                            } else if (choice == 1) {
                                startNewGame();
                            }
                        }
                        drawSoftKeys(gOut, 42, 46);
                        textRenderer.setStyle(0);
                        break;
                    }
                    default:
                        break;
                }
                // The cached overlay text is drawn on top of menu states 2, 5 and 6 whenever
                // messages holds lines.
                if ((nextMenuState == 2 || nextMenuState == 5 || nextMenuState == 6)
                        && messages != null) {
                    drawMessage(gOut, messageX, messageY, messageWidth, messageHeight);
                }
                break;
            case 9:
                // gameState picks the phase of screen 9.
                switch (gameState) {
                    case 0:
                        // introStep 0 shows the audience, 1 the splash under a fade, 7 the result
                        // variant with counters, and every other value the splash with soft keys.
                        if (introStep == 0) {
                            fillBlack(gOut);
                            audienceBackAnim.draw(gOut);
                            audienceAnim.draw(gOut);
                        } else if (introStep == 1) {
                            drawSplash2(gOut);
                            // The flash frame is added only once the stage animation's sequence
                            // index passes 11.
                            if (activeSprite.getSequenceIndex() > 11) {
                                flashSprite.drawFrame(gOut, 0, 0, 0, 0, 0, 0);
                            }
                            activeSprite.setPosition(0, 0);
                            activeSprite.draw(gOut);
                            fillPattern(fadeAlpha << 24);
                            fillClipped(gOut, 0, 0, 240, 320);
                        } else if (introStep == 7) {
                            if (challengeMode) {
                                drawVariantB(gOut);
                            } else {
                                drawVariantA(gOut);
                            }
                            drawCounters(gOut);
                            drawSoftKeys(gOut, 44, 46);
                        } else {
                            drawSplash2(gOut);
                            if (activeSprite.getSequenceIndex() > 11) {
                                flashSprite.drawFrame(gOut, 0, 0, 0, 0, 0, 0);
                            }
                            activeSprite.setPosition(0, 0);
                            activeSprite.draw(gOut);
                            drawSoftKeys(gOut, 44, 46);
                        }
                        break;

                    case 2:
                        // nextScreen chooses between the board with its text (1) and the panel
                        // (2).
                        switch (nextScreen) {
                            case 1: {
                                if (audienceSprite != null) {
                                    audienceBackSprite.drawAnimFrame(gOut, 4, 0, 0, 0, 0, 0, 0);
                                    audienceSprite.drawAnimFrame(gOut, 4, 0, 0, 0, 0, 0, 0);
                                } else {
                                    fillBlack(gOut);
                                }
                                // Number of cards already used at this difficulty. For example,
                                // difficulty 1 (size 6) with cardsLeft 6 gives 0, which shows
                                // strings[181].
                                int idx = levelSizes[difficulty - 1] - cardsLeft;
                                String msg = textRenderer.formatText(strings[idx + 181], 220);
                                textRenderer.setStyle(0);
                                // The text is centred at x = 120 and y = textY - 20, using its
                                // full length.
                                textRenderer.drawSubstring(gOut, msg, 120,
                                        textY - 40 + 20, 3, 0, msg.length());
                                headerSprite.drawFrame(gOut, 0, 120, 0, 0, 0, 0);
                                // A full-width area 180 high from y = 120 is filled and then
                                // covered in colour 0 from y = 121, 178 high. This leaves
                                // one-pixel lines at y = 120 and y = 299 framing the board.
                                gOut.setColor(16777215);
                                gOut.fillRect(0, 120, 240, 180);
                                gOut.setColor(0);
                                gOut.fillRect(0, 121, 240, 178);
                                drawBoard(gOut);
                                textRenderer.setStyle(3);
                                drawSoftKeys(gOut, 44, 45);
                                textRenderer.setStyle(0);
                                break;
                            }
                            case 2:
                                drawShadowPanel(gOut);
                                paintPanel(gOut);
                                break;
                            default:
                                break;
                        }
                        break;

                    case 3:
                        // gameMode 1 redraws background, header and slide on every frame. gameMode
                        // 2 redraws them only on a frame where redrawBackground is set.
                        if (gameMode == 1) {
                            drawBackground(gOut);
                            drawHeader(gOut);
                            drawSlide(gOut);
                        }
                        if (gameMode == 2) {
                            if (redrawBackground) {
                                drawBackground(gOut);
                                if (!challengeMode) {
                                    drawHeader(gOut);
                                }
                                drawSlide(gOut);
                                if (!challengeMode) {
                                    // Outside challenge mode, the message overlay is turned off
                                    // together with this redraw; challenge mode keeps it.
                                    needsRedraw = false;
                                }
                                redrawBackground = false;
                            }
                            if (challengeMode) {
                                drawSlider(gOut);
                            } else {
                                drawCardColumn(gOut, lastCard, 0);
                            }
                            // The prompt waits for the reveal animation of the last chosen card in
                            // challenge mode (slot chosenCards.length - 1), or slot 0 otherwise,
                            // and for revealProgress to reach 105.
                            int idx = 0;
                            if (challengeMode && chosenCards != null) {
                                idx = chosenCards.length - 1;
                            }
                            if (slotAnims[idx].isFinished() && revealProgress >= 105) {
                                drawSoftKeys(gOut, 40, 46);
                            }
                        }
                        break;

                    case 4:
                        // Steps 7 and 9 show the result variant with counters, and all other steps
                        // show the splash with the stage animation.
                        if (playStep != 7 && playStep != 9) {
                            drawSplash2(gOut);
                            if (activeSprite.getSequenceIndex() > 11) {
                                flashSprite.drawFrame(gOut, 0, 0, 0, 0, 0, 0);
                            }
                            activeSprite.setPosition(0, 0);
                            activeSprite.draw(gOut);
                        } else if (playStep == 7 || playStep == 9) {
                            if (challengeMode) {
                                drawVariantB(gOut);
                            } else {
                                drawVariantA(gOut);
                            }
                            drawCounters(gOut);
                        }
                        // Every listed step draws soft keys: steps 1 and 2 use right key 43, and
                        // the rest mostly use 46.
                        switch (playStep) {
                            case 1:
                                drawSoftKeys(gOut, 44, 43);
                                break;

                            case 2:
                                drawSoftKeys(gOut, 44, 43);
                                break;

                            case 3:
                                drawSoftKeys(gOut, 44, 46);
                                break;

                            case 4:
                                drawSoftKeys(gOut, 44, 46);
                                break;

                            case 5:
                                // Step 5 also marks fire as held each time it is drawn.
                                fireHeld = true;
                                drawSoftKeys(gOut, 44, 46);
                                break;

                            case 6:
                                drawSoftKeys(gOut, 44, 46);
                                break;

                            case 7:
                                if (challengeMode) {
                                    if (dirty) {
                                        rewardAnim.setPosition(0, 160);
                                        rewardAnim.draw(gOut);
                                        if (rewardAnim.isFinished() && cursor % 10 > 5) {
                                            textRenderer.drawString(gOut, strings[140], 120, 292, 3);
                                        }
                                    }
                                } else if (scoreAnim.isFinished()) {
                                    scoreSprite.drawAnimFrame(gOut, 1, scoreAnim.frame,
                                            120, 10, 0, 0, 0);
                                    String scoreText;
                                    // Below 100 the score is shown as is; from 100 it is shown
                                    // divided by 100. For example, 57 shows "57" and 12345 shows
                                    // "123" before formatScore.
                                    if (currentScore < 100) {
                                        scoreText = new StringBuffer().append("").append(currentScore).toString();
                                    } else {
                                        scoreText = new StringBuffer().append("").append(currentScore / 100).toString();
                                    }
                                    String score = formatScore(scoreText);
                                    // The score is centred vertically on the frame: y is 10 plus
                                    // half the frame height.
                                    textRenderer.drawString(gOut, score, 120,
                                            10 + (scoreSprite.frameHeight(scoreSprite.frameIndex(1, scoreAnim.frame)) >> 1),
                                            3);
                                    if (showTarget) {
                                        int w1 = scoreSprite.frameWidth(scoreSprite.frameIndex(1, scoreAnim.frame));
                                        int h1 = scoreSprite.frameHeight(scoreSprite.frameIndex(1, scoreAnim.frame));
                                        // Subtraction binds before the shift, so x1 = (240 - w1) /
                                        // 2. For w1 = 180 that gives x1 = 30 and a strip 180 wide,
                                        // just below the frame.
                                        int x1 = 240 - w1 >> 1;
                                        fillPattern(-872415232);
                                        fillClipped(gOut, x1, h1 + 10, 240 - (x1 << 1),
                                                smallFont.frameHeight(0) + 1);
                                        // Style 1 marks a met target and style 2 a missed one;
                                        // style 1 is restored after drawing. For example,
                                        // currentScore 4599 against a target of 45 gives 45 >= 45,
                                        // so style 1.
                                        if (currentScore / 100 >= targetScores[level - 1]) {
                                            smallFont.setStyle(1);
                                        } else {
                                            smallFont.setStyle(2);
                                        }
                                        // The line reads strings[158], a space, and the target
                                        // formatted by formatPrice.
                                        String s2 = new StringBuffer()
                                                .append(strings[158])
                                                .append(" ")
                                                .append(formatPrice(new StringBuffer().append("")
                                                        .append(targetScores[level - 1]).toString()))
                                                .toString();
                                        smallFont.drawString(gOut, s2, 120, h1 + 10 + 1, 1);
                                        smallFont.setStyle(1);
                                    }
                                } else {
                                    scoreAnim.draw(gOut);
                                }
                                if (challengeMode) {
                                    drawSoftKeys(gOut, 44, 46);
                                } else {
                                    // The meter base is frame 0 of animation 8, centred at (120,
                                    // 203), with both meter animations over it.
                                    meterSprite.drawAnimFrame(gOut, 8, 0, 120, 203, 0, 0, 0);
                                    leftMeterAnim.draw(gOut);
                                    rightMeterAnim.draw(gOut);
                                    // The marker animates only after both meter animations finish
                                    // and while the meter is not stopped; otherwise it is drawn
                                    // still at the side chosen by alignRight.
                                    if (leftMeterAnim.isFinished() && rightMeterAnim.isFinished() && !stopped) {
                                        markerAnim.draw(gOut);
                                    } else if (alignRight) {
                                        // Subtracting the frame width puts the marker's right edge
                                        // at x = 194.
                                        markerSprite.drawAnimFrame(gOut, 0, 0,
                                                194 - markerSprite.frameWidth(markerSprite.frameIndex(0, 0)),
                                                200, 0, 0, 0);
                                    } else {
                                        markerSprite.drawAnimFrame(gOut, 0, 0, 46, 200, 0, 0, 0);
                                    }
                                    if (!stopped) {
                                        drawSoftKeys(gOut, 44, 45);
                                    } else {
                                        drawSoftKeys(gOut, 44, 46);
                                    }
                                }
                                break;

                            case 8:
                                drawSoftKeys(gOut, 44, 46);
                                break;

                            case 9:
                                // Step 9 repeats the meter drawing of step 7 without the score,
                                // and challenge mode shows only the soft keys.
                                if (!challengeMode) {
                                    meterSprite.drawAnimFrame(gOut, 8, 0, 120, 203, 0, 0, 0);
                                    leftMeterAnim.draw(gOut);
                                    rightMeterAnim.draw(gOut);
                                    if (leftMeterAnim.isFinished() && rightMeterAnim.isFinished() && !stopped) {
                                        markerAnim.draw(gOut);
                                    } else if (alignRight) {
                                        markerSprite.drawAnimFrame(gOut, 0, 0,
                                                194 - markerSprite.frameWidth(markerSprite.frameIndex(0, 0)),
                                                200, 0, 0, 0);
                                    } else {
                                        markerSprite.drawAnimFrame(gOut, 0, 0, 46, 200, 0, 0, 0);
                                    }
                                    if (!stopped) {
                                        drawSoftKeys(gOut, 44, 45);
                                    } else {
                                        drawSoftKeys(gOut, 44, 46);
                                    }
                                } else {
                                    drawSoftKeys(gOut, 44, 46);
                                }
                                break;

                            case 10:
                                drawSoftKeys(gOut, 44, 46);
                                break;

                            case 11:
                                // Below 8 the fade is skipped entirely.
                                if (fadeAlpha >= 8) {
                                    fillPattern(fadeAlpha << 24);
                                    fillClipped(gOut, 0, 0, 240, 320);
                                }
                                drawSoftKeys(gOut, 44, 46);
                                break;

                            case 12: {
                                // A band from y = 240 to 275 holds strings[364] centred at y =
                                // 257.
                                fillPattern(-1728053248);
                                fillClipped(gOut, 0, 240, 240, 35);
                                textRenderer.drawString(gOut, strings[364], 120, 257, 3);
                                int textWidth = textRenderer.stringWidth(strings[364]);
                                int h2 = uiSprite.frameHeight(uiSprite.frameIndex(26, 0));
                                // The icon starts at the text's right end (120 plus half its
                                // width) and is centred vertically in the 35-pixel band. For a
                                // frame 15 high, y = 240 + 10 = 250.
                                uiSprite.drawAnimFrame(gOut, 26, 0, 120 + (textWidth >> 1),
                                        240 + (35 - h2 >> 1), 0, 0, 0);
                                drawSoftKeys(gOut, 44, 46);
                                break;
                            }

                            default:
                                break;
                        }
                        break;

                    case 5:
                        paintMenu(gOut);
                        break;

                    case 7: {
                        // The shadow panel is skipped for steps 2, 3 and 4, which paint the whole
                        // screen themselves.
                        if (rewardStep != 3 && rewardStep != 2 && rewardStep != 4) {
                            drawShadowPanel(gOut);
                        }
                        int score = currentScore;
                        // Challenge mode reports altScore in place of currentScore.
                        if (challengeMode) {
                            score = altScore;
                        }
                        int offset = 0;
                        int total;
                        // Thresholds above index 2 are scaled by 100. For example, prizeIndex 4
                        // with cardThresholds[4] = 50 gives 5000, while prizeIndex -1 reads
                        // cardThresholds[1] unscaled.
                        if (prizeIndex > 2) {
                            total = cardThresholds[Math.abs(prizeIndex)] * 100;
                        } else {
                            total = cardThresholds[Math.abs(prizeIndex)];
                        }
                        int[] values = {total, score};
                        // Step 1 shows strings[160] with the panel, 2 the loading view, 3 and 4
                        // the title with the stage animation, and 5 the result animation.
                        if (rewardStep == 1) {
                            textRenderer.setStyle(3);
                            String s = textRenderer.formatText(strings[160], 220);
                            textRenderer.drawSubstring(gOut, s, 120, 40, 3, 0, s.length());
                            paintPanel(gOut);
                        } else if (rewardStep == 2) {
                            fillBlack(gOut);
                            int style = textRenderer.getStyle();
                            textRenderer.setStyle(3);
                            textRenderer.drawString(gOut, strings[17], 120, 117, 3);
                            textRenderer.setStyle(style);
                            loadingAnim.setAnimation(0, 0);
                            loadingAnim.setPosition(120, 160);
                            loadingAnim.draw(gOut);
                        } else if (rewardStep == 3 || rewardStep == 4) {
                            drawTitle(gOut);
                            activeSprite.setPosition(0, 0);
                            activeSprite.draw(gOut);
                        } else if (rewardStep == 5) {
                            resultAnim.draw(gOut);
                        }
                        // The loading view of step 2 is the only one drawn without soft keys.
                        if (rewardStep != 2) {
                            drawSoftKeys(gOut, 44, 46);
                        }
                        textRenderer.setStyle(0);
                        break;
                    }

                    case 8:
                        // resultStep 1 shows the board over variant A, 2 the chosen card, and 3
                        // the reward animation over variant B.
                        switch (resultStep) {
                            case 1:
                                drawVariantA(gOut);
                                drawCounters(gOut);
                                headerSprite.drawFrame(gOut, 0, 120, 0, 0, 0, 0);
                                // The same framed board as nextScreen 1, except the frame line is
                                // filled through fillPattern and fillClipped rather than setColor.
                                fillPattern(Integer.MAX_VALUE);
                                fillClipped(gOut, 0, 120, 240, 180);
                                gOut.setColor(0);
                                gOut.fillRect(0, 121, 240, 178);
                                drawBoard(gOut);
                                textRenderer.setStyle(0);
                                drawSoftKeys(gOut, 44, 46);
                                break;

                            case 2: {
                                needsRedraw = false;
                                if (challengeMode) {
                                    drawVariantB(gOut);
                                } else {
                                    drawVariantA(gOut);
                                }
                                // overrideIndex, when not -1, wins over chosenIndex.
                                int idx = chosenIndex;
                                if (overrideIndex != -1) {
                                    idx = overrideIndex;
                                }
                                // The base frame (48 or 49, by cardFace) is drawn first, then the
                                // card's own frame idx + 24 on top at the same position.
                                if (cardFace == 1) {
                                    cardSprite.drawAnimFrame(gOut, 48, 0, cardX, cardY, 0, 0, 0);
                                } else {
                                    cardSprite.drawAnimFrame(gOut, 49, 0, cardX, cardY, 0, 0, 0);
                                }
                                cardSprite.drawAnimFrame(gOut, idx + 24, 0, cardX, cardY, 0, 0, 0);
                                // The prompt band appears only once cardX has reached 129 or less.
                                if (cardX <= 129) {
                                    fillPattern(Integer.MAX_VALUE);
                                    fillClipped(gOut, 0, 270, 240, 28);
                                    fillPattern(-1308622848);
                                    fillClipped(gOut, 0, 271, 240, 26);
                                    textRenderer.setStyle(3);
                                    if (cursor % 10 > 5) {
                                        textRenderer.drawString(gOut, strings[140], 120, 284, 3);
                                    }
                                }
                                drawSoftKeys(gOut, 44, 46);
                                break;
                            }

                            case 3:
                                drawVariantB(gOut);
                                drawCounters(gOut);
                                rewardAnim.setPosition(0, 160);
                                rewardAnim.draw(gOut);
                                textRenderer.setStyle(0);
                                drawSoftKeys(gOut, 44, 46);
                                break;

                            default:
                                break;
                        }
                        break;

                    case 10:
                        // Only pageMode 1 draws anything.
                        switch (pageMode) {
                            case 1:
                                drawPage(gOut);
                                break;
                            default:
                                break;
                        }
                        break;

                    case 11:
                        // Step 4 shows the result variant; all other steps show the splash with
                        // the stage animation.
                        if (startStep == 4) {
                            if (challengeMode) {
                                drawVariantB(gOut);
                            } else {
                                drawVariantA(gOut);
                            }
                        } else {
                            drawSplash2(gOut);
                            if (activeSprite.getSequenceIndex() > 11) {
                                flashSprite.drawFrame(gOut, 0, 0, 0, 0, 0, 0);
                            }
                            activeSprite.setPosition(0, 0);
                            activeSprite.draw(gOut);
                        }
                        // Step 0 fades by fadeAlpha, steps 1 and 2 reveal the difficulty title,
                        // and step 4 adds the counters.
                        if (startStep == 0) {
                            fillPattern(fadeAlpha << 24);
                            fillClipped(gOut, 0, 0, 240, 320);
                        } else if (startStep == 1 || startStep == 2) {
                            // band with the difficulty title
                            fillPattern(-1879048192);
                            // The band grows from its centre at y = 168: bandHeight 40 spans y 148
                            // to 187. The clip keeps the title inside the band and is reset to the
                            // full 240 by 320 afterwards.
                            fillClipped(gOut, 0, 168 - (bandHeight >> 1), 240, bandHeight);
                            gOut.setClip(0, 168 - (bandHeight >> 1), 240, bandHeight);
                            textRenderer.drawString(gOut, strings[173 + (difficulty - 1)], 120, 168, 3);
                            gOut.setClip(0, 0, 240, 320);
                        } else if (startStep == 4) {
                            drawCounters(gOut);
                        }
                        // From step 3 on, soft keys replace the blinking strings[59] prompt.
                        if (startStep >= 3) {
                            drawSoftKeys(gOut, 44, 46);
                        } else if (cursor % 10 > 5) {
                            textRenderer.drawString(gOut, strings[59], 120, 284, 3);
                        }
                        advanceCursor();
                        break;

                    case 12:
                        drawMenuPage(gOut);
                        break;

                    case 13:
                        drawPurchaseScreen(gOut);
                        break;

                    default:
                        break;
                }
                // The cached message overlay is drawn only when needsRedraw is set, the phase is
                // 0, 4, 7 or 11 (or 3 in gameMode 2 with challenge mode), and messages holds
                // lines.
                if (needsRedraw && (gameState == 0 || gameState == 4 || gameState == 7 || gameState == 11
                        || gameState == 3 && gameMode == 2 && challengeMode) && messages != null) {
                    drawMessage(gOut, messageX, messageY, messageWidth, messageHeight);
                }
                break;

            case 11:
                drawLevelMenu(gOut);
                break;

            case 12:
                // optionIndex 0 shows the records table; any other value shows the score graph.
                if (optionIndex == 0) {
                    drawBackground(gOut);
                    long total = 0L;
                    int count = 0;
                    int row = 0;
                    int column = 0;
                    long val1;
                    int val2;
                    int val3;
                    int val4;
                    // confirmed shows the current values; otherwise the best records are shown.
                    if (confirmed) {
                        val1 = coins;
                        val2 = coinsExtra;
                        val3 = bestSeconds;
                        val4 = bestHits;
                    } else {
                        val1 = bestCoins;
                        val2 = bestCoinsExtra;
                        val3 = bestRecord2;
                        val4 = bestRecord3;
                    }
                    textRenderer.setStyle(3);
                    String title = strings[8];
                    drawSideColumn(gOut, 64, 20, 176);
                    drawCentered(5);
                    drawCenteredText(gOut, title, 12);
                    int h3 = uiSprite.frameHeight(uiSprite.frameIndex(15, 0));
                    // Each of the three rows centres uiSprite animation 15 on its label's y (72,
                    // 139, 206) by subtracting half the frame height.
                    uiSprite.drawAnimFrame(gOut, 15, 0, 120, 72 - (h3 >> 1), 0, 0, 0);
                    String s2 = new StringBuffer().append(strings[31]).append(" ").append(strings[30]).append(" ")
                            .append(strings[38]).toString();
                    textRenderer.setStyle(1);
                    textRenderer.drawString(gOut, s2, 120, 72, 3);
                    textRenderer.setStyle(3);
                    String s3;
                    // A zero balance with zero extra prints the literal "0}". Any other balance is
                    // grouped by groupThousandsPlain and gets the same "}" suffix.
                    if (val1 == 0L && val2 == 0) {
                        s3 = "0}";
                    } else {
                        String amount = new StringBuffer().append("").append(val1).toString();
                        s3 = new StringBuffer().append(groupThousandsPlain(amount)).append("}").toString();
                    }
                    textRenderer.drawString(gOut, s3, 120, 101, 3);
                    uiSprite.drawAnimFrame(gOut, 15, 0, 120, 139 - (h3 >> 1), 0, 0, 0);
                    String s4 = new StringBuffer().append(strings[31]).append(" ").append(strings[32]).append(" ")
                            .append(strings[35]).toString();
                    textRenderer.setStyle(1);
                    textRenderer.drawString(gOut, s4, 120, 139, 3);
                    textRenderer.setStyle(3);
                    String s5;
                    // The value is shown in hundreds by integer division: 12345 becomes 123 before
                    // grouping, and anything below 100 gives 0.
                    if (val3 < 100) {
                        s5 = new StringBuffer().append("").append(val3 / 100).append("}").toString();
                    } else {
                        s5 = new StringBuffer().append(groupThousandsPlain(new StringBuffer().append("")
                                .append(val3 / 100).toString())).append("}").toString();
                    }
                    textRenderer.drawString(gOut, s5, 120, 168, 3);
                    uiSprite.drawAnimFrame(gOut, 15, 0, 120, 206 - (h3 >> 1), 0, 0, 0);
                    String s6 = new StringBuffer().append(strings[31]).append(" ").append(strings[32]).append(" ")
                            .append(strings[34]).toString();
                    textRenderer.setStyle(1);
                    textRenderer.drawString(gOut, s6, 120, 206, 3);
                    textRenderer.setStyle(3);
                    String s7;
                    if (val4 < 100) {
                        s7 = new StringBuffer().append("").append(val4 / 100).append("}").toString();
                    } else {
                        s7 = new StringBuffer().append(groupThousandsPlain(new StringBuffer().append("")
                                .append(val4 / 100).toString())).append("}").toString();
                    }
                    textRenderer.drawString(gOut, s7, 120, 235, 3);
                    // The prompt band shows unless the screen is view-only, or in view-only mode
                    // when confirmed and newRecordSet are both set. View-only uses strings[319];
                    // otherwise strings[140] is used.
                    if (!recordsViewOnly || confirmed && newRecordSet) {
                        fillPattern(Integer.MAX_VALUE);
                        fillClipped(gOut, 0, 270, 240, 28);
                        fillPattern(-1308622848);
                        fillClipped(gOut, 0, 271, 240, 26);
                        if (cursor % 10 > 5) {
                            String s8;
                            if (recordsViewOnly) {
                                s8 = strings[319];
                            } else {
                                s8 = strings[140];
                            }
                            textRenderer.drawString(gOut, s8, 120, 284, 3);
                        }
                    }
                    textRenderer.setStyle(0);
                    if (recordsViewOnly) {
                        // Soft keys are drawn only in view-only mode.
                        drawSoftKeys(gOut, 46, 41);
                    }
                } else {
                    drawScoreGraph(gOut);
                }
                break;

            case 14: {
                int key = 0;
                // The held-key masks are tested in order and the first match gives the code, so
                // several held keys resolve to the earliest. No match passes 0.
                if (isKeyHeld(1028, false)) {
                    key = 21;
                } else if (isKeyHeld(2304, false)) {
                    key = 32;
                } else if (isKeyHeld(4112, false)) {
                    key = 23;
                } else if (isKeyHeld(8256, false)) {
                    key = 24;
                } else if (isKeyHeld(49184, false)) {
                    key = 25;
                } else if (isKeyHeld(65536, false)) {
                    key = 26;
                }
                // When Overlay.consumeKey reports completion, the screen returns to 7; the overlay
                // is still painted this frame.
                boolean done = Overlay.consumeKey(key);
                if (done) {
                    setScreen(7);
                }
                Overlay.paint(gOut);
                break;
            }

            case 15: {
                drawBackground(gOut);
                headerSprite.drawFrame(gOut, 5, 120, 0, 0, 0, 0);
                gOut.setClip(0, 50, 240, 270);
                // Every "^" in strings[115] is replaced by a space followed by appVersion.
                String about = replaceAll(strings[115], "^",
                        new StringBuffer().append(" ").append(appVersion).toString());
                textRenderer.setStyle(3);
                // The text is drawn inside a clip from y = 50 to 320, starting at y = 160 -
                // scrollOffset.
                textRenderer.drawSubstring(gOut, about, 120, 160 - scrollOffset, 1, 0, about.length());
                textRenderer.setStyle(0);
                gOut.setClip(0, 0, 240, 320);
                drawSoftKeys(gOut, 46, 41);
                break;
            }

            case 16:
                renderState(gOut);
                break;

            case 17:
                drawMenuList(gOut);
                break;

            case 18:
                drawPhase(gOut);
                break;

            case 19:
                paintMenu(gOut);
                break;

            case 21:
                drawTwoItemMenu(gOut);
                break;

            case 22: {
                drawBackground(gOut);
                textRenderer.setStyle(3);
                drawCenteredText(gOut, strings[18], 2);
                // The page counter reads helpPage + 1 over a fixed 5, so page index 2 shows "3/5".
                String pageText = new StringBuffer().append(helpPage + 1).append("/").append(5).toString();
                textRenderer.drawString(gOut, pageText, 120, 26, 3);
                drawSideColumn(gOut, 69, 23, 171);
                drawCentered(5);
                // Wrapped once per page and reused on later paints.
                if (lines == null) {
                    lines = textRenderer.wrapLines(strings[145 + helpPage], 240);
                }
                int[] area = {120, 36, 240, 264};
                // The text area is centred at x = 120, starts at y = 36, and is 240 by 264.
                drawTextArea(gOut, lines, area, 14, 3, 12, textRenderer, true);
                drawSoftKeys(gOut, 42, 41);
                textRenderer.setStyle(0);
                break;
            }

            case 23: {
                int row = 0;
                int column = 0;
                int index = 0;
                drawBackground(gOut);
                gOut.setColor(204, 204, 204);
                textRenderer.setStyle(3);
                drawCenteredText(gOut, strings[19], 2);
                String title = strings[74];
                int width = textRenderer.stringWidth(title);
                // The heading is centred by hand: (240 - width) / 2, with the underline drawn at y
                // = 49 across the same width.
                int x3 = 240 - width >> 1;
                textRenderer.drawString(gOut, title, x3, 34, 0);
                gOut.drawLine(x3, 49, x3 + width, 49);
                // drawIconButton returns a y used to chain rows. The up item sits alone, left and
                // right share the next row 22 pixels lower, and the down item is 22 pixels below
                // them.
                int y1 = drawIconButton(gOut, "2", 109, 62, strings[65]);
                y1 += 22;
                drawIconButton(gOut, "4", 65, y1, strings[66]);
                y1 = drawIconButton(gOut, "6", 153, y1, strings[67]);
                y1 += 22;
                y1 = drawIconButton(gOut, "8", 109, y1, strings[68]);
                y1 += 36;
                String subtitle = strings[75];
                width = textRenderer.stringWidth(subtitle);
                x3 = 240 - width >> 1;
                textRenderer.drawString(gOut, subtitle, x3, y1, 0);
                y1 += 14;
                gOut.drawLine(x3, y1 + 1, x3 + width, y1 + 1);
                y1 += 17;
                int width76 = textRenderer.stringWidth(strings[76]);
                int width77 = textRenderer.stringWidth(strings[77]);
                // The icon and the two lines are centred as a block on the wider of the two
                // strings. With widths 100 and 120, x3 = (218 - 120) / 2 - 3 = 46 for the icon,
                // and the text starts at 71.
                x3 = (218 - (width76 > width77 ? width76 : width77) >> 1) - 3;
                drawIconButton(gOut, "5", x3, y1, null);
                x3 += 25;
                // Net offset y1 - 4, so the first line starts just above the icon's row; the
                // second line is 17 pixels lower.
                int y2 = y1 + 11 - 14 - 1;
                textRenderer.drawString(gOut, strings[76], x3, y2, 0);
                y2 += 17;
                textRenderer.drawString(gOut, strings[77], x3, y2, 0);
                drawSoftKeys(gOut, 46, 41);
                textRenderer.setStyle(0);
                break;
            }

            case 24:
                drawOptionsMenu(gOut);
                break;

            case 25:
                drawResetScreen(gOut);
                break;

            case 27:
                drawMessageScreen(gOut);
                break;

            case 28:
            case 36:
                drawScoreList(gOut);
                break;

            case 29: {
                drawBackdrop(gOut);
                drawHeader(gOut);
                drawLevelMenu2(gOut);
                String s8;
                if (coins == 0L && coinsExtra == 0) {
                    s8 = "0}";
                } else {
                    String amount = new StringBuffer().append("").append(coins).toString();
                    s8 = new StringBuffer().append(groupThousandsPlain(amount)).append("}").toString();
                }
                textRenderer.setStyle(3);
                // The label sits one line height plus 2 pixels above the amount at y = 280.
                textRenderer.drawString(gOut, strings[336], 120, 280 - textRenderer.lineHeight(0) - 2, 3);
                textRenderer.drawString(gOut, s8, 120, 280, 3);
                textRenderer.setStyle(0);
                drawSoftKeys(gOut, 40, 41);
                break;
            }

            case 30: {
                drawBackground(gOut);
                headerSprite.drawFrame(gOut, 3, 120, 0, 0, 0, 0);
                textRenderer.setStyle(3);
                String s = new StringBuffer().append(strings[312]).append(" : ").toString();
                textRenderer.drawString(gOut, s, 20, 40, 20);
                textRenderer.setStyle(0);
                // Both amounts go through formatPrice and are right-aligned at x = 220 against
                // their labels at x = 20.
                s = formatPrice(new StringBuffer().append("").append(coins).toString());
                textRenderer.setStyle(3);
                textRenderer.drawString(gOut, s, 220, 40, 24);
                textRenderer.setStyle(0);
                textRenderer.setStyle(3);
                s = new StringBuffer().append(strings[313]).append(" : ").toString();
                textRenderer.drawString(gOut, s, 20, 60, 20);
                textRenderer.setStyle(0);
                s = formatPrice(new StringBuffer().append("").append(totalScore).toString());
                textRenderer.setStyle(3);
                textRenderer.drawString(gOut, s, 220, 60, 24);
                textRenderer.setStyle(0);
                Object icon = null;
                int ox = 0;
                int oy = 0;
                int spriteIndex;
                int frame;
                // locked items show the placeholder picture
                if (coins < costTable[currentLevel] && binaryData[currentLevel] <= 0) {
                    spriteIndex = levelSpriteIds[20];
                    frame = levelSpriteIds[21];
                } else {
                    // Unlocked items use their own pair. For example, currentLevel 3 reads
                    // levelSpriteIds[6] for the sprite and [7] for the frame.
                    spriteIndex = levelSpriteIds[currentLevel << 1];
                    frame = levelSpriteIds[(currentLevel << 1) + 1];
                }
                Sprite itemSprite = bodySprites[spriteIndex];
                // The picture is centred horizontally by subtracting half its frame width from
                // 120, with its top at y = 100.
                itemSprite.drawAnimFrame(gOut, frame, 0,
                        120 - (itemSprite.frameWidth(itemSprite.frameIndex(frame, 0)) >> 1), 100, 0, 0, 0);
                textRenderer.setStyle(3);
                textRenderer.drawString(gOut, formatPrice(new StringBuffer().append("")
                        .append(costTable[currentLevel]).toString()), 120, 248, 3);
                // A positive count is shown as X and the count, to the right of the price.
                if (binaryData[currentLevel] > 0) {
                    textRenderer.drawString(gOut, new StringBuffer().append("X").append(binaryData[currentLevel])
                            .toString(), 190, 248, 3);
                }
                textRenderer.setStyle(0);
                int w2 = uiSprite.frameWidth(uiSprite.frameIndex(13, 0));
                int h4 = uiSprite.frameHeight(uiSprite.frameIndex(13, 0));
                drawTitleBar(gOut, 260, w2, h4);
                uiSprite.drawAnimFrame(gOut, 13, 0, 120, 260, 0, 0, 0);
                textRenderer.drawString(gOut, strings[bonusSlots[currentLevel]], 120, 260 + (h4 >> 1), 3);
                int w3 = uiSprite.frameWidth(uiSprite.frameIndex(10, 0));
                // The left arrow starts at x = 20, and the right arrow ends at x = 220 because its
                // width is subtracted.
                uiSprite.drawAnimFrame(gOut, 9, 0, 20, 170, 0, 0, 0);
                uiSprite.drawAnimFrame(gOut, 10, 0, 220 - w3, 170, 0, 0, 0);
                smallFont.setStyle(1);
                String hint;
                // Locked items use hint entry 10, with the same lock test as the picture.
                if (coins < costTable[currentLevel] && binaryData[currentLevel] <= 0) {
                    hint = strings[hintIds[10]];
                } else {
                    hint = strings[hintIds[currentLevel]];
                }
                // The text width decides when the ticker wraps. With width 300 and speed 2, it
                // moves from 240 past -300 in 271 paints and then returns to 240.
                int textSize = smallFont.stringWidth(hint);
                // scrolling ticker
                if ((tickerX -= tickerSpeed) < -textSize) {
                    tickerX = 240;
                }
                smallFont.drawString(gOut, hint, tickerX, 297, 6);
                smallFont.setStyle(0);
                textRenderer.setStyle(3);
                // Right soft key 171 is offered only when coins cover the price; otherwise 46 is
                // shown.
                if (coins >= costTable[currentLevel]) {
                    drawSoftKeys(gOut, 171, 41);
                } else {
                    drawSoftKeys(gOut, 46, 41);
                }
                textRenderer.setStyle(0);
                break;
            }

            case 31:
                drawStatsScreen(gOut);
                break;

            case 32:
                drawInfoScreen(gOut);
                break;

            case 34:
                drawInfoScreen(gOut);
                break;

            case 37:
                drawNameEntry(gOut);
                break;

            case 39:
                drawStatsScreen(gOut);
                break;

            case 43:
                // dialogMode 0 paints the loading view, 1 handles the dialog's soft keys, 2 shows
                // variant A, and 3 shows the picture with a movable selection box.
                switch (dialogMode) {
                    case 0:
                        paintLoading(gOut);
                        break;

                    case 1:
                        if (dialog != null) {
                            // While the dialog is active, frames alternate: one draws the soft
                            // keys and sets dialogClosing, and the next requests a repaint and
                            // clears it.
                            if (dialog.isActive() && !dialogClosing) {
                                gOut.setClip(0, 0, 240, 320);
                                textRenderer.setStyle(3);
                                drawSoftKeys(gOut, 40, 41);
                                textRenderer.setStyle(0);
                                // An empty clip leaves nothing more drawable for the rest of this
                                // paint.
                                gOut.setClip(0, 0, 0, 0);
                                if (dialogTimeout > 0) {
                                    dialogClosing = true;
                                }
                            } else if (dialogClosing) {
                                getInstance().repaint();
                                dialogClosing = false;
                            }
                        }
                        break;

                    case 2:
                        drawVariantA(gOut);
                        drawSoftKeys(gOut, 40, 333);
                        break;

                    case 3: {
                        gOut.setClip(0, 0, 240, 320);
                        fillBlack(gOut);
                        // The message is wrapped to 227 pixels and centred at y = 270, below the
                        // picture area.
                        String message = textRenderer.formatText(strings[335], 227);
                        textRenderer.setStyle(3);
                        textRenderer.drawTextBlock(gOut, message, 120, 270, 3);
                        drawSoftKeys(gOut, 40, 333);
                        textRenderer.setStyle(0);
                        // The picture is clipped to the top 220 rows so it cannot cover the text
                        // and soft keys.
                        gOut.setClip(0, 0, 240, 220);
                        // On devices larger than 240 by 320 in both directions, the buffer is read
                        // as 320 by 240 when wider than tall and as 240 by 320 otherwise. Smaller
                        // devices use the device size as both scan length and area.
                        if (screenWidth > 240 && screenHeight > 320) {
                            if (screenWidth > screenHeight) {
                                gOut.drawRGB(Dialog.pixels, 0, 320, scrollOffsetX, scrollOffsetY, 320, 240, false);
                            } else {
                                gOut.drawRGB(Dialog.pixels, 0, 240, scrollOffsetX, scrollOffsetY, 240, 320, false);
                            }
                        } else {
                            gOut.drawRGB(Dialog.pixels, 0, screenWidth, scrollOffsetX, scrollOffsetY,
                                    screenWidth, screenHeight, false);
                        }
                        int boxX = cursorX;
                        int boxY = cursorY;
                        int boxWidth = 60;
                        int boxHeight = 60;
                        // red corner marks around the selection box
                        gOut.setColor(16711680);
                        // Each corner gets an L made of a 2 by 5 and a 5 by 2 rectangle, 2 pixels
                        // outside the 60 by 60 box. For a box at (50, 80), the top-left L covers x
                        // 48 to 49, y 78 to 82 and x 48 to 52, y 78 to 79.
                        gOut.fillRect(boxX - 2, boxY - 2, 2, 5);
                        gOut.fillRect(boxX - 2, boxY - 2, 5, 2);
                        gOut.fillRect(boxX - 2, boxY + boxHeight - 5 + 2, 2, 5);
                        gOut.fillRect(boxX - 2, boxY + boxHeight, 5, 2);
                        gOut.fillRect(boxX + boxWidth + 2 - 5, boxY - 2, 5, 2);
                        gOut.fillRect(boxX + boxWidth, boxY - 2, 2, 5);
                        gOut.fillRect(boxX + boxWidth + 2 - 5, boxY + boxHeight, 5, 2);
                        gOut.fillRect(boxX + boxWidth, boxY + boxHeight + 2 - 5, 2, 5);
                        // The arrows sit at the middle of each side (30 is half of 60). The up
                        // arrow is raised by the height of frame 11 and the left arrow shifted by
                        // the width of frame 9, so both end at the box edge.
                        int h5 = uiSprite.frameHeight(uiSprite.frameIndex(11, 0));
                        int w4 = uiSprite.frameWidth(uiSprite.frameIndex(9, 0));
                        downArrowAnim.setAnimation(12, 0);
                        downArrowAnim.setPosition(boxX + 30, boxY + boxHeight);
                        downArrowAnim.draw(gOut);
                        upArrowAnim.setAnimation(11, 0);
                        upArrowAnim.setPosition(boxX + 30, boxY - h5);
                        upArrowAnim.draw(gOut);
                        leftArrowAnim.setAnimation(9, 0);
                        leftArrowAnim.setPosition(boxX - w4, boxY + 30);
                        leftArrowAnim.draw(gOut);
                        rightArrowAnim.setAnimation(10, 0);
                        rightArrowAnim.setPosition(boxX + boxWidth, boxY + 30);
                        rightArrowAnim.draw(gOut);
                        break;
                    }

                    default:
                        break;
                }
                break;

            case 44:
                drawHighlight(gOut);
                break;

            case 45:
                drawList(gOut);
                break;

            default:
                break;
        }
        // Reached after every branch, including screens with no case.
        updateFrame();
    }
}
