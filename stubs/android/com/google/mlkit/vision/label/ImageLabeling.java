// Stand-in for ML Kit's ImageLabeling: no on-device model can load here, so its labelers find no label.
package com.google.mlkit.vision.label;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions;

import java.util.Collections;
import java.util.List;

public class ImageLabeling {
    private ImageLabeling() {
    }

    /**
     * The options are ignored here, while ML Kit's labeler leaves out every label scoring below
     * the options' confidence threshold.
     */
    public static ImageLabeler getClient(ImageLabelerOptions options) {
        return new ImageLabeler() {
            private boolean closed;

            @Override
            public Task<List<ImageLabel>> process(InputImage image) {
                if (closed) return Tasks.forException(new IllegalStateException("This detector is already closed!"));
                return Tasks.forResult(Collections.<ImageLabel>emptyList());
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }
}
