/*
 * Stands in for: the image decoder of Android's graphics (the host's native part) for images read from a file
 * descriptor (ImageView.setImageURI of a file or content URI). Robolectric's legacy ImageDecoder shadow decodes
 * streams, byte arrays and assets but not a file descriptor; this shadow reads the descriptor as a stream.
 * Registered by the tests that show photos: @Config(shadows = ShadowFileImageDecoder.class).
 */
package stubs.graphics;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;

@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class ShadowFileImageDecoder extends ShadowImageDecoder {

    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source source) {
        // length is not used. The descriptor is read as a stream from its current position through
        // a 16 KB buffer.
        return nCreate(new FileInputStream(fd), new byte[16 * 1024], preferAnimation, source);
    }
}
