package co.zw.niaxatechnologies.client

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Locale
import kotlin.math.abs

/** Display formats shared by the screens. Sizes use decimal units, as the server's MB do. */
object NativeFormat {
    private val day = DateTimeFormatter.ofPattern("uuuu-MM-dd", Locale.ROOT).withResolverStyle(ResolverStyle.STRICT)
    private val dayText = Regex("\\d{4}-\\d{2}-\\d{2}")

    /** 999 gives "999 B", 1500000000 gives "1.5 GB"; a whole value drops its ".0". */
    fun bytes(value: Long): String {
        var size = value.toDouble()
        var unit = 0
        // 999.95 and above would round up to "1000.0", so it moves to the next unit.
        while (unit < 4 && abs(size) >= if (unit == 0) 1000.0 else 999.95) { size /= 1000; unit++ }
        if (unit == 0) return "$value B"
        return String.format(Locale.getDefault(), "%.1f", size).removeSuffix(".0").removeSuffix(",0") + " " + listOf("B", "KB", "MB", "GB", "TB")[unit]
    }

    /** value / total clamped to 0..1; 0 when there is no total. */
    fun fraction(value: Long, total: Long): Float =
        if (total <= 0) 0f else (value.toDouble() / total).coerceIn(0.0, 1.0).toFloat()

    /** 45 gives "45 min", 125 gives "2 h 5 min", 4320 gives "3 days", 1560 gives "1 day 2 h". */
    fun duration(minutes: Int): String {
        val value = minutes.coerceAtLeast(0)
        val days = value / 1440
        val hours = value % 1440 / 60
        val rest = value % 60
        return when {
            days > 0 -> (if (days == 1) "1 day" else "$days days") + if (hours > 0) " $hours h" else ""
            hours > 0 -> "$hours h" + if (rest > 0) " $rest min" else ""
            else -> "$rest min"
        }
    }

    /**
     * Both texts must be real yyyy-MM-dd dates (no other characters, so they are safe in a query
     * string), from no later than to, and at most one year apart.
     */
    fun validDates(from: String, to: String): Boolean {
        if (!dayText.matches(from) || !dayText.matches(to)) return false
        val start = runCatching { LocalDate.parse(from, day) }.getOrNull() ?: return false
        val end = runCatching { LocalDate.parse(to, day) }.getOrNull() ?: return false
        return !end.isBefore(start) && !end.isAfter(start.plusYears(1))
    }
}
