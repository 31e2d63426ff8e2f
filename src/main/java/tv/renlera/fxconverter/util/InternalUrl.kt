/*
 * Builds and parses ids of the form [Internal]#index#lang. The second #-separated field is the
 * index and the third is the language. The prefix check ignores case.
 */
package tv.renlera.fxconverter.util

class InternalUrl
{
    companion object {
        @JvmStatic
        fun isInternalId(src : String) : Boolean {
            return src.startsWith("[Internal]", true)
        }

        @JvmStatic
        fun parseInternalIndex(src : String) : Int {
            val tokens = src.split("#")
            // Throws if the field is missing or not numeric.
            return Integer.parseInt(tokens[1])
        }

        fun buildInternalId(index : Int, lang : String) : String {
            return "[Internal]#$index#$lang"
        }

        fun extractLanguage(src : String) : String {
            val tokens = src.split("#")
            return tokens[2]
        }
    }

}
