/*
 * Shows the settings groups from a string array resource as a list. Tapping the iap group starts
 * IapAdActivity, and any other group pushes a SettingDetailFragment for it onto the child back
 * stack. Selection, deletion, thumbnail and ad callbacks from TitledScreen do nothing here, and
 * isLoading is always false.
 */
package tv.renlera.fxconverter.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import tv.renlera.fxconverter.R;
import tv.renlera.fxconverter.activity.IapAdActivity;
import tv.renlera.fxconverter.adapter.setting.SettingAdapter;
import tv.renlera.fxconverter.ad.TitledScreen;
import tv.renlera.fxconverter.fragment.child.SettingDetailFragment;
import tv.renlera.fxconverter.manager.SafeLinearLayoutManager;

public class SettingFragment extends Fragment implements TitledScreen {

  @BindView(R.id.rv_list) RecyclerView rvList;

  public static SettingFragment newInstance() {
    return new SettingFragment();
  }

  public void openSetting(String group) {
    // The key is compared case-insensitively with the iap group string, and that group never
    // reaches SettingDetailFragment.
    if (group.equalsIgnoreCase(getContext().getString(R.string.setting_group_iap))) {
      IapAdActivity.start(getContext());
      return;
    }
    SettingDetailFragment detail = SettingDetailFragment.newInstance(group);
    // commitAllowingStateLoss lets the push go through even after state has been saved, in which
    // case the transaction can be lost on restore.
    getChildFragmentManager().beginTransaction().addToBackStack("setting").add(R.id.detail, detail).commitAllowingStateLoss();
  }

  @Override public void selectAll(boolean selected) {

  }

  @Override public boolean isLoading() {
    return false;
  }

  @Override public String getTitle() {
    return getString(R.string.tab_setting);
  }

  @Override public void refreshThumbSetting() {

  }

  @Override public void refreshAds() {

  }

  @Override public void deleteSelected() {

  }

  @Override @Nullable public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    setHasOptionsMenu(false);
    return inflater.inflate(R.layout.fragment_setting, container, false);
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    ButterKnife.bind(this, view);
    // The click handler passes only the key on to openSetting; the row view and title are ignored.
    rvList.setAdapter(new SettingAdapter(getResources().getStringArray(R.array.setting), (itemView, title, key) -> openSetting(key)));
    rvList.setLayoutManager(new SafeLinearLayoutManager(getActivity()));
    rvList.setItemAnimator(null);
  }
}
