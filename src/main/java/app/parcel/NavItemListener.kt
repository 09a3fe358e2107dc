/*
 * Abstract base owning three caches, with hooks to make a nested instance, seek to a keyed entry
 * (reporting success) and start one.
 */
package app.parcel

import app.collection.CacheMap

abstract class NavItemListener(@JvmField val readCache: CacheMap, @JvmField val writeCache: CacheMap, @JvmField val classCache: CacheMap) {
    abstract fun createNested(): NavItemListener
    abstract fun seekTo(key: Int): Boolean
    abstract fun startEntry(key: Int)
}
