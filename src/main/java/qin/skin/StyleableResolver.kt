/*
 * Looks the field up by reflection and returns it untyped, leaving the caller to cast it to
 * IntArray or Int.
 */
package qin.skin

/**
 * Reads a styleable array (IntArray) or index (Int) from a generated R$styleable class by name,
 * such as the framework's internal one; null when the class or field is missing.
 */
object StyleableResolver {
    /**
     * get(null) reads a static field; any lookup failure is logged and gives null.
     */
    fun resolve(className: String, fieldName: String): Any? {
        return try {
            Class.forName(className).getField(fieldName).get(null)
        } catch (e: Exception) {
            SkinCore.loge("can't resolve $className.$fieldName: $e")
            null
        }
    }
}
