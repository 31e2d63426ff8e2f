/*
 * Flattens the per-type subtitle map into one list, walking the types in enum declaration order so
 * each type's paths stay grouped and absent types are skipped.
 */
package tv.renlera.fxconverter.manager

object SubtitleListMerger {

    fun mergeSubtitles(allSubtitles: HashMap<SubtitleManager.SubtitleType, ArrayList<String>>): ArrayList<String> {
        return mergeByType(allSubtitles)
    }

    private fun mergeByType(allSubtitles: HashMap<SubtitleManager.SubtitleType, ArrayList<String>>
    ): ArrayList<String> {

        val merged = ArrayList<String>()
        for (type in SubtitleManager.SubtitleType.values()) {
            allSubtitles[type]?.let {
                merged.addAll(it)
            }
        }
        return merged
    }
}
