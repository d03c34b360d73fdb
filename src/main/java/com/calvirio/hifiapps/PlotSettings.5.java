/*
 * Provides the settings-screen and report helpers for room-response analysis: static keys used
 * with the app settings map, a click listener that opens a two-value range dialog for whichever
 * settings row was tapped, and inner builders that assemble HTML fragments for results.
 * InfoClickListener picks per-row bounds, help text and unit, then adds a TwoValuesDialogFragment
 * over the activity content. UncalibratedNote scans measurements for missing microphone
 * calibration and reads the enclosing instance's activity and measurements fields.
 * GradeTableBuilder turns channel-equality pair metrics into colored table rows, while
 * ResultBuilder delegates grading and description to a ReportHelper.
 */
package com.calvirio.hifiapps;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.analysis.RoomModeSeries;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.ValueColor;
import com.calvirio.sp_setup.R;

import java.io.Serializable;
import java.util.Locale;
import java.util.Vector;

/**
 * The static key strings have no initializer here, so they stay null until assigned;
 * ChannelEqSetup uses minMaxChannelEqHzKey as its lookup key into the shared settings map.
 */
public class PlotSettings  {
	public static String KEY_TITLE;
	public static String KEY_LABEL;
	public static String colorGreen;
	public static String gradeColorsKey;
	static String[] colorHexes;
	static String criteriaResonanceAbsorberFwhm;
	public static String showSpKey;
	public static String minMaxFloorBounceMsKey;
	public static String KEY_NAME;
	public static String KEY_TYPE;
	public static String KEY_UNIT;
	public static String KEY_MODE;
	public static String KEY_SOURCE;
	public static String minMaxChannelEqHzKey;
	/**
	 * Derived from the class's simple name, so it reads "PlotSettings".
	 */
	private static final String logTag = PlotSettings.class.getSimpleName();

	/**
	 * Both fields belong to the enclosing instance and are read by the inner UncalibratedNote,
	 * which has no fields of its own for them.
	 */
	ResponseActivity activity;
    Vector<Measurement> measurements;
    /**
     * Passed as the CSS class to every ValueColor that GradeTableBuilder creates.
     */
    public static String defaultCssClass;

    /**
     * Static nested, so it keeps its own activity reference; the activity supplies strings for the
     * help texts and the fragment manager for the dialog.
     */
    static class InfoClickListener implements View.OnClickListener {
		ResponseActivity activity;
        /**
         * Bundles what the dialog needs for one settings row: bounds for the first and second
         * value, help text, help page and unit.
         */
        private static class InfoParams {
            int minFirst;
            int maxFirst;
            int minSecond;
            int maxSecond;
            String message = "Please set values";
            String helpUrl;
            String unit;

            /**
             * min1/max1 bound the first value and min2/max2 the second; rows that edit a single
             * value pass -1 for both second bounds, as the indirect-sound, single-reflection and
             * max-EQ rows do.
             */
            InfoParams(int min1, int max1, int min2, int max2, String msg, String url, String unitName) {
                minFirst = min1;
                maxFirst = max1;
                minSecond = min2;
                maxSecond = max2;
                message = msg;
                // The relative page and anchor are appended to a fixed base, so an empty url, as
                // in the fallback params, yields only the base.
                helpUrl = "https://roomsound.example/" + url;
                unit = unitName;
            }
        }

