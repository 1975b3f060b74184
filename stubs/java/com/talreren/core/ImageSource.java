// Stand-in for the ImageSource interface of the outside com.talreren.core library.
package com.talreren.core;

public interface ImageSource
{
    /** The next image to recognize, or null when there is none yet. */
    ImageData getImage();
}
