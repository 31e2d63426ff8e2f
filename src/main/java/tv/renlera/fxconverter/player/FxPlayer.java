/*
 * Runs playback of one source on one render view. prepare creates the PlaybackController, the loop
 * range, the start position, the clock and the decoder type, which carries over from earlier calls
 * unless a type is passed. surfaceCreated then builds the decoders: for DecoderType.HW a
 * VideoPresenter on the main thread, otherwise a video and an audio decoder opened in parallel on
 * io threads and zipped. Each decoder switch captures position and play state, posts
 * releaseInternal(true) to the main handler, and applies the new type only if the view's
 * onSeekComplete accepts. Play, pause and seek change the controller's state and wake decoder
 * threads by notifying on the decoder objects. Most controller-backed calls need prepare first,
 * and release clears the renderer, after which isInitialized is false.
 */
package tv.renlera.fxconverter.player;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import tv.renlera.fxconverter.MyApplication;
import tv.renlera.fxconverter.Prefs;
import tv.renlera.fxconverter.R;
import tv.renlera.fxconverter.decoder.AudioDecoder;
import tv.renlera.fxconverter.decoder.BaseDecoder;
import tv.renlera.fxconverter.decoder.FfmpegAudioDecoder;
import tv.renlera.fxconverter.decoder.FfmpegVideoDecoder;
import tv.renlera.fxconverter.decoder.MasterClockAudioDecoder;
import tv.renlera.fxconverter.decoder.VideoDecoder;
import tv.renlera.fxconverter.decoder.BaseVideoDecoder;
import tv.renlera.fxconverter.manager.PlaybackController;
import tv.renlera.fxconverter.manager.PlaylistManager;
import tv.renlera.fxconverter.manager.SettingsManager;
import tv.renlera.fxconverter.manager.SubtitleManager;
import tv.renlera.fxconverter.model.SettingConst;
import tv.renlera.fxconverter.model.VideoMetadata;
import tv.renlera.fxconverter.ad.DecoderType;
import tv.renlera.fxconverter.ad.PlaybackView;
import tv.renlera.fxconverter.ad.PlayerControl;
import tv.renlera.fxconverter.ad.TitleHost;
import tv.renlera.fxconverter.log.CrashLog;
import tv.renlera.fxconverter.log.Logger;
import tv.renlera.fxconverter.view.gl.VideoGLSurfaceView;
import tv.renlera.medialibrary.FFSurfaceView;

/**
 * Coordinates the video and audio decoders, the playback controller and the
 * subtitle manager for one render view, and switches between decoder types.
 */
public class FxPlayer implements PlayerControl, SurfaceHolder.Callback {

    /**
     * Notified from setPlaybackSpeed with the speed read back from the controller after it was
     * set.
     */
    public interface RatioListener {
        void onRatioChanged(float ratio);
    }

    /**
     * Display options read from SettingsManager once, when constructed; the player builds one
     * instance when its fields are initialized.
     */
    public class DisplaySettings{

        public ScaleMode scaleMode = ScaleMode.FULL;
        public int seekInterval = 0;
        public boolean systemUiFix = false;

        public DisplaySettings(){
            loadScaleMode();
            loadSystemUiFix();
            loadSeekInterval();
        }
        private void loadScaleMode(){
            // If the stored string names no FitType constant, valueOf throws
            // IllegalArgumentException and construction fails; FRAME maps to NORMAL, and any
            // FitType not tested here leaves the FULL default.
            SettingConst.FitType fitType = SettingConst.FitType.valueOf(SettingsManager.getInstance().getString(MyApplication.getInstance().getString(R.string.setting_screen_type)));
            if (fitType == SettingConst.FitType.FULL) {
                scaleMode = ScaleMode.FULL;
            } else if (fitType == SettingConst.FitType.FORCE) {
                scaleMode = ScaleMode.FORCE;
            } else if (fitType == SettingConst.FitType.FRAME){
                scaleMode = ScaleMode.NORMAL;
            } else if (fitType == SettingConst.FitType.CROP){
                scaleMode = ScaleMode.CROP;
            }
        }

        private void loadSystemUiFix() {
            this.systemUiFix = SettingsManager.getInstance().getBoolean(MyApplication.getInstance().getString(R.string.setting_system_ui_fix));
        }

        private void loadSeekInterval(){
            String interval = SettingsManager.getInstance().getString(MyApplication.getInstance().getString(R.string.setting_seek_interval));
            // As with the scale mode, an unknown stored name makes valueOf throw; the stored
            // constant is turned into a number by toNumber.
            this.seekInterval = SettingConst.SeekInterval.valueOf(interval).toNumber();
        }
    }

