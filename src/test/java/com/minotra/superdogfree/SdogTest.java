/*
 * Plays the running MIDlet to check the menus, the options and their storage, the instructions
 * viewer, the quit and overwrite questions, and rotation. It also covers a first level's movement,
 * a lost life, level end, pause, and game over with high-score entry. Several tests set static
 * fields of MyEngine, GameEngine or the high-score table directly, from the menu or while paused,
 * to reach a case quickly. loadRS calls the engine's private record-store loader, and the resource
 * loaders, AppTrace, TextViewer and the tiled layers are also called directly, outside the menus.
 */
package com.minotra.superdogfree;

import static com.minotra.superdogfree.Play.*;
import static org.junit.Assert.*;

import com.minotra.superdogfree.ESGAPI.AppTrace;
import com.minotra.superdogfree.ESGAPI.Engine;
import com.minotra.superdogfree.ESGAPI.Layer;
import com.minotra.superdogfree.ESGAPI.TextViewer;
import com.minotra.superdogfree.ESGAPI.TiledLayer1;
import com.minotra.superdogfree.ESGAPI.TiledLayer2;
import com.minotra.superdogfree.ESGAPI.TiledLayer3;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * The menus and the first playable game, through the running MIDlet.
 */
public class SdogTest
{
    @BeforeClass
    public static void startMidlet() throws Exception
    {
        start();
    }

    @Test
    public void logoBouncesThenMainMenuWithoutContinue()
    {
        assertTrue(logoBounced);
        // Without save data, the main menu must skip its continue item.
        MyEngine.iSaveData = null;
        toMainMenu();
        key(SOFT_R);
        menuItem(4);
        key(FIRE);
        key(SOFT_L);
        waitFor(() -> inMenu(MenuEngine.EStateMainMnu));
        // the instructions return to item 4; continue (item 0) is skipped without a save
        for (int i = 0; i < 3; i++)
        {
            key(RIGHT);
        }
        assertEquals(1, MyEngine.iMnuItemId);
    }

    @Test
    public void menuArrowsByKeyAndTouch()
    {
        toMainMenu();
        menuItem(2);
        key(LEFT);
        assertEquals(1, MyEngine.iMnuItemId);
        // A touch on the right side moves the cursor one item right and a touch on the left moves
        // it one item left, just as the arrow keys do.
        touch(215, 285);
        assertEquals(2, MyEngine.iMnuItemId);
        touch(25, 285);
        assertEquals(1, MyEngine.iMnuItemId);
        // No control key may remain pressed once the touches are released.
        assertEquals(0, Engine.iCtrlKeyP);
    }

    @Test
    public void highScoreTableOpensAndReturns()
    {
        toMainMenu();
        menuItem(2);
        // A centre touch opens the selected item, here the high-score table in state 6, and the
        // touch at (20, 310) returns to the menu with the cursor still on item 2.
        touch(120, 285);
        waitFor(() -> inMenu(6));
        touch(20, 310);
        waitFor(() -> inMenu(MenuEngine.EStateMainMnu));
        assertEquals(2, MyEngine.iMnuItemId);
    }

    @Test
    public void optionsAreKeptInTheRecordStore() throws Exception
    {
        toMainMenu();
        menuItem(3);
        key(FIRE);
        waitFor(() -> inMenu(3));
        int sfx = MyEngine.iSettings[MyEngine.ESetSfxVolume];
        // Up steps the sound-effect volume by one and wraps after 3, so 3 becomes 0.
        key(UP);
        assertEquals((sfx + 1) % 4, MyEngine.iSettings[MyEngine.ESetSfxVolume]);
        menuItem(MyEngine.EMnuOptionsBack);
        key(FIRE);
        waitFor(() -> inMenu(MenuEngine.EStateMainMnu));
        assertEquals(3, MyEngine.iMnuItemId);
        // The old value is put back in memory before reloading, so only a stored copy can restore
        // the new value; this shows it was saved on leaving options.
        MyEngine.iSettings[MyEngine.ESetSfxVolume] = (byte) sfx;
        loadRS();
        assertEquals((sfx + 1) % 4, MyEngine.iSettings[MyEngine.ESetSfxVolume]);
    }

    /** What the engine does at a start: reads the record store. */
    static void loadRS() throws Exception
    {
        // LoadRS is private, so it is found by reflection and invoked on the engine that is
        // running now.
        Method m = MyEngine.class.getDeclaredMethod("LoadRS");
        m.setAccessible(true);
        m.invoke(MyCanvas.iEngine);
    }

