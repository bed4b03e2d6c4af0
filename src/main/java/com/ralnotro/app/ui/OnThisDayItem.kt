/*
 * Builds the lambda that a lazy grid item runs to draw the "On this day" header, a large title
 * over a smaller status line. Whether hits is empty picks the title and, first, the status line.
 * The near list is read only to see whether it is empty, and human is inserted into the text
 * verbatim.
 */
package com.ralnotro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import com.ralnotro.app.ui.theme.Ink2

/** Grid heading for "On this day": the date title plus a count or fallback line. */
internal fun onThisDayItem(
    hits: List<MemoryItem>,
    human: String,
    near: List<MemoryItem>
): @Composable LazyGridItemScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(top = 22.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = if (hits.isNotEmpty()) "On $human" else "Nothing from $human yet",
            color = Ink,
            fontSize = 27.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = Display
        )
        Spacer(Modifier.height(4.dp))
        // The checks run in order, so hits always take priority: 1 hit gives "1 memory from this
        // day…" and 3 give "3 memories…". Only when hits is empty does near choose between the
        // week fallback and the library-grows hint.
        Text(
            text = if (hits.isNotEmpty()) "${hits.size} ${if (hits.size == 1) "memory" else "memories"} from this day in other years"
            else if (near.isNotEmpty()) "But here's this week in other years."
            else "As your library grows, past versions of today show up here.",
            color = Ink2,
            fontSize = 14.sp
        )
    }
}
