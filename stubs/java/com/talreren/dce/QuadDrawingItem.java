// Stand-in for a quadrilateral drawn on a camera view layer, from the outside com.talreren.dce
// library.
package com.talreren.dce;

import com.talreren.core.Quadrilateral;

public class QuadDrawingItem extends DrawingItem
{
    private final Quadrilateral quad;

    public QuadDrawingItem(Quadrilateral quad) {
        this.quad = quad;
    }

    public Quadrilateral getQuad() {
        return quad;
    }
}
