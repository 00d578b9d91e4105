/*
 * Holds the per-class encoder tables, the fallback for classes with no match and the ignoreNulls
 * flag that StreamEncoder hands to its writer; each new config starts with value encoders for
 * String, Boolean and Date.
 */
package app.encoding;

import config.Configurable;
import encoders.ObjectEncoder;
import encoders.ValueEncoder;
import encoders.ValueEncoderContext;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class EncoderConfig implements Configurable<EncoderConfig>
{
	public final Map<Class<?>, ObjectEncoder<?>> objectEncoders = new HashMap<Class<?>, ObjectEncoder<?>>();
	public final Map<Class<?>, ValueEncoder<?>> valueEncoders = new HashMap<Class<?>, ValueEncoder<?>>();

	public ObjectEncoder<Object> fallbackEncoder = FallbackEncoder.instance;

	public boolean ignoreNulls = false;

	public static final class DateEncoder implements ValueEncoder
	{
		/**
		 * Formats in UTC to the millisecond with a literal Z suffix, so a Date at epoch 0 becomes
		 * 1970-01-01T00:00:00.000Z; Locale.US keeps the digits and fields in a fixed form.
		 */
		public static final DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",  Locale.US);
		

		static
		{
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		@Override
		public void encode(Object value, Object converterContext) throws IOException
		{
			final Date input = (Date) value;
			final ValueEncoderContext writer = (ValueEncoderContext) converterContext;

			writer.writeString(formatter.format(input));
		}
	}

	public static final DateEncoder dateEncoder = new DateEncoder();

	public EncoderConfig()
	{
		this.valueEncoders.put(String.class,  PrimitiveEncoder.stringEncoder);
		// Each registration also removes the class from the object table, so a type is found in
		// only one of the two maps.
		this.objectEncoders.remove(String.class);
		this.valueEncoders.put(Boolean.class,  PrimitiveEncoder.booleanEncoder);
		this.objectEncoders.remove(Boolean.class);
		this.valueEncoders.put(Date.class, dateEncoder);
		this.objectEncoders.remove(Date.class);
	}
}
