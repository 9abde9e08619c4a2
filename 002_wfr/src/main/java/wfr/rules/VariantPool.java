/*
 * Turns Java values into Variant objects. Double, Long and Date results are cached in shared
 * Hashtables, so equal values reuse one instance, while strings, builders, result sets and other
 * objects always get a new Variant. A null argument returns VARIANT_NULL, and Booleans map to the
 * two shared constants. The remove methods evict cached entries.
 */
package wfr.rules;

import java.sql.ResultSet;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

public class VariantPool
{
	public static final boolean ENABLED = true;
	public static final int MAX_SIZE_STRING = 100;
	public static final int INITIAL_POOL_SIZE = 1000;
	public static final int MAX_POOL_SIZE = 10000;

	/**
	 * Hashtable synchronizes each call, but a get followed by a put is not atomic, so two threads
	 * may build separate Variants for the same value; the later put wins.
	 */
	private static final Map<Double, Variant> doublePool = new Hashtable<Double, Variant>(INITIAL_POOL_SIZE);
	private static final Map<Long, Variant> longPool = new Hashtable<Long, Variant>(INITIAL_POOL_SIZE);
	private static final Map<Date, Variant> datePool = new Hashtable<Date, Variant>(INITIAL_POOL_SIZE);

	public final static Variant get(Double value)
	{
		if (value == null)
			return Variant.VARIANT_NULL;

		Variant object = doublePool.get(value);
		if (object == null)
		{
			object = new Variant(value);
			// Because the check is "<=", a pool can reach MAX_POOL_SIZE + 1 entries; past that,
			// new values are still returned but no longer cached.
			if (doublePool.size() <= MAX_POOL_SIZE)
				doublePool.put(value, object);
		}
		return object;
	}

	public final static Variant get(double value)
	{
		// The primitive is boxed and goes through the pooled path.
		return get(Double.valueOf(value));
	}

	public final static Variant get(Float value)
	{
		if (value == null)
			return Variant.VARIANT_NULL;

		// Floats are widened to double and share doublePool; for example, 0.1f becomes
		// 0.10000000149011612, a different key from 0.1.
		return get(value.doubleValue());
	}

	public final static Variant get(float value)
	{
		return get(Float.valueOf(value));
	}

	public final static Variant get(Long value)
	{
		if (value == null)
			return Variant.VARIANT_NULL;

		Variant object = longPool.get(value);
		if (object == null)
		{
			object = new Variant(value);
			if (longPool.size() <= MAX_POOL_SIZE)
				longPool.put(value, object);
		}
		return object;
	}

	public final static Variant get(long value)
	{
		return get(Long.valueOf(value));
	}

	public final static Variant get(String value)
	{
		if (value == null)
			return Variant.VARIANT_NULL;

		// Strings não são mantidas em pool.
		return new Variant(value);
	}

	public final static Variant get(char value)
	{
		// A char becomes a one-character string and is not pooled.
		return new Variant(String.valueOf(value));
	}

	public final static Variant get(StringBuilder value)
	{
		if (value == null)
			return Variant.VARIANT_NULL;
		return new Variant(value);
	}

	public final static Variant get(StringBuffer value)
	{
		if (value == null)
			return Variant.VARIANT_NULL;
		// The StringBuffer's contents are copied into a new StringBuilder before wrapping.
		return new Variant(new StringBuilder(value));
	}

	public final static Variant get(Date value)
	{
		if (value == null)
			return Variant.VARIANT_NULL;

		// Date keys match by equals, that is, by the same millisecond time.
		Variant object = datePool.get(value);
		if (object == null)
		{
			object = new Variant(value);
			if (datePool.size() <= MAX_POOL_SIZE)
				datePool.put(value, object);
		}
		return object;
	}

	public final static Variant get(Boolean value)
	{
		if (value == null)
			return Variant.VARIANT_NULL;
		if (value)
			return Variant.VARIANT_TRUE;
		return Variant.VARIANT_FALSE;
	}

	public final static Variant get(boolean value)
	{
		return get(Boolean.valueOf(value));
	}

	public final static Variant get(ResultSet value)
	{
		if (value == null)
			return Variant.VARIANT_NULL;
		return new Variant(value);
	}

	public final static Variant get(Object value)
	{
		if (value == null)
			return Variant.VARIANT_NULL;
		// A value that is already a Variant is returned as is; this overload is chosen only when
		// the argument's static type matches none of the more specific ones.
		if (value instanceof Variant)
			return (Variant) value;
		return new Variant(value);
	}

	public final static Variant get(Variant value)
	{
		if (value == null)
			return Variant.VARIANT_NULL;
		return value;
	}

	public final static void remove(Long value)
	{
		// Hashtable.remove throws NullPointerException for a null key.
		if (ENABLED && longPool != null)
			longPool.remove(value);
	}

	public final static void remove(Double value)
	{
		if (ENABLED && doublePool != null)
			doublePool.remove(value);
	}

	public final static void remove(String value)
	{
		// Strings não são mantidas em pool; nada a remover.
	}

	public final static void remove(Date value)
	{
		if (ENABLED && datePool != null)
			datePool.remove(value);
	}
}
