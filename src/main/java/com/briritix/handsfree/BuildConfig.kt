package com.briritix.handsfree

/** What the Android build generates for a debug build, as far as the code reads it. */
object BuildConfig {
    const val DEBUG = true
}
