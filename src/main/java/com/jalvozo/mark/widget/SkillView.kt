/*
 * Inflates a card layout into itself and, once given a skill, fills in its title and time and has
 * Glide load its cover image. A tap on the card then opens WebPage, passing the skill's title and
 * link as extras.
 */
package com.jalvozo.mark.widget

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.jalvozo.mark.R
import com.jalvozo.mark.WebPage
import com.jalvozo.mark.model.Skill

class SkillView(context: Context) : FrameLayout(context) {

    init {
        LayoutInflater.from(context).inflate(R.layout.skill_view_layout, this)
    }

    fun setData(skill: Skill) {
        findViewById<TextView>(R.id.title).text = skill.title
        findViewById<TextView>(R.id.time).text = skill.time
        Glide.with(context).load(skill.cover).into(findViewById<ImageView>(R.id.cover))
        // Each setData call replaces the click listener, so a reused card opens the last skill it
        // was given.
        setOnClickListener {
            context.startActivity(Intent(context, WebPage::class.java).apply {
                putExtra("data:title", skill.title)
                putExtra("data:link", skill.link)
            })
        }
    }
}
