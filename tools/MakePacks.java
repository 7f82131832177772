import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the game's resource packs d1, d2, d3, d4, d5, m, s1 and dataIGP into the directory given as the only
 * argument: java tools/MakePacks.java src/main/resources
 *
 * Everything here is placeholder content. The art is plain boxes: every sprite module and every PNG is one flat
 * colour, sized so that the screen layout shows. Texts are "tN.i" (table N, index i), the music is silent MIDI.
 * The formats are exactly those of GameCanvas.loadResource / loadSprite / loadStrings / preloadAudio and of the
 * "more games" loader; the entry numbers follow the load calls in GameCanvas.
 */
public class MakePacks
{
	// 12-bit RGB base colours
	static final int RED = 0xE33, ORANGE = 0xF82, YELLOW = 0xFE3, GREEN = 0x3C4, TEAL = 0x2BB, BLUE = 0x36E,
			PURPLE = 0x95D, PINK = 0xE6B, BROWN = 0x963, GREY = 0x999, WHITE = 0xFFF, SAND = 0xEC8, NAVY = 0x348;
	static final int[] COLOURS = {WHITE, YELLOW, ORANGE, GREEN, TEAL, PINK, BLUE, GREY, RED, PURPLE, BROWN, SAND};

	public static void main(String[] args) throws IOException
	{
		File dir = new File(args[0]);
		dir.mkdirs();
		write(dir, "d1", box(4, 120, 48, -60, -24, ORANGE));                     // 0 splash logo, centred
		write(dir, "d2",
				strings(0, 300),                                                 // 0,1 text table 0
				strings(3, 40),                                                  // 2,3 text table 3
				new byte[256], font(5, 8, 11, 0),                                // 4,5 textFont, pages 0..10
				new byte[256], font(6, 10, 9, 1),                                // 6,7 headerFont
				box(64, 10, 14, 0, 0, YELLOW),                                   // 8 big digits (modules = values)
				new byte[256], font(5, 8, 1, 3),                                 // 9,10 bulletSprite
				new byte[256], font(5, 8, 3, 4),                                 // 11,12 coinSprite
				sprite(4, 176, 208, 0, 0, BLUE, 2, 8, 4),                        // 13 menu background, cached page 1
				png(21, 7, YELLOW),                                              // 14 hint
				box(32, 30, 40, -15, -10, PINK),                                 // 15 characters: icons, portraits
				box(32, 8, 8, -4, -4, YELLOW),                                   // 16 cursors and arrows (cached)
				box(16, 40, 60, 0, 0, SAND),                                     // 17 portrait back layer
				box(16, 32, 24, 4, 30, PURPLE),                                  // 18 portrait outfit layer
				box(16, 32, 20, 4, 4, BROWN),                                    // 19 portrait hair layer
				box(8, 8, 8, 0, 0, GREEN),                                       // 20 bar pieces
				box(8, 12, 8, -6, -6, WHITE));                                   // 21 soft key marks
		write(dir, "d3",
				strings(1, 64),                                                  // 0,1 text table 1
				box(16, 120, 40, 0, -40, GREEN), box(16, 120, 40, 0, -40, TEAL), // 2..6 stage scenery, drawn on
				box(16, 120, 40, 0, -40, BROWN), box(16, 120, 40, 0, -40, PINK), //   the 410x190 court strip
				box(16, 120, 40, 0, -40, PURPLE),
				sprite(4, 410, 190, 0, -190, SAND, 5, 8, 4),                     // 7 court strip, page = stage
				box(8, 8, 8, 0, 0, GREY), box(8, 8, 8, 0, 0, GREY),              // 8..12 not read
				box(8, 8, 8, 0, 0, GREY), box(8, 8, 8, 0, 0, GREY), box(8, 8, 8, 0, 0, GREY),
				box(8, 80, 40, 250, -100, ORANGE),                               // 13 stage landmark on the strip
				box(32, 12, 12, -6, -6, RED),                                    // 14 side indicator (cached)
				box(8, 8, 8, 0, 0, WHITE),                                       // 15 sparks, into 8x8 buffers
				box(8, 34, 40, 0, 0, TEAL),                                      // 16 stage pictures
				box(16, 16, 8, -8, -4, ORANGE),                                  // 17 training HUD
				actor(RED), actor(BLUE),                                         // 18, 19 effectSprites[0], [4]
				box(8, 24, 10, -12, 0, NAVY),                                    // 20 score panel
				box(64, 7, 9, 0, 0, WHITE),                                      // 21 score digits (modules)
				box(32, 8, 16, 0, 0, GREEN),                                     // 22 serve meter (cached)
				sprite(64, 8, 8, -4, -4, YELLOW, 1, 32, 16),                     // 23 markers (cached)
				actor(GREEN),                                                    // 24 effectSprites[6]
				box(8, 4, 4, -2, -2, RED),                                       // 25 radar dots (cached)
				box(64, 12, 6, -6, -3, NAVY),                                    // 26 shadows (cached)
				box(4, 8, 8, -4, -4, ORANGE),                                    // 27 side arrows
				sprite(8, 24, 20, -12, -10, TEAL, 2, 8, 4),                      // 28 map buttons, 2 pages
				png(366, 60, TEAL));                                             // 29 map strip
		write(dir, "d4",
				box(32, 8, 8, 0, 0, GREY),                                       // 0 frames and corners (cached)
				box(16, 30, 30, 0, 0, ORANGE),                                   // 1 store items
				png(24, 24, RED),                                                // 2 store overlay
				png(164, 154, GREEN), png(164, 154, TEAL), png(164, 154, BLUE),  // 3..7 store backgrounds
				png(164, 154, PURPLE), png(164, 154, BROWN),
				box(8, 24, 24, 0, 0, PINK),                                      // 8 board base
				box(16, 24, 24, 0, 0, BLUE),                                     // 9 board icon
				box(16, 24, 24, 0, 0, YELLOW),                                   // 10 board banner
				box(4, 24, 12, -12, -6, RED),                                    // 11
				box(8, 16, 8, -8, -4, WHITE),                                    // 12 board arrows
				strings(2, 150));                                                // 13,14 text table 2
		write(dir, "d5", actor(RED), actor(BLUE), actor(GREEN), actor(YELLOW), actor(PINK), actor(TEAL),
				actor(ORANGE), actor(PURPLE), actor(BROWN), actor(GREY));        // 0..5 outfits, 6..9 styles
		write(dir, "m", actor(WHITE), actor(GREEN), actor(PINK), actor(BLUE), actor(RED),
				actor(ORANGE), actor(PURPLE), actor(BROWN), actor(GREY));        // training sprites 0..8
		Object[] sounds = new Object[27];
		for(int i = 0; i < 27; i++)
		{
			// 0..14 MIDI: header, one track holding only end-of-track. 15..26 AMR: header, one NO_DATA frame.
			sounds[i] = i < 15 ? bytes("MThd", 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60, "MTrk", 0, 0, 0, 4, 0, 0xFF, 0x2F, 0)
					: bytes("#!AMR\n", 0x7C);
		}
		write(dir, "s1", sounds);
		write(dir, "dataIGP", igp());
	}

