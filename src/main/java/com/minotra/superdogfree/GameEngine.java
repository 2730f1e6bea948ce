/*
 * Runs the game as a state machine on iState: OnGameLoop handles input and play, and OnPaint draws
 * whichever screen the state calls for. Starting or continuing a level puts iState at EStateLoad
 * and hands the work to OnBckProcess. That method parses the level text into iMap and the object
 * lists, builds the sprites and the map layer, and for a continued game lays the saved state from
 * iSaveData over the fresh level. During play, ProcessPlay first moves the platforms, then moves
 * the player using Engine's held and latched key bits, then handles the enemies and the tiles the
 * player touches. Touches on the panel buttons and menus become key codes through PointKey, so the
 * key handling treats them like real presses.
 */
package com.minotra.superdogfree;

import com.minotra.superdogfree.ESGAPI.BmpFont;
import com.minotra.superdogfree.ESGAPI.LayerManager;
import com.minotra.superdogfree.ESGAPI.Sprite;
import com.minotra.superdogfree.ESGAPI.TiledLayer2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game: level select, the levels with their objects, the pause menu, level results and game
 * over. The game area is KScreenWidth x KScreenHeightGame at the top, with a panel for the HUD and
 * the touch buttons under it.
 */
public class GameEngine extends MyEngine
{
    private static final int KDlgWinBckColor = 0xFF5810;
    private static final int KPanelColor = 0x202020;
    private static final int KBtnColor = 0x606060;
    /**
     * Backdrop colour of the map layer, indexed by the season number read from the level file, so
     * a level's season must lie in 0..3. Entry 0 also fills the level select screen.
     */
    private static final int KSeasonColor[] = { 0x80C0FF, 0xFFC080, 0xE0F0FF, 0x402060 };

    /**
     * Values of iState. OnGameLoop has no case for EStateLoad, and OnPaint skips the game area in
     * it, so nothing reads the level fields while the background thread rebuilds them.
     */
    static final int EStateLoad = 0;
    static final int EStateLvlSelect = 1;
    static final int EStateLvlMsg = 2;
    static final int EStatePlay = 3;
    static final int EStatePause = 4;
    static final int EStatePauseOptions = 5;
    static final int EStatePauseInstructions = 6;
    static final int EStateLvlResult = 7;
    static final int EStateGameOver = 8;

    // soft command of the game screen, beside ESoftCmdNo and ESoftCmdYes
    private static final int ESoftCmdPause = 0x02;

    /**
     * Requests for OnBckProcess: load the level alone, or load it and then restore the saved
     * objects with LoadGame.
     */
    private static final int EBckReqLoadLevel = 0;
    private static final int EBckReqContinue = 1;

    static final int KLevelCnt = 4;
    static final int KTileSize = 16;
    private static final int KLivesCnt = 3;
    private static final int KEnergyMax = 3;
    /**
     * Per-frame speeds in pixels. With gravity adding 1 each frame, a jump set to -9 is already -8
     * when MovePlayerY first moves, so the player rises 8+7+...+1 = 36 px, a little over two
     * tiles.
     */
    private static final int KWalkSpeed = 3;
    private static final int KJumpSpeed = 9;
    private static final int KMaxFallSpeed = 8;
    private static final int KBlinkTime = 30;
    /**
     * Horizontal and vertical platforms turn back once they are 48 px from the cell they started
     * in, so each sweeps 96 px in total.
     */
    private static final int KPlatRange = 3 * KTileSize;
    private static final int KPlatW = 32;
    private static final int KPlatH = 8;
    /**
     * Frames a falling platform waits, once stood on, before it starts to drop.
     */
    private static final int KFallPlatDelay = 15;
    private static final int KSlidePlatSpeed = 2;
    /**
     * State of a sliding platform that has hit a wall. It is neither 0 nor ±KSlidePlatSpeed, so
     * MovePlayerY never restarts the platform and ProcessPlatforms never moves it again.
     */
    private static final int KSlidePlatStopped = 3;
    /**
     * Largest horizontal gap, between the left edges of player and enemy, at which an attack
     * kills.
     */
    private static final int KAttackRange = 20;

    // tile ids in tiles.png; a map character's index in KMapTileChars is its tile, 0 is empty
    static final int ETileGround = 1;
    static final int ETileExit = 2;
    static final int ETileBonus = 3;
    static final int ETileBigBonus = 4;
    static final int ETileCheckpoint = 5;
    static final int ETileCheckpointOn = 6;
    static final int ETileDoor = 7;
    static final int ETileSwitchOff = 8;
    static final int ETileSwitchOn = 9;
    /**
     * A map character's index here is its tile id, for example '#' is 1 (ground) and 'w' is 8
     * (switch off). ETileSwitchOn has no character. Any character not listed, including 'P', 'e'
     * and the platform letters, becomes the empty tile 0.
     */
    private static final String KMapTileChars = ".#XoOC!Dw";
    // platform kinds by their map character: across, up and down, falling, sliding
    static final int EPlatH = 0;
    static final int EPlatV = 1;
    static final int EPlatFall = 2;
    static final int EPlatSlide = 3;
    /**
     * A platform character's index here is its kind, and the same kind is used as the sprite
     * frame.
     */
    private static final String KPlatChars = "hvfs";
    /**
     * Save block of each platform kind, indexed by EPlatH..EPlatSlide.
     */
    private static final int KPlatSaveBlock[] = { ESaveDataHMPlat, ESaveDataVMPlat, ESaveDataFallPlat, ESaveDataSlidePlat };

    // touch buttons: left, right, jump, attack, each sending the code MenuEngine sends for touches
    private static final int KBtnCnt = 4;
    /**
     * Through Engine's key map, 11 gives the left bit 4, 13 the right bit 8, 9 the up bit 2 (jump)
     * and 12 the fire bit 16 (attack).
     */
    private static final int KBtnKey[] = { 11, 13, 9, 12 };
    // glyphs of the number fonts after the digits
    private static final byte KHudCharX = 10;
    private static final byte KHudCharSlash = 12;

    private Image iTileImg;
    private Image iDogImg;
    private Image iEnemyImg;
    private Image iPlatImg;
    private Image iGameOverImg;
    // level select images: arrow, lock, point
    private static Image iLvlSelImg[] = new Image[3];
    // digits for the HUD, see BmpFont.ConvertNum2FastNumFontArray
    private byte iHudNum[] = new byte[12];
    private LayerManager iLayerMgr;
    private TiledLayer2 iMapLayer;
    private Sprite iPlayer;
    /**
     * Key code of the last touch. It holds -99999 until the first touch and is never reset
     * afterwards, so every later pointer release sends a release for the last touched key again.
     */
    private int lastPointedKey = -99999;

    // layout
    private int iViewW;
    private int iViewH;
    private int iGameOverY;
    private int iDlgY;
    private int iHudY;
    /**
     * Left edges of the four touch buttons, filled by setItemPos.
     */
    int iBtnX[] = new int[KBtnCnt];
    int iBtnY;
    private int iBtnW;
    private int iBtnH;
    private int iMnuPosY;
    private int iLvlSelPointY;

    // game
    int iLevel;
    int iScore;
    int iLives;
    int iSeason;

    // level
    int iColCnt;
    int iRowCnt;
    byte iMap[];
    /**
     * Cell indexes (row * iColCnt + col) of each kind of object found in the map. Each array may
     * be longer than its count, because AddItem2Stack grows it to 2n+1 when full.
     */
    short iBonusPos[];
    int iBonusCnt;
    short iBigBonusPos[];
    int iBigBonusCnt;
    short iCheckPos[];
    int iCheckCnt;
    short iDoorPos[];
    int iDoorCnt;
    short iSwitchPos[];
    int iSwitchCnt;
    short iEnemyPos[];
    int iEnemyCnt;
    short iPlatPos[];
    /**
     * Kind of each platform, kept at the same index as its cell in iPlatPos.
     */
    short iPlatKind[];
    int iPlatCnt;
    /**
     * Small bonuses not yet taken. The exit only finishes the level at 0, and big bonuses do not
     * count toward it.
     */
    int iBonusLeft;
    int iLvlBonus;
    int iLvlBigBonus;
    int iLvlEnemies;

