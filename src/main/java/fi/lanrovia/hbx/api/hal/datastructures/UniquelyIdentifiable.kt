/*
 * Lets callers read one numeric identifier from any implementing media type.
 */
package fi.lanrovia.hbx.api.hal.datastructures

/**
 * Media that carries a numeric identifier unique among media of its kind.
 */
interface UniquelyIdentifiable {
    fun uniqueIdentifier(): Long
}
