/*
 * Holds one message in the JSON shape shown below, which InfoManager builds and parses with Gson.
 */
package com.valdetra.hmi

/**
 * {
"type":1,
"event":"IEvent.toString",
"value":"value",
"ints":[0],
"flts":[12.0],
"strs":["msg"]
}
 */
class Info(
    val type: Int = 1,
    var event: String?,
    var value: String?,
    var ints: IntArray? = null,
    var flts: DoubleArray? = null,
    var strs: Array<String>? = null
) {
    /**
     * Array fields print their contents, or null when unset.
     */
    override fun toString(): String {
        return "From Engine Info: [type: $type, event: ${event}, value: $value, ints: ${ints?.contentToString()}, flt: ${flts?.contentToString()}, strs: ${strs?.contentToString()}]"
    }
}
