/*
 * Manages Unix file ownership and POSIX permissions for uploaded files and directories. Ownership
 * changes run as shell commands through sh -c via ProcExec. The current user and group ids come
 * from "id -u" and "id -g" and are cached in static fields shared by every instance. Permission
 * changes all pass through changeMod, which either replaces a path's permissions with one of four
 * fixed sets or merges a set into the existing ones. takeOwnership finishes by setting rwxr--r--
 * once chown or its fallback command has run without throwing.
 */
package com.calnera.client.fcslargefile.common;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashSet;
import java.util.Set;

public class FcsUnixFSTk extends FcsFSTk {
    /**
     * Cached output of "id -u"; null means it has not been fetched yet.
     */
    private static String _svUid = null;
    private static String _svGid = null;
    private static final String _svDefChownCmd = "chown";


    /**
     * With includeExistingPerms, the result is the union: existing rwx------ plus r--r--r-- gives
     * rwxr--r--. Without it, the given set replaces the current permissions outright.
     */
    private void changeMod(Set<PosixFilePermission> newPerms, String fileOrDir, boolean includeExistingPerms)
            throws Exception {
        Path file = Paths.get(fileOrDir);


        if (includeExistingPerms) {
            Set<PosixFilePermission> perms = Files
                    .getFileAttributeView(file, PosixFileAttributeView.class)
                    .readAttributes().permissions();
            // work on a copy so the shared permission sets are not altered
            newPerms = new HashSet<>(newPerms);
            newPerms.addAll(perms);
        }

        Files.getFileAttributeView(file, PosixFileAttributeView.class).setPermissions(newPerms);
    }


    /**
     * Builds the command text from the three arrays through CheckArgs and runs it under sh -c,
     * handing back the ProcExec result.
     */
    private ProcExec systemCall(
            String[] prefixes,
            String[] cmds,
            String[] suffixes)
            throws Exception {

        String command = CheckArgs(prefixes, cmds, suffixes);
        ProcExec exec = ProcExec.exec(new ProcessBuilder("sh", "-c", command));
        return exec;
    }

    /**
     * Runs a raw command line under sh -c and returns only its captured stdout.
     */
    private String systemCall(String command)
            throws Exception {
        ProcExec exec = ProcExec.exec(new ProcessBuilder("sh", "-c", command));
        return exec.stdout;
    }

    /**
     * These sets are shared across calls, so changeMod copies a set before merging into it,
     * leaving these values unchanged.
     */
    private Set<PosixFilePermission> posixPerms_RWX_USER_R_ALL = PosixFilePermissions.fromString("rwxr--r--");
    private Set<PosixFilePermission> posixPerms_RWX_USER_RW_ALL = PosixFilePermissions.fromString("rwxrw-rw-");
    private Set<PosixFilePermission> posixPerms_RWX_ALL = PosixFilePermissions.fromString("rwxrwxrwx");
    private Set<PosixFilePermission> posixPerms_R_ALL = PosixFilePermissions.fromString("r--r--r--");

    @Override
    public void takeOwnership(String uploadPath)
            throws Exception {
        takeOwnership(uploadPath, _svDefChownCmd);
    }

    @Override
    public void takeOwnership(String uploadPath, String chownCommand)
            throws Exception {
        try {
            //chown
            String uid = getUid();
            String gid = getGid();

            // A null or empty command falls back to plain chown.
            if (null == chownCommand || chownCommand.length() == 0) {
                chownCommand = _svDefChownCmd;
            }

            systemCall(new String[]{"sudo "}, new String[]{chownCommand, uid + ":" + gid, uploadPath}, null);
        } catch (Throwable chownErr) {
            try {
                //special code when chown failed.
                systemCall(new String[]{"ENOChgOwn "}, new String[]{uploadPath}, null);
            } catch (Exception chmodErr) {
                throw new Exception(
                        chmodErr.getMessage() + "\nOriginal Error was : " + chownErr.toString(), chmodErr);
            }
        }
        //chmod 744 ${file}
        changeMod(posixPerms_RWX_USER_R_ALL, uploadPath, false);
    }

    public String getUid()
            throws Exception {
        if (null == _svUid) {
            _svUid = systemCall("id -u");
        }
        return _svUid;
    }


    public String getGid()
            throws Exception {
        if (null == _svGid) {
            _svGid = systemCall("id -g");
        }
        return _svGid;
    }

    @Override
    public void allowRead(String filePath)
            throws Exception {
        changeMod(posixPerms_RWX_USER_R_ALL, filePath, false);
    }

    @Override
    public void setWritable(String dirPath)
            throws Exception {
        changeMod(posixPerms_RWX_USER_RW_ALL, dirPath, false);
    }

    @Override
    public void makeReadeableForServer(String serverReadableFileOrDir)
            throws Exception {
        //chmod a+r ${file}
        changeMod(posixPerms_R_ALL, serverReadableFileOrDir, true);
    }

    /**
     * The path must be at least two levels deep, or getParentFile() yields null and the first call
     * throws. The grandparent is changed before the parent.
     */
    @Override
    public void giveDirectoryTraversalRights(File revertableDirectory)
            throws Exception {
        //chmod 777 on the grandparent and parent directories of the given file
        changeMod(posixPerms_RWX_ALL, revertableDirectory.getParentFile().getParent(), false);
        changeMod(posixPerms_RWX_ALL, revertableDirectory.getParent(), false);
    }
}
