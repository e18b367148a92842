package com.dallanor.jadid16;

/**
 * The state that PlaylistFile and PlaylistExpander share. Volatile because the main thread
 * cancels while the worker thread runs the job.
 */
public abstract class PlaylistJob {
    public volatile JobState state = JobState.PENDING;

    public boolean isPending() { return state == JobState.PENDING; }
    public boolean isRunning() { return state == JobState.RUNNING; }
    public boolean isCancelled() { return state == JobState.CANCELLED; }
    public boolean isFailed() { return state == JobState.FAILED; }
}
