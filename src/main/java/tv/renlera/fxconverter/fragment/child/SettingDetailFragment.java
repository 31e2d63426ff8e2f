/*
 * Shows one settings page as a list. newInstance stores a title argument and onCreate reads it
 * back. onViewCreated binds the RecyclerView and fills it with a SettingListAdapter built from
 * that title. Apart from getTitle and isLoading, the TitledScreen callbacks do nothing here.
 */
package tv.renlera.fxconverter.fragment.child;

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
import tv.renlera.fxconverter.ad.LoadingHost;
import tv.renlera.fxconverter.ad.TitledScreen;
import tv.renlera.fxconverter.adapter.setting.SettingListAdapter;
import tv.renlera.fxconverter.manager.SafeLinearLayoutManager;

public class SettingDetailFragment extends Fragment implements TitledScreen {
   @BindView(R.id.rv_list) RecyclerView rvList;

   private String title;

   public static SettingDetailFragment newInstance(String title) {
      SettingDetailFragment fragment = new SettingDetailFragment();
      Bundle bundle = new Bundle();
      bundle.putString("title", title);
      fragment.setArguments(bundle);
      return fragment;
   }

   @Override
   public String getTitle() {
      return title;
   }

   @Override
   public void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // getArguments is used without a null check, so the fragment has to be created through
      // newInstance.
      title = getArguments().getString("title");
   }

   @Nullable
   @Override
   public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_setting_detail, container, false);
   }

   @Override
   public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);

      // Binding must happen before rvList is configured below.
      ButterKnife.bind(this, view);

      // Shows the title of the screen on view as soon as the view exists, but only if the host is a
      // LoadingHost.
      if (getActivity() instanceof LoadingHost) {
         ((LoadingHost) getActivity()).showTitle();
      }

      rvList.setLayoutManager(new SafeLinearLayoutManager(getActivity()));
      rvList.setItemAnimator(null);
      // The adapter receives the same title that getTitle reports, which decides which settings it
      // lists.
      rvList.setAdapter(new SettingListAdapter(getActivity(), title));
   }

   /**
    * Empty implementations that satisfy TitledScreen.
    */
   @Override
   public void selectAll(boolean selected) {
   }

   @Override
   public void refreshThumbSetting() {
   }

   @Override
   public void refreshAds() {
   }

   @Override
   public boolean isLoading() {
      // Always returns true, as FileFragment does.
      return true;
   }

   @Override
   public void deleteSelected() {
   }

}
