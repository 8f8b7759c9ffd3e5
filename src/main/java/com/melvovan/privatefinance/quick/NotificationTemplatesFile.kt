package com.melvovan.privatefinance.quick

import kotlinx.serialization.Serializable

/**
 * 通知模板文件的完整内容
 */
@Serializable
data class NotificationTemplatesFile(
    val templates: List<NotificationTemplate> = emptyList()
)
