// Replacement of the unavailable com.tool.ffmpeglib library, whose work is done by Debian's ffmpeg/ffprobe.
package com.tool.ffmpeglib.entity;

import java.util.ArrayList;
import java.util.List;

public class AVVideo {
    public final String path;
    public final List<AVDraw> draws = new ArrayList<>();
    public float[] cropRect;
    public long[] clipRange;

    public AVVideo(String path) {
        this.path = path;
    }

    public void addDraw(AVDraw draw) {
        draws.add(draw);
    }

    public void crop(float w, float h, float x, float y) {
        cropRect = new float[]{w, h, x, y};
    }

    public void clip(long startMs, long endMs) {
        clipRange = new long[]{startMs, endMs};
    }
}
