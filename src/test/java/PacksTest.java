import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiSystem;

import org.junit.Test;

/**
 * Loads every resource pack (made by tools/MakePacks.java) through the game's own loaders and checks each entry a
 * screen reads: it is there, parses, and has the frames, animations or strings the code indexes. PNGs are decoded
 * with ImageIO, since MIDP images need a running emulator.
 */
public class PacksTest {
	// Sprites: pack, first and last entry, minimum frames (also modules), animations, steps per animation.
	private static final Object[][] SPRITES = {
		{"/d1", 0, 0, 1, 0, 0},                                                          // splash
		{"/d2", 13, 13, 1, 0, 0}, {"/d2", 15, 15, 24, 0, 0}, {"/d2", 16, 16, 18, 0, 0},  // title and menus
		{"/d2", 17, 17, 1, 0, 0}, {"/d2", 18, 18, 6, 0, 0}, {"/d2", 19, 19, 8, 0, 0}, {"/d2", 20, 21, 6, 0, 0},
		{"/d3", 16, 16, 4, 0, 0}, {"/d4", 0, 0, 28, 0, 0}, {"/d3", 28, 28, 8, 0, 0},
		{"/d2", 8, 8, 12, 0, 0}, {"/d3", 2, 6, 7, 1, 9}, {"/d3", 7, 7, 2, 0, 0}, {"/d3", 13, 13, 5, 0, 0}, // match
		{"/d3", 14, 14, 16, 0, 0}, {"/d3", 15, 15, 5, 0, 0}, {"/d3", 17, 17, 9, 0, 0}, {"/d3", 20, 20, 4, 0, 0},
		{"/d3", 21, 21, 16, 0, 0}, {"/d3", 22, 22, 28, 0, 0}, {"/d3", 23, 23, 9, 0, 0}, {"/d3", 25, 25, 5, 0, 0},
		{"/d3", 26, 26, 58, 0, 0}, {"/d3", 27, 27, 4, 0, 0},
		{"/d4", 1, 1, 14, 0, 0}, {"/d4", 8, 11, 1, 0, 0}, {"/d4", 12, 12, 4, 0, 0},     // store and boards
		{"/d3", 18, 19, 64, 32, 16}, {"/d3", 24, 24, 64, 32, 16},                        // actors: room for
		{"/d5", 0, 9, 64, 32, 16}, {"/m", 0, 8, 64, 32, 16}};                            // their classes
	// Fonts (the 256-byte symbol map is the entry before), text tables (pack, chunk entry, table, size), PNGs.
	private static final Object[][] FONTS = {{"/d2", 5}, {"/d2", 7}, {"/d2", 10}, {"/d2", 12}};
	private static final Object[][] TEXTS = {{"/d2", 0, 0, 292}, {"/d2", 2, 3, 39}, {"/d3", 0, 1, 57},
		{"/d4", 13, 2, 143}};
	private static final Object[][] PNGS = {{"/d2", 14}, {"/d3", 29}, {"/d4", 2}, {"/d4", 3}, {"/d4", 4}, {"/d4", 5},
		{"/d4", 6}, {"/d4", 7}};

	@Test
	public void everyEntryAScreenReadsIsThereAndParses() throws Exception {
		// The loaders open packs through GloftBVB.midlet: a plain instance does when the game is not running.
		boolean ownMidlet = GloftBVB.midlet == null;
		if(ownMidlet) GloftBVB.midlet = new GloftBVB();
		try {
			for(Object[] s : SPRITES)
				for(int i = (Integer) s[1]; i <= (Integer) s[2]; i++)
					checkSprite(s[0] + " " + i, sprite((String) s[0], i), (Integer) s[3], (Integer) s[4],
							(Integer) s[5]);
			// The menu caches page 1 of its background; the sparks drop their pixels, so they must have one page.
			assertTrue(sprite("/d2", 13).pageCount >= 2 && sprite("/d3", 15).pageCount == 1);
			for(Object[] f : FONTS) {
				BitmapFont font = sprite((String) f[0], (Integer) f[1]);
				checkSprite(f[0] + " " + f[1], font, 2, 0, 0);
				byte[] symbols = entry((String) f[0], (Integer) f[1] - 1);
				assertEquals(f[0] + " symbol map", 256, symbols.length);
				for(byte b : symbols) assertTrue(f[0] + " symbol map", (b & 255) < (font.parts[0] & 255));
			}
			for(Object[] t : TEXTS) {
				call("loadResource", t[0], true);
				call("loadStrings", t[2], entry(null, (Integer) t[1]), entry(null, (Integer) t[1] + 1));
				String[] table = GameCanvas.textTable[(Integer) t[2]];
				assertTrue(t[0] + " text table " + t[2], table.length >= (Integer) t[3]);
				for(String s : table) assertTrue(s, s.indexOf('\1') < 0 && s.indexOf('\2') < 0 && s.indexOf('\n') < 0);
			}
			String[] texts0 = GameCanvas.textTable[0];              // About's version marker; titles split at a space
			assertTrue(GameCanvas.textTable[3][29].indexOf("X.X.X") >= 0 && texts0[170].indexOf(' ') > 0
					&& texts0[172].indexOf(' ') > 0);
			for(Object[] p : PNGS)
				assertNotNull(p[0] + " " + p[1], ImageIO.read(new ByteArrayInputStream(entry((String) p[0],
						(Integer) p[1]))));
			for(int i = 0; i < 27; i++) {
				byte[] sound = entry("/s1", i);
				if(i < 15) assertNotNull("/s1 " + i, MidiSystem.getSequence(new ByteArrayInputStream(sound)));
				else assertEquals("/s1 " + i, "#!AMR\n", new String(sound, 0, 6, "ISO-8859-1"));
			}
			checkIgp();
		} finally {
			call("closeResource");
			if(ownMidlet) GloftBVB.midlet = null;
		}
	}

