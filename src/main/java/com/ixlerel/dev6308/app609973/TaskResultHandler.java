package com.ixlerel.dev6308.app609973;

/** Receives an info task's stream status; null or StreamInfo.empty() when there is none. */
interface TaskResultHandler {
    /**
     * Implementations must treat both null and StreamInfo.empty() as no status.
     */
    void onTaskResult(StreamInfo result);
}
