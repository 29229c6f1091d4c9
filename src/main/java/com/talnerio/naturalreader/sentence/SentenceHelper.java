package com.talnerio.naturalreader.sentence;

import com.talnerio.naturalreader.sentence.tokenizer.IndoEuropeanTokenizerFactory;
import com.talnerio.naturalreader.sentence.tokenizer.Tokenizer;
import com.talnerio.naturalreader.sentence.tokenizer.TokenizerFactory;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stateless helper; every method is static, so the singleton from getSentenceHelper is never
 * needed to call them.
 */
public class SentenceHelper {
	private static final String TAG = "SentenceHelper";
	private static SentenceHelper sh = null;
	/**
	 * Sorted in place before each binarySearch; the search needs sorted order, so new entries can
	 * go in any order.
	 */
	private static final String[] IGNORE_SEGS = {"", "\n", "\r\n", "\r"};
	/**
	 * A line ending with any of these closes a sentence; the quote mark counts so that dialogue
	 * lines like "Hi." stand alone.
	 */
	private static final String[] SENTENCE_END_TAG = {"!", ".", "?", "\"", "\r", "\u3002"};
	private static final String SEGMENT_SEPARATOR = "\n";
	
	private SentenceHelper(){}
	
	public static SentenceHelper getSentenceHelper(){
		if(sh == null)
			sh = new SentenceHelper();
		return sh;
	}
	/**
	 * Obtain all segments from the context, if a segment end with some sign,
	 * then this segment will be a sentence
	 * 
	 * @param content
	 */
	public static String[] getSegments(String content){
		String[] result = null;
		if(content == null || "".equals(content)){
			
		}else{
			// Splitting on "\n" leaves any "\r" at the end of a line, so a CRLF line ends with
			// "\r" and counts as a sentence end.
			String[] segs = content.split(SEGMENT_SEPARATOR);
			ArrayList<String> segList = new ArrayList<String>();
			StringBuilder temp = new StringBuilder();
			for(String seg : segs){
				Arrays.sort(IGNORE_SEGS);
				int pos = Arrays.binarySearch(IGNORE_SEGS, seg);
				if(pos >= 0){
					
				}else{
					if(endsWithOneOf(SENTENCE_END_TAG, seg)){
						if(temp.toString().length() == 0){
							segList.add(seg);
						}else{
							segList.add(temp.append(seg).toString());
							// Clears the buffer so the next sentence starts empty.
							temp.delete(0, temp.toString().length());
						}
					}else{
						temp.append(seg);
					}
				}
			}
			result = segList.toArray(new String[segList.size()]);
		}
		return result;
	}
	
