/*
 * Multi-tap text entry field for a numeric keypad, with a blinking cursor, arrow navigation and a
 * one-line scrolling display drawn from a bitmap font. Each digit key indexes a character list in
 * iSupCharList: a first press inserts that list's first character, and repeated presses of the
 * same key within the delay cycle through the list in place. Initialize must run before any other
 * call, since it allocates the buffer and sets the font. Process is meant to run once per frame;
 * it reads key state from Engine and raises request bits in iFlags, which it consumes later in the
 * same call. Paint redraws only when a redraw bit is set.
 */
package com.minotra.superdogfree.ESGAPI;

import javax.microedition.lcdui.Graphics;

public class TextEdit
	{
	//const Char
	private static final int   KCursorWidth=     1;
	/**
	 * Blink half-period in Process calls: iCursorVisibility counts down from twice this value, and
	 * the cursor is drawn only while the count is above it.
	 */
	private static final int   KCursorVisibleLen=5;
	private static final int   KKeySetLastChrDelay=1000;
	private static final int   KKeyEndCharEditDelay=1000;
	/**
	 * Number of Process calls a cursor key must wait before the same key repeats.
	 */
	private static final int   KCursorKeyDelay=  4;

	//klawisze kursora
	private static final int   ECursorKeyNone   =0;
	private static final int   ECursorKeyLeft   =1;
	private static final int   ECursorKeyRight  =2;
	private static final int   ECursorKeyClear  =3;

	//const
	public static final int   KDefBorderSize     =     0;
	public static final int   KDefBckColor       =0x00FF0000;
	public static final int   KDefBorderColor1   =0x00000000;
	public static final int   KDefBorderColor2   =0x00000000;
	public static final int   KDefCursorColor    =0x00000000;
	public static final int   KDefInnerHBorderSize=2;

	//const flags
	private static final int   KFlgEndCharEdit   =1<< 2;
	private static final int   KFlgInsertChar2Buf=1<< 0;
	private static final int   KFlgUpdateCharInBuf=1<< 1;
	private static final int   KFlgMoveCursor2NextPos=1<< 3;
	private static final int   KFlgRedrawBorder  =1<< 5;
	private static final int   KFlgRedrawContent =1<< 4;
	private static final int   KFlgRedraw        =KFlgRedrawContent | KFlgRedrawBorder;
	private static final int   KFlgCursorUserMove=1<< 6;
	private static final int   KFlgWaitForKeyPress=1<<29;
	private static final int   KFlgHasFocus      =1<<28;

	//iSupCharList powinna zawieraæ 10 tablic z znakami, 
	//i-ty element iSupCharList zawiera wszytkie znaki na przycisk(i), gdzie "i" to przycisk 0-9
	private char[][]         iSupCharList;

	private int              iTextMaxLen;      //Max ilosc znakow w iTextBuf;
	private int              iTextLen;	     //aktualna ilosc znakow w iTextBuf
	private char[]           iTextBuf;
	private int              iPosX;
	private int              iPosY;
	private int              iWidth;           //szerokosc
	private int              iHeight;          //wysokoœæ
	private int              iFlags;
	private int              iCursorVisibility;
	private BmpFont          iFont;
	/**
	 * -1 means no multi-tap edit is open, and only then does the cursor blink.
	 */
	private int              iCharListPos;       //na jakimi przycikiem jest wykonywana operacka zastêpowania lub wstawianie
	/**
	 * Index into iSupCharList[iCharListPos] of the character now sitting just before the cursor.
	 */
	private int              iCharId;
	private int              iCursorTxtPos;      //pozycja kursora w buforze
	/**
	 * Offset from iPosX, clamped to iWidth - KCursorWidth, so for text wider than the field it is
	 * not the sum of character widths; Paint anchors the visible text on it.
	 */
	private int              iCursorPixPos;      //pozycja kursora w pixelach
	/**
	 * Time of the last digit press or key release, used for both the edit-end timeout and the
	 * long-press test.
	 */
	private long             iKeyTime;
	private int              iCursorKeyDelay;
	private int              iLastCursorKey;    //ostatnio wcisniêty klawisz odpowiedzialny za poruszanie po kursorze

	//FORMATING
	public int               iBorderSize; 
	public int               iInnerHBorderSize; 
	public int               iBckColor;
	public int               iBorderColor1;
	public int               iBorderColor2;
	public int               iCursorColor;

	public TextEdit(char[][] aSupCharList)
		{
		iSupCharList=aSupCharList;
		iBorderSize=KDefBorderSize; 
		iBorderColor1=KDefBorderColor1;
		iBorderColor2=KDefBorderColor2;
		iBckColor=KDefBckColor;
		iCursorColor=KDefCursorColor;
		iInnerHBorderSize=KDefInnerHBorderSize;
		}

	/**
	 * aPosX and aWidth include the inner horizontal border, which is taken off both sides so text
	 * is laid out inside it.
	 */
	public void Initialize(int aTextMaxLen,int aPosX,int aPosY,int aWidth,int aHeight,BmpFont aFont)
		{
		iTextMaxLen=aTextMaxLen;
		// With aPosX 10, aWidth 100 and the default border of 2, text starts at x 12 in a 96-pixel
		// area.
		iPosX=aPosX+ iInnerHBorderSize;
		iPosY=aPosY;
		iWidth=aWidth - (iInnerHBorderSize<<1);
		iHeight=aHeight;
		iFont=aFont;

		iTextBuf=new char[aTextMaxLen];
		iTextLen=0;
		iCursorPixPos=iCursorTxtPos=0;
		iCursorVisibility=KCursorVisibleLen<<1;
		iLastCursorKey=0;
		iCursorKeyDelay=0;
		iCharListPos=-1;

		// OR rather than assignment keeps any focus state set before this call.
		iFlags|=KFlgRedraw | KFlgWaitForKeyPress;
		}

	public void SetFocus(boolean aFocus)
		{
		// Only a real change of focus requests a redraw; setting the same state again does
		// nothing.
		if (aFocus!=((iFlags & KFlgHasFocus)!=0))
			{
			iFlags|=KFlgRedraw;
			if (aFocus)
				iFlags|=KFlgHasFocus;
			else
				iFlags&=~KFlgHasFocus;
			}
		}

	public void SetText(String aText)
		{
		if (aText==null)
			{
			iTextLen=iCursorPixPos=iCursorTxtPos=0;
			iFlags|=KFlgRedrawContent;
			}
		else
			{
			int len=aText.length();
			if (len>iTextMaxLen)
				len=iTextMaxLen;
			// Text longer than the buffer is cut to iTextMaxLen, and the cursor goes to the end of
			// what was kept.
			aText.getChars(0,len,iTextBuf,0);
			iTextLen=len;
			iCursorTxtPos=len;
			// The cursor's pixel position is the text width plus one spacing, held back to the
			// right edge if the text is wider than the field.
			iCursorPixPos=iFont.GetTextWidth(aText,0,len) + iFont.iHSpacing;
			if (iCursorPixPos + KCursorWidth > iWidth)
				iCursorPixPos=iWidth-KCursorWidth;
			iFlags|=KFlgRedrawContent;
			}
		}

	public String GetText()
		{
		// An empty buffer is returned as null, not as an empty string.
		return (iTextLen==0) ? null : new String(iTextBuf,0,iTextLen);
		}

	public void Backspace()
		{
		// Does nothing at the start of the text; otherwise removes the character left of the
		// cursor and moves the cursor back by its width plus spacing.
		if (iCursorTxtPos!=0)
			{
			iCursorPixPos-=iFont.GetCharWidth(iTextBuf[--iCursorTxtPos]) + iFont.iHSpacing;
			if (iCursorPixPos<0)
				iCursorPixPos=0;
			// Shifts the tail one place left over the removed character, after iTextLen has been
			// decremented.
			for (int i=iCursorTxtPos, j=--iTextLen; i<j; i++)
				iTextBuf[i]=iTextBuf[i+1];

			iFlags|=KFlgRedrawContent;
			// Holds back cursor-key repeat, makes the cursor visible at once and closes any open
			// multi-tap edit.
			iCursorKeyDelay=KCursorKeyDelay;
			iCursorVisibility=KCursorVisibleLen<<1;
			iCharListPos=-1;
			}
		}

	/**
	 * Does nothing without focus, so the cursor neither blinks nor reacts to keys.
	 */
	public void Process()
		{
		if ((iFlags & KFlgHasFocus)!=0)
			{
			// Blinking pauses during a multi-tap edit; from 10 the count hides the cursor at 5 and
			// at 0 wraps back to 10 and shows it, with a redraw on each change.
			if (iCharListPos<0)
				if (--iCursorVisibility==KCursorVisibleLen || iCursorVisibility==0)
					{
					if (iCursorVisibility==0)
						iCursorVisibility=KCursorVisibleLen<<1;
					iFlags|=KFlgRedrawContent;
					}
      //OPOŽNIENIE STEROWANIA KURSOREM
			if (iCursorKeyDelay!=0)
				iCursorKeyDelay--;
			// New keys are read only while WaitForKeyPress is set; a digit press clears it until
			// the key is released or held long enough.
			if ((iFlags & KFlgWaitForKeyPress)!=0)
				{
				//KLAWIATURA MO¯E ZOSTAÆ U¯YTA DO PORUSZANIE SIÊ PO TREŒCI
				//maska wcisniêcia + kierunek w lewo
				if ((Engine.iCtrlKeyP & 0x40000004)==0x40000004)   
					{
					// A different cursor key acts at once, while the same key repeats only after
					// iCursorKeyDelay has run down to zero.
					if (iCursorTxtPos!=0 && (iLastCursorKey!=ECursorKeyLeft || iCursorKeyDelay==0))
						{
						iLastCursorKey=ECursorKeyLeft;
						iCursorPixPos-=iFont.GetCharWidth(iTextBuf[--iCursorTxtPos]) + iFont.iHSpacing;
						if (iCursorPixPos<0)
							iCursorPixPos=0;
						iFlags|=KFlgCursorUserMove;
						}
					}
				//maska wcisniêcia + kierunek w prawo
				else if ((Engine.iCtrlKeyP & 0x40000008)==0x40000008)   
					{
					if (iCursorTxtPos < iTextLen && (iLastCursorKey!=ECursorKeyRight || iCursorKeyDelay==0))
						{
						iLastCursorKey=ECursorKeyRight;
						// Right only requests the move; the step past the next character happens
						// in the MoveCursor2NextPos block below.
						iFlags|=KFlgMoveCursor2NextPos | KFlgCursorUserMove;
						}
					}
				//klawisz kasowania
				else if (Engine.iKeyCode==-8)
					{
					// The clear key deletes like Backspace but takes part in the cursor-key repeat
					// delay.
					if (iCursorTxtPos!=0 && (iLastCursorKey!=ECursorKeyClear || iCursorKeyDelay==0))
						{
						iLastCursorKey=ECursorKeyClear;
						iCursorPixPos-=iFont.GetCharWidth(iTextBuf[--iCursorTxtPos]) + iFont.iHSpacing;
						if (iCursorPixPos<0)
							iCursorPixPos=0;
						for (int i=iCursorTxtPos,j=--iTextLen;i<j;i++)
							iTextBuf[i]=iTextBuf[i+1];
						iFlags|=KFlgCursorUserMove;
						}
					}
				else
					{
					// Up and down (home and end) and digit keys reset the repeat tracking, so the
					// next left, right or clear acts at once.
					iLastCursorKey=ECursorKeyNone;
					//maska wcisniêcia + kierunek w górê
					if ((Engine.iCtrlKeyP & 0x40000002)==0x40000002)
						{
						if (iCursorTxtPos!=0)
							{
							// Jumps to the start of the text and its left pixel edge.
							iCursorPixPos=0;
							iCursorTxtPos=0;
							iFlags|=KFlgCursorUserMove;
							}
						}
					//maska wcisniêcia + kierunek w dó³
					else if ((Engine.iCtrlKeyP & 0x40000001)==0x40000001)
						{
						// Walks forward adding each width plus spacing; if it reaches the right
						// edge, the cursor is clamped there and the text position jumps to the
						// end.
						if (iCursorTxtPos<iTextLen)
							{
							//ustalenie pozycji kursowa na pixelach
							while (iCursorTxtPos<iTextLen)
								{
								iCursorPixPos+=iFont.GetCharWidth(iTextBuf[iCursorTxtPos++]) + iFont.iHSpacing;
								if (iCursorPixPos + KCursorWidth >= iWidth)
									{
									iCursorPixPos=iWidth-KCursorWidth;
									iCursorTxtPos=iTextLen;
									break;
									}
								}
							iFlags|=KFlgCursorUserMove;
							}
						}
					else
						{
						//sterowanie strzlkami nie jest zaznaczone
						int key=Engine.GetPressedKeyCode();
						//AKTUALNIE INTERAKCJA DOTYCZY TYLKO KLAWISZY(0-9)
						if (key!=0 && key>='0' && key<='9')
							{
							// Converts the ASCII digit to the list index 0..9.
							key-='0';
							iKeyTime=System.currentTimeMillis();
							// The same key pressed again while its edit is open replaces the
							// character before the cursor with the next one in the list, wrapping
							// to the first after the last.
							if (iCharListPos==key)
								{
								//operajacja zastêpowania znaku
								if (++iCharId == iSupCharList[iCharListPos].length)
									iCharId=0;
								// Waiting for a new press stops until release, so one held press
								// counts once.
								iFlags=(iFlags & ~KFlgWaitForKeyPress) | KFlgUpdateCharInBuf;
								}
							else if (iTextLen < iTextMaxLen)
								{
								//wstawienie nowo znaku
								iCharListPos=key;
								// A different digit opens a new edit if the buffer has room; a
								// full buffer just closes any open edit.
								iFlags|=KFlgInsertChar2Buf;
								}
							else
								iCharListPos=-1;
							}
						else
							{
							//sprawdzenie czy czas zacz¹æ nowa operacjê edycji
							if (iCharListPos>=0 && System.currentTimeMillis() - iKeyTime >= KKeySetLastChrDelay)
								iFlags|=KFlgEndCharEdit;
							}
						}
					}    	  
				}
			//klawisz zwolniony - ponowne oczekiwanie na wcisniêcie
			else if (Engine.iKeyCode==0)
				{
				// Restarts the timeout clock at release, so the edit ends KKeySetLastChrDelay ms
				// after the key goes up.
				iFlags|=KFlgWaitForKeyPress;
				iKeyTime=System.currentTimeMillis();
				}
			else
				{
				//Oczekiwanie od KKeyEndCharEditDelay milisek przed na przejscie wykonywania operacji zastêpowania/wstawiania na d³ugie
				if (System.currentTimeMillis() - iKeyTime >= KKeySetLastChrDelay)
					{
					// A key held for KKeySetLastChrDelay ms picks the last character of its list
					// and ends the edit.
					iCharId=iSupCharList[iCharListPos].length-1;
					iFlags|=KFlgEndCharEdit | KFlgUpdateCharInBuf;
					}
				}
			if ((iFlags & KFlgInsertChar2Buf)!=0)
				{
				// Insertion runs before the cursor advance, so the cursor ends after the new
				// character.
				iFlags&=~(KFlgInsertChar2Buf | KFlgWaitForKeyPress);
				iFlags|=KFlgRedrawContent | KFlgMoveCursor2NextPos;
				//buffer zawiera znaki przed i po miejscu wstawiania znaku
				if (iCursorTxtPos < iTextLen++)
					for (int i=iTextLen;--i>iCursorTxtPos;)
						iTextBuf[i]=iTextBuf[i-1];
				// The tail from the cursor onward has been shifted right one place; the gap
				// receives the list's first character.
				iTextBuf[iCursorTxtPos]=iSupCharList[iCharListPos][iCharId=0];
				}
			else if ((iFlags & KFlgUpdateCharInBuf)!=0)
				{
				// Replaces the character just before the cursor and shifts the cursor by the width
				// difference between old and new characters.
				iFlags&=~KFlgUpdateCharInBuf;
				iFlags|=KFlgRedrawContent;
				//NALEZY UAKTULIZAWAC POZYCJE KURSORA DO TEKSTO I ZAAKTULANIZAWAC BUFOR TEKSTU
				int lastCharWidth=iFont.GetCharWidth(iTextBuf[iCursorTxtPos-1]);
				iTextBuf[iCursorTxtPos-1]=iSupCharList[iCharListPos][iCharId];
				lastCharWidth=iFont.GetCharWidth(iTextBuf[iCursorTxtPos-1]) - lastCharWidth;
				iCursorPixPos+=lastCharWidth;
				if (iCursorPixPos + KCursorWidth > iWidth)
					iCursorPixPos=iWidth-KCursorWidth;
				}
			//ZAKONCZ EDYCJE KONKRETNEGO ZNAKU LUB PO PROSTU EDYCJE
			if ((iFlags & KFlgEndCharEdit)!=0)
				{
				// Closing an edit re-arms key reading and resumes blinking.
				iFlags&=~KFlgEndCharEdit;
				iFlags|=KFlgWaitForKeyPress | KFlgRedrawContent;
				iCharListPos=-1;
				}
      //POWEDZ KURSOROWI PRZEJSC NA NASTEPNA POZYCJE W TEKSCIE - LINI
			if ((iFlags & KFlgMoveCursor2NextPos)!=0)
				{
				iFlags&=~KFlgMoveCursor2NextPos;
				iFlags|=KFlgRedrawContent;
				// Advances past the character at the cursor, which is the one just inserted or the
				// one passed by the right key.
				iCursorPixPos+=iFont.GetCharWidth(iTextBuf[iCursorTxtPos]) + iFont.iHSpacing;
				if (iCursorPixPos + KCursorWidth > iWidth)
					iCursorPixPos=iWidth-KCursorWidth;
				iCursorTxtPos++;
				iCursorVisibility=KCursorVisibleLen<<1;
				}
      //NIE POZWALAJ U¯YWAï¿½ KURSORÚW PRZEZ KILKA(KursorKeyDelay) PROCESÏW
			if ((iFlags & KFlgCursorUserMove)!=0)
				{
				// After any user cursor move, the repeat delay restarts and the cursor is made
				// visible.
				iFlags&=~KFlgCursorUserMove;
				iFlags|=KFlgRedrawContent;
				iCursorKeyDelay=KCursorKeyDelay;
				iCursorVisibility=KCursorVisibleLen<<1;
				iCharListPos=-1;
				}
			}
		}

	/**
	 * Redraws the whole content area whenever a redraw bit is set; text left of the cursor is
	 * drawn backward from the cursor, then the cursor, then text to the right.
	 */
	public void Paint(Graphics aG)
		{
		if ((iFlags & KFlgRedraw)!=0)
			{
			if ((iFlags & KFlgRedrawContent)!=0)
				{
				// Clip and background cover the inner border too, so they span the full area given
				// to Initialize.
				aG.setClip(iPosX - iInnerHBorderSize, iPosY, iWidth + (iInnerHBorderSize<<1), iHeight);
				aG.setColor(iBckColor);
				aG.fillRect(iPosX - iInnerHBorderSize, iPosY, iWidth + (iInnerHBorderSize<<1), iHeight);
				int id=iCursorTxtPos;
				// Text is centred vertically in the field's height.
				int y=iPosY + (iHeight-iFont.iHeight)/2;
				int x,w,h,chrId;

				//Pisz tekst na lewo od kursora
				if (iCursorPixPos!=0 && (iFlags & KFlgHasFocus)!=0)
					for (x=iCursorPixPos; (x-=iFont.iHSpacing)>0;)
						{
						// The font lookup returns an index; w is that character's source x in the
						// font image and h its width.
						chrId=Engine.BinarySearchA(iFont.iSupChar,(short)iTextBuf[--id]);
						w=iFont.iSupCharXPos[chrId];
						h=iFont.iSupCharWidth[chrId];
						if ((x-=h)<0)
							{
							// A character crossing the left edge is cropped: with x at -3, three
							// columns are cut from its left side and it is drawn at x 0.
							h+=x;
							w-=x;
							x=0;
							}
						Engine.BitBlt(iFont.iImg, aG, w,0, h, iFont.iHeight, iPosX + x, y);
						}

				//Rysuj kursor
				if (iCharListPos<0 && iCursorVisibility > KCursorVisibleLen)
					{
					// The clip narrows to the inner area here and stays so for the text drawn
					// right of the cursor.
					aG.setClip(iPosX, iPosY, iWidth, iHeight);
					aG.setColor(iCursorColor);
					for (int i=iPosX+iCursorPixPos, j=KCursorWidth; j-- > 0;)
						aG.drawLine(i, y, i++, y+iFont.iHeight);
					}
					
				//Rysuj tekst na prawo od kursora
				if (iCursorTxtPos < iTextLen)
					for (x=iCursorPixPos,id=iCursorTxtPos;id<iTextLen && x < iWidth;)
						{
						// Draws characters from the cursor onward until the field's width is used,
						// cropping the last one on the right.
						chrId=Engine.BinarySearchA(iFont.iSupChar,(short)iTextBuf[id++]);
						w=iFont.iSupCharXPos[chrId];
						h=iFont.iSupCharWidth[chrId];
						if (x + h > iWidth)
							h=iWidth - x;
						Engine.BitBlt(iFont.iImg, aG, w,0, h, iFont.iHeight, x + iPosX, y);
						x+=h + iFont.iHSpacing;
						}
				}
			// Both redraw bits are cleared together, even when only the border bit was set.
			iFlags&=(~(KFlgRedrawBorder | KFlgRedrawContent));
			}
		}
	}
