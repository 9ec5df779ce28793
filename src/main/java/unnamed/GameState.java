/*
 * Holds one player's saved progress: a 30-cell board of tile values in six rows of five, counters
 * for health, gems, keys, bombs and score, timing values for a repeating deadline, and option
 * flags. reset() sets the starting values and is applied by the constructor. read() and write()
 * serialize every field in one fixed order behind a version byte, so the two must change together.
 * The mutators clamp their inputs to fixed ranges instead of rejecting them, and the cell helpers
 * take either a cell index 0-29 or a row number 0-5.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import pl.calmetix.trzepwleb.HammerGame;

public final class GameState {
	/**
	 * Tile values per cell, grouped in rows of five, so row r covers indices r*5 to r*5+4.
	 */
	public volatile byte[] slots = new byte[30];
	public byte selected;
	public int score;
	public volatile boolean unlocked[] = new boolean[6];
	public byte stage;
	public byte health;
	public byte maxHealth;
	public byte gems, keys, bombs;
	public int rank;
	public boolean active;
	public byte phase;
	public byte selectedItem, nextItem;
	/**
	 * deadline becomes baseTime plus the current cooldown when resetCooldown runs.
	 */
	public int baseTime, deadline;
	/**
	 * Milliseconds added to baseTime for the next deadline, shortened on each resetCooldown call.
	 */
	private int cooldown;
	public int distance;
	public int sessionTime;
	public byte target;
	public boolean started;
	public boolean spikesBroke;
	public boolean armed;
	public boolean hasShield;
	public boolean trophyWon;
	private boolean paused;
	public int counter;
	public boolean extraFlag0;
	public boolean soundOn;
	public boolean vibrationOn;
	private boolean optionFlag1;
	public boolean muted;
	private volatile boolean dirty;
	// Bity zarezerwowane w zapisie stanu
	private boolean reservedFlag;

	public GameState() {
		reset();
	}

	public final void reset() {
		int i;
		for (i = 0; i < 30; i++) {
			this.slots[i] = 0;
		}
		this.selected = 0;
		this.score = 0;
		this.stage = 1;
		this.health = 3;
		this.maxHealth = 5;
		this.gems = this.keys = this.bombs = 0;
		// Rank starts at the level-2 threshold for stage 1, the same lookup read() uses when
		// converting version-1 saves.
		this.rank = Sprite.getThreshold((byte) 2, this.stage);
		this.active = this.paused = this.started = this.muted = this.hasShield = this.dirty = this.spikesBroke = this.trophyWon = false;
		this.distance = 0;
		this.baseTime = 0;
		// No deadline is pending until resetCooldown first runs.
		this.deadline = Integer.MAX_VALUE;
		this.cooldown = 15 * 60 * 1000;
		// -1 marks no selection and no target, which hasTarget() tests for.
		this.selectedItem = this.nextItem = this.target = -1;
		for (i = 0; i < 6; i++)
			this.unlocked[i] = false;
		// A fresh state always has the first unlock entry open.
		this.unlocked[0] = true;
		this.phase = 0;
		this.armed = this.optionFlag1 = false;
		this.soundOn = this.vibrationOn = true;
		this.extraFlag0 = false;
		this.counter = 0;
		this.sessionTime = 0;
	}

	public final void read(ByteArrayInputStream stream) {
		// Version byte. It is checked only after every field has been read, so versions 1 and 2
		// share this exact layout.
		byte read = (byte) HammerGame.readNumber(stream, 1);
		// Field order and byte widths mirror write() exactly; any mismatch shifts every later
		// field.
		for (short i = 0; i < 30; i++)
			this.slots[i] = (byte) HammerGame.readNumber(stream, 1);
		this.selected = (byte) HammerGame.readNumber(stream, 1);
		this.score = (int) HammerGame.readNumber(stream, 4);
		this.stage = (byte) HammerGame.readNumber(stream, 1);
		this.health = (byte) HammerGame.readNumber(stream, 1);
		this.maxHealth = (byte) HammerGame.readNumber(stream, 1);
		this.gems = (byte) HammerGame.readNumber(stream, 1);
		this.keys = (byte) HammerGame.readNumber(stream, 1);
		this.bombs = (byte) HammerGame.readNumber(stream, 1);
		this.rank = (int) HammerGame.readNumber(stream, 4);
		// Eight booleans packed into one byte, from bit 0x1 for active up to 0x80 for trophyWon,
		// matching write().
		byte bits = (byte) HammerGame.readNumber(stream, 1);
		this.active = (bits & 0x1) != 0;
		this.paused = (bits & 0x2) != 0;
		this.started = (bits & 0x4) != 0;
		this.muted = (bits & 0x8) != 0;
		this.hasShield = (bits & 0x10) != 0;
		this.dirty = (bits & 0x20) != 0;
		this.spikesBroke = (bits & 0x40) != 0;
		this.trophyWon = (bits & 0x80) != 0;
		this.distance = (int) HammerGame.readNumber(stream, 4);
		this.baseTime = (int) HammerGame.readNumber(stream, 4);
		this.deadline = (int) HammerGame.readNumber(stream, 4);
		this.cooldown = (int) HammerGame.readNumber(stream, 4);
		this.selectedItem = (byte) HammerGame.readNumber(stream, 1);
		this.nextItem = (byte) HammerGame.readNumber(stream, 1);
		this.target = (byte) HammerGame.readNumber(stream, 1);
		// Bits 0x1 to 0x20 map to unlocked[0] through unlocked[5]; the top two bits go to
		// reservedFlag.
		bits = (byte) HammerGame.readNumber(stream, 1);
		this.unlocked[0] = (bits & 0x1) != 0;
		this.unlocked[1] = (bits & 0x2) != 0;
		this.unlocked[2] = (bits & 0x4) != 0;
		this.unlocked[3] = (bits & 0x8) != 0;
		this.unlocked[4] = (bits & 0x10) != 0;
		this.unlocked[5] = (bits & 0x20) != 0;
		this.reservedFlag = (bits & 0x40) != 0;
		this.reservedFlag = (bits & 0x80) != 0;
		this.phase = (byte) HammerGame.readNumber(stream, 1);
		bits = (byte) HammerGame.readNumber(stream, 1);
		this.armed = (bits & 0x1) != 0;
		this.optionFlag1 = (bits & 0x2) != 0;
		this.soundOn = (bits & 0x4) != 0;
		this.vibrationOn = (bits & 0x8) != 0;
		this.reservedFlag = (bits & 0x10) != 0;
		this.reservedFlag = (bits & 0x20) != 0;
		this.reservedFlag = (bits & 0x40) != 0;
		this.reservedFlag = (bits & 0x80) != 0;
		bits = (byte) HammerGame.readNumber(stream, 1);
		this.extraFlag0 = (bits & 0x1) != 0;
		this.reservedFlag = (bits & 0x2) != 0;
		this.reservedFlag = (bits & 0x4) != 0;
		this.reservedFlag = (bits & 0x8) != 0;
		this.reservedFlag = (bits & 0x10) != 0;
		this.reservedFlag = (bits & 0x20) != 0;
		this.reservedFlag = (bits & 0x40) != 0;
		this.reservedFlag = (bits & 0x80) != 0;
		this.counter = (int) HammerGame.readNumber(stream, 4);
		this.sessionTime = (int) HammerGame.readNumber(stream, 4);
		switch (read) {
		case 1: {
			// Zapis w wersji 1: przeliczenie rangi na poziom 0-2
			int divisor;
			switch (this.stage) {
			case 5:
				divisor = 133;
				break;
			case 6:
				divisor = 166;
				break;
			case 7:
				divisor = 200;
				break;
			default:
				divisor = 100;
				break;
			}
			// For example, stage 6 with rank 400 uses divisor 166 and gives level 2, so rank
			// becomes Sprite.getThreshold(2, 6). A level above 2, or one that turns negative in
			// the byte cast, is forced to 2.
			byte level = (byte) (this.rank / divisor);
			if (level < 0 || level > 2) {
				level = 2;
			}
			this.rank = Sprite.getThreshold(level, this.stage);
			break;
		}
		case 2:
			break;
		default:
			// Any other version byte ends loading with an Error, and the fields read above keep
			// the values taken from the stream.
			throw new Error("Proszę zainstalować najnowszą wersję aplikacji.");
		}
	}

	public final void write(ByteArrayOutputStream stream) {
		byte bits;
		// Always writes version 2, so a loaded version-1 save is stored in version-2 form from
		// then on.
		HammerGame.writeNumber(stream, 2L, 1);
		for (short i = 0; i < 30; i++) {
			HammerGame.writeNumber(stream, this.slots[i], 1);
		}
		HammerGame.writeNumber(stream, this.selected, 1);
		HammerGame.writeNumber(stream, this.score, 4);
		HammerGame.writeNumber(stream, this.stage, 1);
		HammerGame.writeNumber(stream, this.health, 1);
		HammerGame.writeNumber(stream, this.maxHealth, 1);
		HammerGame.writeNumber(stream, this.gems, 1);
		HammerGame.writeNumber(stream, this.keys, 1);
		HammerGame.writeNumber(stream, this.bombs, 1);
		HammerGame.writeNumber(stream, this.rank, 4);
		bits = 0;
		bits |= (byte) (this.active ? 1 : 0);
		bits |= (byte) (this.paused ? 2 : 0);
		bits |= (byte) (this.started ? 4 : 0);
		bits |= (byte) (this.muted ? 8 : 0);
		bits |= (byte) (this.hasShield ? 16 : 0);
		bits |= (byte) (this.dirty ? 32 : 0);
		bits |= (byte) (this.spikesBroke ? 64 : 0);
		// The cast of 128 yields -128, whose low eight bits still set only the top bit.
		bits |= (byte) (this.trophyWon ? 128 : 0);
		HammerGame.writeNumber(stream, bits, 1);
		HammerGame.writeNumber(stream, this.distance, 4);
		HammerGame.writeNumber(stream, this.baseTime, 4);
		HammerGame.writeNumber(stream, this.deadline, 4);
		HammerGame.writeNumber(stream, this.cooldown, 4);
		HammerGame.writeNumber(stream, this.selectedItem, 1);
		HammerGame.writeNumber(stream, this.nextItem, 1);
		HammerGame.writeNumber(stream, this.target, 1);
		bits = 0;
		bits |= (byte) (this.unlocked[0] ? 1 : 0);
		bits |= (byte) (this.unlocked[1] ? 2 : 0);
		bits |= (byte) (this.unlocked[2] ? 4 : 0);
		bits |= (byte) (this.unlocked[3] ? 8 : 0);
		bits |= (byte) (this.unlocked[4] ? 16 : 0);
		bits |= (byte) (this.unlocked[5] ? 32 : 0);
		bits |= (byte) (reservedFlag ? 64 : 0);
		bits |= (byte) (reservedFlag ? 128 : 0);
		HammerGame.writeNumber(stream, bits, 1);
		HammerGame.writeNumber(stream, this.phase, 1);
		bits = 0;
		bits |= (byte) (this.armed ? 1 : 0);
		bits |= (byte) (this.optionFlag1 ? 2 : 0);
		bits |= (byte) (this.soundOn ? 4 : 0);
		bits |= (byte) (this.vibrationOn ? 8 : 0);
		bits |= (byte) (reservedFlag ? 16 : 0);
		bits |= (byte) (reservedFlag ? 32 : 0);
		bits |= (byte) (reservedFlag ? 64 : 0);
		bits |= (byte) (reservedFlag ? 128 : 0);
		HammerGame.writeNumber(stream, bits, 1);
		bits = 0;
		bits |= (byte) (this.extraFlag0 ? 1 : 0);
		bits |= (byte) (reservedFlag ? 2 : 0);
		bits |= (byte) (reservedFlag ? 4 : 0);
		bits |= (byte) (reservedFlag ? 8 : 0);
		bits |= (byte) (reservedFlag ? 16 : 0);
		bits |= (byte) (reservedFlag ? 32 : 0);
		bits |= (byte) (reservedFlag ? 64 : 0);
		bits |= (byte) (reservedFlag ? 128 : 0);
		HammerGame.writeNumber(stream, bits, 1);
		HammerGame.writeNumber(stream, this.counter, 4);
		HammerGame.writeNumber(stream, this.sessionTime, 4);
	}

	// Prawda dla pól o wartościach 20-24 i 30-34
	public final boolean isHazard(byte cellType) {
		boolean hazard = false;
		// The argument is a cell index 0-29 into slots, not a tile value. Values outside the
		// listed cases fall through to false, and an index outside 0-29 throws
		// ArrayIndexOutOfBoundsException.
		switch (this.slots[cellType]) {
		case 0:
		case 10:
		case 40:
			hazard = false;
			break;
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
			hazard = true;
			break;
		}
		return hazard;
	}

	// Prawda tylko dla pól o wartościach 20-24
	public final boolean isPassable(byte pos) {
		boolean passable = false;
		// Values 30-34 count as hazards in isHazard but are not passable here.
		switch (this.slots[pos]) {
		case 0:
		case 10:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 40:
			passable = false;
			break;
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
			passable = true;
			break;
		}
		return passable;
	}

	public static byte tileToFrame(byte tileId) {
		// Tile 20 maps to 30 and tiles 22-24 map to 32-34; every other value, including 21 and
		// unlisted ones, yields 31.
		byte frame = 31;
		switch (tileId) {
		case 0:
			frame = 31;
			break;
		case 10:
			frame = 31;
			break;
		case 20:
			frame = 30;
			break;
		case 21:
			frame = 31;
			break;
		case 22:
			frame = 32;
			break;
		case 23:
			frame = 33;
			break;
		case 24:
			frame = 34;
			break;
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
			frame = 31;
			break;
		case 40:
			frame = 31;
			break;
		}
		return frame;
	}

	// Sprawdza wszystkie 5 pól wiersza
	public final boolean isRowClear(byte cellType) {
		// The argument is a row number 0-5. Row 2 scans cells 10 to 14, and the method returns
		// false at the first cell where isHazard is false.
		byte end = lastCellOf(cellType);
		for (byte i = (byte) (cellType * 5); i <= end; ++i) {
			if (!isHazard(i))
				return false;
		}
		return true;
	}

	// Numer wiersza 0-5 dla pola, poza zakresem 0
	public static byte cellRow(int cellType) {
		// Integer division: cell 17 gives row 3, cell 30 gives 6 and falls back to 0, and -7 gives
		// -1 and also falls back to 0.
		byte val = (byte) (cellType / 5);
		if (val >= 0 && val <= 5)
			return val;
		return 0;
	}

	// Ostatnie pole wiersza (4, 9, 14, 19, 24, 29)
	public static byte lastCellOf(byte cellType) {
		// Row 3 gives 15 + 5 - 1 = 19.
		return (byte) ((byte) (cellType * 5) + 5 - 1);
	}

	public final boolean isAlive() {
		return this.health > 0;
	}

	public final void addHealth(int delta) {
		setHealth(this.health + delta);
	}

	public final void setHealth(int value) {
		// Clamped into 0..maxHealth, so with maxHealth 5 and health 4, addHealth(3) stores 5.
		if (value > this.maxHealth) {
			this.health = this.maxHealth;
		} else if (value < 0) {
			this.health = 0;
		} else {
			this.health = (byte) value;
		}
	}

	public final boolean canHeal() {
		return this.health < this.maxHealth;
	}

	public final boolean canUpgrade() {
		return this.maxHealth < 10;
	}

	public final void addMaxHealth(int delta) {
		setMaxHealth(this.maxHealth + delta);
	}

	public final void setMaxHealth(int value) {
		// Clamped into 1..10; health is left unchanged here.
		if (value > 10) {
			this.maxHealth = 10;
		} else if (value <= 0) {
			this.maxHealth = 1;
		} else {
			this.maxHealth = (byte) value;
		}
	}

	public final boolean hasGems() {
		return this.gems > 0;
	}

	public final void addGems(int delta) {
		// Gems stay within 0..10, and addKeys and addBombs apply the same range to keys and bombs.
		int value = this.gems + delta;
		if (value > 10) {
			this.gems = 10;
		} else if (value < 0) {
			this.gems = 0;
		} else {
			this.gems = (byte) value;
		}
	}

	public final boolean hasKeys() {
		return this.keys > 0;
	}

	public final void addKeys(int delta) {
		int value = this.keys + delta;
		if (value > 10) {
			this.keys = 10;
		} else if (value < 0) {
			this.keys = 0;
		} else {
			this.keys = (byte) value;
		}
	}

	public final boolean hasBombs() {
		return this.bombs > 0;
	}

	public final void addBombs(int delta) {
		int value = this.bombs + delta;
		if (value > 10) {
			this.bombs = 10;
		} else if (value < 0) {
			this.bombs = 0;
		} else {
			this.bombs = (byte) value;
		}
	}

	public final void addScore(int delta) {
		int value = this.score + delta;
		// Score is capped at 987666 and floored at 0; setDistance applies the same limits to
		// distance.
		if (value > 987666) {
			this.score = 987666;
		} else if (value < 0) {
			this.score = 0;
		} else {
			this.score = value;
		}
	}

	public final boolean isArmed() {
		// The armed flag alone is not enough, because an inactive state never reports armed.
		return this.active && this.armed;
	}

	public final boolean isActive() {
		return this.active;
	}

	public final void addDistance() {
		setDistance(this.distance + 1);
	}

	public final void setDistance(int distance) {
		if (distance > 987666) {
			this.distance = 987666;
		} else if (distance < 0) {
			this.distance = 0;
		} else {
			this.distance = distance;
		}
	}

	public final void startCooldown(int score) {
		// The deadline is computed before the score bonus, which then goes through the clamped
		// addScore.
		resetCooldown();
		addScore(score);
	}

	public final void resetCooldown() {
		if (!this.started) {
			this.started = true;
		}
		// Uses the cooldown from before shortening: from the initial 15 minutes the deadline lands
		// 900000 ms after baseTime and cooldown drops to 840000. After seven calls it reaches
		// 480000 and stays there.
		this.deadline = this.baseTime + this.cooldown;
		// Skrócenie kolejnego odstępu o minutę, w granicach 8-15 minut
		int value = this.cooldown - 60 * 1000;
		if (value > 15 * 60 * 1000) {
			this.cooldown = 15 * 60 * 1000;
		} else if (value < 8 * 60 * 1000) {
			this.cooldown = 8 * 60 * 1000;
		} else {
			this.cooldown = value;
		}
	}

	public final boolean hasTarget() {
		return this.target != -1;
	}
}
