/*
 * Drives the game's screens from one canvas: each paint call first turns the key state gathered by
 * keyPressed and keyReleased into per-frame bitmasks, then runs the logic for the current screen
 * number, then draws that screen, then steps the registered animations. The screen number
 * screenState selects both the input handler in updateState2 and the painter in drawFrame. It
 * changes only through setScreen, through the confirmation dialog entered with pushScreen and left
 * with popScreen, or by direct assignment. Nearly all state is static and shared between these
 * handlers, so a screen's handler and its painter read the same selection, saved-return and score
 * fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game extends Canvas implements Runnable
{
    /**
     * Single shared reference to the running canvas, read by other code that needs to reach it.
     */
    public static Game instance;
    /**
     * Reference time for the splash screen; checkSplash compares the system clock against it and
     * leaves screen 0 once more than 3000 ms have passed.
     */
    public static long startTime = 0;
    private static boolean running = true;
    public static boolean soundOn = false;
    public static int difficulty = 2;
    public static int gameMode = 0;
    public static int stageIndex = 0;
    private static boolean hasSave = false;
    private static boolean initialized = false;
    private static boolean hasPendingKey = false;
    private static SpriteSheet menuSprite = null;
    private SpriteSheet borderSprite = null;
    public static SpriteSheet hudSprite2 = null;
    public static SpriteSheet boardSprites = null;
    public static SpriteSheet bannerPanel = null;
    public static SpriteSheet bannerSprite = null;
    /**
     * Only its length of 10 is used in the code shown, as the modulus when choosing a bitFlags
     * entry in the confirmation handler.
     */
    public static final int[] colorTable = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    public static SpriteSheet bottomSprite2 = null;
    public static SpriteSheet backPanel = null;
    public static SpriteSheet arrowSprites = null;
    public static SpriteSheet frameSprite = null;
    public static AnimationPlayer mainMenuList = null;
    public static AnimationPlayer downArrow = null;
    public static SpriteSheet bannerPainter = null;
    public static SpriteSheet dialogPanel = null;
    public static SpriteSheet audienceSprite = null;
    public static SpriteSheet font = null;
    private static SpriteSheet hudPainter = null;
    /**
     * Private mode value, separate from the public screenMode and currentMode fields.
     */
    private static int mode = 1;
    public static String[] textLines;
    public static int idleTicks = 0;
    public static int selectedIndex = 0;
    private static boolean paused = false;
    private static boolean flagN = false;
    private static int focusIndex = 0;
    public static boolean confirmed = false;
    public static int frameCounter;
    /**
     * Screen to return to when the confirmation dialog closes; pushScreen sets it and advance
     * resets it to -1 after every confirmed choice.
     */
    public static int pendingScreen = -1;
    /**
     * Selection that was active before the confirmation dialog opened, restored by popScreen.
     */
    public static int savedIndex = 0;
    /**
     * Holds screenMode from the moment pushScreen opened the dialog, so the second-button choice
     * for option 25 can restore it when returning to screen 9.
     */
    public static int savedSubState = -1;
    /**
     * Saved bonusX from before the dialog; -1 means nothing is saved.
     */
    public static int savedMenuX = -1;
    /**
     * Saved bonusW from before the dialog; -1 means nothing is saved.
     */
    public static int currentMode = -1;
    /**
     * String index of the question shown on screen 27; advance switches on it to decide what each
     * of the two buttons does.
     */
    public static int pendingOption = -1;
    public static boolean needsRefresh = false;
    /**
     * Despite its name this counts calls, not milliseconds: screens 2, 3 and 4 add one per frame
     * and move on after 32 frames.
     */
    public static long elapsedMillis = 0L;
    /**
     * Current screen number; drawFrame and updateState2 both switch on it.
     */
    public static int screenState = 0;
    /**
     * Screen number as of the end of the previous update, so a handler can detect the first frame
     * after entering a screen.
     */
    public static int prevScreenState = -1;
    public static boolean resetScroll = false;
    /**
     * Keys that were down at the last updateKeys call.
     */
    public static int keysDown;
    /**
     * Keys that became down since the previous frame: set in the current keyMaskHeld but not in
     * the previous keysDown.
     */
    public static int keysPressedNow;
    /**
     * Keys reported down by keyPressed and not yet cleared; updateKeys copies it into keysDown
     * once per frame.
     */
    public static int keyMaskHeld;
    /**
     * Keys released before any frame had seen them as down.
     */
    public static int keyMaskReleased;
    /**
     * Fixed pool of 64 running animations, kept packed from index 0 so that updateSprites only has
     * to scan the first eventCounter entries.
     */
    public static AnimationPlayer[] effects = new AnimationPlayer[64];
    /**
     * Number of occupied entries at the front of effects; addSprite increments it and removeSprite
     * decrements it.
     */
    public static int eventCounter = 0;
    /**
     * Maps the selected row of the score menu to the action chosen in updateMenu3; its length also
     * sets how far the selection wraps.
     */
    private static int[] menuOrder = {0, 1, 2, 3};
    /**
     * String indices of the four labels drawn by drawMainList, in the same row order as menuOrder.
     */
    public static final int[] menuOptionIds = {453, 450, 451, 452};
    /**
     * Screen to continue to after screen 11; updateMenu3 sets it to 29 before switching there.
     */
    public static int nextScreen = -1;
    public static byte[] bitFlags = new byte[itemSlots.length];
    /**
     * Running total that the confirmation for option 172 raises and caps at 2,000,000,000.
     */
    public static long totalScore = 0L;
    public static int scrollOffset = 0;
    /**
     * Rotation step for the seven-slot layout; the confirmation for option 172 uses (rotation + 3)
     * % 10 to pick which bitFlags entry to increment.
     */
    public static int rotation = 0;
    /**
     * Per-slot values for the seven slots; the option 172 branch subtracts entry 3 from bestScore3
     * and adds the entry at offsetIndex to totalScore.
     */
    public static int[] itemLevels = new int[7];
    /**
     * Rest x position of each of the seven slots as set by initLayout; currentX starts equal to
     * it.
     */
    public static int[] rowX2 = new int[7];
    /**
     * Rest y position of each of the seven slots as set by initLayout; currentY starts equal to
     * it.
     */
    public static int[] colY = new int[7];
    public static int[] currentX = new int[7];
    public static int[] currentY = new int[7];
    public static SpriteSheet[] bnSprites = null;
    public static int slotCountX = 0;
    /**
     * Sub-mode of the current screen; while it is 5, paint skips checkSplash.
     */
    public static int screenMode = 0;
    private static boolean firstFrame = true;
    private static int scrollSpeed = 1;
    private static int repeatDelay;
    private static int repeatCount;
    /**
     * Score that drawScore formats and shows; a value of 0 together with bestScore 0 is shown as
     * the literal 0 with the suffix.
     */
    public static long bestScore3;
    public static int bestScore;
    public static int bonusScore;
    public static int roundScore;
    public static SpriteSheet avChunk;
    /**
     * Frames spent on the current screen; setScreen resets it to 0.
     */
    private static int screenTicks;
    public static int comboCount;
    /**
     * Vertical layout values kept per instance; lastY also chooses which painter screen 12 uses.
     */
    public int menuTop = 0;
    public int listTop = 0;
    public int lastY = 0;
    public static String playerName;
    public static int cursorX;
    public static int cursorY;
    public static int targetX;
    public static int targetY;
    public static int animFrame;
    public static int animTimer;
    private static String savedName;
    public static final int layoutMode;
    private static int introStep;
    public static int listIndex;
    public static int listSize;
    public static int pageIndex;
    public static int pageCount;
    public static boolean fromHelp;
    public static boolean inBonusMode;
    public static boolean hardMode;
    public int tick = 0;
    private static int scoreListIndex;
    public static PlayerRecord recordStore2;
    public static int waitTimer;
    public static int waitState;
    public static int optionSaved;
    public static int bannerStep;
    public static int flashCount;
    public static int requestState;
    public static int requestResult;
    public static String nameBuffer;
    public static int hintTimer;
    public static int altTarget;
    public static boolean isGuest;
    public static int colTarget;
    public static String messageText;
    public static String[] strings;
    public static int entryIndex;
    public static int entryCount;
    public static Image maskImage;
    public static int boardY;
    private static int menuIndex2;
    public static int levelCount;
    public static int unlockedLevels;

    /**
     * Runs one complete frame per repaint. Keys are sampled first so that every handler sees the
     * same edge masks, the logic runs before drawing so that the frame shows the state after
     * input, and animations step last. Any exception is printed and swallowed, so one failing
     * frame does not stop later repaints. On screen 43 with boardY equal to 1, closeCountdown
     * allows ten more full frames; after that the early return skips updateSprites and also the
     * frameCounter increment, because the return leaves the method before that line.
     */
    public final synchronized void paint(Graphics g)
    {
        try
        {
            updateKeys();

            // Logic must come before checkSplash and drawing, since handlers may change
            // screenState within this frame.
            updateState2();

            if (screenMode != 5)
            {
                checkSplash();
            }

            drawFrame(g);

            // Counts down the frames left on this screen; once closeCountdown reaches 0 every
            // later frame returns here without stepping animations.
            if (screenState == 43 && boardY == 1)
            {
                if (closeCountdown == 0)
                {
                    return;
                }

                closeCountdown--;
            }

            updateSprites();
        }
        catch (Exception ex)
        {
            ex.toString();
            ex.printStackTrace();
        }

        // Counts frames that ran to the end; frames ending in the early return above are not
        // counted.
        frameCounter++;
    }

    /**
     * Dispatches painting based on the current screen state.
     *
     * @param g the graphics context
     */
    private void drawFrame(Graphics g)
    {
        // Screen numbers that have no case here, such as 5, 10 and 13, paint nothing in this
        // frame.
        switch (screenState)
        {
            case 0:
                paintOverlay(g);
                break;
            case 1:
                drawCountdown(g);
                break;
            case 2:
                paintInfoPage(g);
                break;
            case 3:
                paintBackdrop(g);
                break;
            case 4:
                paintInfoPageAlt(g);
                break;
            case 6:
                paintPrompt(g);
                break;
            case 7:
                drawOptionList(g);
                break;
            case 8:
                paintByState(g);
                break;
            case 9:
                paintScreen(g);
                break;
            case 11:
                drawCourseSelect(g);
                break;
            case 12:
                // Screen 12 has two views, chosen by the per-instance lastY: 0 shows drawResults,
                // any other value shows drawChart.
                if (lastY == 0)
                {
                    drawResults(g);
                }
                else
                {
                    drawChart(g);
                }

                break;
            case 14:
                // This screen reads its game keys inside the draw step, because updateState2 has
                // no case for 14.
                handleGameKeys();
                GameView.draw(g);
                break;
            case 15:
                drawNameEntryMenu(g);
                break;
            case 16:
                drawStage(g);
                break;
            case 17:
                drawVersionText(g);
                break;
            case 18:
                paintStartup(g);
                break;
            case 19:
                drawResult(g);
                break;
            case 21:
                drawChoiceMenu(g);
                break;
            case 22:
                drawPagedText(g);
                break;
            case 23:
                drawSlotMenu(g);
                break;
            case 24:
                drawNextLevel(g);
                break;
            case 25:
                drawTimedReset(g);
                break;
            case 27:
                drawMenu2(g);
                break;
            case 28:
            case 36:
                drawLevelSelect(g);
                break;
            case 29:
                drawScore(g);
                break;
            case 30:
                paintSelection(g);
                break;
            case 31:
                drawWaiting(g);
                break;
            case 32:
                drawListLoading(g);
                break;
            case 34:
                drawSaving(g);
                break;
            case 37:
                drawNameEntry(g);
                break;
            case 39:
                drawWaiting(g);
                break;
            case 43:
                paintState(g);
                break;
            case 44:
                paintCharacterSelect(g);
                break;
            case 45:
                paintScoreList(g);
                break;

            default:
                break;
        }

        // Runs after every screen's painter, including screens that paint nothing.
        resetPending();
    }

    /**
     * Every screen change goes through this method unless a caller assigns screenState directly.
     * It clears the per-screen tick count and the selection and sets dirty. Screen 7 starts with
     * bonusX 0 and bonusW 1. Screen 45 restores the last score-list position: a value below 7 goes
     * into bonusX, and anything larger goes into bonusW with bonusX at 0. For example, a
     * scoreListIndex of 9 gives selectedIndex 9, bonusX 0 and bonusW 9.
     */
    private static void setScreen(int next)
    {
        screenTicks = 0;
        selectedIndex = 0;
        screenState = next;
        dirty = true;

        if (next == 7)
        {
            bonusX = 0;
            bonusW = 1;
        }
        else if (next == 45)
        {
            selectedIndex = scoreListIndex;

            if (selectedIndex < 7)
            {
                bonusX = selectedIndex;
                bonusW = 0;

                return;
            }
            else
            {
                bonusX = 0;
                bonusW = selectedIndex;

                return;
            }
        }
    }

    /**
     * Clears the whole 240 by 320 screen to white; every layout in this class assumes that size
     * and its centre at 120, 160.
     */
    private static void drawHud(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Clears the whole screen to black; each sprite painter below falls back to it when its sprite
     * has not been loaded.
     */
    private static void drawMenu(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
    }

    private static void drawBackground(Graphics g)
    {
        if (bannerPainter != null)
        {
            bannerPainter.drawModuleAnchored(g, 0, 0, 120 , 160, 0, 0, 0);
        }
        else
        {
            drawMenu(g);
        }
    }

    private static void drawBackdrop(Graphics g)
    {
        drawBackground(g);
    }

    /**
     * Draws text horizontally centred at x 120 using anchor value 1.
     */
    private static void drawCenteredText(Graphics g, String s, int y)
    {
        font.drawString(g, s, 120, y, 1);
    }

    private static void drawOverlay(Graphics g)
    {
        if (audienceSprite != null)
        {
            audienceSprite.drawModuleAnchored(g, 3, 0, 0, 0, 0, 0, 0);
        }
        else
        {
            drawMenu(g);
        }
    }

    private static void drawLoading(Graphics g)
    {
        if (audienceSprite != null)
        {
            audienceSprite.drawModuleAnchored(g, 4, 0, 0, 0, 0, 0, 0);
        }
        else
        {
            drawMenu(g);
        }
    }

    private static void drawOverlayAlt(Graphics g)
    {
        drawOverlay(g);
    }

    private static void drawFrame2(Graphics g)
    {
        if (menuSprite != null)
        {
            menuSprite.drawModuleAnchored(g, 0, 0, 120 , 160, 0, 0, 0);
        }
        else
        {
            drawMenu(g);
        }
    }

    /**
     * Unlike the painters around it, this has no null check, so hudSprite2 must be loaded before
     * it is called.
     */
    private static void drawBoard(Graphics g)
    {
        hudSprite2.drawFrame(g, 0, 120 , 160, 0, 0, 0);
    }

    private static void drawPanel(Graphics g)
    {
        if (dialogPanel != null)
        {
            dialogPanel.drawModuleAnchored(g, 0, 0, 120, 160, 0, 0, 0);
        }
        else
        {
            drawMenu(g);
        }
    }

    private static void drawFrameBg(Graphics g)
    {
        if (menuSprite != null)
        {
            menuSprite.drawModuleAnchored(g, 0, 0, 120 , 160, 0, 0, 0);
        }
        else
        {
            drawMenu(g);
        }
    }

    /**
     * Opens the two-button confirmation dialog (screen 27) that asks the question in
     * strings[option]. Before switching, it saves everything that popScreen and advance need to
     * return: the target screen, screenMode, selection, bonusX and bonusW. It does nothing if
     * either argument is negative. Options 27, 25, 28, 334, 172 and 533 start with the second
     * button highlighted, and every other option starts on the first.
     */
    private static void pushScreen(int next, int option)
    {
        if (next >= 0 && option >= 0)
        {
            screenState = 27;
            pendingScreen = next;
            savedSubState = screenMode;
            pendingOption = option;
            savedIndex = selectedIndex;
            savedMenuX = bonusX;
            currentMode = bonusW;

            if (pendingOption == 27 || pendingOption == 25 || pendingOption == 28 || pendingOption == 334 || pendingOption == 172 || pendingOption == 533)
            {
                selectedIndex = 1;
            }
            else
            {
                selectedIndex = 0;
            }
        }
    }

    /**
     * Restores the selection and the two bonus values that pushScreen saved, then marks the saved
     * bonus slots as empty (-1). It must run after setScreen, because setScreen zeroes
     * selectedIndex.
     */
    private static void popScreen()
    {
        selectedIndex = savedIndex;
        bonusX = savedMenuX;
        bonusW = currentMode;
        savedIndex = 0;

        savedMenuX = -1;
        currentMode = -1;
    }

    /**
     * Input handler for the confirmation dialog. Up or down toggles between the two buttons.
     * Confirming then runs the action for pendingOption that belongs to the chosen button, so
     * selectedIndex 0 and 1 mean different things for each option. After either branch,
     * pendingScreen and savedSubState are reset to -1. Those fields are read inside the switch
     * first, so the reset must stay after it.
     */
    private void advance()
    {
        // up or key 2, down or key 8
        if (isKeyHeld(1028, false) || isKeyHeld(2304, false))
        {
            // With only two buttons, any vertical press swaps the selection.
            selectedIndex = (selectedIndex == 0) ? 1 : 0;
            playSfx(23);
        }

        // soft key, fire or key 5
        if (isKeyHeld(49184, false))
        {
            playSfx(24);

            if (selectedIndex == 0)
            {
                switch (pendingOption)
                {
                    case 230:
                    {
                        resetState();
                        setScreen(9);
                        setPlayer(0);

                        break;
                    }

                    case 27:
                    {
                        soundOn = true;
                        setScreen(6);

                        break;
                    }

                    case 25:
                    {

                        confirmed = true;

                        releaseChannelA();

                        break;
                    }

                    case 28:
                    {
                        setScreen(18);

                        fromHelp = false;
                        inBonusMode = false;

                        introStep = 1;

                        findEmptySlot();


                        needsRefresh = true;

                        playSfx(24);

                        break;
                    }

                    case 172:
                    {
                        // Moves itemLevels[3] out of bestScore3 and adds the value of the slot at
                        // offsetIndex to totalScore, capping the total at 2,000,000,000. For
                        // example, with rotation 8 the flag entry changed is (8 + 3) % 10 = 1.
                        bestScore3 -= itemLevels[3];

                        totalScore += itemLevels[offsetIndex];

                        if (totalScore > 2000000000L)
                        {
                            totalScore = 2000000000L;
                        }

                        bitFlags[(rotation + 3) % colorTable.length]++;

                        saveData(true);

                        setScreen(pendingScreen);

                        stopAllAudio();

                        playSfx(22);

                        break;
                    }

                    case 331:
                    {
                        saveData(true);

                        maskImage = null;

                        System.gc();

                        setScreen(29);

                        playSoundWithLoop(8, -1);

                        break;
                    }

                    case 533:
                    {
                        boardY = 0;

                        setScreen(43);

                        playSfx(24);

                        break;
                    }

                    case 309:
                    {
                        // The full typed name is kept in savedName and passed to recordStore2, but
                        // the displayed playerName is cut to its first 7 characters.
                        savedName = nameBuffer;

                        saveData(true);

                        playerName = nameBuffer;

                        if (playerName.length() > 7)
                        {
                            playerName = playerName.substring(0, 7);
                        }

                        if (hasPendingKey)
                        {
                            recordStore2.setName(nameBuffer);
                        }

                        if (isGuest)
                        {
                            changeScreen(39);
                        }
                        else
                        {
                            changeScreen(31);
                            messageText = strings[297];
                        }

                        playSfx(24);

                        break;
                    }

                    case 316:
                    {
                        changeScreen(pendingScreen);

                        playSfx(24);

                        break;
                    }

                    case 438:
                    {
                        // The action runs only when hardMode is already set; otherwise confirming
                        // does nothing except clear the pending fields below.
                        if (hardMode)
                        {
                            resetState();

                            hardMode = true;

                            setScreen(9);

                            playSound(1);

                            setPlayer(13);

                            pickTheme();
                        }

                        break;

                    }

                    case 334:
                    {
                        setScreen(25);

                        playSfx(24);

                        break;
                    }
                }
            }
            else if (selectedIndex == 1)
            {
                switch (pendingOption)
                {
                    case 230:
                    {
                        setScreen(18);

                        playSfx(24);

                        break;
                    }

                    case 27:
                    {
                        soundOn = false;
                        setScreen(6);

                        break;
                    }

                    case 25:
                    {
                        // Returns to the screen that opened the dialog. For screen 7, the saved
                        // values are overwritten before popScreen, so the return restores
                        // selection 0, bonusX 0 and bonusW 1, which is the same state setScreen(7)
                        // sets.
                        setScreen(pendingScreen);

                        if (pendingScreen == 9)
                        {
                            screenMode = savedSubState;
                        }

                        if (pendingScreen == 7)
                        {
                            savedIndex = 0;
                            savedMenuX = 0;
                            currentMode = 1;
                        }

                        playSfx(24);

                        popScreen();

                        break;
                    }

                    case 28:
                    {
                        // Assigns the screen directly, so unlike setScreen this keeps screenTicks
                        // and the dirty flag as they were. When not coming from help, screenMode 5
                        // also makes paint skip checkSplash.
                        screenState = pendingScreen;

                        if (!fromHelp)
                        {
                            screenMode = 5;
                        }

                        popScreen();

                        playSfx(24);

                        break;
                    }

                    case 172:
                    {
                        setScreen(pendingScreen);

                        playSfx(24);

                        break;
                    }

                    case 331:
                    {
                        setScreen(44);

                        playSfx(24);

                        break;
                    }

                    case 533:
                    {
                        setScreen(44);

                        // Each refusal moves menuIndex2 to the next of six values, 0 through 5,
                        // wrapping from 5 back to 0, before the selection indices are reloaded.
                        menuIndex2++;

                        if (menuIndex2 >= 6)
                        {
                            menuIndex2 = 0;
                        }

                        loadSelectionIndices();

                        playSfx(24);

                        break;
                    }

                    case 309:
                    {
                        changeScreen(37);

                        playSfx(24);

                        break;
                    }

                    case 316:
                    {
                        // flashCount holds the screen to return to. Screen 36 also gets
                        // levelIndex2 restored from optionSaved and is entered through
                        // changeScreen rather than setScreen.
                        if (flashCount == 36)
                        {
                            levelIndex2 = optionSaved;

                            changeScreen(flashCount);
                        }
                        else
                        {
                            setScreen(flashCount);
                        }

                        playSfx(24);

                        break;
                    }

                    case 438:
                    {
                        setScreen(18);

                        playSfx(24);

                        break;
                    }

                    case 334:
                    {
                        setScreen(pendingScreen);

                        popScreen();

                        playSfx(24);

                        break;
                    }
                }
            }

            savedSubState = -1;
            pendingScreen = -1;
        }
    }

    /**
     * Paints the confirmation dialog: a bordered box from x 16 to 224 and y 80 to 180 holding the
     * wrapped question text, then two stacked buttons below it. Each drawTiledImage call is
     * preceded by a fillRecord call. The first four calls draw 1-pixel strips along the top,
     * bottom, left and right edges. The fifth, with a different fillRecord value, fills the 208 by
     * 98 interior.
     */
    private static void drawMenu2(Graphics graphics)
    {
        drawBackground(graphics);

        drawTopBar(graphics);

        fillRecord(0x7fffffff);
        drawTiledImage(graphics, 16, 80, 208, 1);

        fillRecord(0x7fffffff);
        drawTiledImage(graphics, 16, 179, 208, 1);

        fillRecord(0x7fffffff);
        drawTiledImage(graphics, 15, 80, 1, 100);

        fillRecord(0x7fffffff);
        drawTiledImage(graphics, 224, 80, 1, 100);

        fillRecord(2130706432);
        drawTiledImage(graphics, 16, 81, 208, 98);

        if (pendingOption >= 0)
        {
            String text = strings[pendingOption];

            // Option 309 shows two names: every "$$$" in the question is replaced by playerName,
            // strings[310] is then appended, and the "$$$" brought in by that text is replaced by
            // nameBuffer.
            if (pendingOption == 309)
            {
                text = replaceAll(text, "$$$", playerName);
                text = new StringBuffer().append(text).append(strings[310]).toString();
                text = replaceAll(text, "$$$", nameBuffer);
            }

            // Wrapped to a 210-pixel width so the text fits inside the 208-pixel interior.
            text = font.wrapString(text, 210);

            font.setFrame(3);
            font.drawMultilineString(graphics, text, 122, 130, 3, 0, text.length());
            font.setFrame(0);
        }

        int モジュール幅 = frameSprite.getAnchorX(frameSprite.getModuleIndex(3, 0));
        int モジュール高さ = frameSprite.getAnchorY(frameSprite.getModuleIndex(3, 0));

        for (int i = 0; i < 2; i++)
        {
            // Buttons are spaced by their own height plus 15; for a module height of 20, the two
            // rows sit at y 200 and 235.
            int y = 200 + i * (15 + モジュール高さ);

            if (i == selectedIndex)
            {
                drawButtons(graphics, y, モジュール幅, モジュール高さ);
                frameSprite.drawModuleAnchored(graphics, 4, 0, 120, y, 0, 0, 0);
            }
            else
            {
                frameSprite.drawModuleAnchored(graphics, 3, 0, 120, y, 0, 0, 0);
            }

            if (i == 0)
            {
                // Labels are drawn at half the button height, so they appear vertically centred on
                // each button.
                font.drawString(graphics, strings[47], 120, y + (モジュール高さ >> 1), 3);
            }
            else
            {
                font.drawString(graphics, strings[48], 120, y + (モジュール高さ >> 1), 3);
            }
        }

        drawSoftKeys(graphics, 40, 46);
    }

    /**
     * Per-frame logic for the current screen. Screens 3, 2 and 4 form a timed sequence that runs
     * in that order, each lasting 32 frames, because the post-increment tests the old value and
     * only the value 31 passes. The sequence ends at screen 5, which at once opens the dialog for
     * option 27 and returns to 5; that choice sets soundOn and goes to screen 6. prevScreenState
     * is updated only after the switch, so handlers can still compare against the previous frame's
     * screen.
     */
    private void updateState2()
    {
        switch (screenState)
        {
            case 2:
            {
                if (elapsedMillis++ > 30L)
                {
                    elapsedMillis = 0L;

                    textLines = null;

                    setScreen(4);
                }

                break;
            }

            case 3:
            {
                if (elapsedMillis++ > 30L)
                {
                    elapsedMillis = 0L;

                    avChunk = null;
                    textLines = null;

                    font.setFrame(3);
                    setScreen(2);
                }

                break;
            }

            case 4:
            {
                if (elapsedMillis++ > 30L)
                {
                    elapsedMillis = 0L;

                    font.setFrame(0);
                    setScreen(5);
                }

                break;
            }

            case 5:
            {
                pushScreen(5, 27);

                break;
            }

            case 6:
            {
                // A mask of -1 matches any newly pressed key, so any key leaves screen 6.
                if (isKeyHeld(-1, false))
                {
                    borderSprite = null;
                    setScreen(7);

                    selectedIndex = 0;
                }

                break;
            }

            case 7:
            {
                // True only on the first frame after arriving on screen 7, which asks the list to
                // restart its scrolling.
                if (prevScreenState != screenState)
                {
                    resetScroll = true;
                }

                moveSelection();

                break;
            }

            case 8:
            {
                updateState();

                break;
            }

            case 9:
            {
                handleOther();

                break;
            }

            case 11:
            {
                updateNameEntry2();

                break;
            }

            case 12:
            {
                updateState4();

                break;
            }

            case 15:
            {
                handleMainMenuInput();

                break;
            }

            case 17:
            {
                handleNameEntry();

                break;
            }

            case 19:
            {
                handleMenuInput3();

                break;
            }

            case 21:
            {
                handleConfirmInput();

                break;
            }

            case 22:
            {
                handlePagedInput();

                break;
            }

            case 23:
            {
                handleBackInput();

                break;
            }

            case 24:
            {
                handleOptionsInput();

                break;
            }

            case 27:
            {
                advance();

                break;
            }

            case 28:
            case 36:
            {
                updateLevelSelect();

                break;
            }

            case 29:
            {
                updateMenu3();

                break;
            }

            case 30:
            {
                handleSlotInput();

                break;
            }

            case 31:
            {
                updateSaveRequest();

                break;
            }

            case 32:
            {
                updateSubmitScore();

                break;
            }

            case 34:
            {
                updateRecordList();

                break;
            }

            case 37:
            {
                updateNameEntry();

                break;
            }

            case 39:
            {
                updateLoadRequest();

                break;
            }

            case 43:
            {
                updateMenu2();

                break;
            }

            case 44:
            {
                updateCharacterSelect();

                break;
            }

            case 45:
            {
                handleResultInput();

                break;
            }
        }

        prevScreenState = screenState;

        pollCheatKeys();
    }

    /**
     * Only records the key; the per-frame masks are rebuilt from keyMaskHeld in updateKeys at the
     * start of the next paint.
     */
    public final void keyPressed(int keyCode)
    {
        keyMaskHeld |= keyToMask(keyCode);
    }

    public final void keyRepeated(int keyCode)
    {
    }

    /**
     * If a frame has already seen the key as down, its bit is cleared from keyMaskHeld. If the key
     * was pressed and released between two frames, the bit stays in keyMaskHeld, so the next
     * updateKeys still reports one press, and the release is noted in keyMaskReleased.
     */
    public final void keyReleased(int keyCode)
    {
        int mask = keyToMask(keyCode);

        if ((keysDown & mask) != 0)
        {
            keyMaskHeld &= (~mask);
        }
        else
        {
            keyMaskReleased |= mask;
        }
    }

    /**
     * Converts a key code into one bit of the shared key mask, and returns 0 for any key it does
     * not handle. Negative codes are negated first, so -5 is handled by case 5 and gives 16384.
     * Digit keys 0 to 9 use bits 1 to 512, and the direction, fire and side keys use 1024 and
     * above. This lets a single mask such as 49184 (32768 + 16384 + 32) test several keys at once.
     */
    private static int keyToMask(int keyCode)
    {
        if (keyCode < 0)
        {
            keyCode = -keyCode;
        }

        switch (keyCode)
        {
            case -1:
            case 1:
            {
                return 1024; // UP
            }

            case -2:
            case 2:
            {
                return 2048; // DOWN
            }

            case -3:
            case 3:
            {
                return 4096; // LEFT
            }

            case -4:
            case 4:
            {
                return 8192; // RIGHT
            }

            case -5:
            case 5:
            {
                return 16384; // FIRE
            }

            case -6:
            case 6:
            {
                return 32768;
            }

            case -7:
            case 7:
            {
                return 65536;
            }

            case 42:
            {
                return 262144; // ASTERISK
            }

            case 35:
            {
                return 524288; // HASH
            }

            case 48:
            {
                return 1; // 0
            }

            case 49:
            {
                return 2; // 1
            }

            case 50:
            {
                return 4; // 2
            }

            case 51:
            {
                return 8; // 3
            }

            case 52:
            {
                return 16; // 4
            }

            case 53:
            {
                return 32; // 5
            }

            case 54:
            {
                return 64; // 6
            }

            case 55:
            {
                return 128; // 7
            }

            case 56:
            {
                return 256; // 8
            }

            case 57:
            {
                return 512; // 9
            }
        }

        return 0;
    }

    /**
     * The second argument chooses between keys held during this frame (true) and keys newly
     * pressed this frame (false). Every call shown here uses false, so each press triggers its
     * handler only once.
     */
    private static boolean isKeyHeld(int keyMask, boolean isRepeat)
    {
        if (isRepeat)
        {
            return (keyMask & keysDown) != 0;
        }

        return (keyMask & keysPressedNow) != 0;
    }

    /**
     * Removes the given keys from all three masks, so a press already handled is not seen again
     * until the key is pressed anew.
     */
    private static void clearKeys(int keyMask)
    {
        keysDown &= ~keyMask;
        keysPressedNow &= ~keyMask;
        keyMaskHeld &= ~keyMask;
    }

    private static void clearAllKeys()
    {
        clearKeys(-1);
    }

    /**
     * Builds the edge mask before keysDown is overwritten. For example, if UP was down last frame
     * and UP plus FIRE are down now, keysPressedNow is 16384 (FIRE only).
     */
    private static void updateKeys()
    {
        keysPressedNow = ~keysDown & keyMaskHeld;
        keysDown = keyMaskHeld;
    }

    /**
     * Screen 9 never leaves by timeout. Screen 0 moves to screen 1 once more than 3000 ms have
     * passed since startTime.
     */
    private static void checkSplash()
    {
        if (screenState == 9)
        {
            return;
        }

        if (screenState == 0 && System.currentTimeMillis() - startTime > 3000L)
        {
            setScreen(1);
        }
    }

    /**
     * Registers an animation in the first free slot and stores that slot in its handle. Animations
     * without a sheet, or with a positive handle, are ignored. When all 64 slots are in use, the
     * call does nothing.
     */
    public static void addSprite(AnimationPlayer sprite)
    {
        if (sprite.sheet != null && sprite.handle <= 0)
        {
            for (int i = 0; i < 64; i++)
            {
                if (effects[i] == null)
                {
                    effects[i] = sprite;
                    sprite.handle = i;
                    eventCounter++;

                    return;
                }
            }
        }
    }

    /**
     * Frees a slot and shifts every later entry down by one until the first empty slot,
     * renumbering their handles to match. This keeps the pool packed from index 0, which
     * updateSprites relies on. Indices outside 0 to 63 are ignored.
     */
    public static void removeSprite(int index)
    {
        if (index >= 0 && index < 64)
        {
            if (effects != null)
            {
                effects[index] = null;
                eventCounter--;
            }

            for (int i = index + 1; i < 64; i++)
            {
                if (effects[i] == null)
                {
                    break;
                }

                effects[i - 1] = effects[i];
                effects[i - 1].handle = (i - 1);
                effects[i] = null;
            }
        }
    }

    /**
     * Steps only the first eventCounter entries, which covers every entry as long as the pool
     * stays packed.
     */
    private static void updateSprites()
    {
        for (int i = 0; i < eventCounter; i++)
        {
            if (effects[i] != null)
            {
                effects[i].advance();
            }
        }
    }

    /**
     * Paints the four buttons of the score menu from y 80, each one module height plus 3 pixels
     * below the previous. For a module height of 30, the buttons sit at y 80, 113, 146 and 179,
     * and the arrow below them at 212. The title sequence 11 is drawn 5 pixels above the first
     * button, offset by its own anchor height.
     */
    private static void drawMainList(Graphics g)
    {
        int titleHeight = frameSprite.getAnchorY(frameSprite.getModuleIndex(11, 0));

        int moduleHeight = frameSprite.getAnchorY(frameSprite.getModuleIndex(4, 0));
        int btnWidth = frameSprite.getAnchorX(frameSprite.getModuleIndex(4, 0));

        for (int i = 0; i < menuOptionIds.length; i++)
        {
            int y = 80 + i * (moduleHeight + 3);

            if (i == selectedIndex)
            {
                drawButtons(g, y, btnWidth, moduleHeight);
                frameSprite.drawModuleAnchored(g, 4, 0, 120, y, 0, 0, 0);
            }
            else
            {
                frameSprite.drawModuleAnchored(g, 3, 0, 120, y, 0, 0, 0);
            }

            font.drawString(g, strings[menuOptionIds[i]], 120, y + (moduleHeight >> 1), 3);
        }

        mainMenuList.setSequence(11, 0);
        mainMenuList.setPosition(120, 80 - titleHeight - 5);
        mainMenuList.draw(g);

        downArrow.setSequence(12, 0);
        downArrow.setPosition(120, 80 + (moduleHeight + 3) * menuOptionIds.length + 0);
        downArrow.draw(g);
    }

    /**
     * Shows the menu together with the best score. The score's digits are passed through
     * formatCount and a suffix character is appended; when both scores are zero, the fixed text
     * "0}" is used instead.
     */
    private void drawScore(Graphics g)
    {
        drawBackdrop(g);
        drawTopBar(g);
        drawMainList(g);

        String str;

        if (bestScore3 == 0L && bestScore == 0)
        {
            str = "0}";
        }
        else
        {
            str = new StringBuffer().append("").append(bestScore3).toString();
            str = new StringBuffer().append(formatCount(str)).append("}").toString();
        }

        font.setFrame(3);
        font.drawString(g, strings[336], 120, 280 - font.getModuleHeight(0) - 2, 3);
        font.drawString(g, str, 120, 280, 3);
        font.setFrame(0);

        drawSoftKeys(g, 40, 41);
    }

    /**
     * Moves the selection up or down with wrap-around, then confirms through menuOrder. Row 2 goes
     * to screen 31 when hasPendingKey is set, picking its follow-up screen from the scores: 34
     * when both are zero or less, otherwise 32 then 34. Without hasPendingKey it goes through
     * screen 11 and returns to 29. The side key with code 7 (mask 65536) goes back to screen 7.
     */
    private void updateMenu3()
    {
        // up or key 2, left or key 4
        if (isKeyHeld(1028, false) || isKeyHeld(4112, false))
        {
            selectedIndex = selectedIndex - 1;

            if (selectedIndex < 0)
            {
                selectedIndex = menuOrder.length - 1;
            }

            playSfx(23);
        }
        // down or key 8, right or key 6
        else if (isKeyHeld(2304, false) || isKeyHeld(8256, false))
        {
            selectedIndex = selectedIndex + 1;

            if (selectedIndex >= menuOrder.length)
            {
                selectedIndex = 0;
            }

            playSfx(23);
        }

        if (isKeyHeld(49184, false))
        {
            playSfx(24);

            switch (menuOrder[selectedIndex])
            {
                case 0:
                {
                    startRound();

                    break;
                }

                case 1:
                {
                    resetCharacterSelect();

                    setScreen(44);

                    break;
                }

                case 2:
                {
                    if (hasPendingKey)
                    {
                        changeScreen(31);

                        if (bestScore3 <= 0L && totalScore <= 0L)
                        {
                            altTarget = 34;
                        }
                        else
                        {
                            altTarget = 32;
                            colTarget = 34;
                        }

                        bannerStep = 29;
                        hintTimer = 29;
                        flashCount = 29;
                    }
                    else
                    {
                        nextScreen = 29;

                        setScreen(11);
                    }

                    break;
                }

                case 3:
                {
                    // Needs to be set before initLayout and the switch to screen 30.
                    slotCountX = 240;

                    initLayout();

                    setScreen(30);

                    break;
                }

            }
        }
        else if (isKeyHeld(65536, false))
        {
            setScreen(7);

            playSound(0);
        }
    }

    /**
     * Places the seven slots in an arch. Slots 0 to 2 sit at the left edge, 3 pixels apart; slot 3
     * is centred; slots 4 to 6 mirror the left ones at the right edge. Because subtraction binds
     * tighter than a shift, the centre x is (240 - width) >> 1, so a width of 40 gives 100, and
     * the right slots get x 193, 196 and 199. Heights rise 65, 80, 95, 110 up to the centre and
     * then fall 95, 80, 65. Each slot's current position starts equal to its rest position.
     */
    private void initLayout()
    {
        rotation = 0;
        offsetIndex = 3;
        scrollOffset = 0;

        int width = 0;
        int x = 0;
        int y = 0;

        if (bnSprites != null)
        {
            width = bnSprites[0].getModuleWidth(0);
        }

        clearBoard();

        for (int i = 0; i < 7; i++)
        {
            if (i < 3)
            {
                x = 1 + i * 3 + 0;
            }
            else if (i == 3)
            {
                x = 240 - width >> 1;
            }
            else if (i > 3)
            {
                x = 239 - 3 * (6 - i) - width - 0;
            }

            if (i <= 3)
            {
                y = 65 + i * 15;
            }

            // Slots after the centre take the previous slot's y minus 15, so this relies on the
            // loop running in index order.
            if (i > 3)
            {
                y -= 15;
            }

            rowX2[i] = x;
            currentX[i] = x;

            colY[i] = y;
            currentY[i] = y;
        }
    }

    /**
     * Read once, when the class is loaded, from the application property HAS-SCORE-SENDING of the
     * running MIDlet.
     */
    public static final String hasScoreSending = ((MIDlet) GloftAPOAL.instance).getAppProperty("HAS-SCORE-SENDING");

    private boolean animating = false;
    /**
     * Slot whose value the option 172 confirmation adds to totalScore; initLayout sets it back to
     * 3, the centre slot.
     */
    public static int offsetIndex = 3;
    private int lastInputId = -1;
    private boolean wasPressed = false;
    private boolean flagR = false;
    private int blinkPhase = 0;
    private int blinkIndex = 0;
    /**
     * Number of extra full frames allowed on screen 43 with boardY 1 before paint stops stepping
     * animations.
     */
    private int closeCountdown = 10;
    /**
     * Set by every setScreen call.
     */
    public static boolean dirty;
    private static int itemIndex;
    private static int itemCount;
    private static int gridCols;
    private static int gridRow;
    private static int blinkTimer;
    /**
     * Saved and restored around the confirmation dialog; setScreen sets it for screens 7 and 45.
     */
    public static int bonusX;
    /**
     * Paired with bonusX: saved into currentMode by pushScreen and restored by popScreen.
     */
    public static int bonusW;
    public static int dialogX;
    public static int dialogY;
    /**
     * Restored from optionSaved when the option 316 dialog returns to screen 36.
     */
    public static int levelIndex2;
}
