/*
 * Runs the game's canvas screens: the result slide and its outcome, score dialogs, level-cursor
 * progression, reward computation, the options menu and text dialogs, plus audio playback. Almost
 * all state is static and shared, so one method's writes are read by later frames of another. For
 * example, showScoreScreen fills textLines through showTextDialog, and paintDialog draws them.
 * Audio runs on two channels: MIDI clips go through player and WAV clips through musicPlayer. Both
 * pick from a 26-slot table that loadSound fills lazily. Score totals are kept as a whole part
 * plus a remainder under 100.
 */
import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class Game extends Canvas implements Runnable
 {
    public static Game instance;
    private static boolean gameRunning = true;
    public static boolean soundOn = false;
    public static String[] textLines;
    public static int idleTicks = 0;
    public static int selectedIndex = 0;
    public static Random random = new Random();
    public static int pageStep = 2;
    public static int pageIndex = 0;
    public static SpriteSheet font = null;
    /**
     * Read while the class initializes, so GloftAPOAL.instance must already be set and must be a
     * MIDlet before Game is first touched.
     */
    public static final String hasScoreSending = ((MIDlet) GloftAPOAL.instance).getAppProperty("HAS-SCORE-SENDING");
    public static boolean scoreSent = false;
    public static int menuCursor3 = 0;
    private static boolean initialized = false;
    private static SpriteSheet bannerSprite2 = null;
    public static AnimationPlayer waitingAnim = null;
    public static SpriteSheet splashScreenSprite = null;
    public static SpriteSheet frameSprite = null;
    public static SpriteSheet bannerPainter = null;
    private static SpriteSheet bgSprite = null;
    private static AnimationPlayer coachBoardAnim = null;
    private static SpriteSheet spritePainter = null;
    private static SpriteSheet hudPainter = null;
    private static boolean finished = false;
    private static int selectedSlot = -1;
    private static int levelIndex = 1;
    private static int cursorStep = 1;
    public static int screenState = 0;
    public static int screenMode = 0;
    public static int previousMode = 0;
    private boolean animating = false;
    private static boolean firstFrame = true;
    public static int countdown = 0;
    public static int moves = 0;
    private static int itemTier;
    public static final boolean[] flagTable;
    public static final int[] answerOrder;
    public static final int[] levelScores2;
    private static int gridRow;
    private static int blinkTimer;
    private static final int[][] grid;
    public static boolean dirty;
    private boolean wasPressed = false;
    private boolean wasReleased = false;
    private int blinkIndex = 0;
    private static int dialogStep;
    private static int animTick;
    /**
     * Vertical offset of the slide sprite: it starts at -animTick, climbs while the slide runs,
     * and is held at 0 during the pause.
     */
    private static int drawTick;
    /**
     * Opacity percentage of the slide band, turned into an alpha byte in drawTimers.
     */
    private static int scrollDirY;
    public int bonusIndex = 0;
    /**
     * Whole-unit bonus-mode total; bestScore holds the 0..99 part that has not yet carried into
     * it.
     */
    public static long bestScore3;
    public static int bestScore;
    /**
     * Non-bonus counterpart of bestScore3, with bestScoreRemainder as its 0..99 part.
     */
    public static long bestScoreLow;
    public static int bestScoreRemainder;
    public static int lastLevel;
    private int helpPage2 = 0;
    private static int errorCount;
    /**
     * Channel for clips of kind 0 (MIDI); lastSfxSlot names its clip, or -1 when idle.
     */
    private static Player player;
    /**
     * Channel for clips of kind 1 (WAV); lastMusicChannel names its clip, or -1 when idle.
     */
    private static Player musicPlayer;
    /**
     * One lazily created Player per clip ID 0..25; an entry stays null if loading failed.
     */
    private static Player[] musicPlayers;
    private static int lastMusicSlot;
    private static int lastSfxSlot;
    private static int lastMusicChannel;
    /**
     * Clip to replay in restoreSound, or -1 when none is pending; pendingLoop says whether it
     * loops forever.
     */
    public static int menuIndexTop;
    public static boolean pendingLoop;
    public static final int[] soundKinds;
    public static final int[] optionIds;
    private static int dialogX2;
    private static int dialogY2;
    private static int dialogWidth2;
    private static int dialogHeight2;
    private static int dialogText;
    private static int counterValue;
    public static int chartOffset;
    public int animOffset = 0;
    public static boolean menuChanged;
    public static boolean isSaveMode;
    public static boolean isGameMode;
    public static int[] recordsA;
    public static int[] recordsB;
    public static String playerName;
    public static int caseMode;
    public static int answerSlot;
    public static int charCount;
    public static int charPos;
    public static int buyMode;
    public static int bestScore2;
    public static int bigWidth;
    public static int bigHeight;
    public static int maxStreak;
    public static int levelStep;
    public static int maxWidth;
    private static int currentScore;
    private static boolean hasBonus;
    /**
     * Twenty slots indexed row*5+col, four rows of five; 0 means not yet cleared, otherwise the
     * score/100 that cleared it.
     */
    private static int[] clearedLevels;
    private static int comboCount;
    private static int comboMax;
    private static int highB;
    private static int lowB;
    private static int bonusA;
    private static int bonusB;
    private static int highD;
    private static int lowD;
    public static final int bottomBarY;
    public static final int[] defaultSequence;
    public static int helpPage;
    public static int cheatLevel;
    public static int levelRow;
    public static int levelColumn;
    public static int cursorIndex;
    public static boolean fromHelp;
    public static boolean inBonusMode;
    public static boolean hardMode;
    public int filledCount = 0;
    public static String[] strings;

  /**
   * Builds the end-of-round message, shows it as a two-line dialog, then starts waiting animation
   * sequence 3 and sets dialogStep to 2.
   */
  private void showScoreScreen() {
		System.out.println(""+cursorIndex);

		// Bonus mode needs score/100 to reach the slot's target. Otherwise it must reach half of
		// the selected level's value and also levelScores2[12]; >= binds looser than >>, so the
		// halving applies to the array value.
		boolean qualifyA = inBonusMode
				? currentScore/100 >= defaultSequence[cursorIndex-1]
				: (currentScore/100 >= levelScores2[Math.abs(selectedSlot)] >> 1 && currentScore/100 >= levelScores2[12]);

	if(qualifyA)
	{
		dialogText = 224;
	}
	else
	{
		dialogText = 227;
	}
	String p = strings[dialogText];
	int scoreUS=0;
	long bestScoreTemp =0;
	 // Chooses the total pair for the mode. When a remainder exists, the "}" suffix is cut off the
	 // grouped total and the formatted "0,0"+remainder is appended. For example, total 12345 and
	 // remainder 7 give "12 345" followed by "0,07}".
	 if(inBonusMode){
		 bestScoreTemp = bestScore3;
		 scoreUS=bestScore;
	 }
	 else{
		 bestScoreTemp = bestScoreLow;
		 scoreUS=bestScoreRemainder;
	 }
	 // The remainder is appended after the last character of the formatted total
	 p = replaceAll(p, "***", (scoreUS > 0) ? (formatScore(bestScoreTemp+"").substring(0,formatScore(bestScoreTemp+"").length()-1) + (formatScore("0,0"+scoreUS))) :formatScore(bestScoreTemp+""));

	 p = replaceAll(p, "$$$", playerName);

	 // showTextDialog overwrites dialogText with -1, so the chosen message ID is restored
	 // afterwards.
	 int oldPhase = dialogText;

	 showTextDialog(-1, p , 220, 2);

	 dialogText = oldPhase;

		        counterValue=3;
		        itemTier=3;
		        waitingAnim.reset();
		        waitingAnim.setSequence(itemTier,1);
		        playSound(2);
		        dialogStep=2;
}

/**
 * Plays clip 5 if the current tile's level value exceeds countdown/100, else clip 4, then switches
 * to screen 12. Keys are cleared so the press that led here does not act on the new screen.
 */
private void showStartDialog()
	{
		if(levelScores2[answerOrder[grid[gridRow][blinkTimer] - 1]] > (countdown/100))
		{
			playSound(5);
		}
		else
		{
			playSound(4);
		}
		previousMode = -1;
		selectedIndex = animOffset;
		isSaveMode = inBonusMode;
		isGameMode = false;
		setScreen(12);
		clearAllKeys();
}
  /**
   * Puts the slide back at its start: sprite offset fully below, pause counter cleared, band at
   * 60% opacity.
   */
  private static void resetSlide()
	{
        coachBoardAnim.reset();
        coachBoardAnim.setSequence(0,1);
        idleTicks = 0;
        drawTick = -animTick;
        scrollDirY = 60;
	}
    /**
     * Draws one frame of the result slide. After the board animation ends, drawTick grows by 2 per
     * frame, so the sprite rises to y 165 and then pauses for 45 frames. Next it keeps rising
     * while the band fades. With animTick 40, the sprite starts at y 205. Once drawTick passes
     * animTick/2, the outcome is applied once.
     */
    private void drawTimers(Graphics graphics)
	{
			if(coachBoardAnim.isFinished())
			{
				drawTick+= 2;
			}

		// While fewer than 45 pause frames have passed, any positive offset is reset to 0, which
		// holds the sprite still.
		if(drawTick>0)
			if(idleTicks<45)
			{
				drawTick = 0;
			    idleTicks++;
			}

		// Fade out once the slide has run long enough
		if(idleTicks>=45)
		{
			// From 60 this goes 50, 40 … 0, then -10 is clamped to 1, so a faint band remains.
			scrollDirY-=10;
			if(scrollDirY<0)
				scrollDirY = 1;
		}
		int spriteIndex;
		if(screenMode == 7)
		{
			spriteIndex = selectedSlot;
		}else
		{
			spriteIndex = answerOrder[grid[gridRow][blinkTimer] - 1];
		}

		// Source values 1, 3 and 5 are redirected to the frame blocks starting at 24, 46 and 68,
		// shifted by bonusIndex.
		if(spriteIndex == 1)
			spriteIndex = 24 + bonusIndex;
		else if(spriteIndex == 3)
			spriteIndex = 46 + bonusIndex;
		else if(spriteIndex == 5)
			spriteIndex = 68  + bonusIndex;
		// Half of what 240 leaves after the value getAnchorX returns, which centres the sprite on
		// the 240-pixel screen when that value is its width.
		int spriteX = (240-spritePainter.getAnchorX(spriteIndex))>>1;

		if(coachBoardAnim.frame == coachBoardAnim.getFrameCount() - 2 && screenMode == 2)
	         if (answerOrder[grid[gridRow][blinkTimer] - 1] < 12)
	         {
				 playSfx(9);
	         }
	         else
	         {
		         playSfx(10);
	        }

		// Mode 7 judges selectedSlot against countdown/100, while mode 2 judges the tile value
		// against 12. Each sets wasPressed or wasReleased, and mode 2 also moves on through
		// selectTile.
		if(drawTick>animTick>>1)
		{
			if (screenMode == 7)
			{
				finished = false;
				if (levelScores2[selectedSlot] > (countdown/100))
					wasPressed = true;
				else
					wasReleased = true;
			}
			else if (screenMode == 2)
			{
	         if (answerOrder[grid[gridRow][blinkTimer] - 1] < 12)
	         {
	        	 playSfx(15);
	        	 wasPressed = true;
	         }
	         else
	         {
	             playSfx(14);
	        	 wasReleased = true;
	          }
	         finished = false;
	         selectTile();
    }
}
		coachBoardAnim.setPosition(120,320);
		coachBoardAnim.draw(graphics);

		if (coachBoardAnim.isFinished())
		{
			// Translucent band: white edges, black body, alpha from scrollDirY
			fillRecord(0xffffff | 255*(scrollDirY)/100<<24);
			// With scrollDirY 60, the alpha byte is 255*60/100 = 153, shifted into the top 8 bits
			// above the colour.
			drawTiledImage(graphics,0, 160,240,1);

			fillRecord(0xffffff | 255*(scrollDirY)/100<<24);
			drawTiledImage(graphics,0, 160+animTick-1,240,1);

			fillRecord(0 | 255*(scrollDirY)/100<<24);
			drawTiledImage(graphics,0, 161,240, animTick-2);

            if (answerOrder[grid[gridRow][blinkTimer] - 1] < 12)
               spritePainter.setFrame(1);
            else
               spritePainter.setFrame(0);
			if(screenMode == 2)
			{
	            if (answerOrder[grid[gridRow][blinkTimer] - 1] < 12)
	               spritePainter.setFrame(1);
	            else
	               spritePainter.setFrame(0);
			}else if(screenMode == 7)
			{
	            if (selectedSlot < 12)
	               spritePainter.setFrame(1);
	            else
	               spritePainter.setFrame(0);
			}
			// Limits drawing to the band's height, so the rising sprite is cut off at its edges;
			// the full 240x320 clip is restored afterwards.
			graphics.setClip(0, 160-animTick  ,240, animTick*2-1);

			spritePainter.drawFrame(graphics, spriteIndex,spriteX, 165 - drawTick,0,0,0);

			graphics.setClip(0, 0, 240, 320);
		    spritePainter.setFrame(0);
		}
	}

	/**
	 * Treats the mode's record array as a fixed-length history, shifting out index 0 and writing
	 * the new score last, then persists it.
	 */
	private static void pushScoreHistory()
	{
		int[] scoreArray;

		if(inBonusMode){
        	scoreArray = recordsA;
        }
        else{
        	scoreArray = recordsB;
        }
		  // Drop the oldest entry and append the current score
		  int[] tempArray = new int[scoreArray.length];
	        // For example, [5, 8, 3] with currentScore 250 becomes [8, 3, 2]; a score of 80 would
	        // be stored as 80, not 0.
	        System.arraycopy(scoreArray, 1, tempArray, 0, tempArray.length-1);
	        if(currentScore>=100){
	        tempArray[tempArray.length-1] = currentScore/100;
	        }
	        else{
	        	tempArray[tempArray.length-1] = currentScore;
	        }
	        System.arraycopy(tempArray, 0, scoreArray, 0, scoreArray.length);
	        transferRecords(true);
	}
	/**
	 * Moves the level cursor to the next uncleared slot, wrapping columns within the row. When it
	 * comes back to the stored position, it jumps to the next row's first slot, or to slot 20 on
	 * row 3. It recurses until one of these cases stops it.
	 */
	private void advanceCursor(int row, int col)
	 {
		 int nextCol;
	     // This reduces to col + 1 > 4, so column 4 wraps to 0.
	     if (((5 * row) + col + 1) > ((row * 5) + 4))
	     {
	        nextCol = 0;
	     }
	     else
	     {
	        nextCol = col + 1;
	     }
	     System.out.println("NO  :  "+(nextCol + (row * 5)));
	     // For example, row 0, col 2: nextCol 3 and slot 3. If that slot is uncleared, cursorIndex
	     // becomes 1*3+1 = 4.
	     if (clearedLevels[nextCol + (row * 5)]==0)
	     {
	         cursorIndex = ((row+1)*nextCol) + 1;
	         levelColumn = nextCol;
	         levelRow = row;
	     }
	     else
	     {
	         if ((levelRow == row) && (levelColumn == nextCol))
	         {
	            if (row == 3)
	            {
	               cursorIndex = 20;
	               levelColumn = 4;
	               levelRow = 3;
	            }
	            else
	            {
	               cursorIndex = ((row + 1)*5) + 1;
	               levelColumn = 0;
	               levelRow = row + 1;
	            }
	         }
	         else advanceCursor(row, nextCol);
	     }
	 }
	/**
	 * Records a finished round unless in hard mode. It updates the mode's total, its highest and
	 * lowest scores, and in bonus mode the cleared slot and cursor. Records are persisted in every
	 * case.
	 */
	private void saveResult()
	{
		if(!hardMode){
		if(inBonusMode)
		{
			// Only a score meeting the slot's target marks the slot cleared, with the score/100
			// stored as its value.
			if(currentScore/100 >= defaultSequence[cursorIndex - 1])
            {
			clearedLevels[cursorIndex - 1] = currentScore/100;
            }
		lastLevel = cursorIndex;
        // Once all 20 slots are filled, the cursor is no longer advanced.
        if(clearedLevels[cursorIndex - 1] != 0 && filledCount != 20)
            advanceCursor(levelRow, levelColumn);

        // Whole points go to the total, smaller scores collect as hundredths
        if(currentScore>=100){
        	bestScore3 = bestScore3 + currentScore/100;
			if(bestScore3>2000000000L)
				bestScore3=2000000000L;
        }
        else{
        	// Carry example: bestScore 70 plus a score of 45 gives 115, so bestScore becomes 15
        	// and bestScore3 rises by 1. Both parts are under 100, so one subtraction is always
        	// enough. At the 2,000,000,000 cap the remainder is pinned at 99.
        	bestScore += currentScore;
        	if(bestScore >= 100){
        		bestScore -= 100;
        		bestScore3 += 1;
        		if(bestScore3>2000000000L){
        			bestScore3=2000000000L;
        			bestScore = 99;
        		}
        	}
        }
        // A zero low value means nothing is recorded yet, so the first score seeds both ends.
        // Afterwards, highB only rises and lowB only falls; on the non-bonus side, comboCount
        // keeps the highest score and comboMax the lowest.
        if (hasBonus)
        {
            if(lowB== 0 && lowB == 0)
            {
            	highB = currentScore;
            	lowB = currentScore;
            }
            else if(currentScore > highB)
            	highB = currentScore;
            else if(currentScore < lowB)
            	lowB=currentScore;
        }
        else
        {
            	if(comboCount==0 && comboCount ==0)
            	{
            		comboCount = currentScore;
            		comboMax = currentScore;
            	}
            	else if(currentScore > comboCount)
            	{
            		comboCount=currentScore;
            	}
            	else if(currentScore < comboMax)
        	{
            	comboMax = currentScore;
        	}
        }
    }
	else
    {
        // Non-bonus mode follows the same whole-plus-remainder scheme on bestScoreLow and
        // bestScoreRemainder, and tracks its extremes in highD/lowD or bonusA/bonusB.
        if(currentScore>=100){
        	bestScoreLow = bestScoreLow + currentScore/100;
        	if(bestScoreLow>2000000000L)
				bestScoreLow=2000000000L;
        }
        else{
        	bestScoreRemainder += currentScore;
        	if(bestScoreRemainder >= 100){
        		bestScoreRemainder -= 100;
        		bestScoreLow += 1;
        		if(bestScoreLow>2000000000L){
        			bestScoreLow=2000000000L;
        			bestScoreRemainder = 99;
        		}
        	}
        }
        if (hasBonus)
        {
            if(lowD== 0 && lowD == 0)
            {
            	highD = currentScore;
            	lowD = currentScore;
            }
            else if(currentScore > highD)
            	highD = currentScore;
            else if(currentScore < lowD)
            	lowD=currentScore;
        }
        else
        {
            	if(bonusA==0 && bonusA ==0)
            	{
            		bonusA = currentScore;
            		bonusB = currentScore;
            	}
            	else if(currentScore > bonusA)
            	{
            		bonusA=currentScore;
            	}
            	else if(currentScore < bonusB)
            	{
            		bonusB = currentScore;
            	}
        }
    }
		}
	transferRecords(true);
}
	/**
	 * Shows help page helpPage2 (0 or 1) with text wrapped to 220 pixels, and advances on key mask
	 * 32768. Font frame 3 is used only while drawing and is then reset to 0.
	 */
	private void drawScoreBar(Graphics graphics)
	{
		drawBackground(graphics);
		font.setFrame(3);

		String scoreBarText = null;
		if(helpPage2 == 0)
		{
			scoreBarText = font.wrapString(strings[525],220);
		}
		else
			if(helpPage2 == 1){
				scoreBarText = font.wrapString(strings[527],220);
			}

		font.drawText(graphics, scoreBarText, 120, 160, 3);
		// Page 0 goes to page 1 only when BannerHost is enabled, otherwise it jumps to screen 7;
		// page 1 starts the game.
		if(isKeyHeld(32768,false))
		{
			if(helpPage2 == 0)
			{
				if(BannerHost.isEnabled())
				{
					helpPage2++;
				}
				else
					setScreen(7);
			}
			else
				if(helpPage2 == 1)
				{
						initGame();
				}
		}
		drawSoftKeys(graphics, 42, 46);
		font.setFrame(0);
	}
	/**
	 * Computes a tile reward. It sums the selected level's value and every unflagged level's value
	 * (level 0 raw, others times 100), each divided by free tiles + 1, then applies penalties and
	 * rounding. moves keeps the largest reward returned so far.
	 */
	private int computeReward(){
		    long roundmove;
		    int index,finalvalue;
		    int noofmoves,pointval;
		    index = countFreeTiles() + 1;
		    pointval = selectedSlot > 2 ? levelScores2[Math.abs(selectedSlot)] * 100 : levelScores2[Math.abs(selectedSlot)];
		    pointval = pointval / index;
			 noofmoves = pointval;
		    // Add the value of every level whose flag is not set
		    for(int row = 23; row >= 0; row--)
		    {
		       noofmoves += ((row<1 ? levelScores2[row] : levelScores2[row]*100)*(!flagTable[row]?1:0))/index;
		    }
			finalvalue=noofmoves;

		    // Each call takes errorCount percent off and then raises errorCount, so successive
		    // rewards lose 0%, 1%, 2% and so on.
		    finalvalue = finalvalue - (finalvalue * errorCount / 100);
		    errorCount++;
		    long number = (long)finalvalue;
		    // The level keeps 60% at level 1, 5 points more per level, and is capped at 100% from
		    // level 9 on.
		    long reMove = 60+((levelIndex-1)*5)>100?100:(long)60+((levelIndex-1)*5);

			roundmove=(number * reMove);
			number = roundmove/100;
			finalvalue = (int)number;
			// Round down to whole hundreds, and to whole hundred-thousands above that
			if(finalvalue>100)
			{
				// For example, a sum of 5000 with errorCount 10 gives 4500. At level 3, 70% of
				// that is 3150, which rounds to 3100. 123456 would become 123400 and then 100000.
				finalvalue=finalvalue-(finalvalue%100);
			}

			if(finalvalue>100000)
			{
				finalvalue=finalvalue-(finalvalue%100000);
			}

			// A zero result is raised to 1, so a reward is never 0.
			if(finalvalue==0){finalvalue=1;}

			if(moves < finalvalue)
			{
			moves = finalvalue;
			}
			return finalvalue;
		}

	private static String formatScore(String text)
	{
		return groupDigitsWithSuffix(text);
	}

	// Inserts a space before every group of three digits, counted from the right
	private static String groupDigits(String text)
	{
		StringBuffer buffer = new StringBuffer(text);
		int groups = 0;
		if(text.length() >= 5)
		{
			for(int pos = 3; text.length() > pos; pos += 3)
				groups++;
			// Inserting from the rightmost position first leaves the lower indices valid.
			// "1234567" becomes "1234 567" and then "1 234 567". "123456" makes only one group
			// ("123 456"), and strings under 5 characters are left alone.
			for(int i = 1; i <= groups; i++)
				buffer.insert(text.length() - i*3, ' ');
		}
		return new String(buffer);
	}

	/**
	 * Same grouping as groupDigits, with a "}" always appended; showScoreScreen cuts it off again
	 * when it joins a remainder on.
	 */
	private static String groupDigitsWithSuffix(String text)
	{
		StringBuffer buffer = new StringBuffer(text);
		int groups = 0;
		if(text.length() >= 5)
		{
			for(int pos = 3; text.length() > pos; pos += 3)
				groups++;
			for(int i = 1; i <= groups; i++)
				buffer.insert(text.length() - i*3, ' ');
		}
		return new String(buffer) + "}";
	}

	/**
	 * Groups without the five-character threshold, so "1234" becomes "1 234".
	 */
	private static String groupAllDigits(String text)
	{
		StringBuffer buffer = new StringBuffer(text);
		int groups = 0;
		for(int pos = 3; text.length() > pos; pos += 3)
			groups++;
		for(int i = 1; i <= groups; i++)
			buffer.insert(text.length() - i*3, ' ');
		return new String(buffer);
	}

	/**
	 * Builds and realizes the Player for one clip ID if it is not built yet; IDs outside 0..25 are
	 * ignored.
	 */
	private static void loadSound(int soundID)
	{
		if(soundID < 0 || soundID >= 26)
			return;
		if(musicPlayers[soundID] == null)
		{
			try {
				byte[] tempBuffer = readEntry(soundID);
                ByteArrayInputStream tmpStream = new ByteArrayInputStream(tempBuffer);
                // A leading 'M' byte selects MIDI and kind 0, which plays on the player channel;
                // anything else is treated as WAV and gets kind 1.
                if(tempBuffer[0] == (byte)'M')
                {
                	soundKinds[soundID] = 0;
                   	musicPlayers[soundID] = Manager.createPlayer(tmpStream, "audio/midi");
                }
                else
                {
                    soundKinds[soundID] = 1;
                    musicPlayers[soundID] = Manager.createPlayer(tmpStream, "audio/x-wav");
                }
                musicPlayers[soundID].realize();
                tmpStream.close();
			}
			catch(Exception exception) {
				// A clip that cannot be loaded stays unavailable
			}
		}
	}

	private static void loadAllSounds()
	{
		for(int i = 0; i < 26; i++)
			loadSound(i);
	}

	private static void playSound(int clipID)
	{
		playClip(clipID, 1);
	}

    private static void playSoundWithLoop(int clipID, int count)
    {
        playClip(clipID, count);
    }

	/**
	 * Starts a clip on its kind's channel. If the same clip is already playing there, it returns
	 * without restarting. Otherwise it stops that channel, moves the clip's Player through
	 * realize, prefetch, rewind and start, and records the slot. Nothing plays while soundOn is
	 * false or the clip's Player is null.
	 */
	private static void playClip(int clipID, int count)
	{
		if(clipID < 0 || clipID >= 26)
			return;

		if(!soundOn) return;
		if (soundKinds[clipID] == 0)
		{
			if(musicPlayers[clipID] == null || (lastSfxSlot == clipID && player != null && player.getState() == Player.STARTED))
				return;
			try {
				if(lastSfxSlot>=0 && player.getState() == Player.STARTED)
				    stopChannelA();
				if(lastSfxSlot != clipID || player == null )
				    player = musicPlayers[clipID];
				if(player.getState() == Player.UNREALIZED)
					player.realize();
				if(player.getState() == Player.REALIZED)
					player.prefetch();
				// The loop count is applied only on the MIDI channel; -1 makes it repeat without
				// end.
				player.setLoopCount(count);
				if (player.getState() != Player.UNREALIZED && player.getState() != Player.CLOSED)
					player.setMediaTime(0);
				if (player.getState() == Player.PREFETCHED   )
				    player.start();
				lastSfxSlot = clipID;
				lastMusicSlot = clipID;
			} catch(Exception exc)
			{
                // Any failure stops this channel and calls playClip again for the same clip.
                stopChannelA();
				playClip(clipID, count);
			}
		}
		else if(soundKinds[clipID] == 1)
		{
			if(musicPlayers[clipID] == null || (lastMusicChannel == clipID && musicPlayer != null && musicPlayer.getState() == Player.STARTED))
				return;
			try {
	            if(lastMusicChannel>=0 && musicPlayer.getState() == Player.STARTED) {
		            stopChannelB();
	            }
				if(lastMusicChannel != clipID || musicPlayer == null )
				    musicPlayer = musicPlayers[clipID];
				if(musicPlayer.getState() == Player.UNREALIZED)
					musicPlayer.realize();
				if(musicPlayer.getState() == Player.REALIZED)
					musicPlayer.prefetch();
				if (musicPlayer.getState() != Player.UNREALIZED && musicPlayer.getState() != Player.CLOSED)
					musicPlayer.setMediaTime(0);
				if (musicPlayer.getState() == Player.PREFETCHED )
	                musicPlayer.start();
                lastMusicChannel = clipID;
			} catch(Exception exc)
			{
				stopChannelB();
				playClip(clipID, count);
			}
		}
	}

	private static void stopAllAudio()
	{
		stopChannelA();
		stopChannelB();
	}

	private static void releaseChannelA()
	{
        stopChannelA();
	}

    /**
     * Stops and deallocates the MIDI channel, and also stops the table entry for lastSfxSlot if it
     * is still running. The slot markers return to -1 even if this throws.
     */
    private static void stopChannelA()
    {
		try {
			if(player != null) {
				if(player.getState() == Player.STARTED)
					player.stop();
				if(player.getState() == Player.PREFETCHED)
					player.deallocate();
				player = null;
                if(lastSfxSlot >= 0 && lastSfxSlot < 26)
                    if(musicPlayers[lastSfxSlot] != null && musicPlayers[lastSfxSlot].getState() == Player.STARTED)
                        musicPlayers[lastSfxSlot].stop();
			}
			lastSfxSlot = -1;
            lastMusicSlot = -1;
		} catch(Exception exc) {
            		lastSfxSlot = -1;
            		lastMusicSlot = -1;
		}
		}

	private static void playSfx(int clipID)
	{
		playClip(clipID, 1);
	}
	/**
	 * Counterpart of stopChannelA for the WAV channel and lastMusicChannel.
	 */
	private static void stopChannelB()
	{
		try {
			if(musicPlayer != null) {
				if(musicPlayer.getState() == Player.STARTED)
					musicPlayer.stop();
				if(musicPlayer.getState() == Player.PREFETCHED)
					musicPlayer.deallocate();
				musicPlayer = null;
                if(lastMusicChannel >= 0 && lastMusicChannel < 26)
                    if(musicPlayers[lastMusicChannel] != null && musicPlayers[lastMusicChannel].getState() == Player.STARTED)
                        musicPlayers[lastMusicChannel].stop();
			}
			lastMusicChannel = -1;
		} catch(Exception exc) {
            		lastMusicChannel = -1;
		}
	}

	private static void resetAudio()
	{
		stopAllAudio();
	}

	// Remembers the clip that is playing and stops all audio
	private static void resumeSound() throws Exception
	{
		if(!soundOn) return;
		if(lastSfxSlot < 0 || lastSfxSlot >= 26) return;
		if(player == null || player.getState() != Player.STARTED) return;
		pendingLoop = false;
		// Clip 8 is flagged so that restoreSound starts it looping again.
		if(lastSfxSlot == 8)
		    pendingLoop = true;
		menuIndexTop = lastSfxSlot;
		resetAudio();
	}

    // Plays the clip remembered by resumeSound again
    private static void restoreSound() throws Exception
    {
        // Does nothing unless resumeSound left a clip pending; the marker is cleared afterwards so
        // the clip is replayed only once.
        if(menuIndexTop < 0) return;
        if(!soundOn) return;
        if(pendingLoop)
            playSoundWithLoop(menuIndexTop,-1);
        else
            playSound(menuIndexTop);
        pendingLoop = false;
        menuIndexTop = -1;
    }

    /**
     * On screens 6, 7 and 14, while the game runs and clip 0 is not the last MIDI clip, each call
     * toggles menuChanged. Every second call plays clip 0.
     */
    private static void handleSoundKey()
    {
          if((screenState == 7 || screenState == 6 ||
              screenState == 14) && lastMusicSlot != 0 && gameRunning)
          {
                      if(menuChanged)
                      {
                          menuChanged = false;
                          playSound(0);
                          return;
                      }
                      menuChanged = true;
          }
    }
	/**
	 * Draws the options list with the selected row in module 4 over buttons. The sound option
	 * shows its current state.
	 */
	private static void drawResult(Graphics graphics)
	    {
		drawBackground(graphics);
    	drawTopBar(graphics);
    	int itemWidth = frameSprite.getAnchorX(frameSprite.getModuleIndex(3, 0 ));
    	int itemHeight = frameSprite.getAnchorY(frameSprite.getModuleIndex(3, 0 ));

    	for(int i = 0; i < optionIds.length; i++)
		{
			// Rows are spaced by the module's height plus 10: with height 30, they fall at y 80,
			// 120, 160.
			int itemY = 80 + i*(10+itemHeight);
			int itemIndex = 3;
			if(i == selectedIndex)
			{
				drawButtons(graphics,itemY,itemWidth,itemHeight);
				itemIndex = 4;
			}
			frameSprite.drawModuleAnchored(graphics, itemIndex, 0, 120, itemY, 0, 0,0);
			String str;
			str = strings[optionIds[i]];
			if(optionIds[i] == 21)
			{
				if(soundOn)
					str += " :  "+strings[15];
				else
					str += " :  "+strings[16];
			}
			font.setFrame(0);
			font.drawString(graphics, str, 120, itemY+(itemHeight>>1), 3);
		}
		drawSoftKeys(graphics, 40, 41);
	    }

/**
 * Up and down key masks move the selection with wraparound and a click sound. The select mask runs
 * selectOption, and the back mask leaves the options screen.
 */
private void handleMenuInput3()
	{
		if(isKeyHeld(1028,false))
		{
			selectedIndex--;
			if(selectedIndex < 0)
				selectedIndex = optionIds.length-1;
			playSfx(23);
		}
		else
		if(isKeyHeld(2304,false))
		{
			selectedIndex++;
			if(selectedIndex >= optionIds.length)
				selectedIndex = 0;
			playSfx(23);
		}
		else
		if(isKeyHeld(49184,false))
		{
			selectOption();
			playSfx(24);
		}
		// Back returns to screen state 8 when opened from help, otherwise to previousMode.
		if(isKeyHeld(65536,false))
		{
			dirty = true;
			if(fromHelp)
			{
				screenState = 8;
				playSfx(25);
			}
			else
			setPlayer(previousMode);
			if(animating)
			{
				animating = false;
				firstFrame = true;
			}
		}
	}

/**
 * Acts on the highlighted option ID: 20 leaves, 21 toggles sound and stops all audio when
 * switching off, 22 opens state 21, and 23 and 24 push their pages.
 */
private void selectOption()
	{
				if(optionIds[selectedIndex] == 20)
				{
					dirty = true;
					if(fromHelp)
					{
							screenState = 8;
					}
					else
					setPlayer(previousMode);
					if(animating)
					{
						animating = false;
						firstFrame = true;
					}
				}
				else if(optionIds[selectedIndex] == 21)
				{
					soundOn = !soundOn;
					if(!soundOn)
						stopAllAudio();
				}
				else if(optionIds[selectedIndex] == 22)
				{
					dirty = true;
					selectedIndex = 0;
					screenState = 21;
				}
				else if(optionIds[selectedIndex] == 23)
				{
					// The pushed page returns to screen 19 when reached from help, otherwise to
					// screen 9.
					if(fromHelp)
						pushScreen(19,28);
					else
					pushScreen(9,28);
				}
			else if(optionIds[selectedIndex] == 24)
			{
				if(fromHelp)
					pushScreen(19,25);
				else
				pushScreen(9,25);
			}
	}
/**
 * Wraps the text to the given width and sizes a dialog for it. A height of -1 shows every line;
 * otherwise height is the number of lines per page. The dialog is centred on x 120 and placed so
 * its bottom ends at y 43.
 */
private static void showTextDialog(int phase, String text, int width, int height)
	{
		textLines = null;

		if(phase != -1)
		textLines = bannerSprite2.measureText(prepareText(strings[phase] + text), width);
		else
			textLines = bannerSprite2.measureText(prepareText(text), width);
		if(height == -1) height = pageStep = textLines.length;
		else
            pageStep = height;
		dialogText = phase;
		pageIndex = 0;
		width += 12;
		// For example, width 220 with 2 lines gives a 232 by 39 box at x 4 and y 47-39-4 = 4.
		height = pageStep*15 + 9;
		dialogX2 = 120-(width>>1);
		dialogY2 = 47-height-1-3;
		dialogWidth2 = width;
		dialogHeight2 = height;
		firstFrame = true;
	}

	/**
	 * Draws the dialog frame and then the lines prepared by showTextDialog, starting at y.
	 */
	private void paintDialog(Graphics g, int x, int y, int width, int height)
	{
			drawPanel(g, x, y, width, height, false, 0);
			drawTextLines(g,textLines,y);
	}
}
