/*
 * Groups acoustic measurements and builds the parts of an HTML report on them.
 * DirectoryGroup.groupByDirectory splits a group's measurements by speaker position and computes
 * level differences between pairs taken at the same position. It then calls buildComponents on
 * each subgroup and last on the parent, which creates the FrequencyReport, ChannelEqSetup,
 * ReverbAnalyzer, RoomTable, ResultBuilder and Summary objects. Summary and ResultBuilder combine
 * ratings into ValueColor results, and RoomTable and Summary produce HTML. Every frequency and
 * time window is read from the shared settings map through the static key names, with a fallback
 * number passed alongside.
 */
package com.calvirio.hifiapps;

import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.analysis.Room;
import com.calvirio.hifiapps.analysis.RoomModeSeries;
import com.calvirio.hifiapps.analysis.RoomModeSeries.LevelResult;
import com.calvirio.hifiapps.analysis.RoomModeSeries.ModePair;
import com.calvirio.hifiapps.analysis.RoomModeSeries.ModeSummary;
import com.calvirio.hifiapps.analysis.RoomModeSeries.PairMetric;
import com.calvirio.hifiapps.analysis.RoomModeSeries.ResponseAnalysis;
import com.calvirio.hifiapps.analysis.RoomModeSeries.ValidationResult;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.hifiapps.util.ValueColor;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Vector;

public class PlotSettings {
	private static final String logTag = "PlotSettings";
	public static String minMaxFloorBounceMsKey, minMaxT60MsKey;
	static String colorHexes[];
	static String colorOrange, showSpKey;
	/**
	 * Key names looked up in ApplicationHifiApps.sharedLogic.settings. The range keys are read
	 * with parseRangeStart and parseRangeEnd to give a window's two ends. floorBounceDbKey is
	 * passed to ValueColor to grade a floor-bounce level.
	 */
	public static String criteriaResonanceAbsorberFwhm, colorGreen, KEY_TITLE, KEY_LABEL, frDeviationDbKey, gradeNamesKey, gradeColorsKey, showWfKey,
			minMaxRoomModeHzKey, minMaxRoomModeMsKey, t60StartEndDbKey, minMaxFloorBounceHzKey, t60OffsetKey, floorBounceDbKey,
			minMaxChannelEqHzKey, minMaxWallReflectionHzKey, directSoundStartEndMsKey, inDirectSoundEndMsKey;

	private boolean loaded = false;
	/**
	 * RoomTable has no activity field of its own, so its uses of activity read this field of the
	 * enclosing instance, not the constructor argument.
	 */
	ResponseActivity activity;

	class ResultBuilder {
		LevelResult spec;
		private Vector<Measurement> measurements;
		ResponseActivity activity;
		ReverbAnalyzer owner;
		ResultBuilder(LevelResult spec, ReverbAnalyzer owner, Vector<Measurement> measurements, ResponseActivity activity) {
			this.activity=activity; 
			this.spec = spec;
			this.measurements = measurements;
			this.owner =owner;
		}

		/**
		 * Rates the same measurements twice through the owning ReverbAnalyzer and merges both
		 * ratings into one ValueColor.
		 */
		ValueColor buildResult(){
			ValueColor rate0 = this.owner.summarize( this.measurements);
			ValueColor rate1 = this.owner. summarize2(this.measurements);
	        return new ValueColor(activity,rate0,rate1);
		}

		StringBuilder appendDescription(DirectoryGroup g, String unit){
	        return (new StringBuilder()) .append(this.owner.buildDecayTable(g, unit));
		}
	}

