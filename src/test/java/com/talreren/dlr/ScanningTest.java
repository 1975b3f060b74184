/*
 * Drives the scanning loop: startScanning fetches images from the set ImageSource on a thread of
 * its own, recognizes them and calls the listener until stopScanning. One test checks that a
 * camera frame's id reaches the listener and that its lines are drawn on layer 3 of the camera
 * view, shifted by the frame's crop region. Another checks that a plain source reports frame id 0,
 * falls silent after a stop and scans again after a restart. The last checks that a loop stopped
 * while blocked in getImage fetches nothing more after a quick restart.
 */
package com.talreren.dlr;

import static com.talreren.dlr.LabelRecognizerTest.LABEL;
import static com.talreren.dlr.LabelRecognizerTest.LABEL_TEXT;
import static com.talreren.dlr.LabelRecognizerTest.pixels;
import static com.talreren.dlr.LabelRecognizerTest.texts;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.graphics.Rect;

import com.talreren.core.ImageData;
import com.talreren.dce.CameraEnhancer;
import com.talreren.dce.DCEFrame;
import com.talreren.dce.DrawingItem;
import com.talreren.dce.QuadDrawingItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ScanningTest
{
    /** Counts the callbacks and queues the frame id and results of those that report lines. */
    static class Reports implements LabelResultListener {
        /**
         * Counts every callback, including those without results, so a loop that still runs can be
         * told apart from a stopped one.
         */
        final AtomicInteger calls = new AtomicInteger();
        /**
         * A thread-safe queue, since callbacks arrive on the scanning thread while the test polls
         * from its own.
         */
        final BlockingQueue<Object[]> reported = new LinkedBlockingQueue<>();

        @Override
        public void labelResultCallback(int frameId, ImageData image, DLRResult[] results) {
            calls.incrementAndGet();
            if (results != null)
                reported.add(new Object[] {frameId, results});
        }
    }

    @Test
    public void cameraFrameSeenTwiceIsReportedWithItsIdAndDrawnShiftedByTheCrop() throws Exception {
        // The crop from (100, 50) to (460, 180) marks where the frame's pixels lie in the camera
        // picture.
        DCEFrame frame = pixels(LABEL, new DCEFrame(7, new Rect(100, 50, 460, 180)));
        // The same frame is served twice because the test expects a report only once a frame has
        // been seen twice; after that the camera yields null.
        CameraEnhancer camera = new CameraEnhancer(frame, frame);
        LabelRecognizer recognizer = new LabelRecognizer();
        Reports reports = new Reports();
        recognizer.setImageSource(camera);
        recognizer.setLabelResultListener(reports);
        recognizer.startScanning();
        // poll waits up to 30 seconds and returns null on a timeout, which would then fail at
        // report[0] with a NullPointerException.
        Object[] report = reports.reported.poll(30, SECONDS);
        recognizer.stopScanning();

        assertEquals(7, report[0]);
        DLRLineResult[] lines = ((DLRResult[]) report[1])[0].lineResults;
        assertEquals(LABEL_TEXT, texts((DLRResult[]) report[1]));
        // Layer 3 holds one QuadDrawingItem per line, in line order; each corner is the line's
        // corner moved by the crop's left and top, so a corner at (10, 20) is drawn at (110, 70).
        List<DrawingItem> items = camera.getCameraView().getDrawingLayer(3).getDrawingItems();
        assertEquals(lines.length, items.size());
        for (int i = 0; i < lines.length; i++) {
            for (int k = 0; k < 4; k++) {
                Point location = lines[i].location.points[k];
                assertEquals(new Point(location.x + 100, location.y + 50), ((QuadDrawingItem) items.get(i)).getQuad().points[k]);
            }
        }
    }

    @Test
    public void plainSourceReportsFrameIdZeroUntilScanningStops() throws Exception {
        ImageData label = pixels(LABEL, new ImageData());
        LabelRecognizer recognizer = new LabelRecognizer();
        Reports reports = new Reports();
        // A plain source carries no frame id, so the listener gets 0; the lambda serves the same
        // image on every fetch.
        recognizer.setImageSource(() -> label);
        recognizer.setLabelResultListener(reports);
        recognizer.startScanning();
        Object[] report = reports.reported.poll(30, SECONDS);
        assertEquals(0, report[0]);
        assertEquals(LABEL_TEXT, texts((DLRResult[]) report[1]));

        recognizer.stopScanning();
        // After the stop, the 2 seconds let the callback for the frame in flight land; the count
        // must then stay the same for another second.
        Thread.sleep(2000); // the frame being recognized is still reported
        int calls = reports.calls.get();
        Thread.sleep(1000);
        assertEquals(calls, reports.calls.get());

        reports.reported.clear();
        // The same recognizer must scan again after a stop.
        recognizer.startScanning();
        assertNotNull(reports.reported.poll(30, SECONDS));
        recognizer.stopScanning();
    }

    @Test
    public void loopStoppedWhileRecognizingEndsAfterAQuickRestart() throws Exception {
        ImageData label = pixels(LABEL, new ImageData());
        // Synchronized because the scanning threads add to it while the test reads it.
        List<Thread> callers = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch fetched = new CountDownLatch(1), restarted = new CountDownLatch(1), sixCalls = new CountDownLatch(6);
        LabelRecognizer recognizer = new LabelRecognizer();
        // Each fetch records its thread and blocks until the restart; an interrupt returns null
        // instead of the image.
        recognizer.setImageSource(() -> {
            callers.add(Thread.currentThread());
            fetched.countDown();
            sixCalls.countDown();
            try {
                restarted.await();
            } catch (InterruptedException e) {
                return null;
            }
            return label;
        });
        recognizer.startScanning();
        assertTrue(fetched.await(30, SECONDS));
        // The stop and the restart both happen while the first loop is still blocked inside
        // getImage.
        recognizer.stopScanning();
        recognizer.startScanning();
        // Releasing the latch lets the old fetch return and the new loop run; six fetches in all
        // show that the new loop keeps going.
        restarted.countDown();
        assertTrue(sixCalls.await(30, SECONDS));
        recognizer.stopScanning();
        // The first loop's thread must appear exactly once, so after its blocked fetch returns it
        // ends without fetching again and every other fetch came from the new loop.
        assertEquals(1, Collections.frequency(callers, callers.get(0)));
    }
}
