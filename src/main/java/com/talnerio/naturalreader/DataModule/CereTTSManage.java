/*
 * Wraps a native speech engine in a lazily created singleton that speaks a list of sentences one
 * at a time through a 16-bit mono AudioTrack. Construction loads the native library and runs init,
 * which creates the engine, loads a voice and license from external storage, opens a channel and
 * attaches a CereTTSCallBack that writes audio to the track and reports word events. Callers set
 * sentences with initSentences and a rate with setVoiceAndRate, then call playWithIndex. SpeakTxt
 * wraps each sentence in SSML and runs it on a CereTTSAsyncTask, whose finish callback advances
 * currentIndex and plays the next sentence until the list ends. Stop, playNext and playPre share
 * isStop and currentIndex to interrupt and reposition that chain, and listeners follow progress
 * through CereTTSPlayCallback.
 */
package com.talnerio.naturalreader.DataModule;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.rensavio.cerevoice_eng.CPRC_VOICE_LOAD_TYPE;
import com.rensavio.cerevoice_eng.SWIGTYPE_p_CPRCEN_engine;
import com.rensavio.cerevoice_eng.cerevoice_eng;
import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.Utils.NaturalReaderUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class CereTTSManage {

	/**
	 * Sample rate last applied to the AudioTrack; init resets it to 0 so the check after loading
	 * always retunes playback to the voice's rate.
	 */
	protected int srate;
	protected SWIGTYPE_p_CPRCEN_engine eng;
	/**
	 * Handle of the channel opened on eng; 0 means opening failed.
	 */
	protected int chan_handle;
	AudioTrack audioTrack;
	protected CereTTSCallBack callback;
	private final String testStr = "<?xml version=\"1.0\"?>\n"
			+ "<speak version=\"1.0\" xmlns=\"http://www.w3.org/2001/10/synthesis\"\n"
			+ "         xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
			+ "         xsi:schemaLocation=\"http://www.w3.org/2001/10/synthesis\n"
			+ "                   http://www.w3.org/TR/speech-synthesis/synthesis.xsd\"\n"
			+ "         xml:lang=\"en-US\">"
			+ "  <prosody rate=\"+200%\">Welcome to NaturalReader mobile text-to-speech app!</prosody>\n"
			+ "</speak>";
	/**
	 * Ends inside the open rate attribute, so setVoiceAndRate must append the speed and a closing
	 * quote before this prefix forms valid SSML.
	 */
	private final String XMLTagStart = "<?xml version=\"1.0\"?>\n"
			+ "<speak version=\"1.0\" xmlns=\"http://www.w3.org/2001/10/synthesis\"\n"
			+ "         xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
			+ "         xsi:schemaLocation=\"http://www.w3.org/2001/10/synthesis\n"
			+ "                   http://www.w3.org/TR/speech-synthesis/synthesis.xsd\"\n"
			+ "         xml:lang=\"en-US\">" + "  <prosody rate=\"";
	private final String XMLTagEnd = "</prosody>" + "<mark name=\"here\"/>"
			+ "</speak>";

	/**
	 * Built by setVoiceAndRate; it must have been called before SpeakTxt so each request gets its
	 * opening tags.
	 */
	private String XMLrateStr;

	private String g_txt;

	private final String TAG = "CereTTSSDK";

	CereTTSAsyncTask ttsAsyncTask;
	/**
	 * Set by Stop and cleared by playWithIndex; the task's finish callback checks it so a stopped
	 * sentence does not advance the chain.
	 */
	private Boolean isStop = false;
	private CereTTSPlayCallback mctscallback;

	/**
	 * Frees the native engine if one was created; the AudioTrack and channel handle are left as
	 * they are.
	 */
	public void shutdown() {
		if (eng != null) {
			cerevoice_eng.CPRCEN_engine_delete(eng);

		}
	}

	/**
	 * The holder class is initialised on the first sharedInstance call, so the instance and its
	 * native setup are created once, lazily.
	 */
	private static class SingletonHolder {
		static final CereTTSManage INSTANCE = new CereTTSManage();
	}

	public static CereTTSManage sharedInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * The native library must be loaded before init calls any cerevoice_eng method.
	 */
	private CereTTSManage() {
		System.loadLibrary("cerevoice_eng");

		init();

	}

	/**
	 * True once voice and license have loaded; while false, SpeakTxt reruns init before speaking.
	 */
	public boolean loadvoiceflag = false;
	public boolean flag_dianji = false;

	public boolean getTTSstate() {
		return isStop;
	}

	public void setTTSCallback(CereTTSPlayCallback tscallback) {
		mctscallback = tscallback;
	}

	/**
	 * The constructor runs init before any listener can be set, so load and channel errors reach
	 * onError only when init runs again through initEng or SpeakTxt.
	 */
	public void init() {
		int BUFF_SIZE = AudioTrack.getMinBufferSize(16000,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		// The buffer is sized for 16000 Hz; the playback rate is later switched to whatever the
		// loaded voice reports.
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, BUFF_SIZE,
				AudioTrack.MODE_STREAM);

		eng = cerevoice_eng.CPRCEN_engine_new();
		// Resetting to 0 forces the rate check below to restart the track at the voice's rate on
		// every successful init.
		srate = 0;
		loadvoiceflag = loadVoice("license.lic", "william.voice");
		if (!loadvoiceflag) {// can't load voice
			if (mctscallback != null)
				mctscallback.onError("can't load voice");
			return;
		}

		chan_handle = cerevoice_eng.CPRCEN_engine_open_default_channel(eng);
		if (chan_handle == 0) {
			if (mctscallback != null)
				mctscallback.onError("audio channel error");
			return; // exit with an error (and no de-allocation) because have
					// no channel
		}
		// The callback gets the track to write synthesized audio and tsb to forward word and
		// synthesis-finish events.
		callback = new CereTTSCallBack(audioTrack, tsb);
		callback.SetCallback(eng, chan_handle);

		// If the voice reported "22050", the track would be stopped, flushed, set to 22050 Hz and
		// restarted, and srate would become 22050.
		int sr = Integer.parseInt(cerevoice_eng.CPRCEN_channel_get_voice_info(
				eng, chan_handle, "SAMPLE_RATE"));

		if (srate != sr) {
			audioTrack.stop();
			audioTrack.flush();
			audioTrack.setPlaybackRate(sr);
			audioTrack.play();
			srate = sr;

		}

	}

	/**
	 * Restarts the track at srate, discarding any queued audio.
	 */
	private void initaudio() {
		audioTrack.stop();
		audioTrack.flush();
		audioTrack.setPlaybackRate(srate);
		audioTrack.play();
	}

	/**
	 * Looks for the voice under <external>/naturalreader/voice and the license under
	 * <external>/naturalreader/temp. Each missing or unreadable file raises its own onError, so
	 * both can be reported in one call; returns true only when both are readable files and the
	 * engine load returns nonzero.
	 */
	public boolean loadVoice(String license_fn, String voice_fn) {

		boolean bContinue = true;

		File vFile = new File(Environment.getExternalStorageDirectory()
				+ "/naturalreader/voice", voice_fn);
		File lFile = new File(Environment.getExternalStorageDirectory()
				+ "/naturalreader/temp", license_fn);
		// Voice or license file does not exist
		if (!vFile.isFile()) {
			if (mctscallback != null)
				mctscallback.onError("can't load voice");
		}

		if (!lFile.isFile()) {
			if (mctscallback != null)
				mctscallback.onError("can't load license");
		}
		if (bContinue && (!vFile.isFile() || !lFile.isFile())) {

			bContinue = false;
		}
		if (bContinue) {

			// Readability is checked only after both files were found to exist.
			if (!vFile.canRead()) {

				if (mctscallback != null)
					mctscallback.onError("can't read voice");
			}
			if (!lFile.canRead()) {

				if (mctscallback != null)
					mctscallback.onError("can't read license");
			}

			if (!vFile.canRead() || !lFile.canRead()) {
				bContinue = false;
			}
		}

		if (bContinue) {
			int iRet = cerevoice_eng.CPRCEN_engine_load_voice(eng,
					lFile.getAbsolutePath(), "", vFile.getAbsolutePath(),
					CPRC_VOICE_LOAD_TYPE.CPRC_VOICE_LOAD_EMB);
			bContinue = (iRet != 0);
		}

		if (bContinue == false) {
			return false;
		}

		return true;
	}

	/**
	 * Sets isStop first so a finish callback arriving meanwhile does not advance. Before any
	 * SpeakTxt, ttsAsyncTask is null; the resulting exception is caught by the outer catch after
	 * the track has already been stopped.
	 */
	public void Stop() {

		isStop = true;
		try {
			audioTrack.stop();
			callback.setAudioStop(true);
			ttsAsyncTask.cancel(true);

			try {
				// Blocks the calling thread for 200 ms after the task is cancelled.
				Thread.sleep(200);
			} catch (InterruptedException e) {
			
				e.printStackTrace();
			}

		} catch (Exception e) {

		}
	}

	/**
	 * Only pauses output; the engine and channel stay open.
	 */
	public void ReleaseEng() {

		audioTrack.stop();

	}

	public void initEng() {
		init();
	}

	/**
	 * Returns true once the task is started, not when speech ends; completion arrives through
	 * cettsFinish.
	 */
	public boolean SpeakTxt(String txtIn) {

		if (!loadvoiceflag) {
			init();
		}
		// A failed init leaves no callback, so nothing can be spoken.
		if (callback == null) {
			return false;
		}
		// Angle brackets, quotes and brackets become spaces, so the text cannot open or close tags
		// inside the SSML wrapper.
		txtIn = replacetxt(txtIn);
		txtIn = txtIn.replace("\uFEFF", "");
		try {
			Global.g_nowLimitCharnums += txtIn.length();
		} catch (Exception e1) {

		}

		if (mctscallback != null) {
			mctscallback.ttsStartWithIndex(currentIndex);
		}
		try {
			// Encodes as ISO-8859-1 and decodes as UTF-8: characters outside Latin-1 become '?',
			// and byte runs that are not valid UTF-8 decode to U+FFFD, which is removed below.
			txtIn = new String(txtIn.getBytes("iso-8859-1"), "utf-8");
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}
		try {
			// Drops one leading '?', such as one produced by that conversion; for empty text
			// substring throws and the catch skips this step.
			String headCharString = txtIn.substring(0, 1);
			if (headCharString.equals("?")) {
				txtIn = txtIn.substring(1, txtIn.length());
			}
		} catch (Exception e1) {

		}
		txtIn = txtIn.replace("\ufffd", "");
		g_txt = XMLrateStr + txtIn + XMLTagEnd;
		ttsAsyncTask = new CereTTSAsyncTask();
		ttsAsyncTask.setTtsEn(eng, chan_handle, g_txt);
		callback.setAudioStop(false);
		audioTrack.play();
		ttsAsyncTask.ttsPlayCallback = new CereTTSAsyncTask.CTPCallback() {

			@Override
			public void cettsStart() {

			}

			@Override
			public void cettsFinish() {
				// After Stop, the finished sentence neither reports its finish nor starts the
				// next.
				if (isStop) {
					return;
				}
				if (mctscallback != null) {
					mctscallback.ttsFinishWithIndex(currentIndex);
				}
				// With three sentences and currentIndex 2, index 3 is not below 3, so ttsAllFinish
				// fires and currentIndex returns to 0.
				Integer index = currentIndex + 1;
				if (index < sentences.size()) {
					currentIndex = index;
					playWithIndex(currentIndex);
				} else {
					if (mctscallback != null) {
						mctscallback.ttsAllFinish();
					}
					currentIndex = 0;
				}
			}

		};
		// The engine, channel and SSML were given through setTtsEn; the cleaned plain text goes to
		// execute.
		ttsAsyncTask.execute(txtIn);
		return true;
	}

	private void speakstop() {
		cerevoice_eng.CPRCEN_engine_channel_reset(eng, chan_handle);
	}

	/**
	 * Only the rate changes: if Global.getspeed returned 1.5, the prefix would end with
	 * rate="1.5">.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void setVoiceAndRate(Integer rate) {

		Float speed = Global.getspeed(rate);
		XMLrateStr = XMLTagStart + speed.toString() + "\">";
	}

	/**
	 * Hyphens, brackets, angle brackets, straight double quotes and ideographic full stops become
	 * spaces; curly double quotes and em dashes are removed; curly single quotes become
	 * apostrophes; CRLF becomes a space; NaturalReaderUtil.getPEreplaceStr then runs on the
	 * result.
	 */
	private String replacetxt(String text) {
		text = text.replace("-", " ");
		text = text.replace("[", " ");
		text = text.replace("]", " ");
		text = text.replace("{", " ");
		text = text.replace("}", " ");
		text = text.replace("(", " ");
		text = text.replace(")", " ");
		text = text.replace("<", " ");
		text = text.replace(">", " ");
		text = text.replace("\"", " ");
		text = text.replace("\u201c", "");
		text = text.replace("\u201d", "");
		text = text.replace("\u2014", "");
		text = text.replace("\u2018", "'");
		text = text.replace("\u2019", "'");
		text = text.replace("\u3002", " ");
		text = text.replace(" \u00a0", " ");
		text = text.replace("\r\n", " ");
		text = text.replace("-\r\n", "");
		text = NaturalReaderUtil.getPEreplaceStr(text);
		return text;
	}

	/**
	 * Forwards the engine's word timing to the listener; synthesisfinish reports whatever
	 * currentIndex is when the event arrives.
	 */
	CereTTSCallBack.cettswordcallback tsb = new CereTTSCallBack.cettswordcallback() {

		@Override
		public void word(float wordStart, float word_len, String word_name) {
			if (mctscallback != null)
				mctscallback.onWord(wordStart, word_len, word_name);
		}

		@Override
		public void synthesisfinish() {
			if (mctscallback != null)
				mctscallback.synthesisfinish(currentIndex);

		}

	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (mctscallback != null) {
				}

				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}
	};

	Runnable StopRun = new Runnable() {

		@Override
		public void run() {
			speakstop();

		}
	};

	/**
	 * The list and currentIndex are read and advanced by the finish callback, playNext and playPre
	 * alike.
	 */
	public List<String> sentences = new ArrayList<String>();
	public Integer currentIndex = 0;

	/**
	 * Keeps the caller's list itself; a null list becomes empty so the size checks elsewhere hold.
	 */
	public void initSentences(List<String> sentences) {
		this.sentences = sentences;
		if (this.sentences == null) {
			this.sentences = new ArrayList<String>();
		}
		currentIndex = 0;
	}

	/**
	 * Indexes at or past the end are ignored; a negative index passes the check and throws in get.
	 */
	public void playWithIndex(Integer i) {
		if (i < sentences.size()) {
			currentIndex = i;
			isStop = false;
			String txt = sentences.get(i);

			SpeakTxt(txt);
		}
	}

	/**
	 * At the last sentence nothing happens. Otherwise the Handler created here needs a Looper on
	 * the calling thread, and playWithIndex runs 800 ms later on that thread.
	 */
	public void playNext() {
		Integer i = currentIndex + 1;
		if (i < sentences.size()) {
			currentIndex = i;

			Stop();

			new Handler().postDelayed(new Runnable() {
				public void run() {

					// Reads currentIndex when the delay ends, so two quick playNext calls each
					// play the newest index.
					playWithIndex(currentIndex);
				}
			}, 800);
		}
	}

	public void playPre() {
		Integer i = currentIndex - 1;
		if (i >= 0) {
			currentIndex = i;
			Stop();

			new Handler().postDelayed(new Runnable() {
				public void run() {

					playWithIndex(currentIndex);
				}
			}, 800);
		}
	}

	/**
	 * Speaks on the calling thread through CPRCEN_engine_channel_speak without the ISO-8859-1
	 * conversion, then advances through playWithIndex, so every later sentence goes through the
	 * asynchronous SpeakTxt.
	 */
	public boolean SpeakTxtBak(String txtIn) {
		txtIn = replacetxt(txtIn);
		try {
			Global.g_nowLimitCharnums += txtIn.length();
		} catch (Exception e1) {

		}

		if (mctscallback != null) {
			mctscallback.ttsStartWithIndex(currentIndex);
		}

		Global.g_intext = txtIn;
		String a_txtIn = XMLrateStr + txtIn + XMLTagEnd;
		g_txt = a_txtIn;
		audioTrack.play();
		cerevoice_eng.CPRCEN_engine_channel_speak(eng, chan_handle, a_txtIn,
				a_txtIn.length(), 1);
		if (isStop) {
			return false;
		}
		if (mctscallback != null) {
			mctscallback.ttsFinishWithIndex(currentIndex);
		}
		Integer index = currentIndex + 1;
		if (index < sentences.size()) {
			currentIndex = index;
			playWithIndex(currentIndex);
		} else {
			if (mctscallback != null) {
				mctscallback.ttsAllFinish();
			}
			currentIndex = 0;
		}
		return true;
	}

	/**
	 * onError receives the messages from init and loadVoice; onWord and synthesisfinish come from
	 * the engine callback; start and finish are reported per sentence index, and ttsAllFinish
	 * after the last one.
	 */
	public interface CereTTSPlayCallback {
		void onWord(float wordStart, float word_len, String word_name);

		void onError(String text);

		void synthesisfinish(Integer index);

		void ttsAllFinish();

		void ttsFinishWithIndex(Integer index);

		void ttsStartWithIndex(Integer index);
	}
}
