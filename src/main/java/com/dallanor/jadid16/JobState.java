package com.dallanor.jadid16;

// State of a PlaylistFile or PlaylistExpander job.
public enum JobState { PENDING, RUNNING, DONE, FAILED, CANCELLED }
