/*
 * A settings Preference whose row comes from the static selector SettingsActivity.OtherAppsMG3,
 * read when the view is created: 0 inflates otherapps10 and 1 inflates otherapps14.
 */
package com.quadalin.lwp;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.quadalin.to3d.R;

public class OtherAppsMG3 extends Preference {
  private final String TAG = getClass().getName();

  public OtherAppsMG3(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public OtherAppsMG3(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Inflation does not attach the row to the parent. A thrown exception is logged and gives a null
   * result.
   */
  @Override
  protected View onCreateView(ViewGroup parent) {

    RelativeLayout layout = null;
    try {
      LayoutInflater mInflater =
         (LayoutInflater)getContext().getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
 // Values other than 0 and 1 fall through every case, so no layout is inflated and null comes
 // back.
 switch ( SettingsActivity.OtherAppsMG3) {
      case 0: 
        layout = (RelativeLayout)mInflater.inflate(R.layout.otherapps10, parent, false);
        break;
      case 1:
        layout = (RelativeLayout)mInflater.inflate(R.layout.otherapps14, parent, false);
        break;
      }
    } catch(Exception e) {
      Log.e(TAG, "Error creating ads preference", e);
    }
    return layout;
  }

  @Override
  public void onBindView(View view) {
    super.onBindView(view);
    updateView(view);
  }

  /**
   * Empty hook called after every bind.
   */
  protected void updateView(View view) {
  }

}
