import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the game's resource packs d1, d2, d3, d4, d5, m, s1 and dataIGP into the directory given as the only
 * argument:  java tools/MakePacks.java src/main/resources
 *
 * Everything in them is a placeholder. The art is plain boxes: every sprite module and every PNG is one flat
 * colour, sized so that each screen's layout shows. Texts read "tN.i" (table N, index i), and the sounds are
 * silent: MIDI files with no notes and AMR files with no speech. The formats are exactly those the game's readers take (GameCanvas.loadResource, loadSprite,
 * loadStrings, preloadAudio, and AppConfig for dataIGP); the entry numbers follow GameCanvas's load calls.
 */
public class MakePacks {
	// 12-bit RGB colours. A sprite's page p takes the colour p places after its own in COLOURS.
	static final int WHITE = 0xFFF, YELLOW = 0xFE3, ORANGE = 0xF82, GREEN = 0x3C4, TEAL = 0x2BB, PINK = 0xE6B,
			BLUE = 0x36E, GREY = 0x999, RED = 0xE33, PURPLE = 0x95D, BROWN = 0x963, SAND = 0xEC8, NAVY = 0x348;
	/**
	 * NAVY is not listed, so indexOf gives 0 for it. A NAVY sprite's pages after page 0 therefore
	 * count from WHITE.
	 */
	static final int[] COLOURS = {WHITE, YELLOW, ORANGE, GREEN, TEAL, PINK, BLUE, GREY, RED, PURPLE, BROWN, SAND};

	public static void main(String[] args) throws IOException {
		File dir = new File(args[0]);
		dir.mkdirs();
		// The offset is minus half the 120x48 size, which centres the box on the draw point.
		write(dir, "d1", box(4, 120, 48, -60, -24, ORANGE));                  // 0 splash logo, centred
		write(dir, "d2",
				strings(0, 300), strings(3, 40),                              // 0,1 table 0; 2,3 table 3
				new byte[256], font(5, 8, 11, WHITE),                         // 4,5 textFont, pages 0..10
				new byte[256], font(6, 10, 9, YELLOW),                        // 6,7 headerFont
				box(64, 10, 14, 0, 0, YELLOW),                                // 8 big digits (modules = values)
				new byte[256], font(5, 8, 1, GREEN),                          // 9,10 bulletSprite
				new byte[256], font(5, 8, 3, TEAL),                           // 11,12 coinSprite
				sprite(4, 176, 208, 0, 0, BLUE, 2, 8, 4),                     // 13 menu background, cached page 1
				png(21, 7, YELLOW),                                           // 14 menu hint
				box(32, 30, 40, -15, -10, PINK),                              // 15 character icons and portraits
				box(32, 8, 8, -4, -4, YELLOW),                                // 16 cursors and arrows (cached)
				box(16, 40, 60, 0, 0, SAND),                                  // 17 portrait back layer
				box(16, 32, 24, 4, 30, PURPLE),                               // 18 portrait outfit layer
				box(16, 32, 20, 4, 4, BROWN),                                 // 19 portrait hair layer
				box(8, 8, 8, 0, 0, GREEN),                                    // 20 bar pieces
				box(8, 12, 8, -6, -6, WHITE));                                // 21 soft key marks
		write(dir, "d3",
				strings(1, 64),                                               // 0,1 table 1
				scenery(GREEN), scenery(TEAL), scenery(BROWN), scenery(PINK), // 2..6 stage scenery
				scenery(PURPLE),
				sprite(4, 410, 190, 0, -190, SAND, 5, 8, 4),                  // 7 court strip, page = stage
				box(8, 8, 8, 0, 0, GREY), box(8, 8, 8, 0, 0, GREY),           // 8..12 not read by the game
				box(8, 8, 8, 0, 0, GREY), box(8, 8, 8, 0, 0, GREY), box(8, 8, 8, 0, 0, GREY),
				box(8, 80, 40, 250, -100, ORANGE),                            // 13 stage landmark on the strip
				box(32, 12, 12, -6, -6, RED),                                 // 14 side indicator (cached)
				box(8, 8, 8, 0, 0, WHITE),                                    // 15 sparks, drawn into 8x8 buffers
				box(8, 34, 40, 0, 0, TEAL),                                   // 16 stage pictures
				box(16, 16, 8, -8, -4, ORANGE),                               // 17 training HUD
				actor(RED), actor(BLUE),                                      // 18, 19 effectSprites[0], [4]
				box(8, 24, 10, -12, 0, NAVY),                                 // 20 score panel
				box(64, 7, 9, 0, 0, WHITE),                                   // 21 score digits (modules = values)
				box(32, 8, 16, 0, 0, GREEN),                                  // 22 serve meter (cached)
				sprite(64, 8, 8, -4, -4, YELLOW, 1, 32, 16),                  // 23 markers (cached, animated)
				actor(GREEN),                                                 // 24 effectSprites[6]
				box(8, 4, 4, -2, -2, RED),                                    // 25 radar dots (cached)
				box(64, 12, 6, -6, -3, NAVY),                                 // 26 shadows (cached)
				box(4, 8, 8, -4, -4, ORANGE),                                 // 27 side arrows
				sprite(8, 24, 20, -12, -10, TEAL, 2, 8, 4),                   // 28 map buttons, 2 pages
				png(366, 60, TEAL));                                          // 29 map strip, wraps at 366
		write(dir, "d4",
				box(32, 8, 8, 0, 0, GREY),                                    // 0 frames, panel corners (cached)
				box(16, 30, 30, 0, 0, ORANGE),                                // 1 store items
				png(24, 24, RED),                                             // 2 store overlay
				png(164, 154, GREEN), png(164, 154, TEAL), png(164, 154, BLUE), // 3..7 store backgrounds
				png(164, 154, PURPLE), png(164, 154, BROWN),
				box(8, 24, 24, 0, 0, PINK),                                   // 8 board base
				box(16, 24, 24, 0, 0, BLUE),                                  // 9 board icon
				box(16, 24, 24, 0, 0, YELLOW),                                // 10 board banner
				box(4, 24, 12, -12, -6, RED),                                 // 11
				box(8, 16, 8, -8, -4, WHITE),                                 // 12 board arrows
				strings(2, 150));                                             // 13,14 table 2
		write(dir, "d5", actor(RED), actor(BLUE), actor(GREEN), actor(YELLOW), actor(PINK), actor(TEAL), // outfits
				actor(ORANGE), actor(PURPLE), actor(BROWN), actor(GREY));     // 6..9 player styles
		write(dir, "m", actor(WHITE), actor(GREEN), actor(PINK), actor(BLUE), actor(RED), // training 0..4
				actor(ORANGE), actor(PURPLE), actor(BROWN), actor(GREY));     // 5..8 training opponents
		byte[][] sounds = new byte[27][];
		for(int i = 0; i < 27; i++) {
			// 0..14 MIDI: header and one track holding only end-of-track. 15..26 AMR: header, a NO_DATA frame.
			sounds[i] = i < 15 ? bytes("MThd", 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60, "MTrk", 0, 0, 0, 4, 0, 0xFF, 0x2F, 0)
					: bytes("#!AMR\n", 0x7C);
		}
		write(dir, "s1", (Object) sounds);
		write(dir, "dataIGP", igp());
	}

