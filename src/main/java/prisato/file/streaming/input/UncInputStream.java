/*
 * Input stream over a given path and size with no added behaviour; FluxInputStream does all
 * reading and reporting.
 */
package prisato.file.streaming.input;

import flux.FlowContext;

import java.io.InputStream;

public class UncInputStream extends FluxInputStream {
    
    public UncInputStream(InputStream jInput, String absoluteFilePath,
                          long fileSize, FlowContext flowContext) {
        super(jInput, absoluteFilePath, fileSize, flowContext);
    }
}
