/*
 * Runs a tile-map driving game on a MIDP full-screen canvas. run executes on its own thread,
 * started by start2. Each pass sleeps frameDelay and moves through the splash, loading and title
 * states, and in GAMING it calls updateFrame once per frame on the play screen. keyPressed and
 * paint both dispatch on gameState to per-state handlers and painters. Handlers move between
 * states with changeGameState, which keeps a two-deep history for GAME_BACK, and between in-game
 * screens with switchScreen. updateFrame works on parallel per-slot arrays for 12 cars and 16
 * passengers, on the station records in stationData and on the loaded room's tileMap, and the
 * painters read the same fields. loadResdata must fill images and players before the title draws,
 * and loadRecord opens the RecordStore that saveSettings and saveScores later write.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Extends FullCanvas so the whole 176x208 area is drawn with no system soft-key bar. It implements
 * Runnable so the same object is the body of the game-loop thread started by start2.
 */
public class GameCanvas extends FullCanvas implements Runnable {

   /**
    * gameState codes. Codes 13 and 14 have no constant and appear as bare numbers: keyPressed
    * sends 13 to handleLevelSelectKey and 14 to handleBusSelectKey. GAME_BACK is never stored in
    * gameState, because changeGameState turns it into a step back through the history.
    */
   protected final static int GAME_INIT = 1;
   protected final static int GAME_LOGO = 2;
   protected final static int DRAW_LOADING = 3;
   protected final static int GAME_TITLE = 4;
   protected final static int MAIN_MENU = 5;
   protected final static int GAME_ABOUT = 6;
   protected final static int GAME_OPTION = 7;
   protected final static int GAME_SCORES = 8;
   protected final static int GAME_RECOMMEND = 9;
   protected final static int GAME_PAUSE = 10;
   protected final static int MODE_SELECT = 11;
   protected final static int SOUND_OPTION = 12;
   /**
    * Entering this state calls quit, which saves both records and destroys the MIDlet. Only main
    * menu row 5 leads here; the pause menu's sixth row goes to the title instead.
    */
   protected final static int GAME_QUIT = 15;
   // returns to the previous state
   protected final static int GAME_BACK = 16;
   /**
    * The only state in which switchScreen acts. Its sub-screen is kept in gameScreen, and run,
    * paint and handleKey all branch on that sub-screen while gameState holds this value.
    */
   protected final static int GAMING = 17;

   /**
    * Logical screen size, used for every clip reset, full fill and centring sum. The 88 that
    * appears throughout the painters is GAME_WIDTH / 2, and the map view is 176 px square.
    */
   private final static int GAME_WIDTH = 176;
   private final static int GAME_HEIGHT = 208;

   // height of the area above the soft key labels
   protected int softKeyTop = 193;
   /**
    * Key code of the most recent press. run replays it through handleKey while keyRepeatFlag is 1
    * on play screen 2, so a held direction or brake key keeps acting.
    */
   protected int key;
   /**
    * Set to 1 by keyPressed and to 2 by keyReleased; resetGame sets 0. Only the value 1 enables
    * the frame-counted repeat in run.
    */
   protected int keyRepeatFlag;
   /**
    * Result of mapKey for the key being handled. Each handler writes it before testing UP, DOWN,
    * LEFT, RIGHT, -5 and the number-key codes that mapKey passes through.
    */
   private int gameAction;
   protected int repeatInterval = 2;
   protected int repeatDelay = 1;

   /**
    * gameState and two levels of history for GAME_BACK. The start value 100 matches no state case,
    * so nothing state-specific is drawn or handled until run calls changeGameState(GAME_INIT).
    */
   protected int gameState = 100;
   protected int gamePrevState = 100;
   protected int gameOlderState = 100;
   /**
    * Sub-screen inside GAMING, set only through switchScreen. paintScreen draws 1 with
    * drawBriefing, 2 with paintGame, 3 with drawResult, 4 with drawGameOver, 5 with drawNameEntry,
    * 6 and 9 with drawLevelCleared, 7 with drawLevelFailed and 8 with drawContinuePrompt. run
    * calls resetGame while it is 0, and 100 is a holding value with no case anywhere.
    */
   protected int gameScreen = 100;
   protected int gamePrevScreen = 100;
   /**
    * Static, so every GameCanvas shares the setting. loadRecord reads it from record 1 and
    * saveSettings writes it back. While it is false, playMidi and stopMidi do nothing.
    */
   private static boolean sound_Switch = true;
   private static boolean music_Switch = true;
   /**
    * True between hideNotify and showNotify. run skips whole passes while it is set, without
    * repainting or advancing timeTick, and playMidi refuses to start clips.
    */
   private static boolean isHidden = false;
   /**
    * Outcome flags read by checkEndConditions and set from several helpers during play; resetGame
    * clears both before every run of a level.
    */
   private static boolean isLevelDone = false;
   private static boolean isLevelFailed = false;
   /**
    * Milliseconds slept at the top of every run pass. GAMING passes sleep another 30 ms, and title
    * passes sleep frameDelay + 40 more.
    */
   private int frameDelay = 60;
   /**
    * Pass counter that wraps to 0 after 1000. Painters only use timeTick % 3 and timeTick % 2 for
    * blinking, so only those residues matter.
    */
   private int timeTick = 0;
   /**
    * Multi-purpose counter: the reveal width in startLogo, the loaded-resource count behind
    * loadBar, the two-way choice on the sound page and the continue prompt, and the letter
    * position on the name-entry screen. Each state or screen that uses it sets it on entry.
    */
   private int optionSelection = 0;
   //UI 部分
   private int menuIndex = 0;
   /**
    * 0 for the first mode row, which plays practiceLevel 0..2, and 1 for the second row, which
    * plays level. It is chosen in handleModeSelectKey, and many checks in updateFrame and its
    * helpers branch on it.
    */
   private int gameMode;
   /**
    * Practice level 0..2. handleKey screen 6 steps it, and MODE_SELECT and releaseResources reset
    * it to 0.
    */
   private int practiceLevel;
   /**
    * Level picked in level select, 0..3 while playing. It is raised after a clear, up to 4 after
    * the last one. It indexes levelBounds and pickRoom's room tables and is stored as resultLevel.
    */
   private int level;
   /**
    * Number of levels offered in level select, 1..4. Clears raise it, resetRecords sets 1, and it
    * is persisted as the first byte of record 2.
    */
   private int unlockedLevels;
   /**
    * 0 or 1 from the bus page. spawnSlot gives slot 0 to whichever car type equals it, and
    * capacity is set at the same time.
    */
   private int busType;
   /**
    * Scratch layout coordinates and line spacing. Each painter sets them before use, and
    * drawLogo's posY is overwritten by loadBar right after the call.
    */
   private int posX;
   private int posY;
   private int lineHeight;
   /**
    * Static flag that key handlers set to request one redraw. run consumes it in the menu states
    * and on game screen 4, which do not repaint every pass.
    */
   private static boolean forceRepaint = false;
   /**
    * Frames since the last press or release, compared in run against repeatDelay and
    * repeatInterval.
    */
   private static int keyHoldCount = 0;
   private Random random = new Random();

   //主菜单
   private static final String mainItems[] = {"开始","帮助","排行","选项","推荐","退出"};
   /**
    * Seven labels, but drawMenuItems draws only six rows. In mode 0 the first row shows entry 6 in
    * place of entry 0, and pauseKey then restarts the level instead of resuming.
    */
   private static final String pauseItems[] = {"继续","帮助","排行","选项","推荐","退出","重试"};
   private static final String optionItems[] = {"声音","数据重置"};
   /**
    * Row order matches gameMode: row 0 sets gameMode 0 and row 1 sets gameMode 1.
    */
   private static final String modeItems[] = {"练习模式","过关模式"};
   /**
    * Row index equals busType and the car type given to slot 0.
    */
   private static final String busItems[] = {"载客少","载客多"};
   //导入资源名称
   private String soundNames[] = { "ids00_title","ids01_menu","ids02_gamewin",
            "ids03_gameover","ids04_carlaunch","ids05_carbrake","ids06_carcollide",
            "ids07_opendoor","ids08_turntlight","ids09_police","ids10_station","ids11_gotonoff"
   };

   //正弦表
   private static final short[] sinArray = {
          0,12539,23170,30273,32767,30273,23170,12539,0,-12540,-23171,-30274,-32768,-30274,-23171,-12540
   };

   /**
    * Mini-map cells from the smap resource. An 8-byte header holds the width at byte 0 and the
    * height at byte 4. Then two bytes per cell give the source row and column of an 8x8 piece of
    * images[27]; a negative row leaves the cell blank.
    */
   private byte miniMapData[] = null;
   private int miniMapWidth;
   private int miniMapHeight;
   /**
    * Top-left of the mini-map view in mini-map pixels, one per 16 world pixels. centerMiniMap sets
    * it when the map is opened.
    */
   private int miniMapX;
   private int miniMapY;
   /**
    * Per-level limits for the mini-map view, set in loadLevel. The view is 112 wide, so max minus
    * 112 is the largest origin centerMiniMap allows.
    */
   private int miniMapMinX;
   private int miniMapMinY;
   private int miniMapMaxX;
   private int miniMapMaxY;

   /**
    * Tiles of the loaded room, read from map_<room>. An 8-byte header holds the width at byte 0
    * and the height at byte 4. Each cell is then a tile id byte and a second byte that paintMap
    * uses as the source column. Cell (col, row) starts at 8 + (row * width + col) * 2.
    */
   private byte tileMap[];
   /**
    * Grid position of the current room within the level's layout. switchRoom keeps it inside
    * roomRows and roomCols. prevRoomRow and prevRoomCol hold the position before the last move and
    * steer pickRoom's column shifts.
    */
   private byte roomRow;
   private byte roomCol;
   private byte prevRoomRow;
   private byte prevRoomCol;

   /**
    * Room size in tiles from the tileMap header. inMapBounds tests against these before every cell
    * read.
    */
   private int tileMapWidth;
   private int tileMapHeight;

   /**
    * World pixel shown at the top-left of the 176x176 map view, which paintMap draws from screen y
    * 32 down.
    */
   private int cameraX = 0;
   private int cameraY = 0;
   /**
    * Camera lead in pixels. updateCamera eases it by 2 per call toward a heading-based target, and
    * loadMap resets it to 0 for each new room.
    */
   private int lookAheadX = 0;
   private int lookAheadY = 0;
   /**
    * Camera position used by the last paintMap call.
    */
   private int drawnCameraX;
   private int drawnCameraY;

   /**
    * For room index 0..13: world x, world y, width and height in pixels. Room-local tile
    * coordinates are (worldX - [0]) / 16 and (worldY - [1]) / 16. For room 1, world point (600,
    * 500) is tile (37, 3).
    */
   private static final short[][] map = {
          {2112,0,1920,384},{0,448,896,960},{896,448,1088,960},
          {1984,384,960,1024},{2944,384,1088,1024},
          {0,1408,864,1136} ,{864,1408,928,1136},
          {1792,1408,1280,576},{3072,1408,960,1152},
          {0,2544,1056,848}, {1056,2544,960,848},
          {2016,2560,1056,832},{3072,2560,640,1152},{3712,2560,896,1152}
   };
   /**
    * Indexed by level, which must stay in 0..3: min x, max x, min y, max y of the playfield, in
    * pixels. Columns 0 and 1 are compared with playerX, columns 2 and 3 with playerY.
    */
   private static final short[][] levelBounds = {
          {0,1792,448,2032},
          {0,1792,752,3392},
          {0,4608,1408,3712},
          {0,4608,0,2032},
   };

    /**
     * Per car type: [0] width in pixels, [2] top speed, [3] velocity blend weight out of 16, [4]
     * boost term. Column 0 also sets the marker's vertical offset in paintBusSelect, and column 2 is
     * passed as the last argument when a slot is spawned.
     */
    private static final int[][] carValue = {
            {16,6,100,10,10},{22,5,80,10,10},{15,7,120,10,10},
            {15,5,80,10,10},{16,5,80,10,10},{22,5,80,10,10}
    };

    /**
     * All slot arrays share an index of 0..11. carType holds each slot's car type as passed to
     * spawnSlot, and -1 once clearSlot frees it. spawnSlot and updateFrame treat -1 as a free slot.
     * Slot 0 is the player's car.
     */
    private int[] carType = new int[12];
    /**
     * carX and carY hold a car's x and y position in fixed point with 8 fraction bits, so x
     * >> 8 gives pixels. For example, a car at pixel (600, 400) stores 153600 and 102400.
     */
    private int[] carX = new int[12];
    private int[] carY = new int[12];
    /**
     * Position before the latest move, in the same fixed point as carX. updateCar saves it just
     * before moving, bounceCar restores it, and checkRedLight reads it as the start of the move.
     */
    private int[] carPrevX = new int[12];
    private int[] carPrevY = new int[12];
    /**
     * carSpeed is fixed point too: spawnSlot stores speed << 8, and the checks compare carSpeed[0]
     * against 7680 (30 << 8) or carSpeed[0] >> 8 against 30.
     */
    private int[] carSpeed = new int[12];
    /**
     * Velocity in fixed point, blended toward the heading on each updateCar. Half of it is added
     * to carX and carY every frame.
     */
    private int[] carVelX = new int[12];
    private int[] carVelY = new int[12];
    /**
     * Gear 1..7, derived from carSpeed after each move. It indexes speedThresholdValue and scales
     * the turning slowdown; bounceCar and spawnSlot reset it to 1.
     */
    private int[] carGear = new int[12];
    private int[] carHeading = new int[12];        // heading 0..15
    /**
     * Heading at the moment steerTraffic planned a turn, or -1. The junction branch of
     * steerTraffic derives the target heading from it.
     */
    private int[] carTurnFrom = new int[12];
    /**
     * Recomputed at the start of every updateCar from speed and gear. It only feeds the accelerate
     * step.
     */
    private int[] carDrag = new int[12];
    /**
     * Coarse travel sector set by updateAngleSector: 1 for headings 3..5, 2 for 6..10, 3 for
     * 11..13, and 4 for 14, 15, 0, 1 and 2.
     */
    private int[] carDirection = new int[12];
    /**
     * 0 when free. 4, 6, 8 or 10 mean collideCar found the car blocked moving -y, +x, +y or -x. 1
     * means bounceCar has run and the next updateCar has not yet consumed it.
     */
    private int[] carHit = new int[12];
    /**
     * Heading change applied on the updateCar after a bounce. For the player bounceCar sets it to
     * 1, and updateCar adds it once and clears it.
     */
    private int[] carBounceTurn = new int[12];
    private int[] carAction = new int[12]; // 2=accelerate, 3=cruise, 4/5=turn, 6=slow down, 7=brake to stop
    /**
     * Turn planned by steerTraffic: -1 for none, otherwise 3 or 1. The junction branch turns with
     * carAction 4 for 3 and 5 for 1 until the target heading is reached, then sets it back to -1.
     */
    private int[] carTurnPlan = new int[12];

    /**
     * Slot 0 position in whole pixels, plus its tile column and row in the current room. All four
     * are refreshed at the start of each updateFrame tick.
     */
    private int playerX;
    private int playerY;
    private int playerCol;
    private int playerRow;

      /**
       * Gear boundaries in whole speed units. updateCar gives gear 1 below 20, 2 below 30, 3 below
       * 50, 4 below 70, 5 below 80, 6 below 100 and 7 at or above 100.
       */
      private static final int[] speedThreshold = {
              20,30,50,70,80,100,120
      };

      /**
       * Drag factor per gear, indexed by carGear - 1. Higher gears weigh speed less in carDrag, so
       * the accelerate boost shrinks less at speed.
       */
      private static final int[] speedThresholdValue = {
              100,70,60,40,35,30,25
      };

        /**
         * Sixteen passenger slots; -1 in passengerFrom marks a free one. From and To hold station
         * record indexes, Mood runs 1..3, Time counts 4-frame steps aboard, and Patience is the
         * number of steps per mood drop.
         */
        private int[] passengerFrom = new int[16];
        private int[] passengerTo = new int[16];
        private int[] passengerMood = new int[16];
        private int[] passengerTime = new int[16];
        private int[] passengerPatience = new int[16];

        /**
         * Level file bytes: one 7-byte record per station index 0..lastStation, the first doubling
         * as the start record. Bytes 5 and 6 of each record change during play, so loadLevel
         * reloads the file for every run.
         */
        private byte stationData[] = null;

        /**
         * Scratch cell ranges and sub-tile offsets, shared by paintMap and drawMiniMap.
         */
        private int startRow;
        private int endRow;
        private int startCol;
        private int endCol;
        private int offsetX;
        private int offsetY;
        /**
         * Cell rectangle that paintMap skips on its next call; written at the end of each
         * paintMap.
         */
        private int dirtyTop;
        private int dirtyBottom;
        private int dirtyLeft;
        private int dirtyRight;
        /**
         * Highest station record index of the level: 2 in practice, and 13 to 24 in level mode.
         */
        private int lastStation;
        /**
         * Record index of the station whose stop strip the bus last entered; 0 at the start.
         */
        private int currentStation;
        /**
         * Set to item + 1 when the bus enters a station's 64 px approach zone. When the bus leaves
         * a station, passengers whose destination is below it drop to mood 1.
         */
        private int stationsPassed;
        /**
         * World position of the last in-range station the bus was not stopped at; paintSignal
         * draws the sign there.
         */
        private int signX;
        private int signY;
        /**
         * Side 0..3 of the nearby station from its record byte 3, or -1. It picks the sign and
         * point images and the walker offsets.
         */
        private int stationSide;
        /**
         * Seat limit: 8 or 16 from the bus page.
         */
        private int capacity;
        private int passengers;
        /**
         * World pixel of the next station, used by paintArrow; 0, 0 disables the arrow.
         */
        private int goalX;
        private int goalY;
        /**
         * Walker endpoints set by findNearbyStation: walker 0 starts at the boarding point and
         * walker 1 walks to the alighting point.
         */
        private int boardingX;
        private int boardingY;
        private int alightingX;
        private int alightingY;

        /**
         * Two walkers: 0 brings a waiting passenger to the bus and 1 walks a delivered one away.
         * Facing 0..3 means moving -y, +x, +y or -x. Frame cycles 0..2, and Mark flags the dots
         * paintMarks draws at the endpoints.
         */
        private int[] walkerX = new int[2];
        private int[] walkerY = new int[2];
        private int[] walkerFrame = new int[2];
        private int[] walkerFacing = new int[2];
        private int[] walkerActive = new int[2];
        private int[] walkerMark = new int[2];
        /**
         * Mood changes applied to every passenger aboard by updateCounters and then cleared: [0]
         * -1 for a hard brake, [1] -1 for a collision or a fine, [2] +2 after escaping a chase.
         */
        private int[] moodChange = new int[3];

        /**
         * gamePaused stops updateClock; timerPaused stops the whole updateFrame tick.
         */
        private boolean gamePaused;
        private boolean timerPaused;
        /**
         * driving is set when updateCar processes carAction 1 and cleared when a brake brings slot
         * 0 to a stop. The start, slow and accelerate keys depend on it.
         */
        private boolean driving;
        /**
         * Flips in updateFrame each time tickTimer(1, 8) fires. It picks the light frames in
         * paintLights and decides which axis may cross in checkRedLight and steerTraffic.
         */
        private boolean lightPhase;
        /**
         * Set while a station is within 176 px. It enables the sign, points and walkers in
         * paintGame.
         */
        private boolean nearStation;
        /**
         * chased is true while the police chase runs. caught is set once slot 2 touches the player
         * during a chase.
         */
        private boolean chased;
        private boolean caught;
        private boolean doorsOpen;
        private boolean miniMapShown;
        /**
         * True while the bus sits inside a stop strip. updateFrame sets and clears it from
         * findNearbyStation, and the door key only works while it is set.
         */
        private boolean atStation;

        /**
         * Level-mode goal and fee. The fee is taken when the briefing is dismissed, and handleKey
         * screen 3 compares money[0] with both.
         */
        private int targetMoney;
        private int entryFee;
        private int speedMusicTimer;
        /**
         * Pending message code, or -1 for none. While it is above -1, updateFrame skips the tick
         * and most driving keys are ignored; paintTip draws it.
         */
        private int tip;
        /**
         * Extra right-soft-key presses needed before the message closes. paintTip also reads 1 and
         * 0 to pick the page of two-page messages.
         */
        private int tipPage;
        /**
         * Corner anchors of the crossing in view, in world pixels. paintMap writes them from tile
         * 2 cells; checkRedLight, paintLights and tickTimer read them.
         */
        private int light0X;
        private int light0Y;
        private int light1X;
        private int light1Y;
        private int light2X;
        private int light2Y;
        private int light3X;
        private int light3Y;
        /**
         * money[0] is the running total shown in the HUD; money[1] is the value each run of a
         * level starts from.
         */
        private int[] money = new int[2];
        /**
         * Step counters advanced by tickTimer: 0 chase time, 1 light cycle, 2 station wait, 3 end
         * delay, 4 fine delay, 7 police placement delay. Index 6 is cleared when a message closes.
         */
        private int[] timers = new int[8];
        /**
         * clock[0] counts frames 0..3599. clock[1] counts every fourth frame and rolls into
         * clock[2] at 3600. clock[3..6] hold clock[1]'s minute and second digits for the result
         * time.
         */
        private int[] clock = new int[7];

        /**
         * Index into map of the loaded room.
         */
        private byte room;
        /**
         * Size of the level's room grid; switchRoom keeps roomCol and roomRow inside it.
         */
        private byte roomCols;
        private byte roomRows;
        /**
         * 1 when pickRoom chose a room other than the loaded one. switchRoom then reloads the map
         * and resets it.
         */
        private byte roomChanged = 0;
        /**
         * Latch so music 10 plays once per station approach.
         */
        private byte stationChimed;
        /**
         * -1 matches no case in spawnTraffic or steerTraffic, so only the distance scan in steerTraffic
         * does anything.
         */
        private byte roadPattern = -1;
        /**
         * One latch per message code 0..9. A helper sets a message only while its latch is 0, so
         * each hint shows once until something clears the latch.
         */
        private byte[] tipShown = new byte[10];
        /**
         * scan[0] holds 21 tile ids along the row and scan[1] 21 along the column, centred at
         * index 10, from the last scanSurroundings call. Cells outside the map hold -1.
         */
        private byte[][] scan = new byte[2][21];

    public Display display;

    /**
     * Loop thread; start2 creates it only while this is null.
     */
    private Thread thread;
    private Midlet midlet;

    /**
     * Set by hideNotify and cleared when MAIN_MENU is entered. While it is 1, GAME_TITLE does not
     * start music.
     */
    private byte appHided = 0;

    /**
     * Start of the current timed splash, set by refreshTime and measured by getTime.
     */
    protected long stateStartTime = 0L;

    // soft key labels
    private String softKeyLabels[] = {
        " ","菜单","标题","开始","重试","继续","改变","关闭","选择","返回","确定","取消","是","否"
    };

    /**
     * Indexes into softKeyLabels; 0 is the blank entry and is not drawn.
     */
    private int softKeyLeft = 0;
    private int softKeyRight = 0;

    private static final int BAR_COLORS[] = {
            0xB6B6AA, 0xDBDBAA, 0xFFFFFF, 0xDBDBAA,
            0xB6B6AA, 0x9292AA, 0x6D6D55
    };

    /**
     * True while loadMap reads a room. run only repaints, keyPressed drops keys and paintScreen
     * shows the loading text.
     */
    private boolean busy = false;

    /**
     * Probe cells from the last collideCar call: the tiles half a car width left, right, above and
     * below the car's centre.
     */
    private int leftCol;
    private int rightCol;
    private int topCol;
    private int bottomCol;
    private int leftRow;
    private int rightRow;
    private int topRow;
    private int bottomRow;

    /**
     * One prefetched Player per soundNames entry, filled by loadSounds. The clip numbers passed to
     * playMidi index this array.
     */
    private Player[] players = new Player[12];
    InputStream[] musicIS = new InputStream[12];
    /**
     * Clip last started by playMidi, which stopMidi stops; -1 until the first start.
     */
    private int currentSound = -1;
    /**
     * Splash and menu images: 0 and 1 for the first splash, 2 and 3 for the logo screen, 4 for the
     * last help page, and 5 to 7 for the title. Each is set to null once its screen is left.
     */
    private Image[] screenImages = new Image[8];
    /**
     * Game images: 0..28 from img_game.dat and 29..83 from img_tile.dat. Painters use fixed slots,
     * such as 10 for digits and glyphs and 29 + tile for map tiles.
     */
    private Image images[] = new Image[84];

    /**
     * Opened by loadRecord and written by saveSettings and saveScores. It is static, so every
     * canvas shares the store.
     */
    protected static RecordStore recordStore;
    /**
     * Four score rows, best first: level index, time in drawTimeNums form, bus 0 or 1, and three
     * letter indexes for the name.
     */
    protected int[] recordLevels = new int[4];
    protected int[] recordTimes = new int[4];
    protected int[] recordBuses = new int[4];
    protected int[][] recordNames = new int[4][3];
    /**
     * Pending result built in handleKey screen 3 and written into the table by insertScore.
     */
    private int resultLevel = 0;
    private int resultTime = 0;
    private int resultBus = 0;
    /**
     * Table row drawn with a red highlight; 4 means none.
     */
    private int highlightRow = 4;
    /**
     * Letters picked on the name-entry screen, 0..25, or -1 once deleted.
     */
    private int[] nameLetters = new int[3];

    public GameCanvas(Midlet m) {
        midlet = m;
        display = Display.getDisplay(m);
        // The first splash images load here so startLogo can draw them as soon as the loop starts.
        // A failed load is ignored and leaves the slot as it was.
        try {
            screenImages[0] = Image.createImage("/monternet" + ".png");
            screenImages[1] = Image.createImage("/slogan" + ".png");
        } catch (Exception e) {
        }
    }

    protected void showNotify() {
        // isHidden is cleared before refresh, so the loop resumes. refresh then moves a running
        // game to the pause menu, so returning to the app lands there.
        isHidden = false;
        refresh();
    }

    protected void hideNotify() {
        // While this is set, GAME_TITLE does not start the title music.
        appHided = 1;
        isHidden = true;
        // refresh runs after isHidden is set, stopping music and moving a running game to
        // GAME_PAUSE before the loop goes idle.
        refresh();
    }

