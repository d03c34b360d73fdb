/*
 * Binds the response-analysis configuration screen to the shared settings map, and fills the
 * $TOKEN$ placeholders of an HTML report. setupConfigControls is the entry point for the screen:
 * it fills the configuration spinner, attaches the listeners, and then calls populateViews, which
 * copies each setting stored under the static key fields into a checkbox or text view. Choosing a
 * spinner item writes the chosen file name back through saveConfigFile. replaceTemplateTokens
 * works on an instance: it swaps each token for HTML from builder methods and PlacementAdvisor,
 * and records the report title in configName along the way.
 */
package com.calvirio.hifiapps;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.AppCompatTextView;

import com.calvirio.hifiapps.util.NameValue;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.sp_setup.R;
import java.util.ArrayList;
import java.util.Vector;

/** Configuration views and report text of the response analysis.
 *
 */
public class ResponseAnalysis {
	/**
	 * Tag passed to every Logger call in this class.
	 */
	private static final String logTag = "ResponseAnalysis";
	
	public static String sectionGeneral;
	/**
	 * These three keys locate where saveConfigFile writes the chosen configuration file name, and
	 * the key under which populateViews reads it back to pick the spinner entry.
	 */
	public static String configDir;
	public static String configIndexFile;
	public static String configKey;
	/**
	 * Keys of on/off settings; a setting counts as on only when its stored text equals
	 * checkedValue.
	 */
	public static String showTextBlocksImprovement;
	public static String showFrKey;
	public static String showIrKey;
	public static String showT60Key;
	public static String showWfKey;
	public static String showSpKey;
	public static String showRoomKey;
	public static String gradeNamesKey;
	/**
	 * Besides filling its view, this key, channelEqDbKey and floorBounceDbKey supply the
	 * highlighted criteria values that replaceTemplateTokens puts into the report.
	 */
	public static String frDeviationDbKey;
	public static String criteriaPorousAbsorberHz;
	public static String criteriaPorousAbsorberCm;
	public static String criteriaResonanceAbsorberFwhm;
	public static String showTextBlocksEvaluation;
	public static String minMaxPreferredReverberationMsKey;
	public static String reverberationLimitKey;
	public static String reverberationWindowKey;
	public static String t60StartEndDbKey;
	public static String edtStartEndDbKey;
	public static String minMaxRoomModeHzKey;
	public static String minMaxRoomModeMsKey;
	public static String roomModeAvgDbKey;
	public static String roomModePeakDbKey;
	public static String bassSeatToSeatAvgDbKey;
	public static String bassRippleAvgDbKey;
	public static String minMaxFloorBounceHzKey;
	public static String minMaxFloorBounceMsKey;
	public static String floorBounceDbKey;
	public static String minMaxChannelEqHzKey;
	public static String channelEqMsKey;
	public static String channelEqDbKey;
	public static String minMaxWallReflectionHzKey;
	public static String minMaxWallReflectionMs;
	public static String wallReflectionDbKey;
	public static String minMaxEqHzKey;
	public static String maxEqDbKey;
	public static String irSmoothnessDbKey;
	public static String directSoundStartEndMsKey;
	public static String inDirectSoundEndMsKey;
	public static String string1Key;
	/**
	 * Text a stored setting must equal for its checkbox to be ticked; any other value, including a
	 * missing one (equals(null) is false), leaves it unticked.
	 */
	public static String checkedValue;
	/**
	 * Set by replaceTemplateTokens from the report title, with each <br/> turned into a space.
	 */
	public String configName;
	/**
	 * Passed to Logger when a token replacement throws.
	 */
	ResponseActivity activity;
	/**
	 * Supplies the placement analysis and full report for the SUGGESTIONS tokens; it must be
	 * non-null before such a token is met, or the call throws and the catch turns the throw into
	 * an error note in the report.
	 */
	PlacementAdvisor analysis;

