/*
 * The particle burst of the special attack and of the first boss's death: sparks scattered
 * around a centre, drawn as small squares in the palette that loadParticles takes.
 */
import javax.microedition.lcdui.Graphics;

public final class Fx {
	private static int[] particleX;
	private static int[] particleY;
	private static int[] particleSize;
	private static int[] particleColor;
	private static int count;
	private static int[] palette;

	public static void initParticles() {
		particleX = new int[64];
		particleY = new int[64];
		particleSize = new int[64];
		particleColor = new int[64];
		count = 0;
	}

	public static void loadParticles() {
		palette = new int[] {GameData.menuColors[1], GameData.menuColors[2], GameData.menuColors[3]};
	}

	public static void clear() {
		count = 0;
	}

	/** Scatters count sparks within range of the centre. */
	public static void spawn(int count, int range) {
		for (int i = 0; i < count; i++) {
			spawnParticle(range, range, 2, i);
		}
	}

	/** Adds a spark of the given size somewhere within rangeX, rangeY of the centre, coloured by variant. */
	public static void spawnParticle(int rangeX, int rangeY, int size, int variant) {
		if (particleX == null || count == particleX.length) {
			return;
		}
		particleX[count] = Sprite.randomRange(-rangeX, rangeX);
		particleY[count] = Sprite.randomRange(-rangeY, rangeY);
		particleSize[count] = size;
		particleColor[count] = palette[variant % palette.length];
		count++;
	}

	public static void drawParticles(Graphics g, int centerX, int centerY) {
		for (int i = 0; i < count; i++) {
			g.setColor(particleColor[i]);
			g.fillRect(centerX + particleX[i], centerY + particleY[i], particleSize[i], particleSize[i]);
		}
	}
}
