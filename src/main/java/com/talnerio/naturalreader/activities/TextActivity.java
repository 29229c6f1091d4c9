/*
 * Shows a text document in a web view with a vertical seek bar, and opens bottom dialogs for
 * reading options such as font, text size and background color. onCreate binds the views, starts
 * an asset fetch in loadData, then calls displayUI. When the fetch returns one string, its
 * callback builds a fixed number of page strings that each hold the whole content, wraps them in
 * one Page, and hands the web view, seek bar and pages to the shared WebReaderManage instance.
 * Font and color changes write indexes into the shared NrSettings instance and then ask
 * WebReaderManage to apply them.
 */
package com.talnerio.naturalreader.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.Bean.Page;
import com.talnerio.naturalreader.DataModule.FileContentFetch;
import com.talnerio.naturalreader.DataModule.NrSettings;
import com.talnerio.naturalreader.DataModule.ObservableWebView;
import com.talnerio.naturalreader.DataModule.WebReaderManage;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.VerticalSeekBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TextActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Of these icons only ivRead is looked up and stored, in initUI; the back and marker icons get
     * listeners without being kept in fields.
     */
    private ImageView ivBack, ivMarker, ivBookmark, ivRead, ivNext, ivPlay, ivRefresh, ivSpeed, ivPreview, ivVoice;
    private ObservableWebView webView;
    private VerticalSeekBar seekBar;

    /// Content display modes
    private final static int C_DISPLAY_CONTENT_MODE_WATERFALL_FLOW = 0;    /// Text waterfall flow
    private final static int C_DISPLAY_CONTENT_MODE_IMAGE_FLOW = 1;        /// Image splice mode

    /**
     * displayUI chooses its display method from this value; loadData sets it to the waterfall mode
     * before displayUI runs.
     */
    private int _mDisplayContentMode = 0;                                  /// Display mode
    private int _mCurPageIndex_Display;                                    /// The current page number
    private int _mTotalPageCount;                                      /// Total page number
    private String _mDocumentPath;                                 /// File path
    private String[] _mPageText;                                          /// Page text
    private int _mCurPageIndex_Read = -1;                                   /// Read the current page number
    private int _mCurSentenceIndex_Read = 0;                               /// Read the current clause in the page number

    /**
     * These evaluate to 21 and 10 respectively.
     */
    private final int MAXLOADPAGES = 20 + 1;                                /// Maximum number of page loads
    private final int HALFLOADPAGES = 20 / 2;                        /// Load data in half mode
    private int _mLoadedPageIndex_Start;                                   /// Start page index
    private int _mLoadedPageIndex_End;                                      /// End page index


    private String tmpString = "";

    private int _mBackgroundColor = Color.TRANSPARENT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);

        // initUI must run before loadData, because the fetch callback passes webView and seekBar
        // to WebReaderManage and would pass nulls if they were not bound yet.
        initUI();

        loadData();

        displayUI();
    }

    /**
     * UI initialization
     */
    private void initUI() {
        // The "more" icon opens the bottom options dialog handled in onClick.
        ivRead = (ImageView) findViewById(R.id.more_imageView);
        ivRead.setOnClickListener(this);
        findViewById(R.id.back_imageView).setOnClickListener(this);
        findViewById(R.id.marker_imageView).setOnClickListener(this);

        // The casts require the layout to declare an ObservableWebView and a VerticalSeekBar under
        // these ids; a different view type throws ClassCastException here.
        webView = (ObservableWebView) findViewById(R.id.webView);
        seekBar = (VerticalSeekBar) findViewById(R.id.seekBar3);
    }

    protected void loadData() {
        _mDisplayContentMode = C_DISPLAY_CONTENT_MODE_WATERFALL_FLOW;                  /// Default display mode
        _mCurPageIndex_Display = 0;                             /// Default raw data

        // The page count is fixed at 22, and the array is sized to match, so valid indexes run
        // from 0 to 21.
        _mTotalPageCount = 22;
        _mPageText = new String[_mTotalPageCount];
        // The context and the callback are public fields of the fetcher and are both set before
        // execute is called.
        FileContentFetch fetch = new FileContentFetch("assets/test.txt");
        fetch.context = this;
        // Only the single-string fetchFinish does any work; the list variants and fetchError have
        // empty bodies.
        fetch.fetchCallback = new FileContentFetch.ContentFetchCallback() {
            @Override
            public void fetchFinish(String content) {
                List<Page> _mBookPages = new ArrayList<Page>();
                // Each entry holds the same fetched content with its index in front; for example,
                // index 3 becomes " Page 3 : " followed by the content and a newline.
                for (int i = 0; i < _mTotalPageCount; i++) {
                    _mPageText[i] = " Page " + i + " : " + content + "\n";
                }
                // All 22 strings go into one Page, so _mBookPages ends up with exactly one
                // element; Arrays.asList returns a fixed-size list backed by _mPageText.
                Page page = new Page(Arrays.asList(_mPageText));
                int density = getResources().getDisplayMetrics().densityDpi;
                _mBookPages.add(page);
                // Integer division truncates the scale: 480 dpi gives 3, 320 dpi gives 2, 240 dpi
                // gives 1 rather than 1.5, and 120 dpi gives 0.
                WebReaderManage.sharedInstance().scrollFactor = density / 160;
                // webView and seekBar come from initUI. The reader callback is assigned only after
                // this call, and all four of its handlers are empty.
                WebReaderManage.sharedInstance().initWebViewSetting(webView, seekBar, _mBookPages, 0, 0);
                WebReaderManage.sharedInstance().webreaderCallback = new WebReaderManage.WebReaderCallback() {
                    public void startToLoadHtml() {}
                    public void finishLoadHtml() {}
                    public void clickSentence(int index) {}
                    public void toastPosition(String message) {}
                };
            }

            @Override
            public void fetchFinish(List<String> list) {

            }

            @Override
            public void fetchFinish(List<String> chapters, List<String> titles) {

            }

            @Override
            public void fetchError() {

            }
        };
        fetch.execute();

    }

    /**
     * Ignores strFilePath and returns a fixed string without reading any file.
     */
    public static String ReadTxtFile(String strFilePath) {
        return "asd";
    }

    /**
     * Mode 0 goes to the waterfall display and mode 1 to the image display. Any other value
     * displays nothing.
     */
    protected void displayUI() {
        switch (_mDisplayContentMode) {
            case C_DISPLAY_CONTENT_MODE_WATERFALL_FLOW:
                displayTextWaterfallByPageIndex(_mCurPageIndex_Display);
                break;
            case C_DISPLAY_CONTENT_MODE_IMAGE_FLOW:
                displayImageModeByPageIndex(_mCurPageIndex_Display);
                break;
            default:
                break;
        }
    }

    private void displayTextWaterfallByPageIndex(int _pageIndex) {

    }


    private void displayImageModeByPageIndex(int _pageIndex) {

    }

    /**
     * true selects font index 0 and false selects index 1. The font is then reapplied at the
     * current size. The third argument is the size times 1.3, truncated toward zero; for a size
     * entry of "16" that is 20.8, which becomes 20. g_TextSize entries are parsed with
     * Integer.valueOf, so a non-numeric entry throws NumberFormatException.
     */
    private void switchDefaultFontName(Boolean isDefault) {
        if (isDefault) {
            NrSettings.sharedInstance().fontName = 0;
        } else {
            NrSettings.sharedInstance().fontName = 1;
        }
        WebReaderManage.sharedInstance().setFont(Global.g_Font[NrSettings.sharedInstance().fontName],
                Integer.valueOf(Global.g_TextSize[NrSettings.sharedInstance().fontSize]),
                (int) (Integer.valueOf(Global.g_TextSize[NrSettings.sharedInstance().fontSize]) * 1.3));
    }

    /**
     * An index outside g_TextSize leaves the stored size unchanged, but setFont still runs with
     * the old size. For example, with eight sizes and fontSize 6, the "+2" button asks for 8,
     * fails the bound and stays at 6. With fontSize 1, the "-2" button asks for -1 and is ignored
     * in the same way.
     */
    private void setWebPageFontSize(int nSize) {
        if (nSize < Global.g_TextSize.length && nSize >= 0) {
            NrSettings.sharedInstance().fontSize = nSize;
        }
        WebReaderManage.sharedInstance().setFont(Global.g_Font[NrSettings.sharedInstance().fontName],
                Integer.valueOf(Global.g_TextSize[NrSettings.sharedInstance().fontSize]),
                (int) (Integer.valueOf(Global.g_TextSize[NrSettings.sharedInstance().fontSize]) * 1.3));
    }

    /**
     * Each theme passes three colors as "#RRGGBB" strings; the mask keeps the low 24 bits and
     * drops alpha, so 0xFF336699 becomes "#336699". Theme indexes 0 to 3 are handled, and any
     * other value uses the same resources as theme 0. color10 is the second argument in every
     * case.
     */
    private void setWebPageBackgroundColor(int nTheme) {

        switch (nTheme) {
            case 0:      //  White
                // color_01 to color_03 are declared in this first case and reused by the later
                // cases, because a switch body is one scope; each case assigns them before it
                // reads them.
                String color_01 = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.color9)));
                String color_02 = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.color10)));
                String color_03 = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.color2)));
                WebReaderManage.sharedInstance().setColor(color_01, color_02, color_03);
                break;
            case 1:      //  Yellow
                color_01 = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.color9)));
                color_02 = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.color10)));
                color_03 = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.color6)));  // Pale yellow
                WebReaderManage.sharedInstance().setColor(color_01, color_02, color_03);
                break;
            case 2: {     //  Gray
                color_01 = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.color2)));
                color_02 = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.color10)));
                color_03 = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.color5)));
                WebReaderManage.sharedInstance().setColor(color_01, color_02, color_03);
            }
            break;
            case 3: {      //  Black
                color_01 = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.color2)));
                color_02 = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.color10)));
                color_03 = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.color4)));
                WebReaderManage.sharedInstance().setColor(color_01, color_02, color_03);
            }
            break;
            default: {   // White
                color_01 = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.color9)));
                color_02 = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.color10)));
                color_03 = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.color2)));  // 白色
                WebReaderManage.sharedInstance().setColor(color_01, color_02, color_03);
            }
        }
        // Logs the requested theme index, including values that fell through to the default.
        Log.d("wwww", String.valueOf(nTheme));
    }


    /**
     * Click event
     *
     * @param view the clicked view
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_imageView:
                // The back icon starts MainActivity and finishes this one.
                // overridePendingTransition is called right after startActivity and finish, which
                // is where Android applies the slide animations.
                startActivity(new Intent(this, MainActivity.class));
                finish();
                this.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
                break;

            case R.id.marker_imageView:
                // The marker icon opens MarkersActivity and leaves this activity on the stack.
                Intent markersIntent = new Intent(this, MarkersActivity.class);
                startActivity(markersIntent);
                break;

            case R.id.more_imageView:
                // The options dialog sits at the bottom of the screen, fills the window and has a
                // transparent background.
                final Dialog dialog = new Dialog(this, R.style.DialogSlideAnim);
                Window window = dialog.getWindow();
                WindowManager.LayoutParams wlp = window.getAttributes();
                wlp.gravity = Gravity.BOTTOM;
                // Clearing the FLAG_DIM_BEHIND bit keeps the screen behind the dialog from being
                // dimmed.
                wlp.flags &= ~wlp.FLAG_DIM_BEHIND;
                window.setAttributes(wlp);
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                // requestWindowFeature must come before setContentView, otherwise Android throws
                // an AndroidRuntimeException.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.dialog_read_more);


                //switch
                LinearLayout switch_linearLayout = (LinearLayout) dialog.findViewById(R.id.switch_linearLayout);
                // Each row spans MainActivity.width and takes 8.75% of MainActivity.height; for a
                // height of 1920 that is 168 pixels. These static fields must already be set when
                // the dialog opens.
                switch_linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        MainActivity.width, (int) (MainActivity.height * 0.0875)));
                // The switch row only closes the dialog.
                switch_linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                //display
                LinearLayout display_linearLayout = (LinearLayout) dialog.findViewById(R.id.display_linearLayout);
                display_linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        MainActivity.width, (int) (MainActivity.height * 0.0875)));
                // The display row closes the options dialog and builds a second dialog for display
                // settings, using the same window setup.
                display_linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        dialog.dismiss();
                        // This local dialog shadows the outer one, so every listener below refers
                        // to the display settings dialog.
                        final Dialog dialog = new Dialog(TextActivity.this, R.style.DialogSlideAnim);
                        Window window = dialog.getWindow();
                        WindowManager.LayoutParams wlp = window.getAttributes();
                        wlp.gravity = Gravity.BOTTOM;
                        wlp.flags &= ~wlp.FLAG_DIM_BEHIND;
                        window.setAttributes(wlp);
                        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.setContentView(R.layout.dialog_display_settings);

                        LinearLayout font_linearLayout = (LinearLayout) dialog.findViewById(R.id.font_layout);
                        font_linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                                MainActivity.width, (int) (MainActivity.height * 0.0875)));

                        SwitchCompat scFontName = (SwitchCompat) dialog.findViewById(R.id.font_switch);

                        // A checked switch selects font index 1 and an unchecked switch selects
                        // the default index 0.
                        scFontName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                switchDefaultFontName(!isChecked);
                            }
                        });

                        ImageView ivSizeDown = (ImageView) dialog.findViewById(R.id.imageView23);
                        ImageView ivSizeUp = (ImageView) dialog.findViewById(R.id.imageView24);
                        // The size buttons move the size index by two positions per tap.
                        // setWebPageFontSize rejects steps that would leave the table.
                        ivSizeDown.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setWebPageFontSize(NrSettings.sharedInstance().fontSize - 2);
                            }
                        });
                        ivSizeUp.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setWebPageFontSize(NrSettings.sharedInstance().fontSize + 2);
                            }
                        });
                        // The view ids map to themes as follows: imageView28 to 0, imageView30 to
                        // 1, imageView31 to 2, and imageView29 to 3.
                        ImageView ivBackgroundWhite = (ImageView) dialog.findViewById(R.id.imageView28);
                        ImageView ivBackgroundYellow = (ImageView) dialog.findViewById(R.id.imageView30);
                        ImageView ivBackgroundGray = (ImageView) dialog.findViewById(R.id.imageView31);
                        ImageView ivBackgroundBlack = (ImageView) dialog.findViewById(R.id.imageView29);
                        ivBackgroundWhite.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setWebPageBackgroundColor(0);
                            }
                        });
                        ivBackgroundYellow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setWebPageBackgroundColor(1);
                            }
                        });
                        ivBackgroundGray.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setWebPageBackgroundColor(2);
                            }
                        });
                        ivBackgroundBlack.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setWebPageBackgroundColor(3);
                            }
                        });


                        LinearLayout color_linearLayout = (LinearLayout) dialog.findViewById(R.id.color_layout);
                        color_linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                                MainActivity.width, (int) (MainActivity.height * 0.0875)));
                        dialog.show();
                    }
                });
                //upload
                LinearLayout upload_linearLayout = (LinearLayout) dialog.findViewById(R.id.upload_layout);
                upload_linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        MainActivity.width, (int) (MainActivity.height * 0.0875)));
                // The upload row only closes the dialog.
                upload_linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                //cancel
                Button btnCancel = (Button) dialog.findViewById(R.id.read_cancel_button);
                btnCancel.setLayoutParams(new LinearLayout.LayoutParams(
                        MainActivity.width, (int) (MainActivity.height * 0.0875)));
                // Cancel closes the options dialog without applying anything.
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;

            default:
                break;
        }
    }
}