	/** A pack: u16 LE count (entries + 1), count u32 LE offsets from the data start, then the entries. */
	static void write(File dir, String name, Object... items) throws IOException {
		List<byte[]> entries = new ArrayList<byte[]>();
		for(Object item : items) {
			// A byte[][] item adds each of its arrays as an entry of its own: a text table gives
			// two entries, the sounds 27.
			entries.addAll(item instanceof byte[][] ? Arrays.asList((byte[][]) item) : Arrays.asList((byte[]) item));
		}
		Out head = new Out(), data = new Out();
		head.u16(entries.size() + 1);
		// Offsets are entry ends after a leading 0, so entry i spans off[i] .. off[i + 1]. Entries
		// of 10 and 5 bytes give count 3 and offsets 0, 10, 15.
		head.u32(0);
		for(byte[] e : entries) {
			data.put(e);
			head.u32(data.size());
		}
		FileOutputStream file = new FileOutputStream(new File(dir, name));
		head.writeTo(file);
		data.writeTo(file);
		file.close();
	}

	/** Text table k for loadStrings: a chunk of 0-terminated strings, and u16 count + u16 end offsets. */
	static byte[][] strings(int table, int count) {
		Out chunk = new Out(), ends = new Out();
		// A count, then each string's end offset including its 0 terminator: "t1.0" ends at 5,
		// "t1.1" at 10.
		ends.u16(count);
		for(int i = 0; i < count; i++) {
			String s = "t" + table + "." + i;
			if(table == 0 && i >= 170 && i <= 174) {
				s = "t0 " + i;                                  // titles; 170 and 172 are split at a space
			} else if(table == 3 && i == 29) {
				s += " X.X.X";                                  // About: X.X.X becomes the MIDlet version
			} else if(table == 2 && i >= 112 && i <= 129) {
				s += " %b %n";                                  // level intros: stage title, player name
			} else if(table == 2 && i <= 35) {
				s += " %n";                                     // board messages: player name
			}
			chunk.put(bytes(s, 0));
			ends.u16(chunk.size());
		}
		return new byte[][] {chunk.toByteArray(), ends.toByteArray()};
	}

