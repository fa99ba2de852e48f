package com.alex.app;

/**
 * Build information sent to the server and shown in the settings.
 */
public final class BuildConfig {
    public static final String buildTime = "2026-12-17 00:00";
}
