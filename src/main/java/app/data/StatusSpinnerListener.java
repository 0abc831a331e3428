/*
 * Selection listener for SentStatus. Every new selection calls applyFilters, and this object keeps
 * no state of its own.
 */
package app.data;

import android.view.View;
import android.widget.AdapterView;

import dev.NewTouch.NTYC.SentStatus;

public class StatusSpinnerListener implements AdapterView.OnItemSelectedListener {

    public final SentStatus sentStatus;

    public StatusSpinnerListener(SentStatus activity) {
        sentStatus = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Both spinners re-run the same query from their current positions.
        sentStatus.applyFilters();
    }

    /**
     * A cleared selection leaves the current filters as they are.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
