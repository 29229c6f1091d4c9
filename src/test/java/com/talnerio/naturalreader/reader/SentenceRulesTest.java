/*
 * Checks the sentence splitter at two levels. The Indo-European tokenizer must split a mixed
 * string into tokens and white-space runs that join back into the exact input.
 * SentenceHelper.detectEn and getLargeSens must cut text into sentences that keep their trailing
 * white space. Each test feeds literal text and compares the result with literal lists, and the
 * tests share no state.
 */
package com.talnerio.naturalreader.reader;

import com.talnerio.naturalreader.sentence.SentenceHelper;
import com.talnerio.naturalreader.sentence.tokenizer.IndoEuropeanTokenizerFactory;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The sentence splitter's rules: tokens and white space rebuild the text, and where sentences end. */
public class SentenceRulesTest {

    @Test
    public void tokensAndWhiteSpaceRebuildTheInputExactly() {
        // The text starts and ends with spaces and holds a no-break space, a CRLF pair, a tab,
        // curly quotes and a dash, so any white space the tokenizer drops or any character it
        // doubles breaks the rebuild check.
        String text = "  Mr. Smith paid $3.50 for 1,200\u00a0acres...\r\n\r\n\t\u201cWell!\u201d \u2014 ok?  ";
        List<String> toks = new ArrayList<>(), whs = new ArrayList<>();
        // Two filler characters go in front and offset 2 is passed with the text's length, so the
        // check fails if the tokenizer reads from index 0 of the array instead of from its start
        // offset.
        IndoEuropeanTokenizerFactory.INSTANCE.tokenizer(("xx" + text).toCharArray(), 2, text.length()).tokenize(toks, whs);
        // The white-space list brackets the tokens: entry 0 comes before the first token and entry
        // i + 1 follows token i, so it has one more entry than the token list.
        assertEquals(toks.size() + 1, whs.size());
        StringBuilder rebuilt = new StringBuilder(whs.get(0));
        for (int i = 0; i < toks.size(); i++) rebuilt.append(toks.get(i)).append(whs.get(i + 1));
        assertEquals(text, rebuilt.toString());
        // The stop after Mr is its own token, while 3.50, 1,200 and the ellipsis each stay whole.
        assertTrue(toks.containsAll(Arrays.asList("Mr", ".", "3.50", "1,200", "...", "\u201c", "Well", "!")));
    }

    @Test
    public void sentencesEndAtStopsButNotAfterAbbreviationsInitialsOrBeforeLowerCase() {
        // There is no cut after Mr., Dr. or the initials J. and R., and none before the lower-case
        // 'she' after a closing quote. Each piece keeps its trailing spaces or tab, and the curly
        // quotes come back as straight double quotes.
        assertEquals(Arrays.asList("Mr. Smith paid $3.50 to Dr. Jones. ", "He left!  ", "Did she?\t", "\"Yes.\" she said. ",
                        "J. R. Tolkien wrote it... ", "Then it ended."),
                Arrays.asList(SentenceHelper.detectEn("Mr. Smith paid $3.50 to Dr. Jones. He left!  Did she?\t\u201cYes.\u201d she said. J. R. Tolkien wrote it... Then it ended.")));
        assertEquals(Arrays.asList("A heading\n\n", "the text goes on. ", "\u96e8\u304c\u964d\u3063\u305f.", "\u6b21\u306e\u65e5"),
                Arrays.asList(SentenceHelper.detectEn("A heading\n\nthe text goes on. \u96e8\u304c\u964d\u3063\u305f\u3002\u6b21\u306e\u65e5")));
        // Text without any stop comes back as a single sentence.
        assertEquals(Arrays.asList("no stop here"), Arrays.asList(SentenceHelper.detectEn("no stop here")));
    }

    @Test
    public void joiningLinesAndShortSentencesKeepsAllTheText() {
        // The leading spaces before the first sentence are not kept, so here the joined output is
        // shorter than the input.
        assertEquals(Arrays.asList("One here. ", "Then more words"), Arrays.asList(SentenceHelper.detectEn("  One here. Then more words")));
        // getLargeSens drops the newlines. The line that ends in a stop stands alone, while the
        // two lines without a stop are joined into one sentence.
        assertEquals(Arrays.asList("First line.", "second part last part"), Arrays.asList(SentenceHelper.getLargeSens("First line.\nsecond part \nlast part")));
        String a = "The river rose over the old stone bridge in the night, and the people of the town watched it from the hill above. ";
        String b = "By the morning the water had reached the doors of the houses that stood closest to the bank of the river. ";
        // The first segment puts two short sentences after two long ones, and the second puts a
        // short one between them. Whatever merging getLargeSens does, its joined output must equal
        // the segment character for character, through both the String and the List overloads.
        for (String seg : Arrays.asList(a + b + "Short one. Short two.", a + "It rained. " + b)) {
            assertEquals(seg, String.join("", SentenceHelper.getLargeSens(seg)));
            assertEquals(seg, String.join("", SentenceHelper.getLargeSens(Arrays.asList(seg))));
        }
    }
}
