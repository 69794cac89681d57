/*
 * The MIDlet the host starts: it shows the game canvas and runs its loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
	private GameCanvas canvas;

	protected void startApp() {
		if (this.canvas == null) {
			Input.display = Display.getDisplay(this);
			this.canvas = new GameCanvas();
			new Thread(this.canvas).start();
		}
		Display.getDisplay(this).setCurrent(this.canvas);
	}

	protected void pauseApp() {
		Sprite.stopSound();
	}

	protected void destroyApp(boolean unconditional) {
		this.canvas.running = false;
		Sprite.stopSound();
	}
}
