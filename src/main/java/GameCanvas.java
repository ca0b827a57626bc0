import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {

   protected final static int GAME_INIT = 1;
   protected final static int GAME_LOGO = 2;
   protected final static int DRAW_LOADING = 3;
   protected final static int GAME_LOAD_ING = 4;
   protected final static int MAIN_MENU = 5;
   protected final static int GAME_ABOUT = 6;
   protected final static int GAME_OPTION = 7;
   protected final static int GAME_SCORES = 8;
   protected final static int GAME_RECOMMEND = 9;
   protected final static int GAME_PAUSE = 10;
   protected final static int MODE_SELECT = 11;
   protected final static int SOUND_OPTION = 12;
   protected final static int GAME_QUIT = 15;
   // returns to the previous state
   protected final static int GAME_BACK = 16;
   protected final static int GAMING = 17;

   /**
    * All layout coordinates assume this fixed 176×208 screen.
    */
   private final static int GAME_WIDTH = 176;
   private final static int GAME_HEIGHT = 208;

   // height of the area above the soft key labels
   protected int progressBase = 193;
   protected int key;
   protected int keyRepeatFlag;
   private int gameAction;
   protected int repeatInterval = 2;
   protected int repeatValid = 1;

   /**
    * 100 matches no state constant. The first changeGameState(GAME_INIT) therefore records 100 as
    * the previous state, and no case in the switches runs for it.
    */
   protected int gameState = 100;
   protected int gamePrevState = 100;
   protected int gameOlderState = 100;
   protected int gameScreen = 100;
   protected int gameCurrScreen = 100;
   private static boolean sound_Switch = true;
   private static boolean music_Switch = true;
   private static boolean packupGame = false;
   private static boolean isGameOver = false;
   private static boolean isLoadGame = false;
   private int frameDelay = 60;
   private int timeTick = 0;
   private int optionSelection = 0;
   //UI 部分
   private int guide = 0;
   private int endCheatTime;
   private int helpSel;
   private int rescueSel;
   private int bLose;
   private int chargeTimeSel;
   private int posX;
   private int posY;
   private int fadeout_step;
   private static boolean forceRepaint = false;
   private static int keyInvalidCount = 0;
   private Random random = new Random();

   //主菜单
   private static final String mainItems[] = {"开始","帮助","排行","选项","推荐","退出"};
   private static final String pauseItems[] = {"继续","帮助","排行","选项","推荐","退出","重试"};
   private static final String optionItems[] = {"声音","数据重置"};
   private static final String freeRunItems[] = {"练习模式","过关模式"};
   private static final String loadTextData[] = {"载客少","载客多"};
   //导入资源名称
   private String load_resting[] = { "ids00_title","ids01_menu","ids02_gamewin",
            "ids03_gameover","ids04_carlaunch","ids05_carbrake","ids06_carcollide",
            "ids07_opendoor","ids08_turntlight","ids09_police","ids10_station","ids11_gotonoff"
   };

   //正弦表
   private static final short[] sinArray = {
          0,12539,23170,30273,32767,30273,23170,12539,0,-12540,-23171,-30274,-32768,-30274,-23171,-12540
   };

   private byte gamemapLine[] = null;
   private int gameMapLen;
   private int gameMapTmpLen;
   private int backGroundColor;
   private int attackMapWidth;
   private int infoNum;
   private int gameMapXpos;
   private int gameMapYpos;
   private int gameMapStartXpos;

   private byte rescueMapData[];
   private byte back_fontstyle;
   private byte back_fontsize;
   private byte renewOnceFlag;
   private byte renewCycleFlag;

   private int backgroundHeight;
   private int backgroundWidth;

   private int best_finish_timedata = 0;
   private int currentRole = 0;
   private int hurtLevel = 0;
   private int mapCutIndex = 0;
   private int mapYCut;
   private int mapXCut;

   private static final short[][] map = {
          {2112,0,1920,384},{0,448,896,960},{896,448,1088,960},
          {1984,384,960,1024},{2944,384,1088,1024},
          {0,1408,864,1136} ,{864,1408,928,1136},
          {1792,1408,1280,576},{3072,1408,960,1152},
          {0,2544,1056,848}, {1056,2544,960,848},
          {2016,2560,1056,832},{3072,2560,640,1152},{3712,2560,896,1152}
   };
   private static final short[][] mapBlockMask = {
          {0,1792,448,2032},
          {0,1792,752,3392},
          {0,4608,1408,3712},
          {0,4608,0,2032},
   };

    private static final int[][] carValue = {
            {16,6,100,10,10},{22,5,80,10,10},{15,7,120,10,10},
            {15,5,80,10,10},{16,5,80,10,10},{22,5,80,10,10}
    };

    private int[] carX = new int[12];
    private int[] carY = new int[12];
    private int[] carSpeedX = new int[12];
    private int[] carSpeedY = new int[12];
    private int[] carAngleValue = new int[12];
    private int[] carTouchTime = new int[12];
    private int[] carRelationX = new int[12];
    private int[] carRelationY = new int[12];
    private int[] carXSpeed = new int[12];
    private int[] carYSpeed = new int[12];
    private int[] carPause = new int[12];
    private int[] carBeginDirec = new int[12];
    private int[] carEndDirec = new int[12];
    private int[] carTouchCount = new int[12];
    private int[] carFlag = new int[12];
    private int[] carFrame = new int[12];
    private int[] carDelay = new int[12];

    private int speedLevel;
    private int speedValue;
    private int speedTimer;
    private int speedStep;

      /**
       * speedThreshold and speedThresholdValue are parallel arrays and must keep the same length
       * of 7.
       */
      private static final int[] speedThreshold = {
              20,30,50,70,80,100,120
      };

      private static final int[] speedThresholdValue = {
              100,70,60,40,35,30,25
      };

        private int[] fourStartX = new int[16];
        private int[] fourStartY = new int[16];
        private int[] fourEndX = new int[16];
        private int[] fourEndY = new int[16];
        private int[] alphaTimer = new int[16];

        private byte mapDataByte[] = null;

        private int logMapWidth;
        private int backgroundXInit;
        private int backgroundYInit;
        private int play;
        private int leftCarIndex;
        private int leftCarCol;
        private int rightCarIndex;
        private int rightCarCol;
        private int carPos;
        private int rightCarX;
        private int rightCarY;
        private int slipFrame;
        private int passTimeData;
        private int hitIndex;
        private int mapSpeedKillFlag;
        private int failedTime;
        private int failedXPos;
        private int failedYPos;
        private int passTime;
        private int rand_alphaNum;
        private int rand_alphaRelation;
        private int rand_alphaRandom;
        private int alphaX;
        private int alphaY;

        private int[] laneX = new int[2];
        private int[] laneY = new int[2];
        private int[] laneSpeed = new int[2];
        private int[] laneTimer = new int[2];
        private int[] laneState = new int[2];
        private int[] laneTarget = new int[2];
        private int[] stageScore = new int[3];

        private boolean gamePaused;
        private boolean timerPaused;
        private boolean failedFlag;
        private boolean introFlag;
        private boolean endFlag;
        private boolean declareFlag;
        private boolean isEventThread;
        private boolean finishGame;
        private boolean moveDirecFlag;
        private boolean mapkillFlag;

        private int unluckTotalTimer;
        private int addItemTimer;
        private int speedMusicTimer;
        private int goalIndex;
        private int soundTimer;
        private int groupGameTimer;
        private int endingImageIndex;
        private int leftArrowIndex;
        private int rightArrowIndex;
        private int hurtTimer;
        private int roleMaxTop;
        private int playerKillItemTimer;
        private int playerFrozeTimer;
        private int[] hurtPos = new int[2];
        private int[] digitBuffer = new int[8];
        private int[] levelData = new int[7];

        private byte iMapType;
        private byte rescueFrameIndex;
        private byte iTotalScoreLevel;
        private byte iAlphaIndex = 0;
        private byte iLastTotalScoreLevel;
        private byte iPassLevel = -1;
        private byte[] fourAlphaFlag = new byte[10];
        private byte[][] fourDirectoyFlag = new byte[2][21];

    public Display playerCanvasDisplay;

    private Thread thread;
    private Midlet playerCanvasMid;

    private byte appHided = 0;

    protected long lastLoopTime = 0L;

    // soft key labels
    private String g_menuItems[] = {
        " ","菜单","标题","开始","重试","继续","改变","关闭","选择","返回","确定","取消","是","否"
    };

    private int menuLeft = 0;
    private int menuRight = 0;

    private static final int FADEOUT_COLOR[] = {
            0xB6B6AA, 0xDBDBAA, 0xFFFFFF, 0xDBDBAA,
            0xB6B6AA, 0x9292AA, 0x6D6D55
    };

    private boolean busy = false;

    private int timeDensityTemp;
    private int speedDensityTemp;
    private int visibleMark;
    private int removeImmediate;
    private int pathListIndex;
    private int speedStartIndex;
    private int speedEndIndex;
    private int speedIdleIndex;

    private Player[] players = new Player[12];
    InputStream[] musicIS = new InputStream[12];
    private int currentSound = -1;
    private Image[] soundMusic = new Image[8];
    private Image imgeList[] = new Image[84];

    protected static RecordStore recordStore;
    protected int[] recordScores = new int[4];
    protected int[] recordLevels = new int[4];
    protected int[] recordTimes = new int[4];
    protected int[][] recordData = new int[4][3];
    private int pageIndex = 0;
    private int pushRowIndex = 0;
    private int helpLine = 0;
    private int pageCount = 4;
    private int[] recommendData = new int[3];

    public GameCanvas(Midlet m) {
        playerCanvasMid = m;
        playerCanvasDisplay = Display.getDisplay(m);
        try {
            // Load failures are ignored, leaving the slot null.
            soundMusic[0] = Image.createImage("/monternet" + ".png");
            soundMusic[1] = Image.createImage("/slogan" + ".png");
        } catch (Exception ex004) {
        }
    }

    protected void showNotify() {
        packupGame = false;
        refresh();
    }

    protected void hideNotify() {
        // While this is set, GAME_LOAD_ING does not start the title music.
        appHided = (byte)1;
        // While this is set, run() skips every frame, so nothing updates or repaints.
        packupGame = true;
        refresh();
    }

    public void start2() {
        playerCanvasDisplay.setCurrent(this);
        // The loop thread is created only once; later calls only make the canvas current again.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    // pauses a running game when the application is hidden or shown again
    public void refresh() {
        // Audio is released on both hide and show, before the pause check.
        releaseMidiPacket();

        if (gameState == GAMING)
        {
            gamePaused = true;
            timerPaused = true;
            // GAME_PAUSE pushes GAMING into the history, so a later GAME_BACK from the pause menu
            // returns to the game.
            changeGameState(GAME_PAUSE);
        }
    }

    public void quit(boolean quit) {
        // Records are saved before notifyDestroyed, since the MIDlet may end right after that
        // call.
        saveRecord();
        ((MIDlet)playerCanvasMid).notifyDestroyed();
    }

    /**
     * GAME_BACK pops a three-level history: the previous state becomes current and the older state
     * becomes previous, while gameOlderState itself stays. So a second GAME_BACK in a row lands on
     * that same older state. Any other state pushes the history down by one.
     */
    protected void changeGameState(int state) {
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

        switch (gameState) {
        case GAME_INIT:
            optionSelection = 0;
            refreshTime();
            break;
        case GAME_LOGO:
            // The init-screen images are dropped and collected before the logo images load, so the
            // two pairs never need memory at the same time.
            soundMusic[0] = null;
            soundMusic[1] = null;
            System.gc();
            sleep(200);
            try {
                soundMusic[2] = Image.createImage("/bbox50" + ".png");
                soundMusic[3] = Image.createImage("/raymobile" + ".png");
            } catch (Exception e2) {}
            optionSelection = 0;
            refreshTime();
            break;
        case DRAW_LOADING:
            optionSelection = 0;
            break;
        case GAME_LOAD_ING:
            prepareTitle();
            // The logo images are released and the records loaded only on the first pass, coming
            // from the loading screen. Later visits from the menus skip both.
            if(gamePrevState == DRAW_LOADING)
            {
                soundMusic[2] = null;
                soundMusic[3] = null;
                System.gc();
                sleep(200);
                loadRecord();
            }
            // Each title image is loaded only when its slot is empty. titleScreenKey empties them
            // on leaving, so every return to the title reloads them.
            try {
                if (soundMusic[5] == null) {
                    soundMusic[5] = Image.createImage("/title" + ".png");
                }
                if (soundMusic[6] == null) {
                    soundMusic[6] = Image.createImage("/copyright" + ".png");
                }
                if (soundMusic[7] == null) {
                    soundMusic[7] = Image.createImage("/anykey" + ".png");
                }
            } catch (Exception ex007) {
            }
            if(appHided == 0)
            {
                playAudio(0, false);
            }
            break;
        // MODE_SELECT falls through into MAIN_MENU and then into the shared menu setup. Entering
        // it therefore also clears appHided, resets guide and starts audio track 1, so keep these
        // cases in this order.
        case MODE_SELECT:
            helpSel = 0;
            resetGameData();
        // Entering the main menu clears appHided, so the title music can start again on the next
        // visit to the title screen.
        case MAIN_MENU:
            if (appHided == 1)
            {
                appHided = 0;
            }
        case GAME_OPTION:
        case GAME_PAUSE:
        case 13:
        case 14:
            guide = 0;
            playAudio(1, false);
            break;
        case GAME_ABOUT:
            try {
                soundMusic[4] = Image.createImage("/about" + ".png");
            } catch (Exception ex008) {
            }
            guide = 0;
            playAudio(1, false);
            break;
        case GAME_SCORES:
            playAudio(1, false);
            break;
        case GAME_RECOMMEND:
            playAudio(1, false);
            break;
        case SOUND_OPTION:
            // With guide 0, the selection starts at 0 when sound is on and at 1 when it is off;
            // any other guide starts at 1.
            if (guide == 0) {
                optionSelection = sound_Switch ? 0 : 1;
            } else {
                optionSelection = 1;
            }
            playAudio(1, false);
            break;
        case GAME_QUIT:
            quit(true);
            break;
        default:
            break;
        }
        updateSoftKeys(gameState, gameScreen);
        repaint();
    }

    protected void switchScreen(int index0) {
        // Acts only while GAMING. Screens 4, 6 and 9 first reset the game data, then share the
        // pause path with 1, 3, 5, 7 and 8. Screens 4 and 7 play track 3, 6 and 9 play track 2,
        // and the rest play nothing. Screen 2 resumes, and any other index only switches.
        if (gameState == GAMING) {
            switch(index0)
            {
            case 4:
            case 6:
            case 9:
                resetGameData();
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
                if(index0 != 4 && index0 != 7)
                {
                    if(index0 == 6 || index0 == 9)
                    {
                        playAudio(2, false);
                    }
                }
                else
                {
                    playAudio(3, false);
                }
                optionSelection = 0;
                gamePaused = true;
                break;
            case 2:
                gamePaused = false;
                break;
            default:
                break;
            }
            // The screen being left is kept in gameCurrScreen.
            gameCurrScreen = gameScreen;
            gameScreen = index0;
            updateSoftKeys(gameState, gameScreen);
            repaint();
        }
    }

    public void run() {
        try {
            changeGameState(GAME_INIT);
            for (;;) {
                sleep(frameDelay);
                // While hidden the loop only sleeps. While busy it only repaints, so timeTick and
                // the game stay frozen.
                if(packupGame)
                {
                    continue;
                }
                if(busy)
                {
                    repaint();
                    continue;
                }
                timeTick++;
                // timeTick counts 1 to 1000 and then wraps to 0.
                if(timeTick > 1000)
                {
                    timeTick = 0;
                }
                switch (gameState) {
                case GAME_INIT:
                    // Entering GAME_INIT and GAME_LOGO calls refreshTime, so these are times spent
                    // in the state: 4 s for the init screen, 2 s for the logo. Any key press skips
                    // ahead earlier.
                    if(getTime() >= 4000L)
                    {
                        changeGameState(GAME_LOGO);
                    }
                    repaint();
                    break;
                case GAME_LOGO:
                    if (getTime() >= 2000L) {
                        changeGameState(DRAW_LOADING);
                    }
                    repaint();
                    sleep(100);
                    break;
                case DRAW_LOADING:
                    // loadResources runs on the loop thread, and the state advances only after it
                    // returns.
                    loadResources();
                    changeGameState(GAME_LOAD_ING);
                    break;
                case GAME_LOAD_ING:
                    repaint();
                    // The title screen repaints every frameDelay + 40 ms, which is 100 ms with the
                    // default delay.
                    sleep(frameDelay + 40);
                    break;
                case GAMING:
                    switch (gameScreen) {
                        case 0:
                            initLevel();
                            break;
                        case 2:
                            // key held down: repeat the key event after the delay
                            if(keyRepeatFlag == 1 && key != -6 && key != -7){
                                // Counts frames since the press. With repeatValid 1 and
                                // repeatInterval 2 the first repeat fires on the fourth frame
                                // after the press, then every second frame, because the counter is
                                // reset to repeatValid rather than to zero. Soft keys -6 and -7
                                // never repeat.
                                if(keyInvalidCount > repeatValid && keyInvalidCount == repeatInterval + repeatValid) {
                                    keyEventKey(key);
                                    keyInvalidCount = repeatValid;
                                }
                                keyInvalidCount++;
                            }
                            updateGame();
                            repaint();
                            break;
                        case 4:
                            if (forceRepaint) {
                                repaint();
                                forceRepaint = false;
                            }
                            break;
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            repaint();
                            break;
                        default:
                            break;
                    }
                    sleep(30);
                    break;
                default:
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
        lastLoopTime = System.currentTimeMillis();
    }

    protected long getTime(){
        return System.currentTimeMillis() - lastLoopTime;
    }

    private void sleep(int sleepTime) {
        try {
            Thread.sleep(sleepTime);
        } catch (Exception ex) {}
    }

    public void setSoftKeysState(int softKeyLeft, int softKeyRight) {
        this.menuLeft = softKeyLeft;
        this.menuRight = softKeyRight;
    }

    // draws the soft key labels
    private void doubleFenHui(Graphics g, int color) {
        g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        if (menuLeft != 0) {
            drawBorderString(g, g_menuItems[menuLeft], 2, 206,
                    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xFFFFFF, 36);
        }
        if (menuRight != 0) {
            drawBorderString(g, g_menuItems[menuRight], 174, 206,
                    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xFFFFFF, 40);
        }
    }

    //更新菜单状态
    protected void updateSoftKeys(int softKeyIndex, int bMain) {
        // Switches on the gameState field; softKeyIndex is not read. The values index g_menuItems,
        // and 0 is the blank entry, which is never drawn. In GAMING, screen 0 leaves the labels as
        // they were.
        switch(gameState)
        {
        case GAME_LOAD_ING:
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
            switch(bMain)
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
    private int mapKey(int k) {
        // The result mixes conventions: -5 for fire, Canvas game actions for 2, 4, 6 and 8, and
        // raw key codes for 0, 9, # and the soft keys -6 and -7. All other keys go through
        // getGameAction.
        int nGameKey = -1;
        if (k == KEY_NUM5 || k == -5) {
            nGameKey = -5;
        }
        else if (k == KEY_NUM2) {
            nGameKey = UP;
        }
        else if (k == KEY_NUM8) {
            nGameKey = DOWN;
        }
        else if (k == KEY_NUM6) {
            nGameKey = RIGHT;
        }
        else if (k == KEY_NUM4) {
            nGameKey = LEFT;
        }
        else if (k == KEY_NUM0) {
            nGameKey = KEY_NUM0;
        }
        else if (k == KEY_NUM9) {
            nGameKey = KEY_NUM9;
        }
        else if (k == KEY_POUND) {
            nGameKey = KEY_POUND;
        }
        else if (k == -6) {
            nGameKey = -6;
        }
        else if (k == -7) {
            nGameKey = -7;
        }
        else {
            nGameKey = getGameAction(k);
        }
        return nGameKey;
    }

    protected void keyPressed(int key) {
        // While busy, keys are dropped entirely, including the repeat bookkeeping.
        if (busy) return;
        switch(gameState)
        {
        case GAME_INIT:
            changeGameState(GAME_LOGO);
            break;
        case GAME_LOGO:
            changeGameState(DRAW_LOADING);
            break;
        case GAME_LOAD_ING:
            titleScreenKey(key);
            break;
        case MAIN_MENU:
            mainMenuKey(key);
            break;
        case GAME_ABOUT:
            aboutKey(key);
            break;
        case GAME_OPTION:
            optionKey(key);
            break;
        case GAME_SCORES:
            scoreListKey(key);
            break;
        case GAME_RECOMMEND:
            recommandKey(key);
            break;
        case GAME_PAUSE:
            pauseKey(key);
            break;
        case MODE_SELECT:
            modeSelectKey(key);
            break;
        case SOUND_OPTION:
            soundOptionKey(key);
            break;
        case 13:
            choiceKey(key);
            break;
        case 14:
            listKey(key);
            break;
        case GAMING:
            keyEventKey(key);
            break;
        default:
            break;
        }

        // Stored after dispatch so that run() can repeat the key. The counter restarts with each
        // new press.
        keyRepeatFlag = 1;
        this.key = key;
        keyInvalidCount = 0;
    }

    protected void keyRepeated(int key){
    }

    protected void keyReleased(int keyCode) {
        // Any release stops repeating, whichever key was released.
        keyRepeatFlag = 2;
        keyInvalidCount = 0;
    }

    public void paint(Graphics g) {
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
            case GAME_LOAD_ING:
                titleScreen(g);
                break;
            case MAIN_MENU:
                mainMenu(g);
                break;
            case GAME_ABOUT:
                aboutScreen(g);
                break;
            case GAME_OPTION:
                optionScreen(g);
                break;
            case GAME_SCORES:
                scoreScreen(g);
                break;
            case GAME_RECOMMEND:
                pushScreen(g);
                break;
            case GAME_PAUSE:
                gameMenu(g);
                break;
            case MODE_SELECT:
                modeSelectScreen(g);
                break;
            case SOUND_OPTION:
                soundOptionScreen(g);
                break;
            case 13:
                drawChoiceScreen(g);
                break;
            case 14:
                drawListScreen(g);
                break;
            case GAMING:
                drawGame(g);
                break;
            default:
                break;
            }

            // Soft key labels are drawn in every state from GAME_LOAD_ING up to, but not
            // including, GAMING. In GAMING they are drawn on every screen but 0, and on screen 2
            // only while goalIndex > -1.
            if ((gameState >= GAME_LOAD_ING && gameState < GAMING) ||
                (gameState == GAMING && gameScreen != 0)) {
                if (gameState == GAMING && gameScreen == 2) {
                    if (goalIndex > -1) {
                        doubleFenHui(g, 0x4169E1);
                    }
                } else {
                    doubleFenHui(g, 0x4169E1);
                }
            }
        }
        catch(Exception e) {}
    }

    private void startLogo(Graphics g) {
        drawBackgroundColor(g, 0xFFFFFF);
        // optionSelection grows by 10 per paint, so this image first appears on the sixteenth
        // paint, at value 150. Before that, the clip width of 28 + optionSelection uncovers the
        // slogan from the left. Anchor 33 is HCENTER|BOTTOM.
        if(optionSelection >= 148)
        {
            g.drawImage(soundMusic[0], GAME_WIDTH / 2, 114, 33);
        }
        // reveals the slogan step by step
        g.setClip(0, 0, (GAME_WIDTH / 2) - 60 + optionSelection, 144);
        optionSelection = optionSelection + 10;
        g.drawImage(soundMusic[1], GAME_WIDTH / 2, 144, 33);
        g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
    }

    protected void drawLogo(Graphics g) {
        drawBackgroundColor(g, 0xFFFFFF);
        g.drawImage(soundMusic[2], 0, 0, 20);
        posY = soundMusic[2].getHeight();
        // The second logo sits directly below the first. It is moved down when needed so that its
        // centre is at least at y 104. Anchor 17 is HCENTER|TOP.
        if((posY + soundMusic[3].getHeight() / 2) < 104)
        {
            posY = 104 - (soundMusic[3].getHeight() / 2);
        }
        g.drawImage(soundMusic[3], GAME_WIDTH / 2, posY, 17);
    }

    private void loadBar(Graphics g) {
        drawLogo(g);

        int barWidth = 146;
        // Scales progress from 0..95 to 0..146 pixels and clamps anything above. For example, 50
        // gives 50 * 146 / 95 = 76.
        int baseY = optionSelection * 146 / 95;
        if (baseY > 146) {
            baseY = barWidth;
        }

        // (176 - 146) / 2 = 15, which centres the bar.
        posX = (GAME_WIDTH - barWidth) / 2;
        posY = 188;

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0x404040);

        g.drawString("载入中...", posX, posY - 20, 20);

        g.drawLine(posX, posY, posX + barWidth, posY);
        g.drawLine(posX, posY + 8, posX + barWidth, posY + 8);
        g.fillRect(posX - 1, posY + 1, barWidth + 3, 7);

        // Each FADEOUT_COLOR entry colours one of the 7 pixel rows inside the bar, so the array
        // must keep 7 entries.
        for (int i = 0; i < 7; i++) {
            g.setColor(FADEOUT_COLOR[i]);
            g.drawLine(posX, posY + 1 + i, posX + baseY, posY + 1 + i);
        }
    }

    protected void titleScreenKey(int key) {
        gameAction = this.mapKey(key);
        // The right soft key or fire opens mode select, and any other key opens the main menu. The
        // title images are dropped in either case.
        if (key == -7 || gameAction == -5) {
            changeGameState(MODE_SELECT);
        } else {
            changeGameState(MAIN_MENU);
        }

        soundMusic[5] = null;
        soundMusic[6] = null;
        soundMusic[7] = null;
        System.gc();
        sleep(200);
    }

    protected void titleScreen(Graphics g) {
        drawBackground(g);
        posY = 64;

        g.drawImage(soundMusic[5], GAME_WIDTH / 2, posY, 3);
        g.drawImage(soundMusic[6], GAME_WIDTH / 2, progressBase - 10, 17);
        // blinking "press any key"
        if ((timeTick % 3) == 0) {
            g.drawImage(soundMusic[7], GAME_WIDTH / 2, progressBase - 30, 17);
        }
    }

    protected void mainMenuKey(int keyCode) {
        gameAction = this.mapKey(keyCode);
        // The left soft key or fire selects the highlighted item; the right soft key returns to
        // the title screen.
        if (keyCode == -6 || gameAction == -5) {
            if (guide == 0) {
                changeGameState(MODE_SELECT);
            } else if (guide == 1) {
                changeGameState(GAME_ABOUT);
            } else if (guide == 2) {
                changeGameState(GAME_SCORES);
            } else if (guide == 3) {
                changeGameState(GAME_OPTION);
            } else if (guide == 4) {
                changeGameState(GAME_RECOMMEND);
            } else if (guide == 5) {
                changeGameState(GAME_QUIT);
            }
        } else if (keyCode == -7) {
            changeGameState(GAME_LOAD_ING);
        } else {
            if (gameAction == UP) {
                guide--;
            } else if (gameAction == DOWN) {
                guide++;
            }

            // Adding 6 before the modulo makes -1 wrap to 5, because Java's % keeps the sign of
            // the dividend.
            guide = (guide + 6) % 6;
            forceRepaint = true;
        }
    }

    private void drawBackground(Graphics g) {
        drawBackgroundColor(g, 0x4A5A63);
        g.drawImage(imgeList[28], 0, 0, 20);
    }

    private void loadMenu(Graphics g, int menuStage) {
        int timeGuide;
        if(gameState != MODE_SELECT && gameState != GAME_OPTION)
            timeGuide = 64;
        else
            timeGuide = 78;

        fadeout_step = 24;
        // Centres the item block above the soft keys. With 6 items, (193 - 144) / 2 + 12 + 2 = 38,
        // so the items sit at y 38, 62, … 158.
        posY = (progressBase - fadeout_step * menuStage) / 2 + fadeout_step / 2 + 2;
        for (int i = 0; i < menuStage; i++) {
            int level3;
            if (i == guide) {
                level3 = 0x00FF00; //当前选择的颜色
            } else {
                level3 = 0xA8A898;
            }
            // menuStage must not exceed the length of the array for the current state. The main
            // menu uses six entries, and mode select and options use two each. The pause menu
            // reads indices up to 5 and index 6.
            if(gameState == MAIN_MENU) {
                drawMenuItem(g, mainItems[i], GAME_WIDTH / 2, i * fadeout_step + posY, level3, timeGuide);
            }
            else if(gameState == GAME_PAUSE){
                // the first item reads "retry" instead of "continue"
                if(endCheatTime == 0){
                    if (i == 0) {
                        drawMenuItem(g, pauseItems[6], GAME_WIDTH / 2, i * fadeout_step + posY, level3, timeGuide);
                    } else {
                        drawMenuItem(g, pauseItems[i], GAME_WIDTH / 2, i * fadeout_step + posY, level3, timeGuide);
                    }
                } else {
                    drawMenuItem(g, pauseItems[i], GAME_WIDTH / 2, i * fadeout_step + posY, level3, timeGuide);
                }
            }
            else if(gameState == MODE_SELECT) {
                drawMenuItem(g, freeRunItems[i], GAME_WIDTH / 2, i * fadeout_step + posY, level3, timeGuide);
            }
            else if(gameState == GAME_OPTION) {
                drawMenuItem(g, optionItems[i], GAME_WIDTH / 2, i * fadeout_step + posY, level3, timeGuide);
            }
        }
    }

    protected void mainMenu(Graphics g) {
        drawBackground(g);
        loadMenu(g, 6);
    }

    protected void pauseKey(int keyCode) {
        gameAction = mapKey(keyCode);
        if (keyCode == -6 || gameAction == -5) {
            if (guide == 0) {
                // With endCheatTime zero the first item restarts the level. After switching to
                // screen 100, which has no case, and then to 0, gameScreen is 0 and gameCurrScreen
                // is 100, and the loop calls initLevel on its next frame. The return skips
                // clearing gamePaused and timerPaused.
                if(endCheatTime == 0){
                    changeGameState(GAMING);
                    switchScreen(100);
                    sleep(200);
                    switchScreen(0);
                    return;
                }
                gamePaused = false;
                timerPaused = false;
                changeGameState(GAMING);
            } else if (guide == 1) {
                changeGameState(GAME_ABOUT);
            } else if (guide == 2) {
                changeGameState(GAME_SCORES);
            } else if (guide == 3) {
                changeGameState(GAME_OPTION);
            } else if (guide == 4) {
                changeGameState(GAME_RECOMMEND);
            } else if (guide == 5) {
                // The last item leaves for the title screen; it does not quit the application.
                changeGameState(GAME_LOAD_ING);
            }
        } else if (keyCode == -7) {
            // The right soft key resumes at once, whatever item is selected.
            gamePaused = false;
            timerPaused = false;
            changeGameState(GAMING);
        }
        else {
            if (gameAction == UP) {
                guide--;
            } else if (gameAction == DOWN) {
                guide++;
            }

            guide = (guide + 6) % 6;
            forceRepaint = true;
        }
    }

    protected void gameMenu(Graphics g) {
        drawGame(g);
        drawBackground(g);
        loadMenu(g, 6);
    }

    protected void aboutKey(int keyCode) {
        gameAction = mapKey(keyCode);

        if (keyCode != -6) {
            // Releases the about image and returns through GAME_BACK to the state that opened it.
            if (keyCode == -7 || gameAction == -5) {
                soundMusic[4] = null;
                System.gc();
                sleep(200);
                changeGameState(GAME_BACK);
                return;
            }
            // LEFT and RIGHT page through 12 pages, wrapping at both ends; -6 is ignored.
            if (gameAction == LEFT) {
                guide--;
            } else if (gameAction == RIGHT) {
                guide++;
            }
            guide = (guide + 12) % 12;
            forceRepaint = true;
        }
    }
}
