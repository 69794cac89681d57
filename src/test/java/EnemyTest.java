/*
 * Plays early levels to check enemy sensing, chasing, shooting, the barrier and its crystal, the
 * crusher trap, pathfinding, state picking and hit results. Tests steer the AI by writing the tier
 * and chance fields before ticking. pickStateRollsAgainstTheTierThresholds shows their effect: all
 * tiers at 0 give a chase, tierMid 100 gives state 12, and tierStart 100 gives a near attack.
 * Other actors are marked removed so that only the one under test acts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTest {
	/** Ticks until a shot of the pool flies, and returns it. */
	private static Actor awaitShot() {
		for (int i = 0; i < 200; i++) {
			Game.tick(1);
			for (int a = 0; a < GameScreen.actors.length; a++) {
				// A shot is an actor of kind 12 that is enabled. The first such actor in array
				// order is returned, so a stray shot from another actor could be picked up.
				if (GameScreen.actors[a] != null && GameScreen.actors[a].kind == 12 && GameScreen.actors[a].enabled) {
					return GameScreen.actors[a];
				}
			}
		}
		// Reached after 200 ticks without a shot; the caller's assertNotNull reports this.
		return null;
	}

	@Test
	public void anEnemyNoticesTheHeroChasesAndShootsAndTheShotHurts() throws Exception {
		Game.play(1);
		Player2 hero = GameScreen.player;
		Actor archer = GameScreen.actors[3];
		assertEquals(5, archer.kind);
		// Removing the two other actors leaves the archer as the only shooter and attacker.
		GameScreen.actors[1].removed = GameScreen.actors[2].removed = true;
		Game.place(hero, 100, 210);
		hero.facing = 3;
		Game.place(archer, 200, 210);
		archer.tierStart = 100;
		// tierStart 100 keeps every roll below the first threshold. With both chances 0, the test
		// expects a shot, not a melee strike.
		archer.chanceHigh = archer.chanceLow = 0;
		Actor shot = awaitShot();
		assertNotNull("the archer chased the hero into range and fired", shot);
		assertTrue(archer.x < 200);
		for (int i = 0; i < 100 && shot.enabled; i++) {
			Game.tick(1);
		}
		assertTrue("the shot hurt the hero", hero.health < hero.maxHealth);
		// Once a shot stops, it is both disabled and invisible, so awaitShot can pick it up again.
		assertTrue("and went back to the pool", !shot.enabled && !shot.visible);
	}

	@Test
	public void theHomingShotCurvesAfterTheHero() throws Exception {
		Game.play(3);
		Player2 hero = GameScreen.player;
		Actor caster = GameScreen.actors[5];
		assertEquals(9, caster.kind);
		for (int a = 1; a < 5; a++) {
			GameScreen.actors[a].removed = true;
		}
		Game.place(hero, 170, 260);
		Game.place(caster, 240, 260);
		caster.tierStart = 100;
		caster.chanceHigh = caster.chanceLow = 0;
		Actor shot = awaitShot();
		assertNotNull(shot);
		// Moving the hero 30 pixels down after the shot leaves means a straight shot would miss.
		// The assertion needs the shot to end below y 270 and left of x 200.
		Game.place(hero, 170, 290);
		for (int i = 0; i < 200 && shot.enabled; i++) {
			Game.tick(1);
		}
		assertTrue("the shot turned down to the hero and hit", hero.health < hero.maxHealth && shot.y > 270 && shot.x < 200);
	}

	@Test
	public void theBarrierHoldsUntilItsCrystalBreaks() throws Exception {
		Game.play(2);
		Player2 hero = GameScreen.player;
		Actor crystal = GameScreen.actors[7];
		Actor barrier = GameScreen.actors[8];
		assertEquals(19, barrier.kind);
		Game.place(hero, 280, 280);
		Game.hold(Input.RIGHT, 20);
		// Twenty held ticks from x 280 must leave the hero at or before x 304 while the barrier
		// stands.
		assertTrue("the barrier in the wall's gap stops the hero", hero.x <= 304);
		Game.place(hero, 240, 280);
		hero.facing = 0;
		// An attack every 2 ticks, for at most 60 rounds, until the crystal reaches state 13. The
		// later walk past x 320 shows the barrier opened.
		for (int i = 0; i < 60 && crystal.state != 13; i++) {
			Game.press(Input.ATTACK);
			Game.tick(2);
		}
		Game.place(hero, 280, 280);
		Game.hold(Input.RIGHT, 20);
		assertTrue("it opens once the crystal breaks", hero.x > 320);
	}

	@Test
	public void steppingUnderTheCrusherStartsItAndItCrushes() throws Exception {
		Game.play(2);
		Player2 hero = GameScreen.player;
		Actor crusher = GameScreen.actors[9];
		assertEquals(22, crusher.kind);
		Game.place(hero, 40, 296);
		Game.tick(1);
		// One tick with the hero at (40, 296) sets the crusher to state 5. Thirty more ticks reach
		// state 3, and the hero's health drops to 0.
		assertEquals("the trap's scene starts it", 5, crusher.state);
		Game.tick(30);
		assertEquals(3, crusher.state);
		assertEquals("the hero under it is crushed", 0, hero.health);
	}

	@Test
	public void aMeleeEnemyFollowsTheHeroAroundTheWallAndStrikes() throws Exception {
		Game.play(1);
		Player2 hero = GameScreen.player;
		Actor enemy = GameScreen.actors[1];
		Game.place(hero, 170, 215);
		Game.place(enemy, 230, 200);
		enemy.tierStart = 100;
		enemy.chanceHigh = 0;
		// tierStart 100, chanceHigh 0 and chanceLow 100 are the values that, in the pickState
		// test, produce a near attack.
		enemy.chanceLow = 100;
		Game.tick(15);
		// The hero jumps to the far side of the wall after 15 ticks. The enemy must then path
		// round it, ending left of and above x 192 and y 192, and land a hit within 150 ticks.
		Game.place(hero, 170, 120);
		for (int i = 0; i < 150 && hero.health == hero.maxHealth; i++) {
			Game.tick(1);
		}
		assertTrue("round the wall's end at x 192", enemy.x < 192 && enemy.y < 192);
		assertTrue(hero.health < hero.maxHealth);
		Actor attacker = GameScreen.actors[2];
		Game.place(hero, 170, 215);
		Game.place(enemy, 180, 215);
		Game.place(attacker, 180, 215);
		attacker.setState(1);
		// The other attacker is held in state 1 by a huge timer. The enemy is set to state 3 and
		// then 2, and given near range, so that one tick shows it attacks alongside that attacker.
		attacker.stateTimer = 10000;
		enemy.setState(3);
		enemy.setState(2);
		enemy.meleeRange = enemy.nearRange;
		Game.tick(1);
		assertEquals("in reach beside another attacker it attacks", 1, enemy.state);
	}

	@Test
	public void pickStateRollsAgainstTheTierThresholds() throws Exception {
		Game.play(1);
		Player2 hero = GameScreen.player;
		Actor enemy = GameScreen.actors[1];
		Game.place(hero, 150, 210);
		Game.place(enemy, 190, 210);
		enemy.active = true;
		// With every tier at 0 and tierMax 100, a roll lands above all thresholds but the last.
		// stateTimer 0 makes the next tick pick a new state.
		enemy.tierStart = enemy.tierMid = enemy.tierEnd = enemy.tierFar = 0;
		enemy.tierMax = 100;
		enemy.setState(1);
		enemy.stateTimer = 0;
		Game.tick(1);
		assertEquals("above every threshold but the last: chase", 2, enemy.state);
		enemy.tierMid = 100;
		// Standing on the enemy's own spot does not stop the evasive step, state 12.
		Game.place(hero, enemy.x, enemy.y);
		enemy.setState(1);
		enemy.stateTimer = 0;
		Game.tick(1);
		assertEquals("an evasive step, even from under the hero", 12, enemy.state);
		enemy.tierStart = 100;
		enemy.chanceHigh = 0;
		enemy.chanceLow = 100;
		enemy.setState(1);
		enemy.stateTimer = 0;
		Game.tick(1);
		assertEquals("below tierStart: a near attack", enemy.nearRange, enemy.meleeRange);
	}

	@Test
	public void findPathGoesAroundTheWall() throws Exception {
		Game.play(1);
		// The path is a flat array of coordinate pairs in the arguments' order, starting with (5,
		// 10) and ending on 14. isWalkable takes each pair swapped.
		int[] path = Input.findPath(5, 10, 5, 14);
		assertNotNull(path);
		assertEquals(5, path[0]);
		assertEquals(10, path[1]);
		assertEquals(14, path[path.length - 1]);
		for (int i = 0; i < path.length; i += 2) {
			assertTrue(GameScreen.isWalkable(true, path[i + 1], path[i], 16));
		}
		// More than 28 entries means more than 14 pairs for a gap of 4, because the route goes
		// round the wall. The target at 12 has no route, so null is returned.
		assertTrue("down past the wall's end at row 11", path.length > 2 * 14);
		assertEquals(null, Input.findPath(5, 10, 5, 12));
	}

	@Test
	public void onHitHurtsBurnsOrKills() throws Exception {
		Game.play(1);
		Player2 hero = GameScreen.player;
		Actor enemy = GameScreen.actors[1];
		Game.place(enemy, hero.x, hero.y + 20);
		hero.facing = 0;
		// With the hero facing 0 and the enemy 20 pixels below, the hit lands from behind. onHit
		// returns 2, sets state 6 and takes 20 health, leaving 80.
		assertEquals("hit from behind, no counter", 2, hero.onHit(20, 0, enemy));
		assertEquals(6, hero.state);
		assertEquals(80, hero.health);
		hero.setState(0);
		enemy.attackType = 1;
		enemy.state = 17;
		hero.onHit(16, 0, enemy);
		assertEquals("a burning strike", 6, hero.state);
		Game.tick(10);
		// The strike takes 80 - 16 = 64, so health below 64 after 10 ticks shows the burn doing
		// extra damage.
		assertTrue("burns over time", hero.health < 64);
		hero.setState(0);
		enemy.attackType = 0;
		// A 500-point hit also returns 2 but sets state 9, the killing result.
		assertEquals(2, hero.onHit(500, 0, enemy));
		assertEquals(9, hero.state);
	}
}
