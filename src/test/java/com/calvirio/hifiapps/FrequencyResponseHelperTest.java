/*
 * Checks the results screen's two plot views under Robolectric. Each test stores a two-curve
 * series through ResponseActivityTest, opens the activity, lets its looper settle and reads the
 * drawn series back from the XYPlot registry. The frequency test checks the curve offsets, the
 * decade spacing of the x axis and that the report gets a plot image only after Done. The impulse
 * test checks the peak position, the offset, the ms/metre switch and that a saved t=0 shift is
 * read back.
 */
package com.calvirio.hifiapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.TextView;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.calvirio.hifiapps.guihelper.ValueSeekBar;
import com.calvirio.sp_setup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

/** The frequency and impulse response plots of the results screen (jobs J6, J7). */
@RunWith(RobolectricTestRunner.class)
public class FrequencyResponseHelperTest {

    /**
     * Highest y value of a series. An empty series gives negative infinity, which would fail every
     * equality check below.
     */
    private static double maxY(XYSeries s) {
        double max = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < s.size(); i++) max = Math.max(max, s.getY(i).doubleValue());
        return max;
    }

    @Test
    public void frPlotNormalisesEachCurveOffsetsTheSecondOnALog10AxisAndGivesItsImageToTheReport() {
        ResponseActivityTest.store("LIST_plot", true);
        ResponseActivity ra = ResponseActivityTest.open(null);
        // Asked before the looper has run, so no image exists yet.
        assertNull(FrequencyResponseHelper.FrPlotFragment.showPlotImage(ra, null));
        ResponseActivityTest.settle();

        XYPlot plot = ra.findViewById(R.id.XYPlotFr);
        List<XYSeries> curves = plot.getRegistry().getSeriesList();
        assertEquals(2, curves.size());
        assertEquals("L_1", curves.get(0).getTitle());
        // The first curve's maximum sits at exactly 0 dB, so each curve is normalised to its own
        // peak.
        assertEquals(0, maxY(curves.get(0)), 1e-9);
        // "Curves mutually offset" 1: each further curve 5 dB lower
        assertEquals(-5, maxY(curves.get(1)), 1e-9);

        // Done hands the image over; before this click the image query above returned null.
        ra.findViewById(R.id.buttonDoneFR).performClick();
        ResponseActivityTest.settle();
        assertNotNull(FrequencyResponseHelper.FrPlotFragment.showPlotImage(ra, null));
        // 100 Hz, 1 kHz and 10 kHz at equal distances in the plot as drawn: the frequency axis is drawn by decade
        float x100 = plot.seriesToScreenX(100), x1k = plot.seriesToScreenX(1000);
        // Guards against a collapsed axis, where the equal-spacing check would pass trivially with
        // both distances near zero.
        assertTrue(x1k - x100 > 10);
        // Equal screen distances for the tenfold steps 100→1000 and 1000→10000, within half a
        // pixel, hold only on a logarithmic axis.
        assertEquals(x1k - x100, plot.seriesToScreenX(10000) - x1k, 0.5);
    }

    @Test
    public void irPlotPutsThePeakAtZeroOffsetsTheSecondCurveAndSwitchesMsAndMetres() throws ReflectiveOperationException {
        ResponseActivityTest.store("LIST_plot", true);
        ResponseActivity ra = ResponseActivityTest.open(null);
        assertNull(FrequencyResponseHelper.IrPlotFragment.showImageDialog(ra, null));
        ResponseActivityTest.settle();

        XYPlot plot = ra.findViewById(R.id.XYPlotIr);
        List<XYSeries> curves = plot.getRegistry().getSeriesList();
        assertEquals(2, curves.size());
        XYSeries left = curves.get(0);
        int peak = 0;
        for (int i = 0; i < left.size(); i++) if (left.getY(i).doubleValue() > left.getY(peak).doubleValue()) peak = i;
        double peakX = left.getX(peak).doubleValue(), lastX = left.getX(left.size() - 1).doubleValue();
        assertEquals(0, peakX, 0.05);
        // logarithmic view, vertical offset 1: the second curve 10 dB lower
        assertEquals(maxY(left) - 10, maxY(curves.get(1)), 1e-6);

        // Read before the click, so the expected factor below comes from the unit that was in
        // force when lastX was taken.
        String unit = FrequencyResponseHelper.IrPlotFragment.timeUnit;
        ra.findViewById(R.id.buttonIrOverlayXMsOrM).performClick();
        ResponseActivityTest.settle();
        XYSeries switched = plot.getRegistry().getSeriesList().get(0);
        // Converts ms to metres. If speedOfSound is in m/s, e.g. 343, then 1 ms is 0.343 m and a
        // last x of 10 ms becomes 3.43 m; from metres the value is divided instead.
        double factor = SetupPreferenceActivity.speedOfSound / 1000.0;
        assertEquals(lastX * ("ms".equals(unit) ? factor : 1 / factor), switched.getX(switched.size() - 1).doubleValue(), 1e-6);

        // t=0 of L_1 moved by 2 ms and saved: chosen again, its shift reads back as 2 ms
        Spinner t0 = ra.findViewById(R.id.spinnerIrOverlayT0Offset);
        t0.setSelection(1);
        ResponseActivityTest.settle();
        // The slider is private, so reflection sets its value directly instead of dragging it. The
        // fragment is the one placed in the activity's content view.
        Field slider = FrequencyResponseHelper.IrPlotFragment.class.getDeclaredField("shiftSlider");
        slider.setAccessible(true);
        ((ValueSeekBar) slider.get(ra.getSupportFragmentManager().findFragmentById(android.R.id.content))).value = 2.0;
        ra.findViewById(R.id.buttonIrT_0_save_permanently).performClick();
        ResponseActivityTest.settle();
        // Switching away and back makes the screen read the shift again from what was saved, not
        // from the slider.
        t0.setSelection(0);
        ResponseActivityTest.settle();
        t0.setSelection(1);
        ResponseActivityTest.settle();
        assertEquals("2.0 ms", ((TextView) ra.findViewById(R.id.textViewIROverlayT0OffsetValue)).getText().toString());
    }
}
