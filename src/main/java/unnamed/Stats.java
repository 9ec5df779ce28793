package unnamed;

public final class Stats
{
	public Stats(GameWorld task)
	{
		super();
		this.task = task;
		int maxValue = this.task.state.maxHealth;

		if(this.task.isFinalStage())
		{
			if(this.task.state.health == this.task.state.maxHealth)
			{
				this.initialCount = (byte)(this.task.state.health - 1);
			}
			else
			{
				this.initialCount = this.task.state.health;
			}
		}
		else
		{
			this.initialCount = this.task.state.health;
		}

	}

	public final void recordResult(Note note)
	{
		byte type = note.type;
		this.dirty = true;
		this.trackMove(note);
		++this.countA;
		if(!note.isTap() && !note.isSpecial())
		{
			if(note.isNormal())
			{
				++this.forwardCount;
				++this.finishCount;
			}
			else
			{
				note.isBonus();
			}
		}
		else
		{
			++this.captureCount;
			if(note.isReady())
			{
				++this.winCount;
				++this.finishCount;
			}
		}

		switch(type)
		{
		case 3:
			++this.rollCount;
			this.scoreA += Note.scoreFor(type, note.damage);
			this.bonusA += note.damage;
			break;
		case 4:
			++this.rollCount;
			this.scoreA += Note.scoreFor(type, note.damage);
			this.keepCount += note.damage;
			break;
		case 5:
			this.tickTotal += note.damage;
		}

	}

	public final void recordOutcome(Note note)
	{
		byte type = note.type;
		this.dirty = true;
		this.trackMove(note);
		++this.countB;
		if(!note.isTap() && !note.isSpecial())
		{
			if(note.isNormal())
			{
				++this.blockedCount;
			}
			else
			{
				note.isBonus();
			}
		}
		else
		{
			++this.captureTotal;
		}

		switch(type)
		{
		case 3:
			++this.rollCountB;
			this.scoreB += Note.scoreFor(type, note.damage);
			this.bonusB += note.damage;
			break;
		case 4:
			++this.rollCountB;
			this.scoreB += Note.scoreFor(type, note.damage);
			this.keepTotal += note.damage;
			break;
		case 5:
			this.hitCount += note.damage;
			break;
		case 6:
			this.flagB = true;
			break;
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
			this.flagD = true;
			break;
		case 16:
			this.flagH = true;
			break;
		case 17:
			this.flagJ = true;
			break;
		case 21:
		case 22:
			++this.spinCount;
			break;
		case 23:
			++this.dropCount;
		}

	}

	public final void addWeight(int amount)
	{
		this.weight = (byte)(this.weight + amount);
		this.addTotal(amount);
	}

	public final void addOffset(int amount)
	{
		this.offset = (byte)(this.offset + amount);
		this.addTotal(amount);
	}

	private void addTotal(int amount)
	{
		this.pending = (byte)(this.pending + amount);
	}

	private void trackMove(Note note)
	{
		if(note.isTap() || note.isSpecial())
		{
			this.addWeight(-1);
		}
		else if(note.isNormal())
		{
			this.addOffset(-1);
		}
		else
		{
			note.isBonus();
		}

	}

	public final boolean matchesKind(byte kind)
	{
		boolean result = false;
		if(this.kindA == this.kindB && this.kindA == this.kindC && this.kindA == kind)
		{
			result = true;
		}

		return result;
	}

	public GameWorld task;
	public boolean dirty;
	public final byte initialCount;
	public byte pending;
	public byte weight;
	private byte offset;
	public int moveTotal;
	private int countA;
	private int countB;
	public int startCount;
	private int captureCount;
	public int captureTotal;
	public int moveCount;
	private int forwardCount;
	public int blockedCount;
	public int blockedTotal;
	public int rollCount;
	private int rollCountB;
	public int sideCount;
	private int scoreA;
	private int scoreB;
	public int sideTotal;
	private int bonusA;
	private int bonusB;
	public int shiftCount;
	public int keepCount;
	private int keepTotal;
	public int tickCount;
	private int tickTotal;
	public int hitCount;
	public int passCount;
	public int lostCount;
	public int finishCount;
	public int winCount;
	public int lossCount;
	public int drawCount;
	public int flipCount;
	public int swapCount;
	public int turnCount;
	public int roundCount;
	public volatile int stateCode;
	public int gainCount;
	public int lossTotal;
	public int netTotal;
	public int restCount;
	public byte spinCount;
	public byte dropCount;
	public byte skipCount;
	public byte kindA;
	public byte kindB;
	public byte kindC;
	public boolean flagA;
	public boolean flagB;
	public boolean flagC;
	public boolean flagD;
	public boolean flagE;
	public boolean flagF;
	public boolean flagG;
	public boolean flagH;
	public boolean flagI;
	public boolean flagJ;
	public boolean flagK;
	public boolean flagL;
}
