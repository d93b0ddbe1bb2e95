/*
 * Drives one multi-step screen of a MIDP canvas game. updateState2 is the per-tick input and state
 * machine keyed on loadingStep (1 to 12), and paintScreen2 draws whatever that same step needs, so
 * the two must agree on every step value. Text pages are held in entries and stepped through by
 * adding mode to offset. Menu and result animations run on the shared mainMenu animator, whose
 * requested id is tracked in animTimer and chained by advanceAnimator at the end of each update.
 * Steps 7 and 9 switch to the playfield, drawn from appearanceState or the palette fields, with
 * the banner, board views and cursor on top. Nearly all state is static and shared by the helpers,
 * which change step by setting loadingStep, stateTimer and the menu animation together.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas and Runnable whose state is almost entirely static, so the static helpers below can
 * change it without an instance.
 */
public final class Screen extends Canvas implements Runnable
{
  private static final int BANNER_X = 160;
  private static final int BANNER_Y = 10;
  private static final int TEXT_X = 160;
  private static final int TEXT_Y = 212;

  public static Screen instance;
  public static long pressedKeys = 0L;
  /**
   * Lines of the current text set. Each page turn adds mode to offset, and paging is allowed only
   * while offset + mode stays below entries.length.
   */
  public static String[] entries;
  public static int stateTimer = 0;
  public static Random rnd = new Random();
  /**
   * Starts at 2. advanceStep drops it to 1 for the last page when secretIndex is 1, and bannerH is
   * recomputed from it as mode * 14 + 6.
   */
  public static int mode = 2;
  public static int offset = 0;
  public static Sprite font = null;
  public static int counter = 0;
  private static boolean paused = false;
  private static boolean toggled = false;
  private static boolean buttonPressed = false;
  private static Sprite header = null;
  private Sprite spinner = null;
  private Sprite prevPoster = null;

  private static Sprite baseFont = null;
  private static Sprite posterB = null;
  private static Sprite bgImage = null;
  public static Sprite doorSprite = null;

  public static Sprite2 mainMenu = null;
  public static Sprite2  boardLeftView = null;
  public static Sprite2  boardRightView = null;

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

  public static Sprite arrowImage = null;
  public static Sprite bigFont = null;

  public static Sprite backdrop3 = null;

  private static Sprite dialogSprite = null;
  private static Sprite dialogFrameSprite = null;

  private Sprite boardSprite = null;
  private Sprite progressFrame = null;
  private int[] scrollAmounts = new int[7];

  private static Sprite barSprite = null;
  private static Sprite cardSprite = null;
  private static Sprite2 backSprite = null;

