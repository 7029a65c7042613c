package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class MachineInfoResponse(
    val server: MachineInfo = MachineInfo(),
)
