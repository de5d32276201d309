package fi.lanrovia.hbx.phone

import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.provider.HbxMenuItem
import org.junit.Test

class EpgExploreTest : EpgScreens() {
    @Test fun explore() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        val guide = openFromMenu(HbxMenuItem.MainMenuType.valueOf(System.getProperty("menu.type") ?: "MENU_EPG"))
        runUntil(6000) { false }
        val h = org.koin.core.context.KoinContextHandler.get().get<ChannelMediaHolder>()
        println("HOLDER: channels=" + h.channelMediaList.map { it.channelId } + " map=" + h.isChannelMapLoaded + " cats=" + h.channelCategoryList.map { it.name } + " queue=" + h.intentQueue.size)
        h.channelMediaList.forEach { c -> println("CH " + c.name + " progs=" + c.programs.size + " first=" + c.programs.firstOrNull()?.let { it.name + "@" + it.mStartTime }) }
        println("SCREEN: " + screenTexts(guide))
        println("REQUESTS: " + server.requestLog())
        println("BODY: " + server.lastBody("/api/media/query"))
    }
}
