/*
 * Maps a measured value to a grade name and color, plus a 0..1 fraction of where the value sits on
 * the grade scale. The value constructor reads a numeric range or a threshold list from shared
 * settings and picks the grade. The averaging constructor combines the fractions of several
 * instances into one grade. interpolate turns a fraction into a number between two ints, and
 * matchesCategory builds an instance and tests which part of the grade list it fell into.
 */
package com.calvirio.hifiapps.util;

import com.calvirio.hifiapps.ApplicationHifiApps;
import com.calvirio.hifiapps.PlotSettings;
import com.calvirio.hifiapps.ResponseActivity;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Grade names come from the `gradeNamesKey` setting and colors from the `gradeColorsKey` setting, both
 * comma-separated and paired by position.
 */
public class ValueColor{

	public String cssClass;
	public String colorHex;
	/**
	 * NaN means no grade: interpolate then returns its fallback, and the averaging constructor
	 * skips the instance. The value constructor leaves it NaN only for a NaN value.
	 */
	public double fraction=Double.NaN;

	public ValueColor(String _cssClass,String _colorHex,double _fraction){
		cssClass=_cssClass;
		colorHex=_colorHex;
		fraction=_fraction;
	}

	public int interpolate(ResponseActivity _activity,int _a,int _b,int _valueIfNan){
		if(Double.isNaN(fraction)||cssClass.equals(""))return _valueIfNan;
		final int result;
		final String strValue=ApplicationHifiApps.sharedLogic.settings.get(PlotSettings.gradeNamesKey);
		StringTokenizer tokenizerValue=new StringTokenizer(strValue,",");

		// Truncates toward zero and clamps into the span between _a and _b. Example: _a 0, _b 255
		// and fraction 0.5 give 127.
		result=(int)(_a+(_b-_a)*fraction);
		return Math.max(Math.min(_a,_b),Math.min(result,Math.max(_a,_b)));
	}

	/**
	 * Picks the grade name and color for _value from the configured range or thresholds.
	 */
	public ValueColor(ResponseActivity _activity,double _value,String _keyRangeA,String _keyRangeB,String _keyRangeC){
		// A null key on either side, or a setting that can't be parsed, gives -1, which the check
		// below treats as no range.
		final double rangeLow=_keyRangeA!=null&&_keyRangeB!=null?AppUtils.parseDoubleLenient(ApplicationHifiApps.sharedLogic.settings.get(_keyRangeA),-1):-1;
		final double rangeHigh=_keyRangeA!=null&&_keyRangeB!=null?AppUtils.parseDoubleLenient(ApplicationHifiApps.sharedLogic.settings.get(_keyRangeB),-1):-1;
		String fractionRatio=_keyRangeC;
		double rangeLow2=rangeLow;
		double rangeHigh2=rangeHigh;
		// the setting under _keyRangeC may hold a range of the form "low...high"
		if(!(rangeLow!=-1&&rangeHigh!=-1)){
			final String rangeText=ApplicationHifiApps.sharedLogic.settings.get(_keyRangeC);
			if(rangeText.indexOf("...")>=0){
				rangeLow2=AppUtils.parseDoubleLenient(rangeText.substring(0,rangeText.indexOf("...")),0);
				rangeHigh2=AppUtils.parseDoubleLenient(rangeText.substring(rangeText.indexOf("...")+3),0);
				// A range turns off the threshold path below.
				fractionRatio=null;
			}
		}

		// A NaN value leaves fraction at its NaN default.
		if(Double.isNaN(_value)){
			cssClass="";
			colorHex="#ffffff";
			return;
		}
		final String strNames=ApplicationHifiApps.sharedLogic.settings.get(PlotSettings.gradeNamesKey);
		final String strValues=ApplicationHifiApps.sharedLogic.settings.get(PlotSettings.gradeColorsKey);
		final Vector identifiers=new Vector();
		final Vector colorValues=new Vector();
		StringTokenizer tokenizer=new StringTokenizer(strNames,",");
		StringTokenizer tokenizerValue=new StringTokenizer(strValues,",");
		while(tokenizer.hasMoreTokens())identifiers.add(tokenizer.nextToken());
		while(tokenizerValue.hasMoreTokens())colorValues.add(tokenizerValue.nextToken());

		// This is only an initial pick: at or below the low end gives the first grade, at or above
		// the high end gives the last, and anything else gives an empty string. The threshold path
		// or the in-range step below overwrites it.
		cssClass=_value<=rangeLow2?(String)identifiers.get(0):(_value>=rangeHigh2?(String)identifiers.get(identifiers.size()-1):"");
		colorHex=_value<=rangeLow2?(String)colorValues.get(0):(_value>=rangeHigh2?(String)colorValues.get(colorValues.size()-1):"");

		if(fractionRatio!=null){
			final StringTokenizer tokenizer2=new StringTokenizer(ApplicationHifiApps.sharedLogic.settings.get(fractionRatio),",");
			int lastLessThan=-1;
			int count=0;
			while(tokenizer2.hasMoreTokens()){
				// Thresholds may have decimals. Example: "50,70,90" with value 60 gives index 1
				// and fraction 1/3. Above every threshold gives the last grade and fraction 1.
				if(_value<AppUtils.parseDoubleLenient(tokenizer2.nextToken(),0)&&lastLessThan==-1)
					lastLessThan=count;
				count++;
			}
			if(lastLessThan==-1){
				lastLessThan=identifiers.size()-1;
				fraction=1;
			}else fraction=lastLessThan/(double)count;

			// The clamp keeps a threshold list that is longer than the name or color list on a
			// valid entry.
			cssClass=(String)identifiers.get(Math.max(0,Math.min(identifiers.size()-1,lastLessThan)));
			colorHex=(String)colorValues.get(Math.max(0,Math.min(colorValues.size()-1,lastLessThan)));
		}else{
			// The width is at least 1, so ranges narrower than 1 are scaled as if they were 1
			// wide. Example: range 0...10, value 5 and five names give fraction 0.5 and index
			// (int)(0.5*6)=3. Values outside the range keep the first or last grade chosen above.
			fraction=(_value-rangeLow2)/Math.max(1.,Math.abs(rangeHigh2-rangeLow2));
			if(_value>rangeLow2&&_value<rangeHigh2){
				final int cMinLevel=0;
				final int cMaxLevel=identifiers.size()-1;
				final int lastLessThan=(int)(fraction*(identifiers.size()+1));
				cssClass=(String)identifiers.get(Math.max(cMinLevel,Math.min(cMaxLevel,lastLessThan)));
				colorHex=(String)colorValues.get(Math.max(0,Math.min(colorValues.size()-1,lastLessThan)));
			}
		}
		// Clamps fraction to 0..1.
		fraction=Math.min(1,fraction=Math.max(0,fraction));
	}

