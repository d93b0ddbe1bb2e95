/*
 * Runs the end-of-game results screen, the sliding prize reveal, score and money bookkeeping, the
 * banker offer, number formatting, audio playback and the options menu. Almost all state is
 * static, so every method reads and writes one shared game state. updateResults is a per-frame
 * phase machine: it waits for drawReveal to clear revealing, loads sheets one per frame, and pages
 * through templated messages. It also calls addScore and recordScore, which save through saveData.
 * Music and sound effects never overlap, because starting one stops and closes the other's Player.
 * Winnings of 100 or more are divided by 100 before use, while smaller values are added as cents.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Besides the static shared state, a few fields such as completedLevels, resultDelay, goodReveal
 * and badReveal belong to the instance.
 */
public final class DisplayState extends Canvas implements Runnable {
   private static long startTime = 0L;
   private static boolean soundEnabled = false;
   private static String[] messageLines;
   private static int revealStep = 0;
   private static int selectedIndex = 0;
   private static int scrollOffset = 0;
   /**
    * Number of message lines that one confirm press scrolls in results phase 3; firstLine advances
    * by this amount.
    */
   private static int linesPerPage = 2;
   private static int firstLine = 0;
   private static SpriteSheet font = null;
   private static boolean resourcesReady = false;
   private static SpriteSheet mmgSheet = null;
   private static SpriteSheet resultSheet = null;
   private static SpriteSheet gameSheet = null;
   private static SpriteAnimator currentAnim = null;
   private static SpriteAnimator resultAnim = null;
   private static SpriteAnimator gameAnim = null;
   private static SpriteSheet logoSheet = null;
   private static SpriteSheet iconSheet = null;
   private static SpriteSheet panelSheet = null;
   private static SpriteSheet menuSheet = null;
   private static SpriteSheet mmSheet = null;
   private static SpriteSheet titleSheet = null;
   private static SpriteSheet arrowSheet = null;
   private SpriteSheet boxSheet = null;
   private SpriteSheet bankerSheet = null;
   private SpriteAnimator[] boxAnims = new SpriteAnimator[7];
   private static SpriteSheet boardSheet = null;
   private static SpriteSheet caseSheet = null;
   private static SpriteAnimator revealAnim = null;
   private static SpriteSheet revealSheet = null;
   private static SpriteSheet congratsSheet = null;
   private static SpriteAnimator congratsAnim = null;
   private static SpriteSheet bonusSheet = null;
   private static boolean revealing = false;
   /**
    * -1 means no prize is chosen; updateResults and calculateOffer index prizeValues with
    * Math.abs(chosenPrize).
    */
   private static int chosenPrize = -1;
   private static int round = 1;
   private static final int[] roundCounts;
   private static int gameState = 0;
   private static SpriteSheet popupSheet = null;
   private static byte[] resourceData;
   private static int resourceOffset;
   private static int resourceLength;
   private static int revealMode;
   private static int previousState;
   private boolean musicPaused = false;
   private static int menuSize;
   private static boolean resumeMusic;
   private static int resultTimer;
   private static int dealAmount;
   private static int bestOffer;
   private static int resultAnimIndex;
   /**
    * One flag per prize slot; calculateOffer reads 24 of them, and an opened slot adds nothing to
    * the offer.
    */
   private static boolean[] openedPrizes;
   /**
    * Indexed by a board box number minus one, and yields a prize index into prizeValues.
    */
   private static int[] boxPrizes;
   private static int[] prizeValues;
   private static int boardRow;
   private static int boardColumn;
   /**
    * Board cell to box number; numbers are 1-based, so every lookup subtracts one before indexing
    * boxPrizes.
    */
   private static final int[][] boardLayout;
   private static boolean menuClosed;
   private int pendingKey = -1;
   private boolean goodReveal = false;
   private boolean badReveal = false;
   private static int resultPhase;
   private boolean historyPending = false;
   /**
    * Height of the reveal band; revealOffset slides within it, and revealAlpha is a percentage
    * that is turned into an alpha byte when drawing.
    */
   private static int revealHeight;
   private static int revealOffset;
   private static int revealAlpha;
   /**
    * Money totals are capped at 2000000000, and the cents fields carry into them at 100.
    */
   private static long careerMoney;
   private static int careerCents;
   private static long freeMoney;
   private static int freeCents;
   private static int lastLevel;
   private static int offerCount;
   private static Player musicPlayer;
   private static Player soundPlayer;
   /**
    * Raw clip bytes by clip id; loadSounds fills 26 entries, and the first byte of each clip picks
    * the media type.
    */
   private static byte[][] soundData;
   private static int musicId;
   private static int soundId;
   /**
    * Play length for each music id, compared with the time since musicStartTime to decide whether
    * music still blocks a sound effect.
    */
   private static long[] musicLengths;
   private static long musicStartTime;
   private static long soundStartTime;
   private static int musicLoops;
   private static int musicDelay;
   private static int[] menuItems;
   private static int messageIndex;
   private static int messagesLeft;
   private static int loadStep;
   private int savedSelection = 0;
   private static boolean lastCareerMode;
   private static boolean resumeRequested;
   /**
    * Fixed-length histories that recordScore shifts left, dropping the oldest entry.
    */
   private static int[] careerHistory;
   private static int[] freeHistory;
   private static String playerName;
   private static int winnings;
   private static boolean variantMode;
   private static int[] levelScores;
   private static int careerBest;
   private static int careerWorst;
   private static int careerVariantBest;
   private static int careerVariantWorst;
   private static int freeBest;
   private static int freeWorst;
   private static int freeVariantBest;
   private static int freeVariantWorst;
   private static int[] levelTargets;
   private static int stage;
   private static int stageLevel;
   private static int level;
   private static boolean inGame;
   private static boolean careerMode;
   private static boolean skipResults;
   private int completedLevels = 0;
   private int resultDelay = 0;
   private static String[] texts;

