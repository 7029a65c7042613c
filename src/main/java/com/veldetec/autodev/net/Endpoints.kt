/*
 * Builds request descriptors for the app's HTTP API without sending anything: each function
 * returns an Endpoint value that holds an HTTP method, a list of path segments, and optional query
 * pairs, JSON body string and timeout. Typed model bodies are turned into strings here by the
 * shared endpointJson, using each model's own serializer, so callers pass typed values and never
 * build JSON themselves. Caller-supplied IDs are placed into the path as their own list elements
 * instead of being joined into one string. Some builders leave a query parameter out when its
 * input is null or empty, so the order and presence of query pairs depend on the arguments. The
 * object keeps no state of its own, so its functions can be called in any order; those that pass
 * no timeoutMs leave it at whatever default Endpoint itself declares.
 */
package com.veldetec.autodev.net

import com.veldetec.autodev.model.AppMountBody
import com.veldetec.autodev.model.ChangePasswordBody
import com.veldetec.autodev.model.ChangePhoneBody
import com.veldetec.autodev.model.ConnectDeviceBody
import com.veldetec.autodev.model.CreateNotebookBody
import com.veldetec.autodev.model.CreateNotebookItemBody
import com.veldetec.autodev.model.CreateServiceBody
import com.veldetec.autodev.model.ImReadBody
import com.veldetec.autodev.model.ImSendFileBody
import com.veldetec.autodev.model.ImSendImagesBody
import com.veldetec.autodev.model.ImSendTextBody
import com.veldetec.autodev.model.ImSendUploadFileBody
import com.veldetec.autodev.model.InboxReadBody
import com.veldetec.autodev.model.LoginBody
import com.veldetec.autodev.model.MkdirBody
import com.veldetec.autodev.model.NoticesReadBody
import com.veldetec.autodev.model.NoticesViewingBody
import com.veldetec.autodev.model.OssUploadTicketBody
import com.veldetec.autodev.model.RenameProjectBody
import com.veldetec.autodev.model.ResetPasswordBody
import com.veldetec.autodev.model.RespondBody
import com.veldetec.autodev.model.RewindBody
import com.veldetec.autodev.model.SendCodeBody
import com.veldetec.autodev.model.SendFileBody
import com.veldetec.autodev.model.SendMessageBody
import com.veldetec.autodev.model.SwitchAccountBody
import com.veldetec.autodev.model.UpdateNotebookBody
import com.veldetec.autodev.model.UpdateNotebookItemBody
import com.veldetec.autodev.model.UpdateProfileBody
import com.veldetec.autodev.model.WorkdirsBody

/**
 * 端点路径表。
 * 这里只描述"哪一条端点"，不触网、不碰认证/调度，保持纯数据。
 */
internal object Endpoints {

    /** 登录态探针：GET api/auth/state，超时 8s。 */
    fun authState(): Endpoint = Endpoint("GET", listOf("api", "auth", "state"), timeoutMs = 8_000)

    /** 登录：POST api/auth/login，入参 [body] 由 `endpointJson` 编码。 */
    fun login(body: LoginBody): Endpoint = Endpoint("POST", listOf("api", "auth", "login"), body = endpointJson.encodeToString(LoginBody.serializer(), body))

    /** 发送短信验证码：POST api/auth/sms/send。 */
    fun sendSmsCode(body: SendCodeBody): Endpoint = Endpoint("POST", listOf("api", "auth", "sms", "send"), body = endpointJson.encodeToString(SendCodeBody.serializer(), body))

    /** 忘记密码：POST api/auth/reset-password。 */
    fun resetPassword(body: ResetPasswordBody): Endpoint =
        Endpoint("POST", listOf("api", "auth", "reset-password"), body = endpointJson.encodeToString(ResetPasswordBody.serializer(), body))

    /** 退出登录：POST api/auth/logout。 */
    fun logout(): Endpoint = Endpoint("POST", listOf("api", "auth", "logout"))

    /** 修改密码：PUT api/account（注意是 PUT，非 PATCH）。 */
    fun changePassword(body: ChangePasswordBody): Endpoint =
        Endpoint("PUT", listOf("api", "account"), body = endpointJson.encodeToString(ChangePasswordBody.serializer(), body))

