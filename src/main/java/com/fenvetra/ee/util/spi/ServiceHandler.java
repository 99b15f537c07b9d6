package com.fenvetra.ee.util.spi;

// Handed in by the library's caller through the cache's constructors.
public interface ServiceHandler {
}
