package com.ixlerel.dev6308.app609973;

/** Runs after an info task with its result available through getResult(). */
abstract class AsyncTaskCallbackRunnable implements Runnable {
    private Object result;

    /**
     * Null until setResult is called.
     */
    Object getResult() {
        return result;
    }

    void setResult(Object result) {
        this.result = result;
    }
}
