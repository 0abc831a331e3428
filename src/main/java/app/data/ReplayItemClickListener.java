/*
 * List click handler for ActivityReplay that turns a tapped row into the current selected choice
 * and shows that choice in selectedOptionView.
 */
package app.data;

import android.view.View;
import android.widget.AdapterView;

import dev.NewTouch.NTYC.ActivityReplay;

public class ReplayItemClickListener implements AdapterView.OnItemClickListener {

    public final ActivityReplay activity;

    public ReplayItemClickListener(ActivityReplay activity) {
        this.activity = activity;
    }

    /**
     * The row position is used directly as an index into choiceOptions, so the list's rows must
     * follow that list's order.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped option becomes the choice the send button posts.
        activity.selectedChoice = activity.choiceOptions.get(position);
        activity.selectedOptionView.setText(activity.selectedChoice);
        activity.selectedOptionView.setVisibility(View.VISIBLE);
    }
}