	/** Setup the dialog views.
	 * 
	 * @param view The parent view
	 * @param j    Our owner activity.
	 */
	private static void populateViews(View view, ResponseActivity j) {
		initSettings(view, j, "");
		
		Spinner spinner = (Spinner) view.findViewById(R.id.spinnerRACONF_conf);
    	// setupConfigControls attaches the item-selected listener before calling here, so a
    	// selection made now may fire it, which shows the toast and saves the name again.
    	selectSpinnerItem(spinner, ApplicationHifiApps.settings.values.get(configKey));
    	
    	((CheckBox)view.findViewById(R.id.checkboxRACONF_textBlocks_improvement)).setChecked(checkedValue.equals(ApplicationHifiApps.settings.values.get(showTextBlocksImprovement)));
    	((CheckBox)view.findViewById(R.id.checkboxRACONF_textBlocks_evaluation)).setChecked(checkedValue.equals(ApplicationHifiApps.settings.values.get(showTextBlocksEvaluation)));
    	((CheckBox)view.findViewById(R.id.checkboxRACONF_showFR)).setChecked(checkedValue.equals(ApplicationHifiApps.settings.values.get(showFrKey)));
    	((CheckBox)view.findViewById(R.id.checkboxRACONF_showIR)).setChecked(checkedValue.equals(ApplicationHifiApps.settings.values.get(showIrKey)));
    	((CheckBox)view.findViewById(R.id.checkboxRACONF_showT60)).setChecked(checkedValue.equals(ApplicationHifiApps.settings.values.get(showT60Key)));
    	((CheckBox)view.findViewById(R.id.checkboxRACONF_showWF)).setChecked(checkedValue.equals(ApplicationHifiApps.settings.values.get(showWfKey)));
    	((CheckBox)view.findViewById(R.id.checkboxRACONF_showSP)).setChecked(checkedValue.equals(ApplicationHifiApps.settings.values.get(showSpKey)));
    	((CheckBox)view.findViewById(R.id.checkboxRACONF_showROOM)).setChecked(checkedValue.equals(ApplicationHifiApps.settings.values.get(showRoomKey)));
    	
    	((EditText)view.findViewById(R.id.editTextRACONF_gradeNames)).setText(ApplicationHifiApps.settings.values.get(gradeNamesKey));
    	
    	((TextView)view.findViewById(R.id.textViewRACONF_frDeviationDB)).setText(ApplicationHifiApps.settings.values.get(frDeviationDbKey));
    	((EditText)view.findViewById(R.id.editTextRACONF_criteriaPorousAbsorberHz)).setText(ApplicationHifiApps.settings.values.get(criteriaPorousAbsorberHz));
    	((EditText)view.findViewById(R.id.editTextRACONF_criteriaPorousAbsorberCm)).setText(ApplicationHifiApps.settings.values.get(criteriaPorousAbsorberCm));
    	((EditText)view.findViewById(R.id.editTextRACONF_criteriaResonanceAbsorberFWHM)).setText(ApplicationHifiApps.settings.values.get(criteriaResonanceAbsorberFwhm));

    	((TextView)view.findViewById(R.id.textViewRACONF_minMaxPreferredReverberationMs)).setText(ApplicationHifiApps.settings.values.get(minMaxPreferredReverberationMsKey));
    	((TextView)view.findViewById(R.id.textViewRACONF_minMaxRoomModeHz)).setText(ApplicationHifiApps.settings.values.get(minMaxRoomModeHzKey));
    	((TextView)view.findViewById(R.id.textViewRACONF_minMaxRoomModeMs)).setText(ApplicationHifiApps.settings.values.get(minMaxRoomModeMsKey));
    	((TextView)view.findViewById(R.id.textViewRACONF_RoomModeAvgDB)).setText(ApplicationHifiApps.settings.values.get(roomModeAvgDbKey));
    	((TextView)view.findViewById(R.id.textViewRACONF_RoomModePeakDB)).setText(ApplicationHifiApps.settings.values.get(roomModePeakDbKey));
    	((TextView)view.findViewById(R.id.textViewRACONF_BassRippleAvgDB)).setText(ApplicationHifiApps.settings.values.get(bassRippleAvgDbKey));
    	((TextView)view.findViewById(R.id.textViewRACONF_BassSeatToSeatAvgDB)).setText(ApplicationHifiApps.settings.values.get(bassSeatToSeatAvgDbKey));
    	((TextView)view.findViewById(R.id.textViewRACONF_t60startEndDB)).setText(ApplicationHifiApps.settings.values.get(t60StartEndDbKey));
    	((TextView)view.findViewById(R.id.textViewRACONF_EDTstartEndDB)).setText(ApplicationHifiApps.settings.values.get(edtStartEndDbKey));
    	((TextView)view.findViewById(R.id.textViewRACONF_DirectSoundStartEndMs)).setText(ApplicationHifiApps.settings.values.get(directSoundStartEndMsKey));
    	((TextView)view.findViewById(R.id.textViewRACONF_InDirectSoundEndMs)).setText(ApplicationHifiApps.settings.values.get(inDirectSoundEndMsKey));
    	((TextView)view.findViewById(R.id.textViewRACONF_IRSmoothnessDB)).setText(ApplicationHifiApps.settings.values.get(irSmoothnessDbKey));
    	((TextView)view.findViewById(R.id.textViewRACONF_minMaxEQHz)).setText(ApplicationHifiApps.settings.values.get(minMaxEqHzKey));
    	((TextView)view.findViewById(R.id.textViewRACONF_maxEQdB)).setText(ApplicationHifiApps.settings.values.get(maxEqDbKey));
    	((TextView)view.findViewById(R.id.textViewRACONF_minMaxFloorBounceHz)).setText(ApplicationHifiApps.settings.values.get(minMaxFloorBounceHzKey));
    	((TextView)view.findViewById(R.id.textViewRACONF_minMaxFloorBounceMs)).setText(ApplicationHifiApps.settings.values.get(minMaxFloorBounceMsKey));
    	((TextView)view.findViewById(R.id.textViewRACONF_FloorBounceDB)).setText(ApplicationHifiApps.settings.values.get(floorBounceDbKey));
    	((TextView)view.findViewById(R.id.textViewRACONF_minMaxChannelEqHz)).setText(ApplicationHifiApps.settings.values.get(minMaxChannelEqHzKey));
    	((TextView)view.findViewById(R.id.textViewRACONF_minMaxChannelEqMs)).setText(ApplicationHifiApps.settings.values.get(channelEqMsKey));
    	((TextView)view.findViewById(R.id.textViewRACONF_channelEqDB)).setText(ApplicationHifiApps.settings.values.get(channelEqDbKey));
    	((TextView)view.findViewById(R.id.textViewRACONF_minMaxWallReflectionHz)).setText(ApplicationHifiApps.settings.values.get(minMaxWallReflectionHzKey));
    	((TextView)view.findViewById(R.id.textViewRACONF_minMaxWallReflectionMs)).setText(ApplicationHifiApps.settings.values.get(minMaxWallReflectionMs));
    	((TextView)view.findViewById(R.id.textViewRACONF_WallReflectionDB)).setText(ApplicationHifiApps.settings.values.get(wallReflectionDbKey));
	}
	/** Maps a value onto a 15..85 percent scale, optionally inverted. */
	private int scoreFromRange(double value, double min, double range, boolean inverse) {
		// The fraction (value-min)/range is squeezed into 0.7 of the scale and shifted up by 0.15,
		// then truncated to int. With min 0 and range 6, a value of 3 gives 0.5*0.7+0.15 = 0.5, so
		// 50; a value of 1.5 gives 0.325, so 32. A range below 1 is treated as 1. Values outside
		// min..min+range are not clamped and land outside 15..85.
		int gradeFrDeviationDB = (int) ((((value-min) / Math.max(1, range)) *0.7 + (1 - 0.7) / 2) * 100);
		// Inverting mirrors around 50, so the 32 above becomes 68.
		if (inverse)
			gradeFrDeviationDB = 100 - gradeFrDeviationDB;
		return gradeFrDeviationDB;
	}
	/** Replaces the $TOKEN$ placeholders of the report, in up to five rounds. */
	private String replaceTemplateTokens(String htmlReport) {
		// Declared outside the try so that the catch can report the last token tried.
		String key = "";
		try {
			// Several rounds let a token that appears only inside replacement text be filled in on
			// a later round. The loop stops after five rounds, or when no '$' is left in the
			// report.
			for (int i = 0; i < 5 && htmlReport.indexOf("$")>=0; i++) {
				// Tokens are tried in this fixed order in each round. A token brought in by a
				// replacement is filled in the same round only if its check comes later in this
				// list; otherwise it waits for the next round.
				if (htmlReport.indexOf(key = "$" + "CRITERIA_" + "OVERVIEW$") >= 0) {
					htmlReport = htmlReport.replace(key, buildGradesTable());
				}
				if (htmlReport.indexOf(key = "$" + "CRITERIA_" + "FR_HIGHEST_WITHIN_DB$") >= 0) {
					// The configured value is wrapped, exactly as stored, in a red-background
					// span.
					htmlReport = htmlReport.replace(key, "<span style=\"background-color:#" + "ff0000" + ";\">" + ApplicationHifiApps.settings.values.get(frDeviationDbKey) + "</span>");
				}
		    
				if (htmlReport.indexOf(key = "$" + "CRITERIA_" + "CHANNEL_EQUALITY$") >= 0) {
					htmlReport = htmlReport.replace(key, "<span style=\"background-color:#" + "ff0000" + ";\">" + ApplicationHifiApps.settings.values.get(channelEqDbKey) + "</span>");
				}
		    
				if (htmlReport.indexOf(key = "$" + "CRITERIA_" + "BOUNCE$") >= 0) {
					htmlReport = htmlReport.replace(key, "<span style=\"background-color:#" + "ff0000" + ";\">" + ApplicationHifiApps.settings.values.get(floorBounceDbKey) + "</span>");
				}
		    
				if (htmlReport.indexOf(key = "$" + "EVAL_" + "OVERVIEW$") >= 0) {
					htmlReport = htmlReport.replace(key, buildEvaluationOverview());
				}
				if (htmlReport.indexOf(key = "$" + "EVAL_" + "BASS_DETAILS$") >= 0) {
					// buildEvaluationHtml receives the token itself, so the same builder can
					// produce a different section for each EVAL and SUGGESTIONS token passed to
					// it.
					htmlReport = htmlReport.replace(key, buildEvaluationHtml(key));
				}
		    
				if (htmlReport.indexOf(key = "$" + "EVAL_" + "JAVASCRIPT_BASS_DETAILS$") >= 0) {
					htmlReport = htmlReport.replace(key, buildEvaluationHtml(key));
				}
		    
				if (htmlReport.indexOf(key = "$" + "EVAL_" + "PRECISION_DETAILS$") >= 0) {
					htmlReport = htmlReport.replace(key, buildEvaluationHtml(key));
				}
		    
				if (htmlReport.indexOf(key = "$" + "EVAL_" + "FLOOR_BOUNCES$") >= 0) {
					htmlReport = htmlReport.replace(key, buildEvaluationHtml(key));
				}
		    
				if (htmlReport.indexOf(key = "$" + "EVAL_" + "IMG_XX_BASE64_SETTINGS$") >= 0) {
					htmlReport = htmlReport.replace(key, buildSectionsHtml(key));
				}
				if (htmlReport.indexOf(key = "$" + "EVAL_" + "REVERBERATION_VALUES_TABLE$") >= 0) {
					htmlReport = htmlReport.replace(key, buildReverberationTable(key));
				}
    
				if (htmlReport.indexOf(key = "$" + "EVAL_" + "WALL_REFLECTIONS$") >= 0) {
					htmlReport = htmlReport.replace(key, buildEvaluationHtml(key));
				}
			    
				if (htmlReport.indexOf(key = "$" + "EVAL_" + "LEV_DETAILS$") >= 0) {
					htmlReport = htmlReport.replace(key, buildEvaluationHtml(key));
				}
			    
				if (htmlReport.indexOf(key = "$" + "MEASUREMENTS_" + "TITLE$") >= 0) {
					// The title is built once and used both for the report and, with line breaks
					// flattened, for configName.
					String title = buildTitleHtml(key);
					configName = title.replace("<br/>", " ");
					htmlReport = htmlReport.replace(key, title);
				}
				if (htmlReport.indexOf(key = "$" + "MEASUREMENTS_LEGEND$") >= 0) {
					htmlReport = htmlReport.replace(key, buildSummaryHtml());
				}
				if (htmlReport.indexOf(key = "$" + "SUGGESTIONS_" + "LEV_STAGE$") >= 0) {
					htmlReport = htmlReport.replace(key, PlacementAdvisor.buildRoomModeText(this));
				}
				if (htmlReport.indexOf(key = "$" + "SUGGESTIONS_" + "EQUALIZER$") >= 0) {
					htmlReport = htmlReport.replace(key, buildEvaluationHtml(key));
				}
				if (htmlReport.indexOf(key = "$" + "SUGGESTIONS_" + "HELMHOLZ_MEMBRANE_ABS$") >= 0) {
					// analyzePlacement is run with false here and with true for the bass or
					// subwoofer token further down; only its value part is used here, together
					// with a fixed pattern string.
					htmlReport = htmlReport.replace(key, PlacementAdvisor.buildAbsorberText(this, true, analysis.analyzePlacement(this, false).value, "BCCBCC BCCBCC BCCBCC"));
				}
				if (htmlReport.indexOf(key = "$" + "SUGGESTIONS_" + "POROUS_ABSORBER_CARPET$") >= 0) {
					htmlReport = htmlReport.replace(key, PlacementAdvisor.buildFoamAbsorberText(this));
				}
				if (htmlReport.indexOf(key = "$" + "SUGGESTIONS_" + "CHANNEL_EQUALITY$") >= 0) {
					htmlReport = htmlReport.replace(key, PlacementAdvisor.buildChannelEqualityText(this));
				}
				if (htmlReport.indexOf(key = "$" + "SUGGESTIONS_" + "FLOOR_BOUNCE$") >= 0) {
					htmlReport = htmlReport.replace(key, PlacementAdvisor.buildFloorBounceText(this));
				}
				if (htmlReport.indexOf(key = "$" + "SUGGESTIONS_" + "PLACEMENT_GENERAL$") >= 0) {
					htmlReport = htmlReport.replace(key, PlacementAdvisor.buildSpeakerDistanceText(this));
				}
				if (htmlReport.indexOf(key = "$" + "SUGGESTIONS_" + "PLACEMENT_BASS_OR_SUBWOOFER$") >= 0) {
					// Here only the text part of the placement result goes into the report.
					htmlReport = htmlReport.replace(key, analysis.analyzePlacement(this, true).text.toString());
				}
				if (htmlReport.indexOf(key = "$" + "SUGGESTIONS_" + "OVERVIEW$") >= 0) {
					htmlReport = htmlReport.replace(key, analysis.buildFullReport(this));
				}
			}
		} catch (Exception e) {
			// The catch leaves the report as far as it was replaced and appends a note naming the
			// key. Every token not yet reached, in this round and in later rounds, stays in place.
			Logger.logException(activity, logTag, "32563  key=" + key, e);
			htmlReport += " Error replacing " + key + ": " + e.getMessage();

		}
		return htmlReport;
	}