   /**
    * Called once per frame. resultPhase moves from 0 to 5, and the menu key mask is checked in
    * every phase.
    */
   private void updateResults() {
      if (resultPhase == 0) {
         resultPhase = 1;
         // Phase 0 restarts the reveal so that drawReveal can show the prize before any message
         // appears.
         resetFlash();
         resumeMusic = false;
         revealStep = 0;
      } else if (resultPhase == 1) {
         if (!revealing) {
            // skipResults jumps straight to state 12 and still calls addScore, which then only
            // saves because it skips the bookkeeping.
            if (skipResults) {
               resultDelay = 0;
               setState(12);
               resultTimer = 0;
               addScore();
            } else {
               resultPhase = 2;
               loadStep = 0;
            }
         }
      } else if (resultPhase == 2) {
         // resources are loaded one step per frame
         switch(loadStep++) {
         case 1:
            // Stops audio and drops the game sheet and animation before the result sheets load, so
            // the old objects can be garbage collected.
            stopAllAudio();
            if (gameAnim != null) {
               gameAnim = null;
            }

            gameSheet = null;
            currentAnim = null;
            break;
         case 3:
            // Sheets are kept in static fields and loaded only when null, so a second visit to the
            // results skips the stream reads.
            if (mmgSheet == null) {
               openResource("/MMG");
               mmgSheet = loadLayer(0, 0);
               mmgSheet.setMode(2);
               closeStream();
            }

            mmgSheet.setPalette(0);
            break;
         case 4:
            if (resultSheet == null) {
               openResource("/W");
               resultSheet = loadLayer(0, 0);
               resultAnim = new SpriteAnimator(resultSheet);
               resultAnim.setPosition(0, 0);
               closeStream();
            }

            currentAnim = resultAnim;
            break;
         case 5:
            if (congratsSheet == null) {
               openResource("/CONG");
               congratsSheet = loadLayer(0, 0);
               congratsSheet.setBounds(0, 0, -1, -1);
               congratsSheet.prepare();
               congratsAnim = new SpriteAnimator(congratsSheet);
               closeStream();
            }
            break;
         case 6:
            if (mmSheet == null) {
               openResource("/MM");
               mmSheet = loadLayer(0, 0);
               mmSheet.setMode(2);
               closeStream();
            }
            break;
         default:
            break;
         }

         // loadStep reaches 7 only after cases 1 to 6 have each run once, one per frame.
         if (loadStep >= 7) {
            loadStep = 0;
            boolean passed = false;
            System.out.println("" + level);
            // Career mode passes when winnings / 100 reaches the level target; for example 150000
            // gives 1500, which passes a target of 1000. Free mode needs at least half the chosen
            // prize's value and at least prizeValues[12].
            if (careerMode) {
               if (winnings / 100 >= levelTargets[level - 1]) {
                  passed = true;
               }
            } else if (winnings / 100 >= prizeValues[Math.abs(chosenPrize)] >> 1 && winnings / 100 >= prizeValues[12]) {
               passed = true;
            }

            if (passed) {
               messageIndex = 224;
            } else {
               messageIndex = 227;
            }

            String template = texts[messageIndex];
            long money;
            int cents;
            if (careerMode) {
               money = careerMoney;
               cents = careerCents;
            } else {
               money = freeMoney;
               cents = freeCents;
            }

            String amountStr = formatPrice("" + money);
            if (cents > 0) {
               amountStr = amountStr.substring(0, amountStr.length() - 1) + formatPrice("0,0" + cents);
            }

            // "***" in the template becomes the formatted amount and "$$$" becomes the player
            // name.
            String message = replaceAll(replaceAll(template, "***", amountStr), "$$$", playerName);
            // messageIndex is saved before showMessage and restored after it, so the increment in
            // phase 3 steps on from the template just shown, whatever the call leaves in the
            // field.
            int shownIndex = messageIndex;
            showMessage(-1, message, 220, 2);
            messageIndex = shownIndex;
            // Three templates are shown in all: messagesLeft falls from 3 to 1 over two template
            // advances, and the next press then ends the messages.
            messagesLeft = 3;
            resultAnimIndex = 3;
            currentAnim.reset();
            currentAnim.play(resultAnimIndex, 1);
            playMusic(2, 1);
            resultPhase = 3;
            // The score is added and recorded at once, so the historyPending check in phase 3 has
            // nothing to do afterwards.
            addScore();
            recordScore();
            historyPending = false;
         }
      } else if (resultPhase == 3) {
         if (historyPending) {
            historyPending = false;
            recordScore();
         }

         // Each confirm press first pages through the current message. It then moves to the next
         // template and finally starts closing animation 11. With 5 lines, firstLine goes 0, 2, 4,
         // and then 6 is not below 5, so the template changes.
         if (isKeyHeld(16416, false)) {
            playSound(8);
            if (firstLine + linesPerPage < messageLines.length) {
               firstLine += linesPerPage;
               currentAnim.reset();
               currentAnim.play(resultAnimIndex, 1);
            } else if (messagesLeft > 1) {
               messageIndex++;
               String template = texts[messageIndex];
               long money;
               if (careerMode) {
                  money = careerMoney;
               } else {
                  money = freeMoney;
               }

               // Later templates show only whole money; cents are added to the amount only in the
               // first message.
               String message = replaceAll(replaceAll(template, "***", formatPrice("" + money)), "$$$", playerName);
               int shownIndex = messageIndex;
               showMessage(-1, message, 220, 2);
               messageIndex = shownIndex;
               currentAnim.reset();
               currentAnim.play(resultAnimIndex, 1);
               --messagesLeft;
            } else if (messagesLeft == 1) {
               resultPhase = 4;
               currentAnim.reset();
               resultAnimIndex = 11;
               currentAnim.play(resultAnimIndex, 1);
               playSound(13);
            }
         }
      } else if (resultPhase == 4) {
         // Phase 4 waits for animation 11 to end, then plays the congratulation animation centred
         // at 120,160.
         if (currentAnim.isFinished()) {
            resultPhase = 5;
            resumeMusic = false;
            revealStep = 0;
            congratsAnim.reset();
            congratsAnim.play(0, 1);
            congratsAnim.setPosition(120, 160);
         }
      } else if (resultPhase == 5 && congratsAnim.isFinished()) {
         // Picks the closing music by comparing the value of the board box's prize with dealAmount
         // / 100.
         if (prizeValues[boxPrizes[boardLayout[boardRow][boardColumn] - 1]] > dealAmount / 100) {
            playMusic(4, 1);
         } else {
            playMusic(3, 1);
         }

         // previousState -1 and the saved selection are set before the switch to screen 12, and
         // clearKeys stops the confirm press from carrying over.
         previousState = -1;
         selectedIndex = savedSelection;
         lastCareerMode = careerMode;
         resumeRequested = false;
         setScreen(12);
         clearKeys();
      }

      if (isKeyHeld(32768, false)) {
         openMenu();
      }
   }

