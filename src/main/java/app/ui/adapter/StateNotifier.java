package app.ui.adapter;

/**
 * Observable boolean with one listener: setEnabled stores the value, then calls the listener even
 * when the value is unchanged.
 */
public class StateNotifier {

    public boolean enabled = true;
    public StateListener listener;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (listener != null) listener.onStateChanged();
    }

    public interface StateListener {
        void onStateChanged();
    }

}
