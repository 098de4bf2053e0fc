package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ChannelRowItem extends ListItem2 {
	public int channelId;

	private String title;
	public int position;

	private Font font;
	private int cachedWidth;
	private int cachedHeight;

	private boolean selected;

	public ChannelRowItem() {
	}

	public ChannelRowItem(Channel channel, int position) {
		super();
		bindChannel(channel);
		this.position = position;
	}

	private String getLabel() {
		if (Preferences.isShowIndex())
			return String.valueOf(position) + ") " + title;
		return title;
	}

	private void bindChannel(Channel channel) {
		channelId = channel.channelId;
		title = channel.channelName;
	}

	private int drawRow(Graphics g, boolean paint) {
		int h = 0;
		if (paint) {
			h = getRowHeight(g);
		}
		Font font;
		g.setFont(font = Preferences.getFont());
		int nH;
		int w = (nH = font.getHeight()) * 3 / 4;
		if (paint) {
			if (selected)
				g.setColor(Preferences.getHighlightColor());
			else
				g.setColor(Preferences.getNormalColor());
			int y = h / 2;
			int d = nH * 3 / 8;
			g.fillRect(0, 0, g.getClipWidth(), h);
			g.setColor(Preferences.getArrowColor());

			g.drawLine(1, y, w / 2 + 1, y - d);
			g.drawLine(w / 2 + 1, y - d, w, y);
			g.drawLine(1, y, w / 2, y);
			g.drawLine(w / 2 + 2, y, w, y);
			g.drawLine(w / 2, y, w / 2, y + d);
			g.drawLine(w / 2 + 2, y, w / 2 + 2, y + d - 2);
			g.drawLine(w / 2, y + d, w - 1, y + d);
			g.drawLine(w / 2 + 2, y + d - 2, w - 1, y + d - 2);
			g.drawLine(w - 1, y + d - 2, w - 1, y + d);

			g.drawLine(g.getClipWidth() - 2, y, g.getClipWidth() - w / 2 - 2, y
					+ d);
			g.drawLine(g.getClipWidth() - w / 2 - 2, y + d, g.getClipWidth()
					- w - 1, y);
			g.drawLine(g.getClipWidth() - 2, y, g.getClipWidth() - w / 2 - 1, y);
			g.drawLine(g.getClipWidth() - w / 2 - 3, y, g.getClipWidth() - w
					- 1, y);
			g.drawLine(g.getClipWidth() - w / 2 - 3, y, g.getClipWidth() - w
					/ 2 - 3, y - d + 2);
			g.drawLine(g.getClipWidth() - w / 2 - 1, y, g.getClipWidth() - w
					/ 2 - 1, y - d);
			g.drawLine(g.getClipWidth() - w / 2 - 3, y - d + 2, g
					.getClipWidth()
					- w, y - d + 2);
			g.drawLine(g.getClipWidth() - w / 2 - 1, y - d, g.getClipWidth()
					- w, y - d);
			g.drawLine(g.getClipWidth() - w, y - d, g.getClipWidth() - w, y - d
					+ 2);
		}
		int lines = ListItem.drawText(g, g.getClipWidth() - w * 2 - 4, 1, 0, 1,
				getLabel(), paint);
		this.font = font;
		cachedWidth = g.getClipWidth();
		cachedHeight = lines * nH;
		return cachedHeight;
	}

	public final int draw(Graphics g) {
		return drawRow(g, true);
	}

	public final int getRowHeight(Graphics g) {
		if (ListItem.sameFont(Preferences.getFont(), font)
				&& g.getClipWidth() == cachedWidth)
			return cachedHeight;
		return drawRow(g, false);
	}

	public final void setSelected(boolean set) {
		selected = set;
	}

	public final void onShow() {
	}

	public final void onHide() {
	}

	public final void onTick() {
	}
}
