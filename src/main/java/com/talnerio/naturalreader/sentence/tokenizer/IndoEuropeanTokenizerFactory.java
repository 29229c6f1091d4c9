package com.talnerio.naturalreader.sentence.tokenizer;

/**
 * Tokenizer factory for languages written with spaces between words.
 */
public class IndoEuropeanTokenizerFactory implements TokenizerFactory {
	public static final IndoEuropeanTokenizerFactory INSTANCE = new IndoEuropeanTokenizerFactory();

	private IndoEuropeanTokenizerFactory() {
	}

	public Tokenizer tokenizer(char[] ch, int start, int length) {
		// The array is kept, not copied, so ch must not change while tokenize() runs.
		return new Tokenizer(ch, start, length);
	}
}
