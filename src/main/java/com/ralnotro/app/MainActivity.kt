package com.ralnotro.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralnotro.app.io.RescueEngine
import com.ralnotro.app.ui.RescueScreen
import com.ralnotro.app.ui.theme.RalnoTroTheme

/** The start: the rescue wizard, over the app-wide engine. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RescueEngine.init(this)
        setContent { RalnoTroTheme { RescueScreen(viewModel()) } }
    }
}