    /** 修改资料：PATCH api/account，入参 [body]=[UpdateProfileBody]。 */
    fun updateProfile(body: UpdateProfileBody): Endpoint =
        Endpoint("PATCH", listOf("api", "account"), body = endpointJson.encodeToString(UpdateProfileBody.serializer(), body))

    /** 切换账号：POST api/me/account。 */
    fun switchAccount(body: SwitchAccountBody): Endpoint =
        Endpoint("POST", listOf("api", "me", "account"), body = endpointJson.encodeToString(SwitchAccountBody.serializer(), body))

    /** 换绑手机号：PUT api/account/phone。 */
    fun changePhone(body: ChangePhoneBody): Endpoint =
        Endpoint("PUT", listOf("api", "account", "phone"), body = endpointJson.encodeToString(ChangePhoneBody.serializer(), body))

    /** 项目列表：GET api/projects。 */
    fun projects(): Endpoint = Endpoint("GET", listOf("api", "projects"))

    /** 接入设备：POST api/me/devices/confirm，入参 [body]=[ConnectDeviceBody]，由 `endpointJson` 编码。 */
    fun connectDevice(body: ConnectDeviceBody): Endpoint =
        Endpoint("POST", listOf("api", "me", "devices", "confirm"),
            body = endpointJson.encodeToString(ConnectDeviceBody.serializer(), body))

    /** 解绑已接入设备：DELETE api/me/devices/{id}，[id] 为设备 ID。 */
    fun unbindDevice(id: String): Endpoint =
        Endpoint("DELETE", listOf("api", "me", "devices", id))

    /** 可新建服务的机器列表：GET api/servers?creatable=1。 */
    fun creatableServers(): Endpoint =
        Endpoint("GET", listOf("api", "servers"), query = listOf("creatable" to "1"))

    /** 机器目录浏览：GET api/servers/{serverId}/fs，[path] 为空时不带 path 查询参数。 */
    fun machineDir(serverId: String, path: String?): Endpoint =
        Endpoint("GET", listOf("api", "servers", serverId, "fs"),
            query = if (path.isNullOrEmpty()) emptyList() else listOf("path" to path))

    /** 机器上创建目录：POST api/servers/{serverId}/fs，body 为 [MkdirBody]（[path]）。 */
    fun machineMkdir(serverId: String, path: String): Endpoint =
        Endpoint("POST", listOf("api", "servers", serverId, "fs"),
            body = endpointJson.encodeToString(MkdirBody.serializer(), MkdirBody(path)))

    /** 新建服务：POST api/servers/{serverId}/services，body 含 [name]/[workdir]/[adoptDir]（可空）。 */
    fun createService(serverId: String, name: String, workdir: String, adoptDir: String? = null): Endpoint =
        Endpoint("POST", listOf("api", "servers", serverId, "services"),
            body = endpointJson.encodeToString(CreateServiceBody.serializer(),
                CreateServiceBody(name, workdir, adoptDir)))

    /** 服务器详情：GET api/servers/{serverId}，超时 8s。 */
    fun serverDetail(serverId: String): Endpoint =
        Endpoint("GET", listOf("api", "servers", serverId), timeoutMs = 8_000)

    /** 设置工作目录：PUT api/servers/{serverId}/workdirs，body 为 [WorkdirsBody]（[dirs]）。 */
    fun putWorkdirs(serverId: String, dirs: List<String>): Endpoint =
        Endpoint("PUT", listOf("api", "servers", serverId, "workdirs"),
            body = endpointJson.encodeToString(WorkdirsBody.serializer(), WorkdirsBody(dirs)))

    /** 删除服务器上的项目：DELETE api/servers/{serverId}/projects/{projectId}。 */
    fun deleteServerProject(serverId: String, projectId: String): Endpoint =
        Endpoint("DELETE", listOf("api", "servers", serverId, "projects", projectId))

    /** 成员退出项目：DELETE api/projects/{projectId}/members/leave。 */
    fun leaveProject(projectId: String): Endpoint =
        Endpoint("DELETE", listOf("api", "projects", projectId, "members", "leave"))

