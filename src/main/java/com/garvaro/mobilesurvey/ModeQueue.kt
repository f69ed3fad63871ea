package com.garvaro.mobilesurvey

/**
 * The queue of trips' mode databases waiting to be handed on.
 */
object ModeQueue {
    const val CREATE_QUEUE_TABLE = "CREATE TABLE IF NOT EXISTS mq (dbName TEXT UNIQUE ON CONFLICT IGNORE)"
}
