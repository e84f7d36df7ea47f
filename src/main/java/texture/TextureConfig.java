/*
 * GL settings for two textures, primary and secondary, plus the surfaces attached in order;
 * attachSurface only appends, so a surface attached twice appears twice.
 */
package texture;

import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

public final class TextureConfig {
    public int glResource;
    public String glContext;
    public int primaryTextureId;
    public int secondaryTextureId;
    public final List<Surface> targets = new ArrayList<>();

    public void attachSurface(Surface surface) {
        this.targets.add(surface);
    }
}
