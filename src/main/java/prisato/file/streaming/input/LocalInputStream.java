/*
 * An input stream for a given path and size that adds nothing; reading and progress events come
 * from FluxInputStream.
 */
package prisato.file.streaming.input;

import flux.FlowContext;

import java.io.InputStream;

public class LocalInputStream extends FluxInputStream {

    public LocalInputStream(InputStream jInput, String absoluteFilePath,
                            long fileSize, FlowContext flowContext) {
        super(jInput, absoluteFilePath, fileSize, flowContext);
    }


}
