/*
 * Runs an on-screen oscilloscope that plots recorded audio against the waveform being played from
 * the template spinner's settings. A background SampleSource thread polls the recorder's and the
 * player's AudioBuffers, moves the shared read pointer ptrRead forward and notifies PlotRedrawer,
 * which redraws the XYPlot. Each redraw pulls its points through the PlotSeries adapters back into
 * SampleSource.getYValue. The fields ptrRead, startOffset, deltaOffset, stopped and timebaseMs are
 * shared between the UI thread and the sampler thread. onResume starts a new sampler thread and
 * sets startOffset to -1, and onPause stops that thread and releases playback, so the first start
 * after every resume begins the playback file again.
 */
package com.calvirio.hifiapps;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.androidplot.Plot;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PanZoom;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.calvirio.hifiapps.audio.AnalyzeListener;
import com.calvirio.hifiapps.audio.AudioBuffer;
import com.calvirio.hifiapps.audio.AudioRecorder;
import com.calvirio.hifiapps.audio.GeneratorSettings;
import com.calvirio.hifiapps.audio.PlaybackHost;
import com.calvirio.hifiapps.audio.SignalGenerator;
import com.calvirio.hifiapps.audio.WaveformPlayer;
import com.calvirio.hifiapps.audio_spa.AnalyzeView;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.sp_setup.R;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

