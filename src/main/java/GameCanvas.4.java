import com.nokia.mid.ui.FullCanvas;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {

  private static boolean gameOver = false;
  private static boolean loaded = false;
  private int mode;
  private int level;
  private int bonusCount;
  /**
   * Indexed by bonusCount: min x, max x, min y, max y of the playfield, in pixels.
   */
  private static final short[][] spriteFrames = { { 0, 1792, 448, 2032 }, { 0, 1792, 752, 3392 }, { 0, 4608, 1408, 3712 },
      { 0, 4608, 0, 2032 } };
  /**
   * Per car type: [0] width in pixels, [2] top speed, [3] velocity blend weight out of 16, [4]
   * boost term. carPosX holds the row for each slot, or -1 for an empty slot.
   */
  private static final int[][] carParams = { { 16, 6, 100, 10, 10 }, { 22, 5, 80, 10, 10 }, { 15, 7, 120, 10, 10 },
      { 15, 5, 80, 10, 10 }, { 16, 5, 80, 10, 10 }, { 22, 5, 80, 10, 10 } };
  private int[] carPosX = new int[12];
  private int[] carPosY = new int[12];
  private int[] carVelX = new int[12];
  private int[] carVelY = new int[12];
  private int[] carAngle = new int[12];
  private int[] carTimer = new int[12];
  private int[] policeX = new int[12];
  private int[] policeY = new int[12];
  private int[] policeSpeed = new int[12];
  private int[] heading = new int[12];        // heading 0..15
  private int[] carDirection = new int[12];
  private int[] doorOpen = new int[12];
  private int[] carY = new int[12];
  private int[] carX = new int[12];
  private int[] behavior = new int[12]; // 2=accelerate, 3=cruise, 4/5=turn, 6=slow down, 7=brake to stop
  private int playerX;
  private int playerY;
  private static final int[] speedSteps = { 20, 30, 50, 70, 80, 100, 120 };
  private static final int[] speedFactors = { 100, 70, 60, 40, 35, 30, 25 };
  protected int[] savedX = new int[4];
  private int[] gateX = new int[2];
  private int[] gateFrame = new int[3];
  private boolean hasPassenger;
  private boolean blinkFlag;
  private boolean hasTimer;
  private boolean finished;
  private int errorCode;
  private int menuTimer;
  private int anchor0X;
  private int anchor0Y;
  private int anchor1X;
  private int anchor1Y;
  private int anchor2X;
  private int anchor2Y;
  private int anchor3X;
  private int anchor3Y;
  private int[] bonusValues = new int[2];
  protected int[] bonuses = new int[4];
  private int[] timers = new int[8];
  private byte levelIndex;
  private byte maxSteer;
  private byte effectVolume;
  private byte saveSlot = 0;
  private byte action = -1;
  private byte[][] carRoutes = new byte[2][21];
  private int leftCol;
  private int rightCol;
  private int topCol;
  private int bottomCol;
  private int leftRow;
  private int rightRow;
  private int topRow;
  private int bottomRow;
  protected static RecordStore recordStore;

  /**
   * fontStyle moves on the y edges and fontSize on the x edges, bounded by effectVolume and
   * maxSteer; introFrame and introTimer keep the cell being left. Only one edge is handled per
   * call, x before y, with a 2-px margin. With saveSlot 1, the player is placed 3 px inside the
   * opposite edge of the new room.
   */
  private void steerPlayer() {    // switches room when the player nears its edge
    if (this.playerX < roomBounds[this.levelIndex][0] + 2) {
      if (this.fontSize > 0) {
        this.introFrame = this.fontStyle;
        this.introTimer = this.fontSize;
        this.fontSize--;
        this.levelIndex = pickTile(this.fontStyle, this.fontSize);
        if (this.saveSlot == 1)
          this.carPosY[0] = (roomBounds[this.levelIndex][0] + roomBounds[this.levelIndex][2] - 3) << 8;
      }
    } else if (this.playerX > roomBounds[this.levelIndex][0] + roomBounds[this.levelIndex][2] - 2) {
      if (this.fontSize < this.maxSteer - 1) {
        this.introFrame = this.fontStyle;
        this.introTimer = this.fontSize;
        this.fontSize++;
        this.levelIndex = pickTile(this.fontStyle, this.fontSize);
        if (this.saveSlot == 1)
          this.carPosY[0] = (roomBounds[this.levelIndex][0] + 3) << 8;
      }
    } else if (this.playerY < roomBounds[this.levelIndex][1] + 2) {
      if (this.fontStyle > 0) {
        this.introFrame = this.fontStyle;
        this.introTimer = this.fontSize;
        this.fontStyle--;
        this.levelIndex = pickTile(this.fontStyle, this.fontSize);
        if (this.saveSlot == 1)
          this.carVelX[0] = (roomBounds[this.levelIndex][1] + roomBounds[this.levelIndex][3] - 3) << 8;
      }
    } else if (this.playerY > roomBounds[this.levelIndex][1] + roomBounds[this.levelIndex][3] - 2 && this.fontStyle < this.effectVolume - 1) {
      this.introFrame = this.fontStyle;
      this.introTimer = this.fontSize;
      this.fontStyle++;
      this.levelIndex = pickTile(this.fontStyle, this.fontSize);
      if (this.saveSlot == 1)
        this.carVelX[0] = (roomBounds[this.levelIndex][1] + 3) << 8;
    }
    if (this.saveSlot == 1) {
      loadMap(this.levelIndex);
      updateCamera(this.carPosY[0] >> 8, this.carVelX[0] >> 8);
      // Changing rooms ends a timed run the same way the timeout in checkRaceState does, so keep
      // the two in step.
      if (this.hasTimer) {
        this.hasTimer = false;
        this.finished = false;
        if (this.mode == 0 && this.level == 2 && !loaded)
          gameOver = true;
        this.gateFrame[2] = 2;
      }
      this.saveSlot = 0;
    }
  }

  private void updateCar(int car) { // car movement
    // policeSpeed must already be a gear from 1 to 7, set at the end of the previous call or by
    // bounceCar; 0 would index speedFactors[-1]. Speed 50 is gear 4, giving 20 + 4*50*40/100 =
    // 100.
    this.carDirection[car] = (20 + 4 * (this.carTimer[car] >> 8) * speedFactors[this.policeSpeed[car] - 1] / 100);
    if (this.carY[car] == 0)
      switch (this.behavior[car]) {
      // State 1 only hands over to state 2; the car does not move this frame.
      case 1:
        if (car == 0)
          this.hasPassenger = true;
        this.behavior[car] = 2;
        return;
      case 2: {
        // Shift binds looser than +, so the whole sum is shifted, not just the 1. Type 0 in gear 4
        // with carDirection 100: (10 + 1 + 1) << 8 = 3072, times 10 divided by 6 gives 5120. The
        // next line adds half of that, 2560, which is 10 speed units.
        int boost = (carParams[this.carPosX[car]][4] + (150 - this.carDirection[car]) / 40 + 1 << 8) * carParams[this.carPosX[car]][3] / (this.policeSpeed[car] + 2);
        this.carTimer[car] += boost * 10 / 20;
        this.behavior[car] = 3;
        break;
      }
      case 4:
      case 5:
        if (this.behavior[car] == 4) {
          this.heading[car]--;
        } else {
          this.heading[car]++;
        }
        this.heading[car] %= 16;
        if (this.carTimer[car] > 0) {
          // Turning drops speed by gear*128, half a speed unit per gear, but never below 30. Any
          // positive speed under 30 is raised to 30.
          this.carTimer[car] -= this.policeSpeed[car] << 4 << 3;
          if (this.carTimer[car] < 1920 << 2) {
            this.carTimer[car] = 1920 << 2;
          }
        }
        this.behavior[car] = 3;
        break;
      case 6:
        // Floors at speed 20, which also raises a slower car to 20.
        this.carTimer[car] -= 1280 << 2;
        if (this.carTimer[car] < 1280 << 2) {
          this.carTimer[car] = 1280 << 2;
        }
        this.behavior[car] = 3;
        break;
      // Brakes by 30 speed units per frame. At zero it returns before moving and stays in state 7
      // until something else changes it.
      case 7:
        this.carTimer[car] -= 1920 << 2;
        if (this.carTimer[car] < 0) {
          this.carTimer[car] = 0;
          if (car == 0)
            this.hasPassenger = false;
          return;
        }
        break;
      }
    if (this.carY[car] != 0) {
      this.heading[car] += this.carX[car];
      this.carY[car] = 0;
      this.carX[car] = 0;
    }
    // Java's % keeps the sign, so a heading of -1 from the turn case survives the modulo; this
    // mask wraps it to 15.
    this.heading[car] &= 0xF;
    // Clamps to the type's top speed. Slot 2 is held 40 lower while the player uses type 1, so 120
    // becomes 80.
    if (this.carTimer[car] > carParams[this.carPosX[car]][2] << 8) {
      if (car == 2 && this.carPosX[0] == 1) {
        this.carTimer[car] = carParams[this.carPosX[car]][2] - 40 << 8;
      } else {
        this.carTimer[car] = carParams[this.carPosX[car]][2] << 8;
      }
    }
    if (this.carTimer[car] < speedSteps[0] << 8) {
      this.policeSpeed[car] = 1;
    } else if (this.carTimer[car] < speedSteps[1] << 8) {
      this.policeSpeed[car] = 2;
    } else if (this.carTimer[car] < speedSteps[2] << 8) {
      this.policeSpeed[car] = 3;
    } else if (this.carTimer[car] < speedSteps[3] << 8) {
      this.policeSpeed[car] = 4;
    } else if (this.carTimer[car] < speedSteps[4] << 8) {
      this.policeSpeed[car] = 5;
    } else if (this.carTimer[car] < speedSteps[5] << 8) {
      this.policeSpeed[car] = 6;
    } else {
      this.policeSpeed[car] = 7;
    }
    // Blends velocity toward the heading: new = (old*(16-k) + target*k) >> 4, with k =
    // carParams[type][3], so k must stay within 0..16. The x target is +speed*sin[h]>>10 and the y
    // target is -speed*sin[h+4]>>10. So heading 0 moves -y, 4 moves +x, 8 moves +y and 12 moves
    // -x. Speed 100 at heading 4 settles at 100*32767>>10 = 3199, and half of that, 1599 (about 6
    // px), is added to the position each frame.
    this.policeX[car] = this.policeX[car] * (16 - carParams[this.carPosX[car]][3]) - (-(this.carTimer[car] >> 8) * sinTable[this.heading[car] & 0xF] >> 10) * carParams[this.carPosX[car]][3] >> 4;
    this.policeY[car] = this.policeY[car] * (16 - carParams[this.carPosX[car]][3]) - ((this.carTimer[car] >> 8) * sinTable[this.heading[car] + 4 & 0xF] >> 10) * carParams[this.carPosX[car]][3] >> 4;
    // Keeps the pre-move position, which bounceCar restores on a hit and checkZoneHit reads as the
    // previous point. This must therefore run before the position changes.
    this.carVelY[car] = this.carPosY[car];
    this.carAngle[car] = this.carVelX[car];
    this.carPosY[car] += this.policeX[car] >> 1;
    this.carVelX[car] += this.policeY[car] >> 1;
    updateAngleSector(car);
    collideCar(car, this.carPosY[car] >> 8, this.carVelX[car] >> 8, carParams[this.carPosX[car]][0], this.policeX[car], this.policeY[car]);
  }

  private void updateAngleSector(int car) {
    // Four sectors centred on headings 4, 8, 12 and 0: 3..5 gives 1, 6..10 gives 2, 11..13 gives
    // 3, and 14, 15, 0, 1, 2 give 4.
    if (this.heading[car] < 14 && this.heading[car] > 2) {
      if (this.heading[car] >= 3 && this.heading[car] <= 5) {
        this.doorOpen[car] = 1;
        return;
      }
      if (this.heading[car] >= 6 && this.heading[car] <= 10) {
        this.doorOpen[car] = 2;
        return;
      }
      if (this.heading[car] >= 11 && this.heading[car] <= 13)
        this.doorOpen[car] = 3;
      return;
    }
    this.doorOpen[car] = 4;
  }

  private boolean inMapBounds(int x, int y) {
    if (x > -1 && x < this.mapWidth && y > -1 && y < this.mapHeight)
      return true;
    return false;
  }

  private void collideCar(int car, int px, int py, int width, int velX, int velY) {
    int localX = px - roomBounds[this.levelIndex][0];
    int localY = py - roomBounds[this.levelIndex][1];
    int half = width >> 1;
    // Probe points are the midpoints of the car's four sides, half its width from its centre,
    // measured in 16-px tiles from the room origin.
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
      // mapData2 has an 8-byte header, then 2 bytes per tile; only the first byte of each pair is
      // tested. Column 3, row 2 of a 10-wide map is tile 23, at byte 8 + 46 = 54. Codes: 4 blocked
      // moving -y, 8 moving +y, 6 moving +x, 10 moving -x.
      if (inMapBounds(this.topCol, this.topRow) && this.mapData2[8 + (this.topCol + this.topRow * this.mapWidth << 1)] >= 17 && this.mapData2[8 + (this.topCol + this.topRow * this.mapWidth << 1)] <= 58 && isCarOnTile(car, this.topCol + this.topRow * this.mapWidth, localX, localY, half))
        this.carY[car] = 4;
    } else if (velY > 0 && inMapBounds(this.bottomCol, this.bottomRow) && this.mapData2[8 + (this.bottomCol + this.bottomRow * this.mapWidth << 1)] >= 17 && this.mapData2[8 + (this.bottomCol + this.bottomRow * this.mapWidth << 1)] <= 58 && isCarOnTile(car, this.bottomCol + this.bottomRow * this.mapWidth, localX, localY, half)) {
      this.carY[car] = 8;
    }
    // The y probes run first and the x probes second, so when both axes hit, the x code overwrites
    // the y code and only the x bounce is applied.
    if (velX > 0) {
      if (inMapBounds(this.rightCol, this.rightRow) && this.mapData2[8 + (this.rightCol + this.rightRow * this.mapWidth << 1)] >= 17 && this.mapData2[8 + (this.rightCol + this.rightRow * this.mapWidth << 1)] <= 58 && isCarOnTile(car, this.rightCol + this.rightRow * this.mapWidth, localX, localY, half))
        this.carY[car] = 6;
    } else if (velX < 0 && inMapBounds(this.leftCol, this.leftRow) && this.mapData2[8 + (this.leftCol + this.leftRow * this.mapWidth << 1)] >= 17 && this.mapData2[8 + (this.leftCol + this.leftRow * this.mapWidth << 1)] <= 58 && isCarOnTile(car, this.leftCol + this.leftRow * this.mapWidth, localX, localY,
        half)) {
      this.carY[car] = 10;
    }
    for (int other = 0; other < 12; other++) {
      if (this.carPosX[other] != -1) {
        // The overlap distance mixes this car's half width with the other car's full width: a
        // 16-wide car against a 22-wide one gives (8 + 22) / 2 = 15 px on each axis.
        int reach = (half + carParams[this.carPosX[other]][0]) / 2;
        if (other != car && Math.abs(localX - ((this.carPosY[other] >> 8) - roomBounds[this.levelIndex][0])) < reach &&
          Math.abs(localY - ((this.carVelX[other] >> 8) - roomBounds[this.levelIndex][1])) < reach) {
          if (velY < 0) {
            if (this.carPosY[other] <= this.carPosY[car] && this.carVelX[other] < this.carVelX[car] && (this.heading[car] > 10 || this.heading[car] < 2) ||
              this.carPosY[other] > this.carPosY[car] && this.carVelX[other] < this.carVelX[car] && (this.heading[car] > 14 || this.heading[car] < 6))
              this.carY[car] = 4;
          } else if (velY > 0 &&
            (this.carPosY[other] <= this.carPosY[car] && this.carVelX[other] > this.carVelX[car] && this.heading[car] > 6 && this.heading[car] < 14 ||
            this.carPosY[other] > this.carPosY[car] && this.carVelX[other] > this.carVelX[car] && this.heading[car] > 2 && this.heading[car] < 10)) {
            this.carY[car] = 8;
          }
          if (velX > 0) {
            if (this.carPosY[other] > this.carPosY[car] && this.carVelX[other] >= this.carVelX[car] && this.heading[car] > 2 && this.heading[car] < 10 ||
              this.carPosY[other] > this.carPosY[car] && this.carVelX[other] < this.carVelX[car] && (this.heading[car] > 14 || this.heading[car] < 6)) {
              this.carY[car] = 6;
            }
          } else if (velX < 0 &&
            (this.carPosY[other] < this.carPosY[car] && this.carVelX[other] >= this.carVelX[car] && this.heading[car] > 6 && this.heading[car] < 14 ||
            this.carPosY[other] < this.carPosY[car] && this.carVelX[other] < this.carVelX[car] && (this.heading[car] > 10 || this.heading[car] < 2))) {
            this.carY[car] = 10;
          }
          // carY may already be above 2 from the tile probes, so this also fires for every
          // overlapping car after a wall hit. The player touching any car except slot 2 sets
          // gateFrame[1] to -1, and slot 2 touching the player during a timed run sets finished.
          if (this.carY[car] > 2) {
            if (car == 0 && other != 2) {
              this.gateFrame[1] = -1;
            } else if (car == 2 && other == 0 && this.hasTimer) {
              this.finished = true;
            }
          }
        }
      }
    }
    if (this.carY[car] > 2) {
      switch (this.carY[car]) {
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
      if (car == 0)
        playMidi(6, false);
    }
    // Only the player is clamped to the playfield: it is put 8 px back inside, turned to face
    // inward and braked. Other cars are not held in.
    if (this.carPosY[car] < spriteFrames[this.bonusCount][0] << 8) {
      if (car == 0) {
        this.carPosY[car] = spriteFrames[this.bonusCount][0] + 8 << 8;
        this.heading[car] = 4;
        this.carTimer[car] = 0;
        this.behavior[car] = 7;
        this.errorCode = 14;
        this.menuTimer = 0;
      }
    } else if (this.carPosY[car] > spriteFrames[this.bonusCount][1] << 8 && car == 0) {
      this.carPosY[car] = spriteFrames[this.bonusCount][1] - 8 << 8;
      this.heading[car] = 12;
      this.carTimer[car] = 0;
      this.behavior[car] = 7;
      this.errorCode = 14;
      this.menuTimer = 0;
    }
    if (this.carVelX[car] < spriteFrames[this.bonusCount][2] << 8) {
      if (car == 0) {
        this.carVelX[car] = spriteFrames[this.bonusCount][2] + 8 << 8;
        this.heading[car] = 8;
        this.carTimer[car] = 0;
        this.behavior[car] = 7;
        this.errorCode = 14;
        this.menuTimer = 0;
      }
    } else if (this.carVelX[car] > spriteFrames[this.bonusCount][3] << 8 && car == 0) {
      this.carVelX[car] = spriteFrames[this.bonusCount][3] - 8 << 8;
      this.heading[car] = 0;
      this.carTimer[car] = 0;
      this.behavior[car] = 7;
      this.errorCode = 14;
      this.menuTimer = 0;
    }
    // 253952 is 992 << 8, and the player is put back to 984 px. The 816 camera cap in updateCamera
    // is 992 - 176, which keeps the view in step.
    if (car == 0 && this.mode == 0 && this.level == 0 && this.carVelX[car] > 253952) {
      this.carVelX[car] = 251904;
      this.heading[car] = 0;
      this.carTimer[car] = 0;
      this.behavior[car] = 7;
      this.errorCode = 14;
      this.menuTimer = 0;
    }
  }

  /**
   * The tile centre is col*16+8, and the car counts as on the tile within (16 + half) / 2 px, e.g.
   * 12 px for half 8. The x test includes that boundary; the y test does not.
   */
  private boolean isCarOnTile(int car, int tile, int localX, int localY, int half) {
    int tileX = tile % this.mapWidth * 16 + 8;
    int tileY = tile / this.mapWidth * 16 + 8;
    int absDx = Math.abs(localX - tileX);
    int absDy = Math.abs(localY - tileY);
    int reach;
    if ((reach = (16 + half) / 2) >= absDx && absDy < reach)
      return true;
    return false;
  }

  private void bounceCar(int car, int dx, int dy) {
    // Reflects velocity about the wall normal (dx, dy), where 256 is 1.0: impulse is -2*(n·v), and
    // the result is then scaled by 16/40, keeping 40 %. With n = (0, 256) and vy = -1000, impulse
    // is 2000 and vy becomes (-1000 + 2000) * 16 / 40 = 400.
    int impulse = -512 * (dx * this.policeX[car] + dy * this.policeY[car] >> 8) >> 8;
    this.policeX[car] = (this.policeX[car] + (impulse * dx >> 8) << 4) / 40;
    this.policeY[car] = (this.policeY[car] + (impulse * dy >> 8) << 4) / 40;
    this.policeSpeed[car] = 1;
    if (this.carX[car] == 0) {
      if (car == 0)
        this.carX[car] = 1;
    } else {
      this.carX[car] = 0;
    }
    // carY 1 marks a bounce just handled: the next updateCar skips the behavior switch, turns the
    // heading by carX and resets both. Values above 2 only come from collisions found in the
    // current collideCar call.
    this.carY[car] = 1;
    this.carTimer[car] = 0;
    this.behavior[car] = 7;
    // Undoes this frame's move by restoring the position saved before it.
    this.carPosY[car] = this.carVelY[car];
    this.carVelX[car] = this.carAngle[car];
  }

  private int cameraX;
  private int cameraY;
  private int boundLeft;
  private int boundTop;
  private int boundRight;
  private int boundBottom;
  private int bestScore = 0;
  private int cameraY2 = 0;
  private int currentScore = 0;
  private int comboTimer = 0;
  private byte[] mapData2;
  private byte fontStyle;
  private byte fontSize;
  private byte introFrame;
  private byte introTimer;
  private int mapWidth;
  private int mapHeight;
  // sine of the 16 headings, scaled by 32768
  private static final short[] sinTable = new short[] { 0, 12539, 23170, 30273, 32767, 30273, 23170, 12539, 0, -12540, -23171, -30274, -32768, -30274, -23171, -12540 };

  private void updateCamera(int targetX, int targetY) {
    // The look-ahead offset -sin>>11 ranges from -16 to 16 px and is eased toward by 2 px per
    // frame. The camera's top-left is the target minus 88, for a 176-px view.
    int swayX = -sinTable[this.heading[0] & 0xF] >> 11;
    int swayY = sinTable[this.heading[0] + 4 & 0xF] >> 11;
    if (this.currentScore < swayX) this.currentScore += 2;
    if (this.currentScore > swayX) this.currentScore -= 2;
    this.bestScore = targetX - 88 - this.currentScore;
    if (this.bestScore < roomBounds[this.levelIndex][0]) this.bestScore = roomBounds[this.levelIndex][0];
    if (this.bestScore > roomBounds[this.levelIndex][0] + roomBounds[this.levelIndex][2] - 176) this.bestScore = roomBounds[this.levelIndex][0] + roomBounds[this.levelIndex][2] - 176;
    // The playfield clamp comes after the room clamp, so it wins where the two disagree.
    if (this.bestScore < spriteFrames[this.bonusCount][0]) this.bestScore = spriteFrames[this.bonusCount][0];
    if (this.bestScore > spriteFrames[this.bonusCount][1] - 176) this.bestScore = spriteFrames[this.bonusCount][1] - 176;
    if (this.comboTimer < swayY) this.comboTimer += 2;
    if (this.comboTimer > swayY) this.comboTimer -= 2;
    this.cameraY2 = targetY - 88 - this.comboTimer;
    if (this.cameraY2 < roomBounds[this.levelIndex][1]) this.cameraY2 = roomBounds[this.levelIndex][1];
    if (this.cameraY2 > roomBounds[this.levelIndex][1] + roomBounds[this.levelIndex][3] - 176) this.cameraY2 = roomBounds[this.levelIndex][1] + roomBounds[this.levelIndex][3] - 176;
    if (this.cameraY2 < spriteFrames[this.bonusCount][2]) this.cameraY2 = spriteFrames[this.bonusCount][2];
    if (this.cameraY2 > spriteFrames[this.bonusCount][3] - 176) this.cameraY2 = spriteFrames[this.bonusCount][3] - 176;
    if (this.mode == 0 && this.level == 0 && this.cameraY2 > 816) this.cameraY2 = 816;
  }

  /**
   * Uses a 112-px view with a 56-px centre offset, kept within boundLeft..boundRight and
   * boundTop..boundBottom.
   */
  private void centerCamera(int targetX, int targetY) {
    this.cameraX = targetX - 56;
    if (this.cameraX < this.boundLeft) this.cameraX = this.boundLeft;
    if (this.cameraX > this.boundRight - 112) this.cameraX = this.boundRight - 112;
    this.cameraY = targetY - 56;
    if (this.cameraY < this.boundTop) this.cameraY = this.boundTop;
    if (this.cameraY > this.boundBottom - 112) this.cameraY = this.boundBottom - 112;
  }

  private void checkZoneHit(int car, int x, int y) {
    int prevX = this.carVelY[car] >> 8;
    int prevY = this.carAngle[car] >> 8;
    // A zone is only tested when the point lies within 80 px of both corners on each axis, so a
    // zone 160 px or wider on an axis can never trigger.
    if (Math.abs(x - this.anchor3X) < 80 && Math.abs(y - this.anchor3Y) < 80 && Math.abs(x - this.anchor1X) < 80 && Math.abs(y - this.anchor1Y) < 80) {
      // Entering across the y edges (previous y outside, previous x inside) counts only while
      // blinkFlag is set, and entering across the x edges only while it is clear. A diagonal
      // entry, with both previous coordinates outside, counts for neither.
      if (x > this.anchor3X && x < this.anchor1X && y > this.anchor3Y && y < this.anchor1Y)
        if (prevX > this.anchor3X && prevX < this.anchor1X || prevY <= this.anchor3Y || prevY >= this.anchor1Y) {
          if ((prevY <= this.anchor3Y || prevY >= this.anchor1Y) && prevX > this.anchor3X && prevX < this.anchor1X && this.blinkFlag) {
            this.hasTimer = true;
            this.timers[0] = 0;
            playMidi(9, false);
          }
        } else if (!this.blinkFlag) {
          this.hasTimer = true;
          this.timers[0] = 0;
          playMidi(9, false);
        }
    } else if (Math.abs(x - this.anchor2X) < 80 && Math.abs(y - this.anchor2Y) < 80 && Math.abs(x - this.anchor0X) < 80 && Math.abs(y - this.anchor0Y) < 80 && x > this.anchor2X && x < this.anchor0X && y > this.anchor0Y && y < this.anchor2Y) {
      if (prevX > this.anchor2X && prevX < this.anchor0X || prevY <= this.anchor0Y || prevY >= this.anchor2Y) {
        if ((prevY <= this.anchor0Y || prevY >= this.anchor2Y) && prevX > this.anchor2X && prevX < this.anchor0X && this.blinkFlag) {
          this.hasTimer = true;
          this.timers[0] = 0;
          playMidi(9, false);
        }
      } else if (!this.blinkFlag) {
        this.hasTimer = true;
        this.timers[0] = 0;
        playMidi(9, false);
      }
    }
    // This runs on every call while hasTimer holds, not only on the call that triggered it.
    if (this.mode == 0 && this.hasTimer && this.level < 2)
      loaded = true;
  }

  /**
   * The rival is placed in slot 2 only while that slot is empty during a timed run.
   */
  private void checkRaceState() {
    if (this.carPosX[2] == -1 && this.hasTimer && tickTimer(7, 2))
      placeRivalCar();
    if (this.hasTimer && (this.mode == 1 || this.mode == 0 && this.level == 2)) {
      if (this.finished) {
        if (this.carTimer[0] > 0)
          this.behavior[0] = 7;
        if (this.mode == 0 && this.level == 2) {
          loaded = true;
          return;
        }
        // Setting errorCode to 15 stops this penalty from repeating until errorCode is -1 again.
        // bonusValues[0] never goes below 0.
        if (tickTimer(4, 3) && this.errorCode == -1) {
          this.gateFrame[1] = -1;
          this.bonusValues[0] -= 50;
          if (this.bonusValues[0] < 0)
            this.bonusValues[0] = 0;
          this.errorCode = 15;
          this.menuTimer = 0;
        }
      } else if (tickTimer(0, 20)) {
        this.hasTimer = false;
        this.finished = false;
        this.gateFrame[2] = 2;
        if (this.mode == 0 && this.level == 2 && !loaded)
          gameOver = true;
      }
    }
  }

  /**
   * Places the rival 160 px from the player along one axis, facing the player: heading 4 on the -x
   * side, 12 on +x, 8 on -y, 0 on +y. carRoutes[0] decides x sides and carRoutes[1] y sides; entry
   * 0 is for the negative side and entry 20 for the positive. A side is taken when its entry is
   * 0..16.
   */
  private void placeRivalCar() {
    int spawnX = 0;
    int spawnY = 0;
    int spawnDir = 0;
    int offset = 160;
    if (this.action >= 0 && this.action <= 3) {
      if (this.heading[0] >= 4 && this.heading[0] <= 12) {
        if (this.carRoutes[1][0] > -1 && this.carRoutes[1][0] < 17) {
          spawnX = this.playerX;
          spawnY = this.playerY - offset;
          spawnDir = 8;
        } else {
          spawnX = this.playerX;
          spawnY = this.playerY + offset;
          spawnDir = 0;
        }
      } else if (this.carRoutes[1][20] > -1 && this.carRoutes[1][20] < 17) {
        spawnX = this.playerX;
        spawnY = this.playerY + offset;
        spawnDir = 0;
      } else {
        spawnX = this.playerX;
        spawnY = this.playerY - offset;
        spawnDir = 8;
      }
    } else if (this.action >= 4 && this.action <= 7) {
      if (this.heading[0] < 8) {
        if (this.carRoutes[0][0] > -1 && this.carRoutes[0][0] < 17) {
          spawnX = this.playerX - offset;
          spawnY = this.playerY;
          spawnDir = 4;
        } else {
          spawnX = this.playerX + offset;
          spawnY = this.playerY;
          spawnDir = 12;
        }
      } else if (this.carRoutes[0][20] > -1 && this.carRoutes[0][20] < 17) {
        spawnX = this.playerX + offset;
        spawnY = this.playerY;
        spawnDir = 12;
      } else {
        spawnX = this.playerX - offset;
        spawnY = this.playerY;
        spawnDir = 4;
      }
    } else if (this.action >= 10 && this.action <= 25) {
      if (this.doorOpen[0] == 3) {
        if (this.carRoutes[0][20] > -1 && this.carRoutes[0][20] < 17) {
          spawnX = this.playerX + offset;
          spawnY = this.playerY;
          spawnDir = 12;
        } else if (this.carRoutes[1][20] > -1 && this.carRoutes[1][20] < 17) {
          spawnX = this.playerX;
          spawnY = this.playerY + offset;
          spawnDir = 0;
        } else {
          spawnX = this.playerX;
          spawnY = this.playerY - offset;
          spawnDir = 8;
        }
      } else if (this.doorOpen[0] == 1) {
        if (this.carRoutes[0][0] > -1 && this.carRoutes[0][0] < 17) {
          spawnX = this.playerX - offset;
          spawnY = this.playerY;
          spawnDir = 4;
        } else if (this.carRoutes[1][20] > -1 && this.carRoutes[1][20] < 17) {
          spawnX = this.playerX;
          spawnY = this.playerY + offset;
          spawnDir = 0;
        } else {
          spawnX = this.playerX;
          spawnY = this.playerY - offset;
          spawnDir = 8;
        }
      } else if (this.doorOpen[0] == 4) {
        if (this.carRoutes[1][20] > -1 && this.carRoutes[1][20] < 17) {
          spawnX = this.playerX;
          spawnY = this.playerY + offset;
          spawnDir = 0;
        } else if (this.carRoutes[0][20] > -1 && this.carRoutes[0][20] < 17) {
          spawnX = this.playerX + offset;
          spawnY = this.playerY;
          spawnDir = 12;
        } else {
          spawnX = this.playerX - offset;
          spawnY = this.playerY;
          spawnDir = 4;
        }
      } else if (this.doorOpen[0] == 2) {
        if (this.carRoutes[1][0] > -1 && this.carRoutes[1][0] < 17) {
          spawnX = this.playerX;
          spawnY = this.playerY - offset;
          spawnDir = 8;
        } else if (this.carRoutes[0][20] > -1 && this.carRoutes[0][20] < 17) {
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
    // Overrides every choice above.
    if (this.mode == 0 && this.level == 2) {
      spawnX = this.playerX;
      spawnY = this.playerY + offset;
      spawnDir = 0;
    }
    spawnSlot(2, spawnX, spawnY, spawnDir, 1, carParams[2][2]);
  }

  /**
   * Turn codes 4, 2, 3 and 1 aim for headings 0, 8, 12 and 4. Returns true only when the heading
   * is already there. Otherwise it sets behavior 4 (heading -1 per step) or 5 (+1), choosing the
   * side from carRoutes entries 9 and 11, and returns false. Other codes change nothing.
   */
  private boolean setTurnState(int car, int turn) {
    if (turn == 4) {
      if (this.heading[car] == 0)
        return true;
      if (this.heading[car] > 0 && this.heading[car] < 8) {
        if (this.carRoutes[0][11] > -1 && this.carRoutes[0][11] < 17) {
          this.behavior[car] = 4;
        } else {
          this.behavior[car] = 5;
        }
      } else if (this.heading[car] >= 8 && this.heading[car] <= 15) {
        if (this.carRoutes[0][9] > -1 && this.carRoutes[0][9] < 17) {
          this.behavior[car] = 5;
        } else {
          this.behavior[car] = 4;
        }
      }
    } else if (turn == 2) {
      if (this.heading[car] == 8)
        return true;
      if (this.heading[car] >= 0 && this.heading[car] < 8) {
        if (this.carRoutes[0][11] > -1 && this.carRoutes[0][11] < 17) {
          this.behavior[car] = 5;
        } else {
          this.behavior[car] = 4;
        }
      } else if (this.heading[car] > 8 && this.heading[car] <= 15) {
        if (this.carRoutes[0][9] > -1 && this.carRoutes[0][9] < 17) {
          this.behavior[car] = 4;
        } else {
          this.behavior[car] = 5;
        }
      }
    } else if (turn == 3) {
      if (this.heading[car] == 12)
        return true;
      if (this.heading[car] <= 12 && this.heading[car] > 4) {
        if (this.heading[car] > 4 && this.heading[car] < 12)
          if (this.carRoutes[1][11] > -1 && this.carRoutes[1][11] < 17) {
            this.behavior[car] = 5;
          } else {
            this.behavior[car] = 4;
          }
      } else if (this.carRoutes[1][9] > -1 && this.carRoutes[1][9] < 17) {
        this.behavior[car] = 4;
      } else {
        this.behavior[car] = 5;
      }
    } else if (turn == 1) {
      if (this.heading[car] == 4)
        return true;
      if (this.heading[car] >= 12 && this.heading[car] < 4) {
        if (this.carRoutes[1][9] > -1 && this.carRoutes[1][9] < 17) {
          this.behavior[car] = 5;
        } else {
          this.behavior[car] = 4;
        }
      } else if (this.heading[car] > 4 && this.heading[car] < 12)
        if (this.carRoutes[1][11] > -1 && this.carRoutes[1][11] < 17) {
          this.behavior[car] = 4;
        } else {
          this.behavior[car] = 5;
        }
    }
    return false;
  }
}