		InfoClickListener(ResponseActivity act) {
			activity = act;
		}
		@Override
		public void onClick(View v) {
            // Fallback used when the tapped view's id matches no branch; in that case textview
            // also stays null and the dialog opens with these placeholder bounds and message.
            InfoParams param = new InfoParams(1, 2, 3, 4, "Error 23423", "", "");

            TextView textview = null;
            int resId = v.getId();
            // The matching TextView is searched from the root view rather than from v, so it need
            // not be a child of the tapped row.
            View rootView = v.getRootView();
            // Each llRACONF row id is paired with the textViewRACONF view of the same suffix, and
            // that view is what is passed to the dialog.
            if (resId == R.id.llRACONF_minMaxRoomModeHz) {
                textview = rootView.findViewById(R.id.textViewRACONF_minMaxRoomModeHz);
                // First value 10..200 and second 20..400 Hz; the stated defaults 30 and 180 Hz
                // fall inside both ranges.
                param = new InfoParams(10, 200, 20, 400,
                        "This is the considered frequency range for all ratings and improvement suggestions in the bass range," +
                                " e.g. for room modes. "+
                                "The default values 30...180 Hz are intended for average living spaces. " +
                                "The values can be decreased for bigger spaces like halls or increased for smaller spaces like cars.",
                        "background.htm#150Hz", "Hz");

            } else if (resId == R.id.llRACONF_minMaxRoomModeMs) {
                textview = rootView.findViewById(R.id.textViewRACONF_minMaxRoomModeMs);
                param = new InfoParams(10, 200, 20, 400,
                        "This is the considered time range for all ratings and improvement suggestions in the bass range," +
                                " e.g. for room modes. "+
                                "The default values 40...120 ms are intended for average living spaces. " +
                                "The values can be increased for bigger spaces like halls or decreased for smaller spaces like cars.",
                        "background.htm#150Hz", "ms");

            } else if (resId == R.id.llRACONF_minMaxFloorBounceHz) {
                textview = rootView.findViewById(R.id.textViewRACONF_minMaxFloorBounceHz);
                // The help text embeds the activity's button label string, so it is built at click
                // time and follows the current locale resources.
                param = new InfoParams(10, 200, 20, 400,
                        " Floor reflections occur at very different frequencies," +
                                " depending on the position of the loudspeakers and listening positions. " +
                                "These can be calculated with a Floor Bounce Calculator: open the website with the " +
                                "button #" + activity.getString(R.string.details_open_webpage) + "."+
                                " In this way, you can define the range in question and prevent other reflections from being interpreted as floor reflections." +
                                "The default values are 80...220 Hz.",
                        "background.htm#direct_reflections", "Hz");

            } else if (resId == R.id.llRACONF_minMaxFloorBounceMs) {
                textview = rootView.findViewById(R.id.textViewRACONF_minMaxFloorBounceMs);
                // Both bounds run 0..50 ms; the stated defaults 0 and 10 ms fit, while the Hz
                // variant above allows up to 400.
                param = new InfoParams(0, 50, 0, 50,
                        " Floor reflections occur at different time ranges," +
                                " depending on the position of the loudspeakers and listening positions. " +
                                "These can be estimated from the distances between the floor, listening position and loudspeakers. "+
                                "For a Floor Bounce Calculator open the website with the " +
                                        "button #" + activity.getString(R.string.details_open_webpage) + "."+
                                " In this way, you can define the range in question and prevent other reflections from being interpreted as floor reflections." +
                                "The default values are 0...10 ms.",
                        "background.htm#direct_reflections", "ms");

            } else if (resId == R.id.llRACONF_minMaxWallReflectionHz) {
                textview = rootView.findViewById(R.id.textViewRACONF_minMaxWallReflectionHz);
                param = new InfoParams(10, 200, 20, 400,
                        " Wall reflections occur at very different frequencies," +
                                " depending on the position of the loudspeakers and listening positions. " +
                                "These can be calculated with a Floor Bounce Calculator: open the website with the " +
                                "button #" + activity.getString(R.string.details_open_webpage) + " "+
                                "(Use the distance to the wall for the the distance to the floor value in the calcutaor). "+
                                "In this way, you can define the range in question and prevent other reflections from being interpreted as floor reflections." +
                                "The default values are 80...220 Hz.",
                        "background.htm#direct_reflections", "Hz");

            } else if (resId == R.id.llRACONF_minMaxWallReflectionMs) {
                textview = rootView.findViewById(R.id.textViewRACONF_minMaxWallReflectionMs);
                param = new InfoParams(0, 50, 0, 50,
                        " Wall reflections occur at different time ranges," +
                                " depending on the position of the loudspeakers and listening positions. " +
                                "These can be estimated from the distances between the wall, listening position and loudspeakers. "+

                                "For a Floor Bounce Calculator open the website with the " +
                                        "button #" + activity.getString(R.string.details_open_webpage) + " "+
                                        "(Use the distance to the wall for the the distance to the floor value in the calcutaor). "+

                                "In this way, you can define the range in question and prevent other reflections from being interpreted as floor reflections." +
                                "The default values are 0...10 ms.",
                        "background.htm#direct_reflections", "ms");


            } else if (resId == R.id.llRACONF_minMaxChannelEqHz) {
                textview = rootView.findViewById(R.id.textViewRACONF_minMaxChannelEqHz);
                // First value 100..2000 and second 100..8000 Hz; the stated defaults 220 and 3000
                // Hz fit and match the numbers ChannelEqSetup passes when parsing the same
                // setting.
                param = new InfoParams(100, 2000, 100, 8000,
						"Channel equality (right and left) \nin a certain time and frequency range.\n"+
						"The latter can be set here."+
                                "The default values are 220...3000 Hz.",
                        "background.htm#classification", "Hz");

            } else if (resId == R.id.llRACONF_minMaxChannelEqMs) {
                textview = rootView.findViewById(R.id.textViewRACONF_minMaxChannelEqMs);
                param = new InfoParams(0, 200, 0, 400,
                        "Channel equality (right and left) \nin a certain time and frequency range.\n"+
                                "The first can be set here."+
                                "The default values are 0...50 ms.",
                        "background.htm#classification", "ms");

            } else if (resId == R.id.llRACONF_minMaxPreferredReverberationMs) {
                textview = rootView.findViewById(R.id.textViewRACONF_minMaxPreferredReverberationMs);
                param = new InfoParams(100, 2000, 200, 4000,
                        "The recommended values for T60 are very different.\n For a table with details open the website with the " +
                                "button #" + activity.getString(R.string.details_open_webpage) +
                                "Here you can set the area that is to receive the highest score. " +
                                "The default values are 300...800 ms.",
                        "background.htm#classification", "ms");

            } else if (resId == R.id.llRACONF_t60startEndDB) {
                textview = rootView.findViewById(R.id.textViewRACONF_t60startEndDB);
                // Bounds are negative dB below the maximum: first -15..0, second -40..-5; the
                // defaults -5 and -30 dB fall inside them, and the EDT row below uses the same
                // bounds for -2 and -15 dB.
                param = new InfoParams(-15, 0, -40, -5,
                        "To determine the reverberation time T_60, the decay behaviour of the impulse response is investigated." +
                                " Here you can specify which range (dB below the maximum value) is to be used as a basis. "+
                                "The default values are -5...-30 dB.",
                        "background.htm#t60_edt_fs", "dB");

            } else if (resId == R.id.llRACONF_EDTstartEndDB) {
                textview = rootView.findViewById(R.id.textViewRACONF_EDTstartEndDB);
                param = new InfoParams(-15, 0, -40, -5,
                        "To determine the EDT (early decay time) , the decay behaviour of the impulse response is investigated." +
                                " Here you can specify which range (dB below the maximum value) is to be used as a basis. "+
                                "The default values are -2...-15 dB.",
                        "background.htm#t60_edt_fs", "dB");

            } else if (resId == R.id.llRACONF_DirectSoundStartEndMs) {
                textview = rootView.findViewById(R.id.textViewRACONF_DirectSoundStartEndMs);
                param = new InfoParams(0, 200, 0, 400,
                        "The LEV is calculated using a quotient of early arriving (=direct) and late arriving (=indirect) sound. " +
                                "The time range for the direct sound should be selected so that    " +
                                "only a few reflections are detected in the examined room. "+
                               "The default values are 5...80 ms.",
                        "background.htm#classification", "ms");

            } else if (resId == R.id.llRACONF_InDirectSoundEndMs) {
                textview = rootView.findViewById(R.id.textViewRACONF_InDirectSoundEndMs);
                // Single-value row: only 500..2000 ms applies, which keeps the indirect end well
                // beyond the 0..400 ms allowed for the direct-sound range above.
                param = new InfoParams(500, 2000, -1, -1,
                        "The LEV is calculated using a quotient of early arriving (=direct) and late arriving (=indirect) sound. " +
                                "The time range for the indirect sound can be selected here. "+
                                "It must be much longer than" +
                                        "the time range for the direcht sound The default value is 1500 ms.",
                        "background.htm#classification", "ms");

            } else if (resId == R.id.llRACONF_SingleReflectionDB) {
                textview = rootView.findViewById(R.id.textViewRACONF_SingleReflectionDB);
                param = new InfoParams(5, 30, -1, -1,
                        "TODO dB. ",
                        "mic_calibration.htm", "dB");

            }else if (resId == R.id.llRACONF_minMaxEQHz) {
                textview = rootView.findViewById(R.id.textViewRACONF_minMaxEQHz);
                // First value 15..200 and second 100..20000 Hz; the stated defaults 50 and 4000 Hz
                // fit.
                param = new InfoParams(15, 200, 100, 20000,
                        "Here you can set the frequency range for the recommendation of the equalizer settings. "+
                                "Please keep in mind that the built-in microphones of Android devices can deliver inaccurate levels at higher frequencies and limit the output accordingly."+
                                " The default values are 50...4000 Hz. ",
                        "mic_calibration.htm", "Hz");

            }else if (resId == R.id.llRACONF_maxEQdB) {
                textview = rootView.findViewById(R.id.textViewRACONF_maxEQdB);
                // Single value 5..30 dB, read as a symmetric range, so 20 means a 40 dB span in
                // total.
                param = new InfoParams(5, 30, -1, -1,
                        "Here you can set the control range  for the recommendation of the equalizer settings. "+
                                " For example, 20 dB means +/- 20 dB, i.e. a total of 40 dB. The default value is 20 dB. ",
                        "mic_calibration.htm", "dB");

            }

            // textview may be null here when no branch matched; the last argument is passed as
            // null for every row.
            Fragment tva = TwoValuesDialogFragment.newInstance(activity, textview, param.minFirst, param.maxFirst, param.minSecond, param.maxSecond,param.message, param.helpUrl, param.unit, null);
            // Retaining the instance keeps the dialog fragment object alive across an activity
            // configuration change such as rotation.
            tva.setRetainInstance(true);
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            // 4097: fragment-open transition
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Added on top of android.R.id.content so it overlays the current screen, and put on
            // the back stack so the back key removes it again.
            ft.add(android.R.id.content, tva).addToBackStack(null).commit();
        }

	}




