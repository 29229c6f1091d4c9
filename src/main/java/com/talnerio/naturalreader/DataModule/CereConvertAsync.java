/*
 * Renders a page's text to a wav file with the CereVoice engine in the background and reports
 * through CCPCallback. Before execute, the caller must set ttsPlayCallback and call setTtsEn.
 * Start is reported on the UI thread, then the speak call writes a new file under
 * naturalreader/wav. PageAudioInfo.convertstatus carries state between the steps: 0 while
 * converting, -1 after an exception, 2 when done, with mp3address set to the file.
 */
package com.talnerio.naturalreader.DataModule;

import android.os.AsyncTask;

import com.rensavio.cerevoice_eng.SWIGTYPE_p_CPRCEN_engine;
import com.rensavio.cerevoice_eng.cerevoice_eng;
import com.talnerio.naturalreader.Utils.Fileutils;

import java.util.UUID;

public class CereConvertAsync extends AsyncTask<String, Integer, Integer> {

    public CCPCallback ttsPlayCallback;
    private SWIGTYPE_p_CPRCEN_engine m_eng;
    private String m_txt;
    private PageAudioInfo m_pai;
    private String m_path;

    public void setTtsEn(SWIGTYPE_p_CPRCEN_engine eng, String txt, PageAudioInfo pai) {
        m_eng = eng;
        m_txt = txt;
        m_pai = pai;
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {
            // A random UUID name lets conversions run side by side without overwriting each
            // other's output.
            m_path = Fileutils.getSDPath() + "/naturalreader/wav/" + UUID.randomUUID().toString() + ".wav";
            m_pai.convertstatus = 0;
            cerevoice_eng.CPRCEN_engine_speak_to_file(m_eng, m_txt, m_path);
            if (this.isCancelled()) {
            }
        } catch (Exception e) {
            m_pai.convertstatus = -1;
            // This error callback runs on the background thread, not the UI thread like the start
            // and finish callbacks.
            ttsPlayCallback.cereConvertError(m_pai);
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        ttsPlayCallback.cereConvertStart(m_pai);
    }

    @Override
    protected void onPostExecute(Integer result) {
        // onPostExecute runs even after an error, which cereConvertError has already reported.
        if (m_pai.convertstatus == -1)
            return;
        // Status 2 and the file path are set only when no exception marked -1.
        m_pai.convertstatus = 2;
        m_pai.mp3address = m_path;
        ttsPlayCallback.cereConvertFinish(m_pai,m_path);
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

    public interface CCPCallback {
        void cereConvertStart(PageAudioInfo pai);

        void cereConvertFinish(PageAudioInfo pai, String path);

        void cereConvertError(PageAudioInfo pai);
    }

}
