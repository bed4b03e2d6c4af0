package com.ralnotro.app.io

import android.net.Uri
import com.ralnotro.app.core.FilenameStyle
import com.ralnotro.app.core.FolderLayout

/**
 * User choices for a rescue run.
 */
data class RescueOptions(
    val folderLayout: FolderLayout = FolderLayout.YEAR,
    val filenameStyle: FilenameStyle = FilenameStyle.DATE,
    val mergeOverlays: Boolean = true,
    /** Write place names. Off by default. */
    val placeNames: Boolean = false,
    /** Where saved files go; the device gallery by default. */
    val outputMode: OutputMode = OutputMode.GALLERY,
    /** Target folder tree for [outputMode] outputs that need one. */
    val outputTreeUri: Uri? = null,
    val writeXmp: Boolean = false,
    val licensed: Boolean = true,
    /** Include chat history. Off by default. */
    val includeChat: Boolean = false
)
