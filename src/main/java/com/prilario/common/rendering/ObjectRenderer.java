/*
 * Draws one textured, indexed triangle mesh with OpenGL ES 2.0, lit by a light that sits at the
 * eye. createOnGlThread must run first on the GL thread: it uploads the texture, packs positions,
 * texture coordinates and normals into one vertex buffer, fills an index buffer and links the
 * shader program. After that, each frame calls updateModelMatrix to place and scale the mesh, then
 * draw with the camera matrices and a light colour. The material factors and blend mode set
 * beforehand go to the shaders at the next draw. setColor and getColor only keep an RGB triple
 * that callers can read back.
 */
package com.prilario.common.rendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import de.javagl.obj.FloatTuple;
import de.javagl.obj.Mtl;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Draws one indexed triangle mesh with one texture, lit by a light at the viewer, with OpenGL ES
 * 2.0.
 */
public class ObjectRenderer {
	
	/**
	 * Log tag used when a shader fails to compile.
	 */
	private static final String TAG = ObjectRenderer.class.getSimpleName();
	
	/**
	 * draw turns blending on for any non-null mode; a null mode draws the mesh opaque.
	 */
	public enum BlendMode {
		/** Blends each fragment over what is drawn by its alpha. */
		AlphaBlending
	}
	
	/**
	 * Hands view-space position and normal to the fragment shader for lighting; the normal is
	 * extended with w = 0, so the view translation does not move it.
	 */
	private static final String VERTEX_SHADER =
			"uniform mat4 u_ModelView;\n"
			+ "uniform mat4 u_ModelViewProjection;\n"
			+ "attribute vec4 a_Position;\n"
			+ "attribute vec3 a_Normal;\n"
			+ "attribute vec2 a_TexCoord;\n"
			+ "varying vec3 v_ViewPosition;\n"
			+ "varying vec3 v_ViewNormal;\n"
			+ "varying vec2 v_TexCoord;\n"
			+ "void main() {\n"
			+ "    v_ViewPosition = (u_ModelView * a_Position).xyz;\n"
			+ "    v_ViewNormal = (u_ModelView * vec4(a_Normal, 0.0)).xyz;\n"
			+ "    v_TexCoord = a_TexCoord;\n"
			+ "    gl_Position = u_ModelViewProjection * a_Position;\n"
			+ "}\n";
	
	// Material parameters: ambient, diffuse, specular, specular power.
	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n"
			+ "uniform sampler2D u_Texture;\n"
			+ "uniform vec4 u_LightColor;\n"
			+ "uniform vec4 u_MaterialParameters;\n"
			+ "varying vec3 v_ViewPosition;\n"
			+ "varying vec3 v_ViewNormal;\n"
			+ "varying vec2 v_TexCoord;\n"
			+ "void main() {\n"
			+ "    vec4 color = texture2D(u_Texture, vec2(v_TexCoord.x, 1.0 - v_TexCoord.y));\n"
			+ "    vec3 normal = normalize(v_ViewNormal);\n"
			+ "    vec3 toViewer = normalize(-v_ViewPosition);\n"
			+ "    float diffuse = max(dot(normal, toViewer), 0.0);\n"
			+ "    float specular = u_MaterialParameters.z > 0.0\n"
			+ "            ? pow(max(dot(reflect(-toViewer, normal), toViewer), 0.0), u_MaterialParameters.w)\n"
			+ "            : 0.0;\n"
			+ "    vec3 lit = color.rgb * (u_MaterialParameters.x + u_MaterialParameters.y * diffuse)\n"
			+ "            + vec3(u_MaterialParameters.z * specular);\n"
			+ "    gl_FragColor = vec4(lit * u_LightColor.rgb, color.a);\n"
			+ "}\n";
	
	// Plain light grey, as RGB in 0..255, for a mesh without a material colour.
	private static final float[] DEFAULT_COLOR = new float[]{200f, 200f, 200f};
	
	/**
	 * Holds the one texture name that glGenTextures fills.
	 */
	private final int[] mTextures = new int[1];
	private int mVertexBufferId;
	private int mIndexBufferId;
	/**
	 * Byte offsets into the single vertex buffer where the texture coordinates and the normals
	 * start; positions start at 0.
	 */
	private int mTexCoordsOffset;
	private int mNormalsOffset;
	/**
	 * Counts indices (shorts), not triangles; two triangles give 6.
	 */
	private int mIndexCount;
	
	/**
	 * The program and the attribute and uniform locations are looked up once after linking and
	 * reused by every draw.
	 */
	private int mProgram;
	private int mPositionAttribute;
	private int mNormalAttribute;
	private int mTexCoordAttribute;
	private int mModelViewUniform;
	private int mModelViewProjectionUniform;
	private int mTextureUniform;
	private int mLightColorUniform;
	private int mMaterialParametersUniform;
	
