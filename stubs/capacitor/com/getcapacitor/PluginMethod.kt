// Stands in for Capacitor's runtime (the host program that loads the plug-in): marks what the app may call.
package com.getcapacitor

@Target(AnnotationTarget.FUNCTION) annotation class PluginMethod
