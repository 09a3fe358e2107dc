/*
 * Sink for one nullable value of any type; as a fun interface, a lambda implements it.
 */
package app.task

fun interface ValueReceiver {
    fun receive(value: Any?)
}
