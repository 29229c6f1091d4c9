/*
 * Speaks text on a shared TextToSpeech engine from an AsyncTask background thread and passes the
 * engine's utterance start and finish events on to ttsPlayCallback. setTts must run before
 * execute, because it stores the engine and installs a LocalTTSListener on it, replacing any
 * listener set earlier.
 */
package com.talnerio.naturalreader.DataModule;

import android.os.AsyncTask;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;

public class TTSAsyncTask extends AsyncTask<String, Integer, Integer> {

    public TextToSpeech tts;
    public LocalTTSListener localListener;
    /**
     * ttsPlayCallback must be assigned before speech starts, since the forwarding listener calls
     * it directly.
     */
    public void setTts(TextToSpeech tempTts) {
        tts = tempTts;
        localListener = new LocalTTSListener();
        localListener.localTTSCallback = new LocalTTSListener.TTSPlayListenerCallback() {
            @Override
            public void ttsStart() {
                ttsPlayCallback.ttsStart();
            }

            @Override
            public void ttsFinish() {
                ttsPlayCallback.ttsFinish();
            }
        };
        tts.setOnUtteranceProgressListener(localListener);
    }

    @Override
    protected void onPreExecute() {

    }


    @Override
    protected Integer doInBackground(String... strings) {
        // QUEUE_FLUSH makes each string replace whatever the engine still has queued, so when
        // several strings are passed, later ones displace earlier ones; all share the utterance id
        // "UniqueID".
        for (String speakText : strings) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,"UniqueID");
            tts.speak(speakText, TextToSpeech.QUEUE_FLUSH, params);

        }

        return null;
    }

    @Override
    protected void onPostExecute(Integer result) {


    }

    public interface TTSPlayCallback {
        public void ttsStart();
        public void ttsFinish();
    }

    public TTSPlayCallback ttsPlayCallback;

    /**
     * Queues text behind current speech with QUEUE_ADD and uses the text itself as the utterance
     * id.
     */
    private void doSpeak(String txt) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,txt);
        tts.speak(txt, TextToSpeech.QUEUE_ADD, params);
    }


    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    @Override
    protected void onCancelled(Integer o) {

    }

    @Override
    protected void onCancelled() {
    }
}
