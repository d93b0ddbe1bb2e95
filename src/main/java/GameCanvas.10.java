/*
 * Draws the name-entry dialog and the status screen, runs a three-phase ranking request through
 * SessionState, switches screens, and loads sprites from packed resource files whose records may
 * be LZMA-compressed. All state is held in static fields, so the methods act on one shared screen,
 * one request and one open resource stream. openResource reads a resource header, seekBlock moves
 * the stream to a record and reads its flag byte, and decompressBlock then reads that record raw
 * or decodes it. runNetworkStep is called repeatedly, advancing netPhase from sending to polling
 * to acting on the result, and ends in switchScreen, which resets netPhase to 0.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable{	
	private static int curIndex = 0;
	private static int ipx = 2;
	private static ModularSprite txt = null;  // 文本字体
	private ModularSprite bkg = null;  //背景
	private static ModularSprite t_bkg = null;
	private static ModularSprite icons = null;
	private static ModularSprite block = null;
	private static ModularSprite bzi = null;
	private static AnimationPlayer selAni = null;
	private static AnimationPlayer snA = null;  //软键动画
	private static ModularSprite bkgb = null;
	private static AnimationPlayer heroAn = null;
	private static ModularSprite colSomex = null;
	private static AnimationPlayer gameSeries = null;
	private static ModularSprite buttonSprite = null;
	private int [] mMyMap 	= new int[7];
	private static final int [] MAIN_LEVEL;
	/**
	 * Current screen number; the error path of switchScreen reads it to choose lastState and pass
	 * it on.
	 */
	private static int appStatus = 0;	
	private static byte [] bResBuf;
	private static ModularSprite [] bnLayers; 
	private static int curDataID; 					//当前读取的资源ID 	
	private static int cur_state;
	private static boolean [] secondauth;
	private int freeCount = 24;
	private int up_status = 0;
	private static int i_alpha;
	private static ModularSprite mtLayer;
	private static boolean hideSym;
	private static char caret;	
	private static String txtbuffer;                 //交互用名称
	private static int caseMode;
	private static int scrollPause;
	/**
	 * X position of the scrolling hint in paintDialog; it moves 2 pixels left per paint and wraps
	 * back to 240.
	 */
	private static int marqueeOffset;
	private static boolean isEn;
	private static int characterIndex;
	private static SessionState wap;  //网络交互类
	private static int errorCode;
	/**
	 * Step of runNetworkStep: 0 sends, 1 polls and parses, 2 acts on errorCode.
	 */
	private static int netPhase;
	private static int rankCount;
	private static int lockNum;
	private static String [] remarkList;  //排行显示用
	private static String [] remarkList_num;
	private static int menuIndex;
	private static int sentID;
	private static int cancelState;
	private static int lastState;
	private static int paihangStatus;
	private static int countNum;
	private static int cacheType;
	private static int preStatUS;
	private static String statusText;
	private static String [] labels;
	private static String resourceName;
	private static InputStream dataStream;
	/**
	 * Read position within dataStream that seekBlock compares with a record's offset to decide
	 * whether to skip forward or reopen; closeStream sets it back to 0.
	 */
	private static int bytesConsumed;
	private static int dataLength;
	/**
	 * Byte offsets of the current block's records, with one more entry than there are records, so
	 * entry i+1 minus entry i is the length of record i.
	 */
	private static int [] offsetTable;
	private static int blockCount;
	/**
	 * First resource ID of each block, from the file header, in ascending order as seekBlock's
	 * backward search assumes.
	 */
	private static short [] blockStarts;
	private static int currentBlock;
	private static int lastByte;
	/**
	 * Set by seekBlock when the record's flag byte is 0x7F or more; decompressBlock then takes the
	 * LZMA path instead of a plain read.
	 */
	private static boolean isStored;
	private static byte [] inputBuffer;
	private static int inputLength;
	/**
	 * Range-decoder state; range and code hold unsigned 32-bit values, so they are kept in long
	 * where a signed int would compare wrongly.
	 */
	private static long range;
	private static long code;
	private static byte [] outputBuffer;
	private static int inputPos;
	/**
	 * Adaptive bit probabilities laid out as in the standard LZMA model; every entry starts at
	 * 1024 before decoding.
	 */
	private static short [] bitProbs;
	
	
	/**
	 * Paints the two-row name entry: row 0 shows the label and the typed name with a caret, row 1
	 * the confirm button. The soft keys depend on the focused row and the name length.
	 */
	private static void paintDialog(Graphics g) {
		drawBackdrop(g);
		drawTitleBackground(g);
		// Text box size comes from the anchor of element 13's first sprite; both the button
		// centering and the text positions below use it.
		int textW = buttonSprite.getAnchorX(buttonSprite.getElementSpriteId(13, 0));
		int textH = buttonSprite.getAnchorY(buttonSprite.getElementSpriteId(13, 0));
		// Left edge that centres a textW-wide box on the 240-pixel screen, shifted 4 pixels right;
		// for textW 200 this gives 24.
		int x 	= (240 - textW >> 1) + 4;
		for(int i=0;i<2;i++)
		{
			int y = 85 + i*(10 + textH);
			if( i == 1 )
			{
				// The confirm button uses palette 0 only once the name has three or more
				// characters, matching the length test that enables its soft key below.
				if(txtbuffer.length()> 2 )
				{
					mtLayer.setPalette( 0 );
				}
				else
				{
					mtLayer.setPalette( 1 );
				}
				mtLayer.paintElement(g, 2, 0, 0, 240, 0, 0, 0);  //底色
				// Restores palette 0 so later painting with mtLayer is not tinted.
				mtLayer.setPalette( 0 );
				if( i == curIndex)
				{
					g.setColor( 0xffffff );
					g.drawLine( 0, 240, 240, 240 );
					g.drawLine( 0, 292, 240, 292 );
				}
			}
			else
			{
				if( i == curIndex)
				{
					drawBanner(g, y, textW, textH);
				}
				buttonSprite.paintElement(g, 13, 0, 120, y, 0, 0, 0);
				// Name text is right-aligned at buttX, 10 pixels inside the right edge of the box
				// centred at 120.
				int buttX = 120 + (textW>>1) - 10;			
				int buttY = y + (textH>>1);
				if( i == 0 )
				{
					txt.paintText(g, labels[54], x, y + (textH>>1), 2);
					if(txtbuffer.length()>0)
					{
						// While the caret shows, the name is shifted left by the caret's width so
						// the caret can sit at buttX.
						if( !hideSym && i == curIndex)
						{
							txt.paintText(g, txtbuffer, (buttX - txt.measureText(""+caret)), buttY, 0x02|0x08);
						}
						else
						{
							txt.paintText(g, txtbuffer, buttX , buttY, 0x02|0x08);
						}
					}
					// 光标
					if( !hideSym && i == curIndex)
					{					
						g.setColor(0);
						txt.measureText(txtbuffer);
						txt.paintText(g, ""+caret, buttX, buttY, 0x02|0x08);
						// Underline under the caret, drawn 2 pixels below half the font module
						// height from the text centre line.
						g.drawLine(buttX-txt.measureText(""+caret), buttY+(txt.getModuleHeight(0)>>1)+2, buttX, buttY+(txt.getModuleHeight(0)>>1)+2);						
					}
				}
			}
		}

		
		// 滚动提示文字
		if( txtbuffer.length()<3)
		{
			// With a name shorter than three characters, a hint scrolls leftwards; e.g. for a
			// 100-pixel label it runs 240, 238, ... until below -100, then restarts at 240.
			marqueeOffset -= 2;
			if(marqueeOffset<-txt.measureText(labels[529]))
				marqueeOffset = 240;
			txt.paintText(g, labels[529], marqueeOffset, 160, 2);
		}
		// Soft-key choice: confirm row with a valid name, name row with any text, otherwise the
		// default pair.
		if( curIndex == 1 && txtbuffer.length()>2 )
		{
			drawSoftKeys(g, 40, 41);
			return;
		}
		if( curIndex == 0 && txtbuffer.length()>0 )
		{
			drawSoftKeys(g, 528, 41);
			return;
		}
		drawSoftKeys(g, 46, 41);
	}
	

	/**
	 * Called once per tick; netPhase 0 sends the request and returns, phase 1 polls for a reply or
	 * cancel, and phase 2 moves to the ranking screen or an error screen.
	 */
	private static void runNetworkStep() {
		if( netPhase == 0 )
		{
			// 发送请求
			SessionState session = wap;
			int level = menuIndex;
			session.connection.reset();
			// Request fields are pipe-separated key/value pairs ending in a pipe; the level pair
			// is appended only when menuIndex is 0 or more.
			String request = "f|12|i|" + SessionState.gameId + "|u|" + session.userId + "|p|" + 100 + "|" + "t|" + 1 + "|";
			if( level >= 0 )
			{
				request = request + "l|" + level + "|";
			}
			String encoded = session.encodeRequest(request);
			session.resetState();
			// resultCode -100 and the reset counter mark a fresh request before sending;
			// requestTime starts the 30-second timeout checked in phase 1.
			session.resultCode = -100;
			SessionState.requestTime = System.currentTimeMillis();
			session.counter = 0;
			session.connection.send(session.serverUrl, encoded);
			netPhase = 1;
			return;
		}
		if( netPhase == 1 )
		{
			// A key press with this code cancels the exchange; the player returns to screen 36
			// when sentID is not -1, otherwise to the screen in cacheType.
			if (handleKeyPress(65536, false))
	    	{
	    		// 终止通讯
	    		wap.cancelFetch();
	    		if (sentID != -1)
	    		{
	    			menuIndex = sentID;
	    			switchScreen(36);
	    			return;
	    		}
	    		switchScreen(cacheType);
	    		return;
	    	}
			// The labelled block lets an unknown own-record tag abandon parsing via break parse
			// without setting a result.
			parse:
			{
				SessionState session = wap;
				if( session.connection.isBusy() )
				{
					// 超时处理
					if( System.currentTimeMillis() - SessionState.requestTime > 30000L )
					{
						// After 30 seconds still busy, the fetch is cancelled and resultCode -2 is
						// set, which phase 2 routes to screen 41.
						session.cancelFetch();
						session.resultCode = -2;
					}
				}
				else if( !session.connection.failed && session.connection.response != null
						&& SessionState.splitField(session.connection.response, 0).compareTo("f") == 0
						&& Integer.parseInt(SessionState.splitField(session.connection.response, 1)) == 12 )
				{
					// Only replies whose field 0 is "f" and field 1 is 12 are parsed; field 3 is
					// "s" on success or "e" with an error code in field 4.
					String _tagName = SessionState.splitField(session.connection.response, 3);   //交互成功s, 失败为e
		    		if (_tagName.compareTo("e") == 0)
		    		{
		    			session.resultCode = Integer.parseInt(SessionState.splitField(session.connection.response, 4));
		    		}
		    		else if (_tagName.compareTo("s") == 0)
		    		{
		    			session.resultCode = 0;
		    			session.resetState();
		    			try
		    			{
		    				String _result = session.connection.response;
		    				int currField = 4;
		    				currField++;
		    				// Field 4 says whether the player's own record follows: "y" means
		    				// fields 5 to 7 plus counter extra values, "n" means ranking entries
		    				// start at field 5.
		    				String tag = SessionState.splitField( _result, 4 ); //标签为y则带有本人数据，为n则没有
		    				int totalItem = 0;
		    				if( tag.compareTo( "y" ) == 0 )
		    				{
		    					currField++;
		    					session.h_place = Integer.parseInt( SessionState.splitField( _result, 5 ) );
		    					if( session.h_place < 0 )
		    					{
		    						session.h_place = -666666;
		    						session.h_place = -666666;
		    						session.h_num = -666666;
		    						session.arryLen = null;
		    						// A negative own place still occupies its slots in the reply,
		    						// so currField jumps past them and totalItem is pre-charged
		    						// with their count instead of being reduced later.
		    						currField = 6 + (2 + session.counter);
		    						totalItem = 0 - (3 + session.counter);
		    					}
		    					else
		    					{
		    						// Own record is place at field 5 and value at field 7; its
		    						// extra values start at field 8.
		    						currField += 2;
		    						session.h_num = Integer.parseInt( SessionState.splitField( _result, 7 ) );
		    						if( session.counter > 0 )
		    						{
		    							session.arryLen = new int[session.counter];
		    						}
		    						for(int m=0;m<session.counter;m++)
		    						{
		    							tag = SessionState.splitField( _result, currField++ );
		    							session.arryLen[m] = Integer.parseInt( tag );
		    						}
		    					}
		    				}
		    				else if( tag.compareTo( "n" ) != 0 )
		    				{
		    					break parse;
		    				}
		    				// 统计字段数
		    				int index = _result.indexOf('|', 1);
		    				// Counts pipes from index 1 on, which equals the number of fields when
		    				// every field ends in a pipe.
		    				while( index != -1 )
		    				{
		    					totalItem++;
		    					index = _result.indexOf('|', index + 1);
		    				}
		    				// Removes four header fields so the integer division leaves only
		    				// entries; e.g. "f|12|x|s|n|1|Bob|50|" has 8 pipes, 8-4=4, and 4/3
		    				// gives one entry read from fields 5 to 7.
		    				totalItem -= 4;
		    				if( session.h_place >= 0 )
		    				{
		    					totalItem -= 3 + session.counter;
		    				}
		    				// Each entry is rank, name, score, then counter extra values.
		    				session.num = totalItem / (3+session.counter);  //名次--名字--分数--附加数据
		    				if( session.num > 0 )
		    				{
		    					session.c_name = new String[session.num];
		    					session.c_num = new int[session.num];
		    					session.c_score = new int[session.num];
		    					if( session.counter > 0 )
		    					{
		    						session.c_arryLen = new int[session.num][session.counter];
		    					}
		    					
		    					for(int m=0;m<session.num;m++)
		    					{
		    						tag = SessionState.splitField( _result, currField++ );
			    					session.c_num[m] = Integer.parseInt( tag );
			    					tag = SessionState.splitField( _result, currField++ );
			    					session.c_name[m] = new String(tag);
			    					tag = SessionState.splitField( _result, currField++ );
			    					session.c_score[m] = Integer.parseInt( tag );
			    					for(int n=0;n<session.counter;n++)
		    						{
			    						tag = SessionState.splitField( _result, currField++ );
			    						session.c_arryLen[m][n] = Integer.parseInt( tag );
			    					}
		    					}
		    				}
		    			}
		    			catch (Exception e)
		    			{
		    				// Any parse failure, such as a non-numeric field, becomes result code
		    				// 40.
		    				session.resultCode = 40;
		    			}
		    		}
				}
			}
			// Once getResultCode reports something other than -1, the result is stored in
			// errorCode and phase 2 acts on it next tick.
			if ((errorCode = wap.getResultCode()) != -1)
			{
				wap.discardResult();
				netPhase = 2;
				return;
			}
		}
		else if( netPhase == 2 )
		{
			switch( errorCode )
			{
				case -2:
					switchScreen(41);
					return;
				case 0:
				{
					SessionState session = wap;
					// Entry count is 0 when no name array was built, otherwise session.num.
					int count = (session.c_name == null)? 0 : session.num;
					rankCount = count;
					
					String []  arr = new String[count];  
					int []  arr_num = new int[count];  
					int []  arr_score = new int[count];  
					int [][] grid = new int[count][];
					remarkList = new String[count];  //显示用
					remarkList_num = new String[count];
					
					SessionState source = wap;
					// Copies only when entries exist; the extra-value rows are copied by
					// reference.
					if( source.num > 0 && source.c_name != null )
					{
						System.arraycopy(source.c_name, 0, arr, 0, source.num);
						System.arraycopy(source.c_num, 0, arr_num, 0, source.num);
						System.arraycopy(source.c_score, 0, arr_score, 0, source.num);
						if( source.c_arryLen != null )
						{
							System.arraycopy(source.c_arryLen, 0, grid, 0, source.num);
						}
					}
					
					for(int i=0;i<count;i++)
					{//名字过长时截断显示
						// Names longer than six characters are cut, e.g. rank 3 "Alexander"
						// becomes "3.Alexan...".
						if( arr[i].length() > 6 )
						{
							remarkList[i] = ""+arr_num[i] + "."+ arr[i].substring(0, 6 ) + "...";
						}
						else
						{
							remarkList[i] = ""+arr_num[i] + "."+ arr[i];
						}
						remarkList_num[i] = ""+arr_score[i];
					}
					// Keeps the player's own value and place for the ranking screen and clears
					// lockNum before switching to it.
					paihangStatus = wap.h_num;
			    	countNum = wap.h_place;  //自己排名
			    	lockNum = 0;
					switchScreen(36);
					return;
				}
				default:
					switchScreen(42);
					break;
			}
		}
	}
	

	/**
	 * Screens other than 41 and 42 are entered directly: some set statusText from labels, 37
	 * resets the marquee pause and shows the caret, and every entry resets focus and netPhase.
	 */
	private static void switchScreen(int st) {
		if( st != 41 && st != 42 )
		{
			if( st == 39 )
			{
				statusText = labels[298];
			}
			else if( st == 34 )
			{
				statusText = labels[299];
			}
			else if( st == 32 )
			{
				statusText = labels[300];
			}
			else if( st == 37 )
			{
				scrollPause = 0;
				hideSym = false;
			}
			appStatus = st;
			curIndex = 0;
			netPhase = 0;
			return;
		}
		// 网络不良
		if( appStatus == 34 && sentID != -1 )
		{
			// Screens 41 and 42 do not change appStatus; lastState is chosen from the screen in
			// use so the error screen knows where to return, then pushScreen gets the current
			// screen and label 316.
			lastState = 36;
		}
		else if( appStatus == 39 && preStatUS == 37 || appStatus == 31 && cacheType == 37 )
		{
			lastState = 37;
		}
		else
		{
			lastState = cancelState;
		}
		pushScreen(appStatus, 316);
	}
	private static void setSubState(int st) {
		netPhase = st;
		
	}
	/**
	 * Paints statusText over a dark band between y 140 and 180 with faint edge lines, plus an
	 * animation when its sprites are loaded.
	 */
	private static void paintStatus(Graphics g) {		
		drawBackdrop(g);
		// fillArray takes an ARGB value; alpha 0x50 gives the faint white edge lines and alpha
		// 0x80 the half-dark band.
		fillArray(0x50FFFFFF);
		drawFrame(g,0, 140, 240, 1 );
		fillArray(0x50FFFFFF);
		drawFrame(g,0, 179, 240, 1 );
		fillArray(0x80000000);
		drawFrame(g,0,140, 240, 40 );

		// Palette 3 is used only for this text and reset to 0 afterwards so other text keeps its
		// default colours.
		txt.setPalette(3);
		// Wraps the message to 220 pixels, leaving a 10-pixel margin on each side of the 240-pixel
		// screen.
		String wrapContent = txt.wrapText(statusText, 220);
		txt.paintCenteredText(g, wrapContent, 120, 117, 0x02|0x01);
		drawSoftKeys(g, 46, 317);
		txt.setPalette(0);

		if( colSomex != null&& gameSeries != null )
		{
			gameSeries.setSequence( 0, 0 );
			gameSeries.setOrigin( 120, 160 );
			gameSeries.render( g );
		}
		
	}

	/**
	 * Decompresses the resource with ID resId from the currently open resource file and builds a
	 * sprite from it.
	 */
	private static ModularSprite loadImage(int resId, int length) {
		try
		{
			ModularSprite sp = new ModularSprite();
        	sp.load(decompressBlock(resId), 0);
			return sp;
		}
		catch( Exception ex )
		{
			ex.toString();
			ex.printStackTrace();
			// Any failure in decoding or sprite loading returns null, so callers must check the
			// result.
			return null;
		}
	}
