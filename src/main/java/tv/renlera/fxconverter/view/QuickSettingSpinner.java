/*
 * Spinner whose entries come from a string-array resource named in its XML attributes. Every
 * constructor reads that resource id and fills the spinner with an ArrayAdapter built from it.
 */
package tv.renlera.fxconverter.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import tv.renlera.fxconverter.R;

public class QuickSettingSpinner extends Spinner {

  public QuickSettingSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
    super(context, attrs, defStyleAttr, mode);
    initFromAttributes(attrs);

  }

  public QuickSettingSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initFromAttributes(attrs);
  }

  public QuickSettingSpinner(Context context, AttributeSet attrs) {
    super(context, attrs);
    initFromAttributes(attrs);

  }

  public QuickSettingSpinner(
      Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int mode) {
    super(context, attrs, defStyleAttr, defStyleRes, mode);
    initFromAttributes(attrs);

  }

  private void initFromAttributes(AttributeSet attr) {
    TypedArray typedArray =
        getContext().obtainStyledAttributes(attr, R.styleable.QuickSettingSpinner);
    // Index 0 is the first attribute of the QuickSettingSpinner styleable; when the attribute is
    // absent the id falls back to 0.
    int arrayId = typedArray.getResourceId(0, 0);
    // Recycled right after the read, since only the id is needed from here on.
    typedArray.recycle();

    ArrayAdapter<CharSequence> adapter =
        ArrayAdapter.createFromResource(getContext(), arrayId, R.layout.layout_spinner);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    this.setAdapter(adapter);
  }
}
