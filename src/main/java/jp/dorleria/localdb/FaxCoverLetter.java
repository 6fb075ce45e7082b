/*
 * Holds a fax cover letter's file number, name and path, fixed at construction and Serializable;
 * toString returns the file name, so any default string rendering shows that name.
 */
package jp.dorleria.localdb;

import java.io.Serializable;

public class FaxCoverLetter implements Serializable {
    private static final long serialVersionUID = 609128174943992790L;
    
    private String mFileNo;
    private String mFileName;
    private String mFilePath;

    public FaxCoverLetter(String fileNo, String fileName, String filePath) {
        mFileNo = fileNo;
        mFileName = fileName;
        mFilePath = filePath;
    }

    public String getFileNo() {
        return mFileNo;
    }

    public String getFileName() {
        return mFileName;
    }

    public String getFilePath() {
        return mFilePath;
    }

    @Override
    public String toString() {
        return getFileName();
    }
}
