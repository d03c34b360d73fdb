/*
 * Builds the HTML text of a loudspeaker placement and room acoustics report from the measurement
 * groups held in a PlotSettings. Each builder walks _setup.configs in key order and reduces each
 * group to a few status characters, taken from its page block, grade table or calculation owner.
 * Those characters are looked up in column tables by mapByColumns to get recommendation codes, and
 * the codes become localized strings. Groups that reach the same result are merged under a joint
 * bold label through LinkedHashMaps keyed by that result. buildFullReport runs analyzePlacement
 * first, and its PraLevel then steers three buildAbsorberText sections. Free text is picked
 * between English and German by AppUtils.pickStringByLanguage.
 */
package com.calvirio.hifiapps;

import android.app.Activity;

import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.analysis.Room;
import com.calvirio.hifiapps.analysis.RoomModeSeries;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.hifiapps.util.ValueColor;
import com.calvirio.sp_setup.R;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Only buildFullReport and analyzePlacement need an instance; every other builder is static and
 * takes all its input from the PlotSettings argument and the shared settings.
 */
public class PlacementAdvisor
{
    /**
     * Tag for every Logger.logError call in this class; each message also starts with its own
     * number, so a log line can be traced to one catch block.
     */
    static private final String LOG_TAG = "a4"; 
    
    PlacementAdvisor()
    {
    }
    
    /**
     * Holds the lookup that turns one bass recommendation code, as produced by the column tables
     * in buildAbsorberText, into its localized resource string.
     */
    static public class BassRecommendations
    {
        /**
         * Each code letter selects one string resource; a letter outside the switch leaves
         * resourceId at 0 before getString is called.
         */
        private static String bassTextFor(char _symbol, ResponseActivity _activity)
        {			
        	int resourceId = 0;
        	switch (_symbol)
            {
                case 'B' : resourceId = R.string.recommendation_bass_broadband; break;
                case 'C' : resourceId = R.string.recommendation_bass_no_broadband; break;
                case 'E' : resourceId = R.string.recommendation_bass_eq; break;
                case 'F' : resourceId = R.string.recommendation_bass_no_eq; break;
                case 'H' : resourceId = R.string.recommendation_bass_helmholz; break;
                case 'I' : resourceId = R.string.recommendation_bass_no_helmholz; break;
                case 'M' : resourceId = R.string.recommendation_bass_place_need_more; break;
                case 'X' : resourceId = R.string.recommendation_bass_excellent; break;
                case 'R' : resourceId = R.string.recommendation_bass_strong_deviation; break;
                case 'S' : resourceId = R.string.recommendation_bass_seat2seat; break;
            }
        	String _result = _activity.getString(resourceId);
        	// A null result is logged with the symbol and replaced by an empty string, so the
        	// replace calls in buildAbsorberText always get a non-null String.
        	if (_result == null)
        	{
        		Logger.logError(_activity, LOG_TAG, "40912 char2string(" + _symbol + ")", null);
        		_result = "";
        	}
        	return _result;      	
        }
    }
    
    /**
     * Return value of analyzePlacement: the merged placement HTML plus the PraLevel that
     * buildFullReport hands on to each buildAbsorberText call.
     */
    static public class PlacementResult
    {
    	/**
    	 * Grows group by group in analyzePlacement: a bold label line, then that result's
    	 * comments, then a double line break.
    	 */
    	StringBuilder	text = new StringBuilder();
		/**
		 * Always set by analyzePlacement before it returns; stays PRA_ABS_CAN_HELP unless the flag
		 * rules there pick PRA_YES or PRA_NO.
		 */
		PraLevel        praLevel;

      	/**
      	 * Maps a listener code, a speaker code or a table result from analyzePlacement to a
      	 * localized sentence. Keys with no case, such as '_' or ' ', fall to default and give an
      	 * empty string, so callers can append the result without checking.
      	 */
      	public static String commentFor(PlotSettings _setup, char _key)
    	{
    		int resourceId = 0;
    		switch (_key)
    		{
    			case 'U' : resourceId = R.string.comment_placement_lp_unknown;   break;
    			case 'X' : resourceId = R.string.recommendation_placement_need_more_measurement; break;
    			case '0' : resourceId = R.string.comment_placement_lp_no_dependency; break;
    			case '1' : resourceId = R.string.comment_placement_lp_significant_dependency; break;
    			case '2' : resourceId = R.string.comment_placement_lp_few_shifts_significant_dependency; break;
    			case 'n' : resourceId = R.string.comment_placement_sp_no_dependency; break;
    			case 'u' : resourceId = R.string.comment_placement_sp_unknown;   break;
    			case 's' : resourceId = R.string.comment_placement_sp_significant_dependency; break;
    			case 'r' : resourceId = R.string.comment_placement_sp_few_shifts_significant_dependency; break;
    			// 'm', 'O' and 'A' give text only when more than two groups are selected; with one
    			// or two groups resourceId stays 0 and the comment is empty.
    			case 'm' : if (_setup.configs.size() > 2) resourceId = R.string.comment_placement_sp_few_shifts_no_dependency; break;
    			case 'O' : if (_setup.configs.size() > 2) resourceId = R.string.recommendation_placement_no_absorbers_always_ok; break;
    			case 'A' : if (_setup.configs.size() > 2) resourceId = R.string.recommendation_placement_no_absorbers_exits_ok_position; break;
    			case 'C' : resourceId = R.string.recommendation_placement_clear_inspite_few_measurements; break;
    			case 'g' : resourceId = R.string.recommendation_placement_carefull_if_new_places; break;
    			case 'D' : resourceId = R.string.recommendation_placement_need_absorbers; break;
    			case 'N' : resourceId = R.string.comment_placement_1_lp_or_few_shifts_no_dependency; break;
    			default : break;
    		}
        	// resourceId 0 marks both an unknown key and a suppressed one, and is returned as ""
        	// without calling getString.
        	return  (resourceId == 0) ? "" : _setup.activity.getString(resourceId);
    	}
     }
    
    /**
     * buildAbsorberText turns this into the first key-row character: PRA_YES becomes 'y', PRA_NO
     * becomes 'n' and PRA_ABS_CAN_HELP becomes 'u'.
     */
    public static enum PraLevel { PRA_NO, PRA_YES, PRA_ABS_CAN_HELP };
    
