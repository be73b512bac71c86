/*
 * Groups a named list of channels with a mutable boolean mode flag.
 */
package com.sylato.tv

data class Category(
    val name: String,
    var mode: Boolean,
    val lista: List<Channel>
)