    // player
    int iPlX;
    int iPlY;
    int iPlVY;
    int iPlDir;
    /**
     * Index of the platform the player landed on in the last MovePlayerY, or -1. ProcessPlay uses
     * it on the next frame to carry the player.
     */
    int iPlOnPlat;
    boolean iPlOnGround;
    int iEnergy;
    /**
     * Frames of blinking and immunity left after a hit or a respawn.
     */
    int iBlink;
    /**
     * Restart point in pixels: the 'P' cell at first, then the last checkpoint touched.
     */
    int iRestX;
    int iRestY;

    // enemies and platforms
    int iEnX[];
    int iEnY[];
    int iEnDir[];
    boolean iEnAlive[];
    private Sprite iEnSpr[];
    int iPlatX[];
    int iPlatY[];
    /**
     * Per platform: for across and up-down kinds a velocity of ±1; for falling ones 0 waiting, a
     * frame count once stood on and -1 once gone; for sliding ones 0 waiting, ±KSlidePlatSpeed
     * moving and KSlidePlatStopped stopped.
     */
    int iPlatState[];
    /**
     * Each platform's move during the current frame, used to carry the player standing on it.
     */
    private int iPlatDX[];
    private int iPlatDY[];
    private Sprite iPlatSpr[];

    public GameEngine(MyCanvas aCanvas) throws IOException
    {
        super(aCanvas);
    }

    public void setGameGraphicsPos()
    {
        // The game view covers the full width and the area above the panel. initGameEngine reads
        // these two values, so this must run first.
        iViewW = KScreenWidth;
        iViewH = KScreenHeightGame;
    }

    public void setGameOverPos()
    {
        iGameOverY = (KScreenHeight - KDlgSmallDefHeight) / 2;
    }

    public void setDialogWinPos()
    {
        // Centres a small dialog in the game area, but never higher than KDlgDefYPos.
        iDlgY = (KScreenHeightGame - KDlgSmallDefHeight) / 2;
        if (iDlgY < KDlgDefYPos)
        {
            iDlgY = KDlgDefYPos;
        }
    }

    public void setItemPos()
    {
        // The HUD row starts 4 px below the game area, and the buttons fill the space from one
        // font line lower down to 4 px above the soft commands, so iFont[EFntNormal] must already
        // be loaded. On a 240 px wide screen each button is (240 - 20) / 4 = 55 px wide, at x = 4,
        // 63, 122 and 181.
        iHudY = KScreenHeightGame + 4;
        iBtnY = iHudY + iFont[EFntNormal].iHeight + 4;
        iBtnH = KScreenHeight - KSoftCmdHeight - 4 - iBtnY;
        iBtnW = (KScreenWidth - 4 * (KBtnCnt + 1)) / KBtnCnt;
        for (int i = 0; i < KBtnCnt; i++)
        {
            iBtnX[i] = 4 + i * (iBtnW + 4);
        }
    }

    public void setRestVal()
    {
        // as high as the main menu's bar, and above the soft commands
        iMnuPosY = KScreenHeight - 16 - KMnuBarHeight - KSoftCmdHeight;
        // The level select points sit 48 px above the menu bar.
        iLvlSelPointY = iMnuPosY - 48;
    }

    public void initGameEngine() throws IOException
    {
        // Needs iViewW and iViewH from setGameGraphicsPos, because the layer manager is created
        // with them.
        iTileImg = Image.createImage(KPathGfxRes3 + "tiles.png");
        iDogImg = Image.createImage(KPathGfxRes3 + "dog.png");
        iEnemyImg = Image.createImage(KPathGfxRes3 + "enemy.png");
        iPlatImg = Image.createImage(KPathGfxRes3 + "plat.png");
        iGameOverImg = Image.createImage(KPathGfxRes3 + "gameover.png");
        iMapLayer = new TiledLayer2();
        iPlayer = new Sprite(iDogImg);
        iLayerMgr = new LayerManager(4, iViewW, iViewH);
    }

    /**
     * 1 starts a new game at the level select, 0 continues the game kept in iSaveData.
     */
    public void OnInitialize(int aPar1, int aPar2) throws IOException
    {
        // Only level, lives and score are read here. The rest of the save is restored by LoadGame
        // in the background, after LoadLevel has rebuilt the object lists that the save is indexed
        // by. With no save this becomes a new game.
        if (aPar1 == 0 && iSaveData != null)
        {
            DataInputStream dis = Block(ESaveDataBasic);
            iLevel = dis.readByte();
            iLives = dis.readByte();
            iScore = dis.readInt();
            iState = EStateLoad;
            StartBckProcess(EBckReqContinue, true);
        }
        else
        {
            iScore = 0;
            iLives = KLivesCnt;
            InitLevelSelect();
        }
    }

    private void InitLevelSelect() throws IOException
    {
        // The level select images are head and body pairs in the menu graphics pack: entries +0/+1
        // give the arrow, +2/+3 the lock and +4/+5 the point.
        iRAWGfxFileId = KRAWFileMenuGfx1;
        for (int i = 0; i < 3; i++)
        {
            iLvlSelImg[i] = LoadImg(KRAWGfxIdLvlSelArrow + 2 * i, KRAWGfxIdLvlSelArrow + 2 * i + 1, 0);
        }
        // One owner-drawn menu item per level, so iMnuItemId is the chosen level index.
        InitOwnerDrawMenu(KLevelCnt, iMnuPosY, KDlgWinBckColor);
        InitSoftCmds(-1, ESoftCmdNo, KDlgWinBckColor);
        iState = EStateLvlSelect;
    }

    private void StartLevel(int aLevel)
    {
        iLevel = aLevel;
        // The state changes before the thread starts, so the loop and the painter stop using the
        // old level at once.
        iState = EStateLoad;
        StartBckProcess(EBckReqLoadLevel, true);
    }

    protected void OnBckProcess() throws IOException
    {
        // iLoadProgress goes 25 and 50 inside LoadLevel, then 75, then 100, and is cleared to 0 at
        // the end.
        LoadLevel();
        iLoadProgress = 75;
        if (iBckProcessReq == EBckReqContinue)
        {
            LoadGame();
        }
        iLoadProgress = 100;

        LoadPlayList(KSfxListIdGame);
        // The background music is chosen by season, starting from the spring melody entry.
        byte sfx[] = KSfxData[KSfxMelodySpring + iSeason];
        iSoundMng.ChangeSfxInPlayList(KPlL1BckMusic, KPathSfxRes + sfx[ESfxDataFileId] + ".mid", sfx[ESfxDataType], sfx[ESfxDataFlags]);
        iSoundMng.Play(KPlL1BckMusic, -1);

        InitDlgWin(-1, iDlgY, KDlgDefWidth, KDlgSmallDefHeight, KDlgWinBckColor, -1, iString[KStrIdLvlMessages + iLevel]);
        iTxtViewer.HCentreLines(true);
        iTxtViewer.VCentreLines();
        InitSoftCmds(ESoftCmdYes, -1, KDlgWinBckColor);
        iLoadProgress = 0;
        // The state is set last, so OnGameLoop only reaches the level message once the level,
        // sprites and music are ready.
        iState = EStateLvlMsg;
    }