	// Looks for the column whose characters, read across all key rows, form _analysis and returns the value at that column.
	static char mapByColumns(String _analysis, String _values, String... _keys)
    {
    	// Column count comes from the first key, so every other key and _values must be at least
    	// that long. Example with the absorber rows: "yNY" matches column 3 ('y','N','Y'), and the
    	// bass values "BCCBCC BCCBCC BCCBCC" give 'B' there. The space columns join to a run of
    	// spaces, which no status pattern equals, so they only separate blocks.
    	for (int i = 0; i < _keys[0].length(); i++)
    	{
    		StringBuilder col = new StringBuilder();
    		for (int j = 0; j < _keys.length; j++)
    		{
    			col.append(_keys[j].charAt(i));
    		}
    		if (col.toString().equals(_analysis))
    		{
    			return _values.charAt(i);
    		}
    	}
    	// No matching column means the status characters fall outside the table. buildAbsorberText
    	// catches this and returns "<br/>", but analyzePlacement does not catch it, so the
    	// exception leaves that method.
    	throw new ArrayIndexOutOfBoundsException("34532 _RESULT=" + _values + " _YYY=" + _analysis);
    }
    
    /**
     * Each group gives one answer pattern, with one code character per key string in _keys. Groups
     * with equal patterns share one text block under joined labels. With _annex set, a list of the
     * facts used is added, and a general Helmholz text is put in front when the Helmholz key was
     * among _keys.
     */
    public static String buildAbsorberText(PlotSettings _setup, boolean _annex, PraLevel _pra, String... _keys) 
    {
	  try {
		// labels maps an answer pattern to the joined group labels and combinedRecommendation maps
		// it to its text; insertion order fixes the order of the output blocks.
		LinkedHashMap<String, String> labels = new LinkedHashMap<String, String>();
		LinkedHashMap<String, String> combinedRecommendation = new LinkedHashMap<String, String>();
    	Iterator<String>  keys_ = _setup.configs.keySet().iterator(); 
    	boolean hasHelmholz = false;
    	// Key for a group whose page block has an error; a '#' is appended after each use so that
    	// every failing group gets its own entry instead of being merged.
    	String previousPattern = "IMPOSSIBLE";
        String impossible = "<br/> \n" + AppUtils.pickStringByLanguage("Suggestions for improvement are unfortunately not possible: ",
        		                                          "Verbesserungsvorschl&auml;sge sind leider nicht m&ouml;glich: ");	  
        // With no selected group, the method returns the please-select message instead of an empty
        // report.
        if (_setup.configs.size() == 0)
    	{
        	return _setup.activity.getString(R.string.please_select_at_least_1_m) + "<br/>";
    	}
        while (keys_.hasNext())
        {
        	String key = keys_.next();
        	PlotSettings.DirectoryGroup _h = _setup.configs.get(key);
        	char dir[] = { 'L', 'R', '1', '2', '3', '4' };
    		double maxDist= 0;
    		for (int i = 0; i < dir.length; i++)
    		{
    			maxDist = Math.max(maxDist, Room.maxDistance(true, dir[i], _setup.activity, _h.items));
    		}	
    		// With a single group no label is shown at all, so neither bold names nor extra line
    		// breaks appear.
    		String label = (_setup.configs.size() == 1) ? "" : _h.displayName();
    		// A group with an error message gets the "not possible" text plus that message, and
    		// skips all pattern work, which would need deepestMode.
    		if (_h.pageBlock.data.errorMessage != null)
    		{
    			combinedRecommendation.put(previousPattern, impossible  + _h.pageBlock.data.errorMessage + "<br/> \n");
    			labels.put(previousPattern, label);
    			previousPattern += "#";
    			continue;
    		}
        	// Room.maxDistance(false, ...) divided by 1000, shown in metres in place of DIST_RM.
        	double szMin = Room.maxDistance(false, ' ', _setup.activity,  _h.items) / 1000.0;
            // One eighth of speedOfSound over the deepest mode's frequency, floored at 0. With
            // speedOfSound at 343 and a mode at 34.3 Hz: 343 / 34.3 = 10, / 8 = 1.25, printed as
            // "1.25 m" in place of DIST_PL.
            double szWC = Math.max(0, SetupPreferenceActivity.speedOfSound / _h.pageBlock.data.deepestMode.frequency) / 8.0;

            StringBuilder answerPattern = new StringBuilder();
        	char pra = (_pra == PraLevel.PRA_YES) ? 'y' : ((_pra == PraLevel.PRA_NO) ? 'n' : 'u');
        	char amode =  _h.pageBlock.flatStatus();
        	char helmholz = _h.calculation.owner.grade(_h.items);
        	char isRippled = _h.pageBlock.avgStatus();
        	// A Helmholz grade of 'R' forces the ripple status to 'Y' whatever avgStatus reported.
        	isRippled = (helmholz == 'R') ? 'Y' : isRippled;
       	
        	// One character per table row: pra, amode, isRippled. amode must be 'Y' or 'N' and
        	// isRippled 'Y', 'N' or 'U'. Otherwise mapByColumns throws and the whole method
        	// returns only "<br/>".
        	String pattern = "" + pra + amode + isRippled;
        	for (int i = 0; i < _keys.length; i++) 
        	{
        		// Each _keys entry is a values row for the same three key rows. For pattern "yNY"
        		// the bass, Helmholz and electronic rows give 'B', 'I' and 'F', each adding one
        		// code to answerPattern.
        		answerPattern.append(  mapByColumns(pattern, _keys[i], "yyyyyy nnnnnn uuuuuu",
        													"YYYNNN YYYNNN YYYNNN", "YNUYNU YNUYNU YNUYNU"));
        	}
        		
        	String answerPatternString = answerPattern.toString();

    		// Only the first group with a given pattern builds text; later ones add just their
    		// label.
    		if (labels.get(answerPatternString) == null)
    		{
    			labels.put(answerPatternString, (label.length() == 0) ? "" : (label + "<br/>"));
    			StringBuffer answer = new StringBuffer();
    			
    			for (int i = 0; i < answerPatternString.length(); i++)
    			{
    				String recommendation = BassRecommendations.bassTextFor(answerPatternString.charAt(i), _setup.activity);
    				// The distances are those of the first group that reached this pattern; merged
    				// groups add a label but no numbers of their own.
    				recommendation = recommendation.replace("DIST_RM", String.format(Locale.ENGLISH, "%s: %.2f m", label, szMin));
    				recommendation = recommendation.replace("DIST_PL", String.format(Locale.ENGLISH, "%s: %.2f m", label, szWC));

    				if (_annex)
    				{
    					// Only the Helmholz key string sets hasHelmholz, and only when _annex is
    					// true.
    					if ("HHHIII HHHIII HHHIII".equals(_keys[i]))
    					{
    						hasHelmholz = true;
    					}
    					else if ("BCCBCC BCCBCC BCCBCC".equals(_keys[i]))
    					{
    						
    					}
    				}
    				
    				answer.append(recommendation + "<br/> \n");
    			}
    			
    			// The annex states the three inputs in words; for the third, isRippled 'U' falls
    			// into the same branch as 'Y' and reads as relatively rippled.
    			if (_annex)
    			{
    				answer.append(AppUtils.pickStringByLanguage("The following facts were taken into account: ", "Folgende Fakten wurden ber&uuml;cksichtigt: "));
    				String ruleImplications = null;
    				if (pra == 'y') ruleImplications = AppUtils.pickStringByLanguage(" depends ", " ");
    				else if (pra == 'n') ruleImplications = AppUtils.pickStringByLanguage(" does not depend  ", " nicht ");
    				else ruleImplications = AppUtils.pickStringByLanguage(" depends possibly ", " m&ouml;glicherweise ");
    				answer.append("1. " + AppUtils.pickStringByLanguage(" The frequency response " + ruleImplications + " on the placement. ", " Der Frequenzgang hängt " + ruleImplications + " von der Plazierung ab. "));

    				ruleImplications = null;
    				if (amode == 'Y') ruleImplications = AppUtils.pickStringByLanguage("Isolated ", " isolierte ");
    				else ruleImplications = AppUtils.pickStringByLanguage("No isolated ", " keine isolierten ");
    				answer.append("2. " + AppUtils.pickStringByLanguage(ruleImplications + " room modes were found. ", "  Es wurden " + ruleImplications + "  Raummoden gefunden "));

    				ruleImplications = null;
    				if (isRippled == 'N') ruleImplications = AppUtils.pickStringByLanguage(" not very uneven. ", " nicht sehr wellig. ");
    				else ruleImplications = AppUtils.pickStringByLanguage("  relatively  rippled. ", "  relativ wellig. ");
    				answer.append("3. " + AppUtils.pickStringByLanguage(" The frequency response in the bass range is  " + ruleImplications, " Der Frequenzgang im Bassbereich ist " + ruleImplications));
    			}

    			combinedRecommendation.put(answerPatternString, answer.toString());
    		}
    		else
    		{
    			// A repeat pattern appends a space and this group's label to the earlier labels.
    			labels.put(answerPatternString, labels.get(answerPatternString) + ((label.length() == 0) ? "" : (" " +  label + "<br/>")));
    		}
       }
    	StringBuilder text = new StringBuilder();

    	// Each block is a bold label (left out when empty), the recommendation text and a line
    	// break, in first-seen pattern order.
    	for (String pat : labels.keySet()) 
    	{     
    		String labelX = labels.get(pat);
    		text.append((labelX.length() == 0) ? "" : ("<b>" + labelX + "</b>\n"));
    		text.append(combinedRecommendation.get(pat));
    		text.append("<br/>");
    	}
    	if (_annex)
    	{
    		if (hasHelmholz)
    		{
    			StringBuilder sb = new StringBuilder();
    			// The general Helmholz text goes in front of all blocks, not after them.
    			text.insert(0, sb.append(_setup.activity.getString(R.string.helmholz_general)).append(" ").toString());
    		}
    	}

    	return text.toString();
	  }
	  catch (Exception e)
	  {
		  // Any exception while building, including a table miss in mapByColumns, is logged and
		  // the whole section falls back to "<br/>".
		  Logger.logError(_setup.activity, LOG_TAG, "36547 ", e);
	  }
	 return  "<br/>";
    }
    
