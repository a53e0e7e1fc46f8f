package com.prilario.obj3dmodelviewer;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.prilario.common.helpers.FullScreenHelper;
import com.prilario.common.helpers.ObjDataHolder;
import com.prilario.common.rendering.ComplexObjectRenderer;
import com.prilario.common.rendering.ObjectRenderer;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ModelViewerActivity extends AppCompatActivity implements GLSurfaceView.Renderer {

    private static final String TAG = ModelViewerActivity.class.getSimpleName();

    private boolean mInvalidPointerState = false;

    private Boolean mIsExample = false;

    Context mContext;
    private GLSurfaceView mSurfaceView;
    ImageButton mCustomBackButton;

    private ObjDataHolder mObjDataHolder;

    private float mPreviousX;
    private float mPreviousY;

    private float mPreviousFingerCenterX;
    private float mPreviousFingerCenterY;

    private float mOriginalFingerDistance;
    private int mActiveFingerId;
    private int mSecondFingerIndex;

    private InterstitialAd mModelViewerInterstitialAd;


    // Rotation angles of the view, changed by one-finger drags.
    public volatile float mAngleX = 0;
    public volatile float mAngleY = 0;
    private volatile float mTouchScaleFactor = 45.0f / 320;

    // Translation of the view, changed by two-finger gestures.
    public volatile float mTranslationX = 0;
    public volatile float mTranslationY = 0;
    public volatile float mTranslationZ = 0;
    private volatile float mTouchTranslationFactor = 0.5f / 100;

    private float mFrustumFar = 100;

    // Scale applied to the model matrix of the object.
    float mScaleFactor = 1.0f;

    private static final float[] DEFAULT_COLOR = new float[] {0f, 0f, 0f, 0f};

    // Pre-allocated buffers for OpenGL calls.
    private float[] mProjmtx = new float[16];
    private float[] mObjectMatrix = new float[16];

    private final ComplexObjectRenderer mVirtualObject = new ComplexObjectRenderer();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        mIsExample = getIntent().getExtras().getBoolean("isExample");

        mObjDataHolder = ObjDataHolder.getInstance();
        setContentView(R.layout.activity_model_viewer);

        mSurfaceView = findViewById(R.id.surfaceviewviewer);
        mSurfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, final MotionEvent motionEvent) {
                processTouchEvent(motionEvent);
                return true;
            }
        });

        mSurfaceView.setPreserveEGLContextOnPause(true);
        mSurfaceView.setEGLContextClientVersion(2);
        mSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        mSurfaceView.setRenderer(this);
        mSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mSurfaceView.setWillNotDraw(false);
        mCustomBackButton = findViewById(R.id.viewingBackButton);
        mCustomBackButton.setOnClickListener(view -> backButtonClicked(view));

        setUpInterstitialAd();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mSurfaceView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        mSurfaceView.onPause();
    }

    @Override
    public void onBackPressed() {
        mObjDataHolder.clean();
        incrementAdCounter();
        Boolean hasUpgrade = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("HAS_UPGRADE", false);
        if (!hasUpgrade) {
            if (mModelViewerInterstitialAd != null) {
                mModelViewerInterstitialAd.show(this);
            }
            else {
                super.onBackPressed();
            }
        }
        else {
            super.onBackPressed();
        }
    }

    public void incrementAdCounter() {
        Boolean hasUpgrade = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("HAS_UPGRADE", false);
        if (!hasUpgrade) {
            int counter = PreferenceManager.getDefaultSharedPreferences(this).getInt("AD_COUNTER", 0);
            counter++;

            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("AD_COUNTER", counter).apply();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        FullScreenHelper.setFullScreenOnWindowFocusChanged(this, hasFocus);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0.1f, 0.1f, 0.1f, 1.0f);

        try {
            if (mIsExample) {
                InputStream stream = getAssets().open("example.obj");
                mVirtualObject.createFromInputStreamAndBitmap(this, stream, null);
                mVirtualObject.setBlendMode(ObjectRenderer.BlendMode.AlphaBlending);
                mVirtualObject.setMaterialProperties(0.0f, 2.0f, 0.0f, 0.0f);
            }
            else {
                mVirtualObject.createFromObjDataHolder(this);
                mVirtualObject.setBlendMode(ObjectRenderer.BlendMode.AlphaBlending);
            }

            setUpViewParameters(mVirtualObject.getBoundingBox());
        } catch (IOException e) {
            e.printStackTrace();
            runOnUiThread(() -> Toast.makeText(mContext,
                    R.string.loading_issue_failed_to_import_model, Toast.LENGTH_LONG).show());
        }
    }

    /*
    Called on SurfaceView resize.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);

        final float ratio = (float) width / height;
        final float near = 1;
        final float far = mFrustumFar;

        Matrix.frustumM(mProjmtx, 0, -ratio, ratio, -1, 1, near, far);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);

        try {
            float[] viewmtx = new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

            Matrix.translateM(viewmtx, 0, mTranslationX, mTranslationY, mTranslationZ);

            Matrix.rotateM(viewmtx, 0, mAngleY, -1, 0, 0);
            Matrix.rotateM(viewmtx, 0, mAngleX, 0, -1, 0);

            // Reset the model matrix for the object.
            mObjectMatrix = new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
            final float lightIntensity = 1.0f;
            float[] colorizedLight = new float[] {lightIntensity, lightIntensity, lightIntensity, 0.5f};

            mVirtualObject.updateModelMatrix(mObjectMatrix, mScaleFactor);
            mVirtualObject.draw(viewmtx, mProjmtx, colorizedLight);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void processTouchEvent(MotionEvent motionEvent) {

        // Get the action that was done on this touch event.
        int action = motionEvent.getActionMasked();

        // With more than two fingers down, lifting the active finger invalidates the gesture.
        if (motionEvent.getPointerCount() > 2) {
            if (action == MotionEvent.ACTION_POINTER_UP) {
                int pointIndex = (motionEvent.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                int pointId = motionEvent.getPointerId(pointIndex);
                // If the pointer that left was the active one, ignore the rest of this gesture.
                if (pointId == mActiveFingerId) {
                    mInvalidPointerState = true;
                }
            }

        }

        // Actions for 2 fingers.
        if (motionEvent.getPointerCount() == 2) {
            if (mInvalidPointerState) return;

            switch (action) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Collect X,Y positions for both fingers so that we can calculate the distance
                    // between the two fingers later on.
                    final int pointerIndexActiveFinger = motionEvent.findPointerIndex(mActiveFingerId);
                    mSecondFingerIndex = motionEvent.getActionIndex();

                    final float activeFingerPositionX = motionEvent.getX(pointerIndexActiveFinger);
                    final float activeFingerPositionY = motionEvent.getY(pointerIndexActiveFinger);

                    final float secondFingerPositionX = motionEvent.getX(mSecondFingerIndex);
                    final float secondFingerPositionY = motionEvent.getY(mSecondFingerIndex);

                    float dx = activeFingerPositionX - secondFingerPositionX;
                    float dy = activeFingerPositionY - secondFingerPositionY;

                    mOriginalFingerDistance = (float) Math.sqrt(dx * dx + dy * dy);

                    mPreviousFingerCenterX = (activeFingerPositionX + secondFingerPositionX) / 2;
                    mPreviousFingerCenterY = (activeFingerPositionY + secondFingerPositionY) / 2;

                break;
                case MotionEvent.ACTION_POINTER_UP:
                    final int pointerIndex =
                            (motionEvent.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                                    >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

                    // Swap the active and non active fingers, if pointer being removed had
                    // previously been tagged as the active finger.
                    final int pointerId = motionEvent.getPointerId(pointerIndex);
                    if (pointerId == mActiveFingerId) {
                        int newPointerIndex = (pointerIndex == 0) ? 1 : 0;
                        mPreviousX = motionEvent.getX(newPointerIndex);
                        mPreviousY = motionEvent.getY(newPointerIndex);
                        mActiveFingerId = motionEvent.getPointerId(newPointerIndex);
                    }
                break;
                // Zooming or shifting
                case MotionEvent.ACTION_MOVE:
                    // Get finger positions.
                    final int indexActiveFinger = motionEvent.findPointerIndex(mActiveFingerId);

                    final float posActiveFingerX = motionEvent.getX(indexActiveFinger);
                    final float posActiveFingerY = motionEvent.getY(indexActiveFinger);

                    final float posSecondFingerX = motionEvent.getX(mSecondFingerIndex);
                    final float posSecondFingerY = motionEvent.getY(mSecondFingerIndex);

                    // Calculate distance between fingers.
                    float xDistance = posActiveFingerX - posSecondFingerX;
                    float yDistance = posActiveFingerY - posSecondFingerY;

                    float fingerDistance = (float) Math.sqrt(xDistance * xDistance + yDistance * yDistance);

                    // Calculate the difference between the previous distance and current one.
                    float distanceDifference = mOriginalFingerDistance - fingerDistance;
                    distanceDifference *= mTouchTranslationFactor;

                    // Update the Z translation based on that.
                    mTranslationZ -= distanceDifference;

                    // Store current distance for comparing it to the next one when requested.
                    mOriginalFingerDistance = fingerDistance;

                    // Get center position for both fingers.
                    float posCenterX = (posSecondFingerX + posActiveFingerX) / 2;
                    float posCenterY = (posSecondFingerY + posActiveFingerY) / 2;

                    // Calculate distance between the newly calculated center and the previous one.
                    float xDeltaCenters = mPreviousFingerCenterX - posCenterX;
                    float yDeltaCenters = mPreviousFingerCenterY - posCenterY;

                    // Apply translation.
                    mTranslationX -= xDeltaCenters * mTouchTranslationFactor;
                    mTranslationY += yDeltaCenters * mTouchTranslationFactor;
                    mSurfaceView.requestRender();

                    mPreviousX = posActiveFingerX;
                    mPreviousY = posActiveFingerY;
                    mPreviousFingerCenterX = posCenterX;
                    mPreviousFingerCenterY = posCenterY;

                break;
            }
            // Rotation with one finger.
        } else if (motionEvent.getPointerCount() == 1) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (mInvalidPointerState) return;
                    int downPointerId = motionEvent.getPointerId(0);
                    int downPointerIndex = motionEvent.findPointerIndex(downPointerId);

                    mActiveFingerId = downPointerId;
                    mPreviousX = motionEvent.getX(downPointerIndex);
                    mPreviousY = motionEvent.getY(downPointerIndex);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mActiveFingerId = -1;
                    mInvalidPointerState = false;
                case MotionEvent.ACTION_UP:
                    mActiveFingerId = -1;
                    mInvalidPointerState = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mInvalidPointerState) return;
                    // Get the position of the active finger.
                    int pointerIndex = motionEvent.findPointerIndex(mActiveFingerId);
                    float x = motionEvent.getX(pointerIndex);
                    float y = motionEvent.getY(pointerIndex);

                    // Calculate the difference between previous and current values.
                    float xDelta = x - mPreviousX;
                    float yDelta = y - mPreviousY;

                    // Apply rotation.
                    mAngleX -= xDelta * mTouchScaleFactor;
                    mAngleY -= yDelta * mTouchScaleFactor;
                    mSurfaceView.requestRender();

                    // Store the current values as previous.
                    mPreviousX = x;
                    mPreviousY = y;
                    break;
            }
        }
    }

    private void backButtonClicked(View view) {
        onBackPressed();
    }

    /*
    Sets up the parameters for camera view based on the bounding box.
     */
    private void setUpViewParameters(float[] boundingBox) {
        float deltaX = (boundingBox[0] + boundingBox[3]) / 2;
        float deltaY = (boundingBox[1] + boundingBox[4]) / 2;

        float max = 0;
        for (int i = 0; i < boundingBox.length; i++) {
            if (Math.abs(boundingBox[i]) > max) {
                max = Math.abs(boundingBox[i]);
            }
        }

        mFrustumFar = max * 4;

        mTranslationX = -deltaX;
        mTranslationY = -deltaY;
        mTranslationZ = -max * 2;

        mTouchTranslationFactor = max * 0.005f / 3f;
    }

    public void setUpInterstitialAd() {
        Boolean hasUpgrade = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("HAS_UPGRADE", false);

        if (!hasUpgrade) {
            InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    mModelViewerInterstitialAd = interstitialAd;
                    mModelViewerInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            finish();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError e) {
                            finish();
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            mModelViewerInterstitialAd = null;
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    mModelViewerInterstitialAd = null;
                }
            });
        }

    }
}
