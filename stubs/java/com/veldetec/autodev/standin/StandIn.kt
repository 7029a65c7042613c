// 替身(stand-in):代替应用的服务端(在用户电脑上运行"AI 员工"的那台),只供测试与本地运行。
// 状态只在内存里;每个回答都由请求和这份状态算出。HTTP 入口见 StandInServer.kt。
package com.veldetec.autodev.standin

import com.veldetec.autodev.model.Account
import com.veldetec.autodev.model.AppMountsApp
import com.veldetec.autodev.model.AppMountsCapability
import com.veldetec.autodev.model.AppMountsPage
import com.veldetec.autodev.model.BillingLedgerPage
import com.veldetec.autodev.model.ChatEvent
import com.veldetec.autodev.model.ComputeStatus
import com.veldetec.autodev.model.ConnectDeviceResponse
import com.veldetec.autodev.model.CreatableMachine
import com.veldetec.autodev.model.CreateServiceBody
import com.veldetec.autodev.model.CreateServiceResponse
import com.veldetec.autodev.model.FileEntryDto
import com.veldetec.autodev.model.ImContact
import com.veldetec.autodev.model.ImConversation
import com.veldetec.autodev.model.ImFileBrief
import com.veldetec.autodev.model.ImImageBrief
import com.veldetec.autodev.model.ImLastMessage
import com.veldetec.autodev.model.ImMessage
import com.veldetec.autodev.model.ImMessagePush
import com.veldetec.autodev.model.LoginBody
import com.veldetec.autodev.model.MachineDirListing
import com.veldetec.autodev.model.MachineInfo
import com.veldetec.autodev.model.Notebook
import com.veldetec.autodev.model.NotebookItem
import com.veldetec.autodev.model.OssLimits
import com.veldetec.autodev.model.OssUploadTicketBody
import com.veldetec.autodev.model.Project
import com.veldetec.autodev.model.RespondAnswerItem
import com.veldetec.autodev.model.RespondBody
import com.veldetec.autodev.model.RespondValue
import com.veldetec.autodev.model.SendMessageBody
import com.veldetec.autodev.model.SessionMeta
import com.veldetec.autodev.model.SessionNotice
import com.veldetec.autodev.model.SessionNoticeFrame
import com.veldetec.autodev.model.SessionUser
import com.veldetec.autodev.model.UserNotice
import com.veldetec.autodev.model.UserNoticePage
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** 失败的回答:HTTP 状态码与错误体 {"error": message}(可带 code、needRegister)。 */
class Fail(val status: Int, message: String, val code: String? = null, val needRegister: Boolean = false) : Exception(message)

internal val J = Json { encodeDefaults = true; ignoreUnknownKeys = true; coerceInputValues = true }

internal fun now() = System.currentTimeMillis()

/** 字符串、数字、布尔、null、列表、Map 与 JsonElement 转成 JsonElement。 */
internal fun js(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to js(it.value) })
    is List<*> -> JsonArray(v.map(::js))
    else -> error("不能转成 JSON: $v")
}

internal fun obj(vararg kv: Pair<String, Any?>) = js(mapOf(*kv)) as JsonObject

private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

private fun parent(path: String) = path.substringBeforeLast('/').ifEmpty { "/" }

/** 手机号下的登录人:密码对其下各身份通用。 */
class Person(var phone: String, var password: String?)

/** 一个身份(个人版,或带 tenant 的企业版);同一手机号下可有两个。 */
class Identity(
    val id: String, val person: Person, val tenantId: String?, val tenantName: String?,
    val role: String, var displayName: String,
) {
    /** 算力点数。每个账号开始都没有付费(0 点:算力受阻);没有接口能充值,只有测试代码直接改它。 */
    @Volatile var points = 0.0
    var monthUsed = 0.0
    val createdAt = now()
    val ledger = mutableListOf<BillingLedgerPage.BillingLedgerEntry>()
    val notebooks = mutableListOf<Notebook>()
    val inbox = mutableListOf<UserNotice>()
    val unread = linkedMapOf<String, SessionNotice>()
    var viewing: String? = null

    fun user() = SessionUser(id, tenantId.orEmpty(), person.phone, displayName, role, "active", createdAt.toDouble(), person.phone, person.password != null)
    fun contact() = ImContact(id, displayName, role, person.phone)
}

