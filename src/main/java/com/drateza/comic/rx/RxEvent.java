package com.drateza.comic.rx;

/**
 * An event on RxBus: a code saying what happened and an optional content.
 */
public class RxEvent {
    private int code;
    private Object content;

    public RxEvent(int code) {
        this.code = code;
    }

    public RxEvent(int code, Object content) {
        this.code = code;
        this.content = content;
    }

    public int getCode() {
        return code;
    }

    public Object getContent() {
        return content;
    }
}
