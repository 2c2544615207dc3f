// Stand-in for ML Kit's BarcodeScannerOptions: the barcode formats to look for.
package com.google.mlkit.vision.barcode;

public class BarcodeScannerOptions {
    /**
     * The formats are stored only: the stub scanner ignores them, unlike ML Kit.
     */
    private final int formats;

    private BarcodeScannerOptions(int formats) {
        this.formats = formats;
    }

    public static class Builder {
        private int formats;

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            formats = format;
            for (int f : moreFormats) formats |= f;
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(formats);
        }
    }
}
