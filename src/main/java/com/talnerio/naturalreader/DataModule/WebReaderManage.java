/*
 * Keeps one shared reader that shows a window of book pages as HTML spans inside a WebView, and
 * keeps that window, the seek bar and the highlighted sentence in step. A load runs
 * loadPagesForThisCenter, which sets the isScroll busy flag, then refreshHtmlByCurrentShowIndex,
 * which builds up to 21 pages around currentShowIndex and hands them to the page script. The
 * script then calls back through the WebAppInterface bound as "Android", and the non-locate path
 * of moveTo ends with unlockScroll. Scroll events, seek bar drags and locate requests all move
 * currentShowIndex, then either scroll within the loaded range or start a new load. Much of the
 * work is posted to the view's thread, and several steps wait 200 or 500 ms before the next script
 * call.
 */
package com.talnerio.naturalreader.DataModule;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.Bean.Page;
import com.talnerio.naturalreader.VerticalSeekBar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Web book reader.
 */
public class WebReaderManage implements java.io.Serializable{

    /**
     * Events sent to the host screen. startToLoadHtml fires only when a new page window is built.
     * finishLoadHtml fires 200 ms after moveTo scrolls. clickSentence receives the global sentence
     * index. toastPosition receives a 1-based "n / total" text.
     */
    public interface WebReaderCallback{
        void startToLoadHtml();
        void finishLoadHtml();
        void clickSentence(int index);
        void toastPosition(String message);
    }

    public ObservableWebView webView;
    public VerticalSeekBar seekBar;
    /**
     * Top of each loaded page in page units, held as decimal strings and parsed with
     * Integer.valueOf. Entry i belongs to page startLoadIndex + i. The list is replaced whenever
     * getTextPositions runs.
     */
    public List<String> positions;
    private List<Page> pages;

    /**
     * Last value reported by the seek bar while dragging. It is only acted on when the drag stops.
     */
    private int _mCurProgress;
    public int hilightIndex = 0, oldHilightIndex = 0;
    /**
     * Inclusive range of page indexes now rendered in the web view. A value of -1 means nothing
     * has been loaded yet.
     */
    public int startLoadIndex = -1, lastLoadIndex = -1;
    public int currentShowIndex = 0, currentSentenceIndex = 0;
    /**
     * Holds one token per pending debounced scroll event. A scroll is handled only when its
     * removal leaves the list empty.
     */
    List<String> scrolls;
    /**
     * Half of this value is taken before currentShowIndex, giving a window of at most refreshSize
     * + 1 pages. It also sets the edge distance, in page units, that triggers a reload.
     */
    final int refreshSize = 20;
    public float scrollFactor = 3;       // Magnification of scroll and webview content size
    /**
     * Busy flag. While it is true, scroll events are ignored and loadPagesForThisCenter does
     * nothing. unlockScroll clears it.
     */
    Boolean isScroll = false;
    private boolean isLocate = false;
    /**
     * Sentence to jump to once a locate-triggered load finishes. The value is -1 when no locate is
     * pending.
     */
    private int locateSenIndex = -1;
    private boolean isHighlight = false;
    public WebReaderCallback webreaderCallback;
    /**
     * Sentence indexes that were highlighted and may need recovernow. After each hilightSentence
     * run it holds exactly one index.
     */
    private List<Integer> hilights;
    /**
     * False until the first getSentenceRange callback after init. That first callback only scrolls
     * to hilightIndex.
     */
    private boolean isInited = false;

    /**
     * Private constructor.
     *
     */
    private WebReaderManage(){
    }

    /**
     * Retrieve this classes singleton instance.
     *
     * @return Returns the singleton instance of this class.
     */
    public static WebReaderManage sharedInstance(){
        // The holder class is initialised on the first call, so the instance is created lazily and
        // only once.
        return SingletonHolder.INSTANCE;
    }

    /**
     * Deserialising returns the shared instance, so there is never a second copy.
     */
    private Object readResolve() {
        return sharedInstance();
    }

