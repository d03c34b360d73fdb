/*
 * Runs an A/B/X listening test of whether a listener can hear the bass delayed against the rest of
 * a soundtrack. Two GeneratorSettings share every setting except balance, which holds each track's
 * bass delay in ms. A play button picks one as selectedTrack and starts WaveformPlayer, which
 * calls resolveSettings back to fetch it. Playing X picks A or B at random and shows the guess
 * view; a guess scores the trial, shows the tally and starts a timer thread that returns to the
 * play view unless X is played again. The set dialog reports new delays and crossover through
 * onDelaysChanged, which refreshes the labels.
 */
package com.calvirio.hifiapps;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calvirio.hifiapps.audio.GeneratorSettings;
import com.calvirio.hifiapps.audio.PlaybackHost;
import com.calvirio.hifiapps.audio.SignalGenerator;
import com.calvirio.hifiapps.audio.WaveformPlayer;
import com.calvirio.hifiapps.audio_spa.AudioSpa;
import com.calvirio.hifiapps.guihelper.DelayListAdapter;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.sp_setup.R;

import java.util.Locale;
import java.util.Vector;

public class DelayLTActivity extends AppCompatActivity implements PlaybackHost, DialogXoDelay.DelayListener, HtmlDialog.HtmlDialogListener {

    /**
     * Crossover frequency from the set dialog. resetTracks copies it into each track's phase
     * field, and onSetClicked reads it back from there as the dialog's starting crossover.
     */
    private int crossoverHz = 80;

    private GeneratorSettings trackA = new GeneratorSettings();
    private GeneratorSettings trackB = new GeneratorSettings();

    /**
     * True when the last X playback used trackA; onGuessClicked compares it with the chosen radio
     * button.
     */
    boolean xIsA;
    
    // Answer tracking
    private int trialCount = 0;
    private int correctCount = 0;

    /**
     * Shared by the UI thread and the timer thread, hence volatile. It is set when X is played,
     * which cancels any pending switch back to the play view.
     */
    private volatile boolean answered;

    Thread answerTimerThread;

    /**
     * Track handed to the player by resolveSettings; it stays null until a play button is pressed.
     */
    private GeneratorSettings selectedTrack;

    /**
     * Reads trackAdapter, so it can only run after onCreate has built the adapter. It leaves
     * balance untouched, so each track's delay survives every reset.
     */
    private void resetTracks() {
        // Both tracks share all settings except the bass delay
        for(GeneratorSettings tr : new GeneratorSettings[]{trackA, trackB}) {
            tr.zeroCrossMode = SignalGenerator.ZeroCrossMode.NULLDURCHGANG;
            tr.durationMode  = SignalGenerator.DurationMode.IF_RESSOURCE_ENDED;
            tr.waveform = SignalGenerator.WaveformType.SOUNDTRACK_DELAY;
            // The BassMode at the adapter's selected position.
            tr.filters=  AudioSpa.BassMode.values()[
                    trackAdapter.selected
            ];
            tr.frequency = 80;
            tr.finished = true;
            tr.phase = crossoverHz;
            tr.filters = trackAdapter.getSelectedItem().mode;
            tr.loudness=GeneratorSettings.LOUDNESS_BOTH;
         }
    }

    /**
     * Each press first resets both tracks, so list selection and crossover changes apply to the
     * next playback.
     */
    private void onPlayClicked(final int[] radioButtonIDs, final ViewSwitcher whichViewSwitcher, View view) {
        resetTracks();
        switch(view.getId() ) {

            case R.id.buttonADLTplayA:
                selectedTrack = trackA;
                break;

            case R.id.buttonADLTplayB:
                selectedTrack = trackB;
                break;

            case R.id.buttonADLTplayX:
                // Marks the trial as open, which also ends the wait loop of a timer thread started
                // by an earlier guess.
                answered = true;
                xIsA = Math.random() < 0.5;
                selectedTrack = xIsA? trackA : trackB;
                ((RadioButton) findViewById(radioButtonIDs[0])).setChecked(false);
                ((RadioButton) findViewById(radioButtonIDs[1])).setChecked(false);
                ((TextView)  findViewById(R.id.textViewADLTguess1)).setText(R.string.which_one);
                ((TextView)  findViewById(R.id.textViewADLTguess1)).setTypeface(null, Typeface.NORMAL);

                // Child 0 holds the guess controls. The radio buttons are cleared above so the
                // previous answer does not carry over.
                whichViewSwitcher.setDisplayedChild(0);
                break;
        }
        // The player calls resolveSettings back, so selectedTrack must be set before this line.
        WaveformPlayer.getInstance().startPlaying(this, null, false, "DelayLT", WaveformPlayer.RestartMode.DEEP_CLEAN);

    }