    @Test
    public void instructionsScroll()
    {
        toMainMenu();
        menuItem(4);
        key(FIRE);
        waitFor(() -> inMenu(5));
        assertFalse(MyEngine.iTxtViewer.CanScrollUp());
        // Holding down for three loops scrolls away from the top, and two touches near the top
        // edge scroll back to it.
        hold(DOWN, 3);
        assertTrue(MyEngine.iTxtViewer.CanScrollUp());
        touch(120, 20);
        touch(120, 20);
        assertFalse(MyEngine.iTxtViewer.CanScrollUp());
        key(SOFT_L);
        waitFor(() -> inMenu(MenuEngine.EStateMainMnu));
        // leading spaces wider than a line make a line of spaces alone
        TextViewer viewer = new TextViewer();
        viewer.FormatText("     AB", MyEngine.iFont[MyEngine.EFntNormal], 20);
        viewer.SetPos(0, 0, 100);
        viewer.Paint(Image.createImage(20, 100).getGraphics());
        assertTrue(viewer.GetLineCnt() > 1);
    }

    @Test
    public void quitAsksFirst()
    {
        toMainMenu();
        menuItem(5);
        key(FIRE);
        // Quit opens its question in state 7; soft-right declines and returns to the menu on item
        // 5.
        waitFor(() -> inMenu(7));
        key(SOFT_R);
        waitFor(() -> inMenu(MenuEngine.EStateMainMnu));
        assertEquals(5, MyEngine.iMnuItemId);
    }

