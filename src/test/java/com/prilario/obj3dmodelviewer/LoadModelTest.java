/*
 * Exercises model loading end to end: MainActivity's OBJ and STL buttons, the document pickers
 * they open, the result sent back, and the ModelViewerActivity that opens. Models are written into
 * a temporary folder; OBJ folders are served through FolderDocumentsProvider, and STL files are
 * passed as file Uris. After loading, the tests check the data stored in ObjDataHolder, the
 * viewer's renderer count and camera translation, and the toasts and button visibility when a load
 * fails. Preferences are used to skip the one-time explanation dialogs and to drive the free-load
 * counter and the upgrade flag.
 */
package com.prilario.obj3dmodelviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.prilario.common.helpers.ObjDataHolder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Installs ShadowQuery so resolver queries against FolderDocumentsProvider get an answer.
 */
@Config(shadows = FolderDocumentsProvider.ShadowQuery.class)
public class LoadModelTest extends AppTest {

    /**
     * A 2×2 square in z = 0 split into two triangles, each with its own material. That gives two
     * material groups, and so two renderers in the viewer.
     */
    private static final String OBJ = "mtllib model.mtl\n"
            + "v 0 0 0\nv 2 0 0\nv 2 2 0\nv 0 2 0\n"
            + "usemtl red\nf 1 2 3\n"
            + "usemtl textured\nf 1 3 4\n";
    /**
     * "red" has only a colour; "textured" also names texture.png. Leaving that file out produces
     * the missing-texture case.
     */
    private static final String MTL = "newmtl red\n\tKd 1 0 0\n"
            + "newmtl textured\n\tKd 1 1 1\n\tmap_Kd texture.png\n";
    /**
     * Two facets forming a 3×3 square: 6 vertices give 18 position floats and 18 normal floats,
     * and every normal is (0, 0, 1).
     */
    private static final String ASCII_STL = "solid part\n"
            + "  facet normal 0.0 0.0 1.0\n    outer loop\n"
            + "      vertex 0.0 0.0 0.0\n      vertex 3.0 0.0 0.0\n      vertex 3.0 3.0 0.0\n"
            + "    endloop\n  endfacet\n"
            + "  facet normal 0.0 0.0 1.0\n    outer loop\n"
            + "      vertex 0.0 0.0 0.0\n      vertex 3.0 3.0 0.0\n      vertex 0.0 3.0 0.0\n"
            + "    endloop\n  endfacet\n"
            + "endsolid part\n";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Creates any missing parent folders, so a path like "model/model.obj" works on a fresh temp
     * root.
     */
    private File write(String path, byte[] content) throws Exception {
        File file = new File(temp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    private File write(String path, String content) throws Exception {
        return write(path, content.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Does not create folders, so it must come after a write into the same folder.
     */
    private File writeTexture(String path) throws Exception {
        File file = new File(temp.getRoot(), path);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A binary STL that declares declaredFacets and holds the given facets (three vertices each). */
    private static byte[] binaryStl(int declaredFacets, float[]... facets) {
        // Binary STL layout, little-endian: an 80-byte header, a facet count, then 50 bytes per
        // facet (normal 12, three vertices 36, attribute 2). Two facets give 84 + 100 = 184 bytes.
        // The declared count may differ from the facets given, which is how truncated files are
        // built.
        ByteBuffer buffer = ByteBuffer.allocate(84 + 50 * facets.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.position(80);
        buffer.putInt(declaredFacets);
        for (float[] vertices : facets) {
            buffer.putFloat(0).putFloat(0).putFloat(1);
            for (float v : vertices) {
                buffer.putFloat(v);
            }
            buffer.putShort((short) 0);
        }
        return buffer.array();
    }

    /** The picker the app has just opened, or null. */
    private static Intent nextPicker(MainActivity main) {
        // Idles the looper first so posted starts are recorded. Taking from both start lists
        // leaves the next call to see only new starts.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        // The same start, from the list of all starts.
        shadowOf(main).getNextStartedActivity();
        return picker == null ? null : picker.intent;
    }

    private static Intent press(MainActivity main, int buttonId) {
        main.findViewById(buttonId).performClick();
        return nextPicker(main);
    }

    /**
     * Marks both explanation dialogs as already seen, so each button press goes straight to a
     * picker.
     */
    private static MainActivity startAppPastTheDialogs() throws Exception {
        preferences().edit().putBoolean("HAS_SEEN_LOAD_OBJ_DIALOG", true)
                .putBoolean("HAS_SEEN_LOAD_STL_DIALOG", true).apply();
        return startApp();
    }

    /** Answers the picker with uri and waits for the model to load; returns the viewer it opens. */
    private static ModelViewerActivity pick(MainActivity main, Intent picker, Uri uri) throws Exception {
        // Sends the chosen Uri back as the picker's result, then polls until a start of the viewer
        // is recorded.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(ModelViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertFalse(viewer.getExtras().getBoolean("isExample"));
        ModelViewerActivity activity = Robolectric.buildActivity(ModelViewerActivity.class, viewer).setup().get();
        // Called directly, with null arguments, so the viewer's surface setup runs without a real
        // GL surface.
        activity.onSurfaceCreated(null, null);
        return activity;
    }

    private static int rendererCount(ModelViewerActivity viewer) {
        // Reads the private fields mVirtualObject.objectRenderers by reflection to count the
        // renderers built.
        Object model = ReflectionHelpers.getField(viewer, "mVirtualObject");
        return ((List<?>) ReflectionHelpers.getField(model, "objectRenderers")).size();
    }

    /** Answers the picker with uri, for a load that fails: the toast shows and the buttons come back. */
    private static void pickAndExpectToast(MainActivity main, Intent picker, Uri uri, int message) throws Exception {
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        waitFor(() -> main.getString(message).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_buttons_layout).getVisibility());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void loadObjOpensAFolderWithMaterialsAndATexture() throws Exception {
        write("model/model.obj", OBJ);
        write("model/model.mtl", MTL);
        writeTexture("model/texture.png");
        // The provider is registered before the app starts, so the picked tree Uri resolves.
        Uri folder = FolderDocumentsProvider.serve(new File(temp.getRoot(), "model"));
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();

        // The first press shows the explanation, and its positive button opens the picker. The
        // second press opens a picker directly, so AD_COUNTER reads 2 after the two openings.
        main.findViewById(R.id.load_obj_button).performClick();
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.load_obj_model_message), shadowOf(explanation).getMessage().toString());
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, nextPicker(main).getAction());
        Intent picker = press(main, R.id.load_obj_button);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        assertEquals(2, preferences().getInt("AD_COUNTER", 0));

        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(folder));
        // While loading runs, the progress bar shows and the buttons are hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.objLoadingProgressBar).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.main_buttons_layout).getVisibility());
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent viewerIntent = shadowOf(main).getNextStartedActivity();
        assertFalse(viewerIntent.getExtras().getBoolean("isExample"));
        assertEquals(2, ObjDataHolder.getInstance().getMtls().size());
        assertEquals(1, ObjDataHolder.getInstance().getPngs().size());

        ModelViewerActivity viewer = Robolectric.buildActivity(ModelViewerActivity.class, viewerIntent).setup().get();
        viewer.onSurfaceCreated(null, null);
        // One renderer per material group: red and textured.
        assertEquals(2, rendererCount(viewer));
        // The model spans 0..2 in x and y: the camera centres it and stands back twice its size.
        assertEquals(-1f, viewer.mTranslationX, 1e-6f);
        assertEquals(-1f, viewer.mTranslationY, 1e-6f);
        assertEquals(-4f, viewer.mTranslationZ, 1e-6f);

        // Pausing and resuming brings the buttons back and hides the progress bar.
        controller.pause().resume();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_buttons_layout).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.objLoadingProgressBar).getVisibility());
    }

    @Test
    public void loadObjReportsHarmlessMistakesInTheFolder() throws Exception {
        // Three folders: one with no OBJ, one whose vertex line cannot be parsed, and one whose
        // material names a texture file that is absent. Only the last opens the viewer, with a
        // missing-texture toast and both renderers.
        write("notes/readme.txt", "no model here");
        write("broken/model.obj", "v a b c\nf 1 2 3\n");
        write("untextured/model.obj", OBJ);
        write("untextured/model.mtl", MTL);
        MainActivity main = startAppPastTheDialogs();

        pickAndExpectToast(main, press(main, R.id.load_obj_button),
                FolderDocumentsProvider.serve(new File(temp.getRoot(), "notes")), R.string.loading_does_not_contain_obj_message);
        pickAndExpectToast(main, press(main, R.id.load_obj_button),
                FolderDocumentsProvider.serve(new File(temp.getRoot(), "broken")), R.string.loading_issue_failed_to_import_model);

        ModelViewerActivity viewer = pick(main, press(main, R.id.load_obj_button),
                FolderDocumentsProvider.serve(new File(temp.getRoot(), "untextured")));
        assertEquals(main.getString(R.string.loading_issue_missing_texture), ShadowToast.getTextOfLatestToast());
        assertEquals(2, rendererCount(viewer));
    }

    @Test
    public void loadStlShowsItsDialogOnceThenOpensAnAsciiStl() throws Exception {
        Uri stl = Uri.fromFile(write("part.stl", ASCII_STL));
        MainActivity main = startApp();

        main.findViewById(R.id.load_stl_button).performClick();
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.load_stl_model_message), shadowOf(explanation).getMessage().toString());
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent picker = nextPicker(main);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The explanation appears only once; the second press opens the single-file picker
        // directly.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, press(main, R.id.load_stl_button).getAction());

        ModelViewerActivity viewer = pick(main, picker, stl);
        ObjDataHolder holder = ObjDataHolder.getInstance();
        // 2 facets × 3 vertices × 3 floats = 18. There is one wide index per vertex, so 6, and the
        // last normal float (the z of the sixth normal) is 1.
        assertEquals(18, holder.getStlVertices().limit());
        assertEquals(18, holder.getStlNormals().limit());
        assertEquals(6, holder.getStlWideIndices().limit());
        assertEquals(1f, holder.getStlNormals().get(17), 0f);
        assertEquals(1, rendererCount(viewer));
        // A 3×3 model puts the camera back twice its size, at −6.
        assertEquals(-6f, viewer.mTranslationZ, 1e-6f);
    }

    @Test
    public void loadStlOpensABinaryStlAndRefusesOtherFiles() throws Exception {
        Uri text = Uri.fromFile(write("part.txt", ASCII_STL));
        Uri stl = Uri.fromFile(write("part.stl", binaryStl(2,
                new float[]{0, 0, 0, 4, 0, 0, 4, 4, 0}, new float[]{0, 0, 0, 4, 4, 0, 0, 4, 0})));
        MainActivity main = startAppPastTheDialogs();

        // The same ASCII content under a .txt name is refused with the not-STL toast.
        pickAndExpectToast(main, press(main, R.id.load_stl_button), text, R.string.loading_does_not_contain_stl_message);

        ModelViewerActivity viewer = pick(main, press(main, R.id.load_stl_button), stl);
        ObjDataHolder holder = ObjDataHolder.getInstance();
        assertEquals(18, holder.getStlVertices().limit());
        // Index 3 is the x of the first facet's second vertex, which is 4.
        assertEquals(4f, holder.getStlVertices().get(3), 0f);
        // Index 5 holds 5: vertices are not shared, so indices simply count up.
        assertEquals(5, holder.getStlWideIndices().get(5));
        assertEquals(1, rendererCount(viewer));
        // A 4×4 model gives a camera distance of 8.
        assertEquals(-8f, viewer.mTranslationZ, 1e-6f);
    }

    @Test
    public void binaryStlWhoseHeaderBeginsWithSolidOpensAsBinary() throws Exception {
        byte[] content = binaryStl(1, new float[]{0, 0, 0, 2, 0, 0, 2, 2, 0});
        byte[] header = "solid exported".getBytes(StandardCharsets.US_ASCII);
        // Overwrites the start of the header with "solid", the keyword that opens an ASCII STL,
        // while the body stays binary.
        System.arraycopy(header, 0, content, 0, header.length);
        Uri stl = Uri.fromFile(write("exported.stl", content));
        MainActivity main = startAppPastTheDialogs();

        pick(main, press(main, R.id.load_stl_button), stl);
        ObjDataHolder holder = ObjDataHolder.getInstance();
        assertEquals(9, holder.getStlVertices().limit());
        // A single facet gives 9 floats; index 7 is the y of the third vertex, which is 2.
        assertEquals(2f, holder.getStlVertices().get(7), 0f);
    }

    @Test
    public void binaryStlWithMoreFacetsThanDataFailsToImport() throws Exception {
        // Declares 5 facets but holds one: 134 bytes, where 5 facets would need 334.
        Uri stl = Uri.fromFile(write("short.stl", binaryStl(5, new float[]{0, 0, 0, 1, 0, 0, 1, 1, 0})));
        MainActivity main = startAppPastTheDialogs();
        pickAndExpectToast(main, press(main, R.id.load_stl_button), stl, R.string.loading_issue_failed_to_import_model);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.objLoadingProgressBar).getVisibility());
    }

    @Test
    public void freeModelLimitBlocksLoadingUntilUpgraded() throws Exception {
        MainActivity main = startAppPastTheDialogs();
        // With four loads already counted, one more picker opens; the press after it shows the
        // expired dialog instead of a picker.
        preferences().edit().putInt("AD_COUNTER", 4).apply();

        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, press(main, R.id.load_obj_button).getAction());
        assertNull(press(main, R.id.load_stl_button));
        AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.demo_expired_dialog_title), shadowOf(expired).getTitle().toString());
        // The negative button only closes the dialog; on the next blocked press, the positive
        // button leads on to the upgrade dialog.
        expired.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(expired.isShowing());

        assertNull(press(main, R.id.load_obj_button));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.upgrade_dialog_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void upgradedAppNeitherCountsNorBlocks() throws Exception {
        MainActivity main = startAppPastTheDialogs();
        // With the upgrade flag set, a picker opens even though the counter is past the limit, and
        // the counter stays at 9.
        preferences().edit().putBoolean("HAS_UPGRADE", true).putInt("AD_COUNTER", 9).apply();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, press(main, R.id.load_stl_button).getAction());
        assertEquals(9, preferences().getInt("AD_COUNTER", 0));
    }
}
