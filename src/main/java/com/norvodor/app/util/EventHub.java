package com.norvodor.app.util;

import com.norvodor.app.model.FCMBus;
import com.norvodor.app.model.GameTimeTic;

import f.h.b_2;

public class EventHub {
    private final b_2 busSubject = new b_2<>(f.h.a_2.b());
    private final b_2 ticSubject = new b_2<>(f.h.a_2.b());
    private final b_2 numberSubject = new b_2<>(f.h.a_2.b());

    /**
     * Each send goes to all current subscribers of that subject.
     */
    public void sendBus(FCMBus event) {
        busSubject.a(event);
    }

    public void sendTic(GameTimeTic tic) {
        ticSubject.a(tic);
    }

    public void sendNumber(int number) {
        numberSubject.a(number);
    }

    public f.a_2<FCMBus> observeBus() {
        // The scheduler calls are made on the subject each time and their results are not kept;
        // the subject itself is returned.
        busSubject.b(f.g.a_2.a()).a(f.a.b.a_2.a());
        return busSubject;
    }

    public f.a_2<GameTimeTic> observeTic() {
        ticSubject.b(f.g.a_2.a()).a(f.a.b.a_2.a());
        return ticSubject;
    }

    public f.a_2<Integer> observeNumber() {
        numberSubject.b(f.g.a_2.a()).a(f.a.b.a_2.a());
        return numberSubject;
    }
}
