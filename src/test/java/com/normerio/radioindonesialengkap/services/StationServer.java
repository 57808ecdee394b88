/*
 * Serves fixed responses through the JDK's built-in HTTP server on a free local port, logging
 * every requested path in arrival order. Requests run on a cached thread pool, so the endless WAV
 * stream holding one thread does not block the requests that follow. Tests build URLs from the
 * bound port and read the log; close stops the server at once, which ends a streaming loop through
 * its IOException.
 */
package com.normerio.radioindonesialengkap.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * A station on 127.0.0.1: /station.wav (a generated 8 kHz 16-bit mono WAV stream), /live.m3u8
 * (whose segment is missing), /image.png (the launcher icon); any other path is 404.
 */
public class StationServer {
    /**
     * Copy-on-write because handler threads add to the list while the test thread reads it.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public StationServer() throws IOException {
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void close() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        if (path.equals("/station.wav")) {
            stream(exchange);
            return;
        }
        byte[] body = null;
        if (path.equals("/live.m3u8")) {
            body = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\nsegment.ts\n#EXT-X-ENDLIST\n".getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/image.png")) {
            // The path is relative to the working directory, so tests must run from the module
            // root.
            body = Files.readAllBytes(Paths.get("src/main/res/mipmap/ic_launcher.png"));
        }
        // For 404 a length of -1 sends no body; for 200 the exact length is declared.
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    /** A live WAV stream with no end, like a radio's: a 440 Hz tone, half a second each 100 ms. */
    private static void stream(HttpExchange exchange) {
        // 44 header bytes plus 8000 data bytes: 4000 samples of 16 bits, which is half a second at
        // 8000 samples per second.
        ByteBuffer wav = ByteBuffer.allocate(44 + 8000).order(ByteOrder.LITTLE_ENDIAN);
        // Both size fields are written as -1, so no total length is declared for a stream with no
        // end.
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        // A 16-byte fmt chunk follows: format 1, one channel, 8000 Hz, 16000 bytes per second
        // (8000 × 2), block align 2, 16 bits.
        wav.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        for (int i = 0; i < 4000; i++) {
            // An amplitude of 8000 fits in a short; 440 × 4000 / 8000 = 220 whole cycles, so the
            // repeated buffer joins without a jump.
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        }
        try (OutputStream out = exchange.getResponseBody()) {
            // A length of 0 selects chunked transfer, so the body can go on with no declared size.
            exchange.sendResponseHeaders(200, 0);
            out.write(wav.array());
            while (true) {
                // Later writes skip the 44-byte header and repeat only the samples.
                out.write(wav.array(), 44, 8000);
                out.flush();
                // That is five times real time, so the player's buffer fills quickly.
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException hungUp) {
            // The player, or the end of the test, closed the connection.
        }
    }
}
