package com.baidu.duer.dcs.ces.event;

/**
 * 待发送文件(以上传数据的md5命名)的记录.
 */
public class FileData {
    private String mFileName;
    private String mFileState;

    public FileData(String fileName, String fileState) {
        mFileName = fileName;
        mFileState = fileState;
    }

    public String getFileName() {
        return mFileName;
    }

    /**
     * @return "0" 发送中, "1" 发送失败
     */
    public String getFileState() {
        return mFileState;
    }
}
