/*
 * Vertical panel with three tabs (video, audio and subtitle), each of which swaps in its own
 * settings fragment. init inflates the layout, binds and titles the tabs, and selects the first
 * one. A tab click maps the view id to an index. selectTab then marks that tab and replaces the
 * content of the host activity's fragment container.
 */
package tv.renlera.fxconverter.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.ArrayList;
import java.util.List;

import tv.renlera.fxconverter.R;
import tv.renlera.fxconverter.fragment.quicksetting.AudioQuickSettingFragment;
import tv.renlera.fxconverter.fragment.quicksetting.SubtitleQuickSettingFragment;
import tv.renlera.fxconverter.fragment.quicksetting.VideoQuickSettingFragment;

public class QuickSettingView extends LinearLayout {

    @BindView(R.id.tab_video)
    QuickSettingTabView vTabVideo;
    @BindView(R.id.tab_audio)
    QuickSettingTabView vTabAudio;
    @BindView(R.id.tab_substitle)
    QuickSettingTabView vTabSubstitle;

    /**
     * The order of this list fixes the index used by selectTab: 0 video, 1 audio, 2 subtitle.
     */
    private List<QuickSettingTabView> tabs = new ArrayList<>();


    public QuickSettingView(Context context) {
        super(context);
        init();
    }

    public QuickSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public QuickSettingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    private void init() {
        setOrientation(VERTICAL);
        inflate(getContext(), R.layout.layout_quick_setting, this);
        // Binding must follow inflation because the tab fields are found among the inflated
        // children.
        ButterKnife.bind(this);
        vTabVideo.setTitle(R.string.video);
        vTabAudio.setTitle(R.string.audio);
        vTabSubstitle.setTitle(R.string.substitle);
        tabs.add(vTabVideo);
        tabs.add(vTabAudio);
        tabs.add(vTabSubstitle);

        // Selecting here means the video fragment is committed as soon as the view is built.
        selectTab(0);

        // Being clickable keeps taps on the panel's empty areas from reaching views behind it.
        setClickable(true);
    }

    @OnClick({R.id.tab_video, R.id.tab_audio, R.id.tab_substitle})
    public void onTabClick(View v) {
        if (v.getId() == R.id.tab_video) {
            selectTab(0);
        } else if (v.getId() == R.id.tab_audio) {
            selectTab(1);
        } else if (v.getId() == R.id.tab_substitle) {
            selectTab(2);
        }
    }


    private void selectTab(int tab) {

        for (QuickSettingTabView tv : tabs) {
            tv.setSelected(false);
        }
        // All tabs are cleared before one is marked, so exactly one shows as selected; an index
        // above 2 throws from get.
        tabs.get(tab).setSelected(true);

        Fragment fragment;
        // Any index other than 0 or 1 picks the subtitle fragment, and a new fragment is built on
        // every call, even for the tab already shown.
        if (tab == 0) {
            fragment = new VideoQuickSettingFragment();
        } else if (tab == 1) {
            fragment = new AudioQuickSettingFragment();
        } else {
            fragment = new SubtitleQuickSettingFragment();
        }
        // The context must be an AppCompatActivity whose layout holds the R.id.fragment container.
        AppCompatActivity activity = (AppCompatActivity) getContext();
        // The fragment is tagged with its simple class name, and commitAllowingStateLoss lets the
        // replacement go through even after the activity has saved its state.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment, fragment, fragment.getClass().getSimpleName()).commitAllowingStateLoss();
    }

}
