/*
 * Drives the real game through the static helpers in Play to check bonuses, checkpoints, switches
 * and doors, enemies, energy, platforms, the exit and the saved game. Each test starts a level
 * with newGame and moves the dog by writing its position fields inside paused. It then runs
 * frames, key presses or waitFor conditions and reads the GameEngine fields back. The MIDlet is
 * started once for the whole class.
 */
package com.minotra.superdogfree;

import static com.minotra.superdogfree.Play.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The level objects, energy and the saved game, through the running game.
 */
public class LevelObjectsTest
{
    private static final int T = GameEngine.KTileSize;

    @BeforeClass
    public static void startMidlet() throws Exception
    {
        start();
    }

    private static int tile(GameEngine aG, int aCol, int aRow)
    {
        // The map is stored row by row, so column 5, row 16 sits at index 16 × iColCnt + 5.
        return aG.iMap[aRow * aG.iColCnt + aCol];
    }

    private static void at(GameEngine aG, int aX, int aY)
    {
        aG.iPlX = aX;
        aG.iPlY = aY;
        // Zeroing the vertical speed means a fall already under way does not carry into the new
        // position.
        aG.iPlVY = 0;
    }

    @Test
    public void bonusesAreTakenOnce()
    {
        GameEngine g = newGame(0);
        // Level 0 starts with 9 counted bonuses.
        assertEquals(9, g.iBonusLeft);
        hold(RIGHT, 12);
        assertEquals(10, g.iScore);
        assertEquals(8, g.iBonusLeft);
        // The first bonus on the way right adds 10 points, and its tile is cleared to 0 so it
        // cannot be taken again.
        assertEquals(0, tile(g, 5, 16));
        paused(() -> {
            g.iEnergy = 2;
            at(g, 32 * T, 13 * T);
        });
        frames(2);
        // The item at column 32, row 13 adds 100 points and one energy, raising 2 to 3. It leaves
        // iBonusLeft at 8.
        assertEquals(110, g.iScore);
        assertEquals(3, g.iEnergy);
        assertEquals(0, tile(g, 32, 13));
        assertEquals(8, g.iBonusLeft);
    }

    @Test
    public void checkpointBecomesTheRestartPointOnce()
    {
        GameEngine g = newGame(0);
        paused(() -> at(g, 41 * T, 16 * T));
        frames(2);
        assertEquals(41 * T, g.iRestX);
        assertEquals(GameEngine.ETileCheckpointOn, tile(g, 41, 16));
        // With the checkpoint already on, standing on it again does not rewrite iRestX.
        paused(() -> g.iRestX = 0);
        frames(3);
        assertEquals(0, g.iRestX);
    }

    @Test
    public void switchOpensAndClosesTheDoors()
    {
        GameEngine g = newGame(1);
        paused(() -> at(g, 27 * T, 16 * T));
        hold(RIGHT, 15);
        // The closed door at column 30 stops the dog one tile short, at 29 × T.
        assertEquals(29 * T, g.iPlX);
        paused(() -> at(g, 25 * T, 16 * T));
        key(FIRE);
        assertEquals(GameEngine.ETileSwitchOn, tile(g, 25, 16));
        assertEquals(0, tile(g, 30, 15));
        paused(() -> at(g, 27 * T, 16 * T));
        hold(RIGHT, 20);
        // The dog now passes column 30, so the opened door no longer blocks it.
        assertTrue(g.iPlX > 30 * T);
        paused(() -> at(g, 25 * T, 16 * T));
        key(FIRE);
        assertEquals(GameEngine.ETileSwitchOff, tile(g, 25, 16));
        assertEquals(GameEngine.ETileDoor, tile(g, 30, 16));
    }

    @Test
    public void enemiesTurnHurtAndAreDefeatedInFront()
    {
        GameEngine g = newGame(0);
        // Waits until enemy 0 faces direction 1 before stepping onto it.
        waitFor(() -> g.iEnDir[0] == 1);
        paused(() -> at(g, g.iEnX[0], g.iEnY[0]));
        frames(5);
        // Touching the enemy costs one energy, 3 down to 2, and starts the blink count.
        assertEquals(2, g.iEnergy);
        assertTrue(g.iBlink > 0);
        // the enemy behind the dog is not hit
        paused(() -> {
            at(g, g.iEnX[0] - T, g.iEnY[0]);
            g.iPlDir = 1;
        });
        key(FIRE);
        assertTrue(g.iEnAlive[0]);
        paused(() -> {
            at(g, g.iEnX[0] - T, g.iEnY[0]);
            g.iPlDir = 0;
            g.iBlink = 30;
        });
        key(FIRE);
        // Facing with iPlDir 0 toward the enemy one tile to the right, FIRE defeats it for 50
        // points and counts it in iLvlEnemies.
        assertFalse(g.iEnAlive[0]);
        assertEquals(50, g.iScore);
        assertEquals(1, g.iLvlEnemies);
        // without energy a life is lost and the dog starts again with full energy
        paused(() -> {
            g.iEnergy = 1;
            g.iBlink = 0;
            at(g, g.iEnX[1], g.iEnY[1]);
        });
        waitFor(() -> g.iLives == 2);
        assertEquals(3, g.iEnergy);
        // Losing the last energy takes a life, refills energy to 3 and puts the dog back at
        // iRestX.
        assertEquals(g.iRestX, g.iPlX);
    }

