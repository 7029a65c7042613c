package com.veldetec.autodev.testing

import com.veldetec.autodev.standin.StandIn
import com.veldetec.autodev.standin.StandInServer
import org.junit.rules.ExternalResource

/**
 * 测试用:在空闲端口上进程内启动替身服务端(stubs/),把应用指向它(系统属性 autodev.server),
 * 测试结束时停掉。[state] 是替身的内存状态,测试可直接读写(例如给账号充值:
 * `standIn.state.identities.getValue("u1e").points = 100.0`)。
 */
class StandInRule : ExternalResource() {
    lateinit var server: StandInServer
    /**
     * Reading state before before() has run throws, because server is lateinit.
     */
    val state: StandIn get() = server.state

    override fun before() {
        server = StandInServer()
        System.setProperty("autodev.server", server.baseUrl)
    }

    override fun after() {
        System.clearProperty("autodev.server")
        server.stop()
    }
}
