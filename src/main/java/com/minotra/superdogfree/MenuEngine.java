/*
 * Runs the menu side of the game as a state machine on iState: a falling logo intro, then the main
 * menu, options, instructions, quit and overwrite confirmations, the high score table and high
 * score name entry. OnInitialize picks the starting state. StartBckProcess is given request ids
 * that OnBckProcess compares with iBckProcessReq to load graphics and build the main menu or name
 * entry screen. Each OnGameLoop tick moves the current state on from soft command, menu or list
 * results. OnPaint draws according to bits in iStateFlags, and refreshPaint sets those bits again
 * for a full repaint. Pointer presses become OnKeyPress codes that are repeated to OnKeyRelease on
 * release.
 */
package com.minotra.superdogfree;

import com.minotra.superdogfree.ESGAPI.ListBox;
import com.minotra.superdogfree.ESGAPI.TextEdit;

import inlogic.android.app.InlogicMidletActivity;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuEngine extends MyEngine
{      
  /**
   * Background colour passed to every InitMenu, InitDlgWin and InitSoftCmds call in this class.
   */
  private static final int KDlgWinBckColor = 0xFF5810;
  
  /**
   * Logo phases are plain values 0 to 2, stored in iStateFlags only while iState is EStateLogo;
   * every other state reuses that field for the paint bits below, and OnPaint returns before
   * testing bits in the logo state.
   */
  private static final int KStateFlgLogoState0     = 0x00;
  private static final int KStateFlgLogoState1     = 0x01;
  private static final int KStateFlgLogoState2     = 0x02;
  
  /**
   * Paint request bits combined with | into iStateFlags; OnPaint clears the splash bit once it is
   * drawn, while the others stay set until a state change overwrites the field.
   */
  private static final int KStateFlgRedrawSplash   = 0x01;
  private static final int KStateFlgPaintMenu      = 0x02;
  private static final int KStateFlgRedrawSoftCmds = 0x04;
  private static final int KStateFlgPaintText 	   = 0x08;
  
  private static final int EStateHighScore         = 6;
  
  /**
   * Request ids passed to StartBckProcess and compared with iBckProcessReq in OnBckProcess.
   */
  private static final int EBckReqInitSetSound     = 0;
  private static final int EBckReqInitMainMnu      = 1;
  private static final int EBckReqInitEnterHSName  = 2;
    
  /**
   * State ids held in iState; all values are distinct, and OnInitialize handles the three public
   * ones as start states.
   */
  public static final int  EStateLogo             = 0;
  public static final int  EStateEnterHSName      = 8;
  
  private static final int EStateSetSound         = 1;
  public static final int EStateMainMnu           = 2;
  private static final int EStateOptions          = 3;
  private static final int EStateOverwriteGame    = 4;
  private static final int EStateInstructions	  = 5;
  private static final int EStateQuit			  = 7;
  
  
  
  /**
   * Keypad character groups for both text edits, one row per digit key 0 to 9, with the letters
   * first and the row's own digit last, so row 7 holds P, Q, R, S, 7.
   */
  private static final char[][] KTxtEditSupCharList =
  {
    { '0' },
    { '1' }, 
    { 'A', 'B', 'C', '2' },
    { 'D', 'E', 'F', '3' },
    { 'G', 'H', 'I', '4' },
    { 'J', 'K', 'L', '5' },
    { 'M', 'N', 'O', '6' },
    { 'P', 'Q', 'R', 'S', '7' },
    { 'T', 'U', 'V', '8' },
    { 'W', 'X', 'Y', 'Z', '9' }
  };
  
  
  
  
  
  /**
   * Holds a logo phase during EStateLogo and a set of KStateFlg paint bits in all other states.
   */
  private int iStateFlags;
  /**
   * Holds logo.png during the intro; OnGameLoop sets it to null once the logo has left the screen,
   * so that OnBckProcess loads splash.png into it instead.
   */
  private Image iSplashImg;
  
  /**
   * Counts the OnGameLoop ticks for which the logo rests in phase 1.
   */
  private int iLogoTimer;
  
  
  /**
   * Gap between the screen bottom and the menu bar, read each time the main or options menu is
   * built.
   */
  public int KMnuBarBYOffset = 16;

  
  // components
  ListBox iLsbHSTable = new ListBox();
  TextEdit iTxtHSName; 
  TextEdit iTxtHSPassword;
  
 
  /**
   * Promo images loaded in the logo state; OnPointerPress reads their sizes on every press, so
   * they must be loaded before the first press.
   */
  public static Image iFacebookImg;  
  public static Image iMoreGamesImg;
  
  
  public MenuEngine(MyCanvas aCanvas) throws IOException
  {    
    super(aCanvas);
  }

  /**
   * Sets up the high score list box and the two text edits; setting iDlgWinBotBorderImg to null
   * makes the next OnBckProcess load the menu graphics.
   */
  public void initMenuEngine()
  {
    // main menu + options
    iDlgWinBotBorderImg = null;
   
    // highscore table
    iLsbHSTable.Initialize(3, HighScoreTable.KRowCnt, 18, 28, KDlgDefWidth - 16, KDlgDefHeight - 16, iFont[EFntNormal],
        ListBox.KFlgStyleRowSelect | ListBox.KFlgContainText | ListBox.KFlgVCentre);
    // Column sizes 3, 7 and 6 are the same counts as the 3-char position buffer, the 7 given to
    // iTxtHSName.Initialize and the 6-char score buffer in ShowHighScoreTable.
    iLsbHSTable.SetColumn(0, 3, ListBox.KColFlgConNumbers | ListBox.KColFlgPosRight);
    iLsbHSTable.SetColumn(1, 7, ListBox.KColFlgConNumbers | ListBox.KColFlgConText);
    iLsbHSTable.SetColumn(2, 6, ListBox.KColFlgConNumbers | ListBox.KColFlgPosRight);
    iLsbHSTable.SetRows(iFont[EFntNormal].iHeight + 4, 0, 0xFF0000);
    iLsbHSTable.Update();
    // When the rows do not fit, the list loses one arrow height plus 4 px at each end, which
    // leaves room for the scroll arrows that OnPaint draws; with an 8 px arrow it loses 24 px.
    if (iLsbHSTable.GetContentHeight() > iLsbHSTable.Height())
    {
      iLsbHSTable.SetHeight(iLsbHSTable.Height() - (iTxtViewerArrow[ETxtViewerArrowUp].getHeight() + 4) * 2, true);
      // Re-centres the shorter list in the dialog height, 20 px lower; for a dialog 200 high and a
      // list 150 high, iPosY becomes 45.
      iLsbHSTable.iPosY = (KDlgDefHeight - iLsbHSTable.Height()) / 2 + 20;
    }
   
    // enter hiscore name
    iTxtHSName = new TextEdit(KTxtEditSupCharList);
    iTxtHSPassword = new TextEdit(KTxtEditSupCharList);
    
  }
  
  /**
   * Only EStateLogo loads anything here; the main menu and name entry states leave their setup to
   * OnBckProcess, which sets iState again when it runs.
   */
  public void OnInitialize(int aPar1, int aPar2) throws IOException
  {
	      
	  if (aPar1 == EStateLogo)
	  {
	      // load logo and promo images
	      iSplashImg = Image.createImage(KPathGfxRes2 + "logo.png");
	      iFacebookImg = Image.createImage(KPathGfxRes2 + "facebook.png");
	      iMoreGamesImg = Image.createImage(KPathGfxRes2 + "moregames.png");
	      
	      // iFallFxPos is the logo's vertical centre, since OnPaint draws the top at iFallFxPos
	      // minus half the height; a 100 px logo starts at -50, drawn at -100 with its bottom edge
	      // at 0, just above the screen.
	      iFallFxPos = -(iSplashImg.getHeight() / 2);
	      iFallFxMaxSpeed = 24;
	      iFallFxStep = 4;
	      iFallFxCurSpeed = iFallFxStep;
	      // The fall bounces when the logo's centre reaches mid-screen.
	      iFallFxBouncePos = KScreenHeight / 2;
	      
	      iStateFlags = KStateFlgLogoState0;
	    }
	    else if (aPar1 == EStateMainMnu)
	    {
	    	StartBckProcess(EBckReqInitMainMnu, false);
	    }
	    else if (aPar1 == EStateEnterHSName)
	    {
	    	StartBckProcess(EBckReqInitEnterHSName, false);
	    }    
	    iState = aPar1;
  }
  
  /**
   * Maps a touch to the key code that the matching key press would give, records it in
   * lastPointedKey for OnPointerRelease, and calls OnKeyPress with it.
   */
  public void OnPointerPress(int x,int y) {
	  
	  // Read before the switch, so every press in every state needs the promo images loaded.
	  final int promoBtnW = iFacebookImg.getWidth();
	  final int facebookBtnH = iFacebookImg.getHeight();
	  final int moregamesBtnH = iMoreGamesImg.getHeight();
	  
	    switch(iState)
	    {
	      // set sound, overwrite game or quit state
	      case (EStateSetSound):
	      case (EStateOverwriteGame):
	      case (EStateQuit):
	        // 1 is the left soft command and 2 the right. The key is recorded so the release can
	        // repeat it.
	        switch (getSoftComdsIn(x, y))
	        {
	          case 1: // left
	        	lastPointedKey = -6;
	        	OnKeyPress(-6);
	            break;
	          case 2: // right
	        	lastPointedKey = -7;
	        	OnKeyPress(-7);
	            break;  
	        }
	        break;
	
	      case (EStateMainMnu):
	      case (EStateOptions):
	    	  // promo buttons stacked above the menu window
	    	  if(x < iDlgWinPosX+promoBtnW && y < iDlgWinPosY-iDlgWinPosX)
	    	  {
	    		  // The bands match where OnPaint draws the images, each iDlgWinPosX above the one
	    		  // below it; with iDlgWinPosX 10, iDlgWinPosY 200 and both images 40 high, the
	    		  // first band is y 151 to 189 and the second is 101 to 139.
	    		  if(y>iDlgWinPosY-iDlgWinPosX-facebookBtnH)
	    		  {
	    			  try
	    			  {
	    				  Sdog.singleton.platformRequest("http://www.facebook.com/examplestudio");   				    	
	    			  }
	    			  catch (Exception ex) {; }
	    		  }
	    		  else if(y<iDlgWinPosY-2*iDlgWinPosX-facebookBtnH && y>iDlgWinPosY-2*iDlgWinPosX-facebookBtnH-moregamesBtnH)
	    		  {
	    			  try
	    			  {
	    				  Sdog.singleton.platformRequest("http://www.studio.example/android");   					    	
	    			  }
	    			  catch (Exception ex) {; }
	    		  }
	    	  }
    		  
		    	// A promo press does not leave the case, so this menu hit test still runs after
		    	// it; in options, the centre sends 9 unless item 3 is current.
		    	switch(getMenuIn(x, y))
		        {  	
      				case (2): // right   	
			              lastPointedKey = 13;
			              OnKeyPress(13);
			          	break;
			          case (1): // left
		            	lastPointedKey = 11;
		            	OnKeyPress(11);
		              break;
			          case (0): // center
			            if ((iState == EStateOptions) && (iMnuItemId != 3))
			            {
			              lastPointedKey = 9;
			              OnKeyPress(9);                
			            }
			            else
			            {
			            	lastPointedKey = 12;
			            	OnKeyPress(12);			              
			            }
			          break;
		        }
		        break;
	
	      case (EStateInstructions):        
	      case (EStateHighScore):
	    	  // Outside the left soft command, the top third of the screen sends 9 and the bottom
	    	  // third sends 15; on a 320 px screen that is y below 106 and y above 213, and the
	    	  // middle band does nothing.
	    	  if (getSoftComdsIn(x,y) == 1) // left 
		        {
			        	lastPointedKey = -6;
			        	OnKeyPress(-6);	                       
		        }
	    	  else if( y < KScreenHeight / 3)
		    	{
		          lastPointedKey = 9;
		          OnKeyPress(9);
		       	}
	    	  else if( y > (KScreenHeight * 2) / 3)
	        	{
	        		lastPointedKey = 15;
	    				OnKeyPress(15);	
	        	 }
	        	    
	    	  break;
	      case (EStateEnterHSName):
	    	// The arrow areas only set moving flags, which OnPointerRelease clears; the select
	    	// area appends VKey.getString() to the name, or uses it alone when the name is null.
	    	VKey.keyPressed();

	        if(VKey.isVKeyLeft(x, y))
	        {
	          VKey.movingLeft(true);
	        }
	        else
	        if(VKey.isVKeyRight(x, y))
	        {
	          VKey.movingRight(true);
	        }
	        else
	        if(VKey.isVKeySelect(x, y))
	        {
	          iTxtHSName.SetText(iTxtHSName.GetText() == null ? VKey.getString() : (iTxtHSName.GetText() + VKey.getString()));	          
	        }else
	        {
	          switch (getSoftComdsIn(x,y))
	          {
	            case 1: // left         
	            	lastPointedKey = -6;
		              OnKeyPress(-6);
	                break;
	            case 2: // right
		            lastPointedKey = -7;
		            OnKeyPress(-7);
	              break;                        
	          }
	        }
	        break;
	    }
    } // OnPointerPress
  /**
   * -99999 means no press has recorded a key, so a release before any recorded press sends nothing
   * to OnKeyRelease.
   */
  int lastPointedKey=-99999;
  public void OnPointerRelease(int x,int y) {
	  if(lastPointedKey!=-99999)
	  {
		  OnKeyRelease(lastPointedKey);
	  }
	  // Stops both keyboard movements on every release, whatever was pressed.
	  VKey.movingLeft(false);
	  VKey.movingRight(false);
  }
  /**
   * Builds the main menu, sets the current item and switches to EStateMainMnu; callers set
   * iStateFlags themselves.
   */
  private void InitializeMainMnu(int aCurItemId) throws IOException
  {   
    // Places the menu bar its height plus KMnuBarBYOffset above the bottom. With the default 16,
    // that is 54 px.
    InitMenu(EMnuMain, KScreenHeight - KMnuBarBYOffset - KMnuBarHeight, KDlgWinBckColor);    
    // With no save data the flags become 0x3E, which sets bits 1 to 5 and clears bit 0, and
    // OnGameLoop treats item 0 as continue; with save data the flags stay as InitMenu left them.
    if ( iSaveData == null ) 
    	iMnuFlags = 0x3E;
    iMnuItemId = aCurItemId;
 
    iState = EStateMainMnu;
  }

  /**
   * Advances the current state by one tick and switches iState when a screen finishes.
   */
  public boolean OnGameLoop() throws IOException
  {
    switch (iState)
    {
      //---------------------------------------------------------------------------------------
      case (EStateLogo):       
        // Phase 0 falls until ProcessFallFx returns 0, phase 1 rests for 25 ticks, and phase 2
        // drops the logo off the bottom.
        if (iStateFlags == KStateFlgLogoState0)
        {
          if (ProcessFallFx() == 0)
          {
            iLogoTimer = 25;
            iStateFlags = KStateFlgLogoState1;
          }
        }
        else if (iStateFlags == KStateFlgLogoState1)
        {
          if (--iLogoTimer == 0)
          {
            iStateFlags = KStateFlgLogoState2;
            // Phase 2 restarts the fall from zero speed, with the bounce point one logo height
            // below the screen.
            iFallFxCurSpeed = 0;
            iFallFxBouncePos = KScreenHeight + iSplashImg.getHeight();
           
          }
        }

        else if (iStateFlags == KStateFlgLogoState2)
        {
          ProcessFallFx();

          // Ends once iFallFxPos is a full logo height below the screen bottom, so the drawn top
          // is half a height off screen; with a 320 px screen and a 100 px logo, that is
          // iFallFxPos 420 and a top at 370.
          if ((iFallFxPos - iSplashImg.getHeight()) >= KScreenHeight)
          {
            // Clearing the image lets OnBckProcess load splash.png into the same field; the
            // volumes come from the saved settings before the menu starts.
            iSplashImg = null;
            
            iSoundMng.SetVolume(0, KSfxVolLevel[iSettings[ESetSfxVolume]]);
            iSoundMng.SetVolume(1, KSfxVolLevel[iSettings[ESetMusicVolume]]);
            StartBckProcess(EBckReqInitMainMnu, false);
          }
        }
        break;
      //---------------------------------------------------------------------------------------
      case (EStateSetSound):
        iTxtViewer.Process();

        int txtViewerCommand = ProcessSoftCmds();
        if (txtViewerCommand != ESoftCmdResNone)
        {
          // Any command other than the left one sets both sound settings to level 0 before the
          // volumes are applied.
          if (txtViewerCommand != ESoftCmdResLeft)
          {
            iSettings[ESetSfxVolume] = 0;
            iSettings[ESetMusicVolume] = 0;
          }
          iSoundMng.SetVolume(0, KSfxVolLevel[iSettings[ESetSfxVolume]]);
          iSoundMng.SetVolume(1, KSfxVolLevel[iSettings[ESetMusicVolume]]);
          StartBckProcess(EBckReqInitMainMnu, false);
        }        
        break;

      //---------------------------------------------------------------------------------------
      case (EStateInstructions):
        iTxtViewer.Process();
        if (ProcessSoftCmds() != ESoftCmdResNone)
        {
          // Each return to the main menu puts the cursor on the item that opened the screen: 4
          // instructions, 5 quit, 1 new game, 2 highscores.
          iStateFlags = KStateFlgRedrawSplash | KStateFlgPaintMenu;
          InitializeMainMnu(4);
        }
        break;

      //---------------------------------------------------------------------------------------
      case (EStateQuit):
        iTxtViewer.Process();

        int quitCommand = ProcessSoftCmds();
        if (quitCommand != ESoftCmdResNone)
        {
          // The left command here is the only place OnGameLoop returns false.
          if (quitCommand == ESoftCmdResLeft)
            return false;
          iStateFlags = KStateFlgRedrawSplash | KStateFlgPaintMenu;
          InitializeMainMnu(5);
        }
        break;

      //---------------------------------------------------------------------------------------
      case (EStateMainMnu):          
        if (ProcessMenu() != EMnuResNone)         
        { // menu item selected
          // Items 0 and 1 start the game engine with the item id as its parameter, but item 1
          // first asks for confirmation when save data exists.
          switch (iMnuItemId)
          {
            case (0) : // continue            
            case (1) : // new game
              if ((iMnuItemId == 1) && (iSaveData != null))
              {
                InitDlgWin(KDlgDefXPos, KDlgSmallDefYPos, KDlgDefWidth, KDlgSmallDefHeight, KDlgWinBckColor, -1, iString[KStrIdQueOverwriteSave]);
                InitSoftCmds(ESoftCmdYes, ESoftCmdNo, KDlgWinBckColor);                  
                iStateFlags = KStateFlgRedrawSplash | KStateFlgRedrawSoftCmds | KStateFlgPaintText;
                iState = EStateOverwriteGame;
              }
              else            
                ((MyCanvas)iCanvas).StartEngine(MyCanvas.EEngineGame,iMnuItemId ,0);
              break;
              
            case (2) : // highscores   
              ShowHighScoreTable(-1);
              break;
                        
            case (3) : // options
            	// The options menu shows the current sfx, music and vibration settings as its item
            	// values.
            	InitMenu(EMnuOptions, KScreenHeight - KMnuBarBYOffset - KMnuBarHeight, KDlgWinBckColor);    
            	iMnuItemValId[EMnuOptionsSfxVolume] = iSettings[ESetSfxVolume];            	
            	iMnuItemValId[EMnuOptionsMusVolume] = iSettings[ESetMusicVolume];
            	iMnuItemValId[EMnuOptionsVibrations] = iSettings[ESetVibrations];
            	iState = EStateOptions;
              break;
              
            case (4) : // instructions
              InitDlgWin(KDlgDefXPos, KDlgDefYPos, KDlgDefWidth, KDlgDefHeight, KDlgWinBckColor, -1, iString[KStrIdInstructions]);
              InitSoftCmds(ESoftCmdYes, -1, KDlgWinBckColor);
              iStateFlags = KStateFlgRedrawSplash | KStateFlgRedrawSoftCmds | KStateFlgPaintText;
              iState = EStateInstructions;
              break;
            case (5) : // quit
            	InitDlgWin(KDlgDefXPos, KDlgSmallDefYPos, KDlgDefWidth, KDlgSmallDefHeight, KDlgWinBckColor, -1, iString[KStrIdQueQuitGame]);              
            	iTxtViewer.HCentreLines(true);
            	iTxtViewer.VCentreLines();
            	InitSoftCmds(ESoftCmdYes, ESoftCmdNo, KDlgWinBckColor);                    
            	iStateFlags = KStateFlgRedrawSplash | KStateFlgRedrawSoftCmds | KStateFlgPaintText;
              	iState = EStateQuit;
              	break;
          }
        }
        break;
     
      //---------------------------------------------------------------------------------------
      case (EStateOptions) :
        // A nonzero result returns to the main menu on item 3 and then saves with SaveRS.
        if (ProcessMenuOptions() != 0)        
        {
        	InitializeMainMnu(3);      
          SaveRS();
        }          
        break;
        
      //---------------------------------------------------------------------------------------
     case (EStateOverwriteGame):
        iTxtViewer.Process();
        switch (ProcessSoftCmds())
        {
          // Yes starts the game engine with parameter 1, the same value as a new game chosen from
          // the menu.
          case (ESoftCmdResLeft): // left
        	  ((MyCanvas)iCanvas).StartEngine(MyCanvas.EEngineGame,1,0);              
            break;
            
          case (ESoftCmdResNone): // none
            break;          

          // The right command goes back to the menu.
          default: // right
            iStateFlags = KStateFlgRedrawSplash | KStateFlgPaintMenu;
            InitializeMainMnu(1);
            break;
        }
        break;
 
      //---------------------------------------------------------------------------------------
      case (EStateHighScore) :
        iLsbHSTable.Process();
        if (ProcessSoftCmds() != ESoftCmdResNone)
        {
          iStateFlags = KStateFlgRedrawSplash | KStateFlgPaintMenu;
          InitializeMainMnu(2);
        }             
        break;
      
        case(EStateEnterHSName):
            // Each tick processes the edit field and updates the keyboard before the soft commands
            // are read.
            iTxtHSName.Process();
            
           
            
            VKey.updateKeyboard();
            
            int txtEditCommand = ProcessSoftCmds();

            if (txtEditCommand != ESoftCmdResNone)
            {
              if(txtEditCommand == ESoftCmdResLeft)
              {
                // The left command stores the edited name in the slot of the last entered score.
                // The right command deletes one character.
                iHSTable.iListName[iHSTable.iLastEditedItemId] = iTxtHSName.GetText();
                // Reopens the table with the edited row as the active row.
                ShowHighScoreTable(iHSTable.iLastEditedItemId);                
              }
              else
              {
                iTxtHSName.Backspace();
              }
            }
            break;
      }

    return true;
  } // OnGameLoop

  /**
   * Forces a full repaint of the current state on the next OnPaint by setting its redraw bits
   * again, together with the dialog window, text viewer or list redraw requests that its painting
   * uses.
   */
  public void refreshPaint() {
		switch (iState)
	      {
	        //---------------------------------------------------------------------------------------
	        case (EStateInstructions):
	        case (EStateQuit):
	        case (EStateSetSound):
	        case (EStateOverwriteGame):
	        case (EStateEnterHSName):
	          //---------------------------------------------------------------------------------------
	          iStateFlags |= KStateFlgRedrawSplash;  
	          iStateFlags |= KStateFlgRedrawSoftCmds;
	          iDlgWinFlags |= KDlgWinFlgReqRedraw;
	          iTxtViewer.Redraw();
	          break;
	        //---------------------------------------------------------------------------------------
	        case (EStateMainMnu):
	        case (EStateOptions):
	          iStateFlags |= KStateFlgRedrawSplash;
	          iDlgWinFlags |= KDlgWinFlgReqRedraw;
	          break;
	        
	        //---------------------------------------------------------------------------------------
	        case (EStateHighScore):
	          iStateFlags |= KStateFlgRedrawSplash;  
	          iStateFlags |= KStateFlgRedrawSoftCmds;
	          iDlgWinFlags |= KDlgWinFlgReqRedraw;
	          iLsbHSTable.iFlags |= ListBox.KFlgRedraw;
	          break;
	        
	      }
	}
  
  public void OnPaint(Graphics aG)
  {  
    if(aG == null) return;
    
    // When the activity reports a nonzero ad height, that strip at the screen bottom is filled
    // black on every paint.
    final int adMobHeight = InlogicMidletActivity.getAdMobHeight();
    if(adMobHeight>0) {
    	 aG.setColor(0x000000);
    	 aG.fillRect(0, KScreenHeight-adMobHeight, KScreenWidth, adMobHeight);
    }
    
    switch (iState)
    {
      //---------------------------------------------------------------------------------------
      case (EStateLogo):
        // Clears the whole screen and draws the logo centred at iFallFxPos, then returns before
        // the bit tests would misread the logo phase as paint bits.
        aG.setColor(0x000000);
        aG.fillRect(0, 0, KScreenWidth, KScreenHeight);
        
        BitBlt(iSplashImg, aG, (KScreenWidth - iSplashImg.getWidth()) / 2, iFallFxPos - (iSplashImg.getHeight() / 2));
        return;
      //---------------------------------------------------------------------------------------
        default:
        if ((iStateFlags & KStateFlgRedrawSplash) != 0)
        {
          // Cleared once drawn, so the full-screen background is repainted only when the bit is
          // set again.
          iStateFlags &= (~KStateFlgRedrawSplash);
          BitBlt(iSplashImg, aG, 0, 0);
        }

        if ((iStateFlags & KStateFlgPaintMenu) != 0)
        {
          PaintMenu(aG);
          if(iState == EStateMainMnu)
          {
        	  // Each promo image sits iDlgWinPosX above the one below it, starting iDlgWinPosX
        	  // above the menu window.
        	  BitBlt(iFacebookImg, aG, iDlgWinPosX, iDlgWinPosY-iDlgWinPosX-iFacebookImg.getHeight());
        	  BitBlt(iMoreGamesImg, aG, iDlgWinPosX, iDlgWinPosY-2*iDlgWinPosX-iFacebookImg.getHeight()-iMoreGamesImg.getHeight());
          }
        }
        
        if ((iStateFlags & KStateFlgPaintText) != 0)        	
            PaintDlgWin(aG);
       
        if(iState == EStateHighScore)
        {          
            // The dialog redraw flag is forced so the window is painted under the list; the arrows
            // are centred on the dialog width, 4 px above and below the list.
            if ((iLsbHSTable.iFlags & ListBox.KFlgRedraw) != 0)
            {
            	iDlgWinFlags |= KDlgWinFlgReqRedraw;
            	PaintDlgWin(aG);
            	iLsbHSTable.Paint(aG);
                if (iLsbHSTable.CanScrollUp())
                {
                  BitBlt(iTxtViewerArrow[ETxtViewerArrowUp], aG, iDlgWinPosX + (iDlgWinWidth - iTxtViewerArrow[ETxtViewerArrowUp].getWidth()) / 2,
                    iLsbHSTable.iPosY - 4 - iTxtViewerArrow[ETxtViewerArrowUp].getHeight());
                }
                if (iLsbHSTable.CanScrollDown())
                {
                  BitBlt(iTxtViewerArrow[ETxtViewerArrowDown], aG, iDlgWinPosX + (iDlgWinWidth - iTxtViewerArrow[ETxtViewerArrowDown].getWidth()) / 2,
                    iLsbHSTable.iPosY + iLsbHSTable.Height() + 4);
                }
              }
          }
        else if(iState == EStateEnterHSName)
        {          
           // Name entry paints the window, the edit field and the keyboard on every frame.
           PaintDlgWin(aG);
           iTxtHSName.Paint(aG);
           VKey.paint(aG);
        }
        if ((iStateFlags & KStateFlgRedrawSoftCmds) != 0)
        {
          PaintSoftCmds(aG);
        }
        break;
      }
    } // OnPaint


  /**
   * Loads the splash and the menu graphics if they are not yet loaded, then builds the screen
   * named by iBckProcessReq.
   */
  protected void OnBckProcess() throws IOException
  {               
    if (iSplashImg == null)
      iSplashImg = Image.createImage(KPathGfxRes2 + "splash.png");
    if (iDlgWinBotBorderImg == null)
    {
      // The raw file id is set before the LoadImg calls; both arrows come from the same graphic id
      // and differ only in the last argument.
      iRAWGfxFileId = KRAWFileMenuGfx1;
      iDlgWinBotBorderImg = LoadImg(KRAWGfxIdDlgWinBorder, 2, 0);
      iMnuArrowImg[EMnuArrowLeftB] = LoadImg(KRAWGfxIdMnuArrowLeft, 8, 0);
      iMnuArrowImg[EMnuArrowRightB] = LoadImg(KRAWGfxIdMnuArrowLeft, 8, 1);
    }  
    
    if (iBckProcessReq == EBckReqInitSetSound)
    {
      InitDlgWin(KDlgDefXPos, KDlgSmallDefYPos, KDlgDefWidth, KDlgSmallDefHeight, KDlgWinBckColor, -1, iString[KStrIdQueSetSound]);
      iTxtViewer.HCentreLines(true);
      iTxtViewer.VCentreLines();
      InitSoftCmds(ESoftCmdYes, ESoftCmdNo, KDlgWinBckColor);
      iState = EStateSetSound;
      iStateFlags = KStateFlgRedrawSplash | KStateFlgRedrawSoftCmds | KStateFlgPaintText;
    }
    else
    {
      if ( iBckProcessReq == EBckReqInitMainMnu )
      {      
        // Starts on item 0, continue, when save data exists, and on item 1, new game, otherwise.
        InitializeMainMnu(iSaveData == null ? 1 : 0);     
        iStateFlags  = KStateFlgRedrawSplash | KStateFlgPaintMenu;
      }
      else
      if ( iBckProcessReq == EBckReqInitEnterHSName )
      {
            InitDlgWin(-1, -1, KDlgDefWidth, KDlgSmallDefHeight, KDlgWinBckColor, -1, "\\C" + iString[KStrIdHighScore] + "\\L\\|" + iString[KStrIdEnterName]);
            // The viewer shrinks to its text height so the edit field can sit 8 px below the last
            // line.
            iTxtViewer.iHeight = iTxtViewer.GetTextHeight();
            InitSoftCmds(ESoftCmdYes, ESoftCmdNo, KDlgWinBckColor);

            // The field is one font height plus 4 tall, the same as a list row; the keyboard below
            // is placed that height plus 18 px under the text.
            iTxtHSName.Initialize(7, 18, iTxtViewer.iPosY + iTxtViewer.iHeight + 8, KDlgDefWidth - 2 * 8, iFont[EFntNormal].iHeight + 4, iFont[EFntNormal]);
            
            iTxtHSName.SetText(iHSTable.iLastEnteredName);
            
            iTxtHSName.SetFocus(true);
            iState = EStateEnterHSName;
            iStateFlags =  KStateFlgRedrawSplash | KStateFlgRedrawSoftCmds;
            
            // The first argument is the dialog width less one eighth, which is 175 for a 200 px
            // dialog.
            VKey.initVkey(KDlgDefWidth - KDlgDefWidth /8,KScreenWidth, KScreenHeight, Font.getDefaultFont());
            VKey.setPosition(iTxtViewer.iPosY + iTxtViewer.iHeight + (iFont[EFntNormal].iHeight + 4) + 8 +10);
      }   
      
      // The menu playlist is loaded and started only when a different playlist is current, so the
      // menu music does not restart.
      if (iSfxCurPlListId != KSfxListIdMainMenu)
      {                          
        LoadPlayList(KSfxListIdMainMenu);    
        iSoundMng.Play(KPlL0BckMusic, -1);
      }
    }
    
    
  } // OnBckProcess()

  
  /**
   * Builds the table dialog and fills the three columns row by row; an aSelItemId of -1 leaves the
   * active row as the list had it.
   */
  private void ShowHighScoreTable(int aSelItemId) throws IOException
  {
    InitDlgWin(-1, -1, KDlgDefWidth, KDlgDefHeight, KDlgWinBckColor, -1, null);
    InitSoftCmds(ESoftCmdYes, -1, KDlgWinBckColor);
    iStateFlags = KStateFlgRedrawSplash | KStateFlgRedrawSoftCmds;
    iState = EStateHighScore;
    
    char[] posBuffer = new char[3];
    char[] bigPosBuffer = new char[6];
    String txtCell;
    for (int rowId = 0; rowId < HighScoreTable.KRowCnt; rowId++)
    {           
      // A row with a position shows it in up to 3 digits; otherwise an unsynchronized table
      // numbers the row from 1, so row 0 shows "1", and a synchronized one leaves the cell null.
      if (iHSTable.iListPosition[rowId] > 0)      
      	txtCell = new String(posBuffer, 0, ConvertInt2CharArray (iHSTable.iListPosition[rowId], posBuffer, false, 3));
      else
      {
      	if (!iHSTable.iIsSynchronized)
      		txtCell = (rowId + 1) + "";
      	else
      		txtCell = null;
      }
      iLsbHSTable.SetCell(0, rowId, txtCell);
      iLsbHSTable.SetCell(1, rowId, iHSTable.iListName[rowId]);      
      // Each score is written as up to 6 characters into the score buffer.
      txtCell = new String (bigPosBuffer, 0, 
    		  ConvertInt2CharArray(iHSTable.iListScore[rowId], bigPosBuffer, false, 6));
      iLsbHSTable.SetCell(2, rowId, txtCell);            
    }
    if (aSelItemId >= 0)    
      iLsbHSTable.SetActRow(aSelItemId);  
  }
  
 
}
