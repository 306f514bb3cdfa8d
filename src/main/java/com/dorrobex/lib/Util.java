package com.dorrobex.lib;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class Util {

	/**
	 * Writes the stream to the file at path, making its folders, and closes the stream.
	 */
	public static void WriteFileByInputStream(String path, InputStream inputStream) throws IOException {
		Path file = Paths.get(path).toAbsolutePath();
		Files.createDirectories(file.getParent());
		try (InputStream in = inputStream) {
			Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
