package com.sylato.tv

/**
 * Unlike Channel, not Serializable, so it cannot be an Intent extra as is.
 */
data class Episode(
    val name: String,
    val ico: String,
    val uri: String,
    val drm_scheme: String = "",     // Valor por defecto
    val drm_license_url: String = "" // Valor por defecto
)
