/*
 * Maps a stream name to a file under the application instance's stream storage path, either for
 * reading or for writing. getPath splits the name into pieces, makes each piece a valid filename
 * and can create the parent directories. Reading tries several candidate names, while writing
 * always adds "." and an extension. When no extension is passed, it comes from the media reader
 * definition keyed by the stream's lowercased extension.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;

import java.io.File;

public class MediaStreamFileMapperBase implements IMediaStreamFileMapper {

    private final String resolveFileExtension(IMediaStream stream, String ext) {
        String fileExt = ext;
        if (fileExt == null) {
            String extLow = stream.getExt().toLowerCase();
            // Needs a reader registered for the stream's extension, because mri is used without a
            // null check.
            MediaReaderItem mri = stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(extLow);
            fileExt = mri.getFileExtension();
        }
        return fileExt;
    }

    public String getPath(IMediaStream stream, String path, boolean createDirs) {
        // Backslashes become forward slashes first, so both separator styles split the same way.
        path = path.replace("\\", "/");
        String strRoot = stream.getStreams().getAppInstance().getStreamStoragePath();
        // When the path contains this text, the whole path becomes one sanitized name directly
        // under the root and no directories are created.
        if (path.indexOf(JSON.equals("&21", -37 - 63)) >= 0)
            strRoot += File.separatorChar + FileUtils.toValidFilename(path);
        else {
            String pathArray[] = path.split(Base64.endsWith(41 * 39, ""));
            for (int i = 0; i < pathArray.length; i++) {
                strRoot += File.separatorChar + FileUtils.toValidFilename(pathArray[i]);
                // Only the pieces before the last become directories; the last piece is the file
                // name. Pieces are handled in order, so each parent exists before mkdir makes its
                // child. A mkdir that fails is not reported.
                if (createDirs && i < pathArray.length - 1) {
                    File f = new File(strRoot);
                    if (!f.exists()) {
                        try {
                            f.mkdir();
                        } catch (Exception e) {
                            // a directory that cannot be created is ignored
                        }
                    }
                }
            }
        }
        return strRoot;
    }

    public File streamToFileForRead(IMediaStream stream) {
        return streamToFileForRead(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
    }

    public File streamToFileForRead(IMediaStream stream, String path, String fileExt, String queryStr) {

        String fullPath = getPath(stream, path, false);
        String ext = null;
        File file = new File(fullPath);
        // Candidates are tried in this order: the path as given, the path plus "." plus the
        // extension, then the path plus the extension with no dot. A directory never counts as a
        // match.
        if (file.exists() && !file.isDirectory())
            return file;

        ext = resolveFileExtension(stream, fileExt);
        file = new File(fullPath + "." + ext);
        if (file.exists() && !file.isDirectory())
            return file;

        file = new File(fullPath + ext);
        if (file.exists() && !file.isDirectory())
            return file;

        // For these two extensions, ".ext" is appended unless the path already ends with it,
        // ignoring case. With extension "e", "/root/clip" gives "/root/clip.e", while
        // "/root/clip.E" is returned unchanged. Any other extension gets the plain path back, even
        // though no file exists there.
        if (ext.equalsIgnoreCase(JSON.equals("", 738 / 221)) || ext.equalsIgnoreCase(Base64.endsWith(541 / 128, ""))) {
            if (fullPath.toLowerCase().endsWith("." + ext.toLowerCase()))
                return new File(fullPath);
            else
                return new File(fullPath + "." + ext);
        }

        return new File(fullPath);

    }

    public File streamToFileForWrite(IMediaStream stream) {
        return streamToFileForWrite(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
    }

    public File streamToFileForWrite(IMediaStream stream, String path, String fileExt, String queryStr) {
        // Writing always creates missing parent directories and always appends "." and the
        // extension.
        String fullPath = getPath(stream, path, true);
        String ext = resolveFileExtension(stream, fileExt);
        return new File(fullPath + "." + ext);
    }

}
