/*
 * Orders files newest first by comparing the second argument's last-modified time with the
 * first's.
 */
package tv.renlera.fxconverter.fragment.output

import java.io.File
import java.util.Comparator

class VideoFileComparator<T> : Comparator<T> {
    override fun compare(p0: T, p1: T): Int {
        return compareValues((p1 as File).lastModified(), (p0 as File).lastModified())
    }
}
