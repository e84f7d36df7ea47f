/*
 * The loaded flag can only be set through load, and a second load throws IllegalStateException.
 */
package source

/** A source that is loaded once; loading it again fails. */
class Source {
    var loaded = false
        private set

    fun load() {
        check(!loaded) { "source already loaded" }
        loaded = true
    }
}
