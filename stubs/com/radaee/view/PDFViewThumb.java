// Stand-in for the radaee PDF SDK over PDFBox: the thumbnail strip's listener (see com.radaee.util.PDFThumbView).
package com.radaee.view;

public class PDFViewThumb {
    public interface PDFThumbListener {
        void OnPageClicked(int pageno);
    }
}
