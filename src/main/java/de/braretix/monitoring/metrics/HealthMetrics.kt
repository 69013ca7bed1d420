/*
 * Publishes Spring Boot Actuator health as Micrometer gauges. There is one overall gauge, combined
 * by the primary group's status aggregator, and one gauge per top-level contributor, tagged with
 * its name. Each gauge runs its health check when it is sampled. Contributors are read once at
 * construction, so any registered later get no per-component gauge, while the overall gauge reads
 * the registry again on every sample.
 */
package de.braretix.monitoring.metrics

import io.micrometer.core.instrument.Gauge
import io.micrometer.core.instrument.MeterRegistry
import org.springframework.boot.actuate.health.CompositeHealthContributor
import org.springframework.boot.actuate.health.HealthContributor
import org.springframework.boot.actuate.health.HealthContributorRegistry
import org.springframework.boot.actuate.health.HealthEndpointGroups
import org.springframework.boot.actuate.health.HealthIndicator
import org.springframework.boot.actuate.health.Status
import org.springframework.boot.actuate.health.StatusAggregator
import org.springframework.stereotype.Component

@Component
class HealthMetrics(
    meterRegistry: MeterRegistry,
    private val registry: HealthContributorRegistry,
    groups: HealthEndpointGroups
) {
    private val statusAggregator: StatusAggregator = groups.primary.statusAggregator

    init {
        Gauge.builder("app_health_overall_status", meterRegistry) { overallStatus().doubleValue() }
            .register(meterRegistry)
        val namedContributors = registry.toSet()

        namedContributors.forEach { contributor ->
            Gauge.builder("app_health_status", contributor) { status(contributor.contributor).doubleValue() }
                .tag("component", contributor.name)
                .register(meterRegistry)
        }
    }

    @Suppress("ReturnCount")
    private fun status(contributor: HealthContributor): Status {
        // A composite contributor reports UNKNOWN here, which maps to 0, even though the overall
        // gauge looks inside composites.
        if (contributor !is HealthIndicator) {
            return Status.UNKNOWN
        }

        // Passing false leaves out health details, since only the status is used.
        return contributor.getHealth(false).status
    }

    private fun overallStatus(): Status {
        val namedContributors = registry.toSet()
        val statuses =
            namedContributors
                .map {
                    it.contributor
                }.flatMap { it.indicators() }
                .map {
                    it.getHealth(false).status
                }.toSet()
        return statusAggregator.getAggregateStatus(statuses)
    }
}

/**
 * For example, OUT_OF_SERVICE gives 2.0, and UNKNOWN or any custom status gives 0.0.
 */
private fun Status.doubleValue(): Double =
    when (this) {
        Status.UP -> 3.0
        Status.OUT_OF_SERVICE -> 2.0
        Status.DOWN -> 1.0
        else -> 0.0
    }

/**
 * Composites are walked recursively down to their leaf indicators. A contributor that is neither a
 * composite nor an indicator yields an empty list.
 */
private fun HealthContributor.indicators(): List<HealthIndicator> =
    (this as? CompositeHealthContributor)?.flatMap { it.contributor.indicators() }
        ?: listOfNotNull(this as? HealthIndicator)
