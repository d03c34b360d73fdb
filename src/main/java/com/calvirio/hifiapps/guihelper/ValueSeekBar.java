package com.calvirio.hifiapps.guihelper;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvirio.hifiapps.util.AppUtils;

/**
 * The bar works like a spring-loaded joystick rather than a position slider. It always rests at
 * progress 50. While it is held off-centre, a worker thread keeps stepping 'value' until release,
 * when it snaps back to 50.
 */
public /**
 * <p>A control that manages a SeekBar, TextView, and label/prompt view to display a value.
 * At run-time, it organizes both controls to quickly allow the user to change values over a
 * range. Additionally, it manages a background task that reports new values to you every so
 * often so that you can receive info even during the drag event. It does so by calling the
 * interface {@link ValueListener}, which you must implement.</p>
 *
 */
class ValueSeekBar {

    String label;
    public SeekBar seekBar;
    public volatile double value;
    double min, max, step;
    TextView valueView, labelView;
    public ValueListener listener;
    String format;
    int updateIntervalMs;

    /**
     * Creates a new ValueSeekBar
     * @param activity Activity context required for UI thread
     * @param parentView Parent View containing controls - necessary to use .findViewById()
     * @param seekBarId R.id of SeekBar view
     * @param min Minimum value
     * @param max Maximum value
     * @param start Starting value
     * @param step Stepping scale. Pass 0 to use default scale = (max-min) * 0.01; a negative step
     *             changes the value by multiplying with |step| instead of adding it
     * @param valueViewId R.id of TextView that displays the value
     * @param labelViewId R.id of TextView that label that you will show whenever user touches SeekBar
     * @param updAfterMs Call your {@link ValueListener} no more than every 'updAfterMs' milliseconds
     * @param format Format string used to display value in valueView, i.e. "%.1f"
     * @param labelId R.id of resource string for label to display in labelViewId when touching control
     * @param listener ValueListener that you must implement to get the seekbar's value
     */
    public ValueSeekBar(Activity activity, View parentView,
                        int seekBarId, double min, double max, double start, double step,
                        int valueViewId, int labelViewId, int updAfterMs, String format, int labelId,
                        ValueListener listener) {
        this.activity = activity;
        this.seekBar = parentView.findViewById(seekBarId);
        this.valueView = valueViewId==0 ? null : (TextView) parentView.findViewById(valueViewId);
        this.labelView = labelViewId==0 ? null : (TextView) parentView.findViewById(labelViewId);
        this.label = labelId!=0? activity.getString(labelId) : null;
        this.min = min;
        this.max = max;
        this.value = start;
        this.updateIntervalMs = updAfterMs;
        this.format = format;
        this.listener = listener;
        // A step of 0 means 1 % of the range, e.g. min 0, max 200 gives step 2. Only the magnitude
        // is kept here; the sign goes to inverseStep.
        this.step = step==0? (max-min)*0.01 : Math.abs(step); 
        // This reads the parameter, not the field, because the field was just made positive.
        this.inverseStep = step < 0;
        this.attachListener();
    }
    boolean inverseStep;
    Activity activity;

    /**
     * Receives the seek bar's value on the UI thread while it is dragged and when it is released
     */
    public static interface ValueListener {
        void onValueChanged(SeekBar seekBar, double value, String valueStr, boolean fromTouch);
    }

