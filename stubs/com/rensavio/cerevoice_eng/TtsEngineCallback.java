// Stand-in for the SWIG director class of the speech engine. The JNI has no director upcalls, so
// SetCallback registers the callback for an engine channel here, and
// cerevoice_eng.CPRCEN_engine_channel_speak hands it each audio buffer the channel returns.
package com.rensavio.cerevoice_eng;

import java.util.HashMap;
import java.util.Map;

public class TtsEngineCallback {
  private static final Map<String, TtsEngineCallback> callbacks = new HashMap<String, TtsEngineCallback>();

  public void Callback(SWIGTYPE_p_CPRC_abuf abuf) {
  }

  public void SetCallback(SWIGTYPE_p_CPRCEN_engine eng, int chan) {
    synchronized (callbacks) {
      callbacks.put(SWIGTYPE_p_CPRCEN_engine.getCPtr(eng) + ":" + chan, this);
    }
  }

  static void fire(long eng, int chan, SWIGTYPE_p_CPRC_abuf abuf) {
    TtsEngineCallback cb;
    synchronized (callbacks) {
      cb = callbacks.get(eng + ":" + chan);
    }
    if (cb != null && abuf != null)
      cb.Callback(abuf);
  }
}
