/*
 * Renders and drives a single 176×220 MIDP canvas, with nearly all of its state held in static
 * fields shared across screens. setTextPage wraps a string into lines and computes the panel
 * geometry and paging. drawPanel, drawPanelFrame and drawTextLines then draw that page inside a
 * frame tiled from the fontA sprite. Resources load incrementally: drawLoadStep (startup) and
 * drawLoadScreen (in-game) each run one case of the shared stepIndex per call, then move to
 * another screen with setScreen. releaseCards frees the in-game resources and calls resetState.
 * Text panels need hudPanel, fontA, fontB and arrowImages, so they must not be drawn before the
 * startup steps that load those sprites.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends Canvas implements Runnable {
    public static long startTime = 0L;
    private static boolean firstRun = true;

    /**
     * Wrapped lines of the current text page, rebuilt by setTextPage and read by drawTextLines
     * starting at pageIndex.
     */
    public static String[] messages;
    public static int frameCounter = 0;

    public static Random random = new Random();

    /**
     * Lines shown per page: either the explicit lineCount given to setTextPage, or every wrapped
     * line when that argument is -1.
     */
    public static int pageStep = 2;
    /**
     * Index of the first visible line in messages; setTextPage resets it to 0.
     */
    public static int pageIndex = 0;

    public static Sprite textRenderer = null;

    /**
     * Read once during class initialisation, so GloftAPOAL.instance must already be set when this
     * class is first loaded, or the cast and call fail.
     */
    public static final String appVersion = ((MIDlet) GloftAPOAL.instance).getAppProperty("MIDlet-Version");

    public static final String scoreSendingFlag = ((MIDlet) GloftAPOAL.instance).getAppProperty("HAS-SCORE-SENDING");

    /**
     * Checked at load step 2; when false, hasSavedChoice stays false and no Promotion is created.
     */
    public static boolean scoreSendingEnabled = false;

    public static int cursorIndex2 = 0;

    private static boolean hasKey = false;

    /**
     * While false and hasKey is set, load step 2 also loads the /new.png image into
     * backgroundImage.
     */
    private static boolean compactLayout = false;

    private static boolean hasSavedChoice = false;

    private static Sprite backgroundImage2 = null;
    private Sprite loadingSprite = null;

    private Sprite activePanel = null;

    private static Sprite hudPanel = null;

    private static Sprite largeFont = null;

    public static Sprite headerBar = null;
    public static Sprite backdrop = null;
    public static Animation animator = null;
    public static Animation leftButton = null;
    public static Animation mainMenu = null;
    public static Sprite bgSprite = null;
    public static Sprite imageBank = null;
    public static Animation leftCursor = null;
    public static Animation playerAnimAlt = null;
    public static Sprite overlayImage = null;
    public static Sprite boardSprite2 = null;
    public static Sprite arrowSprite = null;
    public static Sprite buttonSprite = null;
    public static Sprite boxSprite = null;
    public static Sprite buttonImage = null;
    public static Animation bottomPanel = null;
    public static Sprite digitSprite = null;
    public static Sprite buttonSprite2 = null;
    public static Sprite arrowImages = null;
    public static Animation dialogWidget = null;
    public static Animation topMenu = null;
    public static Animation helpMenu = null;
    public static Animation optionsMenu = null;
    public static Animation exitMenu = null;
    public static Animation bottomArrow = null;
    public static Sprite arrowSprite2 = null;
    public static Sprite bannerSprite = null;
    public static Sprite audienceSprite = null;

    private Animation audienceAnimator = null;

    private static Sprite fontA = null;
    private static Sprite fontB = null;

    private Sprite boardImage = null;
    private Sprite boardOverlay = null;

    /**
     * Seven animations sharing the boardOverlay sprite; load step 4 creates them and releaseCards
     * releases and nulls each one.
     */
    private Animation[] menuItems = new Animation[7];

    private static Sprite iconFontE = null;
    private static Sprite iconFontF = null;
    private static Animation playerSprite = null;
    private static Sprite backgroundSheet = null;
    private static Animation backgroundSprite = null;
    private static Sprite sceneRenderer = null;
    private static Sprite congratsSprite = null;
    private static Animation congratsAnimator = null;
    private static Sprite downloadSprite = null;
    private static Animation downloadAnimator = null;

    private static boolean busy = false;
    private static boolean drawFrame = false;

    private static int blockedTile = -1;
    private static int currentRow = 1;

    /**
     * roundNumber starts at the first entry, 6, and resetState restores it to that entry.
     */
    private static final int[] ROUND_SIZES = {6, 5, 4, 3, 1, 1, 1, 1, 1};

    private static int roundNumber = ROUND_SIZES[0];
    public static int savedHighlightCol = -1;

    public static long idleTicks = 0L;
    public static int screenState = 0;

    private static Sprite pheSprite = null;
    private static Animation cursor = null;

    public static Sprite[] sprites = null;
    public static int delayTicks = 0;
    public static int mode = 0;
    private static boolean firstFrame = true;
    public static int levelIndex = 0;
    public static boolean pendingRound = false;
    private static int animationId;
    public static final boolean[] stateFlags;
    private static int rowIndex;
    private static int columnIndex;
    private static int hudY;
    private int lastKey = -1;
    private int revealTick = 0;
    private static int animPhase;
    public int pickedIndex = 0;
    private static Player musicPlayer;
    public static int roundCount;
    /**
     * clipX, buttonY, clipWidth and buttonHeight hold the text panel rectangle computed by
     * setTextPage.
     */
    private static int clipX;
    private static int buttonY;
    private static int clipWidth;
    private static int buttonHeight;
    private static int messageIndex;
    /**
     * When true, drawPanelFrame also draws the fontB marker and the corner arrow; drawPanelPlain
     * turns it off for one call.
     */
    private static boolean showFrame;

    public static Sprite boardBackground;
    public static Animation boardAnimator;
    public static Sprite pendingScreen;
    public static Image backgroundImage;
    /**
     * Border and fill colours used by drawProgressBar.
     */
    private static int progressBorderColor;
    private static int progressFillColor;
    /**
     * Step counter shared by drawLoadStep and drawLoadScreen. Both post-increment it on every
     * call, so each call runs exactly one case, and it must hold the first wanted case when a
     * loading sequence begins.
     */
    private static int stepIndex;
    public static Sprite barImages;
    public static Sprite bannerRenderer;
    public static Animation loadingAnim;
    public static int chartOffset;
    public static int bonusTier5;
    public static int bonusTier7;
    private static int lastWin;
    private static boolean bigBet;
    private static boolean tutorialSkipped;
    public static boolean canSkip;
    public static boolean dualMode;
    public int filledCount = 0;
    private static int lastMenuChoice;

    private static int difficultyIndex;

    private int remainingCount = 0;
    public static int rank;
    private int optionIndex = 0;

    /**
     * Five slots per difficulty, addressed as difficultyIndex * 5 + slot; load step 12 clears and
     * counts them.
     */
    private static int[] bestScores;
    public static Promotion saveStore;
    public static int scrollY;

    public static String[] strings;

    /**
     * Builds a text page and its panel geometry. The text is resolved, wrapped to textWidth and
     * paged; the panel is then 10 px wider than the text and 12 px per line plus 9 px tall.
     * Example: textWidth 100 and lineCount 3 give width 110, height 3*12+9 = 45, clipX 88-55 = 33,
     * and buttonY 44-45-1-3 = -5, or 1 when delayTicks is 9.
     */
    private static void setTextPage(int stringIndex, String text, int textWidth, int lineCount) {
        messages = null;
        if (stringIndex != -1) {
            // A stringIndex other than -1 prefixes the table string to text; bracket choices are
            // resolved before wrapping, so the wrap sees the final characters.
            messages = hudPanel.wrapText(resolveBracketChoices(new StringBuffer().append(strings[stringIndex]).append(text).toString()), textWidth);
        } else {
            messages = hudPanel.wrapText(resolveBracketChoices(text), textWidth);
        }
        if (lineCount == -1) {
            pageStep = messages.length;
        } else {
            pageStep = lineCount;
        }
        messageIndex = stringIndex;
        pageIndex = 0;
        // The widening happens after wrapping, so the wrapped lines always sit 10 px narrower than
        // the panel.
        textWidth += 10;
        int blockHeight = pageStep * 12 + 9;
        // 88 is half the 176 px screen width, so the panel is centred horizontally.
        clipX = 88 - (textWidth >> 1);
        if (delayTicks == 9) {
            buttonY = 1;
        } else {
            // Places the panel so that its bottom edge ends 4 px above y = 44.
            buttonY = 44 - blockHeight - 1 - 3;
        }
        clipWidth = textWidth;
        buttonHeight = blockHeight;
        firstFrame = true;
    }

    /**
     * Draws the frame first and the page text over it. The text is centred at x 88 whatever x and
     * width are, so callers pass the rectangle from setTextPage.
     */
    private void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        drawPanelFrame(graphics, x, y, width, height, false, 0);
        drawTextLines(graphics, messages, y);
    }

    // Draws a bordered panel tiled from the frame sprite; when framed, the fill is alpha-blended.
    private static void drawPanelFrame(Graphics graphics, int x, int y, int width, int height, boolean framed, int alpha) {
        // Alpha mode is switched on for fontA only in framed mode, and the matching endAlpha at
        // the end is likewise framed-only.
        if (framed) {
            fontA.beginAlpha();
            fontA.setAlpha(alpha);
        }
        // setClip replaces the previous clip rather than intersecting it, so each section resets
        // to the full screen and then sets its own region.
        graphics.setClip(x, y, width, height);
        // stepX is the width of the top-edge tile (module 0) and stepY the height of the side tile
        // (module 1). rowY starts just below the top edge, and inset is the side tile width kept
        // clear of the fill.
        int stepX = fontA.moduleWidth(0);
        int stepY = fontA.moduleHeight(1);
        int rowY = y + fontA.moduleHeight(0);
        int colX = x;
        int inset = fontA.moduleWidth(1);
        graphics.setClip(0, 0, 176, 220);
        // Narrowing by 4 px on each side keeps the top-edge tiles off the corner pieces drawn
        // later.
        graphics.setClip(x + 4, y, width - 8, height);
        int endX = colX + width;
        // Tiles the top edge; the last tile may run past endX and is cut off by the clip.
        for (; colX < endX; colX += stepX) {
            fontA.drawModule(graphics, 0, 0, colX, y, 0, 0, 0);
        }
        graphics.setClip(0, 0, 176, 220);
        int endY = rowY + height;
        // Trimming 4 px from the bottom stops the side tiles from overdrawing the lower corners.
        graphics.setClip(x, y, width, height - 4);
        for (; rowY < endY; rowY += stepY) {
            fontA.drawModule(graphics, 0, 1, x, rowY, 0, 0, 0);
            if (framed) {
                // Puts the alpha byte above white RGB 16777215 (0xFFFFFF); for example, alpha 128
                // gives 0x80FFFFFF for a half-transparent white fill.
                setFillColor((alpha & 255) << 24 | 16777215);
                fillRectWithColor(graphics, x + inset, rowY, width - inset, stepY);
            } else {
                // setColor uses only the low 24 bits, so -1 fills opaque white.
                graphics.setColor(-1);
                graphics.fillRect(x + inset, rowY, width - inset, stepY);
            }
            // The right side reuses the same side tile at x + width, drawn with transform 1.
            fontA.drawModule(graphics, 0, 1, x + width, rowY, 1, 0, 0);
        }
        graphics.setClip(0, 0, 176, 220);
        graphics.setClip(x, y, width, height);
        // The four corners use module 2 with transforms 0 to 3, drawn at the panel's four corner
        // points.
        fontA.drawModule(graphics, 0, 2, x, y, 0, 0, 0);
        fontA.drawModule(graphics, 0, 2, x + width, y, 1, 0, 0);
        fontA.drawModule(graphics, 0, 2, x, y + height, 2, 0, 0);
        fontA.drawModule(graphics, 0, 2, x + width, y + height, 3, 0, 0);
        graphics.setClip(0, 0, 176, 220);
        graphics.setClip(x + 4, y, width - 8, height);
        int rightX = x + width;
        // The bottom edge is tiled like the top edge, using transform 2 and the same narrowed
        // clip.
        for (int col = x; col < rightX; col += stepX) {
            fontA.drawModule(graphics, 0, 0, col, y + height, 2, 0, 0);
        }
        graphics.setClip(0, 0, 176, 220);
        if (showFrame) {
            // The marker's x depends on state: 62 when delayTicks is 0, 4 or 11; 52 when it is 7;
            // otherwise 62 only when screenState is 8, and no marker in any other case.
            if (delayTicks == 0 || delayTicks == 4 || delayTicks == 11) {
                fontB.drawModule(graphics, 0, 0, 62, y + height - 2, 0, 0, 0);
            } else if (delayTicks == 7) {
                fontB.drawModule(graphics, 0, 0, 52, y + height - 2, 0, 0, 0);
            } else if (screenState == 8) {
                fontB.drawModule(graphics, 0, 0, 62, y + height - 2, 0, 0, 0);
            }
        }
        // Icon size is taken from animation 19 frame 0, so the arrow sits two icon widths and
        // heights in from the panel's bottom-right corner.
        int iconWidth = arrowImages.imageWidth(arrowImages.frameImageIndex(19, 0));
        int iconHeight = arrowImages.imageHeight(arrowImages.frameImageIndex(19, 0));
        if (!framed && showFrame) {
            arrowImages.drawAnimFrame(graphics, 19, 0, x + 0 + width - (iconWidth << 1), y + 0 + height - (iconHeight << 1), 0, 0, 0);
        }
        if (framed) {
            fontA.endAlpha();
        }
    }

    /**
     * Draws the frame without marker or arrow; afterwards showFrame is always true, whatever it
     * was before the call.
     */
    private static void drawPanelPlain(Graphics graphics, int x, int y, int width, int height, boolean framed, int alpha) {
        showFrame = false;
        drawPanelFrame(graphics, x, y, width, height, framed, alpha);
        showFrame = true;
    }

    /**
     * Draws lines pageIndex through pageIndex + pageStep - 1, centred at x 88, starting 6 px below
     * y and 12 px apart. Indexes past the end of the array are skipped without moving y, so a
     * short last page stays top-aligned.
     */
    private static void drawTextLines(Graphics graphics, String[] lines, int y) {
        y += 6;
        int idx = pageIndex;
        while (idx < pageIndex + pageStep) {
            if (idx < lines.length) {
                hudPanel.setPalette(0);
                hudPanel.drawString(graphics, lines[idx], 88, y, 1);
                y += 12;
            }
            idx++;
        }
    }

    // Startup loading: each call loads one resource group and advances the progress step.
    private void drawLoadStep(Graphics graphics) {
        fillWhite(graphics);
        if (loadingSprite == null) {
            loadResource("/GL");
            loadingSprite = loadSprite(0, 0);
            closeStream();
        }
        loadingSprite.drawFrame(graphics, 0, 88, 110, 0, 0, 0);
        try {
            switch (stepIndex++) {
                default:
                    return;
                case 0:
                    // Binary data and the string table load first, because later steps and every
                    // text page read strings.
                    loadResource("/BIN");
                    Sprite.binaryData = readEntry(0);
                    closeStream();

                    clearStrings();
                    loadEntry("/TEXT", 0);

                    strings = getAllStrings();
                    return;
                case 1:
                    syncRecordStore(false);

                    loadResource("/ENDEMOL");
                    pendingScreen = loadSprite(0, 0);
                    // Every sprite follows the same order: buildImages for the palettes it needs,
                    // then releaseData, then the stream is closed after the group.
                    pendingScreen.buildImages(0, 0, -1, -1);
                    pendingScreen.releaseData();
                    closeStream();

                    loadResource("/SP");
                    activePanel = loadSprite(0, 0);
                    activePanel.buildImages(0, 0, -1, -1);
                    activePanel.releaseData();
                    closeStream();
                    return;
                case 2:
                    loadResource("/MMG");
                    backgroundImage2 = loadSprite(0, 0);

                    backgroundImage2.buildImages(1, 0, -1, -1);
                    backgroundImage2.releaseData();

                    backgroundImage2.setPalette(1);
                    closeStream();

                    // Uses the same 176×220 screen size that the drawing code uses for its clips.
                    LoadingScreen.init(GloftAPOAL.instance, this, 176, 220);
                    cursorIndex2 = LoadingScreen.getIndex();

                    hasKey = LoadingScreen.hasKey();
                    // /new.png is loaded only when LoadingScreen reports hasKey and compactLayout
                    // is false.
                    if ((!compactLayout) && (hasKey)) {
                        backgroundImage = Image.createImage("/new.png");
                    }
                    String appProperty = ((MIDlet) GloftAPOAL.instance).getAppProperty("XPlayerURL");
                    String appProperty1 = ((MIDlet) GloftAPOAL.instance).getAppProperty("GGI");

                    hasSavedChoice = false;
                    if ((appProperty != null) && (appProperty.length() > 0) && (appProperty1 != null) && (appProperty1.length() > 0) && (appProperty.indexOf("http://") != -1) && (scoreSendingEnabled)) {
                        hasSavedChoice = true;
                    }

                    // Reaching this point already requires scoreSendingEnabled, so Promotion
                    // exists only when hasSavedChoice holds.
                    if (hasSavedChoice && scoreSendingEnabled) {
                        saveStore = new Promotion(GloftAPOAL.instance);
                    }
                    return;
                case 3:
                    loadResource("/F");
                    // Both fonts build images for every palette, because drawing code switches
                    // palettes, for example palette 0 in drawTextLines and palette 3 in
                    // drawLoadScreen.
                    hudPanel = loadSprite(1, 0);

                    int i = 0;
                    while (i < hudPanel.paletteCount) {
                        hudPanel.buildImages(i, 0, -1, -1);
                        i++;
                    }
                    hudPanel.releaseData();
                    textRenderer = loadSprite(0, 0);
                    int idx = 0;
                    while (idx < textRenderer.paletteCount) {
                        textRenderer.buildImages(idx, 0, -1, -1);
                        idx++;
                    }
                    textRenderer.releaseData();
                    closeStream();
                    return;
                case 4:
                    loadResource("/MT");
                    barImages = loadSprite(0, 0);
                    int k = 0;
                    while (k < barImages.paletteCount) {
                        barImages.buildImages(k, 0, -1, -1);
                        k++;
                    }
                    barImages.releaseData();
                    bannerRenderer = loadSprite(1, 0);
                    bannerRenderer.buildImages(0, 0, -1, -1);
                    bannerRenderer.releaseData();
                    closeStream();
                    // loadingAnim shares barImages, which drawHeaderBar also draws from.
                    loadingAnim = new Animation(barImages);
                    return;
                case 5:
                    loadResource("/SOUND");
                    loadAllClips();
                    closeStream();

                    loadResource("/EP");
                    boardBackground = loadSprite(0, 0);
                    boardBackground.buildImages(0, 0, -1, -1);
                    boardBackground.releaseData();

                    boardAnimator = new Animation(boardBackground);
                    closeStream();
                    return;
                case 6:
                    // The three /BN sprites are stored without buildImages or releaseData calls.
                    sprites = new Sprite[3];
                    loadResource("/BN");
                    int idx2 = 0;
                    while (idx2 < 3) {
                        sprites[idx2] = loadSprite(0 + idx2, 0);
                        idx2++;
                    }
                    closeStream();

                    loadResource("/PHE");
                    pheSprite = loadSprite(0, 0);
                    pheSprite.buildImages(0, 0, -1, -1);
                    pheSprite.releaseData();

                    cursor = new Animation(pheSprite);
                    cursor.setAnim(0, 0);
                    closeStream();
                    return;
                case 7:
                    loadResource("/MM");
                    arrowImages = loadSprite(0, 0);
                    arrowImages.buildImages(0, 0, -1, -1);
                    arrowImages.releaseData();

                    arrowSprite2 = loadSprite(1, 0);
                    arrowSprite2.buildImages(0, 0, -1, -1);
                    arrowSprite2.releaseData();

                    digitSprite = loadSprite(2, 0);
                    digitSprite.buildImages(0, 0, -1, -1);
                    digitSprite.releaseData();

                    buttonSprite2 = loadSprite(3, 0);
                    buttonSprite2.buildImages(0, 0, -1, -1);
                    buttonSprite2.releaseData();
                    closeStream();
                    // Six animations share the arrowImages sprite; dialogWidget and topMenu draw
                    // the title banner arrows.
                    dialogWidget = new Animation(arrowImages);
                    topMenu = new Animation(arrowImages);
                    helpMenu = new Animation(arrowImages);
                    optionsMenu = new Animation(arrowImages);
                    exitMenu = new Animation(arrowImages);
                    bottomArrow = new Animation(arrowImages);

                    loadResource("/LI");
                    buttonImage = loadSprite(0, 0);
                    buttonImage.buildImages(0, 0, -1, -1);
                    buttonImage.releaseData();
                    bottomPanel = new Animation(buttonImage);
                    closeStream();
                    return;
                case 8:
                    loadResource("/D");
                    // fontA provides the panel frame tiles and fontB the panel marker. Both are
                    // drawn with drawModule and get no buildImages or releaseData here.
                    fontA = loadSprite(0, 0);
                    fontB = loadSprite(1, 0);
                    closeStream();
                    return;
                case 9:
                    loadResource("/PRS");
                    bgSprite = loadSprite(0, 0);
                    int i2 = 0;
                    while (i2 < bgSprite.paletteCount) {
                        bgSprite.buildImages(i2, 0, -1, -1);
                        i2++;
                    }
                    bgSprite.releaseData();
                    imageBank = loadSprite(1, 0);
                    int i3 = 0;
                    while (i3 < imageBank.paletteCount) {
                        imageBank.buildImages(i3, 0, -1, -1);
                        i3++;
                    }
                    imageBank.releaseData();
                    overlayImage = loadSprite(4, 0);
                    overlayImage.buildImages(0, 0, -1, -1);
                    overlayImage.releaseData();
                    boardSprite2 = loadSprite(2, 0);
                    int i4 = 0;
                    while (i4 < boardSprite2.paletteCount) {
                        boardSprite2.buildImages(i4, 0, -1, -1);
                        i4++;
                    }
                    boardSprite2.releaseData();
                    arrowSprite = loadSprite(3, 0);
                    int i5 = 0;
                    while (i5 < arrowSprite.paletteCount) {
                        arrowSprite.buildImages(i5, 0, -1, -1);
                        i5++;
                    }
                    arrowSprite.releaseData();
                    buttonSprite = loadSprite(5, 0);
                    int i6 = 0;
                    while (i6 < buttonSprite.paletteCount) {
                        buttonSprite.buildImages(i6, 0, -1, -1);
                        i6++;
                    }
                    buttonSprite.releaseData();
                    boxSprite = loadSprite(6, 0);
                    int i7 = 0;
                    while (i7 < boxSprite.paletteCount) {
                        boxSprite.buildImages(i7, 0, -1, -1);
                        i7++;
                    }
                    boxSprite.releaseData();
                    closeStream();
                    // Both animations start at the origin on animation 0, using mode 1 of setAnim.
                    leftCursor = new Animation(bgSprite);
                    playerAnimAlt = new Animation(imageBank);
                    leftCursor.setPosition(0, 0);
                    playerAnimAlt.setPosition(0, 0);
                    leftCursor.setAnim(0, 1);
                    playerAnimAlt.setAnim(0, 1);
                    return;
                case 10:
                    // Drops the loading sprite reference before leaving for screen 3, and resets
                    // the idle counter and input.
                    loadingSprite = null;
                    setScreen(3);
                    idleTicks = 0L;
                    resetInput();
                    return;
            }
        } catch (Exception ex) {
            Exception error = ex;
            ex.toString();
        }
    }

    /**
     * Releases every in-game animation before nulling the sprites it used, then restores round
     * state through resetState. The startup resources loaded by drawLoadStep are left in place.
     */
    private void releaseCards() {
        if (leftButton != null) {
            leftButton.release();
            leftButton = null;
        }
        if (mainMenu != null) {
            mainMenu.release();
            mainMenu = null;
        }
        if (playerSprite != null) {
            playerSprite.release();
            playerSprite = null;
        }
        if (backgroundSprite != null) {
            backgroundSprite.release();
            backgroundSprite = null;
        }
        if (audienceAnimator != null) {
            audienceAnimator.release();
            audienceAnimator = null;
        }
        audienceSprite = null;
        iconFontE = null;
        iconFontF = null;
        backgroundSheet = null;
        sceneRenderer = null;
        int i = 0;
        // The bound 7 matches the length of menuItems.
        while (i < 7) {
            if (menuItems[i] != null) {
                menuItems[i].release();
                menuItems[i] = null;
            }
            i++;
        }
        boardOverlay = null;
        if (animator != null) {
            animator.release();
            animator = null;
        }
        largeFont = null;
        backdrop = null;
        headerBar = null;
        boardImage = null;
        bannerSprite = null;
        if (congratsAnimator != null) {
            congratsAnimator.release();
            congratsAnimator = null;
        }
        congratsSprite = null;
        if (downloadAnimator != null) {
            downloadAnimator.release();
            downloadAnimator = null;
        }
        downloadSprite = null;
        resetState();
    }

    /**
     * Restores the per-round counters and flags and reshuffles the tiles after the row and column
     * are reset to 0.
     */
    private void resetState() {
        animPhase = 0;
        frameCounter = 0;
        drawFrame = false;
        pendingRound = false;
        busy = false;
        remainingCount = 0;
        bigBet = false;
        roundNumber = ROUND_SIZES[0];
        rowIndex = 0;
        columnIndex = 0;
        shuffleTiles();
        currentRow = 1;
        lastWin = 0;
        // delayTicks -1 matches none of the values that drawPanelFrame checks.
        delayTicks = -1;
        mode = 0;

        // nextInt() % 2 is -1, 0 or 1, so Math.abs(...) * 7 gives levelIndex 0 or 7.
        levelIndex = Math.abs(random.nextInt() % 2) * 7;
        if (levelIndex < 0) {
            levelIndex = 0;
        }
    }

    /**
     * Frees the board background animation and drops the board sprite and the /BN sprite array
     * loaded at startup.
     */
    private static void releaseMusic() {
        if (boardAnimator != null) {
            boardAnimator.release();
            boardAnimator = null;
        }
        boardBackground = null;
        sprites = null;
    }

    // Loads the in-game resources, one group per call, while showing the loading screen.
    private void drawLoadScreen(Graphics graphics) {
        drawBody(graphics);
        if (buttonImage != null && bottomPanel != null) {
            int savedScreen = textRenderer.currentPalette;
            textRenderer.setPalette(3);
            textRenderer.drawString(graphics, strings[17], 88, 73, 3);
            textRenderer.setPalette(savedScreen);
            bottomPanel.setAnim(0, 0);
            bottomPanel.setPosition(88, 110);
            bottomPanel.draw(graphics);
        } else {
            // Called before stepIndex is incremented, so the bar shows completed steps; stepIndex
            // 6 gives a fill of 6*100/12 = 50 px.
            drawProgressBar(graphics, 12);
        }
        try {
            switch (stepIndex++) {
                // Negative values only consume a call; starting at -2 gives two drawn frames
                // before case 0 runs.
                case -2:
                case -1:
                default:
                    return;
                case 0:
                    // Frees the startup board resources and music and drops the menu background;
                    // case 6 reloads that background with palette 0.
                    releaseMusic();
                    stopMusic();
                    backgroundImage2 = null;
                    return;
                case 1:
                    firstRun = true;
                    // largeFont and headerBar load only once, and stay loaded until releaseCards
                    // clears largeFont.
                    if (largeFont == null) {
                        loadResource("/W");
                        largeFont = loadSprite(0, 0);
                        largeFont.buildImages(0, 0, -1, -1);
                        largeFont.releaseData();
                        animator = new Animation(largeFont);
                        animator.setPosition(0, 0);
                        closeStream();

                        loadResource("/HB");
                        headerBar = loadSprite(0, 0);
                        headerBar.buildImages(0, 0, -1, -1);
                        headerBar.releaseData();
                        closeStream();
                    }
                    return;
                case 2:
                    loadResource("/B");
                    iconFontE = loadSprite(0, 0);
                    int i = 0;
                    while (i < iconFontE.paletteCount) {
                        iconFontE.buildImages(i, 0, -1, -1);
                        i++;
                    }
                    iconFontE.releaseData();
                    closeStream();
                    return;
                case 3:
                    loadResource("/CB");
                    iconFontF = loadSprite(0, 0);
                    iconFontF.buildImages(0, 0, -1, -1);
                    iconFontF.releaseData();
                    playerSprite = new Animation(iconFontF);
                    backgroundSheet = loadSprite(1, 0);
                    // backgroundSheet is switched to image mode 1 rather than having images built;
                    // sceneRenderer builds palettes 0 and 1.
                    backgroundSheet.setImageMode(1);
                    backgroundSprite = new Animation(backgroundSheet);
                    sceneRenderer = loadSprite(2, 0);
                    sceneRenderer.buildImages(0, 0, -1, -1);
                    sceneRenderer.buildImages(1, 0, -1, -1);
                    sceneRenderer.releaseData();
                    closeStream();
                    return;
                case 4:
                    loadResource("/PT");
                    boardOverlay = loadSprite(0, 0);
                    boardOverlay.buildImages(0, 0, -1, -1);
                    boardOverlay.releaseData();
                    int i2 = 0;
                    while (i2 < 7) {
                        // All seven menu items share the one boardOverlay sprite.
                        menuItems[i2] = new Animation(boardOverlay);
                        i2++;
                    }
                    closeStream();
                    // The download resources are loaded only in dual mode.
                    if (dualMode) {
                        loadResource("/DL");
                        downloadSprite = loadSprite(0, 0);
                        downloadSprite.buildImages(0, 0, -1, -1);
                        downloadSprite.releaseData();
                        downloadAnimator = new Animation(downloadSprite);
                        closeStream();
                    }
                    return;
                case 5:
                    loadResource("/DK");
                    backdrop = loadSprite(0, 0);
                    backdrop.buildImages(0, 0, -1, -1);

                    backdrop.releaseData();
                    closeStream();
                    return;
                case 6:
                    loadResource("/MMG");
                    backgroundImage2 = loadSprite(0, 0);
                    backgroundImage2.buildImages(0, 0, -1, -1);
                    backgroundImage2.releaseData();

                    backgroundImage2.setPalette(0);
                    closeStream();
                    return;
                case 7:
                    prepareRound();
                    return;
                case 8:
                    delayTicks = -1;
                    // With canSkip set, play starts in mode 1 on animator animation 12; otherwise
                    // it starts in mode 0.
                    if (canSkip) {
                        mode = 1;
                        animationId = 12;
                        animator.reset();
                        animator.setAnim(animationId, 1);
                    } else {
                        mode = 0;
                    }

                    levelIndex = Math.abs(random.nextInt() % 2) * 7;
                    if (levelIndex < 0) {
                        levelIndex = 0;
                    }
                    frameCounter = 0;
                    return;
                case 9:
                    // The audience sprite loads on first use only; its animation is reset on every
                    // load sequence.
                    if (audienceSprite == null) {
                        loadResource("/AUDIENCE");
                        audienceSprite = loadSprite(0, 0);
                        audienceSprite.buildImages(0, 0, -1, -1);
                        audienceSprite.releaseData();
                        audienceAnimator = new Animation(audienceSprite);
                        closeStream();
                    }
                    audienceAnimator.reset();
                    return;
                case 10:
                    loadResource("/DSG");
                    bannerSprite = loadSprite(0, 0);
                    bannerSprite.buildImages(0, 0, -1, -1);
                    bannerSprite.releaseData();
                    closeStream();

                    loadResource("/BO");
                    boardImage = loadSprite(0, 0);
                    boardImage.buildImages(0, 0, -1, -1);
                    boardImage.releaseData();
                    leftButton = new Animation(boardImage);
                    mainMenu = new Animation(boardImage);
                    leftButton.setPosition(0, 120);
                    // Right-aligns mainMenu: x is 176 minus the width of animation 4 frame 0, so
                    // the image ends at the screen's right edge; both are placed at y 120.
                    mainMenu.setPosition(176 - boardImage.imageWidth(boardImage.frameImageIndex(4, 0)), 120);
                    closeStream();
                    return;
                case 11:
                    loadResource("/CONG");
                    congratsSprite = loadSprite(0, 0);
                    congratsSprite.buildImages(0, 0, -1, -1);
                    congratsSprite.releaseData();
                    closeStream();
                    congratsAnimator = new Animation(congratsSprite);
                    return;
                case 12:
                    // Outside dual mode, this only sets state 0. In dual mode, the five best-score
                    // slots of the current difficulty are zeroed when difficultyIndex <
                    // lastMenuChoice or the tutorial was skipped. The non-zero slots are then
                    // counted into optionIndex; for example, difficulty 2 uses slots 10 to 14.
                    syncRecordStore(false);
                    if (!dualMode) {
                        setState(0);
                    } else {
                        if ((difficultyIndex < lastMenuChoice) || (tutorialSkipped)) {
                            int idx = 0;
                            while (idx < 5) {
                                bestScores[(difficultyIndex * 5 + idx)] = 0;
                                idx++;
                            }
                        }
                        optionIndex = 0;
                        int idx2 = 0;
                        while (idx2 < 5) {
                            if (bestScores[(difficultyIndex * 5 + idx2)] != 0) {
                                optionIndex += 1;
                            }
                            idx2++;
                        }
                        setPhase(1);
                        setState(13);
                        clearBlockedTiles();
                    }
                    // Math.abs(nextInt() % 22) gives a value from 0 to 21.
                    pickedIndex = Math.abs(random.nextInt() % 22);
                    firstFrame = false;
                    canSkip = false;
                    // Later calls reach the default case and only draw, until stepIndex is set
                    // again.
                    setScreen(9);
            }
        } catch (Exception ex) {
            Exception error = ex;
            ex.toString();
        }
    }

    /**
     * Draws a 101×3 rounded border at (37, 204) and fills from (38, 205) with width
     * stepIndex*100/total; at stepIndex equal to total, the 100 px fill sits inside the border.
     */
    private static void drawProgressBar(Graphics graphics, int total) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(progressBorderColor);
        graphics.drawRoundRect(37, 204, 101, 3, 2, 2);
        graphics.setColor(progressFillColor);
        graphics.fillRect(38, 205, stepIndex * 100 / total, 2);
    }

    /**
     * Draws only after load step 4 has created barImages, centred at x 88.
     */
    private static void drawHeaderBar(Graphics graphics) {
        if (barImages != null) {
            barImages.drawAnimFrame(graphics, 0, 0, 88, 4, 0, 0, 0);
        }
    }

    /**
     * Draws a band 4 px taller than height as translucent white (0x7FFFFFFF), then an opaque black
     * band 2 px taller than height inside it. The x argument is the width of the gap between the
     * two arrows. Example: x = 100 puts the left arrow at (176-100)/2 - 9 = 29 and the right at
     * (176+100)/2 + 9 = 147, both centred vertically on the band.
     */
    private static void drawTitleBanner(Graphics graphics, int y, int x, int height) {
        setFillColor(2147483647);
        fillRectWithColor(graphics, 0, y - 2, 176, height + 4);
        graphics.setColor(0);
        graphics.fillRect(0, y - 1, 176, height + 2);
        dialogWidget.setAnim(0, 0);
        dialogWidget.setPosition((176 - x >> 1) - 9, y + (height >> 1));
        dialogWidget.draw(graphics);
        topMenu.setAnim(1, 0);

        topMenu.setPosition((176 + x >> 1) + 9, y + (height >> 1));
        topMenu.draw(graphics);
    }

}
