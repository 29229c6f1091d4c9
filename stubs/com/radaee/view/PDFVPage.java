// Stand-in for the radaee PDF SDK over PDFBox: a page's place in a PDFView, in view pixels.
package com.radaee.view;

public class PDFVPage {
    int m_y, m_w, m_h;
    float m_scale = 1;

    public int GetY() {
        return m_y;
    }

    public int GetWidth() {
        return m_w;
    }

    public int GetHeight() {
        return m_h;
    }

    public float GetScale() {
        return m_scale;
    }
}
