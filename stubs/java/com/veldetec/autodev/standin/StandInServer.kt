// 替身服务端的 HTTP / SSE / WebSocket 入口(Ktor CIO),代替应用的服务端,只供测试与本地运行。
// 单独运行:main(端口,默认 8080);测试里在空闲端口上进程内启动(StandInServer(0))。
package com.veldetec.autodev.standin

import com.veldetec.autodev.model.AppMountBody
import com.veldetec.autodev.model.AuthStateResponse
import com.veldetec.autodev.model.BillingEnterprisePage
import com.veldetec.autodev.model.BillingLedgerPage
import com.veldetec.autodev.model.BillingSummary
import com.veldetec.autodev.model.ChangePasswordBody
import com.veldetec.autodev.model.ChangePhoneBody
import com.veldetec.autodev.model.ChatEvent
import com.veldetec.autodev.model.ConnectDeviceBody
import com.veldetec.autodev.model.CreatableServersResponse
import com.veldetec.autodev.model.CreateNotebookBody
import com.veldetec.autodev.model.CreateNotebookItemBody
import com.veldetec.autodev.model.CreateSessionResponse
import com.veldetec.autodev.model.EventPageResponse
import com.veldetec.autodev.model.FileSearchResponse
import com.veldetec.autodev.model.ImContactsResponse
import com.veldetec.autodev.model.ImConversationsResponse
import com.veldetec.autodev.model.ImFileUrlResponse
import com.veldetec.autodev.model.ImMessagesResponse
import com.veldetec.autodev.model.ImReadBody
import com.veldetec.autodev.model.ImSendResponse
import com.veldetec.autodev.model.InboxReadBody
import com.veldetec.autodev.model.LoginBody
import com.veldetec.autodev.model.MachineInfoResponse
import com.veldetec.autodev.model.MkdirBody
import com.veldetec.autodev.model.Notebook
import com.veldetec.autodev.model.NotebookItemResponse
import com.veldetec.autodev.model.NotebookResponse
import com.veldetec.autodev.model.NotebooksResponse
import com.veldetec.autodev.model.NoticesReadBody
import com.veldetec.autodev.model.NoticesViewingBody
import com.veldetec.autodev.model.OkResponse
import com.veldetec.autodev.model.OssUploadTicketBody
import com.veldetec.autodev.model.OssUploadTicketResponse
import com.veldetec.autodev.model.ProfileResponse
import com.veldetec.autodev.model.ProjectDetailResponse
import com.veldetec.autodev.model.ProjectsResponse
import com.veldetec.autodev.model.RenameProjectBody
import com.veldetec.autodev.model.ResetPasswordBody
import com.veldetec.autodev.model.RespondBody
import com.veldetec.autodev.model.RewindBody
import com.veldetec.autodev.model.SendCodeBody
import com.veldetec.autodev.model.SendCodeResponse
import com.veldetec.autodev.model.SendMessageBody
import com.veldetec.autodev.model.SessionNoticeFrame
import com.veldetec.autodev.model.SessionsResponse
import com.veldetec.autodev.model.SwitchAccountBody
import com.veldetec.autodev.model.UpdateNotebookBody
import com.veldetec.autodev.model.UpdateNotebookItemBody
import com.veldetec.autodev.model.UpdateProfileBody
import com.veldetec.autodev.model.UserNoticePage
import com.veldetec.autodev.model.WorkdirsBody
import com.veldetec.autodev.model.AppMountsResponse
import com.veldetec.autodev.model.CreateServiceBody
import com.veldetec.autodev.net.AppUpdateInfo
import com.veldetec.autodev.net.AppUpdateManifest
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpMethod.Companion.Delete
import io.ktor.http.HttpMethod.Companion.Get
import io.ktor.http.HttpMethod.Companion.Patch
import io.ktor.http.HttpMethod.Companion.Post
import io.ktor.http.HttpMethod.Companion.Put
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receive
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondBytesWriter
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.utils.io.writeStringUtf8
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.util.Locale
import kotlin.math.ceil
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.serializer