   /**
    * Starts the band one full height above its rest position, at 60 percent opacity.
    */
   private static void resetFlash() {
      revealAnim.reset();
      revealAnim.play(0, 1);
      revealStep = 0;
      revealOffset = -revealHeight;
      revealAlpha = 60;
   }

   /**
    * Advances and draws the reveal each frame. After the intro animation ends, revealOffset rises
    * by 2 per frame. For 25 frames it is snapped back to 0, so the prize holds still. It then
    * keeps rising until it passes half of revealHeight, which ends the reveal.
    */
   private void drawReveal(Graphics graphics) {
      if (revealAnim.isFinished()) {
         revealOffset += 2;
      }

      if (revealOffset > 0 && revealStep < 25) {
         revealOffset = 0;
         revealStep++;
      }

      // After the hold, the opacity falls by 10 each frame and is clamped to 1: 60, 50 and so on
      // down to 0, then -10 becomes 1.
      if (revealStep >= 25 && (revealAlpha -= 10) < 0) {
         revealAlpha = 1;
      }

      int frame;
      // Mode 7 shows chosenPrize; every other mode shows the prize in the selected board box.
      if (revealMode == 7) {
         frame = chosenPrize;
      } else {
         frame = boxPrizes[boardLayout[boardRow][boardColumn] - 1];
      }

      if (frame == 1) {
         frame = 24;
      } else if (frame == 3) {
         frame = 46;
      } else if (frame == 5) {
         frame = 68;
      }

      // Centres the frame, because - binds tighter than >>; a 100-pixel frame gives (240 - 100) >>
      // 1 = 70.
      int x = 240 - revealSheet.frameWidth(frame) >> 1;
      // two frames before the end of the current animation
      if (revealAnim.frame == (revealAnim.animation < 0 ? 0 : revealAnim.sheet.animationLength(revealAnim.animation)) - 2 && revealMode == 2) {
         if (boxPrizes[boardLayout[boardRow][boardColumn] - 1] < 12) {
            playSound(6);
         } else {
            playSound(7);
         }
      }

      // Mode 7 only sets the good or bad flag, while mode 2 also plays the result sound and calls
      // finishReveal.
      if (revealOffset > revealHeight >> 1) {
         if (revealMode == 7) {
            revealing = false;
            if (prizeValues[chosenPrize] > dealAmount / 100) {
               goodReveal = true;
            } else {
               badReveal = true;
            }
         } else if (revealMode == 2) {
            if (boxPrizes[boardLayout[boardRow][boardColumn] - 1] < 12) {
               playSound(12);
               goodReveal = true;
            } else {
               playSound(11);
               badReveal = true;
            }

            revealing = false;
            finishReveal();
         }
      }

      revealAnim.setPosition(120, 320);
      revealAnim.draw(graphics);
      if (revealAnim.isFinished()) {
         // The percentage becomes the top byte of an ARGB colour: 60 gives 60 * 255 / 100 = 153,
         // shifted left 24 bits.
         setColor(0xffffff | revealAlpha * 255 / 100 << 24);
         fillAlphaRect(graphics, 0, 160, 240, 1);
         setColor(0xffffff | revealAlpha * 255 / 100 << 24);
         fillAlphaRect(graphics, 0, 160 + revealHeight - 1, 240, 1);
         setColor(0 | revealAlpha * 255 / 100 << 24);
         fillAlphaRect(graphics, 0, 161, 240, revealHeight - 2);
         // For modes other than 2 and 7 this choice of palette stands; the checks below replace it
         // for those two modes.
         if (boxPrizes[boardLayout[boardRow][boardColumn] - 1] < 12) {
            revealSheet.setPalette(1);
         } else {
            revealSheet.setPalette(0);
         }

         if (revealMode == 2) {
            if (boxPrizes[boardLayout[boardRow][boardColumn] - 1] < 12) {
               revealSheet.setPalette(1);
            } else {
               revealSheet.setPalette(0);
            }
         } else if (revealMode == 7) {
            if (chosenPrize < 12) {
               revealSheet.setPalette(1);
            } else {
               revealSheet.setPalette(0);
            }
         }

         // The clip limits the sliding prize to the band. Both the clip and the palette are then
         // restored so that later drawing is unaffected.
         graphics.setClip(0, 160 - revealHeight, 240, (revealHeight << 1) - 1);
         revealSheet.drawFrame(graphics, frame, x, 165 - revealOffset, 0, 0, 0);
         graphics.setClip(0, 0, 240, 320);
         revealSheet.setPalette(0);
      }
   }

