package com.calvirio.hifiapps;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.analysis.Room;
import com.calvirio.sp_setup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The evaluation report of the results screen and the rating criteria of its config tab. */
@RunWith(RobolectricTestRunner.class)
public class PlotSettingsTest {

    @Test
    public void reportOfTwoStoredMeasurementsHasNoTokenLeft() throws InterruptedException {
        ResponseActivity ra = Robolectric.buildActivity(ResponseActivity.class).setup().get();
        for (String name : new String[]{"L_1", "R_1"}) {
            Measurement m = new Measurement("LIST_report/" + name, name.charAt(0), null, 1, 20, 20000, 48000);
            m.room.copyFrom(ra, Room.defaultRooms().get(0));
            m.simulate(ra);
            m.shown = true;
            assertNull(m.save(ra));
        }
        // the list is reloaded as after the measurement dialog
        ra.onDialogClosed();
        while (ApplicationHifiApps.sharedLogic.refreshState == Measurement.MeasurementState.JUST_UPDATING) {
            Thread.sleep(50);
        }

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

        // a text block switched off in the config tab is cut from the page
        ApplicationHifiApps.sharedLogic.settings.put(PlotSettings.peakLabel, "");
        assertFalse(report.buildResultHtml().contains("Suggestions for Improvement"));
    }

    @Test
    public void criterionSetInConfigTabIsReadBackFromItsFile() {
        ResponseActivity ra = Robolectric.buildActivity(ResponseActivity.class).setup().get();
        View tab = LayoutInflater.from(ra).inflate(R.layout.fragment_response_conf, null);
        PlotSettings.setupSettingsUIOnce(tab, ra);
        TextView roomModeHz = tab.findViewById(R.id.textViewRACONF_minMaxRoomModeHz);
        assertEquals("30...180", roomModeHz.getText().toString());

        roomModeHz.setText("40...160");
        PlotSettings.saveSettings(ra, tab, "test");
        ApplicationHifiApps.sharedLogic.settings = null;
        View reopened = LayoutInflater.from(ra).inflate(R.layout.fragment_response_conf, null);
        PlotSettings.setupSettingsUIOnce(reopened, ra);

        assertEquals("40...160", ((TextView) reopened.findViewById(R.id.textViewRACONF_minMaxRoomModeHz)).getText().toString());
    }
}
