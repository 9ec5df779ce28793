/*
 * Drives a level's scripted events. Given the session's playerIndex, it decides when to append
 * numbered actions to session.queuedActions or send commands through session.queueDialog, based
 * on elapsed time and on the counters and flags in session.stats and session.state. The
 * constructor fixes per-level tuning, copies three slot types from levelTable and fills
 * attackQueue and defenseQueue with Slot lists, then arms the timers. update must be called
 * repeatedly with a growing time. Each call runs the level's own triggers and then shared ones,
 * stops at the first that records, and uses slotFlags to keep one-shot triggers from firing twice.
 * The stance bookkeeping and the static roll, delay and price helpers serve callers, and release
 * ends the object's use.
 */
package unnamed;

import java.util.Vector;

import pl.calmetix.trzepwleb.HammerGame;

public final class MapUtil{

	/**
	 * The world this script reads and writes: playerIndex selects the level, state and stats
	 * supply counters and flags that update reads and clears, spawner supplies level stepping, and
	 * queuedActions receives every recorded action; release sets it to null.
	 */
	private GameWorld session;

	/**
	 * spawnCount through timeLimit are set once by the constructor from the playerIndex switch; an
	 * index outside 0–29 takes the default branch, with canAttack false and no specials.
	 */
	public final byte spawnCount;
	public final byte slotCount;
	public final boolean hasSpecials;
	public final boolean canAttack;
	public final boolean advanced;
	public final byte rechargeLimit;
	/**
	 * Per-level delay, lengthened by a third for indexes 20–24 before it is stored; the
	 * constructor also derives counterThreshold from it as baseDelay * 11 / 10.
	 */
	public final int baseDelay;
	public final int interval;
	public final byte firstRoute;
	/**
	 * Nonzero only when phased is 0; the constructor divides it by tierAverage + 1 to space the
	 * stepped action that indexes 10–29 emit in update.
	 */
	public final int cooldownBase;
	/**
	 * Absolute value of getWeight for this level, the rewardTable value plus 100 times the
	 * cooldownTable value; a reward of 80 with a cooldown of 4 gives 480.
	 */
	public final int absInterval;
	/**
	 * rewardTable value for this level; only the first ten table entries are nonzero, so it is 0
	 * for indexes 10 and up. The level 8 boss check adds 80 to it to form its coinValueShown threshold.
	 */
	public final int timeoutBase;
	/**
	 * cooldownTable value for this level. The stepped action stops once coin100Shown reaches it,
	 * cooldownBase is divided by it plus one, and it is passed twice to Slot.create for the attack
	 * entries of levels 2–9.
	 */
	public final byte tierAverage;
	/**
	 * 1 for indexes 0–9, 0 for 10–29 and the default; only 0 enables the stepped action in update
	 * and a nonzero cooldownBase.
	 */
	public final byte phased;
	/**
	 * Level duration in update's time units; the level 6 and level 8 scripts compare now against
	 * half, a quarter and three quarters of it.
	 */
	public final long timeLimit;
	/**
	 * Price per local level, read through HammerGame.clampIndex with its length. evaluateCost
	 * returns it for a move upward, and update compares two entries to decide whether to offer a
	 * two-level jump.
	 */
	private static int[] priceTable = new int[]{10000, 10000, 20000, 20000, 30000, 40000, 50000, 50000};
	private static byte priceTableLength = (byte)priceTable.length;
	/**
	 * Public per-tier sizes; tierCount holds the length, 6.
	 */
	public static final byte[] tierSizes = new byte[]{3, 4, 4, 5, 5, 5};
	public static final byte tierCount = (byte)tierSizes.length;

	/**
	 * Counts down by tickDelta while stats.lossCount exceeds stats.heartsOffered and goes back to 3000
	 * each time that raid fires.
	 */
	private int reloadTimer;
	/**
	 * The next*At and lateWaveAt fields hold absolute times compared with update's now; setting
	 * one to now + 0x3fffffff puts its trigger out of reach until a flag re-arms it.
	 */
	private int nextRaidAt;
	private int nextSpecialAt;
	private int nextBombAt;
	/**
	 * bossTimer and bossCooldown count down by tickDelta while their stats flags are set, so a
	 * flag-driven wave fires 3000 and a flag-driven late wave 2000 after the flag appears.
	 */
	private int bossTimer;
	private int nextWaveAt;
	private int bossCooldown;
	private int lateWaveAt;
	/**
	 * stepSize and nextStep space action 4 for phased-0 levels: each firing moves nextStep forward
	 * by stepSize.
	 */
	private int stepSize;
	private int nextStep;
	/**
	 * Compared with state.baseTime; starts as state.deadline and is moved 900000 past
	 * baseTime when the 15000 window after it has already gone by.
	 */
	private int stageLimit;
	/**
	 * counterThreshold is the repeat interval for action 17 in counter-attack sub-state 1, or
	 * 0x3fffffff when there is no counter attack. counterWindow holds the next time that action
	 * may fire. counterCooldown counts down by tickDelta for the warning commands and for the
	 * sub-state 2 exit.
	 */
	private int counterThreshold;
	private int counterWindow;
	private int counterCooldown;

	// Each trigger owns one entry; a marked entry keeps that trigger quiet until it is cleared.
	private boolean[] slotFlags = new boolean[12];
	/**
	 * 0x80000000 means no tick has been seen yet; the first update replaces it with now, so
	 * tickDelta starts at 0 instead of a huge difference.
	 */
	private int lastTick = 0x80000000;
	/**
	 * Time between the last two update calls; every countdown subtracts it.
	 */
	private int tickDelta;

