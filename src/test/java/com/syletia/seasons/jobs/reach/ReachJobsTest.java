/*
 * Checks the plug-in's outward integrations through the console of a StandIn server started with
 * the matching plug-ins: markers on three web maps, placeholders and LuckPerms contexts, webhook
 * posts, and usage-chart payloads. Each test sends commands through ApiJobsTest.run and compares
 * the printed lines. The maps and refreshed helpers repeat a query command until its output
 * reaches the wanted state or the shared deadline passes. The webhook test starts a local HTTPS
 * receiver with a freshly generated key, makes its TLS context the JVM default, and writes the
 * webhook settings before the plug-in starts.
 */
package com.syletia.seasons.jobs.reach;

import static com.syletia.seasons.jobs.reach.ApiJobsTest.T;
import static com.syletia.seasons.jobs.reach.ApiJobsTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandIn;

/** Web maps, placeholders, LuckPerms contexts and Discord, usage charts: each as the console sees it. */
class ReachJobsTest {

    /** The {@code maps} lines once they satisfy the test, or the last ones seen. */
    static List<String> maps(StandIn server, Predicate<List<String>> until) throws InterruptedException {
        // The list starts empty; if until already accepts an empty list, nothing is sent and the
        // empty list is returned.
        List<String> lines = List.of();
        for (long end = System.nanoTime() + T.toNanos(); System.nanoTime() < end && !until.test(lines); ) {
            // Each pass records how much has been printed, sends maps, waits half a second and
            // keeps only the new "[server] " lines, so earlier answers never mix in. After the
            // deadline the last batch is returned, and the caller's equals shows the difference.
            int from = server.printed.size();
            server.send("maps");
            Thread.sleep(500);
            lines = server.printed.stream().skip(from).filter(l -> l.startsWith("[server] ")).toList();
        }
        return lines;
    }

    @Test
    void webMapsShowWhatIsPublishedAndDropWhatIsGone(@TempDir Path dir) throws Exception {
        StandIn server = StandIn.start(dir, "BlueMap", "squaremap", "Pl3xMap");
        try {
            // Adds two town markers and an east zone that is never confirmed, so the zone is drawn
            // as a draft in the seasons layer of each map.
            run(server, "[console] Added marker Harbour", "season init 1", "season marker add towns Town Hall --at 10 64 10", "wait 10",
                    "season marker add towns Harbour --at -50 63 80", "wait 10", "season zone add east box 300 60 -50 400 90 50");
            // Marker keys are the lower-cased names. BlueMap places a marker one block up on x and
            // z, so -50 63 80 becomes -49 63 81. squaremap uses block centres, so the same marker
            // sits at -49.5 80.5.
            List<String> drawn = List.of("[server] BlueMap world seasons 'Seasons': [draft-east=ExtrudeMarker 'Draft zone east' at 351 76 1]",
                    "[server] BlueMap world seasons-towns 'towns': [harbour=POIMarker 'Harbour' at -49 63 81, town hall=POIMarker 'Town Hall' at 11 64 11]",
                    "[server] Pl3xMap world seasons_seasons: [seasons_seasons_seasons_draft-east 'Draft zone east']",
                    "[server] Pl3xMap world seasons_towns: [seasons_towns_seasons_harbour 'Harbour', seasons_towns_seasons_town_hall 'Town Hall']",
                    "[server] squaremap overworld seasons_seasons: [seasons_draft-east=polygon of 4 points, 0 holes 'Draft zone east']",
                    "[server] squaremap overworld seasons_towns: [seasons_harbour=circle at -49.5 80.5 r 3.0 'Harbour', seasons_town_hall=circle at 10.5 10.5 r 3.0 'Town Hall']");
            assertEquals(drawn, maps(server, drawn::equals));
            // After the marker is removed and the draft discarded, each map's seasons layer
            // disappears entirely instead of staying empty, and only Town Hall is left in towns.
            run(server, "[console] Discarded draft east.", "season marker remove towns Harbour", "wait 10", "season zone discard east");
            List<String> left = List.of("[server] BlueMap world seasons-towns 'towns': [town hall=POIMarker 'Town Hall' at 11 64 11]",
                    "[server] Pl3xMap world seasons_towns: [seasons_towns_seasons_town_hall 'Town Hall']",
                    "[server] squaremap overworld seasons_towns: [seasons_town_hall=circle at 10.5 10.5 r 3.0 'Town Hall']");
            assertEquals(left, maps(server, left::equals));
        } finally {
            server.stop();
        }
    }

