/*
 * Round-trips a text file and 5000 random bytes through ZIP.zip and ZIP.unzip and compares them
 * byte for byte. It then unzips a hand-built archive whose first entry climbs out of the target
 * folder, and checks that only the two regular entries are written. Last, both methods must return
 * false when an input file is missing.
 */
package pt.elsif.agleitura;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ZIP.zip and ZIP.unzip give the files back; an entry leaving the folder is skipped. */
@RunWith(RobolectricTestRunner.class)
public class ZIPTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void zipUnzipEEntradaForaDaPasta() throws Exception {
		File d = tmp.getRoot(), a = new File(d, "a.txt"), b = new File(d, "b.bin"), out = new File(d, "out");
		byte[] bb = new byte[5000];
		// Seed 1 gives the same bytes on every run.
		new Random(1).nextBytes(bb);
		Files.write(a.toPath(), "Leituras".getBytes());
		Files.write(b.toPath(), bb);
		ZIP zip = new ZIP();
		assertTrue(zip.zip(new String[] { a.getPath(), b.getPath() }, d + "/x.zip"));
		// The destination is passed with a trailing "/" as a folder path.
		assertTrue(zip.unzip(d + "/x.zip", out + "/"));
		assertArrayEquals("Leituras".getBytes(), Files.readAllBytes(new File(out, "a.txt").toPath()));
		assertArrayEquals(bb, Files.readAllBytes(new File(out, "b.bin").toPath()));

		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(d, "mau.zip")))) {
			z.putNextEntry(new ZipEntry("../evil.txt"));
			z.write("mau".getBytes());
			z.putNextEntry(new ZipEntry("bom.txt"));
			z.write("bom".getBytes());
			z.putNextEntry(new ZipEntry("sub/c.txt")); // no entry of its own for sub/
			z.write("c".getBytes());
		}
		assertTrue(zip.unzip(d + "/mau.zip", out + "/"));
		// "../evil.txt" would land in d, the parent of out; the unzip still reports success.
		assertFalse(new File(d, "evil.txt").exists());
		assertArrayEquals("bom".getBytes(), Files.readAllBytes(new File(out, "bom.txt").toPath()));
		// The sub folder is created even though the archive has no directory entry for it.
		assertArrayEquals("c".getBytes(), Files.readAllBytes(new File(out, "sub/c.txt").toPath()));

		assertFalse(zip.zip(new String[] { a.getPath(), d + "/falta.txt" }, d + "/y.zip"));
		assertFalse(zip.unzip(d + "/falta.zip", out + "/"));
	}
}