	/** A pack: u16 LE count (entries + 1), count u32 LE offsets from the data start, then the entries. */
	static void write(File dir, String name, Object... items) throws IOException
	{
		List<byte[]> entries = new ArrayList<byte[]>();
		for(Object item : items)
		{
			if(item instanceof byte[][])
			{
				for(byte[] e : (byte[][]) item)
				{
					entries.add(e);
				}
			}
			else
			{
				entries.add((byte[]) item);
			}
		}
		Out out = new Out();
		out.u16(entries.size() + 1);
		int offset = 0;
		out.u32(0);
		for(byte[] e : entries)
		{
			out.u32(offset += e.length);
		}
		for(byte[] e : entries)
		{
			out.write(e, 0, e.length);
		}
		FileOutputStream file = new FileOutputStream(new File(dir, name));
		out.writeTo(file);
		file.close();
	}

	/** Text table k: a chunk of 0-terminated strings and a table of u16 end offsets (loadStrings). */
	static byte[][] strings(int table, int count)
	{
		Out chunk = new Out(), ends = new Out();
		ends.u16(count);
		for(int i = 0; i < count; i++)
		{
			String s = "t" + table + "." + i;
			if(table == 0 && i >= 170 && i <= 174)
			{
				s = "t0 " + i;                              // titles 170, 172 are split at their space
			}
			else if(table == 3 && i == 29)
			{
				s = "t3.29 X.X.X";                          // About: X.X.X becomes the MIDlet version
			}
			else if(table == 2 && i >= 112 && i <= 129)
			{
				s += " %b %n";                              // level intros: stage title, player name
			}
			else if(table == 2 && i <= 35)
			{
				s += " %n";                                 // board messages: player name
			}
			chunk.write(s.getBytes(), 0, s.length());
			chunk.write(0);
			ends.u16(chunk.size());
		}
		return new byte[][] {chunk.toByteArray(), ends.toByteArray()};
	}

	/** Frames of one box each, one palette, 8 animations of 4 frames. */
	static byte[] box(int frames, int w, int h, int x, int y, int rgb)
	{
		return sprite(frames, w, h, x, y, rgb, 1, 8, 4);
	}

	/** A player, opponent or effect sprite: room for the actor classes (64 frames, 32 animations x 16). */
	static byte[] actor(int rgb)
	{
		return sprite(64, 16, 32, -8, -32, rgb, 1, 32, 16);
	}

