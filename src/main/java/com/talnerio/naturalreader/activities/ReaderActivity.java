/*
 * Displays one book, either as HTML in a WebView or as a PDF in the PDF library's reader, and
 * reads it aloud sentence by sentence while highlighting each sentence. A worker thread converts
 * the file or extracts its text, then posts numbered messages to the main-thread handler, which
 * loads the page and ends in displayUI. Sentences are held in _mBookPages. A whole-book sentence
 * index ties them to the audio tables Global.g_DBPageInfo and Global.g_CerePageInfo and to
 * TTSLocalManage's sentence list. Global.getTTSEngineType picks downloaded audio, converted audio
 * or device TTS, and each completion callback advances the indexes and starts the next sentence.
 */
package com.talnerio.naturalreader.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.talnerio.naturalreader.Bean.Article;
import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.Bean.HtmlJSControl;
import com.talnerio.naturalreader.Bean.OnlineVoiceItem;
import com.talnerio.naturalreader.Bean.Page;
import com.talnerio.naturalreader.Bean.PageSentenceJSON;
import com.talnerio.naturalreader.DataModule.AudioConvertService;
import com.talnerio.naturalreader.DataModule.AudioPlayManage;
import com.talnerio.naturalreader.DataModule.BookList;
import com.talnerio.naturalreader.DataModule.Bookmark;
import com.talnerio.naturalreader.DataModule.CereTTSConvertService;
import com.talnerio.naturalreader.DataModule.ConfigManager;
import com.talnerio.naturalreader.DataModule.Image;
import com.talnerio.naturalreader.DataModule.NrSettings;
import com.talnerio.naturalreader.DataModule.OcrManage;
import com.talnerio.naturalreader.DataModule.PageAudioInfo;
import com.talnerio.naturalreader.DataModule.PageInfoList;
import com.talnerio.naturalreader.DataModule.TTSLocalManage;
import com.talnerio.naturalreader.DataModule.UploadtoAWS;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.Utils.EpubtoHTML;
import com.talnerio.naturalreader.Utils.FileManager;
import com.talnerio.naturalreader.Utils.Fileutils;
import com.talnerio.naturalreader.Utils.InputStreamUtils;
import com.talnerio.naturalreader.Utils.NaturalReaderUtil;
import com.talnerio.naturalreader.Utils.WordToHtml;
import com.talnerio.naturalreader.sentence.SentenceHelper;
import com.talnerio.naturalreader.util.IabBroadcastReceiver;
import com.radaee.pdf.Document;
import com.radaee.util.PDFThumbView;
import com.radaee.view.PDFVPage;
import com.radaee.view.PDFView;
import com.radaee.view.PDFViewThumb;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

