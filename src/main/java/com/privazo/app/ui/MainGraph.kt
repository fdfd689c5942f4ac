package com.privazo.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

/** 主界面：底部标签栏 + 各页面路由。 */
@Composable
fun MainGraph() {
    val nav = rememberNavController()
    val context = LocalContext.current
    val tabs = listOf(
        TabItem("planet", "星球", Icons.Filled.Home),
    )
    val current by nav.currentBackStackEntryAsState()
    val route = current?.destination?.route
    Scaffold(bottomBar = {
        if (tabs.any { it.route == route }) NavigationBar {
            tabs.forEach { tab ->
                NavigationBarItem(
                    selected = tab.route == route,
                    onClick = {
                        nav.navigate(tab.route) {
                            popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                            launchSingleTop = true; restoreState = true
                        }
                    },
                    icon = { Icon(tab.icon, contentDescription = tab.label) },
                    label = { Text(tab.label) },
                )
            }
        }
    }) { padding ->
        NavHost(nav, startDestination = "planet", modifier = Modifier.padding(padding)) {
            composable("planet") { AppNavPlanetDestination(nav, context)(this, it) }
            composable("placeholder/{key}") { AppNavComingSoonDestination(nav)(this, it) }
            composable("newsList") { with(NewsListDestination(nav)) { invoke(it) } }
        }
    }
}