   // shifts the history left and appends the latest result
   private static void recordScore() {
      // The history is picked by mode. For example, [a, b, c] becomes [b, c, latest]. Winnings of
      // 100 or more are stored divided by 100, and smaller ones are stored as they are.
      int[] history;
      if (careerMode) {
         history = careerHistory;
      } else {
         history = freeHistory;
      }

      int[] shifted = new int[history.length];
      System.arraycopy(history, 1, shifted, 0, shifted.length - 1);
      if (winnings >= 100) {
         shifted[shifted.length - 1] = winnings / 100;
      } else {
         shifted[shifted.length - 1] = winnings;
      }

      // Copies back into the existing array so the static field keeps the same array object, then
      // saves.
      System.arraycopy(shifted, 0, history, 0, history.length);
      saveData(true);
   }

   // moves to the next unplayed level, wrapping within the stage of five levels
   private void advanceLevel(int stageIndex, int levelIndex) {
      if (levelIndex + stageIndex * 5 + 1 > stageIndex * 5 + 4) {
         levelIndex = 0;
      } else {
         levelIndex++;
      }

      int index = levelIndex + stageIndex * 5;
      System.out.println("NO  :  " + index);
      if (levelScores[index] == 0) {
         level = stageIndex * 5 + levelIndex + 1;
         stageLevel = levelIndex;
         stage = stageIndex;
         return;
      }

      if (stage == stageIndex && stageLevel == levelIndex) {
         if (stageIndex == 3) {
            level = 20;
            stageLevel = 4;
            stage = 3;
            return;
         }

         level = (stageIndex + 1) * 5 + 1;
         stageLevel = 0;
         stage = stageIndex + 1;
         return;
      }

      advanceLevel(stageIndex, levelIndex);
   }

