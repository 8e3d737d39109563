/*
 * A marker interface for measurements, and a factory for empty configuration objects.
 */
package measure

interface Measurement

interface ConfigSupplier { fun createEmptyConfig(): Any }
