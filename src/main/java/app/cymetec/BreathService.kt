package app.cymetec

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import app.cymetec.shared.R
import kotlin.random.Random

/**
 * One practice session, kept alive in the foreground: the starter's end, the reminders, the
 * intensive ticks and the session's end are all scheduled on the main looper. When it stops, by
 * [stop] or by its end, the minutes practised are recorded.
 */
class BreathService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var settings: Settings
    private lateinit var haptics: Haptics
    private lateinit var wakeLock: PowerManager.WakeLock
    private var startedAtElapsed = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        settings = Settings.load(this)
        haptics = Haptics(this)
        startForeground(NOTIFICATION_ID, notification())
        wakeLock = getSystemService(PowerManager::class.java)!!
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cymetec:session").apply { acquire() }

        startedAtElapsed = SystemClock.elapsedRealtime()
        val starterMs = if (settings.starter) STARTER_MS else 0L
        starterEndsAtElapsed = startedAtElapsed + starterMs
        endsAtElapsed = if (settings.sessionMinutes == 0) 0L
        else startedAtElapsed + settings.sessionMinutes * MINUTE_MS
        running = true

        if (settings.starter) handler.postDelayed({
            haptics.play(settings.pattern)
            listener?.invoke()
            scheduleReminder()
        }, starterMs) else scheduleReminder()
        if (endsAtElapsed != 0L) handler.postDelayed({ stopSelf() }, endsAtElapsed - startedAtElapsed)
        listener?.invoke()
        return START_NOT_STICKY
    }

    /**
     * The next reminder, after the interval moved at random by up to ± the variation (none while
     * intensive practise hides it), and never sooner than a minute; with intensive practise, a tick
     * at every whole minute before it.
     */
    private fun scheduleReminder() {
        val variationMs = if (settings.intensivePractise) 0L else settings.variationMinutes * MINUTE_MS
        val waitMs = maxOf(MINUTE_MS,
            settings.intervalMinutes * MINUTE_MS + Random.nextLong(-variationMs, variationMs + 1))
        if (settings.intensivePractise) {
            for (tickMs in MINUTE_MS until waitMs step MINUTE_MS) handler.postDelayed({ haptics.tick() }, tickMs)
        }
        handler.postDelayed({
            haptics.play(settings.pattern)
            scheduleReminder()
        }, waitMs)
    }

    private fun notification(): Notification {
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Session", NotificationManager.IMPORTANCE_LOW)
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_breath)
            .setContentTitle("Breath Bell")
            .setContentText("A soft vibration every ${settings.intervalMinutes} min.")
            .setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(this, 0,
                Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
            .build()
    }

    override fun onDestroy() {
        running = false
        handler.removeCallbacksAndMessages(null)
        wakeLock.release()
        PracticeStore.record(this, ((SystemClock.elapsedRealtime() - startedAtElapsed) / MINUTE_MS).toInt())
        listener?.invoke()
        super.onDestroy()
    }

    companion object {
        private const val MINUTE_MS = 60_000L
        private const val STARTER_MS = 3 * MINUTE_MS
        private const val NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "session"

        /** True from a session's start until it stops. */
        var running = false
            private set

        /** Called on every change of state: the start, the starter's end and the stop. */
        var listener: (() -> Unit)? = null

        /** SystemClock.elapsedRealtime() at which the 3-minute starter ends. */
        var starterEndsAtElapsed = 0L
            private set

        /** SystemClock.elapsedRealtime() at which the session ends; 0 for an All day session. */
        var endsAtElapsed = 0L
            private set

        fun start(context: Context) {
            context.startForegroundService(Intent(context, BreathService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, BreathService::class.java))
        }
    }
}
