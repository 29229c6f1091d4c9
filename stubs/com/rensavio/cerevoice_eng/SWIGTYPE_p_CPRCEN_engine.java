// Stand-in for the SWIG wrapper of the speech engine: opaque native pointer to CPRCEN_engine.
package com.rensavio.cerevoice_eng;

public class SWIGTYPE_p_CPRCEN_engine {
  private transient long swigCPtr;

  protected SWIGTYPE_p_CPRCEN_engine(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected static long getCPtr(SWIGTYPE_p_CPRCEN_engine obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