/**
 * Replaces every occurrence of a by rebuilding the string and searching again from the start; e.g.
 * "a-b-c" with "-" to "+" becomes "a+b-c", then "a+b+c".
 */
private static String replaceAll( String value, String a, String b )
{
	int index = value.indexOf( a );
	String result = value;
	if( index == -1 )
	{
		return result;
	}
	else
	{
		while( index != -1 )
		{
			result =  value.substring( 0, index ) + b;
			// When the match ends at the last character there is no tail to append, so the loop
			// stops; "ab-" becomes "ab+".
			if( (index + a.length()) > value.length()-1 )
			{
				break;
			}
			else
			{
				result = result + value.substring( index + a.length(), value.length());
			}
			value = result;
			index = value.indexOf( a );
		}
	}
	return result;
}
	/**
	 * Replaces each "[x|y]" with x when the selector is 1 and y otherwise; e.g. "go [he|she] now"
	 * with selector 1 gives "go he now". A tag without a pipe yields its whole content, and "[]"
	 * or a missing bracket stops the loop.
	 */
	private static String resolveTags(String srcStr) {
		  String strRet=srcStr;
		  String midstr="";	// 带连接的子串
		  String sonstr="";		// 分解后的子串
	      int index1,index2;
	      index1=strRet.indexOf("[");	  
	      index2=strRet.indexOf("]");
	      while(index1!=-1 && index2!=-1 && index1+1 != index2 )
	      {
			  sonstr  = strRet.substring(index1+1,index2);
			  midstr  = strRet.substring(0,index1);
			  String sonstr0 = sonstr;
			  String sonstr1 = sonstr;
				index1=sonstr.indexOf("|");
			    if( index1 != -1 && index1 < sonstr.length() )
			    {
			    	 sonstr0 = sonstr.substring( 0, index1 );
			    	 sonstr1 = sonstr.substring( index1 + 1, sonstr.length() );
			    }
			    int index;
			    // Selector is caseMode when isEn is false, otherwise characterIndex.
			    if( !isEn )
			    {
			    	index = caseMode;
			    }
			    else
			    {
			    	index = characterIndex;
			    }
			    if( index == 1 )
			    {
			    	sonstr = sonstr0;
			    }
			    else
			    {
			    	sonstr = sonstr1;
			    }
			    strRet = midstr+sonstr+strRet.substring(index2+1,strRet.length());
			    index1  = strRet.indexOf("[");
			    index2  = strRet.indexOf("]");
	      }		
		return strRet;
	}
	/**
	 * Opens a packed resource file and reads its header: total ID count, block count, each block's
	 * first ID, then the first block's offset table.
	 */
	private static void openResource(String fName)
	{
		// Reopening the file already open is skipped; seekBlock forces a reopen by clearing
		// resourceName first.
		if(resourceName != null && fName.compareTo(resourceName) == 0 )
		{
			return;
		}
		closeStream();
		
		resourceName = fName;
		
		//打开资源文件
		dataStream = getResourceStream(fName);
		
		//读取数据总长度
		dataLength = readUnsignedShort();
		
		//读取数据块数及各块起始ID
		blockCount = readUnsignedShort();
		blockStarts = new short[blockCount];
				
		// Each block start is read as an unsigned short and kept as a short, so IDs above 32767
		// would turn negative.
		for( int i = 0; i < blockCount; ++i )
			blockStarts[i] = (short)readUnsignedShort();
		
		//读取第一个数据块的偏移表
		currentBlock = 0;
		loadBlockOffsets();
	}
	/**
	 * Looks the name up through the String class's getResourceAsStream.
	 */
	private static InputStream getResourceStream( String fName )
	{
		//打开资源文件
		return fName.getClass().getResourceAsStream(fName);
	}
	/**
	 * Reads the offset table of currentBlock from the stream's current position: one 4-byte
	 * little-endian offset per record plus one closing entry.
	 */
	private static void loadBlockOffsets()
	{
		int n = 0;
		
		// The last block runs to dataLength; e.g. blockStarts {0, 40} with dataLength 60 gives 40
		// records in block 0 and 20 in block 1.
		if( currentBlock == blockCount - 1 )
			n = dataLength - blockStarts[currentBlock];
		else
			n = blockStarts[currentBlock + 1] - blockStarts[currentBlock];
		
		// The extra entry lets the last record's length be computed as a difference too.
		++n;
		
		offsetTable = new int[n];
		
		for( int i = 0; i < n; ++i )
		{
			offsetTable[i]  =  readUnsignedByte() & 0xFF;
			offsetTable[i] |= (readUnsignedByte() & 0xFF) << 8;
			offsetTable[i] |= (readUnsignedByte() & 0xFF) << 16;
			offsetTable[i] |= (readUnsignedByte() & 0xFF) << 24;
		}
	}
	/**
	 * Closes the stream if open and resets the read position to 0, as the next stream starts at
	 * its beginning.
	 */
	private static void closeStream()
	{
		if( dataStream != null )
		{
			try
			{
				dataStream.close();
			}
			catch(Exception ex){ ex.toString(); }
			
			dataStream = null;
		}
		bytesConsumed = 0;
		
		System.gc();
	}
	/**
	 * Moves the stream to the start of record index and returns its data length after the flag
	 * byte, loading another block's file when needed. Block 0 lives in resourceName itself, block
	 * k in resourceName plus "." plus k.
	 */
	private static int seekBlock( int index )
	{
		//搜索ID对应的数据块索引
		int i = blockCount - 1;
		// Finds the last block whose first ID is not above index; with blockStarts {0, 40}, ID 45
		// selects block 1 and local record 5.
		while( i >= 0 && blockStarts[i] > index )
			--i;
		
		//若不在当前数据块，则切换
		if( currentBlock != i )
		{
			currentBlock = i;
			closeStream();
			
			// Block 0 is reread through openResource, since its offset table follows the file
			// header.
			if( currentBlock == 0 )
			{
				String s = resourceName;
				resourceName = null;
				openResource( s );
			}
			else
			{
				dataStream = getResourceStream( resourceName + '.' + currentBlock );
				loadBlockOffsets();
			}
		}
		else if( dataStream == null )
		{
			// Same block but no open stream: the file is reopened and its offset table is reused.
			if( currentBlock == 0 )
			{
				String s = resourceName;
				resourceName = null;
				openResource( s );
			}
			else
			{
				dataStream = getResourceStream( resourceName + '.' + currentBlock );
			}
		}
		
		//在当前数据块中搜索ID对应的数据索引
		i = index - blockStarts[currentBlock];
		int start = offsetTable[i];
		// Record length is the difference of adjacent offsets, including the flag byte.
		int n = offsetTable[i + 1] - offsetTable[i];
		
		//定位数据起始地址
		int skip = start;
		// The stream only moves forward, so a target behind the position reopens the file and
		// skips from 0, and a target ahead skips only the difference.
		if( bytesConsumed != skip )
		{
			//若已越过目标地址，则重新打开数据流
			if( bytesConsumed > skip )
			{
				closeStream();
				
				if( currentBlock == 0 )
					dataStream = getResourceStream( resourceName );
				else
					dataStream = getResourceStream( resourceName + '.' + currentBlock );
			}
			else
			{
				skip -= bytesConsumed;
			}
			skipBytes(skip);
		}
		
		isStored = false;
		
		//读取标记，大于等于0x7F表示数据经过压缩
		if( n > 0 )
		{
			// A flag of 0x7F or more marks an LZMA record; lastByte keeps the flag minus 0x7F, and
			// the flag byte is taken off the returned length.
			if( (lastByte = readUnsignedByte() & 0xFF) >= 0x7F )
			{
				lastByte -= 0x7F;
				isStored = true;
			}
			--n;
		}
		
		return n;
	}
	/**
	 * Reads the record blockId and returns its bytes, decoding an LZMA record when seekBlock
	 * flagged one. It returns null if decoding throws.
	 */
	private static byte[] decompressBlock(int blockId)
	{
		//定位ID指向的数据段，并得到数据大小
		int compressedLength = seekBlock(blockId);
				
		byte[] b = null;
		
		//决定使用解压方式
		if( isStored )
		{
			try
			{
				InputStream stream = dataStream;
				//生成解码用数据缓冲
				byte[] props = new byte[13];
				// An LZMA record begins with a 13-byte header; the remaining bytes are the
				// range-coded data.
				byte[] buffer = new byte[compressedLength - 13];
				
				//载入压缩数据
				readBlock( stream, props, 0, 13 );
				readBlock( stream, buffer, 0, compressedLength - 13 );
				
				int [] propArray = new int[5];
				for(int i = 0; i < 5; ++i )
					propArray[i] = props[i] & 0xFF;
								
				// Uncompressed size is bytes 5 to 8 of the header, little-endian; the rest of the
				// 8-byte size field is not read.
				int uncompressedLength = 0;
				for(int i = 0; i < 4; ++i )
					uncompressedLength += (props[5 + i] & 0xFF) << (i << 3);
				
				// LZMA 参数 lc/lp/pb
				int val = propArray[0];
				int pb = val / 45;
				int rest = val % 45;
				int lp = rest / 9;
				int lc = rest % 9;
				int numProbs = 1846 + (768 << lc + lp);
                // Model size is 1846 fixed probabilities plus 768 per literal context; lc 3 and lp
                // 0 give 1846 + 6144 = 7990.
                outputBuffer = new byte[uncompressedLength];
                bitProbs = new short[numProbs];
                int probBytes = numProbs << 1;
                int probCount = 1846 + (768 << lc + lp);
                short[] probs = bitProbs;
                int state = 0;
                int matchMode = 0;
                int prevByte = 0;
                int repDist0 = 1;
                int repDist1 = 1;
                int repDist2 = 1;
                int repDist3 = 1;
                int outPos = 0;
                int pbMask = (1 << pb)-1;
                int lpMask = (1 << lp)-1;

                if( probBytes >= probCount << 1 )
                {
                	for(int i = 0; i < probCount; ++i )
                		probs[i] = 1024;
                	
                	//初始化区间解码器
                	inputBuffer = buffer;
                	inputLength = buffer.length;
                	inputPos = 0;
                	code = 0L;
                	range = 4294967295L;
                	// Primes code with five input bytes before the first bit is decoded.
                	for(int i = 0; i < 5; ++i )
                		code = code << 8 | readInputByte();
                	
                	while( outPos < uncompressedLength )
                	{
                		// Low pb bits of the output position select the position context; pb 2
                		// gives posState 0 to 3.
                		int posState = outPos & pbMask;
                		// Match-or-literal bit, indexed by state*16 + posState at the start of the
                		// table.
                		if( decodeBit(0 + (state << 4) + posState) == 0 )
                		{
                			//字面量
                			int probBase = 1846 + 768 * (((outPos & lpMask) << lc) + ((prevByte & 0xFF) >> 8 - lc));
                			// State after a literal falls back toward the literal states: 0 to 3
                			// become 0, 4 to 9 lose 3, 10 and 11 lose 6.
                			if( state < 4 )
                				state = 0;
                			else if( state < 10 )
                				state -= 3;
                			else
                				state -= 6;
                			// Right after a match, the literal is coded against the byte at
                			// distance repDist0; its bits choose the 0x100 or 0x200 subrange until
                			// the first mismatch, after which plain literal decoding continues.
                			if( matchMode != 0 )
                			{
                				byte matchByte = outputBuffer[outPos - repDist0];
                				int symbol = 1;
                				do
                				{
                					int matchBit = matchByte >> 7 & 1;
                					matchByte <<= 1;
                					int bit = decodeBit(probBase + (matchBit + 1 << 8) + symbol);
                					symbol = symbol << 1 | bit;
                					if( matchBit != bit )
                					{
                						for( ; symbol < 256; symbol = symbol << 1 | decodeBit(probBase + symbol) ) {}
                						break;
                					}
                				} while( symbol < 256 );
                				prevByte = symbol & 0xFF;
                				matchMode = 0;
                			}
                			else
                			{
                				int symbol = 1;
                				while( (symbol = symbol << 1 | decodeBit(probBase + symbol)) < 256 ) {}
                				prevByte = symbol & 0xFF;
                			}
                			outputBuffer[outPos++] = (byte)prevByte;
                			continue;
                		}
                		matchMode = 1;
                		int len;
                		// Bit at 192+state chooses between a repeated distance and a new match.
                		if( decodeBit(state + 192) == 1 )
                		{
                			//重复距离
                			if( decodeBit(state + 204) == 0 )
                			{
                				// With rep0, bit at 240 + state*16 + posState equal to 0 copies a
                				// single byte at repDist0 and skips length decoding.
                				if( decodeBit(240 + (state << 4) + posState) == 0 )
                				{
                					state = state < 7 ? 9 : 11;
                					prevByte = outputBuffer[outPos - repDist0] & 0xFF;
                					outputBuffer[outPos++] = (byte)prevByte;
                					continue;
                				}
                			}
                			else
                			{
                				int dist;
                				// Picks rep1, rep2 or rep3 and moves it to the front, shifting the
                				// ones before it down so the four distances stay in recency order.
                				if( decodeBit(state + 216) == 0 )
                				{
                					dist = repDist1;
                				}
                				else
                				{
                					if( decodeBit(state + 228) == 0 )
                					{
                						dist = repDist2;
                					}
                					else
                					{
                						dist = repDist3;
                						repDist3 = repDist2;
                					}
                					repDist2 = repDist1;
                				}
                				repDist1 = repDist0;
                				repDist0 = dist;
                			}
                			// Repeat matches read their length from the coder at 1332, new matches
                			// from the one at 818.
                			len = decodeLength(1332, posState);
                			state = state < 7 ? 8 : 11;
                		}
                		else
                		{
                			//新的匹配
                			repDist3 = repDist2;
                			// A new match pushes the four recent distances back by one, dropping
                			// repDist3.
                			repDist2 = repDist1;
                			repDist1 = repDist0;
                			state = state < 7 ? 7 : 10;
                			len = decodeLength(818, posState);
                			int posSlot;
                			// Distance slot from one of four 64-entry trees at 432, chosen by the
                			// decoded length capped at 3; slots 0 to 3 are the distance directly.
                			if( (posSlot = decodeBitTree(432 + ((len < 4 ? len : 3) << 6), 6)) >= 4 )
                			{
                				// Slots of 4 or more give a base and a count of extra bits; slot 9
                				// gives 2 extra bits and base 12.
                				int numDirectBits = (posSlot >> 1) - 1;
                				int base = (2 | posSlot & 1) << numDirectBits;
                				if( posSlot < 14 )
                				{
                					// Below slot 14 the extra bits are reverse-coded with
                					// probabilities whose position is derived from base and
                					// posSlot at 688.
                					repDist0 = base + decodeReverseBits(base + 688 - posSlot - 1, numDirectBits);
                				}
                				else
                				{
                					//直接位
                					long r = range;
                					// From slot 14 up, all but the lowest four extra bits are
                					// taken without probabilities by halving range and comparing
                					// code, renormalising when range falls below 2^24; the last
                					// four bits use the tree at 802.
                					long c = code;
                					int direct = 0;
                					for( int k = numDirectBits - 4; k > 0; k-- )
                					{
                						r >>= 1;
                						direct <<= 1;
                						if( c >= r )
                						{
                							c -= r;
                							direct |= 1;
                						}
                						if( r < 16777216L )
                						{
                							r <<= 8;
                							c = c << 8 | readInputByte();
                						}
                					}
                					range = r;
                					code = c;
                					repDist0 = base + (direct << 4) + decodeReverseBits(802, 4);
                				}
                			}
                			else
                			{
                				repDist0 = posSlot;
                			}
                			// Distances are decoded minus one, so one is added before copying.
                			repDist0++;
                		}
                		// Lengths are decoded minus two, two being the shortest match.
                		len += 2;
                		// Copies byte by byte so a distance shorter than the length repeats
                		// freshly written bytes; the copy stops at the end of the output buffer.
                		do
                		{
                			prevByte = outputBuffer[outPos - repDist0] & 0xFF;
                			outputBuffer[outPos++] = (byte)prevByte;
                		} while( --len > 0 && outPos < uncompressedLength );
                	}
                }
            
            //清空压缩数据相关的对象
			bitProbs = null;
			// Drops the model and input references and asks for collection before returning, so
			// only the output buffer remains.
			inputBuffer = null;
			System.gc();		
			
			// The compressed bytes are counted as read so the next seekBlock computes its skip
			// from this record's end.
			bytesConsumed += compressedLength;
			
			//返回解压后数据
			b = outputBuffer;
			outputBuffer = null;
			}
			catch( Exception ex )
			{
				ex.toString();
				ex.printStackTrace();
			}
		}
		else
		{
			// A record without the LZMA flag is read as is, compressedLength bytes.
			b = new byte[compressedLength];
			readBytes(b, 0, b.length);
		}
		
		return b;
	}

	
}
