/*
 * Draws impulse-response curves in a dialog fragment as a measurement reports progress. The
 * measurement calls onUpdate repeatedly. Progress updates fill the first half of the bar. When the
 * measurement finishes, one series is added for each enabled curve-type bit and each filter, and
 * each series advances the second half of the bar. The static settings drive the pass: the
 * shown-curves mask picks both the curve types and whether curves are stacked vertically or
 * shifted in time, and the spacing settings give the size of that shift.
 */
package com.calvirio.hifiapps;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.fragment.app.DialogFragment;
import com.androidplot.ui.Formatter;
import com.androidplot.xy.FixedSizeEditableXYSeries;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.XYPlot;
import com.calvirio.hifiapps.analysis.ImpulseResponses;
import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.util.AppUtils;
import java.util.ArrayList;

@SuppressLint("SetTextI18n")
class ResponsePlotDialogs {

    /**
     * Receives measurement callbacks and expects plot, progressBar, progressLabel, errorText and
     * activity to be set before the first update arrives.
     */
    public static class IrPlotFragment extends DialogFragment implements Measurement.MeasurementListener {

        /**
         * This static value is shared by every instance; any value other than "ms" switches the x
         * axis from milliseconds to distance.
         */
        public static String timeUnit = "ms";
        ResponseActivity activity;
        private XYPlot plot;
        private ProgressBar progressBar;
        private TextView progressLabel, errorText;
        private final ArrayList<ToggleButton> extraToggles = new ArrayList<>();

        ArrayList<SpinnerItem<Object>> filterItems2 = new ArrayList<>();
        ArrayList<SpinnerItem<Object>> legendItems = new ArrayList<>();

