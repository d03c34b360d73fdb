/*
 * Runs a two-channel signal generator screen: a ViewPager2 of five pages (wave, burst, sweep,
 * noise, synth) sits alongside wheels and toggles that write straight into one shared
 * GeneratorSettings object, params. Fragments reach back into the activity through getActivity()
 * and fill its view fields, so the wave page has to exist before playback reads the frequency
 * edit. Playback goes through the WaveformPlayer singleton, with this activity passed in as its
 * PlaybackHost: resolveSettings supplies current values and onWaveformReady resets the play
 * button. Burst times may be typed in cycles or milliseconds and are turned into milliseconds on
 * each read. Settings are autosaved on pause and can be saved by name or rendered to a WAV file.
 */
package com.calvirio.hifiapps;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.calvirio.hifiapps.audio.GeneratorSettings;
import com.calvirio.hifiapps.audio.PlaybackHost;
import com.calvirio.hifiapps.audio.SignalGenerator;
import com.calvirio.hifiapps.audio.WaveformPlayer;
import com.calvirio.hifiapps.guihelper.wheel.HorizontalWheelView;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.sp_setup.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class FunctionGeneratorActivity extends AppCompatActivity implements PlaybackHost {
    private String logTag = "FunctionGeneratorAct.";

    private SectionsAdapter pagerAdapter;
    private ViewPager2 viewPager;
    private HorizontalWheelView balanceWheel;
    private HorizontalWheelView delayRLWheel;
    private HorizontalWheelView delayStartWheel;
    private HorizontalWheelView durationWheel;
    private LinearLayout verboseLayout;
    private LinearLayout shortLayout;

    Spinner templateSpinner;
    ToggleButton polarityLeftToggle;
    ToggleButton polarityRightToggle;

    EditText waveFrequencyEdit;

    GeneratorSettings params = new GeneratorSettings();

    /**
     * True while no live playback from the play button is running; buttonPlayStopPressed clears it
     * and stopPlaying sets it again.
     */
    private boolean stopped = true;
    /**
     * Marker put into params.name while rendering to a WAV, so resolveSettings can tell a file
     * render from live play.
     */
    private final String playingInWavKey = "IS_PLAYING_IN_WAV";

    /**
     * Reads the burst on-time from its edit. When its toggle is unchecked the value counts cycles
     * and becomes cycles times 1000 over params.frequency, so 5 cycles at 100 Hz gives 50 ms. A
     * missing view or a parse exception yields 0. A zero frequency gives Infinity or NaN, since
     * double division does not throw.
     */
    private double getBurstDuty() {
        double duty = 0.;
        try {
            String dutyStr = ((EditText)findViewById(R.id.editTextBurstDuty)).getText().toString();
            duty = AppUtils.parseDoubleLenient(dutyStr, 0);
            boolean isInMs = ((ToggleButton) findViewById((R.id.toggleButtonBurstDuty))).isChecked();
            if (!isInMs) {
                double freq = params.frequency;
                duty = duty * 1000/freq;
            }
        } catch (Exception e) {
            duty = 0.;
        }
        return duty;
    }
    /**
     * Same cycles-to-milliseconds rule as getBurstDuty, applied to the silence between bursts.
     */
    private double getBurstSilence() {
        double isi = 0.;
        try {
            String isiStr = ((EditText)findViewById(R.id.editTextBurstSilence)).getText().toString();
            isi = AppUtils.parseDoubleLenient(isiStr, 0);
            boolean isInMs = ((ToggleButton) findViewById((R.id.toggleButtonBurstSilence))).isChecked();
            if (!isInMs) {
                double freq = params.frequency;
                isi = isi * 1000/freq;
            }
        } catch (Exception e) {
            isi = 0.;
        }
        return isi;
    }

    public static class WaveFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_function_generator_wave, container, false);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Stores the spinner and frequency edit on the activity; until this runs both fields
            // stay null, which updateSummary checks for.
            FunctionGeneratorActivity fga = (FunctionGeneratorActivity)getActivity();
            fga.templateSpinner = fga.findViewById(R.id.spinnerFgwTemplate);
            fga.waveFrequencyEdit = fga.findViewById(R.id.editWavFreq);
            final FunctionGeneratorActivity host = fga;
            populateTemplates(fga.templateSpinner, host);
            fga.templateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        String templateName = ((AppCompatTextView)view).getText().toString();
                        // Saved template names are loaded in full and may be removed. Any other
                        // entry is taken as a WaveformType name, so only the waveform changes;
                        // valueOf throws on unknown text, which lands in the catch.
                        if (Logger.exists(host, "functiongenerator", templateName)) {
                            host.params.loadSettings(templateName, host);
                            host.waveFrequencyEdit.setText(host.params.frequency + "");
                            ((Button)host.findViewById(R.id.buttonFgwRemove)).setEnabled(true);
                        } else {
                            host.params.waveform = SignalGenerator.WaveformType.valueOf(templateName);
                            ((Button)host.findViewById((R.id.buttonFgwRemove))).setEnabled(false);
                        }
                    } catch (Exception e) {
                        Logger.logError(getActivity(), "setOnItemSelectedL...",  "34743 ", e);
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        }
    }

    /**
     * Hooks one watcher on the duty, silence and wave-frequency edits so each change redraws the
     * burst summary. Lookups go through the activity, so they find views on any page already
     * inflated; a missing one throws and is logged.
     */
    public static class BurstFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_function_generator_burst, container, false);
            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            try {
                FunctionGeneratorActivity parent = (FunctionGeneratorActivity)getActivity();
                TextWatcher burstSummary = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                    @Override
                    public void afterTextChanged(Editable s) {
                        parent.updateSummary();
                    }
                };
                ((EditText)parent.findViewById(R.id.editTextBurstDuty)).addTextChangedListener(burstSummary);
                ((EditText)parent.findViewById(R.id.editTextBurstSilence)).addTextChangedListener(burstSummary);
                ((EditText)parent.findViewById(R.id.editWavFreq)).addTextChangedListener(burstSummary);
            } catch (Exception e) {
                Logger.logError(getActivity(), "Fragment",  "34564 ", e);
            }
        }
    }

    public static class SweepFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_function_generator_sweep, container, false);
            return view;
        }
    }

    public static class NoiseFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_function_generator_noise, container, false);
            return view;
        }
    }

    public static class SynthFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_function_generator_synth, container, false);
            return view;
        }
    }

    /**
     * Placeholder page that shows its 1-based section number; createFragment returns it for
     * positions past the five known pages.
     */
    public static class SectionFragment extends Fragment {
        public static SectionFragment newInstance(int sectionNumber) {
            SectionFragment fragment = new SectionFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_function_generator_wave, container, false);
            TextView textView = rootView.findViewById(R.id.section_labelFuncG);
            textView.setText(getString(R.string.section_format, getArguments().getInt("section_number")));
            return rootView;
        }
    }

    /**
     * Item count follows the label list of five entries, and labelAt gives the matching tab title,
     * e.g. position 1 is Burst; a position past the list gets an error label.
     */
    public class SectionsAdapter extends FragmentStateAdapter {
        private ArrayList<String> labels = new ArrayList<>();
        public SectionsAdapter(FragmentManager fm, Lifecycle lifecycle) {
            super(fm, lifecycle);
            labels = new ArrayList<String>();
            labels.add("Wave");
            labels.add("Burst");
            labels.add("Sweep");
            labels.add("Noise");
            labels.add("Synth");
        }
        public String labelAt(int position) {
            if (labels != null && position < labels.size()) {
                return labels.get(position);
            }
            return "ERR 94534";
        }
        @Override
        public Fragment createFragment(int position) {
            switch (position) {
                case 0: return new WaveFragment();
                case 1: return new BurstFragment();
                case 2: return new SweepFragment();
                case 3: return new NoiseFragment();
                case 4: return new SynthFragment();
            }
            return SectionFragment.newInstance(position + 1);
        }
        @Override
        public int getItemCount() {
            return labels.size();
        }
    }

    /**
     * Handles the save dialog: settings and WAV output are each written only when their checkbox
     * value equals CHECKED.
     */
    class SaveResultListener implements AppUtils.DialogResultListener {

        @Override
        public void onConfirm(Hashtable<String, String> values) {
            final String fileName = values.get("FILE_NAME");
            // seconds keeps 1 only when the parse throws.
            double seconds = 1.;
            try {
                seconds = AppUtils.parseDoubleLenient(values.get("DURATION_SEC"), 0);
            } catch (Exception e) {
            }
            if (values.get("CHK_SETTINGS").equals("CHECKED")) {
                params.saveSettings(fileName, FunctionGeneratorActivity.this, getBurstSilence(), getBurstDuty());
                // Offered at once, and selected: the new adapter's first entry would load over the
                // current settings.
                populateTemplates(templateSpinner, FunctionGeneratorActivity.this);
                templateSpinner.setSelection(((ArrayAdapter) templateSpinner.getAdapter()).getPosition(fileName));
            }
            if (values.get("CHK_WAV").equals("CHECKED")) {
                saveWav(fileName, seconds);
            }
        }

        @Override
        public void onCancel() {
        }
    }

    private void configureTab(TabLayout.Tab tab, int position) {
        tab.setText(pagerAdapter.labelAt(position));
    }

    /**
     * Renders rather than plays live. The duration comes from the dialog, so 2.5 s gives 2500 ms,
     * and the generator singleton is set up with the current sample rate. The name marker makes
     * resolveSettings flag params.finished once the finite duration ends.
     */
    private void saveWav(String fileName, double seconds) {
        params.durationMs = seconds * 1000;
        SignalGenerator.getInstance(this, getSampleRate());
        params.name = playingInWavKey;

        WaveformPlayer.getInstance().startPlaying(this, fileName, true, "FG.saveWav", WaveformPlayer.RestartMode.DEEP_CLEAN);
    }

    private void setupWheelListeners() {
        balanceWheel.setListener(new HorizontalWheelView.Listener() {
            @Override
            public void onAngleChanged(double angleDegrees) {
                // Balance is stored as the raw wheel angle in degrees, the same number the label
                // shows.
                params.loudness = balanceWheel.getDegreesAngle();
                String txt = String.format(Locale.ENGLISH, "%.0f\u00B0", params.loudness);
                ((TextView)findViewById(R.id.textViewBalance)).setText(txt);
            }
        });
        delayRLWheel.setListener(new HorizontalWheelView.Listener() {
            @Override
            public void onAngleChanged(double angleDegrees) {
                // A full turn (360 degrees) maps to MAX_MSEC_DELAY. The sign is flipped, so a positive
                // delayMs shows as "R later".
                params.delayMs = -delayRLWheel.getDegreesAngle()*WaveformPlayer.MAX_MSEC_DELAY/360.0;
                String txt = String.format(Locale.ENGLISH, "%.1f ms, %.0f cm",
                        params.delayMs, params.delayMs*0.1*MainActivity.SPEED_OF_SOUND);
                if (params.delayMs == 0) {
                    txt = "none";
                }
                ((TextView)findViewById(R.id.textViewDelayRL)).setText(txt);
                // The sign picks the side label: a 90 degree turn gives a delayMs of minus a
                // quarter of MAX_MSEC_DELAY, so it reads L later.
                if (params.delayMs == 0) {
                    txt = "Delay R/L";
                } else if (params.delayMs > 0) {
                    txt = "R later";
                } else {
                    txt = "L later";
                }
                ((TextView)findViewById(R.id.textViewDelayRL_left)).setText(txt);
            }
        });
        delayStartWheel.setListener(new HorizontalWheelView.Listener() {
            @Override
            public void onAngleChanged(double angleDegrees) {
                // Start delay also takes the raw wheel angle as its value.
                params.startDelayMs = delayStartWheel.getDegreesAngle();
                String txt = String.format(Locale.ENGLISH, "%.0f\u00B0", params.startDelayMs);
                ((TextView)findViewById(R.id.textViewDelayStart)).setText(txt);
            }
        });

        durationWheel.setListener(new HorizontalWheelView.Listener() {
            @Override
            public void onAngleChanged(double angleDegrees) {
                // Each wheel degree adds 28 ms, so 90 degrees gives 2520 ms. The wheel only allows
                // positive angles, and at 0 the label shows the unlimited text.
                params.durationMs = durationWheel.getDegreesAngle() * 28.0;
                String txt = String.format(Locale.ENGLISH, "%.0f ms", params.durationMs);
                if (params.durationMs == 0) {
                    txt = "infite";
                }
                ((TextView)findViewById(R.id.textViewDuration)).setText(txt);
            }
        });
    }


    private void setupPolarityListeners() {
        polarityRightToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                params.polarityRight = isChecked;
            }
        });
        polarityLeftToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                params.polarityLeft = isChecked;
            }
        });
    }

    /**
     * Stops the player, marks the state stopped and greys the given button; it is called both from
     * the play toggle and from onWaveformReady.
     */
    private void stopPlaying(View buttonPS) {
        ImageButton buttonPlayStop = (ImageButton)buttonPS;
        WaveformPlayer.getInstance().stopPlayback2(true, logTag+".stopPlaying");
        stopped = true;
        buttonPlayStop.setBackgroundColor(Color.LTGRAY);
    }


    /**
     * Builds the spinner entries from saved files in alphabetical order, minus the autosave file.
     * If the host is OscilloscopeActivity it then adds the burst label, plus a description of the
     * last autosave when one exists; any other host gets every WaveformType name appended.
     */
    public static void populateTemplates(Spinner templateSpinner, Activity act) {
        Vector<String> settings = Logger.listFiles(act, "functiongenerator", Logger.SortOrder.SORT_ABCD, 2);

        settings.remove(GeneratorSettings.SETTINGS_FILE);

        String className = act.getClass().getSimpleName();
        boolean isMainApp = className.equals("OscilloscopeActivity");
        if (isMainApp) {
            settings.add(GeneratorSettings.BURST_LABEL);
            if (Logger.exists(act, "functiongenerator", GeneratorSettings.SETTINGS_FILE)) {
                GeneratorSettings lastBurst = new GeneratorSettings();
                lastBurst.loadSettings(GeneratorSettings.SETTINGS_FILE, act);
                settings.add(lastBurst.describe());
            }
        } else {
            for (SignalGenerator.WaveformType wt : SignalGenerator.WaveformType.values()) {
                settings.add(wt.name());
            }
        }
        String[] settingsArray = new String[settings.size()];
        for (int i=0; i<settingsArray.length; i++){
            settingsArray[i] = settings.get(i);
        }
        ArrayAdapter adapter = new ArrayAdapter(act, android.R.layout.simple_spinner_item, settingsArray);
        templateSpinner.setAdapter(adapter);
    }

    @Override
    public Vector<GeneratorSettings> resolveSettings(String name, Vector<GeneratorSettings> baseSettings, SignalGenerator.PlayMode playMode) {
        // A WAV file ends after its duration; live playback starts the next segment.
        params.finished = playingInWavKey.equals(name) && playMode == SignalGenerator.PlayMode.PLAY_FINITE_DURATION_JUST_FINISHED;
        // Every mode falls through to the same branch, so frequency and burst times are reread
        // from the views on each call. waveFrequencyEdit must already have been set by the wave
        // page.
        switch (playMode) {
            case NEED_SETTINGS_FOR_START:
            case PLAY_FINITE_DURATION_JUST_FINISHED:
            default:
                params.frequency = AppUtils.parseDoubleLenient(waveFrequencyEdit.getText().toString(), 0.);
                params.burstDutyMs = getBurstDuty();
                params.burstSilenceMs = getBurstSilence();
                break;
        }
        // and overwrite everything with what the user selected:
        Vector<GeneratorSettings> settings = new Vector<>();
        // The vector holds the same params object the listeners write to, not a separate snapshot.
        settings.add(this.params);
        return settings;
    }


    /**
     * Matches the pressed toggle's id in the table and converts, in place, the edit listed right
     * after it. Newly checked means milliseconds, so the value becomes cycles times 1000 over
     * frequency, e.g. 5 cycles at 100 Hz gives 50.0. Unchecked turns it back as frequency times ms
     * over 1000. It uses the last stored params.frequency, not the edit.
     */
    public synchronized void buttonCyclesMsPressed(View view) {
        boolean isInMs;

        int[] toggleAndEditId = {
            R.id.toggleButtonBurstDuty,
            R.id.editTextBurstDuty,
            R.id.toggleButtonBurstSilence,
            R.id.editTextBurstSilence
        };
        int id = view.getId();
        EditText edit = null;
        for (int i=0; i<toggleAndEditId.length; i++) {
            if (toggleAndEditId[i] == id) {
                edit = findViewById(toggleAndEditId[i + 1]);
            }
        }
        double freq = params.frequency;
        double val = AppUtils.parseDoubleLenient(edit.getText().toString(), 0.);
        isInMs = ((ToggleButton)view).isChecked();
        if (isInMs) {
            val = val * 1000 / freq;
        } else {
            val = freq * val / 1000;
        }
        edit.setText(String.format(Locale.ENGLISH, "%.1f", val));
    }

    /**
     * Deletes the file named by the selected entry and rebuilds the list.
     */
    public void buttonFgwRemoveClick(View view) {
        Logger.deleteFile(this, "functiongenerator", templateSpinner.getSelectedItem().toString());
        populateTemplates(templateSpinner, this);
    }


    /**
     * Starting clears params.name, so resolveSettings never marks the run finished; it then plays
     * live with no file and turns the button red. A second press stops.
     */
    public synchronized void buttonPlayStopPressed(View view) {
        ImageButton buttonPlayStop = (ImageButton)view;
        if (stopped) {
            params.name = null;
            WaveformPlayer.getInstance().startPlaying(this, null, false, "FG.ps", WaveformPlayer.RestartMode.DEEP_CLEAN);
            stopped = false;
            buttonPlayStop.setBackgroundColor(Color.RED);
        } else {
            stopPlaying(findViewById(R.id.imageButtonFGPlayStop));
        }
    }


    /**
     * Only one of the two stored layouts sits in the switch container at a time. The pressed
     * button's id picks which, and any other id leaves the container empty.
     */
    public void buttonShowHideLREtcPressed(View view) {
        LinearLayout layout = findViewById(R.id.linearlayoutSwitch);
        layout.removeAllViews();
        switch (view.getId()) {
            case R.id.imageButtonlinearlayoutShortHide:
                layout.addView(shortLayout);
                break;
            case R.id.imageButtonlinearlayoutVerboseHide:
                layout.addView(verboseLayout);
                break;
        }
    }

    /**
     * Each reset button zeroes the angle of its own wheel.
     */
    public synchronized void buttonWheelViewClick(View view) {
        switch (view.getId()) {
            case R.id.buttonDuration: durationWheel.setDegreesAngle(0); break;
            case R.id.buttonBalance: balanceWheel.setDegreesAngle(0); break;
            case R.id.buttonDelayRL: delayRLWheel.setDegreesAngle(0); break;
            case R.id.buttonDelayStart: delayStartWheel.setDegreesAngle(0); break;
        }
    }

    @Override
    public int getSampleRate() {
        return SetupPreferenceActivity.getSampleRate(this);
    }

    @Override
    public synchronized void onWaveformReady(Vector<GeneratorSettings> settings, long[] totalSpikes) {
        // Once the player reports the waveform ready, playback stops and the play button returns
        // to its idle colour.
        stopPlaying(findViewById(R.id.imageButtonFGPlayStop));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_function_generator);

        Toolbar toolbar = (Toolbar)(this.findViewById(R.id.toolbar_aresult));
        setSupportActionBar(toolbar);

        pagerAdapter = new SectionsAdapter(getSupportFragmentManager(), getLifecycle());
        viewPager = findViewById(R.id.viewpager2_containerFG);
        viewPager.setAdapter(pagerAdapter);

        balanceWheel = findViewById(R.id.horizontalWheelViewBalance);
        delayRLWheel = findViewById(R.id.horizontalWheelViewDelayRL);
        delayStartWheel = findViewById(R.id.horizontalWheelViewDelayStart);
        durationWheel = findViewById(R.id.horizontalWheelViewDuration);
        durationWheel.setOnlyPositiveValues(true);
        setupWheelListeners();

        polarityLeftToggle = (ToggleButton)(findViewById(R.id.toggleButtonPolarityL));
        polarityRightToggle = (ToggleButton)(findViewById(R.id.toggleButtonPolarityR));
        setupPolarityListeners();

        TabLayout tabLayout = findViewById(R.id.tabsFG);
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> configureTab(tab, position)).attach();


        verboseLayout = this.findViewById(R.id.linearlayoutShort);
        shortLayout = this.findViewById(R.id.linearlayoutVerbose);
        // Starts with the layout held in shortLayout shown.
        buttonShowHideLREtcPressed(this.findViewById(R.id.imageButtonlinearlayoutVerboseHide));

        // Reflection triples the inner RecyclerView's touch slop, so a horizontal drag must travel
        // three times as far before the pager turns the page. If those private fields are absent
        // the default is kept.
        try {
            Field field = ViewPager2.class.getDeclaredField("mRecyclerView");
            field.setAccessible(true);
            RecyclerView recyclerView = (RecyclerView) field.get(viewPager);
            Field touchSlopField = RecyclerView.class.getDeclaredField("mTouchSlop");
            touchSlopField.setAccessible(true);
            int touchSlop = (int) touchSlopField.get(recyclerView);
            touchSlopField.set(recyclerView, touchSlop * 3);
        } catch (Exception ignore) {
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_function_generator, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed with no action.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops playback and autosaves current values, including burst times in ms, under
        // SETTINGS_FILE. populateTemplates hides that file from the saved list.
        WaveformPlayer.getInstance().stopPlayback2(true, logTag+".onPause");
        params.saveSettings(GeneratorSettings.SETTINGS_FILE, this, getBurstSilence(), getBurstDuty());
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Refreshes params.frequency from the edit once the wave page exists. It then shows on-time,
     * silence and their sum in ms, e.g. 50.0 + 100.0 = 150.0.
     */
    public synchronized void updateSummary() {
        TextView summary = findViewById(R.id.textViewBurstSummary);
        if (waveFrequencyEdit != null) {
            params.frequency = AppUtils.parseDoubleLenient(waveFrequencyEdit.getText().toString(), 0.);
        }
        double duty = getBurstDuty();
        double silence = getBurstSilence();
        String txt = "f = " + String.format(Locale.ENGLISH, "%.1f Hz ", params.frequency)
                + " Duration[ms]="
                + String.format(Locale.ENGLISH, "%.1f", duty)
                + " + "
                + String.format(Locale.ENGLISH, "%.1f", silence)
                + " = " + String.format(Locale.ENGLISH, "%.1f", duty+silence);
        summary.setText(txt);
    }


    public void showInputDlg(View view) {
        // Proposes a file name from the waveform name and rounded frequency. When both burst times
        // are nonzero it adds the rounded ms values, giving e.g. the waveform name followed by
        // _440Hz_BURST_50-100.
        String n = params.waveform.name() + "_" + String.format(Locale.ENGLISH, "%.0f", params.frequency) + "Hz";
        double duty = getBurstDuty();
        double silence = getBurstSilence();
        if (silence != 0 && duty != 0) {
            n = n + "_BURST_" + String.format(Locale.ENGLISH, "%.0f", duty) + "-" + String.format(Locale.ENGLISH, "%.0f", silence);
        }
        final String defaultName = n;
        AppUtils.showSaveDialog(this, defaultName, "0", new SaveResultListener());
    }
}