	/** Frames of one box each, one page, 8 animations of 4 steps. */
	static byte[] box(int frames, int w, int h, int x, int y, int rgb) {
		return sprite(frames, w, h, x, y, rgb, 1, 8, 4);
	}

	/** Scenery of a stage, drawn bottom-left at the foot of the 410x190 court strip; anim 0 has 16 steps. */
	static byte[] scenery(int rgb) {
		return sprite(16, 120, 40, 0, -40, rgb, 1, 8, 16);
	}

	/** A player, opponent or effect sprite, with room for the actor classes: 64 frames, 32 anims x 16 steps. */
	static byte[] actor(int rgb) {
		return sprite(64, 16, 32, -8, -32, rgb, 1, 32, 16);
	}

	/**
	 * A font. Text characters are the parts of frame 0 and the symbol map (256 zero bytes, the entry before the
	 * font) sends every character to part 0: a w x h box at x 1, so text is a row of boxes 1 pixel apart.
	 * Module 1 is there because drawLayoutLines reads its height.
	 */
	static byte[] font(int w, int h, int pages, int rgb) {
		return sprite(2, w, h, 1, 0, rgb, pages, 0, 0);
	}

	/**
	 * A sprite entry as GameCanvas.loadSprite parses it. Frame f is a w x h box with its top-left at (x, y) from
	 * the draw point, tiled from module f (a module is at most 255 px a side and 8192 px, BitmapFont's decode
	 * buffer), so drawChar(f) and drawGlyph(f) both work. Each page is a palette of 4 shades of one colour and
	 * module f uses shade f % 4. Animation a has `steps` steps of one tick showing frame (40 + a) % frames: the
	 * match's win pose draws the frame of its animation step minus 40.
	 */
	static byte[] sprite(int frames, int w, int h, int x, int y, int rgb, int pages, int anims, int steps) {
		// The box is split into tiles no more than 255 a side and 8192 px in all. The 410x190
		// court strip gives nx 2, tw 205, th 39 and ny 5, so 10 tiles.
		int nx = (w + 254) / 255, tw = (w + nx - 1) / nx, th = Math.min(Math.min(h, 255), 8192 / tw);
		int ny = (h + th - 1) / th, tiles = nx * ny;
		Out out = new Out();
		out.u16(0);
		out.u32(0x01000400);                                    // palettes and pixels follow; s16 part offsets
		out.u16(frames);
		for(int f = 0; f < frames; f++) {
			// Module sizes are written as one byte each, hence the 255 limit.
			out.put(tw, th);
		}
		out.u16(frames * tiles);
		for(int f = 0; f < frames * tiles; f++) {
			int i = f % tiles % nx, j = f % tiles / nx;         // (module, x, y, flags)
			out.put(f / tiles);
			// The last column and row are pulled back to end at w and h, so they overlap rather
			// than pass the box: a height of 190 in tiles of 39 puts row 4 at 151, not 156.
			// Negative offsets go out in 16-bit two's complement.
			out.u16(x + Math.min(i * tw, w - tw));
			out.u16(y + Math.min(j * th, h - th));
			out.put(0);
		}
		out.u16(frames);
		for(int f = 0; f < frames; f++) {
			// The part count is written as one byte, so a frame may hold at most 255 tiles.
			out.put(tiles, 0);
			out.u16(f * tiles);
		}
		out.put(new byte[frames * 4]);                          // frame rectangles, skipped by the reader
		out.u16(anims * steps);
		for(int i = 0; i < anims * steps; i++) {
			// Animation a shows frame (40 + a) % frames: in a 64-frame actor, anim 0 shows frame
			// 40 and anim 31 shows frame 7.
			out.put((40 + i / steps) % frames, 1, 0, 0, 0);     // (frame, ticks, x, y, flags)
		}
		out.u16(anims);
		for(int a = 0; a < anims; a++) {
			out.put(steps, 0);
			out.u16(a * steps);
		}
		out.u16(0x4444);                                        // colours are u16 ARGB 4444
		out.put(pages, 4);
		for(int p = 0; p < pages; p++) {
			// For example BLUE (index 6) gives GREY on page 1 and RED on page 2. The index wraps
			// after SAND.
			int c = p == 0 ? rgb : COLOURS[(indexOf(rgb) + p) % COLOURS.length];
			for(int k = 5; k > 1; k--) {                        // shades keep 5/5, 4/5, 3/5, 2/5 of each channel
				// At 4/5, ORANGE 0xF82 gives 0xFC61, since 15*4/5 = 12, 8*4/5 = 6 and 2*4/5 = 1.
				// Alpha is always F.
				out.u16(0xF000 | (c >> 8) * k / 5 << 8 | (c >> 4 & 15) * k / 5 << 4 | (c & 15) * k / 5);
			}
		}
		out.u16(0x64F0);                                        // RLE0: a byte is (run - 1) << 2 | colour
		for(int f = 0; f < frames; f++) {
			// One byte per run of up to 64 pixels. A 5x8 module is one byte (39 << 2 | shade); 100
			// pixels take two, with runs of 64 and 36.
			out.u16((tw * th + 63) / 64);
			for(int n = tw * th; n > 0; n -= 64) {
				out.put(Math.min(n, 64) - 1 << 2 | f % 4);
			}
		}
		return out.toByteArray();
	}