        @Override
        public void onUpdate(final Measurement.CurveResult result, final Measurement.MeasurementListener.ProgressState state) {
            // Both progress widgets are made visible on every state, including the error state,
            // which does not hide them again.
            progressLabel.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            if (state == Measurement.MeasurementListener.ProgressState.UGM_ERROR) {
                AppUtils.showToastLong(result.errorMessage, activity);
            } else if (state == Measurement.MeasurementListener.ProgressState.UGM_PROGRESS) {
                progressLabel.setText("Step 1 " + result.stepName);
                // Measurement progress is halved, so it spans 0 to 50 and leaves 50 to 100 for
                // drawing.
                progressBar.setProgress((int) (result.progress * 0.5));
            } else if (state == Measurement.MeasurementListener.ProgressState.UGM_FINISHED) {
                // For a distance axis, milliseconds are multiplied by speed of sound divided by
                // 1000, giving distance per millisecond.
                final double timeScale = "ms".equals(timeUnit) ? 1.0 : SetupPreferenceActivity.speedOfSound / 1000.0;
                final int vSpacing;
                {
                    // If either bit 15 or bit 16 of the mask is set, the filters are stacked
                    // vertically; otherwise they are shifted along the time axis.
                    int f = shownCurvesSetting.value & 0x18000;
                    vSpacing = f != 0 ? 1 : 0;
                }
                double heapUsage = AppUtils.heapUsagePercent(activity);
                double maxHeapDiffer = 0;
                // one pass per curve type bit that is enabled in the shown-curves mask
                for (int i = 1; i < (1 << 14); i *= 2) {
                    if ((shownCurvesSetting.value & i) != 0) {
                        if (result.errorMessage != null) {
                            errorText.setVisibility(View.VISIBLE);
                            errorText.setText(result.errorMessage);
                        } else {
                            for (int j = 0; j < result.filters.size(); j++) {
                                // The offset is 10 times the spacing setting per filter index, so
                                // with setting 1 the third filter (j=2) is offset by 20.
                                final int vOff = vSpacing != 0 ? j * 10 * vSpacingSetting.value : 0;
                                final int hOff = vSpacing == 0 ? j * 10 * hSpacingSetting.value : 0;
                                final ImpulseResponses.FilterBank filter = result.filters.get(j);
                                if (filter.status == ImpulseResponses.FilterBank.FilterStatus.ERR_2_FILTER_NO_OVLP) {
                                    errorText.setVisibility(View.VISIBLE);
                                    errorText.setText(AppUtils.pickStringByLanguage(
                                            "Filter 1+2: too little overlap",
                                            "Filter 1+2: zu wenig \u00dcberlapp"
                                    ));
                                    // This return leaves the progress widgets visible and skips
                                    // every remaining filter and curve type.
                                    return;
                                }
                                // The single curve-type bit i selects which response this filter
                                // bank returns.
                                final Measurement.CurveData curve = filter.getResponse(activity, i);

                                if (curve.errorMessage != null) {
                                    errorText.setVisibility(View.VISIBLE);
                                    errorText.setText(curve.errorMessage);
                                } else {
                                    // This gives milliseconds per point: with scale 1 and 48000
                                    // Hz, each point is about 0.0208 ms apart.
                                    final double deltaMs = curve.scale * 1000.0 / result.sampleRate;
                                    final FixedSizeEditableXYSeries series = new FixedSizeEditableXYSeries(
                                            result.info.title, curve.values.length);
                                    for (int i2 = 0; i2 < curve.values.length; i2++) {
                                        // Every curve starts 10 ms before zero, and any horizontal
                                        // offset is added before the conversion to the axis unit.
                                        series.setX((i2 * deltaMs - 10.0 + hOff) * timeScale, i2);
                                        series.setY(curve.values[i2] - vOff, i2);
                                    }
                                    double heapUsage2 = heapUsage;
                                    final Formatter<XYPlot> plotFormatter = new LineAndPointFormatter(0xFFCCCCCC, null, null, null);
                                    plotFormatter.setLegendIconEnabled(false);
                                    series.setTag("TAG_WNDW_IR");
                                    plot.addSeries(series, plotFormatter);

                                    if (vSpacing != 0) {
                                        // The y range is widened so the lowest shifted curve still
                                        // fits, using its offset plus the dB range.
                                        adjustYRange(-vOff - SetupPreferenceActivity.getDbRangeForCalc(activity));
                                    }

                                    progressLabel.setText("Draw " + (j + 1) + "/" + result.filters.size());
                                    // The second half of the bar is filled per filter: for j=0 of
                                    // 4 filters this gives 50 + 12 = 62.
                                    progressBar.setProgress(50 + (int) (100 * (j + 1) * 0.5 / result.filters.size()));
                                    progressBar.invalidate();

                                    heapUsage = AppUtils.heapUsagePercent(activity);
                                    // This tracks the largest drop in the heap reading across one
                                    // curve. For example, if readings go 40 to 30, the drop is 10
                                    // and 20 is not greater than 30, so drawing goes on; if they
                                    // then go 30 to 18, the drop is 12 and 24 is greater than 18,
                                    // so drawing stops.
                                    maxHeapDiffer = Math.max(maxHeapDiffer, heapUsage2 - heapUsage);
                                    // stop drawing when the heap left is no longer twice the largest per-curve use
                                    if (maxHeapDiffer * 2 > heapUsage) {
                                        AppUtils.showToastLong(AppUtils.pickStringByLanguage("Memory problem. Some curves are not shown.", "Speicher Problem. Einige Kurven werden nicht gezeigt."), activity);
                                        progressLabel.setVisibility(View.GONE);
                                        progressBar.setVisibility(View.GONE);
                                        plot.redraw();
                                        return;
                                    }
                                }
                            }
                            progressLabel.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            // This sits inside the curve-type loop, so the Schroeder curves and
                            // the redraw run once per enabled bit.
                            plotSchroederCurves(result);
                            plot.redraw();
                        }
                    }
                }
            }
        }

        /**
         * Its value multiplies the vertical step of 10 per filter; a value of 0 stacks the curves
         * on top of each other.
         */
        static final IntSetting vSpacingSetting = new IntSetting("irPlotVSpacing", "Curves mutually offset", "Kurven gegeneinander versetzt", 0, 2, 1, 1);

        static final IntSetting hSpacingSetting = new IntSetting("irPlotHSpacing", "Curves mutually offset", "Kurven gegeneinander versetzt", 0, 2, 1, 1);

        /**
         * The default mask sets bit 5, which is one curve type, and bit 15, which is inside
         * 0x18000, so vertical stacking is on by default.
         */
        static final IntSetting shownCurvesSetting = new IntSetting("irPlotShownCurves", "Shown curves", "Gezeigte Kurven", Integer.MIN_VALUE + 1, Integer.MAX_VALUE, 0b1000_0000_0010_0000, 0b1000_0000_0010_0000);
    }
}
