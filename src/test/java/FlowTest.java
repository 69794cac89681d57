/*
 * Walks the game's screen states through key presses and checks each state number reached. The
 * presses cover pause and resume, quitting to state 18, game over with retry or quit, and the
 * level end through the upgrade screen. The last test saves, continues and restores both at the
 * level end and at a save point. Reloads run through loadUntilPlaying, which waits out state 27.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FlowTest {
	/**
	 * Waits at most 50 ticks while state 27 lasts. It expects state 100, and a press of 16777216
	 * then gives 101; the extra tick lets the first frame run.
	 */
	private static void loadUntilPlaying() {
		for (int i = 0; i < 50 && Sprite.currentState == 27; i++) {
			Game.tick(1);
		}
		assertEquals(100, Sprite.currentState);
		Game.press(16777216);
		assertEquals(101, Sprite.currentState);
		Game.tick(1);
	}

	@Test
	public void thePauseMenuResumesOrLeavesToTheMainMenu() throws Exception {
		Game.play(1);
		Game.press(2097152);
		assertEquals(29, Sprite.currentState);
		Game.press(Input.ATTACK);
		assertEquals(101, Sprite.currentState);
		Game.press(2097152);
		Game.press(Input.DOWN);
		Game.press(Input.ATTACK);
		assertEquals(18, Sprite.currentState);
		// Leaving for state 18 also unloads the level, so the player reference is cleared.
		assertEquals(null, GameScreen.player);
	}

	@Test
	public void gameOverRetriesTheLevelOrLeaves() throws Exception {
		Game.play(3);
		GameScreen.player.health = 0;
		Game.tick(2);
		assertEquals(102, Sprite.currentState);
		Game.press(16777216);
		// Retrying from game over reloads through state 27 and returns to the same level, 3.
		assertEquals(27, Sprite.currentState);
		loadUntilPlaying();
		assertEquals(3, GameScreen.level);
		GameScreen.player.health = 0;
		Game.tick(2);
		Game.press(2097152);
		assertEquals(18, Sprite.currentState);
	}

	@Test
	public void theLevelEndLeadsThroughTheUpgradesToTheNextLevelAndTheLastToTheEnding() throws Exception {
		Game.play(1);
		Game.place(GameScreen.player, 350, 300);
		GameScreen.player.facing = 2;
		Game.tick(2);
		assertEquals(103, Sprite.currentState);
		// At the level end (state 103), this press gives 44, and 4194304 then moves on to level 2.
		Game.press(16777216);
		assertEquals(44, Sprite.currentState);
		Game.press(4194304);
		assertEquals(2, GameScreen.level);
		loadUntilPlaying();
		Game.play(8);
		Game.place(GameScreen.player, 350, 300);
		Game.tick(2);
		Game.press(16777216);
		// Ending level 8 leads to state 105 instead of the upgrade screen; one more press returns
		// to 18.
		assertEquals(105, Sprite.currentState);
		Game.press(16777216);
		assertEquals(18, Sprite.currentState);
	}

	@Test
	public void continueRestoresTheLevelEndSaveAndTheSavePoint() throws Exception {
		Game.play(1);
		Player2 hero = GameScreen.player;
		hero.coins = 300;
		Game.place(hero, 350, 300);
		Game.tick(2);
		Game.press(16777216);
		// The ATTACK on the upgrade screen spends coins: 300 before and 200 after continuing, with
		// hudPanel's level 0 entry at 2.
		Game.press(Input.ATTACK);
		Game.press(4194304);
		loadUntilPlaying();
		Game.press(2097152);
		Game.press(Input.DOWN);
		Game.press(Input.ATTACK);
		Game.press(Input.DOWN);
		Game.press(Input.ATTACK);
		loadUntilPlaying();
		assertEquals(2, GameScreen.level);
		assertEquals(200, GameScreen.player.coins);
		assertEquals(2, GameScreen.hudPanel.getLevel((byte) 0));

		hero = GameScreen.player;
		Actor savePoint = GameScreen.actors[10];
		assertEquals(15, savePoint.kind);
		// Setting actors[1] to state 14 before saving marks it dead, and the restored game keeps
		// it removed.
		GameScreen.actors[1].setState(14);
		hero.coins = 50;
		Game.place(hero, savePoint.x, savePoint.y);
		Game.tick(1);
		assertEquals(13, savePoint.state);
		Game.tick(5);
		assertFalse("the guard box goes with its frame", savePoint.hasBox(2));
		Game.press(2097152);
		Game.press(Input.DOWN);
		Game.press(Input.ATTACK);
		// saveFullState is cleared before continuing. The reload must still bring back the save
		// point's 50 coins, position and upgrade level.
		GameScreen.saveFullState = false;
		Game.press(Input.DOWN);
		Game.press(Input.ATTACK);
		loadUntilPlaying();
		hero = GameScreen.player;
		assertEquals(50, hero.coins);
		assertEquals(2, GameScreen.hudPanel.getLevel((byte) 0));
		assertTrue("at the save point", Math.abs(hero.x - savePoint.x) < 4 && Math.abs(hero.y - savePoint.y) < 4);
		assertTrue("the dead stay dead", GameScreen.actors[1].removed);
	}
}
