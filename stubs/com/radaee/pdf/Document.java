// Stand-in for the radaee PDF SDK over PDFBox: an open PDF file.
package com.radaee.pdf;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Document {
    PDDocument m_pd;
    // text objects of the last page read (Page.ObjsStart)
    int m_tpage = -1;
    String m_text;
    float[] m_rects;

    // 0 = ok, -1 = password needed or wrong, -3 = damaged or not a PDF, -10 = file not readable
    public int Open(String path, String password) {
        try {
            m_pd = PDDocument.load(new File(path), password == null ? "" : password);
            return 0;
        } catch (IOException e) {
            return error(e);
        }
    }

    public int OpenMem(byte[] data, String password) {
        try {
            m_pd = PDDocument.load(data, password == null ? "" : password);
            return 0;
        } catch (IOException e) {
            return error(e);
        }
    }

    private static int error(IOException e) {
        if (e instanceof InvalidPasswordException) return -1;
        return e instanceof FileNotFoundException ? -10 : -3;
    }

    public boolean SetCache(String path) {
        return false;
    }

    public synchronized int GetPageCount() {
        return m_pd.getNumberOfPages();
    }

    public synchronized float GetPageWidth(int pageno) {
        PDRectangle box = m_pd.getPage(pageno).getCropBox();
        return m_pd.getPage(pageno).getRotation() % 180 == 0 ? box.getWidth() : box.getHeight();
    }

    public synchronized float GetPageHeight(int pageno) {
        PDRectangle box = m_pd.getPage(pageno).getCropBox();
        return m_pd.getPage(pageno).getRotation() % 180 == 0 ? box.getHeight() : box.getWidth();
    }

    public Page GetPage(int pageno) {
        return new Page(this, pageno);
    }

    public synchronized void Close() {
        m_tpage = -1;
        m_text = null;
        m_rects = null;
        if (m_pd != null) {
            try {
                m_pd.close();
            } catch (IOException e) {
            }
            m_pd = null;
        }
    }
}