    /**
     * Builds an HTML list whose first item rates the distance between the left and right speakers
     * against ITU-R BS1116-1, followed by four fixed placement tips.
     */
    public static String buildSpeakerDistanceText(PlotSettings _setup)
    {
    	StringBuffer answer = new StringBuffer();
    	try {
    		// Every template except unknown carries an "xxx" placeholder that is later replaced by
    		// the list of measured distances.
    		String good= _setup.activity.getString(R.string.distance_of_speakers) + "xxx"
    				+ AppUtils.pickStringByLanguage(" m, which is within the range of", " m, also innerhalb der Vorgaben von") + " ITU-R BS1116-1.";
    		String small= _setup.activity.getString(R.string.distance_of_speakers) + "xxx"
    				+  AppUtils.pickStringByLanguage(" m, which is below the specifications of ITU-R BS1116-1. However, " + 
    						                         " a small distance can be justified if a high direct sound component is desired, e.g. in acoustically bad rooms.",
    						                         " m, was unterhalb der Vorgaben von  ITU-R BS1116-1 liegt. Ein kleiner Abstand kann gerechtfertigt sein, wenn ein hoher Direktschall Anteil erw&uuml;scht ist, z.B. bei akustisch ung&uuml;stigen R&auml;men.");
    		String large= _setup.activity.getString(R.string.distance_of_speakers) + "xxx"
    				+ AppUtils.pickStringByLanguage(" m, which is above the specifications of ITU-R BS1116-1. A higher distance may be justified for very large speakers in large rooms. The sound spectrum wins again in size and grandeur.",
    												" m, was oberhalb der Vorgaben von  ITU-R BS1116-1 liegt. Ein gr&ouml;&szlig;erer Abstand kann gerechtfertigt sein f&uuml; gro&szlig;e Lautsprecher in gro&szlig;en R&auml;men: Der Klang gewinnt dadurch an Erhabenheit.");
    		String multiple= _setup.activity.getString(R.string.distance_of_speakers) 
    		         + AppUtils.pickStringByLanguage(" depending on the measurement " + "xxx" + " m. ITU-R BS1116-1 recommends 2 to 3 m, in special cases 4 m. ",
    		        		                         " je nach Messung "                  + "xxx" + " m. ITU-R BS1116-1 empfiehlt 2 bis 3 (in speziellen F&auml;llen auch 4) m.");
    		String unknown= _setup.activity.getString(R.string.distance_of_speakers) + AppUtils.pickStringByLanguage(" UNKNOWN.", "NICHT BEKANNT.");
    		
    		StringBuffer distances = new StringBuffer();
    		Iterator<String> keys = _setup.configs.keySet().iterator();
    		PlotSettings.DirectoryGroup group;
    		double dx = 0;
    		boolean hasDifferent = false;
    		while (keys.hasNext())
    		{
    			String dir = keys.next();
    			group = _setup.configs.get(dir);
    			String label = (_setup.configs.size() == 1) ? "" : "<b>" + group.displayName() + "</b>";
    			Room.SpeakerConfig r = null;
    			Room.Position l = null;
    			// Takes the first 'L' and the first 'R' speaker found across all measurements of
    			// the group; later matches are ignored once a slot is set.
    			for (Measurement measurement : group.items)
    			{
    				for (Room.SpeakerConfig speaker : measurement.room.speakers)
    				{
    					if (l == null)
    					{
    						// The ternary keeps l null for a non-'L' speaker, so a slot is filled
    						// only by a speaker of the right channel.
    						l = (speaker.channelId == 'L') ? speaker : null;
    					}
    					if (r == null)
    					{
    						r = (speaker.channelId == 'R') ? speaker : null;
    					}
    				}
    			}
    			if (l != null && r != null)
    			{
    				// distanceTo is divided by 1000 for the metre text, so the 2000 and 4000
    				// limits below appear as 2 m and 4 m. A group without both channels adds
    				// nothing.
    				double dxTemp = l.distanceTo(r);
    				// dx keeps the first nonzero distance; any later group with another value
    				// marks hasDifferent, while equal values still add their number to the list.
    				if (dx != 0 && dxTemp != dx)
    				{
    					hasDifferent = true;
    					distances.append(String.format(Locale.ENGLISH, " %.2f ", dxTemp / 1000));
    				}
    				else
    				{
    					distances.append(String.format(Locale.ENGLISH, " %.2f ", dxTemp / 1000));
    					dx = dxTemp;
    				}
    			}
    		}
    		String advice;
    		// Example: one group at 1800 gives the "small" text with " 1.80 "; groups at 2500 and
    		// 3000 give the "multiple" text; no pair found leaves dx at 0 and gives "unknown".
    		if (hasDifferent)
    		{
    			advice = multiple.replace("xxx", distances);
    		}
    		else if (dx > 0 && dx < 2000)
			{
				advice = small.replace("xxx", distances);	
			}
			else if (dx >= 2000 && dx <= 4000)
			{
				advice = good.replace("xxx", distances);	
			}
			else if (dx != 0)
			{
				advice = large.replace("xxx", distances);	
			}
    		else
    		{
    			advice = unknown;
    		}
    		// The list is only started after all advice is chosen, so the items are appended in
    		// one pass.
    		answer.append("<ul><li>");
    		answer.append(advice);
    		answer.append("</li>\n<li>");
    		answer.append(AppUtils.pickStringByLanguage("Avoid placing items directly in front of your speakers.",
    				                                    "Vermeiden Sie es, Gegenst&auml;nde direkt vor Ihren Lautsprechern zu platzieren.")); 
    		answer.append("</li>\n<li>");
    		answer.append(AppUtils.pickStringByLanguage("Most speakers are designed to sound best when they are in level with your ears.", 
    				                                   "Die meisten Lautsprecher sind so konzipiert, dass sie am besten klingen, wenn sie auf gleicher H&ouml;he mit Ihren Ohren stehen.")); 
    		answer.append("</li>\n<li>");
    		answer.append(AppUtils.pickStringByLanguage("Listening places should be placed nearer the middle of the room (not too close to the back wall).", 
    				                                    "H&ouml;rpl&auml;tze sollten n&auml;her an der Mitte des Raumes (nicht zu nah an der R&uuml;ckwand) platziert werden.")); 
    		answer.append("</li>\n<li>");
    		answer.append(AppUtils.pickStringByLanguage("Speakers on a desk or shelf should be placed on a layer absorptive material like foam.", 
    				                                    "Lautsprecher auf einem Schreibtisch oder Regal sollten auf einer Schicht absorbierendem Material wie Schaumstoff platziert werden.")); 
    		answer.append("</li>\n</ul>\n");
    	}
    	catch (Exception e)
    	{
    		// On failure the log gets the exception and the method returns whatever had been
    		// appended so far, which is empty if the failure came before the list began.
    		Logger.logError(_setup.activity, LOG_TAG, "43805 ", e);
    	}
		return answer.toString();
    }

