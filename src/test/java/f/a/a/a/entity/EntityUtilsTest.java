/*
 * Checks EntityUtils: it reads an entity's whole content into bytes and closes the stream, returns
 * null for absent content, and refuses null entities and lengths beyond int range. It also checks
 * that consumeContent closes the stream and accepts null. Source records close() without releasing
 * anything, so each test can assert on it. The last test checks ObjectHashUtils equality and each
 * hash step against worked numbers.
 */
package f.a.a.a.entity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cz.msebera.android.httpclient.entity.BasicHttpEntity;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.entity.InputStreamEntity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import org.junit.Test;

/** EntityUtils over httpclient's entities, and ObjectHashUtils. */
public class EntityUtilsTest {
    /**
     * close() only sets a flag, so the bytes stay readable and a test can check that the stream
     * was closed.
     */
    static class Source extends ByteArrayInputStream {
        boolean closed;
        Source(byte[] bytes) { super(bytes); }
        @Override public void close() { closed = true; }
    }

    @Test
    public void entitiesAreReadWholeAndTheirStreamsClosed() throws Exception {
        byte[] data = new byte[10000];
        // Seed 1 gives the same 10,000 bytes on every run.
        new Random(1).nextBytes(data);
        Source src = new Source(data);
        // Unknown length (-1), more than one 4096-byte read.
        assertArrayEquals(data, EntityUtils.toByteArray(new InputStreamEntity(src)));
        assertTrue(src.closed);
        assertArrayEquals(data, EntityUtils.toByteArray(new ByteArrayEntity(data)));

        Source streaming = new Source(data);
        // A streaming entity's stream is closed by consumeContent.
        EntityUtils.consumeContent(new InputStreamEntity(streaming, data.length));
        assertTrue(streaming.closed);
        // A null entity is accepted without an exception.
        EntityUtils.consumeContent(null);
    }

    @Test
    public void noContentGivesNullAndTooLargeOrNullEntitiesAreRefused() throws Exception {
        // getContent() returning null makes toByteArray return null instead of failing.
        BasicHttpEntity empty = new BasicHttpEntity() {
            @Override public InputStream getContent() { return null; }
        };
        assertNull(EntityUtils.toByteArray(empty));
        Source src = new Source(new byte[1]);
        BasicHttpEntity huge = new BasicHttpEntity();
        huge.setContent(src);
        // 2^31 is one past Integer.MAX_VALUE, so the read is refused before any array is made, and
        // the stream is still closed.
        huge.setContentLength(Integer.MAX_VALUE + 1L);
        assertThrows(IllegalStateException.class, () -> EntityUtils.toByteArray(huge));
        assertTrue(src.closed);
        assertThrows(IllegalStateException.class, () -> EntityUtils.toByteArray(null));
    }

    @Test
    public void objectHashUtilsEqualityAndHashSteps() {
        assertTrue(ObjectHashUtils.equal(null, null));
        assertFalse(ObjectHashUtils.equal(null, "a"));
        assertFalse(ObjectHashUtils.equal("a", null));
        assertTrue(ObjectHashUtils.equal("a", new String("a")));
        assertTrue(ObjectHashUtils.arrayEquals(null, null));
        assertFalse(ObjectHashUtils.arrayEquals(null, new Object[0]));
        assertFalse(ObjectHashUtils.arrayEquals(new Object[0], null));
        // Arrays of different lengths are unequal.
        assertFalse(ObjectHashUtils.arrayEquals(new Object[] {"a"}, new Object[] {"a", null}));
        assertFalse(ObjectHashUtils.arrayEquals(new Object[] {"a", null}, new Object[] {"a", "b"}));
        assertTrue(ObjectHashUtils.arrayEquals(new Object[] {"a", null}, new Object[] {"a", null}));
        // One step is 37 x 17 + 1 = 630.
        assertEquals(630, ObjectHashUtils.combineHash(17, 1));
        assertEquals(37 * 17 + "a".hashCode(), ObjectHashUtils.appendObjectHash(17, "a"));
        // A null object adds 0: 37 x 17 = 629.
        assertEquals(629, ObjectHashUtils.appendObjectHash(17, null));
        // true adds 1 and false adds 0.
        assertEquals(630, ObjectHashUtils.appendBooleanHash(17, true));
        assertEquals(629, ObjectHashUtils.appendBooleanHash(17, false));
    }
}