public class OscilloscopeActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener,
        PlaybackHost, AnalyzeListener
{
    private static final String TAG = OscilloscopeActivity.class.getSimpleName();
    /**
     * Holds the view state that many callbacks delegate to: the analyze view, range values, level,
     * seek state and click, touch and menu handling.
     */
    OscilloscopeHelper oscHelper;

    private XYPlot             plot;
    private Spinner templateSpinner, timebaseSpinner;

    private Thread samplerThread;
    /**
     * True while nothing is shown as playing; the sampler thread reads it to choose between the
     * recording buffer and the playback buffer.
     */
    private boolean stopped = true;
    // sample positions: recording read pointer, playback start offset and user-set delay
    private long    ptrRead = 0, startOffset = 0, deltaOffset = 0;
    /**
     * Milliseconds per plot division, set by TimebaseSelectListener; it sets both the sample
     * window and the sampler's poll delay.
     */
    private double  timebaseMs = 0.2;

    /**
     * These three parts are joined to form the plot title; titleStatus comes from the delay
     * buttons and the other two come from the sampler thread.
     */
    private String titleStatus = "", titleNotify = "", titlePlay="";

    private Shader gradient = new LinearGradient(1.0f, 1.0f, 1.0f, 1.0f,
            Color.WHITE, Color.WHITE, Shader.TileMode.REPEAT);

    private PlotRedrawer plotRedrawer;
    SampleSource sampler;



    /**
     * A single instance that the template spinner listener changes in place and resolveSettings
     * hands to the player.
     */
    GeneratorSettings generatorSettings = new GeneratorSettings();

    /**
     * Always plays the settings selected in the template spinner.
     */
    @Override
    public Vector<GeneratorSettings> resolveSettings(String name, Vector<GeneratorSettings> vEdit, SignalGenerator.PlayMode mode)
    {
        switch(mode)
        {
            case NEED_SETTINGS_FOR_START:
            case PLAY_FINITE_DURATION_JUST_FINISHED:
        }
        // The vector holds the same generatorSettings object, so any later template change affects
        // what the player receives.
        Vector result = new Vector();
        result.add(generatorSettings);
        return result;
    }

    private void stopPlayback(View view, boolean releaseAllResources)
    {
        // Passing true stops the player entirely through stopPlayback2. Passing false only marks
        // the mixed waveform as finished and resets the generator, so playback buffers are kept
        // for a later restart.
        if(releaseAllResources)
        {
            WaveformPlayer.getInstance().stopPlayback2(true, TAG + ".stopPlaying");
        }
        else
        {
            WaveformPlayer.getInstance().mix1WaveformFinished = true;
            // reset function generator
            SignalGenerator.getInstance(this, getSampleRate()).reset();
        }
        // The view must be an ImageButton, because the cast on the next line would fail otherwise.
        stopped = true;
        ((ImageButton) view).setBackgroundColor(Color.LTGRAY);
    }

    @Override
    public int getChannelCount()
    {
        return SetupPreferenceActivity.getSampleRate(this);
    }

    public synchronized void buttonPlayStopOszPressed(View view)
    {
         ImageButton iBtn = (ImageButton)view;

        if(stopped)
        {
            // A startOffset of -1 means that no playback has started since the last resume or
            // pause, so the file is started here once.
            if(startOffset == -1)
            {
                String waveformFNJson = "play_oszi.wav";
                WaveformPlayer.getInstance().startPlaying(this, waveformFNJson, false, "Oszi", WaveformPlayer.RestartMode.DEEP_CLEAN);
                // This lines playback up with the recording. For example, if ptrRead is 96000,
                // startOffset becomes -96000, and getYValue's posInBuffer for index 0 works out to
                // 0 plus deltaOffset.
                startOffset = 0 - ptrRead;
            }
            // Later presses while playback is still loaded only switch the stopped flag and the
            // button colour.
            WaveformPlayer.getInstance().newAnalyzeWaveform = true;
            stopped = false;
            iBtn.setBackgroundColor(Color.RED);
        }
        else
        {
            stopPlayback(view, false);
        }
    }

    // --------------------------------------------------------------------------------------
    // audioAnalyze ----
    @Override
    public AnalyzeView getAnalyzeView()
    {
        return oscHelper.analyzeView;
    }

    @Override
    public int getSampleRate()
    {
        return SetupPreferenceActivity.getSampleRate(this);
    }

    @Override
    public void writeSamples(short[] buffer)
    {

    }

    @Override
    public void updateRange(double _min, double _max, double x, double y)
    {
        // Stores the values for the helper to use; the activity does not read them itself.
        oscHelper.rangeMin = _min;
        oscHelper.rangeMax = _max;
        oscHelper.rangeX = x;
        oscHelper.rangeY = y;
    }

    @Override
    public void onWaveformReady(Vector<GeneratorSettings> v, long[] numSamples)
    {

    }

    @Override
    public double getLevelAt(int pos)
    {
        switch(pos)
        {
            case 0: return Double.NaN;
            // Position 1 reports the helper's enabled flag as 1 or 0 and position 2 reports its
            // level; every other position returns NaN.
            case 1: return oscHelper.enabled ? 1d : 0d;
            case 2: return oscHelper.level;
            default:
                return Double.NaN;
        }
    }

    @Override
    public void showMessage(String s)
    {
        return;
    }

    //----------------------------------------------------------------------------------------


    public synchronized void imageButtonOscDeltaT_LR_Pressed(View view)
    {
        Button bd = findViewById(R.id.buttonOscDelay);
        // The text is always one of 1, 10, 100 or 1000, because the delay button's listener cycles
        // through those values.
        int delay = Integer.parseInt((String)bd.getText());

        int deltaPlayTime_ms;
        // The left button subtracts the delay step from deltaOffset and any other view adds it.
        // The result is converted to milliseconds: for example, a deltaOffset of 480 at 48000 Hz
        // gives 480*1000/48000 = 10 ms.
        deltaPlayTime_ms = (int)((deltaOffset += (view.equals(findViewById(R.id.imageButtonOscDeltaT_L)) ? -1 : 1)*delay)*1000L/ getSampleRate());
        // The cm figure is the millisecond value multiplied by
        // SetupPreferenceActivity.speedOfSound and divided by 10.
        titleStatus = "PR=" + deltaOffset + " | " + deltaPlayTime_ms + " ms | " + deltaPlayTime_ms*SetupPreferenceActivity.speedOfSound/10 + " cm | ";
        plot.setTitle(titleStatus + titleNotify + titlePlay);
    }

    @Override
    public void onClick(View v)
    {
        Logger.debug(this, TAG, "onClick v.id=" + v.getId());
        oscHelper.handleClick(v);
        oscHelper.refresh();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {
        Logger.debug(this, TAG, "onItemClick v.id=" + v.getId());
        oscHelper.handleItemClick(parent, v, position, id);
    }

    @Override
    public boolean onLongClick(View v)
    {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(300);

        Logger.debug(this, TAG, "long click: " + v.toString());
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_oscilloscope);

            oscHelper = new OscilloscopeHelper(this, this.getResources());

            // Replaces the recorder's buffer with a new one sized from the sample rate; the
            // sampler thread and getYValue read this buffer.
            AudioRecorder.getInstance().audioBuffer = new AudioBuffer(getSampleRate()* 10, getSampleRate(), null);

            templateSpinner =   findViewById(R.id.spinnerOszTemplate);
            timebaseSpinner  = findViewById(R.id.spinnerOscTimebase);
            // The 'T' mode makes the listener parse the selection into timebaseMs.
            timebaseSpinner.setOnItemSelectedListener(new TimebaseSelectListener('T'));

            FunctionGeneratorActivity.populateTemplates(templateSpinner, this);

            plot = findViewById(R.id.dynamicXYPlotOsz);
            plotRedrawer = new PlotRedrawer(plot);

            XYGraphWidget g = plot.getGraph();
            // only display whole numbers in domain labels
            g.getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new DecimalFormat("0"));

            sampler = new SampleSource();

            XYSeries[] myseries = {
                    new PlotSeries(sampler, 0, "play L"),
                    new PlotSeries(sampler, 1, "play R"),
                    new PlotSeries(sampler, 2, "rec L"),
                    new PlotSeries(sampler, 3, "rec R")};
            int[] myColors =  {
                    Color.rgb(0, 200, 0), Color.rgb(220, 0, 0),
                    Color.rgb(0, 0, 0),  Color.rgb(0, 200, 200) };
            LineAndPointFormatter[] myformat = new LineAndPointFormatter[myseries.length];
            for(int i = 0; i < myseries.length-1; i++)
            {
                myformat[i] = new LineAndPointFormatter(myColors[i], null, null, null);
                myformat[i].getLinePaint().setStrokeJoin(Paint.Join.ROUND);
                myformat[i].getLinePaint().setStrokeWidth(10);
                myformat[i].setLegendIconEnabled(false);
                plot.addSeries(myseries[i], myformat[i]);
            }
            PanZoom.attach(plot);

            // Each notify from the sampler thread now leads to a plot redraw.
            sampler.addObserver(plotRedrawer);


            plot.setDomainStepMode(StepMode.INCREMENT_BY_VAL);
            // A domain step of 5 over the fixed 0 to 30 domain gives six divisions, which matches
            // the 30/5 factor in getWindowSamples.
            plot.setDomainStepValue(5);
            plot.setRangeStepMode(StepMode.INCREMENT_BY_VAL);
            plot.setRangeStepValue(10);
            g.getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new DecimalFormat("###.#"));

            // The fixed ±100 range matches the limit that getYValue's automatic gain keeps values
            // within.
            plot.setRangeBoundaries(-100, 100, BoundaryMode.FIXED);
            plot.setDomainBoundaries(0, 30, BoundaryMode.FIXED);
            plot.getBackgroundPaint().setColor(Color.rgb(255, 111, 111));
            plot.getGraph().getBackgroundPaint().setColor(Color.rgb(0, 222, 111));
            DashPathEffect dashFx = new DashPathEffect(new float[] {PixelUtils.dpToPix(3), PixelUtils.dpToPix(3)}, 0);
            plot.getGraph().getDomainGridLinePaint().setPathEffect(dashFx);
            plot.getGraph().getRangeGridLinePaint().setPathEffect(dashFx);


            clearOverlay(null);

            LinearLayout ll = findViewById(R.id.linearFunctionGen);

            Button bd = findViewById(R.id.buttonOscDelay);
            // Each tap cycles the step by text length, from 1 to 10 to 100 to 1000 and back to 1.
            bd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CharSequence oldText = bd.getText();
                    if(oldText.length() == 1)
                        bd.setText("10");
                    else if(oldText.length() == 2)
                        bd.setText("100");
                    else if(oldText.length() == 3)
                        bd.setText("1000");
                    else
                    bd.setText("1");
                }
            });

            templateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    try // everything on UI Thread
                    {
                        // Any running playback stops before the settings it uses are changed.
                        stopPlayback(findViewById(R.id.imageButtonOszPlayStop), false);

                        final Context context = OscilloscopeActivity.this;
                        String settingsLabel = ((androidx.appcompat.widget.AppCompatTextView) view).getText().toString();
                        // Labels are resolved in this order: saved settings under
                        // "functiongenerator", then the burst label, then an enum name. An unknown
                        // name makes valueOf throw, and the catch below logs it.
                        if(Logger.exists(context, "functiongenerator", settingsLabel))
                        {
                            // saved settings with this label
                            generatorSettings.loadSettings(settingsLabel, OscilloscopeActivity.this);
                        }
                        else if(GeneratorSettings.BURST_LABEL.equals(settingsLabel))
                        {
                            generatorSettings.resetDefaults();
                        }
                        else
                        {   // built-in waveform
                            generatorSettings.waveform = SignalGenerator.WaveformType.valueOf(settingsLabel);
                        }
                    }
                    catch (Exception e)
                    {
                        Logger.logError(OscilloscopeActivity.this, "setOnItemSelectedL...", "34743 ", e);
                    }
                }

                public void onNothingSelected(AdapterView<?> parent)
                {
                    stopPlayback(findViewById(R.id.imageButtonOszPlayStop), false);
                }
            });

        }
        catch (Exception e) { Logger.logError(this, TAG, "56865 ", e); }
    }

    private void clearOverlay(View view)
    {

    }

    /**
     * Both polls the audio buffers on its own thread and serves plot points on redraw; the shared
     * fields of the activity link the two roles.
     */
    class SampleSource implements Runnable
    {
        private long lastLogTime = 0;
        private double[] gainScale = {1d, 1d, 1d, 1d};
        private double[] peakLevels = new double[4];
        private boolean running = false;

        /**
         * Observable.notifyObservers does nothing unless setChanged was called, so this subclass
         * sets it on every call and each notify reaches PlotRedrawer.
         */
        private NotifyingObservable notifier = new NotifyingObservable();

        long lastNotifyTime = 0;

        class NotifyingObservable extends Observable
        {
            @Override
            public void notifyObservers()
            {
                setChanged();
                super.notifyObservers();
            }
        }

        private int getSampleCount()
        {
            // With a step size of 1 this equals the window length.
            return getWindowSamples() /getStepSize();
        }

        // number of samples covering six divisions of the timebase
        private int getWindowSamples()
        {
            // For example, 0.2 ms per division at 48000 Hz gives 0.2*6*48000/1000 = 57.6, which is
            // truncated to 57 samples.
            return (int) ((timebaseMs *30 /5) * getSampleRate() /1000);
        }

        private int getStepSize()
        {
            return 1;
        }

        public void addObserver(Observer o)
        {
            notifier.addObserver(o);
        }

        public Number getXValue(int series, int index)
        {
            // Spreads the indices over the domain from 0 to 30, so the window always fills the
            // fixed domain whatever its length.
            return 30d *index /getSampleCount();
        }

        public Number getYValue(int series, int index)
        {
            try
            {
                Number val = 0;
                long posInRange = ptrRead + getStepSize()*index; // recording
                // Adding startOffset turns the recording position into the matching playback
                // position, and deltaOffset shifts that by the user's delay.
                long posInBuffer = startOffset + posInRange + deltaOffset; // playback

                switch(series)
                {
                    case 0: // play L
                        AudioBuffer ab = WaveformPlayer.getInstance().mTrackMixBuf;
                        // Returns 0 when stopped, so the play trace stays flat while nothing is
                        // playing.
                        val = (stopped || ab == null) ? 0 : ab.getSampleAt(OscilloscopeActivity.this, posInBuffer, "OscPL");
                        break;
                    case 1: // play R
                        break;
                    case 2: // rec L; the first index also refreshes the title
                        // The title refresh is limited to once every 5000 ms, and only once the
                        // playback buffer holds more than a tenth of the sample rate in samples.
                        if(index == 0)
                        {
                            long ts = Calendar.getInstance().getTime().getTime();
                            if((ab = WaveformPlayer.getInstance().mTrackMixBuf) != null && ab.totalSamples > getSampleRate() *10/100)
                            {
                                if(ts - lastNotifyTime > 5000)
                                {
                                    lastNotifyTime = ts;
                                    plot.setTitle(titleStatus + titleNotify + titlePlay);
                                }
                            }
                        }
                        else if(index < 10)
                            val = Calendar.getInstance().getTime().getTime()%100;
                        else
                        {
                            AudioBuffer rb = AudioRecorder.getInstance().audioBuffer;
                            // Positions past the recorded total leave the value at 0.
                            if(posInRange < AudioRecorder.getInstance().audioBuffer.totalSamples)
                                val = rb.getSampleAt(OscilloscopeActivity.this, posInRange, "OscRL");
                        }
                        break;
                    case 3: // rec R
                        break;
                    default:
                        throw new IllegalArgumentException();
                }

                // Each series has its own gain, and the value is scaled before the range check.
                double d = val.doubleValue()* gainScale[series];

                // For example, a raw value of 50 at gain 4 gives 200, so the gain is set to 100/50
                // = 2. The value returned on this call is still 200, and the new gain applies from
                // the next call.
                if(d > 100|| d < -100) // gain was increased to much
                {
                    double scale = 100d /val.doubleValue();
                    gainScale[series] = scale > 0 ? scale : -scale;
                }

                double level = (d <0 ? -d : d);
                // Keeps the largest absolute value seen for each series in the current interval,
                // for the adjustment below.
                peakLevels[series] = (level > peakLevels[series]? level : peakLevels[series]);

                long nu = Calendar.getInstance().getTime().getTime();

                // Every 2000 ms, each series whose peak stayed below 50 has its gain multiplied by
                // 100/peak. For example, a peak of 20 multiplies it by 5, and a zero peak sets it
                // to 100. The peaks are then cleared for the next interval.
                if(nu - lastLogTime > 2000)
                {
                    lastLogTime = nu;
                    for(int i = 0; i < 4; i++)
                    {
                        if(peakLevels[i] < 50)
                            gainScale[i] = peakLevels[i] == 0 ? 100 : gainScale[i] * 100 / peakLevels[i];
                        peakLevels[i] = 0;
                    }
                }


                return d;
            }
            catch(Exception e)
            {
                // Any error is logged and the point is plotted as 0.
                Logger.logError(OscilloscopeActivity.this, TAG, "60543 _series=" + series + " _index=" + index, e);
            }
            return 0;
        }

        public void stopSampling()
        {
            running = false;
        }

        public void run()
        {
            try
            {
                // Cleared by stopSampling, and the loop checks it once per cycle.
                running = true;

                final int sampleRate = getChannelCount();

                final ToggleButton runStopBtn = findViewById(R.id.toggleBtnOscRunStop);
                final ToggleButton autoOnBtn = findViewById(R.id.toggleButtonOscAutomatic);
                long lastTitleTime = 0;

                while(running)
                {
                    Thread.sleep(10); // decrease cpu urgency a bit
                    // The extra delay is 50 ms per millisecond of timebase: 0.2 ms per division
                    // waits 10 ms and 5 ms per division waits 250 ms.
                    Thread.sleep( (int)(timebaseMs * 10d / 0.2));
                    int SAMPLESTOGRAB = getWindowSamples();
                    long spare;

                    AudioBuffer rb = AudioRecorder.getInstance().audioBuffer;

                    // While the run/stop toggle is off, the pointer stays still and the plot
                    // freezes.
                    if(rb == null || !runStopBtn.isChecked()) continue;

                    AudioBuffer ab = WaveformPlayer.getInstance().mTrackMixBuf;
                    if(stopped) // is not playing
                    {
                        // The position comes from AudioBuffer.findLatestMark, and defaultPosition
                        // means that no position is available yet.
                        if((spare = rb.findLatestMark(SAMPLESTOGRAB)) == AudioBuffer.defaultPosition)
                        {
                            continue;
                        }
                        // ptrRead only moves forward, and each step triggers one redraw.
                        if(spare > ptrRead)
                        {
                            ptrRead = spare;
                            notifier.notifyObservers();
                        }
                    }
                    else // playing
                    {
                        if(ab == null) continue;
                        // Waits until play has been pressed after a resume and the playback buffer
                        // holds at least getChannelCount() samples.
                        if(startOffset == -1 || ab.totalSamples < sampleRate)
                            continue;

                        long offset = startOffset + deltaOffset;

                        // SAMPLESTOGRAB cancels out here, so spare is the amount by which playback
                        // runs ahead of the recording plus offset. For example, 10000 played, 9000
                        // recorded and an offset of 500 give a spare of 500, and the window grows
                        // by that much.
                        if((spare = ab.totalSamples - SAMPLESTOGRAB - offset - (rb.totalSamples - SAMPLESTOGRAB)) > 0)
                            SAMPLESTOGRAB += spare;

                        if((spare = ab.findLatestMark(SAMPLESTOGRAB)) == AudioBuffer.defaultPosition)
                        {
                            continue;
                        }
                        // Taking the offset away turns the playback position back into a recording
                        // position for ptrRead.
                        spare -= offset;
                        if(spare > ptrRead)
                        {
                            long ts = Calendar.getInstance().getTime().getTime();
                            // The title shows the time since the last advance and how far ptrRead
                            // moves.
                            titleNotify = " Ntf " + (ts - lastTitleTime) + "ms. ptrR+=" + (spare - ptrRead);
                            titlePlay = " ptrplay=" + (ptrRead + offset);
                            plot.setTitle(titleStatus + titleNotify + titlePlay);
                            ptrRead = spare;
                            notifier.notifyObservers();

                            lastTitleTime = ts;
                        }
                    }
                }
            }
            catch (Exception e) { Logger.logError(OscilloscopeActivity.this, TAG, "34530 ", e); }
        }
    }

    /**
     * Redraws the plot whenever the sampler notifies.
     */
    private class PlotRedrawer implements Observer
    {
        Plot plot;
        public PlotRedrawer(Plot plot)
        {
            this.plot = plot;
        }

        @Override
        public void update(Observable o, Object arg)
        {
            plot.redraw();
        }
    }

    /**
     * Turns the spinner's timebase text into milliseconds per division.
     */
    class TimebaseSelectListener  implements AdapterView.OnItemSelectedListener
    {
        char mode;

        TimebaseSelectListener(char _mode)
        {
            mode = _mode;
        }
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
        {
            if(mode ==  'T')
            {
                String s = parent.getItemAtPosition(pos).toString();
                int i = 0;
                // Texts starting with 0.2 or 0.5 are matched directly. Any other text is read from
                // its leading digits: "20 ms" gives 20, and text that starts with no digit leaves
                // the value at 0.
                timebaseMs = 0;

                if(s.startsWith("0.2"))
                    timebaseMs = 0.2;
                else if(s.startsWith("0.5"))
                    timebaseMs = 0.5;
                else
                for(; i < s.length() && s.charAt(i) -'0' >= 0 && s.charAt(i) -'0' <= 9; i++)
                {
                    timebaseMs *= 10;
                    timebaseMs += (s.charAt(i) - '0');
                }
            }
            Logger.debug(OscilloscopeActivity.this, TAG, "Toast:  " + timebaseMs +  " ms/div " + parent.getItemAtPosition(pos).toString());
            // The toast shows the parsed value next to the raw item text.
            Toast.makeText(parent.getContext(), timebaseMs +  " ms/div \n"
                    + parent.getItemAtPosition(pos).toString(), Toast.LENGTH_LONG).show();

        }

        public void onNothingSelected(AdapterView<?> p)
        {
            ;
        }
    }

    /**
     * Adapts one sampler channel to the plot's XYSeries interface, so the plot reads points
     * straight from SampleSource.
     */
    class PlotSeries implements XYSeries
    {
        private int seriesIndex;
        private String tag, title;
        private SampleSource sampler;

        public PlotSeries(SampleSource sampleSource, int i, String title)
        {
            sampler = sampleSource;
            seriesIndex = i;
            this.title = title;
        }

        public String getTag(){return tag;}
        public int size()
        {
            // Read again on every redraw, so a timebase change alters the point count at once.
            return sampler.getSampleCount();
        }
        public Number getX(int index)
        {
            return sampler.getXValue(seriesIndex, index);
        }
        public Number getY(int index)
        {
            return sampler.getYValue(seriesIndex, index);
        }

        @Override
        public String getTitle()
        {
            return title;
        }
    }

    @Override
    public void onResume()
    {
        try
        {
            oscHelper.resume();

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            boolean keepScreenOn = sp.getBoolean("keepScreenOn", true);

            ((ImageButton) findViewById(R.id.imageButtonOszPlayStop)).setImageDrawable(
                        ContextCompat.getDrawable(
                                getApplicationContext(),
                                android.R.drawable.ic_media_play));

            if(keepScreenOn)
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Resets the sentinel, so the next play press starts the file again and aligns
            // startOffset once more.
            startOffset = -1;
            // A new thread is started on each resume, because onPause ends the previous one.
            samplerThread = new Thread(sampler);
            samplerThread.start();

            super.onResume();
        }
        catch (Exception e) { Logger.logError(this, TAG, "65906 ", e);  }
    }

    @Override
    public void onPause()
    {
        try
        {
            oscHelper.pause();

            startOffset = -1;
            // Passing true releases the player, so nothing keeps playing while paused.
            stopPlayback(findViewById(R.id.imageButtonOszPlayStop), true);

            sampler.stopSampling();
            // The interrupt breaks the loop's sleep; the exception is caught and logged, and the
            // thread ends.
            samplerThread.interrupt();
        }
        catch (Exception e) { Logger.logError(this, TAG, "29511 ", e);  }

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        oscHelper.saveState(this, outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        try
        {
            super.onRestoreInstanceState(savedInstanceState);
            oscHelper.restoreState(savedInstanceState);
        }
        catch (Exception e) { Logger.logError(this, TAG, "50756 ", e);  }
    }

    // -------------------------------------------------------------------------------------
    // Tools

    @Override
    public void seekTo(int pos)
    {
        oscHelper.seekTo(pos);
    }

    Runnable stopTask = new Runnable()
    {
        public void run()
        {
            // A seek runs only if the helper has one pending, at the position it stored.
            if(oscHelper.seekPending)
                oscHelper.seekTo(oscHelper.seekPosition);
        }
    };

    public void showPopupMenu(View v)
    {
        oscHelper.showPopupMenu(v);
    }

    @Override
    public boolean onTouchEvent(MotionEvent m)
    {
        Logger.debug(this, TAG, "onTouchEvent 235423 ");
        // The helper sees every touch first, and the event is then passed on for default handling.
        oscHelper.handleTouch(m);
        return super.onTouchEvent(m);
    }
}
