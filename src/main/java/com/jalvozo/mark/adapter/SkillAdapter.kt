/*
 * Binds each Skill to a row of skill_view_layout, showing its time and title as text and its cover
 * image through Glide; tapping a row opens WebPage with that skill's title and link.
 */
package com.jalvozo.mark.adapter

import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jalvozo.mark.R
import com.jalvozo.mark.WebPage
import com.jalvozo.mark.model.Skill

class SkillAdapter(data: MutableList<Skill>) :
    BaseQuickAdapter<Skill, BaseViewHolder>(R.layout.skill_view_layout, data) {
    override fun convert(holder: BaseViewHolder, item: Skill) {
        // The extra keys data:title and data:link must match what WebPage reads; HomeFragment's
        // banner sends the same pair of keys.
        holder.itemView.setOnClickListener {
            context.startActivity(Intent(context, WebPage::class.java).apply {
                putExtra("data:title", item.title)
                putExtra("data:link", item.link)
            })
        }
        holder.getView<TextView>(R.id.time).text = item.time
        holder.getView<TextView>(R.id.title).text = item.title
        Glide.with(context).load(item.cover).into(holder.getView<ImageView>(R.id.cover))
    }
}