   /**
    * Bookkeeping runs only when skipResults is false, but saveData always runs. A career level
    * score is kept only when the target is met.
    */
   private void addScore() {
      if (!skipResults) {
         if (careerMode) {
            if (winnings / 100 >= levelTargets[level - 1]) {
               levelScores[level - 1] = winnings / 100;
            }

            lastLevel = level;
            if (levelScores[level - 1] != 0 && completedLevels != 20) {
               advanceLevel(stage, stageLevel);
            }

            if (winnings >= 100) {
               if ((careerMoney += (long) (winnings / 100)) > 2000000000L) {
                  careerMoney = 2000000000L;
               }
            } else if ((careerCents += winnings) >= 100) {
               careerCents -= 100;
               if ((careerMoney += 1L) > 2000000000L) {
                  careerMoney = 2000000000L;
                  careerCents = 99;
               }
            }

            // A zero record means none is set yet, so the first result sets both best and worst.
            if (variantMode) {
               if (careerVariantWorst == 0 && careerVariantWorst == 0) {
                  careerVariantBest = winnings;
                  careerVariantWorst = winnings;
               } else if (winnings > careerVariantBest) {
                  careerVariantBest = winnings;
               } else if (winnings < careerVariantWorst) {
                  careerVariantWorst = winnings;
               }
            } else if (careerBest == 0 && careerBest == 0) {
               careerBest = winnings;
               careerWorst = winnings;
            } else if (winnings > careerBest) {
               careerBest = winnings;
            } else if (winnings < careerWorst) {
               careerWorst = winnings;
            }
         } else {
            if (winnings >= 100) {
               if ((freeMoney += (long) (winnings / 100)) > 2000000000L) {
                  freeMoney = 2000000000L;
               }
            } else if ((freeCents += winnings) >= 100) {
               freeCents -= 100;
               if ((freeMoney += 1L) > 2000000000L) {
                  freeMoney = 2000000000L;
                  freeCents = 99;
               }
            }

            if (variantMode) {
               if (freeVariantWorst == 0 && freeVariantWorst == 0) {
                  freeVariantBest = winnings;
                  freeVariantWorst = winnings;
               } else if (winnings > freeVariantBest) {
                  freeVariantBest = winnings;
               } else if (winnings < freeVariantWorst) {
                  freeVariantWorst = winnings;
               }
            } else if (freeBest == 0 && freeBest == 0) {
               freeBest = winnings;
               freeWorst = winnings;
            } else if (winnings > freeBest) {
               freeBest = winnings;
            } else if (winnings < freeWorst) {
               freeWorst = winnings;
            }
         }
      }

      saveData(true);
   }

