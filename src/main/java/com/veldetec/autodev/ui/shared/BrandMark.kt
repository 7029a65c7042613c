/*
 * Draws the launcher mipmap as a square of `size` dp. A null content description marks it as
 * decorative for accessibility.
 */
package com.veldetec.autodev.ui.shared

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.veldetec.autodev.R

/** 应用标志,size 为边长 dp。 */
@Composable
fun BrandMark(size: Int) {
    Image(painterResource(R.mipmap.ic_launcher), contentDescription = null, modifier = Modifier.size(size.dp))
}
