package com.ralnotro.app.core

/**
 * How output files are named.
 *  - DATE:     the memory's day, e.g. "2023-02-16.jpg".
 *  - ORIGINAL: the export's own file name.
 */
enum class FilenameStyle { DATE, ORIGINAL }