	/**
	 * Inner (non-static) class, so it reads activity and measurements from the enclosing
	 * PlotSettings instance.
	 */
	class UncalibratedNote {

		/**
		 * Accumulated by flagUncalibrated and read by getUncalibratedNote; once true it is never
		 * reset in the shown code.
		 */
		boolean anyUncalibrated = false;

		/**
		 * Empty unless the stored flag is set; compact selects the short language-picked asterisk
		 * note, otherwise the full resource text wrapped in line breaks.
		 */
		public String getUncalibratedNote(boolean compact) {
			String uncalibratedNote = AppUtils.pickStringByLanguage(
					"* microphone uncalibrated.<br/>",
					"* ungeeichtes Mikrofon.");

			String uncalibratedFull = 
				"<br/> "+activity.getString(R.string.measurement_done_uncalibrated_microphone )+" <br/>";

			return anyUncalibrated ? (!compact ? uncalibratedFull
					: uncalibratedNote) : "";
		}

		/**
		 * gets the notice for uncalibrated(*), shown when at least one of the
		 * measurements carries no calibration data
		 */
		public String getUncalibratedNoteForAll(boolean compact) {
			// Starts false so that the note stays off unless at least one measurement is
			// uncalibrated.
			boolean anyUncalibrated=false;
			// Scans the enclosing instance's measurements; a null vector or a measurement with
			// null recordingInfo throws NullPointerException.
			for (Measurement measure : measurements) {


				// A single measurement without calibration data is enough to switch the note on. An
				// empty vector leaves anyUncalibrated false, so the result is empty.
				anyUncalibrated |= measure.recordingInfo.micCalibration == null;
			}

			// Same texts as getUncalibratedNote, but the decision comes from the fresh scan above
			// and the stored flag is neither read nor updated.
			String uncalibratedNote = AppUtils.pickStringByLanguage(
					"* microphone uncalibrated.<br/>",
					"* ungeeichtes Mikrofon.");

			String uncalibratedFull = "<br/> "+activity.getString(R.string.measurement_done_uncalibrated_microphone )+" <br/>";

			return anyUncalibrated ? (!compact ? uncalibratedFull
					: uncalibratedNote) : "";
		}

