/*
 * Base for canvas screens drawn off-screen into two images. The header is rendered from a
 * DateHeader and the body is filled by a subclass in renderBody; paint copies both to the canvas
 * at the screen's origin. setLayout or createBuffers sizes the buffers. After that, setText,
 * setScrollOffset and updateTime redraw the header and request a canvas repaint. reset drops both
 * images, and getImage rebuilds them lazily at the stored size.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class CanvasScreen {
    public Image image;
    public DateHeader info;
    public Image headerImage;
    public MainCanvas canvas;
    /**
     * Origin and size are in canvas pixels; height is the total of header plus body.
     */
    public int originX;
    public int originY;
    public int width;
    public int height;

    public Image getImage() {
        // An image is rebuilt only when both the width and the total height are positive, so a
        // screen never laid out returns null and paints nothing.
        if (this.image == null && getWidth() > 0 && getBodyHeight() + getHeaderHeight() > 0) {
            createBuffers(getWidth(), getBodyHeight() + getHeaderHeight());
        }
        return this.image;
    }

    public final int getHeaderHeight() {
        if (this.headerImage != null) {
            return this.headerImage.getHeight();
        }
        return 0;
    }

    public int getWidth() {
        return this.width;
    }

    public int getBodyHeight() {
        return this.height - getHeaderHeight();
    }

    public synchronized void setLayout(MainCanvas canvas, int originX, int originY, int newWidth, int newHeight) {
        this.canvas = canvas;
        this.originX = originX;
        this.originY = originY;
        // If the total size is unchanged, the existing buffers are kept and only a repaint is
        // requested; any other size rebuilds and re-renders both images.
        if (newWidth == getWidth() && newHeight == getBodyHeight() + getHeaderHeight()) {
            repaintCanvas();
        } else {
            createBuffers(newWidth, newHeight);
        }
    }

    public synchronized void createBuffers(int newWidth, int newHeight) {
        // The header is built only when a DateHeader exists and Settings has not disabled it.
        if (this.info != null && !Settings.isHeaderDisabled()) {
            // This one-pixel image exists only to supply a Graphics for measuring the header
            // height before the real header image is sized.
            this.headerImage = Image.createImage(newWidth, 1);
            this.headerImage = Image.createImage(newWidth, this.info.measureHeight(this.headerImage.getGraphics()));
            this.info.paint(this.headerImage.getGraphics());
        }
        this.width = newWidth;
        this.height = newHeight;
        // The body gets what the header leaves: a total of 200 with a 20-pixel header gives a
        // 180-pixel body.
        this.image = Image.createImage(newWidth, newHeight - getHeaderHeight());
        renderBody();
        repaintCanvas();
    }

    public abstract void renderBody();

    public synchronized int paint(Graphics graphics) {
        if (this.headerImage != null) {
            // Anchor 20 is TOP|LEFT, so the header's top-left corner sits at the origin and the
            // body starts directly below it.
            graphics.drawImage(this.headerImage, this.originX, this.originY, Graphics.TOP | Graphics.LEFT);
        }
        if (getImage() != null) {
            graphics.drawImage(getImage(), this.originX, this.originY + getHeaderHeight(), Graphics.TOP | Graphics.LEFT);
        }
        // Returns the total height painted, so a caller can stack content beneath it.
        return getHeaderHeight() + getBodyHeight();
    }

    public final synchronized void repaintCanvas() {
        if (this.canvas != null) {
            this.canvas.repaint();
        }
    }

    public synchronized void reset() {
        this.image = null;
        this.headerImage = null;
    }

    public void setText(String text) {
        if (text != null) {
            if (this.info == null) {
                this.info = new DateHeader();
            }
            this.info.text = text;
            // The header is only re-rendered if it already exists; otherwise the text is stored
            // and takes effect at the next createBuffers.
            if (this.headerImage != null) {
                int oldHeaderHeight = getHeaderHeight();
                this.headerImage = Image.createImage(getWidth(), this.info.measureHeight(this.headerImage.getGraphics()));
                this.info.paint(this.headerImage.getGraphics());
                // The body takes what the new header leaves of the total height: if the header is
                // shorter, the body grows by the difference (header 20 to 14 turns a 180 body into
                // 186). The old body is copied to the top and the extra rows stay unrendered.
                // Otherwise a body that is the same size or shorter is allocated and redrawn with
                // renderBody.
                if (getHeaderHeight() < oldHeaderHeight) {
                    Image newImage = Image.createImage(getWidth(), getBodyHeight());
                    newImage.getGraphics().drawImage(this.image, 0, 0, Graphics.TOP | Graphics.LEFT);
                    this.image = null;
                    this.image = newImage;
                } else {
                    this.image = Image.createImage(getWidth(), getBodyHeight());
                    renderBody();
                }
                repaintCanvas();
            }
        } else {
            // A null text drops only the header image; info and the stored size stay as they are.
            this.headerImage = null;
        }
    }

    public final void setScrollOffset(int scrollOffset) {
        if (this.info == null) {
            this.info = new DateHeader();
        }
        this.info.day = scrollOffset;
        if (this.headerImage != null) {
            this.info.paint(this.headerImage.getGraphics());
            repaintCanvas();
        }
    }

    /**
     * info must already exist, which setText, setScrollOffset or updateTime ensure; otherwise this
     * throws NullPointerException.
     */
    public final int getScrollOffset() {
        return this.info.day;
    }

    public final void updateTime() {
        if (this.info == null) {
            this.info = new DateHeader();
        }
        // Minute of the local day: minutes since the epoch plus the base and DST offsets, modulo
        // 1440. For example, 1000 minutes with offsets 180 and 0 gives 1180, which is 19:40.
        this.info.minutes = (int) (((((System.currentTimeMillis() / 60000) + Settings.getTimeZoneOffset()) + Settings.getDaylightOffset()) % 1440));
        if (this.headerImage != null) {
            this.info.paint(this.headerImage.getGraphics());
            repaintCanvas();
        }
    }
}
