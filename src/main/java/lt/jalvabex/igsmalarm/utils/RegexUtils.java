/*
 * Wraps java.util.regex to read alarm SMS replies: yes/no tests, match counts, single and repeated
 * extraction, and building controller records. extractControllersInfo runs extractValues once per
 * pattern over the same text and pairs the four result lists by position, so the n-th key, name,
 * mode and duration are taken to belong to the same controller. The methods is and getMatcherCount
 * upper-case the text before matching, while the others match the text as given.
 */
package lt.jalvabex.igsmalarm.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lt.jalvabex.igsmalarm.domain.ControllerInfo;
import lt.jalvabex.igsmalarm.domain.enums.CWorkingMode;

/**
 * Regular expressions helper class.
 * 
 */
public class RegexUtils {

	/** String to use for logging. */
	private static final String TAG = RegexUtils.class.getSimpleName();

	private RegexUtils() {
		L.e(TAG, "No instances allowed to create outside this class");
	}

	/**
	 * Check if text matches pattern.
	 * 
	 * @param patternTemp
	 * @param text
	 * @return
	 */
	public static boolean isMatches(Pattern patternTemp, String text) {
		// The whole text must match, not just a part of it, and the text keeps its original case
		// here, unlike in is.
		Matcher matcher = patternTemp.matcher(text);
		return matcher.matches();
	}

	/**
	 * 
	 * Check if text contains pattern.
	 * 
	 * @param patternTemp
	 * @param text
	 * @return
	 */
	public static boolean is(Pattern patternTemp, String text) {
		// The text is upper-cased with the default locale, so the pattern must be written for
		// upper-case input; find succeeds on a match anywhere in the text.
		Matcher matcher = patternTemp.matcher(text.toUpperCase(Locale.getDefault()));
		return matcher.find();
	}

	public static List<ControllerInfo> extractControllersInfo(Pattern patternKey, Pattern patternValue,
			Pattern patternModes, Pattern patternDurations, String text) {

		final List<String> keysValues = extractValues(patternKey, text);
		final List<String> namesValues = extractValues(patternValue, text);
		final List<String> modesValues = extractValues(patternModes, text);
		final List<String> durationsValues = extractValues(patternDurations, text);

		final List<ControllerInfo> controllerInfos = new ArrayList<ControllerInfo>();
		// The loop count comes from the keys list, so the other three lists must each hold at
		// least that many entries. Each mode must equal a CWorkingMode constant name and each
		// duration must parse as an int, or get, valueOf or Integer.valueOf throws.
		for (int itemIndex = 0; itemIndex < keysValues.size(); itemIndex++) {
			controllerInfos.add(new ControllerInfo(keysValues.get(itemIndex), CWorkingMode
					.valueOf(modesValues.get(itemIndex)), Integer.valueOf(durationsValues.get(itemIndex)),
					namesValues.get(itemIndex)));
		}
		return controllerInfos;
	}

	public static List<String> extractValues(Pattern patternTemp, String text) {
		final List<String> extractedValues = new ArrayList<String>();
		Matcher matcher = patternTemp.matcher(text);
		while (matcher.find()) {
			// Only the first capturing group is kept, trimmed, so the pattern needs one; results
			// keep match order, and the list is empty when nothing matches.
			extractedValues.add(matcher.group(1).trim());
		}
		return extractedValues;
	}

	public static String extractValue(Pattern patternTemp, String text) {

		String extractedValue = null;
		Matcher matcher = patternTemp.matcher(text);
		if (matcher.find()) {
			// Unlike extractValues, this returns the whole first match rather than group 1; null
			// is returned when nothing matches.
			extractedValue = matcher.group();
		} else {
			L.e(TAG, "Can't extract text by pattern: " + patternTemp.pattern() + " ; from text '" + text + "'");
		}

		return extractedValue;
	}

	public static int getMatcherCount(Pattern patternTemp, String text) {
		// Counts non-overlapping matches in the upper-cased text; for example, pattern ON over
		// "on, off, on" becomes "ON, OFF, ON" and gives 2.
		Matcher matcher = patternTemp.matcher(text.toUpperCase(Locale.getDefault()));
		int matchCount = 0;
		while (matcher.find()) {
			matchCount = matchCount + 1;
		}
		return matchCount;
	}
}
