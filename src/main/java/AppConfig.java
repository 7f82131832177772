import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The "more games" screen (screen 46). GameCanvas's constructor fills the page tables from the
 * JAD's URL-... properties, and its state-46 code loads /dataIGP one step per frame and handles
 * the keys; this class keeps the screen's state, reads the pack, paints the pages and keeps the
 * "visited" mark behind the main menu's NEW badge.
 *
 * Page ids: 0..2 single games (URL-SPBK, URL-GANG, URL-ASP3), 3..5 link lists (listPrefixes),
 * 6 operator promotion (orange mode, URL-OPERATOR), 7 recommend to a friend (URL-RECOMMEND),
 * 8 the friend's phone number (always the page after 7).
 * Texts of the pack, by id: page title = page id, page body = 25 + page id, list items 12..21
 * (set by the constructor), 9 "back", 10 "select", 22 link hint, 23 number hint, 24 empty number.
 */
class AppConfig {
	// JAD key prefixes of the three link lists (pages 3, 4 and 5).
	static final String[] listPrefixes = {"URL-NEW", "URL-TOP", "URL-PORTAL"};
	// Record store of the visited mark: it holds a record once the screen has been opened.
	static final String storeName = "BVBigp";
	private static final int LIST_Y = 72, ROW_H = 20, LIST_ROWS = 3, ERROR_FRAMES = 30;

	static boolean packLoaded, orangeMode, hasPromo, hasList, showHint, giftMode, pageChanged;
	static String recommendUrl, phoneNumber = "", pendingUrl, loadingText;
	static String[] entryUrls;
	static String[][] listUrls;
	// The last step of the loader in GameCanvas (set by its constructor); that step closes the pack.
	static int igpLoadSteps, entryCount, igpState, igpLoadStep = -1, readPos, currentPage, pageType, listPage, listLength, listVisible,
		listIndex, listScroll, errorTextId, spaceWidth;
	static int[] entryIds, listCounts;
	static int[][] listIndices, listTextIds;
	static byte[] textData;
	static short[] textOffsets;
	static byte[][] glyphMetrics;
	// fontImages[1] is the font recoloured red by the loader, for the selection and errors.
	static Image[] fontImages, commonImages, pageImages;
	// One icon per item of each link list, indexed like listTextIds.
	static Image[][] listIcons;
	static Image promoImage;

	private static byte[][] packEntries;
	private static int errorTimer, tick;
	// -1 until the record store is read, then 1 while the screen was never opened, 0 after.
	private static int newMark = -1;

	/** True when the pack exists with the entries 0..8 the loader reads. */
	static boolean checkPack(String name, boolean readEntries) {
		openPack(name, readEntries);
		// Entries 0..8 are required, so a pack needs a count of at least 10 offsets.
		boolean found = packEntries != null && packEntries.length > 8;
		finishLoading();
		return found;
	}

	/**
	 * Reads a pack like the game's other packs: u16 LE count, count x u32 LE offsets, then the
	 * entries back to back. With readEntries every entry is read into memory; without, only the
	 * table is checked. A missing or short pack leaves no entries.
	 */
	static void openPack(String name, boolean readEntries) {
		packEntries = null;
		InputStream stream = GloftBVB.midlet.getClass().getResourceAsStream(name);
		if (stream == null) return;
		try {
			DataInputStream in = new DataInputStream(stream);
			// A count of 0 makes the entry array size negative; the catch then leaves packEntries
			// null.
			int count = in.readUnsignedByte() | in.readUnsignedByte() << 8;
			int[] offsets = new int[count];
			for (int i = 0; i < count; i++)
				offsets[i] = in.readUnsignedByte() | in.readUnsignedByte() << 8 | in.readUnsignedByte() << 16
					| in.readUnsignedByte() << 24;
			byte[][] entries = new byte[count - 1][];
			for (int i = 0; readEntries && i < count - 1; i++)
				if (offsets[i + 1] > offsets[i]) in.readFully(entries[i] = new byte[offsets[i + 1] - offsets[i]]);
			// This is set only after the whole read, so a short pack leaves null rather than half
			// the entries.
			packEntries = entries;
		} catch (Exception e) {}
		try {
			stream.close();
		} catch (Exception e) {}
		// Entry 9 holds the operator page's own images.
		hasPromo = packEntries != null && packEntries.length > 9 && packEntries[9] != null;
	}

	/** Entry i of the open pack, or null. Unless keep is set, the pack drops its copy. */
	static byte[] readPackEntry(int i, boolean keep) {
		if (packEntries == null || i < 0 || i >= packEntries.length) return null;
		byte[] e = packEntries[i];
		// Dropping the reference lets each entry be collected once the loader has used it.
		if (!keep) packEntries[i] = null;
		return e;
	}

	/** The 16-bit little-endian value at readPos. */
	static int readUnsignedShort(byte[] e) {
		// readPos is one cursor shared by every reader, so it must be reset before each entry.
		return e[readPos++] & 0xff | (e[readPos++] & 0xff) << 8;
	}

