/*
 * Encodes one value to a Writer: each call builds a fresh EncodingWriter from the config's current
 * tables, fallback and ignoreNulls flag, encodes the value, finishes the writer, then flushes its
 * output.
 */
package app.encoding;

import encoders.DataEncoder;

import java.io.IOException;
import java.io.Writer;

public class StreamEncoder implements DataEncoder
{
	public final EncoderConfig config;

	public StreamEncoder(EncoderConfig config)
	{
		this.config = config;
	}

	public void write(Object value, Writer out)
		throws IOException
	{
		final EncodingWriter writer = new EncodingWriter(out,
		                                                 config.objectEncoders,
		                                                 config.valueEncoders,
		                                                 config.fallbackEncoder,
		                                                 config.ignoreNulls);

		writer.encodeValue(value, false);
		writer.finish();
		writer.output.flush();
	}
}
