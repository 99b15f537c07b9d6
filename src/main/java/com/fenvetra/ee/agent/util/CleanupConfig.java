package com.fenvetra.ee.agent.util;

// What a subclass may hand to the cleanup; nothing reads it yet.
public class CleanupConfig {
}
