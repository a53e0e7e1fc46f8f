/*
 * Builds one or more ObjectRenderer instances from mesh data and then drives them as a group. Mesh
 * data comes from OBJ models read with the javagl Obj library or from STL buffers held by the
 * ObjDataHolder singleton. Each mesh becomes direct, native-order buffers with 16-bit indices, and
 * a mesh too large for 16-bit indices is split into several parts, each getting its own renderer.
 * Missing texture coordinates and normals are generated, and every part's vertices widen one
 * shared bounding box. Renderers only accumulate in objectRenderers, so the create methods must
 * run before draw and the setters, and calling them again adds more parts.
 */
package com.prilario.common.rendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.prilario.common.helpers.ObjDataHolder;

import de.javagl.obj.Mtl;
import de.javagl.obj.Obj;
import de.javagl.obj.ObjData;
import de.javagl.obj.ObjReader;
import de.javagl.obj.ObjSplitting;
import de.javagl.obj.ObjUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ComplexObjectRenderer {
	
	private static final String TAG = ComplexObjectRenderer.class.getSimpleName();
	/**
	 * Grows with each created part and is never cleared; draw and the setters below act on every
	 * entry.
	 */
	private final List<ObjectRenderer> objectRenderers = new ArrayList<>();
	/**
	 * Shared by every part, so after creation it bounds the whole model; updated in place by
	 * updateBoundingBox.
	 */
	private float[] mBoundingBox = new float[6];
	
	public void createFromObjDataHolder(Context context) throws IOException {
		ObjDataHolder objDataHolder = ObjDataHolder.getInstance();
		// isObj chooses between the per-material OBJ maps and the STL buffers of the same holder.
		if (objDataHolder.isObj()) {
			ArrayList<String> names = objDataHolder.getMaterialNames();
			Map<String, Obj> objs = objDataHolder.getObjs();
			Map<String, Mtl> mtls = objDataHolder.getMtls();
			Map<String, Bitmap> pngs = objDataHolder.getPngs();
			// The material name is the key into all three maps, so each material's geometry gets
			// its own Mtl and bitmap and becomes its own set of renderers.
			for (String name : names) {
				Obj obj = objs.get(name);
				createRenderers(context, ObjUtils.convertToRenderable(obj), mtls.get(name), pngs.get(name));
			}
		} else {
			createStlRenderers(context, objDataHolder);
		}
	}
	
	public void createFromInputStreamAndBitmap(Context context, InputStream objInputStream, Bitmap bitmap) throws IOException {
		Obj obj = ObjReader.read(objInputStream);
		Obj renderableObj = ObjUtils.convertToRenderable(obj);
		createRenderers(context, renderableObj, null, bitmap);
	}
	
	/**
	 * @param renderableObj imported .obj converted into a renderable Obj
	 * @param mtl           material properties
	 */
	private void createRenderers(Context context, Obj renderableObj, Mtl mtl, Bitmap bitmap) throws IOException {
		// The 65000-vertex cap keeps every face index below 65536, so the later (short) cast keeps
		// all 16 bits and loses no index.
		if (renderableObj.getNumVertices() <= 65000) {
			IntBuffer vertexIndices = ObjData.getFaceVertexIndices(renderableObj, 3);
			FloatBuffer vertices = ObjData.getVertices(renderableObj);
			updateBoundingBox(vertices);
			FloatBuffer textures = ObjData.getTexCoords(renderableObj, 2);
			if (textures.limit() == 0) {
				// Positions have 3 floats per vertex and texture coordinates 2, so 300 vertex
				// floats (100 vertices) give 300 * 2 / 3 = 200 zeroed texture floats.
				textures = generateTextureCoordinates(vertices.limit() * 2 / 3);
			}
			FloatBuffer normals = ObjData.getNormals(renderableObj);
			if (normals.limit() == 0) {
				// This must run before the index copy below: it reads vertexIndices but rewinds it
				// afterwards, so the while loop still sees every index.
				normals = generateVertexNormals(vertexIndices, vertices);
			}
			// Two bytes per short index; direct, native-order storage is the form OpenGL ES buffer
			// uploads take.
			ByteBuffer bb = ByteBuffer.allocateDirect(2 * vertexIndices.limit());
			bb.order(ByteOrder.nativeOrder());
			ShortBuffer indices = bb.asShortBuffer();
			while (vertexIndices.hasRemaining()) {
				indices.put((short) vertexIndices.get());
			}
			indices.rewind();
			createRenderer(context, vertices, textures, normals, indices, mtl, bitmap);
		} else {
			// Each part is then handled like the small case above, so one large OBJ adds several
			// entries to objectRenderers and widens the box once per part.
			List<Obj> objs = ObjSplitting.splitByMaxNumVertices(renderableObj, 65000);
			for (int i = 0; i < objs.size(); i++) {
				Obj obj = objs.get(i);
				IntBuffer vertexIndices = ObjData.getFaceVertexIndices(obj, 3);
				FloatBuffer vertices = ObjData.getVertices(obj);
				updateBoundingBox(vertices);
				FloatBuffer textures = ObjData.getTexCoords(obj, 2);
				if (textures.limit() == 0) {
					textures = generateTextureCoordinates(vertices.limit() * 2 / 3);
				}
				FloatBuffer normals = ObjData.getNormals(obj);
				if (normals.limit() == 0) {
					normals = generateVertexNormals(vertexIndices, vertices);
				}
				ByteBuffer bb = ByteBuffer.allocateDirect(2 * vertexIndices.limit());
				bb.order(ByteOrder.nativeOrder());
				ShortBuffer indices = bb.asShortBuffer();
				while (vertexIndices.hasRemaining()) {
					indices.put((short) vertexIndices.get());
				}
				indices.rewind();
				Bitmap btmp = null;
				// Every part gets its own copy of the bitmap instead of all parts sharing one
				// Bitmap instance.
				if (bitmap != null) {
					//clone
					btmp = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
				}
				createRenderer(context, vertices, textures, normals, indices, mtl, btmp);
			}
		}
	}
	
	private void createStlRenderers(Context context, ObjDataHolder objDataHolderInst) {
		FloatBuffer vertices = objDataHolderInst.getStlVertices();
		FloatBuffer textures = objDataHolderInst.getStlTexCoords();
		FloatBuffer normals = objDataHolderInst.getStlNormals();
		IntBuffer indices = objDataHolderInst.getStlWideIndices();
		int totalIndices = indices.limit();
		// 65004 is 21668 whole triangles and below 65536, so each chunk ends on a triangle
		// boundary and fits 16-bit indices; for example 150000 indices give n = 2 full chunks and
		// remaining = 19992.
		int n = totalIndices / 65004;
		int remaining = totalIndices % 65004;
		// With fewer than 65004 indices everything goes into one renderer without slicing.
		if (n == 0) {
			updateBoundingBox(vertices);
			ByteBuffer bb = ByteBuffer.allocateDirect(2 * indices.limit());
			bb.order(ByteOrder.nativeOrder());
			ShortBuffer shortIndices = bb.asShortBuffer();
			while (indices.hasRemaining()) {
				shortIndices.put((short) indices.get());
			}
			shortIndices.rewind();
			try {
				// A failed renderer is only logged, so the other parts are still created.
				createRenderer(context, vertices, textures, normals, shortIndices, null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			
			// Bulk copies into arrays so each chunk can be sliced by float offset.
			float[] verticesArr = new float[vertices.limit()];
			vertices.get(verticesArr);
			float[] texturesArr = new float[textures.limit()];
			textures.get(texturesArr);
			float[] normalsArr = new float[normals.limit()];
			normals.get(normalsArr);
			int[] indicesArr = new int[indices.limit()];
			indices.get(indicesArr);
			
			for (int i = 0; i < n; i++) {
				
				FloatBuffer vbb = FloatBuffer.allocate(65004 * 3);
				// Chunk i starts at vertex float i * 65004 * 3, so chunk 1 begins at float 195012;
				// texture and normal arrays use the same chunk stride with 2 and 3 floats per
				// vertex.
				vbb.put(verticesArr, i * 65004 * 3, 65004 * 3);
				vbb.position(0);
				updateBoundingBox(vbb);
				
				FloatBuffer tbb = FloatBuffer.allocate(65004 * 2);
				tbb.put(texturesArr, i * 65004 * 2, 65004 * 2);
				tbb.position(0);
				
				FloatBuffer nbb = FloatBuffer.allocate(65004 * 3);
				nbb.put(normalsArr, i * 65004 * 3, 65004 * 3);
				nbb.position(0);
				
				IntBuffer ibb = IntBuffer.allocate(65004);
				ibb.put(indicesArr, 0, 65004);
				ibb.position(0);
				
				ByteBuffer bb = ByteBuffer.allocateDirect(2 * ibb.limit());
				bb.order(ByteOrder.nativeOrder());
				ShortBuffer indicesShort = bb.asShortBuffer();
				while (ibb.hasRemaining()) {
					indicesShort.put((short) ibb.get());
				}
				indicesShort.rewind();
				try {
					createRenderer(context, vbb, tbb, nbb, indicesShort, null, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			
			// The leftover vertices after the n full chunks become one last, smaller renderer.
			FloatBuffer vbb = FloatBuffer.allocate(remaining * 3);
			vbb.put(verticesArr, n * 65004 * 3, remaining * 3);
			vbb.position(0);
			updateBoundingBox(vbb);
			
			FloatBuffer tbb = FloatBuffer.allocate(remaining * 2);
			tbb.put(texturesArr, n * 65004 * 2, remaining * 2);
			tbb.position(0);
			
			FloatBuffer nbb = FloatBuffer.allocate(remaining * 3);
			nbb.put(normalsArr, n * 65004 * 3, remaining * 3);
			nbb.position(0);
			
			IntBuffer ibb = IntBuffer.allocate(remaining);
			ibb.put(indicesArr, 0, remaining);
			ibb.position(0);
			
			ByteBuffer bb = ByteBuffer.allocateDirect(2 * ibb.limit());
			bb.order(ByteOrder.nativeOrder());
			ShortBuffer indicesShort = bb.asShortBuffer();
			while (ibb.hasRemaining()) {
				indicesShort.put((short) ibb.get());
			}
			indicesShort.rewind();
			try {
				createRenderer(context, vbb, tbb, nbb, indicesShort, null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Reads the buffer as x, y, z triples and only ever widens the six box values; a limit that is
	 * not a multiple of 3 makes temp[i + 1] or temp[i + 2] run past the array and throw. Rewinding
	 * before and after means the caller's position does not matter and later readers start from
	 * the first float.
	 */
	public void updateBoundingBox(FloatBuffer vertexBuffer) {
		int limit = vertexBuffer.limit();
		float[] temp = new float[limit];
		vertexBuffer.rewind();
		vertexBuffer.get(temp);
		
		// Bounding box layout: minX, minY, minZ, maxX, maxY, maxZ
		for (int i = 0; i < limit; i += 3) {
			float x = temp[i];
			float y = temp[i + 1];
			float z = temp[i + 2];
			if (x < mBoundingBox[0]) {
				mBoundingBox[0] = x;
			}
			if (y < mBoundingBox[1]) {
				mBoundingBox[1] = y;
			}
			if (z < mBoundingBox[2]) {
				mBoundingBox[2] = z;
			}
			if (x > mBoundingBox[3]) {
				mBoundingBox[3] = x;
			}
			if (y > mBoundingBox[4]) {
				mBoundingBox[4] = y;
			}
			if (z > mBoundingBox[5]) {
				mBoundingBox[5] = z;
			}
		}
		vertexBuffer.rewind();
	}
	
	/**
	 * Unit normal of the triangle from the cross product (vec2 - vec1) x (vec3 - vec1); swapping
	 * the winding order flips its sign. A triangle of zero area gives the zero vector.
	 */
	public float[] computeVertexNormal(float[] vec1, float[] vec2, float[] vec3) {
		float ux = vec1[0];
		float uy = vec1[1];
		float uz = vec1[2];
		
		float vx = vec2[0];
		float vy = vec2[1];
		float vz = vec2[2];
		
		float wx = vec3[0];
		float wy = vec3[1];
		float wz = vec3[2];
		
		float p1x = vx - ux;
		float p1y = vy - uy;
		float p1z = vz - uz;
		
		float p2x = wx - ux;
		float p2y = wy - uy;
		float p2z = wz - uz;
		
		float nx = (p1y * p2z) - (p1z * p2y);
		float ny = (p1z * p2x) - (p1x * p2z);
		float nz = (p1x * p2y) - (p1y * p2x);
		
		float mag = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
		// A degenerate triangle of zero area has no direction and adds nothing to its vertices.
		if (mag == 0) {
			return new float[]{0, 0, 0};
		}
		
		return new float[]{nx / mag, ny / mag, nz / mag};
	}
	
	/**
	 * The material values from computeMaterialProperties and setColor(mtl) are applied before the
	 * GL buffers are created, and the finished renderer is appended to objectRenderers.
	 */
	private void createRenderer(Context context, FloatBuffer vertexBuffer,
	                            FloatBuffer texCoords, FloatBuffer normals,
	                            ShortBuffer indicesShort, Mtl mtl,
	                            Bitmap bitmap) throws IOException {
		ObjectRenderer objectRenderer = new ObjectRenderer();
		float[] materialProperties = computeMaterialProperties(mtl);
		objectRenderer.setMaterialProperties(materialProperties[0], materialProperties[1], materialProperties[2], materialProperties[3]);
		objectRenderer.setColor(mtl);
		Bitmap textureBitmap;
		if (bitmap == null) {
			// Color.rgb takes 0–255 channel ints, so the renderer's color values are truncated and
			// used as such for the fill.
			textureBitmap = Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888);
			// Without a texture, fill a placeholder bitmap with the material color.
			Canvas c = new Canvas(textureBitmap);
			c.drawColor(Color.rgb((int) objectRenderer.getColor()[0],
					(int) objectRenderer.getColor()[1], (int) objectRenderer.getColor()[2]));
		} else {
			textureBitmap = bitmap;
		}
		objectRenderer.createOnGlThread(context, vertexBuffer, texCoords, normals,
				indicesShort, textureBitmap);
		objectRenderers.add(objectRenderer);
	}
	
	/**
	 * Parts are drawn in creation order with the same camera matrices and position.
	 */
	public void draw(
			float[] cameraView, float[] cameraPerspective, float[] cameraPosition) {
		for (ObjectRenderer objectRenderer : objectRenderers) {
			objectRenderer.draw(cameraView, cameraPerspective, cameraPosition);
		}
	}
	
	public void setBlendMode(ObjectRenderer.BlendMode blendMode) {
		for (ObjectRenderer objectRenderer : objectRenderers) {
			objectRenderer.setBlendMode(blendMode);
		}
	}
	
	/**
	 * Overrides, for every existing renderer, the per-material values set in createRenderer;
	 * renderers created afterwards keep their own values.
	 */
	public void setMaterialProperties(float ambient, float diffuse, float specular, float specularPower) {
		for (ObjectRenderer objectRenderer : objectRenderers) {
			objectRenderer.setMaterialProperties(ambient, diffuse, specular,
					specularPower);
		}
	}
	
	/**
	 * Every part gets the same model matrix and scale, so the split pieces move together as one
	 * model.
	 */
	public void updateModelMatrix(float[] modelMatrix, float scaleFactor) {
		for (ObjectRenderer objectRenderer : objectRenderers) {
			objectRenderer.updateModelMatrix(modelMatrix, scaleFactor);
		}
	}
	
	/**
	 * Returns ambient, diffuse, specular and specular power in that order, as createRenderer
	 * passes them to setMaterialProperties.
	 */
	public float[] computeMaterialProperties(Mtl mtl) {
		float[] materialProperties = new float[4];
		if (mtl == null) {
			// Without a material, fixed defaults are used: ambient 0.3, diffuse 1.0, specular 1.0,
			// power 6.0.
			materialProperties[0] = 0.3f;
			materialProperties[1] = 1.0f;
			materialProperties[2] = 1.0f;
			materialProperties[3] = 6.0f;
		} else {
			// Ambient is the mean of the Ka channels, e.g. Ka (0.2, 0.4, 0.6) gives 0.4; diffuse
			// is the mean of Kd, and specular and power are set to 0.
			materialProperties[0] = (mtl.getKa().get(0)
					+ mtl.getKa().get(1)
					+ mtl.getKa().get(2)) / 3f;
			materialProperties[1] = (mtl.getKd().get(0)
					+ mtl.getKd().get(1)
					+ mtl.getKd().get(2)) / 3f;
			materialProperties[2] = 0;
			materialProperties[3] = 0;
		}
		return materialProperties;
	}
	
	/**
	 * Every coordinate is 0, so each vertex samples the same texel; with the placeholder bitmap
	 * the whole mesh shows the fill color.
	 */
	public FloatBuffer generateTextureCoordinates(int bufferSize) {
		float[] tempTextureCoordinates = new float[bufferSize];
		for (int i = 0; i < bufferSize; i++) {
			tempTextureCoordinates[i] = 0;
		}
		FloatBuffer texBB = ByteBuffer.allocateDirect(4 * tempTextureCoordinates.length)
				.order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		texBB.put(tempTextureCoordinates);
		texBB.position(0);
		texBB.rewind();
		return texBB;
	}
	
	/**
	 * Assumes three indices per triangle and three floats per vertex; the result has one normal
	 * per vertex, the same length as the vertex buffer.
	 */
	public FloatBuffer generateVertexNormals(IntBuffer vertexIndices, FloatBuffer vertices) {
		int indexLimit = vertexIndices.limit();
		int[] indices = new int[indexLimit];
		vertexIndices.rewind();
		vertexIndices.get(indices);
		
		int vertexLimit = vertices.limit();
		float[] verticesArr = new float[vertexLimit];
		vertices.rewind();
		vertices.get(verticesArr);
		
		float[] normalsArr = new float[vertexLimit];
		
		// Accumulate each face normal onto its three vertices, then normalize.
		for (int i = 0; i < indexLimit; i += 3) {
			
			int xIndex = indices[i];
			int yIndex = indices[i + 1];
			int zIndex = indices[i + 2];
			
			float[] x = new float[3];
			float[] y = new float[3];
			float[] z = new float[3];
			
			// A vertex index k addresses floats 3k to 3k + 2, e.g. index 5 reads
			// verticesArr[15..17].
			x[0] = verticesArr[xIndex * 3];
			x[1] = verticesArr[xIndex * 3 + 1];
			x[2] = verticesArr[xIndex * 3 + 2];
			
			y[0] = verticesArr[yIndex * 3];
			y[1] = verticesArr[yIndex * 3 + 1];
			y[2] = verticesArr[yIndex * 3 + 2];
			
			z[0] = verticesArr[zIndex * 3];
			z[1] = verticesArr[zIndex * 3 + 1];
			z[2] = verticesArr[zIndex * 3 + 2];
			
			// The face normal is already unit length (zero for a face of zero area), so each vertex
			// ends up with the unweighted average direction of its faces, independent of triangle
			// area.
			float[] normalVector = computeVertexNormal(x, y, z);
			
			normalsArr[xIndex * 3] += normalVector[0];
			normalsArr[xIndex * 3 + 1] += normalVector[1];
			normalsArr[xIndex * 3 + 2] += normalVector[2];
			
			normalsArr[yIndex * 3] += normalVector[0];
			normalsArr[yIndex * 3 + 1] += normalVector[1];
			normalsArr[yIndex * 3 + 2] += normalVector[2];
			
			normalsArr[zIndex * 3] += normalVector[0];
			normalsArr[zIndex * 3 + 1] += normalVector[1];
			normalsArr[zIndex * 3 + 2] += normalVector[2];
			
		}
		// Each summed normal is scaled to unit length; a vertex touched by two faces with normals
		// (0,0,1) and (0,1,0) sums to (0,1,1) and ends as about (0, 0.707, 0.707).
		for (int i = 0; i < vertexLimit; i += 3) {
			float magnitude = (float) Math.sqrt(normalsArr[i] * normalsArr[i] + normalsArr[i + 1] * normalsArr[i + 1] + normalsArr[i + 2] * normalsArr[i + 2]);
			normalsArr[i] /= magnitude;
			normalsArr[i + 1] /= magnitude;
			normalsArr[i + 2] /= magnitude;
		}
		
		FloatBuffer normalBB = ByteBuffer.allocateDirect(4 * normalsArr.length)
				.order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		normalBB.put(normalsArr);
		normalBB.position(0);
		
		// Both input buffers are rewound so callers can read them again from the start, which
		// createRenderers relies on for the index copy.
		vertexIndices.rewind();
		vertices.rewind();
		normalBB.rewind();
		
		return normalBB;
	}
	
	/**
	 * Returns the live array rather than a copy, so later create calls keep changing what the
	 * caller holds.
	 */
	public float[] getBoundingBox() {
		return mBoundingBox;
	}
	
}