	/**
	 * Compares the text with each item's toString and selects each match, so the last matching
	 * entry wins; no match leaves the current selection. A null text throws once the spinner has
	 * any item.
	 */
	private static void selectSpinnerItem(Spinner spinner, String text) {
		for (int i=0; i<spinner.getCount(); i++) {
			if (text.equals(spinner.getItemAtPosition(i).toString()))
				spinner.setSelection(i, true);
		}
	    
	}


	/**
	 * Saves a single name/value pair, the configuration key and the chosen file name, through the
	 * shared save utility.
	 */
	private static void saveConfigFile(ResponseActivity j, String fileName) {
		Vector<NameValue> values = new Vector<NameValue>();
		values.add(new NameValue(configKey, fileName));
		Logger.doSaveUtil(j, configDir, configIndexFile, "configfile", values);
	}

	/** Fill the configuration spinner and attach the click listeners.
	 * 
	 * @param view The parent view
	 * @param j    Our owner activity
	 */
	public static void setupConfigControls(View view, final ResponseActivity j) {
		// The adapter must be set before populateViews runs at the end, because selectSpinnerItem
		// finds nothing in an empty spinner.
		Spinner spinner = (Spinner) view.findViewById(R.id.spinnerRACONF_conf);
		ArrayList<String> log = listConfigNames( j );
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(j, android.R.layout.simple_spinner_item, log);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dataAdapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		    	// The selected row view is read as text and given an .xml suffix to form the file
		    	// name. The toast and the log line show the name again with the suffix cut off at
		    	// the first ".xml".
		    	String fileName = ((AppCompatTextView)arg1).getText() + ".xml";
				Logger.logInfo(j, logTag, "Toast: \"" + "Configuration is now " + fileName.substring(0, fileName.indexOf(".xml")) + "\"");
				Toast.makeText(j, "Configuration is now " + fileName.substring(0, fileName.indexOf(".xml")),Toast.LENGTH_LONG).show();
				// Each selection overwrites the saved configuration name at once, with no
				// confirmation step.
				saveConfigFile(j, fileName);
		         }
		    @Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

