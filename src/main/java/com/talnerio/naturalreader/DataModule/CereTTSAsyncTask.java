/*
 * Speaks the given text to a fixed eee.wav file under the SD path on a background thread, then
 * calls cettsFinish on the UI thread. The caller must call setTtsEn and set ttsPlayCallback before
 * execute. Exceptions are swallowed, so cettsFinish still fires after a failed speak.
 */
package com.talnerio.naturalreader.DataModule;

import android.os.AsyncTask;

import com.rensavio.cerevoice_eng.SWIGTYPE_p_CPRCEN_engine;
import com.rensavio.cerevoice_eng.cerevoice_eng;
import com.talnerio.naturalreader.Utils.Fileutils;

public class CereTTSAsyncTask extends AsyncTask<String, Integer, Integer> {

    public CTPCallback ttsPlayCallback;
    private SWIGTYPE_p_CPRCEN_engine m_eng;
    private int m_chan;
    private String m_txt;

    public void setTtsEn(SWIGTYPE_p_CPRCEN_engine eng, int chan_handle, String txt) {
        m_eng = eng;
        m_chan = chan_handle;
        m_txt = txt;
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {

            // The output name is fixed, so each run overwrites the file from the previous run.
            cerevoice_eng.CPRCEN_engine_speak_to_file(m_eng, m_txt, Fileutils.getSDPath() + "/eee.wav");
            // On cancel the channel is reset. A cancelled AsyncTask gets onCancelled instead of
            // onPostExecute, so cettsFinish is not called then.
            if (this.isCancelled()) {
                cerevoice_eng.CPRCEN_engine_channel_reset(m_eng, m_chan);

            }
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onPostExecute(Integer result) {
        ttsPlayCallback.cettsFinish();

    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected void onCancelled(Integer integer) {

    }

    @Override
    protected void onCancelled() {

    }

    public interface CTPCallback {
        void cettsStart();

        void cettsFinish();
    }

}
