/*
 * A full-screen 240x320 Canvas that runs the screens, menus, message pages and card-board setup of
 * a game, with nearly all state kept in static fields. Key events become bits through keyToMask,
 * and per-screen handlers test those bits with isKeyHeld, then move between screens with setScreen
 * or between play states with setState. pushState and restoreSelection save the menu selection
 * around a two-button confirmation screen. The message and end phases step through numbered
 * phases, one page of lines per confirm press. shuffleBoard picks a random revealed cell and
 * shuffles the cell labels for a new round.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Every screen, key and board field except audienceAnim, audienceSecondAnim and pausedFlag is
 * static, so all instances share one set of game state.
 */
public final class DisplayState extends Canvas implements Runnable {
    private static Display display;
    private static long startTime;
    /**
     * When true, entering play state 5 through setState also stops all audio.
     */
    private static boolean paused;
    private static String[] messages;
    private static int stateTimer;
    /**
     * Index of the highlighted row or button on the active screen; setScreen resets it to 0, and
     * pushState saves it in hintCount.
     */
    private static int cursor;
    /**
     * Holds the saved cursor while the confirmation screen is open; restoreSelection copies it
     * back and then sets it to 0.
     */
    private static int hintCount;
    private static Random random;
    /**
     * Number of message lines skipped per confirm press; paging stops once scrollOffset2 +
     * pageStep reaches messages.length.
     */
    private static int pageStep;
    private static int scrollOffset2;
    private static SpriteSheet textRenderer;
    private static boolean soundEnabled;
    private static boolean flagD;
    private static SpriteSheet mmgSprite;
    private static SpriteSheet bigFont;
    private static SpriteSheet hbSprite;
    private static SpriteSheet backgroundImage;
    private static SpriteAnimator activeSprite;
    private static SpriteSheet backgroundSprite3;
    private static SpriteSheet boardImageAlt;
    private static SpriteAnimator boardTiles;
    private static SpriteAnimator boardTilesAlt;
    private static SpriteSheet imgThumbsup;
    private static SpriteSheet boardImage;
    private static SpriteSheet cursorImage;
    private static SpriteSheet cardSprite;
    private static SpriteAnimator carTitle;
    private static SpriteAnimator bottomArrow;
    private static SpriteSheet mmSprite;
    private static SpriteSheet backSprite;
    private static SpriteSheet audienceSprite;
    private SpriteAnimator audienceAnim;
    private static SpriteSheet arrowSprites;
    private SpriteAnimator audienceSecondAnim;
    private static int nextScreen;
    /**
     * Set by shuffleBoard: the card value of the randomly opened cell, its 0-based index, and that
     * index plus one (lastEnd), which is inserted into the round message.
     */
    private static int lastTile;
    private static int lastIndex;
    private static int lastEnd;
    private static int difficulty;
    /**
     * cardsLeft starts from the first entry, 6; the static block can read this because static
     * initializers run in textual order and this array comes before it.
     */
    private static final int levelSizes[] = {
        6, 5, 4, 3, 1, 1, 1, 1, 1
    };
    private static int cardsLeft;
    private static int gameMode;
    /**
     * Screen id and play state captured by pushState when the confirmation screen opens.
     */
    private static int pendingAction;
    private static int pendingSubAction;
    /**
     * Saved cursorX and cursorMode during confirmation; -1 means nothing is saved.
     */
    private static int menuX;
    private static int menuY;
    /**
     * String index of the confirmation text; a negative value draws only the buttons.
     */
    private static int menuChoice;
    private static int screenState;
    /**
     * keyPressed ORs bits into keysState, and isKeyHeld tests heldKeys or keysPressed; keyReleased
     * clears a bit from keysState only if it is in heldKeys, otherwise it records the bit in
     * releasedKeys.
     */
    private static int heldKeys;
    private static int keysPressed;
    private static int keysState;
    private static int releasedKeys;
    /**
     * Action ids for the four-row menu handled by handleInput3; optionTextIds gives the string
     * index drawn on each row.
     */
    private static int menuItems[];
    private static int optionTextIds[];
    private static int pendingTarget;
    /**
     * handleLevelInput wraps currentLevel over bonusSlots.length and indexes costTable with it, so
     * costTable needs at least that many entries.
     */
    private static int costTable[];
    private static int bonusSlots[];
    private static long totalScore;
    private static int currentLevel;
    private static int flashTimer;
    private static int blinkTimer;
    private static int lastInput;
    private boolean pausedFlag;
    private static int fadeTimer;
    private static boolean needsRedraw;
    private static int fadeAlpha;
    private static int cursorRow;
    private static int animTarget;
    private static int modeLevel;
    private static int randomPick;
    private static int maxScore;
    private static int bonusCount;
    private static int animFrames;
    /**
     * shuffleBoard indexes cardRevealed, cardValues and cellLabelIndex with a random 0..23, so
     * they need at least 24 entries; cellHidden is indexed by card value instead.
     */
    private static boolean cardRevealed[];
    private static boolean cellHidden[];
    private static int cardValues[];
    private static int cellLabelIndex[];
    private static int moveCounter;
    private static int deckSize;
    private static int gridRow;
    private static int digitIndex;
    private static int collisionCount;
    /**
     * Rows of 1-based cell numbers; setState subtracts 1 before it indexes cardRevealed and
     * cardValues.
     */
    private static final int cellRows[][];
    private static boolean dirty2;
    private static int idleTimer;
    private static int dialogType;
    private static boolean autoScroll;
    private static long coins;
    private static int initialLives;
    private static int lastSubState;
    private static int bonusTimer;
    private static int screenBackup;
    private static int actionTimer;
    private static int cursorMode;
    private static int cursorX;
    private static String playerName;
    private static int soundMode;
    private static int charSetIndex;
    private static int baseCells[];
    private static boolean gameOver;
    private static int nextMenuState;
    private static boolean isTutorial;
    private static int bestLevel;
    private static String player2Name;
    private static int altLocale;
    private static int backScreen;
    private static int confirmScreen;
    private static String pendingName;
    private static int delayC;
    private static int delayD;
    private static int delayE;
    private static String strings[];

