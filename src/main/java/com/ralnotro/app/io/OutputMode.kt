package com.ralnotro.app.io

/**
 * Where output goes.
 *  - GALLERY: the system gallery.
 *  - FOLDER:  a folder chosen by the user.
 */
enum class OutputMode { GALLERY, FOLDER }
