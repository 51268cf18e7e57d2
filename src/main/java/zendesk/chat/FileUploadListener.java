/*
 * Receives upload progress as bytes sent out of total bytes.
 */
package zendesk.chat;

public interface FileUploadListener {
    void onProgress(String uploadedFileId, long uploadedBytes, long totalBytes);
}