  private static int menuOffset = 1;
  private static boolean optionsEnabled = false;
  private static boolean continued = false;
  private static int levelTier = -1;
  private static int levelNumber = -1;
  private static int difficultyLevel = 1;
  /**
   * Has nine entries. defaultShift takes the first (6), and advanceRound treats a difficultyLevel
   * equal to this length, 9, as the last tier.
   */
  private static final int[] buffer = {6, 5, 4, 3, 1, 1, 1, 1 , 1};
  private static int defaultShift = buffer[0];
  private static String levelText = null;
  private static String shiftText = null;
  private static int levelTextW = 0;
  private static int shiftTextW = 0;
  private static int lastState = 0;
  public static int frameCount;
  public static int nextScreen = 0;
  private static Sprite bannerTiles = null;
  private static Sprite2 cursor = null;
  public static int stackIx = 0;
  private boolean menuEnabled = false;
  private static boolean firstRun = true;
  /**
   * Fade value for step 11. It is set to 8 when the last page closes, raised by 30 per tick, and
   * written into the top colour byte of the full-screen fill.
   */
  public static int curtainY = 0;
  public static int curtainFrame = 0;
  /**
   * Current step shared by updateState2 and paintScreen2. Values 1 through 12 have handlers, and
   * any other value does nothing in both.
   */
  private static int loadingStep = 1;
  public static int secretIndex = -1;
  public static int roundCount = 0;
  public static boolean pendingReset = false;
  /**
   * Cleared on steps 1 and 2 and set true by paintScreen2 on step 5, so step 5 ignores keys until
   * one of its frames has been painted.
   */
  public boolean actionConsumed = false;
  public static int medal;
  public static boolean reelsAligned;
  public static boolean lockedControls;
  /**
   * Animation id last requested on mainMenu by the steps. Step code compares against it to know
   * which animation is running, and advanceAnimator replays it after finished animations numbered
   * 24 and up.
   */
  private static int animTimer;
  public static boolean randomTurn;
  public static final boolean [] enabledFlags;
  public static final int[] levelTargets;
  public static boolean needsRedraw;
  private static int bonusTimer;
  public static boolean dialogPending;
  private static int cheatBufferA;
  public boolean pendingLoad = false;
  private static int bannerY;
  private static int bannerH;
  private static int countdown2;
  public static Sprite banner;
  public static Sprite2 bannerAnimator;
  public static int bonusLevel;
  private static int roundCounter;
  private static boolean guessed;
  public static int [] frameBuffer;
  public static final int [] challengeTargets;
  public static int currentLevel2;
  public static boolean cleared;
  public static boolean bonusAwarded;
  private static int variant;
  private static int paletteA;
  private static int paletteB;
  private static int paletteC;
  private static int bezelFrame;
  private static int pendingPrompt;
  private int bonusScore = 0;
  private boolean bonusDone = false;
  private boolean choiceMade = false;
  public static int bonusIndex;
  public static String [] strings;
  private static int [] backupData;
  /**
   * Playfield look read by paintPlayfield: [0] bezel palette, [1] body variant, [2] body palette,
   * [3] top palette, and [4] equal to 1 enables the 45 by 45 frameBuffer picture.
   */
  private static byte [] appearanceState;

/**
 * Runs once per update. It handles the keys for the current loadingStep and then always calls
 * advanceAnimator, so every step sees a finished mainMenu animation before it is replaced by its
 * follow-on.
 */
private void updateState2()
  {
    switch(loadingStep)
    {
      case 1:
        actionConsumed = false;
        // The masks 2L << 31 and 2L << 32 used in later steps equal 4294967296L and 8589934592L,
        // so every step tests the same three masks.
        if (isKeyHeld(4294967296L, false)) {
          startGame();
        } else if (isKeyHeld(2147483712L, false)) {
          playSfx(8);
          // Turns the page while more remain; after the last page it falls through to beginGame.
          advanceStep();
        } else if (isKeyHeld(8589934592L, false)) {
          beginGame();
        }
        break;

      case 2:
        actionConsumed = false;
        if (isKeyHeld(2L << 31, false)) {
          startGame();
        } else if (isKeyHeld(2147483712L, false)) {
          playSfx(8);
          advanceStepAlt();
        } else if (isKeyHeld(2L << 32, false)) {
          // Same ending as advanceStepAlt on its last page. A pending reset jumps straight to the
          // board on step 9 and clears itself, a bonus round goes to the prompt of step 12, and
          // anything else starts the intro of step 3.
          needsRedraw = true;
          if (pendingReset) {
            loadingStep = 9;
            stateTimer = 0;
            pendingReset = false;
            firstRun = false;
          } else if (bonusAwarded) {
            loadingStep = 12;
            stateTimer = 0;
            firstRun = false;
          } else {
            beginLevelIntro();
          }
        }
        break;

      case 3:
        firstRun = false;
        // Two phases keyed by animTimer. stateTimer is post-incremented after a short-circuit, so
        // with no key it fires on the 22nd tick from 0 (after comparing 0 through 21), while a
        // held key leaves the timer untouched.
        if (animTimer != 24)
        {
          if (isKeyHeld(64L, false) || stateTimer++ > 20)
          {
            animTimer = 24;
            mainMenu.reset();
            mainMenu.setAnimation(animTimer, 1);
            playSfx(15);
          }
        }
        else if (animTimer == 24)
        {
          // Once animation 24 finishes, or the key skips it, showHintMessage moves the step on to
          // 5 and animation 28 starts.
          if (isKeyHeld(64L, false) || mainMenu.isFinished())
          {
            showHintMessage();
            animTimer = 28;
            mainMenu.reset();
            mainMenu.setAnimation(animTimer, 1);
            needsRedraw = true;
          }
        }
        if (isKeyHeld(2L << 31, false)) {
          startGame();
        }
        break;

      case 4:
        if (isKeyHeld(64L, false) || (animTimer == 29 && mainMenu.isFinished()))
        {
          playSfx(16);
          // The *** in the text becomes the score. Values under 100 show as they are and larger
          // ones show their hundreds, so 2350 becomes 23 before spaceDigits formats it.
          String message = strings[131];
          String numText;

          if (bonusAwarded) {
            if(bonusScore < 100) {
              numText = bonusScore + "";
            } else {
              numText = spaceDigits((bonusScore / 100) + "");
            }
          } else {
            if(roundCount < 100) {
              numText = roundCount + "";
            } else {
              numText = spaceDigits((roundCount / 100) + "");
            }
          }

          showMessage(-1, replaceAll(message, "***", numText), 220, 2);

          // && binds tighter than ||, so this restarts either a normal round at difficulty 4 or a
          // bonus round whose bonus is done. Otherwise the pages of step 6 follow.
          if(difficultyLevel == 4 && bonusAwarded == false || (bonusAwarded && bonusDone)) {
            restartGame();
            bonusDone = false;
          } else {
            loadingStep = 6;
            animTimer = 15;
            mainMenu.setAnimation(animTimer, 1);
          }

          stateTimer = 0;
          needsRedraw = true;
        }
        if (isKeyHeld(2L << 31, false)) {
          startGame();
        }
        break;

      case 5:
        if (actionConsumed) {
          if (isKeyHeld(2L << 31, false)) {
            startGame();
          } else if (isKeyHeld(2147483712L, false)) {
            playSfx(8);
            stateTimer = 21;
            advanceStage();
          }
        }
        break;

      // Runs the animation chain 15, 16, 17. Animation 15 plays out by itself, 16 accepts page
      // turns, and a key on the last page starts 17, whose end or another key opens the result on
      // step 7.
      case 6:
        if(isKeyHeld(2L << 31, false)) {
          startGame();
        }
        // Checked before advanceAnimator runs at the end of this method, which would otherwise
        // replace the finished animation 15 with 13.
        if (animTimer == 15 && mainMenu.isFinished())
        {
          animTimer = 16;
          mainMenu.setAnimation(animTimer, 1);
          firstRun = true;
        }
        else if (animTimer == 17
            && (isKeyHeld(2147483712L, false) || mainMenu.isFinished()))
        {
          stateTimer = 0;
          if (bonusAwarded) {
            choiceMade = false;
          }
          firstRun = false;
          loadingStep = 7;
          // Medal 1 when the score's hundreds reach the target, 2 otherwise: roundCount 2350
          // against a target of 20 gives 23 >= 20, so medal 1. Cleared rounds use the challenge
          // target for currentLevel2 and others use levelTargets[11]. A bonus round only resets
          // bonusIndex and keeps the old medal.
          if (cleared)
          {
            if (roundCount / 100 >= challengeTargets[currentLevel2 - 1]) {
              medal = 1;
            } else {
              medal = 2;
            }
          }
          else
          {
            if (bonusAwarded) {
              bonusIndex = 0;
            } else if (roundCount / 100 >= levelTargets[11]) {
              medal = 1;
            } else {
              medal = 2;
            }
          }
          playSfx(17);
          // Restarts the banner and both board views and puts the cursor on the right, at 274
          // minus the width of banner tile frame (0, 0), the same x that startRound uses.
          bannerAnimator.setPosition(BANNER_X, BANNER_Y);
          bannerAnimator.reset();
          bannerAnimator.setAnimation(1, 1);
          boardLeftView.reset();
          boardLeftView.setAnimation(0, 1);
          boardRightView.reset();
          boardRightView.setAnimation(2, 1);
          cursor.setPosition(274 - bannerTiles.frameWidth(bannerTiles.frameIndex(0, 0)), 137);
          reelsAligned = false;
          randomTurn = true;
          needsRedraw = true;
        }
        else
        {
          if (animTimer != 15 && isKeyHeld(2147483712L, false))
          {
            playSfx(8);
            // With 5 entries and mode 2, offset goes 0, 2, 4. At 4 the sum 6 is no longer below 5,
            // so on animation 16 the closing animation 17 starts instead.
            if (offset + mode < entries.length)
            {
              offset += mode;
              mainMenu.reset();
              mainMenu.setAnimation(animTimer, 1);
              firstRun = true;
              stateTimer = 0;
            }
            else if (animTimer == 16)
            {
              animTimer = 17;
              mainMenu.setAnimation(animTimer, 1);
              firstRun = false;
            }
          }
        }
        break;

      // In a bonus round updateResult drives this step; otherwise the reels are checked for
      // alignment and then the left slide is handled.
      case 7:
        if (bonusAwarded) {
          updateResult();
          break;
        }
        firstRun = false;
        checkReelsAligned();
        handleSlideLeft();
        break;

      case 8:
        if (isKeyHeld(2L << 31, false)) {
          startGame();
        } else if (isKeyHeld(2147483712L, false)) {
          // Turns the page with animation 14 restarted; after the last page retryOrNext picks the
          // next screen or round.
          if (offset + mode < entries.length) {
            offset += mode;
            stateTimer = 0;
            animTimer = 14;
            mainMenu.reset();
            mainMenu.setAnimation(animTimer, 1);
            firstRun = true;
          } else {
            retryOrNext();
          }
          playSfx(8);
        }
        break;

      // Bonus rounds tick the random turn here; others handle the right slide.
      case 9:
        if (bonusAwarded) {
          tickRandomTurn();
          break;
        }
        handleSlideRight();
        break;

      case 10:
        // Animations 18 and 20 play out and are followed by 19 and 21. Keys are ignored while 18
        // or 20 runs, and after the last page startNewRound begins the next round.
        if (mainMenu.isFinished() && (animTimer == 18 || animTimer == 20))
        {
          if (animTimer == 18)
          {
            animTimer = 19;
            mainMenu.setAnimation(animTimer, 1);
            firstRun = true;
          }
          else if (animTimer == 20)
          {
            animTimer = 21;
            mainMenu.setAnimation(animTimer, 1);
            firstRun = true;
          }
        }
        if (isKeyHeld(2147483712L, false) && animTimer != 18
            && animTimer != 20)
        {
          if (offset + mode < entries.length)
          {
            mainMenu.reset();
            mainMenu.setAnimation(animTimer, 1);
            offset += mode;
            stateTimer = 0;
          }
          else
          {
            startNewRound();
          }
        }
        if (isKeyHeld(2L << 31, false)) {
          startGame();
        }
        break;

      case 11:
        // With entries present, keys turn pages. After the last one, entries is cleared and
        // curtainY is set to 8, which switches this step to the curtain: adding 30 per tick gives
        // 38, 68 … 248, so the eighth tick passes 240 and sets stackIx 11 and animation 12.
        if (entries != null) {
          if (isKeyHeld(2147483712L, false)) {
            if (offset + mode < entries.length) {
              mainMenu.reset();
              animTimer = 14;
              mainMenu.setAnimation(animTimer, 1);
              offset += mode;
              stateTimer = 0;
            } else {
              animTimer = 12;
              mainMenu.reset();
              mainMenu.setAnimation(animTimer, 1);
              curtainY = 8;
              entries = null;
            }
          }
        } else {
          curtainY += 30;
          if (curtainY > 240)
          {
            stackIx = 11;
            curtainFrame = 0;
            animTimer = 12;
            mainMenu.reset();
            mainMenu.setAnimation(animTimer, 1);
          }
        }
        if (isKeyHeld(2L << 31, false)) {
          startGame();
        }
        break;

      case 12:
        // The key here starts the level intro on step 3.
        if (isKeyHeld(2147483712L, false)) {
          beginLevelIntro();
        }
        if (isKeyHeld(2L << 31, false)) {
          startGame();
        }
        break;

      default:
        break;
    }
    // Runs after the step code so any finished animation has already been seen above before it is
    // swapped.
    advanceAnimator();
  }

