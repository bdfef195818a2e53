/*
 * Runs one stage of the shooting game as a singleton state machine held in state: 4 loads images
 * and the first spawn record behind a progress bar, 5 shows the stage's dialog text, 6 is play, 7
 * closes the screen from both sides, 8 is the pause menu, and 9 to 12 are the exit, failure, save
 * and all-clear screens. update reads keys in a first switch and then advances the current state
 * in a second switch, so a key can change state before that frame's work runs. During play each
 * frame moves the player, fires by gun type and level, spawns enemies whose frame equals
 * context.spawnCount, then ticks, collides and prunes five Vectors. Lives, score, stage, bombs and
 * spawnCount live on the shared GameScreen context, and spawnCount serves both as the record to
 * resume from and as the frame of the next spawn.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance lives for the whole run, so images, Vectors, the factory and the player built on
 * the first load are reused by later stages until release nulls them.
 */
public final class StageScene implements GameObject {
	/**
	 * Created on the first getInstance call; release does not clear it, so later calls return the
	 * same object.
	 */
	private static StageScene instance = null;
	public GameScreen context = null;
	/**
	 * Holds 4 to 12 as listed in paint; a value of 0 is turned into 4 by the next update.
	 */
	public int state;
	public SpriteFactory factory;
	public SoundManager sound;
	/**
	 * Play frame count; compared with context.spawnCount to trigger spawns and with cooldownEnd to
	 * end the bomb cooldown.
	 */
	private int frameCounter; // 帧计数
	private int loopIndex; // 遍历对象集合的循环变量
	/**
	 * Set when the last record has spawned and cleared as soon as the end delay is armed, so the
	 * delay starts only once.
	 */
	private boolean allSpawned; // 关卡数据已全部生成
	/**
	 * Pixel width of the loading bar shown; the load runs six repaintFrame calls, so it ends at
	 * 144.
	 */
	private int loadProgress = 0;
	private Font font = Font.getFont(0, 0, 8);
	private int fontHeight = this.font.getHeight();
	private int wideCharWidth = this.font.charWidth('你');
	/**
	 * Vertical scroll of the background, kept in 1..320 by wrapping; 0 only right after a load.
	 */
	private int bgOffsetY;
	/**
	 * Horizontal pan of the background, moved 2 pixels at a time and kept between 0 and
	 * bgMaxOffset.
	 */
	private int bgOffsetX;
	private int bgMaxOffset;
	private Image lifeImage;
	private Image num01Image;
	private Image num02Image;
	private Image flushNumImage;
	private Image lifeBarImage;
	private Image bustImage;
	private Image pressImage;
	private Image scrollBarImage;
	private Image scrollBgImage;
	private Image frameImage;
	private Image buttonsImage;
	private Image bgImage;
	public Player2 player;
	private Enemy enemyTmp;
	private Shell bulletTmp;
	private Shell bulletTmp2;
	private Bonus itemTmp;
	/**
	 * Set to 8 on every load and passed to fireShot as the speed of the player's shots.
	 */
	private int attackDelay;
	private String stageText;
	/**
	 * The pending spawn record, in order: type, x, y, angle index, behavior, speed, fire pattern,
	 * health, animation index.
	 */
	private int[] stageParams;
	/**
	 * Tenth field of the pending record; true only when that field reads exactly "true".
	 */
	private boolean dropsBonus;
	/**
	 * parseStart and parseEnd are cursors into stageText; parseEnd always ends on the ';' that
	 * closes the last field read.
	 */
	private int parseStart;
	private int parseEnd;
	/**
	 * Index of the last '*' (char 42) in the stage text; a cursor at or past it means no records
	 * remain.
	 */
	private int stageEnd;
	private Image backgroundImage;
	public Vector playerBullets;
	public Vector enemies;
	public Vector enemyBullets;
	public Vector items;
	public Vector effects;
	/**
	 * Set by a bomb and cleared only when frameCounter equals cooldownEnd exactly, 50 frames
	 * later.
	 */
	private boolean cooldownActive = false;
	private int cooldownEnd;
	/**
	 * Row selected in the pause menu, always kept within 0..3.
	 */
	private int menuCursor;
	/**
	 * Five labels; rows 0 to 3 use indexes 0 to 3, but row 0 shows index 4 instead when music is
	 * off.
	 */
	private String[] menuItems;
	/**
	 * A row whose entry is 1 is skipped by cursor movement; nothing in this class sets an entry,
	 * so all four rows are reachable.
	 */
	private int[] menuDisabled = new int[4];
	private boolean confirmOpen = false;
	/**
	 * Frames left to show the save message; paint counts it down, and -1 means nothing to show.
	 */
	private int savedFlashTimer = 0;
	private String keyHint = "0键大招";
	private String[] dialogLines;
	/**
	 * Index of the first dialog line drawn; update stops it at length - linesPerPage so the page
	 * never runs past the end.
	 */
	private int dialogScroll = 0;
	private int lineHeight = this.font.getHeight();
	private int charWidth =this.font.charWidth('敏');
	/**
	 * Number of lines that fit in the 55-pixel text band; a 14-pixel line height gives 3.
	 */
	private int linesPerPage = 55 / this.lineHeight;
	/**
	 * Width of each black band closing in during state 7; both bands meet at 88, half of the
	 * 176-pixel screen.
	 */
	private int fadeWidth;
	/**
	 * endDelay counts down once clearPending is set, giving about 100 frames after the last enemy
	 * and enemy bullet are gone before the stage closes.
	 */
	private int endDelay;
	private boolean clearPending;

	/**
	 * Only the first call's GameScreen is kept; the argument is ignored once the instance exists.
	 */
	public static StageScene getInstance(GameScreen gameScreen) {
		if (instance == null) {
			instance = new StageScene(gameScreen);
		}
		return instance;
	}

	private StageScene(GameScreen gameScreen) {
		this.context = gameScreen;
	}