    /**
     * Counts the floor reflection candidates in each group's table that fall inside the configured
     * frequency range and states in how many of them a positive level was found. Groups with the
     * same statement share it, and each group's smallest gap in cm is put into the intro text.
     */
    public static String buildFloorBounceText(PlotSettings _setup)
    {
    	Iterator<String> keys = _setup.configs.keySet().iterator();
    	PlotSettings.DirectoryGroup _h;
    	
    	// Lower and upper bound of the range come from the same setting, falling back to 80 and
    	// 220.
    	double szMin = AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get(PlotSettings.minMaxFloorBounceHzKey), 80);
    	double szMax = AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get(PlotSettings.minMaxFloorBounceHzKey), 220);

    	StringBuilder answerFloor = new StringBuilder();
    	LinkedHashMap<String, String> labels = new LinkedHashMap<String, String>();
    	double gapMax = 0;
    	double gapMin = 99999;
    	while (keys.hasNext())
    	{
    		String key = keys.next();
    		_h = _setup.configs.get(key);
    		String label = (_setup.configs.size() == 1) ? "" : ("<b>" + _h.displayName() + " </b>");
    		double floorDistance = 99999;	
    		double dd = 99999;	
    		// 99999 means no row passed the filter; the output then shows " undefined " for this
    		// group.
    		int overallGap = 99999;
    		int yesC = 0;
    		double yesN = 0;
    		int minShifts = 8;
    		int shifts = 0;
			for (RoomModeSeries.ValidationResult result : _h.table.rows)
			{
				if (result.error == RoomModeSeries.ValidationResult.ValidationError.OK)
				{
	    			// speedOfSound over the path difference is a frequency, checked against the
	    			// range. With speedOfSound at 343, a difference of 2 gives 171.5 and is kept,
	    			// while a difference of 1 gives 343 and is skipped.
	    			double distance = SetupPreferenceActivity.speedOfSound / (result.pathEnd - result.pathStart);
	    			if (distance < szMin || distance > szMax)
	    			{
	    				continue;
	    			}
	    			// A quarter of the path difference times 100; a difference of 2 gives 50,
	    			// shown as "50 cm".
	    			int dx = (int)((100 * (result.pathEnd - result.pathStart)) / 4);
	    			overallGap = Math.min(overallGap, dx);
	    			floorDistance = Math.min(floorDistance, distance * 0.5);
	    			dd = Math.min(dd, distance);
	    			gapMin = Math.min(gapMin, (result.pathEnd - result.pathStart));
	    			gapMax = Math.max(gapMax, (result.pathEnd - result.pathStart));
	    			shifts++;
	    			// Only rows with a positive level count as evidence, and their levels are
	    			// summed to get an average below.
	    			if (result.level > 0)
	    			{
	    				yesC++;
	    				yesN += result.level;
	    			}
				}
    		}
			// The required number of in-range rows falls as the average positive level rises,
			// clamped to 4..8. Example: 3 hits summing 7.5 give an average of 2.5, cast to 2, so 8
			// - 2 = 6. No hits divide by 1 and need 8.
			minShifts = Math.max(4, 8 - (int)(yesN / ((yesC == 0) ? 1 : yesC)));
    		minShifts = Math.min( 8, minShifts);
    		String recommendation;
    		// shifts counts in-range rows, so too few of them beats every other statement, even
    		// when all of them show a reflection.
    		if (shifts < minShifts)
    		{
    			recommendation = AppUtils.pickStringByLanguage(" This measurement series includes too few measurements to reliably detect floor reflections. Depending on the frequency response, up to 8 measurements are required.",
    				                                              " Diese Messreihe umfasst zu wenig Messungen um Bodenreflexionen sicher zu erkennen. Je nach Ausprägung des Frequenzgangs sind bis zu 8 Messungen erforderlich.");
    		}
    		else if (yesC == shifts)
    		{
    			recommendation = AppUtils.pickStringByLanguage("  In all measurements, indications of floor reflections were found. ", " In allen Messungen wurden Hinweise auf Bodenreflexionen gefunden. ");
    		}
    		else if (yesC > shifts / 2)
    		{
    			recommendation = AppUtils.pickStringByLanguage("  In more than half of the measurements, evidence of floor reflections was found. ", " In mehr als der Hälfte der Messungen wurden Hinweise auf Bodenreflexionen gefunden. ");
    		}
			else if (yesC > 0)
    		{
    			recommendation = AppUtils.pickStringByLanguage("  Indications of floor reflections were found, but in half or fewer of the measurements.", " Es wurden Hinweise auf Bodenreflexionen gefunden, allerdings in der Hälfte der Messungen oder weniger. ");
    		}
    		else
    		{
    			recommendation = AppUtils.pickStringByLanguage(" No evidence of floor reflections was found in the measurements. ", " In den Messungen wurden keine Hinweise auf Bodenreflexionen gefunden. ");
    		}
			
    		// The gaps of all groups are gathered in answerFloor in group order, each after its
    		// label.
    		answerFloor.append(label + ((overallGap == 99999) ? " undefined " : overallGap + " cm "));
        	// The statement text itself is the map key, so groups with identical statements are
        	// listed together ahead of it.
        	if (labels.get(recommendation) != null)
        	{
        		labels.put(recommendation,  labels.get(recommendation) + ((label.length() == 0) ? "" : (" " +  label + " ")));
        	}
        	else
        	{
        		labels.put(recommendation, (label.length() == 0) ? "" : (label + " "));
        	}
    	}
    	String gapRange;
    	if ((int)(gapMax * 25) == (int)(gapMin * 25))
    	{
    		gapRange = (int)(gapMax * 25) + " cm ";
    	}
    	else
    	{
    		gapRange =  (int)(gapMin * 25) + "..." + (int)(gapMax * 25) + " cm ";
    	}
    	StringBuilder text = new StringBuilder();
    	
    	// The intro resource must contain FLOORBOUNCE_ACCURACY_CM, which is replaced by the
    	// collected per-group gaps.
    	text.append( (_setup.activity.getString(R.string.recommendation_floorbounce_intro) + " ").replace("FLOORBOUNCE_ACCURACY_CM", answerFloor));
    	for (String txt : labels.keySet()) 
    	{
    		String labelX = labels.get(txt);
    		text.append((labelX.length() == 0) ? " " : (" " + labelX + ": "));
    		text.append(txt);
    	}
    	text.append(" " + _setup.activity.getString(R.string.recommendation_floorbounce_howto) + " \n");
		return text.toString();
    }
   
    
    /**
     * For each group appends the report, advice and recommendation of h.calculation.owner. Before
     * that, each measurement's reverberation is computed with the configured level bounds.
     */
    public static String buildRoomModeText(PlotSettings _setup)
    {
    	final Activity activity = _setup.activity;
        try {
        	if (_setup.configs.size() == 0)
        	{
        		return activity.getString(R.string.please_select_at_least_1_m) + "<br/>";
        	}
	        StringBuffer message = new StringBuffer();
	        @SuppressWarnings("unused")
			double minVarQuo = AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get(PlotSettings.minMaxChannelEqHzKey), 220);
	        @SuppressWarnings("unused")
			double maxVarQuo = AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get(PlotSettings.minMaxChannelEqHzKey), 3000);
	        // Start and end levels of the reverberation range, falling back to -5 and -30.
	        int minDb = AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get(PlotSettings.t60StartEndDbKey), -5);
			int maxDb = AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get(PlotSettings.t60StartEndDbKey), -30);
	        Iterator<String> keys = _setup.configs.keySet().iterator();
	        PlotSettings.DirectoryGroup h;
	        // One note object is passed to every group's buildRecommendation and read only once
	        // after the loop, so a single uncalibrated note follows all groups.
	        PlotSettings.UncalibratedNote notes = _setup.new UncalibratedNote();
	
	        while (keys.hasNext())
	        {
	        	String key = keys.next();
	        	h = _setup.configs.get(key);
	
	        	message.append((_setup.configs.size() == 1) ? "" : ("<b>" + h.displayName() + "</b><br/>"));
	
	            for (Measurement m: h.items)
	            {
	            	// Both level bounds are passed as magnitudes combined with FLAG_DB bits; the
	            	// settings fall back to -5 and -30.
	            	Measurement.Flags f = m.computeReverberation(_setup.activity, Measurement.Flags.FLAG_DB | Math.abs(minDb), Measurement.Flags.FLAG_DB | Math.abs(maxDb));
	
	                double xx = f.peakLevel;
	            	if (f.rangeAt(50, 300) != null)
	            	{
	            		double variance_50_300_01oct = f.rangeAt(50, 300).value;
		                int cd = variance_50_300_01oct < 3 ? -1 : (variance_50_300_01oct == 3 ? 0 : 1);
	            	}
	            }
	
	            // response
	            int cntMeas = h.items.size();
	            double backInfo = AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get(PlotSettings.minMaxPreferredReverberationMsKey), 300);
	            double maxFreqQua = AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get(PlotSettings.minMaxPreferredReverberationMsKey), 800);
	            if (backInfo >= 100 && maxFreqQua >= backInfo)
	            {
	            	int highRange = maxFreqQua > 5000 ? 1 : (maxFreqQua == 5000 ? 0 : -1);
	            }
	            
	            // The three texts of a group are joined with spaces and closed by two line breaks.
	            message.append(h.calculation.owner.buildReport(h.items) + " " + h.calculation.owner.buildAdvice(h.items) + " "
	            		+ h.calculation.owner.buildRecommendation(notes, h) + "<br/><br/>\n");
	        }
	        message.append(notes.getUncalibratedNote(false));
	
	        return message.toString();
        } catch (Exception e) {
        	// A failure is logged and the whole section becomes an empty string.
        	Logger.logError(activity, LOG_TAG, "38951 ", e);
        }
        return "";
    }
     
    
    
    /**
     * Rates channel equality per group and writes the results into a fixed explanatory template.
     * Groups without a value or without the needed add-on get a short notice instead of a rating.
     */
    public static String buildChannelEqualityText(final PlotSettings _setup)
    {
    	String streo = AppUtils.pickStringByLanguage(
				 "The channel equality is rated as xxx. yyy " +
				"<br/>Anyway: For Improvements it should first be examined whether differences are caused by the room or by the inequality of the speakers. " +
				 "For this purpose, the speakers should first be placed directly next to each other and checked (eg. with white noise), if still differences are audible. "+
				 "Only if not, the cause is to be found in the room. If the asymmetry of the room can not be removed, the speakers can be placed closer together for a better stereo image.",
				 "Die Kanalgleichheit wurde bewertet mit xxx. yyy" +
				 "<br/>Wie auch immer: F&uuml;r weitere Verbesserungen muss herausgefunden werden, ob die Unterschiede durch den Raum oder die Lautsprecher selber verursacht werden. " +
			 "R&uuml;cken Sie zu diesem Zweck die Lautsprecher direkt nebeneinander und spielen dann abwechselnd rechts und links ein Testsignal (z.B. Rauschen). "+
			 "Nur wenn jetzt kein Unterschied mehr auftritt, sollte der Raum untersucht werden. "+
			 "Wenn sich die Asymmetrie nicht in den Griff bekommen l&auml;sst, k&ouml;nnen die Lautsprecher f&uuml;r ein besseres Stereo Klangbild dichter zusammen ger&uuml;ckt werden."
				 );
	    Iterator<String> keys = _setup.configs.keySet().iterator();
		PlotSettings.DirectoryGroup group;	
		String yyy = "";
	
		while (keys.hasNext())
		{
			String key = keys.next();
			group = _setup.configs.get(key);
			String label = (_setup.configs.size() == 1) ? "" : "<b>" + group.displayName() + "</b>";
			
			PlotSettings.GradeTableBuilder t = group.matchGroup;
			RoomModeSeries.PairMetric ta = t.channelEquality;
			// minDistance is preferred, and d is used only when minDistance is NaN; when both are
			// NaN the group is reported as UNDEFINED.
			double channelEquality = Double.isNaN(ta.minDistance) ? ta.d : ta.minDistance;
			
			if (Double.isNaN(channelEquality))
			{
				yyy += label + ": UNDEFINED. ";
				continue;
			}
			// Without either listed add-on owned, only a notice pointing to it is added, and no
			// category is checked.
			if (! ApplicationHifiApps.sharedLogic.cache.isAnyOwned(_setup.activity,  false, null, "sp_setup.eq_lev_prec", "ra_meter.eq_t60"))
			{
				yyy += label + " 0. Rating " + _setup.activity.getString(R.string.needs_addon) + "  <span style=\"color:red;\"><b>Equalizer, Listening Precision, Stage, LEV Details</b></span>.<br />" +
	     		           PlotSettings.KEY_TITLE;
				continue;
			}
			// Category '4' asks for the cause to be removed and category '0' says corrections are
			// not needed; any other value shows the grade label alone.
			if (ValueColor.matchesCategory(_setup.activity, channelEquality, null, null, PlotSettings.channelEqDbKey, '4'))
			{
				yyy += label + ": " + t.getGradeLabel(222).cssClass + AppUtils.pickStringByLanguage(
								 " - The cause must be eliminated. ",
								 " - Die Ursache sollte beseitigt werden.");
	    	}
	    	else if (ValueColor.matchesCategory(_setup.activity, channelEquality, null, null, PlotSettings.channelEqDbKey, '0'))
			{
	    		yyy += label + ": " + t.getGradeLabel(222).cssClass + AppUtils.pickStringByLanguage(
	    				       " Corrections do not seem necessary. ",
	    				       " Korrekturen sind also nicht zwingend erforderlich.");
	    	}
	        else
	        {
	        	yyy += label + ": " + t.getGradeLabel(222).cssClass + " ";
	        }
		}
	
		// Both language templates contain "xxx. yyy", and the whole span is replaced by the
		// collected per-group text.
		streo = streo.replace("xxx. yyy", yyy);    		
		return streo;
    }
   
    
    /**
     * Describes acoustic elements above the bass range, using h.owner rather than
     * h.calculation.owner for each group's report and recommendation. The porous absorber criteria
     * are parsed from settings first.
     */
    public static String buildFoamAbsorberText(PlotSettings _setup)
    {
        try {
        	if (_setup.configs.size() == 0)
        	{
        		// Unlike the other builders, this empty-selection message is fixed English text
        		// rather than a string resource.
        		return "PLEASE SELECT AT LEAST ONE MEASUREMENT<br/>";
        	}
	        StringBuffer text = new StringBuffer(AppUtils.pickStringByLanguage(
	        		"This section focuses on acoustic elements for frequencies above the bass range.<br/><br/>",
	        		"Dieser Abschnitt bezieht sich auf Akustikelemente für Frequenzen oberhalb des Bass-Bereiches.<br/><br/>"));
	
	        Vector<Integer> absorberX = new Vector<Integer>();
			Vector<Integer> absorberY = new Vector<Integer>();
			// Reads the absorber criteria as two comma lists, frequencies in Hz and sizes in cm;
			// KEY_LABEL is stripped from the cm list before it is split.
			try
	        {
	        	StringTokenizer t1 = new StringTokenizer(ApplicationHifiApps.sharedLogic.settings.get(PlotSettings.criteriaPorousAbsorberHz), ",");
	            StringTokenizer t2 = new StringTokenizer(ApplicationHifiApps.sharedLogic.settings.get(PlotSettings.criteriaPorousAbsorberCm).replace("," + PlotSettings.KEY_LABEL, "")
	            		                                                                        .replace(PlotSettings.KEY_LABEL, ""), ",");
	            // Values are taken in pairs, so extra tokens in the longer list are dropped.
	            while (t1.hasMoreTokens() && t2.hasMoreTokens()) 
	            {
	                absorberX.add(new Integer(t1.nextToken()));
	                absorberY.add(new Integer(t2.nextToken()));
	            }
	        }
	        catch (Exception e)
			{
	        	// A setting that is missing or holds a non-integer token adds an error line, but
	        	// the group loop still runs.
	        	text.append("<br/><br/>Error 10485 No data for porous absorber defined. Please go to CONF, section \"Porous Absorber\"<br/><br/>");
	        }
	
	        Iterator<String> keys = _setup.configs.keySet().iterator();
	        PlotSettings.DirectoryGroup h;
	        
	        // Shared by all groups and read once after the loop, as in buildRoomModeText.
	        PlotSettings.UncalibratedNote plotNote = _setup.new UncalibratedNote();
	
	        while (keys.hasNext())
	        {
	        	String key = keys.next();
	        	h = _setup.configs.get(key);
	
	        	text.append((_setup.configs.size() == 1) ? "" : ("<b>" + h.displayName() + "</b><br/>"));
	
	            StringBuilder levelText = new StringBuilder(h.owner.buildReport(h.items));
	            StringBuilder positionText = new StringBuilder(h.owner.buildRecommendation(plotNote, h));
	            text.append(levelText + " " + positionText);
	            text.append("<br/>");
	            text.append("<br/>");
	        }
	        text.append(plotNote.getUncalibratedNote(false));
	
	        return text.toString();
        } catch (Exception e) {
        	Logger.logError(_setup.activity, LOG_TAG, "38954 ", e);
        }
        return "";
    }
  
    /**
     * Assembles the complete report as five lettered sections (P, A, B, H, E), then adds the
     * uncalibrated note for all groups.
     */
    public String buildFullReport(PlotSettings _setup)
    {
		StringBuilder text = new StringBuilder("");
		// Method calls bind before +, so each replace acts only on its own literal: the first
		// "***" gets the section letter and the second gets the title.
		text.append("<span style=\"font-weight: bold; font-size: 24pt;background-color: #EEE;\">&#160;***&#160;</span>"
					   .replace("***",  "P") + "&#160;<span style=\"font-weight: 500; font-size: 14pt;\">***</span><br/>\n"
					               .replace("***", AppUtils.pickStringByLanguage(" Placement", " Platzierung")));
		text.append(AppUtils.pickStringByLanguage("The diagrams show which listening positions are in the recommended area. ",
                                                  "Die Diagramme zeigen, welche Hörplätze sich im empfohlenen Bereich befinden. "));
		text.append("<br />\n");
		// Placement must be analysed first, because its praLevel is the first key-row input for
		// the three absorber sections below.
		PlacementAdvisor.PlacementResult pr = analyzePlacement(_setup, false);
		text.append(pr.text);
		text.append("<br />\n");

		
		text.append("<span style=\"font-weight: bold; font-size: 24pt;background-color: #EEE;\">&#160;***&#160;</span>"
						   .replace("***",  "A") + "&#160;<span style=\"font-weight: 500; font-size: 14pt;\">***</span><br/>\n"
						              .replace("***", AppUtils.pickStringByLanguage(" Foam Absorber, Diffusors", " Schaumstoff Absorber, Diffusoren")));
		text.append(PlacementAdvisor.buildFoamAbsorberText(_setup));
		text.append("<br />\n");
		
		text.append("<span style=\"font-weight: bold; font-size: 24pt;background-color: #EEE;\">&#160;***&#160;</span>"
				  	       .replace("***",  "B") + "&#160;<span style=\"font-weight: 500; font-size: 14pt;\">***</span><br/>\n"
				               .replace("***", AppUtils.pickStringByLanguage(" Bass Absorber", " Bass Absorber")));
		// A single key string makes each answer pattern one character long, so each group gets
		// exactly one bass code, 'B' or 'C'.
		text.append(PlacementAdvisor.buildAbsorberText(_setup, false, pr.praLevel, "BCCBCC BCCBCC BCCBCC"));
		text.append("<br />\n");
			
		text.append("<span style=\"font-weight: bold; font-size: 24pt;background-color: #EEE;\">&#160;***&#160;</span>"
						  .replace("***",  "H") + "&#160;<span style=\"font-weight: 500; font-size: 14pt;\">***</span><br/>\n"
				             .replace("***", AppUtils.pickStringByLanguage(" Helmholz Absorber", " Helmholz Absorber")));
		text.append(PlacementAdvisor.buildAbsorberText(_setup, false, pr.praLevel, "HHHIII HHHIII HHHIII"));
		text.append("<br />\n");
		
		text.append("<span style=\"font-weight: bold; font-size: 24pt;background-color: #EEE;\">&#160;***&#160;</span>"
						   .replace("***",  "E") + "&#160;<span style=\"font-weight: 500; font-size: 14pt;\">***</span><br/>\n"
				                 .replace("***", AppUtils.pickStringByLanguage(" Electronic Correction", " Electronische Korrektur")));
		// Electronic codes: for example 'n', 'Y', 'N' matches column 8 and gives 'E', and 'y',
		// 'N', 'Y' matches column 3 and gives 'F'.
		text.append(PlacementAdvisor.buildAbsorberText(_setup, false, pr.praLevel, "EEEFFE EEEEFE EEEEFE"));
		text.append("<br />\n");
		
    	// A fresh note is used here, separate from the ones filled inside the section builders.
    	PlotSettings.UncalibratedNote plotNote = _setup.new UncalibratedNote();
		
		text.append(plotNote.getUncalibratedNoteForAll(false));
		text.append("<br />\n");
    	return text.toString();
    }
 
    /**
     * Reduces each group to a listener code (pra) and a speaker code (pr). That pair is looked up
     * in two column tables for an advice code and an optional caution code. The three advice flags
     * then set the overall PraLevel.
     */
    public PlacementResult analyzePlacement(PlotSettings _setup, boolean _annex)
    {
        // Go by use, not by name: recommendation maps an analysis key to joined group labels, and
        // labels maps it to the comment text.
        LinkedHashMap<String, String> recommendation = new LinkedHashMap<String, String>();
        LinkedHashMap<String, String> labels = new LinkedHashMap<String, String>();
    	Iterator<String>  keys = _setup.configs.keySet().iterator(); 
    	String impossible = "<br/> \n" + 
    			            AppUtils.pickStringByLanguage("Suggestions for improvement are unfortunately not possible: ",
    			            		                      "Verbesserungsvorschl&auml;sge sind leider nicht m&ouml;glich: ");
    	// Distinct keys for error groups, as in buildAbsorberText, so failing groups are never
    	// merged.
    	String previousPattern = "IMPOSSIBLE";
    	boolean hasPositions = false;
    	boolean needsPositions = false;
    	boolean needsAbsorbers = false;
    	while (keys.hasNext())
    	{
    		String key = keys.next();
    		PlotSettings.DirectoryGroup _h = _setup.configs.get(key);
    		char dir[] = { 'L', 'R', '1', '2', '3', '4' };
    		double maxDist= 0;
    		for (int i = 0; i < dir.length; i++)
    		{
    			maxDist = Math.max(maxDist, Room.maxDistance(true, dir[i], _setup.activity, _h.items));
    		}	
    		String label = (_setup.configs.size() == 1) ? "" : _h.displayName(); 
    		
    		if (_h.pageBlock.data.errorMessage != null)
    		{
    			labels.put(previousPattern, impossible  + _h.pageBlock.data.errorMessage + "<br/> \n");
    			recommendation.put(previousPattern, label);
    			previousPattern += "#";
    			continue;
    		}
    		// wc is true when the largest distance exceeds a quarter of the deepest mode's
    		// wavelength scaled by 1000. With speedOfSound at 343 and 34.3 Hz: 343000 / 34.3 =
    		// 10000, / 4 = 2500, so a distance of 3000 sets wc.
    		boolean wc = maxDist > (Math.max(0, SetupPreferenceActivity.speedOfSound * 1000 / _h.pageBlock.data.deepestMode.frequency) / 4);
    		
        	double szMax = Room.maxDistance(false, ' ', _setup.activity, _h.items);
            // Unlike buildAbsorberText, neither value is scaled here: szMax is the raw maximum
            // distance and szWC the full quotient, not an eighth.
            double szWC = Math.max((double)0, SetupPreferenceActivity.speedOfSound / _h.pageBlock.data.deepestMode.frequency);
            
        	char pra = _h.pageBlock.peakStatus(szMax, szWC);
        	String listenerComment = PlacementResult.commentFor(_setup, pra);
        	
        	// pra is already held as a char, so the reset of the page block cannot change it.
        	_h.pageBlock.resetState();
        	int pr;
        	// Listener codes '1' and '2' map to speaker codes 's' or 'r', all others to 'n' or
        	// 'm', with wc picking the first of each pair.
        	if ("21".indexOf(pra) >= 0)
        	{
        		pr = wc ? 's' : 'r';
        	}
        	else
        	{
           		pr = wc ? 'n' : 'm';
          	}

    		String speakerComment = PlacementResult.commentFor(_setup, (char)pr);
    		// The two-character key, for example "0m", is both the table lookup and the merge key
    		// for groups.
    		String analysis = "" + pra + (char)pr;
    		// A repeat key only adds the label; the table lookups depend on the key alone, so
    		// skipping them leaves the flags unchanged.
    		if (recommendation.get(analysis) != null)
    		{
    			recommendation.put(analysis, recommendation.get(analysis) + ((label.length() == 0) ? "" : (" " +  label + "<br/>")));
    		}
    		else
    		{
    			recommendation.put(analysis, (label.length() == 0) ? "" : (label + "<br/>"));
       			StringBuffer answer = new StringBuffer();
    			answer.append("" + listenerComment + "\n" + speakerComment + "\n" + "\n");
    			// Example: "0m" matches column 9 ('0','m') and gives 'O', while "1s" matches
    			// column 0 and gives 'D'. A pra value outside 0, 1, 2, N and U finds no column and
    			// throws.
    			char pzm = mapByColumns(analysis, 
                		             "DDDDD AOAOA DDDDD AOAAA DODOX", "11111 00000 22222 NNNNN UUUUU", "snrmu snrmu snrmu snrmu snrmu");
    			// 'O' marks a group where a good position exists, 'D' one that needs absorbers,
    			// and 'A' one that needs other positions.
    			hasPositions |= (pzm == 'O') ? true : false;
    			needsAbsorbers |= (pzm == 'D') ? true : false;
    			needsPositions |= (pzm == 'A') ? true : false;
    			answer.append(PlacementResult.commentFor(_setup, pzm));
    			
        		// The second table adds 'g' or 'C'; '_' has no case in commentFor, so it adds only
        		// a space.
        		pzm = mapByColumns(analysis, 
    		             "___gg _____ C_CCC g_ggg CgCgg", "11111 00000 22222 NNNNN UUUUU", "snrmu snrmu snrmu snrmu snrmu");

    			answer.append((pzm == ' ') ? "" : (" " + PlacementResult.commentFor(_setup, pzm)));
    			labels.put(analysis, answer.toString());
    		}
    	}
    	
       	Iterator<String> keys2 = recommendation.keySet().iterator();
    	PlacementResult answer = new PlacementResult();
    	// PRA_YES needs some good position and neither absorbers nor new positions. PRA_NO needs
    	// absorbers, no good position and no new positions. Every other mix, including no flag at
    	// all, stays PRA_ABS_CAN_HELP.
    	answer.praLevel = PraLevel.PRA_ABS_CAN_HELP;
    	if (!needsPositions && (!hasPositions || !needsAbsorbers))
    	{
    		if (hasPositions && !needsAbsorbers)
    		{
    			answer.praLevel = PraLevel.PRA_YES;
    		}
    		else if (needsAbsorbers)
    		{
    			answer.praLevel = PraLevel.PRA_NO;
    		}
    	}
    	// Blocks follow first-seen key order, each as a bold label (omitted when empty), its text
    	// and a double break.
    	while (keys2.hasNext())
    	{
    		String key = keys2.next();
    		String label = recommendation.get(key);
    		
    		answer.text.append((label.length() == 0) ? "" : ("<b>" + label + "</b>\n"));
    		answer.text.append(labels.get(key));
    		answer.text.append("<br /><br />\n");
    	}
    	return answer;
    }
}
