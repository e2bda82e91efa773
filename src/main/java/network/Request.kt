package network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/*
* a client's JSON request; the gateway reads only its command name,
* and its health probe sends one with a placeholder token
* */
@Serializable
data class Request(val commandName: String, val token: String)

// shared by encode and decode; clients may send fields the gateway does not know
val appJson = Json { ignoreUnknownKeys = true }
