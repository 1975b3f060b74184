// Stand-in for the camera device of the outside com.talreren.dce library: it opens no camera and
// serves the frames it is given, in order, then none.
package com.talreren.dce;

import android.graphics.Rect;

import com.talreren.core.ImageData;
import com.talreren.core.ImageSource;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

public class CameraEnhancer implements ImageSource
{
    private final Queue<DCEFrame> frames;
    private final DCECameraView cameraView = new DCECameraView();

    public CameraEnhancer(DCEFrame... frames) {
        this.frames = new ArrayDeque<>(Arrays.asList(frames));
    }

    @Override
    public synchronized ImageData getImage() {
        return frames.poll();
    }

    public DCECameraView getCameraView() {
        return cameraView;
    }

    /** A camera would zoom to the region; the stand-in has nothing to zoom. */
    void setZoomRegion(Rect region, int level) {
    }
}
