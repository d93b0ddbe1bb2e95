/*
 * Draws the front-end menus of a MIDP canvas game and handles their input. These cover the main
 * option list with its scrolling banner entry, the sound/options screen, a two-way choice screen,
 * paged help text, a controls page, scrolling version text and a timed wipe of saved progress.
 * Almost all state lives in static fields shared by the draw methods and the input handlers. A
 * handler changes selectedIndex, menuCursor3 or the screen through setScreen, and the next draw
 * call renders from those values. Drawing assumes a 240x320 area centred on x 120, and every
 * method that narrows the clip restores it to the full screen before returning.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game
extends Canvas implements Runnable {
    public static Game instance;
    private static boolean running = true;
    public static boolean soundOn = false;
    public static String[] messageLines;
    public static int idleTicks = 0;
    /**
     * Meaning depends on the screen: an index into activeEntries on the main list, 13 or 14 on the
     * options screen, 0 or 1 on the choice screen, and the page number 0 to 4 in paged help.
     */
    public static int selectedIndex = 0;
    public static int screenMode = 2;
    public static int optionSaved = 0;
    public static SpriteSheet font = null;
    /**
     * Read once when the class is initialised, from the application properties of the MIDlet held
     * in GloftAPOAL.midlet; drawVersionText splices it into the version text.
     */
    public static final String appVersion = ((MIDlet) GloftAPOAL.midlet).getAppProperty("MIDlet-Version");
    public static final String hasScoreSending = ((MIDlet) GloftAPOAL.midlet).getAppProperty("HAS-SCORE-SENDING");
    /**
     * Picks the banner entry label: 0 gives string 5, 2 gives string 6 and 1 gives string 7; any
     * other value leaves the label empty.
     */
    public static int bannerState = 0;
    private static boolean initialized = false;
    private static boolean hasPendingKey = false;
    public static SpriteSheet backgroundSprites = null;
    public static SpriteSheet boardSprites = null;
    public static SpriteSheet backPanel = null;
    public static SpriteSheet bannerPanel = null;
    public static SpriteSheet frameSprite = null;
    private static boolean loadPending = false;
    private static boolean savePending = false;
    private static int gameSpeed = 1;
    public static int nextState = 0;
    public static boolean resetScroll = false;
    public static final int[] digitIndices = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    /**
     * One byte per colorTable entry; drawTimedReset zeroes it as part of the progress wipe.
     */
    public static byte[] bitFlags = new byte[Game.colorTable.length];
    public static long totalScore = 0L;
    public static int returnState = 0;
    private boolean dirty = false;
    private static boolean firstFrame = true;
    public static boolean menuDirty;
    private boolean waitRelease = false;
    private boolean skipFrame = false;
    public static long totalScore1;
    public static int bestScore1;
    public static long totalScore2;
    public static int bestScore2;
    public static AnimationPlayer bgRenderer;
    public static Image iconImage;
    public static SpriteSheet backdrop;
    /**
     * Outward offset of the two arrows drawn by drawArrows; advanceShake swings it between 0 and 4
     * in steps of 2.
     */
    public static int bonusW;
    /**
     * True while bonusW is shrinking back towards 0, false while it grows towards 4.
     */
    public static boolean shakeDirection;
    public int animOffset = 0;
    public static final int[] menuEntries;
    public static boolean menuChanged;
    /**
     * Assigned from menuEntries at the start of every drawOptionList call, and read by
     * moveSelection and activateEntry, so the list must be drawn before its input is handled.
     */
    public int[] activeEntries;
    /**
     * Index of the first entry shown in the four-row window of the main list; moveSelection moves
     * it when the selection leaves the window.
     */
    public static int menuCursor3;
    /**
     * Row of the selection inside the visible window, kept between 0 and 3.
     */
    public static int slotCountX;
    /**
     * Current x of the banner label; it moves 2 pixels per frame while the text scrolls.
     */
    public static int bonusTotal;
    /**
     * Banner scroll direction: 1 moves the text right, 0 moves it left.
     */
    public static int bonusZ;
    /**
     * Vertical offset of the version text; -160 starts the text below the visible area, and it
     * rises as the value grows.
     */
    private int textScroll = -160;
    public static final int[] labelIdsA;
    public static final int[] labelIdsB;
    public String[] wrappedLines;
    /**
     * Index of the first wrapped line shown on the current help page.
     */
    public int hitCount = 0;
    public static int[] recordsA;
    public static int[] recordsB;
    public static boolean hasText;
    public static String playerName;
    public static int caseMode;
    public static int answerSlot;
    public static int nameCursor;
    public static int nameScroll;
    public static int charCount;
    public static int bigWidth;
    public static int keyColumn;
    public static int maxWidth;
    private static boolean nameEntered;
    private static boolean allCleared;
    /**
     * Twenty level flags laid out as 4 rows of 5, where a nonzero value marks a cleared level.
     */
    private static int[] clearedLevels;
    private static int comboCount1;
    private static int comboMax1;
    private static int bonusA1;
    private static int bonusB1;
    private static int comboCount2;
    private static int comboMax2;
    private static int bonusA2;
    private static int bonusB2;
    private static String savedName;
    private static int introStep;
    /**
     * Number of leading fully cleared rows, as set by countCompletedRows.
     */
    public static int levelIndex2;
    public static int cheatLevel;
    public static int cheatNextLevel;
    public static int cursorIndex;
    public static boolean helpShown;
    public static boolean inBonusMode;
    public static boolean hardMode;
    /**
     * Number of cleared levels, counted in activateEntry only when the banner host is enabled.
     */
    public int filledCount = 0;
    public static boolean autoFill;
    private static int unlockCount;
    private static int[] levelScores;
    public static PlayerLink recordStore2;
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    public static int panelStep;
    public static int panelFrame;
    public static int panelTimer;
    public static int panelTarget;
    public static int panelSpeed;
    public static String[] textLines;
    public static int slotCount;
    private static byte[] flagBytes;

    /**
     * Draws the main list. The header button sits at y 66 and is selected when selectedIndex is 0;
     * up to four entry buttons follow, starting at menuCursor3. Entry id 4 is the banner entry: it
     * is hidden when BannerHost is disabled, and otherwise its label scrolls to and fro inside a
     * clipped button.
     */
    private void drawOptionList(Graphics graphics) {
        this.activeEntries = menuEntries;
        int textWidth = 0;
        // Clearing menuDirty also clears menuChanged, so a single redraw consumes both flags.
        if (menuDirty) {
            menuDirty = false;
            menuChanged = false;
        }
        drawFrameBg(graphics);
        Game.drawTopBar(graphics);
        if (selectedIndex == 0) {
            Game.drawButtons(graphics, 66, frameSprite.getAnchorX(frameSprite.getModuleIndex(2, 0)), frameSprite.getAnchorY(frameSprite.getModuleIndex(2, 0)));
            frameSprite.drawModuleAnchored(graphics, 2, 0, 120, 66, 0, 0, 0);
        } else {
            frameSprite.drawModuleAnchored(graphics, 16, 0, 120, 66, 0, 0, 0);
        }
        // Indicator module 5 above the list shows once the selection has moved below the header.
        // Module 6 shows under the header while the header is selected, and at y 288 while a later
        // entry remains below the selection.
        if (selectedIndex > 0) {
            frameSprite.drawModuleAnchored(graphics, 5, 0, 120, 118, 0, 0, 0);
        }
        if (selectedIndex == 0) {
            frameSprite.drawModuleAnchored(graphics, 6, 0, 120, 118, 0, 0, 0);
        } else if (selectedIndex < this.activeEntries.length - 1) {
            frameSprite.drawModuleAnchored(graphics, 6, 0, 120, 288, 0, 0, 0);
        }
        int progress;
        // A positive progress value is appended to the header as "label|text N%". The '|' is a
        // line separator here, and scrollText also counts it as one, so the text block is shifted
        // half a font height lower.
        if ((progress = Game.computeProgress()) > 0) {
            font.drawText(graphics, new StringBuffer().append(textLines[this.activeEntries[0]]).append("|").append(textLines[531]).append(" ").append(progress).append("%").toString(), 120, 66 + (font.getAnchorY(0) >> 1) + (frameSprite.getAnchorY(frameSprite.getModuleIndex(2, 0)) >> 1), 3);
        } else {
            font.drawString(graphics, textLines[this.activeEntries[0]], 120, 66 + (frameSprite.getAnchorY(frameSprite.getModuleIndex(2, 0)) >> 1), 3);
        }
        int drawn = 0;
        int height = frameSprite.getAnchorY(frameSprite.getModuleIndex(4, 0));
        int width = frameSprite.getAnchorX(frameSprite.getModuleIndex(4, 0));
        // A disabled banner entry is skipped with continue before drawn is incremented, so it
        // takes up no row and the next entry moves up.
        for (int index = menuCursor3; index < this.activeEntries.length && drawn < 4; ++index) {
            String label;
            if (this.activeEntries[index] != 4) {
                label = Game.getEntryLabel(this.activeEntries[index]);
            } else {
                if (!BannerHost.isEnabled()) continue;
                String bannerText = "";
                if (bannerState == 0) {
                    bannerText = Game.getString(5);
                } else if (bannerState == 2) {
                    bannerText = Game.getString(6);
                } else if (bannerState == 1) {
                    bannerText = Game.getString(7);
                }
                label = bannerText;
                textWidth = font.measureWidth(bannerText);
            }
            // Rows are 35 pixels apart, so the four slots sit at y 146, 181, 216 and 251.
            int y = 146 + drawn * 35;
            if (selectedIndex == index) {
                Game.drawButtons(graphics, y, width, height);
                frameSprite.drawModuleAnchored(graphics, 4, 0, 120, y, 0, 0, 0);
            } else {
                frameSprite.drawModuleAnchored(graphics, 3, 0, 120, y, 0, 0, 0);
            }
            int centerY = y + (height >> 1);
            if (this.activeEntries[index] != 4) {
                font.drawString(graphics, label, 120, centerY, 3);
            } else {
                // banner entry: text scrolls back and forth inside the button
                if (resetScroll) {
                    // Restarts the scroll just past the right edge of the button; with a button
                    // width of 200, bonusTotal becomes 120 + 100 + 3 = 223.
                    bonusTotal = 120 + (width >> 1) + 3;
                    resetScroll = false;
                }
                // When the icon is drawn, the right turning point moves 45 pixels left so the text
                // reverses before it reaches the icon.
                int scrollLimit = 120 + (width >> 1);
                if (!initialized && BannerHost.isEnabled()) {
                    BannerHost.drawImage(graphics, iconImage, 120 + (width >> 1) - 45 + 7, centerY, 6);
                    scrollLimit = 120 + (width >> 1) - 45;
                }
                // The text bounces: once its right end passes the left edge of the button it
                // starts moving right, and once it passes scrollLimit it starts moving left.
                if (bonusTotal < 120 - (width >> 1) - textWidth) {
                    bonusZ = 1;
                } else if (bonusTotal > scrollLimit) {
                    bonusZ = 0;
                }
                if (bonusZ == 1) {
                    bonusTotal += 2;
                } else if (bonusZ == 0) {
                    bonusTotal -= 2;
                }
                // The clip keeps the moving label inside the button; it is 45 pixels narrower when
                // the icon occupies the right end.
                if (!initialized) {
                    graphics.setClip(120 - (width >> 1) + 5, centerY - (height >> 1), width - 45, height);
                } else {
                    graphics.setClip(120 - (width >> 1) + 5, centerY - (height >> 1), width - 10, height);
                }
                // Text that fits in the visible width is centred instead of scrolled, which
                // overrides the position computed above. A width of 100 gives (240 - 100) >> 1 =
                // 70, because the shift binds more loosely than the subtraction.
                if (!initialized) {
                    if (textWidth < width - 45) {
                        bonusTotal = 240 - textWidth >> 1;
                    }
                } else if (textWidth < width) {
                    bonusTotal = 240 - textWidth >> 1;
                }
                // The banner label is drawn with font frame 5, and frame 0 is restored afterwards
                // so later text is unaffected.
                font.setFrame(5);
                font.drawString(graphics, label, bonusTotal, centerY, 6);
                font.setFrame(0);
                graphics.setClip(0, 0, 240, 320);
            }
            ++drawn;
        }
        graphics.setClip(0, 0, 240, 320);
        Game.drawSoftKeys(graphics, 40, 46);
    }

    /**
     * Returns the textLines label for an entry id; entry 13 also gets " ON" or " OFF" appended,
     * following soundOn.
     */
    private static String getEntryLabel(int entry) {
        String label = textLines[entry];
        if (entry == 13) {
            if (soundOn) {
                label = new StringBuffer().append(label).append(" ON").toString();
            } else {
                label = new StringBuffer().append(label).append(" OFF").toString();
            }
        }
        return label;
    }

    /**
     * Handles main list keys. Mask 49184 activates the selected entry. Mask 1028 moves the
     * selection towards the header and mask 2304 moves it away, keeping slotCountX within 0 to 3
     * and scrolling menuCursor3 when the selection crosses the edge of the window.
     */
    private void moveSelection() {
        if (Game.isKeyHeld(49184, false)) {
            this.activateEntry();
            Game.playSfx(24);
            return;
        }
        if (Game.isKeyHeld(1028, false)) {
            if (selectedIndex != 0) {
                Game.playSfx(23);
            }
            // Moving between the header (0) and the first entry (1) changes only selectedIndex;
            // the window position and slotCountX stay as they are.
            if (selectedIndex == 1) {
                selectedIndex = 0;
                return;
            }
            if (selectedIndex > 1) {
                --slotCountX;
                selectedIndex--;
                // A hidden banner entry is passed over by one extra step, so the selection never
                // rests on it while BannerHost is disabled.
                if (this.activeEntries[selectedIndex] == 4 && !BannerHost.isEnabled()) {
                    selectedIndex--;
                }
                // Selecting above the top row scrolls the window up by one entry, and it skips a
                // hidden banner entry in the same way.
                if (slotCountX < 0) {
                    slotCountX = 0;
                    menuCursor3--;
                    if (this.activeEntries[menuCursor3] == 4 && !BannerHost.isEnabled()) {
                        menuCursor3--;
                    }
                }
            }
        } else if (Game.isKeyHeld(2304, false)) {
            if (selectedIndex < this.activeEntries.length - 1) {
                Game.playSfx(23);
            }
            if (selectedIndex == 0) {
                selectedIndex = 1;
                return;
            }
            if (selectedIndex < this.activeEntries.length - 1) {
                ++slotCountX;
                selectedIndex++;
                if (this.activeEntries[selectedIndex] == 4 && !BannerHost.isEnabled()) {
                    selectedIndex++;
                }
                // With the selection on the last visible row (slotCountX 3), one more step down
                // pushes slotCountX to 4. It is clamped back to 3 and the window scrolls down by
                // one entry.
                if (slotCountX > 3) {
                    ++menuCursor3;
                    slotCountX = 3;
                }
                if (this.activeEntries[menuCursor3] == 4 && !BannerHost.isEnabled()) {
                    ++menuCursor3;
                }
            }
        }
    }

    /**
     * Opens the name entry screen (17) and resets the entry cursors. An existing name is kept,
     * with charCount set to its length; otherwise the name starts empty with maxWidth 240.
     */
    private void resetInput() {
        Game.setScreen(17);
        idleTicks = -1;
        nameCursor = 0;
        nameScroll = 0;
        charCount = 0;
        if (playerName != null && playerName.length() > 0) {
            charCount = playerName.length();
        } else {
            playerName = "";
            maxWidth = 240;
        }
        bigWidth = -1;
        hasText = false;
    }

    /**
     * Runs the action for the selected entry id, sets running to false first, and records the
     * selection in animOffset. Most cases switch screens and play sound 24; ids without a case do
     * nothing.
     */
    private void activateEntry() {
        running = false;
        this.animOffset = selectedIndex;
        switch (this.activeEntries[selectedIndex]) {
            case 1: {
                inBonusMode = true;
                hardMode = false;
                cursorIndex = 1;
                cheatLevel = 0;
                cheatNextLevel = 0;
                // find the first level not yet cleared (4 rows of 5)
                for (int row = 0; row < 4; ++row) {
                    int complete = 1;
                    for (int column = 0; column < 5; ++column) {
                        if (clearedLevels[column + row * 5] != 0) continue;
                        cursorIndex = column + row * 5 + 1;
                        cheatLevel = row;
                        cheatNextLevel = column;
                        complete = 0;
                        break;
                    }
                    if (complete == 0) break;
                }
                if (BannerHost.isEnabled()) {
                    this.filledCount = 0;
                    for (int level = 0; level < 20; ++level) {
                        if (clearedLevels[level] == 0) continue;
                        ++this.filledCount;
                    }
                }
                Game.countCompletedRows();
                // With a name already entered the game goes straight to screen 29 after preparing
                // a slot; otherwise the name entry screen comes first.
                if (nameEntered) {
                    messageLines = null;
                    introStep = 1;
                    this.findEmptySlot();
                    Game.setPlayerScreen(8, -1);
                    Game.setScreen(29);
                } else {
                    this.resetInput();
                }
                Game.playSfx(24);
                return;
            }
            case 2: {
                inBonusMode = false;
                Game.setScreen(45);
                return;
            }
            case 3: {
                if (nameEntered) {
                    Game.setScreen(16);
                } else {
                    this.resetInput();
                }
                inBonusMode = false;
                hardMode = false;
                Game.playSfx(24);
                return;
            }
            case 4: {
                Game.initGame();
                return;
            }
            case 8: {
                Game.setScreen(11);
                Game.playSfx(24);
                return;
            }
            case 9: {
                Game.setScreen(24);
                // The options screen uses the fixed indices 13 and 14 for its two items, so the
                // selection is placed on the first of them.
                selectedIndex = 13;
                Game.playSfx(24);
                return;
            }
            case 10: {
                selectedIndex = 0;
                // Setting returnState to -1 means handleConfirmInput's back key will not take the
                // branch for returnState 5.
                returnState = -1;
                Game.setScreen(21);
                Game.playSfx(24);
                return;
            }
            case 11: {
                // Starting the version text at 0 rather than -160 shows its top at once instead of
                // scrolling it in from below.
                this.textScroll = 0;
                Game.setScreen(15);
                Game.playSfx(24);
                return;
            }
            case 12: {
                Game.pushScreen(7, 25);
                Game.playSfx(24);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Counts how many rows of clearedLevels are complete from the top, stopping at the first
     * incomplete row. With rows 0 and 1 complete, row 2 incomplete and row 3 complete, the result
     * is 2. When autoFill is set the count is fixed at 3 and no animation is started.
     */
    private static void countCompletedRows() {
        if (autoFill) {
            levelIndex2 = 3;
            return;
        }
        int completedRows = 0;
        for (int row = 0; row < 4; ++row) {
            int complete = 1;
            for (int column = 0; column < 5; ++column) {
                if (clearedLevels[column + row * 5] != 0) continue;
                complete = 0;
                break;
            }
            if (complete == 0) break;
            ++completedRows;
        }
        // A change in the count restarts bgRenderer on sequence 42, but not when the previous
        // value was 0, so the first count after a reset or at startup plays nothing.
        if (completedRows != levelIndex2 && levelIndex2 != 0) {
            bgRenderer.reset();
            bgRenderer.setSequence(42, 1);
        }
        levelIndex2 = completedRows;
    }

    /**
     * Draws textLines[115] with each "^" replaced by a space and the application version. The text
     * starts at y 160 - textScroll and is clipped to y 50 and below, so raising textScroll makes
     * the text rise.
     */
    private void drawVersionText(Graphics graphics) {
        Game.drawBackground(graphics);
        backdrop.drawFrame(graphics, 5, 120, 0, 0, 0, 0);
        graphics.setClip(0, 50, 240, 270);
        String text = replaceAll(textLines[115], "^", new StringBuffer().append(" ").append(appVersion).toString());
        font.setFrame(3);
        font.drawMultilineString(graphics, text, 120, 160 - this.textScroll, 1, 0, textLines[115].length());
        font.setFrame(0);
        graphics.setClip(0, 0, 240, 320);
        Game.drawSoftKeys(graphics, 46, 41);
    }

    /**
     * Advances the version text by 2 pixels per frame, by 4 while mask 2304 is held, and backs it
     * up by 2 while mask 1028 is held. The back mask 65536 returns to screen 7.
     */
    private void scrollText() {
        int[] indices = new int[100];
        // The counts of '\n' and '|' separators are added together to estimate the number of
        // lines; both calls write their positions into the same 100-entry buffer.
        int lineCount = SpriteSheet.splitIndices(textLines[115], 0, textLines[115].length(), '\n', indices);
        lineCount += SpriteSheet.splitIndices(textLines[115], 0, textLines[115].length(), '|', indices);
        int step = 2;
        if (Game.isKeyHeld(2304, true)) {
            step = 4;
        } else if (Game.isKeyHeld(1028, true)) {
            step = -2;
        }
        this.textScroll += step;
        // Scrolling backwards stops at -160, the position where the text begins just below the
        // view.
        if (step < 0 && this.textScroll <= -160) {
            this.textScroll = -160;
        }
        // After the last line has passed, scrolling wraps to the start. For example, 20 lines with
        // a lineGap of 2 and a base height of 14 give a limit of 20 * 16 + 30 = 350.
        if (this.textScroll > lineCount * (font.lineGap + font.getBaseHeight()) + 30) {
            this.textScroll = -160;
        }
        if (Game.isKeyHeld(65536, false)) {
            Game.setScreen(7);
            Game.playSfx(25);
        }
    }

    /**
     * Draws the options screen as two buttons at y 85 and 120, one for items 13 and 14. The first
     * shows the sound label followed by textLines[15] or [16] according to soundOn; the second
     * shows labelIdsA[1].
     */
    private static void drawNextLevel(Graphics graphics) {
        Game.drawBackground(graphics);
        backdrop.drawFrame(graphics, 4, 120, 0, 0, 0, 0);
        int height = frameSprite.getAnchorY(frameSprite.getModuleIndex(4, 0));
        int width = frameSprite.getAnchorX(frameSprite.getModuleIndex(4, 0));
        int y = 85;
        String label = null;
        for (int item = 13; item < 15; ++item) {
            if (selectedIndex == item) {
                Game.drawButtons(graphics, y, width, height);
                frameSprite.drawModuleAnchored(graphics, 4, 0, 120, y, 0, 0, 0);
            } else {
                frameSprite.drawModuleAnchored(graphics, 3, 0, 120, y, 0, 0, 0);
            }
            label = item != 13 ? textLines[labelIdsA[1]] : new StringBuffer().append(textLines[labelIdsA[0]]).append(" :  ").append(soundOn ? textLines[15] : textLines[16]).toString();
            font.drawString(graphics, label, 120, y + (height >> 1), 3);
            y += 35;
        }
        Game.drawSoftKeys(graphics, 40, 41);
    }

    /**
     * Handles the options screen. Confirm on item 13 toggles sound, and confirm on item 14 resets
     * idleTicks and pushes screen 24. Either direction key flips between the two items, and back
     * returns to screen 7.
     */
    private static void handleOptionsInput() {
        if (Game.isKeyHeld(49184, false)) {
            if (selectedIndex == 13) {
                soundOn = !soundOn;
                // Turning sound on plays the confirm sound and sleeps the calling thread for 100
                // ms; an interruption is ignored. Turning it off stops all audio.
                if (soundOn) {
                    try {
                        Game.playSfx(24);
                        Thread.sleep(100L);
                    }
                    catch (Exception exception) {}
                } else {
                    Game.stopAllAudio();
                }
            } else if (selectedIndex == 14) {
                Game.playSfx(24);
                // drawTimedReset counts frames in idleTicks, so the counter must start at 0 here.
                idleTicks = 0;
                Game.pushScreen(24, 334);
            }
        } else {
            if (Game.isKeyHeld(65536, false)) {
                Game.setScreen(7);
                Game.playSfx(25);
                return;
            }
            if (Game.isKeyHeld(1028, false) || Game.isKeyHeld(2304, false)) {
                Game.playSfx(23);
                if (selectedIndex == 13) {
                    selectedIndex = 14;
                    return;
                }
                if (selectedIndex == 14) {
                    selectedIndex = 13;
                }
            }
        }
    }

    /**
     * Shows the menu with the textLines[60] notice and counts frames in idleTicks. Frames 1 and 2
     * only draw. Frames 3 and 4 each wipe all saved progress, then persist it through
     * transferRecords(true). Frame 5 returns to screen 24 with item 14 selected.
     */
    private static void drawTimedReset(Graphics graphics) {
        Game.drawMenu(graphics);
        font.setFrame(3);
        Game.drawSoftKeys(graphics, 46, 46);
        font.drawString(graphics, textLines[60], 120, 289, 3);
        font.setFrame(0);
        idleTicks++;
        if (idleTicks <= 2) {
            return;
        }
        if (idleTicks > 4) {
            Game.setScreen(24);
            selectedIndex = 14;
            return;
        }
        if (idleTicks > 2) {
            // wipe all saved progress
            if (hasPendingKey) {
                // The record store is reset only when hasPendingKey is set; all in-memory state
                // below is cleared either way.
                recordStore2.reset();
            }
            savedName = "";
            playerName = "";
            answerSlot = 0;
            nameEntered = false;
            allCleared = false;
            // After the wipe the name case mode is left at 1, not 0.
            caseMode = 1;
            charCount = 0;
            for (int k = 0; k < 5; ++k) {
                flagBytes[k] = 0;
            }
            totalScore1 = 0L;
            bestScore1 = 0;
            comboCount1 = 0;
            comboMax1 = 0;
            bonusA1 = 0;
            bonusB1 = 0;
            totalScore2 = 0L;
            bestScore2 = 0;
            comboCount2 = 0;
            comboMax2 = 0;
            bonusA2 = 0;
            bonusB2 = 0;
            totalScore = 0L;
            for (int k = 0; k < bitFlags.length; ++k) {
                bitFlags[k] = 0;
            }
            for (int k = 0; k < 20; ++k) {
                recordsA[k] = 0;
            }
            for (int k = 0; k < 20; ++k) {
                recordsB[k] = 0;
            }
            for (int k = 0; k < 20; ++k) {
                clearedLevels[k] = 0;
            }
            unlockCount = 0;
            for (int k = 0; k < 60; ++k) {
                levelScores[k] = 0;
            }
            Game.transferRecords(true);
        }
    }

    /**
     * Draws two buttons at y 85 and 120, labelled from labelIdsB, for the choice that
     * handleConfirmInput toggles with selectedIndex 0 and 1.
     */
    private static void drawChoiceMenu(Graphics graphics) {
        Game.drawBackground(graphics);
        backdrop.drawFrame(graphics, 6, 120, 0, 0, 0, 0);
        int height = frameSprite.getAnchorY(frameSprite.getModuleIndex(4, 0));
        int width = frameSprite.getAnchorX(frameSprite.getModuleIndex(4, 0));
        int y = 85;
        for (int item = 0; item < 2; ++item) {
            if (selectedIndex == item) {
                Game.drawButtons(graphics, y, width, height);
                frameSprite.drawModuleAnchored(graphics, 4, 0, 120, y, 0, 0, 0);
            } else {
                frameSprite.drawModuleAnchored(graphics, 3, 0, 120, y, 0, 0, 0);
            }
            font.setFrame(0);
            font.drawString(graphics, textLines[labelIdsB[item]], 120, y + (height >> 1), 3);
            y += 35;
        }
        Game.drawSoftKeys(graphics, 40, 41);
    }

    /**
     * Draws the left and right arrow modules, pushed outward by bonusW so they pulse as
     * advanceShake changes it.
     */
    private static void drawArrows(Graphics graphics, int leftX, int y, int rightX) {
        frameSprite.drawModuleAnchored(graphics, 9, 0, leftX - bonusW, y, 0, 0, 0);
        frameSprite.drawModuleAnchored(graphics, 10, 0, rightX + bonusW, y, 0, 0, 0);
    }

    /**
     * Changes bonusW only after more than delay calls, using the shared idleTicks as a counter.
     * With delay 5, the calls that see 0 through 5 do nothing, and the seventh call moves bonusW
     * by 2 and resets the counter. bonusW therefore runs 0, 2, 4, 2, 0 every seven frames.
     */
    private static void advanceShake(int delay) {
        int ticks = idleTicks;
        idleTicks = ticks + 1;
        if (ticks > delay) {
            idleTicks = 0;
            if (shakeDirection) {
                bonusW -= 2;
                if (bonusW <= 0) {
                    shakeDirection = false;
                }
            } else {
                bonusW += 2;
                if (bonusW >= 4) {
                    shakeDirection = true;
                }
            }
        }
    }

    /**
     * Either direction key flips the choice between 0 and 1. Confirm sets nextState to 22 or 23;
     * choosing 22 also drops the cached wrapped text so the next page is wrapped again.
     */
    private void handleConfirmInput() {
        if (Game.isKeyHeld(1028, false) || Game.isKeyHeld(2304, false)) {
            if (selectedIndex == 0) {
                selectedIndex = 1;
            } else if (selectedIndex == 1) {
                selectedIndex = 0;
            }
            Game.playSfx(23);
            return;
        }
        if (Game.isKeyHeld(49184, false)) {
            if (selectedIndex == 0) {
                nextState = 22;
                this.wrappedLines = null;
            } else {
                nextState = 23;
            }
            Game.playSfx(24);
            return;
        }
        if (Game.isKeyHeld(65536, false)) {
            Game.playSfx(25);
            // Back goes to screen 9 when returnState is 5, to screen 19 when helpShown is set, and
            // otherwise to screen 7; the first two place the selection on 2.
            if (returnState == 5) {
                Game.setScreen(9);
                selectedIndex = 2;
                returnState = 5;
                return;
            }
            if (helpShown) {
                selectedIndex = 2;
                Game.setScreen(19);
                return;
            }
            Game.setScreen(7);
        }
    }

    /**
     * Draws help page selectedIndex (0 to 4) from textLines[145 + page], with a "n/5" counter
     * between pulsing arrows. The page is wrapped to 240 pixels once and cached in wrappedLines
     * until a page change clears it.
     */
    private void drawPagedText(Graphics graphics) {
        Game.drawBackground(graphics);
        font.setFrame(3);
        Game.drawCenteredText(graphics, textLines[18], 2);
        String pageLabel = new StringBuffer().append(selectedIndex + 1).append("/").append(5).toString();
        font.drawString(graphics, pageLabel, 120, 26, 3);
        Game.drawArrows(graphics, 69, 23, 171);
        Game.advanceShake(5);
        if (this.wrappedLines == null) {
            this.wrappedLines = font.wrapLines(textLines[145 + selectedIndex], 240);
        }
        // Area is centre x 120, top 36, width 240 and height 264, showing at most 12 lines of
        // height 14 with 3 pixels of spacing.
        int[] area = new int[]{120, 36, 240, 264};
        this.drawWrappedLines(graphics, this.wrappedLines, area, 14, 3, 12, font, true);
        Game.drawSoftKeys(graphics, 42, 41);
        font.setFrame(0);
    }

    /**
     * Next page (mask 49184 or 8256) and previous page (mask 4112) wrap around through
     * wrapSelection. Back returns to screen 21 with the cache and the scroll cleared. Masks 2304
     * and 1028 scroll one line at a time. This relies on drawPagedText having filled wrappedLines
     * first.
     */
    private void handlePagedInput() {
        if (Game.isKeyHeld(49184, false) || Game.isKeyHeld(8256, false)) {
            this.wrapSelection(1);
            Game.playSfx(23);
            return;
        }
        if (Game.isKeyHeld(4112, false)) {
            this.wrapSelection(-1);
            Game.playSfx(23);
            return;
        }
        if (Game.isKeyHeld(65536, false)) {
            Game.setScreen(21);
            this.wrappedLines = null;
            selectedIndex = 0;
            this.hitCount = 0;
            Game.playSfx(25);
            return;
        }
        if (Game.isKeyHeld(2304, false)) {
            // Scrolling down stops once the 12-line window reaches the end; 15 wrapped lines allow
            // hitCount values 0 to 3.
            if (this.hitCount + 12 < this.wrappedLines.length) {
                ++this.hitCount;
                Game.playSfx(23);
            }
        } else if (Game.isKeyHeld(1028, false) && this.hitCount > 0) {
            --this.hitCount;
            Game.playSfx(23);
        }
    }

    /**
     * Steps the page and wraps it to the 0 to 4 range, so 4 + 1 gives 0 and 0 - 1 gives 4. It also
     * clears the cache and the line scroll so the new page starts at its top.
     */
    private void wrapSelection(int step) {
        this.wrappedLines = null;
        selectedIndex += step;
        if (selectedIndex > 4) {
            selectedIndex = 0;
        } else if (selectedIndex < 0) {
            selectedIndex = 4;
        }
        this.hitCount = 0;
    }

    /**
     * Draws up to maxLines lines starting at hitCount, centred vertically in the area. Anchor 17
     * is HCENTER|TOP and anchor 20 is LEFT|TOP in the MIDP Graphics constants. Indicator modules
     * appear at y 272 while more lines remain below and at y 40 once the text is scrolled down.
     */
    private void drawWrappedLines(Graphics graphics, String[] lines, int[] area, int lineHeight, int spacing, int maxLines, SpriteSheet spriteSheet, boolean centered) {
        int x = area[0];
        int top = area[1];
        int y;
        int visible = lines.length;
        // An odd count centres the middle line. For 5 lines with height 14, spacing 3 and area
        // height 264, y = 36 + (132 - 34 - 7) = 127. An even count centres the gap, so 12 lines
        // give 36 + (132 - 102 + 1) = 67.
        if ((visible = visible > maxLines ? maxLines : visible) % 2 == 1) {
            y = top + ((area[3] >> 1) - ((visible - 1) * (lineHeight + spacing) >> 1) - (lineHeight >> 1));
        } else {
            y = top + ((area[3] >> 1) - (visible * (lineHeight + spacing) >> 1) + (spacing >> 1));
        }
        for (int line = this.hitCount, end = this.hitCount + visible; line < end; ++line) {
            if (centered) {
                spriteSheet.drawText(graphics, lines[line].trim(), x, y, 17);
            } else {
                spriteSheet.drawText(graphics, lines[line].trim(), x, y, 20);
            }
            if (line + 1 > lines.length) break;
            y += lineHeight + spacing;
        }
        if (this.hitCount + maxLines < lines.length) {
            frameSprite.drawModuleAnchored(graphics, 6, 0, 120, 272, 0, 0, 0);
        }
        if (this.hitCount > 0) {
            frameSprite.drawModuleAnchored(graphics, 5, 0, 120, 40, 0, 0, 0);
        }
    }

    /**
     * Lays out the controls page. Keys 2, 4, 6 and 8 form a diamond, with each next row placed
     * from the y that drawKeyButton returns. Key 2 at y 62 returns 87, so keys 4 and 6 go at 109;
     * key 6 returns 134, so key 8 goes at 156. After it come the subtitle at 217 and key 5 at 248.
     */
    private void drawHelpPage(Graphics graphics) {
        Game.drawBackground(graphics);
        graphics.setColor(204, 204, 204);
        font.setFrame(3);
        Game.drawCenteredText(graphics, textLines[19], 2);
        String title = textLines[74];
        int titleWidth = font.measureWidth(title);
        int titleX = 240 - titleWidth >> 1;
        font.drawString(graphics, title, titleX, 34, 0);
        graphics.drawLine(titleX, 49, titleX + titleWidth, 49);
        int rowY = Game.drawKeyButton(graphics, "2", 109, 62, textLines[65]);
        rowY += 22;
        Game.drawKeyButton(graphics, "4", 65, rowY, textLines[66]);
        int bottomY = Game.drawKeyButton(graphics, "6", 153, rowY, textLines[67]);
        bottomY += 22;
        int y = Game.drawKeyButton(graphics, "8", 109, bottomY, textLines[68]);
        y += 36;
        String subtitle = textLines[75];
        int subtitleWidth = font.measureWidth(subtitle);
        int subtitleX = 240 - subtitleWidth >> 1;
        font.drawString(graphics, subtitle, subtitleX, y, 0);
        y += 14;
        graphics.drawLine(subtitleX, y + 1, subtitleX + subtitleWidth, y + 1);
        y += 17;
        int widthA = font.measureWidth(textLines[76]);
        int widthB = font.measureWidth(textLines[77]);
        // Key 5 and its two text lines are centred as a block on the wider of the two strings. A
        // widest line of 150 gives x = ((218 - 150) >> 1) - 3 = 31, with the text starting 25
        // pixels further right.
        int x = (218 - (widthA > widthB ? widthA : widthB) >> 1) - 3;
        Game.drawKeyButton(graphics, "5", x, y, null);
        x += 25;
        int textY = y + 11 - 14 - 1;
        font.drawString(graphics, textLines[76], x, textY, 0);
        textY += 17;
        font.drawString(graphics, textLines[77], x, textY, 0);
        Game.drawSoftKeys(graphics, 46, 41);
        font.setFrame(0);
    }

    /**
     * Draws a 24-pixel dark grey outer frame and a 22-pixel light grey inner frame with the key
     * centred inside. It returns y + 25 when a caption is drawn below, otherwise the unchanged y,
     * so callers can chain rows.
     */
    private static int drawKeyButton(Graphics graphics, String key, int x, int y, String caption) {
        graphics.setColor(136, 136, 136);
        graphics.drawRect(x - 1, y - 1, 24, 24);
        graphics.setColor(204, 204, 204);
        graphics.drawRect(x, y, 22, 22);
        font.drawString(graphics, key, x + 11, y + 11, 3);
        if (caption != null) {
            font.drawString(graphics, caption, x + 11, y += 25, 1);
        }
        return y;
    }

    /**
     * The back key (mask 65536) returns to screen 21 with item 1 selected.
     */
    private static void handleBackInput() {
        if (Game.isKeyHeld(65536, false)) {
            Game.setScreen(21);
            selectedIndex = 1;
            Game.playSfx(25);
        }
    }
}
