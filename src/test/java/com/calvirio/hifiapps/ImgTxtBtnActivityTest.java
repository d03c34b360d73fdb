/*
 * Checks that the two buttons of this screen start their activities with both the no-history and
 * the exclude-from-recents flags set. The first opens the delay test, the second the guided
 * measurement in the MM_PHASE_WITH_INTRO mode.
 */
package com.calvirio.hifiapps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calvirio.sp_setup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImgTxtBtnActivityTest {

    @Test
    public void buttonsStartTheDelayTestAndThePhaseMeasurement() {
        ImgTxtBtnActivity activity = Robolectric.buildActivity(ImgTxtBtnActivity.class).setup().get();
        // Masking with the two flags checks that both are set while allowing any other flags on
        // the intent.
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;

        activity.findViewById(R.id.buttonDlgImgTxt1).performClick();
        // Robolectric records started activities instead of launching them; each call takes the
        // next recorded intent.
        Intent delay = shadowOf(activity).getNextStartedActivity();
        assertEquals(DelayLTActivity.class.getName(), delay.getComponent().getClassName());
        assertEquals(flags, delay.getFlags() & flags);

        activity.findViewById(R.id.buttonDlgImgTxt2).performClick();
        Intent phase = shadowOf(activity).getNextStartedActivity();
        assertEquals(GuidedMeasurementActivity.class.getName(), phase.getComponent().getClassName());
        assertEquals("MM_PHASE_WITH_INTRO", phase.getStringExtra(MainActivity.EXTRA_MEASUREMENT_MODE));
        assertEquals(flags, phase.getFlags() & flags);
    }
}
