/*
 * Draws text, composed characters and animation frames from a paletted bitmap font, either onto a
 * MIDP Graphics through DirectGraphics or into an off-screen 4444 pixel buffer. A character is a
 * list of parts. Each part places a glyph bitmap or another character at an offset, with flip and
 * swap bits that combine by XOR down the chain. drawCharParts and drawPartAt resolve positions,
 * and drawGlyphBitmap takes pixels from the per-page cache or from decodeGlyph, transforms them
 * and blits them. Text is handled as bytes mapped through symbolMap to parts of character 0, with
 * control bytes for newline, page switch and direct index; layoutLines, measureText and
 * drawTextBytes use the same advance rule. The Graphics, target buffer, decode buffer, layout
 * buffer, measured size and text range are static and shared by all fonts, so setGraphics must run
 * before draws that take no Graphics, and each call overwrites the previous layoutLines or
 * decodeGlyph result.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

// Bitmap font
final class BitmapFont
{
    // Decodes every glyph of the given page into the glyph cache when caching is enabled
    final void cacheGlyphs( int page, int segFlags1, int segFlags2, int segFlags3 )
    {
        // With no glyphs nothing is allocated and the trailing gc is skipped as well.
        if( glyphCount == 0 ) return;
        int lastGlyph= glyphCount - 1;
        // The outer array, one slot per page, is made even when CACHE_ALL_GLYPHS is off;
        // drawGlyphBitmap then finds a null page slot and decodes on demand.
        if( pageGlyphCache == null )
        {
            pageGlyphCache= new short[pageCount][][];
        }
        if( (featureFlags & CACHE_ALL_GLYPHS) != 0 )
        {
            if( pageGlyphCache[page] == null )
            {
                pageGlyphCache[page]= new short[glyphCount][];
            }
            // decodeGlyph reads palettes[currentPage], so the page being cached is made current
            // for the loop and the caller's page is put back afterwards.
            int previousPage= currentPage;
            currentPage= page;
            System.gc();
            for( int i= 0; i <= lastGlyph; i++ )
            {
                int glyphWidth= glyphWidths[i] & 255;
                int glyphHeight= glyphHeights[i] & 255;
                short[] glyphBuffer;
                // Glyphs with zero width or height, or whose decode returns null because pixel
                // data or the page palette is missing, keep a null entry; drawGlyphBitmap then
                // decodes them on every draw.
                if(
                    glyphWidth > 0 &&
                    glyphHeight > 0 &&
                    (glyphBuffer= decodeGlyph( i )) != null
                )
                {
                    // decodeGlyph returns the shared static buff, which the next decode
                    // overwrites, so each glyph's w*h pixels are copied into their own array;
                    // storing buff itself would leave every entry holding the last glyph decoded.
                    int size= glyphWidth * glyphHeight;
                    pageGlyphCache[page][i]= new short[size];
                    System.arraycopy( glyphBuffer, 0, pageGlyphCache[page][i], 0, size );
                }
            }
            System.gc();
            currentPage= previousPage;
        }
        System.gc();
    }
    /**
     * Drops the metric, part, animation, palette and pixel arrays, while pageGlyphCache and
     * symbolMap are kept. The draw and measure methods read the dropped arrays, so this belongs
     * after the font is no longer drawn or measured.
     */
    final void releaseData()
    {
        glyphWidths= null;
        glyphHeights= null;
        parts= null;
        partOffsets= null;
        partGlyphs= null;
        partOffsetsX= null;
        partOffsetsY= null;
        partFlags= null;
        animationFrameCounts= null;
        animationFirstFrames= null;
        frameChars= null;
        frameDurations= null;
        frameOffsetsX= null;
        frameOffsetsY= null;
        frameFlags= null;
        palettes= null;
        pixels= null;
        pixelOffsets= null;
    }
    final int getFrameDuration( int ch, int index )
    {
        // Frames of all characters sit in flat arrays and animationFirstFrames[ch] is the first
        // entry of ch, so a first frame of 10 and index 2 read entry 12; & 255 reads the byte as
        // 0..255.
        return this.frameDurations[animationFirstFrames[ch] + index] & 255;
    }
    final int getAnimationFrameCount( int ch )
    {
        // Read unsigned, so a stored byte of -1 gives 255 frames.
        return animationFrameCounts[ch] & 255;
    }
    /**
     * Graphics is static and shared by all fonts. drawAnimationFrame, drawCharParts and drawGlyphBitmap use
     * whatever was set last.
     */
    static void setGraphics( Graphics graphics )
    {
        // drawGlyphBitmap takes the clip rectangle from g and blits through dg, so both must be
        // set before any glyph is drawn, even into target.
        g= graphics;
        dg= DirectUtils.getDirectGraphics( graphics );
    }
    /**
     * This wrapper and the two below set the shared graphics first, so they need no earlier
     * setGraphics; the Graphics stays set for later calls on any font.
     */
    final void drawString( Graphics graphics, String string, int x, int y, int flags )
    {
        setGraphics( graphics );
        drawText( string, x, y, flags );
    }
    final void drawChar( Graphics graphics, int ch, int x, int y, int flags )
    {
        setGraphics( graphics );
        drawCharParts( ch, x, y, flags );
    }
    final void drawGlyph( Graphics graphics, int glyph, int x, int y, int flags )
    {
        setGraphics( graphics );
        drawGlyphBitmap( glyph, x, y, flags );
    }
    /**
     * frameChars picks the character, frameOffsetsX and frameOffsetsY move it, and the low 4 bits of frameFlags
     * toggle the flip flags.
     */
    final void drawAnimationFrame( int ch, int partIndex, int x, int y, int flags )
    {
        int partOffsetIndex= animationFirstFrames[ch] + partIndex;
        // frameChars holds a character index: the value read here is passed to drawCharParts as
        // ch, not drawn as a glyph.
        int glyphIndex= this.frameChars[partOffsetIndex] & 0xFF;
        // With bit 4 set the axes are swapped, as in drawPartAt.
        if( (flags & 4) != 0 )
        {
            // A flipped caller axis negates the frame offset, so a frame 3 pixels right of the
            // origin lands 3 pixels left when bit 1 is set.
            if( (flags & 1) != 0 )
            {
                y-= frameOffsetsX[partOffsetIndex];
            }
            else
            {
                y+= frameOffsetsX[partOffsetIndex];
            }
            if( (flags & 2) != 0 )
            {
                x-= frameOffsetsY[partOffsetIndex];
            }
            else
            {
                x+= frameOffsetsY[partOffsetIndex];
            }
        }
        else
        {
            if( (flags & 1) != 0 )
            {
                x-= frameOffsetsX[partOffsetIndex];
            }
            else
            {
                x+= frameOffsetsX[partOffsetIndex];
            }
            if( (flags & 2) != 0 )
            {
                y-= frameOffsetsY[partOffsetIndex];
            }
            else
            {
                y+= frameOffsetsY[partOffsetIndex];
            }
        }
        // & binds tighter than ^, so this is flags ^ (frameFlags & 15): the frame's flip bits
        // toggle the caller's rather than replace them.
        drawCharParts( glyphIndex, x, y, flags ^ frameFlags[partOffsetIndex] & 15 );
    }
    final void drawCharParts( int ch, int x, int y, int flags )
    {
        // parts[ch] is read unsigned, so a character has 0 to 255 parts; they draw in order, later
        // parts over earlier ones.
        int count= parts[ch] & 255;
        for( int i= 0; i < count; i++ ) drawPartAt( ch, i, x, y, flags );
    }
    // A part either references a glyph bitmap or, with bit 0x10 set, another composed character
    private void drawPartAt( int ch, int partIndex, int x, int y, int flags )
    {
        // partOffsets[ch] is the first entry of ch in the flat part arrays, so part partIndex sits
        // at that entry plus partIndex.
        int srcIndex= partOffsets[ch] + partIndex;
        int orientation= partFlags[srcIndex] & 255;
        int glyphIndex= partGlyphs[srcIndex] & 255;
        // Orientations 64 to 67 add 256, letting a byte-sized partGlyphs entry reach glyphs 256 to
        // 511; their low bits 0..3 still act as flip bits below.
        if( orientation >= 64 && orientation <= 67 )
        {
            glyphIndex+= 256;
        }
        int px;
        int py;
        // With bit 4 the axes are swapped: the part's x offset moves along y and its y offset
        // along x, and bit 1 then flips y while bit 2 flips x.
        if( (flags & 4) != 0 )
        {
            // A nested character gets only its offset mirrored; it applies the combined flip to
            // its own parts when drawn.
            if( (orientation & 16) != 0 )
            {
                if( (flags & 1) != 0 )
                {
                    py= y - partOffsetsX[srcIndex];
                }
                else
                {
                    py= y + partOffsetsX[srcIndex];
                }
                if( (flags & 2) != 0 )
                {
                    px= x - partOffsetsY[srcIndex];
                }
                else
                {
                    px= x + partOffsetsY[srcIndex];
                }
            }
            else
            {
                // Same as the unswapped glyph case further down, except that the glyph's width
                // moves y and its height moves x.
                if( (flags & 1) != 0 )
                {
                    py= y - (partOffsetsX[srcIndex] + (glyphWidths[glyphIndex] & 255));
                }
                else
                {
                    py= y + partOffsetsX[srcIndex];
                }
                if( (flags & 2) != 0 )
                {
                    px= x - (partOffsetsY[srcIndex] + (glyphHeights[glyphIndex] & 255));
                }
                else
                {
                    px= x + partOffsetsY[srcIndex];
                }
            }
        }
        else
        {
            if( (orientation & 16) != 0 )
            {
                if( (flags & 1) != 0 )
                {
                    px= x - partOffsetsX[srcIndex];
                }
                else
                {
                    px= x + partOffsetsX[srcIndex];
                }
                if( (flags & 2) != 0 )
                {
                    py= y - partOffsetsY[srcIndex];
                }
                else
                {
                    py= y + partOffsetsY[srcIndex];
                }
            }
            else
            {
                // A flipped glyph also steps back by its own size so it lands on the far side of
                // the origin: x 100, offset 3 and width 5 give px = 100 - (3 + 5) = 92, so the
                // glyph spans 92 to 96 instead of 103 to 107.
                if( (flags & 1) != 0 )
                {
                    px= x - (partOffsetsX[srcIndex] + (glyphWidths[glyphIndex] & 255));
                }
                else
                {
                    px= x + partOffsetsX[srcIndex];
                }
                if( (flags & 2) != 0 )
                {
                    py= y - (partOffsetsY[srcIndex] + (glyphHeights[glyphIndex] & 255));
                }
                else
                {
                    py= y + partOffsetsY[srcIndex];
                }
            }
        }
        // Bit 16 makes glyphIndex a character index, drawn recursively at the resolved spot with
        // the combined flags.
        if( (orientation & 16) != 0 )
        {
            drawCharParts( glyphIndex, px, py, flags ^ orientation & 15 );
            return;
        }
        // XOR with the part's low 4 bits: a part stored flipped horizontally, inside a character
        // drawn flipped horizontally, comes out unflipped.
        drawGlyphBitmap( glyphIndex, px, py, flags ^ orientation & 15 );
    }
    /**
     * While target is non-null, drawGlyphBitmap writes into this array instead of the screen; the
     * array must hold at least targetwidth*targetheight entries, all zeroed here. Passing null
     * with a zero width or height touches no array and returns drawing to the screen.
     */
    static void setTargetBuffer( short[] targetbuff, int targetwidth, int targetheight )
    {
        target= targetbuff;
        targetW= targetwidth;
        targetH= targetheight;
        for( int i= 0; i < targetwidth * targetheight; i++ )
        {
            target[i]= 0;
        }
    }
    final void drawGlyphBitmap( int glyph, int x, int y, int flags )
    {
        // Despite the names, pixCountV is the glyph width and pixCountH the height, both read
        // unsigned.
        int pixCountV= glyphWidths[glyph] & 255;
        int pixCountH= glyphHeights[glyph] & 255;
        if(
            pixCountV <= 0 ||
            pixCountH <= 0
        )
        {
            return;
        }
        // The clip is read from g even when drawing into target, so setGraphics must have run; the
        // glyph is skipped only when its width-by-height box lies wholly outside the clip and no
        // target is set.
        int clipX= g.getClipX();
        int clipY= g.getClipY();
        int clipW= g.getClipWidth();
        int clipH= g.getClipHeight();
        if(
            !(
                (
                    x + pixCountV >= clipX &&
                    y + pixCountH >= clipY &&
                    x < clipX + clipW &&
                    y < clipY + clipH
                ) ||
                target != null
            )
        )
        {
            return;
        }
        short[] buff= null;
        // Cached pixels are only looked up for currentPage; a missing page array or a null entry
        // falls through to decoding.
        if( pageGlyphCache != null && pageGlyphCache[currentPage] != null )
        {
            buff= pageGlyphCache[currentPage][glyph];
        }
        if( buff == null )
        {
            buff= decodeGlyph( glyph );
        }
        int w= pixCountV;
        int h= pixCountH;
        // transformPixels returns the same array when no flip is set and a new array otherwise, so
        // cached pixels are never changed in place; with bit 4 the result is h wide and w tall,
        // hence the swap below.
        buff= transformPixels( buff, pixCountV, pixCountH, flags );
        if( (flags & 4) != 0 )
        {
            w= pixCountH;
            h= pixCountV;
        }
        // Pixels are copied one by one with no blending; pixels outside targetW by targetH are
        // dropped, and so are those holding the transparent key.
        if( target != null )
        {
            buff= transformPixels( buff, w, h, 0 );
            for( int dUw= 0; dUw < w; dUw++ )
            {
                for( int dUh= 0; dUh < h; dUh++ )
                {
                    if(
                        x + dUw >= 0 &&
                        x + dUw < targetW &&
                        y + dUh >= 0 &&
                        y + dUh < targetH
                    )
                    {
                        // 0xF0F in the low 12 bits marks a transparent pixel
                        if( (buff[dUw + dUh * w] & 4095) != 3855 )
                        {
                            // Rows in target are targetW entries apart.
                            target[x + dUw + (y + dUh) * targetW]= buff[dUw + dUh * w];
                        }
                    }
                }
            }
            return;
        }
        // Blits w by h pixels in the 4444 ARGB format with scan length w and manipulation 0,
        // because the flips are already applied; hasAlpha is passed as the transparency argument.
        dg.drawPixels( buff, hasAlpha, 0, w, x, y, w, h, 0, 4444 );
    }
    /**
     * Expands the glyph's stream, which starts at pixelOffsets[glyph] in pixels, through
     * palettes[currentPage] into the shared static buff and returns buff itself, so the caller
     * must use or copy it before the next decode. The glyph's width times height must fit buff's
     * 8192 entries. Returns null when pixel data has been released or the page has no palette.
     */
    private short[] decodeGlyph( int glyph )
    {
        if (
            pixels == null ||
            pixelOffsets == null
        )
        {
            return null;
        }
        int glyphH= glyphWidths[glyph] & 255;
        int glyphL= glyphHeights[glyph] & 255;
        byte[] inPixels= pixels;
        int pos= pixelOffsets[glyph];
        int p= 0;
        int total= glyphH * glyphL;
        short[] pixbuff= buff;
        short[] pal;
        if( (pal= palettes[currentPage]) == null )
        {
            return null;
        }
        // Each byte holds a palette index in its colorMask bits and a repeat count above
        // colorShift.
        if( compressionType == RLE0 )
        {
            // low bits select the color, high bits hold the extra repeat count
            while( p < total )
            {
                int code= inPixels[pos++] & 255;
                short pvA= pal[code & colorMask];
                // count-- >= 0 runs count+1 times; with colorMask 31 and colorShift 5, byte 67
                // gives pal[3] repeated (67 >> 5) + 1 = 3 times.
                for( int count= code >> colorShift; count-- >= 0; )
                {
                    pixbuff[p++]= pvA;
                }
            }
        }
        else if( compressionType == RLE1 )
        {
            while( p < total )
            {
                int code;
                // A byte 128+n starts a run of n pixels of the palette entry named by the next
                // byte, while bytes 0..127 are one pixel's palette index: 0x85 then 7 gives five
                // pixels of pal[7].
                if( (code= inPixels[pos++] & 255) > 127 )
                {
                    short pvA= pal[ inPixels[pos++] & 255 ];
                    code-= 128;
                    while( code-- > 0 )
                    {
                        pixbuff[p++]= pvA;
                    }
                }
                else
                {
                    pixbuff[p++]= pal[code];
                }
            }
        }
        else if( compressionType == RLE2 )
        {
            while( p < total )
            {
                int code;
                // A byte 128+n is followed by n literal index bytes, and a byte n below 128 by one
                // index byte repeated n times: 0x83 4 5 6 gives three pixels and 0x04 9 four of
                // pal[9]; a zero byte consumes its index and writes nothing.
                if( (code= inPixels[pos++] & 255) > 127 )
                {
                    code-= 128;
                    while( code-- > 0 )
                    {
                        pixbuff[p++]= pal[ inPixels[pos++] & 255 ];
                    }
                }
                else
                {
                    short pvA= pal[ inPixels[pos++] & 255 ];
                    while( code-- > 0 )
                    {
                        pixbuff[p++]= pvA;
                    }
                }
            }
        }
        else if( compressionType == RLE3 )
        {
            while( p < total )
            {
                // Four bits per pixel, high nibble first; & 15 strips the sign extension of >> on
                // a byte. An odd pixel count writes one padding pixel past total, still inside
                // buff.
                pixbuff[p++]= pal[ (inPixels[pos] >> 4) & 15 ];
                pixbuff[p++]= pal[ inPixels[pos] & 15 ];
                pos++;
            }
        }
        else if( compressionType == RLE4 )
        {
            while( p < total )
            {
                // Two bits per pixel, most significant pair first; up to three padding pixels are
                // written when total is not a multiple of 4.
                pixbuff[p++]= pal[ (inPixels[pos] >> 6) & 3 ];
                pixbuff[p++]= pal[ (inPixels[pos] >> 4) & 3 ];
                pixbuff[p++]= pal[ (inPixels[pos] >> 2) & 3 ];
                pixbuff[p++]= pal[ inPixels[pos] & 3 ];
                pos++;
            }
        }
        else if( compressionType == RLE5 )
        {
            while( p < total )
            {
                // One bit per pixel, most significant bit first, so only palette entries 0 and 1
                // are used.
                pixbuff[p++]= pal[ (inPixels[pos] >> 7) & 1 ];
                pixbuff[p++]= pal[ (inPixels[pos] >> 6) & 1 ];
                pixbuff[p++]= pal[ (inPixels[pos] >> 5) & 1 ];
                pixbuff[p++]= pal[ (inPixels[pos] >> 4) & 1 ];
                pixbuff[p++]= pal[ (inPixels[pos] >> 3) & 1 ];
                pixbuff[p++]= pal[ (inPixels[pos] >> 2) & 1 ];
                pixbuff[p++]= pal[ (inPixels[pos] >> 1) & 1 ];
                pixbuff[p++]= pal[ inPixels[pos] & 1 ];
                pos++;
            }
        }
        else if( compressionType == RLE6 )
        {
            while( p < total )
            {
                // One palette index byte per pixel, with no run coding.
                pixbuff[p++]= pal[ inPixels[pos++] & 255 ];
            }
        }
        return pixbuff;
    }
    static byte[] stringToBytes( String string )
    {
        byte[] data= new byte[ string.length() ];
        for( int i= 0; i < data.length; i++ )
        {
            data[i]= (byte)string.charAt( i );
        }
        return data;
    }
    // Splits the text into lines no wider than maxWidth; entry 0 holds the line count,
    // followed by (end index, width) pairs
    final short[] layoutLines( String string, int maxWidth, int flags )
    {
        // Returns the shared static layoutBuffer, which the next call overwrites; its 100 entries
        // fit the count slot and at most 49 lines. A line's end index is where the next line
        // begins, and a newline byte there is skipped by drawLayoutLines. An empty string gives 0
        // lines.
        byte[] stringData= stringToBytes( string );
        int length= stringData.length;
        short lineW= 0;
        // lineCount is the next free slot: it starts at 1 after the count slot and grows by 2 per
        // line, so L lines end at 1 + 2L, which halves to L.
        short lineCount= 1;
        short lastSpaceIdx= 0;
        short wordW= 0;
        // ended is true once a space has been seen since the last break, and only then can a word
        // move down; a single word wider than maxWidth stays whole on an over-wide line.
        boolean ended= false;
        for( int i= 0; i < length; i++ )
        {
            int currGlyph= stringData[i] & 255;
            if( currGlyph == 32 )
            {
                // A space is as wide as glyph 0 plus partOffsetsX[0], the same as in measureText
                // and drawTextBytes.
                lineW+= (glyphWidths[0] & 255) + partOffsetsX[0];
                lastSpaceIdx= (short)i;
                wordW= 0;
                ended= true;
                // The backward loop removes the width of the spaces ending at i, and the forward
                // loop skips any spaces that follow; i lands on the last of them, so the scan
                // resumes at the first non-space, which is also the recorded end.
                if( lineW > maxWidth )
                {
                    ended= false;
                    for( int j= lastSpaceIdx; j >= 0 && (stringData[j] & 255) == 32; j-- )
                    {
                        lineW-= (glyphWidths[0] & 255) + partOffsetsX[0];
                    }
                    for( ; lastSpaceIdx < length && (stringData[lastSpaceIdx] & 255) == 32; lastSpaceIdx++ );
                    i= --lastSpaceIdx;
                    layoutBuffer[lineCount++]= (short)(lastSpaceIdx + 1);
                    layoutBuffer[lineCount++]= lineW;
                    lineW= 0;
                }
            }
            else if( currGlyph == 10 )
            {
                // A newline ends the line at its own index with the width gathered so far.
                layoutBuffer[lineCount++]= (short)i;
                layoutBuffer[lineCount++]= lineW;
                lineW= 0;
                wordW= 0;
            }
            else
            {
                int ch;
                // chr(1) skips its page byte, chr(2) takes the next byte as a direct index, and
                // other control bytes add no width.
                if( currGlyph < 32 )
                {
                    if( currGlyph == 1 )
                    {
                        i++;
                        continue;
                    }
                    if( currGlyph != 2 )
                    {
                        continue;
                    }
                    ch= stringData[++i] & 255;
                }
                else
                {
                    ch= symbolMap[currGlyph] & 255;
                }
                // Text characters are parts of character 0 (drawTextBytes draws part ch of
                // character 0), so parts[0] bounds the index and larger indices fall back to 0;
                // partGlyphs and partOffsetsX are then indexed directly by ch.
                if( ch >= (parts[0] & 255) )
                {
                    ch= 0;
                }
                int glyph;
                if( (glyph= partGlyphs[ch] & 255) >= glyphCount )
                {
                    glyph= 0;
                    ch= 0;
                }
                // The advance is glyph width + the part's x offset + partOffsetsX[0] - 1, plus 1
                // for the last glyph of a line: width 6 and offsets 0 and 2 give 7, and 8 at the
                // end, as in drawTextBytes, so layout and drawing agree.
                int fixedKerning= (glyphWidths[glyph] & 255) + partOffsetsX[ch] + partOffsetsX[0] - 1;
                if( i >= length - 1 || (stringData[i + 1] & 255) == 10 )
                {// last glyph in string or line
                    fixedKerning++;
                }
                wordW+= fixedKerning;
                // The line is cut after the last space, and its width excludes the trailing spaces
                // and the current word; resetting i makes the word be measured again on the new
                // line.
                if( (lineW+= fixedKerning) > maxWidth && ended )
                {
                    ended= false;
                    for( int j= lastSpaceIdx; j >= 0 && (stringData[j] & 255) == 32; j-- )
                    {
                        lineW-= (glyphWidths[0] & 255) + partOffsetsX[0];
                    }
                    layoutBuffer[lineCount++]= (short)(lastSpaceIdx + 1);
                    layoutBuffer[lineCount++]= (short)(lineW - wordW);
                    lineW= 0;
                    // restart after the last space
                    i= lastSpaceIdx;
                }
            }
        }
        // Text that is empty or ends in a newline leaves lineW at 0, so no extra line is added.
        if( lineW != 0 )
        {
            // index of last character in string
            layoutBuffer[lineCount++]= (short)length;
            // length in pixels of last line
            layoutBuffer[lineCount++]= lineW;
        }
        layoutBuffer[0]= (short)(lineCount / 2);
        return layoutBuffer;
    }
    /**
     * Draws each line from layoutLines data, aligned horizontally by its stored width (flag 8
     * right, 1 centre), with the whole block aligned vertically by flag 32 or 2. With vertical the
     * line pitch is 2h - 3 instead of h + 1, h being glyph 0's height, so h 10 gives 17 rather
     * than 11.
     */
    final void drawLayoutLines( String string, short[] layoutData, int x, int y, int alignment, int spacing, int flags, boolean vertical )
    {
        byte[] stringData= stringToBytes( string );
        boolean visualVerticalLines= vertical;
        int lineCount= layoutData[0];
        int h= glyphHeights[0] & 255;
        if( visualVerticalLines )
        {
            if( (flags & 32) != 0 )
            {
                y-= ((h << 1) - 3) * (lineCount - 1);
            }
            else if( (flags & 2) != 0 )
            {
                y-= ((h << 1) - 3) * (lineCount - 1) >> 1;
            }
        }
        else
        {
            if( (flags & 32) != 0 )
            {
                y-= (h + 1) * (lineCount - 1);
            }
            else if( (flags & 2) != 0 )
            {
                y-= (h + 1) * (lineCount - 1) >> 1;
            }
        }
        // Page codes in the text change currentPage across lines; the page at entry is restored at
        // the end and is also what chr(1) 255 brings back.
        saveCurrentPage= currentPage;
        int row= 0;
        int lineIndex= 0;
        while( lineIndex < lineCount )
        {
            // - binds tighter than <<, so line k runs from the previous end at layoutData[2k-1] to
            // layoutData[2k+1]; its width sits at 2k+2.
            rangeStart= lineIndex > 0 ? layoutData[(lineIndex - 1 << 1) + 1] : 0;
            rangeEnd= layoutData[(lineIndex << 1) + 1];
            if(
                rangeStart < stringData.length &&
                stringData[rangeStart] == 10
            )
            {
                rangeStart++;
            }
            int currentX= x;
            // With vertical, row grows twice per line, so line k gets row 2k and y + 2k*h - 3k = y
            // + k*(2h - 3); otherwise row is k and the line sits at y + k*(h + 1).
            int currentY= y + row * h;
            if( visualVerticalLines )
            {
                currentY-= 3 * row / 2;
            }
            else
            {
                currentY+= row;
            }
            if( visualVerticalLines )
            {
                row++;
            }
            if( (flags & 43) != 0 )
            {
                if( (flags & 8) != 0 )
                {
                    currentX-= layoutData[lineIndex + 1 << 1];
                }
                else if( (flags & 1) != 0 )
                {
                    currentX-= layoutData[lineIndex + 1 << 1] >> 1;
                }
                if( (flags & 32) != 0 )
                {
                    // Each line is also raised by glyph 1's height, or half of it.
                    currentY-= glyphHeights[1] & 255;
                }
                else if( (flags & 2) != 0 )
                {
                    currentY-= (glyphHeights[1] & 255) >> 1;
                }
            }
            // With drawing false, drawTextBytes skips its own page save and restore, so page
            // switches carry into the next line and the saveCurrentPage set above stays in place;
            // flags 0 because alignment is already done here.
            drawing= false;
            drawTextBytes( stringData, currentX, currentY, 0 );
            lineIndex++;
            row++;
        }
        // Resetting the range makes later drawText and measureString calls cover whole strings.
        rangeStart= -1;
        rangeEnd= -1;
        currentPage= saveCurrentPage;
    }
    final void drawText( String string, int x, int y, int flags )
    {
        drawTextBytes( stringToBytes( string ), x, y, flags );
    }
    // Result is stored in measuredWidth and measuredHeight
    final void measureString( String string )
    {
        measureText( stringToBytes( string ) );
    }
    /**
     * Puts the widest line's width in measuredWidth and the total height in measuredHeight, over rangeStart..rangeEnd
     * when those are set. Each newline adds glyph 0's height plus 1, so height 10 and two lines
     * give measuredHeight 21.
     */
    private void measureText( byte[] stringData )
    {
        measuredWidth= 0;
        measuredHeight= glyphHeights[0] & 255;
        int textWidth= 0;
        // drawWrappedText and drawLayoutLines set this range to one line; -1 means the whole
        // string.
        int start= rangeStart >= 0 ? rangeStart : 0;
        int end= rangeEnd >= 0 ? rangeEnd : stringData.length;
        int glyphIndex;
        for( int i= start; i < end; i++ )
        {
            int ch= stringData[i] & 255;
            if( ch > 32 )
            {
                glyphIndex= symbolMap[ch] & 255;
            }
            else if( ch == 32 )
            {
                textWidth+= (glyphWidths[0] & 255) + partOffsetsX[0];
                continue;
            }
            else if( ch == 10 )// next line
            {
                if( textWidth > measuredWidth )
                {
                    measuredWidth= textWidth;
                }
                textWidth= 0;
                measuredHeight+= (glyphHeights[0] & 255) + 1;
                continue;
            }
            else if( ch == 1 )// skip the page byte
            {
                // The page byte is skipped without switching: pages only change palette and cache,
                // since glyph metrics are shared by all pages.
                i++;
                continue;
            }
            else if( ch != 2 )
            {
                continue;
            }
            else// chr(2): next byte is a character index
            {
                glyphIndex= stringData[++i] & 255;
            }
            int partIndex= partGlyphs[glyphIndex] & 255;
            textWidth+= (glyphWidths[partIndex] & 255) + partOffsetsX[glyphIndex] + partOffsetsX[0] - 1;

            if( i >= end - 1 || (stringData[i + 1] & 255) == 10 )
            {// last char in string or line
                textWidth++;
            }
        }
        if( textWidth > measuredWidth )
        {
            measuredWidth= textWidth;
        }
        if( measuredWidth > 0 )
        {
            // partOffsetsX[0] comes off the widest line once: one character of width 6 with offset
            // 0 and partOffsetsX[0] of 2 measures 6 + 0 + 2 - 1 + 1 - 2 = 6.
            measuredWidth-= partOffsetsX[0];
        }
    }
    private void drawTextBytes( byte[] stringData, int x, int y, int flags )
    {
        // drawing is set true here and only drawLayoutLines clears it; when it was already true
        // the page is saved now and restored at the end, otherwise chr(1) page changes outlast the
        // call.
        boolean wasDrawing= drawing;
        drawing= true;
        // The origin moves up by partOffsetsY[0]; drawPartAt then adds each character part's own y
        // offset.
        int regY= y - partOffsetsY[0];
        int regX= x;
        // Flags 43 are 1, 2, 8 and 32. 8 aligns right and 1 centres horizontally on x; 32 aligns
        // the bottom and 2 centres vertically on y, using the measured measuredWidth and measuredHeight.
        if( (flags & 43) != 0 )
        {
            // measureText overwrites the static measured size and honours the current range, so
            // drawWrappedText aligns each line by its own width.
            measureText( stringData );
            if( (flags & 8) != 0 )
            {
                regX-= measuredWidth;
            }
            else if( (flags & 1) != 0 )
            {
                regX-= measuredWidth >> 1;
            }
            if( (flags & 32) != 0 )
            {
                regY-= measuredHeight;
            }
            else if( (flags & 2) != 0 )
            {
                regY-= measuredHeight >> 1;
            }
        }
        int currentX= regX;
        int currentY= regY;
        if( wasDrawing )
        {
            saveCurrentPage= currentPage;
        }
        int start= rangeStart >= 0 ? rangeStart : 0;
        int end= rangeEnd >= 0 ? rangeEnd : stringData.length;
        int glyphIndex;
        for( int i= start; i < end; i++ )
        {
            int ch= stringData[i] & 255;
            if( ch > 32 )
            {
                glyphIndex= symbolMap[ch] & 255;
            }
            else if( ch == 32 )
            {
                currentX+= (glyphWidths[0] & 255) + partOffsetsX[0];
                continue;
            }
            else if( ch == 10 )// next line
            {
                currentX = regX;
                currentY+= (glyphHeights[0] & 255) + 1;
                continue;
            }
            else if( ch == 1 )// chr(1): next byte selects the page, 255 restores it
            {
                // The page byte is consumed even when it is out of range and ignored.
                int page= stringData[++i] & 255;
                if( page == 255 )
                {
                    currentPage= saveCurrentPage;
                    continue;
                }
                if( page < pageCount )
                {
                    currentPage= page;
                }
                continue;
            }
            else if( ch != 2 )
            {
                continue;
            }
            else// chr(2): next byte is a character index
            {
                glyphIndex= stringData[++i] & 255;
            }
            int partIndex= partGlyphs[glyphIndex] & 255;
            // Each text character is part glyphIndex of character 0, so drawPartAt applies that
            // part's offsets and orientation, including nested characters and the second glyph
            // bank, with no caller flips.
            drawPartAt( 0, glyphIndex, currentX, currentY, 0 );
            currentX+= (glyphWidths[partIndex] & 255) + partOffsetsX[glyphIndex] + partOffsetsX[0] - 1;

            if( i >= end - 1 || (stringData[i + 1] & 255) == 10 )
            {// last char in string or line
                currentX++;
            }
        }
        if( wasDrawing )
        {
            currentPage= saveCurrentPage;
        }
    }
    /**
     * Breaks lines only at newline bytes, never by width. lineStart[0] is -1 so the first line
     * starts at 0, and each newline index plus the final length bound the lines; 200 entries allow
     * up to 198 newlines.
     */
    final void drawWrappedText( String string, int x, int y, int flags )
    {
        byte[] stringData= stringToBytes( string );
        int length= string.length();
        int[] lineStart= new int[200];
        int lines= 0;
        lineStart[0]= -1;
        for( int i= 0; i < length; i++ )
        {
            if( (stringData[i] & 255) == 10 )// next line
            {
                lineStart[++lines]= i;
            }
        }
        lineStart[++lines]= length;
        // The same pitch as newlines in measureText and drawTextBytes.
        int lineH= (glyphHeights[0] & 255) + 1;
        int yJustified= y;
        // The block moves by whole lines here, and drawTextBytes then aligns each line again by
        // its own one-line height: glyph height 10, three lines and flag 32 raise the block by 22
        // and each line by 10 more.
        if( (flags & 32) != 0 )
        {
            yJustified-= lineH * (lines - 1);
        }
        else if( (flags & 2) != 0 )
        {
            yJustified-= lineH * (lines - 1) >> 1;
        }
        for( int line= 0; line < lines; line++ )
        {
            // rangeStart sits just after the newline, so the newline itself is never drawn.
            rangeStart= lineStart[line] + 1;
            rangeEnd= lineStart[line + 1];
            drawTextBytes( stringData, x, yJustified + line * lineH, flags );
        }
        rangeStart= -1;
        rangeEnd= -1;
    }
    final void setCurrentPage( int page )
    {
        // Pages at or above pageCount are ignored and the current page is kept.
        if( page < pageCount )
        {
            currentPage= page;
        }
    }
    /**
     * Treats matrix as m wide and n tall, row-major. Flags 0 return matrix itself; any other value
     * returns a new array, which for cases 4 to 7 is n wide and m tall.
     */
    private static short[] transformPixels( short[] matrix, int m, int n, int flags )
    {
        if( (flags & 7) == 0 )// normal
        {
            return matrix;
        }
        short[] aux= new short[m * n];
        int out= 0;
        switch( flags & 7 )
        {
        case 0:// normal
            aux= matrix;
            break;
        case 1:// flipped horizontally
            // Reverses each row: abc becomes cba.
            for( int row= 0; row < n; row++ )
            {
                int src= (row + 1) * m;
                for( int col= 0; col < m; col++ )
                {
                    aux[out++]= matrix[--src];
                }
            }
            break;
        case 2:// flipped vertically
            for( int row= 0; row < n; row++ )
            {
                // Copies whole rows bottom row first.
                System.arraycopy( matrix, (n - row - 1) * m, aux, out, m );
                out+= m;
            }
            break;
        case 3:// rotated 180
            for( int row= 0; row < n; row++ )
            {
                // Reads the whole buffer backwards, reversing both rows and columns.
                int src= (n - row) * m;
                for( int col= 0; col < m; col++ )
                {
                    aux[out++]= matrix[--src];
                }
            }
            break;
        case 4:// rotated 90 clockwise
            for( int row= 0; row < n; row++ )
            {
                for( int col= 0; col < m; col++ )
                {
                    // The output pixel at column row, row col takes the source pixel at column
                    // col, row n-1-row: a 2 by 1 row ab becomes a 1 by 2 column with a on top.
                    aux[row + col * n]= matrix[col + (n - 1 - row) * m];
                }
            }
            break;
        case 5:// transposed across the anti-diagonal
            for( int row= 0; row < n; row++ )
            {
                for( int col= 0; col < m; col++ )
                {
                    // Like case 4, but the source column is also reversed.
                    aux[row + col * n]= matrix[(m - 1 - col) + (n - 1 - row) * m];
                }
            }
            break;
        case 6:// transposed
            for( int row= 0; row < n; row++ )
            {
                for( int col= 0; col < m; col++ )
                {
                    // Source column col becomes output row col.
                    aux[row + col * n]= matrix[col + row * m];
                }
            }
            break;
        case 7:// rotated 90 counter-clockwise
            for( int row= 0; row < n; row++ )
            {
                for( int col= 0; col < m; col++ )
                {
                    // Like case 6, but the source column is reversed.
                    aux[row + col * n]= matrix[(m - 1 - col) + row * m];
                }
            }
            break;
        default:
            break;
        }
        return aux;
    }
    /**
     * Static and shared by every font; set by setGraphics.
     */
    private static Graphics g;
    private static DirectGraphics dg;
    /**
     * When non-null, glyphs are written here instead of to the screen.
     */
    static short[] target;
    private static int targetW;
    private static int targetH;
    /**
     * Written by measureText, also during aligned drawing.
     */
    static int measuredWidth;// measured text width
    static int measuredHeight;// measured text height
    /**
     * Indexed by byte codes 33..255; values are parts of character 0.
     */
    byte[] symbolMap;// character code to character index
    private int reserved= 0;
    /**
     * The count slot plus at most 49 (end, width) pairs.
     */
    private static short[] layoutBuffer= new short[100];
    /**
     * -1 means the whole string; set per line by drawWrappedText and drawLayoutLines.
     */
    private static int rangeStart= -1;
    private static int rangeEnd= -1;
    private int saveCurrentPage;
    private boolean drawing;
    /**
     * The decode buffer shared by every font; a glyph's width times height must fit it.
     */
    private static short[] buff= new short[8192];
    int glyphCount;
    /**
     * One unsigned byte per glyph; indices past 255 are reached through orientations 64..67.
     */
    byte[] glyphWidths;
    byte[] glyphHeights;
    byte[] parts;// number of parts of each character
    /**
     * Index into the flat part arrays, where a character's parts run from this entry for parts[ch]
     * entries.
     */
    short[] partOffsets;// first part of each character
    byte[] partGlyphs;
    /**
     * Besides each part's x offset, entry 0 is added to every text advance and space.
     */
    short[] partOffsetsX;
    short[] partOffsetsY;
    /**
     * Low 4 bits are flip flags, bit 16 marks a nested character, and values 64..67 select the
     * upper glyph bank.
     */
    byte[] partFlags;
    byte[] animationFrameCounts;
    short[] animationFirstFrames;
    byte[] frameChars;
    byte[] frameDurations;
    byte[] frameOffsetsX;
    byte[] frameOffsetsY;
    byte[] frameFlags;
    int featureFlags;
    /**
     * Selecting a page changes colours and the cache used, not metrics.
     */
    short[][] palettes;// palette of each page
    int pageCount;
    int flag;
    int currentPage;
    boolean hasAlpha;
    short compressionType;
    /**
     * Used by RLE0 to split each byte into palette index and repeat count.
     */
    int colorMask;
    int colorShift;
    byte[] pixels;
    int[] pixelOffsets;
    /**
     * Indexed [page][glyph]; null entries are decoded on demand.
     */
    private short[][][] pageGlyphCache;
    int tempIndex= -1;
    int indexOffset;
    int codelen;
    int gwPage;
    int totalChars;
    private static final int CACHE_ALL_GLYPHS= 0x1000000;
    /**
     * Compared only against compressionType to pick the decoder.
     */
    final private static short RLE0= 25840;
    final private static short RLE1= 10225;
    final private static short RLE2= 22258;
    final private static short RLE3= 5632;
    final private static short RLE4= 1024;
    final private static short RLE5= 512;
    final private static short RLE6= 22018;
}
