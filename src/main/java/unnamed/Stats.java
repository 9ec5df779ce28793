/*
 * Keeps per-level tallies of notes that leave the play field, split by whether each note escaped
 * or was taken. Tap and special notes count as animals, and normal notes count as items. Coin
 * types 3 and 4 and gold type 5 add value and amount totals, and taken pickup types set one-shot
 * flags. noteGone lowers the running on-screen counts for each recorded note. Every record call
 * sets dirty.
 */
package unnamed;

public final class Stats
{
	public Stats(GameWorld game)
	{
		super();
		this.game = game;

		if(this.game.isFinalStage())
		{
			// On the final stage at full health the count starts one lower: maxHealth 5 and health
			// 5 give 4.
			if(this.game.state.health == this.game.state.maxHealth)
			{
				this.initialCount = (byte)(this.game.state.health - 1);
			}
			else
			{
				this.initialCount = this.game.state.health;
			}
		}
		else
		{
			this.initialCount = this.game.state.health;
		}

	}

	public final void recordEscape(Note note)
	{
		byte type = note.type;
		this.dirty = true;
		this.noteGone(note);
		++this.notesEscaped;
		// Tap or special notes count as escaped animals, and only ready ones also add a missed
		// target. Normal notes always add a miss.
		if(!note.isTap() && !note.isSpecial())
		{
			if(note.isNormal())
			{
				++this.itemsEscaped;
				++this.missedCount;
			}
			else
			{
				note.isBonus();
			}
		}
		else
		{
			++this.animalsEscaped;
			if(note.isReady())
			{
				++this.targetsEscaped;
				++this.missedCount;
			}
		}

		// For coin types, damage is added as the number of coins, and the value comes from
		// Note.scoreFor with the same type and damage.
		switch(type)
		{
		case 3:
			++this.coinsEscaped;
			this.coinValueEscaped += Note.scoreFor(type, note.damage);
			this.smallCoinsEscaped += note.damage;
			break;
		case 4:
			++this.coinsEscaped;
			this.coinValueEscaped += Note.scoreFor(type, note.damage);
			this.coin100Escaped += note.damage;
			break;
		case 5:
			this.goldEscaped += note.damage;
		}

	}

	public final void recordTaken(Note note)
	{
		byte type = note.type;
		this.dirty = true;
		this.noteGone(note);
		++this.notesTaken;
		if(!note.isTap() && !note.isSpecial())
		{
			if(note.isNormal())
			{
				++this.itemsTaken;
			}
			else
			{
				note.isBonus();
			}
		}
		else
		{
			++this.animalsHit;
		}

		switch(type)
		{
		case 3:
			++this.coinsTaken;
			this.coinValueTaken += Note.scoreFor(type, note.damage);
			this.smallCoinsTaken += note.damage;
			break;
		case 4:
			++this.coinsTaken;
			this.coinValueTaken += Note.scoreFor(type, note.damage);
			this.coin100Taken += note.damage;
			break;
		case 5:
			this.goldTaken += note.damage;
			break;
		// Types 6 to 23 set flags or counters, with 7 through 14 all counting as a hammer pickup.
		// Other types change nothing here.
		case 6:
			this.aidKitTaken = true;
			break;
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
			this.hammerTaken = true;
			break;
		case 16:
			this.paidHeartTaken = true;
			break;
		case 17:
			this.freeHeartTaken = true;
			break;
		case 21:
		case 22:
			++this.giftsTaken;
			break;
		case 23:
			++this.treasuresTaken;
		}

	}

	/**
	 * Byte arithmetic wraps, so 127 + 1 stores -128. notesOut is updated too and holds the sum of
	 * both on-screen counts.
	 */
	public final void addAnimalsOut(int amount)
	{
		this.animalsOut = (byte)(this.animalsOut + amount);
		this.addNotesOut(amount);
	}

	public final void addItemsOut(int amount)
	{
		this.itemsOut = (byte)(this.itemsOut + amount);
		this.addNotesOut(amount);
	}

	private void addNotesOut(int amount)
	{
		this.notesOut = (byte)(this.notesOut + amount);
	}

	private void noteGone(Note note)
	{
		// A note that is neither animal nor normal leaves both on-screen counts unchanged.
		if(note.isTap() || note.isSpecial())
		{
			this.addAnimalsOut(-1);
		}
		else if(note.isNormal())
		{
			this.addItemsOut(-1);
		}
		else
		{
			note.isBonus();
		}

	}

	public final boolean matchesKind(byte kind)
	{
		boolean result = false;
		// True only when all three offer slots hold the given kind.
		if(this.oldestOffer == this.middleOffer && this.oldestOffer == this.newestOffer && this.oldestOffer == kind)
		{
			result = true;
		}

		return result;
	}

	public GameWorld game;
	public boolean dirty;
	/**
	 * Set once in the constructor from health.
	 */
	public final byte initialCount;
	public byte notesOut;
	public byte animalsOut;
	private byte itemsOut;
	public int notesShown;
	private int notesEscaped;
	private int notesTaken;
	public int animalsShown;
	private int animalsEscaped;
	public int animalsHit;
	public int itemsShown;
	private int itemsEscaped;
	public int itemsTaken;
	public int coinsShown;
	public int coinsEscaped;
	private int coinsTaken;
	public int coinValueShown;
	private int coinValueEscaped;
	private int coinValueTaken;
	public int smallCoinsShown;
	private int smallCoinsEscaped;
	private int smallCoinsTaken;
	public int coin100Shown;
	public int coin100Escaped;
	private int coin100Taken;
	public int goldShown;
	private int goldEscaped;
	public int goldTaken;
	public int passCount;
	public int lostCount;
	public int missedCount;
	public int targetsEscaped;
	public int lossCount;
	public int heartsOffered;
	public int flipCount;
	public int swapCount;
	public int risingHits;
	public int risingFirstKindHits;
	public volatile int stolenCoins;
	public int gainCount;
	public int lossTotal;
	public int netTotal;
	public int sinkingHits;
	public byte giftsTaken;
	public byte treasuresTaken;
	public byte spikesHit;
	public byte oldestOffer;
	public byte middleOffer;
	public byte newestOffer;
	public boolean hammerWorn;
	public boolean aidKitTaken;
	public boolean lowestHammerBroken;
	public boolean hammerTaken;
	public boolean hammerDowngraded;
	public boolean repairDeclined;
	public boolean maxHealthBought;
	public boolean paidHeartTaken;
	public boolean heartLost;
	public boolean freeHeartTaken;
	public boolean flagK;
	public boolean flagL;
}
