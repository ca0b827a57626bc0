import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * 游戏主画布类 - FullCanvas 版
 */
public class GameCanvas extends FullCanvas implements Runnable
{
    protected int curY = 193;
    protected int loopCount;
    protected int state = 1;
    protected int stage = 100;
    private static boolean soundOn = true;
    private static boolean isPaused = false;
    private int animFrame = 0;
    private int cursorIndex = 0;
    private int curChar = 0;
    private int playMode;
    private int missionIndex;
    private int level;
    private int sx;
    private int sy;
    // 资源ID
    private String[] IDS = {"ids00_title", "ids01_menu", "ids02_gamewin", "ids03_gameover", "ids04_carlaunch",
                            "ids05_carbrake", "ids06_carcollide", "ids07_opendoor", "ids08_turntlight", "ids09_police", "ids10_station",
                            "ids11_gotonoff"};
    private byte[] mapData = null;
    private int mapWidth;
    private int mapX;
    private int mapY;
    private int tick = 0;
    private int[] dataCh = new int[12];
    private int playerX;
    private int playerY;
    private byte[] targetData = null;
    private int startRow;
    private int endRow;
    private int startCol;
    private int endCol;
    private int offsetX;
    private int offsetY;
    private int targetCount;
    private int currentTarget;
    private boolean stopFlag;
    private boolean dashFlag;
    private int score;
    private int hpoints;
    private int textIndex;
    private int textOffset;
    private int[] bonusValues = new int[2];
    private byte digitIndex;
    private Player[] mPlayer = new Player[12];
    InputStream[] mStream = new InputStream[12];
    private int playIndex = -1;
    // 图片数组
    private Image[] img = new Image[84];
    protected static RecordStore recordStore;
    // 输入的名字字符
    private int[] nameChars = new int[3];

    private void drawBG(Graphics g, int x, int y, int bgType)
    {
        switch (bgType) {
            case 0:
                drawEdgePic(g, img[7], x, y + 9, 0, 13, 99, 13, 0);
                break;
            case 1:
                drawEdgePic(g, img[7], x, y + 3, 0, 13, 99, 13, 0);
                drawEdgePic(g, img[7], x, y + 16, 0, 14, 99, 12, 0);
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
                drawEdgePic(g, img[8], x - 1, y, 14, 0, 5, 103, 0);
                drawEdgePic(g, img[8], x + bw + 1, y, 19, 0, 8, 103, 0);
                drawEdgePic(g, img[8], x - 1, y + bh - 59, 14, 43, 5, 60, 0);
                drawEdgePic(g, img[8], x + bw + 1, y + bh - 59, 19, 43, 8, 60, 0);
                // dataCh[0] selects which of the two 2x7 cells of img[7] is drawn beside the
                // frame.
                if (dataCh[0] == 0)
                    drawEdgePic(g, img[7], x + bw + 5, y + 3, 99, 13, 2, 7, 0);
                else
                    drawEdgePic(g, img[7], x + bw + 5, y + 3, 99, 20, 2, 7, 0);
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
                drawEdgePic(g, img[7], x, y, 0, 0, 103, 8, 0);
                drawEdgePic(g, img[7], x, y + 52, 0, 8, 103, 5, 0);
                drawEdgePic(g, img[7], x, y + 7, 0, 13, 99, 1, 0);
                drawEdgePic(g, img[7], x, y + 7 + 15, 0, 13, 99, 1, 0);
                drawEdgePic(g, img[7], x, y + 7 + 30, 0, 13, 99, 1, 0);
                drawEdgePic(g, img[7], x, y + 7 + 45, 0, 13, 99, 1, 0);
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
                drawEdgePic(g, img[7], x, y, 0, 0, 103, 8, 0);
                drawEdgePic(g, img[7], x, y + 55, 0, 8, 103, 5, 0);
                drawEdgePic(g, img[7], x, y + 7, 0, 13, 99, 1, 0);
                drawEdgePic(g, img[7], x, y + 7 + 12, 0, 13, 99, 1, 0);
                drawEdgePic(g, img[7], x, y + 7 + 24, 0, 13, 99, 1, 0);
                drawEdgePic(g, img[7], x, y + 7 + 36, 0, 13, 99, 1, 0);
                drawEdgePic(g, img[7], x, y + 7 + 48, 0, 13, 99, 1, 0);
                break;
            case 5:
            {
                // The width is the screen minus both margins: 176 - 32 = 144. The height follows
                // curY, so the default curY 193 gives 139. Each side column is drawn as a top
                // piece plus a 60-pixel lower piece placed at height - 59. Together they cover
                // heights above 103.
                int margin = 14;
                int width = 176 - 2 * (margin + 2);
                int height = curY - 54;
                g.setColor(0);
                g.fillRect(margin + 2, y + 1, width, height);
                g.setColor(0x00FFFFFF);
                g.drawLine(margin + 2, y + 2, margin + 2 + width, y + 2);
                g.drawLine(margin + 2, y + 1 + height - 3, margin + 2 + width, y + 1 + height - 3);
                g.setColor(0x00ADAD9C);
                g.drawLine(margin + 2, y + 3, margin + 2 + width, y + 3);
                g.drawLine(margin + 2, y + 1 + height - 2, margin + 2 + width, y + 1 + height - 2);
                drawEdgePic(g, img[8], margin - 1, y, 14, 0, 5, 103, 0);
                drawEdgePic(g, img[8], margin + width + 1, y, 19, 0, 8, 103, 0);
                drawEdgePic(g, img[8], margin - 1, y + height - 59, 14, 43, 5, 60, 0);
                drawEdgePic(g, img[8], margin + width + 1, y + height - 59, 19, 43, 8, 60, 0);
                break;
            }
            default:
                break;
        }
    }

