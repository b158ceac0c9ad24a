// Stands in for Capacitor's runtime (the host program that loads the plug-in): the annotations the plug-in declares.
package com.getcapacitor.annotation

annotation class Permission(val alias: String, val strings: Array<String>)
annotation class CapacitorPlugin(val name: String, val permissions: Array<Permission> = [])
@Target(AnnotationTarget.FUNCTION) annotation class PermissionCallback
@Target(AnnotationTarget.FUNCTION) annotation class ActivityCallback
