import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {
    protected int frame;
    protected int phase = 1;
    protected int screenState = 100;
    private static boolean loaded = false;
    private int animTick = 0;
    private int mode;
    private int level;
    private int textX;
    private int textY;
    private int lineHeight;
    private static final String[] menuLabels = {"\u7ee7\u7eed", "\u5e2e\u52a9", "\u6392\u884c", "\u9009\u9879", "\u63a8\u8350", "\u9000\u51fa", "\u91cd\u8bd5"};
    private static final String[] loadLabels = {"\u8f7d\u5ba2\u5c11", "\u8f7d\u5ba2\u591a"};
    private int cameraX;
    private int cameraY;
    private byte[] mapData2;
    private int mapWidth;
    private int bestScore = 0;
    private int cameraY2 = 0;
    private int eventX;
    private int eventY;
    private static final short[][] spriteFrames = {{0, 1792, 448, 2032}, {0, 1792, 752, 3392}, {0, 4608, 1408, 3712}, {0, 4608, 0, 2032}};
    private static final int[][] carParams = {{16, 6, 100, 10, 10}, {22, 5, 80, 10, 10}, {15, 7, 120, 10, 10}, {15, 5, 80, 10, 10}, {16, 5, 80, 10, 10}, {22, 5, 80, 10, 10}};
    /**
     * Twelve object slots, indexed in step with carPosY, carVelX, carTimer and heading.
     */
    private int[] carPosX = new int[12];
    private int[] carPosY = new int[12];
    private int[] carVelX = new int[12];
    private int[] carTimer = new int[12];
    private int[] heading = new int[12];
    private int playerX;
    private int playerY;
    private int[] agentTo = new int[16];
    private int[] agentSpeed = new int[16];
    private int startRow;
    private int endRow;
    private int startCol;
    private int endCol;
    private int offsetX;
    private int offsetY;
    private int dirtyTop;
    private int dirtyBottom;
    private int dirtyLeft;
    private int dirtyRight;
    private int lightX;
    private int lightY;
    private int coinCount;
    private int coinX;
    private int carriedCount;
    private int targetX;
    private int targetY;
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
    private boolean hasStarted;
    private boolean blinkFlag;
    private boolean flashOn;
    private boolean hasTimer;
    private boolean isMoving;
    private boolean alertActive;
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
    private int[] timers = new int[8];
    private byte levelIndex;
    private byte pendingInput;
    private boolean busy = false;
    private Image[] images = new Image[84];
    protected static RecordStore recordStore;

    protected void paintScreen(Graphics graphics) {
        // While busy, the loading text replaces every other screen.
        if (busy) {
            paintLoading(graphics);
            return;
        }
        // States 6 and 9 share one result screen. Values matched by no branch, such as the initial
        // 100, paint nothing.
        if (screenState == 6 || screenState == 9) {
            drawLevelResult(graphics);
            return;
        }
        if (screenState == 7) {
            drawLevelFailed(graphics);
            return;
        }
        if (screenState == 8) {
            drawContinuePrompt(graphics);
            return;
        }
        if (screenState == 4) {
            drawGameOver(graphics);
            return;
        }
        if (screenState == 1) {
            drawMenuScreen(graphics);
            return;
        }
        if (screenState == 3) {
            drawSettingsPanel(graphics);
            return;
        }
        if (screenState == 5) {
            drawNameInput(graphics);
            return;
        }
        if (screenState == 2) {
            paintGame(graphics);
        }
    }

    protected void paintGame(Graphics graphics) {
        updateView(graphics, bestScore, cameraY2);
        // The signal, marks and points are only shown in mode 1, or in mode 0 on level 1.
        if (flashOn && (mode == 1 || mode == 0 && level == 1)) {
            paintSignal(graphics);
            paintMarks(graphics);
            paintPoints(graphics);
        }
        // The arrow shows only when the target is more than 48 px away on either axis. All four
        // coordinates must be positive, so a zero coordinate suppresses it.
        if (!alertActive && (mode == 0 && level != 2 || mode == 1) && (Math.abs(playerX - targetX) > 48 || Math.abs(playerY - targetY) > 48) && targetX > 0 && targetY > 0 && playerX > 0 && playerY > 0) {
            paintArrow(graphics);
        }
        paintObjects(graphics);
        paintCorners(graphics);
        graphics.drawImage(images[9], 0, 0, 20);
        // When the player object is type 0, agent counters sit in one row of 16 slots. Otherwise
        // they sit in two rows of 8. Slot 5 lands at (66, 12) in the first layout and at (30, 18)
        // in the second.
        if (carPosX[0] == 0) {
            drawBackdrop(graphics, 0, 0, 0);
            graphics.setColor(16494429);
            graphics.fillRect(170, 2, 3, 27);
        } else {
            drawBackdrop(graphics, 0, 0, 1);
        }
        for (int slot = 0; slot < 16; slot++) {
            if (carPosX[0] == 0) {
                if (agentTo[slot] > 0) {
                    drawDigits(graphics, 6 + (slot * 12), 12, agentTo[slot], 2, 3 - agentSpeed[slot]);
                }
            } else if (agentTo[slot] > 0) {
                drawDigits(graphics, 6 + ((slot / 2) * 12), 6 + ((slot % 2) * 12), agentTo[slot], 2, 3 - agentSpeed[slot]);
            }
        }
        // Shows the integer part of the player's 8.8 value.
        drawDigits(graphics, 115, 5, carTimer[0] >> 8, 3, 1);
        drawDigits(graphics, 112, 19, bonusValues[0], 5, 0);
        if (hasTimer) {
            // Counts down from 20. The icon beside it is drawn on one frame in three, so it
            // blinks.
            drawDigits(graphics, 150, 5, 20 - timers[0], 2, 2);
            if (animTick % 3 == 0) {
                drawImageClipped(graphics, images[10], 140, 5, 23, 21, 7, 7, 0);
            }
        }
        // Shown only while timers[2] is below 30, so the countdown never goes negative.
        if (alertActive && !hasTimer && timers[2] < 30) {
            drawDigits(graphics, 150, 20, 30 - timers[2], 2, 1);
        }
        if (isMoving) {
            drawMapView(graphics, cameraX, cameraY);
        }
        // errorCode -1 means no tip is showing.
        if (errorCode > -1) {
            paintTip(graphics);
        }
    }

    private void paintArrow(Graphics graphics) {
        int threshold = 48;
        // Sheet images[13] holds eight 12-pixel rows: up 0, up-right 12, right 24, down-right 36,
        // down 48, down-left 60, left 72, up-left 84. Within 48 px horizontally, only an up or
        // down arrow is shown.
        if (Math.abs(playerX - targetX) < 48) {
            if (playerY < targetY) {
                drawImageClipped(graphics, images[13], 82, 172, 0, 48, 12, 12, 0);
                return;
            }
            drawImageClipped(graphics, images[13], 82, 56, 0, 0, 12, 12, 0);
            return;
        }
        if (Math.abs(playerY - targetY) < threshold) {
            if (playerX > targetX) {
                drawImageClipped(graphics, images[13], 24, 114, 0, 72, 12, 12, 0);
                return;
            }
            drawImageClipped(graphics, images[13], 140, 114, 0, 24, 12, 12, 0);
            return;
        }
        // Off both axes, the diagonal is chosen from the signs of the two differences. A target
        // above and to the left uses row 84, drawn at the top-left.
        if (playerX > targetX) {
            if (playerY > targetY) {
                drawImageClipped(graphics, images[13], 24, 56, 0, 84, 10, 12, 0);
                return;
            }
            drawImageClipped(graphics, images[13], 24, 172, 0, 60, 10, 12, 0);
            return;
        }
        if (playerY > targetY) {
            drawImageClipped(graphics, images[13], 140, 56, 0, 12, 10, 12, 0);
            return;
        }
        drawImageClipped(graphics, images[13], 140, 172, 0, 36, 10, 12, 0);
    }

    private void paintLoading(Graphics graphics) {
        fillScreen(graphics, 0);
        graphics.setColor(16777215);
        graphics.setFont(Font.getFont(0, 0, 8));
        // Anchor 17 is HCENTER | TOP, and x 88 is half the 176-pixel width.
        graphics.drawString("\u4e0b\u8f7d\u5730\u56fe...", 88, 94, 17);
    }

    private void paintTip(Graphics graphics) {
        this.textX = 5;
        this.textY = 38;
        this.lineHeight = 17;
        drawBackdrop(graphics, 0, 32, 2);
        // Tip text is drawn in pure green (0x00FF00).
        graphics.setColor(65280);
        graphics.setFont(Font.getFont(0, 0, 8));
        if (this.errorCode == 0) {
            drawWrappedText(graphics, "\u8f66\u4ece\u9759\u6b62\u5f00&\u59cb\u542f\u52a8\u7684\u65f6&\u5019\uff0c\u8bf7\u5148\u6309&2\u952e\u3002& ", this.textX, this.textY, 20, this.lineHeight);
        } else if (this.errorCode == 1) {
            drawWrappedText(graphics, "\u542f\u52a8\u4e4b\u540e\uff0c&\u8bf7\u63095\u952e\u52a0&\u901f\u3002& ", this.textX, this.textY, 20, this.lineHeight);
        } else if (this.errorCode == 2) {
            drawWrappedText(graphics, "\u524d\u9762\u62d0\u89d2\uff0c&\u8bf7\u63094\u30016\u952e&\u62d0\u5f2f\u3002& ", this.textX, this.textY, 20, this.lineHeight);
        } else if (this.errorCode == 3) {
            // menuTimer picks the page for multi-page tips: 1 shows the first page and 0 the
            // second.
            if (this.menuTimer == 1) {
                drawWrappedText(graphics, "\u524d\u65b9\u4eba\u884c\u6a2a&\u9053\uff0c\u8bf7\u63098&\u952e\u51cf\u901f\u3002& ", this.textX, this.textY, 20, this.lineHeight);
            } else if (this.menuTimer == 0) {
                drawWrappedText(graphics, "\u5982\u679c\u524d\u9762\u662f&\u7ea2\u706f\uff0c\u8bf7\u6309&0\u952e\u5239\u8f66\uff0c&\u5982\u679c\u662f\u7eff\u706f\uff0c&\u53ef\u4ee5\u901a\u884c\u3002& ", this.textX, this.textY, 20, this.lineHeight);
            }
        } else if (this.errorCode == 4) {
            if (this.menuTimer == 1) {
                drawWrappedText(graphics, "\u524d\u65b9\u8f66\u7ad9\uff0c&\u8bf7\u51cf\u901f\u5e76\u6162&\u6162\u9760\u8fb9\uff0c\u51cf&\u901f\u8bf7\u63098\u952e\u3002& ", this.textX, this.textY, 20, this.lineHeight);
            } else if (this.menuTimer == 0) {
                drawWrappedText(graphics, "\u5728\u901f\u5ea6\u4e3a30&\u4e4b\u540e\u7684\u5239\u8f66\uff0c&\u4e0d\u4f1a\u4ea7\u751f\u4e0d&\u826f\u5f71\u54cd\u3002\u5239&\u8f66\u8bf7\u63090\u952e\u3002& ", this.textX, this.textY, 20, this.lineHeight);
            }
        } else if (this.errorCode == 5) {
            drawWrappedText(graphics, "\u8f66\u5b50\u9760\u7ad9\uff0c&\u8bf7\u63099\u952e\u6253&\u5f00\u8f66\u95e8\uff0c\u4ee5&\u4fbf\u4e58\u5ba2\u4e0a\u4e0b&\u8f66\u3002& ", this.textX, this.textY, 20, this.lineHeight);
        } else if (this.errorCode == 6) {
            drawWrappedText(graphics, "\u8bf7\u5148\u63099\u952e&\u5173\u8f66\u95e8\u3002& ", this.textX, this.textY, 20, this.lineHeight);
        } else if (this.errorCode == 7) {
            drawWrappedText(graphics, "\u6309#\u952e\u67e5\u770b&\u5c0f\u5730\u56fe\u3002& ", this.textX, this.textY, 20, this.lineHeight);
        } else if (this.errorCode == 8) {
            drawWrappedText(graphics, "\u65b9\u5411\u4e0d\u5bf9\uff0c&\u8bf7\u5f80\u56de\u8d70\u3002&\u67e5\u770b\u8def\u7ebf\uff0c&\u8bf7\u6309#\u952e\u67e5&\u770b\u5c0f\u5730\u56fe\u3002& ", this.textX, this.textY, 20, this.lineHeight);
        } else if (this.errorCode == 9) {
            drawWrappedText(graphics, "\u8bf7\u6309\u7167\u5148\u524d&\u6b65\u9aa4\u505c\u9760\u7ad9&\u70b92\uff0c\u653e\u4e58&\u5ba2\u4e0b\u8f66\u3002& ", this.textX, this.textY, 20, this.lineHeight);
        } else if (this.errorCode == 10) {
            if (this.menuTimer == 1) {
                drawWrappedText(graphics, "\u4f60\u8fdd\u53cd\u4e86\u4ea4&\u901a\u89c4\u5219\uff0c\u5728&\u8b66\u94c3\u54cd\u8d77\u4e4b&\u540e\uff0c\u4f1a\u6709\u8b66&\u8f66\u902e\u6355\u4f60\uff0c& ", this.textX, this.textY, 20, this.lineHeight);
            } else if (this.menuTimer == 0) {
                drawWrappedText(graphics, "\u4f60\u5fc5\u987b\u572820&\u79d2\u5185\u9003\u907f\u4ed6&\u4eec\u7684\u8ffd\u6355\uff0c&\u597d\u8fd0~& ", this.textX, this.textY, 20, this.lineHeight);
            }
        } else if (this.errorCode == 11) {
            drawWrappedText(graphics, "\u606d\u559c\u901a\u8fc7\u7ec3&\u4e60\u51731\uff01& ", this.textX, this.textY, 20, this.lineHeight);
        } else if (this.errorCode == 12) {
            drawWrappedText(graphics, "\u606d\u559c\u901a\u8fc7\u7ec3&\u4e60\u51732\uff01& ", this.textX, this.textY, 20, this.lineHeight);
        } else if (this.errorCode == 13) {
            drawWrappedText(graphics, "\u6210\u529f\u7529\u6389\u8b66&\u8f66\uff0c\u606d\u559c\u901a&\u8fc7\u7ec3\u4e60\u51733\uff01& ", this.textX, this.textY, 20, this.lineHeight);
        } else if (this.errorCode == 14) {
            drawWrappedText(graphics, "\u5728\u672c\u5173\u5361\u4e2d&\u4e0d\u80fd\u901a\u8fc7\u6b64&\u8def\u3002& ", this.textX, this.textY, 20, this.lineHeight);
        } else if (this.errorCode == 15) {
            drawWrappedText(graphics, "\u4f60\u8fdd\u53cd\u4e86\u4ea4&\u901a\u89c4\u5219\uff0c\u7f5a&\u6b3e50\u5143\u3002& ", this.textX, this.textY, 20, this.lineHeight);
        }
        // The page indicator sits one pixel below the fifth text line: 38 + 17 * 5 + 1 = 124.
        if (this.menuTimer > 0) {
            drawImageClipped(graphics, images[10], this.textX + 60, this.textY + (this.lineHeight * 5) + 1, 23, 52, 3, 5, 0);
        }
    }

    private void updateView(Graphics graphics, int x, int y) {
        // Converts the camera position into the first visible tile. The level's map origin is
        // subtracted first, and >>4 divides by the 16-pixel tile size. For example, x minus origin
        // = 37 gives startCol 2 and offsetX -5.
        this.startRow = (y - mapOrigins[this.levelIndex][1]) >> 4;
        this.startCol = (x - mapOrigins[this.levelIndex][0]) >> 4;
        this.offsetX = -((x - mapOrigins[this.levelIndex][0]) & 15);
        this.offsetY = -((y - mapOrigins[this.levelIndex][1]) & 15);
        // The view is 11 tiles (176 px) across and down. One more row or column is drawn when the
        // view is not tile-aligned, so the partly shown edge tile is filled. With offsetX -5, that
        // is 12 columns, from col 2 to col 13.
        this.endRow = this.startRow + 11 + (this.offsetY == 0 ? 0 : 1);
        this.endCol = this.startCol + 11 + (this.offsetX == 0 ? 0 : 1);
        int py = this.offsetY;
        for (int row = this.startRow; row < this.endRow; row++) {
            int px = this.offsetX;
            for (int col = this.startCol; col < this.endCol; col++) {
                // Cells inside the rectangle recorded at the end of the previous call are skipped
                // here.
                if (row < this.dirtyTop || row >= this.dirtyBottom || col < this.dirtyLeft || col >= this.dirtyRight) {
                    // Map cells start after an 8-byte header and take two bytes each: tile id,
                    // then frame byte. For row 3, col 5 and mapWidth 40, idx = 8 + (125 << 1) =
                    // 258.
                    int idx = 8 + ((row * this.mapWidth + col) << 1);
                    int tile;
                    // Raw ids above 3 drop by 2 and then, if still above 9, by 2 more, so ids map
                    // densely onto images from index 29. Raw 4 becomes 2 and raw 12 becomes 8. Raw
                    // 2 and 4 therefore both count as tile 2 in the anchor checks below.
                    if ((tile = this.mapData2[idx]) > 3) {
                        tile -= 2;
                    }
                    if (tile > 9) {
                        tile -= 2;
                    }
                    // The frame byte times 16 picks the source column in the tile strip. The map
                    // is drawn below a 32-pixel HUD band.
                    drawImageClipped(graphics, this.images[29 + tile], 0 + px, 32 + py, this.mapData2[idx + 1] * 16, 0, 16, 16, 0);
                    // For tile 2, the low two bits of the frame byte pick which of the four corner
                    // anchors this cell sets. The camera (bestScore, cameraY2) is added back so
                    // anchors are kept in world pixels. paintCorners subtracts it again.
                    if (tile == 2 && (this.mapData2[idx + 1] & 3) == 0) {
                        this.anchor0X = this.bestScore + px;
                        this.anchor0Y = this.cameraY2 + py;
                    }
                    if (tile == 2 && (this.mapData2[idx + 1] & 3) == 3) {
                        this.anchor1X = this.bestScore + px + 16;
                        this.anchor1Y = this.cameraY2 + py;
                    }
                    if (tile == 2 && (this.mapData2[idx + 1] & 3) == 2) {
                        this.anchor2X = this.bestScore + px + 16;
                        this.anchor2Y = this.cameraY2 + py + 16;
                    }
                    if (tile == 2 && (this.mapData2[idx + 1] & 3) == 1) {
                        this.anchor3X = this.bestScore + px;
                        this.anchor3Y = this.cameraY2 + py + 16;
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
        // Remembers the camera position this frame was drawn for.
        this.eventX = x;
        this.eventY = y;
    }

    private void paintObjects(Graphics graphics) {
        for (int idx = 0; idx < 12; idx++) {
            if (this.carPosX[idx] != -1) {
                // carPosX holds the object's type, used as a row of carParams, and -1 marks an
                // empty slot. carPosY and carVelX hold world x and y in 8.8 fixed point.
                int size = carParams[this.carPosX[idx]][0];
                // Centres the sprite on its position. For carPosY 0x1400 (20 px), camera 0 and
                // size 16, sx = 20 - 8 = 12.
                int sx = 0 + (this.carPosY[idx] >> 8) - this.bestScore - (size >> 1);
                int sy = 32 + (this.carVelX[idx] >> 8) - this.cameraY2 - (size >> 1);
                // Objects more than 30 px outside the 176-pixel view are culled.
                if (sx > -30 && sx < 206 && sy > -30 && sy < 206) {
                    // Types 0 and 1 use the marker strips. Types 2 to 5 use images 2 to 5 via
                    // paintCarSprite. Other types draw nothing.
                    switch (this.carPosX[idx]) {
                        case 0:
                        case 1:
                            paintMarker(graphics, sx, sy, this.heading[idx], this.carPosX[idx] - 0);
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            paintCarSprite(graphics, sx, sy, this.heading[idx], this.carPosX[idx] - 2, size);
                            break;
                    }
                }
            }
        }
    }

    private void paintMarker(Graphics graphics, int x, int y, int sprite, int kind) {
        int index = sprite;
        int flag = 0;
        if (kind == 0) {
            drawImageClipped(graphics, images[0], x, y, 0, index * 16, 16, 16, flag);
            return;
        }
        // Strip frame sizes match carParams widths: 16 px for type 0, 22 px for type 1.
        drawImageClipped(graphics, images[1], x, y, 0, index * 22, 22, 22, flag);
    }

    private void paintCarSprite(Graphics graphics, int x, int y, int heading, int kind, int size) {
        // Frames are stacked vertically, one per heading. Heading 3 at size 15 reads from source y
        // 45.
        drawImageClipped(graphics, images[2 + kind], x, y, 0, heading * size, size, size, 0);
    }

    private void paintCorners(Graphics graphics) {
        // A zero anchor counts as unset. blinkFlag alternates between the two 7-pixel frames of
        // each corner strip.
        if (this.anchor0X > 0 && this.anchor0Y > 0) {
            if (!this.blinkFlag) {
                drawImageClipped(graphics, images[21], 0 + this.anchor0X - this.bestScore + 8, 32 + this.anchor0Y - this.cameraY2 - 8, 7, 0, 7, 24, 0);
            } else {
                drawImageClipped(graphics, images[21], 0 + this.anchor0X - this.bestScore + 8, 32 + this.anchor0Y - this.cameraY2 - 8, 0, 0, 7, 24, 0);
            }
        }
        if (this.anchor1X > 0 && this.anchor1Y > 0) {
            if (!this.blinkFlag) {
                drawImageClipped(graphics, images[20], 0 + this.anchor1X - this.bestScore + 8 - 24, 32 + this.anchor1Y - this.cameraY2 + 8, 0, 0, 24, 7, 0);
            } else {
                drawImageClipped(graphics, images[20], 0 + this.anchor1X - this.bestScore + 8 - 24, 32 + this.anchor1Y - this.cameraY2 + 8, 0, 7, 24, 7, 0);
            }
        }
        if (this.anchor2X > 0 && this.anchor2Y > 0) {
            if (!this.blinkFlag) {
                drawImageClipped(graphics, images[19], 0 + this.anchor2X - this.bestScore - 8 - 7, 32 + this.anchor2Y - this.cameraY2 + 8 - 24, 7, 0, 7, 24, 0);
            } else {
                drawImageClipped(graphics, images[19], 0 + this.anchor2X - this.bestScore - 8 - 7, 32 + this.anchor2Y - this.cameraY2 + 8 - 24, 0, 0, 7, 24, 0);
            }
        }
        if (this.anchor3X > 0 && this.anchor3Y > 0) {
            if (!this.blinkFlag) {
                drawImageClipped(graphics, images[22], 0 + this.anchor3X - this.bestScore - 8, 32 + this.anchor3Y - this.cameraY2 - 8 - 7, 0, 0, 24, 7, 0);
            } else {
                drawImageClipped(graphics, images[22], 0 + this.anchor3X - this.bestScore - 8, 32 + this.anchor3Y - this.cameraY2 - 8 - 7, 0, 7, 24, 7, 0);
            }
        }
    }

    private void paintSignal(Graphics graphics) {
        int x = 0 + this.lightX - this.bestScore;
        int y = 32 + this.lightY - this.cameraY2;
        // coinCount 0 to 3 selects images 23 to 26. Any other value draws no signal.
        switch (this.coinCount) {
            case 0:
                drawImageAt(graphics, images[23], x, y, 3, 0);
                return;
            case 1:
                drawImageAt(graphics, images[24], x, y, 3, 0);
                return;
            case 2:
                drawImageAt(graphics, images[25], x, y, 3, 0);
                return;
            case 3:
                drawImageAt(graphics, images[26], x, y, 3, 0);
                return;
            default:
                return;
        }
    }

    private void paintPoints(Graphics graphics) {
        // Even counts draw at (pointAX, bestDistance) and odd counts at (distance, alertState).
        switch (this.coinCount) {
            case 0:
                int x = 0 + this.pointAX - this.bestScore;
                int y = 32 + this.bestDistance - this.cameraY2;
                drawImageAt(graphics, this.images[15], x, y, 3, 0);
                return;
            case 1:
                x = 0 + this.distance - this.bestScore;
                y = 32 + this.alertState - this.cameraY2;
                drawImageAt(graphics, this.images[16], x, y, 3, 0);
                return;
            case 2:
                x = 0 + this.pointAX - this.bestScore;
                y = 32 + this.bestDistance - this.cameraY2;
                drawImageAt(graphics, this.images[17], x, y, 3, 0);
                return;
            case 3:
                x = 0 + this.distance - this.bestScore;
                y = 32 + this.alertState - this.cameraY2;
                drawImageAt(graphics, this.images[18], x, y, 3, 0);
                return;
            default:
                return;
        }
    }

    private void paintMarks(Graphics graphics) {
        if (this.gateTimer[0] == 1) {
            // Marks are 4×4 dots, shifted by 2 to centre them on their point.
            int x = 0 + this.distance - this.bestScore - 2;
            int y = 32 + this.bestDistance - this.cameraY2 - 2;
            drawImageClipped(graphics, this.images[14], x, y, 0, 0, 4, 4, 0);
        }
        // The first gate's mark shows only while carriedCount is below coinX.
        if (this.carriedCount < this.coinX && this.gateState[0] == 1) {
            int x = 0 + this.gateX[0] - this.bestScore - 2;
            int y = 32 + this.gateY[0] - this.cameraY2 - 2;
            drawImageClipped(graphics, this.images[14], x, y, this.gateH[0] * 4, this.gateW[0] * 4, 4, 4, 0);
        }
        if (this.gateTimer[1] == 1) {
            int x = 0 + this.pointAX - this.bestScore - 2;
            int y = 32 + this.alertState - this.cameraY2 - 2;
            drawImageClipped(graphics, this.images[14], x, y, 0, 0, 4, 4, 0);
        }
        if (this.gateState[1] == 1) {
            int x = 0 + this.gateX[1] - this.bestScore - 2;
            int y = 32 + this.gateY[1] - this.cameraY2 - 2;
            drawImageClipped(graphics, this.images[14], x, y, this.gateH[0] * 4, this.gateW[0] * 4, 4, 4, 0);
        }
    }
}
