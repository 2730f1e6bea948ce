package com.minotra.superdogfree.ESGAPI;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Layer drawn through an off-screen ring buffer slightly larger than the viewport. A scroll of up
 * to one tile per axis redraws only the entering column or row; a bigger jump rebuilds the whole
 * buffer. Sublayer 0 is the bottom, and higher ids draw over it.
 */
public class TiledLayer2 extends Layer{
	/** Mapa de tiles que define el nivel */
	private byte[][] iLayerMap;	
	
	/** imagen con todos los tiles */
	public Image iTileSet;

	/** Columnas y filas en el mapa de tiles */	
	public int iColCnt, iRowCnt;

	/** Tamaño de cada celda (tile) en pixeles */	
	public int iTileWidth,iTileHeight;
	
	/** Tamaño total en pixeles del mapa de tiles */
	public int iWidth,iHeight;
	/** posicion y en el mapa para que empiece a pintar */
	public int iX,iY;
	
	public int iBckColor;
	
	public boolean iVisible=true;
	
	private int iVPWidth, iVPHeight, iBufW, iBufH;
	public Image iBufImg;
	public Graphics iBufGfx;
	public boolean iBufReady;
	
	private int iBufX, iBufY;
	private int iBufMapX, iBufMapY;
	
	private int[] iLayerPosY;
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
		
