package com.ralnotro.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.ralnotro.app.io.MemoriesRepository
import com.ralnotro.app.io.MemoryItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadGallery(context: Context, memItems: MutableState<List<MemoryItem>>, showMemories: MutableState<Boolean>) {
    // Loading the memories touches storage, so it runs off the main thread
    val items = withContext(Dispatchers.IO) { MemoriesRepository.load(context) }
    // Items are set before the flag; if load throws, neither state changes and the exception
    // reaches the caller.
    memItems.value = items
    showMemories.value = true
}
