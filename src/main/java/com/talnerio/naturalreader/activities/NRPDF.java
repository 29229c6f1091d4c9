/*
 * Reads PDFs named 1.pdf to 4.pdf from an Ebook folder on external storage and shows them in a
 * reader view with a thumbnail strip. It walks each page's text in chunks of CHARACTER_COUNT
 * characters, marks the current chunk with a markup annotation and shows its text in the magnify
 * bar. onClick sends each button to a handler, and onOpenPDF loads the shared Document and then
 * calls InitView to attach the reader and the thumbnail view. The reader's OnPageChanged callback
 * recomputes the page's character range from the vertical band rect_Top..rect_Bottom. Document
 * opens, including those for thumbnails, are paired through lock_file and unlock_file.
 */
package com.talnerio.naturalreader.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnerio.naturalreader.R;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.radaee.util.CommonUtil;
import com.radaee.util.PDFThumbView;
import com.radaee.view.PDFVPage;
import com.radaee.view.PDFView;
import com.radaee.view.PDFViewThumb;

public class NRPDF extends Activity implements View.OnClickListener, PDFReader.PDFReaderListener, PDFViewThumb.PDFThumbListener{
	private PDFReader m_reader = null;
	private PDFThumbView m_thumb = null;
	/**
	 * Created once and reused: each open calls Close and then Open on the same object instead of
	 * making a new Document.
	 */
	private Document m_doc = new Document();
	
	private LinearLayout actBar;
	private Button btnOpen,btnOpen2,btnOpen3,btnOpen4;
	private Button btnHilight,btnCancel,btnPrev,btnNext,btnPage,btnRect,btnConfirm;
	private TextView tvMagnify;
	private ImageView ivThumb1,ivThumb2,ivThumb3,ivThumb4;
	private RelativeLayout magnifyBar;
	
	/**
	 * curStartIndex and curEndIndex bound the characters of curPageNo that lie in the band,
	 * curSentenceNo is the chunk within that range, and annotPageNo is the page whose annotations
	 * the next highlight clears.
	 */
	private int curPageNo,curStartIndex,curEndIndex,annotPageNo,curSentenceNo;
	/**
	 * Chunk length used to turn curSentenceNo into character offsets in the Prev and Next
	 * handlers.
	 */
	private int CHARACTER_COUNT = 500;
	/**
	 * Vertical band in page units (view pixels divided by the page scale), so it stays valid when
	 * the zoom changes.
	 */
	private float rect_Top, rect_Bottom;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	
		// The PDF library must be initialised before the layout builds its reader and thumbnail
		// views.
		Global.Init(this);

        setContentView(R.layout.nr_reader);
        
        m_reader = (PDFReader) findViewById(R.id.nr_PDFReader);
        m_thumb = (PDFThumbView) findViewById(R.id.nr_PDFThumb);
        
        btnOpen = (Button) findViewById(R.id.nr_btnOpen);
        btnOpen2 = (Button) findViewById(R.id.nr_btnOpen2);
        btnOpen3 = (Button) findViewById(R.id.nr_btnOpen3);
        btnOpen4 = (Button) findViewById(R.id.nr_btnOpen4);
        btnHilight = (Button) findViewById(R.id.nr_btnHighlight);
        btnCancel = (Button) findViewById(R.id.nr_btnCancel);
        btnPrev = (Button) findViewById(R.id.nr_btnPrev);
        btnNext = (Button) findViewById(R.id.nr_btnNext);
        
        tvMagnify = (TextView) findViewById(R.id.nr_tvMagnify);
        btnPage = (Button) findViewById(R.id.nr_btnPage);
        btnRect = (Button) findViewById(R.id.nr_btnRect);
        btnConfirm = (Button) findViewById(R.id.nr_btnConfirm);
        magnifyBar = (RelativeLayout) findViewById(R.id.nr_magnifyBar);
        
        actBar = (LinearLayout) findViewById(R.id.nr_actBar);
        
