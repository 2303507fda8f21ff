/*
 * Builds every AppComponent dependency eagerly when the module is constructed. Kotlin runs
 * property initializers top to bottom, so each object is declared after the ones it receives. The
 * keystore feeds Crypto, which feeds the encrypted preferences. The interceptor feeds the Ktor
 * client, whose clients back the API wrappers. AuthManager is built from the authentication API
 * and then handed to the authenticated API, downloads and images. Reordering these lines must keep
 * every dependency above its user.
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
import com.caldatro.encryption.Crypto
import com.caldatro.encryption.KeyStoreManager

class AppModule(override val context: Context) : AppComponent {
    override val keyStoreManager = KeyStoreManager(context)
    /**
     * Kept private because only the encrypted preferences use it, so it is not part of the
     * interface.
     */
    private val crypto = Crypto(keyStoreManager)

    override val sharedPreferences = EncryptedSharedPreferences(context, crypto, "caldatro")
    override val nonEncryptedSharedMessagesPreferences = MessagesPushNotificationPreferences(context)

    override val authorizationInterceptor = AuthorizationInterceptor()
    /**
     * The same interceptor instance is exposed on the component and wired into the client, so both
     * refer to one object.
     */
    override val ktorClient = KtorClient(authorizationInterceptor, context)

    override val guestApi = GuestApi("https://backend.example", ktorClient.client)
    override val authenticationApi = AuthenticationApi("https://backend.example", ktorClient.client)

    override val authManager = AuthManager(authenticationApi, sharedPreferences)

    /**
     * Receives both the regular and the non-redirecting client plus authManager, which is why it
     * comes after authManager.
     */
    override val authenticatedApi =
        AuthenticatedApi("https://backend.example", ktorClient.client, ktorClient.nonRedirectingClient, authManager)

    override val deviceRegistrationApi = DeviceRegistrationApi(authenticatedApi)
    override val deviceManager = DeviceRegistrationManager(deviceRegistrationApi, sharedPreferences)

    override val reactActivityManager = ReactActivityManager()
    override val lockManager = LockManager()
    /**
     * PinCodeManager gets the same lockManager instance that the component exposes, so both work
     * on one lock state.
     */
    override val pinCodeManager = PinCodeManager(sharedPreferences, lockManager)

    override val downloadManager = DownloadManager(context, authManager)
    /**
     * PermissionsManager depends on downloadManager, and cameraManager in turn on
     * permissionsManager, fixing the order of these three.
     */
    override val permissionsManager = PermissionsManager(context, downloadManager)
    override val imageManager = ImageManager(authManager)
    override val fileManager = FileManager(context)
    override val cameraManager = CameraManager(permissionsManager)
    override val matomoManager = MatomoManager(context)

    override val videoCallManager = VideoCallManager()
}
