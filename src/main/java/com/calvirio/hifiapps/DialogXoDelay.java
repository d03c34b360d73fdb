/*
 * Dialog for editing the crossover frequency and two bass delays. Each seek bar works like a
 * spring-loaded control: held off centre, it starts a DelaySeekThread that steps a NameValue kept
 * in the bar's tag and updates the matching label. Releasing the bar snaps it back to 50 and stops
 * the thread. Toggle buttons hold the sign of each delay. The done button reads the three tagged
 * values, applies the signs and passes them to DelayListener.onDelaysChanged before dismissing.
 */
package com.calvirio.hifiapps;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.NameValue;
import com.calvirio.sp_setup.R;

import java.util.Locale;

public class DialogXoDelay  extends DialogFragment  {

    private static final String TAG = DialogXoDelay.class.getSimpleName();
    interface DelayListener {

        void onDelaysChanged(int crossoverHz, int bassMsA, int bassMsB);

    }


    private ToggleButton invertA;
    private ToggleButton invertB;
    /**
     * Starting values from the caller. The bar tags copy these and hold the edited values from
     * then on.
     */
    private int crossoverHz;
    private int bassDelayA;
    private int bassDelayB;

    /**
     * Used by the seek thread to reach the UI thread; refreshed in onResume.
     */
    Activity activity;

    /**
     * Only one seek thread is started at a time: a new one starts only when this is null or no
     * longer running.
     */
    DelaySeekThread seekThread;

    DelayListener listener;

