package app.landmark;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.gms.tasks.Task;

import java.io.Closeable;
import java.util.List;

import com.google.mlkit.vision.common.InputImage;

/**
 * A face detector to detect the location of faces in an image.
 */
public interface FaceDetector extends Closeable, LifecycleObserver {

  /**
   * Detects faces in the given image.
   *
   * @param image The input image object.
   */
  Task<List<Face>> process(InputImage image);

  /**
   * Closes the detector; also invoked when the observed lifecycle is destroyed.
   */
  @Override
  @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
  void close();
}
