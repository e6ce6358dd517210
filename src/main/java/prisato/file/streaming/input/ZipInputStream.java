/*
 * Adds no behaviour of its own: reads and progress events for the given path and size come from
 * FluxInputStream.
 */
package prisato.file.streaming.input;

import flux.FlowContext;

import java.io.InputStream;

public class ZipInputStream extends FluxInputStream{

    public ZipInputStream(InputStream jInput, String absoluteFilePath,
                          long fileSize, FlowContext flowContext) {
        super(jInput, absoluteFilePath, fileSize, flowContext);
    }
}
