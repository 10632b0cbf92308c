/*
 * Shows one image decoded from the file path in the data:image_path extra, under a titled top bar
 * whose back button finishes the screen.
 */
package com.jalvozo.mark.main

import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import com.qmuiteam.qmui.widget.QMUITopBar
import com.jalvozo.mark.BaseActivity
import com.jalvozo.mark.R

class PictureResultActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_picture_result)
        val topBar = findViewById<QMUITopBar>(R.id.top_bar)
        val button = topBar.addLeftBackImageButton()
        button.setImageResource(R.drawable.back)
        button.setOnClickListener { finish() }
        topBar.setTitle("处理结果")
        // A file that cannot be decoded gives a null bitmap, leaving the image view empty.
        findViewById<ImageView>(R.id.iv_result)
            .setImageBitmap(BitmapFactory.decodeFile(intent.getStringExtra("data:image_path")))
    }
}
