// Stand-in for the radaee PDF SDK over PDFBox: a horizontal strip of page thumbnails (plain white pages with
// their numbers); a tap reports the page.
package com.radaee.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.view.PDFViewThumb;

public class PDFThumbView extends View {
    private static final int GAP = 8;
    private Document m_doc;
    private PDFViewThumb.PDFThumbListener m_listener;
    private int[] m_left; // left edge of each thumbnail, then the strip's width
    private int m_x, m_cur;
    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector m_gesture;

    public PDFThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_gesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return m_doc != null;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                scrollTo(m_x + (int) dx);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int[] left = lefts();
                int i = 0;
                while (i < left.length - 2 && left[i + 1] <= m_x + e.getX()) i++;
                if (m_listener != null && left.length > 1) m_listener.OnPageClicked(i);
                return true;
            }
        });
    }

    public void thumbOpen(Document doc, PDFViewThumb.PDFThumbListener listener) {
        m_doc = doc;
        m_listener = listener;
        m_left = null;
        m_x = m_cur = 0;
        invalidate();
    }

    public void thumbClose() {
        m_doc = null;
        m_listener = null;
        m_left = null;
        invalidate();
    }

    public void thumbGotoPage(int pageno) {
        int[] left = lefts();
        if (pageno < 0 || pageno >= left.length - 1) return;
        m_cur = pageno;
        scrollTo((left[pageno] + left[pageno + 1] - getWidth()) / 2);
    }

    public void thumbUpdatePage(int pageno) {
        // The page number is ignored and the whole strip is simply redrawn, unlike the radaee
        // thumbnail view, which renders that one page's thumbnail again.
        invalidate();
    }

    private int[] lefts() {
        if (m_left == null) {
            int n = m_doc == null ? 0 : m_doc.GetPageCount();
            m_left = new int[n + 1];
            for (int i = 0; i < n; i++) {
                int w = (int) ((getHeight() - 2 * GAP) * m_doc.GetPageWidth(i) / m_doc.GetPageHeight(i));
                m_left[i + 1] = m_left[i] + w + GAP;
            }
        }
        return m_left;
    }

    private void scrollTo(int x) {
        int[] left = lefts();
        m_x = Math.max(0, Math.min(x, left[left.length - 1] - getWidth()));
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        m_left = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return m_gesture.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int[] left = lefts();
        m_paint.setTextSize(GAP * 3);
        m_paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < left.length - 1; i++) {
            int l = left[i] - m_x + GAP, r = left[i + 1] - m_x;
            if (r < 0 || l > getWidth()) continue;
            if (i == m_cur) {
                m_paint.setColor(0xFF3388FF);
                canvas.drawRect(l - 3, GAP - 3, r + 3, getHeight() - GAP + 3, m_paint);
            }
            m_paint.setColor(0xFFFFFFFF);
            canvas.drawRect(l, GAP, r, getHeight() - GAP, m_paint);
            m_paint.setColor(0xFF888888);
            canvas.drawText(String.valueOf(i + 1), (l + r) / 2, getHeight() / 2, m_paint);
        }
    }
}
