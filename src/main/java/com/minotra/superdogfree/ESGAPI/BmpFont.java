/*
 * Draws and measures text from a single-row glyph strip image, where each supported character maps
 * to an x offset and a width in the strip. The constructor reorders the glyph tables by character
 * so lookups can binary-search iSupChar, and records the widest digit and non-digit glyphs. A
 * separate fast-number path skips the lookup: digits are stored as byte indices into the width and
 * position tables, built by ConvertNum2FastNumFontArray and then measured or drawn by the matching
 * methods.
 */
package com.minotra.superdogfree.ESGAPI;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BmpFont
    {
    /**
     * A backslash marks a formatting pair; it and the character after it are skipped when
     * measuring and drawing.
     */
    public static final char KChrFormat='\\';
    public Image iImg;
    public int iHeight;
    public int iHSpacing;

    public short[] iSupChar;
    public short[] iSupCharXPos;
    public byte[]  iSupCharWidth;

    public int iMaxTxtChrWidth;
    public int iMaxNumChrWidth;
    
    public BmpFont(Image aImg, short[] aSupChar, short[] aSupCharXPos, byte[] aSupCharWidth, int aHSpacing, boolean aFastNumFont)
        {
        iImg=aImg;
        iHeight=iImg.getHeight();
        iHSpacing=aHSpacing;

        iSupChar=aSupChar;
        iSupCharXPos = aSupCharXPos;
        iSupCharWidth=aSupCharWidth;

        iMaxTxtChrWidth=iMaxNumChrWidth=0;
        if(!aFastNumFont)
            {
            int i;
            // The returned index array permutes positions and widths so that entry i of each table
            // describes the same character as iSupChar[i]; copies are taken first because the
            // tables are rewritten in place.
            short[] sortIndex=Engine.SortArray(aSupChar, true);

            i=sortIndex.length;
            short[] xPos=new short[i];
            byte[] width=new byte[i];
            System.arraycopy(aSupCharXPos, 0, xPos, 0, i);
            System.arraycopy(aSupCharWidth, 0, width, 0, i);
            while(i-->0)
                {
                iSupCharXPos[i]=xPos[sortIndex[i]];
                iSupCharWidth[i]=width[sortIndex[i]];
                }

            for(i=iSupChar.length; i-->0;)
                {
                int w=iSupCharWidth[i];
                int chr=iSupChar[i];
                // Characters 0x30 to 0x39 are the digits '0' to '9'; all other characters count
                // towards the text width maximum.
                if((chr<0x30) || (chr>0x39))
                    {
                    if(w>iMaxTxtChrWidth)
                        iMaxTxtChrWidth=w;
                    }
                else
                    {
                    if(w>iMaxNumChrWidth)
                        iMaxNumChrWidth=w;
                    }
                }
            }
        else // assume iSupChar.length==10 and from 0x30 to 0x39 (ascending order)
            {
            for(int i=iSupCharWidth.length; i-->0;)
                {
                if(iSupCharWidth[i]>iMaxNumChrWidth)
                    {
                    iMaxNumChrWidth=iSupCharWidth[i];
                    }
                }
            }
        }

    public int GetCharWidth(char aChar)
        {
        int width=0;
        // Unsupported characters give width 0.
        int i=Engine.BinarySearchA(iSupChar, (short)aChar);
        if(i>=0)
            {
            width=iSupCharWidth[i];
            }
        return width;
        }

    public int GetTextWidth(String aText)
        {
        return GetTextWidth(aText, 0, aText.length());
        }

    public int GetTextWidth(String aText, int aFrom, int aLen)
        {
    	int clrW=0;
        for(short ch; aLen-->0; )
            {
            if((ch=(short)aText.charAt(aFrom++))==KChrFormat)
                {
                aFrom++;
                aLen--;
                }
            else
                {
                int id=Engine.BinarySearchA(iSupChar, ch);
                if(id>=0)
                    clrW+=iSupCharWidth[id]+iHSpacing;
                }
            }
        // The spacing after the last glyph is removed: widths 5 and 6 with spacing 1 give 6 + 7 -
        // 1 = 12, and an empty string gives -iHSpacing.
        return clrW-iHSpacing;
        }

    public int DrawText(Graphics aG, int aX, int aY, String aText)
        {
        return DrawText(aG, aX, aY, aText, 0, aText.length());
        }

    public int DrawText(Graphics aG, int aX, int aY, String aText, int aFrom, int aLen)
        {
        // The clip is read at entry and restored at the end, so the caller gets its own clip back
        // after the blits.
        int cY=aG.getClipY(), cH=aG.getClipHeight(), cX=aG.getClipX(), cW=aG.getClipWidth();
        for(short ch; aLen-->0; )
            {
            if((ch=(short)aText.charAt(aFrom++))==KChrFormat)
                {
                aFrom++;
                aLen--;
                }
            else
                {
                int id=Engine.BinarySearchA(iSupChar, ch);
                if(id>=0)
                    {
                    int s=iSupCharWidth[id];
                    if(ch!=0x20) // whitespace
                        Engine.BitBlt(iImg, aG, iSupCharXPos[id], 0, s, iHeight, aX, aY);
                    aX+=(s+iHSpacing);
                    }
                }
            }
        aG.setClip(cX, cY, cW, cH);
        // The returned x lies past the last glyph plus one spacing, ready for a following call.
        return aX;
        }
    
    public static void ConvertNum2FastNumFontArray(int aValue, byte[] aArray, int aOffset)
        {
        // Digits are stored least significant first from aOffset+1, and element 0 receives aOffset
        // plus the digit count: 305 with offset 0 gives 5, 0, 3 at indices 1 to 3 and 3 at index
        // 0.
        int i=1;
        do
            {
            aArray[aOffset+i++]=(byte)(aValue%10);
            }
        while((aValue/=10)!=0);
        aArray[0]=(byte)(aOffset+i-1);
        }
    
    public int GetFastNumFontArrayWidth(byte[] aArray)
        {
        int clrW=0;
        // Counts down from element 0's value, visiting the digit slots from the highest index to
        // index 1.
        for(int i=aArray[0]; i-->0;)
            {
            clrW+=(iSupCharWidth[aArray[1+i]]+iHSpacing);
            }
        return clrW-iHSpacing;
        }
    
    public void DrawArrayWithFastNumFont(Graphics aG, int aX, int aY, byte[] aArray)
        {
        // Draws from index aArray[0] down to 1, so the 305 example appears on screen as 3, 0, 5.
        for(int i=aArray[0]; i!=0;)
            {
            int chr=aArray[i--];
            int chrW=iSupCharWidth[chr];
            if(chr!=0x0D) // WARNING: new line symbol
                Engine.BitBltWithClipping(iImg, aG, iSupCharXPos[chr], 0, chrW, iHeight, aX, aY);
            aX+=(chrW+iHSpacing);
            }
        }
    

    }
