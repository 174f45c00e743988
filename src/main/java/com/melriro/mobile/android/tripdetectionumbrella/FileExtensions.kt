/*
 * Two File helpers: one reads a name's compound extension, and the other lists a folder's plain
 * files.
 */
package com.melriro.mobile.android.tripdetectionumbrella

import java.io.File

/**
 * Everything after the first dot: "a.tar.gz" gives "tar.gz", and "a" gives "".
 */
val File.fullExtension: String
    get() = this.name.split(".").toMutableList().let {
        // split returns at least one piece, so this never fails, and ".hidden" gives "hidden".
        it.removeAt(0)
        it.joinToString(".")
    }

/**
 * Only regular files directly inside. Anything that is not a directory, or a directory that
 * cannot be listed, gives an empty array.
 */
val File.files: Array<File> get() = if (!isDirectory) emptyArray() else listFiles { file -> file.isFile } ?: emptyArray()
