package com.minotra.superdogfree.ESGAPI;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Base of the engines: key state, the background process and the resource and drawing helpers.
 * Key state is static, so it survives a switch of engines.
 */
public abstract class Engine
{
    public static int iCounter;
    /**
     * Non-zero while a background process runs.
     */
    public static int iBckProcessState;
    /**
     * Bits of the keys held: 1 down, 2 up, 4 left, 8 right, 16 fire, 32 left soft, 64 right soft,
     * and KCtrlKeyAny while any key is held.
     */
    public static int iCtrlKeyP;
    /**
     * Raw code of the key held, 0 when none.
     */
    public static int iKeyCode;
    public static int iRAWGfxFileId;
    public static String iPathGfxRes;

    private static final int KCtrlKeyAny = 0x40000000;
    // key codes, each followed by its bit; the touch codes come from the menus' pointer handlers
    private static final int KKeyMap[] = {
        -1, 2, -2, 1, -3, 4, -4, 8, -5, 16, -6, 32, -7, 64,
        9, 2, 15, 1, 11, 4, 13, 8, 12, 16
    };
    // bits and code pressed since the last OnGameLoopEnd
    private static int iCtrlKeyLatch;
    private static int iKeyCodeLatch;

    public Canvas iCanvas;
    public int iState;
    protected int iBckProcessReq;

    public Engine(Canvas aCanvas)
    {
        iCanvas = aCanvas;
    }

    public abstract void OnInitialize(int aPar1, int aPar2) throws IOException;

    public abstract boolean OnGameLoop() throws IOException;

    public abstract void OnPaint(Graphics aG);

    protected abstract void OnBckProcess() throws IOException;

    public abstract void refreshPaint();

    /**
     * Forgets the presses this loop has seen.
     */
    public void OnGameLoopEnd()
    {
        iCtrlKeyLatch = 0;
        iKeyCodeLatch = 0;
    }

    public void OnSuspend()
    {
        iCtrlKeyP = iCtrlKeyLatch = iKeyCode = iKeyCodeLatch = 0;
    }

    public void OnResume()
    {
        iCtrlKeyP = iCtrlKeyLatch = iKeyCode = iKeyCodeLatch = 0;
    }

    public void OnRelease()
    {
    }

    public void OnPointerPress(int aX, int aY)
    {
    }

    public void OnPointerRelease(int aX, int aY)
    {
    }

    private static int GetKeyBit(int aKeyCode)
    {
        for (int i = 0; i < KKeyMap.length; i += 2)
        {
            if (KKeyMap[i] == aKeyCode)
            {
                return KKeyMap[i + 1];
            }
        }
        return 0;
    }

    public void OnKeyPress(int aKeyCode)
    {
        int bit = GetKeyBit(aKeyCode);
        iCtrlKeyP |= bit | KCtrlKeyAny;
        iCtrlKeyLatch |= bit;
        iKeyCode = iKeyCodeLatch = aKeyCode;
    }

    public void OnKeyRelease(int aKeyCode)
    {
        iCtrlKeyP &= ~GetKeyBit(aKeyCode);
        iKeyCode = 0;
        if ((iCtrlKeyP & ~KCtrlKeyAny) == 0)
        {
            iCtrlKeyP = 0;
        }
    }

    /**
     * Whether a key of the mask was pressed since the last OnGameLoopEnd, released or not.
     */
    public static boolean IsCtrlKeyPressed(int aMask)
    {
        return (iCtrlKeyLatch & aMask) != 0;
    }

    /**
     * The code pressed since the last OnGameLoopEnd, else 0.
     */
    public static int GetPressedKeyCode()
    {
        return iKeyCodeLatch;
    }

    /**
     * Runs OnBckProcess on its own thread; iBckProcessState is non-zero until it ends.
     */
    public void StartBckProcess(int aRequest)
    {
        iBckProcessReq = aRequest;
        iBckProcessState = 1;
        new Thread()
        {
            public void run()
            {
                try
                {
                    OnBckProcess();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    iBckProcessState = 0;
                }
            }
        }.start();
    }

