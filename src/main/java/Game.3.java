/*
 * Runs one screen of a Canvas game as a per-tick state machine on subState, with a painter for
 * each state. Tick reads held keys through isKeyHeld, pages through textLines by pageStep, steps
 * the waitingAnim sequence through itemTier and moves between states 1 to 12. paintState2 draws
 * either the text panel with waitingAnim or the game board, then the soft-key labels for the
 * current state. Both methods read and write the same static fields, so a change made in Tick
 * shows on the next paint. syncAnim runs at the end of every tick to chain animation sequences
 * that have finished. Helpers such as startPlay, finishGame and enterState3 set subState together
 * with the animation and dialog fields that state expects.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas implements Runnable
{
	public static Game instance;
	public static long startTime = 0;
	private static boolean running = true;
	public static String[] textLines;
	public static int idleTicks = 0;
	public static Random random = new Random();
	/**
	 * Number of text lines shown per page. Paging adds it to pageIndex, and advanceLevel can
	 * shrink it to 1 for the last page.
	 */
	public static int pageStep = 2;
	/**
	 * Index of the first text line on screen. Paging moves on only while pageIndex + pageStep <
	 * textLines.length. With 5 lines and a step of 2 it goes 0, 2, 4; then 4 + 2 = 6 is not below
	 * 5, so the state's end action runs instead.
	 */
	public static int pageIndex = 0;
	public static SpriteSheet font = null;
	private static boolean hasSave = false;
	private static boolean initialized = false;
	private static boolean hasPendingKey = false;
	private static SpriteSheet menuSprite = null;
	private SpriteSheet cursorSprite3 = null;
	private SpriteSheet borderSprite = null;
	private static SpriteSheet bannerSprite2 = null;
	private static SpriteSheet labelFont = null;
	public static SpriteSheet backgroundSprite = null;
	public static AnimationPlayer waitingAnim = null;
	public static AnimationPlayer leftButtonAnim = null;
	public static AnimationPlayer rightButtonAnim = null;
	public static SpriteSheet backgroundSprites = null;
	public static SpriteSheet boardSprite = null;
	public static AnimationPlayer easyList = null;
	public static AnimationPlayer hardList = null;
	public static SpriteSheet borderSprites = null;
	public static SpriteSheet boardSprites = null;
	public static SpriteSheet flagSprite = null;
	public static SpriteSheet bannerPanel = null;
	public static SpriteSheet bannerSprite = null;
	public static SpriteSheet bottomSprite2 = null;
	public static SpriteSheet frameSprite = null;
	public static SpriteSheet bannerPainter = null;
	private static SpriteSheet digitSprite = null;
	private static SpriteSheet bottomSprite = null;
	private SpriteSheet digitFont = null;
	private SpriteSheet infoSprite2 = null;
	private static SpriteSheet hudSprite = null;
	private static SpriteSheet bgSprite = null;
	private static SpriteSheet spritePainter = null;
	private static SpriteSheet hudPainter = null;
	private static AnimationPlayer cheerAnim = null;
	/**
	 * finishGame sets this to 3 outside hard mode.
	 */
	private static int mode = 1;
	private static boolean finished = false;
	private static boolean flagN = false;
	/**
	 * startNextLevel uses this as an index into levelScores2 and multiplies the score by 100 only
	 * when the index is above 0.
	 */
	private static int selectedSlot = -1;
	/**
	 * drawBoardOverlay draws hud module 24 + cursorOffset, so the starting value -1 selects module
	 * 23.
	 */
	private static int cursorOffset = -1;
	private static int levelIndex = 1;
	/**
	 * The length of the table, 9, marks the last level in nextTurn. The first entry seeds
	 * piecesLeft.
	 */
	private static final int[] stepTable = new int[]{6, 5, 4, 3, 1, 1, 1, 1, 1};
	/**
	 * Starts at stepTable[0], which is 6. finishGame puts it into the message text.
	 */
	private static int piecesLeft = stepTable[0];
	private static String stageLabel = null;
	private static String message = null;
	private static int chainCount = 0;
	private static int hintTimer2 = 0;
	private static int lastDelay = 0;
	private static int fadeTimer = 0;
	public static int frameCounter;
	public static int screenState = 0;
	public static int keyMaskReleased;
	public static int eventCounter = 0;
	private static SpriteSheet barFont = null;
	private static AnimationPlayer cursorSprite2 = null;
	public static int screenMode = 0;
	private static boolean firstFrame = true;
	public static int fadeAlpha = 0;
	public static int phase = 0;
	/**
	 * State number that both Tick and paintState2 switch on. Values outside 1 to 12 reach the
	 * default branch and do nothing.
	 */
	private static int subState = 1;
	/**
	 * When this is 1, advanceLevel turns the final page into a single-line dialog.
	 */
	public static int hintIndex = -1;
	public static int moves = 0;
	public static boolean replayFlag = false;
	/**
	 * paintState2 sets this true while drawing state 5, and Tick acts on keys in state 5 only
	 * after that. States 1 and 2 clear it, so each new overlay needs one paint before it takes
	 * input.
	 */
	public boolean overlayShown = false;
	public static int difficulty;
	public static boolean roundOver;
	public static boolean paused2;
	/**
	 * The waitingAnim sequence Tick last asked for. States compare it with fixed sequence numbers
	 * to tell which phase of their animation is playing.
	 */
	private static int itemTier;
	/**
	 * Chooses where the bar is drawn when the cursor is hidden: true uses the right-hand spot at
	 * 194 minus the bar anchor, false uses x 46.
	 */
	public static boolean attractPlayerSide;
	public static final boolean[] flagTable;
	public static final int[] levelScores2;
	public static boolean dirty;
	private static int bannerX;
	public static boolean bonusEnabled;
	private static int dialogStep;
	public boolean pendingAction = false;
	private static int dialogY2;
	private static int dialogHeight2;
	private static int counterValue;
	public static SpriteSheet mainTitleSprite;
	public static AnimationPlayer loadingAnim;
	public static int caseMode;
	private static int currentScore;
	private static boolean hasBonus;
	/**
	 * Drawn with drawRGB as a 60 by 60 pixel block with a scan length of 60, so it must hold at
	 * least 3600 ARGB values.
	 */
	public static int[] backBuffer;
	public static final int[] defaultSequence;
	public static int cursorIndex;
	public static boolean inBonusMode;
	public static boolean hardMode;
	private static int activePlayer;
	private static int leftScoreValue;
	private static int leftSpriteId;
	private static int leftImageId;
	private static int themeColorD;
	private static int penalty;
	private int betTotal = 0;
	private boolean betLocked = false;
	/**
	 * In hard mode state 7, paintState2 draws cheerAnim and the blinking string only while this is
	 * true.
	 */
	private boolean finished2 = false;
	public static int loopCount;
	public static String[] strings;
	/**
	 * Same 60 by 60 layout as backBuffer. It replaces backBuffer while screenState is 43.
	 */
	private static int[] cropBuffer;
	/**
	 * drawGameScreen reads indices 0 to 4, so it needs at least five entries. Index 4 equal to 1
	 * allows backBuffer to be drawn, and index 1 offsets the board module.
	 */
	private static byte[] flagBytes;

	/**
	 * Applies one tick of input and animation handling for the current subState. Each case either
	 * pages textLines, changes waitingAnim to a new sequence, or calls a transition helper that
	 * sets the next subState.
	 */
	private void Tick()
	{
		switch (Game.subState)
		{
			case 1:
				this.overlayShown = false;
				// Almost every state answers key 32768 with nextLevel, so that key works from any
				// dialog.
				if (Game.isKeyHeld(32768, false))
				{
					this.nextLevel();
					break;
				}
				else if (Game.isKeyHeld(16416, false))
				{
					Game.playSfx(11);
					Game.advanceLevel();
					break;
				}
				else if (Game.isKeyHeld(65536, false))
				{
					Game.finishGame();
					break;
				}
				break;
			case 2:
				this.overlayShown = false;
				if (Game.isKeyHeld(32768, false))
				{
					this.nextLevel();
					break;
				}
				else if (Game.isKeyHeld(16416, false))
				{
					Game.playSfx(11);
					this.moveNext();
					break;
				}
				else if (Game.isKeyHeld(65536, false))
				{
					// At the end of the state 2 text, the next state depends on mode: replayFlag
					// goes to 9, hard mode to 12, otherwise enterState3 gives state 3. moveNext
					// makes the same choice.
					Game.dirty = true;
					if (Game.replayFlag)
					{
						Game.subState = 9;
						Game.idleTicks = 0;
						Game.replayFlag = false;
						Game.firstFrame = false;
						break;
					}
					else if (Game.hardMode)
					{
						Game.subState = 12;
						Game.idleTicks = 0;
						Game.firstFrame = false;
						break;
					}
					Game.enterState3();
					break;
				}
				break;
			case 3:
				Game.firstFrame = false;
				// State 3 has two phases keyed on itemTier. Before 24, it waits for key 32 or a
				// timeout, then plays sequence 24. Once 24 has finished or key 32 is pressed,
				// showIntro runs and sequence 28 starts.
				if (Game.itemTier != 24)
				{
					// idleTicks is compared before it is incremented. From 0, the test is first
					// true when idleTicks is 21, which is the 22nd tick without the key. While key
					// 32 is held, the short-circuit skips the increment.
					if (Game.isKeyHeld(32, false) || Game.idleTicks++ > 20)
					{
						Game.itemTier = 24;
						Game.waitingAnim.reset();
						Game.waitingAnim.setSequence(Game.itemTier, 1);
						Game.playSfx(18);
					}
				}
				else if (Game.itemTier == 24 && (Game.isKeyHeld(32, false) || Game.waitingAnim.isFinished()))
				{
					Game.showIntro();
					Game.itemTier = 28;
					Game.waitingAnim.reset();
					Game.waitingAnim.setSequence(Game.itemTier, 1);
					Game.dirty = true;
				}
				if (Game.isKeyHeld(32768, false))
				{
					this.nextLevel();
				}
				break;
			case 4:
				// By precedence this reads as: key 32, or itemTier 29 with its animation finished.
				if (Game.isKeyHeld(32, false) || Game.itemTier == 29 && Game.waitingAnim.isFinished())
				{
					Game.playSfx(19);
					// The template's "***" is replaced with the amount: betTotal in hard mode,
					// moves otherwise.
					String stringBuffer2 = Game.strings[131];
					String string2;
					if (Game.hardMode)
					{
						// Amounts under 100 are shown as they are. Larger ones are divided by 100
						// before formatLabel, so 250 becomes "2".
						if (this.betTotal < 100)
						{
							string2 = "" + this.betTotal;
						}
						else
						{
							String stringBuffer3 = "";
							string2 = Game.formatLabel(stringBuffer3 + this.betTotal / 100);
						}
					}
					else if (Game.moves < 100)
					{
						string2 = "" + Game.moves;
					}
					else
					{
						String stringBuffer3 = "";
						string2 = Game.formatLabel(stringBuffer3 + Game.moves / 100);
					}
					String string3 = (Game.replaceAll(stringBuffer2, "***", string2));
					Game.showDialog(-1, string3, 220, 2);
					// Precedence groups this as (levelIndex 4 and not hard mode) or (hard mode and
					// betLocked). That case starts the replay round through startRound2; any other
					// case goes to state 6.
					if (Game.levelIndex == 4 && !Game.hardMode || Game.hardMode && this.betLocked)
					{
						this.startRound2();
						this.betLocked = false;
					}
					else
					{
						Game.subState = 6;
					}
					Game.idleTicks = 0;
					// Sequence 15 starts the 15, 16, 17 chain that state 6 steps through.
					Game.itemTier = 15;
					Game.waitingAnim.setSequence(Game.itemTier, 1);
					Game.dirty = true;
				}
				if (Game.isKeyHeld(32768, false))
				{
					this.nextLevel();
				}
				break;
			case 5:
				if (this.overlayShown)
				{
					if (Game.isKeyHeld(32768, false))
					{
						this.nextLevel();
						break;
					}
					else if (Game.isKeyHeld(16416, false))
					{
						Game.playSfx(11);
						// idleTicks is set to 21, one past the threshold of 20 used in state 3,
						// before checkTimeout is called.
						Game.idleTicks = 21;
						this.checkTimeout();
						break;
					}
				}
				break;
			case 6:
				if (Game.isKeyHeld(32768, false))
				{
					this.nextLevel();
				}
				// Sequence 15 moves to 16 once it has finished. Sequence 17 ends the state on a
				// key press or when it finishes, leading into play state 7.
				if (Game.itemTier == 15 && Game.waitingAnim.isFinished())
				{
					Game.itemTier = 16;
					Game.waitingAnim.setSequence(Game.itemTier, 1);
					Game.firstFrame = true;
					break;
				}
				else if (Game.itemTier == 17 && (Game.isKeyHeld(16416, false) || Game.waitingAnim.isFinished()))
				{
					Game.idleTicks = 0;
					if (Game.hardMode)
					{
						this.finished2 = false;
					}
					Game.firstFrame = false;
					Game.subState = 7;
					// Difficulty becomes 1 when moves / 100 reaches a threshold, otherwise 2. In
					// bonus mode the threshold is defaultSequence[cursorIndex - 1]; outside it,
					// levelScores2[11]. Example: moves 1250 gives 12, which against a threshold of
					// 10 yields difficulty 1. Hard mode resets loopCount and leaves difficulty as
					// it was.
					if (Game.inBonusMode)
					{
						if (Game.moves / 100 >= Game.defaultSequence[Game.cursorIndex - 1])
						{
							Game.difficulty = 1;
						}
						else
						{
							Game.difficulty = 2;
						}
					}
					else
					{
						if (Game.hardMode)
						{
							Game.loopCount = 0;
						}
						else
						{
							if (Game.moves / 100 >= Game.levelScores2[11])
							{
								Game.difficulty = 1;
							}
							else
							{
								Game.difficulty = 2;
							}
						}
					}
					// Restarts the title and both button animations so paintState2 can play them
					// from the first frame in state 7.
					Game.playSfx(20);
					Game.loadingAnim.setPosition(120, 10);
					Game.loadingAnim.reset();
					Game.loadingAnim.setSequence(1, 1);
					Game.leftButtonAnim.reset();
					Game.leftButtonAnim.setSequence(0, 1);
					Game.rightButtonAnim.reset();
					Game.rightButtonAnim.setSequence(2, 1);
					// Same x as the right-hand bar in paintState2, so the cursor starts where the
					// bar sits.
					Game.cursorSprite2.setPosition(194 - Game.barFont.getAnchorX(Game.barFont.getModuleIndex(0, 0)), 205);
					Game.roundOver = false;
					Game.attractPlayerSide = true;
					Game.dirty = true;
					break;
				}
				else if (Game.itemTier != 15 && (Game.isKeyHeld(16416, false)))
				{
					// Paging is blocked while sequence 15 plays. On the last page in sequence 16
					// the state switches to 17, which then waits for a key or for the animation to
					// end.
					Game.playSfx(11);
					if (Game.pageIndex + Game.pageStep < Game.textLines.length)
					{
						Game.pageIndex += Game.pageStep;
						Game.waitingAnim.reset();
						Game.waitingAnim.setSequence(Game.itemTier, 1);
						Game.firstFrame = true;
						Game.idleTicks = 0;
						break;
					}
					else if (Game.itemTier == 16)
					{
						Game.itemTier = 17;
						Game.waitingAnim.setSequence(Game.itemTier, 1);
						Game.firstFrame = false;
						break;
					}
				}
				break;
			case 7:
				// Hard mode hands the round to updateHardRound. Otherwise the slider is checked
				// for completion before slide input is handled.
				if (Game.hardMode)
				{
					this.updateHardRound();
				}
				else
				{
					Game.firstFrame = false;
					this.checkSliderDone();
					this.handleSlideInput();
				}
				break;
			case 8:
				if ((Game.isKeyHeld(32768, false)))
				{
					this.nextLevel();
					break;
				}
				else if ((Game.isKeyHeld(16416, false)))
				{
					// Pages forward and restarts sequence 14. After the last page, resetPlay
					// decides between a bonus and the next turn.
					if (Game.pageIndex + Game.pageStep < Game.textLines.length)
					{
						Game.pageIndex += Game.pageStep;
						Game.idleTicks = 0;
						Game.itemTier = 14;
						Game.waitingAnim.reset();
						Game.waitingAnim.setSequence(Game.itemTier, 1);
						Game.firstFrame = true;
					}
					else
					{
						this.resetPlay();
					}
					Game.playSfx(11);
					break;
				}
				break;
			case 9:
				// Hard mode runs updateAttract; otherwise the menu takes input.
				if (Game.hardMode)
				{
					this.updateAttract();
					break;
				}
				this.handleMenuInput();
				break;
			case 10:
				// Sequences 18 and 20 run to their end and then move on to 19 and 21. Paging waits
				// until neither is playing.
				if (Game.waitingAnim.isFinished() && (Game.itemTier == 18 || Game.itemTier == 20))
				{
					if (Game.itemTier == 18)
					{
						Game.itemTier = 19;
						Game.waitingAnim.setSequence(Game.itemTier, 1);
						Game.firstFrame = true;
					}
					else if (Game.itemTier == 20)
					{
						Game.itemTier = 21;
						Game.waitingAnim.setSequence(Game.itemTier, 1);
						Game.firstFrame = true;
					}
				}
				// After the last page, handleInput2 takes over from paging.
				if (Game.isKeyHeld(16416, false) && Game.itemTier != 18 && Game.itemTier != 20)
				{
					if (Game.pageIndex + Game.pageStep < Game.textLines.length)
					{
						Game.waitingAnim.reset();
						Game.waitingAnim.setSequence(Game.itemTier, 1);
						Game.pageIndex += Game.pageStep;
						Game.idleTicks = 0;
					}
					else
					{
						this.handleInput2();
					}
				}
				if (Game.isKeyHeld(32768, false))
				{
					this.nextLevel();
				}
				break;
			case 11:
				// A two-phase state. While textLines is set, keys page through it. After the last
				// page, textLines is cleared, fadeAlpha is set to 8 and the fade begins.
				if (Game.textLines != null)
				{
					if ((Game.isKeyHeld(16416, false)))
					{
						if (Game.pageIndex + Game.pageStep < Game.textLines.length)
						{
							Game.waitingAnim.reset();
							Game.itemTier = 14;
							Game.waitingAnim.setSequence(Game.itemTier, 1);
							Game.pageIndex += Game.pageStep;
							Game.idleTicks = 0;
						}
						else
						{
							Game.itemTier = 12;
							Game.waitingAnim.reset();
							Game.waitingAnim.setSequence(Game.itemTier, 1);
							Game.fadeAlpha = 8;
							Game.textLines = null;
						}
					}
				}
				else if ((Game.fadeAlpha += 30) > 240)
				{
					// Reached when fadeAlpha passes 240. Starting from 8 with steps of 30, that is
					// the eighth step, at 248. The screen then hands off to screenMode 11.
					Game.screenMode = 11;
					Game.phase = 0;
					Game.itemTier = 12;
					Game.waitingAnim.reset();
					Game.waitingAnim.setSequence(Game.itemTier, 1);
				}
				if (Game.isKeyHeld(32768, false))
				{
					this.nextLevel();
				}
				break;
			case 12:
				if (Game.isKeyHeld(16416, false))
				{
					Game.enterState3();
				}
				if (Game.isKeyHeld(32768, false))
				{
					this.nextLevel();
				}
				break;
			default:
				break;
		}
		// Runs after every case, including default, so finished sequences are chained even in
		// states that never look at waitingAnim.
		syncAnim();
	}

	/**
	 * Draws the board for caseMode 1 with the easy sprite set and otherwise with the hard set.
	 * difficulty picks background module 2 for 1, 3 for 2 and 1 for any other value.
	 */
	private static void drawGameScreen(Graphics graphics)
	{
		drawPanel(graphics);
		if (Game.caseMode == 1)
		{
			Game.backgroundSprites.setFrame(Game.flagBytes[3]);
			Game.easyList.setPosition(0, 0);
			Game.easyList.draw(graphics);
			if (Game.difficulty == 1)
			{
				Game.backgroundSprites.drawModuleAnchored(graphics, 2, 0, 0, 0, 0, 0, 0);
			}
			else
			{
				if (Game.difficulty == 2)
				{
					Game.backgroundSprites.drawModuleAnchored(graphics, 3, 0, 0, 0, 0, 0, 0);
				}
				else
				{
					Game.backgroundSprites.drawModuleAnchored(graphics, 1, 0, 0, 0, 0, 0, 0);
				}
			}

			// While screenState is 43, cropBuffer is drawn. Otherwise backBuffer is drawn, but
			// only when flagBytes[4] is 1. The easy layout puts the 60 by 60 block at 87,90.
			if (Game.screenState == 43)
			{ // screen state 43
				if (Game.cropBuffer != null)
				{
					graphics.drawRGB(Game.cropBuffer, 0, 60, 87, 90, 60, 60, true);
				}
			}
			else
			{
				if (Game.flagBytes[4] == 1 && Game.backBuffer != null)
				{
					graphics.drawRGB(Game.backBuffer, 0, 60, 87, 90, 60, 60, true);
				}
			}

			Game.bannerPanel.setFrame(Game.flagBytes[0]);
			Game.bannerPanel.drawModuleAnchored(graphics, 0, 0, 0, 0, 0, 0, 0);
			Game.boardSprites.setFrame(Game.flagBytes[2]);
			// When a picture was drawn and flagBytes[1] is 0, the board module is 9 + difficulty;
			// otherwise it is flagBytes[1] * 3 + difficulty. Example: difficulty 2 gives module 11
			// with a picture, or 2 without one when flagBytes[1] is 0.
			if ((Game.screenState == 43 && Game.cropBuffer != null && Game.flagBytes[1] == 0)
					|| (Game.flagBytes[4] == 1 && Game.backBuffer != null && Game.flagBytes[1] == 0))
			{
				Game.boardSprites.drawModuleAnchored(graphics, 9 + (Game.flagBytes[1] * 3 + Game.difficulty), 0, 0, 0, 0, 0, 0);
			}
			else
			{
				Game.boardSprites.drawModuleAnchored(graphics, 0 + (Game.flagBytes[1] * 3 + Game.difficulty), 0, 0, 0, 0, 0, 0);
			}

			if (Game.borderSprites != null)
			{
				Game.borderSprites.drawModuleAnchored(graphics, 0, 0, 0, 0, 0, 0, 0);
			}
		}
		else
		{
			// The hard layout puts the picture at 84,105. Its flag module is flagBytes[1] alone,
			// with no difficulty offset.
			Game.boardSprite.setFrame(Game.flagBytes[3]);
			Game.hardList.setPosition(0, 0);
			Game.hardList.draw(graphics);
			if (Game.difficulty == 1)
			{
				Game.boardSprite.drawModuleAnchored(graphics, 2, 0, 0, 0, 0, 0, 0);
			}
			else
			{
				if (Game.difficulty == 2)
				{
					Game.boardSprite.drawModuleAnchored(graphics, 3, 0, 0, 0, 0, 0, 0);
				}
				else
				{
					Game.boardSprite.drawModuleAnchored(graphics, 1, 0, 0, 0, 0, 0, 0);
				}
			}

			if (Game.screenState == 43)
			{
				if (Game.cropBuffer != null)
				{
					graphics.drawRGB(Game.cropBuffer, 0, 60, 84, 105, 60, 60, true);
				}
			}
			else
			{
				if (Game.flagBytes[4] == 1 && Game.backBuffer != null)
				{
					graphics.drawRGB(Game.backBuffer, 0, 60, 84, 105, 60, 60, true);
				}
			}

			Game.bannerSprite.setFrame(Game.flagBytes[0]);
			Game.bannerSprite.drawModuleAnchored(graphics, 0, 0, 0, 0, 0, 0, 0);
			Game.flagSprite.setFrame(Game.flagBytes[2]);
			Game.flagSprite.drawModuleAnchored(graphics, 0 + Game.flagBytes[1], 0, 0, 0, 0, 0, 0);
			if (Game.borderSprites != null)
			{
				Game.borderSprites.drawModuleAnchored(graphics, 1, 0, 0, 0, 0, 0, 0);
			}
		}
	}

	/**
	 * Same layering as drawGameScreen, but frames and modules come from activePlayer, leftImageId,
	 * themeColorD, leftSpriteId and leftScoreValue rather than flagBytes, and no picture block is
	 * drawn. activePlayer 1 selects the easy set.
	 */
	private static void drawGameScreenAlt(Graphics graphics) {
		drawPanel(graphics);
		if (Game.activePlayer == 1) {
			Game.backgroundSprites.setFrame(Game.leftImageId);
			Game.easyList.setPosition(0, 0);
			Game.easyList.draw(graphics);
			if (Game.difficulty == 1) {
				Game.backgroundSprites.drawModuleAnchored(graphics, 2, 0, 0, 0, 0, 0, 0);
			} else if (Game.difficulty == 2) {
				Game.backgroundSprites.drawModuleAnchored(graphics, 3, 0, 0, 0, 0, 0, 0);
			} else {
				Game.backgroundSprites.drawModuleAnchored(graphics, 1, 0, 0, 0, 0, 0, 0);
			}

			Game.bannerPanel.setFrame(Game.themeColorD);
			Game.bannerPanel.drawModuleAnchored(graphics, 0, 0, 0, 0, 0, 0, 0);
			Game.boardSprites.setFrame(Game.leftSpriteId);
			// Example: leftScoreValue 2 with difficulty 1 draws module 2 * 3 + 1 = 7.
			Game.boardSprites.drawModuleAnchored(graphics, 0 + (Game.leftScoreValue * 3 + Game.difficulty), 0, 0, 0, 0, 0, 0);
			Game.borderSprites.drawModuleAnchored(graphics, 0, 0, 0, 0, 0, 0, 0);
		} else {
			Game.boardSprite.setFrame(Game.leftImageId);
			Game.hardList.setPosition(0, 0);
			Game.hardList.draw(graphics);
			if (Game.difficulty == 1) {
				Game.boardSprite.drawModuleAnchored(graphics, 2, 0, 0, 0, 0, 0, 0);
			} else if (Game.difficulty == 2) {
				Game.boardSprite.drawModuleAnchored(graphics, 3, 0, 0, 0, 0, 0, 0);
			} else {
				Game.boardSprite.drawModuleAnchored(graphics, 1, 0, 0, 0, 0, 0, 0);
			}

			Game.bannerSprite.setFrame(Game.themeColorD);
			Game.bannerSprite.drawModuleAnchored(graphics, 0, 0, 0, 0, 0, 0, 0);
			Game.flagSprite.setFrame(Game.leftSpriteId);
			Game.flagSprite.drawModuleAnchored(graphics, 0 + Game.leftScoreValue, 0, 0, 0, 0, 0, 0);
			Game.borderSprites.drawModuleAnchored(graphics, 1, 0, 0, 0, 0, 0, 0);
		}
	}

	/**
	 * Draws hud module 48 for caseMode 1 and 49 otherwise, then the cursor module 24 +
	 * cursorOffset, both anchored at 129,227.
	 */
	private static void drawBoardOverlay(Graphics graphics) {
		if (Game.caseMode == 1) {
			Game.hudSprite.drawModuleAnchored(graphics, 48, 0, 129, 227, 0, 0, 0);
		} else {
			Game.hudSprite.drawModuleAnchored(graphics, 49, 0, 129, 227, 0, 0, 0);
		}

		Game.hudSprite.drawModuleAnchored(graphics, 24 + Game.cursorOffset, 0, 129, 227, 0, 0, 0);
	}

	/**
	 * Paints the current subState. States 7 and 9 draw the game board and overlay; every other
	 * state draws the board panel with waitingAnim on top. Soft-key labels always come after, as
	 * 44 with 43, 45 or 46 depending on the state.
	 */
	private void paintState2(Graphics graphics) {
		if (Game.subState != 7 && Game.subState != 9) {
			Game.drawBoard(graphics);
			// Sequences above 11 get the background frame behind them. syncAnim treats the same
			// range as one group.
			if (Game.waitingAnim.sequence > 11) {
				Game.backgroundSprite.drawFrame(graphics, 0, 0, 0, 0, 0, 0);
			}

			Game.waitingAnim.setPosition(0, 0);
			Game.waitingAnim.draw(graphics);
		} else if (Game.subState == 7 || Game.subState == 9) {
			if (Game.hardMode) {
				drawGameScreenAlt(graphics);
			} else {
				drawGameScreen(graphics);
			}

			drawBoardOverlay(graphics);
		}

		switch (Game.subState) {
		case 1:
			Game.drawSoftKeys(graphics, 44, 43);
			break;
		case 2:
			Game.drawSoftKeys(graphics, 44, 43);
			break;
		case 3:
			Game.drawSoftKeys(graphics, 44, 46);
			break;
		case 4:
			Game.drawSoftKeys(graphics, 44, 46);
			break;
		case 5:
			// Set here during painting because Tick in state 5 ignores keys until this overlay has
			// been drawn.
			this.overlayShown = true;
			Game.drawSoftKeys(graphics, 44, 46);
			break;
		case 6:
			Game.drawSoftKeys(graphics, 44, 46);
			break;
		case 7:
			if (Game.hardMode) {
				if (this.finished2) {
					Game.cheerAnim.setPosition(0, 160);
					Game.cheerAnim.draw(graphics);
					// frameCounter % 10 > 5 shows the text on 4 frames out of every 10 (remainders
					// 6 to 9), which makes it blink.
					if (Game.cheerAnim.isFinished() && Game.frameCounter % 10 > 5) {
						Game.font.drawString(graphics, Game.strings[140], 120, 292, 3);
					}
				}
			} else if (Game.loadingAnim.isFinished()) {
				Game.mainTitleSprite.drawModuleAnchored(graphics, 1, Game.loadingAnim.frame, 120, 10, 0, 0, 0);
				String string15;
				// Moves under 100 are shown as they are; larger values show the hundreds only,
				// before formatScore.
				if (Game.moves < 100) {
					string15 = "" + Game.moves;
				} else {
					String stringBuffer1 = "";
					string15 = stringBuffer1 + Game.moves / 100;
				}

				String string14 = Game.formatScore(string15);
				Game.font.drawString(graphics, string14, 120, 10 + (Game.mainTitleSprite.getAnchorY(Game.mainTitleSprite.getModuleIndex(1, Game.loadingAnim.frame)) >> 1) + 0, 3);
				if (Game.inBonusMode) {
					int anchorX = Game.mainTitleSprite.getAnchorX(Game.mainTitleSprite.getModuleIndex(1, Game.loadingAnim.frame));
					int anchorY = Game.mainTitleSprite.getAnchorY(Game.mainTitleSprite.getModuleIndex(1, Game.loadingAnim.frame));
					// Subtraction binds tighter than the shift, so left = (240 - anchorX) / 2,
					// which centres a strip of width 240 - 2 * left. For anchorX 200, left is 20
					// and the strip is 200 wide.
					int left = 240 - anchorX - 0 >> 1;
					Game.fillRecord(-872415232);
					Game.drawTiledImage(graphics, left, 10 + anchorY, 240 - (left << 1), Game.bannerSprite2.getAnchorY(0) + 1);
					// Frame 1 when the moves target is reached, frame 2 when not. The frame is
					// reset to 1 after the text is drawn.
					if (Game.moves / 100 >= Game.defaultSequence[Game.cursorIndex - 1]) {
						Game.bannerSprite2.setFrame(1);
					} else {
						Game.bannerSprite2.setFrame(2);
					}

					String infoText = Game.strings[158] + " " + Game.formatCurrency("" + Game.defaultSequence[Game.cursorIndex - 1]);
					Game.bannerSprite2.drawString(graphics, infoText, 120, 10 + anchorY + 1, 1);
					Game.bannerSprite2.setFrame(1);
				}
			} else {
				Game.loadingAnim.draw(graphics);
			}

			if (Game.hardMode) {
				Game.drawSoftKeys(graphics, 44, 46);
			} else {
				this.digitFont.drawModuleAnchored(graphics, 8, 0, 120, 208, 0, 0, 0);
				Game.leftButtonAnim.draw(graphics);
				Game.rightButtonAnim.draw(graphics);
				// The cursor shows only once both button animations have finished and play is not
				// paused. Until then the bar is drawn on the side given by attractPlayerSide.
				if (Game.leftButtonAnim.isFinished() && Game.rightButtonAnim.isFinished() && !Game.paused2) {
					Game.cursorSprite2.draw(graphics);
				} else if (Game.attractPlayerSide) {
					Game.barFont.drawModuleAnchored(graphics, 0, 0, 194 - Game.barFont.getAnchorX(Game.barFont
					.getModuleIndex(0, 0)), 205, 0, 0, 0);
				} else {
					Game.barFont.drawModuleAnchored(graphics, 0, 0, 46, 205, 0, 0, 0);
				}

				if (Game.paused2) {
					Game.drawSoftKeys(graphics, 44, 46);
				} else {
					Game.drawSoftKeys(graphics, 44, 45);
				}
			}
			break;
		case 8:
			Game.drawSoftKeys(graphics, 44, 46);
			break;
		case 9:
			if (!Game.hardMode) {
				this.digitFont.drawModuleAnchored(graphics, 8, 0, 120, 208, 0, 0, 0);
				Game.leftButtonAnim.draw(graphics);
				Game.rightButtonAnim.draw(graphics);
				if (Game.leftButtonAnim.isFinished() && Game.rightButtonAnim.isFinished() && !Game.paused2) {
					Game.cursorSprite2.draw(graphics);
				} else if (Game.attractPlayerSide) {
					Game.barFont.drawModuleAnchored(graphics, 0, 0, 194 - Game.barFont.getAnchorX(Game.barFont
					.getModuleIndex(0, 0)), 205, 0, 0, 0);
				} else {
					Game.barFont.drawModuleAnchored(graphics, 0, 0, 46, 205, 0, 0, 0);
				}

				if (Game.paused2) {
					Game.drawSoftKeys(graphics, 44, 46);
				} else {
					Game.drawSoftKeys(graphics, 44, 45);
				}
			} else {
				Game.drawSoftKeys(graphics, 44, 46);
			}
			break;
		case 10:
			Game.drawSoftKeys(graphics, 44, 46);
			break;
		case 11:
			// The overlay starts once fadeAlpha is at least 8. Shifting by 24 puts the value in
			// the alpha byte, so 38 becomes 0x26000000.
			if (Game.fadeAlpha >= 8) {
				Game.fillRecord(Game.fadeAlpha << 24);
				Game.drawTiledImage(graphics, 0, 0, 240, 320);
			}

			Game.drawSoftKeys(graphics, 44, 46);
			break;
		case 12:
			Game.fillRecord(-1728053248);
			Game.drawTiledImage(graphics, 0, 240, 240, 35);
			Game.font.drawString(graphics, Game.strings[364], 120, 257, 3);
			int textWidth = Game.font.measureWidth(Game.strings[364]);
			int anchorY = Game.frameSprite.getAnchorY(Game.frameSprite.getModuleIndex(26, 0));
			// The icon sits at the right edge of the centred text, x = 120 + width / 2, and is
			// centred in the 35-pixel strip, y = 240 + (35 - anchorY) / 2. For anchorY 15 that
			// gives y 250.
			Game.frameSprite.drawModuleAnchored(graphics, 26, 0, 120 + (textWidth >> 1), 240 + (35 - anchorY >> 1), 0, 0, 0);
			Game.drawSoftKeys(graphics, 44, 46);
			break;
		default:
			break;
		}
	}

	// Moves the waiting animation on to its follow-up sequence once the current one has finished.
	private static void syncAnim()
	{
		if (Game.waitingAnim == null)
		{
			return;
		}
		// A negative sequence means nothing is playing, so there is nothing to chain.
		if (Game.waitingAnim.sequence < 0)
		{
			return;
		}
		int nextTier = Game.itemTier;
		// Sequence 17 is never restarted here, which lets state 6 wait on its end.
		if (Game.waitingAnim.isFinished() && Game.waitingAnim.sequence != 17)
		{
			// Sequences 12 to 23 fall back to 13. Sequence 24 and above replay itemTier; after
			// showIntro, for example, 28 repeats.
			if (Game.waitingAnim.sequence > 11)
			{
				if (Game.waitingAnim.sequence < 24)
				{
					nextTier = 13;
				}
				Game.waitingAnim.reset();
				Game.waitingAnim.setSequence(nextTier, 1);
				return;
			}
			int nextSequence;
			// Sequences 5 to 11 go on to 6, and 0 to 4 go to 1.
			if (Game.waitingAnim.sequence > 4)
			{
				nextSequence = 6;
			}
			else
			{
				nextSequence = 1;
			}
			Game.waitingAnim.reset();
			Game.waitingAnim.setSequence(nextSequence, 1);
		}
	}

	/**
	 * choice is countFreeTiles() + 1. Unless that equals 2, or levelIndex equals the length of
	 * stepTable, the game enters state 11 with sequence 14. Otherwise startNextLevel runs.
	 */
	private void nextTurn() {
		Game.lastDelay = 0;
		int choice;
		if ((choice = countFreeTiles() + 1 )!= 2 && Game.levelIndex != stepTable.length) {
			Game.subState = 11;
			Game.waitingAnim.reset();
			Game.itemTier = 14;
			Game.waitingAnim.setSequence(Game.itemTier, 1);
			Game.idleTicks = 0;
			Game.dirty = true;
			// Picks one of three dialogs, 0x87 plus 0, 1 or 2. When flagTable[23] is set, no text
			// is shown and state 11 goes straight to its fade.
			int randomIndex = Math.abs(Game.random.nextInt()) % 3;
			if (!flagTable[23]) {
				Game.showDialog(0x87 + randomIndex, "", 220, 2);
				return;
			}
			textLines = null;
			return;
		}
		startNextLevel();
	}

	/**
	 * Setting replayFlag makes the end of the state 2 text lead to state 9 instead of state 3.
	 */
	private void startRound2() {
		dirty = true;
		replayFlag = true;
		startPlay();
	}

	private static void enterState3() {
		Game.subState = 3;
		Game.playSfx(17);
		Game.idleTicks = 0;
	}

	/**
	 * Resets the button and cursor animations and opens state 2 with dialog 0x173 in hard mode or
	 * 0x8a otherwise.
	 */
	private static void startPlay() {
		Game.idleTicks = 0;
		Game.subState = 2;
		Game.leftButtonAnim.setSequence(0, 1);
		Game.rightButtonAnim.setSequence(2, 1);
		Game.cursorSprite2.setPosition(194 - Game.barFont.getAnchorX(Game.barFont.getModuleIndex(0, 0)), 205);
		Game.waitingAnim.reset();
		Game.itemTier = 14;
		Game.waitingAnim.setSequence(Game.itemTier, 1);
		Game.roundOver = false;
		Game.dirty = true;
		if (Game.hardMode) {
			Game.showDialog(0x173, "", 220, 2);
		} else {
			Game.showDialog(0x8a, "", 220, 2);
		}
		Game.firstFrame = true;
	}

	private static void advanceLevel() {
		Game.idleTicks = 0;
		if (Game.pageIndex + Game.pageStep < Game.textLines.length) {
			Game.waitingAnim.reset();
			Game.waitingAnim.setSequence(Game.itemTier, 1);
			Game.pageIndex += Game.pageStep;
			// When hintIndex is 1 and the next page would be the last, that page shrinks to one
			// line and the box is resized: height 1 * 15 + 9 = 24, y = 47 - 24 - 1 - 3 = 19.
			if (Game.hintIndex == 1 && Game.pageIndex + Game.pageStep >= Game.textLines.length) {
				Game.pageStep = 1;
				Game.dialogHeight2 = Game.pageStep * 15 + 9;
				Game.dialogY2 = 47 - Game.dialogHeight2 - 1 - 3;
			}

			Game.firstFrame = true;
		} else {
			Game.finishGame();
		}
	}

	/**
	 * Pages through the state 2 text. At the end it makes the same replay, hard-mode or state 3
	 * choice as the key handler in state 2.
	 */
	private void moveNext() {
		Game.idleTicks = 0;
		if (Game.pageIndex + Game.pageStep < Game.textLines.length) {
			Game.pageIndex += Game.pageStep;
			Game.firstFrame = true;
		} else {
			Game.dirty = true;
			if (Game.replayFlag) {
				Game.subState = 9;
				Game.idleTicks = 0;
				Game.replayFlag = false;
				Game.firstFrame = false;
			} else if (Game.hardMode) {
				Game.subState = 12;
				Game.idleTicks = 0;
				Game.firstFrame = false;
			} else {
				Game.enterState3();
			}
		}
	}

	private static void showIntro() {
		Game.idleTicks = 1;
		if (Game.hardMode) {
			Game.showDialog(0x16e, "", 220, 2);
		} else {
			// Math.abs of a remainder mod 5 lies between 0 and 4, so the dialog is one of 116,
			// 119, 122, 125 or 128.
			Game.showDialog(116 + Math.abs(Game.random.nextInt() % 5) * 3, "", 220, 2);
		}
		// State 5 follows with counterValue set to 3.
		Game.counterValue = 3;
		Game.subState = 5;
	}

	/**
	 * Ends the current run. Hard mode calls setPlayer(9) with penalty 1; otherwise setPlayer(2)
	 * runs with the bonus turned off, bannerX 321 and mode 3. Both paths build the pieces message
	 * and the stage label, store their pixel widths in hintTimer2 and chainCount, clear textLines
	 * and return to state 2.
	 */
	private static void finishGame() {
		Game.itemTier = 22;
		if (Game.hardMode) {
			Game.penalty = 1;
			Game.setPlayer(9);
		} else {
			Game.bonusEnabled = false;
			Game.bannerX = 321;
			Game.mode = 3;
			Game.setPlayer(2);
		}

		Game.firstFrame = false;
		Game.message = Game.strings[80] + " " + Game.piecesLeft + Game.strings[81];
		Game.hintTimer2 = Game.font.measureWidth(Game.message);
		Game.stageLabel = Game.strings[79] + " " + Game.levelIndex;
		Game.chainCount = Game.font.measureWidth(Game.stageLabel);
		Game.textLines = null;
		Game.attractPlayerSide = true;
		Game.subState = 2;
	}

	private void startNextLevel() {
		// Only an index above 0 is scaled by 100 when it becomes currentScore.
		if (Game.selectedSlot > 0) {
			Game.currentScore = Game.levelScores2[Game.selectedSlot] * 100;
		} else {
			Game.currentScore = Game.levelScores2[Game.selectedSlot];
		}
		// Clears the replay and flagN state, marks the level as finished and returns to state 1
		// with pendingAction set.
		Game.replayFlag = false;
		Game.flagN = false;
		Game.finished = true;
		Game.idleTicks = 0;
		Game.dialogStep = 0;
		Game.setPlayer(7);
		this.pendingAction = true;
		Game.subState = 1;
		Game.idleTicks = 0;
	}

	private void resetPlay() {
		Game.idleTicks = 0;
		// With a bonus available, setPlayer(7) runs and pendingAction is set; otherwise nextTurn
		// decides between state 11 and the next level.
		if (Game.hasBonus) {
			Game.idleTicks = 0;
			Game.setPlayer(7);
			this.pendingAction = true;
		} else {
			this.nextTurn();
		}
	}

}
