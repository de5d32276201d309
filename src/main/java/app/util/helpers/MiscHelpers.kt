/*
 * Stateless helpers that turn one-step arithmetic, StringBuilder concatenation, map-entry and ref
 * creation, canvas and channel cleanup, and warning logs into single calls. The object holds no
 * fields, so the methods share no state and can be called in any order. The methods that take a
 * caller's StringBuilder append to it in place and return a String copy of its whole content, so
 * the caller's builder keeps the appended text. The file-level suppression lets the object
 * reference library declarations that are not public API, such as noImpl and the metadata Flags
 * type.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.util.helpers

import android.graphics.Canvas
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Intrinsics
import kotlin.jvm.internal.Ref
import kotlin.reflect.jvm.internal.impl.metadata.deserialization.Flags
import kotlin.reflect.jvm.internal.impl.types.model.SimpleTypeMarker
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.cancelConsumed
import kotlinx.coroutines.flow.noImpl

// Shared helpers for small arithmetic, string building and logging.
object MiscHelpers {
    /**
     * Shifts value by inputMin, scales it, then adds outputOffset, e.g. (5, 2, 3, 1) gives (5 - 2)
     * * 3 + 1 = 10.
     */
    fun mapRangeFloat(value: Float, inputMin: Float, scale: Float, outputOffset: Float): Float {
        return (value - inputMin) * scale + outputOffset
    }

    /**
     * Multiplies before dividing so Int truncation happens once at the end, e.g. (30, 10, 100, 40)
     * gives 20 * 100 / 40 = 50; a rangeSize of 0 throws ArithmeticException.
     */
    fun scaleRangeInt(value: Int, rangeStart: Int, length: Int, rangeSize: Int): Int {
        return (value - rangeStart) * length / rangeSize
    }

    fun <T> mapCharAt(text: CharSequence, index: Int, mapper: (Char) -> T): T {
        return mapper(text[index])
    }

    /**
     * The capacity only presizes the builder; the result is prefix followed by the decimal value,
     * e.g. ("id=", 7) gives "id=7".
     */
    fun joinIntWithCapacity(initialCapacity: Int, prefix: String, value: Int): String {
        val sb = StringBuilder(initialCapacity)
        sb.append(prefix)
        sb.append(value)
        return sb.toString()
    }

    fun joinMixedWithCapacity(initialCapacity: Int, prefix: String, value: Int, separator: String, count: Int): String {
        val sb = StringBuilder(initialCapacity)
        sb.append(prefix)
        sb.append(value)
        sb.append(separator)
        sb.append(count)
        return sb.toString()
    }

    fun joinTwoWithCapacity(initialCapacity: Int, first: String, second: String): String {
        val sb = StringBuilder(initialCapacity)
        sb.append(first)
        sb.append(second)
        return sb.toString()
    }

    fun joinThreeWithCapacity(initialCapacity: Int, first: String, second: String, third: String): String {
        val sb = StringBuilder(initialCapacity)
        sb.append(first)
        sb.append(second)
        sb.append(third)
        return sb.toString()
    }

    /**
     * Appends a space, then the view's toString, adapter, layout manager and context, each behind
     * its label; a null adapter or layout manager is written as "null".
     */
    fun appendViewTag(view: RecyclerView, sb: StringBuilder): String {
        sb.append(" ").append(view.toString()).append(", adapter:").append(view.adapter).append(", layout:").append(view.layoutManager).append(", context:").append(view.context)
        return sb.toString()
    }

    /**
     * Class.getName gives the binary name, so a nested class appears with a '$' separator.
     */
    fun appendClassName(regex: Class<*>, sb: StringBuilder): String {
        sb.append(regex.getName())
        return sb.toString()
    }

    fun appendClassNameWithSuffix(targetClass: Class<*>, sb: StringBuilder, suffix: String): String {
        sb.append(targetClass.getName())
        sb.append(suffix)
        return sb.toString()
    }

    fun appendObjectClassName(obj: Any, sb: StringBuilder, suffix: String): String {
        sb.append(obj.javaClass.getName())
        sb.append(suffix)
        return sb.toString()
    }

    fun concatInt(msg: String, value: Int): String {
        return msg + value
    }

    fun concatIntBetween(msg: String, value: Int, wayPoint: String): String {
        return msg + value + wayPoint
    }

    fun concatLongBetween(msg: String, index: Long, wayPoint: String): String {
        return msg + index + wayPoint
    }

    fun concatFragmentBetween(msg: String, currentFragment: Fragment, wayPoint: String): String {
        return msg + currentFragment + wayPoint
    }

    /**
     * A null second operand is concatenated as the text "null".
     */
    fun concatObject(first: String, second: Any?): String {
        return first + second
    }

    /**
     * JvmStatic exposes this as a static method to Java callers, so they need no INSTANCE
     * reference.
     */
    @JvmStatic
    fun concatStrings(first: String, second: String): String {
        return first + second
    }

    fun concatThreeStrings(first: String, second: String, third: String): String {
        return first + second + third
    }

    fun appendIntChar(sb: StringBuilder, index: Int, suffix: Char): String {
        sb.append(index)
        sb.append(suffix)
        return sb.toString()
    }

    fun appendIntString(sb: StringBuilder, index: Int, suffix: String): String {
        sb.append(index)
        sb.append(suffix)
        return sb.toString()
    }

    fun appendObjectString(sb: StringBuilder, value: Any?, suffix: String): String {
        sb.append(value)
        sb.append(suffix)
        return sb.toString()
    }

    fun appendTwoStrings(sb: StringBuilder, first: String, second: String): String {
        sb.append(first)
        sb.append(second)
        return sb.toString()
    }

    /**
     * Returns the builder rather than a String so the caller can keep appending.
     */
    fun charBuilder(first: Char): StringBuilder {
        return StringBuilder().append(first)
    }

    fun newBuilderFour(capacity: Int, first: String, second: String, third: String, fourth: String): StringBuilder {
        return StringBuilder(capacity).append(first).append(second).append(third).append(fourth)
    }

    @JvmStatic
    fun newBuilder(first: String): StringBuilder {
        return StringBuilder().append(first)
    }

    fun buildWithMarker(prefix: String, value: SimpleTypeMarker, suffix: String): StringBuilder {
        return StringBuilder().append(prefix).append(value).append(suffix)
    }

    /**
     * put replaces any list already stored under the key, and the returned list is the new empty
     * one; re-putting an existing key does not change its insertion-order position in the
     * LinkedHashMap.
     */
    fun putNewListInLinkedMap(map: LinkedHashMap<Any?, ArrayList<Any>>, key: Any?): ArrayList<Any> {
        val value = ArrayList<Any>()
        map.put(key, value)
        return value
    }

    fun putNewListInMap(map: MutableMap<Any?, ArrayList<Any>>, key: Any?): ArrayList<Any> {
        val value = ArrayList<Any>()
        map.put(key, value)
        return value
    }

    /**
     * The Nothing return type means this call never completes normally.
     */
    fun unsupportedFlowOperation(): Nothing {
        return noImpl()
    }

    fun newIntRef(result: Any?): Ref.IntRef {
        return Ref.IntRef()
    }

    /**
     * restoreToCount pops every save made after the one that returned saveCount; the two marker
     * parameters are not read.
     */
    fun restoreCanvasInFinally(startMarker: Int, canvas: Canvas, saveCount: Int, endMarker: Int) {
        canvas.restoreToCount(saveCount)
    }

    /**
     * Cancels the channel, passing t along as the cause when it is non-null.
     */
    fun cancelChannelConsumed(startMarker: Int, channel: ReceiveChannel<*>, t: Throwable?, endMarker: Int) {
        channel.cancelConsumed(t)
    }

    /**
     * Reads the flag at bit, then throws NullPointerException naming expression if the result is
     * null before it is returned as a Boolean.
     */
    fun readBooleanFlag(flag: Flags.BooleanFlagField, bit: Int, expression: String): Boolean {
        val value = flag.get(bit)
        Intrinsics.checkNotNullExpressionValue(value, expression)
        return value
    }

    /**
     * Integer division truncates before the offset is added, e.g. (3, 10, 4, 1) gives 30 / 4 = 7,
     * plus 1 = 8.
     */
    fun scaleOffsetInt(value: Int, scale: Int, range: Int, offset: Int): Int {
        return value * scale / range + offset
    }

    /**
     * A null prefix becomes the text "null" through toString, so (null, 2) gives 4 + 2 = 6.
     */
    fun lengthPlusInt(prefix: String?, value: Int): Int {
        return prefix.toString().length + value
    }

    fun newBuilderWithInt(prefix: String, value: Int, suffix: String): StringBuilder {
        return StringBuilder().append(prefix).append(value).append(suffix)
    }

    fun newBuilderTwo(first: String, second: String): StringBuilder {
        return StringBuilder().append(first).append(second)
    }

    fun newBuilderThree(first: String, second: String, third: String): StringBuilder {
        return StringBuilder().append(first).append(second).append(third)
    }

    fun newObjectRef(result: Any?): Ref.ObjectRef<Any> {
        return Ref.ObjectRef()
    }

    fun appendClassNameVoid(targetClass: Class<*>, sb: StringBuilder, suffix: String) {
        sb.append(targetClass.getName())
        sb.append(suffix)
    }

    /**
     * Appends the suffix to the caller's builder before logging, so that builder keeps the suffix
     * afterwards.
     */
    fun logBuilderContent(sb: StringBuilder, suffix: String, tag: String) {
        sb.append(suffix)
        Log.w(tag, sb.toString())
    }

    /**
     * Logs at warning level and returns a fresh empty map on each call.
     */
    fun logWarnToMap(tag: String, message: String): LinkedHashMap<Any?, Any?> {
        Log.w(tag, message)
        return LinkedHashMap()
    }

    fun logWarnConcat(prefix: String, part: String, tag: String) {
        Log.w(tag, prefix + part)
    }
}
