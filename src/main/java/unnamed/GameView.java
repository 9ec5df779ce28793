/*
 * Draws the game into a fixed 360x640 back buffer on its own thread and copies that buffer to the
 * full-screen canvas each frame. The buffer is centred on the canvas, and it is turned by 270
 * degrees when a landscape canvas is too small for the portrait buffer. Other threads change what
 * is shown through handshakes: setScene and reset hand a state to the loop through requestState
 * and block on stateLock until it takes effect, and showLayer blocks on screenLock until the loop
 * swaps in an overlay layer over a dimmed scene. A state change made while exitDirection is set
 * plays a one-second eased slide before it completes. Key, pointer and command input is mapped
 * into buffer coordinates and passed to the host, and the dispatch methods offer events to the
 * active layer before the scene; when the canvas is hidden the loop pauses the scene and waits
 * until showNotify or resume wakes it.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * run is the body of the drawing thread, which the constructor starts once; commandAction receives
 * the commands of the text box shown by showTextInput.
 */
public final class GameView extends GameCanvas implements Runnable, CommandListener
{

    /**
     * Current canvas size used by applyLayout. It is set from the real size at construction and
     * later from shortSide and longSide when the orientation flag changes.
     */
    private int canvasWidth;
    private int canvasHeight;

    /**
     * The two screen dimensions, sorted at construction so that longSide holds the larger;
     * sizeChanged only accepts sizes that match them one way round or the other.
     */
    private int longSide;
    private int shortSide;
    /**
     * While true, keyPressed, keyReleased and the pointer handlers send nothing to the host. It is
     * set from construction until resume, and again while the text box is up.
     */
    public volatile boolean inputBlocked;
    /**
     * Written by sizeChanged and read once per frame by the loop. A fresh Boolean is stored each
     * time, and the loop compares it with lastLandscape by reference, so every accepted size
     * change causes one relayout.
     */
    private volatile Boolean landscape;
    private Boolean lastLandscape;
    // 0 = loading dots, 1 = scene, 2 = slide transition
    private int state = 1;
    /**
     * State asked for by requestState, or -1 when none is waiting; the loop reads and clears it
     * under stateLock.
     */
    private volatile int pendingState = -1;
    private final Object stateLock = new Object();
    /**
     * Game time before which state 0 draws nothing; reset sets it to half a second after the
     * switch.
     */
    private long introUntil;

    public volatile BaseScreen currentScene;

    /**
     * Overlay drawn in place of the scene while non-null; only the loop assigns it, copying
     * pendingLayer under screenLock.
     */
    private volatile Action activeLayer;
    private volatile Action pendingLayer;
    private Object screenLock = new Object();

    public final ResourceLoader host;
    public final Display display;

// <editor-fold defaultstate="collapsed" desc="BUFFORY NA KLATKI I OFFSETY">
    private Image backBuffer = null;
    /**
     * Transform used to draw the buffer: applyLayout sets TRANS_NONE or TRANS_ROT270, and the
     * pointer handlers undo it.
     */
    public int rotation;
    private Graphics backBufferGraphics;
    /**
     * Canvas position of the buffer's top-left corner; it is negative when the canvas is smaller
     * than the drawn buffer on that axis.
     */
    private int offsetX;
    private int offsetY;

// </editor-fold>
// <editor-fold defaultstate="collapsed" desc="GAME LOOP">
    private volatile boolean running;

    /**
     * Sorts the initial width and height into shortSide and longSide and sets landscape from which
     * was larger, while canvasWidth and canvasHeight keep the raw size. The thread starts with
     * running false, so its first pass draws nothing and waits on this object until showNotify or
     * resume sets running and notifies.
     */
    public GameView(ResourceLoader host)
    {
        super(false);
        this.setFullScreenMode(true);
        this.host = host;
        this.display = Display.getDisplay(host);

        setCanvasSize(shortSide = getWidth(), longSide = getHeight());
        if (shortSide > longSide)
        {
            int t = shortSide;
            shortSide = longSide;
            longSide = t;
            landscape = new Boolean(true);
        } else
        {
            landscape = new Boolean(false);
        }


        // The buffer is portrait 360x640, and the drawing and pointer code here use those literal
        // sizes.
        backBuffer = Image.createImage(360, 640);
        backBufferGraphics = backBuffer.getGraphics();
        backBufferGraphics.setClip(0, 0, 360, 640);

        inputBlocked = true;
        new Thread(this).start();
    }

