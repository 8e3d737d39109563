/*
 * Runs one job chosen by the integer type and casts payload to the class that job expects, so a
 * payload of the wrong class fails with ClassCastException. The when covers every value from 0 to
 * 28, and any other type closes payload as a CameraDevice. Most branches are a single call into
 * the payload. A few hold real logic: recreating an activity through reflection on older Android
 * versions, releasing managed resources under a lock, writing a queue into SharedPreferences, and
 * a per-user overlay migration. Types 5 and 6 schedule a new DispatchRunnable of the same type
 * after each run, so they repeat on their work queue.
 */
package app.dispatch

import android.app.Activity
import android.content.SharedPreferences
import android.hardware.camera2.CameraDevice
import android.os.Build
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.appsflyer.AFLogger
import com.google.android.gms.tasks.Task
import io.flutter.embedding.engine.FlutterJNI
import io.sentry.android.core.internal.modules.AssetsModulesLoader
import io.sentry.android.replay.ReplayIntegration
import io.sentry.android.replay.RootViewsSpy
import io.sentry.android.replay.screenshot.PixelCopyStrategy
import io.sentry.logger.LoggerBatchProcessor
import io.sentry.metrics.MetricsBatchProcessor
import java.util.ArrayDeque
import java.util.HashSet
import kotlin.jvm.functions.Function1

/**
 * Runs one of several small jobs on [payload]; [type] selects the job.
 */