    private static class SingletonHolder {
        static final WebReaderManage INSTANCE = new WebReaderManage();
    }

    /**
     * Init web view setting.
     *
     * @param web           Reader web view.
     * @param pages         Page list.
     * @param readPos       Current read index.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void initWebViewSetting(ObservableWebView web, VerticalSeekBar seek, List<Page> pages, int readPage, int readPos){

        // Resets the load range, highlight and init state, so calling this again on a new view
        // starts a fresh load cycle.
        isInited = false;
        lastLoadIndex = -1;
        startLoadIndex = -1;
        currentSentenceIndex = 0;
        hilightIndex = readPos;
        hilights = new ArrayList<>();

        positions = new ArrayList<>();

        this.webView = web;
        seekBar = seek;
        this.pages = pages;
        currentShowIndex = readPage;

        webView.getSettings().setJavaScriptEnabled(true);
        // The page script reaches WebAppInterface under the global name "Android".
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        scrolls = new ArrayList<>();
        // Scroll handler. It updates currentShowIndex and the seek bar from the loaded page tops,
        // and near either edge it loads a new window.
        webView.setOnScrollChangedCallback(new ObservableWebView.OnScrollChangedCallback() {

            public void onScrollChange(final int x, final int y, final int oldx, final int oldy) {

                webView.post(new Runnable() {                // process it in main thread
                    @Override
                    public void run() {
                        // Scrolls caused by the code itself, while isScroll is set, are dropped.
                        if (!isScroll) {
                            scrolls.add("scroll");                  // Simulate semaphore for scroll loading problem

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                // With equal 200 ms delays, tasks finish in arrival order. Only
                                // the last event's task sees an empty list, so a burst of three
                                // scrolls is handled once, with the last y and oldy.
                                scrolls.remove(0);

                                if (scrolls.size() == 0){
                                    // Scrolling down. Worked example: positions 0, 400 and 900
                                    // with factor 3 give tops of 0, 1200 and 2700 px. For y =
                                    // 1500, i stops at 2, so page startLoadIndex + 1 is shown.
                                    if (y > oldy) {

                                        int i;
                                        for (i = 0; i < positions.size(); i ++) {
                                            // positions hold page tops in page units; multiplying
                                            // by scrollFactor turns them into view pixels. The
                                            // first page whose top is below y is the page after
                                            // the visible one, hence i - 1 (above the first top,
                                            // the first page).
                                            if (y >= Integer.valueOf(positions.get(i)) * scrollFactor) {
                                                continue;
                                            } else{
                                                // Returning here also skips the edge checks below
                                                // when the shown page has not changed.
                                                if (startLoadIndex + Math.max(i - 1, 0) == currentShowIndex)
                                                    return;

                                                currentShowIndex = startLoadIndex + Math.max(i - 1, 0);
                                                if (seekBar.getProgress() != currentShowIndex)
                                                    seekBar.setProgress(currentShowIndex);
                                                break;
                                            }
                                        }

                                        // y is past every page top, so the last loaded page is
                                        // shown.
                                        if (i == positions.size()) {
                                            currentShowIndex = startLoadIndex + positions.size() - 1;
                                            if (seekBar.getProgress() != currentShowIndex)
                                                seekBar.setProgress(currentShowIndex);
                                        }
                                    } else {
                                        // Scrolling up. This scans from the bottom for the last
                                        // page whose top is at or above y.
                                        int i;
                                        for (i = positions.size() - 1; i >= 0; i --) {
                                            if (y >= Integer.valueOf(positions.get(i)) * scrollFactor){
                                                if (startLoadIndex + i == currentShowIndex)
                                                    return;

                                                currentShowIndex = startLoadIndex + i;
                                                if (seekBar.getProgress() != currentShowIndex)
                                                    seekBar.setProgress(currentShowIndex);
                                                break;
                                            } else{
                                                continue;
                                            }
                                        }

                                        // y is above every page top, so the first loaded page is
                                        // shown.
                                        if (i == -1){
                                            currentShowIndex = startLoadIndex;
                                            if (seekBar.getProgress() != currentShowIndex)
                                                seekBar.setProgress(currentShowIndex);
                                        }
                                    }

                                    // Content height is scaled by scrollFactor to match scroll
                                    // pixels.
                                    int cheight = (int)(webView.getContentHeight() * scrollFactor);
                                    int wheight = webView.getHeight();

                                    // The bottom edge is within scrollFactor * refreshSize = 60 px
                                    // while scrolling down. Advancing currentShowIndex first
                                    // shifts the new window forward.
                                    if ((cheight - y - wheight) <= (scrollFactor * refreshSize) && y > oldy){
                                        if (currentShowIndex < (pages.size() - 1)) {
                                            currentShowIndex ++;
                                        }
                                        loadPagesForThisCenter();
                                    } else if(y <= (scrollFactor * refreshSize) && y < oldy){
                                        loadPagesForThisCenter();
                                    }
                                }
                                }
                            }, 200);

                        }
                    }

                });
            }
        });

        // Seek bar positions map one-to-one to page indexes 0 to pages.size() - 1.
        seekBar.setMax(pages.size() - 1);
        seekBar.setProgress(currentShowIndex);

        seekBar.verticalSeekBarChangeListener = new VerticalSeekBar.OnVerticalSeekBarChangeListener(){

            @Override
            public void onSetProgress(int pos) {
                _mCurProgress = pos;
            }

            @Override
            public void onStartTrackingTouch() {

            }

            @Override
            public void onStopTrackingTouch() {

                // Runs after the drag ends. A page inside the loaded range is only scrolled to.
                // Any other page needs a new window.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        int progress = _mCurProgress;
                        currentShowIndex = progress;
                        webreaderCallback.toastPosition(String.valueOf(currentShowIndex + 1) + " / " + pages.size());

                        if (progress <= lastLoadIndex && progress >= startLoadIndex){
                            // Set before the script scroll so the resulting scroll events are
                            // ignored until moveTo clears the flag.
                            isScroll = true;
                            String js = "javascript:scrollToPage(" + (currentShowIndex) + ");";
                            webView.loadUrl(js);
                        } else {
                            loadPagesForThisCenter();
                        }
                    }
                });

            }
        };

        webView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Loads the reader page from the app assets. The first window is built only after
        // onPageFinished has applied font and colours.
        webView.loadUrl("file:///android_asset/email.html");
        webView.setWebViewClient(new WebViewClient(){
            public void onPageFinished(WebView view, String url){
                // Line height is font size * 1.2, truncated. For example, size 20 gives 24.
                setFont(Global.g_Font[NrSettings.sharedInstance().fontName], Integer.valueOf(Global.g_TextSize[NrSettings.sharedInstance().fontSize]), (int)(Integer.valueOf(Global.g_TextSize[NrSettings.sharedInstance().fontSize]) * 1.2));
                setColor(Global.g_curReaderTextColor, Global.g_curHilightColor, Global.g_curReaderBackgroundColor);
                loadPagesForThisCenter();
            }
        });

    }

    /**
     * Get a sentence of a page.
     */
    public String getSentence(Integer pageIndex, Integer senIndex){
        // Indexes are per page. An out-of-range page or sentence throws IndexOutOfBoundsException.
        List<String> senList = pages.get(pageIndex).getmSentences();
        return senList.get(senIndex);
    }

