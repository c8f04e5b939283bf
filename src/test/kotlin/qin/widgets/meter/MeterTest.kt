/*
 * Checks under Robolectric that a Meter's pointer moves toward a requested tick over main-looper
 * frames and settles within the adapter's tick range. Dial only re-exposes tickPosition for the
 * assertions. runFrames advances the main looper's clock by one second and runs the work that
 * falls due, so it must follow each updateTick before the final position is read.
 */
package qin.widgets.meter

import android.content.Context
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MeterTest {
    class Dial(context: Context) : Meter(context, null, 0) {
        val position get() = tickPosition
    }

    private fun runFrames() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    @Test
    fun pointerStepsToTheTickAndStaysInRange() {
        val meter = Dial(RuntimeEnvironment.getApplication())
        // 0..3600 ticks over 360 degrees; the default adapter draws nothing.
        meter.setAdapter(Meter.MeterAdapter(0, 360, 0, 3600))
        assertEquals(180f, meter.adapter.sweepAngleOf(1800), 0f)

        meter.updateTick(301)
        // one step is taken at once, the rest a frame at a time
        assertTrue(meter.position in 1 until 301)
        runFrames()
        assertEquals(301, meter.position)

        // 5000 is above the 3600 maximum, so the pointer is expected to stop at 3600, and -20
        // below 0 is expected to stop at 0.
        meter.updateTick(5000)
        runFrames()
        assertEquals(3600, meter.position)
        meter.updateTick(-20)
        runFrames()
        assertEquals(0, meter.position)
    }
}
