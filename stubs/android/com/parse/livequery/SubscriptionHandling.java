/*
 * Stand-in for the ParseLiveQuery client library (not served): the handlers of one subscription,
 * called on the main thread.
 */
package com.parse.livequery;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library, this class has no handleError. LEAVE and DELETE are declared, but the client
 * here never delivers them.
 */
public class SubscriptionHandling<T extends ParseObject> {

    public enum Event {CREATE, ENTER, UPDATE, LEAVE, DELETE}

    public interface HandleEventsCallback<T extends ParseObject> {
        void onEvents(ParseQuery<T> query, Event event, T object);
    }

    public interface HandleSubscribeCallback<T extends ParseObject> {
        void onSubscribe(ParseQuery<T> query);
    }

    public interface HandleUnsubscribeCallback<T extends ParseObject> {
        void onUnsubscribe(ParseQuery<T> query);
    }

    final ParseQuery<T> query;
    final int requestId;
    private final List<HandleEventsCallback<T>> events = new ArrayList<>();
    private final List<HandleSubscribeCallback<T>> subscribes = new ArrayList<>();
    private final List<HandleUnsubscribeCallback<T>> unsubscribes = new ArrayList<>();

    SubscriptionHandling(ParseQuery<T> query, int requestId) {
        this.query = query;
        this.requestId = requestId;
    }

    public SubscriptionHandling<T> handleEvents(HandleEventsCallback<T> callback) {
        events.add(callback);
        return this;
    }

    public SubscriptionHandling<T> handleSubscribe(HandleSubscribeCallback<T> callback) {
        subscribes.add(callback);
        return this;
    }

    public SubscriptionHandling<T> handleUnsubscribe(HandleUnsubscribeCallback<T> callback) {
        unsubscribes.add(callback);
        return this;
    }

    void didEvent(Event event, T object) {
        for (HandleEventsCallback<T> callback : events) callback.onEvents(query, event, object);
    }

    void didSubscribe() {
        for (HandleSubscribeCallback<T> callback : subscribes) callback.onSubscribe(query);
    }

    void didUnsubscribe() {
        for (HandleUnsubscribeCallback<T> callback : unsubscribes) callback.onUnsubscribe(query);
    }
}
