/*
 * OpenGL ES helpers that must run on a thread with a current GL context: setupTexture binds a
 * texture and sets linear min and mag filtering, and checkGlError turns a pending GL error into an
 * exception.
 */
package gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

public final class GlUtils {
    public static void setupTexture(int texture, boolean external) {
        // Textures fed by a SurfaceTexture must use the external OES target; other textures use
        // the 2D target.
        int target = external ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        GLES20.glBindTexture(target, texture);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    }

    public static void checkGlError(String op) {
        // glGetError returns and clears one error flag; Integer.toHexString prints it in lowercase
        // hex with no leading zeros.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new IllegalStateException(op + ": GL error 0x" + Integer.toHexString(error));
        }
    }
}
