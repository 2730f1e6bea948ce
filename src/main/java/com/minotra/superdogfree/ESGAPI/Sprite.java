/*
 * Tracks a reference pixel in screen coordinates next to a platform game sprite, and converts
 * between it and the sprite's top-left corner under the current transform. updateRefPixelPos
 * derives the reference pixel after the corner moves (setPosition, defineRefPixel).
 * setRefPixelPosition works the other way, placing the corner from a wanted reference pixel, and
 * setTransform uses it so that flipping leaves the reference pixel in place. Any transform other
 * than the four handled leaves the stored reference pixel untouched and puts the corner at the
 * given point.
 */
package com.minotra.superdogfree.ESGAPI;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps the platform Sprite and keeps its own visibility and reference pixel. TRANS_MIRROR,
 * TRANS_ROT180 and TRANS_MIRROR_ROT180 mirror the X offset, both offsets and the Y offset.
 */
public class Sprite extends Layer 
	{
	private int iTransform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;

	/**
	 * Offsets of the reference pixel from the top-left of the untransformed frame, set by
	 * defineRefPixel.
	 */
	private int iRefPixOffsetX;
	private int iRefPixOffsetY;
	/**
	 * Screen position of the reference pixel, kept in step with the platform sprite's position.
	 */
	private int iRefPixX;
	private int iRefPixY;
	
	/**
	 * Only paint checks this; the platform sprite's own visibility is left as it is.
	 */
	private boolean iIsVisible = true;

    /**
     * Public, so moving it directly skips updateRefPixelPos and leaves iRefPixX and iRefPixY
     * stale.
     */
    public javax.microedition.lcdui.game.Sprite iSprite;

	public Sprite(Image aImg)
		{
		iSprite = new javax.microedition.lcdui.game.Sprite(aImg);
		}

	public Sprite(Image aImg,int aFrameW, int aFrameH)
		{
		iSprite = new javax.microedition.lcdui.game.Sprite(aImg,aFrameW,aFrameH);
		}

	@Override
	public int getX()
		{
		return iSprite.getX();
		}
		
	@Override
	public int getY()
		{
		return iSprite.getY();
		}
		
	@Override
	public int getWidth()
		{
		return iSprite.getWidth();
		}
		
	@Override
	public int getHeight()
		{
		return iSprite.getHeight();
		}

	@Override
	public boolean isVisible()
		{
		return iIsVisible;
		}
	
	@Override
	public void setVisible(boolean aVisible)
		{
		iIsVisible = aVisible;
		}

	@Override
	public void setPosition(int aX, int aY)
		{
		iSprite.setPosition(aX,aY);
		updateRefPixelPos();
		}

	@Override
	public void paint(Graphics aG)
		{
		if (iIsVisible)
			iSprite.paint(aG);
		}
		
	/**
	 * The sprite does not move; only the reference pixel is recomputed from its current corner.
	 */
	public void defineRefPixel(int aX,int aY)
		{
		iRefPixOffsetX = aX;
		iRefPixOffsetY = aY;

		updateRefPixelPos();
		}
	
	public void setRefPixelPosition(int aX,int aY)
		{
		iRefPixX = aX;
		iRefPixY = aY;

		// With width 32 and offset X 5, TRANS_MIRROR and TRANS_ROT180 put the left edge 26 pixels
		// left of the reference pixel.
		if (iTransform == javax.microedition.lcdui.game.Sprite.TRANS_NONE)
			{
			aX -= iRefPixOffsetX;
			aY -= iRefPixOffsetY;
			}
		else if (iTransform == javax.microedition.lcdui.game.Sprite.TRANS_MIRROR)
			{
			aX -= (iSprite.getWidth()-(iRefPixOffsetX+1));
			aY -= iRefPixOffsetY;
			}
		else if (iTransform == javax.microedition.lcdui.game.Sprite.TRANS_ROT180)
			{
			aX -= (iSprite.getWidth()-(iRefPixOffsetX+1));
			aY -= (iSprite.getHeight()-(iRefPixOffsetY+1));
			}
		else if (iTransform == javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180)
			{
			aX -= (iRefPixOffsetX);
			aY -= (iSprite.getHeight()-(iRefPixOffsetY+1));
			}


		iSprite.setPosition(aX,aY);
		}

	private void updateRefPixelPos()
		{
		if (iTransform == javax.microedition.lcdui.game.Sprite.TRANS_NONE)
			{
			iRefPixX = iSprite.getX() + iRefPixOffsetX;
			iRefPixY = iSprite.getY() + iRefPixOffsetY;
			}
		else if (iTransform == javax.microedition.lcdui.game.Sprite.TRANS_MIRROR)
			{
			// For example, corner X 100, width 32 and offset X 5 give a reference X of 100 + 32 -
			// 6 = 126, the same column counted from the right edge.
			iRefPixX = iSprite.getX() + (iSprite.getWidth()-(iRefPixOffsetX+1));
			iRefPixY = iSprite.getY() + iRefPixOffsetY;
			}
		else if (iTransform == javax.microedition.lcdui.game.Sprite.TRANS_ROT180)
			{
			iRefPixX = iSprite.getX() + (iSprite.getWidth()-(iRefPixOffsetX+1));
			iRefPixY = iSprite.getY() + (iSprite.getHeight()-(iRefPixOffsetY+1));
			}
		else if (iTransform == javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180)
			{
			iRefPixX = iSprite.getX() + iRefPixOffsetX;
			iRefPixY = iSprite.getY() + (iSprite.getHeight()-(iRefPixOffsetY+1));
			}
		}

	public int getRefPixelX()
		{
		return iRefPixX;
		}
	public int getRefPixelY()
		{
		return iRefPixY;
		}

	/*
	 * Sets the specified transform to be applied to this Sprite.
	 */
	public void setTransform(int aTransform)
		{
		// iTransform must be set before setRefPixelPosition, which picks its formula from it; that
		// call then moves the corner so the reference pixel keeps its previous screen position.
		iTransform = aTransform;
		iSprite.setTransform(aTransform); 
		// Keep the reference pixel at the same position
		setRefPixelPosition(iRefPixX, iRefPixY);
		}
								  
	public int Transform()
		{
		return iTransform;
		}
	}
