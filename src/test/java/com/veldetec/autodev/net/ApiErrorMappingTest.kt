/*
 * Runs ApiClient against the server provided by StandInRule and checks that each error reply
 * becomes its own ApiError subtype.
 */
package com.veldetec.autodev.net

import com.veldetec.autodev.model.LoginBody
import com.veldetec.autodev.model.ProjectsResponse
import com.veldetec.autodev.standin.Blob
import com.veldetec.autodev.standin.StandIn
import com.veldetec.autodev.testing.StandInRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ApiClient 把服务端的错误回答映射成各自的 ApiError(对替身服务端)。 */
@RunWith(RobolectricTestRunner::class)
class ApiErrorMappingTest {
    @get:Rule val standIn = StandInRule()

    private var token: String? = null
    /**
     * The token lambda is read on each request, so assigning token later makes following calls
     * authenticated.
     */
    private val api = ApiClient({ ApiConfig.baseURL }, { token })

    /**
     * Returns what the block threw, and fails the test if nothing was thrown.
     */
    private fun fails(block: suspend () -> Unit): Throwable =
        runBlocking { runCatching { block() }.exceptionOrNull() } ?: throw AssertionError("没有报错")

    @Test fun serverErrorsBecomeTheirApiErrors() {
        // With no token yet, the project list request is refused as Unauthorized.
        assertTrue(fails { api.request(Endpoints.projects(), ProjectsResponse.serializer()) } is ApiError.Unauthorized)

        // A code is requested first, then logging in with a number that has no account gives
        // NeedRegister.
        runBlocking { api.sendSmsCode("13900000009") }
        assertTrue(fails { api.login(LoginBody("13900000009", code = "000000")) } is ApiError.NeedRegister)

        token = runBlocking { api.login(LoginBody(StandIn.PHONE, password = StandIn.PASSWORD)) }
        assertTrue(fails { api.requestVoid(Endpoints.sendMessage("p1", "s1", "你好")) } is ApiError.Funds)

        // A file whose expiresAt is 0 is already past its expiry, so fetching its URL gives
        // Expired.
        standIn.state.blobs["old"] = Blob("a.txt", "text/plain", ByteArray(1), expiresAt = 0)
        assertTrue(fails { api.requestVoid(Endpoints.imFileUrl("old")) } is ApiError.Expired)
    }
}
