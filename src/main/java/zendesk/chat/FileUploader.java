package zendesk.chat;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.zendesk.logger.Logger;
import com.zendesk.util.FileUtils;
import com.zendesk.util.MimeUtils;
import com.zendesk.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Uploads files to the Chat backend using an {@link okhttp3.OkHttpClient}.
 */
class FileUploader {

    /**
     * Non-final so tests can replace them; buildRequest reads both on every call.
     */
    @VisibleForTesting static String SCHEME = "https";

    @VisibleForTesting static int PORT = 443;

    private static final String LOG_TAG = "FileUploader";

    /**
     * Fallback content type used when no MIME type can be guessed from the file's extension.
     */
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    private final OkHttpClient okHttpClient;

    private final DataNode dataNode;

    private final Connection connection;



    FileUploader(OkHttpClient okHttpClient, DataNode dataNode, Connection connection) {
        this.dataNode = dataNode;
        this.okHttpClient = okHttpClient;
        this.connection = connection;
    }


    /**
     * Performs the actual upload
     *
     * @param fileUploadId           a unique reference to the file upload job
     * @param file                   the file to be uploaded
     * @param fileUploadListener     [optional] to receive notification of the upload's progress
     * @param completionCallback     listens for the upload job's {@link DeliveryStatus}
     */
    void send(String fileUploadId, File file, @Nullable FileUploadListener fileUploadListener, final CompletionCallback<DeliveryStatus> completionCallback) {
        // A null socket id means the connection is closed, so the upload ends as CANCELLED without
        // any network call.
        String socketId = connection.getSocketId();

        if (socketId == null) {
            Logger.e(LOG_TAG, "File cannot be uploaded while the connection is closed.");
            completionCallback.onCompleted(DeliveryStatus.CANCELLED);
            return;
        }

        okhttp3.Request request = buildRequest(fileUploadId, socketId, file, fileUploadListener);
        // The callbacks run on OkHttp's dispatcher thread. Exactly one of them fires, so
        // completionCallback is called once per send.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // I/O failures carry no HTTP status, so they are reported as
                // FAILED_UNKNOWN_REASON.
                completionCallback.onCompleted(DeliveryStatus.FAILED_UNKNOWN_REASON);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // Every HTTP response, error codes included, is mapped by its status code alone.
                // The body is not read, so closing it hands the connection back.
                response.close();
                completionCallback.onCompleted(DeliveryStatus.fromHttpStatusCode(response.code()));
            }
        });
    }

    /**
     * Constructs a {@link okhttp3.Request request} to initiate the upload of the file to the Zendesk Chat backend.
     *
     * @param fileUploadId           a unique reference to the file upload job.
     * @param socketId               the id of the currently active {@link Connection}.
     * @param file                   the file to be uploaded.
     * @param fileUploadListener     [optional] to receive notification of the upload's progress.
     * @return the {@link okhttp3.Request} to initiate the upload of the file to the Zendesk Chat backend.
     */
    private okhttp3.Request buildRequest(String fileUploadId, String socketId, File file, @Nullable FileUploadListener fileUploadListener) {
        // HttpUrl.Builder rejects a null or malformed host, so the server entry must be set before
        // any upload.
        String server = dataNode.getString(Arrays.asList("connection", "server$string"));
        String zopimMid = dataNode.getString(Arrays.asList("livechat", "profile", "mid$string"));
        String zopimUid = dataNode.getString(Arrays.asList("livechat", "profile", "uid$string"));

        // fileUploadId goes out as both ts and __messageID. Encoded parameters keep existing
        // percent escapes as they are.
        HttpUrl httpUrl = new HttpUrl.Builder()
                .scheme(SCHEME)
                .port(PORT)
                .host(server)
                .addPathSegments("client/widget/upload")
                .addEncodedQueryParameter("ts", fileUploadId)
                .addEncodedQueryParameter("__messageID", fileUploadId)
                .addEncodedQueryParameter("__socketID", socketId)
                .build();

        return new okhttp3.Request.Builder()
                .url(httpUrl)
                .post(new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addPart(MultipartBody.Part.create(buildMultiPartHeaders(fileUploadId, file.getName()), new MeteredRequestBody(fileUploadId, file, fileUploadListener)))
                        .build())
                .addHeader("X-Zopim-MID", zopimMid)
                .addHeader("X-Zopim-UID", zopimUid)
                .build();
    }

    /**
     * Builds the Content-Disposition headers of a multipart form part.
     *
     * @param name     the form field's name.
     * @param fileName the file's filename.
     * @return a {@link Headers} to send in a multipart HTTP request body.
     */
    private Headers buildMultiPartHeaders(String name, String fileName) {
        // Builds: form-data; name=<quoted upload id>; filename=<quoted file name>.
        StringBuilder contentDispositionBuilder = new StringBuilder("form-data; name=");
        OkHttpUtils.appendQuotedString(contentDispositionBuilder, name);

        // The filename part is left out when the name is null.
        if (fileName != null) {
            contentDispositionBuilder.append("; filename=");
            OkHttpUtils.appendQuotedString(contentDispositionBuilder, fileName);
        }

        // A plain add would throw on a non-ASCII file name. This variant lets it through.
        return new Headers.Builder()
                .addUnsafeNonAscii("Content-Disposition", contentDispositionBuilder.toString())
                .build();
    }

    /**
     * Wraps the file body so that each chunk written to the network reports cumulative progress to
     * the listener.
     */
    private static class MeteredRequestBody extends RequestBody {

        private final String uploadId;

        private final FileUploadListener listener;

        private final RequestBody requestBody;

        private MeteredRequestBody(String uploadId, File file, @Nullable FileUploadListener listener) {
            this.uploadId = uploadId;
            this.listener = listener;

            // The type is guessed from the extension only, never from the file content.
            String mimeType = MimeUtils.guessMimeTypeFromExtension(FileUtils.getFileExtension(file.getName()));
            if (StringUtils.isEmpty(mimeType)) {
                mimeType = DEFAULT_MIME_TYPE;
            }
            this.requestBody = RequestBody.create(MediaType.parse(mimeType), file);
        }

        @Override
        public MediaType contentType() {
            return requestBody.contentType();
        }

        @Override
        public void writeTo(@NonNull BufferedSink sink) throws IOException {
            // With no listener there is nothing to report, so the body is written straight to
            // OkHttp's sink.
            if (listener == null) {
                requestBody.writeTo(sink);
                return;
            }

            ForwardingSink forwardingSink = new ForwardingSink(sink) {
                long bytesWritten = 0L;

                @Override
                public void write(@NonNull Buffer source, long byteCount) throws IOException {
                    // Counting after the write succeeds keeps reported progress from exceeding
                    // what the sink accepted.
                    super.write(source, byteCount);
                    bytesWritten += byteCount;
                    // Example: a 10000-byte file written in chunks of 8192 and 1808 bytes reports
                    // 8192/10000, then 10000/10000.
                    listener.onProgress(uploadId, bytesWritten, requestBody.contentLength());
                }
            };

            BufferedSink bufferedSink = Okio.buffer(forwardingSink);
            requestBody.writeTo(bufferedSink);
            // The flush pushes the last buffered bytes through the counting sink, so the final
            // report reaches the full length. The sink is not closed, because closing would also
            // close OkHttp's underlying sink.
            bufferedSink.flush();
        }
    }

}
