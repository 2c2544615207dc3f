// Stand-in for kankan.wheel.widget.adapters.WheelViewAdapter (android-wheel): the items a wheel shows.
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {

    int getItemsCount();

    /** The view of item index, or null when there is no such item. */
    View getItem(int index, View convertView, ViewGroup parent);
}
