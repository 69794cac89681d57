/*
 * The game's tables. Skill tables are indexed by item level less one; items 0 to 4 reach level
 * 3 and item 5 level 2.
 */
public interface GameData {
	/** Tile set of each level: 1, 2 or 3. */
	int[] levelTypes = {1, 1, 2, 3, 1, 2, 3, 2};
	/** Colours of the upgrade screen: background, text, selection, full level, empty level. */
	int[] menuColors = {0x101828, 0xFFFFFF, 0xFFD040, 0x40C040, 0x404040};
	/** Scripts that the second boss runs to summon in each phase. */
	int[] summonScripts = {40, 41, 42};
	/** Row 2 scales the hero's damage, in tenths, by the attack item's level. */
	int[][] damageTable = {{10, 10, 10}, {10, 10, 10}, {10, 13, 16}};
	/** Percentage that enemies spawned on each level scale their damage and health by. */
	int[] stageScale = {100, 110, 120, 130, 140, 150, 160, 170};
	/** The second boss's phase times: row 0 how long it stays open, row 1 how long it summons. */
	int[][] summonPhaseTimes = {{5000, 4000, 3000}, {4000, 5000, 6000}};
	/** How many summons the second boss launches in each phase. */
	int[] summonCounts = {3, 4, 5};
	/**
	 * Skill n has its cooldown in row 4n and its mana cost in row 4n + 1; skills are 0 dash, 1
	 * counter, 2 charge, 3 heal, 4 mana, 5 special, 6 attack and 7 counter strike. Row 3 is the
	 * combo length, 6 the counter chance, 10 the longest charge, 11 the most charges, 14 the heal,
	 * 15 the hero's health, 18 the mana restored and 19 the hero's mana.
	 */
	int[][] stats = {
		{1500, 1200, 900}, {10, 8, 6}, {0, 0, 0}, {3, 4, 5},
		{2000, 1500, 1000}, {10, 10, 10}, {20, 35, 50}, {0, 0, 0},
		{3000, 2500, 2000}, {20, 20, 20}, {2000, 2500, 3000}, {3, 6, 12},
		{8000, 7000, 6000}, {30, 30, 30}, {30, 50, 80}, {100, 150, 200},
		{8000, 7000, 6000}, {0, 0, 0}, {20, 35, 50}, {100, 130, 160},
		{20000, 15000, 15000}, {80, 70, 70}, {0, 0, 0}, {0, 0, 0},
		{0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0},
		{500, 500, 500}, {10, 10, 10}, {0, 0, 0}, {0, 0, 0}};
	/** Row 0 the damage and row 1 the second power of combo hits 0 to 4, dash, counter, strike, charge and special. */
	int[][] skillPower = {{10, 12, 14, 16, 20, 20, 15, 25, 18, 60}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
	/** Hero sequences of each combo hit, facing up, down, left and right. */
	int[][] attackAnims = {{6, 7, 8, 9, 10}, {11, 12, 13, 14, 15}, {16, 17, 18, 19, 20}, {16, 17, 18, 19, 20}};
}
