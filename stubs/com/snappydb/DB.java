/*
 * Stand-in for SnappyDB's DB (com.snappydb:snappydb-lib), with just the members DBHelper calls.
 * The served library's native code can't load on the JVM, so values are stored in a LevelDB
 * folder through org.iq80.leveldb: strings as UTF-8, booleans as one byte, other objects in Java
 * serialization.
 */
package com.snappydb;

import org.iq80.leveldb.Options;
import org.iq80.leveldb.impl.Iq80DBFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * Here DB is a concrete class opened by DBFactory, whereas in SnappyDB it is an interface with an
 * internal implementation.
 */
public class DB {

    private final File folder;
    private org.iq80.leveldb.DB store;

    DB(File folder) throws SnappydbException {
        this.folder = folder;
        try {
            store = Iq80DBFactory.factory.open(folder, new Options().createIfMissing(true));
        } catch (IOException | RuntimeException e) {
            throw new SnappydbException("Can't open " + folder, e);
        }
    }

    public void close() throws SnappydbException {
        try {
            store.close();
        } catch (IOException e) {
            throw new SnappydbException("Can't close " + folder, e);
        }
    }

    /**
     * Closes the store and deletes all its data.
     */
    public void destroy() throws SnappydbException {
        close();
        try {
            Iq80DBFactory.factory.destroy(folder, new Options());
        } catch (IOException e) {
            throw new SnappydbException("Can't destroy " + folder, e);
        }
    }

    public boolean exists(String key) throws SnappydbException {
        return read(key) != null;
    }

    public void del(String key) throws SnappydbException {
        try {
            store.delete(bytes(key));
        } catch (RuntimeException e) {
            throw new SnappydbException("Can't delete " + key, e);
        }
    }

    public void put(String key, String value) throws SnappydbException {
        if (value == null) {
            throw new SnappydbException("No value given for " + key, null);
        }
        write(key, bytes(value));
    }

    public String get(String key) throws SnappydbException {
        return new String(readExisting(key), StandardCharsets.UTF_8);
    }

    public void putBoolean(String key, boolean value) throws SnappydbException {
        write(key, new byte[]{(byte) (value ? 1 : 0)});
    }

    public boolean getBoolean(String key) throws SnappydbException {
        return readExisting(key)[0] == 1;
    }

    /**
     * Objects go through Java serialization rather than SnappyDB's Kryo, so data stored by the
     * real library can't be read back here.
     */
    public void put(String key, Serializable value) throws SnappydbException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream objects = new ObjectOutputStream(out)) {
            objects.writeObject(value);
        } catch (IOException e) {
            throw new SnappydbException("Can't write " + key, e);
        }
        write(key, out.toByteArray());
    }

    public <T extends Serializable> T getObject(String key, Class<T> className) throws SnappydbException {
        try (ObjectInputStream objects = new ObjectInputStream(new ByteArrayInputStream(readExisting(key)))) {
            return className.cast(objects.readObject());
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            throw new SnappydbException("Can't read " + key + " as " + className.getName(), e);
        }
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private void write(String key, byte[] value) throws SnappydbException {
        try {
            store.put(bytes(key), value);
        } catch (RuntimeException e) {
            throw new SnappydbException("Can't write " + key, e);
        }
    }

    private byte[] read(String key) throws SnappydbException {
        try {
            return store.get(bytes(key));
        } catch (RuntimeException e) {
            throw new SnappydbException("Can't read " + key, e);
        }
    }

    private byte[] readExisting(String key) throws SnappydbException {
        byte[] value = read(key);
        if (value == null) {
            throw new SnappydbException("No value for " + key, null);
        }
        return value;
    }
}
