package com.caldatro.android.api

import android.content.Context
import android.net.Uri
import com.caldatro.android.media.FilePickResult
import io.ktor.http.ContentType
import io.ktor.http.content.OutgoingContent
import okhttp3.Headers
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.util.UUID

/**
 * A multipart/related request body: each part is its headers, a blank line and its bytes, the
 * parts framed by the boundary with CRLF line ends and closed by "--boundary--".
 */
class MultipartRelatedBody private constructor(
    private val content: ByteArray,
    boundary: String
) : OutgoingContent.ByteArrayContent() {

    /**
     * The boundary parameter must be the same string that build() used to frame the parts.
     */
    override val contentType: ContentType = ContentType.MultiPart.Related.withParameter("boundary", boundary)

    /**
     * The whole body is known up front, so the request carries an exact Content-Length.
     */
    override val contentLength: Long = content.size.toLong()

    override fun bytes(): ByteArray = content

    class Part(val headers: Headers, val body: ByteArray)

    class Builder {
        /**
         * A fresh random UUID for each builder. Part bodies are not scanned for it, so it is
         * relied on not to occur in them.
         */
        private val boundary = UUID.randomUUID().toString()
        private val parts = mutableListOf<Part>()

        fun addPart(part: Part) {
            parts.add(part)
        }

        /**
         * Reads the picked file through the content resolver. Its name, made unique when picked,
         * is the part's Content-Id.
         */
        fun addFile(context: Context, file: FilePickResult) {
            // The whole file is read into memory. A null stream from the resolver becomes
            // FileNotFoundException with the URL.
            val body = context.contentResolver.openInputStream(Uri.parse(file.url))?.use { it.readBytes() }
                ?: throw FileNotFoundException(file.url)
            addPart(
                Part(
                    headers = Headers.headersOf(
                        "Content-Id", file.name,
                        "Content-Type", file.contentType
                    ),
                    body = body
                )
            )
        }

        fun build(): MultipartRelatedBody {
            val output = ByteArrayOutputStream()
            for (part in parts) {
                // Example for one part named a.jpg: "--B", CRLF, "Content-Id: a.jpg", CRLF,
                // "Content-Type: image/jpeg", CRLF, CRLF, the bytes, CRLF. After the last part
                // comes "--B--" and CRLF. Text is encoded as UTF-8.
                output.write("--$boundary\r\n".toByteArray())
                for ((name, value) in part.headers) {
                    output.write("$name: $value\r\n".toByteArray())
                }
                output.write("\r\n".toByteArray())
                output.write(part.body)
                output.write("\r\n".toByteArray())
            }
            // With no parts, the body is only this closing line.
            output.write("--$boundary--\r\n".toByteArray())
            return MultipartRelatedBody(output.toByteArray(), boundary)
        }
    }
}
