package com.sylato.tv

import java.io.Serializable

/**
 * Serializable so a list of channels can travel as an Intent extra.
 */
data class Channel(
    val ico: String,
    val name: String,
    val uri: String,
    val referer: String,
    val user_agent: String,
    val origin: String,
    val drm_scheme: String = "",     // Valor por defecto
    val drm_license_url: String = "", // Valor por defecto
    val prot: String = "",   // Valor por defecto
    val temporada: List<Channel> = emptyList()
) : Serializable
