package com.caldatro.android.managers

import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders

class ImageManager(private val authManager: AuthManager) {

    /**
     * The token is fixed when the URL is built, so cached GlideUrls keep the old token.
     */
    fun getAuthenticatedImage(fileUri: String) = GlideUrl(
        fileUri,
        LazyHeaders.Builder()
            .addHeader("Accept", "application/json;v=v2")
            .addHeader(
                "Authorization",
                "Bearer ${authManager.getAccessToken()}"
            )
            .build()
    )
}
