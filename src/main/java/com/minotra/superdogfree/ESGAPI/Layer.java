/*
 * Abstract base for anything LayerManager positions and paints; iVPRc is a shared rectangle,
 * indexed by the EVPRc constants, that LayerManager.paint fills with the on-screen viewport before
 * painting any layer.
 */
package com.minotra.superdogfree.ESGAPI;

import javax.microedition.lcdui.Graphics;

public abstract class Layer
    {
    public static final int EVPRcX=0;
    public static final int EVPRcY=1;
    public static final int EVPRcW=2;
    public static final int EVPRcH=3;

    public static int[] iVPRc = new int[4]; 
    
    public abstract int getWidth();
    public abstract int getHeight();
    public abstract int getX();
    public abstract int getY();
    public abstract void setPosition(int aX, int aY);
    public abstract boolean isVisible();
    public abstract void setVisible(boolean aVisible);
    
    public abstract void paint(Graphics aG); // g clipingu nastavenim v layerim manageru na Viewport
    }
