/*
 * Adapts a Spring resource to the agent's Resource interface and turns I/O failures into fallback
 * values: lastModified gives 0, getBytes gives null, and toURL rethrows as an unchecked
 * RuntimeException.
 */
package org.zeroturnaround.javarebel.integration.spring.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.IoUtil;

public class SpringResource implements Resource {

    private org.springframework.core.io.Resource springResource;

    public SpringResource(org.springframework.core.io.Resource springResource) {
        this.springResource = springResource;
    }

    @Override
    public long lastModified() {
        try {
            return springResource.lastModified();
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public byte[] getBytes() {
        InputStream stream = null;
        try {
            stream = springResource.getInputStream();
            return IoUtil.getBytes(stream);
        } catch (IOException e) {
            return null;
        } finally {
            // Runs on success and on failure alike; if getInputStream threw, stream is still null
            // at this point.
            IoUtil.closeStream(stream);
        }
    }

    @Override
    public URL toURL() {
        try {
            return springResource.getURL();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}
