package tv.renlera.fxconverter.ad

/**
 * No callback has a default body, so every implementer must handle all seven.
 */
interface AdEventListener {
    fun onAdLoaded()    // 광고를 로드했을 때 호출된다.
    fun onAdOpened()    // 광고가 Open 됐을 때 호출된다.
    fun onAdClosed()    // 광고가 Close 됐을 때 호출된다.
    fun onAdImpression() // 광고의 Impression 이 발생했을 때 호출된다.
    fun onAdLoadFailed(erroCode: String)    // 광고를 로드하는데 실패했을 때 호출, 에러코드를 인자로 받는다
    fun onAdShowFailed(erroCode: String)    // 광고를 보여주는데 실패했을 때 호출, 에러코드를 인자로 받는다
    fun onAdClicked()    // 광고를 Click 했을 때 호출된다.
}