    /**
     * Reads a resource named relative to the engine's package.
     */
    protected byte[] ReadResource(String aName) throws IOException
    {
        InputStream is = getClass().getResourceAsStream(aName);
        if (is == null)
        {
            throw new IOException(aName);
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte data[] = new byte[1024];
        for (int n; (n = is.read(data)) > 0;)
        {
            buf.write(data, 0, n);
        }
        is.close();
        return buf.toByteArray();
    }

    /**
     * Joins entries aHeadId and aBodyId of pack iPathGfxRes + iRAWGfxFileId into one PNG. The
     * pack is a sequence of entries, each an int length and that many bytes. aTransform: 0 none,
     * 1 mirrored left-right, 2 flipped top-bottom.
     */
    public Image LoadImg(int aHeadId, int aBodyId, int aTransform) throws IOException
    {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(iPathGfxRes + iRAWGfxFileId));
        byte head[] = null;
        byte body[] = null;
        for (int i = 0; i <= aHeadId || i <= aBodyId; i++)
        {
            byte entry[] = new byte[dis.readInt()];
            dis.readFully(entry);
            if (i == aHeadId)
            {
                head = entry;
            }
            if (i == aBodyId)
            {
                body = entry;
            }
        }
        dis.close();
        byte png[] = new byte[head.length + body.length];
        System.arraycopy(head, 0, png, 0, head.length);
        System.arraycopy(body, 0, png, head.length, body.length);
        Image img = Image.createImage(png, 0, png.length);
        if (aTransform != 0)
        {
            img = Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(), aTransform == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_MIRROR_ROT180);
        }
        return img;
    }

    /**
     * Fills aStrings from dat_X/<aLangId>.txt, one UTF-8 string a line.
     */
    public void LoadStrings(String aLangId, String aStrings[]) throws IOException
    {
        String txt = new String(ReadResource("dat_X/" + aLangId + ".txt"), "UTF-8");
        int pos = 0;
        for (int i = 0; i < aStrings.length && pos < txt.length(); i++)
        {
            int end = txt.indexOf('\n', pos);
            if (end < 0)
            {
                end = txt.length();
            }
            aStrings[i] = txt.substring(pos, end > pos && txt.charAt(end - 1) == '\r' ? end - 1 : end);
            pos = end + 1;
        }
    }

    /**
     * Writes the decimal digits of aValue from aBuf[0], zero-padded to aMaxDigits when
     * aLeadingZeros is set, and returns their count.
     */
    public static int ConvertInt2CharArray(int aValue, char aBuf[], boolean aLeadingZeros, int aMaxDigits)
    {
        int cnt = 0;
        for (int v = aValue; cnt == 0 || v != 0; v /= 10)
        {
            cnt++;
        }
        if (aLeadingZeros && cnt < aMaxDigits)
        {
            cnt = aMaxDigits;
        }
        for (int i = cnt; i-- != 0; aValue /= 10)
        {
            aBuf[i] = (char) ('0' + aValue % 10);
        }
        return cnt;
    }

    /**
     * Draws the whole image, whatever clip an earlier BitBlt left.
     */
    public static void BitBlt(Image aImg, Graphics aG, int aX, int aY)
    {
        BitBlt(aImg, aG, 0, 0, aImg.getWidth(), aImg.getHeight(), aX, aY);
    }

    /**
     * Draws the aW x aH part at aSX, aSY by setting the clip to the target; callers restore it.
     */
    public static void BitBlt(Image aImg, Graphics aG, int aSX, int aSY, int aW, int aH, int aX, int aY)
    {
        aG.setClip(aX, aY, aW, aH);
        aG.drawImage(aImg, aX - aSX, aY - aSY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Like BitBlt, but only inside the current clip, which is restored.
     */
    public static void BitBltWithClipping(Image aImg, Graphics aG, int aSX, int aSY, int aW, int aH, int aX, int aY)
    {
        int cX = aG.getClipX(), cY = aG.getClipY(), cW = aG.getClipWidth(), cH = aG.getClipHeight();
        aG.clipRect(aX, aY, aW, aH);
        aG.drawImage(aImg, aX - aSX, aY - aSY, Graphics.TOP | Graphics.LEFT);
        aG.setClip(cX, cY, cW, cH);
    }

    /**
     * Sorts aArray in place and returns the old index of each new position.
     */
    public static short[] SortArray(short aArray[], boolean aAscending)
    {
        short index[] = new short[aArray.length];
        for (int i = index.length; i-- != 0;)
        {
            index[i] = (short) i;
        }
        for (int i = 1; i < aArray.length; i++)
        {
            short val = aArray[i], id = index[i];
            int j = i;
            for (; j > 0 && (aAscending ? aArray[j - 1] > val : aArray[j - 1] < val); j--)
            {
                aArray[j] = aArray[j - 1];
                index[j] = index[j - 1];
            }
            aArray[j] = val;
            index[j] = id;
        }
        return index;
    }

    /**
     * Index of aKey in the ascending aArray, or a negative number.
     */
    public static int BinarySearchA(short aArray[], short aKey)
    {
        int lo = 0, hi = aArray.length - 1;
        while (lo <= hi)
        {
            int mid = (lo + hi) >> 1;
            if (aArray[mid] < aKey)
            {
                lo = mid + 1;
            }
            else if (aArray[mid] > aKey)
            {
                hi = mid - 1;
            }
            else
            {
                return mid;
            }
        }
        return -1;
    }

    /**
     * Stores aItem at aCount, growing the stack when it is full.
     */
    public static short[] AddItem2Stack(short aItem, short aStack[], int aCount)
    {
        if (aCount == aStack.length)
        {
            short temp[] = new short[aStack.length * 2 + 1];
            System.arraycopy(aStack, 0, temp, 0, aCount);
            aStack = temp;
        }
        aStack[aCount] = aItem;
        return aStack;
    }
}
