/*
 * Checks the recognizer end to end against a two-line label image. It covers the format of the
 * engine version, the same text read from a path, from file bytes and from two bitmap configs, the
 * geometry of the line boxes, turning a rotated raw buffer with nativeRotateImage, and non-zero
 * error codes for bad input. Its static helpers are shared with the other test classes: texts
 * flattens results into one comparable string, pixels loads a file into an ImageData or a
 * subclass, and assertFailsWithCode runs a throwing lambda through Call.
 */
package com.talreren.dlr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talreren.core.ImageData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LabelRecognizerTest
{
    /**
     * Relative to the working directory, so the tests expect to run from the project root, as
     * Maven does.
     */
    static final String LABEL = "src/test/resources/label.png";
    /** The label's two lines as the default NumberLetter model reads them: no '-', spaces left out. */
    static final String LABEL_TEXT = "LOT4711|EXP202705";

    /**
     * Lets lambdas throw checked exceptions, which Runnable does not allow.
     */
    interface Call {
        void run() throws Exception;
    }

    /**
     * Passes only when call throws LabelRecognizerException with a non-zero code; any other
     * exception escapes and fails the test, and the message is shown if the code is 0.
     */
    static void assertFailsWithCode(Call call) throws Exception {
        try {
            call.run();
            fail("no LabelRecognizerException");
        } catch (LabelRecognizerException e) {
            assertNotEquals(e.getMessage(), 0, e.errorCode);
        }
    }

    /** The text of each line, without spaces, joined by '|'. */
    static String texts(DLRResult[] results) {
        // Walks regions in array order, then the lines within each, so two regions holding "A" and
        // "B C" give "A|BC"; no lines at all give an empty string.
        List<String> lines = new ArrayList<>();
        for (DLRResult result : results)
            for (DLRLineResult line : result.lineResults)
                lines.add(line.text.replace(" ", ""));
        return String.join("|", lines);
    }

    /** Fills image with the pixels of an image file, 4 bytes a pixel (format 10). */
    static <T extends ImageData> T pixels(String path, T image) {
        // decodeFile gives null for an unreadable file, which then fails on the next line with a
        // NullPointerException.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // getByteCount covers rowBytes times height, so any row padding is copied and the stride
        // set below keeps it; the generic return lets callers get a DCEFrame back as a DCEFrame.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        image.bytes = buffer.array();
        image.width = bitmap.getWidth();
        image.height = bitmap.getHeight();
        image.stride = bitmap.getRowBytes();
        // Set without looking at the bitmap's config, so it holds only while decodeFile yields 4
        // bytes a pixel.
        image.format = 10;
        return image;
    }

    @Test
    public void createsRecognizerAndReportsEngineVersion() throws Exception {
        new LabelRecognizer();
        // The version string doubles as the failure message; for example "2.2.20(Algorithm:3.1.4)"
        // passes, while another prefix or a missing algorithm part fails.
        assertTrue(LabelRecognizer.getVersion(), LabelRecognizer.getVersion().matches("2\\.2\\.20\\(Algorithm:\\d+\\.\\d+\\.\\d+\\)"));
    }

    @Test
    public void readsLabelFromFileBytesAndBitmapWithDefaultModel() throws Exception {
        LabelRecognizer recognizer = new LabelRecognizer();
        DLRResult[] results = recognizer.recognizeFile(LABEL);
        assertEquals(LABEL_TEXT, texts(results));
        assertEquals(LABEL_TEXT, texts(recognizer.recognizeFileInMemory(Files.readAllBytes(Paths.get(LABEL)))));
        assertEquals(LABEL_TEXT, texts(recognizer.recognizeImage(BitmapFactory.decodeFile(LABEL))));
        // An RGB_565 copy has 2 bytes a pixel, so this checks that recognizeImage reads a second
        // bitmap config to the same text.
        assertEquals(LABEL_TEXT, texts(recognizer.recognizeImage(BitmapFactory.decodeFile(LABEL).copy(Bitmap.Config.RGB_565, false))));

        // Each location is the line's box: corners clockwise from the top left, the first line above.
        DLRLineResult first = results[0].lineResults[0], second = results[0].lineResults[1];
        // A horizontal top edge and a vertical right edge make the box axis-aligned; the first
        // line's bottom corner lying above the second line's top confirms top-to-bottom order.
        assertEquals(first.location.points[0].y, first.location.points[1].y);
        assertEquals(first.location.points[1].x, first.location.points[2].x);
        assertTrue(first.location.points[0].x < first.location.points[1].x);
        assertTrue(first.location.points[2].y < second.location.points[0].y);
    }

    @Test
    public void readsRotatedImageAfterTurningIt() throws Exception {
        ImageData rotated = pixels("src/test/resources/label-rotated.png", new ImageData());
        // Turning by 90 swaps the sides: the width becomes the old height and the stride becomes
        // that width times 4 bytes, so an image 130 pixels high gives a 520-byte stride.
        ImageData image = LabelRecognizer.nativeRotateImage(rotated, 90);
        assertEquals(rotated.height, image.width);
        assertEquals(rotated.height * 4, image.stride);
        assertEquals(LABEL_TEXT, texts(new LabelRecognizer().recognizeBuffer(image)));
        // Turning by 270 and then by 180 makes 450, which is 90 modulo 360, so the double turn
        // must also read upright; fresh recognizers keep the two checks independent.
        assertEquals(LABEL_TEXT, texts(new LabelRecognizer().recognizeBuffer(
                LabelRecognizer.nativeRotateImage(LabelRecognizer.nativeRotateImage(rotated, 270), 180))));
    }

    @Test
    public void reportsErrorsWithNonZeroCodes() throws Exception {
        LabelRecognizer recognizer = new LabelRecognizer();
        // A missing path, a file that is not an image, and three bytes that decode to nothing must
        // each fail with a code.
        assertFailsWithCode(() -> recognizer.recognizeFile("src/test/resources/missing.png"));
        assertFailsWithCode(() -> recognizer.recognizeFile("pom.xml"));
        assertFailsWithCode(() -> recognizer.recognizeFileInMemory(new byte[] {1, 2, 3}));
        ImageData gray = pixels(LABEL, new ImageData());
        // Only the format number changes while the bytes stay the same, and recognizeBuffer must
        // then fail.
        gray.format = 0;
        assertFailsWithCode(() -> recognizer.recognizeBuffer(gray));
        assertFailsWithCode(() -> {
            // nativeRotateImage is caught as a broader exception and cast back, so an exception of
            // any other type becomes a ClassCastException and fails the test; an angle of 45 must
            // be rejected.
            try {
                LabelRecognizer.nativeRotateImage(pixels(LABEL, new ImageData()), 45);
            } catch (Exception e) {
                throw (LabelRecognizerException) e;
            }
        });
        try {
            // The null check is matched by its exact message only; its code is not asserted.
            recognizer.updateReferenceRegionFromBarcodeResults(null, "");
            fail("null barcode results accepted");
        } catch (LabelRecognizerException e) {
            assertEquals("Barcode Result is null.", e.getMessage());
        }
    }
}
