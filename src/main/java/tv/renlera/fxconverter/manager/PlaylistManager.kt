/*
 * Keeps an ordered playlist of the stored videos in the same directory as a starting video, with a
 * current position that previous and next wrap around. The list is read from VideoMetadataStore on
 * construction, or when reset names a video not in it. originalPlaylist keeps that store order, so
 * restoreOrder can undo shuffle.
 */
package tv.renlera.fxconverter.manager

import kotlin.random.Random
import tv.renlera.fxconverter.database.VideoMetadataStore
import tv.renlera.fxconverter.log.Logger
import tv.renlera.fxconverter.model.VideoMetadata
import tv.renlera.fxconverter.util.forEachIndex
import tv.renlera.fxconverter.util.isSecretFile

class PlaylistManager(video: VideoMetadata) {
    
    private val playlist = mutableListOf<VideoMetadata>()
    /**
     * Store order, rebuilt by initPlaylist and otherwise changed only by reset's substitution.
     */
    private var originalPlaylist = listOf<VideoMetadata>()
    private var currentIndex = 0
    /**
     * Seeded from the current time, so shuffles vary between runs.
     */
    private val random = Random(System.currentTimeMillis())
    
    init {
        initPlaylist(video)
    }
    
    private fun initPlaylist(current: VideoMetadata) {
        Logger.logDebug("PlaylistManager", "init")
        
        originalPlaylist = queryPlaylist(current)
        playlist.addAll(originalPlaylist)
        // A video that is absent (indexOf gives -1) falls back to the first entry.
        currentIndex = playlist.indexOf(current)
        if (currentIndex < 0 || currentIndex >= playlist.size) currentIndex = 0
    }
    
    /**
     * Inserts the video into the store if its path is unknown, then reads its directory's entries,
     * local or remote, passing whether it is a secret file. An empty result falls back to a list
     * holding only the given video.
     */
    private fun queryPlaylist(video: VideoMetadata): List<VideoMetadata> {
        val realm = VideoMetadataStore.getRealm()
        if (VideoMetadataStore.findByPath(realm, video._fullPath) == null) {
            // 해당 경로 검색되지 않음
            Logger.logWarningDefault("Unknown Video. Insert.")
            
            val list = arrayListOf<VideoMetadata>().apply {
                add(video)
            }
    
            VideoMetadataStore.cleanAndSave(list)
        }
        
        
        // copyFromRealm detaches the results, so they stay readable after the realm is closed
        // below.
        val list = realm.copyFromRealm(when (video._fromLocal) {
            true -> VideoMetadataStore.queryFilesInDir(realm, video._dirPath, video.isSecretFile())
            else -> VideoMetadataStore.queryRemoteInDir(realm, video._dirPath)
        })
        
        realm.close()
        
        return if (list.isEmpty()) listOf(video) else list
    }
    
    val current: VideoMetadata
        get() {
            return playlist[currentIndex]
        }
    
    /**
     * A video already in the list only moves the index and keeps any shuffled order. Otherwise the
     * list is rebuilt from the store in store order.
     */
    fun reset(video: VideoMetadata) {
        if (!playlist.contains(video)) {
            playlist.clear()
            initPlaylist(video)
        } else {
            currentIndex = playlist.indexOf(video)
        }
        // The entries are copies from the store: the caller's own object takes the place of its
        // copy, so what it carries (a subtitle chosen for it) stays with the current video.
        originalPlaylist = originalPlaylist.map { if (it == video) video else it }
        playlist.indexOf(video).let { if (it >= 0) playlist[it] = video }
        
        Logger.logDebug("PlaylistManager", "reset : playlist = " + playlist)
        Logger.logDebug("PlaylistManager", "reset : currentIndex = " + currentIndex)
    }
    
    /**
     * Returns the live list, not a copy; shuffle and callers change it in place.
     */
    fun getPlaylist() = playlist
    
    /**
     * Wraps to the end: with 3 videos and currentIndex 0, index 3 - 1 = 2 is returned. A single
     * video gives null.
     */
    val previous: VideoMetadata?
        get() {
            return when {
                size == 1 -> null
                else -> {
                    val index = ((if (currentIndex == 0) size else currentIndex) - 1)
                    playlist[index]
                }
            }
        }
    
    /**
     * Wraps to the start: with 3 videos and currentIndex 2, index 0 is returned. A single video
     * gives null.
     */
    val next: VideoMetadata?
        get() {
            return when {
                size == 1 -> {
                    null
                }
                else -> {
                    val index = if (currentIndex == size - 1) 0 else currentIndex + 1
                    playlist[index]
                }
            }
        }
    
    /**
     * Lists of two or fewer keep their order. Otherwise random items are moved to random positions
     * via size.forEachIndex. The current video is then moved to the front, so next continues
     * through the shuffled rest.
     */
    fun shuffle() {
        val current = current
        if (size > 2) {
            size.forEachIndex {
                val index1 = random.nextInt(size)
                val index2 = random.nextInt(size)
                ItemMover.move(getPlaylist(), index1, index2)
            }
            
            // move the current video to the front
            val i = playlist.indexOf(current)
            ItemMover.move(playlist, i, 0)
            currentIndex = 0
        }
        
        Logger.logDebug("PlaylistManager", "shuffleOn : " + playlist)
    }
    
    /**
     * Returns to store order and finds the current video in it by equality, falling back to index
     * 0.
     */
    fun restoreOrder() {
        val current = current
        playlist.clear()
        playlist.addAll(originalPlaylist)
        currentIndex = playlist.indexOf(current)
        if (currentIndex < 0 || currentIndex >= playlist.size) currentIndex = 0
    }
    
    val size
        get() = playlist.size
    
    companion object
}