/** 一台接入的电脑:工作目录与一棵目录树(目录集合 + 文件路径 → 大小)。 */
class Machine(val id: String, var name: String, val ownerId: String, val home: String) {
    @Volatile var online = true
    /** 本机可同时执行的任务数。 */
    @Volatile var maxRuns = 2
    val workDirs = mutableListOf<String>()
    val dirs = sortedSetOf<String>()
    val files = sortedMapOf<String, Long>()

    fun mkdirs(path: String) {
        var p = path
        while (dirs.add(p) && p != "/") p = parent(p)
    }

    fun info() = MachineInfo(id, name, online, workDirs.toList())
}

/** 一个 AI 员工(项目):在某台电脑的某个文件夹里,成员含创建者。 */
class Proj(val id: String, var name: String, val machine: Machine, val dir: String, val ownerId: String) {
    val createdAt = now()
    /** 备注(列表里代替名称显示);没有接口能改,测试直接设。 */
    var note = ""
    val members = mutableSetOf(ownerId)
    val mounts = mutableSetOf<String>()
}

class Sess(val id: String, val proj: Proj, val userId: String) {
    val createdAt = now()
    var title = "新会话"
    var status = "idle"
    var nextSeq = 1
    val events = mutableListOf<ChatEvent>()
    var run: Job? = null
    var question: JsonObject? = null
}

/** 存下的文件字节;过了 [expiresAt] 下载答 410。 */
class Blob(val name: String, val mime: String, val bytes: ByteArray, @Volatile var expiresAt: Long = Long.MAX_VALUE)

class StandIn {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val identities = linkedMapOf<String, Identity>()
    val machines = linkedMapOf<String, Machine>()
    val projects = linkedMapOf<String, Proj>()
    val sessions = linkedMapOf<String, Sess>()
    /** 待用的 8 位配对码 → 配对后那台电脑的名字。 */
    val pairingCodes = mutableMapOf("12345678" to "新电脑", "87654321" to "测试服务器")
    /** 上传的字节(按票据 key)、IM 文件(按文件 id)与交付文件("d/会话id/seq/index")。 */
    val blobs = mutableMapOf<String, Blob>()
    val tokens = mutableMapOf<String, String>()
    val smsCodes = mutableMapOf<String, String>()
    val tickets = mutableMapOf<String, OssUploadTicketBody>()
    val im = mutableListOf<ImMessagePush>()
    private val imRead = mutableMapOf<String, Long>()
    /** 交付文件与 IM 文件的有效期。 */
    @Volatile var fileTtlMs = 7 * 86_400_000L
    /** 发出消息到作答的间隔。 */
    @Volatile var replyDelayMs = 300L
    @Volatile var latestAndroid = "0.1.52"
    private var counter = 0L
    internal val subs = mutableListOf<Pair<String, Channel<String>>>()

    val apps = listOf(
        AppMountsApp("data", "数据分析", "查询业务库并出报表", "chart", canMount = true, capabilities = listOf(
            AppMountsCapability("cap-sql", "sql", "数据查询", "db", permits = listOf("db-analysis"),
                pages = listOf(AppMountsPage("report", "报表", "web"))),
        )),
        AppMountsApp("web", "浏览器助手", "打开网页并摘录内容", "globe", canMount = true, capabilities = listOf(
            AppMountsCapability("cap-browse", "browse", "网页浏览", "web", permits = listOf("browser")),
        )),
    )

    fun nextId(prefix: String) = "$prefix${++counter}"

    init { seed() }

    // ── 推送:会话事件流("s:会话id")与通知流("u:身份id") ──

    fun subscribe(key: String) = Channel<String>(Channel.UNLIMITED).also { subs += key to it }
    fun unsubscribe(ch: Channel<String>) { subs.removeAll { it.second == ch } }
    fun publish(key: String, data: String) = subs.filter { it.first == key }.forEach { it.second.trySend(data) }

    // ── 登录 ──

