package co.zw.niaxatechnologies.client

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build

/** Phone notifications and the periodic NativeNoticeJob that checks for them. */
object NativeAlerts {
    private const val CHANNEL = "native-alerts"
    private const val JOB = 7140

    /** Shows a notice; a later post with the same key replaces it. Tapping opens the notifications screen. */
    fun post(context: Context, key: String, title: String, body: String) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(NotificationChannel(CHANNEL, "Notifications", NotificationManager.IMPORTANCE_DEFAULT))
        val id = key.hashCode()
        val open = Intent(context, WifiActivity::class.java).putExtra("open-notifications", true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(context, CHANNEL) else @Suppress("DEPRECATION") Notification.Builder(context)
        manager.notify(id, builder.setSmallIcon(R.drawable.ic_nit).setContentTitle(title).setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body)).setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .build())
    }

    /** Runs the periodic check while the "notifications" setting is on, and stops it when off. */
    fun schedule(context: Context) {
        val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
        if (!context.getSharedPreferences(NativeActivity.SETTINGS, Context.MODE_PRIVATE).getBoolean("notifications", false)) { scheduler.cancel(JOB); return }
        // An already pending job keeps its period rather than restarting it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && scheduler.getPendingJob(JOB) != null) return
        scheduler.schedule(JobInfo.Builder(JOB, ComponentName(context, NativeNoticeJob::class.java))
            .setPeriodic(15 * 60 * 1000L).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build())
    }

    /** Stops the periodic check and removes the notices already shown. */
    fun cancel(context: Context) {
        context.getSystemService(JobScheduler::class.java)?.cancel(JOB)
        context.getSystemService(NotificationManager::class.java)?.cancelAll()
    }
}
