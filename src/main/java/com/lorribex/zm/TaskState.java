/*
 * DONE, FAILED and CANCELLED end a task; finish never replaces CANCELLED.
 */
package com.lorribex.zm;

/**
 * State of a PlaylistFile or PlaylistExpander. The playlist managers set CANCELLED from the main
 * thread while the task runs on the worker thread.
 */
public enum TaskState {
    PENDING,
    RUNNING,
    DONE,
    FAILED,
    CANCELLED
}
