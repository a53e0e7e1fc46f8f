/*
 * A read-only documents provider over a folder on disk, for tests. serve registers it through
 * Robolectric and returns a tree Uri whose document id is the folder's name. Each document id is a
 * '/'-joined path relative to the folder's parent, which is kept in the static sBase. Every call
 * to serve replaces sBase, so only the most recently served folder's parent is used. ShadowQuery
 * forwards Robolectric's query calls to the Bundle-based query path.
 */
package com.prilario.obj3dmodelviewer;

import android.content.ContentResolver;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The host's storage that the folder picker lists, for tests: document ids are paths below base,
 * the folder's own id is its name.
 */
public class FolderDocumentsProvider extends DocumentsProvider {

    /**
     * Test authority used both when registering the provider and inside every Uri it hands out.
     */
    static final String AUTHORITY = "com.prilario.obj3dmodelviewer.test.documents";
    /**
     * Base directory that document ids are resolved against; set by serve.
     */
    private static File sBase;

    /** Registers the provider over folder and returns the tree Uri a picker would hand back. */
    static Uri serve(File folder) {
        // Ids are kept relative to the parent, so the folder itself has the id "model" and its
        // files have ids like "model/model.obj".
        sBase = folder.getParentFile();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
        // The tree Uri carries the folder name as its root document id.
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getName());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        // A prefix test: "model/model.obj" and "model/a/b" both count as children of "model", so
        // descendants at any depth pass tree-Uri checks.
        return documentId.startsWith(parentDocumentId + "/");
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // Reports no roots; the tests reach documents only through tree Uris.
        return new MatrixCursor(new String[]{DocumentsContract.Root.COLUMN_ROOT_ID});
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        // Only the id column is filled, whatever projection is asked for.
        MatrixCursor cursor = new MatrixCursor(new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID});
        cursor.addRow(new Object[]{documentId});
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID});
        // Lists a single directory level, turning the child name "model.obj" under "model" into
        // the id "model/model.obj".
        for (String name : new File(sBase, parentDocumentId).list()) {
            cursor.addRow(new Object[]{parentDocumentId + "/" + name});
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        // Always opens read-only, whatever mode is requested.
        return ParcelFileDescriptor.open(new File(sBase, documentId), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Robolectric's resolver calls the five-argument query, which DocumentsProvider keeps final and
     * throwing; this hands it on to the Bundle form that DocumentsProvider answers.
     */
    @Implements(DocumentsProvider.class)
    public static class ShadowQuery {
        @RealObject
        private DocumentsProvider realProvider;

        @Implementation
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Packs the SQL-style arguments into a query Bundle, so the provider's Bundle-based
            // query answers.
            return realProvider.query(uri, projection,
                    ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
        }
    }
}
