/*
 * Loads a 3D model chosen through the Storage Access Framework into one shared in-memory holder
 * that other code reads through the getters. generateObjs reads an OBJ file, splits it into one
 * Obj per material group, then loads the matching MTL files (stripping leading tabs first) and the
 * diffuse texture bitmaps they name. generateStl detects whether an STL file is ASCII or binary
 * and fills four direct little-endian buffers with positions, zero texture coordinates, per-vertex
 * normals and sequential indices. isObj tells readers which of the two result sets the last load
 * filled, and clean empties the holder before another load.
 */
package com.prilario.common.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.prilario.obj3dmodelviewer.R;

import de.javagl.obj.Mtl;
import de.javagl.obj.MtlReader;
import de.javagl.obj.Obj;
import de.javagl.obj.ObjReader;
import de.javagl.obj.ObjSplitting;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjDataHolder {
    /**
     * Created lazily by getInstance; it holds the only copy of the loaded data.
     */
    private static ObjDataHolder INSTANCE;
    /**
     * Key used for both the material name and the Obj map entry when the model has no material
     * groups.
     */
    private static String NO_MATERIAL = "NONE";
    private ObjDataHolder() {}
    /**
     * Set to true by generateObjs and clean and to false by generateStl; readers use it through
     * isObj.
     */
    private boolean mIsLoadingObj = true;
    private ArrayList<String> mMaterialNames = new ArrayList<>();
    private Map<String, Obj> mObjs = new HashMap<>();
    private Map<String, Mtl> mMtls = new HashMap<>();
    private Map<String, Bitmap> mPngs = new HashMap<>();
    private FloatBuffer mStlVertices;
    /**
     * STL has no texture coordinates, so both processing paths fill this with pairs of 0.0f.
     */
    private FloatBuffer mStlTexCoords;
    private FloatBuffer mStlNormals;
    /**
     * One int per vertex, counting 0, 1, 2, ... because STL vertices are never shared between
     * facets.
     */
    private IntBuffer mStlWideIndices;

    public static ObjDataHolder getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ObjDataHolder();
        }
        return INSTANCE;
    }

    /**
     * Files are matched by whether their URI path contains a name, so all related files (OBJ, MTL
     * and textures) must be passed in the same array.
     */
    public void generateObjs(Context context, DocumentFile[] files) throws IOException {
        mIsLoadingObj = true;
        // Retrieve obj file
        Uri objUri = null;
        Obj obj = null;
        // Each path containing ".obj" overwrites the previous match, so the last such file in the
        // array is used.
        for (DocumentFile file: files) {
            if (file.getUri().getPath().contains(".obj")) {
                objUri = file.getUri();
            }
        }
        // Read errors are printed and rethrown, so a failure here ends the load before anything
        // else is filled.
        try (InputStream objStream = context.getContentResolver().openInputStream(objUri)) {
            obj = ObjReader.read(objStream);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        // Split obj by material groups
        Map<String, Obj> rawObjs = ObjSplitting.splitByMaterialGroups(obj);
        // A model with no material groups is kept whole under NO_MATERIAL so that readers still
        // find one entry.
        if (rawObjs.isEmpty()) {
            mObjs.put(NO_MATERIAL, obj);
            mMaterialNames.add(NO_MATERIAL);
        } else {
            // The split map replaces mObjs and its keys are added to the material names, so both
            // list the same material groups.
            mObjs = rawObjs;
            for (String newObjName: rawObjs.keySet()) {
                mMaterialNames.add(newObjName);
            }
        }

        // Retrieve material file for material groups and correct its format
        for (String mtlFileName : obj.getMtlFileNames()) {
            for (DocumentFile file : files) {
                // A file matches when its path contains the library name given in the OBJ; for
                // example, "model.mtl" matches ".../models/model.mtl".
                if (file.getUri().getPath().contains(mtlFileName)) {
                    Uri tempUri = file.getUri();
                    try (InputStream mtlStream = context.getContentResolver().openInputStream(tempUri)) {
                        // Leading tabs are removed first through correctMtlInputStream, and an
                        // error in one MTL file is only printed, so the other files are still
                        // tried.
                        List<Mtl> mtls = MtlReader.read(correctMtlInputStream(mtlStream));
                        for (Mtl mtl : mtls) {
                            // Materials are keyed by name, so a name defined again in a later file
                            // replaces the earlier entry.
                            mMtls.put(mtl.getName(), mtl);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Retrieve texture file for material groups
        boolean toastTextureFileMissing = false;
        for (String mtlName : mMtls.keySet()) {
            // The texture name comes from the material's map_Kd entry; materials without it are
            // skipped.
            String mtlFileName = mMtls.get(mtlName).getMapKd();
            boolean hasTexture = (mtlFileName != null);
            if (hasTexture) {
                boolean availableTexture = false;
                for (DocumentFile file : files) {
                    if (file.getUri().getPath().contains(mtlFileName)) {
                        Uri tempUri = file.getUri();
                        try (InputStream textureStream = context.getContentResolver().openInputStream(tempUri)) {
                            Bitmap bitmap = BitmapFactory.decodeStream(textureStream);
                            mPngs.put(mtlName, bitmap);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A file whose path matches counts as found even if opening or decoding it
                        // failed, so no missing-texture warning is raised for it.
                        availableTexture = true;
                    }
                }
                if (!availableTexture) {
                    toastTextureFileMissing = true;
                }
            }
        }
        // At most one toast is shown, however many textures are missing; it is posted to the UI
        // thread through the context cast to Activity.
        if (toastTextureFileMissing) {
            ((Activity) context).runOnUiThread(() ->
                    Toast.makeText(context,
                            R.string.loading_issue_missing_texture,
                            Toast.LENGTH_LONG).show());
        }
    }

    public void generateStl(Context context, DocumentFile documentFile) throws IOException {
        mIsLoadingObj = false;
        Uri stlUri = documentFile.getUri();
        try {
            InputStream stlUriStream = context.getContentResolver().openInputStream(stlUri);
            BufferedReader stlReader = new BufferedReader(new InputStreamReader(stlUriStream));
            // Only the first two lines are read, to decide the format; the stream is then closed
            // and opened again by the chosen processor.
            String line = stlReader.readLine();
            String secondLine = stlReader.readLine();
            stlReader.close();
            stlUriStream.close();
            // Whitespace runs are collapsed so that, for example, "  solid   cube" splits into
            // "solid" and "cube".
            line = line.trim().replaceAll("\\s+"," ");
            String[] splitLine = line.split(" ");

            // Process ASCII if the first word is solid and a facet or the end follows, otherwise
            // process binary, whose 80-byte header may also begin with solid
            if (splitLine[0].equalsIgnoreCase("solid") && secondLine != null
                    && secondLine.trim().matches("(?i)(facet|endsolid).*")) {
                // For example, "solid cube" followed by "facet normal 0 0 1" takes this ASCII
                // path.
                processASCIIStl(context, stlUri);
            } else {
                processBinaryStl(context, stlUri);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Reads the file twice: the first pass counts "vertex" lines to size the buffers and the
     * second pass fills them.
     */
    private void processASCIIStl(Context context, Uri stlUri) throws IOException {
        try {
            InputStream stlUriStream = context.getContentResolver().openInputStream(stlUri);
            BufferedReader stlReader = new BufferedReader(new InputStreamReader(stlUriStream));
            String line;
            int numVertices = 0;
            while ((line = stlReader.readLine()) != null) {
                if (line.contains("vertex")) {
                    numVertices++;
                }
            }
            stlReader.close();
            stlUriStream.close();

            // Rounds the count down to whole triangles, for example 6 vertex lines from two facets
            // give 6 vertices, 72 bytes of positions and 48 bytes of texture coordinates.
            int totalVertices = numVertices / 3 * 3;
            mStlVertices = ByteBuffer.allocateDirect(4 * 3 * totalVertices)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .asFloatBuffer();
            mStlTexCoords = ByteBuffer.allocateDirect(4 * 2 * totalVertices)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .asFloatBuffer();
            mStlNormals = ByteBuffer.allocateDirect(4 * 3 * totalVertices)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .asFloatBuffer();
            mStlWideIndices = ByteBuffer.allocateDirect(4 * 1 * totalVertices)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .asIntBuffer();

            stlUriStream = context.getContentResolver().openInputStream(stlUri);
            stlReader = new BufferedReader(new InputStreamReader(stlUriStream));
            int index = 0;
            while ((line = stlReader.readLine()) != null) {
                // Tokens are kept only if they contain a digit, which drops the "vertex" and
                // "normal" keywords and the empty strings produced by leading spaces.
                String[] splitLine = line.split(" ");
                if (line.contains("vertex")) {
                    for (String s : splitLine) {
                        if (s.matches(".*\\d.*")) {
                            float f = Float.parseFloat(s);
                            mStlVertices.put(f);
                        }
                    }
                    mStlTexCoords.put(0.0f);
                    mStlTexCoords.put(0.0f);
                    mStlWideIndices.put(index);
                    index++;
                }
                // The same normal is written three times, once for each vertex of the facet, so
                // normals stay aligned with positions at three floats per vertex.
                if (line.contains("normal")) {
                    for (String s : splitLine) {
                        if (s.matches(".*\\d.*")) {
                            float f = Float.parseFloat(s);
                            mStlNormals.put(f);
                        }
                    }
                    for (String s : splitLine) {
                        if (s.matches(".*\\d.*")) {
                            float f = Float.parseFloat(s);
                            mStlNormals.put(f);
                        }
                    }
                    for (String s : splitLine) {
                        if (s.matches(".*\\d.*")) {
                            float f = Float.parseFloat(s);
                            mStlNormals.put(f);
                        }
                    }
                }
            }
            stlUriStream.close();

            // Each buffer is moved back to position 0 so readers start from the first element.
            mStlVertices.position(0);
            mStlVertices.rewind();
            mStlTexCoords.position(0);
            mStlTexCoords.rewind();
            mStlNormals.position(0);
            mStlNormals.rewind();
            mStlWideIndices.position(0);
            mStlWideIndices.rewind();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Layout read here: an 80-byte header, a little-endian facet count, then for each facet 50
     * bytes made of a normal, three vertices (twelve floats) and a two-byte attribute count.
     */
    private void processBinaryStl(Context context, Uri stlUri) throws IOException {
        try {
            InputStream stlUriStream = context.getContentResolver().openInputStream(stlUri);
            byte[] header = new byte[80];
            stlUriStream.read(header, 0, 80);
            byte[] numFacetsBytes = new byte[4];
            stlUriStream.read(numFacetsBytes, 0, 4);
            ByteBuffer numFacetsByteBuffer = ByteBuffer.wrap(numFacetsBytes);
            numFacetsByteBuffer.order(ByteOrder.LITTLE_ENDIAN);

            int numFacets = numFacetsByteBuffer.getInt();

            byte[] facetBytes = readRemainingBytes(stlUriStream);
            // Each facet needs 50 bytes, so for example 1000 remaining bytes allow at most 20
            // facets; a negative or larger count is rejected before any buffer is sized from it.
            if (numFacets < 0 || numFacets > facetBytes.length / 50) {
                stlUriStream.close();
                throw new IOException("Facet count " + numFacets
                        + " does not match the data in the file");
            }
            ByteBuffer facetByteBuffer = ByteBuffer.wrap(facetBytes);
            facetByteBuffer.order(ByteOrder.LITTLE_ENDIAN);

            // Each facet becomes three separate vertices, so 20 facets give 60 vertices and 720
            // bytes of position data.
            int totalVertices = 3 * numFacets;
            mStlVertices = ByteBuffer.allocateDirect(4 * 3 * totalVertices)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .asFloatBuffer();
            mStlTexCoords = ByteBuffer.allocateDirect(4 * 2 * totalVertices)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .asFloatBuffer();
            mStlNormals = ByteBuffer.allocateDirect(4 * 3 * totalVertices)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .asFloatBuffer();
            mStlWideIndices = ByteBuffer.allocateDirect(4 * 1 * totalVertices)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .asIntBuffer();

            for (int i = 0; i < numFacets; i++) {
                // The first three floats of each record are the facet normal; they are copied to
                // all three of its vertices.
                float i1 = facetByteBuffer.getFloat();
                float j1 = facetByteBuffer.getFloat();
                float k1 = facetByteBuffer.getFloat();
                float i2 = facetByteBuffer.getFloat();
                float j2 = facetByteBuffer.getFloat();
                float k2 = facetByteBuffer.getFloat();
                mStlVertices.put(i2);
                mStlVertices.put(j2);
                mStlVertices.put(k2);
                mStlTexCoords.put(0.0f);
                mStlTexCoords.put(0.0f);
                mStlNormals.put(i1);
                mStlNormals.put(j1);
                mStlNormals.put(k1);
                // Indices follow the record order, so facet 2 gets indices 6, 7 and 8.
                mStlWideIndices.put(i * 3);

                float i3 = facetByteBuffer.getFloat();
                float j3 = facetByteBuffer.getFloat();
                float k3 = facetByteBuffer.getFloat();
                mStlVertices.put(i3);
                mStlVertices.put(j3);
                mStlVertices.put(k3);
                mStlTexCoords.put(0.0f);
                mStlTexCoords.put(0.0f);
                mStlNormals.put(i1);
                mStlNormals.put(j1);
                mStlNormals.put(k1);
                mStlWideIndices.put(i * 3 + 1);

                float i4 = facetByteBuffer.getFloat();
                float j4 = facetByteBuffer.getFloat();
                float k4 = facetByteBuffer.getFloat();
                mStlVertices.put(i4);
                mStlVertices.put(j4);
                mStlVertices.put(k4);
                mStlTexCoords.put(0.0f);
                mStlTexCoords.put(0.0f);
                mStlNormals.put(i1);
                mStlNormals.put(j1);
                mStlNormals.put(k1);
                mStlWideIndices.put(i * 3 + 2);

                // Skip the attribute byte count
                facetByteBuffer.getShort();

            }
            stlUriStream.close();

            mStlVertices.position(0);
            mStlVertices.rewind();
            mStlTexCoords.position(0);
            mStlTexCoords.rewind();
            mStlNormals.position(0);
            mStlNormals.rewind();
            mStlWideIndices.position(0);
            mStlWideIndices.rewind();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Reads until end of stream in 8 KB chunks, so the returned array holds everything after the
     * facet count, however many read calls that takes.
     */
    private static byte[] readRemainingBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int count;
        while ((count = inputStream.read(chunk)) != -1) {
            outputStream.write(chunk, 0, count);
        }
        return outputStream.toByteArray();
    }

    /**
     * Removes every leading tab from each line and rejoins the lines with "\n", so "\t\tKd 1 0 0"
     * becomes "Kd 1 0 0"; the result is a UTF-8 stream in memory.
     */
    public InputStream correctMtlInputStream(InputStream inputStream) {
        BufferedReader bufferedReader =
                new BufferedReader( new InputStreamReader(inputStream));
        String line;
        String correctFormat = "";
        try {
            while ((line = bufferedReader.readLine()) != null) {
                if (!line.equalsIgnoreCase("")) {
                    while (!line.isEmpty() && line.charAt(0) == '\t') {
                        line = line.substring(1);
                    }
                }
                correctFormat = correctFormat + line + "\n";
            }
        } catch (Exception e) {
            // A read error is only printed, and the lines read so far are still returned.
            e.printStackTrace();
        }
        return new ByteArrayInputStream(
                correctFormat.getBytes(Charset.forName("UTF-8")));
    }

    /**
     * Empties the OBJ maps and names and returns to OBJ mode; the STL buffers are cleared, which
     * resets their position and limit but does not change their contents.
     */
    public void clean() {
        mIsLoadingObj = true;
        mMaterialNames.clear();
        mObjs.clear();
        mMtls.clear();
        mPngs.clear();
        if (mStlVertices != null) {
            mStlVertices.clear();
        }
        if (mStlTexCoords != null) {
            mStlTexCoords.clear();
        }
        if (mStlNormals != null) {
            mStlNormals.clear();
        }
        if (mStlWideIndices != null) {
            mStlWideIndices.clear();
        }
    }

    public ArrayList<String> getMaterialNames() {
        return mMaterialNames;
    }

    public Map<String, Obj> getObjs() {
        return mObjs;
    }

    public Map<String, Mtl> getMtls() {
        return mMtls;
    }

    public Map<String, Bitmap> getPngs() {
        return mPngs;
    }

    public FloatBuffer getStlVertices() {
        return mStlVertices;
    }

    public FloatBuffer getStlTexCoords() {
        return mStlTexCoords;
    }

    public FloatBuffer getStlNormals() {
        return mStlNormals;
    }

    public IntBuffer getStlWideIndices() {
        return mStlWideIndices;
    }

    /**
     * True after generateObjs or clean and false after generateStl, telling readers whether to use
     * the OBJ maps or the STL buffers.
     */
    public boolean isObj() {
        return mIsLoadingObj;
    }
}
