/*
 * Renders one list entry as an 84dp-wide column: a rounded square tile showing the media file
 * loaded asynchronously from its path, with a play badge for videos, and a one-line day caption
 * underneath. Everything comes from the LiveItem passed in, and no state is kept. Because it
 * extends LazyItemScope, it can only be called from inside a lazy list's item builder.
 */
package com.ralnotro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.ralnotro.app.R
import com.ralnotro.app.ui.theme.Gold
import com.ralnotro.app.ui.theme.Surface2
import java.io.File

// Media thumbnail with its day label, shown in the rescue step's list
@Composable
fun LazyItemScope.RescueStepItem(
    item: LiveItem,
) {
    // The column width equals the tile size, so the caption is held to the tile's width.
    Column(
        modifier = Modifier.width(84.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        // The Surface2 background shows behind the image while it loads, and it is clipped to the
        // same rounded corners.
        Box(modifier = Modifier
            .size(84.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(Surface2)) {
            // Crop scales the media to fill the whole square, so both portrait and landscape files
            // fill the tile.
            AsyncImage(
                model =
                    File(item.path),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop)
            // The icon is declared after the image, so it is drawn on top of it.
            if (item.isVideo) {
                Icon(painter = painterResource(id = R.drawable.ic_sr_play),
                    contentDescription = null,
                    modifier = Modifier.align(Alignment.BottomStart).padding(6.dp).size(12.dp),
                    tint = Color.White)
            }
        }
        Spacer(modifier = Modifier.height(5.dp))
        // If fmtDay returns an empty string, the caption shows "No date" instead.
        Text(
            text = item.date.fmtDay().ifEmpty { "No date" },
            color = Gold,
            fontSize = 11.5.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1)
    }
}
