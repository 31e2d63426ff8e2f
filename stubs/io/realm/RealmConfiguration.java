package io.realm;

import java.io.File;

/**
 * Stands for Realm's io.realm.RealmConfiguration (part of the file-backed Realm replacement in
 * stubs/): the file is "default.realm" in the app's files directory, as with Realm.
 */
public class RealmConfiguration {
    final File file;
    final long schemaVersion;
    final RealmMigration migration;

    private RealmConfiguration(Builder builder) {
        file = new File(Realm.applicationContext.getFilesDir(), "default.realm");
        schemaVersion = builder.schemaVersion;
        migration = builder.migration;
    }

    public static class Builder {
        private long schemaVersion;
        private RealmMigration migration;

        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
