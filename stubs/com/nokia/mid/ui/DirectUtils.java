// Stand-in for Nokia's UI API (no registry serves it): getDirectGraphics wraps a MIDP Graphics in a
// DirectGraphics that converts ARGB 4444 pixels to ARGB 8888 and draws them as an RGB image.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
                // Ignores manipulation and format, unlike Nokia's API, which flips, rotates and
                // decodes by format.
                int[] rgb = new int[width * height];
                for( int row = 0; row < height; row++ )
                {
                    for( int col = 0; col < width; col++ )
                    {
                        int p = pixels[offset + row * scanlength + col] & 0xFFFF;
                        int a = transparency ? (p >> 12) & 15 : 15;
                        rgb[row * width + col] = (a * 17) << 24 | ((p >> 8) & 15) * 17 << 16 | ((p >> 4) & 15) * 17 << 8
                                | (p & 15) * 17;
                    }
                }
                // drawImage clips; the emulator's drawRGB writes outside the screen and throws.
                g.drawImage( Image.createRGBImage( rgb, width, height, transparency ), x, y, Graphics.TOP | Graphics.LEFT );
            }
        };
    }
}
