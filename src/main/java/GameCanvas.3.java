/*
 * Draws every screen of the game on a 240 by 320 canvas, picking what to show from currentScreen
 * and, inside the game screens, from nested step fields such as gameStarted, buttonCount,
 * chosenCount, resultStage and endingPhase. Nearly all state is static, so any code that writes
 * these fields decides what the next repaint shows, and paint only reads them. Some branches do
 * more than draw: they load sprite resources on first use, run a staged loader one step per frame,
 * poll keys and switch screens. Every paint ends by ticking the timer, counting cursorMode down
 * and advancing animTick, which drives all blinking prompts.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Most fields are static, so every instance reads the same screen state; only a few, such as
 * backgroundLayer, boardFrame, audienceder, flags and the sub-step counters subAction,
 * cursorIndex2, bonusStep and statsPage, belong to the instance that paints.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static long savedTime = 0L;
    private static boolean paused = false;
    /**
     * Cache of wrapped text lines kept between frames. Screens 2 and 4 wrap their text only while
     * this is null, so whatever changes the text to show must set it back to null first. A
     * non-null value also makes the message box overlay appear on several game sub-screens.
     */
    private static String[] lines;
    private static int selectedIndex = 0;
    private static Random random = new Random();
    private static int step = 2;
    private static int screenParam = 0;
    private static ModularSprite textFont = null;
    /**
     * Read once when the class is initialised, so GloftAPOAL.instance must already refer to the
     * running MIDlet; a null there or a non-MIDlet object makes class initialisation fail. The
     * value is spliced into the about text on screen 15 in place of the ^ marker.
     */
    private static String appVersion = ((MIDlet) GloftAPOAL.instance).getAppProperty("MIDlet-Version");
    private static boolean musicOn = false;
    private static boolean continuePlaying = false;
    private static ModularSprite titleLayer = null;
    private ModularSprite backgroundLayer = null;
    private ModularSprite backgroundLayer2 = null;
    private static ModularSprite buttonLayer = null;
    private static ModularSprite bgLayer = null;
    private static ModularSprite menuSprites = null;
    private static ModularSprite hbLayer = null;
    private static ModularSprite iconSprite = null;
    private static AnimationPlayer boardCursor = null;
    private static AnimationPlayer cursor = null;
    private static AnimationPlayer boardLeftAnim = null;
    private static AnimationPlayer boardRightAnim = null;
    private static ModularSprite tileSprite = null;
    private static ModularSprite checkSprite = null;
    private static ModularSprite ballSprite = null;
    private static ModularSprite bannerSprite = null;
    private static ModularSprite frameSprite = null;
    private static ModularSprite arrowSprite = null;
    private static ModularSprite eyeSprite = null;
    private static ModularSprite numberFont = null;
    private static ModularSprite buttonSprites = null;
    private static ModularSprite cursorSprites = null;
    private static ModularSprite uiSprites = null;
    private static ModularSprite backdrop2 = null;
    private static ModularSprite backgroundImage = null;
    private static ModularSprite aboutLayer = null;
    private AnimationPlayer audienceder = null;
    private static ModularSprite stageLayer = null;
    private static ModularSprite boardLayer = null;
    private ModularSprite boardFrame = null;
    private ModularSprite overlayLayer = null;
    /**
     * Per-entry progress values for the choice screen; the soft keys there are drawn only once the
     * checked entry reaches 120.
     */
    private int[] flags = new int[7];
    private static ModularSprite cardSprites = null;
    private static ModularSprite iconLayer = null;
    private static ModularSprite backdrop = null;
    private static ModularSprite dlLayer = null;
    private static AnimationPlayer rewardAnim = null;
    private static ModularSprite femaleSpriteA = null;
    private static AnimationPlayer dlAnim = null;
    private static int panelMode = 1;
    private static int rewardIndex = -1;
    private static int currentCard = -1;
    private static int difficulty = 1;
    private static final int[] stageCounts;
    /**
     * stageCounts is final yet assigned inside baseLevel's initializer; this is legal because
     * static initializers run in textual order and this is its only assignment. baseLevel
     * therefore starts at stageCounts[0], which is 6, so with difficulty 1 the hint index
     * stageCounts[0] - baseLevel starts at 0.
     */
    private static int baseLevel = (stageCounts = new int[]{6, 5, 4, 3, 1, 1, 1, 1, 1})[0];
    private static int lastCard = 0;
    private static int inputMode = 1;
    /**
     * Counted down by one at the end of every paint and held at -5. While it is below zero several
     * screens redraw only a clipped band or just the panel content instead of the whole screen, so
     * setting it to a positive value forces that many full redraws first.
     */
    private static int cursorMode = 0;
    /**
     * Incremented once per paint, even when drawing throws. Blinking prompts test animTick % 10 >
     * 5, which holds for remainders 6 to 9, so such text is visible on 4 of every 10 frames.
     */
    private static int animTick;
    /**
     * Top-level screen selector read by paint. A value with no case draws nothing, but the
     * trailing timer update, cursorMode countdown and animTick increment still run.
     */
    private static int currentScreen = 0;
    private static ModularSprite backSprite = null;
    private static AnimationPlayer badgeSprite = null;
    private static int[] sceneData;
    private static int[] costTable;
    private static int[] itemNameIds;
    private static int[] hintIndices;
    private static byte[] itemCounts;
    private static long bestScore2;
    private static ModularSprite[] cLayerSprites;
    private static int cursorIndex;
    private static int scrollX;
    private static int frameCounter;
    private static int buttonCount;
    private static int currentTile;
    private static int dialogStep;
    private static boolean animDone;
    private static int fadeOutAlpha;
    private static int endingPhase;
    private static int chosenCount;
    private static int resultValue;
    private boolean resultPending = false;
    private static int bannerHeight;
    private static boolean allMeterFull;
    private static boolean noValidMoves;
    private static int[] rewardTable;
    private static int loadedRecords;
    private static boolean cellDrawn;
    private static int offset;
    private int cursorIndex2 = 1;
    private int selectedCard = -1;
    private static int cardX;
    private static int cardY;
    private static int resultStage;
    private static long balance;
    private static int bestTimeNormalCs;
    private static long bestCoins;
    private static int bestFraction;
    private int subAction = 0;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static ModularSprite bodySprite;
    private static AnimationPlayer gridCursor;
    private static ModularSprite introLayer;
    /**
     * Step counter for the staged loader under gameStarted 4; it is post-incremented once per
     * paint and must be reset to 0 before that loader is shown again, or the loading steps are
     * skipped.
     */
    private static int dialogTimer;
    private static ModularSprite resultSprite;
    private static AnimationPlayer resultAnim;
    /**
     * The about text is drawn at y = 160 - scrollY, so the starting value of -160 puts its top at
     * y 320, the bottom edge of the screen; raising scrollY moves the text up.
     */
    private int scrollY = -160;
    private String[] currentLines;
    private int statsPage = 0;
    private static boolean advanced;
    private static boolean canContinue;
    private static int cardSide;
    private static int maxSeriesA;
    private static int bestRankA;
    private static int bestRankB;
    private static int dragX;
    private static int[] thresholds;
    private static int gameStarted;
    private static int actionType;
    private static int chosenReward;
    private static boolean loadingDone;
    private static boolean showTarget;
    private static boolean altLanguage;
    private int[] choiceList;
    private int bonusStep = 1;
    private int altScore = 0;
    private boolean dlVisible = false;
    private static String[] labels;

    @Override // javax.microedition.lcdui.Canvas
    public final void paint(Graphics gfx) {
        try {
            // gfx2 and gfx refer to the same Graphics object, so the few branches that pass gfx
            // instead of gfx2 draw exactly the same way.
            Graphics gfx2 = gfx;
            GameCanvas gameCanvas = this;
            switch (currentScreen) {
                case 0:
                    drawWhiteBackground(gfx2);
                    if (gameCanvas.backgroundLayer == null) {
                        // The resource is read only on the first frame that finds backgroundLayer
                        // null. loadImage is always called between openResource and closeStream,
                        // the same bracket every lazy load in this method follows, so the three
                        // calls must stay together and in this order.
                        openResource("/GL");
                        gameCanvas.backgroundLayer = loadImage(0, 0);
                        closeStream();
                    }
                    // 120, 160 is the centre of the 240 by 320 screen; most centred elements below
                    // use these coordinates or x 120.
                    gameCanvas.backgroundLayer.paintFrame(gfx2, 0, 120, 160, 0, 0, 0);
                    break;
                case 1:
                    gameCanvas.loadStep(gfx2);
                    break;
                case 2:
                    drawWhiteBackground(gfx2);
                    textFont.setPalette(0);
                    if (lines == null) {
                        // Wrapping is costly, so it runs only when lines is null; if lines still
                        // holds text from another screen, that old text is drawn instead of
                        // labels[62].
                        lines = textFont.wrapWords(labels[62], 240);
                    }
                    drawCenteredList(gfx2, lines, 14, 3, textFont, false);
                    break;
                case 3:
                    drawWhiteBackground(gfx);
                    // Unlike backgroundLayer, introLayer is not loaded here; it has to be loaded
                    // before screen 3 is shown, since a null would throw into the catch and leave
                    // only the white background.
                    introLayer.paintFrame(gfx2, 0, 120, 160, 0, 0, 0);
                    break;
                case 4:
                    drawWhiteBackground(gfx2);
                    textFont.setPalette(0);
                    if (lines == null) {
                        lines = textFont.wrapWords(labels[61], 240);
                    }
                    drawCenteredList(gfx2, lines, 14, 3, textFont, false);
                    break;
                case 6:
                    drawSoftKeys(gfx2, 46, 46);
                    if (gameCanvas.backgroundLayer2 != null) {
                        gameCanvas.backgroundLayer2.paintFrame(gfx2, 0, 0, 0, 0, 0, 0);
                    }
                    textFont.setPalette(3);
                    // Blink test: the prompt is drawn on frames whose animTick ends in 6 to 9.
                    if (animTick % 10 > 5) {
                        textFont.paintText(gfx2, labels[59], 120, 284, 3);
                    }
                    textFont.setPalette(0);
                    break;
                case 7:
                    gameCanvas.paintMainMenu(gfx2);
                    break;
                case 8:
                    // Game screen: gameStarted picks the sub-screen, and after the switch a
                    // message box is overlaid on sub-screens 2, 5 and 6 whenever lines holds text.
                    switch (gameStarted) {
                        case 1:
                            gameCanvas.paintGrid(gfx2);
                            break;
                        case 2:
                            // actionType 0 and 1 show the reward summary below; 6 shows only the
                            // audience animation on black; every other value draws the title layer
                            // or black with the board cursor on top.
                            if (actionType != 0 && actionType != 1) {
                                if (actionType == 6) {
                                    drawBlackBackground(gfx2);
                                    gameCanvas.audienceder.render(gfx2);
                                    break;
                                }
                                if (titleLayer != null) {
                                    titleLayer.paintElement(gfx2, 0, 0, 120, 160, 0, 0, 0);
                                } else {
                                    drawBlackBackground(gfx2);
                                }
                                // actionType 7 hides the cursor. Types 2 and 7 finish with a
                                // full-screen fade overlay; the remaining types above 3 (4, 5 and
                                // 8 or more) draw soft keys instead, and type 3 draws neither.
                                if (actionType != 7) {
                                    boardCursor.setOrigin(0, 0);
                                    boardCursor.render(gfx2);
                                }
                                if (actionType != 2 && actionType != 7) {
                                    if (actionType > 3) {
                                        drawSoftKeys(gfx2, 44, 46);
                                    }
                                    break;
                                }
                                // fadeOutAlpha is shifted into the top byte of the value handed to
                                // fillArray before the full-screen frame is drawn; for example 128
                                // becomes 0x80000000. Values above 255 would spill out of that
                                // byte.
                                fillArray(fadeOutAlpha << 24);
                                drawFrame(gfx2, 0, 0, 240, 320);
                                break;
                            }
                            drawLogo(gfx2);
                            drawFrame(gfx2, 6, 110, 226, 50);
                            textFont.setPalette(3);
                            // Shows the label followed by chosenReward, for example "<label> :  3"
                            // when the third reward was picked.
                            String msg3 = labels[155] + " :  " + chosenReward;
                            textFont.paintText(gfx2, msg3, 120, 135, 3);
                            // actionType 0 waits with a blinking prompt; actionType 1 instead
                            // draws the fade overlay over the summary.
                            if (actionType == 0) {
                                if (animTick % 10 > 5) {
                                    textFont.paintText(gfx2, labels[59], 120, 286, 17);
                                }
                                break;
                            }
                            fillArray(fadeOutAlpha << 24);
                            drawFrame(gfx2, 0, 0, 240, 320);
                            break;
                        case 4:
                            drawBlackBackground(gfx2);
                            // The loading text and progress bar are drawn only while dialogTimer
                            // is below 9, so they disappear on the frame after the last loading
                            // step.
                            if (dialogTimer < 9) {
                                textFont.paintText(gfx2, labels[17], 120, 275, 3);
                                drawProgressBar(gfx2, 9);
                            }
                            // The switch sees the value before the increment, so each repaint
                            // performs exactly one step: 0 stops sound and drops references left
                            // by the previous game, 4 clears the cached text again, 5 to 7 load
                            // the audience, W and HB, and MMG resources, and 8 sets loadingDone.
                            // Values 1 to 3 and from 9 on do nothing. Spreading the work over
                            // frames lets the loading screen be redrawn between loads.
                            switch (dialogTimer++) {
                                case 0:
                                    stopAllSound();
                                    lines = null;
                                    if (backdrop2 != null) {
                                        // backdrop2 is detached from its page before the reference
                                        // is dropped, the reverse of the attachToPage calls used
                                        // when layers are loaded.
                                        backdrop2.detachFromPage();
                                    }
                                    backdrop2 = null;
                                    cLayerSprites = null;
                                    bodySprite = null;
                                    if (gridCursor != null) {
                                        gridCursor = null;
                                    }
                                    break;
                                case 4:
                                    lines = null;
                                    break;
                                case 5:
                                    if (aboutLayer == null) {
                                        openResource("/AUDIENCE");
                                        aboutLayer = loadImage(0, 0);
                                        aboutLayer.attachToPage(2);
                                        gameCanvas.audienceder = new AnimationPlayer(aboutLayer);
                                        closeStream();
                                    }
                                    // reset runs on every pass through this step, even when the
                                    // layer was already loaded, so the audience animation always
                                    // restarts from the beginning after loading.
                                    gameCanvas.audienceder.reset();
                                    break;
                                case 6:
                                    if (bgLayer == null) {
                                        openResource("/W");
                                        bgLayer = loadImage(0, 0);
                                        // renderPalette is called before releaseSourceData and the
                                        // AnimationPlayer is built only afterwards; both players
                                        // below share this one layer.
                                        bgLayer.renderPalette(0, 0, -1, -1);
                                        bgLayer.releaseSourceData();
                                        cursor = new AnimationPlayer(bgLayer);
                                        cursor.setOrigin(0, 0);
                                        closeStream();
                                    }
                                    // boardCursor and cursor become the same AnimationPlayer, so
                                    // setOrigin or render through either name affects both.
                                    boardCursor = cursor;
                                    if (hbLayer == null) {
                                        openResource("/HB");
                                        hbLayer = loadImage(0, 0);
                                        hbLayer.attachToPage(2);
                                        closeStream();
                                    }
                                    break;
                                case 7:
                                    if (titleLayer == null) {
                                        openResource("/MMG");
                                        titleLayer = loadImage(0, 0);
                                        titleLayer.attachToPage(2);
                                        closeStream();
                                    }
                                    titleLayer.setPalette(0);
                                    break;
                                case 8:
                                    loadingDone = true;
                                    break;
                                default:
                                    break;
                            }
                            drawSoftKeys(gfx2, 46, 46);
                            break;
                        case 8:
                            drawBackdrop(gfx2);
                            textFont.setPalette(3);
                            String sub = null;
                            // Any subAction other than 0 or 1 leaves sub null, which would be
                            // passed to paintCenteredText as is.
                            if (gameCanvas.subAction == 0) {
                                sub = textFont.wrapText(labels[525], 220);
                            } else if (gameCanvas.subAction == 1) {
                                sub = textFont.wrapText(labels[527], 220);
                            }
                            textFont.paintCenteredText(gfx2, sub, 120, 160, 3);
                            // Key polling happens inside paint: from subAction 0 the press moves
                            // on to subAction 1 when MenuScreen reports it is available, otherwise
                            // it returns to screen 7; from subAction 1 it starts the game.
                            if (testKey(32768, false)) {
                                if (gameCanvas.subAction == 0) {
                                    if (MenuScreen.isAvailable()) {
                                        gameCanvas.subAction++;
                                    } else {
                                        changeScreen(7);
                                    }
                                } else if (gameCanvas.subAction == 1) {
                                    startGame();
                                }
                            }
                            drawSoftKeys(gfx2, 42, 46);
                            textFont.setPalette(0);
                            break;
                        default:
                            break;
                    }
                    // Drawn last so the message box sits above whatever the sub-screen painted;
                    // clipX, clipY, clipW and clipH must already describe the box.
                    if ((gameStarted == 2 || gameStarted == 5 || gameStarted == 6) && lines != null) {
                        gameCanvas.drawMessageBox(gfx2, clipX, clipY, clipW, clipH);
                    }
                    break;
                case 9:
                    // Second family of game sub-screens, selected by buttonCount; after this
                    // switch a message box is overlaid on some of them.
                    switch (buttonCount) {
                        case 0:
                            // dialogStep 0 plays the audience animation alone, 1 adds a fade
                            // overlay, 7 shows the board with its cursor, and every other step
                            // shows the help screen with soft keys.
                            if (dialogStep == 0) {
                                drawBlackBackground(gfx2);
                                gameCanvas.audienceder.render(gfx2);
                                break;
                            } else if (dialogStep == 1) {
                                drawHelpScreen(gfx2);
                                AnimationPlayer anim = boardCursor;
                                // The icon layer is painted under the cursor only once the board
                                // cursor animation has moved past sequence 11.
                                if (anim.sequence > 11) {
                                    iconSprite.paintFrame(gfx2, 0, 0, 0, 0, 0, 0);
                                }
                                boardCursor.setOrigin(0, 0);
                                boardCursor.render(gfx2);
                                fillArray(fadeOutAlpha << 24);
                                drawFrame(gfx2, 0, 0, 240, 320);
                                break;
                            } else if (dialogStep == 7) {
                                if (altLanguage) {
                                    drawBoardTilesAlt(gfx2);
                                } else {
                                    drawBoardTiles(gfx2);
                                }
                                drawCursor(gfx2);
                                drawSoftKeys(gfx2, 44, 46);
                                break;
                            } else {
                                drawHelpScreen(gfx2);
                                AnimationPlayer anim2 = boardCursor;
                                if (anim2.sequence > 11) {
                                    iconSprite.paintFrame(gfx2, 0, 0, 0, 0, 0, 0);
                                }
                                boardCursor.setOrigin(0, 0);
                                boardCursor.render(gfx2);
                                drawSoftKeys(gfx2, 44, 46);
                                break;
                            }
                        case 2:
                            switch (panelMode) {
                                case 1: {
                                    // With cursorMode below zero only the panel content is
                                    // redrawn, leaving the hint text, title and frame from earlier
                                    // frames on screen.
                                    if (cursorMode < 0) {
                                        gameCanvas.drawPanelContent(gfx2);
                                        break;
                                    }
                                    if (aboutLayer != null) {
                                        aboutLayer.paintElement(gfx2, 4, 0, 0, 0, 0, 0, 0);
                                    } else {
                                        drawBlackBackground(gfx2);
                                    }
                                    // Picks the hint by how far baseLevel has moved from the stage
                                    // count of the current difficulty; for example difficulty 1
                                    // with baseLevel 4 gives 6 - 4 = 2 and labels[183]. difficulty
                                    // must stay between 1 and 9 to index stageCounts.
                                    int hintIndex = stageCounts[difficulty - 1] - baseLevel;
                                    String hint = textFont.wrapText(labels[hintIndex + 181], 220);
                                    textFont.setPalette(0);
                                    // The hint is drawn at y offset - 20, so changing offset
                                    // slides it vertically.
                                    textFont.paintWrappedText(gfx2, hint, 120, offset - 40 + 20, 3, 0, hint.length());
                                    textFont.setPalette(1);
                                    textFont.paintText(gfx2, labels[533], 120, 10, 3);
                                    textFont.setPalette(0);
                                    // A white rectangle covering y 120 to 299 with a black one a
                                    // pixel smaller inside leaves a one-pixel white line at its
                                    // top and bottom edges around the panel.
                                    gfx2.setColor(16777215);
                                    gfx2.fillRect(0, 120, 240, 180);
                                    gfx2.setColor(0);
                                    gfx2.fillRect(0, 121, 240, 178);
                                    gameCanvas.drawPanelContent(gfx2);
                                    // The full-screen clip is restored before the soft keys so
                                    // they are not cut by any clip left by drawPanelContent.
                                    gfx2.setClip(0, 0, 240, 320);
                                    textFont.setPalette(3);
                                    drawSoftKeys(gfx2, 44, 45);
                                    textFont.setPalette(0);
                                    break;
                                }
                                case 2:
                                    drawLogo(gfx2);
                                    gameCanvas.drawResultPanel(gfx2);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 3: {
                            // inputMode 1 redraws the backdrop, title and tiles every frame;
                            // inputMode 2 redraws them only when cellDrawn is set, then clears it,
                            // and draws the choices every frame.
                            if (inputMode == 1) {
                                drawBackdrop(gfx2);
                                drawTitleBackground(gfx2);
                                gameCanvas.paintTiles(gfx2);
                            }
                            if (inputMode == 2) {
                                if (cellDrawn) {
                                    drawBackdrop(gfx2);
                                    if (!altLanguage) {
                                        drawTitleBackground(gfx2);
                                    }
                                    gameCanvas.paintTiles(gfx2);
                                    if (!altLanguage) {
                                        // Outside altLanguage a full tile redraw also clears
                                        // animDone, which hides the message box overlay checked at
                                        // the end of this game screen.
                                        animDone = false;
                                    }
                                    cellDrawn = false;
                                }
                                if (altLanguage) {
                                    gameCanvas.paintChoices(gfx2);
                                } else {
                                    gameCanvas.paintChoiceSlide(gfx2, lastCard, 0);
                                }
                                // The soft-key threshold is checked on entry 0, or on the last
                                // entry of choiceList when altLanguage is set, so the keys appear
                                // once that entry reaches 120.
                                int idx = 0;
                                if (altLanguage && gameCanvas.choiceList != null) {
                                    idx = gameCanvas.choiceList.length - 1;
                                }
                                if (gameCanvas.flags[idx] >= 120) {
                                    drawSoftKeys(gfx2, 40, 46);
                                }
                            }
                            break;
                        }
                        case 4:
                            // chosenCount 7 and 9 show the board; every other value shows the help
                            // screen with the board cursor. The second switch below then adds soft
                            // keys or result panels per chosenCount.
                            if (chosenCount != 7 && chosenCount != 9) {
                                drawHelpScreen(gfx2);
                                AnimationPlayer anim3 = boardCursor;
                                if (anim3.sequence > 11) {
                                    iconSprite.paintFrame(gfx2, 0, 0, 0, 0, 0, 0);
                                }
                                boardCursor.setOrigin(0, 0);
                                boardCursor.render(gfx2);
                            } else if (chosenCount == 7 || chosenCount == 9) {
                                // During the cursorMode countdown only a band is redrawn: y 285 to
                                // 304 once the alternative download animation has finished,
                                // otherwise y 195 to 224. The clip is widened again after the
                                // cursor is drawn.
                                if (cursorMode < 0) {
                                    if (chosenCount == 7 && altLanguage && gameCanvas.dlVisible && dlAnim.isFinished()) {
                                        gfx2.setClip(0, 285, 240, 20);
                                    } else {
                                        gfx2.setClip(0, 195, 240, 30);
                                    }
                                }
                                if (altLanguage) {
                                    drawBoardTilesAlt(gfx2);
                                } else {
                                    drawBoardTiles(gfx2);
                                }
                                drawCursor(gfx2);
                                if (cursorMode < 0) {
                                    gfx2.setClip(0, 0, 240, 320);
                                }
                            }
                            switch (chosenCount) {
                                case 1:
                                    drawSoftKeys(gfx2, 44, 43);
                                    break;
                                case 2:
                                    drawSoftKeys(gfx2, 44, 43);
                                    break;
                                case 3:
                                    drawSoftKeys(gfx2, 44, 46);
                                    break;
                                case 4:
                                    drawSoftKeys(gfx2, 44, 46);
                                    break;
                                case 5:
                                    // Drawing this state also sets resultPending, so simply
                                    // showing chosenCount 5 records a pending result.
                                    gameCanvas.resultPending = true;
                                    drawSoftKeys(gfx2, 44, 46);
                                    break;
                                case 6:
                                    drawSoftKeys(gfx2, 44, 46);
                                    break;
                                case 7:
                                    // In altLanguage mode the result is the download animation
                                    // placed at y 160, followed by a blinking prompt once it has
                                    // finished; the usual result sprite and meters are skipped.
                                    if (altLanguage) {
                                        if (gameCanvas.dlVisible) {
                                            dlAnim.setOrigin(0, 160);
                                            dlAnim.render(gfx2);
                                            if (dlAnim.isFinished() && animTick % 10 > 5) {
                                                textFont.paintText(gfx2, labels[140], 120, 292, 3);
                                            }
                                        }
                                    } else if (resultAnim.isFinished()) {
                                        resultSprite.paintElement(gfx2, 1, resultAnim.currentFrame, 120, 10, 0, 0, 0);
                                        // Scores below 100 are shown as they are and larger ones
                                        // are divided by 100; for example 87 shows "87" while 4250
                                        // shows "42".
                                        String score = resultValue < 100 ? new StringBuffer().append("").append(resultValue).toString()
                                                : new StringBuffer().append("").append(resultValue / 100).toString();
                                        String scoreText = formatNumberSuffix(score);
                                        textFont.paintText(gfx2, scoreText, 120,
                                                10 + (resultSprite.getElementHeight(resultSprite.getElementIndex(1, resultAnim.currentFrame)) >> 1), 3);
                                        if (showTarget) {
                                            int spriteW = resultSprite.getElementWidth(resultSprite.getElementIndex(1, resultAnim.currentFrame));
                                            int spriteH = resultSprite.getElementHeight(resultSprite.getElementIndex(1, resultAnim.currentFrame));
                                            // Shift binds looser than subtraction, so this is (240
                                            // - spriteW) >> 1; a 160-wide sprite gives boxX 40 and
                                            // a box width of 240 - 80 = 160, centred under the
                                            // sprite.
                                            int boxX = 240 - spriteW >> 1;
                                            fillArray(-872415232);
                                            drawFrame(gfx2, boxX, spriteH + 10 + 15 - 2, 240 - (boxX << 1), buttonLayer.getElementHeight(0) + 3);
                                            // The target line uses palette 1 when the score in
                                            // hundreds reaches the threshold for chosenReward and
                                            // palette 2 otherwise; chosenReward must be at least 1
                                            // to index thresholds. Palette 1 is restored
                                            // afterwards.
                                            if (resultValue / 100 >= thresholds[chosenReward - 1]) {
                                                buttonLayer.setPalette(1);
                                            } else {
                                                buttonLayer.setPalette(2);
                                            }
                                            String target = new StringBuffer().append(labels[158]).append(" ")
                                                    .append(formatNumberSuffix(new StringBuffer().append("").append(thresholds[chosenReward - 1])
                                                    .toString())).toString();
                                            buttonLayer.paintText(gfx2, target, 120, spriteH + 10 + 15, 1);
                                            buttonLayer.setPalette(1);
                                        }
                                    } else {
                                        resultAnim.render(gfx2);
                                    }
                                    if (altLanguage) {
                                        drawSoftKeys(gfx2, 44, 46);
                                        break;
                                    }
                                    gameCanvas.boardFrame.paintElement(gfx2, 8, 0, 120, 203, 0, 0, 0);
                                    boardLeftAnim.render(gfx2);
                                    boardRightAnim.render(gfx2);
                                    // Once both meter animations have finished and not all meters
                                    // are full the badge is shown; otherwise the back sprite sits
                                    // at x 46, or right-aligned to x 194 when noValidMoves is set,
                                    // for example at x 154 for a 40-wide element.
                                    if (boardLeftAnim.isFinished() && boardRightAnim.isFinished() && !allMeterFull) {
                                        badgeSprite.render(gfx2);
                                    } else if (noValidMoves) {
                                        backSprite.paintElement(gfx2, 0, 0, 194 - backSprite.getElementWidth(backSprite.getElementIndex(0, 0)), 200, 0, 0, 0);
                                    } else {
                                        backSprite.paintElement(gfx2, 0, 0, 46, 200, 0, 0, 0);
                                    }
                                    // The soft key pair depends on allMeterFull: 44 and 45 while a
                                    // meter is still short, 44 and 46 once all are full.
                                    if (!allMeterFull) {
                                        drawSoftKeys(gfx2, 44, 45);
                                        break;
                                    }
                                    drawSoftKeys(gfx2, 44, 46);
                                    break;
                                case 8:
                                    drawSoftKeys(gfx2, 44, 46);
                                    break;
                                case 9:
                                    // Same board, meters and badge as chosenCount 7, but without
                                    // the result sprite; altLanguage shows soft keys only.
                                    if (!altLanguage) {
                                        gameCanvas.boardFrame.paintElement(gfx2, 8, 0, 120, 203, 0, 0, 0);
                                        boardLeftAnim.render(gfx2);
                                        boardRightAnim.render(gfx2);
                                        if (boardLeftAnim.isFinished() && boardRightAnim.isFinished() && !allMeterFull) {
                                            badgeSprite.render(gfx2);
                                        } else if (noValidMoves) {
                                            backSprite.paintElement(gfx2, 0, 0, 194 - backSprite.getElementWidth(backSprite.getElementIndex(0, 0)), 200, 0, 0, 0);
                                        } else {
                                            backSprite.paintElement(gfx2, 0, 0, 46, 200, 0, 0, 0);
                                        }
                                        if (!allMeterFull) {
                                            drawSoftKeys(gfx2, 44, 45);
                                            break;
                                        }
                                        drawSoftKeys(gfx2, 44, 46);
                                        break;
                                    }
                                    drawSoftKeys(gfx2, 44, 46);
                                    break;
                                case 10:
                                    drawSoftKeys(gfx2, 44, 46);
                                    break;
                                case 11:
                                    // The fade overlay is skipped for fadeOutAlpha below 8, so
                                    // nearly transparent values never cost a full-screen draw.
                                    if (fadeOutAlpha >= 8) {
                                        fillArray(fadeOutAlpha << 24);
                                        drawFrame(gfx2, 0, 0, 240, 320);
                                    }
                                    drawSoftKeys(gfx2, 44, 46);
                                    break;
                                case 12: {
                                    fillArray(-1728053248);
                                    drawFrame(gfx2, 0, 240, 240, 35);
                                    textFont.paintText(gfx2, labels[364], 120, 257, 3);
                                    int textWidth = textFont.measureText(labels[364]);
                                    int iconH = uiSprites.getElementHeight(uiSprites.getElementIndex(26, 0));
                                    // The icon is placed just right of the centred text, at x 120
                                    // plus half the text width, and centred vertically in the
                                    // 35-pixel band from y 240; a 15-pixel icon lands at y 240 +
                                    // 10 = 250.
                                    uiSprites.paintElement(gfx2, 26, 0, 120 + (textWidth >> 1), 240 + (35 - iconH >> 1), 0, 0, 0);
                                    drawSoftKeys(gfx2, 44, 46);
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        case 5:
                            drawMenu(gfx2);
                            break;
                        case 7: {
                            // Stages 2, 3 and 4 draw their own full background, so the logo is
                            // painted only for the other stages.
                            if (resultStage != 3 && resultStage != 2 && resultStage != 4) {
                                drawLogo(gfx2);
                            }
                            int score = resultValue;
                            // altLanguage replaces the score with altScore.
                            if (altLanguage) {
                                score = gameCanvas.altScore;
                            }
                            int target;
                            // The target comes from rewardTable at the absolute value of
                            // rewardIndex, multiplied by 100 for indices above 2; the initial
                            // rewardIndex of -1 therefore reads rewardTable[1] unscaled, while 3
                            // gives rewardTable[3] * 100.
                            if (rewardIndex > 2) {
                                target = rewardTable[Math.abs(rewardIndex)] * 100;
                            } else {
                                target = rewardTable[Math.abs(rewardIndex)];
                            }
                            int[] scores = {target, score};
                            if (resultStage != 0) {
                                if (resultStage == 1) {
                                    textFont.setPalette(3);
                                    String msg = textFont.wrapText(labels[160], 220);
                                    textFont.paintWrappedText(gfx2, msg, 120, 40, 3, 0, msg.length());
                                    gameCanvas.drawResultPanel(gfx2);
                                } else if (resultStage == 2) {
                                    drawBlackBackground(gfx2);
                                    // The font palette is saved and restored around the loading
                                    // text so the caller's palette survives this stage.
                                    int palette = textFont.getPalette();
                                    textFont.setPalette(3);
                                    textFont.paintText(gfx2, labels[17], 120, 275, 3);
                                    textFont.setPalette(palette);
                                    drawProgressBar(gfx2, 7);
                                } else if (resultStage != 3 && resultStage != 4) {
                                    if (resultStage == 5) {
                                        rewardAnim.render(gfx2);
                                    }
                                } else {
                                    drawStageBackground(gfx2);
                                    boardCursor.setOrigin(0, 0);
                                    boardCursor.render(gfx2);
                                }
                            }
                            // Stage 2 is the loading stage, so it is the only one drawn without
                            // soft keys.
                            if (resultStage != 2) {
                                drawSoftKeys(gfx2, 44, 46);
                            }
                            textFont.setPalette(0);
                            break;
                        }
                        case 8:
                            // cursorIndex2 selects the card sub-step: 1 shows the board with the
                            // panel, 2 shows the chosen card over the board, 3 shows the
                            // alternative board with the download animation.
                            switch (gameCanvas.cursorIndex2) {
                                case 1:
                                    if (cursorMode < 0) {
                                        gameCanvas.drawPanelContent(gfx2);
                                        break;
                                    }
                                    drawBoardTiles(gfx2);
                                    drawCursor(gfx2);
                                    textFont.setPalette(1);
                                    textFont.paintText(gfx2, labels[533], 120, 10, 3);
                                    textFont.setPalette(0);
                                    gfx2.setColor(16777215);
                                    gfx2.fillRect(0, 120, 240, 180);
                                    gfx2.setColor(0);
                                    gfx2.fillRect(0, 121, 240, 178);
                                    gameCanvas.drawPanelContent(gfx2);
                                    textFont.setPalette(0);
                                    drawSoftKeys(gfx2, 44, 46);
                                    break;
                                case 2: {
                                    animDone = false;
                                    if (altLanguage) {
                                        drawBoardTilesAlt(gfx2);
                                    } else {
                                        drawBoardTiles(gfx2);
                                    }
                                    // selectedCard overrides currentCard whenever it is not -1.
                                    int card = currentCard;
                                    if (gameCanvas.selectedCard != -1) {
                                        card = gameCanvas.selectedCard;
                                    }
                                    // cardSide picks the back element, 48 or 49; the face is then
                                    // painted over it using element card + 24, so card 3 uses
                                    // element 27.
                                    if (cardSide == 1) {
                                        cardSprites.paintElement(gfx2, 48, 0, cardX, cardY, 0, 0, 0);
                                    } else {
                                        cardSprites.paintElement(gfx2, 49, 0, cardX, cardY, 0, 0, 0);
                                    }
                                    cardSprites.paintElement(gfx2, card + 24, 0, cardX, cardY, 0, 0, 0);
                                    // The blinking prompt appears only once the card has moved to
                                    // x 129 or less; the two frames stack, the second one pixel
                                    // inside the first.
                                    if (cardX <= 129) {
                                        fillArray(Integer.MAX_VALUE);
                                        drawFrame(gfx2, 0, 270, 240, 28);
                                        fillArray(-1308622848);
                                        drawFrame(gfx2, 0, 271, 240, 26);
                                        textFont.setPalette(3);
                                        if (animTick % 10 > 5) {
                                            textFont.paintText(gfx2, labels[140], 120, 284, 3);
                                        }
                                    }
                                    drawSoftKeys(gfx2, 44, 46);
                                    break;
                                }
                                case 3:
                                    drawBoardTilesAlt(gfx2);
                                    drawCursor(gfx2);
                                    dlAnim.setOrigin(0, 160);
                                    dlAnim.render(gfx2);
                                    textFont.setPalette(0);
                                    drawSoftKeys(gfx2, 44, 46);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 10:
                            switch (gameCanvas.bonusStep) {
                                case 1:
                                    gameCanvas.drawBonus(gfx2);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 11:
                            // endingPhase 4 shows the board with its cursor; the other phases show
                            // the help screen. Phase 0 adds a fade, phases 1 and 2 add the
                            // difficulty banner.
                            if (endingPhase == 4) {
                                if (altLanguage) {
                                    drawBoardTilesAlt(gfx2);
                                } else {
                                    drawBoardTiles(gfx2);
                                }
                            } else {
                                drawHelpScreen(gfx2);
                                AnimationPlayer anim4 = boardCursor;
                                if (anim4.sequence > 11) {
                                    iconSprite.paintFrame(gfx2, 0, 0, 0, 0, 0, 0);
                                }
                                boardCursor.setOrigin(0, 0);
                                boardCursor.render(gfx2);
                            }
                            if (endingPhase == 0) {
                                fillArray(fadeOutAlpha << 24);
                                drawFrame(gfx2, 0, 0, 240, 320);
                            } else if (endingPhase != 1 && endingPhase != 2) {
                                if (endingPhase == 4) {
                                    drawCursor(gfx2);
                                }
                            } else {
                                fillArray(-1879048192);
                                // The banner is centred on y 168; a bannerHeight of 40 covers y
                                // 148 to 187, and the clip keeps the text inside that band while
                                // bannerHeight grows.
                                drawFrame(gfx2, 0, 168 - (bannerHeight >> 1), 240, bannerHeight);
                                gfx2.setClip(0, 168 - (bannerHeight >> 1), 240, bannerHeight);
                                // The banner text is chosen by difficulty, so difficulty 1 uses
                                // labels[173] and difficulty 3 uses labels[175].
                                textFont.paintText(gfx2, labels[173 + (difficulty - 1)], 120, 168, 3);
                                gfx2.setClip(0, 0, 240, 320);
                            }
                            // From phase 3 on soft keys replace the blinking prompt.
                            if (endingPhase >= 3) {
                                drawSoftKeys(gfx2, 44, 46);
                            } else if (animTick % 10 > 5) {
                                textFont.paintText(gfx2, labels[59], 120, 284, 3);
                            }
                            adjustCursor();
                            break;
                        case 12:
                            gameCanvas.drawLuckyVendingCabinet(gfx2);
                            break;
                        case 13:
                            gameCanvas.drawEventCabinet(gfx2);
                            break;
                        default:
                            break;
                    }
                    // && binds tighter than ||, so the inputMode and altLanguage conditions apply
                    // only to buttonCount 3; the other listed sub-screens need just animDone and
                    // non-null lines.
                    if (animDone && (buttonCount == 0 || buttonCount == 4 || buttonCount == 7 || buttonCount == 11
                            || buttonCount == 3 && inputMode == 2 && altLanguage) && lines != null) {
                        gameCanvas.drawMessageBox(gfx2, clipX, clipY, clipW, clipH);
                    }
                    break;
                case 11:
                    drawSelectionFrame(gfx2);
                    break;
                case 12:
                    // Statistics page 0 is drawn here; any other page is handed to drawPanelDummy.
                    if (gameCanvas.statsPage == 0) {
                        drawBackdrop(gfx2);
                        long value2;
                        int timeVal;
                        int seriesVal;
                        int rankVal;
                        // advanced picks which set of stored records is shown; both sets are read
                        // as a money value, a time value and two values shown in hundreds.
                        if (advanced) {
                            value2 = balance;
                            timeVal = bestTimeNormalCs;
                            seriesVal = maxSeriesA;
                            rankVal = bestRankA;
                        } else {
                            value2 = bestCoins;
                            timeVal = bestFraction;
                            seriesVal = bestRankB;
                            rankVal = dragX;
                        }
                        textFont.setPalette(3);
                        String msg26 = labels[8];
                        drawSideArrows(gfx2, 64, 20, 176);
                        updateBounce(5);
                        drawCenteredText(gfx2, msg26, 12);
                        int itemHeight = uiSprites.getElementHeight(uiSprites.getElementIndex(15, 0));
                        uiSprites.paintElement(gfx2, 15, 0, 120, 72 - (itemHeight >> 1), 0, 0, 0);
                        String msg27 = labels[31] + " " + labels[30] + " " + labels[38];
                        textFont.setPalette(1);
                        textFont.paintText(gfx2, msg27, 120, 72, 3);
                        textFont.setPalette(3);
                        String msg28;
                        // The first record shows "0}" only when both the money value and the time
                        // value are zero; otherwise the money value is formatted with
                        // formatNumberPlain and the same suffix.
                        if (value2 == 0 && timeVal == 0) {
                            msg28 = "0}";
                        } else {
                            msg28 = new StringBuffer().append(formatNumberPlain(new StringBuffer().append("").append(value2).toString())).append("}").toString();
                        }
                        textFont.paintText(gfx2, msg28, 120, 101, 3);
                        uiSprites.paintElement(gfx2, 15, 0, 120, 139 - (itemHeight >> 1), 0, 0, 0);
                        String msg29 = labels[31] + " " + labels[32] + " " + labels[35];
                        textFont.setPalette(1);
                        textFont.paintText(gfx2, msg29, 120, 139, 3);
                        textFont.setPalette(3);
                        String msg30;
                        // Both branches show the value divided by 100; below 100 the quotient is
                        // 0, so for example 250 is shown as "2}" through formatNumberPlain while
                        // 99 is shown as "0}".
                        if (seriesVal < 100) {
                            msg30 = new StringBuffer().append("").append(seriesVal / 100).append("}").toString();
                        } else {
                            msg30 = new StringBuffer().append(formatNumberPlain(new StringBuffer().append("").append(seriesVal / 100).toString())).append("}").toString();
                        }
                        textFont.paintText(gfx2, msg30, 120, 168, 3);
                        uiSprites.paintElement(gfx2, 15, 0, 120, 206 - (itemHeight >> 1), 0, 0, 0);
                        String msg31 = labels[31] + " " + labels[32] + " " + labels[34];
                        textFont.setPalette(1);
                        textFont.paintText(gfx2, msg31, 120, 206, 3);
                        textFont.setPalette(3);
                        String msg32;
                        if (rankVal < 100) {
                            msg32 = new StringBuffer().append("").append(rankVal / 100).append("}").toString();
                        } else {
                            msg32 = new StringBuffer().append(formatNumberPlain(new StringBuffer().append("").append(rankVal / 100).toString())).append("}").toString();
                        }
                        textFont.paintText(gfx2, msg32, 120, 235, 3);
                        // The blinking prompt bar appears when continuing is not possible, or in
                        // advanced mode while continuePlaying is set; its label depends on
                        // canContinue.
                        if (!canContinue || (advanced && continuePlaying)) {
                            fillArray(-1308622848);
                            drawFrame(gfx2, 0, 271, 240, 26);
                            if (animTick % 10 > 5) {
                                String msg33;
                                if (canContinue) {
                                    msg33 = labels[319];
                                } else {
                                    msg33 = labels[140];
                                }
                                textFont.paintText(gfx2, msg33, 120, 284, 3);
                            }
                        }
                        textFont.setPalette(0);
                        if (canContinue) {
                            drawSoftKeys(gfx2, 46, 41);
                        }
                        break;
                    }
                    gameCanvas.drawPanelDummy(gfx2);
                    break;
                case 14: {
                    int transKey = 0;
                    // Key groups are tested in a fixed order and the first match wins, so pressing
                    // keys from two groups sends only the earlier code to MenuScreen.handleKey;
                    // with no match 0 is sent.
                    if (testKey(1028, false)) {
                        transKey = 21;
                    } else if (testKey(2304, false)) {
                        transKey = 32;
                    } else if (testKey(4112, false)) {
                        transKey = 23;
                    } else if (testKey(8256, false)) {
                        transKey = 24;
                    } else if (testKey(49184, false)) {
                        transKey = 25;
                    } else if (testKey(65536, false)) {
                        transKey = 26;
                    }
                    // When handleKey returns true the screen switches back to 7, but the menu is
                    // still drawn once more in this frame.
                    boolean pressed = MenuScreen.handleKey(transKey);
                    if (pressed) {
                        changeScreen(7);
                    }
                    MenuScreen.draw(gfx2);
                    break;
                }
                case 15:
                    drawBackdrop(gfx2);
                    textFont.setPalette(1);
                    textFont.paintText(gfx2, labels[11], 120, 10, 3);
                    textFont.setPalette(0);
                    gfx2.setClip(0, 50, 240, 270);
                    // Every ^ in the about text is replaced by a space and the app version read at
                    // class initialisation.
                    String msg34 = replaceAll(labels[115], "^", new StringBuffer().append(" ").append(appVersion).toString());
                    textFont.setPalette(3);
                    textFont.paintWrappedText(gfx2, msg34, 120, 160 - gameCanvas.scrollY, 1, 0, msg34.length());
                    textFont.setPalette(0);
                    gfx2.setClip(0, 0, 240, 320);
                    drawSoftKeys(gfx2, 46, 41);
                    break;
                case 16:
                    gameCanvas.runStateStep(gfx2);
                    break;
                case 17:
                    drawKeypadScreen(gfx2);
                    break;
                case 18:
                    gameCanvas.runLoadStep(gfx2);
                    break;
                case 19:
                    drawMenu(gfx2);
                    break;
                case 21:
                    drawSettingsMenu(gfx2);
                    break;
                case 22:
                    drawBackdrop(gfx2);
                    textFont.setPalette(3);
                    drawCenteredText(gfx2, labels[18], 2);
                    // Page counter, for example "3/5" when selectedIndex is 2; the page text is
                    // labels[145 + selectedIndex], so selectedIndex must stay between 0 and 4.
                    String msg35 = new StringBuffer().append(selectedIndex + 1).append("/").append(5).toString();
                    textFont.paintText(gfx2, msg35, 120, 26, 3);
                    drawSideArrows(gfx2, 69, 23, 171);
                    updateBounce(5);
                    // The wrapped page is cached, so changing selectedIndex must also set
                    // currentLines to null, or the previous page stays on screen.
                    if (gameCanvas.currentLines == null) {
                        gameCanvas.currentLines = textFont.wrapWords(labels[145 + selectedIndex], 240);
                    }
                    int[] boxParams = {120, 36, 240, 264};
                    gameCanvas.drawScrollableList(gfx2, gameCanvas.currentLines, boxParams, 14, 3, 12, textFont, true);
                    drawSoftKeys(gfx2, 42, 41);
                    textFont.setPalette(0);
                    break;
                case 23: {
                    drawBackdrop(gfx2);
                    gfx2.setColor(204, 204, 204);
                    textFont.setPalette(3);
                    drawCenteredText(gfx2, labels[19], 2);
                    String key2Header = labels[74];
                    int headerWidth = textFont.measureText(key2Header);
                    // Parsed as (240 - headerWidth) >> 1; a 100-pixel header starts at x 70, and
                    // the underline below it spans the same width.
                    int centerX = 240 - headerWidth >> 1;
                    textFont.paintText(gfx2, key2Header, centerX, 34, 0);
                    gfx2.drawLine(centerX, 49, centerX + headerWidth, 49);
                    // drawKeyButton returns a y value that becomes the base for the next row, with
                    // 22 pixels added between rows; 2 sits in the middle column, 4 and 6 share one
                    // row left and right of it, and 8 sits below.
                    int rowY = drawKeyButton(gfx2, "2", 109, 62, labels[65]);
                    rowY += 22;
                    drawKeyButton(gfx2, "4", 65, rowY, labels[66]);
                    int rowY2 = drawKeyButton(gfx2, "6", 153, rowY, labels[67]);
                    rowY2 += 22;
                    int contentHeight = drawKeyButton(gfx2, "8", 109, rowY2, labels[68]);
                    contentHeight += 36;
                    String key5Header = labels[75];
                    int headerWidth2 = textFont.measureText(key5Header);
                    int centerX2 = 240 - headerWidth2 >> 1;
                    textFont.paintText(gfx2, key5Header, centerX2, contentHeight, 0);
                    contentHeight += 14;
                    gfx2.drawLine(centerX2, contentHeight + 1, centerX2 + headerWidth2, contentHeight + 1);
                    contentHeight += 17;
                    int textWidth = textFont.measureText(labels[76]);
                    int textWidth2 = textFont.measureText(labels[77]);
                    // The 5 key and its two text lines are centred as a block within 218 pixels
                    // using the wider line; with a 120-pixel line the button goes to x ((218 -
                    // 120) >> 1) - 3 = 46, and the text 25 pixels further right.
                    int textX = (218 - (textWidth > textWidth2 ? textWidth : textWidth2) >> 1) - 3;
                    drawKeyButton(gfx2, "5", textX, contentHeight, null);
                    textX += 25;
                    // The first line is placed 4 pixels above the button's top and the second 17
                    // pixels lower.
                    int textY = contentHeight + 11 - 14 - 1;
                    textFont.paintText(gfx2, labels[76], textX, textY, 0);
                    textY += 17;
                    textFont.paintText(gfx2, labels[77], textX, textY, 0);
                    drawSoftKeys(gfx2, 46, 41);
                    textFont.setPalette(0);
                    break;
                }
                case 24:
                    drawModeMenu(gfx);
                    break;
                case 25:
                    drawResultScreen(gfx2);
                    break;
                case 27:
                    drawMessageScreen(gfx2);
                    break;
                case 28:
                case 36:
                    drawHighScores(gfx2);
                    break;
                case 29: {
                    drawBackdrop(gfx2);
                    drawTitleBackground(gfx2);
                    drawCardSelect(gfx2);
                    String money;
                    // As on the statistics page, "0}" is shown only when both balance and
                    // bestTimeNormalCs are zero.
                    if (balance == 0 && bestTimeNormalCs == 0) {
                        money = "0}";
                    } else {
                        money = new StringBuffer().append(formatNumberPlain(new StringBuffer().append("").append(balance).toString())).append("}").toString();
                    }
                    textFont.setPalette(3);
                    // The label sits one text line plus 2 pixels above the money value at y 280.
                    textFont.paintText(gfx2, labels[336], 120, 280 - textFont.getModuleHeight(0) - 2, 3);
                    textFont.paintText(gfx2, money, 120, 280, 3);
                    textFont.setPalette(0);
                    drawSoftKeys(gfx2, 40, 41);
                    break;
                }
                case 30: {
                    drawBackdrop(gfx);
                    textFont.setPalette(1);
                    textFont.paintText(gfx2, labels[535], 120, 10, 3);
                    textFont.setPalette(0);
                    textFont.setPalette(3);
                    String msg36 = new StringBuffer().append(labels[312]).append(" : ").toString();
                    textFont.paintText(gfx2, msg36, 20, 40, 20);
                    textFont.setPalette(0);
                    String money2 = formatNumberSuffix(new StringBuffer().append("").append(balance).toString());
                    textFont.setPalette(3);
                    textFont.paintText(gfx2, money2, 220, 40, 24);
                    textFont.setPalette(0);
                    textFont.setPalette(3);
                    String msg37 = new StringBuffer().append(labels[313]).append(" : ").toString();
                    textFont.paintText(gfx2, msg37, 20, 60, 20);
                    textFont.setPalette(0);
                    String money3 = formatNumberSuffix(new StringBuffer().append("").append(bestScore2).toString());
                    textFont.setPalette(3);
                    textFont.paintText(gfx2, money3, 220, 60, 24);
                    textFont.setPalette(0);
                    int frame;
                    int seq;
                    // Items that are neither affordable nor owned use the locked picture
                    if (balance < costTable[cursorIndex] && itemCounts[cursorIndex] <= 0) {
                        // Index 10 is reserved for the locked case: sceneData[20] and [21] form
                        // its pair, and hintIndices[10] below gives its text.
                        frame = sceneData[20];
                        seq = sceneData[21];
                    } else {
                        // sceneData holds a layer index and an element index per item, so
                        // cursorIndex 3 reads sceneData[6] and sceneData[7]; the layer index must
                        // be valid in cLayerSprites.
                        frame = sceneData[cursorIndex << 1];
                        seq = sceneData[(cursorIndex << 1) + 1];
                    }
                    ModularSprite itemSprite = cLayerSprites[frame];
                    itemSprite.paintElement(gfx2, seq, 0, 120 - (itemSprite.getElementWidth(itemSprite.getElementIndex(seq, 0)) >> 1), 100, 0, 0, 0);
                    textFont.setPalette(3);
                    textFont.paintText(gfx2, formatNumberSuffix(new StringBuffer().append("").append(costTable[cursorIndex]).toString()), 120, 248, 3);
                    // An owned count appears to the right of the price only when at least one item
                    // is held.
                    if (itemCounts[cursorIndex] > 0) {
                        textFont.paintText(gfx2, new StringBuffer().append("X").append(itemCounts[cursorIndex]).toString(), 190, 248, 3);
                    }
                    textFont.setPalette(0);
                    int cursorW = uiSprites.getElementWidth(uiSprites.getElementIndex(13, 0));
                    int cursorH = uiSprites.getElementHeight(uiSprites.getElementIndex(13, 0));
                    drawMenuButton(gfx2, 260, cursorW, cursorH);
                    uiSprites.paintElement(gfx2, 13, 0, 120, 260, 0, 0, 0);
                    textFont.paintText(gfx2, labels[itemNameIds[cursorIndex]], 120, 260 + (cursorH >> 1), 3);
                    int arrowW = uiSprites.getElementWidth(uiSprites.getElementIndex(10, 0));
                    uiSprites.paintElement(gfx2, 9, 0, 20, 170, 0, 0, 0);
                    uiSprites.paintElement(gfx2, 10, 0, 220 - arrowW, 170, 0, 0, 0);
                    buttonLayer.setPalette(1);
                    String msg40;
                    if (balance < costTable[cursorIndex] && itemCounts[cursorIndex] <= 0) {
                        msg40 = labels[hintIndices[10]];
                    } else {
                        msg40 = labels[hintIndices[cursorIndex]];
                    }
                    int msgLen = buttonLayer.measureText(msg40);
                    // Scrolling ticker: wraps back to the right edge once fully off screen
                    if ((scrollX -= frameCounter) < -msgLen) {
                        scrollX = 240;
                    }
                    buttonLayer.paintText(gfx2, msg40, scrollX, 297, 6);
                    buttonLayer.setPalette(0);
                    textFont.setPalette(3);
                    // The buy soft key 171 is offered only when balance covers the price,
                    // regardless of how many are already owned.
                    if (balance >= costTable[cursorIndex]) {
                        drawSoftKeys(gfx2, 171, 41);
                    } else {
                        drawSoftKeys(gfx2, 46, 41);
                    }
                    textFont.setPalette(0);
                    break;
                }
                case 31:
                case 32:
                case 34:
                case 39:
                    drawPaintStatus(gfx);
                    break;
                case 37:
                    paintDialog(gfx2);
                    break;
                case 44:
                    gameCanvas.paintMenu(gfx2);
                    break;
                case 45:
                    paintList(gfx2);
                    break;
                default:
                    break;
            }
            // Runs once after every screen, including screens that draw nothing.
            updateTimer();
            // Stops at -5, so a long idle period never drives cursorMode far below zero.
            if (cursorMode > -5) {
                cursorMode--;
            }
        } catch (Exception e) {
            // The exception is only printed; no state is reset, so a failing screen fails again on
            // every following repaint until its state changes.
            Exception e2 = e;
            e.toString();
            e2.printStackTrace();
        }
        // Outside the try so the tick advances even when drawing failed.
        animTick++;
    }
}
