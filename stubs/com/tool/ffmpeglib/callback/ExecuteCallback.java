// Replacement of the unavailable com.tool.ffmpeglib library, whose work is done by Debian's ffmpeg/ffprobe.
package com.tool.ffmpeglib.callback;

import com.tool.ffmpeglib.entity.LogMessage;

public interface ExecuteCallback {
    void onStart(Long executionId);

    void onProgress(float progress);

    void onSuccess(long executionId);

    void onFailure(long executionId, String error);

    void onCancel(long executionId);

    void onFFmpegExecutionMessage(LogMessage message);
}
