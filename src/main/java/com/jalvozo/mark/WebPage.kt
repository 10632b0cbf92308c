/*
 * Shows a web page whose title and address come from the data:title and data:link intent extras,
 * with a back button that finishes the screen.
 */
package com.jalvozo.mark

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.qmuiteam.qmui.widget.QMUITopBar

class WebPage : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        val topBar = findViewById<QMUITopBar>(R.id.top_bar)
        val button = topBar.addLeftBackImageButton()
        button.setImageResource(R.drawable.back)
        button.setOnClickListener { finish() }
        topBar.setTitle(intent.getStringExtra("data:title"))
        val webView = findViewById<WebView>(R.id.web_view)
        webView.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(intent.getStringExtra("data:link"))
    }
}