    /**
     * Picks the rotation and centres the buffer, then blacks out the whole canvas and clips to the
     * buffer's area. A canvas is rotated only if it is wider than tall and narrower than 360 or
     * shorter than 640. Example: a 480x800 canvas gets no rotation and offsets (60, 80); a 640x360
     * canvas is rotated, uses the turned 640x360 size, and gets offsets (0, 0).
     */
    private void applyLayout(Graphics g)
    {

        if (360 > canvasWidth || 640 > canvasHeight)
        {
            if (canvasWidth > canvasHeight)
            {
                rotation = Sprite.TRANS_ROT270;
            } else
            {
                rotation = Sprite.TRANS_NONE;
            }
        } else
        {
            rotation = Sprite.TRANS_NONE;
        }

        // jedna kalkulacja offsetu
        offsetX = (canvasWidth - 360) >> 1;
        offsetY = (canvasHeight - 640) >> 1;
        if (rotation != Sprite.TRANS_NONE)
        {
            offsetX = (this.canvasWidth - 640) >> 1;
            offsetY = (this.canvasHeight - 360) >> 1;
        }

        // Cancels any translation left on the canvas Graphics, so the fill and clip below use
        // canvas coordinates.
        g.translate(-g.getTranslateX(), -g.getTranslateY());

        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0x000000);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        if (rotation != Sprite.TRANS_NONE)
        {
            g.setClip(offsetX, offsetY, 640, 360);
        } else
        {
            g.setClip(offsetX, offsetY, 360, 640);
        }
    }

    private final void setCanvasSize(int width, int height)
    {
        this.canvasWidth = width;
        this.canvasHeight = height;
    }

    /**
     * A size equal to the stored sides, either way round, sets the flag. Any other size is ignored
     * and leaves the layout as it is.
     */
    public final void sizeChanged(int w, int h)
    {
        final boolean isLand = (w == longSide && h == shortSide);
        if ((w == shortSide && h == longSide) || isLand)
        {
            landscape = new Boolean(isLand);
        }
    }

    /**
     * Hands a state to the loop and blocks the caller until the loop notifies stateLock, either
     * right after applying it or, when a slide starts, at the slide's end. The caller holds the
     * lock from the write until wait releases it, and the loop applies states only under that
     * lock, so the notify cannot come before the caller waits. An interrupt returns early without
     * undoing the request.
     */
    private void requestState(int next)
    {
        synchronized (this.stateLock)
        {
            this.pendingState = next;
            try
            {
                this.stateLock.wait();
            } catch (InterruptedException ignored)
            {
            }
        }
    }

    /**
     * True when the scene should be resumed as the last layer closes; it is set when the first
     * layer opens, or by setScene while a layer is up.
     */
    private boolean resumeSceneOnClose;

    /**
     * Installs a scene and blocks until the loop shows it. While a layer is open,
     * resumeSceneOnClose becomes whether the scene is the one already showing, so a different
     * scene is not resumed when the layer closes.
     */
    public final void setScene(BaseScreen newScene)
    {
        if (this.activeLayer != null)
        {
            this.resumeSceneOnClose = this.currentScene == newScene;
        }

        // ready is cleared before the state request so that the scene is usable when the loop
        // shows it.
        this.currentScene = newScene;
        this.currentScene.ready = false;

        requestState(1);
    }

    /**
     * Switches to the loading-dots state and blocks until the loop applies it, then sets the intro
     * delay and drops the scene. State 0 never starts a slide, and applying it clears any state
     * queued for a slide's end.
     */
    public final void reset()
    {
        requestState(0);

        this.introUntil = host.gameTime() + 500L;
        this.currentScene = null;
    }

    /**
     * Brings the canvas back, unblocks input and wakes the parked loop. The wake-up must come
     * before the requests, because a parked loop does not read pendingState and the requests would
     * wait forever. Each requestState of the current state blocks until the loop re-applies it;
     * for a non-zero state, each re-apply posts event 17 with READY.
     */
    public final void resume()
    {
        display.setCurrent(this);
        setFullScreenMode(true);

        this.inputBlocked = false;
        this.running = true;
        synchronized (this)
        {
            notifyAll();
        }

        requestState(this.state);
        requestState(this.state);
    }
    public TextBox textBox;
    public Command primaryCommand;

    /**
     * Replaces the canvas with a text box of at most 12 characters under the phone-number
     * constraint. The OK command is kept in primaryCommand, and both commands go to commandAction.
     * Clearing running makes the loop leave its frame loop and pause the scene until resume.
     */
    public final void showTextInput(String title, String initialValue, String okLabel, String cancelLabel)
    {
        textBox = new TextBox(title, initialValue, 12, TextField.PHONENUMBER);
        textBox.addCommand(primaryCommand = new Command(okLabel, Command.OK, 0));
        textBox.addCommand(new Command(cancelLabel, Command.CANCEL, 1));
        textBox.setCommandListener(this);
        display.setCurrent(textBox);
        this.inputBlocked = true;
        this.running = false;
    }

    /**
     * Direction for the next state change, with -1 meaning none. Bit 0 set gives slide sign +1 and
     * clear gives -1; bit 1 set slides 640 along y, clear slides 360 along x. The loop sets it
     * back to -1 once a slide starts.
     */
    public int exitDirection = -1;
    /**
     * State to enter when the running slide ends, or -1.
     */
    private int queuedState = -1;
    private long transitionEndTime;
    private int slideSign;
    private int targetX;
    private int targetY;
    private int lastX;
    private int lastY;
    /**
     * Easing curve indexed by slide progress; entries are fixed-point, with 1024 standing for the
     * full distance.
     */
    public int[] easeTable;
    private int regionWidth;
    private int regionHeight;

    /**
     * Commands are not handled here; they are posted to the host as event 16, carrying the command
     * and the displayable.
     */
    public final void commandAction(Command command, Displayable disp)
    {
        host.postEvent(16, new Object[]
                {
                    command, disp
                });
    }
    /**
     * Frames of the text spinner shown while loading, chosen by the host's frame counter.
     */
    private static final String[] spinnerFrames = new String[]
    {
        "-", "\\", "|", "/"
    };
    /**
     * Minimum time between frames in milliseconds, so at most about 33 frames per second.
     */
    private int frameDelayMs = 30;

    /**
     * Restarts a parked loop; the notify is made while holding this object's monitor, the same one
     * the loop waits on.
     */
    public final void showNotify()
    {
        if (!this.running)
        {
            this.running = true;
            synchronized (this)
            {
                notifyAll();
            }
        }
    }

    /**
     * Only clears the flag; the loop notices at its next check, then pauses the scene and parks.
     */
    public final void hideNotify()
    {
        this.running = false;
    }
    /**
     * Eight shades from bright to dark; the loading ring gives one to each dot, shifted by
     * dotPhase.
     */
    private final int[] dotColors = new int[]
    {
        0xF58926, 0xDB7C23, 0xC26E1F, 0xA85F1B, 0x8F5117, 0x754213, 0x5C340F, 0x42260B
    };
    private final int dotCount = dotColors.length;
    private int dotPhase;
    private long nextDotStepTime;

    /**
     * Each pass of the outer loop gets the canvas Graphics, lays it out and draws frames while
     * running. When running drops, it pauses the scene, waits on this object, and starts over.
     */
    public final void run()
    {
        long lastFrameMs = ResourceLoader.systemTime();

        try
        {
        while (true)
        {
            Graphics viewGraphics = getGraphics();
            applyLayout(viewGraphics);




            while (this.running)
            {


                long nowMs = ResourceLoader.systemTime();
                int targetDelay = this.frameDelayMs;
                
                // Sleeps only for the rest of the frame time. Example: with a delay of 30, a last
                // frame at 1000 and now at 1012, it sleeps 18 ms. A negative gap, from a clock
                // that went back, or a late frame gets no sleep.
                if (nowMs - lastFrameMs >= 0L && (nowMs - lastFrameMs) < targetDelay)
                {
                    try
                    {
                        Thread.sleep(targetDelay - nowMs + lastFrameMs);
                    } catch (InterruptedException ignored)
                    {
                    }
                    nowMs = ResourceLoader.systemTime();
                    lastFrameMs = nowMs;
                    // A hide during the sleep stops the loop before it draws another frame.
                    if (!this.running)
                    {
                        break;
                    }
                } else
                {
                    lastFrameMs = nowMs;
                }

                long gameTimeMs = host.gameTime();
                // Read once, so the whole frame uses the same scene even if another thread
                // replaces it.
                BaseScreen scene = this.currentScene;

                switch (this.state)
                {
                    case 0:
                        // Before introUntil nothing is drawn, and the buffer keeps its last frame.
                        if (gameTimeMs >= this.introUntil)
                        {
                            // Every 150 ms the phase advances and wraps modulo the dot count, so
                            // the shade pattern turns one step around the ring.
                            if (gameTimeMs >= this.nextDotStepTime)
                            {
                                this.nextDotStepTime = gameTimeMs + 150L;
                                this.dotPhase++;
                                if (this.dotPhase >= this.dotCount)
                                {
                                    this.dotPhase %= this.dotCount;
                                }
                            }
                            // Draws eight 7x7 circles in a ring of about 10 pixels around (180,
                            // 619), each in shade (dotPhase + k) mod 8 for k from 1 to 8. The
                            // buffer is not cleared first, so the dots draw over the last frame.
                            backBufferGraphics.translate(180, 619);
                            backBufferGraphics.setColor(this.dotColors[(this.dotPhase + 1) % this.dotCount]);
                            backBufferGraphics.fillRoundRect(0, -10, 7, 7, 7, 7);
                            backBufferGraphics.setColor(this.dotColors[(this.dotPhase + 2) % this.dotCount]);
                            backBufferGraphics.fillRoundRect(7, -7, 7, 7, 7, 7);
                            backBufferGraphics.setColor(this.dotColors[(this.dotPhase + 3) % this.dotCount]);
                            backBufferGraphics.fillRoundRect(10, 0, 7, 7, 7, 7);
                            backBufferGraphics.setColor(this.dotColors[(this.dotPhase + 4) % this.dotCount]);
                            backBufferGraphics.fillRoundRect(7, 7, 7, 7, 7, 7);
                            backBufferGraphics.setColor(this.dotColors[(this.dotPhase + 5) % this.dotCount]);
                            backBufferGraphics.fillRoundRect(0, 10, 7, 7, 7, 7);
                            backBufferGraphics.setColor(this.dotColors[(this.dotPhase + 6) % this.dotCount]);
                            backBufferGraphics.fillRoundRect(-7, 7, 7, 7, 7, 7);
                            backBufferGraphics.setColor(this.dotColors[(this.dotPhase + 7) % this.dotCount]);
                            backBufferGraphics.fillRoundRect(-10, 0, 7, 7, 7, 7);
                            backBufferGraphics.setColor(this.dotColors[(this.dotPhase + 8) % this.dotCount]);
                            backBufferGraphics.fillRoundRect(-7, -7, 7, 7, 7, 7);
                            backBufferGraphics.translate(-180, -619);
                            break;
                        }
                        break;

                    case 1:
                        // A loadProgress of 1 draws a black screen with the text and spinner, and
                        // 2 lets the host paint its own status. Any other value draws the layer if
                        // one is open, else the scene. Anchor 65 is HCENTER plus BASELINE.
                        switch (host.loadProgress)
                        {
                            case 1:
                                backBufferGraphics.setColor(0x000000);
                                backBufferGraphics.fillRect(0, 0, 360, 640);
                                backBufferGraphics.setColor(0xFFFFFF);
                                backBufferGraphics.drawString("Momencik, wgrywam", 180, 300, 65);
                                backBufferGraphics.drawString(spinnerFrames[host.frameCounter % spinnerFrames.length], 180, 320, 65);
                                break;
                            case 2:
                                host.paintStatus(backBufferGraphics);
                                break;
                            default:
                                // While a layer is open, the scene's render is skipped and the
                                // layer renders into the buffer instead.
                                if (this.activeLayer != null)
                                {
                                    this.activeLayer.render(gameTimeMs, backBufferGraphics);
                                } else if (scene != null)
                                {
                                    scene.render(gameTimeMs, backBufferGraphics);
                                }
                                break;
                        }
                        break;

                    case 2:
                        // elapsed runs from 0 to 1000 over the slide and stays at 1000 once
                        // transitionEndTime passes. It picks an easeTable entry, which is scaled
                        // by the target distance and shifted down by 10 bits. Example: with a
                        // 65-entry table at elapsed 500, entry 32 is used; if it holds 512 and
                        // targetX is 360, newX is 512 * 360 >> 10 = 180.
                        int elapsed = 1000 - Math.max(0, (int) (this.transitionEndTime - gameTimeMs));
                        int newX = this.targetX == 0 ? 0 : (this.easeTable[(this.easeTable.length - 1) * elapsed / 1000] * this.targetX) >> 10;
                        int newY = this.targetY == 0 ? 0 : (this.easeTable[(this.easeTable.length - 1) * elapsed / 1000] * this.targetY) >> 10;
                        // The deltas are the movement since the last frame. copyArea shifts the
                        // old picture by slideSign times them, so with sign -1 and newX going from
                        // 0 to 180, the old picture moves 180 pixels right.
                        int deltaX = this.lastX - newX;
                        this.lastX = newX;
                        int deltaY = this.lastY - newY;
                        this.lastY = newY;

                        backBufferGraphics.copyArea(0, 0, this.regionWidth, this.regionHeight, 0 + this.slideSign * deltaX, 0 + this.slideSign * deltaY, Graphics.TOP | Graphics.LEFT);
                        if (scene != null)
                        {
                            backBufferGraphics.setClip(0, 0, this.regionWidth, this.regionHeight);
                            // Draws the new scene offset by the distance still left, so it enters
                            // from the edge the old picture leaves; in the example above it sits
                            // at x = -180 and covers the left half. The translate and clip are
                            // undone afterwards to restore the plain buffer origin.
                            backBufferGraphics.translate(this.slideSign * (this.targetX - newX), this.slideSign * (this.targetY - newY));
                            scene.render(gameTimeMs, backBufferGraphics);
                            backBufferGraphics.translate(this.slideSign * (newX - this.targetX), this.slideSign * (newY - this.targetY));
                            backBufferGraphics.setClip(0, 0, 360, 640);
                        }
                        break;
                }

                // Copies the whole buffer to the canvas with the layout's rotation and offset; the
                // clip set by applyLayout keeps it within the buffer's area.
                viewGraphics.drawRegion(this.backBuffer, 0, 0, 360, 640, this.rotation, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
                flushGraphics();
                try
                {
                    // Asks for full backlight each frame; any Throwable from this device call is
                    // caught so that the loop keeps running.
                    DeviceControl.setLights(0, 100);
                } catch (Throwable ignored)
                {
                }
                // jeœli czeka na zmianê stanu
                if (this.pendingState != -1)
                {
                    // Taking stateLock here means a caller in requestState has already reached its
                    // wait before the loop can notify it.
                    synchronized (this.stateLock)
                    {
                        if (this.pendingState != -1)
                        {
                            // A non-zero state with exitDirection set starts a slide instead,
                            // queuing the target and leaving the caller blocked until the slide
                            // ends. Example: exitDirection 3 gives sign +1 and a vertical slide of
                            // 640; exitDirection 0 gives sign -1 and a horizontal slide of 360.
                            if (this.pendingState != 0 && this.exitDirection != -1)
                            {
                                this.state = 2;
                                this.queuedState = this.pendingState;
                                this.pendingState = -1;
                                this.slideSign = (this.exitDirection & 1) == 0 ? -1 : 1;
                                this.targetX = (this.exitDirection & 2) == 0 ? 360 : 0;
                                this.targetY = (this.exitDirection & 2) == 2 ? 640 : 0;
                                this.regionWidth = 360;
                                this.regionHeight = 640;
                                // The slide lasts 1000 ms of game time, which matches the 0 to
                                // 1000 range of elapsed.
                                this.transitionEndTime = host.gameTime() + 1000L;
                                this.lastY = 0;
                                this.lastX = 0;
                                this.exitDirection = -1;
                            } else
                            {
                                // On a direct change, any non-zero state posts event 17 with READY
                                // to the host before the caller is released.
                                this.state = this.pendingState;
                                this.pendingState = -1;
                                if (this.state != 0)
                                {
                                    host.postEvent(17, BaseScreen.READY);
                                } else
                                {
                                    // The loading state ends a slide that is still running, so
                                    // the state queued for its end is dropped.
                                    this.queuedState = -1;
                                }
                                this.stateLock.notifyAll();
                            }
                        }
                    }
                }

                // Once the slide's time is up, the queued state takes effect, READY is posted, the
                // scene gets a new stateToken object, and the requestState caller is released.
                if (this.queuedState != -1 && host.gameTime() >= this.transitionEndTime)
                {
                    synchronized (this.stateLock)
                    {
                        this.state = this.queuedState;
                        this.queuedState = -1;
                        host.postEvent(17, BaseScreen.READY);
                        scene.stateToken = new Object();
                        this.stateLock.notifyAll();
                    }
                }
                
                
                // Layer swaps wait until no slide is running.
                if (this.activeLayer != this.pendingLayer && this.state != 2)
                {
                    synchronized (this.screenLock)
                    {
                        if (this.activeLayer != this.pendingLayer)
                        {
                            // Before the swap, the scene is brought into line. Closing the last
                            // layer marks it dirty and resumes it if this code paused it. Swapping
                            // one layer for another redraws it, so the dimming covers the scene
                            // and not the old layer. Opening the first layer pauses the scene if
                            // it was running.
                            if (scene != null)
                            {
                                if (this.pendingLayer == null)
                                {
                                    scene.dirty = true;
                                    if (this.resumeSceneOnClose)
                                    {
                                        scene.resume();
                                    }
                                } else if (this.activeLayer != null)
                                {
                                    scene.dirty = true;
                                    scene.render(host.gameTime(), backBufferGraphics);
                                } else
                                {
                                    // resumeSceneOnClose records whether the scene was running when the
                                    // first layer opened, so it is resumed on close only if this
                                    // code paused it.
                                    this.resumeSceneOnClose = !scene.isPaused();
                                    if (this.resumeSceneOnClose)
                                    {
                                        scene.pause();
                                    }
                                }
                            }

                            // Darkens the buffer with the checkerboard before the layer's frame is
                            // made.
                            drawCheckerboard(backBufferGraphics);

                            if (this.pendingLayer != null)
                            {
                                
                                // renderFrame receives the old image and can reuse it; closing
                                // drops the image and asks for garbage collection.
                                this.layerImage = Action.renderFrame(this.pendingLayer, this.layerImage);
                            } else
                            {
                                this.layerImage = null;
                                System.gc();
                            }

                            // Publishing the new layer and notifying wakes a showLayer caller;
                            // READY is posted only when a layer is now shown.
                            this.activeLayer = this.pendingLayer;
                            if (this.activeLayer != null)
                            {
                                host.postEvent(17, BaseScreen.READY);
                            }
                            this.screenLock.notifyAll();
                        }
                    }
                }

                // obs³uga zmiany orientacji
                Boolean isLandscape = this.landscape;
                // Compares by reference, so each Boolean stored by sizeChanged triggers one
                // relayout; the sorted sides give the new canvas size.
                if (this.lastLandscape != isLandscape)
                {
                    this.lastLandscape = isLandscape;
                    if (isLandscape.booleanValue())
                    {
                        setCanvasSize(this.longSide, this.shortSide);
                    } else
                    {
                        setCanvasSize(this.shortSide, this.longSide);
                    }

                    applyLayout(viewGraphics);
                }
                // Lets other threads run between frames.
                Thread.yield();
            }

            // obs³uga pauzy
            BaseScreen beforePause;
            // wasPaused is true when the scene was already paused before this loop paused it;
            // only a scene that this loop paused is resumed after the wait.
            boolean wasPaused;
            // Pauses the scene only if it was running, and records whether it was already paused.
            if ((beforePause = this.currentScene) != null)
            {
                if (!(wasPaused = beforePause.isPaused()))
                {
                    beforePause.pause();
                }
            } else
            {
                wasPaused = false;
            }



            synchronized (this)
            {
                try
                {
                    // A show that came after the loop stopped has already set running and
                    // notified, so the loop waits only while it is still stopped.
                    if (!this.running)
                    {
                        wait();
                    }
                } catch (InterruptedException e)
                {
                }
            }

            BaseScreen afterPause = this.currentScene;
            // Resumes only a scene that this code paused, and only if no other scene was set
            // during the wait.
            if (!wasPaused && beforePause != null && beforePause == afterPause)
            {
                beforePause.resume();
            }
        }
        } catch (Exception e)
        {
        }
    }
// </editor-fold>

// <editor-fold defaultstate="collapsed" desc="RYSOWANIE POD PAUZÊ">
    public final Image captureView(int startX, int startY, int width, int height, Image target)
    {
        // Copies a width x height area of the back buffer, starting at (startX, startY), into
        // target. target is reused when it is at least that large and replaced by a new image
        // otherwise, and the image written is returned.
        if (target == null || target.getWidth() < width || target.getHeight() < height)
        {
            target = Image.createImage(width, height);
        }

        Graphics g = target.getGraphics();
        g.setClip(0, 0, width, height);
        g.drawImage(backBuffer, -startX, -startY, Graphics.TOP | Graphics.LEFT);
        return target;
    }

    public static void drawCheckerboard(Graphics g)
    {
        if (pattern == null)
        {
            // The tile side is 12.5% of the buffer's short side, rounded up to a multiple of 3:
            // 125 * 360 / 1000 = 45, which already divides by 3. The pattern repeats every 3
            // pixels, so a side divisible by 3 lets the tiles join without a seam.
            patternSize = 125 * Math.min(360, 640) / 1000;
            while (patternSize % 3 != 0)
            {
                patternSize++;
            }

            pattern = new int[patternSize * patternSize];
            int count = 0;
            for (int y = 0; y < patternSize; y++)
            {
                for (int x = 0; x < patternSize; x++)
                {
                    // One pixel in three, on the diagonals where x + y is a multiple of 3, is
                    // opaque black; the others are fully transparent, so the picture beneath shows
                    // through.
                    pattern[count] = (x + y) % 3 == 0 ? 0xFF000000 : 0;
                    count++;
                }
            }
            patternImage = Image.createRGBImage(pattern, patternSize, patternSize, true);
        }


        // Tiles the whole buffer in 8 columns of 45 and 15 rows; the last row runs past 640 and is
        // clipped.
        for (int x = 0; x < 360; x += patternSize)
        {
            for (int y = 0; y < 640; y += patternSize)
            {
                g.drawImage(patternImage, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    private static int[] pattern;
    private static Image patternImage;
    private static int patternSize;

// </editor-fold>
// <editor-fold defaultstate="collapsed" desc="emptyLayer I obs³uga layouta">
    public static final Action emptyLayer = Action.create(null, 0, 0, 0, null, null, 0);

    /**
     * Sets the layer the loop should show, with null closing the open one, and blocks until the
     * loop swaps it in and notifies screenLock. The loop swaps only under screenLock, so it cannot
     * notify before this wait starts.
     */
    public final void showLayer(Action layer)
    {
        synchronized (this.screenLock)
        {
            this.pendingLayer = layer;
            try
            {
                // A layer that is already shown needs no swap, and no notify would come for it.
                if (this.activeLayer != layer)
                {
                    this.screenLock.wait();
                }
            } catch (InterruptedException ignored)
            {
            }
        }
    }

    /**
     * Sets the layer to show without waiting; the loop swaps it in on a later frame.
     */
    public final void queueLayer(Action layer)
    {
        this.pendingLayer = layer;
    }

    public Image layerImage;

    public final boolean hasLayer()
    {
        if (activeLayer != null)
        {
            return true;
        }
        return false;
    }

    /**
     * The open layer gets the key first, and the scene also gets it only when onKey returns true.
     * This is the opposite sense from onMessage in dispatchEvent.
     */
    public final void dispatchKeyEvent(int type, int keyCode)
    {
        boolean routed = true;
        Action layer;
        if ((layer = this.activeLayer) != null)
        {
            routed = layer.onKey(type, keyCode);
        }

        BaseScreen scene = this.currentScene;
        if (routed && scene != null)
        {
            scene.onKey(type, keyCode);
        }
    }

    /**
     * Coordinates are made relative to each receiver's posX and posY; the return of the layer's
     * onPointer works as in dispatchKeyEvent.
     */
    public final void dispatchPointerEvent(int type, int x, int y)
    {
        boolean routed = true;

        Action layer;
        if ((layer = this.activeLayer) != null)
        {
            routed = layer.onPointer(type, x - layer.posX, y - layer.posY);

        }

        BaseScreen scene = this.currentScene;
        if (routed && scene != null)
        {
            scene.onPointer(type, x - scene.posX, y - scene.posY);
        }
    }

// </editor-fold>

    public final void dispatchEvent(Object event)
    {
        boolean routed = true;
        Action layer;
        if ((layer = this.activeLayer) != null)
        {
            // onMessage returning true means the layer took the event, so it does not go on to
            // the scene.
            routed = !layer.onMessage(event);
        }

        BaseScreen scene = this.currentScene;
        if (routed && scene != null)
        {
            scene.onMessage(event);
        }
    }

    /**
     * Passes the event to the current scene's setState, and does nothing when there is no scene.
     */
    public final void forwardSceneEvent(Object event)
    {
        BaseScreen scene;
        if ((scene = this.currentScene) != null)
        {
            scene.setState(event);
        }
    }

    /**
     * Key type 0 is a press and 1 a release; keys are dropped while input is blocked or the canvas
     * is not shown.
     */
    public final void keyPressed(int keyCode)
    {
        if (!this.inputBlocked && isShown())
        {
            host.keyEvent(0, keyCode);
        }
    }

    public final void keyReleased(int keyCode)
    {
        if (!this.inputBlocked && isShown())
        {
            host.keyEvent(1, keyCode);
        }
    }

// <editor-fold defaultstate="collapsed" desc="INPUT DOTYKOWY">
    private boolean pointerDown;
    /**
     * Last in-buffer press or drag point; pressX holds Integer.MIN_VALUE while a press that began
     * outside the buffer is being ignored.
     */
    private int pressX;
    private int pressY;
    /**
     * Point of the last reported drag, used for the movement threshold.
     */
    private int dragBaseX;
    private int dragBaseY;

    /**
     * Maps the canvas point into buffer coordinates by removing the offset and undoing the
     * rotation. Example for TRANS_ROT270 with zero offsets: a touch at (100, 50) becomes x = 360 -
     * 50 = 310, y = 100. A press outside 360x640 marks the gesture as ignored, so the drag and
     * release handlers drop it.
     */
    public final void pointerPressed(int rawX, int rawY)
    {
        int localX = rawX - this.offsetX;
        int localY = rawY - this.offsetY;

        int targetY;
        switch (this.rotation)
        {
            case Sprite.TRANS_ROT90:
                targetY = localY;
                localY = 640 - localX;
                localX = targetY;
                break;
            case Sprite.TRANS_ROT270:
                targetY = localX;
                localX = 360 - localY;
                localY = targetY;
        }

        dragBaseX = localX;
        dragBaseY = localY;
        if (localX < 0 || localX >= 360 || localY < 0 || localY >= 640)
        {
            pressX = Integer.MIN_VALUE;
        } else
        {
            pressX = localX;
            pressY = localY;
            // A press with no release since the last one first sends a release, type 2, at the new
            // point, so the host sees the earlier press closed.
            if (pointerDown && !this.inputBlocked && isShown())
            {
                host.pointerEvent(2, localX, localY);
            }

            // pointerDown is set even when the press itself is not sent to the host.
            pointerDown = true;
            if (!this.inputBlocked && isShown())
            {
                host.pointerEvent(0, localX, localY);
            }
        }
    }

    public final void pointerDragged(int rawX, int rawY)
    {
        if (pressX == Integer.MIN_VALUE)
        {
            return;
        }

        int localX = rawX - this.offsetX;
        int localY = rawY - this.offsetY;

        int targetY;
        switch (this.rotation)
        {
            case Sprite.TRANS_ROT90:
                targetY = localY;
                localY = 640 - localX;
                localX = targetY;
                break;
            case Sprite.TRANS_ROT270:
                targetY = localX;
                localX = 360 - localY;
                localY = targetY;
        }


        // A drag is reported only after moving at least 5 pixels from the last reported point:
        // from (100, 100) to (103, 104) is 9 + 16 = 25, so it is sent.
        if ((localX - dragBaseX) * (localX - dragBaseX) + (localY - dragBaseY) * (localY - dragBaseY) >= 25)
        {
            dragBaseX = localX;
            dragBaseY = localY;
            // An axis that has left the buffer reports its last in-range value instead, which
            // keeps drag events inside 360x640.
            if (localX >= 0 && localX < 360)
            {
                pressX = localX;
            } else
            {
                localX = pressX;
            }
            if (localY >= 0 && localY < 640)
            {
                pressY = localY;
            } else
            {
                localY = pressY;
            }
            if (!this.inputBlocked && isShown() && this.pointerDown)
            {
                host.pointerEvent(1, localX, localY);
            }
        }
    }

    /**
     * The coordinates are not bounds-checked, so a release can report a point outside the buffer.
     * A release is sent only while a press is recorded, and it clears that press.
     */
    public final void pointerReleased(int rawX, int rawY)
    {
        if (pressX == Integer.MIN_VALUE)
        {
            return;
        }

        int localX = rawX - this.offsetX;
        int localY = rawY - this.offsetY;

        int targetY;
        switch (this.rotation)
        {
            case Sprite.TRANS_ROT90:
                targetY = localY;
                localY = 640 - localX;
                localX = targetY;
                break;
            case Sprite.TRANS_ROT270:
                targetY = localX;
                localX = 360 - localY;
                localY = targetY;
        }

        if (pointerDown)
        {
            pointerDown = false;
            if (!this.inputBlocked && isShown())
            {
                host.pointerEvent(2, localX, localY);
            }
        }
    }
// </editor-fold>
}
