/*
 * Drives on-device text-to-speech playback of a list of sentences through a singleton that wraps
 * one TextToSpeech engine. setContex creates the engine and prefers the Google engine when it is
 * installed; setup finishes asynchronously in onInit, which reports to ttsinitCallback.
 * initSentences loads the list, and playWithIndex applies the global locale, voice and speed and
 * calls speak, which cleans the text and runs a TTSAsyncTask. That task's finish callback advances
 * currentIndex and plays the next sentence unless stop has set isStop. playNext and playPre move
 * the cursor, stop, and replay after a short delay.
 */
package com.talnerio.naturalreader.DataModule;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;

import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.Utils.NaturalReaderUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

public class TTSLocalManage  implements TextToSpeech.OnInitListener, Serializable {


    private static class SingletonHolder {
        static final TTSLocalManage INSTANCE = new TTSLocalManage();
    }

    public static TTSLocalManage sharedInstance() {
        return SingletonHolder.INSTANCE;
    }


    public TextToSpeech tts;

    public Activity context;

    /**
     * Cached result of getVoices; it is built on the first call only.
     */
    private List<Locale> voices;

    /**
     * Set by stop and cleared by playWithIndex; while it is true, a finished utterance doesn't
     * advance to the next sentence.
     */
    private Boolean isStop = false;

    private int MY_DATA_CHECK_CODE = 0;

    public LocalTTSListener.TTSinitListencerCallback ttSinitListencerCallback;


    public List<String> sentences = new ArrayList<>();



    /**
     * Cursor into sentences pointing at the one being spoken; it resets to 0 after the last
     * sentence finishes.
     */
    public Integer currentIndex = 0;


    private TTSLocalManage() {

    }

    /**
     * Must run before any call that uses tts, since it creates the engine; the engine is usable
     * only after onInit reports success.
     */
    public  void setContex(Activity cont) {
        context = cont;
        setTTS();
    }



    /**
     * Builds the locale list once and caches it. Below Lollipop it is a fixed list of eight
     * locales; otherwise it also fills Global.g_googlevoices with voices that need no network. An
     * empty result, or any exception such as tts not yet being created, falls back to the fixed
     * list.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public List<Locale> getVoices() {
        try {
            if (voices == null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    voices = new ArrayList<>();
                    voices.add(Locale.US);
                    voices.add(Locale.UK);
                    voices.add(Locale.GERMANY);
                    voices.add(Locale.FRENCH);
                    voices.add(Locale.ITALIAN);
                    voices.add(new Locale("pt", "PT"));
                    voices.add(new Locale("spa", "ESP"));
                    voices.add(new Locale("sv", "SE"));
                } else {
                    Locale[] locales_df = Locale.getAvailableLocales();
                    voices = new ArrayList<>();
                    Global.g_googlevoices = new ArrayList<>();

                    // keep only voices that work offline
                    List<Voice> tvoices = new ArrayList<Voice>(tts.getVoices());
                    for (int i = 0; i < tvoices.size(); i++) {
                        if (!tvoices.get(i).isNetworkConnectionRequired()) {
                            Global.g_googlevoices.add(tvoices.get(i));
                        }
                    }
                    for (Locale loc : locales_df) {
                        try {
                            int res = tts.isLanguageAvailable(loc);
                            // Only an exact LANG_COUNTRY_AVAILABLE answer counts; language-only
                            // (LANG_AVAILABLE) and variant-level (LANG_COUNTRY_VAR_AVAILABLE)
                            // results are skipped.
                            if (res == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                                voices.add(loc);
                            }
                        } catch (MissingResourceException ex) {
                        }
                    }


                }
            }

            if (voices.size() == 0) {
                voices = new ArrayList<>();
                voices.add(Locale.US);
                voices.add(Locale.UK);
                voices.add(Locale.GERMANY);
                voices.add(Locale.FRENCH);
                voices.add(Locale.ITALIAN);
                voices.add(new Locale("pt", "PT"));
                voices.add(new Locale("spa", "ESP"));
                voices.add(new Locale("sv", "SE"));
            }
            return voices;
        } catch (Exception ex) {
            voices = new ArrayList<>();
            voices.add(Locale.US);
            voices.add(Locale.UK);
            voices.add(Locale.GERMANY);
            voices.add(Locale.FRENCH);
            voices.add(Locale.ITALIAN);
            voices.add(new Locale("pt", "PT"));
            voices.add(new Locale("spa", "ESP"));
            voices.add(new Locale("sv", "SE"));
            return voices;
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }


    /**
     * Same steps as setTTS: creates a fresh engine with this object as its init listener.
     */
    public void activityResult(int requestCode, int resultCode, Intent data) {
        try {
            tts = new TextToSpeech(context, this);
            List<TextToSpeech.EngineInfo> enlist = tts.getEngines();
            boolean googleEngineFound = false;
            for (int i = 0; i < enlist.size(); i++) {
                if (enlist.get(i).name.equals("com.google.android.tts")) {
                    googleEngineFound = true;

                    Global.g_isGoogleEngineInstall = true;
                    break;
                }
            }
            if (googleEngineFound == true) {
                tts.setEngineByPackageName("com.google.android.tts");
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Global.g_isGoogleEngineInstall = true;
            }
        } catch (Exception ex) {

        }


    }

