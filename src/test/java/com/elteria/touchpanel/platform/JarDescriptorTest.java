/*
 * Checks that marking a second jar current takes the current mark away from the first. It uses two
 * minimal jar files in a temporary folder.
 */
package com.elteria.touchpanel.platform;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class JarDescriptorTest {

	@Test
	public void setCurrentMovesTheStartupToThatJar(@TempDir Path dir) throws Exception {
		String folder = JarDescriptor.fileFolder;
		// fileFolder is static and shared. It is pointed at the temp folder, with a trailing
		// slash, and restored in finally.
		JarDescriptor.fileFolder = dir + "/";
		Path script = Paths.get("./TP7start"); // the startup script beside the jars on the board
		try {
			for (String name : new String[] { "TP7app_1.0.jar", "TP7app_2.0.jar" }) {
				// Each jar is a valid zip holding one empty entry.
				try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dir.resolve(name).toFile()))) {
					zip.putNextEntry(new ZipEntry("a"));
				}
			}
			new JarDescriptor("TP7app_1.0.jar").setCurrent(true);
			new JarDescriptor("TP7app_2.0.jar").setCurrent(true);
			assertTrue(new JarDescriptor("TP7app_2.0.jar").isCurrent());
			assertFalse(new JarDescriptor("TP7app_1.0.jar").isCurrent());
		} finally {
			// Deletes the startup script ./TP7start from the working directory, whatever the test
			// outcome.
			Files.deleteIfExists(script);
			JarDescriptor.fileFolder = folder;
		}
	}
}