    /**
     * Every screen change resets actionTimer and cursor and sets dirty2. Entering screen 6, or
     * screen 7 from any screen other than 6, restores bonusTimer from screenBackup. Screen 45
     * starts the cursor at bestLevel: for example, bestLevel 3 gives cursorX 3 and cursorMode 0,
     * while bestLevel 8 gives cursorX 0 and cursorMode 8.
     */
    private static void setScreen(int screen) {
        if (screen == 7 && screenState != 6 || screen == 6) {
            bonusTimer = screenBackup;
        }
        actionTimer = 0;
        cursor = 0;
        screenState = screen;
        dirty2 = true;
        if (screen == 7) {
            cursorX = 0;
            cursorMode = 1;
        } else
        if (screen == 45) {
            cursor = bestLevel;
            if (bestLevel < 7) {
                cursorX = cursor;
                cursorMode = 0;
            } else {
                cursorX = 0;
                cursorMode = cursor;
            }
        }
    }

    private static void fillWhite(Graphics graphics) {
        graphics.setColor(0xffffff);
        // Covers the whole 240x320 area.
        graphics.fillRect(0, 0, 240, 320);
    }

    private static void fillBlack(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Falls back to a black fill when the sprite is not loaded, so drawing works before sprites
     * load; drawOverlay and drawTitle follow the same pattern.
     */
    private static void drawBackground(Graphics graphics) {
        if (mmSprite != null) {
            mmSprite.drawFrame(graphics, 0, 0, 120, 160, 0, 0, 0);
        } else {
            fillBlack(graphics);
        }
    }

    private static void drawBackdrop(Graphics graphics) {
        drawBackground(graphics);
    }

    private static void drawCenteredText(Graphics graphics, String s, int i) {
        // x 120 is the horizontal centre of the 240-pixel width.
        textRenderer.drawString(graphics, s, 120, i, 1);
    }

    private static void drawShadowPanel(Graphics graphics) {
        // Only audienceSprite is checked for null, but arrowSprites is drawn too, so both must be
        // loaded together.
        if (audienceSprite != null) {
            arrowSprites.drawFrame(graphics, 3, 0, 0, 0, 0, 0, 0);
            audienceSprite.drawFrame(graphics, 3, 0, 0, 0, 0, 0, 0);
        } else {
            fillBlack(graphics);
        }
    }

    private static void drawSplash2(Graphics graphics) {
        hbSprite.drawImage(graphics, 0, 120, 160, 0, 0, 0);
    }

    private static void drawOverlay(Graphics graphics) {
        if (backSprite != null) {
            backSprite.drawFrame(graphics, 0, 0, 120, 160, 0, 0, 0);
        } else {
            fillBlack(graphics);
        }
    }

    private static void drawTitle(Graphics graphics) {
        if (mmgSprite != null) {
            mmgSprite.drawFrame(graphics, 0, 0, 120, 160, 0, 0, 0);
        } else {
            fillBlack(graphics);
        }
    }

    // Opens the confirmation screen, remembering the current selection so it can be restored.
    private static void pushState(int i, int j) {
        // A negative screen or message id leaves all state unchanged.
        if (i < 0 || j < 0) {
            return;
        }
        screenState = 27;
        pendingAction = i;
        pendingSubAction = blinkTimer;
        menuChoice = j;
        // cursor, cursorX and cursorMode are saved so that restoreSelection can bring the menu
        // back exactly as it was.
        hintCount = cursor;
        menuX = cursorX;
        menuY = cursorMode;
        // For these message ids the second button, index 1, starts highlighted; for all others it
        // is the first.
        if (menuChoice == 27 || menuChoice == 25 || menuChoice == 28 || menuChoice == 334 || menuChoice == 172 || menuChoice == 533) {
            cursor = 1;
        } else {
            cursor = 0;
        }
    }

    /**
     * After the values are copied back, the save slots return to 0, -1 and -1. A second call
     * without a new pushState therefore sets the cursor to 0 and both coordinates to -1.
     */
    private static void restoreSelection() {
        cursor = hintCount;
        cursorX = menuX;
        cursorMode = menuY;
        hintCount = 0;
        menuX = -1;
        menuY = -1;
    }

    private static void drawMessageScreen(Graphics graphics) {
        drawBackground(graphics);
        drawHeader(graphics);
        // Draws four one-pixel edges, at y 80 and 179 and at x 10 and 236, around an inner 225x98
        // fill that starts at (11,81).
        fillPattern(0x7fffffff);
        fillClipped(graphics, 11, 80, 225, 1);
        fillPattern(0x7fffffff);
        fillClipped(graphics, 11, 179, 225, 1);
        fillPattern(0x7fffffff);
        fillClipped(graphics, 10, 80, 1, 100);
        fillPattern(0x7fffffff);
        fillClipped(graphics, 236, 80, 1, 100);
        fillPattern(0x7f000000);
        fillClipped(graphics, 11, 81, 225, 98);
        if (menuChoice >= 0) {
            String s = strings[menuChoice];
            // playerName is substituted into strings[309] before strings[310] is appended, so the
            // placeholders in the appended text receive pendingName.
            if (menuChoice == 309) {
                s = replaceAll(s, "$$$", playerName);
                s = replaceAll(s + strings[310], "$$$", pendingName);
            }
            String s1 = textRenderer.wrapText(s, 227);
            textRenderer.setStyle(3);
            textRenderer.drawSubstring(graphics, s1, 122, 130, 3, 0, s1.length());
            textRenderer.setStyle(0);
        }
        // Two buttons are stacked from y 200, each one button height plus 15 pixels below the
        // last; with a height of 30 they sit at 200 and 245. The highlighted button gets the title
        // bar and frame 4, and its label is centred at l + k/2.
        int j = cardSprite.getFrameWidth(cardSprite.getFrameIndex(3, 0));
        int k = cardSprite.getFrameHeight(cardSprite.getFrameIndex(3, 0));
        for (int i = 0; i < 2; i++) {
            int l = 200 + i * (k + 15);
            if (i == cursor) {
                drawTitleBar(graphics, l, j, k);
                cardSprite.drawFrame(graphics, 4, 0, 120, l, 0, 0, 0);
            } else {
                cardSprite.drawFrame(graphics, 3, 0, 120, l, 0, 0, 0);
            }
            if (i == 0) {
                textRenderer.drawString(graphics, strings[47], 120, l + (k >> 1), 3);
            } else {
                textRenderer.drawString(graphics, strings[48], 120, l + (k >> 1), 3);
            }
        }

        drawSoftKeys(graphics, 40, 46);
    }

    protected final void keyPressed(int i) {
        // Codes with no mapping add 0, so they have no effect.
        keysState |= keyToMask(i);
    }
    
    /**
     * Repeat events add no bits; only press and release change the masks.
     */
    protected final void keyRepeated(int i) {
    }

    protected final void keyReleased(int i) {
        int j = keyToMask(i);
        if ((heldKeys & j) != 0) {
            keysState &= ~j;
        } else {
            releasedKeys |= j;
        }
    }

    // Maps a key code to its bit in the key masks.
    private static int keyToMask(int i) {
        // Negative codes are made positive first, so -1 and 1 both give 1024.
        if (i < 0) {
            i = -i;
        }
        // Digits map to single bits in digit order, from '0' to 1 up to '9' to 512. Codes 1 to 7
        // map to 1024 through 0x10000, '*' and '#' map to 0x40000 and 0x80000, and anything else
        // maps to 0.
        switch (i) {
        case 35: // '#'
            return 0x80000;

        case 42: // '*'
            return 0x40000;

        case 49: // '1'
            return 2;

        case 50: // '2'
            return 4;

        case 52: // '4'
            return 16;

        case 53: // '5'
            return 32;

        case 54: // '6'
            return 64;

        case 56: // '8'
            return 256;

        case 48: // '0'
            return 1;

        case 51: // '3'
            return 8;

        case 55: // '7'
            return 128;

        case 57: // '9'
            return 512;

        case 1:
        case -1:
            return 1024;

        case 2:
        case -2:
            return 2048;

        case 3:
        case -3:
            return 4096;

        case 4:
        case -4:
            return 8192;

        case 5:
        case -5:
            return 16384;

        case 6:
        case -6:
            return 32768;

        case 7:
        case -7:
            return 0x10000;
        }
        return 0;
    }

    /**
     * The mask may combine several keys and matches if any one of them is set; a mask of -1
     * matches any key.
     */
    private static boolean isKeyHeld(int mask, boolean held) {
        if (held) {
            if ((mask & heldKeys) != 0) {
                return true;
            }
        } else {
            if ((mask & keysPressed) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Zeroes the held, pressed and state masks; releasedKeys keeps its bits.
     */
    private static void clearKeys() {
        int unused = -1;
        int savedHeld = heldKeys;
        heldKeys = 0;
        int savedPressed = keysPressed;
        keysPressed = 0;
        int savedState = keysState;
        keysState = 0;
    }

    private static void checkIdleTimeout() {
        if (screenState == 9) {
            return;
        }
        // The first screen moves on to screen 1 once 3000 ms have passed since startTime; screen 9
        // never times out.
        if (screenState == 0 && System.currentTimeMillis() - startTime > 3000L) {
            setScreen(1);
        }
    }

    private static void drawLevelMenu2(Graphics graphics) {
        // Rows start at y 80, each one button height plus 3 pixels below the last; with a height
        // of 30 the four rows sit at 80, 113, 146 and 179 and bottomArrow at 212. carTitle sits
        // one frame-11 height plus 5 pixels above the first row.
        int i = cardSprite.getFrameHeight(cardSprite.getFrameIndex(11, 0));
        int j = cardSprite.getFrameHeight(cardSprite.getFrameIndex(4, 0));
        int k = cardSprite.getFrameWidth(cardSprite.getFrameIndex(4, 0));
        for (int l = 0; l < optionTextIds.length; l++) {
            int i1 = 80 + (j + 3) * l;
            if (l == cursor) {
                drawTitleBar(graphics, i1, k, j);
                cardSprite.drawFrame(graphics, 4, 0, 120, i1, 0, 0, 0);
            } else {
                cardSprite.drawFrame(graphics, 3, 0, 120, i1, 0, 0, 0);
            }
            textRenderer.drawString(graphics, strings[optionTextIds[l]], 120, i1 + (j >> 1), 3);
        }

        carTitle.setAnimation(11, 0);
        carTitle.setPosition(120, 80 - i - 5);
        carTitle.paint(graphics);
        bottomArrow.setAnimation(12, 0);
        bottomArrow.setPosition(120, 80 + (j + 3) * optionTextIds.length);
        bottomArrow.paint(graphics);
    }

    private void handleInput3() {
        // 1028 combines code 1 (1024) with '2' (4), and 4112 combines code 3 (4096) with '4' (16).
        // The cursor moves back one row and wraps from 0 to the last row.
        if (isKeyHeld(1028, false) || isKeyHeld(4112, false)) {
            cursor--;
            if (cursor < 0) {
                cursor = menuItems.length - 1;
            }
            playSound(19);
        } else if (isKeyHeld(2304, false) || isKeyHeld(8256, false)) {
            cursor++;
            if (cursor >= menuItems.length) {
                cursor = 0;
            }
            playSound(19);
        }
        // 49184 combines codes 6 and 5 with '5', and any of them selects the highlighted row's
        // action.
        if (isKeyHeld(49184, false)) {
            playSound(20);
            switch (menuItems[cursor]) {
            case 0: // '\0'
                nextMenuState = 1;
                // An empty slot is found before screen 8 opens, with nextMenuState set to 1.
                findEmptySlot();
                setScreen(8);
                return;

            case 1: // '\001'
                resetSelection();
                setScreen(44);
                break;

            case 2: // '\002'
                // With flagD set, state 31 is entered with follow-up screens: delayD is 34 when
                // coins and totalScore are both zero or less, otherwise 32 followed by delayE 34.
                // All return targets are 29.
                if (flagD) {
                    changeState(31);
                    if (coins <= 0L && totalScore <= 0L) {
                        delayD = 34;
                    } else {
                        delayD = 32;
                        delayE = 34;
                    }
                    backScreen = 29;
                    delayC = 29;
                    confirmScreen = 29;
                } else {
                    // Without flagD, screen 11 opens with pendingTarget 29.
                    pendingTarget = 29;
                    setScreen(11);
                }
                return;

            case 3: // '\003'
                flashTimer = 240;
                currentLevel = 0;
                setScreen(30);
                break;
            }
            return;
        }
        // Code 7 (0x10000) returns to screen 7 and starts music track 0.
        if (isKeyHeld(65536, false)) {
            setScreen(7);
            playMusic(0, 1);
        }
    }

    private static void handleLevelInput() {
        // The else-if chain lets only one key group act per call. currentLevel wraps within
        // bonusSlots.length in both directions.
        if (isKeyHeld(4112, false)) {
            currentLevel--;
            if (currentLevel < 0) {
                currentLevel = bonusSlots.length - 1;
            }
            playSound(19);
        } else if (isKeyHeld(8256, false)) {
            currentLevel++;
            if (currentLevel > bonusSlots.length - 1) {
                currentLevel = 0;
            }
            playSound(19);
        } else if (isKeyHeld(49184, false)) {
            // Opens confirmation message 172 only if coins cover costTable[currentLevel];
            // pushState starts that confirmation on its second button.
            if (coins >= costTable[currentLevel]) {
                pushState(screenState, 172);
                playSound(20);
            }
        } else if (isKeyHeld(65536, false)) {
            setScreen(29);
            playSound(21);
        }
    }

    private static void setState(int state) {
        // Entering state 2 or 8 searches for a target cell, except when the previous state was 5,
        // or was 3 in game mode 1. The search goes row by row from row 0 and picks the first cell
        // that is not revealed and whose value differs from lastTile. It stores the row in gridRow
        // and the position in digitIndex. The scan wraps to row 0 and only stops on a match, so at
        // least one such cell must exist.
        if ((state == 2 || state == 8) && blinkTimer != 5 && (blinkTimer != 3 || gameMode != 1)) {
            boolean flag = false;
            int i = 0;
            int j = 0;
            while (!flag) {
                for (; i < cellRows[j].length; i++) {
                    if (!cardRevealed[cellRows[j][i] - 1] && lastTile != cardValues[cellRows[j][i] - 1]) {
                        gridRow = j;
                        digitIndex = i;
                        flag = true;
                        break;
                    }
                }

                i = 0;
                if (++j >= cellRows.length) {
                    j = 0;
                }
            }
        }
        if (state == 13) {
            fadeAlpha = 0;
        }
        dirty2 = true;
        // lastInput keeps the previous state before blinkTimer takes the new one.
        lastInput = blinkTimer;
        blinkTimer = state;
        if (paused && blinkTimer == 5) {
            stopAllAudio();
        }
    }


    /**
     * Turns a pending needsRedraw into pausedFlag once, then enters state 5 with the first item
     * highlighted.
     */
    private void resumeGame() {
        cursor = 0;
        if (needsRedraw) {
            pausedFlag = true;
            needsRedraw = false;
        }
        setState(5);
    }

    private void updateMessagePhase() {
        // Phase 0 waits until audienceAnim finishes, then moves to phase 2 with the first message:
        // strings[337] with player2Name in the tutorial, otherwise strings[187 + cursorRow] with
        // playerName.
        if (fadeTimer == 0) {
            if (lastSubState != 1) {
                playMusic(1, 1);
            }
            audienceSecondAnim.setAnimation(1, 1);
            audienceAnim.setAnimation(1, 1);
            if (audienceAnim.isFinished()) {
                fadeTimer = 2;
                animFrames = 14;
                activeSprite.reset();
                activeSprite.setAnimation(animFrames, 1);
                
                String s, s1;
                if (isTutorial) {
                    s = strings[337];
                } else {
                    s = strings[187 + cursorRow];
                }
                
                if (isTutorial) {
                    s1 = replaceAll(s, "$$$", player2Name);
                } else {
                    s1 = replaceAll(s, "$$$", playerName);
                }

                showMessage(-1, s1, 220, 2);
            }
        } else if (fadeTimer == 1) {
            // fadeAlpha is reduced by 30 per call, and this phase moves to phase 2 once it goes
            // below zero.
            if ((fadeAlpha -= 30) < 0) {
                fadeTimer = 2;
                animFrames = 14;
                activeSprite.reset();
                activeSprite.setAnimation(animFrames, 1);
                
                String s1 = strings[187 + cursorRow];
                
                if (isTutorial) {
                    s1 = replaceAll(s1, "$$$", player2Name);
                } else {
                    s1 = replaceAll(s1, "$$$", playerName);
                }

                showMessage(-1, s1, 220, 2);
            }
        }
        else if (isKeyHeld(32768, false)) {
            resumeGame();
        } else if (isKeyHeld(16416, false)) {
            playSound(8);
            if (scrollOffset2 + pageStep < messages.length) {
                activeSprite.reset();
                activeSprite.setAnimation(animFrames, 1);
                scrollOffset2 += pageStep;
            }
            else {
                stateTimer = 0;
                
                if (isTutorial) {
                    // The tutorial goes 2, then 3, then a shuffle that sets 7, then 8, then 9, and
                    // any later phase starts the game.
                    if (fadeTimer == 2) {
                        showMessage(338, "", 206, 2);
                        fadeTimer = 3;
                    } else if (fadeTimer == 3) {
                        shuffleBoard();
                        fadeTimer = 7;
                    } else if (fadeTimer == 7) {
                        showMessage(339, "", 206, 2);
                        fadeTimer = 8;
                    } else if (fadeTimer == 8) {
                        showMessage(340, "", 206, 2);
                        fadeTimer = 9;
                    } else {
                        startNewGame2();
                    }
                    // The text animation restarts except just after the shuffle, when fadeTimer is
                    // 7, so the board animation started by shuffleBoard keeps playing.
                    if (fadeTimer != 7 && fadeTimer <= 9) {
                        animFrames = 14;
                        activeSprite.reset();
                        activeSprite.setAnimation(animFrames, 1);
                    }
                } else {
                    if (fadeTimer < 9) {
                        if (fadeTimer == 2) {
                            String s, s1;
                            s = strings[188 + cursorRow];
                            s1 = replaceAll(s, "$$$", playerName);
                            showMessage(-1, s1, 220, 2);
                        }
                        else if (fadeTimer == 3) {
                            showMessage(189 + cursorRow, "", 206, 2);
                        }
                        else if (fadeTimer == 4) {
                            showMessage(190 + cursorRow, "", 206, 2);
                        }
                        else if (fadeTimer == 5) {
                            showMessage(191 + cursorRow, "", 206, 2);
                        }
                        else if (fadeTimer == 6) {
                            shuffleBoard();
                        }
                        else if (fadeTimer == 7) {
                            showMessage(192 + cursorRow, "", 206, 2);
                        }
                        else if (fadeTimer == 8) {
                            if (isTutorial) {
                                showMessage(340, "", 206, 2);
                            } else {
                                showMessage(193 + cursorRow, "", 206, 2);
                            }
                        }
                        
                        // Each press shows the message for the current phase and then increments
                        // it; the shuffle at 6 becomes 7, so the restart is skipped. From phase 9
                        // on, the game starts.
                        if (++fadeTimer != 7) {
                            animFrames = 14;
                            activeSprite.reset();
                            activeSprite.setAnimation(animFrames, 1);
                        }
                    } else {
                        startNewGame2();
                    }
                }
            }
            stateTimer = 0;
        }
        advanceCursor();
    }

    private static void shuffleBoard() {
        // Resets the round counters, then opens one random cell from 0 to 23: Math.abs of nextInt
        // % 24 lies in that range.
        maxScore = 0;
        gameOver = false;
        difficulty = 1;
        cardsLeft = levelSizes[0];
        moveCounter = 0;
        deckSize = 0;
        stateTimer = 0;
        initialLives = 5;
        lastTile = -1;
        int i = Math.abs(random.nextInt() % 24);
        collisionCount = 0;
        cardRevealed[i] = true;
        // The opened cell's card value is marked in cellHidden, which is indexed by value rather
        // than by cell.
        cellHidden[cardValues[i]] = true;
        lastTile = cardValues[i];
        lastIndex = i;
        lastEnd = i + 1;
        buildGridLayout();
        // Labels are copied from baseCells, and the opened cell's label is swapped with the one at
        // charSetIndex.
        System.arraycopy(baseCells, 0, cellLabelIndex, 0, cellLabelIndex.length);
        int j = cellLabelIndex[lastIndex];
        cellLabelIndex[lastIndex] = cellLabelIndex[charSetIndex];
        cellLabelIndex[charSetIndex] = j;
        int k = 0;
        for (int l = 0; l < cellLabelIndex.length; l++) {
            if (l == lastIndex) {
                continue;
            }
            // Random swaps skip lastIndex on both sides, so the opened cell keeps its label; a
            // draw that hits lastIndex just skips that swap.
            if ((k = Math.abs(random.nextInt() % 24)) == lastIndex) {
                continue;
            }
            j = cellLabelIndex[l];
            cellLabelIndex[l] = cellLabelIndex[k];
            cellLabelIndex[k] = j;
        }

        messages = null;
        randomPick = Math.abs(random.nextInt() % 6);
        String s;
        // Inserts the 1-based cell number: lastIndex 5 gives "6".
        s = replaceAll(strings[201], "###", lastEnd + "");
        showMessage(-1, s, 220, 2);
        stateTimer = 0;
        int l1 = 0;
        // The tutorial picks the board animation by altLocale, and normal play by soundMode; the
        // value 1 selects boardTiles.
        if ((isTutorial ? altLocale : soundMode) == 1) {
            boardTiles.reset();
            boardTiles.setAnimation(0, 1);
        } else {
            boardTilesAlt.reset();
            boardTilesAlt.setAnimation(0, 1);
        }
    }

    /**
     * State 9 for the tutorial, otherwise state 2, which runs the target-cell search in setState.
     * It then loads strings[78] split to width 214, paged two lines at a time from the top.
     */
    private static void startNewGame2() {
        needsRedraw = false;
        modeLevel = 1;
        if (isTutorial) {
            setState(9);
        } else {
            setState(2);
        }
        pageStep = 2;
        scrollOffset2 = 0;
        messages = null;
        messages = bigFont.splitLines(strings[78], 214);
        autoScroll = false;
        idleTimer = 321;
        nextScreen = 3;
    }

    private static void updateEndPhase() {
        // Phase 0 lowers fadeAlpha by 30 per call until it goes below zero, then starts music
        // track 5.
        if (animTarget == 0) {
            if ((fadeAlpha -= 30) < 0) {
                bonusCount = 0;
                animTarget = 1;
                playMusic(5, 1);
            }
        } else if (animTarget == 1) {
            // bonusCount grows by 8 per call up to 78: 0, 8 and so on to 72, then 78, which takes
            // ten calls. Any key moves on to phase 2.
            if ((bonusCount += 8) >= 78) {
                bonusCount = 78;
            }
            if (isKeyHeld(-1, false)) {
                animTarget = 2;
            }
        } else if (animTarget == 2) {
            // Once bonusCount falls below zero, strings[218] is shown with ### replaced by
            // strings[231 + difficulty - 2]; for example, difficulty 2 uses strings[231].
            if ((bonusCount -= 8) < 0) {
                animTarget = 3;
                String s, s1;
                stateTimer = 0;
                animFrames = 14;
                activeSprite.reset();
                activeSprite.setAnimation(animFrames, 1);
                s = strings[218];
                s1 = replaceAll(s, "###", strings[231 + (difficulty - 2)]);
                showMessage(-1, s1, 206, 2);
            }
        } else if (animTarget == 3) {
            if (isKeyHeld(16416, false)) {
                playSound(8);
                stateTimer = 0;
                if (scrollOffset2 + pageStep < messages.length) {
                    activeSprite.reset();
                    activeSprite.setAnimation(animFrames, 1);
                    scrollOffset2 += pageStep;
                } else if (difficulty > 1) {
                    animTarget = 5;
                    animFrames = 14;
                    activeSprite.reset();
                    activeSprite.setAnimation(animFrames, 1);
                    if (isTutorial) {
                        showMessage(340 + (difficulty - 1), "", 206, 2);
                    } else {
                        showMessage(220, "", 206, 2);
                    }
                } else {
                    animTarget = 4;
                    if (soundMode == 1) {
                        boardTiles.reset();
                        boardTiles.setAnimation(0, 1);
                    } else {
                        boardTilesAlt.reset();
                        boardTilesAlt.setAnimation(0, 1);
                    }
                    randomPick = Math.abs(random.nextInt() % 4);
                    showMessage(-1, replaceAll(strings[201 + randomPick], "###", "" + lastEnd), 206, 2);
                }
            }
        } else if (animTarget == 4) {
            if (isKeyHeld(16416, false)) {
                playSound(8);
                stateTimer = 0;
                if (scrollOffset2 + pageStep < messages.length) {
                    // In phase 4, each new page also restarts the board animation.
                    if (soundMode == 1) {
                        boardTiles.reset();
                        boardTiles.setAnimation(0, 1);
                    } else {
                        boardTilesAlt.reset();
                        boardTilesAlt.setAnimation(0, 1);
                    }
                    scrollOffset2 += pageStep;
                } else {
                    animTarget = 5;
                    animFrames = 14;
                    activeSprite.reset();
                    activeSprite.setAnimation(animFrames, 1);
                    if (isTutorial) {
                        showMessage(340 + (difficulty - 1), "", 206, 2);
                    } else {
                        showMessage(220, "", 206, 2);
                    }
                }
            }
        } else if (animTarget == 5 && isKeyHeld(16416, false)) {
            playSound(8);
            stateTimer = 0;
            if (scrollOffset2 + pageStep < messages.length) {
                activeSprite.reset();
                activeSprite.setAnimation(animFrames, 1);
                scrollOffset2 += pageStep;
            } else {
                // After the closing pages, the message list is dropped and the next level is set
                // up.
                messages = null;
                setupLevel();
            }
        }
        // From phase 3 on, code 6 pauses into state 5 with the cursor reset.
        if (animTarget >= 3 && isKeyHeld(32768, false)) {
            cursor = 0;
            setState(5);
        }
    }

    static {
        // screenState starts at 0, which checkIdleTimeout leaves after 3000 ms. menuItems 0 to 3
        // select the cases in handleInput3, and the -1 values mark the empty save and pending
        // slots.
        startTime = System.currentTimeMillis();
        paused = false;
        stateTimer = 0;
        cursor = 0;
        hintCount = 0;
        random = new Random();
        pageStep = 2;
        scrollOffset2 = 0;
        textRenderer = null;
        soundEnabled = false;
        flagD = false;
        mmgSprite = null;
        bigFont = null;
        hbSprite = null;
        backgroundImage = null;
        activeSprite = null;
        backgroundSprite3 = null;
        boardImageAlt = null;
        boardTiles = null;
        boardTilesAlt = null;
        imgThumbsup = null;
        boardImage = null;
        cursorImage = null;
        cardSprite = null;
        carTitle = null;
        bottomArrow = null;
        mmSprite = null;
        backSprite = null;
        audienceSprite = null;
        arrowSprites = null;
        nextScreen = 1;
        lastTile = -1;
        lastIndex = -1;
        lastEnd = -1;
        difficulty = 1;
        cardsLeft = levelSizes[0];
        gameMode = 1;
        pendingAction = -1;
        pendingSubAction = -1;
        menuX = -1;
        menuY = -1;
        menuChoice = -1;
        screenState = 0;
        menuItems = (new int[] {
            0, 1, 2, 3
        });
        optionTextIds = (new int[] {
            453, 450, 451, 452
        });
        pendingTarget = -1;
    }
}