    /**
     * Created lazily so that later subscriptions still work after release unsubscribes and clears
     * the set.
     */
    private CompositeSubscription getSubscriptions() {
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        return subscriptions;
    }
    private Observable<BaseDecoder> createAudioDecoder(){
        // defer builds and opens the decoder only when subscribed, on an io thread. The chain is
        // AudioDecoder, then FfmpegAudioDecoder, then MasterClockAudioDecoder for HWP; for any
        // other type it is FfmpegAudioDecoder, then MasterClockAudioDecoder.
        // MasterClockAudioDecoder is not opened, so a decoder is always emitted, and each one that
        // failed to open gets requestStop before it is replaced.
        return Observable.defer(() -> {
                    BaseDecoder ad;
                    Logger.logDebugDefault("initAudioDecoder");
                    if (decoderType == DecoderType.HWP) {
                        ad = new AudioDecoder(this);
                    } else {
                        ad = new FfmpegAudioDecoder(this);
                    }

                    // Fall back to the FFmpeg audio decoder, then to a clock-only decoder without audio.
                    if (!ad.open()) {
                        Logger.logWarningDefault("initAudioDecoder fail : " + ad.getClass().getSimpleName());
                        ad.requestStop();
                        if (decoderType == DecoderType.HWP) {
                            ad = new FfmpegAudioDecoder(this);
                            if (!ad.open()) {
                                Logger.logWarningDefault("initAudioDecoder fail : " + ad.getClass().getSimpleName());
                                ad.requestStop();
                                ad = new MasterClockAudioDecoder(this);
                            }
                        } else {
                            ad = new MasterClockAudioDecoder(this);
                        }
                    }


                    Logger.logWarningDefault("initAudioDecoder : " + ad.getClass().getSimpleName());

                    return Observable.just(ad);
        })
                .subscribeOn(Schedulers.io());
    }

    private Observable<BaseVideoDecoder> createVideoDecoder(){
        // HWP gets VideoDecoder, every other type gets FfmpegVideoDecoder; there is no fallback
        // here, and a failed attach emits null rather than an error.
        Observable<BaseVideoDecoder> ob = Observable.defer(() -> {
            BaseVideoDecoder vd;

            Logger.logDebugDefault("initVideoDecoder");

            if (decoderType == DecoderType.HWP) {
                vd = new VideoDecoder(this);
            } else {
                vd = new FfmpegVideoDecoder(this);
            }

            // attachView reads the renderer on the io thread, so prepare must have set it before
            // surfaceCreated subscribes.
            if (!vd.attachView(renderer.getRenderView())) {
                Logger.logWarningDefault("initVideoDecoder fail : " + vd.getClass().getSimpleName());
                vd.release();
                vd = null;
            }

            return Observable.just(vd);
        }).subscribeOn(Schedulers.io());

        // Only local sources decoded with HWP get a 3000 ms limit. When it expires (or the attach
        // throws), the subscriber in surfaceCreated receives no video decoder (null), as for a
        // failed attach: it stops the audio decoder already opened and switches to FFmpeg.
        if (!hasVideo() && decoderType == DecoderType.HWP) {
            return ob.timeout(3000, TimeUnit.MILLISECONDS).onErrorReturn(e -> null);
        }

        return ob;
    }
    /**
     * Returns 0 when no audio decoder exists, the same value a decoder can report for its first
     * stream.
     */
    public int getAudioTrackIndex() {
        if (audioDecoder != null) {
            return audioDecoder.getStreamIndex();
        }
        return 0;
    }
    public String getSubtitlePath() {
        if (subtitleManager != null) {
            return subtitleManager.getCurrentSubtitlePath();
        }
        return null;
    }

    /**
     * next cycles NORMAL, FULL, FORCE, CROP and back: CROP has index 3, 3 + 1 = 4 reaches
     * values().length (4), so next becomes 0 and fromIndex returns NORMAL.
     */
    public static enum ScaleMode {
        NORMAL(0), FULL(1), FORCE(2), CROP(3);

        int index = 0;
        ScaleMode(int index) {
            this.index = index;
        }

        public ScaleMode next() {
            int next = index + 1;
            if (next >= ScaleMode.values().length) {
                next = 0;
            }

            return fromIndex(next);
        }

        /**
         * Matches n against each constant's index; any index with no match gives NORMAL.
         */
        ScaleMode fromIndex(int n) {
            if (n == NORMAL.index) {
                return NORMAL;
            } else if (n == FULL.index) {
                return FULL;
            } else if (n == FORCE.index) {
                return FORCE;
            } else if (n == CROP.index) {
                return CROP;
            }

            return NORMAL;
        }
    }

    public DisplaySettings getDisplaySettings(){
        return settings;
    }

    public VideoMetadata getPreviousMetadata() {
        return metadataHolder.getPrevious();
    }

