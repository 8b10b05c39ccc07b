// Stand-in for FFmpegKit (com.arthenica.ffmpegkit.SessionState), written from the callers.
package com.arthenica.ffmpegkit;

public enum SessionState { CREATED, RUNNING, FAILED, COMPLETED }
