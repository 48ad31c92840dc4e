/*
 * Shows a full-screen WebView for the url_str extra and at once pops a notice dialog offering to
 * open a WeChat mini program. Confirming the dialog launches the mini program through the WeChat
 * SDK and then shows the same dialog again.
 */
package com.quatanor.yyf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WebActivity extends Activity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // getExtras returns null when the intent carries no extras, so this activity has to be
        // started with url_str set.
        Bundle extras = getIntent().getExtras();
        String url_str = extras.getString("url_str");
        setContentView(R.layout.web_activity);
        webView = findViewById(R.id.webview);
        loadWeb(url_str);
        alert();
    }

    public void loadWeb(String url){
        // On API 19 and above, cached content is used whenever present, even if expired, before
        // going to the network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        webView.loadUrl(url);
        // Every navigated URL is loaded in this same WebView rather than handed to another app.
        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
            }
        });
    }

    public void alert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(WebActivity.this);
        builder.setTitle("温馨提示");
        builder.setMessage("康宁健康商城项目升级中，点击跳转至微信小程序，微信小程序可查询附近门店、查看线上商品、下单购买、查询订单记录。");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                gotoXcx();
                alert();
            }
        });
        builder.show();
    }

    public void gotoXcx(){
        // Creates a WeChat API for the app id and sends a request to open the release build of the
        // mini program named by userName.
        IWXAPI api = WXAPIFactory.createWXAPI(getApplicationContext(), "YOUR_WECHAT_APP_ID");
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = "YOUR_MINI_PROGRAM_ORIGINAL_ID"; // 填小程序原始id
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
        api.sendReq(req);
    }
}
