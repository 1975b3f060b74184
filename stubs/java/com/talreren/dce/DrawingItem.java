// Stand-in for a shape drawn on a camera view layer, from the outside com.talreren.dce library.
package com.talreren.dce;

public abstract class DrawingItem
{
}
