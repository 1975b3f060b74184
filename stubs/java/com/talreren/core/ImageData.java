// Stand-in for the ImageData class of the outside com.talreren.core library: raw pixels.
package com.talreren.core;

public class ImageData
{
    public byte[] bytes;
    public int width;
    public int height;
    public int stride;
    /** The pixel format; 10 is 4 bytes a pixel (R, G, B, A). */
    public int format;
}
