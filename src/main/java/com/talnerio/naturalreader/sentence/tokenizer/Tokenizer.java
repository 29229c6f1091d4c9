package com.talnerio.naturalreader.sentence.tokenizer;

import java.util.List;

/**
 * Splits chars into tokens: runs of letters and digits (numbers may hold inner '.' or ','), runs
 * of one repeated mark such as "..." or "!!", or any other single char. The white space before
 * the first token and after each token is kept, so joining them rebuilds the input exactly.
 */
public class Tokenizer {
	private final char[] ch;
	private final int start;
	private final int end;

	public Tokenizer(char[] ch, int start, int length) {
		this.ch = ch;
		this.start = start;
		this.end = start + length;
	}

	/**
	 * Fills whitespaces with one entry more than tokens; empty strings where tokens touch.
	 */
	public void tokenize(List<String> tokens, List<String> whitespaces) {
		int i = start;
		int w = i;
		while (i < end) {
			// isSpaceChar also catches no-break spaces, which isWhitespace does not.
			if (isWhite(ch[i])) {
				i++;
				continue;
			}
			whitespaces.add(new String(ch, w, i - w));
			int t = i++;
			if (Character.isLetterOrDigit(ch[t])) {
				// A '.' or ',' stays inside only when digits are on both sides: "3.14" and "1,000"
				// are one token each, while "3." is "3" then ".".
				while (i < end && (Character.isLetterOrDigit(ch[i])
						|| ((ch[i] == '.' || ch[i] == ',') && Character.isDigit(ch[i - 1])
						&& i + 1 < end && Character.isDigit(ch[i + 1]))))
					i++;
			} else {
				// Runs of one repeated char only: "..." is one token, "?!" is two.
				while (i < end && ch[i] == ch[t])
					i++;
			}
			tokens.add(new String(ch, t, i - t));
			w = i;
		}
		// Trailing white space. Empty input gives one "" here and no tokens.
		whitespaces.add(new String(ch, w, i - w));
	}

	static boolean isWhite(char c) {
		return Character.isWhitespace(c) || Character.isSpaceChar(c);
	}
}
