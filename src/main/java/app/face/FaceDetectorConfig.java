/*
 * Holds a high-accuracy flag and a zzka value, and zza turns them into a zznc. A zzkc builder gets
 * TYPE_THICK when highAccuracy is true and TYPE_THIN otherwise, plus a zzkr result built around
 * config, and zznc.zzd wraps that builder. Each call creates fresh builders.
 */
package app.face;

import com.google.android.gms.internal.mlkit_vision_face.zzjz;
import com.google.android.gms.internal.mlkit_vision_face.zzka;
import com.google.android.gms.internal.mlkit_vision_face.zzkc;
import com.google.android.gms.internal.mlkit_vision_face.zzkr;
import com.google.android.gms.internal.mlkit_vision_face.zzmx;
import com.google.android.gms.internal.mlkit_vision_face.zznc;

public final class FaceDetectorConfig implements zzmx {
  public final boolean highAccuracy;
  public final zzka config;

  public FaceDetectorConfig(boolean highAccuracy, zzka config) {
    this.highAccuracy = highAccuracy;
    this.config = config;
  }

  @Override
  public final zznc zza() {
    boolean highAccuracy = this.highAccuracy;
    zzka config = this.config;

    zzkc eventBuilder = new zzkc();
    eventBuilder.zze(highAccuracy ? zzjz.TYPE_THICK : zzjz.TYPE_THIN);
    zzkr optionsBuilder = new zzkr();
    optionsBuilder.zzb(config);
    eventBuilder.zzh(optionsBuilder.zzc());
    return zznc.zzd(eventBuilder);
  }
}
