/*
 * Guides a measurement series on Android through room layout, folder name, connection test with
 * test tone and level meter, microphone choice, and repeated sweep measurements, revealing each
 * panel through ViewSwitchers as the previous step completes. A measure click starts the recorder
 * and log-sweep player; the player's onWaveformReady callback starts MeasurementTask, which finds
 * each channel's impulse peak in the recorded buffer and turns it into a delay in samples. The
 * accept, symmetry and position dialogs call back into onResult and onDone, and finishMeasurement
 * saves the pair and prepares the next. tmpMeasurements, allMeasurements, sweepIndex,
 * delayAfterPlay and stopRequested carry state across these callbacks.
 */
package com.calvirio.hifiapps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.calvirio.hifiapps.analysis.ImpulseResponses;
import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.analysis.PositionMode;
import com.calvirio.hifiapps.analysis.Room;
import com.calvirio.hifiapps.analysis.RoomModeSeries;
import com.calvirio.hifiapps.analysis.SweepGenerator;
import com.calvirio.hifiapps.audio.AnalyzeListener;
import com.calvirio.hifiapps.audio.AudioBuffer;
import com.calvirio.hifiapps.audio.AudioRecorder;
import com.calvirio.hifiapps.audio.GeneratorSettings;
import com.calvirio.hifiapps.audio.PlaybackHost;
import com.calvirio.hifiapps.audio.SignalGenerator;
import com.calvirio.hifiapps.audio.WaveformPlayer;
import com.calvirio.hifiapps.audio_spa.AnalyzeView;
import com.calvirio.hifiapps.audio_spa.RecordingMonitor;
import com.calvirio.hifiapps.guihelper.OrientationHelper;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.HangWatcher;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.hifiapps.util.NameValue;
import com.calvirio.hifiapps.util.WavWriter;
import com.calvirio.sp_setup.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Vector;

/**
 * Execute the manual steps of a measurement series: select room, microphone, folder
 */
