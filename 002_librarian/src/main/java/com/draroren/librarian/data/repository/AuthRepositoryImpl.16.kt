package com.draroren.librarian.data.repository

import com.draroren.librarian.domain.auth.User
import com.draroren.librarian.domain.auth.UserGroup
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Throws if the text is not valid JSON or its root is not an object; missing fields fall back to
 * defaults instead.
 */
fun parseCurrentUserResponse(responseText: String): User {
    val json = Json.parseToJsonElement(responseText).jsonObject
    // The first key present among "id", "_id" and "userId" wins; an empty string stands for no id.
    val id = (json["id"] ?: json["_id"] ?: json["userId"])?.jsonPrimitive?.contentOrNull
        ?: ""
    val name = (json["name"] ?: json["username"])?.jsonPrimitive?.contentOrNull
        ?: "User"
    val email = json["email"]?.jsonPrimitive?.contentOrNull ?: ""
    val photoUrl = (json["photoUrl"] ?: json["profilePictureUrl"])?.jsonPrimitive?.contentOrNull
    val role = json["role"]?.jsonPrimitive?.contentOrNull
    // A group without an integer id or a name is dropped; a missing "groups" key yields an empty
    // list.
    val groups = json["groups"]?.jsonArray?.mapNotNull { elem ->
        val obj = elem.jsonObject
        val gid = obj["id"]?.jsonPrimitive?.intOrNull ?: return@mapNotNull null
        val gname = obj["name"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
        UserGroup(gid, gname)
    } ?: emptyList()

    return User(
        id = id,
        email = email,
        name = name,
        photoUrl = photoUrl,
        role = role,
        groups = groups,
    )
}
