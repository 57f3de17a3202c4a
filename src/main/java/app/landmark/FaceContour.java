package app.landmark;

import com.google.android.gms.internal.mlkit_vision_face.zzv;
import com.google.android.gms.internal.mlkit_vision_face.zzw;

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
        zzv helper = zzw.zza("FaceContour");
        helper.zzb("type", type);
        helper.zzc("points", points.toArray());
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