	/** A PNG preceded by its 16-bit length. */
	static Image readImage(byte[] e) {
		int len = readUnsignedShort(e);
		Image image = Image.createImage(e, readPos, len);
		readPos += len;
		return image;
	}

	static byte readByte(byte[] e) {
		return e[readPos++];
	}

	/** Last loading step: the images are made, so the pack's bytes go. */
	static void finishLoading() {
		packEntries = null;
		System.gc();
	}

	/** Frees what the loader made; the visited mark is read again for the menu. */
	static void closeIgp() {
		textData = null;
		textOffsets = null;
		glyphMetrics = null;
		fontImages = null;
		commonImages = null;
		pageImages = null;
		listIcons = null;
		promoImage = null;
		newMark = -1;
		System.gc();
	}

	/** True while the screen has never been opened: its record store is missing or empty. */
	static boolean isNew() {
		if (newMark < 0) {
			newMark = 1;
			try {
				// The false argument means the store is not created here; a missing store throws,
				// and the mark stays 1.
				RecordStore rs = RecordStore.openRecordStore(storeName, false);
				if (rs.getNumRecords() > 0) newMark = 0;
				rs.closeRecordStore();
			} catch (Exception e) {}
		}
		return newMark == 1;
	}

	/** False for a missing or blank value; "NO" (a listed page without a link) only with acceptNo. */
	static boolean checkUrl(String url, boolean acceptNo) {
		if (url == null || url.trim().length() == 0) return false;
		// The check trims the value and ignores case, so " no " also counts as no link.
		return acceptNo || !url.trim().toUpperCase().equals("NO");
	}

