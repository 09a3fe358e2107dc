/*
 * Receives a loaded Typeface; as a fun interface, a lambda can implement it.
 */
package app.font

import android.graphics.Typeface

fun interface FontLoadCallback {
    fun onFontRetrieved(typeface: Typeface)
}
