package com.talnerio.naturalreader.sentence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Heuristic sentence ends: a run of '.', '!' or '?' (with any closing quotes or brackets touching
 * it) followed by white space and a token that does not start lower-case, or the end of the range.
 * A '.' right after a known abbreviation or a single letter (an initial) ends nothing. Full-width
 * stops need no white space after them. A blank line also ends a sentence.
 */
public class IndoEuropeanSentenceModel implements SentenceModel {
	private static final String STOPS = ".!?\u2026\u3002\uff01\uff1f";
	private static final String CLOSERS = "\"')]}\u00bb\u2019\u201d";
	private static final Set<String> ABBREVIATIONS = new HashSet<String>(Arrays.asList(
			"Mr", "Mrs", "Ms", "Dr", "Prof", "St", "Jr", "Sr", "vs", "Mt", "No", "Vol", "Fig",
			"Gen", "Capt", "Rev", "Inc", "Ltd"));

	public int[] boundaryIndices(String[] toks, String[] whs) {
		List<Integer> list = new ArrayList<Integer>();
		boundaryIndices(toks, whs, 0, toks.length, list);
		int[] result = new int[list.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = list.get(i);
		return result;
	}

	public void boundaryIndices(String[] toks, String[] whs, final int startToken, final int endToken,
			Collection<Integer> boundaryIndices) {
		for (int i = startToken; i < endToken; i++) {
			int j = i;
			boolean end = false;
			if (isStop(toks[i])) {
				// Closers that touch the stop are taken into the sentence. In `."` the boundary is
				// the quote's index.
				while (j + 1 < endToken && whs[j + 1].length() == 0 && CLOSERS.indexOf(toks[j + 1].charAt(0)) >= 0)
					j++;
				// Only the stops at U+3000 and above count as full-width; U+2026 still needs white
				// space after it.
				boolean fullWidth = toks[i].charAt(0) >= '\u3000';
				// A stop on the last token of the range always ends a sentence.
				end = j + 1 == endToken
						|| ((fullWidth || whs[j + 1].length() > 0) && !Character.isLowerCase(toks[j + 1].charAt(0))
						&& !isAbbreviation(toks, whs, i, startToken));
			}
			// Two or more newlines in the white space after token j form a blank line and end a
			// sentence, even with no stop.
			if (end || (j + 1 < endToken && whs[j + 1].indexOf('\n') != whs[j + 1].lastIndexOf('\n')))
				boundaryIndices.add(j);
			// Skips the closers already taken, so they are not checked again.
			i = j;
		}
	}

	private static boolean isStop(String tok) {
		for (int k = 0; k < tok.length(); k++)
			if (STOPS.indexOf(tok.charAt(k)) < 0)
				return false;
		return true;
	}

	private static boolean isAbbreviation(String[] toks, String[] whs, int i, int startToken) {
		// Only a lone "." that touches the previous token can follow an abbreviation; "Dr ." with
		// a space still ends a sentence.
		if (!toks[i].equals(".") || i == startToken || whs[i].length() > 0)
			return false;
		String prev = toks[i - 1];
		// Case-sensitive: "Mr" matches but "mr" does not. A single letter such as "J" is treated
		// as an initial.
		return ABBREVIATIONS.contains(prev) || (prev.length() == 1 && Character.isLetter(prev.charAt(0)));
	}
}
