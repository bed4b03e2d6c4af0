/*
 * Classifies media as image or video, parsing loosely from text.
 */
package com.ralnotro.app.core

enum class MediaType {
    IMAGE,
    VIDEO;

    companion object {
        /**
         * Only "video" after trimming, in any case, gives VIDEO; null and all other text give
         * IMAGE.
         */
        fun fromString(s: String?): MediaType =
            if (s?.trim()?.equals("video", ignoreCase = true) == true) VIDEO else IMAGE
    }
}