	static int indexOf(int rgb) {
		for(int i = 0; i < COLOURS.length; i++) {
			if(COLOURS[i] == rgb) {
				return i;
			}
		}
		// A colour not in COLOURS counts as index 0, WHITE.
		return 0;
	}

	/** A PNG of one colour. */
	static byte[] png(int w, int h, int rgb) {
		// Every pixel is index 0, the only palette entry. Multiplying by 17 widens 4 bits to 8, so
		// F gives 255.
		return png(w, h, new byte[w * h], bytes((rgb >> 8) * 17, (rgb >> 4 & 15) * 17, (rgb & 15) * 17), null);
	}

	/** An 8-bit indexed PNG: palette holds r,g,b per colour, alpha (if not null) goes into a tRNS chunk. */
	static byte[] png(int w, int h, byte[] pixels, byte[] palette, byte[] alpha) {
		Out out = new Out();
		out.put(bytes(0x89, "PNG\r\n", 0x1A, "\n"));
		// Width and height are big-endian and below 65536; bit depth 8, colour type 3 (indexed),
		// no interlace.
		chunk(out, "IHDR", bytes(0, 0, w >> 8, w, 0, 0, h >> 8, h, 8, 3, 0, 0, 0));
		chunk(out, "PLTE", palette);
		if(alpha != null) {
			chunk(out, "tRNS", alpha);
		}
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		try {
			// DeflaterOutputStream writes the zlib stream (header, data, Adler-32) that IDAT
			// holds.
			DeflaterOutputStream z = new DeflaterOutputStream(idat);
			for(int row = 0; row < h; row++) {
				z.write(0);                                     // row filter: none
				z.write(pixels, row * w, w);
			}
			z.close();
		} catch(IOException e) {
			throw new RuntimeException(e);
		}
		chunk(out, "IDAT", idat.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void chunk(Out out, String type, byte[] data) {
		byte[] typed = bytes(type, data);
		CRC32 crc = new CRC32();
		// The CRC covers type and data but not the length. Length and CRC are big-endian, unlike
		// the packs.
		crc.update(typed);
		out.u32be(data.length);
		out.put(typed);
		out.u32be((int) crc.getValue());
	}

	/*
	 * dataIGP, the "more games" pack, read by AppConfig (openPack, readPackEntry, readInt, readImage, readByte)
	 * for GameCanvas's screen 46. Same container as the other packs, entries 0..9. readInt is a u16 LE,
	 * readImage a readInt length then a PNG, readByte one byte. Every PNG is 8-bit indexed with a PLTE chunk.
	 * 0: u16 S (skipped), u16 textLength, the S strings back to back without terminators, u16 S (skipped),
	 *    u16 S + 1, then S u16 start offsets; string i is text[off[i] .. off[i + 1]), the last ending at
	 *    textLength. S = 40: "igp.0" .. "igp.39".
	 * 1: font image, then u16 5 * 95 and 95 records (char, x, y, height, width) for chars 32..126, each a 5x7
	 *    box in a 6x8 cell, 16 cells a row. Colour 0 is the glyphs (the game makes a red copy by patching it),
	 *    colour 1 is transparent.
	 * 2: 8 images: commonImages 0..5 16x16, 6 176x208 (the page image of pages 3..7), 7 8x8 (last arrow).
	 * 3, 4, 5: page images 0, 1, 2, 176x208.   6, 7: 3 arrows each, 8x8.   8: 2 arrows, 8x8.
	 * 9: page image 6 (176x208), then the promotion image (32x32).
	 */
	static Object[] igp() {
		Out text = new Out(), starts = new Out(), e0 = new Out();
		for(int i = 0; i < 40; i++) {
			// Each start is taken before its string, so the last string ends at textLength. igp.0
			// .. igp.9 start at 0, 5, .., 45, and igp.10 at 50.
			starts.u16(text.size());
			text.put(bytes("igp." + i));
		}
		e0.u16(40);
		e0.u16(text.size());
		e0.put(text.toByteArray());
		e0.u16(40);
		e0.u16(41);
		e0.put(starts.toByteArray());

		// 16 cells of 6 px across by 6 rows of 8 px gives 96 cells for the 95 characters. Every
		// pixel starts as colour 1, transparent.
		byte[] atlas = new byte[96 * 48];
		Arrays.fill(atlas, (byte) 1);
		Out e1 = new Out(), metrics = new Out();
		metrics.u16(5 * 95);
		for(int c = 32; c < 127; c++) {
			int cx = (c - 32) % 16 * 6, cy = (c - 32) / 16 * 8;
			for(int p = 0; p < 35; p++) {
				// A 5x7 glyph of colour 0 sits at the cell's top-left; pixel p is row p / 5,
				// column p % 5.
				atlas[(cy + p / 5) * 96 + cx + p % 5] = 0;
			}
			// Each field is one byte. The space gets width 3 though its box is drawn 5 wide.
			metrics.put(c, cx, cy, 7, c == 32 ? 3 : 5);
		}
		// Colour 0 is white and colour 1 black; tRNS makes 0 opaque and 1 fully transparent.
		image(e1, png(96, 48, atlas, bytes(255, 255, 255, 0, 0, 0), bytes(255, 0)));
		e1.put(metrics.toByteArray());

		Out e2 = new Out();
		for(int i = 0; i < 6; i++) {
			// commonImages 0..5 take YELLOW through BLUE.
			image(e2, png(16, 16, COLOURS[i + 1]));
		}
		image(e2, png(176, 208, NAVY));
		image(e2, png(8, 8, YELLOW));
		return new Object[] {e0.toByteArray(), e1.toByteArray(), e2.toByteArray(),
				images(png(176, 208, BLUE)), images(png(176, 208, TEAL)), images(png(176, 208, PURPLE)),
				images(png(8, 8, WHITE), png(8, 8, WHITE), png(8, 8, WHITE)),
				images(png(8, 8, ORANGE), png(8, 8, ORANGE), png(8, 8, ORANGE)),
				images(png(8, 8, GREEN), png(8, 8, GREEN)),
				images(png(176, 208, BROWN), png(32, 32, RED))};
	}

	static byte[] images(byte[]... pngs) {
		Out out = new Out();
		for(byte[] p : pngs) {
			image(out, p);
		}
		return out.toByteArray();
	}

	static void image(Out out, byte[] png) {
		// The length is a u16, so a PNG must stay below 65536 bytes.
		out.u16(png.length);
		out.put(png);
	}

	/** Bytes from ints (low 8 bits), strings (one byte a char) and byte arrays, in order. */
	static byte[] bytes(Object... parts) {
		Out out = new Out();
		for(Object part : parts) {
			if(part instanceof Integer) {
				// write keeps only the low 8 bits, so 0x89 or 0xFF go out as one byte.
				out.write((Integer) part);
			} else {
				// getBytes uses the platform charset; every string here is ASCII, so one byte a
				// char.
				out.put(part instanceof String ? ((String) part).getBytes() : (byte[]) part);
			}
		}
		return out.toByteArray();
	}

	/** Little-endian writer. */
	static class Out extends ByteArrayOutputStream {
		void put(int... values) {
			for(int v : values) {
				write(v);
			}
		}

		void put(byte[] b) {
			write(b, 0, b.length);
		}

		void u16(int v) {
			// Low byte first; negative values go out in two's complement, e.g. -190 as 0x42 0xFF.
			put(v, v >> 8);
		}

		void u32(int v) {
			put(v, v >> 8, v >> 16, v >> 24);
		}

		void u32be(int v) {
			put(v >> 24, v >> 16, v >> 8, v);
		}
	}
}
