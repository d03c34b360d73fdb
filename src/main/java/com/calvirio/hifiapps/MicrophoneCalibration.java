/*
 * Lets the user view and edit calibration data as plain text, with a live plot on a log-frequency
 * axis. The text can come from typing, from a file picked through the content resolver, from the
 * built-in example, or from the file saved earlier. Each change to the text is parsed by
 * CalibrationData and redrawn. micNr is read from the launching intent in onResume and chooses the
 * storage key through getMicFileKey. onPause writes the text to that file, or deletes the file
 * when the text is empty, so micNr must be set before any handler or onPause runs. The "create
 * from two" button opens MicCalibrationFragment over the content; it is hidden for the default
 * microphone number.
 */
package com.calvirio.hifiapps;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.androidplot.Plot;
import com.androidplot.ui.Formatter;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.FixedSizeEditableXYSeries;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PlotExtras;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.calvirio.hifiapps.analysis.Room.CalibrationData;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.hifiapps.util.WavWriter;
import com.calvirio.sp_setup.R;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;

/**
 ***********************************************************************************************
 *
 * Microphone calibration - allows to edit the data..
 *
 ***********************************************************************************************
 */
public class MicrophoneCalibration extends AppCompatActivity
{
    private static final String TAG = MicrophoneCalibration.class.getSimpleName();
	/**
	 * Intent extra key for the microphone number, sent as a String and read in onResume.
	 */
	public static String MIC_NR_EXTRA = "EXTRA_MIC_NR";
	/**
	 * This number stands for the device correction, not a separate microphone. It changes the file
	 * key, the example data and the help text, and it hides the create-from-two button.
	 */
	public static String DEFAULT_MIC_NR = "4";
	/**
	 * Null until onResume. Every method that calls equals on it runs only after that point.
	 */
	public String       micNr;
    EditText            dataText;
    XYPlot              plot;
    Button              wwwButton;
    Button				createFromTwoButton;
    TextView			messageView;
    /**
     * Matched in onActivityResult to recognise the result of the file picker.
     */
    private final int   REQUEST_PICK_FILE   =  123;

	/////////////////////////////////////////////////////////////////////////////////////////////
	private String getMicFileKey()
	{
		// For example, micNr "2" gives micFilePrefix + "2" + micFileExtension, while "4" gives
		// deviceCorrectionFile. Both keys are then used inside the "microphones" folder.
		if (!micNr.equals(DEFAULT_MIC_NR))
		      return SetupPreferenceActivity.micFilePrefix + micNr + SetupPreferenceActivity.micFileExtension;
		else return SetupPreferenceActivity.deviceCorrectionFile;
	}
	
	////////////////////////////////////////////////////////
    private void drawCalibrationPlot(CalibrationData cData)
    {
        // Resets the axes and clears every series on each call, so repeated calls while typing
        // replace the curve rather than stacking new ones.
        Logger.logAction(  this, true, TAG, Logger.ActionType.last_UI_action, "resetPlot" );
        
        plot.getGraph().setLinesPerRangeLabel      (2);
        plot.getGraph().setLinesPerDomainLabel     (2);
        plot.getGraph().getBackgroundPaint().setColor(Color.TRANSPARENT);
        plot.getGraph().getLineLabelStyle( XYGraphWidget.Edge.LEFT   ).setFormat( new DecimalFormat("#####" ) );
        plot.getGraph().getLineLabelStyle( XYGraphWidget.Edge.BOTTOM ).setFormat( new DecimalFormat("#####.#") );
        plot.setBorderStyle(Plot.BorderStyle.NONE, null, null);
        // Adds a 5 dB margin on each side. For example, levels spanning -15 to 0 dB give a range
        // axis from -20 to 5 dB.
        Double minLevel = cData.minLevel - 5.0;
        Double maxLevel = cData.maxLevel + 5.0;
        plot.setUserDomainOrigin( 20 );
        plot.setUserRangeOrigin(  minLevel );
        plot.setDomainStep( StepMode.INCREMENT_BY_VAL, 5*1000 );
        // The domain is fixed to 20 Hz through 20 kHz whatever the data holds. Points outside that
        // span fall off the visible plot.
        plot.setDomainBoundaries( 20, 20*1000, BoundaryMode.FIXED); // 20 Hz to 20 kHz
        plot.setRangeBoundaries( minLevel, maxLevel, BoundaryMode.FIXED);
        plot.getOuterLimits().set( 20, 20*1000, minLevel, maxLevel );
        plot.setRangeLabel("dB");
        plot.setDomainLabel("Hz");
        PlotExtras.setLog10Scale(plot, true);
        
    	// Removes the previous series, including any added by an earlier call.
    	plot.getRegistry().clear();

    	// The series is sized by the number of frequencies, and levels is read with the same
    	// index. levels must therefore have an entry for every frequency.
    	FixedSizeEditableXYSeries series = new FixedSizeEditableXYSeries( "Calibration", cData.frequencies.size() );
    	series.setTag( "MICCAL" );
	    for (int i= 0; i < cData.frequencies.size(); i++)
            series.setX(cData.frequencies.get(i), i);
	    for (int i= 0; i < cData.frequencies.size(); i++)
	        series.setY(cData.levels.get(i), i);
	    
	    // Draws a red line only, with no point markers or fill, and shows no legend icon.
	    LineAndPointFormatter formatter = new LineAndPointFormatter(Color.RED, null, null, null);
	    formatter.setLegendIconEnabled(false);
	    plot.addSeries( series, formatter );
    }

