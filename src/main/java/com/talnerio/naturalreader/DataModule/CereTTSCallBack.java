/*
 * Receives each audio buffer the CereVoice engine produces. It walks the buffer's transcription
 * entries, logging phonemes, words, markers and errors. Words go to the optional cettswordcallback
 * as start and duration, and a marker named "here" signals synthesisfinish. After that, unless
 * stopped, it copies the buffer's samples into a short array and writes them to the AudioTrack.
 */
package com.talnerio.naturalreader.DataModule;

import android.media.AudioTrack;
import android.util.Log;

import com.rensavio.cerevoice_eng.CPRC_ABUF_TRANS_TYPE;
import com.rensavio.cerevoice_eng.SWIGTYPE_p_CPRC_abuf;
import com.rensavio.cerevoice_eng.SWIGTYPE_p_CPRC_abuf_trans;
import com.rensavio.cerevoice_eng.TtsEngineCallback;
import com.rensavio.cerevoice_eng.cerevoice_eng;

public class CereTTSCallBack extends TtsEngineCallback {
    /**
     * When true, audio samples are dropped but word and marker callbacks still fire.
     */
    public boolean isStop = false;
    private AudioTrack audioTrack;
    private static final String TAG = "cerettsCallback";

    public CereTTSCallBack(AudioTrack track,cettswordcallback wordCallback) {
        audioTrack = track;
        // wordCallback may be null; each use checks it first.
        mcb=wordCallback;
    }
    private cettswordcallback mcb;

    @Override
    public void Callback(SWIGTYPE_p_CPRC_abuf abuf) {
        short[] outBuffer;
        Log.i(TAG, "Firing engine callback");
        for (int i = 0; i < cerevoice_eng.CPRC_abuf_trans_sz(abuf); i++) {
            SWIGTYPE_p_CPRC_abuf_trans trans = cerevoice_eng.CPRC_abuf_get_trans(abuf, i);

            CPRC_ABUF_TRANS_TYPE transType = cerevoice_eng.CPRC_abuf_trans_type(trans);
            float start = cerevoice_eng.CPRC_abuf_trans_start(trans);
            float end = cerevoice_eng.CPRC_abuf_trans_end(trans);
            String name = cerevoice_eng.CPRC_abuf_trans_name(trans);

            if (transType == CPRC_ABUF_TRANS_TYPE.CPRC_ABUF_TRANS_PHONE) {
                Log.i(TAG, String.format("phoneme: %.3f %.3f %s\n", start, end, name));
            } else if (transType == CPRC_ABUF_TRANS_TYPE.CPRC_ABUF_TRANS_WORD) {
                Log.i(TAG, String.format("word: %.3f %.3f %s\n", start, end, name));
                if (mcb!=null)
                {
                    // Passes duration, not end time. An entry from 1.20 to 1.55 reports offset
                    // 1.20, size 0.35.
                    mcb.word(start, end-start, name);
                }
            } else if (transType == CPRC_ABUF_TRANS_TYPE.CPRC_ABUF_TRANS_MARK) {
                Log.i(TAG, String.format("marker: %.3f %.3f %s\n", start, end, name));
                // Only a marker named exactly "here" triggers synthesisfinish. Other markers are
                // only logged.
                if (name.equals("here")&&mcb!=null)
                {
                    mcb.synthesisfinish();
                }
            } else if (transType == CPRC_ABUF_TRANS_TYPE.CPRC_ABUF_TRANS_ERROR) {
                Log.i(TAG, String.format("could not retrieve transcription at '%d'", i));
            }
        }
        if(!isStop) {
            // The array is sized to the buffer's sample count and filled one sample at a time from
            // the engine.
            outBuffer = new short[cerevoice_eng.CPRC_abuf_wav_sz(abuf)];
            for (int i = 0; i < cerevoice_eng.CPRC_abuf_wav_sz(abuf); i++) {
                outBuffer[i] = cerevoice_eng.CPRC_abuf_wav(abuf, i);


            }
            audioTrack.write(outBuffer, 0, outBuffer.length);
        }
    }
    /**
     * Toggling this mutes or resumes output on the next buffer without stopping synthesis.
     */
    public void setAudioStop(boolean stop)
    {
        isStop=stop;
    }

    public interface cettswordcallback {
        void synthesisfinish();

        public void word(float off, float size,String wordname);
    }

}