    public List<VideoMetadata> getMetadataList() {
        return metadataHolder.getPlaylist();
    }
    public VideoMetadata getNextMetadata(){
        return metadataHolder.getNext();
    }
    /**
     * Stays (0, 0) until setRenderParams reports a size.
     */
    public Pair<Integer, Integer> getVideoSize() {
        return videoSize;
    }
    /**
     * A new empty list when there is no subtitle manager, so callers always get a non-null list.
     */
    public ArrayList<String> getSubtitleList() {
        if (subtitleManager != null) {
            return subtitleManager.subtitleList();
        }
        return new ArrayList<>();
    }
    /**
     * This is also true when there is no controller, since getEffectiveDuration then returns
     * Long.MAX_VALUE.
     */
    public boolean isLiveStream() {
        return getEffectiveDuration() == Long.MAX_VALUE;
    }

    /**
     * Nulled by release; getSubscriptions recreates it on the next use.
     */
    private CompositeSubscription subscriptions = null;
    public RatioListener ratioListener = null;

    /**
     * Bound to the main looper, so decoder switches, the delayed seek in seekAsync and view
     * callbacks all run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean buffering = false;
    /**
     * The play state the user asked for: set by prepare, play and pause, replayed by
     * restorePlayState and passed to VideoPresenter.prepare.
     */
    private boolean playWhenReady = false;
    /**
     * Both decoder fields also serve as monitors: play, seekAsync and releaseInternal call notify
     * on them to wake threads waiting there.
     */
    private BaseDecoder audioDecoder = null;
    private BaseVideoDecoder videoDecoder = null;
    /**
     * Created and used only while decoderType is HW.
     */
    private VideoPresenter hwRenderer = null;

    /**
     * Non-null means initialized: set by prepare, cleared by release.
     */
    private PlaybackView renderer = null;
    private PlaybackController controller = null;
    private PlaylistManager metadataHolder;
    private SubtitleManager subtitleManager = null;

    /**
     * Created by prepare; getElapsed, reset and advanceClockBase need it.
     */
    private PlaybackClock clock;
    private boolean seeking = false;
    /**
     * Where the decoders start after surfaceCreated; set in prepare and reset to 0 by
     * onFirstFrame.
     */
    private long startPosition = 0;

    private Pair<Integer, Integer> videoSize = new Pair<Integer, Integer>(0, 0);
    /**
     * Null until prepare; every change goes through applyDecoderType, which also stores it in
     * Prefs.
     */
    private DecoderType decoderType = null; // decode mode
    /**
     * True when surfaceCreated received a MasterClockAudioDecoder, which plays without real audio.
     */
    private boolean usingFallbackAudio = false;

    /**
     * Follows the current metadata's fromLocal flag (set in setVideoMetadata); switchToHwDecoder
     * refuses to switch while it is false.
     */
    private boolean exoAvailable = true;
    private DisplaySettings settings = new DisplaySettings();

    /**
     * The PlaylistManager must exist first because setVideoMetadata reads and resets it.
     */
    public FxPlayer(VideoMetadata m) {
        metadataHolder = new PlaylistManager(m);
        setVideoMetadata(m);
    }


    /**
     * releaseInternal(false) clears the renderer, so any decoders or subtitle managers still being
     * built see isInitialized false on arrival and are released; pending subscriptions are then
     * cancelled.
     */
    public void release() {
        Logger.logDebugDefault("FxPlayer release()");
        releaseInternal(false);
        if (subscriptions != null) {
            subscriptions.unsubscribe();
            subscriptions = null;
        }
    }

    /**
     * Needs a prepared renderer; the GL view types get onResume before play restarts the decoders.
     */
    public void resume() {
        if (renderer.getRenderView() instanceof FFSurfaceView) {
            ((FFSurfaceView) renderer.getRenderView()).onResume();
        } else if (renderer.getRenderView() instanceof VideoGLSurfaceView) {
            ((VideoGLSurfaceView) renderer.getRenderView()).onResume();
        }

        play();
    }

    public void restorePlaylistOrder() {
        metadataHolder.restoreOrder();
    }

    public void shufflePlaylist() {
        metadataHolder.shuffle();
    }

    @Override
    public void setCurrentPosition(long position) {
        // Ignored until prepare has created a controller.
        if (controller == null) {
            return;
        }

        controller.setPosition(position);
    }

    @Override
    public void setSeekPosition(long position) {
        controller.setSeekTarget(position);
    }

    @Override
    public void setDurationOverride(long duration) {
        if (controller != null) {
            controller.setDurationOverride(duration);
        }
    }

    @Override
    public PlaybackController.PlayerState getState() {
        if (controller != null) {
            return controller.getState();
        }
        return PlaybackController.PlayerState.COMPLETE;
    }

