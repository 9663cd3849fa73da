// Stand-in for the two servers the app talks to, which can't be had here: the RCO API (under
// /rco/api) and the invoicing API (under /facturacion/api, and /facturacion-beta/api for its beta
// host). It keeps real state (users, tokens, billing profiles, tickets, invoices, road aids,
// location history) and serves its catalogs from catalogs.json beside it. Closing a road aid is the
// road operator's action: closeRoadAid, or POST /operador/auxiliovial/cerrar?id=N, which the app
// never calls. Run alone: prints "PORT=n" and serves until stopped.
package backend

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executors

class HttpError(val status: Int, val body: Any) : Exception()

class Backend(port: Int = 0) {
    private val gson = Gson()
    private val catalogs: JsonObject =
        JsonParser.parseReader(Backend::class.java.getResourceAsStream("/catalogs.json")!!.reader()).asJsonObject
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    // RCO API state
    val users = mutableListOf<MutableMap<String, Any?>>()
    private val rcoTokens = mutableMapOf<String, MutableMap<String, Any?>>()
    val profiles = mutableListOf<MutableMap<String, Any?>>()
    val savedInvoices = mutableListOf<MutableMap<String, Any?>>()
    val history = mutableListOf<MutableMap<String, Any?>>()
    val roadAids = mutableListOf<MutableMap<String, Any?>>()

    // Invoicing API state
    val invoiceUsers = mutableListOf<MutableMap<String, Any?>>()
    private val invoiceTokens = mutableMapOf<String, MutableMap<String, Any?>>()
    val resetRequests = mutableListOf<String>()
    val invoicedTickets = mutableSetOf<String>()
    val invoices = mutableListOf<MutableMap<String, Any?>>()

    val port: Int get() = server.address.port
    val rcoUrl get() = "http://127.0.0.1:$port/rco/api"
    val invoicingUrl get() = "http://127.0.0.1:$port/facturacion/api"
    val invoicingBetaUrl get() = "http://127.0.0.1:$port/facturacion-beta/api"

