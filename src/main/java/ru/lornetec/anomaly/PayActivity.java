package ru.lornetec.anomaly;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Страница оплаты (пакет жетонов, пожертвование) во встроенном браузере; адрес — extra "url". */
public class PayActivity extends Activity {

    WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);    // платёжные формы работают на скриптах
        web.getSettings().setDomStorageEnabled(true);
        // Without a WebViewClient, link clicks would open an external browser. The default client
        // keeps payment redirects inside this view.
        web.setWebViewClient(new WebViewClient());       // переходы остаются внутри
        setContentView(web);
        web.loadUrl(getIntent().getStringExtra("url"));
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // Back walks the page history first, so a multi-step payment form is not closed by one
        // press.
        if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }
}
