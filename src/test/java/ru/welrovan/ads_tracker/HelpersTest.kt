/*
 * Checks the helpers in Utils and Validators, along with NotificationId, AdItems and ClientInfo.
 * The doRequest test runs a MockWebServer over HTTPS with a certificate made on the spot. It makes
 * HttpsURLConnection trust that certificate, so the success, status-error and non-HTTPS cases run
 * without a network.
 */
package ru.welrovan.ads_tracker

import android.content.Intent
import android.os.Build

import com.google.gson.Gson

import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date

import javax.net.ssl.HttpsURLConnection

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    @Test
    fun validatorsAcceptOnlyTheirFormats() {
        assertTrue(validateAppCode("12345678:0123abcd-0123-4567-89ab-0123456789ab"))
        // Rejected in order: nine digits before the colon, uppercase hex, a missing colon, a
        // trailing space, and the empty string.
        for (bad in listOf("123456789:0123abcd-0123-4567-89ab-0123456789ab", "1:0123ABCD-0123-4567-89ab-0123456789ab",
                "10123abcd-0123-4567-89ab-0123456789ab", "1:0123abcd-0123-4567-89ab-0123456789ab ", "")) {
            assertFalse(bad, validateAppCode(bad))
        }
        // 0 and 256 pass, 257 fails the <= 256 check, 1000 has four digits, and -1 and the empty
        // string fail the regex.
        assertEquals(listOf(true, true, false, false, false, false),
            listOf("0", "256", "257", "1000", "-1", "").map { validateAdsListLimit(it) })
    }

    @Test
    fun timeTextsAndLists() {
        assertTrue(getCurrentTime().matches(Regex("\\d{1,2}:\\d{2} \\S+")))
        assertEquals("", getTimeForView(System.currentTimeMillis()))
        // Two days back is always another calendar day, so the day prefix and a newline are
        // expected.
        val before = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L
        assertEquals(SimpleDateFormat("y/M/d").format(Date(before)) + "\n", getTimeForView(before))

        val list = listOf("a", "b", "c")
        assertEquals(listOf("c", "b", "a"), reverseList(list))
        assertEquals(listOf("a", "b", "c"), list)

        val ids = NotificationId()
        // The first twenty ids are expected to be 101 up to 120, then 100 and 101, so the counter
        // wraps after 120.
        assertEquals((101..120).toList() + listOf(100, 101), (1..22).map { ids.next })

        val items = Gson().fromJson("""[{"id":"1","title":"a"},{"id":"2","title":"b"}]""", AdItems::class.java)
        assertEquals(2, items.getSize())
        assertEquals("1", items.remove(0).id)
        assertEquals(listOf("2"), items.map { it.id })
    }

    @Test
    fun openUrlIntentAndClientInfo() {
        val intent = openUrlIntent("https://m.avito.ru/1")
        assertEquals(Intent.ACTION_VIEW to "https://m.avito.ru/1", intent.action to intent.dataString)
        assertEquals("text/html", intent.type)
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))

        val info = getClientInfo(RuntimeEnvironment.getApplication())!!
        assertEquals(ClientInfo("1.0", 1L, "${Build.BRAND} ${Build.MODEL}"), info)
        // toString is expected to put brand and model before the version name.
        assertEquals("${Build.BRAND} ${Build.MODEL}, app ver. 1.0", info.toString())
    }

    @Test
    fun doRequestGivesHttpsBodyAndErrors() {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        val server = MockWebServer()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.enqueue(MockResponse().setBody("ads"))
        server.enqueue(MockResponse().setStatus("HTTP/1.1 404 Not Found"))
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // This replaces the JVM-wide default socket factory, so every later HttpsURLConnection in
        // the process trusts this certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory())
        // The certificate names localhost, so the URL uses that name while the server binds to
        // 127.0.0.1.
        val url = "https://localhost:${server.port}/"

        doRequest(url).test().assertValue("ads")
        // The second queued response is the 404, so this call gets it and errors with the status
        // text.
        doRequest(url).test().assertNoValues().assertErrorMessage("Not Found")
        // A plain http URL opens a connection that is not HTTPS, so the cast in doRequest fails
        // before any request is sent.
        doRequest("http://localhost:${server.port}/").test().assertError(ClassCastException::class.java)
        server.shutdown()
    }
}
