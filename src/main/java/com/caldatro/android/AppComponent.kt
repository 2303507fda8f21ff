/*
 * Declares the app-wide set of shared objects: the keystore and preference stores, the HTTP client
 * with its API wrappers, and the managers built on top of them. Code elsewhere reaches them
 * through the static instance rather than passing them around, so one implementation must be
 * assigned there before any screen or manager reads it.
 */
package com.caldatro.android

import android.content.Context
import com.caldatro.android.api.AuthenticatedApi
import com.caldatro.android.api.AuthenticationApi
import com.caldatro.android.api.AuthorizationInterceptor
import com.caldatro.android.api.DeviceRegistrationApi
import com.caldatro.android.api.GuestApi
import com.caldatro.android.api.KtorClient
import com.caldatro.android.managers.AuthManager
import com.caldatro.android.managers.CameraManager
import com.caldatro.android.managers.DeviceRegistrationManager
import com.caldatro.android.managers.DownloadManager
import com.caldatro.android.managers.FileManager
import com.caldatro.android.managers.ImageManager
import com.caldatro.android.managers.LockManager
import com.caldatro.android.managers.MatomoManager
import com.caldatro.android.managers.PinCodeManager
import com.caldatro.android.managers.ReactActivityManager
import com.caldatro.android.managers.VideoCallManager
import com.caldatro.android.permissions.PermissionsManager
import com.caldatro.android.preferences.MessagesPushNotificationPreferences
import com.caldatro.encryptedpreferences.EncryptedSharedPreferences
import com.caldatro.encryption.KeyStoreManager

interface AppComponent {
    val context: Context
    val keyStoreManager: KeyStoreManager
    val sharedPreferences: EncryptedSharedPreferences
    val nonEncryptedSharedMessagesPreferences: MessagesPushNotificationPreferences
    val ktorClient: KtorClient
    val authorizationInterceptor: AuthorizationInterceptor
    val guestApi: GuestApi
    val authenticationApi: AuthenticationApi
    val authenticatedApi: AuthenticatedApi
    val authManager: AuthManager
    val deviceRegistrationApi: DeviceRegistrationApi
    val deviceManager: DeviceRegistrationManager
    val reactActivityManager: ReactActivityManager
    val lockManager: LockManager
    val pinCodeManager: PinCodeManager
    val downloadManager: DownloadManager
    val permissionsManager: PermissionsManager
    val imageManager: ImageManager
    val fileManager: FileManager
    val cameraManager: CameraManager
    val matomoManager: MatomoManager
    val videoCallManager: VideoCallManager

    companion object {
        /**
         * A lateinit property, so reading it before it is assigned throws
         * UninitializedPropertyAccessException; callers such as DetailReactFragment and
         * LaunchActivity read it directly.
         */
        lateinit var instance: AppComponent
    }
}
