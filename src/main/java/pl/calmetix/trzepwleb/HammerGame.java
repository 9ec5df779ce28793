/*
 * Drives a mobile game on top of ResourceLoader: it creates and drops three screens (menu 3, game
 * 101, map 102), keeps the player's progress in saveData plus an optional backupData, and stores
 * them as entries 1 and 2 of the "TWLSv" record store through the saveRecordData and
 * loadRecordData overrides. createDialog builds a text Action with buttons for each numeric dialog
 * id, filling the text from saveData, the live game or map screen and the volatile fields below.
 * showDialog stores that Action in currentDialog, blocks host input and posts event 17 with
 * levelLock. sendEvent turns event ids into prompts passed to showDialogText. Static helpers
 * format counts and prices, load, clear and lighten images, and clamp indices.
 */
package pl.calmetix.trzepwleb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.Action;
import unnamed.BaseScreen;
import unnamed.GameState;
import unnamed.GameView;
import unnamed.GameWorld;
import unnamed.MapScreen;
import unnamed.MapUtil;
import unnamed.MenuScreen;
import unnamed.ResourceLoader;

/**
 * The screen ids 3, 101 and 102 must match across pauseApp, createScreen, destroyScreen and
 * runPendingAction, since each of them switches on those values.
 */
public class HammerGame extends ResourceLoader {
    /**
     * The four lock objects are handed to postEvent with event 17. pauseApp waits on pauseLock;
     * levelLock, resumeLock and exitLock are only posted from this class.
     */
    public static final Object levelLock = new Object();
    public static final Object pauseLock = new Object();
    public static final Object resumeLock = new Object();
    public static final Object exitLock = new Object();
    /**
     * Set by createScreen(101) and set to null by destroyScreen, so code that reads it, such as
     * missionsText and dialogs 1004, 1010 and 1020, needs the game screen to exist.
     */
    private GameWorld gameState;
    /**
     * Set only while the map screen (102) exists; dialog 2020 reads the current level from it.
     */
    private MapScreen shopState;
    private MenuScreen menuState;
    /**
     * Progress written to record entry 1; startGame creates it, so loadRecordData and
     * saveRecordData for entry 1 need startGame to have run first.
     */
    public GameState saveData;
    /**
     * Stays null until entry 2 is loaded or one of continueSave and restoreBackup creates it;
     * saveRecordData for entry 2 reads it, so it must be set before entry 2 is saved.
     */
    private GameState backupData;
    public boolean soundAsked;
    /**
     * Dialog 1040 shows maxHits - minHits as the uncollected coin count; with the defaults that is
     * 4 - 2 = 2, shown as "2 monet".
     */
    public int maxHits = 4;
    public int minHits = 2;
    /**
     * Used as the price in both dialog 1073 and dialog 1076.
     */
    public volatile int heartCost;
    /**
     * Shown as the coin amount in dialog 1045 and in the prompt for event 10450.
     */
    public volatile int coinValue;
    /**
     * The volatile fields can be written on one thread and read on another, and the language then
     * makes each write visible to later reads.
     */
    public volatile byte lastCheckpoint;
    public volatile byte lastStage;
    public volatile boolean soundEnabled;
    public volatile boolean busy;
    /**
     * These byte fields are zero-based; the dialogs that show a level number add 1 before printing
     * it.
     */
    public byte selectedStage;
    public byte selectedLevel;
    public byte currentStage;
    public byte bestLevel;
    public byte lastSavedLevel;
    public byte currentLevel;
    public byte nextLevel;
    public byte finishedStage;
    public byte wonLevels;
    public byte autoSaveStage;
    /**
     * All five icon constants refer to the same GameView.emptyLayer object.
     */
    public static final Action medalGoldIcon = GameView.emptyLayer;
    public static final Action medalSilverIcon = GameView.emptyLayer;
    public static final Action medalBronzeIcon = GameView.emptyLayer;
    public static final Action mapIcon = GameView.emptyLayer;
    public static final Action menuIcon = GameView.emptyLayer;
    /**
     * Replaced with a fresh Boolean each time instead of being changed in place; it is null until
     * showDialog, resetGame or clearDialog first sets it.
     */
    public volatile Boolean dialogShown;
    public volatile Action currentDialog;
    public volatile Action pendingDialog;
    /**
     * sendEvent records its two arguments here before it picks a prompt, so they hold the last
     * event even when no prompt matches.
     */
    public short lastEventId = 0;
    public short lastEventArg = 0;
    /**
     * -128 means no action is waiting; hasPendingAction compares against it and runPendingAction
     * sets it back after running.
     */
    private int pendingAction = -128;

