/*
 * Checks, in a full Spring context, the gauges reporting each health contributor's status and the
 * overall status. Test beans add an out-of-service indicator and a composite wrapping a down
 * indicator beside the built-in ping contributor, and the status order property ranks
 * out-of-service above down. Gauges are read from the meter registry.
 */
package de.braretix.monitoring.metrics

import io.micrometer.core.instrument.MeterRegistry
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.actuate.health.CompositeHealthContributor
import org.springframework.boot.actuate.health.Health
import org.springframework.boot.actuate.health.HealthContributorRegistry
import org.springframework.boot.actuate.health.HealthIndicator
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.context.TestConfiguration
import org.springframework.context.annotation.Bean

@SpringBootTest(properties = ["management.endpoint.health.status.order=out-of-service,down,up,unknown"])
class HealthMetricsTest(@Autowired val meters: MeterRegistry, @Autowired val registry: HealthContributorRegistry) {
    @TestConfiguration(proxyBeanMethods = false)
    open class Components {
        /**
         * Not a bean, so this down indicator shows up only inside the composite, not as its own
         * component.
         */
        fun down() = HealthIndicator { Health.down().build() }

        @Bean fun outOfService() = HealthIndicator { Health.outOfService().build() }

        @Bean fun composite() = CompositeHealthContributor.fromMap(mapOf("down" to down()))
    }

    /**
     * Uses find, which yields null for an untagged component, where get would throw.
     */
    private fun component(name: String) = meters.find("app_health_status").tag("component", name).gauge()?.value()

    private fun overall() = meters.get("app_health_overall_status").gauge().value()

    @Test
    fun `components read their status`() {
        assertEquals(listOf(2.0, 0.0, 3.0), listOf("outOfService", "composite", "ping").map(::component))
    }

    @Test
    fun `overall ranks like health and re-reads`() {
        assertEquals(2.0, overall())
        val outOfService = registry.unregisterContributor("outOfService")
        // Without out-of-service, the composite's down status leads the configured order, so the
        // gauge must re-read.
        assertEquals(1.0, overall())
        // Restores the contributor, since the Spring test context may be reused by other tests.
        registry.registerContributor("outOfService", outOfService)
    }
}
