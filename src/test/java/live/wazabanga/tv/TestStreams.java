package live.wazabanga.tv;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Streams served on 127.0.0.1: a live HLS playlist under /live, transport stream bytes under /media,
 * 404 under /gone, no answer under /stall.
 */
final class TestStreams implements AutoCloseable {
    private final HttpServer server;
    private final CountDownLatch closed = new CountDownLatch(1);

    TestStreams() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/live", exchange -> answer(exchange, 200,
                "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\nsegment0.ts\n"));
        server.createContext("/media", exchange -> answer(exchange, 200, "G@\u0000\u0010"));
        server.createContext("/gone", exchange -> answer(exchange, 404, "gone"));
        server.createContext("/stall", exchange -> {
            try {
                closed.await();
            } catch (InterruptedException ignored) {
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        closed.countDown();
        server.stop(0);
    }

    /** Runs what is due, waits until a background loader posts to the main looper, runs that. */
    static void awaitPost() {
        ShadowPausedLooper main = Shadow.extract(Looper.getMainLooper());
        main.idle();
        main.poll(10_000);
        main.idle();
    }

    /** Runs the main looper and the loaders' posts to it until done holds. */
    static void awaitMain(BooleanSupplier done) {
        ShadowPausedLooper main = Shadow.extract(Looper.getMainLooper());
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            main.idle();
            if (!done.getAsBoolean()) main.poll(100);
        }
        assertTrue(done.getAsBoolean());
    }
}
