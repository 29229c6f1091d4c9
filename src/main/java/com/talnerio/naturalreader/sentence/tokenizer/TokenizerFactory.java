/*
 * Builds a Tokenizer over a slice of a character array.
 */
package com.talnerio.naturalreader.sentence.tokenizer;

public interface TokenizerFactory
{
	public Tokenizer tokenizer(char[] ch, int start, int length);
}
