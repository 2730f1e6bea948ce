/*
 * Word-wraps a string to a pixel width and displays it a screen at a time, with per-line alignment
 * and key-driven scrolling. FormatText scans the text once and stores each line's start offset,
 * with alignment bits, in iLineList; Paint measures each line from consecutive offsets and draws
 * it with the font. Process moves the first visible line while the down or up key is held. iFlags
 * and the scroll delays are static, so every instance shares them.
 */
package com.minotra.superdogfree.ESGAPI;

import javax.microedition.lcdui.Graphics;

public class TextViewer 
	{
	private static final int KFlgRedraw=              1<<0;
	private static final int KFlgAllTxtWritten=       1<<1;

	/**
	 * Each iLineList entry holds a line's start offset in its low 13 bits and its alignment in the
	 * bits above, so offsets must stay below 8192.
	 */
	private static final int KLinePosMask=            0x1fff ; //13bitow
	private static final int KLineFlgAlignLeft=       0x0000 ; //2bity
	private static final int KLineFlgAlignRight=      0x4000 ; //2bity
	private static final int KLineFlgAlignCentre=     0x2000 ; //2bity

	public  static final char KChrFormatLineWrap=     '|';
	public  static final char KChrFormatAlignRight=   'R';
	public  static final char KChrFormatAlignLeft=    'L';
	public  static final char KChrFormatAlignCentre=  'C';
	
	public  static final int   KDefLineSpace=         0;
	
	private static        int   iFlags;
	private static        byte  iRollUpDelay;
	private static        byte  iRollDownDelay;
	/**
	 * Process calls between repeated scroll steps while a key stays held.
	 */
	private static        byte  iRollDelay=4;

	private               int   iFirstVisibleLine;
	private               BmpFont  iFont;
	private               String  iText;
	public                int   iPosX;
	public                int   iPosY;
	public                int   iWidth;
	public                int   iHeight;
	public                int   iLineSpace=KDefLineSpace;
	private               short[] iLineList;

  /**
   * A backslash followed by '|' forces a line break; followed by L, C or any other character it
   * sets the alignment (anything other than L or C means right), and any escape past the start
   * also ends the line.
   */
  public void FormatText(String aText, BmpFont aFont, int aWidth)
  	{
  	int     lineWdth, id, linePos, wrdPos, itemCnt;
  	short   lineFlg;
  	boolean newLine;

  	newLine= false;
		lineFlg=0;
		short flg=0;
		
  	short[] items=new short[30];
  	itemCnt=0;
  	iText=aText;
  	iFont=aFont;
  	iWidth=aWidth;

  	linePos=0;  //pozycja pocz¹tku linii w tekscie
  	// -2 means no space seen yet on this line, -1 means a space or escape was just passed, and a
  	// value of 0 or more is where the last word starts.
  	wrdPos=-2;  //pozycja ostatniego "wyr¹z" w linni
  	lineWdth=0; //szerokoœæ linii

  	//Przeszukaj tekst
		id=0;
  	while (id < aText.length())
  		{
  		char chr=aText.charAt(id);
  		if (chr=='\\')
  			{
				chr=aText.charAt(id+1);
				if (chr!=KChrFormatLineWrap)
					flg=(short)(chr==KChrFormatAlignLeft ? KLineFlgAlignLeft
						 : chr==KChrFormatAlignCentre ? KLineFlgAlignCentre
						 : KLineFlgAlignRight);
				//format na pocz¹tku tekstu dotyczy pierwszej linii
				if (chr!=KChrFormatLineWrap && id==0)
					{
					// An alignment escape at offset 0 applies to the first line and is skipped
					// without starting a new line.
					lineFlg=flg;
					linePos=id+=2;
					continue;
					}
	  		// Steps over the two escape characters; the next line starts right after them.
	  		id+=2;
	  		wrdPos=-1;
	  		newLine=true;
  			}
  		else
  			{
	  		// Spaces before the first visible character move the line start forward, so lines
	  		// don't begin with blanks.
	  		if (chr==' ')
	  			{
	  			wrdPos=-1;
	  			if (lineWdth==0)
	  				linePos++;
	  			}
  			lineWdth+=iFont.GetCharWidth(chr) + iFont.iHSpacing;
  			// The character that overflows the width ends the line; wrdPos is set only for a word
  			// start that still fits.
  			if (lineWdth > iWidth)
  				newLine=true;
  			else if (wrdPos==-1 && chr!=' ')
  				wrdPos=id;
  			}

  		if (newLine)
  			{
  			newLine=false;
  			// The pushed entry carries the alignment in force for this line; the new value in flg
  			// applies to the following lines.
  			items=Engine.AddItem2Stack((short)(linePos | lineFlg), items, itemCnt++);
  			lineFlg=flg;
  			// If a word started on this line, the next line restarts at it; otherwise the line
  			// breaks at the overflowing character, mid-word.
  			if (wrdPos>=0)
  				linePos=wrdPos;
  			else
  			  linePos=id;
  			id=linePos;
  			wrdPos=-2;
  			lineWdth=0;
  			}
  		else
  			id++;
  		}

  	//Jedn lini jest jeszcze reszt¹, wiêc j¹ dodaj do listy
  	if (lineWdth!=0)
  		items=Engine.AddItem2Stack((short) (linePos | lineFlg),items, itemCnt++);

  	//przepisz do buforu
  	iLineList=new short[itemCnt];
  	// Copies the entries into an array of the exact line count, after a final unterminated line
  	// has been added.
  	for (id=itemCnt;--id>=0;)
  		iLineList[id]=items[id];

  	iFirstVisibleLine=iRollUpDelay=iRollDownDelay=0;
  	// Assignment clears every shared flag, including horizontal centring, so HCentreLines must be
  	// called after FormatText.
  	iFlags=KFlgRedraw;
  	}

  public void SetPos(int aX, int aY, int aHeight)
  	{
  	iPosX=aX;
  	iPosY=aY;
  	iHeight=aHeight;
  	}

  private static final int KFlgHCentreLines=1<<2;
  /**
   * Centring overrides each line's own alignment bits in Paint.
   */
  public void HCentreLines(boolean aCentre)
  	{
  	if (aCentre)
  		iFlags|=KFlgHCentreLines;
  	else
  		iFlags&=(~KFlgHCentreLines);
  	}

  public void VCentreLines()
  	{
  	int i=GetTextHeight();
  	if (i < iHeight)
  		{
  		// With height 100 and text 60, the top moves down 20 and the height becomes 80. FormatText
  		// must have run first.
  		iPosY+=(i=(iHeight-i)>>1);
  		iHeight-=i;
  		}
  	}

  public int GetTextHeight()
  	{
  	// Each line takes the font height plus iLineSpace.
  	return iLineList.length * (iFont.iHeight + iLineSpace);
  	}

  public int GetLineCnt()
    { return iLineList.length; }

  public void Redraw()
  	{
  	iFlags |= KFlgRedraw;
  	}

  public boolean IsReqRedraw()
  	{
  	return (iFlags & KFlgRedraw)!=0;
  	}

  public boolean CanScrollUp()
  	{
  	return iFirstVisibleLine != 0;
  	}

  public boolean CanScrollDown()
  	{
  	// KFlgAllTxtWritten is set by Paint once the last line is on screen.
  	return (iFlags & KFlgAllTxtWritten)==0;
  	}

  public void Process()
  	{
    //kierunek w dó³
    if ((Engine.iCtrlKeyP & 1)!=0)
    	{
    	// The post-decrement scrolls on the first held call, then every fifth call with the delay
    	// of 4; releasing resets it, so the next press acts at once.
    	if (iRollDownDelay--==0)
    		{
    		iRollDownDelay=iRollDelay;
    		if ((iFlags & KFlgAllTxtWritten)==0)
    			{
    			iFirstVisibleLine++;
    			iFlags|=KFlgRedraw;
    		  }
    		}
    	}
    else iRollDownDelay=0;
    //kierunek w górê
    if ((Engine.iCtrlKeyP & 2)!=0)
    	{
    	if (iRollUpDelay--==0)
    		{
    	  iRollUpDelay=iRollDelay;
        if (iFirstVisibleLine!=0)
        	{
          iFirstVisibleLine--;
          iFlags|=KFlgRedraw;
          // Scrolling up means the last line may be off screen again, so down-scrolling is
          // re-enabled.
          iFlags&=(~KFlgAllTxtWritten);
          }
        }
      }
    else iRollUpDelay=0;
  	}

  /**
   * Draws only when the redraw flag is set, which it clears first.
   */
  public void Paint(Graphics aG)
  	{
  	int i, j, x, y, id, lineHeight;
  	if ((iFlags & KFlgRedraw)!=0)
  		{
  		iFlags&=~KFlgRedraw;
  		lineHeight=iFont.iHeight + iLineSpace;	    //ile pixeli od siebie
  		j=(iHeight / lineHeight) + iFirstVisibleLine;  //znajdz ostatni¹ lini
  		if (j >= iLineList.length)
  			{
  			j=iLineList.length;				      //nie przekraczaj iloœic linii w iLineList
  			iFlags|=KFlgAllTxtWritten;      //oznacz, ¿e zosta³a wypisana ca³a treœc
  			}
  		x=iPosX;
  		y=iPosY;
  		for (int q=iFirstVisibleLine, w;q < j;q++)
  			{
  			i=iLineList[q];					//numer znaku rozpoczynaj¹cego now¹ lini
  			// A line's length is the next line's start minus its own, with the alignment bits
  			// masked off; the last line runs to the end of the text.
  			if (q!=iLineList.length-1)
  				id=(iLineList[q+1] & KLinePosMask) - (i & KLinePosMask);  //liczbê znaków new_line - old_line
  			else
  				id=iText.length() - (i & KLinePosMask);            //lub resztê liniii 
  			// From here i is the plain start offset.
  			i&=KLinePosMask;

        //usun spacje z koñca linii
				while (id > 0 && iText.charAt(i + id - 1)==' ') id--;

  			//przesuniêcie poz startowej w poziomie
  			if ((iFlags & KFlgHCentreLines)!=0)
  	      x+=(iWidth - iFont.GetTextWidth(iText,i,id)) >> 1;
        else if ((iLineList[q] & ~KLinePosMask)!=0)
      	  {
      	  w=iFont.GetTextWidth(iText,i,id);
          // With the centre bit set the line is moved by half the spare width, otherwise by all of
          // it, giving right alignment.
          x+=((iLineList[q] & KLineFlgAlignCentre)!=0) ? ((iWidth - w) >> 1)
             : (iWidth - w);
          }

  			iFont.DrawText(aG,x, y, iText,i, id);
  			// x returns to the left edge for each line, since the alignment shift was added to it.
  			x=iPosX;
  			y+=lineHeight;
  			}
  		}
  	}
  }
