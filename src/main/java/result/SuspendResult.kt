/*
 * Generic immutable wrapper around one value of type T.
 */
package result

class SuspendResult<T>(val value: T)
