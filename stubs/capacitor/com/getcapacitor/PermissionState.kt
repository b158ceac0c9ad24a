// Stands in for Capacitor's runtime (the host program that loads the plug-in).
package com.getcapacitor

enum class PermissionState { GRANTED, PROMPT }
