// Stand-in for the radaee PDF SDK over PDFBox: a page's text objects (chars in reading order, rects in
// PDF units with y up), highlight markups and plain white rendering.
package com.radaee.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationTextMarkup;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Page {
    public static class Annotation {
    }

    private final Document m_doc;
    private final int m_pageno;
    private String m_text;
    private float[] m_rects;

    Page(Document doc, int pageno) {
        m_doc = doc;
        m_pageno = pageno;
    }

    public void ObjsStart() {
        synchronized (m_doc) {
            if (m_doc.m_tpage != m_pageno) {
                Chars chars = null;
                try {
                    chars = new Chars(m_doc.GetPageHeight(m_pageno));
                    chars.setStartPage(m_pageno + 1);
                    chars.setEndPage(m_pageno + 1);
                    chars.getText(m_doc.m_pd);
                } catch (IOException e) {
                }
                m_doc.m_text = chars == null ? "" : chars.text.toString();
                m_doc.m_rects = chars == null ? new float[0] : chars.rects;
                m_doc.m_tpage = m_pageno;
            }
            m_text = m_doc.m_text;
            m_rects = m_doc.m_rects;
        }
    }

    public int ObjsGetCharCount() {
        return m_text.length();
    }

    public String ObjsGetString(int from, int to) {
        from = Math.max(from, 0);
        to = Math.min(to, m_text.length());
        return from < to ? m_text.substring(from, to) : "";
    }

    // rect = {left, bottom, right, top}
    public void ObjsGetCharRect(int index, float[] rect) {
        if (index >= 0 && index < m_text.length()) System.arraycopy(m_rects, index * 4, rect, 0, 4);
    }

    // nearest char to pt = {x, y}, -1 on a page without text
    public int ObjsGetCharIndex(float[] pt) {
        int best = -1;
        float dist = Float.MAX_VALUE;
        for (int i = 0; i < m_text.length(); i++) {
            float dx = Math.max(0, Math.max(m_rects[i * 4] - pt[0], pt[0] - m_rects[i * 4 + 2]));
            float dy = Math.max(0, Math.max(m_rects[i * 4 + 1] - pt[1], pt[1] - m_rects[i * 4 + 3]));
            if (dx * dx + dy * dy < dist) {
                dist = dx * dx + dy * dy;
                best = i;
            }
        }
        return best;
    }

    // highlights chars c1 (inclusive) to c2 (exclusive), one quad per line
    public boolean AddAnnotMarkup(int c1, int c2, int type) {
        List<float[]> lines = new ArrayList<float[]>();
        float[] line = null;
        for (int i = Math.max(c1, 0); i < Math.min(c2, m_text.length()); i++) {
            float l = m_rects[i * 4], b = m_rects[i * 4 + 1], r = m_rects[i * 4 + 2], t = m_rects[i * 4 + 3];
            if (r <= l) continue;
            if (line != null && line[1] == b) {
                line[0] = Math.min(line[0], l);
                line[2] = Math.max(line[2], r);
                line[3] = Math.max(line[3], t);
            } else {
                line = new float[]{l, b, r, t};
                lines.add(line);
            }
        }
        if (lines.isEmpty()) return false;
        float[] quads = new float[lines.size() * 8];
        RectF box = new RectF(lines.get(0)[0], lines.get(0)[1], lines.get(0)[2], lines.get(0)[3]);
        for (int i = 0; i < lines.size(); i++) {
            float[] q = lines.get(i);
            System.arraycopy(new float[]{q[0], q[3], q[2], q[3], q[0], q[1], q[2], q[1]}, 0, quads, i * 8, 8);
            box.union(q[0], q[1], q[2], q[3]);
        }
        // The type argument plays no part and every markup made is a yellow highlight, whereas the
        // radaee SDK's AddAnnotMarkup uses type to choose highlight, underline, strikeout or
        // squiggly.
        PDAnnotationTextMarkup markup = new PDAnnotationTextMarkup(PDAnnotationTextMarkup.SUB_TYPE_HIGHLIGHT);
        markup.setQuadPoints(quads);
        markup.setRectangle(new PDRectangle(box.left, box.top, box.width(), box.height()));
        markup.setColor(new PDColor(new float[]{1, 1, 0}, PDDeviceRGB.INSTANCE));
        synchronized (m_doc) {
            try {
                PDPage page = m_doc.m_pd.getPage(m_pageno);
                List<PDAnnotation> annots = page.getAnnotations();
                annots.add(markup);
                page.setAnnotations(annots);
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    public void RemoveAnnots() {
        synchronized (m_doc) {
            m_doc.m_pd.getPage(m_pageno).getCOSObject().removeItem(COSName.ANNOTS);
        }
    }

    // {left, bottom, right, top} of each highlighted line
    public float[] GetHighlights() {
        List<Float> out = new ArrayList<Float>();
        synchronized (m_doc) {
            try {
                for (PDAnnotation a : m_doc.m_pd.getPage(m_pageno).getAnnotations()) {
                    float[] q = a instanceof PDAnnotationTextMarkup ? ((PDAnnotationTextMarkup) a).getQuadPoints() : null;
                    for (int i = 0; q != null && i + 7 < q.length; i += 8) {
                        out.addAll(Arrays.asList(Math.min(q[i], q[i + 4]), Math.min(q[i + 5], q[i + 7]),
                                Math.max(q[i + 2], q[i + 6]), Math.max(q[i + 1], q[i + 3])));
                    }
                }
            } catch (IOException e) {
            }
        }
        float[] rects = new float[out.size()];
        for (int i = 0; i < rects.length; i++) rects[i] = out.get(i);
        return rects;
    }

    // no embedded thumbnail is drawn
    public boolean RenderThumb(Bitmap bmp) {
        return false;
    }

    // the page is drawn plain white where the matrix puts it
    public void RenderToBmp(Bitmap bmp, Matrix mat) {
        RectF r = new RectF(mat.x0, mat.y0, mat.x0 + mat.sx * m_doc.GetPageWidth(m_pageno), mat.y0 + mat.sy * m_doc.GetPageHeight(m_pageno));
        r.sort();
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        new Canvas(bmp).drawRect(r, paint);
    }

    public boolean RenderIsFinished() {
        return true;
    }

    public void Close() {
        m_text = null;
        m_rects = null;
    }

    // one rect per char of the extracted text; word and line breaks (the page's last line too) become
    // " " and "\r\n" with an empty rect at the end of the previous char
    private static class Chars extends PDFTextStripper {
        final StringBuilder text = new StringBuilder();
        float[] rects = new float[0];
        private final float height;
        private float[] last = new float[4];

        Chars(float height) throws IOException {
            this.height = height;
            setSortByPosition(true);
            setLineSeparator("\r\n");
            setWordSeparator(" ");
        }

        private void add(String s, float[] rect) {
            for (int i = 0; i < s.length(); i++) {
                int n = text.length();
                if (rects.length < (n + 1) * 4) rects = Arrays.copyOf(rects, Math.max(64, n * 8));
                System.arraycopy(rect, 0, rects, n * 4, 4);
                text.append(s.charAt(i));
            }
        }

        @Override
        protected void writeString(String s, List<TextPosition> positions) {
            for (TextPosition p : positions) {
                float y = height - p.getYDirAdj();
                last = new float[]{p.getXDirAdj(), y, p.getXDirAdj() + p.getWidthDirAdj(), y + p.getHeightDir()};
                add(p.getUnicode(), last);
            }
        }

        @Override
        protected void writeWordSeparator() {
            add(getWordSeparator(), new float[]{last[2], last[1], last[2], last[3]});
        }

        @Override
        protected void writeLineSeparator() {
            add(getLineSeparator(), new float[]{last[2], last[1], last[2], last[3]});
        }

        @Override
        protected void writePageEnd() {
            if (text.length() > 0) writeLineSeparator();
        }
    }
}
