package com.minotra.superdogfree;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Ten rows of name and score, highest first, stored inside MyEngine's record.
 */
public class HighScoreTable
{
    public static final int KRowCnt = 10;

    public String iListName[] = new String[KRowCnt];
    public int iListScore[] = new int[KRowCnt];
    /**
     * Online rank of each row; nothing synchronises here, so it stays 0.
     */
    public int iListPosition[] = new int[KRowCnt];
    public boolean iIsSynchronized = false;
    public int iLastEditedItemId = -1;
    public String iLastEnteredName;

    public void Load(DataInputStream aDis) throws IOException
    {
        for (int i = 0; i < KRowCnt; i++)
        {
            iListName[i] = aDis.readUTF();
            if (iListName[i].length() == 0)
            {
                iListName[i] = null;
            }
            iListScore[i] = aDis.readInt();
        }
        iLastEditedItemId = aDis.readByte();
    }

    public void Save(DataOutputStream aDos) throws IOException
    {
        for (int i = 0; i < KRowCnt; i++)
        {
            aDos.writeUTF(iListName[i] == null ? "" : iListName[i]);
            aDos.writeInt(iListScore[i]);
        }
        aDos.writeByte(iLastEditedItemId);
    }

    /**
     * Puts aScore into its row, moving the lower rows down, and returns the row, or -1 when the
     * score is too low. The name entered last time is kept in iLastEnteredName first.
     */
    public int AddScore(int aScore)
    {
        if (iLastEditedItemId >= 0)
        {
            iLastEnteredName = iListName[iLastEditedItemId];
        }
        int row = 0;
        while (row < KRowCnt && iListScore[row] >= aScore)
        {
            row++;
        }
        if (row == KRowCnt)
        {
            return -1;
        }
        System.arraycopy(iListName, row, iListName, row + 1, KRowCnt - 1 - row);
        System.arraycopy(iListScore, row, iListScore, row + 1, KRowCnt - 1 - row);
        iListName[row] = iLastEnteredName;
        iListScore[row] = aScore;
        return iLastEditedItemId = row;
    }
}