	/**
	 * One row per playerIndex, each giving the three slot types that the constructor copies into
	 * slotTypes after remapping types 6, 7, 9 and 13.
	 */
	private static byte[][] levelTable;
	private static byte levelTableLength;
	private static byte levelTableWidth;
	/**
	 * slotTypes is fixed after construction. slotStates holds each slot's stance (0, 10, 11, 20 or
	 * 30). isSlotBusy treats 0 and 11 as open, so refreshSlots keeps re-evaluating those slots on
	 * every update while the others stay as set.
	 */
	public final byte[] slotTypes = new byte[3];
	public volatile byte[] slotStates = new byte[3];
	/**
	 * True when the level has a type 6 slot and the player is below stage 2. It turns on the level
	 * 6 phase script, makes canAct depend on phaseState, and lets evaluateCost make one skill free
	 * in phase 1.
	 */
	public volatile boolean specialActive;
	/**
	 * Level 6 phase: update itself only moves it from 0 to 1 and from 3 to 4 or 5; other values
	 * arrive through setPhaseState.
	 */
	public volatile byte phaseState;
	/**
	 * Compared by identity with session.spawner in the level 6 phase 3 check; only a match leads
	 * to phase 4.
	 */
	public Sprite stage;
	/**
	 * Set only by a type 7 slot whose state conditions hold; with it the level 3 script runs
	 * its counter-attack sub-states instead of blocking slots 0 and 1.
	 */
	public volatile boolean counterAttack;
	/**
	 * Counter-attack sub-state: the constructor picks 1 when health is 1 and 0 otherwise; update
	 * handles 0, 1 and 2, and setSubState changes it.
	 */
	public volatile byte subState;
	/**
	 * Makes the first counter-attack warning always send command 1030; later warnings choose
	 * between 1004 and 1030.
	 */
	private boolean warned;
	/**
	 * Set by a type 13 slot before state.started; enables the level 8 boss trigger.
	 */
	public volatile boolean bossMode;
	/**
	 * Per-level values read by getCooldown; thirty entries, one per playerIndex 0–29.
	 */
	private static byte[] cooldownTable = new byte[]{0, 0, 1, 2, 4, 1, 2, 3, 4, 5, 3, 4, 5, 6, 7, 5, 6, 7, 8, 10, 6, 7, 8, 9, 11, 7, 8, 9, 10, 12};
	private static byte cooldownTableLength = (byte)cooldownTable.length;
	/**
	 * Per-level values read by getRewardValue; the entries for indexes 10–29 are 0.
	 */
	private static short[] rewardTable = new short[] {30, 50, 60, 60, 70, 30, 50, 70, 80, 70, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	private static byte rewardTableLength = (byte)rewardTable.length;
	public static final Slot routeOne = new Slot();
	public static final Slot routeTwo = new Slot();
	public static final Slot routeThree = new Slot();
	/**
	 * Per-level Slot lists filled by the constructor. Only the level 6 phase 4 transition adds to
	 * defenseQueue afterwards, and release empties both and sets them to null.
	 */
	public Vector attackQueue;
	public Vector defenseQueue;
	/**
	 * True when either queue holds a Slot of kind 27, which the constructor's lists produce for
	 * indexes 8–29.
	 */
	public final boolean hasSpecialEntries;
	/**
	 * Stays 0 without kind 27 entries; otherwise 1 for level 8, 2 for level 9, and 1 or 2 through
	 * chance(60) for the rest.
	 */
	public byte specialMode = 0;

	static {
		levelTable = new byte[][]{
			{1, 10, 15},
			{2, 10, 8},
			{4, 10, 8},
			{7, 1, 14},
			{1, 11, 3},
			{1, 9, 16},
			{1, 6, 15},
			{3, 10, 9},
			{1, 12, 13},
			{3, 12, 9},
			{1, 10, 8},
			{1, 10, 8},
			{1, 2, 8},
			{1, 3, 8},
			{1, 10, 9},
			{1, 10, 8},
			{1, 10, 8},
			{1, 2, 8},
			{1, 3, 9},
			{1, 10, 9},
			{1, 10, 8},
			{1, 10, 8},
			{1, 2, 9},
			{1, 3, 9},
			{1, 10, 9},
			{1, 11, 8},
			{1, 11, 9},
			{1, 10, 9},
			{1, 10, 9},
			{1, 10, 9}
		};
		// Lengths are kept as bytes for the HammerGame.clampIndex calls that read the table.
		levelTableLength = (byte)levelTable.length;
		levelTableWidth = (byte)levelTable[0].length;
	}

	/**
	 * Setup runs in a fixed order: slot types, then refreshSlots, then the tuning switch, then the
	 * table lookups, then the queue lists, then hasSpecialEntry, which needs the filled queues,
	 * then the timers. The world's state and stats must already be set.
	 */
	public MapUtil(GameWorld world){
		session = world;
		for(byte i = 0; i < 3; i++){
			byte type;
			// Type 7 is kept only while phase is at most playerIndex, stage is 1 and spikesBroke is
			// unset. It then turns on counterAttack, with sub-state 1 at health 1 and 0 otherwise;
			// in every other case the slot becomes type 3.
			if((type = levelTable[HammerGame.clampIndex((session.playerIndex), levelTableLength)][HammerGame.clampIndex(i, levelTableWidth)]) == 7){
				if(session.state.phase <= session.playerIndex && session.state.stage == 1 && !session.state.spikesBroke){
					counterAttack = true;
					if(session.state.health == 1)
						subState = 1;
					else
						subState = 0;
				} else {
					type = 3;
				}
			}
			// Type 9 is kept only when stats.initialCount is above 1; otherwise it becomes type 8.
			if(type == 9)
				if(!(session.stats.initialCount > 1))
					type = 8;
			// Type 6 starts the phase script at phase 0 before stage 2; from stage 2 on it becomes
			// type 3.
			if(type == 6)
				if(session.state.stage < 2){
					specialActive = true;
					phaseState = 0;
				} else {
					type = 3;
				}
			// Type 13 enables bossMode until state.started; after that it becomes type 10.
			if(type == 13)
				if(!session.state.started){
					bossMode = true;
				} else {
					type = 10;
				}
			slotTypes[i] = type;
			slotStates[i] = 0;
		}
		// Gives each slot its first stance; a slot that lands on stance 10 already calls
		// session.addBonusEffect here.
		refreshSlots();
		int spawns, slots, route;
		byte recharge;
		boolean adv, attack;
		boolean specials;
		int delay, period;
		long limit;
		int cooldown, phase;
		// Tuning per playerIndex. Indexes 10–29 are grouped by their position within a block of
		// five, so 10, 15, 20 and 25 share one set.
		switch(session.playerIndex){
		case 0: 
			spawns = 1;
			slots = 2;
			route = 0;
			specials = false;
			attack = true;
			adv = false;
			recharge = 10;
			delay = 2700;
			period = 1000;
			limit = 120000;
			phase = 1;
			// For phase 1 levels this value is discarded, because the phased switch below stores 0
			// as cooldownBase.
			cooldown = 0x80000000;
			break;
		case 1: 
			spawns = 1;
			slots = 3;
			route = 0;
			specials = true;
			attack = true;
			adv = false;
			recharge = 8;
			delay = 3100;
			period = 1000;
			limit = 150000;
			phase = 1;
			cooldown = 0x80000000;
			break;
		case 2: 
			spawns = 2;
			slots = 3;
			route = 0;
			specials = true;
			attack = true;
			adv = false;
			recharge = 6;
			delay = 4400;
			period = 1500;
			limit = 180000;
			phase = 1;
			cooldown = 0x80000000;
			break;
		case 3: 
			spawns = 2;
			slots = 4;
			route = 1;
			specials = true;
			attack = true;
			adv = true;
			recharge = 4;
			delay = 3600;
			period = 1500;
			limit = 180000;
			phase = 1;
			cooldown = 0x80000000;
			break;
		case 4: 
			spawns = 3;
			slots = 5;
			route = 0;
			specials = true;
			attack = true;
			adv = false;
			recharge = 2;
			delay = 4800;
			period = 2000;
			limit = 180000;
			phase = 1;
			cooldown = 0x80000000;
			break;
		case 5: 
			spawns = 2;
			slots = 3;
			route = 1;
			specials = true;
			attack = true;
			adv = true;
			recharge = 10;
			delay = 3400;
			period = 1500;
			limit = 180000;
			phase = 1;
			cooldown = 0x80000000;
			break;
		case 6: 
			spawns = 2;
			slots = 4;
			route = 2;
			specials = true;
			attack = true;
			adv = true;
			recharge = 8;
			delay = 3000;
			period = 1500;
			limit = 180000;
			phase = 1;
			cooldown = 0x80000000;
			break;
		case 7: 
			spawns = 3;
			slots = 4;
			route = 3;
			specials = true;
			attack = true;
			adv = true;
			recharge = 6;
			delay = 4200;
			period = 2000;
			limit = 180000;
			phase = 1;
			cooldown = 0x80000000;
			break;
		case 8: 
			spawns = 3;
			slots = 5;
			route = 3;
			specials = true;
			attack = true;
			adv = true;
			recharge = 4;
			delay = 4800;
			period = 2000;
			limit = 180000;
			phase = 1;
			cooldown = 0x80000000;
			break;
		case 9: 
			spawns = 3;
			slots = 5;
			route = 3;
			specials = true;
			attack = true;
			adv = true;
			recharge = 2;
			delay = 4800;
			period = 2000;
			limit = 180000;
			phase = 1;
			cooldown = 0x80000000;
			break;
		case 10: 
		case 15: 
		case 20: 
		case 25: 
			spawns = 2;
			slots = 4;
			route = 3;
			specials = true;
			attack = true;
			adv = true;
			recharge = 10;
			delay = 3600;
			period = 1500;
			limit = 180000;
			phase = 0;
			// 1200 * 60 = 72000; the later groups rise by 12000 each, up to 120000.
			cooldown = 1200 * 60;
			break;
		case 11: 
		case 16: 
		case 21: 
		case 26: 
			spawns = 3;
			slots = 4;
			route = 4;
			specials = true;
			attack = true;
			adv = true;
			recharge = 8;
			delay = 4200;
			period = 2000;
			limit = 180000;
			phase = 0;
			cooldown = 1400 * 60;
			break;
		case 12: 
		case 17: 
		case 22: 
		case 27: 
			spawns = 3;
			slots = 5;
			route = 4;
			specials = true;
			attack = true;
			adv = true;
			recharge = 6;
			delay = 5700;
			period = 2000;
			limit = 180000;
			phase = 0;
			cooldown = 1600 * 60;
			break;
		case 13: 
		case 18: 
		case 23: 
		case 28: 
			spawns = 4;
			slots = 5;
			route = 5;
			specials = true;
			attack = true;
			adv = true;
			recharge = 4;
			delay = 6600;
			period = 2500;
			limit = 180000;
			phase = 0;
			cooldown = 1800 * 60;
			break;
		case 14: 
		case 19: 
		case 24: 
		case 29: 
			spawns = 4;
			slots = 6;
			route = 6;
			specials = true;
			attack = true;
			adv = true;
			recharge = 2;
			delay = 7200;
			period = 2500;
			limit = 180000;
			phase = 0;
			cooldown = 2000 * 60;
			break;
		default:
			spawns = 1;
			slots = 2;
			route = 0;
			specials = false;
			attack = false;
			adv = false;
			recharge = 10;
			delay = 3000;
			period = 1000;
			limit = 180000;
			phase = 0;
			cooldown = 60000;
		}
		this.spawnCount = (byte)spawns;
		this.slotCount = (byte)slots;
		this.firstRoute = (byte)route;
		this.hasSpecials = specials;
		this.canAttack = attack;
		this.advanced = adv;
		this.rechargeLimit = (byte)recharge;
		// Indexes 20–24 lengthen the delay by a third; multiplying first keeps integer precision,
		// so 3600 becomes 4800 and 7200 becomes 9600.
		switch(session.playerIndex){
		case 20: 
		case 21: 
		case 22: 
		case 23: 
		case 24: 
			delay = delay * 4 / 3;
			break;
		}
		this.baseDelay = delay;
		this.interval = period;
		this.timeLimit = limit;
		this.phased = (byte)phase;
		// Only 0 or 1 is assigned to phase above, so only the first two branches are taken.
		switch(phased){
		case 0: 
			this.cooldownBase = cooldown;
			break;
		case 1: 
			this.cooldownBase = 0;
			break;
		default: 
			cooldown = 0;
			this.cooldownBase = cooldown;
		}
		// Table lookups keyed by playerIndex; getWeight combines the other two.
		this.timeoutBase = getRewardValue(session.playerIndex);
		this.tierAverage = getCooldown(session.playerIndex);
		this.absInterval = Math.abs(getWeight(session.playerIndex));
		attackQueue = new Vector();
		defenseQueue = new Vector();
		MapUtil self = this;
		// Per-level queue contents. Indexes 15–29 share one list, and any index outside 0–29
		// leaves both queues empty; entries keep the order in which they are added.
		switch(session.playerIndex){
		case 0:
			self.defenseQueue.addElement(Slot.createDefault((byte)0, 100));
			self.attackQueue.addElement(Slot.createDefault((byte)3, 60));
			self.attackQueue.addElement(Slot.createDefault((byte)-1, 40));
			break;
		case 1:
			self.defenseQueue.addElement(Slot.createDefault((byte)0, 100));
			self.defenseQueue.addElement(Slot.createDefault((byte)1, 25));
			self.attackQueue.addElement(Slot.createDefault((byte)3, 70));
			self.attackQueue.addElement(Slot.createDefault((byte)-1, 30));
			break;
		case 2:
			self.defenseQueue.addElement(Slot.createDefault((byte)0, 80));
			self.defenseQueue.addElement(Slot.createDefault((byte)1, 20));
			self.defenseQueue.addElement(Slot.createDefault((byte)2, 12));
			self.attackQueue.addElement(Slot.createDefault((byte)3, 70));
			self.attackQueue.addElement(Slot.createDefault((byte)-1, 30));
			self.attackQueue.addElement(Slot.create((byte)4, 10, self.tierAverage, self.tierAverage, (byte)1, (byte)2));
			break;
		case 3:
			self.defenseQueue.addElement(Slot.createDefault((byte)0, 60));
			self.defenseQueue.addElement(Slot.createDefault((byte)1, 25));
			self.defenseQueue.addElement(Slot.createDefault((byte)2, 15));
			self.attackQueue.addElement(Slot.createDefault((byte)3, 80));
			self.attackQueue.addElement(Slot.createDefault((byte)-1, 20));
			self.attackQueue.addElement(Slot.create((byte)4, 5, self.tierAverage, self.tierAverage, (byte)1, (byte)2));
			break;
		case 4:
			self.defenseQueue.addElement(Slot.createDefault((byte)0, 40));
			self.defenseQueue.addElement(Slot.createDefault((byte)1, 40));
			self.defenseQueue.addElement(Slot.createDefault((byte)2, 20));
			self.defenseQueue.addElement(Slot.createSimple((byte)26, 500, (byte)2));
			self.defenseQueue.addElement(Slot.createDefault((byte)26, 25));
			self.attackQueue.addElement(Slot.createDefault((byte)3, 80));
			self.attackQueue.addElement(Slot.createDefault((byte)-1, 20));
			self.attackQueue.addElement(Slot.create((byte)4, 6, self.tierAverage, self.tierAverage, (byte)1, (byte)2));
			break;
		case 5:
			self.defenseQueue.addElement(Slot.createDefault((byte)0, 50));
			self.defenseQueue.addElement(Slot.createDefault((byte)1, 30));
			self.defenseQueue.addElement(Slot.createDefault((byte)26, 20));
			self.defenseQueue.addElement(Slot.createDefault((byte)25, 25));
			self.attackQueue.addElement(Slot.createDefault((byte)3, 50));
			self.attackQueue.addElement(Slot.createDefault((byte)-1, 50));
			self.attackQueue.addElement(Slot.createDefault((byte)26, 5));
			self.attackQueue.addElement(Slot.create((byte)4, 3, self.tierAverage, self.tierAverage, (byte)1, (byte)2));
			break;
		case 6:
			self.defenseQueue.addElement(Slot.createDefault((byte)0, 10));
			self.defenseQueue.addElement(Slot.createDefault((byte)1, 50));
			self.defenseQueue.addElement(Slot.createDefault((byte)25, 25));
			self.defenseQueue.addElement(Slot.createDefault((byte)26, 15));
			self.defenseQueue.addElement(Slot.createDefault((byte)29, 25));
			self.attackQueue.addElement(Slot.createDefault((byte)3, 50));
			self.attackQueue.addElement(Slot.createDefault((byte)-1, 50));
			self.attackQueue.addElement(Slot.createDefault((byte)26, 10));
			self.attackQueue.addElement(Slot.create((byte)4, 5, self.tierAverage, self.tierAverage, (byte)1, (byte)2));
			break;
		case 7:
			self.defenseQueue.addElement(Slot.createDefault((byte)0, 40));
			self.defenseQueue.addElement(Slot.createDefault((byte)1, 10));
			self.defenseQueue.addElement(Slot.createDefault((byte)25, 15));
			self.defenseQueue.addElement(Slot.createDefault((byte)26, 20));
			self.defenseQueue.addElement(Slot.createDefault((byte)29, 15));
			self.defenseQueue.addElement(Slot.createDefault((byte)2, 25));
			self.attackQueue.addElement(Slot.createDefault((byte)3, 60));
			self.attackQueue.addElement(Slot.createDefault((byte)-1, 40));
			self.attackQueue.addElement(Slot.createDefault((byte)26, 10));
			self.attackQueue.addElement(Slot.create((byte)4, 7, self.tierAverage, self.tierAverage, (byte)1, (byte)2));
			break;
		case 8:
			self.defenseQueue.addElement(Slot.createDefault((byte)0, 15));
			self.defenseQueue.addElement(Slot.createDefault((byte)1, 20));
			self.defenseQueue.addElement(Slot.createDefault((byte)2, 10));
			self.defenseQueue.addElement(Slot.createDefault((byte)25, 15));
			self.defenseQueue.addElement(Slot.createDefault((byte)26, 25));
			self.defenseQueue.addElement(Slot.createDefault((byte)29, 15));
			self.defenseQueue.addElement(Slot.createSimple((byte)27, 500, (byte)1));
			self.defenseQueue.addElement(Slot.createDefault((byte)27, 25));
			self.attackQueue.addElement(Slot.createDefault((byte)3, 60));
			self.attackQueue.addElement(Slot.createDefault((byte)-1, 40));
			self.attackQueue.addElement(Slot.createDefault((byte)25, 10));
			self.attackQueue.addElement(Slot.createDefault((byte)29, 10));
			self.attackQueue.addElement(Slot.create((byte)4, 8, self.tierAverage, self.tierAverage, (byte)1, (byte)2));
			break;
		case 9:
			self.defenseQueue.addElement(Slot.createDefault((byte)0, 10));
			self.defenseQueue.addElement(Slot.createDefault((byte)1, 15));
			self.defenseQueue.addElement(Slot.createDefault((byte)2, 25));
			self.defenseQueue.addElement(Slot.createDefault((byte)25, 25));
			self.defenseQueue.addElement(Slot.createDefault((byte)26, 10));
			self.defenseQueue.addElement(Slot.createDefault((byte)29, 15));
			self.defenseQueue.addElement(Slot.createSimple((byte)27, 500, (byte)1));
			self.defenseQueue.addElement(Slot.createDefault((byte)27, 25));
			self.attackQueue.addElement(Slot.createDefault((byte)3, 60));
			self.attackQueue.addElement(Slot.createDefault((byte)-1, 40));
			self.attackQueue.addElement(Slot.createDefault((byte)25, 10));
			self.attackQueue.addElement(Slot.createDefault((byte)29, 10));
			self.attackQueue.addElement(Slot.createDefault((byte)26, 10));
			self.attackQueue.addElement(Slot.create((byte)4, 9, self.tierAverage, self.tierAverage, (byte)1, (byte)2));
			break;
		case 10:
			self.defenseQueue.addElement(Slot.createDefault((byte)0, 10));
			self.defenseQueue.addElement(Slot.createDefault((byte)1, 10));
			self.defenseQueue.addElement(Slot.createDefault((byte)2, 15));
			self.defenseQueue.addElement(Slot.createDefault((byte)25, 15));
			self.defenseQueue.addElement(Slot.createDefault((byte)26, 15));
			self.defenseQueue.addElement(Slot.createDefault((byte)29, 20));
			self.defenseQueue.addElement(Slot.createDefault((byte)27, 15));
			self.attackQueue.addElement(Slot.createDefault((byte)3, 70));
			self.attackQueue.addElement(Slot.createDefault((byte)-1, 30));
			self.attackQueue.addElement(Slot.createDefault((byte)25, 10));
			self.attackQueue.addElement(Slot.createDefault((byte)29, 10));
			self.attackQueue.addElement(Slot.createDefault((byte)26, 10));
			self.attackQueue.addElement(Slot.createDefault((byte)27, 10));
			break;
		case 11:
			self.defenseQueue.addElement(Slot.createDefault((byte)0, 10));
			self.defenseQueue.addElement(Slot.createDefault((byte)1, 10));
			self.defenseQueue.addElement(Slot.createDefault((byte)2, 10));
			self.defenseQueue.addElement(Slot.createDefault((byte)25, 15));
			self.defenseQueue.addElement(Slot.createDefault((byte)26, 20));
			self.defenseQueue.addElement(Slot.createDefault((byte)29, 15));
			self.defenseQueue.addElement(Slot.createDefault((byte)27, 20));
			self.defenseQueue.addElement(Slot.createDefault((byte)24, 25));
			self.attackQueue.addElement(Slot.createDefault((byte)3, 70));
			self.attackQueue.addElement(Slot.createDefault((byte)-1, 30));
			self.attackQueue.addElement(Slot.createDefault((byte)25, 10));
			self.attackQueue.addElement(Slot.createDefault((byte)29, 10));
			self.attackQueue.addElement(Slot.createDefault((byte)26, 10));
			self.attackQueue.addElement(Slot.createDefault((byte)27, 10));
			break;
		case 12:
			self.defenseQueue.addElement(Slot.createDefault((byte)0, 10));
			self.defenseQueue.addElement(Slot.createDefault((byte)1, 10));
			self.defenseQueue.addElement(Slot.createDefault((byte)2, 10));
			self.defenseQueue.addElement(Slot.createDefault((byte)25, 20));
			self.defenseQueue.addElement(Slot.createDefault((byte)24, 20));
			self.defenseQueue.addElement(Slot.createDefault((byte)26, 10));
			self.defenseQueue.addElement(Slot.createDefault((byte)29, 10));
			self.defenseQueue.addElement(Slot.createDefault((byte)27, 10));
			self.defenseQueue.addElement(Slot.createSimple((byte)28, 125, (byte)2));
			self.defenseQueue.addElement(Slot.createDefault((byte)28, 25));
			self.attackQueue.addElement(Slot.createDefault((byte)3, 70));
			self.attackQueue.addElement(Slot.createDefault((byte)-1, 30));
			self.attackQueue.addElement(Slot.createDefault((byte)25, 10));
			self.attackQueue.addElement(Slot.createDefault((byte)29, 10));
			self.attackQueue.addElement(Slot.createDefault((byte)26, 10));
			self.attackQueue.addElement(Slot.createDefault((byte)27, 10));
			break;
		case 13:
			self.defenseQueue.addElement(Slot.createDefault((byte)0, 20));
			self.defenseQueue.addElement(Slot.createDefault((byte)1, 10));
			self.defenseQueue.addElement(Slot.createDefault((byte)2, 10));
			self.defenseQueue.addElement(Slot.createDefault((byte)25, 10));
			self.defenseQueue.addElement(Slot.createDefault((byte)24, 10));
			self.defenseQueue.addElement(Slot.createDefault((byte)26, 10));
			self.defenseQueue.addElement(Slot.createDefault((byte)29, 10));
			self.defenseQueue.addElement(Slot.createDefault((byte)27, 10));
			self.defenseQueue.addElement(Slot.createDefault((byte)28, 10));
			self.attackQueue.addElement(Slot.createDefault((byte)3, 70));
			self.attackQueue.addElement(Slot.createDefault((byte)-1, 30));
			self.attackQueue.addElement(Slot.createDefault((byte)25, 10));
			self.attackQueue.addElement(Slot.createDefault((byte)24, 10));
			self.attackQueue.addElement(Slot.createDefault((byte)29, 10));
			self.attackQueue.addElement(Slot.createDefault((byte)26, 10));
			self.attackQueue.addElement(Slot.createDefault((byte)27, 10));
			break;
		case 14:
			self.defenseQueue.addElement(Slot.createDefault((byte)0, 10));
			self.defenseQueue.addElement(Slot.createDefault((byte)1, 20));
			self.defenseQueue.addElement(Slot.createDefault((byte)2, 10));
			self.defenseQueue.addElement(Slot.createDefault((byte)25, 10));
			self.defenseQueue.addElement(Slot.createDefault((byte)24, 10));
			self.defenseQueue.addElement(Slot.createDefault((byte)26, 10));
			self.defenseQueue.addElement(Slot.createDefault((byte)29, 10));
			self.defenseQueue.addElement(Slot.createDefault((byte)27, 10));
			self.defenseQueue.addElement(Slot.createDefault((byte)28, 10));
			self.attackQueue.addElement(Slot.createDefault((byte)3, 70));
			self.attackQueue.addElement(Slot.createDefault((byte)-1, 30));
			self.attackQueue.addElement(Slot.createDefault((byte)25, 10));
			self.attackQueue.addElement(Slot.createDefault((byte)24, 10));
			self.attackQueue.addElement(Slot.createDefault((byte)29, 10));
			self.attackQueue.addElement(Slot.createDefault((byte)26, 10));
			self.attackQueue.addElement(Slot.createDefault((byte)27, 10));
			self.attackQueue.addElement(Slot.createDefault((byte)28, 10));
			break;
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
			self.defenseQueue.addElement(Slot.createDefault((byte)0, 10));
			self.defenseQueue.addElement(Slot.createDefault((byte)1, 20));
			self.defenseQueue.addElement(Slot.createDefault((byte)2, 10));
			self.defenseQueue.addElement(Slot.createDefault((byte)25, 10));
			self.defenseQueue.addElement(Slot.createDefault((byte)24, 10));
			self.defenseQueue.addElement(Slot.createDefault((byte)26, 10));
			self.defenseQueue.addElement(Slot.createDefault((byte)29, 10));
			self.defenseQueue.addElement(Slot.createDefault((byte)27, 10));
			self.defenseQueue.addElement(Slot.createDefault((byte)28, 10));
			self.attackQueue.addElement(Slot.createDefault((byte)3, 80));
			self.attackQueue.addElement(Slot.createDefault((byte)-1, 30));
			self.attackQueue.addElement(Slot.createDefault((byte)25, 5));
			self.attackQueue.addElement(Slot.createDefault((byte)24, 5));
			self.attackQueue.addElement(Slot.createDefault((byte)29, 5));
			self.attackQueue.addElement(Slot.createDefault((byte)26, 5));
			self.attackQueue.addElement(Slot.createDefault((byte)27, 5));
			self.attackQueue.addElement(Slot.createDefault((byte)28, 5));
			break;
		}
		// Must run after the lists above are filled, since hasSpecialEntry scans both queues.
		this.hasSpecialEntries = hasSpecialEntry();
		if(hasSpecialEntries)
			switch(session.playerIndex){
			case 8: 
				self.specialMode = 1;
				break;
			case 9: 
				self.specialMode = 2;
				break;
			default: 
				if(TextFont.chance(60))
					self.specialMode = 1;
				else
					self.specialMode = 2;
			}
		// Initial timers in update's time: the equal-counts raid first becomes possible after
		// 1000, the special trigger after 27000, timed waves after 3000 and timed late waves after
		// 2000.
		self.reloadTimer = 3000;
		self.nextRaidAt = 1000;
		self.nextSpecialAt = 27000;
		// The counter-attack repeat interval is 110% of baseDelay: level 3 has baseDelay 3600,
		// giving 3960. Without a counter attack the threshold is put out of reach.
		if(self.counterAttack){
			self.counterWindow = 1500;
			self.counterThreshold = baseDelay * 11 / 10;
			self.counterCooldown = 4000;
		} else {
			self.counterThreshold = 0x3fffffff;
		}
		self.bossTimer = 3000;
		self.nextWaveAt = 3000;
		self.bossCooldown = 2000;
		self.lateWaveAt = 2000;
		// Spreads cooldownBase over tierAverage + 1 steps; with cooldownBase 72000 and tierAverage
		// 3, stepSize is 18000 and the first step is due after 18000.
		if(self.phased == 0){
			self.stepSize = self.cooldownBase / (self.tierAverage + 1);
			self.nextStep = self.stepSize;
		} else {
			self.stepSize = 0;
		}
		self.stageLimit = session.state.deadline;
	}

	/**
	 * Each call measures tickDelta, runs the level's own triggers and then shared triggers at
	 * consecutive slot indexes, and leaves the labeled block at the first trigger that records an
	 * action, so later triggers wait for the next call. refreshSlots runs after the block on every
	 * call.
	 */
	public final void update(int time){
		MapUtil self = this;
		int now = time;
		if(self.lastTick == 0x80000000)
			self.lastTick = now;
		// Storing now after taking the difference makes each countdown step equal to the time
		// since the previous call.
		self.tickDelta = now - self.lastTick;
		self.lastTick = now;
		// Index of the last slot used by the level-specific checks.
		byte slot = -1;

		done: {
		switch(session.playerIndex){
		// Level 0: slot 0 fires once after 15000, with action 22 without a shield and 21 with one.
		// Slots 1 and 2 are blocked for good as soon as gems differ from the expected count, so
		// they never fire later, even if gems return to that value.
		case 0: 
			if(!isSlotBlocked((byte)0) && now > 15000)
				if(!session.state.hasShield){
					queueAndMark((byte)22, (byte)0);
					break done;
				} else {
					queueAndMark((byte)21, (byte)0);
					break done;
				}

			if(!isSlotBlocked((byte)1))
				if(session.state.gems == 0){
					if(session.stats.itemsTaken >= 5){
						queueAndMark((byte)18, (byte)1);
						break done;
					}
				} else {
					setSlotBlocked((byte)1);
				}

			slot = 2;
			if(!isSlotBlocked((byte)2))
				if(session.state.gems == 1){
					if(session.stats.animalsShown >= 20){
						queueAndMark((byte)18, (byte)2);
						break done;
					}
				} else {
					setSlotBlocked((byte)2);
				}

			break;
		case 1: 
			slot = 0;
			if(!isSlotBlocked((byte)0))
				if(session.state.gems == 2){
					if(session.stats.itemsTaken >= 25){
						queueAndMark((byte)18, (byte)0);
						break done;
					}
				} else {
					setSlotBlocked((byte)0);
				}

			break;
		case 2: 
			slot = 0;
			if(!isSlotBlocked((byte)0))
				if(session.state.bombs == 0){
					if(session.stats.animalsShown >= 9){
						queueAndMark((byte)20, (byte)0);
						break done;
					}
				} else {
					setSlotBlocked((byte)0);
				}

			break;
		// Level 3 slot 0: while counterAttack is set it always ends the pass, so nothing after it
		// runs until the slot is blocked, which only sub-state 2 does; without counterAttack the
		// slot is blocked at once.
		case 3: 
			if(!isSlotBlocked((byte)0)){
				if(counterAttack){
					switch(subState){
					case 0: 
						// Sub-state 0 sends a command every 4000 of elapsed time. The first is
						// always 1030; later ones are 1004 when chance(60) succeeds, which leaves
						// the switch before 1030, and 1030 otherwise.
						self.counterCooldown -= self.tickDelta;
						if(self.counterCooldown <= 0){
							self.counterCooldown = 4000;
							if(!self.warned){
								self.warned = true;
							} else if(TextFont.chance(60)){
								self.session.queueDialog((short)1004);
								break;
							}

							self.session.queueDialog((short)1030);
						}

						break;
					case 1: 
						// Sub-state 1 records action 17 whenever now passes counterWindow, then
						// moves the window counterThreshold ahead; with level 3's value that
						// happens every 3960.
						if(now > self.counterWindow){
							self.counterWindow = now + self.counterThreshold;
							self.recordAction((byte)17);
						}

						break;
					case 2: 
						// Sub-state 2 marks slot 0 done after arming the 1500 countdown that slot
						// 1 then spends before it sends command 1031.
						self.counterCooldown = 1500;
						self.queueAndMark((byte)17, (byte)0);
						break;
					default: 
					}
					break done;
				}
				setSlotBlocked((byte)0);
			}

			if(!isSlotBlocked((byte)1))
				if(counterAttack)
					switch(subState){
					case 2: 
						self.counterCooldown -= self.tickDelta;
						if(self.counterCooldown <= 0){
							// Putting the cooldown out of reach and blocking slot 1 together keep
							// 1031 to a single send.
							self.counterCooldown = 0x3fffffff;
							setSlotBlocked((byte)1);
							self.session.queueDialog((short)1031);
							break done;
						}

						break;
					default: 
					}
				else
					setSlotBlocked((byte)1);

			// Key checks: slot 2 fires at animalsHit 15 with no keys, slot 3 at 40 with at most
			// one key; either slot is blocked once keys exceed its limit.
			if(!isSlotBlocked((byte)2))
				if(session.state.keys == 0){
					if(session.stats.animalsHit >= 15){
						queueAndMark((byte)19, (byte)2);
						break done;
					}
				} else {
					setSlotBlocked((byte)2);
				}

			slot = 3;
			if(!isSlotBlocked((byte)3))
				if(session.state.keys <= 1){
					if(session.stats.animalsHit >= 40){
						queueAndMark((byte)19, (byte)3);
						break done;
					}
				} else {
					setSlotBlocked((byte)3);
				}

			break;
		case 4: 
			slot = 0;
			// Setting muted before queuing means later passes also block the slot through the
			// muted branch.
			if(!isSlotBlocked((byte)0))
				if(!session.state.muted){
					if(now > 34000){
						session.state.muted = true;
						queueAndMark((byte)17, (byte)0);
						break done;
					}
				} else {
					setSlotBlocked((byte)0);
				}

			break;
		case 5: 
			slot = 0;
			if(!isSlotBlocked((byte)0) && now > 22000){
				queueAndMark((byte)23, (byte)0);
				break done;
			}

			break;
		case 6: 
			// Level 6 phase script across slots 0–2. Phase 0 waits for animalsHit 5, records
			// mapLevel(2) and moves to phase 1; phases 1–5 block slot 0.
			if(!isSlotBlocked((byte)0))
				if(specialActive)
					switch(phaseState){
					case 0: 
						if(session.stats.animalsHit >= 5){
							phaseState = 1;
							queueAndMark(Note.mapLevel((byte)2), (byte)0);
							break done;
						}

						break;
					case 1: 
					case 2: 
					case 3: 
					case 4: 
					case 5: 
						setSlotBlocked((byte)0);
						break;
					default: 
						setSlotBlocked((byte)0);
					}
				else
					setSlotBlocked((byte)0);

			if(!isSlotBlocked((byte)1))
				if(specialActive)
					switch(phaseState){
					case 3: 
						// Phase 3 ends when animalsHit reaches 30 or now passes half of
						// timeLimit (90000 for level 6). If the spawner is the stage sprite it
						// goes to phase 4, adds two defense entries and sends command 1032;
						// otherwise it goes to phase 5. Slot 1 is blocked in both cases.
						if(session.stats.animalsHit >= 30 || now > self.timeLimit >> 1){
							if(session.spawner == stage){
								self.phaseState = 4;
								self.defenseQueue.addElement(Slot.createSimple((byte)2, 1000, (byte)3));
								self.defenseQueue.addElement(Slot.createSimple((byte)2, 500, (byte)1));
								setSlotBlocked((byte)1);
								self.session.queueDialog((short)1032);
								break done;
							}

							self.phaseState = 5;
							setSlotBlocked((byte)1);
						}

						break;
					case 4: 
						break;
					case 5: 
						setSlotBlocked((byte)1);
						break;
					default: 
					}
				else
					setSlotBlocked((byte)1);

			if(!isSlotBlocked((byte)2))
				if(specialActive)
					switch(phaseState){
					case 4: 
						// Phase 4 records mapLevel(1) every 5000 without blocking slot 2, so this
						// repeats for as long as phase 4 lasts; it shares nextBombAt with the
						// below-base trigger.
						if(now > self.nextBombAt){
							self.nextBombAt = now + 5000;
							recordAction(Note.mapLevel((byte)1));
							break done;
						}

						break;
					case 5: 
						setSlotBlocked((byte)2);
						break;
					default: 
					}
				else
					setSlotBlocked((byte)2);

			slot = 3;
			// Level 6 slot 3 fires action 21 once after 15000.
			if(!isSlotBlocked((byte)3) && now > 15000){
				queueAndMark((byte)21, (byte)3);
				break done;
			}

			break;
		case 7: 
			slot = 0;
			if(!isSlotBlocked((byte)0))
				if(session.state.bombs == 1){
					if(session.stats.animalsShown >= 15){
						queueAndMark((byte)20, (byte)0);
						break done;
					}
				} else {
					setSlotBlocked((byte)0);
				}

			break;
		case 8: 
			slot = 0;
			// Level 8 boss: while bossMode is set and play has not started, the check queues 29
			// and then 5 and blocks slot 0. It fires when coinValueShown reaches timeoutBase + 80 with
			// a positive coin100Shown after a quarter of timeLimit, or in any case after three
			// quarters; && binds tighter than ||. With timeLimit 180000 these times are 45000 and
			// 135000.
			if(!isSlotBlocked((byte)0))
				if(bossMode){
					if(!session.state.started){
					int threshold = timeoutBase - 20 + 100;
					if(session.stats.coinValueShown >= threshold && session.stats.coin100Shown > 0 && now > timeLimit / 4L || now > timeLimit * 3L / 4L){
						queueAndMark((byte)29, (byte)0);
						queueAndMark((byte)5, (byte)0);
						break done;
					}

					} else
						setSlotBlocked((byte)0);
				} else
					setSlotBlocked((byte)0);

			break;
		case 9: 
			slot = 0;
			break;
		case 10: 
		case 11: 
		case 12: 
		case 13: 
		case 14: 
		case 15: 
		case 16: 
		case 17: 
		case 18: 
		case 19: 
		case 20: 
		case 21: 
		case 22: 
		case 23: 
		case 24: 
		case 25: 
		case 26: 
		case 27: 
		case 28: 
		case 29: 
			slot = 0;
			// Indexes 10–29 record action 4 each time now passes nextStep, moving it forward by
			// stepSize, until coin100Shown reaches tierAverage. When no step is due, the inner break
			// leaves the switch without blocking, so later passes check again.
			if(!isSlotBlocked((byte)0))
				if(phased == 0){
					if(session.stats.coin100Shown < tierAverage){
						if(now > nextStep){
							nextStep += stepSize;
							recordAction((byte)4);
							break done;
						}

						break;
					}

					setSlotBlocked((byte)0);
				} else
					setSlotBlocked((byte)0);

			break;
		default: 
		}
		// First shared trigger, the raid, on the index after the level's last one (0 for levels
		// that set none). It runs while isWaiting holds: always for indexes outside 0–2, and for
		// 0–2 while state.phase exceeds playerIndex. A blocked raid slot reopens when losses
		// exceed draws or paidHeartTaken is set.
		slot += 1;

		if(!isSlotBlocked(slot)){
			if(isWaiting()){
				// With losses equal to draws, the raid fires once at nextRaidAt and then moves it
				// out of reach. With more losses it fires after every 3000 of elapsed time and
				// adds one to heartsOffered each time, so the counts converge: losses 3 and draws 1
				// give two raids about 3000 apart.
				if(session.stats.lossCount == session.stats.heartsOffered){
					if(now > nextRaidAt){
						nextRaidAt = now + 0x3fffffff;
						queueAndMark((byte)16, slot);
						break done;
					}

				} else if(session.stats.lossCount > session.stats.heartsOffered){
					reloadTimer -= tickDelta;
					if(reloadTimer <= 0){
						session.stats.heartsOffered += 1;
						reloadTimer = 3000;
						queueAndMark((byte)16, slot);
						break done;
					}
				}

				// paidHeartTaken is consumed here; with equal counts it re-arms the raid 1000 ahead.
				if(session.stats.paidHeartTaken){
					session.stats.paidHeartTaken = false;
					if(session.stats.lossCount == session.stats.heartsOffered){
						nextRaidAt = now + 1000;
					} else if(session.stats.lossCount > session.stats.heartsOffered){
					
					}
				}
			} else
				setSlotBlocked(slot);
		} else if(isWaiting())
			if(session.stats.lossCount > session.stats.heartsOffered || session.stats.paidHeartTaken)
				clearSlotBlocked(slot);

		// paidHeartTaken and maxHealthBought together record action 16 without touching any slot; both flags are
		// cleared first.
		if(session.stats.paidHeartTaken && session.stats.maxHealthBought){
			session.stats.paidHeartTaken = false;
			session.stats.maxHealthBought = false;
			recordAction((byte)16);
			break done;
		}

		// Special trigger, only for isReady levels; on any other level it is blocked on the first
		// pass and nothing here reopens it. With equal counts it fires every 27000; with more
		// losses it fires on every pass and adds one to heartsOffered each time.
		slot += 1;
		if(!isSlotBlocked(slot)){
			if(isReady()){
				if(session.stats.lossCount == session.stats.heartsOffered){
					if(now > nextSpecialAt){
						nextSpecialAt = now + 27000;
						recordAction((byte)17);
						break done;
					}
				} else if(session.stats.lossCount > session.stats.heartsOffered){
					session.stats.heartsOffered += 1;
					recordAction((byte)17);
					break done;
				}
			} else
				setSlotBlocked(slot);
		}

		// freeHeartTaken and heartLost together record action 17 without a slot.
		if(session.stats.freeHeartTaken && session.stats.heartLost){
			session.stats.freeHeartTaken = false;
			session.stats.heartLost = false;
			recordAction((byte)17);
			break done;
		}

		// While the spawner is below base, action 15 repeats every 5000 and the wave slot index is
		// not taken, so the later shared triggers use indexes one lower than otherwise.
		if(session.spawner.isBelowBase){
			if(now > nextBombAt){
				nextBombAt = now + 5000;
				recordAction((byte)15);
				break done;
			}
		} else {
			// Wave trigger. A blocked wave slot reopens when canAct holds and lowestHammerBroken, hammerDowngraded or
			// hammerTaken is set, or when nextWaveAt has passed.
			slot += 1;
			if(!isSlotBlocked(slot)){
				// lowestHammerBroken or hammerDowngraded start a 3000 countdown of elapsed time; when it ends both flags
				// clear and the next clamped level is queued. Until then nextWaveAt is out of
				// reach, and after firing it is set 21000 ahead.
				if(session.stats.lowestHammerBroken || session.stats.hammerDowngraded){
					bossTimer -= tickDelta;
					if(bossTimer <= 0){
					session.stats.lowestHammerBroken = false;
					session.stats.hammerDowngraded = false;
					bossTimer = 3000;
					nextWaveAt = now + 21000;
					queueAndMark(Note.mapLevel(session.spawner.clampNextLevel(session.worldIndex)), slot);
					break done;
					}

					nextWaveAt = now + 0x3fffffff;
				}

				// Timed wave for levels where canAct holds: picks a target level, queues it and
				// waits 21000. With both directions open, chance(50) picks next or previous,
				// switching to the other when stats.matchesKind accepts the first candidate.
				if(canAct()){
					if(now > nextWaveAt){
					byte level;
					if(session.spawner.canStepUp && session.spawner.canStepDown){
						boolean preferNext;
						if(TextFont.chance(50)){
							preferNext = true;
							byte candidate = session.spawner.clampNextLevel(session.worldIndex);
							if(session.stats.matchesKind(candidate))
								preferNext = false;
						} else {
							preferNext = false;
							byte candidate = session.spawner.clampPrevLevel(session.worldIndex);
							if(session.stats.matchesKind(candidate))
								preferNext = true;
						}

						if(preferNext)
							level = Note.mapLevel(session.spawner.clampNextLevel(session.worldIndex));
						else
							level = Note.mapLevel(session.spawner.clampPrevLevel(session.worldIndex));
					} else if(session.spawner.canStepUp){
						// Upward only: a two-level jump is offered with chance(20) when the higher
						// level costs more. Next 1 with higher 2 compares 10000 with 20000 and may
						// jump; next 0 with higher 1 are both 10000, so the plain next level is
						// taken.
						byte next = session.spawner.clampNextLevel(session.worldIndex);
						byte higher = Sprite.clampedNext(next);
						int price = priceTable[HammerGame.clampIndex(next, priceTableLength)];
						if(priceTable[HammerGame.clampIndex(higher, priceTableLength)] > price){
							if(TextFont.chance(20))
								level = Note.mapLevel(higher);
							else
								level = Note.mapLevel(next);
						} else
							level = Note.mapLevel(next);
					} else if(session.spawner.canStepDown){
						// Downward only: with chance(25) it goes one level further down through
						// Sprite.prevLevel.
						byte prev = session.spawner.clampPrevLevel(session.worldIndex);
						if(TextFont.chance(25)){
							level = Note.mapLevel(Sprite.prevLevel(prev));
						} else {
							level = Note.mapLevel(prev);
						}
					} else {
					// Neither direction open: the spawner's current level is queued again.
					level = Note.mapLevel(session.spawner.level);
					}
					nextWaveAt = now + 21000;
					queueAndMark(level, slot);
					break done;
					}
				} else
					setSlotBlocked(slot);
				// hammerTaken is consumed on every pass that reaches it, including the blocked branch,
				// and brings the next timed wave to 3000 ahead.
				if(session.stats.hammerTaken){
					session.stats.hammerTaken = false;
					nextWaveAt = now + 3000;
				}
			} else if(canAct() && (session.stats.lowestHammerBroken || session.stats.hammerDowngraded || now > nextWaveAt || session.stats.hammerTaken))
				clearSlotBlocked(slot);
		}

		// Late wave trigger, action 6. hammerWorn or repairDeclined start a 2000 countdown, after which both
		// clear, the action fires and the next timed late wave is set 22000 ahead. While counting
		// down, the timed path is held off. Otherwise the action repeats every 22000 while
		// spawner.isDamaged holds, and aidKitTaken brings it to 2000 ahead. A blocked slot reopens on
		// any of these flags or once lateWaveAt has passed.
		slot += 1;
		if(!isSlotBlocked(slot)){
		if(session.stats.hammerWorn || session.stats.repairDeclined){
			bossCooldown -= tickDelta;
			if(bossCooldown <= 0){
				session.stats.hammerWorn = false;
				session.stats.repairDeclined = false;
				bossCooldown = 2000;
				lateWaveAt = now + 22000;
				queueAndMark((byte)6, slot);
				break done;
			}

			lateWaveAt = now + 0x3fffffff;
		}

		if(session.spawner.isDamaged() && now > lateWaveAt){
			lateWaveAt = now + 22000;
			queueAndMark((byte)6, slot);
			break done;
		}

		if(session.stats.aidKitTaken){
			session.stats.aidKitTaken = false;
			lateWaveAt = now + 2000;
		}

		} else if((session.stats.hammerWorn || session.stats.repairDeclined || now > lateWaveAt || session.stats.aidKitTaken)){
		clearSlotBlocked(slot);
		} 

		// Action 21 once, after 30000.
		slot += 1;
		if(!isSlotBlocked(slot) && now > 30000){
		queueAndMark((byte)21, slot);
		break done;
		} 

		// Action 23 once after 66000 for indexes above 5; indexes 0–5 block the slot on their
		// first pass.
		slot += 1;
		if(!isSlotBlocked(slot)){
		if(session.playerIndex > 5) {
			if(now > 66000){
			queueAndMark((byte)23, slot);
			break done;
			} 
		} else {
				setSlotBlocked(slot);
		} 
		} 

		// Stage deadline. Once play has started, the first pass with baseTime past stageLimit
		// queues action 5 if baseTime is within 15000 of the limit, and otherwise moves the limit
		// 900000 ahead. Either way the slot is blocked, and nothing here reopens it.
		slot += 1;
		if(!isSlotBlocked(slot)){
		if(session.state.started) {
			if(session.state.baseTime > stageLimit){
					if(session.state.baseTime < stageLimit + 15000){
					queueAndMark((byte)5, slot);
					break done;
					} 
					stageLimit = session.state.baseTime + 900000;
					setSlotBlocked(slot);
			} 
		} else {
				setSlotBlocked(slot);
		} 
		} 

			// When the player is inactive and coinsEscaped has reached maxHits, the game's limits
			// grow: minHits 1 and maxHits 5 become 2 and 7. Command 1040 is sent and the slot is
			// blocked, so this also happens only once.
			slot += 1;
			if(!isSlotBlocked(slot))
				if(!session.state.isActive() && session.stats.coinsEscaped >= session.hammer.maxHits){
					session.hammer.minHits += 1;
					session.hammer.maxHits += session.hammer.minHits;
					setSlotBlocked(slot);
					session.queueDialog((short)1040);
				}
		}

		self.refreshSlots();
	
	}

	/**
	 * Whether the timed wave may run: never for indexes 0–2; for level 6 with the phase script
	 * running, only in phase 5; otherwise always.
	 */
	private boolean canAct(){
		switch(session.playerIndex){
		case 0: 
		case 1: 
		case 2: 
			return false;
		case 6: 
			if(specialActive){
				switch(phaseState){
				case 0: 
				case 1: 
				case 2: 
				case 3: 
				case 4: 
					return false;
				case 5: 
					return true;
				default: 
					return false;
				}
			}
			return true;
		default: 
			return true;
		}
	}

	/**
	 * Inverse of isReady. The raid trigger uses this and the special trigger uses isReady, so for
	 * a given level at most one of the two can run at a time.
	 */
	private boolean isWaiting(){
		if(!isReady())
			return true;
		return false;
	}

	/**
	 * True only for indexes 0–2 while state.phase is at most playerIndex; every other index
	 * returns false.
	 */
	private boolean isReady(){
		boolean ret = false;
		switch(session.playerIndex){
		case 0: 
		case 1: 
		case 2: 
			if(session.state.phase <= session.playerIndex)
				ret = true;
		default: 
		}
		return ret;
	}

	/**
	 * Records the action and marks the trigger done in one step, which keeps one-shot triggers
	 * silent on later passes.
	 */
	private void queueAndMark(byte action, byte slot){
		recordAction(action);
		setSlotBlocked(slot);
	}

	/**
	 * The index is taken modulo 12 and made non-negative, so 13 maps to 1 and -1 to 1; all three
	 * flag methods use the same mapping and so reach the same entry.
	 */
	private void setSlotBlocked(byte slot){
		slotFlags[Math.abs(slot % 12)] = true;
	}

	private void clearSlotBlocked(byte slot){
		slotFlags[Math.abs(slot % 12)] = false;
	}

	private boolean isSlotBlocked(byte slot){
		return slotFlags[Math.abs(slot % 12)];
	}

	/**
	 * Every action is appended, boxed, to session.queuedActions. Skill-type actions also shift the
	 * three-entry history in stats: oldestOffer takes middleOffer, middleOffer takes newestOffer, and newestOffer becomes the
	 * action's local level, so newestOffer is always the newest.
	 */
	private void recordAction(byte action){
		session.queuedActions.addElement(new Byte(action));
		if(Note.isSkillType(action)){
			byte kind = Sprite.toLocalLevel(action);
			session.stats.oldestOffer = session.stats.middleOffer;
			session.stats.middleOffer = session.stats.newestOffer;
			session.stats.newestOffer = kind;
		}
	}

	/**
	 * Lets callers move the level 6 phase script; update's checks read the new value on their next
	 * pass.
	 */
	public final void setPhaseState(byte state){
		this.phaseState = state;
	}

	/**
	 * Lets callers switch the counter-attack sub-state that the level 3 script reads.
	 */
	public final void setSubState(byte state){
		this.subState = state;
	}

	/**
	 * 0 and 11 count as open, so refreshSlots and chooseStance may rewrite those slots; 10, 20, 30
	 * and any other value leave the slot as it is.
	 */
	private boolean isSlotBusy(byte i){
		switch(slotStates[i]){
		case 0: 
			return false;
		case 10: 
			return true;
		case 11: 
			return false;
		case 20: 
			return true;
		case 30: 
			return true;
		default: 
			return true;
		}
	}

	/**
	 * Re-evaluates each open slot from the stats counter tied to its type; the stance stays 0
	 * until that counter becomes positive. Type 3 goes to 11 at risingFirstKindHits 2, which is still open,
	 * and to 20 above 2. Runs at construction and after every update.
	 */
	private void refreshSlots(){
		MapUtil self = this;
		for(byte i = 0; i < 3; i++){
			if(!isSlotBusy(i)){
				byte type = self.slotTypes[i];
				int stance;
				switch(type){
				case 0: 
					stance = 30;
					break;
				case 1: 
					if(self.session.stats.targetsEscaped > 0)
						stance = 20;
					else
						stance = 0;
					break;
				case 2: 
					if(self.session.stats.risingFirstKindHits > 0)
						stance = 10;
					else
						stance = 0;
					break;
				case 3: 
					if(self.session.stats.risingFirstKindHits == 2)
						stance = 11;
					else if(self.session.stats.risingFirstKindHits > 2)
						stance = 20;
					else
						stance = 0;
					break;
				case 4: 
					if(self.session.stats.risingHits > 0)
						stance = 10;
					else
						stance = 0;
					break;
				case 5: 
					if(self.session.stats.missedCount > 0)
						stance = 20;
					else
						stance = 0;
					break;
				case 6: 
					stance = 0;
					break;
				case 7: 
					if(self.session.stats.spikesHit > 0)
						stance = 10;
					else
						stance = 0;
					break;
				case 8: 
					if(self.session.stats.lossCount > 0)
						stance = 20;
					else
						stance = 0;
					break;
				case 9: 
					stance = 0;
					break;
				case 10: 
					if(self.session.stats.coinsEscaped > 0)
						stance = 20;
					else
						stance = 0;
					break;
				case 11: 
					if(self.session.stats.coin100Escaped > 0)
						stance = 20;
					else
						stance = 0;
					break;
				case 12: 
					if(self.session.stats.stolenCoins > 0)
						stance = 20;
					else
						stance = 0;
					break;
				case 13: 
					if(self.session.stats.goldTaken > 0)
						stance = 10;
					else
						stance = 0;
					break;
				case 14: 
					if(self.session.stats.sinkingHits > 0)
						stance = 10;
					else
						stance = 0;
					break;
				case 15: 
					if(self.session.stats.giftsTaken > 0)
						stance = 10;
					else
						stance = 0;
					break;
				case 16: 
					if(self.session.stats.treasuresTaken > 0)
						stance = 10;
					else
						stance = 0;
					break;
				default: 
					stance = 10;
					break;
				}
				slotStates[i] = (byte)stance;
				// A slot that reaches stance 10 triggers session.addBonusEffect, except a type 7
				// slot while counterAttack is set. Since 10 counts as busy, each slot triggers it
				// at most once through this method.
				if(stance == 10 && (!counterAttack || type != 7))
					self.session.addBonusEffect();
			}
		}
	}

	/**
	 * Stance 10 counts as busy, so after this call neither refreshSlots nor chooseStance changes
	 * any slot, and no bonus effect is triggered for them.
	 */
	public final void resetSlots(){
		for(byte i = 0; i < 3; i++)
			slotStates[i] = 10;
	}

	/**
	 * Like resetSlots, but only for slots whose type matches; other slots keep their stance.
	 */
	public final void resetSlotsFor(byte type){
		for(byte i = 0; i < 3; i++){
			if(slotTypes[i] == type)
				slotStates[i] = 10;
		}
	}

	/**
	 * First fixes every open slot at a final stance chosen by its type, never 11, so all slots end
	 * busy. It then counts stances 10 and 11 as low and 20 as high, ignoring 0 and 30.
	 */
	public final byte chooseStance(){
		MapUtil self = this;
		for(byte i = 0; i < 3; i++){
			if(!self.isSlotBusy(i)){
				byte[] states = self.slotStates;
				byte type = self.slotTypes[i];
				byte stance;
				switch(type){
				case 0: 
					stance = 30;
					break;
				case 1: 
					stance = 10;
					break;
				case 2: 
					stance = 20;
					break;
				case 3: 
					if(self.session.stats.risingFirstKindHits != 2)
						stance = 20;
					else
						stance = 10;
					break;
				case 4: 
					stance = 20;
					break;
				case 5: 
					stance = 10;
					break;
				case 6: 
					stance = 20;
					break;
				case 7: 
					stance = 20;
					break;
				case 8: 
					stance = 10;
					break;
				case 9: 
					if(self.session.state.health < self.session.stats.initialCount)
						stance = 20;
					else
						stance = 10;
					break;
				case 10: 
					stance = 10;
					break;
				case 11: 
					stance = 10;
					break;
				case 12: 
					stance = 10;
					break;
				case 13: 
					stance = 20;
					break;
				case 14: 
					stance = 20;
					break;
				case 15: 
					stance = 20;
					break;
				case 16: 
					stance = 20;
					break;
				default: 
					stance = 10;
				}
				states[i] = stance;
			}
		}
		byte total = 0;
		byte low = 0;
		byte high = 0;
		for(byte j = 0; j < 3; j++)
			switch(slotStates[j]){
			case 10: 
				total += 1;
				low += 1;
				break;
			case 11: 
				total += 1;
				low += 1;
				break;
			case 20: 
				total += 1;
				high += 1;
				break;
			default: 
			}
		// All low, including no counted slots at all, gives 21; all high gives 24; one high gives
		// 22; two high with one low gives 23. Example: {10, 20, 30} counts two slots with one low,
		// so low is total - 1 and the result is 22.
		if(low == total)
			return 21;
		else if(high == total)
			return 24;
		if(low == total - 1){
			return 22;
		} else if(low == total - 2){
			return 23;
		}
		return 21;
	}

	private static int getRewardValue(byte level){
		return rewardTable[HammerGame.clampIndex(level, rewardTableLength)];
	}

	private static byte getCooldown(byte level){
		return cooldownTable[HammerGame.clampIndex(level, cooldownTableLength)];
	}

	/**
	 * Weight is reward plus 100 times cooldown; a reward of 70 with a cooldown of 5 gives 570.
	 */
	private static int getWeight(byte level){
		return getRewardValue(level) + getCooldown(level) * 100;
	}

	/**
	 * Derives a delay from a stance code and the level weight: 20/30 double it, 21/31 keep it,
	 * 22/32 take a third and 23/33 a fifth by integer division, 24/34 give 1 and any other code 0.
	 * With weight 480 that is 960, 480, 160, 96 and 1.
	 */
	public static int getDelayFor(byte stance, byte level){
		switch(stance){
		case 20: 
		case 30: 
			return Math.abs(getWeight(level) << 1);
		case 21: 
		case 31: 
			return Math.abs(getWeight(level));
		case 22: 
		case 32: 
			return Math.abs(getWeight(level) / 3);
		case 23: 
		case 33: 
			return Math.abs(getWeight(level) / 5);
		case 24: 
		case 34: 
			return 1;
		default: 
			return 0;
		}
	}

	/**
	 * Successor of a stance code: 21 or 31 go to 30, 22–24 and 32–34 go to 31, and anything else,
	 * 30 included, goes to 32. Repeated calls from 21 therefore give 30, then 32, and stay there.
	 */
	public static byte getNextStance(byte stance){
		switch(stance){
		case 21: 
		case 31: 
			return 30;
		case 22: 
		case 23: 
		case 24: 
		case 32: 
		case 33: 
		case 34: 
			return 31;
		default: 
			return 32;
		}
	}

	/**
	 * Picks a tier from the level and the score; higher score bands reach the higher tiers through
	 * successive chance calls. Index 0 and indexes outside 0–29 always give 1, indexes 1–3 give at
	 * most 2, and 4–24 can give 3.
	 */
	public static byte rollTier(byte level, int score){
		switch(level){
		case 0: 
			return 1;
		case 1: 
			if(score < 40000)
				return 1;
			if(score < 50000){
				if(TextFont.chance(90))
					return 1;
				return 2;
			}
			if(TextFont.chance(80))
				return 1;
			return 2;
		case 2: 
			if(score < 40000)
				return 1;
			if(score < 50000){
				if(TextFont.chance(80))
					return 1;
				return 2;
			}
			if(TextFont.chance(60))
				return 1;
			return 2;
		case 3: 
			if(score < 10000)
				return 1;
			if(score < 20000){
				if(TextFont.chance(60))
					return 1;
				return 2;
			}
			if(score < 30000){
				if(TextFont.chance(40))
					return 1;
				return 2;
			}
			if(TextFont.chance(20))
				return 1;
			return 2;
		case 4: 
			if(score < 10000)
				return 1;
			if(score < 20000){
				if(TextFont.chance(80))
					return 1;
				if(TextFont.chance(100))
					return 2;
				return 3;
			}
			if(score < 30000){
				if(TextFont.chance(40))
					return 1;
				if(TextFont.chance(66))
					return 2;
				return 3;
			}
			if(TextFont.chance(20))
				return 1;
			if(TextFont.chance(50))
				return 2;
			return 3;
		case 5: 
		case 6: 
		case 7: 
		case 8: 
		case 9: 
		case 10: 
		case 11: 
		case 12: 
		case 13: 
		case 14: 
		case 15: 
		case 16: 
		case 17: 
		case 18: 
		case 19: 
		case 20: 
		case 21: 
		case 22: 
		case 23: 
		case 24: 
			if(score < 10000)
				return 1;
			if(score < 30000){
				if(TextFont.chance(80))
					return 1;
				if(TextFont.chance(100))
					return 2;
				return 3;
			}
			if(score < 50000){
				if(TextFont.chance(40))
					return 1;
				if(TextFont.chance(66))
					return 2;
				return 3;
			}
			if(TextFont.chance(20))
				return 1;
			if(TextFont.chance(50))
				return 2;
			return 3;
		// Indexes 25–29 ignore the score and map ResourceLoader.nextInt(3) results 0, 1 and 2 to
		// tiers 1, 2 and 3; any other result gives 1.
		case 25: 
		case 26: 
		case 27: 
		case 28: 
		case 29: 
			byte roll;
			if((roll = (byte)ResourceLoader.nextInt(3)) == 0)
				return 1;
			if(roll == 1)
				return 2;
			if(roll == 2)
				return 3;
			return 1;
		default: 
			return 1;
		}
	}

	/**
	 * Draws a count of 1 to 3 by kind, then lowers it to limit, kind - coin100Shown, but never below
	 * 1. Example: kind 5 with coin100Shown 4 leaves a limit of 1, so any draw becomes 1; with
	 * coin100Shown 5 or more the limit is at most 0 and the result is still 1.
	 */
	public final byte rollCount(byte kind){
		byte count;
		int limit = kind - session.stats.coin100Shown;
		switch(kind){
		case 0: 
			count = 1;
			break;
		case 1: 
			count = 1;
			break;
		case 2: 
		case 3: 
			if(!TextFont.chance(70))
				count = 2;
			else
				count = 1;
			break;
		case 4: 
		case 5: 
			if(!TextFont.chance(50))
				if(TextFont.chance(60))
					count = 2;
				else
					count = 3;
			else
				count = 1;
			break;
		case 6: 
			if(!TextFont.chance(20))
				if(TextFont.chance(50))
					count = 2;
				else
					count = 3;
			else
				count = 1;
			break;
		case 7: 
		case 8: 
		case 9: 
		case 10: 
		case 11: 
		case 12: 
			if(!TextFont.chance(70))
				if(TextFont.chance(66))
					count = 2;
				else
					count = 3;
			else
				count = 1;
			break;
		default: 
			count = 1;
		}
		while(count > limit)
			count -= 1;
		if(count <= 0)
			count = 1;

		return count;
	}

	/**
	 * Returns 1 unless chance(1) succeeds; after that, chance(50) gives 2, then chance(10) gives
	 * 3, and otherwise 1.
	 */
	public static byte rollSpecial(){
		if(!TextFont.chance(1))
			return 1;
		if(TextFont.chance(50))
			return 2;
		if(TextFont.chance(10))
			return 3;

		return 1;
	}

	/**
	 * Cost of a note. During level 6 phase 1, a skill note whose local level is 2 costs 0 before
	 * any other rule applies.
	 */
	public final int evaluateCost(Note note){
		byte type = note.type;
		if(specialActive && note.isSkill() && Sprite.toLocalLevel(type) == 2)
			switch(phaseState){
			case 1: 
				return 0;
			default: 
			}
		switch(type){
		case 7: 
		case 8: 
		case 9: 
		case 10: 
		case 11: 
		case 12: 
		case 13: 
		case 14: 
			// Level moves for types 7–14: going above the spawner's current level costs that
			// level's price, going below is free, and staying costs the price unless
			// Sprite.isLevelZero holds. Example: current 1 and target 3 cost priceTable[3], 20000.
			byte current = session.spawner.level;
			byte level;
			if((level = Sprite.toLocalLevel(type)) > current)
				return priceTable[HammerGame.clampIndex((level), priceTableLength)];
			if(level < current)
				return 0;
			if(Sprite.isLevelZero(level))
				return 0;
			else
				return priceTable[HammerGame.clampIndex((level), priceTableLength)];
		case 15: 
			return 0;
		case 16: 
			int score;
			// Type 16 with a score of at least 5000 and chance(50): the loop finds the largest
			// multiple of 5000 below the score, or 5000 when the score is 10000 or less. A score
			// of 12000 gives 10000; a score of 10000 gives 5000.
			if((score = session.state.score) >= 5000 && TextFont.chance(50)){
				int amount;
				for(amount = 5000; amount + 5000 < score; amount += 5000);
				return amount;
			}

			// Otherwise a roll of ResourceLoader.nextInt(100) + 1 picks a band: up to 1 gives
			// 50000, up to 6 gives 40000, up to 15 gives 30000, up to 25 gives 5000, up to 50
			// gives 5000 in world 0 and 20000 elsewhere, and anything above gives 10000.
			byte roll;
			if((roll = (byte)(ResourceLoader.nextInt(100) + 1)) <= 1)
				return 50000;
			if(roll <= 6)
				return 40000;
			if(roll <= 15)
				return 30000;
			if(roll <= 25)
				return 5000;
			if(roll <= 50)
				if(session.worldIndex == 0)
					return 5000;
				else
					return 20000;
			if(roll <= 100)
				return 10000;
			else
				return 10000;
		case 17: 
			return 0;
		default: 
			return 0;
		}
	}

	/**
	 * Score in steps of 5000, capped at 10: 23000 gives 4 and 60000 gives 10.
	 */
	public static int toLevel(int score){
		int level;
		if((level = score / 5000) > 10)
			level = 10;
		return level;
	}

	/**
	 * Empties and drops both queues, the slot arrays and the session. update, refreshSlots,
	 * chooseStance, rollCount and evaluateCost all read these, so none of them may run afterwards.
	 */
	public final void release(){
		MapUtil self = this;
		self.attackQueue.removeAllElements();
		self.attackQueue = null;
		self.defenseQueue.removeAllElements();
		self.defenseQueue = null;
		self.slotFlags = null;
		self.slotStates = null;
		self.session = null;
	}

	// Looks through both queues for an entry of kind 27.
	private boolean hasSpecialEntry(){
		boolean ret;
		// Pass 0 scans attackQueue and pass 1 scans defenseQueue; the first entry with kindId 27
		// returns true at once, and empty queues are skipped.
		for(byte i = 0; i < 2; i++){
			Vector queue;
			if(i != 0 && i == 1) 
				queue = defenseQueue;
			else
				queue = attackQueue; 
			
			if(!queue.isEmpty()){
			int size = queue.size();
			for(int k = 0; k < size; k++){
				if(((Slot)queue.elementAt(k)).kindId == 27){
				ret = true; 
				return ret;
			} 
			} } 
		} 


		ret = false;
		
		return ret;
	}
}
