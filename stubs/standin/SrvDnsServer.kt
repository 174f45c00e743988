/*
 * Stand-in for the public DNS zone that holds the SDK's endpoint SRV records
 * (_<apiKey>._<service>._tcp.eds.eng-<env>.cloud.telematics.example). It answers SRV queries over
 * UDP from the srv.* rows of the settings file (stubs/standin.properties), on dns.listen.
 */
package standin

import org.xbill.DNS.DClass
import org.xbill.DNS.Flags
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Rcode
import org.xbill.DNS.SRVRecord
import org.xbill.DNS.Section
import org.xbill.DNS.Type
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketException
import java.util.Properties

class SrvDnsServer(settings: Properties) {

    private val address = socketAddress(settings.getProperty("dns.listen"))

    /** SRV name (absolute) → its record data: priority, weight, port, target. */
    private val records: Map<Name, List<String>> = settings.stringPropertyNames()
        .filter { it.startsWith("srv.") }
        .associate { key ->
            val name = key.removePrefix("srv.").let { if (it.endsWith(".")) it else "$it." }
            Name.fromString(name) to settings.getProperty(key).trim().split(Regex("\\s+"))
        }

    private val received = mutableListOf<String>()
    private var socket: DatagramSocket? = null

    /** One entry `"<name> <type>"` per query received. */
    val queries: List<String> get() = synchronized(received) { received.toList() }

    val port: Int get() = socket?.localPort ?: address.port

    /**
     * Listens on UDP only, unlike a zone's real name servers, which also answer over TCP, the
     * transport resolvers retry on when a reply comes back truncated.
     */
    fun start() {
        val socket = DatagramSocket(address)
        this.socket = socket
        Thread({ serve(socket) }, "SrvDnsServer").apply { isDaemon = true }.start()
    }

    fun stop() {
        socket?.close()
    }

    private fun serve(socket: DatagramSocket) {
        val buffer = ByteArray(512)
        while (!socket.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
            } catch (e: SocketException) {
                return // closed by stop()
            }
            val reply = try {
                answer(Message(packet.data.copyOf(packet.length)))
            } catch (e: Exception) {
                continue // not a DNS message: ignored
            }
            socket.send(DatagramPacket(reply, reply.size, packet.socketAddress))
        }
    }

    private fun answer(query: Message): ByteArray {
        val question = query.question
        val line = "${question.name} ${Type.string(question.type)}"
        synchronized(received) { received.add(line) }
        println("SrvDnsServer: $line")

        val reply = Message(query.header.id)
        reply.header.setFlag(Flags.QR.toInt())
        reply.header.setFlag(Flags.AA.toInt())
        if (query.header.getFlag(Flags.RD.toInt())) reply.header.setFlag(Flags.RD.toInt())
        reply.addRecord(question, Section.QUESTION)

        val row = records[question.name] // dnsjava compares names case-insensitively
        when {
            // Negative answers carry no SOA record in the authority section, unlike an
            // authoritative server's. That holds for NXDOMAIN and for a known name asked for
            // another type, which falls through with an empty answer. Resolvers so get no negative
            // TTL for caching the miss.
            row == null -> reply.header.rcode = Rcode.NXDOMAIN
            question.type == Type.SRV || question.type == Type.ANY -> reply.addRecord(
                SRVRecord(question.name, DClass.IN, 60, row[0].toInt(), row[1].toInt(), row[2].toInt(), Name.fromString(row[3])),
                Section.ANSWER)
        }
        return reply.toWire()
    }
}

/** `host:port` → its socket address. */
internal fun socketAddress(hostPort: String): InetSocketAddress =
    InetSocketAddress(hostPort.substringBeforeLast(':'), hostPort.substringAfterLast(':').toInt())

internal fun loadSettings(path: String): Properties = Properties().apply { File(path).reader().use { load(it) } }

/** `SrvDnsServerKt <settings file>`: serves until killed. */
fun main(args: Array<String>) {
    val server = SrvDnsServer(loadSettings(args[0]))
    server.start()
    println("SrvDnsServer: listening on UDP port ${server.port}")
    Thread.currentThread().join()
}
