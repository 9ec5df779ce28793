/*
 * Draws a menu of up to five labelled rows in a centred column over a full-screen background, maps
 * touch points to row indexes, and answers pending dialogs. The constructor sizes the column from
 * the row images and the screen, and paint and itemAt both rely on that layout. nextEvent raises a
 * sound-choice dialog (id 3001) while the host still has soundAsked false, and handleAction
 * records the answer, which stops the dialog coming back. release drops every image, font and host
 * reference.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import pl.calmetix.trzepwleb.HammerGame;

public final class MenuScreen
	extends Form
{
	public MenuScreen(HammerGame host)
	{
		super(host.host, new int[] {0, 1, 2, 3, 4});
		this.host = host;
		// Loaded outside the try, so a failure here is not caught, and its size is read below in
		// every case.
		this.itemBackground = ResourceLoader.loadImage("menuBDes");
		// If an OutOfMemoryError hits one of these loads, that image and any after it stay null;
		// paint checks each one before drawing it.
		try
		{
			this.background = ResourceLoader.loadImage("menu");
			this.selectIcon = ResourceLoader.loadImage("");
			this.selectBackground = ResourceLoader.loadImage("menuBSelDec");
		}
		catch(OutOfMemoryError e)
		{
		}

		this.itemHeight = this.itemBackground.getHeight();
		this.itemWidth = this.itemBackground.getWidth();
		if(this.selectBackground != null)
		{
			this.selectHeight = this.selectBackground.getHeight();
			this.selectWidth = this.selectBackground.getWidth();
		}
		else
		{
			// A 1x1 placeholder; these sizes are only read when selectBackground is non-null.
			this.selectHeight = 1;
			this.selectWidth = 1;
		}

		// The subtraction runs before the shift, so this halves the spare width: width 360,
		// itemWidth 300 gives 30. The same margin is left below the list.
		int left = this.width - this.itemWidth >> 1;
		this.columnX = left;
		this.listX = this.columnX;
		this.listWidth = this.itemWidth;
		// the list starts 267 pixels from the top of the screen
		this.listHeight = this.height - 267 - left;
		this.labels = new String[] {"GRAJ", "Super gierki!", "Wyjście", "", ""};
		this.labelCount = this.labels.length;
		// Integer division, so with height 640 the list height is 640-267-30 = 343 and rowStep =
		// 68; the 3 leftover pixels fall outside every row in itemAt.
		this.rowStep = this.listHeight / this.labelCount;

		try
		{
			this.labelFont = new TextFont(ResourceLoader.loadImage(""), "", 11).inBlack();
		}
		catch(OutOfMemoryError e)
		{
			// Falls back to the host's font when the label font cannot be loaded.
			this.labelFont = this.host.font;
		}

		this.labelHeight = this.labelFont.height;
	}

	public final void openMap()
	{
		this.app.exitDirection = 2;
		this.host.showScreen(102);
	}

	public final void onShow()
	{
		this.app.exitDirection = 1;
		super.onShow();
	}

	/**
	 * Acts only while a dialog is pending. Dialog 0 opens the map; any answer to 3001 marks sound
	 * as asked, and choice 0 or 1 also sets the sound flag. Both of these clear the dialog and
	 * hide any layer. Other ids go to the superclass and leave the dialog in place.
	 */
	public final void handleAction(Object action)
	{
		if(this.dialog != null)
		{
			Action current = this.dialog;
			int id = current.messageId;
			int choice = current.getSelected();
			Action result;
			switch(id)
			{
			case 0:
				result = null;
				this.openMap();
				break;
			case 3001:
				switch(choice)
				{
				case 0:
					this.host.saveData.soundOn = true;
					this.host.soundAsked = true;
					result = null;
					break;
				case 1:
					this.host.saveData.soundOn = false;
					this.host.soundAsked = true;
					result = null;
					break;
				default:
					this.host.soundAsked = true;
					result = null;
				}
				break;
			default:
				super.handleAction(action);
				result = GameView.emptyLayer;
			}

			if(result == null)
			{
				this.dialog = null;
				if(this.app.hasLayer())
				{
					this.app.showLayer(null);
				}
			}
			else if(result == GameView.emptyLayer)
			{
				;
			}
			else if(result == null)
			{
				this.dialog = null;
			}
		}

	}

	public final Action nextEvent()
	{
		Action event;
		// The sound dialog is only offered when the superclass has no event, and the host null
		// check keeps it from being raised after release.
		if((event = super.nextEvent()) == null && this.host != null && !this.host.soundAsked)
		{
			event = this.host.createDialog((short) 3001);
		}

		return event;
	}

	public final int itemAt(int x, int y)
	{
		int index;
		// X is inclusive at both ends and y is half-open. With rowStep 68, y = 417 gives
		// (417-267)/68 = 2, the third row. Points outside give -1.
		if(x >= this.listX && x <= this.listX + this.listWidth && y >= 267 && y < 267 + this.labelCount * this.rowStep)
		{
			index = (y - 267) / this.rowStep;
		}
		else
		{
			index = -1;
		}

		return index;
	}

	/**
	 * Passing -1 tests whether the point lies outside every row.
	 */
	public final boolean isItemAt(int x, int y, int index)
	{
		boolean result = false;
		int item = this.itemAt(x, y);
		if(item == index)
		{
			result = true;
		}

		return result;
	}

	public final boolean paint()
	{
		try
		{
			this.applySlide();
			super.paint();
			this.pushClip();
			// A dirty screen is redrawn in full; otherwise drawing is clipped to the list area.
			if(this.dirty)
			{
				this.graphics.clipRect(0, 0, this.width, this.height);
			}
			else
			{
				this.graphics.clipRect(this.listX, 267, this.listWidth, this.listHeight);
			}

			this.graphics.setColor(0);
			this.graphics.fillRect(0, 0, this.width, this.height);
			if(this.background != null)
			{
				this.graphics.drawImage(this.background, 0, 0, 20);
			}

			int rowY = 267;

			for(int index = 0; index < this.labelCount; ++index)
			{
				if(index == this.selectedIndex)
				{
					if(this.selectIcon != null)
					{
						this.graphics.drawImage(this.selectIcon, this.columnX, rowY, 20);
					}

					if(this.selectBackground != null)
					{
						int rightX = this.columnX + this.itemWidth;
						// Transform 2 (Sprite.TRANS_MIRROR) draws a mirrored copy from the
						// column's left edge. The unmirrored copy, anchored TOP|RIGHT (24), ends
						// at the column's right edge.
						this.graphics.drawRegion(this.selectBackground, 0, 0, this.selectWidth, this.selectHeight, 2, this.columnX, rowY, 20);
						this.graphics.drawImage(this.selectBackground, rightX, rowY, 24);
					}
				}
				else if(this.itemBackground != null)
				{
					this.graphics.drawImage(this.itemBackground, this.columnX, rowY, 20);
				}

				int textX = this.columnX + (this.itemWidth >> 1);
				// Centres the text vertically in the row image: itemHeight 60 and labelHeight 11
				// give an offset of 24.
				int textY = rowY + (this.itemHeight - this.labelHeight >> 1);
				if(this.labelFont != null && this.labels != null)
				{
					this.labelFont.drawString(this.graphics, this.labels[index], textX, textY, 2);
				}

				rowY += this.rowStep;
			}

			this.popClip();
			return this.endSlide();
		}
		catch(Exception e)
		{
			// endSlide still runs when drawing throws, so the slide step is finished before true
			// is returned.
			this.endSlide();
			return true;
		}
	}

	public final void release()
	{
		this.background = null;
		this.itemBackground = null;
		this.selectIcon = null;
		this.selectBackground = null;
		this.labels = null;
		this.labelFont = null;
		this.host = null;
	}

	private HammerGame host;
	private String[] labels;
	private int labelCount;
	private TextFont labelFont;
	private int labelHeight;
	private int listX;
	private int listWidth;
	private int listHeight;
	private int itemHeight;
	private Image background;
	private Image itemBackground;
	private int itemWidth;
	private Image selectIcon;
	private Image selectBackground;
	private int selectHeight;
	private int selectWidth;
	private int columnX;
	private int rowStep;
}
