// Stand-in for a drawing layer of the outside com.talreren.dce library: it keeps the items set on
// it instead of drawing them.
package com.talreren.dce;

import java.util.List;

public class DCEDrawingLayer
{
    private volatile List<DrawingItem> drawingItems;

    /** Replaces the items on the layer; null clears it. */
    public void setDrawingItems(List<DrawingItem> items) {
        drawingItems = items;
    }

    public List<DrawingItem> getDrawingItems() {
        return drawingItems;
    }
}