	/////////////////////////////////////////////////////////////////////////////////////
	// Builds example calibration data text. The parsing is done by CalibrationData.
	////////////////////////////////////////////////////////////////////////////////////
    public StringBuilder buildExampleData()
    {
		// The introduction, picked by UI language, explains the line format to the user. The
		// frequency/level lines below follow that format.
		StringBuilder sb = new StringBuilder( AppUtils.pickStringByLanguage(
			   "Each line beginning with 2 Numbers is taken as calibration data. The first one is read as frequency, the second as sensitivity in dB. Decimal separator can be \".\" or \",\" . Numbers can be separated by <tab> or <space> with or without \",\" or \";\". The values must be sorted by increasing frequency. Example:\n", 
			   "Jede Zeile, die mit zwei Zahlen beginnt, wird zu den Kalibrierungsdaten genommen. Die erste Zahl wird als Frequenz in Hz, die zweite als Empfindlichkeit in dB gelesen. Dezimal Trenner kann \".\" oder \",\" sein.\nDie beiden Zahlen müssen durch <Tab> oder <Leerzeichen> getrennt sein - ein zusätzliches \",\" oder \";\" kann aber muss nicht verwendet werden. Die Werte müssen nach aufsteigender Frequenz sortiert sein. Beispiel:\n"));
		// For the device correction, the example rises from -15 dB at 30 Hz to 0 dB at 55 Hz. For
		// other microphones it is flat from 20 Hz.
		if (micNr.equals(DEFAULT_MIC_NR))
            sb.append( "30 -15\n" ).append(
				   "35 -7\n" ).append( 
				   "40 -2.5\n").append( 
				   "45 -1\n" ).append( 
				   "55 0\n" ).append(
				   "100 0.0\n" );
		else
			sb.append( "20 0.0\n"  ).append(
               	   "50 0.0\n"  ).append(
				   "100 0.0\n" );
		
			
		// Shared tail: flat 0 dB from 200 Hz to 20 kHz, with frequencies ascending as the
		// introduction requires. The closing warning line starts with words, not two numbers, so
		// the stated format does not count it as data.
		sb.append( "200 0.0\n"  ).append(
				       "500 0.0\r\n" ).append(
			             "1000 0.0\n" ).append(
			          "2000 0.0\n" ).append(
				   	      "5000 0.0\n" ).append(
			          "10000 0.0\n" ).append(
				   	      "20000 0.0\n" ).append(
				   AppUtils.pickStringByLanguage(
    		               "Attention: Crash risk with too large data volumes (typically above several 100 kB.) ",
                           "Achtung: Absturzgefahr bei zu großen Datenmengen (typischerweise ab mehreren 100 kB.) \n"));
	    
	    // Returns the builder itself; both callers convert it with toString.
	    return sb;
    }

	
    ///////////////////////////////////////////////////////////////////////////////////////////
    //                 Show data in text and if possible also in plot.                       //
    ///////////////////////////////////////////////////////////////////////////////////////////
    public void showData( String text, String message)
    {
        // Posts to the UI thread so it can be called from any thread. Setting dataText fires the
        // TextWatcher, which parses the text and redraws the plot. Empty text leaves the last
        // curve drawn.
        runOnUiThread( new Runnable()
        {
            @Override public void run()
            {
                getApplicationContext();
                dataText.setText(text);
                messageView.setText(message);
            }
        });
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Reads the file picked by the user into the text box.
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
        super.onActivityResult( requestCode, resultCode, data );

        try
        {
            Logger.logAction( this, true, TAG, Logger.ActionType.last_UI_action, "onActivityResult " + requestCode + " " + resultCode);
            // Any other request code, or a cancelled pick, is ignored.
            if (requestCode == REQUEST_PICK_FILE && resultCode == Activity.RESULT_OK)
            {
                Intent    intent = data;
                Uri          uri = intent.getData();
                
				ContentResolver  resolver = getContentResolver();
    	        InputStream inputStream = resolver.openInputStream( uri );

    			InputStreamReader inputreader  = new InputStreamReader( inputStream );
    			// read up to the end, available() does not always report the whole size
    			StringBuilder content = new StringBuilder();
    			// Reads in 4096-character chunks until read returns -1, so the whole file is read
    			// whatever its size.
    			char []  inputBuffer = new char[4096];
    			int count;
    			while ((count = inputreader.read(inputBuffer)) != -1)
    				content.append(inputBuffer, 0, count);
    			String s = content.toString();
    			inputreader.close();
    			inputStream.close();
    			// The empty message clears any earlier "Data in ..." notice. The new text triggers
    			// a parse and a redraw through the watcher.
    			showData( s, "" );
            }
        }
        catch (Exception ex) { Logger.logError(this,TAG, "15645 ", ex); }
    }        //onActivityResult

