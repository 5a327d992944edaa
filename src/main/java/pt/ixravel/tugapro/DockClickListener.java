/*
 * Click handler that holds a HomeActivity, an action string and a mode. The mode only selects a
 * switch branch, and every branch passes the stored action to onDockAction.
 */
package pt.ixravel.tugapro;

import android.view.View;

final class DockClickListener implements View.OnClickListener {
  final HomeActivity activity;
  final String action;
  public final int mode;
  public DockClickListener(HomeActivity a, String s, int m) {
    this.mode = m; this.activity = a; this.action = s;
  }
  @Override
  public final void onClick(View v) {
    switch (mode) {
      case 0: activity.onDockAction(action); break;
      case 1: activity.onDockAction(action); break;
      case 2: activity.onDockAction(action); break;
      default: activity.onDockAction(action); break;
    }
  }
}