    public void start2() {
        // The canvas is shown before the thread starts, so the first paint can happen with
        // gameState still at 100 and draws nothing.
        display.setCurrent(this);
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    // pauses a running game when the application is hidden or shown again
    public void refresh() {
        stopMidi();

        // Only GAMING is moved to the pause menu. Both pause flags stay set until the pause menu
        // resumes the game.
        if (gameState == GAMING)
        {
            gamePaused = true;
            timerPaused = true;
            changeGameState(GAME_PAUSE);
        }
    }

    public void quit(boolean quit) {
        // Both records are written before the MIDlet is destroyed. Failures inside the save
        // methods are ignored.
        saveRecord();
        midlet.notifyDestroyed();
    }

    protected void changeGameState(int state) {
        // GAME_BACK pops one level: gameState takes gamePrevState, gamePrevState takes
        // gameOlderState, and gameOlderState stays. Example: MAIN_MENU, then GAME_OPTION, then
        // SOUND_OPTION, then GAME_BACK gives GAME_OPTION with MAIN_MENU as its previous state. A
        // second GAME_BACK gives MAIN_MENU with MAIN_MENU as its previous state.
        if(state == GAME_BACK)
        {
            gameState = gamePrevState;
            gamePrevState = gameOlderState;
        }
        else
        {
            gameOlderState = gamePrevState;
            gamePrevState = gameState;
            gameState = state;
        }

        // The switch reads the new gameState, so after GAME_BACK it runs the entry steps of the
        // state returned to, such as resetting menuIndex or replaying music 1.
        switch (gameState) {
        case GAME_INIT:
            // optionSelection is the reveal width counter that startLogo adds to. refreshTime
            // starts the 4000 ms wait that run checks.
            optionSelection = 0;
            refreshTime();
            break;
        case GAME_LOGO:
            // The first splash images are dropped and collected before the logo images load, so
            // only one pair is held at a time.
            screenImages[0] = null;
            screenImages[1] = null;
            System.gc();
            sleep(200);
            try {
                screenImages[2] = Image.createImage("/bbox50" + ".png");
                screenImages[3] = Image.createImage("/raymobile" + ".png");
            } catch (Exception e) {}
            optionSelection = 0;
            refreshTime();
            break;
        case DRAW_LOADING:
            // Zeroed so loadBar's progress starts empty. loadImages and loadSounds add one per
            // loaded item.
            optionSelection = 0;
            break;
        case GAME_TITLE:
            // releaseResources runs on every title entry. Returning to the title therefore drops
            // the level data and resets money[1], level and practiceLevel.
            releaseResources();
            // Only the first arrival, straight from loading, frees the logo images and reads the
            // records.
            if(gamePrevState == DRAW_LOADING)
            {
                screenImages[2] = null;
                screenImages[3] = null;
                System.gc();
                sleep(200);
                loadRecord();
            }
            try {
                // Title images load only while null. titleScreenKey nulls them on leaving, so each
                // title visit reloads them.
                if (screenImages[5] == null) {
                    screenImages[5] = Image.createImage("/title" + ".png");
                }
                if (screenImages[6] == null) {
                    screenImages[6] = Image.createImage("/copyright" + ".png");
                }
                if (screenImages[7] == null) {
                    screenImages[7] = Image.createImage("/anykey" + ".png");
                }
            } catch (Exception e) {
            }
            if(appHided == 0)
            {
                playMidi(0, false);
            }
            break;
        // MODE_SELECT falls through into MAIN_MENU and then into the shared menu setup. Entering
        // it therefore also clears appHided, resets menuIndex and starts audio track 1, so keep these
        // cases in this order.
        case MODE_SELECT:
            practiceLevel = 0;
            resetClock();
        case MAIN_MENU:
            if (appHided == 1)
            {
                appHided = 0;
            }
        case GAME_OPTION:
        case GAME_PAUSE:
        // Level select (13) and bus select (14) share the menu reset and music 1.
        case 13:
        case 14:
            menuIndex = 0;
            playMidi(1, false);
            break;
        case GAME_ABOUT:
            // Image shown on help page 11; aboutKey nulls it again on leaving.
            try {
                screenImages[4] = Image.createImage("/about" + ".png");
            } catch (Exception e) {
            }
            menuIndex = 0;
            playMidi(1, false);
            break;
        case GAME_SCORES:
            playMidi(1, false);
            break;
        case GAME_RECOMMEND:
            playMidi(1, false);
            break;
        case SOUND_OPTION:
            // With menuIndex 0, the selection starts at 0 when sound is on and at 1 when it is off;
            // any other menuIndex starts at 1.
            if (menuIndex == 0) {
                optionSelection = sound_Switch ? 0 : 1;
            } else {
                optionSelection = 1;
            }
            playMidi(1, false);
            break;
        case GAME_QUIT:
            // quit saves and calls notifyDestroyed; the break runs only if that call returns.
            quit(true);
            break;
        default:
            break;
        }
        // Every change, whatever the target state, ends with the soft key labels updated and a
        // repaint requested.
        updateSoftKeys(gameState, gameScreen);
        repaint();
    }

    protected void switchScreen(int screen) {
        // Calls outside GAMING are ignored. That is why callers run changeGameState(GAMING) before
        // switchScreen.
        if (gameState == GAMING) {
            switch(screen)
            {
            // Screens 4, 6 and 9 reset the clock and then fall through to the shared pause steps.
            // Screens 1, 3, 5, 7 and 8 enter those steps directly.
            case 4:
            case 6:
            case 9:
                resetClock();
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
                // Music: screens 4 and 7 play clip 3, 6 and 9 play clip 2, and 1, 3, 5 and 8 leave
                // the current clip alone.
                if(screen != 4 && screen != 7)
                {
                    if(screen == 6 || screen == 9)
                    {
                        playMidi(2, false);
                    }
                }
                else
                {
                    playMidi(3, false);
                }
                // Every listed screen pauses the clock and resets optionSelection, which the
                // continue prompt and name entry use as their cursor.
                optionSelection = 0;
                gamePaused = true;
                break;
            case 2:
                // Screen 2 is play, and it resumes the clock. Screens 0 and 100 change neither
                // flag.
                gamePaused = false;
                break;
            default:
                break;
            }
            // The screen being left is kept in gamePrevScreen.
            gamePrevScreen = gameScreen;
            gameScreen = screen;
            updateSoftKeys(gameState, gameScreen);
            repaint();
        }
    }

    public void run() {
        // Any exception that escapes a pass ends the loop and the thread for good, because the
        // catch sits outside the for.
        try {
            changeGameState(GAME_INIT);
            for (;;) {
                sleep(frameDelay);
                // While hidden, the loop idles without repainting or counting timeTick.
                if(isHidden)
                {
                    continue;
                }
                // During loadMap only repaints are issued, and they draw the loading text.
                if(busy)
                {
                    repaint();
                    continue;
                }
                timeTick++;
                if(timeTick > 1000)
                {
                    timeTick = 0;
                }
                switch (gameState) {
                case GAME_INIT:
                    // The first splash lasts 4000 ms unless keyPressed advances it first.
                    if(getTime() >= 4000L)
                    {
                        changeGameState(GAME_LOGO);
                    }
                    repaint();
                    break;
                case GAME_LOGO:
                    // The logo stays 2000 ms; the extra 100 ms sleep slows the passes of this
                    // state.
                    if (getTime() >= 2000L) {
                        changeGameState(DRAW_LOADING);
                    }
                    repaint();
                    sleep(100);
                    break;
                case DRAW_LOADING:
                    // loadResdata runs on the loop thread, and the state advances only after it
                    // returns.
                    loadResdata();
                    changeGameState(GAME_TITLE);
                    break;
                case GAME_TITLE:
                    repaint();
                    sleep(frameDelay + 40);
                    break;
                case GAMING:
                    switch (gameScreen) {
                        // Screen 0 is a one-pass hand-off. resetGame loads the level and ends with
                        // switchScreen(1), so it runs once per start.
                        case 0:
                            resetGame();
                            break;
                        case 2:
                            // key held down: repeat the key event after the delay
                            if(keyRepeatFlag == 1 && key != -6 && key != -7){
                                // Counts frames since the press. With repeatDelay 1 and
                                // repeatInterval 2 the first repeat fires on the fourth frame
                                // after the press, then every second frame, because the counter is
                                // reset to repeatDelay rather than to zero. Soft keys -6 and -7
                                // never repeat.
                                if(keyHoldCount > repeatDelay && keyHoldCount == repeatInterval + repeatDelay) {
                                    handleKey(key);
                                    keyHoldCount = repeatDelay;
                                }
                                keyHoldCount++;
                            }
                            // updateFrame runs before the repaint, so each painted frame shows the
                            // state just computed.
                            updateFrame();
                            repaint();
                            break;
                        case 4:
                            // Game over redraws only when a key handler asks for it.
                            if (forceRepaint) {
                                repaint();
                                forceRepaint = false;
                            }
                            break;
                        // Result, name entry, cleared, failed and continue screens redraw every
                        // pass, so their blinking parts animate.
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            repaint();
                            break;
                        default:
                            break;
                    }
                    // Every GAMING pass sleeps a further 30 ms on top of frameDelay.
                    sleep(30);
                    break;
                default:
                    // Menus and other states redraw only when a handler has set forceRepaint.
                    if (forceRepaint) {
                        repaint();
                        forceRepaint = false;
                    }
                    break;
                }
            }
        } catch (Exception e) {}
    }

    protected void refreshTime() {
        stateStartTime = System.currentTimeMillis();
    }

    protected long getTime(){
        return System.currentTimeMillis() - stateStartTime;
    }

    private void sleep(int sleepTime) {
        try {
            Thread.sleep(sleepTime);
        } catch (Exception ex) {}
    }

    public void setSoftKeysState(int softKeyLeft, int softKeyRight) {
        this.softKeyLeft = softKeyLeft;
        this.softKeyRight = softKeyRight;
    }

    // draws the soft key labels
    private void drawSoftKeys(Graphics g, int color) {
        g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        if (softKeyLeft != 0) {
            // Labels use anchor 36 (BOTTOM | LEFT) at x 2 and anchor 40 (BOTTOM | RIGHT) at x 174,
            // both on baseline y 206, drawn with drawOutstr's 1 px black outline.
            drawOutstr(g, softKeyLabels[softKeyLeft], 2, 206,
                    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xFFFFFF, 36);
        }
        if (softKeyRight != 0) {
            drawOutstr(g, softKeyLabels[softKeyRight], 174, 206,
                    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xFFFFFF, 40);
        }
    }

    //更新菜单状态
    protected void updateSoftKeys(int state, int screen) {
        // Switches on the gameState field; state is not read. The values index softKeyLabels,
        // and 0 is the blank entry, which is never drawn. In GAMING, screen 0 leaves the labels as
        // they were.
        switch(gameState)
        {
        case GAME_TITLE:
            setSoftKeysState(1, 3);
            break;
        case MAIN_MENU:
            setSoftKeysState(8, 9);
            break;
        case GAME_ABOUT:
            setSoftKeysState(0, 9);
            break;
        case GAME_OPTION:
            setSoftKeysState(8, 9);
            break;
        case GAME_SCORES:
            setSoftKeysState(0, 9);
            break;
        case GAME_RECOMMEND:
            setSoftKeysState(12, 13);
            break;
        case GAME_PAUSE:
            setSoftKeysState(8, 9);
            break;
        case MODE_SELECT:
            setSoftKeysState(8, 9);
            break;
        case SOUND_OPTION:
            setSoftKeysState(0, 9);
            break;
        case 13:
            setSoftKeysState(8, 9);
            break;
        case 14:
            setSoftKeysState(8, 9);
            break;
        case GAMING:
            switch(screen)
            {
            case 0:
                break;
            case 1:
                setSoftKeysState(1, 3);
                break;
            case 2:
                setSoftKeysState(1, 5);
                break;
            case 3:
                setSoftKeysState(1, 8);
                break;
            case 4:
                setSoftKeysState(1, 7);
                break;
            case 5:
                setSoftKeysState(1, 10);
                break;
            case 6:
                setSoftKeysState(1, 5);
                break;
            case 7:
                setSoftKeysState(1, 5);
                break;
            case 8:
                setSoftKeysState(1, 10);
                break;
            case 9:
                setSoftKeysState(1, 2);
                break;
            default:
                setSoftKeysState(1, 0);
                break;
            }
            break;
        default:
            break;
        }
    }

    // maps number keys to game actions; -5 is the fire key
    private int mapKey(int keyCode) {
        // Number keys are tested before getGameAction, so keypad 2, 4, 6, 8 and 5 act as arrows
        // and fire. 0, 9 and # come back as their own key codes, which differ from the UP, DOWN,
        // LEFT and RIGHT values, and -6 and -7 pass through unchanged.
        int action = -1;
        if (keyCode == KEY_NUM5 || keyCode == -5) {
            action = -5;
        }
        else if (keyCode == KEY_NUM2) {
            action = UP;
        }
        else if (keyCode == KEY_NUM8) {
            action = DOWN;
        }
        else if (keyCode == KEY_NUM6) {
            action = RIGHT;
        }
        else if (keyCode == KEY_NUM4) {
            action = LEFT;
        }
        else if (keyCode == KEY_NUM0) {
            action = KEY_NUM0;
        }
        else if (keyCode == KEY_NUM9) {
            action = KEY_NUM9;
        }
        else if (keyCode == KEY_POUND) {
            action = KEY_POUND;
        }
        else if (keyCode == -6) {
            action = -6;
        }
        else if (keyCode == -7) {
            action = -7;
        }
        else {
            action = getGameAction(keyCode);
        }
        return action;
    }

    protected void keyPressed(int key) {
        // Presses during loadMap are dropped entirely, including the repeat bookkeeping below.
        if (busy) return;
        switch(gameState)
        {
        // Any key skips the first splash or the logo.
        case GAME_INIT:
            changeGameState(GAME_LOGO);
            break;
        case GAME_LOGO:
            changeGameState(DRAW_LOADING);
            break;
        case GAME_TITLE:
            titleScreenKey(key);
            break;
        case MAIN_MENU:
            mainMenuKey(key);
            break;
        case GAME_ABOUT:
            aboutKey(key);
            break;
        case GAME_OPTION:
            handleOptionsKey(key);
            break;
        case GAME_SCORES:
            handleRankingKey(key);
            break;
        case GAME_RECOMMEND:
            handleRecommendKey(key);
            break;
        case GAME_PAUSE:
            pauseKey(key);
            break;
        case MODE_SELECT:
            handleModeSelectKey(key);
            break;
        case SOUND_OPTION:
            handleSoundKey(key);
            break;
        case 13:
            handleLevelSelectKey(key);
            break;
        case 14:
            handleBusSelectKey(key);
            break;
        case GAMING:
            // Keys in GAMING go to handleKey, which run also calls for held-key repeats.
            handleKey(key);
            break;
        default:
            break;
        }

        // Repeat state is recorded after dispatch. run replays this.key on play screen 2 until
        // keyReleased sets keyRepeatFlag to 2.
        keyRepeatFlag = 1;
        this.key = key;
        keyHoldCount = 0;
    }

    /**
     * Platform repeat events are ignored; held keys repeat through run's frame counter instead.
     */
    protected void keyRepeated(int key){
    }

    protected void keyReleased(int keyCode) {
        keyRepeatFlag = 2;
        keyHoldCount = 0;
    }

    public void paint(Graphics g) {
        // Any exception thrown while painting is swallowed, so one failed draw leaves the rest of
        // the frame as it was.
        try {
            switch (gameState) {
            case GAME_INIT:
                startLogo(g);
                break;
            case GAME_LOGO:
                drawLogo(g);
                break;
            case DRAW_LOADING:
                loadBar(g);
                break;
            case GAME_TITLE:
                titleScreen(g);
                break;
            case MAIN_MENU:
                mainMenu(g);
                break;
            case GAME_ABOUT:
                paintHelpPage(g);
                break;
            case GAME_OPTION:
                paintOptions(g);
                break;
            case GAME_SCORES:
                paintRanking(g);
                break;
            case GAME_RECOMMEND:
                paintRecommend(g);
                break;
            case GAME_PAUSE:
                gameMenu(g);
                break;
            case MODE_SELECT:
                paintModeSelect(g);
                break;
            case SOUND_OPTION:
                paintSoundOptions(g);
                break;
            case 13:
                paintLevelSelect(g);
                break;
            case 14:
                paintBusSelect(g);
                break;
            case GAMING:
                paintScreen(g);
                break;
            default:
                break;
            }

            // Soft key labels are drawn in every state from GAME_TITLE up to, but not
            // including, GAMING. In GAMING they are drawn on every screen but 0, and on screen 2
            // only while tip > -1.
            if ((gameState >= GAME_TITLE && gameState < GAMING) ||
                (gameState == GAMING && gameScreen != 0)) {
                if (gameState == GAMING && gameScreen == 2) {
                    if (tip > -1) {
                        drawSoftKeys(g, 0x4169E1);
                    }
                } else {
                    drawSoftKeys(g, 0x4169E1);
                }
            }
        }
        catch(Exception e) {}
    }

    private void startLogo(Graphics g) {
        fillScreen(g, 0xFFFFFF);
        // optionSelection grows by 10 per paint. When it reaches 148, the clip below spans the
        // full 176 px (88 - 60 + 148) and the second image appears. Anchor 33 is BOTTOM | HCENTER.
        if(optionSelection >= 148)
        {
            g.drawImage(screenImages[0], GAME_WIDTH / 2, 114, 33);
        }
        // reveals the slogan step by step
        g.setClip(0, 0, (GAME_WIDTH / 2) - 60 + optionSelection, 144);
        optionSelection = optionSelection + 10;
        g.drawImage(screenImages[1], GAME_WIDTH / 2, 144, 33);
        g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
    }

    protected void drawLogo(Graphics g) {
        fillScreen(g, 0xFFFFFF);
        g.drawImage(screenImages[2], 0, 0, 20);
        // posY is pushed down so that the second image's centre sits at y 104 or lower. Example: a
        // first image 40 px tall and a second 60 px tall give 40 + 30 = 70, which is under 104, so
        // posY becomes 74. Anchor 20 is TOP | LEFT and anchor 17 is TOP | HCENTER.
        posY = screenImages[2].getHeight();
        if((posY + screenImages[3].getHeight() / 2) < 104)
        {
            posY = 104 - (screenImages[3].getHeight() / 2);
        }
        g.drawImage(screenImages[3], GAME_WIDTH / 2, posY, 17);
    }

    private void loadBar(Graphics g) {
        drawLogo(g);

        int barWidth = 146;
        // Bar width is optionSelection * 146 / 95, capped at 146. Example: 48 loaded items give 73
        // px.
        int baseY = optionSelection * 146 / 95;
        if (baseY > 146) {
            baseY = barWidth;
        }

        posX = (GAME_WIDTH - barWidth) / 2;
        posY = 188;

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0x404040);

        g.drawString("载入中...", posX, posY - 20, 20);

        // Two outline rules 8 px apart frame the bar, and the dark fill behind them shows the
        // unfilled part.
        g.drawLine(posX, posY, posX + barWidth, posY);
        g.drawLine(posX, posY + 8, posX + barWidth, posY + 8);
        g.fillRect(posX - 1, posY + 1, barWidth + 3, 7);

        // Each BAR_COLORS entry colours one of the 7 pixel rows inside the bar, so the array
        // must keep 7 entries.
        for (int i = 0; i < 7; i++) {
            g.setColor(BAR_COLORS[i]);
            g.drawLine(posX, posY + 1 + i, posX + baseY, posY + 1 + i);
        }
    }

    protected void titleScreenKey(int key) {
        gameAction = this.mapKey(key);
        // Right soft key or fire goes to MODE_SELECT to start play; any other key opens the main
        // menu.
        if (key == -7 || gameAction == -5) {
            changeGameState(MODE_SELECT);
        } else {
            changeGameState(MAIN_MENU);
        }

        // The title images are freed after the state change; changeGameState(GAME_TITLE) reloads
        // them on the next visit.
        screenImages[5] = null;
        screenImages[6] = null;
        screenImages[7] = null;
        System.gc();
        sleep(200);
    }

    protected void titleScreen(Graphics g) {
        drawBackground(g);
        posY = 64;

        g.drawImage(screenImages[5], GAME_WIDTH / 2, posY, 3);
        g.drawImage(screenImages[6], GAME_WIDTH / 2, softKeyTop - 10, 17);
        // blinking "press any key"
        if ((timeTick % 3) == 0) {
            g.drawImage(screenImages[7], GAME_WIDTH / 2, softKeyTop - 30, 17);
        }
    }

    protected void mainMenuKey(int keyCode) {
        gameAction = this.mapKey(keyCode);
        // Left soft key or fire opens the row under menuIndex; rows follow the order of mainItems.
        if (keyCode == -6 || gameAction == -5) {
            if (menuIndex == 0) {
                changeGameState(MODE_SELECT);
            } else if (menuIndex == 1) {
                changeGameState(GAME_ABOUT);
            } else if (menuIndex == 2) {
                changeGameState(GAME_SCORES);
            } else if (menuIndex == 3) {
                changeGameState(GAME_OPTION);
            } else if (menuIndex == 4) {
                changeGameState(GAME_RECOMMEND);
            } else if (menuIndex == 5) {
                changeGameState(GAME_QUIT);
            }
        } else if (keyCode == -7) {
            // The right soft key returns to the title directly rather than through GAME_BACK.
            changeGameState(GAME_TITLE);
        } else {
            if (gameAction == UP) {
                menuIndex--;
            } else if (gameAction == DOWN) {
                menuIndex++;
            }

            // Adding 6 before the modulo turns -1 into 5, so the cursor wraps both ways.
            menuIndex = (menuIndex + 6) % 6;
            forceRepaint = true;
        }
    }

    private void drawBackground(Graphics g) {
        // Background shared by every menu page: a solid fill, then images[28] at the top-left.
        fillScreen(g, 0x4A5A63);
        g.drawImage(images[28], 0, 0, 20);
    }

    private void drawMenuItems(Graphics g, int itemCount) {
        int bannerWidth;
        // The mode and option lists use wider 78 px banners; every other list uses 64 px.
        if(gameState != MODE_SELECT && gameState != GAME_OPTION)
            bannerWidth = 64;
        else
            bannerWidth = 78;

        lineHeight = 24;
        // Centres the list above softKeyTop. With 6 items, (193 - 144) / 2 + 12 + 2 = 38, so rows
        // sit at y 38, 62, ..., 158. With 2 items the first row is at 86.
        posY = (softKeyTop - lineHeight * itemCount) / 2 + lineHeight / 2 + 2;
        for (int i = 0; i < itemCount; i++) {
            int color;
            if (i == menuIndex) {
                color = 0x00FF00; //当前选择的颜色
            } else {
                color = 0xA8A898;
            }
            // The state picks the label array. States not listed here draw banners with no labels.
            if(gameState == MAIN_MENU) {
                drawBanner(g, mainItems[i], GAME_WIDTH / 2, i * lineHeight + posY, color, bannerWidth);
            }
            else if(gameState == GAME_PAUSE){
                // the first item reads "retry" instead of "continue"
                if(gameMode == 0){
                    if (i == 0) {
                        drawBanner(g, pauseItems[6], GAME_WIDTH / 2, i * lineHeight + posY, color, bannerWidth);
                    } else {
                        drawBanner(g, pauseItems[i], GAME_WIDTH / 2, i * lineHeight + posY, color, bannerWidth);
                    }
                } else {
                    drawBanner(g, pauseItems[i], GAME_WIDTH / 2, i * lineHeight + posY, color, bannerWidth);
                }
            }
            else if(gameState == MODE_SELECT) {
                drawBanner(g, modeItems[i], GAME_WIDTH / 2, i * lineHeight + posY, color, bannerWidth);
            }
            else if(gameState == GAME_OPTION) {
                drawBanner(g, optionItems[i], GAME_WIDTH / 2, i * lineHeight + posY, color, bannerWidth);
            }
        }
    }

    protected void mainMenu(Graphics g) {
        drawBackground(g);
        drawMenuItems(g, 6);
    }

    protected void pauseKey(int keyCode) {
        gameAction = mapKey(keyCode);
        if (keyCode == -6 || gameAction == -5) {
            if (menuIndex == 0) {
                // With gameMode zero the first item restarts the level. After switching to
                // screen 100, which has no case, and then to 0, gameScreen is 0 and gamePrevScreen
                // is 100, and the loop calls resetGame on its next frame. The return skips
                // clearing gamePaused and timerPaused.
                if(gameMode == 0){
                    changeGameState(GAMING);
                    switchScreen(100);
                    sleep(200);
                    switchScreen(0);
                    return;
                }
                gamePaused = false;
                timerPaused = false;
                changeGameState(GAMING);
            } else if (menuIndex == 1) {
                changeGameState(GAME_ABOUT);
            } else if (menuIndex == 2) {
                changeGameState(GAME_SCORES);
            } else if (menuIndex == 3) {
                changeGameState(GAME_OPTION);
            } else if (menuIndex == 4) {
                changeGameState(GAME_RECOMMEND);
            } else if (menuIndex == 5) {
                // The sixth row goes to the title, not to GAME_QUIT as on the main menu. The title
                // entry then drops the level through releaseResources.
                changeGameState(GAME_TITLE);
            }
        } else if (keyCode == -7) {
            // The right soft key resumes directly and clears both pause flags.
            gamePaused = false;
            timerPaused = false;
            changeGameState(GAMING);
        }
        else {
            if (gameAction == UP) {
                menuIndex--;
            } else if (gameAction == DOWN) {
                menuIndex++;
            }

            menuIndex = (menuIndex + 6) % 6;
            forceRepaint = true;
        }
    }

    protected void gameMenu(Graphics g) {
        // paintScreen runs first, which refreshes the light anchors that paintMap records.
        // drawBackground then fills the whole screen before the list is drawn.
        paintScreen(g);
        drawBackground(g);
        drawMenuItems(g, 6);
    }

    protected void aboutKey(int keyCode) {
        gameAction = mapKey(keyCode);

        // The left soft key does nothing on the help pages.
        if (keyCode != -6) {
            if (keyCode == -7 || gameAction == -5) {
                screenImages[4] = null;
                System.gc();
                sleep(200);
                // GAME_BACK returns to whichever menu opened help, the main menu or the pause
                // menu.
                changeGameState(GAME_BACK);
                return;
            }
            if (gameAction == LEFT) {
                menuIndex--;
            } else if (gameAction == RIGHT) {
                menuIndex++;
            }
            // Twelve pages, 0..11, wrapping both ways. Page 11 is the image in screenImages[4].
            menuIndex = (menuIndex + 12) % 12;
            forceRepaint = true;
        }
    }

	
	/**
	 * 绘制帮助页面
	 * 包含操作说明和游戏提示
	 */
	protected void paintHelpPage(Graphics gc) {
		drawBackground(gc);
		// 绘制页面标题
		drawBanner(gc, "帮助", 88, 25, 0x00FF00, 64);
		
	
		// Panel type 5 frames the page below the title banner.
		drawPanel(gc,0,43,5);
		
		// 设置帮助文本显示参数
		posX=34;
		posY=61;
		
		lineHeight=22;
		gc.setColor(0xFFFFFF);
		gc.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		if (menuIndex == 0) 
		{
			drawAllLine(gc,  "玩家通过操作自己的&巴士，搭乘每一个站&点的乘客，在搭乘乘&客的过程中还要在公&路想办法如何避免不& ", posX, posY, 20, lineHeight);	

		} 
		else if (menuIndex == 1) 
		{
			drawAllLine(gc,  "必要的时间耽误，把&乘客能最快的送到他&们想要去的地方。在&马路上玩家还要注意&速度的把握，因为公& ", posX, posY, 20, lineHeight);		
		} 
		else if (menuIndex == 2) 
		{
			drawAllLine(gc,  "路上不只你一辆车，&你既要尽可能的快，&还要遵守交通规则。&如果前方是红灯，千&万不要闯过去，不然& ", posX, posY, 20, lineHeight);	
		} 
		else if (menuIndex == 3) 
		{
			drawAllLine(gc,  "警车追来跟你打招呼&的。在停靠站的时候&你也要尽量的停靠好，&这样可以节省乘客上&下车的时间。乘客已& ", posX, posY, 20, lineHeight);	 
		} 
		else if (menuIndex == 4) 
		{
			drawAllLine(gc,  "满或没开车门的时候&不要在站点上停留太&长时间，不然警车又&来跟你打招呼的。这&都需要玩家对技巧的& ", posX, posY, 20, lineHeight);		
		} 
		else if (menuIndex == 5) 
		{
			drawAllLine(gc,  "掌握。这个就是速度&和停车技巧的游戏。&而且随着玩家到达新&的关卡，公交路线会&越来越复杂，乘客也& ", posX, posY, 20, lineHeight);		
		} 
		else if (menuIndex == 6) 
		{
			drawAllLine(gc, "会变得越来越难对付。&如果激怒了乘客，收&到的钱可就少了。记&住绿色表示高兴，黄&色表示普通，红色表& ", posX, posY, 20, lineHeight);
		} else if (menuIndex == 7) 
		{
			drawAllLine(gc,  "示愤怒。一开始只有&一个关卡，只有当玩&家顺利的达到激活下&一个关卡的任务条件，&玩家才能玩到新的关& ", posX, posY, 20, lineHeight);		
		} 
		else if (menuIndex == 8) 
		{
			drawAllLine(gc,  "卡。玩家通过这个游&戏的几个关卡来简单&感受一下作为一个巴&士司机的一些生活。&[操作方法]& ", posX, posY, 20, lineHeight);		
		} 
		else if (menuIndex == 9)
		{
			drawAllLine(gc, "呼叫菜单：左软键&启动：上/2&左拐：左/4&右拐：右/6&加速：中间键/5& ", posX, posY, 20, lineHeight);		
		} 
		else if (menuIndex == 10) 
		{
			drawAllLine(gc,"减速：下/8&刹车：0&车门开关：9&小地图开关：#& ",posX, posY, 20, lineHeight);
		} 
		else if (menuIndex == 11) 
		{
			gc.drawImage(screenImages[4], 88, posY, 17);
		}
		// Page counter: menuIndex + 1 as two digits from images[10], between two 3x5 marks.
		drawRegion(gc, images[10], 76, 194, 20, 52, 3, 5, 0);
		drawDataNums(gc, 85, 193, menuIndex+1, 2, 0);
		drawRegion(gc, images[10], 97, 194, 23, 52, 3, 5, 0);
	}
	/**
	 * 处理帮助页面按键事件
	 * @param keyCode 按键码
	 */
	protected void handleOptionsKey(int keyCode) {
		gameAction = mapKey(keyCode); 
		// Left soft key or mapped action -5 opens the chosen option in SOUND_OPTION. Right soft key goes
		// to GAME_BACK instead.
		if (keyCode == -6 || gameAction == -5) { 
			// SOUND_OPTION reads menuIndex to choose its page, 0 for sound and 1 for data reset,
			// so the cursor must not be reset before this call.
			changeGameState(SOUND_OPTION); 
			return;
		}
		if (keyCode == -7) { 
			changeGameState(GAME_BACK); 
			return;
		}
		// Going up from item 0 makes menuIndex -1. The next line adds 2 before the modulo because
		// Java's % keeps the sign of the left operand, so -1 becomes 1 and 2 becomes 0.
		if (gameAction == UP) { 
			menuIndex--; 
		} else if (gameAction == DOWN) { 
			menuIndex++; 
		}
		// 选项共2项，循环选择
		menuIndex = ((2) + menuIndex) % 2; 
		forceRepaint = true; 
	}
	/**
	 * 绘制开始界面
	 */
	protected void paintOptions(Graphics gc) 
	{
		drawBackground(gc);
		drawMenuItems(gc, 2);
	}
	/**
	 * 处理选项页面按键事件
	 * @param keyCode 按键码
	 */
	protected void handleSoundKey(int keyCode) 
	{
		gameAction = mapKey(keyCode); /* 映射键码到游戏动作，方便处理不同设备的按键布局 */
		if (keyCode == -6) { 
			return;
		}
		if (keyCode == -7 || gameAction == -5) { 
			if (menuIndex == 0) { 
				// sound_Switch becomes true only when the first choice (drawn as 开) is confirmed,
				// and the setting is saved right away.
				sound_Switch = optionSelection == 0; 
				saveSettings(); 
			} else {
				// On the reset page, choice 0 clears the table and unlocked levels and writes
				// record 2 at once. Choice 1 changes nothing.
				if (optionSelection == 0) { 
					resetRecords(); 
					saveScores(); 
				}
			}
			// GAME_BACK returns to GAME_OPTION, whose entry resets menuIndex to 0 and replays
			// music 1.
			changeGameState(GAME_BACK); 
			return;
		}
		if (gameAction == LEFT) { 
			optionSelection--; 
		} else if (gameAction == RIGHT) { 
			optionSelection++; 
		}
		// Same wrap for two choices: -1 becomes 1 and 2 becomes 0, so optionSelection stays 0 or 1.
		optionSelection = ((2) + optionSelection) % 2; 
		forceRepaint = true; /* 标记需要重绘 */
	}
	/**
	 * 绘制声音设置页面
	 * 显示开启/关闭选项，当前选项高亮显示
	 */
	protected void paintSoundOptions(Graphics gc) 
	{
		// 绘制菜单背景
		drawBackground(gc);
		// 绘制页面标题
		drawBanner(gc, optionItems[menuIndex], 88, 25, 0x00FF00, (menuIndex == 1) ? 78 : 64);
		// 根据当前选择的菜单项绘制不同的选项
		if (menuIndex == 0)
		{
			// 绘制开启/关闭选项，当前选中项为绿色
			if (optionSelection == 0)
			{
				// The two choices sit 30 px apart, the second 11 px lower, and the selected one is
				// green.
				drawBanner(gc, "开", 73, (softKeyTop / 2), 0x00FF00, 40);
				drawBanner(gc, "关", 103, (softKeyTop / 2) + 11, 0xA8A898, 40);
			}
			else
			{
				drawBanner(gc, "开", 73, (softKeyTop / 2), 0xA8A898, 40);
				drawBanner(gc, "关", 103, (softKeyTop / 2) + 11, 0x00FF00, 40);
			}
		}
		else
		{
			// 绘制是/否选项，当前选中项为绿色
			if (optionSelection == 0)
			{
				drawBanner(gc, "是", 73, (softKeyTop / 2), 0x00FF00, 40);
				drawBanner(gc, "否", 103, (softKeyTop / 2) + 11, 0xA8A898, 40);
			}
			else
			{
				drawBanner(gc, "是", 73, (softKeyTop / 2), 0xA8A898, 40);
				drawBanner(gc, "否", 103, (softKeyTop / 2) + 11, 0x00FF00, 40);
			}
		}
	}
	/**
	 * 处理返回键事件
	 * @param keyCode 按键码
	 */
	protected void handleRankingKey(int keyCode) 
	{
		gameAction = mapKey(keyCode); /* 映射键码到游戏动作，方便处理不同设备的按键布局 */ 
		// 左软键不做任何操作
		if (keyCode == -6) { 
			return;
		}
		// 右软键或确认键: 返回上一页面
		if (keyCode == -7 || gameAction == -5) { 
			changeGameState(GAME_BACK); 
		}
	}
	/**
	 * 绘制排行榜页面
	 * 显示排行榜数据
	 */
	protected void paintRanking(Graphics gc) 
	{
		// 绘制背景
		drawBackground(gc);
		// 绘制页面标题
		drawBanner(gc, "排行", 88, 25, 0x00FF00, 64);
		// 绘制排行榜背景框
		int boardX = 36;
		// With softKeyTop 193 this is 96 - 30 + 8 = 74.
		int boardY = ((softKeyTop / 2) - 30) + 8;
		drawPanel(gc, boardX, boardY, 4);
		
		// 高亮当前名次所在的行
		if (highlightRow < 4)
		{
			// insertScore sets highlightRow to the row of the new entry; 4 leaves every row
			// unmarked.
			gc.setColor(0xFF0000);
			gc.fillRect(36 + 4, boardY + 8 + (12 * highlightRow), 96, 11);
		}
		// 绘制第一名的标记
		drawRegion(gc, images[10], boardX + 10, boardY + 11, 0, 21, 4, 7,0);
		drawRegion(gc, images[10], boardX + 15, boardY + 16, 16,27,1,1,0);
		// 绘制第二名的标记
		drawRegion(gc, images[10], boardX + 10, boardY + 11 + 12, 4, 21, 4, 7,0);
		drawRegion(gc, images[10], boardX + 15, boardY + 16 + 12, 16,27,1,1,0);
		// 绘制第三名的标记
		drawRegion(gc, images[10], boardX + 10, boardY + 11 + 24, 8, 21, 4, 7,0);
		drawRegion(gc, images[10], boardX + 15, boardY + 16 + 24, 16,27,1,1,0);
		// 绘制第四名的标记
		drawRegion(gc, images[10], boardX + 10, boardY + 11 + 36, 12, 21, 4, 7,0);
		drawRegion(gc, images[10], boardX + 15, boardY + 16 + 36, 16,27,1,1,0);
		// 绘制每行的三个字符图块
		for (int i = 0; i < 4; i++) 
		{
			for (int j = 0; j < 3; j++) 
			{
				// Each recordNames value picks one 5x6 glyph from a sheet that is six glyphs wide. For
				// example, 8 gives source x (8 % 6) * 5 = 10 and y 28 + (8 / 6) * 6 = 34.
				drawRegion(gc, images[10], boardX + 23 + (j * 6), boardY + 11 + (12 * i), ((recordNames[i][j]) % 6) * 5, 28 + ((recordNames[i][j])/ 6) * 6, 5, 6,0);
			}
		}
		for (int i = 0; i < 4; i++) 
		{
			// 绘制一位数字
			drawDataNums(gc, boardX + 46, boardY + 11 + (12 * i), (recordLevels[i] + 1), 1,0);
		}
		for (int i = 0; i < 4; i++) 
		{

			// Times are stored in the form resultTime builds and are split into three fields by
			// drawTimeNums.
			drawTimeNums(gc, boardX + 55, boardY + 11 + (12 * i), recordTimes[i]);
		}
		for (int i = 0; i < 4; i++) 
		{
			// recordBuses selects a 5-pixel-wide glyph starting at source x 10.
			drawRegion(gc, images[10], boardX + 88, boardY + 12 + (12 * i), 10 + (5 * recordBuses[i]), 52, 5, 6,0);
		}
	}
	/**
	 * 处理推荐页面按键事件
	 * @param keyCode 按键码
	 */
	protected void handleRecommendKey(int keyCode) 
	{
		gameAction = mapKey(keyCode); /* 映射键码到游戏动作，方便处理不同设备的按键布局 */ 
		// 左软键: 连接到网络
		if (keyCode == -6)
		{
			// The left soft key asks the platform to open the address. Any failure is ignored and
			// the page stays.
			try
			{
				midlet.platformRequest("http://wap.publisher.example/recommend/BusDriver/index.asp");
			} catch (Exception e) 
			{}
			return;
		}		
		// 右软键或确认键: 返回
		if (keyCode == -7 || gameAction == -5)
		{
			changeGameState(GAME_BACK);
		}
	}
	/**
	 * 绘制推荐页面
	 * 显示推荐信息并询问是否连接网络
	 */
	protected void paintRecommend(Graphics gc) 
	{
		// 绘制菜单背景
		drawBackground(gc);
		// 绘制页面标题
		drawBanner(gc, "推荐", 88, 25, 0x00FF00,64);
		// 绘制文字区域边框
		drawPanel(gc, 0, 43,  5);
		// 设置文字行间距和起始Y坐标
		lineHeight = 20;
		// posX 88 centres each line with HCENTER. With softKeyTop 193 and five 20 px lines, the
		// next line gives posY 42 + (193 - 42 - 100) / 2 - 2 = 65.
		posX = 88;
		// 计算文字垂直居中位置
		posY = 42 + ((softKeyTop - 42 - (lineHeight * 5)) / 2) - 2;
		// 设置文字颜色为白色
		gc.setColor(0xFFFFFF);
		gc.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		gc.drawString("查看由《示例游戏》", posX, posY + 0 * lineHeight, Graphics.TOP | Graphics.HCENTER);
		gc.drawString("提供的经典手机游戏，", posX, posY + 1 * lineHeight, Graphics.TOP | Graphics.HCENTER);
		gc.drawString("需要网络连接（只收", posX, posY + 2 * lineHeight, Graphics.TOP | Graphics.HCENTER);
		gc.drawString("GPRS数据流量费）。", posX, posY + 3 * lineHeight, Graphics.TOP | Graphics.HCENTER);
		gc.drawString("是否连接？", posX, posY + 4 * lineHeight, Graphics.TOP | Graphics.HCENTER);
	}
	/**
	 * 处理主菜单按键事件
	 * @param keyCode 按键码
	 */
	protected void handleModeSelectKey(int keyCode) 
	{
		gameAction = mapKey(keyCode); /* 映射键码到游戏动作，方便处理不同设备的按键布局 */ 
		// 左软键或确认键: 按当前选项进入下一页面
		if (keyCode == -6 || gameAction == -5)
		{
			// Practice goes straight to the bus page (14). Level mode goes to level select (13)
			// first, then to the bus page.
			if (menuIndex == 0) { gameMode = 0; sleep(200); changeGameState(14);}
			else { gameMode = 1; sleep(200); changeGameState(13); }
			return;
		}
		// 右软键: 返回
		if (keyCode == -7)
		{ changeGameState(MAIN_MENU); return; }
		// 上键: 向上移动菜单选项
		if (gameAction == UP)
		{ menuIndex--;}
		// 下键: 向下移动菜单选项
		else if (gameAction == DOWN)
		{  menuIndex++; }
		// 确保菜单索引在有效范围内(循环处理)
		menuIndex = ((2) + menuIndex) % 2;
		// 标记需要重绘界面
		forceRepaint = true;
	}
	/**
	 * 绘制主菜单界面
	 */
	protected void paintModeSelect(Graphics gc) 
	{
		// 绘制菜单背景
		drawBackground(gc);
		// 绘制主菜单
		drawMenuItems(gc,2);
	}
	/**
	 * 处理关卡选择菜单按键事件
	 * @param keyCode 按键码
	 */
	protected void handleLevelSelectKey(int keyCode) 
	{
		gameAction = mapKey(keyCode); /* 映射键码到游戏动作，方便处理不同设备的按键布局 */ 
		// 左软键或确认键: 选定关卡
		if (keyCode == -6 || gameAction == -5)
		{ level=menuIndex;  sleep(200); changeGameState(14); return;}
		// 右软键: 返回
		if (keyCode == -7)
		{ changeGameState(GAME_BACK); return;}
		// 左键: 选择上一关
		if (gameAction == LEFT)
		{ if(menuIndex>0)menuIndex--;}
		// 右键: 选择下一关
		else if (gameAction == RIGHT)
		{  if(menuIndex<unlockedLevels-1) menuIndex++;}
		forceRepaint = true;
	}
	/**
	 * 绘制关卡加载页面
	 * 显示"读取%d关"的字样，提示玩家正在加载游戏数据
	 */
	protected void paintLevelSelect(Graphics gc) 
	{
		// 绘制菜单背景
		drawBackground(gc);
		// 绘制"读取%d关"的标题
		drawBanner(gc, "读取" + (menuIndex + 1) + "关", 88, 96, 0x00FF00, 78);
		// Arrow glyphs from images[12] on either side of the banner.
		drawRegion(gc, images[12], 52, 90, 0, 0, 6, 12, 0);
		drawRegion(gc, images[12], 118, 90, 6, 0, 6, 12,0);
	}
	/**
	 * 处理载客选择页面按键事件
	 * @param keyCode 按键码
	 */
	protected void handleBusSelectKey(int keyCode) 
	{
		gameAction = mapKey(keyCode); /* 映射键码到游戏动作，方便处理不同设备的按键布局 */ 
		// 左软键或确认键: 开始游戏
		if (keyCode == -6 || gameAction == -5) {
			// capacity is 8 for the few-passengers choice and 16 for the many-passengers choice.
			if (menuIndex == 0) { //载客少
				busType = 0;
				capacity = 8;
			}else{ //载客多
				busType = 1;
				capacity = 16;
			}
			// changeGameState(GAMING) keeps whatever gameScreen a previous run left.
			// switchScreen(100) parks it on a value run ignores during the 200 ms sleep, and
			// switchScreen(0) then lets run call resetGame on its next pass.
			changeGameState(GAMING);
			switchScreen(100);
			sleep(200);
			switchScreen(0);
			return;
		}			
		// 右软键: 返回
		if (keyCode == -7)
		{ changeGameState(GAME_BACK); return;}
		// 上键: 向上移动菜单选项
		if (gameAction == UP)
		{ menuIndex--;}
		// 下键: 向下移动菜单选项
		else if (gameAction == DOWN)
		{  menuIndex++;}
		// 确保菜单索引在有效范围内(循环处理)
		menuIndex = ((2) + menuIndex) % 2;
		// 标记需要重绘界面
		forceRepaint = true;
	}
	/**
	 * 绘制载客多少的选择页面
	 * 当前选中项高亮并显示其名称
	 */
	protected void paintBusSelect(Graphics gc) 
	{
		drawBackground(gc);
		int bannerWidth=90;
		lineHeight = 30;
		// posY is 104 - 30 + 15 - 4 = 85, so the two rows sit at y 85 and 115.
		posY = 104-(lineHeight)+lineHeight/2-4;
		// 绘制两个载客选项
		int i;
		gc.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		for (i = 0; i <2; i++) 
		{
			if (i == menuIndex) 
			{
				drawBanner(gc,  "", 88, posY + (i * lineHeight), 0x00FF00,bannerWidth);
			}
			// 绘制车辆图标
			paintBus(gc, (88 - (bannerWidth / 2)) + 13, (posY + (i * lineHeight)) - (carValue[i][0] / 2), 12, i);
			if (i == menuIndex) 
			{
				gc.setColor(0x00FF00);
				gc.drawString(busItems[i],  (88 + (bannerWidth / 2))-13, (posY + (i * lineHeight))-7+1, Graphics.RIGHT | Graphics.TOP);
			}
		}
	}
	/**
	 * 释放游戏关卡资源
	 * 清理关卡相关的变量和资源
	 */
	protected void releaseResources() 
	{
		stationData = null;
		miniMapData = null;
		tileMap = null;
		// This starting value is copied into money[0] by resetGame.
		money[1] = 500;
		practiceLevel = 0;
		level = 0;
		// Zeroes the clock and its digits, which later form the result time.
		resetClock();
		System.gc();
		sleep(200);
	}
	/**
	 * 重置游戏状态
	 * 重置所有游戏相关的变量和状态并载入关卡
	 */
	protected void resetGame() 
	{
		sleep(200); 
		keyRepeatFlag = 0;
		key = 0;
		isLevelDone = false;
		isLevelFailed = false;
		driving=false;
		doorsOpen=false;
		chased=false;
		caught=false;
		lightPhase=false;
		nearStation=false;
		miniMapShown=false;
		atStation=false;
		// gamePaused stays true, so the clock waits for switchScreen(2). timerPaused is false so
		// updateFrame can run once play starts.
		gamePaused=true;
		timerPaused=false;
		currentStation = 0;
		// stationsPassed starts at 1, so no destination counts as passed until an approach zone
		// raises it.
		stationsPassed = 1;
		signX = 0;
		signY = 0;
		// stationSide and tip start at -1 rather than 0.
		stationSide = -1;
		tip = -1;
		tipPage = 0;
		speedMusicTimer = 0;
		for (int i = 0; i < 8; i++)
		{
			timers[i] = 0;
		}
		for (int i = 0; i < 2; i++)
		{
			for (int j = 0; j < 21; j++) 
			{
				scan[i][j] = 0;
			}
		}
		passengers = 0;
		boardingX = 0;
		boardingY = 0;
		alightingX = 0;
		alightingY = 0;
		for (int i = 0; i < 3; i++) 
		{
			moodChange[i] = 0;
		}
		for (int i = 0; i < 2; i++) 
		{
			walkerX[i] = 0;
			walkerY[i] = 0;
			walkerFrame[i] = 0;
			walkerFacing[i] = 0;
			walkerActive[i] = 0;
			walkerMark[i] = 0;
		}
		for (int i = 0; i < 16; i++) 
		{
			// Every passenger slot starts at -1 in all five arrays.
			passengerFrom[i] = -1;
			passengerTo[i] = -1;
			passengerMood[i] = -1;
			passengerTime[i] = -1;
			passengerPatience[i] = -1;
		}
		for (int i = 0; i < 12; i++) 
		{
			// All 12 slots are freed before loadLevel, so spawnSlot's slot choice and overlap test
			// see an empty road.
			clearSlot(i);
		}
		if (miniMapData != null)
		{
			miniMapData = null;
		}
		// readResource must return at least five bytes: byte 0 gives miniMapWidth and byte 4 gives
		// miniMapHeight. A null or shorter array throws here.
		miniMapData = readResource("smap",5);
		miniMapWidth = miniMapData[0];
		miniMapHeight=miniMapData[4];
		// money[1] is the starting value for each run (releaseResources sets it to 500).
		// Copying it here resets the working value on every restart.
		money[0] = money[1];
		// Mode 0 clears tipShown and loads practiceLevel. Mode 1 keeps tipShown and loads the
		// level picked in the level menu.
		if (gameMode == 0)
		{
			for(int i=0;i<10;i++)tipShown[i]=0;
			loadLevel(practiceLevel);
		}
		else
		{
			loadLevel(level);
		}
		System.gc();
		sleep(200);
		// Leaving screen 0 stops run from calling resetGame again. Screen 1 is the briefing.
		switchScreen(1);
	}

