// Stand-in for com.google.android.gms.drive.MetadataChangeSet of play-services-drive (not served).
package com.google.android.gms.drive;

public class MetadataChangeSet {

    String title;
    String description;
    String mimeType;
    boolean starred;

    public static class Builder {
        private final MetadataChangeSet changes = new MetadataChangeSet();

        public Builder setTitle(String title) {
            changes.title = title;
            return this;
        }

        public Builder setDescription(String description) {
            changes.description = description;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            changes.mimeType = mimeType;
            return this;
        }

        public Builder setStarred(boolean starred) {
            changes.starred = starred;
            return this;
        }

        public MetadataChangeSet build() {
            return changes;
        }
    }
}