	public static boolean matchesCategory(ResponseActivity _baseActivity,double _value,String _keyRangeA,String _keyRangeB,String _keyRangeC,char _typ){
		if(Double.isNaN(_value)){
			throw new IllegalArgumentException("_value is NaN");
		}
		Vector idAll=new Vector();
		final String strNames=ApplicationHifiApps.sharedLogic.settings.get(PlotSettings.gradeNamesKey);
		StringTokenizer tokenizer=new StringTokenizer(strNames,",");
		while(tokenizer.hasMoreTokens())idAll.add(tokenizer.nextToken());

		ValueColor valu=new ValueColor(_baseActivity,_value,_keyRangeA,_keyRangeB,_keyRangeC);

		switch(_typ){
			case '0': return valu.cssClass.equals(idAll.get(0));
			// '2' tests the first half of the names, rounded down; with five names that is the
			// first two.
			case '2':
				for(int i=0;i<idAll.size()/2;i++)if(((String)idAll.get(i)).equals(valu.cssClass))return true;
				return false;
			case '4': return valu.cssClass.equals(idAll.get(idAll.size()-1));
			default: throw new ArrayIndexOutOfBoundsException("43643 _typ="+_typ);
		}
	}

	/**
	 * Averages the fractions of the given instances and picks the matching grade name and color.
	 */
	public ValueColor(ResponseActivity _baseActivity,ValueColor... _array){
		final String strValues=ApplicationHifiApps.sharedLogic.settings.get(PlotSettings.gradeColorsKey);
		final String strNames=ApplicationHifiApps.sharedLogic.settings.get(PlotSettings.gradeNamesKey);
		StringTokenizer tokenValues=new StringTokenizer(strNames,",");
		StringTokenizer tokenColors=new StringTokenizer(strValues,",");
		Vector cNames=new Vector();
		Vector cColors=new Vector();
		// Names and colors are paired only as far as the shorter list goes.
		while(tokenValues.hasMoreTokens()&&tokenColors.hasMoreTokens()){
			cNames.add(tokenValues.nextToken());
			cColors.add(tokenColors.nextToken());
		}
		double countCount=0;
		double countSum=0;
		for(ValueColor checkInstance:_array)if(!Double.isNaN(checkInstance.fraction)){
			countCount++;
			countSum+=checkInstance.fraction;
		}
		// A negative sum also takes the fallback. Example: fractions 0.2 and 0.9 average to 0.55,
		// and with five names (int)(0.55*5) gives 2. A fraction of 1 gives 5, which the min clamps
		// to the last index, 4.
		if(countCount>0&&countSum>=0){
			fraction=countSum/countCount;
			final int cMaxLevel=cNames.size()-1;
			final int lastLessThan=Math.min((int)(fraction*cNames.size()),cMaxLevel);
			cssClass=(String)cNames.get(lastLessThan);
			colorHex=(String)cColors.get(lastLessThan);
		}else{
			// average fraction could not be computed because no fractions are set
			cssClass="";
			colorHex="#ffffff";
		}
	}

}
