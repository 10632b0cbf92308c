// Replacement of the unavailable com.tool.ffmpeglib library, whose work is done by Debian's ffmpeg/ffprobe.
package com.tool.ffmpeglib.entity;

public class AVDraw {
    public final String picturePath;
    public final int x, y;
    public final float width, height;
    public final boolean animation;

    public AVDraw(String picturePath, int x, int y, float width, float height, boolean animation) {
        this.picturePath = picturePath;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.animation = animation;
    }
}