    /**
     * Shows a page and scrolls to a sentence in it. senIndex goes straight to scrollToSen.
     */
    public void locateSentence(final Integer pageIndex, final Integer senIndex){
        webView.post(new Runnable() {
            @Override
            public void run() {
                currentShowIndex = pageIndex;
                if (pageIndex <= lastLoadIndex && pageIndex >= startLoadIndex){
                    String js = "javascript:scrollToSen(" + String.valueOf(senIndex) + ");";
                    webView.loadUrl(js);
                } else {
                    // The target page is not loaded, so the sentence is remembered; moveTo scrolls
                    // to it after the new window is ready.
                    isLocate = true;
                    locateSenIndex = senIndex;
                    loadPagesForThisCenter();
                }

            }
        });
    }

    /**
     * Asks the script to scroll to a sentence without any range check.
     */
    public void scrollToSentence(final Integer senIndex){
        webView.post(new Runnable() {
            @Override
            public void run() {
                String js = "javascript:scrollToSen(" + String.valueOf(senIndex) + ");";
                webView.loadUrl(js);
            }
        });
    }

    /**
     * Same in-range test as seek bar release: scroll within the window, or load a new one.
     */
    public void scrollToPage(final Integer pageIndex){
        webView.post(new Runnable() {
            @Override
            public void run() {
                currentShowIndex = pageIndex;
                if (pageIndex <= lastLoadIndex && pageIndex >= startLoadIndex){
                    String js = "javascript:scrollToPage(" + (currentShowIndex) + ");";
                    webView.loadUrl(js);
                } else {
                    loadPagesForThisCenter();
                }

            }
        });
    }

