// Replacement for Paper's Book, written for this app: each key is a file in one folder,
// its value encoded with Kryo.
package io.paperdb;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy;

import org.objenesis.strategy.StdInstantiatorStrategy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Maps each key to a file of that name in the folder, written with Kryo's class-and-object
 * encoding and read back with an unchecked cast to T; a missing file gives the default value, I/O
 * failures become RuntimeException, and File values are stored by path alone.
 */
public class Book {

    // Shared by every Book, so two Books on the same folder never write at once.
    private static final Object LOCK = new Object();

    private final File folder;
    private final Kryo kryo;

    public Book(File folder) {
        this.folder = folder;
        kryo = new Kryo();
        kryo.setRegistrationRequired(false);
        kryo.setReferences(true);
        kryo.setInstantiatorStrategy(new DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
        kryo.addDefaultSerializer(File.class, new FileSerializer());
        kryo.setClassLoader(Book.class.getClassLoader());
    }

    public <T> T read(String key) {
        return read(key, null);
    }

    @SuppressWarnings("unchecked")
    public <T> T read(String key, T defaultValue) {
        synchronized (LOCK) {
            File file = new File(folder, key);
            if (!file.isFile()) {
                return defaultValue;
            }
            try (Input input = new Input(new FileInputStream(file))) {
                return (T) kryo.readClassAndObject(input);
            } catch (IOException e) {
                throw new RuntimeException("Cannot read key " + key, e);
            }
        }
    }

    public <T> Book write(String key, T value) {
        synchronized (LOCK) {
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new RuntimeException("Cannot create folder " + folder);
            }
            try (Output output = new Output(new FileOutputStream(new File(folder, key)))) {
                kryo.writeClassAndObject(output, value);
            } catch (IOException e) {
                throw new RuntimeException("Cannot write key " + key, e);
            }
        }
        return this;
    }

    public List<String> getAllKeys() {
        synchronized (LOCK) {
            String[] names = folder.list();
            List<String> keys = new ArrayList<>();
            if (names != null) {
                Arrays.sort(names);
                keys.addAll(Arrays.asList(names));
            }
            return keys;
        }
    }

    // Stores a java.io.File as its path only.
    private static class FileSerializer extends Serializer<File> {

        @Override
        public void write(Kryo kryo, Output output, File file) {
            output.writeString(file.getPath());
        }

        @Override
        public File read(Kryo kryo, Input input, Class<? extends File> type) {
            return new File(input.readString());
        }
    }
}
