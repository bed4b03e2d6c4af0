package com.ralnotro.app.core

/**
 * Folders the output is sorted into.
 *  - FLAT:       all files in one folder.
 *  - YEAR:       one folder per year, e.g. "2023".
 *  - YEAR_MONTH: a folder per month inside its year, e.g. "2023/02".
 */
enum class FolderLayout { FLAT, YEAR, YEAR_MONTH }