    public void refreshHtmlByCurrentShowIndex() {
        // Worked example with 60 pages: currentShowIndex 5 gives 0..20, and 50 gives 40..59,
        // because the end is clamped to the last page.
        int startIndex = currentShowIndex - refreshSize / 2;
        if (startIndex < 0)
            startIndex = 0;

        int endIndex = startIndex + refreshSize;

        if (endIndex >= pages.size())
            endIndex = pages.size() - 1;

        Log.d("index: ", "startIndex: " + String.valueOf(startIndex) + " startLoadIndex: " + startLoadIndex + "endIndex: " + String.valueOf(endIndex) + " lastLoadIndex: " + lastLoadIndex);

        // Don't need to reloading web content, and just finish loading.
        if (startIndex >= startLoadIndex && endIndex <= lastLoadIndex){

            // The requested window is already rendered, so only the busy flag set by
            // loadPagesForThisCenter is released.
            unlockScroll();

        } else {
            webreaderCallback.startToLoadHtml();
            // The range is stored before the HTML is built. Callbacks such as appendHtmlFinished
            // read it later.
            startLoadIndex = startIndex;
            lastLoadIndex = endIndex;
            appendString(generateHtmlString(startLoadIndex, lastLoadIndex));
        }
    }

    /**
     * Entry point for every reload. The busy flag is set inside the posted task, so two calls made
     * before it runs can both post a reload.
     */
    public void loadPagesForThisCenter(){

        if (!isScroll){
            webView.post(new Runnable() {
                @Override
                public void run() {
                    isScroll = true;
                    refreshHtmlByCurrentShowIndex();
                }
            });
        }

    }

    /**
     * Clears the busy flag together with any pending locate and the highlight-done mark.
     */
    private void unlockScroll(){
        isScroll = false;
        isLocate = false;
        isHighlight = false;
        locateSenIndex = -1;
    }

    /**
     * Generate html string from the pages in the given range.
     */
    private String generateHtmlString(int startIndex, int endIndex){
        String html = "";
        // An invalid or reversed range yields an empty string.
        if (startIndex <= endIndex && startIndex >= 0 && endIndex < pages.size()) {
            for (int i = startIndex; i <= endIndex; i ++) {
                int startSentenceIndex = 0;

                // Gives a global sentence index by summing the sentence counts of all earlier
                // pages. For example, with counts 3, 5 and 2, page 2 starts at 8.
                for (int j = 0; j != i; j ++){
                    Page page = pages.get(j);
                    startSentenceIndex += page.getmSentences().size();
                }

                Page page = pages.get(i);

                String pageStr = "";

                for (String s : page.getmSentences()) {
                    String sentence = escapeHtml(s.replaceAll("\"", ""));        // Quotation makes html string error
                    pageStr += String.format("<span id='sen%d' onclick='clickSen(%d)'>%s</span>", startSentenceIndex, startSentenceIndex, sentence);
                    startSentenceIndex++;
                }

                pageStr = formatHtmlString(pageStr);             // Process spaces and blank lines

                String sentenceHtml;

                // Pages after the first get two breaks before their "Page n" heading, which is
                // 1-based.
                if (html.equals("")) {
                    sentenceHtml = String.format("<span id='text%d'><span class='cls3'>Page %d</span></br>%s</span>", i, i + 1, pageStr);
                } else {
                    sentenceHtml = String.format("</br></br><span id='text%d'><span class='cls3'>Page %d</span></br>%s</span>", i, i + 1, pageStr);
                }
                if (i == 62)
                    Log.e("indexes: ", sentenceHtml);
                html += sentenceHtml;
            }
        }

        return html;
    }

