package com.veldetec.autodev.ui.chat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.util.Base64
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.veldetec.autodev.ui.theme.Radii
import java.io.File
import java.io.FileOutputStream

/**
 * 把相册里任意格式图片规范化为 JPEG，写进源文件所在目录下的新临时文件。
 * 走 BitmapFactory 解码：系统会按文件魔数自动识别格式（不依赖扩展名）；
 * 解不开或出错返回 null。
 */
internal fun normalizeImageToJpeg(src: File): File? = runCatching {
    val bmp = BitmapFactory.decodeFile(src.absolutePath) ?: return@runCatching null
    // A relative path has no parentFile, so the absolute path's parent is used.
    val dst = File.createTempFile("attach_", ".jpg", src.parentFile ?: src.absoluteFile.parentFile)
    FileOutputStream(dst).use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    dst
}.getOrNull()

/**
 * 把附件图片解码成 data:image/jpeg;base64,... 形式。
 * 先按采样解码，再按 EXIF 方向旋转，长边缩到 maxEdge（默认 512 px），JPEG 80%。
 * 解不开或出错返回 null。
 */
internal fun imagePreviewDataUrl(file: File, maxEdge: Int = 512): String? = runCatching {
    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.absolutePath, opts)
    // A bounds-only decode leaves outWidth non-positive when the file is not a decodable image.
    if (opts.outWidth <= 0) return@runCatching null

    var sample = 1
    // Doubles the sample size only while both sides stay at least maxEdge after halving, so the
    // decoded bitmap never drops below maxEdge on its short side; 4000x3000 at 512 gives sample 4,
    // about 1000x750.
    while (opts.outWidth / (sample * 2) >= maxEdge && opts.outHeight / (sample * 2) >= maxEdge) {
        sample *= 2
    }
    val sampled = BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
        ?: return@runCatching null
    // Any EXIF read failure falls back to the unrotated bitmap instead of dropping the preview.
    val oriented = runCatching {
        val rotationDegrees = when (
            ExifInterface(file.absolutePath).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        ) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        if (rotationDegrees == 0f) {
            sampled
        } else {
            val matrix = Matrix().apply { postRotate(rotationDegrees) }
            Bitmap.createBitmap(sampled, 0, 0, sampled.width, sampled.height, matrix, true)
        }
    }.getOrDefault(sampled)
    // Ratio is measured after rotation because 90 and 270 degrees swap width and height; 1000x750
    // gives ratio about 1.95, scaled to 512x384.
    val ratio = maxOf(oriented.width, oriented.height).toFloat() / maxEdge
    val finalBmp = if (ratio > 1f) {
        android.graphics.Bitmap.createScaledBitmap(
            oriented,
            (oriented.width / ratio).toInt().coerceAtLeast(1),
            (oriented.height / ratio).toInt().coerceAtLeast(1),
            true,
        )
    } else oriented
    val out = java.io.ByteArrayOutputStream()
    finalBmp.compress(Bitmap.CompressFormat.JPEG, 80, out)
    "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}.getOrNull()

internal fun Modifier.androidVoiceEntryShape(bg: Color): Modifier =
    this.heightIn(min = 36.dp)
        .clip(RoundedCornerShape(Radii.capsule))
        .background(bg)

internal fun Modifier.androidFieldShape(bg: Color): Modifier =
    this.heightIn(min = 36.dp, max = 104.dp)
        .clip(RoundedCornerShape(Radii.capsule))
        .background(bg)
