package tv.renlera.fxconverter.fragment.output

import java.io.File
import java.util.Comparator

class AudioFileComparator<T> : Comparator<T> {
    /**
     * Arguments are swapped, so newer lastModified times sort first.
     */
    override fun compare(p0: T, p1: T): Int {
        /**
         * 제네릭 타입이 T(임의 Class)이기에 lastModified 사용하려면 T as File 케스팅 필요
         * */
        return compareValues((p1 as File).lastModified(), (p0 as File).lastModified())
    }
}
