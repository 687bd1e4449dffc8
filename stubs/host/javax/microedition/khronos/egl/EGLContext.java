// Stands in for android-all's javax.microedition.khronos.egl.EGLContext on the test classpath (ahead of android-all):
// Robolectric never instruments javax.*, and the real getEGL() needs the phone's native EGL. getEGL() gives an EGL10
// that answers what libGDX's AndroidGraphics asks: one RGBA8888 config with a 16-bit depth buffer.
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

public abstract class EGLContext {
	private static final EGL EGL_INSTANCE = fakeEgl();

	public static EGL getEGL() {
		return EGL_INSTANCE;
	}

	public abstract javax.microedition.khronos.opengles.GL getGL();

	private static EGL fakeEgl() {
		final EGLDisplay display = new EGLDisplay() {};
		final EGLConfig config = new EGLConfig() {};
		return (EGL) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[] { EGL10.class }, (proxy, m, a) -> {
			switch (m.getName()) {
			case "eglGetDisplay":
			case "eglGetCurrentDisplay":
				return display;
			case "eglGetCurrentContext":
				return EGL10.EGL_NO_CONTEXT;
			case "eglChooseConfig":
				EGLConfig[] configs = (EGLConfig[]) a[2];
				if (configs != null && configs.length > 0) configs[0] = config;
				((int[]) a[4])[0] = 1;
				return true;
			case "eglGetConfigAttrib":
				int attr = (Integer) a[2];
				((int[]) a[3])[0] = attr == EGL10.EGL_DEPTH_SIZE ? 16 : (attr == EGL10.EGL_RED_SIZE || attr == EGL10.EGL_GREEN_SIZE
						|| attr == EGL10.EGL_BLUE_SIZE || attr == EGL10.EGL_ALPHA_SIZE) ? 8 : 0;
				return true;
			case "eglGetError":
				return EGL10.EGL_SUCCESS;
			case "hashCode":
				return System.identityHashCode(proxy);
			case "equals":
				return proxy == a[0];
			case "toString":
				return "FakeEGL10";
			}
			Class<?> r = m.getReturnType();
			if (r == boolean.class) return true;
			if (r == int.class) return 0;
			return null;
		});
	}
}