/** 在 [port](0 = 任一空闲端口)上启动的替身服务端;[state] 是它的全部状态,测试可直接读写。 */
class StandInServer(port: Int = 0) {
    val state = StandIn()
    private val server = embeddedServer(CIO, port = port) {
        install(WebSockets)
        routing { Routes(state).run { all() } }
    }.start(wait = false)
    val port: Int = runBlocking { server.engine.resolvedConnectors().first().port }
    val baseUrl = "http://127.0.0.1:${this.port}"

    fun stop() {
        state.scope.cancel()
        server.stop(0, 500)
    }
}

fun main(args: Array<String>) {
    val s = StandInServer(args.firstOrNull()?.toInt() ?: 8080)
    println("替身服务端已启动:${s.baseUrl}(应用以 -Dautodev.server=${s.baseUrl} 指向它)")
    Thread.currentThread().join()
}

/** 一次请求:参数、JSON 体、登录身份,以及要回写的 Set-Cookie。 */
internal class Req(val st: StandIn, val call: ApplicationCall, val text: String) {
    var setCookie: String? = null
    val token get() = call.request.cookies["autodev_auth"]
    val me by lazy { st.me(token) }
    val base get() = "http://${call.request.headers[HttpHeaders.Host]}"
    fun p(name: String) = call.parameters[name].orEmpty()
    fun q(name: String) = call.request.queryParameters[name]

    inline fun <reified T> body(): T =
        try { J.decodeFromString<T>(text) } catch (e: IllegalArgumentException) { throw Fail(400, "请求格式不正确") }
}

private fun Fail.json() = js(buildMap {
    put("error", message)
    code?.let { put("code", it) }
    if (needRegister) put("needRegister", true)
}).toString()

private class Routes(val st: StandIn) {
    /** JSON 接口:处理在状态锁内运行;返回 Unit 时回 {"ok":true},抛 [Fail] 时回错误体。 */
    inline fun <reified R> Route.api(method: HttpMethod, path: String, crossinline handler: Req.() -> R) = route(path, method) {
        handle {
            val req = Req(st, call, call.receiveText())
            val (status, out) = try {
                200 to synchronized(st) { req.handler().let { if (it is Unit) """{"ok":true}""" else J.encodeToString(serializer<R>(), it) } }
            } catch (f: Fail) {
                f.status to f.json()
            }
            req.setCookie?.let { call.response.headers.append(HttpHeaders.SetCookie, it) }
            call.respondText(out, ContentType.Application.Json, HttpStatusCode.fromValue(status))
        }
    }

    /** SSE:先回放 [open] 给出的帧,再转发订阅到的新帧;每 15 秒一行注释保活。 */
    suspend fun RoutingContext.stream(open: Req.() -> Pair<List<String>, Channel<String>>) {
        val (replay, ch) = try {
            synchronized(st) { Req(st, call, "").open() }
        } catch (f: Fail) {
            return call.respondText(f.json(), ContentType.Application.Json, HttpStatusCode.fromValue(f.status))
        }
        call.respondBytesWriter(ContentType.Text.EventStream) {
            try {
                writeStringUtf8(": ok\n\n")
                for (d in replay) writeStringUtf8("data: $d\n\n")
                while (true) {
                    flush()
                    val d = withTimeoutOrNull(15_000) { ch.receive() }
                    writeStringUtf8(if (d == null) ":\n\n" else "data: $d\n\n")
                }
            } finally {
                synchronized(st) { st.unsubscribe(ch) }
            }
        }
    }

    suspend fun RoutingContext.file(find: Req.() -> Blob) {
        val b = try {
            synchronized(st) { Req(st, call, "").find() }
        } catch (f: Fail) {
            return call.respondText(f.json(), ContentType.Application.Json, HttpStatusCode.fromValue(f.status))
        }
        call.respondBytes(b.bytes, ContentType.parse(b.mime))
    }

