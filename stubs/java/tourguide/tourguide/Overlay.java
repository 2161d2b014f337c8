// Stand-in for the TourGuide library's Overlay (not served): the dimmed layer's colour, shape of the hole and clicks.
package tourguide.tourguide;

import android.view.View;

public class Overlay {

    public enum Style { RECTANGLE, CIRCLE }

    int backgroundColor = 0xAA000000;
    boolean disableClick;
    Style style = Style.CIRCLE;
    View.OnClickListener onClickListener;

    public Overlay setBackgroundColor(int color) {
        backgroundColor = color;
        return this;
    }

    public Overlay disableClick(boolean disable) {
        disableClick = disable;
        return this;
    }

    public Overlay setStyle(Style style) {
        this.style = style;
        return this;
    }

    public Overlay setOnClickListener(View.OnClickListener listener) {
        onClickListener = listener;
        return this;
    }
}
