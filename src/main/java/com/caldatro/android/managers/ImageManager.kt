/*
 * Builds Glide URLs that carry the Accept header and a bearer token from AuthManager, so Glide
 * sends both headers when it loads the image. The token is read when getAuthenticatedImage is
 * called.
 */
package com.caldatro.android.managers

import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.caldatro.android.constants.HEADER_ACCEPT
import com.caldatro.android.constants.HEADER_ACCEPT_VALUE
import com.caldatro.android.constants.HEADER_AUTHORIZATION

class ImageManager(private val authManager: AuthManager) {

    fun getAuthenticatedImage(fileUri: String) = GlideUrl(
        fileUri,
        LazyHeaders.Builder()
            .addHeader(HEADER_ACCEPT, HEADER_ACCEPT_VALUE)
            .addHeader(
                HEADER_AUTHORIZATION,
                "Bearer ${authManager.getAccessToken()}"
            )
            .build()
    )
}
