// Stand-in for the Quadrilateral class of the outside com.talreren.core library.
package com.talreren.core;

import android.graphics.Point;

public class Quadrilateral
{
    /** The four corners, clockwise from the top left. */
    public Point[] points = new Point[4];
}
