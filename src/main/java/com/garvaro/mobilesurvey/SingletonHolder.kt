/*
 * Builds one instance lazily from the first argument under double-checked locking; later arguments
 * are ignored.
 */
package com.garvaro.mobilesurvey

open class SingletonHolder<out T : Any, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T = instance ?: synchronized(this) {
        instance ?: creator!!(arg).also { instance = it; creator = null }

    }
}