		// Arrays are reallocated only when the sublayer count changes. With the same count, the
		// sublayer maps already set are kept.
		if (iLayerMap == null || aSubLayerCnt != iLayerMap.length) {
			iLayerMap = new byte[aSubLayerCnt][];	
	
			iLayerMapDatOffset = new int[aSubLayerCnt];
			iLayerMapDatPos = new int[aSubLayerCnt];
			iLayerPosY = new int[aSubLayerCnt];			
			iLayerRowCnt = new int[aSubLayerCnt];			
		}
	}
	private int iTilesPerRow;
	/**
	 * Call after Initialize, because the pixel size uses iColCnt and iRowCnt.
	 */
	public void SetTileSet(Image aImg, int aTileWidth, int aTileHeight) {
		iTileSet = aImg;
		iTilesPerRow = aImg.getWidth() / aTileWidth;
		iTileWidth = aTileWidth;
		iWidth = iColCnt * iTileWidth;
		iTileHeight = aTileHeight;
		iHeight = iRowCnt * iTileHeight;
	}
	public void SetViewPort(int aBufWidth,int aBufHeight,int aBckColor){
		if (iVPWidth != aBufWidth || iVPHeight != aBufHeight) {
			iVPWidth = aBufWidth;
			iVPHeight = aBufHeight;
			// One spare tile per axis, plus one more for a partial tile. Width 176 with 16 px
			// tiles gives 12 tiles (192 px); width 180 gives 13 tiles (208 px).
			iBufW = aBufWidth / iTileWidth + 1;
			if (aBufWidth % iTileWidth != 0) ++iBufW;
			iBufH = aBufHeight / iTileHeight + 1;
			if (aBufHeight % iTileHeight != 0) ++iBufH;
			iBufImg=null;
			iBufGfx=null;			
			// The buffer image is recreated only when the viewport size changes.
			iBufImg = Image.createImage(iBufW*=iTileWidth,iBufH*=iTileHeight);
			iBufGfx = iBufImg.getGraphics();
		}

		//Clear the buffer Graphics
		iBufGfx.setColor(aBckColor);							
		iBufGfx.setClip(0,0,iBufW,iBufH);
		iBufGfx.fillRect(0,0,iBufW,iBufH);
		//Next time I paint the Layer I will have to 
		//Draw the buffer
		iBufReady=false;
	}
	
	public void SetSubLayer(int aSubLayerId, int aRowPos, int aRowCnt, byte[] aTiledMap) {
		iLayerMap[aSubLayerId] = aTiledMap;
		// A sublayer's data starts at map row aRowPos. CopyTiles subtracts this offset and skips
		// cells outside the sublayer's array.
		iLayerMapDatOffset[aSubLayerId] = iColCnt * aRowPos;
		iLayerPosY[aSubLayerId] = aRowPos;
		iLayerRowCnt[aSubLayerId] = aRowCnt;
	}

	public void paint(Graphics aG) {
		int mapX,mapY;		
		if (!iVisible) return;//do not render anything

		mapX = iX<0?-iX:iX;			
		mapY = iY<0?-iY:iY;			

		// iBufMapX and iBufMapY hold the tile-aligned offset the buffer starts at, with the same
		// sign as iX and iY.
		if(iBufReady && (iLastX!=iX || iLastY!=iY)){
			int refillFlgs=0;
			int bufxpos,bufypos;
			bufxpos=bufypos=0;
			
			if(iLastX>iX){//Refill Right ->
				// The view has moved one full tile past the buffered start, so one new column
				// enters. Two tiles or more force a full refill.
				if(iBufMapX-iTileWidth>=iX){
					if(iBufMapX-(iTileWidth*2)>=iX){
						iBufReady=false;
					}else{
						refillFlgs|=REFILL_RIGHT;
						iBufMapX-=iTileWidth;
						// The slot at the ring origin is reused for the new column, and the origin
						// advances, wrapping at iBufW.
						bufxpos=iBufX;
						if((iBufX+=iTileWidth)==iBufW){
							iBufX=0;
						}
					}
				}
			}else if(iX>iBufMapX){//Refill Left <-
				if(iX-iTileWidth>=iBufMapX){
					iBufReady=false;
				}else{
					refillFlgs|=REFILL_LEFT;
					iBufMapX+=iTileWidth;						
					if((iBufX-=iTileWidth)<0){
						iBufX=iBufW-iTileWidth;							
					}
					bufxpos=iBufX;
				}
			}
			//a jump too big in any direction forces a full refill
			if(iBufReady){
				if(iLastY>iY){//Refill Down \/					
					if(iBufMapY-iTileHeight>=iY){
						if(iBufMapY-(iTileHeight*2)>=iY){
							iBufReady=false;
						}else{
							refillFlgs|=REFILL_DOWN;
							iBufMapY-=iTileHeight;
							bufypos=iBufY;
							if((iBufY+=iTileHeight)==iBufH){
								iBufY=0;
							}
						}
					}
				}else if(iY>iBufMapY){//Refill Up /\					
					if(iY-iTileHeight>=iBufMapY){
						iBufReady=false;
					}else{
						refillFlgs|=REFILL_UP;
						iBufMapY+=iTileHeight;
						if((iBufY-=iTileHeight)<0){
							iBufY=iBufH-iTileHeight;							
						}
						bufypos=iBufY;
					}
				}
			}
			if(iBufReady && refillFlgs!=0){
				//There is a portion that must be painted into the buffer
				int mapx2bufx = mapX/iTileWidth;
				int mapy2bufy = mapY/iTileHeight;				
				int map2datoffset = mapx2bufx + iColCnt * mapy2bufy;					
				//number of cols that fit into the buffer depending of his current x value
				int cntFlgBufColCnt = (iBufW / iTileWidth);
				int cntFlgBufRowCnt = (iBufH / iTileHeight);
				//Rreduce the number of cols in function of the number of cols in the data layer
				cntFlgBufColCnt = mapx2bufx + cntFlgBufColCnt <= iColCnt?cntFlgBufColCnt:(iColCnt-mapx2bufx);
				//Rreduce the number of rows in function of the number of rows in the data layer
				cntFlgBufRowCnt = mapy2bufy + cntFlgBufRowCnt <= iRowCnt?cntFlgBufRowCnt:(iRowCnt-mapy2bufy);
				
				if((refillFlgs&(REFILL_RIGHT|REFILL_LEFT))!=0){
					if((refillFlgs&REFILL_LEFT)!=0){
						CopyTiles(bufxpos,iBufY, 1, cntFlgBufRowCnt, map2datoffset);
					}else{
						// The entering column is the last buffered column.
						CopyTiles(bufxpos,iBufY, 1, cntFlgBufRowCnt, map2datoffset+(cntFlgBufColCnt-1));						
					}
				}
				if((refillFlgs&(REFILL_UP|REFILL_DOWN))!=0){
					if((refillFlgs&REFILL_UP)!=0){
						CopyTiles(iBufX,bufypos, cntFlgBufColCnt, 1, map2datoffset);
					}else{
						CopyTiles(iBufX,bufypos, cntFlgBufColCnt, 1, map2datoffset+iColCnt*(cntFlgBufRowCnt-1));						
					}
				}
			}	
		}
		if(!iBufReady){
			FillBuffer();
		}
		
		// The source point is the ring origin plus the sub-tile scroll.
		int bufX = iBufX+mapX%iTileWidth;
		int bufY = iBufY+mapY%iTileHeight;
				
		//Calculate how much is matching
		int copyW=0;
		int copyH=0;
		int leftOvertW=0;
		int leftOvertH=0;

		// The view can wrap past the buffer edge, so up to four rectangles are copied. For
		// example, iBufW 192, bufX 40 and a view 176 px wide copy 152 px from x=40, then 24 px
		// from x=0.
		if((iVPWidth+bufX)>iBufW){//Copy is wrapping 
			copyW=iBufW-bufX;
			leftOvertW=iVPWidth-copyW;
		}else{
			copyW=iVPWidth;
		}
		if((iVPHeight+bufY)>iBufH){//Copy is wrapping 
			copyH=iBufH-bufY;
			leftOvertH=iVPHeight-copyH;
		}else{
			copyH=iVPHeight;
		}
		// The view is drawn at the origin of the caller's current clip.
		int fx = aG.getClipX();
		int fy = aG.getClipY();
		int fw = aG.getClipWidth();
		int fh = aG.getClipHeight();

		int ox=fx;
		int oy=fy;		

		Engine.BitBlt(iBufImg,aG,bufX,bufY, copyW, copyH, fx, fy);
		
		if(leftOvertW!=0){//Rest of the buffer horizontal
			fx+=copyW;
			Engine.BitBlt(iBufImg,aG,0,bufY, leftOvertW, copyH, fx, fy);
		}
		if(leftOvertH!=0){//Rest of the buffer Vertical
			fx=ox;
			fy+=copyH;
			Engine.BitBlt(iBufImg,aG,bufX,0, copyW, leftOvertH, fx, fy);
			if(leftOvertW!=0){//Rest of the buffer both directions
				fx+=copyW;
				Engine.BitBlt(iBufImg,aG,0,0, leftOvertW, leftOvertH, fx, fy);
			}
		}
		//Restore Clip
		aG.setClip(ox,oy,fw,fh);
		// Kept so the next paint knows which way the view scrolled.
		iLastX=iX;
		iLastY=iY;
	}
	static private final int REFILL_RIGHT = 1<<0;
	static private final int REFILL_LEFT = 1<<1;
	static private final int REFILL_DOWN = 1<<2;
	static private final int REFILL_UP = 1<<3;
	
	private int iLastX,iLastY;
	
	private int[] iLayerMapDatOffset;
	private int[] iLayerMapDatPos;
	private int[] iLayerRowCnt;

	/**
	 * A negative aTileId leaves the map unchanged and only redraws the cell. The map is updated
	 * even when the layer is invisible; the buffer is updated only when the cell lies inside it.
	 */
	public void UpdateTile(int aX, int aY, int aTileId,int aLayerId) {		
		int pos = aX+iColCnt*aY;

		//Update memory
		if(aTileId >= 0) iLayerMap[aLayerId][pos - iLayerMapDatOffset[aLayerId]] = (byte)aTileId;
		
		
		if (!iVisible) return;//skip if invisible
		//Check if it is on screen
		int mapX = Math.abs(iBufMapX);			
		int mapY = Math.abs(iBufMapY);	

		if(aX*iTileWidth>=mapX&&aY*iTileHeight>=mapY&&aX*iTileWidth<mapX+iBufW&&aY*iTileHeight<mapY+iBufH){
			//It have to be updated Buffer and in Screen
			int bufxpos=iBufMapX+iBufX+aX*iTileWidth;
			if(bufxpos>=iBufW){
				bufxpos-=iBufW;
			}
			int bufypos=iBufMapY+iBufY+aY*iTileHeight;
			if(bufypos>=iBufH){
				bufypos-=iBufH;
			}
			CopyTiles(bufxpos,bufypos, 1,1,pos);
		}					
	}
	/**
	 * aCnt and aRows are counted down in do-while loops, so each must be at least 1. Columns and
	 * rows wrap at the buffer edges.
	 */
	private void CopyTiles(int aBufX, int aBufY, int aCnt, int aRows,int aMap2Data) {
		
		//Number of Sublayers			
		int subLayerId=iLayerMap.length;
		int tileId;
		while(subLayerId!=0){
			iLayerMapDatPos[--subLayerId]=aMap2Data-iLayerMapDatOffset[subLayerId];
		}
		int cnt,bxpos,pos;
		do{
			for(subLayerId=0;subLayerId<iLayerMap.length;subLayerId++){
				pos=iLayerMapDatPos[subLayerId];
				cnt=aCnt;
				bxpos=aBufX;
				if (!(pos < 0 || pos >= iLayerMap[subLayerId].length)) {
					do{
						iBufGfx.setClip(bxpos, aBufY, iTileWidth, iTileHeight);							
						tileId = iLayerMap[subLayerId][pos++];
						if (tileId != 0) {
							int avX = bxpos - (((tileId - 1) % iTilesPerRow) * iTileWidth);
							int avY = aBufY - (((tileId - 1) / iTilesPerRow) * iTileHeight);							
							iBufGfx.drawImage(iTileSet, avX, avY,Graphics.LEFT | Graphics.TOP);
						}else if(subLayerId==0){
							//In order to avoid artifacts (when we have no tile id) we clean the image in the lowest layer
							iBufGfx.fillRect(bxpos, aBufY, iTileWidth, iTileHeight);
						}
						if ((bxpos += iTileWidth) == iBufW) {
							bxpos = 0;
						}
					}while(--cnt!=0);
				}else{
					//Clean the Image for that subLayer
					if(subLayerId==0){
						do{	
							iBufGfx.setClip(bxpos, aBufY, iTileWidth, iTileHeight);							
							iBufGfx.fillRect(bxpos, aBufY, iTileWidth, iTileHeight);
							if ((bxpos += iTileWidth) == iBufW) {
								bxpos = 0;
							}
						}while(--cnt!=0);
					}
				}
				// Every sublayer advances one map row per buffer row, even when its cell was out
				// of range.
				iLayerMapDatPos[subLayerId]+=iColCnt;
			}
			if((aBufY += iTileHeight) == iBufH) {
				aBufY = 0;
			}				
		}while(--aRows!=0);
		iBufGfx.setClip(0,0,iBufW,iBufH);						
	}

	private void FillBuffer() {
		 iBufReady=true;

		int FillCols,FillRows;
		int restX = 0;
		int restY = 0;
		int mapX = Math.abs(iX);
		// Columns are filled only up to the map edge, with a partial tile rounded up. For example,
		// iWidth 320, mapX 150 and iBufW 192 leave 170 px, which is 10 tiles + 1 = 11 columns.
		if(iBufW+mapX<=iWidth){
			FillCols = iBufW / iTileWidth;	
		}else{
			restX = iWidth - mapX;
			FillCols = (iWidth-mapX) / iTileWidth +((restX % iTileWidth )!= 0?1:0);
		}
		int mapY = Math.abs(iY);
		if(iBufH+mapY<=iHeight){
			FillRows = iBufH / iTileHeight;	
		}else{			
			restY = iHeight - mapY;
			FillRows = (iHeight-mapY) / iTileHeight +((restY % iTileHeight )!= 0?1:0);
		}
		// A full fill restarts the ring at the buffer origin.
		iBufX=0;
		iBufY=0;
		
		CopyTiles(iBufX,iBufY,FillCols, FillRows,(mapX/iTileWidth) + iColCnt * (mapY/iTileHeight));
		//Calculate BufMapX and BufMapY in function of iY and iX
		iBufMapX = - ((Math.abs(iX)/iTileWidth)*iTileWidth);

		iBufMapY = - ((Math.abs(iY)/iTileHeight)*iTileHeight);

		iLastX=iX;
		iLastY=iY;
	}
	
}
