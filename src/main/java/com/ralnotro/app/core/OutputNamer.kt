package com.ralnotro.app.core

/**
 * Builds the relative output path for each exported file: `[Folder]/[Filename].[ext]`.
 * Filenames use only the date prefix or the original name. Collisions get a
 * numeric suffix. Small and Android-free so it is unit-testable.
 */
class OutputNamer(private val layout: FolderLayout, private val style: FilenameStyle) {
    /**
     * Keyed by the full relative path, so equal base names in different folders never collide; the
     * value is the last suffix handed out.
     */
    private val usedCounts = HashMap<String, Int>()

    /**
     * @param dateStr a date prefix like "2023-02-16"
     * @param ext file extension without the dot, e.g. "jpg"
     * @param originalName the source media filename, used when [style] is [FilenameStyle.ORIGINAL]
     */
    fun relativePath(dateStr: String, ext: String, originalName: String?): String {
        val dated = dateStr.isNotBlank() && dateStr != "unknown"
        val folder = when {
            !dated -> "no_date"
            layout == FolderLayout.YEAR && dateStr.length >= 4 -> dateStr.substring(0, 4)
            // Expects ISO form, so "2023-02-16" gives the folder "2023/02".
            layout == FolderLayout.YEAR_MONTH && dateStr.length >= 7 ->
                "${dateStr.substring(0, 4)}/${dateStr.substring(5, 7)}"
            else -> ""
        }

        val base = when {
            style == FilenameStyle.ORIGINAL && !originalName.isNullOrBlank() ->
                originalName.substringBeforeLast('.', originalName)
            dated && dateStr.length >= 10 -> dateStr.substring(0, 10)
            else -> "no_date"
        }

        val dirPrefix = if (folder.isEmpty()) "" else "$folder/"
        val key = "$dirPrefix$base.$ext"
        // The first use keeps the plain name and repeats are numbered, e.g. a third
        // "2023-02-16.jpg" becomes "2023-02-16_002.jpg".
        val filename = when (val c = usedCounts[key]) {
            null -> { usedCounts[key] = 0; "$base.$ext" }
            else -> {
                val n = c + 1
                usedCounts[key] = n
                "%s_%03d.%s".format(base, n, ext)
            }
        }
        return "$dirPrefix$filename"
    }
}
