package com.galdaren.androidclient.platform

import androidx.work.Data
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.galdaren.standin.StandInHost
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers

/** Long enough for RPC replies lost on a busy machine to come back through the client's 10-second resends. */
const val WAIT = 60_000L

/** For @BeforeClass, before any application exists: its repository's HTTP client takes the trust store in force then. */
fun trustStandIn() = StandInHost(File.createTempFile("host-data", ".json").apply { delete(); deleteOnExit() }).start().run { trustInProcess(); stop() }

/** PlatformWorker on its first attempt, made as WorkManager would (whose constraint tracking Robolectric does not drive). */
fun platformWorker(app: GaldarenApplication) = Executors.newSingleThreadExecutor().let { executor ->
    PlatformWorker(app, WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor, Dispatchers.IO,
        WorkManagerTaskExecutor(executor), app.workManagerConfiguration.workerFactory, { _, _, _ -> error("unused") }, { _, _, _ -> error("unused") }))
}
