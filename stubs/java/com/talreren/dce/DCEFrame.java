// Stand-in for a camera frame of the outside com.talreren.dce library.
package com.talreren.dce;

import android.graphics.Rect;

import com.talreren.core.ImageData;

public class DCEFrame extends ImageData
{
    private final int frameId;
    private final Rect cropRegion;

    /** @param cropRegion where the frame's pixels lie in the camera picture, or null. */
    public DCEFrame(int frameId, Rect cropRegion) {
        this.frameId = frameId;
        this.cropRegion = cropRegion;
    }

    public int getFrameId() {
        return frameId;
    }

    public Rect getCropRegion() {
        return cropRegion;
    }
}
