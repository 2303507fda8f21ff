package com.caldatro.android

import android.app.Activity
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.MediaStore
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.widget.TextView
import com.caldatro.android.modules.ModulesReactPackage
import com.caldatro.android.notifications.NotificationService
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The host's part of the start command (not a test: outside surefire's default includes). Boots the app on Robolectric,
 * taps the launcher (or opens -Dstart.link), follows what the app starts and runs the steps of -Dstart.script as the
 * JS side and the device would; prints to -Dstart.out if given, else to standard output.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private val out = System.getProperty("start.out")?.let { PrintStream(FileOutputStream(it), true) } ?: System.out
    private class Shown(val controller: ActivityController<out Activity>, var stopped: Boolean = false)
    private val stack = mutableListOf<Shown>()
    private val seen = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
    private lateinit var context: ReactApplicationContext
    private lateinit var modules: Map<String, NativeModule>
    private var forResult: Pair<Activity, Intent>? = null
    private var screen = ""
    private val vars = mutableMapOf<String, String>() // what earlier steps gave, as JS would keep it: $name in a line
    private val push by lazy { Robolectric.buildService(NotificationService::class.java).create().get() }
    private val top get() = stack.lastOrNull()?.controller?.get()

    @Test
    fun start() {
        Backend.start()
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1)) // a device has been up for a while
        context = ReactApplicationContext(app)
        val camera = ComponentName("device.camera", "Camera") // the device's camera app, for image capture
        shadowOf(app.packageManager).addActivityIfNotPresent(camera)
        shadowOf(app.packageManager).addIntentFilterForActivity(camera,
            IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        modules = app.reactNativeHost.reactInstanceManager.packages.filterIsInstance<ModulesReactPackage>().single()
            .createNativeModules(context).associateBy { it.name }
        val link = System.getProperty("start.link")
        launch(if (link == null) app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            else Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.packageName))
        settle()
        System.getProperty("start.script")?.let { File(it).readLines() }.orEmpty()
            .map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { raw ->
                val line = raw.replace(Regex("\\$(\\w+)")) { vars[it.groupValues[1]] ?: it.value }
                out.println("> $line")
                try { step(line) } catch (e: Throwable) { out.println("! ${e.cause ?: e}") }
                settle()
            }
    }

    private fun step(line: String) {
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        val activity by lazy { top ?: error("no activity") }
        when (word) {
            "push" -> push.onMessageReceived(RemoteMessage.Builder("start@fcm.googleapis.com")
                .setData(JSONObject(rest).let { j -> j.keys().asSequence().associateWith { j.get(it).toString() } }).build())
            "token" -> push.onNewToken(rest)
            "launcher" -> launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
            "webview" -> (URL(rest).openConnection() as HttpURLConnection).run { // a WebView loading a page
                instanceFollowRedirects = false
                CookieManager.getInstance().getCookie(rest)?.let { setRequestProperty("Cookie", it) }
                val location = getHeaderField("Location")?.let(Uri::parse)
                out.println("= webview $responseCode ${location ?: ""}")
                location?.queryParameterNames?.forEach { vars[it] = location.getQueryParameter(it)!! }
            }
            "back" -> shown().lastOrNull()?.onBackPressed() ?: activity.onBackPressed()
            "menu" -> shadowOf(activity).clickMenuItem(rest.toIntOrNull() ?: id(rest))
            "click" -> (listOf(activity.window.decorView) + shown().map { it.window!!.decorView })
                .firstNotNullOfOrNull { it.findViewById<View>(id(rest)) }?.performClick() ?: error("no view $rest")
            "result" -> (forResult ?: error("nothing started for a result")).let { (starter, intent) ->
                val args = values(rest)
                val data = Intent().setData((args.getOrNull(1) as? String)?.let(Uri::parse))
                (args.getOrNull(2) as? JSONObject)?.let { j -> j.keys().forEach { data.putExtra(it, j.get(it).toString()) } }
                shadowOf(starter).receiveResult(intent, (args[0] as? Int) ?: if (args[0] == "ok") Activity.RESULT_OK else 0, data)
            }
            "permission" -> shadowOf(activity).lastRequestedPermission.let { request ->
                val perms = request.requestedPermissions
                if (rest == "grant") shadowOf(app).grantPermissions(*perms) else shadowOf(app).denyPermissions(*perms)
                val answer = if (rest == "grant") PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                activity.onRequestPermissionsResult(request.requestCode, perms, IntArray(perms.size) { answer })
            }
            "idle" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(rest.toLong()))
            "home" -> stack.last().run { controller.pause().stop(); stopped = true }
            "return" -> stack.last().run { controller.restart().resume(); stopped = false }
            else -> call(word, values(rest))
        }
    }

    /** A JS call: Module.method with JSON arguments, to the module's @ReactMethod of that name. */
    private fun call(target: String, args: List<Any?>) {
        val module = modules[target.substringBefore('.')] ?: error("no module ${target.substringBefore('.')}")
        val name = target.substringAfter('.')
        if (name == "getConstants") return out.println("= ${JSONObject((module as com.facebook.react.bridge.BaseJavaModule).constants!!)}")
        val method = module.javaClass.methods.singleOrNull { it.name == name && it.isAnnotationPresent(ReactMethod::class.java) }
            ?: error("no @ReactMethod $target")
        top?.let { context.onHostResume(it) }
        val settled = CountDownLatch(1)
        val params = method.parameterTypes.mapIndexed { i, type ->
            if (type == Promise::class.java) PromiseImpl(
                { a -> keep(a.firstOrNull()); out.println("= $target resolved ${show(a.firstOrNull())}"); settled.countDown() },
                { a -> out.println("= $target rejected ${show(a.firstOrNull())}"); settled.countDown() })
            else convert(args.getOrNull(i), type)
        }
        method.invoke(module, *params.toTypedArray())
        if (Promise::class.java in method.parameterTypes) repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (settled.await(20, TimeUnit.MILLISECONDS)) return
        }
    }

    private fun keep(v: Any?) {
        if (v is ReadableMap) v.toHashMap().forEach { (k, x) -> vars[k] = x.toString() } else vars["result"] = v.toString()
    }

    private fun values(text: String): List<Any?> = JSONTokener(text).let { t ->
        generateSequence { if (t.nextClean() == 0.toChar()) null else t.back().let { t.nextValue() } }.toList()
    }.map { if (it == JSONObject.NULL) null else it }

    private fun convert(v: Any?, type: Class<*>): Any? = when {
        v == null -> null
        type == String::class.java -> v.toString()
        type == Int::class.javaPrimitiveType -> (v as Number).toInt()
        type == Double::class.javaPrimitiveType -> (v as Number).toDouble()
        type == Boolean::class.javaPrimitiveType -> v as Boolean
        type == ReadableMap::class.java -> js(v)
        type == ReadableArray::class.java -> js(v)
        else -> v
    }

    private fun js(v: Any?): Any? = when (v) {
        is JSONObject -> JavaOnlyMap.of(*v.keys().asSequence().flatMap { sequenceOf(it, js(v.get(it))) }.toList().toTypedArray())
        is JSONArray -> JavaOnlyArray.of(*(0 until v.length()).map { js(v.get(it)) }.toTypedArray())
        is Number -> v.toDouble()
        JSONObject.NULL -> null
        else -> v
    }

    private fun show(v: Any?): String = when (v) {
        is ReadableMap -> JSONObject(v.toHashMap()).toString()
        is ReadableArray -> JSONArray(v.toArrayList()).toString()
        else -> v.toString()
    }

    private fun id(name: String) = listOf(app.packageName, "android").map { app.resources.getIdentifier(name, "id", it) }
        .firstOrNull { it != 0 } ?: error("no id $name")

    private fun shown(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /** As the device would: launches started activities, runs started services; prints what changed. */
    private fun settle() {
        var quiet = 0
        while (quiet < 5) {
            shadowOf(Looper.getMainLooper()).idle()
            var busy = false
            while (true) {
                val intent = shadowOf(app).nextStartedActivity ?: break
                out.println("started ${describe(intent)}"); busy = true
                if (intent.component?.packageName == app.packageName || intent.`package` == app.packageName) launch(intent)
                else if (intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS) stack.lastOrNull { !it.controller.get().isFinishing }?.let { forResult = it.controller.get() to intent }
            }
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                out.println("service ${describe(intent)}"); busy = true
                try { Robolectric.buildService(Class.forName(intent.component!!.className).asSubclass(android.app.Service::class.java), intent).create().startCommand(0, 1) }
                catch (e: Throwable) { out.println("! ${e.cause ?: e}") }
            }
            stack.filter { it.controller.get().isFinishing }.forEach { finished ->
                busy = true
                val wasTop = finished === stack.last()
                stack.remove(finished)
                if (!finished.stopped) finished.controller.pause()
                if (wasTop) stack.lastOrNull()?.takeIf { it.stopped }?.run { controller.restart().resume(); stopped = false }
                if (!finished.stopped) finished.controller.stop()
                finished.controller.destroy()
            }
            val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            shadowOf(nm).allNotifications.filter { seen.add(it) }.forEach { out.println("notification ${describe(it)}"); busy = true }
            shown().filter { seen.add(it) }.forEach { out.println("dialog ${it.javaClass.simpleName} ${texts(it.window!!.decorView)}") }
            quiet = if (busy) 0 else quiet + 1
            if (!busy) Thread.sleep(20)
        }
        val now = screen()
        if (now != screen) out.println("screen $now")
        screen = now
    }

    private fun launch(intent: Intent) {
        val target = intent.component ?: app.packageManager.resolveActivity(intent, 0)!!.activityInfo.let {
            ComponentName(it.packageName, it.name)
        }
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) stack.forEach { it.controller.get().finish() }
        val previous = stack.lastOrNull()?.takeIf { !it.stopped }
        previous?.controller?.pause()
        val cls = Class.forName(target.className).asSubclass(Activity::class.java)
        stack += Shown(Robolectric.buildActivity(cls, Intent(intent).setComponent(target)).setup())
        previous?.run { controller.stop(); stopped = true }
    }

    private fun screen(): String {
        val activity = top ?: return "none"
        val fragment = (activity as? ReactActivity)?.topReactFragment() ?: return activity.javaClass.simpleName
        val root = fragment.binding?.reactContent?.getChildAt(0) as? ReactRootView
        return "${activity.javaClass.simpleName} ${fragment.navigationOptions.componentName} " +
            "title=${fragment.binding?.toolbar?.title} props=${describe(root?.appProperties)}"
    }

    private fun describe(intent: Intent) = "$intent ${describe(intent.extras)}"

    private fun describe(b: Bundle?): String = b?.keySet()?.joinToString(", ", "{", "}") { "$it=${b.get(it)}" } ?: "{}"

    private fun describe(n: Notification) = "channel=${n.channelId} " + listOf("title", "text", "subText", "textLines")
        .mapNotNull { k -> n.extras.get("android.$k")?.let { "$k=" + ((it as? Array<*>)?.toList() ?: it) } }.joinToString(" ") +
        (if (n.fullScreenIntent != null) " fullScreen" else "")

    private fun texts(v: View): String = when (v) {
        is TextView -> v.text.toString()
        is android.view.ViewGroup -> (0 until v.childCount).map { texts(v.getChildAt(it)) }.filter { it.isNotEmpty() }.joinToString(" | ")
        else -> ""
    }
}
