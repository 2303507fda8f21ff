package com.caldatro.android.services

/**
 * Same value as the task key written literally in ThreadFetchService; keep them equal.
 */
private const val START_THREAD_FETCH_TASK = "START_THREAD_FETCH_TASK"