    /**
     * Asks the VM to collect garbage and then sleeps 200 ms so the collector has time to run; the
     * callers retry an allocation that threw OutOfMemoryError right after this.
     */
    public static void collectGarbage() {
        System.gc();
        try {
            // An interrupt only ends the pause early; it is swallowed and the caller goes on.
            Thread.sleep(200L);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Sets up a fresh saveData, wipes the stored save if clearSave is set, loads the splash image
     * and opens the menu screen.
     */
    protected final void startGame() {
        this.saveData = new GameState();
        // Writing entry 1 from the fresh saveData overwrites the saved progress; if that write
        // fails, the whole store is deleted so old data cannot be loaded later.
        if (this.clearSave) {
            try {
                this.saveRecord("TWLSv", 1);
            } catch (RecordStoreException e) {
                try {
                    RecordStore.deleteRecordStore("TWLSv");
                } catch (RecordStoreException e1) {
                }
            }
        }

        // loadProgress goes up once before the splash load and once after it, so it counts two
        // steps here.
        ++this.loadProgress;
        this.splashImage = loadImage("splash");
        ++this.loadProgress;
        // prepare runs before showScreen(3), so whatever it sets up is ready when the menu screen
        // is created.
        this.prepare();
        this.showScreen(3);
    }

    /**
     * Returns true only when the base class reports a save and the store can be both loaded and
     * written again; any RecordStoreException goes to handleError and gives false.
     */
    public final boolean isSaveAvailable() {
        if (super.isSaveAvailable()) {
            try {
                // Loading "TWLSv" fills saveData from entry 1 and backupData from entry 2 through
                // loadRecordData.
                this.loadRecord("TWLSv");
                // Writing entry 1 straight back checks that the store is writable as well as
                // readable.
                this.saveRecord("TWLSv", 1);
                return true;
            } catch (RecordStoreException e) {
                this.handleError(e);
            }
        }

        return false;
    }

    /**
     * When the base class handles the thread exit, progress in entry 1 is written first; a failed
     * write is ignored and the method still returns true.
     */
    protected final boolean handleThreadExit(Thread thread) {
        if (super.handleThreadExit(thread)) {
            try {
                this.saveRecord("TWLSv", 1);
            } catch (RecordStoreException e) {
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * While the game screen is active, the game is asked to pause and this thread blocks until it
     * is notified on pauseLock; then the base class pauses.
     */
    protected void pauseApp() {
        if (this.activeScreen == 101) {
            // Holding the monitor across postEvent and wait means a notify made under the same
            // lock cannot run until this thread is already waiting.
            synchronized(pauseLock) {
                this.postEvent(17, pauseLock);

                try {
                    // If no notify comes, this call waits with no limit; an interrupt ends the
                    // wait and is ignored.
                    pauseLock.wait();
                } catch (InterruptedException e) {
                }
            }
        }

        super.pauseApp();
    }

    /**
     * Returns a pair of the new screen and its id boxed as an Integer; ids other than 3, 101 and
     * 102 are left to the base class, whose result is returned unchanged.
     */
    protected final Object[] createScreen(int id) {
        BaseScreen screen;
        switch(id) {
            case 3:
                try {
                    // The menu screen is built with this object, while the game and map screens
                    // are built with host.
                    this.menuState = new MenuScreen(this);
                } catch (OutOfMemoryError e) {
                    // Only one retry is made after freeing memory; a second OutOfMemoryError goes
                    // to the caller.
                    collectGarbage();
                    this.menuState = new MenuScreen(this);
                }

                screen = this.menuState;
                break;
            case 101:
                this.gameState = new GameWorld(this.host);
                screen = this.gameState;
                break;
            case 102:
                this.shopState = new MapScreen(this.host);
                screen = this.shopState;
                break;
            default:
                Object[] result = super.createScreen(id);
                return result;
        }

        // The same id that selected the screen is returned next to it.
        return new Object[]{screen, new Integer(id)};
    }

    /**
     * Drops the reference to the screen that activeScreen names so it can be collected, and
     * returns id unchanged for the three screens handled here.
     */
    protected final int destroyScreen(int id) {
        // The branch depends on activeScreen, not on the id argument; the id is only passed
        // through or given to the base class.
        switch(this.activeScreen) {
            case 3:
                this.menuState = null;
                break;
            case 101:
                this.gameState = null;
                break;
            case 102:
                this.shopState = null;
                break;
            default:
                id = super.destroyScreen(id);
        }

        return id;
    }

    /**
     * After the base load, "TWLSv" is given a three-entry array whose entries are null; the
     * "TWLAD" branch does nothing.
     */
    public final void loadRecord(String name) {
        super.loadRecord(name);
        if (name.equals("TWLSv")) {
            this.initRecord(name, new byte[3][]);
        } else if (name.equals("TWLAD")) {
        }

    }

    /**
     * Entry 1 is saveData and entry 2 is backupData; entry 3 and the "TWLAD" store write nothing
     * beyond what the base class writes.
     */
    protected final void saveRecordData(String name, int index, ByteArrayOutputStream out) {
        super.saveRecordData(name, index, out);
        if (name.equals("TWLSv")) {
            if (index == 1) {
                this.saveData.write(out);
            } else if (index == 2) {
                // backupData must not be null here; continueSave and restoreBackup set it before
                // they save entry 2.
                this.backupData.write(out);
            } else if (index == 3) {
            }
        } else if (name.equals("TWLAD")) {
        }

    }

    /**
     * Mirror of saveRecordData: entry 1 is read into the existing saveData and entry 2 into
     * backupData.
     */
    protected final void loadRecordData(String name, int index, ByteArrayInputStream in) {
        super.loadRecordData(name, index, in);
        if (name.equals("TWLSv")) {
            if (index == 1) {
                this.saveData.read(in);
            } else if (index == 2) {
                // Entry 2 is the only place where backupData is created during a load, so a store
                // without entry 2 leaves it null.
                if (this.backupData == null) {
                    this.backupData = new GameState();
                }

                this.backupData.read(in);
            } else if (index == 3) {
            }
        } else if (name.equals("TWLAD")) {
        }

    }

    /**
     * Builds the heart word with an ending that depends on count: 1 gives "ko", 2 to 4 give "ka",
     * and anything else gives "ek", except above 20 when the last digit is 2, 3 or 4. Traces: 3
     * gives "ka", 12 gives "ek", 22 gives "ka", 25 gives "ek", and 0 or a negative count gives
     * "ek".
     */
    public static String pluralSuffix(int count) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("serdusz");
        switch(count) {
            case 1:
                buffer.append("ko");
                break;
            case 2:
            case 3:
            case 4:
                buffer.append("ka");
                break;
            default:
                // Counts from 5 to 20, including 12 to 14, fall to "ek" because the last-digit
                // rule only applies above 20.
                if (count > 20) {
                    switch(count % 10) {
                        case 2:
                        case 3:
                        case 4:
                            buffer.append("ka");
                            break;
                        default:
                            buffer.append("ek");
                    }
                } else {
                    buffer.append("ek");
                }
        }

        return buffer.toString();
    }

    /**
     * Gives the count, a space and "monet" plus an ending picked by form. Form 0 adds "ę" for 1,
     * "y" for 2 to 4 and "y" above 20 when the last digit is 2 to 4; form 1 adds "y" only for a
     * count of 1. Traces: (3, 0) gives "3 monety", (3, 1) gives "3 monet", (1, 1) gives "1
     * monety", (25, 0) gives "25 monet".
     */
    private static String formatMedalCount(int count, byte form) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(formatNumber(count)).append(" ");
        buffer.append("monet");
        switch(form) {
            // Form 0 is the form used by formatPrice and most of the reward texts.
            case 0:
                switch(count) {
                    case 1:
                        buffer.append("ę");
                        break;
                    case 2:
                    case 3:
                    case 4:
                        buffer.append("y");
                        break;
                    default:
                        if (count > 20) {
                            switch(count % 10) {
                                case 2:
                                case 3:
                                case 4:
                                    buffer.append("y");
                                    break;
                                default:
                            }
                        }
                }
                break;
            // Form 1 is used after words such as "zebrać" and "odzyskania"; any form other than 0
            // or 1 adds no ending.
            case 1:
                switch(count) {
                    case 1:
                        buffer.append("y");
                }
        }

        return buffer.toString();
    }

    /**
     * Decimal text of value, with a leading minus sign for negative numbers.
     */
    public static String formatNumber(int value) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(value);
        return buffer.toString();
    }

    /**
     * Prefixes "Cena: " to the form 0 coin text; for 30000 the last digit is 0, so it gives "Cena:
     * 30000 monet".
     */
    private static String formatPrice(int price) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Cena: ");
        buffer.append(formatMedalCount(price, (byte)0));
        return buffer.toString();
    }

    /**
     * Maps stage numbers 0 to 5 to their names.
     */
    private static String levelName(byte stage) {
        switch(stage) {
            case 0:
                return "Zimne Stopy";
            case 1:
                return "Pluszowe Wzgórza";
            case 2:
                return "Obiady Zjednoczone";
            case 3:
                return "Odpadki Zachodnie";
            case 4:
                return "Nocolandia";
            case 5:
                return "Złota Wyspa";
            // Any stage outside 0 to 5, negative ones included, shows the stage 0 name instead of
            // failing.
            default:
                return "Zimne Stopy";
        }
    }

    /**
     * Always reads missions 0 to 2, so gameState and its config must be set and hold at least three
     * missions and mission marks.
     */
    private String missionsText() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.missionMark((byte)0)).append(" ").append(this.gameState.missionLabel(this.gameState.config.slotTypes[0])).append("\n");
        buffer.append(this.missionMark((byte)1)).append(" ").append(this.gameState.missionLabel(this.gameState.config.slotTypes[1])).append("\n");
        buffer.append(this.missionMark((byte)2)).append(" ").append(this.gameState.missionLabel(this.gameState.config.slotTypes[2]));
        return buffer.toString();
    }

    /**
     * Codes 20 to 23 and 30 to 33 map in pairs to the same four medal names followed by " medal";
     * 24, 34 and any other code give an empty string without the " medal" suffix.
     */
    private static String medalName(byte medal) {
        StringBuffer name = new StringBuffer();
        switch(medal) {
            case 20:
            case 30:
                name.append("Diamentowy");
                break;
            case 21:
            case 31:
                name.append("Złoty");
                break;
            case 22:
            case 32:
                name.append("Srebrny");
                break;
            case 23:
            case 33:
                name.append("Brązowy");
                break;
            case 24:
            case 34:
                return "";
            default:
                return "";
        }

        // The medal word is placed before " medal", so 21 gives "Złoty medal".
        return new StringBuffer().append((Object)name).append(" medal").toString();
    }

    /**
     * Gives the thief warning only when the level config has special entries and specialMode is 1
     * or 2; otherwise the result is empty. It reads gameState, so the game screen must exist.
     */
    public final String thiefText() {
        StringBuffer buffer = new StringBuffer();
        // Mode 1 names 10 percent of the player's coins and mode 2 names 20 percent; these figures
        // are fixed in the text.
        if (this.gameState.config.hasSpecialEntries) {
            if (this.gameState.config.specialMode == 1) {
                buffer.append("ZŁODZIEJ (jeśli go nie wykończysz ukradnie Ci ");
                buffer.append(10);
                buffer.append("% posiadanych monet)");
            } else if (this.gameState.config.specialMode == 2) {
                buffer.append("ZŁODZIEJ (uderzony ukradnie Ci ");
                buffer.append(20);
                buffer.append("% posiadanych monet)");
            }
        }

        return buffer.toString();
    }

    /**
     * Builds the dialog for id, or returns null for an id with no case, which showDialog treats as
     * nothing shown. The text comes from the fields and screens each case reads, so a case must
     * only be requested while its sources exist.
     */
    public final Action createDialog(short id) {
        Action dialog = null;
        switch(id) {
            case 1001: {
                StringBuffer buffer = new StringBuffer();
                buffer.append("Uwaga, masz zapisaną grę.\nChcesz ją wczytać? Znajdziesz się na ");
                // currentLevel is zero-based, so the level is printed as currentLevel + 1.
                buffer.append(this.currentLevel + 1);
                buffer.append(" planszy.");
                dialog = Action.createText(this.host, id, buffer.toString(), new String[]{"Nie", "Tak"});
                break;
            }
            case 1002:
                dialog = Action.createText(this.host, id, "Czy na pewno chcesz zresetować? Cofniesz się do samego początku i utracisz cały zapisany stan gry!", new String[]{"Nie", "Tak"});
                break;
            case 1003:
                // Dialogs 1003 and 2000 have empty text and only offer buttons.
                dialog = Action.createText(this.host, id, "", new String[]{"Zalicz", "Powtórz", "Wróć do mapy", "Wróć do menu", "Wznów grę"});
                break;
            case 1004:
            // Dialogs 1004 and 1010 share one text; only the second button label differs, as
            // chosen further down.
            case 1010: {
                StringBuffer buffer = new StringBuffer();
                // The elapsed-time line is only added when phased is 0. cooldownBase is shown in whole
                // seconds, so 12345 shows as "12s".
                if (this.gameState.config.phased == 0) {
                    int duration = this.gameState.config.cooldownBase;
                    StringBuffer timeText = new StringBuffer();
                    timeText.append("Czas trwania planszy: ");
                    timeText.append(duration / 1000);
                    timeText.append("s");
                    buffer.append(timeText.toString()).append("\n");
                }

                // playerIndex selects which level describeLevel reports on.
                buffer.append(this.gameState.describeLevel(this.gameState.playerIndex));
                buffer.append("Misje:\n");
                buffer.append(this.missionsText()).append("\n");
                buffer.append("\n");
                buffer.append("Wygraj tę planszę i zalicz wszystkie misje teraz, a otrzymasz ");
                int stolen;
                // The value from stats.stolenCoins is shown as the stolen coin amount. Zero gives the plain
                // offer, a positive value adds the recovery offer, and a negative value adds
                // nothing.
                if ((stolen = this.gameState.stats.stolenCoins) == 0) {
                    buffer.append("Złoty medal i premię pieniężną!");
                } else if (stolen > 0) {
                    buffer.append("Złoty medal, premię pieniężną i możliwość odzyskania ");
                    buffer.append(formatMedalCount(stolen, (byte)1));
                    buffer.append(" skradzionych przez złodziei!");
                }

                // Dialog 1010 labels its second button "Zagraj", while 1004 uses "Innym razem".
                if (id == 1010) {
                    dialog = Action.createText(this.host, id, buffer.toString(), new String[]{"Zalicz", "Zagraj"});
                } else {
                    dialog = Action.createText(this.host, id, buffer.toString(), new String[]{"Zalicz", "Innym razem"});
                }
                break;
            }
            case 1011:
                dialog = Action.createText(this.host, id, "Starzejesz się i zdrowie podupada - tracisz 1 slot na serduszka. Użyj kuracji odmładzającej!", new String[]{"OK", "Innym razem"});
                break;
            case 1012:
                dialog = Action.createText(this.host, id, "#DEFINED_BUT_NOT_USED#Info o grze: \n TODO Z(a)bijaj zwierzaki/postaci, zbieraj wyskakujące bonusy, unikaj czach, pajęczyn, min, kolców. Nie daj się okraść złodziejom. \n Za uderzenie w pusty dołek strata serduszka. \n Im masz lepszy młotek, tym łatwiej grać. Te słabsze potrzebują więcej uderzeń. \n Wykonuj misje, aby otrzymać medale. A im lepszy zdobyłeś medal, tym większą premię pieniężną otrzymasz. Aby opuścić kontynent potrzeba ugrać odpowiednią ilość Złotych lub Diamentowych medali.", new String[]{"OK"});
                break;
            case 1020: {
                // The level number is printed as playerIndex + 1, and the same playerIndex picks
                // the reward in MapUtil.getDelayFor below.
                byte level = this.gameState.playerIndex;
                // The medal code for the level is read from slots[playerIndex], so playerIndex must
                // be a valid slot index.
                byte medal = this.saveData.slots[level];
                StringBuffer buffer = new StringBuffer();
                buffer.append("Wygrywasz ");
                buffer.append(level + 1);
                buffer.append(" planszę.\n");
                // showHint adds only one space to the text.
                if (this.gameState.showHint) {
                    buffer.append(" ");
                }

                buffer.append("Stan misji:\n");
                buffer.append(this.missionsText()).append("\n");
                buffer.append("\n");
                // Medal codes 21 to 23 and 31 to 33 add a win line with their coin reward; 24 and
                // 34 add a no-medal line; any other code adds nothing here.
                switch(medal) {
                    case 21:
                    case 22:
                    case 23:
                    case 31:
                    case 32:
                    case 33:
                        // Only codes 21 and 31 add "Gratulacje. " before the reward line.
                        if (medal == 31 || medal == 21) {
                            buffer.append("Gratulacje. ");
                        }

                        buffer.append("Zdobywasz ");
                        buffer.append(medalName(medal));
                        buffer.append(" i ");
                        buffer.append(formatMedalCount(MapUtil.getDelayFor(medal, level), (byte)0)).append(".\n");
                        break;
                    case 24:
                    case 34:
                        buffer.append("Nie zdobywasz żadnego medalu... Ale nie wszystko stracone! \n");
                }

                // The offer always names the medal after the current one from MapUtil.getNextStance,
                // along with its prize.
                byte betterMedal = MapUtil.getNextStance(medal);
                buffer.append("Chcesz ");
                buffer.append(medalName(betterMedal));
                buffer.append(" i dodatkową premię ");
                buffer.append(formatMedalCount(MapUtil.getDelayFor(betterMedal, level), (byte)0));
                buffer.append(" ?");
                int stolen;
                // The zero test adds nothing to the check, because stolen > 0 already excludes
                // zero; zero or a negative amount skips the stolen-coin text.
                if ((stolen = this.gameState.stats.stolenCoins) != 0 && stolen > 0) {
                    // Codes 21 and 31 say the stolen coins come back, using form 0; the other
                    // listed codes offer a chance to recover them with form 1, so a stolen amount
                    // of 3 reads "3 monety" in the first text and "3 monet" in the second.
                    switch(medal) {
                        case 21:
                        case 31:
                            buffer.append("\n");
                            buffer.append("UWAGA! ");
                            buffer.append("Odzyskasz również ");
                            buffer.append(formatMedalCount(stolen, (byte)0));
                            buffer.append(", które ukradli Ci złodzieje!");
                            break;
                        case 22:
                        case 23:
                        case 24:
                        case 32:
                        case 33:
                        case 34:
                            buffer.append(" Otrzymasz też możliwość odzyskania ");
                            buffer.append(formatMedalCount(stolen, (byte)1));
                            buffer.append(" skradzionych przez złodziei!");
                    }
                }

                dialog = Action.createText(this.host, id, buffer.toString(), new String[]{"OK", "Innym razem"});
                break;
            }
            case 1021: {
                StringBuffer buffer = new StringBuffer();
                buffer.append("Przegrywasz! Nie masz serduszek... Odzyskać ");
                // Dialogs 1021, 1022, 2010 and 2011 all print a fixed count of 2 hearts.
                buffer.append(2);
                buffer.append(" aby umożliwić dalszą grę?");
                dialog = Action.createText(this.host, id, buffer.toString(), new String[]{"Kontynuuj", "Powtórz", "Innym razem"});
                break;
            }
            case 1022: {
                StringBuffer buffer = new StringBuffer();
                buffer.append("Przegrywasz! Trafiasz na Czachę, tracisz wszystkie serduszka... Dodać ");
                buffer.append(2);
                buffer.append(" i kontynuować grę?");
                dialog = Action.createText(this.host, id, buffer.toString(), new String[]{"Kontynuuj", "Powtórz", "Innym razem"});
                break;
            }
            case 1030:
                dialog = Action.createText(this.host, id, "UWAGA: Aby rozpocząć granie, musisz uderzyć w dołek z kolcami!", new String[]{"OK"});
                break;
            case 1031:
                dialog = Action.createText(this.host, id, "Po uderzeniu w kolce Twój młotek zniszczył się i został zastąpiony słabszym. Nie przejmuj się, nim też można sia\u0107 spustoszenie - jednak potrzebuje o 1 uderzenie więcej...\nZbierz z powrotem lepszy młotek! A może chcesz go ulepszyć teraz?", new String[]{"OK", "Innym razem"});
                break;
            case 1032:
                dialog = Action.createText(this.host, id, "Nietoperze nadlatują! Niestety są odporne na uderzenia młotka, który aktualnie posiadasz.\nMusisz zebrać jakiś inny... Niepozorny, ale świetnie niszczący jest Tłuczek. Chcesz, to dam Ci go teraz!", new String[]{"OK", "Innym razem"});
                break;
            case 1040: {
                // With the field defaults this is 2, and formatMedalCount(2, 1) gives "2 monet".
                int missed = this.maxHits - this.minHits;
                StringBuffer buffer = new StringBuffer();
                buffer.append("Nie udało Ci się zebrać ");
                // Form 1 is used here, so only a count of 1 gets an ending.
                buffer.append(formatMedalCount(missed, (byte)1));
                buffer.append(". Pewnie brakuje na to czasu?...\nNie pozwól aby tak łatwo przepadały! Włącz teraz AutoZbierajMonety aby kolejne bilony, którym pozwolisz się schować, były zbierane automatycznie! Opcję możesz również aktywować w Sklepiku dostępnym w menu Pauza.");
                dialog = Action.createText(this.host, id, buffer.toString(), new String[]{"OK", "Innym razem"});
                break;
            }
            case 1041: {
                // Temporarily raise the per-hit reward to read the next value, then restore it
                int current = this.saveData.distance;
                this.saveData.addDistance();
                int next = this.saveData.distance;
                this.saveData.setDistance(current);
                StringBuffer buffer = new StringBuffer();
                buffer.append("Super, zbierasz prezent!\nOd teraz za każde trafienie stan Twojego konta wzrośnie o ");
                buffer.append(formatMedalCount(next, (byte)0)).append(".\n");
                buffer.append("Chcesz więcej? Zbieraj prezenty lub odwiedź Sklepik dostępny w menu Pauza!");
                dialog = Action.createText(this.host, id, buffer.toString(), new String[]{"OK"});
                break;
            }
            case 1042: {
                // Same temporary raise and restore as dialog 1041, used only to learn the next
                // reward value.
                int current = this.saveData.distance;
                this.saveData.addDistance();
                int next = this.saveData.distance;
                this.saveData.setDistance(current);
                StringBuffer buffer = new StringBuffer();
                // A current value of zero or below gets the plain offer; a positive value gets the
                // wording about raising the bonus.
                if (current == 0) {
                    buffer.append("Stan Twojego konta rośnie zbyt powoli? Chcesz za każde trafienie otrzymywać ");
                } else if (current > 0) {
                    buffer.append("Stan Twojego konta rośnie zbyt powoli? Chcesz zwiększyć premię, aby za każde trafienie otrzymywać ");
                } else {
                    buffer.append("Stan Twojego konta rośnie zbyt powoli? Chcesz za każde trafienie otrzymywać ");
                }

                buffer.append(formatMedalCount(next, (byte)0));
                buffer.append("?");
                dialog = Action.createText(this.host, id, buffer.toString(), new String[]{"OK", "Innym razem"});
                break;
            }
            case 1043: {
                // Unlike 1041 and 1042, this shows the current per-hit value without working out
                // the next one.
                int current = this.saveData.distance;
                StringBuffer buffer = new StringBuffer();
                buffer.append("Świetnie! Od teraz za każdego wykończonego zwierzaka Twój stan konta wzrośnie o ");
                buffer.append(formatMedalCount(current, (byte)0)).append(".\n");
                buffer.append("Chcesz więcej? Zbieraj prezenty lub odwiedź Sklepik!");
                dialog = Action.createText(this.host, id, buffer.toString(), new String[]{"OK"});
                break;
            }
            case 1044:
                dialog = Action.createText(this.host, id, "Gratulacje, udało Ci się znaleźć skarb! Chcesz go otworzyć?\nW środku czekają na Ciebie mega atrakcje, m.in. super młotek, dodatkowe serduszka i moce!", new String[]{"OK", "Innym razem"});
                break;
            case 1045: {
                StringBuffer buffer = new StringBuffer();
                buffer.append("A niech to! Pozwalasz schować się złotej monecie, która dodaje aż ");
                // coinValue is printed in form 0, so 10000 gives "10000 monet".
                buffer.append(formatMedalCount(this.coinValue, (byte)0));
                buffer.append(", a następna pojawi się dopiero za kilkanaście minut gry!\nZasil stan konta tą pokaźną sumką pomimo to!");
                dialog = Action.createText(this.host, id, buffer.toString(), new String[]{"OK", "Innym razem"});
                break;
            }
            case 1050:
                dialog = Action.createText(this.host, id, "Młotek jest przyklejony przez parę sekund, bo trafił w zwierzaka trzymającego \"pajęczynę\".\nOdklej go teraz!", new String[]{"OK", "Innym razem"});
                break;
            case 1061: {
                StringBuffer buffer = new StringBuffer();
                buffer.append("Chcesz móc trwale blokować dołki, żeby nic z nich nie wyłaziło? Użyj MOC1! ");
                buffer.append("Jednak aktualnie nie jest to możliwe, ponieważ MOC przed kolejnym użyciem powinna się naładować. Użyć jej pomimo to?");
                dialog = Action.createText(this.host, id, buffer.toString(), new String[]{"OK", "Innym razem"});
                break;
            }
            case 1062: {
                StringBuffer buffer = new StringBuffer();
                buffer.append("Chcesz przy użyciu Bomby wysadzić za jednym zamachem wszystko co widoczne? Użyj MOC2! ");
                buffer.append("Jednak aktualnie nie jest to możliwe, ponieważ MOC przed kolejnym użyciem powinna się naładować. Użyć jej pomimo to?");
                dialog = Action.createText(this.host, id, buffer.toString(), new String[]{"OK", "Innym razem"});
                break;
            }
            case 1063: {
                StringBuffer buffer = new StringBuffer();
                buffer.append("Chcesz spowolnić grę aby mieć więcej czasu na reakcję? Użyj MOC3 (czyli \"czasowstrzymywacza\")! ");
                buffer.append("Jednak aktualnie \"czasowstrzymywacz\" już działa. Przedłużyć jego działanie o kolejne ");
                buffer.append(10).append("s ?");
                dialog = Action.createText(this.host, id, buffer.toString(), new String[]{"OK", "Innym razem"});
                break;
            }
            case 1070: {
                StringBuffer buffer = new StringBuffer();
                buffer.append("Chcesz móc trwale blokować dołki, żeby nic z nich nie wyłaziło? Użyj MOC1! ");
                buffer.append("Niestety aktualnie żadna nie jest dostępna. Ile dodać?");
                dialog = Action.createText(this.host, id, buffer.toString(), new String[]{"10", "4", "1", "Innym razem"});
                break;
            }
            case 1071: {
                StringBuffer buffer = new StringBuffer();
                buffer.append("Chcesz przy użyciu Bomby wysadzić za jednym zamachem wszystko co widoczne? Użyj MOC2! ");
                buffer.append("Niestety aktualnie żadna nie jest dostępna. Ile dodać?");
                dialog = Action.createText(this.host, id, buffer.toString(), new String[]{"10", "4", "1", "Innym razem"});
                break;
            }
            case 1072: {
                StringBuffer buffer = new StringBuffer();
                buffer.append("Chcesz spowolnić grę aby mieć więcej czasu na reakcję? Użyj MOC3 (czyli \"czasowstrzymywacza\")! ");
                buffer.append("Niestety aktualnie żadna nie jest dostępna. Ile dodać?");
                dialog = Action.createText(this.host, id, buffer.toString(), new String[]{"10", "4", "1", "Innym razem"});
                break;
            }
            case 1073: {
                StringBuffer buffer = new StringBuffer();
                buffer.append("Chcesz kupić ");
                buffer.append("serduszko?\n");
                buffer.append(formatPrice(this.heartCost)).append("\n");
                dialog = Action.createText(this.host, id, buffer.toString(), new String[]{"OK", "Innym razem"});
                break;
            }
            case 1074: {
                StringBuffer buffer = new StringBuffer();
                buffer.append("Brak wolnego miejsca na zebrane serduszko...\nChcesz dodać jeden wolny slot aby nie przepadło? W ten sposób zyskasz dodatkowe miejsce na więcej serduszek.\n");
                // The slot price is fixed at 30000, giving "Cena: 30000 monet".
                buffer.append(formatPrice(30000)).append("\n");
                dialog = Action.createText(this.host, id, buffer.toString(), new String[]{"OK", "Innym razem"});
                break;
            }
            case 1075:
                dialog = Action.createText(this.host, id, "Apteczki naprawiają uszkodzony młotek. Pamiętaj że warto dbać o jego dobry stan, ponieważ zbyt mocne uszkodzenie spowoduje utylizację i zamianę młotka na słabszy! Podreperować go teraz?", new String[]{"OK", "Innym razem"});
                break;
            case 1076: {
                StringBuffer buffer = new StringBuffer();
                buffer.append("Chcesz teraz ulepszyć młotek?\nOtrzymasz potężniejszy model, dzięki któremu szybciej wykończysz zwierzaki!\n");
                // The hammer upgrade price is read from heartCost, the same field as the heart
                // price in 1073.
                buffer.append(formatPrice(this.heartCost)).append("\n");
                dialog = Action.createText(this.host, id, buffer.toString(), new String[]{"OK", "Innym razem"});
                break;
            }
            case 1077:
                dialog = Action.createText(this.host, id, "Młotek został uszkodzony. Uważaj, bo zbyt mocno uszkodzony młotek zostanie zutylizowany i zamieniony na słabszy. Aby temu zapobiec, zbieraj apteczki! Chcesz go teraz podreperować?", new String[]{"OK", "Innym razem"});
                break;
            case 1078:
                dialog = Action.createText(this.host, id, "Ups, młotek się doszczętnie zniszczył - nadaje się jedynie na śmietnik! A może zamiast go wyrzucać, dokonasz szybkiej naprawy?", new String[]{"OK", "Innym razem"});
                break;
            case 1079:
                dialog = Action.createText(this.host, id, "Udało Ci się zniszczyć trzonek :-) Ale nie przejmuj się! Nie zamienię go na nic gorszego, bo niczym takim nie dysponuję... \nUlepsz ten spróchniały kawałek drewna teraz!", new String[]{"OK", "Innym razem"});
                break;
            case 2000:
                dialog = Action.createText(this.host, id, "", new String[]{"Resetuj grę", "Wróć do menu", "Kontynuuj"});
                break;
            case 2010: {
                StringBuffer buffer = new StringBuffer();
                buffer.append("Niestety wszystkie serduszka stracone :-(\nChcesz odzyskać ");
                buffer.append(2);
                buffer.append(", aby móc kontynuować grę?");
                dialog = Action.createText(this.host, id, buffer.toString(), new String[]{"OK", "Innym razem"});
                break;
            }
            case 2011: {
                StringBuffer buffer = new StringBuffer();
                buffer.append("Potrzebujesz serduszek!\nWypełnić ");
                buffer.append(2);
                buffer.append(" sloty serduszkami, aby umożliwić zagranie w wybraną planszę?");
                dialog = Action.createText(this.host, id, buffer.toString(), new String[]{"OK", "Innym razem"});
                break;
            }
            case 2012: {
                StringBuffer buffer = new StringBuffer();
                buffer.append("Cofnij do ");
                buffer.append(this.lastSavedLevel + 1).append(".");
                // The middle button label is built from lastSavedLevel + 1, so a lastSavedLevel of
                // 4 gives "Cofnij do 5.".
                dialog = Action.createText(this.host, id, "Uważaj, cofniesz się na początek ostatnio zapisanego etapu. A może chcesz uniknąć zresetowania i kontynuować aktualną grę?".toString(), new String[]{"Kontynuuj", buffer.toString(), "Innym razem"});
                break;
            }
            case 2020: {
                // Reads the level from shopState, so this dialog needs the map screen; it has no
                // stolen-coin part, unlike 1020.
                byte level = this.shopState.getCurrentLevel();
                byte medal = this.saveData.slots[level];
                StringBuffer buffer = new StringBuffer();
                buffer.append("Wygrywasz ");
                buffer.append(level + 1);
                buffer.append(" planszę.");
                buffer.append("\n");
                // Uses the same medal rules as dialog 1020: 21 to 23 and 31 to 33 get a reward
                // line, 24 and 34 a no-medal line.
                switch(medal) {
                    case 21:
                    case 22:
                    case 23:
                    case 31:
                    case 32:
                    case 33:
                        if (medal == 31 || medal == 21) {
                            buffer.append("Gratulacje. ");
                        }

                        buffer.append("Zdobywasz ");
                        buffer.append(medalName(medal));
                        buffer.append(" i ");
                        buffer.append(formatMedalCount(MapUtil.getDelayFor(medal, level), (byte)0)).append(".\n");
                        break;
                    case 24:
                    case 34:
                        buffer.append("Nie zdobywasz żadnego medalu... Ale nie wszystko stracone! \n");
                }

                byte betterMedal = MapUtil.getNextStance(medal);
                buffer.append("Chcesz ");
                buffer.append(medalName(betterMedal));
                buffer.append(" i dodatkową premię ");
                buffer.append(formatMedalCount(MapUtil.getDelayFor(betterMedal, level), (byte)0));
                buffer.append("?");
                dialog = Action.createText(this.host, id, buffer.toString(), new String[]{"OK", "Innym razem"});
                break;
            }
            case 2030: {
                // The stage name comes from GameState.cellRow of selectedStage, while the chosen
                // level is shown from selectedLevel.
                byte stage = GameState.cellRow(this.selectedStage);
                StringBuffer buffer = new StringBuffer();
                buffer.append("Etap: ");
                buffer.append(levelName(stage)).append("\n");
                buffer.append("Wybrana plansza: ");
                buffer.append(this.selectedLevel + 1).append("\n");
                buffer.append("Żeby w nią zagrać, trzeba wygrać wszystkie poprzednie!\nPróbujesz zwyciężyć w ");
                // selectedStage + 1 is printed as the level the player would try to win.
                buffer.append(this.selectedStage + 1);
                buffer.append(" planszy, czy od razu chcesz otrzymać Złoty medal?");
                dialog = Action.createText(this.host, id, buffer.toString(), new String[]{"Zalicz", "Zagraj"});
                break;
            }
            case 2031: {
                // currentStage is clamped into tierSizes, so an out-of-range stage reads the
                // first or last entry instead of throwing.
                byte required = MapUtil.tierSizes[clampIndex(this.currentStage, MapUtil.tierCount)];
                StringBuffer buffer = new StringBuffer();
                buffer.append("Nim opuścisz etap ");
                buffer.append(levelName(this.currentStage));
                buffer.append(", musisz wygrać ");
                // Below 5 the text asks for that many gold medals, so 3 gives "co najmniej 3 Złote
                // lub 1 Diamentowy medal."; 5 and above both give the every-level text.
                if (required < 5) {
                    buffer.append("każdą jego planszę i zdobyć tu co najmniej ");
                    buffer.append(required);
                    buffer.append(" Złote lub 1 Diamentowy medal.");
                } else if (required == 5) {
                    buffer.append("Złoty lub Diamentowy medal w każdej jego planszy.");
                } else {
                    buffer.append("Złoty lub Diamentowy medal w każdej jego planszy.");
                }

                dialog = Action.createText(this.host, id, buffer.toString(), new String[]{"OK"});
                break;
            }
            case 2032: {
                StringBuffer buffer = new StringBuffer();
                buffer.append("Mogę zaoferować pomoc:\nNa ");
                buffer.append(this.bestLevel + 1);
                buffer.append(" planszy zdobędę Złoty medal za Ciebie. Zgoda?");
                dialog = Action.createText(this.host, id, buffer.toString(), new String[]{"OK", "Innym razem"});
                break;
            }
            case 2033: {
                // Same requirement text as dialog 2031 joined by a newline to the help offer from
                // dialog 2032.
                byte required = MapUtil.tierSizes[clampIndex(this.currentStage, MapUtil.tierCount)];
                StringBuffer requirement = new StringBuffer();
                requirement.append("Nim opuścisz etap ");
                requirement.append(levelName(this.currentStage));
                requirement.append(", musisz wygrać ");
                if (required < 5) {
                    requirement.append("każdą jego planszę i zdobyć tu co najmniej ");
                    requirement.append(required);
                    requirement.append(" Złote lub 1 Diamentowy medal.");
                } else if (required == 5) {
                    requirement.append("Złoty lub Diamentowy medal w każdej jego planszy.");
                } else {
                    requirement.append("Złoty lub Diamentowy medal w każdej jego planszy.");
                }

                StringBuffer offer = new StringBuffer();
                offer.append("Mogę zaoferować pomoc:\nNa ");
                offer.append(this.bestLevel + 1);
                offer.append(" planszy zdobędę Złoty medal za Ciebie. Zgoda?");
                StringBuffer buffer = new StringBuffer();
                buffer.append(requirement.toString());
                buffer.append("\n");
                buffer.append(offer.toString());
                dialog = Action.createText(this.host, id, buffer.toString(), new String[]{"OK", "Innym razem"});
                break;
            }
            case 2034: {
                StringBuffer buffer = new StringBuffer();
                buffer.append("Zagraj w ");
                buffer.append(this.nextLevel + 1).append(".");
                // The second button names nextLevel + 1, for example "Zagraj w 6." when nextLevel
                // is 5.
                dialog = Action.createText(this.host, id, "Aby przekroczyć progi Złotej Wyspy, w każdej poprzedzającej ją planszy musisz zdobyć Złoty medal lub Diamentowy medal. Nie we wszystkich planszach udało Ci się to osiągnąć, więc przeniesiemy się na pierwszą z nich. A może ułatwić Ci zadanie i zdobyć Złoty medal za Ciebie?", new String[]{"OK", buffer.toString()});
                break;
            }
            case 2040: {
                StringBuffer buffer = new StringBuffer();
                buffer.append("Gratulacje, kończysz etap ");
                buffer.append(levelName(this.finishedStage)).append(".\n");
                buffer.append("Wykonano AutoZapis gry.");
                dialog = Action.createText(this.host, id, buffer.toString(), new String[]{"OK"});
                break;
            }
            case 2041: {
                // The autosave note appears only when the last cell of autoSaveStage is greater
                // than saveData.selectedItem.
                byte lastLevel = GameState.lastCellOf(this.autoSaveStage);
                StringBuffer buffer = new StringBuffer();
                buffer.append("Wygrywasz ");
                buffer.append(this.wonLevels + 1);
                buffer.append(" planszę.\n");
                if (lastLevel > this.saveData.selectedItem) {
                    buffer.append("AutoZapis nastąpi dopiero po ukończeniu całego etapu ");
                    buffer.append(levelName(this.autoSaveStage)).append(".\n");
                }

                buffer.append("Zapisz grę teraz!");
                dialog = Action.createText(this.host, id, buffer.toString(), new String[]{"OK", "Innym razem"});
                break;
            }
            case 2090:
                dialog = Action.createText(this.host, id, "Aby sterować balonem i ustawić go na odpowiedniej planszy, dotykaj strzałek na dole ekranu. Możesz też pacnąć w odpowiednią planszę, lub przeciągnąć nad nią balona. Następnie pacnij Graj aby zagrać.", new String[]{"OK"});
                break;
            case 3001: {
                // Button 0 is "Tak" and button 1 is "Nie"; the stored soundOn flag picks which one
                // starts selected.
                int selected = 1;
                if (this.saveData.soundOn) {
                    selected = 0;
                }

                dialog = Action.createText(this.host, id, "Włączyć dźwięki?\nWięcej ustawień znajdziesz w opcjach gry dostępnych w menu Pauza.", new String[]{"Tak", "Nie"}, selected);
            }
        }

        // Null when id matched no case.
        return dialog;
    }

    /**
     * Turns the state of mission index into a short mark: 0 gives "*", 10 gives "+", 11 gives
     * "+?", 20 gives "-", and 30 or any other value gives an empty string.
     */
    private String missionMark(byte index) {
        switch(this.gameState.config.slotStates[index]) {
            case 0:
                return "*";
            case 10:
                return "+";
            case 11:
                return "+?";
            case 20:
                return "-";
            case 30:
                return "";
            default:
                return "";
        }
    }

    /**
     * Returns true only if a dialog was built. On out-of-memory, the game state releases its image
     * caches, then the dialog is built once more. A second failure returns false without
     * changing the input block.
     */
    public final boolean showDialog(short id) {
        // Any dialog is built while saveData and the screens it reads are in their current state;
        // only OutOfMemoryError is caught here.
        try {
            this.currentDialog = this.createDialog(id);
        } catch (OutOfMemoryError e) {
            // The caches can only be released when the game screen exists; on the menu or map only
            // the garbage collection runs.
            if (this.gameState != null) {
                this.gameState.releaseCaches();
            }

            collectGarbage();

            try {
                // currentDialog keeps its previous value if this second attempt also fails.
                this.currentDialog = this.createDialog(id);
            } catch (OutOfMemoryError e1) {
                return false;
            }
        }

        boolean shown;
        // A dialog that was built blocks host input before it is shown, so taps do not reach the
        // game underneath.
        if (this.currentDialog != null) {
            this.host.inputBlocked = true;
            // dialogShown is set before the event is posted, so whoever handles event 17 already
            // sees the dialog as shown.
            this.dialogShown = new Boolean(true);
            // Event 17 is posted with levelLock; this method does not wait on it.
            this.postEvent(17, levelLock);
            shown = true;
        } else {
            // A null dialog unblocks input, so an unknown id also lifts a block left from an
            // earlier dialog.
            this.host.inputBlocked = false;
            this.dialogShown = new Boolean(false);
            shown = false;
        }

        return shown;
    }

    /**
     * Collects garbage, writes progress to entry 1, clears the dialog flags and then hides the
     * host layer if one is showing.
     */
    public final void resetGame() {
        System.gc();
        this.saveProgress();
        this.dialogShown = new Boolean(false);
        this.pendingDialog = null;
        // Only clearDialog skips this step; the rest of the two methods is the same.
        if (this.host.hasLayer()) {
            this.host.showLayer(null);
        }

    }

    /**
     * Same as resetGame but leaves any host layer on screen.
     */
    public final void clearDialog() {
        System.gc();
        this.saveProgress();
        this.dialogShown = new Boolean(false);
        this.pendingDialog = null;
    }

    /**
     * Passes the text, number and code to showDialogText with a fixed retry question as the last
     * argument.
     */
    private void showError(String text, String number, String code) {
        this.showDialogText(text, number, code, "Nie udało się, spróbować jeszcze raz?");
    }

    /**
     * Records the event and, for each listed id, shows a prompt with a text, a number and a code
     * tag; an unlisted id does nothing after the recording.
     */
    public final void sendEvent(short eventId, short eventArg) {
        this.lastEventId = eventId;
        this.lastEventArg = eventArg;
        switch(eventId) {
            case 10040:
            case 10100:
                // The number is one of three integer constants minus baseTime, divided by
                // timeScale with integer division, so a timeScale of 0 throws ArithmeticException.
                this.showError("Wygrywam planszę na Złoty medal...", Integer.toString((730566777 - this.baseTime) / this.timeScale), (new StringBuffer("J2ME#TRZEP#WINLEVEL")).append(this.sessionTag).toString());
                return;
            case 10110:
                this.showError("Odmładzam. Zwracam slot z serduszkiem...", Integer.toString((730566777 - this.baseTime) / this.timeScale), (new StringBuffer("J2ME#TRZEP#LOOSEHEARTSOFF")).append(this.sessionTag).toString());
                return;
            case 10200:
                this.showError("Zmieniam medal na Diamentowy...", Integer.toString((730566777 - this.baseTime) / this.timeScale), (new StringBuffer("J2ME#TRZEP#CHOOSEMEDAL#DIAM")).append(this.sessionTag).toString());
                return;
            case 10201:
                this.showError("Zmieniam medal na Złoty...", Integer.toString((730566777 - this.baseTime) / this.timeScale), (new StringBuffer("J2ME#TRZEP#CHOOSEMEDAL#GOLD")).append(this.sessionTag).toString());
                // This case ends with break instead of return, which has the same effect because
                // nothing follows the switch.
                break;
            case 10210:
                this.showError("Dodaję serduszka i restartuję planszę...", Integer.toString((730566777 - this.baseTime) / this.timeScale), (new StringBuffer("J2ME#TRZEP#LVLLOST#REPLAY")).append(this.sessionTag).toString());
                return;
            case 10220:
                this.showError("Dodaję serduszka i wznawiam planszę...", Integer.toString((730566777 - this.baseTime) / this.timeScale), (new StringBuffer("J2ME#TRZEP#LVLLOST#CONTINUE")).append(this.sessionTag).toString());
                return;
            case 10310:
            case 10320:
            case 10760:
            case 10790:
                this.showError("Ulepszam młotek...", Integer.toString((730566777 - this.baseTime) / this.timeScale), (new StringBuffer("J2ME#TRZEP#HAMMERBETTER#GAME")).append(this.sessionTag).toString());
                return;
            case 10400:
            case 10804:
                this.showError("Włączam automatyczne zbieranie monet...", Integer.toString((730566777 - this.baseTime) / this.timeScale), (new StringBuffer("J2ME#TRZEP#AUTOPICKCOINS")).append(this.sessionTag).toString());
                return;
            case 10420:
            case 10805:
                this.showError("Zwiększam ilość otrzymywanych monet po każdym trafieniu...", Integer.toString((730566777 - this.baseTime) / this.timeScale), (new StringBuffer("J2ME#TRZEP#MONEYFORHIT")).append(this.sessionTag).toString());
                return;
            case 10440:
                this.showError("Dodaję mega paczkę bonusów!...", Integer.toString((730566777 - this.baseTime) / this.timeScale), (new StringBuffer("J2ME#TRZEP#OPENTREASURE")).append(this.sessionTag).toString());
                return;
            case 10450: {
                StringBuffer buffer = new StringBuffer();
                buffer.append("Dodaję ");
                buffer.append(formatMedalCount(this.coinValue, (byte)1));
                buffer.append("...");
                this.showError(buffer.toString(), Integer.toString((730566777 - this.baseTime) / this.timeScale), (new StringBuffer("J2ME#TRZEP#COINGOLD10K")).append(this.sessionTag).toString());
                return;
            }
            case 10500:
                this.showError("Odklejam młotek...", Integer.toString((730566777 - this.baseTime) / this.timeScale), (new StringBuffer("J2ME#TRZEP#UNGLUE")).append(this.sessionTag).toString());
                return;
            case 10610:
                // The USEPOWER and POWER01 prompts use the constant 729168877, the POWER04 and
                // HAMMERREPAIR prompts use 729568277, and the rest use 730566777.
                this.showError("MOC1 (blokada dołka)\n Umożliwiam użycie przed jej naładowaniem...", Integer.toString((729168877 - this.baseTime) / this.timeScale), (new StringBuffer("J2ME#TRZEP#USEPOWER#1")).append(this.sessionTag).toString());
                return;
            case 10620:
                this.showError("MOC2 (bomba)\n Umożliwiam użycie przed jej naładowaniem...", Integer.toString((729168877 - this.baseTime) / this.timeScale), (new StringBuffer("J2ME#TRZEP#USEPOWER#2")).append(this.sessionTag).toString());
                return;
            case 10630:
                this.showError("MOC3 (czasowstrzymywacz)\n Przedłużam czas działania...", Integer.toString((729168877 - this.baseTime) / this.timeScale), (new StringBuffer("J2ME#TRZEP#USEPOWER#3")).append(this.sessionTag).toString());
                return;
            case 10700:
                this.showError("MOC1 (blokada dołka)\n Dodaję 10 sztuk...", Integer.toString((730566777 - this.baseTime) / this.timeScale), (new StringBuffer("J2ME#TRZEP#POWER10#1")).append(this.sessionTag).toString());
                return;
            case 10701:
                this.showError("MOC1 (blokada dołka)\n Dodaję 4 sztuki...", Integer.toString((729568277 - this.baseTime) / this.timeScale), (new StringBuffer("J2ME#TRZEP#POWER04#1")).append(this.sessionTag).toString());
                return;
            case 10702:
                this.showError("MOC1 (blokada dołka)\n Dodaję 1 sztukę...", Integer.toString((729168877 - this.baseTime) / this.timeScale), (new StringBuffer("J2ME#TRZEP#POWER01#1")).append(this.sessionTag).toString());
                return;
            case 10710:
                this.showError("MOC2 (bomba)\n Dodaję 10 sztuk...", Integer.toString((730566777 - this.baseTime) / this.timeScale), (new StringBuffer("J2ME#TRZEP#POWER10#2")).append(this.sessionTag).toString());
                return;
            case 10711:
                this.showError("MOC2 (bomba)\n Dodaję 4 sztuki...", Integer.toString((729568277 - this.baseTime) / this.timeScale), (new StringBuffer("J2ME#TRZEP#POWER04#2")).append(this.sessionTag).toString());
                return;
            case 10712:
                this.showError("MOC2 (bomba)\n Dodaję 1 sztukę...", Integer.toString((729168877 - this.baseTime) / this.timeScale), (new StringBuffer("J2ME#TRZEP#POWER01#2")).append(this.sessionTag).toString());
                return;
            case 10720:
                this.showError("MOC3 (czasowstrzymywacz)\n Dodaję 10 sztuk...", Integer.toString((730566777 - this.baseTime) / this.timeScale), (new StringBuffer("J2ME#TRZEP#POWER10#3")).append(this.sessionTag).toString());
                return;
            case 10721:
                this.showError("MOC3 (czasowstrzymywacz)\n Dodaję 4 sztuki...", Integer.toString((729568277 - this.baseTime) / this.timeScale), (new StringBuffer("J2ME#TRZEP#POWER04#3")).append(this.sessionTag).toString());
                return;
            case 10722:
                this.showError("MOC3 (czasowstrzymywacz)\n Dodaję 1 sztukę...", Integer.toString((729168877 - this.baseTime) / this.timeScale), (new StringBuffer("J2ME#TRZEP#POWER01#3")).append(this.sessionTag).toString());
                return;
            case 10730:
                this.showError("Dodaję serduszko...", Integer.toString((730566777 - this.baseTime) / this.timeScale), (new StringBuffer("J2ME#TRZEP#HEART#GAME")).append(this.sessionTag).toString());
                return;
            case 10740:
                this.showError("Dodaję slot na serduszka...", Integer.toString((730566777 - this.baseTime) / this.timeScale), (new StringBuffer("J2ME#TRZEP#HEARTSLOT#GAME")).append(this.sessionTag).toString());
                return;
            case 10750:
            case 10770:
            case 10780:
                this.showError("Podreperowuję młotek...", Integer.toString((729568277 - this.baseTime) / this.timeScale), (new StringBuffer("J2ME#TRZEP#HAMMERREPAIR#GAME")).append(this.sessionTag).toString());
                return;
            case 10800:
                this.showError("Zamieniam młotek na ulepszony...", Integer.toString((730566777 - this.baseTime) / this.timeScale), (new StringBuffer("J2ME#TRZEP#HAMMERBETTER#SHOP")).append(this.sessionTag).toString());
                return;
            case 10801:
                this.showError("Podreperowuję młotek...", Integer.toString((729568277 - this.baseTime) / this.timeScale), (new StringBuffer("J2ME#TRZEP#HAMMERREPAIR#SHOP")).append(this.sessionTag).toString());
                return;
            case 10802:
                this.showError("Dodaję serduszko...", Integer.toString((730566777 - this.baseTime) / this.timeScale), (new StringBuffer("J2ME#TRZEP#HEART#SHOP")).append(this.sessionTag).toString());
                return;
            case 10803:
                this.showError("Dodaję slot na serduszka...", Integer.toString((730566777 - this.baseTime) / this.timeScale), (new StringBuffer("J2ME#TRZEP#HEARTSLOT#SHOP")).append(this.sessionTag).toString());
                return;
            case 20100:
            case 20110:
                this.showError("Uzupełniam serduszka...", Integer.toString((730566777 - this.baseTime) / this.timeScale), (new StringBuffer("J2ME#TRZEP#ZEROHEARTS")).append(this.sessionTag).toString());
                return;
            case 20300:
                this.showError("Zmieniam planszę...", Integer.toString((730566777 - this.baseTime) / this.timeScale), (new StringBuffer("J2ME#TRZEP#JUMPTOLEVEL")).append(this.sessionTag).toString());
                return;
            case 20330:
                this.showError("Wygrywam planszę na Złoty medal...", Integer.toString((730566777 - this.baseTime) / this.timeScale), (new StringBuffer("J2ME#TRZEP#LEAVINGCONTINENT")).append(this.sessionTag).toString());
                return;
            case 20340:
                this.showError("Wygrywam planszę na Złoty medal...", Integer.toString((730566777 - this.baseTime) / this.timeScale), (new StringBuffer("J2ME#TRZEP#ZLOTAWYSPAENTRY")).append(this.sessionTag).toString());
                return;
            case 20410:
                this.showError("Zapisuję stan gry...", Integer.toString((730566777 - this.baseTime) / this.timeScale), (new StringBuffer("J2ME#TRZEP#SAVENOW")).append(this.sessionTag).toString());
                return;
            // Unknown ids leave only the recorded id and argument.
            default:
                break;
        }
    }

    /**
     * Same as showDialog with the result dropped, for callers that do not need to know whether a
     * dialog was built.
     */
    public final void triggerDialog(short id) {
        this.showDialog(id);
    }

    /**
     * Any int can be stored, but runPendingAction only acts on 3, 101 and 102; storing -128 is the
     * same as clearing it.
     */
    public final void setPendingAction(int action) {
        this.pendingAction = action;
    }

    public final boolean hasPendingAction() {
        return this.pendingAction != -128;
    }

    /**
     * Sets host.exitDirection for the target screen before switching to it: 3 for the menu, 1 for
     * the game and 0 for the map.
     */
    public final void runPendingAction() {
        switch(this.pendingAction) {
            case 3:
                this.host.exitDirection = 3;
                this.showScreen(3);
                break;
            case 101:
                this.host.exitDirection = 1;
                this.showScreen(101);
                break;
            case 102:
                this.host.exitDirection = 0;
                this.showScreen(102);
        }

        // Reset after every call, including when the stored value matched no case, so one action
        // runs at most once.
        this.pendingAction = -128;
    }

    /**
     * Resets saveData and writes it straight to entry 1, so the reset is stored at once.
     */
    public final void restartLevel() {
        this.saveData.reset();
        this.saveProgress();
    }

    /**
     * When a target exists, slot 2 is written from the current backupData, and then saveData
     * becomes a copy of it. backupData stays as it was, so the game can go back to it again.
     */
    public final void continueSave() {
        if (this.saveData.hasTarget()) {
            if (this.backupData == null) {
                this.backupData = new GameState();
            }

            this.saveBackup();
            // The copy is made by writing and reading the bytes, so saveData and backupData do not
            // share objects after this line.
            this.saveData = copyOf(this.backupData);
            this.saveProgress();
        } else {
            this.restartLevel();
        }

    }

    /**
     * Only posts event 17 with resumeLock and returns at once; nothing here waits.
     */
    public final void waitLevelLock() {
        this.postEvent(17, resumeLock);
    }

    /**
     * Writes saveData to entry 1; the caller gets no sign of whether the write worked.
     */
    public final void saveProgress() {
        // A game that is still running stores its hammer before saving, so the state written to slot 1 is
        // not changing during the write. Save errors are ignored.
        if (this.gameState != null && !this.gameState.finished) {
            this.gameState.storeHammer();
        }

        try {
            this.saveRecord("TWLSv", 1);
        } catch (RecordStoreException e) {
        }

    }

    /**
     * Writes backupData to entry 2; if that fails the whole "TWLSv" store is deleted, entry 1
     * included, and errors from the delete are ignored.
     */
    private void saveBackup() {
        try {
            this.saveRecord("TWLSv", 2);
        } catch (RecordStoreException e) {
            try {
                // Deleting the store on a failed write means a later load finds no save at all
                // rather than a partly written one.
                RecordStore.deleteRecordStore("TWLSv");
            } catch (RecordStoreException e1) {
            }
        }

    }

    /**
     * Only posts event 17 with exitLock and returns at once.
     */
    public final void waitExitLock() {
        this.postEvent(17, exitLock);
    }

    /**
     * Overwrites the backup with the present progress and stores it in entry 2, so continueSave
     * can later go back to this point.
     */
    public final void restoreBackup() {
        if (this.backupData == null) {
            this.backupData = new GameState();
        }

        // After this line, backupData is a copy of saveData as it is now, and that copy is
        // written to slot 2.
        this.backupData = copyOf(this.saveData);

        // Unlike saveBackup, a failed write here is ignored and the store is left in place.
        try {
            this.saveRecord("TWLSv", 2);
        } catch (RecordStoreException e) {
        }

    }

    /** A copy of state, read back from the bytes that it writes. */
    private static GameState copyOf(GameState state) {
        // The copy is only as complete as what GameState.write puts out.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        state.write(out);
        GameState copy = new GameState();
        // read must consume the same layout that write produced, or the copy differs from the
        // source.
        copy.read(new ByteArrayInputStream(out.toByteArray()));
        return copy;
    }

    /**
     * Thin static wrapper over ResourceLoader.loadImage.
     */
    public static Image getImage(String name) {
        return ResourceLoader.loadImage(name);
    }

    /**
     * Loads count images, the i-th from names[i]; names must hold at least count entries.
     */
    public static Image[] loadImages(String[] names, int count) {
        Image[] images = new Image[count];

        // index is a byte, so count must not exceed 127: at 128 the counter wraps to -128 and the
        // array access throws.
        for(byte index = 0; index < count; ++index) {
            // index is already between 0 and count - 1 here, so the clamp returns it unchanged.
            images[index] = ResourceLoader.loadImage(names[clampIndex(index, count)]);
        }

        return images;
    }

    /**
     * Sets every element to null so the images can be collected; the array itself stays the same
     * length, and a null array is ignored.
     */
    public static void clearImages(Image[] images) {
        if (images != null) {
            int length = images.length;

            for(int i = 0; i < length; ++i) {
                images[i] = null;
            }
        }

    }

    /**
     * Sets every cell to null, using the first row's length for all rows.
     */
    public static void clearImageGrid(Image[][] images) {
        if (images != null) {
            int rows = images.length;
            // A non-null but empty outer array throws here, and every row must be at least as long
            // as row 0.
            int columns = images[0].length;

            for(int row = 0; row < rows; ++row) {
                for(int column = 0; column < columns; ++column) {
                    images[row][column] = null;
                }
            }
        }

    }

    /**
     * Returns a new image with each colour channel moved 70 percent of the way toward 255 and
     * alpha left as it was; the source image is only read.
     */
    public static Image makeLighter(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int size = width * height;
        int[] pixels = new int[size];
        // Reads all pixels as packed ARGB ints, one row of width entries after another.
        image.getRGB(pixels, 0, width, 0, 0, width, height);

        for(int i = 0; i < size; ++i) {
            // The unsigned shift keeps alpha in 0 to 255 even when the top bit is set.
            int alpha = pixels[i] >>> 24;
            int red = pixels[i] >> 16 & 255;
            int green = pixels[i] >> 8 & 255;
            int blue = pixels[i] & 255;
            int newRed;
            // For red 100: (255 - 100) * 0.7 = 108.5, truncated to 108, gives 208; red 0 gives 178
            // and 255 stays 255. For inputs in 0 to 255 the result stays in range, so the clamps
            // do not fire.
            if ((newRed = red + (int)((float)(255 - red) * 0.7F)) > 255) {
                newRed = 255;
            } else if (newRed < 0) {
                newRed = 0;
            }

            int newGreen;
            if ((newGreen = green + (int)((float)(255 - green) * 0.7F)) > 255) {
                newGreen = 255;
            } else if (newGreen < 0) {
                newGreen = 0;
            }

            int newBlue;
            if ((newBlue = blue + (int)((float)(255 - blue) * 0.7F)) > 255) {
                newBlue = 255;
            } else if (newBlue < 0) {
                newBlue = 0;
            }

            // Packs the channels back in ARGB order with the original alpha.
            pixels[i] = alpha << 24 | newRed << 16 | newGreen << 8 | newBlue;
        }

        // Passing true keeps the alpha channel in the new image.
        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Clamps value into 0 to size - 1: (7, 5) gives 4 and (-2, 5) gives 0. A size of 0 or less
     * gives 0, which is not a valid index.
     */
    public static int clampIndex(int value, int size) {
        return Math.max(Math.min(value, size - 1), 0);
    }

    /**
     * Does nothing unless vibration is on in saveData; the duration is in milliseconds.
     */
    public final void vibrate(int duration) {
        if (this.saveData.vibrationOn) {
            // A negative duration becomes 10 ms and anything above 3000 becomes 3000, so 5000
            // vibrates for 3000 ms; 0 is passed through, and in MIDP that switches vibration off.
            if (duration < 0) {
                this.host.display.vibrate(10);
            } else if (duration > 3000) {
                this.host.display.vibrate(3000);
            } else {
                this.host.display.vibrate(duration);
            }
        }

    }
}
