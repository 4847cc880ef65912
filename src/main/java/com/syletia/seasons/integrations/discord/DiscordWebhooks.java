/*
 * Posts announcements to Discord webhooks: each message is sent as JSON with a content field, off the
 * server thread, in the order posted. close lets queued posts finish.
 */
package com.syletia.seasons.integrations.discord;

import com.syletia.seasons.core.announce.Webhooks;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.lib.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/** The webhook port over Discord's webhook API, with java.net.http. */
public final class DiscordWebhooks implements Webhooks {

    private static final Logger LOG = SeasonsLog.get();

    private final ExecutorService sender =
            Executors.newSingleThreadExecutor(Thread.ofPlatform().name("seasons-discord").daemon(true).factory());
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    @Override
    public void post(URI webhook, String content) {
        JsonObject body = new JsonObject();
        body.addProperty("content", content);
        HttpRequest request = HttpRequest.newBuilder(webhook)
                .timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        sender.execute(() -> {
            try {
                int status = http.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
                if (status >= 300) LOG.warn("Discord answered {} to a webhook post", status);
            } catch (java.io.IOException e) {
                LOG.warn("Can't post to Discord: {}", e.toString());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    @Override
    public void close() {
        sender.shutdown();
        try {
            sender.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
