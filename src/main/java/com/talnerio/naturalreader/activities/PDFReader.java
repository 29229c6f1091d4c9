/*
 * Wraps a PDFView so that one custom View handles drawing, vertical scrolling, flinging and taps
 * over an open Document. Scroll and fling gestures move the PDFView's vertical offset, and every
 * move goes through pageChanged. pageChanged reports the page under the middle of the window, but
 * only when it differs from the last page reported. Taps are forwarded only in normal state, and a
 * lock set through PDFSetView blocks gestures. After PDFSetRect, touches draw a selection
 * rectangle instead of scrolling until PDFCancel or PDFClose clears it.
 */
package com.talnerio.naturalreader.activities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.view.PDFVPage;
import com.radaee.view.PDFView;

/**
 * PDF page view: scrolls the pages of a PDFView, reports page changes and taps,
 * and selects a rectangle in view pixels (PDFSetRect / GetSelectRects).
 */
public class PDFReader extends View {
    /**
     * Of these callbacks, this view itself calls only OnPageChanged and OnPageSentenceTapped.
     */
    public interface PDFReaderListener {
        void OnPageModified(int pageno);
        void OnPageChanged(int pageno);
        void OnPageSentenceTapped(int pageno, float x, float y);
        void OnAnnotClicked(PDFVPage vpage, Page.Annotation annot);
        void OnSelectEnd(String text);
        void OnOpenURI(String uri);
        void OnOpenJS(String js);
        void OnOpenMovie(String path);
        void OnOpenSound(int[] paras, String path);
        void OnOpenAttachment(String path);
        void OnOpen3D(String path);
        void OnZoomStart();
        void OnZoomEnd();
    }

    private final PDFView m_view = new PDFView(this);
    private Document m_doc;
    private PDFReaderListener m_listener;
    /**
     * 0 is normal; any other value, such as 1 from setPDFState, stops taps from reaching the
     * listener.
     */
    private int m_state;
    /**
     * Last page reported through OnPageChanged; -1 means none yet, so the next check always
     * reports.
     */
    private int m_curPage = -1;
    private float[] m_rect;//selection while in rect mode, else null
    /**
     * Drives flings; computeScroll copies its position into the PDFView on each frame.
     */
    private final OverScroller m_scroller;
    private final GestureDetector m_gesture;
    private final Paint m_paint = new Paint();

    public PDFReader(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_scroller = new OverScroller(context);
        m_gesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops any running fling, so the page does not keep moving under the
                // finger.
                m_scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // dy is the distance since the previous scroll event, positive when the finger
                // moves up, so the content follows the finger.
                m_view.vSetY(m_view.vGetY() + (int) dy);
                pageChanged();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Flings only along y, starting at the current offset with the velocity negated
                // and limited to offsets of 0 and above. invalidate gets computeScroll running.
                m_scroller.fling(0, m_view.vGetY(), 0, (int) -vy, 0, 0, 0, Integer.MAX_VALUE);
                invalidate();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (m_listener != null && m_doc != null && m_state == 0) {
                    // The page is looked up at the document offset under the tap; for example,
                    // offset 1000 plus tap y 150 looks up position 1150. The raw view coordinates
                    // are passed on unchanged.
                    m_listener.OnPageSentenceTapped(m_view.vGetPageAt(m_view.vGetY() + (int) e.getY()), e.getX(), e.getY());
                }
                return true;
            }
        });
    }

    public void PDFOpen(Document doc, boolean readOnly, PDFReaderListener listener) {
        m_doc = doc;
        m_listener = listener;
        m_curPage = -1;
        // Uses the view's current size; onSizeChanged resizes the PDFView later whenever the
        // layout changes.
        m_view.vOpen(doc, getWidth(), getHeight());
        //the opened page is reported once the caller has set up its page count
        post(new Runnable() {
            @Override
            public void run() {
                pageChanged();
            }
        });
    }

    public void PDFClose() {
        m_view.vClose();
        m_doc = null;
        m_listener = null;
        m_rect = null;
        invalidate();
    }

    public Document PDFGetDoc() {
        return m_doc;
    }

    public PDFView GetPDFView() {
        return m_view;
    }

    public void PDFGotoPage(int pageno) {
        m_scroller.forceFinished(true);
        m_view.vCenterPage(pageno);
        pageChanged();
    }

    //reports the page at the middle of the window when it changes
    private void pageChanged() {
        // Example: offset 1000 in an 800 pixel tall view looks up the page at 1400. Without a
        // listener nothing is recorded, so the page is reported once a listener exists.
        int page = m_view.vGetPageAt(m_view.vGetY() + getHeight() / 2);
        if (page != m_curPage && m_listener != null) {
            m_curPage = page;
            m_listener.OnPageChanged(page);
        }
    }

    //0: scrolling pages, 3: the current page held still (margin frame, rect selection)
    public void PDFSetView(int mode) {
        m_scroller.forceFinished(true);
        // Gestures are handled only while the lock is 0, as onTouchEvent checks.
        m_view.vSetLock(mode);
    }

    //1: the margin frame is up and taps do not read
    public void setPDFState(int state) {
        m_state = state;
    }

    public void PDFRemoveAllAnnot(Page page) {
        page.RemoveAnnots();
        invalidate();
    }

    public void PDFSetRect(int type) {
        // A fresh zeroed rectangle turns on selection mode, and GetSelectRects returns null until
        // the user drags out some area.
        m_rect = new float[4];
        invalidate();
    }

    //{left, top, right, bottom} in view pixels, null if nothing was selected
    public float[] GetSelectRects() {
        // A drag from (200, 300) to (50, 100) is returned as {50, 100, 200, 300}. A rectangle with
        // zero width or zero height gives null.
        if (m_rect == null || m_rect[0] == m_rect[2] || m_rect[1] == m_rect[3]) return null;
        return new float[]{Math.min(m_rect[0], m_rect[2]), Math.min(m_rect[1], m_rect[3]),
                Math.max(m_rect[0], m_rect[2]), Math.max(m_rect[1], m_rect[3])};
    }

    public void PDFCancel() {
        m_rect = null;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        m_view.vResize(w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (m_rect != null) {
            // A down starts a new rectangle at the touch point, and every event, the down
            // included, moves the opposite corner.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                m_rect[0] = event.getX();
                m_rect[1] = event.getY();
            }
            m_rect[2] = event.getX();
            m_rect[3] = event.getY();
            invalidate();
            return true;
        }
        // Outside selection mode, events reach the gesture detector only when the page is not
        // locked.
        return m_view.vGetLock() == 0 && m_gesture.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        // True while a fling is still running; each step writes the new offset and checks for a
        // page change.
        if (m_scroller.computeScrollOffset()) {
            m_view.vSetY(m_scroller.getCurrY());
            pageChanged();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The grey background is drawn even when no document is open.
        canvas.drawColor(0xFFCCCCCC);
        if (m_doc == null) return;
        m_view.vDraw(canvas);
        if (m_rect != null) {
            m_paint.setStyle(Paint.Style.STROKE);
            m_paint.setColor(0xFF3388FF);
            canvas.drawRect(Math.min(m_rect[0], m_rect[2]), Math.min(m_rect[1], m_rect[3]),
                    Math.max(m_rect[0], m_rect[2]), Math.max(m_rect[1], m_rect[3]), m_paint);
        }
    }
}
