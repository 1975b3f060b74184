/*
 * Single callback per scanned frame, given the frame id, the image and its results; ScanningTest's
 * listener also tolerates null results.
 */
package com.talreren.dlr;

import com.talreren.core.ImageData;

/**
 * Receives the verified results of each frame while the recognizer scans an image source.
 */
public interface LabelResultListener
{
    void labelResultCallback(int frameId, ImageData image, DLRResult[] results);
}