    /**
     * Reads dat_X/A/lvl<iLevel>.txt: the season, then one line per row of tiles.
     */
    private void LoadLevel() throws IOException
    {
        // The file holds the season on the first line, then rows of equal length, each ending in
        // '\n'. The column count is the gap between the first two newlines. For "1\n" followed by
        // three rows of 20 characters: pos = 1, iColCnt = 22 - 1 - 1 = 20, and iRowCnt = (65 - 1)
        // / 21 = 3. The count is still 3 if the last newline is missing.
        String txt = new String(ReadResource(KPathDatRes + "lvl" + iLevel + ".txt"), "UTF-8");
        int pos = txt.indexOf('\n');
        iSeason = Integer.parseInt(txt.substring(0, pos).trim());
        iColCnt = txt.indexOf('\n', pos + 1) - pos - 1;
        iRowCnt = (txt.length() - pos) / (iColCnt + 1);
        iMap = new byte[iColCnt * iRowCnt];
        // Starting capacities; AddItem2Stack grows each list as the map needs.
        iBonusPos = new short[8];
        iBigBonusPos = new short[4];
        iCheckPos = new short[4];
        iDoorPos = new short[4];
        iSwitchPos = new short[4];
        iEnemyPos = new short[4];
        iPlatPos = new short[4];
        iPlatKind = new short[4];
        iBonusCnt = iBigBonusCnt = iCheckCnt = iDoorCnt = iSwitchCnt = iEnemyCnt = iPlatCnt = 0;
        iLoadProgress = 25;
        for (int row = 0; row < iRowCnt; row++)
        {
            for (int col = 0; col < iColCnt; col++)
            {
                // Offset = start of the map (pos + 1) + row * (iColCnt + 1), which skips each
                // earlier row and its newline, + col.
                char c = txt.charAt(pos + 1 + row * (iColCnt + 1) + col);
                short cell = (short) (row * iColCnt + col);
                int tile = KMapTileChars.indexOf(c);
                iMap[cell] = (byte) (tile < 0 ? 0 : tile);
                if (c == 'P')
                {
                    iRestX = col * KTileSize;
                    iRestY = row * KTileSize;
                }
                else if (tile == ETileBonus)
                {
                    // The post-increment passes the old count as the free slot, then counts the
                    // new item.
                    iBonusPos = AddItem2Stack(cell, iBonusPos, iBonusCnt++);
                }
                else if (tile == ETileBigBonus)
                {
                    iBigBonusPos = AddItem2Stack(cell, iBigBonusPos, iBigBonusCnt++);
                }
                else if (tile == ETileCheckpoint)
                {
                    iCheckPos = AddItem2Stack(cell, iCheckPos, iCheckCnt++);
                }
                else if (tile == ETileDoor)
                {
                    iDoorPos = AddItem2Stack(cell, iDoorPos, iDoorCnt++);
                }
                else if (tile == ETileSwitchOff)
                {
                    iSwitchPos = AddItem2Stack(cell, iSwitchPos, iSwitchCnt++);
                }
                else if (c == 'e')
                {
                    iEnemyPos = AddItem2Stack(cell, iEnemyPos, iEnemyCnt++);
                }
                else if (KPlatChars.indexOf(c) >= 0)
                {
                    // iPlatCnt is only incremented on the second call, so a platform's kind and
                    // cell get the same index. Both arrays grow at the same counts and so keep the
                    // same length.
                    iPlatKind = AddItem2Stack((short) KPlatChars.indexOf(c), iPlatKind, iPlatCnt);
                    iPlatPos = AddItem2Stack(cell, iPlatPos, iPlatCnt++);
                }
            }
        }
        iLoadProgress = 50;

        // The manager is emptied and refilled on every load: player first, then enemies, platforms
        // and the map layer last.
        iLayerMgr.release();
        iLayerMgr.append(iPlayer);

        iEnX = new int[iEnemyCnt];
        iEnY = new int[iEnemyCnt];
        iEnDir = new int[iEnemyCnt];
        iEnAlive = new boolean[iEnemyCnt];
        iEnSpr = new Sprite[iEnemyCnt];
        for (int i = 0; i < iEnemyCnt; i++)
        {
            // A cell becomes pixels as column = cell % iColCnt and row = cell / iColCnt; with 20
            // columns, cell 45 gives (80, 32).
            iEnX[i] = (iEnemyPos[i] % iColCnt) * KTileSize;
            iEnY[i] = (iEnemyPos[i] / iColCnt) * KTileSize;
            // Every enemy starts walking left at 1 px per frame.
            iEnDir[i] = -1;
            iEnAlive[i] = true;
            iLayerMgr.append(iEnSpr[i] = new Sprite(iEnemyImg));
        }

        iPlatX = new int[iPlatCnt];
        iPlatY = new int[iPlatCnt];
        iPlatState = new int[iPlatCnt];
        iPlatDX = new int[iPlatCnt];
        iPlatDY = new int[iPlatCnt];
        iPlatSpr = new Sprite[iPlatCnt];
        for (int i = 0; i < iPlatCnt; i++)
        {
            iPlatX[i] = (iPlatPos[i] % iColCnt) * KTileSize;
            iPlatY[i] = (iPlatPos[i] / iColCnt) * KTileSize;
            // Across and up-down platforms start moving at +1 px per frame; falling and sliding
            // ones wait at 0 until stood on.
            iPlatState[i] = (iPlatKind[i] == EPlatH || iPlatKind[i] == EPlatV) ? 1 : 0;
            iPlatSpr[i] = new Sprite(iPlatImg, KPlatW, KPlatH);
            iPlatSpr[i].iSprite.setFrame(iPlatKind[i]);
            iLayerMgr.append(iPlatSpr[i]);
        }

        iMapLayer.Initialize(iColCnt, iRowCnt, 1);
        iMapLayer.SetTileSet(iTileImg, KTileSize, KTileSize);
        iMapLayer.SetSubLayer(0, 0, iRowCnt, iMap);
        iMapLayer.SetViewPort(iViewW, iViewH, KSeasonColor[iSeason]);
        iLayerMgr.append(iMapLayer);

        // Per-level tallies and the player are reset here; score and lives carry over from the
        // earlier levels.
        iBonusLeft = iBonusCnt;
        iLvlBonus = iLvlBigBonus = iLvlEnemies = 0;
        iEnergy = KEnergyMax;
        iBlink = 0;
        iPlDir = 0;
        iPlX = iRestX;
        iPlY = iRestY;
        iPlVY = 0;
        iPlOnPlat = -1;
    }

    //*****************************************************************************************
    // SAVED GAME

    private ByteArrayOutputStream iBlockBuf = new ByteArrayOutputStream();
    /**
     * NewBlock reuses this single buffer, so each block must be copied out with toByteArray before
     * the next NewBlock call resets it. DataOutputStream writes straight through to it, so no
     * flush is needed.
     */
    private DataOutputStream iBlockDos = new DataOutputStream(iBlockBuf);

    private DataOutputStream NewBlock()
    {
        iBlockBuf.reset();
        return iBlockDos;
    }