    /**
     * Creates the engine and switches to the Google engine package if it is among the installed
     * engines, also setting Global.g_isGoogleEngineInstall. Below Lollipop that flag is set to
     * true either way. Any exception is swallowed.
     */
    public void setTTS() {
        try {

            tts = new TextToSpeech(context, this);
            List<TextToSpeech.EngineInfo> enlist = tts.getEngines();
            boolean googleEngineFound = false;
            for (int i = 0; i < enlist.size(); i++) {
                if (enlist.get(i).name.equals("com.google.android.tts")) {
                    googleEngineFound = true;

                    Global.g_isGoogleEngineInstall = true;
                    break;
                }
            }
            if (googleEngineFound == true) {
                tts.setEngineByPackageName("com.google.android.tts");
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Global.g_isGoogleEngineInstall = true;
            }


        } catch (Exception ex) {

        }
    }

    public void shutdown() {
        if (tts != null) {
            tts.shutdown();
        }
    }



    /**
     * Drops the list reference; initSentences must run before playback indexes sentences again.
     */
    public void clearsentences() {
        sentences = null;
    }





    /**
     * Called by the engine when setup ends, so ttsinitCallback must be set by then. A status other
     * than SUCCESS or ERROR fires neither callback.
     */
    @Override
    public void onInit(int status) {

        if (status == TextToSpeech.SUCCESS) {
                Log.i("TTS_TEST", "tts engine initialized");

                List<TextToSpeech.EngineInfo> enlist = tts.getEngines();
                boolean googleEngineFound = false;
                for (int i = 0; i < enlist.size(); i++) {
                    if (enlist.get(i).name.equals("com.google.android.tts")) {
                        googleEngineFound = true;

                        Global.g_isGoogleEngineInstall = true;
                        break;
                    }
                }

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    Global.g_isGoogleEngineInstall = true;
                }

                ttsinitCallback.setupsuccess();


        } else if(status == TextToSpeech.ERROR) {

            ttsinitCallback.setupfail();
        }
    }



    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setVoiceAndRate(Locale loc, Integer rate){
        tts.setLanguage(loc);
        // Global.getspeed turns the integer rate into an engine speech rate.
        tts.setSpeechRate(Global.getspeed(rate));
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setVoiceAndRate(Voice loc, Integer rate) {
        tts.setVoice(loc);
        tts.setSpeechRate(Global.getspeed(rate));
    }


    private  Object   readResolve()   {
        return sharedInstance();
    }

    /**
     * Turns brackets, angle brackets, hyphens, em dashes, straight double quotes and CRLF into
     * spaces, removes curly double quotes and turns curly single quotes into apostrophes, then
     * applies NaturalReaderUtil.getPEreplaceStr. Example: "(Hello) “world”" becomes " Hello
     * world" before that last step.
     */
    private String replacetxt(String txt) {

        String tempt = txt;

        tempt = tempt.replace("-", " ");
        tempt = tempt.replace("[", " ");
        tempt = tempt.replace("]", " ");
        tempt = tempt.replace("{", " ");
        tempt = tempt.replace("}", " ");
        tempt = tempt.replace("(", " ");
        tempt = tempt.replace(")", " ");
        tempt = tempt.replace("<", " ");
        tempt = tempt.replace(">", " ");
        tempt = tempt.replace("\"", " ");
        tempt = tempt.replace("“","");
        tempt = tempt.replace("”","");
        tempt = tempt.replace("\u201c","");
        tempt = tempt.replace("‘","'");
        tempt = tempt.replace("’","'");
        tempt = tempt.replace(" \u00A0"," ");
        tempt = tempt.replace("—", " ");

        tempt = tempt.replace("\r\n", " ");
        tempt = tempt.replace("-\r\n", "");

        tempt = NaturalReaderUtil.getPEreplaceStr(tempt);



        return tempt;
    }

    public  void speak(String text) {
        String replacestr = replacetxt(text);
        try {
            // Counts the cleaned characters, so "(Hi)" adds 4 for " Hi "; a failure here doesn't
            // stop speech.
            Global.g_nowLimitCharnums +=  replacestr.length();
        } catch (Exception ex) {

        }



        Log.d("tts speak","hello mmmm");
        // A fresh task per sentence; its setTts installs a new listener on the shared engine,
        // replacing the one from the previous sentence.
        TTSAsyncTask ttsTask = new TTSAsyncTask();
        ttsTask.setTts(tts);
        ttsTask.ttsPlayCallback = new TTSAsyncTask.TTSPlayCallback() {
            @Override
            public void ttsStart() {
                ttsManageCallback.ttsStartWithIndex(currentIndex);
            }

            @Override
            public void ttsFinish() {
                // Example with 3 sentences: finishing index 1 plays index 2; finishing index 2
                // fires ttsAllFinish and resets the cursor to 0.
                if (isStop == false) {
                    ttsManageCallback.ttsFinishWithIndex(currentIndex);

                    Integer nxt = currentIndex +1;
                    if (nxt < sentences.size()) {
                        currentIndex = nxt;
                        playWithIndex(currentIndex);
                    } else {
                        ttsManageCallback.ttsAllFinish();
                        currentIndex = 0;
                    }
                }
            }
        };
        ttsTask.execute(replacestr);
    }


    public interface TTSinitCallback {
        public void setupsuccess();
        public void setupfail();
        public void ttsneedinstall();
    }
    public TTSinitCallback ttsinitCallback;




    public interface TTSManageCallback {
        public void ttsFinishWithIndex(Integer index);
        public void ttsStartWithIndex(Integer index);
        public void ttsAllFinish();
    }
    /**
     * Must be set before playback starts, because the start and finish handlers call it directly.
     */
    public TTSManageCallback ttsManageCallback;


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void playWithIndex(final Integer index) {

        // An out-of-range index is ignored and fires no callback. Clearing isStop here turns
        // chaining back on after a stop.
        if (index < sentences.size()) {
                currentIndex = index;

                isStop = false;
                String sText = sentences.get(index);

                tts.setLanguage(Global.g_locale);

                // Set after the locale, so a chosen voice is the last setting applied.
                if (Global.g_voice != null){
                    tts.setVoice(Global.g_voice);
                }
                tts.setSpeechRate(Global.getspeed(Global.g_speed));

                speak(sText);
        }



    }

    public void pause(){

    }

    public void resume(){

    }

    public void stop(){
        // Acts only while the engine is speaking; when it is idle, isStop stays as it was.
        if(tts.isSpeaking()) {
            isStop = true;
            tts.stop();
        }
    }


    public  void playNext(){
        Integer nxrInt = currentIndex+1;
        if (nxrInt <sentences.size()) {
            currentIndex = nxrInt;
            stop();
            // new Handler() binds to the calling thread's Looper, so this must be called on a
            // thread that has one; the replay runs 100 ms after stop returns.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    playWithIndex(currentIndex);
                }
            }, 100);
        }
    }

    public void playPre() {
        // At index 0, preInt is -1 and nothing happens.
        Integer preInt = currentIndex -1;
        if (preInt >= 0) {
            currentIndex = preInt;
            stop();
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    playWithIndex(currentIndex);
                }
            }, 100);
        }
    }

    public  void  initSentences(List<String> getsentences){
        // Stopping first sets isStop, so the old utterance's finish can't advance into the new
        // list; a null list becomes an empty one.
        stop();
        sentences = getsentences;

        if (sentences == null) {
            sentences = new ArrayList<String>();
        }
        currentIndex = 0;
    }




}
