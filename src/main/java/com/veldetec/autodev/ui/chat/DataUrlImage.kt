/*
 * Turns image strings from chat messages into Compose images, handling both base64 data URLs
 * decoded locally and other URLs fetched over the network. Either path reads the bytes, picks a
 * power-of-two sample size from the image bounds, decodes a Bitmap and stores it in one shared LRU
 * cache keyed by the source string (hashed for data URLs) and the target pixel size. DataUrlImage
 * draws a thumbnail at three pixels per dp, with a grey or expired placeholder while no bitmap is
 * ready. DataUrlImageRow lays several thumbnails in a row and opens ImageViewer at the tapped
 * index. The viewer requests 2200-pixel decodes, so the same source is cached once per size.
 */
package com.veldetec.autodev.ui.chat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.BrokenImage
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.veldetec.autodev.ui.theme.LocalExtraColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 按 KB 计量的位图缓存, 上限 24 MB
private class BitmapLruCache : LruCache<String, Bitmap>(24 * 1024) {
    /**
     * Bitmaps under 1 KB round down to 0 and cost nothing against the limit. A 1024×1024 ARGB_8888
     * bitmap counts 4096, so about six fit.
     */
    override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
}

/**
 * Shared by decodeDataUrl, which runs on the IO dispatcher, and rememberUrlBitmap, which reads and
 * writes it from the composition coroutine. LruCache synchronizes get and put, so both can use it.
 */
private val bitmapCache = BitmapLruCache()

// 从 data: URL 之 base64 後段 取切 ByteArray; 其它前綴或解码失败 返回 null
fun dataUrlBytes(dataUrl: String): ByteArray? {
    // Only the part after the first comma is decoded, so the media type and the ";base64" marker
    // are not checked.
    if (!dataUrl.startsWith("data:")) return null
    val comma = dataUrl.indexOf(',')
    if (comma < 0) return null
    // Malformed base64 makes Base64.decode throw IllegalArgumentException, which runCatching turns
    // into null.
    return runCatching { Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT) }.getOrNull()
}

// 读 inJustDecodeBounds 後回用 inSampleSize, 保配大于等于目標避免模糊
internal fun decodeBytesSized(bytes: ByteArray, targetW: Int, targetH: Int): Bitmap? {
    val opts = BitmapFactory.Options()
    var sample = 1
    // The first pass reads only the header into outWidth and outHeight, without allocating pixels.
    opts.inJustDecodeBounds = true
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
    // Doubles the sample while the next halving still covers both targets. Example: for a
    // 4000×3000 source and a 288×192 target, 2000×1500, 1000×750 and 500×375 all pass and 250×187
    // fails, so sample is 8 and the result is 500×375. If the bounds come back zero or negative
    // and the targets are positive, the loop never runs and sample stays 1.
    while ((opts.outWidth / (sample * 2)) >= targetW &&
        (opts.outHeight / (sample * 2)) >= targetH) {
        sample *= 2
    }
    // A fresh Options is used so inJustDecodeBounds from the first pass does not carry over. A
    // thrown exception or a null decode both give null.
    return BitmapFactory.Options().apply { inSampleSize = sample }
        .let { runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, it) }.getOrNull() }
}

// 解码 data URL, 结果按 (hashCode, 目标尺寸) 缓存
fun decodeDataUrl(dataUrl: String, targetW: Int = 1024, targetH: Int = 1024): Bitmap? {
    // The same string and target give the same key, so the thumbnail and viewer decodes of one
    // image are cached separately.
    val key = "${dataUrl.hashCode()}@$targetW*$targetH"
    bitmapCache[key]?.let { return it }
    val bytes = dataUrlBytes(dataUrl) ?: return null
    val bitmap = decodeBytesSized(bytes, targetW, targetH) ?: return null
    bitmapCache.put(key, bitmap)
    return bitmap
}

// data: URL 在 IO 线程本地 decode
@Composable
private fun rememberDecodedBitmap(dataUrl: String, targetW: Int, targetH: Int): Bitmap? {
    // Restarts whenever the URL or target size changes. The value is null both while decoding and
    // when decoding fails.
    return produceState<Bitmap?>(initialValue = null, dataUrl, targetW, targetH) {
        value = withContext(Dispatchers.IO) { decodeDataUrl(dataUrl, targetW, targetH) }
    }.value
}

// http(s) url 加载结果 (UrlBitmap). bmp=null + failed=true 表示拉图失败，
// 让上层画占位卡, 用户点占位可进 viewer 重新拉取。
@Composable
private fun rememberUrlBitmap(url: String, targetW: Int, targetH: Int): UrlBitmap {
    return produceState(initialValue = UrlBitmap(), url, targetW, targetH) {
        // 以 url 加目标尺寸作缓存 key，缩略图与大图各自解码
        val key = "$url@$targetW*$targetH"
        // The cache lookup happens before switching to IO, so a hit is shown without a thread hop.
        bitmapCache[key]?.let { value = UrlBitmap(it); return@produceState }
        val decoded = withContext(Dispatchers.IO) {
            runCatching {
                // Network and decode exceptions are caught by runCatching and become a null
                // bitmap.
                val bytes = com.veldetec.autodev.net.HttpFetch.bytes(url)
                decodeBytesSized(bytes, targetW, targetH)
            }.getOrNull()
        }
        // Only successes are cached, so a later call with the same key fetches again after a
        // failure.
        decoded?.let { bitmapCache.put(key, it) }
        value = UrlBitmap(bmp = decoded, failed = decoded == null)
    }.value
}

