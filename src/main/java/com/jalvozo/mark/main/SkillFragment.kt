/*
 * Inflates a layout holding one RecyclerView and, once the view exists, fills it with the fixed
 * skillData entries in a vertical list.
 */
package com.jalvozo.mark.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvozo.mark.R
import com.jalvozo.mark.adapter.SkillAdapter
import com.jalvozo.mark.model.skillData

class SkillFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_skill, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val rv = view.findViewById<RecyclerView>(R.id.rv_skill)
        rv.layoutManager = LinearLayoutManager(context)
        // The layout manager is set before the adapter so the RecyclerView can lay out rows as
        // soon as data arrives.
        rv.adapter = SkillAdapter(skillData)
    }
}