  /**
   * Draws the result character from appearanceState. bonusLevel 1 uses the femaleCharacter set and
   * other values the femaleSprite set. Each is layered as backdrop, character, medal frame,
   * optional 45 by 45 picture, bezel, body and overlay.
   */
  private static void paintPlayfield(Graphics g)
  {
    paintBackdrop(g);
    if (bonusLevel == 1) {
      femaleTopSprite.setPalette(appearanceState[3]);
      femaleCharacter.setPosition(0, 0);
      femaleCharacter.paint(g);
      // Medals 1 and 2 pick frames 2 and 3; any other medal, including 0, shows frame 1.
      if (medal == 1) {
        femaleTopSprite.drawSprite(g, 2, 0, 0, 0, 0, 0, 0);
      } else if (medal == 2) {
        femaleTopSprite.drawSprite(g, 3, 0, 0, 0, 0, 0, 0);
      } else {
        femaleTopSprite.drawSprite(g, 1, 0, 0, 0, 0, 0, 0);
      }
      // On screen 43 the picture comes from backupData; elsewhere it comes from frameBuffer only
      // when appearanceState[4] is 1. drawRGB reads 45 by 45 pixels with scan length 45 from index
      // 0 and honours alpha, placed at (100, 65) here and (99, 73) in the other layout.
      if (nextScreen == 43) {
        if (backupData != null) {
          g.drawRGB(backupData, 0, 45, 100, 65, 45, 45, true);
        }
      } else if (appearanceState[4] == 1 && frameBuffer != null) {
        g.drawRGB(frameBuffer, 0, 45, 100, 65, 45, 45, true);
      }
      bezelA.setPalette(appearanceState[0]);
      bezelA.drawSprite(g, 0, 0, 0, 0, 0, 0, 0);
      bodyFont.setPalette(appearanceState[2]);
      // Body frame is appearanceState[1] * 3 + medal, shifted by 9 when a picture is shown and the
      // variant is 0. Variant 1 with medal 2 gives frame 5, and variant 0 with medal 1 and a
      // picture gives 10.
      if ((nextScreen == 43 && backupData != null && appearanceState[1] == 0)
          || (appearanceState[4] == 1 && frameBuffer != null && appearanceState[1] == 0)) {
        bodyFont.drawSprite(g, 9 + (appearanceState[1] * 3 + medal), 0, 0, 0, 0, 0, 0);
      } else {
        bodyFont.drawSprite(g, 0 + (appearanceState[1] * 3 + medal), 0, 0, 0, 0, 0, 0);
      }
      if (overlay != null) {
        overlay.drawSprite(g, 0, 0, 0, 0, 0, 0, 0);
      }
    } else {
      femaleImage.setPalette(appearanceState[3]);
      femaleSprite.setPosition(0, 0);
      femaleSprite.paint(g);
      if (medal == 1) {
        femaleImage.drawSprite(g, 2, 0, 0, 0, 0, 0, 0);
      } else if (medal == 2) {
        femaleImage.drawSprite(g, 3, 0, 0, 0, 0, 0, 0);
      } else {
        femaleImage.drawSprite(g, 1, 0, 0, 0, 0, 0, 0);
      }
      if (nextScreen == 43) {
        if (backupData != null) {
          g.drawRGB(backupData, 0, 45, 99, 73, 45, 45, true);
        }
      } else if (appearanceState[4] == 1 && frameBuffer != null) {
        g.drawRGB(frameBuffer, 0, 45, 99, 73, 45, 45, true);
      }
      bezelB.setPalette(appearanceState[0]);
      bezelB.drawSprite(g, 0, 0, 0, 0, 0, 0, 0);
      femaleBodyImage.setPalette(appearanceState[2]);
      // In this layout the body frame depends only on the variant, not on the medal.
      femaleBodyImage.drawSprite(g, 0 + appearanceState[1], 0, 0, 0, 0, 0, 0);
      if (overlay != null) {
        overlay.drawSprite(g, 0, 0, 0, 0, 0, 0, 0);
      }
    }
  }

