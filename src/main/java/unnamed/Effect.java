/*
 * Short-lived animations: each instance picks its frame images, screen position, lifetime, frame
 * schedule and draw layer from a kind number at construction. advance() is then called with
 * elapsed time to choose the current frame until the lifetime runs out and alive turns false.
 * Kinds 0-3 reuse image arrays cached on the owning GameWorld when those are non-null and
 * otherwise load them anew. release() drops the held references.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import pl.calmetix.trzepwleb.HammerGame;

// Animowany efekt wyświetlany przez określony czas
public final class Effect {
	public boolean alive;
	public final byte layer;
	public final int posX, posY;
	private GameWorld owner;
	Image[] frames;   // klatki animacji
	public byte frameTotal;
	/**
	 * Index into frames picked through frameMap, not a position within frameMap.
	 */
	public byte frameCursor;
	private byte kind;   // typ efektu
	private byte[] frameMap;   // kolejność klatek w czasie życia
	private int duration;   // czas życia
	private int remaining;   // pozostały czas życia
	private byte stepCount;

	private Effect(GameWorld owner, byte kind, int posX, int posY) {
		this.owner = owner;
		this.kind = kind;
		frames = loadFrames(this.kind);
		frameTotal = (byte) frames.length;
		frameCursor = 0;
		// Kind 4 treats the given point as the centre and shifts it by half the first frame's
		// size, so a 40x20 frame at (100,100) is placed at (80,90).
		if (this.kind == 4) {
			this.posX = posX - (frames[0].getWidth() >> 1);
			this.posY = posY - (frames[0].getHeight() >> 1);
		} else {
			this.posX = posX;
			this.posY = posY;
		}
		int i = 0;
		switch (this.kind) {
		case 0:
			i = 1000 - ResourceLoader.nextInt(500);
			break;
		case 1:
			i = 1000;
			break;
		case 2:
			i = 600;
			break;
		case 3:
			i = 600;
			break;
		case 4:
			i = 500 * 3;
			break;
		}
		duration = i;
		remaining = duration;
		byte[] j;
		switch (this.kind) {
		case 0:
			j = new byte[] { 0, 1, 2, 3, 4, 5 };
			break;
		case 1:
			j = new byte[] { 0, 1, 2, 3, 3, 4, 4, 4, 4, 4 };
			break;
		case 2:
			j = new byte[] { 0, 1, 2, 3, 4, 5, 5, 5, 5, 5 };
			break;
		case 3:
			j = new byte[] { 0, 1, 2, 3, 4, 5, 5, 5, 5, 5 };
			break;
		case 4:
			// Entries index frames, so each must stay below that kind's image count; kind 4
			// reaches index 11 of its 12 images.
			j = new byte[] { 0, 1, 2, 2, 3, 4, 5, 5, 6, 7, 8, 8, 9, 10, 11, 11 };
			break;
		default:
			j = new byte[] { 0 };
			break;
		}
		frameMap = j;
		stepCount = (byte) frameMap.length;
		byte k = 0;
		switch (this.kind) {
		case 0:
			k = 0;
			break;
		case 1:
			k = 1;
			break;
		case 2:
			k = 1;
			break;
		case 3:
			k = 1;
			break;
		case 4:
			k = 2;
			break;
		}
		layer = k;
		alive = true;
	}

	public static Effect create(GameWorld owner, byte kind, int posX, int posY) {
		return new Effect(owner, kind, posX, posY);
	}

	public static Image[] bombFrames() {
		return HammerGame.loadImages(new String[] { "bombExpl0", "bombExpl1", "bombExpl2", "bombExpl3", "bombExpl4",
				"bombExpl5", }, 6);
	}

	public static Image[] plusFrames() {
		return HammerGame.loadImages(new String[] { "plus0", "plus1", "plus2", "plus3", "plus4", }, 5);
	}

	public static Image[] fuuFrames() {
		return HammerGame.loadImages(new String[] { "fuu0", "fuu1", "fuu2", "fuu3", "fuu4",
				"fuu5", }, 6);
	}

	public static Image[] wowFrames() {
		return HammerGame.loadImages(new String[] { "wow0", "wow1", "wow2", "wow3", "wow4",
				"wow5", }, 6);
	}

	private Image[] loadFrames(int kind) {
		switch (kind) {
		case 0:
			if (owner.bombCache != null) {
				return owner.bombCache;
			}
			return bombFrames();
		case 1:
			if (owner.plusCache != null) {
				return owner.plusCache;
			}
			return plusFrames();
		case 2:
			if (owner.fuuCache != null) {
				return owner.fuuCache;
			}
			return fuuFrames();
		case 3:
			if (owner.wowCache != null) {
				return owner.wowCache;
			}
			return wowFrames();
		case 4: {
			try {
				return HammerGame.loadImages(new String[] { "cnt0", "cnt1", "cnt2", "cnt3", "cnt4", "cnt5", "cnt6",
						"cnt7", "cnt8", "cnt9", "cnt10", "cnt11", }, 12);
			} catch (java.lang.OutOfMemoryError e) {
				HammerGame.collectGarbage();
				// Przy braku pamięci puste klatki 1x1
				Image cntDummy = Image.createImage(1, 1);
				Image[] cntDummyFrames = new Image[12];

				for (int i = 0; i < 12; i++) {
					cntDummyFrames[i] = cntDummy;
				}

				return cntDummyFrames;
			} catch (java.lang.Throwable e) {
				throw e;
			}
		}
		default: {
			// Unknown kinds get one 1x1 image, matching the one-entry frame map {0} chosen in the
			// constructor.
			return new Image[] { Image.createImage(1, 1), };
		}
		}
	}

	public final void release() {
		if (frames != null)
			frames = null;
		frameMap = null;
		owner = null;
	}

	public final void advance(int delta) {
		remaining -= delta;
		// Once remaining reaches zero or below, the effect is marked dead and frameCursor keeps
		// its last value.
		if (remaining > 0) {
			// Elapsed share of the lifetime scaled to stepCount steps: for kind 1 (1000 ms, 10
			// steps), 350 ms elapsed leaves 650 remaining, and 10*350/1000 = 3 selects
			// frameMap[3].
			byte progress = (byte) (stepCount * (duration - remaining) / duration);
			frameCursor = frameMap[HammerGame.clampIndex(progress, stepCount)];
		} else
			alive = false;
	}
}
