/*
 * Checks Engine, HighScoreTable and SoundManager directly, with no MIDlet running. A do-nothing
 * Engine subclass gives access to the key handlers and their static key state. Since iCtrlKeyP and
 * iKeyCode are static, the key test clears them at its end through OnSuspend. The sound test swaps
 * in proxy Player and VolumeControl objects that record state changes, so no real audio device is
 * needed.
 */
package com.minotra.superdogfree;

import static org.junit.Assert.*;

import com.minotra.superdogfree.ESGAPI.Engine;
import com.minotra.superdogfree.ESGAPI.SoundManager;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

/**
 * Rules the screens rest on, without the MIDlet running.
 */
public class EngineRulesTest
{
    /**
     * Anonymous Engine with empty callbacks, built only to reach the instance key handlers. The
     * key state they change is static and read back through Engine.
     */
    private final Engine iEngine = new Engine(null)
    {
        public void OnInitialize(int aPar1, int aPar2)
        {
        }

        public boolean OnGameLoop()
        {
            return true;
        }

        public void OnPaint(Graphics aG)
        {
        }

        protected void OnBckProcess()
        {
        }

        public void refreshPaint()
        {
        }
    };

    @Test
    public void keyLatchKeepsPressesUntilTheLoopEnds()
    {
        // Pressing and then releasing code -5 clears the held mask iCtrlKeyP back to 0. The latch
        // still reports bit 16 until OnGameLoopEnd, so a tap shorter than one loop is not lost.
        iEngine.OnKeyPress(-5);
        iEngine.OnKeyRelease(-5);
        assertEquals(0, Engine.iCtrlKeyP);
        assertTrue(Engine.IsCtrlKeyPressed(16));
        iEngine.OnKeyPress(11);
        assertEquals(0x40000004, Engine.iCtrlKeyP);
        iEngine.OnKeyPress('7');
        assertEquals('7', Engine.iKeyCode);
        assertEquals('7', Engine.GetPressedKeyCode());
        // IsCtrlKeyPressed is true when any asked bit is latched. 4|1 passes on bit 4 alone,
        // because the 1|2|8|32|64 check proves bit 1 is not set.
        assertTrue(Engine.IsCtrlKeyPressed(4 | 1));
        assertFalse(Engine.IsCtrlKeyPressed(1 | 2 | 8 | 32 | 64));
        // Ending the loop clears the latched bits and the pressed key code. The held mask is left
        // as it is.
        iEngine.OnGameLoopEnd();
        assertFalse(Engine.IsCtrlKeyPressed(16 | 4));
        assertEquals(0, Engine.GetPressedKeyCode());
        // the left key is still held
        assertEquals(0x40000004, Engine.iCtrlKeyP);
        // Suspending clears the held mask and the key code as well, so no stale key state carries
        // into the next test.
        iEngine.OnSuspend();
        assertEquals(0, Engine.iCtrlKeyP);
        assertEquals(0, Engine.iKeyCode);
    }

    @Test
    public void sortReturnsOldIndexesAndSearchFindsKeys()
    {
        short chars[] = { 66, 48, 120, 32 };
        // SortArray sorts ascending in place and returns each new slot's old index. Sorted 32 came
        // from slot 3, 48 from 1, 66 from 0 and 120 from 2.
        assertArrayEquals(new short[] { 3, 1, 0, 2 }, Engine.SortArray(chars, true));
        assertArrayEquals(new short[] { 32, 48, 66, 120 }, chars);
        assertEquals(2, Engine.BinarySearchA(chars, (short) 66));
        // A missing key gives a negative result, so callers test for less than zero rather than
        // for -1.
        assertTrue(Engine.BinarySearchA(chars, (short) 67) < 0);
        short desc[] = { 1, 3, 2 };
        // With false the order is descending: 3, 2, 1 came from slots 1, 2 and 0.
        assertArrayEquals(new short[] { 1, 2, 0 }, Engine.SortArray(desc, false));
    }

