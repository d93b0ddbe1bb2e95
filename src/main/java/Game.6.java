/*
 * A full-screen 240x320 canvas for the game that keeps nearly all of its state in static fields
 * shared by the drawing and loading code. Two loaders build the screens in stages: drawCountdown
 * runs at startup and drawStage runs before play. Each call of a loader draws a waiting screen,
 * runs one numbered step chosen by bestRun and then advances bestRun. The last step of each loader
 * calls setScreen to move on. releaseResources drops the play-screen assets and calls resetState
 * to restore the round counters. drawPanel and drawButtons draw boxes and button bands from sheets
 * that the startup loader loads.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class Game extends Canvas implements Runnable {

    public static Game instance;
    private static boolean running = true;
    public static int idleTicks = 0;
    public static Random random = new Random();
    public static int pageStep = 2;
    public static int pageIndex = 0;
    public static SpriteSheet font = null;
    /**
     * The property is read once, when the class is initialised, so the MIDlet instance must
     * already be set by then.
     */
    public static final String hasScoreSending = ((MIDlet) GloftAPOAL.instance).getAppProperty("HAS-SCORE-SENDING");
    public static boolean scoreSent = false;
    public static int menuCursor3 = 0;
    private static boolean hasSave = false;
    private static boolean initialized = false;
    private static boolean hasPendingKey = false;
    private static SpriteSheet menuSprite = null;
    /**
     * Created by the first startup step and set back to null by the last one, so it is non-null
     * only while drawCountdown is loading.
     */
    private SpriteSheet cursorSprite3 = null;
    private SpriteSheet borderSprite = null;
    private static SpriteSheet bannerSprite2 = null;
    private static SpriteSheet labelFont = null;
    public static SpriteSheet hudSprite2 = null;
    public static SpriteSheet backgroundSprite = null;
    public static AnimationPlayer waitingAnim = null;
    public static AnimationPlayer leftButtonAnim = null;
    public static AnimationPlayer rightButtonAnim = null;
    public static SpriteSheet backgroundSprites = null;
    public static SpriteSheet boardSprite = null;
    public static AnimationPlayer easyList = null;
    public static AnimationPlayer hardList = null;
    public static SpriteSheet borderSprites = null;
    public static SpriteSheet boardSprites = null;
    public static SpriteSheet flagSprite = null;
    public static SpriteSheet bannerPanel = null;
    public static SpriteSheet bannerSprite = null;
    public static SpriteSheet bottomSprite2 = null;
    public static AnimationPlayer cursorSprite = null;
    public static SpriteSheet backPanel = null;
    public static SpriteSheet arrowSprites = null;
    public static SpriteSheet frameSprite = null;
    public static AnimationPlayer animator = null;
    public static AnimationPlayer medalAnimB = null;
    public static AnimationPlayer leftArrow = null;
    public static AnimationPlayer medalAnimD = null;
    public static AnimationPlayer mainMenuList = null;
    public static AnimationPlayer downArrow = null;
    public static SpriteSheet bannerPainter = null;
    public static SpriteSheet dialogPanel = null;
    public static SpriteSheet audienceSprite = null;
    private AnimationPlayer audienceAnim = null;
    private static SpriteSheet digitSprite = null;
    private static SpriteSheet bottomSprite = null;
    private SpriteSheet digitFont = null;
    private SpriteSheet infoSprite2 = null;
    /**
     * Seven players that share infoSprite2. drawStage step 4 creates them and releaseResources
     * releases them.
     */
    private AnimationPlayer[] cells = new AnimationPlayer[7];
    private static SpriteSheet hudSprite = null;
    private static SpriteSheet bgSprite = null;
    private static SpriteSheet spritePainter = null;
    private static AnimationPlayer coachBoardAnim = null;
    private static SpriteSheet hudPainter = null;
    private static AnimationPlayer congratsAnim = null;
    private static SpriteSheet listSprite = null;
    private static AnimationPlayer cheerAnim = null;
    private static int mode = 1;
    private static boolean finished = false;
    private static boolean roundFlag = false;
    private static int levelIndex = 1;
    /**
     * resetState copies the first entry, 6, into piecesLeft.
     */
    private static final int[] stepTable = {6, 5, 4, 3, 1, 1, 1, 1, 1};
    private static int piecesLeft = stepTable[0];
    public static int currentMode = -1;
    public static long elapsedMillis = 0L;
    public static int screenState = 0;
    private static SpriteSheet barFont = null;
    private static AnimationPlayer cursorSprite2 = null;
    public static byte[] bitFlags = new byte[colorTable.length];
    public static SpriteSheet[] bnSprites = null;
    public static int screenMode = 0;
    public static int phaseFlag = 0;
    private static boolean firstFrame = true;
    public static int levelOffset = 0;
    public static boolean replayFlag = false;
    private static int itemTier;
    private static final int[][] grid;
    private int cellX = 0;
    private int lineStep = 1;
    private static int dialogStep;
    private static int animTick;
    public int bonusIndex = 0;
    public static int lastSlot;
    private static Player[] musicPlayers;
    public static int menuIndexTop;
    /**
     * drawImageRegion sets this to false around a single drawPanel call and then leaves it true,
     * whatever it was before.
     */
    private static boolean drawShadow;
    public static SpriteSheet backgroundImage;
    public static AnimationPlayer bgRenderer;
    public static SpriteSheet endemolSprite;
    public static Image iconImage;
    private static int progressColor;
    private static int progressFill;
    private static int bestRun;
    public static SpriteSheet mainTitleSprite;
    public static SpriteSheet backdrop;
    public static AnimationPlayer loadingAnim;
    public static int bestScore2;
    public static int bigHeight;
    /**
     * levelScores holds five slots per level, so level n uses indices n*5 to n*5+4.
     */
    private static int currentScore;
    private static boolean hasBonus;
    private static boolean allCleared;
    public static int cursorIndex;
    public static boolean fromHelp;
    public static boolean hardMode;
    public int filledCount = 0;
    private static int slotCountX;
    private static int currentLevel;
    private int betTotal = 0;
    public static int loopCount;
    private int entryIndex = 0;
    private static int[] levelScores;
    public static PlayerLink recordStore2;
    public static String[] strings;
    private static byte[] flagBytes;

    /**
     * Draws a framed box from the modules of digitSprite and needs the "/D" step of drawCountdown
     * to have loaded that sheet. The box is drawn as top edge, sides with a filled interior, four
     * corners and bottom edge. Each stage sets its own clip and then restores the full 240x320
     * screen. When tint is true the sheet is tinted with alpha fill, and the interior is tiled
     * with an ARGB word made from the low byte of fill over white. For example, fill 0x80 gives
     * 0x80FFFFFF. When tint is false the interior is filled with opaque white.
     */
    private static void drawPanel(Graphics g, int x, int y, int w, int h, boolean tint, int fill) {
        if (tint) {
            digitSprite.enableTint();
            digitSprite.setTintAlpha(fill);
        }
        g.setClip(x, y, w, h);
        int cellW = digitSprite.getModuleWidth(0);
        int cellH = digitSprite.getModuleHeight(1);
        int top = y + digitSprite.getModuleHeight(0);
        int left = x;
        int lineW = digitSprite.getModuleWidth(1);
        g.setClip(0, 0, 240, 320);
        // The clip is inset by 6 px on each side, so the tiled top edge cannot overdraw the corner
        // pieces drawn later.
        g.setClip(x + 6, y, w - 12, h);
        final int endX = left + w;
        for (int cx = left; cx < endX; cx += cellW) {
            digitSprite.drawFrameElement(g, 0, 0, cx, y, 0, 0, 0);
        }
        g.setClip(0, 0, 240, 320);
        final int endY = top + h;
        // The last 6 px are left out of the clip so the side tiles stop short of the bottom
        // corners.
        g.setClip(x, y, w, h - 6);
        for (int cy = top; cy < endY; cy += cellH) {
            digitSprite.drawFrameElement(g, 0, 1, x, cy, 0, 0, 0);
            if (tint) {
                fillRecord((fill & 0xFF) << 24 | 0xFFFFFF);
                // The interior starts lineW px right of x so the left side module is not covered.
                drawTiledImage(g, x + lineW, cy, w - lineW, cellH);
            } else {
                g.setColor(0xFFFFFF);
                g.fillRect(x + lineW, cy, w - lineW, cellH);
            }
            digitSprite.drawFrameElement(g, 0, 1, x + w, cy, 1, 0, 0);
        }
        g.setClip(0, 0, 240, 320);
        g.setClip(x, y, w, h);
        // The same corner module is drawn four times with transform arguments 0 to 3, at top-left,
        // top-right, bottom-left and bottom-right.
        digitSprite.drawFrameElement(g, 0, 2, x, y, 0, 0, 0);
        digitSprite.drawFrameElement(g, 0, 2, x + w, y, 1, 0, 0);
        digitSprite.drawFrameElement(g, 0, 2, x, y + h, 2, 0, 0);
        digitSprite.drawFrameElement(g, 0, 2, x + w, y + h, 3, 0, 0);
        g.setClip(0, 0, 240, 320);
        g.setClip(x + 6, y, w - 12, h);
        int rightEnd = x + w;
        for (int cx = x; cx < rightEnd; cx += cellW) {
            digitSprite.drawFrameElement(g, 0, 0, cx, y + h, 2, 0, 0);
        }
        g.setClip(0, 0, 240, 320);
        // The bottom decoration goes at x 94 for screen modes 0, 4 and 11, and at x 84 for mode 7.
        // Any other mode falls back to x 94, but only when screenState is 8.
        if (drawShadow) {
            if (screenMode == 0 || screenMode == 4 || screenMode == 11) {
                bottomSprite.drawFrameElement(g, 0, 0, 94, y + h - 2, 0, 0, 0);
            } else if (screenMode == 7) {
                bottomSprite.drawFrameElement(g, 0, 0, 84, y + h - 2, 0, 0, 0);
            } else if (screenState == 8) {
                bottomSprite.drawFrameElement(g, 0, 0, 94, y + h - 2, 0, 0, 0);
            }
        }
        int shadowAnchorX = frameSprite.getAnchorX(frameSprite.getModuleIndex(19, 0));
        int shadowAnchorY = frameSprite.getAnchorY(frameSprite.getModuleIndex(19, 0));
        // The shadow module 19 is drawn only for an untinted box. It is offset from the
        // bottom-right corner by twice its anchor, so it sits inside the box's lower-right area.
        if (!tint && drawShadow) {
            frameSprite.drawModuleAnchored(g, 19, 0, x + 0 + w - (shadowAnchorX << 1), y + 2 + h - (shadowAnchorY << 1), 0, 0, 0);
        }
        if (tint) {
            digitSprite.disableTint();
        }
    }

    /**
     * Draws the same box as drawPanel but without the bottom decoration and the corner shadow.
     * Afterwards drawShadow is always true.
     */
    private static void drawImageRegion(Graphics g, int x, int y, int w, int h, boolean tint, int fill) {
        drawShadow = false;
        drawPanel(g, x, y, w, h, tint, fill);
        drawShadow = true;
    }

    private static void drawTextLines(Graphics g, String[] lines, int y) {
        y += 6;
        for (int i = pageIndex; i < pageIndex + pageStep; ++i) {
            if (i < lines.length) {
                bannerSprite2.setFrame(0);
                bannerSprite2.drawString(g, lines[i], 120, y, 1);
                y += 15;
            }
        }
    }

    // Loads one resource group per call, advancing bestRun each time.
    private void drawCountdown(Graphics g) {
        drawHud(g);
        // The waiting image is loaded only on the first call and then drawn at the screen centre
        // on every call.
        if (cursorSprite3 == null) {
            loadArchive("/GL");
            cursorSprite3 = loadImage(0, 0);
            closeStream();
        }
        cursorSprite3.drawFrame(g, 0, 120, 160, 0, 0, 0);
        try {
            // The post-increment advances bestRun before the step runs. A step that throws is
            // swallowed by the empty catch below and is never retried. bestRun must be 0 when
            // loading begins, or the early steps are skipped.
            switch (bestRun++) {
                case 0:
                    loadArchive("/BIN");
                    // The character map and the string table load first, because later screens
                    // draw entries of strings, such as strings[17] in drawStage.
                    SpriteSheet.charMap = readEntry(0);
                    closeStream();
                    resetStringTable();
                    openEntry("/TEXT", 0);
                    strings = getAllStrings();
                    break;

                case 1:
                    transferRecords(false);
                    loadArchive("/ENDEMOL");
                    endemolSprite = loadImage(0, 0);
                    endemolSprite.prepareFrame(0, 0, -1, -1);
                    endemolSprite.releaseRawData();
                    closeStream();
                    // setPaused(false) is called only when the byte at index 4 of flagBytes equals
                    // 1, which it checks after transferRecords(false).
                    if (flagBytes[4] == 1) {
                        setPaused(false);
                    }
                    loadArchive("/SP");
                    borderSprite = loadImage(0, 0);
                    borderSprite.prepareFrame(0, 0, -1, -1);
                    borderSprite.releaseRawData();
                    closeStream();
                    break;

                case 2:
                    loadArchive("/MMG");
                    menuSprite = loadImage(0, 0);
                    menuSprite.prepareFrame(1, 0, -1, -1);
                    menuSprite.releaseRawData();
                    menuSprite.setFrame(1);
                    closeStream();
                    BannerHost.attach(GloftAPOAL.instance, this, 240, 320);
                    menuCursor3 = BannerHost.getState();
                    hasSave = BannerHost.isReady();
                    if (!initialized && hasSave) {
                        iconImage = Image.createImage("/new.png");
                    }
                    String playerUrl = ((MIDlet) GloftAPOAL.instance).getAppProperty("XPlayerURL");
                    String ggi = ((MIDlet) GloftAPOAL.instance).getAppProperty("GGI");
                    hasPendingKey = false;
                    if (playerUrl != null && playerUrl.length() > 0 && ggi != null && ggi.length() > 0
                            && playerUrl.indexOf("http://") != -1 && scoreSent) {
                        hasPendingKey = true;
                    }
                    if (hasPendingKey && scoreSent) {
                        recordStore2 = new PlayerLink(GloftAPOAL.instance);
                    } else {
                        // Nothing follows the switch, so this return ends the call exactly as
                        // break would. The only difference is that no PlayerLink is created.
                        return;
                    }
                    break;

                case 3:
                    loadArchive("/F");
                    bannerSprite2 = loadImage(1, 0);
                    font = loadImage(0, 0);
                    closeStream();
                    break;

                case 4:
                    loadArchive("/MT");
                    mainTitleSprite = loadImage(0, 0);
                    backdrop = loadImage(1, 0);
                    backdrop.prepareFrame(0, 0, -1, -1);
                    backdrop.releaseRawData();
                    closeStream();
                    loadingAnim = new AnimationPlayer(mainTitleSprite);
                    break;

                case 5:
                    loadArchive("/SOUND");
                    loadAllSounds();
                    closeStream();
                    loadArchive("/EP");
                    backgroundImage = loadImage(0, 0);
                    backgroundImage.prepareFrame(0, 0, -1, -1);
                    backgroundImage.releaseRawData();
                    bgRenderer = new AnimationPlayer(backgroundImage);
                    closeStream();
                    break;

                case 6:
                    bnSprites = new SpriteSheet[3];
                    loadArchive("/BN");
                    for (int i = 0; i < 3; ++i) {
                        bnSprites[i] = loadImage(0 + i, 0);
                    }
                    closeStream();
                    loadArchive("/PHE");
                    barFont = loadImage(0, 0);
                    barFont.prepareFrame(0, 0, -1, -1);
                    barFont.releaseRawData();
                    // The animation player starts at sequence 0 with mode argument 0 over the
                    // sheet just prepared.
                    cursorSprite2 = new AnimationPlayer(barFont);
                    cursorSprite2.setSequence(0, 0);
                    closeStream();
                    break;

                case 7:
                    loadArchive("/MM");
                    frameSprite = loadImage(0, 0);
                    frameSprite.prepareFrame(0, 0, -1, -1);
                    frameSprite.releaseRawData();
                    bannerPainter = loadImage(1, 0);
                    bannerPainter.prepareFrame(0, 0, -1, -1);
                    bannerPainter.releaseRawData();
                    backPanel = loadImage(2, 0);
                    backPanel.prepareFrame(0, 0, -1, -1);
                    backPanel.releaseRawData();
                    arrowSprites = loadImage(3, 0);
                    arrowSprites.prepareFrame(0, 0, -1, -1);
                    arrowSprites.releaseRawData();
                    closeStream();
                    // Six players share frameSprite, each keeping its own sequence and position.
                    // drawButtons relies on animator and medalAnimB from this step.
                    animator = new AnimationPlayer(frameSprite);
                    medalAnimB = new AnimationPlayer(frameSprite);
                    leftArrow = new AnimationPlayer(frameSprite);
                    medalAnimD = new AnimationPlayer(frameSprite);
                    mainMenuList = new AnimationPlayer(frameSprite);
                    downArrow = new AnimationPlayer(frameSprite);
                    loadArchive("/LI");
                    bottomSprite2 = loadImage(0, 0);
                    bottomSprite2.prepareFrame(0, 0, -1, -1);
                    bottomSprite2.releaseRawData();
                    cursorSprite = new AnimationPlayer(bottomSprite2);
                    closeStream();
                    break;

                case 8:
                    loadArchive("/D");
                    // This step loads digitSprite and bottomSprite, which drawPanel and
                    // drawImageRegion depend on. Neither may be called before this step has run.
                    digitSprite = loadImage(0, 0);
                    bottomSprite = loadImage(1, 0);
                    closeStream();
                    break;

                case 9:
                    loadArchive("/PRS");
                    backgroundSprites = loadImage(0, 0);
                    boardSprite = loadImage(1, 0);
                    borderSprites = loadImage(4, 0);
                    borderSprites.prepareFrame(0, 0, -1, -1);
                    borderSprites.releaseRawData();
                    boardSprites = loadImage(2, 0);
                    flagSprite = loadImage(3, 0);
                    bannerPanel = loadImage(5, 0);
                    bannerSprite = loadImage(6, 0);
                    // The two list players start at the origin on sequence 0 with mode argument 1.
                    easyList = new AnimationPlayer(backgroundSprites);
                    hardList = new AnimationPlayer(boardSprite);
                    easyList.setPosition(0, 0);
                    hardList.setPosition(0, 0);
                    easyList.setSequence(0, 1);
                    hardList.setSequence(0, 1);
                    break;

                case 10:
                    // Dropping the waiting image before the switch means the next drawCountdown
                    // call would load it again from "/GL".
                    cursorSprite3 = null;
                    setScreen(3);
                    elapsedMillis = 0L;
                    initCheatCodes();
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Releases every animation player used during play, clears the play-screen sheets so they can
     * be collected, and then resets the round state. menuSprite, font and the other startup sheets
     * are kept.
     */
    private void releaseResources() {
        if (leftButtonAnim != null) {
            leftButtonAnim.release();
            leftButtonAnim = null;
        }
        if (rightButtonAnim != null) {
            rightButtonAnim.release();
            rightButtonAnim = null;
        }
        if (coachBoardAnim != null) {
            coachBoardAnim.release();
            coachBoardAnim = null;
        }
        if (audienceAnim != null) {
            audienceAnim.release();
            audienceAnim = null;
        }
        audienceSprite = null;
        hudSprite = null;
        bgSprite = null;
        spritePainter = null;
        for (int i = 0; i < 7; ++i) {
            if (cells[i] != null) {
                cells[i].release();
                cells[i] = null;
            }
        }
        infoSprite2 = null;
        if (waitingAnim != null) {
            waitingAnim.release();
            waitingAnim = null;
        }
        labelFont = null;
        backgroundSprite = null;
        hudSprite2 = null;
        digitFont = null;
        dialogPanel = null;
        if (congratsAnim != null) {
            congratsAnim.release();
            congratsAnim = null;
        }
        hudPainter = null;
        if (cheerAnim != null) {
            cheerAnim.release();
            cheerAnim = null;
        }
        listSprite = null;
        resetState();
    }

    /**
     * Restores the counters for a new round. piecesLeft becomes 6 and levelIndex becomes 1, and
     * screenMode becomes -1, which matches no drawPanel branch.
     */
    private void resetState() {
        dialogStep = 0;
        idleTicks = 0;
        roundFlag = false;
        replayFlag = false;
        finished = false;
        betTotal = 0;
        hasBonus = false;
        piecesLeft = stepTable[0];
        shuffleTiles();
        levelIndex = 1;
        currentScore = 0;
        screenMode = -1;
        phaseFlag = 0;
        // nextInt() % 2 is -1, 0 or 1, so its absolute value is 0 or 1 and levelOffset is either 0
        // or 7.
        levelOffset = Math.abs(random.nextInt() % 2) * 7;
        if (levelOffset < 0) {
            levelOffset = 0;
        }
    }

    /**
     * Releases the title background renderer and drops the background image, the banner sheets and
     * the three ImageBuffers arrays. drawStage calls it first to free memory before the play
     * assets load.
     */
    private static void releaseMusic() {
        if (bgRenderer != null) {
            bgRenderer.release();
            bgRenderer = null;
        }
        backgroundImage = null;
        bnSprites = null;
        if (ImageBuffers.pixels != null) {
            ImageBuffers.pixels = null;
        }
        if (ImageBuffers.rgbBuffer != null) {
            ImageBuffers.rgbBuffer = null;
        }
        if (ImageBuffers.snapshotData != null) {
            ImageBuffers.snapshotData = null;
        }
    }

    // Loads one game resource group per call, advancing bestRun each time.
    private void drawStage(Graphics g) {
        drawBackground(g);
        // Once the loading-indicator sheet and its player exist, the caption and the animated
        // cursor are drawn. Before that, the progress bar is shown with 12 as its total.
        if (bottomSprite2 != null && cursorSprite != null) {
            // The font's frame is saved and restored so drawing the caption in frame 3 does not
            // change the frame that other screens use.
            int savedMode = font.currentMode;
            font.setFrame(3);
            font.drawString(g, strings[17], 120, 117, 3);
            font.setFrame(savedMode);
            cursorSprite.setSequence(0, 0);
            cursorSprite.setPosition(120, 160);
            cursorSprite.draw(g);
        } else {
            drawProgressBar(g, 12);
        }
        try {
            switch (bestRun++) {
                case 0:
                    releaseMusic();
                    releaseChannelA();
                    // The menu sheet is dropped here and reloaded in step 6 with frame 0, where
                    // the startup loader had prepared frame 1.
                    menuSprite = null;
                    break;

                case 1:
                    // Both sheets load only if labelFont is null, so a second trip through this
                    // loader reuses the sheets kept from the first.
                    running = true;
                    if (labelFont == null) {
                        loadArchive("/W");
                        labelFont = loadImage(0, 0);
                        labelFont.prepareFrame(0, 0, -1, -1);
                        labelFont.releaseRawData();
                        waitingAnim = new AnimationPlayer(labelFont);
                        waitingAnim.setPosition(0, 0);
                        closeStream();
                        loadArchive("/HB");
                        hudSprite2 = loadImage(0, 0);
                        hudSprite2.prepareFrame(0, 0, -1, -1);
                        hudSprite2.releaseRawData();
                        closeStream();
                    }
                    break;

                case 2:
                    loadArchive("/B");
                    hudSprite = loadImage(0, 0);
                    closeStream();
                    break;

                case 3:
                    loadArchive("/CB");
                    bgSprite = loadImage(0, 0);
                    bgSprite.prepareFrame(0, 0, -1, -1);
                    bgSprite.releaseRawData();
                    coachBoardAnim = new AnimationPlayer(bgSprite);
                    spritePainter = loadImage(1, 0);
                    break;

                case 4:
                    loadArchive("/PT");
                    infoSprite2 = loadImage(0, 0);
                    infoSprite2.prepareFrame(0, 0, -1, -1);
                    infoSprite2.releaseRawData();
                    for (int i = 0; i < 7; ++i) {
                        cells[i] = new AnimationPlayer(infoSprite2);
                    }
                    closeStream();
                    // The "/DL" sheet and cheerAnim load only in hard mode. In other modes this
                    // step breaks after the cell players are created.
                    if (!hardMode) {
                        break;
                    }
                    loadArchive("/DL");
                    listSprite = loadImage(0, 0);
                    listSprite.prepareFrame(0, 0, -1, -1);
                    listSprite.releaseRawData();
                    cheerAnim = new AnimationPlayer(listSprite);
                    closeStream();
                    break;

                case 5:
                    loadArchive("/DK");
                    backgroundSprite = loadImage(0, 0);
                    backgroundSprite.prepareFrame(0, 0, -1, -1);
                    backgroundSprite.releaseRawData();
                    closeStream();
                    break;

                case 6:
                    loadArchive("/MMG");
                    menuSprite = loadImage(0, 0);
                    menuSprite.prepareFrame(0, 0, -1, -1);
                    menuSprite.releaseRawData();
                    menuSprite.setFrame(0);
                    closeStream();
                    break;

                case 7:
                    restartBoard();
                    break;

                case 8:
                    screenMode = -1;
                    // When coming from help, the game starts in phase 1 with itemTier 12.
                    // waitingAnim is restarted on sequence 12, so it must already exist from step
                    // 1.
                    if (fromHelp) {
                        phaseFlag = 1;
                        itemTier = 12;
                        waitingAnim.reset();
                        waitingAnim.setSequence(itemTier, 1);
                    } else {
                        phaseFlag = 0;
                    }
                    levelOffset = Math.abs(random.nextInt() % 2) * 7;
                    if (levelOffset < 0) {
                        levelOffset = 0;
                    }
                    idleTicks = 0;
                    break;

                case 9:
                    // The audience sheet loads only once. Its player is reset on every pass.
                    if (audienceSprite == null) {
                        loadArchive("/AUDIENCE");
                        audienceSprite = loadImage(0, 0);
                        audienceSprite.prepareFrame(0, 0, -1, -1);
                        audienceSprite.releaseRawData();
                        audienceAnim = new AnimationPlayer(audienceSprite);
                        closeStream();
                    }
                    audienceAnim.reset();
                    break;

                case 10:
                    loadArchive("/DSG");
                    dialogPanel = loadImage(0, 0);
                    dialogPanel.prepareFrame(0, 0, -1, -1);
                    dialogPanel.releaseRawData();
                    closeStream();
                    loadArchive("/BO");
                    digitFont = loadImage(0, 0);
                    digitFont.prepareFrame(0, 0, -1, -1);
                    digitFont.releaseRawData();
                    leftButtonAnim = new AnimationPlayer(digitFont);
                    rightButtonAnim = new AnimationPlayer(digitFont);
                    leftButtonAnim.setPosition(0, 200);
                    // The right button's x is 240 minus the anchor of module 4, which puts it
                    // against the right edge. The left button sits at x 0, and both are at y 200.
                    rightButtonAnim.setPosition(240 - digitFont.getAnchorX(digitFont.getModuleIndex(4, 0)), 200);
                    break;

                case 11:
                    loadArchive("/CONG");
                    hudPainter = loadImage(0, 0);
                    hudPainter.prepareFrame(0, 0, -1, -1);
                    hudPainter.releaseRawData();
                    closeStream();
                    congratsAnim = new AnimationPlayer(hudPainter);
                    break;

                case 12:
                    transferRecords(false);
                    if (hardMode) {
                        // In hard mode, the five score slots for currentLevel are zeroed when the
                        // level is below slotCountX or all levels are cleared. For example, level
                        // 2 clears indices 10 to 14.
                        if (currentLevel < slotCountX || allCleared) {
                            for (int i = 0; i < 5; ++i) {
                                levelScores[currentLevel * 5 + i] = 0;
                            }
                        }
                        entryIndex = 0;
                        // entryIndex counts how many of the level's five slots are non-zero. It is
                        // therefore 0 right after the slots are cleared.
                        for (int i = 0; i < 5; ++i) {
                            if (levelScores[currentLevel * 5 + i] != 0) {
                                ++entryIndex;
                            }
                        }
                        playSound(1);
                        setPlayer(13);
                        pickTheme();
                    } else {
                        setPlayer(0);
                    }
                    // The absolute value of nextInt() % 22 gives bonusIndex a value from 0 to 21.
                    bonusIndex = Math.abs(random.nextInt() % 22);
                    firstFrame = false;
                    fromHelp = false;
                    setScreen(9);
                    break;

                case -2:
                case -1:
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * The bar's width is bestRun*100/total px inside a 101 px frame. drawStage calls it before
     * advancing bestRun, so bestRun 0 draws nothing and bestRun 6 of 12 draws 50 px. bestRun 12
     * fills the full 100 px, from x 70 to 169.
     */
    private static void drawProgressBar(Graphics g, int total) {
        g.setClip(0, 0, 240, 320);
        g.setColor(progressColor);
        g.drawRoundRect(69, 304, 101, 3, 2, 2);
        g.setColor(progressFill);
        g.fillRect(70, 305, bestRun * 100 / total, 2);
    }

    private static void drawTopBar(Graphics g) {
        if (mainTitleSprite != null) {
            mainTitleSprite.drawModuleAnchored(g, 0, 0, 120, 6, 0, 0, 0);
        }
    }

    private static void drawButtons(Graphics g, int y, int w, int h) {
        // The ARGB word has alpha 0x7F over white. The translucent band is 2 px taller than the
        // black band at both top and bottom, which leaves a 1 px light edge above and below it.
        fillRecord(0x7FFFFFFF);
        drawTiledImage(g, 0, y - 2, 240, h + 4);
        g.setColor(0);
        g.fillRect(0, y - 1, 240, h + 2);
        animator.setSequence(0, 0);
        // (240 - w) >> 1 is the left edge of a w-wide centred area, so the two players sit 15 px
        // outside it, vertically centred. For example, w = 100 places them at x 55 and x 185.
        animator.setPosition((240 - w >> 1) - 15, y + (h >> 1));
        animator.draw(g);
        medalAnimB.setSequence(1, 0);
        medalAnimB.setPosition((240 + w >> 1) + 15, y + (h >> 1));
        medalAnimB.draw(g);
    }
}
