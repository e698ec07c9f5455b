package com.zensaria.tvrelay

/**
 * Compte WARP gratuit enregistré auprès de Cloudflare.
 */
data class WarpAccount(
    val privateKeyBase64: String,
    val addressV4: String,
    val addressV6: String,
    val peerPublicKeyBase64: String,
    val peerEndpoint: String
)
