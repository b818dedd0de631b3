/*
 * Piped byte output stream, the writing end that PipeInput connects to.
 */
package unnamed;

import java.io.PipedOutputStream;

public final class PipeOutput extends PipedOutputStream
{
}
