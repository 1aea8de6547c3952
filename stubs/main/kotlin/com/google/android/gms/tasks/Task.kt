/*
 * Stand-in for Google Play services' Task (com.google.android.gms:play-services-tasks), which the
 * Firebase Messaging stand-in hands out: only the members the app calls. Its work is done on this
 * device, so a Task is complete when it is made and its listeners run at once.
 */
package com.google.android.gms.tasks

class Task<TResult> internal constructor(
    val result: TResult?,
    val exception: Exception? = null,
) {
    val isSuccessful: Boolean get() = exception == null

    fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> {
        listener.onComplete(this)
        return this
    }
}

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}
