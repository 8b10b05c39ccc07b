package com.google.mlkit.vision.digitalink.recognition.downloading;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.mlkit_vision_digital_ink.zzalu;
import com.google.android.gms.internal.mlkit_vision_digital_ink.zzamg;
import com.google.android.gms.internal.mlkit_vision_digital_ink.zzbi;
import com.google.android.gms.internal.mlkit_vision_digital_ink.zzbk;
import com.google.android.gms.internal.mlkit_vision_digital_ink.zzbm;
import com.google.android.gms.internal.mlkit_vision_digital_ink.zzbo;
import com.google.android.gms.internal.mlkit_vision_digital_ink.zzbuq;
import com.google.android.gms.internal.mlkit_vision_digital_ink.zzbur;
import com.google.android.gms.internal.mlkit_vision_digital_ink.zzcdq;
import com.google.android.gms.internal.mlkit_vision_digital_ink.zzcdr;
import com.google.android.gms.internal.mlkit_vision_digital_ink.zzcds;
import com.google.android.gms.internal.mlkit_vision_digital_ink.zzcdt;
import com.google.android.gms.internal.mlkit_vision_digital_ink.zzcdu;
import com.google.android.gms.internal.mlkit_vision_digital_ink.zzcdv;
import com.google.android.gms.internal.mlkit_vision_digital_ink.zzq;
import com.google.android.gms.internal.mlkit_vision_digital_ink.zzs;
import com.google.mlkit.vision.digitalink.common.downloading.DigitalInkManifestParser;
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognitionModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class DigitalInkRecognitionFileDependencyManager implements zzbuq {
    private final Context zzc;
    Map zza;
    final Map zzb;
    private final DigitalInkManifestParser zzd;

    DigitalInkRecognitionFileDependencyManager(Context context) {
        zza = new HashMap();
        zzb = new HashMap();
        if (Log.isLoggable("DIRecoDownload", 4)) {
            Log.i("DIRecoDownload", "DigitalInkRecognitionFileDependencyManager()");
        }
        this.zzc = context;
        zzd = new DigitalInkManifestParser(context);
    }

    public static final String zzd(final DigitalInkRecognitionModel model) {
        return (model.getModelIdentifier() != null && model.getModelIdentifier().getLanguageTag() != null) ? model.getModelIdentifier().getLanguageTag() : "";
    }

    private static final zzbk zze(final DigitalInkManifestParser.Pack pack) {
        final zzbi builder = zzbk.zza();
        builder.zze((String) pack.getDownloadUrls().get(0));
        builder.zza(pack.getCompressedSize());
        builder.zzc(pack.getSha1Checksum());
        final zzcds destinationBuilder = zzcdt.zzh();
        final zzcdq group = zzcdr.zzh();
        final zzcdu spec = zzcdv.zze();
        spec.zza("*");
        group.zzd((zzcdv) spec.zzy());
        destinationBuilder.zza(group);
        builder.zzb((zzcdt) destinationBuilder.zzy());
        builder.zzd(pack.getName());
        return (zzbk) builder.zzy();
    }

    @Override
    public final zzbo zza(final String languageTag) {
        final Map packMappings = this.zzb;
        zzbo fileGroup = null;
        if (packMappings.containsKey(languageTag)) {
            final zzq mapping = Preconditions.checkNotNull((zzq) packMappings.get(languageTag));
            final zzbm builder = zzbo.zze();
            builder.zzb(Preconditions.checkNotNull(mapping.zzb()));
            builder.zza(zze(Preconditions.checkNotNull((DigitalInkManifestParser.Pack) zza.get(mapping.zzf()))));
            builder.zza(zze(Preconditions.checkNotNull((DigitalInkManifestParser.Pack) zza.get(mapping.zze()))));
            if (!mapping.zzd().isEmpty()) {
                builder.zza(zze(Preconditions.checkNotNull((DigitalInkManifestParser.Pack) zza.get(mapping.zzd()))));
            }
            fileGroup = (zzbo) builder.zzy();
        }
        return fileGroup;
    }

    @Override
    public final zzalu zzb() {
        if (Log.isLoggable("DIRecoDownload", 4)) {
            Log.i("DIRecoDownload", new StringBuilder(100).append("DigitalInkRecognitionFileDependencyManager: getAllFileGroupNames(). # Entries = ").append(zzb.size()).toString());
        }
        return zzamg.zzk(zzb.keySet());
    }

    @Override
    public final boolean zzc() {
        if (Log.isLoggable("DIRecoDownload", 4)) {
            Log.i("DIRecoDownload", "DigitalInkRecognitionFileDependencyManager.initialize(): Parse Manifest");
        }
        try {
            this.zza = zzd.parseManifestFromAsset("manifest.json");
        } catch (IOException ex) {
            Log.e("DIRecoDownload", "DigitalInkRecognitionFileDependencyManager.initialize(): Error parsing manifest.", ex);
            return false;
        }
        if (Log.isLoggable("DIRecoDownload", 4)) {
            Log.i("DIRecoDownload", "DigitalInkRecognitionFileDependencyManager.initialize(): Parse packmapping");
        }
        try {
            final InputStream is = this.zzc.getAssets().open("packmapping.pb");
            try {
                final Iterator iterator = ((zzs) zzs.zzb().zzc(is)).zzd().iterator();
                while (iterator.hasNext()) {
                    final zzq mapping = (zzq) iterator.next();
                    zzb.put(mapping.zzb(), mapping);
                }
                if (Log.isLoggable("DIRecoDownload", 4)) {
                    Log.i("DIRecoDownload", new StringBuilder(62).append("DigitalInkRecognitionFileDependencyManager.initialize(): Read ").append(zzb.size()).append(" pack mapping entries").toString());
                }
                if (is != null) {
                    is.close();
                }
                return true;
            } catch (Throwable t) {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Throwable exception) {
                        t.addSuppressed(exception);
                    }
                }
                throw t;
            }
        } catch (IOException ex2) {
            Log.e("DIRecoDownload", "DigitalInkRecognitionFileDependencyManager.initialize(): Error reading pack mapping.", ex2);
            return false;
        }
    }

    public static class DownloadWorker extends Worker {
        public DownloadWorker(final Context context, final WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @Override
        public final ListenableWorker.Result doWork() {
            return zzbur.zza(getApplicationContext(), getInputData());
        }
    }
}