   // averages the values still in play, lowered by the number of offers made and scaled by round
   private int calculateOffer() {
      int divisor = remainingBoxes() + 1;
      // A chosen prize index above 0 counts its value times 100, and index 0 counts the raw
      // value; in the loop only slot 0 is left unscaled.
      int sum = Math.abs(chosenPrize) > 0 ? prizeValues[Math.abs(chosenPrize)] * 100 / divisor : prizeValues[Math.abs(chosenPrize)] / divisor;
      for (int i = 23; i >= 0; i--) {
         int value;
         if (i < 1) {
            value = prizeValues[i];
         } else {
            value = 100 * prizeValues[i];
         }

         sum += value * (openedPrizes[i] ? 0 : 1) / divisor;
      }

      int offer = sum - sum * offerCount / 100;
      offerCount++;
      long base = offer;
      int percent;
      // The share rises by 5 points each round from 60, up to 100; round 5 gives 80 percent.
      if ((percent = 60 + (round - 1) * 5) > 100) {
         percent = 100;
      }

      int result;
      // The product is taken in long so that a large offer times the percentage cannot overflow
      // int. For example, 1234567 at 80 percent gives 987653, which rounds down to 987600 and then
      // to 900000.
      if ((result = (int) (base * percent / 100L)) > 100) {
         result -= result % 100;
      }

      if (result > 100000) {
         result -= result % 100000;
      }

      // An offer of 0 becomes 1, so the offer is never zero.
      if (result == 0) {
         result = 1;
      }

      if (bestOffer < result) {
         bestOffer = result;
      }

      return result;
   }

   private static String formatAmount(String text) {
      return formatPrice(text);
   }

   /**
    * Only text of 5 or more characters is grouped. Spaces go in from the right, so earlier
    * positions do not shift: "1234567" becomes "1234 567" and then "1 234 567".
    */
   private static String groupDigits(String text) {
      StringBuffer buffer = new StringBuffer(text);
      int groups = 0;
      if (text.length() >= 5) {
         for (int i = 3; text.length() > i; i += 3) {
            groups++;
         }

         for (int i = 1; i <= groups; i++) {
            buffer.insert(text.length() - i * 3, ' ');
         }
      }

      return new String(buffer);
   }

   // groups digits in threes and appends the '}' suffix
   private static String formatPrice(String text) {
      StringBuffer buffer = new StringBuffer(text);
      int groups = 0;
      if (text.length() >= 5) {
         for (int i = 3; text.length() > i; i += 3) {
            groups++;
         }

         for (int i = 1; i <= groups; i++) {
            buffer.insert(text.length() - i * 3, ' ');
         }
      }

      return new String(buffer) + "}";
   }

   /**
    * Groups any text longer than three characters, so "1234" becomes "1 234".
    */
   private static String groupAllDigits(String text) {
      StringBuffer buffer = new StringBuffer(text);
      int groups = 0;
      for (int i = 3; text.length() > i; i += 3) {
         groups++;
      }

      for (int i = 1; i <= groups; i++) {
         buffer.insert(text.length() - i * 3, ' ');
      }

      return new String(buffer);
   }

   /**
    * Slots that are already filled are skipped, so repeated calls load nothing new.
    */
   private static void loadSounds() {
      for (int i = 0; i < 26; i++) {
         if (soundData[i] == null) {
            soundData[i] = loadSoundData(i);
         }
      }
   }