        ivThumb1 = (ImageView) findViewById(R.id.nr_ivThumb1);
        ivThumb2 = (ImageView) findViewById(R.id.nr_ivThumb2);
        ivThumb3 = (ImageView) findViewById(R.id.nr_ivThumb3);
        ivThumb4 = (ImageView) findViewById(R.id.nr_ivThumb4);
        
        // Static, so the icon is decoded once and shared across activity instances; its size also
        // sets the size of every rendered thumbnail.
        if( m_def_pdf_icon == null )
	    	m_def_pdf_icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.file03);
        
        btnOpen.setOnClickListener(this);
        btnOpen2.setOnClickListener(this);
        btnOpen3.setOnClickListener(this);
        btnOpen4.setOnClickListener(this);
        btnHilight.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnPrev.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        btnPage.setOnClickListener(this);
        ivThumb1.setOnClickListener(this);
        ivThumb2.setOnClickListener(this);
        ivThumb3.setOnClickListener(this);
        ivThumb4.setOnClickListener(this);
        btnRect.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
        
        // Confirm and Cancel only apply while a selection rectangle is being drawn (see setRect).
        btnConfirm.setEnabled(false);
        btnCancel.setEnabled(false);
        
        // Flips whatever visibility the layout gave the thumbnail strip and the magnify text.
        ClickThumbPage();
        
        // Seeds the hand-off so the first lock_file inside renderThumb returns at once; without it
        // that call would wait on the UI thread with nothing left to notify it.
        unlock_file();
        renderThumb(ivThumb1, "1.pdf");
        renderThumb(ivThumb2, "2.pdf");
        renderThumb(ivThumb3, "3.pdf");
        renderThumb(ivThumb4, "4.pdf");
    }
	
    private void closePDF()
    {
    	if( m_thumb != null )
    	{
    		// Nulled so the thumbnail view is not touched again after closing.
    		m_thumb.thumbClose();
    		m_thumb = null;
    	}
    	if( m_reader != null )
    	{
    		m_reader.PDFClose();
    	}
    	if( m_doc != null )
    	{
    		m_doc.Close();
    	}
    }
    @Override
    protected void onDestroy()
    {
    	closePDF();
    	Global.RemoveTmp();
    	super.onDestroy();
    }

    @Override
	public void onClick(View view) {
		if (view.getId() == R.id.nr_btnOpen) {
			onOpenPDF("1.pdf");
		} else if (view.getId() == R.id.nr_btnOpen2) {
			onOpenPDF("2.pdf");
		} else if (view.getId() == R.id.nr_btnOpen3) {
			onOpenPDF("3.pdf");
		} else if (view.getId() == R.id.nr_btnOpen4) {
			onOpenPDF("4.pdf");
		} else if (view.getId() == R.id.nr_btnHighlight) {
			HilightWholePageText();
		} else if (view.getId() == R.id.nr_btnCancel) {
			CancelRect();
		} else if (view.getId() == R.id.nr_btnPrev) {
			ClickPrevSentence();
		} else if (view.getId() == R.id.nr_btnNext) {
			ClickNextSentence();
		} else if (view.getId() == R.id.nr_btnPage) {
			ClickThumbPage();
		} else if (view.getId() == R.id.nr_ivThumb1) {
			onOpenPDF("1.pdf");
		} else if (view.getId() == R.id.nr_ivThumb2) {
			onOpenPDF("2.pdf");
		} else if (view.getId() == R.id.nr_ivThumb3) {
			onOpenPDF("3.pdf");
		} else if (view.getId() == R.id.nr_ivThumb4) {
			onOpenPDF("4.pdf");
		} else if (view.getId() == R.id.nr_btnRect) {
			setRect();
		} else if (view.getId() == R.id.nr_btnConfirm) {
			confirmRect();
		}
	}
	
	private void InitView()
	{
		// Sets a cache file under the library's temp path, which onDestroy clears with RemoveTmp.
		m_doc.SetCache(Global.tmp_path + "/temp.dat");
		
		curPageNo = 0;
		curSentenceNo = 0;
		annotPageNo = 0;
		
		m_reader.PDFOpen(m_doc, false, this);
		// The thumbnail view opens the reader's document so both views show the same pages.
		m_thumb.thumbOpen(m_reader.PDFGetDoc(), this);
		
		PDFView pdf = m_reader.GetPDFView();
		PDFVPage vpage = pdf.vGetPage(curPageNo);
		float _pageHeight = vpage.GetHeight();
		float _pageWidth = vpage.GetWidth();
		float _pageScale = vpage.GetScale();
		
		// The default band covers the whole page, e.g. view height 1200 px at scale 1.5 gives
		// rect_Bottom = 800.
		rect_Top = 0;
		rect_Bottom = _pageHeight / _pageScale;
	}
	
	private void onOpenPDF(String _bookName) {
		// Everything attached to the old document is closed before the shared Document is
		// reopened.
		m_thumb.thumbClose();
		m_reader.PDFClose();
		m_doc.Close();
		String sdPath = Environment.getExternalStorageDirectory() + "/Ebook";
		String _pdfPath = sdPath + "/" + _bookName;
		int ret = open_doc(m_doc, _pdfPath, null);
		// Only 0 builds the view; -1 leaves the activity open with nothing loaded, and every other
		// code finishes the activity.
		switch (ret) 
		{
			case 0: 
				InitView();
				break;
			case -10: 
				finish();
				break;
			case -3: 
				finish();
				break;
			case -2: 
				finish();
				break;
			case -1: 
				break;
			default: 
				finish(); 
				break;
		}	
	}
	
	public int open_doc(Document doc, String _path, String password)
    {
		// Uses the same hand-off as renderThumb, so an open waits for the previous holder's
		// unlock_file.
		lock_file();
		int ret = doc.Open(_path, password);
		unlock_file();
		return ret;
    }
	
	private String[] GetAllPageText()
	{
		// The array is sized from the page count before the null check; each slot is filled with
		// the band's text for that page.
		String[] _pages = new String[m_doc.GetPageCount()];
		
		if( m_doc == null )	{ return _pages; }
		
		for(int i = 0; i < m_doc.GetPageCount(); i++)
		{
			_pages[i] = GetPageTextByIndex(i);
		}
		
		return _pages;
	}
	
	private String GetPageTextByIndex(int _index)
	{
		String str = "";
		
		if( m_doc == null )	{ return str; }
		
		PDFView pdf = m_reader.GetPDFView();
		PDFVPage vpage = pdf.vGetPage(_index);
		float _pageHeight = vpage.GetHeight();
		float _pageWidth = vpage.GetWidth();
		float _pageScale = vpage.GetScale();
				
		Page currentPage = m_doc.GetPage(_index);
		currentPage.ObjsStart();
		float[] _startPos = new float[]{0,0}, _endPos = new float[]{0,0};
		// Converts the band from page units to view pixels measured from the bottom, e.g. height
		// 1200, scale 1.5 and rect_Top 0 give startPos[1] = 1200.
		_startPos[0] = 0; _startPos[1] = _pageHeight - rect_Top * _pageScale;
		_endPos[0] = 0; _endPos[1] = _pageHeight - rect_Bottom * _pageScale;
		
		int _startIndex = 0, _endIndex = 0;
		// The first character whose scaled rect[3] falls below the band's top starts the range; if
		// none does, the index stays 0.
		for(int i = 0; i < currentPage.ObjsGetCharCount(); i++)
		{
			float[] rect = new float[4];
			currentPage.ObjsGetCharRect(i, rect);
			
			if( rect[3] * _pageScale < _startPos[1] )
			{
				_startIndex = i;
				break;
			}
		}
		
		// Scanning backwards, the last character whose scaled rect[1] lies strictly inside the
		// band ends the range.
		for(int i = currentPage.ObjsGetCharCount() - 1; i >= 0; i--)
		{
			float[] rect = new float[4];
			currentPage.ObjsGetCharRect(i, rect);
			
			if( (rect[1] * _pageScale < _startPos[1]) && (rect[1] * _pageScale > _endPos[1]) )
			{
				_endIndex = i;
				break;
			}
		}
		
		str = currentPage.ObjsGetString(_startIndex, _endIndex);
		currentPage.Close();

		return str;
	}
	
	private void HilightSentence(int _startPos, int _endPos)
	{
		if( m_doc == null )	{ return; }
		
		Page currentPage = m_doc.GetPage(curPageNo);
		currentPage.ObjsStart();
		String str = currentPage.ObjsGetString(_startPos, _endPos);
		
		// Clears the page highlighted last time, which can differ from curPageNo after a page
		// change.
		Page annotPage = m_doc.GetPage(annotPageNo);
		m_reader.PDFRemoveAllAnnot(annotPage);
		
		int ichar = _startPos;
		int ichar_end = _endPos;
		float[] rect = new float[4];
		float[] rect_end = new float[4];
		currentPage.ObjsGetCharRect(ichar, rect);
		currentPage.ObjsGetCharRect(ichar_end, rect_end);
		// Marks characters _startPos through _endPos of the current page with markup type 0.
		currentPage.AddAnnotMarkup(ichar, ichar_end, 0);
		
		PDFView pdf = m_reader.GetPDFView();
		PDFVPage vpage = pdf.vGetPage(curPageNo);
		// Renders the page synchronously so the new highlight shows at once.
		pdf.vRenderSync(vpage);
		
		// Recorded so the next call removes this highlight first.
		annotPageNo = curPageNo;
		tvMagnify.setText( str );
		
		annotPage.Close();
		currentPage.Close();
	}
	
	private void CancelRect()
	{
		m_reader.PDFCancel();
		// Returns to view mode 0, the mode confirmRect also restores.
		m_reader.PDFSetView(0);
		magnifyBar.setVisibility(View.VISIBLE);
		actBar.setVisibility(View.VISIBLE);
		btnConfirm.setEnabled(false);
		btnCancel.setEnabled(false);
		btnHilight.setEnabled(true);
	}
	
	private void confirmRect()
    {
        // The rectangle is read before PDFCancel ends the selection.
        float[] _rects = m_reader.GetSelectRects();
        m_reader.PDFCancel();
        if( _rects != null )
        {
            PDFView pdf = m_reader.GetPDFView();
            PDFVPage vpage = pdf.vGetPage( curPageNo );
            float _pageScale = vpage.GetScale();
            // Divided by the scale to store page units, e.g. a top of 300 px at scale 1.5 gives
            // rect_Top = 200.
            rect_Top = _rects[1] / _pageScale;
            rect_Bottom = _rects[3] / _pageScale;
            setRangeOfIndex(curPageNo);
        }
        m_reader.PDFSetView( 0 );
        
        magnifyBar.setVisibility(View.VISIBLE);
        actBar.setVisibility(View.VISIBLE);
        btnConfirm.setEnabled(false);
        btnCancel.setEnabled(false);
        btnHilight.setEnabled(true);
    }
	
    private void setRect()
    {	
        // Switches to view mode 3 on the current page so PDFSetRect lets the user drag a
        // rectangle; old highlights are removed first.
        m_reader.PDFSetView( 3 );
        m_reader.PDFGotoPage(curPageNo);
        m_reader.PDFSetRect(0);
        Page annotPage = m_doc.GetPage(curPageNo);
        m_reader.PDFRemoveAllAnnot(annotPage);
        
        magnifyBar.setVisibility(View.INVISIBLE);
        actBar.setVisibility(View.INVISIBLE);
        btnConfirm.setEnabled(true);
        btnCancel.setEnabled(true);
        btnHilight.setEnabled(false);
        
        annotPage.Close();
    }
    
    private void setRectAndHighLight()
    {
    	float[] _rects = m_reader.GetSelectRects();
        PDFView pdf = m_reader.GetPDFView();
        PDFVPage vpage = pdf.vGetPage( curPageNo );
        float _pageHeight = vpage.GetHeight();
		float _pageWidth = vpage.GetWidth();
		float _pageScale = vpage.GetScale();
        
        m_reader.PDFCancel();
        if( _rects != null )
        {
        	Page currentPage = m_doc.GetPage(curPageNo);
    		currentPage.ObjsStart();
    		float[] _startPos = new float[]{0,0}, _endPos = new float[]{0,0};
    		// Unlike setRangeOfIndex, the selection's pixel values are used directly, with no
    		// division by the scale.
    		_startPos[0] = _rects[0]; _startPos[1] = _pageHeight - _rects[1];
    		_endPos[0] = _rects[2]; _endPos[1] = _pageHeight - _rects[3];
    		
    		int _startIndex = 0, _endIndex = 0;
    		for(int i = 0; i < currentPage.ObjsGetCharCount(); i++)
    		{
    			float[] rect = new float[4];
    			currentPage.ObjsGetCharRect(i, rect);
    			
    			if( rect[3] * _pageScale < _startPos[1] )
    			{
    				_startIndex = i;
    				break;
    			}
    		}
    		
    		for(int i = currentPage.ObjsGetCharCount() - 1; i >= 0; i--)
    		{
    			float[] rect = new float[4];
    			currentPage.ObjsGetCharRect(i, rect);
    			
    			if( (rect[1] * _pageScale < _startPos[1]) && (rect[1] * _pageScale > _endPos[1]) )
    			{
    				_endIndex = i;
    				break;
    			}
    		}
    		
    		HilightSentence(_startIndex, _endIndex);
        }
    }

	private void HilightWholePageText()
	{
		// Result is not kept; the highlight uses the range already stored by setRangeOfIndex.
		GetAllPageText();

		Page annotPage = m_doc.GetPage(curPageNo);
		m_reader.PDFRemoveAllAnnot(annotPage);
		annotPage.Close();
		
		// Marks the whole band of the current page at once rather than a single chunk.
		HilightSentence(curStartIndex, curEndIndex);
	}
	
	/**
	 * Reads curPageNo rather than _pageNo, so callers set curPageNo first (OnPageChanged and
	 * ClickNextSentence do).
	 */
	private void setRangeOfIndex(int _pageNo)
	{
		PDFView pdf = m_reader.GetPDFView();
		PDFVPage vpage = pdf.vGetPage(curPageNo);
		float _pageHeight = vpage.GetHeight();
		float _pageWidth = vpage.GetWidth();
		float _pageScale = vpage.GetScale();
		
		Page currentPage = m_doc.GetPage(curPageNo);
		currentPage.ObjsStart();
		float[] _startPos = new float[]{0,0}, _endPos = new float[]{0,0};
		_startPos[0] = 0; _startPos[1] = _pageHeight - rect_Top * _pageScale;
		_endPos[0] = 0; _endPos[1] = _pageHeight - rect_Bottom * _pageScale;
		
		int _startIndex = 0, _endIndex = 0;
		for(int i = 0; i < currentPage.ObjsGetCharCount(); i++)
		{
			float[] rect = new float[4];
			currentPage.ObjsGetCharRect(i, rect);
			
			if( rect[3] * _pageScale < _startPos[1] )
			{
				_startIndex = i;
				break;
			}
		}
		
		for(int i = currentPage.ObjsGetCharCount() - 1; i >= 0; i--)
		{
			float[] rect = new float[4];
			currentPage.ObjsGetCharRect(i, rect);
			
			if( (rect[1] * _pageScale < _startPos[1]) && (rect[1] * _pageScale > _endPos[1]) )
			{
				_endIndex = i;
				break;
			}
		}
		
		currentPage.Close();
		// Stored range drives the Prev and Next chunk arithmetic.
		curStartIndex = _startIndex;
		curEndIndex = _endIndex;
	}
	
	private void ClickPrevSentence()
	{
		// Clamps at chunk 0 instead of moving to the previous page.
		if(curSentenceNo < 1)
		{
			curSentenceNo = 0;
		}
		else 
		{
			curSentenceNo--;
		}
		
		Page currentPage = m_doc.GetPage(curPageNo);
		currentPage.ObjsStart();
		int pagchar = curEndIndex;
		// pagchar is decremented only when the page count equals curPageNo.
		if(m_doc.GetPageCount() == curPageNo && pagchar > 0) { pagchar--; }
		
		// E.g. curStartIndex 10, curEndIndex 1200 and chunk 2 give 1010..1510, capped to 1200.
		int _startPos = curSentenceNo * CHARACTER_COUNT + curStartIndex;
		int _endPos = (curSentenceNo + 1) * CHARACTER_COUNT + curStartIndex;
		if(_endPos > pagchar) { _endPos = pagchar; }
		
		currentPage.Close();
		HilightSentence(_startPos, _endPos);
	}
	
	private void ClickNextSentence()
	{
		Page currentPage = m_doc.GetPage(curPageNo);
		currentPage.ObjsStart();
		int pagchar = curEndIndex;
		// Advances while the next chunk still starts before the range end, e.g. start 0, end 1200:
		// chunk 1 moves to 2 (1000 < 1200), but chunk 2 does not (1500).
		if( (curSentenceNo + 1) * CHARACTER_COUNT + curStartIndex < pagchar)
		{
			curSentenceNo++;
		}
		else if((m_doc.GetPageCount() - 1) > curPageNo)
		{
			currentPage.Close();
			curPageNo++;
			m_reader.PDFGotoPage(curPageNo);
			setRangeOfIndex(curPageNo);
			curSentenceNo = 0;
			currentPage = m_doc.GetPage(curPageNo);
			currentPage.ObjsStart();
			pagchar = curEndIndex;
		}
		
		int _startPos = curSentenceNo * CHARACTER_COUNT + curStartIndex;
		int _endPos = (curSentenceNo + 1) * CHARACTER_COUNT + curStartIndex;
		// Capped one below the range end, unlike ClickPrevSentence, which caps at pagchar itself.
		if(_endPos >= pagchar) { _endPos = pagchar - 1; }
		
		currentPage.Close();
		HilightSentence(_startPos, _endPos);
	}
	
	private void ClickThumbPage()
	{
		// Thumbnails and magnify text share space, so exactly one of them is shown.
		if( m_thumb.getVisibility() == View.VISIBLE )
		{
			m_thumb.setVisibility(View.INVISIBLE);
			tvMagnify.setVisibility(View.VISIBLE);
		}
		else
		{
			m_thumb.setVisibility(View.VISIBLE);
			tvMagnify.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void OnPageModified(int pageno) {
		m_thumb.thumbUpdatePage(pageno);
	}

	@Override
	public void OnPageChanged(int pageno) {
		// Any page change restarts chunking at the top of the new page's band.
		curPageNo = pageno;
		curSentenceNo = 0;
		
		setRangeOfIndex(pageno);
		
		m_thumb.thumbGotoPage(pageno);
	}

	@Override
	public void OnPageSentenceTapped(int pageno, float x, float y) {
	}

	@Override
	public void OnAnnotClicked(PDFVPage vpage, Page.Annotation annot) {
	}

	@Override
	public void OnSelectEnd(String text) {
	}

	@Override
	public void OnOpenURI(String uri) {
	}

	@Override
	public void OnOpenJS(String js) {
	}

	@Override
	public void OnOpenMovie(String path) {
	}

	@Override
	public void OnOpenSound(int[] paras, String path) {
	}

	@Override
	public void OnOpenAttachment(String path) {
	}

	@Override
	public void OnOpen3D(String path) {
	}

	@Override
	public void OnZoomStart() {
	}

	@Override
	public void OnZoomEnd() {
	}

	@Override
	public void OnPageClicked(int pageno) {
		// A tap on a thumbnail scrolls the reader to that page.
		m_reader.PDFGotoPage(pageno);
	}
	
	static Bitmap m_def_pdf_icon = null;
	private boolean is_notified = false;
	/**
	 * Together with is_notified, holds at most one pending unlock, so two unlocks with no lock in
	 * between count as one.
	 */
	private boolean is_waitting = false;
	// Hand-off lock: waits until unlock_file() has been called once since the last lock.
	private synchronized void lock_file()
	{
		try
		{
			// Consumes an earlier unlock without waiting.
			if( is_notified )
			{
				is_notified = false;
			}
			else
			{
				is_waitting = true;
				// Exceptions from wait are swallowed, so an interrupt returns without a matching
				// unlock.
				wait();
				is_waitting = false;
			}
		}
		catch (Exception e) 
		{
		
		}
	}
	private synchronized void unlock_file()
	{
		// Wakes a waiting locker, otherwise leaves the pass for the next lock_file.
		if( is_waitting )
			notify();
		else
			is_notified = true;
	}
	private boolean renderThumb(ImageView ivThumb, String _pdfPath)
	{
		String sdPath = Environment.getExternalStorageDirectory() + "/Ebook";
		_pdfPath = sdPath + "/" + _pdfPath;
		
		Bitmap bmp = null;
		Bitmap tmpBmp = m_def_pdf_icon;
		String thumbName = null;
		// A cached thumbnail skips document opening and the lock entirely.
		if( Global.save_thumb_in_cache )
		{
			thumbName = CommonUtil.getThumbName(_pdfPath);
			if( thumbName != null )
			{
				bmp = CommonUtil.loadThumb(this, thumbName);
				if( bmp != null )
				{
					tmpBmp = bmp;
					ivThumb.setImageBitmap(tmpBmp);
					return true;
				}
			}
		}

		lock_file();
		Document doc = new Document();
		boolean result = false;
		if( doc.Open(_pdfPath, null) == 0 )
		{
			Page page = doc.GetPage(0);
			float w = doc.GetPageWidth(0);
			float h = doc.GetPageHeight(0);
			// The bitmap takes the default icon's size, so all thumbnails match.
			int iw = tmpBmp.getWidth();
			int ih = tmpBmp.getHeight();
			
			try
			{
				bmp = Bitmap.createBitmap(iw, ih, Bitmap.Config.ARGB_8888);
				bmp.eraseColor(0);
				// Uses the smaller ratio to fit the whole page, e.g. a 100x140 icon and a 612x792
				// page give min(0.163, 0.177) = 0.163.
				float ratiox = iw / w;
				float ratioy = ih / h;
				if( ratiox > ratioy ) ratiox = ratioy;
				if( page.RenderThumb(bmp) == false )
				{
					Canvas canvas = new Canvas(bmp);
					Paint paint = new Paint();
					paint.setARGB(255, 255, 255, 255);
					// Draws a white page area centred in the bitmap, e.g. about 100x129 px
					// starting 5 px down in the example above.
					canvas.drawRect((iw - w * ratiox) / 2, (ih - h * ratiox) / 2, (iw + w * ratiox) / 2, (ih + h * ratiox) / 2, paint);
					// Negative y scale with the bottom edge as origin flips the PDF's upward y
					// axis into bitmap rows.
					Matrix mat = new Matrix(ratiox, -ratiox, (iw - w * ratiox) / 2, (ih + h * ratiox) / 2);
					page.RenderToBmp(bmp, mat);
					mat.Destroy();
					// An unfinished render is dropped, so the image view is given null and nothing
					// is cached.
					if( page.RenderIsFinished() == false )
					{
						bmp.recycle();
						bmp = null;
					}
					else if( Global.save_thumb_in_cache )
					{
						CommonUtil.saveThumb(this, thumbName, bmp);
					}
				}
				tmpBmp = bmp;
				ivThumb.setImageBitmap(tmpBmp);
			}
			catch (Exception e) 
			{
			
			}
			page.Close();
			doc.Close();
			// Released on both branches so the next lock_file, in onOpenPDF or another
			// renderThumb, can proceed.
			unlock_file();
			if( bmp != null )
			{
				result = true;
			}
		}
		else
		{
			unlock_file();
		}
		return result;
	}
}
