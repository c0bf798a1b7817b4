/*
 * Home screen of the app. At start it asks for external storage read and write permission, then
 * shows the home page in a WebView that sends every tapped link to an outside browser. It also
 * wires nine buttons, each of which opens its own menu activity. The permission request runs
 * before the layout is set, and setContentView must run before any findViewById call, or the
 * lookups return null.
 */
package com.obdevan.mygpib;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends AppCompatActivity {
WebView webView;
    /**
     * Request code sent with the permission request so that the result callback can tell this
     * request apart; it only needs to be unique among this activity's request codes.
     */
    private static final int REQUEST_WRITE_STORAGE = 112; // untuk menangani permissions

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestPermissions does not block, so the layout below still loads while the system
        // dialog is on screen.
        requestAppPermissions(); // untuk menangani permissions
        setContentView(R.layout.activity_main);
        getSupportActionBar().setTitle("My Church \"Fellowship\""); // Set Title Activity

        webView = findViewById(R.id.webview_00);
        webView.setWebChromeClient(new WebChromeClient());
        // Returning true cancels the load inside the WebView, so every link leaves the app, even
        // one on the same site.
        webView.setWebViewClient(new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(WebView view,String url){
                // --- semua link dibuka di app Browser diluar
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // The flag is required because the intent is started from the application context,
                // which has no task of its own to hold the browser.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
                return true;
                }
            });

        // Scripts and DOM storage are off by default in a WebView, so both are turned on before
        // the page loads.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // --- memanggil Home URL
        webView.loadUrl("http://portal.example/index.php?var1=0");

        // Each of the nine listeners only forwards the tapped view to the matching menuNN method,
        // which ignores the view.
        findViewById(R.id.menu01).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view){
                menu01(view);
            }
        });
        findViewById(R.id.menu02).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view){
                menu02(view);
            }
        });
        findViewById(R.id.menu03).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view){
                menu03(view);
            }
        });
        findViewById(R.id.menu04).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view){
                menu04(view);
            }
        });
        findViewById(R.id.menu05).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view){
                menu05(view);
            }
        });
        findViewById(R.id.menu06).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view){
                menu06(view);
            }
        });
        findViewById(R.id.menu07).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view){
                menu07(view);
            }
        });
        findViewById(R.id.menu08).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view){
                menu08(view);
            }
        });
        findViewById(R.id.menu09).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view){
                menu09(view);
            }
        });
    }

    // *** Untuk Pengaksesan Webview
public void menu01(View view) {
// Started from this activity, so the menu screen stacks above the home screen and back returns
// here; the application context only supplies the package for the component name.
Intent intentMenu01 = new Intent(getApplicationContext(), Menu01Activity.class);
startActivity(intentMenu01);
}
public void menu02(View view) {
Intent intentMenu02 = new Intent(getApplicationContext(), Menu02Activity.class);
startActivity(intentMenu02);
}
public void menu03(View view) {
Intent intentMenu03 = new Intent(getApplicationContext(), Menu03Activity.class);
startActivity(intentMenu03);
}
public void menu04(View view) {
Intent intentMenu04 = new Intent(getApplicationContext(), Menu04Activity.class);
startActivity(intentMenu04);
}
public void menu05(View view) {
Intent intentMenu05 = new Intent(getApplicationContext(), Menu05Activity.class);
startActivity(intentMenu05);
}
public void menu06(View view) {
Intent intentMenu06 = new Intent(getApplicationContext(), Menu06Activity.class);
startActivity(intentMenu06);
}
public void menu07(View view) {
Intent intentMenu07 = new Intent(getApplicationContext(), Menu07Activity.class);
startActivity(intentMenu07);
}
public void menu08(View view) {
Intent intentMenu08 = new Intent(getApplicationContext(), Menu08Activity.class);
startActivity(intentMenu08);
}
public void menu09(View view) {
Intent intentMenu09 = new Intent(getApplicationContext(), Menu09Activity.class);
startActivity(intentMenu09);
}

/**
 * Below API 21 nothing is requested. Otherwise a prompt appears only when at least one of the two
 * storage permissions is missing, and then both are asked for together, even if one is already
 * granted.
 */
private void requestAppPermissions(){
    // permission storage hanya diminta mulai API 21
    if (Build.VERSION.SDK_INT< Build.VERSION_CODES.LOLLIPOP) {
        return;
    }
    if (hasReadPermissions() && hasWritePermissions()) {
        return;
    }
    ActivityCompat.requestPermissions(this, new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
}

    /**
     * True only when checkSelfPermission reports PERMISSION_GRANTED for reading, checked against
     * the base context.
     */
    private boolean hasReadPermissions() {
        return (ContextCompat.checkSelfPermission(getBaseContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED);
    }
    /**
     * Same check for writing; requestAppPermissions needs both checks true to skip the prompt.
     */
    private boolean hasWritePermissions() {
        return (ContextCompat.checkSelfPermission(getBaseContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED);
    }
}
