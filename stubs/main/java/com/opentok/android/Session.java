// Stand-in for the OpenTok SDK's Session: sessions with the same session id in this process play the video server between them.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Session {

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    public interface ConnectionListener {
        void onConnectionCreated(Session session, Connection connection);

        void onConnectionDestroyed(Session session, Connection connection);
    }

    public interface SignalListener {
        void onSignalReceived(Session session, String type, String data, Connection connection);
    }

    public static class Builder {
        private final String apiKey;
        private final String sessionId;

        public Builder(Context context, String apiKey, String sessionId) {
            this.apiKey = apiKey;
            this.sessionId = sessionId;
        }

        public Session build() {
            return new Session(apiKey, sessionId);
        }
    }

    /** Connected sessions by session id; only touched on the main looper. */
    private static final Map<String, List<Session>> CONNECTED = new HashMap<>();

    private final String apiKey;
    private final String sessionId;
    private final List<Stream> streams = new ArrayList<>();
    private final List<SubscriberKit> subscribers = new ArrayList<>();
    private SessionListener sessionListener;
    private ConnectionListener connectionListener;
    private SignalListener signalListener;
    private Connection connection;

    private Session(String apiKey, String sessionId) {
        this.apiKey = apiKey;
        this.sessionId = sessionId;
    }

    /** Every operation and callback runs on the main looper, one after another. */
    static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    public void setSessionListener(SessionListener listener) {
        sessionListener = listener;
    }

    public void setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
    }

    public void setSignalListener(SignalListener listener) {
        signalListener = listener;
    }

    /** This side's connection while connected, else null. */
    public Connection getConnection() {
        return connection;
    }

    public void connect(String token) {
        post(() -> {
            if (connection != null) {
                return;
            }
            // Only emptiness is checked, so any non-empty token and API key connect; the SDK's
            // session is instead authenticated by the OpenTok server, which rejects tokens it did
            // not issue.
            if (token == null || token.isEmpty() || apiKey == null || apiKey.isEmpty()) {
                error("Invalid API key or token");
                return;
            }
            List<Session> peers = peers();
            connection = new Connection();
            // Only sessions in this process that share the session id become peers, so other
            // devices are never seen; the SDK meets other clients through the server.
            CONNECTED.computeIfAbsent(sessionId, id -> new ArrayList<>()).add(this);
            if (sessionListener != null) {
                sessionListener.onConnected(this);
            }
            for (Session peer : peers) {
                connectionCreated(peer.connection);
                for (Stream stream : peer.streams) {
                    streamReceived(stream);
                }
                peer.connectionCreated(connection);
            }
        });
    }

    public void disconnect() {
        post(() -> {
            if (connection == null) {
                return;
            }
            for (Stream stream : new ArrayList<>(streams)) {
                dropStream(stream);
            }
            subscribers.clear();
            List<Session> peers = peers();
            CONNECTED.get(sessionId).remove(this);
            if (peers.isEmpty()) {
                CONNECTED.remove(sessionId);
            }
            Connection gone = connection;
            connection = null;
            for (Session peer : peers) {
                if (peer.connectionListener != null) {
                    peer.connectionListener.onConnectionDestroyed(peer, gone);
                }
            }
            if (sessionListener != null) {
                sessionListener.onDisconnected(this);
            }
        });
    }

    public void publish(PublisherKit publisher) {
        post(() -> {
            if (connection == null) {
                publisher.error(new OpentokError("Session is not connected"));
                return;
            }
            if (publisher.stream != null) {
                return;
            }
            Stream stream = new Stream(this, connection, publisher);
            publisher.stream = stream;
            streams.add(stream);
            publisher.streamCreated(stream);
            for (Session peer : peers()) {
                peer.streamReceived(stream);
            }
        });
    }

    public void unpublish(PublisherKit publisher) {
        post(() -> {
            if (publisher.stream != null && streams.contains(publisher.stream)) {
                dropStream(publisher.stream);
            }
        });
    }

    public void subscribe(SubscriberKit subscriber) {
        post(() -> {
            Stream stream = subscriber.stream;
            if (connection == null || !stream.session.sessionId.equals(sessionId)
                    || !stream.session.streams.contains(stream)) {
                subscriber.error(new OpentokError("Stream is not available"));
                return;
            }
            subscribers.add(subscriber);
            subscriber.connected();
        });
    }

    public void unsubscribe(SubscriberKit subscriber) {
        post(() -> subscribers.remove(subscriber));
    }

    /** Reaches every connected session of this id, the sender included, with the sender's connection. */
    public void sendSignal(String type, String data) {
        post(() -> {
            if (connection == null) {
                error("Session is not connected");
                return;
            }
            for (Session session : new ArrayList<>(CONNECTED.get(sessionId))) {
                if (session.signalListener != null) {
                    session.signalListener.onSignalReceived(session, type, data, connection);
                }
            }
        });
    }

    /** No media flows through this stand-in, so there is nothing to pause or resume. */
    public void onPause() {
    }

    public void onResume() {
    }

    /** The other sessions connected under this session id. */
    private List<Session> peers() {
        List<Session> peers = new ArrayList<>(CONNECTED.getOrDefault(sessionId, new ArrayList<>()));
        peers.remove(this);
        return peers;
    }

    /** Ends one of this session's streams: its publisher, the other sessions and their subscribers hear of it. */
    private void dropStream(Stream stream) {
        streams.remove(stream);
        stream.publisher.stream = null;
        stream.publisher.streamDestroyed(stream);
        for (Session peer : peers()) {
            for (SubscriberKit subscriber : new ArrayList<>(peer.subscribers)) {
                if (subscriber.stream == stream) {
                    peer.subscribers.remove(subscriber);
                    subscriber.disconnected();
                }
            }
            if (peer.sessionListener != null) {
                peer.sessionListener.onStreamDropped(peer, stream);
            }
        }
    }

    private void streamReceived(Stream stream) {
        if (sessionListener != null) {
            sessionListener.onStreamReceived(this, stream);
        }
    }

    private void connectionCreated(Connection other) {
        if (connectionListener != null) {
            connectionListener.onConnectionCreated(this, other);
        }
    }

    private void error(String message) {
        if (sessionListener != null) {
            sessionListener.onError(this, new OpentokError(message));
        }
    }
}
