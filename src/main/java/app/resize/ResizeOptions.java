/*
 * Image-labelling options whose builder calls the base class's confidence threshold "scale" and
 * sets it to 0.5 by default; DEFAULT is one shared instance built that way.
 */
package app.resize;

import com.google.mlkit.vision.label.ImageLabelerOptionsBase;

public class ResizeOptions extends ImageLabelerOptionsBase {

    public static class ResizeBuilder extends Builder<ResizeBuilder> {

        public ResizeBuilder() {
            setScale(0.5f);
        }

        public ResizeBuilder setScale(float scale) {
            // The value goes to setConfidenceThreshold unchanged.
            return super.setConfidenceThreshold(scale);
        }

        public ResizeOptions build() {
            return new ResizeOptions(this);
        }
    }

    public static final ResizeOptions DEFAULT = new ResizeBuilder().build();

    private ResizeOptions(ResizeBuilder builder) {
        super(builder);
    }

}
