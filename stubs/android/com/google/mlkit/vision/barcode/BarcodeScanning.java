// Stand-in for ML Kit's BarcodeScanning: no on-device model can load here, so its scanners find no barcode.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.Collections;
import java.util.List;

public class BarcodeScanning {
    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner() {
            private boolean closed;

            @Override
            public Task<List<Barcode>> process(InputImage image) {
                if (closed) return Tasks.forException(new IllegalStateException("This detector is already closed!"));
                // The task is already complete when returned, whereas ML Kit's task finishes later
                // on a background thread.
                return Tasks.forResult(Collections.<Barcode>emptyList());
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }
}
