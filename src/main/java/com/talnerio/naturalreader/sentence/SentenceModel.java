/*
 * Declares sentence-boundary detection over parallel token and whitespace arrays, giving boundary
 * token indices as an array or into a collection.
 */
package com.talnerio.naturalreader.sentence;

import java.util.Collection;

public interface SentenceModel {
	public int[] boundaryIndices(String[] toks, String[] whs);
	public void boundaryIndices(String[] toks, String[] whs,
            final int startToken, final int endToken,
            Collection<Integer> boundaryIndices);
}