	/**
	 * Preallocated and overwritten by each draw, so drawing a frame allocates no matrices.
	 */
	private final float[] mModelMatrix = new float[16];
	private final float[] mModelViewMatrix = new float[16];
	private final float[] mModelViewProjectionMatrix = new float[16];
	
	/**
	 * Defaults for the four material factors, which draw sends as u_MaterialParameters (x, y, z,
	 * w).
	 */
	private float mAmbient = 0.3f;
	private float mDiffuse = 1.0f;
	private float mSpecular = 1.0f;
	private float mSpecularPower = 6.0f;
	/**
	 * getColor hands out this array itself, so without a Kd colour callers get the shared
	 * DEFAULT_COLOR array.
	 */
	private float[] mColor = DEFAULT_COLOR;
	/**
	 * Null until setBlendMode is called, which leaves blending off.
	 */
	private BlendMode mBlendMode = null;
	
	/**
	 * Uploads the texture, the vertex attributes (positions, then texture coordinates, then normals
	 * in one buffer) and the indices, and builds the shader program. Must run on the GL thread.
	 */
	public void createOnGlThread(Context context, FloatBuffer vertices, FloatBuffer texCoords,
	                             FloatBuffer normals, ShortBuffer indices, Bitmap bitmap) {
		// Binds the new texture so the parameter and upload calls below act on it.
		GLES20.glGenTextures(1, mTextures, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[0]);
		// Clamped and without mipmaps, so textures of any size are complete in OpenGL ES 2.0.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		// Uploads the bitmap as mip level 0, with its format taken from the bitmap; the unbind
		// after it keeps later texture calls from changing this texture.
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		
		// One call yields both names: the first for vertex attributes, the second for indices.
		int[] buffers = new int[2];
		GLES20.glGenBuffers(2, buffers, 0);
		mVertexBufferId = buffers[0];
		mIndexBufferId = buffers[1];
		
		// Rewinding matters because glBufferSubData reads from the buffer's position, and sizes
		// are taken from limit, so the whole content is sent. Example: 4 vertices give 12 floats
		// (48 bytes) and 8 texture floats (32 bytes), so texture coordinates start at 48 and
		// normals at 80, in a 128-byte buffer.
		vertices.rewind();
		texCoords.rewind();
		normals.rewind();
		int verticesBytes = 4 * vertices.limit();
		int texCoordsBytes = 4 * texCoords.limit();
		int normalsBytes = 4 * normals.limit();
		mTexCoordsOffset = verticesBytes;
		mNormalsOffset = verticesBytes + texCoordsBytes;
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVertexBufferId);
		// Reserves the full size with no data; the three glBufferSubData calls then fill the
		// ranges [0, tex), [tex, normals) and [normals, end).
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, mNormalsOffset + normalsBytes, null,
				GLES20.GL_STATIC_DRAW);
		GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, verticesBytes, vertices);
		GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, mTexCoordsOffset, texCoordsBytes, texCoords);
		GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, mNormalsOffset, normalsBytes, normals);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		
		indices.rewind();
		// Each index is a 2-byte short; draw reads them as unsigned shorts, so index values up to
		// 65535 can be addressed.
		mIndexCount = indices.limit();
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mIndexBufferId);
		GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, 2 * mIndexCount, indices,
				GLES20.GL_STATIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		
		// Shaders compiled by loadShader are attached even when compilation fails, because
		// loadShader only logs the error.
		mProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(mProgram);
		
		mPositionAttribute = GLES20.glGetAttribLocation(mProgram, "a_Position");
		mNormalAttribute = GLES20.glGetAttribLocation(mProgram, "a_Normal");
		mTexCoordAttribute = GLES20.glGetAttribLocation(mProgram, "a_TexCoord");
		mModelViewUniform = GLES20.glGetUniformLocation(mProgram, "u_ModelView");
		mModelViewProjectionUniform = GLES20.glGetUniformLocation(mProgram, "u_ModelViewProjection");
		mTextureUniform = GLES20.glGetUniformLocation(mProgram, "u_Texture");
		mLightColorUniform = GLES20.glGetUniformLocation(mProgram, "u_LightColor");
		mMaterialParametersUniform = GLES20.glGetUniformLocation(mProgram, "u_MaterialParameters");
		
		// Starts from identity, so a draw before any updateModelMatrix shows the mesh unscaled at
		// the model origin.
		Matrix.setIdentityM(mModelMatrix, 0);
	}
	
	/**
	 * Compiles one shader and returns its handle whatever the outcome; on failure it writes the
	 * driver's info log under TAG.
	 */
	private static int loadShader(int type, String code) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, code);
		GLES20.glCompileShader(shader);
		int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		if (compiled[0] == 0) {
			Log.e(TAG, "Shader compilation failed: " + GLES20.glGetShaderInfoLog(shader));
		}
		return shader;
	}
	
	public void setBlendMode(BlendMode blendMode) {
		mBlendMode = blendMode;
	}
	
	/**
	 * The values take effect at the next draw; a specular value of 0 or less switches the
	 * highlight term off in the fragment shader.
	 */
	public void setMaterialProperties(float ambient, float diffuse, float specular, float specularPower) {
		mAmbient = ambient;
		mDiffuse = diffuse;
		mSpecular = specular;
		mSpecularPower = specularPower;
	}
	
	/**
	 * Takes the material's diffuse colour (Kd) as RGB in 0..255, or a plain default colour
	 * without a material.
	 */
	public void setColor(Mtl mtl) {
		// Both a null material and a material without Kd fall back to the default grey. Kd
		// components in 0..1 are scaled to 0..255, so Kd 1 0 0 becomes {255, 0, 0}.
		FloatTuple kd = (mtl == null) ? null : mtl.getKd();
		if (kd == null) {
			mColor = DEFAULT_COLOR;
		} else {
			mColor = new float[]{kd.get(0) * 255f, kd.get(1) * 255f, kd.get(2) * 255f};
		}
	}
	
	public float[] getColor() {
		return mColor;
	}
	
	/**
	 * Copies the caller's matrix, so it is not changed, and then scales. scaleM multiplies on the
	 * right, so the scale acts in model space before the given transform: a factor of 2 doubles
	 * the mesh around its own origin and then places it.
	 */
	public void updateModelMatrix(float[] modelMatrix, float scaleFactor) {
		System.arraycopy(modelMatrix, 0, mModelMatrix, 0, 16);
		Matrix.scaleM(mModelMatrix, 0, scaleFactor, scaleFactor, scaleFactor);
	}
	
	public void draw(float[] cameraView, float[] cameraPerspective, float[] lightColor) {
		// Column-major products as android.opengl.Matrix defines them: modelView = view × model,
		// then MVP = projection × modelView. The same order holds when the vertex shader applies
		// them to a vertex.
		Matrix.multiplyMM(mModelViewMatrix, 0, cameraView, 0, mModelMatrix, 0);
		Matrix.multiplyMM(mModelViewProjectionMatrix, 0, cameraPerspective, 0, mModelViewMatrix, 0);
		
		GLES20.glUseProgram(mProgram);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[0]);
		GLES20.glUniform1i(mTextureUniform, 0);
		GLES20.glUniform4fv(mLightColorUniform, 1, lightColor, 0);
		// With the light at the eye, the fragment shader computes diffuse = N·V, and the highlight
		// is 1 where a face looks straight at the viewer. A face seen edge-on gets diffuse 0 and
		// highlight 0, so only the ambient share remains: texel × 0.3 with the defaults. The
		// texture is sampled at 1 − v because texImage2D puts the bitmap's top row at t = 0.
		GLES20.glUniform4f(mMaterialParametersUniform, mAmbient, mDiffuse, mSpecular, mSpecularPower);
		GLES20.glUniformMatrix4fv(mModelViewUniform, 1, false, mModelViewMatrix, 0);
		GLES20.glUniformMatrix4fv(mModelViewProjectionUniform, 1, false, mModelViewProjectionMatrix, 0);
		
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVertexBufferId);
		// Stride 0 means tightly packed data: 3 floats per position, 2 per texture coordinate, 3
		// per normal, each at its byte offset. The pointers keep the buffer bound at the time of
		// the call, so unbinding the array buffer afterwards is harmless.
		GLES20.glVertexAttribPointer(mPositionAttribute, 3, GLES20.GL_FLOAT, false, 0, 0);
		GLES20.glVertexAttribPointer(mTexCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, mTexCoordsOffset);
		GLES20.glVertexAttribPointer(mNormalAttribute, 3, GLES20.GL_FLOAT, false, 0, mNormalsOffset);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glEnableVertexAttribArray(mPositionAttribute);
		GLES20.glEnableVertexAttribArray(mTexCoordAttribute);
		GLES20.glEnableVertexAttribArray(mNormalAttribute);
		
		// Standard alpha blending: the result is src × alpha + dst × (1 − alpha).
		if (mBlendMode != null) {
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		}
		
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mIndexBufferId);
		// Draws all stored indices as triangle lists, reading them from offset 0 of the bound
		// element buffer.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, mIndexCount, GLES20.GL_UNSIGNED_SHORT, 0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		
		// Blending, the attribute arrays and the texture binding are reset so the next thing drawn
		// starts from the default state.
		if (mBlendMode != null) {
			GLES20.glDisable(GLES20.GL_BLEND);
		}
		GLES20.glDisableVertexAttribArray(mPositionAttribute);
		GLES20.glDisableVertexAttribArray(mTexCoordAttribute);
		GLES20.glDisableVertexAttribArray(mNormalAttribute);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
	}
}