    fun Route.all() {
        // ── 登录与账号 ──
        api(Get, "/api/auth/state") {
            // 每次探测都续发令牌(Set-Cookie)。
            val u = token?.let { st.tokens[it] }?.let { st.identities[it] }
            if (u != null) setCookie = st.issue(u)
            AuthStateResponse(true, u?.user(), u?.let(st::accounts))
        }
        api(Post, "/api/auth/sms/send") {
            val phone = body<SendCodeBody>().phone.also(st::checkPhone)
            st.smsCodes[phone] = "000000"
            SendCodeResponse(true, devBypass = true)
        }
        api(Post, "/api/auth/login") {
            setCookie = st.issue(st.login(body<LoginBody>()))
            OkResponse(true)
        }
        api(Post, "/api/auth/reset-password") {
            val b = body<ResetPasswordBody>()
            val person = st.person(b.phone) ?: throw Fail(404, "该手机号未注册")
            st.checkPassword(b.newPassword)
            st.useCode(b.phone, b.code)
            person.password = b.newPassword
        }
        api(Post, "/api/auth/logout") {
            st.tokens.remove(token)
            setCookie = "autodev_auth=; Path=/; Max-Age=0"
        }
        api(Put, "/api/account") {
            val b = body<ChangePasswordBody>()
            val person = me.person
            when {
                b.currentPassword != null -> if (b.currentPassword != person.password) throw Fail(400, "当前密码错误")
                b.smsCode != null -> st.useCode(person.phone, b.smsCode!!)
                person.password != null -> throw Fail(400, "请输入当前密码或短信验证码")
            }
            st.checkPassword(b.newPassword)
            person.password = b.newPassword
            setCookie = st.issue(me)
        }
        api(Patch, "/api/account") {
            me.displayName = body<UpdateProfileBody>().displayName.trim().ifEmpty { throw Fail(400, "名称不能为空") }
            ProfileResponse(me.user(), st.accounts(me))
        }
        api(Put, "/api/account/phone") {
            val b = body<ChangePhoneBody>()
            st.checkPhone(b.phone)
            if (b.phone == me.person.phone) throw Fail(400, "新手机号与当前手机号相同")
            if (st.person(b.phone) != null) throw Fail(409, "该手机号已被其他账号使用")
            if (b.currentPassword != null && b.currentPassword != me.person.password) throw Fail(400, "当前密码错误")
            st.useCode(b.phone, b.code)
            me.person.phone = b.phone
            setCookie = st.issue(me)
            ProfileResponse(me.user(), st.accounts(me))
        }
        api(Post, "/api/me/account") {
            val b = body<SwitchAccountBody>()
            val target = when {
                b.accountId != null -> st.identities[b.accountId]?.takeIf { it.person == me.person } ?: throw Fail(404, "身份不存在")
                b.target == "personal" -> st.personal(me)
                else -> throw Fail(400, "请指定要切换的身份")
            }
            st.tokens[token!!] = target.id
            ProfileResponse(target.user(), st.accounts(target))
        }

        // ── 电脑与 AI 员工 ──
        api(Get, "/api/projects") { ProjectsResponse(st.projects.values.filter { me.id in it.members }.map { st.dto(it, me) }) }
        api(Get, "/api/projects/{pid}") { ProjectDetailResponse(st.dto(st.proj(me, p("pid")), me)) }
        api(Post, "/api/me/devices/confirm") { st.pair(me, body<ConnectDeviceBody>().code.trim()) }
        api(Delete, "/api/me/devices/{id}") { st.unbind(me, p("id")) }
        api(Get, "/api/servers") { CreatableServersResponse(st.machines.values.filter { st.canUse(me, it) }.map { st.creatable(it, me) }) }
        api(Get, "/api/servers/{id}") { MachineInfoResponse(st.machine(me, p("id")).info()) }
        api(Put, "/api/servers/{id}/workdirs") {
            val m = st.machine(me, p("id"))
            val dirs = body<WorkdirsBody>().dirs.map { it.trimEnd('/') }.distinct()
            dirs.firstOrNull { it !in m.dirs }?.let { throw Fail(400, "目录不存在:$it") }
            m.workDirs.clear()
            m.workDirs += dirs
            MachineInfoResponse(m.info())
        }
        api(Get, "/api/servers/{id}/fs") { st.list(st.machine(me, p("id")), q("path")) }
        api(Post, "/api/servers/{id}/fs") { st.mkdir(st.machine(me, p("id")), body<MkdirBody>().path) }
        api(Post, "/api/servers/{id}/services") { st.createProject(me, p("id"), body<CreateServiceBody>()) }
        api(Put, "/api/servers/{sid}/projects/{pid}") {
            st.owned(me, p("pid")).name = body<RenameProjectBody>().name.trim().ifEmpty { throw Fail(400, "名称不能为空") }
        }
        api(Delete, "/api/servers/{sid}/projects/{pid}") { st.dropProject(st.owned(me, p("pid"))) }
        api(Delete, "/api/projects/{pid}/members/leave") {
            val pr = st.proj(me, p("pid"))
            if (pr.ownerId == me.id) throw Fail(400, "创建者不能移除自己,请删除这个 AI 员工")
            pr.members -= me.id
        }
        api(Get, "/api/projects/{pid}/app-mounts") {
            val pr = st.proj(me, p("pid"))
            AppMountsResponse(pr.ownerId == me.id, st.mounts(pr, me))
        }
        api(Put, "/api/projects/{pid}/app-mounts") {
            val pr = st.owned(me, p("pid"))
            val b = body<AppMountBody>()
            if (st.apps.none { a -> a.capabilities.any { it.id == b.capabilityId } }) throw Fail(404, "岗位不存在")
            pr.mounts -= b.capabilityId
            if (b.enabled) pr.mounts += b.capabilityId
        }
        api(Get, "/api/projects/{pid}/files/search") { FileSearchResponse(st.files(st.proj(me, p("pid")))) }

        // ── 会话 ──
        val sessions = "/api/projects/{pid}/sessions"
        api(Get, sessions) {
            val pr = st.proj(me, p("pid"))
            SessionsResponse(st.sessions.values.filter { it.proj == pr && it.userId == me.id }.sortedByDescending { it.createdAt }.map(st::meta))
        }
        api(Post, sessions) { CreateSessionResponse(st.meta(st.newSession(st.proj(me, p("pid")), me))) }
        api(Delete, "$sessions/{sid}") {
            val s = st.sess(me, p("pid"), p("sid"))
            if (s.status == "running") throw Fail(409, "会话正在执行任务,请先停止再删除")
            st.sessions -= s.id
        }
        api(Post, "$sessions/{sid}/messages") {
            st.post(me, st.sess(me, p("pid"), p("sid")), body<SendMessageBody>(), base)
            OkResponse(true)
        }
        api(Post, "$sessions/{sid}/stop") { st.stop(st.sess(me, p("pid"), p("sid"))) }
        api(Post, "$sessions/{sid}/respond") {
            st.respond(st.sess(me, p("pid"), p("sid")), body<RespondBody>())
            OkResponse(true)
        }
        api(Post, "$sessions/{sid}/rewind") { st.rewind(st.sess(me, p("pid"), p("sid")), body<RewindBody>().checkpointSeq) }
        api(Get, "$sessions/{sid}/events/page") {
            val s = st.sess(me, p("pid"), p("sid"))
            val before = q("before")?.toIntOrNull() ?: Int.MAX_VALUE
            val older = s.events.filter { it.seq < before }
            val start = st.turnStart(older, q("turns")?.toIntOrNull() ?: 5)
            EventPageResponse(older.drop(start), start > 0)
        }
        get("$sessions/{sid}/events") {
            // mode=tail:没有 since 时回放最近 5 轮;有 since 时回放其后的全部事件;然后是 replay_end 哨兵与实时事件。
            stream {
                val s = st.sess(me, p("pid"), p("sid"))
                val since = q("since")?.toIntOrNull()
                val replay = if (since != null) s.events.filter { it.seq > since } else s.events.drop(st.turnStart(s.events, 5))
                (replay + ChatEvent(0, now().toDouble(), "replay_end")).map { J.encodeToString(it) } to st.subscribe("s:${s.id}")
            }
        }
        get("$sessions/{sid}/download") {
            file { st.blob("d/${st.sess(me, p("pid"), p("sid")).id}/${q("seq")}/${q("index")}") }
        }

        // ── 通知与站内信 ──
        get("/api/me/notices") {
            stream {
                me.unread.values.map { J.encodeToString(SessionNoticeFrame("notice", it, replay = true)) } to st.subscribe("u:${me.id}")
            }
        }
        api(Post, "/api/me/notices/read") {
            val sid = body<NoticesReadBody>().sessionId
            me.unread.remove(sid)
            st.publish("u:${me.id}", J.encodeToString(SessionNoticeFrame("read", sessionId = sid)))
        }
        api(Post, "/api/me/notices/viewing") { me.viewing = body<NoticesViewingBody>().sessionId }
        api(Get, "/api/me/inbox") {
            if (q("count") != null) UserNoticePage(unreadCount = me.inbox.count { it.readAt == null })
            else st.inbox(me, q("limit")?.toIntOrNull() ?: 50, q("before")?.toLongOrNull(), q("beforeId"))
        }
        api(Post, "/api/me/inbox/read") {
            val b = body<InboxReadBody>()
            me.inbox.replaceAll { if (it.readAt == null && (b.all == true || it.id in b.ids.orEmpty())) it.copy(readAt = now().toDouble()) else it }
        }

        // ── 计费与上传 ──
        api(Get, "/api/me/billing") { BillingSummary(me.points, 0.0, me.points, maxOf(me.points, 0.0), maxOf(-me.points, 0.0)) }
        api(Get, "/api/me/billing/ledger") { BillingLedgerPage(me.ledger.toList()) }
        api(Get, "/api/me/billing/enterprise") {
            if (me.tenantId == null) throw Fail(403, "仅企业身份有额度")
            BillingEnterprisePage(BillingEnterprisePage.Quota(me.points, me.points + me.monthUsed, me.monthUsed),
                me.ledger.take(q("pageSize")?.toIntOrNull() ?: 50))
        }
        api(Get, "/api/me/compute-status") {
            q("projectId")?.let { st.proj(me, it) }
            st.compute(me)
        }
        api(Post, "/api/oss/upload-ticket") {
            val b = body<OssUploadTicketBody>()
            st.me(token)
            if (b.size <= 0 || b.size > 100L * 1024 * 1024) throw Fail(400, "文件大小须在 100MB 以内")
            val key = st.nextId("up")
            st.tickets[key] = b
            OssUploadTicketResponse(key, "$base/oss/$key", b.mime)
        }
        put("/oss/{key}") {
            // 上传票据给出的直传地址:记下字节(按 key),供消息引用与测试核对。
            val bytes = call.receive<ByteArray>()
            val key = call.parameters["key"].orEmpty()
            val ok = synchronized(st) { st.tickets[key]?.let { st.blobs[key] = Blob(it.name, it.mime, bytes) } != null }
            call.respondText(if (ok) "" else Fail(404, "上传地址无效").json(), status = HttpStatusCode.fromValue(if (ok) 200 else 404))
        }
        get("/oss/{key}") { file { st.blob(p("key")) } }

        // ── IM ──
        api(Get, "/api/im/contacts") {
            val key = q("q").orEmpty()
            val found = st.colleagues(me).filter { key.isEmpty() || key in it.displayName || key in it.person.phone }
            ImContactsResponse(found.size, found.drop(q("offset")?.toIntOrNull() ?: 0).take(q("limit")?.toIntOrNull() ?: 20).map { it.contact() })
        }
        api(Get, "/api/im/conversations") { ImConversationsResponse(st.conversations(me)) }
        api(Delete, "/api/im/conversations") {
            val peer = st.peer(me, q("with")).id
            st.im -= st.conv(me, peer).toSet()
        }
        api(Get, "/api/im/messages") {
            val all = st.conv(me, st.peer(me, q("with")).id)
            val end = q("before")?.let { b -> all.indexOfFirst { it.id == b }.takeIf { it >= 0 } } ?: all.size
            ImMessagesResponse(all.subList(0, end).takeLast(q("limit")?.toIntOrNull() ?: 50).map { it.toMessage() })
        }
        api(Post, "/api/im/messages") { ImSendResponse(st.imSend(me, body<JsonObject>())) }
        api(Post, "/api/im/read") { st.markRead(me, st.peer(me, body<ImReadBody>().peer).id) }
        api(Get, "/api/im/images") {
            st.me(token)
            val key = q("key").orEmpty().also { st.blob(it) }
            ImFileUrlResponse("$base/oss/$key")
        }
        api(Get, "/api/im/files/{id}") {
            st.me(token)
            st.blob(p("id"))
            ImFileUrlResponse("$base/oss/${p("id")}")
        }

        // ── 记事本 ──
        val notebooks = "/api/me/notebooks"
        api(Get, notebooks) { NotebooksResponse(me.notebooks.toList()) }
        api(Post, notebooks) {
            val title = body<CreateNotebookBody>().title.trim().ifEmpty { throw Fail(400, "标题不能为空") }
            NotebookResponse(Notebook(st.nextId("nb"), title, createdAt = now().toDouble(), updatedAt = now().toDouble()).also { me.notebooks.add(0, it) })
        }
        api(Patch, "$notebooks/{id}") {
            val b = body<UpdateNotebookBody>()
            if (b.status != null && b.status !in listOf("pending", "executing", "done")) throw Fail(400, "状态无效")
            val title = b.title?.trim()?.ifEmpty { throw Fail(400, "标题不能为空") }
            NotebookResponse(st.editNotebook(me, p("id")) { it.copy(title = title ?: it.title, status = b.status ?: it.status) })
        }
        api(Delete, "$notebooks/{id}") { me.notebooks -= st.editNotebook(me, p("id")) { it } }
        api(Post, "$notebooks/{id}/items") {
            val item = st.item(body<CreateNotebookItemBody>().content)
            st.editNotebook(me, p("id")) { it.copy(items = it.items + item) }
            NotebookItemResponse(item)
        }
        api(Patch, "$notebooks/{id}/items/{iid}") {
            val item = st.item(body<UpdateNotebookItemBody>().content, p("iid"))
            st.editNotebook(me, p("id")) { nb ->
                if (nb.items.none { it.id == item.id }) throw Fail(404, "条目不存在")
                nb.copy(items = nb.items.map { if (it.id == item.id) item else it })
            }
            NotebookItemResponse(item)
        }
        api(Delete, "$notebooks/{id}/items/{iid}") {
            NotebookResponse(st.editNotebook(me, p("id")) { nb -> nb.copy(items = nb.items.filterNot { it.id == p("iid") }) })
        }

        // ── 版本清单与语音听写 ──
        api(Get, "/version.json") {
            val v = st.latestAndroid
            AppUpdateManifest(AppUpdateInfo(v, "$base/autodev-$v.ipa"), AppUpdateInfo(v, "$base/autodev-$v.apk", "版本 $v"))
        }
        webSocket("/api/stt/ws") {
            // 客户端发 start,再发 16 kHz 单声道 PCM16 二进制帧,可发 edit,最后 finish 或 cancel;
            // 文字由收到的音频时长算出:partial 随每帧更新,finish 时给 final 与 end,未付费时答 FUNDS 错误。
            val u = synchronized(st) { call.request.cookies["autodev_auth"]?.let { st.tokens[it] }?.let { st.identities[it] } }
            var bytes = 0L
            var edited: String? = null
            fun heard() = edited ?: String.format(Locale.ROOT, "听到 %.1f 秒语音", bytes / 32_000.0)
            suspend fun say(vararg kv: Pair<String, Any?>) = send(Frame.Text(obj(*kv).toString()))
            if (u == null) {
                say("type" to "error", "message" to "登录已失效,请重新登录")
                return@webSocket close()
            }
            for (f in incoming) {
                if (f is Frame.Binary) {
                    bytes += f.data.size
                    say("type" to "partial", "text" to heard())
                    continue
                }
                val m = (f as? Frame.Text)?.readText()?.let { runCatching { J.parseToJsonElement(it).jsonObject }.getOrNull() } ?: continue
                when (m["type"]?.jsonPrimitive?.content) {
                    "start" -> if (u.points <= 0) {
                        say("type" to "error", "code" to "FUNDS", "message" to "算力不足,请充值后再试")
                        break
                    }
                    "edit" -> edited = m["text"]?.jsonPrimitive?.content
                    "finish" -> {
                        synchronized(st) { st.charge(u, "stt", ceil(bytes / 32_000.0 / 60).coerceAtLeast(1.0)) }
                        say("type" to "final", "text" to heard())
                        say("type" to "end")
                        break
                    }
                    "cancel" -> break
                }
            }
            close()
        }
    }
}