    private void attachListener() {
        this.seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                       // Progress callbacks arrive many times per drag. Only one SliderTask is
                       // started while 'running' is set.
                       if (task==null || !running) {
                           task = new SliderTask();
                           running = true;
                           new Thread(task).start();
                       }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        showLabel();
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // This recentres before clearing 'running'. The progress callback it
                        // triggers then still sees a running task and starts no second one.
                        seekBar.setProgress(50);
                        running = false;
                        // The final value is always reported on release, with fromTouch true and
                        // no rate limit.
                        listener.onValueChanged(ValueSeekBar.this.seekBar, value, formatValue(), true);
                    }
                }
        );
        // Shows the start value before any touch happens.
        this.updateValueView();
    }

    /**
     * Get formatted value by applying the configured 'format' string to the value
     *
     * @return a string, you may also simply display the controls valueView or labelView
     */
    public String formatValue() {
        try {
            // A format that does not fit a double is caught below and shown as an error text that
            // includes the format.
            return String.format(this.format, value);
        } catch (Exception e) {
            return "Err 35234 \""+this.format+"\"";
        }
    }

    /** Update the valueView with 'formatValue()'. This is automatic, you may call it manually, i.e. initially */
    public void updateValueView() {
        if (this.valueView != null)
            this.valueView.setText(this.formatValue());
    }

    /**
     * Show your label whenever a touch event starts.
     * This happens in response to the SeekBar being touched.
     */
    public void showLabel() {
        if (this.labelView != null && this.label!=null)
            this.labelView.setText(this.label);
    }

    volatile boolean running;
    volatile SliderTask task;

    /** Manages the value while the seekbar is touched. Your ValueListener gets called from here at most every updateIntervalMs */
    class SliderTask implements Runnable {
        long lastUpdate;
        volatile boolean pending = false; // a value change still has to be reported to the listener
        public void run() {
            this.lastUpdate = SystemClock.uptimeMillis();
            boolean first = true;
            // The loop keeps going after release until a held-back value has reached the listener,
            // unless a newer task has replaced this one.
            while (task == this && (running || pending)) {
                double diff = 0, diffMul = 1;
                // In multiplicative mode with step 1.1, progress above 80 multiplies by 1.1^5 ≈
                // 1.61 per tick, and below 20 divides by it. A value of 0 never moves.
                if (inverseStep) {
                    if (seekBar.getProgress() > 80)
                        diffMul = step*step*step*step*step;
                    else if (seekBar.getProgress() < 20)
                        diffMul = 1/(step*step*step*step*step);
                    else if (seekBar.getProgress() > 55)
                        diffMul = step;
                    else if (seekBar.getProgress() < 45)
                        diffMul = 1/step;
                    value = Math.max(ValueSeekBar.this.min, Math.min(ValueSeekBar.this.max, value * diffMul));
                } else {
                    // The bands are: 45..55 no change, 55..80 one step, above 80 five steps, with
                    // mirrored negative steps below 45. For example, step 2 at progress 90 adds 10
                    // per tick.
                    if (seekBar.getProgress() > 80)
                        diff = step * 5;
                    else if (seekBar.getProgress() < 20)
                        diff = step * -5;
                    else if (seekBar.getProgress() > 55)
                        diff = step * 1;
                    else if (seekBar.getProgress() < 45)
                        diff = step * -1;
                    value = Math.max(ValueSeekBar.this.min, Math.min(ValueSeekBar.this.max, value + diff));
                }

                // The UI is only posted when a step was attempted or a report is still owed.
                // Clamping at min/max still counts as a step.
                if (diff!=0 || diffMul!=1 || pending) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            updateValueView();
                            long now = SystemClock.uptimeMillis();
                            SliderTask task = SliderTask.this;
                            ValueSeekBar owner = task.getOwner();
                            ValueListener listener = owner.listener;
                            if (listener !=null)
                                if (now - task.lastUpdate > owner.updateIntervalMs) {
                                    task.lastUpdate = now;
                                    task.pending = false;
                                    listener.onValueChanged(owner.seekBar, owner.value, owner.formatValue(), false);
                                } else {
                                    task.pending = true;
                                }
                        }
                    });
                    // The extra 400 ms after the first change lets a short push move a single step
                    // before repeating starts. After that the loop runs a 200 ms tick.
                    AppUtils.sleep(first ? 400 : 0);
                    first = false;
                }
                AppUtils.sleep(200);
            }
        }
        final ValueSeekBar getOwner() {
            return ValueSeekBar.this;
        }
    }

}
