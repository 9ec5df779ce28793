package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Base of the MIDlet. It owns the canvas, the game clock, the fonts, the record stores and the
 * event thread: every key, pointer, command and message reaches the screens on that thread, one at
 * a time, so the screens may block there while the render thread works.
 */
public abstract class ResourceLoader extends MIDlet implements Runnable {
    /** The SMS numbers are written as (constant - baseTime) / timeScale. */
    public static int baseTime = 0, timeScale = 1;
    private static final Random random = new Random();

    public GameView host;
    public TextFont font, textFont;
    /** 1 shows the spinner, 2 the splash (paintStatus), anything else the screens. */
    public volatile int loadProgress;
    public volatile int frameCounter;
    public Image splashImage;
    public int activeScreen;
    public boolean clearSave;
    /** Ends every SMS body. */
    public String sessionTag = "";

    // Events waiting for the event thread: {Integer code, payload}.
    private final Vector events = new Vector();
    private Thread worker;
    // The SMS being sent: progress text, number, body, retry question; and the retry dialog.
    private String[] message;
    private Action retryDialog;

    /** Creates the canvas and the event thread once, and resumes the canvas if a pause hid it. */
    protected void startApp() {
        if (host == null) {
            host = new GameView(this);
            font = new TextFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0xFFFFFF);
            textFont = new TextFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 0xFFFFFF);
            worker = new Thread(this);
            worker.start();
        } else if (!host.isShown()) {
            host.resume();
        }
    }

    protected void pauseApp() {
        // The canvas stops its loop itself when it is hidden.
    }

    protected void destroyApp(boolean unconditional) {
        handleThreadExit(worker);
    }

    /** Stops the event thread; true confirms the exit. */
    protected boolean handleThreadExit(Thread thread) {
        if (thread == worker) {
            worker = null;
            synchronized (events) {
                events.notifyAll();
            }
        }
        return true;
    }

    protected abstract void startGame();

    /** Sets the slide and pulse curves and loads the save. */
    protected void prepare() {
        // Ease-out over 33 steps, 0 to 1024.
        host.easeTable = new int[33];
        Action.pulseTable = new int[33];
        for (int i = 0; i < 33; i++) {
            host.easeTable[i] = 1024 - (32 - i) * (32 - i);
            Action.pulseTable[i] = i * 32;
        }
        isSaveAvailable();
    }

    /** The event thread: starts the game, then delivers events in order. */
    public final void run() {
        host.resume();
        startGame();
        while (worker == Thread.currentThread()) {
            Object[] event;
            synchronized (events) {
                if (events.isEmpty()) {
                    try {
                        events.wait();
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                event = (Object[]) events.elementAt(0);
                events.removeElementAt(0);
            }
            try {
                dispatch(((Integer) event[0]).intValue(), event[1]);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private void dispatch(int code, Object payload) {
        switch (code) {
        case 0: // key: type, key code
            host.dispatchKeyEvent(((int[]) payload)[0], ((int[]) payload)[1]);
            break;
        case 1: // pointer: type, x, y
            host.dispatchPointerEvent(((int[]) payload)[0], ((int[]) payload)[1], ((int[]) payload)[2]);
            break;
        case 16: // a text box command
            host.currentScene.onCommand((Command) ((Object[]) payload)[0]);
            break;
        case 17:
            host.dispatchEvent(payload);
            break;
        case 19: // the SMS was sent, or not
            if (((Boolean) payload).booleanValue()) {
                finishSend(true);
            } else {
                host.showLayer(retryDialog = Action.createText(host, 0, message[3], Action.yesNo));
            }
            break;
        case 18: // the shown dialog was answered
            if (retryDialog != null) {
                final boolean again = retryDialog.getSelected() == 0;
                retryDialog = null;
                if (again) {
                    sendMessage();
                } else {
                    finishSend(false);
                }
            } else {
                host.forwardSceneEvent(payload);
            }
            break;
        }
    }

    public final void postEvent(int code, Object payload) {
        synchronized (events) {
            events.addElement(new Object[] {new Integer(code), payload});
            events.notifyAll();
        }
    }

    public final void keyEvent(int type, int keyCode) {
        postEvent(0, new int[] {type, keyCode});
    }

    public final void pointerEvent(int type, int x, int y) {
        postEvent(1, new int[] {type, x, y});
    }

    /** The game clock in ms; it also turns the loading spinner. */
    public final long gameTime() {
        final long time = System.currentTimeMillis();
        frameCounter = (int) (time / 150 % 4);
        return time;
    }

    public static long systemTime() {
        return System.currentTimeMillis();
    }

    /** A number in [0, n); 0 when n is not positive. */
    public static int nextInt(int n) {
        return n <= 0 ? 0 : (random.nextInt() >>> 1) % n;
    }

    public void paintStatus(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 360, 640);
        if (splashImage != null) {
            g.drawImage(splashImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
    }

    /** Replaces the shown screen: the loading dots, then the new screen, with the set slide. */
    public final void showScreen(int id) {
        host.reset();
        id = destroyScreen(id);
        System.gc();
        final Object[] screen = createScreen(id);
        activeScreen = ((Integer) screen[1]).intValue();
        loadProgress = 3;
        host.setScene((BaseScreen) screen[0]);
    }

    /** The framework's own screen: 4 is the game catalogue. */
    protected Object[] createScreen(int id) {
        return new Object[] {new GameListScreen(host), new Integer(id)};
    }

    protected int destroyScreen(int id) {
        return id;
    }

    /** Shows the phone number box of the catalogue. */
    public final void clearAlert() {
        host.showTextInput("Numer telefonu", "", "OK", "Anuluj");
    }

    /**
     * Sends one SMS with body to number while progress shows. A failed send asks retry: "Tak"
     * sends again, "Nie" gives up. The outcome goes to the shown screen's onFocus.
     */
    public final void showDialogText(String progress, String number, String body, String retry) {
        message = new String[] {progress, number, body, retry};
        sendMessage();
    }

    /** Shows the progress text and sends on a thread of its own; the outcome comes as event 19. */
    private void sendMessage() {
        host.showLayer(Action.createText(host, 0, message[0], null));
        final String number = message[1], body = message[2];
        new Thread() {
            public void run() {
                boolean sent;
                try {
                    final MessageConnection connection = (MessageConnection) Connector.open("sms://" + number);
                    try {
                        final TextMessage text = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                        text.setPayloadText(body);
                        connection.send(text);
                    } finally {
                        connection.close();
                    }
                    sent = true;
                } catch (Exception e) {
                    sent = false;
                }
                postEvent(19, new Boolean(sent));
            }
        }.start();
    }

    private void finishSend(boolean success) {
        message = null;
        host.showLayer(null);
        host.currentScene.onFocus(success);
    }

    /** Nine digits, optionally after +48. */
    public static boolean isValidPhone(String number) {
        if (number.startsWith("+48")) {
            number = number.substring(3);
        }
        if (number.length() != 9) {
            return false;
        }
        for (int i = 0; i < 9; i++) {
            if (!Character.isDigit(number.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** Loads "/name.png"; null when there is no such image. */
    public static Image loadImage(String name) {
        if (name.length() == 0) {
            return null;
        }
        try {
            return Image.createImage(ResourceLoader.class.getResourceAsStream("/" + name + ".png"));
        } catch (IOException e) {
            return null;
        }
    }

    /** Cuts a frame skin into 9 tiles, row by row: corners a quarter wide, the middle a half. */
    public static Image[] splitFrames(Image image) {
        final int w = image.getWidth() >> 2, h = image.getHeight() >> 2;
        final int[] xs = {0, w, image.getWidth() - w}, ws = {w, image.getWidth() - 2 * w, w};
        final int[] ys = {0, h, image.getHeight() - h}, hs = {h, image.getHeight() - 2 * h, h};
        final Image[] tiles = new Image[9];
        for (int i = 0; i < 9; i++) {
            tiles[i] = Image.createImage(image, xs[i % 3], ys[i / 3], ws[i % 3], hs[i / 3], 0);
        }
        return tiles;
    }

    /** Colour rows of a scroll bar width pixels wide: the track, the thumb and the dragged thumb. */
    public static int[][] scrollBarColors(int width, int track, int thumb, int dragged) {
        final int[][] rows = new int[3][width];
        for (int i = 0; i < width; i++) {
            rows[0][i] = track;
            rows[1][i] = thumb;
            rows[2][i] = dragged;
        }
        return rows;
    }

    /**
     * Draws a vertical scroll bar at (x, y): the track as long as the view, and the thumb for
     * position pos of the content, at least minThumb long; style 1 is the thumb, 2 the dragged one.
     */
    public static void drawScrollBar(Graphics g, int contentLength, int viewLength, int pos, int x, int y,
            int minThumb, int width, int[][] colors, int style) {
        final int thumb = Math.max(minThumb, viewLength * viewLength / Math.max(1, contentLength));
        final int top = y + (viewLength - thumb) * pos / Math.max(1, contentLength - viewLength);
        final int[] pixels = new int[width * viewLength];
        for (int i = 0; i < viewLength; i++) {
            System.arraycopy(colors[i + y >= top && i + y < top + thumb ? style : 0], 0, pixels, i * width, width);
        }
        g.drawImage(Image.createRGBImage(pixels, width, viewLength, true), x, y, Graphics.LEFT | Graphics.TOP);
    }

    /** Reads a big-endian number of the given byte count, sign-extended. */
    public static long readNumber(ByteArrayInputStream in, int bytes) {
        long value = 0;
        for (int i = 0; i < bytes; i++) {
            value = value << 8 | (in.read() & 0xFF);
        }
        return value << 64 - 8 * bytes >> 64 - 8 * bytes;
    }

    public static void writeNumber(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = bytes - 1; i >= 0; i--) {
            out.write((int) (value >> 8 * i));
        }
    }

    /** Whether the record stores can be used. */
    public boolean isSaveAvailable() {
        return true;
    }

    /** Writes record id of store from saveRecordData, creating the store and records it lacks. */
    public void saveRecord(String store, int id) throws RecordStoreException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        saveRecordData(store, id, out);
        final byte[] data = out.toByteArray();
        final RecordStore records = RecordStore.openRecordStore(store, true);
        try {
            while (records.getNextRecordID() <= id) {
                records.addRecord(null, 0, 0);
            }
            records.setRecord(id, data, 0, data.length);
        } finally {
            records.closeRecordStore();
        }
    }

    /** Called before a store is read. */
    public void loadRecord(String store) {
    }

    /** Reads records 1 to slots.length of store into slots and passes each to loadRecordData. */
    public void initRecord(String store, byte[][] slots) {
        try {
            final RecordStore records = RecordStore.openRecordStore(store, false);
            try {
                for (int id = 1; id <= slots.length && id < records.getNextRecordID(); id++) {
                    slots[id - 1] = records.getRecord(id);
                    if (slots[id - 1] != null && slots[id - 1].length > 0) {
                        loadRecordData(store, id, new ByteArrayInputStream(slots[id - 1]));
                    }
                }
            } finally {
                records.closeRecordStore();
            }
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
            handleError(e);
        }
    }

    protected void saveRecordData(String store, int id, ByteArrayOutputStream out) {
    }

    protected void loadRecordData(String store, int id, ByteArrayInputStream in) {
    }

    public void handleError(Exception e) {
        e.printStackTrace();
    }
}
