package dev.mivaro.exporter.core;

import dev.mivaro.exporter.core.config.MetricsRegistryConfig;
import dev.mivaro.exporter.core.config.StartupMode;
import dev.mivaro.exporter.core.dtos.ApplicationValidationResponse;
import dev.mivaro.exporter.core.utils.ApiKeyValidator;
import dev.mivaro.exporter.core.utils.InstanceIdInfo;
import dev.mivaro.exporter.core.utils.InstanceIdResolver;
import dev.mivaro.exporter.core.utils.InstanceIdSource;

import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Measurement;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Timer;
import io.micrometer.core.instrument.config.MeterFilter;
import io.micrometer.core.instrument.step.StepMeterRegistry;
import io.micrometer.core.instrument.util.NamedThreadFactory;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mivaro metrics exporter: a Micrometer {@link StepMeterRegistry} that periodically
 * builds metric samples and hands them to a {@link MetricsTransport} for delivery to the
 * Mivaro metrics ingest endpoint.
 *
 * <p>Transport is delegated to {@link MetricsTransport} so the core library needs no
 * HTTP or JSON dependencies. Validation is delegated to {@link ApiKeyValidator}.
 *
 * <p>Lifecycle safety:
 * <ul>
 *   <li>Validation/prepare is idempotent.</li>
 *   <li>{@link #close()} is idempotent and safe to call multiple times.</li>
 *   <li>Startup failures can either fail-fast or degrade (disable) based on config.</li>
 *   <li>{@link #publish()} is a safe no-op unless the registry has been started.</li>
 * </ul>
 *
 * <p>Runtime behavior:
 * <ul>
 *   <li>Publish failures are logged and do not crash the host application.</li>
 *   <li>Publish rejections by the ingest API are terminal for the current payload batch: the
 *       registry increments exporter diagnostics and does not retry the batch.</li>
 * </ul>
 */
public final class MetricsRegistry extends StepMeterRegistry {

    private static final Logger log = LoggerFactory.getLogger(MetricsRegistry.class);

    /**
     * REQUEST_TIMEOUT: timeout passed to the transport for each publish call.
     */
    public static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(5);

    /**
     * ENV_TAG_KEY: enforced on every exported sample so the backend can treat environment consistently.
     */
    private static final String ENV_TAG_KEY = "environment";
    /**
     * Written as a top-level field of each sample, not into its tags map.
     */
    private static final String INSTANCE_ID_KEY = "instanceId";

    /**
     * Meter tag keys that we intentionally normalize/canonicalize before export.
     */
    private static final String HTTP_CLIENT_NAME_TAG_KEY = "clientName";
    /**
     * This key is canonicalized only on http.client.requests. On other meters "client.name" stays
     * a separate key.
     */
    private static final String HTTP_CLIENT_NAME_TAG_ALT_KEY = "client.name";

    /**
     * Hard cap for any exported tag value length.
     */
    private static final int MAX_TAG_VALUE_LEN = 100;

    /**
     * Disk path tags longer than this, or with more segments than MAX_DISK_PATH_SEGMENTS, are pruned.
     */
    private static final int MAX_DISK_PATH_LEN = 100;
    /**
     * "/a/b/c" has three segments and is kept; "/a/b/c/d" is pruned.
     */
    private static final int MAX_DISK_PATH_SEGMENTS = 3;

    /**
     * Minimum length for an all-digit path segment to be treated as an identifier.
     */
    private static final int MIN_NUMERIC_ID_LEN = 4;

    /**
     * Allowlist of meters we export.
     */
    private static final Set<String> INCLUDED_METERS = Set.of(
            // HTTP (server and client)
            "http.server.requests",
            "http.client.requests",

            // JVM
            "jvm.memory.used",
            "jvm.memory.max",
            "jvm.memory.committed",
            "jvm.gc.pause",
            "jvm.threads.live",
            "jvm.threads.peak",

            // CPU / process
            "process.cpu.usage",
            "process.uptime",

            // Disk
            "disk.free",
            "disk.total",

            // Hikari pool
            "hikaricp.connections.active",
            "hikaricp.connections.max",
            "hikaricp.connections.pending",
            "hikaricp.connections.acquire",
            "hikaricp.connections.usage",
            "hikaricp.connections.timeout",
            "hikaricp.connections.idle"
    );

    /**
     * Per-meter tag allowlist.
     * <p>
     * Tags not listed here are dropped from allowlisted meters to keep exports bounded.
     */
    private static final Map<String, Set<String>> ALLOWED_TAGS_BY_METER = Map.ofEntries(
            // HTTP
            Map.entry("http.server.requests", Set.of("method", "uri", "status", "outcome", "exception")),
            Map.entry("http.client.requests", Set.of("method", "uri", "status", "outcome", "exception", "clientName")),

            // Disk
            Map.entry("disk.free", Set.of("path")),
            Map.entry("disk.total", Set.of("path")),

            // Hikari
            Map.entry("hikaricp.connections.active", Set.of("pool")),
            Map.entry("hikaricp.connections.idle", Set.of("pool")),
            Map.entry("hikaricp.connections.pending", Set.of("pool")),
            Map.entry("hikaricp.connections.max", Set.of("pool")),
            Map.entry("hikaricp.connections.acquire", Set.of("pool")),
            Map.entry("hikaricp.connections.usage", Set.of("pool")),
            Map.entry("hikaricp.connections.timeout", Set.of("pool")),

            // JVM
            Map.entry("jvm.memory.used", Set.of("area", "id")),
            Map.entry("jvm.memory.max", Set.of("area", "id")),
            Map.entry("jvm.memory.committed", Set.of("area", "id")),
            Map.entry("jvm.gc.pause", Set.of()),
            Map.entry("jvm.threads.live", Set.of()),
            Map.entry("jvm.threads.peak", Set.of()),

            // CPU/process
            Map.entry("process.cpu.usage", Set.of()),
            Map.entry("process.uptime", Set.of())
    );

    /**
     * Internal state machine to make lifecycle behavior deterministic and debuggable.
     * <ul>
     *   <li>NEW: created, not prepared</li>
     *   <li>READY: validated (has resolved environment), may be started</li>
     *   <li>STARTED: underlying step registry started (periodic export loop running)</li>
     *   <li>DISABLED: config disabled or degrade-mode disabled after startup failure</li>
     *   <li>STOPPED: closed (terminal)</li>
     * </ul>
     */
    private enum State { NEW, READY, STARTED, DISABLED, STOPPED }

    private final MetricsRegistryConfig config;
    private final MetricsTransport transport;
    private final ApiKeyValidator apiKeyValidator;

    /**
     * Ingest endpoint URI. Set only when enabled.
     */
    private final URI ingestUri;

    /**
     * Instance identity used to attribute metrics. Empty when disabled.
     */
    private final String instanceId;
    private final InstanceIdSource instanceIdSource;
    private final String instanceIdFilePath;

    /**
     * Internal exporter health metrics (non-meter).
     * These counters are only registered when enabled (see constructor).
     */
    private volatile Counter publishErrors;
    /**
     * These stay null when the config is disabled.
     */
    private volatile Counter publishRejected;
    private volatile Timer publishLatency;

    /**
     * publishErrors: increments when a publish attempt fails.
     * publishRejected: increments when a publish batch is rejected by the ingest API
     *                  and is therefore not retried.
     * publishLatency: observes latency of the outbound publish call to the ingest endpoint.
     * <p>
     * Terminology:
     * - {@link #prepare()}: validates API key and caches environment ({@code readyToPublish=true})
     * - {@link #startPublishing()}: calls {@code StepMeterRegistry.start(...)}
     * - {@link #publish()}: safe no-op unless started
     */
    private final AtomicBoolean preparedOnce = new AtomicBoolean(false);
    private final AtomicBoolean startedOnce = new AtomicBoolean(false);
    private final AtomicBoolean closedOnce = new AtomicBoolean(false);

    private volatile State state = State.NEW;

    /**
     * readyToPublish: set ONLY after validation succeeds; cleared when disabled.
     * <p>
     * Even though the Micrometer base periodic loop may invoke publish() automatically, we only
     * execute publish when this flag is true.
     */
    private volatile boolean readyToPublish = false;

    /**
     * validatedApplicationId/resolvedEnvironment: cached from validation response.
     * <p>
     * resolvedEnvironment must be non-blank for a valid ready state.
     */
    private volatile UUID validatedApplicationId;
    /**
     * Empty until prepare() succeeds, and reset to empty by disable().
     */
    private volatile String resolvedEnvironment = "";

    /**
     * disabledReason: human-friendly explanation for why publishing cannot happen.
     */
    private volatile String disabledReason = "";

    public MetricsRegistry(MetricsRegistryConfig config,
                           Clock clock,
                           MetricsTransport transport,
                           ApiKeyValidator apiKeyValidator) {
        // The null checks run inside the super call because the base constructor needs config and
        // clock before any field here can be assigned.
        super(
                Objects.requireNonNull(config, "config"),
                Objects.requireNonNull(clock, "clock")
        );

        this.config = config;
        this.transport = Objects.requireNonNull(transport, "transport");
        this.apiKeyValidator = Objects.requireNonNull(apiKeyValidator, "apiKeyValidator");

        // When disabled, ingestUri, the tag filter and the three diagnostic meters are never set
        // up, and disable() sets DISABLED. publish() never reaches them because the state can
        // never become STARTED.
        if (!config.enabled()) {
            // Disabled mode: do not validate URI and do not initialize heavy/hot-path operations.
            // This ensures the registry can be constructed cleanly even when URI is blank.
            this.ingestUri = null;
            this.instanceId = "";
            this.instanceIdSource = InstanceIdSource.EPHEMERAL;
            this.instanceIdFilePath = null;
            disable("mivaro.enabled=false");
            log.info("Mivaro exporter disabled by configuration. Registry created but will not start.");
        } else {
            String uri = Objects.requireNonNull(config.uri(), "config.uri");
            // A malformed uri makes URI.create throw IllegalArgumentException, so construction
            // fails whatever the startupMode.
            this.ingestUri = URI.create(uri);
            InstanceIdInfo id = InstanceIdResolver.resolve();
            this.instanceId = id.instanceId();
            this.instanceIdSource = id.source();
            this.instanceIdFilePath = id.filePath();

            // Restrict tags of exported meters to the allowlist.
            installTagWhitelistFilter();

            // The tag filter above is installed before the diagnostic meters below are registered,
            // because a MeterFilter only affects meters registered after it is added.
            if (instanceIdSource == InstanceIdSource.EPHEMERAL) {
                log.warn("Mivaro instanceId is EPHEMERAL (filesystem not writable?). instanceId={}, attemptedFile={}",
                        safe(this.instanceId),
                        safe(this.instanceIdFilePath));
            } else {
                log.info("Mivaro instanceId resolved. instanceId={}, source={}, file={}",
                        safe(this.instanceId),
                        safe(String.valueOf(this.instanceIdSource)),
                        safe(this.instanceIdFilePath));
            }

            // Internal exporter metrics: these are not exported to the Mivaro backend via publish()
            // (we only export INCLUDED_METERS). They are useful for local diagnostics.
            this.publishErrors = Counter.builder("mivaro.publish.errors")
                    .description("Number of failed metric publish operations")
                    .register(this);

            // This counts batches the ingest API refused, kept apart from publishErrors. Neither
            // name is in INCLUDED_METERS, so both stay local.
            this.publishRejected = Counter.builder("mivaro.publish.rejected")
                    .description("Number of metric publish operations rejected by the ingest API")
                    .register(this);

            // Covers every transport call, including failed and rejected ones, because publish()
            // stops the sample in a finally block.
            this.publishLatency = Timer.builder("mivaro.publish.latency")
                    .description("Latency of metrics publish HTTP calls")
                    .register(this);
        }
    }

    /**
     * Installs a local MeterFilter that keeps only allowlisted, normalized tags on allowlisted meters.
     * <p>
     * Other meters pass through unchanged; the export-time {@link #shouldExport(Meter)} check
     * still decides which meters are published.
     */
    private void installTagWhitelistFilter() {
        this.config().meterFilter(new MeterFilter() {
            @Override
            public Meter.Id map(Meter.Id id) {
                // Meters outside INCLUDED_METERS keep all their tags, which is how the
                // mivaro.publish.* meters pass through unchanged. shouldExport() still drops them
                // at publish time.
                if (!INCLUDED_METERS.contains(id.getName())) {
                    return id;
                }
                Set<String> allowed = ALLOWED_TAGS_BY_METER.get(id.getName());
                if (allowed == null) {
                    // If it's allowlisted but missing here, treat as "no tags".
                    allowed = Set.of();
                }

                // Keys are canonicalized before the allowlist check, so "client.name" on
                // http.client.requests is kept as "clientName". If both keys are present, the one
                // iterated later overwrites the other.
                Map<String, String> kept = new LinkedHashMap<>();
                for (Tag t : id.getTags()) {
                    String k = canonicalTagKey(id.getName(), t.getKey());
                    if (!allowed.contains(k)) {
                        continue;
                    }

                    // Apply bounded-cardinality normalization where applicable.
                    String v = normalizeTagValue(id.getName(), k, t.getValue());
                    kept.put(k, v);
                }

                // Ids that differ only in dropped tags, or in values that normalize alike, map to
                // one meter. For example "/users/12345" and "/users/67890" both become
                // "/users/{id}".
                return id.replaceTags(toTags(kept));
            }
        });
    }

    /**
     * Prepares exporter readiness WITHOUT starting Micrometer publishing or scheduling.
     * <p>
     * Called directly or from {@link #startPublishing()}.
     * <p>
     * It runs the API key validation synchronously. Startup behavior is controlled
     * by {@link MetricsRegistryConfig#startupMode()}.
     */
    public void prepare() {
        // A DISABLED or STOPPED registry is never validated again, so a degrade-mode failure is
        // permanent for this instance.
        if (state == State.STOPPED || state == State.DISABLED) {
            return;
        }
        // The flag flips before validation finishes, so a concurrent second caller returns at once
        // while the state may still be NEW. startPublishing() then sees a non-READY state and does
        // not start.
        if (!preparedOnce.compareAndSet(false, true)) {
            return;
        }

        // Defensive guard against a disabled configuration.
        if (!config.enabled()) {
            disable("mivaro.enabled=false");
            return;
        }

        try {
            ApplicationValidationResponse validation = validateApiKeyOnStartup();
            // null covers both an empty response and any exception thrown by the validator,
            // because validateApiKeyOnStartup() logs and swallows those.
            if (validation == null) {
                // validateApiKeyOnStartup already logged a warning; the helper handles startupMode.
                startupFailure("validation failed / invalid api key");
                return;
            }

            this.validatedApplicationId = validation.getApplicationId();
            this.resolvedEnvironment = normalizeEnv(validation.getResolvedEnvironment());
            if (resolvedEnvironment.isBlank()) {
                // Every exported sample carries this value as its environment tag, so a blank
                // value is treated like a failed validation.
                startupFailure("validation response missing resolvedEnvironment");
                return;
            }

            // readyToPublish is written before the volatile state, so a thread that reads READY
            // also sees the flag as true.
            this.readyToPublish = true;
            this.state = State.READY;
            log.debug("Mivaro exporter prepared. mode={}", config.startupMode());
        } catch (RuntimeException e) {
            // In FAIL_FAST, the IllegalStateException thrown by startupFailure() lands here and is
            // rethrown unchanged. The second close() call inside handleStartupException() is then
            // a no-op.
            handleStartupException(e);
        } catch (Exception e) {
            handleStartupException(new RuntimeException(e));
        }
    }

    /**
     * Starts background publishing. Safe to call multiple times.
     * <p>
     * Behavior still depends on {@link #prepare()}: only ready state publishes.
     */
    public void startPublishing() {
        if (state == State.STOPPED || state == State.DISABLED) {
            return;
        }

        // Prepare first if not done yet; prepare() is idempotent and records disabled reasons.
        if (state == State.NEW) {
            // Validation runs synchronously on the calling thread.
            prepare();
        }

        if (state != State.READY) {
            return;
        }

        // Only the first caller that reaches READY runs start(). If start() throws in DEGRADE
        // mode, this flag stays set and the registry becomes DISABLED.
        if (!startedOnce.compareAndSet(false, true)) {
            return;
        }

        try {
            // Start periodic publishing on the step boundary.
            start(new NamedThreadFactory("mivaro-metrics-publisher"));
            // Any publish() that runs before this assignment returns without sending.
            state = State.STARTED;
            log.info("Mivaro exporter started. appId={}, environment='{}', instanceId={}, instanceIdSource={}",
                    validatedApplicationId != null ? validatedApplicationId : "<unknown>",
                    resolvedEnvironment,
                    safe(instanceId),
                    safe(String.valueOf(instanceIdSource)));
        } catch (RuntimeException e) {
            handleStartupException(e);
        } catch (Exception e) {
            handleStartupException(new RuntimeException(e));
        }
    }

    /**
     * Stops background publishing and closes the underlying Micrometer registry.
     * Safe to call multiple times.
     */
    public void stopPublishing() {
        close();
    }

    @Override
    public void close() {
        // Only the first call closes the base registry; later calls return without touching state.
        if (!closedOnce.compareAndSet(false, true)) {
            return;
        }

        try {
            // state becomes STOPPED only after super.close() returns. So a publish() that the base
            // class runs during close still sees STARTED and can send the last step.
            super.close();
        } catch (Exception e) {
            // Quiet by default: avoid noisy shutdown logs.
            log.debug("Error closing MetricsRegistry: {}", safe(e.toString()));
        } finally {
            state = State.STOPPED;
        }
    }

    @Override
    protected void publish() {
        if (state != State.STARTED) {
            // Publishing is disabled unless explicitly started.
            return;
        }
        if (!readyToPublish) {
            // We never publish when not ready.
            return;
        }

        // getMeters() also returns the mivaro.publish.* diagnostics. shouldExport() drops them
        // along with everything else outside INCLUDED_METERS.
        List<Map<String, Object>> out = this.getMeters().stream()
                .filter(this::shouldExport)
                .map(this::toPayload)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        // When no meter qualifies, or every value is NaN or infinite, no transport call is made
        // and no latency is recorded.
        if (out.isEmpty()) {
            return;
        }

        // The sample uses this registry's clock. It is stopped in finally, so success, rejection
        // and failure are all timed.
        Timer.Sample sample = Timer.start(this);
        try {
            // Each call gets the step length in seconds from MetricsRegistryConfig.STEP and the
            // fixed 5-second REQUEST_TIMEOUT.
            transport.publish(
                    ingestUri.toString(),
                    config.apiKey(),
                    instanceId,
                    MetricsRegistryConfig.STEP.toSeconds(),
                    out,
                    REQUEST_TIMEOUT
            );
        } catch (MetricsPublishRejectedException e) {
            // Rejections are caught ahead of the generic handler so they count in publishRejected,
            // not publishErrors. Neither path resends, so the batch is dropped.
            handlePublishRejected(e);
        } catch (Exception e) {
            // This counter is non-null here: reaching STARTED requires an enabled config, which is
            // the only case in which the constructor registers it.
            publishErrors.increment();
            log.warn("Failed to publish {} metric samples to {} (environment='{}', instanceId='{}'): {}",
                    out.size(),
                    ingestUri,
                    resolvedEnvironment,
                    safe(instanceId),
                    safe(e.toString()));
        } finally {
            sample.stop(publishLatency);
        }
    }

    /**
     * Counts and logs one rejected batch. Nothing is resent, and Retry-After only appears in the
     * log.
     */
    void handlePublishRejected(MetricsPublishRejectedException e) {
        publishRejected.increment();
        String retryAfterSuffix = e.hasRetryAfter() ? " Retry-After=" + safe(e.retryAfter()) + "." : "";
        log.warn(
                "Metrics publish rejected by {} with HTTP {} for environment='{}', instanceId='{}'. "
                        + "The exporter will not retry this batch.{}",
                ingestUri,
                e.statusCode(),
                resolvedEnvironment,
                safe(instanceId),
                retryAfterSuffix
        );
    }

    private boolean shouldExport(Meter meter) {
        return INCLUDED_METERS.contains(meter.getId().getName());
    }

    /**
     * Produces one line per finite measurement of a meter. A Timer, for example, usually gives
     * three lines (COUNT, TOTAL_TIME, MAX) that share name, tags and timestamp.
     */
    private List<Map<String, Object>> toPayload(Meter meter) {
        List<Measurement> measurements = StreamSupport.stream(meter.measure().spliterator(), false)
                .collect(Collectors.toList());

        ArrayList<Map<String, Object>> out = new ArrayList<>(measurements.size());
        // The wall clock is read once per meter, so all lines of one meter carry the same
        // timestamp.
        long ts = clock.wallTime();
        String env = normalizeEnv(resolvedEnvironment);
        for (Measurement m : measurements) {
            // Never emit NaN/Infinity; such measurements are skipped.
            double raw = m.getValue();
            if (Double.isNaN(raw) || Double.isInfinite(raw)) {
                continue;
            }

            // Use LinkedHashMap so field ordering is stable and easy to debug.
            LinkedHashMap<String, Object> line = new LinkedHashMap<>(18);
            // Explicit contract/schema version for the payload shape.
            line.put("schema", "v1");
            line.put("name", meter.getId().getName());
            line.put("description", meter.getId().getDescription());
            line.put("type", meter.getId().getType().name());
            line.put("statistic", m.getStatistic().name());
            // Timestamp contract:
            // - wallTime() = millis since Unix epoch (not nanos).
            // - isoTimestamp is the same instant in ISO-8601 form.
            line.put("timestamp", ts);
            line.put("isoTimestamp", Instant.ofEpochMilli(ts).toString());
            line.put("value", raw);
            line.put(INSTANCE_ID_KEY, instanceId);

            // Optional unit: only include when present.
            String baseUnit = meter.getId().getBaseUnit();
            if (baseUnit != null) {
                line.put("baseUnit", baseUnit);
            }

            // Tag contract:
            // - tags are bounded via the allowlist filter.
            // - values are normalized to reduce cardinality (see normalizeTagValue()).
            // - environment is always present and uses the cached resolved env from validation.
            LinkedHashMap<String, String> tags = new LinkedHashMap<>();
            // Tag values are normalized a second time here. This leaves values the filter already
            // produced unchanged; for example "/users/{id}" stays as it is.
            for (Tag t : meter.getId().getTags()) {
                String key = t.getKey();

                String v = normalizeTagValue(meter.getId().getName(), key, t.getValue());
                tags.put(key, v);
            }
            // environment is written after the meter's own tags, so it always holds the validated
            // value and overrides any tag with that name.
            tags.put(ENV_TAG_KEY, env);

            line.put("tags", tags);
            out.add(line);
        }
        return out;
    }

    /**
     * Cleans a URI for use as a metrics tag value.
     *
     * <p>This method:
     * <ul>
     *   <li>strips query/fragment information</li>
     *   <li>normalizes duplicate slashes</li>
     *   <li>replaces numeric IDs and common string identifiers with {@code {id}}</li>
     * </ul>
     */
    private static String normalizeUri(String uri) {
        // "/users/12345/orders?page=2" becomes "/users/{id}/orders". "/api//v1/123" becomes
        // "/api/v1/123" because three digits are below MIN_NUMERIC_ID_LEN. "/a/b/" loses its
        // trailing slash.
        if (uri == null) return "";
        String s = uri.trim();
        if (s.isEmpty()) return "";

        // Remove query/fragment if present.
        int q = s.indexOf('?');
        int h = s.indexOf('#');
        int cut = -1;
        // The cut is at whichever of '?' or '#' comes first, so "/a#x?y" keeps "/a".
        if (q >= 0 && h >= 0) {
            cut = Math.min(q, h);
        } else if (q >= 0) {
            cut = q;
        } else if (h >= 0) {
            cut = h;
        }
        if (cut >= 0) {
            s = s.substring(0, cut);
        }

        // Normalize duplicate slashes for stability.
        // We keep leading slash as-is (do not force it).
        s = s.replaceAll("/{2,}", "/");

        // Template-ification: replace ID-like path segments with {id}.
        // We only modify segments between slashes.
        if (s.indexOf('/') < 0) {
            // No path segments.
            return s;
        }

        // String.split drops trailing empty strings, so a trailing slash disappears. The leading
        // empty segment is skipped below, and the leading slash is added back by hand.
        String[] parts = s.split("/");
        StringBuilder out = new StringBuilder(s.length());
        boolean leadingSlash = s.startsWith("/");
        if (leadingSlash) {
            out.append('/');
        }

        for (int i = 0; i < parts.length; i++) {
            String seg = parts[i];
            if (seg.isEmpty()) {
                // This can happen for the leading "/".
                continue;
            }

            // Preserve trailing file extension and matrix-parameter suffixes.
            String base = seg;
            String suffix = "";

            // The matrix suffix is split off before the extension. So "12345.json;v=1" keeps
            // ".json" and ";v=1" and becomes "{id}.json;v=1".
            int semi = base.indexOf(';');
            if (semi >= 0) {
                suffix = base.substring(semi);
                base = base.substring(0, semi);
            }

            String ext = "";
            int dot = base.lastIndexOf('.');
            // dot > 0 keeps dot-names like ".well-known" whole. A trailing dot, as in "report.",
            // is not treated as an extension.
            if (dot > 0 && dot < base.length() - 1) {
                ext = base.substring(dot);
                base = base.substring(0, dot);
            }

            if (looksLikeIdSegment(base)) {
                base = "{id}";
            }

            // Re-append with separators appropriately.
            if (out.length() > 0 && out.charAt(out.length() - 1) != '/') {
                // Reached for every segment after the first. The first segment follows the
                // re-added leading slash or starts the string.
                out.append('/');
            }
            out.append(base).append(ext).append(suffix);
        }

        // If we consumed everything as empty segments, fall back.
        if (out.length() == 0 && leadingSlash) {
            return "/";
        }

        return out.toString();
    }

    private static boolean looksLikeIdSegment(String seg) {
        if (seg == null || seg.isEmpty()) return false;

        // 1) numeric IDs of at least MIN_NUMERIC_ID_LEN digits
        boolean allDigits = true;
        for (int i = 0; i < seg.length(); i++) {
            char c = seg.charAt(i);
            if (c < '0' || c > '9') {
                allDigits = false;
                break;
            }
        }
        // All-digit segments are decided here either way: "2024" becomes {id} while "404" stays.
        // The hex rules below never see pure digits.
        if (allDigits) {
            return seg.length() >= MIN_NUMERIC_ID_LEN;
        }

        // 2) UUID (RFC 4122)
        // Example: 550e8400-e29b-41d4-a716-446655440000
        if (seg.length() == 36
                && isHex(seg, 0, 8) && seg.charAt(8) == '-'
                && isHex(seg, 9, 13) && seg.charAt(13) == '-'
                && isHex(seg, 14, 18) && seg.charAt(18) == '-'
                && isHex(seg, 19, 23) && seg.charAt(23) == '-'
                && isHex(seg, 24, 36)) {
            return true;
        }

        // 3) Opaque hex identifiers (MongoDB ObjectId, long hashes)
        // - 24 is typical ObjectId; any hex run of 16 or more chars counts.
        if (isHex(seg, 0, seg.length())) {
            // Any all-hex segment of 16 or more characters counts, so short hex-looking words such
            // as "cafe" or "deadbeef" are kept.
            if (seg.length() == 24) return true;
            if (seg.length() >= 16) return true;
        }

        // 4) ULID (26 chars, Crockford base32, case-insensitive)
        if (seg.length() == 26 && isCrockfordBase32(seg)) {
            return true;
        }

        // 5) base62 identifiers of exactly 27 characters.
        // Keep this conservative to avoid swallowing normal slugs.
        if (seg.length() == 27 && isBase62(seg)) {
            return true;
        }

        return false;
    }

    private static boolean isHex(String s, int from, int to) {
        for (int i = from; i < to; i++) {
            char c = s.charAt(i);
            boolean ok = (c >= '0' && c <= '9')
                    || (c >= 'a' && c <= 'f')
                    || (c >= 'A' && c <= 'F');
            if (!ok) return false;
        }
        return true;
    }

    private static boolean isCrockfordBase32(String s) {
        // Crockford base32 avoids I, L, O, U (also case-insensitive).
        for (int i = 0; i < s.length(); i++) {
            char c = Character.toUpperCase(s.charAt(i));
            // Because && binds tighter than ||, this accepts a digit, or an upper-cased letter
            // other than I, L, O and U.
            boolean ok = (c >= '0' && c <= '9') ||
                    (c >= 'A' && c <= 'Z') && (c != 'I' && c != 'L' && c != 'O' && c != 'U');
            if (!ok) return false;
        }
        return true;
    }

    private static boolean isBase62(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean ok = (c >= '0' && c <= '9')
                    || (c >= 'a' && c <= 'z')
                    || (c >= 'A' && c <= 'Z');
            if (!ok) return false;
        }
        return true;
    }

    /**
     * Normalizes a meter tag value so cardinality stays bounded.
     * <p>
     * Rules:
     * <ul>
     *   <li>clientName: trim + lowercase + strip surrounding brackets.</li>
     *   <li>uri: strip query/fragment + template-ify ID-like path segments.</li>
     *   <li>disk path: replace middle segments with "..." and keep first + last segments.</li>
     *   <li>all tag values: trimmed and max length 100.</li>
     * </ul>
     * <p>
     * This is used by both the MeterFilter and the payload builder.
     */
    private static String normalizeTagValue(String meterName, String key, String value) {
        // Order matters. The clientName rule runs first, and the uri rule applies to a "uri" tag
        // on any meter, not only the HTTP ones.
        String v = (value == null) ? "" : value.trim();

        if ("http.client.requests".equals(meterName) && HTTP_CLIENT_NAME_TAG_KEY.equals(key)) {
            // Only clientName is lowercased; for example " [Payments] " becomes "payments".
            return trimToMax(normalizeClientName(v), MAX_TAG_VALUE_LEN);
        }

        // URI normalization
        if ("uri".equals(key)) {
            v = normalizeUri(v);
            return trimToMax(v, MAX_TAG_VALUE_LEN);
        }

        if (("disk.free".equals(meterName) || "disk.total".equals(meterName)) && "path".equals(key)) {
            // normalizeDiskPath applies the same 100-character cap itself.
            return normalizeDiskPath(v);
        }

        return trimToMax(v, MAX_TAG_VALUE_LEN);
    }

    private static String canonicalTagKey(String meterName, String key) {
        // http.client.requests may carry either "clientName" or "client.name".
        // Canonicalize to "clientName" to avoid emitting duplicate tag keys after normalization.
        if ("http.client.requests".equals(meterName) && HTTP_CLIENT_NAME_TAG_ALT_KEY.equals(key)) {
            return HTTP_CLIENT_NAME_TAG_KEY;
        }
        return key;
    }

    private static List<Tag> toTags(Map<String, String> tags) {
        ArrayList<Tag> out = new ArrayList<>(tags.size());
        for (Map.Entry<String, String> e : tags.entrySet()) {
            out.add(Tag.of(e.getKey(), e.getValue()));
        }
        return out;
    }

    private static String normalizeClientName(String raw) {
        if (raw == null) return "";
        String v = raw.trim().toLowerCase(Locale.ROOT);
        // The length check keeps "[]" as it is instead of turning it into an empty name.
        if (v.startsWith("[") && v.endsWith("]") && v.length() > 2) {
            v = v.substring(1, v.length() - 1);
        }
        return v;
    }

    /**
     * "C:\Users\me\AppData\Local" becomes "C:/.../Local". "/var/lib/docker/volumes" has four
     * segments and becomes "var/.../volumes", without its leading slash. "/data/app" stays
     * unchanged.
     */
    private static String normalizeDiskPath(String raw) {
        if (raw == null) return "";
        String v = raw.trim();
        if (v.isEmpty()) return "";

        // Normalize separators
        v = v.replace('\\', '/');
        // Also collapse duplicate slashes
        v = v.replaceAll("/{2,}", "/");
        // Remove trailing slash (except root-ish)
        if (v.length() > 1 && v.endsWith("/")) {
            // keep "C:/" style roots if someone passes them
            if (v.length() == 3 && Character.isLetter(v.charAt(0)) && v.charAt(1) == ':' && v.charAt(2) == '/') {
                // keep
            } else {
                v = v.substring(0, v.length() - 1);
            }
        }

        // Preserve Windows drive roots as "C:"
        String drivePrefix = extractWindowsDrivePrefix(v);

        // Prune middle segments to keep tags bounded.
        // We keep first + last segments (or drive + last) and replace the rest with "...".
        List<String> segs = new ArrayList<>();
        for (String s : v.split("/")) {
            if (s == null) continue;
            String t = s.trim();
            if (t.isEmpty()) continue;
            segs.add(t);
        }

        if (segs.isEmpty()) {
            // Something like "/" -> best-effort fallback.
            return trimToMax(v, MAX_TAG_VALUE_LEN);
        }

        // The drive letter is upper-cased only on this pruned path. So "c:/a/b/c/d" becomes
        // "C:/.../d", while an unpruned "c:/a" keeps its lower-case letter.
        String first = (drivePrefix != null) ? drivePrefix : segs.get(0);
        String last = segs.get(segs.size() - 1);

        // Even with few segments, still prune when it's very long.
        boolean tooManySegments = segs.size() > MAX_DISK_PATH_SEGMENTS;
        // Length is measured on the cleaned path, so even a path of three or fewer segments is
        // pruned once it exceeds 100 characters.
        boolean tooLong = v.length() > MAX_DISK_PATH_LEN;

        if (!tooManySegments && !tooLong) {
            return trimToMax(v, MAX_TAG_VALUE_LEN);
        }

        // Always keep the first and last segments.
        // When the last segment is "." or "..", also keep the segment before it.
        String nextToLast = (segs.size() >= 2) ? segs.get(segs.size() - 2) : null;
        boolean dotTail = ".".equals(last) || "..".equals(last);

        String out;
        // For example "/a/b/c/.." gives "a/.../c/.." rather than "a/.../..".
        if (dotTail && nextToLast != null) {
            out = first + "/.../" + nextToLast + "/" + last;
        } else {
            out = first + "/.../" + last;
        }

        return trimToMax(out, MAX_TAG_VALUE_LEN);
    }

    /**
     * Returns "D:" for "d:/data". Returns null when the path does not start with a letter and a
     * colon, which includes POSIX paths.
     */
    private static String extractWindowsDrivePrefix(String v) {
        if (v == null || v.length() < 2) return null;
        char c0 = v.charAt(0);
        char c1 = v.charAt(1);
        if (Character.isLetter(c0) && c1 == ':') {
            return Character.toUpperCase(c0) + ":";
        }
        return null;
    }

    /**
     * Cuts by char count with no marker, so a 150-character value keeps only its first 100
     * characters.
     */
    private static String trimToMax(String s, int max) {
        if (s == null) return "";
        if (s.length() <= max) return s;
        return s.substring(0, max);
    }

    /**
     * Any exception from the validator, checked or not, is logged and turned into null. prepare()
     * therefore treats a throwing validator the same as an empty response.
     */
    private ApplicationValidationResponse validateApiKeyOnStartup() {
        try {
            ApplicationValidationResponse resp = apiKeyValidator.validate(config.apiKey());
            if (resp == null) {
                log.warn("Mivaro API key validation failed: empty response.");
                return null;
            }

            log.info("Mivaro API key validated. Application='{}', Technology='{}', Environment='{}'",
                    safe(resp.getApplicationName()),
                    safe(resp.getTechStackName()),
                    safe(resp.getResolvedEnvironment()));

            return resp;
        } catch (Exception e) {
            log.warn("Mivaro API key validation error: {}", safe(e.toString()));
            return null;
        }
    }

    /**
     * FAIL_FAST closes the registry before throwing. The state becomes STOPPED, so later prepare()
     * or startPublishing() calls return at once.
     */
    private void startupFailure(String reason) {
        if (config.startupMode() == StartupMode.FAIL_FAST) {
            close();
            throw new IllegalStateException("Mivaro exporter startup failed (" + reason + "), startupMode=FAIL_FAST");
        }

        // DEGRADE: stay alive but never publish.
        disable("startup failure: " + reason);
        log.warn("Mivaro exporter disabled ({}). startupMode=DEGRADE", reason);
    }

    private void handleStartupException(RuntimeException e) {
        if (config.startupMode() == StartupMode.FAIL_FAST) {
            close();
            throw e;
        }

        // DEGRADE keeps the host application running and records the exception text as the
        // disabledReason.
        disable("startup exception: " + safe(e.toString()));
        log.warn("Mivaro exporter disabled due to startup exception. startupMode=DEGRADE. error={}", safe(e.toString()));
    }

    /**
     * Clearing resolvedEnvironment keeps a stale environment out of later logs. A disabled
     * registry never returns to READY.
     */
    private void disable(String reason) {
        this.disabledReason = (reason == null) ? "" : reason;
        this.readyToPublish = false;
        this.resolvedEnvironment = "";
        this.state = State.DISABLED;
    }

    /**
     * Returns whether the registry is currently publishing.
     * <p>
     * This also overrides Micrometer's own isPublishing(), which its close() asks whether a
     * scheduled publish is running before it sends the last completed step and rolls the partial
     * one over. Once close() has begun, Micrometer's answer is given, so both steps are sent.
     */
    public boolean isPublishing() {
        if (closedOnce.get()) {
            return super.isPublishing();
        }
        return state == State.STARTED;
    }

    /**
     * Returns whether the registry has been prepared (validated) and is ready to publish.
     */
    public boolean isPrepared() {
        // Becomes false after close() even if the registry had been started, because STOPPED is
        // not included.
        return state == State.READY || state == State.STARTED;
    }

    /**
     * Returns a reason to explain why publishing is disabled (empty when not disabled).
     */
    public String disabledReason() {
        return disabledReason;
    }

    public String instanceId() {
        return instanceId;
    }

    public InstanceIdSource instanceIdSource() {
        return instanceIdSource;
    }

    public String instanceIdFilePath() {
        return instanceIdFilePath;
    }

    private static String normalizeEnv(String env) {
        // Both null and blank become "", which prepare() treats as a startup failure.
        return (env == null) ? "" : env.trim();
    }

    private static String safe(String s) {
        return (s == null) ? "" : s;
    }

    /**
     * Timers report time in seconds, so a 250 ms GC pause is exported as a TOTAL_TIME of 0.25.
     */
    @Override
    protected TimeUnit getBaseTimeUnit() {
        return TimeUnit.SECONDS;
    }

    public static Builder builder(MetricsRegistryConfig config) {
        return new Builder(config);
    }

    public static final class Builder {
        private final MetricsRegistryConfig config;
        /**
         * The clock defaults to the system clock. Transport and validator have no default, and
         * build() throws without them.
         */
        private Clock clock = Clock.SYSTEM;
        private MetricsTransport transport;
        private ApiKeyValidator apiKeyValidator;

        public Builder(MetricsRegistryConfig config) {
            this.config = Objects.requireNonNull(config, "config");
        }

        public Builder clock(Clock clock) {
            this.clock = Objects.requireNonNull(clock, "clock");
            return this;
        }

        public Builder transport(MetricsTransport transport) {
            this.transport = Objects.requireNonNull(transport, "transport");
            return this;
        }

        public Builder apiKeyValidator(ApiKeyValidator apiKeyValidator) {
            this.apiKeyValidator = Objects.requireNonNull(apiKeyValidator, "apiKeyValidator");
            return this;
        }

        public MetricsRegistry build() {
            if (transport == null) {
                throw new IllegalStateException("transport is required");
            }
            if (apiKeyValidator == null) {
                throw new IllegalStateException("apiKeyValidator is required");
            }
            return new MetricsRegistry(config, clock, transport, apiKeyValidator);
        }
    }
}