    /**
     * Same layering as paintPlayfield, but the look comes from variant, paletteA, paletteB,
     * paletteC and bezelFrame instead of appearanceState; no picture is drawn and overlay is
     * always drawn.
     */
    private static void paintSpecialPlayfield(Graphics g)
    {
        paintBackdrop(g);
        if (variant == 1)
        {
            femaleTopSprite.setPalette(paletteC);
            femaleCharacter.setPosition(0, 0);
            femaleCharacter.paint(g);
            if (medal == 1) { femaleTopSprite.drawSprite(g, 2, 0, 0, 0, 0, 0, 0); }
            else if (medal == 2) { femaleTopSprite.drawSprite(g, 3, 0, 0, 0, 0, 0, 0); }
            else { femaleTopSprite.drawSprite(g, 1, 0, 0, 0, 0, 0, 0); }
            bezelA.setPalette(bezelFrame);
            bezelA.drawSprite(g, 0, 0, 0, 0, 0, 0, 0);
            bodyFont.setPalette(paletteB);
            bodyFont.drawSprite(g, 0 + (paletteA * 3 + medal), 0, 0, 0, 0, 0, 0);
            overlay.drawSprite(g, 0, 0, 0, 0, 0, 0, 0);
        }
        else
        {
            femaleImage.setPalette(paletteC);
            femaleSprite.setPosition(0, 0);
            femaleSprite.paint(g);
            if (medal == 1) { femaleImage.drawSprite(g, 2, 0, 0, 0, 0, 0, 0); }
            else if (medal == 2) { femaleImage.drawSprite(g, 3, 0, 0, 0, 0, 0, 0); }
            else { femaleImage.drawSprite(g, 1, 0, 0, 0, 0, 0, 0); }
            bezelB.setPalette(bezelFrame);
            bezelB.drawSprite(g, 0, 0, 0, 0, 0, 0, 0);
            femaleBodyImage.setPalette(paletteB);
            femaleBodyImage.drawSprite(g, 0 + paletteA, 0, 0, 0, 0, 0, 0);
            overlay.drawSprite(g, 0, 0, 0, 0, 0, 0, 0);
        }
    }