    fun me(token: String?) = token?.let { tokens[it] }?.let { identities[it] } ?: throw Fail(401, "登录已失效,请重新登录")
    fun issue(u: Identity): String {
        val t = UUID.randomUUID().toString()
        tokens[t] = u.id
        return "autodev_auth=$t; Path=/; HttpOnly; Max-Age=2592000"
    }
    fun person(phone: String) = identities.values.firstOrNull { it.person.phone == phone }?.person
    fun accounts(u: Identity) = identities.values.filter { it.person == u.person }.map { Account(it.id, it.tenantId, it.role, it.displayName, it.tenantName) }
    fun checkPhone(phone: String) { if (!Regex("1\\d{10}").matches(phone)) throw Fail(400, "请输入正确的手机号") }
    fun checkPassword(pw: String) { if (pw.length < 6) throw Fail(400, "密码至少 6 位") }
    fun useCode(phone: String, code: String, consume: Boolean = true) {
        when (smsCodes[phone]) {
            null -> throw Fail(400, "请先获取验证码")
            code -> if (consume) smsCodes.remove(phone)
            else -> throw Fail(400, "验证码错误")
        }
    }

    fun login(b: LoginBody): Identity {
        checkPhone(b.phone)
        var p = person(b.phone)
        when {
            b.password != null -> if (p == null || p.password != b.password) throw Fail(400, "手机号或密码错误")
            b.code != null -> {
                useCode(b.phone, b.code, consume = false)
                val pw = b.newPassword
                if (p == null) {
                    if (pw == null) throw Fail(409, "该手机号未注册,请设置密码完成注册", needRegister = true)
                    checkPassword(pw)
                    val id = nextId("u")
                    identities[id] = Identity(id, Person(b.phone, pw), null, null, "developer", "用户${b.phone.takeLast(4)}")
                    p = identities.getValue(id).person
                } else if (pw != null) {
                    checkPassword(pw)
                    p.password = pw
                }
                smsCodes.remove(b.phone)
            }
            else -> throw Fail(400, "请输入验证码或密码")
        }
        val mine = identities.values.filter { it.person == p }
        return mine.find { it.id == b.accountId } ?: mine.first()
    }

    /** 同一手机号下的个人版身份;没有就建一个(一键进入个人版)。 */
    fun personal(u: Identity) = identities.values.find { it.person == u.person && it.tenantId == null }
        ?: nextId("u").let { Identity(it, u.person, null, null, "developer", u.displayName).also { n -> identities[it] = n } }

    // ── 电脑与项目 ──

    fun canUse(u: Identity, m: Machine) = m.ownerId == u.id || (u.tenantId != null && identities[m.ownerId]?.tenantId == u.tenantId)
    fun machine(u: Identity, id: String) = machines[id]?.takeIf { m -> canUse(u, m) || projects.values.any { it.machine == m && u.id in it.members } }
        ?: throw Fail(404, "电脑不存在")
    fun creatable(m: Machine, u: Identity): CreatableMachine {
        val owner = identities.getValue(m.ownerId)
        return CreatableMachine(m.id, m.name, m.ownerId.takeIf { it == u.id }, owner.tenantName, owner.displayName, m.online, m.workDirs.toList())
    }

    fun pair(u: Identity, code: String): ConnectDeviceResponse {
        if (!Regex("\\d{8}").matches(code)) throw Fail(400, "请输入 8 位配对码")
        val name = pairingCodes.remove(code) ?: throw Fail(404, "配对码无效或已过期")
        val m = newMachine(nextId("m"), name, u.id, "/home/user")
        return ConnectDeviceResponse(true, m.id, null, m.name, if (u.tenantId == null) "personal" else "enterprise")
    }

    fun unbind(u: Identity, id: String) {
        val m = machine(u, id)
        if (m.ownerId != u.id) throw Fail(403, "只有绑定这台电脑的人可以解绑")
        projects.values.filter { it.machine == m }.forEach(::dropProject)
        machines.remove(id)
    }

    fun list(m: Machine, path: String?): MachineDirListing {
        val p = (path ?: m.home).trimEnd('/').ifEmpty { "/" }
        if (p !in m.dirs) throw Fail(404, "目录不存在:$p")
        val entries = m.dirs.filter { it != "/" && parent(it) == p }.map { FileEntryDto(it.substringAfterLast('/'), it, "dir") } +
            m.files.filterKeys { parent(it) == p }.map { (f, size) -> FileEntryDto(f.substringAfterLast('/'), f, "file", size) }
        return MachineDirListing(p, if (p == "/") null else parent(p), m.home, entries)
    }