		/**
		 * returns the uncalibrated marker if any measurement is uncalibrated
		 * and remembers that for the note
		 */
		public String flagUncalibrated(Vector<Measurement> work) {
			// The local variable shadows the field, so the returned marker reflects only the
			// vector passed in.
			boolean anyUncalibrated=false;
			for (Measurement measure : work) {
				anyUncalibrated |= measure.recordingInfo.micCalibration == null;
			}
			
			// ORing into the field makes it sticky: a calibrated vector returns "" and leaves it
			// false, a later vector with one uncalibrated entry returns "* " and sets it, and a
			// third calibrated call returns "" but leaves it true.
			this.anyUncalibrated|=anyUncalibrated;
			
			return anyUncalibrated ? "* " : "";
		}

	}

	/**
	 * Serializable holder for one mode summary together with the activity that created it.
	 */
	static class ChannelEqSetup implements Serializable {
		RoomModeSeries.ModeSummary channel;
		ResponseActivity activity;



		ChannelEqSetup(RoomModeSeries.ModeSummary mode,  ResponseActivity act) {
			activity = act;

			// Reads the start and end of the channel-equality range setting, passing 220 and 3000
			// as the second arguments, the same values the help text names as defaults.
			AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get(minMaxChannelEqHzKey), 220);
			AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get(minMaxChannelEqHzKey), 3000);