    /** 重命名服务器上的项目：PUT api/servers/{serverId}/projects/{projectId}，body 为 [RenameProjectBody]。 */
    fun renameServerProject(serverId: String, projectId: String, name: String): Endpoint =
        Endpoint("PUT", listOf("api", "servers", serverId, "projects", projectId),
            body = endpointJson.encodeToString(RenameProjectBody.serializer(), RenameProjectBody(name)))

    /** 项目详情：GET api/projects/{id}。 */
    fun projectDetail(id: String): Endpoint =
        Endpoint("GET", listOf("api", "projects", id))

    /** 应用挂载列表：GET api/projects/{id}/app-mounts。 */
    fun appMounts(projectId: String): Endpoint =
        Endpoint("GET", listOf("api", "projects", projectId, "app-mounts"))

    /** 设置应用挂载：PUT api/projects/{id}/app-mounts，
     *  入参 [capabilityId]/[enabled] 由 [com.veldetec.autodev.model.AppMountBody] 编码。 */
    fun setAppMount(projectId: String, capabilityId: String, enabled: Boolean): Endpoint =
        Endpoint("PUT", listOf("api", "projects", projectId, "app-mounts"),
            body = endpointJson.encodeToString(AppMountBody.serializer(),
                AppMountBody(capabilityId = capabilityId, enabled = enabled)))

    /** 会话列表：GET api/projects/{id}/sessions。 */
    fun sessions(projectId: String): Endpoint =
        Endpoint("GET", listOf("api", "projects", projectId, "sessions"))

    /** 项目内文件搜索：GET api/projects/{id}/files/search，超时 20s。 */
    fun fileSearch(projectId: String): Endpoint =
        Endpoint("GET", listOf("api", "projects", projectId, "files", "search"),
            timeoutMs = 20_000)

    /** 新建会话：POST api/projects/{id}/sessions。 */
    fun createSession(projectId: String): Endpoint =
        Endpoint("POST", listOf("api", "projects", projectId, "sessions"))

    /** 删除会话：DELETE api/projects/{id}/sessions/{sid}。 */
    fun deleteSession(projectId: String, sessionId: String): Endpoint =
        Endpoint("DELETE", listOf("api", "projects", projectId, "sessions", sessionId))

    /** 发消息：POST api/projects/{id}/sessions/{sid}/messages。
     *  [text] 正文；[images]/[files]/[clientMsgId]/[notebookId] 均可空，
     *  一并写入 [com.veldetec.autodev.model.SendMessageBody]。 */
    fun sendMessage(
        projectId: String,
        sessionId: String,
        text: String,
        images: List<String>? = null,
        files: List<SendFileBody>? = null,
        clientMsgId: String? = null,
        notebookId: String? = null,
    ): Endpoint =
        Endpoint("POST", listOf("api", "projects", projectId, "sessions", sessionId, "messages"),
            body = endpointJson.encodeToString(SendMessageBody.serializer(),
                SendMessageBody(text = text, images = images, files = files,
                    clientMsgId = clientMsgId, notebookId = notebookId)))

    /** 停止执行：POST api/projects/{id}/sessions/{sid}/stop（无载荷）。 */
    fun stop(projectId: String, sessionId: String): Endpoint =
        Endpoint("POST", listOf("api", "projects", projectId, "sessions", sessionId, "stop"))

    /** 通知已读：POST api/me/notices/read，入参 [body]=[NoticesReadBody]，超时 8s。 */
    fun noticesRead(body: NoticesReadBody): Endpoint =
        Endpoint("POST", listOf("api", "me", "notices", "read"),
            body = endpointJson.encodeToString(NoticesReadBody.serializer(), body),
            timeoutMs = 8_000)

    /** 当前查看中：POST api/me/notices/viewing，入参 [body]=[NoticesViewingBody]，超时 8s。 */
    fun noticesViewing(body: NoticesViewingBody): Endpoint =
        Endpoint("POST", listOf("api", "me", "notices", "viewing"),
            body = endpointJson.encodeToString(NoticesViewingBody.serializer(), body),
            timeoutMs = 8_000)

