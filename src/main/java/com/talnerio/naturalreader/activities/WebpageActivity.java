/*
 * Shows pages in an embedded WebView and saves the text of the shown page as a book. Typed
 * addresses and addresses picked from history both go through open, which adds a scheme if none is
 * given, records the address in HistoryManage and loads it. Saving downloads the current address
 * again on a background thread through getPageText. On the main thread it then writes the text
 * through FileManager, registers it with InputActivity.savebook and closes the screen.
 */
package com.talnerio.naturalreader.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import com.talnerio.naturalreader.DataModule.HistoryManage;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.Utils.FileManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Browses web pages and saves the text of the shown page as a "Webpage" book.
 */
public class WebpageActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code for the history picker; onActivityResult acts only on results that carry it.
     */
    private static final int HISTORY = 1;
    private EditText etUrl;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webpage);
        setTitle("Webpage");
        etUrl = (EditText) findViewById(R.id.url_et);
        webView = (WebView) findViewById(R.id.webpage_wv);
        // Links open inside this WebView rather than in a browser app.
        webView.setWebViewClient(new WebViewClient());
        findViewById(R.id.go_btn).setOnClickListener(this);
        findViewById(R.id.history_btn).setOnClickListener(this);
        findViewById(R.id.save_web_btn).setOnClickListener(this);
        // Must run before any open call, because open writes to HistoryManage.
        HistoryManage.sharedInstance().createDBHelper(this);
    }

    private void open(String url) {
        if (!url.contains("://")) {
            url = "http://" + url;
        }
        // The field is rewritten so it shows the address actually loaded, including any added
        // scheme.
        etUrl.setText(url);
        HistoryManage.sharedInstance().AddHistory(url);
        webView.loadUrl(url);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.go_btn:
                String url = etUrl.getText().toString().trim();
                // Input that is blank after trimming only shows a toast; nothing is loaded or
                // recorded.
                if (url.equals("")) {
                    Toast.makeText(this, "Please input the web address!", Toast.LENGTH_SHORT).show();
                } else {
                    open(url);
                }
                break;
            case R.id.history_btn:
                startActivityForResult(new Intent(this, WebpageHistoryActivity.class), HISTORY);
                break;
            case R.id.save_web_btn:
                // getUrl stays null until a page has started loading, so saving before that only
                // warns.
                if (webView.getUrl() == null) {
                    Toast.makeText(this, "Please open a web page first!", Toast.LENGTH_SHORT).show();
                } else {
                    // The text is fetched again from the address, not read from the WebView. The
                    // result arrives in SaveTask.onPostExecute.
                    new SaveTask().execute(webView.getUrl());
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == HISTORY && resultCode == RESULT_OK) {
            // The history screen returns the chosen address under the "url" extra. It goes through
            // open like a typed one, so it is added to history again.
            open(data.getExtras().getString("url"));
        }
    }

    /**
     * Reads an http(s) or file address and returns its text without tags, scripts and styles.
     */
    public static String getPageText(String address) throws IOException {
        URLConnection conn = new URL(address).openConnection();
        // Both the connect and each read may wait up to 60000 ms. A longer stall throws, and
        // SaveTask turns that into a null result.
        conn.setConnectTimeout(60000);
        conn.setReadTimeout(60000);
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // The whole body is buffered in memory first, because the charset is read from the header
        // afterwards and applied to all the bytes at once.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        // e.g. "text/html; charset=ISO-8859-1"; UTF-8 when none is given
        String charset = "UTF-8";
        String type = conn.getContentType();
        if (type != null && type.toLowerCase().contains("charset=")) {
            // Everything after "charset=" is taken, with quotes removed: "text/html;
            // charset=\"utf-8\"" gives utf-8. A name Java does not know makes new String throw
            // UnsupportedEncodingException.
            charset = type.substring(type.toLowerCase().indexOf("charset=") + 8).replace("\"", "").trim();
        }
        // Script and style elements are removed along with their content, since fromHtml would
        // otherwise keep their code as text. (?is) makes the match ignore case and span lines, and
        // \\1 makes the closing tag match the opening one.
        String html = new String(out.toByteArray(), charset).replaceAll("(?is)<(script|style)\\b.*?</\\1\\s*>", "");
        // fromHtml puts U+FFFC where images were; these become spaces before the trim.
        return Html.fromHtml(html).toString().replace('\uFFFC', ' ').trim();
    }

    private class SaveTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // Any failure (network, charset or parsing) becomes null, so onPostExecute shows one
            // message for all of them.
            try {
                return getPageText(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String text) {
            // Text that is empty after stripping is treated like a failure, and nothing is saved.
            if (text == null || text.equals("")) {
                Toast.makeText(WebpageActivity.this, "Sorry, no text could be read from this page.", Toast.LENGTH_SHORT).show();
                return;
            }
            // The path passed on is built from FileManager's input folder and getFilename after
            // saveWebFile has run. The book is registered with title "Webpage" and type "webpage".
            FileManager.getInstance().saveWebFile(text);
            InputActivity.savebook(WebpageActivity.this, FileManager.getInstance().getmInputDir() + "/" + FileManager.getInstance().getFilename(), "Webpage", "webpage");
            Toast.makeText(WebpageActivity.this, "The page has been added.", Toast.LENGTH_SHORT).show();
            // The screen closes only after a save succeeds; on a failure it stays open for another
            // try.
            finish();
        }
    }
}
