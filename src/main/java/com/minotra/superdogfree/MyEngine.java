/*
 * Shared base for the game's screens. It keeps static state that every engine shares: settings,
 * saved-game rows, strings, bitmap fonts, the sound manager, and the current menu, dialog window
 * and soft commands. Screen-size fields live on each instance and are derived in initGraphics.
 * While iPathGfxRes is unset, the constructor reads settings and saves with LoadRS, then loads
 * strings, fonts and shared images; SaveRS writes the same layout back. InitMenu or
 * InitOwnerDrawMenu places a menu in the dialog window through InitDlgWin, then ProcessMenu or
 * ProcessMenuOptions reads keys each tick and PaintMenu draws through PaintDlgWin. LoadPlayList
 * swaps the loaded sound list, and OnSuspend and OnResume release and reload it.
 */
package com.minotra.superdogfree;

import com.minotra.superdogfree.ESGAPI.BmpFont;
import com.minotra.superdogfree.ESGAPI.Engine;
import com.minotra.superdogfree.ESGAPI.SoundManager;
import com.minotra.superdogfree.ESGAPI.TextViewer;

import inlogic.android.app.InlogicMidletActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Almost all state here is static, so every MyEngine instance shares settings, fonts, menu, dialog
 * and sound state. Only the screen-size fields (KScreenWidth and those derived from it) and the
 * fall effect fields belong to each instance.
 */
public abstract class MyEngine extends Engine
{
    /**
     * Row indexes into iSaveData. SaveRS writes rows 0 to KSaveDataCnt-1 in this order, each as a
     * short length followed by its bytes, and LoadRS reads them back in the same order.
     */
    public static final int ESaveDataBasic = 0;
    public static final int ESaveDataPlayer = 1;
    public static final int ESaveDataLvlRes = 2;
    public static final int ESaveDataLvlTask = 3;
    public static final int ESaveDataBonus = 4;
    public static final int ESaveDataBigBonus = 5;
    public static final int ESaveDataHMPlat = 6;
    public static final int ESaveDataVMPlat = 7;
    public static final int ESaveDataFallPlat = 8;
    public static final int ESaveDataSlidePlat = 9;
    public static final int ESaveDataDoor = 10;
    public static final int ESaveDataSwitch = 11;
    public static final int ESaveDataSwImg = 12;
    public static final int ESaveDataEnemy = 13;
    public static final int KSaveDataCnt = 14;