    // 小地图：x、y 为地图像素坐标
    private void drawMiniMap(Graphics g, int x, int y)
    {
        // The map uses 8-pixel tiles. For example, x = 21 gives startCol 2 and offsetX -5. Because
        // the first column is then partly hidden, one extra column is drawn: endCol = 2 + 15 = 17.
        startRow = y >> 3;
        startCol = x >> 3;
        offsetX = -(x & 7);
        offsetY = -(y & 7);
        endRow = startRow + 14 + (offsetY == 0 ? 0 : 1);
        endCol = startCol + 14 + (offsetX == 0 ? 0 : 1);
        sx = 0;
        sy = 32;
        // clear BG
        for (int row = 0; row < 10; row++)
            for (int col = 0; col < 11; col++)
                drawEdgePic(g, img[79], sx + col * 16, sy + row * 16, 0, 0, 16, 16, 0);

        sx = 32;
        sy = 54;
        g.setClip(sx, sy, 112, 112);
        int drawY = offsetY;
        for (int row = startRow; row < endRow; row++)
        {
            int drawX = offsetX;
            for (int col = startCol; col < endCol; col++)
            {
                // 每格两字节：图块行、图块列，前8字节为头部
                int index = 8 + (row * mapWidth + col << 1);
                byte tileRow;
                // A negative tile-row byte marks an empty cell, and nothing is drawn for it.
                if ((tileRow = mapData[index]) > -1)
                {
                    drawEdgePic(g, img[27], sx + drawX, sy + drawY, mapData[index + 1] << 3, tileRow << 3, 8, 8, 0);
                }
                drawX += 8;
            }
            drawY += 8;
        }
        // Target records are 7 bytes each and indexing starts at t = 1, so record 0 is never read
        // here.
        for (int t = 1; t < targetCount + 1; t++)
        {
            int markState;
            if (targetData[t * 7 + 6] == 1)
            {
                markState = 1;
            }
            else
            {
                // The next target, currentTarget + 1, is shown as state 2 only on even animFrame
                // values. The last target always shows as state 3 unless its byte 6 is 1.
                markState = 0;
                if (currentTarget < targetCount && currentTarget + 1 == t && animFrame % 2 == 0)
                    markState = 2;
                if (t == targetCount)
                    markState = 3;
            }
            // The map is drawn at 1/16 scale. Markers are kept only when they fall strictly inside
            // the 112-pixel window.
            int tX = (mapCoors[targetData[t * 7]][0] + targetData[t * 7 + 1] * 16) / 16 - mapX;
            int tY = (mapCoors[targetData[t * 7]][1] + targetData[t * 7 + 2] * 16) / 16 - mapY;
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
                g.fillRect(sx + tX - 2, sy + tY - 2, 4, 4);
                drawDataNums(g, sx + tX + 3, sy + tY - 3, t, 2, 2);
            }
            // The player box is drawn once per target inside this loop. When targetCount is 0, it
            // is not drawn at all.
            int pX = playerX / 16 - mapX;
            int pY = playerY / 16 - mapY;
            g.setColor(0xFFFFFF);
            g.drawRect(sx + pX - 4, sy + pY - 4, 8, 8);
            g.setColor(0x00FF00);
            g.fillRect(sx + pX - 1, sy + pY - 1, 3, 3);
        }
        // The clip goes back to the full screen so the bottom bar, 20 pixels tall from y 188, is
        // not cut off.
        g.setClip(0, 0, 176, 208);
        sy = 20;
        g.setColor(0x808080);
        g.fillRect(0, 208 - sy, 176, sy);
        g.setColor(0);
        g.drawLine(0, 208 - sy, 176, 208 - sy);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString("返回请按#键", 88, 208 - sy + 2, Graphics.TOP | Graphics.HCENTER);
    }

    private void drawBlock(Graphics g)
    {
        paintGame(g);
        drawBG(g, 37, 90, 3);
        g.setColor(0x00FF00);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        // playMode 1 shows level, score and hpoints. Any other mode shows three fixed image rows
        // plus missionIndex + 1.
        if (playMode == 1)
        {
            sx = 56;
            sy = 99;
            drawEdgePic(g, img[11], sx, sy, 0, 0, 28, 12, 0);
            drawEdgePic(g, img[11], sx, sy + 15, 28, 0, 28, 12, 0);
            drawEdgePic(g, img[11], sx, sy + 30, 0, 12, 28, 12, 0);
            drawDataNums(g, sx + 34, sy + 3, level + 1, 1, 0);
            drawDataNums(g, sx + 34, sy + 3 + 15, score, 5, 0);
            drawEdgePic(g, img[10], sx + 34 + 26, sy + 3 + 15, 17, 21, 5, 7, 0);
            drawDataNums(g, sx + 34, sy + 3 + 30, hpoints, 5, 0);
            drawEdgePic(g, img[10], sx + 34 + 26, sy + 3 + 30, 17, 21, 5, 7, 0);
            return;
        }
        sx = 50;
        sy = 99;
        drawEdgePic(g, img[11], sx, sy, 0, 24, 78, 12, 0);
        drawEdgePic(g, img[11], sx, sy + 15, 0, 36, 78, 12, 0);
        drawEdgePic(g, img[11], sx, sy + 30, 0, 48, 78, 12, 0);
        drawDataNums(g, sx + 46, sy + 3, missionIndex + 1, 1, 0);
    }

    private void drawSign(Graphics g)
    {
        paintGame(g);
        sx = 88;
        sy = 120;
        drawBG(g, sx - 51, sy - 30, 3);
        g.setColor(0x00FF00);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        drawEdgePic(g, img[11], sx - 32, sy - 21, 0, 0, 28, 12, 0);
        drawEdgePic(g, img[11], sx - 32, sy - 21 + 15, 28, 0, 28, 12, 0);
        drawEdgePic(g, img[11], sx - 32, sy - 21 + 30, 28, 12, 28, 12, 0);
        // 数据
        drawDataNums(g, sx + 2, sy - 18, level + 1, 1, 0);
        drawDataNums(g, sx + 2, sy - 18 + 15, score, 5, 0);
        drawEdgePic(g, img[10], sx + 2 + 26, sy - 18 + 15, 17, 21, 5, 7, 0);
        drawDataNums(g, sx + 2, sy - 18 + 30, bonusValues[0], 5, 0);
        drawEdgePic(g, img[10], sx + 2 + 26, sy - 18 + 30, 17, 21, 5, 7, 0);
    }

    // 输入名字界面
    private void drawED(Graphics g)
    {
        paintGame(g);
        sx = 88;
        sy = 120;
        drawOutstr(g, "输入名字", sx, sy - 52, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 0xFFFF00, Graphics.TOP | Graphics.HCENTER);
        drawOutstr(g, "删除请按0键", sx, sy - 7 + 4, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xFFFF00, Graphics.TOP | Graphics.HCENTER);
        // 方框
        drawBanner(g, "", sx, sy - 20, 0x00FF00, 40);
        drawEdgePic(g, img[12], sx - 17, sy - 20 - 6, 0, 0, 6, 12, 0);
        drawEdgePic(g, img[12], sx + 11, sy - 20 - 6, 6, 0, 6, 12, 0);
        // The input cursor is visible on one frame in three, which makes it blink.
        if (animFrame % 3 == 0)
        {
            g.setColor(0x00FF00);
            g.drawLine(sx - 5, sy - 20 + 4, sx + 4, sy - 20 + 4);
        }
        // 当前选择的字符
        drawEdgePic(g, img[10], sx - 3, sy - 20 - 3, curChar % 6 * 5, 28 + curChar / 6 * 6, 5, 6, 0);
        // 方框
        drawBanner(g, "", sx, sy + 26, 0x00FF00, 78);
        g.setColor(0x00FF00);
        g.drawLine(sx - 20, sy + 26 + 4, sx - 20 + 9, sy + 26 + 4);
        g.drawLine(sx - 20 + 16, sy + 26 + 4, sx - 20 + 16 + 9, sy + 26 + 4);
        g.drawLine(sx - 20 + 32, sy + 26 + 4, sx - 20 + 32 + 9, sy + 26 + 4);
        // 输入显示
        for (int i = 0; i < cursorIndex; i++)
        {
            drawEdgePic(g, img[10], sx - 20 + 2 + i * 16, sy + 26 - 3, nameChars[i] % 6 * 5, 28 + nameChars[i] / 6 * 6, 5, 6, 0);
        }
    }

    protected void drawFuture(Graphics g)
    {
        paintGame(g);
        sx = 88;
        sy = 120;
        // In playMode 0 no banner is drawn. Only textIndex is set, to 11 + missionIndex, and the
        // text restarts at offset 0.
        if (playMode == 0)
        {
            // 下一个文本
            textIndex = 11 + missionIndex;
            textOffset = 0;
            return;
        }
        else if (stage == 6)
            drawBanner(g, "闯关成功", sx, sy - 6, 0x00FF00, 78);
        else
            drawBanner(g, "大功告成", sx, sy - 6, 0x00FF00, 78);
    }

    protected void drawMiss(Graphics g)
    {
        paintGame(g);
        sx = 88;
        sy = 120;
        drawBanner(g, "闯关失败", sx, sy - 6, 0x00FF00, 78);
    }

    protected void drawRS(Graphics g)
    {
        paintGame(g);
        sx = 88;
        sy = 120;
        drawBanner(g, "继续游戏", sx, sy - 24, 0x00FF00, 78);

        if (cursorIndex == 0)
        {
            drawBanner(g, "是", sx - 15, sy + 7, 0x00FF00, 40);
            drawBanner(g, "否", sx + 15, sy + 18, 0xA8A898, 40);
        }
        else
        {
            drawBanner(g, "是", sx - 15, sy + 7, 0xA8A898, 40);
            drawBanner(g, "否", sx + 15, sy + 18, 0x00FF00, 40);
        }
    }

    protected void drawGO(Graphics g)
    {
        paintGame(g);
        sx = 88;
        sy = 120;
        drawBanner(g, "游戏结束", sx, sy - 6, 0x00FF00, 78);
    }

    private void drawBanner(Graphics g, String s, int x, int y, int c, int w)
    {
        g.setColor(0);
        // The black fill and its edge lines span only the part between two 13-pixel end caps, so w
        // must be at least 26.
        g.fillRect(x - w / 2 + 13, y - 10, w - 26, 20);
        g.setColor(0x00FFFFFF);
        g.drawLine(x - w / 2 + 13, y - 9, x + w / 2 - 13, y - 9);
        g.drawLine(x - w / 2 + 13, y + 7, x + w / 2 - 13, y + 7);
        g.setColor(0x00848484);
        g.drawLine(x - w / 2 + 13, y - 8, x + w / 2 - 13, y - 8);
        g.drawLine(x - w / 2 + 13, y + 8, x + w / 2 - 13, y + 8);

        drawEdgePic(g, img[6], x - w / 2, y - 10, 0, 0, 13, 20, 0);
        drawEdgePic(g, img[6], x + w / 2 - 13, y - 10, 13, 0, 13, 20, 0);

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(c);
        g.drawString(s, x, y - 7 + 1, Graphics.TOP | Graphics.HCENTER);
    }

    // 用数字图片画 digits 位数字，row 为数字图片的行
    protected void drawDataNums(Graphics g, int atX, int atY, int datNum, int digits, int row)
    {
        // Each digit is a 3x7 cell, and the strip row is chosen by row * 7. Digits are placed 4
        // pixels apart. Only digit counts 1 to 5 draw anything. datNum must be non-negative and
        // must fit in the given count. Otherwise the leading quotient goes past 9 and reads beyond
        // the digit cells.
        if (digits == 1)
            drawEdgePic(g, img[10], atX, atY, datNum * 3, row * 7, 3, 7, 0);
        else if (digits == 2)
        {
            drawEdgePic(g, img[10], atX, atY, datNum / 10 * 3, row * 7, 3, 7, 0);
            drawEdgePic(g, img[10], atX + 4, atY, datNum % 10 * 3, row * 7, 3, 7, 0);
        }
        else if (digits == 3)
        {
            drawEdgePic(g, img[10], atX, atY, datNum / 100 * 3, row * 7, 3, 7, 0);
            drawEdgePic(g, img[10], atX + 4, atY, datNum % 100 / 10 * 3, row * 7, 3, 7, 0);
            drawEdgePic(g, img[10], atX + 8, atY, datNum % 100 % 10 * 3, row * 7, 3, 7, 0);
        }
        else if (digits == 4)
        {
            drawEdgePic(g, img[10], atX, atY, datNum / 1000 * 3, row * 7, 3, 7, 0);
            drawEdgePic(g, img[10], atX + 4, atY, datNum % 1000 / 100 * 3, row * 7, 3, 7, 0);
            drawEdgePic(g, img[10], atX + 8, atY, datNum % 1000 % 100 / 10 * 3, row * 7, 3, 7, 0);
            drawEdgePic(g, img[10], atX + 12, atY, datNum % 1000 % 100 % 10 * 3, row * 7, 3, 7, 0);
        }
        else if (digits == 5)
        {
            drawEdgePic(g, img[10], atX, atY, datNum / 10000 * 3, row * 7, 3, 7, 0);
            drawEdgePic(g, img[10], atX + 4, atY, datNum % 10000 / 1000 * 3, row * 7, 3, 7, 0);
            drawEdgePic(g, img[10], atX + 8, atY, datNum % 10000 % 1000 / 100 * 3, row * 7, 3, 7, 0);
            drawEdgePic(g, img[10], atX + 12, atY, datNum % 10000 % 1000 % 100 / 10 * 3, row * 7, 3, 7, 0);
            drawEdgePic(g, img[10], atX + 16, atY, datNum % 10000 % 1000 % 100 % 10 * 3, row * 7, 3, 7, 0);
        }
    }

    private void drawTimeNums(Graphics g, int atX, int atY, int datNum)
    {
        // The time is laid out as three two-digit fields: datNum / 100000, then (datNum % 100000)
        // / 100, then datNum % 100. For example, 105042 shows as 01:50:42. The middle field stays
        // within two digits only while datNum % 100000 is below 10000.
        drawDataNums(g, atX, atY, datNum / 100000, 2, 0);
        drawEdgePic(g, img[10], atX + 8, atY, 22, 21, 1, 7, 0);
        drawDataNums(g, atX + 10, atY, datNum % 100000 / 100, 2, 0);
        drawEdgePic(g, img[10], atX + 18, atY, 22, 21, 1, 7, 0);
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
    private void drawEdgePic(Graphics g, Image img, int dx, int dy,
                             int sx, int sy, int w, int h, int trans)
    {
        // The source region is cut out by clipping to the destination rectangle and drawing the
        // whole image shifted left by sx and up by sy, so that pixel (sx, sy) lands on (dx, dy).
        // The clip is then reset to the full 176x208 screen, so any clip a caller set before this
        // call does not survive it. trans is not used.
        g.setClip(dx, dy, w, h);
        g.drawImage(img, dx - sx, dy - sy, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, 176, 208);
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
        // anchor is passed straight through to drawImage. trans is not used.
        g.drawImage(img, dx, dy, anchor);
    }

    // 用单色填满整个屏幕
    protected void fillScreen(Graphics g, int color)
    {
        // The clip is reset first so that the fill covers the whole screen even if an earlier clip
        // is still set.
        g.setClip(0, 0, 176, 208);
        g.setColor(color);
        g.fillRect(0, 0, 176, 208);
    }

    /**
     * 画带黑色描边的文字
     */
    protected void drawOutstr(Graphics g, String str, int x, int y, Font f, int txtcolor, int anchor)
    {
        // The black copies at the four one-pixel offsets must be drawn before the colored text, so
        // that they form an outline behind it.
        g.setFont(f);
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
            (Graphics g, String tempText, int atX, int startY, int anchor, int deltaLength)
    {
        int startIndex = 0;
        int towInd;
        do
        {
            // Lines are split at '&'. A line outside 0 to 207 is not drawn, but y still advances
            // for it. For example, "AB&CD" starting at y 200 with delta 12 draws AB at 200 and
            // skips CD at 212. A trailing '&' produces one empty last line.
            towInd = tempText.indexOf("&", startIndex);
            if (startY >= 0 && startY < 208)
            {    // 跳过显示范围外的行
                g.drawSubstring(tempText, startIndex,
                                towInd == -1 ? tempText.length() - startIndex : towInd - startIndex,
                                atX, startY, anchor);
            }
            startIndex = towInd + 1;
            startY += deltaLength;
        }
        while (towInd != -1);
    }

    protected void playMidi(int s_mid, boolean cycle)
    {
        // While sound is off or the game is paused, nothing plays and playIndex keeps its old
        // value.
        if (soundOn && !isPaused)
        {
            try
            {
                // The current clip is stopped before the index check, so a negative s_mid stops
                // the music without starting any other.
                stopMidi();
                if (s_mid < 0) return;
                playIndex = s_mid;
                // The clip is rewound so that a replayed clip starts from the beginning.
                if (mPlayer[s_mid].getMediaTime() > 0L)
                    mPlayer[s_mid].setMediaTime(0L);
                if (cycle)
                    mPlayer[s_mid].setLoopCount(255);
                else
                    mPlayer[s_mid].setLoopCount(1);
                mPlayer[s_mid].start();
            }
            catch (Exception e)
            {
            }
        }
    }

    private void stopMidi()
    {
        if (soundOn)
        {
            try
            {
                // A playIndex below 0 means no clip has been started yet.
                if (playIndex < 0)
                    return;
                if (mPlayer[playIndex].getState() == Player.STARTED)
                    mPlayer[playIndex].stop();
            }
            catch (Exception e)
            {
            }
        }
    }

    // 逐个加载音频，每加载一个增加进度
    protected void loadMidiPAL(int steps)
    {
        try
        {
            // steps must not exceed 12, the size of IDS, mPlayer and mStream. The first exception
            // ends the loop and leaves the remaining players null. Later playMidi calls on those
            // slots throw inside their own try block and are silently ignored.
            for (int i = 0; i < steps; i++)
            {
                mStream[i] = getClass().getResourceAsStream("/" + IDS[i] + ".mid");
                mPlayer[i] = Manager.createPlayer(mStream[i], "audio/midi");
                mPlayer[i].realize();
                mPlayer[i].prefetch();
                // The stream is closed only after realize and prefetch, once the player has been
                // created from it.
                mStream[i].close();
                mStream[i] = null;
                // cursorIndex counts the loaded clips, so the repaint that follows can show
                // loading progress.
                cursorIndex++;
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
        // Image slots are filled in two batches, with the tile images starting at index 29.
        loadImages("/img_game.dat", img, 0, 29);
        loadImages("/img_tile.dat", img, 29, 55);

        // 加载音频
        loadMidiPAL(12);

        System.gc();

        sleep(200);
    }
}