    /**
     * Stores the game in the KSaveDataCnt blocks of iSaveData.
     */
    void SaveGame()
    {
        // Builds a fresh iSaveData each time. LoadGame reads every block field by field in this
        // same order, so the two must change together. Positions are written as shorts and read
        // back sign-extended, so coordinates must stay within -32768..32767.
        try
        {
            iSaveData = new byte[KSaveDataCnt][];
            DataOutputStream dos = NewBlock();
            dos.writeByte(iLevel);
            dos.writeByte(iLives);
            dos.writeInt(iScore);
            iSaveData[ESaveDataBasic] = iBlockBuf.toByteArray();

            dos = NewBlock();
            dos.writeShort(iPlX);
            dos.writeShort(iPlY);
            dos.writeByte(iEnergy);
            dos.writeByte(iPlDir);
            dos.writeShort(iRestX);
            dos.writeShort(iRestY);
            // The checkpoint flags follow the restart point inside the player block, and LoadGame
            // reads them from the same stream.
            WriteTiles(dos, iCheckPos, iCheckCnt);
            iSaveData[ESaveDataPlayer] = iBlockBuf.toByteArray();

            dos = NewBlock();
            dos.writeShort(iLvlBonus);
            dos.writeShort(iLvlBigBonus);
            dos.writeShort(iLvlEnemies);
            iSaveData[ESaveDataLvlRes] = iBlockBuf.toByteArray();

            NewBlock().writeShort(iBonusLeft);
            iSaveData[ESaveDataLvlTask] = iBlockBuf.toByteArray();

            WriteTiles(NewBlock(), iBonusPos, iBonusCnt);
            iSaveData[ESaveDataBonus] = iBlockBuf.toByteArray();
            WriteTiles(NewBlock(), iBigBonusPos, iBigBonusCnt);
            iSaveData[ESaveDataBigBonus] = iBlockBuf.toByteArray();

            // One block per platform kind, holding that kind's platforms in index order. LoadGame
            // walks the same order over the freshly loaded map.
            for (int kind = EPlatH; kind <= EPlatSlide; kind++)
            {
                dos = NewBlock();
                for (int i = 0; i < iPlatCnt; i++)
                {
                    if (iPlatKind[i] == kind)
                    {
                        dos.writeShort(iPlatX[i]);
                        dos.writeShort(iPlatY[i]);
                        dos.writeShort(iPlatState[i]);
                    }
                }
                iSaveData[KPlatSaveBlock[kind]] = iBlockBuf.toByteArray();
            }

            WriteTiles(NewBlock(), iDoorPos, iDoorCnt);
            iSaveData[ESaveDataDoor] = iBlockBuf.toByteArray();
            WriteTiles(NewBlock(), iSwitchPos, iSwitchCnt);
            iSaveData[ESaveDataSwitch] = iBlockBuf.toByteArray();
            // The raw tile byte of each switch, which LoadGame writes back over the flags read
            // just before.
            dos = NewBlock();
            for (int i = 0; i < iSwitchCnt; i++)
            {
                dos.writeByte(iMap[iSwitchPos[i]]);
            }
            iSaveData[ESaveDataSwImg] = iBlockBuf.toByteArray();

            dos = NewBlock();
            // An empty level leaves this block empty; Block then reads it as zero bytes, and the
            // loop reads nothing.
            for (int i = 0; i < iEnemyCnt; i++)
            {
                dos.writeBoolean(iEnAlive[i]);
                dos.writeShort(iEnX[i]);
                dos.writeShort(iEnY[i]);
                dos.writeByte(iEnDir[i]);
            }
            iSaveData[ESaveDataEnemy] = iBlockBuf.toByteArray();
        }
        catch (IOException ex)
        {
        }
    }

    /**
     * One byte per tile of the list: 1 when the tile is no longer the one the level started with
     * (bonus taken, checkpoint touched, door open, switch on).
     */
    private void WriteTiles(DataOutputStream aDos, short aPos[], int aCnt) throws IOException
    {
        // A bonus or door cell that reads 0 counts as changed; a checkpoint or switch counts as
        // changed once it is in its "on" tile.
        for (int i = 0; i < aCnt; i++)
        {
            int tile = iMap[aPos[i]];
            aDos.writeBoolean(tile == 0 || tile == ETileCheckpointOn || tile == ETileSwitchOn);
        }
    }

    /**
     * Only flagged cells are set to aTile; the rest keep what LoadLevel parsed, so this must run
     * on a freshly loaded map. An aTile of 0 clears taken bonuses and opened doors.
     */
    private void ReadTiles(DataInputStream aDis, short aPos[], int aCnt, int aTile) throws IOException
    {
        for (int i = 0; i < aCnt; i++)
        {
            if (aDis.readBoolean())
            {
                iMap[aPos[i]] = (byte) aTile;
            }
        }
    }

    /**
     * A block of iSaveData; SaveRS and LoadRS keep an empty block as null.
     */
    private DataInputStream Block(int aBlockId)
    {
        // A read past the end of a short block throws EOFException out of LoadGame.
        return new DataInputStream(new ByteArrayInputStream(iSaveData[aBlockId] == null ? new byte[0] : iSaveData[aBlockId]));
    }

    /**
     * Puts every object of the level loaded by LoadLevel back as iSaveData holds it.
     */
    private void LoadGame() throws IOException
    {
        // Mirrors SaveGame block for block; a save from a different map layout would shift every
        // field.
        DataInputStream dis = Block(ESaveDataPlayer);
        iPlX = dis.readShort();
        iPlY = dis.readShort();
        iEnergy = dis.readByte();
        iPlDir = dis.readByte();
        iRestX = dis.readShort();
        iRestY = dis.readShort();
        ReadTiles(dis, iCheckPos, iCheckCnt, ETileCheckpointOn);

        dis = Block(ESaveDataLvlRes);
        iLvlBonus = dis.readShort();
        iLvlBigBonus = dis.readShort();
        iLvlEnemies = dis.readShort();
        iBonusLeft = Block(ESaveDataLvlTask).readShort();
        ReadTiles(Block(ESaveDataBonus), iBonusPos, iBonusCnt, 0);
        ReadTiles(Block(ESaveDataBigBonus), iBigBonusPos, iBigBonusCnt, 0);

        for (int kind = EPlatH; kind <= EPlatSlide; kind++)
        {
            dis = Block(KPlatSaveBlock[kind]);
            for (int i = 0; i < iPlatCnt; i++)
            {
                if (iPlatKind[i] == kind)
                {
                    iPlatX[i] = dis.readShort();
                    iPlatY[i] = dis.readShort();
                    iPlatState[i] = dis.readShort();
                }
            }
        }

        ReadTiles(Block(ESaveDataDoor), iDoorPos, iDoorCnt, 0);
        ReadTiles(Block(ESaveDataSwitch), iSwitchPos, iSwitchCnt, ETileSwitchOn);
        dis = Block(ESaveDataSwImg);
        for (int i = 0; i < iSwitchCnt; i++)
        {
            iMap[iSwitchPos[i]] = dis.readByte();
        }

        dis = Block(ESaveDataEnemy);
        for (int i = 0; i < iEnemyCnt; i++)
        {
            iEnAlive[i] = dis.readBoolean();
            iEnX[i] = dis.readShort();
            iEnY[i] = dis.readShort();
            iEnDir[i] = dis.readByte();
        }
    }

    //*****************************************************************************************
    // GAME LOOP