    /**
     * Turns markup, quote, percent and backslash characters and the U+2028/U+2029 separators into
     * entities. The result holds none of them raw.
     */
    private static String escapeHtml(String text){
        StringBuilder sb = new StringBuilder(text.length());
        for (int k = 0; k < text.length(); k ++) {
            char c = text.charAt(k);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                case '%': sb.append("&#37;"); break;
                case '\\': sb.append("&#92;"); break;
                case '\u2028': sb.append("&#8232;"); break;
                case '\u2029': sb.append("&#8233;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private String formatHtmlString(String pageString){
        // Non-breaking spaces become plain spaces, carriage returns are dropped and newlines
        // become breaks. This runs on the whole page, spans included.
        String formatString = pageString.replaceAll("\u00a0", " ").replaceAll("\r", "").replaceAll("\n", "</br>");

        // Removes spaces before a break. The loop runs once, because replaceAll leaves the matcher
        // at the end.
        Pattern p = Pattern.compile("[ ]{1,}</br>");
        Matcher m = p.matcher(formatString);

        while(m.find()){
            formatString = m.replaceAll("</br>");
            Log.e("indexes: ","sd");
        }

        // Removes spaces after a break.
        p = Pattern.compile("</br>[ ]{1,}");
        m = p.matcher(formatString);
        while(m.find()){
            formatString = m.replaceAll("</br>");
            Log.e("indexes: ","sd2");
        }

        // Any run of three or more breaks becomes a single break, so "a\n\n\nb" becomes "a</br>b",
        // while two breaks stay as two.
        p = Pattern.compile("(</br>){3,}");
        m = p.matcher(formatString);
        while(m.find()){
            formatString = m.replaceAll("</br>");
            Log.e("indexes: ","sd3");
        }

        return formatString;
    }

    /**
     * Load html string to web view, trigger js appendHtmlFinished.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void appendString(final String string){
        Log.e("indexes: ", string);

        webView.post(new Runnable() {
            @Override
            public void run() {
                // The HTML sits inside a double-quoted script literal. It relies on the earlier
                // steps that leave no raw double quote, backslash or newline in it.
                String js = "javascript:append(\"" + string + "\");";
                webView.loadUrl(js);
            }
            });
    }

    public void setFont(final String fontName, final Integer fontSize, final Integer lineHeight){
        webView.post(new Runnable() {
            @Override
            public void run() {
                // Size is sent in px and line height in pt.
                String js = "javascript:setFont('" + fontName + "','" + String.valueOf(fontSize) + "px','" + String.valueOf(lineHeight) + "pt');";
                webView.loadUrl(js);
            }
        });
    }

    public void setColor(final String textColor, final String hilightColor, final String backColor){
        webView.post(new Runnable() {
            @Override
            public void run() {
                String js = "javascript:setColor('" + textColor + "','" + hilightColor + "','" + backColor + "');";
                webView.loadUrl(js);
            }
        });
    }

    public void setBackColor(final String backColor){
        webView.post(new Runnable() {
            @Override
            public void run() {
                // Sets the body background directly, without going through the page script.
                String jsStr = String.format("document.body.style.background='%s';", backColor);
                String js = "javascript:" + jsStr;
                webView.loadUrl(js);
            }
        });
    }

    public void setTextColor(final String textColor){
        webView.post(new Runnable() {
            @Override
            public void run() {
                String jsStr = String.format("document.body.style.color='%s';", textColor);
                String js = "javascript:" + jsStr;
                webView.loadUrl(js);
            }
        });
    }

    /**
     * Clears earlier highlights and highlights index. Earlier entries equal to index are dropped
     * without recovernow.
     */
    public void hilightSentence(final int index){

        webView.post(new Runnable() {

            @Override
            public void run() {

                if (hilights.size() != 0){
                    Iterator<Integer> iterator = hilights.iterator();
                    while (iterator.hasNext()) {
                        Integer hili = iterator.next();
                        if (index == hili)
                            iterator.remove();
                        else {
                            String js1 = "javascript:recovernow(" + hili + ");";
                            webView.loadUrl(js1);
                            iterator.remove();
                        }
                    }
                }

                // The script receives both the new and the previous index. oldHilightIndex keeps
                // the previous one for highlightFinish.
                String js = "javascript:highlight(" + index + "," + hilightIndex + ");";
                oldHilightIndex = hilightIndex;
                hilightIndex = index;
                webView.loadUrl(js);
                hilights.add(index);
            }
        });

    }

    /**
     * Web javascript interface.
     */
    public class WebAppInterface {

        /**
         * The shared reader whose fields these callbacks read and change. Calls from the page may
         * arrive off the UI thread, so view work is posted.
         */
        WebReaderManage mContext;

        WebAppInterface(WebReaderManage c) {
            mContext = c;
        }

        @JavascriptInterface
        public void appendHtmlFinished(){
            final WebView webView = mContext.webView;
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // After 200 ms the script is asked for the tops of the pages in the current
                    // load range. The range is read when the task runs.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String js = "javascript:getTextPositionsWithRange(" + mContext.startLoadIndex + "," + mContext.lastLoadIndex + ");";
                            mContext.webView.loadUrl(js);
                        }
                    }, 200);
                }
            });
        }

        @JavascriptInterface
        public void showToast(String toast) {

            final WebView webView = mContext.webView;

            webView.getHeight();
            webView.getBottom();
            webView.getTop();

        }

        @JavascriptInterface
        public void clickIndex(String indexStr) {
            final ObservableWebView webView = mContext.webView;

            // A non-numeric string throws NumberFormatException before the callback runs.
            mContext.hilightIndex = Integer.valueOf(indexStr);
            mContext.webreaderCallback.clickSentence(Integer.valueOf(indexStr));
        }

        /**
         * Asks the script for the positions of the previous and current highlighted sentences,
         * which arrive in getSentenceRange.
         */
        @JavascriptInterface
        public void highlightFinish(int nextIndex, int oldIndex) {
            final WebView webView = mContext.webView;
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // Marks the highlight as done so the next moveTo does not highlight again.
                    isHighlight = true;
                    Log.e("index: ", "locateSenIndex: " + locateSenIndex);

                    String js = "javascript:getSentenceRange(" + oldHilightIndex + "," + hilightIndex + ");";
                    webView.loadUrl(js);
                }
            });
        }

        @JavascriptInterface
        public void moveTo(String top, String rect) {

            webView.getHeight();
            webView.getBottom();
            webView.getTop();

            final WebView webView = mContext.webView;

            // A pending locate wins: the script scrolls to the remembered sentence instead of the
            // top.
            if (isLocate && locateSenIndex != -1){
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        isLocate = false;
                        // isLocate is cleared first, so the next moveTo takes the normal branch.
                        String js = "javascript:scrollToSen(" + (mContext.locateSenIndex) + ");";
                        mContext.webView.loadUrl(js);
                    }
                });

            } else {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        // top is in page units and is scaled to view pixels before scrolling, on
                        // the main thread.
                        webView.scrollTo(0, (int)(Integer.valueOf(top) * scrollFactor));

                        // The 200 ms wait lets the scroll settle before the host is told loading
                        // has finished and the busy flag is cleared.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mContext.webreaderCallback.finishLoadHtml();
                                // A highlight is started here only when none has finished since
                                // the flags were last cleared.
                                if (! isHighlight)
                                    mContext.hilightSentence(mContext.hilightIndex);
                                mContext.unlockScroll();
                            }
                        }, 200);
                    }
                });
            }
        }

        /**
         * Receives a sentence's top and a second value in page units, and compares them with the
         * visible scroll range in pixels.
         */
        @JavascriptInterface
        public void getSentenceRange(String x, String height, String i1, String i2){
            final WebReaderManage mainActivity = mContext;
            final WebView webView = mContext.webView;

            final int top = webView.getScrollY();
            final int bottom = top + webView.getHeight();

            final int senTop = (int)(Integer.valueOf(x) * mContext.scrollFactor);
            final int senBottom = (int)(Integer.valueOf(height) * mContext.scrollFactor);

            Log.e("index: ", "top: " + top + " bottom: " + bottom + " senTop: " + senTop + " senBottom: " + senBottom + " positions0: " + Integer.valueOf(mContext.positions.get(0)) * mContext.scrollFactor);
            Log.e("index: ", "size: " + (mContext.pages.size() - 1) + " curShowIndex: " + mContext.currentShowIndex + " lastLoadIndex: " + mContext.lastLoadIndex);

            // Initialize web view content to highlight start position
            if (!isInited){
                // First report after init: the script scrolls to the starting sentence. isScroll
                // stays set so those scroll events are ignored.
                isInited = true;
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        isScroll = true;
                        String js = "javascript:scrollToSen(" + (mContext.hilightIndex) + ");";
                        mContext.webView.loadUrl(js);
                    }
                });

            } else if (senTop <= bottom && senBottom >= top) {

                // Runs only when the sentence overlaps the visible area. When it is off screen,
                // nothing is done.
                webView.post(new Runnable() {
                    @Override
                    public void run() {

                        int curReadPageIndex = -1;
                        // The first page top at or below the sentence top marks the next page, so
                        // its index minus one is the reading page.
                        for (int i = 0; i < mContext.positions.size(); i ++) {

                            if (senTop <= Integer.valueOf(mContext.positions.get(i)) * mContext.scrollFactor) {
                                curReadPageIndex = i - 1 + mContext.startLoadIndex;
                                break;
                            }
                        }

                        // When the loop leaves -1, the last loaded page is used.
                        if (curReadPageIndex == -1){
                            curReadPageIndex = mContext.lastLoadIndex;
                        }

                        if (curReadPageIndex >=0 && mContext.currentShowIndex != curReadPageIndex) {
                            mContext.currentShowIndex = curReadPageIndex;
                            mContext.seekBar.setProgress(mContext.currentShowIndex);
                        }

                        // Reading has reached the last loaded page but not the book's end, so a
                        // window centred on it is loaded. Otherwise the script scrolls back to the
                        // highlighted sentence.
                        if (mContext.pages.size() - 1 != mContext.currentShowIndex && mContext.currentShowIndex == mContext.lastLoadIndex){
                            loadPagesForThisCenter();
                        } else {
                            isScroll = true;
                            String js = "javascript:scrollToSen(" + (mContext.hilightIndex) + ");";
                            mContext.webView.loadUrl(js);
                        }
                    }
                });

            }

        }

        @JavascriptInterface
        public void getTextPositions(String poss){
            // Splitting on "#" leaves a first element that is skipped. For example, "#0#400#900"
            // gives page tops 0, 400 and 900.
            final String[] positions = poss.split("#");
            final WebReaderManage mainActivity = mContext;
            final WebView webView = mContext.webView;

            mContext.positions = new ArrayList<>();
            for (int i = 1; i < positions.length; i ++){
                mContext.positions.add(positions[i]);
            }

            webView.post(new Runnable() {
                @Override
                public void run() {
                    // After 500 ms the script scrolls to the current page, reading
                    // currentShowIndex when the task runs.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String js = "javascript:scrollToPage(" + currentShowIndex + ");";
                            webView.loadUrl(js);
                        }
                    }, 500);
                }
            });

        }
    }

}