    @Test
    public void movingPlatformsCarryTheDog()
    {
        GameEngine g = newGame(0);
        paused(() -> at(g, g.iPlatX[0], g.iPlatY[0] - T));
        int dx = g.iPlX - g.iPlatX[0], dir = g.iPlatState[0];
        waitFor(() -> g.iPlatState[0] == -dir);
        // iPlOnPlat holds the index of the platform being ridden. The dog's offset from platform 0
        // is unchanged after the platform turns around.
        assertEquals(0, g.iPlOnPlat);
        assertEquals(dx, g.iPlX - g.iPlatX[0]);

        GameEngine g1 = newGame(1);
        int y = g1.iPlatY[0];
        paused(() -> at(g1, g1.iPlatX[0], g1.iPlatY[0] - T));
        frames(10);
        assertTrue(g1.iPlatY[0] != y);
        // On level 1's first platform the dog moves up and down with it, staying exactly one tile
        // above.
        assertEquals(g1.iPlatY[0], g1.iPlY + T);
    }

    @Test
    public void fallingAndSlidingPlatforms()
    {
        GameEngine g = newGame(2);
        assertEquals(GameEngine.EPlatSlide, g.iPlatKind[3]);
        paused(() -> {
            at(g, g.iPlatX[3], g.iPlatY[3] - T);
            g.iPlDir = 0;
        });
        waitFor(() -> g.iPlatState[3] == 3);
        // The sliding platform ends at 51 × T − 32 in state 3, and the dog keeps all three lives.
        assertEquals(51 * T - 32, g.iPlatX[3]);
        assertEquals(3, g.iLives);
        paused(() -> at(g, g.iPlatX[0], g.iPlatY[0] - T));
        frames(5);
        assertEquals(15 * T, g.iPlatY[0]);
        waitFor(() -> g.iLives == 2);
        // The falling platform reaches 15 × T within 5 frames. After the dog loses a life, the
        // platform's state is -1.
        assertEquals(-1, g.iPlatState[0]);
    }

    @Test
    public void exitWaitsForEverySmallBonus()
    {
        GameEngine g = newGame(0);
        paused(() -> at(g, 61 * T, 16 * T));
        frames(5);
        // Bonuses are still left, so reaching the exit at column 61 keeps the game in EStatePlay.
        assertTrue(inGame(GameEngine.EStatePlay));
    }

    @Test
    public void savedGameComesBackAfterARestart() throws Exception
    {
        GameEngine g = newGame(1);
        paused(() -> at(g, 25 * T, 16 * T));
        key(FIRE);
        paused(() -> {
            at(g, g.iEnX[0] - T, g.iEnY[0]);
            g.iBlink = 30;
            g.iPlDir = 0;
        });
        key(FIRE);
        paused(() -> at(g, 6 * T, 16 * T));
        frames(2);
        // The right soft key pauses the game. The platform, position and score are read while
        // paused so they match what is saved.
        key(SOFT_R);
        waitFor(() -> inGame(GameEngine.EStatePause));
        int plat[] = { g.iPlatX[0], g.iPlatY[0], g.iPlatState[0] };
        int x = g.iPlX, score = g.iScore;
        // Choosing menu item 3 and confirming leads back to the main menu, and iSaveData then
        // holds KSaveDataCnt entries.
        menuItem(3);
        key(FIRE);
        waitFor(() -> inMenu(MenuEngine.EStateMainMnu));
        assertEquals(MyEngine.KSaveDataCnt, MyEngine.iSaveData.length);
        // Clearing iSaveData before loadRS means the values checked below must come from the
        // record store.
        MyEngine.iSaveData = null;
        SdogTest.loadRS();
        key(FIRE);
        waitFor(() -> inGame(GameEngine.EStateLvlMsg));
        GameEngine c = game();
        assertEquals(1, c.iLevel);
        assertEquals(score, c.iScore);
        assertEquals(x, c.iPlX);
        assertEquals(GameEngine.ETileSwitchOn, tile(c, 25, 16));
        assertEquals(0, tile(c, 30, 16));
        assertEquals(0, tile(c, 6, 16));
        assertEquals(g.iBonusLeft, c.iBonusLeft);
        assertFalse(c.iEnAlive[0]);
        assertTrue(c.iEnAlive[1]);
        // The restored game keeps the switch on, the door open, the bonus taken, enemy 0 defeated
        // and platform 0 in the same place and state.
        assertArrayEquals(plat, new int[] { c.iPlatX[0], c.iPlatY[0], c.iPlatState[0] });
    }
}
