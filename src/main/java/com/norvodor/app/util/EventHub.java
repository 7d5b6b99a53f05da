/*
 * Acts as a process-wide event relay. One shared instance holds three publish subjects: one for
 * FCMBus events, one for GameTimeTic ticks and one for plain integers. Each send method pushes a
 * value into its subject, and each observe method hands that same subject back to callers, so a
 * subscriber receives only values sent after it subscribed.
 */
package com.norvodor.app.util;

import com.norvodor.app.model.FCMBus;
import com.norvodor.app.model.GameTimeTic;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;

public class EventHub {
    private static final EventHub INSTANCE = new EventHub();

    public static EventHub getInstance() {
        return INSTANCE;
    }

    /**
     * Wrapping in SerializedSubject lets the send methods be called from several threads at once
     * without their onNext calls overlapping.
     */
    private final SerializedSubject<FCMBus, FCMBus> busSubject = new SerializedSubject<>(PublishSubject.<FCMBus>create());
    private final SerializedSubject<GameTimeTic, GameTimeTic> ticSubject = new SerializedSubject<>(PublishSubject.<GameTimeTic>create());
    private final SerializedSubject<Integer, Integer> numberSubject = new SerializedSubject<>(PublishSubject.<Integer>create());

    public void sendBus(FCMBus event) {
        busSubject.onNext(event);
    }

    public void sendTic(GameTimeTic tic) {
        ticSubject.onNext(tic);
    }

    public void sendNumber(int number) {
        numberSubject.onNext(number);
    }

    public Observable<FCMBus> observeBus() {
        busSubject.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        return busSubject;
    }

    public Observable<GameTimeTic> observeTic() {
        ticSubject.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        return ticSubject;
    }

    public Observable<Integer> observeNumber() {
        numberSubject.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        return numberSubject;
    }
}
