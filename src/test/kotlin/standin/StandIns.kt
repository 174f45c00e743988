/*
 * A JUnit rule that starts the DNS and REST servers from the settings before each test and stops
 * them afterwards. await turns a callback call into a blocking one by idling the main looper until
 * the callback has fired.
 */
package standin

import android.os.Looper
import com.melriro.mobile.android.common.Result
import com.melriro.mobile.android.common.ResultCallback
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.xbill.DNS.Lookup
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Properties
import java.util.concurrent.atomic.AtomicReference

/** Runs both stand-ins, from the settings file surefire names (and `seed`, else standin/seed.json), around each test; `dns.server` points dnsjava at the DNS one. */
class StandIns(private val seed: File? = null) : ExternalResource() {
    val settings: Properties = loadSettings(System.getProperty("standin.settings"))
    lateinit var dns: SrvDnsServer
    lateinit var rest: RestServer

    override fun before() {
        // Both servers start before dns.server is set, so any lookup after before() finds the DNS
        // server listening.
        dns = SrvDnsServer(settings).apply { start() }
        startRest()
        System.setProperty("dns.server", settings.getProperty("dns.listen"))
        Lookup.refreshDefault() // drops dnsjava's answer cache, which outlives a test
    }

    fun startRest() {
        // A missing seed resource fails the !! here.
        rest = RestServer(settings, seed ?: File(javaClass.getResource("/standin/seed.json")!!.toURI())).apply { start() }
    }

    override fun after() {
        rest.stop()
        dns.stop()
    }
}

/** Runs `call` and idles the main looper until its callback ran (at most 20 s). */
fun <T> await(call: (ResultCallback<T>) -> Unit): Result<T> {
    val result = AtomicReference<Result<T>>()
    call(ResultCallback { result.set(it) })
    val deadline = System.currentTimeMillis() + 20_000
    // Polls every 5 ms and idles the main looper each time, so callbacks posted there get to run.
    while (result.get() == null && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    // fail is a void Java method as far as Kotlin knows, so the unreachable throw gives the run
    // block type Nothing.
    return result.get() ?: run { fail("no callback within 20 s"); throw AssertionError() }
}
