/*
 * Standalone helpers with no shared state: StringBuilder append chains and string concatenation,
 * indexed reads from unsigned arrays handed to a lambda, small Int, UInt and Float arithmetic, map
 * entries replaced by fresh lists, a Canvas restore and calls into logging types. Functions taking
 * a StringBuilder write into the caller's builder, and null String arguments become the text
 * "null" rather than being skipped.
 */
package app.util

import android.graphics.Canvas
import android.os.Parcel
import android.os.RemoteException
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.internal.ads.zzbbf
import com.google.android.gms.measurement.internal.zzfp
import kotlin.jvm.internal.InlineMarker

// ── StringBuilder.append sequences ──────────────────────────────────────────
fun appendStrings(sb: StringBuilder, s1: String?, s2: String?, s3: String?, s4: String?) {
    // Appends in argument order and returns nothing, so the caller reads the combined text from sb
    // afterwards.
    sb.append(s1); sb.append(s2); sb.append(s3); sb.append(s4)
}
// ── Log and return a RemoteException ────────────────────────────────────────
fun logAndCreateRemoteException(msg: String?, e: Throwable?): RemoteException {
    zzbbf.zzg(msg, e)
    // The returned exception carries neither msg nor e, and the caller decides whether to throw
    // it.
    return RemoteException()
}
// ── Read IObjectWrapper, then Parcel.recycle ────────────────────────────────
fun readObjectWrapper(parcel: Parcel): IObjectWrapper? {
    // The binder is read before the parcel is recycled, so the caller must not read from or
    // recycle the parcel again once this returns.
    return IObjectWrapper.Stub.asInterface(parcel.readStrongBinder()).also {
        parcel.recycle()
    }
}
// ── CharSequence indexed access ─────────────────────────────────────────────
inline fun <R> CharSequence?.applyToCharAt(index: Int, transform: (Char) -> R): R =
    transform(this!!.get(index))
