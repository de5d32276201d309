/*
 * Collects seek key presses into one pending offset in milliseconds and shows it as signed
 * hours:minutes:seconds text. Each press adds its jump to the offset and calls tickle. When
 * onTimeout runs, the total is passed to every Listener once and the offset is reset to zero.
 */
package fi.lanrovia.hbx.api.client.tv.view.playback.osd

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import fi.lanrovia.hbx.api.client.R

import kotlin.math.abs

import org.joda.time.Duration
import org.joda.time.format.PeriodFormatterBuilder

class SeekHandlerFragment : AbstractOSDFragment() {
    /**
     * Overrides the base timeout value with 1000 ms.
     */
    override val timeout get() = 1 * 1000L

    interface Listener {
        fun onSeek(offset: Int)
    }

    private val listeners: MutableSet<Listener> = HashSet()

    private lateinit var offsetText: TextView

    /**
     * Sum of the jumps in milliseconds since the last report; while it is zero, a timeout reports
     * nothing.
     */
    private var pendingOffset: Int = 0

    companion object {
        // hours ":" minutes ":" seconds, each with at least two digits

        private val timeFormatter = PeriodFormatterBuilder()
                .printZeroAlways()
                .minimumPrintedDigits(2)
                .appendHours()
                .appendSeparator(":")
                .appendMinutes()
                .appendSeparator(":")
                .appendSeconds()
                .toFormatter()
    }

    private fun seek(jump: Int) {
        pendingOffset += jump
        // Before the view exists, a press still adds to the offset, but nothing is displayed.
        if (this::offsetText.isInitialized) {
            // The magnitude is formatted and the sign added by hand. Example: two forward-primary
            // presses and one backward-secondary press give 585000 ms, which is printed as
            // +00:09:45.
            val duration = Duration.millis(abs(pendingOffset).toLong())
            val period = duration.toPeriod()
            val formattedDuration = timeFormatter.print(period)
            val sign = if (pendingOffset >= 0) '+' else '-'
            offsetText.text =  "$sign$formattedDuration"
        }
        tickle()
    }

    fun addListener(listener: Listener): Boolean {
        return listeners.add(listener)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val res = inflater.inflate(R.layout.fragment_osd, container, false)

        offsetText = res.findViewById(R.id.text_field)

        return res
    }


    override fun onDestroyView() {

        super.onDestroyView()
    }

    override fun onTimeout() {
        super.onTimeout()

        // Zero covers both the case of no presses and presses that cancel out, such as +30 s
        // followed by -15 s twice.
        if (pendingOffset != 0) {
            for (listener in listeners) {
                listener.onSeek(pendingOffset)
            }
            pendingOffset = 0
        }
    }

    fun removeListener(listener: Listener): Boolean {
        return listeners.remove(listener)
    }



    @Synchronized fun seekBackwardPrimary() {
        // Offsets are in milliseconds: primary jumps are five minutes either way, while secondary
        // jumps are 15 s back or 30 s forward.
        seek(-5 * 60 * 1000)
    }

    @Synchronized fun seekBackwardSecondary() {
        seek(-15 * 1000)
    }

    @Synchronized fun seekForwardPrimary() {
        seek(5 * 60 * 1000)
    }

    @Synchronized fun seekForwardSecondary() {
        seek(30 * 1000)
    }
}
