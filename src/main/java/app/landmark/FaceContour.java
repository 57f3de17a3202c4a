package app.landmark;

import com.google.android.gms.common.internal.Objects;

import java.util.List;

/**
 * A contour of a face, made up of a number of points that are localized on the face.
 */
public class FaceContour {
    private final int type;

    /**
     * Stored as passed in; the constructor does not copy the list.
     */
    private final List points;

    @Override
    public String toString() {
        Objects.ToStringHelper helper = Objects.toStringHelper(this);
        helper.add("type", type);
        helper.add("points", points.toArray());
        return helper.toString();
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show up in this contour.
     */
    public FaceContour(int type, List points) {
        this.type = type;
        this.points = points;
    }
}
