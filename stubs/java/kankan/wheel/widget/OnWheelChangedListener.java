// Stand-in for the kankan wheel widget (not served here): the listener a WheelView calls when its
// current item changes.
package kankan.wheel.widget;

public interface OnWheelChangedListener {

    void onChanged(WheelView wheel, int oldValue, int newValue);
}
