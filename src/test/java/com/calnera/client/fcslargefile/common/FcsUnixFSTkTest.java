/*
 * Tests the Unix file toolkit that the shared factory returns: hard links and copies, permission
 * changes, ownership taken through sudo chown, and staging then deleting a unique file. Each test
 * works in a fresh JUnit temporary folder and checks results through java.nio POSIX attributes, so
 * the tests need a POSIX file system.
 */
package com.calnera.client.fcslargefile.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FcsUnixFSTkTest {
	/**
	 * The cast throws ClassCastException unless the factory returns the Unix toolkit on this
	 * platform.
	 */
	final FcsUnixFSTk tk = (FcsUnixFSTk) FcsFSTk.getFcsFSTk();

	@TempDir
	File dir;

	/**
	 * Writes the content with the platform's default charset, replacing any file of that name.
	 */
	File file(String name, String content) throws Exception {
		File file = new File(dir, name);
		Files.write(file.toPath(), content.getBytes());
		return file;
	}

	/**
	 * Gives the nine-character permission form, for example "rw-r--r--".
	 */
	static String mode(File file) throws Exception {
		return PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath()));
	}

	@Test
	void linksAndCopies() throws Exception {
		File src = file("src", "data");
		File link = new File(dir, "link");
		tk.createLink(src, link);
		assertTrue(Files.isSameFile(src.toPath(), link.toPath()));
		assertThrows(FileAlreadyExistsException.class, () -> tk.createLink(src, link));

		File copy = file("copy", "old");
		assertThrows(FileAlreadyExistsException.class, () -> tk.copyFile(src, copy, false));
		// With overwrite set, the copy is expected to return "0" and replace the old content with
		// a separate file, not a hard link to the source.
		assertEquals("0", tk.copyFile(src, copy, true));
		assertEquals("data", new String(Files.readAllBytes(copy.toPath())));
		assertFalse(Files.isSameFile(src.toPath(), copy.toPath()));
	}

	@Test
	void setsPermissions() throws Exception {
		File file = file("f", "x");
		Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------"));
		// Group and others are expected to gain read while the owner bits stay: rw------- becomes
		// rw-r--r--, and r-x------ becomes r-xr--r--.
		tk.makeReadeableForServer(file.getPath());
		assertEquals("rw-r--r--", mode(file));
		File other = file("g", "y");
		Files.setPosixFilePermissions(other.toPath(), PosixFilePermissions.fromString("r-x------"));
		tk.makeReadeableForServer(other.getPath());
		assertEquals("r-xr--r--", mode(other));
		// Starting from rw-r--r--, only the owner's execute bit is expected to be added.
		tk.allowRead(file.getPath());
		assertEquals("rwxr--r--", mode(file));

		File nested = new File(new File(new File(dir, "a"), "b"), "f");
		nested.getParentFile().mkdirs();
		// Only the parent folders a and a/b exist here; each is expected to become rwx--x--x.
		tk.giveDirectoryTraversalRights(nested);
		assertEquals("rwx--x--x", mode(nested.getParentFile()));
		assertEquals("rwx--x--x", mode(nested.getParentFile().getParentFile()));
	}

	@Test
	void takesOwnershipThroughSudoChown() throws Exception {
		File file = file("owned", "x");
		UserPrincipal nobody = file.toPath().getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("nobody");
		// Changing a file's owner to another user needs a process allowed to chown, so this step
		// fails for an ordinary user.
		Files.setOwner(file.toPath(), nobody);
		tk.takeOwnership(file.getPath());
		File mine = file("mine", "y");
		// A file the test has just created carries the process's own uid and gid, which the
		// toolkit is expected to report.
		assertEquals(Files.getAttribute(mine.toPath(), "unix:uid").toString(), tk.getUid());
		assertEquals(Files.getAttribute(mine.toPath(), "unix:gid").toString(), tk.getGid());
		assertEquals(Files.getOwner(mine.toPath()), Files.getOwner(file.toPath()));
		assertEquals("rwxr--r--", mode(file));
	}

	@Test
	void stagesUniqueFilesAndDeletesThem() throws Exception {
		FcsClientUniqueFile unique = FcsFileMgmtUtils.generateUniqueFile(dir.getPath(), "key");
		File staged = new File(unique.getFullPathFile());
		assertTrue(staged.getParentFile().isDirectory());
		// The staged name is expected to be two groups of three hex digits joined by a dot, and
		// its second folder to start with the key's hash in hex.
		assertTrue(unique.getFileName().matches("[0-9a-f]{3}\\.[0-9a-f]{3}"), unique.getFileName());
		assertTrue(unique.getSubDir2().startsWith(Integer.toHexString("key".hashCode())));
		Files.write(staged.toPath(), new byte[] { 1 });
		tk.deleteDirAndContent(unique);
		// Deletion is expected to remove the staged file and every folder created for it, leaving
		// the temporary folder empty.
		assertEquals(0, dir.list().length);

		Exception missing = assertThrows(Exception.class, () -> FcsFileMgmtUtils.generateUniqueFile(dir + "/none", "key"));
		assertEquals("generateUniqueFile : " + dir + "/none doesn't exist", missing.getMessage());
		Path notDir = file("plain", "").toPath();
		Exception plain = assertThrows(Exception.class, () -> FcsFileMgmtUtils.generateUniqueFile(notDir.toString(), "key"));
		assertEquals("generateUniqueFile : " + notDir + " is not a directory", plain.getMessage());
	}
}
