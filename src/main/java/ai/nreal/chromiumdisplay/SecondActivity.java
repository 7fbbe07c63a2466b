/*
 * Test activity with a GL surface that clears to a colour that changes every frame, and an edit
 * field whose editor actions are logged. It logs the ID of its display, changes in focus and every
 * touch it dispatches. These logs show which display it runs on and whether injected touches
 * arrive.
 */
package ai.nreal.chromiumdisplay;

import android.app.Activity;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SecondActivity extends Activity {
    private static final String TAG = SecondActivity.class.getSimpleName();
    private GLSurfaceView mGlsurfaceView;
    private float colorPhase = 0.1f;
    private EditText mEditText;
    private HandlerThread evHandlerThread;
    private Handler evHandler;
    private MotionEvent lastMotionEvent;
    private boolean triggerEvent = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_second);

        Log.i(TAG,"onCreate executed");

        mGlsurfaceView = (GLSurfaceView) findViewById(R.id.glsurface);

        // In the default continuous render mode, onDrawFrame runs again and again on the GL
        // thread.
        mGlsurfaceView.setRenderer(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {

            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {

            }

            @Override
            public void onDrawFrame(GL10 gl) {
                // The phase grows by 0.07 per frame, with red following its sine and green its
                // cosine, so the colour repeats about every 90 frames (2π / 0.07 ≈ 89.8).
                // glClearColor clamps negative values to 0.
                colorPhase+=0.07f;
                GLES20.glClearColor((float)Math.sin(colorPhase), (float)Math.cos(colorPhase), 0.4f, 1.0f);

                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            }
        });
        mEditText = (EditText)findViewById(R.id.edittext);
        mEditText.setText("aaabbb");
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                Log.e(TAG, "onEditorAction input" + actionId);

                // Returning false leaves the default editor action handling in place.
                return false;
            }
        });
        // When launched by BrowserVirtualDisplay.startActivity, this is the virtual display's ID.
        int displayId = getWindowManager().getDefaultDisplay().getDisplayId();
        Log.e(TAG, "display id:" + displayId);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.e(TAG, "input onWindowFocusChanged:" + hasFocus);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Log.e(TAG, "dispatchTouchEvent 00" + ev );
        // The event is only logged and then passed on unchanged, so views still receive it.
        return super.dispatchTouchEvent(ev);
    }


}
