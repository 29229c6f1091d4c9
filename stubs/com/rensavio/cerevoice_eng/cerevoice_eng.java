// Stand-in for the SWIG wrapper of the speech engine: the functions the app calls, each delegating
// to the matching native in cerevoice_engJNI.
package com.rensavio.cerevoice_eng;

public class cerevoice_eng {
  public static SWIGTYPE_p_CPRCEN_engine CPRCEN_engine_new() {
    long cPtr = cerevoice_engJNI.CPRCEN_engine_new();
    return (cPtr == 0) ? null : new SWIGTYPE_p_CPRCEN_engine(cPtr, false);
  }

  public static void CPRCEN_engine_delete(SWIGTYPE_p_CPRCEN_engine eng) {
    cerevoice_engJNI.CPRCEN_engine_delete(SWIGTYPE_p_CPRCEN_engine.getCPtr(eng));
  }

  public static int CPRCEN_engine_load_voice(SWIGTYPE_p_CPRCEN_engine eng, String license, String root_certificate, String voicef, CPRC_VOICE_LOAD_TYPE load_type) {
    return cerevoice_engJNI.CPRCEN_engine_load_voice(SWIGTYPE_p_CPRCEN_engine.getCPtr(eng), license, root_certificate, voicef, load_type.swigValue());
  }

  public static int CPRCEN_engine_open_default_channel(SWIGTYPE_p_CPRCEN_engine eng) {
    return cerevoice_engJNI.CPRCEN_engine_open_default_channel(SWIGTYPE_p_CPRCEN_engine.getCPtr(eng));
  }

  public static String CPRCEN_channel_get_voice_info(SWIGTYPE_p_CPRCEN_engine eng, int chan, String key) {
    return cerevoice_engJNI.CPRCEN_channel_get_voice_info(SWIGTYPE_p_CPRCEN_engine.getCPtr(eng), chan, key);
  }

  public static int CPRCEN_engine_speak_to_file(SWIGTYPE_p_CPRCEN_engine eng, String text, String fname) {
    return cerevoice_engJNI.CPRCEN_engine_speak_to_file(SWIGTYPE_p_CPRCEN_engine.getCPtr(eng), text, fname);
  }

  public static int CPRCEN_engine_channel_reset(SWIGTYPE_p_CPRCEN_engine eng, int chan) {
    return cerevoice_engJNI.CPRCEN_engine_channel_reset(SWIGTYPE_p_CPRCEN_engine.getCPtr(eng), chan);
  }

  public static SWIGTYPE_p_CPRC_abuf CPRCEN_engine_channel_speak(SWIGTYPE_p_CPRCEN_engine eng, int chan, String text, int textlen, int flush) {
    long engPtr = SWIGTYPE_p_CPRCEN_engine.getCPtr(eng);
    long cPtr = cerevoice_engJNI.CPRCEN_engine_channel_speak(engPtr, chan, text, textlen, flush);
    SWIGTYPE_p_CPRC_abuf abuf = (cPtr == 0) ? null : new SWIGTYPE_p_CPRC_abuf(cPtr, false);
    // The registered callback runs only after the native call has returned, once with the whole
    // buffer and not at all for a null one, whereas the engine itself calls its callback during
    // synthesis as each stretch of audio becomes ready.
    TtsEngineCallback.fire(engPtr, chan, abuf);
    return abuf;
  }

  public static int CPRC_abuf_trans_sz(SWIGTYPE_p_CPRC_abuf abuf) {
    return cerevoice_engJNI.CPRC_abuf_trans_sz(SWIGTYPE_p_CPRC_abuf.getCPtr(abuf));
  }

  public static SWIGTYPE_p_CPRC_abuf_trans CPRC_abuf_get_trans(SWIGTYPE_p_CPRC_abuf abuf, int i) {
    long cPtr = cerevoice_engJNI.CPRC_abuf_get_trans(SWIGTYPE_p_CPRC_abuf.getCPtr(abuf), i);
    return (cPtr == 0) ? null : new SWIGTYPE_p_CPRC_abuf_trans(cPtr, false);
  }

  public static CPRC_ABUF_TRANS_TYPE CPRC_abuf_trans_type(SWIGTYPE_p_CPRC_abuf_trans trans) {
    return CPRC_ABUF_TRANS_TYPE.swigToEnum(cerevoice_engJNI.CPRC_abuf_trans_type(SWIGTYPE_p_CPRC_abuf_trans.getCPtr(trans)));
  }

  public static float CPRC_abuf_trans_start(SWIGTYPE_p_CPRC_abuf_trans trans) {
    return cerevoice_engJNI.CPRC_abuf_trans_start(SWIGTYPE_p_CPRC_abuf_trans.getCPtr(trans));
  }

  public static float CPRC_abuf_trans_end(SWIGTYPE_p_CPRC_abuf_trans trans) {
    return cerevoice_engJNI.CPRC_abuf_trans_end(SWIGTYPE_p_CPRC_abuf_trans.getCPtr(trans));
  }

  public static String CPRC_abuf_trans_name(SWIGTYPE_p_CPRC_abuf_trans trans) {
    return cerevoice_engJNI.CPRC_abuf_trans_name(SWIGTYPE_p_CPRC_abuf_trans.getCPtr(trans));
  }

  public static int CPRC_abuf_wav_sz(SWIGTYPE_p_CPRC_abuf abuf) {
    return cerevoice_engJNI.CPRC_abuf_wav_sz(SWIGTYPE_p_CPRC_abuf.getCPtr(abuf));
  }

  public static short CPRC_abuf_wav(SWIGTYPE_p_CPRC_abuf abuf, int i) {
    return cerevoice_engJNI.CPRC_abuf_wav(SWIGTYPE_p_CPRC_abuf.getCPtr(abuf), i);
  }
}
