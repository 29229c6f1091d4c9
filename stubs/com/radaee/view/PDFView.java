// Stand-in for the radaee PDF SDK over PDFBox: pages of a Document laid out top to bottom, each fitted to the
// view width, drawn plain white with their highlight markups.
package com.radaee.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;

public class PDFView {
    private static final int GAP = 4;
    private final View m_owner;
    private Document m_doc;
    private PDFVPage[] m_pages = new PDFVPage[0];
    private int m_w, m_h, m_y, m_lock;
    private final Paint m_paint = new Paint();

    public PDFView(View owner) {
        m_owner = owner;
    }

    public void vOpen(Document doc, int w, int h) {
        m_doc = doc;
        m_pages = new PDFVPage[doc.GetPageCount()];
        for (int i = 0; i < m_pages.length; i++) m_pages[i] = new PDFVPage();
        m_y = 0;
        vResize(w, h);
    }

    public void vClose() {
        m_doc = null;
        m_pages = new PDFVPage[0];
    }

    public void vResize(int w, int h) {
        m_w = w;
        m_h = h;
        int y = 0;
        for (int i = 0; i < m_pages.length; i++) {
            PDFVPage p = m_pages[i];
            p.m_scale = w > 0 ? w / m_doc.GetPageWidth(i) : 1;
            p.m_w = (int) (m_doc.GetPageWidth(i) * p.m_scale);
            p.m_h = (int) (m_doc.GetPageHeight(i) * p.m_scale);
            p.m_y = y;
            y += p.m_h + GAP;
        }
        vSetY(m_y);
    }

    public PDFVPage vGetPage(int pageno) {
        return pageno >= 0 && pageno < m_pages.length ? m_pages[pageno] : null;
    }

    // the page at y in document-view pixels
    public int vGetPageAt(int y) {
        int i = 0;
        while (i < m_pages.length - 1 && m_pages[i + 1].m_y <= y) i++;
        return i;
    }

    public int vGetX() {
        return 0;
    }

    public int vGetY() {
        return m_y;
    }

    // scrolls at most until the last page's top reaches the window top
    public void vSetY(int y) {
        m_y = Math.max(0, Math.min(y, m_pages.length > 0 ? m_pages[m_pages.length - 1].m_y : 0));
        m_owner.invalidate();
    }

    public int vGetWinH() {
        return m_h;
    }

    // non-zero: the view neither scrolls nor reports taps
    public void vSetLock(int lock) {
        m_lock = lock;
    }

    public int vGetLock() {
        return m_lock;
    }

    // puts the page's top at the top of the window
    public void vCenterPage(int pageno) {
        if (pageno >= 0 && pageno < m_pages.length) vSetY(m_pages[pageno].m_y);
    }

    public void vRenderSync(PDFVPage vpage) {
        m_owner.postInvalidate();
    }

    public void vDraw(Canvas canvas) {
        for (int i = 0; i < m_pages.length; i++) {
            PDFVPage p = m_pages[i];
            int top = p.m_y - m_y;
            if (top > m_h || top + p.m_h < 0) continue;
            m_paint.setColor(0xFFFFFFFF);
            canvas.drawRect(0, top, p.m_w, top + p.m_h, m_paint);
            Page page = m_doc.GetPage(i);
            float[] r = page.GetHighlights();
            page.Close();
            m_paint.setColor(0x80FFD800);
            for (int k = 0; k + 3 < r.length; k += 4) {
                float s = p.m_scale;
                canvas.drawRect(r[k] * s, top + p.m_h - r[k + 3] * s, r[k + 2] * s, top + p.m_h - r[k + 1] * s, m_paint);
            }
        }
    }
}