    @Test
    public void numbersAndStackGrowth()
    {
        char buf[] = new char[6];
        // The return is the count of characters written. With false no padding is added, so 407
        // fills 3 of the 6 slots.
        assertEquals(3, Engine.ConvertInt2CharArray(407, buf, false, 6));
        assertEquals("407", new String(buf, 0, 3));
        assertEquals(1, Engine.ConvertInt2CharArray(0, buf, false, 3));
        assertEquals('0', buf[0]);
        // With true the number is left-padded with zeros to the given width, so 42 at width 5
        // becomes 00042.
        assertEquals(5, Engine.ConvertInt2CharArray(42, buf, true, 5));
        assertEquals("00042", new String(buf, 0, 5));
        short stack[] = new short[1];
        stack = Engine.AddItem2Stack((short) 5, stack, 0);
        // Pushing at index 1 overflows the one-slot array, so the caller must keep the returned
        // array.
        stack = Engine.AddItem2Stack((short) 6, stack, 1);
        assertEquals(5, stack[0]);
        assertEquals(6, stack[1]);
    }

    @Test
    public void highScoreInsertionMovesLowerRowsDown()
    {
        HighScoreTable t = new HighScoreTable();
        // A new table holds only zero scores, and equal scores stay ahead, so 0 finds no row.
        assertEquals(-1, t.AddScore(0));
        assertEquals(0, t.AddScore(300));
        t.iListName[0] = "ANN";
        // Before inserting, AddScore copies the last edited row's name, ANN, and reuses it for the
        // new top row. 300 moves down to row 1.
        assertEquals(0, t.AddScore(500));
        assertEquals("ANN", t.iLastEnteredName);
        assertEquals("ANN", t.iListName[0]);
        assertEquals(300, t.iListScore[1]);
        // Ties go below existing equal scores: the second 300 lands in row 2, under 500 and the
        // first 300.
        assertEquals(2, t.AddScore(300));
        for (int i = 3; i < HighScoreTable.KRowCnt; i++)
        {
            t.AddScore(100);
        }
        assertEquals(-1, t.AddScore(100));
        // With rows 3 to 9 all at 100, 101 takes row 3. The last 100 is pushed off, so row 9 still
        // reads 100.
        assertEquals(3, t.AddScore(101));
        assertEquals(100, t.iListScore[9]);
    }

    @Test
    public void soundChannelTakesVolumeStopsAndClosesItsPlayer() throws Exception
    {
        final int state[] = { Player.REALIZED }, level[] = { -1 };
        // Records the last level passed to setLevel and returns 0 for every call.
        final VolumeControl volume = (VolumeControl) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { VolumeControl.class }, (p, m, a) -> {
            level[0] = m.getName().equals("setLevel") ? (Integer) a[0] : level[0];
            return 0;
        });
        Player player = (Player) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Player.class }, (p, m, a) -> {
            String name = m.getName();
            // Small Player state machine: prefetch, start, stop (only from STARTED), deallocate
            // and close each move the recorded state.
            state[0] = name.equals("prefetch") ? Player.PREFETCHED : name.equals("start") ? Player.STARTED
                : name.equals("stop") && state[0] == Player.STARTED ? Player.PREFETCHED
                : name.equals("deallocate") ? Player.REALIZED : name.equals("close") ? Player.CLOSED : state[0];
            // getState reports the recorded state and getControl hands out the volume proxy.
            // Methods returning long get 0L and all others get null.
            return name.equals("getState") ? (Object) state[0] : name.equals("getControl") ? volume : m.getReturnType() == long.class ? (Object) 0L : null;
        });
        SoundManager sound = new SoundManager(2);
        sound.LoadPlayList(new String[] { "0.mid" }, new byte[] { SoundManager.KSTMIDI }, new byte[] { 0 });
        Field list = SoundManager.class.getDeclaredField("iPlayerList");
        list.setAccessible(true);
        ((Player[]) list.get(sound))[0] = player;
        assertTrue(sound.Play(0, -1));
        assertEquals(Player.STARTED, state[0]);
        sound.SetVolume(0, 33);
        assertEquals(33, level[0]);
        sound.SetVolume(0, 0);
        // Setting volume 0 takes the player back from STARTED to REALIZED.
        assertEquals(Player.REALIZED, state[0]);
        sound.SetVolume(0, 100);
        sound.Play(0, -1);
        sound.Stop();
        assertEquals(Player.REALIZED, state[0]);
        sound.Play(0, -1);
        sound.Release();
        assertEquals(Player.CLOSED, state[0]);
    }
}