    /** 收件箱拉取：GET api/me/inbox?limit=（可选 &before=&beforeId=）。
     *  [before] 取整后编码进查询参数，空则不加。 */
    fun inbox(
        limit: Int = 50,
        before: Double? = null,
        beforeId: String? = null,
    ): Endpoint {
        // The query is built in a fixed order: limit, then before, then beforeId. Only limit is
        // always present; the other two appear only when their argument is non-null. With the
        // defaults, inbox() yields only limit=50.
        val query = buildList {
            // No range check is done here, so a zero or negative limit is sent exactly as given.
            // For example, limit = 0 becomes "0" and limit = -5 becomes "-5".
            add("limit" to limit.toString())
            // The Double cursor is cut down to a whole number before it becomes text, so no
            // decimal point reaches the server. Kotlin's toLong truncates toward zero: 12345.9
            // becomes "12345" and -3.7 becomes "-3". NaN becomes "0", and an infinite value is
            // clamped to Long's limits.
            before?.let { add("before" to it.toLong().toString()) }
            // Only null is filtered out here. An empty beforeId is still added as beforeId with an
            // empty value. imMessages handles its cursor differently: it drops both null and empty
            // strings.
            beforeId?.let { add("beforeId" to it) }
        }
        // inboxCount uses the same path segments, so the server can tell a page request from a
        // count request only by the query. This one sends limit and never sends count.
        return Endpoint("GET", listOf("api", "me", "inbox"), query = query)
    }

    /** 全局未读数：GET api/me/inbox?count=1，超时 8s。 */
    fun inboxCount(): Endpoint =
        Endpoint("GET", listOf("api", "me", "inbox"), query = listOf("count" to "1"),
            timeoutMs = 8_000)

    /** 收件箱已读：POST api/me/inbox/read，入参 [body]=[InboxReadBody]，超时 8s。 */
    fun inboxRead(body: InboxReadBody): Endpoint =
        Endpoint("POST", listOf("api", "me", "inbox", "read"),
            body = endpointJson.encodeToString(InboxReadBody.serializer(), body),
            timeoutMs = 8_000)

    /** 待审回执：POST api/projects/{id}/sessions/{sid}/respond，
     *  入参 [body]=[RespondBody]，由 `endpointJson` 编码。 */
    fun respond(projectId: String, sessionId: String, body: RespondBody): Endpoint =
        Endpoint("POST", listOf("api", "projects", projectId, "sessions", sessionId, "respond"),
            body = endpointJson.encodeToString(RespondBody.serializer(), body))

    /** 回溯：POST api/projects/{id}/sessions/{sid}/rewind，
     *  入参 [checkpointSeq] 由 `endpointJson` 编码进 body。 */
    fun rewind(projectId: String, sessionId: String, checkpointSeq: Int): Endpoint =
        Endpoint("POST", listOf("api", "projects", projectId, "sessions", sessionId, "rewind"),
            body = endpointJson.encodeToString(RewindBody.serializer(), RewindBody(checkpointSeq = checkpointSeq)))

    /** 事件分页：GET .../events/page?before=&turns=。
     *  入参 [before] 游标、[turns] 每页轮数（默认 5），编码进查询参数。 */
    fun eventPage(projectId: String, sessionId: String, before: Int, turns: Int = 5): Endpoint =
        Endpoint("GET", listOf("api", "projects", projectId, "sessions", sessionId, "events", "page"),
            query = listOf("before" to before.toString(), "turns" to turns.toString()))

    /** 会话文件下载：GET api/projects/{id}/sessions/{sid}/download?seq=&index=，超时 2min。 */
    fun sessionFileDownload(projectId: String, sessionId: String, seq: Int, index: Int): Endpoint =
        Endpoint("GET", listOf("api", "projects", projectId, "sessions", sessionId, "download"),
            query = listOf("seq" to seq.toString(), "index" to index.toString()),
            timeoutMs = 120_000)

    // —— 计费 ——

    /** 计费概览：GET api/me/billing。 */
    fun billingSummary(): Endpoint = Endpoint("GET", listOf("api", "me", "billing"))

    /** 开销流水：GET api/me/billing/ledger。 */
    fun billingLedger(): Endpoint = Endpoint("GET", listOf("api", "me", "billing", "ledger"))

    /** 企业余额：GET api/me/billing/enterprise?pageSize=50。 */
    fun billingEnterprise(): Endpoint =
        Endpoint("GET", listOf("api", "me", "billing", "enterprise"), query = listOf("pageSize" to "50"))

