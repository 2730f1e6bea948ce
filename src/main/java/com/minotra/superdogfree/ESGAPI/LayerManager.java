/*
 * Holds an ordered list of layers and paints the visible ones into a fixed-size viewport, whose
 * world position is kept in the static iVWX and iVWY. The list grows in steps of the alignment
 * passed to the constructor. Index 0 is painted last, so it appears on top.
 */
package com.minotra.superdogfree.ESGAPI;

import javax.microedition.lcdui.Graphics;

public class LayerManager 
    {
    protected Layer[] iLayer;
    protected int iLayerCnt;

    protected int iAlignment;

    public static int iVWX;
    public static int iVWY;
    public static int iVWW;
    public static int iVWH;

    public LayerManager(int aLayerAlignment, int aVWWidth, int aVWHeight)
        {
        iAlignment = aLayerAlignment;
        iVWW=aVWWidth;
        iVWH=aVWHeight;
        }

    public void release()
        {
        for(int i=iLayerCnt; i-->0;)
            iLayer[i]=null;
        iLayer=null;
        iLayerCnt=0;
        }

    public void append(Layer aLayer)
        {
        if((iLayer==null) || (iLayerCnt==iLayer.length) )
            {
            // Grows by iAlignment slots at a time.
            Layer[] temp=new Layer[iLayerCnt + iAlignment];
            if(iLayer!=null)
                {
                System.arraycopy(iLayer, 0, temp, 0, iLayerCnt);
                iLayer=null;
                }
            iLayer=temp;
            }
        iLayer[iLayerCnt++]=aLayer;
        }

    public void remove(Layer aLayer)
        {
        for(int i=0; i<iLayerCnt; i++)
            {
            if(iLayer[i]==aLayer)
                {
                // Only the first match is removed; the layers after it shift down one slot.
                System.arraycopy(iLayer, i+1, iLayer, i, --iLayerCnt-i);
                break;
                }
            }
        }

    public void insert(Layer aLayer, int aIndex)
        {
        // append(null) makes room and bumps the count, then the tail shifts right: with 3 layers,
        // inserting at index 1 copies entries 1 and 2 to slots 2 and 3.
        append(null);
        System.arraycopy(iLayer, aIndex, iLayer, aIndex+1, iLayerCnt-1-aIndex);
        iLayer[aIndex]=aLayer;
        }

    public Layer getLayerAt(int aIndex)
        {
        return iLayer[aIndex];
        }

    public int getLayerIndex(Layer aLayer)
        {
        for(int i=iLayerCnt; i-->0;)
            {
            if(iLayer[i]==aLayer)
                return i;
            }
        return -1;
        }

    public int getSize()
        {
        return iLayerCnt;
        }

    
    public boolean isLayerVisible(Layer aLayer)
        {
        int layerXs = aLayer.getX();
        int layerXe = layerXs + aLayer.getWidth();

        int layerY = aLayer.getY();
        int layerYe = layerY + aLayer.getHeight();

        // This is a strict overlap test, so a layer spanning x 10 to 15 is not visible when iVWX
        // is 15.
        return (layerXs < iVWX + iVWW) && (layerXe > iVWX) && (layerY < iVWY + iVWH) && (layerYe > iVWY);

        }

    public void paint(Graphics aG, int aX, int aY)
        {
        Layer.iVPRc[Layer.EVPRcX] = aX;
        Layer.iVPRc[Layer.EVPRcY] = aY;
        Layer.iVPRc[Layer.EVPRcW] = iVWW;
        Layer.iVPRc[Layer.EVPRcH] = iVWH;

        aG.setClip(aX, aY, iVWW, iVWH);
        for(int i=iLayerCnt; i-->0;)
            {
            Layer l = iLayer[i];
            if(l.isVisible())
                {
                int layerX = l.getX();
                int layerXA = layerX - iVWX;
                int layerY = l.getY();
                int layerYA = layerY - iVWY;

                // Each layer is moved to viewport-relative coordinates for its paint call and
                // restored to its world position afterwards; the clip is then reset because the
                // layer's paint may change it.
                l.setPosition(layerXA, layerYA);

                l.paint(aG);

                l.setPosition(layerX, layerY);

                aG.setClip(aX, aY, iVWW, iVWH);
                }
            }
        }

    }
