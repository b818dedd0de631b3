/*
 * Piped byte input stream, connected at construction to the PipeOutput it is given.
 */
package unnamed;

import java.io.IOException;
import java.io.PipedInputStream;

public final class PipeInput extends PipedInputStream
{
	public PipeInput( PipeOutput out ) throws IOException
	{
		super( out );
	}
}