  /**
   * Draws two barSprite frames at (174, 172): 48 for bonusLevel 1 or 49 otherwise, then frame 24 +
   * levelNumber.
   */
  private static void paintFooter(Graphics g)
  {
    if (bonusLevel == 1) {
      barSprite.drawSprite(g, 48, 0, 174, 172, 0, 0, 0);
    } else {
      barSprite.drawSprite(g, 49, 0, 174, 172, 0, 0, 0);
    }
    barSprite.drawSprite(g, 24 + levelNumber, 0, 174, 172, 0, 0, 0);
  }

  /**
   * Paints the current loadingStep. Steps 7 and 9 show the playfield and footer, every other step
   * shows the title sprite with mainMenu over it, and then the step's own layer is added. On step
   * 5 it also sets actionConsumed, which updateState2 waits for.
   */
  private void paintScreen2(Graphics g)
  {
    if (loadingStep != 7 && loadingStep != 9)
    {
      paintTitleSprite(g);
      // Animations above 11 also show the door sprite beneath the menu.
      if (mainMenu.currentAnimation > 11) {
        doorSprite.drawPlain(g, 0, 0, 0, 0, 0, 0);
      }
      mainMenu.setPosition(0, 0);
      mainMenu.paint(g);
    }
    else if (loadingStep == 7 || loadingStep == 9)
    {
      if (bonusAwarded) {
        paintSpecialPlayfield(g);
      } else {
        paintPlayfield(g);
      }
      paintFooter(g);
    }
    switch(loadingStep)
    {
      case 1:
        drawFrame(g, 44, 43);
        break;

      case 2:
        drawFrame(g, 44, 43);
        break;

      case 3:
        drawFrame(g, 44, 46);
        break;

      case 4:
        drawFrame(g, 44, 46);
        break;

      case 5:
        actionConsumed = true;
        drawFrame(g, 44, 46);
        break;

      case 6:
        drawFrame(g, 44, 46);
        break;

      case 7:
        if (bonusAwarded) {
          if (choiceMade) {
            backSprite.setPosition(0, 100);
            backSprite.paint(g);
            // Blinks the prompt once the back animation ends: frameCount % 10 is above 5 for 6
            // through 9, so the text shows on 4 frames in every 10.
            if (backSprite.isFinished() && frameCount % 10 > 5) {
              font.drawString(g, strings[140], TEXT_X, TEXT_Y, 3);
            }
          }
        } else if (bannerAnimator.isFinished()) {
          banner.drawSprite(g, 1, bannerAnimator.currentFrame, BANNER_X, BANNER_Y, 0, 0, 0);
          String str;
          if (roundCount < 100) {
            str = roundCount + "";
          } else {
            str = (roundCount / 100) + "";
          }
          str = formatScore(str);
          // The score sits 13 pixels below the banner's vertical middle, so a 40 pixel frame puts
          // it at 10 + 20 + 13 = 43.
          font.drawString(g, str, BANNER_X, BANNER_Y + (banner.frameHeight(banner.frameIndex(1, bannerAnimator.currentFrame)) >> 1) + 13, 3);
          if (cleared) {
            int width = banner.frameWidth(banner.frameIndex(1, bannerAnimator.currentFrame));
            int height = banner.frameHeight(banner.frameIndex(1, bannerAnimator.currentFrame));
            // Centres a strip as wide as the banner: a 200 pixel banner gives leftX 60 and a strip
            // width of 320 - 120 = 200.
            int leftX = (320 - width - 0) >> 1;
            // translucent black strip behind the target score
            fillArray(0xCC000000);
            drawTiled(g, leftX, BANNER_Y + height + 15 - 2, 320 - (leftX << 1), baseFont.frameHeight(0) + 3);
            // Palette 1 when the target is reached and 2 when not. It is set back to 1 after
            // drawing, so later baseFont text starts on palette 1.
            if (roundCount / 100 >= challengeTargets[currentLevel2 - 1]) {
              baseFont.setPalette(1);
            } else {
              baseFont.setPalette(2);
            }
            String str2 = strings[158] + " " + formatScore2(challengeTargets[currentLevel2 - 1] + "");
            baseFont.drawString(g, str2, BANNER_X, BANNER_Y + height + 15, 1);
            baseFont.setPalette(1);
          }
        } else {
          bannerAnimator.paint(g);
        }
        if (bonusAwarded) {
          drawFrame(g, 44, 46);
        } else {
        boardSprite.drawSprite(g, 8, 0, 160, 132, 0, 0, 0);
        boardLeftView.paint(g);
        boardRightView.paint(g);
        // The cursor shows only once both board views finish and controls are unlocked. Until then
        // a banner tile is drawn on the right at 274 minus its width when randomTurn is set, or at
        // x 46 otherwise.
        if (boardLeftView.isFinished() && boardRightView.isFinished() && lockedControls == false)
        {
          cursor.paint(g);
        }
        else
        {
          if (randomTurn) {
            bannerTiles.drawSprite(g, 0, 0, 274 - bannerTiles.frameWidth(bannerTiles.frameIndex(0, 0)), 137, 0, 0, 0);
          } else {
            bannerTiles.drawSprite(g, 0, 0, 46, 137, 0, 0, 0);
          }
        }
        if (lockedControls == false) {
          drawFrame(g, 44, 45);
        } else {
          drawFrame(g, 44, 46);
        }
        }
        break;

      case 8:
        drawFrame(g, 44, 46);
        break;

      case 9:
        if (!bonusAwarded)
        {
          // Same board drawing as the normal case of step 7, without the banner.
          boardSprite.drawSprite(g, 8, 0, 160, 132, 0, 0, 0);
          boardLeftView.paint(g);
          boardRightView.paint(g);
          if (boardLeftView.isFinished() && boardRightView.isFinished() && lockedControls == false)
          {
            cursor.paint(g);
          }
          else
          {
            if (randomTurn) {
              bannerTiles.drawSprite(g, 0, 0, 274 - bannerTiles.frameWidth(bannerTiles.frameIndex(0, 0)), 137, 0, 0, 0);
            } else {
              bannerTiles.drawSprite(g, 0, 0, 46, 137, 0, 0, 0);
            }
          }
          if (lockedControls == false) {
            drawFrame(g, 44, 45);
          } else {
            drawFrame(g, 44, 46);
          }
        }
        else
        {
          drawFrame(g, 44, 46);
        }
        break;

      case 10:
        drawFrame(g, 44, 46);
        break;

      case 11:
        // curtainY goes into the top byte of the fill colour, the byte that holds 0xCC in the
        // strip above; the values 8 through 248 fit in that byte.
        if (curtainY >= 8)
        {
          fillArray(curtainY << 24);
          drawTiled(g, 0, 0, 320, 240);
        }
        drawFrame(g, 44, 46);
        break;

      case 12:
        fillArray(0x99000000);
        drawTiled(g, 0, 195, 320, 28);
        font.drawString(g, strings[364], 160, 209, 3);
        int width1 = font.stringWidth(strings[364]);
        int height1 = bigFont.frameHeight(bigFont.frameIndex(26, 0));
        // The icon goes just right of the centred text (x 160 plus half the text width) and is
        // centred in the 28 pixel band. Minus binds before >>, so a 16 pixel icon lands at 195 + 6
        // = 201.
        bigFont.drawSprite(g, 26, 0, 160 + (width1 >> 1), 195 + (28-height1 >> 1), 0, 0, 0);
        drawFrame(g, 44, 46);

        break;

      default:
        break;
    }
  }

