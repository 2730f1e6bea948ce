/*
 * Draws one tile map into the inherited viewport rectangle iVPRc. Each tile is drawn by clipping
 * to its cell and offsetting the whole tileset image. setTileSet must run before loadTiledMap,
 * because the map's pixel size is computed from the tile size. Map bytes use 0 for empty, positive
 * values as 1-based tileset indexes and negative values as indexes into iAnimTiles.
 */
package com.minotra.superdogfree.ESGAPI;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TiledLayer1 extends Layer{
	//non-public attributes
	/** Mapa de tiles que define el nivel */
	protected byte[] iMap;
	/** definicion de los frames de los mapas de tiles */
	protected byte[] iAnimTiles;
	// public attributes
	/** Columnas y filas en el mapa de tiles */
	public int iColCnt, iRowCnt;
	/** Tamaño de cada celda (tile) en pixeles */
	public int iTileWidth, iTileHeight;
	/** Atributos del mapa de tiles*/
	public int iFlags;
	/** factor de movimiento de la capa */
	public int iMoveFactor;
	/** Tamaño total en pixeles del mapa de tiles */
	public int iWidth, iHeight;
	public int iX, iY;
	public boolean iVisible = true;
	/** imagen con todos los tiles */
	public Image iTileSet;
	protected int iTilesPerRow;

	/**
	 * Bit in iFlags; when set, move and setPosition leave iY unchanged.
	 */
	public static final int KFlgLockedOnY=0x1<<0;

	public int getX() {
		return iX;
	}

	public int getY() {
		return iY;
	}

	public int getWidth() {
		return iWidth;
	}

	public int getHeight() {
		return iHeight;
	}
	public boolean isVisible() {
		return iVisible;
	}

	public void setVisible(boolean aVisible) {
		iVisible = aVisible;
	}
	public void move(int aX, int aY) {
		iX += aX;
		if ((iFlags & KFlgLockedOnY) == 0)
			iY += (aY);
	}

	public void setPosition(int aX, int aY) {
		// Scales X by iMoveFactor/32 and keeps the sign, e.g. aX=-10 with factor 64 gives
		// (40*64)>>7=20, so iX=-20.
		int localAX=(aX<0?-aX:aX)<<2;
		localAX=(localAX*iMoveFactor)>>7;
		aX=aX<0?-localAX:localAX;
		iX = aX;
		if ((iFlags & KFlgLockedOnY) == 0)
			iY = aY;
	}

	public void release() {
		iMap = null;
		iTileSet = null;
		iRowCnt = iColCnt = iHeight = iWidth = 0;
	}
	
	public void setTileSet(Image aImg, int aTileWidth, int aTileHeight, byte[] aAnimTiles) {
		iTileSet = null;
		iTileSet = aImg;
		int tilesetWidth = aImg.getWidth();
		iTileWidth = aTileWidth;
		iTilesPerRow = tilesetWidth / aTileWidth;
		iTileHeight = aTileHeight;
		iAnimTiles = aAnimTiles;
	}

	/**
	 * The map is read row-major, and readFully fails if the stream holds fewer than
	 * aColCnt*aRowCnt bytes.
	 */
	public void loadTiledMap(DataInputStream aDIS, int aColCnt, int aRowCnt) throws IOException {
		iMap = null;
		iMap = new byte[aColCnt * aRowCnt];
		aDIS.readFully(iMap);
		iRowCnt = aRowCnt;
		iColCnt = aColCnt;
		iWidth = iTileWidth * this.iColCnt;
		iHeight = iTileHeight * this.iRowCnt;
	}

	public void setAnimatedTile(int aAnimatedTile, byte aStaticTile) {
		iAnimTiles[aAnimatedTile] = aStaticTile;
	}

	public void paint(Graphics aG) {
		// Skips painting when the layer lies wholly above the viewport or starts below its height.
		if (iY + iHeight <= 0 || iVPRc[3] <= iY) return;

		int cTlX = iVPRc[0];
		int cTlY = iVPRc[1];
		int cBrX = iVPRc[0] + iVPRc[2];
		int cBrY = iVPRc[1] + iVPRc[3];
		// Clamps the bottom edge so rows past the map's last row are not drawn.
		if ((cBrY - cTlY) > (iY + iHeight)) cBrY = cTlY + iY + iHeight;
		
		int x = cTlX + iX % iTileWidth;
		int y = cTlY + (iY < 0 ? iY % iTileHeight : iY);
		int off = Math.abs(iX / iTileWidth);
		int map2datoffset = iY < 0 ? Math.abs(iY / iTileHeight) * iColCnt : 0;
        while(y < cBrY) {
        	int xCntFlg = x, offCntFlg = off;
            while(xCntFlg < cBrX) {
            	// Wraps the column index so the map repeats horizontally.
            	if (offCntFlg >= iColCnt)
            		offCntFlg = offCntFlg%(iColCnt);
                int c = iMap[offCntFlg++ + map2datoffset];
                if (c != 0) {
                	if(c < 0){
                		// Negative ids index iAnimTiles, so -1 reads entry 0 and -2 reads entry 1.
                		c = iAnimTiles[c*-1-1];
                	}
                	c = c - 1;
                	// Clips to the part of the cell inside the viewport, so only the chosen tile
                	// of the tileset shows.
                	aG.setClip(xCntFlg >= cTlX ? xCntFlg : cTlX,
                			y >= cTlY ? y : cTlY,
                			(iTileWidth + xCntFlg) <= cBrX? (iTileWidth + xCntFlg - (xCntFlg >= cTlX ? xCntFlg : cTlX)): cBrX - (xCntFlg >= cTlX ? xCntFlg : cTlX),
                			(iTileHeight + y) <= cBrY? (iTileHeight + y - (y >= cTlY ? y : cTlY)):cBrY - (y >= cTlY ? y : cTlY));
                	// With 8 tiles per row, c=10 is column 2, row 1 of the tileset.
                	aG.drawImage(iTileSet,
                			xCntFlg - c % iTilesPerRow * iTileWidth,
                			y - c / iTilesPerRow * iTileHeight,
                			Graphics.TOP | Graphics.LEFT);
                }
                xCntFlg += iTileWidth;
            }
            y += iTileHeight;
            map2datoffset += iColCnt;
        }
	}
}
