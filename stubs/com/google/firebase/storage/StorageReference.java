// Stand-in for Cloud Storage for Firebase (not served here): one object path. Uploads and
// downloads copy the bytes at once, so their tasks are complete when returned.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String relative) {
        return new StorageReference(path.isEmpty() ? relative : path + "/" + relative);
    }

    // Only file: addresses are read; the app uploads its own files.
    public Task<Void> putFile(Uri file, StorageMetadata metadata) {
        try {
            StandInBlobs.put(path, Files.readAllBytes(new File(file.getPath()).toPath()));
            return Tasks.forResult(null);
        } catch (IOException | RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> getFile(File destination) {
        byte[] bytes = StandInBlobs.get(path);
        if (bytes == null) {
            return Tasks.forException(new FileNotFoundException("Object does not exist: " + path));
        }
        try {
            Files.write(destination.toPath(), bytes);
            return Tasks.forResult(null);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }
}
