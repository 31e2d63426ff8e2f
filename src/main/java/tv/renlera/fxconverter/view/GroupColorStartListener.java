/*
 * Animation listener that, when its animation starts, hides every swatch in the subtitle view's
 * color group except the last and paints that last one with the currently selected color.
 */
package tv.renlera.fxconverter.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class GroupColorStartListener extends AnimatorListenerAdapter {

  final EditableSubtitleView subtitleView;

  GroupColorStartListener(EditableSubtitleView view) {
    this.subtitleView = view;
  }

  @Override
  public void onAnimationStart(Animator animation) {
    int count = subtitleView.groupColor.getChildCount();
    // Starts at count - 2 to skip the last child; with five children, indexes 3 down to 0 get
    // alpha 0. Each of these children must be a CircleImageView for the cast.
    for (int i=count - 2;  i >= 0; i--) {
      ((CircleImageView)subtitleView.groupColor.getChildAt(i)).setAlpha(0);
    }
    subtitleView.groupColor.getChildAt(count-1).setBackgroundColor(subtitleView.selectedColor);
  }
}
