/*
 * Helpers for text shown to players: filling %key% placeholders from a map, and turning ampersand
 * colour codes into the game's section-sign codes.
 */
package net.beltaza.enderchest.lib.text;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text for players: placeholders and colours.
 */
public final class Text {

	private static final Pattern PLATZHALTER = Pattern.compile("%([A-Za-z0-9_.-]+)%");

	private static final Pattern FARBE = Pattern.compile("&([0-9a-fk-or])", Pattern.CASE_INSENSITIVE);

	private Text() { }

	/**
	 * Fills each %key% with its value; unknown keys stay as they are.
	 */
	public static String apply(final String template, final Map<String, String> values) {
		// A null template gives null, but values itself must not be null.
		if (template == null) return null;
		final Matcher matcher = PLATZHALTER.matcher(template);
		final StringBuilder out = new StringBuilder();
		while (matcher.find()) {
			final String value = values.get(matcher.group(1));
			// quoteReplacement keeps $ and \ in a value literal; with page mapped to 2, "Page
			// %page%" becomes "Page 2" and %other% stays.
			matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
		}
		matcher.appendTail(out);
		return out.toString();
	}

	/**
	 * Turns &-colour codes into the game's.
	 */
	public static String chat(final String text) {
		if (text == null) return null;
		// &A and &a both become the section sign followed by a; an & before any other character is
		// left alone.
		return FARBE.matcher(text).replaceAll(code -> "\u00a7" + code.group(1).toLowerCase(Locale.ROOT));
	}
}
