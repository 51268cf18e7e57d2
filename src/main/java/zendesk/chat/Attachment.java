/*
 * Holds one chat file's details, with optional image size, and compares by value over every field.
 * A null in any field counts as equal only to another null. Size is hashed by folding its high and
 * low 32 bits together.
 */
package zendesk.chat;

import android.support.annotation.Nullable;

import java.io.File;

/**
 * A file sent in the chat. A file this device sends carries the local file until the service
 * gives its URL; one from the service has the URL and no file.
 */
public class Attachment {

    private final Metadata metadata;
    private final String name;
    private final String mimeType;
    private final long size;
    private final String url;
    private final File file;

    Attachment(@Nullable Metadata metadata, String name, @Nullable String mimeType, long size,
               @Nullable String url, @Nullable File file) {
        this.metadata = metadata;
        this.name = name;
        this.mimeType = mimeType;
        this.size = size;
        this.url = url;
        this.file = file;
    }

    @Nullable
    public Metadata getMetadata() {
        return metadata;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public String getMimeType() {
        return mimeType;
    }

    public long getSize() {
        return size;
    }

    @Nullable
    public String getUrl() {
        return url;
    }

    @Nullable
    public File getFile() {
        return file;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Attachment that = (Attachment) o;

        // Size is compared first because it is cheap. Each nullable field then counts as equal
        // when both are null or both are equal.
        if (size != that.size) return false;
        if (metadata != null ? !metadata.equals(that.metadata) : that.metadata != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (mimeType != null ? !mimeType.equals(that.mimeType) : that.mimeType != null) return false;
        if (url != null ? !url.equals(that.url) : that.url != null) return false;
        // The File fields compare by their path names, not by the contents on disk.
        return file != null ? file.equals(that.file) : that.file == null;
    }

    @Override
    public int hashCode() {
        // Each field adds to the running total times 31, and a null field adds 0.
        int result = metadata != null ? metadata.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (mimeType != null ? mimeType.hashCode() : 0);
        // Folds the long into an int. For example, a size of 2^32 + 5 gives 1 XOR 5 in the low
        // bits, so it adds 4.
        result = 31 * result + (int) (size ^ (size >>> 32));
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (file != null ? file.hashCode() : 0);
        return result;
    }

    /**
     * The size of an image, in pixels.
     */
    public static class Metadata {

        private final int width;
        private final int height;

        Metadata(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Metadata metadata = (Metadata) o;

            return width == metadata.width && height == metadata.height;
        }

        @Override
        public int hashCode() {
            // For a 10 by 20 image this gives 31 * 10 + 20 = 330.
            return 31 * width + height;
        }
    }
}
