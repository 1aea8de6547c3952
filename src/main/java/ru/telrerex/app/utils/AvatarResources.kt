/*
 * Maps string keys of the form user_0 through user_39 to Compose Multiplatform drawable resources,
 * so an avatar can be stored or passed around as a plain string and turned back into an image
 * resource when it is shown. A single private map inside the object holds all forty pairs. The
 * three functions only read that map. They give a nullable lookup, a lookup with a caller-supplied
 * fallback, and the list of every key, for instance to offer a choice of avatars.
 */
package ru.telrerex.app.utils

import org.jetbrains.compose.resources.DrawableResource
import telrerex.composeapp.generated.resources.Res
import telrerex.composeapp.generated.resources.avatar_user_0
import telrerex.composeapp.generated.resources.avatar_user_1
import telrerex.composeapp.generated.resources.avatar_user_2
import telrerex.composeapp.generated.resources.avatar_user_3
import telrerex.composeapp.generated.resources.avatar_user_4
import telrerex.composeapp.generated.resources.avatar_user_5
import telrerex.composeapp.generated.resources.avatar_user_6
import telrerex.composeapp.generated.resources.avatar_user_7
import telrerex.composeapp.generated.resources.avatar_user_8
import telrerex.composeapp.generated.resources.avatar_user_9
import telrerex.composeapp.generated.resources.avatar_user_10
import telrerex.composeapp.generated.resources.avatar_user_11
import telrerex.composeapp.generated.resources.avatar_user_12
import telrerex.composeapp.generated.resources.avatar_user_13
import telrerex.composeapp.generated.resources.avatar_user_14
import telrerex.composeapp.generated.resources.avatar_user_15
import telrerex.composeapp.generated.resources.avatar_user_16
import telrerex.composeapp.generated.resources.avatar_user_17
import telrerex.composeapp.generated.resources.avatar_user_18
import telrerex.composeapp.generated.resources.avatar_user_19
import telrerex.composeapp.generated.resources.avatar_user_20
import telrerex.composeapp.generated.resources.avatar_user_21
import telrerex.composeapp.generated.resources.avatar_user_22
import telrerex.composeapp.generated.resources.avatar_user_23
import telrerex.composeapp.generated.resources.avatar_user_24
import telrerex.composeapp.generated.resources.avatar_user_25
import telrerex.composeapp.generated.resources.avatar_user_26
import telrerex.composeapp.generated.resources.avatar_user_27
import telrerex.composeapp.generated.resources.avatar_user_28
import telrerex.composeapp.generated.resources.avatar_user_29
import telrerex.composeapp.generated.resources.avatar_user_30
import telrerex.composeapp.generated.resources.avatar_user_31
import telrerex.composeapp.generated.resources.avatar_user_32
import telrerex.composeapp.generated.resources.avatar_user_33
import telrerex.composeapp.generated.resources.avatar_user_34
import telrerex.composeapp.generated.resources.avatar_user_35
import telrerex.composeapp.generated.resources.avatar_user_36
import telrerex.composeapp.generated.resources.avatar_user_37
import telrerex.composeapp.generated.resources.avatar_user_38
import telrerex.composeapp.generated.resources.avatar_user_39

/**
 * Because this is an object, the map below is built once, on first use of AvatarResources, and
 * then shared by all callers; nothing changes it after that.
 */
object AvatarResources {
    /**
     * Each of the forty keys matches the name suffix of its generated drawable, so avatar_user_7
     * is reachable as user_7. mapOf keeps insertion order, which fixes the order that
     * getAvatarKeys returns: user_0 first and user_39 last.
     */
    private val avatarMap = mapOf(
        "user_0" to Res.drawable.avatar_user_0,
        "user_1" to Res.drawable.avatar_user_1,
        "user_2" to Res.drawable.avatar_user_2,
        "user_3" to Res.drawable.avatar_user_3,
        "user_4" to Res.drawable.avatar_user_4,
        "user_5" to Res.drawable.avatar_user_5,
        "user_6" to Res.drawable.avatar_user_6,
        "user_7" to Res.drawable.avatar_user_7,
        "user_8" to Res.drawable.avatar_user_8,
        "user_9" to Res.drawable.avatar_user_9,
        "user_10" to Res.drawable.avatar_user_10,
        "user_11" to Res.drawable.avatar_user_11,
        "user_12" to Res.drawable.avatar_user_12,
        "user_13" to Res.drawable.avatar_user_13,
        "user_14" to Res.drawable.avatar_user_14,
        "user_15" to Res.drawable.avatar_user_15,
        "user_16" to Res.drawable.avatar_user_16,
        "user_17" to Res.drawable.avatar_user_17,
        "user_18" to Res.drawable.avatar_user_18,
        "user_19" to Res.drawable.avatar_user_19,
        "user_20" to Res.drawable.avatar_user_20,
        "user_21" to Res.drawable.avatar_user_21,
        "user_22" to Res.drawable.avatar_user_22,
        "user_23" to Res.drawable.avatar_user_23,
        "user_24" to Res.drawable.avatar_user_24,
        "user_25" to Res.drawable.avatar_user_25,
        "user_26" to Res.drawable.avatar_user_26,
        "user_27" to Res.drawable.avatar_user_27,
        "user_28" to Res.drawable.avatar_user_28,
        "user_29" to Res.drawable.avatar_user_29,
        "user_30" to Res.drawable.avatar_user_30,
        "user_31" to Res.drawable.avatar_user_31,
        "user_32" to Res.drawable.avatar_user_32,
        "user_33" to Res.drawable.avatar_user_33,
        "user_34" to Res.drawable.avatar_user_34,
        "user_35" to Res.drawable.avatar_user_35,
        "user_36" to Res.drawable.avatar_user_36,
        "user_37" to Res.drawable.avatar_user_37,
        "user_38" to Res.drawable.avatar_user_38,
        "user_39" to Res.drawable.avatar_user_39
    )
    
    /**
     * The key must match exactly, including case: user_5 returns its drawable, while User_5,
     * avatar_user_5, user_40 or an empty string return null, leaving the caller to decide what to
     * show.
     */
    fun getAvatar(name: String): DrawableResource? {
        return avatarMap[name]
    }
    
    /**
     * Same lookup as getAvatar, but a missing key yields default, so the result is never null;
     * useful when a stored key is not one of the forty.
     */
    fun getAvatarOrDefault(name: String, default: DrawableResource): DrawableResource {
        return avatarMap[name] ?: default
    }
    
    /**
     * Each call returns a fresh list copy of the forty keys in declaration order, so callers may
     * hold or change it without touching the map.
     */
    fun getAvatarKeys(): List<String> {
        return avatarMap.keys.toList()
    }
}