    public boolean OnGameLoop() throws IOException
    {
        // Each case handles one state; OnGameLoop returns true in every case.
        switch (iState)
        {
            case EStateLvlSelect:
                // Confirming a locked level, one above ESetMaxLevelId, does nothing; any soft
                // command goes back to the main menu.
                if (ProcessMenu() == EMnuResConfirm && iMnuItemId <= iSettings[ESetMaxLevelId])
                {
                    StartLevel(iMnuItemId);
                }
                else if (ProcessSoftCmds() != ESoftCmdResNone)
                {
                    ((MyCanvas) iCanvas).StartEngine(MyCanvas.EEngineMenu, MenuEngine.EStateMainMnu, 0);
                }
                break;

            case EStateLvlMsg:
                iTxtViewer.Process();
                if (ProcessSoftCmds() != ESoftCmdResNone)
                {
                    // Any soft command ends the message, and the play screen gets the pause
                    // command.
                    InitSoftCmds(-1, ESoftCmdPause, KDlgWinBckColor);
                    iState = EStatePlay;
                }
                break;

            case EStatePlay:
                // On the frame pause opens, ProcessPlay is skipped, so the world does not move.
                if (ProcessSoftCmds() == ESoftCmdResRight)
                {
                    OpenPause(0);
                }
                else
                {
                    ProcessPlay();
                }
                break;

            case EStatePause:
                if (ProcessMenu() == EMnuResConfirm)
                {
                    switch (iMnuItemId)
                    {
                        case 0: // continue
                            InitSoftCmds(-1, ESoftCmdPause, KDlgWinBckColor);
                            iState = EStatePlay;
                            break;
                        case 1: // options
                            InitMenu(EMnuOptions, iMnuPosY, KDlgWinBckColor);
                            // The option values shown are copied from the settings each time the
                            // options menu opens.
                            iMnuItemValId[EMnuOptionsSfxVolume] = iSettings[ESetSfxVolume];
                            iMnuItemValId[EMnuOptionsMusVolume] = iSettings[ESetMusicVolume];
                            iMnuItemValId[EMnuOptionsVibrations] = iSettings[ESetVibrations];
                            iState = EStatePauseOptions;
                            break;
                        case 2: // instructions
                            InitDlgWin(KDlgDefXPos, KDlgDefYPos, KDlgDefWidth, KDlgDefHeight, KDlgWinBckColor, -1, iString[KStrIdInstructions]);
                            InitSoftCmds(ESoftCmdYes, -1, KDlgWinBckColor);
                            iState = EStatePauseInstructions;
                            break;
                        case 3: // main menu
                            // The game and the record store are saved first, so the main menu can
                            // later continue this game through OnInitialize with 0.
                            SaveGame();
                            SaveRS();
                            ((MyCanvas) iCanvas).StartEngine(MyCanvas.EEngineMenu, MenuEngine.EStateMainMnu, 0);
                            break;
                    }
                }
                break;

            case EStatePauseOptions:
                // A non-zero result means the options were left; the settings are saved and the
                // pause menu reopens on Options.
                if (ProcessMenuOptions() != 0)
                {
                    SaveRS();
                    OpenPause(1);
                }
                break;

            case EStatePauseInstructions:
                iTxtViewer.Process();
                if (ProcessSoftCmds() != ESoftCmdResNone)
                {
                    // The pause menu reopens with Instructions selected.
                    OpenPause(2);
                }
                break;

            case EStateLvlResult:
                if (ProcessSoftCmds() != ESoftCmdResNone)
                {
                    // After the last level (index 3) the game ends instead of loading another.
                    if (iLevel + 1 < KLevelCnt)
                    {
                        StartLevel(iLevel + 1);
                    }
                    else
                    {
                        GameOver();
                    }
                }
                break;

            case EStateGameOver:
                if (ProcessSoftCmds() != ESoftCmdResNone)
                {
                    // A row of 0 or more means the score entered the table, so the menu opens at
                    // name entry.
                    int row = iHSTable.AddScore(iScore);
                    SaveRS();
                    ((MyCanvas) iCanvas).StartEngine(MyCanvas.EEngineMenu, row >= 0 ? MenuEngine.EStateEnterHSName : MenuEngine.EStateMainMnu, 0);
                }
                break;
        }
        return true;
    }

    private void OpenPause(int aItemId) throws IOException
    {
        // The pause menu is centred in the game area, with aItemId selected.
        InitMenu(EMnuPause, (KScreenHeightGame - KMnuBarHeight) / 2, KDlgWinBckColor);
        iMnuItemId = aItemId;
        InitSoftCmds(-1, -1, KDlgWinBckColor);
        iState = EStatePause;
    }

    private void GameOver() throws IOException
    {
        LoadPlayList(KSfxListIdGameOver);
        iSoundMng.Play(KPlL2BckMusic, 1);
        // The save is cleared and stored, so OnInitialize cannot continue a lost game.
        iSaveData = null;
        SaveRS();
        InitDlgWin(-1, iGameOverY, KDlgDefWidth, KDlgSmallDefHeight, KDlgWinBckColor, -1, null);
        iDlgWinFlags |= KDlgWinFlgLvlRes2Content;
        InitSoftCmds(ESoftCmdYes, -1, KDlgWinBckColor);
        iState = EStateGameOver;
    }

    private boolean IsSolid(int aCol, int aRow)
    {
        // Columns outside the map count as solid, so the map sides act as walls. Rows outside do
        // not, so the player can jump above the top and fall below the bottom.
        if (aCol < 0 || aCol >= iColCnt)
        {
            return true;
        }
        if (aRow < 0 || aRow >= iRowCnt)
        {
            return false;
        }
        int tile = iMap[aRow * iColCnt + aCol];
        // An open door is not one of these tiles, so it can be walked through.
        return tile == ETileGround || tile == ETileDoor;
    }

    private boolean IsSolidRect(int aX, int aY, int aW, int aH)
    {
        // Negative coordinates start at cell -1 because integer division rounds toward zero. For x
        // = -3 and w = 16, -3 / 16 would give column 0 and miss the wall at -1, so the loop checks
        // columns -1..0.
        for (int row = aY < 0 ? -1 : aY / KTileSize; row <= (aY + aH - 1) / KTileSize; row++)
        {
            for (int col = aX < 0 ? -1 : aX / KTileSize; col <= (aX + aW - 1) / KTileSize; col++)
            {
                if (IsSolid(col, row))
                {
                    return true;
                }
            }
        }
        return false;
    }

    private void ProcessPlay() throws IOException
    {
        // Platforms move first, so this frame's iPlatDX and iPlatDY are ready when the player is
        // carried.
        ProcessPlatforms();

        // the platform the player stood on carries him
        if (iPlOnPlat >= 0)
        {
            // The vertical carry skips any tile check; the horizontal carry goes through
            // MovePlayerX, so walls stop it.
            iPlY += iPlatDY[iPlOnPlat];
            MovePlayerX(iPlatDX[iPlOnPlat]);
        }

        // The latched press catches a tap that started and ended between frames, and the held bit
        // keeps walking while the key is down. Left wins when both are set. iPlDir 1 faces left, 0
        // faces right.
        if (IsCtrlKeyPressed(4) || (iCtrlKeyP & 4) != 0)
        {
            iPlDir = 1;
            MovePlayerX(-KWalkSpeed);
        }
        else if (IsCtrlKeyPressed(8) || (iCtrlKeyP & 8) != 0)
        {
            iPlDir = 0;
            MovePlayerX(KWalkSpeed);
        }
        // Jumping needs a new press of up, so holding the key does not bounce. iPlOnGround comes
        // from the previous frame's MovePlayerY.
        if (IsCtrlKeyPressed(2) && iPlOnGround)
        {
            iPlVY = -KJumpSpeed;
            iSoundMng.Play(KPlL1FxJump, 1);
        }
        MovePlayerY();

        // Falling past the bottom row costs a life, since rows below the map are not solid.
        if (iPlY >= iRowCnt * KTileSize)
        {
            LoseLife();
            return;
        }

        if (IsCtrlKeyPressed(16))
        {
            // The cell under the player's centre. With iPlX = 37 and iPlY = 20 it is column 45 /
            // 16 = 2, row 28 / 16 = 1, so cell iColCnt + 2.
            int sw = (iPlY + KTileSize / 2) / KTileSize * iColCnt + (iPlX + KTileSize / 2) / KTileSize;
            if (iMap[sw] == ETileSwitchOff || iMap[sw] == ETileSwitchOn)
            {
                TurnSwitch(sw);
            }
            else
            {
                Attack();
            }
        }

        ProcessEnemies();
        // The enemies may have ended the game or the life this frame; tiles are only touched while
        // play goes on.
        if (iState == EStatePlay)
        {
            TouchTiles();
        }
        if (iBlink > 0)
        {
            iBlink--;
        }
    }

