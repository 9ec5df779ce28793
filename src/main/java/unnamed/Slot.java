/*
 * Describes one weighted entry with a kind id, a value range minValue..maxValue, a level range
 * minLevel..maxLevel and a counter. Every field is final except counter, which starts at 0 in
 * entries built by the factories.
 */
package unnamed;

final class Slot {
	public final int minValue;
	public int counter;
	public final byte kindId;
	public final byte minLevel;
	public final byte maxLevel;
	public final int weight;
	public final int maxValue;

	public Slot() {
		// The no-argument form fills every field with its type's minimum value.
		this.kindId = Byte.MIN_VALUE;
		this.weight = Integer.MIN_VALUE;
		this.counter = Integer.MIN_VALUE;
		this.minValue = Integer.MIN_VALUE;
		this.maxValue = Integer.MIN_VALUE;
		this.minLevel = Byte.MIN_VALUE;
		this.maxLevel = Byte.MIN_VALUE;
	}

	private Slot(byte kindId, int weight, int minValue, int maxValue, byte minLevel, byte maxLevel) {
		this.kindId = kindId;
		this.weight = weight;
		this.counter = 0;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.minLevel = minLevel;
		this.maxLevel = maxLevel;
	}

	public static Slot create(byte kindId, int weight, int minValue, int maxValue, byte minLevel, byte maxLevel) {
		return new Slot(kindId, weight, minValue, maxValue, minLevel, maxLevel);
	}

	public static Slot createSimple(byte kindId, int weight, byte minLevel) {
		// The value range is fixed to 0..1 and maxLevel to 2.
		return create(kindId, weight, 0, 1, minLevel, (byte) 2);
	}

	public static Slot createDefault(byte kindId, int weight) {
		// Value range is 0..Integer.MAX_VALUE and both levels are 0.
		return create(kindId, weight, 0, Integer.MAX_VALUE, (byte) 0, (byte) 0);
	}
}
