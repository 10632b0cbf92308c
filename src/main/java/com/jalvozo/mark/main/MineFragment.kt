/*
 * Inflates its layout and, once the view exists, makes the feedback text open FeedbackActivity.
 */
package com.jalvozo.mark.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.jalvozo.mark.FeedbackActivity
import com.jalvozo.mark.R

class MineFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_mine, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener is set here because the views only exist after inflation; the host activity
        // serves as the intent's context.
        view.findViewById<TextView>(R.id.tv_feedback).setOnClickListener {
            startActivity(Intent(activity, FeedbackActivity::class.java))
        }
    }
}
