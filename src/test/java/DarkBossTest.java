/*
 * Plays the dark level, the first boss level and the second boss level, and checks what they
 * render, summon and take as damage. Each test forces boss health or states directly, then ticks
 * and asserts the state or actor lists that follow.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class DarkBossTest {
	/**
	 * Paints a whole frame into an off-screen image of screen size, then reads one pixel. World
	 * coordinates become image coordinates by subtracting the camera offsets, and the mask drops
	 * the alpha byte, so 0 means black.
	 */
	private static int pixel(int x, int y) {
		Image image = Image.createImage(Sprite.screenWidth, Sprite.screenHeight);
		GameScreen.paint(image.getGraphics());
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x - GameScreen.cameraX, y - GameScreen.cameraY, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void theDarkLevelShowsTheMapOnlyAroundLitLamps() throws Exception {
		Game.play(4);
		Player2 hero = GameScreen.player;
		Actor lamp = GameScreen.actors[1];
		assertEquals(18, lamp.kind);
		Game.place(hero, lamp.x, lamp.y + 18);
		hero.facing = 0;
		assertEquals("dark", 0, pixel(lamp.x + 30, lamp.y));
		assertTrue("but the hero shows", pixel(hero.x, hero.y - 8) != 0);
		Game.press(Input.ATTACK);
		Game.tick(3);
		// Lighting the lamp records its eventId in the first light slot. After 110 more ticks, the
		// slot goes back to -1.
		assertEquals(lamp.eventId, GameScreen.lightSources[0]);
		assertTrue("the floor shows near the lit lamp", pixel(lamp.x + 30, lamp.y) != 0);
		// 80 pixels below, the map is still black, so light is limited to the lamp's surroundings.
		assertEquals("but not far from it", 0, pixel(lamp.x + 30, lamp.y + 80));
		Game.tick(110);
		assertEquals("the lamp goes out", -1, GameScreen.lightSources[0]);
	}

	@Test
	public void theFirstBossSummonsMoreAsItWeakensAndDies() throws Exception {
		Game.play(5);
		Actor boss = GameScreen.boss;
		assertEquals(10, boss.kind);
		Game.place(GameScreen.player, 72, 72);
		// A quarter of maxHealth puts the boss in its weakest phase. Forcing state 7 then makes it
		// summon, and 40 ticks leave exactly four spawned actors.
		boss.health = boss.maxHealth / 4;
		boss.setState(7);
		Game.tick(40);
		assertEquals("the weakest phase summons four", 4, GameScreen.spawnedActors.size());
		boss.health = 0;
		boss.setState(13);
		Game.tick(40);
		assertEquals(14, boss.state);
	}

	@Test
	public void theSecondBossTakesTheSpecialOnlyWhileOpenAndThrowsRows() throws Exception {
		Game.play(8);
		Player2 hero = GameScreen.player;
		Actor boss = GameScreen.boss;
		assertEquals(25, boss.kind);
		Game.place(hero, 200, 200);
		hero.specialAttack();
		Game.tick(1);
		// In the boss's starting state the special does no damage. After setState(5), one special
		// removes 1200.
		assertEquals("closed", boss.maxHealth, boss.health);
		boss.setState(5);
		hero.specialAttack();
		Game.tick(1);
		assertEquals(boss.maxHealth - 1200, boss.health);
		// Both waits are bounded, at 200 and 30 ticks, so a boss that never reaches state 17 or
		// never throws a row fails the assertion rather than hanging.
		for (int i = 0; i < 200 && boss.state != 17; i++) {
			Game.tick(1);
		}
		for (int i = 0; i < 30 && GameScreen.waveActors.isEmpty(); i++) {
			Game.tick(1);
		}
		assertTrue("a falling row across the arena", GameScreen.waveActors.size() > 10);
		// Further specials, each with the boss forced back to state 5, end in the dying state 13.
		boss.setState(5);
		hero.specialAttack();
		hero.specialAttack();
		Game.tick(1);
		boss.setState(5);
		hero.specialAttack();
		Game.tick(2);
		assertEquals("dying", 13, boss.state);
	}
}
