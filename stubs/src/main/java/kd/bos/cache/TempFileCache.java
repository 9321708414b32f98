// Stand-in for the platform: offers a file for download by writing it to a temp folder; the URL is a file: URL.
package kd.bos.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class TempFileCache {

	public String saveAsUrl(String name, InputStream in, int timeoutSeconds) throws IOException {
		File dir = Files.createTempDirectory("isc-tempfile").toFile();
		File file = new File(dir, new File(name).getName());
		Files.copy(in, file.toPath());
		file.deleteOnExit();
		dir.deleteOnExit();
		return file.toURI().toString();
	}
}
