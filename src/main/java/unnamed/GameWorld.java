package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.calmetix.trzepwleb.HammerGame;

/**
 * The game screen (101): one level, from the intro dialog 1010 to its medal. Nine holes in a 3x3
 * grid, lanes 0 to 8 row by row; the level script (MapUtil) and the weighted queues decide what
 * comes out, the hammer (Sprite) swings to the hole the player picks, and Note applies what a hit,
 * a miss or an escape does through the methods below. Everything runs from paint() on the screen's
 * own clock (localTime), so the level stops while a dialog is open or the screen is paused.
 */
public final class GameWorld
        extends BaseScreen {
    /**
     * Flags the hammer raises for this screen: alertShown and alertReady gate its damage alert
     * 1077, dropRequested follows a downgrade, pauseRequested and resumeRequested follow a broken
     * handle that has nothing weaker to turn into.
     */
    static final class Flags {
        public boolean alertShown;
        public boolean alertReady;
        public boolean dropRequested;
        public boolean pauseRequested;
        public boolean resumeRequested;
    }

    // Bottom of the HUD band and the size of its buttons.
    private static final int HUD_HEIGHT = 116;
    private static final int BUTTON_Y = 38;
    private static final int BUTTON_SIZE = 48;
    // Height of one row of holes; the row 0 moles may rise up to width - 9 (see Note).
    private static final int ROW_STEP = 88;
    // The countdown before the first spawn, and how much MOC3 adds.
    private static final int COUNTDOWN = 1500;
    private static final int SLOW_TIME = 10000;

    public final HammerGame hammer;
    public final GameState state;
    public final byte playerIndex;
    public final byte worldIndex;
    public final Stats stats;
    public Sprite spawner;
    public final MapUtil config;
    /** Note types the level script wants out of a hole, as Byte, oldest first. */
    public final Vector queuedActions = new Vector();
    public final Flags flags = new Flags();
    /** Set after the skull took every heart, so the loss is told by 1022 instead of 1021. */
    public boolean killedBySkull;
    /** True once the level is won or left; HammerGame.saveProgress then leaves it alone. */
    public volatile boolean finished;
    public boolean showHint;

    // Note frames and item pictures, as Note reads them.
    public Image[] noteImagesA;
    public Image[] noteImagesB;
    public Image[] noteImagesC;
    public Image smallCoinImage;
    public Image coin100Image;
    public Image goldCoinImage;
    public Image firstAidImage;
    public Image heartItemImage;
    public Image gemImage;
    public Image keyItemImage;
    public Image bombItemImage;
    public Image giftImage;
    public Image treasureImage;
    public Image pinImage;
    public Image pinShadowImage;
    public Image skullImage;
    public Image thiefImage;
    public Image mineImage;
    public Image webImage;
    public Image bonusImage;
    // The price balloon over offers: the balloon, one coin tip, and their sizes.
    public Image balloonImage;
    public Image balloonTip;
    public int balloonWidth;
    public int tipWidth;
    public int balloonHeight;
    // The bar under a mole: full and emptied.
    public Image barImage;
    public Image barEmptyImage;
    public int barWidth;
    public int barHeight;
    public Image[] overlays;
    public int overlayWidth;
    public int overlayHeight;
    /** Hammer icons per level 0 to 7. */
    public Image[] icons;
    public Image[] bombCache;
    public Image[] plusCache;
    public Image[] fuuCache;
    public Image[] wowCache;
    /** Top-left corner of the hammer at rest. */
    public int originX;
    public int originY;

    private final Note[] notes = new Note[9];
    private final boolean[] closed = new boolean[9];
    private final int[] holeX = new int[9];
    private final int[] holeY = new int[9];
    private final Vector effects = new Vector();
    private final Vector dialogQueue = new Vector();
    private Action lastAction;
    /** 0 intro (1010 is up), 1 countdown, 2 play, 3 over. */
    private volatile byte phase;
    private long lastTime = Long.MIN_VALUE;
    private int levelTime;
    private int duration;
    private int countdown;
    private int spawnTimer;
    private int turnsToSkip;
    private byte activeLane = -1;
    private byte queuedLane = -1;
    private volatile byte tapLane = -1;
    private volatile byte powerRequest = -1;
    private volatile boolean powerForced;
    private volatile boolean blockMode;
    private volatile int slowLeft;
    private final int[] rechargeLeft = new int[3];
    private final int[] powerFlash = new int[3];
    private int rechargeTime;
    private volatile boolean swapPending;
    private volatile byte hammerLevel;
    private byte pendingShade = -1;
    private boolean pausedByApp;

    public GameWorld(GameView gameView) {
        super(gameView);
        hammer = (HammerGame) gameView.host;
        state = hammer.saveData;
        playerIndex = state.selected;
        worldIndex = GameState.cellRow((int) playerIndex);
        // Lanes 0-2 are the top row. Each row's lip lies ROW_STEP below the one above, starting
        // one step below the line row 0's moles may not rise past.
        for (byte lane = 0; lane < 9; lane++) {
            holeX[lane] = (width / 3 >> 1) + width / 3 * (lane % 3);
            holeY[lane] = width - 9 + ROW_STEP * (lane / 3 + 1);
        }
        originX = width - 130;
        originY = HUD_HEIGHT + 54;
        // One row of 7 frames per basic animal (types 0, 1 and 2), as Note picks them.
        Image[] frames = cutStrip("gameAnimals", 7, 3);
        noteImagesA = new Image[7];
        noteImagesB = new Image[7];
        noteImagesC = new Image[7];
        System.arraycopy(frames, 0, noteImagesA, 0, 7);
        System.arraycopy(frames, 7, noteImagesB, 0, 7);
        System.arraycopy(frames, 14, noteImagesC, 0, 7);
        // The items of types 3, 4, 5, 6, 16/17, 18, 19, 20, 21/22, 23 and 30, in that order.
        frames = cutStrip("gameItems", 11, 1);
        smallCoinImage = frames[0];
        coin100Image = frames[1];
        goldCoinImage = frames[2];
        firstAidImage = frames[3];
        heartItemImage = frames[4];
        gemImage = frames[5];
        keyItemImage = frames[6];
        bombItemImage = frames[7];
        giftImage = frames[8];
        treasureImage = frames[9];
        bonusImage = frames[10];
        // The badges of the special types 24 to 29, drawn over the animal they borrow.
        frames = cutStrip("gameHazards", 6, 1);
        pinImage = frames[0];
        pinShadowImage = frames[1];
        skullImage = frames[2];
        thiefImage = frames[3];
        mineImage = frames[4];
        webImage = frames[5];
        icons = cutStrip("gameIcons", 8, 1);
        balloonImage = ResourceLoader.loadImage("gamePrice");
        balloonTip = ResourceLoader.loadImage("gameCoin");
        if (balloonImage != null) {
            balloonWidth = balloonImage.getWidth();
            balloonHeight = balloonImage.getHeight();
        }
        if (balloonTip != null) {
            tipWidth = balloonTip.getWidth();
        }
        barImage = ResourceLoader.loadImage("gameBar");
        if (barImage != null) {
            // The emptied part of the bar is the same picture, lightened.
            barEmptyImage = HammerGame.makeLighter(barImage);
            barWidth = barImage.getWidth();
            barHeight = barImage.getHeight();
        }
        overlays = loadOverlays();
        if (overlays[0] != null) {
            overlayWidth = overlays[0].getWidth();
            overlayHeight = overlays[0].getHeight();
        }
        // MapUtil reads stats (with its starting hearts), the hammer and the save data while it
        // is built, and may already ask for a bonus effect.
        stats = new Stats(this);
        spawner = Sprite.create(this, state.stage, state.rank);
        config = new MapUtil(this);
        duration = config.phased == 0 ? config.cooldownBase : (int) config.timeLimit;
        rechargeTime = config.rechargeLimit * 1000;
        spawnTimer = config.interval;
        queueDialog((short) 1010);
    }

    /**
     * Cuts a strip of columns x rows equal frames, row by row. A missing strip gives 1x1 frames,
     * so the notes still have a size.
     */
    private static Image[] cutStrip(String name, int columns, int rows) {
        Image strip = ResourceLoader.loadImage(name);
        Image[] frames = new Image[columns * rows];
        for (int i = 0; i < frames.length; i++) {
            if (strip == null) {
                frames[i] = Image.createImage(1, 1);
            } else {
                int w = strip.getWidth() / columns;
                int h = strip.getHeight() / rows;
                frames[i] = Image.createImage(strip, i % columns * w, i / columns * h, w, h, 0);
            }
        }
        return frames;
    }

    /** The hit overlay frames shown over a finished mole: the first four bomb frames. */
    public static Image[] loadOverlays() {
        return HammerGame.loadImages(new String[] {"bombExpl0", "bombExpl1", "bombExpl2", "bombExpl3"}, 4);
    }

    /**
     * Hits a note needs. Coins need one per coin in the stack (damage). Animals and specials need
     * two with the world's base hammer, one more for each level below it and one less for each
     * level above, from 1 to 5. Other items need one.
     */
    public static byte hitsNeeded(byte world, byte hammerLevel, Note note) {
        if (note.isCoin()) {
            return note.damage;
        }
        if (note.isTap() || note.isSpecial()) {
            int hits = Sprite.baseLevels[HammerGame.clampIndex(world, 6)] + 2 - hammerLevel;
            if (hits < 1) {
                return 1;
            }
            if (hits > 5) {
                return 5;
            }
            return (byte) hits;
        }
        return 1;
    }

    public final int laneCenter(byte lane) {
        return holeX[HammerGame.clampIndex(lane, 9)];
    }

    /** The y of a hole's lip, where its notes are clipped. */
    public final int lipY(byte lane) {
        return holeY[HammerGame.clampIndex(lane, 9)];
    }

    /**
     * The y a note stands on, and where the hammer comes down: just above the lip, so the price
     * balloon under an offer shows.
     */
    public final int hitYOf(int lane) {
        return holeY[HammerGame.clampIndex(lane, 9)] - 4;
    }

    /** World 5 (Złota Wyspa) is the final stage. */
    public final boolean isFinalStage() {
        return worldIndex == 5;
    }

    /**
     * Draws a kind from the level's defense queue by weight, for the look of a special note;
     * kind is returned when nothing can be drawn.
     */
    public final byte pickNote(byte kind) {
        Slot slot = pickSlot(config.defenseQueue);
        if (slot != null) {
            return slot.kindId;
        }
        return kind;
    }

    /** A slot by weight among those still below their maxValue, or null. */
    private Slot pickSlot(Vector queue) {
        int total = 0;
        int size = queue.size();
        for (int i = 0; i < size; i++) {
            Slot slot = (Slot) queue.elementAt(i);
            if (slot.counter < slot.maxValue) {
                total += slot.weight;
            }
        }
        if (total <= 0) {
            return null;
        }
        int roll = ResourceLoader.nextInt(total);
        for (int i = 0; i < size; i++) {
            Slot slot = (Slot) queue.elementAt(i);
            if (slot.counter < slot.maxValue) {
                roll -= slot.weight;
                if (roll < 0) {
                    return slot;
                }
            }
        }
        return null;
    }

    /**
     * Queues a dialog of HammerGame.createDialog. Dialogs show one at a time from paint(); an id
     * already waiting is not queued twice.
     */
    public final void queueDialog(short id) {
        Short value = new Short(id);
        if (!dialogQueue.contains(value)) {
            dialogQueue.addElement(value);
        }
    }

    private boolean isDialogUp() {
        Boolean shown = hammer.dialogShown;
        return shown != null && shown.booleanValue();
    }

    /** Whether a lost heart counts now: in play, and on level 3 only once the spikes were hit. */
    public final boolean heartsAtStake() {
        return phase == 2 && !(config.counterAttack && config.subState < 2);
    }

    /** Loses one heart. */
    public final void loseHeart() {
        state.addHealth(-1);
        stats.lossCount++;
        stats.heartLost = true;
        stats.dirty = true;
        hammer.vibrate(200);
    }

    /** Forgets a hole picked while the hammer was busy, once what was in it is gone or bad. */
    public final void deselectLane(byte lane) {
        if (queuedLane == lane) {
            queuedLane = -1;
        }
    }

    /** The next regular spawn turn is skipped, giving room after a prize. */
    public final void skipTurn() {
        turnsToSkip++;
    }

    /** The mine blew: every other hole is emptied. */
    public final void flush() {
        for (byte lane = 0; lane < 9; lane++) {
            Note note = notes[lane];
            if (note != null && lane != activeLane) {
                if (note.isTap() || note.isSpecial()) {
                    stats.addAnimalsOut(-1);
                } else if (note.isNormal()) {
                    stats.addItemsOut(-1);
                }
                note.release();
                notes[lane] = null;
            }
        }
    }

    /** The blast of the mine in its hole; it took a heart slot, which 1011 offers back. */
    public final void mineBlastAt(byte lane) {
        addEffect((byte) 0, lane);
        queueDialog((short) 1011);
    }

    /** The spider web glues the hammer for ms; 1050 offers to free it. */
    public final void glueHammer(int ms) {
        spawner.addPauseTime(ms);
        queueDialog((short) 1050);
    }

    /** The gold coin was collected: the tally of notes since the last one starts again. */
    public final void resetCounter() {
        state.counter = 0;
    }

    /** A power was picked up: its HUD button flashes. */
    public final void flashPowerButton(byte type) {
        switch (type) {
            case 18:
                powerFlash[0] = 1000;
                break;
            case 20:
                powerFlash[1] = 1000;
                break;
            case 19:
                powerFlash[2] = 1000;
                break;
            default:
                break;
        }
    }

    /**
     * The outcome of the note being judged: 2 a good animal got away, 5 coins, 6 an item. 0 (a
     * partial hit) and 1 (a kill) show only the note's own frames.
     */
    public final void showOutcome(byte kind) {
        switch (kind) {
            case 2:
                addEffect((byte) 2, activeLane);
                break;
            case 5:
                addEffect((byte) 1, activeLane);
                break;
            case 6:
                addEffect((byte) 3, activeLane);
                break;
            default:
                break;
        }
    }

    /** A mission was done. */
    public final void addBonusEffect() {
        addEffectAt((byte) 3, width >> 1, HUD_HEIGHT + 40);
    }

    /** Remembers the hammer's new tint; it is applied on the next frame, to the hammer then shown. */
    public final void requestShade(byte shade) {
        pendingShade = shade;
        if (shade < 2 && stats != null) {
            stats.hammerWorn = true;
        }
    }

    /** Asks for a fresh hammer of the level; it replaces the current one on the next frame. */
    public final void requestHammerLevel(byte level) {
        hammerLevel = level;
        swapPending = true;
    }

    /** Frees what can be loaded again: the overlay and effect frames. */
    public final void releaseCaches() {
        overlays = null;
        bombCache = null;
        plusCache = null;
        fuuCache = null;
        wowCache = null;
    }

    /** Writes the hammer (or the one about to replace it) back into the save data. */
    public final void storeHammer() {
        if (swapPending) {
            state.stage = hammerLevel;
            state.rank = Sprite.getThreshold((byte) 2, hammerLevel);
        } else {
            state.stage = spawner.level;
            state.rank = spawner.value;
        }
    }

    /** The level text of 1004 and 1010, before the missions. */
    public final String describeLevel(byte level) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Plansza ").append(level + 1).append("\n");
        String thief = hammer.thiefText();
        if (thief.length() > 0) {
            buffer.append(thief).append("\n");
        }
        return buffer.toString();
    }

    public final String missionLabel(byte type) {
        switch (type) {
            case 1:
                return "Nie pozwól uciec żadnemu zwierzakowi";
            case 2:
                return "Traf zwierzaka pierwszego rodzaju, gdy wychodzi z dołka";
            case 3:
                return "Traf dokładnie 2 razy zwierzaka pierwszego rodzaju, gdy wychodzi z dołka";
            case 4:
                return "Traf zwierzaka, gdy wychodzi z dołka";
            case 5:
                return "Nie pozwól niczemu się schować";
            case 6:
                return "Zdobądź młotek, na który nietoperze nie są odporne";
            case 7:
                return "Uderz w dołek z kolcami";
            case 8:
                return "Nie strać żadnego serduszka";
            case 9: {
                StringBuffer buffer = new StringBuffer();
                buffer.append("Zakończ planszę, mając co najmniej ").append(stats.initialCount).append(" ");
                buffer.append(HammerGame.pluralSuffix(stats.initialCount));
                return buffer.toString();
            }
            case 10:
                return "Nie pozwól schować się żadnej monecie";
            case 11:
                return "Nie pozwól schować się żadnej monecie 100";
            case 12:
                return "Nie daj się okraść złodziejowi";
            case 13:
                return "Zbierz złotą monetę";
            case 14:
                return "Traf zwierzaka, gdy chowa się do dołka";
            case 15:
                return "Zbierz prezent";
            case 16:
                return "Znajdź skarb";
            default:
                return "Brak misji";
        }
    }

    /**
     * Dispatches on the answer to the dialog that was shown, as MapScreen does. A null icon means
     * the dialog ends here and any queued controller action runs; a non-null icon means a
     * follow-up dialog or a purchase is under way.
     */
    public final void setState(Object object) {
        Action dialog = hammer.pendingDialog;
        if (dialog == null) {
            return;
        }
        short dialogId = (short) dialog.messageId;
        int result = dialog.getSelected();
        Action icon = null;
        switch (dialogId) {
            case 1003:
                switch (result) {
                    case 0:
                        hammer.showDialog((short) 1004);
                        icon = HammerGame.medalGoldIcon;
                        break;
                    case 1:
                        leave(101);
                        break;
                    case 2:
                        leave(102);
                        break;
                    case 3:
                        leave(3);
                        break;
                    default:
                        break;
                }
                break;
            case 1004:
                if (result == 0) {
                    icon = send(10040, dialogId);
                }
                break;
            case 1010:
                if (result == 0) {
                    icon = send(10100, dialogId);
                } else if (phase == 0) {
                    countdown = COUNTDOWN;
                    phase = 1;
                }
                break;
            case 1011:
                if (result == 0) {
                    icon = send(10110, dialogId);
                }
                break;
            case 1020:
                if (result == 0) {
                    byte medal = state.slots[playerIndex];
                    icon = send(medal == 21 || medal == 31 ? 10200 : 10201, dialogId);
                } else {
                    // The better medal is declined, so the won one is final, as on the map (2020).
                    if (state.isPassable(playerIndex)) {
                        state.slots[playerIndex] = GameState.tileToFrame(state.slots[playerIndex]);
                    }
                    leave(102);
                }
                break;
            case 1021:
            case 1022:
                switch (result) {
                    case 0:
                        icon = send(10220, dialogId);
                        break;
                    case 1:
                        icon = send(10210, dialogId);
                        break;
                    default:
                        leave(102);
                        break;
                }
                break;
            case 1031:
                if (result == 0) {
                    icon = send(10310, dialogId);
                }
                break;
            case 1032:
                if (result == 0) {
                    icon = send(10320, dialogId);
                }
                break;
            case 1040:
                if (result == 0) {
                    icon = send(10400, dialogId);
                }
                break;
            case 1041:
                state.addDistance();
                break;
            case 1042:
                if (result == 0) {
                    icon = send(10420, dialogId);
                }
                break;
            case 1044:
                if (result == 0) {
                    icon = send(10440, dialogId);
                }
                break;
            case 1045:
                // The next gold coin comes one cooldown from now, whatever the answer.
                state.resetCooldown();
                if (result == 0) {
                    icon = send(10450, dialogId);
                }
                break;
            case 1050:
                if (result == 0) {
                    icon = send(10500, dialogId);
                }
                break;
            case 1061:
            case 1062:
            case 1063:
                if (result == 0) {
                    icon = send(10610 + (dialogId - 1061) * 10, dialogId);
                }
                break;
            case 1070:
            case 1071:
            case 1072:
                // "10", "4" and "1" are events x0, x1 and x2 of the power's series.
                if (result >= 0 && result < 3) {
                    icon = send(10700 + (dialogId - 1070) * 10 + result, dialogId);
                }
                break;
            case 1073:
                if (result == 0) {
                    icon = send(10730, dialogId);
                }
                break;
            case 1074:
                if (result == 0) {
                    icon = send(10740, dialogId);
                }
                break;
            case 1075:
                if (result == 0) {
                    icon = send(10750, dialogId);
                }
                break;
            case 1076:
                if (result == 0) {
                    icon = send(10760, dialogId);
                }
                break;
            case 1077:
                // The alert is not repeated: the hammer now just takes its worn tint.
                flags.alertReady = false;
                if (result == 0) {
                    icon = send(10770, dialogId);
                } else {
                    stats.repairDeclined = true;
                }
                break;
            case 1078:
            case 1079:
                if (result == 0) {
                    icon = send(dialogId == 1078 ? 10780 : 10790, dialogId);
                } else {
                    spawner.retreat();
                }
                break;
            default:
                break;
        }
        if (icon == null) {
            hammer.resetGame();
            if (hammer.hasPendingAction()) {
                hammer.runPendingAction();
            }
        }
    }

    private Action send(int eventId, short dialogId) {
        hammer.sendEvent((short) eventId, dialogId);
        return HammerGame.medalSilverIcon;
    }

    /** Ends the level and queues the screen to go to: 101 plays it again, 102 the map, 3 the menu. */
    private void leave(int screen) {
        storeHammer();
        finished = true;
        hammer.setPendingAction(screen);
    }

    /**
     * Called when an event sent through sendEvent completes. On success the purchase is granted as
     * its dialog says; on failure the dialog is raised again through triggerDialog.
     */
    public final void onFocus(boolean success) {
        short eventId = hammer.lastEventId;
        hammer.lastEventId = 0;
        short arg = hammer.lastEventArg;
        hammer.lastEventArg = 0;
        if (eventId != 0 && !success) {
            hammer.triggerDialog(arg);
            return;
        }
        switch (eventId) {
            case 10040:
            case 10100:
                state.slots[playerIndex] = 31;
                state.addScore(MapUtil.getDelayFor((byte) 31, playerIndex));
                leave(102);
                break;
            case 10110:
                state.addMaxHealth(1);
                break;
            case 10200:
                state.addScore(MapUtil.getDelayFor((byte) 30, playerIndex));
                // Gold raised to diamond also gives back what the thieves took.
                if (stats.stolenCoins > 0) {
                    state.addScore(stats.stolenCoins);
                }
                state.slots[playerIndex] = 30;
                leave(102);
                break;
            case 10201:
                state.addScore(MapUtil.getDelayFor((byte) 31, playerIndex));
                state.slots[playerIndex] = 31;
                leave(102);
                break;
            case 10210:
            case 10220:
                if (state.maxHealth < 2) {
                    state.setMaxHealth(2);
                }
                state.setHealth(2);
                killedBySkull = false;
                if (eventId == 10210) {
                    leave(101);
                } else {
                    phase = 2;
                }
                break;
            case 10310:
            case 10790:
                spawner.advance();
                break;
            case 10320:
                // The Tłuczek, hammer level 1.
                requestHammerLevel((byte) 1);
                break;
            case 10760:
                requestHammerLevel(hammer.lastCheckpoint);
                break;
            case 10400:
                state.active = true;
                state.armed = true;
                break;
            case 10420:
                state.addDistance();
                queueDialog((short) 1043);
                break;
            case 10440:
                // The treasure: a better hammer, two more filled heart slots and two of each power.
                spawner.advance();
                state.addMaxHealth(2);
                state.setHealth(state.maxHealth);
                state.addGems(2);
                state.addBombs(2);
                state.addKeys(2);
                break;
            case 10450:
                state.addScore(hammer.coinValue);
                break;
            case 10500:
                spawner.paused = false;
                spawner.pauseTimer = 0;
                break;
            case 10610:
                blockMode = true;
                break;
            case 10620:
                powerForced = true;
                powerRequest = 1;
                break;
            case 10630:
                slowLeft += SLOW_TIME;
                break;
            case 10700:
            case 10701:
            case 10702:
            case 10710:
            case 10711:
            case 10712:
            case 10720:
            case 10721:
            case 10722: {
                int amount = eventId % 10 == 0 ? 10 : eventId % 10 == 1 ? 4 : 1;
                switch (eventId / 10 % 10) {
                    case 0:
                        state.addGems(amount);
                        break;
                    case 1:
                        state.addBombs(amount);
                        break;
                    default:
                        state.addKeys(amount);
                        break;
                }
                break;
            }
            case 10730:
                state.addHealth(1);
                break;
            case 10740:
                // The new slot takes the heart that found no room.
                state.addMaxHealth(1);
                state.addHealth(1);
                break;
            case 10750:
            case 10770:
            case 10780:
                spawner.changeState(2);
                flags.alertReady = true;
                break;
            default:
                break;
        }
        hammer.clearDialog();
        if (hammer.hasPendingAction()) {
            hammer.runPendingAction();
        }
    }

    /**
     * Keys 1 to 9 pick the holes of the keypad's 3x3, '*', '0' and '#' use MOC1 to MOC3, and the
     * right soft key opens the pause menu. The key is only recorded; paint() acts on it.
     */
    public final boolean onKey(int eventType, int keyCode) {
        if (eventType != 0 || isDialogUp()) {
            return false;
        }
        switch (keyCode) {
            case -7:
                openPauseMenu();
                break;
            case 42:
                requestPower((byte) 0);
                break;
            case 48:
                requestPower((byte) 1);
                break;
            case 35:
                requestPower((byte) 2);
                break;
            default:
                if (keyCode >= 49 && keyCode <= 57 && phase == 2) {
                    tapLane = (byte) (keyCode - 49);
                }
                break;
        }
        return false;
    }

    /** A press on a hole picks it; a press on a HUD button uses a power or opens the pause menu. */
    public final boolean onPointer(int eventType, int x, int y) {
        if (eventType != 0 || isDialogUp()) {
            return false;
        }
        if (y < HUD_HEIGHT) {
            if (y >= BUTTON_Y && y < BUTTON_Y + BUTTON_SIZE) {
                if (x >= width - 6 - BUTTON_SIZE) {
                    openPauseMenu();
                } else if (x >= 6 && x < 6 + 72 * 3) {
                    requestPower((byte) ((x - 6) / 72));
                }
            }
            return false;
        }
        byte lane = laneAt(x, y);
        if (lane >= 0 && phase == 2) {
            tapLane = lane;
        }
        return false;
    }

    private void openPauseMenu() {
        if (phase == 1 || phase == 2) {
            queueDialog((short) 1003);
        }
    }

    private void requestPower(byte power) {
        if (phase == 2) {
            powerForced = false;
            powerRequest = power;
        }
    }

    /** The hole under a point: its column, and the row band from the lip above to its own lip. */
    private byte laneAt(int x, int y) {
        if (x < 0 || x >= width) {
            return -1;
        }
        int column = x / (width / 3);
        int top = holeY[0] - ROW_STEP - 40;
        for (int row = 0; row < 3; row++) {
            int bottom = holeY[row * 3] + 16;
            if (y >= top && y < bottom) {
                return (byte) (row * 3 + HammerGame.clampIndex(column, 3));
            }
            top = bottom;
        }
        return -1;
    }

    public final boolean onMessage(Object sender) {
        if (!super.onMessage(sender)) {
            if (sender == HammerGame.pauseLock) {
                // The level stops here and waits in the pause menu; pauseApp goes on once notified.
                if (!isPaused()) {
                    pause();
                    pausedByApp = true;
                }
                if (!isDialogUp()) {
                    openPauseMenu();
                }
                synchronized (HammerGame.pauseLock) {
                    HammerGame.pauseLock.notifyAll();
                }
                return true;
            }
            if (sender == HammerGame.levelLock) {
                System.gc();
                Action current = hammer.currentDialog;
                if (lastAction != current) {
                    lastAction = current;
                    hammer.pendingDialog = current;
                    app.showLayer(hammer.pendingDialog);
                }
                app.inputBlocked = false;
                return true;
            }
        }
        return false;
    }

    public final boolean paint() {
        try {
            applySlide();
            // The clock only moves forward: a frame with an earlier time than the last one
            // advances nothing.
            int dt = 0;
            if (lastTime == Long.MIN_VALUE || localTime > lastTime) {
                dt = lastTime == Long.MIN_VALUE ? 0 : (int) (localTime - lastTime);
                lastTime = localTime;
            }
            if (!isDialogUp()) {
                switch (phase) {
                    case 1:
                        if (countdown == COUNTDOWN) {
                            effects.addElement(Effect.create(this, (byte) 4, width >> 1, height >> 1));
                        }
                        countdown -= dt;
                        advanceEffects(dt);
                        if (countdown <= 0) {
                            phase = 2;
                        }
                        break;
                    case 2:
                        play(dt);
                        break;
                    default:
                        break;
                }
                if (!dialogQueue.isEmpty()) {
                    short id = ((Short) dialogQueue.elementAt(0)).shortValue();
                    dialogQueue.removeElementAt(0);
                    hammer.showDialog(id);
                }
            }
            if (pausedByApp && !isDialogUp()) {
                pausedByApp = false;
                resume();
            }
            drawField(graphics);
            drawHud(graphics);
            drawEffects(graphics, 2);
            endSlide();
            return true;
        } catch (Exception e) {
            endSlide();
            return true;
        }
    }

    /** One frame of play. */
    private void play(int dt) {
        levelTime += dt;
        state.baseTime += dt;
        if (levelTime >= duration) {
            win();
            return;
        }
        // MOC3 halves the time of everything that comes out of the holes.
        int noteDt = slowLeft > 0 ? dt >> 1 : dt;
        slowLeft = Math.max(0, slowLeft - dt);
        for (int i = 0; i < 3; i++) {
            rechargeLeft[i] = Math.max(0, rechargeLeft[i] - dt);
            powerFlash[i] = Math.max(0, powerFlash[i] - dt);
        }
        config.update(levelTime);
        updateHammerState();
        byte power = powerRequest;
        if (power >= 0) {
            powerRequest = -1;
            usePower(power, powerForced);
        }
        byte tap = tapLane;
        if (tap >= 0) {
            tapLane = -1;
            if (blockMode) {
                closeHole(tap);
            } else {
                queuedLane = tap;
            }
        }
        spawn(noteDt);
        if (queuedLane >= 0 && spawner.canSwing()) {
            spawner.moveFast(queuedLane);
            queuedLane = -1;
        }
        spawner.update(dt);
        if (spawner.isLanding()) {
            strike(spawner.targetLane);
        }
        updateNotes(noteDt);
        advanceEffects(dt);
        if (!state.isAlive()) {
            phase = 3;
            dialogQueue.removeAllElements();
            queueDialog(killedBySkull ? (short) 1022 : (short) 1021);
        }
    }

    /** Time is up with hearts left: the medal, its prize, and 1020. */
    private void win() {
        phase = 3;
        dialogQueue.removeAllElements();
        byte medal = config.chooseStance();
        state.slots[playerIndex] = medal;
        state.addScore(MapUtil.getDelayFor(medal, playerIndex));
        storeHammer();
        finished = true;
        hammer.saveProgress();
        queueDialog((short) 1020);
    }

    /** Swaps, tints and flags of the hammer, and the level 6 script's hammer. */
    private void updateHammerState() {
        if (swapPending) {
            swapPending = false;
            pendingShade = -1;
            spawner.dispose();
            spawner = Sprite.create(this, hammerLevel);
            state.stage = spawner.level;
            state.rank = spawner.value;
            flags.alertReady = true;
            // In the bats phase any new hammer is one they are not immune to.
            if (config.specialActive && config.phaseState == 4) {
                config.resetSlotsFor((byte) 6);
            }
        }
        if (pendingShade >= 0) {
            spawner.setShade(pendingShade);
            pendingShade = -1;
        }
        // A weaker hammer came, or the handle broke with nothing weaker: a better one is offered.
        if (flags.dropRequested) {
            flags.dropRequested = false;
            stats.hammerDowngraded = true;
        }
        if (flags.pauseRequested || flags.resumeRequested) {
            flags.pauseRequested = false;
            flags.resumeRequested = false;
            stats.lowestHammerBroken = true;
        }
        // Level 6: the free hammer was taken, and the bats will be immune to it.
        if (config.specialActive && config.phaseState == 2) {
            config.stage = spawner;
            config.setPhaseState((byte) 3);
        }
    }

    /** Whether the level 3 spikes wait in the middle hole. */
    private boolean spikesShown() {
        return phase == 2 && config.counterAttack && config.subState == 0;
    }

    /** The hammer came down on a hole. */
    private void strike(byte lane) {
        if (lane < 0 || lane > 8) {
            return;
        }
        Note note = notes[lane];
        if (note != null) {
            if (note.isJudgeable()) {
                // Hitting a bad thing wears the hammer.
                if (note.isSpecial() && !note.isReady()) {
                    spawner.decrement();
                }
                note.markHit();
            }
            return;
        }
        if (lane == 4 && spikesShown()) {
            // The spikes break the hammer into the weaker one; 1031 follows from the script.
            stats.spikesHit++;
            config.setSubState((byte) 2);
            state.spikesBroke = true;
            spawner.retreat();
            addEffect((byte) 0, lane);
            return;
        }
        if (closed[lane]) {
            return;
        }
        // An empty hole costs a heart and wears the hammer.
        if (heartsAtStake()) {
            loseHeart();
        }
        spawner.decrement();
        addEffect((byte) 2, lane);
    }

    /** Script actions go to free holes first; then a regular turn every interval. */
    private void spawn(int dt) {
        while (!queuedActions.isEmpty()) {
            byte lane = freeLane();
            if (lane < 0) {
                break;
            }
            byte type = ((Byte) queuedActions.elementAt(0)).byteValue();
            queuedActions.removeElementAt(0);
            notes[lane] = new Note(this, lane, type, null);
        }
        // On level 3 nothing else comes out until the spikes are hit.
        if (config.counterAttack && config.subState < 2) {
            return;
        }
        spawnTimer -= dt;
        if (spawnTimer > 0) {
            return;
        }
        spawnTimer = Math.max(spawnTimer + config.interval, 1);
        if (turnsToSkip > 0) {
            turnsToSkip--;
            return;
        }
        // spawnCount animals at most, slotCount notes in all.
        if (stats.animalsOut < config.spawnCount) {
            spawnFrom(pickSlot(config.defenseQueue));
        }
        if (config.canAttack && stats.notesOut < config.slotCount) {
            spawnFrom(pickSlot(config.attackQueue));
        }
    }

    private void spawnFrom(Slot slot) {
        // Kind -1 is the weight of "nothing".
        if (slot == null || slot.kindId < 0) {
            return;
        }
        byte lane = freeLane();
        if (lane >= 0) {
            slot.counter++;
            notes[lane] = new Note(this, lane, slot.kindId, slot);
        }
    }

    /** A random empty, open hole, or -1. */
    private byte freeLane() {
        int count = 0;
        for (byte lane = 0; lane < 9; lane++) {
            if (isFree(lane)) {
                count++;
            }
        }
        if (count == 0) {
            return -1;
        }
        int pick = ResourceLoader.nextInt(count);
        for (byte lane = 0; lane < 9; lane++) {
            if (isFree(lane) && pick-- == 0) {
                return lane;
            }
        }
        return -1;
    }

    private boolean isFree(byte lane) {
        return notes[lane] == null && !closed[lane] && !(lane == 4 && spikesShown());
    }

    /**
     * Notes move, then their outcomes apply. The note under the hammer moves last, since each
     * note's update clears the hammer's block and only that one may set it again.
     */
    private void updateNotes(int dt) {
        byte target = spawner.targetLane;
        for (byte lane = 0; lane < 9; lane++) {
            if (lane != target && notes[lane] != null) {
                notes[lane].update(dt);
            }
        }
        if (target >= 0 && target < 9 && notes[target] != null) {
            notes[target].update(dt);
        }
        for (byte lane = 0; lane < 9; lane++) {
            Note note = notes[lane];
            if (note == null) {
                continue;
            }
            activeLane = lane;
            note.processState();
            // 1 got away, 3 was hit or taken.
            if (note.resultKind == 1 || note.resultKind == 3) {
                if (note.resultKind == 1) {
                    stats.recordEscape(note);
                } else {
                    stats.recordTaken(note);
                }
                note.release();
                notes[lane] = null;
            }
        }
        activeLane = -1;
    }

    /**
     * MOC1 closes a hole (gems), MOC2 bombs what is out (bombs), MOC3 slows time (keys). None
     * left asks 1070 to 1072; a power still recharging asks 1061 or 1062, a running MOC3 1063,
     * unless the purchase of that dialog forced it.
     */
    private void usePower(byte power, boolean forced) {
        if (power == 0 && blockMode) {
            blockMode = false;
            return;
        }
        if (power == 2 && slowLeft > 0) {
            queueDialog((short) 1063);
            return;
        }
        if (!(power == 0 ? state.hasGems() : power == 1 ? state.hasBombs() : state.hasKeys())) {
            queueDialog((short) (1070 + power));
            return;
        }
        if (power == 2) {
            state.addKeys(-1);
            slowLeft = SLOW_TIME;
            return;
        }
        if (rechargeLeft[power] > 0 && !forced) {
            queueDialog((short) (1061 + power));
            return;
        }
        if (power == 0) {
            // The next hole picked is closed.
            blockMode = true;
            return;
        }
        state.addBombs(-1);
        rechargeLeft[1] = rechargeTime;
        for (byte lane = 0; lane < 9; lane++) {
            Note note = notes[lane];
            if (note != null && note.isJudgeable()) {
                addEffect((byte) 0, lane);
                // Animals and coins are hit for good; bad things are blown away harmlessly;
                // offers stay.
                if (note.isTap() || note.isCoin() || note.isSpecial() && note.isReady()) {
                    note.tryAdvance();
                } else if (note.isSpecial()) {
                    note.dismiss();
                }
            }
        }
    }

    private void closeHole(byte lane) {
        blockMode = false;
        if (!closed[lane] && state.hasGems()) {
            closed[lane] = true;
            state.addGems(-1);
            rechargeLeft[0] = rechargeTime;
        }
    }

    private void addEffect(byte kind, byte lane) {
        if (lane >= 0 && lane < 9) {
            addEffectAt(kind, laneCenter(lane), lipY(lane) - 40);
        }
    }

    /** An effect of kind 0 to 3 centred on x, y. */
    private void addEffectAt(byte kind, int x, int y) {
        Image[] frames = framesOf(kind);
        if (frames != null && frames[0] != null) {
            effects.addElement(Effect.create(this, kind, x - (frames[0].getWidth() >> 1),
                    y - (frames[0].getHeight() >> 1)));
        }
    }

    private Image[] framesOf(byte kind) {
        switch (kind) {
            case 0:
                if (bombCache == null) {
                    bombCache = Effect.bombFrames();
                }
                return bombCache;
            case 1:
                if (plusCache == null) {
                    plusCache = Effect.plusFrames();
                }
                return plusCache;
            case 2:
                if (fuuCache == null) {
                    fuuCache = Effect.fuuFrames();
                }
                return fuuCache;
            case 3:
                if (wowCache == null) {
                    wowCache = Effect.wowFrames();
                }
                return wowCache;
            default:
                return null;
        }
    }

    private void advanceEffects(int dt) {
        for (int i = effects.size() - 1; i >= 0; i--) {
            Effect effect = (Effect) effects.elementAt(i);
            effect.advance(dt);
            if (!effect.alive) {
                effect.release();
                effects.removeElementAt(i);
            }
        }
    }

    private void drawEffects(Graphics g, int layer) {
        int size = effects.size();
        for (int i = 0; i < size; i++) {
            Effect effect = (Effect) effects.elementAt(i);
            if (effect.layer == layer && effect.alive && effect.frames != null) {
                Image frame = effect.frames[HammerGame.clampIndex(effect.frameCursor, effect.frameTotal)];
                if (frame != null) {
                    g.drawImage(frame, effect.posX, effect.posY, 20);
                }
            }
        }
    }

    /** Sky, ground, the holes row by row with what is in them, the hammer and the effects. */
    private void drawField(Graphics g) {
        g.setColor(0x87CEEB);
        g.fillRect(0, HUD_HEIGHT, width, holeY[0] - ROW_STEP - HUD_HEIGHT);
        g.setColor(0x4E8B3A);
        g.fillRect(0, holeY[0] - ROW_STEP, width, height - holeY[0] + ROW_STEP);
        for (byte row = 0; row < 3; row++) {
            for (byte lane = (byte) (row * 3); lane < row * 3 + 3; lane++) {
                int x = holeX[lane];
                int y = holeY[lane];
                g.setColor(0x2B1B0E);
                g.fillArc(x - 46, y - 12, 92, 24, 0, 360);
                if (lane == queuedLane) {
                    g.setColor(0xFFE000);
                    g.drawArc(x - 48, y - 14, 96, 28, 0, 360);
                }
                if (lane == 4 && spikesShown()) {
                    g.setColor(0xB0B0B0);
                    for (int i = 0; i < 5; i++) {
                        g.fillTriangle(x - 45 + i * 18, y, x - 36 + i * 18, y - 24, x - 27 + i * 18, y);
                    }
                }
            }
            for (byte lane = (byte) (row * 3); lane < row * 3 + 3; lane++) {
                Note note = notes[lane];
                if (note != null) {
                    note.draw(g);
                    if (note.isFading()) {
                        note.paint(g);
                    }
                }
                if (closed[lane]) {
                    g.setColor(0x7F6A4F);
                    g.fillRoundRect(holeX[lane] - 48, holeY[lane] - 14, 96, 28, 12, 12);
                    g.setColor(0x3E2F1C);
                    g.drawLine(holeX[lane] - 40, holeY[lane] - 8, holeX[lane] + 40, holeY[lane] + 8);
                    g.drawLine(holeX[lane] - 40, holeY[lane] + 8, holeX[lane] + 40, holeY[lane] - 8);
                }
            }
        }
        drawEffects(g, 0);
        spawner.draw(g);
        drawEffects(g, 1);
    }

    /**
     * Hearts and heart slots, coins, the three powers, the hammer's icon and wear, the pause
     * button, the time left and the marks of the three missions.
     */
    private void drawHud(Graphics g) {
        TextFont font = app.host.font;
        g.setColor(0x1B2A49);
        g.fillRect(0, 0, width, HUD_HEIGHT);
        for (int i = 0; i < state.maxHealth; i++) {
            int x = 8 + i * 22;
            g.setColor(i < state.health ? 0xE74C3C : 0x5D6D7E);
            g.fillArc(x, 8, 10, 10, 0, 360);
            g.fillArc(x + 8, 8, 10, 10, 0, 360);
            g.fillTriangle(x, 14, x + 18, 14, x + 9, 25);
        }
        if (balloonTip != null) {
            g.drawImage(balloonTip, width - 110, 10, 20);
        }
        font.drawString(g, String.valueOf(state.score), width - 94, 6, 0);
        for (int i = 0; i < 3; i++) {
            int x = 6 + i * 72;
            int count = i == 0 ? state.gems : i == 1 ? state.bombs : state.keys;
            int color;
            if (i == 0 && blockMode || i == 2 && slowLeft > 0) {
                color = 0xF39C12;
            } else if (powerFlash[i] > 0) {
                color = 0x5DADE2;
            } else if (count > 0 && rechargeLeft[i] == 0) {
                color = 0x2E6DA4;
            } else {
                color = 0x555555;
            }
            g.setColor(color);
            g.fillRoundRect(x, BUTTON_Y, 66, BUTTON_SIZE, 10, 10);
            if (rechargeTime > 0 && rechargeLeft[i] > 0) {
                g.setColor(0xF39C12);
                g.fillRect(x + 4, BUTTON_Y + BUTTON_SIZE - 6, 58 * rechargeLeft[i] / rechargeTime, 3);
            }
            font.drawString(g, new StringBuffer("MOC").append(i + 1).toString(), x + 33, BUTTON_Y + 3, 2);
            font.drawString(g, String.valueOf(count), x + 33, BUTTON_Y + 3 + font.height, 2);
        }
        int iconX = width - 12 - BUTTON_SIZE * 2;
        Image icon = icons[HammerGame.clampIndex(spawner.level, 8)];
        if (icon != null) {
            g.drawImage(icon, iconX, BUTTON_Y, 20);
        }
        int full = Sprite.getThreshold((byte) 2, spawner.level);
        if (full > 0) {
            if (spawner.value > Sprite.getThreshold((byte) 1, spawner.level)) {
                g.setColor(0x2ECC71);
            } else if (spawner.value > Sprite.getThreshold((byte) 0, spawner.level)) {
                g.setColor(0xF1C40F);
            } else {
                g.setColor(0xE74C3C);
            }
            g.fillRect(iconX, BUTTON_Y + BUTTON_SIZE + 2, BUTTON_SIZE * Math.max(0, spawner.value) / full, 4);
        }
        int pauseX = width - 6 - BUTTON_SIZE;
        g.setColor(0x2E6DA4);
        g.fillRoundRect(pauseX, BUTTON_Y, BUTTON_SIZE, BUTTON_SIZE, 10, 10);
        g.setColor(0xFFFFFF);
        g.fillRect(pauseX + 15, BUTTON_Y + 12, 6, 24);
        g.fillRect(pauseX + 27, BUTTON_Y + 12, 6, 24);
        int left = phase >= 2 ? Math.max(0, duration - levelTime) : duration;
        font.drawString(g, new StringBuffer("Czas: ").append((left + 999) / 1000).append("s").toString(), 6,
                HUD_HEIGHT - 4 - font.height, 0);
        font.drawString(g, "Misje:", 130, HUD_HEIGHT - 4 - font.height, 0);
        for (int i = 0; i < 3; i++) {
            int color;
            switch (config.slotStates[i]) {
                case 0:
                    color = 0xBDC3C7;
                    break;
                case 10:
                    color = 0x2ECC71;
                    break;
                case 11:
                    color = 0xF1C40F;
                    break;
                case 20:
                    color = 0xE74C3C;
                    break;
                default:
                    continue;
            }
            g.setColor(color);
            g.fillRect(130 + font.stringWidth("Misje: ") + i * 18, HUD_HEIGHT - 4 - (font.height >> 1) - 6, 12, 12);
        }
    }
}
