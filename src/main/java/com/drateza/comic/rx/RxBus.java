package com.drateza.comic.rx;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * Process-wide event bus. Subscribers get only the events posted after they subscribe.
 */
public class RxBus {
    private static final RxBus instance = new RxBus();

    private final Subject<RxEvent, RxEvent> bus = new SerializedSubject<>(PublishSubject.<RxEvent>create());

    private RxBus() {
    }

    public static RxBus getInstance() {
        return instance;
    }

    public void post(RxEvent event) {
        bus.onNext(event);
    }

    /**
     * The events with this code.
     */
    public Observable<RxEvent> toObservable(final int code) {
        return bus.filter(event -> event.getCode() == code);
    }
}
