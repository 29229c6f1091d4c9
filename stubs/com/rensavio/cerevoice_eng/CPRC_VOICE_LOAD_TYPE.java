// Stand-in for the SWIG wrapper of the speech engine: how a voice file is loaded.
package com.rensavio.cerevoice_eng;

public final class CPRC_VOICE_LOAD_TYPE {
  public final static CPRC_VOICE_LOAD_TYPE CPRC_VOICE_LOAD_EMB = new CPRC_VOICE_LOAD_TYPE("CPRC_VOICE_LOAD_EMB", 1);

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  private CPRC_VOICE_LOAD_TYPE(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
  }

  private final int swigValue;
  private final String swigName;
}
