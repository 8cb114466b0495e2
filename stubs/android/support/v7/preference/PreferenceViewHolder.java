/*
 * Stand-in for the support library's PreferenceViewHolder (android.support.v7.preference), which
 * no registry serves: it finds the views of one preference row.
 */
package android.support.v7.preference;

import android.view.View;

public class PreferenceViewHolder {
  private final View itemView;

  PreferenceViewHolder(View itemView) {
    this.itemView = itemView;
  }

  public View findViewById(int id) {
    return itemView.findViewById(id);
  }
}