    init {
        server.createContext("/rco/api") { handle(it, "/rco/api", ::rco) }
        server.createContext("/facturacion/api") { handle(it, "/facturacion/api", ::invoicing) }
        server.createContext("/facturacion-beta/api") { handle(it, "/facturacion-beta/api", ::invoicing) }
        server.createContext("/operador") { handle(it, "/operador", ::operator) }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    fun stop() = server.stop(0)

    /** The road operator closes a road aid request. */
    @Synchronized
    fun closeRoadAid(id: Int) {
        (roadAids.find { it["IdSolicitud"] == id } ?: throw HttpError(404, message("id", "La solicitud no existe")))["Estatus"] = "Cerrado"
    }

    class Call(val method: String, val path: String, val query: Map<String, String>, val body: JsonObject, val bearer: String?) {
        fun str(key: String) = body.get(key)?.takeUnless { it.isJsonNull }?.asString
        fun num(key: String) = body.get(key)?.takeUnless { it.isJsonNull }?.asDouble
        fun q(key: String) = query[key] ?: throw HttpError(400, mapOf("message" to "Falta $key"))
    }

    private fun handle(exchange: HttpExchange, prefix: String, route: (Call) -> Any) {
        var status = 200
        var reply: Any
        try {
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val element: JsonElement? = if (text.isBlank()) null else JsonParser.parseString(text)
            val query = exchange.requestURI.rawQuery?.split("&")?.filter { it.contains("=") }?.associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            } ?: emptyMap()
            val call = Call(
                exchange.requestMethod, exchange.requestURI.path.removePrefix(prefix).trimEnd('/'), query,
                if (element?.isJsonObject == true) element.asJsonObject else JsonObject(),
                exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            )
            reply = synchronized(this) { route(call) }
        } catch (e: HttpError) {
            status = e.status
            reply = e.body
        } catch (e: RuntimeException) {
            status = 400
            reply = mapOf("message" to e.toString())
        }
        val bytes = if (reply is Download) {
            exchange.responseHeaders.add("Content-Type", reply.type)
            exchange.responseHeaders.add("Content-Disposition", "attachment; filename=${reply.name}")
            reply.bytes
        } else {
            // The RCO API names no charset for its categories; the app decodes them from ISO-8859-1 itself.
            val charset = if (exchange.requestURI.path.endsWith("/comando/sucursales/tipos")) "" else "; charset=utf-8"
            exchange.responseHeaders.add("Content-Type", "application/json$charset")
            gson.toJson(reply).toByteArray(Charsets.UTF_8)
        }
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun message(field: String, text: String) = mapOf("message" to mapOf(field to listOf(text)))

    private fun catalog(name: String) = catalogs.get(name)

    private fun now(pattern: String) = SimpleDateFormat(pattern).format(Date())

    private fun newToken() = UUID.randomUUID().toString().replace("-", "")

    // ---------------------------------------------------------------- RCO API

    private fun rcoUser(token: String?) = rcoTokens[token] ?: throw HttpError(401, mapOf("message" to "Unauthenticated."))

    private fun publicUser(user: Map<String, Any?>) = user.filterKeys { it != "password" }

    private fun signIn(user: MutableMap<String, Any?>): Map<String, Any?> {
        rcoTokens.values.removeAll { it === user }
        val token = newToken()
        rcoTokens[token] = user
        user["api_token"] = token
        return mapOf("message" to "OK", "usuario" to publicUser(user))
    }

    private fun rco(c: Call): Any = when ("${c.method} ${c.path}") {
        "POST /register" -> {
            val email = c.str("email") ?: throw HttpError(400, message("email", "El correo es obligatorio"))
            if (users.any { it["email"] == email }) throw HttpError(400, message("email", "El correo ya ha sido registrado"))
            val user = mutableMapOf<String, Any?>(
                "id" to users.size + 1, "nombres" to c.str("nombres"), "apellido_paterno" to c.str("apellido_paterno"),
                "apellido_materno" to c.str("apellido_materno"), "email" to email, "telefono" to c.num("telefono")?.toLong(),
                "password" to c.str("password")
            )
            users.add(user)
            signIn(user)
        }
        "POST /login" -> {
            val user = users.find { it["email"] == c.str("email") } ?: throw HttpError(400, message("email", "El correo no está registrado"))
            if (user["password"] != c.str("password")) throw HttpError(401, mapOf("message" to "Contraseña incorrecta"))
            signIn(user)
        }
        "POST /user/updateUserProfile" -> {
            val user = rcoUser(c.str("api_token"))
            c.str("telefono")?.let { user["telefono"] = it.toLong() }
            c.str("password")?.let {
                if (it != c.str("confirm")) throw HttpError(400, message("password", "Las contraseñas no coinciden"))
                user["password"] = it
            }
            mapOf("message" to "Usuario actualizado", "usuario" to publicUser(user))
        }
        "POST /user/profiles" -> {
            val user = rcoUser(c.str("api_token"))
            val profile = mutableMapOf<String, Any?>(
                "id" to (profiles.maxOfOrNull { it["id"] as Int } ?: 0) + 1, "user_id" to user["id"], "rfc" to c.str("rfc"),
                "razon_social" to c.str("razon_social"), "email" to c.str("email"),
                "metodo_de_pago" to c.str("metodo_de_pago"), "cfdi" to c.str("cfdi")
            )
            profiles.add(profile)
            mapOf("perfil_factura" to profile)
        }
        "GET /user/profiles" -> {
            val user = rcoUser(c.q("api_token"))
            mapOf("perfiles_facturas" to profiles.filter { it["user_id"] == user["id"] })
        }
        "DELETE /user/profiles" -> {
            val user = rcoUser(c.q("api_token"))
            val profile = profiles.find { it["id"] == c.q("id").toInt() && it["user_id"] == user["id"] }
                ?: throw HttpError(404, message("id", "El perfil no existe"))
            profiles.remove(profile)
            mapOf("message" to "Perfil eliminado")
        }
        "POST /user/facturas" -> {
            val user = rcoUser(c.str("api_token"))
            val invoice = gson.fromJson(c.body, Map::class.java).toMutableMap() as MutableMap<String, Any?>
            invoice.remove("api_token")
            invoice["user_id"] = user["id"]
            invoice["created_at"] = now("yyyy-MM-dd HH:mm:ss")
            savedInvoices.add(invoice)
            mapOf("message" to "Factura guardada", "factura" to invoice)
        }
        "POST /user/historial" -> {
            val user = rcoUser(c.str("api_token"))
            val entry = mutableMapOf<String, Any?>(
                "id" to history.size + 1, "user_id" to user["id"], "latitude" to c.num("latitude"), "longitude" to c.num("longitude"),
                "operative_system" to c.str("operative_system"), "device_id" to c.str("device_id"),
                "created_at" to now("yyyy-MM-dd HH:mm:ss")
            )
            history.add(entry)
            mapOf("message" to "Historial guardado", "history" to entry)
        }
        "GET /comando/sucursales/tipos" -> mapOf("categorias" to catalog("categorias"))
        "GET /comando/sucursales" -> mapOf("sucursales" to catalog("sucursales"))
        "GET /comando/mensajes" -> mapOf("mensajes_auxilio" to catalog("mensajes_auxilio"))
        "GET /comando/vehiculos" -> catalog("vehiculos")
        "GET /comando/incidencias" -> {
            val from = c.q("fecha_inicio")
            val to = c.q("fecha_final")
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val today = format.parse(now("yyyy-MM-dd") + " 00:00:00").time
            mapOf("incidencias" to catalog("incidencias").asJsonArray.map { it.asJsonObject.deepCopy() }.onEach {
                val time = System.currentTimeMillis() - it.remove("minutos_atras").asLong * 60_000
                it.addProperty("fecha", format.format(Date(maxOf(time, today))))
            }.filter { it.get("fecha").asString.substring(0, 10) in from..to })
        }
        "POST /comando/auxiliovial" -> {
            val user = rcoUser(c.str("api_token"))
            val type = c.num("tipo_asistencia")!!.toInt()
            val aid = mutableMapOf<String, Any?>(
                "IdUsuario" to user["id"], "Nombre" to "${user["nombres"]} ${user["apellido_paterno"]}", "Email" to user["email"],
                "Telefono" to user["telefono"], "Latitud" to c.num("latitud"), "Longitud" to c.num("longitud"),
                "Fecha" to now("yyyy-MM-dd HH:mm:ss"), "Estatus" to "Abierto", "IdSolicitud" to roadAids.size + 1,
                "TipoAsistencia" to type, "TipoAsistenciaTexto" to catalog("tipos_asistencia").asJsonObject.get("$type")?.asString,
                "Marca" to c.str("marca"), "Modelo" to c.str("modelo"), "Placas" to c.str("placas"), "Color" to c.str("color")
            )
            roadAids.add(aid)
            mapOf("solicitud_auxilio" to aid)
        }
        "GET /comando/auxiliovial" -> {
            val user = rcoUser(c.q("api_token"))
            val range = c.q("fecha_inicio")..c.q("fecha_final")
            mapOf("solicitudes_auxilio" to roadAids.filter { it["IdUsuario"] == user["id"] && (it["Fecha"] as String).substring(0, 10) in range })
        }
        "DELETE /comando/auxiliovial" -> {
            val user = rcoUser(c.q("api_token"))
            val aid = roadAids.find { it["IdSolicitud"] == c.q("id").toInt() && it["IdUsuario"] == user["id"] && it["Estatus"] == "Abierto" }
                ?: throw HttpError(404, message("id", "La solicitud no existe"))
            aid["Estatus"] = "Cancelado"
            mapOf("message" to "Solicitud ${aid["IdSolicitud"]} cancelada")
        }
        else -> throw HttpError(404, mapOf("message" to "Not found"))
    }

    private fun operator(c: Call): Any = when ("${c.method} ${c.path}") {
        "POST /auxiliovial/cerrar" -> closeRoadAid(c.q("id").toInt()).let { mapOf("message" to "Cerrado") }
        else -> throw HttpError(404, mapOf("message" to "Not found"))
    }

    // ---------------------------------------------------------------- Invoicing API

    private fun invoiceUser(c: Call) = invoiceTokens[c.bearer] ?: throw HttpError(401, mapOf("Mensaje" to "Token inválido"))

    private fun validate(business: Int, reference: String?, total: Double?): Pair<Int, String> {
        val ticket = catalog("tickets").asJsonArray.map { it.asJsonObject }.find { it.get("Referencia").asString == reference }
        return when {
            ticket == null || ticket.get("Total").asDouble != total -> 2 to "El ticket $reference no existe"
            ticket.get("EmpresaLink").asInt != business -> 3 to "El ticket $reference pertenece a otra empresa"
            reference in invoicedTickets -> 1 to "El ticket $reference ya fue facturado"
            else -> 0 to "Ticket válido"
        }
    }

    private fun invoicing(c: Call): Any = when ("${c.method} ${c.path}") {
        "POST /users" -> {
            if (invoiceUsers.any { it["Email"] == c.str("Email") }) throw HttpError(400, message("email", "El correo ya ha sido registrado"))
            invoiceUsers.add(gson.fromJson(c.body, Map::class.java).toMutableMap() as MutableMap<String, Any?>)
            invoiceUsers.last()["id"] = invoiceUsers.size
            mapOf("Codigo" to 0, "Mensaje" to "Usuario registrado")
        }
        "POST /logins" -> {
            val user = invoiceUsers.find { it["Email"] == c.str("Email") } ?: throw HttpError(400, message("email", "El correo no está registrado"))
            if (user["Password"] != c.str("Password")) throw HttpError(401, mapOf("Mensaje" to "Contraseña incorrecta"))
            val token = newToken()
            invoiceTokens[token] = user
            mapOf("token" to token, "user" to mapOf("id" to user["id"]))
        }
        "PUT /updateuser" -> {
            val user = invoiceUser(c)
            if (user["Email"] != c.str("Email")) throw HttpError(401, mapOf("Mensaje" to "Token inválido"))
            user["Password"] = c.str("Password")
            invoiceTokens.values.removeAll { it === user }
            newToken().also { invoiceTokens[it] = user }.let { mapOf("Mensaje" to "Usuario actualizado", "token" to it) }
        }
        "POST /resetPassword" -> {
            val email = c.str("email")
            if (invoiceUsers.any { it["Email"] == email }) {
                resetRequests.add(email!!)
                mapOf("Codigo" to "000", "Mensaje" to "Te enviamos un correo para restablecer tu contraseña")
            } else mapOf("Codigo" to "001", "Mensaje" to "El correo $email no está registrado")
        }
        "GET /formadepago", "GET /metododepago", "GET /usocfdi", "GET /empresas" -> invoiceUser(c).let { catalog(c.path.removePrefix("/")) }
        "POST /validaticket" -> {
            invoiceUser(c)
            val (code, text) = validate(c.num("EmpresaLink")!!.toInt(), c.str("Referencia"), c.num("Total"))
            mapOf("Codigo" to code, "Mensaje" to text, "Resultado" to text)
        }
        "POST /generafactura" -> {
            invoiceUser(c)
            val data = c.body.getAsJsonObject("Factura")
            val tickets = c.body.getAsJsonArray("Tickets").map { it.asJsonObject }
            val business = data.get("EmpresaLink").asInt
            val failed = tickets.map { validate(business, it.get("Referencia").asString, it.get("Total").asDouble) }.firstOrNull { it.first != 0 }
            if (failed != null) mapOf("Codigo" to failed.first, "Mensaje" to failed.second, "Resultado" to failed.second)
            else {
                tickets.forEach { invoicedTickets.add(it.get("Referencia").asString) }
                val link = 1000L + invoices.size + 1
                invoices.add(mutableMapOf(
                    "FACTURALINK" to link, "FECHA" to now("dd/MM/yyyy"), "FOLIO" to "${invoices.size + 1}", "SERIE" to "RCO",
                    "RAZONSOCIAL" to data.get("RazonSocial").asString, "RFC" to data.get("Rfc").asString,
                    "TOTAL" to "%.2f".format(tickets.sumOf { it.get("Total").asDouble }), "EMAIL" to data.get("Email").asString,
                    "UsuarioLink" to data.get("UsuarioLink").asInt, "EmpresaLink" to business,
                    "Tickets" to tickets.joinToString(",") { it.get("Referencia").asString }
                ))
                mapOf("Codigo" to 0, "Mensaje" to "Factura generada", "Resultado" to listOf(mapOf("FacturaLink" to link)))
            }
        }
        "POST /descarga_pdf", "POST /descarga_xml" -> {
            val user = invoiceUser(c)
            val invoice = invoices.find { it["FACTURALINK"] == c.num("FacturaLink")?.toLong() && it["UsuarioLink"] == user["id"] }
                ?: throw HttpError(404, mapOf("Mensaje" to "La factura no existe"))
            if (c.path == "/descarga_pdf") Download("RCO_${invoice["FACTURALINK"]}.pdf", "application/pdf", pdf(invoice))
            else Download("RCO_${invoice["FACTURALINK"]}.xml", "application/xml", xml(invoice))
        }
        "POST /buscafacturas" -> {
            invoiceUser(c)
            val format = SimpleDateFormat("dd/MM/yyyy")
            val from = format.parse(c.str("FechaIni"))
            val to = format.parse(c.str("FechaFin"))
            invoices.filter {
                it["UsuarioLink"] == c.num("UsuarioLink")?.toInt() && format.parse(it["FECHA"] as String) in from..to &&
                    (c.str("Rfc").isNullOrEmpty() || it["RFC"] == c.str("Rfc"))
            }.map { it.filterKeys { key -> key.uppercase() == key } }
        }
        else -> throw HttpError(404, mapOf("Mensaje" to "Not found"))
    }

    class Download(val name: String, val type: String, val bytes: ByteArray)

    private fun xml(invoice: Map<String, Any?>) = """<?xml version="1.0" encoding="UTF-8"?>
<cfdi:Comprobante xmlns:cfdi="http://www.sat.gob.mx/cfd/4" Version="4.0" Serie="${invoice["SERIE"]}" Folio="${invoice["FOLIO"]}" Fecha="${invoice["FECHA"]}" Total="${invoice["TOTAL"]}">
  <cfdi:Receptor Rfc="${invoice["RFC"]}" Nombre="${invoice["RAZONSOCIAL"]}"/>
  <cfdi:Conceptos>${invoice["Tickets"].toString().split(",").joinToString("") { "\n    <cfdi:Concepto NoIdentificacion=\"$it\" Descripcion=\"Peaje\"/>" }}
  </cfdi:Conceptos>
</cfdi:Comprobante>
""".toByteArray(Charsets.UTF_8)

    /** A one-page PDF listing the invoice's data. */
    private fun pdf(invoice: Map<String, Any?>): ByteArray {
        val lines = listOf("Factura ${invoice["SERIE"]}-${invoice["FOLIO"]}", "Fecha: ${invoice["FECHA"]}", "Receptor: ${invoice["RAZONSOCIAL"]}",
            "RFC: ${invoice["RFC"]}", "Tickets: ${invoice["Tickets"]}", "Total: ${invoice["TOTAL"]}")
        val text = lines.joinToString(" 0 -18 Td ") { "(" + it.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj" }
        val content = "BT /F1 12 Tf 72 720 Td $text ET"
        val objects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length ${content.toByteArray(Charsets.ISO_8859_1).size} >>\nstream\n$content\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"
        )
        val out = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        out.write("%PDF-1.4\n".toByteArray())
        objects.forEachIndexed { i, body ->
            offsets.add(out.size())
            out.write("${i + 1} 0 obj\n$body\nendobj\n".toByteArray(Charsets.ISO_8859_1))
        }
        val xref = out.size()
        out.write(("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n" + offsets.joinToString("") { "%010d 00000 n \n".format(it) } +
            "trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n").toByteArray())
        return out.toByteArray()
    }
}

fun main(args: Array<String>) {
    val backend = Backend(args.firstOrNull()?.toInt() ?: 0)
    println("PORT=${backend.port}")
    System.out.flush()
}
