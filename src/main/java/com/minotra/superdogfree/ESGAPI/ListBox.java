package com.minotra.superdogfree.ESGAPI;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A table of text or image cells drawn in fixed columns with a scrolling row window. Call SetRows
 * and SetColumn for every column before Update, because Update divides by the row pitch and lays
 * columns out from their stored widths.
 */
public class ListBox
	{
	/**
	* Column length is given in pixels instead of characters
	*/
	
	public static final int KColFlgLenInPixels = 0x10;

	/** Column width is based on the widest numeric character */

	public static final int KColFlgConNumbers = 0x01;

	/** Column width is based on the widest text character */

	public static final int KColFlgConText = 0x02;

	/** This flag makes the column text or images to be displayed horizontally
	 * in center of it*/

	public static final int KColFlgPosCentre = 0x04;

	/** This flag makes the column text or images to be disaplyed right
	 * aligned */

	public static final int KColFlgPosRight = 0x08;

	/** Minimum delta between two consecutive columns*/
	public static final int KMinColSpace = 1;

	/** Redraw is requested, Paint() redraws the content only when set*/
	public static final int KFlgRedraw = 0x01;

	/** The active row is highlighted and moved by up/down keys, otherwise
	 * the keys scroll the whole window*/

	public static final int KFlgStyleRowSelect = 0x02;

	/** It contains text data*/

	public static final int KFlgContainText = 0x04;

	/** It contains image data*/

	public static final int KFlgContainImages = 0x08;

	/** This will make list box to be vertically centered to the content size
	 * the top coordinate of the list box will be changed*/

	public static final int KFlgVCentre = 0x10;

	/** This will horizontally centre the table to the width of its columns,
	 * the left coordinate of the list box will be changed*/

	public static final int KFlgHCentre = 0x20;


		/** These values are returned from Process() depending what button is pressed.*/

		/** Button clicks are not processed*/
		public static final int EResNone = 0;

		/** Active row has been changes */
		public static final int EResActRowChanged =  1;

		/** Move left has been requested by user */
		public static final int EResMoveLeft  = 2;

		/** Move right has been requested by user */
		public static final int EResMoveRight = 3;

	
	/** Indexes into iColData for each column: X-position relative
	 * to the left of the list box and current width of the column*/
	private static final int EColDataPosX = 0;
	private static final int EColDataWidth = 1;

	/** KColDataFlags - the appropriate flag
	* which defines the column's font and alignment*/
	private static final int EColDataFlags = 2;

	/** How many items to store in the array for one column, 
	 * it is (3)=~[PosX, Width, Flags]*/
	private static final int KColDataSize = 3;

	/** This delay is used by Process() to limit the speed on button down */
	private static final int KNextKeyDelay = 4;

	public int iPosX;
	public int iPosY;
	private int iWidth;
	private int iHeight;

	/** Font used to display the list!*/
	private BmpFont iFont;

	/** Dynamic array which holds cell text data ([Cols][Rows])*/
	private String iCellTxt[][];

	/** Dynamic array which holds cell image data ([Cols][Rows])*/
	private Image iCellImg[][];

	/** Dynamic array which holds some information about columns */
	private short iColData[][];

	/** Column space in pixels (full) */
	private int iColSpace;

	/** Row specifics */
	private int iRowHeight;
	private int iRowSpace;
	private int iRowActColor;

	/** How much left to pause next key reaction*/
	private int iNextKeyDelay;

	private int iLastKeyDown;
	
	/** Which row is now the active one*/
	private int iRowActId;

	/** The first visible row*/
	private int iRowFirstVisible;

	/** How many rows can be displayed*/
	private int iRowVisibleCnt;

	/** Various state flags for this list box, see constants*/
	public int iFlags;


	/**
	 * Only the cell arrays named by aFlags are created. Row counts for scrolling, content height
	 * and painting are read from iCellTxt, so those methods need KFlgContainText. aColCnt must be
	 * at least 1, since Update writes column 0.
	 */
	public void Initialize(int aColCnt, int aRowCnt,
			int aPosX, int aPosY,
			int aWidth, int aHeight,
			BmpFont aFont, int aFlags)
		{
		iPosX = aPosX;
		iPosY = aPosY;
		iWidth = aWidth; 
		iHeight = aHeight;
		iFont = aFont;

		iColData = new short[aColCnt][KColDataSize];
		iCellTxt = null;
		iCellImg = null;

		if (((aFlags)&KFlgContainText)!=0)
			{
			iCellTxt = new String[aColCnt][aRowCnt];
			}

		if (((aFlags)&KFlgContainImages)!=0)
			{
			iCellImg = new Image[aColCnt][aRowCnt];
			}

		iNextKeyDelay = 0;
		iFlags = aFlags;
		}


	/**
	 * Lays out columns and visible rows; each centring flag moves the box once per call. With
	 * KFlgHCentre, width 176 and columns 40+60 move iPosX by 38 and shrink the width to 100.
	 * Otherwise the spare width is shared between gaps: 3 columns of 110 in 176 give 33 pixels
	 * each.
	 */
	public void Update()
		{
		int reqWidth = 0;

		for (int i=iColData.length;i-- != 0;)
			{
			reqWidth += iColData[i][EColDataWidth];
			}
		if ((iFlags&KFlgHCentre)!=0)
			{
			iPosX += (iWidth-reqWidth)/2;
			iWidth = reqWidth;
			iColSpace = 0;
			}
		else
			{
			// Calculate optimal column space
			if (iColData.length > 1)
				{
				iColSpace = (iWidth-reqWidth)/(iColData.length-1);
				// Columns wider than the box still get a 1 pixel gap and run past its right edge.
				if (iColSpace < KMinColSpace)
					{
					iColSpace = KMinColSpace;
					}
				}
			else
				{
				// A single column always takes the full box width.
				iColData[0][EColDataWidth] = (short)iWidth;
				}
			}

		// Generate position data for columns
		iColData[0][EColDataPosX] = 0;	
		// Each column starts after the previous one plus the gap: widths 40 and 60 with gap 33
		// give X 0 and 73.
		for (int i=1;i<iColData.length;i++)
			{
			iColData[i][EColDataPosX] = (short)(iColData[i-1][EColDataPosX]+
				iColData[i-1][EColDataWidth]+iColSpace);
			}

		// This also resets the active and first visible rows to 0.
		SetHeight(iHeight, true);

		if (((iFlags)&KFlgVCentre)!=0)
			{
			// Recalculate if can be additionally vertically centered
			int reqHeight = iHeight;
			int contentHeight = GetContentHeight();
			// Content height includes a trailing row space, so centring only happens when the box
			// is taller than all rows.
			if (reqHeight > contentHeight)
				{
				iPosY += (reqHeight-contentHeight)/2;
				iHeight = contentHeight;
				}
			}
		}


	/**
	 * The last visible row needs no space below it. With row height 12 and space 4, a height of
	 * 108 fits 108/16 = 6 rows plus one more, since 96+12 <= 108. aAlign trims the height to
	 * 7*16-4 = 108.
	 */
	public void SetHeight(int aHeight, boolean aAlign)
		{
		iHeight = aHeight;
		// Calculate how many rows fit into the height
		iRowVisibleCnt = iHeight/(iRowHeight+iRowSpace);
		if ((iRowVisibleCnt*(iRowHeight+iRowSpace))+iRowHeight <= iHeight)
			{
			iRowVisibleCnt++;
			}
		iRowFirstVisible = 0;
		iRowActId = 0;
		if (aAlign)
			{
			// Trim the height to the visible rows
			iHeight = iRowVisibleCnt*(iRowHeight+iRowSpace);
			iHeight -= iRowSpace;
			}
		}
	
	public int Height()
	{
        return iHeight;
	}
	
	/**
	 * Without KColFlgLenInPixels the width is the widest character allowed by the content flags
	 * times aMaxContentLen. With both flags, the wider of the two is used; with neither, the width
	 * is 0. The result is stored as a short.
	 */
	public void SetColumn(int aColId,int aMaxContentLen,int aFlags)
		{
            int colW = 0;

            if (((aFlags)&KColFlgConNumbers)!=0)
                {
                colW = iFont.iMaxNumChrWidth;
                }

            if (((aFlags)&KColFlgConText)!=0)
                {
                if (colW < iFont.iMaxTxtChrWidth)
                    {
                    colW = iFont.iMaxTxtChrWidth;
                    }
                }

            if ((aFlags&KColFlgLenInPixels)==0)
                {
                // Length was specified in characters
                colW *= aMaxContentLen;
                }
                else
                {
                // Length was specified in pixels
                colW = aMaxContentLen;
                }

            iColData[aColId][EColDataWidth] = (short)colW;
            // Store the column flags for alignment when painting
            iColData[aColId][EColDataFlags] = (short)aFlags;
		}


		public void SetRows(int aRowHeight,int aRowSpace,int aActRowColor)
		{
		iRowHeight = aRowHeight;
		iRowSpace = aRowSpace;
		iRowActColor = aActRowColor;
		}

		public void SetCell(int aColId,int aRowId,String aText)
		{
		iCellTxt[aColId][aRowId] = aText;
		iFlags|= KFlgRedraw;
		}

		public void SetCell(int aColId,int aRowId,Image aImage)
		{
		iCellImg[aColId][aRowId] = aImage;
		iFlags|= KFlgRedraw;
		}

		/**
		 * Scrolls the window just enough to show the row: with 5 visible rows, first row 0 and
		 * active row 7, the first row becomes 3. aRowId is not range checked.
		 */
		public void SetActRow(int aRowId)
		{
		iRowActId = aRowId;

		if (iRowActId < iRowFirstVisible)
			{
			iRowFirstVisible = iRowActId;
			}
		else if (iRowActId >= (iRowFirstVisible+iRowVisibleCnt))
			{
			iRowFirstVisible = iRowActId-iRowVisibleCnt+1;
			}
		iFlags|= KFlgRedraw;
		}

		public int ActRow()
		{     
        return iRowActId;
		}

		/**
		 * When both content flags are set only text widths are measured. The row count comes from
		 * iCellTxt.
		 */
		public int GetReqColWidth(int aColId)
		{
		int colW = 0;
		for (int rowId=iCellTxt[0].length;rowId-- != 0;)
			{
			if ((iFlags&KFlgContainText)!=0)
				{
				if (iCellTxt[aColId][rowId] != null)
					{
					int w = iFont.GetTextWidth(iCellTxt[aColId][rowId]);
					if (w > colW)
						{
						colW = w;
						}
					}
				}
			else if ((iFlags&KFlgContainImages)!=0)
				{
				if (iCellImg[aColId][rowId] != null)
					{
					int w = iCellImg[aColId][rowId].getWidth();
					if (w > colW)
						{
						colW = w;
						}
					}
				}
			}
		return colW;
		}

		/**
		 * The largest of the font height and every image height in the table.
		 */
		public int GetReqRowHeight()
		{
		int rowH = 0;

		if ((iFlags&KFlgContainText)!=0)
			{
			rowH = iFont.iHeight;
			}

		if ((iFlags&KFlgContainImages)!=0)
			{
			// The same procedure like GetReqColWidth
			int colId = iCellImg.length;
			while (colId-- != 0)
				{
				int rowId = iCellImg[0].length;
				while (rowId-- != 0)
					{
					if (iCellImg[colId][rowId] != null)
						{
						int h = iCellImg[colId][rowId].getHeight();
						if (h > rowH)
							{
							rowH = h;
							}
						}
					}
				}
			}
		return rowH;
		}


	public int GetContentHeight()
		{
		return iCellTxt[0].length*(iRowHeight+iRowSpace);
		}
	
	public boolean CanScrollUp()
		{
		return iRowFirstVisible != 0;
		}

	public boolean CanScrollDown()
		{
		return (iRowFirstVisible+iRowVisibleCnt) < iCellTxt[0].length;
		}
	
	/**
	 * Reads one direction per call, with bit 1 before 2, 4 and 8. A held key repeats every
	 * KNextKeyDelay calls; a different key acts at once; releasing all keys clears the delay.
	 */
	public int Process()
		{
		int res = 0;

		if (iNextKeyDelay != 0)
			{
			iNextKeyDelay--;
			}

		if ((Engine.iCtrlKeyP&1)!=0)
			{
			if (iNextKeyDelay == 0 || 
				iLastKeyDown != 1)
			{
            iNextKeyDelay = KNextKeyDelay;
            iLastKeyDown = 1;

            if (((iFlags)&KFlgStyleRowSelect)!=0)
                {
                // Scroll rows
                if ((iRowActId+1) < iCellTxt[0].length)
                    {
                    SetActRow(iRowActId+1);
                    res = EResActRowChanged;
                    }
                }
            else
                {
                // Scroll window
                if ((iRowFirstVisible+iRowVisibleCnt) < 
                    iCellTxt[0].length)
                    {
                    iRowFirstVisible=iRowFirstVisible+1;
                    iFlags |= KFlgRedraw;
                    res= EResActRowChanged;
                    }
                }
			}
		}
	else if ((Engine.iCtrlKeyP&2)!=0)
		{
		if (iNextKeyDelay == 0 || 
			iLastKeyDown != 2)
			{
            iNextKeyDelay = KNextKeyDelay;
            iLastKeyDown = 2;

            if (((iFlags)&KFlgStyleRowSelect)!=0)
                {
                // Scroll rows
                if (iRowActId != 0)
                    {
                    SetActRow(iRowActId-1);
                    res = EResActRowChanged;
                    }
                }
            else
                {
                // Scroll window
                if (iRowFirstVisible != 0)
                    {
                    iRowFirstVisible=iRowFirstVisible-1;
                    iFlags |= KFlgRedraw;
                    res= EResActRowChanged;
                    }
                }
			}
		}
	else if ((Engine.iCtrlKeyP&4)!=0)
		{
		if (iNextKeyDelay == 0 || 
			iLastKeyDown != 4)
			{
            iNextKeyDelay = KNextKeyDelay;
            iLastKeyDown = 4;
            res= EResMoveLeft;
			}
		}
	else if ((Engine.iCtrlKeyP&8)!=0)
		{
		if (iNextKeyDelay == 0 || 
			iLastKeyDown != 8)
			{
            iNextKeyDelay = KNextKeyDelay;
            iLastKeyDown = 8;
            res= EResMoveRight;
			}
		}
	else
		{
		iNextKeyDelay = 0;
		}

	return res;
	}
	

	/**
	 * Draws only after a change requested a redraw, and clears the request first.
	 */
	public void Paint(Graphics aG)
		{
		if ((iFlags&KFlgRedraw)!=0)
			{
			iFlags = iFlags&~KFlgRedraw;

			int y = iPosY;
			int rowLId = iRowFirstVisible+iRowVisibleCnt-1;
			// Centres font glyphs within the row height.
			int txtOffset = (iRowHeight-iFont.iHeight)/2;
			if (rowLId >= iCellTxt[0].length)
				{
				// The last row is not full
				rowLId = iCellTxt[0].length-1;
				}

			// Only rows inside the visible window are drawn.
			for (int rowId=iRowFirstVisible;rowId<=rowLId;rowId++)
				{
				if (rowId == iRowActId && 
					 ((iFlags&KFlgStyleRowSelect)!=0))
					{
					
					aG.setClip(iPosX,y,iWidth,iRowHeight);
					// Draw the row in the special color
					aG.setColor(iRowActColor);
					aG.fillRect(iPosX,y,iWidth,iRowHeight);
					}

				for (int colId=0;colId<iColData.length;colId++)
					{
					int x = iColData[colId][EColDataPosX]+iPosX;
					int colFlags = iColData[colId][EColDataFlags];

					// Text wins over images: an image is drawn only where the text cell is empty
					// or text is off.
					if (((iFlags&KFlgContainText)!=0) &&
						iCellTxt[colId][rowId] != null)
						{
						if ((colFlags&(KColFlgPosRight|KColFlgPosCentre))!=0)
							{
							// Right alignment uses the whole free width, centring half of it:
							// column 60 and text 20 give 40 or 20. Centre wins if both flags are
							// set.
							int offset = (iColData[colId][EColDataWidth]-
								iFont.GetTextWidth(iCellTxt[colId][rowId]));

							if ((colFlags&KColFlgPosCentre)!=0)
								{
								offset /= 2;
								}
							x+= offset;
							}
						iFont.DrawText(aG,x,y+txtOffset,iCellTxt[colId][rowId]);
						}
					else if ((iFlags&KFlgContainImages)!=0)
						{
						Image img = iCellImg[colId][rowId];
						if (img != null)
							{
							if ((colFlags&(KColFlgPosRight|KColFlgPosCentre))!=0)
								{
								int offset = (iColData[colId][EColDataWidth]-
									img.getWidth());

								if ((colFlags&KColFlgPosCentre)!=0)
									{
									offset /= 2;
									}
								x+= offset;
								}
                        Engine.BitBlt(img,aG,x,y+
							(iRowHeight-img.getHeight())/2);
							}
						}
					}
				// Rows are spaced by height plus row space, matching SetHeight.
				y += iRowHeight+iRowSpace;
				}
			}
		}
	}
