/*
 * Component factory that returns a new d_2 built from the result of calling a(i_2.class) on the
 * given container. One shared instance is exposed, and the constructor is private.
 */
package app.face;

import com.google.mlkit.common.sdkinternal.i_2;
import com.google.mlkit.vision.face.internal.d_2;

import p7.ComponentContainer;
import p7.ComponentFactory;

public final class FaceDetectorComponentFactory implements ComponentFactory {
  public static final FaceDetectorComponentFactory instance = new FaceDetectorComponentFactory();

  @Override
  public final Object create(ComponentContainer componentContainer) {
    return new d_2(componentContainer.a(i_2.class));
  }

  private FaceDetectorComponentFactory() {}
}