	// The "more games" pack through AppConfig's reader: its texts, the font with palette and metrics, 21 images.
	private static void checkIgp() throws Exception {
		AppConfig.openPack("/dataIGP", true);
		byte[] texts = AppConfig.readPackEntry(0, false);
		AppConfig.readPos = 2;
		AppConfig.readPos = AppConfig.readInt(texts) + 6;       // past S, textLength, the text and S
		assertTrue("IGP texts", AppConfig.readInt(texts) > 40);
		byte[] font = AppConfig.readPackEntry(1, false);
		AppConfig.readPos = 0;
		int length = AppConfig.readInt(font);
		assertTrue("IGP font palette", new String(font, 2, length, "ISO-8859-1").indexOf("PLTE") > 0);
		assertNotNull(ImageIO.read(new ByteArrayInputStream(font, 2, length)));
		AppConfig.readPos += length;
		assertEquals("IGP font metrics", 5 * 95, AppConfig.readInt(font));
		int[] images = {8, 1, 1, 1, 3, 3, 2, 2};
		for(int i = 0; i < images.length; i++) {
			byte[] e = AppConfig.readPackEntry(2 + i, false);
			for(int k = AppConfig.readPos = 0; k < images[i]; k++, AppConfig.readPos += length) {
				length = AppConfig.readInt(e);
				assertNotNull("IGP " + (2 + i), ImageIO.read(new ByteArrayInputStream(e, AppConfig.readPos, length)));
			}
		}
		AppConfig.finishLoading();
	}

	private static void checkSprite(String name, BitmapFont s, int frames, int anims, int steps) {
		assertTrue(name + " frames", s.glyphCount >= frames && s.parts != null && s.parts.length >= frames);
		assertTrue(name + " pixels", s.pixels != null && s.pageCount > 0);
		for(int m = 0; m < s.glyphCount; m++)
			assertTrue(name + " module size", (s.glyphWidths[m] & 255) * (s.glyphHeights[m] & 255) <= 8192);
		for(byte m : s.partGlyphs) assertTrue(name + " part", (m & 255) < s.glyphCount);
		for(int a = 0; a < anims; a++) {
			assertTrue(name + " animation " + a, s.kernings.length > a && (s.kernings[a] & 255) >= steps);
			for(int k = 0; k < steps; k++)
				assertTrue(name + " animation frame", (s.frameChars[s.characters[a] + k] & 255) < s.parts.length);
		}
		for(int p = 0; p < s.pageCount; p++) s.cacheGlyphs(p, 0, -1, -1);  // decodes every module with page p
	}

	private static BitmapFont sprite(String pack, int index) throws Exception {
		return (BitmapFont) call("loadSprite", pack, false, index, true);
	}

	// Entry of the given pack, or of the open one when pack is null.
	private static byte[] entry(String pack, int index) throws Exception {
		if(pack != null) call("loadResource", pack, true);
		byte[] data = (byte[]) call("readResource", index, null);
		assertNotNull(pack + " " + index, data);
		return data;
	}

	private static Object call(String name, Object... args) throws Exception {
		for(Method m : GameCanvas.class.getDeclaredMethods())
			if(m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		throw new NoSuchMethodException(name);
	}
}