   /**
    * musicId is reset to -1 so that the next playMusic call builds a new player.
    */
   private static void closeMusic() {
      if (musicPlayer != null) {
         try {
            musicPlayer.close();
            musicPlayer = null;
            musicId = -1;
            return;
         } catch (Exception ex) {
            ex.toString();
            return;
         }
      }
   }

   /**
    * Does nothing while sound is disabled or the clip is missing. Any sound effect is stopped and
    * closed first. The same id reuses the realized player, and any other id replaces it.
    * Exceptions are swallowed.
    */
   private static void playMusic(int id, int loops) {
      if (!soundEnabled) {
         return;
      }

      if (soundData[id] == null) {
         return;
      }

      try {
         if (soundPlayer != null) {
            stopSoundPlayer();
            closeSound();
         }

         if (musicId != id) {
            if (musicPlayer != null) {
               stopMusicPlayer();
               closeMusic();
            }

            InputStream stream = new ByteArrayInputStream(soundData[id]);
            // the first byte tells the format: 'M' for MIDI, '#' for AMR, else WAV
            if (soundData[id][0] == 77) {
               musicPlayer = Manager.createPlayer(stream, "audio/midi");
            } else if (soundData[id][0] == 35) {
               musicPlayer = Manager.createPlayer(stream, "audio/amr");
            } else {
               musicPlayer = Manager.createPlayer(stream, "audio/x-wav");
            }

            musicPlayer.realize();
            stream.close();
         } else {
            musicPlayer.stop();
         }

         musicPlayer.setLoopCount(loops);
         musicPlayer.start();
         musicId = id;
         musicLoops = loops;
         // The start time lets playSound work out from musicLengths whether this music is still
         // playing.
         musicStartTime = System.currentTimeMillis();
         Thread.sleep(5L);
         return;
      } catch (Exception ex) {
         ex.toString();
         return;
      }
   }

   private static void stopMusic() {
      try {
         stopMusicPlayer();
         return;
      } catch (Exception ex) {
         ex.toString();
         return;
      }
   }

   /**
    * A zero start time makes the elapsed time in playSound huge, so stopped music no longer blocks
    * sound effects.
    */
   private static void stopMusicPlayer() {
      try {
         musicStartTime = 0L;
         if (musicPlayer != null) {
            musicPlayer.stop();
         }

         return;
      } catch (Exception ex) {
         ex.toString();
         return;
      }
   }

   private static void playSound(int id) {
      if (!soundEnabled) {
         return;
      }

      // a jingle still playing is not cut off, except by sound 8 over jingles 1 and 2
      if (musicId != 0 && (musicId != 1 && musicId != 2 || id != 8) || System.currentTimeMillis() - musicStartTime >= musicLengths[musicId]) {
         // The same effect asked for again within one second is ignored.
         if (soundId == id && System.currentTimeMillis() - soundStartTime < 1000L) {
            return;
         }

         if (soundData[id] == null) {
            return;
         }

         try {
            // Music is closed, not only stopped, before an effect plays, so the next playMusic
            // call has to recreate it.
            if (musicPlayer != null) {
               stopMusicPlayer();
               closeMusic();
            }

            if (soundId != id) {
               if (soundPlayer != null) {
                  stopSoundPlayer();
                  closeSound();
               }

               InputStream stream = new ByteArrayInputStream(soundData[id]);
               if (soundData[id][0] == 77) {
                  soundPlayer = Manager.createPlayer(stream, "audio/midi");
               } else if (soundData[id][0] == 35) {
                  soundPlayer = Manager.createPlayer(stream, "audio/amr");
               } else {
                  soundPlayer = Manager.createPlayer(stream, "audio/x-wav");
               }

               soundPlayer.realize();
               stream.close();
            } else {
               soundPlayer.stop();
            }

            soundPlayer.start();
            soundId = id;
            soundStartTime = System.currentTimeMillis();
            Thread.sleep(5L);
            return;
         } catch (Exception ex) {
            ex.toString();
            return;
         }
      }
   }

