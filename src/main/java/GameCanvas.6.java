import com.nokia.mid.ui.FullCanvas;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {

  protected int phase = 1;

  private int level;
  private int bonusCount;

  /**
   * Indexed by bonusCount, which must stay in 0..3. Columns 0 and 1 are compared with playerX,
   * columns 2 and 3 with playerY.
   */
  private static final short[][] spriteFrames = {
    { 0, 1792, 448, 2032 },
    { 0, 1792, 752, 3392 },
    { 0, 4608, 1408, 3712 },
    { 0, 4608, 0, 2032 }
  };

  // Column 2 is passed as the last argument when a slot is spawned
  private static final int[][] carParams = {
    { 16, 6, 100, 10, 10 },
    { 22, 5, 80,  10, 10 },
    { 15, 7, 120, 10, 10 },
    { 15, 5, 80,  10, 10 },
    { 16, 5, 80,  10, 10 },
    { 22, 5, 80,  10, 10 }
  };

  /**
   * All slot arrays share an index of 0..11. carPosX set to -1 marks a free slot.
   */
  private int[] carPosX   = new int[12];
  private int[] carPosY   = new int[12];
  private int[] carVelX   = new int[12];
  private int[] carTimer  = new int[12];
  private int[] heading   = new int[12];
  private int[] rotCount  = new int[12];
  private int[] behavior  = new int[12];

  private int[] carType = new int[12];

  private int playerX;
  private int playerY;
  private boolean blinkFlag;
  private int anchor0X;
  private int anchor0Y;
  private int anchor1X;
  private int anchor1Y;
  private int anchor2X;
  private int anchor2Y;
  private int anchor3X;
  private int anchor3Y;
  private int[] timers = new int[8];
  private int[] clock = new int[7];

  private byte levelIndex;

  /**
   * -1 matches no case in spawnShots or planBehavior, so only the distance scan in planBehavior
   * does anything.
   */
  private byte action = -1;

  /**
   * Row 0 gates the strips left and right, row 1 those above and below. Entries 0 and 20 are the
   * two ends, and 10 is the middle.
   */
  private byte[][] carRoutes = new byte[2][21];

  protected static RecordStore recordStore;


  /**
   * Spawns slots on strips 160 units from the cell centre. Each strip is gated by its end entry in
   * carRoutes (index 0 or 20) being in 0..16. Within a strip, the else-if pairs give at most one
   * of two adjacent columns a slot. The two pairs pass different fourth arguments (8 and 0, or 4
   * and 12). Action -1, 8 or 9 matches no case and spawns nothing. Example: x = 37 gives cellX 40,
   * and with action 2 the candidate columns are 8, 24, 40 and 56. Division truncates toward zero,
   * so x = -5 also gives cellX 8.
   */
  private void spawnShots(int x, int y, int dir) {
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
    switch (action) {
    case 0:
    case 1:
    case 2:
    case 3:
      int dirOffset = -action;
      // The strip above is used only when playerY minus levelBounds[levelIndex][1] is under [3]
      // minus margin, or playerY is under spriteFrames[bonusCount][3] minus margin.
      if ((playerY - levelBounds[levelIndex][1] < levelBounds[levelIndex][3] - margin || playerY < spriteFrames[bonusCount][3] - margin) && carRoutes[1][0] > -1
          && carRoutes[1][0] < 17 && chance(lowA, highA)) {
        int spawnType = pickSpawnType(100);
        if (chance(lowB, highB)) {
          spawnSlot(spawnType, cellX + 16 * dirOffset, cellY - laneOffset, 8, 2, carParams[spawnType][2]);
        } else if (chance(lowB, highB)) {
          spawnSlot(spawnType, cellX + 16 * (dirOffset + 1), cellY - laneOffset, 8, 2, carParams[spawnType][2]);
        }
        int spawnType2 = pickSpawnType(100);
        if (chance(lowB, highB)) {
          spawnSlot(spawnType2, cellX + 16 * (dirOffset + 2), cellY - laneOffset, 0, 2, carParams[spawnType2][2]);
        } else if (chance(lowB, highB)) {
          spawnSlot(spawnType2, cellX + 16 * (dirOffset + 3), cellY - laneOffset, 0, 2, carParams[spawnType2][2]);
        }
      }
      // The strip below needs playerY beyond margin from levelBounds[levelIndex][1], or beyond
      // spriteFrames[bonusCount][2] plus margin.
      if ((playerY - levelBounds[levelIndex][1] > margin || playerY > spriteFrames[bonusCount][2] + margin) && carRoutes[1][20] > -1 && carRoutes[1][20] < 17
          && chance(lowA, highA)) {
        int spawnType = pickSpawnType(100);
        if (chance(lowB, highB)) {
          spawnSlot(spawnType, cellX + 16 * dirOffset, cellY + laneOffset, 8, 2, carParams[spawnType][2]);
        } else if (chance(lowB, highB)) {
          spawnSlot(spawnType, cellX + 16 * (dirOffset + 1), cellY + laneOffset, 8, 2, carParams[spawnType][2]);
        }
        int spawnType2 = pickSpawnType(100);
        if (chance(lowB, highB)) {
          spawnSlot(spawnType2, cellX + 16 * (dirOffset + 2), cellY + laneOffset, 0, 2, carParams[spawnType2][2]);
        } else if (chance(lowB, highB)) {
          spawnSlot(spawnType2, cellX + 16 * (dirOffset + 3), cellY + laneOffset, 0, 2, carParams[spawnType2][2]);
        }
      }
      break;
    case 4:
    case 5:
    case 6:
    case 7:
      dirOffset = -(action - 4);
      // The same test as for the strip above, on the x axis, using levelBounds columns 0 and 2 and
      // spriteFrames column 1.
      if (((playerX - levelBounds[levelIndex][0] < levelBounds[levelIndex][2] - margin) || playerX < spriteFrames[bonusCount][1] - margin) && carRoutes[0][0] > -1
          && carRoutes[0][0] < 17 && chance(lowA, highA)) {
        int spawnType = pickSpawnType(100);
        if (chance(lowB, highB)) {
          spawnSlot(spawnType, cellX - laneOffset, cellY - 16 * dirOffset, 4, 2, carParams[spawnType][2]);
        } else if (chance(lowB, highB)) {
          spawnSlot(spawnType, cellX - laneOffset, cellY - 16 * (dirOffset + 1), 4, 2, carParams[spawnType][2]);
        }
        int spawnType2 = pickSpawnType(100);
        if (chance(lowB, highB)) {
          spawnSlot(spawnType2, cellX - laneOffset, cellY - 16 * (dirOffset + 2), 12, 2, carParams[spawnType2][2]);
        } else if (chance(lowB, highB)) {
          spawnSlot(spawnType2, cellX - laneOffset, cellY - 16 * (dirOffset + 3), 12, 2, carParams[spawnType2][2]);
        }
      }
      // The same test as for the strip below, on the x axis, using spriteFrames column 0.
      if (((playerX - levelBounds[levelIndex][0] > margin) || playerX > spriteFrames[bonusCount][0] + margin) && carRoutes[0][20] > -1 && carRoutes[0][20] < 17
          && chance(lowA, highA)) {
        int spawnType = pickSpawnType(100);
        if (chance(lowB, highB)) {
          spawnSlot(spawnType, cellX + laneOffset, cellY - 16 * dirOffset, 4, 2, carParams[spawnType][2]);
        } else if (chance(lowB, highB)) {
          spawnSlot(spawnType, cellX + laneOffset, cellY - 16 * (dirOffset + 1), 4, 2, carParams[spawnType][2]);
        }
        int spawnType2 = pickSpawnType(100);
        if (chance(lowB, highB)) {
          spawnSlot(spawnType2, cellX + laneOffset, cellY - 16 * (dirOffset + 2), 12, 2, carParams[spawnType2][2]);
        } else if (chance(lowB, highB)) {
          spawnSlot(spawnType2, cellX + laneOffset, cellY - 16 * (dirOffset + 3), 12, 2, carParams[spawnType2][2]);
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
      // The first pass uses the position within each group of four as a column offset from 0 down
      // to -3.
      if (action >= 10 && action <= 13) {
        offset = -(action - 10);
      } else if (action >= 14 && action <= 17) {
        offset = -(action - 14);
      } else if (action >= 18 && action <= 21) {
        offset = -(action - 18);
      } else if (action >= 22 && action <= 25) {
        offset = -(action - 22);
      }

      // dir selects the strips. 0 allows all four, 1 drops the strip below, 2 the one above, 3 the
      // one on the right and 4 the one on the left. Any other dir spawns nothing in this case.
      if ((dir == 0 || dir == 1 || dir == 3 || dir == 4) && carRoutes[1][0] > -1 && carRoutes[1][0] < 17 && chance(lowA, highA)) {
        // Strip above the cell
        int spawnType = pickSpawnType(100);
        if (chance(lowB, highB)) {
          spawnSlot(spawnType, cellX + 16 * offset, cellY - laneOffset, 8, 2, carParams[spawnType][2]);
        } else if (chance(lowB, highB)) {
          spawnSlot(spawnType, cellX + 16 * (offset + 1), cellY - laneOffset, 8, 2, carParams[spawnType][2]);
        }
        int spawnType2 = pickSpawnType(100);
        if (chance(lowB, highB)) {
          spawnSlot(spawnType2, cellX + 16 * (offset + 2), cellY - laneOffset, 0, 2, carParams[spawnType2][2]);
        } else if (chance(lowB, highB)) {
          spawnSlot(spawnType2, cellX + 16 * (offset + 3), cellY - laneOffset, 0, 2, carParams[spawnType2][2]);
        }
      }

      if ((dir == 0 || dir == 2 || dir == 3 || dir == 4) && carRoutes[1][20] > -1 && carRoutes[1][20] < 17 && chance(lowA, highA)) {
        // Strip below the cell
        int spawnType = pickSpawnType(100);
        if (chance(lowB, highB)) {
          spawnSlot(spawnType, cellX + 16 * offset, cellY + laneOffset, 8, 2, carParams[spawnType][2]);
        } else if (chance(lowB, highB)) {
          spawnSlot(spawnType, cellX + 16 * (offset + 1), cellY + laneOffset, 8, 2, carParams[spawnType][2]);
        }
        int spawnType2 = pickSpawnType(100);
        if (chance(lowB, highB)) {
          spawnSlot(spawnType2, cellX + 16 * (offset + 2), cellY + laneOffset, 0, 2, carParams[spawnType2][2]);
        } else if (chance(lowB, highB)) {
          spawnSlot(spawnType2, cellX + 16 * (offset + 3), cellY + laneOffset, 0, 2, carParams[spawnType2][2]);
        }
      }

      // The second pass takes the offset from the group of four, not the position within it: 10–13
      // give 0, 14–17 give -1, 18–21 give -2 and 22–25 give -3. Action 19 thus uses offset -1 for
      // the strips above and below, and -2 for those left and right.
      if (action >= 10 && action <= 13) {
        offset = 0;
      } else if (action >= 14 && action <= 17) {
        offset = -1;
      } else if (action >= 18 && action <= 21) {
        offset = -2;
      } else if (action >= 22 && action <= 25) {
        offset = -3;
      }


      if ((dir == 0 || dir == 1 || dir == 2 || dir == 3) && carRoutes[0][0] > -1 && carRoutes[0][0] < 17 && chance(lowA, highA)) {
        // Strip left of the cell
        int spawnType = pickSpawnType(100);
        if (chance(lowB, highB)) {
          spawnSlot(spawnType, cellX - laneOffset, cellY - 16 * offset, 4, 2, carParams[spawnType][2]);
        } else if (chance(lowB, highB)) {
          spawnSlot(spawnType, cellX - laneOffset, cellY - 16 * (offset + 1), 4, 2, carParams[spawnType][2]);
        }
        int spawnType2 = pickSpawnType(100);
        if (chance(lowB, highB)) {
          spawnSlot(spawnType2, cellX - laneOffset, cellY - 16 * (offset + 2), 12, 2, carParams[spawnType2][2]);
        } else if (chance(lowB, highB)) {
          spawnSlot(spawnType2, cellX - laneOffset, cellY - 16 * (offset + 3), 12, 2, carParams[spawnType2][2]);
        }
      }

      if ((dir == 0 || dir == 1 || dir == 2 || dir == 4) && carRoutes[0][20] > -1 && carRoutes[0][20] < 17 && chance(lowA, highA)) {
        // Strip right of the cell
        int spawnType = pickSpawnType(100);
        if (chance(lowB, highB)) {
          spawnSlot(spawnType, cellX + laneOffset, cellY - 16 * offset, 4, 2, carParams[spawnType][2]);
        } else if (chance(lowB, highB)) {
          spawnSlot(spawnType, cellX + laneOffset, cellY - 16 * (offset + 1), 4, 2, carParams[spawnType][2]);
        }
        int spawnType2 = pickSpawnType(100);
        if (chance(lowB, highB)) {
          spawnSlot(spawnType2, cellX + laneOffset, cellY - 16 * (offset + 2), 12, 2, carParams[spawnType2][2]);
        } else if (chance(lowB, highB)) {
          spawnSlot(spawnType2, cellX + laneOffset, cellY - 16 * (offset + 3), 12, 2, carParams[spawnType2][2]);
        }
      }
      break;
    }
  }

  private void planBehavior(int car, int x, int y) {
    switch (action) {
    case 0:
    case 1:
      if (setTurnState(car, 2)) {
        behavior[car] = 2;
      }
      // Actions 0 and 1 scan row 1 and need blinkFlag set. Actions 4 and 5 scan row 0 and need it
      // clear.
      for (int slot = 11; slot < 21; slot++) {
        if (carRoutes[1][slot] >= 0 && carRoutes[1][slot] <= 4 && blinkFlag) {
          if (classifyTile(x, y, 0, 4) == 1) {
            // carTimer is fixed point with 8 fractional bits, so this holds from 21<<8 = 5376
            // upward.
            if (carTimer[car] >> 8 > 20) {
              behavior[car] = 6;
            }
            if (slot == 9) {
              behavior[car] = 7;
            }
          }
        }
      }
      // A turn is chosen only when the middle route entry is in 0..6. rotCount stores the heading
      // at that moment, and the junction cases derive the target heading from it.
      if (carRoutes[1][10] >= 0 && carRoutes[1][10] <= 6) {
        if (classifyTile(x, y, 0, 5) >= 0) {
          if (chance(50, 100)) {
            if (chance(50, 100)) {
              if (classifyTile(x, y, 4, 1) >= 0) {
                carType[car] = 3;
                rotCount[car] = heading[car];
              }
            } else if (classifyTile(x, y, -2, 1) >= 0) {
              if (action == 0) {
                carType[car] = 1;
                rotCount[car] = heading[car];
              }
            }
          }
        } else {
          if (classifyTile(x, y, 4, 1) >= 0) {
            if (classifyTile(x, y, -2, 1) >= 0) {
              if (action == 1) {
                carType[car] = 3;
                rotCount[car] = heading[car];
              } else {
                carType[car] = 1;
                rotCount[car] = heading[car];
              }
            } else {
              carType[car] = 3;
              rotCount[car] = heading[car];
            }
          } else {
            carType[car] = 1;
            rotCount[car] = heading[car];
          }
        }
      }
      break;
    case 2:
    case 3:
      if (setTurnState(car, 4)) {
        behavior[car] = 2;
      }
      for (int slot = 0; slot < 10; slot++) {
        if (carRoutes[1][slot] >= 0 && carRoutes[1][slot] <= 4 && blinkFlag) {
          if (classifyTile(x, y, 0, -4) == 1) {
            if (carTimer[car] >> 8 > 20) {
              behavior[car] = 6;
            }
            if (slot == 7) {
              behavior[car] = 7;
            }
          }
        }
      }
      if (carRoutes[1][10] >= 0 && carRoutes[1][10] <= 6) {
        if (classifyTile(x, y, 0, -5) >= 0) {
          if (chance(50, 100)) {
            if (chance(50, 100)) {
              if (classifyTile(x, y, -4, -1) >= 0) {
                carType[car] = 3;
                rotCount[car] = heading[car];
              }
            } else if (classifyTile(x, y, 2, -1) >= 0) {
              if (action == 3) {
                carType[car] = 1;
                rotCount[car] = heading[car];
              }
            }
          }
        } else {
          if (classifyTile(x, y, -4, -1) >= 0) {
            if (classifyTile(x, y, 2, -1) >= 0) {
              if (action == 2) {
                carType[car] = 3;
                rotCount[car] = heading[car];
              } else {
                carType[car] = 1;
                rotCount[car] = heading[car];
              }
            } else {
              carType[car] = 3;
              rotCount[car] = heading[car];
            }
          } else {
            carType[car] = 1;
            rotCount[car] = heading[car];
          }
        }
      }
      break;
    case 4:
    case 5:
      if (setTurnState(car, 1)) {
        behavior[car] = 2;
      }
      for (int slot = 11; slot < 21; slot++) {
        if (carRoutes[0][slot] >= 0 && carRoutes[0][slot] <= 4 && !blinkFlag) {
          if (classifyTile(x, y, 4, 0) == 1) {
            if (carTimer[car] >> 8 > 20) {
              behavior[car] = 6;
            }
            if (slot == 9) {
              behavior[car] = 7;
            }
          }
        }
      }
      if (carRoutes[0][10] >= 0 && carRoutes[0][10] <= 6) {
        if (classifyTile(x, y, 5, 0) >= 0) {
          if (chance(50, 100)) {
            if (chance(50, 100)) {
              if (classifyTile(x, y, 1, -4) >= 0) {
                carType[car] = 3;
                rotCount[car] = heading[car];
              }
            } else if (classifyTile(x, y, 1, 2) >= 0) {
              if (action == 4) {
                carType[car] = 1;
                rotCount[car] = heading[car];
              }
            }
          }
        } else {
          if (classifyTile(x, y, 1, -4) >= 0) {
            if (classifyTile(x, y, 1, 2) >= 0) {
              if (action == 5) {
                carType[car] = 3;
                rotCount[car] = heading[car];
              } else {
                carType[car] = 1;
                rotCount[car] = heading[car];
              }
            } else {
              carType[car] = 3;
              rotCount[car] = heading[car];
            }
          } else {
            carType[car] = 1;
            rotCount[car] = heading[car];
          }
        }
      }
      break;
    case 6:
    case 7:
      if (setTurnState(car, 3)) {
        behavior[car] = 2;
      }
      for (int slot = 0; slot < 10; slot++) {
        if (carRoutes[0][slot] >= 0 && carRoutes[0][slot] <= 4 && !blinkFlag) {
          if (classifyTile(x, y, -4, 0) == 1) {
            if (carTimer[car] >> 8 > 20) {
              behavior[car] = 6;
            }
            if (slot == 7) {
              behavior[car] = 7;
            }
          }
        }
      }
      if (carRoutes[0][10] >= 0 && carRoutes[0][10] <= 6) {
        if (classifyTile(x, y, -5, 0) >= 0) {
          if (chance(50, 100)) {
            if (chance(50, 100)) {
              if (classifyTile(x, y, -1, 4) >= 0) {
                carType[car] = 3;
                rotCount[car] = heading[car];
              }
            } else if (classifyTile(x, y, -1, -2) >= 0) {
              if (action == 7) {
                carType[car] = 1;
                rotCount[car] = heading[car];
              }
            }
          }
        } else {
          if (classifyTile(x, y, -1, 4) >= 0) {
            if (classifyTile(x, y, -1, -2) >= 0) {
              if (action == 6) {
                carType[car] = 3;
                rotCount[car] = heading[car];
              } else {
                carType[car] = 1;
                rotCount[car] = heading[car];
              }
            } else {
              carType[car] = 3;
              rotCount[car] = heading[car];
            }
          } else {
            carType[car] = 1;
            rotCount[car] = heading[car];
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
      // For carType 3 the target heading is rotCount + 12 modulo 16 (0→12, 4→0, 8→4, 12→8). For
      // carType 1 it is rotCount + 4 (0→4, 4→8, 8→12, 12→0). Behavior 4 or 5 is kept while the
      // heading differs from the target. Reaching it sets carType to -1, so the turn is not taken
      // again. Each pair only applies for the action values listed with it.
      if (carType[car] == 3) {
        if (rotCount[car] == 0 && action >= 17) {
          if (heading[car] != 12) {
            behavior[car] = 4;
          } else {
            carType[car] = -1;
          }
        } else if (rotCount[car] == 8 && action < 17) {
          if (heading[car] != 4) {
            behavior[car] = 4;
          } else {
            carType[car] = -1;
          }
        } else if (rotCount[car] == 12 && (action == 22 || action == 18 || action == 14 || action == 10 || action == 23 || action == 19 || action == 15 || action == 11)) {
          if (heading[car] != 8) {
            behavior[car] = 4;
          } else {
            carType[car] = -1;
          }
        } else if (rotCount[car] == 4 && (action == 24 || action == 20 || action == 16 || action == 12 || action == 25 || action == 21 || action == 17 || action == 13)) {
          if (heading[car] != 0) {
            behavior[car] = 4;
          } else {
            carType[car] = -1;
          }
        }
      } else if (carType[car] == 1) {
        if (rotCount[car] == 0 && action < 17) {
          if (heading[car] != 4) {
            behavior[car] = 5;
          } else {
            carType[car] = -1;
          }
        } else if (rotCount[car] == 8 && action >= 17) {
          if (heading[car] != 12) {
            behavior[car] = 5;
          } else {
            carType[car] = -1;
          }
        } else if (rotCount[car] == 12 && (action == 24 || action == 20 || action == 16 || action == 12 || action == 25 || action == 21 || action == 17 || action == 13)) {
          if (heading[car] != 0) {
            behavior[car] = 5;
          } else {
            carType[car] = -1;
          }
        } else if (rotCount[car] == 4 && (action == 22 || action == 18 || action == 14 || action == 10 || action == 23 || action == 19 || action == 15 || action == 11)) {
          if (heading[car] != 8) {
            behavior[car] = 5;
          } else {
            carType[car] = -1;
          }
        }
      } else {
        behavior[car] = 2;
      }
      // This sits after the carType branch so that a slot with carTimer below 20<<8 (5120) keeps
      // behavior 2 whatever that branch chose. The distance scan below can still change it.
      if (carTimer[car] < 20 << 8) {
        behavior[car] = 2;
      }
      break;
    }
    // Check the distance to every other active slot ahead along the heading
    int nearLimit = 30;
    int farLimit = 60;
    // This runs after the switch, so it can override any behavior set above. Slots with carPosX -1
    // are skipped. A slot within nearLimit sets 7 and ends the scan at once. A slot within
    // farLimit sets 6, but the scan goes on, so a later, nearer slot can still raise it to 7. Gaps
    // are 8.8 fixed point shifted down to whole units. For heading 3, carPosY values of 10<<8 and
    // 35<<8 give a gap of 25, under 30, so 7. At 50<<8 the gap is 40, which gives 6.
    for (int other = 0; other < 12; other++) {
      if (car != other && carPosX[other] != -1) {
        if (heading[car] < 15 && heading[car] > 1) {
          if (heading[car] == 2) {
            if (Math.abs(carPosY[car] - carPosY[other]) <= 12 << 8) {
              if (carVelX[car] > carVelX[other]) {
                // The diagonal headings 2, 6, 10 and 14 add 8 to the gap before comparing, so a
                // gap under 22 already counts as near.
                if (((carVelX[car] - carVelX[other]) >> 8) + 8 < nearLimit) {
                  behavior[car] = 7;
                  break;
                } else if (((carVelX[car] - carVelX[other]) >> 8) + 8 < farLimit) {
                  behavior[car] = 6;
                }
              }
            }
          } else if (heading[car] >= 3 && heading[car] <= 5) {
            if (Math.abs(carVelX[car] - carVelX[other]) <= 8 << 8) {
              if (carPosY[car] < carPosY[other]) {
                if ((carPosY[other] - carPosY[car]) >> 8 < nearLimit) {
                  behavior[car] = 7;
                  break;
                } else if ((carPosY[other] - carPosY[car]) >> 8 < farLimit) {
                  behavior[car] = 6;
                }
              }
            }
          } else if (heading[car] == 6) {
            if (Math.abs(carPosY[car] - carPosY[other]) <= 12 << 8) {
              if (carVelX[car] < carVelX[other]) {
                if (((carVelX[other] - carVelX[car]) >> 8) + 8 < nearLimit) {
                  behavior[car] = 7;
                  break;
                } else if (((carVelX[other] - carVelX[car]) >> 8) + 8 < farLimit) {
                  behavior[car] = 6;
                }
              }
            }
          } else if (heading[car] >= 7 && heading[car] <= 9) {
            if (Math.abs(carPosY[car] - carPosY[other]) <= 8 << 8) {
              if (carVelX[car] < carVelX[other]) {
                if ((carVelX[other] - carVelX[car]) >> 8 < nearLimit) {
                  behavior[car] = 7;
                  break;
                } else if ((carVelX[other] - carVelX[car]) >> 8 < farLimit) {
                  behavior[car] = 6;
                }
              }
            }
          } else if (heading[car] == 10) {
            if (Math.abs(carPosY[car] - carPosY[other]) <= 12 << 8) {
              if (carVelX[car] < carVelX[other]) {
                if (((carVelX[other] - carVelX[car]) >> 8) + 8 < nearLimit) {
                  behavior[car] = 7;
                  break;
                } else if (((carVelX[other] - carVelX[car]) >> 8) + 8 < farLimit) {
                  behavior[car] = 6;
                }
              }
            }
          } else if (heading[car] >= 11 && heading[car] <= 13) {
            if (Math.abs(carVelX[car] - carVelX[other]) <= 8 << 8) {
              if (carPosY[car] > carPosY[other]) {
                if ((carPosY[car] - carPosY[other]) >> 8 < nearLimit) {
                  behavior[car] = 7;
                  break;
                } else if ((carPosY[car] - carPosY[other]) >> 8 < farLimit) {
                  behavior[car] = 6;
                }
              }
            }
          } else if (heading[car] == 14) {
            if (Math.abs(carPosY[car] - carPosY[other]) <= 10 << 8) {
              if (carVelX[car] > carVelX[other]) {
                if (((carVelX[car] - carVelX[other]) >> 8) + 8 < nearLimit) {
                  behavior[car] = 7;
                  break;
                } else if (((carVelX[car] - carVelX[other]) >> 8) + 8 < farLimit) {
                  behavior[car] = 6;
                }
              }
            }
          }
        } else {
          if (Math.abs(carPosY[car] - carPosY[other]) <= 8 << 8) {
            if (carVelX[car] > carVelX[other]) {
              if ((carVelX[car] - carVelX[other]) >> 8 < nearLimit) {
                behavior[car] = 7;
                return;
              } else if ((carVelX[car] - carVelX[other]) >> 8 < farLimit) {
                behavior[car] = 6;
              }
            }
          }
        }
      }
    }
  }

  private void updateClock() {
    // 3600 is a multiple of 4, so the wrap keeps the every-fourth-frame phase unbroken.
    if (++clock[0] >= 3600) {
      clock[0] = 0;
    }

    // Every fourth frame advance the counter and split it into display digits
    if (clock[0] % 4 == 0) {
      // Example: clock[1] = 754 gives 754 % 60 = 34, so clock[5] = 3 and clock[6] = 4. It also
      // gives 754 / 60 = 12, so clock[3] = 1 and clock[4] = 2. The digits are set before the wrap
      // below, so on the tick where clock[1] reaches 3600 they read 6, 0, 0, 0.
      clock[1]++;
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

  /**
   * The frame phase is zeroed too, so after a reset the first count comes on the fourth
   * updateClock call.
   */
  private void resetClock() {
    for (int i = 0; i < 7; i++) {
      clock[i] = 0;
    }
  }

  // Counts on every fourth frame; returns true once each period
  private boolean tickTimer(int timerIndex, int period) {
    // Counts only on frames where clock[0] is a multiple of 4. Calling twice in one frame with the
    // same index counts twice. Called once per frame, period 5 returns true every 20 frames.
    // period must not be 0, or the modulo throws ArithmeticException. timerIndex must be 0..7.
    if (clock[0] % 4 == 0) {
      if (++timers[timerIndex] % period == 0) {
        timers[timerIndex] = 0;
        return true;
      } else if (timerIndex == 1 && timers[1] > 5) {
        if ((Math.abs(anchor0X - playerX) < 176 && Math.abs(anchor0Y - playerY) < 176)
            || (Math.abs(anchor1X - playerX) < 176 && Math.abs(anchor1Y - playerY) < 176)
            || (Math.abs(anchor2X - playerX) < 176 && Math.abs(anchor2Y - playerY) < 176)
            || (Math.abs(anchor3X - playerX) < 176 && Math.abs(anchor3Y - playerY) < 176)) {
          playMidi(8, false);
        }
      }
    }
    return false;
  }
}