/**
 * The tap callback receives the original string. The placeholders keep the same size and corner
 * radius as the image, so the layout does not shift when the bitmap arrives.
 */
@Composable
fun DataUrlImage(
    dataUrl: String,
    widthDp: Int,
    heightDp: Int,
    radiusDp: Int = 6,
    modifier: Modifier = Modifier,
    onOpenViewer: (String) -> Unit = {},
) {
    val isHttp = !dataUrl.startsWith("data:")
    // Only one of the two loaders runs per call. Decodes target three pixels per dp, so 96×64 dp
    // asks for 288×192.
    val urlBitmap = if (isHttp) rememberUrlBitmap(dataUrl, widthDp * 3, heightDp * 3) else null
    val localBitmap = if (isHttp) null else rememberDecodedBitmap(dataUrl, widthDp * 3, heightDp * 3)
    val bitmap: Bitmap? = if (isHttp) urlBitmap?.bmp else localBitmap

    if (bitmap == null) {
        // http 拉图失败 → 渲染过期占位卡; 其余情况 (加载中/data: 解码失败) 画灰底占位。
        if (isHttp && urlBitmap?.failed == true) {
            ExpiredImagePlaceholder(widthDp, heightDp, radiusDp, modifier) {
                onOpenViewer(dataUrl)
            }
        } else {
            Box(
                modifier = modifier
                    .size(widthDp.dp, heightDp.dp)
                    .clip(RoundedCornerShape(radiusDp.dp))
                    .background(LocalExtraColors.current.surfaceSecondary),
            )
        }
    } else {
        // Crop fills the fixed box, trimming the edges that do not match its aspect ratio. Tapping
        // opens the viewer.
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = null,
            modifier = modifier
                .size(widthDp.dp, heightDp.dp)
                .clip(RoundedCornerShape(radiusDp.dp))
                .border(0.5.dp, ImageBorderColor, RoundedCornerShape(radiusDp.dp))
                .clickable { onOpenViewer(dataUrl) },
            contentScale = ContentScale.Crop,
        )
    }
}

@Composable
private fun ExpiredImagePlaceholder(
    widthDp: Int,
    heightDp: Int,
    radiusDp: Int,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Tapping the placeholder calls onOpenViewer. The viewer's 2200-pixel request uses a different
    // cache key, so it fetches again.
    Column(
        modifier = modifier
            .size(widthDp.dp, heightDp.dp)
            .clip(RoundedCornerShape(radiusDp.dp))
            .background(LocalExtraColors.current.surfaceSecondary)
            .border(0.5.dp, ImageBorderColor, RoundedCornerShape(radiusDp.dp))
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            Icons.Outlined.BrokenImage,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            "已过期",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 8.sp,
        )
    }
}


@Composable
fun DataUrlImageRow(
    urls: List<String>,
    widthDp: Int = 96,
    heightDp: Int = 64,
) {
    // Holds the index of the tapped thumbnail, or null while the viewer is closed. The string
    // passed to onOpenViewer is ignored in favour of this index.
    var viewerIndex by remember { mutableStateOf<Int?>(null) }
    LazyRow(
        contentPadding = PaddingValues(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        itemsIndexed(urls) { idx, url ->
            DataUrlImage(
                url, widthDp, heightDp,
                onOpenViewer = { viewerIndex = idx },
            )
        }
    }
    // Copied into a local val so the delegated state can be smart-cast to Int.
    val start = viewerIndex
    if (start != null) {
        ImageViewer(urls, start) { viewerIndex = null }
    }
}

// 全屏预览, 左右滑动切换; 点击图片或关闭按钮退出。
@Composable
internal fun ImageViewer(urls: List<String>, initial: Int, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            // The page count is read from urls each time, and the pager starts on the tapped
            // image.
            val pagerState = rememberPagerState(initialPage = initial, pageCount = { urls.size })
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
            ) { page ->
                val dataUrl = urls[page]
                // Pages with no bitmap yet, or whose load failed, show only the black background
                // and cannot be tapped to close. The close button still works on them.
                val bitmap = if (dataUrl.startsWith("data:")) {
                    rememberDecodedBitmap(dataUrl, 2200, 2200)
                } else {
                    rememberUrlBitmap(dataUrl, 2200, 2200).bmp
                }
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxSize()
                            .clickable { onDismiss() },
                        contentScale = ContentScale.Fit,
                    )
                }
            }
            // Drawn after the pager so it stays above the images.
            IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopEnd).padding(16.dp)) {
                Icon(
                    Icons.Filled.Close,
                    contentDescription = "关闭",
                    tint = Color.White,
                )
            }
        }
    }
}

/**
 * Mid-grey at about 20% opacity, shared by the image border and the placeholder border.
 */
private val ImageBorderColor = Color(0x33808080)
