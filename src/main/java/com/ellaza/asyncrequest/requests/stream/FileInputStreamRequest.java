package com.ellaza.asyncrequest.requests.stream;

import com.ellaza.asyncrequest.ExecutionContext;
import com.ellaza.asyncrequest.Request;
import com.ellaza.asyncrequest.exceptions.RequestCanceledException;
import com.ellaza.asyncrequest.exceptions.ResponseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
* Return {@link FileInputStream} obtained from
* file path.
*
*/
public class FileInputStreamRequest extends Request<FileInputStream> {

    /**
     * Bundle key used both to store and to read the file; the trailing space is part of the key.
     */
    private static final String KEY_FILE = "FILE ";

    /**
     * Create request
     * @param filePath - path from where input stream should reads bytes
     */
    public FileInputStreamRequest(String filePath) {
        // A null path throws from new File before the null check in the other constructor is
        // reached.
        this(new File(filePath));
    }

    /**
     * Create request
     * @param file - file from where input stream should reads bytes
     */
    public FileInputStreamRequest(File file) {
        super();
        if (file == null) {
            throw new IllegalArgumentException();
        }
        getRequestArguments().putSerializable(KEY_FILE, file);
    }

    /**
     * Opens a {@link FileInputStream} for the stored file.
     * @return stream reading the given file
     */
    @Override
    public FileInputStream execute(ExecutionContext context) throws ResponseException, RequestCanceledException {
        File file = (File) getRequestArguments().getSerializable(KEY_FILE);
        FileInputStream result;
        try {
            // A new stream is opened on every execute and the caller must close it; a missing file
            // becomes ResponseException.
            result = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new ResponseException(e);
        }
        return result;
    }

}
