package com.ralnotro.app.ui

import java.time.LocalDate

/** A media item: its path, when it was shot (null = unknown), and whether it's a video. */
data class LiveItem(val path: String, val date: LocalDate?, val isVideo: Boolean)
