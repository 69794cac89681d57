/*
 * The game's canvas: a loop that every 60 ms ticks the current state and paints it. It runs the
 * main menu (state 18), the loading (27), the pause menu (29) and the upgrade screen (44), and
 * hands the level's states (100 to 105) to GameScreen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	private static final String[] MAIN_MENU = {"New game", "Continue"};
	private static final String[] PAUSE_MENU = {"Resume", "Main menu"};
	volatile boolean running = true;
	private int selection;
	/** The saved game, read when the main menu opens; null when there is none. */
	private byte[] save;

	public GameCanvas() {
		setFullScreenMode(true);
		Sprite.softKeyBar = new Sprite(Sprite.getBytes(33555111));
		GameScreen.init();
		enter(18);
	}

	public void run() {
		while (this.running) {
			long start = System.currentTimeMillis();
			synchronized (this) {
				tick();
			}
			repaint();
			serviceRepaints();
			long rest = 60 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 10 ? rest : 10);
			} catch (InterruptedException ex) {
				this.running = false;
			}
		}
	}

	/** One step of the current state; the keys pressed during it are then spent. */
	public void tick() {
		switch (Sprite.currentState) {
			case 18:
				if (choose(MAIN_MENU.length)) {
					if (this.selection == 0 || this.save != null) {
						GameScreen.init();
						Sprite.options[2] = this.selection == 0;
						if (this.selection == 1) {
							GameScreen.level = this.save[0];
							byte[] layout = Sprite.loadRecord(1, 2);
							GameScreen.saveFullState = layout != null && layout[0] == 1;
						}
						Sprite.setCurrentLevel(GameScreen.level);
						GameScreen.handleState(100);
					}
				}
				break;
			case 27:
				GameScreen.handleState(100);
				break;
			case 29:
				if (choose(PAUSE_MENU.length)) {
					if (this.selection == 0) {
						GameScreen.handleState(Sprite.resumeState);
					} else {
						go(18);
					}
				}
				break;
			case 44:
				if (GameScreen.hudPanel.update(GameScreen.player)) {
					if (Sprite.resumeState == 103) {
						GameScreen.nextLevel();
						Sprite.options[2] = false;
						GameScreen.handleState(100);
					} else {
						GameScreen.handleState(101);
					}
				}
				break;
			default:
				int next = GameScreen.updateGame(60);
				if (next != 0) {
					go(next);
				}
				break;
		}
		Sprite.pressedKeys = 0;
		Sprite.dashRequested = false;
	}

	/** Moves to a state that GameUpdate returned. */
	private void go(int state) {
		if (state == 18 || state == 29 || state == 44) {
			if (state == 18) {
				GameScreen.unloadLevel();
			}
			enter(state);
		} else if (state != 27) {
			GameScreen.handleState(state);
		}
	}

	private void enter(int state) {
		Sprite.currentState = state;
		Sprite.initState();
		this.selection = 0;
		this.save = state == 18 ? Sprite.loadRecord(1, 1) : null;
		Sprite.setSoftKeyLabels(1);
	}

	/** Up and down move the menu selection; true when fire or the left soft key picks it. */
	private boolean choose(int count) {
		if (Sprite.isKeyPressed(Input.UP)) {
			this.selection = (this.selection + count - 1) % count;
		} else if (Sprite.isKeyPressed(Input.DOWN)) {
			this.selection = (this.selection + 1) % count;
		}
		return Sprite.isKeyPressed(Input.ATTACK | 16777216);
	}

	protected synchronized void paint(Graphics g) {
		switch (Sprite.currentState) {
			case 18:
				Sprite.clearScreen(g, 0);
				paintMenu(g, MAIN_MENU, this.save != null);
				break;
			case 27:
				Sprite.clearScreen(g, 0);
				if (Sprite.loadingImage != null) {
					Sprite.loadingImage.draw(g, 0, 0);
				}
				g.setColor(0xFFFFFF);
				g.drawRect(38, Sprite.screenHeight / 2, 100, 6);
				g.fillRect(38, Sprite.screenHeight / 2, GameScreen.loadStep, 6);
				break;
			case 29:
				Sprite.clearScreen(g, 0);
				paintMenu(g, PAUSE_MENU, true);
				break;
			case 44:
				GameScreen.hudPanel.paint(g, GameScreen.player);
				break;
			default:
				GameScreen.paint(g);
				Sprite.paintTextBox(g);
				break;
		}
		Sprite.resetClip(g);
		Sprite.paintSoftKeys(g);
	}

	private void paintMenu(Graphics g, String[] items, boolean lastEnabled) {
		int lineHeight = Sprite.titleFont.getHeight() + 6;
		int top = (Sprite.screenHeight - items.length * lineHeight) / 2;
		for (int i = 0; i < items.length; i++) {
			boolean enabled = i < items.length - 1 || lastEnabled;
			g.setColor(i == this.selection ? 0xFFD040 : enabled ? 0xFFFFFF : 0x606060);
			Sprite.titleFont.drawString(g, items[i], Sprite.screenWidth / 2, top + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
		}
	}

	protected synchronized void keyPressed(int keyCode) {
		int bits = keyBits(keyCode);
		Sprite.keyPressed(bits);
		Input.directionPressed(bits);
	}

	protected synchronized void keyReleased(int keyCode) {
		Sprite.keyReleased(keyBits(keyCode));
	}

	/**
	 * The bits of a key: arrows and 2, 4, 6, 8 move, 1, 3, 7, 9 move diagonally, fire attacks, the
	 * soft keys are OK and Menu, star cycles the skill, hash uses it, 0 is back and 5 the cheat.
	 */
	static int keyBits(int keyCode) {
		switch (keyCode) {
			case -1: case KEY_NUM2: return Input.UP;
			case -2: case KEY_NUM8: return Input.DOWN;
			case -3: case KEY_NUM4: return Input.LEFT;
			case -4: case KEY_NUM6: return Input.RIGHT;
			case KEY_NUM1: return Input.UP_LEFT;
			case KEY_NUM3: return Input.UP_RIGHT;
			case KEY_NUM7: return Input.DOWN_LEFT;
			case KEY_NUM9: return Input.DOWN_RIGHT;
			case -5: return Input.ATTACK;
			case -6: return 16777216;
			case -7: return 2097152;
			case KEY_STAR: return 512;
			case KEY_POUND: return 1048576;
			case KEY_NUM0: case -8: return 4194304;
			case KEY_NUM5: return 1024;
			default: return 0;
		}
	}
}
