/*
 * Lists and extracts ZIP archives by running a bundled unzip executable through shell commands,
 * and packs a single file into a new ZIP with java.util.zip. Before each command is built,
 * getUnzipPath copies that executable from the app assets when it is missing and makes it
 * executable. Call open first: it checks the archive type with the password, parses the listing
 * into mFileList for list, findFile, exists and isDir, and stores the file name and password that
 * extract and extract2 reuse. Failures are reported as ErrDef codes in mLastError, and archive
 * paths, destinations and passwords are escaped and double-quoted before they enter a command.
 */
package com.altevia.phone.util;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UtilsZip extends UnPack {
    String mFileName;
    String mPassword;
    /**
     * Holds the result of checkType: "ZIP", "encrypted" or an empty string.
     */
    String mType;
    private static final String Name_Unzip = "unzip";

    public UtilsZip(Context context){
        super(context);
        mPassword = "";
        mFileList = new ArrayList<ZipFileInfo>();
    };

    /**
     * One entry from the unzip -Z listing, with the path exactly as the listing prints it.
     */
    class ZipFileInfo{
        boolean isDir;
        String path;
    };

    List<ZipFileInfo> mFileList;

    // Escapes the characters that keep a special meaning inside double quotes in a shell command
    private static String escapeQuoted(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added for the later characters are not
        // doubled again; for example a"b$c becomes a\"b\$c.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
    }

    // Wraps a non-empty value in double quotes for a shell command; an empty value yields no argument
    private static String quotedArg(String value) {
        if (value == null || value.length() == 0) {
            return "";
        }
        return "\"" + escapeQuoted(value) + "\"";
    }

    @Override
    public boolean open(String archiveFile, String pwd) {
        // unzip -Z file.zip
        //  加密的zip需要正确的密码
        mType = checkType(archiveFile, pwd);
        mFileName = archiveFile;
        mPassword = pwd;
        if (mType.length() <= 0){
            mLastError = ErrDef.ErrorCode.UnSupportArchivedFile;
            return false;
        } else if (mType == "encrypted"){
            mLastError = ErrDef.ErrorCode.WrongPassword;
            return false;
        }

        ShellUtils.CommandResult result ;
        String anUnzipPath = getUnzipPath();
        ShellUtils shellUtils = ShellUtils.newInstance();
        String cmd =  anUnzipPath + " -Z " + "\"" + escapeQuoted(archiveFile) + "\"";
        result = shellUtils.exec(cmd, true, true, 600);

        String outStr = result.msg();
        if (outStr == null || outStr.length() <= 0 || result.result != 0) {
            return false;
        }

        // skip the two header lines and the trailing summary line
        String[] lstFile = outStr.split("\n");
        // Output with fewer than three lines has no entry lines, so open returns false.
        for (int i = 2; i < lstFile.length-1; i++) {
            ZipFileInfo oneInfo = new ZipFileInfo();
            String line = lstFile[i];
            // The name is all that follows the eighth field, spaces included.
            String[] splits1 = line.trim().split("\\s+", 9);
            oneInfo.isDir = splits1[0].trim().startsWith("d");
            oneInfo.path = splits1[splits1.length-1].trim();
            // Entries are appended without clearing the list, so a second open on the same object
            // adds to the earlier entries.
            mFileList.add(oneInfo);
        }

        // An archive that parses but lists no entries counts as a failure, and mLastError is left
        // unchanged.
        return mFileList.size()>0;
    }

    @Override
    public void close() {

    }

    @Override
    public List<String> list(String mask) {
        List<String> lstName = new ArrayList<>();
        for (ZipFileInfo oneInfo : mFileList) {
            // An empty mask returns every listed path; otherwise each path is tested against the
            // wildcard mask.
            if (mask.length() == 0 || StringUtil.wildcardMatch(mask, oneInfo.path))
                lstName.add(oneInfo.path);
        }
        return lstName;
    }

    public List<String> findFile(String filterName) {
        List<String> lstName = new ArrayList<>();
        for (ZipFileInfo oneInfo : mFileList) {
            // Unlike list, entries with an empty path are skipped and the filter is always
            // applied.
            if (oneInfo.path.length() > 0 && StringUtil.wildcardMatch(filterName, oneInfo.path))
                lstName.add(oneInfo.path);
        }
        return lstName;
    }

    public String checkFileName(String fileName) {
        return fileName;
    }

    @Override
    public boolean exists(String checkFile) {
        // Windows-style separators are turned into forward slashes so they match the listing; the
        // comparison is exact and case-sensitive.
        String check = checkFile.replace("\\", "/");
        for (ZipFileInfo oneInfo : mFileList) {
            if (oneInfo.path.equals(check))
                return true;
        }
        return false;
    }

    @Override
    public boolean isDir(String fileName) {
        String check = fileName.replace("\\", "/");
        for (ZipFileInfo oneInfo : mFileList) {
            if (oneInfo.path.equals(check))
                return oneInfo.isDir;
        }
        // An unknown name gives false, just as a listed plain file does.
        return false;
    }

    @Override
    public boolean extract(String dstPath, String fileFilter) {
        ShellUtils shellUtils = ShellUtils.newInstance();
        String anUnzipPath = getUnzipPath();
        // -o overwrites existing files, and -P supplies the password stored by open.
        String cmd =  anUnzipPath + " -oP " + "\"" + escapeQuoted(mPassword) + "\" " + "\"" + escapeQuoted(mFileName) + "\" " + quotedArg(fileFilter) + " -d " + "\"" + escapeQuoted(dstPath) + "\"";
        ErrDef.ErrorCode errCode = ErrDef.ErrorCode.NoError;
        ShellUtils.CommandResult result = shellUtils.exec(cmd, true, 600);
        if(null != result){
            String errMsg = result.msg();
            if (result.result != 0)
                errMsg = result.errorMsg;
            if (errMsg.contains("incorrect password")) {
                errCode = ErrDef.ErrorCode.WrongPassword;
            }
            // This check runs after the password check, so it overrides WrongPassword when both
            // messages appear.
            if (errMsg.contains("cannot find zipfile")) {//不支持的压缩文件
                errCode = ErrDef.ErrorCode.UnSupportArchivedFile;
            }
            // A non-zero exit with neither known message becomes UndefError, while a zero exit
            // with no known message stays NoError.
            if (result.result != 0  && errCode == ErrDef.ErrorCode.NoError) {
                errCode = ErrDef.ErrorCode.UndefError;
            }
        }else {
            errCode = ErrDef.ErrorCode.UndefError;
        }
        mLastError = errCode;
        return errCode == ErrDef.ErrorCode.NoError;
    }

    @Override
    public String getType() {
        return mType;
    }


    /**
     * Lists the archive at the given path without touching mFileList or the stored state. The exit
     * status is not checked, and empty output returns null instead of an empty list.
     */
    public List<String> listAll(String strZipPath) {
        List<String> lst = new ArrayList<>();
        ShellUtils shellUtils = ShellUtils.newInstance();

        String anUnzipPath = getUnzipPath();
        String cmd =  anUnzipPath + " -Z " + "\"" + escapeQuoted(strZipPath) + "\"";
        ShellUtils.CommandResult result ;
        result = shellUtils.exec(cmd, true, 600);

        String outStr = result.msg();
        if (outStr == null || outStr.length() <= 0) {
            return null;
        }

        String[] lstFile = outStr.split("\n");
        for (int i = 2; i < lstFile.length-1; i++) {
            String line = lstFile[i];
            String[] splits1 = line.trim().split("\\s+", 9);
            lst.add(splits1[splits1.length-1].trim());
        }
        return lst;
    }

    public String checkType(String fileName, String strPassword) {
        ShellUtils shellUtils = ShellUtils.newInstance();
        String anUnzipPath = getUnzipPath();
        // Tests only the *.img entries, with the given password. "incorrect password" marks the
        // archive encrypted. Other output without "cannot find zipfile" marks it ZIP. No output
        // gives "".
        String cmd =  anUnzipPath + " " + "-tP " + "\"" + escapeQuoted(strPassword) + "\" " + "\"" + escapeQuoted(fileName) + "\" " + "\"*.img\"";
        ShellUtils.CommandResult result = shellUtils.exec(cmd, 600);
        String outStr = result.msg();
        boolean isEncrypted = !StringUtil.isEmpty(outStr)  && outStr.contains("incorrect password");
        // "encrypted" is tested before "ZIP", and open depends on these exact three results.
        return isEncrypted ? "encrypted" : !StringUtil.isEmpty(outStr)  && !outStr.contains("cannot find zipfile") ? "ZIP" : "";
    }

    private String getUnzipPath() {

        String unzipNameInAsset = "files/unzip";
        // The executable lives in the tools directory under the work directory, and this is the
        // path that is copied to and returned.
        String targetDir = FileMan.getWorkDir() + File.separator + FileMan.getFileTypeString(FileMan.FileType.FT_Tools);

        String unzipPath = FileMan.getInstance().getFilePath(Name_Unzip, FileMan.FileType.FT_Tools);
        // The copy happens only when FileMan knows no path for the tool or that file does not
        // exist.
        if (unzipPath.length() == 0 || !new File(unzipPath).exists()) {
            FileMan.copyAssetsFile(unzipNameInAsset, targetDir, Name_Unzip);
        }
        // chmod runs on every call, so a copy made by an earlier call also gets execute
        // permission.
        ShellUtils.newInstance().exec("chmod 755 " + targetDir + File.separator + Name_Unzip, true);
        return targetDir + File.separator + Name_Unzip;
    }

    public static synchronized int compress(String inputPath, String outputPath) {
        int ret = -1;
        ZipOutputStream zipOut = null;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(outputPath);
            zipOut = new ZipOutputStream(out);
            // The entry name is inputPath exactly as given, directories included, not only the
            // file name.
            ZipEntry entry = new ZipEntry(inputPath);
            zipOut.putNextEntry(entry);
            Files.copy(new File(inputPath).toPath(), zipOut);
            zipOut.flush();
            ret = 0;
        } catch (FileNotFoundException e) {
            MLog.e(e);
            ret = -1;
        } catch (IOException e) {
            MLog.e(e);
            ret = -2;
        } finally {
            if (zipOut != null) {
                try {
                    zipOut.close();
                } catch (IOException e) {
                    MLog.e(e);
                    // Returning from finally replaces any earlier code. The results are 0 for
                    // success, -1 if a file cannot be opened, -2 for another I/O error, -3 if
                    // closing the zip stream fails and -4 if closing the file stream fails.
                    return -3;
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    MLog.e(e);
                    return -4;
                }
            }
        }
        return ret;
    }

    /**
     * Extracts like extract, but logs each output line through MShellExecListener and returns the
     * extracted names instead of setting mLastError.
     */
    public List<String> extract2(String dstPath, String fileFilter) {
        List<String> lst = new ArrayList<>();

        String anUnzipPath = getUnzipPath();
        ShellUtils shellUtils = ShellUtils.newInstance();
        String cmd =  anUnzipPath + " -oP " + "\"" + escapeQuoted(mPassword) + "\" " + "\"" + escapeQuoted(mFileName) + "\" " + quotedArg(fileFilter) + " -d " + "\"" + escapeQuoted(dstPath) + "\"";
        ShellUtils.ShellExecMsgListener listener = new MShellExecListener();
        ShellUtils.CommandResult result = shellUtils.exec(cmd, true, true, 600, listener);
        // A non-zero exit returns an empty list.
        if(result.result == 0){
            String[] lstFile = result.msg().split("\n");
            // The first line of output is skipped; each later line contributes what follows its
            // first field.
            for (int i = 1; i < lstFile.length; i++) {
                String line = lstFile[i];
                // For example, "inflating: dir/a.img" contributes "dir/a.img"; the split limit of
                // 2 keeps names with spaces whole.
                String[] splits1 = line.trim().split("\\s+", 2);
                lst.add(splits1[splits1.length-1].trim());
            }
        }
        return lst;
    }

    public class MShellExecListener implements ShellUtils.ShellExecMsgListener {

        @Override
        public void outPut(String oneLine) {
            MLog.i(oneLine);
        }

    }
    /**
     * Extracts one member from any archive with its own password, ignoring the state stored by
     * open, and returns the error code instead of setting mLastError.
     */
    public ErrDef.ErrorCode easyExtract(String zipFile, String dstPath, String srcFile, String strPassword){
        List<String> lst = new ArrayList<>();
        ErrDef.ErrorCode errCode = ErrDef.ErrorCode.NoError;

        String anUnzipPath = getUnzipPath();
        ShellUtils shellUtils = ShellUtils.newInstance();
        String cmd =  anUnzipPath + " -oP " + "\"" + escapeQuoted(strPassword) + "\" " + "\"" + escapeQuoted(zipFile) + "\" \"" + escapeQuoted(srcFile) + "\" " + " -d " + "\"" + escapeQuoted(dstPath) + "\"";
        ShellUtils.CommandResult result = shellUtils.exec(cmd, true, true, 600);
        String errMsg = result.msg();
        // The same message checks as in extract, but only the normal output is scanned, whatever
        // the exit status.
        if (errMsg.contains("incorrect password")) {
            errCode = ErrDef.ErrorCode.WrongPassword;
        }
        if (errMsg.contains("cannot find zipfile")) {//不支持的压缩文件
            errCode = ErrDef.ErrorCode.UnSupportArchivedFile;
        }
        if (result.result != 0  && errCode == ErrDef.ErrorCode.NoError) {
            errCode = ErrDef.ErrorCode.UndefError;
        }

        String[] lstFile = result.msg().split("\n");
        for (int i = 1; i < lstFile.length; i++) {
            String line = lstFile[i];
            String[] splits1 = line.trim().split("\\s+");
            lst.add(splits1[splits1.length-1].trim());
        }
        return errCode;
    }

}
