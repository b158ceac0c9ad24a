// Stands in for Capacitor's runtime (the host program that loads the plug-in): the plug-in's base with the
// bridge's part of permissions, started activities and events. The app's activity hands their answers on.
package com.getcapacitor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResult
import com.getcapacitor.annotation.CapacitorPlugin

abstract class Plugin {
    lateinit var activity: Activity
    val context: Context get() = activity
    /** The app's listeners, by event name. */
    val listeners = mutableMapOf<String, MutableList<(JSObject) -> Unit>>()
    private var permissionRequest: Pair<PluginCall, String>? = null
    private var activityRequest: Pair<PluginCall, String>? = null

    open fun load() {}
    open fun handleOnResume() {}
    open fun handleOnStop() {}
    open fun handleOnDestroy() {}

    fun notifyListeners(event: String, data: JSObject) = listeners[event].orEmpty().toList().forEach { it(data) }

    private fun permissions(alias: String) =
        javaClass.getAnnotation(CapacitorPlugin::class.java).permissions.first { it.alias == alias }.strings

    fun getPermissionState(alias: String) =
        if (permissions(alias).all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) PermissionState.GRANTED
        else PermissionState.PROMPT

    fun requestPermissionForAlias(alias: String, call: PluginCall, callback: String) {
        permissionRequest = call to callback; activity.requestPermissions(permissions(alias), 9100)
    }

    /** The activity's onRequestPermissionsResult: runs the @PermissionCallback named at the request. */
    fun handleRequestPermissionsResult() {
        val (call, name) = permissionRequest ?: return; permissionRequest = null
        javaClass.getDeclaredMethod(name, PluginCall::class.java).apply { isAccessible = true }.invoke(this, call)
    }

    fun startActivityForResult(call: PluginCall, intent: Intent, callback: String) {
        activityRequest = call to callback; activity.startActivityForResult(intent, 9200)
    }

    /** The activity's onActivityResult: runs the @ActivityCallback named at the start. */
    fun handleOnActivityResult(resultCode: Int, data: Intent?) {
        val (call, name) = activityRequest ?: return; activityRequest = null
        javaClass.getDeclaredMethod(name, PluginCall::class.java, ActivityResult::class.java).apply { isAccessible = true }
            .invoke(this, call, ActivityResult(resultCode, data))
    }
}
