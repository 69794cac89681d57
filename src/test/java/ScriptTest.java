/*
 * Walks the hero onto scene triggers and checks the scripted steps in order: letterbox, holding
 * the hero, camera pan, dialog, release. It also checks that a trigger runs only once, and that an
 * ambush scene spawns hidden actors, drops rocks and then starts a linked script.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScriptTest {
	@Test
	public void aTriggerRunsTheSceneStepByStepAndPlayResumes() throws Exception {
		Game.play(1);
		Player2 hero = GameScreen.player;
		Game.place(hero, 108, 66);
		hero.facing = 0;
		Game.tick(1);
		assertTrue("the letterbox opens", GameScreen.letterboxActive);
		Game.tick(12);
		assertTrue("the hero is held", hero.paused);
		hero.setState(6);
		// setState(6) comes before this check, and x / 16 == 7 needs x in 112 to 127.
		assertEquals("and walked to tile 7", 7, hero.x / 16);
		int cameraX = GameScreen.cameraX;
		Game.tick(60);
		assertTrue("the camera panned", GameScreen.cameraX > cameraX + 100);
		assertTrue(GameScreen.dialogActive && Sprite.textBoxVisible);
		Game.press(Input.ATTACK);
		assertFalse("the key closes the dialog", Sprite.textBoxVisible);
		Game.tick(60);
		assertFalse(GameScreen.letterboxActive);
		assertFalse("play resumes", hero.paused);
		// Once the scene ends, the camera is recentred on the hero: hero.x minus half the screen
		// width.
		assertEquals(hero.x - Sprite.screenWidth / 2, GameScreen.cameraX);
		assertTrue(GameScreen.activeScripts.isEmpty());
		int heroY = hero.y;
		Game.hold(Input.DOWN, 10);
		assertTrue("a hit during the scene leaves the hero free to walk", hero.y > heroY);
		Game.place(hero, 108, 66);
		Game.tick(2);
		assertTrue("a trigger runs once", GameScreen.activeScripts.isEmpty());
		Game.place(hero, 250, 66);
		GameScreen.cameraX = 0;
		// Building a Script runs its CAMERA bytes at once. The absolute form places the camera at
		// the hero's x minus Sprite.originX, 250 - originX here.
		new Script(new byte[] {Script.CAMERA, 1, 2, 0, 0}, 0, 0);
		assertEquals("an absolute camera jumps to the hero", 250 - Sprite.originX, GameScreen.cameraX);
	}

	@Test
	public void theAmbushSceneRunsItsOpcodesAndThenItsLinkedScript() throws Exception {
		Game.play(3);
		Player2 hero = GameScreen.player;
		Actor guard = GameScreen.actors[4];
		Game.place(hero, 300, 70);
		hero.facing = 0;
		Game.tick(1);
		// Stepping into the ambush trigger spawns the ambusher as the first spawned actor. Twelve
		// ticks later it becomes visible and enabled.
		Actor ambusher = (Actor) GameScreen.spawnedActors.elementAt(0);
		assertFalse("the minimap goes", GameScreen.showMinimap);
		assertTrue(GameScreen.cameraBounded);
		assertEquals("the hero turns", 2, hero.facing);
		assertFalse("the ambusher waits hidden", ambusher.visible || ambusher.enabled);
		Game.tick(12);
		assertTrue("and shows", ambusher.visible && ambusher.enabled);
		ambusher.health = 0;
		for (int i = 0; i < 100 && GameScreen.waveActors.isEmpty(); i++) {
			Game.tick(1);
		}
		assertFalse("its end drops a row of rocks", GameScreen.waveActors.isEmpty());
		Game.tick(30);
		assertTrue(GameScreen.showMinimap);
		assertFalse(GameScreen.cameraBounded);
		// The linked script leaves play in state 101 until the guard's health is 0. Two ticks
		// after that, the state is 29.
		assertEquals("the linked script waits for the guard", 101, Sprite.currentState);
		guard.health = 0;
		Game.tick(2);
		assertEquals("and calls the menu", 29, Sprite.currentState);
	}
}