    /**
     * Returns false when not initialized or the item is marked 100 percent played. The duration is
     * the effective duration when positive, else the plain duration.
     */
    public boolean seekAndSync(long seekPts) {
        if (!isInitialized() || getMetadata().realmGet$_playedPercent() == 100) {
            return false;
        }

        long dur = 0;
        if (controller.getEffectiveDuration() > 0) {
            dur = controller.getEffectiveDuration();
        } else {
            dur = controller.getDuration();
        }

        long ls = controller.getLoopStart();
        long le = controller.getLoopEnd();
        if (le > dur) {
            le = dur;
        }
        // Out-of-range targets restart from 0; otherwise keep the target inside the loop range.
        if (seekPts <= dur && seekPts >= 0) {
            // Clamped into the loop only when both ends are non-negative; with dur 100000, loop
            // 10000 to 150000 (cut to 100000), a target of 5000 becomes 10000, while a target of
            // 120000 or -1 already became 0 above.
            if (ls >= 0 && le >= 0) {
                if (seekPts < ls) {
                    seekPts = ls;
                } else if (seekPts > le) {
                    seekPts = le;
                }
            }
        } else {
            seekPts = 0;
        }

        // DecoderType.HW seeks the presenter directly, without the decoder, stop and live-stream
        // checks below.
        if (decoderType == DecoderType.HW) {
            if (hwRenderer == null) {
                return false;
            }
            hwRenderer.seekTo(seekPts);
            if (subtitleManager != null) {
                subtitleManager.seekSubtitle(seekPts);
            }
            return true;
        }

        if (audioDecoder == null || videoDecoder == null) {
            return false;
        }

        // Live streams (no controller, or an effective duration of Long.MAX_VALUE) cannot be
        // seeked, nor can decoders that are stopping.
        if (audioDecoder.isStopRequested() ||
                videoDecoder.isStopRequested() ||
                isLiveStream()) {
            return false;
        }
        // Locks the same monitor as seekAsync and the notify calls, so the state check and the new
        // position are set together.
        synchronized (videoDecoder) {

            if (videoDecoder != null) {
                // A seek already in progress wins: the new target is dropped, yet true is
                // returned.
                if (getState() == PlaybackController.PlayerState.SEEK || getState() == PlaybackController.PlayerState.SYNC || getState() == PlaybackController.PlayerState.SEEK_WAIT) {
                    return true;
                }
                videoDecoder.setPosition(seekPts);
                // Marks the seek as in progress; play returns early while it is set, and
                // restorePlayState resumes the wanted state at the end.
                setSeeking(true);
                // Only a playing video decoder is interrupted; a paused one keeps its position
                // until woken.
                if (getState() == PlaybackController.PlayerState.PLAY) {
                    videoDecoder.interrupt();
                }

                if (subtitleManager != null) {
                    subtitleManager.seekSubtitle(seekPts);
                }
            }

        }

        return true;
    }

    @Override
    public boolean isInitialized() {
        return renderer != null;
    }


    /**
     * Unlike seekAndSync, this does not clamp the target, check initialization or the played
     * percent, and it leaves seeking false.
     */
    public boolean seekAsync(long seekPts) {

        if (decoderType == DecoderType.HW) {
            if (hwRenderer == null) {
                return false;
            }
            hwRenderer.seekTo(seekPts);
            if (subtitleManager != null) {
                subtitleManager.seekSubtitle(seekPts);
            }
            return true;
        }

        if (audioDecoder == null || videoDecoder == null) {
            return false;
        }

        if (audioDecoder.isStopRequested() ||
                videoDecoder.isStopRequested() ||
                isLiveStream()) {
            return false;
        }

        synchronized (videoDecoder) {

            if (getState() == PlaybackController.PlayerState.SEEK || getState() == PlaybackController.PlayerState.SYNC || getState() == PlaybackController.PlayerState.SEEK_WAIT) {
                return true;
            }

            videoDecoder.setPosition(seekPts);
            setSeeking(false);

            // While paused the decoders are woken to move to the new target, and 250 ms later
            // seekAndSync runs with the same target; SEEKING_PAUSE is not among its early-return
            // states, so it goes ahead.
            if (getState() == PlaybackController.PlayerState.PAUSE) {
                setState(PlaybackController.PlayerState.SEEKING_PAUSE);

                if (subtitleManager != null) {
                    subtitleManager.seekSubtitle(seekPts);
                }
                // Java monitors are reentrant, so the nested lock on videoDecoder is allowed;
                // notify needs the monitor held, so each notify sits in a block on its own object.
                synchronized (videoDecoder) {
                    videoDecoder.notify();
                }
                synchronized (audioDecoder) {
                    audioDecoder.notify();
                }

                handler.postDelayed(() -> seekAndSync(seekPts), 250);
            } else if (getState() != PlaybackController.PlayerState.SEEKING && getState() != PlaybackController.PlayerState.SEEKING_PAUSE) {
                setState(PlaybackController.PlayerState.SEEKING);
            }
        }

        return true;
    }

    /**
     * Sets the clock base to now in microseconds (milliseconds × 1000), so getElapsed starts again
     * from about 0; needs prepare.
     */
    @Override
    public void reset() {
        clock.setBase(System.currentTimeMillis() * 1000);
    }

