/*
 * Forwards text-to-speech utterance start and completion events to the callback in
 * localTTSCallback and ignores errors. The field must be set before speech starts, because onStart
 * and onDone call it without a null check.
 */
package com.talnerio.naturalreader.DataModule;

import android.speech.tts.UtteranceProgressListener;

public class LocalTTSListener extends UtteranceProgressListener {
    public TTSPlayListenerCallback localTTSCallback;

    @Override
    public void onDone(final String utteranceId) {
        localTTSCallback.ttsFinish();
    }

    @Override
    public void onError(final String utteranceId) {
    }

    @Override
    public void onStart(final String utteranceId) {
        localTTSCallback.ttsStart();
    }

    public static interface TTSPlayListenerCallback{
        void ttsFinish();
        void ttsStart();
    }

    public static interface TTSinitListencerCallback{
        void success();
        void failed();
    }
}
