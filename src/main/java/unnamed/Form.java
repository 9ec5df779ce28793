package unnamed;

/**
 * Base of menu screens: a column of items chosen with the up and down keys and fire, or by
 * pressing and releasing on an item. An activated item reaches handleAction as the dialog whose id
 * is the item's id. When the screen is shown, the dialog that nextEvent gives is shown over it.
 */
public abstract class Form extends BaseScreen {
    private final int[] ids;
    /** The dialog or item being handled, or null. */
    protected Action dialog;
    /** The highlighted row, or -1 for none. */
    protected int selectedIndex;

    public Form(final GameView app, final int[] ids) {
        super(app);
        this.ids = ids;
        this.selectedIndex = app.hasPointerEvents() ? -1 : 0;
    }

    public boolean paint() {
        return false;
    }

    public abstract int itemAt(int x, int y);

    public abstract boolean isItemAt(int x, int y, int index);

    /** Shows the next dialog, if there is one. */
    public void onShow() {
        if (dialog == null && (dialog = nextEvent()) != null) {
            app.showLayer(dialog);
        }
    }

    public Action nextEvent() {
        return null;
    }

    /** The items the base knows: 1 opens the game catalogue, 2 leaves the program. */
    public void handleAction(final Object action) {
        final int id = dialog.messageId;
        dialog = null;
        if (id == 1) {
            app.host.showScreen(4);
        } else if (id == 2) {
            app.host.destroyApp(true);
            app.host.notifyDestroyed();
        }
    }

    public final void setState(final Object value) {
        handleAction(value);
    }

    public boolean onMessage(final Object value) {
        final boolean handled = super.onMessage(value);
        if (value == READY) {
            onShow();
        }
        return handled;
    }

    public boolean onKey(final int flags, final int key) {
        if (flags == 0) {
            if (key == -1) {
                selectedIndex = (selectedIndex + ids.length - 1) % ids.length;
            } else if (key == -2) {
                selectedIndex = (selectedIndex + 1) % ids.length;
            } else if (key == -5) {
                activate();
            }
            stateToken = new Object();
        }
        return true;
    }

    public boolean onPointer(final int flags, final int x, final int y) {
        if (flags != 2) {
            selectedIndex = itemAt(x, y);
        } else if (isItemAt(x, y, selectedIndex)) {
            activate();
        }
        stateToken = new Object();
        return true;
    }

    private void activate() {
        if (selectedIndex >= 0 && selectedIndex < ids.length) {
            dialog = Action.create(null, ids[selectedIndex], 0, 0, null, null, 0);
            handleAction(dialog);
        }
    }
}
