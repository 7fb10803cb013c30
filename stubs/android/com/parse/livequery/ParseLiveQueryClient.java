/*
 * Stand-in for the ParseLiveQuery client library (not served here): a small client of
 * parse-server's LiveQuery websocket over the OkHttp that Parse brings. It connects with the
 * current session token, subscribes a query's class and constraints, and hands create, enter and
 * update events to the subscription's handlers as ParseObjects. Everything it reports runs on the
 * main thread.
 */
package com.parse.livequery;

import android.os.Handler;
import android.os.Looper;

import com.parse.LiveQueryBridge;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class ParseLiveQueryClient {

    public static class Factory {
        public static ParseLiveQueryClient getClient() {
            return new ParseLiveQueryClient();
        }
    }

    private final OkHttpClient httpClient = new OkHttpClient();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<ParseLiveQueryClientCallbacks> listeners = new ArrayList<>();
    private final List<SubscriptionHandling<? extends ParseObject>> subscriptions = new ArrayList<>();
    private WebSocket socket;
    private boolean connected;
    private int nextRequestId = 1;

    public void registerListener(ParseLiveQueryClientCallbacks listener) {
        listeners.add(listener);
    }

    public synchronized <T extends ParseObject> SubscriptionHandling<T> subscribe(ParseQuery<T> query) {
        SubscriptionHandling<T> handling = new SubscriptionHandling<>(query, nextRequestId++);
        subscriptions.add(handling);
        if (connected) {
            sendSubscribe(handling);
        } else if (socket == null) {
            open();
        }
        return handling;
    }

    public synchronized <T extends ParseObject> void unsubscribe(ParseQuery<T> query) {
        for (SubscriptionHandling<? extends ParseObject> handling : new ArrayList<>(subscriptions)) {
            if (handling.query == query) {
                if (connected) {
                    send(op("unsubscribe", "requestId", handling.requestId));
                } else {
                    subscriptions.remove(handling);
                }
            }
        }
    }

    public synchronized void reconnect() {
        close();
        open();
    }

    public synchronized void disconnect() {
        close();
    }

    private void close() {
        if (socket != null) {
            socket.close(1000, null);
        }
        socket = null;
        connected = false;
    }

    private void open() {
        String url = LiveQueryBridge.serverUrl().replaceFirst("^http", "ws");
        socket = httpClient.newWebSocket(new Request.Builder().url(url).build(), new Listener());
    }

    private void sendSubscribe(SubscriptionHandling<? extends ParseObject> handling) {
        try {
            JSONObject query = new JSONObject()
                    .put("className", handling.query.getClassName())
                    .put("where", LiveQueryBridge.where(handling.query));
            send(op("subscribe", "requestId", handling.requestId, "query", query,
                    "sessionToken", LiveQueryBridge.sessionToken()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject op(String op, Object... fields) {
        try {
            JSONObject message = new JSONObject().put("op", op);
            for (int i = 0; i < fields.length; i += 2) {
                message.put((String) fields[i], fields[i + 1]);
            }
            return message;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void send(JSONObject message) {
        if (socket != null) {
            socket.send(message.toString());
        }
    }

    private synchronized SubscriptionHandling<ParseObject> find(int requestId) {
        for (SubscriptionHandling<? extends ParseObject> handling : subscriptions) {
            if (handling.requestId == requestId) {
                @SuppressWarnings("unchecked")
                SubscriptionHandling<ParseObject> found = (SubscriptionHandling<ParseObject>) handling;
                return found;
            }
        }
        return null;
    }

    private synchronized void onMessage(WebSocket from, JSONObject message) {
        if (from != socket) {
            return;
        }
        String op = message.optString("op");
        final SubscriptionHandling<ParseObject> handling = find(message.optInt("requestId", -1));
        switch (op) {
            case "connected":
                connected = true;
                for (SubscriptionHandling<? extends ParseObject> pending : subscriptions) {
                    sendSubscribe(pending);
                }
                main.post(() -> {
                    for (ParseLiveQueryClientCallbacks listener : listeners) {
                        listener.onLiveQueryClientConnected(this);
                    }
                });
                break;
            case "subscribed":
                if (handling != null) main.post(handling::didSubscribe);
                break;
            case "unsubscribed":
                if (handling != null) {
                    subscriptions.remove(handling);
                    main.post(handling::didUnsubscribe);
                }
                break;
            // Only create, enter and update reach a subscription's handlers. Leave and delete
            // messages fall through to default and are dropped, whereas the library reports them
            // as LEAVE and DELETE events.
            case "create":
            case "enter":
            case "update":
                if (handling != null) {
                    final SubscriptionHandling.Event event = SubscriptionHandling.Event.valueOf(op.toUpperCase());
                    final ParseObject object = LiveQueryBridge.object(message.optJSONObject("object"));
                    main.post(() -> handling.didEvent(event, object));
                }
                break;
            // The error goes only to the client's listeners. The library also passes an error that
            // carries a requestId to that subscription's error handlers.
            case "error":
                final LiveQueryException error = new LiveQueryException(message.optString("error"), message.optInt("code"));
                main.post(() -> {
                    for (ParseLiveQueryClientCallbacks listener : listeners) {
                        listener.onLiveQueryError(this, error);
                    }
                });
                break;
            default:
                break;
        }
    }

    private synchronized void onLost(WebSocket from, final Throwable failure) {
        if (from != socket) {
            return;
        }
        socket = null;
        connected = false;
        main.post(() -> {
            for (ParseLiveQueryClientCallbacks listener : listeners) {
                if (failure != null) listener.onSocketError(this, failure);
                listener.onLiveQueryClientDisconnected(this, false);
            }
        });
    }

    private class Listener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            webSocket.send(op("connect", "applicationId", LiveQueryBridge.applicationId(),
                    "sessionToken", LiveQueryBridge.sessionToken()).toString());
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                ParseLiveQueryClient.this.onMessage(webSocket, new JSONObject(text));
            } catch (JSONException e) {
                onLost(webSocket, e);
            }
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            onLost(webSocket, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            onLost(webSocket, t);
        }
    }
}
