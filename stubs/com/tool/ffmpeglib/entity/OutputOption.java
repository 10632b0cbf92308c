// Replacement of the unavailable com.tool.ffmpeglib library, whose work is done by Debian's ffmpeg/ffprobe.
package com.tool.ffmpeglib.entity;

public class OutputOption {
    public final String outPath;

    public OutputOption(String outPath) {
        this.outPath = outPath;
    }
}
