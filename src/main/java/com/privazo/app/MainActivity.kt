package com.privazo.app

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.fragment.app.FragmentActivity
import com.privazo.app.data.NetState
import com.privazo.app.data.SettingsStore
import com.privazo.app.data.WsClient
import com.privazo.app.ui.AppRoot
import com.privazo.app.ui.theme.PrivaZoTheme

/** 唯一的 Activity（FragmentActivity：指纹登录需要）。 */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // 字体大小设置：按 SettingsStore.fontScale 缩放全应用文字
            val d = LocalDensity.current
            CompositionLocalProvider(LocalDensity provides Density(d.density, d.fontScale * SettingsStore.fontScale)) { PrivaZoTheme { AppRoot() } }
        }
    }

    override fun onStart() { super.onStart(); WsClient.setBackground(false) }
    override fun onStop() { WsClient.setBackground(true); super.onStop() }
    override fun onResume() { super.onResume(); NetState.onForegroundResume() }
}
