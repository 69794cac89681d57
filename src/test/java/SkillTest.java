/*
 * Tests the hero's skills on live levels through the Game helper: choosing a skill, casting it
 * against mana and a cooldown, the double-tap dash strike, cycling the skill key, and buying item
 * levels with coins. Each test calls Game.play and then reads the hero and actors from
 * GameScreen's static fields. The second test re-reads them after its second play call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SkillTest {
	@Test
	public void aSkillCostsManaAndCoolsDown() throws Exception {
		Game.play(1);
		Player2 hero = GameScreen.player;
		// Marks every actor from index 1 up as removed, leaving index 0 alone, so no enemy changes
		// the hero's health during the checks.
		for (int i = 1; i < GameScreen.actors.length; i++) {
			if (GameScreen.actors[i] != null) {
				GameScreen.actors[i].removed = true;
			}
		}
		Game.press(512);
		assertEquals("heal", 3, hero.selectedSkill);
		hero.health = 50;
		Game.press(1048576);
		assertEquals(29, hero.state);
		// Mana is expected to start at 100, so row 13 of GameData.stats is the cost and row 14 the
		// amount healed.
		assertEquals(100 - GameData.stats[13][0], hero.mp);
		assertEquals(50 + GameData.stats[14][0], hero.health);
		assertFalse(hero.canUseSkill(3));
		Game.tick(30);
		hero.health = 50;
		Game.press(1048576);
		assertEquals("still cooling down", 50, hero.health);
		// Divides the cooldown value by 60 to get a tick count. For example, a value of 600 ticks
		// 10 times, after which the same key casts again.
		Game.tick(GameData.stats[12][0] / 60);
		Game.press(1048576);
		assertEquals(50 + GameData.stats[14][0], hero.health);
		Game.tick(30);
		hero.mp = 10;
		hero.health = 50;
		// The cooldown is cleared, so only the 10 mana can stop this cast.
		hero.cooldowns[3] = 0;
		Game.press(1048576);
		assertEquals("too little mana", 50, hero.health);
	}

	@Test
	public void aDoubleTapDashesIntoAnEnemyAndStrikesEvenFromTheHitPause() throws Exception {
		Game.play(1);
		Player2 hero = GameScreen.player;
		Actor enemy = GameScreen.actors[1];
		int health = enemy.health;
		// The enemy stands 44 pixels ahead. A state timer of 1000 keeps it in state 1 for the
		// whole dash.
		Game.place(hero, 86, 220);
		hero.facing = 1;
		Game.place(enemy, 130, 220);
		enemy.setState(1);
		enemy.stateTimer = 1000;
		hero.minDamage = 1;
		Game.press(Input.RIGHT);
		Game.tick(1);
		Game.press(Input.RIGHT);
		assertEquals(22, hero.state);
		// Caps the wait at 20 ticks, so a dash that never reaches phase 3 fails the assertion
		// below instead of looping forever.
		for (int i = 0; i < 20 && hero.dashPhase < 3; i++) {
			Game.tick(1);
		}
		assertEquals("the strike ran to its end, where it vibrates", 3, hero.dashPhase);
		assertTrue(enemy.health < health);
		assertEquals(100 - GameData.stats[1][0], hero.mp);
		assertTrue(hero.cooldowns[0] > 0);

		Game.play(1);
		hero = GameScreen.player;
		enemy = GameScreen.actors[1];
		Game.place(hero, 86, 220);
		hero.facing = 1;
		Game.place(enemy, 104, 220);
		Game.press(Input.RIGHT);
		Game.tick(1);
		// Puts the hero back 18 pixels from the enemy after the first tap. The attack then lands,
		// and the second tap comes while the hit is being played out.
		Game.place(hero, 86, 220);
		Game.press(Input.ATTACK);
		Game.tick(1);
		Game.press(Input.RIGHT);
		assertEquals("the second tap, as the hit lands, dashes", 22, hero.state);
	}

	@Test
	public void theSkillKeyCyclesThroughTheSkillsOfTheLevel() throws Exception {
		Game.play(1);
		Player2 hero = GameScreen.player;
		Game.press(512);
		Game.press(512);
		Game.press(512);
		// On level 1, three presses end on skill 2. On level 6 the same three presses reach skill
		// 5.
		assertEquals(2, hero.selectedSkill);
		Game.play(6);
		hero = GameScreen.player;
		Game.press(512);
		Game.press(512);
		Game.press(512);
		assertEquals("the special on advanced levels", 5, hero.selectedSkill);
	}

	@Test
	public void coinsBuyItemLevelsUpToTheMaximumAndTheHeroUsesThem() throws Exception {
		Game.play(1);
		Player2 hero = GameScreen.player;
		hero.coins = 250;
		// With 250 coins, one level of the special leaves 150. A second purchase of it must fail
		// because level 2 is its maximum.
		Game.press(4194304);
		assertEquals(44, Sprite.currentState);
		Game.press(Input.UP);
		Game.press(Input.ATTACK);
		assertEquals("the special reaches level 2", 2, GameScreen.hudPanel.getLevel((byte) 5));
		assertEquals(150, hero.coins);
		Game.press(Input.ATTACK);
		assertEquals("and no further", 2, GameScreen.hudPanel.getLevel((byte) 5));
		Game.press(Input.UP);
		Game.press(Input.UP);
		Game.press(Input.ATTACK);
		assertEquals(2, GameScreen.hudPanel.getLevel((byte) 3));
		Game.press(Input.ATTACK);
		assertEquals("not enough coins", 2, GameScreen.hudPanel.getLevel((byte) 3));
		Game.press(4194304);
		assertEquals(101, Sprite.currentState);
		// One tick after the menu closes, the bought level is applied, and maxHealth equals column
		// 1 of row 15 for item 3 at level 2.
		Game.tick(1);
		assertEquals("health of item 3's level", GameData.stats[15][1], hero.maxHealth);
	}
}