			channel = mode;

			initialize();
		}

		private void initialize() {


		}

	}

	/**
	 * channelEquality has to be assigned before getGradeLabel is called, since both grade modes
	 * dereference it.
	 */
	class GradeTableBuilder {
		ResponseActivity activity;
		Vector<RoomModeSeries.PairMetric> channelResults;
		RoomModeSeries.PairMetric channelEquality;

		GradeTableBuilder(ResponseActivity act) {
			activity = act;
		}

		/**
		 * A null data or channelEqualityResult throws; an empty or null pairMetrics list still
		 * yields a table, but with a header suffix saying equality is not calculable and no data
		 * rows.
		 */
		private StringBuilder buildTable(SummaryData data, String header) {

			Vector<RoomModeSeries.PairMetric> list = data.channelEqualityResult.pairMetrics;

			boolean returnedEq = (list != null) && (list.size() > 0);

			StringBuilder result = new StringBuilder("<table class=\"table\">");

			if (header != null) {
				// The header cell spans three columns and is emitted only when a header string is
				// given.
				result.append("    <thead>\n      <tr>\n        <th colspan=\"3\">"
						+ header
						+ (returnedEq ? "" :
								AppUtils.pickStringByLanguage(" - Channel Equality not Calculable", "Kanalgleichheit nicht berechenbar")
						)+
						"</th>\n      </tr>\n    </thead>\n");

			}

			result.append("    <tbody>");

			if (returnedEq) {

				// Column captions for the rows below: pair name, average, worst, frequency span
				// and grade, each picked by language.
				result.append(buildHeaderHtml(
							AppUtils.pickStringByLanguage("Channel Equality","Kanalgleichheit"),
							AppUtils.pickStringByLanguage("Average","Durchschnitt"),
							AppUtils.pickStringByLanguage("Worst","Schlechteste"),
							AppUtils.pickStringByLanguage("...  at", "...bei"),
							AppUtils.pickStringByLanguage("Grade", "Bewertung")
							));

				for (RoomModeSeries.PairMetric ls : data.channelEqualityResult.pairMetrics) {
					// Colors by gradeValue, falling back to averageDb when the grade is NaN; for
					// example a NaN grade with averageDb -2.4 is colored from -2.4.
					ValueColor meas = new ValueColor(activity, Double.isNaN(ls.gradeValue) ? ls.averageDb : ls.gradeValue, null, null, defaultCssClass);
					// Locale.ENGLISH keeps a dot and ASCII digits whatever the device locale;
					// "%.0f" rounds, so -2.4 becomes "-2".
					String avg = String.format(Locale.ENGLISH,"%.0f", ls.averageDb);
					String worst = String.format(Locale.ENGLISH,"%.0f", ls.worstDb);
					String lowFreq = String.format(Locale.ENGLISH,"%.0f", ls.fromHz);
					String highFreq = String.format(Locale.ENGLISH,"%.0f", ls.toHz);
					// The span collapses to one number when both rounded ends match: 220.4 and
					// 219.6 Hz both give "220", while 220 and 3000 give "220-3000".
					String hz = lowFreq + (lowFreq.equals(highFreq) ? "" : ("-" + highFreq));

					// The row label joins the two channel names with a space.
					String comboName = ls.firstChannel.getName() + " " + ls.secondChannel.getName();

					// Color hex and CSS class both come from the ValueColor computed above; the
					// second argument is passed as null.
					result.append(buildRowHtml(meas.colorHex, null, comboName, avg
							+ " dB", worst + " dB", hz + " Hz", meas.cssClass));
				}

			}

			return result.append("</table>\n");
		}


		/**
		 * Mode 111 always colors by averageDb; mode 222 uses gradeValue with the same averageDb
		 * fallback as buildTable for NaN; any other value throws IllegalArgumentException.
		 */
		ValueColor getGradeLabel(int which) {
			if (which == 111)
			{
				return new ValueColor(activity, channelEquality.averageDb, null, null, defaultCssClass);
			}
			else if (which == 222)
			{

				if (Double.isNaN(channelEquality.gradeValue)) {
					double v = channelEquality.averageDb;
					return new ValueColor(activity, v, null, null, defaultCssClass);
				}

				return new ValueColor(activity, channelEquality.gradeValue, null, null, defaultCssClass);
			}
			else
				throw new IllegalArgumentException("34537 _gradeMode=" + which);
		}


	}

	/**
	 * Holds a subset of measurements and forwards grading and description to the owning
	 * ReportHelper.
	 */
	class ResultBuilder {
		private Vector<com.calvirio.hifiapps.analysis.Measurement> measurements;
		ResponseActivity activity;
		RoomModeSeries.LevelResult spec;
		ReportHelper owner;

		ResultBuilder(RoomModeSeries.LevelResult spec, ReportHelper owner, Vector<com.calvirio.hifiapps.analysis.Measurement> subwork,
					  ResponseActivity act) {
			this.activity = act;
			this.spec = spec;
			this.measurements = subwork;
			this.owner = owner;


		}

		/**
		 * Primary and secondary grades are computed from the same measurement subset and combined
		 * through the two-argument ValueColor constructor.
		 */
		ValueColor buildResult() {
			ValueColor one = owner.primaryGrade( measurements);
			ValueColor two = owner.secondaryGrade( measurements);
			
			return new ValueColor(activity, one, two);


		}

		StringBuilder appendDescription(SummaryData data, String header) {
            // Wraps whatever the owner builds for the given data and header in a new
            // StringBuilder, so callers may append to it without touching the owner's result.
            return new StringBuilder().append(owner.buildDescription(data, header));
        }
	}

	/**
	 * Public inner class that pairs a response analysis with its summary data; both fields are set
	 * only in the constructor.
	 */
	public class FrequencyReport {

		RoomModeSeries.ResponseAnalysis data;

        SummaryData measurements;

		FrequencyReport(ResponseActivity activity, RoomModeSeries.ResponseAnalysis data, SummaryData measurements) {
			this.data = data;
            this.measurements = measurements;


		}

	}
}
