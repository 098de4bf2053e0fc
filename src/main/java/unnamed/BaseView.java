/*
 * Draws a view as two off-screen images and paints both onto a canvas at posX/posY. The first is
 * an optional title strip rendered by a TextRenderer. Below it sits a content buffer that the
 * subclass fills in renderContent. The stored height covers title plus content, so any change in
 * title height changes the buffer height. resize, setText and getBuffer rebuild the images, and
 * the synchronized methods keep resizing and painting from overlapping.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseView {
	public Image buffer;
	public TextRenderer renderer;
	public Image titleImage;
	public ViewCanvas display;
	public int posX, posY, width, height;

	public Image getBuffer() {
		// Builds the images on first use once a positive size is known; after clear() this
		// rebuilds them from the stored size.
		if(buffer == null && getWidth() > 0 && getContentHeight()+getTitleHeight() > 0) {
			resize(getWidth(), getContentHeight()+getTitleHeight());
		}
		return buffer;
	}
	
	public final int getTitleHeight() {
		if(titleImage != null) return titleImage.getHeight();
		else return 0;
	}

	public int getWidth() {
		return width;
	}

	public final int getContentHeight() {
		return height - getTitleHeight();
	}

	public synchronized void setBounds(final ViewCanvas display, final int x, final int y, final int width, final int height) {
		this.display = display;
		posX = x;
		posY = y;
		// An unchanged total size only needs a repaint; any other size rebuilds both images.
		if(width == getWidth() && height == getContentHeight()+getTitleHeight()) repaint2();
		else resize(width, height);
	}

	public synchronized void resize(final int width, final int height) {
		if(renderer != null && !Config.isCacheDisabled()) {
			// The one-pixel image only supplies a Graphics for measuring the text; the real strip
			// is then created at the measured height.
			titleImage = Image.createImage(width, 1);
			titleImage = Image.createImage(width, renderer.measureTo(titleImage.getGraphics()));
			renderer.drawTo(titleImage.getGraphics());
		}
		this.width = width;
		this.height = height;
		// With no renderer, or with caching disabled, any existing title image is kept and the
		// buffer takes whatever height it leaves.
		buffer = Image.createImage(width, height - getTitleHeight());
		renderContent();
		repaint2();
	}

	public abstract void renderContent();

	public synchronized int paintTo(final Graphics g) {
		// Anchor 20 is Graphics.TOP | Graphics.LEFT.
		if(titleImage != null) g.drawImage(titleImage, posX, posY, 20);
		if(getBuffer() != null) g.drawImage(getBuffer(), posX, posY+getTitleHeight(), 20);
		return getTitleHeight()+getContentHeight(); // returns height actually used
	}

	public final synchronized void repaint2() {
		if(display != null) ((Canvas)display).repaint();
	}

	public synchronized void clear() {
		buffer = null;
		titleImage = null;
	}

	public void setText(final String text) {
		if(text != null) {
			if(renderer == null) renderer = new TextRenderer();
			renderer.text = text;
			if(titleImage != null) {
				// Keep the old title height to tell whether the title shrank; the content buffer
				// takes what the new title leaves.
				final int iHeight = getTitleHeight();
				titleImage = Image.createImage(getWidth(), renderer.measureTo(titleImage.getGraphics()));
				renderer.drawTo(titleImage.getGraphics());
				Image oldImage; Graphics g;
				if(getTitleHeight() < iHeight) {
					oldImage = Image.createImage(getWidth(), getContentHeight());
					g = oldImage.getGraphics();
					// The old content is kept top-aligned; the rows gained below it stay as the
					// new mutable image starts, filled white.
					g.drawImage(buffer, 0, 0, 20);
					buffer = null;
					buffer = oldImage;
				} else {
					buffer = Image.createImage(getWidth(), getContentHeight());
					renderContent();
				}
				repaint2();
			}
		} else titleImage = null;
	}
	
	public final void setTextColor(final int color) {
		if(renderer == null) renderer = new TextRenderer();
		renderer.textColor = color;
		if(titleImage != null) {
			renderer.drawTo(titleImage.getGraphics());
			repaint2();
		}
	}

	public final int getTextColor() {
		// Requires a renderer, which setText, setTextColor or refreshTime creates.
		return renderer.textColor;
	}

	public final void refreshTime() {
		if(renderer == null) renderer = new TextRenderer();
		// Whole minutes since the epoch plus the configured offsets, wrapped modulo 1440 minutes
		// per day; for example a total of 1500 gives 60, that is 01:00.
		renderer.time = (int)(((System.currentTimeMillis() / 60000L) + Config.getStartMinutes() + Config.getTimeZoneOffset()) % 1440);
		if(titleImage != null) {
			renderer.drawTo(titleImage.getGraphics());
			repaint2();
		}
	}
}
