/*
 * Drives the hero's attacks against enemies on levels 1 and 2. It checks that a combo hits without
 * knocking the enemy away, and that a kill lowers enemyCount and pays out coins and health. It
 * also checks that a defence roll stuns and that a shield bearer blocks from the front.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightTest {
	/** Attacks up at an enemy standing above the hero until it dies or time runs out. */
	private static void attackUntilDead(Actor enemy, int ticks) {
		// Each iteration advances one tick, because press ticks once itself. Every third tick
		// carries an attack, and the loop stops as soon as health is 0 or below.
		for (int i = 0; i < ticks && enemy.health > 0; i++) {
			if (i % 3 == 0) {
				Game.press(Input.ATTACK);
			} else {
				Game.tick(1);
			}
		}
	}

	@Test
	public void theComboKillsAnEnemyWhoseRewardsFlyToTheHero() throws Exception {
		Game.play(1);
		Player2 hero = GameScreen.player;
		Actor enemy = GameScreen.actors[1];
		int enemies = GameScreen.enemyCount;
		Game.place(hero, 86, 220);
		hero.facing = 1;
		Game.place(enemy, 100, 220);
		enemy.setState(1);
		// The large timer holds the enemy in state 1, so any movement seen comes from the hit.
		enemy.stateTimer = 1000;
		Game.press(Input.ATTACK);
		Game.tick(3);
		assertTrue("hit where it stood, not thrown away", Math.abs(enemy.x - 100) <= 4);
		// Lowering health to 50 makes the health reward visible. The hero must end above 20.
		hero.health = 50;
		Game.place(hero, 150, 90);
		hero.facing = 0;
		Game.place(enemy, 150, 72);
		Game.press(Input.ATTACK);
		assertEquals(4, hero.state);
		attackUntilDead(enemy, 300);
		assertEquals(13, enemy.state);
		assertEquals(enemies - 1, GameScreen.enemyCount);
		Game.tick(40);
		// The enemy's rewards reach the hero within 40 ticks, adding 30 coins.
		assertEquals("the template's coins", 30, hero.coins);
		assertTrue("and health", hero.health > 50 - 30);
		Game.tick(70);
		assertTrue("the dead enemy is gone", enemy.removed && !enemy.visible);
	}

	@Test
	public void aDefenceRollStunsAndTheShieldBearerBlocksFromTheFront() throws Exception {
		Game.play(1);
		Player2 hero = GameScreen.player;
		Actor enemy = GameScreen.actors[1];
		Game.place(hero, 150, 90);
		hero.facing = 0;
		Game.place(enemy, 150, 72);
		Game.press(Input.ATTACK);
		// Defence is raised after the press but before the hit lands in the next two ticks, and
		// the enemy ends stunned in state 4.
		hero.defense = 100;
		Game.tick(2);
		assertEquals("stunned", 4, enemy.state);

		Game.play(2);
		hero = GameScreen.player;
		Actor shield = GameScreen.actors[1];
		assertEquals(3, shield.kind);
		Game.place(hero, 150, 90);
		hero.facing = 0;
		Game.place(shield, 150, 72);
		shield.facing = 2;
		shield.setState(1);
		int health = shield.health;
		Game.press(Input.ATTACK);
		Game.tick(2);
		// With the shield bearer's facing at 2 and its state at 1, the hit gives state 8 and costs
		// it no health.
		assertEquals("blocked", 8, shield.state);
		assertEquals(health, shield.health);
	}
}
