/*
 * Drives the real game through Play's helpers to check level select, the message shown before a
 * level and the result screen after it. Each test first goes through Play's toLevelSelect or
 * newGame, so each begins from the main menu. All tests share the one running MIDlet and its
 * static settings, and the @BeforeClass start returns at once if another test class already
 * started it.
 */
package com.minotra.superdogfree;

import static com.minotra.superdogfree.Play.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Level select, level messages and level results, through the running game.
 */
public class LevelScreensTest
{
    @BeforeClass
    public static void startMidlet() throws Exception
    {
        start();
    }

    @Test
    public void levelSelectStartsOnlyUnlockedLevels()
    {
        // With the highest unlocked level at 0, a touch on the right side moves the cursor to
        // level 1, and FIRE on that level must leave the screen in level select three loops later.
        toLevelSelect(0);
        assertEquals(0, game().iScore);
        assertEquals(3, game().iLives);
        touch(215, 250);
        assertEquals(1, MyEngine.iMnuItemId);
        key(FIRE);
        frames(3);
        assertTrue(inGame(GameEngine.EStateLvlSelect));
        // A touch on the left side, then one in the centre, go back to level 0 and start it, which
        // brings up its message.
        touch(25, 250);
        touch(120, 250);
        waitFor(() -> inGame(GameEngine.EStateLvlMsg));
        assertEquals(0, game().iLevel);
        toLevelSelect(0);
        // From level select this touch must lead back to the main menu.
        touch(230, 310);
        waitFor(() -> inMenu(MenuEngine.EStateMainMnu));
    }

    @Test
    public void eachLevelStartsWithItsMessage() throws Exception
    {
        toLevelSelect(2);
        menuItem(2);
        key(FIRE);
        waitFor(() -> inGame(GameEngine.EStateLvlMsg));
        // The viewer's private iText is read by reflection and must be the message string for
        // level 2, found at KStrIdLvlMessages + 2.
        java.lang.reflect.Field text = MyEngine.iTxtViewer.getClass().getDeclaredField("iText");
        text.setAccessible(true);
        assertEquals(MyEngine.iString[MyEngine.KStrIdLvlMessages + 2], text.get(MyEngine.iTxtViewer));
        touch(20, 310);
        waitFor(() -> inGame(GameEngine.EStatePlay));
    }

    @Test
    public void levelResultUnlocksTheNextLevelAfterARestartToo() throws Exception
    {
        GameEngine g = newGame(0);
        // While paused, the bonus count is set to none and the player is moved to tile column 61;
        // once resumed, the main loop must bring up the level result.
        paused(() -> {
            g.iBonusLeft = 0;
            g.iPlX = 61 * GameEngine.KTileSize;
        });
        waitFor(() -> inGame(GameEngine.EStateLvlResult));
        assertEquals(1, MyEngine.iSettings[MyEngine.ESetMaxLevelId]);
        // Clearing the value in memory and then reloading the record store shows that the unlock
        // to level 1 was already written there.
        MyEngine.iSettings[MyEngine.ESetMaxLevelId] = 0;
        SdogTest.loadRS();
        assertEquals(1, MyEngine.iSettings[MyEngine.ESetMaxLevelId]);
        touch(20, 310);
        waitFor(() -> inGame(GameEngine.EStateLvlMsg));
        assertEquals(1, g.iLevel);
    }

    @Test
    public void lastLevelResultEndsTheGame()
    {
        GameEngine g = newGame(GameEngine.KLevelCnt - 1);
        paused(() -> {
            g.iBonusLeft = 0;
            g.iPlX = 61 * GameEngine.KTileSize;
        });
        waitFor(() -> inGame(GameEngine.EStateLvlResult));
        assertEquals(GameEngine.KLevelCnt - 1, MyEngine.iSettings[MyEngine.ESetMaxLevelId]);
        // On the last level, soft-left on the result leads to game over rather than to another
        // level message.
        key(SOFT_L);
        waitFor(() -> inGame(GameEngine.EStateGameOver));
    }
}