    private void MovePlayerX(int aDX)
    {
        int x = iPlX + aDX;
        // The player box is one full tile. Moving right into a wall snaps the box to the tile left
        // of it: from 30 by +3, x = 33 hits a wall at 48, and (33 + 15) / 16 * 16 - 16 = 32, flush
        // against the wall.
        if (aDX > 0 && IsSolidRect(x, iPlY, KTileSize, KTileSize))
        {
            x = (x + KTileSize - 1) / KTileSize * KTileSize - KTileSize;
        }
        else if (aDX < 0 && IsSolidRect(x, iPlY, KTileSize, KTileSize))
        {
            // Moving left into a wall snaps to the tile right of it: with a wall at 16..31, x = 30
            // becomes (30 + 16) / 16 * 16 = 32.
            x = (x + KTileSize) / KTileSize * KTileSize;
        }
        iPlX = x;
    }

    private void MovePlayerY()
    {
        // Gravity adds 1 per frame up to KMaxFallSpeed.
        if (iPlVY < KMaxFallSpeed)
        {
            iPlVY++;
        }
        int y = iPlY + iPlVY;
        iPlOnGround = false;
        iPlOnPlat = -1;
        if (iPlVY > 0)
        {
            if (IsSolidRect(iPlX, y, KTileSize, KTileSize))
            {
                // A player standing at 32 on ground at 48 falls to y = 33, which is snapped back
                // to (33 + 15) / 16 * 16 - 16 = 32. This sets iPlOnGround again on every frame
                // spent standing.
                y = (y + KTileSize - 1) / KTileSize * KTileSize - KTileSize;
                iPlVY = 0;
                iPlOnGround = true;
            }
            for (int i = 0; i < iPlatCnt; i++)
            {
                // Landing needs the feet at or above the platform top before the move, at or below
                // it after, and some overlap with the 32 px width. Platforms are checked after
                // tiles and override them; if several match, the last one wins.
                if (IsPlatThere(i) && iPlY + KTileSize <= iPlatY[i] && y + KTileSize >= iPlatY[i]
                        && iPlX + KTileSize > iPlatX[i] && iPlX < iPlatX[i] + KPlatW)
                {
                    y = iPlatY[i] - KTileSize;
                    iPlVY = 0;
                    iPlOnGround = true;
                    iPlOnPlat = i;
                    // Standing on a waiting falling platform starts its countdown, and a waiting
                    // sliding platform starts off in the player's facing direction.
                    if (iPlatKind[i] == EPlatFall && iPlatState[i] == 0)
                    {
                        iPlatState[i] = 1;
                    }
                    else if (iPlatKind[i] == EPlatSlide && iPlatState[i] == 0)
                    {
                        iPlatState[i] = iPlDir == 0 ? KSlidePlatSpeed : -KSlidePlatSpeed;
                    }
                }
            }
        }
        else if (iPlVY < 0 && IsSolidRect(iPlX, y, KTileSize, KTileSize))
        {
            // Hitting a ceiling places the player just below that tile: y = 28 under a solid row 1
            // becomes (28 / 16 + 1) * 16 = 32.
            y = (y / KTileSize + 1) * KTileSize;
            iPlVY = 0;
        }
        iPlY = y;
    }

    /**
     * Moves the platforms and keeps each one's move of this loop for the player it carries.
     */
    private void ProcessPlatforms()
    {
        for (int i = 0; i < iPlatCnt; i++)
        {
            int x = iPlatX[i], y = iPlatY[i], state = iPlatState[i];
            // Start position from the map cell; moving platforms turn back relative to it.
            int orgX = (iPlatPos[i] % iColCnt) * KTileSize, orgY = (iPlatPos[i] / iColCnt) * KTileSize;
            switch (iPlatKind[i])
            {
                case EPlatH:
                    x += state;
                    // At +1 per frame a platform turns once 48 px from its start, then travels to
                    // 48 px on the other side before turning again.
                    if (x - orgX >= KPlatRange || orgX - x >= KPlatRange)
                    {
                        state = -state;
                    }
                    break;
                case EPlatV:
                    y += state;
                    if (y - orgY >= KPlatRange || orgY - y >= KPlatRange)
                    {
                        state = -state;
                    }
                    break;
                case EPlatFall:
                    if (state > 0)
                    {
                        if (++state > KFallPlatDelay)
                        {
                            // The state keeps counting frames: frame 16 drops 1 px, frame 17 drops
                            // 2 px, and so on, up to KMaxFallSpeed from frame 23 on.
                            y += Math.min(state - KFallPlatDelay, KMaxFallSpeed);
                        }
                        if (y >= iRowCnt * KTileSize)
                        {
                            // Once past the bottom of the map, a state of -1 makes IsPlatThere
                            // false, so the platform is hidden and can't be landed on.
                            state = -1;
                        }
                    }
                    break;
                case EPlatSlide:
                    if (state == KSlidePlatSpeed || state == -KSlidePlatSpeed)
                    {
                        x += state;
                        if (IsSolidRect(x, y, KPlatW, KPlatH))
                        {
                            // The 32 px platform is snapped flush to the wall it hit, the same way
                            // the player is in MovePlayerX.
                            x = state > 0 ? (x + KPlatW - 1) / KTileSize * KTileSize - KPlatW : (x + KTileSize) / KTileSize * KTileSize;
                            state = KSlidePlatStopped;
                        }
                    }
                    break;
            }
            // Each platform's move of this frame is kept for the player carry in ProcessPlay.
            iPlatDX[i] = x - iPlatX[i];
            iPlatDY[i] = y - iPlatY[i];
            iPlatX[i] = x;
            iPlatY[i] = y;
            iPlatState[i] = state;
        }
    }

    /**
     * A falling platform that has left the map is gone.
     */
    private boolean IsPlatThere(int aPlatId)
    {
        return iPlatKind[aPlatId] != EPlatFall || iPlatState[aPlatId] >= 0;
    }

    private void ProcessEnemies() throws IOException
    {
        for (int i = 0; i < iEnemyCnt; i++)
        {
            if (!iEnAlive[i])
            {
                continue;
            }
            // Enemies move 1 px per frame and turn at a wall or at a ledge. The front column is
            // checked at the enemy's row, and the row under it must be solid; for example, x = 33
            // moving right gives front column (33 + 15) / 16 = 3. Turning costs that frame's step.
            int x = iEnX[i] + iEnDir[i];
            int front = iEnDir[i] > 0 ? (x + KTileSize - 1) / KTileSize : x / KTileSize;
            int row = iEnY[i] / KTileSize;
            if (IsSolid(front, row) || !IsSolid(front, row + 1))
            {
                iEnDir[i] = -iEnDir[i];
            }
            else
            {
                iEnX[i] = x;
            }
            // The boxes must overlap by more than 2 px on each axis, and a hit is ignored while
            // the player blinks.
            if (iBlink == 0 && iPlX + KTileSize - 2 > iEnX[i] && iPlX + 2 < iEnX[i] + KTileSize
                    && iPlY + KTileSize - 2 > iEnY[i] && iPlY + 2 < iEnY[i] + KTileSize)
            {
                iSoundMng.Play(KPlL1FxLostEnergy, 1);
                // Vibrates only when the vibration setting is 0.
                if (iSettings[ESetVibrations] == 0)
                {
                    MyCanvas.iMIDlet.iDisplay.vibrate(200);
                }
                iBlink = KBlinkTime;
                // KEnergyMax hits cost a life; the return stops checking the other enemies after
                // it.
                if (--iEnergy == 0)
                {
                    LoseLife();
                    return;
                }
            }
        }
    }

    private void Attack()
    {
        // The swing sound plays even when nothing is in reach.
        iSoundMng.Play(KPlL1FxAttack1, 1);
        for (int i = 0; i < iEnemyCnt; i++)
        {
            int dx = iEnX[i] - iPlX;
            // Kills every live enemy whose left edge is 0..20 px ahead in the facing direction and
            // which overlaps the player vertically; each one scores 50.
            if (iEnAlive[i] && (iPlDir == 0 ? dx >= 0 && dx <= KAttackRange : dx <= 0 && dx >= -KAttackRange)
                    && iEnY[i] < iPlY + KTileSize && iEnY[i] + KTileSize > iPlY)
            {
                iEnAlive[i] = false;
                iScore += 50;
                iLvlEnemies++;
                iSoundMng.Play(KPlL1FxAttack2, 1);
            }
        }
    }

