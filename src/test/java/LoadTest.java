/*
 * Loads each of the eight levels through Game.play and checks the state reached, a map width of 24
 * and at least one enemy. It also checks the level flags: dark only on 4, advanced from 6 on, and
 * a boss only on 5 and 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoadTest {
	@Test
	public void everyLevelLoadsThroughTheLoadingSteps() throws Exception {
		for (int level = 1; level <= 8; level++) {
			Game.play(level);
			assertEquals(101, Sprite.currentState);
			assertEquals(24, GameScreen.mapWidth);
			assertEquals(level == 4, GameScreen.darkMode);
			assertEquals(level >= 6, GameScreen.advancedLevel);
			assertEquals("level " + level, level == 5 || level == 8, GameScreen.boss != null);
			assertTrue("level " + level + " enemies " + GameScreen.enemyCount, GameScreen.enemyCount > 0);
		}
	}
}
