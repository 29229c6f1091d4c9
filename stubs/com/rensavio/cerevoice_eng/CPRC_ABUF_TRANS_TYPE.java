// Stand-in for the SWIG wrapper of the speech engine: transcription types of an audio buffer.
package com.rensavio.cerevoice_eng;

public final class CPRC_ABUF_TRANS_TYPE {
  public final static CPRC_ABUF_TRANS_TYPE CPRC_ABUF_TRANS_PHONE = new CPRC_ABUF_TRANS_TYPE("CPRC_ABUF_TRANS_PHONE", 0);
  public final static CPRC_ABUF_TRANS_TYPE CPRC_ABUF_TRANS_WORD = new CPRC_ABUF_TRANS_TYPE("CPRC_ABUF_TRANS_WORD", 1);
  public final static CPRC_ABUF_TRANS_TYPE CPRC_ABUF_TRANS_MARK = new CPRC_ABUF_TRANS_TYPE("CPRC_ABUF_TRANS_MARK", 2);
  public final static CPRC_ABUF_TRANS_TYPE CPRC_ABUF_TRANS_ERROR = new CPRC_ABUF_TRANS_TYPE("CPRC_ABUF_TRANS_ERROR", 3);

  public String toString() {
    return swigName;
  }

  public static CPRC_ABUF_TRANS_TYPE swigToEnum(int swigValue) {
    for (CPRC_ABUF_TRANS_TYPE v : swigValues)
      if (v.swigValue == swigValue)
        return v;
    throw new IllegalArgumentException("No enum " + CPRC_ABUF_TRANS_TYPE.class + " with value " + swigValue);
  }

  private CPRC_ABUF_TRANS_TYPE(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
  }

  private static CPRC_ABUF_TRANS_TYPE[] swigValues = { CPRC_ABUF_TRANS_PHONE, CPRC_ABUF_TRANS_WORD, CPRC_ABUF_TRANS_MARK, CPRC_ABUF_TRANS_ERROR };
  /**
   * Readable only through swigToEnum: unlike enum classes generated by SWIG, this one has no
   * public swigValue() accessor.
   */
  private final int swigValue;
  private final String swigName;
}
