package com.privazo.app

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.fragment.app.FragmentActivity
import com.privazo.app.data.NetState
import com.privazo.app.data.WsClient
import com.privazo.app.ui.AppRoot
import com.privazo.app.ui.theme.PrivaZoTheme

/** 唯一的 Activity（FragmentActivity：指纹登录需要）。 */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { PrivaZoTheme { AppRoot() } }
    }

    override fun onStart() { super.onStart(); WsClient.setBackground(false) }
    override fun onStop() { WsClient.setBackground(true); super.onStop() }
    override fun onResume() { super.onResume(); NetState.onForegroundResume() }
}