    private void TurnSwitch(int aPos)
    {
        // The switch toggles, and every door flips with it: a door whose cell reads 0 is shown as
        // a door, any other is shown as empty.
        iMap[aPos] = (byte) (iMap[aPos] == ETileSwitchOff ? ETileSwitchOn : ETileSwitchOff);
        iMapLayer.UpdateTile(aPos % iColCnt, aPos / iColCnt, iMap[aPos], 0);
        for (int i = 0; i < iDoorCnt; i++)
        {
            int pos = iDoorPos[i];
            iMapLayer.UpdateTile(pos % iColCnt, pos / iColCnt, iMap[pos] == 0 ? ETileDoor : 0, 0);
        }
        iSoundMng.Play(KPlL1FxTurnSwitch, 1);
    }

    /**
     * Bonuses, checkpoints and the exit under the player.
     */
    private void TouchTiles() throws IOException
    {
        // Checks the up to 2x2 cells the player box covers; the row limit keeps the lookup inside
        // the map.
        for (int row = iPlY / KTileSize; row <= (iPlY + KTileSize - 1) / KTileSize && row < iRowCnt; row++)
        {
            for (int col = iPlX / KTileSize; col <= (iPlX + KTileSize - 1) / KTileSize; col++)
            {
                int pos = row * iColCnt + col;
                switch (iMap[pos])
                {
                    case ETileBonus:
                        iMapLayer.UpdateTile(col, row, 0, 0);
                        iScore += 10;
                        iBonusLeft--;
                        iLvlBonus++;
                        iSoundMng.Play(KPlL1FxPickupBonus1, 1);
                        break;
                    case ETileBigBonus:
                        iMapLayer.UpdateTile(col, row, 0, 0);
                        iScore += 100;
                        // A big bonus gives 100 points and one energy, up to KEnergyMax.
                        if (iEnergy < KEnergyMax)
                        {
                            iEnergy++;
                        }
                        iLvlBigBonus++;
                        iSoundMng.Play(KPlL1FxPickupBonus2, 1);
                        break;
                    case ETileCheckpoint:
                        iMapLayer.UpdateTile(col, row, ETileCheckpointOn, 0);
                        iRestX = col * KTileSize;
                        iRestY = row * KTileSize;
                        iSoundMng.Play(KPlL1FxCheckpoint, 1);
                        break;
                    case ETileExit:
                        // The exit only works once every small bonus is taken; the return stops
                        // touching after the state changes.
                        if (iBonusLeft == 0)
                        {
                            LevelWon();
                            return;
                        }
                        break;
                }
            }
        }
    }

    private void LevelWon() throws IOException
    {
        iSoundMng.Play(KPlL1FxLvlWin, 1);
        // Raises the unlocked level only upward and saves at once; nothing is unlocked after the
        // last level.
        if (iLevel + 1 < KLevelCnt && iSettings[ESetMaxLevelId] < iLevel + 1)
        {
            iSettings[ESetMaxLevelId] = (byte) (iLevel + 1);
            SaveRS();
        }
        InitDlgWin(-1, iDlgY, KDlgDefWidth, KDlgSmallDefHeight, KDlgWinBckColor, -1, null);
        iDlgWinFlags |= KDlgWinFlgLvlRes1Content;
        InitSoftCmds(ESoftCmdYes, -1, KDlgWinBckColor);
        iState = EStateLvlResult;
    }

    private void LoseLife() throws IOException
    {
        // With KLivesCnt at 3, the third lost life ends the game.
        if (--iLives == 0)
        {
            GameOver();
            return;
        }
        // The player restarts at the last checkpoint with full energy and immunity; enemies,
        // platforms and taken bonuses stay as they are.
        iEnergy = KEnergyMax;
        iPlX = iRestX;
        iPlY = iRestY;
        iPlVY = 0;
        iPlOnPlat = -1;
        iBlink = KBlinkTime;
    }

    //*****************************************************************************************
    // TOUCH

    public void OnPointerPress(int x, int y)
    {
        // Every touch becomes a key code fed to OnKeyPress, so play and menus handle touch and
        // keys the same way.
        switch (iState)
        {
            case EStatePlay:
                for (int i = 0; i < KBtnCnt; i++)
                {
                    if (x >= iBtnX[i] && x < iBtnX[i] + iBtnW && y >= iBtnY && y < iBtnY + iBtnH)
                    {
                        PointKey(KBtnKey[i]);
                        return;
                    }
                }
                if (getSoftComdsIn(x, y) == 2)
                {
                    // The pause soft command sends -7, the right soft key bit 64.
                    PointKey(-7);
                }
                break;

            case EStateLvlSelect:
            case EStatePause:
            case EStatePauseOptions:
                // On level select, a tap below the menu bar only acts on the soft command.
                if (iState == EStateLvlSelect && y >= iDlgWinPosY + KMnuBarHeight)
                {
                    if (getSoftComdsIn(x, y) == 2)
                    {
                        PointKey(-7);
                    }
                    break;
                }
                // A tap on the menu gives 1 for left, 2 for right and 0 for the item itself.
                switch (getMenuIn(x, y))
                {
                    case 1:
                        PointKey(11);
                        return;
                    case 2:
                        PointKey(13);
                        return;
                    case 0:
                        // option values change up, as in the main menu's options
                        PointKey(iState == EStatePauseOptions && iMnuItemId != EMnuOptionsBack ? 9 : 12);
                        return;
                }
                break;

            default:
                // Soft command 1 sends -6 (left soft, bit 32) and 2 sends -7 (right soft, bit 64).
                if (getSoftComdsIn(x, y) == 1)
                {
                    PointKey(-6);
                }
                else if (getSoftComdsIn(x, y) == 2)
                {
                    PointKey(-7);
                }
                else if (iState == EStatePauseInstructions)
                {
                    // In the instructions, a tap in the top third sends up (9) and one in the
                    // bottom third sends down (15, bit 1).
                    if (y < KScreenHeight / 3)
                    {
                        PointKey(9);
                    }
                    else if (y > (KScreenHeight * 2) / 3)
                    {
                        PointKey(15);
                    }
                }
                break;
        }
    }

    private void PointKey(int aKeyCode)
    {
        // Remembered so the pointer release can release the same key.
        lastPointedKey = aKeyCode;
        OnKeyPress(aKeyCode);
    }

    public void OnPointerRelease(int x, int y)
    {
        if (lastPointedKey != -99999)
        {
            OnKeyRelease(lastPointedKey);
        }
    }

    public void OnSuspend()
    {
        // The base class clears the key state. A suspend during play saves the game and opens the
        // pause menu, so a resume doesn't drop straight back into live play.
        super.OnSuspend();
        if (iState == EStatePlay)
        {
            SaveGame();
            SaveRS();
            try
            {
                OpenPause(0);
            }
            catch (IOException ex)
            {
            }
        }
    }

    public void OnRelease()
    {
        // The level select images are static and are not dropped here.
        iLayerMgr.release();
        iEnSpr = iPlatSpr = null;
        iTileImg = iDogImg = iEnemyImg = iPlatImg = iGameOverImg = null;
    }

    //*****************************************************************************************
    // PAINT

    /**
     * Every frame draws the whole screen, so a redraw only has to ask the dialog to paint again.
     */
    public void refreshPaint()
    {
        // Also called from OnPaint on every frame.
        iDlgWinFlags |= KDlgWinFlgReqRedraw;
        iTxtViewer.Redraw();
    }