  /**
   * Chains mainMenu animations when one finishes: 12 to 23 fall back to 13, 24 and up replay
   * animTimer, 5 to 11 go to 6, and 0 to 4 go to 1. A missing menu, a negative id, an unfinished
   * animation or animation 17 is left alone, so 17 stays finished for step 6 to see.
   */
  private static void advanceAnimator()
  {
    if (mainMenu == null) {
      return;
    }
    if (mainMenu.currentAnimation < 0) {
      return;
    }
    int v = animTimer;
    if (!mainMenu.isFinished() || mainMenu.currentAnimation == 17) {
      return;
    }
    if (mainMenu.currentAnimation > 11)
    {
      if (mainMenu.currentAnimation < 24) {
        v = 13;
      }
      mainMenu.reset();
      mainMenu.setAnimation(v, 1);
      return;
    }
    int next;
    if (mainMenu.currentAnimation > 4)
    {
      next = 6;
    }
    else
    {
      next = 1;
    }
    /* advance animation according to the shown screen */
    mainMenu.reset();
    mainMenu.setAnimation(next, 1);
  }

  /**
   * Ends a round. When countFreeCells returns 1, or difficultyLevel has reached 9 (the length of
   * buffer), initLevel reloads the level. Otherwise step 11 opens with animation 14 and a message
   * chosen from 135 upward by the random value; when enabledFlags[23] is set, entries is cleared
   * instead, so step 11 runs its curtain branch.
   */
  private void advanceRound()
  {
    lastState = 0;
    int nextTier = countFreeCells() + 1;
    if (nextTier == 2 || difficultyLevel == buffer.length)
    {
      initLevel();
    }
    else
    {
      loadingStep = 11;
      mainMenu.reset();
      animTimer = 14;
      mainMenu.setAnimation(animTimer, 1);
      stateTimer = 0;
      needsRedraw = true;
      int idx = Math.abs(rnd.nextInt() % 3);
      if (!enabledFlags[23]) {
        showMessage(135 + idx, "", 220, 2);
      } else {
        entries = null;
      }
    }
  }

