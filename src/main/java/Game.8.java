/*
 * Draws and drives several menu screens on a MIDP canvas: a course list, a three-panel results
 * screen, a 20-bar score chart and a name entry form with phone-keypad multi-tap typing, plus
 * one-time loading of shared images. Each screen has a drawing method and an input method that
 * share static state, such as selectedIndex for the highlighted row, the isSaveMode and isGameMode
 * flags for which record set is shown, and the pending-character fields of the name editor. Input
 * methods test keys with isKeyHeld and change screens with setScreen, pushScreen or changeScreen.
 * For the name form, handleNameEntry runs autoCommitChar first, then dispatches by row, and the
 * text row goes through handleTextInput, readKeyIndex and pressDigit before drawNameEntryMenu and
 * drawMenuItem render the result.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class Game
        extends Canvas
        implements Runnable {
    public static Game instance;
    public static long startTime = 0L;
    public static String[] extraLines;
    public static int idleTicks = 0;
    /**
     * Highlighted row, shared by the course list and the name form; each input handler clamps or
     * wraps it to its own row count.
     */
    public static int selectedIndex = 0;
    public static int displayMode = 2;
    public static int eventState = 0;
    public static SpriteSheet font = null;
    /**
     * Read once at class initialisation from the MIDlet's application properties; MIDP
     * getAppProperty returns null when the property is not defined.
     */
    public static final String hasScoreSending = ((MIDlet) GloftAPOAL.instance).getAppProperty("HAS-SCORE-SENDING");
    private static boolean suspendFlag = false;
    private static boolean hasPendingKey = false;
    public static SpriteSheet iconSprite = null;
    public static SpriteSheet hudSprite = null;
    public static SpriteSheet panelSprite = null;
    public static SpriteSheet cursorSprite = null;
    public static SpriteSheet menuSprite = null;
    public static SpriteSheet effectSprite = null;
    public static int frameCounter;
    public static int screenState = 0;
    public static int nextScreen = -1;
    /**
     * One flag per entry of keyMap; the length is read through a static field, so the null cast is
     * never dereferenced.
     */
    public static byte[] keyFlags = new byte[((Game) null).keyMap.length];
    public static long totalScore = 0L;
    public static SpriteSheet[] bnSprites = null;
    public static int screenMode = 0;
    private int loadCounter = 0;
    private static int savedState;
    public static long bestScore3;
    public static int bestScore;
    public static long bestScoreLow;
    public static int bestScoreRemainder;
    public static int lastSlot;
    public static int slotTotal;

    // --- Graphics Resources ---
    public static SpriteSheet backgroundImage;
    public static AnimationPlayer bgRenderer;
    public static SpriteSheet mainTitleSprite;
    public static SpriteSheet backdrop;
    public static int chartOffset;

    public int animOffset = 0;
    public int lastY = 0;
    /**
     * Option ids for the course list; each entry is both a string index for its label and the
     * value handleMainMenuInput compares against 1 and 3.
     */
    public static final int[] menuOptionIds2;
    public static boolean isSaveMode;
    public static boolean isGameMode;
    public static int[] recordsA;
    public static int[] recordsB;

    // --- Name Input ---
    public static boolean hasText;
    /**
     * Character shown after the typed name while a multi-tap key is still cycling; reset to a
     * space once it is committed or dropped.
     */
    public static char currentChar;
    public static String playerName;
    /**
     * One row of characters per keypad digit 0 to 9; pressDigit cycles through row n on repeated
     * presses of key n.
     */
    public static final char[][] charTable;
    /**
     * Toggled between 0 and 1 by the second name-form row; selects which of two strings that row
     * displays.
     */
    public static int caseMode;
    public static int answerSlot;
    public static int[] answerTable;
    public static int charCount;
    public static int charPos;
    /**
     * Counts committed name characters; autoCommitChar marks the name full once it passes 6, and
     * handleTextInput restarts the scrolling hint when it drops to 2.
     */
    public static int buyMode;
    /**
     * Digit of the key whose character is pending, or -1 when no character is pending; pressDigit
     * sets it and autoCommitChar or a delete clears it.
     */
    public static int bestScore2;
    public static final int[] mainMenuIds;

    // --- Layout Metrics ---
    public static int bigWidth;
    public static int bigHeight;
    /**
     * Together with levelStep, caches the width and height of the smaller module 2 used for the
     * name-form row with id 56.
     */
    public static int maxStreak;
    public static int levelStep;
    /**
     * X position of the scrolling hint in the name field; moves 2 pixels left per frame and jumps
     * back to 240 once the text has fully left the screen.
     */
    public static int maxWidth;

    private static boolean nameEntered;
    private static int[] clearedLevels;
    private static int comboCount;
    private static int highB;
    private static int bonusA;
    private static int highD;
    private static String savedName;

    public static boolean inBonusMode;
    public static int bannerStep;
    public static int flashCount;
    public static int bannerTimer;
    public static int hintTimer;
    public static int colTarget;
    public static int bannerState;
    public static int bannerIndex;
    public static int altTarget;

    // --- Assets / Strings ---
    public static String messageText;
    public static String[] strings;

    /**
     * Stacks items vertically around y = 160. For 3 items with spacing 14 and no delay, y starts
     * at 160 - 14 - 7 = 139 and rows fall at 139, 153 and 167; for 4 items it starts at 160 - 28 =
     * 132.
     */
    private static void drawTextList(Graphics g, String[] items, int spacing, int enterDelay, SpriteSheet font, boolean centerAlign) {
        int y;
        int offset = 0;
        y = items.length % 2 == 1 ? 160 - ((items.length - 1) * (spacing + enterDelay) >> 1) - (spacing >> 1) : 160 - (items.length * (spacing + enterDelay) >> 1);
        if (screenState == 14) {
            y = y + offset;
        }
        for (int i = 0; i < items.length; ++i) {
            // With centerAlign set, text is drawn at x 4 with anchor 20; otherwise at x 120 with
            // anchor 17.
            font.drawString(g, items[i], centerAlign ? 4 : 120, y, centerAlign ? 20 : 17);
            y += 14 + enterDelay;
        }
    }

    /**
     * Rows begin at y 85 and are 35 pixels apart; the selected row uses module 4 with drawButtons
     * behind it, and other rows use module 3.
     */
    private static void drawCourseSelect(Graphics g) {
        int j = 0;
        Game.drawBackground(g);
        Game.backdrop.drawFrame(g, 7, 120, 0, 0, 0, j);
        // Height and width come from module 4 only and serve all rows, so labels sit at startY
        // plus half that height on both kinds of row.
        int moduleHeight = menuSprite.getModuleHeight(menuSprite.getModuleIndex(4, 0));
        int moduleWidth = menuSprite.getModuleWidth(menuSprite.getModuleIndex(4, 0));
        int startY = 85;
        for (int i = 0; i < Game.menuOptionIds2.length; ++i) {
            if (Game.selectedIndex == i) {
                Game.drawButtons(g, startY, moduleWidth, moduleHeight);
                menuSprite.drawModuleAnchored(g, 4, 0, 120, startY, 0, 0, 0);
            } else {
                menuSprite.drawModuleAnchored(g, 3, 0, 120, startY, 0, 0, 0);
            }
            Game.font.drawString(g, Game.strings[Game.menuOptionIds2[i]], 120, startY + (moduleHeight >> 1), 3);
            startY += 35;
        }
        Game.drawSoftKeys(g, 40, 41);
    }

    /**
     * Moving the selection clamps at both ends instead of wrapping; the back key returns to
     * nextScreen once when one is queued, then clears it.
     */
    private static void handleMainMenuInput() {
        if (Game.isKeyHeld(49184, false)) {
            Game.playSfx(24);
            // Options 1 and 3 both open screen 12 in game mode and differ only in isSaveMode,
            // which later chooses between the two record sets.
            if (Game.menuOptionIds2[Game.selectedIndex] == 1) {
                Game.setScreen(12);
                Game.isSaveMode = true;
                Game.isGameMode = true;
                return;
            }
            if (Game.menuOptionIds2[Game.selectedIndex] == 3) {
                Game.setScreen(12);
                Game.isSaveMode = false;
                Game.isGameMode = true;
                return;
            }
        } else {
            if (Game.isKeyHeld(65536, false)) {
                // A pending key forces screen 7 even when nextScreen is queued, and that queued
                // value is then kept for a later back press.
                if (Game.hasPendingKey) {
                    Game.setScreen(7);
                } else if (Game.nextScreen == -1) {
                    Game.setScreen(7);
                } else {
                    Game.setScreen(Game.nextScreen);
                    Game.nextScreen = -1;
                }
                Game.playSfx(25);
                return;
            }
            if (Game.isKeyHeld(1028, false)) {
                --Game.selectedIndex;
                if (Game.selectedIndex < 0) {
                    Game.selectedIndex = 0;
                }
                Game.playSfx(23);
                return;
            }
            if (Game.isKeyHeld(2304, false)) {
                ++Game.selectedIndex;
                if (Game.selectedIndex > Game.menuOptionIds2.length - 1) {
                    Game.selectedIndex = Game.menuOptionIds2.length - 1;
                }
                Game.playSfx(23);
            }
        }
    }

    /**
     * Picks one of two stored record sets by isSaveMode and shows each value under a header built
     * from three strings, in three panels centred at y 72, 139 and 206, with the values 29 pixels
     * below each header.
     */
    private void drawResults(Graphics g) {
        Game.drawBackground(g);
        long num3 = 0L;
        int num5 = 0;
        int num4 = 0;
        int num6 = 0;
        int highA;
        int highB;
        if (Game.isSaveMode) {
            num3 = Game.bestScore3;
            num5 = Game.bestScore;
            highA = Game.comboCount;
            highB = Game.highB;
        } else {
            num3 = Game.bestScoreLow;
            num5 = Game.bestScoreRemainder;
            highA = Game.bonusA;
            highB = Game.highD;
        }
        Game.font.setFrame(3);
        String result = Game.strings[8];
        Game.drawArrows(g, 64, 20, 176);
        Game.advanceShake(5);
        Game.drawCenteredText(g, result, 12);
        int num7 = menuSprite.getModuleHeight(menuSprite.getModuleIndex(15, 0));
        // Module 15 is positioned so its vertical centre lines up with the header text at y 72;
        // the same half-height offset is used for the other two panels.
        int modY1 = 72 - (num7 >> 1);
        menuSprite.drawModuleAnchored(g, 15, 0, 120, modY1, 0, 0, 0);
        String titleA = Game.strings[31] + " " + Game.strings[30] + " " + Game.strings[38];
        Game.font.setFrame(1);
        Game.font.drawString(g, titleA, 120, 72, 3);
        Game.font.setFrame(3);
        // The combined score is formatted only when either stored part is non-zero; otherwise a
        // literal zero is shown with the same suffix.
        if (num3 == 0L && num5 == 0) {
            result = "0}";
        } else {
            String scoreStr = "" + num3;
            result = formatCount(scoreStr) + "}";
        }
        Game.font.drawString(g, result, 120, 101, 3);
        int modY2 = 139 - (num7 >> 1);
        menuSprite.drawModuleAnchored(g, 15, 0, 120, modY2, 0, 0, 0);
        String titleB = Game.strings[31] + " " + Game.strings[32] + " " + Game.strings[35];
        Game.font.setFrame(1);
        Game.font.drawString(g, titleB, 120, 139, 3);
        Game.font.setFrame(3);
        // The second and third values are shown divided by 100, so a stored 12345 appears as 123
        // before the suffix is added.
        if (highA < 100) {
            result = "" + highA / 100 + "}";
        } else {
            String highStr = "" + highA / 100;
            result = formatCount(highStr) + "}";
        }
        Game.font.drawString(g, result, 120, 168, 3);
        int modY3 = 206 - (num7 >> 1);
        menuSprite.drawModuleAnchored(g, 15, 0, 120, modY3, 0, 0, 0);
        String titleC = Game.strings[31] + " " + Game.strings[32] + " " + Game.strings[34];
        Game.font.setFrame(1);
        Game.font.drawString(g, titleC, 120, 206, 3);
        Game.font.setFrame(3);
        if (highB < 100) {
            result = "" + highB / 100 + "}";
        } else {
            String otherStr = "" + highB / 100;
            result = formatCount(otherStr) + "}";
        }
        Game.font.drawString(g, result, 120, 235, 3);
        // The footer appears outside game mode, or in save mode while a key is pending; two bands
        // are drawn, 28 pixels tall at y 270 and then 26 pixels at y 271, each after a different
        // fillRecord value.
        if (!Game.isGameMode || Game.isSaveMode && Game.hasPendingKey) {
            Game.fillRecord(Integer.MAX_VALUE);
            Game.drawTiledImage(g, 0, 270, 240, 28);
            Game.fillRecord(-1308622848);
            Game.drawTiledImage(g, 0, 271, 240, 26);
            // frameCounter % 10 > 5 holds for remainders 6 to 9, so the footer text is visible 4
            // frames out of every 10.
            if (Game.frameCounter % 10 > 5) {
                if (Game.isGameMode) {
                    result = Game.strings[319];
                } else {
                    result = Game.strings[140];
                }
                Game.font.drawString(g, result, 120, 284, 3);
            }
        }
        Game.font.setFrame(0);
        if (Game.isGameMode) {
            Game.drawSoftKeys(g, 46, 41);
        }
    }

    /**
     * lastY is a 0/1 toggle flipped by the horizontal keys and cleared whenever this screen is
     * left.
     */
    private void handleResultInput() {
        if (Game.isGameMode) {
            if (Game.isKeyHeld(65536, false)) {
                Game.setScreen(11);
                Game.playSfx(25);
                this.lastY = 0;
            } else if (Game.isKeyHeld(4112, false) || Game.isKeyHeld(8256, false)) {
                if (this.lastY == 0) {
                    this.lastY = 1;
                } else {
                    this.lastY = 0;
                }
            }
            // Checked after the back key, so one call can both queue screen 11 and switch to
            // screen 31 if both masks are reported held.
            if (Game.hasPendingKey && Game.isSaveMode && Game.isKeyHeld(16416, false)) {
                Game.changeScreen(31);
                Game.messageText = Game.strings[296];
                // With no stored best and no total score, only target 34 is set; otherwise 32 is
                // the primary target and 34 the alternate.
                if (bestScore3 <= 0L && totalScore <= 0L) {
                    Game.colTarget = 34;
                } else {
                    Game.colTarget = 32;
                    Game.altTarget = 34;
                }
                Game.bannerStep = 12;
                Game.hintTimer = 12;
                Game.flashCount = 12;
            }
            return;
        }
        if (!Game.isKeyHeld(4112, false) && !Game.isKeyHeld(8256, false)) {
            if (Game.isKeyHeld(16416, false)) {
                Game.idleTicks = 0;
                Game.screenMode = 0;
                // clearedLevels is indexed with lastSlot - 1, so lastSlot must be at least 1 when
                // bonus mode is on; an uncleared slot goes to screen 12 via pushScreen, anything
                // else to screen 18.
                if (Game.inBonusMode && clearedLevels[Game.lastSlot - 1] == 0) {
                    Game.pushScreen(12, 230);
                } else {
                    Game.setScreen(18);
                }
                this.lastY = 0;
                Game.playSfx(24);
            }
            return;
        }
        if (this.lastY != 0) {
            this.lastY = 0;
            return;
        }
        this.lastY = 1;
    }

    /**
     * The set of 20 records is chosen by isSaveMode in game mode and by inBonusMode otherwise.
     * Each value is scaled by 1/2857 pixels, so 100000 is 35 pixels tall, matching the axis
     * labels, which step 100k every 35 pixels up from the baseline at y 235.
     */
    private void drawChart(Graphics g) {
        Game.font.setFrame(3);
        int[] arrn;
        if (Game.isGameMode) {
            if (Game.isSaveMode) {
                arrn = recordsA;
            } else {
                arrn = recordsB;
            }
        } else if (Game.inBonusMode) {
            arrn = recordsA;
        } else {
            arrn = recordsB;
        }
        Game.drawBackground(g);
        g.setColor(15589055);
        g.drawRect(58, 51, 169, 186);
        g.setColor(9402185);
        g.drawRect(59, 52, 167, 184);
        int n6 = 0;
        // Counts the unbroken run of non-zero values ending at index 19. If entries 15 to 19 are
        // non-zero and 14 is zero, lastEmptyIndex ends at 15; if entry 19 is zero it stays at 20
        // and no bars are drawn.
        int lastEmptyIndex = 20;
        for (int k = 19;
             k >= 0 && arrn[k] != 0; --k) {
            --lastEmptyIndex;
        }
        int init = 0;
        // Bars are packed from the left, 8 pixels apart, each 3 pixels wide; the newest value at
        // index 19 gets different colours.
        for (int m2 = lastEmptyIndex; m2 < 20; ++m2) {
            if (arrn[m2] == 0) {
                ++init;
                continue;
            }
            g.setColor(m2 != 19 ? 13400576 : 13374464);
            g.drawLine(65 + init * 8 + 1, 235 - arrn[m2] / 2857, 65 + init * 8 + 1, 235);
            g.drawLine(65 + init * 8 + 2, 235 - arrn[m2] / 2857, 65 + init * 8 + 2, 235);
            g.setColor(m2 != 19 ? 16759895 : 16738135);
            g.drawLine(65 + init * 8 + 3, 235 - arrn[m2] / 2857, 65 + init * 8 + 3, 235);
            ++init;
        }
        if (arrn[19] != 0) {
            // The marker sits over the newest bar, shifted down by half of chartOffset.
            Game.drawBarTop(g, 235 - arrn[19] / 2857 + Game.chartOffset / 2, lastEmptyIndex);
        }
        for (int m2 = 0; m2 <= 6; ++m2) {
            if (m2 != 6) {
                Game.font.drawString(g, m2 * 100 + "k", 55, 235 - m2 * 35 - 7, 24);
                continue;
            }
            Game.font.drawString(g, " ", 55, 32, 24);
        }
        String title = Game.strings[142];
        Game.drawArrows(g, 21, 12, 219);
        Game.advanceShake(5);
        Game.font.drawString(g, title, 120, 2, 1);
        title = Game.strings[141];
        Game.font.drawString(g, title, 120, 2 + Game.font.getBaseHeight() + 3, 1);
        title = "20 " + Game.strings[143] + " " + Game.strings[144];
        Game.font.drawString(g, title, 142, 241, 1);
        if (!Game.isGameMode || Game.isSaveMode && Game.hasPendingKey) {
            Game.fillRecord(Integer.MAX_VALUE);
            Game.drawTiledImage(g, 0, 270, 240, 28);
            Game.fillRecord(-1308622848);
            Game.drawTiledImage(g, 0, 271, 240, 26);
            if (Game.frameCounter % 10 > 5) {
                if (Game.isGameMode) {
                    title = Game.strings[319];
                } else {
                    title = Game.strings[140];
                }
                Game.font.drawString(g, title, 120, 284, 3);
            }
        }
        Game.font.setFrame(0);
        if (Game.isGameMode) {
            Game.drawSoftKeys(g, 46, 41);
        }
    }

    // Draws a small downward triangle marking the newest bar of the chart
    private static void drawBarTop(Graphics g, int n, int lastEmptyIndex) {
        // Converts the run start into the column of the newest bar: with lastEmptyIndex 15 the
        // column is 4, giving x 97 to 101, centred on that bar's pixels 98 to 100.
        lastEmptyIndex = 19 - lastEmptyIndex;
        // Starts 6 pixels above the bar top and narrows over three rows, 5, 3 and then 1 pixel
        // wide.
        n -= 6;
        g.drawLine(65 + lastEmptyIndex * 8, n, 65 + lastEmptyIndex * 8 + 4, n);
        g.drawLine(65 + lastEmptyIndex * 8 + 1, n + 1, 65 + lastEmptyIndex * 8 + 3, n + 1);
        g.drawLine(65 + lastEmptyIndex * 8 + 2, n + 2, 65 + lastEmptyIndex * 8 + 2, n + 2);
    }

    /**
     * Back restores savedName cut to 7 characters and clears every pending-input field before
     * returning to screen 7. Left wraps to row 3 only if the name has at least 3 characters, and
     * right skips row 3 for shorter names, so confirming needs a name of 3 or more characters.
     */
    private void handleNameEntry() {
        if (Game.isKeyHeld(65536, false)) {
            Game.playerName = Game.savedName;
            if (Game.playerName.length() > 7) {
                Game.playerName = Game.playerName.substring(0, 7);
            }
            Game.charPos = 0;
            Game.charCount = 0;
            Game.currentChar = ' ';
            Game.buyMode = 0;
            Game.bestScore2 = -1;
            Game.hasText = false;
            nameEntered = false;
            Game.setScreen(7);
            Game.playSfx(25);
        } else if (Game.isKeyHeld(1024, false)) {
            --Game.selectedIndex;
            if (Game.selectedIndex < 0) {
                if (Game.playerName.length() > 2) {
                    Game.selectedIndex = 3;
                } else {
                    Game.selectedIndex = 2;
                }
            }
            Game.playSfx(23);
        } else if (Game.isKeyHeld(2048, false)) {
            ++Game.selectedIndex;
            if (Game.selectedIndex >= 4 || Game.selectedIndex == 3 && Game.playerName.length() < 3) {
                Game.selectedIndex = 0;
            }
            Game.playSfx(23);
        }
        // Runs before the row dispatch so that moving off the text row, or a 1-second pause,
        // commits any pending character first.
        Game.autoCommitChar();
        switch (Game.selectedIndex) {
            default: {
                return;
            }
            case 3: {
                if (!Game.isKeyHeld(49184, false)) break;
                // A still-cycling character is appended before the name is saved, so the last tap
                // is not lost on confirm.
                if (Game.bestScore2 != -1) {
                    Game.charPos = 0;
                    Game.charCount = 0;
                    Game.playerName = Game.playerName + Game.currentChar;
                }
                if (Game.savedName != null) {
                    String temp;
                    // A stored name longer than 7 characters is kept when the new name equals its
                    // first 7 characters; any other edit replaces it.
                    if (Game.savedName.length() <= 7) {
                        Game.savedName = Game.playerName;
                    } else if (!(temp = Game.savedName.substring(0, 7)).equals(Game.playerName)) {
                        Game.savedName = Game.playerName;
                    }
                } else {
                    Game.savedName = Game.playerName;
                }
                nameEntered = true;
                Game.currentChar = ' ';
                transferRecords(true);
                if (Game.inBonusMode) {
                    Game.stopAllAudio();
                    Game.resetCharacterSelect();
                    Game.setScreen(44);
                } else {
                    Game.setScreen(16);
                }
                Game.playSfx(24);
                return;
            }
            case 2: {
                if (Game.isKeyHeld(4112, false)) {
                    // The answer choice wraps in both directions over answerTable.
                    --Game.answerSlot;
                    if (Game.answerSlot < 0) {
                        Game.answerSlot = Game.answerTable.length - 1;
                    }
                    return;
                }
                if (!Game.isKeyHeld(8256, false)) return;
                ++Game.answerSlot;
                if (Game.answerSlot < Game.answerTable.length) return;
                Game.answerSlot = 0;
                return;
            }
            case 1: {
                if (!Game.isKeyHeld(4112, false) && !Game.isKeyHeld(8256, false)) return;
                Game.caseMode = Game.caseMode == 0 ? 1 : 0;
                return;
            }
            case 0: {
                Game.handleTextInput();
            }
        }
    }

    // Commits the pending multi-tap character after a pause or when leaving the name field
    private static void autoCommitChar() {
        // Commits only when a key is pending, the name is shorter than 7 characters, and either
        // more than 1000 ms have passed since the last tap or the selection has left row 0.
        if (bestScore2 > -1 && (System.currentTimeMillis() - Game.startTime > 1000L || Game.selectedIndex != 0) && Game.playerName.length() != 7) {
            Game.charPos = 0;
            Game.charCount = 0;
            Game.playerName = Game.playerName + Game.currentChar;
            Game.currentChar = ' ';
            ++Game.buyMode;
            Game.bestScore2 = -1;
            if (Game.buyMode > 6) {
                hasText = true;
            }
            // Setting startTime to -1 marks that no tap is being timed.
            Game.startTime = -1L;
        }
    }

    /**
     * Delete first drops a pending character if there is one; only when nothing is pending does it
     * remove the last committed character and lower the count.
     */
    private static void handleTextInput() {
        if (Game.isKeyHeld(32768, false)) {
            if (Game.playerName.length() > 0) {
                Game.hasText = false;
                if (Game.bestScore2 == -1) {
                    Game.playerName = Game.playerName.substring(0, Game.playerName.length() - 1);
                    --Game.buyMode;
                    if (Game.buyMode == 2) {
                        Game.maxWidth = 240;
                    }
                }
                Game.bestScore2 = -1;
                Game.currentChar = ' ';
                Game.charPos = 0;
            }
        } else {
            Game.pressDigit(Game.readKeyIndex());
        }
    }

    /**
     * Maps single-bit masks 1, 2, 4 up to 512 to digits 0 to 9, checking in ascending order so the
     * lowest held digit wins; -1 means none.
     */
    private static int readKeyIndex() {
        if (Game.isKeyHeld(1, false)) {
            return 0;
        }
        if (Game.isKeyHeld(2, false)) {
            return 1;
        }
        if (Game.isKeyHeld(4, false)) {
            return 2;
        }
        if (Game.isKeyHeld(8, false)) {
            return 3;
        }
        if (Game.isKeyHeld(16, false)) {
            return 4;
        }
        if (Game.isKeyHeld(32, false)) {
            return 5;
        }
        if (Game.isKeyHeld(64, false)) {
            return 6;
        }
        if (Game.isKeyHeld(128, false)) {
            return 7;
        }
        if (Game.isKeyHeld(256, false)) {
            return 8;
        }
        if (Game.isKeyHeld(512, false)) {
            return 9;
        }
        return -1;
    }

    // Multi-tap entry: repeated presses of one key cycle through its characters
    private static void pressDigit(int n) {
        // A full name ignores further digits until a delete clears hasText.
        if (hasText || n < 0) {
            return;
        }
        // Pressing a different digit while one is pending commits the pending character first and
        // restarts the cycle.
        if (Game.bestScore2 != n && Game.bestScore2 > -1 && (n < 0 || n > 9) == false) {
            Game.charCount = 0;
            Game.playerName = Game.playerName + Game.currentChar;
            ++Game.buyMode;
            Game.charPos = 0;
            Game.startTime = -1L;
        }
        // Checked after a commit, so the character that fills the seventh position is kept and the
        // name is then marked full.
        if (Game.playerName.length() >= 7) {
            Game.bestScore2 = -1;
            hasText = true;
            return;
        }
        if (n < 0 || n > 9) {
            return;
        }
        Game.bestScore2 = n;
        Game.startTime = System.currentTimeMillis();
        // The cycle length is taken from the pressed key's row on the first tap; pressing key 2
        // three times gives charTable[2][0], [1] and [2], then wraps back to [0].
        if (Game.charCount == 0) {
            Game.charCount = charTable[n].length;
            Game.idleTicks = 0;
        }
        try {
            Game.currentChar = charTable[n][Game.charPos];
        } catch (Exception exception) {
            exception.toString();
            // Falls back to the row's first character when charPos is past the end of the row.
            Game.currentChar = charTable[n][0];
        }
        ++Game.charPos;
        if (Game.charPos >= Game.charCount) {
            Game.charPos = 0;
        }
    }

    private static void drawNameEntryMenu(Graphics g) {
        Game.drawBackground(g);
        Game.drawTopBar(g);
        // Module sizes are measured once and cached in the static fields, which keeps later frames
        // from repeating the lookups.
        if (Game.bigWidth == -1) {
            Game.bigWidth = menuSprite.getModuleWidth(menuSprite.getModuleIndex(13, 0));
            Game.bigHeight = menuSprite.getModuleHeight(menuSprite.getModuleIndex(13, 0));
            Game.maxStreak = menuSprite.getModuleWidth(menuSprite.getModuleIndex(2, 0));
            Game.levelStep = menuSprite.getModuleHeight(menuSprite.getModuleIndex(2, 0));
        }
        int bigWidth = Game.bigWidth;
        int bigHeight = Game.bigHeight;
        int smallWidth = Game.maxStreak;
        int smallHeight = Game.levelStep;
        int startY = 85;
        // Labels start 4 pixels inside the left edge of the large module, which is centred on the
        // 240-pixel width.
        int left = (240 - bigWidth >> 1) + 4;
        for (int i = 0; i < 4; ++i) {
            int y = startY + i * (10 + bigHeight);
            // The entry with id 47 is drawn as a separate sprite at y 240, using frame 0 only when
            // the name has at least 3 characters, the same rule that lets the selection reach row
            // 3.
            if (Game.mainMenuIds[i] == 47) {
                if (Game.playerName.length() > 2) {
                    Game.mainTitleSprite.setFrame(0);
                } else {
                    Game.mainTitleSprite.setFrame(1);
                }
                Game.mainTitleSprite.drawModuleAnchored(g, 2, 0, 0, 240, 0, 0, 0);
                Game.mainTitleSprite.setFrame(0);
                if (i == Game.selectedIndex) {
                    g.setColor(16777215);
                    g.drawLine(0, 240, 240, 261);
                    g.drawLine(0, 292, 240, 292);
                }
                continue;
            }
            if (Game.mainMenuIds[i] == 56) {
                if (i == Game.selectedIndex) {
                    Game.drawButtons(g, y, smallWidth, smallHeight);
                }
                menuSprite.drawModuleAnchored(g, 2, 0, 120, y, 0, 0, 0);
                Game.font.drawString(g, Game.strings[Game.mainMenuIds[i]], left, y + 13, 2);
                Game.drawMenuItem(g, i, y, smallWidth, smallHeight);
                continue;
            }
            if (i == Game.selectedIndex) {
                Game.drawButtons(g, y, bigWidth, bigHeight);
            }
            menuSprite.drawModuleAnchored(g, 13, 0, 120, y, 0, 0, 0);
            Game.font.drawString(g, Game.strings[Game.mainMenuIds[i]], left, y + (bigHeight >> 1), 2);
            Game.drawMenuItem(g, i, y, bigWidth, bigHeight);
        }
        Game.font.setFrame(3);
        // The soft-key labels follow the state of the form: 40 when confirming is possible, 528
        // while the text row holds some text, and 46 otherwise.
        if (Game.selectedIndex == 3 && Game.playerName.length() > 2) {
            Game.drawSoftKeys(g, 40, 41);
        } else if (Game.selectedIndex == 0 && Game.playerName.length() > 0) {
            Game.drawSoftKeys(g, 528, 41);
        } else {
            Game.drawSoftKeys(g, 46, 41);
        }
        Game.font.setFrame(0);
    }

    private static void drawMenuItem(Graphics g, int index, int y, int width, int height) {
        // Values are placed a quarter of the module width right of centre, less 20, so they sit to
        // the right of the row labels.
        int centerX = 120 + (width >> 2) - 20;
        int centerY = y + (height >> 1);
        String text;
        int textWidth;
        switch (index) {
            case 0: {
                if (Game.playerName.length() > 0) {
                    Game.font.drawString(g, Game.playerName, centerX, centerY, 3);
                }
                if (!Game.hasText && index == Game.selectedIndex) {
                    g.setColor(0);
                    textWidth = Game.font.measureWidth(Game.playerName);
                    // The pending character is drawn right after the name's measured width,
                    // because the name itself is centred at centerX, and it is underlined only
                    // while there is room for more characters.
                    Game.font.drawString(g, "" + Game.currentChar, centerX + (textWidth >> 1), centerY, 2);

                    if (Game.playerName.length() < 7) {
                        g.drawLine(centerX + (textWidth >> 1), centerY + (Game.font.getCharHeight(0) >> 1) + 2, centerX + (textWidth >> 1) + Game.font.measureWidth("" + Game.currentChar), centerY + (Game.font.getCharHeight(0) >> 1) + 2);
                    }
                }
                Game.font.setFrame(3);
                if (Game.playerName.length() < 3) {
                    Game.font.drawString(g, Game.strings[529], Game.maxWidth, 240 - Game.font.getBaseHeight(), 2);
                }
                Game.font.setFrame(0);
                // The hint scrolls every frame even when it is not drawn; with hint text 100
                // pixels wide, it wraps to 240 once maxWidth is below -100.
                Game.maxWidth -= 2;
                if (Game.maxWidth < -Game.font.measureWidth(Game.strings[529])) {
                    Game.maxWidth = 240;
                }
                return;
            }
            case 1: {
                text = Game.caseMode == 0 ? Game.strings[58] : Game.strings[57];
                textWidth = Game.font.measureWidth(text);
                Game.font.drawString(g, text, centerX, centerY, 3);
                if (index == Game.selectedIndex) {
                    int n3 = menuSprite.getModuleWidth(menuSprite.getModuleIndex(9, 0));
                    // The arrow modules are placed one character width outside the text, with the
                    // left arrow moved further left by its own width.
                    int leftX = centerX - (textWidth >> 1) - Game.font.getCharWidth(0) - n3;
                    int rightX = centerX + (textWidth >> 1) + Game.font.getCharWidth(0);
                    menuSprite.drawModuleAnchored(g, 9, 0, leftX, centerY, 0, 0, 0);
                    menuSprite.drawModuleAnchored(g, 10, 0, rightX, centerY, 0, 0, 0);
                }
                return;
            }
            case 2: {
                text = Game.strings[Game.answerTable[Game.answerSlot]];
                textWidth = Game.font.measureWidth(text);
                centerX = 120;
                // The answer row is always centred at x 120 and 30 pixels below the row top,
                // ignoring the values computed above, and its arrows are pulled 5 pixels inward.
                centerY = y + 30;
                Game.font.drawString(g, text, centerX, centerY, 3);
                if (index == Game.selectedIndex) {
                    int n4 = menuSprite.getModuleWidth(menuSprite.getModuleIndex(9, 0));
                    int leftX = centerX - (textWidth >> 1) - Game.font.getCharWidth(0) - n4 + 5;
                    int rightX = centerX + (textWidth >> 1) + Game.font.getCharWidth(0) - 5;
                    menuSprite.drawModuleAnchored(g, 9, 0, leftX, centerY, 0, 0, 0);
                    menuSprite.drawModuleAnchored(g, 10, 0, rightX, centerY, 0, 0, 0);
                }
            }
        }
    }

    // =========================================================================
    // Resource Management
    // =========================================================================

    private void loadResources() {
        int i;
        // Each group loads only while its field is null, so repeated calls reuse the loaded
        // images; the archive is opened before its images are read and closed after.
        if (Game.backgroundImage == null) {
            Game.loadArchive("/EP");
            Game.backgroundImage = Game.loadImage(0, 0);
            // The frame is prepared before releaseRawData, since the raw data is no longer kept
            // afterwards, and the prepared sheet is then wrapped in an AnimationPlayer.
            Game.backgroundImage.prepareFrame(0, 0, -1, -1);
            Game.backgroundImage.releaseRawData();
            Game.bgRenderer = new AnimationPlayer(Game.backgroundImage);
            closeStream();
        }
        if (Game.bnSprites == null) {
            Game.bnSprites = new SpriteSheet[3];
            Game.loadArchive("/BN");
            for (i = 0; i < 3; ++i) {
                // The three images are taken from consecutive indices 0 to 2 of the same archive.
                Game.bnSprites[i] = Game.loadImage(0 + i, 0);
            }
            closeStream();
        }
    }

}
