// Stand-in for the TourGuide library's Pointer (not served): the mark TourGuide puts on the target's centre.
package tourguide.tourguide;

public class Pointer {
    int color = 0xFFFFFFFF;

    public Pointer setColor(int color) {
        this.color = color;
        return this;
    }
}
