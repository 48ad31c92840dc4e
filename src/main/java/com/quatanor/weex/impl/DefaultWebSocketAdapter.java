/*
 * Implements the Weex WebSocket bridge on OkHttp. connect opens a socket asynchronously and
 * forwards open, text message, close and failure events to the page's listener. send, close and
 * destroy are queued on a static pool and act on the socket only once onOpen has stored it. Before
 * that, send reports "WebSocket is not ready", while close and destroy do nothing. Errors during
 * sends and closes go through reportError to the listener from the latest connect.
 */
package com.quatanor.weex.impl;

import android.support.annotation.Nullable;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ws.WebSocket;
import com.squareup.okhttp.ws.WebSocketCall;
import com.squareup.okhttp.ws.WebSocketListener;
import com.taobao.weex.appfram.websocket.IWebSocketAdapter;
import com.taobao.weex.appfram.websocket.WebSocketCloseCodes;

import java.io.EOFException;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okio.Buffer;
import okio.BufferedSource;

/**
 * Default WebSocketAdapter implemented by OkHttp &amp; Okio.
 */
public class DefaultWebSocketAdapter implements IWebSocketAdapter {

    /**
     * The listener from the latest connect, read by onFailure and reportError; the other callbacks
     * use the listener captured by their own connect call.
     */
    private EventListener eventListener;

    /**
     * The pool is shared by all adapters: 1 core thread, and the queue has no bound, so every send
     * and close waits its turn and runs in order.
     */
    private static ThreadPoolExecutor mThreadPool = new ThreadPoolExecutor(1,2,3, TimeUnit.SECONDS,new LinkedBlockingQueue(),new ThreadPoolExecutor.DiscardOldestPolicy());

    /**
     * Written on the OkHttp callback thread in onOpen and read on the pool thread. It stays null
     * until the handshake succeeds and is not cleared after a close.
     */
    private WebSocket ws;

    @Override
    public void connect(String url, @Nullable String protocol, final EventListener listener) {
       this.eventListener = listener;

        // Each connection gets a fresh client with 5 s connect, read and write timeouts.
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(5, TimeUnit.SECONDS);
        client.setReadTimeout(5, TimeUnit.SECONDS);
        client.setWriteTimeout(5, TimeUnit.SECONDS);

        Request request = new Request.Builder()
                .url(url)
                .build();
        WebSocketCall wsCall = WebSocketCall.create(client, request);

        wsCall.enqueue(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Request request, Response response) throws IOException {
               DefaultWebSocketAdapter.this. ws = webSocket;
               listener.onOpen();
            }

            @Override
            public void onFailure(IOException e) {
                e.printStackTrace();
                // An EOFException means the stream ended, so it is reported as a normal close with
                // the flag true, unlike onClose below, which passes false; every other failure
                // becomes an error event with the exception message.
                if(e instanceof EOFException){
                    eventListener.onClose(WebSocketCloseCodes.CLOSE_NORMAL.getCode(), WebSocketCloseCodes.CLOSE_NORMAL.name(),true);
                }else{
                    eventListener.onError(e.getMessage());
                }
            }

            @Override
            public void onMessage(BufferedSource payload, WebSocket.PayloadType type) throws IOException {
                // Only text frames reach the listener; binary payloads are closed unread.
                if(WebSocket.PayloadType.TEXT == type){
                    listener.onMessage(payload.readUtf8());
                }
                // Closing the source releases the frame whether or not it was read.
                payload.close();
            }

            @Override
            public void onPong(Buffer buffer) {

            }

            @Override
            public void onClose(int code, String reason) {
                listener.onClose(code, reason,false);
            }
        });
    }

    @Override
    public void send(final String data) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                if(ws != null){
                    try {
                        // The text is written into an Okio buffer as UTF-8; buffer() returns that
                        // same buffer, which becomes the frame body.
                        Buffer buffer = new Buffer().writeUtf8(data);
                        ws.sendMessage(WebSocket.PayloadType.TEXT, buffer.buffer());
                        buffer.flush();
                        buffer.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        reportError(e.getMessage());
                    }
                }else {
                    // The problem is reported through the listener rather than thrown, so the
                    // script sees an error event.
                    reportError("WebSocket is not ready");
                }
            }
        });
    }

    @Override
    public void close(final int code, final String reason){
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // With no socket yet, the close request is silently dropped.
                if(ws != null)
            try {
                ws.close(code, reason);
            } catch (Exception e) {
                e.printStackTrace();
                reportError(e.getMessage());
            }
            }
        });

    }

    @Override
    public void destroy() {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                if(ws != null)
                    try {
                        // Uses the going-away code with its enum name as the reason; failures here
                        // are only printed, not reported as they are in close.
                        ws.close(WebSocketCloseCodes.CLOSE_GOING_AWAY.getCode(), WebSocketCloseCodes.CLOSE_GOING_AWAY.name());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
        });

    }

    /**
     * Does nothing until connect has stored a listener.
     */
    private void reportError(String err){
        if(eventListener != null)    eventListener.onError(err);
    }
}