    @Override
    public long getEffectiveDuration() {
        if (controller != null) {
            return controller.getEffectiveDuration();
        }
        return Long.MAX_VALUE;
    }

    @Override
    public DecoderType getDecodeMode() {
        return decoderType;
    }

    @Override
    public boolean switchToFX() {
        Logger.logWarningDefault("switchToFX");
        if (!isInitialized()) {
            return false;
        }

        if (decoderType != DecoderType.HW) {
            return false;
        }

        PlaybackView view = renderer;

        if (renderer != null) {
            // Position and play state are read before posting. releaseInternal pauses the player
            // and drops the controller, after which getCurrentPosition returns Long.MAX_VALUE and the state
            // reads COMPLETE.
            long position = getCurrentPosition();
            boolean playing = getState() == PlaybackController.PlayerState.PLAY;

            // Posting runs the teardown on the main thread after the current message; the new type
            // is applied only when the view accepts the saved position and play state.
            handler.post(() -> {
                releaseInternal(true);
                if (view.onSeekComplete(position, playing)) {
                    applyDecoderType(DecoderType.HWP);
                }
            });
        }

        return true;
    }

    @Override
    public long getStartPosition() {
        return startPosition;
    }

    @Override
    public boolean isVideoDecoderStopped() {
        // The field is read once into a local, so a concurrent release cannot null it between the
        // check and the call.
        BaseVideoDecoder vd = videoDecoder;
        return vd == null || vd.isStopRequested();
    }

    @Override
    public void pause() {
        playWhenReady = false;
        setState(PlaybackController.PlayerState.PAUSE);
        if (decoderType == DecoderType.HW) {
            if (hwRenderer != null) {
                hwRenderer.pause();
            }
        }
    }

    @Override
    public void play() {
        if (getState() == PlaybackController.PlayerState.PLAY) {
            return;
        }
        playWhenReady = true;
        // A seek under way ends in restorePlayState, which plays then: playing now would skip the audio's seek.
        if (isSeeking() || getState() == PlaybackController.PlayerState.SEEK_WAIT
                || getState() == PlaybackController.PlayerState.SEEK) {
            return;
        }
        setState(PlaybackController.PlayerState.PLAY);
        if (decoderType == DecoderType.HW) {
            if (hwRenderer != null) {
                hwRenderer.play();
            }
        } else {
            // Decoder threads waiting on the decoder monitors are woken so they see the PLAY
            // state.
            BaseVideoDecoder vd = videoDecoder;
            if (vd != null) {
                synchronized (vd) {
                    videoDecoder.notify();
                }
            }
            BaseDecoder ad = audioDecoder;
            if (ad != null) {
                synchronized (ad) {
                    audioDecoder.notify();
                }
            }
        }
        if (subtitleManager != null) {
            subtitleManager.wakeDecoder();
        }
    }

    @Override
    public boolean switchToAudio() {
        Logger.logWarningDefault("switchToAudio");
        if (!isInitialized()) {
            return false;
        }
        if (!(audioDecoder instanceof AudioDecoder)) {
            return false;
        }
        handler.post(() -> {
            if (renderer != null) {
                audioDecoder = new FfmpegAudioDecoder(this);
                if (!audioDecoder.open()) {
                    switchToSwDecoder();
                } else {
                    Logger.logDebugDefault("switchToAudio");
                    audioDecoder.start();
                    seekAndSync(getCurrentPosition());
                }
            }
        });
        return true;
    }

    @Override
    public long getPlayPosition() {
        if (controller == null) {
            return 0;
        }
        return controller.getPosition();
    }

    @Override
    public boolean switchToSwDecoder() {
        Logger.logWarningDefault("switchToFFmpeg");
        if (!isInitialized()) {
            return false;
        }

        if (decoderType == DecoderType.SW) {
            return false;
        }

        PlaybackView view = renderer;

        if (view != null) {
            long position = getCurrentPosition();
            boolean playing = getState() == PlaybackController.PlayerState.PLAY;

            handler.post(() -> {
                releaseInternal(true);
                if (view.onSeekComplete(position, playing)) {
                    applyDecoderType(DecoderType.SW);
                }
            });
        }

        return true;
    }

    /**
     * The metadata is compared by reference: only a different object updates exoAvailable from its
     * fromLocal flag, then the holder is reset and a prepared renderer rebinds it.
     */
    private void setVideoMetadata(VideoMetadata m) {
        Logger.logVerboseDefault("setVideoMetadata [" + m + "]");
        VideoMetadata curInfo = metadataHolder.getCurrent();

        if (curInfo != m) {
            setExoAvailable(m.realmGet$_fromLocal());
        }

        metadataHolder.reset(m);
        if (renderer != null) {
            renderer.bindMetadata(m);
        }
    }

