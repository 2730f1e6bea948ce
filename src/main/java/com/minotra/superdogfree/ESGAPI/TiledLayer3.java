package com.minotra.superdogfree.ESGAPI;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Multi-sublayer tile layer drawn straight to the target each frame, without a buffer. Map bytes
 * use the same coding as TiledLayer1: 0 is empty, and negative values go through iAnimTiles.
 */
public class TiledLayer3 extends Layer{
	/** Mapa de tiles que define el nivel */
	private byte[][] iLayerMap;	
	protected byte[] iAnimTiles;	
	public Image iTileSet;

	/** Columnas y filas en el mapa de tiles */	
	public int iColCnt,iRowCnt;

	/** Tamaño de cada celda (tile) en pixeles */	
	public int iTileWidth,iTileHeight;
	
	/** Tamaño total en pixeles del mapa de tiles */
	public int iWidth,iHeight;
	/** posicion y en el mapa para que empiece a pintar */
	public int iX,iY;
	
	public boolean iVisible=true;
	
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
	public boolean isVisible(){
		return iVisible;
	}
	public void setVisible(boolean aVisible){
		iVisible=aVisible;
	}
	public void move(int aX, int aY) {
		this.iX += aX;
		this.iY += aY;		
	}
	public void setPosition(int aX, int aY) {
		this.iX = aX;
		this.iY = aY;		
	}


	public void Initialize(int aColumn, int aRow,int aSubLayerCnt) {
		iColCnt = aColumn;
		iRowCnt = aRow;	

		// Arrays are reallocated only when the sublayer count changes; otherwise the existing maps
		// are kept.
		if (iLayerMap == null || aSubLayerCnt != iLayerMap.length) {
			iLayerMap = new byte[aSubLayerCnt][];	
			iLayerMapDatOffset = new int[aSubLayerCnt];
			iLayerMapDatPos1 = new int[aSubLayerCnt];
			iLayerMapDatPos2 = new int[aSubLayerCnt];
			iLayerPosY = new int[aSubLayerCnt];			
			iLayerRowCnt = new int[aSubLayerCnt];			
		}
	}
	private int iTilesPerRow;
	/**
	 * Call after Initialize, because the pixel size uses iColCnt and iRowCnt.
	 */
	public void SetTileSet(Image aImg, int aTileWidth, int aTileHeight, byte[] aAnimTiles) {
		iTileSet = null;
		iTileSet = aImg;
		iTilesPerRow = aImg.getWidth() / aTileWidth;
		iAnimTiles = aAnimTiles;
		iTileWidth = aTileWidth;
		iWidth = iColCnt * iTileWidth;
		iTileHeight = aTileHeight;
		iHeight = iRowCnt * iTileHeight;
	}

	public void SetSubLayer(int aSubLayerId, int aRowPos, int aRowCnt, byte[] aTiledMap) {
		iLayerMap[aSubLayerId] = aTiledMap;
		iLayerMapDatOffset[aSubLayerId] = iColCnt * aRowPos;
		iLayerPosY[aSubLayerId] = aRowPos;
		iLayerRowCnt[aSubLayerId] = aRowCnt;
	}

	private int[] iLayerMapDatPos1;
	private int[] iLayerMapDatPos2;
	private int[] iLayerMapDatOffset;
	private int[] iLayerPosY;
	private int[] iLayerRowCnt;
	public void paint(Graphics aG) {
		// calc the maximun area that will be repaint
		int xMin = iVPRc[0];
		int yMin = iVPRc[1];
		int xMax = iVPRc[0] + iVPRc[2];
		int yMax = iVPRc[1] + iVPRc[3];
		boolean isClipSet=false;
		int posx,posy,clpY,clpH,layer;
		int pos = Math.abs(iX/iTileWidth);
		pos+= Math.abs(iY/iTileHeight)*iColCnt;		
		int cntLayerId = iLayerMap.length;
		while(cntLayerId!=0){
			// Each sublayer starts at the top-left visible cell minus its row offset. Pos2 walks
			// across the row one cell at a time; Pos1 keeps the row start and steps by iColCnt.
			iLayerMapDatPos1[--cntLayerId]=iLayerMapDatPos2[cntLayerId] = pos - iLayerMapDatOffset[cntLayerId];
		}
		
		int startX=xMin+iX%iTileWidth;
		posy=yMin+iY%iTileHeight;
		while(posy<yMax){
			clpY=posy>=yMin?posy:yMin;
			clpH=iTileHeight+posy<=yMax?iTileHeight+posy-clpY:yMax-clpY;
			posx=startX;
			while(posx<xMax){
				layer=iLayerMap.length;
				// Sublayers are drawn from the highest id down, so sublayer 0 ends up on top.
				while(--layer>=0){
					// Advanced even for out-of-range cells, which keeps every sublayer on the same
					// column.
					pos = iLayerMapDatPos2[layer]++; 
					if (pos >= 0 && pos < iLayerMap[layer].length) {
						//check what is the tile that must paint
						int c = iLayerMap[layer][pos];
						if (c != 0){//0 is the "invisible" tile
							//Dinamic Tiles								
							if(c < 0){
								c = iAnimTiles[c*-1-1];
							}
							c--;
							//the clip is set once per cell, by the first tile drawn in it
							if(!isClipSet){
								isClipSet=true;
								int clpX=posx>=xMin?posx:xMin;
								aG.setClip(clpX,clpY,iTileWidth+posx<=xMax?iTileWidth+posx-clpX:xMax-clpX,clpH);
							}
							aG.drawImage(
									iTileSet,
									posx - (c % iTilesPerRow) * iTileWidth,
									posy - (c / iTilesPerRow) * iTileHeight,
									(Graphics.TOP | Graphics.LEFT));
						}
					}
				}
				// Reset so the next cell sets its own clip. Cells with nothing to draw leave the
				// clip unchanged.
				isClipSet=false;
				posx+=iTileWidth;
			}
			//Update Pos in all layers
			layer=iLayerMap.length;
			while(--layer>=0){
				iLayerMapDatPos2[layer]=iLayerMapDatPos1[layer]+=iColCnt;
			}
			posy+=iTileHeight;
		}
	}
	
	 
}
