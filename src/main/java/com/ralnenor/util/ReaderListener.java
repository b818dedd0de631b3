package com.ralnenor.util;

/** A step that a {@link TaskQueue} runs once its delay has passed. */
public interface ReaderListener {
    void onComplete();
}