    /**
     * Bits of iDlgWinFlags. InitDlgWin resets the flags to ReqRedraw alone, and PaintDlgWin clears
     * ReqRedraw once it has repainted. TxtContent is added when the window gets text, and
     * MenuContent by InitMenu and InitOwnerDrawMenu.
     */
    protected static final int KDlgWinFlgReqRedraw = 0x01;
    protected static final int KDlgWinFlgTxtContent = 0x02;
    protected static final int KDlgWinFlgLvlRes1Content = 0x04;
    protected static final int KDlgWinFlgLvlRes2Content = 0x08;
    protected static final int KDlgWinFlgMenuContent = 0x10;
    /**
     * Not final: initGraphics rebuilds it from the canvas size on every call, for example 360x640
     * gives "360x640/gfx_all/".
     */
    public static String KPathGfxRes2 = "240x320/gfx_all/";
    /**
     * iSettings holds KSettingsDataSize bytes indexed by the ESet constants. LoadRS reads them as
     * the first bytes of the record, and the ESetIsGameSaved byte tells it whether saved-game rows
     * follow the high score table.
     */
    protected static final int KSettingsDataSize = 0x05;
    protected static final int KLanguageId = 0x00;
    protected static final int ESetMaxLevelId = 0x00;
    protected static final int ESetSfxVolume = 0x01;
    protected static final int ESetMusicVolume = 0x02;
    protected static final int ESetVibrations = 0x03;
    private static final int ESetIsGameSaved = 0x04;
    /**
     * KLanguageId 0 selects "all", which is used both as the string set name for LoadStrings and
     * as the folder of the menu images in InitMenu.
     */
    protected static final String KSupportedLanguages[] = { "all", "sk", "en", "de", "fr", "it", "es", "pt" };
    public static final String KPathGfxRes1 = "gfx_A/";
    public static final String KPathGfxRes3 = "gfx_A/A/";
    public static final String KPathDatDefRes = "dat_X/";
    public static final String KPathDatRes = "dat_X/A/";
    /**
     * Indexes into iString, which has KStringCnt (29) slots.
     */
    public static final int KStrIdLvlResLevel = 0x00;
    public static final int KStrIdLvlResScore = 0x01;
    public static final int KStrIdQueSetSound = 0x02;
    public static final int KStrIdQueQuitGame = 0x03;
    public static final int KStrIdQueOverwriteSave = 0x04;
    public static final int KStrIdEnterName = 0x05;
    public static final int KStrIdEnterPassword = 0x06;
    public static final int KStrIdHighScore = 0x07;
    public static final int KStrIdInstructions = 0x08;
    public static final int KStrIdLvlMessages = 0x09;
    public static final int KStringCnt = 0x1d;
    /**
     * Slots of iTxtViewerArrow; the constructor loads the down arrow as a flipped copy of the up
     * arrow.
     */
    protected static final int ETxtViewerArrowUp = 0x00;
    protected static final int ETxtViewerArrowDown = 0x01;
    protected static final int KTxtViewerArrowCnt = 0x02;
    /**
     * Indexes into iFont. The constructor builds all three, and both number fonts use the second
     * row of KFontChar and KFontCharWidth.
     */
    public static final int KFntCnt = 0x03;
    public static final int EFntNormal = 0x00;
    public static final int EFntWhiteNum = 0x01;
    public static final int EFntRedNum = 0x02;
    public static final String KSfxResDir = "sfx_A/";
    public static final String KPathSfxRes = "sfx_A/A/";
    /**
     * Play list ids, used as row indexes into KSfxPlayList and stored in iSfxCurPlListId once
     * loaded.
     */
    protected static final int KSfxListIdMainMenu = 0x00;
    protected static final int KSfxListIdGame = 0x01;
    protected static final int KSfxListIdGameOver = 0x02;
    /**
     * Row indexes into KSfxData; KSfxPlayList rows are built from these ids.
     */
    protected static final int KSfxMelodyMain = 0x00;
    protected static final int KSfxMelodyGameOver = 0x01;
    protected static final int KSfxMelodyLvlWin = 0x02;
    protected static final int KSfxMelodySpring = 0x03;
    protected static final int KSfxMelodyAutumn = 0x04;
    protected static final int KSfxMelodyWinter = 0x05;
    protected static final int KSfxMelodyBonusLvl = 0x06;
    protected static final int KSfxTurnSwitch = 0x07;
    protected static final int KSfxPickupBonus1 = 0x08;
    protected static final int KSfxLostEnergy = 0x09;
    protected static final int KSfxAttack1 = 0x0a;
    protected static final int KSfxAttack2 = 0x0b;
    protected static final int KSfxPickupBonus2 = 0x0c;
    protected static final int KSfxJump = 0x0d;
    protected static final int KSfxCheckpoint = 0x0e;
    /**
     * Positions inside a loaded play list, which is what iSoundMng.Play takes. For example,
     * KPlL1FxMenu is 1, which is KSfxTurnSwitch in list 1; position 1 of list 0 is KSfxTurnSwitch
     * too.
     */
    protected static final int KPlL0BckMusic = 0x00;
    protected static final int KPlL0FxMenu = 0x01;
    protected static final int KPlL1BckMusic = 0x00;
    protected static final int KPlL1FxTurnSwitch = 0x01;
    protected static final int KPlL1FxMenu = 0x01;
    protected static final int KPlL1FxLvlWin = 0x02;
    protected static final int KPlL1FxPickupBonus1 = 0x03;
    protected static final int KPlL1FxPickupBonus2 = 0x04;
    protected static final int KPlL1FxLostEnergy = 0x05;
    protected static final int KPlL1FxAttack1 = 0x06;
    protected static final int KPlL1FxAttack2 = 0x07;
    protected static final int KPlL1FxJump = 0x08;
    protected static final int KPlL1FxCheckpoint = 0x09;
    protected static final int KPlL2BckMusic = 0x00;
    /**
     * Column indexes of a KSfxData row.
     */
    protected static final int ESfxDataFileId = 0x00;
    protected static final int ESfxDataType = 0x01;
    protected static final int ESfxDataFlags = 0x02;
    /**
     * EMnu menu ids index KMnuImgId and KMnuItemData; the EMnuOptions values are item positions
     * within the options menu's four items.
     */
    protected static final int EMnuMain = 0x00;
    protected static final int EMnuOptions = 0x01;
    protected static final int EMnuPause = 0x02;
    protected static final int EMnuOptionsSfxVolume = 0x00;
    protected static final int EMnuOptionsMusVolume = 0x01;
    protected static final int EMnuOptionsVibrations = 0x02;
    protected static final int EMnuOptionsBack = 0x03;
    /**
     * Slots of iMnuArrowImg. The constructor fills the A slots and both vertical arrows. PaintMenu
     * switches a side to its B slot while that side's iMnuArrowSelTmr entry is non-zero.
     */
    private static final int EMnuArrowLeftA = 0x00;
    protected static final int EMnuArrowLeftB = 0x01;
    private static final int EMnuArrowRightA = 0x02;
    protected static final int EMnuArrowRightB = 0x03;
    private static final int EMnuArrowUp = 0x04;
    private static final int EMnuArrowDown = 0x05;
    /**
     * ProcessSoftCmds returns the ESoftCmdRes values; left wins when both soft keys are pressed in
     * the same call.
     */
    protected static final int ESoftCmdNo = 0x00;
    protected static final int ESoftCmdYes = 0x01;
    protected static final int ESoftCmdResNone = 0x00;	// no soft command pressed
    protected static final int ESoftCmdResLeft = 0x01;
    protected static final int ESoftCmdResRight = 0x02;
    /**
     * Return values of ProcessMenu.
     */
    protected static final int EMnuResNone = 0x00;	// none command pressed
    protected static final int EMnuResConfirm = 0x01;	// some item selected
    protected static final int EMnuResChangeVal = 0x02;	// item value just changed
    /**
     * Dialog layout defaults in pixels; the border and arrow offsets are applied inside InitDlgWin
     * and PaintDlgWin.
     */
    protected static final int KDlgDefArrowOffset = 0x04;
    protected static final int KDlgDefTxtHBorder = 0x08;
    protected static final int KDlgDefTxtVBorder = 0x08;
    protected static final int KDlgDefXPos = 0x0a;
    protected static final int KDlgDefYPos = 0x14;
    protected static final int KDlgSmallDefYPos = 0x50;
    /**
     * Ids assigned to iRAWGfxFileId before LoadImg calls: the constructor reads the shared menu
     * graphics from 60 and InitSoftCmds reads soft command images from 61. The KRAWGfxId values
     * are resource indexes within file 60, each passed to LoadImg as the pair id and id + 1.
     */
    protected static final int KRAWFileMenuGfx1 = 60;
    protected static final int KRAWFileMenuGfx2 = 61;
    protected static final int KRAWGfxIdDlgWinBorder = 0;
    private static final int KRAWGfxIdTxtArrowUp = 3;
    protected static final int KRAWGfxIdMnuArrowLeft = 5;
    private static final int KRAWGfxIdMnuArrowUp = 9;
    private static final int KRAWGfxIdLoader = 11;
    protected static final int KRAWGfxIdLvlSelArrow = 13;
    protected static final int KRAWGfxIdLvlSelLock = 15;
    protected static final int KRAWGfxIdLvlSelPoint = 17;
    /**
     * Name of the record store. LoadRS and SaveRS keep everything in a single record with id 1.
     */
    private static final String KRSFile = "/p";
    protected static int iSoftCmdBckColor;
    // each entry: {file id, type (0 = .mid, otherwise .wav), flags (bit 0 = melody, in SoundManager KSfxFlgPlayIn2ndChannel; bit 2 = default melody, KSfxFlgResumeAfterInterrupt)}
    protected static final byte KSfxData[][] = {
        { 0, 0, 5 }, { 1, 0, 0 }, { 2, 0, 0 }, { 3, 0, 5 }, { 4, 0, 5 },
        { 5, 0, 5 }, { 6, 0, 5 }, { 10, 1, 0 }, { 11, 1, 0 }, { 12, 1, 0 },
        { 13, 1, 0 }, { 14, 1, 0 }, { 15, 1, 0 }, { 16, 1, 0 }, { 17, 1, 0 }
    };
    /**
     * Each row lists KSfxData ids. The position of an entry in its row is the index that
     * iSoundMng.Play receives once the row is loaded.
     */
    protected static byte KSfxPlayList[][] = { {
                KSfxMelodyMain, KSfxTurnSwitch
            }, {
                KSfxMelodySpring, KSfxTurnSwitch, KSfxMelodyLvlWin, KSfxPickupBonus1, KSfxPickupBonus2, KSfxLostEnergy, KSfxAttack1, KSfxAttack2, KSfxJump, KSfxCheckpoint
            }, {
                KSfxMelodyGameOver
            }
        };
    /**
     * Static, so the loaded play list and its playback are shared by every engine instance.
     */
    public static SoundManager iSoundMng = new SoundManager(2);
    /**
     * Maps a stored volume setting (0 to 3) to the level passed to SetVolume; the default setting
     * 2 from LoadRS gives 66.
     */
    protected static final byte KSfxVolLevel[] = {
        0, 33, 66, 100
    };
    /**
     * -1 while no list is loaded. LoadPlayList sets it only when it really loads a list, so with
     * all sound muted it stays -1.
     */
    protected static int iSfxCurPlListId = -1;
    /**
     * The loader image holds KLoaderFrameCnt frames of 21x29 pixels side by side; PaintLoader
     * picks frame n at source x n * 21.
     */
    private static final int KLoaderFrameCnt = 0x03;
    protected static final int KLoaderFrameW = 0x15;
    protected static final int KLoaderFrameH = 0x1d;
    protected static final int KLoaderOffset = 0x0a;
    private static Image iFrSetLoader;
    /**
     * Current loader frame, or -1 when StartBckProcess was asked not to show the loader.
     */
    private static byte iLoaderAnimPos;
    /**
     * Painted as a number in the top-left corner by PaintLoader whenever it is not zero;
     * StartBckProcess resets it to 0.
     */
    protected static int iLoadProgress;
    protected static int iLoaderXPos;
    protected static int iLoaderYPos;
    /**
     * Id of the predefined menu whose images are loaded, or -1 after ReleaseMenu or for an
     * owner-draw menu.
     */
    protected static int iMnuId = -1;
    /**
     * Current dialog window rectangle, set by InitDlgWin and read by every paint and hit-test
     * method here.
     */
    protected static short iDlgWinPosX;
    protected static short iDlgWinPosY;
    protected static short iDlgWinWidth;
    protected static short iDlgWinHeight;
    protected static int iDlgWinFlags;
    protected static Image iDlgWinImg;
    protected static Image iDlgWinBotBorderImg;
    /**
     * The title image is drawn with its bottom edge this many pixels below the window top, and
     * text in a titled window starts this much lower.
     */
    private static final int KDlgWinImgOffset = 0x38;
    /**
     * One image per entry of KMnuImgId for the current menu, loaded by InitMenu.
     */
    private static Image iMnuImg[];
    /**
     * Number of ProcessMenu calls for which a side arrow stays highlighted after a move.
     */
    private static final int KMnuArrowSelLen = 0x06;
    protected static int iDlgWinBckColor;
    /**
     * Low 24 bits: bit n set means item n can be selected by left and right moves. Bit 24
     * (KMnuFlgDisableLoop) stops moves from wrapping past the first or last item.
     */
    protected static int iMnuFlags;
    protected static Image iTxtViewerArrow[] = new Image[KTxtViewerArrowCnt];
    protected static int iMnuItemCnt;
    protected static TextViewer iTxtViewer = new TextViewer();
    protected static HighScoreTable iHSTable = new HighScoreTable();
    /**
     * null when there is no saved game; a row left null is stored with length 0 and read back as
     * null.
     */
    protected static byte iSaveData[][];
    protected static byte[] iSettings = new byte[KSettingsDataSize];
    public static BmpFont iFont[] = new BmpFont[KFntCnt];
    public static String iString[] = new String[KStringCnt];
    /**
     * Initial values hold only until initGraphics reads the canvas size and recomputes the derived
     * fields below.
     */
    public int KScreenWidth = 240;
    public int KScreenHeight = 320;
    /**
     * Height left for the game area. setKScreenHeightGame sets it and subtracts the banner height.
     */
    public int KScreenHeightGame = KScreenHeight - 360;
    protected int KMnuBarWidth = KScreenWidth - 20;
    protected int KDlgSmallDefHeight = KScreenHeight - 160;
    protected int KDlgDefWidth = KScreenWidth - 20;
    protected int KDlgDefHeight = KScreenHeight - 40;

    /**
     * Picks the reserved height from the exact width, and for width 480 also from the height, then
     * subtracts the banner height. A 480x800 screen gives 800 - 360 = 440 before the banner is
     * removed.
     */
    private void setKScreenHeightGame() {
        if (KScreenWidth == 240) {
            // Height left for the game on known screen sizes; other sizes leave half the width
            // below it, as most known sizes do. For example, 240x320 gives 200 before the banner is
            // taken off.
            KScreenHeightGame = KScreenHeight - 120;
        } else if (KScreenWidth == 360) {
            KScreenHeightGame = KScreenHeight - 180;
        } else if (KScreenWidth == 320) {
            KScreenHeightGame = KScreenHeight - 160;
        } else if (KScreenWidth == 480 && (KScreenHeight == 696 || KScreenHeight == 640)) {
            KScreenHeightGame = KScreenHeight - 240;
        } else if (KScreenWidth == 480 && KScreenHeight == 800) {
            KScreenHeightGame = KScreenHeight - 360;
        } else {
            // Any other size reserves half the width; for example 300x400 gives 400 - 150 = 250.
            KScreenHeightGame = KScreenHeight - KScreenWidth / 2;
        }

        // The banner height from InlogicMidletActivity is taken off every case, so a 50 pixel
        // banner turns 200 into 150.
        KScreenHeightGame -= InlogicMidletActivity.getAdMobHeight();
    }

