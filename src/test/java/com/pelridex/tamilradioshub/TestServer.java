/*
 * Serves fixed HTTP responses on the loopback interface at a port the system picks, with base
 * built from the port actually bound. The playlist bodies embed base, so their entries point back
 * at this same server. Each path is registered once in the constructor, the server starts at its
 * end, and stop shuts it down without waiting. All handlers answer through send with status 200
 * and a fixed length.
 */
package com.pelridex.tamilradioshub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A local HTTP server for the tests: station playlists, an ICY stream, a stream without metadata,
 * an audio file (also one answered late) and an HTML page. Other paths answer 404.
 */
final class TestServer {
    static final String ARTIST = "Ilaiyaraaja";
    static final String TITLE = "Raja Raja Chozhan";
    /**
     * 40000 zero bytes served as the audio file.
     */
    static final byte[] AUDIO = new byte[40000];

    private final HttpServer server;
    final String base;

    TestServer() throws IOException {
        // Port 0 lets the system choose a free port; backlog 0 selects the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The single entry points at /stream, the URL ScreensTest expects to be played.
        text("/station.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Station\n" + base + "/stream\n");
        text("/plain.pls", "audio/x-scpls", "[playlist]\nFile1=" + base + "/plain\nNumberOfEntries=1\n");
        text("/rtsp.m3u", "audio/x-mpegurl", "rtsp://127.0.0.1/live\n");
        text("/page", "text/html", "<html></html>");
        server.createContext("/stream", exchange -> {
            // ICY metadata is added only when the client sends "Icy-MetaData: 1"; otherwise the
            // body is the same size but all zero.
            boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
            byte[] meta = ("StreamTitle='" + ARTIST + " - " + TITLE + "';").getBytes(StandardCharsets.UTF_8);
            // Layout: 16 audio bytes, one length byte, the metadata padded to whole 16-byte
            // blocks, then 64 more bytes. The title string is 45 bytes, which gives (45 + 15) / 16
            // = 3 blocks of 48 bytes and a body of 16 + 1 + 48 + 64 = 129 bytes.
            byte[] body = new byte[16 + 1 + 16 * ((meta.length + 15) / 16) + 64];
            if (icy) {
                // An icy-metaint of 16 tells the client that a metadata block follows every 16
                // audio bytes; only the first block carries a title.
                exchange.getResponseHeaders().add("icy-metaint", "16");
                body[16] = (byte) ((meta.length + 15) / 16);
                System.arraycopy(meta, 0, body, 17, meta.length);
            }
            send(exchange, "audio/mpeg", body);
        });
        server.createContext("/plain", exchange -> send(exchange, "audio/mpeg", new byte[256]));
        server.createContext("/file.mp3", exchange -> send(exchange, "audio/mpeg", AUDIO));
        server.createContext("/slow.mp3", exchange -> {
            try {
                // Answers 500 ms late; on interrupt it restores the flag and still sends the
                // audio.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            send(exchange, "audio/mpeg", AUDIO);
        });
        server.start();
    }

    private void text(String path, String type, String text) {
        server.createContext(path, exchange -> send(exchange, type, text.getBytes(StandardCharsets.UTF_8)));
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        // Passing the body length gives a fixed-length response rather than a chunked one.
        exchange.sendResponseHeaders(200, body.length);
        // Closing the response body ends the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    void stop() {
        server.stop(0);
    }
}
