/*
 * Stand-in for the BaasBox SDK's entry class: BaasBox.builder(context)...init() keeps the server's host, port and
 * app code, and starts (once per process) the HTTP server that serves the store's files at GET /file/<id>,
 * as the BaasBox server does for Picasso and VideoView. A port already taken is logged.
 */
package com.baasbox.android;

import android.content.Context;
import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class BaasBox {
    static String apiDomain;
    static int port;
    static String appCode;
    private static boolean fileServerStarted;

    /**
     * The context is ignored here, while the SDK's builder keeps it for the client it sets up.
     */
    public static Builder builder(Context context) {
        return new Builder();
    }

    public static Rest rest() {
        return new Rest();
    }

    public static class Builder {
        private String apiDomain;
        private int port;
        private String appCode;

        public Builder setApiDomain(String apiDomain) {
            this.apiDomain = apiDomain;
            return this;
        }

        public Builder setPort(int port) {
            this.port = port;
            return this;
        }

        public Builder setAppCode(String appCode) {
            this.appCode = appCode;
            return this;
        }

        public BaasBox init() {
            BaasBox.apiDomain = apiDomain;
            BaasBox.port = port;
            BaasBox.appCode = appCode;
            startFileServer(apiDomain, port);
            return new BaasBox();
        }
    }

    private static synchronized void startFileServer(String host, int port) {
        if (fileServerStarted) return;
        fileServerStarted = true;
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
            server.createContext("/file/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    String id = exchange.getRequestURI().getPath().substring("/file/".length()).trim();
                    byte[] bytes;
                    synchronized (BaasStore.class) {
                        bytes = BaasStore.fileBytes.get(id);
                    }
                    if (bytes == null || !"GET".equals(exchange.getRequestMethod())) {
                        exchange.sendResponseHeaders(404, -1);
                    } else {
                        exchange.sendResponseHeaders(200, bytes.length);
                        try (OutputStream out = exchange.getResponseBody()) {
                            out.write(bytes);
                        }
                    }
                    exchange.close();
                }
            });
            server.start();
        } catch (IOException e) {
            Log.e("BaasBox", "file server not started on " + host + ":" + port, e);
        }
    }
}
