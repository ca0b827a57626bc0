import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable{
	
	//全局变量
	
	protected int baseY = 193;
	protected int frame, frameCounter;	
	private int gameAction;	
	protected int phase = 1; 
	
	/**
	 * These flags are static, so every instance shares them and they keep their values between
	 * games.
	 */
	private static boolean muteStatus = true;
	private static boolean gameOver = false;
	private static boolean loaded = false;
	private int cursorX = 0; 
	private int gameMode;
	private int level;
	private int bonusType; 
	protected int prevMenuItem = 100;
	//menu index
	private int menuIndex = 0;
	private int lastLevel;
	private int carType; 
	//text
	private int textX,textY,lineHeight;
	private static boolean redrawNeeded = false;
	//menu item
	private static final String[] menuLabels = {"继续", "帮助", "排行", "选项", "推荐", "退出", "重试" };
	private static final String[] optionTitles = {"声音", "数据重置" };
	private static final String[] loadLabels = {"载客少", "载客多"};
	private String[] resourceIds = 
	{"ids00_title","ids01_menu","ids02_gamewin","ids03_gameover",
	 "ids04_carlaunch","ids05_carbrake","ids06_carcollide","ids07_opendoor",
	 "ids08_turntlight","ids09_police","ids10_station","ids11_gotonoff"};
	 private byte[] mapData = null;
	 private int mapWidth2;
	 private int eventTimer; 
	 
	 private byte[] mapData2;
	 /**
	  * Six rows of five values. Column 0 sets the marker's vertical offset in paintOptionList.
	  */
	 private static final int[][] carParams ={
			 {16,6,100,10,10},
			 {22,5,80,10,10},
			 {15,7,120,10,10},
			 {15,5,80,10,10},
			 {16,5,80,10,10},
			 {22,5,80,10,10}
	 };
	
		private int[] agentFrom = new int[16]; 
		private int[] agentTo = new int[16]; 		
		private int[] agentSpeed = new int[16]; 
		private int[] agentTimer = new int[16]; 		
		private int[] agentDelay = new int[16]; 	
		
		private byte[] levelData = null; 
		
		private int activeItem; 
		
		
		private int maxEvents;
		private int lightX;
		private int lightY;
		private int coinCount; 
		private int coinX;
		private int carriedCount; 
		private int distance;
		private int bestDistance;
		
		private int pointAX;
		private int alertState;
		
		private int gateX[] = new int[2];
		private int gateY[] = new int[2];
		private int gateW[] = new int[2];
		private int gateH[] = new int[2];
		private int gateState[] = new int[2]; 
		
		private int gateTimer[] = new int[2]; 
		private int gateFrame[] = new int[3];
		
		private boolean exitRequested;
		private boolean hasStarted;
		private boolean hasPassenger;
		private boolean blinkFlag;
		private boolean flashOn; 
		private boolean hasTimer; 
		private boolean finished; 
		
		
		private boolean autoMode; 
		
		private boolean isMoving;  
		
		private boolean alertActive;  
		
		
		private int combo; 
		private int errorCode; 
		
		
		private int menuTimer; 
		
		private int bonusValues[] = new int[2];
		private int timers[] = new int[8]; 
		private byte[] carStates =  new byte[10];
		private byte[][] carRoutes = new byte[2][21];
		//MIDLET
	    private Midlet midlet; 
		private Image[] carImages = new Image[8]; 
		private Image images[] =  new Image[84]; 
		
		protected static RecordStore recordStore;
	protected int laneIndex[] = new int[4];
	protected int savedX[] = new int[4];
	protected int bonuses[] = new int[4];
	protected int entries[][] = new int[4][3];

	
	
	
	private int laneCount = 4;
	
	/**
	 * 绘制帮助页面
	 * 包含操作说明和游戏提示
	 */
	protected void paintHelpPage(Graphics gc) {
		drawBackground(gc);
		// 绘制页面标题
		drawTextBanner(gc, "帮助", 88, 25, 0x00FF00, 64);
		
	
		drawBackdrop(gc,0,43,5);
		
		// 设置帮助文本显示参数
		textX=34;
		textY=61;
		
		lineHeight=22;
		gc.setColor(0xFFFFFF);
		gc.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		if (menuIndex == 0) 
		{
			drawWrappedText(gc,  "玩家通过操作自己的&巴士，搭乘每一个站&点的乘客，在搭乘乘&客的过程中还要在公&路想办法如何避免不& ", textX, textY, 20, lineHeight);	

		} 
		else if (menuIndex == 1) 
		{
			drawWrappedText(gc,  "必要的时间耽误，把&乘客能最快的送到他&们想要去的地方。在&马路上玩家还要注意&速度的把握，因为公& ", textX, textY, 20, lineHeight);		
		} 
		else if (menuIndex == 2) 
		{
			drawWrappedText(gc,  "路上不只你一辆车，&你既要尽可能的快，&还要遵守交通规则。&如果前方是红灯，千&万不要闯过去，不然& ", textX, textY, 20, lineHeight);	
		} 
		else if (menuIndex == 3) 
		{
			drawWrappedText(gc,  "警车追来跟你打招呼&的。在停靠站的时候&你也要尽量的停靠好，&这样可以节省乘客上&下车的时间。乘客已& ", textX, textY, 20, lineHeight);	 
		} 
		else if (menuIndex == 4) 
		{
			drawWrappedText(gc,  "满或没开车门的时候&不要在站点上停留太&长时间，不然警车又&来跟你打招呼的。这&都需要玩家对技巧的& ", textX, textY, 20, lineHeight);		
		} 
		else if (menuIndex == 5) 
		{
			drawWrappedText(gc,  "掌握。这个就是速度&和停车技巧的游戏。&而且随着玩家到达新&的关卡，公交路线会&越来越复杂，乘客也& ", textX, textY, 20, lineHeight);		
		} 
		else if (menuIndex == 6) 
		{
			drawWrappedText(gc, "会变得越来越难对付。&如果激怒了乘客，收&到的钱可就少了。记&住绿色表示高兴，黄&色表示普通，红色表& ", textX, textY, 20, lineHeight);
		} else if (menuIndex == 7) 
		{
			drawWrappedText(gc,  "示愤怒。一开始只有&一个关卡，只有当玩&家顺利的达到激活下&一个关卡的任务条件，&玩家才能玩到新的关& ", textX, textY, 20, lineHeight);		
		} 
		else if (menuIndex == 8) 
		{
			drawWrappedText(gc,  "卡。玩家通过这个游&戏的几个关卡来简单&感受一下作为一个巴&士司机的一些生活。&[操作方法]& ", textX, textY, 20, lineHeight);		
		} 
		else if (menuIndex == 9)
		{
			drawWrappedText(gc, "呼叫菜单：左软键&启动：上/2&左拐：左/4&右拐：右/6&加速：中间键/5& ", textX, textY, 20, lineHeight);		
		} 
		else if (menuIndex == 10) 
		{
			drawWrappedText(gc,"减速：下/8&刹车：0&车门开关：9&小地图开关：#& ",textX, textY, 20, lineHeight);
		} 
		else if (menuIndex == 11) 
		{
			// The last page (index 11) shows an image instead of text.
			gc.drawImage(carImages[4], 88, textY, 17);
		}
		drawImageClipped(gc, images[10], 76, 194, 20, 52, 3, 5, 0);
		// Pages are shown 1-based as two digits, 01 to 12.
		drawDigits(gc, 85, 193, menuIndex+1, 2, 0);
		drawImageClipped(gc, images[10], 97, 194, 23, 52, 3, 5, 0);
	}
	/**
	 * 处理帮助页面按键事件
	 * @param keyCode 按键码
	 */
	protected void handleHelpKey(int keyCode) {
		gameAction = mapKey(keyCode); 
		// Left soft key or mapped action -5 leaves help for state 12. Right soft key goes to state
		// 16 instead.
		if (keyCode == -6 || gameAction == -5) { 
			setState(12); 
			return;
		}
		if (keyCode == -7) { 
			setState(16); 
			return;
		}
		// Going up from page 0 makes menuIndex -1. The next line adds 12 before the modulo because
		// Java's % keeps the sign of the left operand, so -1 becomes 11 and 12 becomes 0.
		if (gameAction == UP) { 
			menuIndex--; 
		} else if (gameAction == DOWN) { 
			menuIndex++; 
		}
		// 帮助共12页，循环翻页
		menuIndex = ((12) + menuIndex) % 12; 
		redrawNeeded = true; 
	}
	/**
	 * 绘制开始界面
	 */
	protected void paintIntro(Graphics gc) 
	{
		drawBackground(gc);
		drawMenu(gc, 2);
	}
	/**
	 * 处理选项页面按键事件
	 * @param keyCode 按键码
	 */
	protected void handleSoundKey(int keyCode) 
	{
		gameAction = mapKey(keyCode); /* 映射键码到游戏动作，方便处理不同设备的按键布局 */
		// The left soft key does nothing on this page. Only the right soft key or action -5
		// applies the choice.
		if (keyCode == -6) { 
			return;
		}
		if (keyCode == -7 || gameAction == -5) { 
			if (menuIndex == 0) { 
				// muteStatus becomes true only when the first choice (drawn as 开) is confirmed,
				// and the setting is saved right away.
				muteStatus = cursorX == 0; 
				saveSettings(); 
			} else {
				// Records are cleared only on the first choice (是), and the cleared table is
				// written back at once. Any other choice leaves them untouched.
				if (cursorX == 0) { 
					resetRecords(); 
					saveScores(); 
				}
			}
			setState(16); 
			return;
		}
		if (gameAction == LEFT) { 
			cursorX--; 
		} else if (gameAction == RIGHT) { 
			cursorX++; 
		}
		// Same wrap for two choices: -1 becomes 1 and 2 becomes 0, so cursorX stays 0 or 1.
		cursorX = ((2) + cursorX) % 2; 
		redrawNeeded = true; /* 标记需要重绘 */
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
		drawTextBanner(gc, optionTitles[menuIndex], 88, 25, 0x00FF00, (menuIndex == 1) ? 78 : 64);
		// 根据当前选择的菜单项绘制不同的选项
		if (menuIndex == 0)
		{
			// 绘制开启/关闭选项，当前选中项为绿色
			if (cursorX == 0)
			{
				drawTextBanner(gc, "开", 73, (baseY / 2), 0x00FF00, 40);
				drawTextBanner(gc, "关", 103, (baseY / 2) + 11, 0xA8A898, 40);
			}
			else
			{
				drawTextBanner(gc, "开", 73, (baseY / 2), 0xA8A898, 40);
				drawTextBanner(gc, "关", 103, (baseY / 2) + 11, 0x00FF00, 40);
			}
		}
		else
		{
			// 绘制是/否选项，当前选中项为绿色
			if (cursorX == 0)
			{
				drawTextBanner(gc, "是", 73, (baseY / 2), 0x00FF00, 40);
				drawTextBanner(gc, "否", 103, (baseY / 2) + 11, 0xA8A898, 40);
			}
			else
			{
				drawTextBanner(gc, "是", 73, (baseY / 2), 0xA8A898, 40);
				drawTextBanner(gc, "否", 103, (baseY / 2) + 11, 0x00FF00, 40);
			}
		}
	}
	/**
	 * 处理返回键事件
	 * @param keyCode 按键码
	 */
	protected void handleBackKey(int keyCode) 
	{
		gameAction = mapKey(keyCode); /* 映射键码到游戏动作，方便处理不同设备的按键布局 */ 
		// 左软键不做任何操作
		if (keyCode == -6) { 
			return;
		}
		// 右软键或确认键: 返回上一页面
		if (keyCode == -7 || gameAction == -5) { 
			setState(16); 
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
		drawTextBanner(gc, "排行", 88, 25, 0x00FF00, 64);
		// 绘制排行榜背景框
		int boardX = 36;
		// With baseY 193 this is 96 - 30 + 8 = 74.
		int boardY = ((baseY / 2) - 30) + 8;
		drawBackdrop(gc, boardX, boardY, 4);
		
		// 高亮当前名次所在的行
		if (laneCount < 4)
		{
			gc.setColor(0xFF0000);
			gc.fillRect(36 + 4, boardY + 8 + (12 * laneCount), 96, 11);
		}
		// 绘制第一名的标记
		drawImageClipped(gc, images[10], boardX + 10, boardY + 11, 0, 21, 4, 7,0);
		drawImageClipped(gc, images[10], boardX + 15, boardY + 16, 16,27,1,1,0);
		// 绘制第二名的标记
		drawImageClipped(gc, images[10], boardX + 10, boardY + 11 + 12, 4, 21, 4, 7,0);
		drawImageClipped(gc, images[10], boardX + 15, boardY + 16 + 12, 16,27,1,1,0);
		// 绘制第三名的标记
		drawImageClipped(gc, images[10], boardX + 10, boardY + 11 + 24, 8, 21, 4, 7,0);
		drawImageClipped(gc, images[10], boardX + 15, boardY + 16 + 24, 16,27,1,1,0);
		// 绘制第四名的标记
		drawImageClipped(gc, images[10], boardX + 10, boardY + 11 + 36, 12, 21, 4, 7,0);
		drawImageClipped(gc, images[10], boardX + 15, boardY + 16 + 36, 16,27,1,1,0);
		// 绘制每行的三个字符图块
		for (int i = 0; i < 4; i++) 
		{
			for (int j = 0; j < 3; j++) 
			{
				// Each entries value picks one 5x6 glyph from a sheet that is six glyphs wide. For
				// example, 8 gives source x (8 % 6) * 5 = 10 and y 28 + (8 / 6) * 6 = 34.
				drawImageClipped(gc, images[10], boardX + 23 + (j * 6), boardY + 11 + (12 * i), ((entries[i][j]) % 6) * 5, 28 + ((entries[i][j])/ 6) * 6, 5, 6,0);
			}
		}
		for (int i = 0; i < 4; i++) 
		{
			// 绘制一位数字
			drawDigits(gc, boardX + 46, boardY + 11 + (12 * i), (laneIndex[i] + 1), 1,0);
		}
		for (int i = 0; i < 4; i++) 
		{

			drawTimeDisplay(gc, boardX + 55, boardY + 11 + (12 * i), savedX[i]);
		}
		for (int i = 0; i < 4; i++) 
		{
			// bonuses selects a 5-pixel-wide glyph starting at source x 10.
			drawImageClipped(gc, images[10], boardX + 88, boardY + 12 + (12 * i), 10 + (5 * bonuses[i]), 52, 5, 6,0);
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
			try
			{
				MIDlet m = (MIDlet)midlet;
				// If the platform refuses the request, the exception is swallowed and the page
				// stays as it is.
				m.platformRequest("http://wap.publisher.example/recommend/BusDriver/index.asp");
			} catch (Exception e) 
			{}
			return;
		}		
		// 右软键或确认键: 返回
		if (keyCode == -7 || gameAction == -5)
		{
			setState(16);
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
		drawTextBanner(gc, "推荐", 88, 25, 0x00FF00,64);
		// 绘制文字区域边框
		drawBackdrop(gc, 0, 43,  5);
		// 设置文字行间距和起始Y坐标
		lineHeight = 20;
		textX = 88;
		// 计算文字垂直居中位置
		textY = 42 + ((baseY - 42 - (lineHeight * 5)) / 2) - 2;
		// 设置文字颜色为白色
		gc.setColor(0xFFFFFF);
		gc.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		gc.drawString("查看由《示例游戏》", textX, textY + 0 * lineHeight, Graphics.TOP | Graphics.HCENTER);
		gc.drawString("提供的经典手机游戏，", textX, textY + 1 * lineHeight, Graphics.TOP | Graphics.HCENTER);
		gc.drawString("需要网络连接（只收", textX, textY + 2 * lineHeight, Graphics.TOP | Graphics.HCENTER);
		gc.drawString("GPRS数据流量费）。", textX, textY + 3 * lineHeight, Graphics.TOP | Graphics.HCENTER);
		gc.drawString("是否连接？", textX, textY + 4 * lineHeight, Graphics.TOP | Graphics.HCENTER);
	}
	/**
	 * 处理主菜单按键事件
	 * @param keyCode 按键码
	 */
	protected void handleMainMenuKey(int keyCode) 
	{
		gameAction = mapKey(keyCode); /* 映射键码到游戏动作，方便处理不同设备的按键布局 */ 
		// 左软键或确认键: 按当前选项进入下一页面
		if (keyCode == -6 || gameAction == -5)
		{
			// Item 0 sets mode 0 and skips level selection (state 14). Any other item sets mode 1
			// and opens the level list (state 13). resetGame reads gameMode to choose which level
			// to load.
			if (menuIndex == 0) { gameMode = 0; sleep(200); setState(14);}
			else { gameMode = 1; sleep(200); setState(13); }
			return;
		}
		// 右软键: 返回
		if (keyCode == -7)
		{ setState(5); return; }
		// 上键: 向上移动菜单选项
		if (gameAction == UP)
		{ menuIndex--;}
		// 下键: 向下移动菜单选项
		else if (gameAction == DOWN)
		{  menuIndex++; }
		// 确保菜单索引在有效范围内(循环处理)
		menuIndex = ((2) + menuIndex) % 2;
		// 标记需要重绘界面
		redrawNeeded = true;
	}
	/**
	 * 绘制主菜单界面
	 */
	protected void paintMenu(Graphics gc) 
	{
		// 绘制菜单背景
		drawBackground(gc);
		// 绘制主菜单
		drawMenu(gc,2);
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
		{ bonusType=menuIndex;  sleep(200); setState(14); return;}
		// 右软键: 返回
		if (keyCode == -7)
		{ setState(16); return;}
		// 左键: 选择上一关
		if (gameAction == LEFT)
		{ if(menuIndex>0)menuIndex--;}
		// 右键: 选择下一关
		else if (gameAction == RIGHT)
		{  if(menuIndex<lastLevel-1) menuIndex++;}
		redrawNeeded = true;
	}
	/**
	 * 绘制关卡加载页面
	 * 显示"读取%d关"的字样，提示玩家正在加载游戏数据
	 */
	protected void paintLoadLevel(Graphics gc) 
	{
		// 绘制菜单背景
		drawBackground(gc);
		// 绘制"读取%d关"的标题
		drawTextBanner(gc, "读取" + (menuIndex + 1) + "关", 88, 96, 0x00FF00, 78);
		drawImageClipped(gc, images[12], 52, 90, 0, 0, 6, 12, 0);
		drawImageClipped(gc, images[12], 118, 90, 6, 0, 6, 12,0);
	}
	/**
	 * 处理载客选择页面按键事件
	 * @param keyCode 按键码
	 */
	protected void handleConfirmKey(int keyCode) 
	{
		gameAction = mapKey(keyCode); /* 映射键码到游戏动作，方便处理不同设备的按键布局 */ 
		// 左软键或确认键: 开始游戏
		if (keyCode == -6 || gameAction == -5) {
			// coinX is 8 for the few-passengers choice and 16 for the many-passengers choice.
			if (menuIndex == 0) { //载客少
				carType = 0;
				coinX = 8;
			}else{ //载客多
				carType = 1;
				coinX = 16;
			}
			// The state changes first. Menu item 100 is held for the 200 ms pause, then 0 is set.
			setState(17);
			setMenuItem(100);
			sleep(200);
			setMenuItem(0);
			return;
		}			
		// 右软键: 返回
		if (keyCode == -7)
		{ setState(16); return;}
		// 上键: 向上移动菜单选项
		if (gameAction == UP)
		{ menuIndex--;}
		// 下键: 向下移动菜单选项
		else if (gameAction == DOWN)
		{  menuIndex++;}
		// 确保菜单索引在有效范围内(循环处理)
		menuIndex = ((2) + menuIndex) % 2;
		// 标记需要重绘界面
		redrawNeeded = true;
	}
	/**
	 * 绘制载客多少的选择页面
	 * 当前选中项高亮并显示其名称
	 */
	protected void paintOptionList(Graphics gc) 
	{
		drawBackground(gc);
		int bg_width=90;
		lineHeight = 30;
		// 104 - 30 + 15 - 4 = 85, so the two rows sit at y 85 and 115.
		textY = 104-(lineHeight)+lineHeight/2-4;
		// 绘制两个载客选项
		int i;
		gc.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		for (i = 0; i <2; i++) 
		{
			if (i == menuIndex) 
			{
				drawTextBanner(gc,  "", 88, textY + (i * lineHeight), 65280,bg_width);
			}
			// 绘制车辆图标
			paintMarker(gc, (88 - (bg_width / 2)) + 13, (textY + (i * lineHeight)) - (carParams[i][0] / 2), 12, i);
			if (i == menuIndex) 
			{
				gc.setColor(65280);
				// The label is right-aligned at 88 + 45 - 13 = 120 and drawn 6 pixels above the
				// row's y.
				gc.drawString(loadLabels[i],  (88 + (bg_width / 2))-13, (textY + (i * lineHeight))-7+1, Graphics.RIGHT | Graphics.TOP);
			}
		}
	}
	/**
	 * 释放游戏关卡资源
	 * 清理关卡相关的变量和资源
	 */
	protected void releaseResources() 
	{
		levelData = null;
		mapData = null;
		mapData2 = null;
		// This starting value is copied into bonusValues[0] by resetGame.
		bonusValues[1] = 500;
		level = 0;
		bonusType = 0;
		resetClock();
		// The level arrays are released before the collection call, so their memory can be
		// reclaimed before the next load.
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
		frameCounter = 0;
		frame = 0;
		gameOver = false;
		loaded = false;
		hasPassenger=false;
		autoMode=false;
		hasTimer=false;
		finished=false;
		blinkFlag=false;
		flashOn=false;
		isMoving=false;
		alertActive=false;
		exitRequested=true;
		hasStarted=false;
		activeItem = 0;
		maxEvents = 1;
		lightX = 0;
		lightY = 0;
		// coinCount and errorCode start at -1 rather than 0.
		coinCount = -1;
		errorCode = -1;
		menuTimer = 0;
		combo = 0;
		for (int i = 0; i < 8; i++)
		{
			timers[i] = 0;
		}
		for (int i = 0; i < 2; i++)
		{
			for (int j = 0; j < 21; j++) 
			{
				carRoutes[i][j] = 0;
			}
		}
		carriedCount = 0;
		distance = 0;
		bestDistance = 0;
		pointAX = 0;
		alertState = 0;
		for (int i = 0; i < 3; i++) 
		{
			gateFrame[i] = 0;
		}
		for (int i = 0; i < 2; i++) 
		{
			gateX[i] = 0;
			gateY[i] = 0;
			gateW[i] = 0;
			gateH[i] = 0;
			gateState[i] = 0;
			gateTimer[i] = 0;
		}
		for (int i = 0; i < 16; i++) 
		{
			// Every agent slot starts at -1 in all five arrays.
			agentFrom[i] = -1;
			agentTo[i] = -1;
			agentSpeed[i] = -1;
			agentTimer[i] = -1;
			agentDelay[i] = -1;
		}
		for (int i = 0; i < 12; i++) 
		{
			clearSlot(i);
		}
		if (mapData != null)
		{
			mapData = null;
		}
		// readResource must return at least five bytes: byte 0 gives mapWidth2 and byte 4 gives
		// eventTimer. A null or shorter array throws here.
		mapData = readResource("smap",5);
		mapWidth2 = mapData[0];
		eventTimer=mapData[4];
		// bonusValues[1] is the starting value for each run (releaseResources sets it to 500).
		// Copying it here resets the working value on every restart.
		bonusValues[0] = bonusValues[1];
		// Mode 0 clears carStates and loads the stored level. Mode 1 keeps carStates and loads the
		// level picked in the level menu (bonusType).
		if (gameMode == 0)
		{
			for(int i=0;i<10;i++)carStates[i]=0;
			loadLevel(level);
		}
		else
		{
			loadLevel(bonusType);
		}
		System.gc();
		sleep(200);
		setMenuItem(1);
	}
	
}
