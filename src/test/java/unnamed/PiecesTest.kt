package unnamed

import android.content.ComponentName
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.provider.Settings
import android.util.LongSparseArray
import androidx.work.impl.WorkDatabase_Impl
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.AbstractMap.SimpleEntry
import java.util.PriorityQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PiecesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun accessBelowApi27IsReadFromTheSecureSetting() {
        val helper = NotificationAccessHelper().apply { context = app; componentName = ComponentName("a.b", "a.b.Listener") }
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 26)
        try {
            assertEquals(false, helper.isNotificationListenerEnabled())
            Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "bad")
            assertEquals(false, helper.isNotificationListenerEnabled())
            Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "bad:a.b/.Listener")
            assertEquals(true, helper.isNotificationListenerEnabled())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun dependentWorkSpecIds() {
        val db = WorkDatabase_Impl()
        db.db.execSQL("INSERT INTO dependency VALUES ('b', 'a'), ('c', 'a'), ('d', 'b')")
        val helper = NotificationAccessHelper().apply { context = db }
        assertEquals(setOf("b", "c"), helper.getDependentWorkSpecIds("a").toSet())
        assertEquals(emptyList<String>(), helper.getDependentWorkSpecIds("d"))
    }

    @Test
    fun keyboardStateHandler() {
        val replies = mutableListOf<Any?>()
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) { replies += result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replies += errorCode }
            override fun notImplemented() { replies += "none" }
        }
        val holder = ResultHolder()
        val helper = NotificationAccessHelper().apply { context = mapOf("x" to 0); componentName = holder }
        helper.onMethodCall(MethodCall("getKeyboardState", null), result)
        holder.value = ResultData().apply { results = arrayOf<ResultEntry>(ValueHolder().apply { value = mutableMapOf("shift" to true) }) }
        helper.onMethodCall(MethodCall("other", null), result)
        helper.onMethodCall(MethodCall("getKeyboardState", null), result)
        assertEquals(listOf(mapOf("x" to 0), "none", mapOf("shift" to true)), replies)
        assertThrows(UnsupportedOperationException::class.java) { (helper.context as MutableMap<String, Any>)["alt"] = 1 }
    }

    @Test
    fun constructorKinds() {
        val sparse = NotificationAccessHelper(4)
        val locked = NotificationAccessHelper(0)
        assertTrue(sparse.context is LongSparseArray<*> && sparse.componentName is PriorityQueue<*>)
        assertTrue(locked.context is ReentrantLock && locked.componentName is LinkedHashMap<*, *>)
    }

    @Test
    fun handlerExecutorKinds() {
        val ran = mutableListOf<Int>()
        val main = Handler(Looper.getMainLooper())
        HandlerExecutor(0, main).execute { ran += 0 }
        HandlerExecutor(1, HandlerHolder(main)).execute { ran += 1 }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(0, 1), ran)
        assertThrows(NullPointerException::class.java) { HandlerExecutor(0, main).execute(null) }
        val thread = HandlerThread("stopped").apply { start() }
        val stopped = Handler(thread.looper).also { thread.quit() }
        assertThrows(RejectedExecutionException::class.java) { HandlerExecutor(0, stopped).execute {} }
    }

    @Test
    fun mapEntryStringifierModes() {
        assertEquals("a : [1, 2]", MapEntryStringifier.entryFormatter.apply(SimpleEntry("a", arrayOf(1, 2))))
        assertEquals("b : 3", MapEntryStringifier.entryFormatter.apply(SimpleEntry("b", 3)))
        assertThrows(NullPointerException::class.java) { MapEntryStringifier.entryFormatter.apply(null) }
        assertEquals("PlaceholderTask", MapEntryStringifier.classNameFormatter.apply(PlaceholderTask()))
        assertEquals("Empty{Active} Empty{New}", "${EmptyState(true)} ${EmptyState(false)}")
    }

    @Test
    fun flowWrapperKinds() = runBlocking {
        assertEquals(listOf(1, 2), FlowWrapper(0, flowOf(1, 2)).toList())
        val block: suspend FlowCollector<Any?>.() -> Unit = { emit("x") }
        assertEquals(listOf("x"), FlowWrapper(1, block).toList())
        assertEquals(listOf(listOf(1, "a")), FlowWrapper(2, arrayOf(flowOf(1), flowOf("a"))).toList())
    }

    @Test
    fun collectResumesFromItsFrame() {
        val job = Deferred()
        val emitted = mutableListOf<Any?>()
        var completed: Any? = null
        val collector = Collector { value, _ -> emitted += value; "done" }
        assertEquals(BaseContinuation.SUSPENDED, DatabaseUtil.collect(collector, { job }, false) { completed = it })
        job.deliver("row")
        assertEquals(listOf("row", "done"), emitted + completed)
        val ready = Deferred().apply { deliver(null) }
        assertEquals(null, DatabaseUtil.collect(collector, { ready }, true) { })
        assertEquals(listOf("row"), emitted)
    }
}