	/** Percent-encodes everything but letters, digits and "-_.~" (characters taken as Latin-1). */
	static String urlEncode(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.~".indexOf(c) >= 0)
				sb.append(c);
			else
				sb.append('%').append("0123456789ABCDEF".charAt(c >> 4 & 15)).append("0123456789ABCDEF".charAt(c & 15));
		}
		return sb.toString();
	}

	/**
	 * The current page's view after a page change. Leaving the number page ends the gift mode and
	 * forgets the number.
	 */
	static void igpRefresh() {
		pageType = entryIds[currentPage];
		hasList = pageType >= 3 && pageType <= 5;
		listPage = hasList ? pageType - 3 : 0;
		listLength = hasList ? listCounts[listPage] : 0;
		listVisible = listLength < LIST_ROWS ? listLength : LIST_ROWS;
		// The hint shows on page 5 when the selected item has a link, and on the number page while
		// no number has been typed.
		showHint = pageType == 5 && checkUrl(listUrls[2][listIndex], false) || pageType == 8 && phoneNumber.length() == 0;
		if (pageType != 8) {
			giftMode = false;
			phoneNumber = "";
		}
		// The left key marks its page move so GameCanvas's shared paging code does not step forward too.
		pageChanged = false;
		errorTimer = 0;
	}

	/** Shows text errorTextId in a box for a while. */
	static void showInputError() {
		errorTimer = ERROR_FRAMES;
	}

	/** A progress bar while loading, then the current page with its arrows, list or text, hint and soft keys. */
	static void draw(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		tick++;
		if (igpState == 0) {
			// The pack's font may not be read yet, so the loading text uses the phone's font.
			g.setColor(0xffffff);
			g.setFont(Font.getDefaultFont());
			if (loadingText != null) g.drawString(loadingText, 88, 96, Graphics.BOTTOM | Graphics.HCENTER);
			g.drawRect(27, 102, 121, 7);
			// The bar width is 118 * (step + 1) / (steps + 1), and a step of -1 gives 0; e.g.
			// steps 9 and step 4 give 59.
			g.fillRect(29, 104, 118 * Math.max(igpLoadStep + 1, 0) / (igpLoadSteps + 1), 4);
			return;
		}
		if (igpState != 1) return;
		Image page = pageImages[pageType];
		g.drawImage(page != null ? page : commonImages[6], 0, 0, Graphics.TOP | Graphics.LEFT);
		int y = 32;
		if (pageType == 6 && promoImage != null) {
			g.drawImage(promoImage, 88, y, Graphics.TOP | Graphics.HCENTER);
			y += promoImage.getHeight() + 4;
		}
		drawText(g, text(pageType), 88, 8, 1, 0);
		// Page arrows, nudged outwards every few frames; the number page does not page.
		if (entryCount > 1 && !giftMode) {
			// The nudge flips between 0 and 1 every 4 drawn frames.
			int nudge = tick >> 2 & 1;
			g.drawImage(commonImages[0], 2 - nudge, 96, Graphics.VCENTER | Graphics.LEFT);
			g.drawImage(commonImages[1], 174 + nudge, 96, Graphics.VCENTER | Graphics.RIGHT);
		}
		if (hasList) {
			for (int row = 0; row < listVisible; row++) {
				// listIndices maps the visible position to the item, which then indexes the icons
				// and texts.
				int i = listScroll + row, item = listIndices[listPage][i], rowY = LIST_Y + row * ROW_H;
				if (i == listIndex) {
					g.setColor(0xffffff);
					g.drawRect(20, rowY, 135, ROW_H - 3);
				}
				g.drawImage(listIcons[listPage][item], 26, rowY + (ROW_H - 2) / 2, Graphics.VCENTER | Graphics.LEFT);
				drawText(g, text(listTextIds[listPage][item]), 40, rowY + (ROW_H - 2 - lineHeight()) / 2 + 1, 0,
					i == listIndex ? 1 : 0);
			}
			if (listScroll > 0) g.drawImage(commonImages[2], 88, LIST_Y - 2, Graphics.BOTTOM | Graphics.HCENTER);
			if (listScroll + listVisible < listLength)
				g.drawImage(commonImages[3], 88, LIST_Y + listVisible * ROW_H, Graphics.TOP | Graphics.HCENTER);
		} else {
			drawWrapped(g, text(25 + pageType), y);
		}
		if (pageType == 8) {
			g.setColor(0xffffff);
			g.drawRect(20, 126, 135, lineHeight() + 5);
			int end = 24 + drawText(g, phoneNumber, 24, 129, 0, 0);
			// The cursor blinks on bit 2 of the frame count, at the end of the number.
			if ((tick & 4) != 0) g.fillRect(end, 129, 1, lineHeight() - 2);
		}
		if (showHint) drawText(g, text(pageType == 8 ? 23 : 22), 88, 166, 1, 0);
		// The error box counts down once per drawn frame.
		if (errorTimer > 0) {
			errorTimer--;
			g.setColor(0);
			g.fillRect(14, 84, 148, 30);
			g.setColor(0xffffff);
			g.drawRect(14, 84, 147, 29);
			g.drawImage(commonImages[5], 20, 99, Graphics.VCENTER | Graphics.LEFT);
			drawText(g, text(errorTextId), 96, 99 - lineHeight() / 2, 1, 1);
		}
		drawText(g, text(10), 2, 205 - lineHeight(), 0, 0);
		drawText(g, text(9), 174, 205 - lineHeight(), 2, 0);
	}

	/** String id of the pack's text: the bytes between its offset and the next one, as Latin-1. */
	private static String text(int id) {
		int start = textOffsets[id] & 0xffff;
		// Text id needs offset id + 1 as its end; the offsets are unsigned 16-bit values.
		char[] c = new char[(textOffsets[id + 1] & 0xffff) - start];
		for (int i = 0; i < c.length; i++) c[i] = (char) (textData[start + i] & 0xff);
		return new String(c);
	}

	private static int lineHeight() {
		return glyphMetrics['A'][2] + 3;
	}

	/**
	 * Draws s with the pack's font (metrics x, y, height, width in the font image) when g is set,
	 * left (align 0), centred (1) or right (2) of x, and returns its width.
	 */
	private static int drawText(Graphics g, String s, int x, int y, int align, int font) {
		// This first pass measures the text with g null; align 1 moves x back by half the width
		// and align 2 by the whole width.
		if (align != 0) x -= drawText(null, s, 0, 0, 0, 0) * align >> 1;
		int start = x;
		for (int i = 0; i < s.length(); i++) {
			byte[] m = glyphMetrics[s.charAt(i) & 0xff];
			// A space or a glyph of zero width only moves x on by spaceWidth.
			if (m[3] == 0 || s.charAt(i) == ' ') {
				x += spaceWidth;
				continue;
			}
			if (g != null) {
				// The clip keeps the glyph's cell while the whole font image is drawn shifted so
				// that cell lands at (x, y).
				g.setClip(x, y, m[3], m[2]);
				g.drawImage(fontImages[font], x - (m[0] & 0xff), y - (m[1] & 0xff), Graphics.TOP | Graphics.LEFT);
			}
			x += m[3] + 1;
		}
		// The clip is put back to the full 176x208 screen for the next drawing.
		if (g != null) g.setClip(0, 0, 176, 208);
		return x - start;
	}

	/** Centred lines of at most 152 pixels, broken between words, from y down. */
	private static void drawWrapped(Graphics g, String s, int y) {
		for (int start = 0; start < s.length(); y += lineHeight()) {
			int end = s.indexOf(' ', start + 1);
			if (end < 0) end = s.length();
			// A line takes words while they fit; one over-long word still gets its own line.
			for (int next; end < s.length(); end = next) {
				next = s.indexOf(' ', end + 1);
				if (next < 0) next = s.length();
				// The loop stops before the word that would pass 152 pixels.
				if (drawText(null, s.substring(start, next), 0, 0, 0, 0) > 152) break;
			}
			drawText(g, s.substring(start, end), 88, y, 1, 0);
			// The next line starts after the space.
			start = end + 1;
		}
	}
}