    /** 算力状态：GET api/me/compute-status?surface=app&scope=（可选 &projectId=），超时 5s。 */
    fun computeStatus(scope: String, projectId: String? = null): Endpoint =
        Endpoint("GET", listOf("api", "me", "compute-status"), query = buildList {
            // surface is always the first pair and is always fixed to "app". Callers have no way
            // to change it.
            add("surface" to "app")
            // scope is passed through unchanged and is never checked. An empty string is still
            // sent as scope with an empty value.
            add("scope" to scope)
            // Only a null check applies here, so an empty projectId is still added. For example,
            // computeStatus("project", "p1") gives surface=app, scope=project, projectId=p1.
            // computeStatus("all") gives only the first two pairs.
            if (projectId != null) add("projectId" to projectId)
        }, timeoutMs = 5_000)

    /** OSS 上传票据：POST api/oss/upload-ticket，
     *  入参 [body]=[com.veldetec.autodev.model.OssUploadTicketBody]，由 `endpointJson` 编码。 */
    fun ossUploadTicket(body: OssUploadTicketBody): Endpoint =
        Endpoint("POST", listOf("api", "oss", "upload-ticket"), body = endpointJson.encodeToString(
            OssUploadTicketBody.serializer(), body))

    // ── 云端 IM（api/im/*）──

    /** 联系人：GET api/im/contacts?q=&limit=&offset=，[q] 为空时不带 q。 */
    fun imContacts(q: String = "", limit: Int = 20, offset: Int = 0): Endpoint {
        // This query is built in the order q, limit, offset. The order changes only in whether q
        // appears at the front.
        val query = buildList {
            // The default q is an empty string, so calling with no argument sends no q parameter
            // at all. A string of spaces is not empty, so it is still sent as given.
            if (q.isNotEmpty()) add("q" to q)
            // limit is always sent, even when it equals the default of 20. Any value, including
            // zero or a negative number, goes through without checks.
            add("limit" to limit.toString())
            // offset is always the last pair and defaults to 0. For example, imContacts("ab", 10,
            // 20) gives q=ab, limit=10, offset=20, while imContacts() gives limit=20, offset=0.
            add("offset" to offset.toString())
        }
        // The path is fixed, and only the query changes between calls.
        return Endpoint("GET", listOf("api", "im", "contacts"), query = query)
    }

    /** 会话列表：GET api/im/conversations。 */
    fun imConversations(): Endpoint =
        Endpoint("GET", listOf("api", "im", "conversations"))

    /** 消息列表：GET api/im/messages?with=&before=&limit=，[before] 为空时不带 before。 */
    fun imMessages(with: String, before: String? = null, limit: Int = 50): Endpoint {
        // The query is built in the order with, before, limit. with is always first and is never
        // checked, so an empty with is still sent as with with an empty value.
        // imDeleteConversation uses the same with key on the conversations path.
        val query = buildList {
            // This is a required argument, so every message-list request names its counterpart.
            add("with" to with)
            // Here the cursor is an opaque String, not a number, and it is left out when null or
            // empty. A call like imMessages("u1", "") therefore asks for the first page, the same
            // as passing no cursor.
            if (!before.isNullOrEmpty()) add("before" to before)
            // limit always comes last and defaults to 50. For example, imMessages("u1", "c9", 30)
            // gives with=u1, before=c9, limit=30.
            add("limit" to limit.toString())
        }
        // This uses the same path segments as imSendText, imSendFile, imForwardImFile,
        // imSendImages and imSendUploadFile. Only the GET method and the absence of a body set
        // this list request apart from those POST sends.
        return Endpoint("GET", listOf("api", "im", "messages"), query = query)
    }

    /** 发送文字：POST api/im/messages，入参 [body]=[ImSendTextBody]，由 `endpointJson` 编码。 */
    fun imSendText(body: ImSendTextBody): Endpoint =
        Endpoint("POST", listOf("api", "im", "messages"),
            body = endpointJson.encodeToString(ImSendTextBody.serializer(), body))

    /** 发送文件消息：POST api/im/messages，入参 [body]=[ImSendFileBody]，超时 10min。 */
    fun imSendFile(body: ImSendFileBody): Endpoint =
        Endpoint("POST", listOf("api", "im", "messages"),
            body = endpointJson.encodeToString(ImSendFileBody.serializer(), body),
            timeoutMs = 600_000)

