/*
 * Draws the level map screen and turns key and touch input into level selection, moving a balloon
 * marker between 30 level nodes whose centres come from pointX and pointY. A small phase machine,
 * written through setPhase and read separately by paint and by syncPhase, runs an entry sequence
 * from 10 through 11 and 12 to 13, checks progress once 13 begins, and blocks input while a move
 * is under way in 14. Input becomes a pendingAction code that applyPendingAction sends to cursor
 * moves or to navigateTo, which uses the row layout and saved slot values to select a level or
 * open a requirement dialog. Dialog answers arrive in setState and event results in onFocus; both
 * write progress and save through the controller.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import pl.calmetix.trzepwleb.HammerGame;

public final class MapScreen
        extends BaseScreen {
    /**
     * Host game through which dialogs, events, saving and pending actions are reached.
     * releaseImages sets it to null, so no input handler or dialog callback may run after that.
     */
    private HammerGame controller;
    /**
     * Saved progress shared with the controller; slot values, target, nextItem and selectedItem
     * written here are persisted by controller.saveProgress.
     */
    private GameState progress;
    /**
     * Level taken from progress.selected at construction and never changed afterwards; it is the
     * origin of every direction check in navigateTo.
     */
    private byte currentLevel;
    /**
     * Level after currentLevel, or currentLevel itself when that is 29, the last of the 30 nodes;
     * e.g. 12 gives 13 and 29 stays 29.
     */
    private byte nextLevel;
    /**
     * Node under the balloon, kept within 0..29 by setCursor. Volatile because input handlers
     * change it while paint reads it.
     */
    private volatile byte cursor;
    /**
     * Row of currentLevel as given by GameState.cellRow; it picks the gateway point in
     * refreshCursor and the row checked in phase 13 and on exitLock.
     */
    private byte currentWorld;
    /**
     * Phase channel read by paint; every setPhase stores a new instance, so paint detects a change
     * by reference.
     */
    private volatile Byte phaseValue;
    /**
     * Second copy of the same phase, read through syncPhase by input and dialog handlers, so each
     * reader keeps its own last-seen reference.
     */
    private volatile Byte phaseRequest;
    /**
     * Last phaseValue reference paint has acted on.
     */
    private Byte prevPhaseValue;
    /**
     * Last phaseRequest reference syncPhase has copied into cachedPhase.
     */
    private Byte prevPhaseRequest;
    /**
     * Phase as seen by paint and shouldBlink.
     */
    private byte phase;
    /**
     * Phase as seen by handlers after syncPhase; 10, 11, 12 and 14 make onKey, onPointer and
     * startMove ignore input.
     */
    private byte cachedPhase;
    /**
     * Top of the 66-pixel-high HUD button strip, centred in the HUD area and then moved down 3
     * pixels.
     */
    private int buttonStripY;
    /**
     * Left edge of the 132-pixel-wide play button, which spans width / 2 - 67 up to width / 2 +
     * 65; a width of 360 gives 113.
     */
    private int playButtonX;
    /**
     * Left edge of the 66-pixel-wide right arrow, whose right edge sits 6 pixels in from the
     * screen edge; a width of 360 gives 288.
     */
    private int arrowRightX;
    /**
     * Node centres on the map image: indices 0 to 29 are the level nodes drawn and hit-tested
     * here, and 30 to 34 are the points refreshCursor parks the balloon on for worlds 0 to 4.
     * pointY must keep the same length and order.
     */
    private static int[] pointX = {203, 218, 235, 253, 273, 131, 136, 124, 105, 87, 113, 133, 151, 162, 151, 38, 61,
            76, 80, 74, 216, 240, 264, 287, 310, 284, 269, 260, 265, 282, 175, 89, 57, 194, 298};
    /**
     * Length passed to HammerGame.clampIndex on node lookups.
     */
    private static byte pointXCount = (byte) pointX.length;
    private static int[] pointY = {178, 193, 203, 209, 211, 174, 196, 214, 226, 239, 298, 307, 320, 338, 357, 302,
            314, 336, 360, 385, 417, 412, 410, 410, 414, 326, 308, 285, 261, 244, 195, 273, 292, 392, 386};
    private static byte pointYCount = (byte) pointY.length;
    private Image mapImage;
    private Image balloonImage;
    private int balloonHeight;
    private int balloonWidth;
    private Image hudBottomImage;
    private Image hudPlayImage;
    private Image hudNextImage;
    private int nextHeight;
    private int nextWidth;
    private Image medalDiamondImage;
    private Image medalGoldImage;
    private Image medalSilverImage;
    private Image medalBronzeImage;
    private Image medalNoneImage;
    private int medalHeight;
    private int medalWidth;
    private Image worldSelectImage;
    private Image trophyImage;
    /**
     * Current input target: 1, 2 and 3 for the HUD buttons, 9 for the world selector, 11 for the
     * extra drop point, 50 plus a level for a node, and -128 for none. paint highlights the
     * matching HUD button while it is set.
     */
    private volatile byte pendingAction;
    private int hudY;
    private int worldSelectX;
    private int worldSelectY;
    private Action lastAction;
    /**
     * Half-size of the square hit box around each node: half the larger medal side scaled by
     * 12/10. A 40 by 40 medal gives 20 * 12 / 10 = 24, so a point within 23 pixels on both axes
     * hits.
     */
    private int hitRadius;
    private long holdStartTime;
    private boolean hasTrophy;
    /**
     * Long.MIN_VALUE means the trophy timer has not been armed; paint arms it on the first frame
     * that needs it.
     */
    private long trophyDeadline = Long.MIN_VALUE;
    /**
     * Map point the balloon stands on. Dragging adds finger movement to it, and setCursor snaps it
     * to a node.
     */
    private volatile int touchDx;
    private volatile int touchDy;
    private int balloonHalfWidth;
    /**
     * Distance from the top of the balloon image to its anchor point: three quarters of its
     * height, less 4. A 40-pixel balloon gives 26.
     */
    private int balloonOffsetY;
    /**
     * True from the first pointer move after a press on the balloon until the release.
     */
    private boolean dragging;
    /**
     * Set by hitTest when a press lands inside the balloon box; pointer moves drag the balloon
     * only while it is true.
     */
    private boolean balloonPressed;
    private int lastX;
    private int lastY;
    private long enterTime;
    /**
     * Makes showStageRequirement open dialog 2031 the first time and 2033 on later calls, per
     * screen instance.
     */
    private boolean stageRequirementShown = false;
    /**
     * Target of the last startMove, reused by continueMove once a dialog or event has completed.
     */
    private byte lastTarget;

    // A fresh Byte instance is stored so that readers can detect a new request by identity.
    private void setPhase(byte value) {
        // The two channels get separate instances, so paint and syncPhase each detect the same
        // request on their own. Setting the same value twice still counts as a change.
        phaseValue = new Byte(value);
        phaseRequest = new Byte(value);
    }

    /**
     * Copies the handler-side phase into cachedPhase when phaseRequest holds a new reference, and
     * reports whether it did. Handlers call it before reading cachedPhase so that a phase set
     * since their last call is seen.
     */
    private boolean syncPhase() {
        Byte request = phaseRequest;
        if (prevPhaseRequest != request) {
            prevPhaseRequest = request;
            cachedPhase = request;
            return true;
        }
        return false;
    }

    public MapScreen(GameView gameView) {
        super(gameView);
        // The host must be a HammerGame; otherwise the cast throws ClassCastException.
        controller = (HammerGame) gameView.host;
        progress = controller.saveData;
        currentLevel = progress.selected;
        nextLevel = currentLevel != 29 ? (byte) (currentLevel + 1) : currentLevel;
        boolean trophy;
        // The trophy is earned only when progress is alive, the level is 29 and that level counts
        // as hazard; the win is written to progress.trophyWon at once.
        if (progress.isAlive() && currentLevel == 29 && progress.isHazard(currentLevel)) {
            progress.trophyWon = true;
            trophy = true;
        } else {
            trophy = false;
        }
        hasTrophy = trophy;
        currentWorld = GameState.cellRow(currentLevel);
        mapImage = ResourceLoader.loadImage("map");
        balloonImage = ResourceLoader.loadImage("baloon");
        hudBottomImage = ResourceLoader.loadImage("mapHudBtm");
        hudPlayImage = ResourceLoader.loadImage("mapHudButGraj");
        hudNextImage = ResourceLoader.loadImage("mapHudButNext");
        medalDiamondImage = ResourceLoader.loadImage("mapMedalD");
        medalGoldImage = ResourceLoader.loadImage("mapMedalG");
        medalSilverImage = ResourceLoader.loadImage("mapMedalS");
        medalBronzeImage = ResourceLoader.loadImage("mapMedalB");
        medalNoneImage = ResourceLoader.loadImage("mapMedalN");
        worldSelectImage = ResourceLoader.loadImage("mapWybPl");
        // trophyImage is loaded only for a trophy screen, and paint checks it for null before
        // drawing.
        if (hasTrophy && trophyImage == null) {
            trophyImage = ResourceLoader.loadImage("trophy");
        }
        balloonHeight = balloonImage.getHeight();
        balloonWidth = balloonImage.getWidth();
        medalHeight = medalNoneImage.getHeight();
        medalWidth = medalNoneImage.getWidth();
        hitRadius = (Math.max(medalHeight, medalWidth) >> 1) * 12 / 10;
        hudY = height - hudBottomImage.getHeight();
        nextHeight = hudNextImage.getHeight();
        nextWidth = hudNextImage.getWidth();
        // The world selector is centred horizontally, and its top is 70 minus half the balloon
        // height.
        worldSelectX = (width >> 1) - (worldSelectImage.getWidth() >> 1);
        worldSelectY = 70 - (balloonImage.getHeight() >> 1);
        balloonHalfWidth = balloonWidth >> 1;
        balloonOffsetY = balloonHeight * 3 / 4 - 4;
        // Subtraction binds tighter than the right shift, so this is (height - hudY - 66) / 2.
        // E.g. a height of 640 and a 100-pixel HUD give hudY 540 and a strip top of 540 + 17 + 3 =
        // 560.
        buttonStripY = hudY + (height - hudY - 66 >> 1) + 3;
        playButtonX = (width >> 1) - 1 - 66;
        arrowRightX = width - 1 - 5 - 66;
        // refreshCursor needs progress, currentLevel, nextLevel and currentWorld, all of which are
        // set above. setPhase(10) then starts the entry sequence on the next paint.
        refreshCursor();
        setPhase((byte) 10);
    }

    /**
     * Handles the answer to controller.pendingDialog: messageId picks the dialog and getSelected
     * the chosen option. An option that opens another dialog or sends an event leaves icon
     * non-null, and no reset happens here. Every other path, including break handled and unknown
     * ids, ends with icon null and reaches the reset step at the end.
     */
    public final void setState(Object object) {
        Action dialog;
        short dialogId = (short) (dialog = controller.pendingDialog).messageId;
        int result = dialog.getSelected();
        Action icon;
        decided: {
            // break decided keeps the icon chosen inside. break handled jumps to the icon = null
            // that follows the switch.
            handled: switch (dialogId) {
                // For 1001 and 1002, option 1 continues the save or restarts the level, re-places
                // the cursor and queues pending action 102, which runs after the reset.
                case 1001:
                    switch (result) {
                        case 0:
                            controller.showDialog((short) 1002);
                            icon = HammerGame.medalGoldIcon;
                            break;
                        case 1:
                            controller.continueSave();
                            refreshCursor();
                            controller.setPendingAction(102);
                            break handled;
                        default:
                            icon = null;
                            break;
                    }
                    break decided;
                case 1002:
                    switch (result) {
                        case 0:
                            icon = null;
                            break;
                        case 1:
                            controller.restartLevel();
                            refreshCursor();
                            controller.setPendingAction(102);
                            break handled;
                        default:
                            icon = null;
                            break;
                    }
                    break decided;
                // 2000 is opened by the extra drop point. Option 0 opens 1001 when progress has a
                // target and 1002 when it has none; option 1 queues action 3.
                case 2000:
                    switch (result) {
                        case 0:
                            if (progress.hasTarget()) {
                                // The level after the saved target is handed to the controller
                                // before dialog 1001 opens.
                                controller.currentLevel = (byte) (progress.target + 1);
                                controller.showDialog((short) 1001);
                            } else {
                                controller.showDialog((short) 1002);
                            }
                            icon = HammerGame.medalGoldIcon;
                            break;
                        case 1:
                            refreshCursor();
                            controller.setPendingAction(3);
                            break handled;
                        case 2:
                            icon = null;
                            break;
                        default:
                            icon = null;
                            break;
                    }
                    break decided;
                // 2010 and 2011 are opened when progress is not alive. Option 0 sends an event
                // whose result onFocus handles, and passes the dialog id so that a failure can
                // reopen it.
                case 2010:
                    switch (result) {
                        case 0:
                            controller.sendEvent((short) 20100, dialogId);
                            icon = HammerGame.medalSilverIcon;
                            break;
                        case 1:
                            icon = null;
                            break;
                        default:
                            icon = null;
                            break;
                    }
                    break decided;
                case 2011:
                    switch (result) {
                        case 0:
                            controller.sendEvent((short) 20110, dialogId);
                            icon = HammerGame.medalSilverIcon;
                            break;
                        case 1:
                            // Option 1 of 2011 records the level after the target and chains into
                            // 2012.
                            controller.lastSavedLevel = (byte) (progress.target + 1);
                            controller.showDialog((short) 2012);
                            icon = HammerGame.medalGoldIcon;
                            break;
                        default:
                            icon = null;
                            break;
                    }
                    break decided;
                case 2012:
                    switch (result) {
                        case 0:
                            controller.sendEvent((short) 20110, dialogId);
                            icon = HammerGame.medalSilverIcon;
                            break;
                        case 1:
                            controller.continueSave();
                            controller.setPendingAction(102);
                            break handled;
                        case 2:
                            icon = null;
                            break;
                        default:
                            icon = null;
                            break;
                    }
                    break decided;
                // 2020 is opened in phase 13 when the current level is passable. Option 0 chooses
                // an event from the current slot value: 21 or 31 sends 10200, 22 to 24 or 32 to 34
                // send 10201, and 20 or 30 send nothing.
                case 2020:
                    switch (result) {
                        case 0:
                            switch (progress.slots[currentLevel]) {
                                case 20:
                                case 30:
                                    icon = null;
                                    break;
                                case 21:
                                case 31:
                                    controller.sendEvent((short) 10200, dialogId);
                                    icon = HammerGame.medalSilverIcon;
                                    break;
                                case 22:
                                case 32:
                                    controller.sendEvent((short) 10201, dialogId);
                                    icon = HammerGame.medalSilverIcon;
                                    break;
                                case 23:
                                case 33:
                                    controller.sendEvent((short) 10201, dialogId);
                                    icon = HammerGame.medalSilverIcon;
                                    break;
                                case 24:
                                case 34:
                                    controller.sendEvent((short) 10201, dialogId);
                                    icon = HammerGame.medalSilverIcon;
                                    break;
                                default:
                                    icon = null;
                                    break;
                            }
                            break;
                        // Option 1 converts the slot with GameState.tileToFrame and saves, but
                        // only while the level is still passable.
                        case 1: {
                            byte level = currentLevel;
                            if (progress.isPassable(level)) {
                                progress.slots[level] = GameState.tileToFrame(progress.slots[level]);
                                controller.saveProgress();
                            }
                            icon = null;
                            break;
                        }
                        default:
                            icon = null;
                            break;
                    }
                    break decided;
                // 2030 to 2034 are the requirement dialogs. Option 1 selects the level stored by
                // showLevelRequirement, showStageRequirement or navigateTo. Option 0 sends the
                // event that onFocus turns into slot 31 and a resumed move.
                case 2030:
                    switch (result) {
                        case 0:
                            controller.sendEvent((short) 20300, dialogId);
                            icon = HammerGame.medalSilverIcon;
                            break;
                        case 1:
                            selectLevel(controller.selectedStage);
                            break handled;
                        default:
                            icon = null;
                            break;
                    }
                    break decided;
                case 2031:
                    switch (result) {
                        case 0:
                            controller.showDialog((short) 2032);
                            icon = HammerGame.medalGoldIcon;
                            break;
                        default:
                            icon = null;
                            break;
                    }
                    break decided;
                // 2032 sends its event tagged with dialog 2033, so a failure reopens 2033 and not
                // 2032.
                case 2032:
                    switch (result) {
                        case 0:
                            controller.sendEvent((short) 20330, (short) 2033);
                            icon = HammerGame.medalSilverIcon;
                            break;
                        case 1:
                            selectLevel(controller.bestLevel);
                            break handled;
                        default:
                            icon = null;
                            break;
                    }
                    break decided;
                case 2033:
                    switch (result) {
                        case 0:
                            controller.sendEvent((short) 20330, dialogId);
                            icon = HammerGame.medalSilverIcon;
                            break;
                        case 1:
                            selectLevel(controller.bestLevel);
                            break handled;
                        default:
                            icon = null;
                            break;
                    }
                    break decided;
                case 2034:
                    switch (result) {
                        case 0:
                            controller.sendEvent((short) 20340, dialogId);
                            icon = HammerGame.medalSilverIcon;
                            break;
                        case 1:
                            selectLevel(controller.nextLevel);
                            break handled;
                        default:
                            icon = null;
                            break;
                    }
                    break decided;
                // 2040 follows finishStage. Option 0 resumes the stored move only while the
                // handler-side phase is still 14.
                case 2040:
                    switch (result) {
                        case 0:
                            syncPhase();
                            switch (cachedPhase) {
                                case 14:
                                    continueMove();
                                    break;
                                default:
                                    break;
                            }
                            icon = null;
                            break;
                        default:
                            icon = null;
                            break;
                    }
                    break decided;
                case 2041:
                    switch (result) {
                        case 0:
                            controller.sendEvent((short) 20410, dialogId);
                            icon = HammerGame.medalSilverIcon;
                            break;
                        case 1:
                            icon = null;
                            break;
                        default:
                            icon = null;
                            break;
                    }
                    break decided;
                case 2090:
                    switch (result) {
                        case 0:
                            icon = null;
                            break;
                        default:
                            icon = null;
                            break;
                    }
                    break decided;
                default:
                    break;
            }
            icon = null;
        }
        // With no follow-up, the cursor is re-placed once the entry sequence has reached phase 13,
        // the dialog state is reset, and any pending action set by an option runs before
        // returning.
        if (icon == null) {
            syncPhase();
            if (cachedPhase == 13) {
                refreshCursor();
            }
            controller.resetGame();
            if (controller.hasPendingAction()) {
                controller.runPendingAction();
                return;
            }
        } else if (icon != GameView.emptyLayer && icon == null) {
            controller.resetGame();
        }
    }

    /**
     * Handles the result of the event last sent with controller.sendEvent, where success tells
     * whether it went through. The id and argument are cleared before use, so each result is
     * handled once. On success the slot change is saved; on failure triggerDialog reopens the
     * dialog whose id was sent as the argument, and the non-null icon skips the clearing step.
     */
    public final void onFocus(boolean success) {
        short eventId = controller.lastEventId;
        controller.lastEventId = 0;
        short arg = controller.lastEventArg;
        controller.lastEventArg = 0;
        Action icon;
        switch (eventId) {
            case 0:
                icon = null;
                break;
            // 10200 and 10201 add the score MapUtil.getDelayFor gives for slot value 30 or 31,
            // then set that value on the current level.
            case 10200:
                if (success) {
                    byte level = currentLevel;
                    progress.addScore(MapUtil.getDelayFor((byte) 30, level));
                    progress.slots[level] = 30;
                    controller.saveProgress();
                    icon = null;
                    break;
                }
                controller.triggerDialog(arg);
                icon = HammerGame.medalBronzeIcon;
                break;
            case 10201:
                if (success) {
                    byte level = currentLevel;
                    progress.addScore(MapUtil.getDelayFor((byte) 31, level));
                    progress.slots[level] = 31;
                    controller.saveProgress();
                    icon = null;
                    break;
                }
                controller.triggerDialog(arg);
                icon = HammerGame.medalBronzeIcon;
                break;
            // Both not-alive events restore health to 2, raising the maximum first when it is
            // below 2, and set slot 40 on the current level.
            case 20100:
            case 20110:
                if (success) {
                    byte level = currentLevel;
                    if (progress.maxHealth < 2) {
                        progress.setMaxHealth(2);
                    }
                    progress.setHealth(2);
                    progress.slots[level] = 40;
                    controller.saveProgress();
                    icon = null;
                    break;
                }
                controller.triggerDialog(arg);
                icon = HammerGame.medalBronzeIcon;
                break;
            // 20300, 20330 and 20340 set slot 31 on the level stored for dialog 2030, 2031 to 2033
            // or 2034, save, and re-run the stored move through continueMove.
            case 20300:
                if (success) {
                    byte level = controller.selectedStage;
                    progress.addScore(0);
                    MapUtil.getDelayFor((byte) 31, level);
                    progress.slots[level] = 31;
                    controller.saveProgress();
                    continueMove();
                    icon = null;
                    break;
                }
                controller.triggerDialog(arg);
                icon = HammerGame.medalBronzeIcon;
                break;
            case 20330:
                if (success) {
                    byte bestId = controller.bestLevel;
                    progress.addScore(0);
                    MapUtil.getDelayFor((byte) 31, bestId);
                    progress.slots[bestId] = 31;
                    controller.saveProgress();
                    continueMove();
                    icon = null;
                    break;
                }
                controller.triggerDialog(arg);
                icon = HammerGame.medalBronzeIcon;
                break;
            case 20340:
                if (success) {
                    byte nextId = controller.nextLevel;
                    progress.addScore(0);
                    MapUtil.getDelayFor((byte) 31, nextId);
                    progress.slots[nextId] = 31;
                    controller.saveProgress();
                    continueMove();
                    icon = null;
                    break;
                }
                controller.triggerDialog(arg);
                icon = HammerGame.medalBronzeIcon;
                break;
            // 20410 moves both nextItem and target to the level recorded in phase 13, saves, and
            // then restores the controller backup.
            case 20410:
                if (success) {
                    byte nextId = controller.wonLevels;
                    progress.nextItem = nextId;
                    progress.target = nextId;
                    controller.saveProgress();
                    controller.restoreBackup();
                    icon = null;
                    break;
                }
                controller.triggerDialog(arg);
                icon = HammerGame.medalBronzeIcon;
                break;
            default:
                icon = null;
                break;
        }
        // Same closing step as in setState, but the dialog is cleared through clearDialog.
        if (icon == null) {
            syncPhase();
            if (cachedPhase == 13) {
                refreshCursor();
            }
            controller.clearDialog();
            if (controller.hasPendingAction()) {
                controller.runPendingAction();
                return;
            }
        } else if (icon != GameView.emptyLayer && icon == null) {
            controller.clearDialog();
        }
    }

    /**
     * Ignores keys in phases 10, 11, 12 and 14. A press maps the key code to an action code and
     * applies it at once; a release only clears pendingAction, which also ends the HUD highlight.
     * Returns false in every case.
     */
    public final boolean onKey(int eventType, int keyCode) {
        syncPhase();
        switch (cachedPhase) {
            case 10:
            case 11:
            case 12:
            case 14:
                return false;
            default:
                switch (eventType) {
                    case 0: {
                        byte action;
                        switch (keyCode) {
                            // -7 maps to the right arrow, -6 to the left arrow, -5 to the play
                            // button, and -1 to -4 to the world selector. Digits, star, hash and
                            // all other keys give no action.
                            case -7:
                                action = 3;
                                break;
                            case -6:
                                action = 1;
                                break;
                            case -5:
                                action = 2;
                                break;
                            case -4:
                            case -3:
                            case -2:
                            case -1:
                                action = 9;
                                break;
                            case 35:
                            case 48:
                            case 49:
                            case 50:
                            case 51:
                            case 52:
                            case 53:
                            case 54:
                            case 55:
                            case 56:
                            case 57:
                                action = -128;
                                break;
                            case 42:
                                action = -128;
                                break;
                            default:
                                action = -128;
                                break;
                        }
                        // Stored before being applied, so paint can highlight the pressed HUD
                        // button until the release.
                        pendingAction = action;
                        if (pendingAction != -128) {
                            applyPendingAction();
                        }
                        break;
                    }
                    case 1:
                        pendingAction = -128;
                        break;
                    default:
                        break;
                }
                return false;
        }
    }

    /**
     * A press (0) records the target under the finger, a move (1) drags the balloon when the press
     * landed on it, and a release (2) applies the target. Input is ignored in phases 10, 11, 12
     * and 14, and the method returns false in every case.
     */
    public final boolean onPointer(int eventType, int x, int y) {
        syncPhase();
        switch (cachedPhase) {
            case 10:
            case 11:
            case 12:
            case 14:
                return false;
            default:
                switch (eventType) {
                    case 0:
                        pendingAction = hitTest(x, y);
                        break;
                    case 1:
                        if (balloonPressed) {
                            // The first move only starts the drag and sets the reference point, so
                            // the balloon does not jump by the distance moved before dragging
                            // began.
                            if (!dragging) {
                                dragging = true;
                                lastX = x;
                                lastY = y;
                                break;
                            }
                            touchDx += x - lastX;
                            touchDy += y - lastY;
                            lastX = x;
                            lastY = y;
                        }
                        break;
                    case 2:
                        if (!dragging) {
                            // A tap applies only when the press and the release hit the same
                            // target, so sliding off cancels it. The release hitTest can also
                            // update balloonPressed.
                            if (pendingAction != -128) {
                                byte action = pendingAction;
                                if (hitTest(x, y) == action) {
                                    applyPendingAction();
                                }
                            }
                        } else {
                            // Dropping the balloon selects whatever lies under it.
                            pendingAction = hitTest(touchDx, touchDy);
                            // applyPendingAction runs while dragging is still true, which selects
                            // the drop rules there; the hitTest above could also return the extra
                            // drop point 11 only because dragging is true. The flags are cleared
                            // only afterwards.
                            if (pendingAction != -128) {
                                applyPendingAction();
                            }
                            dragging = false;
                            balloonPressed = false;
                            // The balloon snaps back to the cursor node, which a successful drop
                            // has already moved through setCursor.
                            touchDx = pointX[HammerGame.clampIndex(cursor, pointXCount)];
                            touchDy = pointY[HammerGame.clampIndex(cursor, pointYCount)];
                        }
                        // Cleared after every release, so no stale target stays highlighted.
                        pendingAction = -128;
                        break;
                    default:
                        break;
                }
                return false;
        }
    }

    /**
     * Handles the signal objects the base screen has not consumed, and returns true when one of
     * the four locks is recognised.
     */
    public final boolean onMessage(Object sender) {
        if (!super.onMessage(sender)) {
            if (sender == HammerGame.pauseLock) {
                // Wakes every thread waiting on pauseLock.
                synchronized (HammerGame.pauseLock) {
                    HammerGame.pauseLock.notifyAll();
                }
                return true;
            }
            // levelLock follows waitLevelLock from phase 13. The controller's current dialog is
            // shown only when it differs from the one shown last, and input is unblocked either
            // way.
            if (sender == HammerGame.levelLock) {
                System.gc();
                Action current = controller.currentDialog;
                if (lastAction != current) {
                    lastAction = current;
                    controller.pendingDialog = current;
                    app.showLayer(controller.pendingDialog);
                }
                app.inputBlocked = false;
                return true;
            }
            if (sender == HammerGame.resumeLock) {
                controller.saveProgress();
                return true;
            }
            // exitLock closes the stage of the current world through finishStage.
            if (sender == HammerGame.exitLock) {
                finishStage(currentWorld);
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the images, phase references and controller so they can be collected. The input
     * handlers and dialog callbacks all use controller, so none of them may run after this call.
     */
    public final void releaseImages() {
        mapImage = null;
        balloonImage = null;
        medalDiamondImage = null;
        medalGoldImage = null;
        medalSilverImage = null;
        medalBronzeImage = null;
        medalNoneImage = null;
        worldSelectImage = null;
        trophyImage = null;
        phaseValue = null;
        phaseRequest = null;
        prevPhaseValue = null;
        prevPhaseRequest = null;
        lastAction = null;
        controller = null;
    }

    /**
     * Draws one frame and advances the phase machine. applySlide and endSlide bracket the frame on
     * both the normal path and the exception path, and an exception only ends the frame, so paint
     * returns true in every case.
     */
    public final boolean paint() {
        try {
            applySlide();
            Byte currentPhase = phaseValue;
            boolean phaseChanged;
            // A new phaseValue reference marks entry into a phase; the one-time work for that
            // phase runs only on the frame that sees it.
            if (prevPhaseValue != currentPhase) {
                prevPhaseValue = currentPhase;
                phase = currentPhase;
                phaseChanged = true;
            } else {
                phaseChanged = false;
            }
            byte state = phase;
            if (phaseChanged) {
                switch (state) {
                    case 12:
                        // Entering 12 starts the 1000 ms hold and, on a trophy screen, restarts
                        // the 5000 ms trophy timer from now.
                        holdStartTime = now;
                        if (hasTrophy) {
                            armTrophyTimer();
                        }
                        break;
                    // Entering 13 checks progress once: if not alive, 2010 opens. Otherwise, when
                    // the current level counts as hazard, a passable level opens 2020, a world
                    // that canAdvanceTo allows waits for the level lock, and a level that is
                    // neither nextItem nor target is recorded and opens 2041.
                    case 13:
                        if (progress.isAlive()) {
                            if (progress.isHazard(currentLevel)) {
                                if (progress.isPassable(currentLevel)) {
                                    controller.showDialog((short) 2020);
                                    break;
                                }
                                if (canAdvanceTo(currentWorld)) {
                                    controller.waitLevelLock();
                                    break;
                                }
                                byte level = currentLevel;
                                if (level != progress.nextItem && level != progress.target) {
                                    controller.wonLevels = currentLevel;
                                    controller.autoSaveStage = currentWorld;
                                    controller.showDialog((short) 2041);
                                }
                            }
                            break;
                        }
                        controller.showDialog((short) 2010);
                        break;
                    default:
                        break;
                }
            }
            // Per-frame steps: 10 records the entry time and moves to 11, 11 waits, and 12 moves
            // to 13 once 1000 ms have passed. Phases 13 and 14 have no per-frame step.
            switch (state) {
                case 10:
                    enterTime = now;
                    setPhase((byte) 11);
                    break;
                case 11: {
                    boolean waiting;
                    // Phase 11 lasts at most 5000 ms. When ready is active, it may end
                    // earlier, once slideEnd has passed.
                    if ((int) (now - enterTime) <= 5000L) {
                        if (!ready) {
                            waiting = true;
                        } else if (now < slideEnd) {
                            waiting = true;
                        } else {
                            waiting = false;
                        }
                    } else {
                        waiting = false;
                    }
                    if (!waiting) {
                        setPhase((byte) 12);
                    }
                    break;
                }
                case 12:
                    // The test is strictly more than 1000 ms, so at exactly 1000 the phase stays
                    // 12 for another frame.
                    if ((int) (now - holdStartTime) > 1000) {
                        setPhase((byte) 13);
                    }
                    break;
                default:
                    break;
            }
            boolean showTrophy;
            // The trophy replaces the whole map for 5000 ms after the timer was last armed. The
            // first frame arms it and entering phase 12 arms it again, so it stays up until 5000
            // ms after the hold starts.
            if (hasTrophy && progress.isAlive()) {
                if (trophyDeadline == Long.MIN_VALUE) {
                    armTrophyTimer();
                }
                showTrophy = now < trophyDeadline;
            } else {
                showTrophy = false;
            }
            if (showTrophy) {
                if (trophyImage != null) {
                    graphics.drawImage(trophyImage, 0, 0, 20);
                }
            } else {
                // The black fill covers any area the map image does not.
                graphics.setColor(0);
                graphics.fillRect(0, 0, width, height);
                if (mapImage != null) {
                    graphics.drawImage(mapImage, 0, 0, 20);
                }
                // When alive, hazard nodes are drawn with their medals, but a node disappears
                // during its blink window. During that window an empty medal appears on nextLevel
                // if nextLevel is not hazard yet and the current level is.
                if (progress.isAlive()) {
                    for (byte slot = 0; slot < 30; slot++) {
                        if (shouldBlink() && isBlinkSlot(slot)) {
                            if (!progress.isHazard(slot) && slot == nextLevel && progress.isHazard(currentLevel)) {
                                drawMedalAt(nextLevel);
                            }
                        } else if (progress.isHazard(slot)) {
                            drawLevelNode(slot);
                        }
                    }
                } else {
                    // When not alive, only the node in its blink window is drawn, so the nodes
                    // flash one at a time.
                    for (byte slot = 0; slot < 30; slot++) {
                        if (shouldBlink() && isBlinkSlot(slot)) {
                            if (progress.isHazard(slot)) {
                                drawLevelNode(slot);
                            } else {
                                drawMedalAt(slot);
                            }
                        }
                    }
                }
                if (hudBottomImage != null) {
                    graphics.drawImage(hudBottomImage, 0, hudY, 20);
                }
                // Highlights the HUD button whose code is pending: 1 draws the next image mirrored
                // (transform 2) at the left, 2 draws the play image, and 3 draws the next image at
                // the right.
                switch (pendingAction) {
                    case 1:
                        if (hudNextImage != null) {
                            graphics.drawRegion(hudNextImage, 0, 0, nextWidth, nextHeight, 2, 19, 590,
                                    20);
                        }
                        break;
                    case 2:
                        if (hudPlayImage != null) {
                            graphics.drawImage(hudPlayImage, 133, 583, 20);
                        }
                        break;
                    case 3:
                        if (hudNextImage != null) {
                            graphics.drawImage(hudNextImage, 304, 590, 20);
                        }
                        break;
                    default:
                        break;
                }
                // When not alive, the play button flashes during each blink window.
                if (!progress.isAlive() && shouldBlink() && hudPlayImage != null) {
                    graphics.drawImage(hudPlayImage, 133, 583, 20);
                }
                // When alive, the world selector is drawn while now % 1000 / 333 is even: on from
                // 0 to 332 and from 666 to 998 ms of each second, off otherwise.
                if (progress.isAlive() && now % 1000L / 333L % 2L == 0L && worldSelectImage != null) {
                    graphics.drawImage(worldSelectImage, worldSelectX, worldSelectY, 20);
                }
                // The anchor point touchDx, touchDy ends up half a width in from the left of the
                // balloon image and balloonOffsetY down from its top.
                int balloonX = touchDx - balloonHalfWidth;
                int balloonY = touchDy - balloonOffsetY;
                if (balloonImage != null) {
                    graphics.drawImage(balloonImage, balloonX, balloonY, 20);
                }
            }
            endSlide();
            return true;
        } catch (Exception e) {
            endSlide();
            return true;
        }
    }

    /**
     * Draws the empty medal centred on a node; e.g. level 7 puts the centre at (124, 214).
     */
    private void drawMedalAt(byte level) {
        Image medal;
        if ((medal = medalNoneImage) != null) {
            graphics.drawImage(medal, pointX[HammerGame.clampIndex(level, pointXCount)] - (medalWidth >> 1),
                    pointY[HammerGame.clampIndex(level, pointYCount)] - (medalHeight >> 1), 20);
        }
    }

    /**
     * Draws a level's medal centred on its node. A level that is still passable gets the empty
     * medal whatever its slot value is.
     */
    private void drawLevelNode(byte level) {
        Image medalImage;
        if (!progress.isPassable(level)) {
            // The slot value chooses the medal image: 30 is diamond, 31 is gold, 32 is silver and 33
            // is bronze. Every other value, and any passable level, uses the empty medal.
            switch (progress.slots[level]) {
                case 0:
                case 10:
                case 40:
                    medalImage = medalNoneImage;
                    break;
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                    medalImage = medalNoneImage;
                    break;
                case 30:
                    medalImage = medalDiamondImage;
                    break;
                case 31:
                    medalImage = medalGoldImage;
                    break;
                case 32:
                    medalImage = medalSilverImage;
                    break;
                case 33:
                    medalImage = medalBronzeImage;
                    break;
                case 34:
                    medalImage = medalNoneImage;
                    break;
                default:
                    medalImage = medalNoneImage;
                    break;
            }
        } else {
            medalImage = medalNoneImage;
        }
        if (medalImage != null) {
            graphics.drawImage(medalImage, pointX[HammerGame.clampIndex(level, pointXCount)] - (medalWidth >> 1),
                    pointY[HammerGame.clampIndex(level, pointYCount)] - (medalHeight >> 1), 20);
        }
    }

    /**
     * True during the first 900 ms of every 4500 ms cycle, and never in phases 10, 11, 12 or 14.
     * E.g. now = 9400 gives 400 / 900 = 0, so true; now = 10000 gives 1000 / 900 = 1, so false.
     */
    private boolean shouldBlink() {
        switch (phase) {
            case 10:
            case 11:
            case 12:
            case 14:
                return false;
            default:
                if (now % 4500L / 900L % 5L == 0L) {
                    return true;
                }
                return false;
        }
    }

    /**
     * Splits each 900 ms into 30 windows of 30 ms and picks one level per window. E.g. now = 9400
     * gives 9400 % 900 = 400 and 400 / 30 = 13, so level 13. The final % 30 leaves 0..29
     * unchanged.
     */
    private boolean isBlinkSlot(byte level) {
        if (now % 900L / 30L % 30L == level) {
            return true;
        }
        return false;
    }

    /**
     * Maps a screen point to an action code. Points off the screen or above y = 140 give -128,
     * except that the world selector is checked first and wins wherever it is drawn. From 140 to
     * 459 is the map, and from 460 down only the button strip counts. A point on the map also
     * updates balloonPressed.
     */
    private byte hitTest(int x, int y) {
        if (y >= 0 && y <= height && x >= 0 && x <= width) {
            if (y >= worldSelectY && y <= worldSelectY + worldSelectImage.getHeight() && x >= worldSelectX && x <= worldSelectX + worldSelectImage.getWidth()) {
                return 9;
            }
            if (y < 140) {
                return -128;
            }
            int region;
            if (y < 460) {
                region = 1;
            } else {
                // Below y = 460 only the button strip from buttonStripY to buttonStripY + 66 responds.
                if (y < buttonStripY) {
                    return -128;
                }
                if (y >= buttonStripY + 66) {
                    return -128;
                }
                region = 2;
            }
            // Button strip: left arrow at x 5..70, play from playButtonX to playButtonX + 131, and
            // right arrow from arrowRightX to arrowRightX + 65, with -128 in the gaps. A width of
            // 360 gives play at 113..244 and the right arrow at 288..353.
            switch (region) {
                case 2:
                    if (x < 5) {
                        return -128;
                    }
                    if (x < 71) {
                        return 1;
                    }
                    if (x < playButtonX) {
                        return -128;
                    }
                    if (x < playButtonX + 132) {
                        return 2;
                    }
                    if (x < arrowRightX) {
                        return -128;
                    }
                    if (x < arrowRightX + 66) {
                        return 3;
                    }
                    return -128;
                default:
                    // On the map, only x from 20 to 339 counts.
                    if (x < 20) {
                        return -128;
                    }
                    if (x < 340) {
                        // balloonPressed becomes true when the point is inside the balloon box on
                        // both axes and false when x is outside it. If only y is outside, it keeps
                        // its earlier value.
                        if (x > touchDx - balloonHalfWidth && x < touchDx - balloonHalfWidth + balloonWidth) {
                            if (y > touchDy - balloonOffsetY && y < touchDy - balloonOffsetY + balloonHeight) {
                                balloonPressed = true;
                            }
                        } else {
                            balloonPressed = false;
                        }
                        byte hitLevel = -128;
                        // The lowest-numbered node whose hit box holds the point wins, and its
                        // code is level + 50; e.g. level 7 gives 57.
                        for (byte level = 0; level < 30; level++) {
                            if (Math.abs(x - pointX[HammerGame.clampIndex(level, pointXCount)]) < hitRadius
                                    && Math.abs(y - pointY[HammerGame.clampIndex(level, pointYCount)]) < hitRadius) {
                                hitLevel = level;
                                break;
                            }
                        }
                        if (hitLevel != -128) {
                            return (byte) (hitLevel + 50);
                        }
                        if (dragging) {
                            // Extra drop target mirrored from node 27 around the middle of nodes 25 and 29.
                            int mirrorAxisX = pointX[25] + pointX[29] >> 1;
                            // With the tables above, the axis is (284 + 282) >> 1 = 283 and node
                            // 27 sits at x 260, so the point is (283 + 23, 285) = (306, 285).
                            int extraDropX = mirrorAxisX + Math.abs(mirrorAxisX - pointX[HammerGame.clampIndex(27, pointXCount)]);
                            int extraDropY = pointY[HammerGame.clampIndex(27, pointYCount)];
                            if (Math.abs(x - extraDropX) < hitRadius && Math.abs(y - extraDropY) < hitRadius) {
                                return 11;
                            }
                        }
                        return -128;
                    }
                    return -128;
            }
        }
        return -128;
    }

    /**
     * Carries out pendingAction. Node codes are decoded by subtracting 50, and any code outside
     * 50..79 decodes outside 0..29 and does nothing; e.g. -128 - 50 = -178, which as a byte is 78.
     */
    private void applyPendingAction() {
        switch (pendingAction) {
            case 1:
                advance(-1);
                return;
            case 2:
                startMove(cursor);
                return;
            case 3:
                advance(1);
                return;
            case 9:
                controller.showDialog((short) 2090);
                return;
            case 11:
                controller.showDialog((short) 2000);
                return;
            default: {
                byte hitLevel;
                if ((hitLevel = (byte) (pendingAction - 50)) >= 0 && hitLevel <= 29) {
                    // A tap on a new node only moves the cursor, and a second tap on the cursor
                    // node starts the move. A drop on a new node does both; a drop on the cursor
                    // node does nothing.
                    if (!dragging) {
                        if (hitLevel != cursor) {
                            setCursor(hitLevel);
                            return;
                        }
                        startMove(cursor);
                        return;
                    }
                    if (hitLevel != cursor) {
                        setCursor(hitLevel);
                        startMove(cursor);
                    }
                }
                return;
            }
        }
    }

    private void armTrophyTimer() {
        // The trophy stays up for 5000 ms from the current frame time.
        trophyDeadline = now + 5000L;
    }

    public final byte getCurrentLevel() {
        return currentLevel;
    }

    /**
     * Commits a level: moves the cursor, stores the level clamped to 0..29 as progress.selected,
     * sets its slot to 10, raises progress.phase to it when lower, saves, and queues pending
     * action 101 for the controller.
     */
    private void selectLevel(byte level) {
        setCursor(level);
        if (level > 29) {
            progress.selected = 29;
        } else if (level < 0) {
            progress.selected = 0;
        } else {
            progress.selected = level;
        }
        progress.slots[level] = 10;
        if (progress.phase < level) {
            progress.phase = level;
        }
        controller.saveProgress();
        controller.setPendingAction(101);
    }

    /**
     * Prepares dialog 2030 for a level. The stored candidate is the first level in the target's
     * row, before the target, that is not hazard. It is 0 when canReachDirect allows the target or
     * when no such level exists. Option 1 of 2030 selects it.
     */
    private void showLevelRequirement(byte level) {
        controller.selectedLevel = level;
        byte selected = controller.selectedLevel;
        byte candidate = 0;
        if (!canReachDirect(selected)) {
            byte row = GameState.cellRow(selected);
            byte start = (byte) (row * 5);
            byte rowEnd = GameState.lastCellOf(row);
            for (byte i = start; i <= rowEnd; i++) {
                if (i < selected && !progress.isHazard(i)) {
                    candidate = i;
                    break;
                }
            }
        }
        controller.selectedStage = candidate;
        controller.showDialog((short) 2030);
    }

    /**
     * Prepares the stage requirement dialog for a row. In a clear row the candidate is the last
     * level whose slot is not 30 or 31; otherwise it is the first level that is not hazard. A
     * complete stage or no match leaves 0. The candidate goes to controller.bestLevel.
     */
    private void showStageRequirement(byte row) {
        controller.currentStage = row;
        byte candidate = 0;
        if (!isStageComplete(row)) {
            byte start = (byte) (row * 5);
            byte end = GameState.lastCellOf(row);
            if (progress.isRowClear(row)) {
                // The byte index counts down and stops below start; for a row starting at 0 it
                // reaches -1 and the loop ends.
                for (byte idx = end; idx >= start; idx--) {
                    if (progress.slots[idx] != 31 && progress.slots[idx] != 30) {
                        candidate = idx;
                        break;
                    }
                }
            } else {
                for (byte idx = start; idx <= end; idx++) {
                    if (!progress.isHazard(idx)) {
                        candidate = idx;
                        break;
                    }
                }
            }
        }
        controller.bestLevel = candidate;
        if (!stageRequirementShown) {
            stageRequirementShown = true;
            controller.showDialog((short) 2031);
            return;
        }
        controller.showDialog((short) 2033);
    }

    private void continueMove() {
        // Re-runs navigateTo for lastTarget, so a move stopped by a dialog or event resumes with
        // the updated progress.
        navigateTo(lastTarget);
    }

    /**
     * Rows hold five levels each, starting at row * 5. The direction pair (level order, row order)
     * decides whether to select directly, show the level requirement, show the stage requirement, or do nothing.
     */
    private void navigateTo(byte targetLevel) {
        // Rows are compared through GameState.cellRow, so moving up means a higher level number
        // and moving right a higher row. Only the combinations handled below act. Moving up and
        // left, moving down and right, or the same level in another row all do nothing.
        byte curRow = GameState.cellRow(currentLevel);
        byte tgtRow = GameState.cellRow(targetLevel);
        boolean movingUp = false;
        boolean sameLevel = false;
        boolean movingDown = false;
        if (targetLevel > currentLevel) {
            movingUp = true;
        } else if (targetLevel < currentLevel) {
            movingDown = true;
        } else {
            sameLevel = true;
        }
        boolean movingRight = false;
        boolean sameRow = false;
        boolean movingLeft = false;
        if (tgtRow > curRow) {
            movingRight = true;
        } else if (tgtRow < curRow) {
            movingLeft = true;
        } else {
            sameRow = true;
        }
        if (movingUp && sameRow) {
            if (canReachDirect(targetLevel)) {
                selectLevel(targetLevel);
                return;
            }
            showLevelRequirement(targetLevel);
            return;
        }
        // When moving to a higher row, each row before the target must be complete. The first
        // complete row that canAdvanceTo allows ends the walk with finishStage instead.
        if (movingUp && movingRight) {
            byte i = curRow;
            // Walks row by row up to the target's row. The first incomplete row stops the walk
            // with showStageRequirement, and a complete row that allows advancing finishes the stage.
            while (i <= tgtRow) {
                if (i < tgtRow) {
                    if (isStageComplete(i)) {
                        if (canAdvanceTo(i)) {
                            finishStage(i);
                            return;
                        }
                        i++;
                        continue;
                    }
                    showStageRequirement(i);
                    return;
                }
                if (i > tgtRow) {
                    return;
                }
                // Levels 25 to 29 require every level from 0 to 24 to be hazard with slot 30 or
                // 31. Otherwise the first level that fails goes to controller.nextLevel and dialog
                // 2034 opens.
                boolean targetInLastRow = false;
                for (byte m = 25; m <= 29; m++) {
                    if (m == targetLevel) {
                        targetInLastRow = true;
                        break;
                    }
                }
                if (!targetInLastRow) {
                    if (canReachDirect(targetLevel)) {
                        selectLevel(targetLevel);
                        return;
                    }
                    showLevelRequirement(targetLevel);
                    return;
                }
                boolean allGoldOrBetter = true;
                for (byte k = 0; k < 25; k++) {
                    if (!progress.isHazard(k)) {
                        allGoldOrBetter = false;
                        break;
                    }
                    if (progress.slots[k] != 31 && progress.slots[k] != 30) {
                        allGoldOrBetter = false;
                        break;
                    }
                }
                if (allGoldOrBetter) {
                    if (canReachDirect(targetLevel)) {
                        selectLevel(targetLevel);
                        return;
                    }
                    showLevelRequirement(targetLevel);
                    return;
                }
                byte nextNonComplete = 0;
                for (byte n = 0; n < 25; n++) {
                    if (!progress.isHazard(n)) {
                        nextNonComplete = n;
                        break;
                    }
                    if (progress.slots[n] != 31 && progress.slots[n] != 30) {
                        nextNonComplete = n;
                        break;
                    }
                }
                controller.nextLevel = nextNonComplete;
                controller.showDialog((short) 2034);
                return;
            }
            return;
        }
        if (movingUp && movingLeft) {
            return;
        }
        if (movingDown && sameRow) {
            if (canReachDirect(targetLevel)) {
                selectLevel(targetLevel);
                return;
            }
            showLevelRequirement(targetLevel);
            return;
        }
        if (movingDown && movingRight) {
            return;
        }
        // Moving to a lower row checks the stage of the current world, not that of the target.
        if (movingDown && movingLeft) {
            if (isStageComplete(currentWorld)) {
                if (canReachDirect(targetLevel)) {
                    selectLevel(targetLevel);
                    return;
                }
                showLevelRequirement(targetLevel);
                return;
            }
            showStageRequirement(currentWorld);
            return;
        }
        // Re-selecting the current level commits it without any check.
        if (sameLevel && sameRow) {
            selectLevel(targetLevel);
            return;
        }
        if (sameLevel && movingRight) {
            return;
        }
        if (sameLevel && movingLeft) {
            return;
        }
    }

    /**
     * Starts a move to a level. It is ignored in phases 10, 11, 12 and 14, and when not alive it
     * only opens 2011. Otherwise it places the cursor, enters phase 14, which blocks further
     * input, stores the target for continueMove and navigates. A pending action queued by
     * selectLevel runs right away.
     */
    private void startMove(byte targetLevel) {
        syncPhase();
        switch (cachedPhase) {
            case 10:
            case 11:
            case 12:
            case 14:
                return;
            default:
                if (progress.isAlive()) {
                    setCursor(targetLevel);
                    setPhase((byte) 14);
                    lastTarget = targetLevel;
                    navigateTo(targetLevel);
                    if (controller.hasPendingAction()) {
                        controller.runPendingAction();
                        return;
                    }
                } else {
                    controller.showDialog((short) 2011);
                }
                return;
        }
    }

    /**
     * Moves the cursor by one node; setCursor clamps, so stepping past 0 or 29 stays put.
     */
    private void advance(int direction) {
        setCursor(cursor + direction);
    }

    /**
     * Clamps to 0..29 and moves the balloon onto that node; e.g. 31 becomes 29 at (282, 244) and
     * -1 becomes 0 at (203, 178).
     */
    private void setCursor(int level) {
        if (level > 29) {
            cursor = 29;
        } else if (level < 0) {
            cursor = 0;
        } else {
            cursor = (byte) level;
        }
        touchDx = pointX[HammerGame.clampIndex(cursor, pointXCount)];
        touchDy = pointY[HammerGame.clampIndex(cursor, pointYCount)];
    }

    /**
     * Places the cursor after progress changes. A level that is not hazard keeps the cursor on
     * itself. From a hazard level the cursor goes to nextLevel when that is in the same row or the
     * next row. In the next-row case with the current stage incomplete, the balloon is parked on
     * the world's gateway point while the cursor stays on nextLevel. Any other row leaves both
     * unchanged.
     */
    private void refreshCursor() {
        if (progress.isHazard(currentLevel)) {
            byte curRow = GameState.cellRow(currentLevel);
            byte nextRow;
            if ((nextRow = GameState.cellRow(nextLevel)) == curRow) {
                setCursor(nextLevel);
                return;
            }
            if (nextRow == curRow + 1) {
                if (isStageComplete(curRow)) {
                    setCursor(nextLevel);
                    return;
                }
                setCursor(nextLevel);
                // Park the balloon on the world's gateway point.
                switch (currentWorld) {
                    case 0:
                        touchDx = pointX[30];
                        touchDy = pointY[30];
                        return;
                    case 1:
                        touchDx = pointX[31];
                        touchDy = pointY[31];
                        return;
                    case 2:
                        touchDx = pointX[32];
                        touchDy = pointY[32];
                        return;
                    case 3:
                        touchDx = pointX[33];
                        touchDy = pointY[33];
                        return;
                    case 4:
                        touchDx = pointX[34];
                        touchDy = pointY[34];
                        break;
                    default:
                        break;
                }
            }
            return;
        }
        setCursor(currentLevel);
    }

    /**
     * True for the first level of a row, for any level of a clear row, and otherwise when every
     * earlier level in the row is hazard. E.g. with row start s and target s + 2, hazard at s and
     * s + 1 gives true, while s + 1 not hazard gives false when the scan reaches it.
     */
    private boolean canReachDirect(byte target) {
        byte row = GameState.cellRow(target);
        byte start = (byte) (row * 5);
        byte end = GameState.lastCellOf(row);
        if (target == start) {
            return true;
        }
        if (progress.isRowClear(row)) {
            return true;
        }
        for (byte idx = start; idx <= end; idx++) {
            if (idx < target) {
                if (!progress.isHazard(idx)) {
                    return false;
                }
            } else if (idx == target && !progress.isHazard(idx)) {
                if (progress.isHazard((byte) (idx - 1))) {
                    return true;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * A row counts as complete only when it is clear and holds at least MapUtil.tierSizes[row]
     * levels at slot 31; any slot 30 sets the count to 5 at once. E.g. a requirement of 3 with
     * slots 31, 31, 20, 31, 0 counts 3, so true.
     */
    private boolean isStageComplete(byte row) {
        if (progress.isRowClear(row)) {
            byte required = MapUtil.tierSizes[HammerGame.clampIndex(row, MapUtil.tierCount)];
            byte start = (byte) (row * 5);
            byte end = GameState.lastCellOf(row);
            byte completed = 0;
            for (byte idx = start; idx <= end; idx++) {
                if (progress.slots[idx] == 31) {
                    completed++;
                } else if (progress.slots[idx] == 30) {
                    completed = 5;
                    break;
                }
            }
            if (completed >= required) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Closes a row: marks its last level as selectedItem, sets target to the current level and
     * nextItem to -1, saves, restores the controller backup and opens dialog 2040. Because
     * selectedItem then equals that row's last level, canAdvanceTo refuses the same row
     * afterwards.
     */
    private void finishStage(byte targetRow) {
        progress.selectedItem = GameState.lastCellOf(targetRow);
        progress.target = currentLevel;
        progress.nextItem = -1;
        controller.saveProgress();
        controller.restoreBackup();
        controller.finishedStage = targetRow;
        controller.showDialog((short) 2040);
    }

    /**
     * True for a complete row whose last level lies beyond progress.selectedItem.
     */
    private boolean canAdvanceTo(byte targetRow) {
        if (isStageComplete(targetRow) && GameState.lastCellOf(targetRow) > progress.selectedItem) {
            return true;
        }
        return false;
    }
}
