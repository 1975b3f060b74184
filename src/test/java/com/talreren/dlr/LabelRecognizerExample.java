/*
 * Runs under Robolectric so the Android classes are available: builds a recognizer, prints the
 * engine version, then recognizes the file named by the image system property and prints each
 * line's text followed by its four corners as (x, y) pairs, region after region.
 */
package com.talreren.dlr;

import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Prints the lines read from the image named by -Dimage:
 * mvn -q test -Dtest=LabelRecognizerExample -Dimage=path/to/label.png
 */
@RunWith(RobolectricTestRunner.class)
public class LabelRecognizerExample
{
    @Test
    public void printLines() throws Exception {
        LabelRecognizer recognizer = new LabelRecognizer();
        System.out.println("Version " + LabelRecognizer.getVersion());
        for (DLRResult result : recognizer.recognizeFile(System.getProperty("image"))) {
            for (DLRLineResult line : result.lineResults) {
                StringBuilder corners = new StringBuilder();
                for (Point point : line.location.points)
                    corners.append(" (").append(point.x).append(", ").append(point.y).append(")");
                System.out.println(line.text + corners);
            }
        }
    }
}
