/*
 * Shows the portal page var1=9 in a WebView titled "Menu 09". Links open in place, and Back walks
 * the page history before it closes the activity.
 */
package com.obdevan.mygpib;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Menu09Activity extends AppCompatActivity {
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu01);
        getSupportActionBar().setTitle("Menu 09"); // Set Title Activity
        webView = findViewById(R.id.webview);
        webView.setWebChromeClient(new WebChromeClient());
        // Needed so that followed links load here rather than in an outside browser.
        webView.setWebViewClient(new WebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // --- memanggil Menu 09 URL
        webView.loadUrl("http://portal.example/index.php?var1=9");
    }

    // *** tombol back utk webview
    @Override
    public void onBackPressed(){
        // Back goes to the previous page while one exists and otherwise finishes the screen.
        if (webView.canGoBack()){
            webView.goBack();
        }
        else{
            super.onBackPressed();
        }
    }
}
