package tv.renlera.fxconverter.ad

import android.content.Context
import tv.renlera.fxconverter.player.ResultCallback

/**
 * Context is nullable on every call, so implementations must cope with a missing context.
 */
interface AdController: ResultCallback<AdEventListener> {
    /**
     * 광고를 로드한다.
     * 로드완료되면 AdEventListener 의 이벤트를 리스너들에게 알려준다
     * @See tv.renlera.fxconverter.ad.AdEventListener
     * @See tv.renlera.fxconverter.player.ResultCallback
     */
    fun loadAd(context: Context?)

    /**
     * 광고를 로드했는지 체크한다.
     */
    fun isAdLoaded(): Boolean

    /**
     * 로드된 광고를 보여준다.
     */
    fun showAd(context: Context?)

    /**
     * 로드한 광고 뷰를 제거한다.
     */
    fun hideAd(context: Context?)
}
