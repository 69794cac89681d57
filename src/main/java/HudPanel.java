/*
 * The six items the hero upgrades, each with a level from 1 to its maximum and the coins spent
 * on it, and the upgrade screen (state 44) on which coins raise the levels.
 */
import javax.microedition.lcdui.Graphics;

public final class HudPanel {
	/** Colours of the screen: background, text, selection, full level and empty level. */
	public static int[] palette;
	private final String[] names;
	private final byte[] maxLevels;
	private final byte[] levels;
	private final int[] amounts;
	private int selection;

	public HudPanel(byte count, String[] names, byte[] maxLevels) {
		this.names = names;
		this.maxLevels = maxLevels;
		this.levels = new byte[count];
		this.amounts = new int[count];
		for (int i = 0; i < count; i++) {
			this.levels[i] = 1;
		}
	}

	public byte getLevel(byte item) {
		return this.levels[item];
	}

	public void setLevel(byte item, byte level) {
		this.levels[item] = level;
	}

	public int getAmount(byte item) {
		return this.amounts[item];
	}

	public void setAmount(byte item, int amount) {
		this.amounts[item] = amount;
	}

	/** Coins the next level of an item costs: 100 times its present level. */
	public int price(int item) {
		return this.levels[item] * 100;
	}

	/** Raises an item a level if the hero has the coins and it is below its maximum. */
	public boolean buy(int item, Player2 hero) {
		if (this.levels[item] >= this.maxLevels[item] || hero.coins < price(item)) {
			return false;
		}
		hero.coins -= price(item);
		this.amounts[item] += price(item);
		this.levels[item]++;
		return true;
	}

	/** Up and down choose an item, fire buys it; true when the player leaves the screen. */
	public boolean update(Player2 hero) {
		if (Sprite.isKeyPressed(Input.UP)) {
			this.selection = (this.selection + this.levels.length - 1) % this.levels.length;
		} else if (Sprite.isKeyPressed(Input.DOWN)) {
			this.selection = (this.selection + 1) % this.levels.length;
		} else if (Sprite.isKeyPressed(Input.ATTACK)) {
			buy(this.selection, hero);
		}
		return Sprite.isKeyPressed(16777216 | 4194304);
	}

	public void paint(Graphics g, Player2 hero) {
		Sprite.clearScreen(g, palette[0]);
		g.setColor(palette[1]);
		Sprite.textFont.drawString(g, Integer.toString(hero.coins), Sprite.screenWidth - 4, 4, Graphics.TOP | Graphics.RIGHT);
		int lineHeight = Sprite.textFont.getHeight() + 8;
		for (int i = 0; i < this.levels.length; i++) {
			int y = 24 + i * lineHeight;
			g.setColor(i == this.selection ? palette[2] : palette[1]);
			Sprite.textFont.drawString(g, this.names[i], 8, y, Graphics.TOP | Graphics.LEFT);
			Sprite.textFont.drawString(g, this.levels[i] < this.maxLevels[i] ? Integer.toString(price(i)) : "-",
					Sprite.screenWidth - 8, y, Graphics.TOP | Graphics.RIGHT);
			for (int level = 0; level < this.maxLevels[i]; level++) {
				g.setColor(level < this.levels[i] ? palette[3] : palette[4]);
				g.fillRect(8 + level * 12, y + lineHeight - 8, 10, 4);
			}
		}
		Sprite.setSoftKeyLabels(1);
	}
}
