/*
 * Opens the edition's help page, taken from Global.g_helpweb, in an embedded WebView.
 */
package com.talnerio.naturalreader.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.R;

/**
 * Shows the help/FAQ page of this edition (Global.g_helpweb) inside the app.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        WebView webView = (WebView) findViewById(R.id.help_webview);
        // With a plain WebViewClient set, links followed on the page open inside this WebView
        // rather than in an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(Global.g_helpweb);
    }
}
