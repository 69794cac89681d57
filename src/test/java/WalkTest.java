/*
 * Checks movement on level 1 through the Game helper: walking with single and combined arrow keys,
 * the camera following the hero and stopping at the map width in 16-pixel tiles, a wall column
 * stopping the hero, and a pit ending the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkTest {
	@Test
	public void theHeroWalksInEightDirectionsAndTheCameraFollows() throws Exception {
		Game.play(1);
		Player2 hero = GameScreen.player;
		Game.hold(Input.RIGHT, 10);
		assertTrue(hero.x > 70 && hero.y == 160);
		int x = hero.x;
		Game.hold(Input.DOWN_LEFT, 5);
		assertTrue(hero.x < x && hero.y > 160);
		x = hero.x;
		int y = hero.y;
		Game.hold(Input.UP | Input.RIGHT, 5);
		assertTrue("two arrows walk diagonally", hero.x > x && hero.y < y);
		assertEquals(0, GameScreen.cameraX);
		Game.place(hero, 40, 210);
		Game.hold(Input.RIGHT, 90);
		assertTrue("the camera follows", GameScreen.cameraX > 0);
		// The camera is clamped so its right edge lines up exactly with mapWidth times 16 pixels.
		assertTrue("and stops at the map's edge", GameScreen.cameraX + Sprite.screenWidth == GameScreen.mapWidth * 16);
		assertTrue("the border wall stops the hero", hero.x < 23 * 16);
	}

	@Test
	public void wallsBlockAndPitsMakeTheHeroFall() throws Exception {
		Game.play(1);
		Player2 hero = GameScreen.player;
		Game.place(hero, 170, 100);
		Game.hold(Input.RIGHT, 20);
		assertTrue("column 12 is a wall", hero.x < 192 && hero.x > 170);
		// At y 236 the hero is over a pit, so one tick puts it into state 9. Two more ticks reach
		// game over, because level 1 starts with no lives to spare.
		Game.place(hero, 80, 236);
		Game.tick(1);
		assertEquals(9, hero.state);
		Game.tick(2);
		assertEquals("no lives left: game over", 102, Sprite.currentState);
	}
}
