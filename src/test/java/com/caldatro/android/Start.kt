/*
 * Runs a scripted session of the app: every script line is either a device action or a
 * Module.method call made the way JS would. After each line, settle() plays the device's part. It
 * launches activities the app started, runs its services, and sorts other intents into a pending
 * result or permission request that later "result" and "permission" lines answer. stack mirrors
 * the activity back stack through controllers plus a stopped flag, so lifecycle calls are never
 * repeated. Values from resolved promises and webview redirects go into vars and are spliced into
 * later lines as $name.
 */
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
import com.opentok.android.Connection
import com.opentok.android.OpentokError
import com.opentok.android.Publisher
import com.opentok.android.Session
import com.opentok.android.Stream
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
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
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
    /**
     * Autoflushed, so output reaches the file even if the run is cut short.
     */
    private val out = System.getProperty("start.out")?.let { PrintStream(FileOutputStream(it), true) } ?: System.out
    /**
     * stopped records whether the controller has been stopped, so launch and settle know whether
     * to pause, stop or restart it.
     */
    private class Shown(val controller: ActivityController<out Activity>, var stopped: Boolean = false)
    private val stack = mutableListOf<Shown>()
    /**
     * Identity-based, so each notification or dialog object is printed once even when another
     * compares equal to it.
     */
    private val seen = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
    private lateinit var context: ReactApplicationContext
    private lateinit var modules: Map<String, NativeModule>
    /**
     * The last intent sent outside the app, with the activity that started it, awaiting a "result"
     * line.
     */
    private var forResult: Pair<Activity, Intent>? = null
    private var asked: Pair<Activity, Intent>? = null // the open permission request
    private var other: Session? = null // the other party's device in a call
    /**
     * The last screen description printed; settle prints a new one only when it differs.
     */
    private var screen = ""
    private val vars = mutableMapOf<String, String>() // what earlier steps gave, as JS would keep it: $name in a line
    /**
     * Created on first use by a "push" or "token" line.
     */
    private val push by lazy { Robolectric.buildService(NotificationService::class.java).create().get() }
    /**
     * The last activity on the stack, even if it is finishing.
     */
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
        deviceMedia()
        // Modules are taken from the single ModulesReactPackage the app registers and keyed by
        // their bridge name, as JS addresses them.
        modules = app.reactNativeHost.reactInstanceManager.packages.filterIsInstance<ModulesReactPackage>().single()
            .createNativeModules(context).associateBy { it.name }
        launch(opening(System.getProperty("start.link")))
        settle()
        // Blank lines and lines starting with # are skipped.
        System.getProperty("start.script")?.let { File(it).readLines() }.orEmpty()
            .map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { raw ->
                val line = raw.replace(Regex("\\$(\\w+)")) { vars[it.groupValues[1]] ?: it.value }
                out.println("> $line")
                // A failing step is printed, unwrapping reflection's wrapper through cause, and
                // the run goes on with the next line.
                try { step(line) } catch (e: Throwable) { out.println("! ${e.cause ?: e}") }
                settle()
            }
    }

    private fun step(line: String) {
        // The first word picks the action; rest is "" when the line has no space.
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        // Lazy, so steps that need no activity do not fail when none is shown.
        val activity by lazy { top ?: error("no activity") }
        when (word) {
            "push" -> push.onMessageReceived(RemoteMessage.Builder("start@fcm.googleapis.com")
                .setData(JSONObject(rest).let { j -> j.keys().asSequence().associateWith { j.get(it).toString() } }).build())
            "token" -> push.onNewToken(rest)
            "launcher" -> launch(opening(rest.ifEmpty { null }))
            "webview" -> openPage(rest).run {
                // Query parameters of the redirect go into vars, so later lines can use e.g.
                // $code.
                val location = getHeaderField("Location")?.let(Uri::parse)
                out.println("= webview $responseCode ${location ?: ""}")
                location?.queryParameterNames?.forEach { vars[it] = location.getQueryParameter(it)!! }
            }
            "back" -> shown().lastOrNull()?.onBackPressed() ?: activity.onBackPressed()
            "menu" -> shadowOf(activity).clickMenuItem(rest.toIntOrNull() ?: id(rest))
            "click" -> (listOf(activity.window.decorView) + shown().map { it.window!!.decorView })
                .firstNotNullOfOrNull { root -> runCatching { root.findViewById<View>(id(rest)) }.getOrNull()
                    ?: ArrayList<View>().also { root.findViewsWithText(it, rest, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.firstOrNull()
                }?.performClick() ?: error("no view $rest")
            "result" -> (forResult ?: error("nothing started for a result")).let { (starter, intent) ->
                val args = values(rest)
                // The second argument, when a string, becomes the data URI; a JSON object third
                // argument becomes string extras.
                val data = Intent().setData((args.getOrNull(1) as? String)?.let(Uri::parse))
                (args.getOrNull(2) as? JSONObject)?.let { j -> j.keys().forEach { data.putExtra(it, j.get(it).toString()) } }
                // The first argument is either a numeric result code or "ok"; anything else gives
                // 0.
                shadowOf(starter).receiveResult(intent, (args[0] as? Int) ?: if (args[0] == "ok") Activity.RESULT_OK else 0, data)
            }
            "permission" -> (asked ?: error("no permission request")).let { (starter, intent) ->
                val perms = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
                // Every requested permission gets the same answer, both in the shadow's state and
                // in the delivered result.
                if (rest == "grant") shadowOf(app).grantPermissions(*perms) else shadowOf(app).denyPermissions(*perms)
                val answer = if (rest == "grant") PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                // Cleared so a second "permission" line without a new request fails.
                asked = null
                shadowOf(starter).receiveResult(intent, Activity.RESULT_OK, Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(perms.size) { answer }))
            }
            "nocodecs" -> ShadowMediaCodecList.reset()
            "other" -> other(rest.substringBefore(' '), values(rest.substringAfter(' ', "")))
            "idle" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(rest.toLong()))
            "home" -> stack.last().run { controller.pause().stop(); stopped = true }
            "return" -> stack.last().run { controller.restart().resume(); stopped = false }
            else -> call(word, values(rest))
        }
    }

    /** A launcher tap, or a tapped link to the app. */
    private fun opening(link: String?) = if (link == null) app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        else Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.packageName)

    /** A JS call: Module.method with JSON arguments, to the module's @ReactMethod of that name. */
    private fun call(target: String, args: List<Any?>) {
        // "Module.method": the part before the dot names the module, the part after the method.
        val module = modules[target.substringBefore('.')] ?: error("no module ${target.substringBefore('.')}")
        val name = target.substringAfter('.')
        // getConstants is not a @ReactMethod, so it is read directly and printed as JSON.
        if (name == "getConstants") return out.println("= ${JSONObject((module as com.facebook.react.bridge.BaseJavaModule).constants!!)}")
        // Methods are matched by name alone, so an overloaded name finds no single method and
        // fails.
        val method = module.javaClass.methods.singleOrNull { it.name == name && it.isAnnotationPresent(ReactMethod::class.java) }
            ?: error("no @ReactMethod $target")
        // Reports the top activity as resumed so modules that need the current activity find it.
        top?.let { context.onHostResume(it) }
        val settled = CountDownLatch(1)
        // Arguments are matched by parameter position, so a Promise also takes an index: for
        // m(String, Promise) with ["x"], index 0 gets "x" and index 1 the promise.
        val params = method.parameterTypes.mapIndexed { i, type ->
            if (type == Promise::class.java) PromiseImpl(
                { a -> keep(a.firstOrNull()); out.println("= $target resolved ${show(a.firstOrNull())}"); settled.countDown() },
                { a -> out.println("= $target rejected ${show(a.firstOrNull())}"); settled.countDown() })
            else convert(args.getOrNull(i), type)
        }
        method.invoke(module, *params.toTypedArray())
        // For promise methods, pumps the main looper and waits up to 500 times 20 ms (about ten
        // seconds) for resolve or reject; other methods return at once.
        if (Promise::class.java in method.parameterTypes) repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (settled.await(20, TimeUnit.MILLISECONDS)) return
        }
    }

    /** The other party's device in a call, through the OpenTok stand-in's public classes; prints what it receives. */
    private fun other(action: String, args: List<Any?>) {
        // Only "connect" creates the session, from the first two arguments; every other action
        // needs one already made.
        if (action == "connect") other = Session.Builder(app, "${args[0]}", "${args[1]}").build()
        val session = other ?: error("the other party has not connected")
        when (action) {
            "connect" -> session.apply {
                setSessionListener(object : Session.SessionListener {
                    override fun onConnected(session: Session) = out.println("other connected")
                    override fun onDisconnected(session: Session) = out.println("other disconnected")
                    override fun onStreamReceived(session: Session, stream: Stream) = out.println("other stream received")
                    override fun onStreamDropped(session: Session, stream: Stream) = out.println("other stream dropped")
                    override fun onError(session: Session, error: OpentokError) = out.println("other error ${error.message}")
                })
                setConnectionListener(object : Session.ConnectionListener {
                    override fun onConnectionCreated(session: Session, c: Connection) = out.println("other connection created ${c.connectionId}")
                    override fun onConnectionDestroyed(session: Session, c: Connection) = out.println("other connection destroyed ${c.connectionId}")
                })
                // A signal is marked "(own)" when it came from this session's own connection.
                setSignalListener { s, type, data, c -> out.println("other signal $type $data" + if (c === s.connection) " (own)" else "") }
            }.connect("${args[2]}")
            "publish" -> session.publish(Publisher.Builder(app).build())
            "signal" -> session.sendSignal("${args[0]}", args.getOrNull(1)?.toString())
            "disconnect" -> session.disconnect()
            else -> error("no other $action")
        }
    }

    private fun keep(v: Any?) {
        // A map result puts each key into vars; any other result, null included, is stored as text
        // under "result".
        if (v is ReadableMap) v.toHashMap().forEach { (k, x) -> vars[k] = x.toString() } else vars["result"] = v.toString()
    }

    /**
     * Reads JSON values one after another until the text ends: "a" 2 {"b":true} gives a string, an
     * int and a JSONObject; empty text gives an empty list.
     */
    private fun values(text: String): List<Any?> = JSONTokener(text).let { t ->
        generateSequence { if (t.nextClean() == 0.toChar()) null else t.back().let { t.nextValue() } }.toList()
    }.map { if (it == JSONObject.NULL) null else it }

    /**
     * Fits one script value to a parameter type: numbers are narrowed to Int or Double, JSON
     * objects and arrays become bridge maps and arrays.
     */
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

    /**
     * Converts recursively, turning every number into a Double as the bridge carries JS numbers.
     */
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

    /**
     * Looks the name up among the app's ids first, then the platform's; 0 from getIdentifier means
     * not found.
     */
    private fun id(name: String) = listOf(app.packageName, "android").map { app.resources.getIdentifier(name, "id", it) }
        .firstOrNull { it != 0 } ?: error("no id $name")

    /**
     * Only dialogs still showing, so dismissed ones are neither clicked nor backed.
     */
    private fun shown(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /** As the device would: launches started activities, runs started services; prints what changed. */
    private fun settle() {
        // Counts passes in a row in which nothing new started or finished; five quiet passes end
        // the loop.
        var quiet = 0
        while (quiet < 5) {
            // Each pass first runs all pending main-looper work, which may start more activities
            // or services.
            shadowOf(Looper.getMainLooper()).idle()
            var busy = false
            // Robolectric gives the last started first: follow them in the order the app started them.
            generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed().forEach { intent ->
                out.println("started ${describe(intent)}"); busy = true
                // The starter is the top activity that is not finishing, since a finishing one may
                // have started the intent on its way out.
                val starter = stack.lastOrNull { !it.controller.get().isFinishing }?.controller?.get()
                // App-internal intents are launched; a permission request is held for
                // "permission"; any other intent is held for "result", keeping the earlier one
                // when there is no starter.
                if (intent.component?.packageName == app.packageName || intent.`package` == app.packageName) launch(intent)
                else if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) asked = starter?.let { it to intent }
                else forResult = starter?.let { it to intent } ?: forResult
            }
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                out.println("service ${describe(intent)}"); busy = true
                // Each started service is created and given one start command; a failure is
                // printed and the loop goes on.
                try { Robolectric.buildService(Class.forName(intent.component!!.className).asSubclass(android.app.Service::class.java), intent).create().startCommand(0, 1) }
                catch (e: Throwable) { out.println("! ${e.cause ?: e}") }
            }
            // Removes finished activities, pausing each, resuming the stopped one below it when
            // the finished one was on top, then stopping and destroying it.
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
            // Notifications and dialogs are printed once each; only a new notification counts as
            // activity, while dialogs do not keep the loop busy.
            shadowOf(nm).allNotifications.filter { seen.add(it) }.forEach { out.println("notification ${describe(it)}"); busy = true }
            shown().filter { seen.add(it) }.forEach { out.println("dialog ${it.javaClass.simpleName} ${texts(it.window!!.decorView)}") }
            quiet = if (busy) 0 else quiet + 1
            // A short sleep on quiet passes gives other threads time to post work before the next
            // pass.
            if (!busy) Thread.sleep(20)
        }
        val now = screen()
        if (now != screen) out.println("screen $now")
        screen = now
    }

    private fun launch(intent: Intent) {
        // Without a component, the target is whatever activity the package manager resolves the
        // intent to.
        val target = intent.component ?: app.packageManager.resolveActivity(intent, 0)!!.activityInfo.let {
            ComponentName(it.packageName, it.name)
        }
        // CLEAR_TASK finishes every activity on the stack; settle removes them once they report
        // finishing.
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) stack.forEach { it.controller.get().finish() }
        val previous = stack.lastOrNull()?.takeIf { !it.stopped }
        // The previous activity is paused before the new one is set up and stopped afterwards, as
        // on a device.
        previous?.controller?.pause()
        val cls = Class.forName(target.className).asSubclass(Activity::class.java)
        // A copy of the intent carries the resolved component, so the caller's intent stays as it
        // was.
        stack += Shown(Robolectric.buildActivity(cls, Intent(intent).setComponent(target)).setup())
        previous?.run { controller.stop(); stopped = true }
    }

    private fun screen(): String {
        // With a ReactActivity the description is its top component, toolbar title and the root
        // view's props; other activities list their shown views.
        val activity = top ?: return "none"
        val fragment = (activity as? ReactActivity)?.topReactFragment()
            ?: return "${activity.javaClass.simpleName} ${shownViews(activity.window.decorView).joinToString(" ")}".trim()
        val root = fragment.binding?.reactContent?.getChildAt(0) as? ReactRootView
        return "${activity.javaClass.simpleName} ${fragment.navigationOptions.componentName} " +
            "title=${fragment.binding?.toolbar?.title} props=${describe(root?.appProperties)}"
    }

    /** The app's views that the user sees, by id, with their text; a video view as "video". */
    private fun shownViews(v: View): List<String> = if (!v.isShown) emptyList() else listOfNotNull(
        v.id.takeIf { it ushr 24 == 0x7f }?.let { runCatching { app.resources.getResourceEntryName(it) }.getOrNull() }
            ?.let { name -> name + ((v as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { "=\"$it\"" } ?: "") }
            ?: "video".takeIf { v is android.opengl.GLSurfaceView }) +
        ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { shownViews(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Prints the intent followed by its extras as {key=value, ...}.
     */
    private fun describe(intent: Intent) = "$intent ${describe(intent.extras)}"

    private fun describe(b: Bundle?): String = b?.keySet()?.joinToString(", ", "{", "}") { "$it=${b.get(it)}" } ?: "{}"

    /**
     * Reads the android.* extras for title, text, subText and textLines, printing arrays as lists,
     * and marks notifications that carry a full-screen intent.
     */
    private fun describe(n: Notification) = "channel=${n.channelId} " + listOf("title", "text", "subText", "textLines")
        .mapNotNull { k -> n.extras.get("android.$k")?.let { "$k=" + ((it as? Array<*>)?.toList() ?: it) } }.joinToString(" ") +
        (if (n.fullScreenIntent != null) " fullScreen" else "")

    /**
     * Collects the text of every TextView under v, joining non-empty parts with " | ".
     */
    private fun texts(v: View): String = when (v) {
        is TextView -> v.text.toString()
        is android.view.ViewGroup -> (0 until v.childCount).map { texts(v.getChildAt(it)) }.filter { it.isNotEmpty() }.joinToString(" | ")
        else -> ""
    }
}
