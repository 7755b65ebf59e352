/*
 * Tests MetricsRegistry on its own: a MockClock drives the publishing step, and a recording
 * transport stores each publish call's arguments in calls instead of sending them, so a test can
 * read back the URL, key, instance id, step seconds, payload lines and timeout. Validators are
 * lambdas that return an answer, return null, return a blank environment or throw, which covers
 * both startup modes. The tests check that nothing is sent before startPublishing, which meters
 * and tags reach the payload, how rejected and failed batches are counted, and that close sends
 * the last step.
 */
package dev.mivaro.exporter.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mivaro.exporter.core.config.MetricsRegistryConfig;
import dev.mivaro.exporter.core.config.MivaroExporterConfig;
import dev.mivaro.exporter.core.config.StartupMode;
import dev.mivaro.exporter.core.dtos.ApplicationValidationResponse;
import dev.mivaro.exporter.core.utils.ApiKeyValidator;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MockClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class MetricsRegistryTest {

    /**
     * Only recorded and compared, never contacted, since the transport in these tests stores its
     * arguments and returns.
     */
    private static final String URI = "http://127.0.0.1:9/v1/ingest/metrics";

    private final MockClock clock = new MockClock();
    private final List<Object[]> calls = new ArrayList<>();
    /**
     * Not final so a test can swap in a failing transport mid-run; the registry holds a lambda
     * that reads this field on every call, so a swap affects later publishes.
     */
    private MetricsTransport transport = (url, key, id, step, payload, timeout) ->
            calls.add(new Object[] {url, key, id, step, payload, timeout});

    /**
     * Builds a config whose API key is always key-1; only the enabled flag, startup mode and
     * ingest URI vary between tests.
     */
    static MivaroExporterConfig config(boolean enabled, StartupMode mode, String uri) {
        return new MivaroExporterConfig() {
            public boolean enabled() { return enabled; }
            public StartupMode startupMode() { return mode; }
            public String ingestUri() { return uri; }
            public String validationBaseUrl() { return "http://127.0.0.1:9"; }
            public String apiKey() { return "key-1"; }
        };
    }

    /**
     * Sets only the name and environment; the application id and tech stack stay null, which the
     * registry must tolerate.
     */
    static ApplicationValidationResponse answer(String env) {
        ApplicationValidationResponse r = new ApplicationValidationResponse();
        r.setApplicationName("shop");
        r.setResolvedEnvironment(env);
        return r;
    }

    private MetricsRegistry registry(StartupMode mode, ApiKeyValidator validator) {
        // Forwards to the transport field on each call rather than capturing its current value, so
        // reassigning the field later still reaches the registry.
        return MetricsRegistry.builder(MetricsRegistryConfig.from(config(true, mode, URI)))
                .clock(clock).transport((u, k, i, s, p, t) -> transport.publish(u, k, i, s, p, t))
                .apiKeyValidator(validator).build();
    }

    private MetricsRegistry started() {
        // The environment is padded with spaces so the tag checks below also prove it is trimmed
        // to prod.
        MetricsRegistry r = registry(StartupMode.FAIL_FAST, key -> answer(" prod "));
        r.startPublishing();
        return r;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> lines(int call) {
        // Index 4 of the recorded arguments is the payload, one map per sent line.
        return (List<Map<String, Object>>) calls.get(call)[4];
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> tagsOf(String meter) {
        // Reads the tags of the named meter from the most recent call; orElseThrow fails the test
        // if that meter was not sent.
        return lines(calls.size() - 1).stream().filter(l -> meter.equals(l.get("name")))
                .map(l -> (Map<String, String>) l.get("tags")).findFirst().orElseThrow();
    }

    @Test
    void builderGivesDisabledRegistryForDisabledConfigAndRejectsMalformedUri() {
        // Building with an empty ingest URI succeeds because the config is disabled; the reason
        // then names the property that turned it off.
        MetricsRegistry off = MetricsRegistry.builder(MetricsRegistryConfig.from(config(false, StartupMode.FAIL_FAST, "")))
                .transport(transport).apiKeyValidator(key -> answer("prod")).build();
        off.startPublishing();
        assertFalse(off.isPublishing());
        assertEquals("mivaro.enabled=false", off.disabledReason());

        // The space makes the URI malformed, and an enabled config rejects it when build runs, not
        // later at publish time.
        assertThrows(IllegalArgumentException.class,
                () -> MetricsRegistry.builder(MetricsRegistryConfig.from(config(true, StartupMode.DEGRADE, "http://bad uri")))
                        .transport(transport).apiKeyValidator(key -> answer("prod")).build());
    }

    @Test
    void prepareValidatesTheKeyOnce() {
        List<String> keys = new ArrayList<>();
        MetricsRegistry r = registry(StartupMode.FAIL_FAST, key -> {
            keys.add(key);
            return answer("prod");
        });
        // The second prepare must not call the validator again; the keys list proves a single
        // call.
        r.prepare();
        r.prepare();
        assertTrue(r.isPrepared());
        assertEquals(List.of("key-1"), keys);
    }

    static Stream<ApiKeyValidator> failingValidators() {
        // Three ways validation fails: the validator throws, answers null, or answers with a blank
        // environment.
        return Stream.of(
                key -> { throw new IllegalStateException("down"); },
                key -> null,
                key -> answer("  "));
    }

    @ParameterizedTest
    @MethodSource("failingValidators")
    void failedValidationUnderFailFastClosesAndThrows(ApiKeyValidator validator) {
        MetricsRegistry r = registry(StartupMode.FAIL_FAST, validator);
        // Under FAIL_FAST the registry closes before the exception leaves prepare, so a later
        // startPublishing has no effect.
        assertThrows(IllegalStateException.class, r::prepare);
        assertTrue(r.isClosed());
        r.startPublishing();
        assertFalse(r.isPublishing());
    }

    @ParameterizedTest
    @MethodSource("failingValidators")
    void failedValidationUnderDegradeDisablesWithReason(ApiKeyValidator validator) {
        MetricsRegistry r = registry(StartupMode.DEGRADE, validator);
        // Under DEGRADE prepare returns normally but leaves the registry unprepared, with a reason
        // that starts with startup.
        r.prepare();
        assertFalse(r.isPrepared());
        assertTrue(r.disabledReason().startsWith("startup "), r.disabledReason());
        r.startPublishing();
        r.counter("http.server.requests").increment();
        // A full step passes and a qualifying counter has a value, yet calls stays empty, so a
        // degraded registry sends nothing.
        clock.add(MetricsRegistryConfig.STEP);
        r.publish();
        assertFalse(r.isPublishing());
        assertTrue(calls.isEmpty());
        r.close();
    }

    @Test
    void publishSendsOneLinePerFiniteMeasurementOfAllowlistedMetersOnlyOnceStarted() {
        MetricsRegistry r = registry(StartupMode.FAIL_FAST, key -> answer(" prod "));
        // This counter is incremented and a step passes before start; the first publish sends
        // nothing, yet the value 3.0 still appears in the first batch after start.
        r.counter("http.server.requests", "uri", "/a", "method", "GET").increment(3);
        clock.add(MetricsRegistryConfig.STEP);
        r.publish();
        assertTrue(calls.isEmpty(), "nothing is sent before start");

        r.startPublishing();
        assertTrue(r.isPublishing());
        r.counter("custom.requests").increment();
        // custom.requests is not on the allowlist and the gauge reads NaN, so neither adds a line;
        // only the counter is sent.
        Gauge.builder("jvm.threads.live", () -> Double.NaN).register(r);
        r.publish();
        assertEquals(1, calls.size());
        Object[] call = calls.get(0);
        assertEquals(URI, call[0]);
        assertEquals("key-1", call[1]);
        assertEquals(r.instanceId(), call[2]);
        // The step of one minute is sent as 60 seconds, and each call carries a 5 second timeout.
        assertEquals(60L, call[3]);
        assertEquals(Duration.ofSeconds(5), call[5]);

        Map<String, Object> line = lines(0).get(0);
        assertEquals(1, lines(0).size(), "only the finite measurement of an allowlisted meter");
        assertEquals("v1", line.get("schema"));
        assertEquals("http.server.requests", line.get("name"));
        assertEquals("COUNTER", line.get("type"));
        assertEquals("COUNT", line.get("statistic"));
        assertEquals(3.0, line.get("value"));
        // The timestamp is the registry clock's wall time, so a MockClock fixes it exactly.
        assertEquals(clock.wallTime(), line.get("timestamp"));
        assertEquals(r.instanceId(), line.get("instanceId"));
        // The environment tag comes from the trimmed validation answer and is added next to the
        // meter's own allowlisted tags.
        assertEquals(Map.of("uri", "/a", "method", "GET", "environment", "prod"), line.get("tags"));
        r.close();
        calls.clear();

        // A fresh registry whose only meter is not allowlisted: publish must then skip the
        // transport entirely.
        MetricsRegistry quiet = started();
        quiet.counter("custom.requests").increment();
        clock.add(MetricsRegistryConfig.STEP);
        quiet.publish();
        assertTrue(calls.isEmpty(), "no call when no meter qualifies");
        quiet.close();
    }

    @Test
    void sentTagsAreAllowlistedAndNormalized() {
        MetricsRegistry r = started();
        String longValue = "x".repeat(150);
        // Expected: 12345 and the long hex-and-dash segment become {id}, the double slash
        // collapses, 404 stays, the query is dropped; host is dropped, exception is cut from 150
        // to 100 characters, and the spoofed environment is replaced by prod.
        r.counter("http.server.requests", "uri", "/users/12345//orders/404/550e8400-e29b-41d4-a716-446655440000?page=2",
                "status", "200", "exception", longValue, "host", "h1", "environment", "spoofed").increment();
        // Expected: the long hex segment becomes {id}, cafe.json;v=1 stays, and client.name
        // becomes clientName with its brackets and spaces removed and the value lower-cased to
        // payments.
        r.counter("http.client.requests", "uri", "/items/507f1f77bcf86cd799439011/cafe.json;v=1",
                "client.name", " [Payments] ").increment();
        // A meter outside the allowlist keeps its raw tag on the meter itself; it is checked
        // below.
        r.counter("custom.requests", "client.name", "Kept").increment();
        // Expected: a Windows path keeps its drive and last folder as C:/.../Local, and a trailing
        // slash is dropped from /data/app/.
        Gauge.builder("disk.free", () -> 1.0).tags("path", "C:\\Users\\me\\AppData\\Local").register(r);
        Gauge.builder("disk.total", () -> 1.0).tags("path", "/data/app/").register(r);
        clock.add(MetricsRegistryConfig.STEP);
        r.publish();

        assertEquals(Map.of("uri", "/users/{id}/orders/404/{id}", "status", "200",
                "exception", longValue.substring(0, 100), "environment", "prod"), tagsOf("http.server.requests"));
        assertEquals(Map.of("uri", "/items/{id}/cafe.json;v=1", "clientName", "payments", "environment", "prod"),
                tagsOf("http.client.requests"));
        assertEquals(Map.of("path", "C:/.../Local", "environment", "prod"), tagsOf("disk.free"));
        assertEquals(Map.of("path", "/data/app", "environment", "prod"), tagsOf("disk.total"));
        // Normalization touches only the sent lines; the meter stored in the registry still has
        // its original tag.
        assertEquals(Map.of("client.name", "Kept"), r.get("custom.requests").counter().getId().getTags().stream()
                .collect(java.util.stream.Collectors.toMap(t -> t.getKey(), t -> t.getValue())));
        r.close();
    }

    @Test
    void rejectedBatchesAndFailuresAreCountedApartAndAllTimed() {
        MetricsRegistry r = started();
        r.counter("http.server.requests").increment();
        // A too-many-requests rejection counts as rejected, not as an error; both failure kinds
        // are still timed.
        transport = (u, k, i, s, p, t) -> { throw MetricsPublishRejectedException.tooManyRequests(" 30 "); };
        r.publish();
        transport = (u, k, i, s, p, t) -> { throw new IllegalStateException("connection refused"); };
        r.publish();
        r.publish();
        // The clock moves past the step so the step counters report the finished step: 1 rejected,
        // 2 errors, 3 timed publishes.
        clock.add(MetricsRegistryConfig.STEP);

        assertEquals(1.0, r.get("mivaro.publish.rejected").counter().count());
        assertEquals(2.0, r.get("mivaro.publish.errors").counter().count());
        assertEquals(3, r.get("mivaro.publish.latency").timer().count());
        r.close();
    }

    @Test
    void closeSendsTheLastStepOnceAndIsIdempotent() {
        MetricsRegistry r = started();
        r.counter("http.server.requests").increment(2);
        // Publishing stops before close, yet close still sends the step's value once, and calls
        // holds exactly one batch.
        r.stopPublishing();
        r.close();
        assertFalse(r.isPublishing());
        assertEquals(1, calls.size());
        assertEquals(2.0, lines(0).get(0).get("value"));
    }

    @Test
    void closeAfterAStepBoundarySendsTheCompletedStepThatWasNotYetPublished() throws InterruptedException {
        // 200 ms before a step boundary in registry time; Micrometer's step poller runs at the
        // boundary in real time, while its scheduled publish comes seconds later.
        long step = MetricsRegistryConfig.STEP.toMillis();
        // Moves wall time to 200 ms before a step boundary: with step 60000 and a wall time of 1
        // ms, it adds 60000 - 1 - 200 = 59799 ms, reaching 59800.
        clock.add(step - clock.wallTime() % step - 200, TimeUnit.MILLISECONDS);
        MetricsRegistry r = started();
        r.counter("http.server.requests").increment();
        // Now 100 ms past the boundary; the one-second sleep lets the poller run before close,
        // which must still send the completed step with value 1.0.
        clock.add(Duration.ofMillis(300));
        Thread.sleep(1000);
        r.close();
        assertEquals(1.0, lines(0).get(0).get("value"));
    }
}
