/*
 * Runs a game on a 240x320 MIDP canvas as a set of numbered screens (currentScreen) and, inside
 * play, numbered game states (gameState), all held in static fields that every part of the class
 * reads and writes. Key callbacks turn key codes into bit masks, and the input handlers test those
 * masks through testKey to move menu cursors, page dialogue text and start screen changes.
 * changeScreen, pushScreen and popSelection switch screens and save or restore the menu cursor
 * around a confirmation dialog. The scripted intro (handleSideToggle), the card deal (setupBoard)
 * and the ending (updateEndSequence) each step a phase counter and page wrapped text two lines at
 * a time. The drawing helpers paint layered sprites at fixed coordinates and fall back to plain
 * black when an optional layer is not loaded.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Almost every field is static, so all instances of this canvas share one game state and one set
 * of key masks.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Set elsewhere; checkTimeout measures the time on screen 0 from this value.
     */
    private static long startTime = 0L;
    private static boolean musicOn = false;
    /**
     * Wrapped message lines shown a page at a time; offset is the first line shown and step is how
     * many lines each confirm press advances.
     */
    private static String[] lines;
    private static int idleTicks = 0;
    private static int selectedIndex = 0;
    private static int menuCounter = 0;
    private static Random random = new Random();
    private static int step = 2;
    /**
     * Paging only advances while offset + step < lines.length, so with 5 lines and step 2 the
     * offsets shown are 0, 2 and 4.
     */
    private static int offset = 0;
    private static ModularSprite textFont = null;
    private static int displayIndex = 0;
    private static boolean continuePlaying = false;
    private static ModularSprite titleLayer = null;
    private static ModularSprite buttonLayer = null;
    private static ModularSprite panelSprite = null;
    private static ModularSprite backgroundLayer2 = null;
    private static ModularSprite overlaySprite = null;
    private static AnimationPlayer cursor = null;
    private static ModularSprite tileSprite = null;
    private static ModularSprite femaleSpriteA = null;
    private static AnimationPlayer leftList = null;
    private static AnimationPlayer femaleAnim = null;
    private static ModularSprite iconLayer = null;
    private static ModularSprite hairSprite = null;
    private static ModularSprite arrowSprite = null;
    private static ModularSprite frameSprite = null;
    private static ModularSprite bodySprite = null;
    private static ModularSprite effectSprite = null;
    private static ModularSprite buttonSprite = null;
    private static AnimationPlayer bottomMenu = null;
    private static AnimationPlayer menuFooter = null;
    private static ModularSprite backdrop2 = null;
    private static ModularSprite buttonSprite2 = null;
    private static ModularSprite aboutLayer = null;
    private AnimationPlayer audienceAnim = null;
    private static ModularSprite cardSprite = null;
    private static int gameMode = 1;
    private static int currentSlot = -1;
    private static int currentTile = -1;
    private static int currentSlot2 = -1;
    private static int difficulty = 1;
    /**
     * Count table whose first entry, 6, is what setupBoard restores into baseLevel at the start of
     * each board.
     */
    private static final int[] levelCounts = { 6, 5, 4, 3, 1, 1, 1, 1, 1 };
    private static int baseLevel = levelCounts[0];
    private static int inputMode = 1;
    private static int cursorMode = 0;
    /**
     * pendingAction2, pendingArg, savedAnchorA, savedAnchorB and menuAction are filled by
     * pushScreen; popSelection restores the cursor from the anchors and menuCounter.
     */
    private static int pendingAction2 = -1;
    private static int pendingArg = -1;
    private static int savedAnchorA = -1;
    private static int savedAnchorB = -1;
    private static int menuAction = -1;
    private static int currentScreen = 0;
    /**
     * Key bit masks: keyPressed ORs bits into currentKeys, keyReleased clears a held bit or
     * records it in releasedKeys, and testKey reads heldKeys or pressedKeys.
     */
    private static int heldKeys;
    private static int pressedKeys;
    private static int currentKeys;
    private static int releasedKeys;
    /**
     * Parallel arrays: handleMainInput dispatches on menuOptions[selectedIndex], and
     * drawCardSelect draws labels[menuLabels[i]] as the text of button i.
     */
    private static int[] menuOptions = { 0, 1, 2, 3 };
    private static int[] menuLabels = { 453, 450, 451, 452 };
    private static int pendingScreen = -1;
    private static int[] costTable;
    private static int[] entries;
    private static long bestScore2;
    private static int cursorIndex;
    private static int scrollX;
    private static int gameState;
    private static int previousState;
    private boolean pendingExit = false;
    private static int phase;
    private static boolean animDone;
    private static int animOffset;
    private static int gameStarted;
    private static int endingPhase;
    private static int chosenCount;
    private static int lastLevelFlag;
    private static int roundScore;
    private static int startOffset;
    private static int avatar;
    private static int viewState;
    private static int animFrame;
    /**
     * Indexed by card position 0..23, while numberUsed is indexed by the value stored in cardIds
     * for that position.
     */
    private static boolean[] cardUsed;
    private static boolean[] numberUsed;
    private static int[] cardIds;
    private static int[] shuffledCards;
    private static int bonusLow;
    private static int bonusHigh;
    private static int foundRow;
    private static int colIndex;
    /**
     * Holds 1-based card positions; setState subtracts 1 before indexing cardUsed and cardIds.
     */
    private static final int[][] cardGroups;
    private static boolean cellDrawn;
    private static int frameDelay;
    private static boolean resultFlag;
    private int tickCounter = 0;
    private static long balance;
    private static int decayCount;
    private static int musicTrack;
    private static int comboTimer;
    private static int returnScreen;
    private static int dialogTimer;
    private static int menuStart;
    private static int itemOffset;
    private static String inputText;
    private static int caseMode;
    private static int lastSlot;
    /**
     * Source order that setupBoard copies into shuffledCards before shuffling, so it must be at
     * least as long as shuffledCards.
     */
    private static int[] alphabetTable;
    private static boolean hasMore;
    private static int setupMode;
    private static boolean altLanguage;
    private static int levelCount;
    private static String characterName;
    private static int characterIndex;
    private static int hairIndex;
    private static int hairSpriteId;
    private static int bodySpriteId;
    private static int frameSpriteId;
    private static int backState;
    private static int cancelState;
    private static String pendingName;
    private static int fallbackScreen;
    private static int goalD;
    private static int goalE;
    /**
     * Text table indexed by message id; entries may hold "$$$" or "###" markers that are replaced
     * before display.
     */
    private static String[] labels;
    /**
     * Look choices for the character: [0] frame or body palette, [1] hair or arrow element, [2]
     * hair or arrow palette, [3] tile or female sprite palette.
     */
    private static byte[] choiceBytes;

    /**
     * Switches to the screen numbered action and resets the list cursor; screen 6, or screen 7
     * entered from any screen other than 6, first copies returnScreen into comboTimer.
     */
    private static void changeScreen(int action) {
        if (action == 7 && currentScreen != 6 || action == 6) {
            comboTimer = returnScreen;
        }
        dialogTimer = 0;
        selectedIndex = 0;
        currentScreen = action;
        // Every screen change sets cursorMode to 3 and marks the view for redraw through
        // cellDrawn.
        cursorMode = 3;
        cellDrawn = true;
        if (action == 7) {
        	itemOffset = 0;
            menuStart = 1;
        } 
        else if (action == 45) {
            selectedIndex = levelCount;
            if (selectedIndex < 7) {
            	itemOffset = selectedIndex;
                menuStart = 0;
            } 
            else {
            	itemOffset = 0;
                menuStart = selectedIndex;
            }
        }
    }

    private static void drawWhiteBackground(Graphics graphics) {
        // Fills the whole 240x320 screen, the size assumed by every drawing helper here.
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);
    }

    private static void drawBlackBackground(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Paints the optional backdrop centred at (120, 160), or plain black when that sprite is not
     * loaded; drawLogo, drawSplash and drawTitle use the same fallback.
     */
    private static void drawBackdrop(Graphics graphics) {
        if (backdrop2 != null) {
            backdrop2.paintElement(graphics, 0, 0, 240 >> 1, 320 >> 1, 0, 0, 0);
            return;
        }
        drawBlackBackground(graphics);
    }

    /**
     * 240 >> 1 is 120, the horizontal centre of the screen.
     */
    private static void drawCenteredText(Graphics graphics, String string, int y) {
        textFont.paintText(graphics, string, 240 >> 1, y, 1);
    }

    private static void drawLogo(Graphics graphics) {
        if (aboutLayer != null) {
            aboutLayer.paintElement(graphics, 3, 0, 0, 0, 0, 0, 0);
            return;
        }
        drawBlackBackground(graphics);
    }

    private static void drawHelpScreen(Graphics graphics) {
        backgroundLayer2.paintFrame(graphics, 0, 240 >> 1, 320 >> 1, 0, 0, 0);
    }

    private static void drawSplash(Graphics graphics) {
        if (buttonSprite2 != null) {
            buttonSprite2.paintElement(graphics, 0, 0, 240 >> 1, 320 >> 1, 0, 0, 0);
            return;
        }
        drawBlackBackground(graphics);
    }

    private static void drawTitle(Graphics graphics) {
        if (titleLayer != null) {
            titleLayer.paintElement(graphics, 0, 0, 240 >> 1, 320 >> 1, 0, 0, 0);
            return;
        }
        drawBlackBackground(graphics);
    }

    // Opens the confirmation screen and remembers where to return to
    private static void pushScreen(int returnTo, int messageId) {
        // A negative screen or message id leaves the current screen unchanged.
        if (returnTo < 0 || messageId < 0)
            return;
        currentScreen = 27;
        pendingAction2 = returnTo;
        // Saves the game state and the list cursor so that popSelection can put the cursor back
        // once the dialog closes.
        pendingArg = gameState;
        menuAction = messageId;
        menuCounter = selectedIndex;
        savedAnchorA = itemOffset;
        savedAnchorB = menuStart;
        // For these message ids the dialog opens on the second button (labels[48] in drawMenu);
        // for all others it opens on the first (labels[47]).
        if (menuAction == 27 || menuAction == 25 || menuAction == 28 || menuAction == 334 || menuAction == 172 || menuAction == 537) {
            selectedIndex = 1;
        } else {
            selectedIndex = 0;
        }
    }

    /**
     * Undoes the cursor save made by pushScreen and marks the saved anchors as empty with -1.
     */
    private static void popSelection() {
        selectedIndex = menuCounter;
        itemOffset = savedAnchorA;
        menuStart = savedAnchorB;
        menuCounter = 0;
        savedAnchorA = -1;
        savedAnchorB = -1;
    }

    /**
     * Draws the two-button confirmation dialog over the backdrop, with the text chosen by
     * menuAction wrapped to 227 pixels (120 + 107) and drawn at x 122, y 130.
     */
    private static void drawMenu(Graphics graphics) {
        drawBackdrop(graphics);
        drawTitleBackground(graphics);
        fillArray(2130706432);
        drawFrame(graphics, 11, 81, 225, 98);
        if (menuAction >= 0) {
            String string = labels[menuAction];
            // Message 309 fills two markers: "$$$" in labels[309] becomes inputText first, and
            // only then is labels[310] appended, so the second pass fills its "$$$" with
            // pendingName.
            if (menuAction == 309) {
                string = replaceAll(replaceAll(string, "$$$", inputText) + labels[310], "$$$", pendingName);
            }
            String string2 = textFont.wrapText(string, (240 >> 1) + 107);
            // The message uses palette 3, and palette 0 is restored straight after so that later
            // text keeps the normal colours.
            textFont.setPalette(3);
            textFont.paintWrappedText(graphics, string2, 122, (320 >> 1) - 30, 3, 0, string2.length());
            textFont.setPalette(0);
        }
        // Button width and height come from the anchor of button element 3, so the layout follows
        // the sprite data.
        int menuSpacing = buttonSprite.getAnchorX(buttonSprite.getElementSpriteId(3, 0));
        int menuHeight = buttonSprite.getAnchorY(buttonSprite.getElementSpriteId(3, 0));
        for (int i = 0; i < 2; i++) {
            // The buttons are stacked 15 pixels apart: with a button height of 30 they sit at y
            // 200 and 245.
            int buttonY = 200 + i * (menuHeight + 15);
            boolean isSelected = selectedIndex == i;
            if (isSelected) {
                drawSelectionFrame(graphics, buttonY, menuSpacing, menuHeight);
                buttonSprite.paintElement(graphics, 4, 0, 240 >> 1, buttonY, 0, 0, 0);
            } else {
                buttonSprite.paintElement(graphics, 3, 0, 240 >> 1, buttonY, 0, 0, 0);
            }
            if (i == 0) {
                textFont.paintText(graphics, labels[47], 240 >> 1, buttonY + (menuHeight >> 1), 3);
            } else {
                textFont.paintText(graphics, labels[48], 240 >> 1, buttonY + (menuHeight >> 1), 3);
            }
        }
        drawSoftKeys(graphics, (240 >> 1) - 80, 46);
    }

    protected final void keyPressed(int keyCode) {
        // Unknown keys map to 0, so they leave the mask unchanged.
        currentKeys |= keyToMask(keyCode);
    }

    protected final void keyRepeated(int i) {
    }

    /**
     * A key that is already in heldKeys is cleared from currentKeys at once; any other key is only
     * recorded in releasedKeys and its bit stays set in currentKeys.
     */
    protected final void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        if ((heldKeys & mask) != 0) {
            currentKeys &= ~mask;
            return;
        }
        releasedKeys |= mask;
    }

    // Maps a key code to its bit in the key masks
    private static int keyToMask(int keyCode) {
        // Negative device codes are folded to positive ones first, so the negative case labels
        // below match nothing.
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        // Codes 1 to 7 map to bits 1024 to 65536 (6 and 5 are the confirm keys and 7 the back key
        // in the handlers), and the digit characters '0' to '9' map to bits 1 to 512; the handlers
        // pair a digit bit with a direction bit, such as 4 | 1024 for '2' or code 1.
        switch (keyCode) {
            case -7:
            case 7:
                return 65536;

            case -6:
            case 6:
                return 32768;

            case -5:
            case 5:
                return 16384;

            case -4:
            case 4:
                return 8192;

            case -3:
            case 3:
                return 4096;

            case -2:
            case 2:
                return 2048;

            case -1:
            case 1:
                return 1024;

            // '#' and '*' get the two highest bits, 524288 and 262144.
            case 35:
                return 524288;

            case 42:
                return 262144;

            case 48:
                return 1;

            case 49:
                return 2;

            case 50:
                return 4;

            case 51:
                return 8;

            case 52:
                return 16;

            case 53:
                return 32;

            case 54:
                return 64;

            case 55:
                return 128;

            case 56:
                return 256;

            case 57:
                return 512;
        }
        return 0;
    }

    // hold selects the held keys, otherwise the pressed keys are tested
    private static boolean testKey(int mask, boolean hold) {
        // Any overlap of bits counts, so a combined mask means "any of these keys", and a mask of
        // -1 matches any pressed key.
        if (hold) {
            if ((mask & heldKeys) != 0) {
                return true;
            }
            return false;
        }
        if ((mask & pressedKeys) != 0) {
            return true;
        }
        return false;
    }

    /**
     * releasedKeys is left untouched, so releases recorded before the clear are kept.
     */
    private static void clearKeys() {
        int temp = -1;
        temp = heldKeys;
        heldKeys = 0;
        pressedKeys = 0;
        currentKeys = 0;
    }

    private static void checkTimeout() {
        // Only screen 0 times out: once more than 3000 ms have passed since startTime it moves to
        // screen 1.
        if (currentScreen != 9)
        {
            if (currentScreen == 0) {
                long elapsed = (System.currentTimeMillis() - startTime);
                if (elapsed > 3000) {
                    changeScreen(1);
                }
            }
        }
    }

    /**
     * Draws one button per entry of menuLabels with a 3-pixel gap, at y = 80 + (height + 3) * i,
     * so a height of 30 gives 80, 113, 146 and 179; header sequence 11 sits above the first button
     * and footer sequence 12 below the last.
     */
    private static void drawCardSelect(Graphics graphics) {
        int titleGap = buttonSprite.getAnchorY(buttonSprite.getElementSpriteId(11, 0));
        int buttonHeight = buttonSprite.getAnchorY(buttonSprite.getElementSpriteId(4, 0));
        int buttonSpacing = buttonSprite.getAnchorX(buttonSprite.getElementSpriteId(4, 0));
        for (int i = 0; i < menuLabels.length; i++) {
            int buttonY = 80 + (buttonHeight + 3) * i;
            boolean isSelected = selectedIndex == i;
            if (isSelected) {
                drawSelectionFrame(graphics, buttonY, buttonSpacing, buttonHeight);
                buttonSprite.paintElement(graphics, 4, 0, 240 >> 1, buttonY, 0, 0, 0);
            } else {
                buttonSprite.paintElement(graphics, 3, 0, 240 >> 1, buttonY, 0, 0, 0);
            }
            textFont.paintText(graphics, labels[menuLabels[i]], 240 >> 1, buttonY + (buttonHeight >> 1), 3);
        }
        bottomMenu.setSequence(11, 0);
        bottomMenu.setOrigin(240 >> 1, 80 - titleGap - 5);
        bottomMenu.render(graphics);
        menuFooter.setSequence(12, 0);
        menuFooter.setOrigin(240 >> 1, 80 + (buttonHeight + 3) * menuLabels.length);
        menuFooter.render(graphics);
    }

    private void handleMainInput() {
        // Up and left ('2', '4' or codes 1 and 3) step back and down and right ('8', '6' or codes
        // 2 and 4) step forward, both wrapping: from 0 the cursor goes to 3 with four options.
        if (testKey(4 | 1024, false) || testKey(16 | 4096, false)) {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = menuOptions.length - 1;
            }
            playEffect(19);
        } else if (testKey(256 | 2048, false) || testKey(64 | 8192, false)) {
            selectedIndex++;
            if (selectedIndex >= menuOptions.length) {
                selectedIndex = 0;
            }
            playEffect(19);
        }
        // Confirm is checked after the move in the same update, so it acts on the option the
        // cursor has just moved to.
        if (testKey(32768 | 16384 | 32, false)) {
            playEffect(20);
            switch (menuOptions[selectedIndex]) {
                case 0: {
                    setupMode = 1;
                    selectFirstEmpty();
                    changeScreen(8);
                    return;
                }
                case 1: {
                    resetMenuState();
                    changeScreen(44);
                    return;
                }
                case 2: {
                    // When play can be continued it jumps to screen 31; goalE is set only when
                    // balance or bestScore2 is positive, otherwise it keeps its earlier value.
                    if (continuePlaying) {
                        switchScreen(31);
                        if (balance <= 0L && bestScore2 <= 0L) {
                            goalD = 34;
                            backState = 29;
                            fallbackScreen = 29;
                            cancelState = 29;
                        } else {
                            goalD = 32;
                            goalE = 34;
                            backState = 29;
                            fallbackScreen = 29;
                            cancelState = 29;
                        }
                        return;
                    }
                    // Without a game to continue it goes to screen 11 and stores 29 as the screen
                    // to follow.
                    pendingScreen = 29;
                    changeScreen(11);
                    return;
                }
                case 3: {
                    scrollX = 240;
                    cursorIndex = 0;
                    changeScreen(30);
                    return;
                }
            }
            return;
        } else if (testKey(65536, false)) {
            changeScreen(7);
            playMusic(0, 1);
        }
    }

    /**
     * Handles one key per update and returns after it; cursorIndex wraps over entries.length, so
     * costTable must have at least as many entries as entries.
     */
    private static void handleMenuInput2() {
        if (testKey(16 | 4096, false)) {
            cursorIndex--;
            if (cursorIndex < 0) {
                cursorIndex = entries.length - 1;
            }
            playEffect(19);
            return;
        }
        if (testKey(64 | 8192, false)) {
            cursorIndex++;
            if (cursorIndex > entries.length - 1) {
                cursorIndex = 0;
            }
            playEffect(19);
            return;
        }
        if (testKey(32768 | 16384 | 32, false)) {
            // The confirmation opens only when balance covers costTable[cursorIndex], for example
            // a balance of 50 against a cost of 80 does nothing, not even a sound.
            if (balance >= (long) costTable[cursorIndex]) {
                pushScreen(currentScreen, 172);
                playEffect(20);
            }
            return;
        }
        // Back returns to screen 29 with sound effect 21.
        if (testKey(65536, false)) {
            changeScreen(29);
            playEffect(21);
            return;
        }
    }

    private static void setState(int i) {
        // Entering state 2 or 8, except from state 5 or from state 3 while inputMode is 1, first
        // finds a card to point at.
        if ((i == 2 || i == 8) && gameState != 5 && (gameState != 3 || inputMode != 1)) {
            // Find the first card that is neither used nor the current one
            int k = 0;
            int j = 0;
            boolean flag = false;
            do {
                if (flag)
                    break;
                // Rows are scanned from row 0, and the first card that is unused and whose cardIds
                // value differs from currentSlot is stored in foundRow and colIndex; the row index
                // wraps to 0, so the loop only ends once such a card is found.
                for (; k < cardGroups[j].length; k++) {
                    if (cardUsed[cardGroups[j][k] - 1] == false && currentSlot != cardIds[cardGroups[j][k] - 1]) {
                        foundRow = j;
                        colIndex = k;
                        flag = true;
                        break;
                    }
                }

                k = 0;
                j++;
                if (j >= cardGroups.length) {
                    j = 0;
                }
            } while (true);
        }
        if (i == 13)
            animOffset = 0;
        cellDrawn = true;
        // previousState keeps the state being left so it can be read after the switch.
        previousState = gameState;
        gameState = i;

        // Entering state 5 with music on stops all sound.
        if (musicOn && gameState == 5) {
            stopAllSound();
        }
        cursorMode = 3;
    }

    private void handleMenuKeys() {
        // Resets the cursor and moves to state 5; a finished animation is turned into pendingExit
        // first.
        selectedIndex = 0;
        if (animDone) {
            pendingExit = true;
            animDone = false;
        }
        setState(5);
    }

    private void handleSideToggle() {
        // Phase 0 starts music track 1 unless it is already playing, plays audience sequence 1 and
        // waits for it to finish before showing the greeting.
        if (phase == 0) {
            if (musicTrack != 1) {
                int sound = 1;
                playMusic(1, 1);
            }
            audienceAnim.setSequence(1, 1);
            if (audienceAnim.isFinished()) {
                phase = 2;
                animFrame = 14;
                cursor.reset();
                cursor.setSequence(animFrame, 1);
                String message;
                // The greeting is labels[337] in the alt language, otherwise labels[187 +
                // gameStarted], and its "$$$" becomes characterName or inputText.
                if (altLanguage) {
                    message = labels[337];
                } else {
                    message = labels[187 + gameStarted];
                }
                String finalMessage;
                if (altLanguage) {
                    finalMessage = replaceAll(message, "$$$", characterName);
                } else {
                    finalMessage = replaceAll(message, "$$$", inputText);
                }
                showMessage(-1, finalMessage, 222 - 2, 2);
            }
        } else if (phase == 1) {
            animOffset -= 30;
            if (animOffset < 0) {
                phase = 2;
                animFrame = 14;
                cursor.reset();
                cursor.setSequence(animFrame, 1);
                String _content = labels[187 + gameStarted];
                String _line;
                if (altLanguage) {
                    _line = replaceAll(_content, "$$$", characterName);
                } else {
                    _line = replaceAll(_content, "$$$", inputText);
                }
                showMessage(-1, _line, 222 - 2, 2);
            }
        } else if (testKey(32768, false)) {
            handleMenuKeys();
        } else if (testKey(16384 | 32, false)) {
            playEffect(8);
            if (offset + step < lines.length) {
                cursor.reset();
                cursor.setSequence(animFrame, 1);
                offset += step;
            } else {
                idleTicks = 0;
                // The alt-language script runs 2 to 3 (message 338), 3 to 7 (deal the board), 7 to
                // 8 (message 339), 8 to 9 (message 340), and after that opens the menu.
                if (altLanguage) {
                    if (phase == 2) {
                        showMessage(338, "", 206, 2);
                        phase = 3;
                    } else if (phase == 3) {
                        setupBoard();
                        phase = 7;
                    } else if (phase == 7) {
                        showMessage(339, "", 206, 2);
                        phase = 8;
                    } else if (phase == 8) {
                        showMessage(340, "", 206, 2);
                        phase = 9;
                    } else {
                        openMenu();
                    }
                    // The speaking cursor restarts for every message phase but not for phase 7,
                    // where setupBoard has just started the character animation.
                    if (phase != 7 && phase <= 9) {
                        animFrame = 14;
                        cursor.reset();
                        cursor.setSequence(animFrame, 1);
                    }
                } else {
                    // The phase is incremented after each branch, so successive confirms run 2 to
                    // 3 (message 188), 3 to 4 (message 189), 4 to 5 (message 190), 5 to 6 (message
                    // 191), 6 to 7 (deal), 7 to 8 (message 192), 8 to 9 (message 193), and at 9
                    // the menu opens.
                    if (phase < 9) {
                        if (phase == 2) {
                            String _content = labels[188 + gameStarted];
                            String _line;
                            _line = replaceAll(_content, "$$$", inputText);
                            showMessage(-1, _line, 222 - 2, 2);
                        } else if (phase == 3) {
                        	showMessage(189 + gameStarted, "", 206, 2);
                        } else if (phase == 4) {
                        	showMessage(190 + gameStarted, "", 206, 2);
                        } else if (phase == 5) {
                        	showMessage(191 + gameStarted, "", 206, 2);
                        } else if (phase == 6) {
                            setupBoard();
                        } else if (phase == 7) {
                        	showMessage(192 + gameStarted, "", 206, 2);
                        } else if (phase == 8) {
                            if (altLanguage) {
                                showMessage(340, "", 206, 2);
                            } else {
                            	showMessage(193 + gameStarted, "", 206, 2);
                            }
                        }
                        phase++;
                        if (phase != 7)
                        {
                            animFrame = 14;
                            cursor.reset();
                            cursor.setSequence(animFrame, 1);
                        }
                    } else {
                        openMenu();
                    }
                }
            }
            // Any confirm press resets the idle count.
            idleTicks = 0;
        }
        // Runs after every branch, including the ones that changed the phase.
        adjustCursor();
    }

    /**
     * Starts a fresh board: it resets the round counters (difficulty 1, baseLevel 6, decayCount
     * 5), deals one random card as the current one and shuffles the others around it.
     */
    private static void setupBoard() {
        roundScore = 0;
        hasMore = false;
        difficulty = 1;
        baseLevel = levelCounts[0];
        bonusLow = 0;
        bonusHigh = 0;
        idleTicks = 0;
        decayCount = 5;
        currentSlot = -1;
        // nextInt() % 24 lies in -23..23, so its absolute value is always a position from 0 to 23.
        int index = Math.abs(random.nextInt() % 24);
        cardUsed[index] = true;
        numberUsed[cardIds[index]] = true;
        currentSlot = cardIds[index];
        currentTile = index;
        // currentSlot2 is the 1-based number of the dealt position, for example position 6 is
        // shown as "7" in the message below.
        currentSlot2 = index + 1;
        rebuildFreeList();
        // The dealt position first swaps contents with lastSlot, and the loop then never moves it,
        // so it keeps that value while every other position is swapped with a random one;
        // shuffledCards must therefore hold at least 24 entries.
        System.arraycopy(alphabetTable, 0, shuffledCards, 0, shuffledCards.length);
        int tmp = shuffledCards[currentTile];
        shuffledCards[currentTile] = shuffledCards[lastSlot];
        shuffledCards[lastSlot] = tmp;
        // Shuffle every card except the current one
        for (int i = 0; i < shuffledCards.length; i++) {
            if (i == currentTile) {
                continue;
            }
            int idx = Math.abs(random.nextInt() % 24);
            if (idx != currentTile) {
                tmp = shuffledCards[i];
                shuffledCards[i] = shuffledCards[idx];
                shuffledCards[idx] = tmp;
            }
        }
        lines = null;
        // Picks a value from 0 to 5; updateEndSequence later draws it again from 0 to 3.
        lastLevelFlag = Math.abs(random.nextInt() % 6);
        String _content = labels[201];
        String _line = replaceAll(_content, "###", currentSlot2 + "");
        showMessage(-1, _line, 220, 2);
        idleTicks = 0;
        int s = 0;
        // The character is chosen by characterIndex in the alt language and by caseMode otherwise;
        // 1 plays leftList and any other value plays femaleAnim.
        if (altLanguage) {
        	s = characterIndex;
        } else {
        	s = caseMode;
        }
        if (s == 1) {
            leftList.reset();
            leftList.setSequence(0, 1);
        } else {
            femaleAnim.reset();
            femaleAnim.setSequence(0, 1);
        }
    }

    /**
     * Moves play to state 9 (alt language) or state 2, which also runs the card search in
     * setState, then loads labels[78] wrapped to 214 pixels as the first page of text.
     */
    private static void openMenu() {
        animDone = false;
        chosenCount = 1;
        if (altLanguage) {
            setState(9);
        } else {
            setState(2);
        }
        step = 2;
        offset = 0;
        lines = null;
        lines = buttonLayer.wrapWords(labels[78], 214);
        resultFlag = false;
        frameDelay = 321;
        gameMode = 3;
    }

    /**
     * Steps the ending script one call at a time, with endingPhase choosing the step.
     */
    private static void updateEndSequence() {
        if (endingPhase == 0) {
            // animOffset drops by 30 per call until it is negative, for example 75 becomes 45, 15
            // and then -15 on the third call, which starts music track 5.
            animOffset -= 30;
            if (animOffset < 0) {
                startOffset = 0;
                endingPhase = 1;
                int sound = 5;
                playMusic(5, 1);
            }
        } else if (endingPhase == 1) {
            // startOffset grows by 8 and is capped at 78, so it takes 10 calls to reach it (0, 8,
            // ... 72, 78); the mask -1 lets any key end the wait.
            startOffset += 8;
            if (startOffset >= 78) {
                startOffset = 78;
            }
            if (testKey(-1, false)) {
                endingPhase = 2;
            }
        } else if (endingPhase == 2) {
            startOffset -= 8;
            if (startOffset < 0) {
                endingPhase = 3;
                idleTicks = 0;
                animFrame = 14;
                cursor.reset();
                cursor.setSequence(animFrame, 1);
                String _content = labels[218];
                // "###" becomes a name from labels[231 + difficulty - 2], so difficulty 2 uses
                // labels[231].
                String _line = replaceAll(_content, "###", labels[231 + (difficulty - 2)]);
                showMessage(-1, _line, 206, 2);
            }
        } else if (endingPhase == 3) {
            if (testKey(16384 | 32, false)) {
                playEffect(8);
                idleTicks = 0;
                if (offset + step < lines.length) {
                    cursor.reset();
                    cursor.setSequence(animFrame, 1);
                    offset += step;
                } else {
                    // Above difficulty 1 the script skips to the closing message; at difficulty 1
                    // it first shows one of labels[201] to labels[204], picked at random and
                    // filled with the card number.
                    if (difficulty > 1) {
                        endingPhase = 5;
                        animFrame = 14;
                        cursor.reset();
                        cursor.setSequence(animFrame, 1);
                        if (altLanguage) {
                        	showMessage(340 + (difficulty - 1), "", 206, 2);
                        } else {
                        	showMessage(220, "", 206, 2);
                        }
                    } else {
                        endingPhase = 4;
                        if (caseMode == 1) {
                            leftList.reset();
                            leftList.setSequence(0, 1);
                        } else {
                            femaleAnim.reset();
                            femaleAnim.setSequence(0, 1);
                        }
                        lastLevelFlag = Math.abs(random.nextInt() % 4);
                        String _content = labels[201 + lastLevelFlag];
                        String _line = replaceAll(_content, "###", currentSlot2 + "");
                        showMessage(-1, _line, 206, 2);
                    }
                }
            }
        } else if (endingPhase == 4) {
            if (testKey(16384 | 32, false)) {
                playEffect(8);
                idleTicks = 0;
                if (offset + step < lines.length) {
                    // On each new page of the phase-4 message the character animation restarts,
                    // not the cursor.
                    if (caseMode == 1) {
                        leftList.reset();
                        leftList.setSequence(0, 1);
                    } else {
                        femaleAnim.reset();
                        femaleAnim.setSequence(0, 1);
                    }
                    offset += step;
                } else {
                    endingPhase = 5;
                    animFrame = 14;
                    cursor.reset();
                    cursor.setSequence(animFrame, 1);
                    if (altLanguage) {
                    	showMessage(340 + (difficulty - 1), "", 206, 2);
                    } else {
                    	showMessage(220, "", 206, 2);
                    }
                }
            }
        } else if (endingPhase == 5) {
            if (testKey(16384 | 32, false)) {
                playEffect(8);
                idleTicks = 0;
                if (offset + step < lines.length) {
                    cursor.reset();
                    cursor.setSequence(animFrame, 1);
                    offset += step;
                } else {
                    // After the last page of the closing message the text is dropped and the next
                    // round starts.
                    lines = null;
                    startRound();
                }
            }
        }
        // From phase 3 on, key 6 (mask 32768) leaves to state 5 at any point.
        if (endingPhase >= 3 && testKey(32768, false)) {
            selectedIndex = 0;
            setState(5);
        }
    }

    /**
     * Draws the player character over the splash from caseMode and choiceBytes: body animation,
     * face element chosen by avatar (1 gives element 2, 2 gives 3, anything else gives 1), frame
     * or body, and then hair or arrow.
     */
    private static void drawBoardTiles(Graphics graphics) {
        drawSplash(graphics);
        if (caseMode == 1) {
            tileSprite.setPalette(choiceBytes[3]);
            leftList.setOrigin(0, 0);
            leftList.render(graphics);
            if (avatar == 1) {
                tileSprite.paintElement(graphics, 2, 0, 0, 0, 0, 0, 0);
            } else if (avatar == 2) {
                tileSprite.paintElement(graphics, 3, 0, 0, 0, 0, 0, 0);
            } else {
                tileSprite.paintElement(graphics, 1, 0, 0, 0, 0, 0, 0);
            }
            frameSprite.setPalette(choiceBytes[0]);
            frameSprite.paintElement(graphics, 0, 0, 0, 0, 0, 0, 0);
            hairSprite.setPalette(choiceBytes[2]);
            // The hair element is choiceBytes[1] * 3 + avatar, for example choice 2 with avatar 1
            // gives element 7; the female arrow element ignores avatar.
            hairSprite.paintElement(graphics, 0 + (choiceBytes[1] * 3 + avatar), 0, 0, 0, 0, 0, 0);
            if (iconLayer != null) {
                iconLayer.paintElement(graphics, 0, 0, 0, 0, 0, 0, 0);
            }
        } else {
            femaleSpriteA.setPalette(choiceBytes[3]);
            femaleAnim.setOrigin(0, 0);
            femaleAnim.render(graphics);
            if (avatar == 1) {
                femaleSpriteA.paintElement(graphics, 2, 0, 0, 0, 0, 0, 0);
            } else if (avatar == 2) {
                femaleSpriteA.paintElement(graphics, 3, 0, 0, 0, 0, 0, 0);
            } else {
                femaleSpriteA.paintElement(graphics, 1, 0, 0, 0, 0, 0, 0);
            }
            bodySprite.setPalette(choiceBytes[0]);
            bodySprite.paintElement(graphics, 0, 0, 0, 0, 0, 0, 0);
            arrowSprite.setPalette(choiceBytes[2]);
            arrowSprite.paintElement(graphics, 0 + choiceBytes[1], 0, 0, 0, 0, 0, 0);
            if (iconLayer != null) {
                iconLayer.paintElement(graphics, 0, 0, 0, 0, 0, 0, 0);
            }
        }
    }

    /**
     * Draws the same layers from characterIndex, hairIndex and the three sprite ids used as
     * palettes; iconLayer is painted with no null check here, so it must be loaded before this
     * path runs.
     */
    private static void drawBoardTilesAlt(Graphics graphics) {
        drawSplash(graphics);
        if (characterIndex == 1) {
            tileSprite.setPalette(bodySpriteId);
            leftList.setOrigin(0, 0);
            leftList.render(graphics);
            if (avatar == 1) {
                tileSprite.paintElement(graphics, 2, 0, 0, 0, 0, 0, 0);
            } else if (avatar == 2) {
                tileSprite.paintElement(graphics, 3, 0, 0, 0, 0, 0, 0);
            } else {
                tileSprite.paintElement(graphics, 1, 0, 0, 0, 0, 0, 0);
            }
            frameSprite.setPalette(frameSpriteId);
            frameSprite.paintElement(graphics, 0, 0, 0, 0, 0, 0, 0);
            hairSprite.setPalette(hairSpriteId);
            hairSprite.paintElement(graphics, 0 + (hairIndex * 3 + avatar), 0, 0, 0, 0, 0, 0);
            iconLayer.paintElement(graphics, 0, 0, 0, 0, 0, 0, 0);
        } else {
            femaleSpriteA.setPalette(bodySpriteId);
            femaleAnim.setOrigin(0, 0);
            femaleAnim.render(graphics);
            if (avatar == 1) {
                femaleSpriteA.paintElement(graphics, 2, 0, 0, 0, 0, 0, 0);
            } else if (avatar == 2) {
                femaleSpriteA.paintElement(graphics, 3, 0, 0, 0, 0, 0, 0);
            } else {
                femaleSpriteA.paintElement(graphics, 1, 0, 0, 0, 0, 0, 0);
            }
            bodySprite.setPalette(frameSpriteId);
            bodySprite.paintElement(graphics, 0, 0, 0, 0, 0, 0, 0);
            arrowSprite.setPalette(hairSpriteId);
            arrowSprite.paintElement(graphics, 0 + hairIndex, 0, 0, 0, 0, 0, 0);
            iconLayer.paintElement(graphics, 0, 0, 0, 0, 0, 0, 0);
        }
    }

    /**
     * Draws the card base at (129, 227), element 48 or 49 by caseMode, then the card face 24 +
     * currentTile, so tiles 0 to 23 use elements 24 to 47, which requires setupBoard to have set
     * currentTile.
     */
    private static void drawCursor(Graphics graphics) {
        if (caseMode == 1) {
            cardSprite.paintElement(graphics, 48, 0, 129, 227, 0, 0, 0);
        } else {
            cardSprite.paintElement(graphics, 49, 0, 129, 227, 0, 0, 0);
        }
        cardSprite.paintElement(graphics, 24 + currentTile, 0, 129, 227, 0, 0, 0);
    }
}
