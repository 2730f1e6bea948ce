/*
 * Keeps an in-memory trace of labelled entries, each a text plus two int values, in three parallel
 * static arrays that grow in steps of KDefItemCnt. It persists them, with the last exception text,
 * to record 1 of a RecordStore. Add appends an entry and makes it current, the SetCurItem and
 * GetCurItem methods act on that last-added entry, and Clear only resets the count. Save writes
 * the snapshot, and Load reads it back as strings formatted like GetItemText.
 */
package com.minotra.superdogfree.ESGAPI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class AppTrace 
    {
    private static final int KDefItemCnt=20;

    public static String iException;
    public static String[] iLoadedList;

    private static String[]iItemTxt;
    private static int[] iItemVal1;
    private static int[] iItemVal2;
    /**
     * Index of the last-added entry; -1 means there are no entries, so the current-item accessors
     * need an Add after each Clear.
     */
    private static int iCurItemId;

    static
        {
        iException=null;
        iLoadedList=null;
        iItemTxt=new String[KDefItemCnt];
        iItemVal1=new int[KDefItemCnt];
        iItemVal2=new int[KDefItemCnt];
        iCurItemId=-1;
        }

    public static void Clear()
        {
        // Old strings stay referenced in iItemTxt until later Adds overwrite them.
        iCurItemId=-1;
        }

    public static void Add(String aItem)
        {
        // All three arrays grow together when the new index reaches capacity: with 20 slots, the
        // 21st Add makes the index 20, the arrays become 40 long and the first 20 entries are
        // copied.
        if(++iCurItemId==iItemTxt.length)
            {
            String[] tempTxt=new String[iItemTxt.length+KDefItemCnt];
            System.arraycopy(iItemTxt, 0, tempTxt, 0, iCurItemId);
            iItemTxt=tempTxt;

            int[] tempVal1 =new int[iItemTxt.length];
            System.arraycopy(iItemVal1, 0, tempVal1, 0, iCurItemId);
            iItemVal1=tempVal1;

            int[] tempVal2=new int[iItemTxt.length];
            System.arraycopy(iItemVal2, 0, tempVal2, 0, iCurItemId);
            iItemVal2=tempVal2;            
            }
        iItemTxt[iCurItemId]=aItem;
        // Every new entry starts with both values at zero.
        iItemVal1[iCurItemId]=iItemVal2[iCurItemId]=0;
        }

    public static void Add(String aItem, int aVal1, int aVal2)
        {
        Add(aItem);
        SetCurItemVal1(aVal1);
        SetCurItemVal2(aVal2);
        }

    public static void SetCurItemVal1(int aVal)
        {
        iItemVal1[iCurItemId]=aVal;
        }

    public static void SetCurItemVal2(int aVal)
        {
        iItemVal2[iCurItemId]=aVal;
        }

    public static int GetCurItemVal1()
        {
        return iItemVal1[iCurItemId];
        }

    public static int GetCurItemVal2()
        {
        return iItemVal2[iCurItemId];
        }

    public static String GetItemText(int aItemId)
        {
        return iItemTxt[aItemId] + ": " + iItemVal1[aItemId] + ", " + iItemVal2[aItemId];
        }

    public static int ItemCnt()
        {
        return iCurItemId+1;
        }

    public static String[] Load(String aRSName)
        {
        iLoadedList=null;
        RecordStore rs=null;
        DataInputStream dis=null;
        int itemCnt=0;
        int len=0;
        StringBuffer txt=new StringBuffer(32);
        try
            {
            // Passing true creates the store if it is missing; an empty store then makes
            // getRecord(1) throw, the exception is swallowed and null is returned.
            rs=RecordStore.openRecordStore(aRSName, true);
            dis=new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            // The record layout matches Save: a count byte, then per entry a length byte, that
            // many chars and two ints, then the exception text as a length byte plus chars. A
            // failure midway leaves the remaining list entries null.
            iLoadedList=new String[itemCnt=dis.read()];
            for(int i=0; i<itemCnt; i++)
                {
                txt.setLength(len=dis.read());
                for(int j=0; j<len; j++)
                    txt.setCharAt(j, dis.readChar());
                iLoadedList[i]=txt.toString()+ ": " + dis.readInt() + ", " + dis.readInt();
                }
            txt.setLength(len=dis.read());
            for(int i=0; i<len; i++)
                txt.setCharAt(i, dis.readChar());
            // Overwrites the in-memory exception text with the stored one.
            iException=txt.toString();
            }
        catch(Exception e) {}
        finally
            {
            try
                {
                if(dis!=null)
                    dis.close();
                if(rs!=null)
                    rs.closeRecordStore();
                }
            catch(Exception e) {}
            }
        return iLoadedList;
        }

    public static void Save(String aRSName)
        {
        RecordStore rs=null;
        DataOutputStream dos=null;
        byte[] data=null;
        try
            {
            rs=RecordStore.openRecordStore(aRSName, true);
            ByteArrayOutputStream bs=new ByteArrayOutputStream();
            dos=new DataOutputStream(bs);
            // write(int) keeps only the low eight bits, so Load reads counts and lengths back in
            // the range 0 to 255.
            dos.write(ItemCnt());
            for(int i=0; i<ItemCnt(); i++)
                {
                dos.write(iItemTxt[i].length());
                dos.writeChars(iItemTxt[i]);
                dos.writeInt(iItemVal1[i]);
                dos.writeInt(iItemVal2[i]);
                }
            dos.write(iException==null ? 0 : iException.length());
            dos.writeChars(iException==null ? "" : iException);
            data=bs.toByteArray();

            // Record 1 is replaced when the store already has records and created otherwise, so a
            // single record holds the latest snapshot.
            if(rs.getNumRecords()!=0)
                rs.setRecord(1, data, 0, data.length);
            else
                rs.addRecord(data, 0, data.length);
            }
        catch(Exception e) {}
        finally
            {
            try
                {
                if(dos!=null)
                    dos.close();
                if(rs!=null)
                    rs.closeRecordStore();
                }
            catch(Exception e) {}
            }
        }

    }
