/*
 * Moves one list item from index from to index to, shifting the items between them by one place.
 */
package tv.renlera.fxconverter.manager

import tv.renlera.fxconverter.model.VideoMetadata

internal object ItemMover {
    fun move(list: MutableList<VideoMetadata>, from: Int, to: Int) {
        list.add(to, list.removeAt(from))
    }
}
