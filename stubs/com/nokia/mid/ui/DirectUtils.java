// Stand-in for Nokia's UI API (no registry serves it): getDirectGraphics wraps a MIDP Graphics in a
// DirectGraphics that converts ARGB 4444 pixels to ARGB 8888 and draws them with drawRGB.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics( final Graphics g )
    {
        return new DirectGraphics()
        {
            // The game passes manipulation 0 (no flip or rotation) and format 4444 only.
            public void drawPixels( short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                    int width, int height, int manipulation, int format )
            {
                // Only the part inside the clip is drawn: the emulator's drawRGB does not clip.
                int left = Math.max( x, g.getClipX() ), top = Math.max( y, g.getClipY() );
                int right = Math.min( x + width, g.getClipX() + g.getClipWidth() );
                int bottom = Math.min( y + height, g.getClipY() + g.getClipHeight() );
                if( left >= right || top >= bottom )
                {
                    return;
                }
                int w = right - left, h = bottom - top;
                int[] rgb = new int[w * h];
                for( int row = 0; row < h; row++ )
                {
                    for( int col = 0; col < w; col++ )
                    {
                        int p = pixels[offset + (top - y + row) * scanlength + left - x + col] & 0xFFFF;
                        int a = transparency ? (p >> 12) & 15 : 15;
                        rgb[row * w + col] = (a * 17) << 24 | ((p >> 8) & 15) * 17 << 16 | ((p >> 4) & 15) * 17 << 8
                                | (p & 15) * 17;
                    }
                }
                g.drawRGB( rgb, 0, w, left, top, w, h, transparency );
            }
        };
    }
}
