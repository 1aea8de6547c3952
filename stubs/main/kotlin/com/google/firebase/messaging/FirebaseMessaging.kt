/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), whose tokens only
 * Google's servers can give: only the members the app calls. The registration token is made on this
 * device and kept until it is deleted; the next request then makes a new one.
 */
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
    private var currentToken: String? = null

    val token: Task<String>
        @Synchronized get() = Task(currentToken ?: UUID.randomUUID().toString().also { currentToken = it })

    @Synchronized
    fun deleteToken(): Task<Void?> {
        currentToken = null
        return Task(null)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
