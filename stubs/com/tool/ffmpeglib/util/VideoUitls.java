// Replacement of the unavailable com.tool.ffmpeglib library, whose work is done by Debian's ffmpeg/ffprobe.
package com.tool.ffmpeglib.util;

import com.tool.ffmpeglib.entity.VideoInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Locale;

public class VideoUitls {
    public static VideoInfo getVideoInfo(String path) {
        long[] v = new long[3];
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "quiet", "-select_streams", "v:0",
                    "-show_entries", "stream=width,height:format=duration", "-of", "default=nw=1", path).start();
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            for (String l; (l = r.readLine()) != null; ) {
                if (l.startsWith("width=")) v[1] = Long.parseLong(l.substring(6));
                else if (l.startsWith("height=")) v[2] = Long.parseLong(l.substring(7));
                else if (l.startsWith("duration=")) v[0] = (long) (Double.parseDouble(l.substring(9)) * 1000);
            }
        } catch (Exception ignored) {
        }
        return new VideoInfo(v[0], (int) v[1], (int) v[2]);
    }

    public static String getSize(long bytes) {
        if (bytes >= 1 << 30) return String.format(Locale.US, "%.1fGB", bytes / 1073741824f);
        if (bytes >= 1 << 20) return String.format(Locale.US, "%.1fMB", bytes / 1048576f);
        if (bytes >= 1024) return bytes / 1024 + "KB";
        return bytes + "B";
    }
}