    /** 转发 IM 文件：与 [imSendFile] 同端点同体形（[ImSendFileBody]），使用默认超时。 */
    fun imForwardImFile(body: ImSendFileBody): Endpoint =
        Endpoint("POST", listOf("api", "im", "messages"),
            body = endpointJson.encodeToString(ImSendFileBody.serializer(), body))

    /** 删除整段对话：DELETE api/im/conversations?with=。 */
    fun imDeleteConversation(with: String): Endpoint =
        Endpoint("DELETE", listOf("api", "im", "conversations"), query = listOf("with" to with))

    /** 发送图片：POST api/im/messages，入参 [body]=[ImSendImagesBody]。 */
    fun imSendImages(body: ImSendImagesBody): Endpoint =
        Endpoint("POST", listOf("api", "im", "messages"),
            body = endpointJson.encodeToString(ImSendImagesBody.serializer(), body))

    /** 发送上传文件消息：POST api/im/messages，入参 [body]=[ImSendUploadFileBody]。 */
    fun imSendUploadFile(body: ImSendUploadFileBody): Endpoint =
        Endpoint("POST", listOf("api", "im", "messages"),
            body = endpointJson.encodeToString(ImSendUploadFileBody.serializer(), body))

    /** 图片地址：GET api/im/images?key=。 */
    fun imImageUrl(key: String): Endpoint =
        Endpoint("GET", listOf("api", "im", "images"), query = listOf("key" to key))

    /** 消息已读：POST api/im/read，入参 [body]=[ImReadBody]，由 `endpointJson` 编码。 */
    fun imRead(body: ImReadBody): Endpoint =
        Endpoint("POST", listOf("api", "im", "read"),
            body = endpointJson.encodeToString(ImReadBody.serializer(), body))

    /** 文件地址：GET api/im/files/{id}。 */
    fun imFileUrl(id: String): Endpoint =
        Endpoint("GET", listOf("api", "im", "files", id))

    // ── 需求笔记本（api/me/notebooks）──

    /** 列表：GET api/me/notebooks。 */
    fun notebooks(): Endpoint =
        Endpoint("GET", listOf("api", "me", "notebooks"))

    /** 建本：POST api/me/notebooks，
     *  入参 [body]=[com.veldetec.autodev.model.CreateNotebookBody]，由 `endpointJson` 编码。 */
    fun createNotebook(body: CreateNotebookBody): Endpoint =
        Endpoint("POST", listOf("api", "me", "notebooks"),
            body = endpointJson.encodeToString(CreateNotebookBody.serializer(), body))

    /** 修改笔记本：PATCH api/me/notebooks/{id}。 */
    fun updateNotebook(id: String, body: UpdateNotebookBody): Endpoint =
        Endpoint("PATCH", listOf("api", "me", "notebooks", id),
            body = endpointJson.encodeToString(UpdateNotebookBody.serializer(), body))

    /** 删本：DELETE api/me/notebooks/{id}。 */
    fun deleteNotebook(id: String): Endpoint =
        Endpoint("DELETE", listOf("api", "me", "notebooks", id))

    /** 加项：POST api/me/notebooks/{id}/items，
     *  入参 [body]=[com.veldetec.autodev.model.CreateNotebookItemBody]，由 `endpointJson` 编码。 */
    fun addNotebookItem(id: String, body: CreateNotebookItemBody): Endpoint =
        Endpoint("POST", listOf("api", "me", "notebooks", id, "items"),
            body = endpointJson.encodeToString(CreateNotebookItemBody.serializer(), body))

    /** 改项：PATCH api/me/notebooks/{id}/items/{iid}。 */
    fun updateNotebookItem(id: String, iid: String, body: UpdateNotebookItemBody): Endpoint =
        Endpoint("PATCH", listOf("api", "me", "notebooks", id, "items", iid),
            body = endpointJson.encodeToString(UpdateNotebookItemBody.serializer(), body))

    /** 删项：DELETE api/me/notebooks/{id}/items/{iid}。 */
    fun deleteNotebookItem(id: String, iid: String): Endpoint =
        Endpoint("DELETE", listOf("api", "me", "notebooks", id, "items", iid))

}