    public void OnPaint(Graphics aG)
    {
        // BitBlt leaves the clip on the last image drawn, so the full screen is restored before
        // each frame.
        aG.setClip(0, 0, KScreenWidth, KScreenHeight);
        if (iState == EStateLvlSelect)
        {
            PaintLvlSelect(aG);
        }
        else if (iState != EStateLoad)
        {
            PaintGame(aG);
        }
        refreshPaint();
        switch (iState)
        {
            case EStateLvlSelect:
            case EStatePause:
            case EStatePauseOptions:
                PaintMenu(aG);
                if (iState == EStateLvlSelect)
                {
                    // Shows the selected level numbered from 1 over the menu bar.
                    String txt = iString[KStrIdLvlResLevel] + " " + (iMnuItemId + 1);
                    iFont[EFntNormal].DrawText(aG, (KScreenWidth - iFont[EFntNormal].GetTextWidth(txt)) / 2, iDlgWinPosY + (KMnuBarHeight - iFont[EFntNormal].iHeight) / 2, txt);
                }
                break;

            case EStateLvlMsg:
            case EStatePauseInstructions:
                PaintDlgWin(aG);
                break;

            case EStateLvlResult:
                PaintDlgWin(aG);
                // Centres three text lines in the dialog: the level on the first and the score on
                // the third.
                int y = iDlgWinPosY + (iDlgWinHeight - 3 * iFont[EFntNormal].iHeight) / 2;
                PaintCentredText(aG, y, iString[KStrIdLvlResLevel] + " " + (iLevel + 1));
                PaintCentredText(aG, y + 2 * iFont[EFntNormal].iHeight, iString[KStrIdLvlResScore] + " " + iScore);
                break;

            case EStateGameOver:
                PaintDlgWin(aG);
                // Centres the image plus two text lines, with the score on the second line under
                // the image.
                y = iDlgWinPosY + (iDlgWinHeight - iGameOverImg.getHeight() - 2 * iFont[EFntNormal].iHeight) / 2;
                BitBlt(iGameOverImg, aG, (KScreenWidth - iGameOverImg.getWidth()) / 2, y);
                PaintCentredText(aG, y + iGameOverImg.getHeight() + iFont[EFntNormal].iHeight, iString[KStrIdLvlResScore] + " " + iScore);
                break;
        }
        PaintSoftCmds(aG);
    }

    private void PaintCentredText(Graphics aG, int aY, String aText)
    {
        iFont[EFntNormal].DrawText(aG, (KScreenWidth - iFont[EFntNormal].GetTextWidth(aText)) / 2, aY, aText);
    }

    private void PaintLvlSelect(Graphics aG)
    {
        aG.setColor(KSeasonColor[0]);
        aG.fillRect(0, 0, KScreenWidth, KScreenHeight);
        for (int i = 0; i < KLevelCnt; i++)
        {
            // Points are spread evenly: on a 240 px screen they sit at x = 48, 96, 144 and 192.
            int x = KScreenWidth * (i + 1) / (KLevelCnt + 1);
            Image img = iLvlSelImg[2];
            BitBlt(img, aG, x - img.getWidth() / 2, iLvlSelPointY - img.getHeight() / 2);
            // Levels above ESetMaxLevelId get a lock drawn over their point, and the selected
            // level gets an arrow 12 px above it.
            if (i > iSettings[ESetMaxLevelId])
            {
                img = iLvlSelImg[1];
                BitBlt(img, aG, x - img.getWidth() / 2, iLvlSelPointY - img.getHeight() / 2);
            }
            if (i == iMnuItemId)
            {
                img = iLvlSelImg[0];
                BitBlt(img, aG, x - img.getWidth() / 2, iLvlSelPointY - 12 - img.getHeight());
            }
        }
    }

    private void PaintGame(Graphics aG)
    {
        // The view centres on the player but is kept inside the map. With a 240 px view, a 640 px
        // wide map and iPlX = 600, 608 - 120 = 488 is clamped to 400. A map narrower than the view
        // gives a negative value, which is clamped to 0.
        LayerManager.iVWX = Math.max(0, Math.min(iPlX + KTileSize / 2 - iViewW / 2, iColCnt * KTileSize - iViewW));
        LayerManager.iVWY = Math.max(0, Math.min(iPlY + KTileSize / 2 - iViewH / 2, iRowCnt * KTileSize - iViewH));
        iPlayer.setTransform(iPlDir == 0 ? 0 : javax.microedition.lcdui.game.Sprite.TRANS_MIRROR);
        iPlayer.setPosition(iPlX, iPlY);
        // The player is shown or hidden every 2 frames while iBlink counts down.
        iPlayer.setVisible((iBlink & 2) == 0);
        for (int i = 0; i < iEnemyCnt; i++)
        {
            iEnSpr[i].setPosition(iEnX[i], iEnY[i]);
            iEnSpr[i].setVisible(iEnAlive[i]);
        }
        for (int i = 0; i < iPlatCnt; i++)
        {
            iPlatSpr[i].setPosition(iPlatX[i], iPlatY[i]);
            iPlatSpr[i].setVisible(IsPlatThere(i));
        }
        iLayerMgr.paint(aG, 0, 0);

        // panel: HUD and touch buttons
        aG.setClip(0, 0, KScreenWidth, KScreenHeight);
        aG.setColor(KPanelColor);
        aG.fillRect(0, KScreenHeightGame, KScreenWidth, KScreenHeight - KScreenHeightGame);
        BmpFont.ConvertNum2FastNumFontArray(iScore, iHudNum, 0);
        iFont[EFntWhiteNum].DrawArrayWithFastNumFont(aG, 4, iHudY, iHudNum);
        BmpFont.ConvertNum2FastNumFontArray(iBonusLeft, iHudNum, 0);
        iFont[EFntWhiteNum].DrawArrayWithFastNumFont(aG, KScreenWidth / 3, iHudY, iHudNum);
        // lives as x and the count, energy as the count, / and the most
        BmpFont.ConvertNum2FastNumFontArray(iLives, iHudNum, 0);
        // iHudNum[0] is taken as the glyph count, so incrementing it and storing KHudCharX there
        // appends an x after the lives digits.
        iHudNum[++iHudNum[0]] = KHudCharX;
        iFont[EFntRedNum].DrawArrayWithFastNumFont(aG, KScreenWidth * 3 / 5, iHudY, iHudNum);
        iHudNum[1] = KEnergyMax;
        iHudNum[2] = KHudCharSlash;
        BmpFont.ConvertNum2FastNumFontArray(iEnergy, iHudNum, 2);
        iFont[EFntRedNum].DrawArrayWithFastNumFont(aG, KScreenWidth - 4 - iFont[EFntRedNum].GetFastNumFontArrayWidth(iHudNum), iHudY, iHudNum);
        aG.setClip(0, 0, KScreenWidth, KScreenHeight);
        // The buttons are drawn in KBtnKey order: a left triangle, a right triangle, an up
        // triangle for jump and a circle for attack.
        for (int i = 0; i < KBtnCnt; i++)
        {
            int x = iBtnX[i], cx = x + iBtnW / 2, cy = iBtnY + iBtnH / 2;
            aG.setColor(KBtnColor);
            aG.fillRect(x, iBtnY, iBtnW, iBtnH);
            aG.setColor(0xFFFFFF);
            if (i == 0)
            {
                aG.fillTriangle(cx - 10, cy, cx + 8, cy - 10, cx + 8, cy + 10);
            }
            else if (i == 1)
            {
                aG.fillTriangle(cx + 10, cy, cx - 8, cy - 10, cx - 8, cy + 10);
            }
            else if (i == 2)
            {
                aG.fillTriangle(cx, cy - 10, cx - 10, cy + 8, cx + 10, cy + 8);
            }
            else
            {
                aG.fillArc(cx - 9, cy - 9, 18, 18, 0, 360);
            }
        }
    }
}