public class ReaderActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener,
        View.OnClickListener, PDFReader.PDFReaderListener, PDFViewThumb.PDFThumbListener, View.OnTouchListener,
        IabBroadcastReceiver.IabBroadcastListener {

    /**
     * Folder that an epub is unpacked into as HTML files. The first file getFiles finds there is
     * the one loaded into the WebView.
     */
    private String epubhtmlPath;
    private String docurl;

    private Button buy_btn;
    private Button skip_btn;
    private TextView tx_why;



    private WebView webView;

    private ProgressDialog progressDialog;

    /**
     * The book's text as a list of pages, each holding its sentences. Every (page, sentence) pair
     * and every whole-book sentence index in this class points into this list, so it must be built
     * before any highlight, playback or audio-table call. HTML books always have exactly one Page.
     * PDFs have one Page per PDF page.
     */
    private List<Page> _mBookPages;

    /**
     * Receives per-sentence results from CereTTSConvertService. It is created and registered in
     * initCereData and unregistered in onDestroy.
     */
    private CereConvertReceiver _cereReceiver;

    /**
     * Receives per-sentence download results from AudioConvertService. It is created and
     * registered in initOnlineAudioData and unregistered in onDestroy.
     */
    private DownloadReceiver _downloadReceiver;

    private Article _mArticleObj;

    /**
     * Path by which the page's JavaScript reports back into the activity. WebAppInterface receives
     * the calls from the script and forwards each one to the matching method here.
     */
    public interface WebReaderCallback {
        public void clickParagraph(int pIndex);
        public void getParaText(String text);
        public void getParaAllText(String[] textAry);
        public void getParaCount(int count);
        public void getAbsTop(float pos);
        public void getPlainText(String htmlText);
        public void toastMessage(String message);
    }
    public WebReaderCallback webreaderCallback;

    private int _wordIndex = 0;
    /**
     * Number of entries in _mBookPages: 1 for HTML books and the document's page count for PDFs.
     * InitOnlineAudioTable and initLocalTTSData loop over this many pages, so it must never exceed
     * the size of _mBookPages.
     */
    public int _mAllPageCount;
    /**
     * Can differ from _mCurPageIndex_Read while the user scrolls a PDF away from the page being
     * read. OnPageChanged keeps it in step with the view.
     */
    private int _mCurPageIndex_Display;//The Page Index Showed On Screen
    /**
     * PDF page that currently carries the highlight markup. HilightPDFSentence removes every
     * annotation from this page before marking the next sentence, and then moves the value to the
     * newly marked page.
     */
    private int annotPageNo;

    public int g_senindex;
    /**
     * Sentence count of the page being read, refreshed whenever setCurrentIndexes changes page.
     * When it is zero, read, readNext, readPrev and HilightPDFAndGoToPage move on until they reach
     * a page that has text.
     */
    private int _mAllSentenceCountInCurPage;
    /**
     * Whole-book index that clickSentenceIndex* stores for handler message 299 and for the delayed
     * TTS start. Both of those run later and read the value at that moment, not at the moment of
     * the click.
     */
    public int g_senIndex;  //显示到magnify上的句子的序号


    private String _mCurPageText;

    private int _mLoadedPageIndex_Start;
    private int _mLoadedPageIndex_End;

    private int r_flag = 0;
    private int s_flag = 0;
    private int filetype = 0;

    /**
     * Latest WebView zoom, taken from onScaleChanged. getAbsTop multiplies the script's reported
     * offset by this value to get a scroll position in view pixels.
     */
    private float currentScale;


    private TextView tvCurPageIndex;
    private TextView tvCurSentenceIndex;

    private TextView tvCurReadingText;
    private RelativeLayout layoutTop;
    private RelativeLayout layoutContent;

    private RelativeLayout layout_magnify_down;
    private RelativeLayout layoutVoice;
    private RelativeLayout layoutAction;

    private RelativeLayout layoutHTMLReader;

    /**
     * Loading or "Downloading n%" strip that replaces layoutRead while the current sentence's
     * audio is not ready. Both receivers check whether it is visible to decide that playback is
     * waiting for that sentence and must be restarted.
     */
    private LinearLayout layoutRequest;
    private LinearLayout layoutRead;
    private TextView tvRequest;

    private RelativeLayout layoutChapter;
    private RelativeLayout layoutSpeed;
    private RelativeLayout layoutSpeedUp;
    private RelativeLayout layoutSpeedDown;
    /**
     * Banner shown after falling back to the offline voice. Its button, btnAlertHD, calls
     * BackToHDVoices.
     */
    private RelativeLayout layoutAlertHD;
    private RelativeLayout layoutThumb;//The Thumb pageview

    private RelativeLayout layoutBookmark;
    private RelativeLayout layoutPrev;

    private RelativeLayout layoutMagnifyClick;
    private RelativeLayout layoutMagnify;//bottom magnify
    private TextView tvMagnify;


    private RelativeLayout layoutPageClick;
    private RelativeLayout layoutPDFPage;//toolbar page&pagenumber
    private TextView tvPDFPage;
    private ImageView ivMagnify;

    private Button btnPDFToast;

    /**
     * Overlay used to choose the PDF text margins. The top and bottom handles are dragged in
     * onTouch, and the middle and filling views are laid out again after each move so they follow
     * the handles.
     */
    private RelativeLayout layoutFrame;
    private RelativeLayout layoutFrameTop;
    private RelativeLayout layoutFrameBottom;
    private RelativeLayout layoutFrameMid;
    private RelativeLayout layoutTopFilling;
    private RelativeLayout layoutBottomFilling;

    private LinearLayout layoutActionTop;
    private LinearLayout layoutActionBottom;
    private LinearLayout layoutActionPDF;

    private RelativeLayout layoutPlay;
    private RelativeLayout layoutNext;
    private RelativeLayout layoutBack;
    private LinearLayout layoutToolbar;
    private RelativeLayout layoutPDFReader;
    private RelativeLayout btnCloseMagnify;
    private Button btnCloseFrame;
    private ImageView ivMarker;
    private ImageView ivSpeed;
    private ImageView ivVoice;
    private ImageView ivPreview;
    private ImageView ivNext;
    private ImageView ivBookmark;
    private ImageView ivFontUp;
    private ImageView ivFontDown;
    private ImageView ivRefresh;
    private ImageView ivCollapse;
    private ImageView ivPlay;
    private ImageView ivBack;
    private ImageView ivRead;
    private Button btnPDFOK;
    private ImageView lineSplit;
    private ImageView lineSplitBottom;
    private ImageView btnAlertHD;

    private String[] _mTextAry; //pdf pages text

    /**
     * Page and sentence being read. loadData restores them from Global.g_book, and onDestroy
     * writes them back to Global.g_book.
     */
    public int _mCurPageIndex_Read = 0;
    private int _mCurSentenceIndex_Read = 0;

    private SeekBar seek;
    private ImageButton speeddown;
    private ImageButton speedup;
    private TextView speedview;
    /**
     * 0 when idle and 1 while reading. read() branches on it. The completion callbacks set it back
     * to 0 after the last sentence.
     */
    private int _mReadstate = 0;
    private String[] _wordStrings;
    private String _mContentAllText;

    /**
     * Set on the open thread in startopen. Handler messages 10 and 14, displayUI and
     * goToCurrentReadArea all branch on it.
     */
    private int _mDisplayContentMode = 0;//0:text;1:image;2:pdf
    private Boolean _mContentIsImage = false;

    private String _mDocumentPath;


    private ConfigManager config;

    /**
     * For a document opened for the first time, this is a random file name inside a new random
     * folder under naturalreader/html. The .doc, .docx, .txt and OCR branches write their HTML to
     * this path.
     */
    private String _mHtmlPath;//保存html地址

    private int timelimit = 6;
    /**
     * Upload results. On success the returned token is stored as the book's urlBookID, the status
     * becomes "downloaded" and the book is saved. On error, message 6 is posted so the failure
     * toast is shown on the main thread.
     */
    private UploadtoAWS.UploadtoAWSListener uploadlistener = new UploadtoAWS.UploadtoAWSListener() {
        @Override
        public void onError(String errorMsg) {
            handler.sendEmptyMessage(6);
        }

        @Override
        public void onSuccess(String token) {
            Toast.makeText(ReaderActivity.this, "Upload successful!", Toast.LENGTH_SHORT).show();
            Global.g_book.urlBookID = token;
            Global.g_book.synStatus = "downloaded";
            BookList.sharedInstance().updateABook(Global.g_book);
        }
    };

    /**
     * Set for 500 ms by autoLockOpButton, so that quick repeated taps on previous or next do not
     * queue several jumps.
     */
    private boolean isForbiddenPress = false;
    /**
     * Keeps displayHintFunction from opening a second hint sequence while one is on screen. It is
     * cleared when the last hint is confirmed.
     */
    private boolean isHintDialogOpened = false;
    private boolean isHintVoiceOpened = false;
    /**
     * Set in onDestroy when downloaded audio is active. A late clickSentenceIndexForOnlineAudio
     * then does nothing while the activity is shutting down.
     */
    private boolean isDestoring = false;
    /// locate flag
    private boolean isSetLocated;

    private RelativeLayout layoutFontDown;
    private RelativeLayout layoutFontUp;

    private boolean g_dianjiflag = false;
    private boolean g_syncflag = false;

    private boolean mResumeAfterCall = false;

    /**
     * Stops all playback when the phone rings with the ring volume above zero, or when a call goes
     * off-hook. A return to idle after a call only clears mResumeAfterCall, so reading is not
     * started again.
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int ringvolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                if (ringvolume > 0) {
                    try {
                        StopAllSounds();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                try {
                    StopAllSounds();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE && mResumeAfterCall) {
                mResumeAfterCall = false;
            }
        }
    };

    /**
     * Main-thread dispatcher for the numbered messages posted by worker threads, receivers,
     * callbacks and dialogs. Every view change those callers need is made here, in a case of the
     * switch below.
     */
    private Handler handler = new Handler() {
        @Override
        @TargetApi(Build.VERSION_CODES.KITKAT)
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The current sentence's audio is playing: hide the loading strip and show the
                // pause icon.
                case 1:
                    layoutRequest.setVisibility(View.INVISIBLE);
                    layoutRead.setVisibility(View.VISIBLE);
                    ivPlay.setImageDrawable(getResources().getDrawable(R.mipmap.pause));
                    break;
                // Playback has stopped or ended: hide the loading strip and show the play icon.
                case 2:
                    layoutRequest.setVisibility(View.INVISIBLE);
                    layoutRead.setVisibility(View.VISIBLE);
                    ivPlay.setImageDrawable(getResources().getDrawable(R.mipmap.play));
                    break;
                // Waiting for the current sentence's audio. A progress broadcast for the same
                // sentence may later replace the text with a percentage.
                case 3:
                    layoutRequest.setVisibility(View.VISIBLE);
                    layoutRead.setVisibility(View.INVISIBLE);
                    tvRequest.setText("Loading");
                    break;
                case 6:
                    Toast.makeText(ReaderActivity.this, "Upload failed, please try again later.", Toast.LENGTH_SHORT).show();
                    break;
                case 9: {
                    String filePath;
                    if (Global.g_book.localPath.startsWith("file:///android_asset/")) {
                        String fileName = Global.g_book.localPath.substring(22);
                        CopyFilefromassets(fileName);
                        filePath = Fileutils.getSDPath() + "/naturalreader/temp/" + fileName;
                    } else {
                        filePath = Global.g_book.localPath;
                    }
                    onOpenPDF(filePath);
                    break;
                }
                // Book text is ready. For PDFs this case only sets the margin rectangle and starts
                // text extraction, which reports back as message 13. For HTML it highlights the
                // current sentence, applies the saved font size, shows the WebView and closes the
                // loading dialog.
                case 10:
                    if (_mDisplayContentMode == 2) {
                        initPDFRect();
                        break;
                    }
                    displayUI();
                    setWebPageFontSize(NrSettings.sharedInstance().fontSize);
                    try {
                        webView.setVisibility(View.VISIBLE);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        displayHintFunction();
                    } catch (Exception e) {
                    }
                    break;
                // HTML file ready. Chapter data is reset, the WebView is configured and the file
                // is loaded. onPageFinished then injects the script, and the script reports the
                // paragraphs back through getParaAllText.
                case 11: {
                    PrepareOpenBook();
                    WebSettings settings = webView.getSettings();
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
                        }
                    } catch (Exception e) {
                    }
                    settings.setUseWideViewPort(true);
                    settings.setLoadWithOverviewMode(true);
                    // The injected script and the Android bridge both depend on JavaScript being
                    // enabled.
                    settings.setJavaScriptEnabled(true);
                    webView.loadUrl("file://" + _mHtmlPath);
                    break;
                }
                case 12:
                    finish();
                    break;
                // PDF text has been extracted, either at opening or after a margin change. The
                // margin overlay is closed if it is still open, the book is shown and the progress
                // dialog is dismissed.
                case 13:
                    if (layoutFrame.getVisibility() == View.VISIBLE) {
                        ClosePDFJudgeRect();
                    }
                    displayUI();
                    webView.setVisibility(View.VISIBLE);
                    try {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        displayHintFunction();
                    } catch (Exception e) {
                    }
                    break;
                // Highlights the sentence whose whole-book index is in the bundle key "index". For
                // PDFs the index is ignored and the current read page and sentence are used
                // instead.
                case 14:
                    if (_mDisplayContentMode == 2) {
                        HilightPDFAndGoToPage();
                        break;
                    }
                    int _hilightIndex = msg.getData().getInt("index");
                    hilightParagraph(_hilightIndex);
                    break;
                // Opening failed: rtf input, an IO error during .doc conversion, or PDF text that
                // could not be loaded or indexed.
                case 99:
                    Toast.makeText(ReaderActivity.this, "Open file failed.", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                // AudioConvertService reported the limit. Playback stops, every downloaded-audio
                // entry is reset to status -1, and unpaid users see the limit dialog.
                case 188:
                    StopAllSounds();
                    ClearDBPageInfo();
                    displayLimitedDlg();
                    break;
                case 199:
                    handler.sendEmptyMessage(200);
                    break;
                // Posted by the expired dialog's default-voice button; switches playback to the
                // local voice.
                case 278:
                    DefaultToLocalTTS();
                    break;
                // A download failed or no result came back. The user is told that the offline
                // voice is now in use, then message 280 makes the switch.
                case 279:
                    alert("Poor network connection \u2013 offline voice enabled.");
                    handler.sendEmptyMessage(280);
                    break;
                // Switches to the local voice and shows the banner that offers a way back to
                // online voices.
                case 280:
                    DefaultToLocalTTS();
                    layoutAlertHD.setVisibility(View.VISIBLE);
                    break;
                // Highlights g_senIndex in the WebView. Running it here keeps the WebView calls on
                // the main thread.
                case 299:
                    hilightParagraph(g_senIndex);
                    break;
                // Posted by DeleteRun after the wav cleanup. Playback stops, the read percentage
                // is stored for text books, and the screen closes even if saving throws.
                case 601:
                    StopAllSounds();
                    try {
                        if (webView.getVisibility() == View.VISIBLE) {
                            saveReadPercent();
                        }
                        finish();
                    } catch (Exception e) {
                        finish();
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /** A picture book's page is read as a txt book once its text has come back from OCR. */
    private OcrManage.OcrManageCallback ocrCB = new OcrManage.OcrManageCallback() {
        @Override
        public void convertProgress(Image image, Float progress, String type) {
        }

        // Called for each image whose OCR has finished. Its text file is converted into the HTML
        // file at _mHtmlPath, which is then loaded as the book.
        @Override
        public void convertedFinish(Image image) {
            openTxt(image.txtPath);
        }
    };

    /**
     * Progress from the device TTS engine. A start report moves the read indexes to that
     * whole-book index and queues a highlight through the handler, so the WebView is touched only
     * on the main thread.
     */
    private TTSLocalManage.TTSManageCallback localTTSManageCB = new TTSLocalManage.TTSManageCallback() {
        @Override
        public void ttsStartWithIndex(Integer index) {
            setCurrentIndexes(index);
            highlightSentenceWithHandler(index);
        }

        @Override
        public void ttsFinishWithIndex(Integer index) {
            Log.e("tts play finish:", String.valueOf(_mCurSentenceIndex_Read));
        }

        // Advances the page index. Past the last page, reading resets to the start and the play
        // icon is shown. Before the last page, only the page index moves.
        @Override
        public void ttsAllFinish() {
            Log.e("tts play:", "finish");
            _mCurPageIndex_Read++;
            if (_mCurPageIndex_Read > _mAllPageCount - 1) {
                _mCurPageIndex_Read = 0;
                _mCurSentenceIndex_Read = 0;
                _mReadstate = 0;
                handler.sendEmptyMessage(2);
            }
        }
    };

    /**
     * Called when one sentence's audio finishes, for both downloaded and converted playback. The
     * sentence's length is added to Global.g_nowLimitCharnums, then reading moves to the next
     * whole-book index in the table of the active engine, or stops after the last entry.
     */
    AudioPlayManage.audioplayListener audioPlayCB = new AudioPlayManage.audioplayListener() {
        @Override
        public void onError(String errorMsg) {
        }

        @Override
        public void onComplete() {
            if (Global.getTTSEngineType(Global.g_curLocalVoiceIndex) == 1) {
                try {
                    // A page or sentence that cannot be found, such as one on an empty page, only
                    // skips the character count.
                    int l = _mBookPages.get(_mCurPageIndex_Read).getmSentences().get(_mCurSentenceIndex_Read).length();
                    Global.g_nowLimitCharnums += l;
                } catch (Exception e) {
                }
                // Example: with pages of 3 and 5 sentences, finishing page 1, sentence 4 gives
                // whole index 3 + 4 = 7. If the table holds 8 entries this was the last one and
                // reading stops. Otherwise entry 8's PageIndex and SentenceIndex become the new
                // read position.
                int _startSenIndex = getWholeSenIndex(_mCurPageIndex_Read, _mCurSentenceIndex_Read);
                if (_startSenIndex < Global.g_CerePageInfo.size() - 1) {
                    _startSenIndex++;
                    _mCurPageIndex_Read = Global.g_CerePageInfo.get(_startSenIndex).PageIndex;
                    _mCurSentenceIndex_Read = Global.g_CerePageInfo.get(_startSenIndex).SentenceIndex;
                    clickSentenceIndex(_startSenIndex);
                } else {
                    _mReadstate = 0;
                    handler.sendEmptyMessage(2);
                }
            } else {
                try {
                    int l = _mBookPages.get(_mCurPageIndex_Read).getmSentences().get(_mCurSentenceIndex_Read).length();
                    Global.g_nowLimitCharnums += l;
                } catch (Exception e) {
                }
                int _startSenIndex = getWholeSenIndex(_mCurPageIndex_Read, _mCurSentenceIndex_Read);
                if (_startSenIndex < Global.g_DBPageInfo.size() - 1) {
                    _startSenIndex++;
                    _mCurPageIndex_Read = Global.g_DBPageInfo.get(_startSenIndex).PageIndex;
                    _mCurSentenceIndex_Read = Global.g_DBPageInfo.get(_startSenIndex).SentenceIndex;
                    clickSentenceIndex(_startSenIndex);
                } else {
                    _mReadstate = 0;
                    handler.sendEmptyMessage(2);
                }
            }
        }

        @Override
        public void onStartPlay() {
        }
    };

    /**
     * Same advance as the converted-audio branch of audioPlayCB, always using g_CerePageInfo:
     * count the finished sentence, then play the next whole-book index or stop at the end.
     */
    AudioPlayManage.audioplayListener cereAudioCB = new AudioPlayManage.audioplayListener() {
        @Override
        public void onError(String errorMsg) {
        }

        @Override
        public void onComplete() {
            try {
                int l = _mBookPages.get(_mCurPageIndex_Read).getmSentences().get(_mCurSentenceIndex_Read).length();
                Global.g_nowLimitCharnums += l;
            } catch (Exception e) {
            }
            int _startSenIndex = getWholeSenIndex(_mCurPageIndex_Read, _mCurSentenceIndex_Read);
            if (_startSenIndex < Global.g_CerePageInfo.size() - 1) {
                _startSenIndex++;
                _mCurPageIndex_Read = Global.g_CerePageInfo.get(_startSenIndex).PageIndex;
                _mCurSentenceIndex_Read = Global.g_CerePageInfo.get(_startSenIndex).SentenceIndex;
                clickSentenceIndex(_startSenIndex);
            } else {
                _mReadstate = 0;
                handler.sendEmptyMessage(2);
            }
        }

        @Override
        public void onStartPlay() {
        }
    };



    /**
     * Handles broadcasts from CereTTSConvertService. Results for another book, or made at a speed
     * other than the book's current speed, are ignored, so audio from before a speed change is
     * never used.
     */
    class CereConvertReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PageAudioInfo pai =  (PageAudioInfo) intent.getExtras().getSerializable("PageAudioInfo");

            if(!pai.BookId.equals(Global.g_book._id.toString()) || !pai.Speed.equals(Global.g_book.speed)) {
                return;
            }

            if(action.equals("cere_convert_success")) {
                // Success stores the file path with status 2. If converted audio is active, the
                // loading strip is up and the result is for the sentence being read, that sentence
                // is restarted so it plays at once.
                Global.g_CerePageInfo.get(getWholeSenIndex(pai.PageIndex, pai.SentenceIndex)).convertstatus = 2;
                Global.g_CerePageInfo.get(getWholeSenIndex(pai.PageIndex, pai.SentenceIndex)).mp3address = pai.mp3address;
                if(Global.getTTSEngineType(Global.g_curLocalVoiceIndex) == 1 && layoutRequest.getVisibility() == View.VISIBLE && pai.BookId.equals(Global.g_book._id.toString()) &&
                        pai.PageIndex == _mCurPageIndex_Read && pai.SentenceIndex == _mCurSentenceIndex_Read) {
                    clickSentenceIndex(getWholeSenIndex(_mCurPageIndex_Read, _mCurSentenceIndex_Read));
                }
            }
            else if(action.equals("cere_convert_fail")) {
                // A failed sentence goes back to status -1, so AddUnConvertAudioListInWaitingList
                // queues it again the next time it runs.
                Global.g_CerePageInfo.get(getWholeSenIndex(pai.PageIndex, pai.SentenceIndex)).convertstatus = -1;
                if(pai.BookId.equals(Global.g_book._id.toString()) && pai.PageIndex == _mCurPageIndex_Read && pai.SentenceIndex != _mCurSentenceIndex_Read) {
                }
            }
        }

    }

    /**
     * Handles broadcasts from AudioConvertService. A missing PageAudioInfo, or one whose _id is
     * -1, switches to the offline voice. Any other result counts only when its book id, version
     * and speaker match the book's current settings. ClearAudioCacheData increments the version,
     * so results made before a voice or speed change are dropped.
     */
    class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PageAudioInfo pai =  (PageAudioInfo) intent.getExtras().getSerializable("PageAudioInfo");

            if(pai == null) {
                SwitchToLocalTTS();
                return;
            }
            else if(pai._id == -1) {
                SwitchToLocalTTS();
                return;
            }
            else if(pai.BookId.equals(Global.g_book._id.toString()) && pai.version == Global.g_book.version &&
                    pai.speaker.equals(Global.convertIndexToSpeakerName(Global.resetOnlineVoiceIndex(Integer.valueOf(Global.g_book.speaker))))) {
            }
            else {
                return;
            }


            // The percentage is shown only for the sentence being read, because that is the one
            // the loading strip is waiting on.
            if(action.equals("my_download_progress")) {
                if(pai.BookId.equals(Global.g_book._id.toString()) && pai.PageIndex == _mCurPageIndex_Read && pai.SentenceIndex == _mCurSentenceIndex_Read) {
                    int pro =intent.getExtras().getInt("progress");
                    tvRequest.setText("Downloading "+ pro +"%");
                }
            }else if(action.equals("my_download_success")) {
                // Status 2 together with mp3address marks the sentence as playable. If downloaded
                // audio is active and the strip shows that this sentence is awaited, it is started
                // now.
                Global.g_DBPageInfo.get(getWholeSenIndex(pai.PageIndex, pai.SentenceIndex)).convertstatus = 2;
                Global.g_DBPageInfo.get(getWholeSenIndex(pai.PageIndex, pai.SentenceIndex)).mp3address = pai.mp3address;
                if(Global.getTTSEngineType(Global.g_curLocalVoiceIndex) == 2 && layoutRequest.getVisibility() == View.VISIBLE && pai.BookId.equals(Global.g_book._id.toString()) &&
                        pai.PageIndex == _mCurPageIndex_Read && pai.SentenceIndex == _mCurSentenceIndex_Read) {
                    clickSentenceIndex(getWholeSenIndex(_mCurPageIndex_Read, _mCurSentenceIndex_Read));
                }
            }
            else if(action.equals("my_download_fail")) {
                // Status -1 lets the sentence be queued again. The voice falls back to local TTS
                // only when the failure is for the sentence being read, so failures further ahead
                // do not interrupt playback.
                Global.g_DBPageInfo.get(getWholeSenIndex(pai.PageIndex, pai.SentenceIndex)).convertstatus = -1;
                if(pai.BookId.equals(Global.g_book._id.toString()) && pai.PageIndex == _mCurPageIndex_Read && pai.SentenceIndex == _mCurSentenceIndex_Read) {
                    SwitchToLocalTTS();
                }
            }
            else if(action.equals("my_download_limit")) {
                // The limit is handled on the main thread through message 188.
                handler.sendEmptyMessage(188);
            }
            else if(action.equals("my_download_cancel")) {

            }
            else if(action.equals("my_download_busy")) {
                // Treated like a failure, with an extra toast when the busy reply concerns the
                // current sentence.
                Global.g_DBPageInfo.get(getWholeSenIndex(pai.PageIndex, pai.SentenceIndex)).convertstatus = -1;
                if(pai.BookId.equals(Global.g_book._id.toString()) && pai.PageIndex == _mCurPageIndex_Read && pai.SentenceIndex == _mCurSentenceIndex_Read) {
                    Toast.makeText(ReaderActivity.this, "The Server is busy now.", Toast.LENGTH_SHORT).show();
                    SwitchToLocalTTS();
                }
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected void setMsg(Button text, String string) {
        text.setText(string+"  seconds");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Lifecycle entry. Without a book in Global.g_book there is nothing to show, so the task is
     * cleared and the splash screen is started instead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(Global.g_book == null) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return;
        }

        config = ConfigManager.getConfigManager(this);

        // The download service is started before any audio table is built, because
        // initOnlineAudioData calls AudioConvertService.getInstance right away.
        Intent it = new Intent(this, AudioConvertService.class);
        startService(it);

        TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The listener stays registered until onDestroy switches it to LISTEN_NONE.
        tmgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        if(Global.CereVoiceISExist(Global.RECOMMEND_HD_VOICE_INDEX) && config.getCereVoiceflag())
            CereTTSConvertService.getInstance().init();


        // The PDF library is set up before the layout that contains its reader and thumbnail views
        // is inflated.
        com.radaee.pdf.Global.Init(this);
        setContentView(R.layout.activity_detail);

        // The naturalreader folders must exist before startopen writes converted HTML into
        // naturalreader/html.
        checkdir();

        // Order matters: initUI binds webView, the layouts and the callbacks that the open
        // thread's messages use, and loadData starts that thread.
        initUI();
        initCB();
        loadData();

        Global.g_refresh = true;

    }

    private void checkAppStatus() {

    }

    /**
     * The translucent status bar set here is tinted later by initTheme with the theme's toolbar
     * colour.
     */
    private void initWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Binds the views, sends taps to onClick and handle drags to onTouch, and sets up the WebView.
     * The WebView exposes WebAppInterface to page scripts under the name "Android", and
     * webreaderCallback handles what the script reports.
     */
    private void initUI() {
        initWindow();
        ivRefresh =(ImageView)findViewById(R.id.refresh_imageView);
        ivPreview =(ImageView)findViewById(R.id.preview_imageView);
        ivPlay =(ImageView)findViewById(R.id.play_imageView);
        ivNext =(ImageView)findViewById(R.id.next_imageView);
        ivRead =(ImageView)findViewById(R.id.read_imageView);
        ivBack =(ImageView)findViewById(R.id.back_imageView);
        ivMarker =(ImageView)findViewById(R.id.marker_imageView);
        ivSpeed =(ImageView)findViewById(R.id.speed_imageView);
        ivVoice =(ImageView)findViewById(R.id.voice_imageView);
        ivBookmark =(ImageView)findViewById(R.id.bookmark_imageView);

        layoutBack =(RelativeLayout)findViewById(R.id.back_reader_area);
        layoutChapter =(RelativeLayout)findViewById(R.id.marker_reader_area);
        layoutSpeed =(RelativeLayout)findViewById(R.id.speed_reader_area);
        layoutVoice =(RelativeLayout)findViewById(R.id.voice_reader_area);
        layoutBookmark =(RelativeLayout)findViewById(R.id.bookmark_reader_area);
        layoutPrev =(RelativeLayout)findViewById(R.id.prev_reader_area);
        layoutPlay =(RelativeLayout)findViewById(R.id.play_reader_area);
        layoutNext =(RelativeLayout)findViewById(R.id.next_reader_area);
        layoutTop =(RelativeLayout)findViewById(R.id.top_reader_area);
        layoutToolbar =(LinearLayout)findViewById(R.id.reader_toolbar);
        lineSplit =(ImageView)findViewById(R.id.line_split_reader);
        lineSplitBottom =(ImageView)findViewById(R.id.line_bottom_reader);
        layoutContent =(RelativeLayout)findViewById(R.id.content_reader_layout);
        layoutAction =(RelativeLayout)findViewById(R.id.action_reader_layout);

        layoutRead =(LinearLayout)findViewById(R.id.layout_reader_read);
        layoutRequest =(LinearLayout)findViewById(R.id.layout_reader_request);
        tvRequest =(TextView)findViewById(R.id.tv_reader_request);

        layoutHTMLReader =(RelativeLayout)findViewById(R.id.html_reader_layout);
        layoutPDFReader =(RelativeLayout)findViewById(R.id.pdf_reader_layout);
        layoutMagnify =(RelativeLayout)findViewById(R.id.magnify_reader_layout);//bottom Text
        layout_magnify_down =(RelativeLayout)findViewById(R.id.layout_magnify_down_area);//bottom Text
        tvMagnify =(TextView)findViewById(R.id.tv_reader_magnify);
        tvMagnify.setMovementMethod(ScrollingMovementMethod.getInstance());
        layoutPDFPage =(RelativeLayout)findViewById(R.id.page_reader_layout);//toolbar page&pagenumber
        layoutPageClick =(RelativeLayout)findViewById(R.id.page_reader_area);//toolbar page&pagenumber
        layoutMagnifyClick =(RelativeLayout)findViewById(R.id.magnify_reader_area);//toolbar magnify

        tvPDFPage =(TextView)findViewById(R.id.page_textView);//toolbar page&pagenumber
        ivMagnify =(ImageView)findViewById(R.id.magnify_imageView);//toolbar magnify

        layoutThumb =(RelativeLayout)findViewById(R.id.thumb_reader_layout);//The Thumb pageview

        m_reader = (PDFReader) findViewById(R.id.reader_PDFReader);
        m_thumb = (PDFThumbView) findViewById(R.id.reader_PDFThumb);
        btnCloseFrame =(Button)findViewById(R.id.close_frame_btn);
        layoutFrame =(RelativeLayout)findViewById(R.id.frame_reader_layout);//framelayout
        layoutFrameTop =(RelativeLayout)findViewById(R.id.top_frame_layout);
        layoutFrameBottom =(RelativeLayout)findViewById(R.id.bottom_frame_layout);
        layoutFrameMid =(RelativeLayout)findViewById(R.id.mid_frame_layout);
        layoutTopFilling =(RelativeLayout)findViewById(R.id.top_filling_layout);
        layoutBottomFilling =(RelativeLayout)findViewById(R.id.bottom_filling_layout);
        layoutActionTop =(LinearLayout)findViewById(R.id.top_action_layout);
        layoutActionBottom =(LinearLayout)findViewById(R.id.bottom_action_layout);
        layoutActionPDF =(LinearLayout)findViewById(R.id.pdf_action_layout);
        btnCloseMagnify =(RelativeLayout)findViewById(R.id.close_magnify_btn);

        ivFontDown=(ImageView)findViewById(R.id.imageView_font_down);
        ivFontUp=(ImageView)findViewById(R.id.imageView_font_up);
        ivCollapse=(ImageView)findViewById(R.id.imageView_collapse);

        btnPDFToast =(Button)findViewById(R.id.show_pdf_btn);
        btnPDFOK =(Button) findViewById(R.id.ok_pdf_btn);
        layoutAlertHD=(RelativeLayout)findViewById((R.id.alert_reader_layout));
        btnAlertHD=(ImageView)findViewById((R.id.backtohd_reader_btn));

        layoutFontDown=(RelativeLayout)findViewById(R.id.layout_font_down);
        layoutFontUp=(RelativeLayout)findViewById(R.id.layout_font_up);

        btnAlertHD.setOnClickListener(this);
        btnPDFToast.setOnClickListener(this);
        btnPDFOK.setOnClickListener(this);
        btnCloseMagnify.setOnClickListener(this);
        layoutFrameTop.setOnTouchListener(this);
        layoutFrameBottom.setOnTouchListener(this);

        layoutBack.setOnClickListener(this);
        layoutChapter.setOnClickListener(this);
        layoutSpeed.setOnClickListener(this);
        layoutVoice.setOnClickListener(this);
        layoutBookmark.setOnClickListener(this);
        layoutPrev.setOnClickListener(this);
        layoutPlay.setOnClickListener(this);
        layoutNext.setOnClickListener(this);
        layoutTop.setOnClickListener(this);
        findViewById(R.id.more_reader_area).setOnClickListener(this);
        layout_magnify_down.setOnClickListener(this);

        layoutMagnifyClick.setOnClickListener(this);
        layoutPageClick.setOnClickListener(this);
        btnCloseFrame.setOnClickListener(this);
        layoutFontDown.setOnClickListener(this);
        layoutFontUp.setOnClickListener(this);

        tvCurPageIndex=(TextView)findViewById(R.id.curpageidtv);
        tvCurSentenceIndex=(TextView)findViewById(R.id.cursenidtv);
        tvCurReadingText=(TextView) findViewById(R.id.cursentexttv);
        tvCurReadingText.setMovementMethod(ScrollingMovementMethod.getInstance());


        webView = (WebView) findViewById(R.id.webView);
        webView.setWebChromeClient(new WebChromeClient());
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        webView.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                return super.shouldOverrideUrlLoading(view, url);

            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view,url);
                // Runs after every page load and injects the script from HtmlJSControl. The
                // javascript: calls made elsewhere in this class call functions that this
                // injection is expected to define.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        String js = "javascript: " + HtmlJSControl.getjsStr();
                        webView.loadUrl(js);
                    }
                });

            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view,url,favicon);
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                super.onScaleChanged(view,oldScale,newScale);
                // Stored so that getAbsTop can turn the script's offsets into view pixels at the
                // current zoom.
                currentScale = newScale;

            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description,  String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        webreaderCallback = new WebReaderCallback() {

            @Override
            public void clickParagraph(int pIndex) {
                _mCurSentenceIndex_Read = pIndex;
                clickSentenceIndex(pIndex);
            }

            @Override
            public void getParaText(String text) {
                ShowParaText(text);
            }

            @Override
            public void getParaAllText(String[] textAry) {
                // Reached once the script reports every paragraph, on the JavaScript bridge
                // thread. All paragraphs become one Page, the TTS list, audio tables and receivers
                // are built, and message 10 shows the book on the main thread.
                _mBookPages = switchTxtArrayToPageList(textAry);
                // _mCurPageIndex_Read comes from the saved position. An HTML book has only page 0,
                // so any other saved value throws here.
                _mAllSentenceCountInCurPage = _mBookPages.get(_mCurPageIndex_Read).getmSentences().size();
                initOnlineAudioData();
                handler.sendEmptyMessage(10);

            }

            @Override
            public void getParaCount(int count) {

            }

            @Override
            public void getAbsTop(float pos) {
                // Places the reported sentence top 30% of the way down the view. Example: view
                // height 1000 gives an offset of 300. A report of 800 at zoom 1.5 becomes 1200,
                // which is outside 0..1000, so the view scrolls to 900 only if isSetLocated is
                // set. A report of 400 becomes 600, which is visible, so the view scrolls to 300.
                int _height = (int) (webView.getHeight()*0.3);
                int _top = webView.getScrollY();
                int _bottom = _top+webView.getHeight();
                int _pos = (int) (pos*currentScale);
                if(_pos < _top || _pos > _bottom) {
                    if(isSetLocated) {
                        isSetLocated = false;
                        webView.scrollTo(0, _pos-_height);
                    }
                } else {
                    webView.scrollTo(0, _pos-_height);
                }
            }

            @Override
            public void getPlainText(String htmlText) {
                GetPlainHtmlText(htmlText);

            }

            @Override
            public void toastMessage(String message) {
                Toast.makeText(ReaderActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        };

        initTheme();

        try{
            setWebPageFontSize(NrSettings.sharedInstance().fontSize);
        }catch(Exception e){

        }
    }

    /**
     * Puts every paragraph string into one Page. The list returned by Arrays.asList is backed by
     * the array and cannot change size.
     */
    private List<Page> switchTxtArrayToPageList(String[] _txtArr) {

        List<String> list = Arrays.asList(_txtArr);

        List<Page> lp = new ArrayList<>();
        Page p = new Page(list);
        lp.add(p);

        return lp;
    }


    /**
     * Splits a flat array of sentences into pages using the counts separated by ";" in
     * Global.g_book.allcharsnum. Example: "3;2" over five strings gives one page of items 0–2 and
     * another of items 3–4.
     */
    private List<Page> switchTxtArrayToPageListForPDFHTML(String[] _txtArr) {
        String[] _pageCount = Global.g_book.allcharsnum.split(";");
        List<String> list = Arrays.asList(_txtArr);
        List<Page> LP = new ArrayList<>();
        int _startIndex = 0;
        for(int i = 0;i<_pageCount.length;i++) {
            int _endIndex = _startIndex+Integer.valueOf(_pageCount[i]);
            List<String> newList = new ArrayList<>();
            if(_endIndex >= _startIndex) {
                newList = list.subList(_startIndex, _endIndex);
            }
            Page p = new Page(newList);
            LP.add(p);
            _startIndex = _startIndex+Integer.valueOf(_pageCount[i]);
        }
        return LP;
    }

    /**
     * Builds one Page per PDF page, splitting each page's text with SentenceHelper.detectEnLarge.
     * A null text or a splitting error gives an empty Page, so page positions in the list still
     * match PDF page numbers.
     */
    private List<Page> switchPdftxtArrayToPageList(String[] _txtArr) {

        List<Page> lp = new ArrayList<>();
        Page p = new Page();
        for(int i = 0;i<_txtArr.length;i++) {


            if(_txtArr[i]==null){
                p=new Page();
            }else{
                try{
                    p = new Page(Arrays.asList(SentenceHelper.detectEnLarge(_txtArr[i])));
                }catch (Exception e){
                    p=new Page();
                }
            }

            lp.add(p);
        }


        return lp;
    }

    /**
     * Applies Global.g_theme to the toolbar, content and action colours, the icon tints and the
     * status bar. Themes are 1 white, 2 yellow, 3 gray and 4 black; any other value is treated
     * like white. It also stores the HTML text, highlight and background colours in Global.
     */
    private void initTheme() {
        Drawable iconBack = getResources().getDrawable(R.mipmap.back_2);
        Drawable iconChapter = getResources().getDrawable(R.mipmap.marker);
        Drawable iconSpeed = getResources().getDrawable(R.mipmap.speed);
        Drawable iconVoice = getResources().getDrawable(R.mipmap.voice);
        Drawable iconBookmark = getResources().getDrawable(R.mipmap.bookmark1);
        Drawable iconMagnify = getResources().getDrawable(R.mipmap.magnify);
        Drawable iconFontDown = getResources().getDrawable(R.mipmap.sub);
        Drawable iconFontUp = getResources().getDrawable(R.mipmap.plus);
        Drawable iconCollapse = getResources().getDrawable(R.mipmap.up);


        Drawable tintIconBack = DrawableCompat.wrap(iconBack);
        Drawable tintIconChapter = DrawableCompat.wrap(iconChapter);
        Drawable tintIconSpeed = DrawableCompat.wrap(iconSpeed);
        Drawable tintIconVoice = DrawableCompat.wrap(iconVoice);
        Drawable tintIconBookmark = DrawableCompat.wrap(iconBookmark);
        Drawable tintIconMagnify = DrawableCompat.wrap(iconMagnify);
        Drawable tintFontDown = DrawableCompat.wrap(iconFontDown);
        Drawable tintFontUp = DrawableCompat.wrap(iconFontUp);
        Drawable tintCollapse = DrawableCompat.wrap(iconCollapse);

        // These three icons get the same tint whatever the theme.
        DrawableCompat.setTintList(tintFontDown, getResources().getColorStateList(R.color.colorText));
        DrawableCompat.setTintList(tintFontUp, getResources().getColorStateList(R.color.colorText));
        DrawableCompat.setTintList(tintCollapse, getResources().getColorStateList(R.color.bg_white));

        ivFontDown.setImageDrawable(tintFontDown);
        ivFontUp.setImageDrawable(tintFontUp);
        ivCollapse.setImageDrawable(tintCollapse);

        int tintColorID;
        switch (Global.g_theme) {
            case 1:
                layoutToolbar.setBackgroundResource(R.color.bg_white);
                lineSplit.setBackgroundResource(R.color.split_white);
                lineSplitBottom.setBackgroundResource(R.color.split_white);
                layoutContent.setBackgroundResource(R.color.bg_white);
                layoutAction.setBackgroundResource(R.color.navigation_white);
                tvPDFPage.setTextColor(Color.parseColor("#000000"));
                // The stored strings have the form "#RRGGBB", the form setColor passes to the page
                // script.
                Global.g_curHilightColor = swithColorIDToHtmlString(R.color.highlight_light);
                Global.g_curReaderTextColor = swithColorIDToHtmlString(R.color.readertext_light);
                Global.g_curReaderBackgroundColor = swithColorIDToHtmlString(R.color.bg_white);


                DrawableCompat.setTintList(tintIconBack, getResources().getColorStateList(R.color.bg_black));
                DrawableCompat.setTintList(tintIconChapter, getResources().getColorStateList(R.color.bg_black));
                DrawableCompat.setTintList(tintIconSpeed, getResources().getColorStateList(R.color.bg_black));
                DrawableCompat.setTintList(tintIconVoice, getResources().getColorStateList(R.color.bg_black));
                DrawableCompat.setTintList(tintIconBookmark, getResources().getColorStateList(R.color.bg_black));
                DrawableCompat.setTintList(tintIconMagnify, getResources().getColorStateList(R.color.bg_white));

                ivBack.setImageDrawable(tintIconBack);
                ivMarker.setImageDrawable(tintIconChapter);
                ivSpeed.setImageDrawable(tintIconSpeed);
                ivVoice.setImageDrawable(tintIconVoice);
                ivBookmark.setImageDrawable(tintIconBookmark);
                ivMagnify.setImageDrawable(tintIconMagnify);
                tintColorID = R.color.navigation_white;
                break;
            case 2:
                layoutToolbar.setBackgroundResource(R.color.bg_yellow);
                lineSplit.setBackgroundResource(R.color.split_yellow);
                lineSplitBottom.setBackgroundResource(R.color.split_yellow);
                layoutContent.setBackgroundResource(R.color.bg_yellow);
                layoutAction.setBackgroundResource(R.color.navigation_yellow);

                tvPDFPage.setTextColor(Color.parseColor("#000000"));
                Global.g_curHilightColor = swithColorIDToHtmlString(R.color.highlight_light);
                Global.g_curReaderTextColor = swithColorIDToHtmlString(R.color.readertext_light);
                Global.g_curReaderBackgroundColor = swithColorIDToHtmlString(R.color.bg_yellow);

                DrawableCompat.setTintList(tintIconBack, getResources().getColorStateList(R.color.bg_black));
                DrawableCompat.setTintList(tintIconChapter, getResources().getColorStateList(R.color.bg_black));
                DrawableCompat.setTintList(tintIconSpeed, getResources().getColorStateList(R.color.bg_black));
                DrawableCompat.setTintList(tintIconVoice, getResources().getColorStateList(R.color.bg_black));
                DrawableCompat.setTintList(tintIconBookmark, getResources().getColorStateList(R.color.bg_black));
                DrawableCompat.setTintList(tintIconMagnify, getResources().getColorStateList(R.color.bg_white));

                ivBack.setImageDrawable(tintIconBack);
                ivMarker.setImageDrawable(tintIconChapter);
                ivSpeed.setImageDrawable(tintIconSpeed);
                ivVoice.setImageDrawable(tintIconVoice);
                ivBookmark.setImageDrawable(tintIconBookmark);
                ivMagnify.setImageDrawable(tintIconMagnify);
                tintColorID = R.color.navigation_yellow;
                break;
            case 3:
                layoutToolbar.setBackgroundResource(R.color.bg_gray);
                lineSplit.setBackgroundResource(R.color.split_gray);
                lineSplitBottom.setBackgroundResource(R.color.split_gray);
                layoutContent.setBackgroundResource(R.color.bg_gray);
                layoutAction.setBackgroundResource(R.color.navigation_gray);
                tvPDFPage.setTextColor(Color.parseColor("#ffffff"));
                Global.g_curHilightColor = swithColorIDToHtmlString(R.color.highlight_dark);
                Global.g_curReaderTextColor = swithColorIDToHtmlString(R.color.readertext_dark);
                Global.g_curReaderBackgroundColor = swithColorIDToHtmlString(R.color.bg_gray);

                DrawableCompat.setTintList(tintIconBack, getResources().getColorStateList(R.color.bg_white));
                DrawableCompat.setTintList(tintIconChapter, getResources().getColorStateList(R.color.bg_white));
                DrawableCompat.setTintList(tintIconSpeed, getResources().getColorStateList(R.color.bg_white));
                DrawableCompat.setTintList(tintIconVoice, getResources().getColorStateList(R.color.bg_white));
                DrawableCompat.setTintList(tintIconBookmark, getResources().getColorStateList(R.color.bg_white));
                DrawableCompat.setTintList(tintIconMagnify, getResources().getColorStateList(R.color.bg_white));

                ivBack.setImageDrawable(tintIconBack);
                ivMarker.setImageDrawable(tintIconChapter);
                ivSpeed.setImageDrawable(tintIconSpeed);
                ivVoice.setImageDrawable(tintIconVoice);
                ivBookmark.setImageDrawable(tintIconBookmark);
                ivMagnify.setImageDrawable(tintIconMagnify);
                tintColorID = R.color.navigation_gray;
                break;
            case 4:
                layoutToolbar.setBackgroundResource(R.color.bg_black);
                lineSplit.setBackgroundResource(R.color.split_black);
                lineSplitBottom.setBackgroundResource(R.color.split_black);
                layoutContent.setBackgroundResource(R.color.bg_black);
                layoutAction.setBackgroundResource(R.color.navigation_black);

                tvPDFPage.setTextColor(Color.parseColor("#ffffff"));
                Global.g_curHilightColor = swithColorIDToHtmlString(R.color.highlight_dark);
                Global.g_curReaderTextColor = swithColorIDToHtmlString(R.color.readertext_dark);
                Global.g_curReaderBackgroundColor = swithColorIDToHtmlString(R.color.bg_black);


                DrawableCompat.setTintList(tintIconBack, getResources().getColorStateList(R.color.bg_white));
                DrawableCompat.setTintList(tintIconChapter, getResources().getColorStateList(R.color.bg_white));
                DrawableCompat.setTintList(tintIconSpeed, getResources().getColorStateList(R.color.bg_white));
                DrawableCompat.setTintList(tintIconVoice, getResources().getColorStateList(R.color.bg_white));
                DrawableCompat.setTintList(tintIconBookmark, getResources().getColorStateList(R.color.bg_white));
                DrawableCompat.setTintList(tintIconMagnify, getResources().getColorStateList(R.color.bg_white));

                ivBack.setImageDrawable(tintIconBack);
                ivMarker.setImageDrawable(tintIconChapter);
                ivSpeed.setImageDrawable(tintIconSpeed);
                ivVoice.setImageDrawable(tintIconVoice);
                ivBookmark.setImageDrawable(tintIconBookmark);
                ivMagnify.setImageDrawable(tintIconMagnify);
                tintColorID = R.color.navigation_black;
                break;
            default:
                layoutToolbar.setBackgroundResource(R.color.bg_white);
                lineSplit.setBackgroundResource(R.color.split_white);
                lineSplitBottom.setBackgroundResource(R.color.split_white);
                layoutContent.setBackgroundResource(R.color.bg_white);
                layoutAction.setBackgroundResource(R.color.navigation_white);
                tvPDFPage.setTextColor(Color.parseColor("#000000"));
                Global.g_curHilightColor = swithColorIDToHtmlString(R.color.highlight_light);
                Global.g_curReaderTextColor = swithColorIDToHtmlString(R.color.readertext_light);
                Global.g_curReaderBackgroundColor = swithColorIDToHtmlString(R.color.bg_white);

                DrawableCompat.setTintList(tintIconBack, getResources().getColorStateList(R.color.bg_black));
                DrawableCompat.setTintList(tintIconChapter, getResources().getColorStateList(R.color.bg_black));
                DrawableCompat.setTintList(tintIconSpeed, getResources().getColorStateList(R.color.bg_black));
                DrawableCompat.setTintList(tintIconVoice, getResources().getColorStateList(R.color.bg_black));
                DrawableCompat.setTintList(tintIconBookmark, getResources().getColorStateList(R.color.bg_black));
                DrawableCompat.setTintList(tintIconMagnify, getResources().getColorStateList(R.color.bg_black));

                ivBack.setImageDrawable(tintIconBack);
                ivMarker.setImageDrawable(tintIconChapter);
                ivSpeed.setImageDrawable(tintIconSpeed);
                ivVoice.setImageDrawable(tintIconVoice);
                ivBookmark.setImageDrawable(tintIconBookmark);
                ivMagnify.setImageDrawable(tintIconMagnify);
                tintColorID = R.color.navigation_white;
                break;
        }
        // Only KitKat and later have the translucent status bar from initWindow, so only they get
        // the tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(tintColorID);//通知栏所需颜色
        }
    }

    protected void initCB() {
        // Playback progress from the shared TTS manager is routed to this activity's callbacks.
        TTSLocalManage.sharedInstance().ttsManageCallback = localTTSManageCB;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initVoiceSettingsParams() {
        // A saved speaker index that is past the end of the Google voice list, or that lies
        // between -99 and -1, is replaced by the US local voice and saved. Indexes of -100 or
        // lower are kept as they are, without any voice or locale lookup.
        if(NrSettings.sharedInstance().speaker > Global.g_googlevoices.size()-1 || (NrSettings.sharedInstance().speaker < 0 && NrSettings.sharedInstance().speaker > -100)) {
            Global.g_curLocalVoiceIndex = Global.getlocal(Locale.US, Global.g_voices);
            NrSettings.sharedInstance().speaker = Global.g_curLocalVoiceIndex;
            NrSettings.sharedInstance().saveSettings();

            Global.g_locale = (Global.g_voices.get(Global.getlocalvoiceindex(Global.g_voices.get(Global.g_curLocalVoiceIndex).getDisplayName())));
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Global.g_googlevoices.size() > 0)
                Global.g_voice = (Global.g_googlevoices.get(Global.getgooglevoiceindex(Global.g_googlevoices.get(Global.g_curLocalVoiceIndex).getName())));
        }
        else {
            if(NrSettings.sharedInstance().speaker <= -100)
                Global.g_curLocalVoiceIndex = NrSettings.sharedInstance().speaker;
            else {
                Global.g_curLocalVoiceIndex = NrSettings.sharedInstance().speaker;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if(Global.g_googlevoices.size() > 0) {
                        Global.g_voice = (Global.g_googlevoices.get(Global.getgooglevoiceindex(Global.g_googlevoices.get(Global.g_curLocalVoiceIndex).getName())));
                    }
                    else {
                        Global.g_locale = (Global.g_voices.get(Global.getlocalvoiceindex(Global.g_voices.get(Global.g_curLocalVoiceIndex).getDisplayName())));
                    }
                }
                else {
                    Global.g_locale = (Global.g_voices.get(Global.getlocalvoiceindex(Global.g_voices.get(Global.g_curLocalVoiceIndex).getDisplayName())));
                }
            }
        }

        Global.g_speed = NrSettings.sharedInstance().speed;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setCurVoiceSettingsParma2() {
        // Chooses the voice when the book opens. Until Global.Patch_625 is set, the recommended
        // voice is forced once and the flag is saved in config. Afterwards, a saved speaker of
        // engine type 0 is checked like in initVoiceSettingsParams and resolved to a platform
        // Voice (Lollipop or later with Google voices) or to a Locale, while speakers of other
        // engine types are used unchanged.
        Global.g_voices = TTSLocalManage.sharedInstance().getVoices();
        getSpeakData();
        if(!Global.Patch_625) {
            Global.g_curLocalVoiceIndex = Global.setToRecommendVoice();
            NrSettings.sharedInstance().speaker = Global.g_curLocalVoiceIndex;
            NrSettings.sharedInstance().saveSettings();
            Global.Patch_625 = true;
            config.setPatch625(Global.Patch_625);
        }
        else {
            if(Global.getTTSEngineType(NrSettings.sharedInstance().speaker) == 0) {
                if(NrSettings.sharedInstance().speaker > Global.g_googlevoices.size()-1 || (NrSettings.sharedInstance().speaker < 0 && NrSettings.sharedInstance().speaker > -100)) {
                    Global.g_curLocalVoiceIndex = Global.getlocal(Locale.US, Global.g_voices);
                    NrSettings.sharedInstance().speaker = Global.g_curLocalVoiceIndex;
                    NrSettings.sharedInstance().saveSettings();

                }
                else {
                    Global.g_curLocalVoiceIndex = NrSettings.sharedInstance().speaker;
                }
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if(Global.g_googlevoices.size() > 0) {
                        Global.g_voice = (Global.g_googlevoices.get(Global.getgooglevoiceindex(Global.g_googlevoices.get(Global.g_curLocalVoiceIndex).getName())));
                    }
                    else {
                        Global.g_locale = (Global.g_voices.get(Global.getlocalvoiceindex(Global.g_voices.get(Global.g_curLocalVoiceIndex).getDisplayName())));
                    }
                }
                else {
                    Global.g_locale = (Global.g_voices.get(Global.getlocalvoiceindex(Global.g_voices.get(Global.g_curLocalVoiceIndex).getDisplayName())));
                }
            }
            else {
                Global.g_curLocalVoiceIndex = NrSettings.sharedInstance().speaker;
            }
        }

        Global.g_speed = NrSettings.sharedInstance().speed;
    }

    protected void loadData() {
        // Restores the saved reading position. For PDFs, currentSpine is the page; for HTML books
        // it is always 0.
        _mCurSentenceIndex_Read = Global.g_book.currentSentence;
        _mCurPageIndex_Read=Global.g_book.currentSpine;
        _mCurPageIndex_Display=Global.g_book.currentSpine;

        _mDocumentPath = Global.g_book.localPath;

        // The voice is resolved before the open thread starts, because the audio tables built
        // after loading use the current engine and the book's speaker.
        setCurVoiceSettingsParma2();

        asyncFetchContentByPath(_mDocumentPath);
        NrSettings.sharedInstance().loadSettings();
    }


    private void asyncFetchContentByPath(String _path) {

        // rtf files are refused with message 99. For any other file, the open thread starts and a
        // cancellable loading dialog hides the WebView until message 10 or 13 dismisses it. The
        // Cancel button closes the activity.
        String extname = Fileutils.getExtensionName(_path);

        if (extname.toLowerCase().equals("rtf"))
        {
            handler.sendEmptyMessage(99);
        }
        else
        {
            new Thread(OpenRun).start();
            webView.setVisibility(View.INVISIBLE);

            progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Loading…");
            progressDialog.setCancelable(true);

            progressDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            progressDialog.show();
        }
    }

    private void InitPDFView() {
        // The reader view and the thumbnail strip both open the same document. The page count is
        // set before message 10, because initPDFRect relies on it.
        m_doc.SetCache(com.radaee.pdf.Global.tmp_path + "/temp.dat");
        m_reader.PDFOpen(m_doc, false, this);

        m_thumb.thumbOpen(m_reader.PDFGetDoc(), this);
        _mAllPageCount = m_doc.GetPageCount();

        handler.sendEmptyMessage(10);

    }

    private void initPDFRect() {
        // Margins are stored in PDF units. If none are saved yet, they default to 6% and 92% of
        // the middle page's view height divided by its scale; for example, a height of 1000 at
        // scale 2 gives 30 and 460. htmlpath is cleared so that GetPDFALLText extracts the text
        // again.
        if(Global.g_book.pageend == null) {
            if(_mAllPageCount > 0) {
                // Integer division already truncates; for example, 7 pages gives page index 3.
                int _pageIndex = (int) Math.floor(_mAllPageCount/2);

                PDFView pdf = m_reader.GetPDFView();
                PDFVPage vpage = pdf.vGetPage(_pageIndex);
                float _pageHeight = vpage.GetHeight();
                float _pageWidth = vpage.GetWidth();
                float _pageScale = vpage.GetScale();
                rect_Top = 0.06F*_pageHeight/_pageScale;
                rect_Bottom = 0.92F*_pageHeight/_pageScale;
                Global.g_book.htmlpath = "";
                SavePDFRectTopAndBottom();

            }
        }
        else {
            rect_Top = Float.valueOf(Global.g_book.pagestart);
            rect_Bottom = Float.valueOf(Global.g_book.pageend);
        }

        new Thread(GetPDFALLText).start();

    }

    /**
     * Runs on a worker thread. With no cached JSON, it extracts every page's text, splits it into
     * sentences, saves the JSON (which sets htmlpath) and restarts reading at sentence 0. With a
     * cache, the pages are read back from it. Both paths end in LoadPDFDataFinished.
     */
    Runnable GetPDFALLText = new Runnable() {
        public void run() {
            if(Global.g_book.htmlpath == null || Global.g_book.htmlpath.equals("")) {
                _mTextAry = GetAllPageText();
                _mBookPages = switchPdftxtArrayToPageList(_mTextAry);
                SavePDFDataToJson(_mBookPages);
                _mCurSentenceIndex_Read = 0;
            }
            else {

                _mBookPages = getPDFDataFromJson();
            }
            LoadPDFDataFinished();
        }
    };

    /**
     * Reads the JSON saved by SavePDFDataToJson. Any read or parse error returns null, and
     * LoadPDFDataFinished then turns that into message 99.
     */
    private List<Page> getPDFDataFromJson() {
        List<Page> list = null;
        try {
            String fileContent = FileManager.getInstance().loadFile(Global.g_book.htmlpath);
            Gson gson = new Gson();
            PageSentenceJSON re = gson.fromJson(fileContent, PageSentenceJSON.class);
            list = re.pList;
        }
        catch (Exception ex) { }
        return list;
    }

    private void SavePDFDataToJson(List<Page> list) {
        // WordToHtml.readPDFtoJSON returns the path of the saved file. It becomes htmlpath, so the
        // next open loads the sentences instead of extracting them again.
        Global.g_book.htmlpath = WordToHtml.readPDFtoJSON(list);
        BookList.sharedInstance().updateABook(Global.g_book);
    }

    private void DeletePDFData() {
        // Used when the margins change. htmlpath is cleared and saved before the file is deleted,
        // so the next extraction writes a new file, and any error is ignored.
        try {
            if(!Global.g_book.htmlpath.equals("") && Global.g_book.htmlpath != null) {
                String _oldPath = Global.g_book.htmlpath;
                Global.g_book.htmlpath = "";
                BookList.sharedInstance().updateABook(Global.g_book);
                File htmlFile = new File(_oldPath);
                htmlFile.delete();

            }
        }
        catch (Exception ex) { }
    }

    private void LoadPDFDataFinished() {
        try {
            // A saved page index past the extracted pages, or a missing page list, throws here and
            // also ends in message 99.
            _mAllSentenceCountInCurPage = _mBookPages.get(_mCurPageIndex_Read).getmSentences().size();
            initOnlineAudioData();
            handler.sendEmptyMessage(13);
        }catch(Exception e) {
            handler.sendEmptyMessage(99);
        }
    }


    private String[] GetAllPageText() {
        // A null htmlpath selects the full page text, and any other value selects the text cropped
        // to the margins. initPDFRect and DeletePDFData set htmlpath to "", so text extracted
        // after either of them is cropped.
        String[] _pages=new String[m_doc.GetPageCount()];
        if(m_doc!=null){
            if(Global.g_book.htmlpath == null) {
                for (int i = 0; i < m_doc.GetPageCount(); i++) {
                    _pages[i] = GetPageFullTextByIndex(i);
                }
            }
            else {
                for (int i = 0; i < m_doc.GetPageCount(); i++) {
                    _pages[i] = GetPageTextByIndex(i);
                }
            }
        }
        return _pages;
    }

    /**
     * Full text of one page: every character from index 0 up to the page's character count.
     */
    private String GetPageFullTextByIndex(int _index) {

        String str = "";
        if(m_doc!=null){
            com.radaee.pdf.Page currentPage = m_doc.GetPage(_index);
            currentPage.ObjsStart();
            int _charCount = currentPage.ObjsGetCharCount();
            str = currentPage.ObjsGetString(0,_charCount);
            currentPage.Close();
        }
        return str;
    }

    /**
     * Top and bottom of the text area in page units (view pixels divided by the page scale),
     * measured down from the top of the page. They are saved as Global.g_book.pagestart and
     * pageend.
     */
    private float rect_Top;
    private float rect_Bottom;

    /**
     * Returns the text between the first and the last character whose rectangle lies inside the
     * margins. Margins are turned into upward PDF coordinates: with a view height of 1000, scale 2
     * and margins 30 and 460, the limits are 940 and 80. If no character qualifies, both indexes
     * stay 0.
     */
    private String GetPageTextByIndex(int _index) {
        String str = "";
        if(m_doc!=null){
            PDFView pdf = m_reader.GetPDFView();
            PDFVPage vpage = pdf.vGetPage(_index);
            float _pageHeight = vpage.GetHeight();
            float _pageWidth = vpage.GetWidth();
            float _pageScale = vpage.GetScale();


            com.radaee.pdf.Page currentPage = m_doc.GetPage(_index);
            currentPage.ObjsStart();

            float[] _startPos = new float[2];
            float[] _endPos = new float[2];
            _startPos[0] = 0;
            _startPos[1] = _pageHeight - rect_Top*_pageScale;

            _endPos[0] = 0;
            _endPos[1] = _pageHeight - rect_Bottom*_pageScale;

            int _startIndex = 0;
            for(int i = 0;i<currentPage.ObjsGetCharCount();i++) {
                float[] rect = new float[4];
                currentPage.ObjsGetCharRect(i, rect);
                // rect[3] is the character's top and rect[1] its bottom, in PDF units. Each is
                // scaled before it is compared with the limits.
                if(rect[3]*_pageScale<_startPos[1] && rect[1]*_pageScale > _endPos[1]) {
                    _startIndex = i;
                    break;
                }
            }

            int _endIndex = 0;
            for(int i = currentPage.ObjsGetCharCount()-1;i>=0;i--) {
                float[] rect = new float[4];
                currentPage.ObjsGetCharRect(i,rect);
                if(rect[3]*_pageScale<_startPos[1] && rect[1]*_pageScale > _endPos[1]) {
                    _endIndex = i;
                    break;
                }
            }

            str = currentPage.ObjsGetString(_startIndex,_endIndex);
            currentPage.Close();
        }
        return str;
    }

    private void onOpenPDF(String _pdfPath) {

        // The previous document, thumbnail strip and reader view are closed before the new
        // document opens. unlock_file here primes the handshake that open_doc's lock_file waits
        // on.
        unlock_file();
        m_thumb.thumbClose();
        m_reader.PDFClose();
        m_doc.Close();
        int ret = open_doc(m_doc, _pdfPath, null);
        // Return code 0 builds the views, -1 leaves the activity open without a document, and any
        // other code closes the activity.
        switch( ret )
        {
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
            case 0:
                InitPDFView();
                break;
            default:
                finish();
                break;
        }
    }

    /**
     * Opens the document between lock_file and unlock_file. Because onOpenPDF has just called
     * unlock_file, is_notified is true, so lock_file clears it and returns without waiting; the
     * unlock afterwards sets it again.
     */
    public int open_doc(Document doc, String _path, String password) {
        lock_file();
        int ret = doc.Open(_path, password);
        unlock_file();
        return ret;
    }

    //-----------------------Thread on OPEN-----------------------
    Runnable OpenRun = new Runnable() {
        @Override
        public void run() {
            // Runs on its own thread, because conversion and asset copying touch files.
            startopen();
        }
    };

    private void startopen()
    {
        // Chooses the open path by file extension. A .pdf goes to message 9. Other files are
        // converted to HTML once and the result path is stored in Global.g_book.htmlpath, so later
        // opens skip straight to message 11. A missing file sends message 12, which closes the
        // screen.
        String filePath = Global.g_book.localPath;

        if (filePath.substring(0,22).equals("file:///android_asset/")) {
            String fileName = filePath.substring(22);
            CopyFilefromassets(fileName);
            filePath =  Fileutils.getSDPath()+"/naturalreader/temp/"+fileName;
        }
        File _sourcefile = new File(filePath);
        if (_sourcefile.exists()) {
            if (filePath.toLowerCase().endsWith(".pdf")) {
                _mDisplayContentMode = 2;
                Global.g_epubchapternums ="0";
                // annotPageNo starts on the saved page, so the first highlight clears any markup
                // left there.
                annotPageNo = _mCurPageIndex_Read;
                BookList.sharedInstance().updateABook(Global.g_book);
                handler.sendEmptyMessage(9);
            } else {
                _mDisplayContentMode = 0;

                // HTML books are treated as a single page, which switchTxtArrayToPageList matches.
                _mAllPageCount = 1;
                if (Global.g_book.htmlpath == null) {

                    // A new random folder and file name for each first-time conversion, so
                    // converted books never overwrite each other.
                    UUID uuid = UUID.randomUUID();
                    String df = getSDPath() + "/naturalreader/html/" + uuid.toString() + "/";
                    File ddf = new File(df);
                    ddf.mkdir();
                    uuid = UUID.randomUUID();
                    _mHtmlPath = df + uuid + ".html";

                    if (filePath.toLowerCase().endsWith(".doc")  ) {

                        try {
                            WordToHtml.convert2Html(filePath, _mHtmlPath);

                            Global.g_book.htmlpath = _mHtmlPath;
                            Global.g_epubsavefolder = Global.g_book.htmlpath;
                            Global.g_epubchapternums="0";
                            BookList.sharedInstance().updateABook(Global.g_book);
                            handler.sendEmptyMessage(11);
                        } catch (TransformerException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // An IO failure during .doc conversion closes the screen through
                            // message 99.
                            handler.sendEmptyMessage(99);
                        } catch (ParserConfigurationException e) {
                            e.printStackTrace();
                        }
                    } else if(filePath.toLowerCase().endsWith(".docx")) {
                        WordToHtml.readDOCX(filePath, _mHtmlPath);
                        Global.g_book.htmlpath = _mHtmlPath;
                        BookList.sharedInstance().updateABook(Global.g_book);
                        Global.g_epubsavefolder = Global.g_book.htmlpath;
                        Global.g_epubchapternums="0";
                        handler.sendEmptyMessage(11);
                    } else if (filePath.toLowerCase().endsWith(".txt") ) {
                        openTxt(filePath);
                    } else if(filePath.toLowerCase().endsWith(".html")) {
                        _mHtmlPath=filePath;
                        Global.g_book.htmlpath = _mHtmlPath;
                        BookList.sharedInstance().updateABook(Global.g_book);
                        Global.g_epubsavefolder = Global.g_book.htmlpath;
                        Global.g_epubchapternums="0";
                        handler.sendEmptyMessage(11);
                    } else if (filePath.toLowerCase().endsWith(".epub")) {
                        // The chapter counts held in Global.g_epubchapternums after conversion are
                        // saved as allcharsnum, and the reopen branch puts them back.
                        epubhtmlPath = df;
                        EpubtoHTML.sharedInstance().convertEpub(filePath, epubhtmlPath);
                        Global.g_book.htmlpath = epubhtmlPath;
                        Global.g_book.allcharsnum=Global.g_epubchapternums;
                        BookList.sharedInstance().updateABook(Global.g_book);
                        // Opens whichever HTML file getFiles lists first. If the folder has no
                        // files, message 12 closes the screen.
                        List<File> lf = getFiles(epubhtmlPath);
                        if (lf.size() > 0) {
                            _mHtmlPath = lf.get(0).getAbsolutePath();
                            handler.sendEmptyMessage(11);
                        } else {
                           handler.sendEmptyMessage(12);
                        }
                    } else if (Global.g_book.type.equals("pic")) {
                        // Picture books are handed to OCR. ocrCB loads each image's text once it
                        // is ready, so nothing is shown until then.
                        OcrManage.sharedInstance().clearStringStack();
                        OcrManage.sharedInstance().tasks.addAll(Global.g_book.getImages());
                        OcrManage.sharedInstance().ocrManageCallback = ocrCB;
                        OcrManage.sharedInstance().convertWithStackSize(OcrManage.sharedInstance().stackSize);
                    }
                }
                else {
                    // The book was converted before. An epub reopens its folder, and every other
                    // type reopens the stored HTML file.
                    if (filePath.toLowerCase().endsWith(".epub")) {
                        Global.g_epubsavefolder =Global.g_book.htmlpath;
                        Global.g_epubchapternums=Global.g_book.allcharsnum;
                        List<File> lf = getFiles(Global.g_book.htmlpath);
                        if (lf.size() > 0) {
                            _mHtmlPath = lf.get(0).getAbsolutePath();
                            handler.sendEmptyMessage(11);
                        } else {
                            handler.sendEmptyMessage(12);
                        }

                    } else{
                        Global.g_epubsavefolder = Global.g_book.htmlpath;
                        _mHtmlPath =Global.g_book.htmlpath;
                        Global.g_epubchapternums="0";
                        handler.sendEmptyMessage(11);
                    }
                }
            }
        }
        else
        {
            handler.sendEmptyMessage(12);
        }
    }
    private void openTxt(String txtPath) {
        // Converts the text file into the HTML file at _mHtmlPath, records that path in the book
        // and asks the handler to load it.
        WordToHtml.readtxt(txtPath,_mHtmlPath);
        Global.g_book.htmlpath = _mHtmlPath;
        BookList.sharedInstance().updateABook(Global.g_book);
        Global.g_epubsavefolder = Global.g_book.htmlpath;
        Global.g_epubchapternums="0";
        handler.sendEmptyMessage(11);
    }

    @Override
    public void receivedBroadcast() {

    }

    private void PrepareOpenBook() {
        // Chapter data from the previously opened book is cleared before a new page loads.
        Global.g_chaptertitles=new ArrayList<>();
        Global.g_chaptercount=0;
    }

    private void closePDF() {
        // m_thumb is set to null after closing. m_reader and m_doc are only closed, so they keep
        // their objects.
        if(m_thumb!=null)
        {
            m_thumb.thumbClose();
            m_thumb = null;
        }
        if(m_reader!=null)
        {
            m_reader.PDFClose();
        }
        if(m_doc!=null) {
            m_doc.Close();
        }
    }


    @Override
    protected void onDestroy() {
        // Teardown order: stop the active engine, drop any pending downloads, unregister both
        // receivers, save the reading position, close the PDF and stop listening to calls. An
        // exception skips the remaining steps but still empties the TTS sentence list.
        try {
            if (Global.getTTSEngineType(Global.g_curLocalVoiceIndex) == 2) {
                isDestoring = true;
                AudioConvertService.getInstance().removeAllPage();
                AudioPlayManage.getInstance(getBaseContext()).StopAudio();
            }
            else {
                stopLocalTTS();
            }

            unregisterReceiver(_downloadReceiver);
            unregisterReceiver(_cereReceiver);
            TTSLocalManage.sharedInstance().sentences = new ArrayList<>();

            Global.g_book.currentSentence = _mCurSentenceIndex_Read;
            Global.g_book.currentSpine = _mCurPageIndex_Read;
            BookList.sharedInstance().updateABook(Global.g_book);
            closePDF();
            com.radaee.pdf.Global.RemoveTmp();

            TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            tmgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }catch (Exception ex) {
            TTSLocalManage.sharedInstance().sentences = new ArrayList<>();
        }

        super.onDestroy();
    }


    private void saveReadPercent() {
        try {
            // Percent of sentences reached, rounded up. Example: whole index 7 in a table of 40
            // gives (7 + 1) × 100 / 40 = 20.
            int _startSenIndex = getWholeSenIndex(_mCurPageIndex_Read, _mCurSentenceIndex_Read);
            double d = (_startSenIndex+1)*100.0;
            try {
                double _percent = d / Global.g_DBPageInfo.size();
                Global.g_book.readper =(int)Math.ceil(_percent);
            }
            catch (Exception ex) {
                Global.g_book.readper = 0;
            }
        }
        catch (Exception ex) {

        }
    }


    private void readPrev() {
        // Steps back one sentence with the active engine. It then repeats while the page it lands
        // on has no sentences, stopping at the first page or once reading has stopped.
        autoLockOpButton();
        if(Global.getTTSEngineType(Global.g_curLocalVoiceIndex) == 2) {
            readPrevByOnlineAudio();
        }
        else {
            readPrevByTTS();
        }

        if(_mAllSentenceCountInCurPage <= 0 && _mCurPageIndex_Read > 0 && _mReadstate == 1) {
            readPrev();
        }
    }
    private void readPrevByTTS() {
        // Only acts while reading. At sentence 0 of any page after the first, the indexes are
        // first moved to the previous page's last sentence.
        if(_mReadstate == 1) {
            if(_mCurSentenceIndex_Read == 0 && _mCurPageIndex_Read > 0) {
                int _curIndex = getWholeSenIndex(_mCurPageIndex_Read, _mCurSentenceIndex_Read);
                if (_curIndex > 0) {
                    _curIndex--;
                    setCurrentIndexes(_curIndex);
                }
            }

            // Converted audio restarts at the whole index just before the current one. Device TTS
            // steps back through its own playPre.
            if (Global.getTTSEngineType(Global.g_curLocalVoiceIndex) == 1) {
                int _curIndex = getWholeSenIndex(_mCurPageIndex_Read, _mCurSentenceIndex_Read);
                if (_curIndex > 0) {
                    _curIndex--;
                    clickSentenceIndexForTTS(_curIndex);
                }
            } else {
                TTSLocalManage.sharedInstance().playPre();
            }
            goToCurrentReadArea();
        }
    }
    private void readPrevByOnlineAudio() {
        // Stops the current audio, moves back one whole-book index, highlights it and scrolls to
        // it. The sentence plays if its file is ready (status 2); otherwise the loading strip is
        // shown until DownloadReceiver reports success.
        if(_mReadstate == 1) {
            AudioPlayManage.getInstance(getBaseContext()).StopAudio();

            int _senIndex = getWholeSenIndex(_mCurPageIndex_Read, _mCurSentenceIndex_Read);
            if (_senIndex > 0) {
                _senIndex--;
                setCurrentIndexes(_senIndex);

                _mCurPageIndex_Display = _mCurPageIndex_Read;
                highlightSentenceWithHandler(_senIndex);
                goToCurrentReadArea();

                _mReadstate = 1;
                if (Global.g_DBPageInfo.get(getWholeSenIndex(_mCurPageIndex_Read, _mCurSentenceIndex_Read)).convertstatus == 2) {
                    handler.sendEmptyMessage(1);
                    AudioPlayManage.getInstance(getBaseContext()).playAudio(Global.g_DBPageInfo.get(getWholeSenIndex(_mCurPageIndex_Read, _mCurSentenceIndex_Read)).mp3address, audioPlayCB);
                } else {
                    handler.sendEmptyMessage(3);
                }

                // Re-queues downloads from the new position: at most 5 missing files among the
                // next 10 sentences.
                AddUnDownloadAudioListInWaitingList(5, 10);
            }
        }
    }

    private void readNext() {
        // Mirror of readPrev. It repeats while the page reached has no sentences, until the last
        // page or until reading stops.
        autoLockOpButton();

        if(Global.getTTSEngineType(Global.g_curLocalVoiceIndex) == 2) {
            readNextByOnlineAudio();
        }
        else {
            readNextByTTS();
        }

        if(_mAllSentenceCountInCurPage <= 0 && _mCurPageIndex_Read < _mAllPageCount-1 && _mReadstate == 1) {
            readNext();
        }
    }
    private void readNextByTTS() {
        if(_mReadstate == 1) {
            // At the last sentence of a page that is not the final page, the indexes are first
            // moved to the next page's first sentence.
            if(_mCurSentenceIndex_Read >= _mAllSentenceCountInCurPage-1 && _mCurPageIndex_Read < _mBookPages.size()-1) {
                int _curIndex = getWholeSenIndex(_mCurPageIndex_Read, _mCurSentenceIndex_Read);
                if(_curIndex < Global.g_DBPageInfo.size()-1) {
                    _curIndex++;
                    setCurrentIndexes(_curIndex);
                }
            }

            // Converted audio plays the next whole index if there is one. Device TTS steps forward
            // through playNext.
            if (Global.getTTSEngineType(Global.g_curLocalVoiceIndex) == 1) {
                int _curIndex = getWholeSenIndex(_mCurPageIndex_Read, _mCurSentenceIndex_Read);
                if (_curIndex < Global.g_CerePageInfo.size() - 1) {
                    _curIndex++;
                    clickSentenceIndexForTTS(_curIndex);
                }
            } else {
                TTSLocalManage.sharedInstance().playNext();
            }
            goToCurrentReadArea();
        }
    }
    private void readNextByOnlineAudio() {
        // Stops the current audio, moves forward one whole-book index, highlights it and scrolls
        // to it. The sentence plays if its file is ready; otherwise it waits for the download
        // broadcast.
        if(_mReadstate == 1) {
            AudioPlayManage.getInstance(getBaseContext()).StopAudio();

            int _senIndex = getWholeSenIndex(_mCurPageIndex_Read, _mCurSentenceIndex_Read);
            if (_senIndex < Global.g_DBPageInfo.size() - 1) {
                _senIndex++;
                setCurrentIndexes(_senIndex);

                _mCurPageIndex_Display = _mCurPageIndex_Read;
                highlightSentenceWithHandler(_senIndex);
                goToCurrentReadArea();


                _mReadstate = 1;
                if (Global.g_DBPageInfo.get(getWholeSenIndex(_mCurPageIndex_Read, _mCurSentenceIndex_Read)).convertstatus == 2) {
                    handler.sendEmptyMessage(1);
                    AudioPlayManage.getInstance(getBaseContext()).playAudio(Global.g_DBPageInfo.get(getWholeSenIndex(_mCurPageIndex_Read, _mCurSentenceIndex_Read)).mp3address, audioPlayCB);
                } else {
                    handler.sendEmptyMessage(3);
                }

                AddUnDownloadAudioListInWaitingList(5, 10);
            }
        }
    }


    private void readCurrentOrStopByState(int state) {
        // State 0 starts reading at the saved position. ClearCereCacheData runs first, so a speed
        // change drops old converted audio before anything plays. Any other state stops the active
        // engine.
        if(state == 0) {
            _mReadstate = 1;
            ClearCereCacheData();
            ivPlay.setImageDrawable(getResources().getDrawable(R.mipmap.pause));
            playLocalTTS(_mCurPageIndex_Read, _mCurSentenceIndex_Read);

            _mCurPageText = _mBookPages.get(_mCurPageIndex_Read).getmText();
            _mAllSentenceCountInCurPage = _mBookPages.get(_mCurPageIndex_Read).getmSentences().size();
        }
        else {
            _mReadstate = 0;
            ivPlay.setImageDrawable(getResources().getDrawable(R.mipmap.play));
            if (Global.getTTSEngineType(Global.g_curLocalVoiceIndex) == 1) {
                handler.sendEmptyMessage(2);
                AudioPlayManage.getInstance(getBaseContext()).StopAudio();
            }
            else {
                TTSLocalManage.sharedInstance().stop();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void playLocalTTS(int pageIndex, int senIndex) {
        // Converted audio plays the current sentence if its file is ready and otherwise shows the
        // loading strip; either way up to 5 of the next 10 sentences are queued for conversion.
        // Device TTS gets the locale and then, when available, the platform Voice, and starts at
        // the whole-book index.
        int _curIndex = getWholeSenIndex(pageIndex, senIndex);
        if (Global.getTTSEngineType(Global.g_curLocalVoiceIndex) == 1) {

            if(Global.g_CerePageInfo.get(getWholeSenIndex(_mCurPageIndex_Read, _mCurSentenceIndex_Read)).convertstatus == 2) {
                handler.sendEmptyMessage(1);
                AudioPlayManage.getInstance(getBaseContext()).playAudio(Global.g_CerePageInfo.get(getWholeSenIndex(_mCurPageIndex_Read, _mCurSentenceIndex_Read)).mp3address, audioPlayCB);
            }
            else {
                handler.sendEmptyMessage(3);
            }
            AddUnConvertAudioListInWaitingList(5, 10);

        } else {
            TTSLocalManage.sharedInstance().setVoiceAndRate(Global.g_locale, Global.g_speed);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Global.g_googlevoices.size() > 0)
                TTSLocalManage.sharedInstance().setVoiceAndRate(Global.g_voice, Global.g_speed);
            TTSLocalManage.sharedInstance().playWithIndex(_curIndex);
        }

    }

    private void stopLocalTTS() {
        // Stops whichever engine the current voice uses: the audio player for converted audio, or
        // the device TTS otherwise.
        if (Global.getTTSEngineType(Global.g_curLocalVoiceIndex) == 1) {
            AudioPlayManage.getInstance(getBaseContext()).StopAudio();
        }
        else {
            TTSLocalManage.sharedInstance().stop();
        }
    }

    private void StopAllSounds() {
        // Stops both the device TTS and the audio player whatever the engine is, then posts
        // message 2 so the play icon comes back.
        _mReadstate = 0;
        stopLocalTTS();
        AudioPlayManage.getInstance(getBaseContext()).StopAudio();

        handler.sendEmptyMessage(2);
    }


    private void read() {
        // Play/pause button. It does nothing until the downloaded-audio table exists. Starting
        // from idle restores the magnifier state saved in config. If the current page has no
        // sentences, reading moves on to the next one.
        if(Global.g_DBPageInfo.size() == 0) {
            return;
        }

        if(_mReadstate == 0) {
            showMagnifyView(config.getMagnifyState());
        }


        if(Global.getTTSEngineType(Global.g_curLocalVoiceIndex) == 2) {
            playCurrentOrStopOnlineAudioByState(_mReadstate);
        }
        else {
            layoutRead.setVisibility(View.VISIBLE);
            layoutRequest.setVisibility(View.INVISIBLE);
            readCurrentOrStopByState(_mReadstate);
        }

        if(_mAllSentenceCountInCurPage <= 0) {
            readNext();
        }
    }
    private void sendMagnifyMessage(int _index, String _word) {
        tvMagnify.setText(_word);
    }

    private void playCurrentOrStopOnlineAudioByState(int state) {
        // ClearAudioCacheData runs first, so a voice or speed change resets the table before the
        // status lookup. Unpaid users past the expired-dialog count get the dialog instead of
        // playback.
        ClearAudioCacheData();
        if(!config.ispaidversion() && config.getlimitdialogTimes() > Global.g_limitdialogtimes) {
            displayExpiredDlg();
        }
        else if(state == 0) {
            _mReadstate = 1;
            if(Global.g_DBPageInfo.get(getWholeSenIndex(_mCurPageIndex_Read, _mCurSentenceIndex_Read)).convertstatus == 2) {
                handler.sendEmptyMessage(1);
                AudioPlayManage.getInstance(getBaseContext()).playAudio(Global.g_DBPageInfo.get(getWholeSenIndex(_mCurPageIndex_Read, _mCurSentenceIndex_Read)).mp3address, audioPlayCB);
            }
            else {
                handler.sendEmptyMessage(3);
            }
            AddUnDownloadAudioListInWaitingList(5, 10);
        }
        else {
            handler.sendEmptyMessage(2);
            _mReadstate = 0;
            AudioPlayManage.getInstance(getBaseContext()).StopAudio();
        }
    }

    private void clickSentenceIndexForOnlineAudio(int senIndex) {
        // Jumps to a whole-book index and plays it from downloaded audio: highlight, stop the old
        // audio, play if ready or wait, then queue the files ahead. Nothing happens once onDestroy
        // has set isDestoring.
        if(!isDestoring) {
            ClearAudioCacheData();
            setCurrentIndexes(senIndex);
            if (_mDisplayContentMode == 2) {
                HilightPDFAndGoToPage();
            } else {
                g_senIndex = senIndex;
                handler.sendEmptyMessage(299);
            }
            AudioPlayManage.getInstance(getBaseContext()).StopAudio();
            _mReadstate = 1;
            if (Global.g_DBPageInfo.get(senIndex).convertstatus == 2) {
                handler.sendEmptyMessage(1);
                AudioPlayManage.getInstance(getBaseContext()).playAudio(Global.g_DBPageInfo.get(senIndex).mp3address, audioPlayCB);
            } else {
                handler.sendEmptyMessage(3);
            }

            AddUnDownloadAudioListInWaitingList(5, 10);
            _mCurPageIndex_Display = _mCurPageIndex_Read;
        }
    }

    private void clickSentenceIndexForTTS(int senIndex) {
        // Jumps to a whole-book index and plays it with local or converted voices. Device TTS
        // starts 20 ms later on a new Handler and reads g_senIndex at that moment, so a second
        // click within that time decides which sentence starts.
        handler.sendEmptyMessage(1);
        _mReadstate = 1;
        ClearCereCacheData();
        setCurrentIndexes(senIndex);
        stopLocalTTS();
        g_senIndex = senIndex;
        if(Global.getTTSEngineType(Global.g_curLocalVoiceIndex) == 1) {
            if(_mDisplayContentMode == 2) {
                HilightPDFAndGoToPage();
            }
            else {
                g_senIndex = senIndex;
                handler.sendEmptyMessage(299);
            }

            AudioPlayManage.getInstance(getBaseContext()).StopAudio();

            if(Global.g_CerePageInfo.get(senIndex).convertstatus == 2) {
                handler.sendEmptyMessage(1);
                AudioPlayManage.getInstance(getBaseContext()).playAudio(Global.g_CerePageInfo.get(senIndex).mp3address, audioPlayCB);
            }
            else {
                handler.sendEmptyMessage(3);
            }

            AddUnConvertAudioListInWaitingList(5, 10);
        }
        else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    TTSLocalManage.sharedInstance().playWithIndex(g_senIndex);
                }
            }, 20);

        }

        _mCurPageIndex_Display = _mCurPageIndex_Read;
    }

    private void clickSentenceIndex(Integer senIndex) {
        // Sends a whole-book index to the downloaded-audio path or to the TTS path, depending on
        // the current voice's engine type.
        if(Global.getTTSEngineType(Global.g_curLocalVoiceIndex) == 2) {
            clickSentenceIndexForOnlineAudio(senIndex);
        }
        else {
            clickSentenceIndexForTTS(senIndex);
        }

    }

    private void initLocalTTSData() {
        // Flattens every page's sentences in order, so a TTS sentence index equals the whole-book
        // index used by the audio tables.
        List<String> _pageAudioList = new ArrayList<>();
        for(int i = 0;i< _mAllPageCount;i++) {
            for (int j = 0; j < _mBookPages.get(i).getmSentences().size(); j++) {
                _pageAudioList.add(_mBookPages.get(i).getmSentences().get(j));
            }
        }

        TTSLocalManage.sharedInstance().initSentences(_pageAudioList);
    }

    private void initOnlineAudioData() {
        // Builds the TTS list, then the downloaded-audio table by passing AudioConvertService a
        // fresh table of status -1 entries for this book, then registers DownloadReceiver for all
        // six download actions. The converted-audio table and its receiver follow in initCereData.
        initLocalTTSData();
        Global.g_DBPageInfo = AudioConvertService.getInstance().getAllPageInfoByBookID(Global.g_book._id.toString(), InitOnlineAudioTable());

        _downloadReceiver = new DownloadReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("my_download_progress");
        filter.addAction("my_download_success");
        filter.addAction("my_download_fail");
        filter.addAction("my_download_cancel");
        filter.addAction("my_download_busy");
        filter.addAction("my_download_limit");

        try {
            registerReceiver(_downloadReceiver, filter);
        }catch(Exception ex) {

        }

        initCereData();
    }

    private void initCereData() {
        // The converted-audio table always starts fresh, with every entry at status -1, and is not
        // read from the service.
        Global.g_CerePageInfo = InitOnlineAudioTable();

        _cereReceiver = new CereConvertReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("cere_convert_start");
        filter.addAction("cere_convert_success");
        filter.addAction("cere_convert_fail");

        try {
            registerReceiver(_cereReceiver, filter);
        }catch(Exception ex) { }
    }

    public List<PageAudioInfo> InitOnlineAudioTable() {
        // One entry per sentence in whole-book order, so position i is whole index i. Example:
        // pages of 2 and 3 sentences give (0,0), (0,1), (1,0), (1,1), (1,2). Each entry is stamped
        // with the book's speaker, speed and version, which the receivers later compare.
        List<PageAudioInfo> _pageAudioList = new ArrayList<>();
        for(int i = 0;i< _mAllPageCount;i++) {
            for (int j = 0; j < _mBookPages.get(i).getmSentences().size(); j++) {
                PageAudioInfo _pageAudioInfo = new PageAudioInfo();
                _pageAudioInfo.BookId = Global.g_book._id.toString();
                _pageAudioInfo.PageIndex = i;
                _pageAudioInfo.SentenceIndex = j;
                _pageAudioInfo.convertstatus = -1;
                _pageAudioInfo.speaker = Global.convertIndexToSpeakerName(Global.resetOnlineVoiceIndex(Integer.valueOf(Global.g_book.speaker)));
                _pageAudioInfo.Speed = Global.g_book.speed;
                _pageAudioInfo.version = Global.g_book.version;

                _pageAudioList.add(_pageAudioInfo);
            }
        }

        return _pageAudioList;
    }

    private void AddUnDownloadAudioListInWaitingList(int limitedCount, int lastNumber) {
        // Clears the service queue, then looks at up to lastNumber entries starting at the current
        // whole index and queues those with status -1, at most limitedCount of them. Example: at
        // index 20 with 22 and 25 already ready, (5, 10) queues 20, 21, 23, 24 and 26.
        int _count = 0;
        AudioConvertService.getInstance().removeAllPage();

        int _startSenIndex = getWholeSenIndex(_mCurPageIndex_Read, _mCurSentenceIndex_Read);
        for (int i = 0; i < lastNumber && _startSenIndex < Global.g_DBPageInfo.size() && _count < limitedCount; i++, _startSenIndex++) {
            if (Global.g_DBPageInfo.get(_startSenIndex).convertstatus == -1) {
                Global.g_DBPageInfo.get(_startSenIndex).sentxt=_mBookPages.get(Global.g_DBPageInfo.get(_startSenIndex).PageIndex).getmSentences().get(Global.g_DBPageInfo.get(_startSenIndex).SentenceIndex);
                AudioConvertService.getInstance().addsentence(Global.g_DBPageInfo.get(_startSenIndex));
                _count++;
            }
        }
    }

    private void AddUnConvertAudioListInWaitingList(int limitedCount, int lastNumber) {
        // Same windowed queueing as AddUnDownloadAudioListInWaitingList, but over g_CerePageInfo
        // and the conversion service. Each queued entry gets its sentence text in sentxt first.
        int _count = 0;
        CereTTSConvertService.getInstance().removeAllPage();

        int _startSenIndex = getWholeSenIndex(_mCurPageIndex_Read, _mCurSentenceIndex_Read);
        for (int i = 0; i < lastNumber && _startSenIndex < Global.g_CerePageInfo.size() && _count < limitedCount; i++, _startSenIndex++) {
            if (Global.g_CerePageInfo.get(_startSenIndex).convertstatus == -1) {
                Global.g_CerePageInfo.get(_startSenIndex).sentxt=_mBookPages.get(Global.g_CerePageInfo.get(_startSenIndex).PageIndex).getmSentences().get(Global.g_CerePageInfo.get(_startSenIndex).SentenceIndex);
                CereTTSConvertService.getInstance().addsentence(Global.g_CerePageInfo.get(_startSenIndex));
                _count++;
            }
        }
    }

    protected void displayUI() {
            // Updates the page counter, then shows the content for the current mode. Text
            // highlights and scrolls in the WebView, PDF highlights and goes to the page, and
            // image mode does nothing.
            tvPDFPage.setText(String.valueOf(_mCurPageIndex_Display + 1) + "/" + String.valueOf(_mAllPageCount));

            switch (_mDisplayContentMode) {
                case 0:
                    layoutPDFReader.setVisibility(View.GONE);
                    layoutPDFPage.setVisibility(View.INVISIBLE);
                    displayTextWaterfallByPageIndex(_mCurPageIndex_Display, _mCurSentenceIndex_Read);
                    break;
                case 1:
                    displayImageModeByPageIndex(_mCurPageIndex_Display);
                    break;
                case 2:
                    layoutHTMLReader.setVisibility(View.GONE);
                    layoutPDFPage.setVisibility(View.VISIBLE);
                    HilightPDFAndGoToPage();
                    goToCurrentReadArea();
                    break;
                default:
                    break;

            }

    }


    private void displayImageModeByPageIndex(int _pageIndex) {
    }

    //_pageIndex  page index,start with 0;
    private void displayTextWaterfallByPageIndex(int _pageIndex, int _senIndex) {
        // For HTML books the only page is 0, so the page-local sentence index passed in is also
        // the paragraph index the script highlights.
        hilightParagraph(_senIndex);

        goToCurrentReadArea();
    }

    private void autoLockOpButton() {
        // Disables previous and next for 500 ms. A tap during that time finds isForbiddenPress set
        // and does not start another timer.
        if(!isForbiddenPress) {
            isForbiddenPress = true;

            layoutPrev.setEnabled(false);
            layoutNext.setEnabled(false);

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    isForbiddenPress = false;

                    layoutPrev.setEnabled(true);
                    layoutNext.setEnabled(true);
                }
            }, 500);
        }
    }


    /**
     * Request 500 opens the system screen that installs TTS data. Request 20 comes from
     * MarkersActivity: 30 scrolls to the element with id "chapter" followed by selected chapter +
     * 1, 40 jumps to a bookmark, and 50 jumps to a page. Request 299 comes from SpeakerActivity
     * and rebuilds the TTS list and both audio tables for the voice that may have changed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(requestCode == 500) {
            Intent installIntent = new Intent();
            installIntent.setAction("android.speech.tts.engine.INSTALL_TTS_DATA");
            startActivity(installIntent);
            Global.g_isGoogleEngineInstall = true;
        }

        if(requestCode == 20)
        {
            switch(resultCode){
                case 30:
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            String js = "javascript:document.getElementById('chapter"+String.valueOf(Global.g_selectchapter+1)+"').scrollIntoView();";
                            webView.loadUrl(js);
                        }
                    });
                    break;
                case 40:
                    chooseBookmark(Global.g_selectmark);
                    break;
                case 50:
                    choosePage(Global.g_curPageIndex_Read);
                    break;
            }

        }

        if(requestCode == 299) {
            initLocalTTSData();

            Global.g_DBPageInfo = AudioConvertService.getInstance().getAllPageInfoByBookID(Global.g_book._id.toString(), InitOnlineAudioTable());

            initCereData();
            if(Global.CereVoiceISExist(Global.RECOMMEND_HD_VOICE_INDEX) && config.getCereVoiceflag())
                CereTTSConvertService.getInstance().init();
        }
    }


    //displayHintFunctions  only once
    private void displayHintFunction() {
        // The first of two hint dialogs, shown below the toolbar (8.75% of the screen height plus
        // 20 px). config.setHint2 is only saved when the second dialog is confirmed, so closing
        // the app in between shows the hints again.
        if(!isHintDialogOpened && !config.getHint2()) {
            isHintDialogOpened = true;
            final Dialog dialog = new Dialog(this, R.style.DialogSlideAnim);
            dialog.setCanceledOnTouchOutside(false);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();

            wlp.gravity = Gravity.TOP;
            wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            wlp.x = 0;
            wlp.y = (int) (MainActivity.height*0.0875+20);
            window.setAttributes(wlp);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_hint_functions);

            final LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams((int)(MainActivity.width*0.8), (int) (MainActivity.height*0.0875));
            LinearLayout marker_linearLayout= (LinearLayout)dialog.findViewById(R.id.hint_marker_layout);
            marker_linearLayout.setLayoutParams(hintParams);

            LinearLayout speed_linearLayout = (LinearLayout)dialog.findViewById(R.id.hint_speed__layout);
            speed_linearLayout.setLayoutParams(hintParams);

            LinearLayout voice_linearLayout = (LinearLayout)dialog.findViewById(R.id.hint_voice_layout);
            voice_linearLayout.setLayoutParams(hintParams);

            LinearLayout bookmark_linearLayout = (LinearLayout)dialog.findViewById(R.id.hint_bookmark_layout);
            bookmark_linearLayout.setLayoutParams(hintParams);


            Button btnGotIt = (Button)dialog.findViewById(R.id.gotit_functions_button);
            btnGotIt.setLayoutParams(hintParams);

            btnGotIt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    displayHintTap();

                }
            });
            dialog.show();
        }
    }

    private void displayHintTap() {
            // Second hint step. Confirming it saves the hint flag and allows the hints to be
            // opened again only after that flag is cleared.
            final Dialog dialog = new Dialog(this, R.style.DialogSlideAnim);
            dialog.setCanceledOnTouchOutside(false);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();

            wlp.gravity = Gravity.BOTTOM;
            wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            wlp.x = 0;
            wlp.y = (int) (MainActivity.height*0.0875+20);
            window.setAttributes(wlp);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_hint_tap);

            final LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams((int)(MainActivity.width*0.8), (int) (MainActivity.height*0.0875));
            LinearLayout tap_linearLayout= (LinearLayout)dialog.findViewById(R.id.hint_tap_layout);
            tap_linearLayout.setLayoutParams(hintParams);

            Button btnGotIt = (Button)dialog.findViewById(R.id.gotit_tap_button);

            btnGotIt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isHintDialogOpened = false;
                    config.setHint2(true);
                    dialog.dismiss();
                }
            });
            dialog.show();
    }

    private void displayHintFailed() {
            // Hint with one button that posts message 280, which switches to the local voice and
            // shows the banner.
            final Dialog dialog = new Dialog(this, R.style.DialogSlideAnim);
            dialog.setCanceledOnTouchOutside(false);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();

            wlp.gravity = Gravity.BOTTOM;
            wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            wlp.x = 0;
            wlp.y = (int) (MainActivity.height*0.0875+20);
            window.setAttributes(wlp);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_hint_failed);

            final LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams((int)(MainActivity.width*0.9), (int) (MainActivity.height*0.1));
            LinearLayout tap_linearLayout= (LinearLayout)dialog.findViewById(R.id.hint_tap_layout);
            tap_linearLayout.setLayoutParams(hintParams);

            Button btncon= (Button)dialog.findViewById(R.id.con_button);

            btncon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    handler.sendEmptyMessage(280);
                }
            });
            dialog.show();
    }

    private void showMagnifyView(boolean _isShow){
        // Shows or hides the magnifier and saves the choice, which read() restores the next time
        // reading starts.
        if(_isShow){
            layoutMagnify.setVisibility(View.VISIBLE);
        }else{
            layoutMagnify.setVisibility(View.INVISIBLE);
        }
        config.setMagnifyState(_isShow);
    }
    private void showThumbView(boolean _isShow){
        // The magnifier and the thumbnail strip share space. While the magnifier is visible, this
        // always shows the thumbnails and hides the magnifier, whatever _isShow says.
        if(layoutMagnify.getVisibility() == View.VISIBLE){
            layoutThumb.setVisibility(View.VISIBLE);
            layoutMagnify.setVisibility(View.INVISIBLE);
        }else{
            if(_isShow){
                layoutThumb.setVisibility(View.VISIBLE);
            }else{
                layoutThumb.setVisibility(View.INVISIBLE);
            }

        }
    }
    /**
     * Raw screen Y of the previous touch event. Each move is measured from it.
     */
    private int lastY;
    /**
     * Drags a margin handle vertically by the finger's movement since the last event. The top
     * handle stays between 0 and the bottom handle's top; the bottom handle stays between the top
     * handle's bottom and the frame's height. Example: a top handle at 100–140 dragged by +30
     * moves to 130–170. Returning false does not consume the event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        int id=v.getId();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastY = (int) event.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:

                int dy = (int) event.getRawY() - lastY;
                int top;
                int bottom;
                if(id==R.id.top_frame_layout){
                    top = v.getTop() + dy;
                    bottom = v.getBottom() + dy;
                    if (top < 0) {
                        top = 0;
                        bottom = top + v.getHeight();
                    }
                    if (bottom > layoutFrameBottom.getTop()) {
                        bottom = layoutFrameBottom.getTop();
                        top = bottom - v.getHeight();
                    }
                }else{
                    top = v.getTop() + dy;
                    bottom = v.getBottom() + dy;
                    if (top < layoutFrameTop.getBottom()) {
                        top = layoutFrameTop.getBottom();
                        bottom = top + v.getHeight();
                    }
                    if (bottom > layoutFrame.getHeight()) {
                        bottom = layoutFrame.getHeight();
                        top = bottom - v.getHeight();
                    }
                }
                v.layout(v.getLeft(), top, v.getRight(), bottom);
                // The middle and filling views are laid out again from the handles' new edges, so
                // the overlay stays continuous.
                layoutFrameMid.layout(layoutFrameMid.getLeft(), layoutFrameTop.getBottom(), layoutFrameMid.getRight(), layoutFrameBottom.getTop());
                layoutTopFilling.layout(layoutTopFilling.getLeft(),0,layoutTopFilling.getRight(),layoutFrameTop.getTop());
                layoutBottomFilling.layout(layoutBottomFilling.getLeft(),layoutFrameBottom.getBottom(),layoutBottomFilling.getRight(),layoutFrame.getHeight());

                lastY = (int) event.getRawY();
                break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Every exception thrown by a button action is caught and ignored here.
        try{
        int id=v.getId();
        switch (id){
            case R.id.back_reader_area:// back操作
                // Back deletes the wav files on a worker thread, then message 601 stops playback
                // and closes the screen.
                new Thread(DeleteRun).start();
                break;
            case R.id.page_reader_area://handle thumb pageview
                showThumbView(!(layoutThumb.getVisibility()==View.VISIBLE));
                break;
            case R.id.marker_reader_area:
                if(Global.g_book.type.toLowerCase().equals("epub"))
                {
                }
                // The page count and the current page are passed through Global. The chosen
                // chapter, bookmark or page comes back in onActivityResult under request 20.
                Global.g_allPageCount=_mAllPageCount;
                Global.g_curPageIndex_Read=_mCurPageIndex_Read;
                Intent marker=new Intent(this, MarkersActivity.class);
                startActivityForResult(marker, 20);

                break;
            case R.id.speed_reader_area:// speed操作

                // Playback stops before the dialog opens. The new speed takes effect at the next
                // start, when ClearAudioCacheData and ClearCereCacheData compare it with the
                // book's stored speed.
                StopAllSounds();
                speedDialog();
                break;
            case R.id.voice_reader_area:// voice操作
                // Playback stops before the voice is chosen. The result, request 299, rebuilds the
                // tables.
                StopAllSounds();
                Intent it = new Intent(this, SpeakerActivity.class);
                startActivityForResult(it, 299);

                break;
            case R.id.bookmark_reader_area: // bookmark
                addBookmark();
                break;

            case R.id.layout_font_down: // font/-
                setWebPageFontSize( NrSettings.sharedInstance().fontSize-1 );
                break;

            case R.id.close_magnify_btn:

                showMagnifyView(false);
                break;
            case R.id.layout_font_up:
                setWebPageFontSize( NrSettings.sharedInstance().fontSize+1 );
                break;
            case R.id.layout_magnify_down_area://MagnifyClose
                showMagnifyView(false);
                break;
            case R.id.backtohd_reader_btn://BackToHD
                BackToHDVoices();
                break;
            case R.id.close_frame_btn:
                ClosePDFJudgeRect();
                break;
            case R.id.show_pdf_btn://toastPdfRect
                // Toasts the text that the frame's current position would keep on the displayed
                // page, taking the margins from the frame handles in page units.
                PDFView pdf = m_reader.GetPDFView();
                PDFVPage vpage = pdf.vGetPage(_mCurPageIndex_Display);
                float _pageHeight = vpage.GetHeight();
                float _pageScale = vpage.GetScale();
                rect_Top = layoutFrameTop.getTop()/_pageScale;
                rect_Bottom = layoutFrameBottom.getBottom()/_pageScale;
                String _toastText = GetPageTextByIndex(_mCurPageIndex_Display);
                Toast.makeText(this, _toastText, Toast.LENGTH_LONG).show();
                break;

            case R.id.ok_pdf_btn:
                ConfirmPDFJudgeRect();
                break;

            case R.id.magnify_reader_area://handle Magnify
                showMagnifyView(!(layoutMagnify.getVisibility()==View.VISIBLE));
                break;
            case R.id.prev_reader_area:
                readPrev();
                break;
            case R.id.play_reader_area:
                read();
                break;
            case R.id.next_reader_area:
                readNext();
                break;

            case R.id.top_reader_area:
                goToCurrentReadArea();
                break;
            case R.id.more_reader_area:
                advancedSettingsDialog();
                break;
        }
    }catch (Exception e)
    {

    }
    }



    /**
     * The seek bar runs from 0 to 20 and maps to speeds -10 to 10; for example, position 13 is
     * speed 3. Dragging only sets Global.g_speed, while the arrow buttons also save it to
     * NrSettings.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }


        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            Global.g_speed = progress-10;
            speedview.setText(String.valueOf(Global.g_speed));
        }
    };
    private void speedDialog() {
        // Speed dialog. It is placed just under the toolbar, at 8.75% of the screen height, and
        // opens with the bar at Global.g_speed + 10.
        Dialog dialog = new Dialog(this, R.style.DialogSlideAnim_down);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.TOP;
        wlp.flags&= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        wlp.x = 0;
        wlp.y = (int) (MainActivity.height*0.0875);
        window.setAttributes(wlp);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);


        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_speed);


        LinearLayout seekbar =(LinearLayout) dialog.findViewById(R.id.seekbar_linearlayout);
        seekbar.setLayoutParams(new LinearLayout.LayoutParams(MainActivity.width, (int) (MainActivity.height*0.0875)));

        LinearLayout seekbar_control =(LinearLayout) dialog.findViewById(R.id.seek_control_layout);
        seekbar_control.setLayoutParams(new LinearLayout.LayoutParams(MainActivity.width, (int) (MainActivity.height*0.0875)));

        seek=(SeekBar) dialog.findViewById(R.id.seekBar);
        speedview=(TextView)dialog.findViewById(R.id.speed_count_textView);
        speeddown=(ImageButton)dialog.findViewById(R.id.imageButton);


        layoutSpeedDown = (RelativeLayout) dialog.findViewById(R.id.down_speed_area);

        layoutSpeedDown.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Speed is kept within -10..10. The bar is moved to match, and the value is saved
                // as the default speed.
                if(Global.g_speed>-10)
                {
                    Global.g_speed--;
                    speedview.setText(String.valueOf(Global.g_speed));
                    seek.setProgress(Global.g_speed+10);
                    //set default speed
                    NrSettings.sharedInstance().speed = Global.g_speed;
                    NrSettings.sharedInstance().saveSettings();
                }
            }
        });
        speedup=(ImageButton)dialog.findViewById(R.id.imageButton2);
        layoutSpeedUp = (RelativeLayout) dialog.findViewById(R.id.up_speed_area);
        layoutSpeedUp.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if(Global.g_speed<10)
                {
                    Global.g_speed++;
                    speedview.setText(String.valueOf(Global.g_speed));
                    seek.setProgress(Global.g_speed+10);
                    //set default speed
                    NrSettings.sharedInstance().speed = Global.g_speed;
                    NrSettings.sharedInstance().saveSettings();
                }
            }
        });

        speedview.setText(String.valueOf(Global.g_speed));
        seek.setMax(20);
        seek.setProgress(Global.g_speed+10);
        seek.setOnSeekBarChangeListener(seekListener);



        dialog.show();
    }

    private void advancedSettingsDialog() {
        // Reading options dialog: font, font size, theme colour and help screen. The margins row
        // is shown only for PDFs and opens the margin overlay, with the magnifier hidden.
        final Dialog dialog = new Dialog(this, R.style.DialogSlideAnim);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.BOTTOM;
        wlp.flags&= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);


        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_read_more);

        LinearLayout margins_linearLayout =(LinearLayout) dialog.findViewById(R.id.margins_linearLayout);
        margins_linearLayout.setLayoutParams(new LinearLayout.LayoutParams(MainActivity.width, (int) (MainActivity.height*0.0875)));
        margins_linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMagnifyView(false);
                ShowPDFJudgeRect();
                dialog.dismiss();
            }
        });
        if(_mDisplayContentMode == 2) {
            margins_linearLayout.setVisibility(View.VISIBLE);
        }
        else {
            margins_linearLayout.setVisibility(View.GONE);
        }


        LinearLayout font_linearLayout = (LinearLayout) dialog.findViewById(R.id.font_layout);
        font_linearLayout.setLayoutParams(new LinearLayout.LayoutParams(MainActivity.width, (int) (MainActivity.height*0.0875)));
        RelativeLayout repe=(RelativeLayout)dialog.findViewById(R.id.relativeLayoutpe);
        repe.setOnClickListener (new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent peintent = new Intent();
                peintent.setClass(ReaderActivity.this, PEActivity.class);
                ReaderActivity.this.startActivity(peintent);
            }
        });

        LinearLayout color_linearLayout= (LinearLayout) dialog.findViewById(R.id.color_layout);
        color_linearLayout.setLayoutParams(new LinearLayout.LayoutParams(MainActivity.width, (int) (MainActivity.height*0.0875)));

        SwitchCompat scFontName =(SwitchCompat) dialog.findViewById(R.id.font_switch);
        scFontName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked means the non-default font (fontName 1). The choice is saved here and
                // applied the next time setWebPageFontSize runs.
                switchDefaultFontName(!isChecked);
            }
        });

        ImageView ivSizeDown =(ImageView) dialog.findViewById(R.id.imageView23);
        ImageView ivSizeUp =(ImageView) dialog.findViewById(R.id.imageView24);
        RelativeLayout layoutSizeDown = (RelativeLayout) dialog.findViewById(R.id.down_size_area);
        RelativeLayout layoutSizeUp = (RelativeLayout) dialog.findViewById(R.id.up_size_area);

        layoutSizeDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setWebPageFontSize(NrSettings.sharedInstance().fontSize - 1);
            }
        });
        layoutSizeUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setWebPageFontSize(NrSettings.sharedInstance().fontSize + 1);
            }
        });

        final ImageView ivBackgroundWhite = (ImageView)dialog.findViewById(R.id.imageView28);
        final ImageView ivBackgroundYellow = (ImageView)dialog.findViewById(R.id.imageView30);
        final ImageView ivBackgroundGray = (ImageView)dialog.findViewById(R.id.imageView31);
        final ImageView ivBackgroundBlack = (ImageView)dialog.findViewById(R.id.imageView29);

        // Marks the swatch for the current theme as selected. Any value other than 2, 3 or 4 marks
        // white, the same fallback that initTheme and setWebPageBackgroundColor use.
        switch (Global.g_theme) {
            case 1:
                ivBackgroundWhite.setImageResource(R.mipmap.color1_selete);
                ivBackgroundYellow.setImageResource(R.mipmap.color2_normal);
                ivBackgroundGray.setImageResource(R.mipmap.color3_normal);
                ivBackgroundBlack.setImageResource(R.mipmap.color4_normal);
                break;
            case 2:
                ivBackgroundWhite.setImageResource(R.mipmap.color1_normal);
                ivBackgroundYellow.setImageResource(R.mipmap.color2_selete);
                ivBackgroundGray.setImageResource(R.mipmap.color3_normal);
                ivBackgroundBlack.setImageResource(R.mipmap.color4_normal);
                break;
            case 3:
                ivBackgroundWhite.setImageResource(R.mipmap.color1_normal);
                ivBackgroundYellow.setImageResource(R.mipmap.color2_normal);
                ivBackgroundGray.setImageResource(R.mipmap.color3_selete);
                ivBackgroundBlack.setImageResource(R.mipmap.color4_normal);
                break;
            case 4:
                ivBackgroundWhite.setImageResource(R.mipmap.color1_normal);
                ivBackgroundYellow.setImageResource(R.mipmap.color2_normal);
                ivBackgroundGray.setImageResource(R.mipmap.color3_normal);
                ivBackgroundBlack.setImageResource(R.mipmap.color4_selete);
                break;
            default:
                ivBackgroundWhite.setImageResource(R.mipmap.color1_selete);
                ivBackgroundYellow.setImageResource(R.mipmap.color2_normal);
                ivBackgroundGray.setImageResource(R.mipmap.color3_normal);
                ivBackgroundBlack.setImageResource(R.mipmap.color4_normal);
                break;
        }

        ivBackgroundWhite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivBackgroundWhite.setImageResource(R.mipmap.color1_selete);
                ivBackgroundYellow.setImageResource(R.mipmap.color2_normal);
                ivBackgroundGray.setImageResource(R.mipmap.color3_normal);
                ivBackgroundBlack.setImageResource(R.mipmap.color4_normal);

                setWebPageBackgroundColor(1);
            }
        });

        ivBackgroundYellow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivBackgroundWhite.setImageResource(R.mipmap.color1_normal);
                ivBackgroundYellow.setImageResource(R.mipmap.color2_selete);
                ivBackgroundGray.setImageResource(R.mipmap.color3_normal);
                ivBackgroundBlack.setImageResource(R.mipmap.color4_normal);

                setWebPageBackgroundColor(2);
            }
        });

        ivBackgroundGray.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivBackgroundWhite.setImageResource(R.mipmap.color1_normal);
                ivBackgroundYellow.setImageResource(R.mipmap.color2_normal);
                ivBackgroundGray.setImageResource(R.mipmap.color3_selete);
                ivBackgroundBlack.setImageResource(R.mipmap.color4_normal);

                setWebPageBackgroundColor(3);
            }
        });

        ivBackgroundBlack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivBackgroundWhite.setImageResource(R.mipmap.color1_normal);
                ivBackgroundYellow.setImageResource(R.mipmap.color2_normal);
                ivBackgroundGray.setImageResource(R.mipmap.color3_normal);
                ivBackgroundBlack.setImageResource(R.mipmap.color4_selete);

                setWebPageBackgroundColor(4);
            }
        });

        Button btnCancel = (Button)dialog.findViewById(R.id.read_cancel_button);
        btnCancel.setLayoutParams(new LinearLayout.LayoutParams(MainActivity.width, (int) (MainActivity.height*0.0875)));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // back Operation
            new Thread(DeleteRun).start();
            handled = true;

        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    //定义文件删除任务
    Runnable DeleteRun = new Runnable() {
        @Override
        public void run() {
            // Clears the wav files off the main thread, then hands the close to the handler.
            startClear();
            handler.sendEmptyMessage(601);
        }
    };

    private void displayLimitedDlg() {
        // Shown only to unpaid users. Continue resets the character counter and switches to the
        // local voice. Subscribe opens the billing screen and resets the counter.
        if( !config.ispaidversion())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("\nYou've reached the 20 minute per day limit for sampling Premium Voices.\n\nYou can continue to listen using the free local voices.\n\nOr you can subscribe to Premium to enjoy unlimited listening with 19 HD online voices.\n");
            builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id)
                {
                    Global.g_nowLimitCharnums = 0;
                    DefaultToLocalTTS();
                }
            });
            builder.setNegativeButton("Subscribe Now", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id)
                {
                    Intent settings = new Intent(ReaderActivity.this, TestBillingActivity.class);
                    startActivity(settings);
                    Global.g_nowLimitCharnums = 0;
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            Button pbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            pbutton.setTextColor(Color.parseColor("#0076FF"));
        }

    }

    private void addexpiredTimes() {
        // Increments the saved count that playCurrentOrStopOnlineAudioByState compares with
        // Global.g_limitdialogtimes.
        int dt=config.getlimitdialogTimes();
        dt++;
        config.setlimitdialogTimes(dt);
    }

    private void displayExpiredDlg() {
        // Modal dialog that cannot be dismissed by back. Its default-voice button posts message
        // 278 and closes the dialog.
        final Dialog limitdialog = new Dialog(this);
        limitdialog.setCancelable(false);
        Window window =limitdialog.getWindow();
        final WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        wlp.x = 0;
        wlp.y = 0;
        window.setAttributes(wlp);

        int _width = MainActivity.width/MainActivity.height*(-2);
        window.setLayout(_width, WindowManager.LayoutParams.WRAP_CONTENT);

        limitdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        limitdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        limitdialog.setContentView(R.layout.dialog_expired);
        Button buy_btn=(Button)limitdialog.findViewById(R.id.buypro_btn);
        buy_btn.setEnabled(false);
        buy_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent settings = new Intent(ReaderActivity.this, TestBillingActivity.class);
                startActivity(settings);
            }
        });
        Button de_btn=(Button)limitdialog.findViewById(R.id.usedef_btn);
        de_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.sendEmptyMessage(278);
                limitdialog.dismiss();
            }
        });

        limitdialog.show();

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setLocalTTSParams() {
        // Maps the current voice to the default local voice of its language, resolves that voice
        // to a platform Voice or a Locale, and saves speaker and speed.
        Global.g_curLocalVoiceIndex = Global.getdefaultIndexByVoiceIndex(Global.g_allvoicedata, Global.getLangIndexByVoiceIndex(Global.g_allvoicedata, Global.g_curLocalVoiceIndex));
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(Global.g_googlevoices.size() > 0) {
                Global.g_voice = (Global.g_googlevoices.get(Global.getgooglevoiceindex(Global.g_googlevoices.get(Global.g_curLocalVoiceIndex).getName())));
            }
            else {
                Global.g_locale = (Global.g_voices.get(Global.getlocalvoiceindex(Global.g_voices.get(Global.g_curLocalVoiceIndex).getDisplayName())));
            }
        }
        else {
            Global.g_locale = (Global.g_voices.get(Global.getlocalvoiceindex(Global.g_voices.get(Global.g_curLocalVoiceIndex).getDisplayName())));
        }

        NrSettings.sharedInstance().speaker = Global.g_curLocalVoiceIndex;
        NrSettings.sharedInstance().speed = Global.g_speed;
        NrSettings.sharedInstance().saveSettings();
    }

    private void SwitchToLocalTTS() {
        // Acts only while downloaded audio is the engine, so repeated failures after the switch do
        // not show the alert again.
        if(Global.getTTSEngineType(Global.g_curLocalVoiceIndex) == 2) {
            handler.sendEmptyMessage(279);
        }
    }

    private void DefaultToLocalTTS() {
        // While reading, setting the state to 0 before readCurrentOrStopByState(0) restarts the
        // current sentence with the new local voice instead of stopping.
        if(Global.getTTSEngineType(Global.g_curLocalVoiceIndex) == 2) {
            setLocalTTSParams();
            if(_mReadstate == 1) {
                _mReadstate = 0;
                readCurrentOrStopByState(_mReadstate);
                handler.sendEmptyMessage(1);
            }
        }
    }

    private void getSpeakData()
    {
        // A list of exactly 8 locales selects getsmallVoiceList. Any other count builds the list
        // from g_googlevoices.
        if(Global.g_voices == null) {
            Global.g_voices = TTSLocalManage.sharedInstance().getVoices();
        }
        List<Locale> ll=Global.g_voices;
        List<OnlineVoiceItem> voiceList;
        if(ll.size()==8) {
            voiceList = Global.getsmallVoiceList(ll);
        }else {
            voiceList = Global.getAllFMVoiceList(Global.g_googlevoices);
        }
        Global.g_allvoicedata=voiceList;

    }

    private void BackToHDVoices() {
        // Hides the banner. Without a network it only shows a toast. Otherwise it restores the
        // book's online voice and saves it; if reading was in progress, it stops the current
        // engine and starts downloaded playback at the same sentence.
        layoutAlertHD.setVisibility(View.GONE);
        if(!isNetworkAvailable()) {
            Toast.makeText(this, "Network Error.", Toast.LENGTH_LONG).show();
        }
        else {
            int _curVoiceIndex = Global.g_curLocalVoiceIndex;
            if(Global.getTTSEngineType(_curVoiceIndex) != 2) {
                Global.g_curLocalVoiceIndex = Global.resetOnlineVoiceIndex(Integer.valueOf(Global.g_book.speaker));

                NrSettings.sharedInstance().speaker = Global.g_curLocalVoiceIndex;
                NrSettings.sharedInstance().saveSettings();

                if(_mReadstate == 1) {
                    _mReadstate = 0;
                    if (Global.getTTSEngineType(_curVoiceIndex) == 1) {
                        handler.sendEmptyMessage(2);
                        AudioPlayManage.getInstance(getBaseContext()).StopAudio();
                    }
                    else {
                        TTSLocalManage.sharedInstance().stop();
                    }

                    playCurrentOrStopOnlineAudioByState(_mReadstate);
                }
            }
        }
    }

    private void ClearAudioCacheData() {
        // When the current voice or speed differs from the book's stored values, the version is
        // incremented, the new voice and speed are stored, every table entry is reset and the
        // book's saved audio is deleted. The higher version makes DownloadReceiver drop results
        // made with the old settings.
        if(Global.getTTSEngineType(Global.g_curLocalVoiceIndex) == 2) {
            String _curVoiceName = Global.convertIndexToSpeakerName(Global.g_curLocalVoiceIndex);
            String _bookVoiceName = Global.convertIndexToSpeakerName(Global.resetOnlineVoiceIndex(Integer.valueOf(Global.g_book.speaker)));
            if (!_curVoiceName.equals(_bookVoiceName) || Global.g_speed != Integer.valueOf(Global.g_book.speed)) {
                Global.g_book.version++;
                Global.g_book.speaker = String.valueOf(Global.g_curLocalVoiceIndex);
                Global.g_book.speed = String.valueOf(Global.g_speed);

                ClearDBPageInfo();
                BookList.sharedInstance().updateABook(Global.g_book);

                PageInfoList.sharedInstance().deleteBooksAudio(Global.g_book._id.toString());
            }
        }
    }

    private void ClearCereCacheData() {
        // Converted audio depends only on speed. A change clears the queue and resets every entry,
        // and CereConvertReceiver then ignores results at the old speed.
        if(Global.getTTSEngineType(Global.g_curLocalVoiceIndex) == 1) {
            if (Global.g_speed != Integer.valueOf(Global.g_book.speed)) {
                Global.g_book.speed = String.valueOf(Global.g_speed);
                ClearCerePageInfo();
            }
        }
    }

    private void ClearDBPageInfo() {
        // Resets every entry to status -1 and stamps it with the book's current speaker, speed and
        // version, so new downloads are requested and old broadcasts no longer match.
        for(int i = 0;i<Global.g_DBPageInfo.size();i++) {
            Global.g_DBPageInfo.get(i).mp3address = "";
            Global.g_DBPageInfo.get(i).convertstatus = -1;
            Global.g_DBPageInfo.get(i).speaker = Global.convertIndexToSpeakerName(Global.resetOnlineVoiceIndex(Integer.valueOf(Global.g_book.speaker)));
            Global.g_DBPageInfo.get(i).Speed = Global.g_book.speed;
            Global.g_DBPageInfo.get(i).version = Global.g_book.version;
        }
    }

    private void ClearCerePageInfo() {
        CereTTSConvertService.getInstance().removeAllPage();
        for(int i = 0;i<Global.g_CerePageInfo.size();i++) {
            Global.g_CerePageInfo.get(i).mp3address = "";
            Global.g_CerePageInfo.get(i).convertstatus = -1;
            Global.g_CerePageInfo.get(i).Speed = Global.g_book.speed;
        }
    }



    /**
     * Highlights a paragraph and asks the script for its text, which comes back through
     * getParaText.
     */
    private void ClickParaByIndex(int pIndex){
        hilightParagraph(pIndex);
        getParagraphContent(pIndex);
    }




    private void ShowParaText(String str){
        // Passes the paragraph text to the handler in bundle key "paraText".
        Message _message = new Message();
        _message.what = 100;
        Bundle bundle = new Bundle();
        bundle.putString("paraText", str);
        _message.setData(bundle);
        handler.sendMessage(_message);

    }

    private void GetPlainHtmlText(String htmlText) {
    }

    private void goToCurrentReadArea() {
        // A PDF goes to the page being read. An HTML book scrolls to the sentence being read.
        if(_mDisplayContentMode == 2) {
            if(m_reader != null) {
                m_reader.PDFGotoPage(_mCurPageIndex_Read);
            }
        }
        else {
            locateSentencePosition(_mCurPageIndex_Read, _mCurSentenceIndex_Read);
        }
    }

    private void locateSentencePosition(int pageIndex, int senIndex) {
        // Same sum as getWholeSenIndex. The loop compares with !=, so pageIndex must be between 0
        // and the number of pages. isSetLocated allows getAbsTop to scroll even when the target is
        // off screen.
        int sentenceIndex = 0;
        for(int i = 0;i!=pageIndex;i++) {
            sentenceIndex+=_mBookPages.get(i).getmSentences().size();
        }

        sentenceIndex+=senIndex;
        isSetLocated = true;

        getAbsoluteTopByIndex(sentenceIndex);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void hilightParagraph(final int _pIndex){
        try{
            tvMagnify.setText(_mBookPages.get(_mCurPageIndex_Read).getmSentences().get(_mCurSentenceIndex_Read).replace("\r\n", " "));
            tvMagnify.scrollTo(0, 0);

            webView.post(new Runnable() {
                @Override
                public void run() {
                    String js = "javascript:hilightPindex(" + _pIndex + ");";
                    webView.loadUrl(js);
                }
            });

            getAbsoluteTopByIndex(_pIndex);
        }catch(Exception e){

        }

    }

    public void getParagraphContent(final int _pIndex){
        // The reply arrives through js_getPContent and getParaText.
        webView.post(new Runnable() {
            @Override
            public void run() {
                String js = "javascript:getPContent(" + _pIndex + ");";
                webView.loadUrl(js);
            }
        });

    }
    public void getParagraphCount(){
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:getPConut();");
            }
        });

    }

    /**
     * The reply arrives through js_getAbsoluteTop and getAbsTop, which scrolls the view.
     */
    public void getAbsoluteTopByIndex(final int _pIndex){
        webView.post(new Runnable() {
            @Override
            public void run() {
                String js = "javascript:getAbsoluteTop(" + _pIndex + ");";
                webView.loadUrl(js);
            }
        });

    }

    public void getPlainString(){

        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:getPlainText();");
            }
        });
    }



    /**
     * Each colour is passed as a quoted string in the "#RRGGBB" form produced by
     * swithColorIDToHtmlString.
     */
    public void setColor(final String textColor, final String hilightColor, final String backColor){

        webView.post(new Runnable() {
            @Override
            public void run() {
                String js = "javascript:setColor('"+textColor+"','"+hilightColor+"','"+backColor+"');";
                webView.loadUrl(js);
            }
        });

    }
    /**
     * Example: size 20 and line height 26 produce setFont('name','20px','26pt').
     */
    public void setFont(final String fontName,final Integer fontSize,final Integer lineHeight){
        webView.post(new Runnable() {
            @Override
            public void run() {
                String js = "javascript:setFont('"+fontName+"','"+String.valueOf(fontSize)+"px','"+String.valueOf(lineHeight)+"pt');";
                webView.loadUrl(js);
            }
        });

    }
    public class WebAppInterface {
        ReaderActivity mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(ReaderActivity c) {
            mContext = c;
        }

        @android.webkit.JavascriptInterface
        public void js_paraClick(int _index) {
            webreaderCallback.clickParagraph(_index);
        }

        @android.webkit.JavascriptInterface
        public void js_getPContent(String _content) {
            webreaderCallback.getParaText(_content);
        }

        @JavascriptInterface
        public void show(String data){
            // Logs the full string; shortData, the first 199 characters, is computed only.
            String shortData=data.substring(0, Math.min(199, data.length()));
            Log.e("htmlstrstr", data);
        }
        @android.webkit.JavascriptInterface
        public void js_getAllPText(String[] _textAry) {
            webreaderCallback.getParaAllText(_textAry);
        }
        @android.webkit.JavascriptInterface
        public void js_getPCount(int _count) {
            webreaderCallback.getParaCount(_count);
        }
        @android.webkit.JavascriptInterface
        public void js_getAbsoluteTop(float _pos) {
            webreaderCallback.getAbsTop(_pos);

        }
        @android.webkit.JavascriptInterface
        public void js_getPlainText(String _htmlText) {
            webreaderCallback.getPlainText(_htmlText);
        }
    }

    private void addBookmark(){
        // Saves the current sentence as a bookmark, but only when the page has sentences. A
        // bookmark with the same chapter, page and sentence is refused with a toast instead of
        // being added twice.
        if(_mAllSentenceCountInCurPage>0) {

            Bookmark bm=new Bookmark();
            bm.bookID=Global.g_book._id;
            bm.chapterIndex=Global.g_currrentchapter;
            bm.pageIndex=_mCurPageIndex_Read;
            bm.sentenceIndex=_mCurSentenceIndex_Read;
            bm.ctime=new Date();
            bm.sentence=_mBookPages.get(_mCurPageIndex_Read).getmSentences().get(_mCurSentenceIndex_Read);
            Iterator<Bookmark> iterator = Global.g_book.getBms().iterator();
            while(iterator.hasNext()) {
                Bookmark item = iterator.next();
                if (item.chapterIndex.equals(bm.chapterIndex) && item.pageIndex.equals(bm.pageIndex) && item.sentenceIndex.equals(bm.sentenceIndex)) {
                    Toast.makeText(this, "Bookmark already exists.", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            BookList.sharedInstance().addABookmarkToBook(Global.g_book, bm);
            Toast.makeText(this, "Bookmark added.", Toast.LENGTH_SHORT).show();
        }
    }

    public void chooseBookmark(Integer index) {
        // Example: with pages of 3 and 5 sentences, a bookmark on page 1, sentence 2 jumps to
        // whole index 3 + 2 = 5 and starts playing there.
        Bookmark bm=Global.g_book.getBms().get(index);

        int sentenceIndex = 0;
        for(int i = 0;i!=bm.pageIndex;i++) {
            sentenceIndex+=_mBookPages.get(i).getmSentences().size();
        }

        _mCurPageIndex_Read=bm.pageIndex;
        _mCurSentenceIndex_Read=bm.sentenceIndex;
        goToCurrentReadArea();
        clickSentenceIndex(bm.sentenceIndex+sentenceIndex);

    }

    private void setWebPageFontSize(int nSize) {
        // Sizes outside the g_TextSize table are not saved, and the current size is applied again.
        // The line height is 1.3 times the font size, truncated.
        if(nSize < Global.g_TextSize.length && nSize >= 0) {
            NrSettings.sharedInstance().fontSize = nSize;
            NrSettings.sharedInstance().saveSettings();
        }
        int size = Integer.valueOf(Global.g_TextSize[NrSettings.sharedInstance().fontSize]);
        setFont(Global.g_Font[NrSettings.sharedInstance().fontName], size, (int) (size * 1.3));
    }

    private void setWebPageBackgroundColor(int nTheme) {

        String _curReaderTextColor;
        String _curHighLightColor;
        String _curReaderBackgroundColor;
        switch(nTheme) {
            case 1:
                _curReaderTextColor = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.readertext_light)));
                _curHighLightColor = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.highlight_light)));
                _curReaderBackgroundColor = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.bg_white)));
                break; //白色
            case 2:
                _curReaderTextColor = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.readertext_light)));
                _curHighLightColor = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.highlight_light)));
                _curReaderBackgroundColor = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.bg_yellow)));
                break; //黄色
            case 3:
                _curReaderTextColor = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.readertext_dark)));
                _curHighLightColor = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.highlight_dark)));
                _curReaderBackgroundColor = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.bg_gray)));
                break; //灰色
            case 4:
                _curReaderTextColor = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.readertext_dark)));
                _curHighLightColor = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.highlight_dark)));
                _curReaderBackgroundColor = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.bg_black)));
                break; //黑色
            default:
                _curReaderTextColor = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.readertext_light)));
                _curHighLightColor = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.highlight_light)));
                _curReaderBackgroundColor = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.bg_white)));
                nTheme = 1;
                break;
        }

        Global.g_theme = nTheme;
        initTheme();

        int sentenceIndex = 0;
        for(int i = 0;i!=_mCurPageIndex_Read;i++) {
            sentenceIndex+=_mBookPages.get(i).getmSentences().size();
        }
        hilightParagraph(_mCurSentenceIndex_Read+sentenceIndex);
        setColor(_curReaderTextColor, _curHighLightColor, _curReaderBackgroundColor);
    }

    private void switchDefaultFontName(Boolean isDefault) {
        // Only saves the choice. setWebPageFontSize reads fontName the next time it runs.
        if(isDefault)
            NrSettings.sharedInstance().fontName = 0;//Original
        else
            NrSettings.sharedInstance().fontName = 1;//System Font

        NrSettings.sharedInstance().saveSettings();
    }

    public void choosePage(int _pageIndex) {
        // Jumps to the first sentence of a page and starts it. Afterwards the loading strip and
        // the read controls swap visibility.
        int sentenceIndex = 0;
        for(int i = 0;i<_pageIndex;i++) {
            sentenceIndex+=_mBookPages.get(i).getmSentences().size();
        }
        locateSentencePosition(_pageIndex, 0);
        clickSentenceIndex(sentenceIndex);
        if(layoutRequest.getVisibility() == View.VISIBLE) {
            layoutRequest.setVisibility(View.INVISIBLE);
            layoutRead.setVisibility(View.VISIBLE);
        }
        else {
            layoutRequest.setVisibility(View.VISIBLE);
            layoutRead.setVisibility(View.INVISIBLE);
        }
    }

    //get network status
    public boolean isNetworkAvailable() {
        // True as soon as any network reports the CONNECTED state.
        boolean connected=false;
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext()
                .getSystemService(CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
            if(networkInfo != null && networkInfo.length > 0) {
                for(int i = 0 ;i < networkInfo.length ; i++) {
                    if(networkInfo[i].getState() == NetworkInfo.State.CONNECTED){
                        return true;
                    }
                }

            }
        }
        return connected;
    }

    private void checkdir(){
        // Creates naturalreader and its mp3, document and html subfolders one level at a time.
        // mkdir does not create parents, so naturalreader has to come first.
        File dirFirstFile = new File(Fileutils.getSDPath(), "naturalreader");
        if (!dirFirstFile.exists()){
            dirFirstFile.mkdir();
        }
        File dirSecondFile = new File(Fileutils.getSDPath(), "naturalreader/mp3");
        if (!dirSecondFile.exists()){
            dirSecondFile.mkdir();
        }
        File dirthirdFile = new File(Fileutils.getSDPath(), "naturalreader/document");
        if (!dirthirdFile.exists()) {
            dirthirdFile.mkdir();
        }

        File dirforthFile = new File(Fileutils.getSDPath(), "naturalreader/html");
        if(!dirforthFile.exists()){
            dirforthFile.mkdir();
        }
    }

    public  String getSDPath(){
        File sdDir = null;
        // External storage root, read only when it is mounted.
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);//判断sd卡是否存在
        if(sdCardExist)
        {
            sdDir = Environment.getExternalStorageDirectory();
        }
        return sdDir.toString();
    }
    private void CopyFilefromassets(String assetsfilename){
        // Copies the asset only if naturalreader/temp does not already hold it, so later opens
        // reuse the copy.
        File targetFile = new File(Fileutils.getSDPath()+"/naturalreader/temp/"+assetsfilename);
        if(!targetFile.exists()) {
            InputStream epubInputStream = null;
            try {
                epubInputStream = getResources().getAssets().open(assetsfilename);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }



            InputStreamUtils.inputstreamtofile(epubInputStream,targetFile);
        }
    }
    public List<File> getFiles(String path) {
        // Lists only files, not subfolders, in the order listFiles returns. That order is not
        // guaranteed, and the first entry is the page that gets loaded.
        List<File> fileList = new ArrayList<File>();
        File file = new File(path);

        File[] files = file.listFiles();
        for (int i = 0; i < files.length; i++) {
            Log.i("=====", "" + files[i].getName());
            //判断是否为文件   为文件 加入list
            if (!files[i].isDirectory())
                fileList.add(files[i]);
        }
        return fileList;
    }

    private String swithColorIDToHtmlString(int colorid) {
        // Drops the alpha byte; for example, 0xFF3366CC becomes "#3366CC".
        return String.format("#%06X", (0xFFFFFF & getResources().getColor(colorid)));
    }
    //create the default voice
    private int getdefaultvoice(){
        // Returns the last voice whose locale string contains the device locale, otherwise the
        // last one containing en_US, otherwise 0.
        Locale locale=getResources().getConfiguration().locale;
        int reader=0;
        for(int i=0;i<Global.g_voices.size();i++){
            if(Global.g_voices.get(i).toString().indexOf(locale.toString())!=-1){
                reader=i;
            }
        }
        if(reader==0){
            locale=Locale.US;
         for(int i=0;i<Global.g_voices.size();i++){
             if(Global.g_voices.get(i).toString().indexOf(locale.toString())!=-1){
                reader=i;
            }
         }
        }
        return reader;
    }


    private int getWholeSenIndex(int _pageIndex, int _senIndex) {
        // Turns a page and sentence into a whole-book index by adding the sentence counts of the
        // earlier pages. Example: with pages of 3, 5 and 2 sentences, page 2, sentence 1 gives 3 +
        // 5 + 1 = 9.
        int sentenceIndex = _senIndex;
        for(int i = 0;i<_pageIndex;i++) {
            sentenceIndex+=_mBookPages.get(i).getmSentences().size();
        }
        return sentenceIndex;
    }

    private void setCurrentIndexes(int _wholeSenIndex) {
        // Inverse of getWholeSenIndex. Example: index 9 over pages of 3, 5 and 2 passes the
        // running totals 3 and 8 and stops at 10, giving page 2 and sentence 9 − 8 = 1. An index
        // at or past the total leaves both at 0. The sentence count is refreshed only when the
        // page changes.
        int sentenceIndex = 0;
        int pageIndex = 0;
        int currentSentenceIndex = 0;
        for(int i = 0;i!=_mBookPages.size();i++) {
            sentenceIndex+=_mBookPages.get(i).getmSentences().size();
            if(_wholeSenIndex<sentenceIndex) {
                pageIndex = i;
                currentSentenceIndex = _wholeSenIndex - (sentenceIndex - _mBookPages.get(i).getmSentences().size());
                break;
            }
        }
        _mCurSentenceIndex_Read = currentSentenceIndex;
        if(_mCurPageIndex_Read != pageIndex) {
            _mCurPageIndex_Read = pageIndex;

            _mAllSentenceCountInCurPage = _mBookPages.get(_mCurPageIndex_Read).getmSentences().size();
        }
    }

    private void ShowPDFJudgeRect() {
        // Enters margin editing: playback stops, the view is locked on the displayed page, the
        // reader is switched to state 1, and the handles are placed at the saved margins.
        StopAllSounds();
        m_reader.PDFSetView(3);
        m_reader.GetPDFView().vSetLock(3);
        m_reader.GetPDFView().vCenterPage(_mCurPageIndex_Display);
        m_reader.setPDFState(1);
        SetFramePosition();
        layoutFrame.setVisibility(View.VISIBLE);
        layoutActionTop.setVisibility(View.INVISIBLE);
        layoutActionBottom.setVisibility(View.INVISIBLE);
        layoutActionPDF.setVisibility(View.VISIBLE);

    }

    private void ClosePDFJudgeRect() {
        // Leaves margin editing and restores the normal view and toolbars without changing the
        // saved margins.
        m_reader.PDFCancel();
        m_reader.PDFSetView(0);
        m_reader.GetPDFView().vCenterPage(_mCurPageIndex_Display);
        m_reader.setPDFState(0);
        layoutFrame.setVisibility(View.INVISIBLE);
        layoutActionTop.setVisibility(View.VISIBLE);
        layoutActionBottom.setVisibility(View.VISIBLE);
        layoutActionPDF.setVisibility(View.INVISIBLE);
    }

    private void SetFramePosition() {
        // Places the handles at the saved margins converted to view pixels. Example: margins 30
        // and 460 at scale 2 put the top handle's top at 60 and the bottom handle's bottom at 920.
        PDFView pdf = m_reader.GetPDFView();
        PDFVPage vpage = pdf.vGetPage(_mCurPageIndex_Display);
        float _pageScale = vpage.GetScale();

        layoutFrameTop.layout(layoutFrameTop.getLeft(),(int)(rect_Top*_pageScale),layoutFrameTop.getRight(),(int)(rect_Top*_pageScale)+layoutFrameTop.getHeight());
        layoutFrameBottom.layout(layoutFrameBottom.getLeft(),(int)(rect_Bottom*_pageScale)-layoutFrameBottom.getHeight(),layoutFrameBottom.getRight(),(int)(rect_Bottom*_pageScale));
        layoutFrameMid.layout(layoutFrameMid.getLeft(), layoutFrameTop.getBottom(), layoutFrameMid.getRight(), layoutFrameBottom.getTop());
        layoutTopFilling.layout(layoutTopFilling.getLeft(),0,layoutTopFilling.getRight(),layoutFrameTop.getTop());
        layoutBottomFilling.layout(layoutBottomFilling.getLeft(),layoutFrameBottom.getBottom(),layoutBottomFilling.getRight(),layoutFrame.getHeight());

    }

    private void ConfirmPDFJudgeRect() {
        // If the handles have not moved, it only closes. Otherwise the new margins in page units
        // are saved, the cached text is deleted and extraction runs again, ending in message 13.
        // Example: a top handle at 80 with scale 2 gives a margin of 40.
        PDFView pdf = m_reader.GetPDFView();
        PDFVPage vpage = pdf.vGetPage(_mCurPageIndex_Display);
        float _pageScale = vpage.GetScale();
        if(rect_Top == layoutFrameTop.getTop()/_pageScale && rect_Bottom == layoutFrameBottom.getBottom()/_pageScale) {
            ClosePDFJudgeRect();
        }
        else {
            progressDialog.show();
            rect_Top = layoutFrameTop.getTop()/_pageScale;
            rect_Bottom = layoutFrameBottom.getBottom()/_pageScale;
            DeletePDFData();
            SavePDFRectTopAndBottom();
            new Thread(GetPDFALLText).start();
         }
    }

    private void SavePDFRectTopAndBottom() {
        // Stored as strings. initPDFRect parses them back the next time the book opens.
        Global.g_book.pagestart = String.valueOf(rect_Top);
        Global.g_book.pageend = String.valueOf(rect_Bottom);
        BookList.sharedInstance().updateABook(Global.g_book);
    }

    private void highlightSentenceWithHandler(int _wholeSenIndex) {
        // Posts message 14 so the highlight runs on the main thread whatever thread reports the
        // index.
        Message message = new Message();
        message.what = 14;
        Bundle b = new Bundle();
        b.putInt("index", _wholeSenIndex);
        message.setData(b);
        handler.sendMessage(message);
    }

    private void HilightPDFAndGoToPage() {
        // Highlights the sentence being read and updates the magnifier. If the highlight moved
        // onto the next page, the view goes there. An empty page moves reading on to the next
        // page.
        if(_mAllSentenceCountInCurPage > 0) {
            boolean _getJump = false;
            try {
                _getJump = HilightPDFSentence(_mCurPageIndex_Read, _mCurSentenceIndex_Read);
                tvMagnify.setText(_mBookPages.get(_mCurPageIndex_Read).getmSentences().get(_mCurSentenceIndex_Read).replace("\r\n", " "));
                tvMagnify.scrollTo(0, 0);
            }
            catch (Exception ex) {}

            if(_getJump) {
                m_reader.PDFGotoPage(_mCurPageIndex_Read);
            }
        }
        else {
            readNext();
        }
    }

    /// hilight the PDF sentence; returns whether the view must jump to the read page
    private boolean HilightPDFSentence(int _pageno, int _sentenceno) {
        // Character position = first character inside the margins plus the lengths of the earlier
        // sentences. Example: a start of 12 and sentences of 20, 35 and 18 characters mark
        // sentence 2 from 67 to 85. Old markup on annotPageNo is removed, and the page or pages
        // involved are redrawn.
        boolean IsNeedToJump = false;

        if(m_doc!=null){
           com.radaee.pdf.Page currentPage = m_doc.GetPage(_pageno);
           currentPage.ObjsStart();

            int _startPos = getStartCharIndex(_pageno);
            for(int i = 0;i<_mBookPages.get(_pageno).getmSentences().size()&&i<_sentenceno;i++) {
                _startPos+=_mBookPages.get(_pageno).getmSentences().get(i).length();
            }
            int _endPos = _startPos + _mBookPages.get(_pageno).getmSentences().get(_sentenceno).length();

            com.radaee.pdf.Page annotPage = m_doc.GetPage(annotPageNo);
            annotPage.ObjsStart();
            m_reader.PDFRemoveAllAnnot(annotPage);

            int ichar = _startPos;
            int ichar_end = _endPos;

            float[] rect = new float[4];
            float[] rect_end = new float[4];
            currentPage.ObjsGetCharRect(ichar, rect);
            currentPage.ObjsGetCharRect(ichar_end, rect_end);
            currentPage.AddAnnotMarkup(ichar, ichar_end, 0);
            float[] fs = {rect[1], rect[3], rect_end[1], rect_end[3]};

            //judge whether this is the first sentence of the next page
            if (_sentenceno == 0 && _mCurPageIndex_Display == _mCurPageIndex_Read - 1) {
                IsNeedToJump = true;
            }

            PDFView pdf = m_reader.GetPDFView();
            PDFVPage vpage = pdf.vGetPage(_pageno);
            pdf.vRenderSync(vpage);
            if (annotPageNo != _pageno) {
                PDFVPage vpage_annot = pdf.vGetPage(annotPageNo);
                pdf.vRenderSync(vpage_annot);
                annotPageNo = _pageno;
            }
            annotPage.Close();
            currentPage.Close();
        }
        return IsNeedToJump;
    }

    private boolean IsHilightInWindow(int _pageno, float[] rect) {
        // True if any of the given values, turned from PDF units into view Y (height − value ×
        // scale + page Y), lies strictly inside the current window.
        PDFView pdf = m_reader.GetPDFView();
        PDFVPage vpage = pdf.vGetPage(_pageno);
        float _pageHeight = vpage.GetHeight();
        float _pageScale = vpage.GetScale();
        int _pageY = vpage.GetY();
        int _scrollY = pdf.vGetY();
        int _winHeight = pdf.vGetWinH();

        for(int i = 0;i<rect.length;i++) {
            float _charY = _pageHeight-rect[i]*_pageScale+_pageY;
            if(_charY>_scrollY&&_charY<_scrollY+_winHeight) {
                return true;
            }
        }

        return false;
    }
    /*********************************************************************************/
    //The following are PDFThumbView Interface
    @Override
    public void OnPageModified(int pageno)
    {
        // Keeps the thumbnail of a page in step after that page changes.
        m_thumb.thumbUpdatePage(pageno);
    }
    @Override
    public void OnPageChanged(int pageno) {
        // Tracks the page on screen and updates the counter and the thumbnail strip.
        _mCurPageIndex_Display = pageno;
        tvPDFPage.setText(String.valueOf(_mCurPageIndex_Display + 1) + "/" + String.valueOf(_mAllPageCount));
        m_thumb.thumbGotoPage(pageno);
    }

    private int getStartCharIndex(int pageno) {
        // Index of the first character on the page whose rectangle lies inside the margins, using
        // the same test as GetPageTextByIndex. Both the sentence highlight and the tap lookup
        // measure from this character. Any error returns 0.
        int _startIndex = 0;
        try {
            PDFView pdf = m_reader.GetPDFView();
            PDFVPage vpage = pdf.vGetPage(pageno);
            float _pageHeight = vpage.GetHeight();
            float _pageWidth = vpage.GetWidth();
            float _pageScale = vpage.GetScale();


            com.radaee.pdf.Page currentPage = m_doc.GetPage(pageno);
            currentPage.ObjsStart();

            float[] _startPos = new float[2];
            float[] _endPos = new float[2];
            _startPos[0] = 0;
            _startPos[1] = _pageHeight - rect_Top * _pageScale;

            _endPos[0] = 0;
            _endPos[1] = _pageHeight - rect_Bottom * _pageScale;

            for (int i = 0; i < currentPage.ObjsGetCharCount(); i++) {
                float[] rect = new float[4];
                currentPage.ObjsGetCharRect(i, rect);
                if (rect[3] * _pageScale < _startPos[1] && rect[1] * _pageScale > _endPos[1]) {
                    _startIndex = i;
                    break;
                }
            }

            currentPage.Close();
        }catch(Exception ex) {
            _startIndex = 0;
        }
        return _startIndex;
    }

    @Override
    public void OnPageSentenceTapped(int pageno, float x, float y) {
        int _tapPageIndex = pageno;
        PDFView pdf = m_reader.GetPDFView();
        PDFVPage vpage = pdf.vGetPage(_tapPageIndex);
        float _pageHeight = vpage.GetHeight();
        float _pageWidth = vpage.GetWidth();
        float _pageScale = vpage.GetScale();
        int _pageY = vpage.GetY();

        int _posX = pdf.vGetX();
        int _posY = pdf.vGetY();

        int _tapX = _posX + (int)x;
        int _tapY = _posY + (int)y;

        if(_tapY >= _pageY) {
            if(_tapY > _pageY+_pageHeight+4) {
                _tapPageIndex++;
                vpage = pdf.vGetPage(_tapPageIndex);
                _pageY = vpage.GetY();
            }
        }
        else {
            if(_tapY < _pageY-_pageHeight-4&&_tapPageIndex > 0) {
                _tapPageIndex--;
                vpage = pdf.vGetPage(_tapPageIndex);
                _pageY = vpage.GetY();
            }
        }

        int _posYInPage = _tapY - _pageY;
        if(_posYInPage < 0) {
            _posYInPage = 0;
        }

        com.radaee.pdf.Page currentPage = m_doc.GetPage(_tapPageIndex);
        currentPage.ObjsStart();

        float[] pt = new float[2];
        pt[0] = _tapX/_pageScale;
        pt[1] = (_pageHeight-_posYInPage)/_pageScale;
        int _curCharIndex = currentPage.ObjsGetCharIndex(pt);
        _curCharIndex -=getStartCharIndex(_tapPageIndex);
        int _charCount = 0;
        int _tappedSenIndex = 0;
        int _sumOfCharThisPage = 0;
        try {
            _sumOfCharThisPage = GetPageTextByIndex(_tapPageIndex).length();
        }
        catch(Exception ex) {

        }
        // Taps outside the cropped text, before it or past its length, are ignored.
        if(_curCharIndex >= 0 && _curCharIndex < _sumOfCharThisPage) {
            for(int i = 0;i<_mBookPages.get(_tapPageIndex).getmSentences().size();i++) {
                _charCount +=_mBookPages.get(_tapPageIndex).getmSentences().get(i).length();
                _tappedSenIndex = i;
                if(_curCharIndex <_charCount) {
                    break;
                }
            }
            clickSentenceIndex(getWholeSenIndex(_tapPageIndex, _tappedSenIndex));
        }

        currentPage.Close();
    }

    @Override
    public void OnAnnotClicked(PDFVPage vpage, com.radaee.pdf.Page.Annotation annot) {
    }

    /*********************************************************************************/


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
        // A tapped thumbnail sends the reader view to that page.
        m_reader.PDFGotoPage(pageno);
    }


    /*********************************************************************************/

    private Document m_doc = new Document();
    /**
     * Reader view and thumbnail strip. Both are bound in initUI and both show m_doc.
     */
    private PDFReader m_reader = null;
    private PDFThumbView m_thumb = null;
    private int scolledPage=0;

    /**
     * One-shot handshake with unlock_file. If unlock_file ran first, is_notified lets this return
     * at once; otherwise it waits until unlock_file notifies it.
     */
    private synchronized void lock_file()
    {
        try{
        if( is_notified )
            is_notified = false;
        else
        {
            is_waitting = true;
            wait();
            is_waitting = false;
        }}catch (Exception e){}
    }
    /**
     * Wakes a waiting lock_file. If none is waiting, it leaves is_notified set so the next
     * lock_file does not block.
     */
    private synchronized void unlock_file()
    {
        if( is_waitting )
            notify();
        else
            is_notified = true;
    }

    /**
     * State shared by lock_file and unlock_file, changed only inside their synchronized bodies.
     */
    private boolean is_notified = false;
    private boolean is_waitting = false;


    private void startClear()
    {
        // Deletes the wav files under naturalreader/wav, then makes sure that folder exists again.
        // Errors are ignored, so closing the screen still goes ahead.
        try {
            File wavDir = new File(Fileutils.getSDPath() + "/naturalreader/wav/");
            if (wavDir.exists()) {
                RecursionDeleteFile(wavDir);
            }

            File storageDir = NaturalReaderUtil.getExternalStorageDirectory();
            if (storageDir != null) {
                File fileTempDir = new File(storageDir, "naturalreader/wav/");
                if (!fileTempDir.exists()) {
                    fileTempDir.mkdirs();
                }
            }
        }catch(Exception ex) {}
    }


    /**
     * 递归删除目录下的 .wav 文件
     *
     * @param file    要处理的根目录
     */
    public void RecursionDeleteFile(File file){
        // A file is deleted only if its name ends in ".wav". Directories are walked into, and an
        // empty or unreadable directory ends that branch.
        if(file.isFile()){
            if(file.getName().endsWith(".wav")){
                try {
                    file.delete();
                }catch(Exception ex) {}
            }

            return;
        }
        if(file.isDirectory()){
            File[] childFile = file.listFiles();
            if(childFile == null || childFile.length == 0){
                return;
            }
            for(File f : childFile){
                RecursionDeleteFile(f);
            }
        }
    }

    void alert(String message){
        // Plain message dialog with a single OK button that only closes it.
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        bld.create().show();
    }


}
