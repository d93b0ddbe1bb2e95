/*
 * Runs a game screen whose state lives almost entirely in static fields: sprite layers, menu
 * selection, bet and score records, and two media players. Drawing methods such as drawCharacter,
 * drawMenu, drawMessageBox and drawPanel read that shared state, while input and logic methods
 * such as handleInput, moveCursor, recordScore and computeScore change it, so fields like
 * buttonCount, currentScreen and inMenu decide what each drawing path shows. Sound goes through
 * one music Player and one effect Player, and starting either one stops and closes the other.
 * Score totals are capped, small bets carry over in hundredths, and every record change ends with
 * syncRecord(true).
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Screen size used to centre sprites and to reset the clip to the whole canvas after each
     * clipped draw.
     */
    private static final int W = 240;
    private static final int H = 320;

    private static boolean musicOn = false;
    private static String[] lines;
    /**
     * Counts held frames after cbAnim finishes, up to 25, before the card may start to move.
     */
    private static int idleTicks = 0;
    private static int selectedIndex = 0;
    /**
     * Number of wrapped message lines shown at once; showMessage also uses it to set the box
     * height.
     */
    private static int step = 2;
    private static int offset = 0;
    private static ModularSprite textFont = null;
    private static ModularSprite titleLayer = null;
    private static ModularSprite buttonLayer = null;
    private static ModularSprite bannerSprite = null;
    private static ModularSprite ballSprite = null;
    private static ModularSprite buttonSprite = null;
    private static ModularSprite buttonSprite2 = null;
    private static ModularSprite buttonSprites = null;
    private static ModularSprite cursorSprites = null;
    private static ModularSprite bLayer = null;
    private static ModularSprite cbLayer = null;
    private static AnimationPlayer cbAnim = null;
    private static ModularSprite cbLayer2 = null;
    private static ModularSprite dlLayer = null;
    private static ModularSprite badgeSprite = null;
    private static boolean betPlaced = false;
    private static int currentSlot = -1;
    private static int difficulty = 1;
    private static int cursorMode = 0;
    private static int currentScreen = 0;
    private static ModularSprite backSprite = null;
    private static int menuMode;
    private static int prevState;
    private static int buttonCount;
    private static int returnState;
    private boolean pendingExit = false;
    private static int tickCount;
    private static boolean animDone;
    private static int slotLimit;
    private static int bestScore;
    private static boolean[] cardUsed;
    private static boolean[] numberUsed;
    private static int[] cardIds;
    private static int[] slotValues;
    private static int foundRow;
    private static int colIndex;
    /**
     * Its entries are 1-based indexes into cardIds, so every lookup subtracts 1.
     */
    private static final int[][] paybackCards;
    private static boolean screenChanged;
    private boolean leftPressed = false;
    private boolean loseFlag = false;
    /**
     * Half the height of the vertical band that drawCharacter clips the card to; the outcome is
     * decided once bounceOffset2 passes half of this value.
     */
    private static int halfHeight;
    private static int bounceOffset2;
    private static int dropCounter;
    /**
     * Capped at 2,000,000,000; bestTimeNormalCs holds the 0..99 hundredths that carry into it.
     */
    private static long balance;
    private static int bestTimeNormalCs;
    private static long bestCoins;
    private static int bestFraction;
    private static int lastBoard;
    private static int decayCount;
    private static Player musicPlayer;
    private static Player effectPlayer;
    /**
     * Has 22 slots, filled by loadSounds; the first byte of each block picks the player content
     * type.
     */
    private static byte[][] soundData;
    private static int musicTrack;
    private static int effectTrack;
    private static long[] trackDelays;
    private static long musicStartTime;
    private static long effectStartTime;
    private static int musicLoops;
    private static int comboTimer;
    private static int[] menuItems;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static int dialogType;
    private static boolean inMenu;
    private static int[] scoreBuf;
    private static int[] allScores;
    private static int currentBet;
    private static boolean hardMode;
    private static int[] boardScores;
    private static int maxSeriesA;
    private static int minSeriesA;
    private static int dragX;
    private static int dragY;
    private static int bestRankA;
    private static int minSeriesC;
    private static int bestRankB;
    private static int minSeriesD;
    private static int[] thresholds;
    private static int cursorRow;
    private static int cursorCol;
    private static int chosenReward;
    private static boolean endingShown;
    private static boolean timedMode;
    private static boolean altLanguage;
    private int filledCount = 0;
    private static String[] labels;

    /**
     * Once cbAnim has finished, bounceOffset2 gains 2 per frame but is reset to 0 while idleTicks
     * counts up to 25, so the card waits 25 frames and then rises 2 pixels per frame.
     */
    private void drawCharacter(Graphics g) {
        if (cbAnim.isFinished()) {
            bounceOffset2 += 2;
        }
        // Example with halfHeight 40: after the 25 held frames, bounceOffset2 needs 11 more frames
        // (22 > 20) to reach the outcome branch below.
        if (bounceOffset2 > 0 && idleTicks < 25) {
            bounceOffset2 = 0;
            idleTicks++;
        }

        if (idleTicks >= 25) {
            // Falls by 10 per frame after the wait and is floored at 1, not 0: 25 becomes 15, then
            // 5, then -5 clamps to 1, and it stays at 1.
            dropCounter -= 10;

            if (dropCounter < 0) {
                dropCounter = 1;
            }
        }

        // In mode 7 the frame comes from currentSlot; otherwise it comes from the card drawn at
        // foundRow and colIndex.
        int anim = (buttonCount == 7) ? currentSlot
            : (cardIds[paybackCards[foundRow][colIndex] - 1]);

        // Only the values 1, 3 and 5 are mapped to other frame indexes; every other value is used
        // directly as the frame index.
        if (anim == 1) {
            anim = 24;
        } else if (anim == 3) {
            anim = 46;
        } else if (anim == 5) {
            anim = 68;
        }

        // Centres the frame horizontally: with an anchor of 60, x is (240 - 60) / 2 = 90.
        int x = (W - cbLayer2.getAnchorX(anim)) >> 1;
        // two frames before the animation ends
        if (cbAnim.frameIndex == (cbAnim.sequence < 0 ? 0 : cbAnim.sprite.getFrameCount(cbAnim.sequence)) - 2
            && buttonCount == 2) {
            // A card value below 12 picks effect 6, otherwise effect 7; the same below-12 split
            // decides win or loss and the palette further down.
            if (cardIds[paybackCards[foundRow][colIndex] - 1] < 12) {
                playEffect(6);
            } else {
                playEffect(7);
            }
        }
        // In mode 7 the result compares the slot value with slotLimit / 100; for example, with
        // slotLimit 5000, a value above 50 sets leftPressed and anything else sets loseFlag.
        if (bounceOffset2 > halfHeight >> 1) {
            if (buttonCount == 7) {
                betPlaced = false;
                if (slotValues[currentSlot] > slotLimit / 100) {
                    leftPressed = true;
                } else {
                    loseFlag = true;
                }
            } else if (buttonCount == 2) {
                if (cardIds[paybackCards[foundRow][colIndex] - 1] < 12) {
                    playEffect(12);
                    leftPressed = true;
                } else {
                    playEffect(11);
                    loseFlag = true;
                }
                betPlaced = false;
                confirmSelection();
            }
        }

        // The animation is anchored at the horizontal centre and the bottom edge of the screen.
        cbAnim.setOrigin(120, H);
        cbAnim.render(g);

        // The mode 2 and mode 7 branches below override this first palette choice; mode 7 tests
        // currentSlot rather than the card value.
        if (cbAnim.isFinished()) {
            if (cardIds[paybackCards[foundRow][colIndex] - 1] < 12) {
                cbLayer2.setPalette(1);
            } else {
                cbLayer2.setPalette(0);
            }
            if (buttonCount == 2) {
                if (cardIds[paybackCards[foundRow][colIndex] - 1] < 12) {
                    cbLayer2.setPalette(1);
                } else {
                    cbLayer2.setPalette(0);
                }
            } else if (buttonCount == 7) {
                if (currentSlot < 12) {
                    cbLayer2.setPalette(1);
                } else {
                    cbLayer2.setPalette(0);
                }
            }

            // Restricts drawing to a band 2*halfHeight-1 tall centred on the screen, for example y
            // 120 to 199 with halfHeight 40, so the card drawn at 165 - bounceOffset2 slides up
            // out of view; the clip and palette are reset afterwards so later draws are not
            // affected.
            g.setClip(0, (H >> 1) - halfHeight, W, (halfHeight << 1) - 1);
            cbLayer2.paintFrame(g, anim, x, 165 - bounceOffset2, 0, 0, 0);
            g.setClip(0, 0, W, H);
            cbLayer2.setPalette(0);
        }
    }

    // Shifts the score history left by one and appends the current bet.
    private static void pushScore() {
        // The new history is built in dst and copied back, so the array that the fields refer to
        // stays the same object.
        int[] src = timedMode ? scoreBuf : allScores;
        int[] dst = new int[src.length];

        System.arraycopy(src, 1, dst, 0, dst.length - 1);
        // Bets of 100 or more are stored in whole units and smaller bets are stored as they are:
        // 250 is stored as 2, 75 as 75.
        dst[dst.length - 1] = currentBet >= 100 ? (currentBet / 100) : currentBet;
        System.arraycopy(dst, 0, src, 0, src.length);
        syncRecord(true);
    }

    /**
     * Moves the cursor to the next column of a 5-wide row of boardScores and wraps from column 4
     * to column 0; for example, row 1 column 4 moves to column 0, which is cell 5. It skips filled
     * cells by recursing, and it stops only when it finds an empty cell or comes back to the
     * cursor cell, in which case it moves to the next row (or fixes on row 3 column 4, reward 20).
     */
    private void moveCursor(int row, int col) {
        col = (col + (row * 5)) + 1 <= (row * 5) + 4 ? col + 1 : 0;
        System.out.println("NO  :  " + (col + (row * 5)));
        if (boardScores[col + (row * 5)] == 0) {
            // For example, row 0 column 2 gives chosenReward 3.
            chosenReward = (row * 5) + col + 1;
            cursorCol = col;
            cursorRow = row;
        } else if (cursorRow == row && cursorCol == col) {
            if (row == 3) {
                chosenReward = 20;
                cursorCol = 4;
                cursorRow = 3;
            } else {
                chosenReward = (row * 5) + 5 + 1;
                cursorCol = 0;
                cursorRow = row + 1;
            }
        } else {
            moveCursor(row, col);
        }
    }

    private void recordScore() {
        // Nothing is recorded when altLanguage is set, but syncRecord still runs at the end.
        if (!altLanguage) {
            if (timedMode) {
                // The board cell is only written when the whole-unit bet reaches that cell's
                // threshold.
                if (currentBet / 100 >= thresholds[chosenReward - 1]) {
                    boardScores[chosenReward - 1] = currentBet / 100;
                }
                lastBoard = chosenReward;
                if (boardScores[chosenReward - 1] != 0 && filledCount != 20) {
                    moveCursor(cursorRow, cursorCol);
                }
                // Bets of 100 or more add whole units to balance; smaller bets build up as
                // hundredths, for example 80 + 35 = 115 becomes 15 with balance + 1. At the cap
                // the remainder is pinned to 99.
                if (currentBet >= 100) {
                    balance += currentBet / 100;
                    if (balance > 2000000000L) {
                        balance = 2000000000L;
                    }
                } else {
                    bestTimeNormalCs += currentBet;
                    if (bestTimeNormalCs >= 100) {
                        bestTimeNormalCs -= 100;
                        balance++;
                        if (balance > 2000000000L) {
                            balance = 2000000000L;
                            bestTimeNormalCs = 99;
                        }
                    }
                }
                // These pairs track the highest and lowest bet; while the first field of a pair is
                // 0, the next bet sets both fields.
                if (hardMode) {
                    if (dragY == 0 && dragY == 0) {
                        dragX = currentBet;
                        dragY = currentBet;
                    } else if (currentBet > dragX) {
                        dragX = currentBet;
                    } else if (currentBet < dragY) {
                        dragY = currentBet;
                    }
                } else if (maxSeriesA == 0 && maxSeriesA == 0) {
                    maxSeriesA = currentBet;
                    minSeriesA = currentBet;
                } else if (currentBet > maxSeriesA) {
                    maxSeriesA = currentBet;
                } else if (currentBet < minSeriesA) {
                    minSeriesA = currentBet;
                }
            } else {
                // The same carry and cap rules as the timed branch, applied to the bestCoins and
                // bestFraction totals.
                if (currentBet >= 100) {
                    bestCoins += currentBet / 100;
                    if (bestCoins > 2000000000L) {
                        bestCoins = 2000000000L;
                    }
                } else {
                    bestFraction += currentBet;
                    if (bestFraction >= 100) {
                        bestFraction -= 100;
                        bestCoins++;
                        if (bestCoins > 2000000000L) {
                            bestCoins = 2000000000L;
                            bestFraction = 99;
                        }
                    }
                }
                // The same max/min tracking, kept per difficulty flag for the untimed records.
                if (hardMode) {
                    if (minSeriesD == 0 && minSeriesD == 0) {
                        bestRankB = currentBet;
                        minSeriesD = currentBet;
                    } else if (currentBet > bestRankB) {
                        bestRankB = currentBet;
                    } else if (currentBet < minSeriesD) {
                        minSeriesD = currentBet;
                    }
                } else if (bestRankA == 0 && bestRankA == 0) {
                    bestRankA = currentBet;
                    minSeriesC = currentBet;
                } else if (currentBet > bestRankA) {
                    bestRankA = currentBet;
                } else if (currentBet < minSeriesC) {
                    minSeriesC = currentBet;
                }
            }
        }
        syncRecord(true);
    }

    /**
     * Averages slot values over deckSize = free tiles + 1: the current slot (scaled by 100 when
     * currentSlot > 0) plus every index whose numberUsed flag is clear, where index 0 is unscaled
     * and the rest are scaled by 100. Each term is divided separately, so integer truncation
     * applies per term.
     */
    private int computeScore() {
        int result;
        int deckSize = countFreeTiles() + 1;
        if (currentSlot > 0) {
            result = (slotValues[Math.abs(currentSlot)] * 100) / deckSize;
        } else {
            result = slotValues[Math.abs(currentSlot)] / deckSize;
        }
        for (int i = 23; i >= 0; i--) {
            int value = (i < 1) ? slotValues[i] : 100 * slotValues[i];
            result += (value * (numberUsed[i] ? 0 : 1)) / deckSize;
        }

        // Every call removes one more percent than the previous call: with result 10000 and
        // decayCount 3, the value becomes 9700.
        int decayed = result - (result * decayCount) / 100;
        decayCount++;

        long v = decayed;
        // Pays out 60% at difficulty 1, plus 5% per level, capped at 100% from difficulty 9; 9700
        // at difficulty 1 gives 5820.
        int r = 60 + (difficulty - 1) * 5;
        if (r > 100) {
            r = 100;
        }
        int r0 = (int) ((v * r) / 100L);

        // round down to hundreds, and to hundred-thousands for large values
        if (r0 > 100) {
            // Examples: 5820 becomes 5800, and 234567 becomes 234500 and then 200000.
            r0 -= r0 % 100;
        }
        if (r0 > 100000) {
            r0 -= r0 % 100000;
        }
        // A zero result is raised to 1, and bestScore keeps the highest value returned.
        if (r0 == 0) {
            r0 = 1;
        }
        if (bestScore < r0) {
            bestScore = r0;
        }
        return r0;
    }

    // Inserts a space every three digits from the right (numbers of five or more digits).
    private static String formatNumber(String s) {
        StringBuffer sb = new StringBuffer(s);
        int groups = 0;

        if (s.length() >= 5) {
            // Counts the groups of three that fit after the first digit; for example, "12345"
            // gives 1 group.
            for (int i = 3; s.length() > i; i += 3) {
                groups++;
            }
            for (int i = 1; i <= groups; i++) {
                // Insert positions are computed from the original length, working right to left,
                // so each space does not shift the next one: "1234567" becomes "1 234 567".
                sb.insert(s.length() - (i * 3), ' ');
            }
        }
        return new String(sb);
    }

    /**
     * Groups digits the same way as formatNumber, then appends "}".
     */
    private static String formatNumberSuffix(String s) {
        StringBuffer sb = new StringBuffer(s);
        int groups = 0;

        if (s.length() >= 5) {
            for (int i = 3; s.length() > i; i += 3) {
                groups++;
            }
            for (int i = 1; i <= groups; i++) {
                sb.insert(s.length() - (i * 3), ' ');
            }
        }
        return new StringBuffer().append(new String(sb)).append("}").toString();
    }

    /**
     * Has no five-digit minimum, so "1234" becomes "1 234".
     */
    private static String formatNumberPlain(String s) {
        StringBuffer sb = new StringBuffer(s);
        int groups = 0;

        for (int i = 3; s.length() > i; i += 3) {
            groups++;
        }
        for (int i = 1; i <= groups; i++) {
            sb.insert(s.length() - (i * 3), ' ');
        }
        return new String(sb);
    }

    private static void loadSounds() {
        // Only empty slots are filled, so repeated calls do not decompress the same data again.
        for (int i = 0; i < 22; i++) {
            if (soundData[i] == null) {
                soundData[i] = decompressBlock(i);
            }
        }
    }

    private static void closeMusic() {
        if (musicPlayer != null) {
            try {
                musicPlayer.close();
                musicPlayer = null;
                // Resetting musicTrack makes the next playMusic build a new player; if close
                // throws, the old field values stay.
                musicTrack = -1;
            } catch (Exception e) {
                e.toString();
            }
        }
    }

    private static void playMusic(int index, int loop) {

        // Returns without doing anything while sound is off or the slot is not loaded.
        if (!musicOn) {
            return;
        } else if (soundData[index] == null) {
            return;
        } else {
            try {
                // Only one player is kept at a time, so a playing effect is released before music
                // starts.
                if (effectPlayer != null) {
                    stopEffect();
                    closeEffect();
                }
                if (musicTrack != index) {

                    if (musicPlayer != null) {
                        stopMusic();
                        closeMusic();
                    }
                    InputStream is = new ByteArrayInputStream(soundData[index]);
                    if (soundData[index][0] == 77) {
                        musicPlayer = Manager.createPlayer(is, "audio/midi");
                    } else if (soundData[index][0] == 35) {
                        musicPlayer = Manager.createPlayer(is, "audio/amr");
                    } else {
                        musicPlayer = Manager.createPlayer(is, "audio/x-wav");
                    }
                    musicPlayer.realize();
                    is.close();
                } else {
                    // The same track reuses its realized player, which is stopped and restarted
                    // with the new loop count.
                    musicPlayer.stop();
                }
                musicPlayer.setLoopCount(loop);
                musicPlayer.start();
                musicTrack = index;
                musicLoops = loop;
                // This start time feeds the grace period in playEffect, which drops effects while
                // track 0 has played for less than trackDelays[0] milliseconds.
                musicStartTime = System.currentTimeMillis();
                Thread.sleep(5L);
            } catch (Exception e) {
                e.toString();
            }
        }
    }

    private static void stopMusicSafely() {
        try {
            stopMusic();
        } catch (Exception e) {
            e.toString();
        }
    }

    private static void stopMusic() {
        try {
            // Clearing the start time ends the playEffect grace period at once, because the
            // elapsed time is measured from 0.
            musicStartTime = 0;
            if (musicPlayer != null) {
                musicPlayer.stop();
            }
        } catch (Exception e) {
            e.toString();
        }
    }

    private static void playEffect(int index) {
        if (!musicOn) {
            return;
        } else if (index == 8) {
            return;
        } else if ((musicTrack == 0
            || ((musicTrack == 1 || musicTrack == 2) && index == 8))
            && (System.currentTimeMillis() - musicStartTime < trackDelays[musicTrack])) {
            return;
        } else if (effectTrack == index
            && System.currentTimeMillis() - effectStartTime < 1000) {
            return;
        } else if (soundData[index] == null) {
            return;
        } else {
            try {
                // Playing an effect stops and closes the music; updateTimer later restarts track
                // 0.
                if (musicPlayer != null) {
                    stopMusic();
                    closeMusic();
                }
                if (effectTrack != index) {
                    if (effectPlayer != null) {
                        stopEffect();
                        closeEffect();
                    }
                    InputStream is = new ByteArrayInputStream(soundData[index]);
                    if (soundData[index][0] == 77) {
                        effectPlayer = Manager.createPlayer(is, "audio/midi");
                    } else if (soundData[index][0] == 35) {
                        effectPlayer = Manager.createPlayer(is, "audio/amr");
                    } else {
                        effectPlayer = Manager.createPlayer(is, "audio/x-wav");
                    }
                    effectPlayer.realize();
                    is.close();
                } else {
                    effectPlayer.stop();
                }
                effectPlayer.start();
                effectTrack = index;
                effectStartTime = System.currentTimeMillis();
                Thread.sleep(5L);
            } catch (Exception e) {
                e.toString();
            }
        }
    }

    // Tracks 20 and 21 are left playing.
    private static void stopEffect() throws MediaException {
        if (effectTrack != 20 && effectTrack != 21) {
            // Clearing the start time lets the same effect play again right away.
            effectStartTime = 0;
            if (effectPlayer != null) {
                effectPlayer.stop();
            }
        }
    }

    private static void closeEffect() {
        if (effectPlayer != null) {
            try {
                effectPlayer.close();
                effectPlayer = null;
                // Resetting effectTrack makes the next playEffect create a new player instead of
                // reusing this one.
                effectTrack = -1;
            } catch (Exception e) {
                e.toString();
            }
        }
    }

    private static void stopAllSound() {
        try {
            // Players are stopped but not closed; an exception from stopEffect is caught here.
            stopMusic();
            stopEffect();
        } catch (Exception e) {
            e.toString();
        }
    }

    private static void updateTimer() {
        // comboTimer only counts down on screens 6, 7 and 14, and music track 0 restarts once,
        // with loop count 1, on the tick it reaches zero.
        if (currentScreen == 7 || currentScreen == 6 || currentScreen == 14) {
            if (comboTimer > 0) {
                comboTimer--;
                if (comboTimer == 0) {
                    playMusic(0, 1);
                }
            }
        }
    }

    private static void drawMenu(Graphics g) {
        drawBackdrop(g);
        drawTitleBackground(g);
        // Row size comes from the anchor of button element 3; rows start at y 80 and are spaced bh
        // + 10 apart, so with bh 30 they sit at 80, 120 and 160.
        int bw = buttonSprite.getAnchorX(
            buttonSprite.getElementSpriteId(3, 0));
        int bh = buttonSprite.getAnchorY(
            buttonSprite.getElementSpriteId(3, 0));
        for (int i = 0; i < menuItems.length; i++) {
            int y = 80 + i * (10 + bh);

            int s = 3;
            if (i == selectedIndex) {
                drawBanner(g, y, bw, bh);
                s = 4;
            }
            buttonSprite.paintElement(g, s, 0, W >> 1, y, 0, 0, 0);
            String text = labels[menuItems[i]];
            // Item 21 adds the on or off label to show the current sound setting.
            if (menuItems[i] == 21) {
                if (musicOn) {
                    text = text + " :  " + labels[15];
                } else {
                    text = text + " :  " + labels[16];
                }
            }

            textFont.setPalette(0);
            textFont.paintText(g, text, W >> 1, y + (bh >> 1), 3);
        }
        drawSoftKeys(g, 40, 41);
    }

    private void handleInput() {
        // Up and down wrap around the list; for example, moving up from index 0 selects the last
        // item.
        if (testKey(1028, false)) {
            if (--selectedIndex < 0) {
                selectedIndex = menuItems.length - 1;
            }
            playEffect(19);
        } else if (testKey(2304, false)) {
            if (++selectedIndex >= menuItems.length) {
                selectedIndex = 0;
            }
            playEffect(19);
        } else if (testKey(49184, false)) {

            cursorMode = 3;
            switch (menuItems[selectedIndex]) {
                case 20:
                    screenChanged = true;
                    if (endingShown) {
                        currentScreen = 8;
                    } else {
                        setState(returnState);
                    }
                    if (pendingExit) {
                        pendingExit = false;
                        animDone = true;
                    }
                    break;
                case 21:
                    // Sound is toggled before playEffect(20), so switching sound on plays the
                    // confirm effect and switching it off is silent.
                    musicOn = !musicOn;
                    if (!musicOn) {
                        stopMusicSafely();
                    }
                    break;
                case 22:
                    screenChanged = true;
                    selectedIndex = 0;
                    currentScreen = 21;
                    break;
                case 23:
                    if (endingShown) {
                        pushScreen(19, 28);
                    } else {
                        pushScreen(9, 28);
                    }
                    break;
                case 24:
                    if (endingShown) {
                        pushScreen(19, 25);
                    } else {
                        pushScreen(9, 25);
                    }
                    break;
                default:
                    break;
            }
            playEffect(20);

        }
        // The back key acts like item 20: it goes to screen 8 after the ending, otherwise it
        // returns to returnState, and a pending exit marks animDone.
        if (testKey(65536, false)) {
            screenChanged = true;
            if (endingShown) {
                currentScreen = 8;
                playEffect(21);
            } else {
                setState(returnState);
            }
            if (pendingExit) {
                pendingExit = false;
                animDone = true;
            }
        }
    }

    private static void showMessage(int id, String extra, int textAreaW, int option) {
        lines = null;

        // With id -1 only the extra text is wrapped; otherwise the label text and the extra text
        // are joined.
        if (id != -1) {
            lines = buttonLayer.wrapWords(resolveTags(labels[id] + extra), textAreaW);
        } else {
            lines = buttonLayer.wrapWords(resolveTags(extra), textAreaW);
        }
        step = 2;
        dialogType = id;
        offset = 0;

        // Adds 12 pixels of padding and centres the box: a 200-pixel text area becomes 212 wide at
        // clipX 14, and with step 2 the height 39 gives clipY 47 - 39 - 4 = 4.
        textAreaW += 12;

        int h = step * 15 + 9;
        clipX = (W >> 1) - (textAreaW >> 1);
        clipY = 47 - h - 1 - 3;
        clipW = textAreaW;
        clipH = h;
        animDone = true;
    }

    private void drawMessageBox(Graphics g, int x, int y, int w, int h) {
        drawPanel(g, x, y, w, h, false, 0);

        String[] text = lines;
        int off = y + 6;
        // Shows at most step lines starting at offset, 15 pixels apart from y + 6; indexes past
        // the end of the text are skipped, and the text is centred on the screen, not on x.
        for (int i = offset; i < offset + step; i++) {
            if (i < text.length) {
                buttonLayer.setPalette(0);
                buttonLayer.paintText(g, text[i], W >> 1, off, 1);
                off += 15;
            }
        }
    }

    private static void drawPanel(Graphics g, int x, int y, int w, int h, boolean fullscreen, int alpha) {
        int yTemp;
        int xTemp;
        int col;
        int i;
        g.setClip(x, y, w, h);

        // Edge tiles repeat every w2 pixels across and h2 pixels down; col is the width of the
        // side piece, which the white fill starts after.
        int w2 = buttonSprites.getModuleWidth(0);
        int h2 = buttonSprites.getModuleHeight(1);

        yTemp = y + buttonSprites.getModuleHeight(0);
        xTemp = x;
        col = buttonSprites.getModuleWidth(1);
        g.setClip(0, 0, W, H);

        // top edge
        g.setClip(x + 6, y, w - 12, h);
        for (i = xTemp; i < xTemp + w; i += w2) {
            buttonSprites.paintFrameElement(g, 0, 0, i, y, 0, 0, 0);
        }
        g.setClip(0, 0, W, H);

        // side edges and white fill
        g.setClip(x, y, w, h - 6);
        for (i = yTemp; i < yTemp + h; i += h2) {
            buttonSprites.paintFrameElement(g, 0, 1, x, i, 0, 0, 0);
            g.setColor(0xFFFFFF);
            g.fillRect(x + col, i, w - col, h2);
            // The right side, the right corners and the bottom edge use transform values 1 to 3
            // and are drawn at x + w and y + h.
            buttonSprites.paintFrameElement(g, 0, 1, x + w, i, 1, 0, 0);
        }
        g.setClip(0, 0, W, H);

        // corners
        g.setClip(x, y, w, h);
        buttonSprites.paintFrameElement(g, 0, 2, x, y, 0, 0, 0);
        buttonSprites.paintFrameElement(g, 0, 2, x + w, y, 1, 0, 0);
        buttonSprites.paintFrameElement(g, 0, 2, x, y + h, 2, 0, 0);
        buttonSprites.paintFrameElement(g, 0, 2, x + w, y + h, 3, 0, 0);
        g.setClip(0, 0, W, H);

        // bottom edge
        g.setClip(x + 6, y, w - 12, h);
        for (i = x; i < x + w; i += w2) {
            buttonSprites.paintFrameElement(g, 0, 0, i, y + h, 2, 0, 0);
        }
        g.setClip(0, 0, W, H);

        // The indicator sits at x 84 in mode 7, and at x 94 for modes 0, 4 and 11 or for other
        // modes on screen 8.
        if (inMenu) {
            if (buttonCount != 0 && buttonCount != 4 && buttonCount != 11) {
                if (buttonCount == 7) {
                    cursorSprites.paintFrameElement(g, 0, 0, 84, y + h - 2, 0, 0, 0);
                } else if (currentScreen == 8) {
                    cursorSprites.paintFrameElement(g, 0, 0, 94, y + h - 2, 0, 0, 0);
                }
            } else {
                cursorSprites.paintFrameElement(g, 0, 0, 94, y + h - 2, 0, 0, 0);
            }
        }
        int w4 = buttonSprite.getAnchorX(
            buttonSprite.getElementSpriteId(19, 0));
        int h4 = buttonSprite.getAnchorY(
            buttonSprite.getElementSpriteId(19, 0));
        if (inMenu) {
            // Element 19 is placed inside the bottom-right corner, inset by twice its anchor in
            // each direction.
            buttonSprite.paintElement(g, 19, 0,
                x + w - (2 * w4), y + 2 + h - (2 * h4), 0, 0, 0);
        }
    }

}
