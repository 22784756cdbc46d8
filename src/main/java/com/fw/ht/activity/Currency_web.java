/*
 * Shows the page named by the "url" extra under the "title" extra. The WebView has JavaScript, DOM
 * storage, database storage and geolocation enabled, and page location requests are answered by
 * comparing origins with that url.
 */
package com.fw.ht.activity;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.fw.ht.R;

/**
 * 显示url
 */
public class Currency_web extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_currency_web);
        TextView textView_Title = (TextView) findViewById(R.id.textView_Title);
        String title = getIntent().getStringExtra("title");
        String url = getIntent().getStringExtra("url");
        textView_Title.setText(title);
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView = (WebView) findViewById(R.id.web);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);           //开启DomStorage缓存
        webSettings.setDatabaseEnabled(true);           //开启database缓存
        // The private app directory "database" serves as the geolocation database path below.
        String dir = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        webView.getSettings().setGeolocationEnabled(true); // 启用地理定位
        webView.getSettings().setGeolocationDatabasePath(dir); // 设置定位的数据库路径
        webView.requestFocus();

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                // Only the origin of the page this screen opened gets the location; others are refused.
                Uri page = Uri.parse(url), asking = Uri.parse(origin);
                // Scheme and authority (host and port) must both match, so the same host over a
                // different scheme or port is refused. The final false means the answer is not
                // retained, so the check runs again on the next request.
                callback.invoke(origin, TextUtils.equals(page.getScheme(), asking.getScheme())
                        && TextUtils.equals(page.getAuthority(), asking.getAuthority()), false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        });
        // Loaded after the client is set, so location prompts from this page pass through it.
        webView.loadUrl(url);
    }
}
