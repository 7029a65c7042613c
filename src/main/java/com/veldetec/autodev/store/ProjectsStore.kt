/*
 * Keeps the project list as observable state and wraps the project and machine API calls behind
 * suspend methods. Every call goes through ApiClient. An ApiError marked unauthorized triggers
 * onUnauthorized, and failures come back as a message string instead of being thrown. Calls that
 * change projects or machines then call refresh, so the projects flow follows the server. poll
 * reloads the same list quietly and does nothing while loading is true.
 */
package com.veldetec.autodev.store

import com.veldetec.autodev.model.ConnectDeviceBody
import com.veldetec.autodev.model.ConnectDeviceResponse
import com.veldetec.autodev.model.CreateServiceResponse
import com.veldetec.autodev.model.MachineInfo
import com.veldetec.autodev.model.MachineInfoResponse
import com.veldetec.autodev.model.Project
import com.veldetec.autodev.model.ProjectsResponse
import com.veldetec.autodev.net.ApiClient
import com.veldetec.autodev.net.ApiError
import com.veldetec.autodev.net.Endpoints
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 项目列表 + 配套API。
 * 各方法成功返回 null(或结果),失败返回错误文案字符串。
 */
class ProjectsStore(
    private val api: ApiClient,
    private val onUnauthorized: () -> Unit,
) {
    /**
     * Only refresh and poll write this flow. It stays empty until the first successful fetch.
     */
    private val _projects = MutableStateFlow<List<Project>>(emptyList())
    val projects: StateFlow<List<Project>> = _projects

    /**
     * Starts as true, so screens show loading before the first refresh ends and poll stays idle
     * until then.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading

    /** 拉取项目列表。成功返回 null,失败返回错误文案。 */
    suspend fun refresh(): String? {
        // Set before the request so that a poll arriving during this fetch is skipped.
        _loading.value = true
        return try {
            val r = api.request(Endpoints.projects(), ProjectsResponse.serializer())
            _projects.value = r.projects
            null
        } catch (e: ApiError) {
            // The ApiError's message is returned as-is; any other exception maps to a fixed text.
            if (e.isUnauthorized) onUnauthorized()
            e.message
        } catch (_: Exception) {
            "加载 AI 员工失败"
        } finally {
            // Runs on success and failure alike, so a failed fetch still clears loading and lets
            // polling resume.
            _loading.value = false
        }
    }

    /** 轮询用：静默重新拉取列表；正在加载时跳过。 */
    suspend fun poll() {
        // No error is reported from here: unauthorized still fires the callback, and all other
        // failures are dropped.
        if (_loading.value) return
        try {
            val r = api.request(Endpoints.projects(), ProjectsResponse.serializer())
            _projects.value = r.projects
        } catch (e: ApiError) {
            if (e.isUnauthorized) onUnauthorized()
        } catch (_: Exception) {
        }
    }

    /** 用配对码连接电脑。返回 (电脑ID, 错误)。 */
    suspend fun connectDevice(code: String): Pair<String?, String?> {
        return try {
            val r = api.request(Endpoints.connectDevice(ConnectDeviceBody(code)), ConnectDeviceResponse.serializer())
            // The result of refresh is ignored, so a failed list reload still reports the
            // connection as successful, with its machine id.
            refresh()
            r.machineId to null
        } catch (e: ApiError) {
            if (e.isUnauthorized) onUnauthorized()
            null to e.message
        } catch (_: Exception) {
            null to "连接失败,请重试"
        }
    }

    /** 解绑电脑。 */
    suspend fun unbindDevice(serverId: String): String? {
        try {
            api.requestVoid(Endpoints.unbindDevice(serverId))
            // Returns refresh's result, so a successful unbind followed by a failed list reload
            // yields the reload's error text.
            return refresh()
        } catch (e: ApiError) {
            if (e.isUnauthorized) onUnauthorized()
            return e.message
        } catch (_: Exception) {
            return "解绑失败,请重试"
        }
    }

    /** 创建project。返回 (project 或 null, 错误)。 */
    suspend fun createProject(serverId: String, name: String, workdir: String, adoptDir: String? = null): Pair<Project?, String?> {
        return try {
            val r = api.request(Endpoints.createService(serverId, name, workdir, adoptDir), CreateServiceResponse.serializer())
            refresh()
            // Uses the project from the response first, and otherwise looks up projectId in the
            // list just refreshed. For example, if project is null and projectId is "p1", this
            // returns the refreshed entry whose id is "p1". The result is null if neither is
            // found, which includes a failed refresh that leaves "p1" out of the list.
            val p = r.project ?: r.projectId?.let { id -> _projects.value.firstOrNull { it.id == id } }
            p to null
        } catch (e: ApiError) {
            if (e.isUnauthorized) onUnauthorized()
            null to e.message
        } catch (_: Exception) {
            null to "创建失败,请重试"
        }
    }

    /** 保存工作目录列表。返回 (新的 workDirs 或 null, 错误)。 */
    suspend fun saveWorkdirs(serverId: String, dirs: List<String>): Pair<List<String>?, String?> {
        return try {
            // There is no refresh here; the caller gets the updated workDirs straight from the
            // server's reply.
            val r = api.request(Endpoints.putWorkdirs(serverId, dirs), MachineInfoResponse.serializer())
            r.server.workDirs to null
        } catch (e: ApiError) {
            if (e.isUnauthorized) onUnauthorized()
            null to e.message
        } catch (_: Exception) {
            null to "保存失败,请重试"
        }
    }

    /** 拉取电脑详情。返回 (MachineInfo 或 null, 错误)。 */
    suspend fun fetchServerDetail(serverId: String): Pair<MachineInfo?, String?> {
        return try {
            val r = api.request(Endpoints.serverDetail(serverId), MachineInfoResponse.serializer())
            r.server to null
        } catch (e: ApiError) {
            if (e.isUnauthorized) onUnauthorized()
            null to e.message
        } catch (_: Exception) {
            null to "获取电脑信息失败"
        }
    }

    /** 删除电脑下的项目。 */
    suspend fun deleteServerProject(serverId: String, projectId: String): String? {
        try {
            api.requestVoid(Endpoints.deleteServerProject(serverId, projectId))
            // As with unbinding, a failed reload after a successful delete returns the reload's
            // error text.
            return refresh()
        } catch (e: ApiError) {
            if (e.isUnauthorized) onUnauthorized()
            return e.message
        } catch (_: Exception) {
            return "删除失败,请重试"
        }
    }

    /** 离开project。 */
    suspend fun leaveProject(projectId: String): String? {
        return try {
            api.requestVoid(Endpoints.leaveProject(projectId))
            // Here the try is an expression, so the String? from refresh is the method's result.
            refresh()
        } catch (e: ApiError) {
            if (e.isUnauthorized) onUnauthorized()
            e.message
        } catch (_: Exception) {
            "操作失败,请重试"
        }
    }

    /** 重命名project。 */
    suspend fun renameProject(serverId: String, projectId: String, name: String): String? {
        try {
            api.requestVoid(Endpoints.renameServerProject(serverId, projectId, name))
            // A rename that succeeds but whose list reload fails still returns the reload's
            // message.
            return refresh()
        } catch (e: ApiError) {
            if (e.isUnauthorized) onUnauthorized()
            return e.message
        } catch (_: Exception) {
            return "重命名失败,请重试"
        }
    }
}
