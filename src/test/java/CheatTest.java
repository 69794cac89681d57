/*
 * Checks the debug-only cheat cycle driven by repeated presses of 1024. With Sprite.debugEnabled
 * off, a press leaves the cheat mode at 0. With it on, mode 2 lets the hero cross a wall faster
 * than normal walking, and mode 3 blocks damage and mana costs. The finally block resets both the
 * mode and the flag, because Game keeps one started canvas and its static state for every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest {
	@Test
	public void theDebugCheatWalksThroughWallsOrTakesNoDamage() throws Exception {
		Game.play(1);
		Player2 hero = GameScreen.player;
		Game.press(1024);
		assertEquals("off unless debugging is on", 0, Input.getCheatMode());
		Sprite.debugEnabled = true;
		try {
			Game.press(1024);
			Game.press(1024);
			assertEquals(2, Input.getCheatMode());
			Game.place(hero, 170, 100);
			Game.hold(Input.RIGHT, 10);
			// The bound is 170 + 80 - 8 = 242, so the hero must cover more than 72 pixels in 10
			// held ticks, through the wall.
			assertTrue("through the wall at double speed", hero.x > 170 + 10 * 8 - 8);
			Game.press(1024);
			assertEquals(3, Input.getCheatMode());
			assertEquals(0, hero.onHit(500, 0, GameScreen.actors[1]));
			assertEquals(hero.maxHealth, hero.health);
			Game.press(512);
			Game.press(1048576);
			assertEquals("a skill costs no mana", hero.maxMp, hero.mp);
		} finally {
			// Mode 3 wraps back to 0 on this press, as the assertion after the finally block
			// checks.
			Game.press(1024);
			Sprite.debugEnabled = false;
		}
		assertEquals(0, Input.getCheatMode());
	}
}
