/*
 * A reward that a dead enemy drops: it drifts out, then flies to its target with a trail of
 * earlier positions, and GameScreen hands out its amount of coins (kind 0), health (1) or mana
 * (2) when it arrives. phase is 0 while drifting, 1 while flying and 2 once done.
 */
public final class Particle extends Actor {
	Actor target;
	int age;
	int delay;
	int angle;
	int amount;
	int trailLength;
	boolean circling;
	int[] direction = new int[2];
	int[] toTarget = new int[2];

	Particle(int set) {
		super(set, 0);
		this.extraData = new int[10];
	}
}
