/*
 * Runs NotificationWorkManager through a real WorkManager and checks the fields of each report the
 * stub server receives. The worker's input is the message JSON under "messageJson" plus boolean
 * flags. Each flag adds its own report fields, and a message without channel_id sends no report at
 * all.
 */
package com.sydedex

import androidx.work.Configuration
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.sydedex.database.CommonData
import com.sydedex.model.AdvanceSpecInfoModel
import com.sydedex.service.NotificationWorkManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.ChatServer

@RunWith(RobolectricTestRunner::class)
class NotificationWorkManagerTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server with no rows.
     */
    private val server: ChatServer = startServer()
    private val channel = JSONObject().put("channel_id", 5)

    @Before
    fun startWorkManager() {
        // Clears the WorkManager singleton left by an earlier test, since initialize throws an
        // exception when an instance already exists.
        WorkManagerImpl.setDelegate(null)
        WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build())
        // Gives CommonData a saved user, whose en_user_id the reports carry.
        initLibrary(server)
    }

    @After
    fun stopServer() = server.stop()

    /** Runs the worker on message with the flags set, and returns once it has succeeded. */
    private fun runWorker(message: JSONObject, vararg flags: String) {
        // Every flag passed in is set to true; any flag not passed is absent from the input.
        val input = Data.Builder().putString("messageJson", message.toString())
        flags.forEach { input.putBoolean(it, true) }
        val request = OneTimeWorkRequest.Builder(NotificationWorkManager::class.java)
            .setInputData(input.build()).build()
        val workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        workManager.enqueue(request)
        await { workManager.getWorkInfoById(request.id).get().state == WorkInfo.State.SUCCEEDED }
    }

    /**
     * count is the running total of reports, not an index from this call on: the second report is
     * nextReport(2).
     */
    private fun nextReport(count: Int): Map<String, String> {
        await { server.reports.size == count }
        return server.reports[count - 1]
    }

    @Test
    fun reportsADeliveredMessage() {
        runWorker(channel, "isDelivered")
        // The expected id is the one the stub server gave the user at registration, and
        // app_secret_key is the key initLibrary passes.
        val userId = CommonData.getUserDetails().data.en_user_id.toString()
        assertEquals(
            mapOf("channel_id" to "5", "en_user_id" to userId, "app_secret_key" to "app-key", "is_delivered" to "1"),
            nextReport(1)
        )
    }

    @Test
    fun reportsWhatItsFlagsSayAndNothingWithoutAChannel() {
        // A message without channel_id sends no report, which is why the promotion run below is
        // the first report.
        runWorker(JSONObject().put("title", "no channel"), "isDelivered")

        val links = JSONArray().put("offer-1")
        // channel is copied through its text, so adding open_links does not change the shared
        // channel used by the CTR run.
        runWorker(JSONObject(channel.toString()).put("open_links", links), "isPromotionDialog", "isSeenStatus")
        val promotion = nextReport(1)
        // The promotion and seen flags each send "1", open_links is sent as the JSON array text,
        // and is_delivered is absent because its flag was not set.
        assertEquals(listOf("1", "1", links.toString(), null), listOf("is_clicked", "app_opened_through_push", "open_links", "is_delivered").map { promotion[it] })

        // A session that started 90,000 ms ago should be reported as 90 whole seconds.
        CommonData.saveAdvanceSpecData(AdvanceSpecInfoModel(System.currentTimeMillis() - 90_000, "5"))
        runWorker(channel, "isCtrSessionTime")
        assertEquals("90", nextReport(2)["ctr_session_time"])
        // After reporting, the worker saves a model with start time 0, so the session no longer
        // counts as running.
        assertEquals(0L, CommonData.getAdvanceSpecData().start_time_milis)
    }
}