public class GuidedMeasurementActivity extends AppCompatActivity implements PlaybackHost,
        AnalyzeListener, GuidedMeasurementAcceptDialogFragment.AcceptListener,
        RoomPositionDialogFragment.OnDoneListener, HtmlDialog.HtmlDialogListener, RoomModesFragment.RoomModesCallback {

    // This activity shows its steps one below the others:
    //    0. Room setup
    //    1. Select or edit folder name
    //    2. Connection test
    //    3. Microphone calibration
    //    4. Button measure, measure and view results

    private static final String TAG = GuidedMeasurementActivity.class.getSimpleName();
    /**
     * Selects between normal operation and test paths: FULL_SIMULATION skips recording and
     * simulates both channels, FIRST_ORDER_LOWPASS swaps the sweep analysis for calcLowpass and a
     * generated inverse sweep, and ACCEPT_BAD_MICDATA is treated like normal operation when
     * finishMeasurement decides whether to save.
     */
    enum MeasurementMode { PRODUKTIVBETRIEB, FIRST_ORDER_LOWPASS, FULL_SIMULATION, ACCEPT_BAD_MICDATA }
    /**
     * Static final, so every measurementMode test in this class is fixed by this single value;
     * with PRODUKTIVBETRIEB the sweep is really played, recorded and analysed, and
     * finishMeasurement saves the results.
     */
    private static final MeasurementMode measurementMode = MeasurementMode.PRODUKTIVBETRIEB;
    /**
     * Extra key holding a series id; openResponseActivity and onMeasurementDone put the current
     * seriesId under it when starting ResponseActivity.
     */
    public static String EXTRA_MEASUREMENT_TO_SHOW = "MEASUREMENT_TO_SHOW";
    /**
     * When the launching intent carries a series id under this key, onResume loads that series and
     * opens the room-mode dialog, and onMeasurementDone opens ResponseActivity instead of calling
     * finishMeasurement.
     */
    public static String EXTRA_ROOMMODE_LISTENING_TEST = "ROOMMODE_LISTENING_TEST_FROM_RESPONSE_ACTIVITY";

    /**
     * Handed unchanged to every accept dialog; set to a DelayAnalysis only for the phase, speaker
     * and RA-meter launches in setupFromIntent, so it is null after a start through room
     * selection.
     */
    GuidedMeasurementAcceptDialogFragment.DelayAnalysis acceptListener;
    /**
     * One switcher per step, indexed like stepLayouts. Child 0 is a step's active input panel and
     * child 1 its inactive or finished form; onCreate puts every step except the room step on
     * child 1, and completing a step flips the next one to 0.
     */
    ViewSwitcher[] stepSwitchers = new ViewSwitcher[7];
    /**
     * Hidden in onCreate and made visible one by one as each step completes, so the finished steps
     * stay listed above the active one.
     */
    LinearLayout[] stepLayouts = new LinearLayout[7];
    /**
     * Samples of delay between playback and recording that sound travel does not explain; 0 means
     * not yet calibrated. finishMeasurement learns it, stopPlayback and an abort with sweepIndex 0
     * reset it, and while it is 0 showFrOkCancelDialog skips the microphone position solve and
     * startLogSweepRecording restarts the player with DEEP_CLEAN.
     */
    public int delayAfterPlay = 0;
    /**
     * Per-channel delays in samples from the last calculation, stored by showFrOkCancelDialog and
     * compared in finishMeasurement against the delays expected from the microphone distances.
     */
    public int delaySamplesL;
    public int delaySamplesR;
    /**
     * Set by the stop button and stopPlayback, cleared by startSweepPlayback and onPause.
     * MeasurementTask reads it between channels, and showFrOkCancelDialog and finishMeasurement
     * skip their work when it is set.
     */
    private boolean stopRequested;
    /**
     * Recorder buffer total sample count read right after the log sweep playback is started;
     * MeasurementTask offsets every recorded position from it.
     */
    private long sweepStartRecord;
    /**
     * Cleared in startRoomMode for Polardiag30 layouts, in which case finishStep shows a snackbar
     * instead of the room-mode dialog.
     */
    boolean showRoomModes = true;
    /**
     * Null until the connection test step is set up; while null, back goes straight to
     * MainActivity, afterwards it asks this question first.
     */
    private String stopConfirmText;
    /**
     * Measurements accepted so far, in order. onResume replaces it with the loaded series' own
     * list for a listening test, so later additions go into that list.
     */
    Vector<Measurement> allMeasurements = new Vector<Measurement>();
    /**
     * The pair being measured: entry 0 holds the left or only channel, entry 1 the right channel
     * in stereo mode and null otherwise. Both are null when prepareTmpMeasurements finds no
     * further position.
     */
    Measurement[] tmpMeasurements = new Measurement[2];
    /**
     * Counts measured channels: prepareTmpMeasurements advances it by 2 per stereo pair and by 1
     * otherwise, and multi-position layouts use it as the index into the series' measurements.
     */
    public int sweepIndex = 0;
    /**
     * 15-entry gradients; successive measurements take entry index % 15, so the 16th reuses the
     * first color.
     */
    private String[] leftColors;
    private String[] rightColors;
    double sampleRateEighth;
    /**
     * Single generator setting shared by the test tone, the log sweep and the room-mode playback.
     * Its name is the tag that resolveSettings, onWaveformReady and updateRange switch on, so
     * renaming one of those tags means changing it in all of them.
     */
    public GeneratorSettings sweepSignal = new GeneratorSettings();
    Room roomConfig;
    public RoomModeSeries roomModeSeries;
    /**
     * Replaced in startRecording when absent, stopped or stale; stopPlayback and onPause stop it
     * by clearing running.
     */
    public AudioRecorder.RecorderThread micRecorder;
    /**
     * Set when the symmetry dialog is answered with yes. prepareTmpMeasurements only passes on
     * whether it exists; the position dialog receives the pair itself.
     */
    private RoomDetailFragment.MirrorPair symmetryResult;
    public RoomModesFragment roomModeFragment;
    private String micSerial;
    private String micName;
    private String launchMode;
    private int statusUpdateCount;
    public enum ChannelMode { left, right, stereo }
    ChannelMode channelMode;
    private Button testSignalButton;
    /**
     * Bit mask of the STATE_FLAG_MASK values. updateButtons overwrites it with LISTENINGTEST after
     * the last position, abortMeasurement clears it unless the PLAY_ONCE bit is set, and a value
     * of exactly 8 makes getSampleRate return 44100.
     */
    int stateFlags = 0; // bit mask
    private static final int STATE_FLAG_MASK_PLAY_ONCE = 2, STATE_FLAG_MASK_LISTENINGTEST = 4;
    /**
     * Tag put on the test signal button while the tone is on; onPlayTestSignalClick compares the
     * tag with the literal "ON" to toggle.
     */
    private final String buttonStateOn = "ON";

    private SignalGenerator audioController;
    private long lastCallbackTime;
    TextView connectionInfoView;
    TextView instructionView;
    ViewSwitcher mainSwitcher;
    private ProgressBar vuMeter = null;
    /**
     * Created first in onCreate, marked during setup and while waiting for the microphone, and
     * stopped at the end of setupFromIntent.
     */
    private HangWatcher hangWatcher;
    MeasurementTask measurementTask;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the layout and recorder are set up, so the marks set during that work
        // fall inside its watch.
        hangWatcher = new HangWatcher(1000, AppUtils.pickStringByLanguage("Slow start. Log:", "Langsamer Start. Log:"), this, "hangwatcher_GM");

        OrientationHelper.setOrientationToRotation(this);

        setContentView(R.layout.activity_guided_measurement);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The audio source is stored as a string preference and parsed here, with 6 as the
        // default; a non-numeric stored value throws NumberFormatException and onCreate does not
        // complete.
        AudioRecorder.audioSource = Integer.parseInt(sharedPref.getString("audioSource", Integer.toString(6)));
        AudioRecorder.windowName = sharedPref.getString("windowFunction", "Hanning");

        // The order of these assignments fixes the step numbering used by every other method in
        // this class.
        stepSwitchers[0] = findViewById(R.id.viewswitcherGMStep0_room);
        stepSwitchers[1] = findViewById(R.id.viewswitcherGMStep1_foldername);
        stepSwitchers[2] = findViewById(R.id.viewswitcherGMStep2_connTest);
        stepSwitchers[3] = findViewById(R.id.viewswitcherGMStep3_micCal);
        stepSwitchers[4] = findViewById(R.id.viewswitcherGMStep4_findpos_measure_skip);
        stepSwitchers[5] = findViewById(R.id.viewswitcherGMStep5_outer_guide_stopMeasurement);
        // Inner switcher of step 5: child 0 shows the guide text, child 1 the progress panel while
        // a sweep is played and calculated.
        mainSwitcher     = findViewById(R.id.viewswitcherGMStep5_inner_guide_stopMeasurement);
        stepSwitchers[6] = findViewById(R.id.viewswitcherGMStep6_results);
        stepLayouts[0] = findViewById(R.id.LinearLayoutGM_0_v2);
        stepLayouts[1] = findViewById(R.id.LinearLayoutGM_1_v2);
        stepLayouts[2] = findViewById(R.id.LinearLayoutGM_2_v2);
        stepLayouts[3] = findViewById(R.id.LinearLayoutGM_3_v2);
        stepLayouts[4] = findViewById(R.id.LinearLayoutGM_4_v2);
        stepLayouts[5] = findViewById(R.id.LinearLayoutGM_5_v2);
        stepLayouts[6] = findViewById(R.id.LinearLayoutGM_6_v2);
        // Left measurements take their colors from the first gradient and right ones from the
        // second when the layout has no per-position labels; see prepareTmpMeasurements.
        leftColors  = RoomModeSeries.createColorGradient(15, "#0000C6", "#FFFF00");
        rightColors = RoomModeSeries.createColorGradient(15, "#C60000", "#B8FFB8");
        Animation sin = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        Animation sout = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);

        // All switchers share the same slide animations. The loop dereferences each of the seven
        // entries, so every switcher id must exist in the inflated layout.
        for (ViewSwitcher vs : stepSwitchers) {
            vs.setInAnimation(sin);
            vs.setOutAnimation(sout);
            // Only the room step starts on its input panel; the later steps wait on child 1 until
            // their predecessor completes.
            vs.setDisplayedChild((vs == stepSwitchers[0]) ? 0 : 1);
        }
        for (LinearLayout l : stepLayouts)
            l.setVisibility(View.INVISIBLE);

        // stateFlags is still 0 here, so getSampleRate returns the preference rate.
        sampleRateEighth = getSampleRate() / 8.0;
        audioController = SignalGenerator.getInstance(this, getSampleRate());

        connectionInfoView = findViewById(R.id.textViewGM_2_connectionTestInfo);
        instructionView = findViewById(R.id.textViewGM_5_v1instruction);
        // Chooses the first active step from the launch mode; nothing after it runs until the user
        // acts.
        setupFromIntent();
    }

    /**
     * Sets up the room step for a layout mode taken from the HTML dialog result, or null. Null
     * selects free positions; a mode starting with "subwoofer_" selects SubwooferPos2D with
     * left-only recording; "speaker_2d" and "speaker_rot" select their layouts in stereo. An empty
     * string is logged, and it and any other text leave the position type null.
     */
    private void setupRoomModeSelection(final String mode) {
        try {
            Button btnUseSelectedRoom = findViewById(R.id.buttonGM_room_use_selected_stereo);
            channelMode = ChannelMode.stereo;
            Room.PositionType positions = null;
            if (mode == null) {
                positions = Room.PositionType.PosFree;
            } else if (mode.startsWith("subwoofer_")) {
                // Subwoofer layouts record a single channel, so prepareTmpMeasurements builds no
                // second measurement and sweepIndex advances by one per measurement.
                positions = Room.PositionType.SubwooferPos2D;
                channelMode = ChannelMode.left;
            } else if ("speaker_2d".equals(mode)) {
                positions = Room.PositionType.SpeakerPos2D;
            } else if ("speaker_rot".equals(mode)) {
                positions = Room.PositionType.SpeakerRot;
            } else if ("".equals(mode)) {
                Logger.logError(this, TAG, "46378 _modeOrNull =\"\"", null);
            }
            // Copied into a final local so the listeners below can capture it.
            final Room.PositionType positionType = positions;

            // Generate ArrayList from Spinner Item
            ArrayList<Room> conf = (ArrayList<Room>) Room.getAllRooms(this, mode == null, mode != null, positionType);
            // Create adapter and base it on ArrayList
            ArrayAdapter<Room> dataAdapter = new ArrayAdapter<Room>(this, android.R.layout.simple_spinner_item, conf);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            final Spinner roomSpinner = findViewById(R.id.spinnerGM_room);
            // Attaching data adapter to spinner
            roomSpinner.setAdapter(dataAdapter);

            // set up the standard "use room" button
            btnUseSelectedRoom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Takes the room chosen in the spinner and replaces its recipe with a fresh
                    // one for positionType, so a stored room adopts the layout picked in this
                    // step; startRoomMode then completes the setup.
                    roomConfig = (Room) roomSpinner.getSelectedItem();
                    roomConfig.recipe = new Room(GuidedMeasurementActivity.this, positionType).recipe;
                    startRoomMode(positionType, mode);
                }
            });

            // set up the handlers for the buttons choosing the number of microphone places
            int[] buttons = { R.id.buttonGM_room_nplaces_1, R.id.buttonGM_room_nplaces_2,
                    R.id.buttonGM_room_nplaces_3, R.id.buttonGM_room_nplaces_4,
                    R.id.buttonGM_room_nplaces_5, R.id.buttonGM_room_nplaces_free,
            };
            // Buttons 1 to 5 give nPlaces 1 to 5; the free button is sixth, so it gets nPlaces 6
            // with freePlace true.
            for (int i = 0; i < buttons.length; ++i) {
                final Button btn = findViewById(buttons[i]);
                final boolean freePlace = buttons[i] == R.id.buttonGM_room_nplaces_free;
                final int nPlaces = i + 1;
                btn.setOnClickListener(view -> startRoomMeasurementFromDialog(nPlaces, freePlace, positionType, mode, view));
            }

        } catch (Exception e) {
            // Any failure is logged; handlers attached before it stay in place.
            Logger.logError(this, TAG, "45391 ", e);
        }
    }

    /**
     * Starts a new room for the number of places chosen. The room is created under
     * Room.NEW_ROOM_PREFIX plus the count, e.g. nPlaces 3 gives the prefix followed by "3", and
     * its display name starts with the count unless freePlace is set.
     */
    private void startRoomMeasurement(int nPlaces, boolean freePlace, Room.PositionType positions, final String mode, final View view) {
        Logger.logAction(this, true, TAG, Logger.ActionType.last_UI_action, ".buttonGM_room_nplaces nPlaces=" + nPlaces);
        roomConfig = new Room(Room.DIRECTORY_NAME, Room.NEW_ROOM_PREFIX + nPlaces);
        roomConfig.name =
                ((freePlace ? AppUtils.pickStringByLanguage("", "") : "" + nPlaces) +
                        AppUtils.pickStringByLanguage(" microphone positions ", " Mikrofon Positionen ")
                );
        startRoomMode(positions, mode);
    }

    /**
     * Completes the room step and opens the folder step. The recipe is set before
     * applySubwooferLayout and before the series is created, because createSeries builds its
     * measurements from this room; overridePosition is taken from the current microphone first.
     * Any exception is logged and can leave the folder step unopened.
     */
    private void startRoomMode(Room.PositionType positions, final String mode) {
        try {
            roomConfig.recipe = (new Room(GuidedMeasurementActivity.this, positions)).recipe;
            roomConfig.applySubwooferLayout(mode);
            stepSwitchers[0].setDisplayedChild(1);
            stepLayouts[0].setVisibility(View.VISIBLE);
            roomConfig.overridePosition = roomConfig.currentMicrophone(this);
            roomModeSeries = RoomModeSeries.createSeries(this, roomConfig, "M", getSampleRate());
            stepSwitchers[1].setDisplayedChild(0);
            setupFoldernameStep();
            // Polardiag30 series end without the room-mode dialog.
            if (roomModeSeries.measurements.get(0).room.recipe.behaviour == Room.PositionType.Polardiag30)
                showRoomModes = false;
        } catch (Exception e) {
            Logger.logError(this, TAG, "47071 ", e);
        }
    }

    /**
     * Fills the folder step with the series id minus its first five characters, which needs an id
     * of at least five characters; the OK handler renames the series and moves on to the
     * connection test.
     */
    private void setupFoldernameStep() {
        Button ok = findViewById(R.id.buttonGM_1_1_ok);

        // Simulation only: a fixed delayAfterPlay of 111 samples makes the position solve run as
        // if calibrated, and a series is created if no room step ran.
        if (measurementMode == MeasurementMode.FULL_SIMULATION) {
            delayAfterPlay = 111;
            if (roomModeSeries == null)
                roomModeSeries = RoomModeSeries.createSeries(this, roomConfig, "Quick", getSampleRate());
        }

        ((EditText) findViewById(R.id.editTextGM_1_Foldername)).setText(roomModeSeries.seriesId.substring(5));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editFolder = findViewById(R.id.editTextGM_1_Foldername);
                Logger.logAction(GuidedMeasurementActivity.this, true, TAG, Logger.ActionType.last_UI_action, ".buttonGM_1_1_ok Foldername=" + editFolder.getText().toString());
                // rename returns the adjusted name only when it had to change the input; null
                // means the text was accepted as typed.
                String newFoldername = roomModeSeries.rename(editFolder.getText().toString());
                if (newFoldername != null)
                    Snackbar.make(findViewById(android.R.id.content), "Due to unallowed charactes changed to " + newFoldername, Snackbar.LENGTH_LONG).setAction("Action", null).show();

                AppUtils.hideKeyboard(GuidedMeasurementActivity.this);
                stepSwitchers[1].setDisplayedChild(1);
                stepLayouts[1].setVisibility(View.VISIBLE);
                // The connection test is built only after the folder step is done, and it starts
                // the recorder for the level meter.
                setupConnectionTestStep();
            }
        });
    }

    /**
     * Builds the connection test: starts the recorder so updateRange can drive the level meter,
     * enables the back confirmation, and warns when the system reports a muted microphone. The
     * done handler is attached before testSignalButton is assigned, which works because the
     * handler runs only on a later click.
     */
    private void setupConnectionTestStep() {
        Button ok = findViewById(R.id.buttonGM_2_connectionTestDone);
        // set handlers for buttons
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Puts the test tone button back to its off state; stopPlayback then halts player
                // and recorder and also sets stopRequested and clears delayAfterPlay before the
                // microphone step is shown.
                testSignalButton.setTag("");
                testSignalButton.setBackgroundColor(Color.LTGRAY);
                stopPlayback();
                stepSwitchers[2].setDisplayedChild(1);
                stepLayouts[2].setVisibility(View.VISIBLE);
                setupMicCalibrationStep();
                stepSwitchers[3].setDisplayedChild(0);
            }
        });

        vuMeter = findViewById(R.id.progressBarGMvuMeter1);
        stepSwitchers[2].setDisplayedChild(0);
        // Six sweeps are requested, and queued recorder events are dropped because always is true.
        startRecording(6, true);
        stopConfirmText = AppUtils.pickStringByLanguage("Really stop this measurement?", "Messung wirklich abbrechen?");

        testSignalButton = findViewById(R.id.buttonGM_2_1_testSignal);
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am.isMicrophoneMute())
            AppUtils.showToastLong(AppUtils.pickStringByLanguage("Android says: Microfon muted!", "Android meldet: Mikrofon stummgeschaltet!"), this);
    }

    /**
     * Click handler for the three microphone buttons, whose tags hold the NameValue set by
     * setupMicCalibrationStep. A non-empty value becomes micSerial, otherwise it stays null, and
     * the name defaults to "Default". Both are stored before setupFindPosStep because
     * prepareTmpMeasurements copies them into each new measurement.
     */
    public void btnMicCalibrationClick(View view) {
        Button b = (Button) view;
        NameValue nvTag = (NameValue) b.getTag();
        micSerial = nvTag != null && nvTag.value != null && nvTag.value.toString().length() != 0 ? nvTag.value.toString() : null;
        micName = nvTag != null && nvTag.name != null ? nvTag.name.toString() : "Default";
        stepSwitchers[3].setDisplayedChild(1);
        stepLayouts[3].setVisibility(View.VISIBLE);
        stepSwitchers[4].setDisplayedChild(0);
        stepSwitchers[5].setDisplayedChild(0);
        setupFindPosStep();
        layoutStopButtons();
        String txt = "Mic: " + b.getText();
        if (micSerial == null)
            txt += AppUtils.pickStringByLanguage(" - No calibration data! Measurement results will have limited usage.", " - Keine Kalibrierungsdaten! Die Messergebnisse sind nur eingeschränkt nutzbar.");
        Snackbar.make(findViewById(android.R.id.content), txt, Snackbar.LENGTH_LONG).setAction("Action", null).show();
    }

    /**
     * Disables all three buttons, then enables one per named microphone in list order. More than
     * three named microphones would index past buttonId, and each named entry needs a non-null
     * value for the length check; entries without a name are skipped. The heading text depends on
     * the full list size.
     */
    private void setupMicCalibrationStep() {
        Vector<NameValue> microphones = SetupPreferenceActivity.getMicrophones(this);

        int[] buttonId = { R.id.buttonGM_3_mic_cal1, R.id.buttonGM_3_mic_cal2, R.id.buttonGM_3_mic_cal3, };
        int i = 0; // microphones count
        for (int id : buttonId) {
            Button b = ((Button) findViewById(id));
            b.setEnabled(false);
        }
        for (NameValue nv : microphones) {
            if (nv.name != null) {
                Button b = ((Button) findViewById(buttonId[i++]));
                b.setText(nv.name + (nv.value.length() == 0 ? " (No calibration)" : ""));
                b.setTag(nv);
                b.setEnabled(true);
            }
        }
        ((TextView) findViewById(R.id.textViewGM_3)).setText(microphones.size() == 0 ? R.string.please_select_the_microphone_you_are_using_1 : R.string.please_select_the_microphone_you_are_using);
    }

    /**
     * Builds the first measurement pair without advancing sweepIndex, then refreshes the buttons,
     * which read that pair. The skip button starts out GONE; clicked while it carries the
     * listening test label it marks steps 4 and 5 finished and ends the guide, otherwise it only
     * refreshes the buttons.
     */
    private void setupFindPosStep() {
        prepareTmpMeasurements(0, "createView4_measureSkip");
        updateButtons();

        boolean airPlane = (Settings.Global.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0);
        // A 10 second hint is shown only when airplane mode is off.
        if (!airPlane)
            Snackbar.make(findViewById(android.R.id.content), AppUtils.pickStringByLanguage("Airplane mode during measurement can improve the result.", "Flugmodus während der Messung kann die Ergebnisse verbessern."), 10000).setAction("Action", null).show();

        final Button measureButton = findViewById(R.id.buttonGM_4_2_measure);
        final Button stopButton = findViewById(R.id.buttonGM_4_2_StopMeasViewResults);
        measureButton.setOnClickListener(view -> onMeasureClicked(measureButton, stopButton, view));
        stopButton.setOnClickListener(view -> openResponseActivity(view));
        final Button skipButton = findViewById(R.id.buttonGM_4_2_skip__listeningTest);
        skipButton.setVisibility(View.GONE);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getString(R.string.listening_test).contentEquals(skipButton.getText())) {
                    Logger.logAction(GuidedMeasurementActivity.this, true, TAG, Logger.ActionType.last_UI_action, ".buttonLT");
                    stepSwitchers[4].setDisplayedChild(1);
                    stepSwitchers[5].setDisplayedChild(1);
                    stepLayouts[4].setVisibility(View.VISIBLE);
                    stepLayouts[5].setVisibility(View.VISIBLE);
                    finishStep(v);
                } else {
                    Logger.logAction(GuidedMeasurementActivity.this, true, TAG, Logger.ActionType.last_UI_action, " != buttonLT");
                    updateButtons();
                }
            }
        });
    }

    /**
     * Sizes the guide text area to the screen height left after the three step-4 buttons, then
     * wires the stop button. getHeight is 0 for views not laid out yet, in which case the whole
     * screen height is used. Example: a 2000 px screen with three 150 px buttons leaves 1550 px,
     * which is kept; a result below 150 or above 3000 becomes 600.
     */
    private void layoutStopButtons() {
        int topFreeSpacePx = ((Button) findViewById(R.id.buttonGM_4_2_measure)).getHeight()
                            + ((Button) findViewById(R.id.buttonGM_4_2_StopMeasViewResults)).getHeight()
                            + ((Button) findViewById(R.id.buttonGM_4_2_skip__listeningTest)).getHeight();

        // height of the space left below the buttons; fall back to 600 if implausible
        DisplayMetrics disp = getResources().getDisplayMetrics();
        int screenWidthPx = disp.widthPixels;

        int webViewHeightPx = disp.heightPixels - topFreeSpacePx;
        if (webViewHeightPx < 150 || webViewHeightPx > 3000) {
            webViewHeightPx = 600;
        }

        ConstraintLayout _constraintLayout = findViewById(R.id.constraintLayoutWebViewGM);
        _constraintLayout.setMaxHeight(webViewHeightPx);
        _constraintLayout.setMinHeight(webViewHeightPx);

        // The new params carry only width and height, so constraints from the layout file no
        // longer apply to this view.
        instructionView.setLayoutParams(new ConstraintLayout.LayoutParams(screenWidthPx, webViewHeightPx));

        ((Button) findViewById(R.id.buttonGM_5_stop)).setOnClickListener(view -> stopMeasurement(view));
    }

    /**
     * Stop button handler. Marking the mix finished and resetting the generator ends playback;
     * stopRequested makes MeasurementTask skip the remaining channel and showFrOkCancelDialog
     * abort instead of opening the dialog, and the guide panel returns.
     */
    private void stopMeasurement(View view) {
        Logger.logAction(this, true, TAG, Logger.ActionType.last_UI_action, ".buttonSTOP");
        Logger.debug(this, TAG, "STOP-Button klicked. Try to stop playing sweeps, calculation of FR etc.");
        WaveformPlayer.getInstance().mix1WaveformFinished = true;
        SignalGenerator.getInstance(this, getSampleRate()).reset();
        stopRequested = true;
        mainSwitcher.setDisplayedChild(0);
        updateButtons();
    }

    /**
     * Both buttons are disabled so a second sweep cannot start while one runs; updateButtons
     * enables them again once the result is handled or aborted.
     */
    private void onMeasureClicked(Button measureButton, Button stopButton, View view) {
        measureButton.setEnabled(false);
        stopButton.setEnabled(false);
        startSweepPlayback();
    }

    private void openResponseActivity(View view) {
        Intent i = new Intent(this, ResponseActivity.class);
        i.putExtra(EXTRA_MEASUREMENT_TO_SHOW, roomModeSeries.seriesId);
        startActivity(i);
    }

    /**
     * Flips every step to its finished form before the room-mode dialog or the closing snackbar.
     */
    private void finishStep(View view) {
        for (ViewSwitcher vs : stepSwitchers)
            vs.setDisplayedChild(1);
        if (showRoomModes) {
            showRoomModesDialog();
        } else {
            Snackbar.make(view, "No further action to be done.", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }

    /**
     * Clears stopRequested first so a stop from an earlier run does not abort this one. In
     * simulation both temporary measurements are filled by simulate and the accept dialog opens
     * with fixed delays of 7777 and 7779 samples; otherwise the progress panel is shown and the
     * sweep is played and recorded, with the result arriving through onWaveformReady.
     */
    private void startSweepPlayback() {
        stopRequested = false;
        setProgress2(10, AppUtils.pickStringByLanguage("Please wait - playing Sweeps...", "Bitte warten - spiele Testton..."));
        Logger.logAction(this, true, TAG, Logger.ActionType.last_UI_action, ".playSweeps");
        if (measurementMode == MeasurementMode.FULL_SIMULATION) {
            tmpMeasurements[0].simulate(this);
            tmpMeasurements[1].simulate(this);
            showFrOkCancelDialog(7777, 7779, "simulation-23432 ");
        } else {
            mainSwitcher.setDisplayedChild(1);
            startLogSweepRecording();
        }
    }

    /**
     * Background calculation for one sweep run. It holds the activity and the playback sweep start
     * positions; doInBackground fills L2delay and R2delay in samples, error_R marks a fatal
     * failure and error_L a warning, and process_result with showMessage carry the progress that
     * onProgressUpdate shows.
     */
    static class MeasurementTask extends AsyncTask<Object, Object, Object> {
        int L2delay = 0;
        int R2delay = 0;
        int process_result = 0;
        int error_R = 0;
        int error_L = 0;
        String errorMessage = "";
        String showMessage = "";
        GuidedMeasurementActivity activity;
        long[] sweepStarts;

        /**
         * Stores a progress value and text; publishProgress(this) then hands the whole task to
         * onProgressUpdate on the UI thread, which reads these two fields.
         */
        void set(int _progress_result, String text) {
            process_result = _progress_result;
            showMessage = text;
        }

        /**
         * Runs off the UI thread. It collects the recorded samples from mic1, the first sweep's
         * expected start in the buffer, analyses channel 0, then in stereo cuts channel 1's sweep
         * deltaPlay samples later and analyses it. Each delay is the recorded position of the
         * impulse peak minus the playback position of that sweep. It returns the task itself for
         * onPostExecute.
         */
        @Override
        protected Object doInBackground(Object... data) {
            // calculate the frequency response and the impulse response
            StringBuilder sb0 = new StringBuilder(); // DEBUG
            StringBuilder sb1 = new StringBuilder(); // DEBUG
            StringBuilder sb2 = new StringBuilder(); // DEBUG
            try {
                sb0.append("\nREC: erste Sweep start=" + activity.sweepStartRecord + ", ");
                sb1.append("\nPLY: erste Sweep start: " + sweepStarts[0] + ", ");
                long[] sweepStartMic = new long[sweepStarts.length];
                sweepStartMic[0] = activity.sweepStartRecord; // the first sweep start position comes from the recorder, not from the player
                // Distance between the two sweeps on the playback side; it stays Integer.MAX_VALUE
                // when only one channel is played and is passed to the analysis as it is.
                int deltaPlay = Integer.MAX_VALUE;

                if (activity.channelMode == ChannelMode.stereo) {
                    // The recording is assumed to keep the playback spacing, so the second sweep
                    // is expected deltaPlay samples after the first in the buffer.
                    deltaPlay = ((int) (sweepStarts[1] - sweepStarts[0]));
                    sweepStartMic[1] = sweepStartMic[0] + deltaPlay;
                    sb1.append(" deltaPLY(sweep1...sweep2)=" + deltaPlay + " zweite Sweep start=" + sweepStarts[1]);
                    sb0.append(" deltaREC(sweep1...sweep2)=" + deltaPlay + " zweite Sweep start=" + sweepStartMic[1]);
                }
                SweepGenerator sweepGenerator = SignalGenerator.getInstance(activity, activity.getSampleRate()).logSweep;
                AudioBuffer loadedBuffer = AudioRecorder.getInstance().audioBuffer;
                // Example: sweepStartRecord 10000 at 48000 Hz with ratio cast to 1 gives mic1 =
                // 10000 + 48000 = 58000. The cast drops any fractional part of ratio before the
                // multiplication.
                long mic1 = activity.sweepStartRecord + (long) SweepGenerator.ratio * activity.getSampleRate();
                sb0.append("\n Mic1=" + activity.sweepStartRecord + "+" + (long) SweepGenerator.ratio + "s * " + activity.getSampleRate() + "/s=" + mic1);
                set(50, AppUtils.pickStringByLanguage("Please wait - calculation...", "Bitte warten - Berechnung..."));
                publishProgress(this);
                Measurement.CalcResult sscmr = null;
                // Samples recorded from mic1 on; both channels are taken from this one array, so
                // the right channel's copy start below is relative to its first element.
                double[] sweepLogMic_L_R = loadedBuffer.collectSamplesSince(activity, mic1, sb0);

                // Runs once, or twice when a right measurement exists, and checks stopRequested
                // before each pass so a stop skips the right channel.
                for (int i = 0; i < (activity.tmpMeasurements[1] == null ? 1 : 2) && !activity.stopRequested; i++) {
                    if (i == 0) {
                        // In FIRST_ORDER_LOWPASS mode calcLowpass replaces the sweep analysis, and
                        // the right channel later gets a generated inverse sweep instead of
                        // recorded samples.
                        if (measurementMode == MeasurementMode.FIRST_ORDER_LOWPASS)
                            sscmr = activity.tmpMeasurements[0].calcLowpass(activity, deltaPlay, 0);
                        else
                            sscmr = activity.tmpMeasurements[0].calcSweep(sweepLogMic_L_R, activity, deltaPlay);
                        // A FATAL result ends the task at once with error_R set; a WARNING keeps
                        // its message in errorMessage and the calculation continues.
                        sb2 = sscmr.log;
                        if (sscmr.status == Measurement.CalcResult.FATAL) {
                            error_R = 1;
                            errorMessage = sscmr.message;
                            return this;
                        } else if (sscmr.status == Measurement.CalcResult.WARNING) {
                            error_L = 1;
                            errorMessage = sscmr.message;
                        }
                        // sscmr.offset is where the analysed copy began inside the collected
                        // samples. Example: mic1 58000 plus offset 200 gives 58200; with a peak
                        // 1500 samples in and the first playback start at 57000, L2delay = 58200 +
                        // 1500 - 57000 = 2700 samples.
                        mic1 += (long) sscmr.offset;
                        sb0.append(" |+sscmr.nSampleCopyStart(=" + sscmr.offset + ")=" + mic1); // DEBUG
                        long irMaxPos = activity.tmpMeasurements[0].peakOffset(activity);
                        L2delay = (int) (mic1 + irMaxPos - sweepStarts[0]);
                        activity.tmpMeasurements[0].resultText = "\n  RESULT_L=" + L2delay;
                        sb0.append(" |-start(=" + sweepStarts[0] + ") + IRmax(=" + irMaxPos + ") = RESULT_L=" + L2delay);
                        set(60, AppUtils.pickStringByLanguage("Please wait - calculation 1 finished", "Bitte warten - Berechnung 1 fertig..."));
                        publishProgress(this);

                    } else {
                        // Start of the right sweep within sweepLogMic_L_R. Example: offset 200 and
                        // deltaPlay 96000 give 96200; with 150000 collected samples and
                        // sscmr.length 60000 the copy length is min(53800, 60000) = 53800.
                        int nSampleCopyStart = sscmr.offset + deltaPlay;
                        // The length is clipped to what is left in the buffer. If the start lies
                        // beyond the buffer, the length goes negative and the allocation below
                        // throws. The catch logs it and sets error_R.
                        int nSampleCopyLength = Math.min(sweepLogMic_L_R.length - nSampleCopyStart, sscmr.length);
                        sb0.append("\n Mic2 start=deltaPlay(=" + deltaPlay + ")+sscmr.nSampleCopyStart(=" + sscmr.offset + ")=" + nSampleCopyStart + ". len=Min{mic_L_R.length(=" + sweepLogMic_L_R.length + ")-start(=" + nSampleCopyStart + "), sscmr.nSampleCopyLength(=" + sscmr.length + ")}=" + nSampleCopyLength);

                        if (measurementMode == MeasurementMode.FIRST_ORDER_LOWPASS)
                            activity.tmpMeasurements[1].samples = sweepGenerator.buildInverse(activity, 1);
                        else {
                            activity.tmpMeasurements[1].samples = new double[nSampleCopyLength];
                            System.arraycopy(sweepLogMic_L_R, nSampleCopyStart, activity.tmpMeasurements[1].samples, 0, nSampleCopyLength);
                        }
                        long irMax_offsetInMeasurements = activity.tmpMeasurements[1].peakOffset(activity);
                        // Same form as L2delay: buffer position of the collected start, plus the
                        // copy start, plus the peak offset, minus the playback start of the second
                        // sweep. nSampleCopyStart already contains sscmr.offset, so mic1 is not
                        // used here.
                        R2delay = (int) (activity.sweepStartRecord + (long) SweepGenerator.ratio * activity.getSampleRate() + nSampleCopyStart + irMax_offsetInMeasurements - sweepStarts[1]);
                        int diffL2R = R2delay - L2delay;
                        // Converts the sample difference to centimetres with integer arithmetic:
                        // with speedOfSound 343 and 48000 Hz, a difference of 48 samples gives 48
                        // * 343 * 100 / 48000 = 34 cm.
                        activity.tmpMeasurements[1].resultText = "\n  RESULT_R=" + R2delay + " R-L=" + diffL2R + "^=" + diffL2R * SetupPreferenceActivity.speedOfSound * 100 / activity.getSampleRate() + "cm";
                        sb0.append(" |-sweep2PlyPos(=" + sweepStarts[1] + ") + IR(=" + irMax_offsetInMeasurements + ") = RESULT_R=" + R2delay);
                        set(70, AppUtils.pickStringByLanguage("Calculation 2 finished", "Berechnung 2 fertig."));
                        publishProgress(this);
                    }
                }
                Logger.debug(activity, TAG, "RESULT: " + sb1 + " " + sb0);
                return this;
            } catch (Exception e) {
                // The three debug logs are written together, so a failure carries the whole trace.
                Logger.logError(activity, TAG, "54901 " + sb1 + "\r\n\r\n" + sb0 + "\r\n\r\n" + sb2, e);
                error_R = 1;
            }
            // After an exception the task still returns itself with error_R set, so onPostExecute
            // shows an error and aborts.
            return this;
        }

        /**
         * Private; startCalculation is the only place in this class that creates one.
         */
        private MeasurementTask(GuidedMeasurementActivity activity, long[] sweepStarts) {
            this.activity = activity;
            this.sweepStarts = sweepStarts;
        }

        /**
         * Runs on the UI thread with the task itself as result. Without error_R the accept dialog
         * opens, with the warning text only if error_L was set; otherwise an alert shows
         * errorMessage or a generic text and abortMeasurement rebuilds the current pair.
         */
        @Override
        protected void onPostExecute(Object result) {
            try {
                MeasurementTask a = (MeasurementTask) result;
                activity.logStatus("onPostExecute h.e=" + error_R);
                if (error_R == 0) {
                    String s = error_L == 0 ? "" : errorMessage;
                    activity.showFrOkCancelDialog(a.L2delay, a.R2delay, s);
                } else {
                    if (errorMessage != null && errorMessage.length() > 0) {
                        AppUtils.showAlert(activity, "Error ", errorMessage);
                        activity.abortMeasurement();
                    } else {
                        AppUtils.showAlert(activity, "Error ", "Unknown error");
                        activity.abortMeasurement();
                    }
                }
            } catch (Exception e) {
                Logger.logError(activity, TAG, "43456 ", e);
            }
        }

        /**
         * Runs on the UI thread for each publishProgress; values[0] is the task itself.
         */
        @Override
        protected void onProgressUpdate(Object... values) {
            MeasurementTask aa = (MeasurementTask) values[0];
            activity.setProgress2(aa.process_result, aa.showMessage);
        }
    }

    /**
     * Starts the calculation on AsyncTask's executor and keeps the task in measurementTask.
     */
    private void startCalculation(long[] sweepStarts) {
        MeasurementTask task = new MeasurementTask(this, sweepStarts);
        measurementTask = task;
        task.execute(task);
    }

    /**
     * Stores the delays and, once delayAfterPlay is calibrated, turns them into distances to solve
     * for the microphone position. Missing room size, speaker or microphone coordinates then get
     * defaults, and the accept dialog is pushed on the back stack; its answer arrives in onResult.
     */
    private void showFrOkCancelDialog(int resultL, int resultR, String warning) {
        try {
            // A stop request aborts the measurement here, and no accept dialog is built.
            if (stopRequested) {
                abortMeasurement();
                return;
            }
            delaySamplesL = resultL;
            delaySamplesR = resultR;
            Room room = tmpMeasurements[0].room;
            if (delayAfterPlay != 0) {
                Logger.debug(this, TAG, "showFrOkCancelDialog(_result_L=" + resultL + " samples, _result_R=" + resultR
                        + " samples) CALIBRATION " + (delayAfterPlay == 0 ? "TO DO" : "YET DONE. delayRecAfterPlaySamples=" + delayAfterPlay));
                // Delays minus the calibrated offset become path lengths in centimetres. Example
                // with delayAfterPlay 2500, 48000 Hz and speedOfSound 343: resultL 2700 gives 200
                // * 34300 / 48000 = 142 cm and resultR 2748 gives 177 cm; they are passed on
                // multiplied by 10.
                int diffCm = (resultL - resultR) * 100 * SetupPreferenceActivity.speedOfSound / getSampleRate();
                int distLCm = (resultL - delayAfterPlay) * 100 * SetupPreferenceActivity.speedOfSound / getSampleRate();
                int distRCm = (resultR - delayAfterPlay) * 100 * SetupPreferenceActivity.speedOfSound / getSampleRate();
                Room.Position calculatedPos = new Room.Position();
                String error = room.computeMicPosition(room.findSpeaker('L', false), room.findSpeaker('R', false), distLCm * 10, distRCm * 10, calculatedPos);
                // A solved position is kept as calculatedMicPos in every case, but only layouts
                // with recipe kind 0 move the current microphone to it.
                if (error == null) {
                    room.calculatedMicPos = calculatedPos;
                    if (room.recipe.kind == 0) {
                        room.currentMicrophone(this).posX = calculatedPos.posX;
                        room.currentMicrophone(this).posY = calculatedPos.posY;
                    }
                    Logger.debug(this, TAG, "roCalculatedMicPos =" + calculatedPos.toString());
                } else {
                    Logger.debug(this, TAG, "roCalculatedMicPos impossible:" + error);
                }
            }
            Room.Position micPos = room.currentMicrophone(this);
            // -24680 marks a dimension or position that has not been set yet
            if (room.maxX == -24680) {
                // Default room is 5000 by 5000 with height 3000; the speakers then go to x 400 and
                // x maxX - 400, e.g. 4600, both at y 400, and the microphone to the centre, all at
                // height 1000.
                room.maxX = room.maxY = (int) (5 * 1000.0);
                room.maxH = 3000;
            }
            if (room.findSpeaker('L', true).posX == -24680 || room.findSpeaker('R', true).posX == -24680) {
                room.findSpeaker('L', true).setPosition(400, 400, 1000);
                room.findSpeaker('R', true).setPosition(room.maxX - 400, 400, 1000);
            }
            if (micPos.posX == -24680) {
                micPos.setPosition(room.maxX / 2, room.maxY / 2, 1000);
            }
            Logger.debug(this, TAG, "showFrOkCancelDialog  mTmp[0].measurementRoomParms" + tmpMeasurements[0].room.debugString());
            FragmentManager fm = getSupportFragmentManager();
            // Both temporary measurements, the warning, the launch mode and acceptListener, which
            // may be null, go to the dialog; the back stack entry lets back close it.
            GuidedMeasurementAcceptDialogFragment fragment = GuidedMeasurementAcceptDialogFragment.newInstance(tmpMeasurements[0], tmpMeasurements[1], warning,
                    launchMode, acceptListener);
            FragmentTransaction ft = fm.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.add(android.R.id.content, fragment).addToBackStack(null).commit();
        } catch (Exception e) {
            Logger.logError(this, TAG, "34634 ", e);
        }
    }

    /**
     * Called after the calculation has finished.
     * Finish the measurement: save the record and prepare the next one
     */
    private void finishMeasurement() {
        // Everything but the UI reset at the end is skipped when a stop was requested. The
        // expected travel time to each speaker is compared with the measured delays; if both
        // channels agree on the leftover delay, their average becomes the new delayAfterPlay. The
        // pair is then saved, added to allMeasurements, and the next pair prepared.
        if (!stopRequested) {
            Room room = tmpMeasurements[0].room;
            Room.Position roCalculatedMicPos = room.currentMicrophone(this);
            double distL = roCalculatedMicPos.distanceTo(room.findSpeaker('L', false));
            double distR = roCalculatedMicPos.distanceTo(room.findSpeaker('R', false));
            // Distances are in millimetres, hence the factor 1000. Example: 2000 mm at 48000 Hz
            // with speedOfSound 343 gives 2000 * 48000 / 343000 = 279 samples.
            int delayRecAfterPlaySamples = (int) (distL * getSampleRate() / (SetupPreferenceActivity.speedOfSound * 1000));
            int delayRecAfterPlaySamplesR = (int) (distR * getSampleRate() / (SetupPreferenceActivity.speedOfSound * 1000));
            int deltaL = delaySamplesL - delayRecAfterPlaySamples;
            int deltaR = delaySamplesR - delayRecAfterPlaySamplesR;
            // Reduces to sampleRate / speedOfSound in integer arithmetic, the samples for one
            // metre of path: 48000 / 343 = 139.
            int allowDiffSamples = getSampleRate() * 100 / (SetupPreferenceActivity.speedOfSound * 100);
            // A first calibration needs the two leftover delays within one metre of each other;
            // refinement through calibrateCh1L needs them within a third of that, 46 samples at
            // 48000 Hz, and applies even when delayAfterPlay is already set. Both need a positive
            // left distance and a positive right leftover.
            boolean calibrateMode = delayAfterPlay == 0 && Math.abs(deltaR - deltaL) <= allowDiffSamples && (delayRecAfterPlaySamples > 0) && deltaR > 0;
            int diffSamples = deltaR - deltaL;
            boolean calibrateCh1L = Math.abs(diffSamples) < allowDiffSamples / 3 && delayRecAfterPlaySamples > 0 && deltaR > 0;
            String logDeltaStr = "POS_UNKNOWN";
            if (!calibrateMode && !calibrateCh1L) {
                Logger.debug(this, TAG, "delayRecAfterPlaySamples=" + (delayAfterPlay != 0 ? "" + delayAfterPlay : logDeltaStr) + " NICHT geändert. " +
                                "ENTFERNUNG: distSamplesL=" + delayRecAfterPlaySamples + " distSamplesR=" + delayRecAfterPlaySamplesR + " " +
                                "DELAY: delaySamplesL=" + delaySamplesL + " delaySamplesR=" + delaySamplesR + " " +
                                "DIFF: deltaSamplesL=" + deltaL + " deltaSamplesR=" + deltaR + " " +
                                "DIFF_SAMPLES(must be low)=" + Math.abs(diffSamples) + " ALLOW_DIFF_SAMPLES=" + allowDiffSamples
                );
            } else {
                // Example: leftovers deltaL 2421 and deltaR 2431 give a new delayAfterPlay of
                // 2426.
                int newDelayAfterPlay = (deltaR + deltaL) / 2;
                Logger.debug(this, TAG, "delayRecAfterPlaySamples=" + (delayAfterPlay != 0 ? "" + delayAfterPlay : logDeltaStr) +
                                " geändert um " + (newDelayAfterPlay - delayAfterPlay) + " Samples zu " + newDelayAfterPlay +
                                "ENTFERNUNG: distSamplesL=" + delayRecAfterPlaySamples + " distSamplesR=" + delayRecAfterPlaySamplesR + " " +
                                "DELAY: delaySamplesL=" + delaySamplesL + " delaySamplesR=" + delaySamplesR + " " +
                                "DIFF: deltaSamplesL=" + deltaL + " deltaSamplesR=" + deltaR + " " +
                                "DIFF_SAMPLES(must be low)=" + Math.abs(diffSamples) + " ALLOW_DIFF_SAMPLES=" + allowDiffSamples
                );
                delayAfterPlay = newDelayAfterPlay;
            }

            // Every mode except FULL_SIMULATION saves to storage.
            if (measurementMode == MeasurementMode.PRODUKTIVBETRIEB || measurementMode == MeasurementMode.ACCEPT_BAD_MICDATA || measurementMode == MeasurementMode.FIRST_ORDER_LOWPASS) {
                String error1 = tmpMeasurements[0].save(GuidedMeasurementActivity.this);
                // Stored impulse responses are cut to the preference IR duration, e.g. 48000 Hz
                // and 500 ms give 24000 samples, and the raw samples are dropped after saving.
                int nMaxSamples = getSampleRate() * SetupPreferenceActivity.getIrDurationMs(this) / 1000;
                tmpMeasurements[0].samples = null;
                ImpulseResponses.trim(tmpMeasurements[0].signal, 0, nMaxSamples);
                String error2 = null;
                if (tmpMeasurements[1] != null) {
                    error2 = tmpMeasurements[1].save(GuidedMeasurementActivity.this);
                    tmpMeasurements[1].samples = null;
                    ImpulseResponses.trim(tmpMeasurements[1].signal, 0, nMaxSamples);
                }
                // When both saves fail only the first error is shown.
                if (error1 != null && error2 != null)
                    AppUtils.showMessage(this, null, AppUtils.pickStringByLanguage("Measurement not saved: ", "Messung nicht gespeichert: ") + error1, null, AppUtils.MessageType.EMT_MB_OK);
                else if (error1 != null)
                    AppUtils.showMessage(this, null, AppUtils.pickStringByLanguage("Left channel not saved: ", "Linker Kanal nicht gespeichert: ") + error1, null, AppUtils.MessageType.EMT_MB_OK);
                else if (error2 != null)
                    AppUtils.showMessage(this, null, AppUtils.pickStringByLanguage("Right channel not saved: ", "Rechter Kanal nicht gespeichert: ") + error2, null, AppUtils.MessageType.EMT_MB_OK);
            }

            // Both channels are added before prepareTmpMeasurements replaces the pair with the
            // next one and advances sweepIndex.
            allMeasurements.add(tmpMeasurements[0]);
            if (tmpMeasurements[1] != null)
                allMeasurements.add(tmpMeasurements[1]);
            prepareTmpMeasurements(1, "findPosFinish4_calc");
        }
        // These run even after a stop: the guide panel returns, other series lose their selection
        // and the buttons are refreshed.
        mainSwitcher.setDisplayedChild(0);
        deselectOtherMeasurements(roomModeSeries.seriesId);
        logStatus("findPosFinish4_calc");
        updateButtons();
    }

    /**
     * Updates the progress panel shown on mainSwitcher child 1.
     */
    private void setProgress2(int progress, String text) {
        TextView textView2 = findViewById(R.id.textViewGM_5_v2inner);
        ProgressBar progressBar2 = ((ProgressBar) findViewById(R.id.progressBarGM_5));
        progressBar2.setProgress(progress);
        textView2.setText(text);
    }

    /**
     * Clears the "selected" flag of all stored and loaded measurements whose key differs from the given one.
     *
     * @param seriesId key of the measurements to keep selected
     */
    private void deselectOtherMeasurements(String seriesId) {
        // Stored measurements of other series are unselected and the change is saved for each one.
        for (Measurement measurement : ApplicationHifiApps.sharedLogic.loadMeasurements(false, this)) {
            if (measurement.shown && !measurement.directory(true).equals(seriesId)) {
                measurement.shown = false;
                measurement.saveSelection(this);
            }
        }

        // measurements currently in memory
        for (Measurement m : ApplicationHifiApps.sharedLogic.measurements) {
            if (m.shown && !m.directory(true).equals(seriesId))
                m.shown = false;
        }
    }

    /**
     * Rebuilds tmpMeasurements for the next position. addOffset 1 first advances sweepIndex by 2
     * in stereo and 1 otherwise; 0 rebuilds the current one. Both entries are cleared first, so
     * when a multi-position series has no entry at sweepIndex they stay null, which updateButtons
     * reads as the last position done.
     */
    private void prepareTmpMeasurements(int addOffset, String step) {
        Logger.debug(this, TAG, "setMTmp(" + step + ")");
        tmpMeasurements[1] = null;
        tmpMeasurements[0] = null;
        if (addOffset == 1)
            sweepIndex += (channelMode == ChannelMode.stereo) ? 2 : 1;
        boolean multiMicros = (roomModeSeries.measurements.get(0).room.recipe.kind != 0);
        if (!multiMicros || roomModeSeries.measurements.size() >= sweepIndex + 1) {

            // Single-position layouts take series entry 0 as the template every time;
            // multi-position ones take the entry at sweepIndex.
            Measurement measurement = roomModeSeries.measurements.get(multiMicros ? sweepIndex : 0);
            char rl = channelMode == ChannelMode.right ? 'R' : 'L';
            double singleSweepSeconds = SetupPreferenceActivity.getLogsweepDuration(this);
            double startFreq = SetupPreferenceActivity.getLogsweepStartHz(this);
            double endFreq = SetupPreferenceActivity.getLogsweepEndHz(this);
            int voteFactor = (channelMode == ChannelMode.stereo) ? 2 : 1;

            // Position number of this measurement: stereo sweepIndex 4 gives index 2, color entry
            // 2 and name suffix 3.
            int index = sweepIndex / voteFactor;
            String color = (channelMode == ChannelMode.right) ? rightColors[index % 15] : leftColors[index % 15];
            String pos = (channelMode == ChannelMode.right) ? measurement.rightLabel : measurement.leftLabel;
            pos = multiMicros ? pos : color;
            // The path comes from the template's by replacing the separator plus "U_" with the
            // separator plus the channel letter and appending index + 1; e.g. a template ending in
            // /U_A becomes /L_A1 for the first left measurement.
            tmpMeasurements[0] = new Measurement(measurement.path.replace(File.separatorChar + "U_", "" + File.separatorChar + rl + "_") + (index + 1), rl, pos, singleSweepSeconds, startFreq, endFreq, getSampleRate());
            tmpMeasurements[0].room.copyFrom(this, measurement.room);
            // Positions are advanced from the measurements made so far; the symmetry answer only
            // enters as a flag.
            tmpMeasurements[0].room.setNextPositions(this, allMeasurements, symmetryResult != null);
            tmpMeasurements[0].room.calibrationFile = micSerial;
            tmpMeasurements[0].room.microphoneName = micName;
            // Device correction is recorded only when the file exists in the microphones folder.
            File deviceCorrectionFile = WavWriter.getFile(this, "microphones", SetupPreferenceActivity.deviceCorrectionFile);
            tmpMeasurements[0].room.deviceCorrectionFile = deviceCorrectionFile.exists() ? SetupPreferenceActivity.deviceCorrectionFile : null;
            tmpMeasurements[0].deviceInfo = AppUtils.deviceInfo(this);

            if (channelMode == ChannelMode.stereo) {
                pos = rightColors[index % 15];
                pos = multiMicros ? measurement.rightLabel : pos;
                tmpMeasurements[1] = new Measurement(measurement.path.replace(File.separatorChar + "U_", File.separatorChar + "R_") + (index + 1), 'R', pos, singleSweepSeconds, startFreq, endFreq, getSampleRate());
                // Copies the left room after setNextPositions, so both channels share the same
                // positions; the speaker volumes then mark this one as right only.
                tmpMeasurements[1].room.copyFrom(this, tmpMeasurements[0].room);
                tmpMeasurements[1].room.calibrationFile = micSerial;
                tmpMeasurements[1].room.microphoneName = micName;
                tmpMeasurements[1].room.deviceCorrectionFile = deviceCorrectionFile.exists() ? SetupPreferenceActivity.deviceCorrectionFile : null;

                tmpMeasurements[1].room.findSpeaker('L', false).volume = 0.0;
                tmpMeasurements[1].room.findSpeaker('R', false).volume = 1.0;
                tmpMeasurements[1].deviceInfo = AppUtils.deviceInfo(this);
            }
        }
    }

    /**
     * Starts MainActivity without finishing this activity.
     */
    private void exitToMain(DialogInterface dialog, int button) {
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
    }

    /**
     * Discards the current result: rebuilds the same pair without advancing sweepIndex, and before
     * any measurement was accepted also forgets the delay calibration so the next sweep restarts
     * the player with DEEP_CLEAN.
     */
    private void abortMeasurement() {
        prepareTmpMeasurements(0, "abortMeasurement");
        if ((stateFlags & GuidedMeasurementActivity.STATE_FLAG_MASK_PLAY_ONCE) == 0)
            stateFlags = 0;
        if (sweepIndex == 0)
            delayAfterPlay = 0;
        mainSwitcher.setDisplayedChild(0);
        updateButtons();
    }

    /**
     * Stops the test tone or sweep by marking the mix finished, stopping the recorder thread and
     * the player. It also sets stopRequested, which startSweepPlayback clears, and resets
     * delayAfterPlay, which finishMeasurement learns again.
     */
    private void stopPlayback() {
        WaveformPlayer.getInstance().mix1WaveformFinished = true;
        delayAfterPlay = 0;
        stopRequested = true;
        if (micRecorder != null)
            micRecorder.running = false;
        WaveformPlayer.getInstance().stopPlayback2(true, TAG + ".stopView2TestSignal");
    }

    /**
     * Enables the measure/stop/skip buttons and sets their texts depending on the progress of the series
     */
    private void updateButtons() {
        String buttonStop = getString(R.string.stop_measurement_view_results);
        String buttonSkip = getString(R.string.skip);
        String buttonLT = getString(R.string.listening_test);
        String buttonResults = getString(R.string.view_results);
        // The button states depend on the series layout. consideration is -1 before the first
        // measurement and 0 afterwards, and becomes +1 when a multi-position layout has no further
        // pair, which overrides -1.
        Room.PositionRecipe typ = roomModeSeries.measurements.get(0).room.recipe;
        boolean skipEnabled = (typ.behaviour != Room.PositionType.Polardiag30);
        int consideration = sweepIndex == 0 ? -1 : 0;
        if (typ.kind != 0 && tmpMeasurements[0] == null)
            consideration = +1;
        Logger.debug(this, TAG, "Show Buttons+Text for Measurement typ " + typ + " - firstLastAny=" + (consideration == -1 ? "FIRST" : (consideration == 0 ? "ANY" : "AFTER_LAST")));

        TextView tv = findViewById(R.id.textViewGM_4_v2);
        boolean doneLast = consideration == +1;
        Button measureButton = findViewById(R.id.buttonGM_4_2_measure);
        Button stopButton = findViewById(R.id.buttonGM_4_2_StopMeasViewResults);
        // The stop/results button is hidden in the lt_delay product.
        stopButton.setVisibility(SetupPreferenceActivity.getBuildConfig(this).product == SetupPreferenceActivity.BuildConfiguration.Product.lt_delay ? View.GONE : View.VISIBLE);
        Button skipButton = findViewById(R.id.buttonGM_4_2_skip__listeningTest);
        if (doneLast) {
            measureButton.setEnabled(false);
            stopButton.setEnabled(true);
            stopButton.setText(buttonResults);
            skipButton.setEnabled(true);
            skipButton.setText(buttonLT);
            // Overwrites every other flag bit.
            stateFlags = GuidedMeasurementActivity.STATE_FLAG_MASK_LISTENINGTEST;
        } else {
            measureButton.setEnabled(true);
            // Before the first measurement stop and the listening test stay disabled; Polardiag30
            // layouts instead keep a plain skip button enabled.
            stopButton.setEnabled(consideration != -1);
            stopButton.setText(buttonStop);
            if (skipEnabled) {
                skipButton.setEnabled(consideration != -1);
                skipButton.setText(buttonLT);
            } else {
                skipButton.setEnabled(true);
                skipButton.setText(buttonSkip);
            }

            ChannelMode cm = channelMode;
            Vector<Measurement> avail = allMeasurements;
            // The status text lists the finished and current measurements; it is not refreshed
            // after the last position.
            SpannableString ss = Room.buildStatusText(GuidedMeasurementActivity.this, cm, avail, tmpMeasurements[0], tmpMeasurements[1]);
            instructionView.setText(ss);
        }
    }

    /**
     * Chooses the first step from the launch mode. Subwoofer and unknown modes open room
     * selection; the phase mode builds a PhaseSubwoofer room and goes straight to the connection
     * test; the RA-meter and speaker modes build a free-position room and open the folder step.
     * The hang watcher is stopped afterwards in every case.
     */
    private void setupFromIntent() {
        // Back needs no confirmation until the connection test is reached.
        stopConfirmText = null;

        Intent intent = getIntent();
        launchMode = intent.getStringExtra(MainActivity.EXTRA_MEASUREMENT_MODE);
        if (launchMode != null && launchMode.equals(MainActivity.MODE_SUBWOOFER)) {
            setupRoomModeSelection(null);
        } else if (launchMode != null && launchMode.equals(MainActivity.MODE_PHASE_WITH_INTRO)) {
            channelMode = ChannelMode.stereo;
            roomConfig = new Room(this, Room.PositionType.PhaseSubwoofer);
            roomConfig.findSpeaker('L', true);
            roomConfig.findSpeaker('R', true);
            roomModeSeries = RoomModeSeries.createSeries(this, roomConfig, "Delay", getSampleRate());
            stepSwitchers[0].setDisplayedChild(1);
            stepLayouts[0].setVisibility(View.VISIBLE);
            // Step 1 stays on child 1, so the phase series keeps its generated folder name.
            stepSwitchers[2].setDisplayedChild(0);
            acceptListener = new GuidedMeasurementAcceptDialogFragment.DelayAnalysis();
            hangWatcher.mark(AppUtils.pickStringByLanguage("Content view built up", "Content view aufgebaut"));
            setupConnectionTestStep();
        } else if (launchMode != null && (MainActivity.MODE_RA_METER + "|" + MainActivity.MODE_SPEAKER_WITH_INTRO + "|" + MainActivity.MODE_SPEAKER_NO_INTRO).indexOf(launchMode) >= 0) {
            // This branch is reached by a substring test on the joined mode names, so any
            // launchMode contained in that text takes it, including an empty string.
            channelMode = ChannelMode.stereo;
            roomConfig = new Room(this, Room.PositionType.PosFree);
            roomConfig.findSpeaker('L', true);
            roomConfig.findSpeaker('R', true);
            roomModeSeries = RoomModeSeries.createSeries(this, roomConfig, "Free", getSampleRate());
            stepSwitchers[0].setDisplayedChild(1);
            stepLayouts[0].setVisibility(View.VISIBLE);
            stepSwitchers[1].setDisplayedChild(0);
            acceptListener = new GuidedMeasurementAcceptDialogFragment.DelayAnalysis();
            hangWatcher.mark(AppUtils.pickStringByLanguage("Content view built up", "Content view aufgebaut"));
            setupFoldernameStep();
        } else {
            setupRoomModeSelection(null);
        }

        hangWatcher.stop();
    }

    @Override
    public int getChannelCount() {
        return getSampleRate();
    }

    /**
     * Called by the player with the active settings. A null or empty list is replaced by one
     * holding sweepSignal. When a finite play has just ended, a log sweep is marked finished, a
     * room-mode sweep is handed to the fragment for its next step or marked finished without one,
     * and any other name is logged as an error. Other play modes return the list unchanged.
     */
    @Override
    public Vector<GeneratorSettings> resolveSettings(String tag, Vector<GeneratorSettings> generatorSettings, SignalGenerator.PlayMode playMode) {
        if (generatorSettings == null || generatorSettings.size() == 0) {
            generatorSettings = new Vector<GeneratorSettings>();
            generatorSettings.add(sweepSignal);
        }

        switch (playMode) {
            case PLAY_FINITE_DURATION_JUST_FINISHED:
                if ("WGS_TAG_LOGSWEEP".equals(sweepSignal.name))
                    sweepSignal.finished = true;
                else if ("WGS_TAG_ROOMMODE".equals(sweepSignal.name)) {
                    if (roomModeFragment != null)
                        roomModeFragment.startSweepStep(tag, generatorSettings);
                    else
                        sweepSignal.finished = true;
                } else
                    Logger.logError(this, TAG, "43045 _tagOrNull=" + tag + " _situation=" + playMode, null);
                break;
            default:
                break;
        }
        return generatorSettings;
    }

    /**
     * Public entry used by the place buttons' click handlers.
     */
    public void startRoomMeasurementFromDialog(int nPlaces, boolean freePlace, Room.PositionType positions, String mode, View c) {
        startRoomMeasurement(nPlaces, freePlace, positions, mode, c);
    }

    @Override
    public AnalyzeView getAnalyzeView() {
        return null;
    }

    @Override
    public double getLevelAt(int x) {
        return 0.0;
    }

    @Override
    public void seekTo(int pos) {
    }

    @Override
    public void writeSamples(short[] samples) {
        for (short sh : samples) {
        }
        // Only the time of the last sample callback is kept.
        lastCallbackTime = System.currentTimeMillis();
    }

    /**
     * A stateFlags value of exactly 8 forces 44100 Hz; any other value uses the preference rate.
     */
    @Override
    public int getSampleRate() {
        return stateFlags == 8 ? 44100 : SetupPreferenceActivity.getSampleRate(this);
    }

    /**
     * Player callback once a waveform is done. Pending recorder monitor events are flushed first;
     * a failure there, including a missing recorder, is logged and the rest still runs. A log
     * sweep moves on to the calculation with the playback sweep starts; a room-mode sweep goes to
     * the fragment or, without one, stops playback. Other tags are ignored.
     */
    @Override
    public void onWaveformReady(Vector<GeneratorSettings> tracks, long[] sweepStarts) {
        try {
            micRecorder.chunkProcessor.flushEvents();
        } catch (Exception e) {
            Logger.logError(this, TAG, "44754 ", e);
        }
        String tag = tracks.get(0).name;
        Logger.debug(this, TAG, "onTrackFinished _tagOrNull=" + tag);
        if ("WGS_TAG_LOGSWEEP".equals(tag)) {
            setProgress2(40, "playing Sweeps finished");
            startCalculation(sweepStarts);
        } else if ("WGS_TAG_ROOMMODE".equals(tag)) {
            if (roomModeFragment != null) {
                roomModeFragment.onReadings(tracks);
            } else
                stopPlayback();
        }
    }

    /**
     * Does not call the superclass, so back starts MainActivity instead of finishing this
     * activity, after a confirmation once stopConfirmText is set. NO only closes the dialog.
     */
    @Override
    public void onBackPressed() {
        if (stopConfirmText == null) {
            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Confirm");
            builder.setMessage(stopConfirmText);
            builder.setCancelable(false).setPositiveButton("YES", (dialog, button) -> exitToMain(dialog, button))
                    .setNegativeButton("NO", (dialog, button) -> {
                    });
            builder.show();
        }
    }

    /**
     * Clears stopRequested and the progress display, then stops the recorder thread and the
     * player.
     */
    @Override
    public void onPause() {
        super.onPause();
        Logger.logAction(this, true, TAG, Logger.ActionType.last_UI_action, ".ONPAUSE");
        stopRequested = false;
        setProgress2(0, "");
        if (micRecorder != null)
            micRecorder.running = false;
        WaveformPlayer.getInstance().stopPlayback2(true, TAG + ".onPause");
        Logger.debug(this, TAG, "Fragment.onPause() STOPPING Rec+Play");
    }

    @Override
    public void onStop() {
        Logger.logAction(this, true, TAG, Logger.ActionType.last_UI_action, ".ONSTOP");
        // Orientation is handed back to the sensor before the activity stops.
        OrientationHelper.setSensorOrientation(this);
        super.onStop();
    }

    /**
     * Ensures a live recorder. A recorder whose monitor checked in within 10 s is kept. Otherwise
     * a new recorder thread and buffer are made and the calling thread waits for recording to
     * begin, up to 10 s in 100 ms sleeps.
     */
    public void startRecording(int nSweeps, boolean always) {
        long timeNowMillis = SystemClock.uptimeMillis();
        if (micRecorder != null && micRecorder.running) {
            RecordingMonitor chunkProcessor = micRecorder.chunkProcessor;
            // A running recorder is reused only if its monitor checked in during the last 10
            // seconds. Otherwise it is told to stop and a new recorder thread is started.
            if (chunkProcessor != null && chunkProcessor.lastCheckTime + 10000L > timeNowMillis) {
                // recorder is running normally
                if (always) {
                    // Queued monitor events are dropped only when always is set.
                    chunkProcessor.events.clear();
                }
                return;
            }
            // A stale recorder is told to stop before a new thread replaces it.
            micRecorder.running = false;
        }
        double logsweepTime = SetupPreferenceActivity.getLogsweepDuration(this);
        int iCheck = 0;
        // nSweeps goes to the new thread; this class passes 6 for the connection test and 9 for a
        // sweep run.
        micRecorder = AudioRecorder.getInstance().new RecorderThread<>(this, false, nSweeps);
        // Buffer length is (2 × sweep + 2 × ratio + 2.1) seconds of samples. Example: a 3 s sweep,
        // ratio 1 and 48000 Hz give 10.1 s = 484800 samples. Replacing the buffer discards samples
        // from earlier runs.
        AudioRecorder.getInstance().audioBuffer = new AudioBuffer((int) ((logsweepTime * 2.0 + SweepGenerator.ratio * 2.0 + 2.1) * getSampleRate()), getSampleRate(), micRecorder);
        // Reset so the wait loop below sees when the new thread actually starts recording.
        AudioRecorder.getInstance().isRecording = false;
        micRecorder.start();
        hangWatcher.mark(AppUtils.pickStringByLanguage("Waiting for microphone connection...", "Warte auf Mikrofon-Verbindung... "));
        boolean timedOut = false;
        // wait up to 100 x 100 ms for the recording to start
        for (; !AudioRecorder.getInstance().isRecording && iCheck < 100; iCheck++) {
            AppUtils.sleep(100L);
            // timedOut is set on the hundredth pass even if recording began during its last sleep;
            // the loop then ends.
            if (iCheck == 99) {
                Logger.logError(this, TAG, "AFTER WAITING 100 Cycles AudioRecordMgr.getInstance().recordingWasStarted=" + AudioRecorder.getInstance().isRecording, null);
                timedOut = true;
            }
        }
        // The mark reports whether the wait ended in time.
        hangWatcher.mark(AppUtils.pickStringByLanguage(timedOut ? "...give up (time limit. This is typical for USB audio routing problems). Recommendation: corresponding  Web search. Maybe restart with connected USB." : "...ok", timedOut ? "...gebe auf (Zeitlimit. Das ist typisch für USB audio routing Probleme). Vorschlag: entsprechende Websuche. Evtl. Neustart mit verbundenem USB" : "...ok"));
    }

    /**
     * Switches the shared setting to a log sweep on both channels and ensures a recorder before
     * playback starts. While delayAfterPlay is 0 the player restarts with DEEP_CLEAN, afterwards
     * with NEW_WAFEFORM. The buffer count read after startPlaying becomes sweepStartRecord, the
     * reference for every position MeasurementTask computes.
     */
    private void startLogSweepRecording() {
        try {
            sweepSignal.loudness = GeneratorSettings.LOUDNESS_BOTH;
            sweepSignal.name = "WGS_TAG_LOGSWEEP";
            sweepSignal.waveform = SignalGenerator.WaveformType.LOGSWEEP;
            startRecording(9, true);
            if (delayAfterPlay == 0)
                WaveformPlayer.getInstance().startPlaying(this, null, false, "GM.logsweep POS_UNKNOWN", WaveformPlayer.RestartMode.DEEP_CLEAN);
            else
                WaveformPlayer.getInstance().startPlaying(this, null, false, "KNOWN POS GM.logsweep", WaveformPlayer.RestartMode.NEW_WAFEFORM);
            sweepStartRecord = AudioRecorder.getInstance().audioBuffer.totalSamples;
            Logger.debug(this, TAG, "startPlayRecLogsweep: posAudioRecordMgrAtSweepBegin=" + sweepStartRecord);
        } catch (Exception e) {
            Logger.logError(this, TAG, "44895 ", e);
        }
    }

    /** Returns the finished measurements plus the current temporary ones not yet among them */
    public Vector<Measurement> getAllMeasurements() {
        Vector<Measurement> returned = new Vector<Measurement>(allMeasurements);
        // contains uses equals, so a temporary measurement already added is not listed twice.
        if (tmpMeasurements[0] != null && returned.contains(tmpMeasurements[0]) == false) returned.add(tmpMeasurements[0]);
        if (tmpMeasurements[1] != null && returned.contains(tmpMeasurements[1]) == false) returned.add(tmpMeasurements[1]);
        return returned;
    }

    /**
     * Toggles the connection test tone; the button tag holds the state, "ON" while playing and
     * empty otherwise, and a null tag counts as off. Starting sets a 1000 Hz sine named as the
     * connection test, which makes updateRange drive the level meter, and starts the player only
     * if it is not already playing.
     */
    public void onPlayTestSignalClick(View view) {
        Logger.logAction(this, true, TAG, Logger.ActionType.last_UI_action, ".onPlayTestSignalClick " + testSignalButton.getTag());
        testSignalButton.setBackgroundColor(Color.LTGRAY);
        int saveFlag = "ON".equals(testSignalButton.getTag()) ? 0/*stop*/ : 1/*start*/;
        if (1 == saveFlag) {
            testSignalButton.setTag(buttonStateOn);
            testSignalButton.setBackgroundColor(Color.RED);
        } else {
            testSignalButton.setTag("");
        }

        if (saveFlag > 0) { // Start tonal play
            sweepSignal.frequency = 1000.0;
            sweepSignal.name = "WGS_TAG_CONNECTION_TEST";
            sweepSignal.waveform = SignalGenerator.WaveformType.SINUS;
            if (!WaveformPlayer.getInstance().isPlaying)
                WaveformPlayer.getInstance().startPlaying(this, null, false, "GM.ts", WaveformPlayer.RestartMode.DEEP_CLEAN);
            // Loudness is set after startPlaying, so a tone switched off earlier becomes audible
            // again when the player kept running.
            sweepSignal.loudness = GeneratorSettings.LOUDNESS_BOTH;
        } else {
            // Stopping is signalled by setting loudness to LOUDNESS_OFF on the generator settings.
            // The player itself is not stopped here.
            sweepSignal.loudness = GeneratorSettings.LOUDNESS_OFF;
        }
    }

    /**
     * With a listening test series id in the intent, the series is loaded and its list replaces
     * allMeasurements before the room-mode dialog opens; if it cannot be loaded an alert names the
     * missing list file. This runs on every resume while the intent keeps the extra.
     */
    @Override
    public void onResume() {
        Logger.logAction(this, true, TAG, Logger.ActionType.last_UI_action, ".onResume");
        String listeningTestSeriesId = getIntent().getStringExtra(EXTRA_ROOMMODE_LISTENING_TEST);
        if (listeningTestSeriesId != null) {
            Snackbar.make(findViewById(android.R.id.content), "Listening test for " + listeningTestSeriesId, Snackbar.LENGTH_LONG).setAction("Action", null).show();
            roomModeSeries = RoomModeSeries.findOrLoad(listeningTestSeriesId, this);
            if (roomModeSeries != null) {
                allMeasurements = roomModeSeries.measurements;
                showRoomModesDialog();
            } else {
                AppUtils.showAlert(this, "Error", "Measurement series data " + listeningTestSeriesId + File.separator + "measurement_list.xml not found.");
            }
        }

        super.onResume();
    }

    /**
     * Room modes are calculated synchronously here only when none exist yet, e.g. when
     * prepareRoomModesAsync did not run. A new fragment is added on each call.
     */
    private void showRoomModesDialog() {
        Logger.debug(this, TAG, "Show room-modes Dlg, user may do listening test");
        FragmentManager fm = getSupportFragmentManager();
        Vector<RoomModeSeries.RoomMode> originalSeries = roomModeSeries.roomModes;
        if (originalSeries == null || originalSeries.size() == 0)
            calculateRoomModes();
        roomModeFragment = RoomModesFragment.newInstance(this);
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(android.R.id.content, roomModeFragment).addToBackStack(null).commit();
    }

    public void calculateRoomModes() {
        // Uses the finished measurements plus the current temporary ones; prepareRoomModesAsync
        // also calls this from its background thread.
        roomModeSeries.roomModes = RoomModeSeries.getRoomModes2(this, getAllMeasurements(), 30, 180, RoomModeSeries.RoomMode.SelectionMode.THREE_MOST_SIGNIFICANT);
    }

    @Override
    public void showMessage(String line1) {
        // Recorder status line for the connection test step; each call is counted.
        connectionInfoView.setText(line1);
        statusUpdateCount++;
    }

    @Override
    public void onMeasurementDone() {
        // In a listening test nothing new is measured, so the series is shown in ResponseActivity
        // instead of finishing a measurement.
        if (getIntent().getStringExtra(EXTRA_ROOMMODE_LISTENING_TEST) != null) {
            Intent i = new Intent(this, ResponseActivity.class);
            i.putExtra(EXTRA_MEASUREMENT_TO_SHOW, roomModeSeries.seriesId);
            startActivity(i);
        } else {
            finishMeasurement();
        }
    }

    /**
     * During the connection test the level drives the VU bar; during room-mode playback it goes to
     * the fragment.
     */
    @Override
    public void updateRange(double range, double RMS, double peakAver, double peakMax) {
        if ("WGS_TAG_CONNECTION_TEST".equals(sweepSignal.name)) {
            // level meter: -80..-35 dB -> 0..20, -35..-15 dB -> 20..80, above -15 dB -> 80..100
            int barindex;
            if (range < -35.0) {
                // Examples: -57.5 dB gives 0.5 × 20 = 10; -25 dB gives 10 / 20 × 60 + 20 = 50;
                // -7.5 dB gives 7.5 / 15 × 20 + 80 = 90. Levels below -80 dB give 0, and levels
                // above 0 dB give more than 100.
                double percent = (range - -80.0) / 45.0;
                barindex = (int) ((!(percent > 0.0) ? 0.0 : percent) * 20.0);
            } else {
                barindex = range >= -35.0 && range <= -15.0 ? (int) ((range - -35.0) / 20.0 * 60.0) + 20
                        : (int) ((range - -15.0) / 15.0 * 20.0) + 80;
            }
            vuMeter.setProgress(barindex);
        } else if (sweepSignal.name == "WGS_TAG_ROOMMODE")
            roomModeFragment.updateLevel(range, RMS, peakAver, peakMax);
    }

    /**
     * Answer of the accept dialog. A rejected result, and any accepted PhaseSubwoofer result, ends
     * in abortMeasurement, which rebuilds the current pair without saving. Otherwise the symmetry
     * question comes first when the first speaker's position mode asks for it, then the position
     * dialog.
     */
    @Override
    public void onResult(boolean good) {
        Logger.logAction(this, true, TAG, Logger.ActionType.last_UI_action, ".onFrOkCancelDialogClose(" + good + ")");

        if (good) {
            if (roomConfig.recipe.behaviour == Room.PositionType.PhaseSubwoofer) {
                abortMeasurement();
            } else if (tmpMeasurements[0].room.speakers.get(0).positionMode == PositionMode.PM_ASK_SYMMETRY_FORCE_MOVE) {
                showSymmetryDialog();
            } else
                showRoomPositionDialog();

        } else
            abortMeasurement();

    }

    /**
     * The answer comes back through onRecognized, which routes results starting with
     * "symmetry_1d_" to onSymmetryDialogClosed.
     */
    private void showSymmetryDialog() {
        Logger.debug(this, TAG, "Show Symmetry Yes/No Dlg");
        FragmentManager fm = getSupportFragmentManager();
        HtmlDialog symmetryDialog = HtmlDialog.newInstance(null, R.raw.htmlasksymmetry_de, this);
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(android.R.id.content, symmetryDialog).addToBackStack(null).commit();
    }

    private void onSymmetryDialogClosed(String dialogResult) {
        Logger.logAction(this, true, TAG, Logger.ActionType.last_UI_action, ".onSymmetryDialogClose " + dialogResult);
        // Only an answer ending in "y" records the speaker pair as mirrored; any answer continues
        // to the position dialog.
        if (dialogResult.endsWith("y"))
            symmetryResult = new RoomDetailFragment.MirrorPair(tmpMeasurements[0].room.findSpeaker('L', false), tmpMeasurements[0].room.findSpeaker('R', false));
        showRoomPositionDialog();
    }

    /**
     * For the listed products room modes start calculating in the background before the position
     * dialog opens, so they may be ready when showRoomModesDialog runs. firstPosition is true for
     * microphone index 0, and the dialog's close arrives in onDone.
     */
    private void showRoomPositionDialog() {
        SetupPreferenceActivity.BuildConfiguration.Product recip = SetupPreferenceActivity.getBuildConfig(this).product;
        if (EnumSet.of(SetupPreferenceActivity.BuildConfiguration.Product.sw_listeningtest, SetupPreferenceActivity.BuildConfiguration.Product.lt_delay,
                SetupPreferenceActivity.BuildConfiguration.Product.sp_setup, SetupPreferenceActivity.BuildConfiguration.Product.all_test).contains(recip))
            prepareRoomModesAsync();
        Logger.debug(this, TAG, "Show room-position Dlg, user may correct the following Mic-Posision=" + tmpMeasurements[0].room.currentMicrophone(this));
        FragmentManager fm = getSupportFragmentManager();
        boolean firstPosition = tmpMeasurements[0].room.micIndex == 0;
        RoomPositionDialogFragment roomPositionFragment = RoomPositionDialogFragment.newInstance(tmpMeasurements[0], tmpMeasurements[1], allMeasurements, symmetryResult, firstPosition);
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(android.R.id.content, roomPositionFragment).addToBackStack(null).commit();
    }

    /**
     * Calculates room modes off the UI thread and stores them in roomModeSeries.roomModes; the
     * progress and result hooks are empty, so the published text is not shown. A failure to start
     * is logged.
     */
    private void prepareRoomModesAsync() {
        try {
            AsyncTask measurementTask = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    Thread.currentThread().setName("prepareAsync_RoomModes");
                    publishProgress(AppUtils.pickStringByLanguage("Calculating room modes...", "Berechne Raummoden..."));
                    calculateRoomModes();
                    return roomModeSeries.roomModes;
                }

                @Override
                protected void onProgressUpdate(Object... values) {
                }

                @Override
                protected void onPostExecute(Object o) {
                }
            };

            measurementTask.execute(this);
        } catch (Exception e) {
            Logger.logError(this, TAG, "34003 ", e);
        }
    }

    /**
     * Position dialog closed. The corrected speaker and microphone positions of the left
     * measurement are copied to the right one and the speaker positions to the rest of the series;
     * then the room-mode dialog opens after the last position of a multi-position layout,
     * otherwise the measurement is finished.
     */
    @Override
    public void onDone() {
        Logger.logAction(this, true, TAG, Logger.ActionType.last_UI_action, ".onRoomPosDialogClose");
        tmpMeasurements[0].room.currentMicrophone(this);
        Logger.debug(this, TAG, "onRoomPosDialogClose mTmp[0].measurementRoomParms " + tmpMeasurements[0].room.debugString());

        // update the speaker and microphone references for the following measurements
        Room.Position[] roSymmetricPositions = new Room.Position[7];
        // Slots 0 to 5 hold the speakers L, R and 1 to 4, slot 6 the microphone; a slot is null
        // when the room has no such speaker.
        roSymmetricPositions[0] = tmpMeasurements[0].room.findSpeaker('L', false);
        roSymmetricPositions[1] = tmpMeasurements[0].room.findSpeaker('R', false);
        roSymmetricPositions[2] = tmpMeasurements[0].room.findSpeaker('1', false);
        roSymmetricPositions[3] = tmpMeasurements[0].room.findSpeaker('2', false);
        roSymmetricPositions[4] = tmpMeasurements[0].room.findSpeaker('3', false);
        roSymmetricPositions[5] = tmpMeasurements[0].room.findSpeaker('4', false);
        roSymmetricPositions[6] = tmpMeasurements[0].room.currentMicrophone(this);
        if (tmpMeasurements[1] != null) {
            Room.Position[] rSpwithSameLabel = new Room.Position[7];
            // The flag passed to findSpeaker is true exactly when the left room has that speaker;
            // entries present on both sides get the left coordinates.
            rSpwithSameLabel[0] = tmpMeasurements[1].room.findSpeaker('L', roSymmetricPositions[0] != null);
            rSpwithSameLabel[1] = tmpMeasurements[1].room.findSpeaker('R', roSymmetricPositions[1] != null);
            rSpwithSameLabel[2] = tmpMeasurements[1].room.findSpeaker('1', roSymmetricPositions[2] != null);
            rSpwithSameLabel[3] = tmpMeasurements[1].room.findSpeaker('2', roSymmetricPositions[3] != null);
            rSpwithSameLabel[4] = tmpMeasurements[1].room.findSpeaker('3', roSymmetricPositions[4] != null);
            rSpwithSameLabel[5] = tmpMeasurements[1].room.findSpeaker('4', roSymmetricPositions[5] != null);
            rSpwithSameLabel[6] = tmpMeasurements[1].room.currentMicrophone(this);
            for (int i = 0; i < Math.min(rSpwithSameLabel.length, roSymmetricPositions.length); i++)
                if (roSymmetricPositions[i] != null && rSpwithSameLabel[i] != null)
                    rSpwithSameLabel[i].setPosition(roSymmetricPositions[i].posX, roSymmetricPositions[i].posY, roSymmetricPositions[i].posH);
        }

        // copy the speaker positions to the remaining rooms of the series
        boolean multiMicros = (roomModeSeries.measurements.get(0).room.recipe.kind != 0);
        // Multi-position layouts update only the entries from sweepIndex on, so earlier positions
        // keep their speaker layout; single-position ones update all entries.
        for (int iRoom = multiMicros ? sweepIndex : 0; iRoom < roomModeSeries.measurements.size(); ++iRoom) {
            Room room = roomModeSeries.measurements.get(iRoom).room;
            Room.Position[] rSpwithSameLabel2 = new Room.Position[7];
            rSpwithSameLabel2[0] = room.findSpeaker('L', roSymmetricPositions[0] != null);
            rSpwithSameLabel2[1] = room.findSpeaker('R', roSymmetricPositions[1] != null);
            rSpwithSameLabel2[2] = room.findSpeaker('1', roSymmetricPositions[2] != null);
            rSpwithSameLabel2[3] = room.findSpeaker('2', roSymmetricPositions[3] != null);
            rSpwithSameLabel2[4] = room.findSpeaker('3', roSymmetricPositions[4] != null);
            rSpwithSameLabel2[5] = room.findSpeaker('4', roSymmetricPositions[5] != null);
            // Slot 6 is left null so the microphone position is not copied to other entries.
            rSpwithSameLabel2[6] = null;
            for (int i = 0; i < Math.min(rSpwithSameLabel2.length, roSymmetricPositions.length); i++)
                if (roSymmetricPositions[i] != null && rSpwithSameLabel2[i] != null)
                    rSpwithSameLabel2[i].setPosition(roSymmetricPositions[i].posX, roSymmetricPositions[i].posY, roSymmetricPositions[i].posH);
        }

        // next mic index; after the last position the room modes are shown
        int kind = tmpMeasurements[0].room.recipe.kind;
        // maxPositions is at least 1. Example: kind 5 and micIndex 4 give 1 + 4 % 5 = 5, the last
        // position, so room modes open; micIndex 2 gives 3 and finishMeasurement runs. With kind 0
        // finishMeasurement runs every time.
        int maxPositions = Math.max(1, Math.max(kind, tmpMeasurements[0].room.microphones.size()));
        int nextMicIndex = 1 + tmpMeasurements[0].room.micIndex % maxPositions;
        if (kind != 0 && nextMicIndex == maxPositions)
            showRoomModesDialog();
        else
            finishMeasurement();
    }

    /**
     * HtmlDialog result, handled on the UI thread. Answers starting with "symmetry_1d_" go to the
     * symmetry handler; anything else is passed unchanged to room selection as a layout mode.
     */
    @Override
    public void onRecognized(final String dialogResult) {
        Logger.logAction(this, true, TAG, Logger.ActionType.last_UI_action, ".onHtmlDialogClose " + dialogResult);
        runOnUiThread(() -> {
            getApplicationContext();
            String modeOrNull = AppUtils.orEmpty(dialogResult);
            if (modeOrNull.startsWith("symmetry_1d_"))
                onSymmetryDialogClosed(dialogResult);
            else
                setupRoomModeSelection(dialogResult);
        });
    }

    /**
     * Writes one log entry per accepted measurement, each repeating the timestamp header, then one
     * per temporary measurement, noting those already in allMeasurements instead of summarising
     * them again. Any exception is logged.
     */
    private void logStatus(String text) {
        try {
            SimpleDateFormat myFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);
            StringBuilder sb = new StringBuilder("Status at " + myFormat.format(new Date()) + " (" + text + ") ");

            for (int i = 0; i < allMeasurements.size(); ++i) {
                Measurement m = allMeasurements.get(i);
                String entry = sb + " vAllMeasurements[" + i + "]=" + (m == null ? "null" : m.summary(this) + " |\n");
                Logger.measurementLog(this, false, TAG, Logger.ActionType.Measurements_in_scope.name() + i, entry);
            }
            String x = tmpMeasurements[0] == null ? "null" : allMeasurements.contains(tmpMeasurements[0]) ? "yet contained in vAllMeasurements" : tmpMeasurements[0].summary(this);
            Logger.measurementLog(this, false, TAG, Logger.ActionType.Measurements_in_scope.name() + "mTmp[0]", x);
            x = tmpMeasurements[1] == null ? "null" : allMeasurements.contains(tmpMeasurements[1]) ? "yet contained in vAllMeasurements" : tmpMeasurements[1].summary(this);
            Logger.measurementLog(this, false, TAG, Logger.ActionType.Measurements_in_scope.name() + "mTmp[1]", x);
        } catch (Exception e) {
            Logger.logError(this, TAG, "36749 ", e);
        }
    }
}
