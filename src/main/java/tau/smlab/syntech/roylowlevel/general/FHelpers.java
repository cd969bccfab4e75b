/*
 * Converts objects to and from Base64 text of Java serialization, and reads file names and file
 * contents. serialize and deserialize are inverses: deserialize trims whitespace, decodes the
 * Base64, reads one object and casts it to the requested type. I/O failures are rethrown as
 * unchecked RuntimeExceptions carrying the cause.
 */
package tau.smlab.syntech.roylowlevel.general;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

/**
 * File and serialization helpers.
 */
public class FHelpers {

	/**
	 * @return the object in Java serialization, Base64-encoded
	 */
	public static String serialize(Object obj) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(obj);
		} catch (IOException e) {
			throw new RuntimeException("Failed to serialize " + obj.getClass().getName(), e);
		}
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	public static <T> T deserialize(String serialized, Class<T> type) {
		// Trimming lets text with a trailing newline decode. Text that is not valid Base64 makes
		// the decoder throw IllegalArgumentException, and an object of another type makes cast
		// throw ClassCastException.
		return type.cast(deserializeObject(Base64.getDecoder().decode(serialized.trim())));
	}

	public static Object deserializeObject(byte[] bytes) {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new RuntimeException("Failed to deserialize", e);
		}
	}

	public static String getFileNameFromPath(String path) {
		// Gives the last path element, so "a/b/c.txt" becomes "c.txt".
		return Paths.get(path).getFileName().toString();
	}

	/**
	 * @return the file's text made HTML-safe, its lines joined by {@code <br>}
	 */
	public static String readFileContentInHTML(String path) {
		try {
			// The ampersand is escaped first so that the entities added next are not escaped
			// again; "a<b&c" becomes "a&lt;b&amp;c". The line breaks are dropped and only the
			// joins carry <br>, with none at the end.
			return String.join("<br>", Files.readAllLines(Paths.get(path)).stream()
					.map(line -> line.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).toList());
		} catch (IOException e) {
			throw new RuntimeException("Error reading file: " + path, e);
		}
	}
}
