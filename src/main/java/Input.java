/*
 * Reads the hero's controls from Sprite's key state (directions, diagonals, double taps, the
 * debug cheat), and holds the play helpers that work on numbers alone: angles, path finding,
 * draw order, the light rectangles of the dark level and the screen shake.
 */

import javax.microedition.lcdui.Display;

public final class Input {
	public static final int UP = 1;
	public static final int DOWN = 2;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;
	public static final int UP_LEFT = 32;
	public static final int UP_RIGHT = 64;
	public static final int DOWN_LEFT = 128;
	public static final int DOWN_RIGHT = 256;
	public static final int ATTACK = 32768;
	/** Direction bits in the order of directions 0 up, 1 right, 2 down and 3 left. */
	private static final int[] DIRECTION_KEYS = {UP, RIGHT, DOWN, LEFT};
	private static final int DOUBLE_TAP_TIME = 300;

	/** Time since each direction was last pressed, which the hero's update advances. */
	public static long[] keyTimers = {DOUBLE_TAP_TIME, DOUBLE_TAP_TIME, DOUBLE_TAP_TIME, DOUBLE_TAP_TIME};
	private static long[] tapGaps = {DOUBLE_TAP_TIME, DOUBLE_TAP_TIME, DOUBLE_TAP_TIME, DOUBLE_TAP_TIME};
	private static byte lastDirection = 2;
	private static int cheatMode;
	public static Display display;

	public static boolean shaking;
	public static int shakeTimer;
	public static int shakeDuration;
	public static int shakeInterval;
	public static int shakeOffset;
	public static int shakeAmplitude;

	/** Records a press of the direction keys in bits for the double tap, and asks for a dash on one. */
	public static void directionPressed(int bits) {
		for (byte dir = 0; dir < 4; dir++) {
			if ((bits & DIRECTION_KEYS[dir]) != 0) {
				tapGaps[dir] = keyTimers[dir];
				keyTimers[dir] = 0;
				lastDirection = dir;
				Sprite.dashRequested |= tapGaps[dir] < DOUBLE_TAP_TIME;
			}
		}
	}

	/** The one direction held alone: 0 up, 1 right, 2 down, 3 left, or -1. */
	public static int getDirection() {
		int held = Sprite.heldKeys & (UP | DOWN | LEFT | RIGHT | UP_LEFT | UP_RIGHT | DOWN_LEFT | DOWN_RIGHT);
		for (int dir = 0; dir < 4; dir++) {
			if (held == DIRECTION_KEYS[dir]) {
				return dir;
			}
		}
		return -1;
	}

	/**
	 * The diagonal held, coded for the facing: 4 up-left, 5 up-right, 6 down-left and 7 down-right
	 * while facing up or down, 8, 9, 10 and 11 for the same while facing left or right; or -1.
	 */
	public static int getDiagonal(int facing) {
		int held = Sprite.heldKeys;
		int code;
		if ((held & UP_LEFT) != 0 || (held & (UP | LEFT)) == (UP | LEFT)) {
			code = 4;
		} else if ((held & UP_RIGHT) != 0 || (held & (UP | RIGHT)) == (UP | RIGHT)) {
			code = 5;
		} else if ((held & DOWN_LEFT) != 0 || (held & (DOWN | LEFT)) == (DOWN | LEFT)) {
			code = 6;
		} else if ((held & DOWN_RIGHT) != 0 || (held & (DOWN | RIGHT)) == (DOWN | RIGHT)) {
			code = 7;
		} else {
			return -1;
		}
		return facing == 1 || facing == 3 ? code + 4 : code;
	}

	public static boolean isMoveHeld() {
		return getDirection() != -1 || getDiagonal(0) != -1;
	}

	public static byte getLastDirection() {
		return lastDirection;
	}

	/** True when the direction flagged true was pressed this tick, soon after its last press. */
	public static boolean isDoubleTap(boolean left, boolean right, boolean up, boolean down) {
		int dir = up ? 0 : right ? 1 : down ? 2 : left ? 3 : -1;
		return dir != -1 && Sprite.isKeyPressed(DIRECTION_KEYS[dir]) && tapGaps[dir] < DOUBLE_TAP_TIME;
	}

	public static boolean isAttackPressed() {
		return Sprite.isKeyPressed(ATTACK);
	}

	/** 0 plays normally, 2 walks through walls at double speed, 3 takes no damage and spends no mana. */
	public static int getCheatMode() {
		return cheatMode;
	}

	public static void toggleCheat() {
		cheatMode = (cheatMode + 1) % 4;
	}

	/** Vibrates for units of 50 ms through the host's display. */
	public static void vibrate(int units) {
		if (display != null) {
			display.vibrate(units * 50);
		}
	}

	/** The direction from x2, y2 to x1, y1 in degrees. */
	public static int angleBetween(int x1, int y1, int x2, int y2) {
		return Sprite.angleOf(x1 - x2, y1 - y2);
	}

