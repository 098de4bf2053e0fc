package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A setting row with an optional small-font label above a value from options drawn between left
 * and right arrows. onLeft and onRight cycle the value with wrap-around. paintItem both draws and
 * measures, counting lines in normal font heights. measureHeight caches the height for one font
 * and clip width, measured with the longest option so the row keeps its height while switching.
 */
public final class OptionSelector extends SettingItem {
	public String label;
	public String[] options;
	public int index;
	private boolean highlighted;
	private Font font;
	private int clipWidth;
	private int cachedHeight;

	public OptionSelector(String label, String[] options) {
		this.label = label;
		setOptions(options);
	}

	public OptionSelector(String label, String[] options, int index) {
		this.label = label;
		setOptions(options);
		this.index = index;
	}

	public OptionSelector() {
	}

	private void setOptions(String[] options) {
		this.options = options;
		index = 0;
	}

	/**
	 * When draw is false nothing is painted, and the height in pixels is returned and cached
	 * together with the font and clip width.
	 */
	private int paintItem(Graphics graphics, boolean draw) {
		if (draw) {
			graphics.setColor(Settings
				.optionBackgroundColor());

			graphics.fillRect(0, 0, graphics.getClipWidth(), measureHeight(graphics));
		}
		Font font = Settings.getFont();
		graphics.setFont(font);
		int fontHeight = font.getHeight();
		int labelHeight;
		if (label != null) {
			graphics.setFont(Settings.getSmallFont());
			if (draw)
				graphics.setColor(Settings.labelColor());

			labelHeight = drawWrappedText(graphics, graphics.getClipWidth(), 1, 0, 4, label, draw) + 1;
			graphics.setFont(font);
		} else {
			labelHeight = 1;
		}
		if (draw) {
			// Top of the value line; for example, a label wrapping to 2 lines gives labelHeight 3
			// and rectTop 2 * fontHeight.
			int rectTop = (labelHeight - 1) * fontHeight;
			int rectHeight = measureHeight(graphics) - rectTop;
			if (highlighted) {
				graphics.setColor(Settings
					.highlightBackgroundColor());

				graphics.fillRect(0, rectTop, graphics.getClipWidth(), rectHeight);
			}
			// Left and right arrow triangles around the selected option
			graphics.setColor(Settings.arrowColor());
			int arrowCenterY = rectTop + rectHeight / 2;
			// Each arrow is 3/8 of the font height wide and tall; a 16 px font gives 6 px.
			int arrowW = fontHeight * 3 / 8;
			int arrowH = fontHeight * 3 / 8;
			graphics.drawLine(1, arrowCenterY, arrowW + 1, arrowCenterY - arrowH);
			graphics.drawLine(1, arrowCenterY, arrowW + 1, arrowCenterY + arrowH);
			graphics.drawLine(arrowW + 1, arrowCenterY - arrowH, arrowW + 1, arrowCenterY + arrowH);
			graphics.drawLine(graphics.getClipWidth() - 2, arrowCenterY, graphics
				.getClipWidth() - arrowW - 2, arrowCenterY - arrowH);
			graphics.drawLine(graphics.getClipWidth() - 2, arrowCenterY, graphics
				.getClipWidth() - arrowW - 2, arrowCenterY + arrowH);
			graphics.drawLine(graphics.getClipWidth() - arrowW - 2, arrowCenterY - arrowH, graphics
				.getClipWidth() - arrowW - 2, arrowCenterY + arrowH);
		}
		// The value wraps in the width minus the right arrow area, and its line count minus one is
		// added so labelHeight ends as the last line used. With no label and a one-line value it
		// stays 1.
		labelHeight = labelHeight + (drawWrappedText(graphics, graphics.getClipWidth() - fontHeight * 3 / 4 - 4, labelHeight, 0, 1, options[index], draw) - 1);
		if (draw)
			return measureHeight(graphics);
		else {
			this.font = font;
			clipWidth = graphics.getClipWidth();
			return labelHeight * fontHeight;
		}
	}

	public final int paint(Graphics graphics) {
		return paintItem(graphics, true);
	}

	public final int measureHeight(Graphics graphics) {
		if (sameFont(Settings.getFont(), font) && graphics
			.getClipWidth() == clipWidth)
			return cachedHeight;

		else {
			// Measure with the longest option so the height does not change when switching
			int savedIndex = index;
			// The first of the longest options by character count is measured, then index is
			// restored. options must hold at least one entry, because options[index] is read.
			index = 0;
			for (int lcv = 1; lcv < options.length; lcv++) {
				if (options[lcv].length() > options[index].length())
					index = lcv;
			}
			cachedHeight = paintItem(graphics, false);
			index = savedIndex;
			return cachedHeight;
		}
	}

	public final void setFocused(boolean highlighted) {
		this.highlighted = highlighted;
	}

	public final void toggle() {
		mobi.quamerio.main.Main.midlet.buildSelectorMenu(this);
	}

	public final void onLeft() {
		// Adding the length before subtracting keeps the result non-negative; with 3 options,
		// index 0 goes to 2.
		index = (index + options.length - 1) % options.length;
	}

	public final void onRight() {
		index = (index + 1) % options.length;
	}
}
