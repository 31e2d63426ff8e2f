/*
 * Scans the audio and video directories off the main thread and publishes each file list, newest
 * first, through LiveData that callers reach via the getters. Each init method launches in
 * viewModelScope, so a running scan is cancelled when the ViewModel is cleared, and a list exists
 * only after its init call finishes.
 */
package tv.renlera.fxconverter.fragment.output

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.renlera.fxconverter.log.Logger

class OutputViewModel : ViewModel() {

    /**
     * Holds no value until initVideoFileList posts its first scan result.
     */
    private val videoFiles: MutableLiveData<List<File>> by lazy {
        MutableLiveData<List<File>>()
    }

    private val audioFiles: MutableLiveData<List<File>> by lazy {
        MutableLiveData<List<File>>()
    }

    fun initAudioFileList() {
        // Do async work CPU
        viewModelScope.launch {
            withContext(Dispatchers.Default) {

                // !! 속도 측정
                val start: Long = System.currentTimeMillis()

                // 최신 업데이트 순 정렬
                val array = MediaUtils.listAudioFiles(MediaUtils.getAudioDirectory(), false)
                    .sortedWith(AudioFileComparator())

                // postValue is used instead of setValue because this runs on a Default worker
                // thread; observers receive the list later on the main thread.
                audioFiles.postValue(array)
                setAudioFileList(array)

                Logger.logVerboseDefault("🤡 initAudioFileList(): ${System.currentTimeMillis() - start} MS 소요")
            }
        }
    }

    fun initVideoFileList() {

        // Do async work CPU
        viewModelScope.launch {
            withContext(Dispatchers.Default) {

                // !! 속도 측정
                val start: Long = System.currentTimeMillis()

                // Listing and sorting on Default keeps directory work off the main thread; the
                // comparator puts the most recently modified file first.
                val array: List<File> = MediaUtils.listVideoFiles(MediaUtils.getVideoDirectory(), false)
                    .sortedWith(VideoFileComparator())

                videoFiles.postValue(array)
                setVideoFileList(array)

                Logger.logVerboseDefault("🤡 initVideoFileList(): ${System.currentTimeMillis() - start} MS 소요")
            }
        }
    }

    fun getAudioFileList(): MutableLiveData<List<File>> {
        return audioFiles
    }

    fun setAudioFileList(list: List<File>) {
    }

    fun getVideoFileList(): MutableLiveData<List<File>> {
        return videoFiles
    }

    fun setVideoFileList(list: List<File>) {
    }
}