    /**
     * The old manager is released at once; the new one is built on an io thread and assigned on
     * the main thread. If release ran in between, the new one is released instead. Build errors
     * are only logged, leaving no new manager.
     */
    public void initSubtitleManager(String externSubPath, ArrayList<String> networkSubPath, String internalSubPath,
                                     boolean external, TitleHost host) {
        Logger.logDebugDefault("initSubtitleManager()");
        if (subtitleManager != null) {
            subtitleManager.release();
        }
        getSubscriptions().add(
                Single.fromCallable(() ->
                        new SubtitleManager(FxPlayer.this, host, getMetadata(), externSubPath, networkSubPath, internalSubPath, external)
                ).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(newSubtitle -> {
                            if (!isInitialized()) {
                                if (newSubtitle != null) {
                                    newSubtitle.release();
                                }
                                return;
                            }
                            subtitleManager = newSubtitle;
                        }, e -> {
                            Logger.logException(e);
                        })
        );
    }

    public void setRenderMode(FFSurfaceView.RenderMode mode){
        if (videoDecoder != null) {
            videoDecoder.setRenderMode(mode);
        }
    }
    /**
     * Same value as getSpeed: 1.0 without a controller.
     */
    public float getPlaybackSpeed() {
        return getSpeed();
    }

    /**
     * No effect without a controller; prepare calls this after creating its controller. The HW
     * presenter is told directly, the other decoder types read the speed from the controller.
     */
    public void setPlaybackSpeed(float speed) {
        if (controller != null) {
            controller.setSpeed(speed);
            if (decoderType == DecoderType.HW) {
                if (hwRenderer != null) {
                    hwRenderer.setPlaybackSpeed(speed);
                }
            }

            if (ratioListener != null) {
                ratioListener.onRatioChanged(getSpeed());
            }
        }
    }

