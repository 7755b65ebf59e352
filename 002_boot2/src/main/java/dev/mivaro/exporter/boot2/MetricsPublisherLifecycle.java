/*
 * Ties the registry's publishing to the Spring context lifecycle. Auto-startup is on, so the
 * context calls start after refresh and stop on shutdown.
 */
package dev.mivaro.exporter.boot2;

import dev.mivaro.exporter.core.MetricsRegistry;

import org.springframework.context.SmartLifecycle;

public final class MetricsPublisherLifecycle implements SmartLifecycle {

  private final MetricsRegistry registry;
  private volatile boolean running = false;

  public MetricsPublisherLifecycle(MetricsRegistry registry) {
    this.registry = registry;
  }

  @Override public void start() {
    registry.startPublishing();
    // The flag is set only after startPublishing returns, so if that call throws, isRunning stays
    // false.
    running = true;
  }

  @Override public void stop() {
    running = false;
    registry.stopPublishing();
  }

  @Override public boolean isRunning() {
    return running;
  }

  @Override public boolean isAutoStartup() {
    return true;
  }

  @Override public int getPhase() {
    // highest phase: started last, stopped first
    return Integer.MAX_VALUE;
  }
}
