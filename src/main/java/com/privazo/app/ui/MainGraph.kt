package com.privazo.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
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
import com.privazo.app.data.ConversationStore

/** 主界面：底部标签栏 + 各页面路由。 */
@Composable
fun MainGraph() {
    val nav = rememberNavController()
    val context = LocalContext.current
    val tabs = listOf(
        TabItem("planet", "星球", Icons.Filled.Home),
        TabItem("chats", "消息", Icons.Filled.Email),
        TabItem("contacts", "通讯录", Icons.Filled.Person),
        TabItem("me", "我的", Icons.Filled.AccountCircle),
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
                    icon = {
                        val unread = if (tab.route == "chats") ConversationStore.totalUnread else 0
                        if (unread > 0) BadgedBox(badge = { Badge { Text(if (unread > 99) "99+" else "$unread") } }) { Icon(tab.icon, contentDescription = tab.label) }
                        else Icon(tab.icon, contentDescription = tab.label)
                    },
                    label = { Text(tab.label) },
                )
            }
        }
    }) { padding ->
        NavHost(nav, startDestination = "planet", modifier = Modifier.padding(padding)) {
            composable("planet") { AppNavPlanetDestination(nav, context)(this, it) }
            composable("chats") { ChatListEntry(nav)(this, it) }
            composable("conversation/{id}") { ConversationRoute(it, nav) }
            composable("chatSettings/{id}") { ChatSettingsEntry(nav)(this, it) }
            composable("contacts") { MainGraphContent(nav).Content(this, it) }
            composable("friend/{id}") { FriendDetailEntry(nav, context)(this, it) }
            composable("requests") { FriendRequestsRoute(nav)(this, it) }
            composable("groups") { AppNavGroupListDestination(nav)(this, it) }
            composable("addFriend") { AddFriendRoute(nav)(this, it) }
            composable("addFriend?q={q}") { AddFriendRoute(nav)(this, it) }
            composable("blacklist") { AppNavBlacklistDestination(nav)(this, it) }
            composable("group/create") { AppNavCreateGroupDestination(nav)(this, it) }
            composable("groupInfo/{id}") { AppNavGroupInfoDestination(nav)(this, it) }
            composable("scan") { with(AppNavMainGraphScan(nav)) { Content(it) } }
            composable("scanUser/{starNo}") { FriendSearchRoute(context, nav)(this, it) }
            composable("placeholder/{key}") { AppNavComingSoonDestination(nav)(this, it) }
            composable("newsList") { with(NewsListDestination(nav)) { invoke(it) } }
            composable("news/{id}") { with(NewsDetailDestination(nav)) { invoke(it) } }
            composable("moments") { MomentsScreenEntry(nav)(this, it) }
            composable("moments?userId={userId}") { MomentsScreenEntry(nav)(this, it) }
            composable("moment/{id}") { MomentDetailEntry(nav)(this, it) }
            composable("momentPublish") { MomentPublishEntry(nav)(this, it) }
            composable("me") { with(MeDestination(nav)) { invoke(it) } }
            composable("me/profile") { with(ProfileInfoDestination(nav)) { invoke(it) } }
            composable("me/gender") { with(GenderAgeDestination(nav)) { invoke(it) } }
            composable("me/settings") { SettingsDestination(nav)(this, it) }
            composable("me/font") { FontSizeDestination(nav)(this, it) }
            composable("me/youth") { YouthDestination(nav)(this, it) }
            composable("me/about") { with(AppNavMainGraphAbout(nav)) { Content(it) } }
            composable("logout") { LogoutDestination(nav)(this, it) }
            composable("me/collect") { with(AppNavMainGraphCollections(nav)) { Content(it) } }
            composable("me/quickPhrases") { QuickPhraseRoute(it, nav) }
            composable("me/beans") { BeanLogsDestination(nav)(this, it) }
            composable("me/accounts") { AccountSettingsRoute(it, nav) }
            composable("me/paypwd") { with(AppNavMainGraphPayPassword(nav)) { Content(it) } }
            composable("me/switch") { with(AppNavMainGraphAccountSwitch(nav)) { Content(it) } }
            composable("me/phone") { ChangePhoneRoute(it, nav) }
            composable("me/devices") { DevicesRoute(it, nav) }
            composable("me/realname") { with(AppNavMainGraphRealName(nav)) { Content(it) } }
            composable("me/delete") { DeleteAccountEntry(this, it) }
            composable("me/pwd") { with(AppNavMainGraphChangePassword(nav)) { Content(it) } }
        }
        ScanResultEffect(nav)
    }
}
