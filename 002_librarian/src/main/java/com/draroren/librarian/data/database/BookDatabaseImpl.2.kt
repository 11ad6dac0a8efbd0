package com.draroren.librarian.data.database

/** Key under which the daily stats watermark (milliseconds) is stored. */
private const val DAILY_STATS_WATERMARK_KEY = "daily_stats_watermark_ms"
