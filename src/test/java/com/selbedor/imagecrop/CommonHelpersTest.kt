/*
 * Pins the behaviour of the app.util helpers as asserted here. The map helpers leave the same list
 * instance under the key and return it empty, even when a filled list was there. The string
 * helpers write null arguments as the text "null".
 */
package com.selbedor.imagecrop

import app.util.appendStrings
import app.util.concatWithFragment
import app.util.getOrCreateListInLinkedMap
import app.util.getOrCreateListInMap
import app.util.multiplyDivideAdd
import app.util.scaleAndOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class CommonHelpersTest {
    @Test
    fun helpersKeepTheirStatedRules() {
        val linked = LinkedHashMap<Any?, Any?>().apply { put("k", arrayListOf<Any?>(1)) }
        val fresh = getOrCreateListInLinkedMap(linked, "k")
        assertTrue(fresh.isEmpty())
        assertSame(fresh, linked["k"])
        val map = HashMap<Any?, Any?>().apply { put("k", arrayListOf<Any?>(1)) }
        assertSame(getOrCreateListInMap(map, "k"), map["k"])
        assertTrue((map["k"] as List<*>).isEmpty())

        // These arithmetic checks fix exact results, so any change to the helpers' rounding or
        // order shows up here.
        assertEquals(7, multiplyDivideAdd(3, 5, 2, 0))
        assertEquals(7f, scaleAndOffset(2f, 1f, 3f, 4f))

        val builder = StringBuilder()
        appendStrings(builder, "a", null, "b", null)
        assertEquals("anullbnull", builder.toString())
        assertEquals("anullb", concatWithFragment("a", null, "b"))
    }
}
