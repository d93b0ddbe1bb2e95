/*
 * Loads resources in stages and draws the menu for a 240x320 game canvas. loading() and
 * runStateStep() are each called once per frame, and each call runs one numbered step picked by
 * the shared static loadStep counter, so the screen and progress bar redraw between slow resource
 * reads. loading() finishes by switching to the menu screen, and runStateStep() finishes by
 * switching to the game screen. Every resource read follows the same order: openResource, one or
 * more loadImage calls, then closeStream. drawBoard renders the menu from menuEntries,
 * menuSelection and menuScroll, and resetInput prepares the text entry screen.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Nearly all state is static, so it outlives any single canvas instance. Only a few layers, the
 * audience animation, the menu scroll fields, the current menu and the round counters belong to
 * the instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static boolean soundEnabled = false;
    private static int idleCounter = 0;
    private static int menuSelection = 0;
    private static Random random = new Random();
    private static int transitionDirection = 2;
    private static int transitionStep = 0;
    private static ModularSprite textSprite = null;
    /**
     * Set from AdManager.getStatus() in loading step 2. drawBoard maps 0, 2 and 1 to text ids 5, 6
     * and 7 for the ad entry label, and any other value leaves the label empty.
     */
    private static int adStatus = 0;
    /**
     * Read once in loading step 2. newImage is created only when this is true and adsDisabled is
     * false, which is the same condition drawBoard checks before drawing the icon.
     */
    private static boolean adsReady = false;
    private static boolean adsDisabled = false;
    /**
     * Ends up true only when every check in loading step 2 passes. session is created only in that
     * case and stays null otherwise.
     */
    private static boolean scoreSendingEnabled = false;
    private static ModularSprite logoLayer = null;
    private ModularSprite backgroundLayer = null;
    private ModularSprite splashSprite = null;
    private static ModularSprite arrowSprites = null;
    private static ModularSprite extraSprite = null;
    private static ModularSprite w1Sprite = null;
    private static ModularSprite hbSprite = null;
    private static ModularSprite dkSprite = null;
    private static AnimationPlayer backAnim = null;
    private static AnimationPlayer spareAnim = null;
    private static AnimationPlayer w1Anim = null;
    private static AnimationPlayer leftBoAnim = null;
    private static AnimationPlayer rightBoAnim = null;
    private static ModularSprite maleMainA = null;
    private static ModularSprite femaleMainA = null;
    private static AnimationPlayer maleAnim = null;
    private static AnimationPlayer femaleAnim = null;
    private static ModularSprite portraitSprite = null;
    private static ModularSprite maleMainB = null;
    private static ModularSprite femaleMainB = null;
    private static ModularSprite maleMainC = null;
    private static ModularSprite femaleMainC = null;
    private static ModularSprite liSprite = null;
    private static AnimationPlayer liAnim = null;
    private static ModularSprite menuSpriteB = null;
    private static ModularSprite menuSpriteC = null;
    private static ModularSprite menuSprite = null;
    private static AnimationPlayer leftArrowAnim = null;
    private static AnimationPlayer rightArrowAnim = null;
    private static AnimationPlayer menuAnimThird = null;
    private static AnimationPlayer menuAnimFourth = null;
    private static AnimationPlayer menuAnimFifth = null;
    private static AnimationPlayer menuAnimSixth = null;
    private static ModularSprite mmSprite = null;
    private static ModularSprite dsgSprite = null;
    private static ModularSprite audienceSprite = null;
    private AnimationPlayer audienceAnim = null;
    private static ModularSprite dSpriteMain = null;
    private static ModularSprite dSpriteAlt = null;
    private ModularSprite boSprite = null;
    private ModularSprite ptSprite = null;
    private int[] ptValues = new int[7];
    private static ModularSprite boardSprite = null;
    private static ModularSprite cbSprite = null;
    private static AnimationPlayer cbAnim = null;
    private static ModularSprite cbSpriteAlt = null;
    private static ModularSprite auxSprite = null;
    private static AnimationPlayer auxAnim = null;
    private static ModularSprite dlSprite = null;
    private static AnimationPlayer dlAnim = null;
    private static boolean showNoCrystals = false;
    private static boolean showGetMore = false;
    private static int roundNumber = 1;
    /**
     * Read only through currLim in this code; resetState puts currLim back to the first entry, 6.
     */
    private static final int[] lim = new int[] { 6, 5, 4, 3, 1, 1, 1, 1, 1 };
    private static int currLim = lim[0];
    private static long startTime = 0L;
    /**
     * When set, the next drawBoard restarts the ad ticker 3 px to the right of the button's right
     * edge and clears the flag.
     */
    private static boolean reset_get_more_animation = false;
    private static ModularSprite digitsSprites120 = null;
    private static AnimationPlayer digitsAnim = null;
    private static byte[] resourceBuffer;
    private static ModularSprite[] bnSprites;
    private static int focusIndex;
    private static int animMode;
    private static boolean lineEnabled;
    private static int auxCounter;
    private static int presenterOffset;
    private static int auxValue;
    private static boolean showWait;
    private static int animSequence;
    private static boolean[] unlockedFlags;
    private static final int[][] levelTable;
    private static boolean menuDirty;
    private static int resourceIndex;
    private int scrollStep = 1;
    private int lastSelection = -1;
    private int scrollOffset = 0;
    private static int frameCounter;
    private static Player musicPlayer;
    private static ModularSprite eggSprite;
    private static AnimationPlayer eggAnim;
    private static ModularSprite drawBG;
    private static Image newImage;
    private static boolean forceChange;
    private static int barColorA;
    private static int barColorB;
    /**
     * Step counter shared by loading() and runStateStep(). Each call reads it and then
     * post-increments it, and drawProgressBar scales it against its max.
     */
    private static int loadStep;
    private static ModularSprite metterSprite;
    private static AnimationPlayer metterAnim;
    /**
     * String ids for the menu. Entry 0 is the title and the rest are items; id 4 marks the ad
     * entry and id 13 gets an ON/OFF suffix.
     */
    private static int[] menuEntries;
    private int[] currentMenu;
    /**
     * Index into currentMenu of the first item drawn; drawBoard shows at most four items starting
     * here.
     */
    private static int menuScroll;
    private static int tickerX;
    /**
     * 1 moves the ad ticker right by 2 px per frame and 0 moves it left.
     */
    private static int tickerDirection;
    private static boolean inputConfirmed;
    /**
     * Kept across calls to resetInput, so an existing name sets inputLength instead of being
     * cleared.
     */
    private static String inputText;
    private static int defaultGender;
    private static int inputCursor;
    private static int inputCharIndex;
    private static int inputLength;
    private static int lastKey;
    private static int inputWidth;
    private static int bonusCounter;
    private static boolean showNick;
    private static boolean forceReset;
    private static int[] achievedValues;
    private static int[] targetValues;
    private static boolean popupVisible;
    private static boolean showTimer;
    private static boolean randomPresenter;
    private static int unlockedSlots;
    private static int currentSlot;
    private static String presenterName;
    private static int gender;
    private static int lookFirst;
    private static int lookSecond;
    private static int lookThird;
    private static int lookFourth;
    /**
     * Read in groups of four. The first 16 entries serve gender 0 and the next 16 serve gender 1,
     * giving four looks per gender.
     */
    private static final int[] presenterLooks;
    private int roundScore = 0;
    private int filledSlots = 0;
    /**
     * Five scores per slot: slot n uses entries n*5 to n*5+4.
     */
    private static int[] slotScores;
    private static SessionState session;
    private static String[] strings;
    private static InputStream dataStream;
    /**
     * When set, the string table is inflated from its block into memory; otherwise it is read
     * straight from dataStream.
     */
    private static boolean zippedData;

    // loads one group of resources per call, advancing loadStep
    private void loading(Graphics g) {
        // The background is redrawn on every call, before the step runs, so each step appears over
        // the same screen.
        drawWhiteBackground(g);

        backgroundLayer.drawFrame(g, 0, 120, 160, 0, 0, 0);

        try {
            // loadStep is incremented before the step's work runs, so a step that throws is not
            // repeated. The catch below ends the call, and the next call runs the following step.
            switch (loadStep++) {
                case 0:
                {
                    ModularSprite.setOutlineOffset(0, 15);
                    ModularSprite.setOutlineOffset(1, 35);
                    ModularSprite.setOutlineOffset(2, 16);

                    openResource("/BIN");
                    // Block 0 of /BIN is decompressed into the shared character map before the
                    // string table is read.
                    ModularSprite.charMap = decompressBlock(0);
                    closeStream();

                    //loadStringTable
                    clearStringTable();
                    int val = 0;
                    String RES = "/TEXT";
                    clearStringTable();
                    openResource(RES);
                    // Both branches read block 0. Compressed data is first inflated into a byte
                    // array and read through a ByteArrayInputStream; otherwise the table is read
                    // in place from dataStream.
                    seekBlock(val);
                    if (zippedData) {
                        byte[] data = decompressBlock(val);
                        ByteArrayInputStream bais = new ByteArrayInputStream(data);
                        loadStringTable(bais);
                    } else {
                        loadStringTable(dataStream);
                    }
                    closeStream();
                    cacheAllStrings();

                    // strings is the array every later draw indexes by id, for example strings[17]
                    // for the label in runStateStep.
                    strings = getStringArray();
                }
                break;
                case 1: //misc
                {
                    loadRecord(false);

                    openResource("/ENDEMOL");
                    drawBG = loadImage(0, 0);
                    drawBG.buildCache(0, 0, -1, -1);
                    drawBG.releaseData();
                    closeStream();

                    openResource("/SP");
                    splashSprite = loadImage(0, 0);
                    splashSprite.attachToPage(2);
                    closeStream();
                }
                break;
                case 2:
                {
                    openResource("/MMG");
                    logoLayer = loadImage(0, 0);
                    logoLayer.attachToPage(2);
                    logoLayer.setPalette(1);
                    closeStream();

                    // The ad manager is given the canvas and the 240x320 screen size before its
                    // status and availability are read.
                    AdManager.init(GloftAPOAL.instance, this, 240, 320);
                    adStatus = AdManager.getStatus();
                    adsReady = AdManager.isAvailable();
                    if (!adsDisabled) {
                        if (adsReady) {
                            newImage = Image.createImage("/new.png");
                        }
                    }

                    String game = ((MIDlet) GloftAPOAL.instance).getAppProperty("XPlayerURL");
                    String ggi_ = ((MIDlet) GloftAPOAL.instance).getAppProperty("GGI");

                    scoreSendingEnabled = false;
                    if (game != null
                            && game.length() > 0
                            && ggi_ != null
                            && ggi_.length() > 0) {
                        if (game.indexOf("http://") != -1) {
                            scoreSendingEnabled = true;
                        }
                    }
                    String has_score_sending = ((MIDlet) GloftAPOAL.instance).getAppProperty("HAS-SCORE-SENDING");

                    if (has_score_sending != null) {
                        scoreSendingEnabled = (scoreSendingEnabled && has_score_sending.equals("1"));
                    } else {
                        scoreSendingEnabled = false;
                    }

                    if (scoreSendingEnabled) {
                        session = new SessionState(GloftAPOAL.instance);
                    }
                }
                break;
                case 3:
                    openResource("/F");
                    // Both images come from the one open /F stream, so both are loaded before
                    // closeStream.
                    arrowSprites = loadImage(1, 0);
                    textSprite = loadImage(0, 0);
                    arrowSprites.attachToPage(1);
                    textSprite.attachToPage(1);

                    closeStream();
                    break;
                case 4:
                    openResource("/MT");
                    metterSprite = loadImage(0, 0);
                    metterSprite.attachToPage(0);
                    closeStream();
                    metterAnim = new AnimationPlayer(metterSprite);
                    break;
                case 5: {
                    openResource("/SOUND");
                    loadSounds();
                    closeStream();

                    openResource("/EP");
                    eggSprite = loadImage(0, 0);
                    eggSprite.buildCache(0, 0, -1, -1);
                    eggSprite.releaseData();
                    eggAnim = new AnimationPlayer(eggSprite);
                    closeStream();
                }
                break;
                case 6:
                    bnSprites = new ModularSprite[3];
                    openResource("/BN");
                    for (int j = 0; j < 3; ++j) {
                        // Images 0, 1 and 2 of /BN fill the three slots in order.
                        bnSprites[j] = loadImage(j + 0, 0);
                    }
                    closeStream();

                    openResource("/PHE");
                    digitsSprites120 = loadImage(0, 0);
                    digitsSprites120.buildCache(0, 0, -1, -1);
                    digitsSprites120.releaseData();
                    digitsAnim = new AnimationPlayer(digitsSprites120);
                    digitsAnim.setAnim(0, 0);
                    closeStream();
                    break;
                case 7:
                    openResource("/M0");

                    menuSprite = loadImage(0, 0);
                    menuSprite.attachToPage(0);
                    menuSpriteB = loadImage(1, 0);
                    menuSpriteB.buildCache(0, 0, -1, -1);
                    menuSpriteB.releaseData();

                    menuSpriteC = loadImage(2, 0);
                    menuSpriteC.buildCache(0, 0, -1, -1);
                    menuSpriteC.releaseData();

                    closeStream();

                    // All six players share menuSprite, each keeping its own animation and
                    // position. drawBannerWithShadow uses the first two as the left and right
                    // arrows.
                    leftArrowAnim = new AnimationPlayer(menuSprite);
                    rightArrowAnim = new AnimationPlayer(menuSprite);
                    menuAnimThird = new AnimationPlayer(menuSprite);
                    menuAnimFourth = new AnimationPlayer(menuSprite);
                    menuAnimFifth = new AnimationPlayer(menuSprite);
                    menuAnimSixth = new AnimationPlayer(menuSprite);
                    break;
                case 8: {
                    openResource("/MM");
                    mmSprite = loadImage(0, 0);
                    mmSprite.attachToPage(2);
                    closeStream();

                    openResource("/LI");
                    liSprite = loadImage(0, 0);
                    liSprite.buildCache(0, 0, -1, -1);
                    liSprite.releaseData();
                    liAnim = new AnimationPlayer(liSprite);
                    closeStream();
                }
                break;
                case 9:
                    openResource("/D");
                    dSpriteMain = loadImage(0, 0);
                    dSpriteMain.buildCache(0, 0, -1, -1);
                    dSpriteMain.releaseData();
                    dSpriteAlt = loadImage(1, 0);
                    dSpriteAlt.buildCache(0, 0, -1, -1);
                    dSpriteAlt.releaseData();

                    closeStream();
                    break;
                case 10:
                    openResource("/PRS_M");
                    // Both presenter sets are loaded here. Step 0 of runStateStep later releases
                    // the set that is not needed.
                    maleMainA = loadImage(0, 0);
                    maleMainB = loadImage(1, 0);
                    maleMainC = loadImage(2, 0);
                    maleAnim = new AnimationPlayer(maleMainA);
                    maleAnim.setAnim(0, 1);
                    maleAnim.setPosition(0, 0);
                    closeStream();

                    openResource("/PRS_F");
                    femaleMainA = loadImage(0, 0);
                    femaleMainB = loadImage(1, 0);
                    femaleMainC = loadImage(2, 0);
                    femaleAnim = new AnimationPlayer(femaleMainA);
                    femaleAnim.setPosition(0, 0);
                    femaleAnim.setAnim(0, 1);

                    closeStream();
                    break;
                case 11:
                    // This is the last step: the loading background is dropped, the menu screen is
                    // selected and startTime is reset. Later calls fall to default and do nothing.
                    backgroundLayer = null;
                    changeScreen(3);
                    startTime = 0L;
                    mainscreen_menu();
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
        }
        return;
    }

    /**
     * Drops game-screen sprites and animations. Sprites that hold a cache get freeCache before
     * their reference is cleared, and the rest are only nulled. The later steps of runStateStep
     * reload anything left null, so after this call every game resource is read again.
     */
    private void releaseSprites() {
        if (leftBoAnim != null) leftBoAnim = null;

        if (rightBoAnim != null) rightBoAnim = null;

        if (cbAnim != null) cbAnim = null;

        if (audienceAnim != null) audienceAnim = null;

        if (audienceSprite != null) audienceSprite.freeCache();
        audienceSprite = null;
        if (boardSprite != null) boardSprite.freeCache();
        boardSprite = null;
        cbSprite = null;

        if (cbSpriteAlt != null) cbSpriteAlt.freeCache();
        cbSpriteAlt = null;

        if (ptSprite != null) ptSprite.freeCache();
        ptSprite = null;

        if (w1Anim != null) w1Anim = null;
        w1Sprite = null;
        backAnim = null;
        dkSprite = null;
        if (hbSprite != null) hbSprite.freeCache();
        hbSprite = null;
        if (boSprite != null) boSprite.freeCache();
        boSprite = null;
        if (dsgSprite != null) dsgSprite.freeCache();
        dsgSprite = null;

        if (auxAnim != null) auxAnim = null;
        auxSprite = null;
        if (dlAnim != null) dlAnim = null;
        dlSprite = null;
        portraitSprite = null;
    }

    /**
     * Returns the round counters and flags to a fresh game: round 1, currLim 6, no focus index,
     * animMode 0 and a score of 0.
     */
    private void resetState() {
        frameCounter = 0;
        idleCounter = 0;
        showGetMore = false;
        showWait = false;
        showNoCrystals = false;
        roundScore = 0;
        showNick = false;
        currLim = lim[0];
        resetRoundState();
        roundNumber = 1;
        bonusCounter = 0;
        focusIndex = -1;
        animMode = 0;
        // random.nextInt() % 2 is -1, 0 or 1, so after Math.abs and times 7, presenterOffset is 0
        // or 7.
        presenterOffset = Math.abs(random.nextInt() % 2) * 7;
        if (presenterOffset < 0) presenterOffset = 0;
    }

    /**
     * Clears the presenter set that the given gender does not use. Gender 1 drops the female
     * sprites and keeps the /PRS_M set, which step 33 reads for gender 1. Any other value drops
     * the male sprites and maleAnim.
     */
    private static void releaseGenderSprites(int gender) {
        if (gender == 1) {
            femaleMainA = null;
            femaleMainB = null;
            femaleMainC = null;
        } else {
            maleMainA = null;
            maleAnim = null;
            maleMainB = null;
            maleMainC = null;
        }
    }

    // frees menu resources and loads game resources, one step per call
    private void runStateStep(Graphics g) {
        // The label and the progress bar (max 34) are drawn before the switch increments loadStep,
        // so the bar shows the value from before this call.
        drawBlackBackground(g);

        textSprite.drawString(g, strings[17], 120, 275, 3);
        drawProgressBar(g, 34);
        switch (loadStep++) {
            // Negative values give frames that only draw the loading screen before any work
            // begins.
            case -2:
                return;
            case -1:
                return;
            case 0: //clean everything
                if (eggAnim != null) eggAnim = null;
                eggSprite = null;
                if (spareAnim != null) spareAnim = null;
                extraSprite = null;
                backAnim = null;
                if (auxAnim != null) auxAnim = null;
                auxSprite = null;
                bnSprites = null;
                if (mmSprite != null) mmSprite.freeCache();
                mmSprite = null;
                if (logoLayer != null) logoLayer.freeCache();
                logoLayer = null;
                liAnim = null;
                liSprite = null;
                // menuSprite itself is kept. Only its cache is freed and it is reattached to page
                // 0, since the menu animation players still point at it.
                if (menuSprite != null) {
                    menuSprite.freeCache();
                    menuSprite.attachToPage(0);
                }

                resetState();

                //randomly select presenter
                if (randomPresenter) {
                    int oldGender = gender;
                    // gender is 0 or 1, and idx 0 to 15 picks one of 16 names: strings 262 to 277
                    // for gender 0 and 278 to 293 for gender 1.
                    gender = Math.abs(random.nextInt() % 2);
                    int idx = Math.abs(random.nextInt() % 16);
                    if (gender == 1)
                        presenterName = strings[idx + 278];
                    else
                        presenterName = strings[idx + 262];

                    // Looks are picked in blocks of four. For example, gender 1 with a random
                    // value of 2 gives idx 16 + 8 = 24, reading entries 24 to 27. If the table
                    // were shorter, the bounds check would leave the previous looks in place.
                    idx = (gender << 4) + (Math.abs(random.nextInt() % 4) << 2);
                    if (idx + 4 <= presenterLooks.length) {
                        lookFirst = presenterLooks[idx];
                        lookSecond = presenterLooks[idx + 1];
                        lookThird = presenterLooks[idx + 2];
                        lookFourth = presenterLooks[idx + 3];
                    }

                    //clear stored portrait
                    if (oldGender != gender) {
                        portraitSprite = null;
                    }
                    // Releases the other set, so the set matching the new gender stays loaded and
                    // step 33 can reuse it.
                    releaseGenderSprites(gender);
                } else {
                    releaseGenderSprites(defaultGender);
                }
                // The cleanup step ends with a garbage collection so the freed menu memory can be
                // reclaimed before the game resources load.
                stopMessages();
                System.gc();
                return;
            case 1:
                // With a fixed presenter, every game sprite is released here and reloaded below.
                // With a random presenter, sprites from a previous game are kept, and the null
                // checks in later steps skip them.
                if (!randomPresenter) {
                    releaseSprites();
                    return;
                }
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                // Steps 2 to 20 are nineteen frames that each run the garbage collector and pause
                // 50 ms, about 950 ms in total before the large loads start.
                System.gc();
                try {
                    Thread.sleep(50L);
                    return;
                } catch (Exception ex) {
                    return;
                }
            case 21:
                if (w1Sprite == null) {
                    openResource("/W1");
                    w1Sprite = loadImage(0, 0);
                    w1Sprite.buildCache(0, 0, -1, -1);
                    w1Sprite.releaseData();
                    w1Anim = new AnimationPlayer(w1Sprite);
                    w1Anim.setPosition(0, 0);
                    closeStream();
                }
                // backAnim is pointed at w1Anim on every run, even when /W1 was already loaded.
                // Step 29 depends on it being set.
                backAnim = w1Anim;
                return;
            case 22:
                ModularSprite.clearCaches();
                if (hbSprite == null) {
                    openResource("/HB");
                    hbSprite = loadImage(0, 0);
                    hbSprite.attachToPage(2);
                    closeStream();
                }
                break;
            case 23:
                if (boardSprite == null) {
                    openResource("/B");
                    boardSprite = loadImage(0, 0);
                    boardSprite.attachToPage(0);
                    closeStream();
                }
                break;
            case 24: {
                // Each /CB image is loaded only if its reference is null, so a kept sprite is not
                // read twice.
                if (cbSprite == null || cbSpriteAlt == null) {
                    if (cbSprite == null) {
                        openResource("/CB");
                        cbSprite = loadImage(0, 0);
                        cbAnim = new AnimationPlayer(cbSprite);
                    }
                    if (cbSpriteAlt == null) {
                        cbSpriteAlt = loadImage(1, 0);
                        cbSpriteAlt.attachToPage(0);
                    }

                    closeStream();
                }
            }
            break;
            case 25: {
                if (ptSprite == null) {
                    openResource("/PT");
                    ptSprite = loadImage(0, 0);
                    ptSprite.attachToPage(0);
                    for (int i = 0; i < 6; ++i)
                        ptValues[i] = 0;
                    closeStream();
                }
                // /DL is needed only with a random presenter and is loaded once.
                if (randomPresenter && dlSprite == null) {
                    openResource("/DL");
                    dlSprite = loadImage(0, 0);
                    dlAnim = new AnimationPlayer(dlSprite);
                    closeStream();
                }
                break;
            }
            case 26:
                if (dkSprite == null) {
                    openResource("/DK");
                    dkSprite = loadImage(0, 0);
                    closeStream();
                }
                break;
            case 27:
                break;
            case 28:
                resetRoundState();
                break;
            case 29:
                focusIndex = -1;
                // With showTimer set, backAnim is reset and set to sequence 12 in animMode 1. This
                // relies on step 21 having assigned backAnim.
                if (showTimer) {
                    animMode = 1;
                    animSequence = 12;
                    backAnim.reset();
                    backAnim.setAnim(animSequence, 1);
                } else {
                    animMode = 0;
                }

                // Chosen again as 0 or 7, the same way as in resetState.
                presenterOffset = Math.abs(random.nextInt() % 2) * 7;
                if (presenterOffset < 0) presenterOffset = 0;

                idleCounter = 0;
                break;
            case 30:
                if (audienceSprite == null) {
                    openResource("/AUDIENCE");
                    audienceSprite = loadImage(0, 0);
                    audienceSprite.attachToPage(2);
                    audienceAnim = new AnimationPlayer(audienceSprite);
                    closeStream();
                }
                // The audience animation restarts for every game, even when the sprite was kept
                // from the previous one.
                audienceAnim.reset();
                break;
            case 31:
                if (dsgSprite == null) {
                    openResource("/DSG");
                    dsgSprite = loadImage(0, 0);
                    dsgSprite.attachToPage(2);
                    closeStream();
                }
                if (boSprite == null) {
                    openResource("/BO");
                    boSprite = loadImage(0, 0);
                    boSprite.attachToPage(0);
                    leftBoAnim = new AnimationPlayer(boSprite);
                    rightBoAnim = new AnimationPlayer(boSprite);
                    leftBoAnim.setPosition(0, 195);
                    // The right copy is placed so its right edge meets x 240, using the width of
                    // frame 0 of animation 4; a 40 px frame, for example, sits at x 200. Both
                    // copies sit at y 195.
                    rightBoAnim.setPosition(240 - boSprite.getFrameWidth(boSprite.getAnimFrame(4, 0)), 195);
                    closeStream();
                }
                break;
            case 32:
                break;
            case 33:
                // Gender 1 reads /PRS_M and gender 0 reads /PRS_F. Image 3 of the file is the
                // portrait, loaded only when portraitSprite is null, and step 0 forces that when
                // the gender changed.
                if (randomPresenter) {
                    if (gender == 1) {
                        openResource("/PRS_M");
                        if (maleMainA == null) {
                            maleMainA = loadImage(0, 0);
                            maleMainB = loadImage(1, 0);
                            maleMainC = loadImage(2, 0);
                            maleAnim = new AnimationPlayer(maleMainA);
                            maleAnim.setPosition(0, 0);
                            maleAnim.setAnim(0, 1);
                        }

                        if (portraitSprite == null)
                            portraitSprite = loadImage(3, 0);
                        closeStream();
                    } else if (gender == 0) {
                        openResource("/PRS_F");
                        if (femaleMainA == null) {
                            femaleMainA = loadImage(0, 0);
                            femaleMainB = loadImage(1, 0);
                            femaleMainC = loadImage(2, 0);
                            femaleAnim = new AnimationPlayer(femaleMainA);
                            femaleAnim.setPosition(0, 0);
                            femaleAnim.setAnim(0, 1);
                        }

                        if (portraitSprite == null)
                            portraitSprite = loadImage(3, 0);
                        closeStream();
                    }
                } else {
                    // With a fixed presenter, only the portrait is read here; the main sprites
                    // come from loading step 10 unless step 0 released them.
                    if (defaultGender == 1) {
                        if (portraitSprite == null) {
                            openResource("/PRS_M");
                            portraitSprite = loadImage(3, 0);
                            closeStream();
                        }
                    } else {
                        if (portraitSprite == null) {
                            openResource("/PRS_F");
                            portraitSprite = loadImage(3, 0);
                            closeStream();
                        }
                    }
                }
                break;
            case 34://almost finished
                loadRecord(false);

                if (randomPresenter) {
                    // With forceChange set and either the slot below unlockedSlots or forceReset
                    // set, the slot's five scores are zeroed first. filledSlots then counts the
                    // non-zero scores; for example, 5, 0, 3, 0, 0 gives 2.
                    if (forceChange && (currentSlot < unlockedSlots || forceReset)) {
                        for (int i = 0; i < 5; ++i)
                            slotScores[currentSlot * 5 + i] = 0;
                    }
                    filledSlots = 0;
                    for (int i = 0; i < 5; ++i) {
                        if (slotScores[currentSlot * 5 + i] != 0) {
                            filledSlots++;
                        }
                    }
                    // A random presenter enters state 13 and a fixed one enters state 0. Both then
                    // switch to screen 9.
                    setState(13);
                } else {
                    setState(0);
                }
                lineEnabled = false;
                popupVisible = false;
                changeScreen(9);
                System.gc();

                try {
                    // The pause after the final garbage collection ignores interruption.
                    Thread.sleep(500L);
                } catch (Exception ex) {
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws a 101 px rounded outline at y 304 and fills it with loadStep*100/max pixels; loadStep
     * 17 with max 34, for example, fills 50 px. The clip is reset to the whole screen first so an
     * earlier clip cannot hide the bar.
     */
    private static void drawProgressBar(Graphics g, int max) {
        g.setClip(0, 0, 240, 320);
        g.setColor(barColorA);
        g.drawRoundRect(69, 304, 101, 3, 2, 2);
        g.setColor(barColorB);
        g.fillRect(70, 305, loadStep * 100 / max, 2);
    }


    /**
     * Draws animation 0, frame 0 of metterSprite at (120, 6), and does nothing when the /MT sprite
     * is not loaded.
     */
    private static void drawTitleBackground(Graphics g) {
        if (metterSprite != null)
            metterSprite.drawAnimFrame(g, 0, 0, 120, 6, 0, 0, 0);
    }


    /**
     * Highlights a row of height h at y across the full 240 px width. A white band from y-2 of
     * height h+4 under a black band from y-1 of height h+2 leaves a 1 px white edge. The arrows
     * sit 15 px outside an item of width w and are centered vertically; for w 100 and h 30 they go
     * to x 55 and 185 at y+15.
     */
    private void drawBannerWithShadow(Graphics g, int y, int w, int h) {
        int scrw = 240;
        // shadow
        g.setColor(0xffffff);
        g.fillRect(0, y - (1) - 1, scrw, h + 2 + 2);
        g.setColor(0);
        g.fillRect(0, y - 1, scrw, h + 2);
        leftArrowAnim.setAnim(0, 0);
        leftArrowAnim.setPosition(((scrw - w) >> 1) - 15, y + (h >> 1));
        leftArrowAnim.draw(g);
        rightArrowAnim.setAnim(1, 0);
        rightArrowAnim.setPosition(((w + scrw) >> 1) + 15, y + (h >> 1));
        rightArrowAnim.draw(g);
    }


    private void drawBoard(Graphics g) {
        currentMenu = menuEntries;
        int textW = 0;
        if (menuDirty) {
            menuDirty = false;
        }
        drawTitle(g);

        drawTitleBackground(g);

        // Selection 0 is the title row: the title gets the highlight and animation 2. Otherwise
        // the title is drawn with animation 16.
        if (menuSelection == 0) {
            drawBannerWithShadow(g, 66, menuSprite.getFrameWidth(menuSprite.getAnimFrame(2, 0)), menuSprite.getFrameHeight(menuSprite.getAnimFrame(2, 0)));
            menuSprite.drawAnimFrame(g, 2, 0, 120, 66, 0, 0, 0);
        } else {
            menuSprite.drawAnimFrame(g, 16, 0, 120, 66, 0, 0, 0);
        }
        // Animation 5 at y 118 appears once the selection moves past the title. Animation 6 sits
        // at y 118 on the title row, and at y 288 for any item except the last.
        if (menuSelection > 0)
            menuSprite.drawAnimFrame(g, 5, 0, 120, 118, 0, 0, 0);
        if (menuSelection == 0)
            menuSprite.drawAnimFrame(g, 6, 0, 120, 118, 0, 0, 0);
        else if (menuSelection < currentMenu.length - 1)
            menuSprite.drawAnimFrame(g, 6, 0, 120, 288, 0, 0, 0);

        // completion percentage shown under the title
        int completed = 0;
        for (int j = 0; j < targetValues.length; ++j) {
            if (achievedValues[j] >= targetValues[j])
                completed++;
        }
        // Counts the targets whose achieved value reaches its target. Integer division rounds
        // down, so 3 of 8 gives 37 percent, and 0 percent draws the title alone.
        int percent = completed * 100 / targetValues.length;
        if (percent > 0) {
            // The two-line form is placed half a text line lower than the single-line form, with
            // both measured from the middle of the title frame.
            textSprite.drawWrappedString(g, strings[currentMenu[0]] + "|" + strings[531] + " " + percent + "%", 120, (66) + (textSprite.getFrameHeight(0) >> 1) + (menuSprite.getFrameHeight(menuSprite.getAnimFrame(2, 0)) >> 1), 3);
        } else {
            textSprite.drawString(g, strings[currentMenu[0]], 120, (66) + (menuSprite.getFrameHeight(menuSprite.getAnimFrame(2, 0)) >> 1), 3);
        }
        int entryIdx = 0;
        int btnH = menuSprite.getFrameHeight(menuSprite.getAnimFrame(4, 0));
        int btnW = menuSprite.getFrameWidth(menuSprite.getAnimFrame(4, 0));
        // Draws up to four items starting at menuScroll. entryIdx counts only the rows actually
        // drawn, so rows sit at y 146, 181, 216 and 251.
        for (int i = menuScroll; i < currentMenu.length && entryIdx < 4; ++i) {
            String str;
            int btnX;
            int btnY;

            if (currentMenu[i] != 4) {
                int id = currentMenu[i];
                str = strings[id];
                if (id == 13)
                    str += (soundEnabled) ? " ON" : " OFF";
            } else {
                // When AdManager reports the ad entry unavailable, it is skipped without taking a
                // row, and the items after it move up.
                if (!AdManager.isAvailable())
                    continue;
                else {
                    str = "";
                    if (adStatus == 0) {
                        str = getText(5);
                    } else if (adStatus == 2) {
                        str = getText(6);
                    } else if (adStatus == 1) {
                        str = getText(7);
                    }
                }
                // textW is measured only for the ad entry, because only that label moves.
                textW = textSprite.stringWidth(str);
            }

            btnX = 120;
            btnY = (146 + entryIdx * 35);
            // The selection is compared with i, the index into currentMenu, not with the row
            // number.
            if (menuSelection == i) {
                drawBannerWithShadow(g, btnY, btnW, btnH);
                menuSprite.drawAnimFrame(g, 4, 0, btnX, btnY, 0, 0, 0);
            } else {
                menuSprite.drawAnimFrame(g, 3, 0, btnX, btnY, 0, 0, 0);
            }
            // y is moved from the top of the button to its middle for the text.
            btnY += (btnH >> 1);
            if (currentMenu[i] != 4) {
                textSprite.drawString(g, str, btnX, btnY, 3);
            } else {
                // the ad label scrolls back and forth inside the button
                if (reset_get_more_animation) {
                    tickerX = btnX + (btnW >> 1) + 3;
                    reset_get_more_animation = false;
                }
                // maxWidth is the right turning point: the button's right edge, or 45 px left of
                // it when the ad icon is drawn.
                int maxWidth = btnX + (btnW >> 1);

                if (!adsDisabled && AdManager.isAvailable()) {
                    AdManager.drawIcon(g, newImage, btnX + (btnW >> 1) - 45 + 7, btnY, 6);
                    maxWidth = btnX + (btnW >> 1) - 45;
                }

                // The ticker turns right once its text has moved fully past the button's left
                // edge, and turns left once its start passes maxWidth, moving 2 px per frame.
                if (tickerX < btnX - (btnW >> 1) - textW) {
                    tickerDirection = 1;
                } else if (tickerX > maxWidth) {
                    tickerDirection = 0;
                }
                if (tickerDirection == 1) {
                    tickerX += 2;
                } else if (tickerDirection == 0) {
                    tickerX -= 2;
                }
                if (!adsDisabled) {
                    // The clip keeps the text inside the button, leaving 45 px on the right for
                    // the icon, or 10 px when ads are disabled.
                    g.setClip(btnX - (btnW >> 1) + 5, btnY - (btnH >> 1), btnW - 45, btnH);
                } else {
                    g.setClip(btnX - (btnW >> 1) + 5, btnY - (btnH >> 1), btnW - 10, btnH);
                }
                if (!adsDisabled) {
                    // Text short enough to fit is centered on the screen instead, overriding the
                    // movement; 100 px of text, for example, starts at x 70.
                    if (textW < btnW - 45) {
                        tickerX = (240 - textW) >> 1;
                    }
                } else {
                    if (textW < btnW) {
                        tickerX = (240 - textW) >> 1;
                    }
                }
                // Palette 5 is used only for the ticker and is set back to 0 so later text is
                // unaffected.
                textSprite.setPalette(5);
                textSprite.drawString(g, str, tickerX, btnY, 6);
                textSprite.setPalette(0);
                g.setClip(0, 0, 240, 320);
            }
            entryIdx++;
        }
        // The clip is reset after the loop, since a skipped ad entry or the last row may leave the
        // narrowed clip in place.
        g.setClip(0, 0, 240, 320);
        drawSoftKeys(g, 40, 46);
    }


    /**
     * Switches to the text entry screen and resets its cursor state. An existing inputText is kept
     * and its length becomes inputLength; a null or empty one becomes "" with inputWidth 240.
     */
    private void resetInput() {
        changeScreen(17);
        idleCounter = -1;
        inputCursor = 0;
        inputCharIndex = 0;
        inputLength = 0;
        if (inputText != null && inputText.length() > 0) {
            inputLength = inputText.length();
        } else {
            inputText = "";
            inputWidth = 240;
        }

        // lastKey -1 means no key has been pressed yet, and inputConfirmed starts false for the
        // new entry.
        lastKey = -1;
        inputConfirmed = false;
    }

}
