/*
 * Any?-to-Any? ArrayMap type that NavItemListener takes for its read, write and class caches.
 */
package app.collection

import androidx.collection.ArrayMap

class CacheMap : ArrayMap<Any?, Any?>()
