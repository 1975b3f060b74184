// Stand-in for the camera view of the outside com.talreren.dce library: its drawing layers only.
package com.talreren.dce;

import java.util.HashMap;
import java.util.Map;

public class DCECameraView
{
    private final Map<Integer, DCEDrawingLayer> layers = new HashMap<>();

    public synchronized DCEDrawingLayer getDrawingLayer(int id) {
        return layers.computeIfAbsent(id, key -> new DCEDrawingLayer());
    }
}
