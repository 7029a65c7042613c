package com.veldetec.autodev.ui.chat

import com.veldetec.autodev.model.FileEntryDto

/** A mention candidate together with its rank tier and length. */
internal class RankedMention(val tier: Int, val len: Int, val path: String, val entry: FileEntryDto)