    /**
     * Private so that instances come from newInstance, which passes the listener and the start
     * values.
     */
    private DialogXoDelay(Activity activity,
                          DelayListener listener,
                          int crossoverHz,
                          int bassDelayA,
                          int bassDelayB) {
        this.crossoverHz = crossoverHz;
        this.bassDelayA = bassDelayA;
        this.bassDelayB = bassDelayB;

        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them. An
     * instance built this way has no listener, so done only dismisses it.
     */
    public DialogXoDelay() {
    }

    /**
     * seekIds are in the order crossover, delay A, delay B. The toggles decide the sign and the
     * bar value gives the size, so a tag of 40 with invertA checked reports -40.
     */
    private void onDoneClicked(View view, int[] seekIds, View view2) {
        if(listener != null) {

            int cts = ((NameValue) view.findViewById(seekIds[0]).getTag()).intValue;
            int bassA= ((NameValue) view.findViewById(seekIds[1]).getTag()).intValue;
            int bassB = ((NameValue) view.findViewById(seekIds[2]).getTag()).intValue;
            if(invertA.isChecked()) {
                bassA = -Math.abs(bassA);
            } else {
                bassA = Math.abs(bassA);
            }
            if(invertB.isChecked()) {
                bassB = -Math.abs(bassB);
            } else {
                bassB = Math.abs(bassB);
            }

            listener.onDelaysChanged(cts, bassA, bassB);
        }

        dismiss();

    }

    // Delay in ms together with the distance sound travels in that time
    private String formatDelay(int delay) {
        // For example, a delay of -100 with a speedOfSound of 343 gives "100 ms (34.3 m)". The
        // sign is dropped because the toggles show it.
        return
                Math.abs(delay) + " ms (" +
                        String.format(Locale.ENGLISH, "%.1f", Math.abs(SetupPreferenceActivity.speedOfSound * delay / 1000.0)) +
                        " m" + ")";
    }

    public static DialogXoDelay newInstance(AppCompatActivity activity, DelayListener listener,
                                            int crossoverHz, int bassDelayA, int bassDelayB) {
        DialogXoDelay squelchDialog =
                new DialogXoDelay(activity, listener, crossoverHz, bassDelayA, bassDelayB);

        return squelchDialog;
    }


    @Override
    public void onResume() {
        super.onResume();
        activity = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View v = inflater.inflate(R.layout.dialog_xo_delay, container, false);

        invertA = v.findViewById(R.id.toggleButtonDlgXODelayA);
        invertB = v.findViewById(R.id.toggleButtonDlgXODelayB);

        final TextView hzLabel = v.findViewById(R.id.textViewDlgXODelayHz);
        final TextView trebleMsLabel = v.findViewById(R.id.textViewDlgXODelayBassA);
        final TextView bassMsLabel = v.findViewById(R.id.textViewDlgXODelayBassB);



        // The string resources contain the placeholder XXX, which is replaced with the value.
        hzLabel.setText(getString(R.string.xo_xxx_hz).replace("XXX",""+ crossoverHz));
        trebleMsLabel.setText(getString(R.string.bass_xxx).replace("XXX", formatDelay(bassDelayA)));
        bassMsLabel.setText(getString(R.string.bass_xxx).replace("XXX", formatDelay(bassDelayB)));

        // A negative starting delay checks its toggle, matching the sign rule in onDoneClicked.
        invertA.setChecked(bassDelayA < 0);
        invertB.setChecked(bassDelayB < 0);

        final int[] seekIds = new int[]{
                R.id.seekBarDlgXODelayHz,
                R.id.seekBarDlgXODelayA,
                R.id.seekBarDlgXODelayB};





        v.findViewById(R.id.buttonDoneDlgXODelay).setOnClickListener(view-> onDoneClicked(v, seekIds, view));

        for(int j=0; j<3; j++) {

            SeekBar sb = ((SeekBar) v.findViewById(seekIds[j]));
            // j picks which start value the bar edits, in seekIds order.
            NameValue nv = new NameValue(null, null, j == 0 ? crossoverHz : j == 1 ? bassDelayA : bassDelayB );
            sb.setTag(nv);

            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {



                @Override

                public void onProgressChanged(SeekBar _seekBar, int progress, boolean fromUser) {

                    // Any progress change while no thread runs starts one. That thread reads the
                    // bar position itself, so later changes while the bar is held need no new
                    // thread.
                    if((seekThread == null) || (seekThread.running == false)) {
                        // The crossover bar is clamped to 30–150 and the delay bars to 0–100.
                        int min = _seekBar.getId()==R.id.seekBarDlgXODelayHz ? 30 : 0;
                        TextView label = _seekBar.getId()==R.id.seekBarDlgXODelayHz
                                ? hzLabel : _seekBar.getId()==R.id.seekBarDlgXODelayA ? trebleMsLabel
                                : _seekBar.getId()==R.id.seekBarDlgXODelayB ? bassMsLabel
                                : null;
                        String template =
                                _seekBar.getId()==R.id.seekBarDlgXODelayHz ? getString(R.string.xo_xxx_hz)
                                        : _seekBar.getId()==R.id.seekBarDlgXODelayA ? getString(R.string.bass_xxx)
                                        : _seekBar.getId()==R.id.seekBarDlgXODelayB ? getString(R.string.bass_xxx) : "ERR 28743";

                        int max = _seekBar.getId()==R.id.seekBarDlgXODelayHz ? 150 : 100;

                        seekThread = new DelaySeekThread(min, max, _seekBar, label, template);
                        new Thread(seekThread).start();
                    }


                }



                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }



                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Centre means no change. Recentring while the thread still runs keeps the
                    // resulting progress callback from starting a new thread; only then is the
                    // thread told to stop.
                    seekBar.setProgress(50);
                    if(seekThread != null)
                        seekThread.running = false;

                }

            });

        }

        return v;
    }

   // Changes the tagged value while the seek bar is held off centre, faster near the ends
   class DelaySeekThread implements Runnable {
        SeekBar seekBar;
        /**
         * Volatile because onStopTrackingTouch clears it from the UI thread while run loops on its
         * own thread.
         */
        volatile boolean running;
        /**
         * Lower and upper clamp for the tagged value, used for both hertz and milliseconds.
         */
        int minHz;
        int maxHz;

        TextView label;
        String template;

        DelaySeekThread(int minHz, int maxHz, SeekBar seekBar, TextView label, String template) {
            this.seekBar = seekBar;
            this.label = label;
            this.minHz = minHz;
            this.maxHz = maxHz;
            this.running = true;
            this.template = template;
        }

        @Override
        public void run() {
            // Every 200 ms the step depends on the bar position: above 80 adds 5, below 20
            // subtracts 5, 51 to 80 adds 1, 20 to 49 subtracts 1, and exactly 50 changes nothing.
            // Holding the bar at 90 for one second therefore raises the value by about 25.
            while(running) {
                int delta = 0;
                if(seekBar.getProgress() > 80) {
                    delta = 5;
                } else if (seekBar.getProgress() < 20) {
                    delta = -5;
                } else if(seekBar.getProgress() > 50) {
                    delta = 1;
                } else if(seekBar.getProgress() < 50) {
                    delta = -1;
                }

                if (delta != 0) {
                    ((NameValue) seekBar.getTag()).intValue += delta;
                    // Clamping after each step keeps the value within minHz..maxHz; for example,
                    // 148 plus 5 becomes 150.
                    if (((NameValue) seekBar.getTag()).intValue > maxHz) {
                        ((NameValue) seekBar.getTag()).intValue = maxHz;
                    } else

                    if(((NameValue) seekBar.getTag()).intValue< minHz) {
                        ((NameValue) seekBar.getTag()).intValue= minHz;
                    }

                    // Label updates are posted to the UI thread. The crossover shows the plain
                    // number, while the delays go through formatDelay.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int value = ((NameValue) seekBar.getTag()).intValue;
                            String msg = template.replace("XXX",
                                    seekBar.getId() == R.id.seekBarDlgXODelayHz ? "" + value
                                            : formatDelay(value));
                            label.setText(msg);
                        }
                    });
                }
                AppUtils.sleep(200);
            }

        }

    }


}