class DispatchRunnable(val payload: Any?, val type: Int) : Runnable {
    override fun run() {
        when (type) {
            13 -> {
                val target = payload as ui.OneShotRunner
                val task = target.pending
                // pending is run and then cleared, so running again with the same target does
                // nothing. If run throws, pending stays set.
                if (task != null) {
                    task.run()
                    target.pending = null
                }
            }

            14 -> ui.DrawReporter.report(payload as ui.DrawReporter)

            25 -> (payload as widgets.WidgetState).pending = false

            10 -> {
                val target = payload as com.google.firebase.storage.s_2
                // a() is in finally, so it runs whether or not k() throws, and any exception from
                // k() still propagates after it.
                try {
                    target.k()
                } finally {
                    target.a()
                }
            }

            12 -> com.smartlook.v0_2.d_2.b(payload as com.smartlook.v0_2.d_2)

            15 -> {
                val target = payload as engine.OperationRunner
                val operations = target.queued
                // The head operation runs before it is removed. An action that sets current is
                // still removed, and then the loop stops. If an action throws, it stays at the
                // head of the queue.
                while (operations.isNotEmpty() && target.current == null) {
                    (operations[0] as ops.Operation).action.run()
                    operations.removeAt(0)
                }
            }

            // Only checks the payload's type; there is nothing else to run.
            24 -> payload as hooks.CallbackTarget

            16 -> (payload as io.flutter.plugin.platform.r_2).j(false)

            11 -> com.smartlook.b_2.b(payload as com.smartlook.b_2)

            // The returned modules are not used here.
            17 -> (payload as AssetsModulesLoader).getOrLoadModules()

            4 -> AFLogger.a(payload as Function1<String, Unit>)

            23 -> {
                val activity = payload as Activity
                // An activity that is already finishing is left alone.
                if (!activity.isFinishing) {
                    val sdk = Build.VERSION.SDK_INT
                    // On Android P and newer, a plain recreate is used once the reflection class
                    // has been touched.
                    if (sdk >= Build.VERSION_CODES.P) {
                        // Touching the class runs its reflective lookups.
                        compat.RecreateReflection.threadClass
                        activity.recreate()
                    } else {
                        compat.RecreateReflection.threadClass
                        // For example, SDK 26 or 27 takes the reflective relaunch path, while SDK
                        // 24 uses recreate inside the callback setup below.
                        val needsReflection = sdk == Build.VERSION_CODES.O || sdk == Build.VERSION_CODES.O_MR1
                        val method = compat.RecreateReflection.relaunchMethod
                        var recreated = false
                        // The reflective setup needs relaunchMethod only on O and O_MR1, and needs
                        // at least one of the two stop methods on every version below P.
                        if ((!needsReflection || method != null) &&
                            (compat.RecreateReflection.stopMethodLegacy != null || compat.RecreateReflection.stopMethod != null)
                        ) {
                            try {
                                val token = compat.RecreateReflection.tokenField.get(activity)
                                // thread is read only when a token was found. If either value is
                                // null, nothing is registered and the plain fallback runs.
                                val thread = if (token != null) compat.RecreateReflection.threadField.get(activity) else null
                                if (token != null && thread != null) {
                                    val application = activity.application
                                    val callbacks = compat.RecreationCallbacks(activity)
                                    // The callbacks are registered before the relaunch or recreate
                                    // call, so they are in place while it runs.
                                    application.registerActivityLifecycleCallbacks(callbacks)
                                    val mainHandler = compat.RecreateReflection.mainHandler
                                    mainHandler.post(posting.PostedAction(5, callbacks, token, false))
                                    try {
                                        if (needsReflection) {
                                            // The nine arguments are passed in exactly this order
                                            // to the reflected relaunch method. Its non-null check
                                            // happens in the condition above.
                                            method.invoke(thread, token, null, null,
                                                0, false, null, null,
                                                false, false)
                                        } else {
                                            activity.recreate()
                                        }
                                    } catch (e: Throwable) {
                                        // The same type-6 action is posted whether the call throws
                                        // or succeeds. The rethrown error is then caught by the
                                        // outer catch.
                                        mainHandler.post(posting.PostedAction(6, application, callbacks, false))
                                        throw e
                                    }
                                    mainHandler.post(posting.PostedAction(6, application, callbacks, false))
                                    // Setting this flag stops the fallback below from recreating
                                    // the activity a second time.
                                    recreated = true
                                }
                            } catch (ignored: Throwable) {
                                // Falls back to a plain recreate below.
                            }
                        }
                        // The fallback covers missing reflective members, a null token or thread,
                        // and any Throwable thrown during the reflective attempt.
                        if (!recreated) {
                            activity.recreate()
                        }
                    }
                }
            }

            2 -> {
                val target = payload as session.SessionState
                target.refresh()
                val manager = target.manager as resources.ResourceManager
                val keysSnapshot = target.keys as HashSet<*>?

                synchronized(manager.lock) {
                    // A null keys snapshot means every key currently in entriesByKey is processed.
                    val managed = keysSnapshot ?: manager.entriesByKey.keys
                    for (key in managed) {
                        val resourceKey = key as resources.ResourceKey
                        // Only keys still present are released, so a key in the snapshot that was
                        // already removed is skipped.
                        if (manager.entriesByKey.containsKey(resourceKey)) {
                            manager.release(manager.entriesByKey[resourceKey] as resources.ResourceEntry?)
                        }
                    }
                }
            }

            26 -> {
                val target = payload as com.google.firebase.firestore.local.Q_2
                val datastore = target.d as remote.ServerConnection
                // A fresh request is built from the datastore config on every run. The completion
                // listener, tagged 18, gets both target and request and runs on the work queue's
                // executor.
                val request = core.ServerRequest(datastore.config)
                ((target.e as functional.TaskFunction)
                    .call(request) as Task<Any?>)
                    .addOnCompleteListener(
                        (target.a as scheduling.WorkQueue).executor,
                        listeners.TaggedCompleteListener(18, target, request),
                    )
            }

            5 -> {
                val scheduler = payload as backfill.BackfillScheduler
                val task = scheduler.backfiller as com.google.firebase.firestore.local.e_2
                // The backfill runs through K under the label "Backfill Indexes", and its result
                // is treated as the count of written documents.
                val written = task.b.K(
                    "Backfill Indexes",
                    work.IndexedCallback(task, 27),
                ) as Int

                scheduling.DebugLog.debug("IndexBackfiller", "Documents written: %s", written)

                // A new DispatchRunnable of type 5 is scheduled after this delay, and its handle
                // is stored in scheduler.task, so the backfill repeats for as long as nothing
                // stops it.
                val delay = com.google.firebase.firestore.local.e_2.g
                scheduler.task = (scheduler.queue as scheduling.WorkQueue)
                    .schedule(
                        scheduling.TimerKind.INDEX_BACKFILL,
                        delay,
                        DispatchRunnable(scheduler, 5),
                    )
            }

            3 -> {
                val owner = payload as ProcessLifecycleOwner
                val registry = owner.f
                // The pause check comes first. With b and a both zero, ON_PAUSE and then ON_STOP
                // are sent in one run, because ON_STOP requires c, which the first branch sets.
                if (owner.b == 0) {
                    owner.c = true
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                if (owner.a == 0 && owner.c) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    owner.d = true
                }
            }

            27 -> {
                val target = payload as looper.MessageHandler
                // Message code 1 is sent with no payload. How it is handled depends on
                // MessageHandler.
                target.sendEmptyMessage(1)
            }

            20 -> PixelCopyStrategy.d(payload as PixelCopyStrategy)

            1 -> {
                val target = payload as Owner
                val delegate = target.delegate
                // The work does not run here. A runnable tagged 23 is handed to the delegate's
                // executor instead.
                delegate.executor.execute(handlers.TaggedRunnable(delegate, 23))
            }

            0 -> (payload as PendingTask).execute()

            22 -> (payload as MetricsBatchProcessor).flush(0)

            21 -> (payload as LoggerBatchProcessor).flush(0)

            8 -> {
                val target = payload as prefs.PersistedQueue
                // The deque is locked during the whole write, so the stored string reflects one
                // consistent set of items.
                synchronized(target.items as ArrayDeque<*>) {
                    val editor = (target.preferences as SharedPreferences).edit()
                    val key = target.key as String
                    val builder = StringBuilder()
                    for (value in target.items as ArrayDeque<*>) {
                        builder.append(value as String)
                        // The separator follows every item, including the last. For example, items
                        // "a" and "b" with separator "," give "a,b,", and an empty deque stores an
                        // empty string.
                        builder.append(target.separator as String)
                    }
                    // commit writes synchronously and blocks this thread until the write is done.
                    editor.putString(key, builder.toString()).commit()
                }
            }

            18 -> ReplayIntegration.b(payload as ReplayIntegration)

            19 -> RootViewsSpy.Companion.a(payload as RootViewsSpy)

            6 -> {
                val target = payload as gc.GarbageScheduler
                val queryStore = target.store as com.google.firebase.firestore.local.q_2
                val indexStore = target.collector as com.google.firebase.firestore.local.x_2
                val work =
                    functions.IndexedFunction(
                        29,
                        queryStore,
                        indexStore,
                    )

                // Garbage collection runs through K under the label "Collect garbage", using the
                // function tagged 29 over both stores.
                queryStore.a.K(
                    "Collect garbage",
                    work,
                )
                target.hasRun = true
                val delay = com.google.firebase.firestore.local.x_2.d
                // The job reschedules itself with the same payload after delay x_2.d and keeps the
                // handle in target.task.
                target.task = (target.queue as scheduling.WorkQueue)
                    .schedule(
                        scheduling.TimerKind.GARBAGE_COLLECTION,
                        delay,
                        DispatchRunnable(payload, 6),
                    )
            }

            9 -> {
                val target = payload as com.google.firebase.messaging.D_2
                Log.w(
                    "FirebaseMessaging",
                    "Service took too long to process intent: " + target.a.action + " finishing.",
                )
                // trySetResult completes the task with null and does not throw if the task is
                // already complete.
                target.b.trySetResult(null)
            }

            28 -> {
                // The default font manager is prefetched through the FlutterJNI held by the
                // loader's engine holder.
                val wrapper = payload as loading.LoaderState
                ((wrapper.engineHolder as bridge.BridgeHolder).jni as FlutterJNI)
                    .prefetchDefaultFontManager()
            }

            7 -> {
                val target = payload as com.google.firebase.firestore.local.Z_2
                val manager = target.a as com.google.firebase.firestore.local.V_2
                // found is a one-element array, so the callback passed to Z can change the flag
                // that this method reads afterwards.
                val found = arrayOf(false)
                manager.d0(
                        "SELECT migration_name FROM data_migrations",
                    ).Z(
                        com.google.firebase.firestore.local.L_2(
                            found,
                            1,
                        ),
                    )
                if (found[0]) {
                    val uids = HashSet<String>()
                    // The use block closes the cursor even if reading a row throws.
                    manager.d0(
                            "SELECT DISTINCT uid FROM mutation_queues",
                        ).v0()
                        .use {
                            while (it.moveToNext()) {
                                uids.add(it.getString(0))
                            }
                        }
                    for (uid in uids) {
                        val user =
                            auth.UserAccount(uid)
                        val mutationQueue =
                            manager.n(
                                user,
                                manager.k(user),
                            )
                        // Keys are collected into a set, so a key changed by several batches is
                        // passed on only once.
                        val allKeys = HashSet<Any?>()
                        for (batch in (mutationQueue as com.google.firebase.firestore.local.Q_2).j()) {
                            allKeys.addAll((batch as model.ChangeBatch).changedKeys())
                        }
                        val cache =
                            manager.i(user)
                        val overlays = manager.k(user)
                        val index = manager.g
                        // A helper is built per user from the index, mutation queue, cache and
                        // overlays, and j is called with the index lookup of that user's changed
                        // keys.
                        com.google.firebase.firestore.local.a0_2(
                                index,
                                mutationQueue,
                                cache,
                                overlays,
                            ).j(index.P(allKeys))
                    }
                    // The BUILD_OVERLAYS row is deleted only after every user has been processed.
                    // If any user throws, the row remains.
                    manager.c0(
                            "DELETE FROM data_migrations WHERE migration_name = ?",
                            "BUILD_OVERLAYS",
                        )
                }
            }

            else -> (payload as CameraDevice).close()
        }
    }
}
