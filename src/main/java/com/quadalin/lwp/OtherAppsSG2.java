/*
 * A settings Preference that picks one of six row layouts from the static selector
 * SettingsActivity.OtherAppsSG2 when its view is created. The values 0 to 5 map in turn to
 * otherapps12, otherapps4, otherapps6, otherapps10, otherapps14 and otherapps20.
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

import java.util.Random;

public class OtherAppsSG2 extends Preference {
  public static Random random = new Random();
  public static int rAds = 0;
  private final String TAG = getClass().getName();

  public OtherAppsSG2(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public OtherAppsSG2(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Inflates without attaching to the parent; if inflation throws, the exception is logged and
   * null is returned.
   */
  @Override
  protected View onCreateView(ViewGroup parent) {
    RelativeLayout layout = null;
    try {
      LayoutInflater mInflater =
         (LayoutInflater)getContext().getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
      
 // For example, a selector of 3 inflates otherapps10. A value below 0 or above 5 matches no case,
 // so layout stays null and null is returned.
 switch ( SettingsActivity.OtherAppsSG2) {
      case 0: 
        layout = (RelativeLayout)mInflater.inflate(R.layout.otherapps12, parent, false);
        break;
      case 1:
        layout = (RelativeLayout)mInflater.inflate(R.layout.otherapps4, parent, false);
        break;
      case 2:
        layout = (RelativeLayout)mInflater.inflate(R.layout.otherapps6, parent, false);
        break;
      case 3:
        layout = (RelativeLayout)mInflater.inflate(R.layout.otherapps10, parent, false);
        break;
      case 4:
        layout = (RelativeLayout)mInflater.inflate(R.layout.otherapps14, parent, false);
        break;
      case 5:
        layout = (RelativeLayout)mInflater.inflate(R.layout.otherapps20, parent, false);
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
   * Empty hook run after every bind; a subclass can override it to work on the inflated row.
   */
  protected void updateView(View view) {
  }

}