	/**
	 * 进入场景时调用：加载公用图片并准备关卡数据
	 */
	public final void reset() {
		// State 4 makes the next update run the full stage load.
		this.state = 4;
		// These four images are loaded here, before update, because paint draws the bar images in
		// state 4 while that load is still running.
		if (this.scrollBarImage == null) {
			this.scrollBarImage = GameUtil.loadImageOnce(this.scrollBarImage, "/scroll_bar.png");
		}
		if (this.scrollBgImage == null) {
			this.scrollBgImage = GameUtil.loadImageOnce(this.scrollBgImage, "/scroll_bg.png");
		}
		if (this.bgImage == null) {
			this.bgImage = GameUtil.loadImageOnce(this.bgImage, "/bg.png");
		}
		if (this.frameImage == null) {
			this.frameImage = GameUtil.loadImageOnce(this.frameImage, "/frame.png");
		}
		// A new game copies its starting values from the midlet; otherwise slot 2 is loaded from
		// the record store and one life is added to the restored count.
		if (this.context.newGame) {
			this.context.lives = this.context.midlet.lives;
			this.context.score = 0;
			this.context.stage = this.context.midlet.stage;
			this.context.gunLevel = this.context.midlet.gunLevel;
			this.context.gunType = this.context.midlet.gunType;
			this.context.health = this.context.midlet.health;
			this.context.bombs = this.context.midlet.bombs;
			this.context.optionMode = this.context.midlet.optionMode;
			this.context.optionInterval = this.context.midlet.optionInterval;
			this.context.homingShots = this.context.midlet.homingShots;
			this.context.spawnCount = this.context.midlet.spawnCount;
		} else {
			this.context.midlet.loadRecord(2);
			this.context.lives++;
		}
	}

	/**
	 * Adds 24 pixels to the bar and forces a repaint; serviceRepaints blocks until paint has run,
	 * so the bar moves while the load holds the update call.
	 */
	private void repaintFrame() {
		this.loadProgress += 24;
		this.context.repaint();
		this.context.serviceRepaints();
	}

	// 绘制HUD（生命数、大招次数、血条、分数、按键提示）
	private void drawHud(Graphics graphics) {
		// One life icon per life, 14 pixels apart from the left edge.
		for (int i2 = 0; i2 < this.context.lives; i2++) {
			graphics.drawImage(this.lifeImage, i2 * 14, 0, 0);
		}
		graphics.drawImage(this.flushNumImage, 2, 17, 0);
		// Bomb count is read as a 14-pixel cell in num01, so 3 bombs copies source x 42 to 56.
		GameUtil.drawImageClipped(graphics, this.num01Image, 35, 17, 0, 14 * this.context.bombs, 0, 14, 15);
		// Row 10 of lifeBar is the full 60-pixel frame; row 0 is then clipped to health pixels on
		// top, so health 30 fills half.
		GameUtil.drawImageClipped(graphics, this.lifeBarImage, 114, 0, 0, 0, 10, 60, 10);
		GameUtil.drawImageClipped(graphics, this.lifeBarImage, 114, 0, 0, 0, 0, this.context.health, 10);
		GameUtil.drawNumber(graphics, this.context.score, 114, 12, this.num02Image, false);
		GameUtil.drawImageClipped(graphics, this.buttonsImage, 0, 208, 0, 24, 2, 12, 12);
		graphics.setColor(255, 255, 255);
		// Places the four-character hint against the right edge on the bottom text line.
		graphics.drawString(this.keyHint, 176 - 4 * this.charWidth, 220 - this.lineHeight, 0);
	}

