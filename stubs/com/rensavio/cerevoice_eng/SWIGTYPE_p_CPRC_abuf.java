// Stand-in for the SWIG wrapper of the speech engine: opaque native pointer to CPRC_abuf.
package com.rensavio.cerevoice_eng;

public class SWIGTYPE_p_CPRC_abuf {
  private transient long swigCPtr;

  protected SWIGTYPE_p_CPRC_abuf(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected static long getCPtr(SWIGTYPE_p_CPRC_abuf obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
