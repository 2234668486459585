/*
 * A settings Preference whose row is the installlwp layout, inflated in place of the default
 * preference view.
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

public class InstallLWP extends Preference {
  public static Random random = new Random();
  public static int rAds = 0;
  /**
   * Built from the runtime class, so a subclass logs under its own name.
   */
  private final String TAG = getClass().getName();

  public InstallLWP(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public InstallLWP(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Inflates without attaching to the parent, because the preference list adds the row itself; any
   * exception is logged and null is returned.
   */
  @Override
  protected View onCreateView(ViewGroup parent) {
    RelativeLayout layout = null;
    try {
      LayoutInflater mInflater =
         (LayoutInflater)getContext().getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
      
      layout = (RelativeLayout)mInflater.inflate(R.layout.installlwp, parent, false);
      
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
   * Empty hook run after each bind; being protected, a subclass can override it to work on the
   * bound row.
   */
  protected void updateView(View view) {
  }

}