	/**
	 * Detect whether the string ends with one of the strings in an array
	 * 
	 * @param regs
	 * @param src
	 */
	public static boolean endsWithOneOf(String[] regs, String src){
		boolean result = false;
		for(String reg : regs){
			if(src.endsWith(reg)){
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Obtain all segments from the context; the last segment is kept
	 * even if it does not end with a sentence end sign
	 * 
	 * @param content
	 */
	public static List<String> getSegmentations(String content){
		List<String> result = null;
		if(content == null || "".equals(content)){
			
		}else{
			String[] segs = content.split(SEGMENT_SEPARATOR);
			result = new ArrayList<String>();
			StringBuilder temp = new StringBuilder();
			int index = 0;
			for(String seg : segs){
				Arrays.sort(IGNORE_SEGS);
				int pos = Arrays.binarySearch(IGNORE_SEGS, seg);
				if(pos >= 0){	//Blank segment, skip it
					index++;
				}else{
					if(endsWithOneOf(SENTENCE_END_TAG, seg)){
						if(temp.toString().length() == 0){
							result.add(seg);
						}else{
							result.add(temp.append(seg).toString());
							temp.delete(0, temp.toString().length());
						}
					}else if(index == segs.length - 1){
						result.add(temp.append(seg).toString());
					}else{
						temp.append(seg);
					}
					index++;	//Cause some segs are in the ignore list, so index should add here
				}
			}
		}
		return result;
	}
	static final TokenizerFactory TOKENIZER_FACTORY = IndoEuropeanTokenizerFactory.INSTANCE;
    static final SentenceModel SENTENCE_MODEL = new IndoEuropeanSentenceModel();
    
    /**
	 * Convert the English tokens in the text or contents into English sentences
	 * 
	 * @param content
	 */
	public static String[] detectEn(String content) {
		List<String> tokenList = new ArrayList<String>();
		List<String> whiteList = new ArrayList<String>();
		Tokenizer tokenizer = 
				TOKENIZER_FACTORY.tokenizer(content.toCharArray(), 0, content.length());
		tokenizer.tokenize(tokenList, whiteList);
		
		String[] tokens = new String[tokenList.size()];
		String[] whites = new String[whiteList.size()];
		tokenList.toArray(tokens);
		whiteList.toArray(whites);
		int[] sentenceBoundaries = SENTENCE_MODEL.boundaryIndices(tokens, whites);
		// With no boundary, the whole content is returned as one sentence.
		if (sentenceBoundaries.length < 1) {
			System.out.println("No sentence boundaries found.");
			if(content != null){
				return new String[] { content };
			} else
				return null;
		}
		String[] sentences = new String[sentenceBoundaries.length];
		int sentStartTok = 0;
		int sentEndTok = 0;
		for (int i = 0; i < sentenceBoundaries.length; ++i) {
			sentEndTok = sentenceBoundaries[i];
			String tmp = "";
			// Boundary indices are inclusive token positions, and each sentence carries the
			// whitespace after its last token.
			for(int k = sentStartTok; k <= sentEndTok; k++){
				tmp = tmp + tokens[k] + whites[k+1];
			}
			//replace full-width and special punctuation with plain ASCII
			tmp = tmp.replace("\u3002", ".");
			tmp = tmp.replace("\u2018", "'");
			tmp = tmp.replace("\u2019", "'");
			tmp = tmp.replace("\u201c", "\"");
			tmp = tmp.replace("\u201d", "\"");
			tmp = tmp.replace("\uff0c", ",");
			tmp = tmp.replace("\uff1b", ";");
			tmp = tmp.replace("\uff1a", ":");
			tmp = tmp.replace("\u00a0", " ");
			sentences[i] = tmp;
			sentStartTok = sentEndTok+1;
		}
		// If the joined sentences are shorter than the trimmed content, the rest is appended. For
		// example, with trimmed length 50 and sentence total 40, characters 40..49 after the
		// leading white space become one more entry. Replacements keep lengths equal, so nt still
		// lines up with content offsets.
		int ls = content.trim().length();
		ls += content.indexOf(content.trim());
		int nt = whites[0].length();
		for(int i = 0; i < sentences.length; i++){
			nt += sentences[i].length();
		}
		if(ls > nt){
			String[] scs = new String[sentences.length + 1];
			System.arraycopy(sentences, 0, scs, 0, Array.getLength(sentences));
			scs[sentences.length] = content.substring(nt, ls);
			sentences = scs;
		}
		return sentences;
	}
	/**
	 * Join detected sentences into chunks of more than 80 characters
	 * or up to a line end
	 * 
	 * @param content as a string
	 */
	public static String[] detectEnLarge(String content) {
		String[] result = null;
		if(content == null || "".equals(content)){
			
		}else{
			String[] tts = detectEn(content);
			List<String> tmparr = new ArrayList<String>();
			String strtemp = "";
			for(int j = 0; j < tts.length; j++){
				strtemp += tts[j];
				// Throws if detectEn returns an empty string.
				if(tts[j].substring(tts[j].length()-1, tts[j].length()).equals(SEGMENT_SEPARATOR)){
					tmparr.add(strtemp);
					strtemp = "";
				}else if(strtemp.length() > 80){
					tmparr.add(strtemp);
					strtemp = "";
				}else{
					continue;
				}
			}
			if(!strtemp.equals(""))
				tmparr.add(strtemp);
			result = tmparr.toArray(new String[tmparr.size()]);
		}
		return result;
	}
	/**
	 * Split long segments into sentence units and pair up short units
	 * 
	 * @param segs
	 */
	public static String[] getLargeSens(List<String> segs) {
		String[] result = null;
		if(segs == null || segs.size() <= 0){
			
		}else{
			List<String> largeSens = new ArrayList<String>();
			List<String> sentUnits = new ArrayList<String>();
			for(String seg : segs){
				if(seg.length() <= 220){
					largeSens.add(seg);
				}else{
					String[] ss = detectEn(seg);
					for(String s : ss){
						if(s.length() <= 185){
							sentUnits.add(s);
						}else{
							if(s.contains(",")){
								String[] us = s.split(",");
								for(String u : us){
									sentUnits.add(u);
								}
							}else{
								sentUnits.add(s);
							}
						}
					}
					String temp = "";
					int index = 0;
					for(String su : sentUnits){
						if(su.length() > 80){
							largeSens.add(temp + su);
							temp = "";
						}else if(index == sentUnits.size() - 1){
							largeSens.add(temp + su);
						}else{
							if("".equals(temp)){
								temp = su;
							}else{
								largeSens.add(temp + su);
								temp = "";
							}
						}
						index++;
					}
					sentUnits.clear();
				}
			}
			result = largeSens.toArray(new String[largeSens.size()]);
		}
		return result;
	}
	/**
	 * Split the content into segments, then split long segments into
	 * sentence units and pair up short units
	 * 
	 * @param content as a string
	 */
	public static String[] getLargeSens(String content) {
		String[] result = null;
		List<String> segs = getSegmentations(content);
		if(segs == null || segs.size() <= 0){
			
		}else{
			List<String> largeSens = new ArrayList<String>();
			List<String> sentUnits = new ArrayList<String>();
			for(String seg : segs){
				if(seg.length() <= 220){
					largeSens.add(seg);
				}else{
					String[] ss = detectEn(seg);
					for(String s : ss){
						if(s.length() <= 185){
							sentUnits.add(s);
						}else{
							if(s.contains(",")){
								String[] us = s.split(",");
								for(String u : us){
									sentUnits.add(u);
								}
							}else{
								sentUnits.add(s);
							}
						}
					}
					String temp = "";
					int index = 0;
					for(String su : sentUnits){
						if(su.length() > 80){
							largeSens.add(temp + su);
							temp = "";
						}else if(index == sentUnits.size() - 1){
							largeSens.add(temp + su);
						}else{
							if("".equals(temp)){
								temp = su;
							}else{
								largeSens.add(temp + su);
								temp = "";
							}
						}
						index++;
					}
					sentUnits.clear();
				}
			}
			result = largeSens.toArray(new String[largeSens.size()]);
		}
		return result;
	}
}
