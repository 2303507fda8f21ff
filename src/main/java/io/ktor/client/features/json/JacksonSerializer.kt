/*
 * Connects a Jackson ObjectMapper to JsonSerializer: read maps the whole body text to the
 * requested runtime type, and write sends any value as JSON text.
 */
package io.ktor.client.features.json

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import io.ktor.http.ContentType
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import io.ktor.util.reflect.TypeInfo
import io.ktor.utils.io.core.Input
import io.ktor.utils.io.core.readText

class JacksonSerializer(
    jackson: ObjectMapper = jacksonObjectMapper(),
    block: ObjectMapper.() -> Unit = {}
) : JsonSerializer {
    // block runs once here and changes the mapper that was passed in.
    private val backend: ObjectMapper = jackson.also(block)
    override fun read(type: TypeInfo, body: Input): Any {
        return backend.readValue(
            body.readText(),
            backend.typeFactory.constructType(type.reifiedType)
        )
    }

    override fun write(data: Any, contentType: ContentType): OutgoingContent {
        return TextContent(backend.writeValueAsString(data), contentType)
    }
}