    fun mkdir(m: Machine, path: String) {
        val p = path.trimEnd('/')
        if (!p.startsWith("/") || p.isEmpty()) throw Fail(400, "路径无效")
        if (p in m.dirs || p in m.files) throw Fail(409, "文件夹已存在")
        if (parent(p) !in m.dirs) throw Fail(404, "上级目录不存在")
        m.dirs += p
    }

    fun createProject(u: Identity, serverId: String, b: CreateServiceBody): CreateServiceResponse {
        val m = machine(u, serverId)
        if (!canUse(u, m)) throw Fail(403, "无权在这台电脑上创建")
        if (!m.online) throw Fail(409, "电脑已离线")
        val name = b.name.trim().ifEmpty { throw Fail(400, "请输入名称") }
        val workdir = b.workdir.trimEnd('/')
        if (workdir !in m.dirs) throw Fail(400, "工作目录不存在:$workdir")
        val adopt = b.adoptDir?.let { if (it.startsWith("/")) it.trimEnd('/') else "$workdir/$it" }
        val dir = adopt?.also { if (it !in m.dirs) throw Fail(404, "文件夹不存在:$it") }
            ?: "$workdir/${name.replace(Regex("""[/\\:*?"<>|]"""), "")}".also {
                if (it in m.dirs) throw Fail(409, "文件夹已存在,请换个名称或直接接入")
                m.dirs += it
            }
        if (projects.values.any { it.machine == m && it.dir == dir }) throw Fail(409, "这个文件夹已接入 AI 员工")
        val p = Proj(nextId("p"), name, m, dir, u.id).also { projects[it.id] = it }
        return CreateServiceResponse(dto(p, u), p.id)
    }

    fun proj(u: Identity, id: String) = projects[id]?.takeIf { u.id in it.members } ?: throw Fail(404, "AI 员工不存在")
    fun owned(u: Identity, id: String) = proj(u, id).also { if (it.ownerId != u.id) throw Fail(403, "只有创建者可以管理这个 AI 员工") }
    fun dropProject(p: Proj) {
        sessions.values.filter { it.proj == p }.forEach { it.run?.cancel(); sessions.remove(it.id) }
        projects.remove(p.id)
    }

    fun dto(p: Proj, u: Identity): Project {
        val owner = identities.getValue(p.ownerId)
        val ss = sessions.values.filter { it.proj == p }
        return Project(
            id = p.id, name = p.name, note = p.note, tenantId = owner.tenantId.orEmpty(), serverId = p.machine.id,
            dirName = p.dir.substringAfterLast('/'), createdAt = p.createdAt.toDouble(),
            lastActivityAt = ss.mapNotNull { it.events.lastOrNull()?.ts }.maxOrNull() ?: p.createdAt.toDouble(),
            serverOnline = p.machine.online, serverName = p.machine.name,
            sessionCount = ss.count { it.userId == u.id }, runningCount = ss.count { it.status == "running" },
            personal = owner.tenantId == null, ownerTenantName = owner.tenantName, manageable = p.ownerId == u.id,
            canFiles = true, memberCount = p.members.size - 1,
        )
    }

    fun mounts(p: Proj, u: Identity) = apps.map { a ->
        a.copy(canMount = p.ownerId == u.id, capabilities = a.capabilities.map { it.copy(mounted = it.id in p.mounts, canMount = p.ownerId == u.id) })
    }

    fun files(p: Proj) = (p.machine.dirs.filter { it.startsWith("${p.dir}/") }.map { FileEntryDto(it.substringAfterLast('/'), it.removePrefix("${p.dir}/"), "dir") } +
        p.machine.files.filterKeys { it.startsWith("${p.dir}/") }.map { (f, size) -> FileEntryDto(f.substringAfterLast('/'), f.removePrefix("${p.dir}/"), "file", size) })

    // ── 会话与对话 ──

    fun sess(u: Identity, pid: String, sid: String) = proj(u, pid).let { p -> sessions[sid]?.takeIf { it.proj == p && it.userId == u.id } }
        ?: throw Fail(404, "会话不存在")
    fun newSession(p: Proj, u: Identity) = Sess(nextId("s"), p, u.id).also { sessions[it.id] = it }
    fun meta(s: Sess) = SessionMeta(s.id, s.proj.id, s.title, status = s.status, createdAt = s.createdAt.toDouble(),
        msgCount = s.events.count { it.kind == "user" }, userId = s.userId)

    private fun add(s: Sess, kind: String, data: JsonObject) {
        val e = ChatEvent(s.nextSeq++, now().toDouble(), kind, data)
        s.events += e
        publish("s:${s.id}", J.encodeToString(e))
    }

    /** 事件列表里倒数 [turns] 轮(每轮从检查点起)的起始下标。 */
    fun turnStart(list: List<ChatEvent>, turns: Int): Int {
        val starts = list.indices.filter { list[it].kind == "checkpoint" }
        return if (starts.size <= turns) 0 else starts[starts.size - turns]
    }

    fun charge(u: Identity, kind: String, cost: Double, projectId: String? = null) {
        u.points -= cost
        u.monthUsed += cost
        u.ledger.add(0, BillingLedgerPage.BillingLedgerEntry(nextId("l"), kind, -cost, projectId, createdAt = now().toDouble()))
    }

    fun compute(u: Identity): ComputeStatus {
        val ent = u.tenantId != null
        if (u.points > 0) return ComputeStatus(if (ent) "enterprise" else "personal")
        return ComputeStatus(
            if (ent) "enterprise" else "personal", true, "funds", "算力不足",
            if (ent) "已达管理员设定的算力额度,请联系管理员调整" else "算力余额不足,请充值后再试",
            recharge = !ent, canManage = u.role == "tenant_admin",
        )
    }

    /** 发消息:查算力、电脑与并发,记一笔开销,再开始一轮。 */
    fun post(u: Identity, s: Sess, b: SendMessageBody, base: String) {
        if (u.points <= 0) throw Fail(402, "算力不足,请充值后再试", code = "FUNDS")
        val m = s.proj.machine
        if (!m.online) throw Fail(409, "电脑已离线,请稍后再试")
        if (s.status == "running") throw Fail(409, "会话正在执行任务,请稍候")
        if (sessions.values.count { it.proj.machine == m && it.status == "running" } >= m.maxRuns) {
            throw Fail(429, "机器并发任务数已达上限,本服务器可同时执行的任务总数为 ${m.maxRuns}")
        }
        val nb = b.notebookId?.let { id -> u.notebooks.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: throw Fail(404, "记事本不存在") }
        charge(u, "chat", 1.0, s.proj.id)
        val files = b.files.orEmpty().map { f ->
            val size = f.ossKey?.let { blobs[it]?.bytes?.size?.toLong() } ?: f.size
            obj("name" to f.name, "url" to f.ossKey?.let { "$base/oss/$it" }, "size" to size)
        }
        val reply = StringBuilder("收到:${b.text}")
        val images = b.images.orEmpty()
        if (images.isNotEmpty()) reply.append("\n图片 ${images.size} 张")
        files.forEach { reply.append("\n附件 ${it.str("name")}(${it["size"]} 字节)") }
        if (nb != null) {
            val n = u.notebooks[nb].copy(status = "executing", executingProjectId = s.proj.id, executingSessionId = s.id, updatedAt = now().toDouble())
            u.notebooks[nb] = n
            reply.append("\n按记事本「${n.title}」执行 ${n.items.size} 条:").append(n.items.joinToString("") { "\n- ${it.content}" })
        }
        begin(s, b.text, images.map { "$base/oss/$it" }, files)
        answer(s, b.text, reply.toString())
    }

    private fun begin(s: Sess, text: String, images: List<String> = emptyList(), files: List<JsonObject> = emptyList()) {
        add(s, "checkpoint", obj("id" to nextId("cp"), "shadowCommit" to "%08x".format(text.hashCode()), "dirty" to false, "preview" to text.take(40)))
        add(s, "user", obj("text" to text, "images" to images, "files" to files))
        if (s.title == "新会话") s.title = text.take(20)
        s.status = "running"
        add(s, "status", obj("state" to "running"))
    }

    /** 问句(以问号结尾)给出问题卡,等用户作答;其余稍后作答,点名 txt/md/html/csv/json 文件时附上交付。 */
    private fun answer(s: Sess, text: String, reply: String) {
        val t = text.trim()
        if (t.endsWith("?") || t.endsWith("？")) {
            val options = t.trimEnd('?', '？').split("还是").map { it.trim() }.filter { it.isNotEmpty() }.takeIf { it.size > 1 } ?: listOf("是", "否")
            val q = obj(
                "id" to nextId("q"), "variant" to "options", "toolName" to "AskUserQuestion",
                "questions" to listOf(obj("question" to t, "header" to "请选择", "multiSelect" to false, "options" to options.map { obj("label" to it) })),
            )
            s.question = q
            add(s, "question", q)
            notice(s, SessionNotice.Kind.question, t)
        } else {
            later(s) { finish(s, reply, FILE.find(t)?.value, t) }
        }
    }

    private fun later(s: Sess, block: () -> Unit) {
        s.run = scope.launch {
            delay(replyDelayMs)
            synchronized(this@StandIn) { if (isActive) block() }
        }
    }

    private fun finish(s: Sess, reply: String, fileName: String?, request: String, quiet: Boolean = false) {
        val started = s.events.lastOrNull { it.kind == "user" }?.ts ?: now().toDouble()
        add(s, "assistant", obj("text" to reply))
        if (fileName != null) {
            val bytes = when (fileName.substringAfterLast('.').lowercase()) {
                "html" -> "<!DOCTYPE html><html><body><h1>$fileName</h1><p>$request</p></body></html>"
                "json" -> obj("file" to fileName, "request" to request).toString()
                else -> "# $fileName\n\n$request\n"
            }.toByteArray()
            val path = "${s.proj.dir}/$fileName"
            blobs["d/${s.id}/${s.nextSeq}/0"] = Blob(fileName, OssLimits.docMimeOf(fileName) ?: "text/plain", bytes, now() + fileTtlMs)
            s.proj.machine.files[path] = bytes.size.toLong()
            add(s, "file_delivery", obj("files" to listOf(obj("name" to fileName, "path" to path, "size" to bytes.size))))
        }
        add(s, "result", obj("subtype" to "success", "durationMs" to now() - started, "inputTokens" to request.length,
            "outputTokens" to reply.length, "isError" to false, "text" to reply))
        add(s, "status", obj("state" to "finished"))
        s.status = "idle"
        s.run = null
        if (!quiet) notice(s, SessionNotice.Kind.result, reply)
    }

    fun respond(s: Sess, b: RespondBody) {
        val q = s.question?.takeIf { it.str("id") == b.id } ?: throw Fail(404, "这个问题已失效")
        s.question = null
        val answers = b.answers.orEmpty()
        add(s, "answer", obj("id" to b.id, "behavior" to b.behavior, "variant" to q["variant"],
            "answers" to answers.map { J.encodeToJsonElement(RespondAnswerItem.serializer(), it) }, "message" to b.message))
        val said = answers.joinToString("、") { a -> (a.value as? RespondValue.Text)?.value ?: (a.value as RespondValue.List).values.joinToString("、") }
        val reply = if (b.behavior == "allow") "你的回答:$said" else "已拒绝" + (b.message?.let { ":$it" } ?: "")
        later(s) { finish(s, reply, null, said) }
    }

    fun stop(s: Sess) {
        if (s.status != "running") return
        s.run?.cancel()
        s.run = null
        s.question = null
        s.status = "idle"
        add(s, "status", obj("state" to "interrupted", "text" to "已停止"))
    }

    /** 回到检查点:删掉它及之后的事件,在它的 seq 上记一条 rewind(keepSeq 与那一轮的提问,供草稿回填)。 */
    fun rewind(s: Sess, checkpointSeq: Int) {
        if (s.status == "running") throw Fail(409, "会话正在执行任务,请先停止")
        if (s.events.none { it.seq == checkpointSeq && it.kind == "checkpoint" }) throw Fail(404, "检查点不存在")
        val prompt = s.events.firstOrNull { it.seq > checkpointSeq && it.kind == "user" }?.data?.jsonObject?.str("text")
        s.events.removeAll { it.seq >= checkpointSeq }
        // 删掉的 seq 重新使用:rewind 事件就落在检查点原来的 seq 上。
        s.nextSeq = checkpointSeq
        add(s, "rewind", obj("keepSeq" to checkpointSeq - 1, "prompt" to prompt))
    }

    fun blob(key: String) = blobs[key]?.also { if (it.expiresAt < now()) throw Fail(410, "文件已过期") } ?: throw Fail(404, "文件不存在")

    // ── 通知 ──

    private fun notice(s: Sess, kind: SessionNotice.Kind, content: String) {
        val u = identities[s.userId] ?: return
        if (u.viewing == s.id) return
        val n = SessionNotice(s.proj.id, s.id, s.title, kind, content.take(200), false, ts = now())
        u.unread[s.id] = n
        publish("u:${u.id}", J.encodeToString(SessionNoticeFrame("notice", n)))
    }

    fun inbox(u: Identity, limit: Int, before: Long?, beforeId: String?): UserNoticePage {
        val all = u.inbox
        val start = beforeId?.let { id -> all.indexOfFirst { it.id == id } + 1 }
            ?: before?.let { b -> all.indexOfFirst { it.createdAt < b }.let { if (it < 0) all.size else it } } ?: 0
        return UserNoticePage(all.drop(start).take(limit), all.count { it.readAt == null }, start + limit < all.size)
    }

    // ── IM ──

    fun colleagues(u: Identity): List<Identity> {
        val t = u.tenantId ?: throw Fail(403, "个人版没有企业通讯录")
        return identities.values.filter { it.tenantId == t && it != u }
    }
    fun peer(u: Identity, id: String?) = colleagues(u).find { it.id == id } ?: throw Fail(404, "联系人不存在")
    fun conv(u: Identity, peer: String) = im.filter { (it.from == u.id && it.to == peer) || (it.from == peer && it.to == u.id) }
    private fun num(id: String) = id.filter(Char::isDigit).toLong()

    fun conversations(u: Identity) = colleagues(u).mapNotNull { p ->
        val ms = conv(u, p.id).ifEmpty { return@mapNotNull null }
        val last = ms.last()
        val mark = imRead["${u.id}>${p.id}"] ?: 0
        ImConversation(p.contact(), ImLastMessage(last.id, last.kind, last.body, last.from, last.file, last.ts),
            ms.count { it.from == p.id && num(it.id) > mark }, last.ts)
    }.sortedByDescending { it.lastAt }

    fun markRead(u: Identity, peer: String) { conv(u, peer).lastOrNull()?.let { imRead["${u.id}>$peer"] = num(it.id) } }

    fun push(from: Identity, to: Identity, kind: String, body: String = "", file: ImFileBrief? = null, images: List<ImImageBrief>? = null): ImMessagePush {
        val m = ImMessagePush(nextId("im"), from.id, to.id, kind, body, file, images, now(), listOf(from.id, to.id).sorted().joinToString(":"), from.displayName)
        im += m
        val frame = J.encodeToString(SessionNoticeFrame("im", im = m))
        publish("u:${from.id}", frame)
        publish("u:${to.id}", frame)
        return m
    }

    /** 发 IM:文字、图片(上传的 key)、文件(上传的 key、会话交付或已有 IM 文件);同事随后回一条。 */
    fun imSend(u: Identity, b: JsonObject): ImMessage {
        val to = peer(u, b.str("to"))
        val m = when (b.str("kind")) {
            "text" -> {
                val text = b.str("body").orEmpty().trim()
                if (text.isEmpty()) throw Fail(400, "消息不能为空")
                if (text.length > 4000) throw Fail(400, "消息过长(最多 4000 字)")
                push(u, to, "text", text)
            }
            "image" -> push(u, to, "image", images = (b["images"] as? JsonArray).orEmpty().map {
                val key = it.jsonObject.str("key").orEmpty()
                ImImageBrief(key, it.jsonObject.str("name") ?: "图片", blob(key).bytes.size.toLong())
            }.ifEmpty { throw Fail(400, "未选择图片") })
            "file" -> {
                val f = b["file"] as? JsonObject ?: throw Fail(400, "缺少文件")
                val src = f.str("key")?.let(::blob) ?: f.str("fileId")?.let(::blob)
                    ?: f.str("projectId")?.let { pid -> blob("d/${sess(u, pid, f.str("sessionId").orEmpty()).id}/${f["seq"]}/${f["index"]}") }
                    ?: throw Fail(400, "缺少文件")
                val id = nextId("f")
                blobs[id] = Blob(f.str("name") ?: src.name, src.mime, src.bytes, now() + fileTtlMs)
                push(u, to, "file", file = ImFileBrief(id, blobs.getValue(id).name, src.bytes.size.toLong()))
            }
            else -> throw Fail(400, "不支持的消息类型")
        }
        scope.launch {
            delay(50)
            synchronized(this@StandIn) {
                val said = if (m.kind == "text") ":${m.body}" else if (m.kind == "file") "文件 ${m.file?.name}" else " ${m.images?.size} 张图片"
                push(to, u, "text", "收到$said")
            }
        }
        return m.toMessage()
    }

    // ── 记事本 ──

    fun editNotebook(u: Identity, id: String, change: (Notebook) -> Notebook): Notebook {
        val i = u.notebooks.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: throw Fail(404, "记事本不存在")
        return change(u.notebooks[i]).copy(updatedAt = now().toDouble()).also { u.notebooks[i] = it }
    }

    fun item(content: String, id: String = nextId("it")) = NotebookItem(id, content.trim().ifEmpty { throw Fail(400, "内容不能为空") }, now().toDouble())

    // ── 初始数据 ──

    private fun newMachine(id: String, name: String, ownerId: String, home: String) = Machine(id, name, ownerId, home).also { m ->
        listOf("work", "docs", "work/demo").forEach { m.mkdirs("$home/$it") }
        m.files["$home/docs/readme.txt"] = 120
        machines[id] = m
    }

    private fun seed() {
        val zhang = Person(PHONE, PASSWORD)
        val ent = Identity("u1e", zhang, "t1", "示例科技", "tenant_admin", "张三").also { identities[it.id] = it }
        val own = Identity("u1p", zhang, null, null, "developer", "张三").also { identities[it.id] = it }
        val li = Identity("u2e", Person("13800000002", PASSWORD), "t1", "示例科技", "developer", "李四").also { identities[it.id] = it }
        Identity("u3e", Person("13800000003", PASSWORD), "t1", "示例科技", "developer", "王五").also { identities[it.id] = it }

        val dev = newMachine("m1", "开发机", ent.id, "/home/dev").apply { workDirs += "/home/dev/work" }
        newMachine("m2", "个人笔记本", own.id, "/home/zhang").apply { workDirs += "/home/zhang/work" }
        listOf("website", "website/src", "reports").forEach { dev.mkdirs("/home/dev/work/$it") }
        dev.files["/home/dev/work/website/README.md"] = 64
        dev.files["/home/dev/work/website/src/index.html"] = 512
        val site = Proj("p1", "官网助手", dev, "/home/dev/work/website", ent.id).apply { members += li.id }
        val reports = Proj("p2", "数据报表", dev, "/home/dev/work/reports", li.id).apply { members += ent.id }
        val ledger = Proj("p3", "个人记账", machines.getValue("m2"), "/home/zhang/work/demo", own.id)
        listOf(site, reports, ledger).forEach { projects[it.id] = it }

        val history = Sess("s1", site, ent.id).also { sessions[it.id] = it }
        for (i in 1..8) {
            begin(history, "历史需求 $i")
            finish(history, "收到:历史需求 $i", null, "历史需求 $i", quiet = true)
        }

        ent.notebooks += Notebook("nb1", "本周需求", createdAt = now().toDouble(), updatedAt = now().toDouble(),
            items = listOf(item("整理登录页文案", "it1"), item("补充导出功能", "it2")))
        val categories = listOf("billing", "app", "app-request", "auth")
        for (u in listOf(ent, own)) for (i in 0 until 60) {
            u.inbox += UserNotice(nextId("n"), categories[i % 4], "通知 ${i + 1}", "第 ${i + 1} 条站内消息", null,
                (now() - i * 3_600_000L).toDouble(), if (i < 5) null else now().toDouble())
        }
        for (i in 1..60) if (i % 2 == 0) push(ent, li, "text", "第 $i 条消息") else push(li, ent, "text", "第 $i 条消息")
        markRead(ent, li.id)
        push(li, ent, "text", "方便看一下报表吗")
    }

    companion object {
        /** 已有的用户:这个手机号下有企业版(示例科技,管理员)与个人版两个身份。 */
        const val PHONE = "13800000001"
        const val PASSWORD = "demo1234"
        private val FILE = Regex("""[\w\-\u4e00-\u9fff]+\.(txt|md|html|csv|json)\b""", RegexOption.IGNORE_CASE)
    }
}
