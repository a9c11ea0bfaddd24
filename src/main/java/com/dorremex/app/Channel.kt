package com.dorremex.app

/** One channel of the catalog: its streams, in order, form the failover chain. */
data class Channel(
    val key: String,
    val number: Int,
    val name: String,
    val group: String,
    val logo: String?,
    val streams: List<StreamSource>,
)
