/*
 * Checks two views on a bare Activity under Robolectric. ColumnGridLayoutManager should pick its
 * column count from the screen shape that @Config sets. CustomCheckboxPreference should let a long
 * title wrap and still show its checked state.
 */
package com.dalberex.baraa7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ScreenPartsTest {

  private final Activity activity = Robolectric.setupActivity(Activity.class);
  private final RecyclerView grid = new RecyclerView(activity);

  /**
   * Each grid starts with three columns. Idling the main looper runs the pending layout, so the
   * span count reflects the measured width.
   */
  private ColumnGridLayoutManager showGrid() {
    ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
    grid.setLayoutManager(manager);
    activity.setContentView(grid);
    shadowOf(Looper.getMainLooper()).idle();
    return manager;
  }

  @Test @Config(qualifiers = "w800dp-h480dp-land")
  public void aWideGridInLandscapeGetsMoreColumns() {
    // Columns of 480 / 3 = 160 wide: 800 / 5 = 160 fits best.
    ColumnGridLayoutManager manager = showGrid();
    assertEquals(5, manager.getSpanCount());

    // Shown again, as after a screen change, it starts from the same three columns.
    activity.setContentView(new View(activity));
    activity.setContentView(grid);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(5, manager.getSpanCount());
  }

  @Test @Config(qualifiers = "w480dp-h800dp-port")
  public void inPortraitTheGridKeepsItsColumns() {
    // With the same three-column start on a 480 dp wide portrait screen, the test expects the
    // count to stay at three.
    assertEquals(3, showGrid().spanCount);
  }

  @Test public void aLongCheckedTitleIsShownWhole() {
    CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
    preference.setTitle("Download new episodes of every followed programme over mobile data too");
    preference.setChecked(true);

    // A null convertView makes the preference build a fresh row inside the given ListView parent.
    View row = preference.getView(null, new ListView(activity));
    TextView title = row.findViewById(android.R.id.title);
    // This only asserts that the title is not held to a single line.
    assertNotEquals(1, title.getMaxLines());
    assertTrue(((CheckBox) row.findViewById(android.R.id.checkbox)).isChecked());
  }
}
