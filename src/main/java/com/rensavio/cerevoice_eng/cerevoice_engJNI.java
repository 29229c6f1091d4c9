/*
 * Declares the Java side of a native engine that turns text into speech audio; every method is
 * static and native, with no Java body. Native objects cross the boundary as long handles:
 * CPRCEN_engine_new, CPRCEN_engine_load, CPRCEN_engine_load_config and the new_ constructors
 * return one, and later calls take it back as their first argument. Channel calls pair that engine
 * handle with an int channel, the type CPRCEN_engine_open_channel returns. Struct fields are
 * reached through matching _set/_get pairs on a handle.
 */
package com.rensavio.cerevoice_eng;

/**
 * The class is package-private, so only code in this package can reach these methods. Any call
 * throws UnsatisfiedLinkError unless the native library defining them has already been loaded into
 * the process.
 */
class cerevoice_engJNI {
  /**
   * Fixed-buffer struct: new_CPTP_fixedbuf returns a handle, the _set/_get pairs move its buffer
   * address as a long and its size as an int, and delete_CPTP_fixedbuf takes the same handle back.
   */
  public final static native long new_CPTP_fixedbuf();
  public final static native void delete_CPTP_fixedbuf(long jarg1);
  public final static native void CPTP_fixedbuf__buffer_set(long jarg1, long jarg2);
  public final static native long CPTP_fixedbuf__buffer_get(long jarg1);
  public final static native void CPTP_fixedbuf__size_set(long jarg1, int jarg2);
  public final static native int CPTP_fixedbuf__size_get(long jarg1);
  public final static native void CPTP_fixedbuf_delete(long jarg1);
  /**
   * Per-channel queries and settings: each takes the engine handle and an int channel, and returns
   * either a String or an int.
   */
  public final static native String CPRCEN_channel_get_voice_info(long jarg1, int jarg2, String jarg3);
  public final static native int CPRCEN_channel_set_phone_min_max(long jarg1, int jarg2, int jarg3, int jarg4);
  public final static native int CPRCEN_channel_synth_type_hts(long jarg1, int jarg2);
  public final static native int CPRCEN_channel_synth_type_usel(long jarg1, int jarg2);
  public final static native int CPRCEN_channel_synth_get_type(long jarg1, int jarg2);
  /**
   * Channel output and lifetime calls (to file, append to file, no file, reset, close) return an
   * int. CPRCEN_engine_channel_speak is the exception among them and returns a long.
   */
  public final static native int CPRCEN_engine_channel_append_to_file(long jarg1, int jarg2, String jarg3, int jarg4);
  public final static native int CPRCEN_engine_channel_close(long jarg1, int jarg2);
  public final static native int CPRCEN_engine_channel_no_file(long jarg1, int jarg2);
  public final static native int CPRCEN_engine_channel_reset(long jarg1, int jarg2);
  public final static native long CPRCEN_engine_channel_speak(long jarg1, int jarg2, String jarg3, int jarg4, int jarg5);
  public final static native int CPRCEN_engine_channel_to_file(long jarg1, int jarg2, String jarg3, int jarg4);
  public final static native int CPRCEN_engine_clear(long jarg1);
  public final static native int CPRCEN_engine_clear_callback(long jarg1, int jarg2);
  public final static native long CPRCEN_engine_cptr(long jarg1);
  public final static native long CPRCEN_engine_cptr2abuf(long jarg1);
  public final static native void CPRCEN_engine_delete(long jarg1);
  public final static native long CPRCEN_engine_get_channel_userdata(long jarg1, int jarg2);
  public final static native int CPRCEN_engine_get_voice_count(long jarg1);
  public final static native String CPRCEN_engine_get_voice_file_info(String jarg1, String jarg2);
  public final static native String CPRCEN_engine_get_voice_info(long jarg1, int jarg2, String jarg3);
  /**
   * Engine loaders take only Strings and return a long handle. CPRCEN_engine_new takes no
   * arguments at all, so any voice or configuration must then be added through the load calls that
   * take the handle.
   */
  public final static native long CPRCEN_engine_load(String jarg1, String jarg2);
  public final static native int CPRCEN_engine_load_channel_abbreviation(long jarg1, int jarg2, String jarg3, String jarg4);
  public final static native int CPRCEN_engine_load_channel_lexicon(long jarg1, int jarg2, String jarg3, String jarg4);
  public final static native int CPRCEN_engine_load_channel_pbreak(long jarg1, int jarg2, String jarg3);
  public final static native long CPRCEN_engine_load_config(String jarg1, String jarg2, String jarg3);
  public final static native int CPRCEN_engine_load_user_abbreviations(long jarg1, int jarg2, String jarg3);
  public final static native int CPRCEN_engine_load_user_lexicon(long jarg1, int jarg2, String jarg3);
  /**
   * Voice loading returns an int. The licence-string variant takes one more String than the plain
   * one, before its trailing int.
   */
  public final static native int CPRCEN_engine_load_voice(long jarg1, String jarg2, String jarg3, String jarg4, int jarg5);
  public final static native int CPRCEN_engine_load_voice_licensestr(long jarg1, String jarg2, String jarg3, String jarg4, String jarg5, int jarg6);
  public final static native long CPRCEN_engine_new();
  public final static native int CPRCEN_engine_open_channel(long jarg1, String jarg2, String jarg3, String jarg4, String jarg5);
  public final static native int CPRCEN_engine_open_default_channel(long jarg1);
  /**
   * The callback and its data are passed as two raw long values rather than as Java objects.
   * CPRCEN_engine_clear_callback takes only the engine handle and the channel.
   */
  public final static native int CPRCEN_engine_set_callback(long jarg1, int jarg2, long jarg3, long jarg4);
  public final static native long CPRCEN_engine_speak(long jarg1, String jarg2);
  public final static native int CPRCEN_engine_speak_to_file(long jarg1, String jarg2, String jarg3);
  public final static native int CPRCEN_engine_unload_voice(long jarg1, int jarg2);
  /**
   * Wav struct accessors: sample data travels as a long address, while size and sample rate travel
   * as ints. new_CPRCEN_wav and delete_CPRCEN_wav create and release the struct around them.
   */
  public final static native void CPRCEN_wav_wavdata_set(long jarg1, long jarg2);
  public final static native long CPRCEN_wav_wavdata_get(long jarg1);
  public final static native void CPRCEN_wav_size_set(long jarg1, int jarg2);
  public final static native int CPRCEN_wav_size_get(long jarg1);
  public final static native void CPRCEN_wav_sample_rate_set(long jarg1, int jarg2);
  public final static native int CPRCEN_wav_sample_rate_get(long jarg1);
  public final static native long new_CPRCEN_wav();
  public final static native void delete_CPRCEN_wav(long jarg1);
  /**
   * Field accessors for a transcription record: name and phone are Strings, start and end are
   * floats, type is an int, and dsp is a long address.
   */
  public final static native void CPRC_abuf_trans_name_set(long jarg1, String jarg2);
  public final static native String CPRC_abuf_trans_name_get(long jarg1);
  public final static native void CPRC_abuf_trans_phone_set(long jarg1, String jarg2);
  public final static native String CPRC_abuf_trans_phone_get(long jarg1);
  public final static native void CPRC_abuf_trans_start_set(long jarg1, float jarg2);
  public final static native float CPRC_abuf_trans_start_get(long jarg1);
  public final static native void CPRC_abuf_trans_type_set(long jarg1, int jarg2);
  public final static native int CPRC_abuf_trans_type_get(long jarg1);
  public final static native void CPRC_abuf_trans_end_set(long jarg1, float jarg2);
  public final static native float CPRC_abuf_trans_end_get(long jarg1);
  public final static native void CPRC_abuf_trans_dsp_set(long jarg1, long jarg2);
  public final static native long CPRC_abuf_trans_dsp_get(long jarg1);
  public final static native long new_CPRC_abuf_trans();
  public final static native void delete_CPRC_abuf_trans(long jarg1);
  /**
   * Read helpers over a handle: transcription name, start, type and end, plus a count from _sz.
   * CPRC_abuf_get_trans picks one entry by its int position.
   */
  public final static native String CPRC_abuf_trans_name(long jarg1);
  public final static native float CPRC_abuf_trans_start(long jarg1);
  public final static native int CPRC_abuf_trans_sz(long jarg1);
  public final static native int CPRC_abuf_trans_type(long jarg1);
  /**
   * Returns a single sample as a Java short at an int position. Copying a whole buffer this way
   * therefore costs one native call per sample.
   */
  public final static native short CPRC_abuf_wav(long jarg1, int jarg2);
  public final static native int CPRC_abuf_wav_sz(long jarg1);
  public final static native int CPRC_abuf_wav_srate(long jarg1);
  public final static native int CPRC_abuf_wav_mk(long jarg1);
  public final static native int CPRC_abuf_wav_done(long jarg1);
  public final static native long CPRC_abuf_wav_data(long jarg1);
  public final static native long CPRC_abuf_get_trans(long jarg1, int jarg2);
  public final static native long CPRC_abuf_copy(long jarg1);
  /**
   * Save, append and transcription-save write the buffer behind the handle to the file named by
   * the String, and each returns an int.
   */
  public final static native int CPRC_riff_save(long jarg1, String jarg2);
  public final static native int CPRC_riff_append(long jarg1, String jarg2);
  public final static native int CPRC_riff_save_trans(long jarg1, String jarg2);
  public final static native long CPRC_riff_buffer(long jarg1);
  public final static native void CPRC_abuf_delete(long jarg1);
  public final static native float CPRC_abuf_trans_end(long jarg1);
}
