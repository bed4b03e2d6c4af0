/*
 * Builds one header row for a grid section from its title string and its item list, with the texts
 * aligned along their bottom edges.
 */
package com.ralnotro.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralnotro.app.io.MemoryItem
import com.ralnotro.app.ui.theme.Display
import com.ralnotro.app.ui.theme.Ink
import com.ralnotro.app.ui.theme.Ink3
import com.ralnotro.app.ui.theme.Ink4

// Section title: first word in full ink, the rest dimmed, followed by the item count.
private class GridSectionHeader(
    private val header: String,
    private val list: List<MemoryItem>,
) {
    @Composable operator fun invoke(scope: LazyGridItemScope) {
        Row(Modifier.padding(top = 20.dp, bottom = 8.dp), verticalAlignment = Alignment.Bottom) {
            // split always yields at least one element, so first() cannot fail; "Summer trip
            // photos" gives "Summer", then "trip photos" rejoined.
            val sp = header.split(" ")
            Text(sp.first(), color = Ink, fontSize = 19.sp, fontWeight = FontWeight.SemiBold, fontFamily = Display)
            // A single-word title skips both the 6dp spacer and the second text.
            if (sp.size > 1) {
                Spacer(Modifier.width(6.dp))
                Text(sp.drop(1).joinToString(" "), color = Ink3, fontSize = 19.sp, fontWeight = FontWeight.SemiBold, fontFamily = Display)
            }
            Spacer(Modifier.width(8.dp))
            // The count is the list's current size; the 2dp bottom padding raises this smaller
            // text slightly within the bottom-aligned row.
            Text(list.size.toString(), color = Ink4, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 2.dp))
        }
    }
}