  /**
   * Sets pendingReset before startRound, so when the step 2 pages run out the intro is skipped for
   * step 9 and the flag is cleared.
   */
  private void restartGame()
  {
    needsRedraw = true;
    pendingReset = true;
    startRound();
  }

  /**
   * Enters step 3 with stateTimer at 0, which starts the intro's 22-tick wait.
   */
  private static void beginLevelIntro()
  {
    loadingStep = 3;
    playSfx(14);
    stateTimer = 0;
  }

  /**
   * Puts the screen back on step 2: board views restart at animations 0 and 2, the cursor goes to
   * the right, the menu plays animation 14, reels are marked unaligned, and message 371 is shown
   * for a bonus round or 138 otherwise.
   */
  private static void startRound()
  {
    stateTimer = 0;
    loadingStep = 2;
    boardLeftView.setAnimation(0, 1);
    boardRightView.setAnimation(2, 1);
    cursor.setPosition(274 - bannerTiles.frameWidth(bannerTiles.frameIndex(0, 0)), 137);
    mainMenu.reset();
    animTimer = 14;
    mainMenu.setAnimation(animTimer, 1);
    reelsAligned = false;
    needsRedraw = true;
    if(bonusAwarded) {
      showMessage(371, "", 220, 2);
    } else {
      showMessage(138, "", 220, 2);
    }
    firstRun = true;
  }