	/** Which of 24 sectors of 15 degrees an angle lies in, counted clockwise from straight up. */
	public static int angleSector(int angle) {
		return ((angle + 90) % 360 + 360) % 360 / 15;
	}

	/**
	 * Breadth-first search over 16 pixel tiles from the start to the goal; returns the rows and
	 * columns of the way, start and goal included, as row, column pairs, or null.
	 */
	public static int[] findPath(int startRow, int startCol, int goalRow, int goalCol) {
		int rows = GameScreen.mapHeight;
		int cols = GameScreen.mapWidth;
		if (goalRow < 0 || goalCol < 0 || goalRow >= rows || goalCol >= cols
				|| startRow < 0 || startCol < 0 || startRow >= rows || startCol >= cols) {
			return null;
		}
		int[] from = new int[rows * cols];
		for (int i = 0; i < from.length; i++) {
			from[i] = -1;
		}
		int[] queue = new int[rows * cols];
		int head = 0;
		int tail = 0;
		int start = startRow * cols + startCol;
		int goal = goalRow * cols + goalCol;
		from[start] = start;
		queue[tail++] = start;
		while (head < tail && from[goal] == -1) {
			int cell = queue[head++];
			for (int dir = 0; dir < 4; dir++) {
				int row = cell / cols + (dir == 0 ? -1 : dir == 2 ? 1 : 0);
				int col = cell % cols + (dir == 3 ? -1 : dir == 1 ? 1 : 0);
				int next = row * cols + col;
				if (row >= 0 && col >= 0 && row < rows && col < cols && from[next] == -1
						&& GameScreen.isWalkable(true, col, row, 16)) {
					from[next] = cell;
					queue[tail++] = next;
				}
			}
		}
		if (from[goal] == -1) {
			return null;
		}
		int length = 1;
		for (int cell = goal; cell != start; cell = from[cell]) {
			length++;
		}
		int[] path = new int[length << 1];
		for (int cell = goal, i = length - 1; i >= 0; cell = from[cell], i--) {
			path[i << 1] = cell / cols;
			path[(i << 1) + 1] = cell % cols;
		}
		return path;
	}

	/** Gives a map actor the way it was placed with, as row, column byte pairs. */
	public static void setPath(Actor actor, byte[] path) {
		if (path.length == 0) {
			return;
		}
		actor.path = new int[path.length];
		for (int i = 0; i < path.length; i++) {
			actor.path[i] = path[i] & 0xFF;
		}
	}

	/** Sorts order[0..last] so objects draw by layer and then from the top of the map down. */
	public static void sortByDepth(int[] order, int last) {
		for (int i = 1; i <= last; i++) {
			int index = order[i];
			int j = i - 1;
			while (j >= 0 && depth(order[j]) > depth(index)) {
				order[j + 1] = order[j];
				j--;
			}
			order[j + 1] = index;
		}
	}

	private static int depth(int index) {
		Companion object = GameScreen.objects[index];
		if (object == null) {
			return Integer.MAX_VALUE;
		}
		int layer = object.isActor ? ((Actor) object).layer : 0;
		return (layer << 16) + object.y;
	}

	/** Whether x, y lies in the left, top, right, bottom rectangle at offset in rects. */
	public static boolean isInsideRect(int x, int y, int[] rects, int offset) {
		return x >= rects[offset] && y >= rects[offset + 1] && x < rects[offset + 2] && y < rects[offset + 3];
	}

	/** Puts into rect, as left, top, right, bottom on screen, the light sprite's bounds around x, y. */
	public static void computeLightRect(int[] rect, Companion light, int x, int y) {
		light.setPosition(x, y);
		light.measureBounds();
		rect[0] = Companion.boundsOut[0] - GameScreen.cameraX;
		rect[1] = Companion.boundsOut[1] - GameScreen.cameraY;
		rect[2] = Companion.boundsOut[2] - GameScreen.cameraX;
		rect[3] = Companion.boundsOut[3] - GameScreen.cameraY;
	}

	/** Clips rect to the screen rectangle into out at offset; false when nothing is left. */
	public static boolean clipRect(int[] rect, int[] screen, int[] out, int offset) {
		rect[0] = Math.max(rect[0], screen[0]);
		rect[1] = Math.max(rect[1], screen[1]);
		rect[2] = Math.min(rect[2], screen[2]);
		rect[3] = Math.min(rect[3], screen[3]);
		if (rect[0] >= rect[2] || rect[1] >= rect[3]) {
			return false;
		}
		System.arraycopy(rect, 0, out, offset, 4);
		return true;
	}

	/** Shakes the screen; level 2 shakes harder and longer than level 1. */
	public static void startShake(int level) {
		shaking = true;
		shakeTimer = 0;
		shakeDuration = 300 * level;
		shakeInterval = 60;
		shakeAmplitude = 2 * level;
	}
}
