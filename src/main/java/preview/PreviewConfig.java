/*
 * Records GL settings and the surfaces this preview renders to, in attach order; attachSurface
 * only appends, so the same surface can appear twice.
 */
package preview;

import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

public final class PreviewConfig {
    public int glResource;
    public String glContext;
    public int textureId;
    public final List<Surface> targets = new ArrayList<>();

    public void attachSurface(Surface surface) {
        this.targets.add(surface);
    }
}