    private void onSetClicked(View view) {
        FragmentManager fm = getSupportFragmentManager();
        // The current crossover and both delays seed the dialog, and its answer comes back through
        // onDelaysChanged.
        DialogXoDelay dialog = DialogXoDelay.newInstance(this,this,
                (int)trackA.phase,
                (int)trackA.balance,
                (int)trackB.balance);
        FragmentTransaction ft = fm.beginTransaction();

        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Added over the content view with a back-stack entry, so the back key removes the dialog.
        ft.add(android.R.id.content, dialog).addToBackStack(null).commit();
    }

    private void onHelpClicked(View view) {
        FragmentManager fm = getSupportFragmentManager();
        HtmlDialog dialog = HtmlDialog.newInstance(null,
            AppUtils.pickByLanguage(
                R.raw.htmlexplaindelay,
                R.raw.htmlexplaindelay_de),
                                this
                                );

        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(android.R.id.content, dialog).addToBackStack(null).commit();

    }

    private void onGuessClicked(ViewSwitcher whichViewSwitcher, View view) {
        // With equal delays A and B sound the same, so any guess counts as correct.
        boolean correct = (xIsA && view.getId() == R.id.radioButtonADLTguessA)
                          || (!xIsA && view.getId() == R.id.radioButtonADLTguessB)
                          || (trackA.balance==trackB.balance);

        trialCount++;
        correctCount += (correct? 1 : 0);

        findViewById(R.id.viewADLTplayXtop).setBackgroundColor(
                correct ? 0xff00ff00 : 0xffff0000);
        ((TextView) findViewById(R.id.textViewADLTguess1)).setText(
                correct ? "OK! " : AppUtils.pickStringByLanguage("Sorry, wrong! ",
                        "Sorry, Falsch! "));
        ((TextView) findViewById(R.id.textViewADLTguess1)).setTypeface(null, Typeface.BOLD_ITALIC);
        ((TextView) findViewById(R.id.textViewADLTguess2)).setText(
                AppUtils.pickStringByLanguage(correctCount + " of " + trialCount + " OK.",
                "Bisher " + correctCount + " von " + trialCount + " OK."));

        // Cleared before the thread starts, so the loop below waits unless X is played again.
        answered = false;
        // Switch back to the play view after about 5 seconds unless X is played again
        answerTimerThread = new Thread(new Runnable() {

            @Override
            public void run() {

                // 500 checks of 10 ms each give about 5 seconds. Playing X sets answered and ends
                // the wait early.
                for (int i = 0; i < 500; i++) {
                    if (answered) {
                        break;
                    }
                    AppUtils.sleep(10);
                }
                if (!answered) {
                    // runs on UI thread
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            whichViewSwitcher.setDisplayedChild(1);
                        }
                    });
                }
            }

        });
        answerTimerThread.start();
    }

    /**
     * A positive balance reads as bass earlier, and zero or negative as later, with the magnitude
     * rounded to whole ms. For example, a balance of -100 shows "Bass 100 ms later".
     */
    private void updateLabels() {

        String sA = String.format(Locale.ENGLISH, "%.0f ms ", Math.abs(trackA.balance) );
        String lemmaA;
        if(trackA.balance > 0) {
            lemmaA= AppUtils.pickStringByLanguage(
                    "Bass " + sA + "earlier",
                    "Bass " + sA + "früher");

        } else {
            lemmaA = AppUtils.pickStringByLanguage(
                    "Bass " + sA + "later",
                    "Bass " + sA + "später");
        }


        String sB = String.format(Locale.ENGLISH, "%.0f ms ", Math.abs(trackB.balance) );
        String lemmaB;
        if(trackB.balance > 0) {
            lemmaB= AppUtils.pickStringByLanguage(
                    "Bass " + sB + "earlier",
                    "Bass " + sB + "früher");

        } else {
            lemmaB = AppUtils.pickStringByLanguage(
                    "Bass " + sB + "later",
                    "Bass " + sB + "später");
        }

        ((TextView) findViewById(R.id.textViewADLTplayA)).setText("A: " + lemmaA);
        ((TextView) findViewById(R.id.textViewADLTplayB)).setText("B: " + lemmaB);
    }



    /**
     * Ignores the sound file, the defaults and the play mode, and returns a one-element vector
     * holding the track picked by the last play button.
     */
    @Override
    public Vector<GeneratorSettings> resolveSettings(String soundFileOrEmpty, Vector<GeneratorSettings> defaultSettings, SignalGenerator.PlayMode playMode) {
        Vector<GeneratorSettings> res = new Vector<>();

        res.add(selectedTrack);

        return res;
    }

    @Override
    public void onWaveformReady(Vector<GeneratorSettings> m, long[] durations) {

    }

    @Override
    public void onRecognized(String s) {

    }

    public DelayListAdapter trackAdapter;


    /**
     * Called by DialogXoDelay when its done button is pressed. The delays carry their sign, and a
     * positive value means the bass is earlier.
     */
    @Override
    public void onDelaysChanged(int crossoverHz1, int bassMsA, int bassMsB) {
        crossoverHz = crossoverHz1;

        trackA.balance  = bassMsA;
        trackB.balance  = bassMsB;

        updateLabels();
    }

    @Override
    public int getSampleRate() {
        return SetupPreferenceActivity.getSampleRate(this);
    }



    public static class TrackConfig {
        public AudioSpa.BassMode mode;
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delay_lt);

        Animation in = AnimationUtils.loadAnimation(this,android.R.anim.slide_in_left);
        Animation out = AnimationUtils.loadAnimation(this,android.R.anim.slide_out_right);

        final ViewSwitcher whichViewSwitcher = findViewById(R.id.viewswitcherADLTguess);

        whichViewSwitcher.setInAnimation(in);
        whichViewSwitcher.setOutAnimation(out);

        // Starts on child 1, the play view, since no X has been played yet.
        whichViewSwitcher.setDisplayedChild(1);

        trackList = findViewById(R.id.listADLTtracks);
        // Created before resetTracks below, which reads the adapter's selection.
        trackAdapter = new DelayListAdapter(this);
        trackList.setAdapter(trackAdapter);


        final int[] playButtonIDs = new int[]{
                R.id.buttonADLTplayA,
                R.id.buttonADLTplayB,
                R.id.buttonADLTplayX
        };

        resetTracks();

        // Set after resetTracks, which never touches balance, so B starts with a 100 ms bass lead
        // while A keeps its initial balance.
        trackB.balance = 100;


        // The radio buttons to guess if x is a or b
        final int[] radioButtonIDs = new int[]{
                R.id.radioButtonADLTguessA,
                R.id.radioButtonADLTguessB
        };


        for(int i=0; i<playButtonIDs.length; i++) {

            // All three play buttons share one handler, which tells them apart by view id.
            findViewById(playButtonIDs[i]).setOnClickListener(
                    view ->
                    onPlayClicked(radioButtonIDs, whichViewSwitcher, view)
            );
        }

        findViewById(R.id.buttonADLTset).setOnClickListener( view-> onSetClicked(view));

        findViewById(R.id.buttonADLThelp).setOnClickListener(view-> onHelpClicked(view));

        for (int i=0; i<radioButtonIDs.length; i++) {
            RadioButton rb = findViewById(radioButtonIDs[i]);
            // Both guess buttons share onGuessClicked, which compares the clicked id with xIsA.
            rb.setOnClickListener(view -> onGuessClicked(whichViewSwitcher, view));
        }

    }


    ListView trackList;

    @Override
    public void onResume() {
        super.onResume();
        // The labels are refreshed on every resume so they match the current delays.
        updateLabels();

    }
}