    @Test
    void placeholdersAndContextsAnswerForAPlayerAndFollowHim(@TempDir Path dir) throws Exception {
        StandIn server = StandIn.start(dir, "PlaceholderAPI", "LuckPerms");
        try {
            // Builds season 2 in its frontier stage, with a confirmed no-build east zone and the
            // playerZone placeholder turned on. The spawn set earlier is what lets the launch
            // succeed.
            run(server, "[console] Season 2 has begun", "season setup enforce on", "season init 1", "join alice op", "join bob",
                    "season zone add east box 300 60 -50 400 90 50", "wait 10", "season zone confirm east", "wait 20",
                    "season zone mode east no-build", "wait 20", "season config set placeholders.playerZone true", "wait 20",
                    "season spawn set at 0 64 0", "wait 20", "season end --now", "wait 60", "season launch");
            // This prefix is shared by every context line checked here; only the zone value
            // differs.
            String frontier = "{seasons-phase=[active], seasons-stage=[frontier], seasons-zone=";
            // before is bob's refresh count while he stands outside every zone.
            int before = refreshed(server, "bob", frontier + "[none]}");
            // After bob moves into east, the placeholders resolve to season 2, active, frontier,
            // east, 0 firsts claimed and an unclaimed Nether first. The cell and an unknown
            // seasons placeholder come out empty, while a placeholder with another prefix stays as
            // typed.
            run(server, "[server] papi bob: 2 active frontier east 0 unclaimed [] [] %other_x%",
                    "tp bob 350 70 0", "wait 40", "papi bob %seasons_season% %seasons_phase% %seasons_stage% %seasons_zone% "
                            + "%seasons_firsts_claimed% %seasons_first_nether% [%seasons_cell%] [%seasons_nope%] %other_x%");
            // Entering east must cause exactly one more LuckPerms refresh for bob.
            assertEquals(before + 1, refreshed(server, "bob", frontier + "[east]}"));
            refreshed(server, "alice", frontier + "[none]}");
            // For a player who is not online, the season still resolves to 2 and the zone
            // placeholder is empty.
            run(server, "[server] papi nobody: 2 []", "papi nobody %seasons_season% [%seasons_zone%]");
        } finally {
            server.stop();
        }
    }

    /** How often LuckPerms was told to refresh the player, once the contexts are as given. */
    static int refreshed(StandIn server, String name, String contexts) throws InterruptedException {
        String line = run(server, "[server] " + name + "'s contexts " + contexts + ", refreshed ", "wait 20", "contexts " + name);
        // The regex keeps only the count, so a line ending "refreshed 3 times" yields 3.
        return Integer.parseInt(line.replaceAll(".* refreshed (\\d+) times", "$1"));
    }

    @Test
    void discordGetsAnnouncementsAndAdminAlertsWithoutTheSeed(@TempDir Path dir) throws Exception {
        Path keys = dir.resolve("hook.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", "hook", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-keystore", keys.toString(),
                "-storepass", "changeit", "-storetype", "PKCS12").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance(keys.toFile(), "changeit".toCharArray());
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(store, "changeit".toCharArray());
        // The same store serves as both key and trust material, so clients using this context
        // trust the self-signed certificate.
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tm.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        // Port 0 picks a free port, which is read back below to build the URL.
        HttpsServer hook = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hook.setHttpsConfigurator(new HttpsConfigurator(tls));
        hook.createContext("/", exchange -> {
            // Each request is queued as its path, a space and its body, then answered 204 with no
            // body so that the sender sees success.
            posts.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        hook.start();
        // The previous default is saved and restored in finally, because changing the default
        // affects every later TLS client in the JVM.
        SSLContext before = SSLContext.getDefault();
        SSLContext.setDefault(tls);
        String url = "https://127.0.0.1:" + hook.getAddress().getPort();
        Files.createDirectories(dir.resolve("plugins/Seasons"));
        // The file is written before start so the plug-in loads both endpoints: announcements go
        // to /public and admin alerts to /admin.
        Files.writeString(dir.resolve("plugins/Seasons/secrets.yml"), "discordWebhook: " + url + "/public\nadminWebhook: " + url + "/admin\n");
        StandIn server = StandIn.start(dir);
        try {
            run(server, "[console] Vote 1 started.", "season init 1", "join alice op", "season vote start custom Keep seed 20260101? | yes | no");
            // The number in the question must appear as [hidden] in the public post. Only a prefix
            // is checked because the rest holds the vote's closing time, and a null from poll
            // fails the test.
            assertTrue(posts.poll(30, TimeUnit.SECONDS).startsWith("/public {\"content\":\"Vote: Keep seed [hidden]? Options: yes, no. Until "));
            // Duplicates a stone for alice and has her place it, which the admin webhook must
            // report as one deleted block.
            run(server, "[server] alice got", "dupe alice stone", "place alice 3 -60 3");
            assertEquals("/admin {\"content\":\"Tripwire for alice: Deleted 1 × minecraft:stone placed as a block\"}", posts.poll(30, TimeUnit.SECONDS));
        } finally {
            server.stop();
            hook.stop(0);
            SSLContext.setDefault(before);
        }
    }

    @Test
    void usageChartsAreComputedWithSendingOff(@TempDir Path dir) throws Exception {
        StandIn server = StandIn.start(dir);
        try {
            // Before any season, the payload shows sending off, random cell assignment, no seasons
            // run and no web add-on.
            run(server, "[server] bStats for Seasons: sending off; [{\"chartId\":\"cell_assignment\",\"data\":{\"value\":\"random\"}}, "
                    + "{\"chartId\":\"hall_access\",\"data\":{\"value\":\"open\"}}, {\"chartId\":\"seasons_run\",\"data\":{\"value\":\"none\"}}, "
                    + "{\"chartId\":\"seasons_web_installed\",\"data\":{\"value\":\"no\"}}]", "metrics");
            run(server, "[console] Season 1 has begun.", "season init 1");
            // After init and switching cell assignment to ranked, the payload must show ranked and
            // seasons_run 1. Only this substring is awaited, so the charts after it are not
            // checked.
            run(server, "{\"chartId\":\"cell_assignment\",\"data\":{\"value\":\"ranked\"}}, {\"chartId\":\"hall_access\",\"data\":{\"value\":\"open\"}}, "
                    + "{\"chartId\":\"seasons_run\",\"data\":{\"value\":\"1\"}}", "season config set cells.assignment ranked", "wait 40", "metrics");
        } finally {
            server.stop();
        }
    }
}