// ── Dimension arithmetic ────────────────────────────────────────────────────
fun scaleAndOffset(value: Float, shift: Float, scale: Float, offset: Float): Float {
    // The shift is removed before scaling, and the offset is added unscaled: value 10, shift 2,
    // scale 3, offset 1 gives (10 - 2) * 3 + 1 = 25.
    return (value - shift) * scale + offset
}
fun sumInts(a: Int, b: Int, c: Int, base: Int): Int {
    // Plain Int addition, so a total above Int.MAX_VALUE wraps to a negative number instead of
    // throwing.
    return base + a + b + c
}
// ── UShortArray indexed access ──────────────────────────────────────────────
fun applyToUShortAt(data: UShortArray, i: Int, extract: (UShort) -> Any?): Any? {
    // get throws IndexOutOfBoundsException when i is outside 0 until data.size, before extract
    // runs; the three functions below follow the same rule.
    return extract(data.get(i))
}
// ── UByteArray indexed access ───────────────────────────────────────────────
fun applyToByteAt(data: UByteArray, i: Int, extract: (UByte) -> Any?): Any? {
    return extract(data.get(i))
}
// ── UIntArray indexed access ────────────────────────────────────────────────
fun applyToUIntAt(data: UIntArray, i: Int, extract: (UInt) -> Any?): Any? {
    return extract(data.get(i))
}
// ── ULongArray indexed access ───────────────────────────────────────────────
fun applyToULongAt(data: ULongArray, i: Int, extract: (ULong) -> Any?): Any? {
    return extract(data.get(i))
}
// ── Append RecyclerView.u() to a builder ────────────────────────────────────
fun appendViewContent(view: RecyclerView, result: StringBuilder): String {
    // The returned string holds everything already in result followed by the view text, and result
    // keeps the appended text.
    result.append(view.u())
    return result.toString()
}
// ── String.plus(Int): String ────────────────────────────────────────────────
fun concatStringInt(prefix: String?, num: Int): String = prefix + num
// ── String.plus(Int).plus(String): String ───────────────────────────────────
fun concatStringIntString(a: String?, b: Int, c: String?): String = a + b + c
// ── String.plus(Fragment): String ───────────────────────────────────────────
fun concatWithFragment(a: String?, frag: Fragment?, b: String?): String = a + frag + b
// ── String concatenation ────────────────────────────────────────────────────
fun concatTwo(a: String?, b: String?): String = a + b
// ── String concat ───────────────────────────────────────────────────────────
fun concatThree(a: String?, b: String?, c: String?): String = a + b + c
// ───────────────────── StringBuilder with capacity ─────────────────────
fun buildStringWithCapacity(capacity: Int, base: String?, offset: Int): String {
    // capacity only presizes the buffer and does not cap the length, and a negative value throws;
    // base "id" with offset 5 gives "id5".
    return StringBuilder(capacity).apply { append(base); append(offset) }.toString()
}
fun buildStringWithParts(capacity: Int, a: String?, x: Int, b: String?, y: Int): String {
    return StringBuilder(capacity).apply {
        append(a); append(x); append(b); append(y)
    }.toString()
}
// ── StringBuilder append(Int).append(String): String ──────────────────────
fun appendIntAndString(sb: StringBuilder, num: Int, label: String?): String {
    // Returns the whole builder content, including text present before this call, not just the two
    // appended parts.
    sb.append(num); sb.append(label); return sb.toString()
}
// ── Arithmetic: multiply then divide then add ─────────────────────────────
fun multiplyDivideAdd(value: Int, multiplier: Int, divisor: Int, offset: Int): Int {
    // Multiplication happens before the integer division, so precision is kept: 3 * 5 / 2 = 7,
    // while 3 * (5 / 2) = 6. Division by zero throws when divisor is 0.
    return offset + value * multiplier / divisor
}
// ───────────────────── StringBuilder append(String)...: String ─────────────────────
fun appendTwoAndGet(sb: StringBuilder, a: String?, b: String?): String {
    sb.append(a); sb.append(b); return sb.toString()
}
fun appendThreeAndGet(sb: StringBuilder, a: String?, b: String?, c: String?): String {
    sb.append(a); sb.append(b); sb.append(c); return sb.toString()
}
fun appendFourAndGet(sb: StringBuilder, a1: String?, a2: String?, a3: String?, a4: String?): String {
    sb.append(a1); sb.append(a2); sb.append(a3); sb.append(a4); return sb.toString()
}
fun newBuilderWithCapacity(capacity: Int, init: String?): StringBuilder {
    // Returns the builder itself rather than a string, so the caller can keep appending before
    // calling toString.
    return StringBuilder(capacity).apply { append(init) }
}
fun newBuilderFrom(init: String?): StringBuilder {
    return StringBuilder().apply { append(init) }
}
fun newBuilderFromParts(part1: String?, part2: Int, part3: String?): StringBuilder {
    return StringBuilder().apply { append(part1); append(part2); append(part3) }
}
fun newBuilderFromTwo(a: String?, b: String?): StringBuilder {
    return StringBuilder().apply { append(a); append(b) }
}
// ── Put a new empty list into the map under key and return it ────────────────
fun getOrCreateListInLinkedMap(map: LinkedHashMap<*, *>, key: Any?): ArrayList<Any?> {
    val list = ArrayList<Any?>()
    // Always stores a fresh empty list, replacing any value already under key; put's previous
    // value is discarded and the new list is returned so the caller can fill the map entry in
    // place.
    return (map as LinkedHashMap<Any?, ArrayList<Any?>>).put(key, list).let { _ -> list }
}
fun getOrCreateListInMap(map: MutableMap<*, *>, key: Any?): ArrayList<Any?> {
    val list = ArrayList<Any?>()
    return (map as MutableMap<Any?, ArrayList<Any?>>).put(key, list).let { _ -> list }
}
// ── Canvas.restoreToCount between inline finally markers ──────────────────────
fun restoreCanvasCount(startMarker: Int, canvas: Canvas, pos: Int, endMarker: Int) {
    InlineMarker.finallyStart(startMarker)
    // Pops every save made after the save count reached pos; pos should come from an earlier
    // Canvas.save call and be at least 1.
    canvas.restoreToCount(pos)
    InlineMarker.finallyEnd(endMarker)
}
// ───────────────────── UInt arithmetic ─────────────────────
fun addUInt(uInt: UInt, int: Int): UInt = uInt + int.toUInt()
// ── Log message — zzau().zzb().zza(String) ───────────────────────────────────
fun logMessage(phase: zzfp, msg: String?) {
    phase.zzau().zzb().zza(msg)
}
// ── Log.v(tag, message + fragment) ───────────────────────────────────────────
fun logFragment(message: String?, fragStateAfter: Fragment?, tag: String?) {
    // String plus renders a null message or fragment as "null", so the line is still logged.
    Log.v(tag, message + fragStateAfter)
}
