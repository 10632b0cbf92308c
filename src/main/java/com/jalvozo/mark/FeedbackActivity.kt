/*
 * Shows a feedback screen whose top-bar back button closes the activity and whose submit button
 * checks two text fields. onCreate sets the layout first, because both init methods look up views
 * inside it. Submitting only shows toasts: a tip if either field is empty, otherwise a success
 * message.
 */
package com.jalvozo.mark

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.qmuiteam.qmui.widget.QMUITopBarLayout

class FeedbackActivity: BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_feedback)
        initTopBar()
        initFeedback()
    }

    private fun initTopBar(){
        findViewById<QMUITopBarLayout>(R.id.feedback_topbar).addLeftBackImageButton().setOnClickListener {
            finish()
        }
        findViewById<QMUITopBarLayout>(R.id.feedback_topbar).setTitle(resources.getString(R.string.feedback))
    }

    private fun initFeedback(){
        findViewById<Button>(R.id.feedback_btn_submit).setOnClickListener {
            submitFeedback()
        }
    }

    private fun submitFeedback(){
        val feed = findViewById<EditText>(R.id.feedback_edit_feedback)
        // This is an exact empty-string check, so whitespace-only text passes. The early return
        // means at most one tip toast shows per tap.
        if (feed.text.toString() == ""){
            Toast.makeText(this, resources.getString(R.string.submit_tips), Toast.LENGTH_LONG).show()
            return
        }
        val qq = findViewById<EditText>(R.id.feedback_edit_qq)
        if (qq.text.toString() == ""){
            Toast.makeText(this, resources.getString(R.string.submit_tips), Toast.LENGTH_LONG).show()
            return
        }
        // This is reached only when both fields are non-empty; this method sends and stores
        // nothing.
        Toast.makeText(this, resources.getString(R.string.submit_success), Toast.LENGTH_LONG).show()
    }
}