  /**
   * After the last page, the game starts through beginGame. When secretIndex is 1 and the page
   * just reached is the last, mode drops to 1 and the banner shrinks: bannerH = 14 + 6 = 20 and
   * bannerY = 39 - 20 - 3 = 16.
   */
  private static void advanceStep()
  {
    stateTimer = 0;
    if (offset + mode < entries.length)
    {
      mainMenu.reset();
      mainMenu.setAnimation(animTimer, 1);
      offset += mode;
      if (secretIndex == 1 && offset + mode >= entries.length)
      {
        mode = 1;
        bannerH = mode * 14 + 6;
        bannerY = 39 - bannerH - 1 - 2;
      }
      firstRun = true;
    }
    else
    {
      beginGame();
    }
  }

  /**
   * Page turn for step 2 that does not restart the menu animation. Its end is the same three-way
   * choice as the key branch of step 2.
   */
  private void advanceStepAlt()
  {
    stateTimer = 0;
    if (offset + mode < entries.length)
    {
      offset += mode;
      firstRun = true;
    }
    else
    {
      needsRedraw = true;
      if (pendingReset)
      {
        loadingStep = 9;
        stateTimer = 0;
        pendingReset = false;
        firstRun = false;
      }
      else if (bonusAwarded)
      {
        loadingStep = 12;
        stateTimer = 0;
        firstRun = false;
      }
      else
      {
        beginLevelIntro();
      }
    }
  }

  /**
   * Moves to step 5 with a hint. Bonus rounds use message 366; others use 116, 119, 122, 125 or
   * 128, because the remainder is taken before Math.abs and so stays within 0 to 4.
   */
  private static void showHintMessage()
  {
    stateTimer = 1;
    if(bonusAwarded) {
      showMessage(366, "", 220, 2);
    } else {
      showMessage(116 + Math.abs(rnd.nextInt() % 5) * 3, "", 220, 2);
    }
    countdown2 = 3;
    loadingStep = 5;
  }

  /**
   * Leaves this screen. Bonus rounds set pendingPrompt and go to screen 9; others clear
   * dialogPending, set bonusTimer to 241 and menuOffset to 3, and go to screen 2. Both paths then
   * build the level and shift labels, measuring their widths here, and reset entries, randomTurn
   * and the step for the next visit.
   */
  private static void beginGame()
  {
    animTimer = 22;
    if (bonusAwarded)
    {
      pendingPrompt = 1;
      setScreen(9);
    }
    else
    {
      dialogPending = false;
      bonusTimer = 241;
      menuOffset = 3;
      setScreen(2);
    }
    firstRun = false;
    shiftText = strings[80] + " " + defaultShift + strings[81];
    shiftTextW = font.stringWidth(shiftText);
    levelText = strings[79] + " " + difficultyLevel;
    levelTextW = font.stringWidth(levelText);
    entries = null;
    randomTurn = true;
    loadingStep = 2;
  }

  /**
   * Reloads screen 7 on step 1. For levelTier above 0 the target is scaled by 100 to match
   * roundCount, whose hundreds are compared elsewhere: a target of 20 becomes 2000. Tier 0 is used
   * as stored.
   */
  private void initLevel()
  {
    if (levelTier > 0)
    {
      roundCounter = levelTargets[levelTier] * 100;
    }
    else
    {
      roundCounter = levelTargets[levelTier];
    }
    pendingReset = false;
    continued = false;
    optionsEnabled = true;
    stateTimer = 0;
    cheatBufferA = 0;
    setScreen(7);
    pendingLoad = true;
    loadingStep = 1;
    stateTimer = 0;
  }

  /**
   * A guessed round reloads screen 7 with pendingLoad set; otherwise advanceRound chooses between
   * reloading the level and step 11.
   */
  private void retryOrNext()
  {
    stateTimer = 0;
    if (guessed)
    {
      stateTimer = 0;
      setScreen(7);
      pendingLoad = true;
    }
    else
    {
      advanceRound();
    }
  }
}
