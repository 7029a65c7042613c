/*
 * Shows a delivered file full screen, with a top bar for closing, showing the file name and
 * sharing, and below it a viewer chosen by the preview's kind. Markdown, plain-text, office and
 * PDF viewers load their content on the IO dispatcher through produceState keyed on the file, and
 * show a spinner until a value arrives. HTML and images load directly from a file URL in a
 * WebView. officePreviewHtml builds a page that embeds a document as base64 and parses it with a
 * bundled script. A PDF opens one renderer that every lazily composed page shares, and one Mutex
 * is passed to each page's loader along with that renderer.
 */
package com.veldetec.autodev.ui.workspace

import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.util.Base64
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.veldetec.autodev.store.DeliveryPreviewKind
import com.veldetec.autodev.store.PendingDeliveryPreview
import com.veldetec.autodev.ui.chat.MarkdownView
import com.veldetec.autodev.ui.theme.monoFont
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

// 交付物全屏预览：
//   html/img → WebView；md → MarkdownView；txt → 等宽可滚动；
//   pdf → PdfRenderer 逐页光栅化；office（docx/xlsx）→ 内置离线解析库（mammoth/
//   SheetJS）把内容渲染成 HTML 在 WebView 展示。
@Composable
fun DeliveryPreviewSheet(
    preview: PendingDeliveryPreview,
    onClose: () -> Unit,
    onShare: (PendingDeliveryPreview) -> Unit,
) {
    // usePlatformDefaultWidth = false lets the dialog span the full screen width instead of the
    // platform's narrower dialog width.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // statusBarsPadding keeps the top bar clear of the status bar, because the surface fills
        // the whole window.
        Surface(
            modifier = Modifier.fillMaxSize().statusBarsPadding(),
            color = MaterialTheme.colorScheme.background,
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(
                        onClick = onClose,
                        content = `ComposableSingletons$DeliveryPreviewSheetKt`.closeIcon,
                    )
                    // weight(1f) gives the name all the space between the two buttons, and a long
                    // name is cut to one line with an ellipsis.
                    Text(
                        text = preview.file.name,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The click lambda is remembered on preview and onShare, so the button keeps
                    // the same instance across recompositions until either one changes.
                    IconButton(
                        onClick = remember(preview, onShare) { { onShare(preview) } },
                        content = `ComposableSingletons$DeliveryPreviewSheetKt`.shareIcon,
                    )
                }

                // Each viewer gets weight(1f) so it fills the height left under the top bar. IMG
                // uses the same file-URL WebView as HTML.
                when (preview.kind) {
                    DeliveryPreviewKind.HTML, DeliveryPreviewKind.IMG ->
                        HtmlFileView(preview.file, Modifier.weight(1f))
                    DeliveryPreviewKind.PDF ->
                        PdfFilePages(preview.file, Modifier.weight(1f))
                    DeliveryPreviewKind.MD ->
                        MarkdownFileView(preview.file, Modifier.weight(1f))
                    DeliveryPreviewKind.TXT ->
                        PlainTextFileView(preview.file, Modifier.weight(1f))
                    DeliveryPreviewKind.OFFICE ->
                        OfficeFileView(preview.file, Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * The WebView is created once in the factory and destroyed when the view is released, so a new
 * file needs a new composition of this view to load.
 */
@Suppress("SetJavaScriptEnabled")
@Composable
private fun HtmlFileView(file: File, modifier: Modifier = Modifier) {
    // The factory sets this holder after starting the load, so BackHandler can reach the WebView.
    var webView by remember { mutableStateOf<WebView?>(null) }
    // 页内跳转改变历史时刷新，返回键先在页内后退
    var canGoBack by remember { mutableStateOf(false) }
    // Back is taken only while the WebView has history, so a press first steps back inside the
    // page. Once no history is left, the press goes to other handlers such as the dialog.
    BackHandler(enabled = canGoBack) { webView?.goBack() }
    // 用 file:// 真实路径加载，使相对引用（images/ css/）与相对跳转都能解析。
    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.allowFileAccess = true
                // Overview mode zooms out on first load so that wide content fits the view width.
                settings.loadWithOverviewMode = true
                webViewClient = object : WebViewClient() {
                    // This is called after each navigation that changes history, including in-page
                    // jumps. Writing Compose state here triggers a recomposition that re-evaluates
                    // the BackHandler above.
                    override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                        canGoBack = view.canGoBack()
                    }
                }
                loadUrl(Uri.fromFile(file).toString())
                webView = this
            }
        },
        modifier = modifier,
        onRelease = { it.destroy() },
    )
}

