/*
 * Starts the program from its entry point and checks the main menu: Continue with no save stays on
 * the menu, while New Game goes through a loading state to the intro text. Dismissing that text
 * starts play with the hero at (40, 160).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void theMidletOpensTheMainMenuAndNewGameLoadsLevelOne() throws Exception {
		Game.start();
		assertEquals(18, Sprite.currentState);
		Game.press(Input.DOWN);
		Game.press(Input.ATTACK);
		assertEquals("Continue without a save stays on the menu", 18, Sprite.currentState);
		Game.press(Input.UP);
		Game.press(Input.ATTACK);
		assertEquals(27, Sprite.currentState);
		Game.tick(30);
		assertEquals("the intro message", 100, Sprite.currentState);
		assertTrue(Sprite.textBoxVisible);
		Game.press(16777216);
		assertEquals(101, Sprite.currentState);
		assertTrue(GameScreen.player != null && GameScreen.player.x == 40 && GameScreen.player.y == 160);
	}
}