    /**
     * Loads the level file and its map, sets bounds and tuning values, and spawns the player's car
     * at the start record. In mode 1, index selects data_1..data_4, and an index outside 0..3 leaves
     * scores, bounds and tuning from the previous level.
     */
    private void loadLevel(final int index) {
        this.goalX = 0;
        this.goalY = 0;
        if (this.gameMode == 0) {
            if (this.stationData != null) {
                this.stationData = null;
            }
            // data_0 is 21 bytes, three 7-byte records, which matches lastStation 2 below.
            this.stationData = this.readResource("data_0", 0);
            this.lastStation = 2;
            this.miniMapMinX = 0;
            this.miniMapMinY = 0;
            this.miniMapMaxX = 112;
            this.miniMapMaxY = 128;
            // stationData layout: byte 0 is the map index, bytes 1 and 2 are the start column and
            // row, and byte 3 is the value spawnSlot stores as heading. It continues as 7-byte
            // records where record k starts at k * 7 with map index, column and row at +0..+2 and
            // a flag at +5, so the start position is record 0.
            this.room = this.stationData[0];
            // Practice level 0 uses a single room and a fixed goal at (608, 592). Levels 1 and 2
            // use a 2x2 grid with the goal left at 0 here; updateFrame fills it from the station
            // records for level 1.
            if (this.practiceLevel == 0) {
                this.roomCols = 1;
                this.roomRows = 1;
                this.goalX = 608;
                this.goalY = 592;
            }
            else {
                this.roomCols = 2;
                this.roomRows = 2;
            }
            this.roomCol = (this.roomRow = 0);
            this.prevRoomRow = this.roomRow;
            this.prevRoomCol = this.roomCol;
            // loadMap must run before spawnSlot, because spawnSlot's classifyTile test reads the
            // new tileMap.
            this.loadMap(this.room);
            int x;
            int y;
            if (index == 0) {
                // Tile to pixel: column * 16 + 8 centres x in the 16-pixel tile, and row * 16 is
                // the tile's top edge. For index == 0 the start row moves up 25 tiles (400 pixels),
                // e.g. row 30 gives offset + 80.
                x = GameCanvas.map[this.room][0] + this.stationData[1] * 16 + 8;
                y = GameCanvas.map[this.room][1] + (this.stationData[2] - 25) * 16;
            }
            else {
                x = GameCanvas.map[this.room][0] + this.stationData[1] * 16 + 8;
                y = GameCanvas.map[this.room][1] + this.stationData[2] * 16;
            }
            // Slot 0 spawns with carAction 7 and speed 0, so its first updateCar keeps it still
            // and clears driving.
            this.spawnSlot(this.busType, x, y, this.stationData[3], 7, 0);
            // The camera is placed at once, so the briefing already shows the start area.
            this.updateCamera(x, y);
        }
        else {
            if (this.stationData != null) {
                this.stationData = null;
            }
            // File sizes follow (lastStation + 1) * 7: 98 bytes for levels 0 and 1 (lastStation
            // 13), 140 for level 2 (19) and 175 for level 3 (24).
            this.stationData = this.readResource("data_" + String.valueOf(index + 1), index + 1);
            // Each case sets the goal money, fee, last station, mini-map limits and the starting
            // cell of the room grid.
            switch (index) {
                case 0: {
                    this.targetMoney = 1000;
                    this.entryFee = 100;
                    this.lastStation = 13;
                    this.miniMapMinX = 0;
                    this.miniMapMinY = 0;
                    this.miniMapMaxX = 120;
                    this.miniMapMaxY = 128;
                    this.roomCols = 2;
                    this.roomRows = 2;
                    this.roomCol = (this.roomRow = 0);
                    break;
                }
                case 1: {
                    this.targetMoney = 1500;
                    this.entryFee = 150;
                    this.lastStation = 13;
                    this.miniMapMinX = 0;
                    this.miniMapMinY = 48;
                    this.miniMapMaxX = 120;
                    this.miniMapMaxY = 232;
                    this.roomCols = 2;
                    this.roomRows = 3;
                    this.roomRow = 1;
                    this.roomCol = 0;
                    break;
                }
                case 2: {
                    this.targetMoney = 2000;
                    this.entryFee = 200;
                    this.lastStation = 19;
                    this.miniMapMinX = 0;
                    this.miniMapMinY = 80;
                    this.miniMapMaxX = 288;
                    this.miniMapMaxY = 232;
                    this.roomCols = 5;
                    this.roomRows = 2;
                    this.roomCol = (this.roomRow = 0);
                    break;
                }
                case 3: {
                    this.targetMoney = 3000;
                    this.entryFee = 300;
                    this.lastStation = 24;
                    this.miniMapMinX = 0;
                    this.miniMapMinY = 0;
                    this.miniMapMaxX = 288;
                    this.miniMapMaxY = 128;
                    this.roomCols = 4;
                    this.roomRows = 3;
                    this.roomRow = 1;
                    this.roomCol = 0;
                    break;
                }
            }
            // prevRoomRow and prevRoomCol keep the starting roomRow and roomCol. pickRoom later
            // overwrites roomRow and roomCol and compares against prevRoomRow.
            this.prevRoomRow = this.roomRow;
            this.prevRoomCol = this.roomCol;
            this.room = this.stationData[0];
            this.loadMap(this.room);
            // Same tile-to-pixel rule as the practice branch, without the 25-row shift.
            final int x = GameCanvas.map[this.room][0] + this.stationData[1] * 16 + 8;
            final int y = GameCanvas.map[this.room][1] + this.stationData[2] * 16;
            this.spawnSlot(this.busType, x, y, this.stationData[3], 7, 0);
            this.updateCamera(x, y);
        }
        System.gc();
        this.sleep(200);
    }

    private byte[] readResource(final String name, final int sizeIndex) {
        // byte size of each resource file, indexed by sizeIndex
        final int[] sizes = { 21, 98, 98, 140, 175, 2096, 5768, 6728, 8168, 7688, 8712, 7676, 8244, 5768, 8648, 7004, 6368, 6872, 5768, 8072 };
        final byte[] data = new byte[sizes[sizeIndex]];
        try {
            final InputStream in = this.getClass().getResourceAsStream("/" + name + ".dat");
            // One read call fills the buffer. Any exception is swallowed and the array is returned
            // as it stands, with zeros where nothing was read.
            in.read(data);
            in.close();
        }
        catch (Exception ex) {}
        return data;
    }

    private void loadMap(final int n) {
        // busy, repaint and serviceRepaints get the loading text drawn before the blocking read.
        // This runs on the loop thread, from resetGame or switchRoom.
        this.busy = true;
        this.repaint();
        this.serviceRepaints();
        if (this.tileMap != null) {
            this.tileMap = null;
        }
        this.sleep(200);
        if (this.tileMap == null) {
            this.tileMap = this.readResource("map_" + String.valueOf(n), 6 + n);
            // Width and height come from single signed header bytes, so a room can be at most 127
            // tiles along each axis.
            this.tileMapWidth = this.tileMap[0];
            this.tileMapHeight = this.tileMap[4];
            this.lookAheadX = 0;
            this.lookAheadY = 0;
            System.gc();
            this.sleep(200);
            this.repaint();
            this.serviceRepaints();
            // busy is cleared only after the second repaint, so run resumes normal frames with the
            // new map in place.
            this.busy = false;
        }
    }

    /**
     * Places a car of the given type at pixel (x, y) with the given heading, carAction and speed,
     * if a slot is found and the spot is open.
     */
    private void spawnSlot(final int type, final int x, final int y, final int heading, final int action, final int speed) {
        int slot = -1;
        int open = 1;
        // pick a free slot: 0 or 1 for the car types 0 and 1, 2 for type 2, 3..11 for the rest
        if (type == 0) {
            // Slot 0 goes to whichever of type 0 or 1 equals this.busType. The other of the two
            // takes slot 1 only when it is free.
            if (this.busType == 0) {
                slot = 0;
            }
            else if (this.carType[1] == -1) {
                slot = 1;
            }
        }
        else if (type == 1) {
            if (this.busType == 1) {
                slot = 0;
            }
            else if (this.carType[1] == -1) {
                slot = 1;
            }
        }
        else if (type != 2) {
            // When slots 3 to 11 are all taken, slot stays -1 and nothing spawns.
            for (int i = 3; i < 12; ++i) {
                if (this.carType[i] == -1) {
                    slot = i;
                    break;
                }
            }
        }
        else {
            slot = 2;
        }
        // do not spawn on top of another car
        for (int i = 0; i < 12; ++i) {
            // Any existing car within 16 px on both axes blocks the spawn.
            if (Math.abs((this.carX[i] >> 8) - x) < 16 && Math.abs((this.carY[i] >> 8) - y) < 16) {
                open = 0;
            }
        }
        // The cell under the spawn point must classify as 0, 2, 3 or 4. A result of -1 (off the
        // map, tile 17 and up, or an unresolved tile 5 or 6) or 1 (tiles 7..9) refuses the spawn.
        if (slot > -1 && open == 1 && this.classifyTile((x - GameCanvas.map[this.room][0]) / 16, (y - GameCanvas.map[this.room][1]) / 16, 0, 0) >= 0 && this.classifyTile((x - GameCanvas.map[this.room][0]) / 16, (y - GameCanvas.map[this.room][1]) / 16, 0, 0) != 1) {
            this.carType[slot] = type;
            this.carX[slot] = x << 8;
            this.carY[slot] = y << 8;
            this.carSpeed[slot] = speed << 8;
            this.carVelX[slot] = 0;
            this.carVelY[slot] = 0;
            // Gear 1 keeps updateCar's drag lookup in range from the first frame.
            this.carGear[slot] = 1;
            this.carDrag[slot] = 0;
            this.carAction[slot] = action;
            this.carHeading[slot] = heading;
            this.carDirection[slot] = 0;
            this.carHit[slot] = 0;
            this.carBounceTurn[slot] = 0;
            // No planned turn, so steerTraffic only aligns and cruises until it plans one.
            this.carTurnPlan[slot] = -1;
            this.carTurnFrom[slot] = -1;
        }
    }

    /**
     * Marks the slot free by setting every per-car array to -1. slot must be 0..11.
     */
    private void clearSlot(final int slot) {
        this.carType[slot] = -1;
        this.carX[slot] = -1;
        this.carY[slot] = -1;
        this.carSpeed[slot] = -1;
        this.carVelX[slot] = -1;
        this.carVelY[slot] = -1;
        this.carGear[slot] = -1;
        this.carDrag[slot] = -1;
        this.carAction[slot] = -1;
        this.carHeading[slot] = -1;
        this.carDirection[slot] = -1;
        this.carHit[slot] = -1;
        this.carBounceTurn[slot] = -1;
        this.carTurnPlan[slot] = -1;
        this.carTurnFrom[slot] = -1;
    }

