/*
 * Exercises the settings calls in three ways. It switches the character model through get, update
 * and reset. It loads a JSON template, edits a mode argument and writes the result to a string and
 * to a file that a second recognizer reloads. It also splits results by barcode reference regions
 * and expects non-zero codes from bad settings calls, reusing the label, the expected text and the
 * helpers of LabelRecognizerTest.
 */
package com.talreren.dlr;

import static com.talreren.dlr.LabelRecognizerTest.LABEL;
import static com.talreren.dlr.LabelRecognizerTest.LABEL_TEXT;
import static com.talreren.dlr.LabelRecognizerTest.assertFailsWithCode;
import static com.talreren.dlr.LabelRecognizerTest.texts;
import static org.junit.Assert.assertEquals;

import android.graphics.Point;

import com.talreren.core.BarcodeResult;
import com.talreren.core.Quadrilateral;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RuntimeSettingsTest
{
    /**
     * Template named "label" with the default NumberLetter model and one TextAreaModes entry, Full
     * at level 1; outputRuntimeSettings finds it by that name, so "other" fails further down.
     */
    static final String TEMPLATE = "{\"Name\":\"label\",\"CharacterModelName\":\"NumberLetter\","
            + "\"TextAreaModes\":[{\"Mode\":\"Full\",\"Level\":1}]}";

    @Test
    public void settingsChangeTheModelAndResetRestoresIt() throws Exception {
        // A static call registers the model, so no recognizer is needed, and it must come before
        // any settings name NumberLetterDash; its character list adds '-' to the digits and
        // capitals, and the two empty arrays fill the other model parts.
        LabelRecognizer.appendCharacterModelBuffer("NumberLetterDash", new byte[0],
                "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-".getBytes(), new byte[0]);
        LabelRecognizer recognizer = new LabelRecognizer();
        // The field of the returned settings object is changed and then pushed back with
        // updateRuntimeSettings, after which a fresh get reports the new name.
        DLRRuntimeSettings settings = recognizer.getRuntimeSettings();
        assertEquals("NumberLetter", settings.characterModelName);
        settings.characterModelName = "NumberLetterDash";
        recognizer.updateRuntimeSettings(settings);
        assertEquals("NumberLetterDash", recognizer.getRuntimeSettings().characterModelName);
        // With '-' allowed, the second line keeps its dash: "EXP2027-05" instead of "EXP202705".
        assertEquals("LOT4711|EXP2027-05", texts(recognizer.recognizeFile(LABEL)));

        // Resetting brings back the default model and the default reading.
        recognizer.resetRuntimeSettings();
        assertEquals("NumberLetter", recognizer.getRuntimeSettings().characterModelName);
        assertEquals(LABEL_TEXT, texts(recognizer.recognizeFile(LABEL)));
    }

    @Test
    public void templatesAndModeArgumentsRoundTripThroughStringsAndFiles() throws Exception {
        LabelRecognizer recognizer = new LabelRecognizer();
        recognizer.initRuntimeSettings(TEMPLATE);
        // Arguments are addressed by mode array name, entry index and argument name, and are set
        // and read as strings, so level 3 reads back as "3".
        recognizer.setModeArgument("TextAreaModes", 0, "Level", "3");
        assertEquals("3", recognizer.getModeArgument("TextAreaModes", 0, "Level"));
        assertEquals("Full", recognizer.getModeArgument("TextAreaModes", 0, "Mode"));
        String output = recognizer.outputRuntimeSettings("label");
        // The written template keeps the edited level as a JSON string value.
        assertEquals("3", new JSONObject(output).getJSONArray("TextAreaModes").getJSONObject(0).getString("Level"));

        File file = File.createTempFile("template", ".json");
        // An empty name writes the current template, the same text that "label" gave.
        recognizer.outputRuntimeSettingsToFile("", file.getPath());
        assertEquals(output, new String(Files.readAllBytes(file.toPath())));
        LabelRecognizer other = new LabelRecognizer();
        // A second recognizer reloads the file to the exact same text and still reads the label,
        // so the file makes a full round trip.
        other.initRuntimeSettingsFromFile(file.getPath());
        assertEquals(output, other.outputRuntimeSettings(""));
        assertEquals(LABEL_TEXT, texts(other.recognizeFile(LABEL)));
    }

    /**
     * Builds an axis-aligned box clockwise from the top left; (0, 70, 360, 120) gives the corners
     * (0,70), (360,70), (360,120), (0,120).
     */
    private static BarcodeResult barcodeAround(int left, int top, int right, int bottom) {
        BarcodeResult barcode = new BarcodeResult();
        barcode.location = new Quadrilateral();
        barcode.location.points = new Point[] {new Point(left, top), new Point(right, top),
                new Point(right, bottom), new Point(left, bottom)};
        return barcode;
    }

    @Test
    public void referenceRegionsSplitTheResults() throws Exception {
        LabelRecognizer recognizer = new LabelRecognizer();
        // The lower box, y 70 to 120, is given first, and one DLRResult comes back per region in
        // that order, so "EXP202705" is results[0] and "LOT4711" is results[1].
        recognizer.updateReferenceRegionFromBarcodeResults(new BarcodeResult[] {
                barcodeAround(0, 70, 360, 120), barcodeAround(0, 10, 360, 65)}, "default");
        DLRResult[] results = recognizer.recognizeFile(LABEL);
        assertEquals(2, results.length);
        assertEquals("EXP202705", texts(new DLRResult[] {results[0]}));
        assertEquals("LOT4711", texts(new DLRResult[] {results[1]}));
    }

    @Test
    public void settingsErrorsHaveNonZeroCodes() throws Exception {
        LabelRecognizer recognizer = new LabelRecognizer();
        // Truncated JSON, a missing file, an unknown template name, a file in a missing folder, an
        // unknown mode array, index 1 of a one-entry array and an unset argument must each fail
        // with a code.
        assertFailsWithCode(() -> recognizer.initRuntimeSettings("{\"Name\":"));
        assertFailsWithCode(() -> recognizer.initRuntimeSettingsFromFile("missing.json"));
        recognizer.initRuntimeSettings(TEMPLATE);
        assertFailsWithCode(() -> recognizer.outputRuntimeSettings("other"));
        assertFailsWithCode(() -> recognizer.outputRuntimeSettingsToFile("", "missing/dir/template.json"));
        assertFailsWithCode(() -> recognizer.setModeArgument("NoModes", 0, "Level", "1"));
        assertFailsWithCode(() -> recognizer.getModeArgument("TextAreaModes", 1, "Level"));
        assertFailsWithCode(() -> recognizer.getModeArgument("TextAreaModes", 0, "Unset"));
        // updateRuntimeSettings accepts an unknown model name; the failure only shows at
        // recognition.
        DLRRuntimeSettings settings = recognizer.getRuntimeSettings();
        settings.characterModelName = "NoSuchModel";
        recognizer.updateRuntimeSettings(settings);
        assertFailsWithCode(() -> recognizer.recognizeFile(LABEL));
    }
}
