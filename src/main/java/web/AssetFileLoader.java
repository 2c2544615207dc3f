package web;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the files that ship in the app's assets folder (error.html and the other local pages).
 */
public class AssetFileLoader {
    private final Context context;

    public AssetFileLoader(final Context context) {
        this.context = context;
    }

    public Asset open(final String name) {
        return new Asset(name);
    }

    public class Asset {
        private final String name;

        Asset(final String name) {
            this.name = name;
        }

        // A missing asset reads as an empty stream.
        public InputStream getData() {
            try {
                return context.getAssets().open(name);
            } catch (final IOException e) {
                return new ByteArrayInputStream(new byte[0]);
            }
        }
    }
}