    //////////////////////////////////////////////////////////////////////////////////////////
    //                                       onCreate                                       //
    //////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate( savedInstanceState );
    	setContentView( R.layout.activity_microphone_calibration );
    	
        final Button buttonGenExample = findViewById( R.id.buttonMicCalGenerateExample);
        Button buttonOpenDel          = findViewById( R.id.buttonMicCalOpenDel);
        Button buttonOpenFile         = findViewById( R.id.buttonMicCalOpenFile);
        Button buttonHelp             = findViewById( R.id.buttonMicCalHelp );
        createFromTwoButton           = findViewById( R.id.buttonMicCalCreateFrom2 );
        dataText                      = findViewById( R.id.editTextMicCal );
        plot                          = findViewById( R.id.xYPlotMicCal );
        messageView                   = findViewById( R.id.textViewMicCalMessage );

        // Each edit parses the whole text again, so the cost grows with the amount of data.
        dataText.addTextChangedListener( new TextWatcher() // update plot while typing ...
        {
            @Override
            public void afterTextChanged(Editable s)  
            {
            	// Skips empty text, so clearing the box does not clear the plot.
            	if (s != null && s.length() != 0)
            	{
	        		// A fresh CalibrationData is built for each change, so no points from the
	        		// previous text remain.
	        		CalibrationData cData = new CalibrationData();
            		cData.parseText( s.toString());
            		drawCalibrationPlot( cData );
            		// drawCalibrationPlot only changes configuration and series; the redraw makes
            		// them visible.
            		plot.redraw();
            	}
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* empty */ }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { /* empty */ }
        });
        