	/**
	 * A font: text characters are the parts of frame 0, and the symbol map (256 zero bytes) sends every character
	 * to part 0, a w x h box at x 1, so each character is a box with one pixel between boxes. Module 1 exists
	 * because drawLayoutLines reads its height. Page p takes colour COLOURS[first + p].
	 */
	static byte[] font(int w, int h, int pages, int first)
	{
		return sprite(2, w, h, 1, 0, COLOURS[first], pages, 0, 0);
	}

	/**
	 * A sprite entry as GameCanvas.loadSprite parses it. Frame f is a w x h box with its top-left at (x, y) from
	 * the draw point, built from tiles of module f (modules must stay within 255 px a side and 8192 px, the
	 * decode buffer), so drawChar(f) and drawGlyph(f) both work. Pages: `pages` palettes of 4 shades, page p based
	 * on the colour after rgb in COLOURS; module f uses shade f % 4. Animation a has `steps` steps, each showing
	 * frame (40 + a) % frames for one tick (the fighters' win pose reads its frame minus 40 as a frame index).
	 */
	static byte[] sprite(int frames, int w, int h, int x, int y, int rgb, int pages, int anims, int steps)
	{
		int nx = (w + 254) / 255, tw = (w + nx - 1) / nx, th = Math.min(Math.min(h, 255), 8192 / tw);
		int ny = (h + th - 1) / th;
		Out out = new Out();
		out.u16(0);
		out.u32(0x01000400);                                // palettes and pixels follow; s16 part offsets
		out.u16(frames);
		for(int f = 0; f < frames; f++)
		{
			out.write(tw);
			out.write(th);
		}
		out.u16(frames * nx * ny);
		for(int f = 0; f < frames; f++)
		{
			for(int j = 0; j < ny; j++)
			{
				for(int i = 0; i < nx; i++)
				{
					out.write(f);
					out.u16(x + Math.min(i * tw, w - tw));
					out.u16(y + Math.min(j * th, h - th));
					out.write(0);
				}
			}
		}
		out.u16(frames);
		for(int f = 0; f < frames; f++)
		{
			out.write(nx * ny);
			out.write(0);
			out.u16(f * nx * ny);
		}
		out.write(new byte[frames * 4], 0, frames * 4); // frame rectangles, skipped by the reader
		out.u16(anims * steps);
		for(int i = 0; i < anims * steps; i++)
		{
			out.write((40 + i / steps) % frames);
			out.write(1);
			out.write(new byte[3], 0, 3);
		}
		out.u16(anims);
		for(int a = 0; a < anims; a++)
		{
			out.write(steps);
			out.write(0);
			out.u16(a * steps);
		}
		out.u16(0x4444);                                    // palette colours are u16 ARGB 4444
		out.write(pages);
		out.write(4);
		int base = indexOf(rgb);
		for(int p = 0; p < pages; p++)
		{
			int c = p == 0 ? rgb : COLOURS[(base + p) % COLOURS.length];
			for(int s = 0; s < 4; s++)
			{
				int k = 5 - s;                              // shade s keeps k/5 of each channel
				out.u16(0xF000 | (c >> 8) * k / 5 << 8 | (c >> 4 & 15) * k / 5 << 4 | (c & 15) * k / 5);
			}
		}
		out.u16(0x64F0);                                    // RLE0: byte = (run - 1) << 2 | colour index
		for(int f = 0; f < frames; f++)
		{
			int n = tw * th;
			out.u16((n + 63) / 64);
			for(; n > 0; n -= 64)
			{
				out.write(Math.min(n, 64) - 1 << 2 | f % 4);
			}
		}
		return out.toByteArray();
	}

	static int indexOf(int rgb)
	{
		for(int i = 0; i < COLOURS.length; i++)
		{
			if(COLOURS[i] == rgb)
			{
				return i;
			}
		}
		return 0;
	}

	/** A PNG of one colour: 8-bit indexed with a one-colour palette. */
	static byte[] png(int w, int h, int rgb)
	{
		int[] rgb24 = {(rgb >> 8) * 17, (rgb >> 4 & 15) * 17, (rgb & 15) * 17};
		return png(w, h, new byte[w * h], rgb24, null);
	}