	    // Rows of result thresholds; they all share one ResultClickListener.
	    final int[] resultIds = {
	    		R.id.llRACONF_RoomModeAvgDB, R.id.llRACONF_RoomModePeakDB
	    		, R.id.llRACONF_BassSeatToSeatAvgDB	    		 
	    		, R.id.llRACONF_BassRippleAvgDB	    		 
	    		 , R.id.llRACONF_FloorBounceDB	    		 
	    		 , R.id.llRACONF_WallReflectionDB	    		 
	    		 , R.id.llRACONF_frDeviationDB	    		 
	    		 , R.id.llRACONF_channelEqDB	    		 
	    		 , R.id.llRACONF_channelEqDB
	    		 , R.id.llRACONF_IRSmoothnessDB
	    		 	    		 
	    };

	    // A single listener instance serves all the rows, so it must tell them apart by the
	    // clicked view.
	    ResultClickListener resultClickListener = new ResultClickListener(j);
	    for (int i=0; i<resultIds.length; i++) 
	    	((LinearLayout)view.findViewById(resultIds[i])).setOnClickListener(resultClickListener);
	    
	    
	    // Rows of calculation parameters; they all share one InfoClickListener.
	    final int[] calcParamIds = {
	    		R.id.llRACONF_minMaxRoomModeHz, R.id.llRACONF_minMaxRoomModeMs, R.id.llRACONF_minMaxFloorBounceHz, 
	    		R.id.llRACONF_minMaxFloorBounceMs, R.id.llRACONF_minMaxWallReflectionHz
	    		, R.id.llRACONF_minMaxWallReflectionMs		    		 
	    		 , R.id.llRACONF_minMaxChannelEqHz		    		 
	    		 , R.id.llRACONF_minMaxChannelEqMs		 	    		 
	    		, R.id.llRACONF_minMaxPreferredReverberationMs
	    		, R.id.llRACONF_t60startEndDB
	    		, R.id.llRACONF_EDTstartEndDB
	    		, R.id.llRACONF_DirectSoundStartEndMs
	    		, R.id.llRACONF_InDirectSoundEndMs
	    		 , R.id.llRACONF_SingleReflectionDB
	    		 , R.id.llRACONF_maxEQdB
	    		 , R.id.llRACONF_minMaxEQHz
	    };
	    InfoClickListener infoClickListener = new InfoClickListener(j);
	    for (int i=0; i<calcParamIds.length; i++) 
	    	((LinearLayout)view.findViewById(calcParamIds[i])).setOnClickListener(infoClickListener);

		view.findViewById(R.id.buttonRACONF_Del).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {				
			}});
		view.findViewById(R.id.buttonRACONF_New).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {				
			}});
		
		// Fills the views last, after the adapter and listeners are in place.
		populateViews(view,j);
	}
}  // END CLASS