    @Override
    public void onFirstFrame() {
        setStartPosition(0);
        if (renderer != null) {
            handler.post(() -> {
                if (renderer != null) {
                    renderer.onFirstFrame();
                }
            });
        }
    }
    /**
     * The player itself receives the surface events.
     */
    public SurfaceHolder.Callback getSurfaceCallback() {
        return this;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.logWarningDefault("surfaceChanged");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.logWarningDefault("surfaceCreated : decoderType - " + decoderType);
        if (!isInitialized()) {
            Logger.logWarningDefault("view already destroyed.");
            return;
        }

        if (decoderType == DecoderType.HW) {
            // In HW mode a presenter is created only if none exists; it gets the new surface, the
            // wanted play state and the start position.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (hwRenderer == null) {
                        hwRenderer = new VideoPresenter(FxPlayer.this);
                        hwRenderer.prepare(holder.getSurface(), playWhenReady, startPosition);
                    }

                    if (subtitleManager != null) {
                        subtitleManager.wakeDecoder();
                    }
                }
            });
        } else {
            // Video and audio decoders are opened in parallel on io threads, and zip waits for
            // both. If either one fails, the pair is dropped and the error handler below runs; the
            // 3000 ms video timeout gives a null video decoder instead.
            getSubscriptions().add(
                    Observable.zip(createVideoDecoder(), createAudioDecoder(), (video, audio) -> new Pair<>(video, audio))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((pair) -> {
                            BaseVideoDecoder vd = pair.first;
                            BaseDecoder ad = pair.second;
                            // Released while the decoders were being built: the new decoders are
                            // disposed and none are kept.
                            if (!isInitialized()) {
                                if (vd != null) {
                                    vd.release();
                                }
                                if (ad != null) {
                                    ad.requestStop();
                                }
                            } else {
                                usingFallbackAudio = (ad instanceof MasterClockAudioDecoder);
                                // No video decoder: SW falls over to HW, and HWP stops its already
                                // opened audio decoder and falls over to SW.
                                if (vd == null) {
                                    if (decoderType == DecoderType.SW) {
                                        switchToHwDecoder();
                                    } else {
                                        if (ad != null) {
                                            ad.requestStop();
                                        }
                                        switchToSwDecoder();
                                    }
                                } else {
                                    // The decoders are stored, and the seek or play state is set
                                    // before their threads start, so they begin in the right
                                    // state.
                                    videoDecoder = vd;
                                    audioDecoder = ad;
                                    long seekPts = startPosition;
                                    // A positive start position seeks, which clamps it into the
                                    // loop range; 0 just plays.
                                    if (seekPts > 0) {
                                        seekAndSync(seekPts);
                                    } else {
                                        play();
                                    }

                                    vd.start();
                                    ad.start();
                                    if (usingFallbackAudio) {
                                        if (renderer != null) {
                                            renderer.onFallbackAudio();
                                        }
                                    }
                                }
                                Logger.logDebugDefault("decoderType = " + decoderType);
                                CrashLog.setCustomKey("decoderType", decoderType.name());
                            }
                        }, error -> {
                            // An error in either decoder chain falls over like a missing video
                            // decoder: HWP to SW, SW to HW; any other type shows the all-codec
                            // error on the main thread.
                            Logger.logException(error);

                            if (decoderType == DecoderType.HWP) {
                                switchToSwDecoder();
                            } else if (decoderType == DecoderType.SW){
                                switchToHwDecoder();
                            } else {
                                    handler.post(() -> renderer.showError(MyApplication.getInstance().getString(R.string.err_all_codec)));
                            }
                    }));
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.logWarningDefault("surfaceDestroyed");
    }

    @Override
    public long getElapsed() {
        return clock.getElapsed();
    }

    @Override
    public boolean isSeeking() {
        return seeking;
    }

    @Override
    public long getSeekPosition() {
        if (controller != null) {
            return controller.getSeekTarget();
        }
        return 0L;
    }

    @Override
    public boolean hasVideo() {
        return !getMetadata().realmGet$_fromLocal();
    }

    @Override
    public boolean switchToHwDecoder() {
        Logger.logWarningDefault("switchToExo");
        if (!isInitialized()) {
            return false;
        }

        if (decoderType == DecoderType.HW) {
            return false;
        }

        PlaybackView view = renderer;

        if (view != null) {
            if (!isExoAvailable()) {
                handler.post(() -> {
                    releaseInternal(true);
                    view.showError(MyApplication.getInstance().getString(R.string.err_all_codec));
                });
            } else {
                long position = getCurrentPosition();
                boolean playing = getState() == PlaybackController.PlayerState.PLAY;

                handler.post(() -> {
                    releaseInternal(true);
                    if (view.onSeekComplete(position, playing)) {
                        applyDecoderType(DecoderType.HW);
                    }
                });
            }
        }

        return true;
    }

    public boolean isExoAvailable() {
        return exoAvailable;
    }

    /**
     * 0 when no audio decoder exists.
     */
    public int getAudioTrackCount() {
        if (audioDecoder != null) {
            return audioDecoder.getStreamIndexCount();
        }
        return 0;
    }

    @Override
    public void setBufferedPosition(long position) {
        if (controller != null) {
            controller.setBuffered(position);
        }
    }

    @Override
    public void setSeeking(boolean seeking) {
        this.seeking = seeking;
    }

    @Override
    public boolean isBuffering() {
        return buffering;
    }

    @Override
    public int getSampleRate() {
        return controller.getSampleRate();
    }

    @Override
    public void restorePlayState() {
        if (playWhenReady) {
            play();
        } else {
            pause();
        }
    }

    /**
     * The position is scaled by 1000 here, e.g. 5000 becomes 5,000,000; setLoopStart takes a value
     * already scaled by its caller.
     */
    public void setEndPosition(long position) {
        if (controller != null) {
            controller.setLoopEnd(position * 1000L);
        }
    }

    @Override
    public void setDuration(long duration) {
        if (controller != null) {
            controller.setDuration(duration);
        }
    }

    /**
     * Stores the type and persists its name in Prefs.
     */
    private void applyDecoderType(DecoderType type) {
        decoderType = type;
        Prefs.putString(Prefs.decoderType, type.name());
        Logger.logDebugDefault("decoderType = " + type);
    }

    /**
     * Has no null check or scaling; prepare passes startTime × 1000 after creating the controller.
     */
    public void setLoopStart(long position) {
        controller.setLoopStart(position);
    }

    @Override
    public void setSyncOffset(long offset) {
        if (controller == null) {
            return;
        }
        controller.setSyncPosition(offset);
    }

    @Override
    public VideoMetadata getMetadata() {
        return metadataHolder.getCurrent();
    }

    @Override
    public long getDuration() {
        if (controller == null) {
            return -1L;
        }
        return controller.getDuration();
    }

    @Override
    public boolean isSyncPending() {
        return getState() == PlaybackController.PlayerState.SYNC
                && controller.getSeekTarget() - controller.getSyncPosition() > 0L;
    }

    @Override
    public long getCurrentPosition() {
        // Long.MAX_VALUE without a controller; the switch methods read this before releaseInternal
        // drops the controller.
        if (controller == null) {
            return Long.MAX_VALUE;
        }
        return controller.getPosition();
    }

    /**
     * Stops all decoders and the controller; the render view and subtitle manager
     * are kept when switching to another decoder type.
     */
    private void releaseInternal(boolean keepView) {
        // pause runs first, setting PAUSE while the controller still exists; the listener is then
        // detached so the view gets no callbacks from the teardown.
        Logger.logDebugDefault("releaseInternal : " + keepView);
        pause();
        if (controller != null) {
            controller.setListener(null);
        }
        if (!keepView) {
            renderer = null;
            if (subtitleManager != null) {
                subtitleManager.release();
            }
            subtitleManager = null;
        }
        if (hwRenderer != null) {
            hwRenderer.release();
            hwRenderer = null;
        }
        if (videoDecoder != null) {
            // After release or requestStop, notify wakes a decoder thread waiting on its monitor
            // so it can see the stop and end.
            videoDecoder.release();
            synchronized (videoDecoder) {
                videoDecoder.notify();
            }
            videoDecoder = null;
        }
        if (audioDecoder != null) {
            audioDecoder.requestStop();
            synchronized (audioDecoder) {
                audioDecoder.notify();
            }
            audioDecoder = null;
        }
        // The controller is released last, after the decoders that update it are stopped.
        if (controller != null) {
            controller.release();
            controller = null;
        }
    }

    public void setSubtitleTrack(int index) {
        if (subtitleManager == null) {
            return;
        }
        // An explicit selection clears the metadata's default subtitle path.
        subtitleManager.selectSubtitle(index);
        getMetadata().defaultSubPath = null;
    }

    public void selectAudioTrack(int index) {
        if (audioDecoder != null) {
            audioDecoder.selectStream(index);
        }
    }

    private void setStartPosition(long position) {
        startPosition = position;
    }

    @Override
    public void setExoAvailable(boolean available) {
        exoAvailable = available;
    }

    @Override
    public float getSpeed() {
        if (controller != null) {
            return controller.getSpeed();
        }
        return 1.0F;
    }

    @Override
    public boolean isUsingFallbackAudio() {
        return usingFallbackAudio;
    }

    public void prepare(VideoMetadata metadata, PlaybackView view, boolean playWhenReady, long position,
                        float speed, DecoderType type, long startTime, long endTime) {
        // Any earlier controller is released; the new one posts on the main handler.
        if (controller != null) {
            controller.release();
        }
        controller = new PlaybackController(handler);
        // playWhenReady and the renderer are set before setPlaybackSpeed and setVideoMetadata,
        // which use the controller and bind the renderer.
        this.playWhenReady = playWhenReady;
        renderer = view;
        setPlaybackSpeed(speed);
        setVideoMetadata(metadata);
        setLoopStart(startTime * 1000L);
        setEndPosition(endTime);
        // If startTime is at or past the controller's effective duration (or its plain duration
        // when the effective one is not positive), position is used; otherwise the loop start
        // scaled by 1000.
        if (startTime >= (controller.getEffectiveDuration() > 0L ? controller.getEffectiveDuration() : controller.getDuration())) {
            setStartPosition(position);
        } else {
            setStartPosition(startTime * 1000L);
        }
        clock = new PlaybackClock();
        // devType is always DEVAUTO here, so the DEVSW test never holds: with no type passed and
        // none chosen before, non-local sources get SW and local ones HWP.
        SettingConst.DevDecoderType devType = SettingConst.DevDecoderType.DEVAUTO;
        if (type != null) {
            applyDecoderType(type);
        } else if (decoderType == null) {
            applyDecoderType(devType == SettingConst.DevDecoderType.DEVSW || !metadata.realmGet$_fromLocal() ? DecoderType.SW : DecoderType.HWP);
        }
        // Set last, so the renderer hears from the controller only once setup is done.
        controller.setListener(renderer);
        Logger.logDebugDefault("prepare - " + type + "/" + decoderType);
    }

    @Override
    public void setBuffering(boolean buffering) {
        this.buffering = buffering;
    }

    @Override
    public void setSampleRate(int sampleRate) {
        if (controller != null) {
            controller.setSampleRate(sampleRate);
        }
    }

    @Override
    public void setFrameRate(double rate) {
        if (controller != null) {
            // The frame rate is recorded for crash reports only when a controller exists.
            CrashLog.setCustomKey("frameRate", String.valueOf(rate));
            controller.setRate(rate);
        }
    }

    @Override
    public void setState(PlaybackController.PlayerState state) {
        if (controller != null) {
            controller.setState(state);
        }
    }

    @Override
    public void setRenderParams(int width, int height, int rotation, boolean flip) {
        // The size is stored even with no renderer to notify.
        videoSize = new Pair<>(width, height);
        if (renderer != null) {
            renderer.onRenderSizeChanged(width, height, rotation, flip);
        }
    }

    @Override
    public void advanceClockBase(long elapsed) {
        // Moving the base forward shortens the elapsed time by the same amount. If elapsed is
        // 5,000,000, then advanceClockBase(2,000,000) leaves 3,000,000. The clock exists only after prepare.
        clock.setBase(clock.base + elapsed);
    }

    /**
     * Measures microseconds (milliseconds × 1000) since its base. With base still 0, getElapsed
     * returns time since the epoch, so reset must run first to measure from a start point.
     */
    private class PlaybackClock {
        private long base = 0;
        private void setBase(long b) {
            base = b;
        }
        private long getElapsed() {
            return System.currentTimeMillis() * 1000 - base;
        }
    }
}
