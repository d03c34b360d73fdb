package com.calvirio.hifiapps;

import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.sp_setup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The evaluation report of the results screen. */
@RunWith(RobolectricTestRunner.class)
public class PlotSettingsTest {

    @Test
    public void reportOfTwoStoredMeasurementsHasNoTokenLeft() {
        ResponseActivityTest.store("LIST_report", true);
        ResponseActivity ra = ResponseActivityTest.open(null);
        PlotSettings report = new PlotSettings(ra);
        String html = report.buildResultHtml();

        assertEquals(2, report.configs.get("LIST_report").items.size());
        assertTrue(html.contains("L_1") && html.contains("R_1"));
        assertFalse(html, html.contains("Error replacing"));
        // left for ResponseActivity: the shop button, and the two diagrams that export and mail embed
        String left = html.replace(PlotSettings.KEY_TITLE, "")
                .replace("<!--$IMG_FR_BASE64$-->", "").replace("<!--$IMG_IR_BASE64$-->", "");
        Matcher token = Pattern.compile("\\$[A-Z0-9_]+\\$").matcher(left);
        boolean found = token.find();
        assertFalse(found ? token.group() : "", found);
        // the equalizer script scales the default 20 dB range to half the box, the bass notice is a row of its own
        assertTrue(html.contains("topProzent = (avgArray[iFreq]-reference[iFreq])*2.5+50;"));
        assertFalse(html, Pattern.compile("colspan=\\d+;").matcher(html).find());
        assertEquals("T10", PlotSettings.describeFlags(Measurement.Flags.RANGE_T10));
        // one group whose measured positions need no absorbers, measured without a calibrated microphone
        assertEquals(PlacementAdvisor.PraLevel.PRA_YES, report.analysis.analyzePlacement(report, false).praLevel);
        assertTrue(report.new UncalibratedNote().getUncalibratedNoteForAll(false)
                .contains(ra.getString(R.string.measurement_done_uncalibrated_microphone)));

        // a text block switched off in the config tab is cut from the page
        assertTrue(html.contains("Suggestions for Improvement"));
        ApplicationHifiApps.sharedLogic.settings.put(PlotSettings.showTextBlocksImprovement, "");
        assertFalse(report.buildResultHtml().contains("Suggestions for Improvement"));
    }
}
