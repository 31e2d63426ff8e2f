/*
 * Tab header for the quick settings panel. It inflates its own layout, binds the title and two
 * divider views, and restyles them when its selected state is set. The owning panel sets the title
 * from a string resource and calls setSelected to mark the active tab.
 */
package tv.renlera.fxconverter.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import tv.renlera.fxconverter.R;

public class QuickSettingTabView extends RelativeLayout {

  @BindView(R.id.title)
  TextView vTitle;
  @BindView(R.id.select_divider)
  View vSelectDivider;
  @BindView(R.id.select_divider2)
  View vSelectDivider2;

  public QuickSettingTabView(Context context) {
    super(context);
    init();
  }

  public QuickSettingTabView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public QuickSettingTabView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    // Passing this as the root adds the layout's views as children, which the bind on the next
    // line then looks up.
    inflate(getContext(), R.layout.layout_quick_setting_tab, this);
    ButterKnife.bind(this);
  }

  @Override
  public void setSelected(boolean selected) {
    // Selection is shown only through these views; this override does not pass the state on to the
    // parent class.
    if (selected) {
      vSelectDivider.setVisibility(View.VISIBLE);
      vSelectDivider2.setVisibility(View.VISIBLE);
      vTitle.setBackgroundColor(getResources().getColor(R.color.bg_quick_setting_tab_selected));
      vTitle.setTextColor(getResources().getColor(R.color.quick_setting_title_selected));
    } else {
      // INVISIBLE rather than GONE keeps the dividers' space, so the tab does not change size when
      // the selection moves.
      vSelectDivider.setVisibility(View.INVISIBLE);
      vSelectDivider2.setVisibility(View.INVISIBLE);
      vTitle.setBackgroundColor(getResources().getColor(R.color.bg_quick_setting_tab_normal));
      vTitle.setTextColor(getResources().getColor(R.color.quick_setting_title_normal));
    }
  }

  public void setTitle(int title) {
    vTitle.setText(title);
  }
}
