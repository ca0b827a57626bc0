import com.nokia.mid.ui.FullCanvas;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {

    protected int runState = 1;
    private static boolean gameOver = false;
    private static boolean highScoreLoaded = false;
    private int phase;
    private int level;
    private byte[] mapData2;
    private int mapWidth;
    private static final short[][] regionBounds = {{0, 1792, 448, 2032}, {0, 1792, 752, 3392}, {0, 4608, 1408, 3712}, {0, 4608, 0, 2032}};
    private int[] carPosX = new int[12];
    private int[] behavior = new int[12];
    private int playerX, playerY;
    private int[] agentFrom = new int[16];
    private int[] agentTo = new int[16];
    private int[] agentSpeed = new int[16];
    private int[] agentTimer = new int[16];
    private int[] agentDelay = new int[16];
    private byte[] levelData = null;
    private int enemyCount;
    private int activeItem;
    private int maxEvents;
    private int agentSpeedDown;
    private int agentSpeedUp;
    private int coinCount;
    private int agentDelayMod;
    private int borrowedCount;
    private int distance;
    private int bestDistance;
    private int pointAX;
    private int alertState;
    private int[] gateX = new int[2];
    private int[] gateY = new int[2];
    private int[] gateW = new int[2];
    private int[] gateH = new int[2];
    private int[] gateState = new int[2];
    private int[] gateTimer = new int[2];
    private int[] gateFrame = new int[3];
    private boolean flashOn;
    private boolean hasTimer;
    private boolean autoMode;
    private boolean alertActive;
    private int errorCode;
    private int menuTimer;
    private int[] bonusValues = new int[2];
    private int[] timers = new int[8];
    private int[] clock = new int[7];
    private byte levelIndex;
    private byte action = -1;
    private byte[] carStates = new byte[10];
    /**
     * Row 0 holds the row samples and row 1 the column samples from scanSurroundings. Index 10 is
     * the centre tile and -1 marks off-map.
     */
    private byte[][] carRoutes = new byte[2][21];
    protected static RecordStore recordStore;

    private void steerGhost(int ghost, int targetX, int targetY) {
        int distX = Math.abs(this.playerX - targetX);
        int distY = Math.abs(this.playerY - targetY);
        // action comes from the last scanSurroundings call. Values without a case, such as -1,
        // skip this pass. In 0..3 the vertical fallback, and in 4..7 the horizontal fallback, has
        // no 8 px dead zone and no neighbour check. The combined codes apply the dead zone on both
        // axes. On equal distances, 0..3 go vertical and the others go horizontal.
        switch (action) {
            case 0:
            case 1:
            case 2:
            case 3:
                // Direction codes as used here: 1 when the player has the larger x, 3 the smaller
                // x, 2 the larger y, 4 the smaller y. Distances are measured from the player to
                // the target, not from the ghost.
                if (distX > distY) {
                    // The 8 px dead zone stops steering along an axis when the player is nearly
                    // aligned. Index 11 is the tile just past the scan centre. Values 0..16 count
                    // as open; -1 (off map) and 17 up send the request to the vertical turn
                    // instead.
                    if (this.playerX > targetX + 8) {
                        if (this.carRoutes[0][11] > -1 && this.carRoutes[0][11] < 17) {
                            if (setTurnState(ghost, 1)) {
                                behavior[ghost] = 2;
                            }
                        } else if (this.playerY < targetY) {
                            if (setTurnState(ghost, 4)) {
                                behavior[ghost] = 2;
                            }
                        } else if (setTurnState(ghost, 2)) {
                            behavior[ghost] = 2;
                        }
                    } else if (this.playerX < targetX - 8) {
                        if (this.carRoutes[0][9] > -1 && this.carRoutes[0][9] < 17) {
                            if (setTurnState(ghost, 3)) {
                                behavior[ghost] = 2;
                            }
                        } else if (this.playerY < targetY) {
                            if (setTurnState(ghost, 4)) {
                                behavior[ghost] = 2;
                            }
                        } else if (setTurnState(ghost, 2)) {
                            behavior[ghost] = 2;
                        }
                    }
                } else if (this.playerY < targetY) {
                    if (setTurnState(ghost, 4)) {
                        behavior[ghost] = 2;
                    }
                } else if (setTurnState(ghost, 2)) {
                    behavior[ghost] = 2;
                }
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                if (distX < distY) {
                    if (this.playerY > targetY + 8) {
                        if (this.carRoutes[1][11] > -1 && this.carRoutes[1][11] < 17) {
                            if (setTurnState(ghost, 2)) {
                                behavior[ghost] = 2;
                            }
                        } else if (this.playerX < targetX) {
                            if (setTurnState(ghost, 3)) {
                                behavior[ghost] = 2;
                            }
                        } else if (setTurnState(ghost, 1)) {
                            behavior[ghost] = 2;
                        }
                    } else if (this.playerY < targetY - 8) {
                        if (this.carRoutes[1][9] > -1 && this.carRoutes[1][9] < 17) {
                            if (setTurnState(ghost, 4)) {
                                behavior[ghost] = 2;
                            }
                        } else if (this.playerX < targetX) {
                            if (setTurnState(ghost, 3)) {
                                behavior[ghost] = 2;
                            }
                        } else if (setTurnState(ghost, 1)) {
                            behavior[ghost] = 2;
                        }
                    }
                } else if (this.playerX < targetX) {
                    if (setTurnState(ghost, 3)) {
                        behavior[ghost] = 2;
                    }
                } else if (setTurnState(ghost, 1)) {
                    behavior[ghost] = 2;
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
                        if (this.carRoutes[1][11] > -1 && this.carRoutes[1][11] < 17) {
                            if (setTurnState(ghost, 2)) {
                                behavior[ghost] = 2;
                            }
                        } else if (this.playerX < targetX) {
                            if (setTurnState(ghost, 3)) {
                                behavior[ghost] = 2;
                            }
                        } else if (setTurnState(ghost, 1)) {
                            behavior[ghost] = 2;
                        }
                    } else if (this.playerY < targetY - 8) {
                        if (this.carRoutes[1][9] > -1 && this.carRoutes[1][9] < 17) {
                            if (setTurnState(ghost, 4)) {
                                behavior[ghost] = 2;
                            }
                        } else if (this.playerX < targetX) {
                            if (setTurnState(ghost, 3)) {
                                behavior[ghost] = 2;
                            }
                        } else if (setTurnState(ghost, 1)) {
                            behavior[ghost] = 2;
                        }
                    }
                } else if (this.playerX > targetX + 8) {
                    if (this.carRoutes[0][11] > -1 && this.carRoutes[0][11] < 17) {
                        if (setTurnState(ghost, 1)) {
                            behavior[ghost] = 2;
                        }
                    } else if (this.playerY < targetY) {
                        if (setTurnState(ghost, 4)) {
                            behavior[ghost] = 2;
                        }
                    } else if (setTurnState(ghost, 2)) {
                        behavior[ghost] = 2;
                    }
                } else if (this.playerX < targetX - 8) {
                    if (this.carRoutes[0][9] > -1 && this.carRoutes[0][9] < 17) {
                        if (setTurnState(ghost, 3)) {
                            behavior[ghost] = 2;
                        }
                    } else if (this.playerY < targetY) {
                        if (setTurnState(ghost, 4)) {
                            behavior[ghost] = 2;
                        }
                    } else if (setTurnState(ghost, 2)) {
                        behavior[ghost] = 2;
                    }
                }
        }

        // This runs after the chase pass with each choice mirrored. It asks for a turn away from
        // the player on the dominant axis and checks the neighbour on the far side. Both passes
        // can call setTurnState in one call; this one returns on the first accepted turn.
        if (!this.hasTimer) {
            if (distX < distY) {
                if (this.playerY > targetY + 8) {
                    if (this.carRoutes[1][9] > -1 && this.carRoutes[1][9] < 17) {
                        if (setTurnState(ghost, 4)) {
                            behavior[ghost] = 2;
                            return;
                        }
                    } else if (this.playerX < targetX) {
                        if (setTurnState(ghost, 1)) {
                            behavior[ghost] = 2;
                            return;
                        }
                    } else if (setTurnState(ghost, 3)) {
                        behavior[ghost] = 2;
                        return;
                    }
                } else if (this.playerY < targetY - 8) {
                    if (this.carRoutes[1][11] > -1 && this.carRoutes[1][11] < 17) {
                        if (setTurnState(ghost, 2)) {
                            behavior[ghost] = 2;
                            return;
                        }
                    } else if (this.playerX < targetX) {
                        if (setTurnState(ghost, 1)) {
                            behavior[ghost] = 2;
                            return;
                        }
                    } else if (setTurnState(ghost, 3)) {
                        behavior[ghost] = 2;
                        return;
                    }
                }
            } else if (this.playerX > targetX + 8) {
                if (this.carRoutes[0][9] > -1 && this.carRoutes[0][9] < 17) {
                    if (setTurnState(ghost, 3)) {
                        behavior[ghost] = 2;
                        return;
                    }
                } else if (this.playerY < targetY) {
                    if (setTurnState(ghost, 2)) {
                        behavior[ghost] = 2;
                        return;
                    }
                } else if (setTurnState(ghost, 4)) {
                    behavior[ghost] = 2;
                    return;
                }
            } else if (this.playerX < targetX - 8) {
                if (this.carRoutes[0][11] > -1 && this.carRoutes[0][11] < 17) {
                    if (setTurnState(ghost, 1)) {
                        behavior[ghost] = 2;
                        return;
                    }
                } else if (this.playerY < targetY) {
                    if (setTurnState(ghost, 2)) {
                        behavior[ghost] = 2;
                        return;
                    }
                } else if (setTurnState(ghost, 4)) {
                    behavior[ghost] = 2;
                    return;
                }
            }
        }
    }

    private void scanSurroundings(int x, int y) {
        // -1 means no pattern. It is also kept when the centre tile is off the map.
        this.action = -1;
        if (inMapBounds(x, y)) {
            // Sample 21 tiles along the row (0) and the column (1) centred on the given tile
            for (int offset = 0; offset < 21; ++offset) {
                if (inMapBounds(x, y + offset - 10)) {
                    // After an 8-byte header, tiles are two bytes each; only the first byte of
                    // each pair is read.
                    this.carRoutes[1][offset] = this.mapData2[8 + (((y + offset - 10) * this.mapWidth + x) << 1)];
                } else {
                    this.carRoutes[1][offset] = -1;
                }

                if (inMapBounds(x + offset - 10, y)) {
                    this.carRoutes[0][offset] = this.mapData2[8 + ((y * this.mapWidth + x + offset - 10) << 1)];
                } else {
                    this.carRoutes[0][offset] = -1;
                }
            }

            // Values of 17 and up are what steerGhost treats as blocked. Pairs sit five apart,
            // sliding from (9,14) down to (6,11). Row pairs win first (0..3), then column pairs (7
            // down to 4). A match returns before any combined code is built.
            if (this.carRoutes[0][9] >= 17 && this.carRoutes[0][14] >= 17) {
                this.action = 0;
                return;
            } else if (this.carRoutes[0][8] >= 17 && this.carRoutes[0][13] >= 17) {
                this.action = 1;
                return;
            } else if (this.carRoutes[0][7] >= 17 && this.carRoutes[0][12] >= 17) {
                this.action = 2;
                return;
            } else if (this.carRoutes[0][6] >= 17 && this.carRoutes[0][11] >= 17) {
                this.action = 3;
                return;
            } else if (this.carRoutes[1][9] >= 17 && this.carRoutes[1][14] >= 17) {
                this.action = 7;
                return;
            } else if (this.carRoutes[1][8] >= 17 && this.carRoutes[1][13] >= 17) {
                this.action = 6;
                return;
            } else if (this.carRoutes[1][7] >= 17 && this.carRoutes[1][12] >= 17) {
                this.action = 5;
                return;
            } else if (this.carRoutes[1][6] >= 17 && this.carRoutes[1][11] >= 17) {
                this.action = 4;
                return;
            } else if (this.carRoutes[0][9] >= 0 && this.carRoutes[0][9] <= 6 && this.carRoutes[0][14] >= 0 && this.carRoutes[0][14] <= 6 || (this.carRoutes[0][9] >= 0 && this.carRoutes[0][9] <= 6 && this.carRoutes[0][14] >= 17 || this.carRoutes[0][9] >= 17 && this.carRoutes[0][14] >= 0 && this.carRoutes[0][14] <= 6)) {
                this.action = 10;
            } else if (this.carRoutes[0][8] >= 0 && this.carRoutes[0][8] <= 6 && this.carRoutes[0][13] >= 0 && this.carRoutes[0][13] <= 6 || (this.carRoutes[0][8] >= 0 && this.carRoutes[0][8] <= 6 && this.carRoutes[0][13] >= 17 || this.carRoutes[0][8] >= 17 && this.carRoutes[0][13] >= 0 && this.carRoutes[0][13] <= 6)) {
                this.action = 11;
            } else if (this.carRoutes[0][7] >= 0 && this.carRoutes[0][7] <= 6 && this.carRoutes[0][12] >= 0 && this.carRoutes[0][12] <= 6 || (this.carRoutes[0][7] >= 0 && this.carRoutes[0][7] <= 6 && this.carRoutes[0][12] >= 17 || this.carRoutes[0][7] >= 17 && this.carRoutes[0][12] >= 0 && this.carRoutes[0][12] <= 6)) {
                this.action = 12;
            } else if (this.carRoutes[0][6] >= 0 && this.carRoutes[0][6] <= 6 && this.carRoutes[0][11] >= 0 && this.carRoutes[0][11] <= 6 || (this.carRoutes[0][6] >= 0 && this.carRoutes[0][6] <= 6 && this.carRoutes[0][11] >= 17 || this.carRoutes[0][6] >= 17 && this.carRoutes[0][11] >= 0 && this.carRoutes[0][11] <= 6)) {
                this.action = 13;
            }

            if (this.carRoutes[1][9] >= 0 && this.carRoutes[1][9] <= 6 && this.carRoutes[1][14] >= 0 && this.carRoutes[1][14] <= 6 || (this.carRoutes[1][9] >= 0 && this.carRoutes[1][9] <= 6 && this.carRoutes[1][14] >= 17 || this.carRoutes[1][9] >= 17 && this.carRoutes[1][14] >= 0 && this.carRoutes[1][14] <= 6)) {
                this.action += 12;
            } else if (this.carRoutes[1][8] >= 0 && this.carRoutes[1][8] <= 6 && this.carRoutes[1][13] >= 0 && this.carRoutes[1][13] <= 6 || (this.carRoutes[1][8] >= 0 && this.carRoutes[1][8] <= 6 && this.carRoutes[1][13] >= 17 || this.carRoutes[1][8] >= 17 && this.carRoutes[1][13] >= 0 && this.carRoutes[1][13] <= 6)) {
                this.action += 8;
            } else if (this.carRoutes[1][7] >= 0 && this.carRoutes[1][7] <= 6 && this.carRoutes[1][12] >= 0 && this.carRoutes[1][12] <= 6 || (this.carRoutes[1][7] >= 0 && this.carRoutes[1][7] <= 6 && this.carRoutes[1][12] >= 17 || this.carRoutes[1][7] >= 17 && this.carRoutes[1][12] >= 0 && this.carRoutes[1][12] <= 6)) {
                this.action += 4;
            } else if (this.carRoutes[1][6] >= 0 && this.carRoutes[1][6] <= 6 && this.carRoutes[1][11] >= 0 && this.carRoutes[1][11] <= 6 || (this.carRoutes[1][6] >= 0 && this.carRoutes[1][6] <= 6 && this.carRoutes[1][11] >= 17 || this.carRoutes[1][6] >= 17 && this.carRoutes[1][11] >= 0 && this.carRoutes[1][11] <= 6)) {
                this.action += 0;
            }
        }
    }

    private byte classifyTile(int x, int y, int dx, int dy) {
        int index = (y + dy) * this.mapWidth + x + dx;
        if (inMapBounds(x + dx, y + dy)) {
            // Return codes: 7..9 give 1, 0..4 give 2, 5..6 give 3 or 4, and 10..16 give 0. Off-map
            // tiles, negatives and 17 up give -1.
            if (this.mapData2[8 + (index << 1)] >= 7 && this.mapData2[8 + (index << 1)] <= 9) {
                return 1;
            } else if (this.mapData2[8 + (index << 1)] >= 0 && this.mapData2[8 + (index << 1)] <= 4) {
                return 2;
            } else if (this.mapData2[8 + (index << 1)] >= 5 && this.mapData2[8 + (index << 1)] <= 6) {
                // Tiles 5 and 6 are classified from the action left by the last scan. Any action
                // outside 0..7, including -1, falls out of this branch and returns -1.
                if (this.action != 0 && this.action != 1) {
                    if (this.action != 2 && this.action != 3) {
                        if (this.action != 4 && this.action != 5) {
                            if (this.action == 6 || this.action == 7) {
                                // The shift binds looser than the subtraction, so the whole
                                // neighbour tile index is doubled: action 6 reads two rows back
                                // (smaller y), action 7 one row back. A 19 there gives 4, anything
                                // else 3.
                                if (this.mapData2[8 + (index - (8 - this.action) * this.mapWidth << 1)] == 19) {
                                    return 4;
                                }

                                return 3;
                            }
                        } else {
                            // Action 4 reads one row down, action 5 two rows down. A 19 there
                            // gives 3, otherwise 4.
                            if (this.mapData2[8 + (index + (this.action - 3) * this.mapWidth << 1)] == 19) {
                                return 3;
                            }

                            return 4;
                        }
                    } else {
                        // Action 2 reads two tiles to the right, action 3 one. A 19 there gives 4,
                        // otherwise 3.
                        if (this.mapData2[8 + (index + 4 - this.action << 1)] == 19) {
                            return 4;
                        }

                        return 3;
                    }
                } else {
                    // The shift applies to the whole sum, so action 0 reads the tile one to the
                    // left and action 1 two to the left. A 19 there gives 3, otherwise 4.
                    if (this.mapData2[8 + (index - this.action - 1 << 1)] == 19) {
                        return 3;
                    }

                    return 4;
                }
            } else if (this.mapData2[8 + (index << 1)] > -1 && this.mapData2[8 + (index << 1)] < 17) {
                return 0;
            }

            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Records are 7 bytes at item * 7 in levelData, for items 1..enemyCount. Fields: 0 level
     * index; 1 and 2 tile x and y (16 px each from levelOrigins); 3 side 0..3; 4 added into agent
     * delays; 5 a count kept in 0..20; 6 set to 1 on activation. Returns true as soon as the
     * player enters an item's 16 px activation strip.
     */
    private boolean findNearbyItem() {
        int found = -1;

        int itemX;
        int itemY;
        for (int item = 1; item < this.enemyCount + 1; ++item) {
            if (this.levelData[item * 7] == this.levelIndex) {
                itemX = levelOrigins[this.levelIndex][0] + this.levelData[item * 7 + 1] * 16;
                itemY = levelOrigins[this.levelIndex][1] + this.levelData[item * 7 + 2] * 16;
                // Only the first item of the current level within 176 px on both axes is handled;
                // later items in range are ignored.
                if (found == -1 && Math.abs(this.playerX - itemX) <= 176 && Math.abs(this.playerY - itemY) <= 176) {
                    // These hints fire once each, for items 1 and 2 only, with carStates 4 and 9
                    // as the done flags.
                    if (this.phase == 0 && !this.alertActive) {
                        if (item == 1 && this.carStates[4] == 0) {
                            errorCode = 4;
                            menuTimer = 1;
                            carStates[4] = 1;
                        } else if (item == 2 && this.carStates[9] == 0) {
                            errorCode = 9;
                            menuTimer = 0;
                            carStates[9] = 1;
                        }
                    }

                    flashOn = true;
                    coinCount = this.levelData[item * 7 + 3];
                    found = item;
                    // For each side, distance/bestDistance is where gate 0 starts, 8 px out, and
                    // pointAX/alertState is gate 1's target, 13 px out. Example for side 0 with
                    // itemX 320: gate 0 starts at x 312 and gate 1 heads for x 307. The 64 px
                    // approach zone sets maxEvents; the inner 16 px zone activates the item.
                    switch (coinCount) {
                        case 0:
                            distance = itemX - 8;
                            bestDistance = itemY;
                            pointAX = itemX - 8 - 5;
                            alertState = itemY - 8;
                            if (this.playerX > itemX && this.playerX < itemX + 64 && this.playerY > itemY - 48 && this.playerY < itemY + 48) {
                                maxEvents = item + 1;
                            }

                            if (this.playerX > itemX && this.playerX < itemX + 16 && this.playerY > itemY - 48 && this.playerY < itemY + 48) {
                                activeItem = item;
                                this.levelData[item * 7 + 6] = 1;
                                return true;
                            }
                            break;
                        case 1:
                            distance = itemX;
                            bestDistance = itemY + 8;
                            pointAX = itemX - 8;
                            alertState = itemY + 8 + 5;
                            if (this.playerY < itemY && this.playerY > itemY - 64 && this.playerX > itemX - 48 && this.playerX < itemX + 48) {
                                maxEvents = item + 1;
                            }

                            if (this.playerY < itemY && this.playerY > itemY - 16 && this.playerX > itemX - 48 && this.playerX < itemX + 48) {
                                activeItem = item;
                                this.levelData[item * 7 + 6] = 1;
                                return true;
                            }
                            break;
                        case 2:
                            distance = itemX + 8;
                            bestDistance = itemY;
                            pointAX = itemX + 8 + 5;
                            alertState = itemY + 8;
                            if (this.playerX < itemX && this.playerX > itemX - 64 && this.playerY > itemY - 48 && this.playerY < itemY + 48) {
                                maxEvents = item + 1;
                            }

                            if (this.playerX < itemX && this.playerX > itemX - 16 && this.playerY > itemY - 48 && this.playerY < itemY + 48) {
                                activeItem = item;
                                this.levelData[item * 7 + 6] = 1;
                                return true;
                            }
                            break;
                        case 3:
                            distance = itemX;
                            bestDistance = itemY - 8;
                            pointAX = itemX + 8;
                            alertState = itemY - 8 - 5;
                            if (this.playerY > itemY && this.playerY < itemY + 64 && this.playerX > itemX - 48 && this.playerX < itemX + 48) {
                                maxEvents = item + 1;
                            }

                            if (this.playerY > itemY && this.playerY < itemY + 16 && this.playerX > itemX - 48 && this.playerX < itemX + 48) {
                                activeItem = item;
                                this.levelData[item * 7 + 6] = 1;
                                return true;
                            }
                    }

                    // Reached only when the item did not activate. It holds the position of the
                    // last in-range item.
                    agentSpeedDown = itemX;
                    this.agentSpeedUp = itemY;
                }
            }
        }

        if (found > -1 && Math.abs(this.playerX - (levelOrigins[this.levelIndex][0] + this.levelData[found * 7 + 1] * 16)) > 176 && Math.abs(this.playerY - (levelOrigins[this.levelIndex][1] + this.levelData[found * 7 + 2] * 16)) > 176) {
            flashOn = false;
            coinCount = -1;
            distance = 0;
            bestDistance = 0;
            pointAX = 0;
            alertState = 0;
        }

        return false;
    }

    private void updateActors() {
        int earned = 0;
        if (activeItem >= 0) {
            // The phase 1 timer starts once, when all agents are back or autoMode is off and
            // tickTimer(2, 30) passes.
            if (this.phase == 1 && !this.hasTimer && (this.borrowedCount == this.agentDelayMod || !this.autoMode) && this.tickTimer(2, 30)) {
                hasTimer = true;
                timers[0] = 0;
                this.playMidi(9, false);
            }

            // Gate 0 takes one off field 5 only on arrival. While it is out, the count still
            // includes that unit, so the flag needs more than 1.
            if (this.gateState[0] == 1) {
                if (this.levelData[activeItem * 7 + 5] > 1) {
                    gateTimer[0] = 1;
                } else {
                    gateTimer[0] = 0;
                }
            } else if (this.levelData[activeItem * 7 + 5] > 0) {
                gateTimer[0] = 1;
            } else {
                gateTimer[0] = 0;
            }

            if (this.autoMode) {
                if (this.gateState[1] == 0) {
                    for (int slot = 0; slot < 16; ++slot) {
                        // A slot whose destination is at or before the active item is delivered.
                        // Only one is delivered per call, and only while gate 1 is idle.
                        if (this.agentTo[slot] <= activeItem && this.agentTo[slot] > 0) {
                            int span;
                            if (carPosX[0] == 0) {
                                // The shift binds after the subtraction. Example: from 2 to 5
                                // gives span 12 when carPosX[0] is 0, else 6. Speed 1 earns half,
                                // speed 2 the span and speed 3 double, so 6, 12 or 24 for span 12.
                                span = this.agentTo[slot] - this.agentFrom[slot] << 2;
                            } else {
                                span = this.agentTo[slot] - this.agentFrom[slot] << 1;
                            }

                            if (this.agentSpeed[slot] == 1) {
                                earned = span / 2 + span % 2;
                            } else if (this.agentSpeed[slot] == 2) {
                                earned = span;
                            } else if (this.agentSpeed[slot] == 3) {
                                earned = span << 1;
                            }

                            bonusValues[0] += earned;
                            this.agentFrom[slot] = -1;
                            this.agentTo[slot] = -1;
                            this.agentSpeed[slot] = -1;
                            this.agentTimer[slot] = -1;
                            this.agentDelay[slot] = -1;
                            this.gateState[1] = 1;
                            this.gateX[1] = this.playerX + 2;
                            this.gateY[1] = this.playerY + 2;
                            --this.borrowedCount;
                            this.playMidi(11, false);
                            break;
                        }
                    }
                }

                if (this.gateState[1] == 1) {
                    // Gate 1 steps 2 px per axis per call toward the drop point, and the y facing
                    // overrides the x facing. Stopping at a gap under 2 lets an odd start offset
                    // settle instead of stepping past.
                    if (this.gateX[1] > pointAX) {
                        this.gateX[1] -= 2;
                        this.gateH[1] = 3;
                    } else if (this.gateX[1] < pointAX) {
                        this.gateX[1] += 2;
                        this.gateH[1] = 1;
                    }

                    if (this.gateY[1] > alertState) {
                        this.gateY[1] -= 2;
                        this.gateH[1] = 0;
                    } else if (this.gateY[1] < alertState) {
                        this.gateY[1] += 2;
                        this.gateH[1] = 2;
                    }

                    // Arrival idles gate 1 and sets gateTimer[1]. Otherwise gateW[1] cycles
                    // through 0..2 on each step.
                    if (Math.abs(pointAX - this.gateX[1]) < 2 && Math.abs(alertState - this.gateY[1]) < 2) {
                        this.gateState[1] = 0;
                        gateTimer[1] = 1;
                    } else {
                        this.gateW[1]++;
                        if (this.gateW[1] > 2) {
                            this.gateW[1] = 0;
                        }
                    }
                }

                // Gate 0 runs only while field 5 is positive and fewer than agentDelayMod agents
                // are out. It chases the player with the same 2 px steps.
                if (this.levelData[activeItem * 7 + 5] > 0 && this.borrowedCount < this.agentDelayMod) {
                    if (this.gateState[0] == 0) {
                        this.gateX[0] = distance;
                        this.gateY[0] = bestDistance;
                        this.gateState[0] = 1;
                        this.playMidi(11, false);
                    } else {
                        if (this.playerX > this.gateX[0]) {
                            this.gateX[0] += 2;
                            this.gateH[0] = 1;
                        } else if (this.playerX < this.gateX[0]) {
                            this.gateX[0] -= 2;
                            this.gateH[0] = 3;
                        }

                        if (this.playerY > this.gateY[0]) {
                            this.gateY[0] += 2;
                            this.gateH[0] = 2;
                        } else if (this.playerY < this.gateY[0]) {
                            this.gateY[0] -= 2;
                            this.gateH[0] = 0;
                        }

                        if (Math.abs(this.playerX - this.gateX[0]) < 2 && Math.abs(this.playerY - this.gateY[0]) < 2) {
                            // If every slot is taken, nothing is decremented and gate 0 stays
                            // active at the player, retrying on the next call.
                            for (int slot = 0; slot < 16; ++slot) {
                                if (this.agentFrom[slot] == -1) {
                                    this.levelData[activeItem * 7 + 5]--;
                                    this.agentFrom[slot] = activeItem;
                                    // The destination lies a few items ahead and is capped near
                                    // the end of the list by enemyCount + 1.
                                    if (activeItem <= this.enemyCount - 5) {
                                        this.agentTo[slot] = this.randomInt(activeItem + 1, activeItem + 5);
                                    } else {
                                        this.agentTo[slot] = this.randomInt(activeItem + 1, this.enemyCount + 1);
                                    }

                                    this.agentSpeed[slot] = 3;
                                    this.agentTimer[slot] = 0;

                                    int total = 0;

                                    // The delay sums field 4 plus 30 for each stop from the origin
                                    // up to, but not including, the destination. Example: stops
                                    // holding 10 and 20 give 90, so the delay is 180 when
                                    // carPosX[0] is 0, else 240.
                                    for (int stop = this.agentFrom[slot]; stop < this.agentTo[slot]; ++stop) {
                                        total += this.levelData[stop * 7 + 4] + 30;
                                    }

                                    if (carPosX[0] == 0) {
                                        this.agentDelay[slot] = total * 16 / 8;
                                    } else {
                                        this.agentDelay[slot] = total * 16 / 6;
                                    }

                                    ++this.borrowedCount;
                                    this.gateState[0] = 0;
                                    break;
                                }
                            }
                        } else {
                            this.gateW[0]++;
                            if (this.gateW[0] > 2) {
                                this.gateW[0] = 0;
                            }
                        }
                    }
                }
            }

            // The level ends only when the last item is active and nothing is borrowed or in
            // flight. In phase 0 it also needs level 1, no loaded high score and a bonus above
            // 500.
            if (activeItem == this.enemyCount && this.borrowedCount == 0 && this.gateState[0] == 0 && this.gateState[1] == 0) {
                if (this.phase == 0) {
                    if (!highScoreLoaded && this.level == 1 && bonusValues[0] > 500) {
                        gameOver = true;
                    }
                } else {
                    gameOver = true;
                }
            }
        }
    }

    private void updateCounters() {
        // Every 24th tick, each item except the last may gain or lose one in field 5. A loss is
        // tried only when the gain roll fails, no alert is active and gate 0 is idle. The result
        // is clamped to 0..20.
        if (this.clock[0] % 24 == 0) {
            for (int item = 1; item < this.enemyCount; ++item) {
                if (this.chance(70, 100)) {
                    this.levelData[item * 7 + 5]++;
                } else if (!this.alertActive && this.gateState[0] == 0 && this.chance(70, 100)) {
                    this.levelData[item * 7 + 5]--;
                }

                if (this.levelData[item * 7 + 5] < 0) {
                    this.levelData[item * 7 + 5] = 0;
                } else if (this.levelData[item * 7 + 5] > 20) {
                    this.levelData[item * 7 + 5] = 20;
                }
            }
        }

        for (int agent = 0; agent < 16; ++agent) {
            // Agents with agentFrom above 0 are active. Every 4th tick the timer advances, and
            // each time it reaches a multiple of agentDelay the speed drops by one, not below 1.
            if (this.agentFrom[agent] > 0) {
                if (this.clock[0] % 4 == 0) {
                    this.agentTimer[agent]++;
                    if (this.agentTimer[agent] > 0 && this.agentTimer[agent] % this.agentDelay[agent] == 0) {
                        this.agentSpeed[agent]--;
                        if (this.agentSpeed[agent] < 1) {
                            this.agentSpeed[agent] = 1;
                        }
                    }
                }

                // Each pending modifier is applied in turn, with a clamp to 1..3 after each one,
                // so order matters: speed 3 with +1 then -1 ends at 2, not 3.
                for (int frame = 0; frame < 3; ++frame) {
                    this.agentSpeed[agent] += this.gateFrame[frame];
                    if (this.agentSpeed[agent] < 1) {
                        this.agentSpeed[agent] = 1;
                    }

                    if (this.agentSpeed[agent] > 3) {
                        this.agentSpeed[agent] = 3;
                    }
                }
            }
        }

        // Modifiers are cleared only after all agents are processed, so one call applies them once
        // to every active agent.
        for (int frame = 0; frame < 3; ++frame) {
            this.gateFrame[frame] = 0;
        }
    }

    /**
     * Each test rolls again, so 70 and 80 are not bands of one roll; type 4 comes only after three
     * misses. Whether type 1 or 0 is returned depends on carPosX[0] being 0.
     */
    private int pickSpawnType(int bound) {
        if (this.randomInt(0, bound) < 50) {
            return 3;
        } else if (this.randomInt(0, bound) < 70) {
            return 5;
        } else if (this.randomInt(0, bound) < 80) {
            return this.carPosX[0] == 0 ? 1 : 0;
        } else {
            return 4;
        }
    }
}
