package ru.telrerex.app.core

object AppConfig {
    /**
     * SNAPSHOT_BASE_URL compares against this exact prefix; if they drift apart, snapshots fall
     * back to BASE_URL.
     */
    val BASE_URL: String get() = System.getProperty("telrerex.baseUrl") ?: buildString {
        append("https://")
        append("service")
        append(".example")
        append("/api/")
    }

    /**
     * Base URL for snapshot requests: the media host when [BASE_URL] points at the
     * main host, otherwise [BASE_URL] itself.
     */
    val SNAPSHOT_BASE_URL: String get() = if (BASE_URL.startsWith("https://service.example/")) {
        "https://media.service.example/api/"
    } else {
        BASE_URL
    }
}
