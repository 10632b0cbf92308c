/*
 * Holds the intent extra key under which ClipActivity reads its selected VideoEntity list.
 */
package com.jalvozo.mark

class VideoListsActivity : BaseActivity() {
    companion object {
        const val VIDEO_ENTITY = "video_entity"
    }
}