    /**
     * Character codes per font: entry i of a row pairs with entry i of the matching KFontCharXPos
     * and KFontCharWidth rows. Row 0 has 72 characters for the normal font, and row 1 has 14 for
     * the number fonts.
     */
    public static short KFontChar[][] = {
        {
            48, 49, 50, 51, 52, 53, 54, 55, 56, 57,
            120, 58, 47, 32, 46, 44, 63, 45, 65, 66,
            67, 68, 69, 70, 71, 72, 73, 74, 75, 76,
            77, 78, 79, 80, 81, 82, 83, 84, 85, 86,
            87, 88, 89, 90, 193, 201, 205, 211, 218, 221,
            268, 270, 282, 327, 344, 352, 356, 467, 381, 196,
            214, 220, 223, 191, 212, 194, 192, 217, 204, 231,
            317, 39
        }, {
            48, 49, 50, 51, 52, 53, 54, 55, 56, 57,
            120, 58, 47, 32
        }
    };
    /**
     * X offset of each character in its font image. Row 2 is used only by the red number font,
     * which is drawn from a different image.
     */
    public static short KFontCharXPos[][] = {
        {
            0, 9, 14, 22, 29, 37, 44, 53, 61, 69,
            78, 87, 547, 0, 91, 95, 568, 562, 99, 108,
            117, 125, 135, 143, 151, 161, 171, 175, 180, 189,
            197, 208, 217, 227, 236, 246, 255, 261, 269, 278,
            287, 299, 307, 315, 322, 331, 339, 345, 355, 364,
            372, 380, 390, 398, 407, 416, 422, 430, 439, 446,
            455, 465, 474, 482, 495, 505, 514, 523, 532, 539,
            554, 575
        }, {
            0, 9, 14, 22, 29, 37, 44, 53, 61, 69,
            78, 87, 547, 0
        }, {
            0, 9, 14, 22, 29, 37, 44, 53, 61, 69,
            78, 87, 91, 0
        }
    };
    /**
     * Pixel width of each character; the red number font reuses row 1.
     */
    public static byte KFontCharWidth[][] = {
        {
            9, 5, 8, 7, 8, 7, 9, 8, 8, 9,
            9, 4, 6, 7, 4, 4, 7, 6, 9, 9,
            8, 10, 8, 8, 10, 10, 4, 5, 9, 8,
            11, 9, 10, 9, 10, 9, 6, 8, 9, 9,
            12, 8, 8, 7, 9, 8, 6, 10, 9, 8,
            8, 10, 8, 9, 9, 6, 8, 9, 7, 9,
            10, 9, 8, 7, 10, 9, 9, 9, 7, 8,
            8, 3
        }, {
            9, 5, 8, 7, 8, 7, 9, 8, 8, 9,
            9, 4, 6, 7
        }
    };
    /**
     * Indexed by menu image file id, then descriptor id; each entry is {x in the image, width}.
     * For example KMnuImgDsc[2][0] = {0, 27} is a 27 pixel wide slice starting at x 0 of mnu2.png.
     */
    private static final short KMnuImgDsc[][][] = {
        {
            {
                0, 128
            }, {
                128, 174
            }, {
                302, 180
            }, {
                482, 158
            }, {
                640, 153
            }, {
                793, 97
            }
        }, {
            {
                0, 94
            }, {
                94, 47
            }, {
                141, 67
            }, {
                208, 24
            }, {
                232, 24
            }, {
                256, 24
            }, {
                280, 24
            }
        }, {
            {
                0, 27
            }, {
                27, 29
            }, {
                56, 23
            }
        }, {
            {
                0, 128
            }, {
                128, 158
            }, {
                286, 154
            }, {
                440, 177
            }
        }
    };
    /**
     * For each menu, the file ids of the images it loads, in the order used by the image index
     * column of KMnuItemData. new byte[1] is {0}, so the main menu loads mnu0.png and the options
     * menu loads mnu1.png and mnu2.png.
     */
    private static final byte KMnuImgId[][] = {
        new byte[1], {
            1, 2
        }, {
            3
        }
    };
    /**
     * Columns of a KMnuImgDsc entry.
     */
    private static final int EMnuImgDscDataPosX = 0x00;
    private static final int EMnuImgDscDataWidth = 0x01;
    // each item: {image index, image descriptor id, value count, value pairs of (image index, image descriptor id)...}
    protected static final byte KMnuItemData[][][] = {
        {
            {
                0, 0, 0
            }, {
                0, 1, 0
            }, {
                0, 2, 0
            }, {
                0, 3, 0
            }, {
                0, 4, 0
            }, {
                0, 5, 0
            }
        }, {
            {
                1, 0, 4, 0, 3, 0,
                4, 0, 5, 0, 6
            }, {
                1, 1, 4, 0, 3, 0,
                4, 0, 5, 0, 6
            }, {
                1, 2, 2, 0, 1, 0,
                2
            }, {
                0, 0, 0
            }
        }, {
            {
                0, 0, 0
            }, {
                0, 1, 0
            }, {
                0, 2, 0
            }, {
                0, 3, 0
            }
        }
    };
    /**
     * Columns of a KMnuItemData item; value pairs start at EMnuItemDataValData, two bytes per
     * value.
     */
    private static final int EMnuItemDataImgId = 0x00;
    private static final int EMnuItemDataImgDscId = 0x01;
    private static final int EMnuItemDataValCnt = 0x02;
    private static final int EMnuItemDataValData = 0x03;
    /**
     * Height of the menu bar in pixels (38), used as the dialog height by both menu initialisers.
     */
    protected static final int KMnuBarHeight = 0x26;
    /**
     * Enables all 24 selectable items and leaves wrapping on.
     */
    protected static final int KMnuFlgItemEnableMsk = 0xFFFFFF;
    protected static final int KMnuFlgDisableLoop = 0x1000000;
    /**
     * Drops menu images and value indexes. Because iMnuId becomes -1, the next InitMenu reloads
     * images whatever id it gets.
     */
    protected void ReleaseMenu() {
        iMnuImg = null;
        iMnuId = -1;
        iMnuItemValId = null;
        iMnuItemCnt = 0;
    }
    /**
     * Six slots indexed by the EMnuArrow constants.
     */
    protected static Image iMnuArrowImg[] = new Image[6];
    private static final int KMnuArrowCnt = 0x06;
    /**
     * Index 0 counts down for the left arrow, index 1 for the right arrow.
     */
    private static byte iMnuArrowSelTmr[] = new byte[2];
    /**
     * The side arrows sit 10 pixels inside the bar and move up to 3 pixels toward the centre and
     * back.
     */
    private static final int KMnuLRArrowHBorder = 0x0a;
    private static final int KMnuLRArrowMaxOffset = 0x03;
    /**
     * Index of the selected item.
     */
    protected static int iMnuItemId;
    /**
     * Selected value index per item. InitMenu allocates it only when some item of the menu has
     * values, otherwise it stays null.
     */
    protected static byte iMnuItemValId[];
    /**
     * Gaps around the value of a value item: 8 pixels after the label, 2 pixels between each arrow
     * and the value.
     */
    private static final int KMnuUDArrowHSpacing1 = 0x08;
    private static final int KMnuUDArrowHSpacing2 = 0x02;
    /**
     * Id of the title image held in iDlgWinImg, -1 for none; InitDlgWin reloads the image only
     * when the id changes.
     */
    protected static byte iDlgWinImgId = -1;
    /**
     * Soft command images and ids; an id of -1 hides that side. The commands are KSoftCmdWidth
     * (78) by KSoftCmdHeight (34) pixels.
     */
    private static Image iSoftCmdImg[] = new Image[2];
    private static final int KSoftCmdWidth = 0x4e;
    private static byte iSoftCmdId[] = new byte[2];
    protected static final int KSoftCmdHeight = 0x22;

    /**
     * Loads settings, strings, fonts and shared menu graphics on the first
     * instantiation.
     */
    public MyEngine(MyCanvas aCanvas) throws IOException
    {
        // Engine's constructor runs first, so its fields exist before the shared resources below
        // are loaded.
        super(aCanvas);
        // The block runs only while iPathGfxRes is null, and it sets iPathGfxRes at once, so the
        // shared statics are not reloaded while that field stays set.
        if (iPathGfxRes == null) {
            iPathGfxRes = KPathGfxRes1;
            // Reads settings, high scores and any saved game; on any failure it falls back to
            // default settings.
            LoadRS();

            // Fills every iString slot for language KSupportedLanguages[KLanguageId].
            LoadStrings(KSupportedLanguages[KLanguageId], iString);

            //initiate fonts
            Image fontImg = Image.createImage(KPathGfxRes1 + "fnt0.png");
            // The normal and white number fonts share fnt0.png and differ in character table and
            // last argument.
            iFont[EFntNormal] = new BmpFont(fontImg, KFontChar[EFntNormal], KFontCharXPos[EFntNormal], KFontCharWidth[EFntNormal], 0, false);
            iFont[EFntWhiteNum] = new BmpFont(fontImg, KFontChar[EFntWhiteNum], KFontCharXPos[EFntWhiteNum], KFontCharWidth[EFntWhiteNum], 0, true);

            fontImg = Image.createImage(KPathGfxRes1 + "fnt1.png");
            // The red number font takes its characters and widths from the white number rows, but
            // its x offsets come from row 2 because it reads fnt1.png.
            iFont[EFntRedNum] = new BmpFont(fontImg, KFontChar[EFntWhiteNum], KFontCharXPos[EFntRedNum], KFontCharWidth[EFntWhiteNum], 0, true);

            //initiate soft commands
            iSoftCmdId[0] = iSoftCmdId[1] = -1;
            // LoadImg reads from the file selected by iRAWGfxFileId, so this must be set before
            // any of the loads below.
            iRAWGfxFileId = KRAWFileMenuGfx1;
            iTxtViewerArrow[ETxtViewerArrowUp] = LoadImg(KRAWGfxIdTxtArrowUp, KRAWGfxIdTxtArrowUp + 1, 0);
            // The up arrow flipped top-bottom.
            iTxtViewerArrow[ETxtViewerArrowDown] = LoadImg(KRAWGfxIdTxtArrowUp, KRAWGfxIdTxtArrowUp + 1, 2);

            // Left and right arrows come from the same resource; transform 1 gives the right arrow
            // and transform 2 gives the down arrow from the up one.
            iMnuArrowImg[EMnuArrowLeftA] = LoadImg(KRAWGfxIdMnuArrowLeft, KRAWGfxIdMnuArrowLeft + 1, 0);
            iMnuArrowImg[EMnuArrowRightA] = LoadImg(KRAWGfxIdMnuArrowLeft, KRAWGfxIdMnuArrowLeft + 1, 1);
            iMnuArrowImg[EMnuArrowUp] = LoadImg(KRAWGfxIdMnuArrowUp, KRAWGfxIdMnuArrowUp + 1, 0);
            iMnuArrowImg[EMnuArrowDown] = LoadImg(KRAWGfxIdMnuArrowUp, KRAWGfxIdMnuArrowUp + 1, 2);
            // One image holding all KLoaderFrameCnt loader frames.
            iFrSetLoader = LoadImg(KRAWGfxIdLoader, KRAWGfxIdLoader + 1, 0);
        }
    }

