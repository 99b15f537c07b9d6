/*
 * Marker adding nothing to ServiceHandler; the example and the tests create it anonymously.
 */
package com.fenvetra.ee.util.spi;

public interface ServiceProvider extends ServiceHandler {
}
