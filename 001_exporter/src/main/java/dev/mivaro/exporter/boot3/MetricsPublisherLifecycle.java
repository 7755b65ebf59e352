package dev.mivaro.exporter.boot3;

import dev.mivaro.exporter.core.MetricsRegistry;

import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.context.SmartLifecycle;

/**
 * Spring lifecycle hook to start/stop metrics publishing.
 *
 * <p>This guarantees the semantic: do not publish until the application context is started.
 */
public final class MetricsPublisherLifecycle implements SmartLifecycle {

  private final MetricsRegistry registry;
  private final AtomicBoolean running = new AtomicBoolean(false);

  public MetricsPublisherLifecycle(MetricsRegistry registry) {
    this.registry = registry;
  }

  @Override
  public void start() {
    // compareAndSet makes repeated start or stop calls no-ops, so startPublishing runs at most
    // once between stops.
    if (running.compareAndSet(false, true)) {
      registry.startPublishing();
    }
  }

  @Override
  public void stop() {
    if (running.compareAndSet(true, false)) {
      registry.stopPublishing();
    }
  }

  @Override
  public boolean isRunning() {
    return running.get();
  }

  @Override
  public boolean isAutoStartup() {
    return true;
  }

  /**
   * The highest phase starts this bean after all other lifecycle beans and stops it before them.
   */
  @Override
  public int getPhase() {
    return Integer.MAX_VALUE;
  }
}
