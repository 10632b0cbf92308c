// Replacement of the unavailable com.tool.ffmpeglib library, whose work is done by Debian's ffmpeg/ffprobe.
package com.tool.ffmpeglib.entity;

public class LogMessage {
    public final long executionId;
    public final String level, text;

    public LogMessage(long executionId, String level, String text) {
        this.executionId = executionId;
        this.level = level;
        this.text = text;
    }

    @Override
    public String toString() {
        return "LogMessage{executionId=" + executionId + ", level=" + level + ", text='" + text + "'}";
    }
}
