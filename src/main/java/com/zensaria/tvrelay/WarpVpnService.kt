package com.zensaria.tvrelay

import com.wireguard.android.backend.GoBackend

/**
 * VpnService du tunnel WARP, basé sur [GoBackend.VpnService].
 */
class WarpVpnService : GoBackend.VpnService()
