// Stands in for the phone's OpenGL ES 2.0 (libGDX GL20): this machine has no GPU, and Robolectric's GLES20 leaves
// the IntBuffer queries libGDX uses unanswered. Objects get fresh ids, shaders compile and link, the rest draws nothing.
package com.lordalin.tute.host;

import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public final class FakeGL20 {

	public static GL20 create() {
		final AtomicInteger ids = new AtomicInteger(1);
		return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] { GL20.class }, (proxy, m, a) -> {
			switch (m.getName()) {
			case "glCreateShader":
			case "glCreateProgram":
			case "glGenBuffer":
			case "glGenTexture":
			case "glGenFramebuffer":
			case "glGenRenderbuffer":
				return ids.getAndIncrement();
			case "glGenBuffers":
			case "glGenTextures":
			case "glGenFramebuffers":
			case "glGenRenderbuffers": {
				IntBuffer b = (IntBuffer) a[1];
				for (int i = 0; i < (Integer) a[0]; i++) b.put(b.position() + i, ids.getAndIncrement());
				return null;
			}
			case "glGetShaderiv":
			case "glGetProgramiv": {
				int p = (Integer) a[1];
				IntBuffer b = (IntBuffer) a[2];
				// Any other parameter, such as the info log length, reads 0, where a real driver
				// reports its own value.
				b.put(b.position(), p == GL20.GL_COMPILE_STATUS || p == GL20.GL_LINK_STATUS || p == GL20.GL_VALIDATE_STATUS ? GL20.GL_TRUE : 0);
				return null;
			}
			case "glGetIntegerv": {
				int p = (Integer) a[0];
				IntBuffer b = (IntBuffer) a[1];
				b.put(b.position(), p == GL20.GL_MAX_TEXTURE_SIZE ? 4096 : p == GL20.GL_MAX_VERTEX_ATTRIBS || p == GL20.GL_MAX_TEXTURE_IMAGE_UNITS ? 16 : 0);
				return null;
			}
			case "glGetString": {
				int s = (Integer) a[0];
				return s == GL20.GL_VERSION ? "OpenGL ES 2.0 fake" : s == GL20.GL_EXTENSIONS ? "" : "fake";
			}
			case "glGetShaderInfoLog":
			case "glGetProgramInfoLog":
				return "";
			case "glCheckFramebufferStatus":
				return GL20.GL_FRAMEBUFFER_COMPLETE;
			case "glGetError":
				// Always reports no error, even for calls a real driver would reject.
				return GL20.GL_NO_ERROR;
			case "hashCode":
				return System.identityHashCode(proxy);
			case "equals":
				return proxy == a[0];
			case "toString":
				return "FakeGL20";
			}
			// everything else draws nothing; glGet*Location -> 0
			Class<?> r = m.getReturnType();
			if (r == boolean.class) return false;
			if (r == int.class) return 0;
			if (r == float.class) return 0f;
			if (r == long.class) return 0L;
			return null;
		});
	}
}
