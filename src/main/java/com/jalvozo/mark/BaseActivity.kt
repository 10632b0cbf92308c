package com.jalvozo.mark

import android.os.Bundle
import android.view.Gravity
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.qmuiteam.qmui.alpha.QMUIAlphaTextView
import com.qmuiteam.qmui.widget.QMUITopBar

open class BaseActivity : AppCompatActivity() {

    // the top bar's back button shows a stand-in shape (R.drawable.back): a word beside it says what it does
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Runs after the subclass's onCreate, so its layout and back button already exist. Screens
        // without a top bar or back button are left unchanged.
        val topBar = findViewById<QMUITopBar>(R.id.top_bar) ?: return
        val back = topBar.findViewById<View>(R.id.qmui_topbar_item_left_back) ?: return
        val word = QMUIAlphaTextView(this).apply {
            text = "返回"
            gravity = Gravity.CENTER_VERTICAL
            // Tapping the word forwards to the back button, so both run the same listener.
            setOnClickListener { back.performClick() }
        }
        topBar.addLeftView(word, View.generateViewId(), topBar.generateTopBarTextButtonLayoutParams())
    }
}