	/**
	 * 按当前状态绘制场景
	 * @param graphics 绘制目标
	 */
	public final void paint(Graphics graphics) {
		graphics.setFont(this.font);
		// Each case draws one whole screen; states 6 and 8 share the play view, and 8 adds the
		// menu on top.
		switch (this.state) {
			case 4:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 220);
				// Both bar images are centred on (88, 110), the centre of the 176 by 220 screen.
				graphics.drawImage(this.scrollBgImage, 88 - this.scrollBgImage.getWidth() / 2, 110 - this.scrollBgImage.getHeight() / 2, 0);
				// Only the leftmost loadProgress pixels of the bar image are copied, so it fills
				// from left to right.
				graphics.drawRegion(this.scrollBarImage, 0, 0, this.loadProgress, this.scrollBarImage.getHeight(), 0, 88 - this.scrollBarImage.getWidth() / 2, 110 - this.scrollBarImage.getHeight() / 2, 0);
				break;
			case 5:
				// Draws source rows 0 to 320-bgOffsetY at y=bgOffsetY and the rest at y=0, so the
				// picture wraps; with offset 100, rows 0 to 219 start at y 100 and rows 220 to 319
				// at y 0.
				GameUtil.drawImageClipped(graphics, this.backgroundImage, -this.bgOffsetX, this.bgOffsetY, 0, 0, 0, 240, 320 - this.bgOffsetY);
				GameUtil.drawImageClipped(graphics, this.backgroundImage, -this.bgOffsetX, 0, 0, 0, 320 - this.bgOffsetY, 240, this.bgOffsetY);
				graphics.setColor(49, 49, 49);
				graphics.fillRect(0, 165, 176, 110);
				graphics.drawImage(this.bustImage, 176, 220, Graphics.BOTTOM | Graphics.RIGHT);
				graphics.setColor(255, 255, 255);
				graphics.drawLine(0, 167, 111, 167);
				// Switches between two 14-pixel frames every 4 frames, since (frameCounter >> 2) %
				// 2 flips after each fourth tick.
				GameUtil.drawImageClipped(graphics, this.pressImage, 96, 173, 0, 14 * ((this.frameCounter >> 2) % 2), 0, 14, 14);
				// Shows at most linesPerPage lines, fewer when the whole text is shorter.
				int lineNum = this.linesPerPage > this.dialogLines.length ? this.dialogLines.length : this.linesPerPage;
				for (int d2 = 0; d2 < lineNum; d2++) {
					graphics.drawString(this.dialogLines[this.dialogScroll + d2], 0, 167 + d2 * this.lineHeight, 0);
				}
				graphics.drawString(new StringBuffer("第").append(this.context.stage).append("关").toString(), 88, 110, Graphics.BASELINE | Graphics.HCENTER);
				break;
			case 6:
				GameUtil.drawImageClipped(graphics, this.backgroundImage, -this.bgOffsetX, this.bgOffsetY, 0, 0, 0, 240, 320 - this.bgOffsetY);
				GameUtil.drawImageClipped(graphics, this.backgroundImage, -this.bgOffsetX, 0, 0, 0, 320 - this.bgOffsetY, 240, this.bgOffsetY);
				drawSprites(graphics);
				this.player.paint(graphics);
				drawHud(graphics);
				break;
			case 7:
				graphics.setColor(0);
				graphics.fillRect(0, 0, this.fadeWidth, 220);
				graphics.fillRect(176 - this.fadeWidth, 0, this.fadeWidth, 220);
				break;
			case 8:
				GameUtil.drawImageClipped(graphics, this.backgroundImage, -this.bgOffsetX, this.bgOffsetY, 0, 0, 0, 240, 320 - this.bgOffsetY);
				GameUtil.drawImageClipped(graphics, this.backgroundImage, -this.bgOffsetX, 0, 0, 0, 320 - this.bgOffsetY, 240, this.bgOffsetY);
				drawSprites(graphics);
				this.player.paint(graphics);
				drawHud(graphics);
				// Pause panel is 8 characters wide and 10 lines tall around the screen centre,
				// inset 3 pixels inside the corner tiles.
				GameUtil.drawTiled(graphics, this.bgImage, 88 - (this.charWidth << 2) + 3, 110 - this.lineHeight * 5 + 3, (this.charWidth << 3) - 6, this.lineHeight * 10 - 6);
				graphics.setColor(255, 255, 255);
				graphics.drawRect(88 - (this.charWidth << 2) + 3, 110 - this.lineHeight * 5 + 3, (this.charWidth << 3) - 7, this.lineHeight * 10 - 7);
				// The same 22 by 22 corner tile is drawn at the four corners, each with a
				// different transform value.
				GameUtil.drawRegion(graphics, this.frameImage, 0, 0, 22, 22, 0, 88 - (this.charWidth << 2), 110 - this.lineHeight * 5, 0);
				GameUtil.drawRegion(graphics, this.frameImage, 0, 0, 22, 22, 2, 88 + (this.charWidth << 2) - 22, 110 - this.lineHeight * 5, 0);
				GameUtil.drawRegion(graphics, this.frameImage, 0, 0, 22, 22, 1, 88 - (this.charWidth << 2), 110 + this.lineHeight * 5 - 22, 0);
				GameUtil.drawRegion(graphics, this.frameImage, 0, 0, 22, 22, 3, 88 + (this.charWidth << 2) - 22, 110 + this.lineHeight * 5 - 22, 0);
				// Row 0 takes label 4 when music is off, so the toggle row names the change it
				// would make; the selected row is drawn red.
				for (int y = 0; y < 4; y++) {
					int n = y;
					if (y == 0 && !this.context.midlet.musicOn) {
						n = 4;
					}
					if (y == this.menuCursor) {
						graphics.setColor(255, 0, 0);
					} else {
						graphics.setColor(255, 255, 255);
					}
					graphics.drawString(this.menuItems[n], 88, y * this.font.getHeight() + 110 - 4 * this.lineHeight + 6, Graphics.TOP | Graphics.HCENTER);
				}
				if (this.confirmOpen) {
					GameUtil.drawTiled(graphics, this.bgImage, 88 - this.charWidth * 5 + 3, 110 - (this.lineHeight << 1) + 3, this.charWidth * 10 - 6, (this.lineHeight << 2) - 6);
					graphics.setColor(255, 255, 255);
					graphics.drawRect(88 - this.charWidth * 5 + 3, 110 - (this.lineHeight << 1) + 3, this.charWidth * 10 - 7, (this.lineHeight << 2) - 7);
					GameUtil.drawRegion(graphics, this.frameImage, 0, 0, 22, 22, 0, 88 - this.charWidth * 5, 110 - (this.lineHeight << 1), 0);
					GameUtil.drawRegion(graphics, this.frameImage, 0, 0, 22, 22, 2, 88 + this.charWidth * 5 - 22, 110 - (this.lineHeight << 1), 0);
					GameUtil.drawRegion(graphics, this.frameImage, 0, 0, 22, 22, 1, 88 - this.charWidth * 5, 110 + (this.lineHeight << 1) - 22, 0);
					GameUtil.drawRegion(graphics, this.frameImage, 0, 0, 22, 22, 3, 88 + this.charWidth * 5 - 22, 110 + (this.lineHeight << 1) - 22, 0);
					// Shift binds looser than subtraction in Java, so this is (176 - 5 chars) / 2,
					// which centres five characters.
					graphics.drawString("确定保存？", 176 - this.charWidth * 5 >> 1, 220 - this.lineHeight >> 1, 0);
					graphics.drawString("确定", 88 - this.charWidth * 5 + 11, 220 + this.lineHeight >> 1, 0);
					graphics.drawString("取消", 88 + (this.charWidth << 2) - 22, 220 + this.lineHeight >> 1, 0);
				}
				// Counted down in paint, so after a save the message lasts ten painted frames.
				if (this.savedFlashTimer > 0) {
					graphics.setColor(0, 255, 0);
					graphics.drawString("保存成功", 88, 5 * this.font.getHeight() + 110 - 4 * this.lineHeight + 6, Graphics.TOP | Graphics.HCENTER);
					this.savedFlashTimer--;
				}
				break;
			case 9:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 220);
				graphics.setColor(255, 255, 255);
				// Centres seven wide characters horizontally and one text line vertically.
				graphics.drawString("是否确定退出？", 176 - this.wideCharWidth * 7 >> 1, 220 - this.fontHeight >> 1, 0);
				graphics.drawString("确定", 0, 220 - this.lineHeight, 0);
				graphics.drawString("返回", 176 - 2 * this.charWidth, 220 - this.lineHeight, 0);
				break;
			case 10:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 220);
				graphics.setColor(255, 255, 255);
				graphics.drawString("游戏失败！", 176 - 5 * this.wideCharWidth >> 1, 110, 0);
				graphics.drawString("退出", 176 - 2 * this.wideCharWidth, 220 - this.fontHeight, 0);
				break;
			case 11:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 220);
				graphics.setColor(255, 255, 255);
				graphics.drawString("是否保存进度？", 176 - 7 * this.wideCharWidth >> 1, 220 - this.fontHeight >> 1, 0);
				graphics.drawString("是", 0, 220 - this.fontHeight, 0);
				graphics.drawString("否", 176 - this.wideCharWidth, 220 - this.fontHeight, 0);
				break;
			case 12:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 220);
				graphics.setColor(255, 255, 255);
				graphics.drawString("恭喜你完成", 176 - 5 * this.wideCharWidth >> 1, 220 - this.fontHeight >> 1, 0);
				graphics.drawString("全部关卡", 176 - 4 * this.wideCharWidth >> 1, 220 + this.fontHeight >> 1, 0);
				graphics.drawString("按任意键返回", 176 - 6 * this.wideCharWidth >> 1, 220 + 3 * this.fontHeight >> 1, 0);
				break;
		}
	}

	/**
	 * 释放方法
	 * 停止背景音乐，将本场景的图片、对象与集合引用置为null，并请求垃圾回收
	 */
	public final void release() {
		this.dialogLines = null;
		this.menuItems = null;
		this.factory = null;
		if (this.sound != null) {
			this.sound.stopTrack(1);
			this.sound = null;
		}
		this.lifeImage = null;
		this.num01Image = null;
		this.num02Image = null;
		this.flushNumImage = null;
		this.lifeBarImage = null;
		this.bustImage = null;
		this.pressImage = null;
		this.scrollBarImage = null;
		this.scrollBgImage = null;
		this.frameImage = null;
		this.buttonsImage = null;
		this.bgImage = null;
		this.player = null;
		this.enemyTmp = null;
		this.bulletTmp = null;
		this.bulletTmp2 = null;
		this.itemTmp = null;
		this.stageText = null;
		this.stageParams = null;
		this.backgroundImage = null;
		this.playerBullets = null;
		this.enemies = null;
		this.enemyBullets = null;
		this.items = null;
		this.effects = null;
		System.gc();
	}

	/**
	 * 每帧逻辑：先处理按键，再推进当前状态
	 */
	public final void update() {
		switch (this.state) {
			case 5:
				if (GameScreen.anyPressed()) {
					// Each press scrolls one line until the last page is shown; with 5 lines and 3
					// per page, presses at scroll 0 and 1 scroll, and the press at 2 starts play.
					if (this.dialogScroll < this.dialogLines.length - this.linesPerPage) {
						this.dialogScroll++;
					} else {
						// The first record's count was parsed during the load, so starting 20
						// below it makes the first spawn arrive 20 play frames later.
						this.frameCounter = this.context.spawnCount - 20;
						this.state++;
						// Play never draws the portrait or the dialog, so both are released here.
						this.bustImage = null;
						this.dialogLines = null;
					}
				}
				break;
			case 6:
				// Key 16 opens the pause menu with row 2 selected; the labels are built only the
				// first time.
				if (GameScreen.isPressed(16)) {
					this.state = 8;
					this.menuCursor = 2;
					if (this.menuItems == null) {
						this.menuItems = new String[]{"关闭背景音", "继续玩游戏", "返回主菜单", "存游戏进度", "开启背景音"};
					}
				} else if (GameScreen.isPressed(128) && this.context.bombs > 0 && !this.cooldownActive) {
					// Lays shots on a diagonal 20 pixels apart to the right from the player's x,
					// starting at y 270; with player.x 88 that gives x 88 to 208, seven shots.
					for (int i = this.player.x, j = 270; i < 220; i += 20, j += 20) {
						this.bulletTmp = this.factory.createShot(this, 0);
						this.bulletTmp.place(i, j);
						this.bulletTmp.aimDirection(7, 10);
						// Each bomb shot also gets an explosion effect 30 pixels below it.
						this.factory.createExplosion(this, 0).place(i, j + 30, 10);
					}
					// Second diagonal goes left from player.x - 20 at y 290 and stops once x
					// reaches -12; from x 88 that is x 68, 48, 28 and 8.
					for (int i = this.player.x - 20, j = 290; i > -12; i -= 20, j += 20) {
						this.bulletTmp = this.factory.createShot(this, 0);
						this.bulletTmp.place(i, j);
						this.bulletTmp.aimDirection(7, 10);
						this.factory.createExplosion(this, 0).place(i, j + 30, 10);
					}
					this.context.bombs--;
					this.cooldownActive = true;
					this.cooldownEnd = this.frameCounter + 50;
				}
				break;
			case 8:
				// While the confirm box is open, key 16 saves slot 2 and starts the ten-frame
				// message, and key 32 just closes the box.
				if (this.confirmOpen && GameScreen.isPressed(16)) {
					this.context.midlet.saveRecord(2);
					this.savedFlashTimer = 10;
					this.confirmOpen = false;
				} else if (this.confirmOpen && GameScreen.isPressed(32)) {
					this.confirmOpen = false;
				} else if (!GameScreen.isPressed(8) && !GameScreen.isPressed(2)) {
					if (GameScreen.isPressed(4) || GameScreen.isPressed(1)) {
						this.menuCursor--;
						if (this.menuCursor < 0) {
							this.menuCursor = 3;
						}
						while (this.menuDisabled[this.menuCursor] == 1) {
							this.menuCursor--;
							if (this.menuCursor < 0) {
								this.menuCursor = 3;
							}
						}
					} else if (GameScreen.isPressed(64) || GameScreen.isPressed(16)) {
						switch (this.menuCursor) {
							case 0:
								if (this.context.midlet.musicOn) {
									this.context.midlet.musicOn = false;
									this.sound.stopTrack(1);
								} else {
									this.context.midlet.musicOn = true;
									this.sound.playTrack(1);
								}
								break;
							case 1:
								this.state = 6;
								// -1 cancels any save message still showing, because paint only
								// draws it while the value is above 0.
								this.savedFlashTimer = -1;
								break;
							case 2:
								this.state = 9;
								break;
							case 3:
								this.confirmOpen = true;
								break;
						}
					} else if (GameScreen.isPressed(32)) {
						this.state = 6;
						this.savedFlashTimer = -1;
					}
				} else {
					this.menuCursor++;
					if (this.menuCursor > 3) {
						this.menuCursor = 0;
					}
					while (this.menuDisabled[this.menuCursor] == 1) {
						this.menuCursor++;
						if (this.menuCursor > 3) {
							this.menuCursor = 0;
						}
					}
				}
				break;
			case 9:
				// Confirming exit goes on to the save question; key 32 goes back to the pause
				// menu.
				if (GameScreen.isPressed(64) || GameScreen.isPressed(16)) {
					this.state = 11;
				} else if (GameScreen.isPressed(32)) {
					this.state = 8;
				}
				break;
			case 10:
				if (GameScreen.isPressed(32)) {
					// Asks the GameScreen to switch to scene 2 and records the score.
					this.context.pendingScene = 2;
					this.context.midlet.insertScore();
				}
				break;
			case 11:
				// Both answers leave for scene 2; only key 16 saves slot 2 first.
				if (GameScreen.isPressed(16)) {
					this.context.pendingScene = 2;
					this.context.midlet.saveRecord(2);
				} else if (GameScreen.isPressed(32)) {
					this.context.pendingScene = 2;
				}
				break;
			case 12:
				if (GameScreen.anyPressed()) {
					this.context.pendingScene = 2;
					this.context.midlet.insertScore();
				}
				break;
		}
		switch (this.state) {
			case 0:
				this.state = 4;
				break;
			case 4:
				// Drops the previous stage's dialog, background, text and records and runs gc
				// before the new stage's resources are loaded.
				this.dialogLines = null;
				this.backgroundImage = null;
				this.stageText = null;
				this.menuItems = null;
				this.enemyTmp = null;
				this.bulletTmp = null;
				this.bulletTmp2 = null;
				this.itemTmp = null;
				this.stageParams = null;
				System.gc();
				this.loadProgress = 0;
				repaintFrame();
				// The five object Vectors, the factory and the record array are created only on
				// the first load and reused afterwards.
				if (this.playerBullets == null) {
					this.playerBullets = new Vector();
				}
				if (this.enemies == null) {
					this.enemies = new Vector();
				}
				if (this.enemyBullets == null) {
					this.enemyBullets = new Vector();
				}
				if (this.items == null) {
					this.items = new Vector();
				}
				if (this.effects == null) {
					this.effects = new Vector();
				}
				repaintFrame();
				if (this.factory == null) {
					this.factory = new SpriteFactory();
				}
				repaintFrame();
				if (this.stageParams == null) {
					this.stageParams = new int[9];
				}
				// Per-stage counters start again from zero for every stage, including a stage
				// resumed from a save.
				this.frameCounter = 0;
				this.attackDelay = 8;
				this.bgOffsetY = 0;
				this.bgOffsetX = 0;
				this.dialogScroll = 0;
				this.fadeWidth = 0;
				this.cooldownActive = false;
				this.allSpawned = false;
				repaintFrame();
				StageScene scene = this;
				String text = GameUtil.readTextResource("/tt.txt");
				// Dialog text is the "@strInfoN=" section of /tt.txt up to the next "@@", with N
				// cycling 1 to 4; stage 6 reads @strInfo2.
				int info1 = text.indexOf(new StringBuffer("@strInfo").append((scene.context.stage - 1) % 4 + 1).append("=").toString());
				int info2 = text.indexOf("=", info1);
				int info3 = text.indexOf("@@", info2);
				// Wrapped to 96 pixels, the width of the text band left of the portrait.
				scene.dialogLines = GameUtil.wrapText(text.substring(info2 + 1, info3), scene.font, 96);
				if (scene.lifeImage == null) {
					scene.lifeImage = GameUtil.loadImageOnce(scene.lifeImage, "/life.png");
				}
				if (scene.num01Image == null) {
					scene.num01Image = GameUtil.loadImageOnce(scene.num01Image, "/num01.png");
				}
				if (scene.num02Image == null) {
					scene.num02Image = GameUtil.loadImageOnce(scene.num02Image, "/num02.png");
				}
				if (scene.flushNumImage == null) {
					scene.flushNumImage = GameUtil.loadImageOnce(scene.flushNumImage, "/flushNum.png");
				}
				if (scene.lifeBarImage == null) {
					scene.lifeBarImage = GameUtil.loadImageOnce(scene.lifeBarImage, "/lifeBar.png");
				}
				if (scene.bustImage == null) {
					scene.bustImage = GameUtil.loadImageOnce(scene.bustImage, "/bust.png");
				}
				if (scene.pressImage == null) {
					scene.pressImage = GameUtil.loadImageOnce(scene.pressImage, "/press.png");
				}
				if (scene.buttonsImage == null) {
					scene.buttonsImage = GameUtil.loadImageOnce(scene.buttonsImage, "/buttons.png");
				}
				// Background image cycles through three files; stage 4 uses back1.
				scene.backgroundImage = GameUtil.loadImage(new StringBuffer("/back").append((scene.context.stage - 1) % 3 + 1).append(".png").toString());
				// How far the background can pan; a 240-pixel-wide image gives 64.
				scene.bgMaxOffset = scene.backgroundImage.getWidth() - 176;
				// The player and its two animation atlases are built once and kept for later
				// stages.
				if (scene.player == null) {
					StageScene stageScene = scene;
					SpriteAtlas playerAtlas = new SpriteAtlas("/player.ani");
					SpriteAtlas sonAtlas = new SpriteAtlas("/son.ani");
					scene.player = new Player2(playerAtlas, sonAtlas, stageScene);
				}
				repaintFrame();
				// Reads the first spawn record, starting from the record named by the current
				// spawnCount.
				loadStage();
				repaintFrame();
				if (this.sound == null) {
					this.sound = SoundManager.getInstance();
				}
				// Moves on to the dialog state; music starts only if the player left it on.
				this.state++;
				if (this.context.midlet.musicOn) {
					this.sound.playTrack(1);
				}
				System.gc();
				break;
			case 5:
				// The dialog screen keeps scrolling the background and allows panning, so
				// frameCounter also drives the blinking key icon.
				this.frameCounter++;
				this.bgOffsetY++;
				if (this.bgOffsetY > 320) {
					this.bgOffsetY = 1;
				}
				// Key 8 pans right and takes priority over key 4 when both are down; both stop at
				// the edges.
				if (GameScreen.isHeld(8) || GameScreen.isPressed(8)) {
					if (this.bgOffsetX < this.bgMaxOffset) {
						this.bgOffsetX += 2;
					}
				} else if ((GameScreen.isHeld(4) || GameScreen.isPressed(4)) && this.bgOffsetX > 0) {
					this.bgOffsetX -= 2;
				}
				break;
			case 6:
				this.frameCounter++;
				this.bgOffsetY++;
				if (this.bgOffsetY > 320) {
					this.bgOffsetY = 1;
				}
				if (GameScreen.isHeld(8) || GameScreen.isPressed(8)) {
					if (this.bgOffsetX < this.bgMaxOffset) {
						this.bgOffsetX += 2;
					}
				} else if ((GameScreen.isHeld(4) || GameScreen.isPressed(4)) && this.bgOffsetX > 0) {
					this.bgOffsetX -= 2;
				}
				// The player moves before firing, so new shots start from the position for this
				// frame.
				this.player.update();
				// Fires every sixth frame; the case key is gunType * 4 + gunLevel, so type 1 level
				// 1 gives 5 (one shot) and type 2 level 4 gives 12 (five shots); other values fire
				// nothing.
				if (this.frameCounter % 6 == 0) {
					switch ((this.context.gunType << 2) + this.context.gunLevel) {
						case 5:
							fireShot(1, 7, this.attackDelay, this.player, 0, 0);
							break;
						case 6:
							fireShot(1, 7, this.attackDelay, this.player, -5, 0);
							fireShot(1, 7, this.attackDelay, this.player, 5, 0);
							break;
						case 7:
							// Directions 25 and 26 flank the centre direction 7 to make a
							// three-way spread.
							fireShot(1, 25, this.attackDelay, this.player, 0, 0);
							fireShot(1, 7, this.attackDelay, this.player, 0, 0);
							fireShot(1, 26, this.attackDelay, this.player, 0, 0);
							break;
						case 8:
							fireShot(1, 6, this.attackDelay, this.player, 0, 0);
							fireShot(1, 25, this.attackDelay, this.player, 0, 0);
							fireShot(1, 7, this.attackDelay, this.player, 0, 0);
							fireShot(1, 26, this.attackDelay, this.player, 0, 0);
							fireShot(1, 8, this.attackDelay, this.player, 0, 0);
							break;
						case 9:
							fireShot(2, 7, this.attackDelay, this.player, 0, 0);
							break;
						case 10:
							fireShot(2, 7, this.attackDelay, this.player, -5, 0);
							fireShot(2, 7, this.attackDelay, this.player, 5, 0);
							break;
						case 11:
							// Three shots in an arrow shape: left, raised centre and right, 8
							// pixels apart.
							fireShot(2, 7, this.attackDelay, this.player, -8, 0);
							fireShot(2, 7, this.attackDelay, this.player, 0, -8);
							fireShot(2, 7, this.attackDelay, this.player, 8, 0);
							break;
						case 12:
							fireShot(2, 7, this.attackDelay, this.player, -16, 0);
							fireShot(2, 7, this.attackDelay, this.player, -8, -8);
							fireShot(2, 7, this.attackDelay, this.player, 0, -16);
							fireShot(2, 7, this.attackDelay, this.player, 8, -8);
							fireShot(2, 7, this.attackDelay, this.player, 16, 0);
							break;
					}
				}
				// Spawn, move, collide, then prune, so anything deactivated this frame is gone
				// before the next paint.
				spawnStageObjects();
				tickObjects();
				resolveCollisions();
				pruneDeadObjects();
				// The stage counts as cleared only after the last record has spawned and no enemy
				// or enemy bullet is left.
				if (this.allSpawned && this.enemies.size() == 0 && this.enemyBullets.size() == 0) {
					this.endDelay = 100;
					this.clearPending = true;
					this.allSpawned = false;
				}
				if (this.clearPending) {
					if (this.endDelay <= 0) {
						this.state = 7;
						this.clearPending = false;
						// Returns at once so the cooldown and respawn checks do not run on the
						// switching frame.
						return;
					} else {
						this.endDelay--;
					}
				}
				if (this.cooldownEnd == this.frameCounter) {
					this.cooldownActive = false;
				}
				// A lost player respawns at the cost of one life; with none left the game-over
				// state follows.
				if (this.player != null && !this.player.active && this.context.lives > 0) {
					this.player.spawn();
					this.context.lives--;
				}
				if (this.player != null && !this.player.active && this.context.lives == 0) {
					this.state = 10;
				}
				break;
			case 7:
				// Adds 10 pixels per frame and repaints at once, so the bands meet after 9 frames
				// (90 >= 88).
				this.fadeWidth += 10;
				this.context.repaint();
				this.context.serviceRepaints();
				if (this.fadeWidth >= 88) {
					// newGame makes a later reset copy start values, and spawnCount 50 makes the
					// next load begin at the "count=50" record.
					this.context.newGame = true;
					this.context.spawnCount = 50;
					this.context.stage++;
					this.state = 4;
					// After stage 9 the stage number wraps to 1 and the all-clear screen is shown
					// instead of a load.
					if (this.context.stage > 9) {
						this.context.stage = 1;
						this.state = 12;
					}
				}
				break;
		}
	}

	/**
	 * Only flags objects through deactivate and hit; removal happens later in pruneDeadObjects, so
	 * indexes stay valid while these loops run.
	 */
	private void resolveCollisions() {
		// Enemy bullets touch the player only while player.timer is above 80.
		if (this.player.timer > 80) {
			for (int num = this.enemyBullets.size() - 1; num >= 0; num--) {
				this.bulletTmp = (Shell) this.enemyBullets.elementAt(num);
				if (GameUtil.collides(this.bulletTmp, this.player)) {
					this.bulletTmp.deactivate(false);
					this.player.hit();
				}
			}
		}
		for (int num = this.items.size() - 1; num >= 0; num--) {
			this.itemTmp = (Bonus) this.items.elementAt(num);
			if (GameUtil.collides(this.itemTmp, this.player)) {
				this.itemTmp.deactivate(false);
				// The item's frame tells the player which pickup was taken.
				this.player.pickUp(this.itemTmp.frame);
			}
		}
		for (int num = this.playerBullets.size() - 1; num >= 0; num--) {
			this.bulletTmp = (Shell) this.playerBullets.elementAt(num);
			// Type 0 shots cancel enemy bullets they touch and stay alive.
			if (this.bulletTmp.type == 0) {
				for (int num2 = this.enemyBullets.size() - 1; num2 >= 0; num2--) {
					this.bulletTmp2 = (Shell) this.enemyBullets.elementAt(num2);
					if (GameUtil.collides(this.bulletTmp2, this.bulletTmp)) {
						this.bulletTmp2.deactivate(false);
					}
				}
			}
			for (int num2 = this.enemies.size() - 1; num2 >= 0; num2--) {
				this.enemyTmp = (Enemy) this.enemies.elementAt(num2);
				if (GameUtil.collides(this.bulletTmp, this.enemyTmp)) {
					this.enemyTmp.hit(this.bulletTmp.damage);
					// Other shot types vanish on their first hit; a type 0 shot stays alive but
					// has its damage set to 0, so after its first hit it passes through without
					// harm.
					if (this.bulletTmp.type != 0) {
						this.bulletTmp.deactivate(false);
					} else {
						this.bulletTmp.damage = 0;
					}
				}
			}
		}
		for (int num = this.enemies.size() - 1; num >= 0; num--) {
			this.enemyTmp = (Enemy) this.enemies.elementAt(num);
			if (GameUtil.collides(this.player, this.enemyTmp)) {
				// Touching an enemy deals 4 damage to it and one hit to the player.
				this.enemyTmp.hit(4);
				this.player.hit();
			}
		}
	}

	/**
	 * 装载关卡配置
	 * 读取"/stageN.txt"，从当前count=位置解析第一条敌人生成记录
	 */
	private void loadStage() {
		// Stage files cycle through four like the dialog; a record is "count=C;" followed by nine
		// integers and one true/false field, each ending with ';'.
		this.stageText = GameUtil.readTextResource(new StringBuffer("/stage").append((this.context.stage - 1) % 4 + 1).append(".txt").toString());
		this.stageEnd = this.stageText.lastIndexOf(42);
		// Locates the record for the current spawnCount; the +6 then skips the six characters of
		// "count=".
		this.parseStart = this.stageText.indexOf(new StringBuffer("count=").append(this.context.spawnCount).toString());
		this.parseEnd = this.stageText.indexOf(";", this.parseStart);
		this.context.spawnCount = Integer.parseInt(this.stageText.substring(this.parseStart + 6, this.parseEnd));
		this.parseStart = this.parseEnd + 1;
		for (int num = 0; num < this.stageParams.length; num++) {
			this.parseEnd = this.stageText.indexOf(";", this.parseStart);
			this.stageParams[num] = Integer.parseInt(this.stageText.substring(this.parseStart, this.parseEnd));
			this.parseStart = this.parseEnd + 1;
		}
		this.parseEnd = this.stageText.indexOf(";", this.parseStart);
		this.dropsBonus = "true".equals(this.stageText.substring(this.parseStart, this.parseEnd));
	}

	// 按关卡数据生成本帧应出现的敌人，并解析下一条记录；数据读完时标记关卡结束
	private void spawnStageObjects() {
		while (this.frameCounter == this.context.spawnCount) {
			int type = this.stageParams[0];
			int spawnX = this.stageParams[1];
			int spawnY = this.stageParams[2];
			int ang = this.stageParams[3];
			int behavior = this.stageParams[4];
			int speed = this.stageParams[5];
			int firePattern = this.stageParams[6];
			int health = this.stageParams[7];
			int animIndex = this.stageParams[8];
			Enemy enemy = this.factory.createEnemy(this, type);
			// Converts record coordinates from 240 by 320 space to the 176 by 220 screen; (120,
			// 160) becomes (88, 110).
			enemy.place(spawnX * 176 / 240, spawnY * 220 / 320);
			enemy.angleIndex = ang;
			enemy.behavior = behavior;
			// Speeds above 2 are reduced by 2, so 5 becomes 3, while 1 and 2 stay as they are.
			enemy.speed = speed > 2 ? speed - 2 : speed;
			enemy.firePattern = firePattern;
			enemy.dropsBonus = this.dropsBonus;
			enemy.health = health;
			enemy.animIndex = animIndex;
			enemy.setDirection();
			this.parseStart = this.parseEnd + 1;
			// Past the last '*' no records remain; lowering spawnCount below the current frame
			// ends the loop, and no later frame matches it again.
			if (this.parseStart >= this.stageEnd) {
				this.allSpawned = true;
				this.context.spawnCount--;
				return;
			}
			// Reads the next record the same way loadStage does, ready for its count.
			this.parseStart = this.stageText.indexOf("count=", this.parseStart);
			this.parseEnd = this.stageText.indexOf(";", this.parseStart);
			this.context.spawnCount = Integer.parseInt(this.stageText.substring(this.parseStart + 6, this.parseEnd));
			this.parseStart = this.parseEnd + 1;
			for (int num = 0; num < this.stageParams.length; num++) {
				this.parseEnd = this.stageText.indexOf(";", this.parseStart);
				this.stageParams[num] = Integer.parseInt(this.stageText.substring(this.parseStart, this.parseEnd));
				this.parseStart = this.parseEnd + 1;
			}
			this.parseEnd = this.stageText.indexOf(";", this.parseStart);
			this.dropsBonus = "true".equals(this.stageText.substring(this.parseStart, this.parseEnd));
		}
	}

	/**
	 * dirX is a direction index; 0 aims at the player's current position instead, and speed here
	 * is the shared attackDelay.
	 */
	private void fireShot(int shotType, int dirX, int speed, MapObject from, int offsetX, int offsetY) {
		this.bulletTmp = this.factory.createShot(this, shotType);
		this.bulletTmp.place(from.x + offsetX, from.y + offsetY);
		if (dirX == 0) {
			this.bulletTmp.launchAt(this.player.x, this.player.y, speed);
		} else {
			this.bulletTmp.aimDirection(dirX, speed);
		}
	}

	// 在指定位置发射子弹；方向为0时朝玩家当前位置发射
	public final void spawnBullet(int sequence, int dirX, int extra, int x, int y) {
		// Always shot type 6 at speed 7, with sequence set before the shot is placed.
		this.bulletTmp = this.factory.createShot(this, 6);
		this.bulletTmp.sequence = sequence;
		this.bulletTmp.place(x, y);
		if (dirX == 0) {
			this.bulletTmp.launchAt(this.player.x, this.player.y, 7);
		} else {
			this.bulletTmp.aimDirection(dirX, 7);
		}
	}

	public final void spawnRing() {
		// Twelve shots of type 5 on the odd direction indexes 1 to 23 from the player's position
		// at speed 18; frames cycle 1, 3, 5.
		for (int num = 1; num < 24; num += 2) {
			this.bulletTmp = this.factory.createShot(this, 5);
			this.bulletTmp.place(this.player.x, this.player.y);
			this.bulletTmp.aimDirection(num, 18);
			this.bulletTmp.sequence = 0;
			this.bulletTmp.frame = num % 6;
		}
	}

	// 从各集合中移除已失效的对象
	private void pruneDeadObjects() {
		// Walks backwards so removeElementAt does not shift elements that are still to be checked.
		for (this.loopIndex = this.playerBullets.size() - 1; this.loopIndex >= 0; this.loopIndex--) {
			if (!((MapObject) this.playerBullets.elementAt(this.loopIndex)).active) {
				this.playerBullets.removeElementAt(this.loopIndex);
			}
		}
		for (this.loopIndex = this.enemies.size() - 1; this.loopIndex >= 0; this.loopIndex--) {
			if (!((MapObject) this.enemies.elementAt(this.loopIndex)).active) {
				this.enemies.removeElementAt(this.loopIndex);
			}
		}
		for (this.loopIndex = this.enemyBullets.size() - 1; this.loopIndex >= 0; this.loopIndex--) {
			if (!((MapObject) this.enemyBullets.elementAt(this.loopIndex)).active) {
				this.enemyBullets.removeElementAt(this.loopIndex);
			}
		}
		for (this.loopIndex = this.items.size() - 1; this.loopIndex >= 0; this.loopIndex--) {
			if (!((MapObject) this.items.elementAt(this.loopIndex)).active) {
				this.items.removeElementAt(this.loopIndex);
			}
		}
		for (this.loopIndex = this.effects.size() - 1; this.loopIndex >= 0; this.loopIndex--) {
			if (!((MapObject) this.effects.elementAt(this.loopIndex)).active) {
				this.effects.removeElementAt(this.loopIndex);
			}
		}
	}

	// 绘制所有游戏对象
	private void drawSprites(Graphics graphics) {
		// Draw order runs enemies, player shots, enemy bullets, items, effects, each drawn over
		// the last; paint then adds the player and the HUD.
		for (this.loopIndex = this.enemies.size() - 1; this.loopIndex >= 0; this.loopIndex--) {
			((Enemy) this.enemies.elementAt(this.loopIndex)).paint(graphics);
		}
		this.loopIndex = this.playerBullets.size() - 1;
		while (this.loopIndex >= 0) {
			((Shell) this.playerBullets.elementAt(this.loopIndex)).paint(graphics);
			this.loopIndex--;
		}
		this.loopIndex = this.enemyBullets.size() - 1;
		while (this.loopIndex >= 0) {
			((Shell) this.enemyBullets.elementAt(this.loopIndex)).paint(graphics);
			this.loopIndex--;
		}
		this.loopIndex = this.items.size() - 1;
		while (this.loopIndex >= 0) {
			((Bonus) this.items.elementAt(this.loopIndex)).paint(graphics);
			this.loopIndex--;
		}
		this.loopIndex = this.effects.size() - 1;
		while (this.loopIndex >= 0) {
			((MapObject) this.effects.elementAt(this.loopIndex)).paint(graphics);
			this.loopIndex--;
		}
	}

	// 更新所有游戏对象
	private void tickObjects() {
		// loopIndex is a field shared with drawSprites and pruneDeadObjects, so none of these
		// loops may run while another is still in progress.
		this.loopIndex = this.enemyBullets.size() - 1;
		while (this.loopIndex >= 0) {
			((Shell) this.enemyBullets.elementAt(this.loopIndex)).update();
			this.loopIndex--;
		}
		for (this.loopIndex = this.enemies.size() - 1; this.loopIndex >= 0; this.loopIndex--) {
			((Enemy) this.enemies.elementAt(this.loopIndex)).update();
		}
		this.loopIndex = this.playerBullets.size() - 1;
		while (this.loopIndex >= 0) {
			((Shell) this.playerBullets.elementAt(this.loopIndex)).update();
			this.loopIndex--;
		}
		this.loopIndex = this.items.size() - 1;
		while (this.loopIndex >= 0) {
			((Bonus) this.items.elementAt(this.loopIndex)).update();
			this.loopIndex--;
		}
		this.loopIndex = this.effects.size() - 1;
		while (this.loopIndex >= 0) {
			((MapObject) this.effects.elementAt(this.loopIndex)).update();
			this.loopIndex--;
		}
	}
}
