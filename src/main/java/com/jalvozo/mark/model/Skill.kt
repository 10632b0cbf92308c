/*
 * Describes one tutorial entry with a title, a web address, a display date string and a cover
 * drawable id, and seeds a package-level mutable list with six such entries that all share one
 * cover.
 */
package com.jalvozo.mark.model

import com.jalvozo.mark.R

data class Skill(val title: String, val link: String, val time: String, val cover: Int)

val skillData: MutableList<Skill> = mutableListOf(
    Skill("如何给视频添加文字水印", "https://notes.example/fx/text-watermark", "2021-05-12", R.drawable.cover),
    Skill("如何给视频添加图片水印", "https://notes.example/fx/image-watermark", "2021-05-10", R.drawable.cover),
    Skill("如何去除视频中的水印", "https://notes.example/fx/remove-watermark", "2021-05-08", R.drawable.cover),
    Skill("如何剪辑视频片段", "https://notes.example/fx/clip-video", "2021-05-06", R.drawable.cover),
    Skill("如何把多个视频合并成一个", "https://notes.example/fx/merge-videos", "2021-05-03", R.drawable.cover),
    Skill("如何制作视频倒放和变速效果", "https://notes.example/fx/reverse-speed", "2021-04-28", R.drawable.cover)
)
