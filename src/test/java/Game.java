import javax.microedition.lcdui.Display;

/** Starts the real MIDlet once, headless in MicroEmulator, and drives its canvas tick by tick. */
final class Game {
	static GameCanvas canvas;

	static GameCanvas start() throws Exception {
		if (canvas == null) {
			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
			for (int i = 0; i < 100 && canvas == null; i++) {
				Thread.sleep(50);
				Object current = Display.getDisplay(org.microemu.MIDletBridge.getCurrentMIDlet()).getCurrent();
				canvas = current instanceof GameCanvas ? (GameCanvas) current : null;
			}
			canvas.running = false;
			Thread.sleep(200);
		}
		return canvas;
	}

	static void tick(int count) {
		for (int i = 0; i < count; i++) {
			canvas.tick();
		}
	}

	static void press(int bits) {
		Sprite.keyPressed(bits);
		Input.directionPressed(bits);
		canvas.tick();
		Sprite.keyReleased(bits);
	}

	/** Holds keys for count ticks. */
	static void hold(int bits, int count) {
		for (int i = 0; i < count; i++) {
			Sprite.heldKeys |= bits;
			canvas.tick();
		}
		Sprite.keyReleased(bits);
	}

	/** From anywhere, back to the main menu and into level n, playing once the intro is gone. */
	static void play(int level) throws Exception {
		start();
		if (Sprite.currentState != 18) {
			GameScreen.unloadLevel();
			Sprite.currentState = 18;
		}
		GameScreen.init();
		GameScreen.level = level;
		Sprite.options[2] = true;
		GameScreen.handleState(100);
		for (int i = 0; i < 50 && Sprite.currentState == 27; i++) {
			canvas.tick();
		}
		press(16777216);
		tick(2);
	}

	static void place(Actor actor, int x, int y) {
		actor.setPos(x, y);
		actor.setVelocity(0, 0);
	}
}
