/*
 * Keeps the notebook list in a StateFlow and changes it only after the API answers, writing in the
 * notebook or item the server returns. Each operation calls ApiClient, then updates the list.
 * Adding, updating and removing items goes through find and upsert, so the parent notebook is
 * rebuilt with its new item list. An unauthorized ApiError goes to onUnauthorized. Any other
 * failure writes a message to notice, so only the latest failure is kept.
 */
package com.veldetec.autodev.store

import android.util.Log
import com.veldetec.autodev.model.CreateNotebookBody
import com.veldetec.autodev.model.CreateNotebookItemBody
import com.veldetec.autodev.model.Notebook
import com.veldetec.autodev.model.NotebookItemResponse
import com.veldetec.autodev.model.NotebookResponse
import com.veldetec.autodev.model.NotebooksResponse
import com.veldetec.autodev.model.UpdateNotebookBody
import com.veldetec.autodev.model.UpdateNotebookItemBody
import com.veldetec.autodev.net.ApiClient
import com.veldetec.autodev.net.ApiError
import com.veldetec.autodev.net.Endpoints
import com.veldetec.autodev.net.request
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 灵感工坊数据中心 —— 拥有「记事本列表」。
 *
 * 每次成功操作直接用服务端返回的最新条目写入本地列表（而非假设写成功）。
 *
 * 未授权时委托 [onUnauthorized] 处理，其余错误写入 [notice] 供调用方展示。
 */
class NotebooksStore(
    val api: ApiClient,
    private val onUnauthorized: () -> Unit,
) {
    private val _notebooks = MutableStateFlow<List<Notebook>?>(null)
    /** null = 尚未加载过；空列表 = 后端确实一本都没有。 */
    val notebooks = _notebooks.asStateFlow()

    /**
     * Only refresh sets this flag, so create, patch and the item operations never show as loading.
     */
    private val _loading = MutableStateFlow(false)
    val loading = _loading.asStateFlow()

    /** 操作失败提示（非未授权）。调用方可展示；[clearNotice] 消费。 */
    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice

    fun report(text: String) { _notice.value = text }
    fun clearNotice() { _notice.value = null }

    /**
     * Returns null both when the list has never been loaded and when no notebook has this id.
     */
    fun find(id: String): Notebook? = _notebooks.value?.find { it.id == id }

    suspend fun refresh() {
        // Set before the request and cleared in finally, so the flag goes back to false even when
        // loading fails.
        _loading.value = true
        try {
            val resp: NotebooksResponse = api.request(Endpoints.notebooks())
            Log.d(TAG, "记事本列表 ${resp.notebooks.size} 本")
            _notebooks.value = resp.notebooks
        } catch (e: ApiError) {
            // An unauthorized error leaves notice untouched. Other ApiErrors show their message,
            // or "加载失败" if the message is null.
            if (e.isUnauthorized) onUnauthorized() else _notice.value = e.message ?: "加载失败"
        } catch (e: Exception) {
            _notice.value = "加载失败"
        } finally {
            _loading.value = false
        }
    }

    /** 用服务端返回的最新记事本替换同 id 条目（不存在则置顶）。未加载过列表时不做处理。 */
    private fun upsert(nb: Notebook) {
        // With a null list this returns early, so a patch before the first refresh changes nothing
        // locally.
        val cur = _notebooks.value ?: return
        val idx = cur.indexOfFirst { it.id == nb.id }
        // Example: with cur = [A, B], a changed B gives [A, B']. A new notebook C gives [C, A, B].
        _notebooks.value =
            if (idx < 0) listOf(nb) + cur
            else cur.toMutableList().also { it[idx] = nb }
    }

    /** 创建后由服务端返回最新条目写入本地列表（而非假设写成功）。成功返回 true。 */
    suspend fun create(title: String): Boolean {
        return try {
            val resp: NotebookResponse = api.request(Endpoints.createNotebook(CreateNotebookBody(title)))
            // Unlike upsert, this also runs when the list was never loaded, turning null into a
            // one-element list.
            _notebooks.value = listOf(resp.notebook) + (_notebooks.value ?: emptyList())
            true
        } catch (e: ApiError) {
            if (e.isUnauthorized) onUnauthorized() else _notice.value = e.message ?: "创建失败"
            false
        } catch (e: Exception) {
            _notice.value = "创建失败"
            false
        }
    }

    /**
     * rename and updateStatus both go through patch. They differ only in which body field they
     * fill and in their fallback message.
     */
    suspend fun rename(id: String, title: String) =
        patch(id, UpdateNotebookBody(title = title), "改名失败")

    suspend fun updateStatus(id: String, status: String) =
        patch(id, UpdateNotebookBody(status = status), "状态修改失败")

    /** 更新记事本后由服务端返回最新条目写回列表。 */
    private suspend fun patch(id: String, body: UpdateNotebookBody, fallback: String) {
        try {
            val resp: NotebookResponse = api.request(Endpoints.updateNotebook(id, body))
            // Through upsert, a notebook missing from a loaded list is put at the top rather than
            // dropped.
            upsert(resp.notebook)
        } catch (e: ApiError) {
            if (e.isUnauthorized) onUnauthorized() else _notice.value = e.message ?: fallback
        } catch (e: Exception) {
            _notice.value = fallback
        }
    }

    suspend fun delete(id: String): Boolean {
        return try {
            api.requestVoid(Endpoints.deleteNotebook(id))
            // If the list was never loaded, it stays null after a successful delete.
            _notebooks.value = _notebooks.value?.filter { it.id != id }
            true
        } catch (e: ApiError) {
            if (e.isUnauthorized) onUnauthorized() else _notice.value = e.message ?: "删除失败"
            false
        } catch (e: Exception) {
            _notice.value = "删除失败"
            false
        }
    }

    /** 添加条目后追加到所属记事本的条目末尾。 */
    suspend fun addItem(id: String, content: String) {
        try {
            val resp: NotebookItemResponse =
                api.request(Endpoints.addNotebookItem(id, CreateNotebookItemBody(content)))
            // The item is added to the end. If the notebook is not in the local list, the server
            // has the item but the list shows nothing new.
            find(id)?.let { upsert(it.copy(items = it.items + resp.item)) }
        } catch (e: ApiError) {
            if (e.isUnauthorized) onUnauthorized() else _notice.value = e.message ?: "添加失败"
        } catch (e: Exception) {
            _notice.value = "添加失败"
        }
    }

    suspend fun updateItem(id: String, iid: String, content: String) {
        try {
            val resp: NotebookItemResponse =
                api.request(Endpoints.updateNotebookItem(id, iid, UpdateNotebookItemBody(content)))
            find(id)?.let { nb ->
                upsert(nb.copy(items = nb.items.map { if (it.id == iid) resp.item else it }))
            }
        } catch (e: ApiError) {
            if (e.isUnauthorized) onUnauthorized() else _notice.value = e.message ?: "保存失败"
        } catch (e: Exception) {
            _notice.value = "保存失败"
        }
    }

    suspend fun deleteItem(id: String, iid: String) {
        try {
            api.requestVoid(Endpoints.deleteNotebookItem(id, iid))
            // filterNot removes every item whose id is iid.
            find(id)?.let { nb -> upsert(nb.copy(items = nb.items.filterNot { it.id == iid })) }
        } catch (e: ApiError) {
            if (e.isUnauthorized) onUnauthorized() else _notice.value = e.message ?: "删除失败"
        } catch (e: Exception) {
            _notice.value = "删除失败"
        }
    }

    private companion object {
        /**
         * Used only by the log line in refresh.
         */
        const val TAG = "WudaoStore"
    }
}
