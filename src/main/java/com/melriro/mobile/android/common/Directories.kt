/*
 * Holds the SDK's root folder and its logs and trips folders.
 */
package com.melriro.mobile.android.common

import java.io.File

class Directories(val root: File, val logs: File, val trips: File)
