/*
 * Immutable holder for one untyped callback, which may be null.
 */
package app.util

class CallbackHolder(@JvmField val callback: Any?)
