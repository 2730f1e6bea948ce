/*
 * Starts the MIDlet once in a headless emulator and plays it by calling MyCanvas's key and pointer
 * handlers, then waiting on the main loop. Timing rests on Engine.iCounter, which the loop
 * advances: frames counts its changes, and key, hold and touch wait a few loops after both press
 * and release so each event is handled before the next. waitFor polls a condition such as inMenu
 * or inGame and fails the test after 15 s. Navigation builds up in layers: newGame calls
 * toLevelSelect, which calls toMainMenu.
 */
package com.minotra.superdogfree;

import static org.junit.Assert.assertTrue;

import com.minotra.superdogfree.ESGAPI.Engine;

import java.util.function.BooleanSupplier;

/**
 * Starts the real MIDlet headless, once per test JVM, and plays it through MyCanvas as a user
 * would: keys, touches and waiting for the main loop.
 */
final class Play
{
    /**
     * Key codes handed to MyCanvas.keyPressed and keyReleased for the four directions, fire and
     * the two soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;
    /**
     * Set inside start's wait when the menu engine's fall speed turns negative; a later call of
     * start leaves it as it was.
     */
    static boolean logoBounced;

    static void start() throws Exception
    {
        // A non-null canvas means the MIDlet already runs in this JVM, so a second test class
        // reuses it.
        if (Sdog.iCanvas != null)
        {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320", Sdog.class.getName() });
        // The bounce can only be seen while the logo animates, so it is recorded inside the wait
        // for the main menu.
        waitFor(() -> {
            if (MyCanvas.menuEngine != null && MyCanvas.menuEngine.iFallFxCurSpeed < 0)
            {
                logoBounced = true;
            }
            return inMenu(MenuEngine.EStateMainMnu);
        });
    }

    static void waitFor(BooleanSupplier aCond)
    {
        // Polls every 2 ms; a condition still false after 15000 ms fails the test with "timed
        // out".
        long end = System.currentTimeMillis() + 15000;
        while (!aCond.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(2);
        }
    }

    static void sleep(int aMs)
    {
        try
        {
            Thread.sleep(aMs);
        }
        catch (InterruptedException e)
        {
        }
    }

    /** Waits for aCnt game loops. */
    static void frames(int aCnt)
    {
        for (int i = 0; i < aCnt; i++)
        {
            // Each pass waits for the counter to change once and gives up silently after 2000 ms,
            // so frames(3) takes at most about 6 s and never fails.
            int c = Engine.iCounter;
            long end = System.currentTimeMillis() + 2000;
            while (Engine.iCounter == c && System.currentTimeMillis() < end)
            {
                sleep(2);
            }
        }
    }

    static void hold(int aKey, int aFrames)
    {
        Sdog.iCanvas.keyPressed(aKey);
        frames(aFrames);
        Sdog.iCanvas.keyReleased(aKey);
        // Two more loops let the release be handled before the caller goes on.
        frames(2);
    }

    static void key(int aKey)
    {
        hold(aKey, 2);
    }

    static void touch(int aX, int aY)
    {
        Sdog.iCanvas.pointerPressed(aX, aY);
        frames(2);
        Sdog.iCanvas.pointerReleased(aX, aY);
        frames(2);
    }

    static boolean inMenu(int aState)
    {
        // A state counts only while Engine.iBckProcessState is 0 as well.
        return MyCanvas.iEngine instanceof MenuEngine && MyCanvas.iEngine.iState == aState && Engine.iBckProcessState == 0;
    }

    static GameEngine game()
    {
        return MyCanvas.iEngine instanceof GameEngine ? (GameEngine) MyCanvas.iEngine : null;
    }

    static boolean inGame(int aState)
    {
        return game() != null && game().iState == aState && Engine.iBckProcessState == 0;
    }

    /** Moves the menu cursor to aItem with the right key. */
    static void menuItem(int aItem)
    {
        // At most 8 presses; if aItem is never reached, the cursor stays where it stopped and
        // nothing fails.
        for (int i = 0; i < 8 && MyEngine.iMnuItemId != aItem; i++)
        {
            key(RIGHT);
        }
    }

    /** Leaves whatever screen is shown for the main menu, with keys. */
    static void toMainMenu()
    {
        // At most 40 passes, each acting once on the current screen; the final assertion fails if
        // the main menu was still not reached.
        for (int i = 0; i < 40 && !inMenu(MenuEngine.EStateMainMnu); i++)
        {
            int state = MyCanvas.iEngine.iState;
            if (Engine.iBckProcessState != 0)
            {
                frames(2);
            }
            else if (MyCanvas.iEngine instanceof MenuEngine)
            {
                // State 3 is the options screen, which the tests leave through its back item
                // rather than with a soft key.
                if (state == 3)
                {
                    menuItem(MyEngine.EMnuOptionsBack);
                    key(FIRE);
                }
                else
                {
                    // In states 4 and 7, soft-right is the key the tests use to decline the
                    // overwrite and quit questions. State 0 is sent key code 0, and any other menu
                    // state gets soft-left.
                    key(state == 4 || state == 7 ? SOFT_R : state == 0 ? 0 : SOFT_L);
                }
            }
            else if (state == GameEngine.EStatePause)
            {
                // Item 3 of the pause menu returns to the main menu.
                menuItem(3);
                key(FIRE);
            }
            else if (state == GameEngine.EStatePauseOptions)
            {
                menuItem(MyEngine.EMnuOptionsBack);
                key(FIRE);
            }
            else
            {
                // In play, soft-right opens the pause menu, which a later pass then leaves.
                key(state == GameEngine.EStateLvlSelect || state == GameEngine.EStatePlay ? SOFT_R : SOFT_L);
            }
        }
        assertTrue(inMenu(MenuEngine.EStateMainMnu));
    }

    /** From the main menu, without a saved game: a new game's level select. */
    static void toLevelSelect(int aMaxLevel)
    {
        toMainMenu();
        // Without save data, new game goes straight to level select instead of asking to
        // overwrite.
        MyEngine.iSaveData = null;
        MyEngine.iSettings[MyEngine.ESetMaxLevelId] = (byte) aMaxLevel;
        menuItem(1);
        key(FIRE);
        waitFor(() -> inGame(GameEngine.EStateLvlSelect));
    }

    /** From the main menu: a new game at aLevel, played from its message on. */
    static GameEngine newGame(int aLevel)
    {
        toLevelSelect(aLevel);
        menuItem(aLevel);
        key(FIRE);
        waitFor(() -> inGame(GameEngine.EStateLvlMsg));
        // Soft-left leaves the level message and starts play.
        key(SOFT_L);
        waitFor(() -> inGame(GameEngine.EStatePlay));
        return game();
    }

    /** Runs aChange while the game is paused, so the main loop does not play meanwhile. */
    static void paused(Runnable aChange)
    {
        // aChange runs only once the pause state is reached; item 0 then resumes, and the final
        // wait returns once the state is no longer pause.
        key(SOFT_R);
        waitFor(() -> inGame(GameEngine.EStatePause));
        aChange.run();
        menuItem(0);
        key(FIRE);
        waitFor(() -> !inGame(GameEngine.EStatePause));
    }
}
