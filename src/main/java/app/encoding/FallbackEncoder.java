/*
 * Makes encoding fail for any value that no registered encoder handles, by throwing
 * EncodingException with the value's canonical class name; EncoderConfig installs it as the
 * default fallback.
 */
package app.encoding;

import encoders.EncodingException;
import encoders.ObjectEncoder;
import encoders.ObjectEncoderContext;

public final class FallbackEncoder implements ObjectEncoder
{
	public static final FallbackEncoder instance = new FallbackEncoder();

	@Override
	public final void encode(Object value, Object converterContext)
	{
		ObjectEncoderContext fallbackContext = (ObjectEncoderContext) converterContext;

		throw new EncodingException("Couldn't find encoder for type " + value.getClass().getCanonicalName());
	}
}