	/** An indexed PNG; palette holds r,g,b per colour, alpha (if not null) goes into a tRNS chunk. */
	static byte[] png(int w, int h, byte[] pixels, int[] palette, int[] alpha)
	{
		try
		{
			Out out = new Out();
			out.write(bytes(0x89, "PNG\r\n", 0x1A, "\n"), 0, 8);
			chunk(out, "IHDR", bytes(0, 0, w >> 8, w, 0, 0, h >> 8, h, 8, 3, 0, 0, 0));
			chunk(out, "PLTE", ints(palette));
			if(alpha != null)
			{
				chunk(out, "tRNS", ints(alpha));
			}
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			DeflaterOutputStream z = new DeflaterOutputStream(raw);
			for(int row = 0; row < h; row++)
			{
				z.write(0);                                 // filter: none
				z.write(pixels, row * w, w);
			}
			z.close();
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	static void chunk(Out out, String type, byte[] data)
	{
		byte[] typed = bytes(type, data);
		CRC32 crc = new CRC32();
		crc.update(typed);
		out.u32be(data.length);
		out.write(typed, 0, typed.length);
		out.u32be((int) crc.getValue());
	}

	/*
	 * /dataIGP, the "more games" pack, read by AppConfig (readPackEntry / readInt / readImage / readByte) for
	 * GameCanvas state 46. Same container as the other packs, entries 0..9. readInt = u16 LE, readImage = readInt
	 * length + PNG, readByte = 1 byte. All PNGs are 8-bit indexed with PLTE.
	 * 0: u16 S (skipped), u16 textLength, the S strings back to back without terminators, u16 S (skipped),
	 *    u16 S + 1, S u16 start offsets (string i = text[off[i] .. off[i+1]), the last end being textLength).
	 *    S = 40, strings "igp.0".."igp.39".
	 * 1: font image (colour 0 = glyphs, which the game turns red for its second copy; colour 1 transparent), then
	 *    u16 5 * 95 and 95 records (char, x, y, h, w) for chars 32..126: a 5x7 box in a 6x8 cell, 16 per row.
	 * 2: 8 images: commonImages 0..5 16x16, 6 176x208 (page image of pages 3..7), 7 8x8 (last arrow).
	 * 3, 4, 5: page images 0, 1, 2, 176x208.  6, 7: 3 arrows 8x8 each.  8: 2 arrows 8x8.
	 * 9: page image 6 (176x208) and the promotion image (32x32).
	 */
	static Object[] igp()
	{
		Out text = new Out(), starts = new Out();
		for(int i = 0; i < 40; i++)
		{
			starts.u16(text.size());
			text.write(("igp." + i).getBytes(), 0, ("igp." + i).length());
		}
		Out e0 = new Out();
		e0.u16(40);
		e0.u16(text.size());
		e0.write(text.toByteArray(), 0, text.size());
		e0.u16(40);
		e0.u16(41);
		e0.write(starts.toByteArray(), 0, starts.size());

		byte[] atlas = new byte[96 * 48];
		java.util.Arrays.fill(atlas, (byte) 1);
		Out metrics = new Out();
		metrics.u16(5 * 95);
		for(int c = 32; c < 127; c++)
		{
			int cx = (c - 32) % 16 * 6, cy = (c - 32) / 16 * 8;
			for(int p = 0; p < 35; p++)
			{
				atlas[(cy + p / 5) * 96 + cx + p % 5] = 0;
			}
			metrics.write(bytes(c, cx, cy, 7, c == 32 ? 3 : 5), 0, 5);
		}
		Out e1 = new Out();
		image(e1, png(96, 48, atlas, new int[] {255, 255, 255, 0, 0, 0}, new int[] {255, 0}));
		e1.write(metrics.toByteArray(), 0, metrics.size());

		Out e2 = new Out();
		for(int i = 0; i < 6; i++)
		{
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

	static byte[] images(byte[]... pngs)
	{
		Out out = new Out();
		for(byte[] p : pngs)
		{
			image(out, p);
		}
		return out.toByteArray();
	}

	static void image(Out out, byte[] png)
	{
		out.u16(png.length);
		out.write(png, 0, png.length);
	}

	/** Bytes from ints (low 8 bits each), strings (one byte per char) and byte arrays, in order. */
	static byte[] bytes(Object... parts)
	{
		Out out = new Out();
		for(Object part : parts)
		{
			if(part instanceof Integer)
			{
				out.write((Integer) part);
			}
			else if(part instanceof String)
			{
				out.write(((String) part).getBytes(), 0, ((String) part).length());
			}
			else
			{
				out.write((byte[]) part, 0, ((byte[]) part).length);
			}
		}
		return out.toByteArray();
	}

	static byte[] ints(int[] values)
	{
		byte[] b = new byte[values.length];
		for(int i = 0; i < b.length; i++)
		{
			b[i] = (byte) values[i];
		}
		return b;
	}

	static class Out extends ByteArrayOutputStream
	{
		void u16(int v)
		{
			write(v);
			write(v >> 8);
		}

		void u32(int v)
		{
			u16(v);
			u16(v >> 16);
		}

		void u32be(int v)
		{
			write(v >> 24);
			write(v >> 16);
			write(v >> 8);
			write(v);
		}
	}
}