   /**
    * Throws MediaException to its callers, and stopAllAudio and playSound catch it.
    */
   private static void stopSoundPlayer() throws MediaException {
      soundStartTime = 0L;
      if (soundPlayer != null) {
         soundPlayer.stop();
      }
   }

   private static void closeSound() {
      if (soundPlayer != null) {
         try {
            soundPlayer.close();
            soundPlayer = null;
            soundId = -1;
            return;
         } catch (Exception ex) {
            ex.toString();
            return;
         }
      }
   }

   private static void stopAllAudio() {
      try {
         stopMusicPlayer();
         stopSoundPlayer();
         return;
      } catch (Exception ex) {
         ex.toString();
         return;
      }
   }

   private static void closeAllAudio() {
      try {
         closeMusic();
         closeSound();
         return;
      } catch (Exception ex) {
         ex.toString();
         return;
      }
   }

   /**
    * Counts down only in states 6, 7 and 14, and plays music 0 once when the count reaches exactly
    * zero; in other states the count is frozen.
    */
   private static void updateMusicDelay() {
      if ((gameState == 7 || gameState == 6 || gameState == 14) && musicDelay > 0 && --musicDelay == 0) {
         playMusic(0, 1);
      }
   }

   /**
    * Item rows start at y 80 with a 10-pixel gap, so items of height 20 sit at 80, 110 and 140.
    * The selected item uses cell row 4, and item 21 adds the on or off text.
    */
   private static void drawOptions(Graphics graphics) {
      drawBackground(graphics);
      drawMenuFrame(graphics);
      int itemWidth = menuSheet.frameWidth(menuSheet.frameAt(3, 0));
      int itemHeight = menuSheet.frameHeight(menuSheet.frameAt(3, 0));
      for (int i = 0; i < menuItems.length; i++) {
         int y = 80 + i * (10 + itemHeight);
         int row = 3;
         if (i == selectedIndex) {
            drawSelection(graphics, y, itemWidth, itemHeight);
            row = 4;
         }

         menuSheet.drawCell(graphics, row, 0, 120, y, 0, 0, 0);
         String label = texts[menuItems[i]];
         if (menuItems[i] == 21) {
            if (soundEnabled) {
               label = label + " :  " + texts[15];
            } else {
               label = label + " :  " + texts[16];
            }
         }

         font.setPalette(0);
         font.drawString(graphics, label, 120, y + (itemHeight >> 1), 3);
      }

      drawSoftKeys(graphics, 40, 41);
   }

   /**
    * Up and down key masks wrap the selection at both ends. Confirm acts on the selected item's
    * text id, and the back key mask acts like item 20 but plays sound 21 only in game.
    */
   private void handleOptions() {
      if (isKeyHeld(1028, false)) {
         if (--selectedIndex < 0) {
            selectedIndex = menuItems.length - 1;
         }

         playSound(19);
      } else if (isKeyHeld(2304, false)) {
         if (++selectedIndex >= menuItems.length) {
            selectedIndex = 0;
         }

         playSound(19);
      } else if (isKeyHeld(49184, false)) {
         switch(menuItems[selectedIndex]) {
         case 20:
            menuClosed = true;
            if (inGame) {
               gameState = 8;
            } else {
               setState(previousState);
            }

            if (musicPaused) {
               musicPaused = false;
               resumeMusic = true;
            }
            break;
         case 21:
            // Turning sound off stops the music. The playSound(20) after the switch then returns
            // early, so the click is heard only when sound is turned on.
            if (!(soundEnabled = !soundEnabled)) {
               stopMusic();
            }
            break;
         case 22:
            menuClosed = true;
            selectedIndex = 0;
            gameState = 21;
            break;
         case 23:
            if (inGame) {
               showInfoScreen(19, 28);
               break;
            }

            showInfoScreen(9, 28);
            break;
         case 24:
            if (inGame) {
               showInfoScreen(19, 25);
               break;
            }

            showInfoScreen(9, 25);
            break;
         default:
            break;
         }

         playSound(20);
      }

      if (isKeyHeld(65536, false)) {
         menuClosed = true;
         if (inGame) {
            gameState = 8;
            playSound(21);
         } else {
            setState(previousState);
         }

         if (musicPaused) {
            musicPaused = false;
            resumeMusic = true;
         }
      }
   }
}
