package f.a.a.a.entity;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.util.Asserts;
import cz.msebera.android.httpclient.util.ByteArrayBuffer;

import java.io.IOException;
import java.io.InputStream;

public final class EntityUtils
{
	/**
	 * Closes the content stream of the specified entity if the entity
	 * is streaming and the content stream exists.
	 *
	 * @param entity
	 *            the entity to consume. Can be <tt>null</tt>.
	 * @throws IOException
	 *             if closing the content stream fails.
	 */
	public static void consumeContent (HttpEntity entity) throws IOException
	{
		if (entity == null)
		{
			return;
		}
		if (entity.isStreaming())
		{
			final InputStream inStream = entity.getContent ();
			if (inStream != null)
			{
				inStream.close ();
			}
		}
	}
	/**
	 * Reads the whole content of the entity into a byte array; returns
	 * <tt>null</tt> if the entity has no content stream.
	 */
	public static byte[] toByteArray (final HttpEntity entity) throws IOException
	{
		Asserts.notNull (entity, "Entity");
		// A null stream means there is no content, so null is returned rather than an empty array.
		final InputStream instream = entity.getContent ();
		if (instream == null)
		{
			return null;
		}
		try
		{
			// Guards the int cast below; a length over Integer.MAX_VALUE fails the check before
			// any byte is read.
			Asserts.check (entity.getContentLength () <= Integer.MAX_VALUE, "HTTP entity too large to be " + "buffered in memory");
			int i = (int) entity.getContentLength ();
			// A negative length means the size is unknown; the buffer then starts at 4096 bytes
			// and grows as reads append.
			if (i < 0)
			{
				i = 4096;
			}
			final ByteArrayBuffer buffer = new ByteArrayBuffer (i);
			final byte[] tmp = new byte[4096];
			int l;
			while ((l = instream.read (tmp)) != -1)
			{
				buffer.append (tmp, 0, l);
			}
			return buffer.toByteArray ();
		}
		finally
		{
			// Runs even when the size check or a read throws, so the stream is always closed.
			instream.close ();
		}
	}
}
