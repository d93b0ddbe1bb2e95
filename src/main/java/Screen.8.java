/*
 * Draws this game's loading screens, menus and dialog panels on a 320×240 canvas, using a staged
 * loader driven by the shared counter loadStage. Each call to paintLoading or paintGame repaints
 * the screen and then runs exactly one loading step, so resources appear gradually across frames.
 * Startup stages load the string table, fonts, sounds and shared sprites. Game-entry stages load
 * only sprites that are still null, so later games reuse them, and then switch screens. The
 * drawing helpers (drawPanel, drawTextLines, paintMenu2) read those sprites and the static strings
 * table, so they depend on the startup stages having run first.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

// Canvas that loads the game resources and draws menus, dialogs and the game screen.
public final class Screen extends Canvas implements Runnable {
    public static Screen instance;

    /**
     * Toggled state shown by getOptionText as " ON" or " OFF" after option 13's label.
     */
    public static boolean dirty = false;
    public static int stateTimer = 0;
    public static int menuIndex = 0;
    public static Random random = new Random();
    /**
     * Number of lines drawTextLines shows at once, starting from offset.
     */
    public static int mode = 2;
    public static int offset = 0;
    public static Sprite font = null;
    public static int frameCounter = 0;
    /**
     * Set from DeviceInfo.isAvailable() in loading stage 2.
     */
    private static boolean paused = false;
    /**
     * While false and DeviceInfo is available, stage 2 loads adImage and paintMenu2 draws it
     * beside the scrolling label, narrowing that row's text area.
     */
    private static boolean allReady = false;
    /**
     * True only when the application properties checked in loading stage 2 allow score sending; it
     * decides whether recordStore2 is created.
     */
    private static boolean scoreSendingEnabled = false;
    private static Sprite fontBody = null;
    private Sprite fontTitle = null;
    private Sprite activeScreen = null;
    private static Sprite baseFont = null;
    private static Sprite menuBackdrop = null;
    public static Sprite backdrop = null;
    public static Sprite doorSprite = null;
    public static Sprite2 mainMenu = null;
    public static Sprite2 menuSprite = null;
    public static Sprite2 boardLeftView = null;
    public static Sprite2 boardRightView = null;
    public static Sprite femaleTopSprite = null;
    public static Sprite femaleImage = null;
    public static Sprite2 femaleCharacter = null;
    public static Sprite2 femaleSprite = null;
    public static Sprite overlay = null;
    public static Sprite bodyFont = null;
    public static Sprite femaleBodyImage = null;
    public static Sprite bezelA = null;
    public static Sprite bezelB = null;
    public static Sprite backdrop2 = null;
    public static Sprite2 backdropLayer = null;
    public static Sprite bgSpriteD = null;
    public static Sprite arrowImage = null;
    public static Sprite bigFont = null;
    public static Sprite2 cursorSprite = null;
    public static Sprite2 bonusSprite = null;
    public static Sprite2 iconSprite = null;
    public static Sprite2 rightArrow = null;
    public static Sprite2 leftMenu = null;
    public static Sprite2 bottomMenu = null;
    public static Sprite backdrop3 = null;
    public static Sprite backdropB = null;
    public static Sprite audienceLayer = null;
    private Sprite2 audienceActor = null;
    private static Sprite dialogSprite = null;
    private static Sprite dialogFrameSprite = null;
    private Sprite boardSprite = null;
    private Sprite progressFrame = null;
    private int[] scrollAmounts = new int[7];
    private static Sprite barSprite = null;
    private static Sprite cardSprite = null;
    private static Sprite2 cardView = null;
    private static Sprite cardBackSprite = null;
    private static Sprite dealerSprite = null;
    private static Sprite2 backSprite = null;
    private static boolean successFlag = false;
    private static boolean gameOverFlag = false;
    private static int difficultyLevel = 1;
    /**
     * Indexed by difficulty step; maxAttempts starts at entry 0, which is 6, and resetGame puts it
     * back there.
     */
    private static final int[] difficultyCounts = new int[]{6, 5, 4, 3, 1, 1, 1, 1, 1};
    private static int maxAttempts = difficultyCounts[0];
    public static long elapsedTime = 0L;
    public static int nextScreen = 0;
    public static boolean refreshFlag = false;
    private static Sprite bannerTiles = null;
    private static Sprite2 cursor = null;
    public static Sprite[] buttons = null;
    public static int currentStep = 0;
    public static int animationState = 0;
    /**
     * Cleared at the end of game loading (paintGame stage 14), so it stays true only until the
     * first game has finished loading.
     */
    private static boolean firstRun = true;
    public static int levelIndex = 0;
    public static boolean pendingReset = false;
    private static int animTimer;
    public static final boolean[] cellRevealed;
    private int freeCount = 24;
    public static boolean needsRedraw;
    private static int bonusTimer;
    private static int cheatBufferA;
    private static Player[] players = null;
    /**
     * When false, drawPanel skips the footer frame and the bottom-right bigFont frame;
     * drawPanelQuiet clears it only for one call.
     */
    private static boolean drawingSprites;
    public static Sprite cellSprite;
    public static Sprite2 introSprite;
    public static Sprite overlayScene;
    public static Image adImage = null;
    public static boolean markPending = false;
    /**
     * Outline colour of the loading progress bar; progressFillColor below is the fill colour.
     */
    private static int progressColor;
    private static int progressFillColor;
    // Current loading step; also drives the progress bar.
    private static int loadStage;
    public static Sprite banner;
    public static Sprite2 bannerAnimator;
    public int pageTop = 0;
    public static final int[] menuItems2;
    public int[] activeMenu;
    public static int firstVisibleRow;
    public static int pageSize;
    public static int pageCount;
    public String[] labels;
    public static int bonusLevel;
    public static int gridX;
    private static int roundCounter;
    private static boolean guessed;
    private static boolean allCleared;
    public static final int levelCount;
    public static boolean canContinue;
    public static boolean cleared;
    public static boolean bonusAwarded;
    public int bonusSlots = 0;
    private static int menuDefault;
    private static int currentLevel3;
    private static int variant;
    private int bonusScore = 0;
    public static int bonusIndex;
    private int completedCount = 0;
    /**
     * Holds five slots per level, read at index level*5 + slot; for level 2 that is entries 10 to
     * 14.
     */
    private static int[] scoreTable;

    public static Clock recordStore2;
    public static String[] strings;
    private static byte[] appearanceState;
    public static int inputModulus;

    /**
     * Builds a framed dialog box from dialogSprite tiles. It draws the top edge, then the side
     * edges with a white interior, then the four corners and the bottom edge, and finally the
     * optional decorations. Every clip is reset to the full 320×240 screen before a narrower one
     * is set, because setClip replaces the clip rather than intersecting it.
     */
    private static void drawPanel(Graphics graphics, int left, int top, int width, int height, boolean selected, int style) {
        Graphics g = graphics;
        g.setClip(left, top, width, height);
        // The top and bottom edges are tiled at tw, the width of tile 0. The sides are tiled at
        // th, the height of tile 1, starting below the top edge.
        int tw = dialogSprite.getTileWidth(0);
        int th = dialogSprite.getTileHeight(1);
        int curY = top + dialogSprite.getTileHeight(0);
        int curX = left;
        int sideW = dialogSprite.getTileWidth(1);
        g.setClip(0, 0, 320, 240);
        // Edges are clipped 6 px in from each side so the corner pieces drawn later cover the ends
        // without any overlap showing.
        g.setClip(left + 6, top, width - 12, height);
        int endX = curX + width;
        // Repeats the top tile across the width; the last tile may overrun the edge, but the clip
        // trims it.
        for (; curX < endX; curX += tw) {
            dialogSprite.drawModule(g, 0, 0, curX, top, 0, 0, 0);
        }
        g.setClip(0, 0, 320, 240);
        int endY = curY + height;
        // The clip stops 6 px above the bottom so the side tiles do not run into the bottom
        // corners.
        g.setClip(left, top, width, height - 6);
        // Each band draws the left side tile, fills white from the end of that tile to the right
        // border, then draws the side tile again with transform 1 at left + width.
        for (; curY < endY; curY += th) {
            dialogSprite.drawModule(g, 0, 1, left, curY, 0, 0, 0);
            g.setColor(16777215);
            g.fillRect(left + sideW, curY, width - sideW, th);
            dialogSprite.drawModule(g, 0, 1, left + width, curY, 1, 0, 0);
        }
        g.setClip(0, 0, 320, 240);
        g.setClip(left, top, width, height);
        // corners
        dialogSprite.drawModule(g, 0, 2, left, top, 0, 0, 0);
        // The same corner module, drawn with transforms 1, 2 and 3, is anchored at the right and
        // bottom edges to serve as the other three corners.
        dialogSprite.drawModule(g, 0, 2, left + width, top, 1, 0, 0);
        dialogSprite.drawModule(g, 0, 2, left, top + height, 2, 0, 0);
        dialogSprite.drawModule(g, 0, 2, left + width, top + height, 3, 0, 0);
        g.setClip(0, 0, 320, 240);
        g.setClip(left + 6, top, width - 12, height);
        // Bottom edge: the top-edge module drawn with transform 2, placed at top + height, under
        // the same inset clip as the top edge.
        int bottomEndX = left + width;
        for (int x = left; x < bottomEndX; x += tw) {
            dialogSprite.drawModule(g, 0, 0, x, top + height, 2, 0, 0);
        }
        g.setClip(0, 0, 320, 240);
        // The footer decoration sits at x 90 for steps 0, 4 and 11, and at x 80 for step 7. When
        // currentStep matches none of these, it is drawn only while nextScreen is 8.
        if (drawingSprites) {
            if (currentStep == 0 || currentStep == 4 || currentStep == 11)
                dialogFrameSprite.drawModule(g, 0, 0, 90, top + height - 2, 0, 0, 0);
            else if (currentStep == 7)
                dialogFrameSprite.drawModule(g, 0, 0, 80, top + height - 2, 0, 0, 0);
            else if (Screen.nextScreen == 8)
                dialogFrameSprite.drawModule(g, 0, 0, 90, top + height - 2, 0, 0, 0);
        }
        // d and y are the size of bigFont frame 19's first module; they are used to place that
        // frame near the bottom-right corner.
        int d = bigFont.getModuleWidth(bigFont.getFrameModule(19, 0));
        int y = bigFont.getModuleHeight(bigFont.getFrameModule(19, 0));
        if (drawingSprites)
            bigFont.paintFrame(g, 19, 0, left + 3 + width - (d << 1), top + 2 + height - (y << 1), 0, 0, 0);
    }

    // Draws the panel without its decorations.
    private static void drawPanelQuiet(Graphics graphics, int left, int top, int width, int height, boolean selected, int style) {
        // drawingSprites is always true after this returns, even if it was false before the call.
        drawingSprites = false;
        drawPanel(graphics, left, top, width, height, selected, style);
        drawingSprites = true;
    }

    private static void drawTextLines(Graphics graphics, String[] lines, int y) {
        y += 4;
        for (int i = offset; i < offset + mode; i++) {
            if (i < lines.length) {
                baseFont.setPalette(0);
                baseFont.drawString(graphics, lines[i], 160, y, 1);
                y += 14;
            }
        }
    }

    /**
     * Startup loader: each call repaints the base and the title frame, then runs stage loadStage
     * and advances it, so stages 0 to 11 take one frame each. Resource streams follow a fixed
     * pattern: loadSpriteFile opens one, loadSprite reads sprites from it by index, and
     * closeStream ends it.
     */
    private void paintLoading(Graphics graphics) {
        drawBase(graphics);
        // fontTitle is drawn on every loading frame until stage 11 sets it to null.
        if (fontTitle != null)
            fontTitle.paintFrameAt(graphics, 0, 160, 120, 0, 0, 0);
        try {
            // The counter is advanced before the stage runs, so a stage that throws is not
            // retried; the next call moves on to the following stage.
            switch (loadStage++) {
                case 0: {
                    Sprite.setOption(0, 15);
                    Sprite.setOption(2, 16);
                    loadSpriteFile("/BIN");
                    // The /BIN data is handed to Sprite for shared use before any sprite resource
                    // is read; the /TEXT strings loaded next fill the strings table used by every
                    // later screen.
                    Sprite.binData = readChunk(0);
                    closeStream();
                    clearStrings();
                    loadStringResource("/TEXT", 0);
                    strings = getStringArray();
                    break;
                }
                case 1: {
                    // Runs before the /ENDEMOL and /SP loads. persistScores is called too, but
                    // only when appearanceState[4] equals 1.
                    persistState(false);
                    loadSpriteFile("/ENDEMOL");
                    overlayScene = loadSprite(0, 0);
                    overlayScene.cacheImages(0, 0, -1, -1);
                    overlayScene.releaseRawData();
                    closeStream();
                    if (appearanceState[4] == 1) {
                        persistScores(false);
                    }
                    loadSpriteFile("/SP");
                    activeScreen = loadSprite(0, 0);
                    activeScreen.cacheAllImages(2);
                    closeStream();
                    break;
                }
                case 2: {
                    loadSpriteFile("/MMG");
                    fontBody = loadSprite(0, 0);
                    fontBody.cacheAllImages(2);
                    fontBody.setPalette(1);
                    closeStream();
                    // Device-specific services are set up here for the 320×240 screen.
                    // frameCounter takes the mode that paintMenu2 later uses to choose the label
                    // for menu item 4.
                    DeviceInfo.init(GloftAPOAL.instance, this, 320, 240);
                    frameCounter = DeviceInfo.getMode();
                    paused = DeviceInfo.isAvailable();
                    // The image is created only when DeviceInfo reports it is available and
                    // allReady is false, which are the same conditions under which paintMenu2
                    // draws it.
                    if (!allReady && paused) {
                        adImage = Image.createImage("/new.png");
                    }
                    // MIDlet.getAppProperty reads these values from the application descriptor or
                    // manifest, and returns null when a key is absent.
                    String appProperty = ((MIDlet) GloftAPOAL.instance).getAppProperty("XPlayerURL");
                    String appProperty1 = ((MIDlet) GloftAPOAL.instance).getAppProperty("GGI");
                    scoreSendingEnabled = false;
                    if ((appProperty != null && appProperty.length() > 0) &&
                            (appProperty1 != null && appProperty1.length() > 0) &&
                            appProperty.indexOf("http://") != -1) {
                        scoreSendingEnabled = true;
                    }
                    String appProperty2;
                    // The HAS-SCORE-SENDING property must also be exactly "1". If it is missing,
                    // sending is turned off even when the first check passed.
                    if ((appProperty2 = ((MIDlet) GloftAPOAL.instance).getAppProperty("HAS-SCORE-SENDING")) != null)
                        scoreSendingEnabled = scoreSendingEnabled && appProperty2.equals("1");
                    else
                        scoreSendingEnabled = false;
                    // The Clock is created only when sending is enabled. Returning here has the
                    // same effect as break, because loadStage has already advanced.
                    if (scoreSendingEnabled)
                        recordStore2 = new Clock(GloftAPOAL.instance);
                    else
                        return;
                    break;
                }
                case 3: {
                    loadSpriteFile("/F");
                    // Both fonts come from the /F resource: entry 1 becomes baseFont (used for
                    // dialog text) and entry 0 becomes font.
                    baseFont = loadSprite(1, 0);
                    font = loadSprite(0, 0);
                    closeStream();
                    break;
                }
                case 4: {
                    loadSpriteFile("/MT");
                    banner = loadSprite(0, 0);
                    banner.cacheAllImages(0);
                    closeStream();
                    // The animator wraps the banner sprite loaded just above, so it has to be
                    // created after that load.
                    bannerAnimator = new Sprite2(banner);
                    break;
                }
                case 5: {
                    loadSpriteFile("/SOUND");
                    loadAllSounds();
                    closeStream();
                    loadSpriteFile("/EP");
                    cellSprite = loadSprite(0, 0);
                    cellSprite.cacheImages(0, 0, -1, -1);
                    cellSprite.releaseRawData();
                    introSprite = new Sprite2(cellSprite);
                    closeStream();
                    break;
                }
                case 6: {
                    // Three button sprites are read from consecutive entries 0 to 2 of /BN.
                    buttons = new Sprite[3];
                    loadSpriteFile("/BN");
                    for (int i = 0; i < 3; i++) {
                        buttons[i] = loadSprite(0 + i, 0);
                        buttons[i].cacheImages(0, 0, -1, -1);
                        buttons[i].releaseRawData();
                    }
                    closeStream();
                    loadSpriteFile("/PHE");
                    bannerTiles = loadSprite(0, 0);
                    bannerTiles.cacheImages(0, 0, -1, -1);
                    bannerTiles.releaseRawData();
                    // cursor animates the /PHE tiles and starts on animation 0.
                    cursor = new Sprite2(bannerTiles);
                    cursor.setAnim(0, 0);
                    closeStream();
                    break;
                }
                case 7: {
                    loadSpriteFile("/M0");
                    bigFont = loadSprite(0, 0);
                    bigFont.cacheAllImages(0);
                    bgSpriteD = loadSprite(1, 0);
                    bgSpriteD.cacheImages(0, 0, -1, -1);
                    bgSpriteD.releaseRawData();
                    arrowImage = loadSprite(2, 0);
                    arrowImage.cacheImages(0, 0, -1, -1);
                    arrowImage.releaseRawData();
                    closeStream();
                    // These six animators all share bigFont, so each one keeps its own animation
                    // and position over the same sprite data.
                    cursorSprite = new Sprite2(bigFont);
                    bonusSprite = new Sprite2(bigFont);
                    iconSprite = new Sprite2(bigFont);
                    rightArrow = new Sprite2(bigFont);
                    leftMenu = new Sprite2(bigFont);
                    bottomMenu = new Sprite2(bigFont);
                    break;
                }
                case 8: {
                    loadSpriteFile("/MM");
                    backdrop3 = loadSprite(0, 0);
                    backdrop3.cacheAllImages(2);
                    closeStream();
                    loadSpriteFile("/LI");
                    backdrop2 = loadSprite(0, 0);
                    backdrop2.cacheImages(0, 0, -1, -1);
                    backdrop2.releaseRawData();
                    backdropLayer = new Sprite2(backdrop2);
                    closeStream();
                    break;
                }
                case 9: {
                    loadSpriteFile("/D");
                    dialogSprite = loadSprite(0, 0);
                    dialogSprite.cacheImages(0, 0, -1, -1);
                    dialogSprite.releaseRawData();
                    dialogFrameSprite = loadSprite(1, 0);
                    dialogFrameSprite.cacheImages(0, 0, -1, -1);
                    dialogFrameSprite.releaseRawData();
                    closeStream();
                    break;
                }
                case 10: {
                    loadSpriteFile("/PRS_M");
                    femaleTopSprite = loadSprite(0, 0);
                    bodyFont = loadSprite(1, 0);
                    bezelA = loadSprite(2, 0);
                    // Stage 10 loads both character sets up front; paintGame stage 13 reloads them
                    // from the same files only if they are null.
                    femaleCharacter = new Sprite2(femaleTopSprite);
                    femaleCharacter.setAnim(0, 1);
                    femaleCharacter.setPosition(0, 0);
                    closeStream();
                    loadSpriteFile("/PRS_F");
                    femaleImage = loadSprite(0, 0);
                    femaleBodyImage = loadSprite(1, 0);
                    bezelB = loadSprite(2, 0);
                    femaleSprite = new Sprite2(femaleImage);
                    femaleSprite.setPosition(0, 0);
                    femaleSprite.setAnim(0, 1);
                    closeStream();
                    break;
                }
                case 11: {
                    // Last startup stage: drops the title font, sets font colour 3, zeroes
                    // elapsedTime and clears cheat input.
                    fontTitle = null;
                    setFontColor(3);
                    elapsedTime = 0L;
                    resetCheatInput();
                    break;
                }
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Puts the round state back to its starting values and reshuffles the cells. It is called from
     * paintGame stage 0 before any per-game sprites are loaded.
     */
    private void resetGame() {
        cheatBufferA = 0;
        stateTimer = 0;
        gameOverFlag = false;
        pendingReset = false;
        successFlag = false;
        bonusScore = 0;
        guessed = false;
        // Attempts start at difficultyCounts[0], which is 6, together with difficultyLevel 1.
        maxAttempts = difficultyCounts[0];
        shuffleCellValues();
        difficultyLevel = 1;
        roundCounter = 0;
        currentStep = -1;
        animationState = 0;
        // nextInt() % 2 is −1, 0 or 1, so the abs value is 0 or 1 and levelIndex becomes 0 or 7.
        levelIndex = Math.abs(random.nextInt() % 2) * 7;
        if (levelIndex < 0) {
            levelIndex = 0;
        }
    }

    /**
     * Calls release on bigFont and then caches all its images again with mode 0; it does nothing
     * if bigFont was never loaded.
     */
    private static void releaseMenuImages() {
        if (bigFont != null) {
            bigFont.release();
            bigFont.cacheAllImages(0);
        }
    }

    /**
     * Game-entry loader: each frame shows a progress bar (while backdrop2 or backdropLayer is
     * missing) or string 17 with the backdrop, then runs one step and advances loadStage. Most
     * steps load a sprite only if it is still null, so a second game skips work already done. In
     * these steps, return and break have the same effect, because nothing follows the switch.
     */
    private void paintGame(Graphics graphics) {
        fillBlack(graphics);
        // The bar is scaled for 14 steps.
        if (backdrop2 == null || backdropLayer == null)
            drawProgressBar(graphics, 14);
        else {
            // The font palette is saved and restored so the palette 3 used for this caption does
            // not carry over to other drawing.
            int savedColor = font.palette;
            font.setPalette(3);
            font.drawString(graphics, strings[17], 160, 185, 3);
            font.setPalette(savedColor);
            backdropLayer.setAnim(0, 0);
            backdropLayer.setPosition(160, 120);
            backdropLayer.paint(graphics);
        }
        // Negative starting values pass through cases −2 and −1 doing nothing, which only spends
        // frames before step 0.
        switch (loadStage++) {
            case -2:
            case -1:
                break;
            case 0: {
                // Step 0 frees and reloads bigFont's images, resets the round, stops all sounds
                // and requests garbage collection before new sprites are loaded.
                releaseMenuImages();
                resetGame();
                // If pickPalette changes variant, the overlay from the other character file is
                // released and set to null. Step 13 then reloads it from the file that matches the
                // new variant.
                if (bonusAwarded) {
                    int previousVariant = variant;
                    pickPalette();
                    if (previousVariant != variant) {
                        if (overlay != null) {
                            overlay.release();
                        }
                        overlay = null;
                    }
                }
                stopAllSounds();
                System.gc();
                break;
            }
            case 1: {
                if (menuBackdrop == null) {
                    loadSpriteFile("/W1");
                    menuBackdrop = loadSprite(0, 0);
                    menuBackdrop.cacheImages(0, 0, -1, -1);
                    menuBackdrop.releaseRawData();
                    menuSprite = new Sprite2(menuBackdrop);
                    menuSprite.setPosition(0, 0);
                    closeStream();
                }
                // mainMenu always points at menuSprite after this step, whether or not the sprite
                // was just loaded.
                mainMenu = menuSprite;
                break;
            }
            case 2: {
                if (backdrop == null) {
                    loadSpriteFile("/HB");
                    backdrop = loadSprite(0, 0);
                    backdrop.cacheAllImages(2);
                    closeStream();
                    break;
                }
                return;
            }
            case 3: {
                if (barSprite == null) {
                    loadSpriteFile("/B");
                    barSprite = loadSprite(0, 0);
                    closeStream();
                    break;
                }
                return;
            }
            case 4: {
                // /CB holds both card sprites as entries 0 and 1. The step ends early when both
                // are already present.
                if (cardSprite != null && cardBackSprite != null) {
                    return;
                }
                if (cardSprite == null) {
                    loadSpriteFile("/CB");
                    cardSprite = loadSprite(0, 0);
                    cardView = new Sprite2(cardSprite);
                }
                if (cardBackSprite == null) {
                    cardBackSprite = loadSprite(1, 0);
                    cardBackSprite.cacheAllImages(0);
                }
                closeStream();
                break;
            }
            case 5: {
                if (progressFrame == null) {
                    loadSpriteFile("/PT");
                    progressFrame = loadSprite(0, 0);
                    progressFrame.cacheAllImages(0);
                    // A newly loaded progress frame resets the first six scroll amounts to zero.
                    for (int i = 0; i < 6; i++) {
                        scrollAmounts[i] = 0;
                    }
                    closeStream();
                }
                // The dealer sprite is needed, and loaded, only in bonus games.
                if (bonusAwarded && dealerSprite == null) {
                    loadSpriteFile("/DL");
                    dealerSprite = loadSprite(0, 0);
                    dealerSprite.cacheAllImages(0);
                    backSprite = new Sprite2(dealerSprite);
                    closeStream();
                    break;
                }
                return;
            }
            case 6: {
                if (doorSprite == null) {
                    loadSpriteFile("/DK");
                    doorSprite = loadSprite(0, 0);
                    closeStream();
                    break;
                }
                return;
            }
            case 7: {
                // Steps 7 and 12 load nothing and only use up one frame each.
                return;
            }
            case 8: {
                // Step 8 refreshes the screen before the round state in step 9 is set.
                refreshScreen();
                break;
            }
            case 9: {
                // currentStep −1 means no step is active yet. When cleared is true, mainMenu is
                // restarted on animation 12 with animationState 1; otherwise animationState is 0.
                currentStep = -1;
                if (cleared) {
                    animationState = 1;
                    animTimer = 12;
                    mainMenu.reset();
                    mainMenu.setAnim(animTimer, 1);
                } else {
                    animationState = 0;
                }
                // As in resetGame, levelIndex is picked again as 0 or 7.
                levelIndex = Math.abs(random.nextInt() % 2) * 7;
                if (levelIndex < 0) {
                    levelIndex = 0;
                }
                stateTimer = 0;
                break;
            }
            case 10: {
                if (audienceLayer == null) {
                    loadSpriteFile("/AUDIENCE");
                    audienceLayer = loadSprite(0, 0);
                    audienceLayer.cacheAllImages(2);
                    audienceActor = new Sprite2(audienceLayer);
                    closeStream();
                }
                // The audience animator is reset every game, even when its sprite was already
                // loaded.
                audienceActor.reset();
                break;
            }
            case 11: {
                if (backdropB == null) {
                    loadSpriteFile("/DSG");
                    backdropB = loadSprite(0, 0);
                    backdropB.cacheAllImages(2);
                    closeStream();
                }
                if (boardSprite == null) {
                    loadSpriteFile("/BO");
                    boardSprite = loadSprite(0, 0);
                    boardSprite.cacheAllImages(0);
                    boardLeftView = new Sprite2(boardSprite);
                    boardRightView = new Sprite2(boardSprite);
                    boardLeftView.setPosition(30, 132);
                    // Mirrors the left board at x 30: the right board's right edge lands at x 290,
                    // which is 320 − 30, given the width of frame 4's first module.
                    boardRightView.setPosition(290 - boardSprite.getModuleWidth(boardSprite.getFrameModule(4, 0)), 132);
                    closeStream();
                    break;
                }
                return;
            }
            case 12: {
                return;
            }
            case 13: {
                // In normal games, bonusLevel 1 takes overlay entry 3 from /PRS_M, and any other
                // value takes it from /PRS_F. A non-null overlay is reused as it is.
                if (!bonusAwarded) {
                    if (bonusLevel == 1) {
                        if (overlay == null) {
                            loadSpriteFile("/PRS_M");
                            overlay = loadSprite(3, 0);
                            overlay.cacheAllImages(0);
                            closeStream();
                            break;
                        }
                        return;
                    }
                    if (overlay == null) {
                        loadSpriteFile("/PRS_F");
                        overlay = loadSprite(3, 0);
                        overlay.cacheAllImages(0);
                        closeStream();
                        break;
                    }
                    return;
                } else {
                    // In bonus games, variant 1 uses /PRS_M and variant 0 uses /PRS_F, refilling
                    // the character sprites and overlay if they are null. Any other variant loads
                    // nothing.
                    if (variant == 1) {
                        loadSpriteFile("/PRS_M");
                        if (femaleTopSprite == null) {
                            femaleTopSprite = loadSprite(0, 0);
                            bodyFont = loadSprite(1, 0);
                            bezelA = loadSprite(2, 0);
                            femaleCharacter = new Sprite2(femaleTopSprite);
                            femaleCharacter.setPosition(0, 0);
                            femaleCharacter.setAnim(0, 1);
                        }
                        if (overlay == null) {
                            overlay = loadSprite(3, 0);
                            overlay.cacheAllImages(0);
                        }
                        closeStream();
                        break;
                    } else if (variant == 0) {
                        loadSpriteFile("/PRS_F");
                        if (femaleImage == null) {
                            femaleImage = loadSprite(0, 0);
                            femaleBodyImage = loadSprite(1, 0);
                            bezelB = loadSprite(2, 0);
                            femaleSprite = new Sprite2(femaleImage);
                            femaleSprite.setPosition(0, 0);
                            femaleSprite.setAnim(0, 1);
                        }
                        if (overlay == null) {
                            overlay = loadSprite(3, 0);
                            overlay.cacheAllImages(0);
                        }
                        closeStream();
                        break;
                    }
                    // Reached only when variant is neither 0 nor 1.
                    return;
                }
            }
            case 14: {
                // Final step: saves state and then picks the next screen, 13 for bonus games and 0
                // otherwise.
                persistState(false);
                if (bonusAwarded) {
                    // When markPending is set and the current level is below menuDefault, or all
                    // levels are cleared, the level's five score slots are zeroed. completedCount
                    // then counts its non-zero slots: for example, values 3, 0, 5, 0, 0 give 2.
                    if (markPending && (currentLevel3 < menuDefault || allCleared)) {
                        for (int i = 0; i < 5; i++) {
                            scoreTable[(currentLevel3 * 5) + i] = 0;
                        }
                    }
                    completedCount = 0;
                    for (int i = 0; i < 5; i++) {
                        if (scoreTable[(currentLevel3 * 5) + i] != 0) {
                            completedCount++;
                        }
                    }
                    // The screen change happens after the score slots are updated, so screen 13
                    // sees the new completedCount.
                    setScreen(13);
                } else {
                    setScreen(0);
                }
                firstRun = false;
                canContinue = false;
                setFontColor(9);
                System.gc();
                try {
                    // Pauses for half a second after collection before the new screen takes over;
                    // an interrupt is ignored.
                    Thread.sleep(500);
                } catch (Exception exception) {
                }
                break;
            }
            default: {
            }
        }
    }

    /**
     * Draws a 101×3 rounded outline at (109, 214) and fills it in proportion to loadStage out of
     * total.
     */
    private static void drawProgressBar(Graphics graphics, int total) {
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(progressColor);
        graphics.drawRoundRect(109, 214, 101, 3, 2, 2);
        graphics.setColor(progressFillColor);
        // The fill width is loadStage × 100 / total. For example, step 7 of 14 fills 50 px of the
        // 100 px inside the outline.
        graphics.fillRect(110, 215, (loadStage * 100) / total, 2);
    }

    /**
     * Draws the title banner at the top centre of the screen, if it has been loaded.
     */
    private static void drawTitleLogo(Graphics graphics) {
        if (banner != null)
            banner.paintFrame(graphics, 0, 0, 160, 3, 0, 0, 0);
    }

    /**
     * Highlights a band around a menu row: a tiled strip 4 px taller than height, then a black
     * strip 2 px taller on top of it. That leaves a 1 px tiled border above and below.
     */
    private static void drawScoreBar(Graphics graphics, int y, int width, int height) {
        fillArray(Integer.MAX_VALUE);
        drawTiled(graphics, 0, y - 2, 320, height + 4);
        graphics.setColor(0);
        graphics.fillRect(0, y - 1, 320, height + 2);
        cursorSprite.setAnim(0, 0);
        // The two bigFont animators are placed 15 px outside the row's edges and centred on it
        // vertically. For a width of 200, they sit at x 45 and x 275.
        cursorSprite.setPosition(((320 - width) >> 1) - 15, y + (height >> 1));
        cursorSprite.paint(graphics);
        bonusSprite.setAnim(1, 0);
        bonusSprite.setPosition(((320 + width) >> 1) + 15, y + (height >> 1));
        bonusSprite.paint(graphics);
    }

    /**
     * Draws a menu from menuItems2. Entry 0 is the header, and later entries are options, of which
     * at most two rows are shown, starting at firstVisibleRow. The row whose index equals
     * menuIndex is highlighted. Option id 4 gets a device-dependent label that bounces sideways
     * when it is too wide for its row.
     */
    private void paintMenu2(Graphics graphics) {
        activeMenu = menuItems2;
        char c = Character.MIN_VALUE;
        int labelWidth = 0;

        // The flag is only cleared here; this method repaints everything whether or not it was
        // set.
        if (needsRedraw)
            needsRedraw = false;

        paintOverlayImage(graphics);
        drawTitleLogo(graphics);

        // menuIndex 0 means the header itself is selected, so it gets the highlight band and frame
        // 2 instead of frame 16.
        if (menuIndex == 0) {
            drawScoreBar(graphics, 40, bigFont.getModuleWidth(bigFont.getFrameModule(2, c)), bigFont.getModuleHeight(bigFont.getFrameModule(2, c)));
            bigFont.paintFrame(graphics, 2, c, 160, 40, 0, 0, 0);
        } else {
            bigFont.paintFrame(graphics, 16, c, 160, 40, 0, 0, 0);
        }
        if (menuIndex > 0)
            bigFont.paintFrame(graphics, 5, c, 160, 85, 0, 0, 0);
        // Frame 6 is drawn under the header when the header is selected. Otherwise it goes at y
        // 181, but only while the selection is not the last entry.
        if (menuIndex == 0)
            bigFont.paintFrame(graphics, 6, c, 160, 92, 0, 0, 0);
        else if (menuIndex < activeMenu.length - 1)
            bigFont.paintFrame(graphics, 6, c, 160, 181, 0, 0, 0);
        int percent;
        // When the progress percentage is positive, the header shows two lines joined by "|": the
        // title, then string 531 followed by the percentage.
        if ((percent = computeProgressPercent()) > 0)
            font.drawLines(graphics, new StringBuffer().append(strings[activeMenu[0]])
                    .append("|").append(strings[531]).append(" ").append(percent).append("%").toString(),
                    160, 40 + (font.getModuleHeight((int) c) >> 1) + (bigFont.getModuleHeight(bigFont.getFrameModule(2, c)) >> 1), 3);
        else
            font.drawString(graphics, strings[activeMenu[0]], 160, 40 + (bigFont.getModuleHeight(bigFont.getFrameModule(2, c)) >> 1), 3);
        int row = 0;
        // Every row uses the size of bigFont frame 4 for both its highlight band and its text
        // area.
        int rowH = bigFont.getModuleHeight(bigFont.getFrameModule(4, c));
        int rowW = bigFont.getModuleWidth(bigFont.getFrameModule(4, c));
        // at most two rows are visible
        for (int i = firstVisibleRow; i < activeMenu.length; i++) {
            String label;
            if (row == 2)
                break;
            // Ordinary options show their string; getOptionText adds ON or OFF to option 13.
            if (activeMenu[i] != 4) {
                label = getOptionText(activeMenu[i]);
            } else {
                // Option 4 is skipped without using a row when DeviceInfo is unavailable, so the
                // next option moves up into its place.
                if (!DeviceInfo.isAvailable())
                    continue;
                label = "";
                // frameCounter 0, 2 and 1 select strings 5, 6 and 7; any other value leaves the
                // label empty.
                if (frameCounter == 0)
                    label = getString(5);
                else if (frameCounter == 2)
                    label = getString(6);
                else if (frameCounter == 1)
                    label = getString(7);
                labelWidth = font.stringWidth(label);
            }
            // The two visible rows sit at y 115 and y 147.
            int rowY = 115 + row * 32;
            if (menuIndex == i) {
                drawScoreBar(graphics, rowY, rowW, rowH);
                bigFont.paintFrame(graphics, 4, c, 160, rowY, 0, 0, 0);
            } else {
                bigFont.paintFrame(graphics, 3, c, 160, rowY, 0, 0, 0);
            }
            int textY = rowY + (rowH >> 1);
            if (activeMenu[i] != 4) {
                font.drawString(graphics, label, 160, textY, 3);
            } else {
                // scrolling label, bounced between the row edges
                int num = labelWidth;
                // refreshFlag restarts the scroll just beyond the row's right edge, 3 px past rowW
                // / 2 from the centre.
                if (refreshFlag) {
                    pageSize = 160 + (rowW >> 1) + 3;
                    refreshFlag = false;
                }
                int centerX = 160 + (rowW >> 1);
                // The ad image takes the right 45 px of the row, so the rightmost turning point
                // for the scrolling text moves left by the same amount.
                if (!allReady && DeviceInfo.isAvailable()) {
                    DeviceInfo.drawImage(graphics, adImage, (160 + (rowW >> 1) - 45) + 6, textY, 6);
                    centerX = 160 + (rowW >> 1) - 45;
                }
                // pageCount holds the direction: 1 moves the text right and 0 moves it left, 2 px
                // per frame. The text turns right once its left x falls more than its own width to
                // the left of the row, and turns left once x passes centerX.
                if (pageSize < (160 - (rowW >> 1)) - num)
                    pageCount = 1;
                else if (pageSize > centerX)
                    pageCount = 0;
                if (pageCount == 1)
                    pageSize += 2;
                else if (pageCount == 0)
                    pageSize -= 2;
                // The clip starts 5 px inside the row's left edge and leaves 45 px on the right
                // for the ad image, or 25 px when there is none.
                if (!allReady)
                    graphics.setClip(160 - (rowW >> 1) + 5, textY - (rowH >> 1), rowW - 45, rowH);
                else
                    graphics.setClip(160 - (rowW >> 1) + 5, textY - (rowH >> 1), rowW - 25, rowH);
                // A label that fits is centred instead of scrolled. For example, a 100 px label
                // gives x = (320 − 100) / 2 = 110.
                if (!allReady) {
                    if (num < rowW - 45)
                        pageSize = (320 - num) >> 1;
                } else if (num < rowW) {
                    pageSize = (320 - num) >> 1;
                }
                font.setPalette(5);
                // Palette 5 is used only for this label and is put back to 0 afterwards.
                font.drawString(graphics, label, pageSize, textY, 6);
                font.setPalette(0);
                graphics.setClip(0, 0, 320, 240);
            }
            row++;
        }
        graphics.setClip(0, 0, 320, 240);
        drawFrame(graphics, 40, 46);
    }

    /**
     * Returns strings[index]. For index 13 it adds " ON" or " OFF" according to dirty, giving for
     * example "<label> ON".
     */
    private static String getOptionText(int index) {
        String text = "";
        text = strings[index];
        if (index == 13) {
            if (dirty)
                text = new StringBuffer().append(text).append(" ON").toString();
            else
                text = new StringBuffer().append(text).append(" OFF").toString();
        }
        return text;
    }
}