    /**
     * Takes the real canvas size, caps the height at 800, and recomputes every size derived from
     * it; for a 240x320 canvas the dialog is 220x280, the small dialog 160 tall and the menu bar
     * 220 wide. After the screen height for the game is set, a menu gets only its bar offset and
     * the game engine repositions its own elements.
     */
    public void initGraphics(MyCanvas canvas, boolean isMenu) {
        KScreenWidth = canvas.getWidth();
        KScreenHeight = canvas.getHeight();
        // Taller screens are treated as 800 high, so 480x854 is laid out as 480x800 and uses the
        // "480x800" folder.
        if (KScreenHeight > 800) {
            KScreenHeight = 800;
        }
        KPathGfxRes2 = KScreenWidth + "x" + KScreenHeight + "/gfx_all/";
        System.out.println("KScreenHeight: " + KScreenHeight);
        KDlgSmallDefHeight = KScreenHeight - 160;
        KDlgDefWidth = KScreenWidth - 20;
        KDlgDefHeight = KScreenHeight - 40;
        KMnuBarWidth = KScreenWidth - 20;
        setKScreenHeightGame();
        if (isMenu) {
            setKMnuBarBYOffset();
        } else {
            // These go through the static MyCanvas.gameEngine, which must exist when initGraphics
            // is called with isMenu false.
            MyCanvas.gameEngine.setGameGraphicsPos();
            MyCanvas.gameEngine.setGameOverPos();
            MyCanvas.gameEngine.setDialogWinPos();
            MyCanvas.gameEngine.setItemPos();
            MyCanvas.gameEngine.setRestVal();
        }
    }

    /**
     * Sets the menu engine's bar offset from the screen width. Widths not listed leave the value
     * unchanged.
     */
    private void setKMnuBarBYOffset() {
        if (KScreenWidth == 480 || KScreenWidth == 360 || KScreenWidth == 320 || KScreenWidth == 240) {
            MyCanvas.menuEngine.KMnuBarBYOffset = 16;
        } else if (KScreenWidth == 352) {
            MyCanvas.menuEngine.KMnuBarBYOffset = 20;
        } else if (KScreenWidth == 176 || KScreenWidth == 208) {
            MyCanvas.menuEngine.KMnuBarBYOffset = 10;
        } else if (KScreenWidth == 128 || KScreenHeight == 176) {
            MyCanvas.menuEngine.KMnuBarBYOffset = 8;
        }
    }

    /**
     * Releases sound memory while suspended but keeps iSfxCurPlListId, so OnResume knows which
     * list to reload.
     */
    @Override
    public void OnSuspend()
    {
        super.OnSuspend();
        iSoundMng.Release();
    }

    /**
     * Reloads the list that was active before suspension and restarts its first entry flagged
     * KSfxFlgResumeAfterInterrupt, if any.
     */
    @Override
    public void OnResume()
    {
        super.OnResume();
        int plId;
        //memory was relased -> reload sounds
        if ((plId = iSfxCurPlListId) != -1) {
            iSfxCurPlListId = -1;
            LoadPlayList(plId);
            // LoadPlayList may load nothing when all sound is muted, leaving the id at -1, so the
            // loop checks it before indexing KSfxPlayList.
            for (int k = 0; iSfxCurPlListId != -1 && k < KSfxPlayList[iSfxCurPlListId].length; k++) {
                // The default melody is restarted looping.
                if (0 != (KSfxData[KSfxPlayList[iSfxCurPlListId][k]][ESfxDataFlags] & SoundManager.KSfxFlgResumeAfterInterrupt)) {
                    iSoundMng.Play(k, -1);	// play default melody
                    break;
                }
            }
        }
    }

    /**
     * Call this method from control method in order to display loader.
     */
    protected void StartBckProcess(int aRequest, boolean aShowLoader)
    {
        // Starts the request through Engine, then sets up the loader this class paints.
        StartBckProcess(aRequest);

        //do not show progres indicator in case engine does not use loading
        iLoadProgress = 0;
        if (aShowLoader) {
            iLoaderAnimPos = 0;
            // 10 pixels from the bottom-right corner; on 240x320 the frame sits at (209, 281).
            iLoaderXPos = KScreenWidth - KLoaderFrameW - KLoaderOffset;	// bottom right corner
            iLoaderYPos = KScreenHeight - KLoaderFrameH - KLoaderOffset;
        } else {
            iLoaderAnimPos = -1;	// loader disabled
        }
    }

    /**
     * Call this method every time you want to paint loader to the screen.
     */
    public void PaintLoader(Graphics aG)
    {
        // Called once per frame; each call advances the animation one frame, cycling 0, 1, 2, 0.
        if (iLoadProgress != 0) {
            //paint approximation of a progress indicator
            BmpFont fnt = iFont[EFntNormal];
            fnt.DrawText(aG, 4, 4, iLoadProgress + "");
        }
        if (iLoaderAnimPos >= 0) {
            BitBlt(iFrSetLoader, aG, iLoaderAnimPos * KLoaderFrameW, 0, KLoaderFrameW, KLoaderFrameH, iLoaderXPos, iLoaderYPos);
            if (++iLoaderAnimPos == KLoaderFrameCnt) {
                iLoaderAnimPos = 0;
            }
        }
    }