@Composable
private fun MarkdownFileView(file: File, modifier: Modifier = Modifier) {
    // Keyed on file, so a different file restarts the load. A null value means loading and keeps
    // the spinner shown.
    val text by produceState<String?>(initialValue = null, file) {
        value = withContext(Dispatchers.IO) { loadMarkdownText(file) }
    }
    // Copying the delegated value into a local lets Kotlin smart-cast it to non-null in the else
    // branch.
    val current = text
    if (current == null) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
    } else {
        // verticalScroll comes before padding, so the padding scrolls along with the text instead
        // of staying fixed.
        Column(
            modifier = modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            MarkdownView(current)
        }
    }
}

@Composable
private fun PlainTextFileView(file: File, modifier: Modifier = Modifier) {
    // Same loading pattern as the Markdown view, with readPlainTextOrNull running on the IO
    // dispatcher.
    val text by produceState<String?>(initialValue = null, file) {
        value = withContext(Dispatchers.IO) { readPlainTextOrNull(file) }
    }
    val current = text
    if (current == null) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
    } else {
        Column(
            modifier = modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            // The explicit 12sp monospace font overrides the size and family of bodySmall, which
            // keeps the characters of each column aligned.
            Text(
                text = current,
                fontFamily = monoFont,
                fontSize = 12.sp,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

// docx/xlsx 用本地打包的解析库在 WebView 内预览。
@Suppress("SetJavaScriptEnabled")
@Composable
private fun OfficeFileView(file: File, modifier: Modifier = Modifier) {
    // The state starts as Loading. loadOfficeState runs on the IO dispatcher and yields either
    // Failed or Ready holding the page HTML.
    val state by produceState<OfficeState>(OfficeState.Loading, file) {
        value = withContext(Dispatchers.IO) { loadOfficeState(file) }
    }
    when (val s = state) {
        OfficeState.Loading ->
            Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        OfficeState.Failed ->
            Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("无法读取该文档", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        is OfficeState.Ready -> {
            // 文档二进制用 base64 内嵌进 HTML，
            //   base URL 指向 assets 让脚本相对路径解析到本地资源。
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        // JavaScript runs the parser, and file access lets the page load scripts
                        // under the assets base URL.
                        settings.javaScriptEnabled = true
                        settings.allowFileAccess = true
                        loadDataWithBaseURL(
                            "file:///android_asset/preview/",
                            s.html, "text/html", "utf-8", null,
                        )
                    }
                },
                modifier = modifier,
                onRelease = { it.destroy() },
            )
        }
    }
}

// 构造 docx/xlsx 的预览 HTML。
@Throws(IOException::class)
internal fun officePreviewHtml(file: File): String {
    // The whole file is read into memory. NO_WRAP keeps the base64 on one line so it fits in a
    // single JS string literal. Base64 grows the size by about 4/3, so a 3 MB document becomes
    // about 4 MB of page text.
    val b64 = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
    // Any extension other than docx, in any letter case, takes the spreadsheet path. For example,
    // "DOCX" still uses mammoth and "xls" uses SheetJS.
    val isDocx = file.extension.lowercase() == "docx"
    // 库脚本用相对路径引用（base URL 指向 assets，相对路径解析到本地打包资源）。
    val script = if (isDocx) "<script src=\"mammoth.browser.min.js\"></script>"
    else "<script src=\"xlsx.full.min.js\"></script>"
    // The docx path converts asynchronously and writes the result into #c, and a rejected promise
    // calls fail(). The spreadsheet path parses synchronously and turns each sheet, in SheetNames
    // order, into a section with an escaped heading and the table. Any thrown error shows the
    // failure message.
    val run = if (isDocx) """
        mammoth.convertToHtml({arrayBuffer:toArr(B64).buffer}).then(function(r){
            document.getElementById('c').innerHTML = r.value;
        })['catch'](function(){ fail(); });"""
        .trimIndent()
        else """
        try {
            var wb = XLSX.read(toArr(B64), {type:'array'});
            var out = '';
            wb.SheetNames.forEach(function(n){
                out += '<section><h3>' + esc(n) + '</h3>' + XLSX.utils.sheet_to_html(wb.Sheets[n]) + '</section>';
            });
            document.getElementById('c').innerHTML = out;
        } catch (e) { fail(); }"""
            .trimIndent()
    // The library script in the head loads before the inline script at the end of the body runs.
    // #c shows a parsing placeholder until $run replaces it. toArr maps each decoded character
    // from atob to one byte of a Uint8Array. esc escapes &, < and > in sheet names before they go
    // into innerHTML.
    return """
        <!doctype html><html><head><meta charset="utf-8">
        $script
        <style>
        body{font:13px/1.6 -apple-system,'PingFang SC','Microsoft YaHei',sans-serif;margin:16px;color:#111}
        table{border-collapse:collapse;margin:8px 0}
        td,th{border:1px solid #d0d0d0;padding:4px 8px;white-space:pre-wrap;word-break:break-all}
        img{max-width:100%}h3{margin:12px 0 4px}section{margin-bottom:16px}
        </style></head><body>
        <div id="c"><div style="color:#888">解析中…</div></div>
        <script>
        var B64 = "$b64";
        function toArr(b64){
            var bin = atob(b64), u = new Uint8Array(bin.length);
            for (var i = 0; i < bin.length; i++) u[i] = bin.charCodeAt(i);
            return u;
        }
        function esc(s){return s.replace(/&/g,'&amp;').replace(/</g,'&lt;').replace(/>/g,'&gt;');}
        function fail(){document.getElementById('c').innerHTML = '<div style="color:#c00">文档解析失败</div>';}
        $run
        </script></body></html>
    """.trimIndent()
}

// PDF 逐页光栅化：PdfRenderer 同一时刻只能打开一页，故各页渲染共用同一把 mutex 串行；
//   离开时在 onDispose 中释放 renderer。
@Composable
private fun PdfFilePages(file: File, modifier: Modifier = Modifier) {
    // Keyed on file. loadPdfState runs on the IO dispatcher and yields Failed, or Ready with an
    // open renderer.
    val pdf by produceState<PdfState>(PdfState.Loading, file) {
        // 打开途中离开预览时，已打开的 renderer 就地关闭
        value = withContext(Dispatchers.IO) {
            // If the producer is cancelled while the file is opening, the renderer is closed here,
            // because no DisposableEffect will ever take ownership of it.
            loadPdfState(file).also { if (!isActive && it is PdfState.Ready) it.renderer.close() }
        }
    }
    when (val state = pdf) {
        PdfState.Loading ->
            Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        PdfState.Failed ->
            Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("无法打开该 PDF", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        is PdfState.Ready -> {
            val renderer = state.renderer
            // One mutex is shared by this renderer's disposer and all page items, so every page
            // load locks the same instance.
            val mutex = remember { Mutex() }
            // Keyed on renderer, so a new renderer gets its own disposer. The disposer receives
            // the same mutex that the page loads use.
            DisposableEffect(renderer) {
                PdfRendererDisposer(mutex, renderer)
            }
            LazyColumn(
                modifier = modifier.fillMaxWidth(),
                contentPadding = PaddingValues(vertical = 8.dp),
            ) {
                // There is one item per page, keyed by page index. LazyColumn composes only items
                // near the viewport, so only those pages start a render.
                items(renderer.pageCount, key = { it }) { index ->
                    PdfPageItem(renderer, index, mutex)
                }
            }
        }
    }
}

// 单页：按容器宽度渲染，未就绪时显示占位加载圈。
@Composable
private fun PdfPageItem(renderer: PdfRenderer, index: Int, mutex: Mutex) {
    // BoxWithConstraints exposes maxWidth, the column's width, which sets the pixel width each
    // page is rendered at.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val density = LocalDensity.current
        // 渲染宽度随容器变，remember 以其为 key；slot 复用于其它页也会因 index 变而重置。
        val targetWidth = with(density) { maxWidth.toPx().toInt() }.coerceAtLeast(1)
        val bitmap = remember(index, targetWidth) { mutableStateOf<ImageBitmap?>(null) }
        // A change of renderer, page or width cancels the running load and starts a new one.
        // loadPdfPage gets the shared mutex and the state holder to fill.
        LaunchedEffect(renderer, index, targetWidth) {
            loadPdfPage(mutex, renderer, index, targetWidth, bitmap)
        }
        val bmp = bitmap.value
        if (bmp != null) {
            Image(
                bitmap = bmp,
                contentDescription = "第 ${index + 1} 页",
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            )
        } else {
            // The fixed 200dp height gives a page that has not loaded yet a real size in the list
            // until its bitmap arrives.
            Box(Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(28.dp))
            }
        }
    }
}