    protected void handleKey(final int keyCode) {
        this.gameAction = this.mapKey(keyCode);
        // -6 is handled before the screen switch, so it stops music and calls changeGameState(GAME_PAUSE) from
        // any screen.
        if (keyCode == -6) {
            this.stopMidi();
            this.gamePaused = true;
            this.timerPaused = true;
            this.changeGameState(GAME_PAUSE);
            return;
        }
        switch (this.gameScreen) {
            case 1: {
                // Leaving the briefing: level mode charges entryFee here, and practice level 2
                // opens two-page message 10 before driving starts.
                if (keyCode == -7) {
                    if (this.gameMode == 1) {
                        this.money[0] -= this.entryFee;
                    }
                    else if (this.practiceLevel == 2) {
                        // tipPage counts extra presses. With 1, the first -7 only brings it to
                        // 0, and the second dismisses the message.
                        this.tip = 10;
                        this.tipPage = 1;
                    }
                    // Screen 2 also unpauses the clock through switchScreen.
                    this.switchScreen(2);
                    break;
                }
                break;
            }
            case 2: {
                if (keyCode == -7) {
                    // Codes 0..14 are dismissed after tipPage + 1 presses. Dismissing code 10
                    // starts the timer and music 9.
                    if (this.tip > -1 && this.tip < 15) {
                        if (--this.tipPage < 0) {
                            if (this.tip == 10) {
                                this.chased = true;
                                this.timers[0] = 0;
                                this.playMidi(9, false);
                            }
                            this.tip = -1;
                            this.tipPage = 0;
                        }
                        this.timers[6] = 0;
                        break;
                    }
                    // Code 15 clears on one press and also resets chased, caught and timers 0
                    // and 4.
                    if (this.tip == 15) {
                        this.chased = false;
                        this.caught = false;
                        this.timers[0] = 0;
                        this.timers[4] = 0;
                        this.tip = -1;
                        break;
                    }
                    break;
                }
                else {
                    // Every action below is ignored while miniMapShown is set. Most also need no
                    // pending message, i.e. tip -1.
                    if (this.gameAction == LEFT && !this.miniMapShown) {
                        if (this.tip == -1) {
                            // Left and right each request one heading step per press, carAction 4
                            // or 5, which updateCar applies on its next call. Held keys repeat
                            // through run.
                            this.carAction[0] = 4;
                            break;
                        }
                        break;
                    }
                    else if (this.gameAction == RIGHT && !this.miniMapShown) {
                        if (this.tip == -1) {
                            this.carAction[0] = 5;
                            break;
                        }
                        break;
                    }
                    else if (this.gameAction == UP && !this.miniMapShown) {
                        if (!this.driving && !this.doorsOpen && this.tip == -1) {
                            // Starting needs the bus stopped, doors shut and no message. carAction
                            // 1 makes updateCar set driving on its next call.
                            this.carAction[0] = 1;
                            this.playMidi(4, false);
                        }
                        if (this.gameMode == 0 && this.doorsOpen) {
                            this.tip = 6;
                            this.tipPage = 0;
                            break;
                        }
                        break;
                    }
                    else if (this.gameAction == DOWN && !this.miniMapShown) {
                        if (this.driving && this.tip == -1) {
                            // Slowing down (carAction 6) works only while driving.
                            this.carAction[0] = 6;
                            break;
                        }
                        break;
                    }
                    else if (this.gameAction == -5 && !this.miniMapShown) {
                        if (this.driving && this.tip == -1) {
                            // Accelerating (carAction 2) works only while driving, so the bus must
                            // first be started with up.
                            this.carAction[0] = 2;
                        }
                        // In mode 0 this re-arms tipShown[0] while the bus is not driving, so
                        // message 0 can fire again.
                        if (this.gameMode == 0 && !this.driving) {
                            this.tipShown[0] = 0;
                            break;
                        }
                        break;
                    }
                    else if (this.gameAction == KEY_NUM0 && !this.miniMapShown) {
                        if (this.tip == -1) {
                            this.carAction[0] = 7;
                            // Braking from above 30 units (7680 in fixed point) plays clip 5, and
                            // with passengers aboard it queues a mood drop for all of them.
                            if (this.carSpeed[0] > 7680) {
                                this.playMidi(5, false);
                                if (this.passengers > 0) {
                                    this.moodChange[0] = -1;
                                    break;
                                }
                                break;
                            }
                            else {
                                break;
                            }
                        }
                        else {
                            break;
                        }
                    }
                    else if (this.gameAction == KEY_NUM9 && !this.miniMapShown) {
                        // doorsOpen toggles only while atStation is set and carSpeed[0] is
                        // exactly 0.
                        if (this.atStation && this.carSpeed[0] == 0 && this.tip == -1) {
                            this.doorsOpen = !this.doorsOpen;
                            this.playMidi(7, false);
                            if (this.doorsOpen) {
                                this.timers[2] = 0;
                                break;
                            }
                            break;
                        }
                        else {
                            break;
                        }
                    }
                    else {
                        // Allowed only in mode 1 or mode 0 level 1. Setting miniMapShown also sets
                        // timerPaused, which makes updateFrame skip the whole tick.
                        if (this.gameAction == KEY_POUND && (this.gameMode == 1 || (this.gameMode == 0 && this.practiceLevel == 1)) && !this.chased && this.tip == -1) {
                            this.miniMapShown = !this.miniMapShown;
                            if (this.miniMapShown) {
                                this.timerPaused = true;
                                // centerMiniMap takes mini-map units, one per 16 world pixels.
                                this.centerMiniMap(this.playerX / 16, this.playerY / 16);
                                this.playMidi(1, false);
                                break;
                            }
                            this.timerPaused = false;
                            break;
                        }
                        break;
                    }
                }
            }
            case 3: {
                if (keyCode == -7) {
                    // Below entryFee goes to menu 4, and entryFee up to targetMoney goes to menu
                    // 7 with the value kept. For example, with 1000/100, 50 goes to menu 4, 600 to
                    // menu 7 and 1200 is recorded.
                    if (this.money[0] < this.entryFee) {
                        this.switchScreen(4);
                        break;
                    }
                    else if (this.money[0] >= this.entryFee && this.money[0] < this.targetMoney) {
                        this.money[1] = this.money[0];
                        this.switchScreen(7);
                        break;
                    }
                    else {
                        this.money[1] = 500;
                        this.resultLevel = this.level;
                        // Packs hours, minute digits and second digits into one decimal number. 0
                        // hours, 12 minutes and 34 seconds give 1234, which drawTimeNums shows as
                        // 00:12:34.
                        this.resultTime = this.clock[2] * 10000 + this.clock[3] * 1000 + this.clock[4] * 100 + this.clock[5] * 10 + this.clock[6];
                        // The bus is recorded as 0 or 1 from slot 0's car type.
                        this.resultBus = ((this.carType[0] == 0) ? 0 : 1);
                        // A result good enough for the table goes to name entry first, and the
                        // level advance there comes after the name is committed.
                        if (this.findRank()) {
                            this.switchScreen(5);
                            break;
                        }
                        // level stops at 4, and unlockedLevels is raised to stay above it up to the
                        // 4 levels. For example, level becoming 2 with unlockedLevels 2 gives unlockedLevels 3.
                        if (this.level < 4) {
                            ++this.level;
                            if (this.level > this.unlockedLevels - 1 && this.unlockedLevels < 4) {
                                ++this.unlockedLevels;
                            }
                        }
                        this.saveScores();
                        this.switchScreen(6);
                        break;
                    }
                }
            }
            case 4: {
                if (keyCode == -7) {
                    // Game over returns to the title, which discards the level.
                    this.changeGameState(GAME_TITLE);
                    break;
                }
                break;
            }
            case 5: {
                if (keyCode == -7) {
                    // Presses 1 to 3 store the current letter in cells 0 to 2. The fourth press
                    // commits the score and leaves optionSelection at 4.
                    if (this.optionSelection < 3) {
                        this.nameLetters[this.optionSelection] = this.menuIndex;
                    }
                    else {
                        if (this.level < 4) {
                            ++this.level;
                            if (this.level > this.unlockedLevels - 1 && this.unlockedLevels < 4) {
                                ++this.unlockedLevels;
                            }
                        }
                        this.insertScore();
                        this.saveScores();
                        this.switchScreen(6);
                    }
                    ++this.optionSelection;
                    this.menuIndex = 0;
                    break;
                }
                if (this.gameAction == KEY_NUM0) {
                    if (this.optionSelection > 0) {
                        --this.optionSelection;
                    }
                    // Delete steps back one cell and blanks it; at cell 0 it only blanks cell 0.
                    this.nameLetters[this.optionSelection] = -1;
                }
                else if (this.gameAction == LEFT) {
                    --this.menuIndex;
                }
                else if (this.gameAction == RIGHT) {
                    ++this.menuIndex;
                }
                // wrap around the 26 letters
                this.menuIndex = (this.menuIndex + 26) % 26;
                break;
            }
            case 6: {
                if (keyCode == -7) {
                    if (this.gameMode == 0) {
                        // Mode 0 plays levels 0 to 2, then goes to MODE_SELECT. Mode 1 continues
                        // while level is below 4, then goes to menu 9.
                        if (this.practiceLevel < 2) {
                            ++this.practiceLevel;
                            this.changeGameState(GAMING);
                            this.switchScreen(100);
                            this.sleep(200);
                            this.switchScreen(0);
                            break;
                        }
                        this.changeGameState(MODE_SELECT);
                        break;
                    }
                    else {
                        if (this.level < 4) {
                            this.changeGameState(GAMING);
                            this.switchScreen(100);
                            this.sleep(200);
                            this.switchScreen(0);
                            break;
                        }
                        this.switchScreen(9);
                        break;
                    }
                }
                break;
            }
            case 7: {
                if (keyCode == -7) {
                    // The failure message leads to the continue prompt.
                    this.switchScreen(8);
                    break;
                }
                break;
            }
            case 8: {
                if (keyCode == -7) {
                    // Continuing reruns resetGame, which starts money[0] from money[1]. That is
                    // the amount reached when screen 3 kept it, otherwise the earlier start value.
                    if (this.optionSelection == 0) {
                        this.changeGameState(GAMING);
                        this.switchScreen(100);
                        this.sleep(200);
                        this.switchScreen(0);
                        break;
                    }
                    this.changeGameState(GAME_TITLE);
                    break;
                }
                else {
                    if (this.gameAction == LEFT) {
                        --this.optionSelection;
                    }
                    else if (this.gameAction == RIGHT) {
                        ++this.optionSelection;
                    }
                    // Two choices that wrap: -1 becomes 1 and 2 becomes 0. Choice 0 restarts, and
                    // choice 1 goes to GAME_TITLE.
                    this.optionSelection = (this.optionSelection + 2) % 2;
                    break;
                }
            }
            case 9: {
                // The final screen returns to the title.
                if (keyCode == -7) {
                    this.changeGameState(GAME_TITLE);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Raises one-shot messages in mode 0. tipShown[0..3] latch each message so it shows once
     * until re-armed.
     */
    private void checkRouteEvents() {
        // Whole speed units for the tests at the end.
        final int speed = this.carSpeed[0] >> 8;
        if (this.practiceLevel != 2) {
            // look ahead of the car in its driving direction
            if (this.roadPattern >= 0 && this.roadPattern <= 3) {
                if (this.carDirection[0] == 4) {
                    for (int i = 0, j = -6; j <= -3; ++j) {
                        if (this.classifyTile(this.playerCol, this.playerRow, i, j) == 2) {
                            if (this.tipShown[3] == 0) {
                                this.tip = 3;
                                this.tipPage = 1;
                                this.tipShown[3] = 1;
                            }
                        }
                        else if ((this.classifyTile(this.playerCol, this.playerRow, i, j) == 3 || this.classifyTile(this.playerCol, this.playerRow, i, j) == 4) && this.tipShown[2] == 0) {
                            this.tip = 2;
                            this.tipPage = 0;
                            this.tipShown[2] = 1;
                        }
                    }
                }
                else if (this.carDirection[0] == 2) {
                    for (int i = 0, j = 3, k = 6; j <= k; ++j) {
                        if (this.classifyTile(this.playerCol, this.playerRow, i, j) == 2) {
                            if (this.tipShown[3] == 0) {
                                this.tip = 3;
                                this.tipPage = 1;
                                this.tipShown[3] = 1;
                            }
                        }
                        else if ((this.classifyTile(this.playerCol, this.playerRow, i, j) == 3 || this.classifyTile(this.playerCol, this.playerRow, i, j) == 4) && this.tipShown[2] == 0) {
                            this.tip = 2;
                            this.tipPage = 0;
                            this.tipShown[2] = 1;
                        }
                    }
                }
            }
            else if (this.roadPattern >= 4 && this.roadPattern <= 7) {
                if (this.carDirection[0] == 3) {
                    for (int i = -6, j = 0, k = i; k <= -3; ++k) {
                        if (this.classifyTile(this.playerCol, this.playerRow, k, j) == 2) {
                            if (this.tipShown[3] == 0) {
                                this.tip = 3;
                                this.tipPage = 1;
                                this.tipShown[3] = 1;
                            }
                        }
                        else if ((this.classifyTile(this.playerCol, this.playerRow, k, j) == 3 || this.classifyTile(this.playerCol, this.playerRow, k, j) == 4) && this.tipShown[2] == 0) {
                            this.tip = 2;
                            this.tipPage = 0;
                            this.tipShown[2] = 1;
                        }
                    }
                }
                else if (this.carDirection[0] == 1) {
                    for (int i = 3, j = 6, k = 0; i <= j; ++i) {
                        if (this.classifyTile(this.playerCol, this.playerRow, i, k) == 2) {
                            if (this.tipShown[3] == 0) {
                                this.tip = 3;
                                this.tipPage = 1;
                                this.tipShown[3] = 1;
                            }
                        }
                        else if ((this.classifyTile(this.playerCol, this.playerRow, i, k) == 3 || this.classifyTile(this.playerCol, this.playerRow, i, k) == 4) && this.tipShown[2] == 0) {
                            this.tip = 2;
                            this.tipPage = 0;
                            this.tipShown[2] = 1;
                        }
                    }
                }
            }
        }
        // These messages need the doors shut, a station still left, a 0 flag at +5 of the current
        // record, both walker marks at 0, a level other than 2, and the car's own cell not class 2.
        if (!this.doorsOpen && this.currentStation != this.lastStation && this.stationData[this.currentStation * 7 + 5] == 0 && this.walkerMark[0] == 0 && this.walkerMark[1] == 0 && this.practiceLevel != 2 && this.classifyTile(this.playerCol, this.playerRow, 0, 0) != 2) {
            if (this.tipShown[0] == 0 && speed == 0) {
                this.tip = 0;
                this.tipPage = 0;
                this.tipShown[0] = 1;
                return;
            }
            // Message 1 follows once the bus is driving below 30 units. Message 0's return above
            // leaves message 1 for a later frame.
            if (this.tipShown[1] == 0 && this.driving && speed < 30) {
                this.tip = 1;
                this.tipPage = 0;
                this.tipShown[1] = 1;
            }
        }
    }

    /**
     * One game tick, skipped entirely while a message is pending or timerPaused is set. The
     * player's position is read from slot 0 first because the camera, station and route checks
     * below all use it.
     */
    private void updateFrame() {
        if (this.tip <= -1 && !this.timerPaused) {
            this.playerX = this.carX[0] >> 8;
            this.playerY = this.carY[0] >> 8;
            // playerCol and playerRow hold the player's tile column and row within the current
            // map. For example, playerX 600 with offset 0 gives column 37.
            this.playerCol = (this.playerX - GameCanvas.map[this.room][0]) / 16;
            this.playerRow = (this.playerY - GameCanvas.map[this.room][1]) / 16;
            this.updateCamera(this.playerX, this.playerY);
            if (!this.gamePaused) {
                // gamePaused is set by resetGame and cleared by switchScreen(2), so the clock only
                // counts during play.
                this.updateClock();
            }
            if (this.tickTimer(1, 8)) {
                // tickTimer(1, 8) fires every 8 counting steps, which is 32 frames of the running
                // clock.
                this.lightPhase = !this.lightPhase;
            }
            if (this.gameMode == 1) {
                // Station queues and passenger moods change only in level mode.
                this.updateCounters();
            }
            if ((this.gameMode == 0 && this.practiceLevel == 1) || this.gameMode == 1) {
                if (this.currentStation < this.lastStation) {
                    // The target is the next record (currentStation + 1), placed by the map that
                    // record names. Once currentStation reaches lastStation, the target is 0, 0.
                    this.goalX = GameCanvas.map[this.stationData[(this.currentStation + 1) * 7]][0] + this.stationData[(this.currentStation + 1) * 7 + 1] * 16;
                    this.goalY = GameCanvas.map[this.stationData[(this.currentStation + 1) * 7]][1] + this.stationData[(this.currentStation + 1) * 7 + 2] * 16;
                }
                else {
                    this.goalX = 0;
                    this.goalY = 0;
                }
                // Leaving the station's range resets atStation, the walkers and latches. Message 7
                // fires once in mode 0 while passengers are aboard.
                if (!this.findNearbyStation()) {
                    this.atStation = false;
                    this.walkerActive[0] = 0;
                    this.walkerActive[1] = 0;
                    this.walkerMark[0] = 0;
                    this.walkerMark[1] = 0;
                    this.stationChimed = 0;
                    this.tipShown[5] = 0;
                    this.timers[2] = 0;
                    if (this.gameMode == 0 && this.passengers > 0 && this.tipShown[7] == 0) {
                        this.tip = 7;
                        this.tipPage = 0;
                        this.tipShown[7] = 1;
                    }
                    for (int i = 0; i < 16; ++i) {
                        if (this.passengerTo[i] > 0 && this.passengerTo[i] < this.stationsPassed) {
                            this.passengerMood[i] = 1;
                        }
                    }
                }
                else {
                    // stationChimed latches so music 10 plays once per approach.
                    if (this.stationChimed == 0) {
                        this.playMidi(10, false);
                        this.stationChimed = 1;
                    }
                    if (this.gameMode == 0 && this.carSpeed[0] == 0 && !this.doorsOpen && this.tipShown[5] == 0) {
                        this.tip = 5;
                        this.tipPage = 0;
                        this.tipShown[5] = 1;
                    }
                    this.atStation = true;
                    // Boarding and delivery run only while the bus is inside a stop strip.
                    this.updatePassengers();
                }
            }
            // Red-light checks use the anchors paintMap stored on the last paint.
            this.checkRedLight(0, this.playerX, this.playerY);
            // roadPattern and scan from this call feed updateChase, which may place the police
            // car, and the first spawnTraffic below.
            this.scanSurroundings(this.playerCol, this.playerRow);
            this.updateCar(0);
            this.updateChase();
            // In mode 1, when clock[0] is a multiple of 24, traffic spawns at the player. A second
            // spawn comes 4 tiles (64 pixels) away in the first class 1 direction, checked in the
            // order -y, +y, -x, +x.
            if (this.gameMode == 1 && this.clock[0] % 24 == 0) {
                this.spawnTraffic(this.playerX, this.playerY, 0);
                if (this.classifyTile(this.playerCol, this.playerRow, 0, -4) == 1) {
                    // Each secondary spawn rescans at its own cell, so spawnTraffic uses that
                    // cell's pattern. The dir code tells it which strip to skip.
                    this.scanSurroundings(this.playerCol, this.playerRow - 4);
                    this.spawnTraffic(this.playerX, this.playerY - 64, 1);
                }
                else if (this.classifyTile(this.playerCol, this.playerRow, 0, 4) == 1) {
                    this.scanSurroundings(this.playerCol, this.playerRow + 4);
                    this.spawnTraffic(this.playerX, this.playerY + 64, 2);
                }
                else if (this.classifyTile(this.playerCol, this.playerRow, -4, 0) == 1) {
                    this.scanSurroundings(this.playerCol - 4, this.playerRow);
                    this.spawnTraffic(this.playerX - 64, this.playerY, 3);
                }
                else if (this.classifyTile(this.playerCol, this.playerRow, 4, 0) == 1) {
                    this.scanSurroundings(this.playerCol + 4, this.playerRow);
                    this.spawnTraffic(this.playerX + 64, this.playerY, 4);
                }
            }
            // Slot 0 is handled above. Slot 2 is steered by steerPolice and the rest by
            // steerTraffic, each after scanSurroundings for its own cell.
            for (int i = 1; i < 12; ++i) {
                if (this.carType[i] != -1) {
                    final int x = this.carX[i] >> 8;
                    final int y = this.carY[i] >> 8;
                    final int col = (x - GameCanvas.map[this.room][0]) / 16;
                    final int row = (y - GameCanvas.map[this.room][1]) / 16;
                    this.scanSurroundings(col, row);
                    switch (i) {
                        case 2: {
                            this.steerPolice(i, x, y);
                            break;
                        }
                        default: {
                            this.steerTraffic(i, col, row);
                            break;
                        }
                    }
                    this.updateCar(i);
                    // drop cars that are too far from the player
                    if (i == 2 && !this.chased) {
                        if (Math.abs(this.playerX - x) > 176 || Math.abs(this.playerY - y) > 176) {
                            this.clearSlot(i);
                        }
                    }
                    else if (Math.abs(this.playerX - x) > 176 || Math.abs(this.playerY - y) > 176) {
                        this.clearSlot(i);
                    }
                }
            }
            // switchRoom runs after every car has moved, using the playerX and playerY read at the
            // start of this tick.
            this.switchRoom();
            if (this.gameMode == 0) {
                // Route hints are given only in practice.
                this.checkRouteEvents();
            }
            this.checkEndConditions();
        }
    }

    /**
     * isLevelDone and isLevelFailed are static, so they are shared by every GameCanvas. Each is set only
     * while the other is false, so the first outcome reached wins. Either one changes the menu
     * only on a frame where tickTimer(3, 4) fires.
     */
    private void checkEndConditions() {
        if (this.gameMode == 0) {
            if (this.practiceLevel == 0) {
                // Level 0 sets isLevelDone past x 608, or past x 544 with y over 608.
                if ((this.playerX > 544 && this.playerY > 608) || this.playerX > 608) {
                    if (!GameCanvas.isLevelFailed) {
                        GameCanvas.isLevelDone = true;
                    }
                }
            }
            else if (this.practiceLevel == 1) {
                // Practice level 1: in the top-left corner, driving upward shows message 8 once,
                // and going above y 928 there fails the level.
                if (this.playerX < 96 && this.playerY < 1024) {
                    if (this.carDirection[0] == 4) {
                        if (this.tipShown[8] == 0) {
                            this.tip = 8;
                            this.tipPage = 0;
                            this.tipShown[8] = 1;
                        }
                    }
                    else {
                        this.tipShown[8] = 0;
                    }
                    if (this.playerY < 928 && !GameCanvas.isLevelDone) {
                        GameCanvas.isLevelFailed = true;
                    }
                }
                // isLevelFailed is also set past x 384 with nothing carried and money[0] exactly
                // 500.
                if (this.playerX > 384 && this.passengers < 1 && this.money[0] == 500 && !GameCanvas.isLevelDone) {
                    GameCanvas.isLevelFailed = true;
                }
            }
        }
        // In any mode, money[0] at or below 0 sets isLevelFailed.
        if (this.money[0] <= 0 && !GameCanvas.isLevelDone) {
            GameCanvas.isLevelFailed = true;
        }
        if (GameCanvas.isLevelDone) {
            // tickTimer(3, 4) delays the outcome screen until timer 3 has counted 4 steps, 16
            // frames of the running clock.
            if (this.tickTimer(3, 4)) {
                if (this.gameMode == 0) {
                    // Practice skips the result screen and goes straight to screen 6. Level mode
                    // shows the result screen 3 first.
                    this.switchScreen(6);
                }
                else {
                    this.switchScreen(3);
                }
            }
        }
        else if (GameCanvas.isLevelFailed && this.tickTimer(3, 4)) {
            this.switchScreen(7);
        }
    }

    /**
     * Returns the map index at the given row and column of the table chosen by level. It returns -1
     * for level outside 0..3 and for -1 entries. col must lie within its row, and rows differ
     * in length in cases 2 and 3.
     */
    private byte pickRoom(final byte row, final byte col) {
        byte picked = -1;
        switch (this.level) {
            case 0: {
                final byte[][] rooms = { { 1, 2 }, { 5, 6 } };
                // Level 0 leaves roomRow and roomCol as switchRoom set them.
                picked = rooms[row][col];
                break;
            }
            case 1: {
                final byte[][] rooms = { { 1, 2 }, { 5, 6 }, { 9, 10 } };
                this.roomCol = col;
                this.roomRow = row;
                picked = rooms[row][col];
                break;
            }
            case 2: {
                final byte[][] rooms = { { 5, 6, 7, 8 }, { 9, 10, 11, 12, 13 } };
                byte column = col;
                if (row == 0) {
                    // The column shifts by one depending on the starting row prevRoomRow and, for
                    // row 1, on playerX (over 3712 here, 2944 in case 3).
                    if (column == 4 && this.prevRoomRow == 1) {
                        column = 3;
                    }
                }
                else if (row == 1 && column == 3 && this.prevRoomRow == 0 && this.playerX > 3712) {
                    column = 4;
                }
                this.roomCol = column;
                this.roomRow = row;
                picked = rooms[row][column];
                break;
            }
            case 3: {
                final byte[][] rooms = { { -1, -1, 0 }, { 1, 2, 3, 4 }, { 5, 6, 7, 8 } };
                byte column = col;
                if (row == 0) {
                    if (column == 3 && this.prevRoomRow == 1) {
                        column = 2;
                    }
                }
                else if (row == 1 && column == 2 && this.prevRoomRow == 0 && this.playerX > 2944) {
                    column = 3;
                }
                this.roomCol = column;
                this.roomRow = row;
                picked = rooms[row][column];
                break;
            }
        }
        // roomChanged becomes 0 when the chosen map is already loaded, else 1.
        if (picked == this.room) {
            this.roomChanged = 0;
        }
        else {
            this.roomChanged = 1;
        }
        // This runs on every call, even when the room stays the same.
        System.gc();
        this.sleep(200);
        return picked;
    }

  /**
   * roomRow moves on the y edges and roomCol on the x edges, bounded by roomRows and
   * roomCols; prevRoomRow and prevRoomCol keep the cell being left. Only one edge is handled per
   * call, x before y, with a 2-px margin. With roomChanged 1, the player is placed 3 px inside the
   * opposite edge of the new room.
   */
  private void switchRoom() {    // switches room when the player nears its edge
    if (this.playerX < map[this.room][0] + 2) {
      if (this.roomCol > 0) {
        this.prevRoomRow = this.roomRow;
        this.prevRoomCol = this.roomCol;
        this.roomCol--;
        this.room = pickRoom(this.roomRow, this.roomCol);
        // Example with level 0: leaving room 2 (x from 896) at its left edge places the player in
        // room 1 at x 0 + 896 - 3 = 893, just inside room 1's right edge.
        if (this.roomChanged == 1)
          this.carX[0] = (map[this.room][0] + map[this.room][2] - 3) << 8;
      }
    } else if (this.playerX > map[this.room][0] + map[this.room][2] - 2) {
      if (this.roomCol < this.roomCols - 1) {
        this.prevRoomRow = this.roomRow;
        this.prevRoomCol = this.roomCol;
        this.roomCol++;
        this.room = pickRoom(this.roomRow, this.roomCol);
        if (this.roomChanged == 1)
          this.carX[0] = (map[this.room][0] + 3) << 8;
      }
    } else if (this.playerY < map[this.room][1] + 2) {
      if (this.roomRow > 0) {
        this.prevRoomRow = this.roomRow;
        this.prevRoomCol = this.roomCol;
        this.roomRow--;
        this.room = pickRoom(this.roomRow, this.roomCol);
        if (this.roomChanged == 1)
          this.carY[0] = (map[this.room][1] + map[this.room][3] - 3) << 8;
      }
    } else if (this.playerY > map[this.room][1] + map[this.room][3] - 2 && this.roomRow < this.roomRows - 1) {
      this.prevRoomRow = this.roomRow;
      this.prevRoomCol = this.roomCol;
      this.roomRow++;
      this.room = pickRoom(this.roomRow, this.roomCol);
      if (this.roomChanged == 1)
        this.carY[0] = (map[this.room][1] + 3) << 8;
    }
    if (this.roomChanged == 1) {
      // Reloading the map also re-centres the camera on the moved car.
      loadMap(this.room);
      updateCamera(this.carX[0] >> 8, this.carY[0] >> 8);
      // Changing rooms ends a chase the same way the timeout in updateChase does, so keep
      // the two in step.
      if (this.chased) {
        this.chased = false;
        this.caught = false;
        if (this.gameMode == 0 && this.practiceLevel == 2 && !isLevelFailed)
          isLevelDone = true;
        this.moodChange[2] = 2;
      }
      this.roomChanged = 0;
    }
  }

  private void updateCar(int car) { // car movement
    // carGear must already be a gear from 1 to 7, set at the end of the previous call or by
    // bounceCar; 0 would index speedThresholdValue[-1]. Speed 50 is gear 4, giving 20 + 4*50*40/100 =
    // 100.
    this.carDrag[car] = (20 + 4 * (this.carSpeed[car] >> 8) * speedThresholdValue[this.carGear[car] - 1] / 100);
    // A bounce pending from the last frame (carHit 1) skips the requested action for this frame.
    if (this.carHit[car] == 0)
      switch (this.carAction[car]) {
      case 1:
        // Action 1 only marks driving and becomes 2. Acceleration starts on the next call, and the
        // car does not move this frame.
        if (car == 0)
          this.driving = true;
        this.carAction[car] = 2;
        return;
      case 2: {
        // Shift binds looser than +, so the whole sum is shifted, not just the 1. Type 0 in gear 4
        // with carDrag 100: (10 + 1 + 1) << 8 = 3072, times 10 divided by 6 gives 5120. The
        // next line adds half of that, 2560, which is 10 speed units.
        int boost = (carValue[this.carType[car]][4] + (150 - this.carDrag[car]) / 40 + 1 << 8) * carValue[this.carType[car]][3] / (this.carGear[car] + 2);
        this.carSpeed[car] += boost * 10 / 20;
        // After one boost the action becomes 3, which matches no case, so each press adds speed
        // once.
        this.carAction[car] = 3;
        break;
      }
      // One heading step per call. -1 % 16 stays -1 in Java, and the & 0xF below turns it into 15.
      case 4:
      case 5:
        if (this.carAction[car] == 4) {
          this.carHeading[car]--;
        } else {
          this.carHeading[car]++;
        }
        this.carHeading[car] %= 16;
        // Turning at speed costs gear << 7 in fixed point, 384 (1.5 units) in gear 3, but never
        // leaves less than 7680 (30 units). A positive speed already under 30 units is raised to
        // 30.
        if (this.carSpeed[car] > 0) {
          this.carSpeed[car] -= this.carGear[car] << 4 << 3;
          if (this.carSpeed[car] < 1920 << 2) {
            this.carSpeed[car] = 1920 << 2;
          }
        }
        this.carAction[car] = 3;
        break;
      case 6:
        // Slowing takes 20 units (5120) per call and never leaves less than 20 units, so action 6
        // alone never stops a car. A speed already under 20 is raised to 20.
        this.carSpeed[car] -= 1280 << 2;
        if (this.carSpeed[car] < 1280 << 2) {
          this.carSpeed[car] = 1280 << 2;
        }
        this.carAction[car] = 3;
        break;
      case 7:
        // Braking takes 30 units per call and keeps action 7 until the speed would go negative.
        // The car then stops, the player's driving flag clears, and it does not move this frame.
        this.carSpeed[car] -= 1920 << 2;
        if (this.carSpeed[car] < 0) {
          this.carSpeed[car] = 0;
          if (car == 0)
            this.driving = false;
          return;
        }
        break;
      }
    // The bounce turn is applied once and cleared.
    if (this.carHit[car] != 0) {
      this.carHeading[car] += this.carBounceTurn[car];
      this.carHit[car] = 0;
      this.carBounceTurn[car] = 0;
    }
    this.carHeading[car] &= 0xF;
    // Top speed is carValue[type][2]. The police car in slot 2 is capped 40 units lower when the
    // player drives type 1; the shift binds after the subtraction, so 120 - 40 = 80 units.
    if (this.carSpeed[car] > carValue[this.carType[car]][2] << 8) {
      if (car == 2 && this.carType[0] == 1) {
        this.carSpeed[car] = carValue[this.carType[car]][2] - 40 << 8;
      } else {
        this.carSpeed[car] = carValue[this.carType[car]][2] << 8;
      }
    }
    if (this.carSpeed[car] < speedThreshold[0] << 8) {
      this.carGear[car] = 1;
    } else if (this.carSpeed[car] < speedThreshold[1] << 8) {
      this.carGear[car] = 2;
    } else if (this.carSpeed[car] < speedThreshold[2] << 8) {
      this.carGear[car] = 3;
    } else if (this.carSpeed[car] < speedThreshold[3] << 8) {
      this.carGear[car] = 4;
    } else if (this.carSpeed[car] < speedThreshold[4] << 8) {
      this.carGear[car] = 5;
    } else if (this.carSpeed[car] < speedThreshold[5] << 8) {
      this.carGear[car] = 6;
    } else {
      this.carGear[car] = 7;
    }
    // Blends velocity toward the heading: new = (old*(16-k) + target*k) >> 4, with k =
    // carValue[type][3], so k must stay within 0..16. The x target is +speed*sin[h]>>10 and the y
    // target is -speed*sin[h+4]>>10. So heading 0 moves -y, 4 moves +x, 8 moves +y and 12 moves
    // -x. Speed 100 at heading 4 settles at 100*32767>>10 = 3199, and half of that, 1599 (about 6
    // px), is added to the position each frame.
    this.carVelX[car] = this.carVelX[car] * (16 - carValue[this.carType[car]][3]) - (-(this.carSpeed[car] >> 8) * sinArray[this.carHeading[car] & 0xF] >> 10) * carValue[this.carType[car]][3] >> 4;
    this.carVelY[car] = this.carVelY[car] * (16 - carValue[this.carType[car]][3]) - ((this.carSpeed[car] >> 8) * sinArray[this.carHeading[car] + 4 & 0xF] >> 10) * carValue[this.carType[car]][3] >> 4;
    // Keeps the pre-move position, which bounceCar restores on a hit and checkRedLight reads as the
    // previous point. This must therefore run before the position changes.
    this.carPrevX[car] = this.carX[car];
    this.carPrevY[car] = this.carY[car];
    this.carX[car] += this.carVelX[car] >> 1;
    this.carY[car] += this.carVelY[car] >> 1;
    // The sector is updated before collideCar, which tests the new position.
    updateAngleSector(car);
    collideCar(car, this.carX[car] >> 8, this.carY[car] >> 8, carValue[this.carType[car]][0], this.carVelX[car], this.carVelY[car]);
  }

  private void updateAngleSector(int car) {
    if (this.carHeading[car] < 14 && this.carHeading[car] > 2) {
      if (this.carHeading[car] >= 3 && this.carHeading[car] <= 5) {
        this.carDirection[car] = 1;
        return;
      }
      if (this.carHeading[car] >= 6 && this.carHeading[car] <= 10) {
        this.carDirection[car] = 2;
        return;
      }
      if (this.carHeading[car] >= 11 && this.carHeading[car] <= 13)
        this.carDirection[car] = 3;
      return;
    }
    this.carDirection[car] = 4;
  }

  private boolean inMapBounds(int x, int y) {
    if (x > -1 && x < this.tileMapWidth && y > -1 && y < this.tileMapHeight)
      return true;
    return false;
  }

  private void collideCar(int car, int px, int py, int width, int velX, int velY) {
    int localX = px - map[this.room][0];
    int localY = py - map[this.room][1];
    int half = width >> 1;
    // Probes are room-local tile cells half a width from the centre, left and right along x and up
    // and down along y. Example: localX 100, localY 50 and half 8 give left column 5, right column
    // 6, top row 2 and bottom row 3.
    this.leftCol = (localX - half) / 16;
    this.leftRow = localY / 16;
    this.rightCol = (localX + half) / 16;
    this.rightRow = localY / 16;
    this.topCol = localX / 16;
    this.topRow = (localY - half) / 16;
    this.bottomCol = localX / 16;
    this.bottomRow = (localY + half) / 16;
    // map tiles 17..58 block the car
    if (velY < 0) {
      // tileMap has an 8-byte header, then 2 bytes per tile; only the first byte of each pair is
      // tested. Column 3, row 2 of a 10-wide map is tile 23, at byte 8 + 46 = 54. Codes: 4 blocked
      // moving -y, 8 moving +y, 6 moving +x, 10 moving -x.
      if (inMapBounds(this.topCol, this.topRow) && this.tileMap[8 + (this.topCol + this.topRow * this.tileMapWidth << 1)] >= 17 && this.tileMap[8 + (this.topCol + this.topRow * this.tileMapWidth << 1)] <= 58 && isCarOnTile(car, this.topCol + this.topRow * this.tileMapWidth, localX, localY, half))
        this.carHit[car] = 4;
    } else if (velY > 0 && inMapBounds(this.bottomCol, this.bottomRow) && this.tileMap[8 + (this.bottomCol + this.bottomRow * this.tileMapWidth << 1)] >= 17 && this.tileMap[8 + (this.bottomCol + this.bottomRow * this.tileMapWidth << 1)] <= 58 && isCarOnTile(car, this.bottomCol + this.bottomRow * this.tileMapWidth, localX, localY, half)) {
      this.carHit[car] = 8;
    }
    if (velX > 0) {
      if (inMapBounds(this.rightCol, this.rightRow) && this.tileMap[8 + (this.rightCol + this.rightRow * this.tileMapWidth << 1)] >= 17 && this.tileMap[8 + (this.rightCol + this.rightRow * this.tileMapWidth << 1)] <= 58 && isCarOnTile(car, this.rightCol + this.rightRow * this.tileMapWidth, localX, localY, half))
        this.carHit[car] = 6;
    } else if (velX < 0 && inMapBounds(this.leftCol, this.leftRow) && this.tileMap[8 + (this.leftCol + this.leftRow * this.tileMapWidth << 1)] >= 17 && this.tileMap[8 + (this.leftCol + this.leftRow * this.tileMapWidth << 1)] <= 58 && isCarOnTile(car, this.leftCol + this.leftRow * this.tileMapWidth, localX, localY,
        half)) {
      this.carHit[car] = 10;
    }
    // Car contacts use reach = (half + other's width) / 2. A 16 px bus (half 8) against a 22 px
    // car gives 15, so centres closer than 15 on both axes touch.
    for (int other = 0; other < 12; other++) {
      if (this.carType[other] != -1) {
        int reach = (half + carValue[this.carType[other]][0]) / 2;
        if (other != car && Math.abs(localX - ((this.carX[other] >> 8) - map[this.room][0])) < reach &&
          Math.abs(localY - ((this.carY[other] >> 8) - map[this.room][1])) < reach) {
          // On each moving axis, a contact counts only when the other car lies on that side and
          // the heading points that way. It sets the same codes as the tile probes.
          if (velY < 0) {
            if (this.carX[other] <= this.carX[car] && this.carY[other] < this.carY[car] && (this.carHeading[car] > 10 || this.carHeading[car] < 2) ||
              this.carX[other] > this.carX[car] && this.carY[other] < this.carY[car] && (this.carHeading[car] > 14 || this.carHeading[car] < 6))
              this.carHit[car] = 4;
          } else if (velY > 0 &&
            (this.carX[other] <= this.carX[car] && this.carY[other] > this.carY[car] && this.carHeading[car] > 6 && this.carHeading[car] < 14 ||
            this.carX[other] > this.carX[car] && this.carY[other] > this.carY[car] && this.carHeading[car] > 2 && this.carHeading[car] < 10)) {
            this.carHit[car] = 8;
          }
          if (velX > 0) {
            if (this.carX[other] > this.carX[car] && this.carY[other] >= this.carY[car] && this.carHeading[car] > 2 && this.carHeading[car] < 10 ||
              this.carX[other] > this.carX[car] && this.carY[other] < this.carY[car] && (this.carHeading[car] > 14 || this.carHeading[car] < 6)) {
              this.carHit[car] = 6;
            }
          } else if (velX < 0 &&
            (this.carX[other] < this.carX[car] && this.carY[other] >= this.carY[car] && this.carHeading[car] > 6 && this.carHeading[car] < 14 ||
            this.carX[other] < this.carX[car] && this.carY[other] < this.carY[car] && (this.carHeading[car] > 10 || this.carHeading[car] < 2))) {
            this.carHit[car] = 10;
          }
          // carHit may already be above 2 from the tile probes, so this also fires for every
          // overlapping car after a wall hit. The player touching any car except slot 2 sets
          // moodChange[1] to -1, and slot 2 touching the player during a chase sets caught.
          if (this.carHit[car] > 2) {
            if (car == 0 && other != 2) {
              this.moodChange[1] = -1;
            } else if (car == 2 && other == 0 && this.chased) {
              this.caught = true;
            }
          }
        }
      }
    }
    if (this.carHit[car] > 2) {
      // The push normal points away from the blocked side: blocked moving -y pushes along +y,
      // blocked moving +x pushes along -x, and so on.
      switch (this.carHit[car]) {
      case 4:
        bounceCar(car, 0, 256);
        break;
      case 6:
        bounceCar(car, -256, 0);
        break;
      case 8:
        bounceCar(car, 0, -256);
        break;
      case 10:
        bounceCar(car, 256, 0);
        break;
      }
      // Only the player's crashes play clip 6.
      if (car == 0)
        playMidi(6, false);
    }
    // Only slot 0 is held inside levelBounds. It is put 8 px back inside, turned to face inward,
    // stopped and shown message 14; other slots are left where they are.
    if (this.carX[car] < levelBounds[this.level][0] << 8) {
      if (car == 0) {
        this.carX[car] = levelBounds[this.level][0] + 8 << 8;
        this.carHeading[car] = 4;
        this.carSpeed[car] = 0;
        this.carAction[car] = 7;
        this.tip = 14;
        this.tipPage = 0;
      }
    } else if (this.carX[car] > levelBounds[this.level][1] << 8 && car == 0) {
      this.carX[car] = levelBounds[this.level][1] - 8 << 8;
      this.carHeading[car] = 12;
      this.carSpeed[car] = 0;
      this.carAction[car] = 7;
      this.tip = 14;
      this.tipPage = 0;
    }
    if (this.carY[car] < levelBounds[this.level][2] << 8) {
      if (car == 0) {
        this.carY[car] = levelBounds[this.level][2] + 8 << 8;
        this.carHeading[car] = 8;
        this.carSpeed[car] = 0;
        this.carAction[car] = 7;
        this.tip = 14;
        this.tipPage = 0;
      }
    } else if (this.carY[car] > levelBounds[this.level][3] << 8 && car == 0) {
      this.carY[car] = levelBounds[this.level][3] - 8 << 8;
      this.carHeading[car] = 0;
      this.carSpeed[car] = 0;
      this.carAction[car] = 7;
      this.tip = 14;
      this.tipPage = 0;
    }
    // Practice level 0 also caps the player at y 992 (253952 = 992 << 8) and puts it back at 984
    // (251904), facing up.
    if (car == 0 && this.gameMode == 0 && this.practiceLevel == 0 && this.carY[car] > 253952) {
      this.carY[car] = 251904;
      this.carHeading[car] = 0;
      this.carSpeed[car] = 0;
      this.carAction[car] = 7;
      this.tip = 14;
      this.tipPage = 0;
    }
  }

  private boolean isCarOnTile(int car, int tile, int localX, int localY, int half) {
    int tileX = tile % this.tileMapWidth * 16 + 8;
    int tileY = tile / this.tileMapWidth * 16 + 8;
    int absDx = Math.abs(localX - tileX);
    int absDy = Math.abs(localY - tileY);
    int reach;
    // Overlap test against the tile centre with reach = (16 + half) / 2, so a 16 px car (half 8)
    // reaches 12 px. The x test allows equality and the y test does not.
    if ((reach = (16 + half) / 2) >= absDx && absDy < reach)
      return true;
    return false;
  }

  private void bounceCar(int car, int dx, int dy) {
    // Reflects the velocity along the normal (dx, dy), whose length is 256, then scales by 16 /
    // 40. Example: velY 1000 against normal (0, -256) gives dot -1000, impulse 2000, velY 1000 -
    // 2000 = -1000, then -16000 / 40 = -400.
    int impulse = -512 * (dx * this.carVelX[car] + dy * this.carVelY[car] >> 8) >> 8;
    this.carVelX[car] = (this.carVelX[car] + (impulse * dx >> 8) << 4) / 40;
    this.carVelY[car] = (this.carVelY[car] + (impulse * dy >> 8) << 4) / 40;
    this.carGear[car] = 1;
    // The player gets a one-step heading turn, applied by the next updateCar.
    if (this.carBounceTurn[car] == 0) {
      if (car == 0)
        this.carBounceTurn[car] = 1;
    } else {
      this.carBounceTurn[car] = 0;
    }
    // carHit 1 marks a bounce just handled: the next updateCar skips the carAction switch, turns the
    // heading by carBounceTurn and resets both. Values above 2 only come from collisions found in the
    // current collideCar call.
    this.carHit[car] = 1;
    this.carSpeed[car] = 0;
    this.carAction[car] = 7;
    // The car returns to its pre-move position, so the blocked move is undone entirely.
    this.carX[car] = this.carPrevX[car];
    this.carY[car] = this.carPrevY[car];
  }

  private void updateCamera(int targetX, int targetY) {
    // The lead target is -sin >> 11 and cos >> 11 of the player's heading, at most 16 px. Heading
    // 4 gives swayX -16, because -32767 >> 11 is -16, so the camera settles 16 px further along
    // +x, ahead of the car.
    int swayX = -sinArray[this.carHeading[0] & 0xF] >> 11;
    int swayY = sinArray[this.carHeading[0] + 4 & 0xF] >> 11;
    if (this.lookAheadX < swayX) this.lookAheadX += 2;
    if (this.lookAheadX > swayX) this.lookAheadX -= 2;
    // The view is 176 px square, so 88 centres the target. Clamping keeps the view first inside
    // the room, then inside the level bounds.
    this.cameraX = targetX - 88 - this.lookAheadX;
    if (this.cameraX < map[this.room][0]) this.cameraX = map[this.room][0];
    if (this.cameraX > map[this.room][0] + map[this.room][2] - 176) this.cameraX = map[this.room][0] + map[this.room][2] - 176;
    if (this.cameraX < levelBounds[this.level][0]) this.cameraX = levelBounds[this.level][0];
    if (this.cameraX > levelBounds[this.level][1] - 176) this.cameraX = levelBounds[this.level][1] - 176;
    if (this.lookAheadY < swayY) this.lookAheadY += 2;
    if (this.lookAheadY > swayY) this.lookAheadY -= 2;
    this.cameraY = targetY - 88 - this.lookAheadY;
    if (this.cameraY < map[this.room][1]) this.cameraY = map[this.room][1];
    if (this.cameraY > map[this.room][1] + map[this.room][3] - 176) this.cameraY = map[this.room][1] + map[this.room][3] - 176;
    if (this.cameraY < levelBounds[this.level][2]) this.cameraY = levelBounds[this.level][2];
    if (this.cameraY > levelBounds[this.level][3] - 176) this.cameraY = levelBounds[this.level][3] - 176;
    // Practice level 0 also stops the view at y 816.
    if (this.gameMode == 0 && this.practiceLevel == 0 && this.cameraY > 816) this.cameraY = 816;
  }

  /**
   * Uses a 112-px view with a 56-px centre offset, kept within miniMapMinX..miniMapMaxX and
   * miniMapMinY..miniMapMaxY.
   */
  private void centerMiniMap(int targetX, int targetY) {
    this.miniMapX = targetX - 56;
    if (this.miniMapX < this.miniMapMinX) this.miniMapX = this.miniMapMinX;
    if (this.miniMapX > this.miniMapMaxX - 112) this.miniMapX = this.miniMapMaxX - 112;
    this.miniMapY = targetY - 56;
    if (this.miniMapY < this.miniMapMinY) this.miniMapY = this.miniMapMinY;
    if (this.miniMapY > this.miniMapMaxY - 112) this.miniMapY = this.miniMapMaxY - 112;
  }

  private void checkRedLight(int car, int x, int y) {
    // carPrevX and carPrevY still hold the start of the previous move here, because updateFrame
    // calls this before updateCar. The crossing is judged from that point to the current one.
    int prevX = this.carPrevX[car] >> 8;
    int prevY = this.carPrevY[car] >> 8;
    // The box between the light3 and light1 anchors is one crossing; the car must be within 80 px
    // of both anchors.
    if (Math.abs(x - this.light3X) < 80 && Math.abs(y - this.light3Y) < 80 && Math.abs(x - this.light1X) < 80 && Math.abs(y - this.light1Y) < 80) {
      // Entering across the y edges (previous y outside, previous x inside) counts only while
      // lightPhase is set, and entering across the x edges only while it is clear. A diagonal
      // entry, with both previous coordinates outside, counts for neither.
      if (x > this.light3X && x < this.light1X && y > this.light3Y && y < this.light1Y)
        if (prevX > this.light3X && prevX < this.light1X || prevY <= this.light3Y || prevY >= this.light1Y) {
          if ((prevY <= this.light3Y || prevY >= this.light1Y) && prevX > this.light3X && prevX < this.light1X && this.lightPhase) {
            this.chased = true;
            this.timers[0] = 0;
            playMidi(9, false);
          }
        } else if (!this.lightPhase) {
          this.chased = true;
          this.timers[0] = 0;
          playMidi(9, false);
        }
    } else if (Math.abs(x - this.light2X) < 80 && Math.abs(y - this.light2Y) < 80 && Math.abs(x - this.light0X) < 80 && Math.abs(y - this.light0Y) < 80 && x > this.light2X && x < this.light0X && y > this.light0Y && y < this.light2Y) {
      if (prevX > this.light2X && prevX < this.light0X || prevY <= this.light0Y || prevY >= this.light2Y) {
        if ((prevY <= this.light0Y || prevY >= this.light2Y) && prevX > this.light2X && prevX < this.light0X && this.lightPhase) {
          this.chased = true;
          this.timers[0] = 0;
          playMidi(9, false);
        }
      } else if (!this.lightPhase) {
        this.chased = true;
        this.timers[0] = 0;
        playMidi(9, false);
      }
    }
    // This runs on every call while chased holds, not only on the call that triggered it.
    if (this.gameMode == 0 && this.chased && this.practiceLevel < 2)
      isLevelFailed = true;
  }

  /**
   * The police car is placed in slot 2 only while that slot is empty during a chase.
   */
  private void updateChase() {
    // tickTimer(7, 2) spaces the placement attempts, and spawnSlot may still refuse the spot.
    if (this.carType[2] == -1 && this.chased && tickTimer(7, 2))
      placePoliceCar();
    if (this.chased && (this.gameMode == 1 || this.gameMode == 0 && this.practiceLevel == 2)) {
      if (this.caught) {
        // Once caught, the player is braked to a stop.
        if (this.carSpeed[0] > 0)
          this.carAction[0] = 7;
        if (this.gameMode == 0 && this.practiceLevel == 2) {
          isLevelFailed = true;
          return;
        }
        // Setting tip to 15 stops this penalty from repeating until tip is -1 again.
        // money[0] never goes below 0.
        if (tickTimer(4, 3) && this.tip == -1) {
          this.moodChange[1] = -1;
          this.money[0] -= 50;
          if (this.money[0] < 0)
            this.money[0] = 0;
          this.tip = 15;
          this.tipPage = 0;
        }
      } else if (tickTimer(0, 20)) {
        this.chased = false;
        this.caught = false;
        this.moodChange[2] = 2;
        if (this.gameMode == 0 && this.practiceLevel == 2 && !isLevelFailed)
          isLevelDone = true;
      }
    }
  }

  /**
   * Places the police 160 px from the player along one axis, facing the player: heading 4 on the -x
   * side, 12 on +x, 8 on -y, 0 on +y. scan[0] decides x sides and scan[1] y sides; entry
   * 0 is for the negative side and entry 20 for the positive. A side is taken when its entry is
   * 0..16.
   */
  private void placePoliceCar() {
    int spawnX = 0;
    int spawnY = 0;
    int spawnDir = 0;
    int offset = 160;
    // Patterns 0..3 choose above or below the player, and patterns 4..7 left or right. Combined
    // codes try two sides in order by the player's sector before a fixed fallback. A pattern
    // outside these ranges leaves (0, 0) with heading 0.
    if (this.roadPattern >= 0 && this.roadPattern <= 3) {
      if (this.carHeading[0] >= 4 && this.carHeading[0] <= 12) {
        if (this.scan[1][0] > -1 && this.scan[1][0] < 17) {
          spawnX = this.playerX;
          spawnY = this.playerY - offset;
          spawnDir = 8;
        } else {
          spawnX = this.playerX;
          spawnY = this.playerY + offset;
          spawnDir = 0;
        }
      } else if (this.scan[1][20] > -1 && this.scan[1][20] < 17) {
        spawnX = this.playerX;
        spawnY = this.playerY + offset;
        spawnDir = 0;
      } else {
        spawnX = this.playerX;
        spawnY = this.playerY - offset;
        spawnDir = 8;
      }
    } else if (this.roadPattern >= 4 && this.roadPattern <= 7) {
      if (this.carHeading[0] < 8) {
        if (this.scan[0][0] > -1 && this.scan[0][0] < 17) {
          spawnX = this.playerX - offset;
          spawnY = this.playerY;
          spawnDir = 4;
        } else {
          spawnX = this.playerX + offset;
          spawnY = this.playerY;
          spawnDir = 12;
        }
      } else if (this.scan[0][20] > -1 && this.scan[0][20] < 17) {
        spawnX = this.playerX + offset;
        spawnY = this.playerY;
        spawnDir = 12;
      } else {
        spawnX = this.playerX - offset;
        spawnY = this.playerY;
        spawnDir = 4;
      }
    } else if (this.roadPattern >= 10 && this.roadPattern <= 25) {
      if (this.carDirection[0] == 3) {
        if (this.scan[0][20] > -1 && this.scan[0][20] < 17) {
          spawnX = this.playerX + offset;
          spawnY = this.playerY;
          spawnDir = 12;
        } else if (this.scan[1][20] > -1 && this.scan[1][20] < 17) {
          spawnX = this.playerX;
          spawnY = this.playerY + offset;
          spawnDir = 0;
        } else {
          spawnX = this.playerX;
          spawnY = this.playerY - offset;
          spawnDir = 8;
        }
      } else if (this.carDirection[0] == 1) {
        if (this.scan[0][0] > -1 && this.scan[0][0] < 17) {
          spawnX = this.playerX - offset;
          spawnY = this.playerY;
          spawnDir = 4;
        } else if (this.scan[1][20] > -1 && this.scan[1][20] < 17) {
          spawnX = this.playerX;
          spawnY = this.playerY + offset;
          spawnDir = 0;
        } else {
          spawnX = this.playerX;
          spawnY = this.playerY - offset;
          spawnDir = 8;
        }
      } else if (this.carDirection[0] == 4) {
        if (this.scan[1][20] > -1 && this.scan[1][20] < 17) {
          spawnX = this.playerX;
          spawnY = this.playerY + offset;
          spawnDir = 0;
        } else if (this.scan[0][20] > -1 && this.scan[0][20] < 17) {
          spawnX = this.playerX + offset;
          spawnY = this.playerY;
          spawnDir = 12;
        } else {
          spawnX = this.playerX - offset;
          spawnY = this.playerY;
          spawnDir = 4;
        }
      } else if (this.carDirection[0] == 2) {
        if (this.scan[1][0] > -1 && this.scan[1][0] < 17) {
          spawnX = this.playerX;
          spawnY = this.playerY - offset;
          spawnDir = 8;
        } else if (this.scan[0][20] > -1 && this.scan[0][20] < 17) {
          spawnX = this.playerX + offset;
          spawnY = this.playerY;
          spawnDir = 12;
        } else {
          spawnX = this.playerX - offset;
          spawnY = this.playerY;
          spawnDir = 4;
        }
      }
    }
    if (this.gameMode == 0 && this.practiceLevel == 2) {
      spawnX = this.playerX;
      spawnY = this.playerY + offset;
      spawnDir = 0;
    }
    // Type 2 always takes slot 2. It starts with carAction 1 at its top speed.
    spawnSlot(2, spawnX, spawnY, spawnDir, 1, carValue[2][2]);
  }

  /**
   * Turn codes 4, 2, 3 and 1 aim for headings 0, 8, 12 and 4. Returns true only when the heading
   * is already there. Otherwise it sets carAction 4 (heading -1 per step) or 5 (+1), choosing the
   * side from scan entries 9 and 11, and returns false. Other codes change nothing.
   */
  private boolean setTurnState(int car, int turn) {
    if (turn == 4) {
      if (this.carHeading[car] == 0)
        return true;
      if (this.carHeading[car] > 0 && this.carHeading[car] < 8) {
        if (this.scan[0][11] > -1 && this.scan[0][11] < 17) {
          this.carAction[car] = 4;
        } else {
          this.carAction[car] = 5;
        }
      } else if (this.carHeading[car] >= 8 && this.carHeading[car] <= 15) {
        if (this.scan[0][9] > -1 && this.scan[0][9] < 17) {
          this.carAction[car] = 5;
        } else {
          this.carAction[car] = 4;
        }
      }
    } else if (turn == 2) {
      if (this.carHeading[car] == 8)
        return true;
      if (this.carHeading[car] >= 0 && this.carHeading[car] < 8) {
        if (this.scan[0][11] > -1 && this.scan[0][11] < 17) {
          this.carAction[car] = 5;
        } else {
          this.carAction[car] = 4;
        }
      } else if (this.carHeading[car] > 8 && this.carHeading[car] <= 15) {
        if (this.scan[0][9] > -1 && this.scan[0][9] < 17) {
          this.carAction[car] = 4;
        } else {
          this.carAction[car] = 5;
        }
      }
    } else if (turn == 3) {
      if (this.carHeading[car] == 12)
        return true;
      if (this.carHeading[car] <= 12 && this.carHeading[car] > 4) {
        if (this.carHeading[car] > 4 && this.carHeading[car] < 12)
          if (this.scan[1][11] > -1 && this.scan[1][11] < 17) {
            this.carAction[car] = 5;
          } else {
            this.carAction[car] = 4;
          }
      } else if (this.scan[1][9] > -1 && this.scan[1][9] < 17) {
        this.carAction[car] = 4;
      } else {
        this.carAction[car] = 5;
      }
    } else if (turn == 1) {
      if (this.carHeading[car] == 4)
        return true;
      if (this.carHeading[car] >= 12 && this.carHeading[car] < 4) {
        if (this.scan[1][9] > -1 && this.scan[1][9] < 17) {
          this.carAction[car] = 5;
        } else {
          this.carAction[car] = 4;
        }
      } else if (this.carHeading[car] > 4 && this.carHeading[car] < 12)
        if (this.scan[1][11] > -1 && this.scan[1][11] < 17) {
          this.carAction[car] = 4;
        } else {
          this.carAction[car] = 5;
        }
    }
    return false;
  }

    private void steerPolice(int police, int targetX, int targetY) {
        int distX = Math.abs(this.playerX - targetX);
        int distY = Math.abs(this.playerY - targetY);
        // roadPattern comes from the last scanSurroundings call. Values without a case, such as -1,
        // skip this pass. In 0..3 the vertical fallback, and in 4..7 the horizontal fallback, has
        // no 8 px dead zone and no neighbour check. The combined codes apply the dead zone on both
        // axes. On equal distances, 0..3 go vertical and the others go horizontal.
        switch (roadPattern) {
            case 0:
            case 1:
            case 2:
            case 3:
                // Direction codes as used here: 1 when the player has the larger x, 3 the smaller
                // x, 2 the larger y, 4 the smaller y. Distances are measured from the player to
                // the target, not from the police car.
                if (distX > distY) {
                    if (this.playerX > targetX + 8) {
                        if (this.scan[0][11] > -1 && this.scan[0][11] < 17) {
                            if (setTurnState(police, 1)) {
                                carAction[police] = 2;
                            }
                        } else if (this.playerY < targetY) {
                            if (setTurnState(police, 4)) {
                                carAction[police] = 2;
                            }
                        } else if (setTurnState(police, 2)) {
                            carAction[police] = 2;
                        }
                    } else if (this.playerX < targetX - 8) {
                        if (this.scan[0][9] > -1 && this.scan[0][9] < 17) {
                            if (setTurnState(police, 3)) {
                                carAction[police] = 2;
                            }
                        } else if (this.playerY < targetY) {
                            if (setTurnState(police, 4)) {
                                carAction[police] = 2;
                            }
                        } else if (setTurnState(police, 2)) {
                            carAction[police] = 2;
                        }
                    }
                } else if (this.playerY < targetY) {
                    if (setTurnState(police, 4)) {
                        carAction[police] = 2;
                    }
                } else if (setTurnState(police, 2)) {
                    carAction[police] = 2;
                }
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                if (distX < distY) {
                    if (this.playerY > targetY + 8) {
                        if (this.scan[1][11] > -1 && this.scan[1][11] < 17) {
                            if (setTurnState(police, 2)) {
                                carAction[police] = 2;
                            }
                        } else if (this.playerX < targetX) {
                            if (setTurnState(police, 3)) {
                                carAction[police] = 2;
                            }
                        } else if (setTurnState(police, 1)) {
                            carAction[police] = 2;
                        }
                    } else if (this.playerY < targetY - 8) {
                        if (this.scan[1][9] > -1 && this.scan[1][9] < 17) {
                            if (setTurnState(police, 4)) {
                                carAction[police] = 2;
                            }
                        } else if (this.playerX < targetX) {
                            if (setTurnState(police, 3)) {
                                carAction[police] = 2;
                            }
                        } else if (setTurnState(police, 1)) {
                            carAction[police] = 2;
                        }
                    }
                } else if (this.playerX < targetX) {
                    if (setTurnState(police, 3)) {
                        carAction[police] = 2;
                    }
                } else if (setTurnState(police, 1)) {
                    carAction[police] = 2;
                }
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 23:
            case 24:
            case 25:
                if (distX < distY) {
                    if (this.playerY > targetY + 8) {
                        if (this.scan[1][11] > -1 && this.scan[1][11] < 17) {
                            if (setTurnState(police, 2)) {
                                carAction[police] = 2;
                            }
                        } else if (this.playerX < targetX) {
                            if (setTurnState(police, 3)) {
                                carAction[police] = 2;
                            }
                        } else if (setTurnState(police, 1)) {
                            carAction[police] = 2;
                        }
                    } else if (this.playerY < targetY - 8) {
                        if (this.scan[1][9] > -1 && this.scan[1][9] < 17) {
                            if (setTurnState(police, 4)) {
                                carAction[police] = 2;
                            }
                        } else if (this.playerX < targetX) {
                            if (setTurnState(police, 3)) {
                                carAction[police] = 2;
                            }
                        } else if (setTurnState(police, 1)) {
                            carAction[police] = 2;
                        }
                    }
                } else if (this.playerX > targetX + 8) {
                    if (this.scan[0][11] > -1 && this.scan[0][11] < 17) {
                        if (setTurnState(police, 1)) {
                            carAction[police] = 2;
                        }
                    } else if (this.playerY < targetY) {
                        if (setTurnState(police, 4)) {
                            carAction[police] = 2;
                        }
                    } else if (setTurnState(police, 2)) {
                        carAction[police] = 2;
                    }
                } else if (this.playerX < targetX - 8) {
                    if (this.scan[0][9] > -1 && this.scan[0][9] < 17) {
                        if (setTurnState(police, 3)) {
                            carAction[police] = 2;
                        }
                    } else if (this.playerY < targetY) {
                        if (setTurnState(police, 4)) {
                            carAction[police] = 2;
                        }
                    } else if (setTurnState(police, 2)) {
                        carAction[police] = 2;
                    }
                }
        }

        // With no chase, this second pass chooses the opposite turn codes, so slot 2 heads away
        // from the player. It runs after the switch and overrides what the switch set.
        if (!this.chased) {
            if (distX < distY) {
                if (this.playerY > targetY + 8) {
                    if (this.scan[1][9] > -1 && this.scan[1][9] < 17) {
                        if (setTurnState(police, 4)) {
                            carAction[police] = 2;
                            return;
                        }
                    } else if (this.playerX < targetX) {
                        if (setTurnState(police, 1)) {
                            carAction[police] = 2;
                            return;
                        }
                    } else if (setTurnState(police, 3)) {
                        carAction[police] = 2;
                        return;
                    }
                } else if (this.playerY < targetY - 8) {
                    if (this.scan[1][11] > -1 && this.scan[1][11] < 17) {
                        if (setTurnState(police, 2)) {
                            carAction[police] = 2;
                            return;
                        }
                    } else if (this.playerX < targetX) {
                        if (setTurnState(police, 1)) {
                            carAction[police] = 2;
                            return;
                        }
                    } else if (setTurnState(police, 3)) {
                        carAction[police] = 2;
                        return;
                    }
                }
            } else if (this.playerX > targetX + 8) {
                if (this.scan[0][9] > -1 && this.scan[0][9] < 17) {
                    if (setTurnState(police, 3)) {
                        carAction[police] = 2;
                        return;
                    }
                } else if (this.playerY < targetY) {
                    if (setTurnState(police, 2)) {
                        carAction[police] = 2;
                        return;
                    }
                } else if (setTurnState(police, 4)) {
                    carAction[police] = 2;
                    return;
                }
            } else if (this.playerX < targetX - 8) {
                if (this.scan[0][11] > -1 && this.scan[0][11] < 17) {
                    if (setTurnState(police, 1)) {
                        carAction[police] = 2;
                        return;
                    }
                } else if (this.playerY < targetY) {
                    if (setTurnState(police, 2)) {
                        carAction[police] = 2;
                        return;
                    }
                } else if (setTurnState(police, 4)) {
                    carAction[police] = 2;
                    return;
                }
            }
        }
    }

    private void scanSurroundings(int x, int y) {
        // roadPattern is reset first, so a cell outside the map leaves -1 and scan unchanged.
        this.roadPattern = -1;
        if (inMapBounds(x, y)) {
            // Sample 21 tiles along the row (0) and the column (1) centred on the given tile
            for (int offset = 0; offset < 21; ++offset) {
                if (inMapBounds(x, y + offset - 10)) {
                    this.scan[1][offset] = this.tileMap[8 + (((y + offset - 10) * this.tileMapWidth + x) << 1)];
                } else {
                    this.scan[1][offset] = -1;
                }

                if (inMapBounds(x + offset - 10, y)) {
                    this.scan[0][offset] = this.tileMap[8 + ((y * this.tileMapWidth + x + offset - 10) << 1)];
                } else {
                    this.scan[0][offset] = -1;
                }
            }

            // Values of 17 and up are what steerPolice treats as blocked. Pairs sit five apart,
            // sliding from (9,14) down to (6,11). Row pairs win first (0..3), then column pairs (7
            // down to 4). A match returns before any combined code is built.
            if (this.scan[0][9] >= 17 && this.scan[0][14] >= 17) {
                this.roadPattern = 0;
                return;
            } else if (this.scan[0][8] >= 17 && this.scan[0][13] >= 17) {
                this.roadPattern = 1;
                return;
            } else if (this.scan[0][7] >= 17 && this.scan[0][12] >= 17) {
                this.roadPattern = 2;
                return;
            } else if (this.scan[0][6] >= 17 && this.scan[0][11] >= 17) {
                this.roadPattern = 3;
                return;
            } else if (this.scan[1][9] >= 17 && this.scan[1][14] >= 17) {
                this.roadPattern = 7;
                return;
            } else if (this.scan[1][8] >= 17 && this.scan[1][13] >= 17) {
                this.roadPattern = 6;
                return;
            } else if (this.scan[1][7] >= 17 && this.scan[1][12] >= 17) {
                this.roadPattern = 5;
                return;
            } else if (this.scan[1][6] >= 17 && this.scan[1][11] >= 17) {
                this.roadPattern = 4;
                return;
            } else if (this.scan[0][9] >= 0 && this.scan[0][9] <= 6 && this.scan[0][14] >= 0 && this.scan[0][14] <= 6 || (this.scan[0][9] >= 0 && this.scan[0][9] <= 6 && this.scan[0][14] >= 17 || this.scan[0][9] >= 17 && this.scan[0][14] >= 0 && this.scan[0][14] <= 6)) {
                this.roadPattern = 10;
            } else if (this.scan[0][8] >= 0 && this.scan[0][8] <= 6 && this.scan[0][13] >= 0 && this.scan[0][13] <= 6 || (this.scan[0][8] >= 0 && this.scan[0][8] <= 6 && this.scan[0][13] >= 17 || this.scan[0][8] >= 17 && this.scan[0][13] >= 0 && this.scan[0][13] <= 6)) {
                this.roadPattern = 11;
            } else if (this.scan[0][7] >= 0 && this.scan[0][7] <= 6 && this.scan[0][12] >= 0 && this.scan[0][12] <= 6 || (this.scan[0][7] >= 0 && this.scan[0][7] <= 6 && this.scan[0][12] >= 17 || this.scan[0][7] >= 17 && this.scan[0][12] >= 0 && this.scan[0][12] <= 6)) {
                this.roadPattern = 12;
            } else if (this.scan[0][6] >= 0 && this.scan[0][6] <= 6 && this.scan[0][11] >= 0 && this.scan[0][11] <= 6 || (this.scan[0][6] >= 0 && this.scan[0][6] <= 6 && this.scan[0][11] >= 17 || this.scan[0][6] >= 17 && this.scan[0][11] >= 0 && this.scan[0][11] <= 6)) {
                this.roadPattern = 13;
            }

            // When no row pair matched, the addition starts from -1, giving 11, 7, 3 or -1.
            if (this.scan[1][9] >= 0 && this.scan[1][9] <= 6 && this.scan[1][14] >= 0 && this.scan[1][14] <= 6 || (this.scan[1][9] >= 0 && this.scan[1][9] <= 6 && this.scan[1][14] >= 17 || this.scan[1][9] >= 17 && this.scan[1][14] >= 0 && this.scan[1][14] <= 6)) {
                this.roadPattern += 12;
            } else if (this.scan[1][8] >= 0 && this.scan[1][8] <= 6 && this.scan[1][13] >= 0 && this.scan[1][13] <= 6 || (this.scan[1][8] >= 0 && this.scan[1][8] <= 6 && this.scan[1][13] >= 17 || this.scan[1][8] >= 17 && this.scan[1][13] >= 0 && this.scan[1][13] <= 6)) {
                this.roadPattern += 8;
            } else if (this.scan[1][7] >= 0 && this.scan[1][7] <= 6 && this.scan[1][12] >= 0 && this.scan[1][12] <= 6 || (this.scan[1][7] >= 0 && this.scan[1][7] <= 6 && this.scan[1][12] >= 17 || this.scan[1][7] >= 17 && this.scan[1][12] >= 0 && this.scan[1][12] <= 6)) {
                this.roadPattern += 4;
            } else if (this.scan[1][6] >= 0 && this.scan[1][6] <= 6 && this.scan[1][11] >= 0 && this.scan[1][11] <= 6 || (this.scan[1][6] >= 0 && this.scan[1][6] <= 6 && this.scan[1][11] >= 17 || this.scan[1][6] >= 17 && this.scan[1][11] >= 0 && this.scan[1][11] <= 6)) {
                this.roadPattern += 0;
            }
        }
    }

    /**
     * Classifies the tile at (x + dx, y + dy) in the current room: 1 for ids 7..9, 2 for 0..4, 3
     * or 4 for 5..6 depending on roadPattern and a neighbour, 0 for 10..16, and -1 for 17 and up,
     * negative ids or cells off the map.
     */
    private byte classifyTile(int x, int y, int dx, int dy) {
        int index = (y + dy) * this.tileMapWidth + x + dx;
        if (inMapBounds(x + dx, y + dy)) {
            if (this.tileMap[8 + (index << 1)] >= 7 && this.tileMap[8 + (index << 1)] <= 9) {
                return 1;
            } else if (this.tileMap[8 + (index << 1)] >= 0 && this.tileMap[8 + (index << 1)] <= 4) {
                return 2;
            } else if (this.tileMap[8 + (index << 1)] >= 5 && this.tileMap[8 + (index << 1)] <= 6) {
                // Tiles 5 and 6 are classified from the roadPattern left by the last scan. Any roadPattern
                // outside 0..7, including -1, falls out of this branch and returns -1.
                if (this.roadPattern != 0 && this.roadPattern != 1) {
                    if (this.roadPattern != 2 && this.roadPattern != 3) {
                        if (this.roadPattern != 4 && this.roadPattern != 5) {
                            if (this.roadPattern == 6 || this.roadPattern == 7) {
                                // The shift binds looser than the subtraction, so the whole
                                // neighbour tile index is doubled: roadPattern 6 reads two rows back
                                // (smaller y), roadPattern 7 one row back. A 19 there gives 4, anything
                                // else 3.
                                if (this.tileMap[8 + (index - (8 - this.roadPattern) * this.tileMapWidth << 1)] == 19) {
                                    return 4;
                                }

                                return 3;
                            }
                        } else {
                            // roadPattern 4 reads one row down, roadPattern 5 two rows down. A 19 there
                            // gives 3, otherwise 4.
                            if (this.tileMap[8 + (index + (this.roadPattern - 3) * this.tileMapWidth << 1)] == 19) {
                                return 3;
                            }

                            return 4;
                        }
                    } else {
                        // roadPattern 2 reads two tiles to the right, roadPattern 3 one. A 19 there gives 4,
                        // otherwise 3.
                        if (this.tileMap[8 + (index + 4 - this.roadPattern << 1)] == 19) {
                            return 4;
                        }

                        return 3;
                    }
                } else {
                    // The shift applies to the whole sum, so roadPattern 0 reads the tile one to the
                    // left and roadPattern 1 two to the left. A 19 there gives 3, otherwise 4.
                    if (this.tileMap[8 + (index - this.roadPattern - 1 << 1)] == 19) {
                        return 3;
                    }

                    return 4;
                }
            } else if (this.tileMap[8 + (index << 1)] > -1 && this.tileMap[8 + (index << 1)] < 17) {
                return 0;
            }

            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Records are 7 bytes at item * 7 in stationData, for stations 1..lastStation. Fields: 0 room
     * index; 1 and 2 tile x and y (16 px each from map); 3 side 0..3; 4 added into passenger
     * patience; 5 the waiting count, kept in 0..20; 6 set to 1 on arrival. Returns true as soon
     * as the player enters a station's 16 px stopping strip.
     */
    private boolean findNearbyStation() {
        int found = -1;

        int itemX;
        int itemY;
        for (int item = 1; item < this.lastStation + 1; ++item) {
            // Only records in the loaded room count, and only the first one within 176 px on both
            // axes is handled.
            if (this.stationData[item * 7] == this.room) {
                itemX = map[this.room][0] + this.stationData[item * 7 + 1] * 16;
                itemY = map[this.room][1] + this.stationData[item * 7 + 2] * 16;
                if (found == -1 && Math.abs(this.playerX - itemX) <= 176 && Math.abs(this.playerY - itemY) <= 176) {
                    // These hints fire once each, for stations 1 and 2 only, with tipShown 4 and 9
                    // as the done flags.
                    if (this.gameMode == 0 && !this.atStation) {
                        if (item == 1 && this.tipShown[4] == 0) {
                            tip = 4;
                            tipPage = 1;
                            tipShown[4] = 1;
                        } else if (item == 2 && this.tipShown[9] == 0) {
                            tip = 9;
                            tipPage = 0;
                            tipShown[9] = 1;
                        }
                    }

                    nearStation = true;
                    stationSide = this.stationData[item * 7 + 3];
                    found = item;
                    // For each side, boardingX/boardingY is where walker 0 starts, 8 px out, and
                    // alightingX/alightingY is walker 1's target, 13 px out. Example for side 0
                    // with itemX 320: walker 0 starts at x 312 and walker 1 heads for x 307. The
                    // 64 px approach zone sets stationsPassed; the inner 16 px zone is the stop.
                    switch (stationSide) {
                        case 0:
                            boardingX = itemX - 8;
                            boardingY = itemY;
                            alightingX = itemX - 8 - 5;
                            alightingY = itemY - 8;
                            if (this.playerX > itemX && this.playerX < itemX + 64 && this.playerY > itemY - 48 && this.playerY < itemY + 48) {
                                stationsPassed = item + 1;
                            }

                            if (this.playerX > itemX && this.playerX < itemX + 16 && this.playerY > itemY - 48 && this.playerY < itemY + 48) {
                                currentStation = item;
                                // Byte 6 marks the station as visited, which drawMiniMap shows in
                                // white.
                                this.stationData[item * 7 + 6] = 1;
                                return true;
                            }
                            break;
                        case 1:
                            boardingX = itemX;
                            boardingY = itemY + 8;
                            alightingX = itemX - 8;
                            alightingY = itemY + 8 + 5;
                            if (this.playerY < itemY && this.playerY > itemY - 64 && this.playerX > itemX - 48 && this.playerX < itemX + 48) {
                                stationsPassed = item + 1;
                            }

                            if (this.playerY < itemY && this.playerY > itemY - 16 && this.playerX > itemX - 48 && this.playerX < itemX + 48) {
                                currentStation = item;
                                this.stationData[item * 7 + 6] = 1;
                                return true;
                            }
                            break;
                        case 2:
                            boardingX = itemX + 8;
                            boardingY = itemY;
                            alightingX = itemX + 8 + 5;
                            alightingY = itemY + 8;
                            if (this.playerX < itemX && this.playerX > itemX - 64 && this.playerY > itemY - 48 && this.playerY < itemY + 48) {
                                stationsPassed = item + 1;
                            }

                            if (this.playerX < itemX && this.playerX > itemX - 16 && this.playerY > itemY - 48 && this.playerY < itemY + 48) {
                                currentStation = item;
                                this.stationData[item * 7 + 6] = 1;
                                return true;
                            }
                            break;
                        case 3:
                            boardingX = itemX;
                            boardingY = itemY - 8;
                            alightingX = itemX + 8;
                            alightingY = itemY - 8 - 5;
                            if (this.playerY > itemY && this.playerY < itemY + 64 && this.playerX > itemX - 48 && this.playerX < itemX + 48) {
                                stationsPassed = item + 1;
                            }

                            if (this.playerY > itemY && this.playerY < itemY + 16 && this.playerX > itemX - 48 && this.playerX < itemX + 48) {
                                currentStation = item;
                                this.stationData[item * 7 + 6] = 1;
                                return true;
                            }
                    }

                    // Reached only when the bus is not at the stop. It holds the position of the
                    // last in-range station.
                    signX = itemX;
                    this.signY = itemY;
                }
            }
        }

        if (found > -1 && Math.abs(this.playerX - (map[this.room][0] + this.stationData[found * 7 + 1] * 16)) > 176 && Math.abs(this.playerY - (map[this.room][1] + this.stationData[found * 7 + 2] * 16)) > 176) {
            nearStation = false;
            stationSide = -1;
            boardingX = 0;
            boardingY = 0;
            alightingX = 0;
            alightingY = 0;
        }

        return false;
    }

    private void updatePassengers() {
        int earned = 0;
        if (currentStation >= 0) {
            // The police come once the bus is full or its doors are shut and tickTimer(2, 30)
            // passes.
            if (this.gameMode == 1 && !this.chased && (this.passengers == this.capacity || !this.doorsOpen) && this.tickTimer(2, 30)) {
                chased = true;
                timers[0] = 0;
                this.playMidi(9, false);
            }

            // Walker 0 takes one off field 5 only on arrival. While it is out, the count still
            // includes that unit, so the flag needs more than 1.
            if (this.walkerActive[0] == 1) {
                if (this.stationData[currentStation * 7 + 5] > 1) {
                    walkerMark[0] = 1;
                } else {
                    walkerMark[0] = 0;
                }
            } else if (this.stationData[currentStation * 7 + 5] > 0) {
                walkerMark[0] = 1;
            } else {
                walkerMark[0] = 0;
            }

            // Delivery and boarding happen only with the doors open.
            if (this.doorsOpen) {
                if (this.walkerActive[1] == 0) {
                    for (int slot = 0; slot < 16; ++slot) {
                        // A slot whose destination is at or before this station is delivered.
                        // Only one is delivered per call, and only while walker 1 is idle.
                        if (this.passengerTo[slot] <= currentStation && this.passengerTo[slot] > 0) {
                            int span;
                            if (carType[0] == 0) {
                                // The shift binds after the subtraction. Example: from 2 to 5
                                // gives span 12 when carType[0] is 0, else 6. Speed 1 earns half,
                                // speed 2 the span and speed 3 double, so 6, 12 or 24 for span 12.
                                span = this.passengerTo[slot] - this.passengerFrom[slot] << 2;
                            } else {
                                span = this.passengerTo[slot] - this.passengerFrom[slot] << 1;
                            }

                            if (this.passengerMood[slot] == 1) {
                                earned = span / 2 + span % 2;
                            } else if (this.passengerMood[slot] == 2) {
                                earned = span;
                            } else if (this.passengerMood[slot] == 3) {
                                earned = span << 1;
                            }

                            money[0] += earned;
                            this.passengerFrom[slot] = -1;
                            this.passengerTo[slot] = -1;
                            this.passengerMood[slot] = -1;
                            this.passengerTime[slot] = -1;
                            this.passengerPatience[slot] = -1;
                            this.walkerActive[1] = 1;
                            // Walker 1 starts 2 px off the bus position.
                            this.walkerX[1] = this.playerX + 2;
                            this.walkerY[1] = this.playerY + 2;
                            --this.passengers;
                            this.playMidi(11, false);
                            break;
                        }
                    }
                }

                if (this.walkerActive[1] == 1) {
                    // Walker 1 steps 2 px per axis per call toward the drop point, and the y facing
                    // overrides the x facing. Stopping at a gap under 2 lets an odd start offset
                    // settle instead of stepping past.
                    if (this.walkerX[1] > alightingX) {
                        this.walkerX[1] -= 2;
                        this.walkerFacing[1] = 3;
                    } else if (this.walkerX[1] < alightingX) {
                        this.walkerX[1] += 2;
                        this.walkerFacing[1] = 1;
                    }

                    if (this.walkerY[1] > alightingY) {
                        this.walkerY[1] -= 2;
                        this.walkerFacing[1] = 0;
                    } else if (this.walkerY[1] < alightingY) {
                        this.walkerY[1] += 2;
                        this.walkerFacing[1] = 2;
                    }

                    // Arrival idles walker 1 and sets walkerMark[1]. Otherwise walkerFrame[1]
                    // cycles through 0..2 on each step.
                    if (Math.abs(alightingX - this.walkerX[1]) < 2 && Math.abs(alightingY - this.walkerY[1]) < 2) {
                        this.walkerActive[1] = 0;
                        walkerMark[1] = 1;
                    } else {
                        this.walkerFrame[1]++;
                        if (this.walkerFrame[1] > 2) {
                            this.walkerFrame[1] = 0;
                        }
                    }
                }

                // Walker 0 runs only while field 5 is positive and fewer than capacity passengers
                // are aboard. It walks to the player with the same 2 px steps.
                if (this.stationData[currentStation * 7 + 5] > 0 && this.passengers < this.capacity) {
                    if (this.walkerActive[0] == 0) {
                        // Walker 0 first appears at the boarding point. From the next call it
                        // walks 2 px per axis toward the bus.
                        this.walkerX[0] = boardingX;
                        this.walkerY[0] = boardingY;
                        this.walkerActive[0] = 1;
                        this.playMidi(11, false);
                    } else {
                        if (this.playerX > this.walkerX[0]) {
                            this.walkerX[0] += 2;
                            this.walkerFacing[0] = 1;
                        } else if (this.playerX < this.walkerX[0]) {
                            this.walkerX[0] -= 2;
                            this.walkerFacing[0] = 3;
                        }

                        if (this.playerY > this.walkerY[0]) {
                            this.walkerY[0] += 2;
                            this.walkerFacing[0] = 2;
                        } else if (this.playerY < this.walkerY[0]) {
                            this.walkerY[0] -= 2;
                            this.walkerFacing[0] = 0;
                        }

                        if (Math.abs(this.playerX - this.walkerX[0]) < 2 && Math.abs(this.playerY - this.walkerY[0]) < 2) {
                            // If every slot is taken, nothing is decremented and walker 0 stays
                            // active at the player, retrying on the next call.
                            for (int slot = 0; slot < 16; ++slot) {
                                if (this.passengerFrom[slot] == -1) {
                                    this.stationData[currentStation * 7 + 5]--;
                                    this.passengerFrom[slot] = currentStation;
                                    // The destination lies a few stations ahead and is capped near
                                    // the end of the list by lastStation + 1.
                                    if (currentStation <= this.lastStation - 5) {
                                        // Example: currentStation 3 with lastStation 13 draws
                                        // 4..7. currentStation 10 draws 11..13, because randomInt
                                        // excludes its upper bound.
                                        this.passengerTo[slot] = this.randomInt(currentStation + 1, currentStation + 5);
                                    } else {
                                        this.passengerTo[slot] = this.randomInt(currentStation + 1, this.lastStation + 1);
                                    }

                                    this.passengerMood[slot] = 3;
                                    // passengerTime starts at 0, and updateCounters advances it
                                    // while the passenger is aboard.
                                    this.passengerTime[slot] = 0;

                                    int total = 0;

                                    // The delay sums field 4 plus 30 for each stop from the origin
                                    // up to, but not including, the destination. Example: stops
                                    // holding 10 and 20 give 90, so the delay is 180 when
                                    // carType[0] is 0, else 240.
                                    for (int stop = this.passengerFrom[slot]; stop < this.passengerTo[slot]; ++stop) {
                                        total += this.stationData[stop * 7 + 4] + 30;
                                    }

                                    if (carType[0] == 0) {
                                        this.passengerPatience[slot] = total * 16 / 8;
                                    } else {
                                        this.passengerPatience[slot] = total * 16 / 6;
                                    }

                                    ++this.passengers;
                                    this.walkerActive[0] = 0;
                                    break;
                                }
                            }
                        } else {
                            this.walkerFrame[0]++;
                            if (this.walkerFrame[0] > 2) {
                                this.walkerFrame[0] = 0;
                            }
                        }
                    }
                }
            }

            // The level ends only at the last station, with nobody aboard and both walkers idle.
            // In gameMode 0 it also needs practice level 1, no isLevelFailed and money above
            // 500.
            if (currentStation == this.lastStation && this.passengers == 0 && this.walkerActive[0] == 0 && this.walkerActive[1] == 0) {
                if (this.gameMode == 0) {
                    if (!isLevelFailed && this.practiceLevel == 1 && money[0] > 500) {
                        isLevelDone = true;
                    }
                } else {
                    isLevelDone = true;
                }
            }
        }
    }

    private void updateCounters() {
        // Every 24th tick, each station except the last may gain or lose one in field 5. A loss
        // is tried only when the gain roll fails, the bus is not at a station and walker 0 is
        // idle. The result is clamped to 0..20.
        if (this.clock[0] % 24 == 0) {
            for (int item = 1; item < this.lastStation; ++item) {
                // Each roll is separate: a station gains one with 70 percent chance, and otherwise
                // loses one with 70 percent of the remaining 30 when the conditions hold, so about
                // 21 percent.
                if (this.chance(70, 100)) {
                    this.stationData[item * 7 + 5]++;
                } else if (!this.atStation && this.walkerActive[0] == 0 && this.chance(70, 100)) {
                    this.stationData[item * 7 + 5]--;
                }

                if (this.stationData[item * 7 + 5] < 0) {
                    this.stationData[item * 7 + 5] = 0;
                } else if (this.stationData[item * 7 + 5] > 20) {
                    this.stationData[item * 7 + 5] = 20;
                }
            }
        }

        for (int passenger = 0; passenger < 16; ++passenger) {
            // Passengers with passengerFrom above 0 are aboard. Every 4th tick the timer advances,
            // and each time it reaches a multiple of passengerPatience the mood drops by one, not
            // below 1.
            if (this.passengerFrom[passenger] > 0) {
                if (this.clock[0] % 4 == 0) {
                    this.passengerTime[passenger]++;
                    if (this.passengerTime[passenger] > 0 && this.passengerTime[passenger] % this.passengerPatience[passenger] == 0) {
                        this.passengerMood[passenger]--;
                        if (this.passengerMood[passenger] < 1) {
                            this.passengerMood[passenger] = 1;
                        }
                    }
                }

                for (int frame = 0; frame < 3; ++frame) {
                    this.passengerMood[passenger] += this.moodChange[frame];
                    if (this.passengerMood[passenger] < 1) {
                        this.passengerMood[passenger] = 1;
                    }

                    if (this.passengerMood[passenger] > 3) {
                        this.passengerMood[passenger] = 3;
                    }
                }
            }
        }

        // Modifiers are cleared only after all passengers are processed, so one call applies them
        // once to every passenger aboard.
        for (int frame = 0; frame < 3; ++frame) {
            this.moodChange[frame] = 0;
        }
    }

    /**
     * Each test rolls again, so 70 and 80 are not bands of one roll; type 4 comes only after three
     * misses. Whether type 1 or 0 is returned depends on carType[0] being 0.
     */
    private int pickSpawnType(int bound) {
        // With bound 100: type 3 half the time, type 5 35 percent (0.5 * 0.7), type 1 or 0 12
        // percent (0.5 * 0.3 * 0.8), and type 4 3 percent.
        if (this.randomInt(0, bound) < 50) {
            return 3;
        } else if (this.randomInt(0, bound) < 70) {
            return 5;
        } else if (this.randomInt(0, bound) < 80) {
            return this.carType[0] == 0 ? 1 : 0;
        } else {
            return 4;
        }
    }


  /**
   * Spawns slots on strips 160 units from the cell centre. Each strip is gated by its end entry in
   * scan (index 0 or 20) being in 0..16. Within a strip, the else-if pairs give at most one
   * of two adjacent columns a slot. The two pairs pass different fourth arguments (8 and 0, or 4
   * and 12). Action -1, 8 or 9 matches no case and spawns nothing. Example: x = 37 gives cellX 40,
   * and with roadPattern 2 the candidate columns are 8, 24, 40 and 56. Division truncates toward zero,
   * so x = -5 also gives cellX 8.
   */
  private void spawnTraffic(int x, int y, int dir) {
    int offset = 0;
    // Centre of the 16x16 cell containing (x, y)
    int cellX = (x / 16 * 16) + 8;
    int cellY = (y / 16 * 16) + 8;
    int lowA = 60;
    int highA = 100;
    int lowB = 60;
    int highB = 100;
    int laneOffset = 160;
    int margin = 32;
    switch (roadPattern) {
    case 0:
    case 1:
    case 2:
    case 3:
      // dirOffset shifts the four candidate columns left by roadPattern tiles. The fourth
      // arguments are headings: 8 moves +y, 0 moves -y, 4 moves +x and 12 moves -x, so each strip
      // gets at most one car each way.
      int dirOffset = -roadPattern;
      // The strip above is used only when playerY minus map[room][1] is under [3]
      // minus margin, or playerY is under levelBounds[level][3] minus margin.
      if ((playerY - map[room][1] < map[room][3] - margin || playerY < levelBounds[level][3] - margin) && scan[1][0] > -1
          && scan[1][0] < 17 && chance(lowA, highA)) {
        int spawnType = pickSpawnType(100);
        if (chance(lowB, highB)) {
          // Each car starts with carAction 2 (accelerate) at its type's top speed.
          spawnSlot(spawnType, cellX + 16 * dirOffset, cellY - laneOffset, 8, 2, carValue[spawnType][2]);
        } else if (chance(lowB, highB)) {
          spawnSlot(spawnType, cellX + 16 * (dirOffset + 1), cellY - laneOffset, 8, 2, carValue[spawnType][2]);
        }
        int spawnType2 = pickSpawnType(100);
        if (chance(lowB, highB)) {
          spawnSlot(spawnType2, cellX + 16 * (dirOffset + 2), cellY - laneOffset, 0, 2, carValue[spawnType2][2]);
        } else if (chance(lowB, highB)) {
          spawnSlot(spawnType2, cellX + 16 * (dirOffset + 3), cellY - laneOffset, 0, 2, carValue[spawnType2][2]);
        }
      }
      // The strip below needs playerY beyond margin from map[room][1], or beyond
      // levelBounds[level][2] plus margin.
      if ((playerY - map[room][1] > margin || playerY > levelBounds[level][2] + margin) && scan[1][20] > -1 && scan[1][20] < 17
          && chance(lowA, highA)) {
        int spawnType = pickSpawnType(100);
        if (chance(lowB, highB)) {
          spawnSlot(spawnType, cellX + 16 * dirOffset, cellY + laneOffset, 8, 2, carValue[spawnType][2]);
        } else if (chance(lowB, highB)) {
          spawnSlot(spawnType, cellX + 16 * (dirOffset + 1), cellY + laneOffset, 8, 2, carValue[spawnType][2]);
        }
        int spawnType2 = pickSpawnType(100);
        if (chance(lowB, highB)) {
          spawnSlot(spawnType2, cellX + 16 * (dirOffset + 2), cellY + laneOffset, 0, 2, carValue[spawnType2][2]);
        } else if (chance(lowB, highB)) {
          spawnSlot(spawnType2, cellX + 16 * (dirOffset + 3), cellY + laneOffset, 0, 2, carValue[spawnType2][2]);
        }
      }
      break;
    case 4:
    case 5:
    case 6:
    case 7:
      dirOffset = -(roadPattern - 4);
      // The same test as for the strip above, on the x axis, using map columns 0 and 2 and
      // levelBounds column 1.
      if (((playerX - map[room][0] < map[room][2] - margin) || playerX < levelBounds[level][1] - margin) && scan[0][0] > -1
          && scan[0][0] < 17 && chance(lowA, highA)) {
        int spawnType = pickSpawnType(100);
        if (chance(lowB, highB)) {
          spawnSlot(spawnType, cellX - laneOffset, cellY - 16 * dirOffset, 4, 2, carValue[spawnType][2]);
        } else if (chance(lowB, highB)) {
          spawnSlot(spawnType, cellX - laneOffset, cellY - 16 * (dirOffset + 1), 4, 2, carValue[spawnType][2]);
        }
        int spawnType2 = pickSpawnType(100);
        if (chance(lowB, highB)) {
          spawnSlot(spawnType2, cellX - laneOffset, cellY - 16 * (dirOffset + 2), 12, 2, carValue[spawnType2][2]);
        } else if (chance(lowB, highB)) {
          spawnSlot(spawnType2, cellX - laneOffset, cellY - 16 * (dirOffset + 3), 12, 2, carValue[spawnType2][2]);
        }
      }
      // The same test as for the strip below, on the x axis, using levelBounds column 0.
      if (((playerX - map[room][0] > margin) || playerX > levelBounds[level][0] + margin) && scan[0][20] > -1 && scan[0][20] < 17
          && chance(lowA, highA)) {
        int spawnType = pickSpawnType(100);
        if (chance(lowB, highB)) {
          spawnSlot(spawnType, cellX + laneOffset, cellY - 16 * dirOffset, 4, 2, carValue[spawnType][2]);
        } else if (chance(lowB, highB)) {
          spawnSlot(spawnType, cellX + laneOffset, cellY - 16 * (dirOffset + 1), 4, 2, carValue[spawnType][2]);
        }
        int spawnType2 = pickSpawnType(100);
        if (chance(lowB, highB)) {
          spawnSlot(spawnType2, cellX + laneOffset, cellY - 16 * (dirOffset + 2), 12, 2, carValue[spawnType2][2]);
        } else if (chance(lowB, highB)) {
          spawnSlot(spawnType2, cellX + laneOffset, cellY - 16 * (dirOffset + 3), 12, 2, carValue[spawnType2][2]);
        }
      }
      break;
    case 10:
    case 11:
    case 12:
    case 13:
    case 14:
    case 15:
    case 16:
    case 17:
    case 18:
    case 19:
    case 20:
    case 21:
    case 22:
    case 23:
    case 24:
    case 25:
      if (roadPattern >= 10 && roadPattern <= 13) {
        offset = -(roadPattern - 10);
      } else if (roadPattern >= 14 && roadPattern <= 17) {
        offset = -(roadPattern - 14);
      } else if (roadPattern >= 18 && roadPattern <= 21) {
        offset = -(roadPattern - 18);
      } else if (roadPattern >= 22 && roadPattern <= 25) {
        offset = -(roadPattern - 22);
      }

      // dir 1 (spawned above) skips the lower strip, 2 skips the upper, 3 (spawned left) skips the
      // right strip and 4 skips the left. A secondary spawn therefore never fills the strip on the
      // player's side.
      if ((dir == 0 || dir == 1 || dir == 3 || dir == 4) && scan[1][0] > -1 && scan[1][0] < 17 && chance(lowA, highA)) {
        // Strip above the cell
        int spawnType = pickSpawnType(100);
        if (chance(lowB, highB)) {
          spawnSlot(spawnType, cellX + 16 * offset, cellY - laneOffset, 8, 2, carValue[spawnType][2]);
        } else if (chance(lowB, highB)) {
          spawnSlot(spawnType, cellX + 16 * (offset + 1), cellY - laneOffset, 8, 2, carValue[spawnType][2]);
        }
        int spawnType2 = pickSpawnType(100);
        if (chance(lowB, highB)) {
          spawnSlot(spawnType2, cellX + 16 * (offset + 2), cellY - laneOffset, 0, 2, carValue[spawnType2][2]);
        } else if (chance(lowB, highB)) {
          spawnSlot(spawnType2, cellX + 16 * (offset + 3), cellY - laneOffset, 0, 2, carValue[spawnType2][2]);
        }
      }

      if ((dir == 0 || dir == 2 || dir == 3 || dir == 4) && scan[1][20] > -1 && scan[1][20] < 17 && chance(lowA, highA)) {
        // Strip below the cell
        int spawnType = pickSpawnType(100);
        if (chance(lowB, highB)) {
          spawnSlot(spawnType, cellX + 16 * offset, cellY + laneOffset, 8, 2, carValue[spawnType][2]);
        } else if (chance(lowB, highB)) {
          spawnSlot(spawnType, cellX + 16 * (offset + 1), cellY + laneOffset, 8, 2, carValue[spawnType][2]);
        }
        int spawnType2 = pickSpawnType(100);
        if (chance(lowB, highB)) {
          spawnSlot(spawnType2, cellX + 16 * (offset + 2), cellY + laneOffset, 0, 2, carValue[spawnType2][2]);
        } else if (chance(lowB, highB)) {
          spawnSlot(spawnType2, cellX + 16 * (offset + 3), cellY + laneOffset, 0, 2, carValue[spawnType2][2]);
        }
      }

      // The column strips use the column pair's share of the code: 0, -1, -2 or -3 for an added 0,
      // 4, 8 or 12.
      if (roadPattern >= 10 && roadPattern <= 13) {
        offset = 0;
      } else if (roadPattern >= 14 && roadPattern <= 17) {
        offset = -1;
      } else if (roadPattern >= 18 && roadPattern <= 21) {
        offset = -2;
      } else if (roadPattern >= 22 && roadPattern <= 25) {
        offset = -3;
      }


      if ((dir == 0 || dir == 1 || dir == 2 || dir == 3) && scan[0][0] > -1 && scan[0][0] < 17 && chance(lowA, highA)) {
        // Strip left of the cell
        int spawnType = pickSpawnType(100);
        if (chance(lowB, highB)) {
          spawnSlot(spawnType, cellX - laneOffset, cellY - 16 * offset, 4, 2, carValue[spawnType][2]);
        } else if (chance(lowB, highB)) {
          spawnSlot(spawnType, cellX - laneOffset, cellY - 16 * (offset + 1), 4, 2, carValue[spawnType][2]);
        }
        int spawnType2 = pickSpawnType(100);
        if (chance(lowB, highB)) {
          spawnSlot(spawnType2, cellX - laneOffset, cellY - 16 * (offset + 2), 12, 2, carValue[spawnType2][2]);
        } else if (chance(lowB, highB)) {
          spawnSlot(spawnType2, cellX - laneOffset, cellY - 16 * (offset + 3), 12, 2, carValue[spawnType2][2]);
        }
      }

      if ((dir == 0 || dir == 1 || dir == 2 || dir == 4) && scan[0][20] > -1 && scan[0][20] < 17 && chance(lowA, highA)) {
        // Strip right of the cell
        int spawnType = pickSpawnType(100);
        if (chance(lowB, highB)) {
          spawnSlot(spawnType, cellX + laneOffset, cellY - 16 * offset, 4, 2, carValue[spawnType][2]);
        } else if (chance(lowB, highB)) {
          spawnSlot(spawnType, cellX + laneOffset, cellY - 16 * (offset + 1), 4, 2, carValue[spawnType][2]);
        }
        int spawnType2 = pickSpawnType(100);
        if (chance(lowB, highB)) {
          spawnSlot(spawnType2, cellX + laneOffset, cellY - 16 * (offset + 2), 12, 2, carValue[spawnType2][2]);
        } else if (chance(lowB, highB)) {
          spawnSlot(spawnType2, cellX + laneOffset, cellY - 16 * (offset + 3), 12, 2, carValue[spawnType2][2]);
        }
      }
      break;
    }
  }

  /**
   * Steers one traffic slot, never 0 or 2, from the roadPattern of its own cell; x and y are tile
   * coordinates. Straight patterns align the heading, slow or stop for lights ahead and may plan a
   * turn, and combined patterns carry out a planned turn. A distance scan against every other slot
   * then sets slow or stop.
   */
  private void steerTraffic(int car, int x, int y) {
    switch (roadPattern) {
    case 0:
    case 1:
      // Patterns 0 and 1 align to heading 8, 2 and 3 to 0, 4 and 5 to 4, and 6 and 7 to 12. Once
      // aligned, the car accelerates.
      if (setTurnState(car, 2)) {
        carAction[car] = 2;
      }
      // Actions 0 and 1 scan row 1 and need lightPhase set. Actions 4 and 5 scan row 0 and need it
      // clear.
      for (int slot = 11; slot < 21; slot++) {
        if (scan[1][slot] >= 0 && scan[1][slot] <= 4 && lightPhase) {
          // A class 1 tile four cells ahead, in the light phase that forbids this axis, slows the
          // car when it is above 20 units.
          if (classifyTile(x, y, 0, 4) == 1) {
            // carSpeed is fixed point with 8 fractional bits, so this holds from 21<<8 = 5376
            // upward.
            if (carSpeed[car] >> 8 > 20) {
              carAction[car] = 6;
            }
            if (slot == 9) {
              carAction[car] = 7;
            }
          }
        }
      }
      // A turn is chosen only when the middle route entry is in 0..6. carTurnFrom stores the heading
      // at that moment, and the junction cases derive the target heading from it.
      if (scan[1][10] >= 0 && scan[1][10] <= 6) {
        if (classifyTile(x, y, 0, 5) >= 0) {
          if (chance(50, 100)) {
            if (chance(50, 100)) {
              if (classifyTile(x, y, 4, 1) >= 0) {
                carTurnPlan[car] = 3;
                carTurnFrom[car] = carHeading[car];
              }
            } else if (classifyTile(x, y, -2, 1) >= 0) {
              if (roadPattern == 0) {
                carTurnPlan[car] = 1;
                carTurnFrom[car] = carHeading[car];
              }
            }
          }
        } else {
          if (classifyTile(x, y, 4, 1) >= 0) {
            if (classifyTile(x, y, -2, 1) >= 0) {
              if (roadPattern == 1) {
                carTurnPlan[car] = 3;
                carTurnFrom[car] = carHeading[car];
              } else {
                carTurnPlan[car] = 1;
                carTurnFrom[car] = carHeading[car];
              }
            } else {
              carTurnPlan[car] = 3;
              carTurnFrom[car] = carHeading[car];
            }
          } else {
            carTurnPlan[car] = 1;
            carTurnFrom[car] = carHeading[car];
          }
        }
      }
      break;
    case 2:
    case 3:
      if (setTurnState(car, 4)) {
        carAction[car] = 2;
      }
      for (int slot = 0; slot < 10; slot++) {
        if (scan[1][slot] >= 0 && scan[1][slot] <= 4 && lightPhase) {
          if (classifyTile(x, y, 0, -4) == 1) {
            if (carSpeed[car] >> 8 > 20) {
              carAction[car] = 6;
            }
            if (slot == 7) {
              carAction[car] = 7;
            }
          }
        }
      }
      if (scan[1][10] >= 0 && scan[1][10] <= 6) {
        if (classifyTile(x, y, 0, -5) >= 0) {
          if (chance(50, 100)) {
            if (chance(50, 100)) {
              if (classifyTile(x, y, -4, -1) >= 0) {
                carTurnPlan[car] = 3;
                carTurnFrom[car] = carHeading[car];
              }
            } else if (classifyTile(x, y, 2, -1) >= 0) {
              if (roadPattern == 3) {
                carTurnPlan[car] = 1;
                carTurnFrom[car] = carHeading[car];
              }
            }
          }
        } else {
          if (classifyTile(x, y, -4, -1) >= 0) {
            if (classifyTile(x, y, 2, -1) >= 0) {
              if (roadPattern == 2) {
                carTurnPlan[car] = 3;
                carTurnFrom[car] = carHeading[car];
              } else {
                carTurnPlan[car] = 1;
                carTurnFrom[car] = carHeading[car];
              }
            } else {
              carTurnPlan[car] = 3;
              carTurnFrom[car] = carHeading[car];
            }
          } else {
            carTurnPlan[car] = 1;
            carTurnFrom[car] = carHeading[car];
          }
        }
      }
      break;
    case 4:
    case 5:
      if (setTurnState(car, 1)) {
        carAction[car] = 2;
      }
      for (int slot = 11; slot < 21; slot++) {
        if (scan[0][slot] >= 0 && scan[0][slot] <= 4 && !lightPhase) {
          if (classifyTile(x, y, 4, 0) == 1) {
            if (carSpeed[car] >> 8 > 20) {
              carAction[car] = 6;
            }
            if (slot == 9) {
              carAction[car] = 7;
            }
          }
        }
      }
      if (scan[0][10] >= 0 && scan[0][10] <= 6) {
        if (classifyTile(x, y, 5, 0) >= 0) {
          if (chance(50, 100)) {
            if (chance(50, 100)) {
              if (classifyTile(x, y, 1, -4) >= 0) {
                carTurnPlan[car] = 3;
                carTurnFrom[car] = carHeading[car];
              }
            } else if (classifyTile(x, y, 1, 2) >= 0) {
              if (roadPattern == 4) {
                carTurnPlan[car] = 1;
                carTurnFrom[car] = carHeading[car];
              }
            }
          }
        } else {
          if (classifyTile(x, y, 1, -4) >= 0) {
            if (classifyTile(x, y, 1, 2) >= 0) {
              if (roadPattern == 5) {
                carTurnPlan[car] = 3;
                carTurnFrom[car] = carHeading[car];
              } else {
                carTurnPlan[car] = 1;
                carTurnFrom[car] = carHeading[car];
              }
            } else {
              carTurnPlan[car] = 3;
              carTurnFrom[car] = carHeading[car];
            }
          } else {
            carTurnPlan[car] = 1;
            carTurnFrom[car] = carHeading[car];
          }
        }
      }
      break;
    case 6:
    case 7:
      if (setTurnState(car, 3)) {
        carAction[car] = 2;
      }
      for (int slot = 0; slot < 10; slot++) {
        if (scan[0][slot] >= 0 && scan[0][slot] <= 4 && !lightPhase) {
          if (classifyTile(x, y, -4, 0) == 1) {
            if (carSpeed[car] >> 8 > 20) {
              carAction[car] = 6;
            }
            if (slot == 7) {
              carAction[car] = 7;
            }
          }
        }
      }
      if (scan[0][10] >= 0 && scan[0][10] <= 6) {
        if (classifyTile(x, y, -5, 0) >= 0) {
          if (chance(50, 100)) {
            if (chance(50, 100)) {
              if (classifyTile(x, y, -1, 4) >= 0) {
                carTurnPlan[car] = 3;
                carTurnFrom[car] = carHeading[car];
              }
            } else if (classifyTile(x, y, -1, -2) >= 0) {
              if (roadPattern == 7) {
                carTurnPlan[car] = 1;
                carTurnFrom[car] = carHeading[car];
              }
            }
          }
        } else {
          if (classifyTile(x, y, -1, 4) >= 0) {
            if (classifyTile(x, y, -1, -2) >= 0) {
              if (roadPattern == 6) {
                carTurnPlan[car] = 3;
                carTurnFrom[car] = carHeading[car];
              } else {
                carTurnPlan[car] = 1;
                carTurnFrom[car] = carHeading[car];
              }
            } else {
              carTurnPlan[car] = 3;
              carTurnFrom[car] = carHeading[car];
            }
          } else {
            carTurnPlan[car] = 1;
            carTurnFrom[car] = carHeading[car];
          }
        }
      }
      break;
    case 10:
    case 11:
    case 12:
    case 13:
    case 14:
    case 15:
    case 16:
    case 17:
    case 18:
    case 19:
    case 20:
    case 21:
    case 22:
    case 23:
    case 24:
    case 25:
      // For carTurnPlan 3 the target heading is carTurnFrom + 12 modulo 16 (0→12, 4→0, 8→4, 12→8). For
      // carTurnPlan 1 it is carTurnFrom + 4 (0→4, 4→8, 8→12, 12→0). Behavior 4 or 5 is kept while the
      // heading differs from the target. Reaching it sets carTurnPlan to -1, so the turn is not taken
      // again. Each pair only applies for the roadPattern values listed with it.
      if (carTurnPlan[car] == 3) {
        if (carTurnFrom[car] == 0 && roadPattern >= 17) {
          if (carHeading[car] != 12) {
            carAction[car] = 4;
          } else {
            carTurnPlan[car] = -1;
          }
        } else if (carTurnFrom[car] == 8 && roadPattern < 17) {
          if (carHeading[car] != 4) {
            carAction[car] = 4;
          } else {
            carTurnPlan[car] = -1;
          }
        } else if (carTurnFrom[car] == 12 && (roadPattern == 22 || roadPattern == 18 || roadPattern == 14 || roadPattern == 10 || roadPattern == 23 || roadPattern == 19 || roadPattern == 15 || roadPattern == 11)) {
          if (carHeading[car] != 8) {
            carAction[car] = 4;
          } else {
            carTurnPlan[car] = -1;
          }
        } else if (carTurnFrom[car] == 4 && (roadPattern == 24 || roadPattern == 20 || roadPattern == 16 || roadPattern == 12 || roadPattern == 25 || roadPattern == 21 || roadPattern == 17 || roadPattern == 13)) {
          if (carHeading[car] != 0) {
            carAction[car] = 4;
          } else {
            carTurnPlan[car] = -1;
          }
        }
      } else if (carTurnPlan[car] == 1) {
        if (carTurnFrom[car] == 0 && roadPattern < 17) {
          if (carHeading[car] != 4) {
            carAction[car] = 5;
          } else {
            carTurnPlan[car] = -1;
          }
        } else if (carTurnFrom[car] == 8 && roadPattern >= 17) {
          if (carHeading[car] != 12) {
            carAction[car] = 5;
          } else {
            carTurnPlan[car] = -1;
          }
        } else if (carTurnFrom[car] == 12 && (roadPattern == 24 || roadPattern == 20 || roadPattern == 16 || roadPattern == 12 || roadPattern == 25 || roadPattern == 21 || roadPattern == 17 || roadPattern == 13)) {
          if (carHeading[car] != 0) {
            carAction[car] = 5;
          } else {
            carTurnPlan[car] = -1;
          }
        } else if (carTurnFrom[car] == 4 && (roadPattern == 22 || roadPattern == 18 || roadPattern == 14 || roadPattern == 10 || roadPattern == 23 || roadPattern == 19 || roadPattern == 15 || roadPattern == 11)) {
          if (carHeading[car] != 8) {
            carAction[car] = 5;
          } else {
            carTurnPlan[car] = -1;
          }
        }
      } else {
        carAction[car] = 2;
      }
      // This sits after the carTurnPlan branch so that a slot with carSpeed below 20<<8 (5120) keeps
      // carAction 2 whatever that branch chose. The distance scan below can still change it.
      if (carSpeed[car] < 20 << 8) {
        carAction[car] = 2;
      }
      break;
    }
    // Check the distance to every other active slot ahead along the heading
    int nearLimit = 30;
    int farLimit = 60;
    // This runs after the switch, so it can override any behavior set above. Slots with carType -1
    // are skipped. A slot within nearLimit sets 7 and ends the scan at once. A slot within
    // farLimit sets 6, but the scan goes on, so a later, nearer slot can still raise it to 7. Gaps
    // are 8.8 fixed point shifted down to whole units. For heading 3, carX values of 10<<8 and
    // 35<<8 give a gap of 25, under 30, so 7. At 50<<8 the gap is 40, which gives 6.
    for (int other = 0; other < 12; other++) {
      if (car != other && carType[other] != -1) {
        if (carHeading[car] < 15 && carHeading[car] > 1) {
          if (carHeading[car] == 2) {
            if (Math.abs(carX[car] - carX[other]) <= 12 << 8) {
              if (carY[car] > carY[other]) {
                if (((carY[car] - carY[other]) >> 8) + 8 < nearLimit) {
                  carAction[car] = 7;
                  break;
                } else if (((carY[car] - carY[other]) >> 8) + 8 < farLimit) {
                  carAction[car] = 6;
                }
              }
            }
          } else if (carHeading[car] >= 3 && carHeading[car] <= 5) {
            if (Math.abs(carY[car] - carY[other]) <= 8 << 8) {
              if (carX[car] < carX[other]) {
                if ((carX[other] - carX[car]) >> 8 < nearLimit) {
                  carAction[car] = 7;
                  break;
                } else if ((carX[other] - carX[car]) >> 8 < farLimit) {
                  carAction[car] = 6;
                }
              }
            }
          } else if (carHeading[car] == 6) {
            if (Math.abs(carX[car] - carX[other]) <= 12 << 8) {
              if (carY[car] < carY[other]) {
                if (((carY[other] - carY[car]) >> 8) + 8 < nearLimit) {
                  carAction[car] = 7;
                  break;
                } else if (((carY[other] - carY[car]) >> 8) + 8 < farLimit) {
                  carAction[car] = 6;
                }
              }
            }
          } else if (carHeading[car] >= 7 && carHeading[car] <= 9) {
            if (Math.abs(carX[car] - carX[other]) <= 8 << 8) {
              if (carY[car] < carY[other]) {
                if ((carY[other] - carY[car]) >> 8 < nearLimit) {
                  carAction[car] = 7;
                  break;
                } else if ((carY[other] - carY[car]) >> 8 < farLimit) {
                  carAction[car] = 6;
                }
              }
            }
          } else if (carHeading[car] == 10) {
            if (Math.abs(carX[car] - carX[other]) <= 12 << 8) {
              if (carY[car] < carY[other]) {
                if (((carY[other] - carY[car]) >> 8) + 8 < nearLimit) {
                  carAction[car] = 7;
                  break;
                } else if (((carY[other] - carY[car]) >> 8) + 8 < farLimit) {
                  carAction[car] = 6;
                }
              }
            }
          } else if (carHeading[car] >= 11 && carHeading[car] <= 13) {
            if (Math.abs(carY[car] - carY[other]) <= 8 << 8) {
              if (carX[car] > carX[other]) {
                if ((carX[car] - carX[other]) >> 8 < nearLimit) {
                  carAction[car] = 7;
                  break;
                } else if ((carX[car] - carX[other]) >> 8 < farLimit) {
                  carAction[car] = 6;
                }
              }
            }
          } else if (carHeading[car] == 14) {
            if (Math.abs(carX[car] - carX[other]) <= 10 << 8) {
              if (carY[car] > carY[other]) {
                if (((carY[car] - carY[other]) >> 8) + 8 < nearLimit) {
                  carAction[car] = 7;
                  break;
                } else if (((carY[car] - carY[other]) >> 8) + 8 < farLimit) {
                  carAction[car] = 6;
                }
              }
            }
          }
        } else {
          if (Math.abs(carX[car] - carX[other]) <= 8 << 8) {
            if (carY[car] > carY[other]) {
              if ((carY[car] - carY[other]) >> 8 < nearLimit) {
                carAction[car] = 7;
                return;
              } else if ((carY[car] - carY[other]) >> 8 < farLimit) {
                carAction[car] = 6;
              }
            }
          }
        }
      }
    }
  }

  private void updateClock() {
    // clock[0] wraps at 3600 frames. 3600 divides by both 4 and 24, so every % 4 and % 24 test
    // stays in step across the wrap.
    if (++clock[0] >= 3600) {
      clock[0] = 0;
    }

    // Every fourth frame advance the counter and split it into display digits
    if (clock[0] % 4 == 0) {
      clock[1]++;
      // Display digits: clock[1] 754 is 12 minutes 34, so clock[3..6] become 1, 2, 3, 4.
      clock[5] = clock[1] % 60 / 10;
      clock[6] = clock[1] % 60 % 10;
      clock[3] = (clock[1] / 60) / 10;
      clock[4] = (clock[1] / 60) % 10;

      if (clock[1] >= 3600) {
        clock[2]++;
        clock[1] = 0;
      }
    }
  }

  private void resetClock() {
    for (int i = 0; i < 7; i++) {
      clock[i] = 0;
    }
  }

  // Counts on every fourth frame; returns true once each period
  private boolean tickTimer(int timerIndex, int period) {
    // Counting depends only on clock[0]: a call counts when clock[0] is a multiple of 4, so timers
    // run in step with updateClock. While the clock is frozen on such a value, every call counts.
    if (clock[0] % 4 == 0) {
      if (++timers[timerIndex] % period == 0) {
        timers[timerIndex] = 0;
        return true;
      } else if (timerIndex == 1 && timers[1] > 5) {
        if ((Math.abs(light0X - playerX) < 176 && Math.abs(light0Y - playerY) < 176)
            || (Math.abs(light1X - playerX) < 176 && Math.abs(light1Y - playerY) < 176)
            || (Math.abs(light2X - playerX) < 176 && Math.abs(light2Y - playerY) < 176)
            || (Math.abs(light3X - playerX) < 176 && Math.abs(light3Y - playerY) < 176)) {
          playMidi(8, false);
        }
      }
    }
    return false;
  }

    protected void paintScreen(Graphics graphics) {
        // busy wins over every screen while loadMap runs.
        if (busy) {
            paintLoading(graphics);
            return;
        }
        if (gameScreen == 6 || gameScreen == 9) {
            drawLevelCleared(graphics);
            return;
        }
        if (gameScreen == 7) {
            drawLevelFailed(graphics);
            return;
        }
        if (gameScreen == 8) {
            drawContinuePrompt(graphics);
            return;
        }
        if (gameScreen == 4) {
            drawGameOver(graphics);
            return;
        }
        if (gameScreen == 1) {
            drawBriefing(graphics);
            return;
        }
        if (gameScreen == 3) {
            drawResult(graphics);
            return;
        }
        if (gameScreen == 5) {
            drawNameEntry(graphics);
            return;
        }
        if (gameScreen == 2) {
            paintGame(graphics);
        }
    }

    protected void paintGame(Graphics graphics) {
        paintMap(graphics, cameraX, cameraY);
        // The station sign, points and walkers are drawn only in modes with routes: level mode and
        // practice level 1.
        if (nearStation && (gameMode == 1 || gameMode == 0 && practiceLevel == 1)) {
            paintSignal(graphics);
            paintMarks(graphics);
            paintPoints(graphics);
        }
        // The guide arrow needs no stop, a route mode, a goal more than 48 px away on some axis,
        // and all coordinates positive; goalX 0 disables it.
        if (!atStation && (gameMode == 0 && practiceLevel != 2 || gameMode == 1) && (Math.abs(playerX - goalX) > 48 || Math.abs(playerY - goalY) > 48) && goalX > 0 && goalY > 0 && playerX > 0 && playerY > 0) {
            paintArrow(graphics);
        }
        // Cars are drawn after the station marks and before the lights, so the light strips sit on
        // top of the cars.
        paintCars(graphics);
        paintLights(graphics);
        // images[9] is drawn over the map at the top-left, before the status figures.
        graphics.drawImage(images[9], 0, 0, 20);
        // When the bus is type 0, passenger destinations sit in one row of 16 slots. Otherwise
        // they sit in two rows of 8. Slot 5 lands at (66, 12) in the first layout and at (30, 18)
        // in the second.
        if (carType[0] == 0) {
            drawPanel(graphics, 0, 0, 0);
            graphics.setColor(0xFBAF5D);
            graphics.fillRect(170, 2, 3, 27);
        } else {
            drawPanel(graphics, 0, 0, 1);
        }
        for (int slot = 0; slot < 16; slot++) {
            if (carType[0] == 0) {
                if (passengerTo[slot] > 0) {
                    // Colour row is 3 - mood: mood 3 uses row 0 and mood 1 uses row 2.
                    drawDataNums(graphics, 6 + (slot * 12), 12, passengerTo[slot], 2, 3 - passengerMood[slot]);
                }
            } else if (passengerTo[slot] > 0) {
                drawDataNums(graphics, 6 + ((slot / 2) * 12), 6 + ((slot % 2) * 12), passengerTo[slot], 2, 3 - passengerMood[slot]);
            }
        }
        // Speed in whole units as three digits; money as five digits.
        drawDataNums(graphics, 115, 5, carSpeed[0] >> 8, 3, 1);
        drawDataNums(graphics, 112, 19, money[0], 5, 0);
        if (chased) {
            // The chase countdown 20 - timers[0] matches updateChase's tickTimer(0, 20).
            drawDataNums(graphics, 150, 5, 20 - timers[0], 2, 2);
            if (timeTick % 3 == 0) {
                drawRegion(graphics, images[10], 140, 5, 23, 21, 7, 7, 0);
            }
        }
        if (atStation && !chased && timers[2] < 30) {
            // The station wait countdown matches tickTimer(2, 30) in updatePassengers.
            drawDataNums(graphics, 150, 20, 30 - timers[2], 2, 1);
        }
        if (miniMapShown) {
            drawMiniMap(graphics, miniMapX, miniMapY);
        }
        // tip -1 means no tip is showing.
        if (tip > -1) {
            paintTip(graphics);
        }
    }

    private void paintArrow(Graphics graphics) {
        // Straight arrows are used within 48 px on one axis and diagonals otherwise. Each is a 12
        // px tall cell of images[13], placed near the screen edge in the arrow's direction.
        if (Math.abs(playerX - goalX) < 48) {
            if (playerY < goalY) {
                drawRegion(graphics, images[13], 82, 172, 0, 48, 12, 12, 0);
                return;
            }
            drawRegion(graphics, images[13], 82, 56, 0, 0, 12, 12, 0);
            return;
        }
        if (Math.abs(playerY - goalY) < 48) {
            if (playerX > goalX) {
                drawRegion(graphics, images[13], 24, 114, 0, 72, 12, 12, 0);
                return;
            }
            drawRegion(graphics, images[13], 140, 114, 0, 24, 12, 12, 0);
            return;
        }
        if (playerX > goalX) {
            if (playerY > goalY) {
                drawRegion(graphics, images[13], 24, 56, 0, 84, 10, 12, 0);
                return;
            }
            drawRegion(graphics, images[13], 24, 172, 0, 60, 10, 12, 0);
            return;
        }
        if (playerY > goalY) {
            drawRegion(graphics, images[13], 140, 56, 0, 12, 10, 12, 0);
            return;
        }
        drawRegion(graphics, images[13], 140, 172, 0, 36, 10, 12, 0);
    }

    private void paintLoading(Graphics graphics) {
        fillScreen(graphics, 0);
        graphics.setColor(0xFFFFFF);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.drawString("\u4e0b\u8f7d\u5730\u56fe...", 88, 94, 17);
    }

    private void paintTip(Graphics graphics) {
        this.posX = 5;
        this.posY = 38;
        this.lineHeight = 17;
        // Panel type 2 at y 32. Each message is one string split at '&' into 17 px lines starting
        // at (5, 38).
        drawPanel(graphics, 0, 32, 2);
        graphics.setColor(0x00FF00);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (this.tip == 0) {
            drawAllLine(graphics, "\u8f66\u4ece\u9759\u6b62\u5f00&\u59cb\u542f\u52a8\u7684\u65f6&\u5019\uff0c\u8bf7\u5148\u6309&2\u952e\u3002& ", this.posX, this.posY, 20, this.lineHeight);
        } else if (this.tip == 1) {
            drawAllLine(graphics, "\u542f\u52a8\u4e4b\u540e\uff0c&\u8bf7\u63095\u952e\u52a0&\u901f\u3002& ", this.posX, this.posY, 20, this.lineHeight);
        } else if (this.tip == 2) {
            drawAllLine(graphics, "\u524d\u9762\u62d0\u89d2\uff0c&\u8bf7\u63094\u30016\u952e&\u62d0\u5f2f\u3002& ", this.posX, this.posY, 20, this.lineHeight);
        } else if (this.tip == 3) {
            // tipPage picks the page for multi-page tips: 1 shows the first page and 0 the
            // second.
            if (this.tipPage == 1) {
                drawAllLine(graphics, "\u524d\u65b9\u4eba\u884c\u6a2a&\u9053\uff0c\u8bf7\u63098&\u952e\u51cf\u901f\u3002& ", this.posX, this.posY, 20, this.lineHeight);
            } else if (this.tipPage == 0) {
                drawAllLine(graphics, "\u5982\u679c\u524d\u9762\u662f&\u7ea2\u706f\uff0c\u8bf7\u6309&0\u952e\u5239\u8f66\uff0c&\u5982\u679c\u662f\u7eff\u706f\uff0c&\u53ef\u4ee5\u901a\u884c\u3002& ", this.posX, this.posY, 20, this.lineHeight);
            }
        } else if (this.tip == 4) {
            if (this.tipPage == 1) {
                drawAllLine(graphics, "\u524d\u65b9\u8f66\u7ad9\uff0c&\u8bf7\u51cf\u901f\u5e76\u6162&\u6162\u9760\u8fb9\uff0c\u51cf&\u901f\u8bf7\u63098\u952e\u3002& ", this.posX, this.posY, 20, this.lineHeight);
            } else if (this.tipPage == 0) {
                drawAllLine(graphics, "\u5728\u901f\u5ea6\u4e3a30&\u4e4b\u540e\u7684\u5239\u8f66\uff0c&\u4e0d\u4f1a\u4ea7\u751f\u4e0d&\u826f\u5f71\u54cd\u3002\u5239&\u8f66\u8bf7\u63090\u952e\u3002& ", this.posX, this.posY, 20, this.lineHeight);
            }
        } else if (this.tip == 5) {
            drawAllLine(graphics, "\u8f66\u5b50\u9760\u7ad9\uff0c&\u8bf7\u63099\u952e\u6253&\u5f00\u8f66\u95e8\uff0c\u4ee5&\u4fbf\u4e58\u5ba2\u4e0a\u4e0b&\u8f66\u3002& ", this.posX, this.posY, 20, this.lineHeight);
        } else if (this.tip == 6) {
            drawAllLine(graphics, "\u8bf7\u5148\u63099\u952e&\u5173\u8f66\u95e8\u3002& ", this.posX, this.posY, 20, this.lineHeight);
        } else if (this.tip == 7) {
            drawAllLine(graphics, "\u6309#\u952e\u67e5\u770b&\u5c0f\u5730\u56fe\u3002& ", this.posX, this.posY, 20, this.lineHeight);
        } else if (this.tip == 8) {
            drawAllLine(graphics, "\u65b9\u5411\u4e0d\u5bf9\uff0c&\u8bf7\u5f80\u56de\u8d70\u3002&\u67e5\u770b\u8def\u7ebf\uff0c&\u8bf7\u6309#\u952e\u67e5&\u770b\u5c0f\u5730\u56fe\u3002& ", this.posX, this.posY, 20, this.lineHeight);
        } else if (this.tip == 9) {
            drawAllLine(graphics, "\u8bf7\u6309\u7167\u5148\u524d&\u6b65\u9aa4\u505c\u9760\u7ad9&\u70b92\uff0c\u653e\u4e58&\u5ba2\u4e0b\u8f66\u3002& ", this.posX, this.posY, 20, this.lineHeight);
        } else if (this.tip == 10) {
            if (this.tipPage == 1) {
                drawAllLine(graphics, "\u4f60\u8fdd\u53cd\u4e86\u4ea4&\u901a\u89c4\u5219\uff0c\u5728&\u8b66\u94c3\u54cd\u8d77\u4e4b&\u540e\uff0c\u4f1a\u6709\u8b66&\u8f66\u902e\u6355\u4f60\uff0c& ", this.posX, this.posY, 20, this.lineHeight);
            } else if (this.tipPage == 0) {
                drawAllLine(graphics, "\u4f60\u5fc5\u987b\u572820&\u79d2\u5185\u9003\u907f\u4ed6&\u4eec\u7684\u8ffd\u6355\uff0c&\u597d\u8fd0~& ", this.posX, this.posY, 20, this.lineHeight);
            }
        } else if (this.tip == 11) {
            drawAllLine(graphics, "\u606d\u559c\u901a\u8fc7\u7ec3&\u4e60\u51731\uff01& ", this.posX, this.posY, 20, this.lineHeight);
        } else if (this.tip == 12) {
            drawAllLine(graphics, "\u606d\u559c\u901a\u8fc7\u7ec3&\u4e60\u51732\uff01& ", this.posX, this.posY, 20, this.lineHeight);
        } else if (this.tip == 13) {
            drawAllLine(graphics, "\u6210\u529f\u7529\u6389\u8b66&\u8f66\uff0c\u606d\u559c\u901a&\u8fc7\u7ec3\u4e60\u51733\uff01& ", this.posX, this.posY, 20, this.lineHeight);
        } else if (this.tip == 14) {
            drawAllLine(graphics, "\u5728\u672c\u5173\u5361\u4e2d&\u4e0d\u80fd\u901a\u8fc7\u6b64&\u8def\u3002& ", this.posX, this.posY, 20, this.lineHeight);
        } else if (this.tip == 15) {
            drawAllLine(graphics, "\u4f60\u8fdd\u53cd\u4e86\u4ea4&\u901a\u89c4\u5219\uff0c\u7f5a&\u6b3e50\u5143\u3002& ", this.posX, this.posY, 20, this.lineHeight);
        }
        // A page marker shows while more pages follow.
        if (this.tipPage > 0) {
            drawRegion(graphics, images[10], this.posX + 60, this.posY + (this.lineHeight * 5) + 1, 23, 52, 3, 5, 0);
        }
    }

    private void paintMap(Graphics graphics, int x, int y) {
        // Start cell and sub-tile offset relative to the room. A camera 37 px into the room gives
        // startCol 2 and offsetX -5, and a nonzero offset adds a twelfth column so the 176 px view
        // stays covered.
        this.startRow = (y - map[this.room][1]) >> 4;
        this.startCol = (x - map[this.room][0]) >> 4;
        this.offsetX = -((x - map[this.room][0]) & 15);
        this.offsetY = -((y - map[this.room][1]) & 15);
        this.endRow = this.startRow + 11 + (this.offsetY == 0 ? 0 : 1);
        this.endCol = this.startCol + 11 + (this.offsetX == 0 ? 0 : 1);
        int py = this.offsetY;
        for (int row = this.startRow; row < this.endRow; row++) {
            int px = this.offsetX;
            for (int col = this.startCol; col < this.endCol; col++) {
                if (row < this.dirtyTop || row >= this.dirtyBottom || col < this.dirtyLeft || col >= this.dirtyRight) {
                    // Map cells start after an 8-byte header and take two bytes each: tile id,
                    // then frame byte. For row 3, col 5 and tileMapWidth 40, idx = 8 + (125 << 1) =
                    // 258.
                    int idx = 8 + ((row * this.tileMapWidth + col) << 1);
                    int tile;
                    // Tile ids are compacted to image indexes: ids above 3 drop 2, and results
                    // above 9 drop 2 more. Example: id 12 becomes 10, then 8, drawn from
                    // images[37]; id 4 becomes 2.
                    if ((tile = this.tileMap[idx]) > 3) {
                        tile -= 2;
                    }
                    if (tile > 9) {
                        tile -= 2;
                    }
                    // The second cell byte times 16 picks the source column. Rows are drawn from
                    // screen y 32 down.
                    drawRegion(graphics, this.images[29 + tile], 0 + px, 32 + py, this.tileMap[idx + 1] * 16, 0, 16, 16, 0);
                    // For tile 2, the low two bits of the frame byte pick which of the four corner
                    // anchors this cell sets. The camera (cameraX, cameraY) is added back so
                    // anchors are kept in world pixels. paintLights subtracts it again.
                    if (tile == 2 && (this.tileMap[idx + 1] & 3) == 0) {
                        this.light0X = this.cameraX + px;
                        this.light0Y = this.cameraY + py;
                    }
                    if (tile == 2 && (this.tileMap[idx + 1] & 3) == 3) {
                        this.light1X = this.cameraX + px + 16;
                        this.light1Y = this.cameraY + py;
                    }
                    if (tile == 2 && (this.tileMap[idx + 1] & 3) == 2) {
                        this.light2X = this.cameraX + px + 16;
                        this.light2Y = this.cameraY + py + 16;
                    }
                    if (tile == 2 && (this.tileMap[idx + 1] & 3) == 1) {
                        this.light3X = this.cameraX + px;
                        this.light3Y = this.cameraY + py + 16;
                    }
                }
                px += 16;
            }
            py += 16;
        }
        this.dirtyTop = this.startRow;
        this.dirtyLeft = this.startCol;
        this.dirtyBottom = this.endRow;
        this.dirtyBottom = this.endCol;
        if (this.offsetY != 0) {
            this.dirtyTop++;
            this.dirtyBottom--;
        }
        if (this.offsetX != 0) {
            this.dirtyLeft++;
            this.dirtyRight--;
        }
        this.drawnCameraX = x;
        this.drawnCameraY = y;
    }

    private void paintCars(Graphics graphics) {
        for (int idx = 0; idx < 12; idx++) {
            if (this.carType[idx] != -1) {
                // carType holds the object's type, used as a row of carValue, and -1 marks an
                // empty slot. carX and carY hold world x and y in 8.8 fixed point.
                int size = carValue[this.carType[idx]][0];
                // Centres the sprite on its position. For carX 0x1400 (20 px), camera 0 and
                // size 16, sx = 20 - 8 = 12.
                int sx = 0 + (this.carX[idx] >> 8) - this.cameraX - (size >> 1);
                int sy = 32 + (this.carY[idx] >> 8) - this.cameraY - (size >> 1);
                // Sprites whose top-left lies outside -30..206 on either axis are skipped.
                if (sx > -30 && sx < 206 && sy > -30 && sy < 206) {
                    switch (this.carType[idx]) {
                        case 0:
                        case 1:
                            paintBus(graphics, sx, sy, this.carHeading[idx], this.carType[idx]);
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            paintCarSprite(graphics, sx, sy, this.carHeading[idx], this.carType[idx] - 2, size);
                            break;
                    }
                }
            }
        }
    }

    private void paintBus(Graphics graphics, int x, int y, int sprite, int kind) {
        if (kind == 0) {
            // Heading picks a frame stacked down the strip: 16 px frames from images[0] for type
            // 0.
            drawRegion(graphics, images[0], x, y, 0, sprite * 16, 16, 16, 0);
            return;
        }
        // Strip frame sizes match carValue widths: 16 px for type 0, 22 px for type 1.
        drawRegion(graphics, images[1], x, y, 0, sprite * 22, 22, 22, 0);
    }

    private void paintCarSprite(Graphics graphics, int x, int y, int heading, int kind, int size) {
        // carType 2..5 draw from images[2..5], with frames size px square stacked down by heading.
        drawRegion(graphics, images[2 + kind], x, y, 0, heading * size, size, size, 0);
    }

    private void paintLights(Graphics graphics) {
        // A zero anchor counts as unset. lightPhase alternates between the two 7-pixel frames of
        // each corner strip.
        if (this.light0X > 0 && this.light0Y > 0) {
            if (!this.lightPhase) {
                drawRegion(graphics, images[21], 0 + this.light0X - this.cameraX + 8, 32 + this.light0Y - this.cameraY - 8, 7, 0, 7, 24, 0);
            } else {
                drawRegion(graphics, images[21], 0 + this.light0X - this.cameraX + 8, 32 + this.light0Y - this.cameraY - 8, 0, 0, 7, 24, 0);
            }
        }
        if (this.light1X > 0 && this.light1Y > 0) {
            if (!this.lightPhase) {
                drawRegion(graphics, images[20], 0 + this.light1X - this.cameraX + 8 - 24, 32 + this.light1Y - this.cameraY + 8, 0, 0, 24, 7, 0);
            } else {
                drawRegion(graphics, images[20], 0 + this.light1X - this.cameraX + 8 - 24, 32 + this.light1Y - this.cameraY + 8, 0, 7, 24, 7, 0);
            }
        }
        if (this.light2X > 0 && this.light2Y > 0) {
            if (!this.lightPhase) {
                drawRegion(graphics, images[19], 0 + this.light2X - this.cameraX - 8 - 7, 32 + this.light2Y - this.cameraY + 8 - 24, 7, 0, 7, 24, 0);
            } else {
                drawRegion(graphics, images[19], 0 + this.light2X - this.cameraX - 8 - 7, 32 + this.light2Y - this.cameraY + 8 - 24, 0, 0, 7, 24, 0);
            }
        }
        if (this.light3X > 0 && this.light3Y > 0) {
            if (!this.lightPhase) {
                drawRegion(graphics, images[22], 0 + this.light3X - this.cameraX - 8, 32 + this.light3Y - this.cameraY - 8 - 7, 0, 0, 24, 7, 0);
            } else {
                drawRegion(graphics, images[22], 0 + this.light3X - this.cameraX - 8, 32 + this.light3Y - this.cameraY - 8 - 7, 0, 7, 24, 7, 0);
            }
        }
    }

    private void paintSignal(Graphics graphics) {
        int x = 0 + this.signX - this.cameraX;
        int y = 32 + this.signY - this.cameraY;
        // stationSide 0 to 3 selects images 23 to 26. Any other value draws no signal.
        switch (this.stationSide) {
            case 0:
                drawFullPic(graphics, images[23], x, y, 3, 0);
                return;
            case 1:
                drawFullPic(graphics, images[24], x, y, 3, 0);
                return;
            case 2:
                drawFullPic(graphics, images[25], x, y, 3, 0);
                return;
            case 3:
                drawFullPic(graphics, images[26], x, y, 3, 0);
                return;
            default:
                return;
        }
    }

    private void paintPoints(Graphics graphics) {
        // Even counts draw at (alightingX, boardingY) and odd counts at (boardingX, alightingY).
        switch (this.stationSide) {
            case 0:
                int x = 0 + this.alightingX - this.cameraX;
                int y = 32 + this.boardingY - this.cameraY;
                drawFullPic(graphics, this.images[15], x, y, 3, 0);
                return;
            case 1:
                x = 0 + this.boardingX - this.cameraX;
                y = 32 + this.alightingY - this.cameraY;
                drawFullPic(graphics, this.images[16], x, y, 3, 0);
                return;
            case 2:
                x = 0 + this.alightingX - this.cameraX;
                y = 32 + this.boardingY - this.cameraY;
                drawFullPic(graphics, this.images[17], x, y, 3, 0);
                return;
            case 3:
                x = 0 + this.boardingX - this.cameraX;
                y = 32 + this.alightingY - this.cameraY;
                drawFullPic(graphics, this.images[18], x, y, 3, 0);
                return;
            default:
                return;
        }
    }

    private void paintMarks(Graphics graphics) {
        // Dots mark the boarding point while someone waits and the drop point after a delivery.
        // The walking figures are drawn after them.
        if (this.walkerMark[0] == 1) {
            int x = 0 + this.boardingX - this.cameraX - 2;
            int y = 32 + this.boardingY - this.cameraY - 2;
            drawRegion(graphics, this.images[14], x, y, 0, 0, 4, 4, 0);
        }
        // Walker 0's mark shows only while passengers is below capacity.
        if (this.passengers < this.capacity && this.walkerActive[0] == 1) {
            int x = 0 + this.walkerX[0] - this.cameraX - 2;
            int y = 32 + this.walkerY[0] - this.cameraY - 2;
            drawRegion(graphics, this.images[14], x, y, this.walkerFacing[0] * 4, this.walkerFrame[0] * 4, 4, 4, 0);
        }
        if (this.walkerMark[1] == 1) {
            int x = 0 + this.alightingX - this.cameraX - 2;
            int y = 32 + this.alightingY - this.cameraY - 2;
            drawRegion(graphics, this.images[14], x, y, 0, 0, 4, 4, 0);
        }
        if (this.walkerActive[1] == 1) {
            int x = 0 + this.walkerX[1] - this.cameraX - 2;
            int y = 32 + this.walkerY[1] - this.cameraY - 2;
            drawRegion(graphics, this.images[14], x, y, this.walkerFacing[0] * 4, this.walkerFrame[0] * 4, 4, 4, 0);
        }
    }

    private void drawPanel(Graphics g, int x, int y, int bgType)
    {
        switch (bgType) {
            // Type 0 is one 13 px status strip for the one-row passenger layout and type 1 is two
            // strips for two rows. Type 2 is the message box, 3 a box with three 15 px rows, 4 a
            // box with four 12 px rows for the score table, and 5 a page frame.
            case 0:
                drawRegion(g, images[7], x, y + 9, 0, 13, 99, 13, 0);
                break;
            case 1:
                drawRegion(g, images[7], x, y + 3, 0, 13, 99, 13, 0);
                drawRegion(g, images[7], x, y + 16, 0, 14, 99, 12, 0);
                break;
            case 2:
            {
                int bw = 68;
                int bh = 102;
                g.setColor(0);
                g.fillRect(x + 2, y + 1, bw, bh);
                g.setColor(0x00FFFFFF);
                g.drawLine(x + 2, y + 2, x + 2 + bw, y + 2);
                g.drawLine(x + 2, y + 1 + bh - 3, x + 2 + bw, y + 1 + bh - 3);
                g.setColor(0x00ADAD9C);
                g.drawLine(x + 2, y + 3, x + 2 + bw, y + 3);
                g.drawLine(x + 2, y + 1 + bh - 2, x + 2 + bw, y + 1 + bh - 2);
                drawRegion(g, images[8], x - 1, y, 14, 0, 5, 103, 0);
                drawRegion(g, images[8], x + bw + 1, y, 19, 0, 8, 103, 0);
                drawRegion(g, images[8], x - 1, y + bh - 59, 14, 43, 5, 60, 0);
                drawRegion(g, images[8], x + bw + 1, y + bh - 59, 19, 43, 8, 60, 0);
                // carType[0] selects which of the two 2x7 cells of images[7] is drawn beside the
                // frame.
                if (carType[0] == 0)
                    drawRegion(g, images[7], x + bw + 5, y + 3, 99, 13, 2, 7, 0);
                else
                    drawRegion(g, images[7], x + bw + 5, y + 3, 99, 20, 2, 7, 0);
                break;
            }
            case 3:
                g.setColor(0);
                g.fillRect(x + 1, y + 8, 102, 44);
                g.setColor(0x00FFFFFF);
                g.drawLine(x + 2, y + 8, x + 2, y + 8 + 44);
                g.drawLine(x + 2 + 98, y + 8, x + 2 + 98, y + 8 + 44);
                g.setColor(0x00ADAD9C);
                g.drawLine(x + 3, y + 8, x + 3, y + 8 + 44);
                g.drawLine(x + 3 + 98, y + 8, x + 3 + 98, y + 8 + 44);
                drawRegion(g, images[7], x, y, 0, 0, 103, 8, 0);
                drawRegion(g, images[7], x, y + 52, 0, 8, 103, 5, 0);
                drawRegion(g, images[7], x, y + 7, 0, 13, 99, 1, 0);
                drawRegion(g, images[7], x, y + 7 + 15, 0, 13, 99, 1, 0);
                drawRegion(g, images[7], x, y + 7 + 30, 0, 13, 99, 1, 0);
                drawRegion(g, images[7], x, y + 7 + 45, 0, 13, 99, 1, 0);
                break;
            case 4:
                g.setColor(0);
                g.fillRect(x + 1, y + 8, 102, 47);
                g.setColor(0x00FFFFFF);
                g.drawLine(x + 2, y + 8, x + 2, y + 8 + 47);
                g.drawLine(x + 2 + 98, y + 8, x + 2 + 98, y + 8 + 47);
                g.setColor(0x00ADAD9C);
                g.drawLine(x + 3, y + 8, x + 3, y + 8 + 47);
                g.drawLine(x + 3 + 98, y + 8, x + 3 + 98, y + 8 + 47);
                drawRegion(g, images[7], x, y, 0, 0, 103, 8, 0);
                drawRegion(g, images[7], x, y + 55, 0, 8, 103, 5, 0);
                drawRegion(g, images[7], x, y + 7, 0, 13, 99, 1, 0);
                drawRegion(g, images[7], x, y + 7 + 12, 0, 13, 99, 1, 0);
                drawRegion(g, images[7], x, y + 7 + 24, 0, 13, 99, 1, 0);
                drawRegion(g, images[7], x, y + 7 + 36, 0, 13, 99, 1, 0);
                drawRegion(g, images[7], x, y + 7 + 48, 0, 13, 99, 1, 0);
                break;
            case 5:
            {
                // The width is the screen minus both margins: 176 - 32 = 144. The height follows
                // softKeyTop, so the default softKeyTop 193 gives 139. Each side column is drawn as a top
                // piece plus a 60-pixel lower piece placed at height - 59. Together they cover
                // heights above 103.
                int margin = 14;
                int width = GAME_WIDTH - 2 * (margin + 2);
                int height = softKeyTop - 54;
                g.setColor(0);
                g.fillRect(margin + 2, y + 1, width, height);
                g.setColor(0x00FFFFFF);
                g.drawLine(margin + 2, y + 2, margin + 2 + width, y + 2);
                g.drawLine(margin + 2, y + 1 + height - 3, margin + 2 + width, y + 1 + height - 3);
                g.setColor(0x00ADAD9C);
                g.drawLine(margin + 2, y + 3, margin + 2 + width, y + 3);
                g.drawLine(margin + 2, y + 1 + height - 2, margin + 2 + width, y + 1 + height - 2);
                drawRegion(g, images[8], margin - 1, y, 14, 0, 5, 103, 0);
                drawRegion(g, images[8], margin + width + 1, y, 19, 0, 8, 103, 0);
                drawRegion(g, images[8], margin - 1, y + height - 59, 14, 43, 5, 60, 0);
                drawRegion(g, images[8], margin + width + 1, y + height - 59, 19, 43, 8, 60, 0);
                break;
            }
            default:
                break;
        }
    }

    // 小地图：x、y 为地图像素坐标
    private void drawMiniMap(Graphics g, int x, int y)
    {
        // Mini-map cells are 8 px: 14 cover the 112 px window, plus one when the view is not
        // cell-aligned.
        startRow = y >> 3;
        startCol = x >> 3;
        offsetX = -(x & 7);
        offsetY = -(y & 7);
        endRow = startRow + 14 + (offsetY == 0 ? 0 : 1);
        endCol = startCol + 14 + (offsetX == 0 ? 0 : 1);
        posX = 0;
        posY = 32;
        // clear BG
        for (int row = 0; row < 10; row++)
            for (int col = 0; col < 11; col++)
                drawRegion(g, images[79], posX + col * 16, posY + row * 16, 0, 0, 16, 16, 0);

        posX = 32;
        posY = 54;
        g.setClip(posX, posY, 112, 112);
        int drawY = offsetY;
        for (int row = startRow; row < endRow; row++)
        {
            int drawX = offsetX;
            for (int col = startCol; col < endCol; col++)
            {
                // 每格两字节：图块行、图块列，前8字节为头部
                int index = 8 + (row * miniMapWidth + col << 1);
                byte tileRow;
                if ((tileRow = miniMapData[index]) > -1)
                {
                    drawRegion(g, images[27], posX + drawX, posY + drawY, miniMapData[index + 1] << 3, tileRow << 3, 8, 8, 0);
                }
                drawX += 8;
            }
            drawY += 8;
        }
        for (int t = 1; t < lastStation + 1; t++)
        {
            int markState;
            if (stationData[t * 7 + 6] == 1)
            {
                markState = 1;
            }
            else
            {
                // The next target, currentStation + 1, is shown as state 2 only on even timeTick
                // values. The last target always shows as state 3 unless its byte 6 is 1.
                markState = 0;
                if (currentStation < lastStation && currentStation + 1 == t && timeTick % 2 == 0)
                    markState = 2;
                if (t == lastStation)
                    markState = 3;
            }
            // Station position in mini-map units is world pixel / 16 minus the view origin.
            // Example: a station at world x 1600 with miniMapX 40 lands at 60.
            int tX = (map[stationData[t * 7]][0] + stationData[t * 7 + 1] * 16) / 16 - miniMapX;
            int tY = (map[stationData[t * 7]][1] + stationData[t * 7 + 2] * 16) / 16 - miniMapY;
            if (tX - 1 > 0 && tX - 1 < 112 && tY - 1 > 0 && tY - 1 < 112)
            {
                if (markState == 0)
                    g.setColor(0xFF0000);
                else if (markState == 1)
                    g.setColor(0xFFFFFF);
                else if (markState == 2)
                    g.setColor(0x00FF00);
                else if (markState == 3)
                    g.setColor(0xFFCE39);
                g.fillRect(posX + tX - 2, posY + tY - 2, 4, 4);
                drawDataNums(g, posX + tX + 3, posY + tY - 3, t, 2, 2);
            }
            // The player box is drawn once per target inside this loop. When lastStation is 0, it
            // is not drawn at all.
            int pX = playerX / 16 - miniMapX;
            int pY = playerY / 16 - miniMapY;
            g.setColor(0xFFFFFF);
            g.drawRect(posX + pX - 4, posY + pY - 4, 8, 8);
            g.setColor(0x00FF00);
            g.fillRect(posX + pX - 1, posY + pY - 1, 3, 3);
        }
        g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
        posY = 20;
        g.setColor(0x808080);
        g.fillRect(0, GAME_HEIGHT - posY, GAME_WIDTH, posY);
        g.setColor(0);
        g.drawLine(0, GAME_HEIGHT - posY, GAME_WIDTH, GAME_HEIGHT - posY);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString("返回请按#键", 88, GAME_HEIGHT - posY + 2, Graphics.TOP | Graphics.HCENTER);
    }

    private void drawBriefing(Graphics g)
    {
        paintGame(g);
        drawPanel(g, 37, 90, 3);
        g.setColor(0x00FF00);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        // gameMode 1 shows level, targetMoney and entryFee. Any other mode shows three fixed
        // image rows plus practiceLevel + 1.
        if (gameMode == 1)
        {
            posX = 56;
            posY = 99;
            drawRegion(g, images[11], posX, posY, 0, 0, 28, 12, 0);
            drawRegion(g, images[11], posX, posY + 15, 28, 0, 28, 12, 0);
            drawRegion(g, images[11], posX, posY + 30, 0, 12, 28, 12, 0);
            drawDataNums(g, posX + 34, posY + 3, level + 1, 1, 0);
            drawDataNums(g, posX + 34, posY + 3 + 15, targetMoney, 5, 0);
            drawRegion(g, images[10], posX + 34 + 26, posY + 3 + 15, 17, 21, 5, 7, 0);
            drawDataNums(g, posX + 34, posY + 3 + 30, entryFee, 5, 0);
            drawRegion(g, images[10], posX + 34 + 26, posY + 3 + 30, 17, 21, 5, 7, 0);
            return;
        }
        posX = 50;
        posY = 99;
        drawRegion(g, images[11], posX, posY, 0, 24, 78, 12, 0);
        drawRegion(g, images[11], posX, posY + 15, 0, 36, 78, 12, 0);
        drawRegion(g, images[11], posX, posY + 30, 0, 48, 78, 12, 0);
        drawDataNums(g, posX + 46, posY + 3, practiceLevel + 1, 1, 0);
    }

    private void drawResult(Graphics g)
    {
        paintGame(g);
        posX = 88;
        posY = 120;
        drawPanel(g, posX - 51, posY - 30, 3);
        g.setColor(0x00FF00);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Three labelled rows: level, target money and money reached, each sum followed by a mark
        // from images[10].
        drawRegion(g, images[11], posX - 32, posY - 21, 0, 0, 28, 12, 0);
        drawRegion(g, images[11], posX - 32, posY - 21 + 15, 28, 0, 28, 12, 0);
        drawRegion(g, images[11], posX - 32, posY - 21 + 30, 28, 12, 28, 12, 0);
        // 数据
        drawDataNums(g, posX + 2, posY - 18, level + 1, 1, 0);
        drawDataNums(g, posX + 2, posY - 18 + 15, targetMoney, 5, 0);
        drawRegion(g, images[10], posX + 2 + 26, posY - 18 + 15, 17, 21, 5, 7, 0);
        drawDataNums(g, posX + 2, posY - 18 + 30, money[0], 5, 0);
        drawRegion(g, images[10], posX + 2 + 26, posY - 18 + 30, 17, 21, 5, 7, 0);
    }

    // 输入名字界面
    private void drawNameEntry(Graphics g)
    {
        paintGame(g);
        posX = 88;
        posY = 120;
        drawOutstr(g, "输入名字", posX, posY - 52, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 0xFFFF00, Graphics.TOP | Graphics.HCENTER);
        drawOutstr(g, "删除请按0键", posX, posY - 7 + 4, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xFFFF00, Graphics.TOP | Graphics.HCENTER);
        // 方框
        drawBanner(g, "", posX, posY - 20, 0x00FF00, 40);
        drawRegion(g, images[12], posX - 17, posY - 20 - 6, 0, 0, 6, 12, 0);
        drawRegion(g, images[12], posX + 11, posY - 20 - 6, 6, 0, 6, 12, 0);
        if (timeTick % 3 == 0)
        {
            g.setColor(0x00FF00);
            g.drawLine(posX - 5, posY - 20 + 4, posX + 4, posY - 20 + 4);
        }
        // 当前选择的字符
        drawRegion(g, images[10], posX - 3, posY - 20 - 3, menuIndex % 6 * 5, 28 + menuIndex / 6 * 6, 5, 6, 0);
        // 方框
        drawBanner(g, "", posX, posY + 26, 0x00FF00, 78);
        g.setColor(0x00FF00);
        g.drawLine(posX - 20, posY + 26 + 4, posX - 20 + 9, posY + 26 + 4);
        g.drawLine(posX - 20 + 16, posY + 26 + 4, posX - 20 + 16 + 9, posY + 26 + 4);
        g.drawLine(posX - 20 + 32, posY + 26 + 4, posX - 20 + 32 + 9, posY + 26 + 4);
        // 输入显示
        for (int i = 0; i < optionSelection; i++)
        {
            drawRegion(g, images[10], posX - 20 + 2 + i * 16, posY + 26 - 3, nameLetters[i] % 6 * 5, 28 + nameLetters[i] / 6 * 6, 5, 6, 0);
        }
    }

    protected void drawLevelCleared(Graphics g)
    {
        paintGame(g);
        posX = 88;
        posY = 120;
        // In gameMode 0 no banner is drawn. Only tip is set, to 11 + practiceLevel, and the
        // text restarts at offset 0.
        if (gameMode == 0)
        {
            // 下一个文本
            tip = 11 + practiceLevel;
            tipPage = 0;
            return;
        }
        else if (gameScreen == 6)
            drawBanner(g, "闯关成功", posX, posY - 6, 0x00FF00, 78);
        else
            drawBanner(g, "大功告成", posX, posY - 6, 0x00FF00, 78);
    }

    protected void drawLevelFailed(Graphics g)
    {
        paintGame(g);
        posX = 88;
        posY = 120;
        drawBanner(g, "闯关失败", posX, posY - 6, 0x00FF00, 78);
    }

    protected void drawContinuePrompt(Graphics g)
    {
        paintGame(g);
        posX = 88;
        posY = 120;
        drawBanner(g, "继续游戏", posX, posY - 24, 0x00FF00, 78);

        // optionSelection is the choice from handleKey screen 8: 0 continues, 1 goes to the title.
        if (optionSelection == 0)
        {
            drawBanner(g, "是", posX - 15, posY + 7, 0x00FF00, 40);
            drawBanner(g, "否", posX + 15, posY + 18, 0xA8A898, 40);
        }
        else
        {
            drawBanner(g, "是", posX - 15, posY + 7, 0xA8A898, 40);
            drawBanner(g, "否", posX + 15, posY + 18, 0x00FF00, 40);
        }
    }

    protected void drawGameOver(Graphics g)
    {
        paintGame(g);
        posX = 88;
        posY = 120;
        drawBanner(g, "游戏结束", posX, posY - 6, 0x00FF00, 78);
    }

    private void drawBanner(Graphics g, String s, int x, int y, int c, int w)
    {
        g.setColor(0);
        g.fillRect(x - w / 2 + 13, y - 10, w - 26, 20);
        g.setColor(0x00FFFFFF);
        g.drawLine(x - w / 2 + 13, y - 9, x + w / 2 - 13, y - 9);
        g.drawLine(x - w / 2 + 13, y + 7, x + w / 2 - 13, y + 7);
        g.setColor(0x00848484);
        g.drawLine(x - w / 2 + 13, y - 8, x + w / 2 - 13, y - 8);
        g.drawLine(x - w / 2 + 13, y + 8, x + w / 2 - 13, y + 8);

        drawRegion(g, images[6], x - w / 2, y - 10, 0, 0, 13, 20, 0);
        drawRegion(g, images[6], x + w / 2 - 13, y - 10, 13, 0, 13, 20, 0);

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(c);
        g.drawString(s, x, y - 7 + 1, Graphics.TOP | Graphics.HCENTER);
    }

    // 用数字图片画 digits 位数字，row 为数字图片的行
    protected void drawDataNums(Graphics g, int atX, int atY, int datNum, int digits, int row)
    {
        // Each digit is a 3x7 cell of images[10] at source x digit * 3, with row picking the
        // colour row, and digits sit 4 px apart. Example: 5 digits of 1250 show 0, 1, 2, 5, 0.
        if (digits == 1)
            drawRegion(g, images[10], atX, atY, datNum * 3, row * 7, 3, 7, 0);
        else if (digits == 2)
        {
            drawRegion(g, images[10], atX, atY, datNum / 10 * 3, row * 7, 3, 7, 0);
            drawRegion(g, images[10], atX + 4, atY, datNum % 10 * 3, row * 7, 3, 7, 0);
        }
        else if (digits == 3)
        {
            drawRegion(g, images[10], atX, atY, datNum / 100 * 3, row * 7, 3, 7, 0);
            drawRegion(g, images[10], atX + 4, atY, datNum % 100 / 10 * 3, row * 7, 3, 7, 0);
            drawRegion(g, images[10], atX + 8, atY, datNum % 100 % 10 * 3, row * 7, 3, 7, 0);
        }
        else if (digits == 4)
        {
            drawRegion(g, images[10], atX, atY, datNum / 1000 * 3, row * 7, 3, 7, 0);
            drawRegion(g, images[10], atX + 4, atY, datNum % 1000 / 100 * 3, row * 7, 3, 7, 0);
            drawRegion(g, images[10], atX + 8, atY, datNum % 1000 % 100 / 10 * 3, row * 7, 3, 7, 0);
            drawRegion(g, images[10], atX + 12, atY, datNum % 1000 % 100 % 10 * 3, row * 7, 3, 7, 0);
        }
        else if (digits == 5)
        {
            drawRegion(g, images[10], atX, atY, datNum / 10000 * 3, row * 7, 3, 7, 0);
            drawRegion(g, images[10], atX + 4, atY, datNum % 10000 / 1000 * 3, row * 7, 3, 7, 0);
            drawRegion(g, images[10], atX + 8, atY, datNum % 10000 % 1000 / 100 * 3, row * 7, 3, 7, 0);
            drawRegion(g, images[10], atX + 12, atY, datNum % 10000 % 1000 % 100 / 10 * 3, row * 7, 3, 7, 0);
            drawRegion(g, images[10], atX + 16, atY, datNum % 10000 % 1000 % 100 % 10 * 3, row * 7, 3, 7, 0);
        }
    }

    private void drawTimeNums(Graphics g, int atX, int atY, int datNum)
    {
        // The time is laid out as three two-digit fields: datNum / 10000, then (datNum % 10000)
        // / 100, then datNum % 100. For example, 105042 shows as 10:50:42.
        drawDataNums(g, atX, atY, datNum / 10000, 2, 0);
        drawRegion(g, images[10], atX + 8, atY, 22, 21, 1, 7, 0);
        drawDataNums(g, atX + 10, atY, datNum % 10000 / 100, 2, 0);
        drawRegion(g, images[10], atX + 18, atY, 22, 21, 1, 7, 0);
        drawDataNums(g, atX + 20, atY, datNum % 100, 2, 0);
    }

    /**
     * 画图片(splitPic)
     * 
     * @param g
     *            Graphics
     * @param img
     *            Image
     * @param dx
     *            int
     * @param dy
     *            int
     * @param sx
     *            int 从原图截取信息的x坐标
     * @param sy
     *            int 从原图截取信息的y坐标
     * @param w
     *            int 截取信息的宽度
     * @param h
     *            int 截取信息的高度
     * @param trans
     *            int 原图片变换
     */
    private void drawRegion(Graphics g, Image img, int dx, int dy,
                             int sx, int sy, int w, int h, int trans)
    {
        // Clips to the destination and draws the whole image shifted by (-sx, -sy), so only the w
        // x h cell at (sx, sy) shows. The full-screen clip is restored afterwards.
        g.setClip(dx, dy, w, h);
        g.drawImage(img, dx - sx, dy - sy, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
    }

    /**
     * 画全屏图片
     * 
     * @param g
     *            Graphics
     * @param img
     *            Image
     * @param dx
     *            int
     * @param dy
     *            int
     * @param anchor
     *            int
     */
    private void drawFullPic
            (Graphics g, Image img, int dx, int dy, int anchor, int trans)
    {
        g.drawImage(img, dx, dy, anchor);
    }

    // 用单色填满整个屏幕
    protected void fillScreen(Graphics g, int color)
    {
        // The clip is reset first so the fill covers the whole screen, whatever a previous draw
        // left.
        g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
        g.setColor(color);
        g.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
    }

    /**
     * 画带黑色描边的文字
     */
    protected void drawOutstr(Graphics g, String str, int x, int y, Font f, int txtcolor, int anchor)
    {
        g.setFont(f);
        // Four black copies offset by 1 px on each side form the outline, then the text is drawn
        // on top in txtcolor.
        g.setColor(0);
        g.drawString(str, x - 1, y, anchor);
        g.drawString(str, x + 1, y, anchor);
        g.drawString(str, x, y - 1, anchor);
        g.drawString(str, x, y + 1, anchor);
        g.setColor(txtcolor);
        g.drawString(str, x, y, anchor);
    }

    // 按 '&' 换行逐行绘制文字
    protected void drawAllLine
            (Graphics g, String text, int atX, int startY, int anchor, int deltaLength)
    {
        int startIndex = 0;
        int lineEnd;
        do
        {
            // Example: "ab&cd& " draws "ab", "cd" and " " on three lines. Lines outside
            // 0..GAME_HEIGHT are skipped but still advance startY.
            lineEnd = text.indexOf("&", startIndex);
            if (startY >= 0 && startY < GAME_HEIGHT)
            {    // 跳过显示范围外的行
                g.drawSubstring(text, startIndex,
                                lineEnd == -1 ? text.length() - startIndex : lineEnd - startIndex,
                                atX, startY, anchor);
            }
            startIndex = lineEnd + 1;
            startY += deltaLength;
        }
        while (lineEnd != -1);
    }

    protected void playMidi(int clip, boolean cycle)
    {
        // While sound is off or the canvas is hidden, nothing plays and currentSound keeps its old
        // value.
        if (sound_Switch && !isHidden)
        {
            try
            {
                // The current clip is stopped before the index check, so a negative clip stops
                // the music without starting any other.
                stopMidi();
                if (clip < 0) return;
                currentSound = clip;
                // A clip that has played before is rewound to its start.
                if (players[clip].getMediaTime() > 0L)
                    players[clip].setMediaTime(0L);
                // cycle asks for 255 loops; every call in this class passes false, so clips play
                // once.
                if (cycle)
                    players[clip].setLoopCount(255);
                else
                    players[clip].setLoopCount(1);
                players[clip].start();
            }
            catch (Exception e)
            {
            }
        }
    }

    private void stopMidi()
    {
        if (sound_Switch)
        {
            try
            {
                // A currentSound below 0 means no clip has been started yet.
                if (currentSound < 0)
                    return;
                // Only a player in the STARTED state is stopped.
                if (players[currentSound].getState() == Player.STARTED)
                    players[currentSound].stop();
            }
            catch (Exception e)
            {
            }
        }
    }

    // 逐个加载音频，每加载一个增加进度
    protected void loadSounds(int steps)
    {
        try
        {
            // steps must not exceed 12, the size of soundNames, players and musicIS. The first exception
            // ends the loop and leaves the remaining players null. Later playMidi calls on those
            // slots throw inside their own try block and are silently ignored.
            for (int i = 0; i < steps; i++)
            {
                musicIS[i] = getClass().getResourceAsStream("/" + soundNames[i] + ".mid");
                players[i] = Manager.createPlayer(musicIS[i], "audio/midi");
                players[i].realize();
                players[i].prefetch();
                musicIS[i].close();
                musicIS[i] = null;
                // optionSelection counts the loaded clips, so the repaint that follows can show
                // loading progress.
                optionSelection++;
                repaint();
                sleep(100);
            }
        }
        catch (Exception e)
        {
        }
    }

    private void loadResdata()
    {
        // Images load first, then sounds. Both add to optionSelection for loadBar, 29 + 55 + 12 =
        // 96 steps in all.
        loadImages("/img_game.dat", images, 0, 29);
        loadImages("/img_tile.dat", images, 29, 55);

        // 加载音频
        loadSounds(12);

        System.gc();

        sleep(200);
    }

    // true with probability a / b
    private boolean chance(int a, int b) {
        // randomInt(0, b) spans 0..b-1, so the test is true for a of the b values; chance(70, 100)
        // holds 70 times in 100.
        return randomInt(0, b) < a;
    }

    // a value from lo up to hi - 1, or lo when hi <= lo
    private int randomInt(int lo, int hi) {
        if (hi <= lo) {
            return lo;
        }
        return lo + random.nextInt(hi - lo);
    }

    // Each archive entry is an int length followed by that many bytes of PNG. Like loadSounds, every
    // image advances optionSelection and repaints the loading bar.
    private void loadImages(String path, Image[] dest, int first, int count) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            for (int i = 0; i < count; i++) {
                // A failed entry ends the loop, and the images after it stay null.
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                dest[first + i] = Image.createImage(data, 0, data.length);
                optionSelection++;
                repaint();
            }
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Record 1 holds the sound setting, record 2 the unlocked level count and the four rows of the
     * table: three name letters, level, time and bus each. An empty store gets the defaults.
     */
    protected void loadRecord() {
        try {
            recordStore = RecordStore.openRecordStore("BusRecord", true);
            // Fewer than two records means a new store. Defaults are set and two empty records are
            // added, so IDs 1 and 2 exist for setRecord.
            if (recordStore.getNumRecords() < 2) {
                resetRecords();
                recordStore.addRecord(null, 0, 0);
                recordStore.addRecord(null, 0, 0);
                saveRecord();
                return;
            }
            // The first byte of record 1 is 1 for sound on.
            sound_Switch = recordStore.getRecord(1)[0] == 1;
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(2)));
            // Record 2, as saveScores writes it: the unlockedLevels byte, then per row three
            // letter bytes, a level byte, a time int and a bus byte, 37 bytes in all.
            unlockedLevels = in.readByte();
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 3; j++) {
                    recordNames[i][j] = in.readByte();
                }
                recordLevels[i] = in.readByte();
                recordTimes[i] = in.readInt();
                recordBuses[i] = in.readByte();
            }
        } catch (Exception e) {
        }
    }

    protected void saveRecord() {
        saveSettings();
        saveScores();
    }

    protected void saveSettings() {
        try {
            byte[] data = {(byte)(sound_Switch ? 1 : 0)};
            // Overwrites record 1. A store that was never opened throws here, and the exception is
            // ignored.
            recordStore.setRecord(1, data, 0, 1);
        } catch (Exception e) {
        }
    }

    protected void saveScores() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Field order must match the reads in loadRecord.
            out.writeByte(unlockedLevels);
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 3; j++) {
                    out.writeByte(recordNames[i][j]);
                }
                out.writeByte(recordLevels[i]);
                out.writeInt(recordTimes[i]);
                out.writeByte(recordBuses[i]);
            }
            byte[] data = bytes.toByteArray();
            recordStore.setRecord(2, data, 0, data.length);
        } catch (Exception e) {
        }
    }

    // the default table: level 1 for every row, times from 30:00 to 59:59, nothing highlighted
    protected void resetRecords() {
        for (int i = 0; i < 4; i++) {
            recordNames[i][0] = 1;
            recordNames[i][1] = 20;
            recordNames[i][2] = 18;
            recordLevels[i] = 0;
            recordTimes[i] = i < 3 ? 3000 + i * 1000 : 5959;
            recordBuses[i] = 0;
        }
        // highlightRow 4 leaves every row unmarked, and unlockedLevels 1 leaves only the first
        // level open.
        highlightRow = 4;
        unlockedLevels = 1;
    }

    // whether level resultLevel in time resultTime beats the last row: a higher level, then a shorter time
    private boolean findRank() {
        return resultLevel > recordLevels[3] || (resultLevel == recordLevels[3] && resultTime < recordTimes[3]);
    }

    // puts the pending result at its rank with the entered name, moves the rows below down and marks it
    private void insertScore() {
        int rank = 3;
        // Rows move down while the result beats the row above. Example: levels 2, 1, 1, 0 and a
        // level-1 result faster than rows 1 and 2 move rows 1 and 2 to rows 2 and 3 and insert at
        // row 1; the old last row is dropped.
        while (rank > 0 && (resultLevel > recordLevels[rank - 1]
                || (resultLevel == recordLevels[rank - 1] && resultTime < recordTimes[rank - 1]))) {
            recordNames[rank] = recordNames[rank - 1];
            recordLevels[rank] = recordLevels[rank - 1];
            recordTimes[rank] = recordTimes[rank - 1];
            recordBuses[rank] = recordBuses[rank - 1];
            rank--;
        }
        // Name rows move by reference, and the new row gets a fresh array, so no two rows share
        // one.
        recordNames[rank] = new int[] {nameLetters[0], nameLetters[1], nameLetters[2]};
        recordLevels[rank] = resultLevel;
        recordTimes[rank] = resultTime;
        recordBuses[rank] = resultBus;
        highlightRow = rank;
    }
}
