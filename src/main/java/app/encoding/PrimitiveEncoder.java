/*
 * Writes a String or a Boolean through the value writer, with the choice fixed by the kind given
 * at construction; the two shared instances cover both cases.
 */
package app.encoding;

import encoders.ValueEncoder;
import encoders.ValueEncoderContext;

import java.io.IOException;

public final class PrimitiveEncoder implements ValueEncoder
{
	public static final PrimitiveEncoder stringEncoder = new PrimitiveEncoder(0);
	public static final PrimitiveEncoder booleanEncoder = new PrimitiveEncoder(1);

	public final int kind;

	public PrimitiveEncoder(int kind)
	{
		this.kind = kind;
	}

	@Override
	public final void encode(Object value, Object converterContext)
		throws IOException
	{
		switch (kind) {
			case 0:
				ValueEncoderContext sc = (ValueEncoderContext) converterContext;
				sc.writeString((String) value);
				break;
			// Any kind other than 0 is treated as boolean, so kind 1 and also kind 5 would cast
			// the value to Boolean.
			default:
				ValueEncoderContext bc = (ValueEncoderContext) converterContext;
				bc.writeBoolean((Boolean) value);
				break;
		}
	}
}