    @Test
    public void promoTouchReachesPlatformRequest()
    {
        toMainMenu();
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        final String url[] = new String[1];
        // The emulator is wrapped in a proxy: platformRequest calls are recorded and answered with
        // false, so nothing opens, and every other call is passed to the real emulator.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { MicroEmulator.class }, (p, m, a) -> {
            if (m.getName().equals("platformRequest"))
            {
                url[0] = (String) a[0];
                return false;
            }
            return m.invoke(emulator, a);
        }));
        try
        {
            touch(30, 240);
        }
        finally
        {
            // Restored even when the touch throws, so later tests use the real emulator.
            MIDletBridge.setMicroEmulator(emulator);
        }
        assertTrue(url[0].contains("facebook"));
    }

    @Test
    public void newGameOverASaveAsksToOverwrite()
    {
        toMainMenu();
        // An array of empty entries already counts as a save, so new game asks to overwrite in
        // state 4.
        MyEngine.iSaveData = new byte[MyEngine.KSaveDataCnt][];
        menuItem(1);
        key(FIRE);
        waitFor(() -> inMenu(4));
        // Soft-right declines and keeps the cursor on new game, so FIRE asks again; soft-left then
        // accepts and opens level select.
        key(SOFT_R);
        waitFor(() -> inMenu(MenuEngine.EStateMainMnu));
        key(FIRE);
        waitFor(() -> inMenu(4));
        key(SOFT_L);
        waitFor(() -> inGame(GameEngine.EStateLvlSelect));
        // Cleared again so later tests see no save.
        MyEngine.iSaveData = null;
    }

    @Test
    public void rotationHintPausesUntilTheWidthReturns() throws Exception
    {
        toMainMenu();
        // In the landscape size the loop counter must not move over 200 ms and the rotation image
        // must be set; going back to the portrait size lets the loop run again.
        Sdog.iCanvas.sizeChanged(320, 240);
        sleep(200);
        int counter = Engine.iCounter;
        sleep(200);
        assertEquals(counter, Engine.iCounter);
        Field rot = MyCanvas.class.getDeclaredField("rotImg");
        rot.setAccessible(true);
        assertNotNull(rot.get(Sdog.iCanvas));
        Sdog.iCanvas.sizeChanged(240, 320);
        frames(2);
        assertTrue(Engine.iCounter != counter);
    }

    @Test
    public void levelLoadsAndPlayWalksJumpsAndStands()
    {
        GameEngine g = newGame(0);
        // The loaded map must be at least 3 * 320 pixels wide.
        assertTrue(g.iColCnt * GameEngine.KTileSize >= 3 * 320);
        assertEquals(MyEngine.KSfxListIdGame, MyEngine.iSfxCurPlListId);
        int x = g.iPlX, y = g.iPlY;
        hold(RIGHT, 4);
        assertTrue(g.iPlX > x);
        frames(3);
        // After the walk the player must stay at the starting height; up then raises it, and the
        // wait ends when it stands on ground at that same height again.
        assertEquals(y, g.iPlY);
        key(UP);
        assertTrue(g.iPlY < y);
        waitFor(() -> g.iPlY == y && g.iPlOnGround);
        // a touch on the left button walks back, and its release is replayed
        Sdog.iCanvas.pointerPressed(g.iBtnX[0] + 4, g.iBtnY + 4);
        frames(4);
        Sdog.iCanvas.pointerReleased(0, 0);
        frames(1);
        // Four loops walking left from the end of the right walk must bring the player back under
        // x + 12.
        assertTrue(g.iPlX < x + 12);
        assertEquals(0, Engine.iCtrlKeyP);
    }

    @Test
    public void fallingOffTheMapCostsALife()
    {
        GameEngine g = newGame(0);
        int lives = g.iLives;
        paused(() -> {
            // Moved to tile column 21, row 17 while paused, the player must lose exactly one life
            // and restart at iRestX.
            g.iPlX = 21 * GameEngine.KTileSize;
            g.iPlY = 17 * GameEngine.KTileSize;
        });
        waitFor(() -> g.iLives == lives - 1);
        assertEquals(g.iRestX, g.iPlX);
    }

    @Test
    public void exitEndsTheLevelAndTheNextStarts()
    {
        GameEngine g = newGame(0);
        paused(() -> {
            g.iBonusLeft = 0;
            // With no bonus left, the player at column 60 plus 8 pixels must end the level;
            // soft-left then shows level 1's message, in season 1.
            g.iPlX = 60 * GameEngine.KTileSize + 8;
        });
        waitFor(() -> inGame(GameEngine.EStateLvlResult));
        key(SOFT_L);
        waitFor(() -> inGame(GameEngine.EStateLvlMsg));
        assertEquals(1, g.iLevel);
        assertEquals(1, g.iSeason);
    }

    @Test
    public void pauseMenuOptionsInstructionsAndMainMenuStoreTheGame() throws Exception
    {
        GameEngine g = newGame(0);
        touch(230, 310);
        waitFor(() -> inGame(GameEngine.EStatePause));
        menuItem(1);
        key(FIRE);
        waitFor(() -> inGame(GameEngine.EStatePauseOptions));
        menuItem(MyEngine.EMnuOptionsBack);
        key(FIRE);
        waitFor(() -> inGame(GameEngine.EStatePause));
        // Back from the pause options, the cursor stays on item 1, so one right press selects the
        // instructions.
        assertEquals(1, MyEngine.iMnuItemId);
        key(RIGHT);
        key(FIRE);
        waitFor(() -> inGame(GameEngine.EStatePauseInstructions));
        key(SOFT_L);
        waitFor(() -> inGame(GameEngine.EStatePause));
        menuItem(0);
        key(FIRE);
        waitFor(() -> inGame(GameEngine.EStatePlay));
        // the program is put in the background: the game pauses
        MyCanvas.OnSuspend();
        waitFor(() -> inGame(GameEngine.EStatePause));
        MyCanvas.OnResume();
        // A score set while paused must go into the save made when item 3 leaves for the main
        // menu.
        g.iScore = 230;
        menuItem(3);
        key(FIRE);
        waitFor(() -> inMenu(MenuEngine.EStateMainMnu));
        // The basic save entry is read field by field: a byte 0, then a byte 3 that matches the
        // lives, then the score as an int.
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(MyEngine.iSaveData[MyEngine.ESaveDataBasic]));
        assertEquals(0, dis.readByte());
        assertEquals(3, dis.readByte());
        assertEquals(230, dis.readInt());
        // The main menu comes back on continue, item 0, and FIRE resumes at the level message with
        // the stored score and lives.
        assertEquals(0, MyEngine.iMnuItemId);
        key(FIRE);
        waitFor(() -> inGame(GameEngine.EStateLvlMsg));
        assertEquals(230, game().iScore);
        assertEquals(3, game().iLives);
    }

    @Test
    public void gameOverWithoutAHighScoreGoesToTheMainMenu()
    {
        GameEngine g = newGame(0);
        paused(() -> {
            // On the last life and moved to row 20, the player must reach game over; with no high
            // score the save is cleared and the game-over sound list plays.
            g.iLives = 1;
            g.iPlY = 20 * GameEngine.KTileSize;
        });
        waitFor(() -> inGame(GameEngine.EStateGameOver));
        assertNull(MyEngine.iSaveData);
        assertEquals(MyEngine.KSfxListIdGameOver, MyEngine.iSfxCurPlListId);
        key(SOFT_L);
        waitFor(() -> inMenu(MenuEngine.EStateMainMnu));
    }

    @Test
    public void nameEntryAfterAHighScore()
    {
        GameEngine g = newGame(0);
        paused(() -> {
            // A score of 500 enters the table, so soft-left at game over opens name entry on the
            // row last edited.
            g.iScore = 500;
            g.iLives = 1;
            g.iPlY = 20 * GameEngine.KTileSize;
        });
        waitFor(() -> inGame(GameEngine.EStateGameOver));
        key(SOFT_L);
        waitFor(() -> inMenu(MenuEngine.EStateEnterHSName));
        int row = MyEngine.iHSTable.iLastEditedItemId;
        assertEquals(500, MyEngine.iHSTable.iListScore[row]);
        // Two presses of '2' must give B, as the last check shows. After the 1200 ms wait VKey's
        // current letter is read, and the name must end up as B followed by that letter.
        key('2');
        key('2');
        sleep(1200);
        frames(2);
        String letter = VKey.getString();
        touch(120, VKey.getPosKeyboard() + 5);
        touch(120, VKey.getPosKeyboard() + 5);
        // Soft-right and then soft-left finish the entry and show the high-score table in state 6.
        key(SOFT_R);
        key(SOFT_L);
        waitFor(() -> inMenu(6));
        assertEquals("B" + letter, MyEngine.iHSTable.iListName[row]);
    }

    @Test
    public void resourceLoadersJoinHeadAndBodyAndReadStrings() throws Exception
    {
        toMainMenu();
        assertEquals("LEVEL", MyEngine.iString[MyEngine.KStrIdLvlResLevel]);
        // Strings must be loaded all the way to the last level's message.
        assertTrue(MyEngine.iString[MyEngine.KStrIdLvlMessages + GameEngine.KLevelCnt - 1].length() > 0);
        Engine.iRAWGfxFileId = 60;
        Image loader = MyCanvas.iEngine.LoadImg(11, 12, 0);
        Image mirrored = MyCanvas.iEngine.LoadImg(11, 12, 1);
        Image flipped = MyCanvas.iEngine.LoadImg(3, 4, 2);
        assertEquals(63, loader.getWidth());
        assertEquals(29, mirrored.getHeight());
        // Flag 1 mirrors horizontally, so the first pixel of the 63-pixel image must equal column
        // 62, which is 63 - 1.
        assertEquals(pixel(loader, 0, 0), pixel(mirrored, 62, 0));
        assertEquals(16, flipped.getWidth());
        // menu arrows A and B share a head
        assertEquals(MyCanvas.iEngine.LoadImg(5, 6, 0).getWidth(), MyCanvas.iEngine.LoadImg(5, 8, 0).getWidth());
    }

    static int pixel(Image aImg, int aX, int aY)
    {
        int rgb[] = new int[1];
        // getRGB copies the one pixel as ARGB, which is why callers mask it to 0xFFFFFF.
        aImg.getRGB(rgb, 0, 1, aX, aY, 1, 1);
        return rgb[0];
    }

    @Test
    public void recordKeepsSettingsHighScoresAndSavedGame() throws Exception
    {
        toMainMenu();
        HighScoreTable t = MyEngine.iHSTable;
        t.iListName[9] = "REX";
        t.iListScore[9] = 7;
        MyEngine.iSaveData = new byte[MyEngine.KSaveDataCnt][];
        MyEngine.iSaveData[MyEngine.ESaveDataEnemy] = new byte[] { 1, 2, 3 };
        // Row 9 and a save holding only the enemy entry go through SaveRS and LoadRS. Though
        // cleared in memory, both must come back, and the basic entry that was never set loads as
        // null.
        MyEngine.SaveRS();
        t.iListName[9] = null;
        t.iListScore[9] = 0;
        MyEngine.iSaveData = null;
        loadRS();
        assertEquals("REX", t.iListName[9]);
        assertEquals(7, t.iListScore[9]);
        assertArrayEquals(new byte[] { 1, 2, 3 }, MyEngine.iSaveData[MyEngine.ESaveDataEnemy]);
        assertNull(MyEngine.iSaveData[MyEngine.ESaveDataBasic]);
        MyEngine.iSaveData = null;
        // Saving with no save data must load back as no save data at all.
        MyEngine.SaveRS();
        loadRS();
        assertNull(MyEngine.iSaveData);
    }

    @Test
    public void appTraceSavesAndLoadsItsItems()
    {
        AppTrace.Clear();
        // An item is stored as its name, a colon and both numbers, and the exception text is saved
        // and loaded with the items.
        AppTrace.Add("LOOP", 3, 4);
        AppTrace.iException = "NONE";
        AppTrace.Save("trace");
        AppTrace.iException = null;
        assertArrayEquals(new String[] { "LOOP: 3, 4" }, AppTrace.Load("trace"));
        assertEquals("NONE", AppTrace.iException);
        // without an exception text the items are saved too
        AppTrace.Add("KEY", 5, 6);
        AppTrace.iException = null;
        AppTrace.Save("trace");
        // Clear was not called again, so the list holds the earlier item and the new one.
        assertEquals(2, AppTrace.Load("trace").length);
    }

    @Test
    public void tiledLayersDrawTheirTiles() throws Exception
    {
        toMainMenu();
        // The tile set is red on its left 16 pixels and green on its right 16.
        Image tiles = Image.createImage(32, 16);
        Graphics tg = tiles.getGraphics();
        tg.setColor(0xFF0000);
        tg.fillRect(0, 0, 16, 16);
        tg.setColor(0x00FF00);
        tg.fillRect(16, 0, 16, 16);
        Image target = Image.createImage(32, 16);
        // The static viewport covers the whole 32 by 16 target from the origin for every layer
        // drawn here.
        Layer.iVPRc[0] = Layer.iVPRc[1] = 0;
        Layer.iVPRc[2] = 32;
        Layer.iVPRc[3] = 16;

        TiledLayer1 one = new TiledLayer1();
        one.iMoveFactor = 32;
        one.setTileSet(tiles, 16, 16, new byte[] { 2 });
        // The two-cell map must draw red on the left and green on the right.
        one.loadTiledMap(new DataInputStream(new ByteArrayInputStream(new byte[] { 1, -1 })), 2, 1);
        one.paint(target.getGraphics());
        assertEquals(0xFF0000, pixel(target, 4, 4) & 0xFFFFFF);
        assertEquals(0x00FF00, pixel(target, 20, 4) & 0xFFFFFF);

        TiledLayer3 three = new TiledLayer3();
        three.Initialize(2, 1, 2);
        three.SetTileSet(tiles, 16, 16, null);
        three.SetSubLayer(0, 0, 1, new byte[] { 2, 0 });
        // Where sublayer 0 holds 0, sublayer 1's red tile shows through, as the check on the right
        // half confirms.
        three.SetSubLayer(1, 0, 1, new byte[] { 1, 1 });
        target = Image.createImage(32, 16);
        three.paint(target.getGraphics());
        // sublayer 0 is drawn on top
        assertEquals(0x00FF00, pixel(target, 4, 4) & 0xFFFFFF);
        assertEquals(0xFF0000, pixel(target, 20, 4) & 0xFFFFFF);
        // scrolled down a whole tile, the second row is drawn at the top
        three.Initialize(1, 2, 2);
        three.SetTileSet(tiles, 16, 16, null);
        three.SetSubLayer(0, 0, 2, new byte[] { 0, 2 });
        three.SetSubLayer(1, 0, 2, new byte[] { 0, 0 });
        three.setPosition(0, 16);
        target = Image.createImage(32, 16);
        three.paint(target.getGraphics());
        assertEquals(0x00FF00, pixel(target, 4, 4) & 0xFFFFFF);

        // a sublayer that starts at row 1 takes its tile updates in its own rows
        TiledLayer2 two = new TiledLayer2();
        two.Initialize(1, 2, 1);
        two.SetTileSet(tiles, 16, 16);
        two.SetViewPort(16, 32, 0);
        two.SetSubLayer(0, 1, 1, new byte[] { 1 });
        target = Image.createImage(16, 32);
        two.paint(target.getGraphics());
        assertEquals(0xFF0000, pixel(target, 4, 20) & 0xFFFFFF);
        // After this update, the same cell in row 1 must draw green when painted over the same
        // target.
        two.UpdateTile(0, 1, 2, 0);
        two.paint(target.getGraphics());
        assertEquals(0x00FF00, pixel(target, 4, 20) & 0xFFFFFF);
    }
}
