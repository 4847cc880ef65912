/*
 * Checks that a webhook post goes out as a single HTTP POST with a JSON body whose content field
 * holds the message, with its inner quotes escaped. A local HttpServer records the method, the
 * Content-Type and the body of each request into a queue. The client posts once and is closed, the
 * listener is stopped, and the recorded line is compared.
 */
package com.syletia.seasons.integrations.discord;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class DiscordWebhooksTest {

    @Test
    void postsTheMessageAsJsonContent() throws Exception {
        BlockingQueue<String> bodies = new ArrayBlockingQueue<>(4);
        // Port 0 lets the system choose a free loopback port, which is read back through
        // getAddress when the URL is built.
        HttpServer listener = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        listener.createContext("/hook", exchange -> {
            bodies.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        listener.start();
        try (DiscordWebhooks webhooks = new DiscordWebhooks()) {
            webhooks.post(URI.create("http://127.0.0.1:" + listener.getAddress().getPort() + "/hook"), "Season 2 \"Frost\" begins");
        } finally {
            listener.stop(0);
        }
        // poll waits up to five seconds, so a post that never arrives fails the test with null
        // instead of hanging.
        assertEquals("POST application/json {\"content\":\"Season 2 \\\"Frost\\\" begins\"}", bodies.poll(5, TimeUnit.SECONDS));
    }
}
