// Replacement of the unavailable com.tool.ffmpeglib library, whose work is done by Debian's ffmpeg/ffprobe.
package com.tool.ffmpeglib;

import android.os.Handler;
import android.os.Looper;

import com.tool.ffmpeglib.callback.ExecuteCallback;
import com.tool.ffmpeglib.entity.AVDraw;
import com.tool.ffmpeglib.entity.AVVideo;
import com.tool.ffmpeglib.entity.LogMessage;
import com.tool.ffmpeglib.entity.OutputOption;
import com.tool.ffmpeglib.entity.VideoInfo;
import com.tool.ffmpeglib.util.VideoUitls;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AVEditor {
    public enum PTS { VIDEO, AUDIO, ALL }

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final AtomicLong IDS = new AtomicLong();
    private static final Pattern LEVEL = Pattern.compile("\\[(\\w+)\\] ");

    public static void exec(AVVideo video, OutputOption option, ExecuteCallback cb) {
        EXECUTOR.execute(() -> {
            List<String> args = new ArrayList<>();
            long[] clip = video.clipRange;
            if (clip != null) Collections.addAll(args, "-ss", clip[0] + "ms", "-to", clip[1] + "ms");
            Collections.addAll(args, "-i", video.path);
            StringBuilder f = new StringBuilder();
            String v = "[0:v]";
            for (int i = 0; i < video.draws.size(); i++) {
                AVDraw d = video.draws.get(i);
                Collections.addAll(args, "-i", d.picturePath);
                f.append(String.format(Locale.US, "[%d:v]scale=%d:%d[d%d];%s[d%d]overlay=%d:%d[v%d];",
                        i + 1, Math.round(d.width), Math.round(d.height), i, v, i, d.x, d.y, i));
                v = "[v" + i + "]";
            }
            float[] c = video.cropRect;
            f.append(v).append(c == null ? "null" : String.format(Locale.US, "crop=%d:%d:%d:%d",
                    even(c[0]), even(c[1]), even(c[2]), even(c[3]))).append("[v]");
            Collections.addAll(args, "-filter_complex", f.toString(), "-map", "[v]", "-map", "0:a?");
            ffmpeg(cb, clip != null ? clip[1] - clip[0] : duration(video.path), option.outPath, args);
        });
    }

    public static void delogo(String in, String out, float x, float y, float w, float h, ExecuteCallback cb) {
        EXECUTOR.execute(() -> ffmpeg(cb, duration(in), out, Arrays.asList("-i", in, "-vf", String.format(Locale.US,
                "delogo=x=%d:y=%d:w=%d:h=%d", Math.round(x), Math.round(y), Math.round(w), Math.round(h)))));
    }

    public static void reverse(String in, String out, boolean video, boolean audio, ExecuteCallback cb) {
        EXECUTOR.execute(() -> {
            List<String> args = new ArrayList<>(Arrays.asList("-i", in));
            if (video) Collections.addAll(args, "-vf", "reverse");
            if (audio) Collections.addAll(args, "-af", "areverse");
            ffmpeg(cb, duration(in), out, args);
        });
    }

    public static void changePTS(String in, String out, float speed, PTS pts, ExecuteCallback cb) {
        EXECUTOR.execute(() -> {
            List<String> args = new ArrayList<>(Arrays.asList("-i", in));
            if (pts != PTS.AUDIO) Collections.addAll(args, "-vf", "setpts=PTS/" + speed + ",fps=source_fps*" + speed);
            if (pts != PTS.VIDEO) Collections.addAll(args, "-af", "atempo=" + speed);
            ffmpeg(cb, (long) (duration(in) / (pts == PTS.AUDIO ? 1 : speed)), out, args);
        });
    }

    public static void merge(List<String> inputs, String out, ExecuteCallback cb) {
        EXECUTOR.execute(() -> {
            VideoInfo first = VideoUitls.getVideoInfo(inputs.get(0));
            String fps = probe(inputs.get(0), "v:0", "avg_frame_rate");
            List<String> args = new ArrayList<>();
            StringBuilder f = new StringBuilder(), videos = new StringBuilder(), both = new StringBuilder();
            boolean audio = true;
            long ms = 0;
            for (int i = 0; i < inputs.size(); i++) {
                String in = inputs.get(i);
                Collections.addAll(args, "-i", in);
                ms += duration(in);
                audio &= probe(in, "a", "index") != null;
                f.append(String.format(Locale.US, "[%d:v]scale=%d:%d,setsar=1,fps=%s[v%d];",
                        i, first.getVideoWidth(), first.getVideoHeight(), fps, i));
                videos.append("[v").append(i).append(']');
                both.append("[v").append(i).append("][").append(i).append(":a]");
            }
            f.append(audio ? both : videos).append("concat=n=").append(inputs.size())
                    .append(audio ? ":v=1:a=1[v][a]" : ":v=1:a=0[v]");
            Collections.addAll(args, "-filter_complex", f.toString(), "-map", "[v]");
            if (audio) Collections.addAll(args, "-map", "[a]");
            ffmpeg(cb, ms, out, args);
        });
    }

    private static int even(float f) {
        return Math.round(f / 2) * 2;
    }

    private static long duration(String path) {
        return VideoUitls.getVideoInfo(path).getDuration();
    }

    private static String probe(String path, String streams, String entry) {
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "quiet", "-select_streams", streams,
                    "-show_entries", "stream=" + entry, "-of", "csv=p=0", path).start();
            return new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        } catch (Exception e) {
            return null;
        }
    }

    private static void ffmpeg(ExecuteCallback cb, long ms, String out, List<String> args) {
        Handler main = new Handler(Looper.getMainLooper());
        long id = IDS.incrementAndGet();
        main.post(() -> cb.onStart(id));
        new File(out).getAbsoluteFile().getParentFile().mkdirs();
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-hide_banner", "-y", "-nostats",
                "-loglevel", "level+info", "-progress", "pipe:1"));
        cmd.addAll(args);
        cmd.add(out);
        StringBuilder error = new StringBuilder();
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            for (String l; (l = r.readLine()) != null; ) {
                if (l.startsWith("[")) {
                    Matcher m = LEVEL.matcher(l);
                    boolean found = m.find();
                    LogMessage message = new LogMessage(id, found ? m.group(1) : "info", found ? l.substring(m.end()) : l);
                    if (message.level.matches("error|fatal|panic")) error.append(message.text).append('\n');
                    main.post(() -> cb.onFFmpegExecutionMessage(message));
                } else if (l.equals("progress=end") || ms > 0 && l.matches("out_time_us=\\d+")) {
                    float percent = l.startsWith("progress") ? 100 : Math.min(100, Long.parseLong(l.substring(12)) / (ms * 10f));
                    main.post(() -> cb.onProgress(percent));
                }
            }
            int rc = p.waitFor();
            String message = error.length() > 0 ? error.toString().trim() : "ffmpeg exited with code " + rc;
            main.post(() -> {
                if (rc == 0) cb.onSuccess(id);
                else cb.onFailure(id, message);
            });
        } catch (Exception e) {
            main.post(() -> cb.onFailure(id, e.toString()));
        }
    }
}