        // Redraws the plot whenever the text box gains or loses focus.
        dataText.setOnFocusChangeListener( new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                try
                {
                    if (hasFocus)
                    {
                    	plot.redraw();
                    }
                    else plot.redraw();
                }
                catch (Exception ex) { Logger.logError(MicrophoneCalibration.this,TAG, "43865 ", ex); }
            }
        });
        
        buttonOpenDel.setOnClickListener( new View.OnClickListener()
        {
            @Override
			public void onClick( View view)
			{
				// Clears both the text and the message. Because the text is then empty, the next
				// onPause deletes the saved file.
				showData( "", "" );
				Logger.logAction( MicrophoneCalibration.this, true, TAG, Logger.ActionType.last_UI_action, "buttonMicCalOpenDel" );
			}
        });
        
        buttonOpenFile.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                Logger.logAction( MicrophoneCalibration.this, true, TAG, Logger.ActionType.last_UI_action, "buttonMicCalOpenFile_step_1");

                Intent  intent   = new Intent().setType("*/*").setAction( Intent.ACTION_GET_CONTENT );
                startActivityForResult( Intent.createChooser( intent, "Select a file"), REQUEST_PICK_FILE );

                Logger.logAction( MicrophoneCalibration.this, true, TAG, Logger.ActionType.last_UI_action, "buttonMicCalOpenFile_step_2");
            }
        });
        
        buttonGenExample.setOnClickListener( new View.OnClickListener() 
        {
   			@Override
			public void onClick( View view) 
			{
				// Replaces the current text. Unless it is edited, onPause later saves the example
				// as the calibration data.
				StringBuilder sb = buildExampleData();
				showData( sb.toString(), "" );
				Logger.logAction( MicrophoneCalibration.this, true, TAG, Logger.ActionType.last_UI_action, "buttonMicCalGenerateExample");
			}
        });
        
        buttonHelp.setOnClickListener( new View.OnClickListener()
        {
	        @Override
	        public void onClick( View view )
	        {
                Logger.logAction( MicrophoneCalibration.this, true, TAG, Logger.ActionType.last_UI_action, "buttonMicCalHelp");
                
	        	String msg1 = AppUtils.pickStringByLanguage(
		    		  "The calibration data for the selected microphone ",
		    		  "Die Kalibrierdaten für das ausgewählte Mikrofon ");

                String msg0 = "";
                String msg2 = "";
                String msg3 = AppUtils.pickStringByLanguage(
                		"\n\nIf no calibration data is available, it can be generated by comparing 2 measurements with useful accuracy.\n\nNote: In any case, the calibration curve must be visible on the diagram at the end.",
                		"\n\nWenn keine Kalibrierdaten verfügbar sind, können sie durch den Vergleich von 2 Messungen mit einer brauchbaren Genauigkeit erzeugt werden.\n\n\n\nHinweis: In jedem Fall muss die Kalibrierkurve auf dem Diagramm sichtbar sein.");
                
                // For the device correction, the microphone sentence is replaced by an explanation
                // of the device filter, and the hint about generating data from two measurements
                // is dropped.
                if (micNr.equals( DEFAULT_MIC_NR ))
            	{
                	msg1 = "";
                	msg0 = AppUtils.pickStringByLanguage(
                			"Some Android devices have a filter for the range below 50 Hz (independently of the microphone), which can be corrected here. The corresponding data ",
                			"Einige Android-Geräte haben einen Filter für den Bereich unter 50 Hz (unabhängig vom Mikrofon), der hier korrigiert werden kann. Die entsprechenden Daten ");
                	msg2 = "";
                	msg3 = "";
            	}
	        	
		    	// The path shown is the same file that onPause writes to and onResume reads from.
		    	File file = WavWriter.getFile( MicrophoneCalibration.this, "microphones", getMicFileKey());    	
		    	
				msg2 += AppUtils.pickStringByLanguage(
						"can be copied to the text box. They will be saved automatically. Alternatively, they can be supplied  directly as file ",
						" können in das Textfeld kopiert werden. Sie werden automatisch gespeichert. Alternativ können sie auch direkt als Datei bereitgestellt werden in: ")
						+ file.getAbsolutePath();

				// The message is built from four parts, any of which may be empty. For the device
				// correction, msg1 and msg3 are blank.
				AppUtils.showAlert( MicrophoneCalibration.this, "",
	                       msg1 +  msg0 + msg2 + msg3 );
	        }
        });
        
        createFromTwoButton.setOnClickListener( new View.OnClickListener()
        {
	        @Override
	        public void onClick( View view )
	        {
                Logger.logAction( MicrophoneCalibration.this, true, TAG, Logger.ActionType.last_UI_action, "buttonMicCalCreateFrom2");
	        	
				// Adds the fragment over android.R.id.content and puts it on the back stack, so
				// Back removes it and returns to this screen. setRetainInstance keeps the fragment
				// instance across configuration changes.
				final FragmentManager fm = getSupportFragmentManager();
                final Fragment f = new MicCalibrationFragment( MicrophoneCalibration.this );
                f.setRetainInstance( true );
                FragmentTransaction ft = fm.beginTransaction();
				ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN );
				ft.add( android.R.id.content, f ).addToBackStack( null ).commit();
			}
        });
        
        final Button buttonDone   = findViewById( R.id.buttonDoneMicCal);
        buttonDone.setOnClickListener( new View.OnClickListener()
        {
   			@Override
			public void onClick( View view ) { finish(); }
        });

    } // onCreate
    
    ////////////////////////////////////////////////////////////////////////////////
    //                                     onPause                                //
    ////////////////////////////////////////////////////////////////////////////////
	@Override
    public void onPause()
    {
        try
        {
            Logger.logAction( this, true, TAG, Logger.ActionType.last_UI_action, "onPause" );
            // This handle is used only to check whether a saved file exists.
            File file = WavWriter.getFile( this, "microphones", getMicFileKey()); 
            String text = AppUtils.orEmpty( dataText.getText().toString());
            // Non-empty text is written under the current key. Empty text deletes an existing
            // file, so clearing the box removes the stored data.
            if (text.length() > 0)
            {
            	Logger.writeFile( this, "microphones", getMicFileKey(), text );
            }
            else if (file.exists())
                Logger.deleteFile( this, "microphones", getMicFileKey() );
        }
        catch ( Exception ex ) { Logger.logError(this,TAG, "29555 ", ex); }

        // The save is attempted before super.onPause, and any failure is logged and does not stop
        // the pause.
        super.onPause();
    }

    ////////////////////////////////////////////////////////////////////////////////
    //                                     onResume                               //
    ////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onResume()
    {
        super.onResume();
        Logger.logAction( this, true, TAG, Logger.ActionType.last_UI_action, "onPause" );
        Intent oldIntent = getIntent();
        // Read again on every resume. The extra must be present, because equals is called on the
        // result directly.
        micNr = oldIntent.getStringExtra(MIC_NR_EXTRA);
        // The default number hides the create-from-two button; any other number shows it.
        createFromTwoButton.setVisibility( micNr.equals( DEFAULT_MIC_NR  ) ? View.GONE : View.VISIBLE );
        File file = WavWriter.getFile( this, "microphones", getMicFileKey());
        // The listener is set again on each resume, replacing the previous one.
        wwwButton = findViewById( R.id.buttonMicCalWWW );
    	wwwButton.setOnClickListener( new View.OnClickListener() 
    	{
   			@Override
			public void onClick( View view) 
			{
   				try 
   				{
   					// ACTION_VIEW hands the page to whichever app handles it. A failure, such as
   					// having no such app, is caught and logged.
   					Intent intent = new Intent( Intent.ACTION_VIEW );
					intent.setData(Uri.parse("https://vendor.example/mic_calibration.htm" ));  
					startActivity( intent );
   				} 
   				catch (Exception ex) { Logger.logError(MicrophoneCalibration.this,TAG, "wwwButton ", ex); }
			}
    	});
    	    	
    	AppUtils.orEmpty( dataText.getText().toString());

		// Text already in the box is kept, for example after returning from the picker or the
		// fragment. Otherwise the saved file is loaded, and its path is shown as the message.
		if (file.exists() && dataText.getText().length() == 0) // start from the saved file if the text box is empty
		{
			showData( Logger.readFile( this, "microphones", getMicFileKey()), "Data in " + file.getAbsolutePath());
		}
		else if (dataText.getText().length() == 0) // otherwise show the default curve
		{
			// With no saved file and no text, a default curve is plotted but the box stays empty,
			// so onPause has nothing to save.
			CalibrationData cData = new CalibrationData();
    		cData.addDefaults();
			drawCalibrationPlot( cData );
		}
    }

 ///////////////////////////////////////////////////////////////////////////////
}