    /**
     * Loads settings, high scores and saved game data from the record store.
     * Falls back to default settings when nothing can be read.
     */
    private void LoadRS()
    {
        // Record 1 layout: KSettingsDataSize settings bytes, the high score table, then, only when
        // the saved-game byte is set, KSaveDataCnt rows of short length plus data.
        RecordStore rs = null;
        DataInputStream dis = null;
        try {
            // Passing true creates the store if it is missing. A new store has no record 1, so
            // getRecord throws and the defaults below are used.
            rs = RecordStore.openRecordStore(KRSFile, true);
            dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            dis.readFully(MyEngine.iSettings);
            iHSTable.Load(dis);

            if (MyEngine.iSettings[ESetIsGameSaved] != 0) {
                iSaveData = new byte[KSaveDataCnt][];
                for (int i = 0; i < KSaveDataCnt; i++) {
                    // A length of 0 leaves the row null, matching how SaveRS writes rows that are
                    // null.
                    int size = dis.readShort();
                    if (size != 0) {
                        iSaveData[i] = new byte[size];
                        dis.readFully(iSaveData[i]);
                    }
                }
            }
        } catch (Exception ex) {
            //using of default data
            iSettings[ESetMaxLevelId] = 0;
            iSettings[ESetSfxVolume] = 2;
            iSettings[ESetMusicVolume] = 2;
            iSettings[ESetVibrations] = 0;
            iSaveData = null;
        } finally {
            try {
                // Both closes run on success and on failure; errors while closing are ignored.
                if (dis != null) {
                    dis.close();	// in case of IOException
                }
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Saves settings, high scores and saved game data to the record store.
     */
    public static void SaveRS() {
        // Writes settings, high scores and iSaveData into one buffer and stores it as record 1,
        // replacing the previous content. Failures are silently ignored.
        RecordStore rs = null;
        DataOutputStream dos = null;
        try {
            rs = RecordStore.openRecordStore(KRSFile, true);
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            dos = new DataOutputStream(buf);
            // The saved-game byte is derived from iSaveData before the settings are written, so
            // LoadRS reads rows only when SaveRS wrote them.
            iSettings[ESetIsGameSaved] = (byte) (iSaveData != null ? 1 : 0);
            dos.write(iSettings, 0, iSettings.length);

            iHSTable.Save(dos);
            if (iSaveData != null) {
                for (int i = 0; i < KSaveDataCnt; i++) {
                    int size = iSaveData[i] != null ? iSaveData[i].length : 0;
                    // The length is a short that LoadRS reads back signed, so each row must stay
                    // under 32768 bytes to be read back.
                    dos.writeShort(size);
                    if (size != 0) {
                        dos.write(iSaveData[i], 0, size);
                    }
                }
            }
            byte[] data = buf.toByteArray();
            // The first record added to a new RecordStore gets id 1, which is the id LoadRS reads
            // and setRecord replaces later.
            if (rs.getNumRecords() != 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
        } catch (Exception ex) {
        } finally {
            try {
                if (dos != null) {
                    dos.close();	// in case of IOException
                }
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Use this method to utilize memory more efficient. Also this method controls sound stop and start
     */
    protected void LoadPlayList(int aPlListId)
    {
        //stop currently playing sound
        if (iSfxCurPlListId != aPlListId) {
            // Called for any change of list, including aPlListId -1, which just stops and releases
            // the current list.
            iSoundMng.Stop();
            if (iSfxCurPlListId >= 0) {
                iSfxCurPlListId = -1;
                iSoundMng.Release();
            }
            if (aPlListId >= 0) {
                //get sound data to load
                boolean enableSound = iSettings[ESetSfxVolume] != 0 || iSettings[ESetMusicVolume] != 0;
                boolean loadList = false;

                if (enableSound) {
                    final byte plData[] = KSfxPlayList[aPlListId];
                    final String filePath[] = new String[plData.length];
                    final byte type[] = new byte[plData.length];
                    final byte flag[] = new byte[plData.length];
                    //prepare filters: 1 = sound effects enabled, 2 = melodies enabled
                    byte enableFilter = (byte) (iSettings[ESetSfxVolume] != 0 ? 1 : 0);
                    if (iSettings[ESetMusicVolume] != 0) {
                        enableFilter |= 2;
                    }

                    // The list is loaded if any one entry passes the filter, and then all its
                    // entries are loaded. With effects muted and music on, list 2 (only the
                    // game-over melody, whose KSfxData flags are 0) counts as an effect and is not
                    // loaded. List 1 loads because its first entry has flags 5.
                    for (int k = plData.length; k-- != 0;) {
                        byte sfxData[] = KSfxData[plData[k]];
                        // The path is built from the file id and the type; KSfxJump maps to row
                        // {16, 1, 0} and gives "sfx_A/A/16.wav".
                        filePath[k] = KPathSfxRes + sfxData[ESfxDataFileId] + ((type[k] = sfxData[ESfxDataType]) == 0 ? ".mid" : ".wav");
                        flag[k] = sfxData[ESfxDataFlags];
                        //check flag match, flag bit 0 marks a melody
                        if ((enableFilter & (((flag[k]) & 1) == 0 ? 1 : 2)) != 0) {
                            loadList = true;
                        }

                    }
                    if (loadList) {
                        iSoundMng.LoadPlayList(filePath, type, flag);
                        // Recorded only on a real load, so OnResume and ProcessMenuOptions can
                        // tell from -1 that nothing is loaded.
                        iSfxCurPlListId = aPlListId;
                    }
                }
                //turn on/off sounds
                iSoundMng.SetSoundOn(loadList);
            }
        }
    }


    /**
     * Initiates a predefined menu: loads its images and places the menu bar
     * at aPosY.
     */
    protected void InitMenu(int aMnuId, int aPosY, int aBckColor) throws IOException
    {

        // The bar is lifted by the banner height. For example, aPosY 250 with a 50 pixel banner
        // places it at 200.
        aPosY -= InlogicMidletActivity.getAdMobHeight();
        // Asking again for the current menu keeps its images, selected item and values, and only
        // rebuilds the window.
        if (aMnuId != iMnuId) {
            ReleaseMenu();
            byte imgId[] = KMnuImgId[iMnuId = aMnuId];

            iMnuImg = new Image[imgId.length];
            for (int i = 0; i < iMnuImg.length; i++) {
                // Images come from the language folder, for example "gfx_A/all/mnu1.png" for the
                // first image of the options menu.
                iMnuImg[i] = Image.createImage(KPathGfxRes1 + KSupportedLanguages[KLanguageId] + "/mnu" + KMnuImgId[aMnuId][i] + ".png");
            }

            // The value array is created only if at least one item has a value list; new entries
            // start at value index 0.
            for (int n = KMnuItemData[aMnuId].length; n-- != 0;) {
                if (0 != KMnuItemData[aMnuId][n][EMnuItemDataValCnt]) {
                    iMnuItemValId = new byte[KMnuItemData[aMnuId].length];
                    break;
                }
            }
            iMnuItemId = 0;
            iMnuItemCnt = KMnuItemData[aMnuId].length;
            iMnuFlags = KMnuFlgItemEnableMsk;
        }
        // The bar is centred horizontally, for example x = (240 - 220) / 2 = 10, with no title
        // image and no text.
        InitDlgWin((KScreenWidth - KMnuBarWidth) / 2, aPosY, KMnuBarWidth, KMnuBarHeight, aBckColor, -1, null);
        // Added after InitDlgWin because InitDlgWin resets the flags; it also makes PaintDlgWin
        // skip the bottom border strip.
        iDlgWinFlags |= KDlgWinFlgMenuContent;
    }

    /**
     * Same as InitMenu(), only the menu items are painted by the caller.
     */
    protected void InitOwnerDrawMenu(int aMnuItemCnt, int aPosY, int aBckColor)
    {
        // With iMnuId at -1 after the release, ProcessMenu confirms any item on select, and
        // PaintMenu draws only the bar and side arrows.
        ReleaseMenu();
        iMnuItemCnt = aMnuItemCnt;
        iMnuItemId = 0;
        iMnuFlags = KMnuFlgItemEnableMsk;
        // Unlike InitMenu, aPosY is used unchanged.
        InitDlgWin((KScreenWidth - KMnuBarWidth) / 2, aPosY, KMnuBarWidth, KMnuBarHeight, aBckColor, -1, null);
        iDlgWinFlags |= KDlgWinFlgMenuContent;
    }

    /**
     * Handles menu controls and modifies item selections. Returns
     * EMnuResConfirm when an item is selected, EMnuResChangeVal when an item
     * value is changed, otherwise EMnuResNone.
     */
    protected int ProcessMenu()
    {
        // Reads one key per call, in priority left, right, select, then up or down. Left and right
        // move to the next enabled item and play the menu sound; up and down change the value
        // index without a sound.
        int sfxId = -1;
        int nxtItem, res = EMnuResNone;
        //user can select next item
        for (int n = 2; n-- != 0;) {
            if (iMnuArrowSelTmr[n] != 0) {
                --iMnuArrowSelTmr[n];
            }
        }
        if (IsCtrlKeyPressed(4)) {	// left
            //get next item if any
            nxtItem = iMnuItemId;
            // With wrapping disabled, the left key on the first item does nothing.
            if ((iMnuFlags & KMnuFlgDisableLoop) != 0 && iMnuItemId == 0) {
                return res;
            }
            if (--nxtItem < 0) {
                //check moving mode
                if ((iMnuFlags & KMnuFlgDisableLoop) != 0) {
                    return res;
                }
                nxtItem = iMnuItemCnt - 1;
            }
            // Disabled items are skipped. For example, with four items and bit 1 cleared, left
            // from item 2 lands on item 0, and left again wraps to item 3 unless looping is
            // disabled.
            while ((iMnuFlags & (1 << nxtItem)) == 0) {
                if (--nxtItem < 0) {
                    //check moving mode
                    if ((iMnuFlags & KMnuFlgDisableLoop) != 0) {
                        return res;
                    }
                    nxtItem = iMnuItemCnt - 1;
                }
            }

            iMnuItemId = nxtItem;
            // Index 0 of iMnuArrowSelTmr shows the highlighted left arrow for KMnuArrowSelLen
            // calls after a left move, and index 1 does the same for the right arrow after a right
            // move.
            iMnuArrowSelTmr[0] = KMnuArrowSelLen;
            sfxId = KPlL1FxMenu;

        } else if (IsCtrlKeyPressed(8)) {	// right
            //get next item if any
            nxtItem = iMnuItemId;
            if (++nxtItem == iMnuItemCnt) {
                //check moving mode
                if ((iMnuFlags & KMnuFlgDisableLoop) != 0) {
                    return res;
                }
                nxtItem = 0;
            }
            // Right moves wrap from the last item to 0 in the same way, or stop there when looping
            // is disabled.
            while ((iMnuFlags & (1 << nxtItem)) == 0) {
                if (++nxtItem == iMnuItemCnt) {
                    //check moving mode
                    if ((iMnuFlags & KMnuFlgDisableLoop) != 0) {
                        return res;
                    }
                    nxtItem = 0;
                }
            }

            iMnuItemId = nxtItem;
            iMnuArrowSelTmr[1] = KMnuArrowSelLen;
            sfxId = KPlL1FxMenu;

        } else if (IsCtrlKeyPressed(16)) {	// select
            // Items with a value list are never confirmed, only changed with up and down.
            // Owner-draw menus (iMnuId < 0) always confirm.
            if (iMnuId < 0 || KMnuItemData[iMnuId][iMnuItemId][EMnuItemDataValCnt] == 0) {
                //send response that some menu item is selected
                sfxId = KPlL1FxMenu;
                res = EMnuResConfirm;
            }
        } else if (iMnuId >= 0) {
            // Value changes are possible only in predefined menus, since owner-draw menus have no
            // value data.
            int valCnt = KMnuItemData[iMnuId][iMnuItemId][EMnuItemDataValCnt];
            if (valCnt != 0) {
                if (IsCtrlKeyPressed(2)) {	// up
                    // Values wrap in both directions; with 4 values, up from 3 gives 0 and down
                    // from 0 gives 3.
                    if (++iMnuItemValId[iMnuItemId] == valCnt) {
                        iMnuItemValId[iMnuItemId] = 0;
                    }
                    res = EMnuResChangeVal;
                } else if (IsCtrlKeyPressed(1)) {	// down
                    if (iMnuItemValId[iMnuItemId]-- == 0) {
                        iMnuItemValId[iMnuItemId] = (byte) (valCnt - 1);
                    }
                    res = EMnuResChangeVal;
                }
            }
        }

        //play sound
        if (sfxId >= 0) {
            // Position KPlL1FxMenu of the loaded play list, played once per move or confirm.
            iSoundMng.Play(sfxId, 1);
        }
        return res;
    }

    /**
     * Paints menu in default style. Expects menu is defined in default style.
     * Before calling this method you should paint all backgrounds.
     */
    protected void PaintMenu(Graphics aG)
    {
        // The window repaints only on request, but the area between the side arrows is cleared and
        // redrawn on every call, because the arrows move each frame.
        PaintDlgWin(aG);
        aG.setColor(iDlgWinBckColor);
        aG.fillRect(iDlgWinPosX + KMnuLRArrowHBorder, iDlgWinPosY + 2, iDlgWinWidth - 2 * KMnuLRArrowHBorder,
                iDlgWinHeight - 2 * 2);

        // arw runs 0, 1, 2, 3, 2, 1 as iCounter runs 0 to 5, so each arrow's inward shift (3 -
        // arw) runs 3, 2, 1, 0, 1, 2.
        int arw = iCounter % (KMnuLRArrowMaxOffset << 1);
        if (arw >= KMnuLRArrowMaxOffset) {
            arw = KMnuLRArrowMaxOffset - (arw - KMnuLRArrowMaxOffset);
        }

        Image img = iMnuArrowImg[iMnuArrowSelTmr[0] == 0 ? EMnuArrowLeftA : EMnuArrowLeftB];
        final int posY = iDlgWinPosY + (KMnuBarHeight - img.getHeight()) / 2;	// y position should be the same for both arrows
        int posX = iDlgWinPosX + KMnuLRArrowHBorder;
        // When looping is disabled the left arrow stops moving on the first item, and the right
        // arrow on the last item.
        if ((iMnuFlags & KMnuFlgDisableLoop) == 0 || iMnuItemId != 0) {
            posX += KMnuLRArrowMaxOffset - arw;
        }
        BitBlt(img, aG, posX, posY);
        posX = iDlgWinPosX + iDlgWinWidth - KMnuLRArrowHBorder - img.getWidth();
        if ((iMnuFlags & KMnuFlgDisableLoop) == 0 || iMnuItemId != iMnuItemCnt - 1) {
            posX -= KMnuLRArrowMaxOffset - arw;
        }

        img = iMnuArrowImg[iMnuArrowSelTmr[1] == 0 ? EMnuArrowRightA : EMnuArrowRightB];
        BitBlt(img, aG, posX, posY);

        if (iMnuId >= 0) {
            final byte itDesc[] = KMnuItemData[iMnuId][iMnuItemId];
            // Item image index selects both the loaded image and, through KMnuImgId, its
            // descriptor set. Options item 0 uses image index 1, which is mnu2.png, and slice
            // KMnuImgDsc[2][0].
            final short imgDsc[] = KMnuImgDsc[KMnuImgId[iMnuId][itDesc[EMnuItemDataImgId]]][itDesc[EMnuItemDataImgDscId]];
            img = iMnuImg[itDesc[EMnuItemDataImgId]];
            final int imgH = img.getHeight();
            if (itDesc[EMnuItemDataValCnt] == 0) {
                //draw image in the center of the dialog
                BitBlt(img, aG, imgDsc[EMnuImgDscDataPosX], 0,
                        imgDsc[EMnuImgDscDataWidth], imgH, iDlgWinPosX + (KMnuBarWidth - imgDsc[EMnuImgDscDataWidth]) / 2,
                        iDlgWinPosY + (KMnuBarHeight - imgH) / 2);
            } else {
                //service only images with value list

                //get settings for menu value
                final int valId = itDesc[EMnuItemDataValData + iMnuItemValId[iMnuItemId] * 2];
                // For the options volume items, value v uses image index 0 (mnu1.png) and
                // descriptor 3 + v, a 24 pixel slice at x 208 + 24v.
                final short vlImgDsc[] = KMnuImgDsc[KMnuImgId[iMnuId][valId]][itDesc[EMnuItemDataValData + iMnuItemValId[iMnuItemId] * 2 + 1]];

                // The label, down arrow, value and up arrow are centred as one row. For a 27 pixel
                // label, a 24 pixel value and arrows w wide, the row starts (width - 63 - 2w) / 2
                // pixels into the window.
                posX = iDlgWinWidth - (imgDsc[EMnuImgDscDataWidth] + iMnuArrowImg[EMnuArrowUp].getWidth() * 2 + KMnuUDArrowHSpacing1 + KMnuUDArrowHSpacing2 * 2 +
                        vlImgDsc[EMnuImgDscDataWidth]);
                posX /= 2;
                posX += iDlgWinPosX;

                //print menu item
                BitBlt(img, aG, imgDsc[EMnuImgDscDataPosX], 0, imgDsc[EMnuImgDscDataWidth], imgH, posX, iDlgWinPosY + (iDlgWinHeight - imgH) / 2);

                //move behind the item
                posX += imgDsc[EMnuImgDscDataWidth] + KMnuUDArrowHSpacing1;

                img = iMnuImg[valId];
                final int vlImgH = img.getHeight();
                final int vlPosY = iDlgWinPosY + (iDlgWinHeight - vlImgH) / 2;

                //display down arrow aligned to the bottom of the value
                BitBlt(iMnuArrowImg[EMnuArrowDown], aG, posX, vlPosY + vlImgH - iMnuArrowImg[EMnuArrowDown].getHeight());
                posX += iMnuArrowImg[EMnuArrowDown].getWidth() + KMnuUDArrowHSpacing2;

                //draw image with value
                BitBlt(img, aG, vlImgDsc[EMnuImgDscDataPosX], 0, vlImgDsc[EMnuImgDscDataWidth], vlImgH, posX, vlPosY);
                posX += vlImgDsc[EMnuImgDscDataWidth] + KMnuUDArrowHSpacing2;

                //display up arrow aligned to the top of the value
                BitBlt(iMnuArrowImg[EMnuArrowUp], aG, posX, vlPosY);
            }
        }
    }

    /**
     * Returns 1 when the left arrow, 2 when the right arrow and 0 when the
     * item between them is touched, otherwise -1.
     */
    public int getMenuIn(int x, int y) {
        // Uses the same arrow positions as PaintMenu for the current frame, so a touch matches
        // what is on screen.
        int arw = iCounter % (KMnuLRArrowMaxOffset << 1);
        if (arw >= KMnuLRArrowMaxOffset) {
            arw = KMnuLRArrowMaxOffset - (arw - KMnuLRArrowMaxOffset);
        }

        Image img = iMnuArrowImg[iMnuArrowSelTmr[0] == 0 ? EMnuArrowLeftA : EMnuArrowLeftB];
        final int posY = iDlgWinPosY + (KMnuBarHeight - img.getHeight()) / 2;	// y position should be the same for both arrows
        int posX = iDlgWinPosX + KMnuLRArrowHBorder;
        int width = img.getWidth();
        int height = img.getHeight();
        if ((iMnuFlags & KMnuFlgDisableLoop) == 0 || iMnuItemId != 0) {
            posX += KMnuLRArrowMaxOffset - arw;
        }
        int posX2 = iDlgWinPosX + iDlgWinWidth - KMnuLRArrowHBorder - img.getWidth();
        if ((iMnuFlags & KMnuFlgDisableLoop) == 0 || iMnuItemId != iMnuItemCnt - 1) {
            posX2 -= KMnuLRArrowMaxOffset - arw;
        }


        // Each touch box starts one arrow size before the arrow and ends three sizes after it. The
        // left box is tested first, so it wins where the boxes overlap.
        if (x >= (posX - width) && x <= posX + width * 3 && y >= (posY - height) && y <= posY + height * 3) {
            return 1;
        } else if (x >= (posX2 - width) && x <= posX2 + width * 3 && y >= (posY - height) && y <= posY + height * 3) {
            return 2;
        } else if (x >= posX + width * 4 && x <= posX2 - width * 2 && y >= (posY - height) && y <= posY + height * 3) {
            return 0;
        }
        return -1;
    }
    //*****************************************************************************************************************************************************************
    //MENU OPTIONS

    protected int ProcessMenuOptions()
    {
        // Applies ProcessMenu's result to the options menu and returns 1 only when Back is
        // confirmed. With the options menu's item data, only Back can be confirmed, so every other
        // non-zero result here is a value change.
        int res = ProcessMenu();
        if (res != EMnuResNone) {
            switch (iMnuItemId) {
                case EMnuOptionsSfxVolume:
                case EMnuOptionsMusVolume:
                    int id;
                    if (iMnuItemId == EMnuOptionsSfxVolume) {
                        id = ESetSfxVolume;
                    } else {
                        id = ESetMusicVolume;
                    }
                    //set volume noted in iMnuItemValId[] to controls valueId in iSettings 
                    int oldValueId = iSettings[id];
                    // The new value index is stored in iSettings first and then mapped through
                    // KSfxVolLevel, for example value 3 gives 100.
                    iSoundMng.SetVolume(iMnuItemId, KSfxVolLevel[iSettings[id] = iMnuItemValId[iMnuItemId]]);

                    //play default sound/music, only if it was muted before 
                    if (oldValueId == 0) {
                        if (iSfxCurPlListId == -1) {
                            // The list is picked from the current engine: the main menu list in
                            // the menu engine, the game list otherwise.
                            LoadPlayList((MyCanvas.iCurEngineId == MyCanvas.EEngineMenu) ? KSfxListIdMainMenu : KSfxListIdGame);
                        }
                        if (id == ESetMusicVolume) {
                            iSoundMng.Play(KPlL0BckMusic, -1);	// play default melody
                        }
                    }

                    break;
                case EMnuOptionsVibrations:
                    iSettings[ESetVibrations] = iMnuItemValId[EMnuOptionsVibrations];

                    if (iSettings[ESetVibrations] == 0) {
                        MyCanvas.iMIDlet.iDisplay.vibrate(1000);	// vibrate for 1 second
                    }
                    break;
                case EMnuOptionsBack:
                    //get back to previous menu
                    return 1;
            }
            // Played after a volume or vibration change.
            iSoundMng.Play(KPlL1FxMenu, 1);
        }
        return 0;
    }

    /**
     * Initiates dialog window position, size, title image and optional text.
     */
    void InitDlgWin(int aX, int aY, int aWidth, int aHeight, int aBckColor, int aImgId, String aText)
    {
        // Sets the window geometry and flags. A negative aX or aY asks for centring, aImgId -1
        // means no title image, and a null aText means no text viewer.
        try {
            //init image
            if (aImgId >= 0) {
                if (aImgId != iDlgWinImgId) {
                    iDlgWinImg = null;
                    iDlgWinImg = Image.createImage(KPathGfxRes1 + "dlgImg" + aImgId + ".png");
                }
            } else {
                iDlgWinImg = null;
            }

            iDlgWinImgId = (byte) aImgId;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        if (aX < 0) {
            aX = (KScreenWidth - aWidth) / 2;
        }
        // With a title image, the window plus the part of the image above it is centred. aHeight
        // 160 and an 80 pixel image on a 320 screen give 160 + 24 = 184, then (320 - 184) / 2 + 24
        // = 92. The image then starts at 68 and the window ends at 252, leaving 68 pixels above
        // and below.
        if (aY < 0) {
            if (iDlgWinImg != null) {
                //get the middle of the resting part of the display
                aY = aHeight;
                if (iDlgWinImg != null) {
                    aY += iDlgWinImg.getHeight() - KDlgWinImgOffset;
                }
                aY = ((KScreenHeight - aY) / 2) + iDlgWinImg.getHeight() - KDlgWinImgOffset;
            } else {
                aY = (KScreenHeight - aHeight) / 2;
            }
        }

        iDlgWinPosX = (short) aX;
        iDlgWinPosY = (short) aY;
        iDlgWinWidth = (short) aWidth;
        iDlgWinHeight = (short) aHeight;
        // Resets all flags, so callers add content flags such as KDlgWinFlgMenuContent only after
        // this call.
        iDlgWinFlags = KDlgWinFlgReqRedraw;
        iDlgWinBckColor = aBckColor;

        if (aText != null) {
            //form the text box for the text viewer
            iTxtViewer.FormatText(aText, iFont[EFntNormal], iDlgWinWidth - KDlgDefTxtHBorder * 2);

            int hOffset = 0;
            int yPos = iDlgWinPosY + KDlgDefTxtVBorder;
            int viewHeight = iDlgWinHeight - KDlgDefTxtVBorder * 2;

            if (aImgId >= 0) {
                hOffset = KDlgWinImgOffset;
                viewHeight -= hOffset;
                yPos += hOffset;
            }

            //make room for the scroll arrows if the text does not fit
            if (iTxtViewer.GetTextHeight() > viewHeight) {
                hOffset = iTxtViewerArrow[ETxtViewerArrowUp].getHeight() + KDlgDefArrowOffset;
                yPos += hOffset;
                viewHeight -= hOffset * 2;
            }

            iTxtViewer.SetPos(iDlgWinPosX + KDlgDefTxtHBorder, yPos, viewHeight);
            iDlgWinFlags |= KDlgWinFlgTxtContent;
        }
    }

    /**
     * Paints dialog window when a redraw is requested or its text needs
     * repainting.
     */
    void PaintDlgWin(Graphics aG)
    {

        // Repaints only when a redraw was requested or the text viewer asks for one; the request
        // flag is cleared first so the next call skips painting.
        if ((iDlgWinFlags & KDlgWinFlgReqRedraw) != 0 ||
                ((iDlgWinFlags & KDlgWinFlgTxtContent) != 0 && iTxtViewer.IsReqRedraw())) {
            //enough just to reset the request draw flag
            iDlgWinFlags &= ~KDlgWinFlgReqRedraw;

            aG.setClip(0, 0, KScreenWidth, KScreenHeight);
            aG.setColor(iDlgWinBckColor);
            aG.fillRect(iDlgWinPosX + 2, iDlgWinPosY + 2, iDlgWinWidth - 2 * 2,
                    iDlgWinHeight - 2 * 2);

            // Windows without menu content get the bottom border strip, so iDlgWinBotBorderImg
            // must be non-null before such a window is painted.
            if ((iDlgWinFlags & KDlgWinFlgMenuContent) == 0) {
                //use small bottom border
                int x = iDlgWinPosX + 2;
                int y = iDlgWinPosY + iDlgWinHeight - 2 - iDlgWinBotBorderImg.getHeight();
                int w = iDlgWinBotBorderImg.getWidth();
                final int h = iDlgWinBotBorderImg.getHeight();
                int rx = iDlgWinPosX + iDlgWinWidth - 2;

                // Tiles the strip across the inner width and crops the last tile. For example, 216
                // pixels with a 50 pixel tile draws four full tiles and one of 16.
                while (x < rx) {
                    if (rx - x < w) {	// draw the rest of the image
                        w = rx - x;
                    }
                    BitBlt(iDlgWinBotBorderImg, aG, 0, 0, w, h, x, y);
                    x += w;
                }
                aG.setClip(0, 0, KScreenWidth, KScreenHeight);
            }

            int x = iDlgWinPosX;
            int y = iDlgWinPosY;
            final int w = iDlgWinWidth;
            final int h = iDlgWinHeight;

            //draw border with rounded corners
            aG.setColor(0);
            aG.drawLine(x + 4, y, x + w - 5, y);
            aG.drawLine(x + 4, y + 1, x + w - 5, y + 1);
            aG.drawLine(x + 4, y + h - 2, x + w - 5, y + h - 2);
            aG.drawLine(x + 4, y + h - 1, x + w - 5, y + h - 1);
            aG.drawLine(x, y + 4, x, y + h - 5);
            aG.drawLine(x + 1, y + 4, x + 1, y + h - 5);
            aG.drawLine(x + w - 2, y + 4, x + w - 2, y + h - 5);
            aG.drawLine(x + w - 1, y + 4, x + w - 1, y + h - 5);
            aG.drawLine(x, y + 3, x + 3, y);
            aG.drawLine(x + 1, y + 3, x + 3, y + 1);
            aG.drawLine(x + 2, y + 3, x + 3, y + 2);
            y += h - 1;
            aG.drawLine(x, y - 3, x + 3, y);
            aG.drawLine(x + 1, y - 3, x + 3, y - 1);
            aG.drawLine(x + 2, y - 3, x + 3, y - 2);
            x += w - 1;
            aG.drawLine(x, y - 3, x - 3, y);
            aG.drawLine(x - 1, y - 3, x - 3, y - 1);
            aG.drawLine(x - 2, y - 3, x - 3, y - 2);
            y = iDlgWinPosY;
            aG.drawLine(x, y + 3, x - 3, y);
            aG.drawLine(x - 1, y + 3, x - 3, y + 1);
            aG.drawLine(x - 2, y + 3, x - 3, y + 2);

            //draw title image if used
            if (iDlgWinImgId != -1) {
                BitBlt(iDlgWinImg, aG, iDlgWinPosX + (iDlgWinWidth - iDlgWinImg.getWidth()) / 2, iDlgWinPosY + KDlgWinImgOffset - iDlgWinImg.getHeight());
            }

            if ((iDlgWinFlags & KDlgWinFlgTxtContent) != 0) {
                iTxtViewer.Paint(aG);

                //check if text viewer needs arrows
                if (iTxtViewer.CanScrollUp()) {
                    Image img = iTxtViewerArrow[ETxtViewerArrowUp];
                    BitBlt(img, aG, iDlgWinPosX + (iDlgWinWidth - img.getWidth()) / 2, iTxtViewer.iPosY - 4 - img.getHeight());
                }
                if (iTxtViewer.CanScrollDown()) {
                    Image img = iTxtViewerArrow[ETxtViewerArrowDown];
                    BitBlt(img, aG, iDlgWinPosX + (iDlgWinWidth - img.getWidth()) / 2, iTxtViewer.iPosY + iTxtViewer.iHeight + 4);
                }
            }

        }
    }

    /**
     * Sets the left and right soft command images; -1 hides the command.
     */
    protected void InitSoftCmds(int aLeft, int aRight, int aBckColor) throws IOException
    {
        // Leaves iRAWGfxFileId on the soft command file, so later LoadImg calls read from it until
        // it is changed again.
        iRAWGfxFileId = KRAWFileMenuGfx2;
        if (aLeft != -1 && iSoftCmdId[0] != aLeft) {
            // Command id n uses resources 2n and 2n + 1, for example id 3 reads 6 and 7; the image
            // is reloaded only when the id changes.
            iSoftCmdImg[0] = LoadImg(aLeft << 1, (aLeft << 1) + 1, 0);
        }
        iSoftCmdId[0] = (byte) aLeft;
        if (aRight != -1 && iSoftCmdId[1] != aRight) {
            iSoftCmdImg[1] = LoadImg(aRight << 1, (aRight << 1) + 1, 0);
        }
        iSoftCmdId[1] = (byte) aRight;
        iSoftCmdBckColor = aBckColor;
    }

    protected int ProcessSoftCmds()
    {
        // Bit 32 is the left soft key and bit 64 the right; a hidden command ignores its key.
        if (iSoftCmdId[0] != -1 && IsCtrlKeyPressed(32)) {	// left soft key
            return ESoftCmdResLeft;
        } else if (iSoftCmdId[1] != -1 && IsCtrlKeyPressed(64)) {	// right soft key
            return ESoftCmdResRight;
        }
        return ESoftCmdResNone;
    }

    protected void PaintSoftCmds(Graphics aG)
    {

        // Each command is drawn in its bottom corner, lifted by the banner height. The clip is
        // reset first so the commands show whatever clip was active.
        int softKeyTop = 2;
        //check soft command visibility
        int adMobHeight = InlogicMidletActivity.getAdMobHeight();
        if (iSoftCmdId[0] >= 0) {
            //paint background
            aG.setClip(0, 0, KScreenWidth, KScreenHeight);
            aG.setColor(iSoftCmdBckColor);
            // The left box is 76 pixels wide and 32 tall from x 0; the right box mirrors it from
            // KScreenWidth - 76.
            aG.fillRect(0, KScreenHeight - KSoftCmdHeight + softKeyTop - adMobHeight, KSoftCmdWidth - 2, KSoftCmdHeight - softKeyTop);
            //paint border
            aG.setColor(0);
            aG.drawLine(0, (KScreenHeight - KSoftCmdHeight) - adMobHeight, KSoftCmdWidth - 4, (KScreenHeight - KSoftCmdHeight) - adMobHeight);
            aG.drawLine(KSoftCmdWidth - 1, KScreenHeight - KSoftCmdHeight + softKeyTop + 1 - adMobHeight, KSoftCmdWidth - 1, KScreenHeight - 1 - adMobHeight);
            aG.drawLine(KSoftCmdWidth - 4, KScreenHeight - KSoftCmdHeight - adMobHeight, KSoftCmdWidth - 1, KScreenHeight - KSoftCmdHeight + softKeyTop + 1 - adMobHeight);
            aG.drawLine(0, KScreenHeight - KSoftCmdHeight + softKeyTop - 1 - adMobHeight, KSoftCmdWidth - 4, KScreenHeight - KSoftCmdHeight + softKeyTop - 1 - adMobHeight);
            aG.drawLine(KSoftCmdWidth - 2, KScreenHeight - KSoftCmdHeight + softKeyTop + 1 - adMobHeight, KSoftCmdWidth - 2, KScreenHeight - 1 - adMobHeight);
            aG.drawLine(KSoftCmdWidth - 4, KScreenHeight - KSoftCmdHeight + softKeyTop - 1 - adMobHeight, KSoftCmdWidth - 2, KScreenHeight - KSoftCmdHeight + softKeyTop + 1 - adMobHeight);
            //paint command
            BitBlt(iSoftCmdImg[0], aG, (KSoftCmdWidth - iSoftCmdImg[0].getWidth()) / 2 - softKeyTop,
                    KScreenHeight - KSoftCmdHeight + softKeyTop + (KSoftCmdHeight - iSoftCmdImg[0].getHeight()) / 2 - adMobHeight);
        }
        if (iSoftCmdId[1] >= 0) {
            //paint background
            aG.setClip(0, 0, KScreenWidth, KScreenHeight);
            aG.setColor(iSoftCmdBckColor);
            aG.fillRect((KScreenWidth - KSoftCmdWidth) + softKeyTop, KScreenHeight - KSoftCmdHeight + softKeyTop - adMobHeight, KSoftCmdWidth - 2, KSoftCmdHeight - softKeyTop);
            //paint border
            aG.setColor(0);
            aG.drawLine((KScreenWidth - KSoftCmdWidth) + (softKeyTop + 1), (KScreenHeight - KSoftCmdHeight) - adMobHeight, KScreenWidth - 1, (KScreenHeight - KSoftCmdHeight) - adMobHeight);
            aG.drawLine(KScreenWidth - KSoftCmdWidth, KScreenHeight - KSoftCmdHeight + softKeyTop + 1 - adMobHeight, KScreenWidth - KSoftCmdWidth, KScreenHeight - 1 - adMobHeight);
            aG.drawLine((KScreenWidth - KSoftCmdWidth) + (softKeyTop + 1), (KScreenHeight - KSoftCmdHeight) - adMobHeight, KScreenWidth - KSoftCmdWidth, KScreenHeight - KSoftCmdHeight + softKeyTop + 1 - adMobHeight);

            aG.drawLine((KScreenWidth - KSoftCmdWidth) + (softKeyTop + 1), KScreenHeight - KSoftCmdHeight + 1 - adMobHeight, KScreenWidth - 1, KScreenHeight - KSoftCmdHeight + 1 - adMobHeight);
            aG.drawLine(KScreenWidth - KSoftCmdWidth + 1, KScreenHeight - KSoftCmdHeight + softKeyTop + 1 - adMobHeight, KScreenWidth - KSoftCmdWidth + 1, KScreenHeight - 1 - adMobHeight);
            aG.drawLine((KScreenWidth - KSoftCmdWidth) + (softKeyTop + 1), KScreenHeight - KSoftCmdHeight + 1 - adMobHeight, KScreenWidth - KSoftCmdWidth + 1, KScreenHeight - KSoftCmdHeight + softKeyTop + 1 - adMobHeight);
            //paint command
            BitBlt(iSoftCmdImg[1], aG, (KScreenWidth - KSoftCmdWidth) + (KSoftCmdWidth - iSoftCmdImg[1].getWidth()) / 2 + softKeyTop,
                    KScreenHeight - KSoftCmdHeight + softKeyTop + (KSoftCmdHeight - iSoftCmdImg[1].getHeight()) / 2 - adMobHeight);
        }
    }

    /**
     * Returns 1 when the left and 2 when the right soft command area is
     * touched, otherwise 0.
     */
    public int getSoftComdsIn(int x, int y) {
        int adMobHeight = InlogicMidletActivity.getAdMobHeight();
        // The touch zones are twice the command size. On 240x320 with no banner the left zone is x
        // 0 to 156 and y 252 to 320. The bottom bound is KScreenHeight itself, without subtracting
        // the banner.
        if (x >= 0 && x <= KSoftCmdWidth * 2 && y >= ((KScreenHeight - KSoftCmdHeight * 2) - adMobHeight) && y <= KScreenHeight) {
            return 1;
        } else if (x >= (KScreenWidth - KSoftCmdWidth * 2) && x <= KScreenWidth && y >= ((KScreenHeight - KSoftCmdHeight * 2) - adMobHeight) && y <= KScreenHeight) {
            return 2;
        }
        return 0;
    }

 /*-------------------------------------------------------------------------------
     ||
     ||  Fall, Bounce FX Proccess 
     ||
      ------------------------------------------------------------------------------*/

    protected int iFallFxCurSpeed;
    /**
     * Fall effect state: iFallFxCurSpeed is positive or zero while falling and negative while
     * rising, iFallFxStep is the acceleration per call, and iFallFxPos moves toward
     * iFallFxBouncePos.
     */
    protected int iFallFxStep;
    /**
     * The speed is increased only while it is below this value, so it can pass the value by less
     * than one step.
     */
    protected int iFallFxMaxSpeed;
    protected int iFallFxBouncePos;
    protected int iFallFxPos;

    /**
     * Advances the effect one step and returns 0 once it has settled, otherwise 1. With step 2,
     * max 8, pos 0, bounce 20 and speed 0, the position goes 2, 6, 12, 20 and reverses at speed
     * -6. It rises to 8, falls back and reverses at -4, then -2, and stops when it hits at speed
     * 2.
     */
    protected int ProcessFallFx()
    {
        if (iFallFxCurSpeed >= 0) {
            if (iFallFxCurSpeed < iFallFxMaxSpeed) {
                iFallFxCurSpeed += iFallFxStep;
            }
            if ((iFallFxPos += iFallFxCurSpeed) >= iFallFxBouncePos) {
                //bounce effect
                iFallFxPos = iFallFxBouncePos;
                // Each bounce loses one step of speed. The effect ends only when it hits at
                // exactly one step, which works when the start speed is a multiple of a positive
                // step.
                if ((iFallFxCurSpeed = -(iFallFxCurSpeed - iFallFxStep)) == 0) {
                    return 0;
                }
            }
        } else {
            // Rising: the position moves up while the speed climbs back toward 0, then the effect
            // falls again.
            iFallFxPos += iFallFxCurSpeed;
            iFallFxCurSpeed += iFallFxStep;
        }
        return 1;
    }

}
