/*
 * Sorts request failures into a sealed hierarchy whose exception message is readable text, so
 * callers can branch with when or show the message directly.
 */
package com.veldetec.autodev.net

/** 网络请求的错误分类 */
sealed class ApiError(message: String) : Exception(message) {
    /** 服务器响应异常 */
    data object BadResponse : ApiError("服务器响应异常")

    /** 登录失效;无服务端消息时使用默认提示 */
    class Unauthorized(val serverMessage: String?) : ApiError(serverMessage ?: "登录已过期,请重新登录")

    /** 后端返回的业务错误消息 */
    class ServerMessage(val text: String) : ApiError(text)

    /** 需要注册 */
    class NeedRegister(val text: String) : ApiError(text)

    /** 余额不足 */
    class Funds(val text: String) : ApiError(text)

    /** 已到期 */
    class Expired(val text: String) : ApiError(text)

    /** 网络层错误 */
    class Network(val detail: String) : ApiError("无法连接服务器($detail)")

    /** 解码错误 */
    class Decoding(val detail: String) : ApiError("数据解析失败($detail)")

    /**
     * Shortcuts for the three cases callers most often single out; each is a plain type test that
     * ignores the carried text.
     */
    val isUnauthorized: Boolean get() = this is Unauthorized
    val isFunds: Boolean get() = this is Funds
    val isExpired: Boolean get() = this is Expired
}
