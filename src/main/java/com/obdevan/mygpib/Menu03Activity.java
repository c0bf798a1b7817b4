/*
 * Shows the "Jadwal Kegiatan" page in a WebView and handles the files it links to. Downloads go
 * through the system DownloadManager into the public Downloads folder. A link containing "pdf"
 * whose file is already there opens in an outside viewer through FileProvider instead of loading.
 * The fields sdDir and fileName are written by the download listener and handleUri and read by
 * isDownloaded, showPDF and the receiver, so the latest writer decides which file opens.
 */
package com.obdevan.mygpib;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Menu03Activity extends AppCompatActivity {
    WebView webView;
	File sdDir;
	String fileName;    
	Toast myToast;
	/**
	 * Keeps downloadReceiver from being registered twice, and from being unregistered when it was
	 * never registered, which would throw IllegalArgumentException.
	 */
	boolean receiverRegistered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu01);
        getSupportActionBar().setTitle("Jadwal Kegiatan"); // Set Title Activity
        webView = findViewById(R.id.webview);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient(){
                // Both overloads pass the URL to handleUri: the String one serves older platforms,
                // and the WebResourceRequest one is called from API 24 on.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view,String url){
					return handleUri(Uri.parse(url));
                }

                @TargetApi(Build.VERSION_CODES.N)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
					return handleUri(request.getUrl());
                }
            });
				
		webView.setDownloadListener(new DownloadListener()
		{
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {															
			// The name is taken from Content-Disposition or the URL, with the MIME type supplying
			// an extension when needed.
			fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
			sdDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			DownloadManager manager=(DownloadManager)getApplicationContext().getSystemService(DOWNLOAD_SERVICE);	
			DownloadManager.Request requesta=new DownloadManager.Request(Uri.parse(url));
			// Copies the WebView's cookies for this URL so the download carries the same session
			// as the page.
			requesta.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
			requesta.addRequestHeader("User-Agent", userAgent);
			requesta.setTitle(fileName);
			requesta.setDescription("Downloading file...");
			requesta.setMimeType(mimetype);
			requesta.allowScanningByMediaScanner();
			requesta.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			requesta.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
			long downloadID = manager.enqueue(requesta);
			myToast = Toast.makeText(getApplicationContext(), "Downloading '" + fileName + "'", Toast.LENGTH_SHORT);
			myToast.setGravity(Gravity.TOP, 25, 400);
			myToast.show();
			
			// The status is read right after enqueue, so a new download is normally still pending
			// and the progress toast shows. An empty cursor shows nothing, and the cursor is
			// closed either way.
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadID);
			Cursor c = manager.query(query);
			if(c.moveToFirst()){
				int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
				if(c.getInt(columnIndex)!=DownloadManager.STATUS_SUCCESSFUL){
					//download not complete yet
					myToast = Toast.makeText(getApplicationContext(), "Download on progress...", Toast.LENGTH_SHORT);
					myToast.setGravity(Gravity.TOP, 25, 400);
					myToast.show();
				}								
			}
			c.close();
					
				IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
				// Registered on the first download only; the receiver checks no download id, so
				// any completion broadcast it hears triggers it.
				if (!receiverRegistered){
					registerReceiver(downloadReceiver, filter);
					receiverRegistered = true;
				}
			}});

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);

		// --- memanggil Jadwal Kegiatan URL
		webView.loadUrl("http://portal.example/index.php?var1=3");
    }
	
    // *** tombol back utk webview
    @Override
    public void onBackPressed(){
        if (webView.canGoBack()){
            webView.goBack();
        }
        else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy(){
        if (receiverRegistered){
            unregisterReceiver(downloadReceiver);
        }
        super.onDestroy();
    }

	private boolean handleUri(Uri uri){
        String schemeSpecificPart = uri.getSchemeSpecificPart();
        // --- link PDF
        if (schemeSpecificPart.contains("pdf")){
            String segment = uri.getLastPathSegment();
            sdDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // A link with no last path segment, or a segment such as ".." that resolves outside
            // Downloads, is left to the WebView.
            if (segment == null || !isInsideDir(sdDir, new File(sdDir, segment))) {
                return false;
            }
            fileName = segment;
            // --- jika sudah terDownload maka
            if (isDownloaded()) {
                // --- Tampilkan file
                showPDF(); return true;
            }
        }
		return false;
	}
	
    public String getSubString(String hostName, String string){
		int lastHttp = hostName.lastIndexOf(string);
		if(lastHttp >= 0){
			return hostName.substring(lastHttp);
		}else{
            return hostName;
		}
    }
	
	private boolean isInsideDir(File dir, File file){
		try{
			// The trailing separator stops a sibling such as ".../Download2/a.pdf" from counting
			// as inside ".../Download"; an IOException counts as outside.
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		}catch(IOException e){
			return false;
		}
	}
	
	//Function to check whether a file is already downloaded
	
	private Boolean isDownloaded(){
		File file=new File(sdDir+"/"+fileName);
		if (file.exists() && file.isFile())
			return true;
		return false;
	}	
	
	 private BroadcastReceiver downloadReceiver=new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				myToast = Toast.makeText(getApplicationContext(), "Download Complete", Toast.LENGTH_LONG);
				myToast.setGravity(Gravity.TOP, 25, 400);
				myToast.show();
				// --- jika sudah terDownload maka
				if (isDownloaded()) {
				// --- Tampilkan file
				showPDF();
				}
			}	
	};
	
	private void showPDF(){
		try{
		File file=new File(sdDir+"/"+fileName);
		// The authority is the package name plus ".provider"; it must match a FileProvider
		// declared for this app, or getUriForFile throws and the catch shows the error toast.
		Uri uri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", file);
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		Intent i = new Intent(Intent.ACTION_VIEW,uri);
		i.setDataAndType(uri, mime);
		// The flag grants the viewer read access to the content URI; NEW_TASK is needed because
		// the start uses the application context.
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
		getApplicationContext().startActivity(i);
		}catch(Exception e){
			String error=e.getMessage();
			myToast = Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG);
			myToast.setGravity(Gravity.TOP, 25, 400);
			myToast.show();
		}
	}	
}