	static class ChannelEqSetup implements Serializable {
		ModeSummary channel;
		ResponseActivity activity;
		ChannelEqSetup(ModeSummary first, ResponseActivity act) {
			this.activity=act; 
			// The channel-EQ window is read with 220 and 3000 as fallbacks, the same key and
			// numbers buildComponents uses.
			int lower = AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get(  minMaxChannelEqHzKey), 220),
			  		 upper = AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get( minMaxChannelEqHzKey) , 3000);
			this. channel = first;
			initialize();
			 
		}

		private void initialize() {
		}
 

	}

	public class RoomTable {
		Vector<ValidationResult> rows; 

		RoomTable(ResponseActivity act, Vector<ValidationResult> rows) { 
			this.rows = rows;
		}

		/**
		 * Averages levelDb over rows whose floor-bounce frequency lies inside the configured
		 * window, ends included, and only while the addon check passes. The frequency is
		 * speedOfSound divided by the extra path length in metres. For example, with speedOfSound
		 * 343, a 2.0 m path difference gives 171.5 Hz, which lies in the 80–220 fallback window. A
		 * 1.0 m difference gives 343 Hz and is left out. A zero difference yields Infinity or NaN,
		 * and both fail the comparisons. If no row qualifies, the result holds NaN.
		 */
		public ValueColor averageInRange() {
			double dEnd=0, minFloorbounceHz= AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get( minMaxFloorBounceHzKey), 80),
					end= AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get( minMaxFloorBounceHzKey) , 220);
			int n = 0;
			for  (ValidationResult r : rows){
				double  fq=  ((double) SetupPreferenceActivity.speedOfSound) / (r.secondPath - r.firstPath);
				if ( (fq >= minFloorbounceHz) && (fq <= end) && ApplicationHifiApps.sharedLogic.addons.hasAddon(activity, false, null, "sp_setup.eq_lev_prec", "ra_meter.eq_t60")){
					 n ++;
					 dEnd+=r.levelDb;
				}
			}
					
			return n > 0 ? new ValueColor(activity, dEnd/n,null,null, floorBounceDbKey) : new ValueColor(activity, Double.NaN,null,null, floorBounceDbKey) ;
		}

		/**
		 * Writes one table row per ValidationResult. Each row has a title cell, the path
		 * difference, and for OK rows two frequency pairs derived from the floor-bounce frequency
		 * fq. The last cells hold either the graded level or a note saying why none is shown. A
		 * row without a measurement gets the code string Err 46934 as its title.
		 */
		StringBuilder buildTableHtml() {

	        
			StringBuilder sb = new StringBuilder();
			sb.append("<table class=\"table\">\n<thead><tr>\n<th >&nbsp;</th> <th colspan=3 >"+AppUtils.pickStringByLanguage("Calculated from Geometry", "Berechnet aus der Geometrie")+" </th> <th  colspan=2    >"+AppUtils.pickStringByLanguage("Measured Amplitude Fluctuation", "Amplitudenfluktuation (gemessen)")+"</th></tr>\n    <tr><th>"+AppUtils.pickStringByLanguage("Floor Bounce", "Bodenreflexion")+"</th><th>"+AppUtils.pickStringByLanguage("Deviation", "Umweg")+"</th><th>f &darr;  </th><th>f &uarr;  </th><th>"+AppUtils.pickStringByLanguage("Peak_1 - Dip_1", "Peak_1 - Dip_1")+"</th><th>"+AppUtils.pickStringByLanguage("Grade", "Bewertung")+"</th></tr></thead>\n<tbody>\n");
			boolean outOfRangeNa=false;
			double minFloorbounceHz= AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get( minMaxFloorBounceHzKey), 80),
					end= AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get( minMaxFloorBounceHzKey) , 220);
			for (ValidationResult r : rows) {
				sb.append("       <tr><td>" + (r.measurement ==null ? "Err 46934" : r.measurement.title()) + "</td> ");
				if (r.status == ValidationResult.ValidationError.OK) {
					// fq is computed as in averageInRange. The f-down cell shows 0.5·fq and
					// 1.5·fq, and the f-up cell shows fq and 2·fq. With fq = 171.5 Hz these print
					// as 86/257 Hz and 172/343 Hz.
					double  fq=  ((double) SetupPreferenceActivity.speedOfSound) / (r.secondPath - r.firstPath);
					sb.append("<td>"+String.format(Locale.ENGLISH, "%.0f cm", (r.secondPath - r.firstPath)*100)+"</td> <td>"+String.format(Locale.ENGLISH, "%.0f Hz<br/>%.0f Hz",  0.5 * fq,1.5 * fq  )+"</td> <td>"+String.format(Locale.ENGLISH, "%.0f Hz<br/>%.0f Hz",  1 * fq, 2 * fq  )+"</td> ");

					// Out-of-range rows are marked with an asterisk and set the flag, so that one
					// footnote naming the interval is added below the table.
					if (fq < minFloorbounceHz){

						sb.append("<td colspan=\"3\">" + ((AppUtils.pickStringByLanguage( "Not applicable", "Nicht anwendbar") + "<sup>*</sup>"))  + "</td>   </tr>\n");
						outOfRangeNa=true;
					}
					else if (fq > end){

						sb.append("<td colspan=\"3\">" + ((AppUtils.pickStringByLanguage( "Not applicable", "Nicht anwendbar") + "<sup>*</sup>"))  + "</td>   </tr>\n");
						outOfRangeNa=true;
					}
					else if (!ApplicationHifiApps.sharedLogic.addons.hasAddon(activity, false, null, "sp_setup.eq_lev_prec", "ra_meter.eq_t60")){
							sb.append("<td colspan=\"3\">Addon  <span style=\"color:red;\"><b>Equalizer, Listening Precision, Stage, LEV Details</b></span> needed</td>   </tr>\n");
					} else {
							String lev = String.format(Locale.ENGLISH, "%.0f dB", r.levelDb);
							// The level is graded against the thresholds stored under
							// floorBounceDbKey, and the grade's colour becomes the cell
							// background.
							ValueColor rate =new ValueColor(activity, r.levelDb,null,null, floorBounceDbKey)    ;
							sb.append("<td>" + lev + "</td> <td style=\"background-color: "+ rate.colorHex +";\">"  +   rate.cssClass   + "</td>");
					}

				} else if (r.status == ValidationResult.ValidationError.ERR_MIC_FLOOR_0) {
					sb.append("<td colspan=\"5\">" + (AppUtils.pickStringByLanguage( "Not applicable: Distance mic to floor is zero." , "Nicht anwendbar: Abstand Mikrofon - Boden ist 0.") )    + "</td> ");

				}
				else if (r.status == ValidationResult.ValidationError.ERR_SPKRK_FLOOR_0) {
					sb.append("<td colspan=\"5\">" + (AppUtils.pickStringByLanguage( "Not applicable: Distance speaker to floor is zero." , "Nicht anwendbar: Abstand Lautsprecher - Boden ist 0.") )    + "</td>");

				}
				else if (r.status == ValidationResult.ValidationError.ERR_OUT_OF_RANGE) {
					sb.append("<td colspan=\"5\">" + (AppUtils.pickStringByLanguage( "Not applicable: Unusual distances speaker/mic/floor." , "Nicht anwendbar: Distanzen Lautsprecher/Mikrofon/Boden untypisch.") )    + "</td>");

				}

				sb.append("       </tr>\n");
			}
			
			sb.append("</tbody></table>\n"); 
			// The footnote is added at most once, however many rows were out of range.
			if (outOfRangeNa){
				sb.append("* "+AppUtils.pickStringByLanguage("The calculated frequency is outside the specified interval ", "Die berechnete Frequenz liegt au&szlig;erhalb des angegebenen Intervalls ")+String.format(Locale.ENGLISH, "%.0f ", minFloorbounceHz   ) + " - "+String.format(Locale.ENGLISH, "%.0f ", end   ) +  " Hz. "+AppUtils.pickStringByLanguage( "Go to CONF for revision.", "&Ouml;ffnen Sie CONF zur &Auml;nderung.")+("<br/><br/>\n"));

			}
			return sb;
		}

	}
 

	public class Summary {
		ModePair config;
	ResponseActivity activity;
	DirectoryGroup group;
	RoomTable table;
	GradeTableBuilder subGroup;
	ReverbAnalyzer summary;
	Summary(ResponseActivity act, DirectoryGroup group, ModePair config, GradeTableBuilder builder, RoomTable table, ReverbAnalyzer owner) {
		this.config = config;
		activity = act;
		this.group = group;
		subGroup = builder;
		this.table = table;
		this.summary=owner;
	}
	/**
	 * Combines the floor-bounce average with the uniformity rating of the group's measurements.
	 * When a grade table builder is present, its label for 222 is put in front as an additional
	 * input.
	 */
	ValueColor buildOverall() {

    	ValueColor rate =  this.table.averageInRange();  
    	 

		ValueColor rateUniformity=this.summary.rateUniformity(this.group.items);
	        
		ValueColor c0 = new ValueColor(activity, rate, rateUniformity);
		if (this.subGroup != null){
	        ValueColor rate2= this.subGroup.getGradeLabel(222);
	        c0 = new ValueColor(activity, rate2,rate, rateUniformity);
		}
        return c0;
	}
	/**
	 * Concatenates three tables in a fixed order: grade table, floor-bounce table, reflection
	 * table. Unlike buildOverall, this method does not check subGroup for null, so it needs a
	 * non-null builder.
	 */
	StringBuilder buildHtml(String unit) {

		return new StringBuilder() 
				.append(subGroup.buildTable(group, unit))   
				.append(table.buildTableHtml()) 
				.append(summary.buildReflectionTable(group));
				
		}
	}

	class DirectoryGroup {
		public FrequencyReport pageBlock ;
		public ReverbAnalyzer owner;
		public GradeTableBuilder matchGroup;
		LinkedHashMap<String, DirectoryGroup> subgroups;
		Vector<Measurement> items;
		String dirName, prefix;
		public Summary summary;
		public RoomTable table;
		public ChannelEqSetup feedback;
		public ResultBuilder calculation;
		ResponseActivity activity;
		RoomModeSeries directory;
		boolean loaded;

		DirectoryGroup(Vector<Measurement> items, String dirName,  String prefix, RoomModeSeries dir2, ResponseActivity activity) {
			this.items = items;
			this.dirName = dirName;
			this.activity = activity;
			this.prefix = prefix;
			this.directory = dir2;
		}

		/**
		 * Compares each unordered pair of measurements once (j starts at i+1); 4 items give 6
		 * candidate pairs. A pair is kept only if isSamePosition holds and the ids differ. Its
		 * level difference is computed over the wall-reflection window, with 80–220 as fallbacks.
		 * channelEquality is then built from all kept pairs and may come from an empty list.
		 */
		private void computeMatches() {
			 int h_min= AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get( minMaxWallReflectionHzKey), 80),
			   	 	h_max= AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get( minMaxWallReflectionHzKey) , 220);
			matchGroup = new GradeTableBuilder(activity);
			matchGroup.channelResults=new Vector<PairMetric>();
			Vector<PairMetric> c = matchGroup.channelResults;
			for (int i=0; i < items.size(); i++ ){
				Measurement m1 = items.get(i);
				for (int j =i+1; j < items.size(); j++ ){
					Measurement m2 = items.get(j);
					if (m1.room.isSamePosition(activity, m2.room, true, true) && m1.id!=m2.id ){
						PairMetric result = RoomModeSeries.computeDeltaLevel(activity,m1, m2,  h_min,  h_max );
						c.add(result);
					}
				}
			}
			matchGroup.channelEquality = new PairMetric(
					matchGroup.channelResults); 
			
		}
		

		/**
		 * Partitions items by the speaker-coordinate description of their rooms. Because the map
		 * is a LinkedHashMap, subgroups keep the order in which each position first appears.
		 */
		void groupByDirectory(PlotSettings s) {
			LinkedHashMap<String, DirectoryGroup> m4 = new LinkedHashMap<String, DirectoryGroup>();
			for (Measurement m1 : this.items) {

				String dir2 = m1.room.describe(activity, Room.MODE_SPEAKER_COORDS);
				DirectoryGroup ms = m4.get(dir2);

				if (ms != null) {
					ms.items.add(m1);
				} else {
					// Every subgroup loads the series for the parent's dirName, not its own. If
					// loading fails, the measurement is logged and dropped. A later measurement
					// with the same key tries to load again, because nothing was stored for that
					// key.
					RoomModeSeries dir = RoomModeSeries  .findOrLoad( this.dirName, activity);
					if (dir != null) {

						final Vector<Measurement> vm3 = new Vector<Measurement>();
						vm3.add(m1);
						ms = new DirectoryGroup(vm3, this.dirName,  this.prefix, dir, activity);
						m4.put(dir2, ms);
					}
					else{
						Logger.logError(activity, logTag, "35958 ms2==null dirName="+ this.dirName + " m="+m1.logLabel(activity), null);
					}
				}
			}
			this.subgroups = m4;
			// Matches must exist before buildComponents runs, because buildComponents reads
			// matchGroup to build the PairMetric and the Summary.
			this.computeMatches();
			int  n2 = 0;
			// with several subgroups, each prefix gets a letter suffix, cycling a..z
			char range[] = new char[]{'a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z'} ;
			for (String s4 : this.subgroups.keySet()) {
				DirectoryGroup ms = this.subgroups.get(s4);
				ms.prefix =ms.prefix +  (this.subgroups.size() >= 2 ? ""+range[n2]: "");
				// Wraps to 'a' after 'z', so the 27th subgroup repeats the first suffix.
				n2 =  (n2 < range.length-1?n2 + 1:0);
				ms.computeMatches();
				ms.buildComponents(s,false);
			} 
			// The parent is built last with the root flag set; each group keeps its own flag,
			// which toString reports.
			this.buildComponents(s,true);
		}

		/**
		 * Joins the titles with single spaces and returns an empty string when there are no items.
		 */
		String joinNames() {
			StringBuilder sb = new StringBuilder();
			for (Measurement m : this.items) {
				sb.append(0 < sb.length() ? " " : "");
				sb.append(m.title());
			}
			return sb.toString();
		}

		String displayName() {
			// Strips a leading LIST_ marker, so LIST_Living is shown as Living.
			return this.dirName.startsWith("LIST_") ? this.dirName.substring(5) : this.dirName;
		}

		/**
		 * Starts from the current time and keeps the earliest date before it. Measurements dated
		 * in the future are ignored, and an empty group reports the current time.
		 */
		String earliestDate() {
			SimpleDateFormat sdf_date = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ENGLISH);
			Date now = new Date();
			for (Measurement m : this.items) {
				if (m.date.before(now)) {
					now = m.date;
				}
			}
			return sdf_date.format(now);
		}
 
		/**
		 * Reads every window once, then collects per-measurement mode, level and validation
		 * results, skipping nulls, and builds the components in dependency order. ReverbAnalyzer
		 * and RoomTable must exist before ResultBuilder and Summary, which take them. The s.new
		 * form is needed because those inner classes belong to a PlotSettings instance.
		 */
		void buildComponents(PlotSettings s, boolean loaded) {
			this.loaded = loaded;
    			int h_min =AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get( minMaxChannelEqHzKey), 220),
    			  		 h_max= AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get( minMaxChannelEqHzKey) , 3000),

    			  		 h_min_2= AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get( minMaxRoomModeMsKey), 40),
    			 		 h_max_2= AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get(  minMaxRoomModeMsKey) , 120),

    			directStart = (int)AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get( directSoundStartEndMsKey), 5),
    			directEnd = (int)AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get(  directSoundStartEndMsKey) , 80),
    			 indirectend = AppUtils.parseIntOrDefault(ApplicationHifiApps.sharedLogic.settings.get( inDirectSoundEndMsKey), 1500),
    			  indirectend2 = indirectend,
    			  h_min_3 = AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get( PlotSettings.minMaxRoomModeHzKey), 30),
    			  h_max_3 = AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get( PlotSettings.minMaxRoomModeHzKey), 180)
    			;
			Vector<ModeSummary> allGroup = new Vector<ModeSummary>();
			Vector<LevelResult> allLevel = new Vector<LevelResult>();
			Vector<ValidationResult> allGroup2 = new Vector<ValidationResult>();
			for (int i = 0; i < this.items.size(); i++) {
				Measurement m = this.items.get(i);
				ModeSummary item = m.modeSummary(activity, h_min, h_max, h_min_3, h_max_3, h_min_2, h_max_2);
				if (item != null) {
					allGroup.add(item);
				}
				LevelResult item2 = m.levelResult(activity,   directStart, directEnd, indirectend2);
				if (item2 != null) {
					allLevel.add(item2);
				}
				ValidationResult item3 = m.validation(activity);
				if (item3 != null) {
					allGroup2.add(item3);
				}

			}
			// one stays null if computeMatches has not run on this group, and the ModePair built
			// below then carries null.
			PairMetric one=null;
			if (this.matchGroup != null && this.matchGroup.channelResults != null ) {
				 one= new PairMetric(this.matchGroup.channelResults);
			}
			    
			ResponseAnalysis entry = new ResponseAnalysis(this.items,    activity,  h_min_3, h_max_3, h_min_2, h_max_2, loaded);
			
			this.pageBlock =s.new FrequencyReport(activity,entry,this);
			
			ModeSummary two = new ModeSummary(allGroup);
			this.feedback = new ChannelEqSetup(two, activity);
			this.owner = new ReverbAnalyzer( activity );
			this.table = new RoomTable( activity, allGroup2);
			LevelResult c = new LevelResult(allLevel);
			this.calculation=s.new ResultBuilder(c, this.owner, this.items, activity);
			ModePair summary = new ModePair(one,two);
			// matchGroup is passed in as the Summary's grade table builder, so buildOverall skips
			// the grade label when no matches were computed.
			this.summary = s.new Summary( activity,this, summary,matchGroup , table, owner);
		} // end buildComponents

		/**
		 * Reports the titles, whether the last buildComponents call was made as root, and the item
		 * count.
		 */
		@Override
		public String toString() {
			return (new StringBuilder()) .append(this.joinNames())
					 .append( this.loaded ? " =ROOT= " : " _NOT_ root ")
					.append(" vmOneBundle.size()=").append(this.items.size()


			).toString();
		}
	} // end inner class DirectoryGroup

}
