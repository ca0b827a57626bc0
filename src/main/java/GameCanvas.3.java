import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {
    protected int status;
    private int gameAction;
    protected int option = 1;
    protected int screenState = 100;
    private static boolean gameOver = false;
    private static boolean loaded = false;
    private int inputSlot = 0;
    private int menuIndex = 0;
    private int mode;
    private int level;
    private int bonusCount;
    private int lastLevel;
    private int carType;
    private String[] resourceIds = {"ids00_title", "ids01_menu", "ids02_gamewin", "ids03_gameover", "ids04_carlaunch",
            "ids05_carbrake", "ids06_carcollide", "ids07_opendoor", "ids08_turntlight", "ids09_police", "ids10_station",
            "ids11_gotonoff"};
    private int boundLeft;
    private int boundTop;
    private int boundRight;
    private int boundBottom;
    private byte[] mapData2;
    private byte fontStyle;
    private byte fontSize;
    private byte introFrame;
    private byte introTimer;
    private int mapWidth;
    private int mapHeight;
    private int currentScore = 0;
    private int comboTimer = 0;
    private static final short[][] areaBounds = {{0, 1792, 448, 2032}, {0, 1792, 752, 3392}, {0, 4608, 1408, 3712},
            {0, 4608, 0, 2032}};
    /**
     * carPosX holds each slot's car type as passed to spawnSlot, and -1 once clearSlot frees it.
     * spawnSlot and updateFrame treat -1 as a free slot. Slot 0 is the player's car.
     */
    private int[] carPosX = new int[12];
    /**
     * carPosY and carVelX hold a car's x and y position in fixed point with 8 fraction bits, so x
     * >> 8 gives pixels. For example, a car at pixel (600, 400) stores 153600 and 102400.
     */
    private int[] carPosY = new int[12];
    private int[] carVelX = new int[12];
    /**
     * carTimer is fixed point too: spawnSlot stores n6 << 8, and the checks compare carTimer[0]
     * against 7680 (30 << 8) or carTimer[0] >> 8 against 30.
     */
    private int[] carTimer = new int[12];
    private int[] policeX = new int[12];
    private int[] policeY = new int[12];
    private int[] policeSpeed = new int[12];
    private int[] heading = new int[12];
    private int[] policeFrame = new int[12];
    private int[] carDirection = new int[12];
    private int[] doorOpen = new int[12];
    private int[] carY = new int[12];
    private int[] carX = new int[12];
    private int[] behavior = new int[12];
    private int[] carFrame = new int[12];
    private int playerX;
    private int playerY;
    private int scrollSpeed;
    private int scrollTimer;
    private int[] agentTo = new int[16];
    private int[] agentSpeed = new int[16];
    private byte[] levelData = null;
    private int enemyCount;
    private int activeItem;
    private int maxEvents;
    private int carriedCount;
    private int targetX;
    private int targetY;
    private int[] gateX = new int[2];
    private int[] gateState = new int[2];
    private int[] gateTimer = new int[2];
    private int[] gateFrame = new int[3];
    private boolean exitRequested;
    private boolean hasStarted;
    private boolean hasPassenger;
    private boolean blinkFlag;
    private boolean hasTimer;
    private boolean finished;
    private boolean autoMode;
    private boolean isMoving;
    private boolean alertActive;
    private int scoreLeft;
    private int scoreRight;
    private int errorCode;
    private int errorTimer;
    private int[] bonusValues = new int[2];
    private int[] timers = new int[8];
    private int[] clock = new int[7];
    private byte levelIndex;
    private byte maxSteer;
    private byte effectVolume;
    private byte saveSlot = 0;
    private byte pendingInput;
    private byte action = -1;
    private byte[] carStates = new byte[10];
    private boolean busy = false;
    protected static RecordStore recordStore;
    protected int[] bonuses = new int[4];
    private int hitCount = 0;
    private int bonusCount2 = 0;
    private int bonus = 0;
    private int[] digitCells = new int[3];

    /**
     * Loads the level file and its map, sets bounds and tuning values, and spawns the player's car
     * at the start record. In mode 1, n selects data_1..data_4, and an n outside 0..3 leaves
     * scores, bounds and tuning from the previous level.
     */
    private void loadLevel(final int n) {
        this.targetX = 0;
        this.targetY = 0;
        if (this.mode == 0) {
            if (this.levelData != null) {
                this.levelData = null;
            }
            this.levelData = this.readResource("data_0", 0);
            this.enemyCount = 2;
            this.boundLeft = 0;
            this.boundTop = 0;
            this.boundRight = 112;
            this.boundBottom = 128;
            // levelData layout: byte 0 is the map index, bytes 1 and 2 are the start column and
            // row, and byte 3 is the value spawnSlot stores as heading. It continues as 7-byte
            // records where record k starts at k * 7 with map index, column and row at +0..+2 and
            // a flag at +5, so the start position is record 0.
            this.levelIndex = this.levelData[0];
            if (this.level == 0) {
                this.maxSteer = 1;
                this.effectVolume = 1;
                // Only mode 0 level 0 gets this fixed target. Level 1 starts at 0, 0 until
                // updateFrame sets it.
                this.targetX = 608;
                this.targetY = 592;
            }
            else {
                this.maxSteer = 2;
                this.effectVolume = 2;
            }
            this.fontSize = (this.fontStyle = 0);
            this.introFrame = this.fontStyle;
            this.introTimer = this.fontSize;
            this.loadMap(this.levelIndex);
            int n2;
            int n3;
            if (n == 0) {
                // Tile to pixel: column * 16 + 8 centres x in the 16-pixel tile, and row * 16 is
                // the tile's top edge. For n == 0 the start row moves up 25 tiles (400 pixels),
                // e.g. row 30 gives offset + 80.
                n2 = GameCanvas.tileOffsets[this.levelIndex][0] + this.levelData[1] * 16 + 8;
                n3 = GameCanvas.tileOffsets[this.levelIndex][1] + (this.levelData[2] - 25) * 16;
            }
            else {
                n2 = GameCanvas.tileOffsets[this.levelIndex][0] + this.levelData[1] * 16 + 8;
                n3 = GameCanvas.tileOffsets[this.levelIndex][1] + this.levelData[2] * 16;
            }
            this.spawnSlot(this.carType, n2, n3, this.levelData[3], 7, 0);
            this.updateCamera(n2, n3);
        }
        else {
            if (this.levelData != null) {
                this.levelData = null;
            }
            this.levelData = this.readResource("data_" + String.valueOf(n + 1), n + 1);
            switch (n) {
                case 0: {
                    this.scoreLeft = 1000;
                    this.scoreRight = 100;
                    this.enemyCount = 13;
                    this.boundLeft = 0;
                    this.boundTop = 0;
                    this.boundRight = 120;
                    this.boundBottom = 128;
                    this.maxSteer = 2;
                    this.effectVolume = 2;
                    this.fontSize = (this.fontStyle = 0);
                    break;
                }
                case 1: {
                    this.scoreLeft = 1500;
                    this.scoreRight = 150;
                    this.enemyCount = 13;
                    this.boundLeft = 0;
                    this.boundTop = 48;
                    this.boundRight = 120;
                    this.boundBottom = 232;
                    this.maxSteer = 2;
                    this.effectVolume = 3;
                    this.fontStyle = 1;
                    this.fontSize = 0;
                    break;
                }
                case 2: {
                    this.scoreLeft = 2000;
                    this.scoreRight = 200;
                    this.enemyCount = 19;
                    this.boundLeft = 0;
                    this.boundTop = 80;
                    this.boundRight = 288;
                    this.boundBottom = 232;
                    this.maxSteer = 5;
                    this.effectVolume = 2;
                    this.fontSize = (this.fontStyle = 0);
                    break;
                }
                case 3: {
                    this.scoreLeft = 3000;
                    this.scoreRight = 300;
                    this.enemyCount = 24;
                    this.boundLeft = 0;
                    this.boundTop = 0;
                    this.boundRight = 288;
                    this.boundBottom = 128;
                    this.maxSteer = 4;
                    this.effectVolume = 3;
                    this.fontStyle = 1;
                    this.fontSize = 0;
                    break;
                }
            }
            // introFrame and introTimer keep the starting fontStyle and fontSize. pickTile later
            // overwrites fontStyle and fontSize and compares against introFrame.
            this.introFrame = this.fontStyle;
            this.introTimer = this.fontSize;
            this.levelIndex = this.levelData[0];
            this.loadMap(this.levelIndex);
            final int n4 = GameCanvas.tileOffsets[this.levelIndex][0] + this.levelData[1] * 16 + 8;
            final int n5 = GameCanvas.tileOffsets[this.levelIndex][1] + this.levelData[2] * 16;
            this.spawnSlot(this.carType, n4, n5, this.levelData[3], 7, 0);
            this.updateCamera(n4, n5);
        }
        System.gc();
        this.sleep(200);
    }

    private byte[] readResource(final String s, final int n) {
        // byte size of each resource file, indexed by n
        final int[] array = { 21, 98, 98, 140, 175, 2096, 5768, 6728, 8168, 7688, 8712, 7676, 8244, 5768, 8648, 7004, 6368, 6872, 5768, 8072 };
        // data_0 uses size entry 0, data_1..data_4 use entries 1..4 and map_k uses entry 6 + k, so
        // the table order must match these names. The buffer is always the table size whatever the
        // file holds.
        final byte[] array2 = new byte[array[n]];
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("/" + s + ".dat");
            // read is called once, and bytes it does not fill stay zero. Any exception, including
            // a missing file, is swallowed, and the caller gets a zero-filled buffer with no error
            // signal.
            resourceAsStream.read(array2);
            resourceAsStream.close();
        }
        catch (Exception ex) {}
        return array2;
    }

    private void loadMap(final int n) {
        // busy is raised and the screen flushed with serviceRepaints before the blocking load, so
        // a frame drawn with busy set reaches the display first. It is lowered only after the new
        // map is read.
        this.busy = true;
        this.repaint();
        this.serviceRepaints();
        if (this.mapData2 != null) {
            // Dropping the old map before reading avoids holding both arrays at once.
            this.mapData2 = null;
        }
        this.sleep(200);
        if (this.mapData2 == null) {
            this.mapData2 = this.readResource("map_" + String.valueOf(n), 6 + n);
            // Width and height come from header bytes 0 and 4 of the map file. Java bytes are
            // signed, so these must be at most 127.
            this.mapWidth = this.mapData2[0];
            this.mapHeight = this.mapData2[4];
            this.currentScore = 0;
            this.comboTimer = 0;
            System.gc();
            this.sleep(200);
            this.repaint();
            this.serviceRepaints();
            this.busy = false;
        }
    }

    /**
     * Places a car of type n at pixel (n2, n3) with heading n4, behavior n5 and timer n6, if a
     * slot is found and the spot is open.
     */
    private void spawnSlot(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        int n7 = -1;
        int n8 = 1;
        // pick a free slot: 0 or 1 for the car types 0 and 1, 2 for type 2, 3..11 for the rest
        if (n == 0) {
            // Slot 0 goes to whichever of type 0 or 1 equals this.carType. The other of the two
            // takes slot 1 only when it is free.
            if (this.carType == 0) {
                n7 = 0;
            }
            else if (this.carPosX[1] == -1) {
                n7 = 1;
            }
        }
        else if (n == 1) {
            if (this.carType == 1) {
                n7 = 0;
            }
            else if (this.carPosX[1] == -1) {
                n7 = 1;
            }
        }
        else if (n != 2) {
            // When slots 3 to 11 are all taken, n7 stays -1 and nothing spawns.
            for (int i = 3; i < 12; ++i) {
                if (this.carPosX[i] == -1) {
                    n7 = i;
                    break;
                }
            }
        }
        else {
            // Type 2 always takes slot 2, without checking whether it is free.
            n7 = 2;
        }
        // do not spawn on top of another car
        for (int i = 0; i < 12; ++i) {
            // Compared in whole pixels. Any slot within 16 pixels on both axes blocks the spawn,
            // and freed slots count as sitting at pixel -1.
            if (Math.abs((this.carPosY[i] >> 8) - n2) < 16 && Math.abs((this.carVelX[i] >> 8) - n3) < 16) {
                n8 = 0;
            }
        }
        // The target cell must classify as 0 or more and not 1. Otherwise, or with no slot,
        // nothing is written.
        if (n7 > -1 && n8 == 1 && this.classifyTile((n2 - GameCanvas.tileOffsets[this.levelIndex][0]) / 16, (n3 - GameCanvas.tileOffsets[this.levelIndex][1]) / 16, 0, 0) >= 0 && this.classifyTile((n2 - GameCanvas.tileOffsets[this.levelIndex][0]) / 16, (n3 - GameCanvas.tileOffsets[this.levelIndex][1]) / 16, 0, 0) != 1) {
            this.carPosX[n7] = n;
            this.carPosY[n7] = n2 << 8;
            this.carVelX[n7] = n3 << 8;
            this.carTimer[n7] = n6 << 8;
            this.policeX[n7] = 0;
            this.policeY[n7] = 0;
            this.policeSpeed[n7] = 1;
            this.carDirection[n7] = 0;
            this.behavior[n7] = n5;
            this.heading[n7] = n4;
            this.doorOpen[n7] = 0;
            this.carY[n7] = 0;
            this.carX[n7] = 0;
            this.carFrame[n7] = -1;
            this.policeFrame[n7] = -1;
        }
    }

    /**
     * Marks slot n free by setting every per-car array to -1. n must be 0..11.
     */
    private void clearSlot(final int n) {
        this.carPosX[n] = -1;
        this.carPosY[n] = -1;
        this.carVelX[n] = -1;
        this.carTimer[n] = -1;
        this.policeX[n] = -1;
        this.policeY[n] = -1;
        this.policeSpeed[n] = -1;
        this.carDirection[n] = -1;
        this.behavior[n] = -1;
        this.heading[n] = -1;
        this.doorOpen[n] = -1;
        this.carY[n] = -1;
        this.carX[n] = -1;
        this.carFrame[n] = -1;
        this.policeFrame[n] = -1;
    }

    protected void handleKey(final int n) {
        this.gameAction = this.mapKey(n);
        // -6 is handled before the screen switch, so it stops music and calls setState(10) from
        // any screen.
        if (n == -6) {
            this.stopMidi();
            this.exitRequested = true;
            this.hasStarted = true;
            this.setState(10);
            return;
        }
        switch (this.screenState) {
            case 1: {
                if (n == -7) {
                    if (this.mode == 1) {
                        this.bonusValues[0] -= this.scoreRight;
                    }
                    else if (this.level == 2) {
                        // errorTimer counts extra presses. With 1, the first -7 only brings it to
                        // 0, and the second dismisses the message.
                        this.errorCode = 10;
                        this.errorTimer = 1;
                    }
                    this.setMenuItem(2);
                    break;
                }
                break;
            }
            case 2: {
                if (n == -7) {
                    // Codes 0..14 are dismissed after errorTimer + 1 presses. Dismissing code 10
                    // starts the timer and music 9.
                    if (this.errorCode > -1 && this.errorCode < 15) {
                        if (--this.errorTimer < 0) {
                            if (this.errorCode == 10) {
                                this.hasTimer = true;
                                this.timers[0] = 0;
                                this.playMidi(9, false);
                            }
                            this.errorCode = -1;
                            this.errorTimer = 0;
                        }
                        this.timers[6] = 0;
                        break;
                    }
                    // Code 15 clears on one press and also resets hasTimer, finished and timers 0
                    // and 4.
                    if (this.errorCode == 15) {
                        this.hasTimer = false;
                        this.finished = false;
                        this.timers[0] = 0;
                        this.timers[4] = 0;
                        this.errorCode = -1;
                        break;
                    }
                    break;
                }
                else {
                    // Every action below is ignored while isMoving is set. Most also need no
                    // pending message, i.e. errorCode -1.
                    if (this.gameAction == 2 && !this.isMoving) {
                        if (this.errorCode == -1) {
                            this.behavior[0] = 4;
                            break;
                        }
                        break;
                    }
                    else if (this.gameAction == 5 && !this.isMoving) {
                        if (this.errorCode == -1) {
                            this.behavior[0] = 5;
                            break;
                        }
                        break;
                    }
                    else if (this.gameAction == 1 && !this.isMoving) {
                        if (!this.hasPassenger && !this.autoMode && this.errorCode == -1) {
                            this.behavior[0] = 1;
                            this.playMidi(4, false);
                        }
                        if (this.mode == 0 && this.autoMode) {
                            this.errorCode = 6;
                            this.errorTimer = 0;
                            break;
                        }
                        break;
                    }
                    else if (this.gameAction == 6 && !this.isMoving) {
                        if (this.hasPassenger && this.errorCode == -1) {
                            this.behavior[0] = 6;
                            break;
                        }
                        break;
                    }
                    else if (this.gameAction == -5 && !this.isMoving) {
                        if (this.hasPassenger && this.errorCode == -1) {
                            this.behavior[0] = 2;
                        }
                        // In mode 0 this re-arms carStates[0] when there is no passenger, so
                        // message 0 can fire again.
                        if (this.mode == 0 && !this.hasPassenger) {
                            this.carStates[0] = 0;
                            break;
                        }
                        break;
                    }
                    else if (this.gameAction == 48 && !this.isMoving) {
                        if (this.errorCode == -1) {
                            this.behavior[0] = 7;
                            if (this.carTimer[0] > 7680) {
                                this.playMidi(5, false);
                                if (this.carriedCount > 0) {
                                    this.gateFrame[0] = -1;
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
                    else if (this.gameAction == 57 && !this.isMoving) {
                        // autoMode toggles only while alertActive is set and carTimer[0] is
                        // exactly 0.
                        if (this.alertActive && this.carTimer[0] == 0 && this.errorCode == -1) {
                            this.autoMode = !this.autoMode;
                            this.playMidi(7, false);
                            if (this.autoMode) {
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
                        // Allowed only in mode 1 or mode 0 level 1. Setting isMoving also sets
                        // hasStarted, which makes updateFrame skip the whole tick.
                        if (this.gameAction == 35 && (this.mode == 1 || (this.mode == 0 && this.level == 1)) && !this.hasTimer && this.errorCode == -1) {
                            this.isMoving = !this.isMoving;
                            if (this.isMoving) {
                                this.hasStarted = true;
                                this.centerCamera(this.playerX / 16, this.playerY / 16);
                                this.playMidi(1, false);
                                break;
                            }
                            this.hasStarted = false;
                            break;
                        }
                        break;
                    }
                }
            }
            // A key other than -7 falls through into case 4, which also ignores it. Code added to
            // case 4 would therefore also run for screen 3.
            case 3: {
                if (n == -7) {
                    // Below scoreRight goes to menu 4, and scoreRight up to scoreLeft goes to menu
                    // 7 with the value kept. For example, with 1000/100, 50 goes to menu 4, 600 to
                    // menu 7 and 1200 is recorded.
                    if (this.bonusValues[0] < this.scoreRight) {
                        this.setMenuItem(4);
                        break;
                    }
                    else if (this.bonusValues[0] >= this.scoreRight && this.bonusValues[0] < this.scoreLeft) {
                        this.bonusValues[1] = this.bonusValues[0];
                        this.setMenuItem(7);
                        break;
                    }
                    else {
                        this.bonusValues[1] = 500;
                        this.hitCount = this.bonusCount;
                        // Packs clock[2..6] as decimal digits, so 1,2,3,4,5 gives 12345.
                        this.bonusCount2 = this.clock[2] * 10000 + this.clock[3] * 1000 + this.clock[4] * 100 + this.clock[5] * 10 + this.clock[6];
                        this.bonus = ((this.carPosX[0] == 0) ? 0 : 1);
                        if (this.findRank()) {
                            this.setMenuItem(5);
                            break;
                        }
                        // bonusCount stops at 4, and lastLevel is raised to stay above it. For
                        // example, bonusCount becoming 2 with lastLevel 2 gives lastLevel 3.
                        if (this.bonusCount < 4) {
                            ++this.bonusCount;
                            if (this.bonusCount > this.lastLevel - 1) {
                                ++this.lastLevel;
                            }
                        }
                        this.saveScores();
                        this.setMenuItem(6);
                        break;
                    }
                }
            }
            case 4: {
                if (n == -7) {
                    this.setState(4);
                    break;
                }
                break;
            }
            case 5: {
                if (n == -7) {
                    // Presses 1 to 3 store the current letter in cells 0 to 2. The fourth press
                    // commits the score and leaves inputSlot at 4.
                    if (this.inputSlot < 3) {
                        this.digitCells[this.inputSlot] = this.menuIndex;
                    }
                    else {
                        if (this.bonusCount < 4) {
                            ++this.bonusCount;
                            if (this.bonusCount > this.lastLevel - 1) {
                                ++this.lastLevel;
                            }
                        }
                        this.insertScore();
                        this.saveScores();
                        this.setMenuItem(6);
                    }
                    ++this.inputSlot;
                    this.menuIndex = 0;
                    break;
                }
                if (this.gameAction == 48) {
                    // Going back from cell 0 stays at 0 and clears that cell to -1.
                    if (this.inputSlot > 0) {
                        --this.inputSlot;
                    }
                    this.digitCells[this.inputSlot] = -1;
                }
                else if (this.gameAction == 2) {
                    --this.menuIndex;
                }
                else if (this.gameAction == 5) {
                    ++this.menuIndex;
                }
                // wrap around the 26 letters
                this.menuIndex = (this.menuIndex + 26) % 26;
                break;
            }
            case 6: {
                if (n == -7) {
                    if (this.mode == 0) {
                        // Mode 0 plays levels 0 to 2, then goes to state 11. Mode 1 continues
                        // while bonusCount is below 4, then goes to menu 9.
                        if (this.level < 2) {
                            ++this.level;
                            this.setState(17);
                            this.setMenuItem(100);
                            this.sleep(200);
                            this.setMenuItem(0);
                            break;
                        }
                        this.setState(11);
                        break;
                    }
                    else {
                        if (this.bonusCount < 4) {
                            this.setState(17);
                            this.setMenuItem(100);
                            this.sleep(200);
                            this.setMenuItem(0);
                            break;
                        }
                        this.setMenuItem(9);
                        break;
                    }
                }
                break;
            }
            case 7: {
                if (n == -7) {
                    this.setMenuItem(8);
                    break;
                }
                break;
            }
            case 8: {
                if (n == -7) {
                    if (this.inputSlot == 0) {
                        this.setState(17);
                        this.setMenuItem(100);
                        this.sleep(200);
                        this.setMenuItem(0);
                        break;
                    }
                    this.setState(4);
                    break;
                }
                else {
                    if (this.gameAction == 2) {
                        --this.inputSlot;
                    }
                    else if (this.gameAction == 5) {
                        ++this.inputSlot;
                    }
                    // Two choices that wrap: -1 becomes 1 and 2 becomes 0. Choice 0 restarts, and
                    // choice 1 goes to state 4.
                    this.inputSlot = (this.inputSlot + 2) % 2;
                    break;
                }
            }
            case 9: {
                if (n == -7) {
                    this.setState(4);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Raises one-shot messages in mode 0. carStates[0..3] latch each message so it shows once
     * until re-armed.
     */
    private void checkRouteEvents() {
        final int n = this.carTimer[0] >> 8;
        if (this.level != 2) {
            // look ahead of the car in its driving direction
            if (this.action >= 0 && this.action <= 3) {
                if (this.doorOpen[0] == 4) {
                    for (int i = 0, j = -6; j <= -3; ++j) {
                        if (this.classifyTile(this.scrollSpeed, this.scrollTimer, i, j) == 2) {
                            // Class 2 ahead gives message 3, which needs two presses. Class 3 or 4
                            // gives message 2.
                            if (this.carStates[3] == 0) {
                                this.errorCode = 3;
                                this.errorTimer = 1;
                                this.carStates[3] = 1;
                            }
                        }
                        else if ((this.classifyTile(this.scrollSpeed, this.scrollTimer, i, j) == 3 || this.classifyTile(this.scrollSpeed, this.scrollTimer, i, j) == 4) && this.carStates[2] == 0) {
                            this.errorCode = 2;
                            this.errorTimer = 0;
                            this.carStates[2] = 1;
                        }
                    }
                }
                else if (this.doorOpen[0] == 2) {
                    for (int i = 0, j = 3, k = 6; j <= k; ++j) {
                        if (this.classifyTile(this.scrollSpeed, this.scrollTimer, i, j) == 2) {
                            if (this.carStates[3] == 0) {
                                this.errorCode = 3;
                                this.errorTimer = 1;
                                this.carStates[3] = 1;
                            }
                        }
                        else if ((this.classifyTile(this.scrollSpeed, this.scrollTimer, i, j) == 3 || this.classifyTile(this.scrollSpeed, this.scrollTimer, i, j) == 4) && this.carStates[2] == 0) {
                            this.errorCode = 2;
                            this.errorTimer = 0;
                            this.carStates[2] = 1;
                        }
                    }
                }
            }
            else if (this.action >= 4 && this.action <= 7) {
                if (this.doorOpen[0] == 3) {
                    for (int i = -6, j = 0, k = i; k <= -3; ++k) {
                        if (this.classifyTile(this.scrollSpeed, this.scrollTimer, k, j) == 2) {
                            if (this.carStates[3] == 0) {
                                this.errorCode = 3;
                                this.errorTimer = 1;
                                this.carStates[3] = 1;
                            }
                        }
                        else if ((this.classifyTile(this.scrollSpeed, this.scrollTimer, k, j) == 3 || this.classifyTile(this.scrollSpeed, this.scrollTimer, k, j) == 4) && this.carStates[2] == 0) {
                            this.errorCode = 2;
                            this.errorTimer = 0;
                            this.carStates[2] = 1;
                        }
                    }
                }
                else if (this.doorOpen[0] == 1) {
                    for (int i = 3, j = 6, k = 0; i <= j; ++i) {
                        if (this.classifyTile(this.scrollSpeed, this.scrollTimer, i, k) == 2) {
                            if (this.carStates[3] == 0) {
                                this.errorCode = 3;
                                this.errorTimer = 1;
                                this.carStates[3] = 1;
                            }
                        }
                        else if ((this.classifyTile(this.scrollSpeed, this.scrollTimer, i, k) == 3 || this.classifyTile(this.scrollSpeed, this.scrollTimer, i, k) == 4) && this.carStates[2] == 0) {
                            this.errorCode = 2;
                            this.errorTimer = 0;
                            this.carStates[2] = 1;
                        }
                    }
                }
            }
        }
        // These messages need manual driving, an item still left, a 0 flag at +5 of the current
        // record, both gate timers at 0, a level other than 2, and the car's own cell not class 2.
        if (!this.autoMode && this.activeItem != this.enemyCount && this.levelData[this.activeItem * 7 + 5] == 0 && this.gateTimer[0] == 0 && this.gateTimer[1] == 0 && this.level != 2 && this.classifyTile(this.scrollSpeed, this.scrollTimer, 0, 0) != 2) {
            // Returning here means message 1 cannot also be raised in the same frame.
            if (this.carStates[0] == 0 && n == 0) {
                this.errorCode = 0;
                this.errorTimer = 0;
                this.carStates[0] = 1;
                return;
            }
            if (this.carStates[1] == 0 && this.hasPassenger && n < 30) {
                this.errorCode = 1;
                this.errorTimer = 0;
                this.carStates[1] = 1;
            }
        }
    }

    /**
     * One game tick, skipped entirely while a message is pending or hasStarted is set. The
     * player's position is read from slot 0 first because the camera, item and route checks below
     * all use it.
     */
    private void updateFrame() {
        if (this.errorCode <= -1 && !this.hasStarted) {
            this.playerX = this.carPosY[0] >> 8;
            this.playerY = this.carVelX[0] >> 8;
            // scrollSpeed and scrollTimer hold the player's tile column and row within the current
            // map. For example, playerX 600 with offset 0 gives column 37.
            this.scrollSpeed = (this.playerX - GameCanvas.tileOffsets[this.levelIndex][0]) / 16;
            this.scrollTimer = (this.playerY - GameCanvas.tileOffsets[this.levelIndex][1]) / 16;
            this.updateCamera(this.playerX, this.playerY);
            if (!this.exitRequested) {
                this.updateClock();
            }
            if (this.tickTimer(1, 8)) {
                this.blinkFlag = !this.blinkFlag;
            }
            if (this.mode == 1) {
                this.updateCounters();
            }
            if ((this.mode == 0 && this.level == 1) || this.mode == 1) {
                if (this.activeItem < this.enemyCount) {
                    // The target is the next record (activeItem + 1), placed by the map that
                    // record names. Once activeItem reaches enemyCount, the target is 0, 0.
                    this.targetX = GameCanvas.tileOffsets[this.levelData[(this.activeItem + 1) * 7]][0] + this.levelData[(this.activeItem + 1) * 7 + 1] * 16;
                    this.targetY = GameCanvas.tileOffsets[this.levelData[(this.activeItem + 1) * 7]][1] + this.levelData[(this.activeItem + 1) * 7 + 2] * 16;
                }
                else {
                    this.targetX = 0;
                    this.targetY = 0;
                }
                // Leaving the item's range resets the alert, gates and latches. Message 7 fires
                // once in mode 0 while something is carried.
                if (!this.findNearbyItem()) {
                    this.alertActive = false;
                    this.gateState[0] = 0;
                    this.gateState[1] = 0;
                    this.gateTimer[0] = 0;
                    this.gateTimer[1] = 0;
                    this.pendingInput = 0;
                    this.carStates[5] = 0;
                    this.timers[2] = 0;
                    if (this.mode == 0 && this.carriedCount > 0 && this.carStates[7] == 0) {
                        this.errorCode = 7;
                        this.errorTimer = 0;
                        this.carStates[7] = 1;
                    }
                    for (int i = 0; i < 16; ++i) {
                        if (this.agentTo[i] > 0 && this.agentTo[i] < this.maxEvents) {
                            this.agentSpeed[i] = 1;
                        }
                    }
                }
                else {
                    // pendingInput latches so music 10 plays once per approach.
                    if (this.pendingInput == 0) {
                        this.playMidi(10, false);
                        this.pendingInput = 1;
                    }
                    if (this.mode == 0 && this.carTimer[0] == 0 && !this.autoMode && this.carStates[5] == 0) {
                        this.errorCode = 5;
                        this.errorTimer = 0;
                        this.carStates[5] = 1;
                    }
                    this.alertActive = true;
                    this.updateActors();
                }
            }
            final int n = 0;
            this.checkZoneHit(n, this.playerX, this.playerY);
            this.scanSurroundings(this.scrollSpeed, this.scrollTimer);
            this.updateCar(n);
            this.checkRaceState();
            // In mode 1, when clock[0] is a multiple of 24, shots spawn at the player. A second
            // spawn comes 4 tiles (64 pixels) away in the first class 1 direction, checked in the
            // order -y, +y, -x, +x.
            if (this.mode == 1 && this.clock[0] % 24 == 0) {
                this.spawnShots(this.playerX, this.playerY, 0);
                if (this.classifyTile(this.scrollSpeed, this.scrollTimer, 0, -4) == 1) {
                    this.scanSurroundings(this.scrollSpeed, this.scrollTimer - 4);
                    this.spawnShots(this.playerX, this.playerY - 64, 1);
                }
                else if (this.classifyTile(this.scrollSpeed, this.scrollTimer, 0, 4) == 1) {
                    this.scanSurroundings(this.scrollSpeed, this.scrollTimer + 4);
                    this.spawnShots(this.playerX, this.playerY + 64, 2);
                }
                else if (this.classifyTile(this.scrollSpeed, this.scrollTimer, -4, 0) == 1) {
                    this.scanSurroundings(this.scrollSpeed - 4, this.scrollTimer);
                    this.spawnShots(this.playerX - 64, this.playerY, 3);
                }
                else if (this.classifyTile(this.scrollSpeed, this.scrollTimer, 4, 0) == 1) {
                    this.scanSurroundings(this.scrollSpeed + 4, this.scrollTimer);
                    this.spawnShots(this.playerX + 64, this.playerY, 4);
                }
            }
            // Slot 0 is handled above. Slot 2 is steered by steerGhost and the rest by
            // planBehavior, each after scanSurroundings for its own cell.
            for (int i = 1; i < 12; ++i) {
                final int n2 = i;
                if (this.carPosX[n2] != -1) {
                    final int n3 = this.carPosY[n2] >> 8;
                    final int n4 = this.carVelX[n2] >> 8;
                    final int n5 = (n3 - GameCanvas.tileOffsets[this.levelIndex][0]) / 16;
                    final int n6 = (n4 - GameCanvas.tileOffsets[this.levelIndex][1]) / 16;
                    this.scanSurroundings(n5, n6);
                    switch (n2) {
                        case 2: {
                            this.steerGhost(n2, n3, n4);
                            break;
                        }
                        default: {
                            this.planBehavior(n2, n5, n6);
                            break;
                        }
                    }
                    this.updateCar(n2);
                    // drop cars that are too far from the player
                    if (n2 == 2 && !this.hasTimer) {
                        if (Math.abs(this.playerX - n3) > 176 || Math.abs(this.playerY - n4) > 176) {
                            this.clearSlot(n2);
                        }
                    }
                    else if (Math.abs(this.playerX - n3) > 176 || Math.abs(this.playerY - n4) > 176) {
                        this.clearSlot(n2);
                    }
                }
            }
            // The player's steering and the end checks run after all other cars have moved.
            this.steerPlayer();
            if (this.mode == 0) {
                this.checkRouteEvents();
            }
            this.checkEndConditions();
        }
    }

    /**
     * gameOver and loaded are static, so they are shared by every GameCanvas. Each is set only
     * while the other is false, so the first outcome reached wins. Either one changes the menu
     * only on a frame where tickTimer(3, 4) fires.
     */
    private void checkEndConditions() {
        if (this.mode == 0) {
            if (this.level == 0) {
                // Level 0 sets gameOver past x 608, or past x 544 with y over 608.
                if ((this.playerX > 544 && this.playerY > 608) || this.playerX > 608) {
                    if (!GameCanvas.loaded) {
                        GameCanvas.gameOver = true;
                    }
                }
            }
            else if (this.level == 1) {
                if (this.playerX < 96 && this.playerY < 1024) {
                    if (this.doorOpen[0] == 4) {
                        if (this.carStates[8] == 0) {
                            this.errorCode = 8;
                            this.errorTimer = 0;
                            this.carStates[8] = 1;
                        }
                    }
                    else {
                        this.carStates[8] = 0;
                    }
                    if (this.playerY < 928 && !GameCanvas.gameOver) {
                        GameCanvas.loaded = true;
                    }
                }
                // loaded is also set past x 384 with nothing carried and bonusValues[0] exactly
                // 500.
                if (this.playerX > 384 && this.carriedCount < 1 && this.bonusValues[0] == 500 && !GameCanvas.gameOver) {
                    GameCanvas.loaded = true;
                }
            }
        }
        // In any mode, bonusValues[0] at or below 0 sets loaded.
        if (this.bonusValues[0] <= 0 && !GameCanvas.gameOver) {
            GameCanvas.loaded = true;
        }
        if (GameCanvas.gameOver) {
            if (this.tickTimer(3, 4)) {
                if (this.mode == 0) {
                    this.setMenuItem(6);
                }
                else {
                    this.setMenuItem(3);
                }
            }
        }
        else if (GameCanvas.loaded && this.tickTimer(3, 4)) {
            this.setMenuItem(7);
        }
    }

    /**
     * Returns the map index at row b, column b2 of the table chosen by bonusCount. It returns -1
     * for bonusCount outside 0..3 and for -1 entries. b2 must lie within its row, and rows differ
     * in length in cases 2 and 3.
     */
    private byte pickTile(final byte b, final byte b2) {
        byte b3 = -1;
        switch (this.bonusCount) {
            case 0: {
                final byte[][] array = { { 1, 2 }, { 5, 6 } };
                b3 = array[b][b2];
                break;
            }
            case 1: {
                final byte[][] array2 = { { 1, 2 }, { 5, 6 }, { 9, 10 } };
                this.fontSize = b2;
                this.fontStyle = b;
                b3 = array2[b][b2];
                break;
            }
            case 2: {
                final byte[][] array3 = { { 5, 6, 7, 8 }, { 9, 10, 11, 12, 13 } };
                byte b4 = b2;
                if (b == 0) {
                    // The column shifts by one depending on the starting row introFrame and, for
                    // row 1, on playerX (over 3712 here, 2944 in case 3).
                    if (b4 == 4 && this.introFrame == 1) {
                        b4 = 3;
                    }
                }
                else if (b == 1 && b4 == 3 && this.introFrame == 0 && this.playerX > 3712) {
                    b4 = 4;
                }
                this.fontSize = b4;
                this.fontStyle = b;
                b3 = array3[b][b4];
                break;
            }
            case 3: {
                final byte[][] array4 = { { -1, -1, 0 }, { 1, 2, 3, 4 }, { 5, 6, 7, 8 } };
                byte b5 = b2;
                if (b == 0) {
                    if (b5 == 3 && this.introFrame == 1) {
                        b5 = 2;
                    }
                }
                else if (b == 1 && b5 == 2 && this.introFrame == 0 && this.playerX > 2944) {
                    b5 = 3;
                }
                this.fontSize = b5;
                this.fontStyle = b;
                b3 = array4[b][b5];
                break;
            }
        }
        // saveSlot becomes 0 when the chosen map is already loaded, else 1.
        if (b3 == this.levelIndex) {
            this.saveSlot = 0;
        }
        else {
            this.saveSlot = 1;
        }
        System.gc();
        this.sleep(200);
        return b3;
    }
}
